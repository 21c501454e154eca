/*
 * Shows a document frame for a viewers panel on the event thread, or disposes of the frame when
 * the panel holds nothing but a load-documents viewer. Before showing it, the frame gets its menu
 * bar from the menu manager and a title from the panel's documents.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

import javax.swing.SwingUtilities;

class ViewerFrameDisplayTask implements Runnable {
    ViewerFrameDisplayTask(SplittableViewersPanel panel, ISeekDocumentFrame frame, MenuManager menuManager) {
        this.panel = panel;
        this.frame = frame;
        this.menuManager = menuManager;
    }

    public void run() {
        // The work is always queued with invokeLater, even when run is already called on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final List<DocumentViewerWrapper> wrappersWithSelectedFirst = panel.getViewerWrappersWithSelectedFirst();
                // Exactly one wrapper whose viewer is a LoadDocumentsViewer means disposal; two
                // wrappers, or one of another kind, lead to the frame being shown.
                boolean onlyLoadDocumentsViewer = wrappersWithSelectedFirst.size() == 1 && wrappersWithSelectedFirst.get(0).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer;
                if(onlyLoadDocumentsViewer) {
                    frame.dispose();
                    return;
                }
                menuManager.assignDocumentFrameMenuBar(frame);
                frame.setTitle(panel.getNameForDocuments());
                frame.setVisible(true);
            }
        });
    }


    private final SplittableViewersPanel panel;
    private final ISeekDocumentFrame frame;
    private final MenuManager menuManager;
}
