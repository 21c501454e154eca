/*
 * Runs one SQL query on Luma and passes its rows, converted to R, to a consumer page by page.
 * runQuery starts the query with the first page inline and polls until it completes if needed. It
 * hands the first page to the consumer on the calling thread, then fetches the remaining pages on
 * a fixed pool of one to five threads and waits for them all. The cancelled flag is shared by the
 * caller, the polling loop and the page tasks. With more than one thread, the consumer can be
 * called concurrently and pages can arrive in any order.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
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

public class SqlQueryFetcher<R> {

    /**
     * The SQL query to run
     */
    private final String query;

    private final Class<R> resultClass;

    private final boolean useCache = false;

    /**
     * Total polling budget for waitForCompletion, counted only in sleep intervals;
     * pollIntervalMillis is the sleep before each status request.
     */
    private int timeoutMillis = 60000;
    private int pollIntervalMillis = 1000;
    // Set once the fetch has been cancelled
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Passed to addSqlQuery2 as waitForCompletionTimeout.
     */
    private static final int WAIT_FOR_COMPLETION_TIMEOUT = 15;

    /**
     * Created in runQuery only when more than one page is needed; cancel shuts it down.
     */
    private ExecutorService executor;

    public SqlQueryFetcher(String query, Class<R> resultClass) {
        this.query = query;
        this.resultClass = resultClass;
    }

    /**
     * Fetch the entire set of data that are associated with the current SQL query in Luma
     * @return a SqlQueryResult object that contains all data records
     */
    public SqlQueryResult<R> fetchAll() {
        final SqlQueryResult<R> result = new SqlQueryResult<>();
        // With pageSize Integer.MAX_VALUE the count can never exceed the page size, so runQuery
        // returns after the first page, and copyFrom fills result with all rows.
        runQuery(result::copyFrom, Integer.MAX_VALUE);
        return result;
    }

    /**
     * Fetch the data that are associated with the current SQL query in Luma page by page,
     * passing each page to the given handler
     */
    public void fetchPages(int pageSize, Consumer<SqlQueryResult<R>> resultHandler) {
        runQuery(resultHandler, pageSize);
    }

    /**
     * Run a given SQL query in Luma
     * @param resultHandler a consumer that consumes the result
     */
    private void runQuery(
            Consumer<SqlQueryResult<R>> resultHandler,
            int pageSize) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }

        if (isCancelled()) {
            return;
        }

        // The first page, of pageSize rows, is requested together with the query.
        SqlQueryWithResult addSqlQueryResult = LumaApi.addSqlQuery2(query, false,
                SqlQueryFetcher.WAIT_FOR_COMPLETION_TIMEOUT,
                pageSize);
        String sqlQueryId = addSqlQueryResult.getSqlQueryId();
        // If the query is not done yet, it is polled by id; the polled result also carries the
        // first page of rows.
        if (!addSqlQueryResult.isSqlQueryCompleted()) {
            addSqlQueryResult = waitForCompletion(sqlQueryId, pageSize);
        }
        if (!addSqlQueryResult.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + addSqlQueryResult.getFailureMessage());
        }

        int totalNumber;
        // If the first page was not returned inline, it is fetched over REST starting at skip 0.
        if (addSqlQueryResult.hasResult()) {
            SqlQueryResult<R> queryResult = convertResults(addSqlQueryResult.getSqlQueryResult());
            totalNumber = queryResult.getCount();
            resultHandler.accept(queryResult);
        } else {
            SqlQueryResult<R> queryResult = convertResults(LumaApi.getSqlQueryData(sqlQueryId, pageSize, 0));
            totalNumber = queryResult.getCount();
            resultHandler.accept(queryResult);
        }

        // A count that fits in one page needs no thread pool.
        if (totalNumber <= pageSize) {
            return;
        }

        int i = 1;
        int skip = pageSize;
        // For example, count 1050 and pageSize 100 give (1050-100)/100 = 9 threads, capped at 5.
        // Count 150 gives 50/100 = 0, raised to 1.
        int pools = (totalNumber - pageSize) / pageSize;
        pools = pools == 0 ? 1 : pools > 5 ? 5 : pools;
        executor = newThreadPool(pools);
        List<Future> futures = new ArrayList<>();
        // skip goes pageSize, 2*pageSize and so on while below the count. For count 1050 and
        // pageSize 100 it submits skips 100 to 1000, ten tasks.
        while (skip < totalNumber) {
            if (isCancelled()) {
                break;
            }

            Future future = submitPage(sqlQueryId, resultHandler, pageSize, skip);
            if (future != null) {
                futures.add(future);
            }
            skip = ++i * pageSize;
        }

        // Shutdown stops new submissions but lets queued tasks run. Each future is then awaited
        // for up to an hour. The first failure or timeout cancels the remaining work and is
        // rethrown as IllegalStateException.
        executor.shutdown();
        try {
            for (final Future future: futures) {
                future.get(1, TimeUnit.HOURS);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            cancel();
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private SqlQueryWithResult waitForCompletion(String sqlQueryId, int pageSize) {
        long elapsedTime = 0;
        int numberOfTry = 0;
        SqlQueryWithResult result = null;

        // Sleeps before every poll, so the first status request comes one interval after
        // submission. With the defaults that is at most 60 requests.
        while (elapsedTime < timeoutMillis) {
            ThreadUtilities.sleep(pollIntervalMillis);
            Logs.info("Trying to retrieve status of SqlQuery:" + sqlQueryId + " from database: #" + numberOfTry++);
            result = LumaApi.getSqlQuery(sqlQueryId, pageSize);
            if (result.isSqlQueryCompleted()) {
                break;
            }
            elapsedTime += pollIntervalMillis;
            // On cancellation, the last polled result is returned even when the query has not
            // completed.
            if (isCancelled()) {
                return result;
            }
        }
        if (result != null && result.isSqlQueryCompleted()) {
            return result;
        } else {
            throw new IllegalStateException("Luma SQL query(" + sqlQueryId + ") timed out. ");
        }
    }

    private ExecutorService newThreadPool(int style) {
        return Executors.newFixedThreadPool(style);
    }

    /**
     * Submit a given page to retrieve the next batch of result data
     *
     * @param resultHandler a consumer that consumes the result
     * @param pageSize      the page size
     * @param skip          the skip point
     * @return the future of the submitted task, or null if the executor is not running
     */
    private Future submitPage(
            String sqlQueryId,
            Consumer<SqlQueryResult<R>> resultHandler,
            int pageSize,
            int skip) {
        // Returns null once the executor is shut down, for example after cancel, so runQuery stops
        // collecting futures.
        if (executor == null || executor.isShutdown()) {
            return null;
        }
        Future taskFuture = executor.submit(() -> {
            // Checked again when the task actually runs, because a task may still be queued when
            // cancel is called.
            if (!isCancelled()) {
                SqlQueryResult<R> queryResult =
                        convertResults(LumaApi.getSqlQueryData(sqlQueryId, pageSize, skip));
                resultHandler.accept(queryResult);
            }
        });

        return taskFuture;
    }

    public void cancel() {
        this.cancelled.set(true);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setPollIntervalMillis(int pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }

    public boolean isCancelled() {
        return this.cancelled.get();
    }

    /**
     * Replaces the raw rows of the given result with R objects converted by LumaApi.convertJson,
     * and returns the same object, changed in place.
     */
    private SqlQueryResult<R> convertResults(SqlQueryResult<R> sqlQueryResult) {
        Logs.info("Search result count: " + sqlQueryResult.getCount());
        List<R> records = new ArrayList<>();
        for (Object row : sqlQueryResult.getData()) {
            R dataRow = LumaApi.convertJson(row, resultClass);
            records.add(dataRow);
        }
        sqlQueryResult.data = records;
        return sqlQueryResult;
    }
}
