/*
 * Arranges rows of three Swing components so their cells line up as columns, even though each row
 * is its own panel. The constructor measures the widest preferred width of each column across all
 * rows, forces every cell to that width and wraps each row in a GridBagLayout panel. createPanel
 * then stacks those row panels vertically in an OptionsPanel and slips an optional label in after
 * the second row.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class OptionRowsPanel {
    /**
     * Row panels are built once by the constructor, in the order of the rows given. createPanel
     * adds these same instances, and a Swing component added to a new container leaves its old
     * one.
     */
    List<JPanel> panels = new ArrayList<JPanel>();
    private final Options.LabelOption labelOption;

    OptionRowsPanel(List<ComponentRow> rows, Options.LabelOption labelOption) {
        this.labelOption = labelOption;
        // All widths are computed before any row is built, so every row uses the final widths; for
        // example, icon cells 16 and 0 wide give the first column a width of 16.
        int[] columnWidths = {maxPreferredWidth(rows, 0), maxPreferredWidth(rows, 1), maxPreferredWidth(rows, 2)};
        for (ComponentRow row : rows) {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            for (int i = 0; i < 3; i++) {
                JComponent component = row.components[i];
                // Only the width is overridden; each component keeps its own preferred height.
                component.setPreferredSize(new Dimension(columnWidths[i], component.getPreferredSize().height));
                // The shared default constraints place each added component one cell to the right
                // of the previous one, giving icon, enable control, then component.
                panel.add(component, gbc);
            }
            panels.add(panel);
        }
    }

    JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        for (int i = 0; i < panels.size(); i++) {
            panel.addSpanningComponent(panels.get(i));
            // The label goes between the second and third rows; with fewer than two rows it is
            // never added.
            if (i == 1 && labelOption != null) {
                panel.addSpanningComponent((JLabel)labelOption.getComponent());
            }
        }
        return panel;
    }

    private static int maxPreferredWidth(List<ComponentRow> rows, int index) {
        int val = 0;
        for (ComponentRow row : rows) {
            // An empty row list yields 0.
            val = Math.max(val, row.components[index].getPreferredSize().width);
        }
        return val;
    }

    static class ComponentRow {
        /**
         * There are always three cells, so every row has an entry at each index maxPreferredWidth
         * reads.
         */
        private final JComponent[] components = new JComponent[3];

        ComponentRow(String iconName, Options.BooleanOption enabled, JComponent component) {
            components[0] = createIconLabel(iconName);
            components[1] = enabled.getComponent();
            components[2] = component;
        }

        ComponentRow(JComponent firstSpan, JComponent secondSpan) {
            // A blank first cell keeps the two spanning components in the second and third
            // columns.
            components[0] = new JLabel();
            components[1] = firstSpan;
            components[2] = secondSpan;
        }

        private JLabel createIconLabel(String iconName) {
            // A null name still gives an empty label, so the first column keeps a cell.
            return iconName == null ? new JLabel() : new JLabel("", IconUtilities.getIcons(iconName).getIcon16(), SwingConstants.LEADING);
        }
    }
}
