/*
 * Check box that shows a custom icon while unselected, swaps back to the icon it had before
 * construction while hovered, and keeps that icon once selected. Each click updates the icon and
 * then passes the check box to the given callback.
 */
package com.nordedex.plugins.cloningvalidation.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class HoverIconCheckBox extends JCheckBox {
    private final Icon icon;
    private final Icon checkBoxDefaultIcon;

    public HoverIconCheckBox(Icon icon, Consumer<HoverIconCheckBox> onClickListener) {
        this.icon = icon;
        this.checkBoxDefaultIcon = getIcon();

        setIcon(icon);
        setBorder(null);
        setOpaque(false);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (!isSelected()) {
                    setIcon(checkBoxDefaultIcon);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (!isSelected()) {
                    setIcon(icon);
                }
            }
        });
        // Deselecting with a click happens while the pointer is over the box, so the custom icon
        // is put back here rather than on exit. The callback runs after the icon has been updated.
        addActionListener(e -> {
            if (!isSelected()) {
                setIcon(icon);
            }
            onClickListener.accept(this);
        });
    }

}
