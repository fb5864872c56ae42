package org.allenex.meta;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.schema.InvertedField;

/**
 * Layout of the meta table and the operations that write to it. Field metadata qualifiers end in
 * '!', which keeps them apart from the "!_" value qualifiers and the "!C"/"!T" config columns.
 */
public interface MetaService {

    public static final int VERSION = 1;

    // family of the meta table
    public static final byte[] FAMILY = Bytes.toBytes("I");

    // Lemon META TABLE SCHEMA
    // ROW                               FAMILY          QUALIFIER   VALUE                                           VERSION
    // FIELD NAME(REVERSE STRING BYTES)  [I]             [!M!]       NUMBER   CACHING_STRATEGY                      NUMBER
    // FIELD NAME(REVERSE STRING BYTES)  [I]             [!C!]       ENUM    VALUE_CARDINALITY(ONE/ONE_TO_MANY)     NUMBER
    // FIELD NAME(REVERSE STRING BYTES)  [I]             [!T!]       ENUM    VALUE_TYPE                             NUMBER
    // FIELD NAME(REVERSE STRING BYTES)  [I]            [!_VALUE1]    ENUM    VALUE_ID                              NUMBER
    // !L                                [I]             [!C]        [1]                                             1
    public static final byte[] QUA_FIELD_IN_MEMORY = Bytes.toBytes("!M!");
    /**
     * The value is one byte, read as the first byte by MetaScanner.
     */
    public static final byte[] QUA_FIELD_CARDINALITY = Bytes.toBytes("!C!");
    public static final byte[] QUA_FIELD_DATA_TYPE = Bytes.toBytes("!T!");

    /**
     * An enum value qualifier is this prefix plus the value bytes, for example "!_red". A non-enum
     * field stores its id under the bare prefix.
     */
    public static final String QUA_FIELD_VALUE_PREFIX_STR = "!_";
    public static final byte[] QUA_FIELD_VALUE_PREFIX = Bytes.toBytes(QUA_FIELD_VALUE_PREFIX_STR);

    // global config row key and column
    public static final byte[] QUA_CONFIG = Bytes.toBytes("!C");
    public static final byte[] QUA_VALUE_CARDINALITY = Bytes.toBytes("!T");
    /**
     * Cardinality values are one byte wide, matching the single byte MetaScanner reads.
     */
    public static final int VSIZE_CARDINALITY = 1;

    // ID assigner row key
    public static final byte[] ID_ASSIGNER_ROW = Bytes.toBytes("_IDS_");

    // sequence number row key
    public static final byte[] FIELD_META_VERSION_ROW = Bytes.toBytes("_SEQUENCES_");


    /**
     * Add inverted index table to meta table
     * @param entityTable
     * @param indexes
     */
    void addBitmapIndexes(
            TableName entityTable,
            BitmapIndexDescriptor... indexes
    ) throws IOException;

    /**
     * Add inverted index table to meta table, and initialize the schema of index table
     * @param userTableName entity table with inverted index
     * @param fields fields to be inserted into inverted table
     * @throws IOException
     */
    void setCachingFields(
            TableName userTableName,
            InvertedField... fields) throws IOException;

    /**
     * MetaTable always throws IOException here.
     */
    void appendValues(
            ColumnName column,
            List<byte[]> values) throws IOException;

    void modifyCacheStrategy(
            ColumnName column,
            boolean inMemory) throws IOException;

    /**
     * Checks the inverted index table derived from the entity table, not the entity table itself.
     */
    boolean isIndexTableExist(TableName entityTable) throws IOException;

}
