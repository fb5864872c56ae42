/*
 * Client side of the tag source service: each call checks the tag name, builds a protobuf request
 * and invokes the tag source endpoint on the one region whose key range covers the tag name's
 * bytes, blocking until the reply arrives. A table handle is opened per call and closed in
 * finally, while the Connection stays owned by whoever passed it in. A failure the server records
 * on the controller is rethrown inside the callable, so it comes out of coprocessorService to the
 * caller.
 */
package org.welbevik.ipc;

import com.google.protobuf.ServiceException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.schema.TagValidation;

public class TagSourceClient {
    
    /**
     * Supplied by the caller and shared; this class only borrows tables from it and never closes
     * it.
     */
    private final Connection connection;
    
    /**
     * Table whose rows are keyed by tag name; the endpoint calls are routed by that key.
     */
    private TableName tagSourceName;
    
    public TagSourceClient(Connection connection, TableName tagSourceName) {
        this.connection = connection;
        this.tagSourceName = tagSourceName;
    }
    
    public void addStaticTag(String tagName) throws ServiceException, Throwable {
        // Validation runs before any table is opened, so a bad name throws without an RPC.
        TagValidation.validateTerm(tagName);
        WelbevikServiceProtos.AddStaticTagRequest.Builder requestBuilder = WelbevikServiceProtos.AddStaticTagRequest.newBuilder();
        requestBuilder.setTagName(tagName);

        final WelbevikServiceProtos.AddStaticTagRequest request = requestBuilder.build();
        // Used as both start and end key, so the key range is the single row of this tag.
        byte[] tagNameBytes = Bytes.toBytes(tagName);
        Table table = connection.getTable(tagSourceName);
        try {
            // Only the region holding the tag row is called
            table.coprocessorService(WelbevikServiceProtos.TagSourceService.class, tagNameBytes, tagNameBytes,
                    (service) -> {
                        ServerRpcController controller = new ServerRpcController();
                        BlockingRpcCallback<WelbevikServiceProtos.AddStaticTagResponse> rpcCallback = new BlockingRpcCallback<>();
                        service.addStaticTag(controller, request, rpcCallback);
                        // Blocks until the server side runs its done callback, which it does on
                        // success and on failure alike.
                        WelbevikServiceProtos.AddStaticTagResponse response = rpcCallback.get();
                        // The server reports failure by setting an exception on the controller and
                        // still answering, so the response alone does not show the error.
                        if (controller.failedOnException()) {
                            throw controller.getFailedOn();
                        }
                        return response;
                    }, null);
        } finally {
            if (table != null) {
                table.close();
            }
        }
    }
    
    /**
     * Same flow as addStaticTag with the delete request; the server side decides what deleting an
     * absent tag means.
     */
    public void deleteStaticTag(String tagName) throws ServiceException, Throwable {
        TagValidation.validateTerm(tagName);
        WelbevikServiceProtos.DeleteStaticTagRequest.Builder requestBuilder = WelbevikServiceProtos.DeleteStaticTagRequest.newBuilder();
        requestBuilder.setTagName(tagName);
        
        final WelbevikServiceProtos.DeleteStaticTagRequest request = requestBuilder.build();
        byte[] tagNameBytes = Bytes.toBytes(tagName);
        Table table = connection.getTable(tagSourceName);
        try {
            // Only the region holding the tag row is called
            table.coprocessorService(WelbevikServiceProtos.TagSourceService.class, tagNameBytes, tagNameBytes,
                    (service) -> {
                        ServerRpcController controller = new ServerRpcController();
                        BlockingRpcCallback<WelbevikServiceProtos.DeleteStaticTagResponse> rpcCallback = new BlockingRpcCallback<>();
                        service.deleteStaticTag(controller, request, rpcCallback);
                        WelbevikServiceProtos.DeleteStaticTagResponse response = rpcCallback.get();
                        if (controller.failedOnException()) {
                            throw controller.getFailedOn();
                        }
                        return response;
                    }, null);
        } finally {
            if (table != null) {
                table.close();
            }
        }
    }
}
