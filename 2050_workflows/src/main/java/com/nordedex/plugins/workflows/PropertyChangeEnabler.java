/*
 * Property change listener that, for any property change it receives, later copies the enabled
 * state of the action under owner.val$c in the area's action map onto owner.val$b.
 */
package com.nordedex.plugins.workflows;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class PropertyChangeEnabler implements PropertyChangeListener {
    final JTextArea area;
    final WorkflowElementCustomCode$3 owner;


    PropertyChangeEnabler(final WorkflowElementCustomCode$3 owner, final JTextArea area) {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's property name and values are not examined.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$b.setEnabled(area.getActionMap().get(owner.val$c).isEnabled());
            }
        });
    }
}
