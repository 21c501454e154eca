package com.nordedex.plugins.groupSequences;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

/**
 * A code wrangler for managing Option sets that allow users to
 * define their own custom values in addition to a standard set
 * provided by the application.
 */
public abstract class CustomOptionSetManager<T extends Options.OptionValue> {

    /**
     * The name of this type of values
     */
    private final String setTypeName;

    /**
     * The name to use for a dialog requesting user input on this set type
     */
    private final String dialogTitle;

    /**
     * Create a new manager.
     *
     * @param setTypeName the name of the set type
     * @param dialogTitle the name to use for a dialog requesting user input on this set type
     */
    protected CustomOptionSetManager(String setTypeName, String dialogTitle) {
        this.setTypeName = setTypeName;
        this.dialogTitle = dialogTitle;
    }

    /**
     * Get the standard non-editable values for this set type.
     *
     * @return the standard values assumed to be shipping with the application
     */
    protected abstract List<T> getDefaultValues();

    /**
     * Parse element, reversing the process of <code>T.toXML()</code>
     *
     * @param element the XML Element to create the Value form
     * @return the created Value
     * @throws XMLSerializationException if the XML can't be parsed
     */
    protected abstract T parseValue(Element element) throws XMLSerializationException;

    /**
     * Create a copy of a value with a new name.
     *
     * @param value   the value to copy
     * @param newName the name the copy should take
     * @return the newly created value
     */
    protected abstract T copyWithName(T value, String newName);

    /**
     * Create an OptionEntry that wraps value.
     *
     * @param value the instance of T this Entry object will wrap
     * @return the wrapper for value
     */
    protected abstract OptionEntry<T> createEntry(T value);

    /**
     * Shows an edit dialog for editing T.
     *
     * @param isEdit  true if value is being editted, false if a new entry is being created (possibly as a copy of entry)
     * @param entry   null for a totally new value, or a value to pre-fill the edit dialog with, or to copy.
     * @param panel   a parent panel to display the editing dialog over
     * @param options the labels of the other entries
     * @return the edited or newly created entry (encapsulating the new value)
     */
    protected abstract OptionEntry<T> editEntry(boolean isEdit, OptionEntry<T> entry, JComponent panel, Set<String> options);

    /**
     * Builds a combo box listing the defaults and saved custom values, followed by value as a
     * trailing sentinel entry. Choosing the sentinel opens the list editor rather than keeping it
     * selected.
     */
    Options.ComboBoxOption<T> createComboBoxOption(Options options, final T value) {
        final List<T> customValues = loadCustomValues();
        List<T> allValues = new ArrayList<T>(customValues);
        allValues.add(value);  // selecting this last value opens the editor

        // The initial selection is customValues.get(0), so getDefaultValues() must return at least
        // one value or this throws.
        final Options.ComboBoxOption<T> option =
                options.addComboBoxOption(setTypeName, "", allValues, customValues.get(0));
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // editing value is selected so we prompt user to edit list of custom values
                if (option.getValue().equals(value)) {
                    // Selection is reset to the first value before the editor opens, so the
                    // sentinel never stays chosen even if the dialog is dismissed.
                    option.setValue(customValues.get(0));
                    // The editor is deferred to a later event so the dialog does not open inside
                    // the combo box's own change notification.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // editCustomValues refills customValues in place, so the possible
                            // values are rebuilt from that same list with the sentinel appended
                            // again.
                            T newValue = editCustomValues(customValues);
                            List<T> allValues = new ArrayList<T>(customValues);
                            allValues.add(value);
                            option.setPossibleValues(allValues);
                            option.setValue(newValue);
                        }
                    });
                }
            }
        });
        return option;
    }

    /**
     * Get a node for storing user preferences about custom values
     *
     * @return a node for use with {@link Preferences} to store preferences about custom values
     */
    protected Preferences getPreferences() {
        // The node name is derived from setTypeName, e.g. "barcode" gives node "customBarcodes".
        // An empty setTypeName makes charAt(0) throw.
        return Preferences.userNodeForPackage(getClass()).node("custom" +
                Character.toUpperCase(setTypeName.charAt(0)) + setTypeName.substring(1) + "s"
        );
    }

    /**
     * Returns the defaults followed by the stored custom values. The list from getDefaultValues()
     * is appended to, so it must be mutable, and a fresh list on each call keeps the defaults from
     * growing.
     */
    protected List<T> loadCustomValues() {
        List<T> values = getDefaultValues();
        Preferences preferences = getPreferences();
        try {
            // Values come back in the order of preferences.keys(), which need not match the order
            // they were saved in.
            for (String tName : preferences.keys()) {
                values.add(parseValue(StringUtilities.parseElement(preferences.get(tName, ""))));
            }
        } catch (BackingStoreException e) {
            // Any failure stops loading at that entry. Values parsed before it are still returned
            // along with the defaults.
            ErrorUtilities.a(getLoadErrorMessage(), e);
        } catch (JDOMException e) {
            ErrorUtilities.a(getLoadErrorMessage(), e);
        } catch (XMLSerializationException e) {
            ErrorUtilities.a(getLoadErrorMessage(), e);
        }
        return values;
    }

    private String getLoadErrorMessage() {
        return "Failed to load custom " + setTypeName + "s";
    }

    protected void saveCustomValues(List<T> customValues) {
        Preferences preferences = getPreferences();
        try {
            // Clearing first drops entries that were removed or renamed since the last save.
            preferences.clear();
            for (T value : customValues) {
                // Entries are keyed by getName(), so two values with the same name keep only the
                // last one written.
                preferences.put(value.getName(), StringUtilities.formatElement(value.toXML()));
            }
        } catch (BackingStoreException e) {
            // A failure here is reported with the load message.
            ErrorUtilities.a(getLoadErrorMessage(), e);
        }
    }

    /**
     * Wrapper around an instance of T, used as an entry in the editing list.
     */
    protected abstract class OptionEntry<T extends Options.OptionValue> {
        private T value;

        OptionEntry(T value) {
            this.value = value;
        }

        void setValue(T value) {
            this.value = value;
        }

        T getValue() {
            return value;
        }
    }

    private T editCustomValues(final List<T> customValues) {
        // The first numberOfDefaults entries are the standard values. This relies on customValues
        // starting with exactly the list from getDefaultValues().
        final int numberOfDefaults = getDefaultValues().size();

        // Present a list of entries that can be edited
        final List<OptionEntry<T>> entries = new ArrayList<OptionEntry<T>>();
        for (T value : customValues) {
            entries.add(createEntry(value));
        }
        // The panel is created only after the callbacks, so they read it through this holder. It
        // is set before the dialog can trigger any callback.
        final AtomicReference<EditableObjectOrderingPanel> panel = new AtomicReference<EditableObjectOrderingPanel>(null);

        // 'Add' lambda
        EditableObjectOrderingPanel.a adder = new EditableObjectOrderingPanel.a() {
            public int a(int curSize) {
                // if a row is selected, start from a copy of its value
                CustomOptionSetManager<T>.OptionEntry<T> entry = null;
                // The collected labels are used by the editor to avoid duplicate labels, and here
                // to choose an unused name for a copy.
                Set<String> options = collectLabelsExcept(entries, -1);
                // A negative argument means no row is selected, so a fresh value is created with
                // no prefilled entry.
                if (curSize >= 0) {
                    T value = entries.get(curSize).getValue();
                    String lbl = value.getLabel() + " Copy";
                    int count = 1;
                    // The suffix number starts at 2, e.g. "X Copy", then "X Copy 2", "X Copy 3"
                    // until the label is unused.
                    while (options.contains(lbl)) {
                        count++;
                        lbl = value.getLabel() + " Copy " + count;
                    }
                    T copy = copyWithName(value, lbl);
                    entry = createEntry(copy);
                }
                entry = editEntry(false, entry, panel.get(), options);
                if (entry != null) {
                    entries.add(entry);
                    // Returns the index of the new row, or -1 when the editor was cancelled.
                    return entries.size() - 1;
                }
                return -1;
            }
        };

        // Edit lambda
        EditableObjectOrderingPanel.b editor = new EditableObjectOrderingPanel.b() {
            public boolean a(int i, ActionEvent actionEvent) {
                // Default rows are read-only. The same index rule as the defaults prefix above
                // applies.
                if (i < numberOfDefaults) {
                    Dialogs.showMessageDialog("Standard " + setTypeName + " sets are not editable");
                    return false;
                }
                CustomOptionSetManager<T>.OptionEntry<T> entry = entries.get(i);
                // The result only signals success. The returned entry is not stored, so editEntry
                // is expected to update the given entry itself.
                entry = editEntry(true, entry, panel.get(), collectLabelsExcept(entries, i));
                return entry != null;
            }
        };

        // Remove lambda
        EditableObjectOrderingPanel.d remover = new EditableObjectOrderingPanel.d() {
            public boolean a(int i) {
                if (i < numberOfDefaults) {
                    Dialogs.showMessageDialog("Standard " + setTypeName + " sets are not editable");
                    return false;
                }
                entries.remove(i);
                return true;
            }
        };

        // assemble
        EditableObjectOrderingPanel theList =
                new EditableObjectOrderingPanel(entries, 5, adder, editor, remover, false);
        panel.set(theList);

        // show the dialog, let the user pick
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, dialogTitle), theList);

        // Collect the entered values
        customValues.clear();
        for (OptionEntry<T> entry : entries) {
            customValues.add(entry.getValue());
        }

        // Save the values
        saveCustomValues(customValues.subList(numberOfDefaults, customValues.size()));

        // return the last value in the list
        return customValues.get(customValues.size() - 1);
    }

    private Set<String> collectLabelsExcept(List<OptionEntry<T>> entries, int dontCollectIndex) {
        Set<String> options = new LinkedHashSet<String>();
        // Labels are kept in list order. dontCollectIndex -1 collects every label.
        for (int i1 = 0; i1 < entries.size(); i1++) {
            if (i1 != dontCollectIndex) {
                options.add(entries.get(i1).getValue().getLabel());
            }
        }
        return options;
    }
}
