/*
 * Subclasses the classic parser and overrides only the wildcard hook, so all other syntax parses
 * exactly as Lucene does.
 */
package org.apache.lucene.queryparser.classic;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Lucene's classic parser, except that a bare "*" value stays a plain term: "field:*" (every value
 * of a field) and "*:*" (every entity) come back as TermQuery, which the lemon parsers turn into
 * their own wildcard and all-entity terms, instead of a failing wildcard or a MatchAllDocsQuery.
 */
public class QueryParserExt extends QueryParser {

    public QueryParserExt(String defaultField, Analyzer analyzer) {
        super(defaultField, analyzer);
    }

    @Override
    protected Query getWildcardQuery(String field, String termStr) throws ParseException {
        // Only the exact lone asterisk is kept; patterns such as "ab*" or "*b" still become Lucene
        // wildcard queries.
        if ("*".equals(termStr)) {
            // Runs before Lucene's own check, which would turn "*:*" into MatchAllDocsQuery, so
            // the field here may itself be "*".
            return new TermQuery(new Term(field, termStr));
        }
        return super.getWildcardQuery(field, termStr);
    }
}
