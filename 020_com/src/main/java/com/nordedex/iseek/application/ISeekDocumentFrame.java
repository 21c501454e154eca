/*
 * A secondary window, owned by the main frame, that shows a SplittableViewersPanel of documents
 * and registers itself with DocumentFrameRegistry when built. Closing the window always goes
 * through tryClose. tryClose lets the panel refuse the close, saves documents that had unsaved
 * changes, and only then disposes the frame. Save and Save As start disabled.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.gui.DocumentSaver;
import com.nordedex.iseek.gui.SplittableViewersPanel;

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

    /**
     * Copies the document list and the unsaved-changes flag before calling clear(), so both
     * reflect the panel as it was before clearing. If clear() returns false, nothing is saved and
     * the window stays open.
     */
    public boolean tryClose() {
        final ArrayList<ISeekDocument> iSeekDocuments = new ArrayList<ISeekDocument>(documentPanel.getDocuments());
        final boolean hasUnsavedChanges = documentPanel.hasUnsavedChanges();
        if (documentPanel.clear()) {
            if (hasUnsavedChanges) {
                DocumentSaver.saveDocuments(iSeekDocuments, true, null);
            }
            dispose();
            return true;
        }
        return false;
    }

    public ISeekDocumentFrame(final SplittableViewersPanel documentPanel) {
        super((DocumentFrame) GuiUtilities.getMainFrame());
        // The window system must not close the frame by itself, so that the listener below can
        // route every close through tryClose, which may keep the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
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

            public void windowLostFocus(WindowEvent e) {
                // Turning the shared tooltip manager off and back on when focus leaves hides any
                // tooltip still showing from this window.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
        DocumentFrameRegistry.registerDocumentFrame(this);
    }


    /**
     * Exports whichever viewer wrapper the panel reports as selected.
     */
    public JComponent getExportableComponent() {
        SplittableViewersPanel.DocumentViewerWrapper selectedViewerWrapper
                = documentPanel.getSelectedViewerWrapper();
        return selectedViewerWrapper;
    }

    public void checkViewedDocumentsExist() {
        // This path disposes directly, without the save step that tryClose performs.
        if(documentPanel.isAnyDocumentDeleted()) {
            dispose();
        }
    }

    public SplittableViewersPanel getDocumentPanel() {
        return documentPanel;
    }

}
