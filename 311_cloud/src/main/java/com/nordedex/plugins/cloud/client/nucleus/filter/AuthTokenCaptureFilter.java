/*
 * Watches every response for an X-Auth-Token header and notifies each registered listener only
 * when its value differs from the last one seen. Responses without the header leave the remembered
 * token unchanged.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

/**
 * When the auth token changes, we copy it out of the response and pass it to the listeners
 */
@Priority(Priorities.AUTHORIZATION)
public class AuthTokenCaptureFilter implements ClientResponseFilter {
    private final AtomicReference<String> lastToken;
    /**
     * Listeners run in registration order on the thread that filters the response.
     */
    private final List<Consumer<String>> listeners = new ArrayList<>();

    public AuthTokenCaptureFilter() {
        this.lastToken = new AtomicReference<>();
    }

    public void addListener(Consumer<String> consumer) {
        listeners.add(consumer);
    }

    @Override
    public void filter(ClientRequestContext req, ClientResponseContext res) throws IOException {
        String latestToken = res.getHeaderString("X-Auth-Token");
        if (latestToken == null) {
            return;
        }
        // getAndSet swaps the token in one step: the first "a" (previous null) notifies, a second
        // "a" does not, and a later "b" notifies again.
        String prevToken = lastToken.getAndSet(latestToken);
        if (!Objects.equals(prevToken, latestToken)) {
            listeners.forEach(l -> l.accept(latestToken));
        }
    }
}
