/*
 * Shows or hides a bubble tooltip listing a field editor's constraints, with three listeners
 * feeding one update method. A panel action hides it. A data change shows it only when the new
 * value is non-empty, fails isValid, and the editor's component has focus. Gaining focus shows it
 * for a current value that is non-empty and invalid, and losing focus hides it. The tooltip is
 * built on first show and reused, and the visible flag skips repeated shows.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.BubbleToolTip;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.notes.Acceptor;
import com.nordedex.plugins.notes.NotePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Determines whether a tooltip constraint should be displayed
 */
class ConstraintTooltipController {
    boolean visible = false;
    BubbleToolTip toolTip = null;

    ConstraintTooltipController(NotePanel panel, final FieldEditor fieldEditor) {

        panel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateTooltip(false, fieldEditor);
            }
        });

        fieldEditor.addDataListener(new Acceptor() {
            public void accept(Object t) {
                // valid is true only for a non-null, non-empty value that isValid rejects, so an
                // empty field never raises the tooltip.
                boolean valid = !(t == null || t.equals("") || fieldEditor.isValid(t));

                updateTooltip(valid && fieldEditor.getComponent().hasFocus(), fieldEditor);
            }
        });

        fieldEditor.getComponent().addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if(fieldEditor.getValue() == null) return;
                if(fieldEditor.getValue().equals("")) return;
                if(!fieldEditor.isCurrentValueValid()) {
                    updateTooltip(true, fieldEditor);
                }
            }

            public void focusLost(FocusEvent e) {
                updateTooltip(false, fieldEditor);
            }
        });
    }

    private void updateTooltip(boolean visible, FieldEditor fieldEditor) {
        // The hide is applied before the flag check, so any hide request reaches an existing
        // tooltip even when visible is already false.
        if(!visible && toolTip != null) toolTip.setVisible(false);
        if(this.visible == visible) return;
        // The tooltip and its text are built once, from the constraints present at the first show.
        if(visible && toolTip == null)
            toolTip = createToolTip(fieldEditor);
        this.visible = visible;
        if(toolTip != null)
            toolTip.setVisible(visible);
    }

    private static BubbleToolTip createToolTip(final FieldEditor fieldEditor) {
        // For constraints A and B this yields <li>A</li><li>B</li>.
        String constraintsList = "<li>" + StringUtilities.join("</li><li>", fieldEditor.getConstraints()) + "</li>";
        String text = "<html><b>This field must conform to the following constraints:</b><ul>" + constraintsList + "</ul></html>";
        Icons icon = new Icons(Dialogs.DialogIcon.INFORMATION.getIcon());
        return new BubbleToolTip(text, fieldEditor.getComponent(), icon);
    }
}
