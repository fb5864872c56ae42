/*
 * Implements the file store on the local disk with java.io.File, under the inherited root:
 * checkpoint directories, bitmap files, and mapping files for each tag host group and zone. A
 * mapping file is written to a timestamped temporary file, renamed to its final name, and then the
 * mapping files are pruned to the three greatest names. readMappingFile opens the mapping file
 * with the greatest name. Bitmap listings group files by the numeric tag id at the start of their
 * dot-separated names. The latest checkpoint and the latest mapping file are both chosen by
 * comparing names as strings, not as numbers.
 */
package org.allenex.store;

import com.google.common.collect.ArrayListMultimap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.allenex.annotation.VisibleForTest;

@VisibleForTest
public class LocalFileSystem extends LemonFileSystem {

  private static final Log LOG = LogFactory.getLog(LocalFileSystem.class);

  public LocalFileSystem(Configuration conf) throws IOException {
    super(conf);
  }

  @Override
  public String findoutLatestCheckPoint(final String tagHostGroup) throws IOException {

    File file = new File(LemonFileSystem.getTagHostGroupDir(root, tagHostGroup));
    File[] checkPointDirectories = file.listFiles(new FileFilter() {
      @Override
      public boolean accept(File childFile) {
        String name = childFile.getName();
        //check point directory should be a number
        if (!StringUtils.isNumeric(name)) {
          return false;
        }
        return childFile.isDirectory();
      }
    });
    int checkPoints;
    // listFiles returns null when the group directory is missing or can't be read, so that case is
    // handled the same as an empty directory.
    if (checkPointDirectories == null || (checkPoints = checkPointDirectories.length) == 0) {
      LOG.info("No available check point was found for " + tagHostGroup);
      return null;
    }
    // With one candidate there is nothing to sort, so its name is returned directly.
    if (checkPoints == 1) {
      String latestCheckPointName = checkPointDirectories[0].getName();
      if(LOG.isInfoEnabled()){
        LOG.info("Only 1 check point [" + latestCheckPointName + "] was found for " + tagHostGroup);
      }
      return latestCheckPointName;
    }
    List<File> checkPointList = Arrays.asList(checkPointDirectories);
    // Sorts the names descending as strings, so index 0 is the greatest. For example, checkpoints
    // 1650 and 1700 sort as [1700, 1650].
    Collections.sort(checkPointList, new Comparator<File>() {
      @Override
      public int compare(File f1, File f2) {
        return f2.getName().compareTo(f1.getName());
      }
    });
    //always use first element
    String latestCheckPointName = checkPointList.get(0).getName();
    if(LOG.isInfoEnabled()) {
      LOG.info("Latest check point for " + tagHostGroup + " is [" + latestCheckPointName + "]");
    }
    return latestCheckPointName;
  }

  /**
   * The bmFile is a local file
   *
   * @throws IOException
   */
  @Override
  public DataInputStream getBMFileInput(String bmFile) throws IOException {
    File file = new File(bmFile);
    return new DataInputStream(new FileInputStream(file));
  }

  @Override
  public DataOutputStream getBMFileOutput(String bmFile) throws IOException {
    File file = new File(bmFile);
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    return new DataOutputStream(new FileOutputStream(file));
  }

  /**
   * path can be a file or dir
   *
   * @throws IOException
   */
  @Override
  public void delete(String path) throws IOException {
    File p = new File(path);
    if (p.isFile()) {
      p.delete();
    } else {
      FileUtils.deleteDirectory(p);
    }
  }

  @Override
  public void mkdirs(String dir, FsPermission permission) throws IOException {
    File file = new File(dir);
    file.mkdirs();
  }

  @Override
  public boolean isFileExisted(String bmFile) throws IOException {
    File file = new File(bmFile);
    return file.isFile();
  }

  @Override
  public boolean isDirExisted(String dir) throws IOException {
    File file = new File(dir);
    return file.isDirectory();
  }

  @Override
  public boolean isEmptyFile(String bmFile) throws IOException {
    File file = new File(bmFile);
    return file.length() == 0;
  }

  @Override
  public DataInputStream readMappingFile(String tagHostGroup, String tagZone) throws IOException {
    File latestMappingFile = listAndFindoutLatestMappingFile(
            tagHostGroup, tagZone);
    if (latestMappingFile == null) {
      throw new IOException("No mapping file was found. TagHostGroup: " + tagHostGroup + ", TagZone: " + tagZone);
    }
    return new DataInputStream(new FileInputStream(latestMappingFile));
  }

  /**
   * Write mapping file for specific tag host group. Always use new files.
   *
   * @return the path of new file
   * @throws IOException
   */
  @Override
  public String writeMappingFile(String tagHostGroup, String tagZone, String[] pos2IDs) throws IOException {
    // The same timestamp is used in both the temporary name and the final name, so the two files
    // form a pair.
    long t = System.currentTimeMillis();
    String tmpMappingFileName = LemonFileSystem.getTmpMappingFile(root, tagHostGroup, tagZone, t);
    File tmpFile = new File(tmpMappingFileName);
    File tagZoneDir = tmpFile.getParentFile();
    if (!tagZoneDir.exists()) {
      tagZoneDir.mkdirs();
    }
    // If the process exits before the rename, the JVM removes the leftover temporary file.
    tmpFile.deleteOnExit();
    DataOutputStream os = null;
    boolean failed = false;
    try {
      os = new DataOutputStream(new FileOutputStream(tmpFile.getCanonicalPath()));
      os.writeInt(pos2IDs.length);
      for (String pos2ID : pos2IDs) {
        os.writeUTF(pos2ID);
      }
    } catch (IOException e) {
      failed = true;
      LOG.error("Writing mapping file failed. TagHostGroup: "
              + tagHostGroup + ", TagZone: " + tagZone, e);
      return null;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // Runs only when every write succeeded. Only then is the temporary file moved to the final
      // name, the old mapping files pruned, and the final path returned from inside finally.
      if (!failed) {
        String mappingFileName = LemonFileSystem.getMappingFile(getRoot(), tagHostGroup, tagZone, t);
        File mappingFile = new File(mappingFileName);
        tmpFile.renameTo(mappingFile);
        LOG.info("Writing mapping file " + mappingFileName + " success");
        cleanupOldMappingFiles(tagHostGroup, tagZone);
        return mappingFileName;
      }
    }
    return null;
  }

  /**
   * List Bit Map status from dir, finished of tmp
   */
  @Override
  public ArrayListMultimap<Integer, BMFileStatus> listFilesByTagId(String dir) {
    ArrayListMultimap<Integer, BMFileStatus> ret = ArrayListMultimap.create();
    File dirFile = new File(dir);
    // exclude tmp dir and others
    File[] allBitmapFiles = dirFile.listFiles();
    // A directory that is missing or cannot be listed gives no files.
    if (allBitmapFiles == null) {
      return ret;
    }
    for (File bitmapFile : allBitmapFiles) {
      if (bitmapFile.isFile()) {
        boolean validFile = bitmapFile.length() > 0;
        String fileName = bitmapFile.getName();
        // splitPreserveAllTokens keeps empty parts, so names like "12..x" still have three parts
        // and don't match the shorter layouts.
        String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, ".");
        //check full, tmp and inc bitmap files
        switch (nameParts.length) {
          case BMFile.BASE_BMF_PARTS:
            if (StringUtils.isNumeric(fileName)) {
              BMFileStatus bmf = new BMFileStatus(fileName, validFile, true, false);
              ret.put(Integer.valueOf(fileName), bmf);
            }
            break;
          case BMFile.TMP_BMF_PARTS:
            if (StringUtils.isNumeric(nameParts[0]) && fileName.endsWith(".tmp")) {
              BMFileStatus bmf = new BMFileStatus(fileName, validFile, false, true);
              ret.put(Integer.valueOf(nameParts[0]), bmf);
            }
            break;
          case 3:
            if (IncBMFile.isValidIncBMFileName(nameParts)) {
              // Incremental files are recorded by absolute path, while the other two kinds are
              // recorded by bare file name.
              BMFileStatus bmf = new BMFileStatus(bitmapFile.getAbsolutePath(), validFile, false, false);
              ret.put(Integer.valueOf(nameParts[0]), bmf);
            }
            break;
          default:
            break;
        }
      }
    }
    return ret;
  }

  @Override
  public List<String> listFilesPathByTagId(String dir, int tagId) {
    List<String> paths = new ArrayList<String>();
    new Path(dir);
    try {
      File dirFile = new File(dir);
      File[] allBitmapFiles = dirFile.listFiles();
      for (File bitmapFile : allBitmapFiles) {
        if (bitmapFile.isFile()) {
          String fileName = bitmapFile.getName();
          String[] nameParts = StringUtils.splitPreserveAllTokens(fileName, ".");
          //check full, tmp and inc bitmap files
          switch (nameParts.length) {
            case BMFile.BASE_BMF_PARTS:
              if (StringUtils.isNumeric(fileName) &&
                      Integer.valueOf(fileName) == tagId) {
                paths.add(bitmapFile.getAbsolutePath());
              }
              break;
            case BMFile.TMP_BMF_PARTS:
              if (StringUtils.isNumeric(nameParts[0]) && fileName.endsWith(".tmp") &&
                      Integer.valueOf(nameParts[0]) == tagId) {
                paths.add(bitmapFile.getAbsolutePath());
              }
              break;
            case 3:
              if (IncBMFile.isValidIncBMFileName(nameParts) &&
                      Integer.valueOf(nameParts[0]) == tagId) {
                paths.add(bitmapFile.getAbsolutePath());
              }
              break;
            default:
              break;
          }
        }
      }
    } catch (Exception e) {
      LOG.warn("List inc bitmap file error.", e);
    }
    return paths;
  }

  @Override
  public List<String> listIncBMFiles(String dir) {
    return new ArrayList<String>();
  }

  /**
   * @return the tmp dir name
   */
  @Override
  public String getTmpDirName() {
    return "tmp";
  }

  @Override
  public boolean rename(String src, String dst) throws IOException {
    File srcPath = new File(src);
    File dstPath = new File(dst);
    // refuse to overwrite an existing destination
    if (dstPath.isFile() || dstPath.isDirectory()) {
      return false;
    }
    return srcPath.renameTo(dstPath);
  }

  @Override
  public void cp(String src, String dst) throws IOException {
    File srcPath = new File(src);
    File dstPath = new File(dst);
    // A source directory is copied recursively. Anything else is copied as a single file.
    if (srcPath.isDirectory()) {
      FileUtils.copyDirectory(srcPath, dstPath);
    } else {
      FileUtils.copyFile(srcPath, dstPath);
    }
  }

  /**
   * Clean up old mapping files, keeping the latest 3.
   */
  private void cleanupOldMappingFiles(String tagHostGroup, String tagZone) {
    File[] mappingFiles = listMappingFiles(tagHostGroup, tagZone);

    int mappings = 0;
    if (mappingFiles == null || (mappings = mappingFiles.length) <= 3) {
      LOG.info("No old mapping files need to delete. TagHostGroup: "
              + tagHostGroup + ", TagZone: " + tagZone);
      return;
    }

    List<File> mappingFileList = Arrays.asList(mappingFiles);
    // Find latest mapping files to keep.
    Collections.sort(mappingFileList, new Comparator<File>() {
      @Override
      public int compare(File f1, File f2) {
        return f1.getName().compareTo(f2.getName());
      }
    });
    int filesToDelete = mappings - 3;
    for (int i = 0; i < filesToDelete; i++) {
      File file = mappingFileList.get(i);
      file.delete();
    }
    if (LOG.isInfoEnabled()) {
      LOG.info(filesToDelete + " mapping files was deleted. TagHostGroup: "
              + tagHostGroup + ", TagZone: " + tagZone);
    }
  }

  /**
   * Returns the mapping file with the greatest name using a descending string sort, the same rule
   * as checkpoint selection. Returns null when the zone directory is missing or has no mapping
   * files.
   */
  private File listAndFindoutLatestMappingFile(final String tagHostGroup, final String tagZone) {
    File[] mappingFiles = listMappingFiles(tagHostGroup, tagZone);

    File latestMappingFile;
    int mappings;
    if (mappingFiles == null || (mappings = mappingFiles.length) == 0) {
      LOG.info("No available mapping file was found. TagHostGroup: "
              + tagHostGroup + ", TagZone: " + tagZone);
      return null;
    } else if (mappings == 1) {
      latestMappingFile = mappingFiles[0];
      if (LOG.isInfoEnabled()) {
        LOG.info("Only 1 mapping file [" +
                latestMappingFile.getName() + "] was found for " + tagHostGroup);
      }
    } else {
      List<File> mappingFileList = Arrays.asList(mappingFiles);
      Collections.sort(mappingFileList, new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
          return f2.getName().compareTo(f1.getName());
        }
      });
      //always use first element
      latestMappingFile = mappingFileList.get(0);
      if (LOG.isInfoEnabled()) {
        LOG.info("Latest mapping file is [" +
                latestMappingFile.getName() + "]. TagHostGroup: "
                + tagHostGroup + ", TagZone: " + tagZone);
      }
    }
    return latestMappingFile;

  }

  /**
   * Lists the entries of the tag zone directory whose names start with ".mapping". Returns null
   * when that directory can't be listed.
   */
  File[] listMappingFiles(String tagHostGroup, String tagZone) {
    File file = new File(LemonFileSystem.getTagZoneDir(root, tagHostGroup, tagZone));
    return file.listFiles(new FileFilter() {
      @Override
      public boolean accept(File childFile) {
        String name = childFile.getName();
        if (name.startsWith(".mapping")) {
          return true;
        }
        return false;
      }
    });
  }

}
