package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.documents.Constraint;

import java.util.Date;
import java.util.List;

/**
 * Date-valued editor backed by a NotesDateComponent; every read, write, change check and text
 * query is passed straight to that component.
 */
class DateFieldEditor extends FieldEditor<NotesDateComponent, Date> {

    DateFieldEditor(Date value, List<Constraint> constraints, boolean hasDifferingValues) {
        super(hasDifferingValues);

        setConstraints(constraints);
        NotesDateComponent dateComponent =
                new NotesDateComponent(this, createFocusRequester());

        // The component is filled with the starting value before it is installed, so a null value
        // passes through unchanged to init.
        dateComponent.init(value);
        setComponent(dateComponent);
    }

    @Override
    protected Date readValue() {
        return getComponent().getValue();
    }

    @Override
    public void writeValue(Date newValue) throws IllegalArgumentException {
        getComponent().setValue(newValue);
    }

    @Override
    public boolean hasChanges() {
        return getComponent().hasChanges();
    }

    @Override
    public void resetOriginalValue() {
        getComponent().resetOriginalValue();
    }

    @Override
    public void requestComponentFocus() {
        getComponent().requestFocus();
    }

    @Override
    public String getText() {
        return getComponent().getText();
    }

}
