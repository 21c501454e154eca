/*
 * Base panel for query forms that turns a database service's extended search options into Swing
 * inputs and reads their values back. getExtendedComponents builds one input per option and
 * registers it by option code in the basic or the advanced map. It may wrap the input with a label
 * for display, and it restores values from an earlier Query. getExtendedOtionsValues later walks
 * the same map to produce a code-to-value map. Dependent combo boxes listen to the combo they
 * depend on and are built after it, in a second pass when the dependee comes later in the options;
 * subclasses supply getQuery and reloadExtendedOptions.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.NumericDocuments;
import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.components.GCheckBox;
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
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Represents the component that users use to construct queries.
 */
public abstract class QueryInputComponent extends GPanel{

    /**
     * Option code to input component, one map per form; getExtendedComponents fills them with put,
     * so a code seen again replaces the earlier component, and getExtendedOtionsValues and
     * createCombo read them back.
     */
    protected Map<String, JComponent> basicExtendedInputComponents = new HashMap<String, JComponent>();
    protected Map<String, JComponent> advancedExtendedInputComponents = new HashMap<String, JComponent>();

    public abstract Query getQuery();
    /**
     * Reloads options in extended options panels.
     */
    public abstract void reloadExtendedOptions();

    /**
     * @param isAdvanced true iff you want the values for the advanced search options, false for basic
     * @return A map from code (defined by {@link ExtendedSearchOption}) to its current value in the UI, except for
     * options whose components are panels.
     */
    protected Map<String, Object> getExtendedOtionsValues(boolean isAdvanced) {
        // Each component type maps to a value type: combo boxes give their selected item, check
        // boxes a Boolean, and text fields their raw String even when the field accepts only
        // numbers. GPanel entries are skipped and any other type throws, so every type put into
        // the maps needs a branch here.
        Map<String, JComponent> toConvertFrom = isAdvanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
        Map<String, Object> currentExtendedOptionValues = new HashMap<String, Object>();
        for(String key : toConvertFrom.keySet()) {
            JComponent component = toConvertFrom.get(key);
            Object toWrite;
            if(component instanceof JComboBox) {
                toWrite = ((JComboBox) component).getSelectedItem();
                // For the text-or-similarity combo the selected item is a BigIconComboItem, so its
                // text is stored instead of the item; getExtendedComponents compares against
                // strings such as "Text Search" when restoring a query.
                if(component instanceof BigIconComboBox) {
                    toWrite = ((BigIconComboBox.BigIconComboItem)toWrite).getText();  //extract the string representation of the value
                }
            }
            else if(component instanceof JCheckBox) {
                toWrite = ((JCheckBox)component).isSelected();
            }
            else if(component instanceof JTextField) {
                toWrite = ((JTextField)component).getText();
            }
            else if (component instanceof GPanel) {
                // panels hold no value to store
                continue;
            }
            else{
                throw new RuntimeException("Unsupported extended option type");
            }
            currentExtendedOptionValues.put(key, toWrite);
        }
        return  currentExtendedOptionValues;
    }

    /**
     * Pairs the component whose value is read back with the one placed in the layout; the display
     * component is either the input itself or a panel wrapping it with its label.
     */
    public static class ExtendedComponent {
        private JComponent inputComponent;
        private String labelText;
        private JComponent displayComponent;

        public ExtendedComponent(JComponent inputComponent, String labelText, JComponent displayComponent) {
            this.inputComponent = inputComponent;
            this.labelText = labelText;
            this.displayComponent = displayComponent;
        }

        public JComponent getInputComponent() {
            return inputComponent;
        }

        public String getLabelText() {
            return labelText;
        }

        public JComponent getDisplayComponent() {
            return displayComponent;
        }
    }

    /**
     * Can be used to display a dynamic form for the extended options defined by <code>databaseService</code>.
     *
     *
     * @param databaseService The webservice to get the extended options from
     * @param isAdvanced true for the advanced form, false for the basic form
     * @param query The query to initialize the would-be-dynamic-form with
     * @return the input and display components for each extended option
     */
    @SuppressWarnings({"unchecked"})
    protected ExtendedComponent[] getExtendedComponents(DatabaseService databaseService, boolean isAdvanced, Query query) {
        // The result follows the option order, except that dependent combos whose dependee was not
        // yet in the map are appended at the end.
        List<ExtendedComponent> jcomponents = new ArrayList<ExtendedComponent>();
        Map<String, JComponent> currentMap = isAdvanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
        List<DependentComboboxSearchOption> unresolvedHierarchies = new ArrayList<DependentComboboxSearchOption>();

        // A null option array is rejected outright; an empty array yields an empty result and
        // leaves the map unchanged.
        ExtendedSearchOption[] options = databaseService.getExtendedSearchOptions(isAdvanced);
        if(options == null) {
            throw new NullPointerException("DatabaseService.getExtendedSearchOptions() cannot return null, use empty array for none");
        }
        for(ExtendedSearchOption option : options) {
            if(option instanceof ComboboxSearchOption) {
                JComboBox combo = createCombo(option, query, isAdvanced);
                currentMap.put(option.getCode(), combo);
                JComponent displayableComponent = labelComponent(combo, option);
                jcomponents.add(new ExtendedComponent((JComponent) combo, option.getLabel(), displayableComponent));
            }
            else if(option instanceof TextFieldSearchOption) {
                TextFieldSearchOption textOption = (TextFieldSearchOption) option;
                GTextField textField = new GTextField();
                // The input type only picks the text document: Integer and Double restrict typing
                // to numbers, String keeps the default, and any other type throws.
                if(textOption.getInputType() == String.class) {
                    //nothing special to do
                }
                else if(textOption.getInputType() == Integer.class) {
                    textField.setDocument(NumericDocuments.createIntegerDocument());
                }
                else if(textOption.getInputType() == Double.class) {
                    textField.setDocument(NumericDocuments.createDoubleDocument());
                }
                else {
                    throw new RuntimeException("unkown input type for extended text option");
                }
                // The option's default is set first and then overwritten by the query's value for
                // the code if it has one; that value is cast to String, the type
                // getExtendedOtionsValues stores for text fields.
                textField.setText(textOption.getDefaultValue());
                textField.setToolTipText(textOption.getDescription());
                textField.setColumns(10);
                // Pinning the minimum size to the 10-column preferred size keeps layouts from
                // shrinking the field.
                textField.setMinimumSize(textField.getPreferredSize());
                currentMap.put(textOption.getCode(), textField);
                JComponent displayableComponent = labelComponent(textField, option);
                jcomponents.add(new ExtendedComponent((JComponent) textField, option.getLabel(), displayableComponent));
                if(query != null) {
                    String previousValue = (String) query.getExtendedOptionValue(textOption.getCode());
                    if(previousValue != null) {
                        textField.setText(previousValue);
                    }
                }

            }
            else if(option instanceof TextOrSimilaritySearchOption) {
                TextOrSimilaritySearchOption textOrSimilarityOption = (TextOrSimilaritySearchOption) option;
                BigIconComboBox combo = new BigIconComboBox(new BigIconComboBox.BigIconComboItem[]{TEXT_ITEM, NUCLEOTIDE_ITEM, PROTEIN_ITEM});
                combo.setToolTipText("Select the type of search to perform: exact text match or sequence similarity (BLAST-like)");
                currentMap.put(textOrSimilarityOption.getCode(), combo);
                jcomponents.add(new ExtendedComponent(combo, option.getLabel(), combo));  //label is included in the combo box
                if(query != null) {
                    Object previousValue = query.getExtendedOptionValue(textOrSimilarityOption.getCode());
                    if(previousValue != null) {
                        // The stored string is matched against the three item texts; any other
                        // non-null value throws rather than leaving the default item selected.
                        if(previousValue.equals("Text Search")) {
                            combo.setSelectedItem(TEXT_ITEM);
                        }
                        else if(previousValue.equals("Nucleotide Similarity Search")) {
                            combo.setSelectedItem(NUCLEOTIDE_ITEM);
                        }
                        else if(previousValue.equals("Protein Similarity Search")) {
                            combo.setSelectedItem(PROTEIN_ITEM);
                        }
                        else {
                            throw new RuntimeException("Unkown search type for query");
                        }
                    }
                }
            }
            else if (option instanceof CheckboxSearchOption) {
                CheckboxSearchOption checkboxOption = (CheckboxSearchOption)option;
                GCheckBox checkbox = new GCheckBox(checkboxOption.getCheckBoxLabel(), checkboxOption.getDefaultValue());
                checkbox.setToolTipText(checkboxOption.getDescription());
                currentMap.put(checkboxOption.getCode(), checkbox);
                jcomponents.add(new ExtendedComponent(checkbox, option.getLabel(), checkbox)); //label included in checkbox
                if (query != null) {
                    Object value = query.getExtendedOptionValue(checkboxOption.getCode());
                    if (value != null) {
                        // A stored value is cast to Boolean, the type getExtendedOtionsValues
                        // writes for check boxes.
                        checkbox.setSelected((Boolean)value);
                    }
                }
            }
            else if(option instanceof DependentComboboxSearchOption) {
                DependentComboboxSearchOption comboOption = (DependentComboboxSearchOption) option;
                // A dependent combo is built at once only if its dependee is already in the map;
                // otherwise it waits for the pass after the loop. Example: options [B depending on
                // A, A] put B on the waiting list, create A, then create B, giving the output
                // order A, B.
                if(currentMap.get(comboOption.getDependeeCode()) != null) {
                    JComboBox combo = createCombo(comboOption, query, isAdvanced);
                    currentMap.put(comboOption.getCode(), combo);
                    JComponent displayableComponent = labelComponent(combo, comboOption);
                    jcomponents.add(new ExtendedComponent(combo, option.getLabel(), displayableComponent));
                }
                else {
                    unresolvedHierarchies.add((DependentComboboxSearchOption)option);
                }
            }
            else {
                throw new IllegalArgumentException("Unsupported extended search option: "+option.getClass().getName());
            }
        }
        // Deferred combos are built in list order, so one whose dependee is still waiting later in
        // this list makes createCombo throw IllegalArgumentException.
        for(DependentComboboxSearchOption comboOption : unresolvedHierarchies) {
            JComboBox combo = createCombo(comboOption, query, isAdvanced);
            currentMap.put(comboOption.getCode(), combo);
            JComponent displayableComponent = labelComponent(combo, comboOption);
            jcomponents.add(new ExtendedComponent(combo, comboOption.getLabel(), displayableComponent));
        }
        return jcomponents.toArray(new ExtendedComponent[0]);
    }

    /**
     * With a label, the component sits in a BorderLayout panel with the label at WEST and a
     * 5-pixel horizontal gap; with a null label the component is returned as is.
     */
    private JComponent labelComponent(JComponent comp, ExtendedSearchOption extendedCombo) {
        JComponent toReturn;
        if(extendedCombo.getLabel() != null) {
            GPanel basicCombPanel = new GPanel(new BorderLayout(5,0));
            basicCombPanel.add(new GLabel(extendedCombo.getLabel(), true), BorderLayout.WEST);
            basicCombPanel.add(comp, BorderLayout.CENTER);
            toReturn = basicCombPanel;
        }
        else {
            toReturn = comp;
        }
        return toReturn;
    }

    private JComboBox createCombo(ExtendedSearchOption option, Query query, boolean isAdvanced) {
        final GComboBox combo;
        if(option instanceof ComboboxSearchOption) {
            ComboboxSearchOption comboOption = (ComboboxSearchOption) option;
            String[] values = comboOption.getValues();
            combo = new GComboBox(values);
            // A fixed prototype makes the combo's width independent of the option values.
            combo.setPrototypeDisplayValue("A prototype value");
            combo.setMinimumSize(combo.getPreferredSize());
            combo.setSelectedItem(comboOption.getDefaultValue());
        }
        else if(option instanceof DependentComboboxSearchOption) {
            final DependentComboboxSearchOption comboOption = (DependentComboboxSearchOption) option;
            // The dependee is looked up in the map for the same form, so it must have been
            // registered before this call.
            JComponent componentRaw = isAdvanced ? advancedExtendedInputComponents.get(comboOption.getDependeeCode()) : basicExtendedInputComponents.get(comboOption.getDependeeCode());
            if(componentRaw == null || !(componentRaw instanceof JComboBox)) {
                    throw new IllegalArgumentException("Dependee component cannot be found or is not a combo box for option with code: "+option.getCode());
            }
            combo = new GComboBox(new String[0]);
            combo.setPrototypeDisplayValue("A prototype display value");
            final JComboBox dependeeComponent = (JComboBox) componentRaw;
            ItemListener textUpdater = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // DESELECTED events and a null dependee selection are ignored, so the list is
                    // rebuilt once per change, on the SELECTED event.
                    if( (e != null && e.getStateChange() == ItemEvent.DESELECTED) //this is a item deselection (sure to be followed by a selection) so don't update yet
                        || (dependeeComponent.getSelectedItem() == null))
                    {
                        return;
                    }
                    String dependeeComponentCurrent = dependeeComponent.getSelectedItem().toString();
                    // The dependee's selected value, as a string, keys both the value list and the
                    // default; a missing list throws, so the values map must cover every dependee
                    // entry.
                    String[] valuesForCurrent = comboOption.getValuesMap().get(dependeeComponentCurrent);
                    if(valuesForCurrent != null) {
                        combo.setModel(new DefaultComboBoxModel<String>(valuesForCurrent));
                        combo.setSelectedItem(comboOption.getDefaultValues().get(dependeeComponentCurrent));
                    }
                    else{
                        throw new RuntimeException("No value array found for dependee value: "+dependeeComponentCurrent);
                    }
                }
            };
            dependeeComponent.addItemListener(textUpdater);
            // Calling the listener once with a null event fills the combo from the dependee's
            // current selection, which already holds any value restored from the query when the
            // dependee was created.
            textUpdater.itemStateChanged(null);
        }
        else{
            throw new IllegalArgumentException("must be either combo or dependent combo extended option to create a combo box");
        }

        // Tooltip and query restoration apply to both kinds of combo; for a dependent combo the
        // restored value is applied after its list has been filled for the current dependee value.
        combo.setToolTipText(option.getDescription());
        if(query != null) {
            Object previousValue = query.getExtendedOptionValue(option.getCode());
            if(previousValue != null) {
                combo.setSelectedItem(previousValue);
            }
        }
        return combo;
    }

    /**
     * Their texts are the strings stored for the text-or-similarity option and compared against
     * when a query is restored.
     */
    public static final BigIconComboBox.BigIconComboItem TEXT_ITEM = new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("textDrop24.png"), IconUtilities.getIcons("text24.png"), "Text Search");
    public static final BigIconComboBox.BigIconComboItem NUCLEOTIDE_ITEM = new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("nucleotideDrop24.png", "nucleotideDrop48.png", "nucleotideDrop64.png"), StandardIcons.nucleotide.getIcons(), "Nucleotide Similarity Search");
    public static final BigIconComboBox.BigIconComboItem PROTEIN_ITEM = new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("proteinDrop24.png", "proteinDrop48.png", "proteinDrop64.png"), StandardIcons.protein.getIcons(), "Protein Similarity Search");
}
