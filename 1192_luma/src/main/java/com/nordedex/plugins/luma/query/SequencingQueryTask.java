/*
 * Starts a query through the subclass's createQuery, polls its status until it completes, then
 * hands result pages to a consumer. The first page comes from the query response itself or from
 * one extra fetch; any further pages are fetched at increasing offsets on a fixed thread pool. The
 * shared cancelled flag and executor let cancel stop both the status polling and the paging, and
 * any failure while waiting on a page cancels the whole task. Every page's raw data is converted
 * into instances of the result class before the consumer sees it.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaQueryClient;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Runs a Luma SQL query and retrieves its results in pages.
 * <p>
 * {@link SequencingQueryTask#fetchAll()} runs the query to completion and returns all results as a single
 * {@link SqlQueryResult}.
 * <p>
 * {@link SequencingQueryTask#fetchPages(int, Consumer)} fetches the first page on the calling thread and the
 * remaining pages concurrently on a thread pool, passing each page to the consumer as it is received.
 */
public abstract class SequencingQueryTask<R> {
    protected final String queryName;
    protected static final int QUERY_TYPE_ID = 55;
    /**
     * Always false here; subclasses pass it to the client when starting the query.
     */
    protected final boolean includeAll = false;
    private final Class<R> resultClass;
    /**
     * Total polling budget for waitForQuery, counted in poll intervals, not in wall-clock time.
     */
    private int timeoutMillis = 5 * 60 * 1000; // 5 minutes
    private int pollIntervalMillis = 1000; // 1 second
    /**
     * Created only when the results do not fit on the first page; cancel and submitPage both check
     * it.
     */
    private ExecutorService executor;
    /**
     * Atomic because it is read by pool threads and may be set from another thread.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    public SequencingQueryTask(String queryName, Class<R> resultClass) {
        this.queryName = queryName;
        this.resultClass = resultClass;
    }

    protected abstract SqlQueryWithResult createQuery(int size);

    /**
     * Integer.MAX_VALUE as the page size means the count can never exceed it, so only the first
     * page is fetched and copied into the result.
     */
    public SqlQueryResult<R> fetchAll() {
        SqlQueryResult<R> result = new SqlQueryResult<>();
        fetchPaged(results -> {
            result.copyFrom(results);
        }, Integer.MAX_VALUE);
        return result;
    }

    public void fetchPages(int pageSize, Consumer<SqlQueryResult<R>> pageConsumer) {
        fetchPaged(pageConsumer, pageSize);
    }

    /**
     * Pages other than the first are passed to pageConsumer on pool threads, possibly at the same
     * time, so the consumer must tolerate concurrent calls.
     */
    private void fetchPaged(Consumer<SqlQueryResult<R>> pageConsumer, int pageSize) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }
        if (isCancelled()) return;
        SqlQueryWithResult sqlQuery = createQuery(pageSize);
        String queryId = sqlQuery.getSqlQueryId();
        if (!sqlQuery.isSqlQueryCompleted()) {
            sqlQuery = waitForQuery(queryId, pageSize);
        }
        if (!sqlQuery.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + sqlQuery.getFailureMessage());
        }
        // Holds the total result count reported with the first page, not a number of pages.
        int totalMatchingPages = 0;
        if (sqlQuery.hasResult()) {
            SqlQueryResult<R> results = convertResults(sqlQuery.getSqlQueryResult());
            totalMatchingPages = results.getCount();
            pageConsumer.accept(results);
        } else {
            SqlQueryResult<R> results = convertResults(LumaQueryClient.fetchResultPage(queryId, pageSize, 0));
            totalMatchingPages = results.getCount();
            pageConsumer.accept(results);
        }
        if (totalMatchingPages <= pageSize) {
            return;
        }
        // For example, 100 results with pageSize 10 give remaining 90, totalPages 9 and 5 threads;
        // with 23 results, totalPages is 1 and 1 thread is used.
        int processed = pageSize;
        int remaining = totalMatchingPages - processed;
        int totalPages = remaining / pageSize;
        int numberOfThreads = totalPages == 0 ? 1 : Math.min(totalPages, 5);
        executor = createExecutor(numberOfThreads);
        List<Future> futures = new ArrayList<>();
        int page = 1;
        // Offsets go up in steps of pageSize: for 23 results and pageSize 10, offsets 10 and 20
        // are submitted, and the loop stops once processed reaches 30.
        while (processed < totalMatchingPages && !isCancelled()) {
            Future f = submitPage(queryId, pageConsumer, pageSize, pageSize * page);
            // A null future means the executor was already shut down by cancel, so that page is
            // skipped.
            if (f != null) futures.add(f);
            page++;
            processed = pageSize * page;
        }
        // Shutdown blocks new submissions but lets the queued page tasks run.
        executor.shutdown();
        try {
            // Each page gets up to an hour; the first failure cancels the remaining tasks and is
            // rethrown as an IllegalStateException.
            for (Future f : futures) {
                f.get(1, TimeUnit.HOURS);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            cancel();
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Sleeps before every poll; with the defaults this is at most 300 polls before the timeout
     * exception, and cancellation returns the last status, which may not be completed.
     */
    private SqlQueryWithResult waitForQuery(String queryId, int maxResults) {
        long timeRemaining = timeoutMillis;
        int tries = 0;
        SqlQueryWithResult sqlQuery = null;
        while (timeRemaining > 0) {
            ThreadUtilities.sleep(pollIntervalMillis);
            Logs.info("Trying to retrieve status of SqlQuery:" + queryId + " from database: #" + tries++);
            sqlQuery = LumaQueryClient.getSqlQueryStatus(queryId, maxResults);
            if (sqlQuery.isSqlQueryCompleted()) {
                return sqlQuery;
            }
            timeRemaining -= pollIntervalMillis;
            if (isCancelled()) {
                return sqlQuery;
            }
        }
        throw new IllegalStateException("Luma SQL query(" + queryId + ") timed out. ");
    }

    /**
     * Protected so a subclass can supply another executor.
     */
    protected ExecutorService createExecutor(int threads) {
        return Executors.newFixedThreadPool(threads);
    }

    /**
     * The task checks the cancelled flag again when it runs, so pages queued before a cancel do
     * not fetch.
     */
    private Future submitPage(String queryId, Consumer<SqlQueryResult<R>> pageConsumer, int pageSize, int offset) {
        if (executor == null || executor.isShutdown()) return null;
        return executor.submit(() -> {
            if (!isCancelled()) {
                SqlQueryResult<R> result = convertResults(LumaQueryClient.fetchResultPage(queryId, pageSize, offset));
                pageConsumer.accept(result);
            }
        });
    }

    /**
     * Sets the flag first so polling and queued tasks see it, then shuts down the executor if one
     * exists; tasks already running are not interrupted.
     */
    public void cancel() {
        cancelled.set(true);
        if(executor == null || executor.isShutdown())
            return;
        executor.shutdown();
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setPollIntervalMillis(int pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Converts each raw element into resultClass through LumaQueryClient.convertValue, then
     * replaces the data list on the same result object and returns that object.
     */
    private SqlQueryResult<R> convertResults(SqlQueryResult<R> result) {
        Logs.info("Search result count: " + result.getCount());
        List<R> data = new ArrayList<>();
        for(Object element : result.getData()) {
            R resultObject = (R)LumaQueryClient.convertValue(element, resultClass);
            data.add(resultObject);
        }
        result.data = data;
        return result;
    }
}
