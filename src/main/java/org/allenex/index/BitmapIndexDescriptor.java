/*
 * Describes a bitmap index on one column: a ColumnName that says which cells it covers and a
 * TermExtractor that turns them into terms, plus optional per-qualifier extractors. Instances are
 * built through the nested Builder, which requires a column name and an extractor. The builder
 * does not set the qualifier-to-extractor map; it is filled later through its setter.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BitmapIndexDescriptor extends InvertedIndex {

    private ColumnName columnName;

    /**
     * Default extractor for the column; equality looks only at its class.
     */
    private TermExtractor extractor;

    /**
     * Extractor to the qualifiers it handles instead of the default extractor (family-only indexes).
     */
    private Map<TermExtractor, List<String>> specialExtractorColumnsMap;

    /**
     * The inverted form, qualifier to extractor, set by LemonCoprocessor when the region opens.
     */
    private Map<String, TermExtractor> specialColumnExtractorMap;

    /**
     * Protected, so code outside subclasses gets instances through Builder.build.
     */
    protected BitmapIndexDescriptor(ColumnName columnName, TermExtractor extractor) {
        super(IndexType.BITMAP);
        this.columnName = columnName;
        this.extractor = extractor;
    }

    public ColumnName getColumnName() {
        return columnName;
    }

    public TermExtractor getExtractor() {
        return extractor;
    }

    public Map<TermExtractor, List<String>> getSpecialExtractorColumnsMap() {
        return specialExtractorColumnsMap;
    }

    public Map<String, TermExtractor> getSpecialColumnExtractorMap() {
        return specialColumnExtractorMap;
    }

    public void setSpecialColumnExtractorMap(Map<String, TermExtractor> specialColumnExtractorMap) {
        this.specialColumnExtractorMap = specialColumnExtractorMap;
    }

    /**
     * Two descriptors are equal when their column names are equal and their extractors are of the
     * same class, whatever state the extractors hold. The special extractor maps play no part, and
     * hashCode uses the same two values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BitmapIndexDescriptor that = (BitmapIndexDescriptor) o;
        return Objects.equals(columnName, that.columnName) &&
                Objects.equals(extractor.getClass(), that.extractor.getClass());
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, extractor.getClass());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends IndexBuilder<BitmapIndexDescriptor, Builder> {

        private ColumnName columnName;

        private TermExtractor extractor;

        private Map<TermExtractor, List<String>> specialExtractorColumnsMap;

        private Builder() {
            super(IndexType.BITMAP);
        }

        public Builder setColumnName(ColumnName columnName) {
            this.columnName = columnName;
            return getThis();
        }

        /**
         * Creates the extractor through the class's no-argument constructor. If that fails, the
         * exception is caught and only a message is kept. checkState then throws
         * IllegalStateException with that message only when no extractor was set before; otherwise
         * the earlier extractor stays.
         */
        public Builder setTermExtractor(Class<? extends TermExtractor> customizedExtractor) {
            String msg = null;
            try {
                this.extractor = customizedExtractor.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                if (e instanceof InstantiationException) {
                    msg = "Instantiation exception for class " + customizedExtractor.getSimpleName();
                } else if (e instanceof IllegalAccessException) {
                    msg = "Illegal access exception for class " + customizedExtractor.getSimpleName();
                }
            }
            Preconditions.checkState(extractor != null, msg);
            return getThis();
        }

        public Builder setTermExtractor(TermExtractor extractor) {
            this.extractor = extractor;
            return getThis();
        }

        /**
         * The map is stored as given and handed to the built descriptor without a copy.
         */
        public Builder setSpecialExtractorColumnsMap(Map<TermExtractor, List<String>> specialExtractorColumnsMap) {
            this.specialExtractorColumnsMap = specialExtractorColumnsMap;
            return getThis();
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * Throws NullPointerException if the column name or extractor is missing; the order of the
         * setter calls does not matter.
         */
        @Override
        public BitmapIndexDescriptor build() {
            Preconditions.checkNotNull(columnName);
            Preconditions.checkNotNull(extractor);
            BitmapIndexDescriptor index = new BitmapIndexDescriptor(columnName, extractor);
            index.specialExtractorColumnsMap = specialExtractorColumnsMap;
            return index;
        }
    }
}
