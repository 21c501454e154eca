/*
 * An easter egg that toggles a 50 ms timer writing the mouse location, the sequence panel's screen
 * position and the main frame's position into the viewer's status bar. The timer is stored on the
 * menu, so a second run stops it and clears the field. A tick while the main panel is hidden stops
 * the timer but leaves it on the menu, so the next run clears it instead of starting a new one.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MouseLocationEgg extends EasterEggMenu.EasterEgg {
    final EasterEggMenu menu;

    MouseLocationEgg(EasterEggMenu menu, String name, String label) {
        super(name, label);
        this.menu = menu;
    }

    @Override
    public void run2() {
        if (menu.mouseLocationTimer != null) {
            menu.mouseLocationTimer.stop();
            menu.mouseLocationTimer = null;
        } else {
            menu.mouseLocationTimer = new NamedTimer("SequenceViewerMouseLocationTimer", 50, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!menu.viewer.mainPanel.isShowing()) {
                        menu.mouseLocationTimer.stop();
                    } else {
                        menu.viewer.mainPanel.setStatus("Mouse location: " +
                                MouseTracker.getMouseLocation() + " CP=" +
                                menu.viewer.sequencePanel.getLocationOnScreen() + " ML=" +
                                GuiUtilities.getMainFrame().getLocation());
                    }
                }
            });
            menu.mouseLocationTimer.start();
        }
    }
}
