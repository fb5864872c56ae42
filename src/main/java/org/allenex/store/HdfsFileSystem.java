/*
 * Implements every LemonFileSystem operation with one Hadoop FileSystem, resolved once in the
 * constructor from the root the base class reads. Bitmap files are classified by name alone,
 * through tagIdOf and IncBMFile.isValidIncBMFileName, and mapping files by their ".mapping"
 * prefix, so file names are the only metadata. Mapping writes go to a ".tmp" file first and are
 * then renamed into place. rename here never overwrites, and callers such as BMFileWriter depend
 * on that.
 */
package org.allenex.store;

import com.google.common.collect.ArrayListMultimap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * LemonFileSystem on Hadoop's FileSystem. The root's scheme picks the file system; a root without
 * one, like the default /lemon, lives on fs.defaultFS, where the loaders write their bitmaps.
 */
public class HdfsFileSystem extends LemonFileSystem {

    private static final Log LOG = LogFactory.getLog(HdfsFileSystem.class);

    private static final String MAPPING_FILE_PREFIX = ".mapping";

    private FileSystem fs;

    public HdfsFileSystem(Configuration conf) throws IOException {
        super(conf);
        // root is set by the superclass constructor, which has already run by this line.
        this.fs = new Path(root).getFileSystem(conf);
    }

    @Override
    public String findoutLatestCheckPoint(String tagHostGroup) throws IOException {
        Path groupDir = new Path(getTagHostGroupDir(root, tagHostGroup));
        // A missing group directory means there is no checkpoint yet, which is signalled by null
        // rather than an exception.
        if (!fs.isDirectory(groupDir)) {
            LOG.info("No available check point was found for " + tagHostGroup);
            return null;
        }
        String latest = null;
        for (FileStatus status : fs.listStatus(groupDir)) {
            String name = status.getPath().getName();
            // Files, and names holding any non-digit, are skipped, so a group that holds only such
            // entries also yields null.
            if (status.isDirectory() && StringUtils.isNumeric(name)
                    && (latest == null || name.compareTo(latest) > 0)) {
                latest = name;
            }
        }
        LOG.info("Latest check point for " + tagHostGroup + " is [" + latest + "]");
        return latest;
    }

    @Override
    public DataInputStream getBMFileInput(String bmFile) throws IOException {
        return fs.open(new Path(bmFile));
    }

    @Override
    public DataOutputStream getBMFileOutput(String bmFile) throws IOException {
        // The true flag overwrites any existing file at that path.
        return fs.create(new Path(bmFile), true);
    }

    @Override
    public void delete(String path) throws IOException {
        // The delete is recursive, so a directory is removed with its contents; the boolean result
        // is ignored.
        fs.delete(new Path(path), true);
    }

    @Override
    public void mkdirs(String dir, FsPermission permission) throws IOException {
        fs.mkdirs(new Path(dir), permission);
    }

    @Override
    public boolean isFileExisted(String bmFile) throws IOException {
        // Returns false both for a missing path and for a directory.
        return fs.isFile(new Path(bmFile));
    }

    @Override
    public boolean isDirExisted(String dir) throws IOException {
        return fs.isDirectory(new Path(dir));
    }

    @Override
    public boolean isEmptyFile(String bmFile) throws IOException {
        Path path = new Path(bmFile);
        // A missing file counts as empty, so callers cannot tell the two cases apart here.
        return !fs.exists(path) || fs.getFileStatus(path).getLen() == 0;
    }

    @Override
    public DataInputStream readMappingFile(String tagHostGroup, String tagZone) throws IOException {
        List<String> mappingFiles = listMappingFiles(tagHostGroup, tagZone);
        if (mappingFiles.isEmpty()) {
            throw new IOException("No mapping file was found. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
        }
        // The list is sorted by name, so the last entry is the newest mapping file.
        return fs.open(new Path(mappingFiles.get(mappingFiles.size() - 1)));
    }

    /**
     * Writes a new mapping file (an int count, then each entry in modified UTF-8) and keeps the
     * latest 3.
     */
    @Override
    public String writeMappingFile(String tagHostGroup, String tagZone, String[] pos2IDs) throws IOException {
        // The same time stamps both the temporary name and the final name.
        long t = System.currentTimeMillis();
        Path tmpFile = new Path(getTmpMappingFile(root, tagHostGroup, tagZone, t));
        try (DataOutputStream os = fs.create(tmpFile, true)) {
            os.writeInt(pos2IDs.length);
            for (String pos2ID : pos2IDs) {
                // writeUTF throws UTFDataFormatException for an entry longer than 65535 encoded
                // bytes.
                os.writeUTF(pos2ID);
            }
        }
        String mappingFile = getMappingFile(root, tagHostGroup, tagZone, t);
        // The temporary file becomes visible as a mapping file only after this rename, and
        // listings skip names without the ".mapping" prefix.
        if (!fs.rename(tmpFile, new Path(mappingFile))) {
            throw new IOException("Renaming " + tmpFile + " to " + mappingFile + " failed");
        }
        List<String> mappingFiles = listMappingFiles(tagHostGroup, tagZone);
        // Deletes the oldest entries until three remain: with five files, indices 0 and 1 go; with
        // three or fewer, none go.
        for (int i = 0; i < mappingFiles.size() - 3; i++) {
            fs.delete(new Path(mappingFiles.get(i)), false);
        }
        return mappingFile;
    }

    @Override
    public ArrayListMultimap<Integer, BMFileStatus> listFilesByTagId(String dir) {
        ArrayListMultimap<Integer, BMFileStatus> ret = ArrayListMultimap.create();
        try {
            for (FileStatus status : fs.listStatus(new Path(dir))) {
                // subdirectories such as the tmp dir are skipped
                if (!status.isFile()) {
                    continue;
                }
                String name = status.getPath().getName();
                // Empty tokens are kept, so "12." splits into two parts and is not mistaken for
                // "12".
                String[] nameParts = StringUtils.splitPreserveAllTokens(name, ".");
                Integer tagId = tagIdOf(name, nameParts);
                if (tagId != null) {
                    boolean validFile = status.getLen() > 0;
                    // Incremental entries keep their full path, which IncBMFile passes straight to
                    // getBMFileInput, while other entries keep the bare name.
                    if (nameParts.length == 3) {
                        ret.put(tagId, new BMFileStatus(status.getPath().toString(), validFile, false, false));
                    } else {
                        // For "12" the base flag is set and for "12.tmp" the temporary flag;
                        // validFile is false for a zero-length file.
                        ret.put(tagId, new BMFileStatus(name, validFile, nameParts.length == BMFile.BASE_BMF_PARTS, nameParts.length == BMFile.TMP_BMF_PARTS));
                    }
                }
            }
        } catch (IOException e) {
            // The abstract signature has no throws clause, so listing errors are rethrown
            // unchecked.
            throw new UncheckedIOException("Listing bitmap files of " + dir + " failed", e);
        }
        return ret;
    }

    @Override
    public List<String> listFilesPathByTagId(String dir, int tagId) throws IOException {
        List<String> paths = new ArrayList<>();
        for (FileStatus status : fs.listStatus(new Path(dir))) {
            String name = status.getPath().getName();
            // Comparing through Integer.equals treats a null tag id, which marks a non-bitmap
            // name, as no match.
            if (status.isFile() && Integer.valueOf(tagId).equals(
                    tagIdOf(name, StringUtils.splitPreserveAllTokens(name, ".")))) {
                paths.add(status.getPath().toString());
            }
        }
        return paths;
    }

    @Override
    public List<String> listIncBMFiles(String dir) throws IOException {
        List<String> paths = new ArrayList<>();
        for (FileStatus status : fs.listStatus(new Path(dir))) {
            // Only incremental names count; base and temporary files in the same directory are
            // left out.
            if (status.isFile() && IncBMFile.isValidIncBMFileName(
                    StringUtils.splitPreserveAllTokens(status.getPath().getName(), "."))) {
                paths.add(status.getPath().toString());
            }
        }
        return paths;
    }

    @Override
    public String getTmpDirName() {
        return "tmp";
    }

    @Override
    public boolean rename(String src, String dst) throws IOException {
        Path dstPath = new Path(dst);
        // refuse to overwrite an existing destination
        if (fs.exists(dstPath)) {
            return false;
        }
        // Otherwise returns the file system's own result, which is false on a failed rename.
        return fs.rename(new Path(src), dstPath);
    }

    @Override
    public void cp(String src, String dst) throws IOException {
        // Source and destination share this file system, and the source is kept.
        FileUtil.copy(fs, new Path(src), fs, new Path(dst), false, conf);
    }

    /**
     * The tag id of a base ("12"), temporary base ("12.tmp") or incremental ("12.time.flag") file
     * name, or null for any other name.
     */
    private static Integer tagIdOf(String name, String[] nameParts) {
        boolean bitmapFile;
        switch (nameParts.length) {
            case BMFile.BASE_BMF_PARTS:
                // commons-lang 2 treats an empty string as numeric, hence the explicit empty
                // checks in these cases.
                bitmapFile = !name.isEmpty() && StringUtils.isNumeric(name);
                break;
            case BMFile.TMP_BMF_PARTS:
                // For "12.tmp" the first part is "12" and the name ends in ".tmp"; "12.bak" fails
                // the suffix test.
                bitmapFile = !nameParts[0].isEmpty() && StringUtils.isNumeric(nameParts[0]) && name.endsWith(".tmp");
                break;
            case 3:
                bitmapFile = IncBMFile.isValidIncBMFileName(nameParts);
                break;
            default:
                bitmapFile = false;
        }
        // For "12.500.1" the result is 12; for "abc" it is null.
        return bitmapFile ? Integer.valueOf(nameParts[0]) : null;
    }

    /**
     * The mapping files of a tag zone, oldest first.
     */
    private List<String> listMappingFiles(String tagHostGroup, String tagZone) throws IOException {
        List<String> mappingFiles = new ArrayList<>();
        Path zoneDir = new Path(getTagZoneDir(root, tagHostGroup, tagZone));
        if (fs.isDirectory(zoneDir)) {
            for (FileStatus status : fs.listStatus(zoneDir)) {
                // Temporary files start with ".tmp", so half-written mappings are never listed.
                if (status.getPath().getName().startsWith(MAPPING_FILE_PREFIX)) {
                    mappingFiles.add(status.getPath().toString());
                }
            }
        }
        // A null comparator sorts in natural String order; a missing zone directory gives an empty
        // list.
        mappingFiles.sort(null);
        return mappingFiles;
    }
}
