/*
 * Runs one SQL query through fetchPage, polls until it finishes, then delivers its results to a
 * consumer page by page. The first page is handled on the calling thread. Further pages are
 * fetched by a small fixed thread pool, and their futures are kept in a bounded FIFO queue so the
 * consumer sees pages in offset order. The cancelled flag, the executor and the stop condition are
 * shared between the calling thread, the pool threads and cancel. shouldStop is checked between
 * steps, so a cancel or a logout ends the run early.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.LumaDebugSettings;
import com.nordedex.plugins.luma.LumaSearchTimeoutException;
import com.nordedex.plugins.luma.LumaService;
import com.nordedex.plugins.luma.models.SqlQueryResult;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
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
 * Runs a paged SQL query against Luma and passes each page of results to a consumer.
 */
public abstract class PagedSearch<R> {
    protected final String searchName;
    private final Class<R> resultClass;
    protected final boolean skipCancelCheck = false;
    private int pollIntervalMillis = 1000;
    /**
     * Read by pool tasks before each fetch and set by cancel. Nothing in this class clears it.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * By default this never asks to stop; callers can supply a check such as a cancel test.
     */
    private volatile BooleanSupplier stopCondition = () -> false;

    /**
     * Created only when more than one page is needed and stays null for single-page results;
     * cancel and submitPage both allow for null.
     */
    private volatile ExecutorService executor;

    public PagedSearch(String searchName, Class<R> resultClass) {
        this.searchName = searchName;
        this.resultClass = resultClass;
    }

    /**
     * Starts the query with the page size and an initial wait in seconds. The returned value may
     * already be completed and may already carry the first page.
     */
    protected abstract SqlQueryWithResult fetchPage(int pageSize, int timeout)
            throws LumaAPIServerStatusException;

    public void searchPages(int pageSize, Consumer<SqlQueryResult<R>> consumer) throws LumaAPIServerStatusException {
        runPaged(consumer, pageSize);
    }

    /**
     * Executes the paged query and streams results to the supplied consumer.
     * If the first response already holds the result, no separate request is made for the first page.
     */
    private void runPaged(Consumer<SqlQueryResult<R>> consumer, int pageSize) throws LumaAPIServerStatusException {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }

        if (shouldStop()) {
            return;
        }

        int totalTimeout = LumaDebugSettings.getTimeoutSeconds();
        int initialTimeout = LumaDebugSettings.getInitialTimeoutSeconds();
        SqlQueryWithResult page = fetchPage(pageSize, initialTimeout);

        String sqlQueryId = page.getSqlQueryId();
        if (!page.isSqlQueryCompleted()) {
            // Timeouts come in seconds. The polling budget is what remains after the initial wait,
            // converted to milliseconds. Example: a total of 60 and an initial wait of 10 allow
            // 50,000 ms, about 50 polls at 1,000 ms each.
            long timeout = LumaDebugSettings.isNoTimeout(totalTimeout)
                    ? Long.MAX_VALUE
                    : ((totalTimeout - initialTimeout) * 1000L);
            page = awaitSqlQuery(sqlQueryId, pageSize, timeout);
        }

        if (shouldStop()) {
            return;
        }

        // This is checked only after the stop test, so a stopped run returns quietly even if the
        // query failed.
        if (!page.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + page.getFailureMessage());
        }
        int totalCount;
        int processedCount;

        // Either the status response already holds the first page, which then only needs
        // converting, or the page is fetched at offset 0. Both paths take totalCount from the
        // server's count and processedCount from the rows actually received.
        if (page.hasResult()) {
            SqlQueryResult<R> firstPayload = mapResults(page.getSqlQueryResult());
            totalCount = firstPayload.getCount();
            processedCount = firstPayload.getData().size();
            consumer.accept(firstPayload);
        } else {
            SqlQueryResult<R> firstPayload = fetchResults(sqlQueryId, pageSize, 0);
            totalCount = firstPayload.getCount();
            processedCount = firstPayload.getData().size();
            consumer.accept(firstPayload);
        }

        // One page covers everything; the count check still catches a short page.
        if (totalCount <= pageSize) {
            checkCount(processedCount, totalCount);
            return;
        }

        // Fetch the remaining pages in parallel, using at most five threads.
        int offset = pageSize;
        int pageIndex = 1;
        // Rounds down and only sizes the pool. Example: 350 rows with pageSize 100 give 2, so two
        // threads and a queue of two; 150 rows give 0, and one thread is still used.
        final int remainingPages = (totalCount - pageSize) / pageSize;

        int neededThreads = remainingPages == 0 ? 1 : Math.min(remainingPages, 5);
        this.executor = createExecutor(neededThreads);

        // Capacity equals the thread count, so at most that many pages are fetched ahead of the
        // consumer.
        BlockingQueue<Future<SqlQueryResult<R>>> inFlight = new ArrayBlockingQueue<>(neededThreads);

        while (offset < totalCount && !shouldStop()) {
            Future<SqlQueryResult<R>> future = submitPage(sqlQueryId, pageSize, offset);
            // offer adds the future when there is room. When the queue is full, the oldest future
            // is awaited and consumed first. Example with 350 rows and pageSize 100: offsets 100
            // and 200 are queued, then 300 waits for page 100 to be consumed. A null future queues
            // nothing for that offset.
            if (future != null && !inFlight.offer(future)) {
                try {
                    Future<SqlQueryResult<R>> oldest = inFlight.take();
                    processedCount += consumeFuture(oldest, consumer);
                } catch (InterruptedException e) {
                    throw interruptedError(e);
                }
                inFlight.add(future);
            }
            // Offsets step by whole pages: pageIndex 2 gives 200 and 3 gives 300, until the offset
            // reaches totalCount.
            offset = ++pageIndex * pageSize;
        }

        // shutdown blocks new submissions but lets fetches already queued finish, so the drain
        // below can still collect them.
        executor.shutdown();

        for (Future<SqlQueryResult<R>> future : inFlight) {
            processedCount += consumeFuture(future, consumer);
        }

        // After a cancel, pages are skipped or come back empty, so the count would not match and
        // is not checked.
        if (!cancelled.get()) {
            checkCount(processedCount, totalCount);
        }
    }

    /**
     * Waits for one page, hands it to the consumer and returns its row count. It returns 0 without
     * waiting once the search should stop. A null result, from a task that saw the cancelled flag,
     * also counts as 0 rows.
     */
    private int consumeFuture(Future<SqlQueryResult<R>> future, Consumer<SqlQueryResult<R>> consumer) throws LumaAPIServerStatusException {
        try {
            if (shouldStop()) {
                return 0;
            }

            int processed = 0;
            SqlQueryResult<R> result = future.get();
            if (result != null) {
                processed = result.getData().size();
                consumer.accept(result);
            }

            return processed;

        } catch (InterruptedException e) {
            throw interruptedError(e);
        } catch (RuntimeException rte) {
            // Any failure, including one thrown by the consumer, cancels the search, so queued
            // tasks return null instead of fetching.
            cancel();
            throw rte;
        } catch (ExecutionException e) {
            cancel();
            // The pool wraps task failures. A server-status or runtime cause is rethrown
            // unchanged; any other cause is wrapped in IllegalStateException.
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
     * Cancels the search and restores the thread's interrupt flag before the caller throws the
     * returned exception.
     */
    private IllegalStateException interruptedError(InterruptedException e) {
        cancel();
        Thread.currentThread().interrupt();
        return new IllegalStateException("Interrupted while retrieving Luma search results", e);
    }

    private static void checkCount(int got, int expected) {
        if (got != expected) {
            throw new IllegalStateException("Luma returned " + got + " of " + expected + " search results");
        }
    }

    /**
     * Polls the query status every pollIntervalMillis until the query completes, a stop is
     * requested, or the summed sleep time reaches timeout, which throws
     * LumaSearchTimeoutException. Only sleep time is counted, not request time. On a stop, the
     * last incomplete status is returned, and runPaged's own stop check then returns before using
     * it.
     */
    private SqlQueryWithResult awaitSqlQuery(String sqlQueryId, int pageSize, long timeout) throws LumaAPIServerStatusException {
        long indexed = 0;
        int iter = 0;
        SqlQueryWithResult sqlQueryWithResult = null;
        while (indexed < timeout) {
            ThreadUtilities.sleep(pollIntervalMillis);
            Logs.info("Trying to retrieve status of SqlQuery:" + sqlQueryId + " from database: #" + iter++);
            sqlQueryWithResult = LumaApiClient.getSqlQuery(sqlQueryId, pageSize);
            // Stop polling once the query has completed
            if (sqlQueryWithResult.isSqlQueryCompleted()) {
                return sqlQueryWithResult;
            }
            indexed += pollIntervalMillis;
            if (shouldStop()) {
                return sqlQueryWithResult;
            }
        }
        throw new LumaSearchTimeoutException("Luma SQL query(" + sqlQueryId + ") timed out.");
    }

    /**
     * Protected so that subclasses can supply a different executor.
     */
    protected ExecutorService createExecutor(int threads) {
        return Executors.newFixedThreadPool(threads);
    }

    /**
     * Returns null when there is no running executor or when the executor rejects the task.
     */
    private Future<SqlQueryResult<R>> submitPage(String sqlQueryId, int pageSize, int offset) {
        ExecutorService exec = executor;
        if (exec == null || exec.isShutdown()) {
            return null;
        }
        try {
            return exec.submit(() -> {
                // Tasks queued before a cancel check the flag when they start, and return null
                // without making a request.
                if (cancelled.get()) {
                    return null;
                }
                return fetchResults(sqlQueryId, pageSize, offset);
            });
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /**
     * Marks the search cancelled and stops the pool from accepting work; fetches already running
     * still finish. Calling it more than once has no further effect.
     */
    public void cancel() {
        cancelled.set(true);
        ExecutorService exec = executor;
        if (exec != null && !exec.isShutdown()) {
            exec.shutdown();
        }
    }

    public void setStopCondition(BooleanSupplier stopCondition) {
        this.stopCondition = stopCondition;
    }

    /**
     * Not a pure check: a logout or a true stop condition also calls cancel, so every later check
     * returns true.
     */
    public boolean shouldStop() {
        if (cancelled.get()) {
            return true;
        }
        if (!LumaService.isLoggedIn() || stopCondition.getAsBoolean()) {
            cancel();
            return true;
        }
        return false;
    }

    private SqlQueryResult<R> fetchResults(String sqlQueryId, int pageSize, int offset) throws LumaAPIServerStatusException {
        SqlQueryResult<R> result = LumaApiClient.fetchSearchData(sqlQueryId, pageSize, offset, resultClass);
        Logs.info("Search result count: " + result.getCount());
        return result;
    }

    /**
     * Converts each raw element of the first page to resultClass and swaps the converted list into
     * the result. Each raw entry is set to null once converted, so the old list stops holding it
     * while the new list fills.
     */
    private SqlQueryResult<R> mapResults(SqlQueryResult<R> result) {
        Logs.info("Search result count: " + result.getCount());
        int size = result.getData().size();
        List<R> mapped = new ArrayList<>(size);
        ListIterator<R> iterator = result.getData().listIterator();
        while (iterator.hasNext()) {
            R json = iterator.next();
            mapped.add(LumaApiClient.convertJsonData(json, resultClass));
            iterator.set(null);
        }
        result.data = mapped;
        return result;
    }

    /**
     * Wraps each item in double quotes, escaping backslashes and quotes, and joins the items
     * inside parentheses. Example: a and x"y give ("a","x\"y"). A null item becomes null inside
     * quotes.
     */
    public static String quoteAndJoin(List<String> items) {
        return "(" + String.join(",", items.stream().map(item -> "\"" + escapeDoubleQuoted(item) + "\"").toList()) + ")";
    }

    private static String escapeDoubleQuoted(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
