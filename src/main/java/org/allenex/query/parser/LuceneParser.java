/*
 * Turns a tag query string into a QueryNode tree by running it through the Lucene-style parser and
 * mapping the Lucene result. parse handles the top level. resolveBooleanQuery and
 * resolveBooleanClause recurse through nested boolean groups, raising the priority by one per
 * level. resolveTermQuery maps each leaf term by its field into a boolean, dynamic, macro or enum
 * tag node. Dynamic tag nodes found anywhere inside a group are attached to that group's compound,
 * so the outermost compound lists all of them. Lucene syntax errors and unsupported constructs
 * both surface as this package's ParseException.
 */
package org.allenex.query.parser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParserExt;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.allenex.common.Configurations;
import org.allenex.query.BooleanTermQuery;
import org.allenex.query.CompoundQuery;
import org.allenex.query.DynamicTagQuery;
import org.allenex.query.EnumTagQuery;
import org.allenex.query.MacroTagQuery;
import org.allenex.query.QueryClause;
import org.allenex.query.QueryNode;

public class LuceneParser implements TagQueryParser {
	/**
	 * Bare terms get this field, so an unqualified word becomes a BooleanTermQuery. $D and $M
	 * route terms to dynamic and macro tag nodes, and any other field name becomes an
	 * EnumTagQuery.
	 */
	public static final String DEFAULT_FIELD = "$B";
	public static final String DYNAMIC_TAG = "$D";
	public static final String MACRO_TAG = "$M";
	/**
	 * Priority given to clauses of the outermost group; each nesting level adds one.
	 */
	private static final int FIRST_LEVEL_PRIORITY = 1;
	private QueryParserExt luceneQueryParser;
	/**
	 * Passed unchanged to every CompoundQuery.Builder this parser creates; the no-argument
	 * constructor uses -1.
	 */
	private int clauseSplitThreshold;

	public LuceneParser() {
		this(-1, Configurations.DefaultValues.QUERY_MAX_CLAUSE_COUNT);
	}

	public LuceneParser(int clauseSplitThreshold) {
		this(clauseSplitThreshold, Configurations.DefaultValues.QUERY_MAX_CLAUSE_COUNT);
	}

	public LuceneParser(int clauseSplitThreshold, int conditionsThresholdPerClause) {
		// setMaxClauseCount is a static Lucene setting, so this changes the limit for every
		// BooleanQuery in the process, and the value from the last parser built applies.
		BooleanQuery.setMaxClauseCount(conditionsThresholdPerClause);
		// One parser instance is kept and reused by every parse call. The whitespace analyzer
		// splits term text only on whitespace and does not lowercase it.
		luceneQueryParser = new QueryParserExt(DEFAULT_FIELD, new WhitespaceAnalyzer());
		this.clauseSplitThreshold = clauseSplitThreshold;
	}

	@Override
	public QueryNode parse(String query) throws ParseException {
		QueryNode tq = null;
		// Null and the empty string are both rejected here with EMPTY_INPUT before reaching
		// Lucene; a string of spaces is not empty and goes on to the parser.
		if (StringUtils.isEmpty(query)) {
		    throw new ParseException(ParseException.ParseErrorCode.EMPTY_INPUT, "Query string is empty");
        }
		try {
			Query q = luceneQueryParser.parse(query);
			if (q instanceof BooleanQuery) {
				BooleanQuery bq = (BooleanQuery) q;
				// Top-level group: null means there is no enclosing list to receive its dynamic
				// tags.
				tq = resolveBooleanQuery(bq, null, FIRST_LEVEL_PRIORITY);
			} else if (q instanceof TermQuery) {
				TermQuery termQuery = (TermQuery) q;
				tq = parseTermQuery(termQuery);
			} else if (q instanceof  BoostQuery) {
				BoostQuery boostQuery = (BoostQuery) q;
				float boost = boostQuery.getBoost();
				Query termQuery = boostQuery.getQuery();
				// Must run before the cast below, because a boost on a group would otherwise fail
				// that cast instead of giving a ParseException.
				checkBoostValidate(boost, termQuery);
				tq = parseTermQuery((TermQuery) termQuery);
				tq.setWeight(boost);
			} else {
				throw new ParseException(ParseException.ParseErrorCode.UNSUPPORTED_SYNTAX, "Can only support BooleanQuery/FieldQuery in Welbevik. Current query is " + q.getClass());
			}
		} catch (org.apache.lucene.queryparser.classic.ParseException e) {
			// Lucene syntax errors are rewrapped as SYNTAX_ERROR so callers see one exception
			// type.
			throw new ParseException(ParseException.ParseErrorCode.SYNTAX_ERROR, e.getMessage());
		}
		return tq;
	}

	/**
	 * Rejects a boost on anything but a single tag and any boost above 1000000; for example, a
	 * boost of 2 passes and 2000000 fails.
	 */
	private void checkBoostValidate(float boost, Query termQuery) throws ParseException {
		if (!(termQuery instanceof TermQuery)) {
			throw new ParseException(ParseException.ParseErrorCode.UNSUPPORTED_SYNTAX, "Boost should be set on a tag.");
		}
		if (boost > 1E06F) {
			throw new ParseException(ParseException.ParseErrorCode.UNSUPPORTED_SYNTAX, "Boost value should be between 0 and 1000000");
		}
	}

	/**
	 * Maps a leaf term to a node by its field; for example, field color with text red gives
	 * EnumTagQuery(color, red). Unlike resolveTermQuery, it records no dynamic tag, and it is used
	 * when the whole query is a single term.
	 */
	private QueryNode parseTermQuery(TermQuery termQuery) {
		QueryNode tq;
		Term term = termQuery.getTerm();
		String field = term.field();
		if (DEFAULT_FIELD.equals(field)) {
			tq = new BooleanTermQuery(term.text());
		} else if (DYNAMIC_TAG.equals(field)) {
			tq = new DynamicTagQuery(term.text());
		} else if (MACRO_TAG.equals(field)) {
			tq = new MacroTagQuery(term.text());
		} else {
			tq = new EnumTagQuery(field, term.text());
		}
		return tq;
	}

	/**
	 * Builds one compound for a group. It checks the clause count against
	 * MIN_CLAUSES_IN_BOOLEANQUERY and MAX_CLAUSES, resolves each clause in order at the given
	 * priority, and gathers dynamic tags from the whole subtree. Example: a $D tag x sits beside a
	 * nested group holding $D tag y. The nested compound gets [y], y is appended to the outer
	 * list, and the outer compound gets [x, y].
	 */
	private QueryNode resolveBooleanQuery(BooleanQuery query, List<DynamicTagQuery> dynamicTags, int priority)
			throws ParseException {
		List<BooleanClause> clauses = query.clauses();
		int size = clauses.size();
		if (size > QueryClause.MAX_CLAUSES) {
			throw new ParseException(ParseException.ParseErrorCode.TOO_MANY_CLAUSES,
					"Clause size " + size + " is larger than the max size " + QueryClause.MAX_CLAUSES);
		}
		// A group with a single clause is rejected as a syntax error.
		if (size < QueryClause.MIN_CLAUSES_IN_BOOLEANQUERY) {
			throw new ParseException(ParseException.ParseErrorCode.SYNTAX_ERROR,
					"Clause size " + size + " is less than the min size " + QueryClause.MIN_CLAUSES_IN_BOOLEANQUERY);
		}
		CompoundQuery.Builder    cqBuilder        = new CompoundQuery.Builder(clauses.size());
		cqBuilder.setClauseSplitThreshold(clauseSplitThreshold);
		// A fresh list per group, so this compound's tags are exactly those beneath it.
		List<DynamicTagQuery> subDynamicTags = new ArrayList<>();
		for (BooleanClause childClause : clauses) {
			cqBuilder.add(resolveBooleanClause(childClause, subDynamicTags, priority));
		}
		// Copied up only after all clauses resolve, so the parent's list also holds the tags from
		// this subtree.
		if (dynamicTags != null) {
			dynamicTags.addAll(subDynamicTags);
		}
		return cqBuilder.setDynamicLoadingTags(subDynamicTags).build();
	}

	/**
	 * Wraps one Lucene clause as a QueryClause. A nested group recurses one priority level deeper,
	 * and a term or boosted term becomes a leaf node. For a AND (b OR c) at the top, the clauses
	 * for a and for the group get priority 1, while b and c get 2.
	 */
	private QueryClause resolveBooleanClause(BooleanClause clause, List<DynamicTagQuery> dynamicTags, int priority)
			throws ParseException {
		QueryNode                   tq         = null;
		Query                       q          = clause.getQuery();
		BooleanClause.Occur         occur      = clause.getOccur();
		QueryClause.Builder         tcBuilder  = new QueryClause.Builder();
		tcBuilder.setOccur(QueryClause.Occur.valueOf(occur));
		if (q instanceof BooleanQuery) {
			BooleanQuery bq = (BooleanQuery) q;
			tq = resolveBooleanQuery(bq, dynamicTags, priority + 1);
		} else if (q instanceof TermQuery) {
			TermQuery termQuery = (TermQuery)q;
			tq = resolveTermQuery(dynamicTags, termQuery);
		} else if (q instanceof BoostQuery) {
			BoostQuery boostQuery = (BoostQuery) q;
			float boost = boostQuery.getBoost();
			Query termQuery = boostQuery.getQuery();
			checkBoostValidate(boost, termQuery);
			tq = resolveTermQuery(dynamicTags, (TermQuery)termQuery);
			tq.setWeight(boost);
		} else {
			throw new ParseException(ParseException.ParseErrorCode.UNSUPPORTED_SYNTAX, "Can only support BooleanQuery/FieldQuery in Welbevik. Current query is " + q.getClass());
		}
		return tcBuilder.setQuery(tq).setPriority((short) priority).build();
	}

	/**
	 * Same field routing as parseTermQuery, but each DynamicTagQuery is also appended to the
	 * caller's list so the enclosing compounds receive it.
	 */
	private QueryNode resolveTermQuery(List<DynamicTagQuery> dynamicTags, TermQuery termQuery) {
		QueryNode tq = null;
		Term term = termQuery.getTerm();
		String field = term.field();
		if (DEFAULT_FIELD.equals(field)) {
			tq = new BooleanTermQuery(term.text());
		} else if (DYNAMIC_TAG.equals(field)) {
			DynamicTagQuery dltq = new DynamicTagQuery(term.text());
			dynamicTags.add(dltq);
			tq = dltq;
		} else if (MACRO_TAG.equals(field)) {
			tq = new MacroTagQuery(term.text());
		} else {
			tq = new EnumTagQuery(field, term.text());
		}
		return tq;
	}

}
