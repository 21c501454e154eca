/*
 * A borderless, unfilled button styled as a blue hyperlink whose caption is underlined while the
 * mouse is over it. A pro-only button runs its listener only when License.isProVersion() is true,
 * and otherwise shows a gray caption.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class HyperlinkButton extends GButton {
    private String caption;
    private boolean isProOnly;

    public HyperlinkButton(final String caption, final ActionListener actionListener, final boolean isProOnly) {
        super(
                new AbstractAction("<html>" + caption + "</html>") {
                    public void actionPerformed(ActionEvent e) {
                        // The licence is checked on every click, not once at construction.
                        if ((!isProOnly) || License.isProVersion()) {
                            actionListener.actionPerformed(e);
                        }
                    }
                }
        );

        this.caption = caption;
        this.isProOnly = isProOnly;
        
        this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.setForeground(Color.blue);
        this.setFocusable(false);
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                HyperlinkButton.this.setText("<html><u>" + caption + "</u></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                HyperlinkButton.this.setText("<html>" + caption + "</html>");
            }
        });


        setBorder(new EmptyBorder(0, 0, 0, 0));
        setBorderPainted(false);
        setContentAreaFilled(false);
        // The maximum size is pinned to the preferred size so layouts do not stretch the link
        // wider than its text.
        setMaximumSize(getPreferredSize());
    }

    public String getText() {
        // A pro-only button without a pro licence always reports the gray caption, whatever text
        // the mouse handlers last set.
        if(isProOnly && !License.isProVersion()) {
            return "<html><font color=\"gray\">" + caption + "</font></html>";
        }
        return super.getText();
    }

    public void setEnabled(boolean enabled) {
        // Shows the enabled state only through the text colour: blue, or the look-and-feel's
        // disabled label colour.
        setForeground(enabled ? Color.blue : UIManager.getColor("Label.disabledForeground"));
    }

}
