/*
 * Single-line text field capped at 20 characters that can paint the standard 16-pixel edit icon at
 * its right edge. createDefaultModel installs a document that refuses any insertion that would
 * push the text past the cap. setBorder reserves right-hand padding for the icon whenever it runs
 * with the flag off. toggle sets that flag, and paintComponent reads it to decide whether to fill
 * the background and draw the icon.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class EditIconTextField extends JTextField {


    private final Icon editIcon;
    /**
     * Pixel gap beside the icon; with a 16-pixel icon setBorder reserves 16 + 5 = 21 pixels of
     * right padding.
     */
    private final int ICON_SPACING = 5;
    private boolean on;


    private static final int MAX_CHARACTER_LIMIT = 20;

    public EditIconTextField(Color editBackgroundColor, String text) {
        super(text);
        editIcon = StandardIcons.edit.getIcons().getIcon16();
        assert editIcon != null;
        setBackground(editBackgroundColor);
    }

    @Override
    protected Document createDefaultModel() {
        return new LimitDocument(this);
    }

    /**
     * Applies the cap on every insertion, so typing, pasting and setText all go through it.
     */
    private static class LimitDocument extends PlainDocument {
        EditIconTextField parent;

        public LimitDocument(EditIconTextField editIconTextField) {
            this.parent = editIconTextField;
        }

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

            if (str == null) {
                return;
            }

            // All or nothing: with 18 characters present, pasting 3 gives 21 > 20, so none of the
            // pasted text is inserted and the toolkit beeps.
            if ((getLength() + str.length()) <= MAX_CHARACTER_LIMIT) {
                super.insertString(offs, str, a);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }


    }

    @Override
    public void setBorder(Border border) {
        // The JTextField constructor can call setBorder before editIcon is assigned, so this guard
        // returns without setting anything while the icon is still null.
        if (editIcon == null) {
            return;
        }
        if (on) {
            super.setBorder(border);
        } else {
            // Wraps the given border so the inner empty border supplies the icon's room on the
            // right.
            super.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 0, 0, editIcon.getIconWidth() + ICON_SPACING)));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the whole bounds with the background colour first, so it shows even when the field
        // is set non-opaque.
        if (on) {
            Color colour = g.getColor();
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(colour);
        }
        super.paintComponent(g);
        if (on) {
            Border border = getBorder();
            Insets borderInsets = border.getBorderInsets(this);
            // Draws the icon 3 pixels to the right of the inner edge of the right inset, which
            // holds the padding reserved by setBorder, and aligns it with the top inset.
            editIcon.paintIcon(this, g, getWidth() - borderInsets.right + 3, borderInsets.top);
        }
    }

    /**
     * Changes only the flag; the icon appears or disappears on the next paint.
     */
    public void toggle(boolean on) {
        this.on = on;
    }
}
