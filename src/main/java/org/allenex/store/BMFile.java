/*
 * Describes one tag's bitmap file inside a checkpoint directory and hands out readers and writers
 * for it. The fluent `with*` setters record the directory, the file system, the tag id, which base
 * copy is valid (the main file or the `.tmp` copy in the data directory) and any incremental file.
 * `BMFileReader` reads these flags, and `compact` writes a merged bitmap as the new base and then
 * clears the incremental files. Static helpers build paths as group/checkpoint/zone/tagID.
 */
package org.allenex.store;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;

public class BMFile {
    /**
     * Part counts for base and temporary bitmap files; unused in these classes.
     */
    public static final int BASE_BMF_PARTS = 1;
    public static final int TMP_BMF_PARTS = 2;
    private Integer tagID;
    private LemonFileSystem fileSystem;
    private CheckpointDirectory tagZoneDir;

    /**
     * By default the main base file is treated as valid and the temporary copy is not.
     */
    private boolean validBaseBMFile = true;
    private boolean validTmpBaseBMFile = false;

    private boolean incremental = false;
    private IncBMFile incrementalBMFile = null;

    public BMFile() {
    }

    public BMFile withTagZoneDir(CheckpointDirectory tagZoneDir) {
        this.tagZoneDir = tagZoneDir;
        return this;
    }

    public BMFile withFileSystem(LemonFileSystem fileSystem) {
        this.fileSystem = fileSystem;
        return this;
    }

    public BMFile withTagID(Integer tagID) {
        this.tagID = tagID;
        return this;
    }

    public BMFile withValidBaseBMFile(boolean validBaseBMFile) {
        this.validBaseBMFile = validBaseBMFile;
        return this;
    }

    public BMFile withValidTmpBaseBMFile(boolean validTmpBaseBMFile) {
        this.validTmpBaseBMFile = validTmpBaseBMFile;
        return this;
    }

    public BMFile withIncrementalLoad(boolean incremental) {
        this.incremental = incremental;
        return this;
    }

    public BMFile withIncrementalBMFile(IncBMFile incrementalBMFile) {
        this.incrementalBMFile = incrementalBMFile;
        return this;
    }

    public BMFileReader createReader() {
        return new BMFileReader(this);
    }

    public BMFileWriter createWriter() {
        return new BMFileWriter(this);
    }

    /**
     * Relative to the checkpoint directory's own relative path; the tag id is the file name.
     */
    public String toPath() {
        return tagZoneDir.toRelativePath() + File.separator + tagID;
    }

    public String toAbsolutePath() {
        return tagZoneDir.toAbsolutePath() + File.separator + tagID;
    }

    /**
     * 得到临时文件在临时目录的路径
     */
    public String getTmpBMFilePathInTmpDir() {
        return tagZoneDir.getTmpDir() + File.separator + tagID + ".tmp";
    }

    /**
     * 得到临时文件在数据目录的路径
     */
    public String getTmpBMFilePathInDataDir() {
        return tagZoneDir.toAbsolutePath() + File.separator + tagID + ".tmp";
    }

    public boolean isExisted() throws IOException {
        return fileSystem.isFileExisted(toAbsolutePath());
    }

    public boolean isEmptyFile() throws IOException {
        return fileSystem.isEmptyFile(toAbsolutePath());
    }

    public LemonFileSystem getFileSystem() {
        return fileSystem;
    }

    public IncBMFile getIncrementalBMFile() {
        return incrementalBMFile;
    }

    public boolean isValidBaseBMFile() {
        return validBaseBMFile;
    }

    public boolean isValidTmpBaseBMFile() {
        return validTmpBaseBMFile;
    }

    public boolean isIncremental() {
        return incremental;
    }

    /**
     * Does nothing unless an incremental file exists and holds data. The writer is closed by
     * try-with-resources before `clearFiles`, so if the write throws, the incremental files are
     * kept.
     */
    public void compact(RoaringBitmap newBaseBitmap) throws IOException {
        if (incrementalBMFile != null && !incrementalBMFile.isEmpty()) {
            try (Writer writer = new BMFileWriter(this)) {
                writer.write(newBaseBitmap);
            }
            incrementalBMFile.clearFiles();
        }
    }

    /**
     * Adds a separator only when `root` lacks one. With "/" as separator, root "/data" and root
     * "/data/" both give "/data/g/cp/z/5" for group g, checkpoint cp, zone z and tag 5.
     */
    public static String toAbsolutePath(String root, String tagHostGroup, String checkpointName, String tagZoneName, Integer tagID) {
        if (root.endsWith(File.separator)) {
            return root + toRelativePath(tagHostGroup, checkpointName, tagZoneName, tagID);
        } else {
            return root + File.separator + toRelativePath(tagHostGroup, checkpointName, tagZoneName, tagID);
        }
    }

    public static String toRelativePath(String tagHostGroup, String checkpointName, String tagZoneName, Integer tagID) {
        return tagHostGroup + File.separator + checkpointName + File.separator + tagZoneName + File.separator + tagID;
    }

    public interface BMFileBase extends Closeable {
        BMFile getBMFile();
    }

    public interface Reader extends BMFileBase {
        RoaringBitmap read() throws IOException;
    }

    public interface Writer extends BMFileBase {
        void write(RoaringBitmap rb) throws IOException;

        void finish();
    }
}
