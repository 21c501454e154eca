/*
 * Action listener bound to one code example: choosing it loads the example's code into
 * owner.val$d.codeOption, its extra code into owner.val$b when that is not null, and scrolls
 * owner.val$c back to the top.
 */
package com.nordedex.plugins.workflows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ResultSelectionListener implements ActionListener {
    final CodeExamples.CodeExample entry;
    final WorkflowElementCustomCode$5 owner;


    ResultSelectionListener(final WorkflowElementCustomCode$5 owner, final CodeExamples.CodeExample entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.val$d.codeOption.setValue(entry.code);
        if(owner.val$b != null) owner.val$b.setValue(entry.extraCode);
        // Deferred so the scroll reset runs after events already queued by setting the new values.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$c.getVerticalScrollBar().setValue(0);
            }
        });
    }
}
