package com.nordedex.geneious.publicapi.components;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import org.virion.jam.util.SimpleListener;

/**
 * The more/less button is optional. Without one, the dialog has a single set of options.
 */
class OptionsDialog extends GDialog {
    private MoreOptionsButton moreLessOptionsButton = null;

    public OptionsDialog(Frame parent, Dialogs.DialogOptions dialogOptions) throws HeadlessException {
        super(parent, dialogOptions.getTitle(), dialogOptions.getMaxDimensions());
    }

    public OptionsDialog(Dialog parent, Dialogs.DialogOptions dialogOptions) throws HeadlessException {
        super(parent, dialogOptions.getTitle(), dialogOptions.getMaxDimensions());
    }

    public void setMoreLessOptionsButton(MoreOptionsButton moreLessOptionsButton) {
        this.moreLessOptionsButton = moreLessOptionsButton;
    }

    /**
     * Returns true if the 'advanced' options are being shown
     * @return true if the dialog is showing the 'advanced' options.
     */
    public boolean isMoreOptionsShowing() {
        // With no button there is only one set of options, so advanced options are never reported
        // as showing.
        if (moreLessOptionsButton == null) {
            return false;
        }
        // Inverted because a button in the 'more' state means the extra options are still hidden.
        return !moreLessOptionsButton.isMoreOptions();
    }

    /** Make the "More" button visible or invisible 
     *  Note: if moreLessOptionsButton == null, then Options dialog has only one set of options, then 
     *  this call only repacks (this is not an error).  This way clients don't have to check if button is null      */
    public void setMoreOptionsButtonVisible(boolean visible) {
        if (moreLessOptionsButton == null) {
            pack();
            return;
        }
        moreLessOptionsButton.setVisible(visible);
        pack(); // Repack to resize dialog
    }

    /**
     * Adds a listener that will be called when the more/less options button state changes.
     * @param listener the listener that will be called immediately after the state changed.
     */
    public void addMoreOptionsChangeListener(SimpleListener listener) {
        // Only valid after setMoreLessOptionsButton has supplied a button.
        moreLessOptionsButton.addStateChangeListener(listener);
    }

    /**
     * Removes a listener that will be called when the more/less options button state changes.
     * @param listener the listener that will be removed
     */
    public void removeMoreOptionsChangeListener(SimpleListener listener) {
        moreLessOptionsButton.removeStateChangeListener(listener);
    }

}
