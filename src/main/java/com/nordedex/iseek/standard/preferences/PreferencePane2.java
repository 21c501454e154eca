/*
 * Turns a GeneiousPreferences list into Swing controls on an OptionsPanel and keeps the values in
 * sync with the java.util.prefs user node, stored under keys of the form keyPrefix.code. The
 * constructor attaches a change listener to each preference, including the parts of dependent
 * preferences, so a changed current value is written to the user node. load() rebuilds every
 * control, taking each initial value from the user node and falling back to the preference's
 * current value, and records each control in a per-type map. isValid() reads those maps, passes
 * each control's value to GeneiousPreferences.setValue and, on success, updates the preference's
 * current value, so load must run before isValid. The static importFromUserPreferences copies
 * stored values into a GeneiousPreferences without building any UI.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousCheckBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousComboBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousDependentPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousRadioButtonPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference;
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

public class PreferencePane2 implements PreferencePane {

    /**
     * Every pane shares the node of this class's package, so keyPrefix is the only thing keeping
     * one pane's keys apart from another's.
     */
    private static Preferences userPreferences(){
        return Preferences.userNodeForPackage(PreferencePane2.class);
    }
    private String title;
    private String keyPrefix;

    /**
     * What components are associated with each preference.
     */
        Map<GeneiousStringPreference, JTextField> textFields = new HashMap<GeneiousStringPreference, JTextField>();
        /**
         * These maps link each preference to its control. buildControl fills them, load clears
         * them and isValid reads them. They hold the raw controls, not the pro-only wrapper
         * panels.
         */
        Map<GeneiousCheckBoxPreference, JCheckBox> checkBoxes = new HashMap<GeneiousCheckBoxPreference, JCheckBox>();
        Map<GeneiousRadioButtonPreference, ButtonGroup> radioGroups = new HashMap<GeneiousRadioButtonPreference, ButtonGroup>();
        Map<GeneiousComboBoxPreference, JComboBox> comboBoxes = new HashMap<GeneiousComboBoxPreference, JComboBox>();

        private OptionsPanel optionsPanel = new OptionsPanel(true, false);
        private Icons icons;
        /**
         * Set in the constructor and replaced by reload; load builds controls from whatever array
         * is held here.
         */
        private GeneiousPreferences.GeneiousPreference[] preferenceList;
        private GeneiousPreferences preferences;

    public PreferencePane2(String title, String keyPrefix, GeneiousPreferences preferences, Icons icons) {
        this.title = title;
        this.keyPrefix = keyPrefix;
        // A null icons argument is swapped for an Icons with no image, so getIcon never
        // dereferences null.
        this.icons = icons==null ? new Icons((Icon) null) : icons;
        this.preferences = preferences;

        // Listeners go on the parts of a dependent preference rather than the dependent itself,
        // because savePreference writes nothing for a dependent preference.
        preferenceList = preferences.getPreferences();
        // listen on every preference, including those inside dependent preferences,
        // so that modifications get saved into the user prefs
        for(GeneiousPreference preference : preferenceList) {
            if(preference instanceof GeneiousPreferences.GeneiousDependentPreference) {
                GeneiousPreferences.GeneiousDependentPreference dependent = (GeneiousPreferences.GeneiousDependentPreference)preference;
                listenForChanges(dependent.controlPreference);
                for(GeneiousPreference dependentPref : dependent.dependentPreferences) {
                    listenForChanges(dependentPref);
                }
            }
            else {
                listenForChanges(preference);
            }
        }
    }

    private void listenForChanges(GeneiousPreference preference) {
        // Each call registers one more listener that saves this preference's current value.
        // Nothing in this class removes them.
        preference.addChangelistener(() -> savePreference(preference));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public javax.swing.Icon getIcon() {
        return icons.getIcon16();
    }

    @Override
    public void load() {
        // Clearing the panel and maps first means a repeated load leaves no duplicate rows and no
        // stale controls for isValid to commit.
        optionsPanel.removeAll();
        textFields.clear();
        checkBoxes.clear();
        comboBoxes.clear();
        radioGroups.clear();

        // The null check comes after clearing, so a failing load leaves an empty panel.
        if(preferenceList == null) {
            throw new NullPointerException("GeneiousPreferences.getPreferences() cannot return null");
        }

        for(GeneiousPreference preference : preferenceList) {
            buildControl(preference);
        }
    }

    /**
     * Creates and adds the control for one preference and returns a handle for it: a text field,
     * check box, ButtonGroup or combo box, or, for a dependent preference, a List of its
     * dependents' handles. These are exactly the shapes that getControlValue, setControlEnabled
     * and bindDependents accept.
     */
    private Object buildControl(GeneiousPreference preference) {
        Preferences prefs = userPreferences();

        //this recurses into other preferences when it encounters GeneiousDependentPreference
        if(preference instanceof GeneiousDependentPreference) {
            GeneiousDependentPreference dependent = (GeneiousDependentPreference)preference;
            // A dependent control would come back as a List, which getControlValue cannot read, so
            // nesting is rejected up front.
            if(dependent.controlPreference instanceof GeneiousDependentPreference) {
                throw new IllegalArgumentException("control preference for GeneiousDependentPreference cannot be another GeneiousDependentPreference");
            }
            // The control is built before its dependents, so it appears above them in the panel.
            Object controlValue = buildControl(dependent.controlPreference);

            boolean enabled = false;
            for(Object enableValue : dependent.enableValues) {
                // Compares the control's value in string form with each enable value. For example,
                // a ticked check box gives Boolean true, which becomes "true", so enableValues
                // ["true"] enables the dependents.
                if(getControlValue(controlValue).toString().equals(enableValue)) {
                    enabled = true;
                    break;
                }
            }

            List<Object> dependents = new ArrayList<Object>();
            for(GeneiousPreference dependentPref : dependent.dependentPreferences) {
                Object control = buildControl(dependentPref);
                // The dependents' initial enabled state follows the stored control value;
                // bindDependents keeps it in step after that.
                setControlEnabled(control, enabled);
                dependents.add(control);
            }

            bindDependents(controlValue, dependents, dependent.enableValues);
            // Returning the list lets setControlEnabled later toggle all of these dependents
            // together.
            return dependents;
        }
        //base cases
        if(preference instanceof GeneiousStringPreference) {
            final GeneiousStringPreference stringPreference = (GeneiousStringPreference)preference;
            // A stored value wins, and the preference's current value is only the default for a
            // missing key.
            String stored = prefs.get(prefixedKey(preference.getCode()), stringPreference.getCurrentValue());
            final GTextField field = new GTextField(stored, 2);
            // The wrapped component goes into the panel, but the map keeps the bare field, so
            // isValid reads the field directly.
            optionsPanel.addComponentWithLabel(preference.getName(), wrapIfProOnly(field, stringPreference), true);
            textFields.put(stringPreference, field);
            return field;
        }
        else if(preference instanceof GeneiousCheckBoxPreference) {
            final GeneiousCheckBoxPreference checkBoxPreference = (GeneiousCheckBoxPreference)preference;
            boolean selected = prefs.getBoolean(prefixedKey(preference.getCode()), checkBoxPreference.getCurrentValue());
            final JCheckBox box = new JCheckBox(preference.getName(), selected);
            box.setOpaque(false);
            optionsPanel.addComponent(wrapIfProOnly(box, checkBoxPreference), false);
            checkBoxes.put(checkBoxPreference, box);
            return box;
        }
        else if(preference instanceof GeneiousRadioButtonPreference) {
            final GeneiousRadioButtonPreference radioPreference = (GeneiousRadioButtonPreference)preference;
            // The stored option selects the matching button. If it matches no option, no button is
            // selected and getControlValue will throw for this group.
            String stored = prefs.get(prefixedKey(preference.getCode()), radioPreference.getCurrentValue());

            ButtonGroup group = new ButtonGroup();

            // A different vertical spacing is used while the buttons are added, then set back
            // afterwards so later rows keep the normal spacing.
            optionsPanel.setVerticalSpacing(2, 0);
            for(final String option : radioPreference.values) {
                final JRadioButton button = new JRadioButton(option, option.equals(stored));
                button.setOpaque(false);
                // Only the button whose text equals the first option gets the preference name as a
                // label, so the buttons read as one labelled block.
                if(option.equals(radioPreference.values.get(0))) {
                    optionsPanel.addComponentWithLabel(preference.getName(), wrapIfProOnly(button, radioPreference), false);
                }
                else {
                    optionsPanel.addComponent(wrapIfProOnly(button, radioPreference), false);
                }
                group.add(button);
            }
            optionsPanel.setVerticalSpacing(2, 2);
            radioGroups.put(radioPreference, group);

            return group;
        }
        else if(preference instanceof GeneiousComboBoxPreference) {
            final GeneiousComboBoxPreference comboPreference = (GeneiousComboBoxPreference)preference;
            // The stored value is kept as a string, so the combo box selects the item that
            // setSelectedItem finds equal to that string.
            String stored = prefs.get(prefixedKey(preference.getCode()), comboPreference.getCurrentValue().toString());

            final JComboBox box = new GComboBox(comboPreference.values.toArray());
            box.setOpaque(false);
            box.setSelectedItem(stored);
            optionsPanel.addComponentWithLabel(preference.getName(), wrapIfProOnly(box, comboPreference), false);
            comboBoxes.put(comboPreference, box);

            return box;
        }
        else {
            // Any other preference type cannot be rendered, so load fails here rather than
            // silently dropping it.
            throw new IllegalArgumentException("GeneiousPreferences should only contain default GeneiousPreference classes.\n"+
                    "GeneiousStringPreference, GeneiousCheckBoxPreference, GeneiousComboBoxPreference,\n" +
                    "GeneiousRadioButtonPreference and GeneiousDependentPreference");
        }
    }

    /**
     * A preference counts as pro-only only when it is marked pro-only and the licence is not pro.
     * In that case the control is disabled and placed in a panel with a disabled label from
     * License.proOnlyName on its right. Otherwise the control is returned as it is.
     */
    private JComponent wrapIfProOnly(JComponent component, GeneiousPreference preference) {
        boolean proOnly = preference.isProOnly() && !License.isProVersion();
        component.setEnabled(!proOnly);
        if(proOnly) {
            GPanel panel = new GPanel(new BorderLayout(5, 0));
            panel.add(component, BorderLayout.CENTER);
            GLabel label = new GLabel(License.proOnlyName("").trim(), false);
            label.setEnabled(false);
            panel.add(label, BorderLayout.EAST);
            return panel;
        }
        return component;
    }

    /**
     * Adds a listener to the control that re-enables or disables the dependents whenever its value
     * changes, testing the new value against enableValues. Types other than those listed get no
     * listener.
     */
    private void bindDependents(final Object control, final List dependents, final List enableValues) {
        if(control instanceof JCheckBox) {
            final JCheckBox checkBox = (JCheckBox)control;
            checkBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The boolean is turned into "true" or "false" so it can match string enable
                    // values.
                    setControlEnabled(dependents, enableValues.contains(""+checkBox.isSelected()));
                }
            });
        }
        else if(control instanceof JRadioButton) {
            final JRadioButton button = (JRadioButton)control;
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts only when the clicked button ends up selected, using that button's text
                    // as the value.
                    if(button.isSelected()) {
                        setControlEnabled(dependents, enableValues.contains(button.getText()));
                    }
                }
            });
        }
        else if(control instanceof ButtonGroup) {
            // A ButtonGroup is bound through each of its buttons, so selecting any option
            // re-evaluates the dependents.
            for(Enumeration buttons = ((ButtonGroup)control).getElements(); buttons.hasMoreElements();) {
                //recurse
                bindDependents(buttons.nextElement(), dependents, enableValues);
            }
        }
        else if(control instanceof JComboBox) {
            ((JComboBox)control).addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // A selection change fires DESELECTED for the old item and SELECTED for the
                    // new one. Only the new item decides, and it is matched as the item object
                    // itself, not its string.
                    if(e.getStateChange() == ItemEvent.SELECTED) {
                        setControlEnabled(dependents, enableValues.contains(e.getItem()));
                    }
                }
            });
        }
        else if(control instanceof JTextField) {
            final JTextField field = (JTextField)control;
            // Caret events fire on every edit and caret move, so the dependents follow the text as
            // it is typed.
            field.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    setControlEnabled(dependents, enableValues.contains(field.getText()));
                }
            });
        }
    }

    /**
     * Reads the current value from any handle that buildControl returns, except a List.
     */
    private Object getControlValue(Object control) {
        if(control instanceof JToggleButton) {
            // JToggleButton covers both check boxes and radio buttons, and the result is a
            // Boolean.
            return ((JToggleButton)control).isSelected();
        }
        else if(control instanceof ButtonGroup) {
            for(Enumeration buttons = ((ButtonGroup)control).getElements(); buttons.hasMoreElements();) {
                JRadioButton button = (JRadioButton)buttons.nextElement();
                if(button.isSelected()) {
                    return button.getText();
                }
            }
            // A group with no selected button has no value; this happens when the stored option
            // matched none of the buttons.
            throw new IllegalArgumentException("radio button group doesn't have a selected button");
        }
        else if(control instanceof JComboBox) {
            return ((JComboBox)control).getSelectedItem();
        }
        else if(control instanceof JTextField) {
            return ((JTextField)control).getText();
        }
        throw new IllegalArgumentException("unsupported preference component, cannot get value");
    }

    /**
     * Walks ButtonGroups and Lists down to single components. Anything else is ignored, with no
     * error.
     */
    private void setControlEnabled(Object control, boolean enabled) {
        if(control instanceof JComponent) {
            ((JComponent) control).setEnabled(enabled);
        }
        else if(control instanceof ButtonGroup) {
            for(Enumeration buttons = ((ButtonGroup)control).getElements(); buttons.hasMoreElements();) {
                //recurse
                setControlEnabled(buttons.nextElement(), enabled);
            }
        }
        else if(control instanceof List) {
            for(Object item : (List)control) {
                setControlEnabled(item, enabled);
            }
        }
    }

    /**
     * A null message shows nothing, and the dialog is parented to this pane's panel.
     */
    private void showInvalidValueError(String message) {
        if(message != null) {
            Dialogs.showMessageDialog(message, "Invalid Preference Value", this.optionsPanel, Dialogs.DialogIcon.INFORMATION);
        }
    }

    @Override
    public boolean isValid() {
        // Commits every control and does not stop at the first error: each rejected value shows
        // its own dialog and makes the result false. Values that are accepted are committed even
        // when another value fails.
        boolean valid = true;

        for (Map.Entry<GeneiousStringPreference, JTextField> entry : textFields.entrySet()) {
            // Pro-only preferences are skipped when the licence is not pro, so their disabled
            // controls never overwrite the stored value.
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }

            String prefKey = entry.getKey().getCode();
            String value = entry.getValue().getText();
            // setValue returns an error message, or null when the value is accepted.
            String errorMessage = preferences.setValue(prefKey, value);
            if(errorMessage != null) {
                showInvalidValueError(errorMessage);
                valid = false;
            }
            else {
                entry.getKey().setCurrentValue(value);
            }
        }

        for (Map.Entry<GeneiousCheckBoxPreference, JCheckBox> entry : checkBoxes.entrySet()) {
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }

            String prefKey = entry.getKey().getCode();
            boolean value = entry.getValue().isSelected();
            String errorMessage = preferences.setValue(prefKey, value);
            if(errorMessage != null) {
                showInvalidValueError(errorMessage);
                valid = false;
            }
            else {
                entry.getKey().setCurrentValue(value);
            }
        }

        for (Map.Entry<GeneiousRadioButtonPreference, ButtonGroup> entry : radioGroups.entrySet()) {
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }

            String prefKey = entry.getKey().getCode();
            // For a group with no selected button, getControlValue throws here instead of
            // returning an error message.
            String value = getControlValue(entry.getValue()).toString();
            String errorMessage = preferences.setValue(prefKey, value);
            if(errorMessage != null) {
                showInvalidValueError(errorMessage);
                valid = false;
            }
            else {
                entry.getKey().setCurrentValue(value);
            }
        }

        for (Map.Entry<GeneiousComboBoxPreference, JComboBox> entry : comboBoxes.entrySet()) {
            if(entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }

            String prefKey = entry.getKey().getCode();
            // The combo value is committed in string form, using toString of the selected item.
            String value = getControlValue(entry.getValue()).toString();

            String errorMessage = preferences.setValue(prefKey, value);
            if(errorMessage != null) {
                showInvalidValueError(errorMessage);
                valid = false;
            }
            else {
                entry.getKey().setCurrentValue(value);
            }
        }



        return valid;
    }

    /**
     * For example, keyPrefix "proxy" and code "host" give the key "proxy.host".
     */
    private String prefixedKey(String code) {
        return keyPrefix+"."+code;
    }

    /**
     * Static form of prefixedKey for the static import path. Both must build the same key, or
     * imported values will not line up with saved ones.
     */
    private static String keyFor(String prefix, GeneiousPreference preference) {
        return prefix+"."+preference.getCode();
    }

    /**
     * Pushes the stored values back into the preferences, refreshes the cached list and adds a
     * save listener to each top-level preference. It does not rebuild the controls; load does
     * that.
     */
    public void reload() {
        importFromUserPreferences(preferences, this.keyPrefix);
        preferenceList = preferences.getPreferences();
        for(final GeneiousPreference preference : preferenceList) {
            preference.addChangelistener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    savePreference(preference);
                }
            });
        }
    }

    /**
     * Needs no pane instance, and a null preferences argument does nothing. The pro-only check
     * here applies to top-level entries, and importPreference does not repeat it for the parts of
     * a dependent preference.
     */
    public static void importFromUserPreferences(GeneiousPreferences preferences, String keyPrefix) {
        if(preferences == null) {
            return;
        }
        Preferences userPrefs = userPreferences();

        for(GeneiousPreference preference : preferences.getPreferences()) {
            if(preference.isProOnly() && !License.isProVersion()) {
                continue;
            }
            importPreference(preferences, preference, userPrefs, keyPrefix);
        }
    }
    /**
     * Reads each stored value, using the current value as the default, and hands it to setValue.
     * Any error message that setValue returns is ignored. Dependent preferences recurse into their
     * control and dependents, and other types are skipped.
     */
    private static void importPreference(GeneiousPreferences preferences, GeneiousPreference preference, Preferences userPrefs, String prefix) {
        if(preference instanceof GeneiousStringPreference) {
            final GeneiousStringPreference stringPreference = (GeneiousStringPreference)preference;
            String value = userPrefs.get(keyFor(prefix, preference), stringPreference.getCurrentValue());
            preferences.setValue(preference.getCode(), value);

        }
        else if(preference instanceof GeneiousCheckBoxPreference) {
            final GeneiousCheckBoxPreference checkBoxPreference = (GeneiousCheckBoxPreference)preference;
            boolean value = userPrefs.getBoolean(keyFor(prefix, preference), checkBoxPreference.getCurrentValue());
            preferences.setValue(preference.getCode(), value);
        }
        else if(preference instanceof GeneiousRadioButtonPreference) {
            final GeneiousRadioButtonPreference radioPreference = (GeneiousRadioButtonPreference)preference;
            String value = userPrefs.get(keyFor(prefix, preference), radioPreference.getCurrentValue());
            preferences.setValue(preference.getCode(), value);
        }
        else if(preference instanceof GeneiousComboBoxPreference) {
            final GeneiousComboBoxPreference comboPreference = (GeneiousComboBoxPreference)preference;
            String value = userPrefs.get(keyFor(prefix, preference), comboPreference.getCurrentValue().toString());
            preferences.setValue(preference.getCode(), value);
        }
        else if(preference instanceof GeneiousDependentPreference) {
            GeneiousDependentPreference dependent = (GeneiousDependentPreference)preference;
            importPreference(preferences, dependent.controlPreference, userPrefs, prefix);
            for(GeneiousPreference dependentPref : dependent.dependentPreferences) {
                importPreference(preferences, dependentPref, userPrefs, prefix);
            }
        }
    }
    /**
     * Writes the preference's current value under its prefixed key. Dependent and unknown types
     * write nothing, which is why the constructor listens on their parts instead.
     */
    private void savePreference(GeneiousPreference preference) {
        Preferences prefs = userPreferences();
        if(preference instanceof GeneiousStringPreference) {
            final GeneiousStringPreference stringPreference = (GeneiousStringPreference)preference;
            prefs.put(prefixedKey(preference.getCode()), stringPreference.getCurrentValue());
        }
        else if(preference instanceof GeneiousCheckBoxPreference) {
            final GeneiousCheckBoxPreference checkBoxPreference = (GeneiousCheckBoxPreference)preference;
            prefs.putBoolean(prefixedKey(preference.getCode()), checkBoxPreference.getCurrentValue());
        }
        else if(preference instanceof GeneiousRadioButtonPreference) {
            final GeneiousRadioButtonPreference radioPreference = (GeneiousRadioButtonPreference)preference;
            prefs.put(prefixedKey(preference.getCode()), radioPreference.getCurrentValue());
        }
        else if(preference instanceof GeneiousComboBoxPreference) {
            final GeneiousComboBoxPreference comboPreference = (GeneiousComboBoxPreference)preference;
            prefs.put(prefixedKey(preference.getCode()), comboPreference.getCurrentValue().toString());
        }
    }
}
