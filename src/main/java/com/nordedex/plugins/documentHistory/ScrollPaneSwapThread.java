/*
 * Replaces the load task's status label with the finished scroll pane in the centre of the task's
 * component, then revalidates so the layout shows the new pane.
 */
package com.nordedex.plugins.documentHistory;

import java.awt.BorderLayout;
import javax.swing.JScrollPane;

class ScrollPaneSwapThread extends Thread{
    final JScrollPane newPane;
    final DocumentHistoryLoadThread task;

    ScrollPaneSwapThread(DocumentHistoryLoadThread task, String name, JScrollPane newPane) {
        super(name);
        this.task = task;
        this.newPane = newPane;
    }

    @Override
    public void run() {
        task.component.remove(task.statusLabel);
        task.component.add(newPane, BorderLayout.CENTER);
        task.component.validate();
    }
}
