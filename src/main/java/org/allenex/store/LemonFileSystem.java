/*
 * An abstract base that stores the configuration and data root for its subclasses, builds every
 * group, zone and mapping path through static helpers, and declares the operations each backing
 * store implements. newInstance chooses the subclass. The static helpers need only the root, so
 * code without an instance can still compute paths.
 */
package org.allenex.store;

import com.google.common.collect.ArrayListMultimap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * File system of the tag zone bitmaps under lemon.data.root (default /lemon): one directory per tag
 * host group, whose all-digit subdirectories are checkpoints, each holding one directory per tag
 * zone. lemon.tagzone.filesystem picks the implementation: LOCAL for local disk, otherwise HDFS.
 */
public abstract class LemonFileSystem {

    protected Configuration conf;
    protected String root;

    protected LemonFileSystem(Configuration conf) throws IOException {
        this.conf = conf;
        // Subclasses read root after this constructor; an unset key gives "/lemon".
        this.root = conf.get("lemon.data.root", "/lemon");
    }

    public static LemonFileSystem newInstance(Configuration conf) throws IOException {
        // Only the exact string "LOCAL" picks local disk; any other value, or an unset key, gives
        // HDFS.
        if ("LOCAL".equals(conf.get("lemon.tagzone.filesystem", "HDFS"))) {
            return new LocalFileSystem(conf);
        }
        return new HdfsFileSystem(conf);
    }

    public String getRoot() {
        return root;
    }

    public static String getTagHostGroupDir(String root, String tagHostGroup) {
        return join(root, tagHostGroup);
    }

    public static String getTagZoneDir(String root, String tagHostGroup, String tagZone) {
        // For root "/lemon", group "g" and zone "z" this is /lemon/g/z when the separator is "/".
        return join(getTagHostGroupDir(root, tagHostGroup), tagZone);
    }

    /**
     * Mapping files are named ".mapping" plus the write time, so the newest has the greatest name.
     */
    public static String getMappingFile(String root, String tagHostGroup, String tagZone, long time) {
        return join(getTagZoneDir(root, tagHostGroup, tagZone), ".mapping" + time);
    }

    public static String getTmpMappingFile(String root, String tagHostGroup, String tagZone, long time) {
        // Shares the zone directory with the final mapping file, so the rename stays within one
        // directory, and its ".tmp" prefix keeps it out of mapping listings.
        return join(getTagZoneDir(root, tagHostGroup, tagZone), ".tmp" + time);
    }

    /**
     * Joins without doubling the separator: "/data/" and "/data" both give "/data/g".
     */
    static String join(String parent, String child) {
        return parent.endsWith(File.separator) ? parent + child : parent + File.separator + child;
    }

    /**
     * @return the greatest all-digit directory name under the group's directory, or null if none
     */
    public abstract String findoutLatestCheckPoint(String tagHostGroup) throws IOException;

    /**
     * Opens a bitmap file for reading; IncBMFile deserializes each incremental file from this
     * stream.
     */
    public abstract DataInputStream getBMFileInput(String bmFile) throws IOException;

    /**
     * BMFileWriter opens the temporary base through this and serializes bitmaps into it.
     */
    public abstract DataOutputStream getBMFileOutput(String bmFile) throws IOException;

    /**
     * Deletes a file or a whole directory.
     */
    public abstract void delete(String path) throws IOException;

    public abstract void mkdirs(String dir, FsPermission permission) throws IOException;

    public abstract boolean isFileExisted(String bmFile) throws IOException;

    public abstract boolean isDirExisted(String dir) throws IOException;

    public abstract boolean isEmptyFile(String bmFile) throws IOException;

    /**
     * Returns a stream over the zone's newest mapping file; HdfsFileSystem throws IOException when
     * there is none.
     */
    public abstract DataInputStream readMappingFile(String tagHostGroup, String tagZone) throws IOException;

    public abstract String writeMappingFile(String tagHostGroup, String tagZone, String[] pos2IDs) throws IOException;

    /**
     * Lists the base ("id"), temporary base ("id.tmp") and incremental ("id.time.0|1") bitmap files
     * of a tag zone directory by tag id. Base and temporary entries hold the file name, incremental
     * ones the full path.
     */
    public abstract ArrayListMultimap<Integer, BMFileStatus> listFilesByTagId(String dir);

    public abstract List<String> listFilesPathByTagId(String dir, int tagId) throws IOException;

    /**
     * @return the paths of the incremental bitmap files in dir
     */
    public abstract List<String> listIncBMFiles(String dir) throws IOException;

    /**
     * Names the subdirectory of a checkpoint shard directory where new base files are first
     * written.
     */
    public abstract String getTmpDirName();

    /**
     * @return false if the destination exists or the rename fails
     */
    public abstract boolean rename(String src, String dst) throws IOException;

    public abstract void cp(String src, String dst) throws IOException;
}
