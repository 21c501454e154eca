/*
 * Caps concurrent requests with a five-permit semaphore. The request filter tries to take a
 * permit, unless the path is an auth path or the request is an auth retry. It records in request
 * properties whether the permit was skipped or acquired. The permit is handed back from whichever
 * comes first: the response filter, the post-invocation hook or the exception hook. Whichever of
 * these runs first releases the permit, and the others do nothing.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import jebl.math.Random;

import org.glassfish.jersey.client.spi.PostInvocationInterceptor;

/**
 * Uses a semaphore to limit the number of concurrent requests
 */
@Priority(Priorities.USER + 1)
public final class ConcurrencyLimitFilter implements
        ClientRequestFilter,
        ClientResponseFilter,
        PostInvocationInterceptor {
    private static final String HAS_SEMAPHORE_PROPERTY = "hasSemaphore";
    private static final String SKIP_SEMAPHORE_PROPERTY = "skipSemaphore";
    private final Semaphore semaphore = new Semaphore(5);

    @Override
    public void filter(ClientRequestContext req) {
        // The non-short-circuit | evaluates both checks; auth-path requests and retries never
        // touch the semaphore.
        boolean skip = NucleusClientBuilder.AUTH_PATHS.contains(req.getUri().getPath()) | AuthRetryFilter.isRetryRequest(req);
        req.setProperty(SKIP_SEMAPHORE_PROPERTY, skip);
        if (skip) {
            return;
        }
        boolean succeeded = false;
        try {
            // Each wait is 30 seconds plus Random.nextInt(10), so waiting requests do not all time
            // out together.
            int timeout = 30 + Random.nextInt(10);
            // If no permit is acquired in time, or the wait is interrupted, the request still
            // proceeds, but without a permit, and nothing is released later.
            succeeded = semaphore.tryAcquire(timeout, TimeUnit.SECONDS);
            if (!succeeded) {
                Logs.warning("Timeout waiting to acquire concurrency lock, too many long running requests");
            }
        } catch (InterruptedException e) {
            Logs.warning("Interrupted while waiting to acquire concurrency lock, too many long running requests");
        }
        req.setProperty(HAS_SEMAPHORE_PROPERTY, succeeded);
    }

    // Use PostInvocationInterceptor in case of exceptions
    @Override
    public void afterRequest(ClientRequestContext req, ClientResponseContext exception) {
        releasePermit(req);
    }

    // Use PostInvocationInterceptor in case of exceptions
    @Override
    public void onException(ClientRequestContext req, ExceptionContext exception) {
        releasePermit(req);
    }

    @Override
    public void filter(ClientRequestContext clientRequestContext, ClientResponseContext clientResponseContext) throws IOException {
        releasePermit(clientRequestContext);
    }

    /**
     * Several hooks can call this for the same request. Removing the flag after the first release
     * turns later calls into no-ops, so each permit is released exactly once.
     */
    private void releasePermit(ClientRequestContext context) {
        Object hasPermit1 = context.getProperty(HAS_SEMAPHORE_PROPERTY);
        Object skipLockProp = context.getProperty(SKIP_SEMAPHORE_PROPERTY);
        boolean skipLock = (skipLockProp instanceof Boolean) && (boolean) skipLockProp;
        if (skipLock) {
            return;
        }
        if (hasPermit1 instanceof Boolean && (Boolean) hasPermit1) {
            semaphore.release();
            context.removeProperty(HAS_SEMAPHORE_PROPERTY);
        }
    }
}
