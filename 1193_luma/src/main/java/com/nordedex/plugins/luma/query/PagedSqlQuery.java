/*
 * Fetches every page of a paged Luma SQL query and hands each page to a consumer. retrieve sends
 * the first request through the subclass's fetchPage with a short wait, then polls the query
 * status until it completes or the total timeout runs out. It delivers page one and fetches the
 * remaining pages on a small thread pool, consuming them in the order they were submitted. A
 * shared cancelled flag stops polling, submission and consumption; cancel sets it, and so does
 * shouldStop on logout or when the cancel check fires. A final check compares the delivered rows
 * with the count reported on page one.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApiQueries;
import com.nordedex.plugins.luma.LumaSearchTimeoutException;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.LumaSettings;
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
 * This simplifies the process of retrieving all pages of a paged SQL query.
 * It takes care of assigning SQL query ids after the first request returns, checks if the call to the API
 * is still in progress and waits until it can send requests for actual data.
 *
 * @param <R> the result object that describes the data fetched from Luma by this query.
 */
public abstract class PagedSqlQuery<R> {
    private final Class<R> resultClass;

    /**
     * Shared between the calling thread and the pool tasks. Once true it stays true, and each task
     * checks it before fetching.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Volatile because setCancelCheck may be called from a different thread than the one running
     * retrieve; the default never asks to stop.
     */
    private volatile BooleanSupplier cancelCheck = () -> false;

    private int pollIntervalMillis = 1000;
    /**
     * Created only when more than one page is needed, and volatile so that cancel on another
     * thread sees the current pool.
     */
    private volatile ExecutorService executor;

    protected final boolean disabled = false;
    protected final String queryText;

    public PagedSqlQuery(String queryText, Class<R> resultClass) {
        this.queryText = queryText;
        this.resultClass = resultClass;
    }

    public void retrieve(int pageSize, Consumer<SqlQueryResult<R>> onNextPage) throws LumaAPIServerStatusException {
        retrieveAllPages(onNextPage, pageSize);
    }

    protected abstract SqlQueryWithResult fetchPage(int pageSize, int timeout) throws LumaAPIServerStatusException;

    private void retrieveAllPages(Consumer<SqlQueryResult<R>> onNextPage, int pageSize) throws LumaAPIServerStatusException {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }
        if (shouldStop()) {
            return;
        }

        SqlQueryResult<R> firstPageResult;

        // Both timeouts are multiplied by 1000 below, so they are treated as seconds.
        int totalTimeout = LumaSettings.getSearchTimeout();
        int waitTimeout = LumaSettings.getInitialWaitTimeout();
        SqlQueryWithResult waitResult = fetchPage(pageSize, waitTimeout);
        String queryID = waitResult.getSqlQueryId();

        if (!waitResult.isSqlQueryCompleted()) {
            // For example, a 60 second total and a 10 second initial wait leave 50,000 ms, about
            // 50 polls at the 1000 ms interval. A no-timeout setting becomes Long.MAX_VALUE, so
            // polling ends only on completion or stop.
            long maxWaitMillis = LumaSettings.isNoTimeout(totalTimeout) ? Long.MAX_VALUE : (totalTimeout - waitTimeout) * 1000L;
            waitResult = waitForCompletion(queryID, pageSize, maxWaitMillis);
        }

        // waitForCompletion returns an incomplete result when stopped, so this check must come
        // before the success test.
        if (shouldStop()) {
            return;
        }

        if (!waitResult.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + waitResult.getFailureMessage());
        }

        int totalExpected;
        int totalReported;

        // The completed status may already carry the first page; otherwise page one is fetched
        // from offset 0.
        if (waitResult.hasResult()) {
            firstPageResult = convertResults(waitResult.getSqlQueryResult());
            totalExpected = firstPageResult.getCount();
            totalReported = firstPageResult.getData().size();
            onNextPage.accept(firstPageResult);
        } else {
            firstPageResult = convertResults(LumaApiQueries.fetchResultPage(queryID, pageSize, 0));
            totalExpected = firstPageResult.getCount();
            totalReported = firstPageResult.getData().size();
            onNextPage.accept(firstPageResult);
        }

        // Here one page holds everything, for example 4 rows with pageSize 5, so the counts are
        // checked and no pool is created.
        if (totalExpected <= pageSize) {
            verifyCounts(totalReported, totalExpected);
            return;
        }

        int nextPageOffset = pageSize;
        // Integer division leaves out the partial page. With 23 rows and pageSize 5 it gives
        // (23-5)/5 = 3, though offsets 5, 10, 15 and 20 remain, so the pool gets 3 threads. With 7
        // rows it gives 0 and parallelism falls back to 1; it never exceeds 5.
        int remainingPageCount = (totalExpected - pageSize) / pageSize;
        int parallelism = remainingPageCount == 0 ? 1 : Math.min(remainingPageCount, 5);
        executor = createExecutor(parallelism);
        // Holds at most parallelism pages in flight and is FIFO, so pages reach onNextPage in
        // offset order.
        BlockingQueue<Future<SqlQueryResult<R>>> futures = new ArrayBlockingQueue<>(parallelism);
        while (nextPageOffset < totalExpected && !shouldStop()) {
            Future<SqlQueryResult<R>> pageFuture = submitPage(queryID, pageSize, nextPageOffset);
            // A null future means the pool was shut down by cancel; the offset still advances and
            // the loop ends at the next shouldStop check. While the queue has room, a new page
            // just joins it. Otherwise the oldest page is awaited and consumed to free a slot.
            // With 23 rows, pageSize 5 and 3 slots, offsets 5, 10 and 15 fill the queue, and
            // offset 20 waits for 5 before taking its place.
            if (pageFuture == null || futures.offer(pageFuture)) {
                nextPageOffset += pageSize;
                continue;
            }

            Future<SqlQueryResult<R>> completedFuture;
            try {
                completedFuture = futures.take();
            } catch (InterruptedException e) {
                throw handleInterrupt(e);
            }
            totalReported += awaitAndConsume(completedFuture, onNextPage);
            futures.add(pageFuture);
            nextPageOffset += pageSize;
        }

        // Shutdown lets tasks already submitted finish but rejects new ones; the pages still
        // queued are then consumed in order.
        executor.shutdown();
        for (Future<SqlQueryResult<R>> future : futures) {
            totalReported += awaitAndConsume(future, onNextPage);
        }

        // After a cancel, pages are dropped on purpose, so a count mismatch would not show that
        // Luma returned too few rows.
        if (!cancelled.get()) {
            verifyCounts(totalReported, totalExpected);
        }
    }

    /**
     * Returns the number of rows delivered. It returns 0 without waiting once stopping, and 0 for
     * a null result from a task that saw the cancelled flag. Any failure cancels the remaining
     * pages and then rethrows: an ExecutionException is unwrapped to its
     * LumaAPIServerStatusException or RuntimeException cause, and any other cause is wrapped in
     * IllegalStateException.
     */
    private int awaitAndConsume(Future<SqlQueryResult<R>> future, Consumer<SqlQueryResult<R>> onNextPage) throws LumaAPIServerStatusException {
        try {
            if (shouldStop()) {
                return 0;
            }
            SqlQueryResult<R> result = future.get();
            if (result != null) {
                int size = result.getData().size();
                onNextPage.accept(result);
                return size;
            }
            return 0;
        } catch (InterruptedException e) {
            throw handleInterrupt(e);
        } catch (RuntimeException e) {
            cancel();
            throw e;
        } catch (ExecutionException e) {
            cancel();
            Throwable cause = e.getCause();
            if (cause instanceof LumaAPIServerStatusException) {
                throw (LumaAPIServerStatusException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Failed to retrieve Luma search results", cause != null ? cause : e);
        }
    }

    /**
     * Restores the interrupt status that catching InterruptedException cleared. It returns the
     * exception so the caller can throw it, which lets the compiler see that the path ends.
     */
    private IllegalStateException handleInterrupt(InterruptedException e) {
        cancel();
        Thread.currentThread().interrupt();
        return new IllegalStateException("Interrupted while retrieving Luma search results", e);
    }

    private static void verifyCounts(int totalReported, int totalExpected) {
        if (totalReported != totalExpected) {
            throw new IllegalStateException("Luma returned " + totalReported + " of " + totalExpected + " search results");
        }
    }

    /**
     * Sleeps before each status request, so the first poll comes one interval after the initial
     * wait. Returns the completed status, or the last incomplete one if stopped. Throws
     * LumaSearchTimeoutException once the waited time reaches maxWaitMillis, and at once if
     * maxWaitMillis is zero or less.
     */
    private SqlQueryWithResult waitForCompletion(String queryId, int pageSize, long maxWaitMillis) throws LumaAPIServerStatusException {
        SqlQueryWithResult result = null;
        long waitedMillis = 0;
        int attempt = 0;
        while (waitedMillis < maxWaitMillis) {
            ThreadUtilities.sleep(pollIntervalMillis);

            Logs.info("Trying to retrieve status of SqlQuery:" + queryId + " from database: #" + (attempt++));

            result = LumaApiQueries.fetchQueryStatus(queryId, pageSize);
            if (result.isSqlQueryCompleted()) {
                return result;
            }
            waitedMillis += pollIntervalMillis;
            if (shouldStop()) {
                return result;
            }
        }
        throw new LumaSearchTimeoutException("Luma SQL query(" + queryId +") timed out.");
    }

    /**
     * Protected so a subclass can supply its own pool for the given thread count.
     */
    protected ExecutorService createExecutor(int parallelism) {
        return Executors.newFixedThreadPool(parallelism);
    }

    /**
     * Returns null instead of a future when there is no pool, when the pool is shut down, or when
     * it rejects the task; the page loop treats null as a skipped page.
     */
    private Future<SqlQueryResult<R>> submitPage(String queryId, int pageSize, int startIndex) {
        ExecutorService currentExecutor = executor;
        if (currentExecutor == null || currentExecutor.isShutdown()) {
            return null;
        }
        try {
            return currentExecutor.submit(() -> {
                if (cancelled.get()) {
                    return null;
                }
                return convertResults(LumaApiQueries.fetchResultPage(queryId, pageSize, startIndex));
            });
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /**
     * May be called from a listener thread. It sets the flag and shuts the pool down so no new
     * pages are submitted, and queued tasks return null when they start.
     */
    public void cancel() {
        cancelled.set(true);
        ExecutorService currentExecutor = executor;
        if (currentExecutor != null && !currentExecutor.isShutdown()) {
            currentExecutor.shutdown();
        }
    }

    public void setCancelCheck(BooleanSupplier cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    /**
     * Has side effects: a logout or a positive cancel check calls cancel, so later calls return
     * true from the flag alone.
     */
    public boolean shouldStop() {
        if (cancelled.get()) {
            return true;
        }
        if (!LumaService.isLoggedIn() || cancelCheck.getAsBoolean()) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Replaces the result's data list in place, passing each element through
     * LumaApiQueries.convertResult for resultClass, and returns the same object.
     */
    private SqlQueryResult<R> convertResults(SqlQueryResult<R> apiSearchResult) {
        Logs.info("Search result count: " + apiSearchResult.getCount());
        List<R> newData = new ArrayList<>();
        for (R r : apiSearchResult.getData()) {
            newData.add(LumaApiQueries.convertResult(r, resultClass));
        }

        apiSearchResult.data = newData;
        return apiSearchResult;
    }

    /**
     * Wraps each string in double quotes and joins them into a list in parentheses: [a, b] gives
     * ("a","b"), and an empty list gives ().
     */
    public static String quoteAndJoin(List<String> strings) {
        return "(" + String.join(",", strings.stream().map(s -> "\"" + s + "\"").toList()) + ")";
    }
}
