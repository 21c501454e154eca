/*
 * Renders one read as a row: a check box carrying the read's icon beside a name label. The table
 * callbacks swap the icon for a plain check box on hover or selection, a change listener outlines
 * the row while it is checked, and long names get a tooltip and a smaller font. Highlighting
 * rewrites the label from the name Pattern and repaints the parent panel, and clearHighlight
 * restores the plain name.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.Pattern;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

public class SingleReadListItem extends ReadListItem implements Serializable {

    private final ReadInfo read;
    private JCheckBox checkBox;
    private JLabel nameLabel;

    public SingleReadListItem(ReadInfo read) {
        this.read = read;
        // The pattern is built once from the read's name; highlight indices and matches refer to
        // it.
        this.namePattern = new Pattern(read.getName());
        this.nameLabel = new JLabel(this.read.getName(), JLabel.LEFT);
        this.checkBox = new JCheckBox(this.read.getIcon());
        this.checkBox.setHorizontalAlignment(JCheckBox.CENTER);
    }

    @Override
    protected JPanel createPanel() {
        JPanel rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        this.checkBox.setMargin(new Insets(0, 0, 0, 0));
        // The strut is the gap minus the line width minus 2, so with the row's line-width border
        // the check box starts 2 pixels short of one gap.
        rowPanel.add(Box.createHorizontalStrut(CloningSizes.getGap() - CloningSizes.getLineWidth() - 2));

        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // The check box takes 0.9 of the spare width and the 2-pixel strut takes 0.1.
        gbc.weightx = 0.9f;

        checkBoxPanel.add(checkBox, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0.1f;
        gbc.fill = GridBagConstraints.NONE;
        checkBoxPanel.add(Box.createHorizontalStrut(2), gbc);
        // Capping the width at the check box's preferred width plus 8 keeps the BoxLayout row from
        // stretching this holder.
        checkBoxPanel.setMaximumSize(new Dimension(checkBox.getPreferredSize().width + 8, checkBox.getPreferredSize().height));

        rowPanel.add(checkBoxPanel);
        rowPanel.add(this.nameLabel);
        // Unchecked rows get a line border in the panel's background colour rather than none, so
        // the border thickness, and with it the layout, stays the same when selection toggles.
        this.checkBox.addChangeListener(l -> {
            if (this.checkBox.isSelected()) {
                rowPanel.setBorder(BorderFactory.createLineBorder(ColorPalette.getHyperlinkColor(), CloningSizes.getLineWidth(), true));
            } else {
                rowPanel.setBorder(BorderFactory.createLineBorder(rowPanel.getBackground(), CloningSizes.getLineWidth(), true));
            }
        });
        // This empty border reserves the same line-width space before any change event fires.
        rowPanel.setBorder(BorderFactory.createEmptyBorder(CloningSizes.getLineWidth(), CloningSizes.getLineWidth(), CloningSizes.getLineWidth(), CloningSizes.getLineWidth()));

        FontMetrics fm = this.nameLabel.getFontMetrics(this.nameLabel.getFont());
        Dimension requiredDim = new Dimension(fm.stringWidth(this.read.getName()) + 2, fm.getHeight());
        // Measured with the original font, before adjustTextSize shrinks it: a name 300 pixels
        // wide gives 302, above 250 (READ_WIDTH 300 less 50), so the row gets a tooltip with the
        // full name.
        if (requiredDim.width > (ReadInfo.READ_WIDTH - 50)) {
            rowPanel.setToolTipText(this.read.getName());
        }
        adjustTextSize();
        return rowPanel;
    }

    @Override
    public List<ReadInfo> getReads() {
        return Collections.singletonList(read);
    }

    @Override
    public boolean isSelected() {
        // Reflects the state set by the last render call.
        return checkBox.isSelected();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, boolean isHovered, int row, int column) {
        JPanel panel = getPanel();
        // Selected rows drop the icon and check the box, so the standard check mark shows; hovered
        // rows drop the icon and stay unchecked, showing an empty box; other rows show the read's
        // icon.
        if (isSelected) {
            this.checkBox.setIcon(null);
            checkBox.setSelected(true);
        } else {
            if (isHovered) {
                this.checkBox.setIcon(null);
            } else {
                this.checkBox.setIcon(this.read.getIcon());
            }
            checkBox.setSelected(false);
        }
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable jTable, Object value, boolean isSelected, int row, int column) {
        // Returns the panel as last rendered, without syncing the selection.
        return getPanel();
    }

    @Override
    public String getName() {
        return this.read.getName();
    }

    @Override
    public void highlightParts(List<Integer> partsToHighlight, String color) {
        this.nameLabel.setText(this.namePattern.getHighlightedNameFromIndices(partsToHighlight, color));
        // Repaints the parent panel so the marked-up label text is shown.
        getParentPanel().repaint();
    }

    @Override
    public void highlightMatches(List<String> matchingPartsToHighlight, String color) {
        this.nameLabel.setText(this.namePattern.getHighlightedNameFromMatchingParts(matchingPartsToHighlight, color));
        getParentPanel().repaint();
    }

    @Override
    public void clearHighlight() {
        this.nameLabel.setText(getName());
        getParentPanel().repaint();
    }

    private void adjustTextSize() {
        FontMetrics fm = this.nameLabel.getFontMetrics(this.nameLabel.getFont());
        Dimension requiredDim = new Dimension(fm.stringWidth(this.read.getName()) + 2, fm.getHeight());
        // Shrinks the font one point at a time, keeping its style, until the name plus 2 pixels
        // fits within 250 pixels.
        while (requiredDim.width > (ReadInfo.READ_WIDTH - 50)) {
            this.nameLabel.setFont(this.nameLabel.getFont().deriveFont(this.nameLabel.getFont().getStyle(), this.nameLabel.getFont().getSize() - 1));
            fm = this.nameLabel.getFontMetrics(this.nameLabel.getFont());
            requiredDim = new Dimension(fm.stringWidth(this.read.getName()) + 2, fm.getHeight());
        }
    }

    @Override
    public String toString() {
        return this.read.toString();
    }
}
