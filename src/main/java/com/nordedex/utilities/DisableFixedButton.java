/*
 * A button built from an Action whose text color follows the look-and-feel enabled and disabled
 * foreground keys. Its maximum size is capped at its preferred size, so layouts never stretch it.
 */
package com.nordedex.utilities;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.UIManager;

public class DisableFixedButton extends JButton {
    public DisableFixedButton(Action a) {
        super(a);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // The foreground is reset on every change, so the enabled color replaces a disabled
            // color applied earlier.
            setForeground((Color) UIManager.get("Button.enabledForeground"));
        } else {
            setForeground((Color) UIManager.get("Button.disabledForeground"));
        }
    }

    //never grow beyond the preferred size
    @Override
    public Dimension getMaximumSize() {
        return super.getPreferredSize();
    }
}
