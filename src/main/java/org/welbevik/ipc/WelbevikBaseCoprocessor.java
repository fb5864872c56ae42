/*
 * Starts every new term's posting list at the end of the shared buffer, and keeps a per-tag count
 * next to it. (placeholder removed)
 */
package org.welbevik.ipc;

import com.google.protobuf.Service;

import java.io.IOException;

import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.welbevik.protobuf.WelbevikServiceProtos.WelbevikService;

/**
 * A region observer that is also the WelbevikService endpoint: subclasses implement the rpcs of
 * WelbevikService.Interface, and the Service methods dispatch to them.
 */
public abstract class WelbevikBaseCoprocessor extends EndpointRegionObserver
        implements WelbevikService.Interface {

    /**
     * Built in a field initializer, so it wraps this before subclass constructors have run; the
     * wrapper only calls back into it when an rpc arrives.
     */
    private final Service service = WelbevikService.newReflectiveService(this);

    /**
     * HBase 1.2.6 has no hook of this name; splits are stopped in preSplit.
     */
    public void preMultiSplit(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException {
    }

    @Override
    protected Service service() {
        return service;
    }
}
