/*
 * Lines up rows of three components (a label or blank, a toggle or button, an option component) so
 * that each column has the same width in every row. The constructor measures the widest preferred
 * width of each column across all rows, forces every component in that column to that width, and
 * wraps each row in its own GridBagLayout panel. buildPanel then stacks those row panels
 * vertically.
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

class OptionRowLayout {
        /**
         * One panel per input row, in the same order as the list given to the constructor.
         */
        List<JPanel> rowPanels = new ArrayList<JPanel>();

        OptionRowLayout(List<OptionRow> optionRows) {

            // All column maxima are measured before any component is resized below, so they come
            // from the components' own preferred widths.
            int[] largestWidth = new int[3];
            for(int i = 0; i < 3; i++) {
                largestWidth[i] = maxPreferredWidth(optionRows, i);
            }

            for(OptionRow row : optionRows) {
                JPanel panel = new JPanel(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints();
                // The same default constraints object is reused; its default relative gridx puts
                // each add in the next cell to the right, giving one row of three cells.
                for(int column = 0; column < 3; column ++) {
                    JComponent fi = row.components[column];
                    // Only the width is forced; the height stays as preferred. Example: column 0
                    // preferred widths 40, 60 and 50 all become 60, so every row's columns line
                    // up.
                    fi.setPreferredSize(new Dimension(largestWidth[column], fi.getPreferredSize().height));
                    panel.add(fi, c);
                }
                rowPanels.add(panel);
            }
        }


        /**
         * @return a JPanel stacking the rows built from all the JComponents passed in.
         *         The columns of all rows have the exact same width.
         */
        JPanel buildPanel() {

            OptionsPanel panel = new OptionsPanel(true, false);
            // The vertical BoxLayout stacks the row panels top to bottom in list order.
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

            for(int i = 0; i < rowPanels.size(); i++) {
                panel.addSpanningComponent(rowPanels.get(i));
            }
            return panel;
        }

        private static int maxPreferredWidth(List<OptionRow> optionRows, int index) {
            int maxWidth = 0;
            for(OptionRow row : optionRows) {
                // With an empty list the result stays 0, and the constructor then builds no rows.
                maxWidth = Math.max(maxWidth, row.components[index].getPreferredSize().width);
            }
            return maxWidth;
        }

        static class OptionRow {

            /**
             * Slot 0 is the label, slot 1 the toggle or button, slot 2 the option component; the
             * constructor calls methods on all three, so none may be null.
             */
            private final JComponent[] components = new JComponent[3];

            OptionRow(String optionText, Options.BooleanOption booleanOption, JComponent optionComponent) {
                this.components[0] = createLabel(optionText);
                this.components[1] = booleanOption.getComponent();
                this.components[2] = optionComponent;               
            }

            OptionRow(JComponent button, JComponent optionComponent) {
                // An empty label fills column 0, so this row's button and option still land in
                // columns 1 and 2.
                this.components[0] = new JLabel();
                this.components[1] = button;
                this.components[2] = optionComponent;
            }


            private JLabel createLabel(String text){
                // The text is an icon name, not a caption: non-null yields a label with an empty
                // caption showing only the icon, and null yields an empty label that still
                // occupies the column.
                return text == null ? new JLabel() : new JLabel("", IconUtilities.getIcons(text).getIcon16(), JLabel.LEADING);
            }
        }
    }
