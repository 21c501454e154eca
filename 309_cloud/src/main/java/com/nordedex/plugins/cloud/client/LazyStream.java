package com.nordedex.plugins.cloud.client;

import com.nordedex.plugins.cloud.CancelableWaits;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import jebl.util.Cancelable;

/**
 * @param <I> The type of items in the stream
 */
public abstract class LazyStream<I> {

    /**
     * Determines if there are any more items in the stream, preparing the stream for the next item (if there is one)
     * @param cancelable If these requests are part of a cancelable operation, pass the cancelable for it.
     * @return true if there are any more items in the stream, otherwise false
     * @throws ClientException If a client error occurs whilst executing the request or fetching the next element.
     */
    public abstract boolean hasNext(Cancelable cancelable) throws ClientException;

    /**
     * @return The next item in the stream or any error that occurred whilst preparing the item (e.g. a read on a network stream).
     * @throws ClientException If a client error occurs whilst producing the item.
     */
    public abstract CallResult<I> next() throws ClientException;

    /**
     * Drains all items from the stream, throwing any ClientExceptions if they occur when calling hasNext
     * @param cancelable If these requests are part of a cancelable operation, pass the cancelable for it.
     * @throws ClientException If a client error occurs whilst executing the request or fetching the next element.
     */
    public void drain(Cancelable cancelable) throws ClientException {
        // Stops at the first error item by rethrowing it, leaving any later items unread.
        while(hasNext(cancelable)) {
            next().getOrThrow();
        }
    }

    /**
     * Loads items from the stream into a list
     * @param cancelable If these requests are part of a cancelable operation, pass the cancelable for it.
     * @throws ClientException If a client error occurs whilst executing the request or fetching the next element.
     */
    public List<I> toList(Cancelable cancelable) throws ClientException {
        // Fails on the first error item, so a partial list is never returned.
        List<I> result = new ArrayList<I>();
        while(hasNext(cancelable)) {
            result.add(next().getOrThrow());
        }
        return result;
    }

    /**
     * @param <J> The type of items in the stream
     * @return A stream with no items in it
     */
    public static <J> LazyStream<J> empty() {
        return new LazyStream<J>() {
            @Override
            public boolean hasNext(Cancelable cancelable) {
                return false;
            }

            @Override
            public CallResult<J> next() {
                // Callers must check hasNext first; this stream never has an item.
                throw new IllegalStateException("next called on empty stream");
            }
        };
    }

    /**
     * Creates a stream from an iterable.
     * @param items The iterable to load items from
     * @param <J> The type of items in the stream
     * @return The lazy stream
     */
    public static <J> LazyStream<J> fromIterable(final Iterable<J> items) {
        // Calls iterator() once, now, so the stream can be read through only once even if the
        // iterable can be iterated again.
        return fromIterator(items.iterator());
    }

    public static <J> LazyStream<J> fromIterator(final Iterator<J> iterator) {
        return new LazyStream<J>() {
            @Override
            public boolean hasNext(Cancelable cancelable) {
                return iterator.hasNext();
            }

            @Override
            public CallResult<J> next() {
                return new CallResult<J>(iterator.next());
            }
        };
    }

    /**
     * Creates a stream from an iterable.  Use this method if the source of items has the possibility of errors
     * (for example, an iterator that fetches items from the network)
     * @param items An iterable of {@link CallResult} of items.
     * @param <J> The type of items in the stream
     */
    public static <J> LazyStream<J> fromItems(final Iterable<CallResult<J>> items) {
        return new LazyStream<J>() {
            // The iterator is made when the stream is built, not on first hasNext.
            final Iterator<CallResult<J>> iterator = items.iterator();
            @Override
            public boolean hasNext(Cancelable cancelable) {
                return iterator.hasNext();
            }

            @Override
            public CallResult<J> next() {
                return iterator.next();
            }
        };
    }

    @FunctionalInterface
    public interface ClientFunction<I, O> {
        O apply(I input) throws ClientException;
    }

    /**
     * Maps a function over the items in the stream.  Any {@link ClientException}s thrown by the mapper are thrown when next is called.
     * @param mapper The function to map each item using.
     * @return The stream mapped with the function.
     */
    public <J> LazyStream<J> tryMap(final ClientFunction<I, CallResult<J>> mapper) {
        return new LazyStream<J>() {
            final LazyStream<I> source = LazyStream.this;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                return source.hasNext(cancelable);
            }

            @Override
            public CallResult<J> next() throws ClientException {
                // A source error is forwarded with the type changed and the mapper is not called
                // for it.
                CallResult<I> next = source.next();
                if(next.hasError()) {
                    return next.errorResult();
                }
                return mapper.apply(next.getValue());
            }
        };
    }

    /**
     * Maps a function over the items in the stream. Any {@link ClientException}s thrown lazily when hasNext is next called.
     * @param mapper The function to map each item using.
     * @return The stream mapped with the function.
     */
    public <J> LazyStream<J> map(final Function<I, J> mapper) {
        // An exception thrown by mapper escapes from next, not from hasNext.
        return tryMap(i -> new CallResult<J>(mapper.apply(i)));
    }

    /**
     * Runs a function over each item in the source stream and returns the items of all the resulting streams in order.
     * Any {@link ClientException}s thrown lazily when hasNext is next called or if the inner stream throws a {@link ClientException}.
     * Any error in the source stream is thrown from hasNext.
     * note: does not run in parallel.
     * @param mapper The function to map each item using.
     * @param <J> The type of items in the streams returned by the mapper
     * @return The stream mapped with the function.
     */
    public <J> LazyStream<J> flatMap(final Function<I, LazyStream<J>> mapper) {
        return new LazyStream<J>() {
            final LazyStream<I> source = LazyStream.this;
            LazyStream<J> inner;
            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                // Loops so that empty inner streams are skipped; without it an empty inner stream
                // would end the whole stream early.
                while(true) {
                    if (inner == null) {
                        if (!source.hasNext(cancelable)) {
                            return false;
                        }
                        CallResult<I> next = source.next();
                        if (next.hasError()) {
                            // Unlike tryMap, a source error is thrown here instead of being passed
                            // on as an item.
                            throw next.getError();
                        }
                        inner = mapper.apply(next.getValue());
                    }
                    if (inner.hasNext(cancelable)) {
                        return true;
                    }
                    // Clearing inner makes the next pass pull a fresh item from the source.
                    inner = null;
                }
            }

            @Override
            public CallResult<J> next() throws ClientException {
                // Relies on hasNext having set inner; calling next first throws
                // NullPointerException.
                return inner.next();
            }
        };
    }

    private static final int DEFAULT_PARALLEL_JOBS_BUFFER = 16;
    /**
     * See {@link #mapParallelBuffered(int, ClientFunction)}
     */
    public <J> LazyStream<J> mapParallel(ClientFunction<I, CallResult<J>> mapper) {
        return mapParallelBuffered(DEFAULT_PARALLEL_JOBS_BUFFER, mapper);
    }

    /**
     * Uses a threadpool to map the items in this stream in parallel.
     * max amount of memory used is proportional to the buffer size.
     * @param bufferSize The amount of mapping jobs to add to the threadpool.
     *                   Used to stop the amount of memory required when processing large streams.
     * @param mapper The mapper to use.
     * @param <J> The type of items in the returned stream
     * @return The stream
     */
    public <J> LazyStream<J> mapParallelBuffered(int bufferSize, ClientFunction<I, CallResult<J>> mapper) {
        return new LazyStream<J>() {
            // Captured when the stream is built so that errors surfaced later on a pool thread
            // carry the caller's stack as a suppressed exception.
            final Exception location = new Exception("Parallel item enqueue location");
            final LazyStream<I> source = LazyStream.this;
            // Bounded to bufferSize, so at most bufferSize mapping jobs are queued or running at
            // once; a bufferSize below 1 makes the constructor throw IllegalArgumentException.
            final LinkedBlockingQueue<Future<CallResult<J>>> queue = new LinkedBlockingQueue<>(bufferSize);
            CallResult<J> current;

            private void fillBuffer(Cancelable cancelable) throws ClientException {
                // Tops the queue up before every take, so the pool stays busy while the consumer
                // works through earlier results.
                while(queue.remainingCapacity() > 0 && source.hasNext(cancelable)) {
                    CallResult<I> next = source.next();
                    if(next.hasError()) {
                        // A source error takes a queue slot like any job, so it comes out in its
                        // original position rather than ahead of earlier items.
                        queue.add(CompletableFuture.completedFuture(next.errorResult()));
                    }else {
                        queue.add(CloudThreadUtilities.submit(() -> mapper.apply(next.getValue())));
                    }
                }
            }

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                fillBuffer(cancelable);
                if(queue.isEmpty()) {
                    return false;
                }
                // Results come out in submission order because the queue is FIFO, even if later
                // jobs finish first; this waits on the oldest job.
                CallResult<CallResult<J>> next = CancelableWaits.getFutureResult(queue.remove(), cancelable);
                // The outer result holds a failure in waiting on the future, the inner one holds
                // the mapper's own result, and both end up in current.
                if (next.hasError()) {
                    current = next.errorResult();
                } else {
                    current = next.getValue();
                }
                // Only error results are tagged with the enqueue location; successful values pass
                // through untouched.
                if (current.hasError()) {
                    addLocation(current.getError());
                }
                return true;
            }

            @Override
            public CallResult<J> next() {
                return current;
            }

            private void addLocation(Exception ex) {
                if (location != null) {
                    ex.addSuppressed(location);
                }
            }
        };
    }

    /**
     * Filters the items in the stream with a predicate.
     * Any {@link ClientException}s thrown lazily when hasNext is next called.
     * Any results without a value in the original stream will be preserved.
     * @param predicate The predicate to use
     * @return A stream only containing the successful values matching the specified predicate, as well as any errors from this stream
     */
    public LazyStream<I> filter(Predicate<I> predicate) {
        return new LazyStream<I>() {
            final LazyStream<I> source = LazyStream.this;
            CallResult<I> current;
            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                // Skips non-matching values until one matches or the source ends, so one hasNext
                // call may read many source items.
                while(true) {
                    if(!source.hasNext(cancelable)) {
                        return false;
                    }
                    current = source.next();
                    // Error items are always kept, and the predicate is only tested on values.
                    if(!current.hasValue() || predicate.test(current.getValue())) {
                        return true;
                    }
                }
            }

            @Override
            public CallResult<I> next() {
                return current;
            }
        };
    }

    /**
     * Calls the provided block on each item in the stream. Any {@link ClientException}s thrown lazily when hasNext is next called.
     * @param consumer The block to perform on each item in the stream.
     * @return A stream with the same values as this stream.
     */
    public LazyStream<I> peek(Consumer<I> consumer) {
        return new LazyStream<I>() {
            final LazyStream<I> source = LazyStream.this;
            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                return source.hasNext(cancelable);
            }

            @Override
            public CallResult<I> next() throws ClientException {
                CallResult<I> next = source.next();
                // The consumer runs when next is called, not in hasNext, and never for error
                // items.
                if(next.hasValue()) {
                    consumer.accept(next.getValue());
                }
                return next;
            }
        };
    }

    /**
     * Batches up items into collections of a given size.  The last collection may be smaller.
     * Any {@link ClientException}s thrown lazily when hasNext is next called.
     * If there is an error in the source stream, the error is returned as a batch in place of the items collected so far.
     * @param size The size of batches to produce
     * @return A lazy stream of collections of items from the stream, each with the specified number of items (except for the last batch if it is not an even size)
     */
    public LazyStream<Collection<I>> batch(final int size) {
        return new LazyStream<Collection<I>>() {
            final LazyStream<I> source = LazyStream.this;
            CallResult<Collection<I>> current;
            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                // A fresh buffer per call, so batches handed out earlier are not changed later.
                Collection<I> buffer = new ArrayList<>(size);
                while(buffer.size() < size && source.hasNext(cancelable)) {
                    CallResult<I> nextItem = source.next();
                    if(nextItem.hasError()) {
                        // The values gathered so far in this batch are dropped and the error
                        // stands in for the batch; reading resumes after the error.
                        current = nextItem.errorResult();
                        return true;
                    }
                    buffer.add(nextItem.getValue());
                }
                // With size 0 or less the buffer stays empty and the stream ends at once without
                // reading the source.
                if (buffer.isEmpty()) return false;
                current = new CallResult<Collection<I>>(buffer);
                return true;
            }

            @Override
            public CallResult<Collection<I>> next() {
                return current;
            }
        };
    }

    /**
     * Concatenates together multiple streams into a single stream.
     * Any {@link ClientException}s thrown lazily when hasNext is next called.
     * @param streams The streams to concatenate
     * @return A single stream with all items from all the given streams.  When one stream has finished, the next one is used.
     */
    public static <I> LazyStream<I> concat(List<LazyStream<I>> streams) {
        // Streams are read one after another; an empty list gives an empty stream.
        return fromIterable(streams).flatMap(Function.identity());
    }

    /**
     * Creates a stream of the items that a function passes to its callback.  The function is run on a background
     * thread when hasNext is first called, and the stream ends once the function returns.
     *
     * @param listFunction A function that requests items from the server.  This should be thread safe (no state should be updated without synchronization or be locked).
     * @param <I> The type of the items to return
     * @return The lazy stream of items
     */
    public static <I> LazyStream<I> fromCallback(Consumer<Consumer<CallResult<I>>> listFunction) {
        // Unbounded queue, so a producer faster than the reader can build up items in memory.
        final LinkedBlockingQueue<CallResult<I>> queue = new LinkedBlockingQueue<>();
        // Compared by identity, so a real null item from the callback is not mistaken for the end.
        final CallResult<I> sentinel = new CallResult<I>(null);
        return new LazyStream<I>() {
            boolean started = false;
            CallResult<I> current;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                if (!started) {
                    // Set before starting so that the function runs only once per stream.
                    started = true;
                    CloudThreadUtilities.execute(() -> {
                        try {
                            listFunction.accept(itemOrError -> queue.add(itemOrError));
                        } finally {
                            // In finally so the reader is woken even if listFunction throws;
                            // otherwise hasNext would block until cancelled.
                            queue.add(sentinel);
                        }
                    });
                }
                // Blocks until the producer adds an item or the end marker, or the cancelable
                // stops it.
                CallResult<I> next = CancelableWaits.takeOrCancel(queue, cancelable);
                if (next == sentinel) {
                    return false;
                }
                current = next;
                return true;
            }

            @Override
            public CallResult<I> next() {
                return current;
            }
        };
    }

    public static final ThreadPoolExecutor requestExecutor;
    private static final AtomicInteger threadCounter = new AtomicInteger(0);
    static {
        // A SynchronousQueue holds no tasks, so once all 10 threads are busy CallerRunsPolicy runs
        // the task on the submitting thread and slows it down.
        requestExecutor = new ThreadPoolExecutor(10, 10, 10, TimeUnit.MINUTES,
                new SynchronousQueue<>(),
                runnable -> {
                    Thread t = new Thread(runnable, "Cloud requests " + threadCounter.getAndIncrement());
                    // Daemon threads, so idle pool threads do not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
        // Even the 10 core threads exit after 10 idle minutes.
        requestExecutor.allowCoreThreadTimeOut(true);
    }
}
