package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIService;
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
 * Abstract base class that encapsulates the lifecycle of fetching results of an SQL query through
 * {@link LumaAPIService}.
 * <p>
 * A concrete implementation defines how the query is started. Once the query has been started the class
 * provided here polls the server until the query completes, pages through the results, fetches the
 * remaining pages in parallel on a thread pool, and delivers each page to a caller provided consumer.
 *
 * @param <R> The type of the individual records returned by the query.
 */
public abstract class AbstractSqlQueryRetriever<R> {


    /**
     * Passed to the server when a query is started or continued, next to the page size chosen by
     * the caller.
     */
    protected static final int DEFAULT_PAGE_SIZE = 55;

    /**
     * Name of the query that this retriever executes.
     */
    protected final String queryName;
    /**
     * Java class used to convert every returned record to type {@code R}.
     */
    private final Class<R> resultClass;
    protected final boolean cancelOnFailure = false;
    /**
     * Maximum amount of time to wait for the query to finish before giving up.
     */
    private int timeoutMillis = 300000;
    /**
     * Controls how frequently the retriever should poll the server for query completion.
     */
    private int pollIntervalMillis = 1000;
    /**
     * Keeps track whether the retrieval should be cancelled.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Executor used to fetch the remaining pages in parallel; created once the first page shows that there are
     * more records than the page size.
     */
    private ExecutorService executor;

    public AbstractSqlQueryRetriever(String queryName, Class<R> resultClass) {
        this.queryName = queryName;
        this.resultClass = resultClass;
    }

    /**
     * Submitting the saved query to the database.
     *
     * @param pageSize the size of pageSize
     * @return a saved query with result
     */
    protected abstract SqlQueryWithResult createQuery(int pageSize) throws LumaAPIServerStatusException;

    /**
     * With Integer.MAX_VALUE as the page size, the count can never exceed it, so the whole result
     * is delivered as a single page and copied into the returned result.
     */
    public SqlQueryResult<R> fetchAll() throws LumaAPIServerStatusException {
        SqlQueryResult<R> rSqlQueryResult = new SqlQueryResult<>();
        runQuery(rSqlQueryResult::copyFrom, Integer.MAX_VALUE);
        return rSqlQueryResult;
    }

    /**
     * Pages after the first one are delivered from pool threads, so the callback may run
     * concurrently and in any order.
     */
    public void fetchPages(int pageSize, Consumer<SqlQueryResult<R>> resultCallback) throws LumaAPIServerStatusException {
        runQuery(resultCallback, pageSize);
    }

    /**
     * Executes the full query lifecycle:
     * <ol>
     *     <li>Submit the query to the server.</li>
     *     <li>Poll for completion if the query didn't finish immediately.</li>
     *     <li>Fetch the first page.</li>
     *     <li>If there are more records, fan out additional page requests over a limited thread pool.</li>
     * </ol>
     * Each retrieved page is delivered to the provided callback via {@code resultCallback}.
     *
     * @param resultCallback Consumer invoked for every page (including the first page).
     * @param pageSize       Number of records per page.
     * @throws LumaAPIServerStatusException If the server reports an error while submitting or fetching the query.
     */
    private void runQuery(Consumer<SqlQueryResult<R>> resultCallback, int pageSize) throws LumaAPIServerStatusException {
        // A page size of zero would make the offset loop never advance.
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }
        if (isCancelled()) {
            return;
        }
        // Step 1: kick off the query and capture the identifier returned by the server.
        SqlQueryWithResult queryWithResult = createQuery(pageSize);
        String sqlQueryId = queryWithResult.getSqlQueryId();
        // Step 2: wait until the query has finished executing before we try to retrieve any pages.
        if (!queryWithResult.isSqlQueryCompleted()) {
            // If the wait returns early because of cancellation, the status is not completed, so
            // the success check below is likely to throw.
            queryWithResult = waitForQuery(sqlQueryId, pageSize);
        }
        if (!queryWithResult.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + queryWithResult.getFailureMessage());
        }

        int count;
        int offset = 0;
        // Step 3: fetch the very first page (which may already contain everything if the total
        // number of records is less than or equal to the page size).
        if (queryWithResult.hasResult()) {
            SqlQueryResult sqlQueryResult = loadResultObjects((SqlQueryResult<R>) queryWithResult.getSqlQueryResult());
            count = sqlQueryResult.getCount();
            resultCallback.accept(sqlQueryResult);
        } else {
            SqlQueryResult sqlQueryResult = loadResultObjects((SqlQueryResult<R>) LumaAPIService.getSqlQueryResult(sqlQueryId, pageSize, offset));
            count = sqlQueryResult.getCount();
            resultCallback.accept(sqlQueryResult);
        }

        // For example, a count of 40 with a page size of 50 needs no further requests.
        if (count <= pageSize) {
            // We have already received all of the records that the query is capable of returning.
            return;
        }
        int startPageIndexToFetch = 1;
        offset = startPageIndexToFetch * pageSize;
        // Step 4: calculate how many additional pages we need to download and prepare the executor.
        int numberOfRemainingPages = (count - pageSize) / pageSize;
        int updatedCapacity = numberOfRemainingPages == 0 ? 1 : Math.min(numberOfRemainingPages, 5);
        executor = createExecutor(updatedCapacity);
        List<Future> futures = new ArrayList<>();
        // Step 5: schedule a task for each remaining page.
        for (; offset < count && !isCancelled(); offset = startPageIndexToFetch * pageSize) {
            Future future = submitPageTask(sqlQueryId, resultCallback, pageSize, offset);
            if (future != null) {
                futures.add(future);
            }
            startPageIndexToFetch++;
        }
        // Shutdown stops new tasks from being accepted, but tasks already submitted still run to
        // completion.
        executor.shutdown();
        try {
            // Step 6: wait for all pages to finish (or fail).
            for (Future future : futures) {
                // The first failing or hour-long page cancels the whole retrieval, so later pages
                // that have not started yet are skipped.
                future.get(1, TimeUnit.HOURS);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            cancel();
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Polls the server until the given SQL query is marked as completed or the timeout is exceeded.
     *
     * @param sqlQueryId identifier returned when the query was created.
     * @param pageSize   the requested page size (sent along with follow up status calls).
     * @return The {@link SqlQueryWithResult} that indicates the query finished, or the last status if the retrieval
     * was cancelled.
     * @throws LumaAPIServerStatusException If the server reports an error while status is being fetched.
     */
    private SqlQueryWithResult waitForQuery(String sqlQueryId, int pageSize) throws LumaAPIServerStatusException {
        SqlQueryWithResult sqlQueryWithResult = null;
        long elapsed = 0;
        int index = 0;
        // Elapsed time counts only the poll intervals, not the time the requests take, so the real
        // wait can be longer than timeoutMillis.
        while (elapsed < timeoutMillis) {
            // Wait the poll interval between status checks.
            ThreadUtilities.sleep(pollIntervalMillis);
            Logs.info("Trying to retrieve status of SqlQuery:" + sqlQueryId + " from database: #" + (index++));
            sqlQueryWithResult = LumaAPIService.getSqlQueryStatus(sqlQueryId, pageSize);
            if (sqlQueryWithResult.isSqlQueryCompleted()) {
                return sqlQueryWithResult;
            }
            elapsed += pollIntervalMillis;
            if (isCancelled()) {
                return sqlQueryWithResult;
            }
        }
        throw new IllegalStateException("Luma SQL query(" + sqlQueryId + ") timed out. ");
    }

    /**
     * Factory method used to create the thread pool for page retrieval.
     *
     * @param capacity the number of worker threads that should be used.
     * @return an {@link ExecutorService} configured with a fixed size thread pool.
     */
    protected ExecutorService createExecutor(int capacity) {
        return Executors.newFixedThreadPool(capacity);
    }

    /**
     * Submits a task that downloads a single page and hands it to {@code resultCallback}.
     *
     * @param queryId        saved query identifier.
     * @param resultCallback callback the page is delivered to.
     * @param pageSize       the size of the page.
     * @param currOffset     offset (in records) from the start of the dataset.
     * @return the {@link Future} representing the scheduled task, or {@code null} if the executor has been shut down.
     */
    private Future submitPageTask(String queryId, Consumer<SqlQueryResult<R>> resultCallback, int pageSize, int currOffset) {
        // Returns null once cancel() has shut the executor down, so no more pages are queued.
        if (executor == null || executor.isShutdown()) {
            return null;
        }
        return executor.submit(() -> {
            if (isCancelled()) {
                return;
            }
            SqlQueryResult<R> page = null;
            try {
                page = (SqlQueryResult<R>) LumaAPIService.getSqlQueryResult(queryId, pageSize, currOffset);
            } catch (LumaAPIServerStatusException e) {
                // The checked exception is wrapped so that it can leave the task; it surfaces as
                // an ExecutionException from future.get.
                throw new RuntimeException(e.getMessage(), e);
            }
            SqlQueryResult loadedResults = loadResultObjects(page);
            resultCallback.accept(loadedResults);
        });
    }

    /**
     * Requests cancellation of any in-flight retrieval operations.
     */
    public void cancel() {
        // The flag is set before the shutdown, so tasks that have not started yet see it and
        // return without fetching.
        cancelled.set(true);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * Override the timeout (in milliseconds) used while waiting for the query to finish.
     *
     * @param timeoutMillis maximum number of milliseconds to wait.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Override the polling interval used while waiting for the query to transition to a completed state.
     *
     * @param pollIntervalMillis amount of milliseconds to wait between poll attempts.
     */
    public void setPollIntervalMillis(int pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Converts the raw records of the result into objects of type {@code R}.
     */
    private SqlQueryResult<R> loadResultObjects(SqlQueryResult<R> rawSqlQueryResult) {
        Logs.info("Search result count: " + rawSqlQueryResult.getCount());
        List<R> sequences = new ArrayList<>();
        for (Object rawSequence : rawSqlQueryResult.getData()) {
            sequences.add(LumaAPIService.convertValue(rawSequence, resultClass));
        }
        rawSqlQueryResult.data = sequences;
        return rawSqlQueryResult;
    }

    
}
