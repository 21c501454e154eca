/*
 * Builds a Swing options panel from a GeneiousPreferences object and keeps the values in a
 * java.util.prefs user node, under keys made by joining a prefix and each preference code with a
 * period. The constructor registers a change listener on each preference that writes its current
 * value to that node. reload must run before the panel shows anything; it creates the controls and
 * seeds them from stored values, falling back to each preference's current value. applyValues
 * pushes control values through GeneiousPreferences.setValue. The static loadValues copies stored
 * values into a preferences object without building any UI.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.virion.jam.util.SimpleListener;

public class PreferencePanel implements PreferencePage {
    private Icons icons;
    private GeneiousPreferences preferences;
    /**
     * These four maps hold the controls from the latest reload, keyed by their preference, and
     * applyValues only walks these maps. A dependent preference is never a key itself: its control
     * and its dependents are entered under their own types.
     */
    Map<GeneiousPreferences.GeneiousStringPreference, JTextField> stringFields = new HashMap<GeneiousPreferences.GeneiousStringPreference, JTextField>();
    Map<GeneiousPreferences.GeneiousCheckBoxPreference, JCheckBox> checkBoxes = new HashMap<GeneiousPreferences.GeneiousCheckBoxPreference, JCheckBox>();
    Map<GeneiousPreferences.GeneiousRadioButtonPreference, ButtonGroup> radioGroups = new HashMap<GeneiousPreferences.GeneiousRadioButtonPreference, ButtonGroup>();
    Map<GeneiousPreferences.GeneiousComboBoxPreference, JComboBox> comboBoxes = new HashMap<GeneiousPreferences.GeneiousComboBoxPreference, JComboBox>();

    /**
     * This is the one component getComponent hands out; reload empties and refills it instead of
     * replacing it, so a reference taken earlier still shows the current controls.
     */
    private OptionsPanel optionsPanel = new OptionsPanel(true, false);
    /**
     * The node is static, so it is shared by every panel and by loadValues. It is the per-user
     * node for this package, so all panels write to one node and rely on their prefixes to keep
     * keys apart.
     */
    private static Preferences prefs = Preferences.userNodeForPackage(PreferencePanel.class);
    private String name;
    /**
     * fullKey joins this prefix to each preference code; for example, prefix "align" and code
     * "gapPenalty" give the key "align.gapPenalty".
     */
    private String keyPrefix;
    /**
     * The constructor takes this array once, and every later reload builds from the same array.
     */
    private GeneiousPreferences.GeneiousPreference[] preferenceList;

    /**
     * This constructor stores a preference's value in the preferences database whenever any of the
     * {@link GeneiousPreferences.GeneiousPreference} instances contained in the {@link GeneiousPreferences} object change.
     *
     * @param name The human readable name of the panel.
     * @param keyPrefix Prefix entered before the key for all preferences in this panel. Prevents clashes with other preferences.
     * @param preferences The preference objects to create controls for.
     * @param icons The icons for this preference panel.
     */
    public PreferencePanel(String name, String keyPrefix,final GeneiousPreferences preferences, Icons icons) {
        this.name = name;
        this.keyPrefix = keyPrefix;
        // A null icons argument is replaced so that getIcon can call getIcon16 without a null
        // check.
        if (icons == null) {
            icons = new Icons(null);
        }
        this.icons = icons;
        this.preferences = preferences;
        preferenceList = preferences.getPreferences();
        // Dependent preferences get a listener too, but savePreference only handles the four plain
        // types, so a change to a dependent preference itself writes nothing.
        for (final GeneiousPreferences.GeneiousPreference preference : preferenceList) {
            preference.addChangelistener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Each change goes straight to the prefs node. What is stored follows the
                    // preference object, whether the change came from this panel or from somewhere
                    // else.
                    savePreference(preference);
                }
            });
        }
    }

    /**
     * @return The human readable name of this panel
     */
    public String getTitle() {
        return name;
    }

    /**
     * @return The component containing the GUI elements
     */
    public Component getComponent() {
        return optionsPanel;
    }

    /**
     * @return The icon for this panel
     */
    public Icon getIcon() {
        return icons.getIcon16();
    }

    /**
     * Rebuilds the controls of this panel from the preferences, using the values stored in the preferences database.
     */
    public void reload() {
        // The panel and the maps are cleared before rebuilding. This keeps controls from an
        // earlier build from being applied again and keeps rows from being duplicated.
        optionsPanel.removeAll();

        stringFields.clear();
        checkBoxes.clear();
        comboBoxes.clear();
        radioGroups.clear();

        // The check runs after the clearing, so when it throws the panel is left empty.
        if(preferenceList == null) {
            throw new NullPointerException("GeneiousPreferences.getPreferences() cannot return null");
        }
        // Controls appear in list order. A dependent preference adds its control preference first
        // and then each of its dependents.
        for (GeneiousPreferences.GeneiousPreference preference : preferenceList) {
            createPreferenceControl(preference);
        }
    }

    /**
     * Returns the unwrapped handle for the preference: a text field, check box, ButtonGroup or
     * combo box. For a dependent preference it returns a List of its dependents' handles, and
     * entries in that list may themselves be lists.
     */
    private Object createPreferenceControl(GeneiousPreferences.GeneiousPreference preference) {
        if (preference instanceof GeneiousPreferences.GeneiousDependentPreference) {
            final GeneiousPreferences.GeneiousDependentPreference dependentPref = (GeneiousPreferences.GeneiousDependentPreference) preference;
            // Only the control preference is barred from being dependent. Dependents may be
            // dependent preferences, and they produce nested lists that setEnabledRecursive walks.
            if(dependentPref.controlPreference instanceof GeneiousPreferences.GeneiousDependentPreference) {
                throw new IllegalArgumentException("control preference for GeneiousDependentPreference cannot be another GeneiousDependentPreference");
            }
            // The control is built first, so its row comes before its dependents and its initial
            // value can decide whether they start enabled.
            Object controlPref = createPreferenceControl(dependentPref.controlPreference);
            boolean enabled = false;
            // Dependents start enabled only if the control's value equals some entry of
            // enableValues. For example, a combo box showing "Fast" with enableValues
            // ["Fast","Auto"] enables them. If enableValues is empty, they start disabled.
            for (Object value : dependentPref.enableValues) {
                if (getComponentValue(controlPref).equals(value)) {
                    enabled = true;
                    break;
                }
            }
            // The handles are collected so the listeners and any enclosing dependent preference
            // can enable or disable the whole group at once.
            final List dependents = new ArrayList();
            for (GeneiousPreferences.GeneiousPreference prefToChange : dependentPref.dependentPreferences) {
                Object component = createPreferenceControl(prefToChange);
                setEnabledRecursive(component, enabled);
                dependents.add(component);
            }
            // Listeners are attached only after every dependent exists, so they act on the
            // complete list.
            addDependencyListeners(controlPref, dependents, dependentPref.enableValues);
            return dependents;
        } else if (preference instanceof GeneiousPreferences.GeneiousStringPreference) {
            GeneiousPreferences.GeneiousStringPreference stringPref = (GeneiousPreferences.GeneiousStringPreference) preference;
            // A value stored under the prefixed key wins. The preference's current value is used
            // only when nothing is stored yet.
            String value = prefs.get(fullKey(preference.getCode()), stringPref.getCurrentValue());

            GTextField field = new GTextField(value, 2);
            optionsPanel.addComponentWithLabel(preference.getName(), wrapProOnly(field, stringPref), true);
            stringFields.put(stringPref, field);
            return field;
        } else if (preference instanceof GeneiousPreferences.GeneiousCheckBoxPreference) {
            GeneiousPreferences.GeneiousCheckBoxPreference checkBoxPref = (GeneiousPreferences.GeneiousCheckBoxPreference) preference;
            boolean value = prefs.getBoolean(fullKey(preference.getCode()), checkBoxPref.getCurrentValue());
            JCheckBox checkBox = new JCheckBox(preference.getName(), value);
            checkBox.setOpaque(false);
            optionsPanel.addComponent(wrapProOnly(checkBox, checkBoxPref), false);
            checkBoxes.put(checkBoxPref, checkBox);
            return checkBox;
        } else if (preference instanceof GeneiousPreferences.GeneiousRadioButtonPreference) {
            GeneiousPreferences.GeneiousRadioButtonPreference radioButtonPref = (GeneiousPreferences.GeneiousRadioButtonPreference) preference;
            String defaultValue = prefs.get(fullKey(preference.getCode()), radioButtonPref.getCurrentValue());
            ButtonGroup buttons = new ButtonGroup();
            // The narrower spacing applies only while this group's buttons are added; it is set
            // back to (2,2) after the loop.
            optionsPanel.setVerticalSpacing(2,0);
            for (String value : (List<String>) (List) radioButtonPref.values) {
                // The button whose text equals the stored value starts selected. If no value
                // matches, the group has no selection, and getComponentValue will later throw for
                // it.
                JRadioButton jRadioButton = new JRadioButton(value, value.equals(defaultValue));
                jRadioButton.setOpaque(false);
                // Only the button for the first value carries the preference name as its label;
                // the rest are added below it without one.
                if(value.equals(radioButtonPref.values.get(0))) {
                    optionsPanel.addComponentWithLabel(preference.getName(), wrapProOnly(jRadioButton, radioButtonPref), false);
                } else {
                    optionsPanel.addComponent(wrapProOnly(jRadioButton, radioButtonPref), false);
                }
                buttons.add(jRadioButton);
            }
            optionsPanel.setVerticalSpacing(2,2);
            radioGroups.put(radioButtonPref, buttons);
            return buttons;
        } else if (preference instanceof GeneiousPreferences.GeneiousComboBoxPreference) {
            GeneiousPreferences.GeneiousComboBoxPreference comboBoxPreference = (GeneiousPreferences.GeneiousComboBoxPreference) preference;
            // Stored values are strings, so setSelectedItem matches the string against the items
            // with equals. A non-editable JComboBox ignores a value that is not among its items
            // and keeps its current selection.
            String defaultValue = prefs.get(fullKey(preference.getCode()), comboBoxPreference.getCurrentValue().toString());
            JComboBox combo = new GComboBox(comboBoxPreference.values.toArray());
            combo.setOpaque(false);
            combo.setSelectedItem(defaultValue);
            optionsPanel.addComponentWithLabel(preference.getName(), wrapProOnly(combo, comboBoxPreference), false);
            comboBoxes.put(comboBoxPreference, combo);
            return combo;
        }
        // Any GeneiousPreference subtype other than the five handled above ends up here.
        throw new IllegalArgumentException("GeneiousPreferences should only contain default GeneiousPreference classes.\n" +
                "GeneiousStringPreference, GeneiousCheckBoxPreference, GeneiousComboBoxPreference,\n" +
                "GeneiousRadioButtonPreference and GeneiousDependentPreference");
    }

    /**
     * The control is disabled and shown with a label beside it only when the preference is
     * pro-only and the licence is not pro. Callers still store and return the unwrapped component,
     * so enabling, listeners and value reads all act on the real control.
     */
    private JComponent wrapProOnly(JComponent component, GeneiousPreferences.GeneiousPreference preference) {
        boolean proOnly = preference.isProOnly() && !License.isProVersion();
        component.setEnabled(!proOnly);
        if(proOnly) {
            GPanel panel = new GPanel(new BorderLayout(5,0));
            panel.add(component, BorderLayout.CENTER);
            GLabel proLabel = new GLabel(License.proOnlyName("").trim(), false);
            proLabel.setEnabled(false);
            panel.add(proLabel, BorderLayout.EAST);
            return panel;
        } else {
            return component;
        }
    }

    /**
     * Listeners are attached according to the control's type. A ButtonGroup is split into its
     * buttons, so each radio button gets its own listener. A control of any other type gets no
     * listener, and its dependents keep their initial state.
     */
    private void addDependencyListeners(Object control, final List dependents, final List enableValues) {
        if(control instanceof JCheckBox) {
            final JCheckBox checkBox = (JCheckBox) control;
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The check box state is compared in string form, so enableValues entries
                    // "true" or "false" match here.
                    setEnabledRecursive(dependents, enableValues.contains(checkBox.isSelected()+""));
                }
            });
        } else if(control instanceof JRadioButton) {
            final JRadioButton radioButton = (JRadioButton) control;
            radioButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only the button that ends up selected updates the dependents.
                    if(radioButton.isSelected()) {
                        setEnabledRecursive(dependents, enableValues.contains(radioButton.getText()));
                    }
                }
            });
        } else if(control instanceof ButtonGroup) {
            ButtonGroup buttonGroup = (ButtonGroup) control;
            for (Enumeration enumeration = buttonGroup.getElements(); enumeration.hasMoreElements();) {
                addDependencyListeners(enumeration.nextElement(), dependents, enableValues);
            }
        } else if(control instanceof JComboBox) {
            JComboBox combo = (JComboBox) control;
            combo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // A combo box fires DESELECTED for the old item and SELECTED for the new one.
                    // Reacting only to SELECTED updates the dependents once per change.
                    if(e.getStateChange() == ItemEvent.SELECTED) {
                        setEnabledRecursive(dependents, enableValues.contains(e.getItem()));
                    }
                }
            });
        } else if(control instanceof JTextField) {
            final JTextField field = (JTextField) control;
            // A caret event fires on every edit and caret move, so the dependents track the text
            // while it is typed.
            field.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    setEnabledRecursive(dependents, enableValues.contains(field.getText()));
                }
            });
        }
    }

    /**
     * Returns a Boolean for check boxes and radio buttons, since both are JToggleButtons. For a
     * group it returns the selected button's text, for a combo box the selected item, and for a
     * text field its text.
     */
    private Object getComponentValue(Object control) {
        if(control instanceof JToggleButton) {
            return ((JToggleButton)control).isSelected();
        } else if(control instanceof ButtonGroup) {
            ButtonGroup buttonGroup = (ButtonGroup) control;
            Enumeration enumeration = buttonGroup.getElements();
            while (enumeration.hasMoreElements()) {
                JRadioButton button = (JRadioButton) enumeration.nextElement();
                if(button.isSelected()) {
                    return button.getText();
                }
            }
            // This is reached when no button in the group is selected, for example when the stored
            // value matches none of the radio values.
            throw new IllegalArgumentException("radio button group doesn't have a selected button");
        } else if(control instanceof JComboBox) {
            JComboBox combo = (JComboBox) control;
            return combo.getSelectedItem();
        } else if(control instanceof JTextField) {
            JTextField field = (JTextField) control;
            return field.getText();
        }
        throw new IllegalArgumentException("unsupported preference component, cannot get value");
    }

    /**
     * Lists and button groups are walked recursively, so nested dependents are toggled at any
     * depth. Objects of other types are ignored.
     */
    private void setEnabledRecursive(Object o, boolean enabled) {
        if(o instanceof JComponent) {
            ((JComponent)o).setEnabled(enabled);
        } else if(o instanceof ButtonGroup) {
            ButtonGroup buttonGroup = (ButtonGroup) o;
            Enumeration enumeration = buttonGroup.getElements();
            while (enumeration.hasMoreElements()) {
                setEnabledRecursive(enumeration.nextElement(), enabled);
            }
        } else if(o instanceof List) {
            for (Object o1 : (List) o) {
                setEnabledRecursive(o1, enabled);
            }
        }
    }

    private void showError(String error) {
        // A null error means setValue accepted the value, so no dialog is shown.
        if(error != null) {
            Dialogs.showMessageDialog(error, "Invalid Preference Value", optionsPanel, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * This method will be called when the preference panel needs to persist changes.
     *
     * @return Whether the values were successfully stored.
     */
    public boolean applyValues() {
        // Each failing preference shows its own dialog, and the loop goes on, so the remaining
        // values are still applied. The result is false if any value failed. HashMap iteration
        // order sets the order in which values are applied and dialogs appear.
        boolean successfullyStored = true;
        for (Map.Entry<GeneiousPreferences.GeneiousStringPreference, JTextField> entry : stringFields.entrySet()) {
            // Pro-only preferences are skipped without a pro licence, which matches their disabled
            // controls.
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            String value = entry.getValue().getText();
            String error = preferences.setValue(code, value);
            if (error != null) {
                showError(error);
                successfullyStored = false;
            } else {
                // The preference object is updated only after setValue accepts the value, so a
                // rejected value leaves the previous current value in place.
                entry.getKey().setCurrentValue(value);
            }
        }
        for (Map.Entry<GeneiousPreferences.GeneiousCheckBoxPreference, JCheckBox> entry : checkBoxes.entrySet()) {
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            boolean value = entry.getValue().isSelected();
            String error = preferences.setValue(code, value);
            if(error != null) {
                showError(error);
                successfullyStored = false;
            } else {
                entry.getKey().setCurrentValue(value);
            }
        }
        for (Map.Entry<GeneiousPreferences.GeneiousRadioButtonPreference, ButtonGroup> entry : radioGroups.entrySet()) {
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            // This throws for a group with no selection, and the exception stops the rest of
            // applyValues.
            String value = getComponentValue(entry.getValue()).toString();
            String error = preferences.setValue(code, value);
            if(error != null) {
                showError(error);
                successfullyStored = false;
            } else {
                entry.getKey().setCurrentValue(value);
            }
        }
        for (Map.Entry<GeneiousPreferences.GeneiousComboBoxPreference, JComboBox> entry : comboBoxes.entrySet()) {
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            // The selected item is converted to a string, the same form that reload and loadValues
            // store and compare.
            String value = getComponentValue(entry.getValue()).toString();
            String error = preferences.setValue(code, value);
            if(error != null) {
                showError(error);
                successfullyStored = false;
            } else {
                entry.getKey().setCurrentValue(value);
            }
        }

        return successfullyStored;
    }

    /**
     * Example: with keyPrefix "view" and raw key "fontSize", the key is "view.fontSize".
     */
    private String fullKey(String rawKey) {
        return keyPrefix + "." + rawKey;
    }
    
    /**
     * This builds the same key form as fullKey, but from a prefix passed in, because loadValues is
     * static and has no keyPrefix.
     */
    private static String scopedKey(String prefix, GeneiousPreferences.GeneiousPreference preference) {
        return prefix + "." + preference.getCode();
    }

    /**
     * Takes a GeneiousPreferences instance and uses {@link GeneiousPreferences#setValue} to update all
     * of them to the values found in the preferences DB.  The DB keys that are checked consist of the <i>prefix</i> and
     * the preference code joined with a period.
     *
     * This will do nothing if the <i>geneiousPreferences</i> parameter is null
     *
     * @param geneiousPreferences The object to update
     * @param prefix (Ideally) unique string that groups the values together in the prefs DB
     */
    public static void loadValues(GeneiousPreferences geneiousPreferences, String prefix) {
        // A null preferences object makes this return without doing anything.
        if(geneiousPreferences == null) {
            return;
        }
        // Pro-only preferences are not loaded without a pro licence, so they keep their current
        // values.
        for (GeneiousPreferences.GeneiousPreference preference : geneiousPreferences.getPreferences()) {
            if(preference.isProOnly() && !License.isProVersion()) {
                continue;
            }
            // Types other than the four are passed over, so a dependent preference's inner
            // preferences are loaded only if they are also listed in getPreferences. Any error
            // string returned by setValue is ignored here.
            if (preference instanceof GeneiousPreferences.GeneiousStringPreference) {
                GeneiousPreferences.GeneiousStringPreference stringPref = (GeneiousPreferences.GeneiousStringPreference) preference;
                String value = prefs.get(scopedKey(prefix, preference), stringPref.getCurrentValue());
                geneiousPreferences.setValue(preference.getCode(), value);
            } else if (preference instanceof GeneiousPreferences.GeneiousCheckBoxPreference) {
                GeneiousPreferences.GeneiousCheckBoxPreference checkBoxPref = (GeneiousPreferences.GeneiousCheckBoxPreference) preference;
                boolean value = prefs.getBoolean(scopedKey(prefix,preference), checkBoxPref.getCurrentValue());
                geneiousPreferences.setValue(preference.getCode(), value);
            } else if (preference instanceof GeneiousPreferences.GeneiousRadioButtonPreference) {
                GeneiousPreferences.GeneiousRadioButtonPreference radioButtonPref = (GeneiousPreferences.GeneiousRadioButtonPreference) preference;
                String value = prefs.get(scopedKey(prefix, preference), radioButtonPref.getCurrentValue());
                geneiousPreferences.setValue(preference.getCode(), value);
            } else if (preference instanceof GeneiousPreferences.GeneiousComboBoxPreference) {
                GeneiousPreferences.GeneiousComboBoxPreference comboBoxPreference = (GeneiousPreferences.GeneiousComboBoxPreference) preference;
                // The fallback is the current value's string form, so the value passed to setValue
                // is always a String.
                String value = prefs.get(scopedKey(prefix,preference), comboBoxPreference.getCurrentValue().toString());
                geneiousPreferences.setValue(preference.getCode(), value);
            }
        }
    }
    
    /**
     * The keys match those read by reload and loadValues, so loadValues called with this panel's
     * prefix reads back what this method writes. Preferences of any other type are not stored.
     */
    private void savePreference(GeneiousPreferences.GeneiousPreference preference) {
        if (preference instanceof GeneiousPreferences.GeneiousStringPreference) {
            GeneiousPreferences.GeneiousStringPreference stringPref = (GeneiousPreferences.GeneiousStringPreference) preference;
            prefs.put(fullKey(preference.getCode()), stringPref.getCurrentValue());
        } else if (preference instanceof GeneiousPreferences.GeneiousCheckBoxPreference) {
            GeneiousPreferences.GeneiousCheckBoxPreference checkBoxPref = (GeneiousPreferences.GeneiousCheckBoxPreference) preference;
            prefs.putBoolean(fullKey(preference.getCode()), checkBoxPref.getCurrentValue());
        } else if (preference instanceof GeneiousPreferences.GeneiousRadioButtonPreference) {
            GeneiousPreferences.GeneiousRadioButtonPreference radioButtonPref = (GeneiousPreferences.GeneiousRadioButtonPreference) preference;
            prefs.put(fullKey(preference.getCode()), radioButtonPref.getCurrentValue());
        } else if (preference instanceof GeneiousPreferences.GeneiousComboBoxPreference) {
            GeneiousPreferences.GeneiousComboBoxPreference comboBoxPreference = (GeneiousPreferences.GeneiousComboBoxPreference) preference;
            prefs.put(fullKey(preference.getCode()), comboBoxPreference.getCurrentValue().toString());
        }
    }
}
