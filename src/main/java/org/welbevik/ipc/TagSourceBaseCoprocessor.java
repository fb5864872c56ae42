package org.welbevik.ipc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.welbevik.protobuf.WelbevikServiceProtos.TagSourceService;

/**
 * A region observer that is also the TagSourceService endpoint: subclasses implement the rpcs of
 * TagSourceService.Interface, and the Service methods dispatch to them.
 */
public abstract class TagSourceBaseCoprocessor extends BaseRegionObserver
        implements Service, TagSourceService.Interface {

    private final Service service = TagSourceService.newReflectiveService(this);

    @Override
    public Descriptors.ServiceDescriptor getDescriptorForType() {
        return service.getDescriptorForType();
    }

    @Override
    public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
            Message request, RpcCallback<Message> done) {
        service.callMethod(method, controller, request, done);
    }

    @Override
    public Message getRequestPrototype(Descriptors.MethodDescriptor method) {
        return service.getRequestPrototype(method);
    }

    @Override
    public Message getResponsePrototype(Descriptors.MethodDescriptor method) {
        return service.getResponsePrototype(method);
    }
}
