/*
 * Lets one coprocessor class act both as region observer and as RPC endpoint by forwarding the
 * four Service methods to a service obtained from the subclass.
 */
package org.welbevik.ipc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;

/**
 * A region observer that is also a protobuf Service endpoint: the Service methods dispatch to the
 * reflective service that subclasses build over their rpc implementations.
 */
public abstract class EndpointRegionObserver extends BaseRegionObserver implements Service {

    /**
     * Called anew by every forwarded method, so it should return the same service each time;
     * descriptors taken from one call are passed back to callMethod on another.
     */
    protected abstract Service service();

    @Override
    public Descriptors.ServiceDescriptor getDescriptorForType() {
        return service().getDescriptorForType();
    }

    @Override
    public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
            Message request, RpcCallback<Message> done) {
        service().callMethod(method, controller, request, done);
    }

    @Override
    public Message getRequestPrototype(Descriptors.MethodDescriptor method) {
        return service().getRequestPrototype(method);
    }

    @Override
    public Message getResponsePrototype(Descriptors.MethodDescriptor method) {
        return service().getResponsePrototype(method);
    }
}
