package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Maximises a document frame after the events already queued have been handled (on Linux a frame
 * maximised straight away can lose the setting while it is still being shown).
 */
final class LinuxMaximiseTask implements Runnable {
    final ISeekDocumentFrame frame;

    LinuxMaximiseTask(ISeekDocumentFrame frame) {
        this.frame = frame;
    }

    public void run() {
        // Deferred twice more so that the events queued after the frame was shown run first.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(
                () -> frame.setExtendedState(Frame.MAXIMIZED_BOTH))));
    }
}
