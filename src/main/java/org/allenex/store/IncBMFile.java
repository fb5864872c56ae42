/*
 * Holds one tag's incremental files and folds them into a base bitmap. Set the file system and the
 * file list through the with methods before calling read or clearFiles. The list is copied and
 * sorted by the time part of each name, which is parsed as a long. read then applies each
 * non-empty file in that order, and clearFiles deletes them all once a new base has been written.
 */
package org.allenex.store;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * The incremental bitmap files of one tag, named "tagId.time.flag": flag 1 adds the file's ids to
 * the base, flag 0 removes them. Files are applied in time order.
 */
public class IncBMFile {
    public static final String ADD_FLAG = "1";
    public static final String DELETE_FLAG = "0";

    private LemonFileSystem fileSystem;
    private List<BMFileStatus> incBitmapFiles;

    public IncBMFile() {
    }

    public IncBMFile withFileSystem(LemonFileSystem fileSystem) {
        this.fileSystem = fileSystem;
        return this;
    }

    public IncBMFile withIncBitmapFiles(List<BMFileStatus> incBitmapFiles) {
        this.incBitmapFiles = new ArrayList<>(incBitmapFiles);
        // Sorting needs every entry to have an incremental name; a non-numeric time throws
        // NumberFormatException.
        this.incBitmapFiles.sort(Comparator.comparingLong(f -> Long.parseLong(nameParts(f.getPath())[1])));
        return this;
    }

    /**
     * True for the three parts of "tagId.time.flag" with a numeric tag id and time and a flag of 0
     * or 1.
     */
    public static boolean isValidIncBMFileName(String[] nameParts) {
        return nameParts.length == 3 && !nameParts[0].isEmpty() && StringUtils.isNumeric(nameParts[0])
                && !nameParts[1].isEmpty() && StringUtils.isNumeric(nameParts[1])
                && (ADD_FLAG.equals(nameParts[2]) || DELETE_FLAG.equals(nameParts[2]));
    }

    /**
     * Applies the files to base, which is changed in place and returned. Empty files are skipped.
     */
    public RoaringBitmap read(RoaringBitmap base) throws IOException {
        for (BMFileStatus file : incBitmapFiles) {
            if (!file.isValidFile()) {
                continue;
            }
            RoaringBitmap rb = new RoaringBitmap();
            try (DataInputStream dis = fileSystem.getBMFileInput(file.getPath())) {
                rb.deserialize(dis);
            }
            // Order matters: removing id 5 at time 100 and then adding it at time 200 leaves 5 in
            // the base, while the reverse order drops it.
            if (ADD_FLAG.equals(nameParts(file.getPath())[2])) {
                base.or(rb);
            } else {
                base.andNot(rb);
            }
        }
        return base;
    }

    public boolean isEmpty() {
        return incBitmapFiles == null || incBitmapFiles.isEmpty();
    }

    /**
     * Deletes the files once they are folded into a new base.
     */
    public void clearFiles() throws IOException {
        // Empty files are deleted too, and the list is emptied so that isEmpty turns true.
        for (BMFileStatus file : incBitmapFiles) {
            fileSystem.delete(file.getPath());
        }
        incBitmapFiles.clear();
    }

    private static String[] nameParts(String path) {
        // Strips any directory before splitting, so full paths and bare names give the same parts.
        return StringUtils.splitPreserveAllTokens(path.substring(path.lastIndexOf(File.separatorChar) + 1), ".");
    }
}
