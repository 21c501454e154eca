/*
 * Lets the user keep their own values of one option type next to a fixed set of standard values,
 * and offers them all in a combo box. addToOptions builds the combo box from loadCustomValues,
 * which returns the standard values followed by the values stored in user preferences, and adds a
 * caller-supplied entry that opens an editor when it is chosen. showEditor edits that shared list
 * in place through an ordering panel, writes only the non-standard tail back with
 * saveCustomValues, and hands back the entry to select. Subclasses supply the standard values, XML
 * parsing, copying, wrapping and the edit dialog.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SimpleListener;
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

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class CustomOptionManager<T extends Options.OptionValue> {
    private final String typeName;
    private final String dialogTitle;

    /**
     * Manages displays of and editing of custom options of some type
     * @param typeName name of the type of values that this will handle.  This will be used to identify it in the ui to the user, and must be
     * a single lower case word
     * @param dialogTitle The title to use for the edit dialog
     */
    protected CustomOptionManager(String typeName, String dialogTitle) {
        this.typeName = typeName;
        this.dialogTitle = dialogTitle;
    }

    protected abstract List<T> getStandardValues();

    protected abstract T fromXML(Element element) throws XMLSerializationException;

    protected abstract T copyWithName(T t, String newName);

    protected abstract ValueHolder<T> wrap(T t);

    /**
     * Show the edit dialog
     * @param editOnly true when editing an existing value, false when adding a new one
     * @param tValueHolder if not null, the value to start editing from
     * @param ownerComponent a component to expand the dialog from
     * @param existingNames A set containing the names already in use
     * @return the edited value, or null if nothing was produced
     */
    protected abstract ValueHolder<T> showEditDialog(boolean editOnly, ValueHolder<T> tValueHolder, JComponent ownerComponent, Set<String> existingNames);

    /**
     * The list given to the listener is the same one showEditor rebuilds in place, so later edits
     * are seen here. The default is the first loaded value, which is a standard value whenever
     * getStandardValues returns any.
     */
    Options.ComboBoxOption<T> addToOptions(Options ops, final T initialValue) {
        final List<T> customValues = loadCustomValues();
        List<T> allOptions = new ArrayList<T>(customValues);
        allOptions.add(initialValue);

        final Options.ComboBoxOption<T> treeOption = ops.addComboBoxOption(typeName, "", allOptions, customValues.get(0));
        treeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // the extra entry opens the editor when chosen
                if (treeOption.getValue() != initialValue) {
                    return;
                }
                T result = showEditor(customValues);
                // The possible values are rebuilt so that added or removed entries show up, with
                // the editor entry kept last, and the value returned by the editor is then
                // selected.
                List<T> newOptions = new ArrayList<T>(customValues);
                newOptions.add(initialValue);
                treeOption.setPossibleValues(newOptions);
                treeOption.setValue(result);
            }
        });
        return treeOption;
    }


    /**
     * Node name is built from typeName. For example "tree" gives "customTrees" under this class's
     * package node.
     */
    protected Preferences getPreferences() {
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        return preferences.node("custom" + Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1) + 's');
    }

    /**
     * Standard values come first, then one parsed value per stored key. A failure stops the loop,
     * so values added before it are still returned along with the standard ones.
     */
    protected List<T> loadCustomValues() {
        List<T> ts = getStandardValues();
        Preferences preferences = getPreferences();
        try {
            String[] keys = preferences.keys();
            for(String key : keys) {
                Element element = StringUtilities.parseElement(preferences.get(key, ""));
                ts.add(fromXML(element));
            }
        } catch (BackingStoreException e) {
            ErrorUtilities.a(getFailureMessage(), e);
        } catch (JDOMException e) {
            ErrorUtilities.a(getFailureMessage(), e);
        } catch (XMLSerializationException e) {
            ErrorUtilities.a(getFailureMessage(), e);
        }
        return ts;
    }

    private String getFailureMessage() {
        return "Failed to load custom " + typeName + 's';
    }

    protected void saveCustomValues(List<T> customValues) {
        Preferences preferences = getPreferences();
        try {
            // Clearing first drops entries that were removed in the editor. Keys are value names,
            // so two values with the same name share one key and the later one wins.
            preferences.clear();
            for(T t : customValues) {
                preferences.put(t.getName(), StringUtilities.formatElement(t.toXML()));
            }
        } catch (BackingStoreException e) {
            ErrorUtilities.a(getFailureMessage(), e);
        }
    }

    /**
     * @param customOptions the current set of custom options
     * @return the option that should be selected
     */
    private T showEditor(List<T> customOptions) {
        final List<T> standardOptions = getStandardValues();
        final int numStandardOptions = standardOptions.size();
        final List<ValueHolder<T>> holders = new ArrayList<ValueHolder<T>>();
        for (T option : customOptions) {
            holders.add(wrap(option));
        }

        // The callbacks need the panel as the owner of their dialogs, but the panel is built after
        // them, so it is reached through this reference and set once built.
        final AtomicReference<JComponent> panelRef = new AtomicReference<JComponent>(null);
        EditableObjectOrderingPanel.a addClick = new EditableObjectOrderingPanel.a() {
            public int addClick(int selectedIndex) {
                ValueHolder<T> tValueHolder = null;
                Set<String> existingNames = getLabelsExcept(holders, -1);
                // With a row selected, the new value starts as a renamed copy of it. For example,
                // a row labelled "A", when "A Copy" is taken, gives "A Copy 2", then "A Copy 3"
                // and so on until a name is free.
                if(selectedIndex >= 0) {
                    T initial = holders.get(selectedIndex).getValue();
                    String newName = initial.getLabel() + " Copy";
                    int copyNumber = 1;
                    while(existingNames.contains(newName)) {
                        copyNumber++;
                        newName = initial.getLabel() + " Copy " + copyNumber;
                    }
                    initial = copyWithName(initial, newName);
                    tValueHolder = wrap(initial);
                }
                ValueHolder<T> newHolder = showEditDialog(false, tValueHolder, panelRef.get(), existingNames);
                if(newHolder != null) {
                    holders.add(newHolder);
                    // Returns the index of the appended holder, or -1 when the dialog produced
                    // nothing.
                    return holders.size()-1;
                }
                return -1;
            }
        };
        EditableObjectOrderingPanel.b editClick = new EditableObjectOrderingPanel.b() {
            public boolean editClick(int index, ActionEvent e) {
                if(index < numStandardOptions) {
                    Dialogs.showMessageDialog("Standard " + typeName + " sets are not editable");
                    return false;
                }
                // The edited row's own label is left out of the taken names, so keeping the same
                // name is allowed.
                ValueHolder<T> newHolder = showEditDialog(true, holders.get(index), panelRef.get(), getLabelsExcept(holders, index));
                return newHolder != null;
            }
        };
        EditableObjectOrderingPanel.d removeClick = new EditableObjectOrderingPanel.d() {
            public boolean removeClick(int index) {
                if(index < numStandardOptions) {
                    Dialogs.showMessageDialog("Standard " + typeName + " sets are not editable");
                    return false;
                }
                holders.remove(index);
                return true;
            }
        };
        EditableObjectOrderingPanel panel = new EditableObjectOrderingPanel(holders, 5, addClick, editClick, removeClick, false);
        panelRef.set(panel);

        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, dialogTitle), panel);

        // The list is refilled in the panel's final order, which the caller relies on. Only
        // entries after the standard ones are saved.
        customOptions.clear();
        for(ValueHolder<T> holder : holders) {
            customOptions.add(holder.getValue());
        }
        saveCustomValues(customOptions.subList(numStandardOptions, customOptions.size()));
        // Returns whichever entry is last in the list after editing.
        return customOptions.get(customOptions.size()-1);
    }

    /**
     * An index of -1 matches no position, so every label is included.
     */
    private Set<String> getLabelsExcept(List<ValueHolder<T>> holders, int index) {
        Set<String> labels = new LinkedHashSet<String>();
        for (int i = 0; i < holders.size(); i++) {
            if(i != index) {
                labels.add(holders.get(i).getValue().getLabel());
            }
        }
        return labels;
    }

    /**
     * A mutable box around a value, so an entry can have its value replaced while keeping its
     * place in the list.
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

}
