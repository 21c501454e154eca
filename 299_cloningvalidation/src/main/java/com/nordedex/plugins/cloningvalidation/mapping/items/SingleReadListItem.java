/*
 * Table row item for one read: a check box showing the read's icon next to a label with the read's
 * name. createPanel lays these out on a panel framed by ReadBorder, and checking the box adds a
 * selection line to that frame. The renderer swaps the check box between the read icon and the
 * plain check box according to selection and drag state. The highlight methods rewrite the label
 * text using the name Pattern and then repaint the parent list.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.Pattern;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class SingleReadListItem extends ReadListItem implements Serializable {

    private final ReadInfo read;

    private JCheckBox checkBox;
    private JLabel nameLabel;

    public SingleReadListItem(ReadInfo read) {
        this.read = read;
        // The pattern is built from the read's name, and the highlight methods use it to produce
        // the label text.
        this.namePattern = new Pattern(this.read.getName());
        nameLabel = new JLabel(this.read.getName(), SwingConstants.LEFT);
        checkBox = new JCheckBox(this.read.getIcon());
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout(2, 0));
        panel.add(checkBox, BorderLayout.WEST);
        panel.add(nameLabel, BorderLayout.CENTER);
        panel.setBorder(new ReadBorder());
        // Preferred size of 300 by 40 pixels for each read row.
        panel.setPreferredSize(new Dimension(300, 40));

        // Captures the base ReadBorder so the listener can switch back to it; when the box is
        // checked a rounded 1-pixel selection line is nested inside that border.
        Border border = panel.getBorder();
        checkBox.addChangeListener(l -> {
            if (checkBox.isSelected()) {
                panel.setBorder(new CompoundBorder(border, new LineBorder(CloningValidationTheme.getSelectionBorderColor(), 1, true)));
            } else {
                panel.setBorder(border);
            }
        });

        // Add tooltips if name is too long
        FontMetrics metrics = nameLabel.getFontMetrics(nameLabel.getFont());
        Dimension size = new Dimension(
                metrics.stringWidth(read.getName()) + 2,
                metrics.getHeight());
        // Tooltip only when the name plus 2 pixels is wider than 250 pixels, to show the full name
        // for long names.
        if (size.width > 250) {
            panel.setToolTipText(read.getName());
        }

        return panel;
    }

    @Override
    public List<ReadInfo> getReads() {
        return Collections.singletonList(read);
    }
    @Override
    public boolean isSelected() {
        return checkBox.isSelected();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, boolean draggedOntoThis, int rowIndex, int vColIndex) {
        JPanel panel = getPanel();

        if(isSelected) {
            // Removing the icon lets the check box draw its normal checked mark instead of the
            // read icon.
            checkBox.setIcon(null);
            checkBox.setSelected(true);
        } else {
            if (draggedOntoThis) {
                // An unselected row that something is dragged onto also shows the plain check box,
                // left unchecked.
                checkBox.setIcon(null);
            } else {
                checkBox.setIcon(read.getIcon());
            }
            checkBox.setSelected(false);
        }
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
        return getPanel();
    }

    @Override
    public String getName() {
        return read.getName();
    }

    @Override
    public void highlightParts(List<Integer> highlight, String colour) {
        nameLabel.setText(namePattern.getHighlightedNameFromIndices(highlight, colour));
        // The highlight and clear methods repaint through the parent list, so setParentContainer
        // must have been called first.
        getParentPanel().repaint();
    }

    @Override
    public void highlightMatches(List<String> matches, String colour) {
        nameLabel.setText(namePattern.getHighlightedNameFromMatchingParts(matches, colour));
        getParentPanel().repaint();
    }

    @Override
    public void clearHighlight() {
        nameLabel.setText(getName());
        getParentPanel().repaint();
    }

    public String toString() {
        return read.toString();
    }

    /**
     * Paints a frame of INSET pixels in the colour of the nearest opaque ancestor, masking the
     * panel's corners so the row looks rounded.
     */
    private static class ReadBorder extends AbstractBorder {

        private static final int INSET = 2;
        private static final int LINE_WIDTH = 2;

        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            if (!(g instanceof Graphics2D)) {
                return;
            }

            Graphics2D g2 = (Graphics2D)g;
            Color oldColour = g2.getColor();

            // looks for the first opaque background colour, filling the arc gaps
            while(c != null && c.getParent() != null) {
                c = c.getParent();
                if(c.isOpaque()) {
                    g2.setColor(c.getBackground());
                    break;
                }
            }

            int insetTwice = INSET + INSET;
            // Inner corner arc is 2 × 0.2 = 0.4 pixels, so the inner edge is nearly square while
            // the outer arc is 2.
            float radius = LINE_WIDTH * .2f;
            Shape outer = new RoundRectangle2D.Float(x, y, w, h, INSET, INSET);
            // For a 300 by 40 panel this is a 296 by 36 rectangle at (2, 2).
            Shape inner = new RoundRectangle2D.Float(x + INSET, y + INSET, w - insetTwice, h - insetTwice, radius, radius);

            // The even-odd rule makes the fill cover only the ring between the outer and inner
            // shapes, leaving the content area unpainted.
            Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
            path.append(outer, false);
            path.append(inner, false);
            g2.fill(path);

            g2.setColor(oldColour);
        }

        public Insets getBorderInsets(Component c) {
            return new Insets(INSET, INSET, INSET, INSET);
        }

        public boolean isBorderOpaque() {
            // Reports opaque because paintBorder fills the whole ring of the frame.
            return true;
        }
    }
}
