package org.allenex.client;

import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.allenex.index.AutoIndex;
import org.allenex.index.CreateInvertedIndexTable;
import org.allenex.schema.InvertedField;

/**
 * Administration IndexService for managing indexing which including adding/deleting/establish index for
 * existed table
 */
public interface AdminService {

    /**
     * Adding bitmap indexes for a entityTable
     * @param entityTable user table
     * @param indexes indexes
     * @return response
     */
    <I extends AutoIndex> ActionResponse createIndex(TableName entityTable, I... indexes);

    /**
     * Adding bitmap indexes for a entityTable
     * @param entityTable user table
     * @param indexes indexes
     * @return response
     */
    <I extends AutoIndex> ActionResponse createIndex(TableName entityTable, List<I> indexes);


    /**
     * Create a inverted index table for a user table.
     * @param createInvertedIndexTable request
     * @return response
     */
    ActionResponse createIndexTable(CreateInvertedIndexTable createInvertedIndexTable);

    /**
     * Set the fields of a existed inverted index table for caching
     * @param entityTable user table whose inverted index table is updated
     * @param fields column family and qualifier for a inverted index
     * @return response
     */
    ActionResponse setFields(TableName entityTable, List<InvertedField> fields);

    /**
     * Set the fields of a existed inverted index table for caching
     * @param entityTable user table whose inverted index table is updated
     * @param fields column family and qualifier for a inverted index
     * @return response
     */
    ActionResponse setFields(TableName entityTable, InvertedField... fields);

}
