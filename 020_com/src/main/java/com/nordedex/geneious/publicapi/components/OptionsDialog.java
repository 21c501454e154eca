/*
 * Builds a dialog from a parent Frame or Dialog, taking its title and maximum size from the
 * options object, and lets callers query, flip and listen to an attached more/less-options button.
 * Querying, toggling and showing the button do nothing but return false or repack when no button
 * has been set, but the listener methods need setMoreLessOptionsButton called first.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import org.virion.jam.util.SimpleListener;

class OptionsDialog extends GDialog {


    private MoreOptionsButton moreLessOptionsButton = null;
    
    /**
     * @param frame   parent
     * @param options supplies the title and maximum dimensions
     * @throws java.awt.HeadlessException
     *          if GraphicsEnvironment.isHeadless()
     *          returns true.
     */
    public OptionsDialog(Frame frame, Dialogs.DialogOptions options) throws HeadlessException {
        super(frame, options.getTitle(), options.getMaxDimensions());
    }

    /**
     * @param dialog  parent
     * @param options supplies the title and maximum dimensions
     * @throws java.awt.HeadlessException
     *          if GraphicsEnvironment.isHeadless()
     *          returns true.
     */
    public OptionsDialog(Dialog dialog, Dialogs.DialogOptions options) throws HeadlessException {
        super(dialog, options.getTitle(), options.getMaxDimensions());
    }

    public void setMoreLessOptionsButton(MoreOptionsButton button) {
        this.moreLessOptionsButton = button;
    }

    public boolean isMoreOptionsShowing() {
        if(moreLessOptionsButton == null) {
            return false;
        }
        // Reports the inverse of the button's isMoreOptions flag, so a button that answers true
        // means the extra options are not showing.
        return !moreLessOptionsButton.isMoreOptions();
    }

    public void toggleMoreOptions() {
        if(moreLessOptionsButton == null) {
            return;
        }
        // doClick acts as a user click, so the button's own handlers run and change its state.
        moreLessOptionsButton.doClick();
    }

    public void setMoreOptionsButtonVisible(boolean visible) {
        if(moreLessOptionsButton == null) {
            // Repacks even without a button so the dialog still fits its current content.
            pack();
            return;
        }
        moreLessOptionsButton.setVisible(visible);
        pack();
    }

    public void addMoreOptionsChangeListener(SimpleListener listener) {
        // No null check here: calling this before setMoreLessOptionsButton throws
        // NullPointerException.
        moreLessOptionsButton.addStateChangeListener(listener);
    }

    public void removeMoreOptionsChangeListener(SimpleListener listener) {
        moreLessOptionsButton.removeStateChangeListener(listener);
    }
}
