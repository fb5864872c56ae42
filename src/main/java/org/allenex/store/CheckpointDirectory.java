/*
 * Holds the coordinates of one checkpoint shard directory and turns them into paths, using the
 * file system only for the tmp directory name.
 */
package org.allenex.store;

import java.io.File;

/**
 * The directory of one tag zone in one checkpoint: root/tagHostGroup/checkpoint/shard.
 */
public class CheckpointDirectory {
    private LemonFileSystem fileSystem;
    private String root;
    private String tagHostGroup;
    private String checkpointName;
    private String shardName;

    public CheckpointDirectory(LemonFileSystem fileSystem, String root, String tagHostGroup,
            String checkpointName, String shardName) {
        this.fileSystem = fileSystem;
        this.root = root;
        this.tagHostGroup = tagHostGroup;
        this.checkpointName = checkpointName;
        this.shardName = shardName;
    }

    public String getRoot() {
        return root;
    }

    public String getTagHostGroup() {
        return tagHostGroup;
    }

    public String getCheckpointName() {
        return checkpointName;
    }

    public String getShardName() {
        return shardName;
    }

    public String toRelativePath() {
        // Uses File.separator between the parts; for example "g1", "100" and "abc" give g1/100/abc
        // on a system whose separator is "/".
        return tagHostGroup + File.separator + checkpointName + File.separator + shardName;
    }

    public String toAbsolutePath() {
        return LemonFileSystem.join(root, toRelativePath());
    }

    /**
     * New base files are written here first, then moved into the data directory.
     */
    public String getTmpDir() {
        // On HdfsFileSystem, with root "/lemon", this is /lemon/g1/100/abc/tmp.
        return toAbsolutePath() + File.separator + fileSystem.getTmpDirName();
    }
}
