/*
 * Paints a colour scheme as one list cell: five sample residues, each coloured by the scheme,
 * followed by the scheme's label. setRendererForCombo installs a single shared instance as a combo
 * box's renderer and reconfigures it for each cell. The residues are nucleotides or amino acids
 * depending on the protein flag. Disabled schemes are painted in gray without background fills.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.rendering.GradientColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Class that renders color schemes for a selection of colors.
 *
 */
public final class ColorSchemeRenderer extends JComponent
{
    private ColorScheme colorScheme;
    /**
     * Fixed per-residue cell size in pixels, not measured from the font; border pads every side.
     */
    private int fontWidth = 10;
    private int fontHeight = 12;
    private int stringWidth = 0;
    private int border = 3;

    private char[] dnaChars = new char[]{ 'A', 'C', 'G', 'T', '-' };
    private char[] proteinChars = new char[]{ 'A', 'R', 'N', 'D', '-' };
    private char[] chars = dnaChars;
    private boolean selected = false;
    boolean firstPaint = true;
    private SequenceViewer manager;

    public ColorSchemeRenderer(SequenceViewer manager, Font font) {
        this.manager = manager;
        setFont(font);
    }

    public void setColorScheme(ColorScheme scheme, boolean isProtein){
        colorScheme = scheme;
        assert colorScheme != null;

        if(isProtein){
            chars = proteinChars;
        }
        else{
            chars = dnaChars;
        }
    }
    /**
     * A null label becomes an empty string, and a disabled scheme's label is passed through
     * License.proOnlyName.
     */
    private String getRenderingName(){
        String name = colorScheme.getLabel();
        if(name == null){
            name = "";
        }
        if(!colorScheme.isEnabled()) {
            name = License.proOnlyName(name);
        }
        return name;
    }

    private void calculateStringWidth() {
        FontMetrics fontMetrics = getFontMetrics(getFont());
        stringWidth = fontMetrics.stringWidth(getRenderingName());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Dimension getPreferredSize() {
        calculateStringWidth();
        // Width is five cells plus both borders plus the label width; with a 60-pixel label that
        // is 5*10 + 6 + 60 = 116, and the height is 12 + 6 = 18.
        setPreferredSize(new Dimension(chars.length * fontWidth + 2 * border + stringWidth, fontHeight + 2 * border));
        return super.getPreferredSize();
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        calculateStringWidth();

        // Centres the cell block vertically: at a height of 24 this gives (24 - 12 - 6)/2 + 12 + 3
        // = 18, so cells span y = 6 to 18.
        int baseline = (getHeight() - fontHeight - 2*border)/2 + fontHeight + border;
        char[] paintChars = this.chars;
        String renderedName = getRenderingName();
        int x = border;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The selection highlight fills the whole component, and only enabled schemes get it.
        if (colorScheme.isEnabled() && selected){
            g2d.setColor(Color.GRAY);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }

        for(int i = 0; i < paintChars.length; i++)
        {
            char c = paintChars[i];
            c = Character.toUpperCase(c);
            Color cBG;
            Color[] backgroundColors = colorScheme.getBackgroundColors();
            // Colours listed explicitly in the scheme's array take precedence by position; a
            // per-character lookup on the upper-cased character covers any positions the array
            // does not reach.
            if(i < backgroundColors.length){
                cBG = backgroundColors[i];
            }
            else{
                cBG = colorScheme.getBackgroundColor(c);
            }

            if(colorScheme.isEnabled() && cBG != null)
            {
                g2d.setColor(cBG);
                // The gradient setting is read from the viewer's controls each time a cell is
                // painted, so the preview follows that option.
                if(manager.controls.colorControls.gradientOption.getValue()){
                    g2d.setPaint(new GradientPaint(x, baseline-fontHeight, GradientColors.gradientStart(cBG), x+fontWidth, baseline, GradientColors.gradientEnd(cBG)));
                }
                g2d.fillRect(x, baseline-fontHeight, fontWidth, fontHeight);
            }
            Color cFG;
            Color[] foregroundColors = colorScheme.getForegroundColors();
            if(i < foregroundColors.length){
                cFG = foregroundColors[i];
            }
            else{
                cFG = colorScheme.getForegroundColor(c);
            }
            // Text that would have no colour, or would match its background, is drawn black so it
            // stays readable.
            if(cFG == null || cFG.equals(cBG)) {
                cFG = Color.BLACK;
            }
            if(!colorScheme.isEnabled()) {
                cFG = Color.GRAY;
            }
            g2d.setColor(cFG);
            g2d.drawString(chars[i] + "", x + 1, baseline - 2);
            x += fontWidth;
        }
        if(colorScheme.isEnabled()) {
            g2d.setColor(Color.black);
        } else {
            g2d.setColor(Color.GRAY);
        }
        g2d.drawString(renderedName, x + border, baseline - 2);
    }

    /**
     * Used when the combo box is disabled: the null background leaves cells unfilled, and residues
     * take the look-and-feel's disabled label colour.
     */
    private static final ColorScheme grayedOutColorScheme = new ColorScheme("grayedOut", ""){
        @Override
        public Color getForegroundColor(char c) {
            return UIManager.getColor("Label.disabledForeground");
        }

        @Override
        public Color getBackgroundColor(char c) {
            return null;
        }
    };

    public static void setRendererForCombo(final SequenceViewer viewer, final Options.ComboBoxOption<ColorScheme> comboBox, final boolean protein) {
        final ColorSchemeRenderer renderer = new ColorSchemeRenderer(viewer, ((JComboBox)comboBox.getComponent()).getFont());
        ListCellRenderer listCellRenderer = new ListCellRenderer(){
            // Index -1 means the combo's closed display area, which shows the current value. A
            // highlight is shown only for list entries, so the closed combo is never painted as
            // selected.
            public Component getListCellRendererComponent(JList list, Object o, int i, boolean b, boolean i2) {
                ColorScheme cs;
                if(!comboBox.isEnabled()) {
                    cs = grayedOutColorScheme;
                } else if(o instanceof ColorScheme) {
					cs = (ColorScheme)o;
				} else if(i == -1) {
					cs = comboBox.getValue();
				} else {
					cs = comboBox.getPossibleOptionValues().get(i);
				}

				renderer.setColorScheme(cs, protein);
                renderer.setSelected(b && i != -1);

                return renderer;
            }
        };
        ((JComboBox)comboBox.getComponent()).setRenderer(listCellRenderer);
    }
}
