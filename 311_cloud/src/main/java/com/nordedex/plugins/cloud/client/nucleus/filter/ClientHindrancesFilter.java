/*
 * Hands each request and response to a ClientHindrances object, calling beforeRequest before
 * sending and afterResponse after receiving. With priority Integer.MAX_VALUE, JAX-RS runs it last
 * among request filters and first among response filters.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import com.nordedex.plugins.cloud.client.ClientHindrances;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

/**
 * Adds disruptions into client requests.
 */
@Priority(Integer.MAX_VALUE)
public final class ClientHindrancesFilter implements ClientRequestFilter, ClientResponseFilter {
    private final ClientHindrances hindrances;

    public ClientHindrancesFilter(ClientHindrances hindrances) {
        this.hindrances = hindrances;
    }

    @Override
    public void filter(ClientRequestContext req) {
        hindrances.beforeRequest();
    }

    @Override
    public void filter(ClientRequestContext req, ClientResponseContext res) throws IOException {
        hindrances.afterResponse();
    }
}
