package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

/**
 * Asks before saving a document whose format was extended by a newer version of the program, since saving
 * it here may lose what the newer version added.
 */
public final class SaveConfirmation {
    /** The answer given instead of asking while tests run. */
    public static volatile boolean testSaveAllowed = false;

    private SaveConfirmation() {
    }

    /**
     * @param action what the user is about to do, e.g. "continue saving changes"
     * @return whether the user wants to go ahead
     */
    public static boolean confirm(String action) {
        if (TestGeneious.isRunningTest()) {
            return testSaveAllowed;
        }
        return Dialogs.showYesNoDialog("This document was last saved by a newer version of " + Program.name() +
                ", which may have stored information that this version does not know about. Saving it here may lose that information.\n\n" +
                "Do you want to " + action + "?", "Document From a Newer Version", null, Dialogs.DialogIcon.WARNING);
    }
}
