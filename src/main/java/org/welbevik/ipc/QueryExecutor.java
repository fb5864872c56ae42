package org.welbevik.ipc;

import java.io.IOException;
import java.util.List;

import org.allenex.protobuf.LemonServices.GetEIDRequest;
import org.allenex.protobuf.LemonServices.GetEIDResponse;
import org.allenex.protobuf.LemonServices.ListKeysRequest;
import org.allenex.protobuf.LemonServices.ListKeysResponse;
import org.allenex.query.CompoundQuery;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryResponse;

/**
 * Query operations over entity IDs and term bitmaps. Every method except printTracingLog reports
 * failure as IOException.
 */
public interface QueryExecutor {

	/**
	 * Query interface.
	 * 
	 * @param request
	 * @return the query response
	 * @throws IOException
	 */
	QueryResponse query(QueryRequest request) throws IOException;

	/**
	 * Get entity key.
	 * 
	 * @param request
	 * @return the response
	 * @throws IOException
	 */
	GetEIDResponse getEntityKey(GetEIDRequest request) throws IOException;

	/**
	 * List results.
	 *
	 * @param request
	 * @return the response
	 * @throws IOException
	 */
	ListKeysResponse listResults(ListKeysRequest request) throws IOException;

	/**
	 * Variant of the bitmap overload below that takes a CompoundQuery instead of precomputed term
	 * bitmaps.
	 */
	MnsmQueryResult minNumShouldMatch(CompoundQuery booleanQuery, short minNumberShouldMatch)  throws IOException;
	
	/**
	 * @param bitmaps query term bitmap array
	 * @throws IOException
	 */
	MnsmQueryResult minNumShouldMatch(RoaringBitmap[] bitmaps, short minNumberShouldMatch) throws IOException;
	
	/**
	 * List the results of the first page.
	 * 
	 * @param responseBuilder
	 * @param request
	 * @param entityIdArray
	 * @throws IOException
	 */
	void listEntityIDsAndResultsOfFirstPage(QueryResponse.Builder responseBuilder, QueryRequest request,
			Integer[] entityIdArray) throws IOException;
	
	/**
	 * Count the number of interest tags 
	 *
	 * @param responseBuilder
	 * @param request
	 * @param queryBitmap query term bitmap
	 * @throws IOException
	 */
	void countOfInterestTerms(QueryResponse.Builder responseBuilder, QueryRequest request,
			RoaringBitmap queryBitmap) throws IOException;

	/**
	 * Counterpart of countOfInterestTerms for the mnsm query path, taking entity IDs rather than a
	 * query bitmap.
	 */
	void countOfInterestTerms4MnsmQuery(QueryResponse.Builder responseBuilder, QueryRequest request,
			Integer[] entityIDs) throws IOException;
	
	/**
	 * @param entityKeyList entity key list
	 * @throws IOException
	 */
	RoaringBitmap buildBitmapById(List<byte[]> entityKeyList) throws IOException;
	
	/**
	 * @param entityKey entity key
	 * @throws IOException
	 */
	int getEntityId(byte[] entityKey) throws IOException;
	
	/**
	 * Batch counterpart of getEntityId for an array of entity keys.
	 */
	int[] getEntityIds(byte[][] entityKeyList) throws IOException;
	
	/**
	 * @param entityId entity id
	 * @throws IOException
	 */
	byte[] getEntityKey(int entityId) throws IOException; 
	
	/**
	 * Print tracing log.
	 *
	 * @param message
	 */
	void printTracingLog(String message);
}
