/*
 * Base panel that builds the input widgets for a DatabaseService's extended search options and
 * reads their values back. getExtendedComponents turns each option into a combo box, text field,
 * icon combo or checkbox. It stores each widget under the option's code in the basic or advanced
 * map and pre-fills it from an optional Query. getExtendedOtionsValues later walks that same map
 * to produce a code-to-value map. A dependent combo needs its dependee combo already in the map,
 * so dependents that come before their dependee are built in a second pass. Subclasses supply
 * getQuery and reloadExtendedOptions.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.BigIconComboBox;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.NumericDocuments;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DependentComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class QueryInputComponent
extends GPanel {
    /**
     * Maps option code to input widget, with basic and advanced kept apart so each set has its own
     * codes. Entries are only added or overwritten, never cleared here, so a rebuild with the same
     * codes replaces the earlier widgets.
     */
    protected Map<String, JComponent> basicExtendedInputComponents = new HashMap<String, JComponent>();
    protected Map<String, JComponent> advancedExtendedInputComponents = new HashMap<String, JComponent>();

    public abstract Query getQuery();

    public abstract void reloadExtendedOptions();

    /**
     * Reads each registered widget by its type. A combo box gives its selected item, and for a
     * BigIconComboBox that is unwrapped to the item's value. A checkbox gives a Boolean and a text
     * field gives its String text. Any other widget type throws.
     */
    protected Map<String, Object> getExtendedOtionsValues(boolean advanced) {
        Map<String, JComponent> map = advanced ? this.advancedExtendedInputComponents : this.basicExtendedInputComponents;
        HashMap<String, Object> extendedOptionValues = new HashMap<String, Object>();
        for (String key : map.keySet()) {
            JComponent comp = map.get(key);
            if (comp instanceof JComboBox) {
                Object result = ((JComboBox)comp).getSelectedItem();
                if (comp instanceof BigIconComboBox) {
                    result = ((BigIconComboBox.Item)result).getValue();
                }
                extendedOptionValues.put(key, result);
                continue;
            }
            if (comp instanceof JCheckBox) {
                extendedOptionValues.put(key, ((JCheckBox)comp).isSelected());
                continue;
            }
            if (comp instanceof JTextField) {
                extendedOptionValues.put(key, ((JTextField)comp).getText());
                continue;
            }
            throw new RuntimeException("Unsupported extended option type");
        }
        return extendedOptionValues;
    }

    /**
     * Returns the wrappers in the service's option order, except that deferred dependent combos
     * come last. Each widget is also registered in the map chosen by advanced, which the value
     * reader and createCombo both depend on.
     */
    protected ExtendedComponent[] getExtendedComponents(DatabaseService service, boolean advanced, Query query) {
        ExtendedSearchOption[] extendedSearchOptions;
        ArrayList<ExtendedComponent> extendedComponents = new ArrayList<ExtendedComponent>();
        Map<String, JComponent> inputComponents = advanced ? this.advancedExtendedInputComponents : this.basicExtendedInputComponents;
        ArrayList<DependentComboboxSearchOption> dependentComboSearchOptions = new ArrayList<DependentComboboxSearchOption>();
        ExtendedSearchOption[] extendedSearchOptionArray = extendedSearchOptions = service.getExtendedSearchOptions(advanced);
        // An empty array means "no options". Null is rejected outright rather than treated as
        // empty.
        if (extendedSearchOptionArray == null) {
            throw new NullPointerException("DatabaseService.getExtendedSearchOptions() cannot return null, use empty array for none");
        }
        for (ExtendedSearchOption searchOption : extendedSearchOptions) {
            if (searchOption instanceof ComboboxSearchOption) {
                JComboBox combo = this.createCombo(searchOption, query, advanced);
                inputComponents.put(searchOption.getCode(), combo);
                String label = searchOption.getLabel();
                extendedComponents.add(new ExtendedComponent((JComponent)combo, label, this.labelComponent((JComponent)combo, searchOption)));
                continue;
            }
            if (searchOption instanceof TextFieldSearchOption) {
                TextFieldSearchOption textOption = (TextFieldSearchOption)searchOption;
                GTextField field = new GTextField();
                // String input keeps the field's default document. Integer and Double swap in a
                // numeric-only document, and any other input type throws.
                if (textOption.getInputType() != String.class) {
                    if (textOption.getInputType() == Integer.class) {
                        field.setDocument(NumericDocuments.integerDocument());
                    } else if (textOption.getInputType() == Double.class) {
                        field.setDocument(NumericDocuments.doubleDocument());
                    } else {
                        throw new RuntimeException("unkown input type for extended text option");
                    }
                }
                // The default text is set first and then replaced by the query's value if there is
                // one. That query value is cast to String, so it must be stored as a String.
                field.setText(textOption.getDefaultValue());
                field.setToolTipText(textOption.getDescription());
                field.setColumns(10);
                // Pinning the minimum size to the preferred size, ten columns wide, stops the
                // layout from shrinking the field below that width.
                field.setMinimumSize(field.getPreferredSize());
                inputComponents.put(textOption.getCode(), field);
                extendedComponents.add(new ExtendedComponent((JComponent)field, searchOption.getLabel(), this.labelComponent((JComponent)field, searchOption)));
                if (query == null) continue;
                Object object = query.getExtendedOptionValue(textOption.getCode());
                if (object == null) continue;
                field.setText((String)object);
                continue;
            }
            if (searchOption instanceof TextOrSimilaritySearchOption) {
                TextOrSimilaritySearchOption textOrSimilarityOption = (TextOrSimilaritySearchOption)searchOption;
                // A fixed three-choice combo whose items are the static TEXT_ITEM, NUCLEOTIDE_ITEM
                // and PROTEIN_ITEM. The bare combo is its own label component, so the option label
                // is not placed beside it.
                BigIconComboBox combo = new BigIconComboBox(new BigIconComboBox.Item[]{TEXT_ITEM, NUCLEOTIDE_ITEM, PROTEIN_ITEM});
                combo.setToolTipText("Select the type of search to perform: exact text match or sequence similarity (BLAST-like)");
                inputComponents.put(textOrSimilarityOption.getCode(), (JComponent)combo);
                extendedComponents.add(new ExtendedComponent((JComponent)combo, searchOption.getLabel(), (JComponent)combo));
                if (query == null) continue;
                Object object = query.getExtendedOptionValue(textOrSimilarityOption.getCode());
                if (object == null) continue;
                // A query value must equal one of the three item texts exactly. For example,
                // "Protein Similarity Search" selects PROTEIN_ITEM, and any other non-null value
                // throws.
                if (object.equals("Text Search")) {
                    combo.setSelectedItem(TEXT_ITEM);
                    continue;
                }
                if (object.equals("Nucleotide Similarity Search")) {
                    combo.setSelectedItem(NUCLEOTIDE_ITEM);
                    continue;
                }
                if (object.equals("Protein Similarity Search")) {
                    combo.setSelectedItem(PROTEIN_ITEM);
                    continue;
                }
                throw new RuntimeException("Unkown search type for query");
            }
            if (searchOption instanceof CheckboxSearchOption) {
                CheckboxSearchOption checkboxSearchOption = (CheckboxSearchOption)searchOption;
                GCheckBox checkBox = new GCheckBox(checkboxSearchOption.getCheckBoxLabel(), checkboxSearchOption.getDefaultValue());
                checkBox.setToolTipText(checkboxSearchOption.getDescription());
                inputComponents.put(checkboxSearchOption.getCode(), checkBox);
                // As with the icon combo, the checkbox itself serves as the label component. Its
                // own text comes from getCheckBoxLabel.
                extendedComponents.add(new ExtendedComponent(checkBox, searchOption.getLabel(), checkBox));
                if (query == null) continue;
                Object object = query.getExtendedOptionValue(checkboxSearchOption.getCode());
                if (object == null) continue;
                // The query value is cast to Boolean, so it must be stored as one.
                checkBox.setSelected((Boolean)object);
                continue;
            }
            if (searchOption instanceof DependentComboboxSearchOption) {
                DependentComboboxSearchOption dependentOption = (DependentComboboxSearchOption)searchOption;
                // This checks the map as it stands, so the dependee must already be registered.
                // Otherwise the option is deferred.
                if (inputComponents.get(dependentOption.getDependeeCode()) != null) {
                    JComboBox combo = this.createCombo(dependentOption, query, advanced);
                    inputComponents.put(dependentOption.getCode(), combo);
                    extendedComponents.add(new ExtendedComponent((JComponent)combo, searchOption.getLabel(), this.labelComponent((JComponent)combo, dependentOption)));
                    continue;
                }
                // the dependee combo is not created yet, so build this one after all others
                dependentComboSearchOptions.add((DependentComboboxSearchOption)searchOption);
                continue;
            }
            throw new IllegalArgumentException("Unsupported extended search option: " + searchOption.getClass().getName());
        }
        // Second pass, after every non-dependent option is registered. Dependents are built in
        // deferral order: if A depends on B and both were deferred, this works only when B is
        // earlier in the list. Otherwise createCombo throws.
        for (DependentComboboxSearchOption searchOption : dependentComboSearchOptions) {
            JComboBox combo = this.createCombo(searchOption, query, advanced);
            inputComponents.put(searchOption.getCode(), combo);
            extendedComponents.add(new ExtendedComponent((JComponent)combo, searchOption.getLabel(), this.labelComponent((JComponent)combo, searchOption)));
        }
        return extendedComponents.toArray(new ExtendedComponent[0]);
    }

    /**
     * With a non-null label, the widget is wrapped in a panel with the label on the west and a
     * 5-pixel gap. A null label returns the widget unwrapped.
     */
    private JComponent labelComponent(JComponent component, ExtendedSearchOption option) {
        JComponent labelComponent;
        if (option.getLabel() != null) {
            labelComponent = new GPanel(new BorderLayout(5, 0));
            labelComponent.add(new GLabel(option.getLabel(), true), "West");
            labelComponent.add(component, "Center");
        } else {
            labelComponent = component;
        }
        return labelComponent;
    }

    /**
     * Builds a plain or dependent combo box. Either way, a query value, when present, is applied
     * last over the defaults.
     */
    private JComboBox createCombo(ExtendedSearchOption searchOption, Query query, boolean advanced) {
        GComboBox comboBox;
        if (searchOption instanceof ComboboxSearchOption) {
            ComboboxSearchOption option = (ComboboxSearchOption)searchOption;
            String[] values = option.getValues();
            comboBox = new GComboBox(values);
            // A fixed prototype value sizes the combo without measuring every entry.
            comboBox.setPrototypeDisplayValue("A prototype value");
            comboBox.setMinimumSize(comboBox.getPreferredSize());
            comboBox.setSelectedItem(option.getDefaultValue());
        } else if (searchOption instanceof DependentComboboxSearchOption) {
            final DependentComboboxSearchOption dependentOption = (DependentComboboxSearchOption)searchOption;
            Map<String, JComponent> inputComponents = advanced ? this.advancedExtendedInputComponents : this.basicExtendedInputComponents;
            JComponent dependeeComponent = inputComponents.get(dependentOption.getDependeeCode());
            if (dependeeComponent == null || !(dependeeComponent instanceof JComboBox)) {
                throw new IllegalArgumentException("Dependee component cannot be found or is not a combo box for option with code: " + searchOption.getCode());
            }
            // The dependent combo starts empty and is filled only by the listener below.
            comboBox = new GComboBox(new String[0]);
            comboBox.setPrototypeDisplayValue("A prototype display value");
            final JComboBox dependee = (JComboBox)dependeeComponent;
            // refill this combo whenever the dependee's selection changes
            ItemListener listener = new ItemListener(){

                @Override
                public void itemStateChanged(ItemEvent e) {
                    String[] values;
                    // Change code 2 is ItemEvent.DESELECTED. Switching the dependee from "X" to
                    // "Y" fires a deselect for X and a select for Y, and only the second refills
                    // this combo, with the values for "Y". A null event, from the direct call
                    // below, also refills as long as the dependee has a selection.
                    if ((e == null || e.getStateChange() != 2) && dependee.getSelectedItem() != null) {
                        String dependeeValue = dependee.getSelectedItem().toString();
                        // The values map is keyed by the dependee's selected item as a string. A
                        // missing key throws instead of leaving the combo empty.
                        values = (String[])dependentOption.getValuesMap().get(dependeeValue);
                        if (values == null) {
                            throw new RuntimeException("No value array found for dependee value: " + dependeeValue);
                        }
                        comboBox.setModel(new DefaultComboBoxModel<String>(values));
                        // The default for this dependee value may be absent, in which case null is
                        // passed as the selection.
                        comboBox.setSelectedItem(dependentOption.getDefaultValues().get(dependeeValue));
                    }
                }
            };
            dependee.addItemListener(listener);
            // The direct call with null fills the combo once from the dependee's current
            // selection, without waiting for a change.
            listener.itemStateChanged(null);
        } else {
            throw new IllegalArgumentException("must be either combo or dependent combo extended option to create a combo box");
        }
        // For a dependent combo, the query value is applied to the list already filled from the
        // dependee's current selection.
        comboBox.setToolTipText(searchOption.getDescription());
        if (query != null) {
            Object object = query.getExtendedOptionValue(searchOption.getCode());
            if (object != null) {
                comboBox.setSelectedItem(object);
            }
        }
        return comboBox;
    }

    /**
     * Shared items for the text-or-similarity combo. Their text strings are the same ones query
     * values are compared with in getExtendedComponents.
     */
    public static final BigIconComboBox.Item TEXT_ITEM = new BigIconComboBox.Item(IconUtilities.getIcons((String)"textDrop24.png"), IconUtilities.getIcons((String)"text24.png"), "Text Search");
    public static final BigIconComboBox.Item NUCLEOTIDE_ITEM = new BigIconComboBox.Item(IconUtilities.getIcons((String)"nucleotideDrop24.png"), StandardIcons.nucleotide.getIcons(), "Nucleotide Similarity Search");
    public static final BigIconComboBox.Item PROTEIN_ITEM = new BigIconComboBox.Item(IconUtilities.getIcons((String)"proteinDrop24.png"), StandardIcons.protein.getIcons(), "Protein Similarity Search");

    /**
     * Holds the input widget, its label text, and the component to lay out. That last one is
     * either a labelled wrapper panel or the widget itself.
     */
    public static class ExtendedComponent {
        private JComponent component;
        private String label;
        private JComponent labelComponent;

        public ExtendedComponent(JComponent component, String label, JComponent labelComponent) {
            this.component = component;
            this.label = label;
            this.labelComponent = labelComponent;
        }

        public JComponent getComponent() {
            return this.component;
        }

        public String getLabel() {
            return this.label;
        }

        public JComponent getLabelComponent() {
            return this.labelComponent;
        }
    }

}
