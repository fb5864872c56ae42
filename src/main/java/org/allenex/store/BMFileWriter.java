/*
 * The caller writes with write, then calls either close to publish the file as the new base or
 * finish to stop without publishing it.
 */
package org.allenex.store;

import java.io.DataOutputStream;
import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;

/**
 * Writes a new base file of a tag: the bitmap goes to "tagId.tmp" in the tmp directory, which
 * close moves to "tagId.tmp" in the data directory and then over the base "tagId". A reader that
 * finds no valid base reads the "tagId.tmp" left by an interrupted close.
 */
public class BMFileWriter implements BMFile.Writer {
    private BMFile bmFile;
    private DataOutputStream out;
    private boolean written;

    public BMFileWriter(BMFile bmFile) {
        this.bmFile = bmFile;
    }

    @Override
    public BMFile getBMFile() {
        return bmFile;
    }

    @Override
    public void write(RoaringBitmap rb) throws IOException {
        if (out == null) {
            // The output opens on the first write, and later writes serialize further bitmaps
            // after the first one into the same stream.
            out = bmFile.getFileSystem().getBMFileOutput(bmFile.getTmpBMFilePathInTmpDir());
        }
        rb.serialize(out);
        written = true;
    }

    /**
     * Closes the output without replacing the base.
     */
    @Override
    public void finish() {
        try {
            closeOutput();
        } catch (IOException e) {
            // finish declares no IOException, so a failed close surfaces as an unchecked
            // exception.
            throw new IllegalStateException("Closing " + bmFile.getTmpBMFilePathInTmpDir() + " failed", e);
        }
    }

    @Override
    public void close() throws IOException {
        // When nothing was written, the old base stays untouched.
        if (!written) {
            return;
        }
        closeOutput();
        // Cleared before the moves, so calling close again after a failed move returns at once.
        written = false;
        LemonFileSystem fs = bmFile.getFileSystem();
        String tmpInDataDir = bmFile.getTmpBMFilePathInDataDir();
        if (!fs.rename(bmFile.getTmpBMFilePathInTmpDir(), tmpInDataDir)) {
            throw new IOException("Moving " + bmFile.getTmpBMFilePathInTmpDir() + " to " + tmpInDataDir + " failed");
        }
        // The base is deleted first because rename refuses an existing destination.
        fs.delete(bmFile.toAbsolutePath());
        if (!fs.rename(tmpInDataDir, bmFile.toAbsolutePath())) {
            throw new IOException("Moving " + tmpInDataDir + " to " + bmFile.toAbsolutePath() + " failed");
        }
    }

    private void closeOutput() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
