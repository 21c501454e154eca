/*
 * Swing icon that draws a component's text vertically, in that component's foreground colour and
 * font. The constructor picks a mode with chooseOrientation, measures the text in computeLayout,
 * and then listens for font changes. On a font change the layout is recomputed, and the component
 * is invalidated only if the size changed. Mode 1 stacks characters one per line; modes 2 and 4
 * translate and rotate the Graphics to draw the whole string, then undo both.
 */
package com.nordedex.utilities;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * This class implements Icon and can render text vertically, either
 * rotated 90 degrees clockwise or counter-clockwise or with one
 * character per line.
 */
public class VTextIcon
        implements Icon, PropertyChangeListener {

    public String text;
    /**
     * Filled only in mode 1, in parallel with charWidths and charTypes: one single-character
     * string per character of text.
     */
    public String[] chars;
    public int[] charWidths;
    public int[] charTypes;
    public int width;
    public int height;
    /**
     * Font ascent plus descent. This is the row height in mode 1 and the icon width in the rotated
     * modes.
     */
    public int lineHeight;
    public int descent;
    public int orientation;
    public Component component;

    /**
     * Create a VTextIcon.
     *
     * @param component Component the icon will be displayed on.  This is used
     *   to get font metrics and to listen for font changes.
     * @param text Text to display
     * @param orientation Requested orientation of text: 1 for one character per line,
     *    2 for rotated counter-clockwise, 4 for rotated clockwise.
     */
    public VTextIcon(Component component, String text, int orientation) {
        this.component = component;
        this.text = text;
        // The mode must be set before computeLayout, which branches on it.
        this.orientation = chooseOrientation(text, orientation);
        computeLayout();
        this.component.addPropertyChangeListener(this);
    }

    public String getText() {
        return text;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if ("font".equals(e.getPropertyName()))
            refreshLayout();
    }

    public void refreshLayout() {
        int oldWidth = getIconWidth();
        int oldHeight = getIconHeight();

        computeLayout();

        if ((oldWidth != getIconWidth()) || (oldHeight != getIconHeight()))
            component.invalidate();
    }

    public void computeLayout() {
        FontMetrics fm = component.getFontMetrics(component.getFont());

        lineHeight = fm.getAscent() + fm.getDescent();
        descent = fm.getDescent();

        if (orientation == 1) {
            // stack text vertically

            int textLen = text.length();
            char[] tempChars = new char[textLen];
            text.getChars(0, textLen, tempChars, 0);
            width = 0;
            chars = new String[textLen];
            charWidths = new int[textLen];
            charTypes = new int[textLen];

            for (int i = 0; i < textLen; i++) {
                char c = tempChars[i];

                charWidths[i] = fm.charWidth(c);

                // The icon is as wide as its widest character; widths 7, 12 and 9 give 12.
                if (charWidths[i] > width)
                    width = charWidths[i];

                chars[i] = new String(tempChars, i, 1);

                if (("\u3041\u3043\u3045\u3047\u3049"
                        + "\u3063\u3083\u3085\u3087\u308e"
                        + "\u30a1\u30a3\u30a5\u30a7\u30a9"
                        + "\u30c3\u30e3\u30e5\u30e7\u30ee"
                        + "\u30f5\u30f6").indexOf(c) >= 0)
                    charTypes[i] = 1; //small
                else if ("\u3001\u3002".indexOf(c) >= 0)
                    charTypes[i] = 2; //small and to right
                else
                    charTypes[i] = 0; //normal

            }

            // Each character takes one row, and the extra descent leaves room below the last
            // baseline; lineHeight 16, descent 4 and 5 characters give 84.
            height = (lineHeight * textLen) + descent;
        }
        else {
            // glue unrotated text together end-to-end

            width = lineHeight;
            // Rotated text is as long as the string is wide plus 10, covering the 5-pixel start
            // offset in paintIcon and 5 pixels more at the far end.
            height = fm.stringWidth(text) + 10;
        }
    }

    public void paintIcon(Component c, Graphics g, int x, int y)  {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.getForeground());
        g.setFont(c.getFont());

        if (orientation == 1) {
            // draw text one letter at a time

            int x2, y2, small;

            y2 = y + lineHeight;

            for (int i = 0; i < chars.length; i++) {
                switch(charTypes[i]) {
                    case 0:		//normal
                        // Normal characters are centred: icon width 12 and character width 8 shift
                        // the character right by 2.
                        x2 = x + (width - charWidths[i]) / 2;
                        g.drawString(chars[i], x2, y2);
                        break;
                    case 1:		//small
                        // Type 1 moves right by half of a third of lineHeight and up by a third;
                        // lineHeight 18 gives small 6, x + 3 and a baseline raised 6.
                        small = lineHeight / 3;
                        x2 = x + small / 2;
                        g.drawString(chars[i], x2, y2 - small);
                        break;
                    case 2:		//small and to right
                        // Type 2 uses lineHeight minus a third; lineHeight 18 gives 12, so x + 6
                        // and a baseline raised 12.
                        small = lineHeight / 3;
                        small = lineHeight - small;
                        x2 = x + small / 2;
                        g.drawString(chars[i], x2, y2 - small);
                        break;
                }

                y2 += lineHeight;
            }
        }
        else if (orientation == 2) {
            // rotated counter-clockwise
            g.translate(x + width, y + height);
            ((Graphics2D)g).rotate(-ninetyDegreesInRadians);
            // With the origin at the bottom-right corner and a −90° rotation, x points up and y
            // points right. The text reads bottom to top from 5 pixels above the bottom, and a
            // baseline at −descent keeps the glyphs inside the width.
            g.drawString(text, 5, -descent);
            ((Graphics2D)g).rotate(ninetyDegreesInRadians);
            g.translate(-(x + width), -(y + height));
        }
        else if (orientation == 4) {
            // rotated clockwise
            g.translate(x, y);
            ((Graphics2D)g).rotate(ninetyDegreesInRadians);
            // With the origin at the top-left and a +90° rotation, x points down and y points
            // left. The baseline at −descent lies descent pixels right of the left edge, so the
            // glyphs span the full lineHeight width.
            g.drawString(text, 5, -descent);
            ((Graphics2D)g).rotate(-ninetyDegreesInRadians);
            g.translate(-x, -y);
        }
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    /**
     * Any CJK character forces mode 1 whatever was requested. Otherwise the request is kept if it
     * shares a bit with the allowed mask: 6 for right-to-left text, 7 otherwise. Right-to-left
     * text with request 1 gives 1 & 6 = 0 and falls back to 2. Other text with request 0 falls
     * back to 4.
     */
    public static int chooseOrientation(String text, int orientation) {
        boolean cjk = false;
        boolean rtl = false;

        int len = text.length();
        char[] chars = new char[len];
        text.getChars(0, len, chars, 0);

        for (int i = 0; i < len; i++) {
            char c = chars[i];

            // CJK character test (Unihan, Kana)
            if ((c >= '\u4E00' && c <= '\u9FFF')
                    || (c >= '\u3400' && c <= '\u4DFF')
                    || (c >= '\uF900' && c <= '\uFAFF')
                    || (c >= '\u3040' && c <= '\u309F')
                    || (c >= '\u30A0' && c <= '\u30FF'))
                cjk = true;

                // RTL character test (Hebrew, Arabic, Syriac)
            else if ((c >= '\u0590' && c <= '\u05FF')
                    || (c >= '\u0600' && c <= '\u06ff')
                    || (c >= '\u0700' && c <= '\u074f'))
                rtl = true;
        }

        // CJK text is always stacked one character per line
        if (cjk)
            return 1;

        if ((orientation & (rtl ? 6
                : 7))
                > 0)
            return orientation;

        return rtl ? 2 : 4;
    }

    public final static double ninetyDegreesInRadians = Math.toRadians(90.0);
}
