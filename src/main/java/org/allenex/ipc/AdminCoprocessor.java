/*
 * Master observer that creates the lemon meta table when the master starts and keeps a paired
 * inverted index table for each user table whose descriptor sets lemon.index.enabled to true. On
 * create it attaches LemonCoprocessor to the user descriptor and creates the index table first,
 * with a descriptor and split keys built by prepareIndexTable. On delete or truncate it disables
 * the index table and then deletes or truncates it. The conf field is captured in postStartMaster
 * and read in preCreateTable, so index creation sees the master's settings only after the master
 * has started.
 */
package org.allenex.ipc;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableDescriptors;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.allenex.common.LemonUtils;
import org.allenex.index.IndexUtils;
import org.allenex.meta.MetaTable;

public class AdminCoprocessor extends BaseMasterObserver
{
    private static final Log LOG = LogFactory.getLog(AdminCoprocessor.class.getName());
    /**
     * Stays null until postStartMaster runs; prepareIndexTable treats a null configuration as
     * non-test mode.
     */
    private Configuration conf;

    @Override
    public void postStartMaster(ObserverContext<MasterCoprocessorEnvironment> ctx)
            throws IOException
    {
        MasterServices ms = ctx.getEnvironment().getMasterServices();
        conf = ms.getConfiguration();
        TableDescriptors tds = ms.getTableDescriptors();
        HTableDescriptor hd = tds.get(MetaTable.META_TABLE);
        // A non-null descriptor means the meta table already exists, so a restart does nothing
        // more.
        if (hd != null) {
            return;
        }

        // Create meta table for lemon
        final HTableDescriptor td = MetaTable.getMetaTableDescriptor();
        try {
            LOG.info("Creating lemon meta table");
            // Null split keys create the meta table as one region; TableExistsException covers the
            // table appearing between the descriptor check and this call.
            ms.createTable(td, null, HConstants.NO_NONCE, HConstants.NO_NONCE);
        } catch (TableExistsException e) {
            LOG.info("Meta table already created");
        }
    }

    /**
     * Boolean.valueOf enables indexing only for a case-insensitive "true"; a missing value or any
     * other text returns before anything changes.
     */
    @Override
    public void preCreateTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
                               final HTableDescriptor desc, final HRegionInfo[] regions)
            throws IOException
    {
        // If disabled then no need to sync with the index coprocessor.
        if (! Optional.ofNullable(desc.getValue("lemon.index.enabled"))
                .map(Boolean::valueOf)
                .orElse(false)) {
            return;
        }

        // Add lemon coprocessor
        try {
            // Added to desc itself, so the user table is created with LemonCoprocessor attached.
            // IndexHelper.enableAutoIndex(desc, int, ...) attaches it already; HBase refuses a second one.
            if (!desc.hasCoprocessor(LemonCoprocessor.class.getName())) {
                desc.addCoprocessor(LemonCoprocessor.class.getName());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not add coprocessor "
                    + LemonCoprocessor.class.getName());
        }

        // This runs before the user table exists, so an IOException here, such as a bad
        // lemon.index.regions value, stops the user table's creation too.
        Pair<HTableDescriptor, byte[][]> pair = prepareIndexTable(desc, regions, conf);

        // Create the index table along with the user table
        ctx.getEnvironment().getMasterServices().createTable(pair.getFirst(), pair.getSecond(), HConstants.NO_NONCE, HConstants.NO_NONCE);
    }

    @Override
    public void preDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName)
            throws IOException
    {
        HTableDescriptor desc = ctx.getEnvironment().getMasterServices()
                .getTableDescriptors().get(tableName);
        // A table without a descriptor is left to the normal delete path.
        if (desc == null) {
            return;
        }

        // If disabled then no need to sync with the index coprocessor.
        if (! Optional.ofNullable(desc.getValue("lemon.index.enabled"))
                .map(Boolean::valueOf)
                .orElse(false)) {
            return;
        }

        // Delete the coupled index table
        TableName indexTableName = LemonUtils.getInvertedIndexTableName(tableName);
        // If the derived index table is missing, only the user table is affected.
        if (ctx.getEnvironment().getMasterServices().getTableDescriptors()
                .get(indexTableName) != null) {
            // HBase deletes only disabled tables, so the index table is disabled first.
            ctx.getEnvironment().getMasterServices().disableTable(indexTableName, HConstants.NO_NONCE, HConstants.NO_NONCE);
            ctx.getEnvironment().getMasterServices().deleteTable(indexTableName, HConstants.NO_NONCE, HConstants.NO_NONCE);
        }
    }

    @Override
    public void preTruncateTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName)
            throws IOException
    {
        HTableDescriptor desc = ctx.getEnvironment().getMasterServices()
                .getTableDescriptors().get(tableName);
        if (desc == null) {
            return;
        }

        // If disabled then no need to sync with the index coprocessor.
        if (! Optional.ofNullable(desc.getValue("lemon.index.enabled"))
                .map(Boolean::valueOf)
                .orElse(false)) {
            return;
        }

        // Truncate the coupled index table
        TableName indexTableName = LemonUtils.getInvertedIndexTableName(tableName);
        if (ctx.getEnvironment().getMasterServices().getTableDescriptors()
                .get(indexTableName) != null) {
            // HBase truncates only disabled tables, so the index table is disabled first.
            ctx.getEnvironment().getMasterServices().disableTable(indexTableName, HConstants.NO_NONCE, HConstants.NO_NONCE);
            // Passing true keeps the index table's current split points after truncation.
            ctx.getEnvironment().getMasterServices().truncateTable(indexTableName, true, HConstants.NO_NONCE, HConstants.NO_NONCE);
        }
    }

    /**
     * Requires lemon.index.regions or lemon.index.splits; when both are set, the region count
     * wins. Returns the index descriptor and its split keys, where null split keys mean a single
     * region.
     */
    public static Pair<HTableDescriptor, byte[][]> prepareIndexTable(HTableDescriptor desc,
            HRegionInfo[] regions, Configuration conf) throws IOException
    {
        byte[][] indexSplits = null;
        Optional<String> indexRegions
                = Optional.ofNullable(desc.getValue("lemon.index.regions"));
        if (indexRegions.isPresent()) {
            int userRegionCount = regions.length;
            int indexRegionCount = 0;
            try {
                // The count must parse and lie in 1..userRegionCount: with 8 user regions, "0" or
                // "9" gives DoNotRetryIOException, and so does "abc" through the
                // NumberFormatException catch.
                indexRegionCount = indexRegions.map(Integer::valueOf).filter(n -> n >= 1 && n <= userRegionCount)
                        .orElseThrow(() -> new DoNotRetryIOException("Illegal index region number. Index regions: "
                                + indexRegions.get() + ", User regions: " + userRegionCount));
            } catch (NumberFormatException nfe) {
                throw new DoNotRetryIOException("Illegal index region number");
            }
            // A count of 1 leaves indexSplits null, so the index table has one region.
            if (indexRegionCount > 1) {
                // Region 0's empty start key is skipped, so regions starting at "", b, m and t
                // give user splits b, m and t, which go to generateSplits with the wanted count.
                byte[][] userTableSplits = new byte[userRegionCount-1][];
                for (int i = 0; i < userRegionCount-1; i++) {
                    userTableSplits[i] = regions[i+1].getStartKey();
                }
                indexSplits = IndexUtils.generateSplits(userTableSplits, indexRegionCount);
            }
        } else {
            // Handle index table splits
            Optional<String> indexSplitsStr = Optional.ofNullable(desc.getValue("lemon.index.splits"));
            String splitsStr = indexSplitsStr.orElseThrow(() -> new IOException("Index region number or " +
                    "split-keys must be set"));

            // Entries are trimmed and UTF-8 encoded: " a, m ,t" gives a, m and t; an empty entry
            // such as in "a,,b" becomes an empty key.
            indexSplits = Arrays.stream(splitsStr.split(",")).map(s -> Bytes.toBytes(s.trim()))
                    .collect(Collectors.toList()).toArray(new byte[0][]);
        }

        // Handle TTL
        int ttl = Optional.ofNullable(desc.getValue("lemon.index.ttl"))
                .map(Integer::valueOf)
                .filter(n -> n > 0).orElse(-1);
        // ttl is -1 unless lemon.index.ttl parses to a positive number; non-numeric text throws
        // NumberFormatException, which, unlike the region count, is not wrapped.
        Pair<HTableDescriptor, byte[][]> pair = new Pair<>();

        // Any lemon.running.mode other than "default" is test mode, so false is passed below and,
        // as the log line says, snappy compression is not used.
        boolean testMode = conf == null ? false : !"default".equals(conf.get("lemon.running.mode", "default"));
        if (testMode) {
            LOG.info("Running in lemon test mode, will disable snappy compression");
        }
        HTableDescriptor invertedIndexTableDescriptor
                = IndexUtils.getInvertedIndexTableDescriptor(desc.getTableName(), ttl, !testMode);

        // Handle cache ids
        Optional<String> idCaches = Optional.ofNullable(desc.getValue("lemon.id.cache.per.region"));
        // Copied only when present; otherwise the index descriptor lacks the key.
        if (idCaches.isPresent()) {
            invertedIndexTableDescriptor.setValue("lemon.id.cache.per.region", idCaches.get());
        }
        setCbcHashFieldProperty(invertedIndexTableDescriptor, desc);
        pair.setFirst(invertedIndexTableDescriptor);
        pair.setSecond(indexSplits);

        return pair;
    }

    /**
     * A null or empty lemon.cbc.hash.field is not copied, so the index descriptor never carries an
     * empty value.
     */
    private static void setCbcHashFieldProperty(HTableDescriptor invertedIndexTableDescriptor, HTableDescriptor desc) {
        String cbcHashField = desc.getValue("lemon.cbc.hash.field");
        if(StringUtils.isNotEmpty(cbcHashField)){
            invertedIndexTableDescriptor.setValue("lemon.cbc.hash.field", cbcHashField);
        }
    }
}
