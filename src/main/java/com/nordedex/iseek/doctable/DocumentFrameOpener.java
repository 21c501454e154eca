/*
 * Finishes opening a document frame on the Swing event thread. If the viewers panel holds only the
 * load-documents viewer, the frame is disposed. Otherwise the frame gets its menu bar and a title
 * built from the panel's documents, and is made visible.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

import javax.swing.SwingUtilities;

final class DocumentFrameOpener implements Runnable {
    final SplittableViewersPanel viewersPanel;
    final ISeekDocumentFrame frame;
    final MenuManager menuHelper;

    DocumentFrameOpener(SplittableViewersPanel viewersPanel, ISeekDocumentFrame frame, MenuManager menuHelper) {
        this.viewersPanel = viewersPanel;
        this.frame = frame;
        this.menuHelper = menuHelper;
    }

    public void run() {
        // run only queues the work with SwingUtilities.invokeLater, so it returns at once and the
        // frame changes happen later on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                List viewerWrappers = viewersPanel.getViewerWrappersWithSelectedFirst();

                if (viewerWrappers.size() == 1 && ((DocumentViewerWrapper)viewerWrappers.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer) {
                    frame.dispose();
                    return;
                }

                menuHelper.assignDocumentFrameMenuBar(frame);

                frame.setTitle(viewersPanel.getNameForDocuments());

                // The menu bar and title are set before setVisible, so the frame is shown with
                // them already in place.
                frame.setVisible(true);
            }
        });
    }
}
