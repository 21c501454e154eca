/*
 * Wraps each client request in a profiling session so the number of attempts it took can be
 * recorded. The request filter looks for a session stored under a request property. If none is
 * there, it creates a session named after the URI path, begins it and stores it. Either way it
 * then increments the session's "attempts" attribute. The response filter ends the stored session
 * and removes the property, which is what ties the two filters together.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import com.nordedex.plugins.cloud.telemetry.CloudContext;
import com.nordedex.plugins.cloud.telemetry.ProfileSession;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

/**
 * Keeps one profiling session per request and counts how many attempts the request took.
 */
@Priority(Integer.MAX_VALUE - 1)
public class AttemptCountFilter implements ClientRequestFilter, ClientResponseFilter {
    public static final String NUCLEUS_CLIENT_NAME = "Nucleus Client";
    private static final String SIGNPOST_PROPERTY = "GENEIOUS_SIGNPOST";
    private final CloudContext signpostFactory;

    public AttemptCountFilter(CloudContext signpostFactory) {
        this.signpostFactory = signpostFactory;
    }

    @Override
    public void filter(ClientRequestContext req) throws IOException {
        // The instanceof check also rejects a null or foreign value, so only a real session
        // already carried by the request is reused.
        Object sessionObj = req.getProperty(SIGNPOST_PROPERTY);
        final ProfileSession session;
        if (sessionObj instanceof ProfileSession) {
            session = (ProfileSession) sessionObj;
        } else {
            session = signpostFactory.profiler.createSession("Request - " + req.getUri().getPath(), NUCLEUS_CLIENT_NAME);
            signpostFactory.profiler.beginSession(session);
            req.setProperty(SIGNPOST_PROPERTY, session);
        }
        String attemptsKey = "attempts";
        // The attribute is kept as a string, so a missing value reads as "0" and is stored as "1";
        // a second pass over the same session turns "1" into "2".
        int count = Integer.parseInt(session.getAttributes().getOrDefault(attemptsKey, "0"));
        session.setAttribute(attemptsKey, Integer.toString(count + 1));
    }

    @Override
    public void filter(ClientRequestContext req, ClientResponseContext res) throws IOException {
        Object signpostObj = req.getProperty(SIGNPOST_PROPERTY);
        if (!(signpostObj instanceof ProfileSession)) {
            return;
        }
        // Removing the property before ending the session means a later response pass on this
        // context returns early and cannot end the session twice.
        req.removeProperty(SIGNPOST_PROPERTY);
        ProfileSession session = (ProfileSession) signpostObj;
        signpostFactory.profiler.endSession(session);
    }
}
