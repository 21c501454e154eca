package com.nordedex.geneious.common.talkback.geneious.startup;

import java.util.logging.Logger;

/**
 * Records what the program does, for incident reports.
 */
public final class TalkbackStartup {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.talkback");

    private TalkbackStartup() {
    }

    public static void log(String message) {
        LOG.info(message);
    }
}
