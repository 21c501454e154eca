/*
 * Edits a date field by handing all state to a NotesDateComponent. The constructor stores the
 * constraints, builds the component with a focus requester, fills it with the starting date and
 * installs it. Each overridden hook casts the installed component back and forwards the call to
 * it, so the component must be installed before any hook runs.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.documents.Constraint;

import java.util.Date;
import java.util.List;

class DateNoteEditor extends FieldEditor {


    DateNoteEditor(Date value, List<Constraint> constraints, boolean hasVariantValues) {
        super(hasVariantValues);
        setConstraints(constraints);
        NotesDateComponent comp = new NotesDateComponent(this, createFocusRequester());
        comp.init(value);
        setComponent(comp);
    }

    protected Date getDate() {
        return ((NotesDateComponent)getComponent()).getValue();
    }

    public void setDate(Date date) throws IllegalArgumentException {
        ((NotesDateComponent)getComponent()).setValue(date);
    }

    @Override
    public boolean hasChanges2() {
        return ((NotesDateComponent)getComponent()).hasChanges();
    }

    @Override
    public void resetOriginalValue2() {
        ((NotesDateComponent)getComponent()).resetOriginalValue();
    }

    @Override
    public void requestFocus2() {
        ((NotesDateComponent)getComponent()).requestFocus();
    }

    @Override
    public String getText2() {
        return ((NotesDateComponent)getComponent()).getText();
    }

    @Override
    public void setValue5(Object value) throws IllegalArgumentException {
        // A value that is not a Date fails the cast with a ClassCastException before the component
        // is touched.
        setDate((Date)value);
    }

    @Override
    protected Object getComponentValue() {
        return getDate();
    }
}
