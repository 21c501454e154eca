/*
 * Brackets every request with the given ClientHindrances object. It calls applyHindrances when the
 * request is filtered and releaseHindrances when the response is filtered.
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import com.nordedex.plugins.cloud.client.ClientHindrances;

import jakarta.annotation.Priority;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;

/**
 * Under the JAX-RS rule, request filters run in ascending priority order and response filters in
 * descending order. The maximum value makes this the last request filter and the first response
 * filter.
 */
@Priority(Integer.MAX_VALUE)
public final class ClientHindrancesFilter implements ClientRequestFilter, ClientResponseFilter {

    private final ClientHindrances hindrances;

    public ClientHindrancesFilter(ClientHindrances hindrances) {
        this.hindrances = hindrances;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        hindrances.applyHindrances();
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        hindrances.releaseHindrances();
    }
}
