/*
 * Lists subdirectory names under a Hadoop FileSystem path and prunes old checkpoint directories
 * kept under lemon.data.root/<table>. clearExpiredCheckPoint uses getSubDir to find the
 * checkpoints and keeps only the configured maximum number of them.
 */
package org.allenex.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsUtils {
    private static final Log LOG = LogFactory.getLog(HdfsUtils.class);

    /**
     * Opens an uncached FileSystem and closes it after the listing, leaving any shared cached
     * instance open.
     */
    public static List<String> getSubDir(Configuration conf, Path inputPath) throws IOException {
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            return getSubDir(fs, inputPath);
        }
    }

    /**
     * Returns only the last path component of each directory that is not a symlink; files are
     * skipped. A null or empty listing gives an empty list.
     */
    public static List<String> getSubDir(FileSystem fs, Path inputPath) throws IOException {
        List<String> subDirs = new ArrayList<>();
        FileStatus[] fileStatus = fs.listStatus(inputPath);
        if (fileStatus == null || fileStatus.length == 0) {
            return subDirs;
        }
        for (FileStatus status : fileStatus) {
            if (status.isDirectory() && !status.isSymlink()) {
                subDirs.add(status.getPath().getName());
            }
        }
        return subDirs;
    }

    public static void clearExpiredCheckPoint(FileSystem fs, Configuration conf, String tagHostTableName) throws IOException {
        LOG.info("Starting to clear the expired checkpoint data.");
        Path checkPointParentDir = new Path(conf.get("lemon.data.root", "/lemon"), tagHostTableName);
        int maxVersion = conf.getInt(Configurations.Optional.BITMAP_CHECKPOINT_MAXVERSION,
                    Configurations.DefaultValues.BITMAP_CHECKPOINT_MAXVERSION);
        List<String> allCheckPoints = getSubDir(fs, checkPointParentDir);
        // Example: with a maximum of 3 versions and 5 checkpoint directories, the first 2 in
        // sorted order are deleted. With 3 or fewer, nothing is touched.
        if (allCheckPoints.size() <= maxVersion) {
            return;
        }
        // Sorting uses plain String order, so which checkpoints count as oldest depends on their
        // names sorting by age.
        Collections.sort(allCheckPoints);
        // delete oldest checkpoint
        for (int i = 0; i < allCheckPoints.size() - maxVersion; i++) {
            LOG.info("Delete the expired checkpoint : " + allCheckPoints.get(i));
            fs.delete(new Path(checkPointParentDir, allCheckPoints.get(i)), true);
        }
    }
}
