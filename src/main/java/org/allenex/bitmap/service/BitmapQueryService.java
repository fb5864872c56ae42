package org.allenex.bitmap.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.allenex.bitmap.Bitmap;
import org.allenex.query.QueryNode;
import org.allenex.query.parser.TagQueryParser;
import org.roaringbitmap.RoaringBitmap;

/**
 * Read side of the bitmap service. It takes a raw query string, or a QueryNode tree that is
 * already parsed, and returns matching bitmap ids as a RoaringBitmap. countWithBaseBitmap
 * documents its result as the total count followed by the tag counts, so the list has tags.size()
 * + 1 entries.
 */
public interface BitmapQueryService {

    /**
     * get bitmapId list of static tag query
     * @param queryStr     query string
     * @return             matched bitmap
     * @throws IOException any IO exception
     */
    RoaringBitmap query(String queryStr) throws IOException;

    /**
     * get bitmapId list of static tag query
     * @param queryNode    hybrid tree formatted query
     * @return             matched bitmap
     * @throws IOException any IO exception
     */
    RoaringBitmap query(QueryNode queryNode) throws IOException;

    /**
     * return current bitmap
     * @throws IOException any IO exception
     */
    Map<String, Bitmap> getBitmaps() throws IOException;


    /**
     * set new query parser
     * @param queryParser new query parser instance
     * @throws IOException any IO exception
     */
    void setQueryParser(TagQueryParser queryParser) throws IOException;

    /**
     * return new query parser object , you can get this via WelbevikQL.readWelbevikQLFile(); or
     * WelbevikQL.readWelbevikQLHDFSFile();
     * @throws IOException any IO exception
     */
    TagQueryParser newQueryParser() throws IOException;

    /**
     * tag count with baseBitmap
     * @param tags          tag list
     * @param baseBitmap     base bitmap
     * @return              totalCount + tagCounts
     * @throws IOException  any IO exception
     */
    List<Integer> countWithBaseBitmap(List<String> tags, RoaringBitmap baseBitmap) throws IOException;
}
