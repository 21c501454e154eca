/*
 * Watches the table's selection model and, once a change settles, sends the selection to other
 * viewers through sendSelection on the event dispatch thread. Changes made while
 * ignoreSelectionEvents is set are not sent.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.common.talkback.client.a;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.PerformanceLogger;

/**
 * Sends the table's selection to the other viewers when it changes.
 */
class SelectionChangeListener implements ListSelectionListener {
    final AnnotationTableViewer viewer;

    SelectionChangeListener(AnnotationTableViewer viewer) {
        this.viewer = viewer;
    }


    public void valueChanged(ListSelectionEvent evt) {
        // Adjusting events are skipped, so a drag sends the selection only once, when it ends.
        if(!evt.getValueIsAdjusting() && !viewer.ignoreSelectionEvents) {
            Runnable sendSelectionRunner = new Runnable()
            {
                public void run()
                {
                    // runs on the event dispatch thread
                    AnnotationTableViewer.sendSelection(viewer.selectionModel, viewer.getOutgoingMessageHandler());
                }
            };
            if (EventQueue.isDispatchThread()) {
                 sendSelectionRunner.run();
            } else {
                try {
                    // Off the dispatch thread, the caller blocks until the send finishes. An
                    // interrupt is only logged, while a failure inside the send is rethrown
                    // unchecked.
                    EventQueue.invokeAndWait(sendSelectionRunner);
                } catch (InterruptedException ex) {
                    String message = "AnnotationTable " + "InterruptedException (GEN-15155 + GEN-15880)" + ": " + ex.getMessage();
                    PerformanceLogger.logError(message);
                    a.a(message + " class=" + AnnotationTableViewer.class.getName());
                } catch (InvocationTargetException e){
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
