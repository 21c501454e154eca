/*
 * Blocks on a queue, latch or future in one-second slices, rechecking a Cancelable between slices
 * so that a long wait can be abandoned. The queue and latch waits throw RequestCancelledException
 * on cancellation. The future waits instead wrap every outcome in a CallResult: a value, a failure
 * or a cancellation.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.plugins.cloud.client.CallResult;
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

    /**
     * Returns the first element that arrives, rechecking cancellation each second. Once
     * cancellation is seen, the loop exits without polling the queue again.
     */
    public static <T> T takeOrCancel(LinkedBlockingQueue<T> queue, Cancelable cancelable) throws RequestCancelledException {
        while (!cancelable.isCanceled()) {
            try {
                // A null poll or an interrupt only restarts the loop, so the wait ends only when
                // an element arrives or cancellation is seen.
                T took = queue.poll(1, TimeUnit.SECONDS);
                if (took == null) {
                    continue;
                }
                return took;
            } catch (InterruptedException ignored) {
            }
        }
        throw new RequestCancelledException();
    }

    public static void awaitOrCancel(CountDownLatch latch, Cancelable cancelable) throws RequestCancelledException {
        while (!cancelable.isCanceled()) {
            try {
                boolean done = latch.await(1, TimeUnit.SECONDS);
                if (!done) {
                    continue;
                }
                return;
            } catch (InterruptedException ignored) {
            }
        }
        throw new RequestCancelledException();
    }

    public static <T> CallResult<T> getStageResult(CompletionStage<T> stage, Cancelable cancelable) {
        return getFutureResult(stage.toCompletableFuture(), cancelable);
    }

    public static <T> CallResult<T> getFutureResult(Future<T> future, Cancelable cancelable) {
        while (!cancelable.isCanceled()) {
            try {
                // A value comes back as a success; a timeout or interrupt loops round to recheck
                // cancellation.
                return new CallResult<>(future.get(1, TimeUnit.SECONDS));
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // A ClientException cause is passed through unchanged; any other cause is wrapped
                // in a new ClientException that keeps its message.
                if (cause instanceof ClientException) {
                    return new CallResult<>((ClientException) cause);
                }
                return new CallResult<>(new ClientException(cause.getMessage(), cause));
            } catch (TimeoutException | InterruptedException ignored) {
            }
        }
        return new CallResult<>(new RequestCancelledException());
    }

}
