/*
 * The toggle-button form of the same behavior: the foreground comes from the enabled or disabled
 * look-and-feel key, and the maximum size equals the preferred size.
 */
package com.nordedex.utilities;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class DisableFixedToggleButton extends JToggleButton {
    /**
     * Public flag; setEnabled does not change it.
     */
    public boolean isEnabled = true;

    public DisableFixedToggleButton(Action a) {
        super(a);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setForeground((Color) UIManager.get("Button.enabledForeground"));
        } else {
            // UIManager.get returns null for an absent key, and a null foreground makes the
            // component use its parent's color.
            setForeground((Color) UIManager.get("Button.disabledForeground"));
        }
    }

    //never grow beyond the preferred size
    @Override
    public Dimension getMaximumSize() {
        return super.getPreferredSize();
    }
}
