package org.welbevik.ipc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;

import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.welbevik.protobuf.WelbevikServiceProtos.WelbevikService;

/**
 * A region observer that is also the WelbevikService endpoint: subclasses implement the rpcs of
 * WelbevikService.Interface, and the Service methods dispatch to them.
 */
public abstract class WelbevikBaseCoprocessor extends BaseRegionObserver
        implements Service, WelbevikService.Interface {

    private final Service service = WelbevikService.newReflectiveService(this);

    /**
     * HBase 1.2.6 has no hook of this name; splits are stopped in preSplit.
     */
    public void preMultiSplit(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException {
    }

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
