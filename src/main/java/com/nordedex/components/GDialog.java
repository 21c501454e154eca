/*
 * A modal dialog takes its title and its size limits from a Dialogs.DialogOptions. pack() caps
 * each side at the options' maximum, raises it to at least 300 by 125, and moves a visible dialog
 * back onto the screen. An optional MoreLessOptionsButton decides whether options count as hidden
 * and is toggled by setOptionsVisible.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

public class GDialog extends JDialog {
    public MoreLessOptionsButton moreLessOptionsButton = null;
    private Dialogs.DialogOptions options;

    public GDialog(Frame owner, Dialogs.DialogOptions fguOptions) throws HeadlessException {
        super(owner, fguOptions.title, true);
        this.options = fguOptions;
    }

    public GDialog(Dialog frame, Dialogs.DialogOptions fguOptions) throws HeadlessException {
        super(frame, fguOptions.title, true);
        this.options = fguOptions;
    }

    public void setMoreLessOptionsButton(MoreLessOptionsButton moreLessOptionsButton) {
        this.moreLessOptionsButton = moreLessOptionsButton;
    }

    public void pack() {
        super.pack();

        Dimension newDims = this.getPreferredSize();

        // If the preferred width exceeds maxWidth the cap is used, otherwise the packed width.
        // With maxWidth 600, a preferred width of 900 gives 600, while 200 gives 200 here and is
        // raised to 300 below.
        int width = newDims.getWidth() > options.maxWidth ? options.maxWidth : (int)(this.getSize().getWidth());
        int height = newDims.getHeight() > options.maxHeight ? options.maxHeight : (int)(this.getSize().getHeight());

        if(width < 300) width = 300;
        if(height < 125) height = 125;

        newDims = new Dimension(width, height);
        this.setSize(newDims);

        this.validate();

        // Repositioning is skipped until the dialog is actually on screen.
        if(this.isShowing()){
            GuiUtils.ensureDialogIsOnScreen(this);
        }
    }

    public boolean isOptionsHidden() {
        // With no button set, options are reported as visible.
        if(moreLessOptionsButton == null) return false;
        
        return !moreLessOptionsButton.isShowingMoreOptions();
    }

    /**
     * With no button, only the repack happens. Otherwise the button's own visibility is set before
     * packing, so the new layout is measured.
     */
    public void setOptionsVisible(boolean show) {
        if(moreLessOptionsButton == null) {
            this.pack();
            return;
        }

        moreLessOptionsButton.setVisible(show);
        this.pack();
    }
}
