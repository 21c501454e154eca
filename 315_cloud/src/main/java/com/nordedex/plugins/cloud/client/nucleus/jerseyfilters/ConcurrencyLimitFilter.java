/*
 * Caps the client at five in-flight server requests using a shared semaphore. The request filter
 * takes a permit and records the outcome in request properties. The response filter, afterRequest
 * and onException all funnel into releaseSemaphore, which returns the permit once. Auth-endpoint
 * calls and retry requests skip the limit.
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;

import jakarta.annotation.Priority;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jebl.math.Random;

import org.glassfish.jersey.client.spi.PostInvocationInterceptor;

@Priority(5001)
public final class ConcurrencyLimitFilter implements ClientRequestFilter, ClientResponseFilter, PostInvocationInterceptor {

    /**
     * Request property names used to carry state from the request filter to the release paths.
     */
    private static final String HAS_SEMAPHORE_KEY = "hasSemaphore";
    private static final String SKIP_SEMAPHORE_KEY = "skipSemaphore";

    // Limits concurrency when talking to the server.
    private final Semaphore semaphore = new Semaphore(5);

    /**
     * A sixth concurrent request waits up to the timeout for one of the five permits.
     */
    @Override
    public void filter(ClientRequestContext requestContext) {
        // The bitwise OR evaluates both checks. A request to a path in AUTH_ENDPOINTS, or one
        // marked as a retry, is never counted.
        boolean skipSemaphore = NucleusClientBuilder.AUTH_ENDPOINTS.contains(requestContext.getUri().getPath()) | AuthRetryFilter.isRetryRequest(requestContext);
        requestContext.setProperty(SKIP_SEMAPHORE_KEY, skipSemaphore);
        	
        if(skipSemaphore) {
            return;
        }

        boolean hasSemaphore = false;
        try {
            // The wait is 30 seconds plus a random offset from Random.nextInt(10), which spreads
            // timeouts apart.
            int secondsToWait = Random.nextInt(10) + 30;
            hasSemaphore = semaphore.tryAcquire(secondsToWait, TimeUnit.SECONDS);
            // On a timeout or an interrupt the request still goes ahead, just without a permit.
            // Because hasSemaphore stays false, nothing is released later.
            if(!hasSemaphore) {
                Logs.warning("Timeout waiting to acquire concurrency lock, too many long running requests");
            }
        } catch (InterruptedException e) {
            Logs.warning("Interrupted while waiting to acquire concurrency lock, too many long running requests");
        }

        requestContext.setProperty(HAS_SEMAPHORE_KEY, hasSemaphore);
    }

    @Override
    public void afterRequest(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        releaseSemaphore(requestContext);
    }

    @Override
    public void onException(ClientRequestContext requestContext, ExceptionContext exceptionContext) {
        releaseSemaphore(requestContext);
    }

    private void releaseSemaphore(ClientRequestContext requestContext) {
        Object hasSemaphore = requestContext.getProperty(HAS_SEMAPHORE_KEY);
        Object skipSemaphore = requestContext.getProperty(SKIP_SEMAPHORE_KEY);
        // Nothing is released when the request skipped the limit, never recorded a permit, or
        // failed to get one.
        if((skipSemaphore instanceof Boolean && (Boolean)skipSemaphore) || !(hasSemaphore instanceof Boolean) || !(Boolean)hasSemaphore) {
            return;
        }
        semaphore.release();
        // Removing the flag means a second call for the same request, such as afterRequest after
        // the response filter, finds no property and releases nothing.
        requestContext.removeProperty(HAS_SEMAPHORE_KEY);
    }

    @Override
    public void filter(ClientRequestContext clientRequestContext, ClientResponseContext clientResponseContext) throws IOException {
        releaseSemaphore(clientRequestContext);
    }
}
