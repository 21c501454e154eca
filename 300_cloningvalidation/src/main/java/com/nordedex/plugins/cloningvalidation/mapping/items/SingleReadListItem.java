/*
 * Shows one read as a fixed-size row: a checkbox carrying the read's icon beside the read's name,
 * inside a border that paints a thin ring in the surrounding background colour. The table renderer
 * switches the checkbox between that icon and a plain ticked or empty box according to selection
 * and hover. getReads returns just the one read.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.AbstractBorder;

public class SingleReadListItem extends ReadListItem implements Serializable {

    private final ReadInfo read;
    /**
     * Created in createPanel, so isSelected needs the panel built first.
     */
    private JCheckBox checkBox;

    public SingleReadListItem(ReadInfo read) {
        this.read = read;
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout(2, 0));
        JLabel label = new JLabel(read.getName(), JLabel.LEFT);
        checkBox = new JCheckBox(read.getIcon());

        panel.add(checkBox, BorderLayout.WEST);
        panel.add(label, BorderLayout.CENTER);
        panel.setBorder(new ReadBorder());
        panel.setPreferredSize(new Dimension(ReadInfo.READ_WIDTH, ReadInfo.READ_HEIGHT));

        FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
        int stringWidth = fontMetrics.stringWidth(read.getName());
        Dimension textRect = new Dimension(stringWidth + 2, fontMetrics.getHeight());
        // Adds a tooltip only when the name would not fit: the text width plus 2 is compared with
        // READ_WIDTH minus 50, which is 250. A name 260 pixels wide gives 262 and gets the
        // tooltip.
        int labelWidth = ReadInfo.READ_WIDTH - 50;
        if (textRect.width > labelWidth) {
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
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, boolean isHovered, int row, int column) {
        JPanel panel = getPanel();
        // Selected rows drop the icon to show a ticked box, hovered rows show an empty box, and
        // all other rows show the read's icon in place of the box.
        if (isSelected) {
            checkBox.setIcon(null);
            checkBox.setSelected(true);
        } else if (isHovered) {
            checkBox.setIcon(null);
            checkBox.setSelected(false);
        } else {
            checkBox.setIcon(read.getIcon());
            checkBox.setSelected(false);
        }
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Editing shows the panel as last rendered, without changing the checkbox.
        return getPanel();
    }

    @Override
    public String getName() {
        return read.getName();
    }

    @Override
    public String toString() {
        return read.toString();
    }

    /**
     * Insets of 10 on every side leave room around the content, while paintBorder fills only a
     * 2-pixel rounded ring at the outer edge.
     */
    private static class ReadBorder extends AbstractBorder {
        private static final int INSET = 10;
        private static final int LINE_WIDTH = 2;

        @Override public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (!(g instanceof Graphics2D)) {
                return;
            }
            Graphics2D g2 = (Graphics2D)g;
            Color originalColour = g2.getColor();
            // Find the first opaque component group - that will be the background we should paint our border in
            while (c != null && c.getParent() != null) {
                c = c.getParent();
                if (c.isOpaque()) {
                    g2.setColor(c.getBackground());
                    break;
                }
            }

            int lineWidth = LINE_WIDTH;
            int doubleLineWidth = lineWidth + lineWidth;
            float arc = .2f * lineWidth;
            java.awt.geom.RoundRectangle2D.Float outer = new RoundRectangle2D.Float(x, y, width, height,
                    LINE_WIDTH, LINE_WIDTH);
            java.awt.geom.RoundRectangle2D.Float inner = new RoundRectangle2D.Float(x+lineWidth, y+lineWidth,
                    width-doubleLineWidth, height-doubleLineWidth, arc,arc);

            // Even-odd filling of the outer and inner rounded rectangles fills only the 2-pixel
            // band between them and leaves the middle untouched.
            Path2D ring = new Path2D.Float(java.awt.geom.Path2D.WIND_EVEN_ODD);
            ring.append(outer, false);
            ring.append(inner, false);
            g2.fill(ring);

            // Restores the caller's colour so later painting is unaffected.
            g2.setColor(originalColour);
        }

        @Override public Insets getBorderInsets(Component c) {
            return new Insets(INSET, INSET, INSET, INSET);
        }
        @Override public boolean isBorderOpaque() {
            return true;
        }
    }
}
