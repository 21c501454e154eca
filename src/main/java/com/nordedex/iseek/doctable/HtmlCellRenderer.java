/*
 * Renders a cell value as HTML in a label centred vertically within a panel. The label sits
 * between two stretchable filler panels in a one-column GridBagLayout, and the panel passes colour
 * and font changes on to the label. prepareComponent wraps the value text in html and body tags
 * and returns the same panel for every cell.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

public class HtmlCellRenderer extends DocumentRowRenderer {
    final JLabel label = new JLabel();
    /**
     * The superclass styles the returned panel, so colour setters are mirrored onto the label.
     */
    JPanel panel = new JPanel(new GridBagLayout()) {
        @Override
        public void setBackground(Color bg) {
            super.setBackground(bg);
            label.setBackground(bg);
        }

        @Override
        public void setForeground(Color fg) {
            super.setForeground(fg);
            label.setForeground(fg);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Fills the whole cell with the background before the children paint.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        @Override
        public void setFont(Font font) {
            super.setFont(font);
            // Bold is shown by wrapping the label's current text in another html body with b tags
            // instead of changing the label's font.
            if (font.isBold()) {
                label.setText("<html><body><b>" + label.getText() + "</b></body></html>");
            } else {
                label.setText("<html><body>" + label.getText() + "</body></html>");
            }
        }
    };

    public HtmlCellRenderer () {
        this.label.setVerticalAlignment(JLabel.TOP);
        // One pixel of padding above and below, four on each side.
        this.label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Fillers have weighty 1 and the label 0, so spare height is split equally above and
        // below, keeping the label centred.
        c.weighty = 1;
        c.insets = new Insets(0,0,0,0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new GPanel(), c);
        c.weighty = 0;
        panel.add(label, c);
        c.weighty = 1;
        // REMAINDER height makes this filler the last row.
        c.gridheight = GridBagConstraints.REMAINDER;
        panel.add(new GPanel(), c);
        panel.setOpaque(true);
    }
    public JComponent prepareComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException {
        if(value == null) {
            value = "-";
        }
        return setHtmlText(value.toString());
    }
    private JComponent setHtmlText(String text) {
        label.setText("<html><body>" + text + "</body></html>");
        // One label and one panel are shared, so each call overwrites the text shown by the
        // previously returned component.
        return panel;
    }

    public Component createRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException {
        return prepareComponent(table, value, isSelected, hasFocus, row, column);
    }
}
