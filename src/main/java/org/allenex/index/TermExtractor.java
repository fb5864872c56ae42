/*
 * Turns an HBase cell into index terms for an IndexRequest builder, each term pairing a field name
 * with a field value taken from the cell. addTerms picks the path by isOne2Many: either a single
 * term from extractTerm or a list from extractTerms, skipping null results either way.
 */
package org.allenex.index;

import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.allenex.client.IndexRequest;
import org.allenex.common.Bytes;
import org.allenex.schema.Term;

/**
 * For field value extracting.
 */
public interface TermExtractor {
    class QualifierExtractor implements TermExtractor {
        @Override
        public String getFieldName(Cell cell) {
            // The field name is the same constant for every cell; only the value varies, and it is
            // taken from the qualifier.
            return "$B";
        }

        @Override
        public String getFieldValue(Cell cell) {
            return Bytes.toString(CellUtil.cloneQualifier(cell));
        }
    }

    class QualifierValueExtractor implements TermExtractor {
        @Override
        public String getFieldName(Cell cell) {
            return Bytes.toString(CellUtil.cloneQualifier(cell));
        }

        @Override
        public String getFieldValue(Cell cell) {
            return Bytes.toString(CellUtil.cloneValue(cell));
        }
    }

    TermExtractor NAME_ONLY_EXTRACTOR = new QualifierExtractor();
    TermExtractor NAME_VALUE_EXTRACTOR = new QualifierValueExtractor();

    String getFieldName(Cell cell);
    String getFieldValue(Cell cell);

    /**
     * An extractor returning true here must also override extractTerms, since the default returns
     * null and addTerms then adds nothing.
     */
    default boolean isOne2Many() {
        return false;
    }

    default Term extractTerm(Cell cell) {
        return Term.valueOf(getFieldName(cell), getFieldValue(cell));
    }

    default List<Term> extractTerms(Cell cell) {
        return null;
    }

    static void addTerms(TermExtractor extractor, IndexRequest.Builder builder, Cell cell) {
        if (extractor.isOne2Many()) {
            List<Term> terms = extractor.extractTerms(cell);

            if (terms != null) {
                for (Term t : terms) {
                    builder.addTerm(t);
                }
            }
        } else {
            Term t = extractor.extractTerm(cell);

            if (t != null) {
                builder.addTerm(t);
            }
        }
    }
}
