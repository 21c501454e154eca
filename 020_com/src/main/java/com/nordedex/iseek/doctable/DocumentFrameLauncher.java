/*
 * Runnable that queues a WindowContext built from this launcher, and so carrying its frame, onto
 * the Swing event thread.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import javax.swing.SwingUtilities;

class DocumentFrameLauncher implements Runnable {
    DocumentFrameLauncher(ISeekDocumentFrame frame) {
        this.frame = frame;
    }

    public void run() {
        SwingUtilities.invokeLater(new WindowContext(this));
    }

    final ISeekDocumentFrame frame;
}
