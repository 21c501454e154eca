/*
 * Caret listener that, after each caret move, sets owner.val$b enabled exactly when the action
 * stored under owner.val$c in the area's action map is enabled.
 */
package com.nordedex.plugins.workflows;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class CaretEnabler implements CaretListener {
    final JTextArea area;
    final WorkflowElementCustomCode$3 owner;


    CaretEnabler(final WorkflowElementCustomCode$3 owner, final JTextArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        // Deferred with invokeLater so the check runs after the caret event has been fully
        // handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$b.setEnabled(area.getActionMap().get(owner.val$c).isEnabled());
            }
        });
    }
}
