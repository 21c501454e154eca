/*
 * SimpleListener that, on each objectChanged notification, schedules a copy of the enabled state
 * of the action stored under owner.val$c in the area's action map onto owner.val$b.
 */
package com.nordedex.plugins.workflows;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class ObjectChangeEnabler implements SimpleListener {
    final JTextArea area;
    final WorkflowElementCustomCode$3 owner;


    ObjectChangeEnabler(final WorkflowElementCustomCode$3 owner, final JTextArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void objectChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$b.setEnabled(area.getActionMap().get(owner.val$c).isEnabled());
            }
        });
    }
}
