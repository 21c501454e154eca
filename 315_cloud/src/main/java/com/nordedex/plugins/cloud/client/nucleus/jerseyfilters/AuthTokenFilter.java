/*
 * A response filter that watches the X-Auth-Token header and tells registered listeners whenever
 * the server returns a token different from the last one seen. A response to a logout URI removes
 * every listener instead, so later tokens reach no one.
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import jakarta.annotation.Priority;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@Priority(2000)
public class AuthTokenFilter implements ClientResponseFilter {

    /**
     * Holds the most recent token seen; it is null until the first token header arrives.
     */
    private final AtomicReference<String> token;
    private final List<Consumer<String>> listeners = new ArrayList<>();

    public AuthTokenFilter() {
        this.token = new AtomicReference<>();
    }

    public void addTokenListener(Consumer<String> listener) {
        this.listeners.add(listener);
    }


    @Override
    public void filter(ClientRequestContext req, ClientResponseContext res) throws IOException {
        String headerString = res.getHeaderString("X-Auth-Token");

        // The logout check comes first, so the token header of a logout response is neither stored
        // nor announced.
        if(LogoutRequests.isLogoutUri(req.getUri())) {
            listeners.clear();
        }
        else if (headerString != null && !Objects.equals(headerString, token.getAndSet(headerString))) {
            listeners.forEach(l -> l.accept(headerString));
        }

    }
}
