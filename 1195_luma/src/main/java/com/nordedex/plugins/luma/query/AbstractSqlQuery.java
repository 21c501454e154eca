/*
 * Runs a SQL query against the remote service through LumaApiClient and delivers its rows page by
 * page. A subclass starts the query. run then polls until it completes, takes the first page from
 * the start response or fetches it at offset 0 on the calling thread, and fetches any further
 * pages in parallel on a small thread pool. Each page's raw rows are converted to R before the
 * page reaches the consumer. The cancelled flag is shared with the pool tasks.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.LumaApiClient;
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

public abstract class AbstractSqlQuery<R> {

    /**
     * Passed by both subclasses to the start call, alongside the requested page size.
     */
    protected static final int DEFAULT_PAGE_SIZE = 55;

    protected final String query;
    protected final boolean flag = false;

    private final Class<R> resultClass;
    /**
     * Five minutes; with the default one-second interval, pollStatus makes at most 300 status
     * requests.
     */
    private int timeoutMillis = 5 * 60 * 1000;
    private int pollIntervalMillis = 1000;

    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    private ExecutorService executor;

    public AbstractSqlQuery(String query, Class<R> clazz) {
        this.query = query;
        this.resultClass = clazz;
    }

    protected abstract SqlQueryWithResult startQuery(int requestedSize);

    public SqlQueryResult<R> execute() {
        SqlQueryResult<R> result = new SqlQueryResult<>();
        // Integer.MAX_VALUE as page size makes the first page the whole result, so run returns
        // after a single delivery copied into result.
        run(result::copyFrom, Integer.MAX_VALUE);
        return result;
    }

    /**
     * out receives each page as it arrives; after the first page it may be called from several
     * pool threads at once.
     */
    public void execute(int pageSize, Consumer<SqlQueryResult<R>> out) {
        run(out, pageSize);
    }

    private void run(
            Consumer<SqlQueryResult<R>> out,
            int pageSize
    ) {
        // Checked before any request, so a zero or negative size never reaches the service or the
        // offset arithmetic.
        if (pageSize <= 0) {
            throw new IllegalArgumentException("The pageSize has to be greater than 0");
        }
        if (isCancelled()) {
            return;
        }
        SqlQueryWithResult startPage = startQuery(pageSize);
        String queryId = startPage.getSqlQueryId();

        SqlQueryWithResult stageQuery = startPage;
        if (!stageQuery.isSqlQueryCompleted()) {
            stageQuery = pollStatus(queryId, pageSize);
        }
        if (!stageQuery.isSqlQuerySucceeded()) {
            throw new IllegalStateException("Query failed: " + stageQuery.getFailureMessage());
        }

        int resultsCount = 0;
        // getCount is treated as the query's total row count, not as the size of this page.
        if (stageQuery.hasResult()) {
            SqlQueryResult<R> firstQueryResult = convertResults(stageQuery.getSqlQueryResult());
            resultsCount = firstQueryResult.getCount();
            out.accept(firstQueryResult);
        } else {
            SqlQueryResult<R> data = convertResults(LumaApiClient.getSqlQueryData(queryId, pageSize, 0));
            resultsCount = data.getCount();
            out.accept(data);
        }

        // Example with pageSize 55 and 200 rows: the first page held rows 0 to 54, pageLeft is
        // (200 - 55) / 55 = 2, so two threads fetch offsets 55, 110 and 165, and offset 220 ends
        // the loop.
        if (resultsCount <= pageSize) {
            return;
        } else {
            int start = 1;
            int offset = start * pageSize;

            int pageLeft = (resultsCount - pageSize) / pageSize;
            // Integer division gives 0 for 56 to 109 rows, where one thread still fetches the
            // single remaining page; the pool never exceeds five threads.
            int threads = pageLeft == 0 ? 1 : Math.min(pageLeft, 5);
            executor = createExecutor(threads);
            List<Future> executorFutures = new ArrayList<>();

            while (offset < resultsCount && !isCancelled()) {
                Future f = submitPage(queryId, out, pageSize, offset);
                if (f != null) executorFutures.add(f);
                start++;
                offset = start * pageSize;
            }
            // shutdown lets already submitted pages finish but refuses new ones; the waits below
            // then block the caller until each page has been delivered or has failed.
            executor.shutdown();
            try {
                for (Future f : executorFutures) {
                    f.get(1, TimeUnit.HOURS);
                }
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                // Any failed, interrupted or overdue page cancels the rest before the error is
                // rethrown.
                cancel();
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Elapsed time is counted in poll intervals rather than measured, and each attempt sleeps
     * before asking, so the first status request comes one interval after the start. Cancellation
     * returns the latest, possibly incomplete, status.
     */
    private SqlQueryWithResult pollStatus(
            String queryId,
            int pageSize
    ) {
        long startTime = 0;
        int count = 0;
        SqlQueryWithResult statusResult = null;
        boolean completed = false;
        while (startTime < timeoutMillis) {
            ThreadUtilities.sleep(pollIntervalMillis);
            Logs.info("Trying to retrieve status of SqlQuery:" + queryId + " from database: #" + (count++));
            statusResult = LumaApiClient.getSqlQueryStatus(queryId, pageSize);
            completed = statusResult.isSqlQueryCompleted();
            if (completed) {
                return statusResult;
            }
            startTime += pollIntervalMillis;

            if (isCancelled()) {
                return statusResult;
            }
        }
        throw new IllegalStateException("Luma SQL query(" + queryId + ") timed out. ");
    }

    protected ExecutorService createExecutor(int threads) {
        return Executors.newFixedThreadPool(threads);
    }

    private Future submitPage(
            String queryId,
            Consumer<SqlQueryResult<R>> out,
            int pageSize,
            int offset
    ) {
        // Returns null once cancel has shut the pool down; run then records no future for that
        // page.
        if (executor == null || executor.isShutdown()) {
            return null;
        }
        return executor.submit(() -> {
            // Checked again inside the task so pages queued before a cancel skip their request.
            if (!isCancelled()) {
                SqlQueryResult<R> data = convertResults(LumaApiClient.getSqlQueryData(queryId, pageSize, offset));
                out.accept(data);
            }
        });
    }

    public void cancel() {
        cancelled.set(true);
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
        return cancelled.get();
    }

    /**
     * Replaces the page's data in place with rows converted to resultClass and returns the same
     * object.
     */
    private SqlQueryResult<R> convertResults(SqlQueryResult<R> result) {
        Logs.info("Search result count: " + result.getCount());
        List<R> data = new ArrayList<>();
        for (Object obj : result.getData()) {
            R element = LumaApiClient.convertJsonData(obj, resultClass);
            data.add(element);
        }
        result.data = data;
        return result;
    }

}
