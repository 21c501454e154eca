/*
 * Holds a document frame and, when run, queues a DeferredInvokeTask, which then queues
 * FrameMaximizer, so that work runs only after two more event-queue passes.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import javax.swing.SwingUtilities;

final class DocumentTable$12 implements Runnable {
        final ISeekDocumentFrame frame;

        DocumentTable$12(ISeekDocumentFrame iseekdocumentframe) {
            frame = iseekdocumentframe;
        }

        public void run() {
            SwingUtilities.invokeLater(new DeferredInvokeTask(this));
        }
    }
