/*
 * Asks the user, at most once per instance, what to do with sequences that have internal vector
 * contamination: trim everything but the first clean region, or leave them untrimmed. askWhatToDo
 * restores stored preferences, then shows a modal dialog on the Swing event thread unless the user
 * was already asked or "always" is ticked. It returns the chosen value, and cancelling the dialog
 * throws Canceled.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

class InternalContamination extends Options{
    static final OptionValue
            TRIM = new OptionValue("trim", "Trim everything but the first non-contaminated region"),
            NO_TRIM = new OptionValue("noTrim", "Do not trim these sequences based on their vector contamination");

    private static final List<OptionValue> remove_values = Arrays.asList(TRIM, NO_TRIM);

    private final BooleanOption always;
    private final RadioOption<OptionValue> whatToDo;
    private boolean queriedForInternalAction = false;

    InternalContamination(OptionValue trimAction) {
        // Preferences are keyed by VectorTrimmer plus the trim action's name, so each action keeps
        // its own remembered answer.
        super(VectorTrimmer.class, trimAction.getName());
        String label = getLabel();
        addLabel(label);

        
        whatToDo = addRadioOption("whatToDo", "", remove_values, remove_values.get(0), Alignment.VERTICAL_ALIGN);

        always = addBooleanOption("always", "Always take the selected action", false);
    }

    private String getLabel() {
        return "<html>One or more sequences have internal vector contamination.<br>What do you want to do with these sequences?</html>";
    }

    OptionValue whatToDo() {
        return whatToDo.getValue();
    }

    boolean always() {
        return always.getValue();
    }

    OptionValue askWhatToDo() throws DocumentOperationException {
        restorePreferences();
        // The dialog is skipped if this instance has already asked, or if a ticked "always" was
        // restored from preferences.
        if(!queriedForInternalAction && !always()) {
            showOptionsDialog();
        }
        // This is set after the dialog so later calls reuse the answer; a cancel throws before
        // this line, so the next call asks again.
        queriedForInternalAction = true;

        return whatToDo();
    }

    private void showOptionsDialog() throws DocumentOperationException {
        final AtomicBoolean result = new AtomicBoolean();
        // The calling thread blocks until the dialog closes, and the AtomicBoolean carries the
        // dialog's result back from the event thread.
        invokeAndWait(new Runnable() {
            public void run() {
                result.set(Dialogs.showOptionsDialog(InternalContamination.this, "Internal Vector Contamination Found", true));
            }
        });
        if(!result.get()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    private static void invokeAndWait(Runnable runnable) throws DocumentOperationException {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            // Both interruption and a failure inside the runnable are rethrown as
            // DocumentOperationException.
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }
}
