/*
 * Paints a preview of a colour scheme for a combo box: a short row of sample letters in the
 * scheme's colours, followed by its label. setRendererForCombo installs a single instance as the
 * combo's cell renderer. For each cell it calls setColorScheme and setSelected on that instance
 * before returning it, so the instance holds the state of the cell being painted. isProtein
 * chooses between the DNA and protein sample letters. Schemes that are not enabled are drawn in
 * gray with a licensed-only label.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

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

public final class ColorSchemeRenderer extends JComponent {

    private ColorScheme colorScheme;

    private int fontWidth, fontHeight;
    private int stringWidth = 0;
    private int border = 3;


    private char[] dnaChars = new char[]{'A', 'C', 'G', 'T', '-'};
    private char[] proteinChars = new char[]{'A', 'R', 'N', 'D', '*'};
    private char[] chars = dnaChars;

    private boolean selected = false;

    boolean firstPaint = true;
    private SequenceViewerContext manager;

    public ColorSchemeRenderer(SequenceViewerContext manager, Font font) {
        this.manager = manager;

        setFont(font);
        // Cell size is scaled from the font metrics: height is 75% of the line height and width is
        // 111% of the width of 'G'. For example, a 16-pixel line gives 12-pixel cells.
        fontHeight = Math.round(getFontMetrics(font).getHeight() * 0.75f);
        fontWidth = Math.round(getFontMetrics(font).charWidth('G') * 1.11f);
    }

    public void setColorScheme(ColorScheme colorScheme, boolean isProtein) {
        this.colorScheme = colorScheme;
        assert (colorScheme != null);
        if (isProtein) chars = proteinChars;
        else chars = dnaChars;
    }

    private String getRenderingName() {
        String name = colorScheme.getLabel();
        if (name == null) name = "";
        if (!colorScheme.isEnabled()) name = License.licensedOnlyName(name);
        return name;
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
        // The width fits the sample cells, a border on each side and the label. For example, five
        // letters at 10 pixels, a border of 3 and a 60-pixel label give 50 + 6 + 60 = 116.
        setPreferredSize(new Dimension(chars.length * fontWidth + 2 * border + stringWidth, fontHeight + 2 * border));
        return super.getPreferredSize();
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D graphicsContext = (Graphics2D) g;
        calculateStringWidth();
        char[] chars = this.chars;
        String name = getRenderingName();

        int xCoord = this.border;
        // This is the baseline of the letter row. The row is centred between the borders, then
        // shifted down by fontHeight because drawString takes a baseline. For example, height 20
        // and fontHeight 12 give 12 + 1 + 3 = 16.
        int yCoord = fontHeight + (getHeight() - fontHeight - 2 * this.border) / 2 + this.border;

        graphicsContext.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (colorScheme.isEnabled() && selected) {
            graphicsContext.setColor(Color.GRAY);
            graphicsContext.fillRect(0, 0, getWidth(), getHeight());
        }

        for (int i = 0; i < chars.length; i++) {
            char character = chars[i];
            character = Character.toUpperCase(character);

            // A scheme's explicit colour array overrides the per-letter lookup by position: sample
            // i takes colors[i] when the array is long enough.
            Color[] colors = colorScheme.getBackgroundColors();

            Color background = i < colors.length ? colors[i] : colorScheme.getBackgroundColor(character);
            if (colorScheme.isEnabled() && background != null) {
                graphicsContext.setColor(background);
                graphicsContext.fillRect(xCoord, yCoord - fontHeight, fontWidth, fontHeight);
            }

            colors = colorScheme.getForegroundColors();

            Color colour = i < colors.length ? colors[i] : colorScheme.getForegroundColor(character);
            // Falls back to the UI text colour when the scheme gives no foreground, or one equal
            // to the background, which would hide the letter.
            if (colour == null || colour.equals(background)) colour = UI.General.getTextColor();
            if (!colorScheme.isEnabled()) colour = Color.GRAY;
            graphicsContext.setColor(colour);

            graphicsContext.drawString("" + chars[i], xCoord + 1, yCoord - 2);
            xCoord += fontWidth;
        }
        if (colorScheme.isEnabled()) {
            graphicsContext.setColor(UI.General.getTextColor());
        } else {
            graphicsContext.setColor(UI.General.getTextSecondaryColor());
        }
        graphicsContext.drawString(name, xCoord + this.border, yCoord - 2);
    }

    /**
     * Used for every row while the combo option is disabled: disabled-label text, no fills and an
     * empty label.
     */
    private static final ColorScheme grayedOutColorScheme = new ColorScheme("grayedOut", "") {
        @Override
        public Color getForegroundColor(char base) {
            return UIManager.getColor("Label.disabledForeground");
        }

        @Override
        public Color getBackgroundColor(char base) {
            return null;
        }
    };

    public static void setRendererForCombo(final SequenceViewerContext manager, final Options.ComboBoxOption<ColorScheme> combo, final boolean isProtein) {
        final ColorSchemeRenderer component = new ColorSchemeRenderer(manager, ((JComboBox) combo.getComponent()).getFont());
        ListCellRenderer renderer = new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean hasFocus) {
                ColorScheme scheme;
                if (!combo.isEnabled()) {
                    scheme = grayedOutColorScheme;
                } else {
                    if (value instanceof ColorScheme) {
                        scheme = (ColorScheme) value;
                    } else {
                        // A value that is not a ColorScheme is resolved by index, where -1 is the
                        // closed combo's own display and shows the current value.
                        if (index == -1) {
                            scheme = combo.getValue();
                        } else {
                            scheme = combo.getPossibleOptionValues().get(index);
                        }
                    }
                }
                component.setColorScheme(scheme, isProtein);
                // The highlight is skipped for index -1, so the closed combo box is not drawn
                // gray.
                component.setSelected(isSelected && index != -1);
                return component;
            }
        };
        ((JComboBox) combo.getComponent()).setRenderer(renderer);
    }
}
