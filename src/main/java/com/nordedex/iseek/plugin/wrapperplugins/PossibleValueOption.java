package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * An option whose value is the ordered list of values a choice (drop down list or radio buttons)
 * offers. The user adds, edits, removes and reorders them in an {@link EditableObjectOrderingPanel};
 * each value is the text passed on the command line plus the label shown.
 */
class PossibleValueOption extends Options.Option<List<Options.OptionValue>, EditableObjectOrderingPanel> {
    /**
     * The list the panel shows and reorders in place.
     */
    private final List<Options.OptionValue> shownValues = new ArrayList<Options.OptionValue>();
    private PossibleValuesPanel panel;

    PossibleValueOption(String name, String label, List<Options.OptionValue> defaultValue) {
        super(name, label, new ArrayList<Options.OptionValue>(defaultValue));
    }

    /**
     * @return a copy of the current values, in order
     */
    List<Options.OptionValue> getPossibleValues() {
        List<Options.OptionValue> value = getValue();
        return value == null ? new ArrayList<Options.OptionValue>() : new ArrayList<Options.OptionValue>(value);
    }

    void setPossibleValues(List<Options.OptionValue> possibleValues) {
        setValue(new ArrayList<Options.OptionValue>(possibleValues));
    }

    @Override
    public List<Options.OptionValue> getValueFromString(String valueString) {
        List<Options.OptionValue> values = new ArrayList<Options.OptionValue>();
        if (valueString == null || valueString.trim().isEmpty()) {
            return values;
        }
        try {
            Document document = new SAXBuilder().build(new StringReader(valueString));
            for (Object child : document.getRootElement().getChildren()) {
                values.add(new Options.OptionValue((Element) child));
            }
        } catch (JDOMException | IOException | XMLSerializationException e) {
            // unreadable text gives no values
        }
        return values;
    }

    @Override
    public String getValueAsString(List<Options.OptionValue> value) {
        Element root = new Element("possibleValues");
        if (value != null) {
            for (Options.OptionValue optionValue : value) {
                root.addContent(optionValue.toXML());
            }
        }
        return new XMLOutputter().outputString(root);
    }

    @Override
    protected void setValueOnComponent(EditableObjectOrderingPanel component, List<Options.OptionValue> value) {
        shownValues.clear();
        if (value != null) {
            shownValues.addAll(value);
        }
        ((PossibleValuesPanel) component).valuesReplaced();
    }

    @Override
    protected EditableObjectOrderingPanel createComponent() {
        panel = new PossibleValuesPanel();
        return panel;
    }

    /**
     * Called after the user changed the values in the panel.
     */
    private void valuesEdited() {
        valueChangedFromComponent(new ArrayList<Options.OptionValue>(shownValues));
    }

    /**
     * Asks the user for a value and its label.
     *
     * @return the new value, or null if cancelled or left empty
     */
    private Options.OptionValue askForValue(Options.OptionValue initial, Component owner) {
        Options options = new Options();
        Options.StringOption valueOption = options.addStringOption("value", "Command line value:", initial == null ? "" : initial.getName());
        Options.StringOption labelOption = options.addStringOption("label", "Label shown to the user:", initial == null ? "" : initial.getLabel());
        labelOption.setDescription("Leave empty to show the command line value");
        if (!Dialogs.showOptionsDialog(options, initial == null ? "Add Value" : "Edit Value", false, (javax.swing.JComponent) owner)) {
            return null;
        }
        String name = valueOption.getValue().trim();
        if (name.isEmpty()) {
            return null;
        }
        String label = labelOption.getValue().trim();
        return new Options.OptionValue(name, label.isEmpty() ? name : label);
    }

    /**
     * The ordering panel with Add, Edit and Remove buttons below the list.
     */
    private class PossibleValuesPanel extends EditableObjectOrderingPanel<Options.OptionValue> {
        private final JList list;

        PossibleValuesPanel() {
            super(shownValues, 5);
            list = findList(this);
            JButton add = new JButton("Add");
            JButton edit = new JButton("Edit");
            JButton remove = new JButton("Remove");
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            buttons.add(add);
            buttons.add(edit);
            buttons.add(remove);
            add(buttons, BorderLayout.SOUTH);

            add.addActionListener(e -> {
                Options.OptionValue value = askForValue(null, this);
                if (value != null) {
                    shownValues.add(value);
                    listChanged();
                    list.setSelectedIndex(shownValues.size() - 1);
                }
            });
            edit.addActionListener(e -> {
                int index = list.getSelectedIndex();
                if (index < 0 || index >= shownValues.size()) {
                    return;
                }
                Options.OptionValue value = askForValue(shownValues.get(index), this);
                if (value != null) {
                    shownValues.set(index, value);
                    listChanged();
                }
            });
            remove.addActionListener(e -> {
                int index = list.getSelectedIndex();
                if (index < 0 || index >= shownValues.size()) {
                    return;
                }
                shownValues.remove(index);
                list.clearSelection();
                listChanged();
            });
            // moves made with the panel's own buttons change the list in place and fire here
            list.getModel().addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent e) {
                    edited();
                }

                public void intervalRemoved(ListDataEvent e) {
                    edited();
                }

                public void contentsChanged(ListDataEvent e) {
                    edited();
                }
            });
        }

        private void edited() {
            valuesEdited();
            firePropertyChange("possibleValues", null, new ArrayList<Options.OptionValue>(shownValues));
        }

        /**
         * Tells the list's listeners (its view, and this panel) that the values changed.
         */
        private void listChanged() {
            AbstractListModel model = (AbstractListModel) list.getModel();
            ListDataEvent event = new ListDataEvent(model, ListDataEvent.CONTENTS_CHANGED, 0, Math.max(0, shownValues.size() - 1));
            for (ListDataListener listener : model.getListDataListeners()) {
                listener.contentsChanged(event);
            }
            list.revalidate();
            list.repaint();
        }

        /**
         * Shows values set from outside; while the option sets its component the resulting list
         * event is not taken as an edit.
         */
        void valuesReplaced() {
            list.clearSelection();
            listChanged();
        }
    }

    private static JList findList(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JList) {
                return (JList) component;
            }
            if (component instanceof Container) {
                JList list = findList((Container) component);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
