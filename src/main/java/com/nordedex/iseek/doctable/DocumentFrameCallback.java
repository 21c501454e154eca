package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Finishes opening a document frame on the event thread once its viewers are set up.
 */
final class DocumentFrameCallback implements Runnable {
        final SplittableViewersPanel panel;
        final ISeekDocumentFrame frame;
        final MenuManager menuHelper;

        DocumentFrameCallback(SplittableViewersPanel splittableviewerspanel, ISeekDocumentFrame iseekdocumentframe, MenuManager menumanager) {
            panel = splittableviewerspanel;
            frame = iseekdocumentframe;
            menuHelper = menumanager;
        }

        public void run() {
            SwingUtilities.invokeLater(new Runnable() {
                final DocumentFrameCallback outer;

                public void run() {
                    // The panel's list of viewer wrappers, with the selected one first.
                    List list = outer.panel.getViewerWrappersWithSelectedFirst();
                    // A frame whose only viewer is the load-documents viewer has nothing to show,
                    // so it is disposed instead of being displayed.
                    if (list.size() == 1 && ((DocumentViewerWrapper) list.get(0)).getDocumentViewer() instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer) {
                        outer.frame.dispose();
                    } else {
                        // Menu bar and title are set before setVisible, so the frame first appears
                        // complete.
                        outer.menuHelper.assignDocumentFrameMenuBar(outer.frame);
                        outer.frame.setTitle(outer.panel.getNameForDocuments());
                        outer.frame.setVisible(true);
                    }
                }

                {
                    outer = DocumentFrameCallback.this;
                }
            });
        }
    }
