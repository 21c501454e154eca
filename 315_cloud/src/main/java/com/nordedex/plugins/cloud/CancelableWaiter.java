/*
 * Blocks a caller on a queue, a latch or a future in one-second slices, rechecking a Cancelable
 * between slices, so a cancel is noticed within about a second. The queue and latch waits throw
 * RequestCancelledException when canceled. The future waits never throw; they wrap the value, a
 * ClientException or a RequestCancelledException in a CloudResult. Interrupts are swallowed and
 * the loop simply tries again.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.plugins.cloud.client.CloudResult;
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

public class CancelableWaiter {

    /**
     * Returns the first non-null element; if already canceled on entry, nothing is polled and the
     * exception is thrown at once.
     */
    public static <T> T takeResult(LinkedBlockingQueue<T> queue, Cancelable cancelable) throws RequestCancelledException {
        while (!cancelable.isCanceled()) {
            try {
                T result = queue.poll(1, TimeUnit.SECONDS);
                if (result != null) {
                    return result;
                }
            } catch (InterruptedException ignored) {
            }
        }
        throw new RequestCancelledException();
    }

    public static void awaitLatch(CountDownLatch latch, Cancelable cancelable) throws RequestCancelledException {
        while(!cancelable.isCanceled()) {
            try {
                // await returns false after its one-second timeout, which sends the loop back to
                // recheck cancellation.
                if (latch.await(1, TimeUnit.SECONDS)) {
                    return;
                }
            } catch (InterruptedException ignored) {
            }
        }
        throw new RequestCancelledException();
    }

    public static <T> CloudResult<T> awaitStage(CompletionStage<T> stage, Cancelable cancelable) {
        // Converted to a CompletableFuture so it can be awaited with a timeout like any Future.
        return awaitFuture(stage.toCompletableFuture(), cancelable);
    }

    public static <T> CloudResult<T> awaitFuture(Future<T> future, Cancelable cancelable) {
        while (!cancelable.isCanceled()) {
            try {
                T result = future.get(1, TimeUnit.SECONDS);
                return new CloudResult<>(result);
            } catch (ExecutionException e) {
                // A ClientException cause is returned as is; any other cause is wrapped in a new
                // ClientException keeping its message and cause.
                Throwable cause = e.getCause();
                if (cause instanceof ClientException) {
                    return new CloudResult<>((ClientException)cause);
                }
                else {
                    return new CloudResult<>(new ClientException(cause.getMessage(), cause));
                }
            }
            catch (TimeoutException | InterruptedException ignored) {
            }
        }
        // Reached only after cancellation; this method does not cancel the future itself.
        return new CloudResult<>(new RequestCancelledException());
    }

}
