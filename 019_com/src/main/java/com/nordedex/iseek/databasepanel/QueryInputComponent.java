/*
 * Builds Swing input widgets for a database service's extended search options and later reads
 * their values back. getExtendedComponents asks the service for basic or advanced options and
 * creates one widget per option: a combo, text field, text-or-similarity selector, checkbox or
 * dependent combo. It stores each widget under its option code in the basic or advanced map and
 * prefills it from an existing query. getExtendedOtionsValues walks the same map to turn each
 * widget's state into a code-to-value map, so both calls need the same advanced flag. Dependent
 * combos listen to their dependee combo and reload their choices whenever its selection changes.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.BigIconComboBox;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.RestrictedTextFieldDocuments;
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

public abstract class QueryInputComponent extends GPanel {
    /**
     * Option code to input widget for the basic view. getExtendedComponents adds or overwrites
     * entries and getExtendedOtionsValues reads them; nothing in this class removes entries.
     */
    protected Map<String, JComponent> basicExtendedInputComponents = new HashMap<String, JComponent>();
    /**
     * Same mapping as the basic map, but for the advanced view; it is selected whenever the
     * advanced flag is true.
     */
    protected Map<String, JComponent> advancedExtendedInputComponents = new HashMap<String, JComponent>();

    public abstract Query getQuery();

    public abstract void reloadExtendedOptions();


    /**
     * Returns a map of option code to the value currently being used by each extended option.
     * @param advanced get the advanced options whose values are being used by the advanced search tab, (otherwise basic extended options tab values
     * are returned)
     * @return {@link Map}<{@link String},{@link Object}> option code -> value map, where for combobox and dependent combobox the value is the selected item.
     * for textfield, value is String respresenting user input. For checkbox value is Boolean
     */
    protected Map<String, Object> getExtendedOtionsValues(boolean advanced) {
        // The flag must match the one used when the widgets were built, or the map read here will
        // be empty or hold widgets from the other view.
        Map<String, JComponent> optionsMap = advanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
        Map<String, Object> toReturn = new HashMap<String, Object>();
        for (String optionCode : optionsMap.keySet()) {
            JComponent inputComp = optionsMap.get(optionCode);
            Object value;
            if (inputComp instanceof JComboBox) {
	        	// For a BigIconComboBox the selected item is a wrapper, so it is replaced by its
	        	// text, for example "Text Search". That is the same string getExtendedComponents
	        	// matches when it restores a selection from a query.
	        	value = ((JComboBox)inputComp).getSelectedItem();
            	if(inputComp instanceof BigIconComboBox) {
            		value = ((BigIconComboBox.BigIconComboItem)value).getText();
            	}
            } else if (inputComp instanceof JCheckBox) {
                value = ((JCheckBox) inputComp).isSelected();
            } else if (inputComp instanceof JTextField) {
                value = ((JTextField) inputComp).getText();
            } else {
                // A widget of any other kind aborts the whole read instead of being skipped.
                throw new RuntimeException("Unsupported extended option type");
            }
            toReturn.put(optionCode, value);
        }
        return toReturn;
    }
    /**
     * Pairs the widget whose value is read with the component to place in a layout. For combos and
     * text fields that is a panel holding the label and the widget; for checkboxes and the
     * search-type selector it is the widget itself.
     */
    public static class ExtendedComponentEntry {
        private JComponent inputComponent;
        private String label;
        private JComponent displayComponent;
        public ExtendedComponentEntry(JComponent inputComposnent, String label, JComponent displayComponent) {
            this.inputComponent = inputComposnent;
            this.label = label;
            this.displayComponent = displayComponent;
        }

        public JComponent getInputComponent() {
            return inputComponent;
        }

        public String getLabel() {
            return label;
        }

        public JComponent getDisplayComponent() {
            return displayComponent;
        }
    }


    /**
     * Gets the extended options and returns an entry for each of their components
     * @param service the service to get the options for
     * @param advanced if true asks for only advanced options
     * @return components ready to plug into your Gui. Order is the order they were returned in by
     * the DatabaseService, except that dependent combos whose dependee was not yet created are added at the end
     */
    protected ExtendedComponentEntry[] getExtendedComponents(DatabaseService service, boolean advanced, Query query) {

        List<ExtendedComponentEntry> toReturn = new ArrayList<ExtendedComponentEntry>();

        Map<String, JComponent> optionsMap = advanced ? advancedExtendedInputComponents : basicExtendedInputComponents;

        //so we can do a second pass to populate any dependent combo boxes in the case the dependee is a later option in array
        List<DependentComboboxSearchOption> dependentCombos = new ArrayList<DependentComboboxSearchOption>();

        // A null array is rejected outright; an empty array gives an empty result and leaves the
        // map unchanged.
        ExtendedSearchOption[] options = service.getExtendedSearchOptions(advanced);
        if(options == null) {
            throw new NullPointerException("DatabaseService.getExtendedSearchOptions() cannot return null, use empty array for none");
        }
        for (ExtendedSearchOption option : options) {
            JComponent component;
            if (option instanceof ComboboxSearchOption) {
                component = createCombo(option, query, advanced);
                optionsMap.put(option.getCode(), component);
                toReturn.add(new ExtendedComponentEntry(component, option.getLabel(), labelComponent(component, option)));
            } else if (option instanceof TextFieldSearchOption) {
                TextFieldSearchOption optionTextField = (TextFieldSearchOption) option;

                GTextField textField = new GTextField();
                // String input keeps the default document. Integer and Double swap in a document
                // that only accepts that kind of number, and any other input type throws.
                if (optionTextField.getInputType() != String.class) {
                    if (optionTextField.getInputType() == Integer.class) {
                        textField.setDocument(RestrictedTextFieldDocuments.getIntegerOnlyDocument());
                    } else if (optionTextField.getInputType() == Double.class) {
                        textField.setDocument(RestrictedTextFieldDocuments.getDoubleOnlyDocument());
                    } else {
                        throw new RuntimeException("unkown input type for extended text option");
                    }
                }

                // The default is set first so that a value stored in the query, applied further
                // down, replaces it.
                textField.setText(optionTextField.getDefaultValue());
                textField.setToolTipText(optionTextField.getDescription());
                textField.setColumns(10);
                // Pins the minimum to the preferred size so a tight layout cannot shrink the field
                // below its 10 columns.
                textField.setMinimumSize(textField.getPreferredSize());
                optionsMap.put(optionTextField.getCode(), textField);
                toReturn.add(new ExtendedComponentEntry(textField, option.getLabel(), labelComponent(textField, option)));
                // Set our selection from a query
                if (query != null) {
                    // The query value must be a String for a text option, or this cast fails.
                    String optionValue = (String) query.getExtendedOptionValue(optionTextField.getCode());
                    if (optionValue != null) {
                        textField.setText(optionValue);
                    }
                }
            } else if (option instanceof TextOrSimilaritySearchOption) {


                TextOrSimilaritySearchOption similarityOption = (TextOrSimilaritySearchOption) option;
                // The selector always offers the same three fixed items, whatever the option
                // defines. It is added without a label panel.
                BigIconComboBox comboBox = new BigIconComboBox(new BigIconComboBox.BigIconComboItem[]{TEXT_ITEM, NUCLEOTIDE_ITEM, PROTEIN_ITEM});
                comboBox.setToolTipText("Select the type of search to perform: exact text match or sequence similarity (BLAST-like)");
                optionsMap.put(similarityOption.getCode(), comboBox);
                toReturn.add(new ExtendedComponentEntry(comboBox, option.getLabel(), comboBox));
                if (query != null) {
                    Object selected = query.getExtendedOptionValue(similarityOption.getCode());
                    if (selected != null) {
                        // The stored value is matched against the item texts. Any other non-null
                        // string throws rather than leaving the default selection.
                        if(selected.equals("Text Search")) {
                            comboBox.setSelectedItem(TEXT_ITEM);
                        } else if(selected.equals("Nucleotide Similarity Search")) {
                            comboBox.setSelectedItem(NUCLEOTIDE_ITEM);
                        } else if(selected.equals("Protein Similarity Search")) {
                            comboBox.setSelectedItem(PROTEIN_ITEM);
                        } else {
                            throw new RuntimeException("Unkown search type for query");
                        }
                    }
                }
            } else if (option instanceof CheckboxSearchOption) {
                CheckboxSearchOption checkBoxOption = (CheckboxSearchOption) option;

                GCheckBox checkBox = new GCheckBox(checkBoxOption.getCheckBoxLabel(), checkBoxOption.getDefaultValue());
                checkBox.setToolTipText(checkBoxOption.getDescription());
                optionsMap.put(checkBoxOption.getCode(), checkBox);
                toReturn.add(new ExtendedComponentEntry(checkBox, option.getLabel(), checkBox));
                // Set our selection from a query
                if (query != null) {
                    Object optionValue = query.getExtendedOptionValue(checkBoxOption.getCode());
                    if (optionValue != null) {
                        // The query must hold a Boolean for a checkbox option, or this cast fails.
                        checkBox.setSelected((Boolean) optionValue);
                    }
                }
            } else if (option instanceof DependentComboboxSearchOption) {
                DependentComboboxSearchOption dependentOption = (DependentComboboxSearchOption) option;
                // A dependent combo needs its dependee's widget to exist already, because
                // createCombo attaches a listener to it. If the dependee comes later in the array,
                // creation is deferred to the second pass. For example, with options [B depends on
                // A, A], A is built here and B is built afterwards, so B's entry follows A's.
                JComponent dependeeComponent = optionsMap.get(dependentOption.getDependeeCode());
                if (dependeeComponent == null) {
                    dependentCombos.add((DependentComboboxSearchOption) option);
                    continue;
                }
                component = createCombo(dependentOption, query, advanced);
                optionsMap.put(dependentOption.getCode(), component);
                toReturn.add(new ExtendedComponentEntry(component, option.getLabel(), labelComponent(component, dependentOption)));
            } else {
                throw new IllegalArgumentException("Unsupported extended search option: " + option.getClass().getName());
            }
        }

        // Second pass over deferred dependents. By now every non-dependent option is in the map.
        // If a dependee code still matches no combo, createCombo throws IllegalArgumentException.
        for (DependentComboboxSearchOption searchOption : dependentCombos) {
            JComponent component = createCombo(searchOption, query, advanced);
            optionsMap.put(searchOption.getCode(), component);
            toReturn.add(new ExtendedComponentEntry(component, searchOption.getLabel(), labelComponent(component, searchOption)));
        }


        return toReturn.toArray(new ExtendedComponentEntry[0]);
    }

    /**
     * Puts the label on the left with a 5-pixel gap and the widget in the center. A null label
     * returns the widget itself, unwrapped.
     */
    private JComponent labelComponent(final JComponent component, ExtendedSearchOption searchOption) {
        if (searchOption.getLabel() != null) {
            GPanel toReturn = new GPanel(new BorderLayout(5, 0));
            toReturn.add(new GLabel(searchOption.getLabel(), true), BorderLayout.WEST);
            toReturn.add(component, BorderLayout.CENTER);
            return toReturn;
        } else {
            return component;
        }
    }

    /**
     * The order of steps matters. Option defaults are applied first, then the tooltip, then any
     * query value, so a stored value wins over the default. A dependent combo is looked up in the
     * map for the given flag, so its dependee must have been registered there first.
     */
    private JComboBox createCombo(ExtendedSearchOption option, Query query, boolean advanced) {
        final GComboBox comboBox;
        if (option instanceof ComboboxSearchOption) {
            ComboboxSearchOption comboOption = (ComboboxSearchOption) option;

            String[] values = comboOption.getValues();
            comboBox = new GComboBox(values);
            // A fixed prototype string sets the width from that text instead of measuring every
            // value.
            comboBox.setPrototypeDisplayValue("A prototype value");
            comboBox.setMinimumSize(comboBox.getPreferredSize());
            comboBox.setSelectedItem(comboOption.getDefaultValue());
        } else if (option instanceof DependentComboboxSearchOption) {
            final DependentComboboxSearchOption dependentOption = (DependentComboboxSearchOption) option;
            Map<String, JComponent> optionsMap = advanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
            JComponent dependeeComponent = optionsMap.get(dependentOption.getDependeeCode());
            if (dependeeComponent == null || !(dependeeComponent instanceof JComboBox)) {
                throw new IllegalArgumentException("Dependee component cannot be found or is not a combo box for option with code: " + option.getCode());
            }
            // Starts empty. Its model is replaced by the listener, including the immediate call
            // below.
            comboBox = new GComboBox(new String[]{});

            comboBox.setPrototypeDisplayValue("A prototype display value");
            final JComboBox dependeeCombo = (JComboBox) dependeeComponent;
            ItemListener listener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // A selection change fires a deselect event and then a select event; only the
                    // select, or the direct null-event call, reloads the list.
                    if (e != null && e.getStateChange() == ItemEvent.DESELECTED) {
                        return;
                    }
                    Object selectedItem = dependeeCombo.getSelectedItem();
                    if (selectedItem == null) {
                        return;
                    }

                    // The dependee's selection, as a string, keys both maps. If the dependee shows
                    // "X", this combo's list becomes getValuesMap().get("X") and its selection
                    // becomes getDefaultValues().get("X").
                    String valuesKey = selectedItem.toString();

                    String[] values = (String[]) dependentOption.getValuesMap().get(valuesKey);
                    if (values == null) {
                        // A dependee value with no entry in the values map throws from inside the
                        // listener.
                        throw new RuntimeException("No value array found for dependee value: " + valuesKey);
                    }
                    comboBox.setModel(new DefaultComboBoxModel<String>(values));
                    comboBox.setSelectedItem(dependentOption.getDefaultValues().get(valuesKey));
                }
            };
            dependeeCombo.addItemListener(listener);
            //call immediately so the combo box dependee is updated initially
            listener.itemStateChanged(null);
        } else {
            throw new IllegalArgumentException("must be either combo or dependent combo extended option to create a combo box");
        }

        comboBox.setToolTipText(option.getDescription());

        // Applied last, so a value saved in the query replaces the default. For a dependent combo
        // it is applied against the list loaded for the dependee's current selection.
        if (query != null) {
            Object optionValue = query.getExtendedOptionValue(option.getCode());
            if (optionValue != null) {
                comboBox.setSelectedItem(optionValue);
            }
        }

        return comboBox;
    }


    /**
     * Selector items shared by every instance. Their texts are the values reported for a
     * text-or-similarity option and the strings accepted when restoring one from a query.
     */
    public static final BigIconComboBox.BigIconComboItem TEXT_ITEM =
		    new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("textDrop24.png"), IconUtilities.getIcons("text24.png"), "Text Search");

    public static final BigIconComboBox.BigIconComboItem NUCLEOTIDE_ITEM =
		    new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("nucleotideDrop24.png"), StandardIcons.nucleotide.getIcons(), "Nucleotide Similarity Search");
    
    public static final BigIconComboBox.BigIconComboItem PROTEIN_ITEM =
		    new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("proteinDrop24.png"), StandardIcons.protein.getIcons(), "Protein Similarity Search");
    
}
