/*
 * Response to a status poll for a SQL query. writeJob carries the job status, and result carries
 * the output once it exists. The status accessors throw IllegalStateException when writeJob is
 * absent, so callers must have a parsed, error-free response first. result is a raw SqlQueryResult
 * whose row type is not fixed here.
 */
package com.nordedex.plugins.luma.models;

public class SqlQueryWithResult {
    public SqlQueryResult result;
    public SqlQueryStatus writeJob;

    public String applicationId;
    public String code;
    public String id;

    public boolean hasResult() {
        return result != null;
    }

    /**
     * Delegates to SqlQueryStatus.isCompleted, which can itself throw when the job has no status.
     */
    public boolean isSqlQueryCompleted() {
        if (writeJob == null) {
            throw new IllegalStateException("The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return writeJob.isCompleted();
    }

    public boolean isSqlQuerySucceeded() {
        if (writeJob == null) {
            throw new IllegalStateException("The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return writeJob.isSucceeded();
    }

    public SqlQueryResult getSqlQueryResult() {
        return result;
    }

    public String getFailureMessage() {
        if (writeJob == null) {
            throw new IllegalStateException("The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        }
        return writeJob.failureMessage;
    }

    public String getSqlQueryId() {
        return id;
    }

    public SqlQueryStatus getSqlQueryStatus() {
        return writeJob;
    }

    /**
     * Needs both writeJob and its resultData. For example, a completed job whose resultData is
     * null throws here instead of returning 0.
     */
    public int getTotalCount() {
        if (writeJob == null || writeJob.resultData == null) {
            throw new IllegalStateException("The getSqlQueryStatus response does not contain any data, maybe it contains error.");
        } else {
            return writeJob.resultData.totalCount;
        }
    }

}
