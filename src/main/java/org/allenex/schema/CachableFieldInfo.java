/*
 * Holds one field name, fixed at construction; there is no setter.
 */
package org.allenex.schema;

/**
 * A field listed in the meta table for an entity table.
 */
public class CachableFieldInfo {

    private String fieldName;

    public CachableFieldInfo(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
