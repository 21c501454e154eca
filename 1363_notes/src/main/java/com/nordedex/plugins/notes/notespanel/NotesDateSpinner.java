/*
 * Edits dates with a DateSpinnerPanel inside the notes panel framework. The label shows dates in
 * "dd MMM yyyy" form, and null shows as empty. Dates chosen through the spinner's callback go
 * through setValue, which updates the editor and label and notifies listeners. Losing focus to a
 * component outside this panel also informs the listeners registered through addFocusListener.
 * Cursor changes are applied to every root pane involved.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.DateSpinnerPanel;

import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Provides a Date Editor
 */
class NotesDateSpinner extends NotesComponentPanel<Date, DateSpinnerPanel>
{
    public NotesDateSpinner(DateNotesComponent notesComponent, NotesComponent.FocusCallback focusListener)
    {
        super(notesComponent, focusListener);
    }

    @Override
    protected DateSpinnerPanel createEditingComponent()
    {
        // The spinner starts at the current date. init then replaces it through
        // setValueOnEditingComponent with the initial value.
        return new DateSpinnerPanel(new Date(), this, new DateSpinnerPanel.a()
        {
            public void dateChanged(Date newDate)
            {
                setValue(newDate);
            }
        }, false);
    }

    protected String valueToString(Date value)
    {
        return getPrettyDate(value);
    }

    @Override
    protected void addChangeListenerToEditingComponent(ChangeListener changeListener)
    {
        getEditingComponent().addChangeListener(changeListener);
    }

    @Override
    protected boolean editingComponentStillHasFocus()
    {
        // The data change listener receives the date only while the spinner reports that it still
        // has focus.
        return getEditingComponent().stillHasFocus();
    }

    @Override
    public void setCursor(Cursor cursor)
    {
        super.setCursor(cursor);
        setCursorOnRootPane(cursor, getRootPane());
        // The panel's and the label's root panes are both updated. While the editor is showing,
        // the label is out of the hierarchy and its root pane can be null, which the helper skips.
        setCursorOnRootPane(cursor, getLabel().getRootPane());
    }

    private static void setCursorOnRootPane(Cursor cursor, JRootPane rootPane1)
    {
        if(rootPane1 != null)
        {
            rootPane1.setCursor(cursor);
        }
    }

    private static String getPrettyDate(Date date)
    {
        if(date == null)
        {
            return "";
        }
        // The pattern gives a two-digit day, a short month name in the default locale and a
        // four-digit year.
        DateFormat df1 = new SimpleDateFormat("dd MMM yyyy");
        return df1.format(date);
    }

    @Override
    protected Date getValueFromEditingComponent()
    {
        return getEditingComponent().getDate();
    }

    @Override
    protected void setValueOnEditingComponent(Date termIfSet)
    {
        getEditingComponent().setDate(termIfSet);
    }

    @Override
    protected void showEditingComponent(boolean showEditingComponent)
    {
        if(showEditingComponent && getRootPane() != null)
        {
            // This clears the hand cursor set by the label's mouse listener, since the label is
            // about to be removed from the panel.
            getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        super.showEditingComponent(showEditingComponent);
    }

    @Override
    protected FocusListener getFocusListener()
    {
        return new FocusHandler()
        {
            @Override
            public void focusLost(final FocusEvent focusEvent)
            {
                super.focusLost(focusEvent);
                // Focus moving between parts of this panel, or to no component at all, is not
                // reported to the extra listeners.
                if(focusEvent.getOppositeComponent() != null && !SwingUtilities.isDescendingFrom(
						focusEvent.getOppositeComponent(), NotesDateSpinner.this))
                {
                    notifyOfLostFocus(focusEvent);
                }
            }

        };
    }
}
