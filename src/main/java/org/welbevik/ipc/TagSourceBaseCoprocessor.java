/*
 * Builds one reflective protobuf Service around this instance when it is constructed, and
 * service() always hands back that same object, so every incoming rpc is dispatched to the
 * subclass's method of the same name.
 */
package org.welbevik.ipc;

import com.google.protobuf.Service;

import org.welbevik.protobuf.WelbevikServiceProtos.TagSourceService;

/**
 * A region observer that is also the TagSourceService endpoint: subclasses implement the rpcs of
 * TagSourceService.Interface, and the Service methods dispatch to them.
 */
public abstract class TagSourceBaseCoprocessor extends EndpointRegionObserver
        implements TagSourceService.Interface {

    private final Service service = TagSourceService.newReflectiveService(this);

    @Override
    protected Service service() {
        return service;
    }
}
