package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.notes.Acceptor;
import com.nordedex.plugins.notes.NotePanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for all of the field editors used by the notes metadata table editor - provides automated validation against constraints
 *
 * @param <ComponentType> The swing component type to use for editing the field
 * @param <TheValueType> The underlying data type for the meta-data field
 */
public abstract class FieldEditor<ComponentType extends JComponent, TheValueType> {

    /**
     * True when the field stands for several documents with differing values; until the user edits
     * it, getValue returns null.
     */
    final boolean hasMultipleValues;

    protected FieldEditor(boolean nullObject) {
        hasMultipleValues = nullObject;
    }

    private String description = null;
    private DocumentField documentField = null;
    private boolean enabled = true;
    private final java.util.List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private final java.util.List<Acceptor> dataListeners = new ArrayList<Acceptor>();
    private final java.util.List<Constraint> constraints = new ArrayList<Constraint>();
    private NotePanel panel;

    void setPanel(NotePanel panel) {
        this.panel = panel;
    }

    public NotePanel getPanel() {
        return panel;
    }

    /**
     * requestPanelFocus reports whether a panel was set; with no panel the request does nothing.
     */
    protected FieldEditor.FocusRequester createFocusRequester() {
        return new FieldEditor.FocusRequester() {
            public boolean requestPanelFocus() {
                if(getPanel() != null) {
                    getPanel().requestFocus();
                }
                return getPanel() != null;
            }
        };
    }

    private ComponentType component;

    public ComponentType getComponent() {
        return component;
    }

    protected void setComponent(ComponentType component) {
        this.component = component;
    }

    /**
     * Gets the description of the metadata field being editing
     * @return the description
     * @see #getDocumentField()
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the metadata field being editing
     * @param description the description to set
     * @see #getDescription()
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the DocumentField for the metadata field being edited
     * @return the document field which describes the metadata field
     */
    public DocumentField getDocumentField() {
        return documentField;
    }

    /**
     * Sets the DocumentField corresponding to the meta-data field currently being edited
     * @param documentField the field to set
     * @see #getDocumentField()
     */
    public void setDocumentField(DocumentField documentField) {
        this.documentField = documentField;
    }

    /**
     * Adds a change listener to be notified when the value changes
     * @param changeListener the change listener to add
     * @return true if the listener was added
     */
    public boolean addChangeListener(ChangeListener changeListener) {
        return changeListeners.add(changeListener);
    }

    boolean removeChangeListener(ChangeListener changeListener) {
        return changeListeners.remove(changeListener);
    }

    /**
     * This adds a data listener to the editor.  This is to be used when you want the data as an underlying object.
     * It will fire a "raw" copy of the data regardless of validity, so only listen on it if that's what you want!
     * @param dataListener the data listener to add
     * @return true if the listener was added
     */
    public boolean addDataListener(Acceptor dataListener) {
        return dataListeners.add(dataListener);
    }
    boolean removeDataListener(Acceptor dataListener) {
        return dataListeners.remove(dataListener);
    }

    /**
     * The forwarder reads the live listener list, so listeners added after the component was built
     * are still notified.
     */
    ChangeListener createChangeForwarder() {
        return new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                for (ChangeListener cl : changeListeners) {
                    cl.stateChanged(e);
                }
            }
        };
    }

    /**
     * Each call to this forwarder passes the raw parsed value to every data listener, whether or
     * not it is valid.
     */
    public Acceptor createDataForwarder() {
        return new Acceptor() {
            public void accept(Object value) {
                for(Acceptor dl : dataListeners) {
                    dl.accept(value);
                }
            }
        };
    }

    /**
     * Gets the list of constraints which limit the values that can be entered into this field
     * @return the constraints for this field
     */
    public java.util.List<Constraint> getConstraints() {
        return constraints;
    }

    /**
     * Sets the list of constraints which comprise the limitations on the values which can be entered into this field
     * @param constraints the constraints to use - this will comprise the new list of allowed values, i.e. a logical AND
     */
    public void setConstraints(List<Constraint> constraints) {
        // Copies the list, so later changes to the caller's list don't affect the constraints
        // here.
        this.constraints.clear();
        this.constraints.addAll(constraints);
    }

    /**
     * Null always passes; every other value must satisfy all of the constraints.
     */
    public boolean isValid(TheValueType proposedValue) {
        if(proposedValue == null) return true;

        for(Constraint c : constraints) {
            if(!c.conformsToConstraint(proposedValue)) return false;
        }
        return true;
    }

    public boolean isCurrentValueValid() {
        return isValid(getValue());
    }

    public boolean confirmSave() {
        return true;
    }

    /**
     * Returns the current value of the field being edited
     *
     * @return the value in the field
     */
    public TheValueType getValue() {        
        // Checks the multiple-values state first, so readValue never runs for an unedited
        // multi-value field.
        return isNullValue() ? null : readValue();
    }

    /**
     * Returns whether a user can enter free text or is restricted to a choice of pre-defined values
     *
     * @return if any string can be accepted (false here means that it is an enumeration)
     */
    public boolean isFreeTextAllowed() {
        return true;
    }

    /**
     * Gets the contents of the field, parsed to the appropriate data type and returned.
     * @return the value of the field as its underlying data type
     */
    protected abstract TheValueType readValue();

    /**
     * Sets the current value of the field, and will update the displayed text in the editor accordingly
     *
     * @param value the value of the field - this may be set to any arbitrary value regardless of whether it is allowed or not
     * @throws IllegalArgumentException if the value is not accepted by the editor
     */
    public abstract void writeValue(TheValueType value) throws IllegalArgumentException;

    /**
     * Returns whether there are actually changes
     * @return true iff there have been changes since instantiation of this object (or {@link #resetOriginalValue()} was
     * called)
     */
    public abstract boolean hasChanges();

    /**
     * Returns whether the value is to be treated as null
     * @return true iff the field shows multiple values and there have been no changes
     */
    public boolean isNullValue() {
        // Editing a multi-value field ends the null state, even if the new text matches nothing.
        return !(hasChanges()) && hasMultipleValues;
    }

    /**
     * Requests that the user interface gives focus to the component for this field
     */
    public abstract void requestComponentFocus();

    public abstract String getText();

    public abstract void resetOriginalValue();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The flag is also read by the text field to choose the cursor on mouse entry.
        getComponent().setEnabled(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    interface FocusRequester {
        public boolean requestPanelFocus();
    }
}
