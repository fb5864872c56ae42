/*
 * Builds a query plan for one shard from a request. It parses the condition, rejects unsupported
 * options, attaches a candidate filter when rowkeys are given, and then picks the plan type. A
 * weighted-count condition takes precedence and must parse to a single tag. Otherwise, a scoring
 * plan is chosen only for a compound query with scoring requested, and a sequential plan in every
 * other case. Errors are thrown as DoNotRetryIOException, which HBase treats as not worth
 * retrying.
 */
package org.allenex.query2;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.allenex.protobuf.LemonServices;
import org.allenex.query2.plan.QueryPlan;
import org.allenex.query2.plan.ScoringPlan;
import org.allenex.query2.plan.SequentialPlan;
import org.allenex.query2.plan.WeightedCountPlan;
import org.allenex.shard.Shard;
import org.roaringbitmap.RoaringBitmap;

public class SimpleQueryOptimizer implements QueryOptimizer {
    private final static Log LOG = LogFactory.getLog(SimpleQueryOptimizer.class);
    /**
     * The default parser; creating it also sets Lucene's static clause limit when this optimizer
     * is constructed.
     */
    private QueryParser parser = new DefaultQueryParser();
    private Shard shard;

    public SimpleQueryOptimizer(Shard shard) {
        this.shard = shard;
    }

    public QueryPlan optimize(LemonServices.QueryRequest queryRequest) throws IOException {
        String queryString = queryRequest.getCondition();
        Query query = parser.parse(queryString);
        // build filter list
        FilterList filterList = new FilterList();

        if (query == null) {
            final String msg = "Illegal query. Query string: "
                    + queryRequest;
            LOG.warn(msg);
            throw new DoNotRetryIOException(msg);
        }
        int mnsm = queryRequest.getMinimumNumberShouldMatch();
        float mssm = queryRequest.getMinimumScoreShouldMatch();
        // Any positive minimum-should-match setting fails the request; zero leaves it unset.
        if (mnsm > 0 || mssm > 0) {
            final String msg = "MinimumNumberShouldMatch or MinimumScoreShouldMatch is not supported currently";
            LOG.warn(msg);
            throw new DoNotRetryIOException(msg);
        }
        // Any non-empty candidate list turns on filtering, even if none of its rowkeys map into
        // this shard, in which case the candidate set is empty.
        boolean isCandidateQuery = queryRequest.getCandidateList() != null && queryRequest.getCandidateCount() > 0;
        if (isCandidateQuery) {
            RoaringBitmap candidateBitmap = buildCandidateBitmap(queryRequest);
            filterList.addFilter(new CandidateFilter(candidateBitmap));
        }

        // return query plan; the candidate filter applies to every plan
        query.setFilterList(filterList);
        // An empty string would fail parse with EMPTY_INPUT, so an empty weighted-count condition
        // is treated as absent.
        if (queryRequest.hasWeightedCount() && !queryRequest.getWeightedCount().isEmpty()) {
            Query wcQuery = parser.parse(queryRequest.getWeightedCount());
            // Only a single tag, optionally boosted, parses to a FieldQuery; a group such as a AND
            // b is refused.
            if (!(wcQuery instanceof FieldQuery)) {
                final String msg = "WeightedCount condition is invalid : " + queryRequest.getWeightedCount();
                LOG.warn(msg);
                throw new DoNotRetryIOException(msg);
            }
            return new WeightedCountPlan(query, (FieldQuery)wcQuery);
        } else {
            if (query instanceof CompoundQuery && queryRequest.getScoring()) {
                return new ScoringPlan(query);
            } else {
                return new SequentialPlan(query);
            }
        }
    }

    /**
     * Maps rowkeys to this shard's entity ids, skipping keys outside the shard's range and keys
     * with no entity id; repeated ids collapse in the bitmap. For three rowkeys where one is out
     * of range and one has no id, the bitmap holds one id.
     */
    private RoaringBitmap buildCandidateBitmap(LemonServices.QueryRequest request) throws IOException {
        List<ByteString> candidateRowkeys = request.getCandidateList();
        RoaringBitmap roaringBitmap = new RoaringBitmap();
        for (ByteString candidate : candidateRowkeys) {
            byte[] rowkey = candidate.toByteArray();
            if (!shard.inShardRange(rowkey)) {
                continue;
            }
            int entityId = shard.getEntityId(rowkey, false);
            if (entityId == Shard.INVALID_ENTITY_ID) {
                continue;
            }
            roaringBitmap.add(entityId);
        }
        return roaringBitmap;
    }

}
