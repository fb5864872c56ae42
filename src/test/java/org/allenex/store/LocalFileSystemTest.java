/*
 * Checks LocalFileSystem on a fresh, empty data root: reading a mapping file that does not exist
 * must throw IOException, while listing a bitmap directory that does not exist gives an empty
 * list.
 */
package org.allenex.store;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * Local file system on a fresh data root where nothing has been written yet.
 */
public class LocalFileSystemTest {

    private static LocalFileSystem newFileSystem() throws IOException {
        // No default resources are loaded, so lemon.data.root is the only setting, and it points
        // at a new temporary directory for each call.
        Configuration conf = new Configuration(false);
        conf.set("lemon.data.root", Files.createTempDirectory("lemon").toString());
        return new LocalFileSystem(conf);
    }

    @Test(expected = IOException.class)
    public void readingMissingMappingFileFailsWithIOException() throws IOException {
        newFileSystem().readMappingFile("g", "z");
    }

    @Test
    public void listingMissingBitmapDirGivesNoFiles() throws IOException {
        LocalFileSystem fs = newFileSystem();
        // The listed directory lies under the root but was never created.
        assertTrue(fs.listFilesByTagId(fs.getRoot() + File.separator + "missing").isEmpty());
    }
}
