/*
 * Runs one SQL statement against Luma and passes each converted page of rows to a caller's
 * consumer. In query, a subclass's sendQuery submits the statement and getSqlQueryStatus polls
 * until it completes. The first page is then consumed on the caller's thread, and later pages are
 * fetched on a bounded pool and consumed in offset order. The canceled flag and executorService
 * are shared with the worker tasks and with cancel, which may come from another thread or from a
 * failed page. stopRequested also consults the supplier given to setCancelCheck, so that supplier
 * should be set before searchPaginated.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIUtils;
import com.nordedex.plugins.luma.LumaConfig;
import com.nordedex.plugins.luma.LumaSearchTimeoutException;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The SQL query wrapper that retrieves the result data page by page (which is controlled by the pageSize parameter).
 * <br/>
 * The initial SQL query is sent first; if it has not completed, its status is polled until it does.
 * The first page of the result is then retrieved and processed.
 * If there is more data, the remaining pages (offset = 1*pageSize, 2*pageSize, ...) are retrieved on
 * different threads, and every retrieved page of data is processed independently.
 *
 * @param <R> The result data type
 */
public abstract class LumaSqlQuery<R> {

    protected final String sqlStatement;
    /**
     * Target class for convertJsonData; every raw row of every page is converted to it before it
     * reaches the consumer.
     */
    private final Class<R> resultType;
    protected final boolean limitQuery = false;

    /**
     * Pause in milliseconds before each status poll; it is also the amount each poll adds to the
     * waited total, so time spent in the request is not counted against the budget.
     */
    private int waitBetweenPollsMills = 1000;

    /**
     * Set by cancel and never cleared in this class, so an instance stays stopped at every later
     * checkpoint; worker tasks read it too.
     */
    protected final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * Defaults to never stopping; volatile so that a supplier set on one thread is seen by the
     * query thread.
     */
    private volatile BooleanSupplier cancelCheck = () -> false;
    /**
     * Created for each multi-page search; volatile because cancel may read it from another thread
     * to shut the pool down.
     */
    private volatile ExecutorService executorService;

    public LumaSqlQuery(String sqlStatement, Class<R> resultType) {
        this.sqlStatement = sqlStatement;
        this.resultType = resultType;
    }

    /**
     * Must submit the statement and wait up to the given seconds for completion, returning the
     * query id, its state and, when available, the first page.
     */
    protected abstract SqlQueryWithResult sendQuery(int pageSize, int waitForCompletionTimeoutSeconds) throws LumaAPIServerStatusException;

    public void searchPaginated(int pageSize, Consumer<SqlQueryResult<R>> callback) throws LumaAPIServerStatusException {
        query(callback, pageSize);
    }

    private void query(Consumer<SqlQueryResult<R>> consumer, int pageSize) throws LumaAPIServerStatusException {
        if (pageSize <= 0)
            throw new IllegalArgumentException("The pageSize has to be greater than 0");

        // Checked before any request so that an already canceled query sends nothing.
        if (stopRequested()) {
            return;
        }
        int overallTimeoutSeconds = LumaConfig.getSearchOverallTimeoutSeconds();
        int blockingTimeoutSeconds = LumaConfig.getSearchBlockingTimeoutSeconds();

        SqlQueryWithResult sqlQueryWithResult = sendQuery(pageSize, blockingTimeoutSeconds);
        String sqlQueryId = sqlQueryWithResult.getSqlQueryId();

        if (!sqlQueryWithResult.isSqlQueryCompleted()) {
            // Example: an overall limit of 300 s and a blocking limit of 30 s leave 270,000 ms,
            // about 270 one-second polls; if overall is not above blocking, the budget is zero or
            // less and getSqlQueryStatus throws a timeout without polling.
            long pollBudgetMillis = LumaConfig.isIgnoreTimeout(overallTimeoutSeconds)
                    ? Long.MAX_VALUE
                    : (overallTimeoutSeconds - blockingTimeoutSeconds) * 1000L;
            sqlQueryWithResult = getSqlQueryStatus(sqlQueryId, pageSize, pollBudgetMillis);
        }

        // Polling returns an incomplete result when stopped, so this check must come before the
        // success test, or a cancel would be reported as a failed query.
        if (stopRequested()) {
            return;
        }
        if (!sqlQueryWithResult.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + sqlQueryWithResult.getFailureMessage());
        }

        int totalCount;
        int rowsRetrieved;
        // The first page may arrive with the query response; otherwise it is fetched explicitly at
        // offset 0.
        if (sqlQueryWithResult.hasResult()) {
            SqlQueryResult<R> firstPageResult = convertOriginalSqlQueryResult(sqlQueryWithResult.getSqlQueryResult());
            totalCount = firstPageResult.getCount();
            rowsRetrieved = firstPageResult.getData().size();
            consumer.accept(firstPageResult);
        } else {
            SqlQueryResult<R> fistPageResult = convertOriginalSqlQueryResult(LumaAPIUtils.getSqlQueryResult(sqlQueryId, pageSize, 0));
            totalCount = fistPageResult.getCount();
            rowsRetrieved = fistPageResult.getData().size();
            consumer.accept(fistPageResult);
        }

        // Example: a count of 80 with pageSize 100 ends here, and the first page must then hold
        // all 80 rows.
        if (totalCount <= pageSize) {
            // There is only one page of data
            checkEveryRowWasRetrieved(rowsRetrieved, totalCount);
            return;
        }

        int page = 1;
        int offset = pageSize;
        // Example: 1000 rows with pageSize 100 gives 900/100 = 9, capped at 5 threads; 150 rows
        // gives 50/100 = 0, raised to 1.
        int nThreads = (totalCount - pageSize) / pageSize;
        nThreads = nThreads == 0 ? 1 : Math.min(nThreads, 5);
        executorService = newFixedThreadPool(nThreads);
        // Capacity equals the thread count, so at most nThreads pages are in flight or waiting to
        // be consumed at once.
        BlockingQueue<Future<SqlQueryResult<R>>> futures = new ArrayBlockingQueue<>(nThreads);
        // Offsets run pageSize, 2*pageSize and so on while below totalCount; 250 rows with
        // pageSize 100 submits offsets 100 and 200.
        while (offset < totalCount && !stopRequested()) {
            Future<SqlQueryResult<R>> future = runSqlQueryWithinThread(sqlQueryId, pageSize, offset);
            // A null future means the pool was shut down or rejected the task, and that page is
            // skipped. When the queue is full, the oldest future is consumed first so pages reach
            // the consumer in offset order; add cannot fail because take has just freed a slot.
            if (future != null && !futures.offer(future)) {
                Future<SqlQueryResult<R>> head;
                try {
                    head = futures.take();
                } catch (InterruptedException e) {
                    throw interrupted(e);
                }
                rowsRetrieved += waitForResult(head, consumer);
                futures.add(future);
            }
            page++;
            offset = page * pageSize;
        }
        // Shutdown lets tasks already queued finish but accepts no new ones; the futures still
        // queued are then drained in submission order.
        executorService.shutdown();
        for (Future<SqlQueryResult<R>> future : futures) {
            rowsRetrieved += waitForResult(future, consumer);
        }

        // Not checked after a cancel, because pages skipped or returned as null leave
        // rowsRetrieved short.
        if (!canceled.get()) {
            checkEveryRowWasRetrieved(rowsRetrieved, totalCount);
        }
    }

    /**
     * Blocks on one page, feeds it to the consumer and returns its row count; a null page, from a
     * task that saw canceled, counts as 0. Any failure cancels the whole search before rethrowing,
     * so the remaining tasks return null instead of calling Luma.
     */
    private int waitForResult(Future<SqlQueryResult<R>> future, Consumer<SqlQueryResult<R>> consumer)
            throws LumaAPIServerStatusException {
        int rowsRetrieved = 0;
        try {
            // Once stopped, pending pages are not awaited; the drain loop in query continues, but
            // each call returns 0.
            if (stopRequested()) {
                return 0;
            }
            SqlQueryResult<R> pageResult = future.get();
            if (pageResult != null) {
                rowsRetrieved = pageResult.getData().size();
                consumer.accept(pageResult);
            }
        } catch (InterruptedException e) {
            throw interrupted(e);
        } catch (RuntimeException e) {
            cancel();
            throw e;
        } catch (ExecutionException e) {
            cancel();
            // Unwraps the worker's exception so callers see the same LumaAPIServerStatusException
            // or runtime exception that a fetch on this thread would throw; any other cause is
            // wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof LumaAPIServerStatusException) {
                throw (LumaAPIServerStatusException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Failed to retrieve Luma search results", cause != null ? cause : e);
        }
        return rowsRetrieved;
    }

    /**
     * Restores the interrupt flag that the blocking call cleared, so callers can still see it, and
     * cancels the outstanding pages.
     */
    private IllegalStateException interrupted(InterruptedException e) {
        cancel();
        Thread.currentThread().interrupt();
        return new IllegalStateException("Interrupted while retrieving Luma search results", e);
    }

    /**
     * Example: a reported count of 250 with pages of 100, 100 and 40 rows gives 240, which fails
     * here.
     */
    private static void checkEveryRowWasRetrieved(int rowsRetrieved, int totalCount) {
        if (rowsRetrieved != totalCount) {
            throw new IllegalStateException("Luma returned " + rowsRetrieved + " of " + totalCount + " search results");
        }
    }

    /**
     * Sleeps before each request because the initial blocking call has just reported the query as
     * incomplete. Returns the first completed status, or the latest incomplete one once a stop is
     * requested; running out of budget throws LumaSearchTimeoutException.
     */
    private SqlQueryWithResult getSqlQueryStatus(String sqlQueryId, int pageSize, long pollBudgetMillis)
                throws LumaAPIServerStatusException {
        long waited = 0L;
        int retries = 0;
        SqlQueryWithResult sqlQueryWithResult = null;
        while (waited < pollBudgetMillis) {
            ThreadUtilities.sleep(waitBetweenPollsMills);

            // retries starts at 0 and is used only in this log line.
            Logs.info("Trying to retrieve status of SqlQuery:" + sqlQueryId + " from database: #" + (retries++));
            sqlQueryWithResult = LumaAPIUtils.getSqlQueryStatus(sqlQueryId, pageSize);
            if (sqlQueryWithResult.isSqlQueryCompleted()) {
                return sqlQueryWithResult;
            }

            waited += waitBetweenPollsMills;
            if (stopRequested()) {
                return sqlQueryWithResult;
            }
        }
        throw new LumaSearchTimeoutException("Luma SQL query(" + sqlQueryId + ") timed out.");
    }

    /**
     * Overridable factory for the page pool; query and cancel shut down whatever service it
     * returns.
     */
    protected ExecutorService newFixedThreadPool(int nThreads) {
        return Executors.newFixedThreadPool(nThreads);
    }

    /**
     * Returns null instead of a future when the pool is missing, already shut down or rejects the
     * task, as happens after cancel; query treats null as a skipped page.
     */
    private Future<SqlQueryResult<R>> runSqlQueryWithinThread(String sqlQueryId, int pageSize, int offset) {
        ExecutorService currentExecutorService = executorService;
        if (currentExecutorService != null && !currentExecutorService.isShutdown()) {
            try {
                return currentExecutorService.submit(() -> {
                    // Tasks queued before a cancel still run after shutdown, so each one checks
                    // the flag again and skips its request.
                    if (canceled.get()) {
                        return null;
                    }
                    SqlQueryResult<R> pageResult = convertOriginalSqlQueryResult(
                            LumaAPIUtils.getSqlQueryResult(sqlQueryId, pageSize, offset)
                    );
                    return pageResult;
                });
            } catch (RejectedExecutionException rejected) {
                return null;
            }
        }
        return null;
    }

    /**
     * Can be called repeatedly and from another thread; shutdown lets requests already running
     * finish rather than interrupting them.
     */
    public void cancel() {
        canceled.set(true);
        ExecutorService currentExecutorService = executorService;
        if (currentExecutorService != null && !currentExecutorService.isShutdown()) {
            currentExecutorService.shutdown();
        }
    }

    public void setCancelCheck(BooleanSupplier cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    /**
     * Used as a checkpoint between steps; a true cancelCheck is stored through cancel, so later
     * checks and the worker tasks see it without calling the supplier again.
     */
    public boolean stopRequested() {
        if (canceled.get()) {
            return true;
        }
        if (cancelCheck.getAsBoolean()) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Converts every raw row of the given result to the result type and stores the converted rows as its data.
     * @param result The result as returned by Luma
     * @return The same result holding the converted data
     */
    private SqlQueryResult<R> convertOriginalSqlQueryResult(SqlQueryResult<R> result) {
        Logs.info("Search result count: " + result.getCount());

        List<R> data = new ArrayList<>();
        for (Object row : result.getData()) {
            data.add(LumaAPIUtils.convertJsonData(row, resultType));
        }
        result.data = data;
        return result;
    }

    /**
     * Wraps each string in double quotes and doubles any embedded quote; for example, [a, b"c]
     * gives ("a","b""c"), and an empty list gives ().
     */
    public static String asSqlList(List<String> list) {
        return "(" + String.join(",", list.stream().map(s -> "\"" + s.replace("\"", "\"\"") + "\"").toList()) + ")";
    }
}
