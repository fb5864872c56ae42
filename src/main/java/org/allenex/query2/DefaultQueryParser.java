/*
 * Parses a query string with the Lucene-style parser and converts the result into this package's
 * Query tree. Single tags become FieldQuery objects holding a schema term. Boolean groups become
 * CompoundQuery objects whose clauses carry an occur and a nesting priority. parse dispatches on
 * the top-level result, resolveQuery and resolveClause recurse through nested groups, and
 * parseBoostFieldQuery and resolveFieldQuery build the leaves. Every failure, including a Lucene
 * syntax error, is thrown as this package's ParseException.
 */
package org.allenex.query2;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParserExt;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.TermQuery;
import org.allenex.common.Configurations;
import org.allenex.schema.BooleanTerm;
import org.allenex.schema.MacroTerm;

public class DefaultQueryParser implements QueryParser {

    /**
     * Bare words get this field and become boolean terms. Terms in MACRO_FIELD become macro terms,
     * and any other field yields a generic schema term.
     */
    public static final String BOOL_FIELD = "$B";
    public static final String MACRO_FIELD = MacroTerm.FIELD_NAME;
    private static final int FIRST_LEVEL_PRIORITY = 1;
    private WhitespaceAnalyzer analyzer;

    public DefaultQueryParser() {
        this(Configurations.DefaultValues.QUERY_MAX_CLAUSE_COUNT);
    }

    public DefaultQueryParser(int maxClauseCount) {
        // A static, process-wide Lucene limit: building any instance changes it for every
        // BooleanQuery, and the last value set applies.
        BooleanQuery.setMaxClauseCount(maxClauseCount);
        analyzer = new WhitespaceAnalyzer();
    }

    @Override
    public Query parse(String query) throws ParseException {
        if (StringUtils.isEmpty(query)) {
            throw new ParseException(ParseException.ParseError.EMPTY_INPUT, "Query string is empty");
        }
        // A new Lucene parser is made for each call; only the analyzer field is shared across
        // calls.
        QueryParserExt parser = new QueryParserExt(BOOL_FIELD, analyzer);
        try {
            org.apache.lucene.search.Query q = parser.parse(query);
            Query tq;
            if (q instanceof BooleanQuery) {
                BooleanQuery bq = (BooleanQuery) q;
                tq = resolveQuery(bq, FIRST_LEVEL_PRIORITY);
            } else if (q instanceof TermQuery) {
                TermQuery termQuery = (TermQuery) q;
                tq = resolveFieldQuery(termQuery);
            } else if (q instanceof BoostQuery) {
                tq = parseBoostFieldQuery((BoostQuery) q);
            } else {
                throw new ParseException(ParseException.ParseError.UNSUPPORTED_SYNTAX,
                    "The query syntax is not supported currently. Query type: " + q.getClass());
            }
            return tq;
        } catch (org.apache.lucene.queryparser.classic.ParseException e) {
            // Lucene syntax errors are reported as UNSUPPORTED_SYNTAX; SYNTAX_ERROR is used only
            // for a group with too few clauses.
            throw new ParseException(ParseException.ParseError.UNSUPPORTED_SYNTAX, e.getMessage());
        }
    }

    /**
     * Accepts a boost only on a single tag and only up to 1000000. A tag boosted by 3 gives a
     * FieldQuery with weight 3, while a boosted group or a boost of 2000000 is rejected.
     */
    private static FieldQuery parseBoostFieldQuery(BoostQuery bq) throws ParseException {
        float                   boost = bq.getBoost();
        org.apache.lucene.search.Query q = bq.getQuery();
        if (!(q instanceof TermQuery)) {
            throw new ParseException(ParseException.ParseError.UNSUPPORTED_SYNTAX, "Boost should be set on a tag");
        }
        if (boost > 1E06F) {
            throw new ParseException(ParseException.ParseError.UNSUPPORTED_SYNTAX, "Boost value should be between 0 and 1000000");
        }
        FieldQuery fq = resolveFieldQuery((TermQuery) q);
        fq.setWeight(boost);
        return fq;
    }

    /**
     * Builds a CompoundQuery from a group of 2 to 32767 clauses, resolving each in order at the
     * given priority; nested groups come back from resolveClause already built.
     */
    private static Query resolveQuery(BooleanQuery query, int priority) throws ParseException {
        List<BooleanClause> clauses = query.clauses();
        int size = clauses.size();
        if (size > QueryClause.MAX_CLAUSES) {
            throw new ParseException(ParseException.ParseError.TOO_MANY_CLAUSES,
                    "Clause size " + size + " is larger than the max size " + QueryClause.MAX_CLAUSES);
        }
        // A one-clause group is rejected as a syntax error.
        if (size < QueryClause.MIN_CLAUSES_IN_BOOLEANQUERY) {
            throw new ParseException(ParseException.ParseError.SYNTAX_ERROR,
                    "Clause size " + size + " is less than the min size " + QueryClause.MIN_CLAUSES_IN_BOOLEANQUERY);
        }
        CompoundQuery.Builder builder = new CompoundQuery.Builder(clauses.size());
        for (BooleanClause childClause : clauses) {
            builder.add(resolveClause(childClause, priority));
        }
        return builder.build();
    }

    /**
     * Maps one Lucene clause to a QueryClause. Nested groups recurse with priority + 1, so in a
     * AND (b OR c) the clauses for a and for the group get 1, while b and c get 2. The occur goes
     * through QueryClause.Occur.valueOf, which folds FILTER into MUST. Position is never set here,
     * so it stays 0.
     */
    private static QueryClause resolveClause(BooleanClause clause, int priority) throws ParseException {
        org.apache.lucene.search.Query q = clause.getQuery();
        Query query;
        if (q instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) q;
            query = resolveQuery(bq, priority + 1);
        } else if (q instanceof TermQuery) {
            TermQuery termQuery = (TermQuery)q;
            query = resolveFieldQuery(termQuery);
        } else if (q instanceof BoostQuery) {
            query = parseBoostFieldQuery((BoostQuery) q);
        } else {
            throw new ParseException(ParseException.ParseError.UNSUPPORTED_SYNTAX,
                "The query syntax is not supported currently. Query type: " + q.getClass());
        }
        return new QueryClause.Builder().setOccur(QueryClause.Occur.valueOf(clause.getOccur()))
                .setQuery(query).setPriority((short) priority).build();
    }

    /**
     * Chooses the schema term by field. For example, field color with text red gives
     * Term.valueOf(color, red), and a bare word gives BooleanTerm.valueOf of that word.
     */
    private static FieldQuery resolveFieldQuery(TermQuery termQuery) {
        Term term = termQuery.getTerm();
        String field = term.field();
        String text = term.text();
        org.allenex.schema.Term o;
        if (BOOL_FIELD.equals(field)) {
            o = BooleanTerm.valueOf(text);
        } else if (MACRO_FIELD.equals(field)) {
            o = MacroTerm.valueOf(text);
        } else {
            o = org.allenex.schema.Term.valueOf(field, text);
        }
        return new FieldQuery(o);
    }
}
