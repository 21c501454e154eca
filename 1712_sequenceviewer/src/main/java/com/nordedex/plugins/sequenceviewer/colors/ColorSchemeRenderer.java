/*
 * Draws a combo-box cell for a color scheme: a row of five sample residue cells painted in the
 * scheme's colors, followed by the scheme's label. setRendererForCombo installs a list cell
 * renderer that shares a single ColorSchemeRenderer for every cell. It sets that component's
 * scheme, character set and selected flag before handing it back to Swing, so the component's
 * fields always reflect the most recently requested cell. Disabled schemes are drawn in gray, and
 * their label is passed through License.proOnlyName.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renders a ColorScheme in a JComboBox
 */
@SuppressWarnings({"SameParameterValue"})
public final class ColorSchemeRenderer extends JComponent {
    // Must be set through setColorScheme before sizing or painting, because getRenderingName and
    // paintComponent dereference it.
    private ColorScheme colorScheme;
    // Cell width and height in pixels, fixed in the constructor from the font metrics.
    private int fontWidth;
    private int fontHeight;
    // Pixel width of the label, recomputed from the current scheme whenever the preferred size is
    // requested.
    private int stringWidth = 0;
    // Padding in pixels, added on both sides of the total width and height.
    private int border = 3;
    // Five sample characters; each one's index also selects the legend color used for that cell in
    // paintComponent.
    private char dnaChars[] = new char[] { 'A', 'C', 'G', 'T', '-' };
    private char proteinChars[] = new char[] { 'A', 'R', 'N', 'D', '-' };
    // DNA characters are used until setColorScheme picks a set.
    private char[] chars = dnaChars;
    // The gray highlight is drawn only when this is true and the scheme is enabled.
    private boolean selected = false;
    boolean firstPaint = true;
    private SequenceViewerManager manager;

    public ColorSchemeRenderer(SequenceViewerManager manager, Font font) {
        this.manager = manager;
        setFont(font);

        // per-OS scale factors for the size of a residue cell
        fontHeight = Math.round(getFontMetrics(font).getHeight() * (SystemUtilities.isWindows() ? (float)0.86 : (float).75));
        // For example, a font height of 16 gives round(13.76)=14 on Windows and 12 elsewhere; a
        // 'G' width of 9 gives round(12.87)=13 on Windows and round(9.99)=10 elsewhere.
        fontWidth = Math.round(getFontMetrics(font).charWidth('G') * (SystemUtilities.isWindows() ? (float)1.43 : (float)1.11));
    }

    // Switches the sample characters by reference between the protein and DNA arrays.
    public void setColorScheme(ColorScheme colorScheme, boolean protein) {
        this.colorScheme = colorScheme;
        assert(colorScheme!=null);
        if(protein) {
            chars = proteinChars;
        } else {
            chars = dnaChars;
        }
    }

    // Turns a null label into an empty string so that measuring and drawing it get a valid string.
    private String getRenderingName() {
        String renderingName = colorScheme.getLabel();
        if (renderingName == null) {
            renderingName = "";
        }
        if(!colorScheme.isEnabled()) {
            renderingName = License.proOnlyName(renderingName);
        }
        return renderingName;
    }

    private void calculateStringWidth() {
        stringWidth = getFontMetrics(getFont()).stringWidth(getRenderingName());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Dimension getPreferredSize() {
        calculateStringWidth();
        // With 5 characters, fontWidth 10, border 3 and a label 40 pixels wide, this gives
        // 50+6+40=96 by 12+6=18; the value is stored, then read back through super.
        setPreferredSize(new Dimension((chars.length * fontWidth) + (2 * border) + stringWidth, fontHeight + (2 * border)));
        return super.getPreferredSize();
    }

    @Override
    public void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D)graphics;
        calculateStringWidth();

        char[] c = this.chars;
        String renderingName = getRenderingName();
        int xOffset = border;
        // Computes the text baseline so the row of cells is centred vertically: a height of 24
        // with fontHeight 12 and border 3 gives (24-12-6)/2+12+3=18, so cells fill y 6 to 18.
        int yOffset = (getHeight() - fontHeight - (2 * border)) / 2 + fontHeight + border;

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if(colorScheme.isEnabled()) {
            if(selected) {
                g.setColor(Color.GRAY);
                g.fillRect(0,0,getWidth(), getHeight());
            }
        }


        for(int i=0;i<c.length;i++) {
            char base = Character.toUpperCase(c[i]);
            Color backColor;
            // A legend color at this index takes priority; otherwise the residue color of the
            // upper-cased character is used.
            Color[] legendColors = colorScheme.getLegendColors();
            if (i < legendColors.length) {
                backColor = legendColors[i];
            } else {
                backColor = colorScheme.getResidueColor(base);
            }
            // A disabled scheme, or a null color such as a gap's, leaves the cell without a
            // background swatch.
            if (colorScheme.isEnabled() && backColor != null) {
                g.setColor(backColor);
                g.fillRect(xOffset, yOffset - fontHeight, fontWidth, fontHeight);
            }
            Color textColor;
            Color[] defaultLegendColors = colorScheme.getDefaultLegendColors();
            if (i < defaultLegendColors.length) {
                textColor = defaultLegendColors[i];
            } else {
                textColor = colorScheme.getTextColor(base);
            }
            // Missing text, or text the same color as its background, falls back to black so it
            // stays visible; a disabled scheme then overrides this with gray.
            if (textColor == null || textColor.equals(backColor)) {
                textColor = Color.BLACK;
            }
            if(!colorScheme.isEnabled()) {
                textColor = Color.GRAY;
            }
            g.setColor(textColor);
            // Draws the character 1 pixel in from the cell's left edge and 2 pixels above the
            // baseline.
            g.drawString(c[i] + "", xOffset + 1, yOffset - 2);
            xOffset += fontWidth;
        }
        if(colorScheme.isEnabled()) {
            g.setColor(Color.black);
        } else {
            g.setColor(Color.GRAY);
        }
        // The label starts one border width after the last cell.
        g.drawString(renderingName, xOffset+border, yOffset - 2);
    }

    // Used for every cell while the combo is disabled: null residue colors mean no swatches are
    // drawn, and the text takes the look-and-feel's disabled label color.
    private final static ColorScheme grayedOutColorScheme = new ColorScheme("grayedOut", "") {
        @Override
        public Color getTextColor(char base) {
            return UIManager.getColor("Label.disabledForeground");
        }

        @Override
        public Color getResidueColor(char base) {
            return null;
        }

    };

    /**
     * Sets up a ColorSchemeRenderer for the combobox
     */
    public static void setRendererForCombo(final SequenceViewerManager manager, final Options.ComboBoxOption<ColorScheme> combo, final boolean protein) {
        // A single component is reused for every cell, because Swing paints each returned
        // component before asking for the next one.
        final ColorSchemeRenderer renderer = new ColorSchemeRenderer(manager, ((JComboBox)combo.getComponent()).getFont());
        final ListCellRenderer cellRenderer = new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object valueObject, int index, boolean isSelected, boolean cellHasFocus) {
                ColorScheme selectedColorScheme;
                // Checked in this order: a disabled combo always shows the gray scheme, then the
                // cell value itself, then the combo's current value for the closed display (index
                // -1), and finally a lookup by position.
                if (!combo.isEnabled()) {
                    selectedColorScheme = grayedOutColorScheme;
                } else if (valueObject instanceof ColorScheme) {
                    selectedColorScheme = ((ColorScheme)valueObject);
                } else if (index == -1) {
                    selectedColorScheme = combo.getValue();
                } else {
                    selectedColorScheme = combo.getPossibleOptionValues().get(index);
                }
                renderer.setColorScheme(selectedColorScheme, protein);
                // Highlights list rows only, never the closed combo's own display.
                renderer.setSelected(isSelected && index != -1);
                return renderer;
            }
        };
        ((JComboBox)combo.getComponent()).setRenderer(cellRenderer);
    }
}
