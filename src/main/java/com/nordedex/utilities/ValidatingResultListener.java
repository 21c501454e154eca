package com.nordedex.utilities;

/**
 * A special {@link ResultListener} that pre-validates results prior to processing.
 * Most callers of {@link #resultAccepted} should call {@link #wouldAcceptResult} first to determine
 * whether a result would be accepted and therefore avoid doing expensive computations that won't
 * be processed. This listener helps avoid double validation of results.
 *
 * @param <T> the type of object that this listener will listen to.
 *
 * @see ResultListener#resultAccepted(Object)
 */
public abstract class ValidatingResultListener<T> extends ResultListener<T> {

    /**
     * Specifies whether this listener would accept the result.
     * This is usually called by the producer
     * of the result before the result is giving to this listener via {@link #resultAccepted}.
     * If a result is unacceptable, {@link #resultAccepted(Object)} will return false.
     * If a result would be unacceptable, you should not call {@link #processResult(Object)} with that result
     * @param result The result to check.
     * @return true if this listener would accept the result. False otherwise.
     */
    public abstract boolean wouldAcceptResult(T result);

    /**
     * {@inheritDoc}
     * @throws java.lang.IllegalStateException if this method is called with a result
     * that is not permissible. To avoid this exception, first call {@link #wouldAcceptResult}
     */
    public void processResult(T result) {
        if (!wouldAcceptResult(result)) {
            throw new IllegalStateException("processResult() called on " + result + ", which is not acceptable.");
        }
    }

    /**
     * This method is called when a result is rejected prior to calling {@link #processResult(Object)}.
     * This may occur when two threads are processing results, and the result has been found to be unacceptable
     * prior to the result reaching a synchronized block.
     * By default does nothing.
     * <p>
     *     For example, consider two threads {@code A} and {@code B} which are processing results, and sending them
     *     to {@code listener}. The status of {@code listener} is not whether a result is acceptable. {@code listener}
     *     does not synchronize calls to itself.
     *     <ol>
     *         <li>Thread A calls {@code listener.wouldAcceptResult(resultA)}, which returns true</li>
     *         <li>Thread B calls {@code listener.wouldAcceptResult(resultA)}, which also returns true</li>
     *         <li>Thread A calls {@code listener.processResult(resultA)}, which sets the status of {@code listener}
     *         to prevent any further results from being processed, and sends the result to another object.</li>
     *         <li>Thread B calls {@code listener.processResult(resultB}, which returns an exception to B as the
     *         result has been rejected.</li>
     *     </ol>
     * </p>
     * @see #resultAccepted(Object)
     */
    public void onUnacceptableResult() {
        //do nothing by default
    }

    /**
     * {@inheritDoc}
     *
     * @see ResultListener#processResult
     */
    @Override
    public final boolean resultAccepted(T result) {
        boolean wouldAccept = wouldAcceptResult(result);
        if(wouldAccept) {
            processResult(result);
        }
        else {
            onUnacceptableResult();
        }
        return wouldAccept;
    }
}
