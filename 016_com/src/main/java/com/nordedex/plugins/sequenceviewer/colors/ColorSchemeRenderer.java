/*
 * Draws one colour scheme as a compact preview for a combo box list: a row of sample residue
 * letters, each on its scheme background, followed by the scheme's label. setColorScheme and
 * setSelected load the state that getPreferredSize and paintComponent read, so they must be called
 * before each paint. setRendererForCombo installs a single shared instance as the combo's cell
 * renderer and points it at the right scheme for each cell. A disabled scheme is drawn grey with
 * no background swatches, and its label gets a " (Pro Only)" suffix.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A renderer for color schemes.
 *
 */
public final class ColorSchemeRenderer extends JComponent{

    private ColorScheme colorScheme;

    /**
     * Fixed cell size for each sample letter, not measured from the font; only stringWidth is
     * refreshed from the font, before sizing and before painting.
     */
    private int fontWidth = 10;
    private int fontHeight = 12;
    private int stringWidth = 0;

    private int border = 3;

    private char[] dnaChars = new char[]{'A','C','G','T','-'};
    private char[] proteinChars = new char[]{'A','R','N','D','-'};
    /**
     * Sample letters drawn, switched between the DNA and protein sets by setColorScheme.
     */
    private char[] chars = dnaChars;

    private boolean selected = false;
    boolean firstPaint = true;

    public ColorSchemeRenderer(Font font) {
        this.setFont(font);
    }

    /**
     * Tells this renderer what ColorScheme to use when rendering.
     *
     * @param colorScheme the color scheme.
     * @param useProteinChars true if currently using protein sequences.
     */
    public void setColorScheme(ColorScheme colorScheme, boolean useProteinChars){
        this.colorScheme = colorScheme;
        assert colorScheme != null;
        this.chars = useProteinChars ? proteinChars : dnaChars;
    }

    private String getRenderingName() {
        String label = colorScheme.getLabel();
        if(label == null) {
            label = "";
        }
        if(!colorScheme.isEnabled()) {
            label += " (Pro Only)";
        }
        return label;
    }

    private void calculateStringWidth() {
        FontMetrics fm = getFontMetrics(getFont());
        stringWidth = fm.stringWidth(getRenderingName());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Dimension getPreferredSize() {
        calculateStringWidth();
        // Width is the letter cells plus both borders plus the label: with five letters of width
        // 10 and a border of 3 that is 56 plus the label width, and the height is 12 + 6 = 18.
        this.setPreferredSize(new Dimension((chars.length*fontWidth+border*2+stringWidth),fontHeight+2*border));
        return super.getPreferredSize();
    }

    @Override
    public void paintComponent(Graphics g) {
        calculateStringWidth();
        char[] chars = this.chars;
        String renderingName = getRenderingName();

        int currentX = border;
        // Centres the letter cells vertically: for a height of 18 the baseline is (18 - 12 - 6)/2
        // + 12 + 3 = 15, so each swatch spans y 3 to 15.
        int baseline = (this.getHeight() - fontHeight - border*2)/2+fontHeight+border;
        if(colorScheme.isEnabled() && selected) {
            g.setColor(Color.GRAY);
            g.fillRect(0,0,getWidth(), getHeight());
        }
        for(int i = 0; i < chars.length; i++) {
            char c = Character.toUpperCase(chars[i]);
            Color bgColorForThisChar;

            // Override colours win by position in the sample row, not by letter; letters past the
            // end of the override array fall back to the per-residue lookup with the upper-cased
            // letter.
            Color[] bgOverride = colorScheme.getOverrideBackgroundRenderingColor();
            if(i < bgOverride.length) {
                bgColorForThisChar = bgOverride[i];
            } else {
                bgColorForThisChar = colorScheme.lookupBackgroundColor(c);                                
            }

            if(colorScheme.isEnabled() && bgColorForThisChar != null) {
                g.setColor(bgColorForThisChar);
                g.fillRect(currentX,baseline-fontHeight, fontWidth, fontHeight);
            }
            Color[] fgOverride = colorScheme.getOverrideForegroundRenderingColor();
            Color fgColorForThisChar;
            if(i < fgOverride.length) {
                fgColorForThisChar = fgOverride[i];
            } else {
                fgColorForThisChar = colorScheme.lookupForegroundColor(c);
            }
            // Keeps the letter readable when the scheme gives no text colour, or one equal to its
            // background; a disabled scheme then greys every letter regardless.
            if(fgColorForThisChar == null || fgColorForThisChar.equals(bgColorForThisChar)) {
                fgColorForThisChar = Color.BLACK;
            }
            if(!colorScheme.isEnabled()) {
                fgColorForThisChar = Color.GRAY;
            }
            g.setColor(fgColorForThisChar);
            g.drawString(chars[i]+"",currentX+1, baseline-1);

            currentX += fontWidth;
        }

        if(colorScheme.isEnabled()) {
            g.setColor(Color.black);
        } else {
            g.setColor(Color.GRAY);
        }
        g.drawString(renderingName, currentX+border, baseline-1);
    }

    /**
     * Used for every entry while the option is disabled: letters take the look-and-feel's disabled
     * label colour and no background swatches are drawn.
     */
    private static final ColorScheme grayedOutColorScheme = new ColorScheme("grayedOut", "") {
        @Override
        public Color lookupForegroundColor(char c) {
            return UIManager.getColor("Label.disabledForeground");
        }

        @Override
        public Color lookupBackgroundColor(char c) {
            return null;
        }
    };

    /**
     * One renderer component is reused for every cell, so each call must set both the scheme and
     * the selection state before returning it.
     */
    public static void setRendererForCombo(final Options.ComboBoxOption<ColorScheme> option, final boolean useProteinChars) {
        final ColorSchemeRenderer renderer = new ColorSchemeRenderer(((JComboBox)option.getComponent()).getFont());        
        ListCellRenderer listCellRenderer = new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                ColorScheme colorScheme;
                if(!option.isEnabled()) {
                    colorScheme = grayedOutColorScheme;
                } else if(value instanceof ColorScheme) {
                    colorScheme = (ColorScheme) value;
                } else if(index == -1) {
                    colorScheme = (ColorScheme) option.getValue();
                } else {
                    colorScheme = (ColorScheme)option.getPossibleOptionValues().get(index);
                }
                renderer.setColorScheme(colorScheme,useProteinChars);
                renderer.setSelected(isSelected && index != -1);
                return renderer;
            }
        };
        ((JComboBox)option.getComponent()).setRenderer(listCellRenderer);
    }
}
