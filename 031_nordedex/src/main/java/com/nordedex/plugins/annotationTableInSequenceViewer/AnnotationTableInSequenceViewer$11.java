/*
 * Wraps the outer viewer as a listener whose every objectChanged call queues a new u runnable,
 * built around this listener, on the Swing event thread.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class AnnotationTableInSequenceViewer$11 implements SimpleListener {
    AnnotationTableInSequenceViewer$11(AnnotationTableInSequenceViewer this$0) {
        this.this$0 = this$0;
    }

    public void objectChanged() {
        SwingUtilities.invokeLater(new u(this));
    }

    final AnnotationTableInSequenceViewer this$0;
}
