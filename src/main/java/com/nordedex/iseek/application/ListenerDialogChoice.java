package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import org.virion.jam.util.SimpleListener;

/**
 * Welcome dialog buttons for the free version: Continue, and (if wanted and possible) a button
 * that also starts a trial. Both save the data location and then tell the listener.
 */
abstract class ListenerDialogChoice extends DialogChoice {
    private final DialogAction continueAction;
    private final DialogAction trialAction;

    /**
     * @param listener   told after either button saved (or tried to save) the data location
     * @param offerTrial whether to offer a trial button when a trial can be started
     */
    ListenerDialogChoice(final SimpleListener listener, boolean offerTrial) {
        continueAction = new DialogAction("Continue") {
            @Override
            public boolean performed(GDialog dialog) {
                boolean completed = applyDataLocation(dialog);
                listener.objectChanged();
                return completed;
            }
        };
        if (offerTrial && GeneiousLicenseImplementation.isEligibleForTrial()) {
            trialAction = new DialogAction("Start " + License.proVersionSuffix() + " Trial") {
                @Override
                public boolean performed(GDialog dialog) {
                    boolean completed = applyDataLocation(dialog);
                    listener.objectChanged();
                    if (completed) {
                        GeneiousLicenseImplementation.startTrial();
                    }
                    return completed;
                }
            };
        } else {
            trialAction = null;
        }
    }

    @Override
    DialogAction[] getActions() {
        return trialAction == null ? new DialogAction[]{continueAction} : new DialogAction[]{trialAction, continueAction};
    }

    @Override
    DialogAction getDefaultButton() {
        return continueAction;
    }
}
