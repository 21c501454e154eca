/*
 * Shows a bubble tooltip that lists an editor's constraints while the editor's component has focus
 * and holds a non-empty value that fails validation. It hides the tooltip on any panel action and
 * whenever focus is lost. The three listeners share the shown flag and the tooltip instance. The
 * tooltip is built lazily the first time it is needed and is then reused, so its text reflects the
 * constraints at that moment.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.BubbleToolTip;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.notes.DataChangeListener;
import com.nordedex.plugins.notes.NotePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class EditorTooltipBinder {

    boolean tooltipShown = false;
    BubbleToolTip tooltip = null;

    EditorTooltipBinder(NotePanel instance, final FieldEditor editor){
        instance.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTooltipVisible(false, editor);
            }
        });
        editor.addDataChangeListener(new DataChangeListener() {
            @Override
            public void dataChanged(Object newData) {
                // Null and empty input never count as a failure, so clearing the field hides the
                // tooltip even under a constraint.
                boolean dataChanged = newData != null && !newData.equals("") && !editor.isValid(newData);
                // A change made while the component lacks focus always hides the tooltip, whatever
                // its validity.
                setTooltipVisible(dataChanged && editor.getComponent().hasFocus(), editor);
            }
        });
        editor.getComponent().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // With no value, focus gain leaves the tooltip state untouched.
                if(editor.getValue2() == null) {
                    return;
                }
                if(!editor.getValue2().equals("") && !editor.isCurrentValueValid()) {
                    setTooltipVisible(true, editor);
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                setTooltipVisible(false, editor);
            }
        });
    }

    private void setTooltipVisible(boolean showTooltip, FieldEditor editor) {
        // A hide request is applied to an existing tooltip even when the flag already reads
        // hidden.
        if (!showTooltip && tooltip != null) {
            tooltip.setVisible(false);
        }
        // Only a change of state acts, so repeated show requests neither rebuild nor re-show the
        // bubble.
        if (tooltipShown != showTooltip) {
            if (showTooltip && tooltip == null) {
                tooltip = createTooltip(editor);
            }

            tooltipShown = showTooltip;
            if(tooltip != null) {
                tooltip.setVisible(showTooltip);
            }
        }
    }

    private static BubbleToolTip createTooltip(FieldEditor editor) {
        // Each constraint becomes an HTML list item; two constraints A and B give
        // "<li>A</li><li>B</li>".
        String constraints = "<li>"+StringUtilities.join("</li><li>", editor.getConstraints()) + "</li>";
        String text = "<html><b>This field must conform to the following constraints:</b><ul>"+constraints+"</ul></html>";
        Icons icon = new Icons(Dialogs.DialogIcon.INFORMATION.getIcon());
        return new BubbleToolTip(text, editor.getComponent(), icon);
    }
}
