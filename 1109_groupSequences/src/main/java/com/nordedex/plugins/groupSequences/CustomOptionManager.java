/*
 * Keeps a list of option values: a fixed run of standard values first, then user-defined ones
 * stored as XML in the user's Java preferences, one key per value name. addComboBoxOption loads
 * that list, shows it in a combo box, and adds a sentinel entry at the end. Picking the sentinel
 * resets the selection and then runs editValues in a dialog. editValues rewrites the same shared
 * list in place, saves only its custom part and selects the last entry. Subclasses supply the
 * standard values, XML parsing, relabelled copies, wrapping and the per-value editor.
 */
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
 * typeName names the preferences node, the combo box option and the messages, and title captions
 * the editing dialog.
 */
public abstract class CustomOptionManager<T extends Options.OptionValue> {
    private final String typeName;
    private final String title;

    protected CustomOptionManager(String typeName, String title) {
        this.typeName = typeName;
        this.title = title;
    }

    /**
     * The list returned here must accept additions, because loadCustomValues appends to it. Its
     * size is also how many leading entries editValues treats as read-only.
     */
    protected abstract List<T> getStandardValues();
    protected abstract T parseValue(Element xml) throws XMLSerializationException;
    protected abstract T copyWithLabel(T value, String label);
    protected abstract ValueHolder<T> wrapValue(T value);
    protected abstract ValueHolder<T> showValueEditor(boolean able, ValueHolder<T> value, JComponent parentComponent, Set<String> existingLabels);

    /**
     * A mutable box around one value, so an entry in the editing list can take a new value while
     * keeping its place.
     */
    protected abstract class ValueHolder<T extends Options.OptionValue> {
        private T value;

        ValueHolder(T value) {
            this.value = value;
        }

        void setValue(T value) {
            this.value = value;
        }

        T getValue() {
            return value;
        }
    }

    Options.ComboBoxOption<T> addComboBoxOption(Options options, final T addMoreValue) {
        // The listener below captures this list, and editValues rewrites it in place, so later
        // change events see the edited entries. The list must not be empty, since its first entry
        // becomes the default.
        final List<T> values = loadCustomValues();

        List<T> possibles = new ArrayList<T>(values);
        possibles.add(addMoreValue);    // Always have the option to add more.

        Options.ComboBoxOption<T> option = options.addComboBoxOption(typeName, "", possibles, values.get(0));

        final Options.ComboBoxOption<T> finalOption = option;
        option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The sentinel is recognised with equals, so no real value may be equal to it.
                if (finalOption.getValue().equals(addMoreValue)) {
                    // Don't leave the user's option set to the "add more value"
                    finalOption.setValue(values.get(0));

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The editor is opened once the current change event has been handled.
                            T selected = editValues(values);
                            // editValues has changed the shared list, so the choices are rebuilt
                            // from it with the sentinel appended last again.
                            List<T> newPossibles = new ArrayList<T>(values);
                            newPossibles.add(addMoreValue);
                            finalOption.setPossibleValues(newPossibles);

                            // This selects what editValues returned, which is the last entry of
                            // the edited list.
                            finalOption.setValue(selected);
                        }
                    });
                }
            }
        });
        return option;
    }

    protected Preferences getPreferences() {
        // For typeName "barcode" the node is "customBarcodes". An empty typeName fails at
        // charAt(0).
        return Preferences.userNodeForPackage(getClass()).node("custom" + Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1) + "s");
    }

    /**
     * Saved values follow the standard ones in the order the preference keys come back. After a
     * read or parse failure, values parsed before the failure are still returned.
     */
    protected List<T> loadCustomValues() {
        List<T> values = getStandardValues();
        Preferences prefs = getPreferences();
        try {
            String[] savedNames = prefs.keys();
            for (String savedName : savedNames) {
                Element xml = StringUtilities.parseElement(prefs.get(savedName, ""));
                T value = parseValue(xml);
                values.add(value);
            }
        } catch (BackingStoreException e) {
            ErrorUtilities.a(getLoadErrorMessage(), e);
        } catch (JDOMException e) {
            ErrorUtilities.a(getLoadErrorMessage(), e);
        } catch (XMLSerializationException e) {
            ErrorUtilities.a(getLoadErrorMessage(), e);
        }
        return values;
    }

    private String getLoadErrorMessage() {
        return "Failed to load custom " + typeName + "s";
    }

    /**
     * The node is cleared before writing, so values removed from the list disappear from storage.
     * Values with the same name share one key, and the last one written wins.
     */
    protected void saveCustomValues(List<T> savedValues) {
        Preferences prefs = getPreferences();
        try {
            prefs.clear();
            for (T savedValue : savedValues) {
                String xml = StringUtilities.formatElement(savedValue.toXML());
                prefs.put(savedValue.getName(), xml);
            }
        } catch (BackingStoreException e) {
            ErrorUtilities.a(getLoadErrorMessage(), e);
        }
    }

    final T editValues(List<T> oldValues) {
        // This count is valid only because loadCustomValues puts the standard values at the front.
        final int numberNotEditable = getStandardValues().size();
        final List<ValueHolder<T>> values = new ArrayList<ValueHolder<T>>();
        for (T oldValue : oldValues) {
            values.add(wrapValue(oldValue));
        }
        // The callbacks are built before the panel exists but need it as parent for editor
        // dialogs, so they read it through this reference, which is set right after construction.
        final AtomicReference<EditableObjectOrderingPanel<ValueHolder<T>>> panelRef = new AtomicReference<EditableObjectOrderingPanel<ValueHolder<T>>>(null);
        EditableObjectOrderingPanel.a<ValueHolder<T>> add = new EditableObjectOrderingPanel.a<ValueHolder<T>>() {
            // A non-negative index means "copy that entry": the editor opens on a relabelled copy.
            // Otherwise it opens with null. The result is the new entry's index, or -1 when the
            // editor returns null.
            public int a(int index) {
                ValueHolder<T> toCopy = null;
                Set<String> labels = getLabelsExcept(values, -1);
                if (index >= 0) {
                    T copiedValue = values.get(index).getValue();
                    String labelCopy = copiedValue.getLabel() + " Copy";
                    int num = 1;
                    // For label "A" with "A Copy" taken, num goes to 2 and the label becomes "A
                    // Copy 2". If that is taken too, it becomes "A Copy 3".
                    while (labels.contains(labelCopy)) {
                        labelCopy = copiedValue.getLabel() + " Copy " + ++num;
                    }
                    T valueToAdd = copyWithLabel(copiedValue, labelCopy);
                    toCopy = wrapValue(valueToAdd);
                }

                ValueHolder<T> valueName = showValueEditor(false, toCopy, panelRef.get(), labels);
                if (valueName != null) {
                    values.add(valueName);
                    return values.size() - 1;
                }
                return -1;
            }
        };
        EditableObjectOrderingPanel.b<ValueHolder<T>> edit = new EditableObjectOrderingPanel.b<ValueHolder<T>>() {
            public boolean a(int index, ActionEvent e) {
                // Indices below numberNotEditable hold standard values, which can be neither
                // edited nor deleted.
                if(index < numberNotEditable) {
                    Dialogs.showMessageDialog("Standard " + typeName + " sets are not editable");
                    return false;
                }
                // The edited entry's own label is left out, so it may keep its label without
                // clashing with itself.
                ValueHolder<T> newValue = showValueEditor(true, values.get(index), panelRef.get(), getLabelsExcept(values, index));
                // Only the null check of the result is used, and the list keeps the holder that
                // was passed in.
                return newValue != null;
            }
        };

        EditableObjectOrderingPanel.d<ValueHolder<T>> delete = new EditableObjectOrderingPanel.d<ValueHolder<T>>() {
            public boolean a(int index) {
                if(index < numberNotEditable) {
                    Dialogs.showMessageDialog("Standard " + typeName + " sets are not editable");
                    return false;
                }
                values.remove(index);
                return true;
            }
        };

        EditableObjectOrderingPanel<ValueHolder<T>> panel = new EditableObjectOrderingPanel<ValueHolder<T>>(values, 5, add, edit, delete, false);
        panelRef.set(panel);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title);
        Dialogs.showDialog(options, panel);
        // The caller's list is refilled rather than replaced, so the combo box listener, which
        // holds the same list, sees the new order and contents.
        oldValues.clear();
        for (ValueHolder<T> tValueHolder : values) {
            oldValues.add(tValueHolder.getValue());
        }
        // Only the entries after the standard ones are persisted.
        saveCustomValues(oldValues.subList(numberNotEditable, oldValues.size()));
        // After an add, the new entry is last, so it becomes the selection.
        return oldValues.get(oldValues.size() - 1);
    }

    /**
     * Collects the labels of all entries except the one at indexToExclude. Pass -1 to keep all of
     * them. Insertion order follows list order.
     */
    private Set<String> getLabelsExcept(List<ValueHolder<T>> values, int indexToExclude) {
        Set<String> existingLabels = new LinkedHashSet<String>();
        for(int i = 0; i < values.size(); i++) {
            if(i != indexToExclude) {
                ValueHolder<T> valueHolder = values.get(i);
                existingLabels.add(valueHolder.getValue().getLabel());
            }
        }
        return existingLabels;
    }
}
