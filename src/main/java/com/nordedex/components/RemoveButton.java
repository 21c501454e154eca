/*
 * An icon-only button showing a minus image that changes on rollover, drawn without a fill or
 * border, and able to wrap an Action.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * An image only button showing a minus icon, for "remove" actions.
 * 
 */
public class RemoveButton extends JButton {

    private static Icon removeIcon = GuiUtils.getIcons("minus").getOriginalIcon();
    private static Icon removeRolloverIcon = GuiUtils.getIcons("minusRollover").getOriginalIcon();

    public RemoveButton() {
        this(null);
    }

    public RemoveButton(Action action) {
        super(action);
        // Removes the Action's name as text so the button shows only the icon; it is cleared again
        // after sizing.
        setText(null);
        setIcon(removeIcon);        
        setRolloverIcon(removeRolloverIcon);

        setContentAreaFilled(false);        
        setBorderPainted(false);

        setPreferredSize(new Dimension(32, (int) this.getPreferredSize().getHeight())); // fixed width, natural height
        setText(null);
    }

}
