/*
 * Bundles a checkpoint directory, a tag id and an incremental bitmap file, and builds the tag's
 * bitmap paths with `BMFile`'s static helpers.
 */
package org.allenex.store;

public class BMFileContext {
    private CheckpointDirectory tagZoneDir;
    private Integer tagID;
    private IncBMFile incBMFile;

    public BMFileContext(CheckpointDirectory tagZoneDir, Integer tagID, IncBMFile incBMFile) {
        this.tagZoneDir = tagZoneDir;
        this.tagID = tagID;
        this.incBMFile = incBMFile;
    }

    public Integer getTagID() {
        return tagID;
    }

    public CheckpointDirectory getTagZoneDir() {
        return tagZoneDir;
    }

    public IncBMFile getIncBMF() {
        return incBMFile;
    }


    /**
     * The directory's shard name fills the zone segment, so the path is
     * group/checkpoint/shardName/tagID.
     */
    public String toRelativePath() {
        return BMFile.toRelativePath(
                tagZoneDir.getTagHostGroup(),
                tagZoneDir.getCheckpointName(),
                tagZoneDir.getShardName(),
                tagID);
    }

    /**
     * Same path prefixed with the directory root; see `BMFile.toAbsolutePath` for separator
     * handling.
     */
    public String toAbsolutePath() {
        return BMFile.toAbsolutePath(
                tagZoneDir.getRoot(),
                tagZoneDir.getTagHostGroup(),
                tagZoneDir.getCheckpointName(),
                tagZoneDir.getShardName(),
                tagID);
    }

}
