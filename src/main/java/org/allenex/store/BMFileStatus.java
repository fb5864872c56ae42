/*
 * An immutable record built by listFilesByTagId; path holds a bare file name for base and
 * temporary entries but a full path for incremental ones. Both flags set to false marks an
 * incremental file.
 */
package org.allenex.store;

/**
 * One listed bitmap file: a base, a temporary base or an incremental file. A file is valid when
 * it is not empty. Equality is identity, so one listing's entries can be removed from its lists.
 */
public class BMFileStatus {
    private String path;
    private boolean validFile;
    private boolean baseBMF;
    private boolean tmpBaseBMF;

    public BMFileStatus(String path, boolean validFile, boolean baseBMF, boolean tmpBaseBMF) {
        this.path = path;
        this.validFile = validFile;
        this.baseBMF = baseBMF;
        this.tmpBaseBMF = tmpBaseBMF;
    }

    public String getPath() {
        return path;
    }

    public boolean isValidFile() {
        return validFile;
    }

    public boolean isBaseBMF() {
        return baseBMF;
    }

    public boolean isTmpBaseBMF() {
        return tmpBaseBMF;
    }
}
