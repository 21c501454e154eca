/*
 * Builds the "Region Input Options" section of the primer options panel from options looked up by
 * key in the supplied map. It lays out included region, target, product size range, optimal
 * product size and, outside gateway mode, number of pairs as rows of an OptionRowsPanel. Each
 * region row is a RegionInputComponent that pairs two spinners around a middle label. labelMapping
 * ties some options to labels whose enabled look follows the option; change listeners keep it
 * current, and it is also set once at construction. taskChanged locks the three enable checkboxes
 * while a task runs.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.IntegerOption;
import com.nordedex.geneious.publicapi.plugin.Options.LabelOption;
import com.nordedex.geneious.publicapi.plugin.Options.Option;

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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * Class for the regions input Options.  Does some custom processing of labels to indicate that they are disabled
 */
class RegionsInput extends OptionsPanel {
    /**
     * This field and the two below it are kept because taskChanged needs them after construction.
     */
    private Options.BooleanOption targetEnable;
    private Options.BooleanOption productSizeEnable;
    private BooleanOption optimalProductEnable;
    /**
     * Maps an option to the labels whose enabled state follows it. Only four options get entries,
     * so change events from any other option do nothing.
     */
    private HashMap<Options.Option, ArrayList<JLabel>> labelMapping;

    /**
     * The trailing blank label takes all extra width (weightx 100), so the component keeps its
     * preferred size at the left instead of being centred in the row.
     */
    private JPanel wrapInPanel(JComponent component) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        panel.add(component, gridBagConstraints);
        gridBagConstraints.weightx = 100.0;
        panel.add(new JLabel(" "), gridBagConstraints);
        return panel;
    }

    /**
     * The map must hold every key read below, each with the matching option type; a missing or
     * mistyped entry fails on the cast or on the first method call.
     */
    public RegionsInput(Primer3Options options, HashMap<String, Option> map, LabelOption targetLabel) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        OptionsPanel inputRegionOptionsPanel = new OptionsPanel();
        // In gateway mode both the divider heading and the number-of-pairs row are left out.
        if(!options.isForGateway()) {
            addDividerWithLabel("Region Input Options");
        }
        add(inputRegionOptionsPanel);
        inputRegionOptionsPanel.setLayout(new BoxLayout(inputRegionOptionsPanel, BoxLayout.Y_AXIS));

        labelMapping = new HashMap<Option, ArrayList<JLabel>>();
        BooleanOption includedRegionOption = (BooleanOption)map.get("INCLUDED_REGION_ENABLE");
        targetEnable = (BooleanOption)map.get("TARGET_ENABLE");
        productSizeEnable = (BooleanOption)map.get("PRIMER_PRODUCT_SIZE_RANGE_ENABLE");
        optimalProductEnable = (BooleanOption)map.get("PRIMER_PRODUCT_OPT_SIZE_ENABLE");

        //show the target label while the target option is enabled but not selected
        ChangeListener changeListener = new ChangeListener() {
            // The event argument is never read, which lets the constructor call this with null.
            public void stateChanged(ChangeEvent e) {
                ((JLabel)targetLabel.getComponent()).setVisible(targetEnable.isEnabled() && !(Boolean)targetEnable.getValue());
            }
        };
        ((JCheckBox)targetEnable.getComponent()).addChangeListener(changeListener);
        changeListener.stateChanged(null);//force a change so the label visibility is correct on creation

        IntegerOption numberToGenerate = (IntegerOption)map.get("PRIMER_NUM_RETURN");
        JSpinner numberToGenerateSpinner = (JSpinner)numberToGenerate.getComponent();
        JSpinner productOptSizeSpinner = (JSpinner)((IntegerOption)map.get("PRIMER_PRODUCT_OPT_SIZE")).getComponent();

        // All three region rows clamp their values to options.getMaxAllowedToIndex(); the product
        // size row uses "And" as its middle word instead of "To".
        RegionInputComponent targetComponent = new RegionInputComponent(options.getMaxAllowedToIndex(), (IntegerOption)map.get("TARGET_FROM"), (IntegerOption)map.get("TARGET_TO"), "To");

        RegionInputComponent includedRegionOptionComponent = new RegionInputComponent(options.getMaxAllowedToIndex(), (IntegerOption)map.get("INCLUDED_REGION_FROM"), (IntegerOption)map.get("INCLUDED_REGION_TO"), "To");

        RegionInputComponent primerSizeRangeComponent = new RegionInputComponent(options.getMaxAllowedToIndex(), (IntegerOption)map.get("PRIMER_PRODUCT_SIZE_RANGE_FROM"), (IntegerOption)map.get("PRIMER_PRODUCT_SIZE_RANGE_TO"), "And");

        GTextField field = new GTextField(6);//ensure all numeric inputs are the same size as the one for generate primers

        // These two spinners are not built by RegionInputComponent, so they are sized here to the
        // same six-column width.
        numberToGenerateSpinner.setPreferredSize(field.getPreferredSize());
        numberToGenerateSpinner.setMinimumSize(field.getPreferredSize());

        productOptSizeSpinner.setPreferredSize(field.getPreferredSize());
        productOptSizeSpinner.setMinimumSize(field.getPreferredSize());

        JLabel generateLabel = new JLabel("Number of Pairs to Generate:");
        generateLabel.setToolTipText(numberToGenerate.getDescription());

        // The rows go in a mutable ArrayList so that the gateway check below can append one. The
        // product size rows carry no icon.
        List<OptionRowsPanel.ComponentRow> rows = new ArrayList<OptionRowsPanel.ComponentRow>(Arrays.asList(
                new OptionRowsPanel.ComponentRow("includedRegion16.png", includedRegionOption, includedRegionOptionComponent),
                new OptionRowsPanel.ComponentRow("target16.png", targetEnable, targetComponent),
                new OptionRowsPanel.ComponentRow(null, productSizeEnable, primerSizeRangeComponent),
                new OptionRowsPanel.ComponentRow(null, optimalProductEnable, wrapInPanel(productOptSizeSpinner))
        ));

        if(!options.isForGateway()) {
            rows.add(new OptionRowsPanel.ComponentRow(generateLabel, wrapInPanel(numberToGenerateSpinner)));
        }

        inputRegionOptionsPanel.add(new OptionRowsPanel(rows, targetLabel).createPanel());

        // Each region label is the middle word of its RegionInputComponent, so unchecking an
        // enable box greys out the "To" or "And" text. For numberToGenerate the mapped label is
        // the row's own label. The optimal-size row gets no entry.
        ArrayList<JLabel> list = new ArrayList<JLabel>();
        list.add(includedRegionOptionComponent.getLabel());
        labelMapping.put(includedRegionOption, list);

        list = new ArrayList<JLabel>();
        list.add(targetComponent.getLabel());
        labelMapping.put(targetEnable, list);

        list = new ArrayList<JLabel>();
        list.add(primerSizeRangeComponent.getLabel());
        labelMapping.put(productSizeEnable, list);

        list = new ArrayList<JLabel>();
        list.add(generateLabel);
        labelMapping.put(numberToGenerate, list);

        // Listeners go on every option in the map, but only mapped options change labels. A
        // boolean option sets its labels' enabled state to its checked value; any other option
        // sets them to its own enabled state.
        for (final Option option : map.values()) {
            option.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(labelMapping.get(option) != null) {
                        for (JLabel label : labelMapping.get(option)) {
                            if(option instanceof Options.BooleanOption) {
                                label.setEnabled((Boolean)((Options.BooleanOption)option).getValue());
                            } else {
                                label.setEnabled(option.isEnabled());
                            }
                        }
                    }
                }
            });
        }
        //set all the initial values of the enabling labels as necessary
        for (Option option : labelMapping.keySet()) {
            for (JLabel label : labelMapping.get(option)) {
                if(option instanceof Options.BooleanOption) {
                    label.setEnabled((Boolean)((Options.BooleanOption)option).getValue());
                } else {
                    label.setEnabled(option.isEnabled());
                }
            }
        }
    }

    /**
     * While running, each of the three enable options is disabled and then, being disabled, set to
     * false, so target, product size range and optimal size stay unchecked during the task. When
     * running is false they are re-enabled and their values are kept.
     */
    public void taskChanged(boolean running) {
        BooleanOption[] booleanOptions = new BooleanOption[]{
                targetEnable,
                productSizeEnable,
                optimalProductEnable,
        };

        for (BooleanOption optimalProductEnable : booleanOptions) {
            optimalProductEnable.setEnabled(!running);
            if(!optimalProductEnable.isEnabled()) {
                optimalProductEnable.setValue(!running);
            }
        }
    }

    /**
     * Generates a three cell grid: the "from" component, a label, and the "to" component
     */
    private static class RegionInputComponent extends GPanel {
        /**
         * Assigned in the constructor before the spinner listener can use it, and handed out
         * through getLabel.
         */
        private JLabel toLabel;
        public RegionInputComponent(int maxAllowedToIndex, IntegerOption fromOption, IntegerOption toOption, String toLabelString) {
            GTextField field = new GTextField(6);//ensure all numeric inputs are the same size as the one for generate primers
            JSpinner from = (JSpinner)fromOption.getComponent();
            from.setPreferredSize(field.getPreferredSize());
            from.setMinimumSize(field.getPreferredSize());

            final JSpinner toSpinner = (JSpinner)toOption.getComponent();
            toSpinner.setPreferredSize(field.getPreferredSize());
            toSpinner.setMinimumSize(field.getPreferredSize());

            // Zero rows with three columns lets GridLayout add rows as needed, so the three adds
            // below fill a single row in order: from, label, to.
            setLayout(new GridLayout(0, 3));
            add(from);
            // The middle label follows the "to" spinner's enabled state, and is refreshed on any
            // property change of that spinner.
            toSpinner.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    toLabel.setEnabled(toSpinner.isEnabled());
                }

            });
            toLabel = new GLabel(toLabelString, SwingConstants.CENTER);
            add(toLabel);
            add(toSpinner);

            // Stored values above the limit are pulled down to it: with a limit of 1000, a saved
            // "to" of 1500 becomes 1000. Values at or below the limit, and the order of from and
            // to, are left alone.
            if((Integer)toOption.getValue() > maxAllowedToIndex) {
                toOption.setValue(maxAllowedToIndex);
            }

            if((Integer)fromOption.getValue() > maxAllowedToIndex) {
                fromOption.setValue(maxAllowedToIndex);
            }
        }

        /**
         * Returns the middle label, which the outer class registers in labelMapping for region
         * rows.
         */
        protected JLabel getLabel() {
            return toLabel;
        }
    }
}
