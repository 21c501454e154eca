/*
 * Blocks on a queue, a latch or a future while checking a cancellation flag once per second, so a
 * cancel takes effect within about a second of being requested. The queue and latch waits throw
 * RequestCancelledException when cancelled. The future waits never throw: they return a
 * ClientResult holding the value, the cancellation or a ClientException. Interruptions and
 * timeouts are swallowed and simply restart the loop.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.plugins.cloud.client.ClientResult;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jebl.util.Cancelable;

public class CancelableWaits {
    public static <T> T takeFromQueueOrCancel(LinkedBlockingQueue<T> queue, Cancelable cancelable)
            throws RequestCancelledException {
        while (true) {
            // The flag is checked before every one-second poll, so a flag that is already set
            // throws before any element is taken.
            if (cancelable.isCanceled())
                throw new RequestCancelledException();
            try {
                // poll returns null when the second passes with nothing queued, which sends
                // control back to the cancellation check.
                T r = queue.poll(1, TimeUnit.SECONDS);
                if (r != null)
                    return r;
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void awaitLatchOrCancel(CountDownLatch latch, Cancelable cancelable)
            throws RequestCancelledException {
        while (true) {
            if (cancelable.isCanceled())
                throw new RequestCancelledException();

            try {
                // await returns false on timeout, so the loop only exits once the count has
                // reached zero or the flag is set.
                if (latch.await(1, TimeUnit.SECONDS))
                    return;
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static <T> ClientResult<T> getFutureOrCancel(CompletionStage<T> future, Cancelable cancelable) {
        // Converts the stage to a CompletableFuture so the timed get of the Future overload below
        // can be used.
        return getFutureOrCancel((Future<T>) future.toCompletableFuture(), cancelable);
    }

    public static <T> ClientResult<T> getFutureOrCancel(Future<T> future, Cancelable cancelable) {
        while (true) {
            if (cancelable.isCanceled())
                return new ClientResult(new RequestCancelledException());
            try {
                // A one-second timeout lands in the TimeoutException catch and loops back to the
                // cancellation check.
                T r = future.get(1, TimeUnit.SECONDS);
                return new ClientResult<>(r);
            } catch (ExecutionException ex) {
                Throwable e = ex.getCause();
                // A cause that is already a ClientException is passed through unchanged. Any other
                // cause is wrapped with its own message, so callers only ever see ClientException
                // failures.
                if (e instanceof ClientException) {
                    return new ClientResult<>((ClientException) e);
                }
                return new ClientResult<>(new ClientException(e.getMessage(), e));
            } catch (TimeoutException | InterruptedException ignored) {
            }
        }
    }
}
