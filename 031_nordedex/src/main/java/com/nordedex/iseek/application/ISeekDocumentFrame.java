/*
 * Auxiliary window, owned by the main frame, that shows one SplittableViewersPanel and closes only
 * when that panel agrees to clear. The window-closing event and external callers share the same
 * path through tryClose: it records the panel's documents and unsaved state, clears the panel,
 * passes unsaved documents to ViewerSaveRegistry and disposes. Construction ends by registering
 * the frame with FrameRegistry.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewerSaveRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;

public class ISeekDocumentFrame extends AuxilaryFrame {

    private final SplittableViewersPanel documentPanel;

    private static final Image applicationIcon = IconUtilities.getImage("geneious_32.png");

    public boolean tryClose() {
        // The document list and the unsaved flag are captured before clear(), so the values
        // reported afterwards describe the panel as it was before clearing.
        ArrayList documentList = new ArrayList<>(documentPanel.getDocuments());
        boolean unsaved = documentPanel.hasUnsavedChanges();
        // If clear() returns false, the frame stays open and tryClose reports false to its caller.
        if(documentPanel.clear()) {
            if(unsaved) {
                ViewerSaveRegistry.handleClosedDocuments(documentList, true, null);
            }
            dispose();
            return true;
        } else {
            return false;
        }
    }

    public ISeekDocumentFrame(SplittableViewersPanel documentPanel) {
        super((DocumentFrame)GuiUtilities.getMainFrame());

        // With the default close turned off, a close request does nothing until tryClose runs, so
        // the window stays open when clear() refuses.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                tryClose();
            }
        });

        this.documentPanel = documentPanel;

        setIconImage(applicationIcon);

        getSaveAction().setEnabled(false);
        getSaveAsAction().setEnabled(false);

        setSize(new Dimension(1024, 720));
        setLocationRelativeTo(getOwner());
        getContentPane().setLayout(new BorderLayout(0, 0));

        getContentPane().add(documentPanel, BorderLayout.CENTER);

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            // Switching the shared tooltip manager off and on again hides any tooltip still
            // showing when this window loses focus.
            public void windowLostFocus(WindowEvent e) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }

        });
		FrameRegistry.register(this);
    }

    public JComponent getExportableComponent() {
        return documentPanel.getSelectedViewerWrapper();
    }

    /**
     * Closes this frame if any of the viewed documents no longer exist.
     */
    public void checkViewedDocumentsExist() {
        if (documentPanel.isAnyDocumentDeleted()) {
            // Disposes directly without going through tryClose, so the panel is not cleared and no
            // save handling runs.
            dispose();
        }
    }

    public SplittableViewersPanel getDocumentPanel() {
        return documentPanel;
    }
}
