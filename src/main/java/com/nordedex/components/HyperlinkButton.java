/*
 * Draws a caption as a link-styled button that runs the given listener when clicked. For a
 * pro-only link the license is checked on each click, so a license change takes effect without
 * rebuilding the button. Unless the caption is always underlined, a mouse listener swaps the HTML
 * text to add the underline on hover and remove it on exit.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.border.EmptyBorder;

/**
 * A borderless, transparent button drawn as a link. The caption is underlined always, or only
 * while the mouse is over it. A pro-only link ignores clicks without a pro license.
 */
public class HyperlinkButton extends GButton {
    private final String caption;

    public HyperlinkButton(final String caption, final ActionListener actionListener, final boolean isProOnly, final boolean alwaysUnderlined) {
        // The caption is wrapped in HTML so that underline tags can be added; it is not escaped,
        // so markup in the caption is rendered as markup.
        super(new AbstractAction(alwaysUnderlined ? "<html><u>" + caption + "</u></html>" : "<html>" + caption + "</html>") {
            public void actionPerformed(ActionEvent e) {
                if (!isProOnly || License.isProVersion()) {
                    actionListener.actionPerformed(e);
                }
            }
        });
        // Kept so the hover listener can rebuild the text with or without the underline.
        this.caption = caption;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setForeground(Color.blue);
        setFocusable(false);
        if (!alwaysUnderlined) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setText("<html><u>" + HyperlinkButton.this.caption + "</u></html>");
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setText("<html>" + HyperlinkButton.this.caption + "</html>");
                }
            });
        }
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setBorderPainted(false);
        setContentAreaFilled(false);
        // Capping the maximum at the preferred size stops stretching layouts from widening the
        // button beyond its text.
        setMaximumSize(getPreferredSize());
    }
}
