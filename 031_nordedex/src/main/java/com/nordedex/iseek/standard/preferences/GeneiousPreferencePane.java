/*
 * Builds a Swing form for the preferences of one GeneiousPreferences set and keeps their values in
 * a shared java.util.prefs store. build turns each preference into a text field, check box, radio
 * group or combo box, seeded from the store with the preference's current value as fallback, and
 * records each widget in a map keyed by its preference. save reads those maps back into
 * GeneiousPreferences.setValue and updates accepted current values. Change listeners registered in
 * the constructor write current values back to the store, and the static importValues reads stored
 * values into a preference set without building a form.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;
import com.nordedex.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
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
import java.util.Set;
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

public class GeneiousPreferencePane implements PreferencePane {
    private String title;
    private GeneiousPreferences preferences;
    private GeneiousPreferences.GeneiousPreference[] preferenceList;

    /**
     * Each map goes from a preference object to the widget build made for it (GTextField,
     * JCheckBox, ButtonGroup, JComboBox); build clears and refills them and save walks them, so
     * save only sees widgets from the latest build.
     */
    public Map textFields = new HashMap();
    public Map checkBoxes = new HashMap();
    public Map radioGroups = new HashMap();
    public Map comboBoxes = new HashMap();

    /**
     * Holds every built widget; build empties it rather than replacing it, so getComponent returns
     * the same panel across rebuilds.
     */
    private OptionsPanel optionsPanel = new OptionsPanel(true, false);
    /**
     * One node for this package, shared by every pane and by importValues; keyPrefix is what keeps
     * panes' keys apart, e.g. prefix "align" and code "gap" give the key "align.gap".
     */
    private static Preferences prefs = Preferences.userNodeForPackage(GeneiousPreferencePane.class);
    private String keyPrefix;

    private Icons icons;

    public GeneiousPreferencePane(String title, String keyPrefix, GeneiousPreferences preferences, Icons icons) {
        this.title = title;
        this.keyPrefix = keyPrefix;
        // A null icons argument is replaced with an Icons built from null, so getIcon never reads
        // a null field.
        if (icons == null) {
            icons = new Icons(null);
        }
        this.icons = icons;
        this.preferences = preferences;
        // The array is fetched once here; each later build reuses it rather than calling
        // getPreferences again.
        preferenceList = preferences.getPreferences();

        for (final GeneiousPreferences.GeneiousPreference preference : preferenceList) {
            // Each listener writes that preference's current value to the store whenever the
            // preference notifies its listeners; nothing else in this class writes to the store.
            preference.addChangelistener(new SimpleListener() {
                public void objectChanged() {
                    persistPreference(preference);
                }
            });
        }

    }

    public String getTitle() {
        return title;
    }

    public Component getComponent() {
        return optionsPanel;
    }

    public Icon getIcon() {
        return icons.getIcon16();
    }

    public void build() {
        // Clearing the panel and maps first lets build run again without duplicated widgets or
        // stale entries left for save.
        optionsPanel.removeAll();

        textFields.clear();
        checkBoxes.clear();
        comboBoxes.clear();
        radioGroups.clear();

        if (preferenceList == null) {
            throw new NullPointerException("GeneiousPreferences.getPreferences() cannot return null");
        }
        for (GeneiousPreferences.GeneiousPreference preference : preferenceList) {
            addPreference(preference);
        }
    }

    /**
     * Adds the widgets for one preference to optionsPanel in list order and returns what holds its
     * value: the widget itself, a ButtonGroup for radio preferences, or for a dependent preference
     * a List of its dependents' results. Any kind other than the five handled throws
     * IllegalArgumentException.
     */
    private Object addPreference(GeneiousPreferences.GeneiousPreference preference) {
        if (preference instanceof GeneiousPreferences.GeneiousDependentPreference) {
            final GeneiousPreferences.GeneiousDependentPreference depPref = (GeneiousPreferences.GeneiousDependentPreference) preference;
            // The control must be a plain preference, though the dependents may themselves be
            // dependent preferences, which nests a List inside the List.
            if (depPref.controlPreference instanceof GeneiousPreferences.GeneiousDependentPreference) {
                throw new IllegalArgumentException("control preference for GeneiousDependentPreference cannot be another GeneiousDependentPreference");
            }
            // The control is added before its dependents, so it appears above them, and the object
            // returned here is the one the listeners watch.
            Object x = addPreference(depPref.controlPreference);
            boolean enabled = false;
            // The dependents start enabled only if the control's current value equals one of
            // enableValues; getValue yields a Boolean for a check box, the selected text for a
            // radio group and the selected item for a combo box.
            for (Object val : (depPref.enableValues)) {
                if (getValue(x).equals(val)) {
                    enabled = true;
                    break;
                }
            }

            // setComponentEnabled walks Lists, groups and components, so collecting the
            // dependents' results here lets one call toggle all of them later.
            final List finalDependentComponents = new ArrayList();
            for (GeneiousPreferences.GeneiousPreference p : depPref.dependentPreferences) {
                Object dependentComponent = addPreference(p);
                setComponentEnabled(dependentComponent, enabled);
                finalDependentComponents.add(dependentComponent);
            }

            // Bound after the dependents exist so the listeners can reach them; returning only the
            // dependents means an outer caller toggling this result leaves the control itself
            // untouched.
            bindListeners(x, finalDependentComponents, depPref.enableValues);
            return finalDependentComponents;
        } else if (preference instanceof GeneiousPreferences.GeneiousStringPreference) {
            GeneiousPreferences.GeneiousStringPreference stringPref = (GeneiousPreferences.GeneiousStringPreference)preference;
            // The stored value wins; getCurrentValue is only the fallback when the key is absent.
            String val = prefs.get(prefixedKey(preference.getCode()), stringPref.getCurrentValue());
            GTextField field = new GTextField(val, 2);
            // Text fields, radio groups and combo boxes get the preference name as a side label,
            // while a check box carries the name as its own text.
            optionsPanel.addComponentWithLabel(preference.getName(), wrapProOnly(field, stringPref), true);
            // The map keeps the bare field, not the pro-only wrapper, so save reads the text
            // directly from the field.
            textFields.put(stringPref, field);
            return field;
        } else if (preference instanceof GeneiousPreferences.GeneiousCheckBoxPreference) {
            GeneiousPreferences.GeneiousCheckBoxPreference checkPref = (GeneiousPreferences.GeneiousCheckBoxPreference) preference;
            boolean val = prefs.getBoolean(prefixedKey(preference.getCode()), checkPref.getCurrentValue());
            JCheckBox checkBox = new JCheckBox(preference.getName(), val);
            checkBox.setOpaque(false);
            optionsPanel.addComponent(wrapProOnly(checkBox, checkPref), false);
            checkBoxes.put(checkPref, checkBox);
            return checkBox;
        } else if (preference instanceof GeneiousPreferences.GeneiousRadioButtonPreference) {
            GeneiousPreferences.GeneiousRadioButtonPreference radioPref = (GeneiousPreferences.GeneiousRadioButtonPreference) preference;
            // A stored value that is not among radioPref.values leaves every button unselected,
            // and getValue on this group then throws.
            String val = prefs.get(prefixedKey(preference.getCode()), radioPref.getCurrentValue());

            ButtonGroup group = new ButtonGroup();

            optionsPanel.addSpacing(0);

            // Each button's text is its value, which is what getValue later returns and what save
            // stores.
            for (String value : (List<String>) (List) radioPref.values) {
                JRadioButton button = new JRadioButton(value, value.equals(val));
                button.setOpaque(false);
                // Only the button whose text equals the first value carries the preference name as
                // a label; the rest line up beneath it.
                if (value.equals(radioPref.values.get(0))) {
                    optionsPanel.addComponentWithLabel(preference.getName(), wrapProOnly(button, radioPref), false);
                } else {
                    optionsPanel.addComponent(wrapProOnly(button, radioPref), false);
                }
                group.add(button);
            }

            optionsPanel.addSpacing(2);

            radioGroups.put(radioPref, group);
            return group;
        } else if (preference instanceof GeneiousPreferences.GeneiousComboBoxPreference) {
            final GeneiousPreferences.GeneiousComboBoxPreference comboPref = (GeneiousPreferences.GeneiousComboBoxPreference) preference;
            // The default is turned into text, so setSelectedItem matches it against the items by
            // equals; if no item equals it, a non-editable combo box keeps its initial selection.
            String val = prefs.get(prefixedKey(preference.getCode()), comboPref.getCurrentValue().toString());


            JComboBox comboBox = new JComboBox(comboPref.values.toArray());
            comboBox.setOpaque(false);
            comboBox.setSelectedItem(val);
            optionsPanel.addComponentWithLabel(preference.getName(), wrapProOnly(comboBox, comboPref), false);
            comboBoxes.put(comboPref, comboBox);
            return comboBox;

        } else {
            throw new IllegalArgumentException("GeneiousPreferences should only contain default GeneiousPreference classes.\n" +
                    "GeneiousStringPreference, GeneiousCheckBoxPreference, GeneiousComboBoxPreference,\n" +
                    "GeneiousRadioButtonPreference and GeneiousDependentPreference");
        }
    }

    /**
     * For a pro-only preference without a pro licence, the widget is disabled and placed in a
     * panel with a disabled label on its right, built from License.proOnlyName(""). Otherwise the
     * widget is returned unchanged. Callers add the result to the panel but keep the bare widget
     * for reading values.
     */
    private JComponent wrapProOnly(JComponent component, GeneiousPreferences.GeneiousPreference preference) {
        boolean useButton = preference.isProOnly() && !License.isProVersion();
        component.setEnabled(!useButton);

        GPanel panel;
        if (useButton) {
            panel = new GPanel(new BorderLayout(5, 0));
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
     * Attaches a listener to the control's widget that enables or disables all dependents when its
     * value changes. Check boxes compare the text "true" or "false" against enableValues. Radio
     * buttons react only when they become selected and compare their text. Combo boxes compare the
     * newly selected item, and text fields compare their text on every caret update. A ButtonGroup
     * recurses into its buttons, and any other object gets no listener.
     */
    private void bindListeners(Object componentOfInterest, final List dependentComponents, final List enableValues) {
        if (componentOfInterest instanceof JCheckBox) {
            final JCheckBox checkBox = (JCheckBox) componentOfInterest;
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setComponentEnabled(dependentComponents, enableValues.contains("" + checkBox.isSelected()));
                }
            });
        } else if (componentOfInterest instanceof JRadioButton) {
            final JRadioButton button = (JRadioButton) componentOfInterest;
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (button.isSelected()) {
                        setComponentEnabled(dependentComponents, enableValues.contains(button.getText()));
                    }
                }
            });
        } else if (componentOfInterest instanceof ButtonGroup) {
            ButtonGroup group = (ButtonGroup) componentOfInterest;
            Enumeration buttons = group.getElements();
            while (buttons.hasMoreElements()) {
                Object button = buttons.nextElement();
                bindListeners(button, dependentComponents, enableValues);
            }
        } else if (componentOfInterest instanceof JComboBox) {
            final JComboBox comboBox = (JComboBox) componentOfInterest;
            comboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // A change fires DESELECTED for the old item and SELECTED for the new one;
                    // acting only on SELECTED makes the state follow the newly chosen item.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        setComponentEnabled(dependentComponents, enableValues.contains(e.getItem()));
                    }
                }
            });
        } else if (componentOfInterest instanceof JTextField) {
            final JTextField textField = (JTextField) componentOfInterest;
            textField.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    setComponentEnabled(dependentComponents, enableValues.contains(textField.getText()));
                }
            });
        }
    }

    /**
     * JToggleButton covers both check and radio buttons and gives a Boolean. A group gives its
     * selected button's text, a combo box its selected item, and a text field its text. Anything
     * else throws.
     */
    private Object getValue(Object componentOfInterest) {
        if (componentOfInterest instanceof JToggleButton) {
            return ((JToggleButton) componentOfInterest).isSelected();
        } else if (componentOfInterest instanceof ButtonGroup) {
            ButtonGroup group = (ButtonGroup) componentOfInterest;
            Enumeration buttons = group.getElements();
            while (buttons.hasMoreElements()) {
                // The cast to JRadioButton holds for the groups built in addPreference, which
                // contain only radio buttons.
                JRadioButton button = (JRadioButton) buttons.nextElement();
                if (button.isSelected()) {
                    return button.getText();
                }
            }
            throw new IllegalArgumentException("radio button group doesn't have a selected button");
        } else if (componentOfInterest instanceof JComboBox) {
            return ((JComboBox) componentOfInterest).getSelectedItem();
        } else if (componentOfInterest instanceof JTextField) {
            return ((JTextField) componentOfInterest).getText();
        }
        else {
            throw new IllegalArgumentException("unsupported preference component, cannot get value");
        }
    }

    /**
     * Recurses through ButtonGroups and Lists down to JComponents, so the nested results of
     * addPreference can be toggled in one call; objects of other types are ignored.
     */
    private void setComponentEnabled(Object componentOfInterest, boolean enabled) {
        if (componentOfInterest instanceof JComponent) {
            ((JComponent) componentOfInterest).setEnabled(enabled);
        } else if (componentOfInterest instanceof ButtonGroup) {
            ButtonGroup group = (ButtonGroup) componentOfInterest;
            Enumeration buttons = group.getElements();
            while (buttons.hasMoreElements()) {
                setComponentEnabled(buttons.nextElement(), enabled);
            }
        } else if (componentOfInterest instanceof List) {
            List list = (List) componentOfInterest;
            for (Object obj : list) {
                setComponentEnabled(obj, enabled);
            }
        }
    }

    /**
     * A null message is ignored, so callers can pass setValue's result straight through.
     */
    private void showError(String error) {
        if (error != null) {
            Dialogs.showMessageDialog(optionsPanel, error, "Invalid Preference Value", 1);
        }
    }

    /**
     * Pushes each widget's value into the preferences through setValue, which returns an error
     * message or null. An error is shown in a dialog and makes the result false, but the remaining
     * entries are still processed. Accepted values become the preference's current value. Pro-only
     * preferences are skipped without a pro licence. Because the maps are HashMaps, errors within
     * one kind appear in no fixed order.
     */
    public boolean save() {

        boolean ret = true;
        for (Map.Entry entry : (Set<Map.Entry>) textFields.entrySet()) {
            GeneiousPreferences.GeneiousStringPreference pref = (GeneiousPreferences.GeneiousStringPreference) entry.getKey();
            if (pref.isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = pref.getCode();
            String value = ((JTextField) entry.getValue()).getText();
            String error = preferences.setValue(code, value);
            if (error != null) {
                showError(error);
                ret = false;
            } else {
                pref.setCurrentValue(value);
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) checkBoxes.entrySet()) {
            GeneiousPreferences.GeneiousCheckBoxPreference pref = (GeneiousPreferences.GeneiousCheckBoxPreference) entry.getKey();
            if (pref.isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = pref.getCode();
            boolean value = ((JCheckBox) entry.getValue()).isSelected();
            String error = preferences.setValue(code, value);
            if (error != null) {
                showError(error);
                ret = false;
            } else {
                pref.setCurrentValue(value);
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) radioGroups.entrySet()) {
            GeneiousPreferences.GeneiousRadioButtonPreference pref = (GeneiousPreferences.GeneiousRadioButtonPreference) entry.getKey();
            if (pref.isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = pref.getCode();
            // For a group, getValue gives the selected button's text, so the saved value is one of
            // radioPref.values.
            String selectedVal = getValue(entry.getValue()).toString();
            String error = preferences.setValue(code, selectedVal);
            if (error != null) {
                showError(error);
                ret = false;
            } else {
                pref.setCurrentValue(selectedVal);
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) comboBoxes.entrySet()) {
            GeneiousPreferences.GeneiousComboBoxPreference pref = (GeneiousPreferences.GeneiousComboBoxPreference) entry.getKey();
            if (pref.isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = pref.getCode();
            // The selected item is saved as its toString text, the same form persistPreference and
            // importValues use for combo values.
            String selectedVal = getValue(entry.getValue()).toString();
            String error = preferences.setValue(code, selectedVal);
            if (error != null) {
                showError(error);
                ret = false;
            } else {
                pref.setCurrentValue(selectedVal);
            }
        }

        return ret;
    }

    /**
     * Must build the same "prefix.code" form as preferenceKey, or the keys written by this pane
     * and those read by importValues would differ.
     */
    private String prefixedKey(String key) {
        return keyPrefix + "." + key;
    }

    private static String preferenceKey(String pluginKeyPrefix, GeneiousPreferences.GeneiousPreference preference) {
        return pluginKeyPrefix + "." + preference.getCode();
    }

    /**
     * Reads the stored values into the given preferences.
     */
    public static void importValues(GeneiousPreferences root, String pluginKeyPrefix) {
        if (root == null) {
            return;
        }

        // Only the top-level preferences are visited. A dependent preference matches none of the
        // four branches below, so the preferences inside one are not read here. For each read, the
        // stored value wins, and the current value is only the fallback.
        GeneiousPreferences.GeneiousPreference[] allPreferences = root.getPreferences();
        for (GeneiousPreferences.GeneiousPreference preference : allPreferences) {
            // Same licence rule as save: without a pro licence, pro-only values are left as they
            // are.
            if (preference.isProOnly() && !License.isProVersion()) {
                continue;
            }
            if (preference instanceof GeneiousPreferences.GeneiousStringPreference) {
                GeneiousPreferences.GeneiousStringPreference stringPref = (GeneiousPreferences.GeneiousStringPreference) preference;
                String val = prefs.get(preferenceKey(pluginKeyPrefix, preference), stringPref.getCurrentValue());
                root.setValue(preference.getCode(), val);

            } else if (preference instanceof GeneiousPreferences.GeneiousCheckBoxPreference) {
                GeneiousPreferences.GeneiousCheckBoxPreference checkPref = (GeneiousPreferences.GeneiousCheckBoxPreference) preference;
                boolean val = prefs.getBoolean(preferenceKey(pluginKeyPrefix, preference), checkPref.getCurrentValue());
                root.setValue(preference.getCode(), val);

            } else if (preference instanceof GeneiousPreferences.GeneiousRadioButtonPreference) {
                GeneiousPreferences.GeneiousRadioButtonPreference radioPref = (GeneiousPreferences.GeneiousRadioButtonPreference) preference;
                String val = prefs.get(preferenceKey(pluginKeyPrefix, preference), radioPref.getCurrentValue());
                root.setValue(preference.getCode(), val);

            } else if (preference instanceof GeneiousPreferences.GeneiousComboBoxPreference) {
                final GeneiousPreferences.GeneiousComboBoxPreference comboPref = (GeneiousPreferences.GeneiousComboBoxPreference) preference;
                String val = prefs.get(preferenceKey(pluginKeyPrefix, preference), comboPref.getCurrentValue().toString());
                root.setValue(preference.getCode(), val);
            }
        }
    }

    /**
     * Writes the preference's current value under its prefixed key, which is the key addPreference
     * reads when building. Dependent preferences match no branch and are not written.
     */
    private void persistPreference(GeneiousPreferences.GeneiousPreference preference) {
        if (preference instanceof GeneiousPreferences.GeneiousStringPreference) {
            GeneiousPreferences.GeneiousStringPreference stringPref = (GeneiousPreferences.GeneiousStringPreference) preference;
            prefs.put(prefixedKey(preference.getCode()), stringPref.getCurrentValue());

        } else if (preference instanceof GeneiousPreferences.GeneiousCheckBoxPreference) {
            GeneiousPreferences.GeneiousCheckBoxPreference checkPref = (GeneiousPreferences.GeneiousCheckBoxPreference) preference;
            prefs.putBoolean(prefixedKey(preference.getCode()), checkPref.getCurrentValue());

        } else if (preference instanceof GeneiousPreferences.GeneiousRadioButtonPreference) {
            GeneiousPreferences.GeneiousRadioButtonPreference radioPref = (GeneiousPreferences.GeneiousRadioButtonPreference) preference;
            prefs.put(prefixedKey(preference.getCode()), radioPref.getCurrentValue());

        } else if (preference instanceof GeneiousPreferences.GeneiousComboBoxPreference) {
            final GeneiousPreferences.GeneiousComboBoxPreference comboPref = (GeneiousPreferences.GeneiousComboBoxPreference) preference;
            prefs.put(prefixedKey(preference.getCode()), comboPref.getCurrentValue().toString());
        }
    }
}
