/*
 * Builds the region input panel of the primer options. Its rows cover the included region, target
 * region, product size range and optimal product size, plus the number of pairs to return outside
 * gateway mode. It reuses the Swing components already created by Options objects looked up in
 * allOptions by key, so the panel only lays them out and keeps no values of its own. Labels that
 * belong to an option are kept in labelMapping, and a change listener on every option keeps those
 * labels' enabled state in step with it. taskChanged lets the caller switch the target and product
 * size options off for a test task.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

class RegionsInput extends OptionsPanel {
    /**
     * These three options are kept as fields because taskChanged needs them after construction.
     */
    private Options.BooleanOption targetEnable;
    private Options.BooleanOption productSizeEnable;
    private Options.BooleanOption optimalProductEnable;
    /**
     * Maps an option to the labels whose enabled state follows it. The listeners ignore any option
     * that is not in the map.
     */
    private HashMap<Options.Option, ArrayList<JLabel>> labelMapping;

    /**
     * Puts the component in the first grid cell and a blank label with weightx 100 after it. The
     * filler takes all spare width, so the component keeps its preferred size at the left instead
     * of being centred.
     */
    private JPanel wrapInPanel(JComponent c) {
        JPanel p = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        p.add(c, gbc);
        gbc.weightx = 100;
        p.add(new JLabel(" "), gbc);
        return p;
    }

    public RegionsInput(Primer3Options primer3Options, HashMap<String, Options.Option> allOptions, Options.LabelOption labelOption) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        OptionsPanel mainPanel = new OptionsPanel();
        // In gateway mode no divider or heading is added above the region inputs.
        if(!primer3Options.isForGateway()) {
          addDividerWithLabel("Region Input Options");
        }
        add(mainPanel);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        labelMapping = new HashMap<Options.Option, ArrayList<JLabel>>();

        // Each lookup casts by key, so allOptions must hold options of these exact kinds under
        // these names. A missing key yields null, which fails when the option is first used.
        Options.BooleanOption includedRegionEnable = (Options.BooleanOption) allOptions.get("INCLUDED_REGION_ENABLE");
        targetEnable = (Options.BooleanOption) allOptions.get("TARGET_ENABLE");
        productSizeEnable = (Options.BooleanOption) allOptions.get("PRIMER_PRODUCT_SIZE_RANGE_ENABLE");
        optimalProductEnable = (Options.BooleanOption) allOptions.get("PRIMER_PRODUCT_OPT_SIZE_ENABLE");
        Options.IntegerOption numberToReturn = (Options.IntegerOption) allOptions.get("PRIMER_NUM_RETURN");
        JSpinner numSpinner = (JSpinner) numberToReturn.getComponent();
        JSpinner optimumSizeSpinner = (JSpinner) ((Options.IntegerOption) allOptions.get("PRIMER_PRODUCT_OPT_SIZE")).getComponent() ;
        // All three pairs are clamped to the same limit from getMaxAllowedToIndex. The last
        // argument only sets the word shown between the two spinners.
        RegionInputComponent targetRegionInputComponent = new RegionInputComponent(primer3Options.getMaxAllowedToIndex(),
                (Options.IntegerOption) allOptions.get("TARGET_FROM"),
                (Options.IntegerOption) allOptions.get("TARGET_TO"),
                "To");
        RegionInputComponent includedRegionInputComponent = new RegionInputComponent(primer3Options.getMaxAllowedToIndex(),
                (Options.IntegerOption) allOptions.get("INCLUDED_REGION_FROM"),
                (Options.IntegerOption) allOptions.get("INCLUDED_REGION_TO"),
                "To");
        RegionInputComponent prodSizeRangeComponent = new RegionInputComponent(primer3Options.getMaxAllowedToIndex(),
                (Options.IntegerOption) allOptions.get("PRIMER_PRODUCT_SIZE_RANGE_FROM"),
                (Options.IntegerOption) allOptions.get("PRIMER_PRODUCT_SIZE_RANGE_TO"),
                "And");

        // This text field is never added to the panel. It only supplies the preferred width of a
        // six-column field, so these spinners match the region spinners, which are sized the same
        // way.
        GTextField textField = new GTextField(6);
        numSpinner.setPreferredSize(textField.getPreferredSize());
        numSpinner.setMinimumSize(textField.getPreferredSize());
        optimumSizeSpinner.setPreferredSize(textField.getPreferredSize());
        optimumSizeSpinner.setMinimumSize(textField.getPreferredSize());
        JLabel numToReturnLabel = new JLabel("Number of Pairs to Generate:");
        numToReturnLabel.setToolTipText(numberToReturn.getDescription());

        // Icons are given only for the two region rows, and the product size rows pass null.
        List<RegionRowsLayout.RowItem> rowsToAdd = new ArrayList<RegionRowsLayout.RowItem>(Arrays.asList(
                new RegionRowsLayout.RowItem("includedRegion16.png", includedRegionEnable, includedRegionInputComponent),
                new RegionRowsLayout.RowItem("target16.png", targetEnable, targetRegionInputComponent),
                new RegionRowsLayout.RowItem(null, productSizeEnable, prodSizeRangeComponent),
                new RegionRowsLayout.RowItem(null, optimalProductEnable, wrapInPanel(optimumSizeSpinner))
        ));

        // The pairs-to-return row is added only outside gateway mode, although its label is still
        // mapped below.
        if (!primer3Options.isForGateway()) {
            rowsToAdd.add(new RegionRowsLayout.RowItem(numToReturnLabel, wrapInPanel(numSpinner)));
        }

        mainPanel.add(new RegionRowsLayout(rowsToAdd, labelOption).createPanel());

        // Only the label between each pair of spinners is mapped. The optimal product size option
        // has no entry, so its row gets no label updates from this class.
        ArrayList<JLabel> labels = new ArrayList<JLabel>();
        labels.add(includedRegionInputComponent.getLabel());
        labelMapping.put(includedRegionEnable, labels);

        labels = new ArrayList<JLabel>();
        labels.add(targetRegionInputComponent.getLabel());
        labelMapping.put(targetEnable, labels);

        labels = new ArrayList<JLabel>();
        labels.add(prodSizeRangeComponent.getLabel());
        labelMapping.put(productSizeEnable, labels);

        labels = new ArrayList<JLabel>();
        labels.add(numToReturnLabel);
        labelMapping.put(numberToReturn, labels);

        // Listeners go on every option in allOptions, not only the mapped ones, and the null check
        // skips the rest. A BooleanOption enables its labels by its checked value, and any other
        // option by its own enabled state.
        for (final Options.Option mapOption : allOptions.values()) {
            mapOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(labelMapping.get(mapOption) != null) {
                        for (JLabel l : labelMapping.get(mapOption)) {
                            if(mapOption instanceof Options.BooleanOption) {
                                l.setEnabled((Boolean) ((Options.BooleanOption)mapOption).getValue());
                            }  else {
                                l.setEnabled(mapOption.isEnabled());
                            }
                        }
                    }
                }
            });
        }
        // The listeners fire only on later changes, so this pass applies the current state once
        // during construction. For example, with TARGET_ENABLE unchecked, the To label between the
        // target spinners starts greyed out.
        for (Options.Option o : labelMapping.keySet()) {
            for (JLabel l : labelMapping.get(o)) {
                if(o instanceof Options.BooleanOption) {
                    l.setEnabled((Boolean) ((Options.BooleanOption)o).getValue());
                }  else {
                    l.setEnabled(o.isEnabled());
                }
            }
        }

    }

    /**
     * For a test task the three options are disabled and then unchecked. For a design task they
     * are enabled again, and because they are then enabled, their checked values are left as they
     * were.
     */
    public void taskChanged(boolean isTest) {
        for (Options.BooleanOption currentOption : new Options.BooleanOption[] {targetEnable, productSizeEnable, optimalProductEnable}) {
            currentOption.setEnabled(!isTest);
            if(!currentOption.isEnabled()) {
                currentOption.setValue(!isTest);
            }
        }
    }

    /**
     * Lays out one from-to pair in a three-column grid: the from spinner, a centred label, then
     * the to spinner.
     */
    private static class RegionInputComponent extends GPanel {
        private JLabel toLabel;

        public RegionInputComponent(int maxAllowed, Options.IntegerOption fromOption, Options.IntegerOption toOption, String toLabelText) {
            GTextField gtf = new GTextField(6);
            JSpinner fromSpinner = (JSpinner) fromOption.getComponent();
            fromSpinner.setPreferredSize(gtf.getPreferredSize());
            fromSpinner.setMinimumSize(gtf.getPreferredSize());
            final JSpinner toSpinner = (JSpinner) toOption.getComponent();
            toSpinner.setPreferredSize(gtf.getPreferredSize());
            toSpinner.setMinimumSize(gtf.getPreferredSize());
            setLayout(new GridLayout(0, 3));
            add(fromSpinner);
            // Keeps the label's enabled look in step with the to spinner whenever one of that
            // spinner's properties changes.
            toSpinner.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    toLabel.setEnabled(toSpinner.isEnabled());
                }
            });
            toLabel = new GLabel(toLabelText, SwingConstants.CENTER);
            add(toLabel);
            add(toSpinner);
            // A value over the limit is lowered to it, the to value first and each independently.
            // With a limit of 1000, a from of 1200 and a to of 1500 both become 1000.
            if(((Integer)toOption.getValue()) > maxAllowed){
                toOption.setValue(maxAllowed);
            }
            if(((Integer) fromOption.getValue()) > maxAllowed) {
                fromOption.setValue(maxAllowed);
            }
        }

        /**
         * Exposes the middle label so RegionsInput can grey it out along with its enabling option.
         */
        protected JLabel getLabel() {
            return toLabel;
        }

    }


}
