/*
 * Lets the user pick one or several LabeledValue items from a Swing list and keeps the pick as the
 * option value. The value is stored as text in the form sortOrder:name joined by commas, and
 * subclasses turn each parsed pair back into an item through createEntry. A selection listener
 * copies list changes into the option value, guarded by a flag so the value is not pushed back
 * into the list while that happens. A double click records the selection, sets a flag and closes
 * the dialog window.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

/**
 * For selecting items from a list
 *
 */
abstract class ListOption<T extends LabeledValue> extends Options.Option<List<T>, ListOptionComponent<T>> {

    private List<T> items;
    private boolean allowMultiple;

    private static final String PAIR_SEPARATOR = ":";
    private static final String ITEM_SEPARATOR = ",";

    /**
     * True while a list selection change is being copied into the value; setComponentSelection
     * skips updating the list during that time.
     */
    private AtomicBoolean updatingFromComponent = new AtomicBoolean(false);
    /**
     * Set once the list is double clicked, and read through isDoubleClicked so the dialog helper
     * can count it as confirmation.
     */
    private boolean doubleClicked = false;

    protected ListOption(Element element) throws XMLSerializationException {
        super(element);
    }

    protected ListOption(String name, String label, List<T> defaultValue, List<T> items) {
        // Single selection unless the five-argument constructor is used.
        this(name, label, defaultValue, items, false);
    }

    protected ListOption(String name, String label, List<T> defaultValue, List<T> items, boolean allowMultiple) {
        super(name, label, defaultValue);
        this.items = items;
        this.allowMultiple = allowMultiple;
    }

    public String toOptionString(List<T> value) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for(T entry : value) {
            if(!first) {
                out.append(ITEM_SEPARATOR);
            }
            else {
                first = false;
            }
            // Example: items with sort orders 3 and 7 named Lab and QA give 3:Lab,7:QA.
            out.append(entry.sortOrder).append(PAIR_SEPARATOR).append(entry.name);
        }
        return out.toString();
    }

    public final List<T> parseList(String string) {
        // Blank or whitespace-only text gives an empty list rather than a parse error.
        if(string.trim().length() == 0) {
            return Collections.emptyList();
        }
        List<T> roles = new ArrayList<T>();
        String[] items = string.split(ITEM_SEPARATOR);
        for(String item : items) {
            String[] sortOrderNamePair = item.split(PAIR_SEPARATOR);
            // Each item must be a number, a colon and a name; a non-numeric sort order makes
            // Integer.parseInt throw NumberFormatException.
            roles.add(createEntry(Integer.parseInt(sortOrderNamePair[0]), sortOrderNamePair[1]));
        }
        return roles;
    }

    abstract T createEntry(int sortOrder, String name);

    protected void setComponentSelection(ListOptionComponent<T> component, List<T> selection) {
        if(!updatingFromComponent.get()) {
            component.setSelection(selection);
        }
    }

    protected ListOptionComponent<T> buildComponent() {
        final ListOptionComponent<T> component = new ListOptionComponent<T>(items, allowMultiple);
        component.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // getAndSet returns the old flag, so a change that arrives while one is already
                // being handled is ignored.
                if(!updatingFromComponent.getAndSet(true)) {
                    setValue(component.getSelection());
                    updatingFromComponent.set(false);
                }
            }
        });
        component.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    setValue(component.getSelection());
                    // Callers check this flag, because closing the window this way is not a press
                    // of the OK button.
                    ListOption.this.doubleClicked = true;
                    ((Window)component.getTopLevelAncestor()).dispose();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        return component;
    }

    /**
     * True if double click has been performed and the underlying component disposed
     * @return true if the list was double clicked
     */
    public boolean isDoubleClicked() {
        return doubleClicked;
    }

    protected ListOptionComponent<T> createComponent() {
        return buildComponent();
    }

    protected void setValueOnComponent(ListOptionComponent<T> component, List<T> value) {
        setComponentSelection(component, value);
    }

    public String getValueAsString(List<T> value) {
        return toOptionString(value);
    }

    public List<T> getValueFromString(String string) {
        return parseList(string);
    }
}
