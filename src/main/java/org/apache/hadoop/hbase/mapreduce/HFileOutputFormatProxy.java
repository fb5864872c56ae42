/*
 * A public static bridge placed in HBase's own mapreduce package, so the package-private
 * partitioner setup can be called from outside; it adds no logic of its own.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Job;

/**
 * Opens the package-private partitioner setup of HFileOutputFormat2 to the lemon loaders, whose
 * reducers are partitioned by the regions of two tables at once.
 */
public class HFileOutputFormatProxy {

    /**
     * Partitions the job's keys by the given sorted start keys, the first of which is empty.
     */
    public static void configurePartitioner(Job job, List<ImmutableBytesWritable> splitPoints) throws IOException {
        // HBase writes these points to a partitions file and sets a total-order partitioner, so
        // keys reach reducers in region order.
        HFileOutputFormat2.configurePartitioner(job, splitPoints);
    }
}
