/*
 * Produces a record writer that routes each KeyValue by its column family to a lazily built store
 * file writer and stamps it with a time fixed when the record writer was made. A null row with a
 * null cell seals every open file with bulk-load metadata and forgets it, as does close() at task
 * end. All files sit under the task's work path, so they reach the job output only through the
 * committer.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes HFiles for bulk loading into more than one table from one job: the cells of each output
 * (the named outputs of MultipleOutputs, or "part") go to {@code <output>/<name>/<family>/}. Cells
 * must come in row order per output. {@code write(null, null)} closes the files, so that the next
 * cells, even of the same row, start new ones (the reducers write a row that exceeds their memory
 * threshold in several sorted batches).
 */
public class MultiTableOutputFormat extends FileOutputFormat<ImmutableBytesWritable, KeyValue> {

    @Override
    public RecordWriter<ImmutableBytesWritable, KeyValue> getRecordWriter(TaskAttemptContext context)
            throws IOException, InterruptedException {
        final Configuration conf = context.getConfiguration();
        // Rooted at the committer's task work path plus the current output name, so each task
        // attempt writes in its own directory and several named outputs stay apart.
        final Path outputDir = new Path(((FileOutputCommitter) getOutputCommitter(context)).getWorkPath(),
                getOutputName(context));
        final FileSystem fs = outputDir.getFileSystem(conf);
        // Stored in every file's metadata when it is sealed, to record which task attempt wrote
        // it.
        final byte[] taskId = Bytes.toBytes(context.getTaskAttemptID().toString());

        return new RecordWriter<ImmutableBytesWritable, KeyValue>() {
            // files are created on the first cell of their family, so an unused output writes nothing
            private final Map<byte[], StoreFile.Writer> writers = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            // One time for this writer's whole life: every stamped cell and every file's bulk-load
            // time share it.
            private final long now = System.currentTimeMillis();

            @Override
            public void write(ImmutableBytesWritable row, KeyValue kv) throws IOException {
                if (row == null && kv == null) {
                    closeWriters();
                    return;
                }
                // Only the cell picks the writer; the row argument plays no part here.
                byte[] family = CellUtil.cloneFamily(kv);
                StoreFile.Writer writer = writers.get(family);
                if (writer == null) {
                    writer = new StoreFile.WriterBuilder(conf, new CacheConfig(conf), fs)
                            .withOutputDir(new Path(outputDir, Bytes.toString(family)))
                            .withComparator(KeyValue.COMPARATOR)
                            .withFileContext(new HFileContextBuilder().build())
                            .build();
                    writers.put(family, writer);
                }
                // Replaces only a latest-timestamp placeholder with now; cells that carry a real
                // time keep it.
                kv.updateLatestStamp(Bytes.toBytes(now));
                writer.append(kv);
            }

            private void closeWriters() throws IOException {
                for (StoreFile.Writer writer : writers.values()) {
                    writer.appendFileInfo(StoreFile.BULKLOAD_TIME_KEY, Bytes.toBytes(now));
                    writer.appendFileInfo(StoreFile.BULKLOAD_TASK_KEY, taskId);
                    writer.appendFileInfo(StoreFile.MAJOR_COMPACTION_KEY, Bytes.toBytes(true));
                    writer.appendTrackedTimestampsToMetadata();
                    writer.close();
                }
                // Clearing makes the next cell open fresh files, so a later sorted batch of the
                // same row never appends to a file that already holds greater keys.
                writers.clear();
            }

            @Override
            public void close(TaskAttemptContext c) throws IOException {
                closeWriters();
            }
        };
    }
}
