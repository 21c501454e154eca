/*
 * Base for an editor of one note field that wraps a Swing component and reports a typed value.
 * Subclasses set the component and supply its raw value, change state, text and focus handling.
 * The base decides when the field counts as empty, checks values against constraints, and relays
 * change events to registered listeners. Focus requests reach the panel only after setPanel has
 * given it one.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.plugins.notes.DataChangeListener;
import com.nordedex.plugins.notes.NoteTextPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A single field editor associated with a note field
 */
public abstract class NoteFieldEditor<ComponentType extends JComponent, ValueType> {

    /**
     * When true, an editor that has not been changed reports null instead of its component's
     * value.
     */
    final boolean allowBlank;

    protected NoteFieldEditor(boolean allowBlank) {
        this.allowBlank = allowBlank;
    }

    private String label = null;
    private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private final List<DataChangeListener> dataChangeListeners = new ArrayList<DataChangeListener>();
    private final List<Constraint> constraints = new ArrayList<Constraint>();
    private NoteTextPanel panel;

    /**
     * Until this is called, the requester from createFocusRequester does nothing and returns
     * false.
     */
    void setPanel(NoteTextPanel panel) {
        this.panel = panel;
    }

    public NoteTextPanel getPanel() {
        return panel;
    }

    protected FocusRequester createFocusRequester() {
        return new FocusRequester() {
            public boolean requestFocus() {
                if(getPanel() != null) {
                    getPanel().requestFocus();
                }
                return getPanel() != null;
            }
        };
    }

    interface FocusRequester {
        /**
         * request the focus for the panel that created this
         *
         * @return true if the focus was actually requested
         */
        boolean requestFocus();
    }

    private ComponentType component;

    public ComponentType getComponent() {
        return component;
    }

    protected void setComponent(ComponentType component) {
        this.component = component;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean addChangeListener(ChangeListener listener) {
        return changeListeners.add(listener);
    }

    public boolean addDataChangeListener(DataChangeListener listener) {
        return dataChangeListeners.add(listener);
    }

    /**
     * The relay reads the live listener list on each event, so listeners added after it is created
     * still receive events, in the order they were added.
     */
    ChangeListener createChangeListener() {
        return new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                for (ChangeListener listener : changeListeners) {
                    listener.stateChanged(e);
                }
            }
        };
    }

    public DataChangeListener createDataChangeListener() {
        return new DataChangeListener() {
            public void valueChanged(Object o) {
                for (DataChangeListener listener : dataChangeListeners) {
                    listener.valueChanged(o);
                }
            }
        };
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    /**
     * The contents are copied into the existing list, so the list returned by getConstraints keeps
     * its identity. Passing that same list here clears it before the copy, leaving no constraints.
     */
    public void setConstraints(List<Constraint> constraints) {
        this.constraints.clear();
        this.constraints.addAll(constraints);
    }

    /**
     * A null value passes without any check, so a blank field is always valid. Otherwise every
     * constraint must accept the value, and an empty constraint list accepts anything.
     */
    public boolean conforms(ValueType value) {
        if(value == null) {
            return true;
        }
        for (Constraint constraint : constraints) {
            if (!constraint.conformsToConstraint(value)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid() {
        return conforms(getValue2());
    }

    /**
     * Example: with allowBlank true and no changes, isEmpty is true, so this returns null and
     * isValid returns true whatever the constraints.
     */
    public ValueType getValue2() {
        if (isEmpty()) {
            return null;
        } else {
            return getComponentValue();
        }
    }

    public boolean isEditable() {
        return true;
    }

    protected abstract ValueType getComponentValue();

    public abstract void setValue2(ValueType value) throws IllegalArgumentException;


    public abstract boolean hasChanges2();

    // an editor that allows blank values and was not changed has no value
    public boolean isEmpty() {
        return !hasChanges2() && allowBlank;
    }

    public abstract void requestFocus2();

    public abstract String getComponentText();            
}
