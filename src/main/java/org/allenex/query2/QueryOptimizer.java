/*
 * Turns a query request into an executable plan; failures are reported as IOException.
 */
package org.allenex.query2;

import java.io.IOException;

import org.allenex.protobuf.LemonServices;
import org.allenex.query2.plan.QueryPlan;

public interface QueryOptimizer {
    QueryPlan optimize(LemonServices.QueryRequest queryRequest) throws IOException;
}
