/*
 * Describes one field for the meta table; Field.asPut reads its name, cardinality, data type,
 * in-memory flag and enum values from it. The cardinality is not stored here but is asked of the
 * ColumnValues on every call.
 */
package org.allenex.schema;

import org.allenex.index.ColumnValues;
import org.allenex.types.DataType;

/**
 * A field of an entity table as the meta table keeps it: its name, the values it may take, the
 * data type of those values and whether it is cached in memory. The cardinality of the values
 * decides how MetaCoprocessor assigns value ids.
 */
public class InvertedField {

    /**
     * id is a numeric code; value is the ASCII letter stored as a byte, for example ENUM is (byte)
     * 'E'.
     */
    public enum Cardinality {

        BOOLEAN(0, 'B'),
        ENUM(1, 'E'),
        DYNAMIC(2, 'D'),
        DYNAMIC_WITH_STOPWORDS(3, 'S'),
        ;

        private int id;

        private byte value;

        Cardinality(int id, char value) {
            this.id = id;
            // Narrows the char to one byte, the form Field.asPut writes to the cardinality column.
            this.value = (byte) value;
        }

        public int getID() {
            return id;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Inverse of getValue. An unknown code yields null rather than an exception.
         */
        public static Cardinality valueOf(byte value) {
            // A linear scan over the four constants: (byte) 'D' gives DYNAMIC, while any byte
            // other than B, E, D or S gives null, which callers must check.
            for (Cardinality c : values()) {
                if (c.value == value) {
                    return c;
                }
            }
            return null;
        }
    }

    private String fieldName;
    private ColumnValues values;
    private DataType dataType;
    private boolean inMemory;

    public InvertedField(String fieldName, ColumnValues values, DataType dataType, boolean inMemory) {
        this.fieldName = fieldName;
        this.values = values;
        this.dataType = dataType;
        this.inMemory = inMemory;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ColumnValues getValues() {
        return values;
    }

    public Cardinality getCardinality() {
        // Needs non-null values; a null ColumnValues throws NullPointerException here.
        return values.getCardinality();
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isInMemory() {
        return inMemory;
    }
}
