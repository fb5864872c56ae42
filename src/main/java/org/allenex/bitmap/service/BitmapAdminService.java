package org.allenex.bitmap.service;

import java.io.IOException;

/**
 * Operations on named, versioned bitmaps. Each one reports failure as false or as an IOException
 * on disk errors. A reload merges all current bitmaps first.
 */
public interface BitmapAdminService {

    /**
     * add a new bitmap or replace old one
     * @param bitmapName     bitmap identity
     * @param version        version of new bitmap
     * @return               success or fail
     * @throws IOException   if disk error
     */
    boolean addNewBitmap(String bitmapName, Integer version) throws IOException;

    /**
     * delete local bitmap
     * @param bitmapName    bitmap identity
     * @return              success or fail
     * @throws IOException  if disk error
     */
    boolean deleteBitmap(String bitmapName) throws IOException;

    /**
     * merge current all bitmaps, then reload new bitmap data,
     * @return                  success or fail
     * @throws IOException      if disk error
     */
    boolean reloadStaticBitmap() throws IOException;
}
