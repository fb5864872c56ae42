package org.allenex.bitmap.service;

import java.io.IOException;

/**
 * Write side of the bitmap service, acting on the in-memory bitmap. index sets and unindex clears
 * bitmap ids for one entity id. The int overloads take a single id and the int[] overloads take
 * several.
 */
public interface BitmapWriteService {
    /**
     * set @bitmapIds value for @entityId in memory bitmap
     * @param entityId      entity-id
     * @param bitmapIds     bitmapId array
     * @throws IOException  any IO exception
     */
    void index(byte[] entityId, int[] bitmapIds) throws IOException;

    /**
     * set @bitmapId value for @entityId in memory bitmap
     * @param entityId      entity-id
     * @param bitmapId     bitmapId
     * @throws IOException  any IO exception
     */
    void index(byte[] entityId, int bitmapId) throws IOException;

    /**
     * clear @bitmapIds value for @entityId in memory bitmap
     * @param entityId      entity-id
     * @param bitmapIds     bitmapId array
     * @throws IOException  any IO exception
     */
    void unindex(byte[] entityId, int[] bitmapIds) throws IOException;

    /**
     * clear @bitmapId value for @entityId in memory bitmap
     * @param entityId      entity-id
     * @param bitmapId      bitmapId
     * @throws IOException  any IO exception
     */
    void unindex(byte[] entityId, int bitmapId) throws IOException;
}
