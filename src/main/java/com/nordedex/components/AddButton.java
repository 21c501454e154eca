/*
 * Builds a borderless, icon-only button that runs the given action and shows a plus icon that
 * changes on rollover, with a fixed 32-pixel width.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class AddButton extends JButton {
    private static Icon plusIcon = GuiUtils.getIcons("plus").getOriginalIcon();
    private static Icon plusRolloverIcon = GuiUtils.getIcons("plusRollover").getOriginalIcon();

    public AddButton(Action a) {
        super(a);
        // Clears the text the action supplied so only the icon shows.
        setText(null);
        setIcon(
                plusIcon);
        setRolloverIcon(plusRolloverIcon);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setPreferredSize(new Dimension(32, (int) getPreferredSize().getHeight()));
        setText(null);
    }

    public AddButton() {
        this(null);
    }
}
