/*
 * Built in two steps: the constructor fixes the table and sequence id, and the chaining setters
 * attach the field list and the cached terms. Lists are kept as passed, and each getter returns
 * null until its setter has run.
 */
package org.allenex.schema;

import java.util.List;

/**
 * The fields of one entity table as read from the meta table, with the field sequence id they
 * were read at.
 */
public class FieldCache {

    private String entityTable;
    private long seqId;
    private List<CachableFieldInfo> fieldInfos;
    private List<CachableTerm> cachableTerms;

    public FieldCache(String entityTable, long seqId) {
        this.entityTable = entityTable;
        this.seqId = seqId;
    }

    public FieldCache setFieldInfos(List<CachableFieldInfo> fieldInfos) {
        this.fieldInfos = fieldInfos;
        return this;
    }

    public FieldCache setCachableTerms(List<CachableTerm> cachableTerms) {
        this.cachableTerms = cachableTerms;
        return this;
    }

    public long getSeqId() {
        return seqId;
    }

    public List<CachableFieldInfo> getFieldInfos() {
        return fieldInfos;
    }

    public List<CachableTerm> getCachableTerms() {
        return cachableTerms;
    }
}
