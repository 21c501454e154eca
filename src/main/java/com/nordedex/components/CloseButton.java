/*
 * Builds a borderless close button showing a small close icon that changes on rollover, square at
 * 16 by 16 unless the caller asks otherwise.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class CloseButton extends JButton {
    private static Icon closeIcon = GuiUtils.getIcons("smallClose").getIcon16();
    private static Icon closeRolloverIcon = GuiUtils.getIcons("smallCloseRoll").getIcon16();

    public CloseButton() {
        this(null);
    }

    public CloseButton(Action a) {
       this(a, true);

    }

    public CloseButton(Action a, boolean squareSize) {
        super(a);
        setText("");
        if (squareSize){
        setPreferredSize(new Dimension(16,16));
        }
        setIcon(closeIcon);
        setRolloverEnabled(true);
        setRolloverIcon(closeRolloverIcon);
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
    }

    /**
     * Setting an action can replace the icon with the action's own, so the close icon is set again
     * afterwards.
     */
    public void setAction(Action a) {
        super.setAction(a);

        setIcon(closeIcon);
    }
}
