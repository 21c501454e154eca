/*
 * Extends JDialog so that packing limits the window to a maximum size given at construction and a
 * fixed minimum of 300x125. After sizing, a window that is already showing is moved back onto the
 * screen.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

/**
 * An own-brand dialog for Geneious.
 *
 */
@SuppressWarnings("serial")
public class GDialog extends JDialog{

    public GDialog(Frame owner, String title, Dimension maxDimensions) throws HeadlessException {
        super(owner, title);
        this.maxDimensions = maxDimensions;
    }

    public GDialog(Dialog owner, String title, Dimension maxDimensions) throws HeadlessException {
        super(owner, title);
        this.maxDimensions = maxDimensions;
    }

    /**
     * Upper bound used by pack; pack reads its fields directly, so it must not be null.
     */
    private final Dimension maxDimensions;
    private static final int MIN_WIDTH = 300;
    private static final int MIN_HEIGHT = 125;


    public void pack() {
        super.pack();  
        super.pack();

        // Each axis keeps the packed size unless the preferred size exceeds the maximum, then is
        // raised to the minimum: a preferred 900x100 with max 800x600 gives 800x125.
        Dimension prefSize = getPreferredSize();

        int width = (int)getSize().getWidth();
        int height = (int)getSize().getHeight();
        if(prefSize.getWidth() > maxDimensions.width)
            width = (int)maxDimensions.getWidth();
        if(prefSize.getHeight() > maxDimensions.height)
            height = (int)maxDimensions.getHeight();
        if(width < MIN_WIDTH) {
            width = MIN_WIDTH;
        }
        if(height < MIN_HEIGHT) {
            height = MIN_HEIGHT;
        }
        setSize(new Dimension(width, height));
        validate();

        // Repositioning only happens for a visible dialog; a dialog packed before being shown is
        // left where it is.
        if (isShowing())
            GuiUtilities.ensureWindowIsOnScreen(this);
    }
}
