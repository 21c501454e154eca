// Stand-in for org.virion.jam.disclosure.DisclosureButton (JAM Swing toolkit; not served by any registry).
package org.virion.jam.disclosure;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A toggle button that shows or hides something (selected = open). A click tells the listeners "opening" or
 * "closing" at once and "opened" or "closed" after the given delay; setting the selection in code tells nobody.
 */
public class DisclosureButton extends JToggleButton {
    private final List<DisclosureListener> listeners = new CopyOnWriteArrayList<DisclosureListener>();
    private final int delay;

    /**
     * @param delay milliseconds between "opening"/"closing" and "opened"/"closed"
     */
    public DisclosureButton(int delay) {
        this(delay, UIManager.getIcon("Tree.collapsedIcon"), UIManager.getIcon("Tree.expandedIcon"), null, null, null);
    }

    /**
     * @param delay              milliseconds between "opening"/"closing" and "opened"/"closed"
     * @param closedIcon         shown while closed
     * @param openIcon           shown while open
     * @param openPressedIcon    shown while pressed when open; may be null
     * @param closedRolloverIcon shown under the mouse when closed; may be null
     * @param closedPressedIcon  shown while pressed when closed; may be null
     */
    public DisclosureButton(int delay, Icon closedIcon, Icon openIcon, Icon openPressedIcon, Icon closedRolloverIcon, Icon closedPressedIcon) {
        this.delay = delay;
        setIcon(closedIcon);
        setSelectedIcon(openIcon);
        if (closedRolloverIcon != null) {
            setRolloverEnabled(true);
            setRolloverIcon(closedRolloverIcon);
            setRolloverSelectedIcon(openIcon);
        }
        setPressedIcon(closedPressedIcon);
        // A toggle button has one pressed icon; it follows the state.
        addItemListener(e -> setPressedIcon(isSelected() ? openPressedIcon : closedPressedIcon));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean open = isSelected();
                for (DisclosureListener listener : listeners) {
                    if (open) {
                        listener.opening(DisclosureButton.this);
                    } else {
                        listener.closing(DisclosureButton.this);
                    }
                }
                Timer timer = new Timer(DisclosureButton.this.delay, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        for (DisclosureListener listener : listeners) {
                            if (open) {
                                listener.opened(DisclosureButton.this);
                            } else {
                                listener.closed(DisclosureButton.this);
                            }
                        }
                    }
                });
                timer.setRepeats(false);
                timer.start();
            }
        });
    }

    public void addDisclosureListener(DisclosureListener listener) {
        listeners.add(listener);
    }
}
