/*
 * Loads a tag's bitmap: it reads the base copy selected by `BMFile`'s validity flags, then lets
 * the incremental file, if any, apply its changes to that bitmap.
 */
package org.allenex.store;

import java.io.DataInputStream;
import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;

public class BMFileReader implements BMFile.Reader {
    private BMFile bmFile;

    public BMFileReader(BMFile bmFile) {
        this.bmFile = bmFile;
    }

    @Override
    public BMFile getBMFile() {
        return bmFile;
    }

    /**
     * Holds no open resources between calls; each stream in `read` is closed when its read ends.
     */
    @Override
    public void close() throws IOException {
    }

    @Override
    public RoaringBitmap read() throws IOException {
        RoaringBitmap rb = new RoaringBitmap();
        LemonFileSystem fs = bmFile.getFileSystem();
        // The main base file wins over the temporary copy. If neither is valid, reading starts
        // from an empty bitmap.
        if (bmFile.isValidBaseBMFile()) {
            String baseBitmapFile = bmFile.toAbsolutePath();
            try (DataInputStream dis = fs.getBMFileInput(baseBitmapFile)) {
                rb.deserialize(dis);
            } catch (IOException e) {
                throw e;
            }
        } else if (bmFile.isValidTmpBaseBMFile()) {
            String tmpBaseBitmapFile = bmFile.getTmpBMFilePathInDataDir();
            try (DataInputStream dis = fs.getBMFileInput(tmpBaseBitmapFile)) {
                rb.deserialize(dis);
            } catch (IOException e) {
                throw e;
            }
        }
        IncBMFile incBMF = bmFile.getIncrementalBMFile();
        if (incBMF != null) {
            // The incremental file gets the base bitmap and returns the one passed back to
            // callers.
            rb = incBMF.read(rb);
        }
        return rb;
    }
}
