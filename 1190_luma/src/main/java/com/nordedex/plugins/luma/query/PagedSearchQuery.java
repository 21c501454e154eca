package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.LumaSearchTimeoutException;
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
 * Base class for Luma queries. Paginates queries, handles cancellations,
 * and fetches and adapts the data.
 */
public abstract class PagedSearchQuery<R> {
    protected final String queryName;
    private final Class<R> resultClass;
    protected final boolean allowPartial = false;
    /**
     * Poll interval for waitForQuery; elapsed time is counted in these steps, not measured by the
     * clock.
     */
    private int pollIntervalMs = 1_000;

    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Checked on every isCancelled call; a true result cancels the query for good.
     */
    private volatile BooleanSupplier cancelCondition = () -> false;
    /**
     * Created only once more than one page is needed, so it stays null for single-page results.
     */
    private volatile ExecutorService executor;

    public PagedSearchQuery(String queryName, Class<R> resultClass) {
        this.queryName = queryName;
        this.resultClass = resultClass;
    }

    /**
     * Delegate the fetching of the first page to the Luma API Retrieve that one
     * and decide if there are multiple pages that need to be fetched. If there
     * are more pages, the iteration and preemption will be handled in
     * retrievePages.
     */
    protected abstract SqlQueryWithResult fetchPage(int pageSize, int pageTimeout) throws LumaAPIServerStatusException;

    /**
     * Main entry point for the paged query. Fetches data from Luma in chunks,
     * processing each chunk as it arrives.
     */
    public void retrieve(int pageSize, Consumer<SqlQueryResult<R>> handler) throws LumaAPIServerStatusException {
        retrievePages(handler, pageSize);
    }

    /**
     * Fetches and processes pages of results from Luma. First fetches with an
     * initial timeout. If incomplete, polls for results using persisted query
     * with a longer timeout. Then fetches remaining pages in parallel using
     * multiple threads. Each page is processed in order as it arrives. Validates
     * data at the end.
     */
    private void retrievePages(Consumer<SqlQueryResult<R>> consumer, int pageSize) throws LumaAPIServerStatusException {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }

        // Cancellation is checked before any server call, so a cancelled query makes no request.
        if (isCancelled()) return;

        int overallTimeoutSeconds = LumaSettings.getSearchOverallTimeoutSeconds();
        int initialBlockTimeoutSeconds = LumaSettings.getSearchBlockingTimeoutSeconds();

        //if the query execution exceeds the timeout an SqlQuery from the server is returned to track the search
        SqlQueryWithResult firstPageResult = fetchPage(pageSize, initialBlockTimeoutSeconds);

        String queryId = firstPageResult.getSqlQueryId();

        if(!firstPageResult.isSqlQueryCompleted()) {
            // The query exceeded the time limit; poll its status until it completes or the remaining time runs out.
            long admittedDelayMillis = LumaSettings.isDisabled(overallTimeoutSeconds) ? Long.MAX_VALUE : (overallTimeoutSeconds - initialBlockTimeoutSeconds) * 1000L;
            firstPageResult = waitForQuery(queryId, pageSize, admittedDelayMillis);
        }

        if (isCancelled()) return;

        // A cancelled wait can return an incomplete status, so cancellation is checked first to
        // return quietly instead of throwing.
        if (!firstPageResult.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + firstPageResult.getFailureMessage());
        }

        int totalCount = 0;
        int retrievedCount = 0;

        // If the first result holds no data, the first page is retrieved via the SqlQueryData API call
        if (firstPageResult.hasResult()) {
            SqlQueryResult<R> sqlQueryResult = convertResults(firstPageResult.getSqlQueryResult());
            totalCount = sqlQueryResult.getCount();
            retrievedCount = sqlQueryResult.getData().size();
            consumer.accept(sqlQueryResult);
        } else {
            SqlQueryResult<R> sqlQueryResult = convertResults(LumaApi.getSqlQueryData(queryId, pageSize, 0));
            totalCount = sqlQueryResult.getCount();
            retrievedCount = sqlQueryResult.getData().size();
            consumer.accept(sqlQueryResult);
        }

        // A result that fits in the first page needs no executor; an empty result has a count of 0
        // and also ends here.
        if (totalCount <= pageSize) {
            checkCounts(retrievedCount, totalCount);
            return;
        }

        int pageNumber = 1;

        // Number of full pages remaining after the first page
        int pagesToGo = ((totalCount - pageSize) / pageSize);

        // At most 5 threads, and no more than the remaining full pages (but at least one)
        int threadCount = pagesToGo == 0 ? 1 : Math.min(pagesToGo, 5);

        executor = createExecutor(threadCount);

        // Holds the pending page futures; its capacity is the thread count.
        BlockingQueue<Future<SqlQueryResult<R>>> futures = new ArrayBlockingQueue<>(threadCount);
        // Offsets run pageSize, 2*pageSize, and so on below totalCount; pageNumber starts at 1
        // because the first page is already handled.
        for (int offset = pageSize; offset < totalCount; offset = pageNumber * pageSize) {
            if (isCancelled()) break;

            Future<SqlQueryResult<R>> future = submitPage(queryId, pageSize, offset);
            if (future != null) {
                // A full queue means the oldest page is consumed before the new future is queued,
                // so pages reach the consumer in offset order.
                if (!futures.offer(future)) { // else pick a result from the queue if there is no space
                    Future<SqlQueryResult<R>> oldestResult;
                    try {
                        oldestResult = futures.take();
                    } catch (InterruptedException e) {
                        throw wrapInterrupted(e);
                    }
                    retrievedCount += processFuture(oldestResult, consumer);
                    futures.add(future);
                }
            }
            pageNumber++;
        }

        // Shutdown stops new submissions but still lets queued pages finish so they can be drained
        // below.
        executor.shutdown(); // lets the already submitted tasks finish

        // Empty the queue and process the remaining results
        for (Future<SqlQueryResult<R>> future : futures) {
            retrievedCount += processFuture(future, consumer);
        }

        // A cancelled query can stop early, so the count check only runs when it ran to the end.
        if (!cancelled.get()) {
            checkCounts(retrievedCount, totalCount);
        }
    }

    /**
     * Returns how many rows were handed to the consumer; a cancelled query or a null result counts
     * as 0.
     */
    private int processFuture(Future<SqlQueryResult<R>> future,
                              Consumer<SqlQueryResult<R>> printer) throws LumaAPIServerStatusException {
        try {
            if (isCancelled()) {
                return 0;
            }
            // A null result comes from a task that saw cancellation before fetching.
            SqlQueryResult<R> result = future.get();
            if (result != null) {
                int count = result.getData().size();
                printer.accept(result);
                return count;
            }
            return 0;
        } catch (InterruptedException e) {
            throw wrapInterrupted(e);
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
            throw new IllegalStateException(
                    "Failed to retrieve Luma search results",
                    cause != null ? cause : e
            );
        }
    }

    /**
     * Restores the interrupt flag so callers up the stack can still see it.
     */
    private IllegalStateException wrapInterrupted(InterruptedException e) {
        cancel();
        Thread.currentThread().interrupt();
        return new IllegalStateException("Interrupted while retrieving Luma search results", e);
    }

    private static void checkCounts(int retrievedCount, int totalCount) {
        if (retrievedCount != totalCount) {
            throw new IllegalStateException("Luma returned " + retrievedCount + " of " +
                    totalCount + " search results");
        }
    }

    /**
     * Polls every pollIntervalMs until the query completes; it returns the unfinished status on
     * cancellation and throws LumaSearchTimeoutException once timeoutMs has passed.
     */
    private SqlQueryWithResult waitForQuery(String queryId, int pageSize, long timeoutMs) throws LumaAPIServerStatusException {
        long elapsedMs = 0L;
        SqlQueryWithResult result = null;
        int retries = 0;
        while (elapsedMs < timeoutMs) {
            ThreadUtilities.sleep(pollIntervalMs);
            Logs.info("Trying to retrieve status of SqlQuery:" + queryId + " from database: #" + (retries++));
            SqlQueryWithResult status = LumaApi.getSqlQueryStatus(queryId, pageSize);
            if(status.isSqlQueryCompleted()) {
                return status;
            }
            elapsedMs += pollIntervalMs;
            if (isCancelled()) return status;
        }
        throw new LumaSearchTimeoutException("Luma SQL query(" + queryId + ") timed out.");
    }

    /**
     * Subclasses may override this to supply their own executor.
     */
    protected ExecutorService createExecutor(int threadCount) {
        return Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Submits a page to be fetched via {@link LumaApi#getSqlQueryData(String, int, int)}. Also
     * converts the result to R.
     */
    private Future<SqlQueryResult<R>> submitPage(String queryId, int pageSize, int offset) {
        // Reads the volatile field once so the null and shutdown checks and the submit use the
        // same executor.
        ExecutorService exec = executor;
        if (exec == null || exec.isShutdown()) {
            return null;
        }
        try {
            return exec.submit(() -> {
                // A task that starts after cancellation skips the server call and returns null.
                if (cancelled.get()) {
                    return null;
                }
                return convertResults(LumaApi.getSqlQueryData(queryId, pageSize, offset));
            });
        } catch (RejectedExecutionException ignored) {
            // Completion or cancellation shut the pool down while the caller was submitting the next page.
            return null;
        }
    }

    /**
     * Cancels the query and shuts down the page executor.
     */
    public void cancel() {
        cancelled.set(true);
        ExecutorService exec = executor;
        if (exec != null && !exec.isShutdown()) {
            exec.shutdown(); // tasks already submitted still run, but return nothing once cancelled
        }
    }

    /** Cancel search if Supplier returns true
     * @param cancelCondition supplier of boolean values
     */
    public void setCancelCondition(BooleanSupplier cancelCondition) {
        this.cancelCondition = cancelCondition;
    }

    /**
     * @return true if the query is cancelled
     */
    public boolean isCancelled() {
        // Once cancelled, this stays cancelled; the supplier is not asked again.
        if (cancelled.get()) {
            return true;
        }
        if (cancelCondition.getAsBoolean()) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Adapt the result from Luma as returned by Retrieve to the local class
     * representing a single result.
     * @param result result to process
     * @return result representing converted R objects
     */
    private SqlQueryResult<R> convertResults(SqlQueryResult<R> result) {
        // Replaces the raw JSON data with converted R objects in place and returns the same result
        // object.
        Logs.info("Search result count: " + result.getCount());
        var dataList = new ArrayList<R>();
        for (Object datum : result.getData()) {
            dataList.add(LumaApi.convertJsonData(datum, resultClass));
        }
        result.data = dataList;
        return result;
    }

    /**
     * Wraps each item in double quotes without escaping, e.g. [a, b] gives ("a","b"); an empty
     * list gives ().
     */
    public static String toQuotedList(List<String> items) {
        return "(" + String.join(",", items.stream().map(e -> "\"" + e + "\"").toList()) + ")";
    }
}
