/*
 * Administers inverted indexes over an HBase connection: it creates the inverted index table for a
 * user table, and records bitmap index descriptors and caching fields through a meta service.
 * Public methods report their outcome as an ActionResponse rather than throwing: bad arguments
 * become local failures and IO errors become remote failures. Index and field registration first
 * ask the meta service whether the inverted index table exists, so createIndexTable must succeed
 * before createIndex or setFields. The meta service is built lazily from the connection on first
 * use and then reused by all later calls.
 */
package org.allenex.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.allenex.annotation.VisibleForTest;
import org.allenex.exceptions.ActionException;
import org.allenex.index.AutoIndex;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.CreateInvertedIndexTable;
import org.allenex.index.IndexType;
import org.allenex.index.IndexUtils;
import org.allenex.meta.MetaService;
import org.allenex.meta.MetaTable;
import org.allenex.schema.InvertedField;

/**
 * take charges of the management of inverted indexes
 */
public class IndexManager implements AdminService {

    private static final Log LOG = LogFactory.getLog(IndexManager.class);

    private Connection connection;
    /**
     * Either injected by the test constructor or filled in by getMetaTable on first use.
     */
    private MetaService metaTable;

    public IndexManager(Connection connection) {
        this.connection = connection;
    }

    /**
     * Injects the meta service directly, so createIndex and setFields can run without building a
     * MetaTable from a connection.
     */
    @VisibleForTest
    IndexManager(MetaService metaTable) {
        this.metaTable = metaTable;
    }

    @Override
    public <I extends AutoIndex> ActionResponse createIndex(TableName entityTable, I... indexes) {
        if (entityTable == null || indexes.length == 0) {
            return ActionResponse.localFailureResponse("Illegal argument for creating index table");
        }
        // One index of any type other than BITMAP rejects the whole call before the meta service
        // is touched, so nothing is partly registered.
        for (I i : indexes) {     // only support bitmap currently
            if (IndexType.BITMAP != i.getType()) {
                return ActionResponse.localFailureResponse("Only support bitmap index currently");
            }
        }

        ActionResponse response;
        try {
            // Throws an ActionException with ILLEGAL_STATE when the index table was not created
            // first; the ActionException branch below returns it.
            ensureInvertedIndexTableExist(entityTable);
            // The casts rely on the BITMAP type check above; all descriptors are handed to the
            // meta service in a single call.
            getMetaTable().addBitmapIndexes(entityTable,
                    Arrays.stream(indexes).map(i -> (BitmapIndexDescriptor)i)
                            .collect(Collectors.toList())
            .toArray(new BitmapIndexDescriptor[indexes.length]));
            response = ActionResponse.normalResponse();
        } catch (ActionException e) {
            response = ActionResponse.failureResponse(e);
        } catch (IOException e) {
            response = ActionResponse.remoteFailureResponse("Add bitmap indexes failed", e);
        }
        return response;
    }

    @Override
    public <I extends AutoIndex> ActionResponse createIndex(TableName entityTable, List<I> indexes) {
        if (indexes == null || indexes.isEmpty()) {
            return ActionResponse.localFailureResponse("Illegal argument for creating index table");
        }
        // Only the first element decides the index kind; the varargs overload then checks each
        // element's type and also rejects a null table.
        I index = indexes.get(0);
        if (index instanceof BitmapIndexDescriptor) {
            return createIndex(entityTable, indexes.toArray(new BitmapIndexDescriptor[0]));
        }
        return ActionResponse.localFailureResponse("Unsupported index type");
    }

    @Override
    public ActionResponse createIndexTable(CreateInvertedIndexTable request) {
        if (request == null || request.getUserTable() == null) {
            return ActionResponse.localFailureResponse("Illegal argument for creating index table");
        }

        HTableDescriptor desc;
        try {
            // The descriptor is built before any admin call, so an IOException here returns a
            // local failure and no table is created.
            desc = IndexUtils.getInvertedIndexTableDescriptor(
                    request.getUserTable(), request.getTimeToLive().get());
        } catch (IOException e) {
            return ActionResponse.localFailureResponse(e.getMessage());
        }

        // Created up front so the split-generation lambda can record errors on it; it stays a
        // normal response unless one of the with...Exception methods is called.
        ActionResponse response = ActionResponse.newResponse();
        try (Admin admin = connection.getAdmin()) {
            // Explicit split keys take priority; otherwise keys are derived from the user table's
            // regions. Every failure inside the lambda records an exception on the response and
            // returns null.
            byte[][] splitKeys = request
                    .getSplits()
                    .orElseGet(() -> {
                        int indexRegionCount = request.getRegions().get();
                        // A requested region count of 0 or 1 returns null without recording an
                        // exception, so the table is still created below with a single region.
                        if (indexRegionCount <= 1) {
                            LOG.warn("Split-Keys/Regions was not set so creating inverted index table with only 1 region");
                            return null;
                        }
                        // generate splits for inverted index table
                        List<HRegionInfo> userRegions;
                        try {
                            userRegions = admin.getTableRegions(request.getUserTable());
                        } catch (IOException e) {
                            response.withRemoteException("Get user table regions failed", e);
                            return null;
                        }
                        // HBase answers null, not an exception, for a table that does not exist
                        if (userRegions == null) {
                            response.withLocalException("User table " + request.getUserTable() + " does not exist");
                            return null;
                        }
                        int userRegionCount = userRegions.size();
                        // For example, asking for 8 index regions over a 4-region user table
                        // fails, because only 3 user split keys exist.
                        if (indexRegionCount > userRegionCount) {
                            response.withLocalException(
                                    "Index region number is more than user region count," +
                                            " so we can not generate split-keys for index table automatically." +
                                            " You can specify split-keys explicitly");
                            return null;
                        }
                        // The region at index 0 is skipped and the start key of each other region
                        // is taken, so N user regions give N-1 keys. For example, 4 regions give 3
                        // keys, which generateSplits turns into keys for indexRegionCount regions.
                        byte[][] userTableSplits = new byte[userRegionCount - 1][];
                        for (int i = 0; i < userRegionCount - 1; i++) {
                            userTableSplits[i] = userRegions.get(i + 1).getStartKey();
                        }
                        byte[][] splits = IndexUtils.generateSplits(userTableSplits, indexRegionCount);
                        if (splits == null) {
                            response.withLocalException(
                                    "Unexpected exception happened while extracting index table splits from user table splits");
                        }
                        return splits;
                    });

            // A null result has two meanings: either single-region creation with no error
            // recorded, or a recorded failure, in which case no table is created and the response
            // carries the error.
            if (splitKeys == null) {
                if (response.getException() == null) {
                    admin.createTable(desc);
                }
            } else {
                LOG.info("Create inverted index table " + desc.getTableName() + " with " + splitKeys.length + " split-keys");
                admin.createTable(desc, splitKeys);
            }
        } catch (IOException e) {
            // Covers getAdmin and createTable failures. The try-with-resources closes the Admin on
            // every path.
            response.withRemoteException("Create inverted index table failed due to " + e.getMessage(), e);
        }

        return response;
    }

    @Override
    public ActionResponse setFields(TableName entityTable, List<InvertedField> fields) {
        // A null list is rejected here; an empty list passes on and is rejected by the varargs
        // overload.
        if (fields == null) {
            return ActionResponse.localFailureResponse("Illegal argument for add inverted index fields");
        }

        return setFields(entityTable, fields.toArray(new InvertedField[fields.size()]));
    }

    @Override
    public ActionResponse setFields(TableName entityTable, InvertedField... fields) {
        if (entityTable == null || fields.length == 0) {
            return ActionResponse.localFailureResponse("Illegal argument for add inverted index fields");
        }

        MetaService metaTable;
        // The existence check and the meta initialisation both fail as ActionException, which is
        // returned with its own code before any fields are written.
        try {
            ensureInvertedIndexTableExist(entityTable);
            metaTable = getMetaTable();
        } catch (ActionException e){
            return ActionResponse.failureResponse(e);
        }

        try {
            metaTable.setCachingFields(entityTable, fields);
        } catch (IOException e) {
            return ActionResponse.remoteFailureResponse("Add inverted index fields failed", e);
        }

        return ActionResponse.normalResponse();
    }

    /**
     * Caches the MetaTable only when its construction succeeds, so a failed initialisation is
     * attempted again on the next call.
     */
    private MetaService getMetaTable() throws ActionException {
        if (metaTable != null) {
            return metaTable;
        }
        try {
            metaTable = new MetaTable(connection);
            return metaTable;
        } catch (IOException e) {
            LOG.error("Initialize meta table failed", e);
            throw ActionException.remoteException(
                    "Initialize meta table failed", e);
        }
    }

    private void ensureInvertedIndexTableExist(TableName entityTable) throws ActionException{
        try {
            if (!getMetaTable().isIndexTableExist(entityTable)) {
                throw new ActionException(ActionException.ErrorCode.ILLEGAL_STATE,
                        "Index IndexService should be created in advance");
            }
        } catch (IOException e) {
            // Wraps the IOException from the existence check as a remote ActionException for the
            // caller to turn into a response.
            ActionException.throwRemoteException("Checking index table failed", e);
        }
    }
}
