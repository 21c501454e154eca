package com.nordedex.geneious.common.talkback.geneious;

import java.util.Collections;
import java.util.List;

/**
 * Startup settings of incident reporting.
 */
public final class TalkbackStartup {
    private static volatile List<String> ignoredThreads = Collections.emptyList();

    private TalkbackStartup() {
    }

    /**
     * Sets the names of the threads whose problems (e.g. while starting up or shutting down) are not reported as incidents.
     */
    public static void setIgnoredThreads(List<String> threadNames) {
        ignoredThreads = Collections.unmodifiableList(threadNames);
    }
}
