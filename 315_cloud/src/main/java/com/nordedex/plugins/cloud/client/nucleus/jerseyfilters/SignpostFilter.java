/*
 * Records each Nucleus client request as a signposting event. The request filter starts an event
 * named after the URI path the first time a request context is seen, stores it as a request
 * property and increments its "attempts" attribute on every pass. The response filter ends that
 * event and removes the property. A request that already carries an event reuses it, so the pass
 * counts as another attempt rather than a new event.
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import com.nordedex.plugins.cloud.signposting.SignpostEvent;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;

import jakarta.annotation.Priority;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.IOException;

@Priority(Integer.MAX_VALUE - 1)
public class SignpostFilter implements ClientRequestFilter, ClientResponseFilter {

    public static final String NUCLEUS_CLIENT_NAME = "Nucleus Client";
    private static final String SIGNPOST_PROPERTY = "GENEIOUS_SIGNPOST";

    private final SignpostingSetup signpostingSetup;

    public SignpostFilter(SignpostingSetup signpostingSetup) {
        this.signpostingSetup = signpostingSetup;
    }

    @Override
    public void filter(ClientRequestContext req) throws IOException {
        SignpostEvent event;
        Object signpost = req.getProperty(SIGNPOST_PROPERTY);

        // A context that already holds an event keeps it, so repeated passes add to one event's
        // count.
        if (signpost instanceof SignpostEvent) {
            event = (SignpostEvent)signpost;
        } else {
            String name = "Request - " + req.getUri().getPath();
            event = this.signpostingSetup.recorder.createEvent(name, NUCLEUS_CLIENT_NAME);
            this.signpostingSetup.recorder.startEvent(event);
            req.setProperty(SIGNPOST_PROPERTY, event);
        }

        String attemptsAttribute = "attempts";
        // The attribute is stored as a string; when it is missing it reads as "0", so the first
        // pass stores "1" and the next one stores "2".
        int attempts = Integer.parseInt(event.getAttributes().getOrDefault(attemptsAttribute, "0"));
        event.putAttribute(attemptsAttribute, Integer.toString(++attempts));
    }

    @Override
    public void filter(ClientRequestContext req, ClientResponseContext res) throws IOException {
        Object signpost = req.getProperty(SIGNPOST_PROPERTY);
        // Nothing to end when no event was recorded for this request.
        if (!(signpost instanceof SignpostEvent)) {
            return;
        }
        // Removing the property first means a second response pass for this context finds no event
        // and cannot end it twice.
        req.removeProperty(SIGNPOST_PROPERTY);
        SignpostEvent event = (SignpostEvent)signpost;
        this.signpostingSetup.recorder.endEvent(event);
    }
}
