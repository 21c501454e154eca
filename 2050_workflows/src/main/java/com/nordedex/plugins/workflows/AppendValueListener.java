/*
 * Action listener that appends the placeholder for a fixed index to the owner's text option, then
 * widens the enclosing window by 100 pixels so the longer text has room.
 */
package com.nordedex.plugins.workflows;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AppendValueListener implements ActionListener {
    final int index;
    final WorkflowElementSaveAndContinue$3 owner;


    AppendValueListener(final WorkflowElementSaveAndContinue$3 owner, final int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Appends to the current value rather than replacing it, so repeated clicks add one
        // placeholder each.
        owner.val$c.textOption.setValue((String) owner.val$c.textOption.getValue() + WorkflowElementSaveAndContinue.Placeholder.forIndex(this.index));
        Container rootParent = ((JTextField)owner.val$c.textOption.getComponent()).getRootPane().getParent();
        rootParent.setSize(rootParent.getWidth()+100, rootParent.getHeight());
    }
}
