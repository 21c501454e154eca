package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;

/**
 * Tells the user that an operation ran out of memory after they chose to go on despite a low-memory warning.
 */
public final class OutOfMemoryReporter {

    private OutOfMemoryReporter() {
    }

    public static void reportOutOfMemory() {
        String message = "The operation ran out of memory. " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        Logs.warning(message);
        Dialogs.showMessageDialog(message, "Out of Memory");
    }
}
