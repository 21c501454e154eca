/*
 * Lazily pulls CloudResult items, each holding a value or an error, from a source and passes them
 * through chained adapters. A consumer calls hasNext(cancelable) and then next() once. Many
 * adapters compute the item inside hasNext and only hand it back from next, so a second hasNext
 * without next skips an item, and next is valid only after a true hasNext. Most adapters carry
 * error items downstream in place of values. parallelMapBounded runs the function on background
 * tasks but returns results in source order. fromCallback turns a push-style callback into this
 * pull form through a queue.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.plugins.cloud.CancelableWaiter;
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

public abstract class ItemStream<I> {
    private static final AtomicInteger threadCounter = new AtomicInteger(0);
    /**
     * Runs at most five threads. The SynchronousQueue holds no tasks, so when all five are busy
     * CallerRunsPolicy runs the task on the submitting thread instead of rejecting it. Threads are
     * daemons, and idle ones, core threads included, end after ten minutes.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            5, 5, 10, TimeUnit.MINUTES,
            new SynchronousQueue<>(), r -> {
        Thread thread = new Thread(r, "Cloud requests " + threadCounter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.CallerRunsPolicy());

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    public abstract boolean hasNext(Cancelable cancelable) throws ClientException;
    public abstract CloudResult<I> next() throws ClientException;

    /**
     * Consumes every item and discards the values, passing each result through getOrThrow.
     */
    public void drain(Cancelable cancelable) throws ClientException {
        while(hasNext(cancelable)) {
            next().getOrThrow();
        }
    }

    /**
     * Collects the values in source order, passing each result through getOrThrow.
     */
    public List<I> toList(Cancelable cancelable) throws ClientException {
        List<I> result = new ArrayList<>();
        while(hasNext(cancelable)) {
            result.add(next().getOrThrow());
        }
        return result;
    }

    public static <J> ItemStream<J> empty() {
        return new ItemStream<J>() {
            @Override
            public boolean hasNext(Cancelable cancelable) {
                return false;
            }

            @Override
            public CloudResult<J> next() {
                throw new IllegalStateException("next called on empty stream");
            }
        };
    }

    public static <J> ItemStream<J> fromIterable(Iterable<J> iterable) {
        return fromIterator(iterable.iterator());
    }

    /**
     * The iterator is read once and cancelable is ignored; each element becomes a value result.
     */
    public static <J> ItemStream<J> fromIterator(Iterator<J> iterator) {
        return new ItemStream<J>() {
            @Override
            public boolean hasNext(Cancelable cancelable) {
                return iterator.hasNext();
            }

            @Override
            public CloudResult<J> next() {
                return new CloudResult<>(iterator.next());
            }
        };
    }

    /**
     * The items are already results, so error items pass through unchanged.
     */
    public static <J> ItemStream<J> fromItems(Iterable<CloudResult<J>> items) {
        return new ItemStream<J>() {
            final Iterator<CloudResult<J>> iterator = items.iterator();
            @Override
            public boolean hasNext(Cancelable cancelable) {
                return iterator.hasNext();
            }

            @Override
            public CloudResult<J> next() {
                return iterator.next();
            }
        };
    }

    /**
     * An error from the source skips the function and is recast to the new item type. The function
     * may itself return an error result or throw ClientException.
     */
    public <J> ItemStream<J> transform(ThrowingFunction<I, CloudResult<J>> function) {
        return new ItemStream<J>() {
            final ItemStream<I> source = ItemStream.this;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                return source.hasNext(cancelable);
            }

            @Override
            public CloudResult<J> next() throws ClientException {
                CloudResult<I> sourceResult = source.next();
                if(sourceResult.isError()) {
                    return sourceResult.castError();
                }
                return function.apply(sourceResult.getValue());
            }
        };
    }

    @FunctionalInterface
    public interface ThrowingFunction<I, J> {
        J apply(I input) throws ClientException;
    }

    public <J> ItemStream<J> map(Function<I, J> function) {
        return transform(in -> new CloudResult<>(function.apply(in)));
    }

    /**
     * hasNext walks the inner streams and discards each empty one, so a source [a, b] where a maps
     * to an empty stream and b to [x] first yields x. An error item in the source is thrown, not
     * passed on. next delegates to the current inner stream, which a true hasNext has just set.
     */
    public <J> ItemStream<J> flatMap(Function<I, ItemStream<J>> valueMapper) {
        return new ItemStream<J>() {
            final ItemStream<I> source = ItemStream.this;
            ItemStream<J> current;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                while(true) {
                    if (current == null) {
                        if (!source.hasNext(cancelable)) {
                            return false;
                        }
                        CloudResult<I> input = source.next();
                        if(input.isError()) {
                            throw input.getError();
                        }
                        current = valueMapper.apply(input.getValue());
                    }
                    if(current.hasNext(cancelable)) {
                        return true;
                    }
                    current = null;
                }
            }

            @Override
            public CloudResult<J> next() throws ClientException {
                return current.next();
            }
        };
    }

    /**
     * Fixed bound of 16 tasks in flight.
     */
    public <J> ItemStream<J> parallelMap(ThrowingFunction<I, CloudResult<J>> function) {
        int parallelism = 16;
        return parallelMapBounded(parallelism, function);
    }

    /**
     * Up to parallelism futures wait in a FIFO queue. Results come out in source order even if
     * later tasks finish first. enqueueLocation is created when the stream is built and is
     * attached as a suppressed exception to every error result, so its stack trace shows where the
     * pipeline was set up.
     */
    public <J> ItemStream<J> parallelMapBounded(int parallelism, ThrowingFunction<I, CloudResult<J>> function) {
        return new ItemStream<J>() {
            final Exception enqueueLocation = new Exception("Parallel item enqueue location");
            final ItemStream<I> source = ItemStream.this;
            final LinkedBlockingQueue<Future<CloudResult<J>>> pending = new LinkedBlockingQueue<>(parallelism);
            CloudResult<J> current;

            private void fillQueue(Cancelable cancelable) throws ClientException {
                // Tops the queue up before each wait, keeping up to parallelism tasks running
                // while the oldest is awaited.
                while(pending.remainingCapacity() > 0 && source.hasNext(cancelable)) {
                    CloudResult<I> sourceResult = source.next();
                    if(sourceResult.isError()) {
                        // A source error goes in as an already completed future, so it keeps its
                        // place in the output order.
                        pending.add(CompletableFuture.completedFuture(sourceResult.castError()));
                    } else {
                        pending.add(CloudThreadUtilities.submit(() -> function.apply(sourceResult.getValue())));
                    }
                }
            }

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                fillQueue(cancelable);
                if(pending.isEmpty()) {
                    return false;
                }

                // Waits for the oldest future. If the wait itself reports an error, that error
                // becomes the item; otherwise the task's own result does.
                CloudResult<CloudResult<J>> result = CancelableWaiter.awaitFuture(pending.remove(), cancelable);
                if(result.isError()) {
                    current = result.castError();
                } else {
                    current = result.getValue();
                }
                if(current.isError()) {
                    attachLocation(current.getError());
                }
                return true;
            }


            @Override
            public CloudResult<J> next() {
                return current;
            }

            private void attachLocation(Exception e) {
                if(enqueueLocation != null) {
                    e.addSuppressed(enqueueLocation);
                }
            }
        };
    }

    /**
     * Error items always pass through. Values failing the predicate are skipped inside hasNext,
     * which therefore may read many source items.
     */
    public ItemStream<I> filter(Predicate<I> predicate) {
        return new ItemStream<I>() {
            final ItemStream<I> source = ItemStream.this;
            CloudResult<I> current;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                while(true) {
                    if(!source.hasNext(cancelable)) {
                        return false;
                    }
                    current = source.next();
                    if(current.hasValue() && !predicate.test(current.getValue())) {
                        continue;
                    }
                    return true;
                }
            }

            @Override
            public CloudResult<I> next() {
                return current;
            }
        };
    }

    /**
     * The consumer runs when next is called, and only for values.
     */
    public ItemStream<I> peek(Consumer<I> consumer) {
        return new ItemStream<I>() {
            final ItemStream<I> source = ItemStream.this;
            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                return source.hasNext(cancelable);
            }

            @Override
            public CloudResult<I> next() throws ClientException {
                CloudResult<I> item = source.next();
                if(item.hasValue()) {
                    consumer.accept(item.getValue());
                }
                return item;
            }
        };
    }

    /**
     * Groups up to size values per item, so seven values with size 3 give batches of 3, 3 and 1. A
     * source error is emitted at once as its own item.
     */
    public ItemStream<Collection<I>> batch(int size) {
        return new ItemStream<Collection<I>>() {
            final ItemStream<I> source = ItemStream.this;
            CloudResult<Collection<I>> current;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                List<I> collected = new ArrayList<>(size);
                // Check the size first: hasNext may advance the source
                while(collected.size() < size && source.hasNext(cancelable)) {
                    CloudResult<I> next = source.next();
                    if(next.isError()) {
                        current = next.castError();
                        return true;
                    } else {
                        collected.add(next.getValue());
                    }
                }
                if(collected.isEmpty()) {
                    return false;
                }

                current = new CloudResult<>(collected);
                return true;
            }

            @Override
            public CloudResult<Collection<I>> next() {
                return current;
            }
        };
    }

    /**
     * Items follow the order of the list, each stream drained before the next begins.
     */
    public static <I> ItemStream<I> concat(List<ItemStream<I>> streams) {
        return fromIterable(streams).flatMap(Function.identity());
    }

    /**
     * register runs once, on a background task started by the first hasNext, and pushes results
     * into an unbounded queue. The end marker is added in a finally block, so the stream ends even
     * if register throws. It is compared by identity, so a real result holding null is not
     * mistaken for the end.
     */
    public static <I> ItemStream<I> fromCallback(Consumer<Consumer<CloudResult<I>>> register) {
        LinkedBlockingQueue<CloudResult<I>> queue = new LinkedBlockingQueue<>();
        CloudResult<I> end = new CloudResult<>(null);
        return new ItemStream<I>() {
            boolean started = false;
            CloudResult<I> current;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                if(!started) {
                    started = true;
                    CloudThreadUtilities.execute(() -> {
                        try {
                            Consumer<CloudResult<I>> onItem = itemOrError -> {
                                queue.add(itemOrError);
                            };
                            register.accept(onItem);
                        } finally {
                            queue.add(end);
                        }
                    });
                }

                // Blocks until an item or the end marker arrives, with waiting governed by
                // cancelable.
                CloudResult<I> result = CancelableWaiter.takeResult(queue, cancelable);
                if(result == end) {
                    return false;
                }

                current = result;
                return true;
            }

            @Override
            public CloudResult<I> next() {
                return current;
            }
        };
    }
}
