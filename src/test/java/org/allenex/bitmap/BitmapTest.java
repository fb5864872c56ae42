/*
 * Exercises the pending-change merge of Bitmap under SOFT consistency and a restore from a
 * serialized file under STRONG. The SOFT cases look at the base bitmap only after mergeChanges,
 * which is where earlier adds and deletes are expected to land.
 */
package org.allenex.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.allenex.bitmap.Bitmap.ConsistencyLevel;
import org.allenex.store.BMFile;
import org.allenex.store.CheckpointDirectory;
import org.allenex.store.LocalFileSystem;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;

/**
 * Bitmap writes under SOFT reach the base at merge, and a restored bitmap turns GREEN.
 */
public class BitmapTest {

    private static Bitmap softBitmap() {
        // Every SOFT test starts from its own freshly created bitmap.
        Bitmap bitmap = new Bitmap(1, ConsistencyLevel.SOFT);
        bitmap.create();
        return bitmap;
    }

    @Test
    public void softDeleteOfUnmergedIdRemovesItAtMerge() throws Exception {
        Bitmap bitmap = softBitmap();
        bitmap.add(5);
        // Deleting an id added in the same unmerged round should cancel the add, so 5 is absent
        // after the merge.
        bitmap.delete(5);
        bitmap.mergeChanges();
        assertFalse(bitmap.getBitmap().contains(5));
    }

    @Test
    public void softAddOfIdZeroAppearsAtMerge() throws Exception {
        Bitmap bitmap = softBitmap();
        // Id 0 is included so the smallest id is checked through both a merged add and a later
        // merged delete.
        bitmap.add(0);
        bitmap.add(3);
        bitmap.mergeChanges();
        assertEquals(RoaringBitmap.bitmapOf(0, 3), bitmap.getBitmap());
        bitmap.delete(0);
        bitmap.mergeChanges();
        assertEquals(RoaringBitmap.bitmapOf(3), bitmap.getBitmap());
    }

    @Test
    public void strongRestoreWithInfoLoggingTurnsGreen() throws Exception {
        // INFO is switched on so the restore runs with its log statements enabled, which is what
        // the test name targets.
        Logger.getLogger(BitmapRestoreTask.class).setLevel(Level.INFO);
        Configuration conf = new Configuration(false);
        conf.set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        LocalFileSystem fs = new LocalFileSystem(conf);
        // Tag id 7 matches the Bitmap id below, so the restore reads the file written here.
        BMFile bmFile = new BMFile().withFileSystem(fs).withTagID(7)
                .withTagZoneDir(new CheckpointDirectory(fs, fs.getRoot(), "g", "1", "z"));
        try (DataOutputStream out = fs.getBMFileOutput(bmFile.toAbsolutePath())) {
            RoaringBitmap.bitmapOf(1, 2, 3).serialize(out);
        }
        Bitmap bitmap = new Bitmap(7, ConsistencyLevel.STRONG);

        BitmapRestoreResult result = new BitmapRestoreTask("t", bitmap, bmFile, 0, 1).get();

        assertTrue(result.isSuccess());
        // Three ids were serialized, so a full restore leaves a cardinality of 3.
        assertEquals(3, bitmap.getCardinality());
    }
}
