/*
 * Wraps a query response that holds the query id, an optional result and the writeJob status. The
 * status accessors delegate to SqlQueryStatus and throw IllegalStateException when writeJob is
 * absent, which is how a response without data shows up to callers.
 */
package com.nordedex.plugins.luma.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SqlQueryWithResult {
    @JsonProperty
    public String applicationId;

    @JsonProperty
    public String code;

    @JsonProperty
    public String id;

    @JsonProperty
    public SqlQueryResult result;

    @JsonProperty
    public SqlQueryStatus writeJob;

    public boolean hasResult() {
        return this.result != null;
    }

    /**
     * Can also throw from SqlQueryStatus.isCompleted when writeJob has no status field.
     */
    public boolean isSqlQueryCompleted() {
        if (this.writeJob == null) {
            throw new IllegalStateException(
                "The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return this.writeJob.isCompleted();
    }

    public boolean isSqlQuerySucceeded() {
        if (this.writeJob == null) {
            throw new IllegalStateException(
                "The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return this.writeJob.isSucceeded();
    }

    public SqlQueryResult getSqlQueryResult() {
        return this.result;
    }

    /**
     * Can be null even when writeJob is present, for example for a job that has not failed.
     */
    public String getFailureMessage() {
        if (this.writeJob == null) {
            throw new IllegalStateException(
                "The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return this.writeJob.failureMessage;
    }

    public String getSqlQueryId() {
        return this.id;
    }

    public SqlQueryStatus getSqlQueryStatus() {
        return this.writeJob;
    }

    /**
     * Needs both writeJob and its resultData. totalCount is a boxed Integer that is unboxed to int
     * on return.
     */
    public int getTotalCount() {
        if (this.writeJob == null || this.writeJob.resultData == null) {
            throw new IllegalStateException(
                "The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return this.writeJob.resultData.totalCount;
    }
}
