package com.nordedex.geneious.publicapi.databaseservice;

import java.util.List;

/**
 * Queries joined with AND or OR. Create one with {@link Query.Factory#createAndQuery(Query[], java.util.Map)}
 * or {@link Query.Factory#createOrQuery(Query[], java.util.Map)}.
 */
public interface CompoundSearchQuery extends Query {

    /**
     * How the child queries are joined.
     */
    enum Operator {
        /** Documents must match every child query. */
        AND,
        /** Documents must match at least one child query. */
        OR
    }

    /**
     * @return the queries joined
     */
    List<? extends Query> getChildren();

    /**
     * @return how the queries are joined
     */
    Operator getOperator();
}
