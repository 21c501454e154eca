/*
 * Shows a bubble tooltip listing a note field's constraint descriptions while the user edits that
 * field. Three sources drive it: an action on the panel, a data change on the field, and focus
 * changes on the field's editing component. All three go through updateToolTip, which keeps the
 * last requested state in `visible` and creates the tooltip lazily on the first request to show
 * it. Focus gain shows the bubble for any non-empty editable value, and a value change shows it
 * only for an invalid value. Focus loss and panel actions hide it.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.BubbleToolTip;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.notes.NotePanel;
import com.nordedex.plugins.notes.DataChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class ConstraintToolTipManager {
    /**
     * Last state requested through updateToolTip; a request to show only acts when it differs from
     * this.
     */
    boolean visible = false;
    /**
     * Built on the first request to show and then reused, so its text holds the constraint
     * descriptions from that moment.
     */
    BubbleToolTip toolTip = null;

    ConstraintToolTipManager(NotePanel panel, final NoteFieldComponent field) {
        (panel).addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                updateToolTip(false, field);
            }
        });
        field.addDataChangeListener(new DataChangeListener(){
            public void valueChanged(Object value) {
                // A null value leaves the bubble as it is.
                if(value == null) {
                    return;
                }
                // An empty string counts as valid, so clearing the field hides the bubble. An
                // invalid value shows it only while the editor has focus; otherwise the bubble is
                // hidden.
                boolean invalid = !value.equals("") && !field.isValid(value);
                updateToolTip(invalid && field.getEditingComponent().hasFocus(), field);
            }
        });
        field.getEditingComponent().addFocusListener(new FocusListener(){
            public void focusGained(FocusEvent e) {
                if(field.getValueString() == null) {
                    return;
                }
                // On focus, any non-empty value in an editable field shows the bubble, whether or
                // not the value is valid.
                if(!field.getValueString().equals("") && !field.isReadOnly()) {
                    updateToolTip(true, field);
                }
            }
            public void focusLost(FocusEvent e) {
                updateToolTip(false, field);
            }
        });
    }

    /**
     * A request to hide always hides an existing tooltip, even when `visible` is already false. A
     * request to show only acts on a false-to-true change and creates the tooltip if needed.
     */
    private void updateToolTip(boolean visible, NoteFieldComponent field) {
        if(!visible && toolTip != null) {
            toolTip.setVisible(false);
        }
        if(this.visible != visible) {
            if(visible && toolTip == null) {
                toolTip = createToolTip(field);
            }
            this.visible = visible;
            if(toolTip != null) {
                toolTip.setVisible(visible);
            }
        }
    }

    private static BubbleToolTip createToolTip(NoteFieldComponent field) {
        // Wraps each description in list-item tags; for example, descriptions "a" and "b" give
        // "<li>a</li><li>b</li>".
        String result = "<li>" + StringUtilities.join("</li><li>", field.getConstraintDescriptions()) + "</li>";

        String tooltip = "<html><b>This field must conform to the following constraints:</b><ul>"+result+"</ul></html>";
        Icons icon = new Icons(Dialogs.DialogIcon.INFORMATION.getIcon());
        return new BubbleToolTip(tooltip, field.getEditingComponent(), icon);
    }
}
