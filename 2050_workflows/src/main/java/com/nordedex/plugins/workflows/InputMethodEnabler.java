/*
 * Input method listener that keeps owner.val$b in step with the action stored under owner.val$c in
 * the area's action map. Whenever composed input method text or its caret changes, the action's
 * enabled state is copied onto owner.val$b on a later event-loop pass.
 */
package com.nordedex.plugins.workflows;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class InputMethodEnabler implements InputMethodListener {
    final JTextArea area;
    final WorkflowElementCustomCode$3 owner;


    InputMethodEnabler(final WorkflowElementCustomCode$3 owner, final JTextArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void inputMethodTextChanged(InputMethodEvent event) {
        // Both callbacks ignore the event and schedule the same deferred update.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$b.setEnabled(area.getActionMap().get(owner.val$c).isEnabled());
            }
        });
    }

    @Override
    public void caretPositionChanged(InputMethodEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$b.setEnabled(area.getActionMap().get(owner.val$c).isEnabled());
            }
        });
    }
}
