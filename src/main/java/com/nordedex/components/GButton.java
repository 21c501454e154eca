/*
 * Each constructor passes its arguments straight to JButton. Afterwards, only when Utils reports
 * macOS, it turns off opacity, so the button does not fill its background there. Any new
 * constructor needs the same platform check to behave alike.
 */
package com.nordedex.components;

import com.nordedex.utilities.Utils;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class GButton extends JButton {

    public GButton() {
        if (Utils.getPlatform()== Utils.Platform.MacOS) {
            setOpaque(false);
        }
    }

    public GButton(Icon icon) {
        super(icon);
        if (Utils.getPlatform()== Utils.Platform.MacOS) {
            setOpaque(false);
        }
    }

    public GButton(String text) {
        super(text);
        if (Utils.getPlatform()== Utils.Platform.MacOS) {
            setOpaque(false);
        }
    }

    public GButton(Action a) {
        super(a);
        if (Utils.getPlatform()== Utils.Platform.MacOS) {
            setOpaque(false);
        }
    }

    public GButton(String text, Icon icon) {
        super(text, icon);
        if (Utils.getPlatform()== Utils.Platform.MacOS) {
            setOpaque(false);
        }
    }
}
