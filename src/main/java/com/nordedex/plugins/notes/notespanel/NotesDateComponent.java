/*
 * Edits a Date note field through a button that shows the current date and, when pressed, opens a
 * DateChooser dialog to pick a new one. The chosen date is kept in componentValue, which is both
 * what getValueFromEditingComponent returns and what setValueOnEditingComponent writes, and the
 * button text is refreshed after each change. Change listeners are kept in a list and called after
 * each dialog closes. isDialogShowing marks the time the dialog is open so that focus moving into
 * it does not count as the editor losing focus.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.DateChooser;
import com.nordedex.geneious.publicapi.components.GButton;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

class NotesDateComponent extends NoteFieldComponent<Date, GButton> {
    /**
     * Listeners are kept here rather than on the button, because a date change comes from the
     * dialog's result, not from a button event.
     */
    private final List<ChangeListener> changeListenerLists = new ArrayList<ChangeListener>();
    private Date componentValue = null;
    private boolean isDialogShowing = false;
    /**
     * Set only by createEditingComponent, so updateButtonText and editingComponentStillHasFocus
     * need that to have run first.
     */
    private GButton calendarButton = null;

    public NotesDateComponent(DateFieldEditor noteFieldEditor, FieldEditor.FocusRequester focusRequester) {
        super(noteFieldEditor, focusRequester);
    }

    protected GButton createEditingComponent() {
        calendarButton = new GButton("");
        calendarButton.setHorizontalTextPosition(SwingConstants.LEFT);
        calendarButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Frame frame = null;
                        // The dialog gets the root pane's parent as its owner only when that
                        // parent is a Frame; otherwise null is passed.
                        if (getRootPane().getParent() instanceof Frame) {
                            frame = (Frame) getRootPane().getParent();
                        }
                        DateChooser dateChooser = new DateChooser(frame, "Select Date", true);
                        // Set before select so that focus moving to the dialog while it is open is
                        // not treated as the editor losing focus.
                        isDialogShowing = true;
                        // The chooser starts from the current value, and whatever it returns, null
                        // included, replaces componentValue.
                        componentValue = dateChooser.select(getValue());
                        for (ChangeListener listenerList : changeListenerLists) {
                            // Listeners receive a null event, so they cannot read a source from
                            // it.
                            listenerList.stateChanged(null);
                        }
                        // Cleared only after the listeners have run, so during their calls the
                        // editor still counts as focused.
                        isDialogShowing = false;
                        updateButtonText();
                    }
                });
        return calendarButton;
    }

    protected String valueToString(Date value) {
        return getPrettyDate(value);
    }

    protected void addChangeListenerToEditingComponent(final ChangeListener listener) {
        changeListenerLists.add(listener);
    }

    protected boolean editingComponentStillHasFocus() {
        return calendarButton.hasFocus() || isDialogShowing;
    }

    private static String getPrettyDate(Date value) {
        // Formats as two-digit day, abbreviated month name in the default locale and four-digit
        // year; null gives an empty string.
        return value == null ? "" : new SimpleDateFormat("dd MMM yyyy").format(value);
    }

    protected Date getValueFromEditingComponent() {
        return componentValue;
    }

    @Override
    protected void setValueOnEditingComponent(Date value) {
        this.componentValue = value;
        updateButtonText();

    }





    private void updateButtonText() {

        if (componentValue != null) {
            // The trailing dots hint that pressing the button opens the chooser; revalidate lets
            // the layout resize the button to the new text.
            calendarButton.setText(getPrettyDate(componentValue) + "...");
        } else {
            calendarButton.setText("None...");
        }
        calendarButton.revalidate();
    }

    protected FocusListener getFocusListener() {
        return new EditingFocusListener() {
                        public void focusLost(FocusEvent e) {
                            // While the button has focus or the dialog is open the loss is
                            // ignored; otherwise the lost focus is reported first and the
                            // inherited handling runs after.
                            if (editingComponentStillHasFocus()) {
                                return;
                            }
                            notifyOfLostFocus(e);
                            super.focusLost(e);
                        }
        };
    }
}
