/*
 * Toggle button that opens a freshly supplied popup menu on each click and appears selected while
 * the menu is open. autoToggled holds the state set through toggleOn and toggleOff. When the menu
 * is cancelled, the selection reverts to that state. A custom UI picks the background from the
 * button model, falling back to the colour of the nearest opaque ancestor.
 */
package com.nordedex.plugins.cloningvalidation.components;

import com.nordedex.geneious.laf.GeneiousToggleButtonUI;
import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Container;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToggleMenuButton extends JToggleButton {

    private boolean autoToggled;

    public ToggleMenuButton(Icon offIcon, Icon onIcon, Supplier<JPopupMenu> popupMenuSupplier, JComponent invoker) {
        super(offIcon);
        setRolloverEnabled(true);
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);
        setSelectedIcon(onIcon);

        setBorderPainted(false);

        // Background priority: pressed, then hover (only when not selected), then the accent
        // colour when selected, otherwise the parent's colour.
        setUI(new GeneiousToggleButtonUI(false) {
            @Override
            protected Color getBackground(JComponent component) {
                ButtonModel model = ((AbstractButton)component).getModel();

                if(model.isPressed())
                    return toolbarPressedBackground;

                if(model.isRollover() && !model.isSelected())
                    return toolbarHoverBackground;

                if(model.isSelected())
                    return UI.General.getAccentColor();

                return getParentBackground(component);
            }

            Color getParentBackground(JComponent component) {
                // Climbs past non-opaque ancestors, stopping at the first opaque one or the root.
                // It gives up after four steps above the direct parent and returns that ancestor's
                // colour even if it is not opaque.
                int maxParentSearch = 0;
                Container parent = component.getParent();
                Color color = parent.getBackground();
                while(!parent.isOpaque() && parent.getParent() != null) {
                    parent = parent.getParent();
                    color = parent.getBackground();
                    if(++maxParentSearch > 3)
                        return color;
                }
                return color;
            }

        });
        addActionListener(e -> {
            // The popup is placed at the button's own x and y plus its height. Because those
            // coordinates are relative to the button's parent, the menu sits just below the button
            // only when invoker is that parent.
            JPopupMenu popupMenu = popupMenuSupplier.get();
            popupMenu.show(invoker, getX(), getY() + getHeight());
            // The listener is added to each newly supplied menu. Only a cancel is handled: it
            // restores the state recorded in autoToggled.
            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    setSelected(autoToggled);
                }
            });
            // A click has already flipped the selection. This forces the button on, so it stays
            // highlighted while the menu is open even if the click deselected it.
            setSelected(true);
        });
        toggleOff();
    }

    /**
     * Acts only on a change of autoToggled, so repeated calls with the same intent do nothing.
     */
    public void toggleOn() {
        if(!autoToggled) {
            autoToggled = true;
            setSelected(true);
        }
    }

    public void toggleOff() {
        if(autoToggled) {
            autoToggled = false;
            setSelected(false);
        }
    }
}
