package com.nordedex.iseek.application;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;

/**
 * A frame that displays documents in a {@link SplittableViewersPanel}.
 */
public class ISeekDocumentFrame extends AuxilaryFrame {
    private final SplittableViewersPanel documentPanel;
    private SequenceSelection sequenceSelection;

    /** Tries to close the frame. Returns false and doesn't close the frame if a viewer is currently
     * saving or the document panel could not be cleared. Returns true if the frame was closed. */
    public boolean tryClose() {
        // Closing while a viewer saves could lose the save, so the frame is kept open and false is
        // returned.
        if (documentPanel.isAnyViewerCurrentlySaving()) {
            ActivityLog.warning("disable close due to document currently saving");
            return false;
        }

        // Dispose only once the panel has been cleared; if clearing is refused, the frame stays as
        // it was.
        if (documentPanel.clear()) {
            dispose();
            return true;
        }
        return false;
    }

    public ISeekDocumentFrame(SplittableViewersPanel documentPanel) {
        super((DocumentFrame) GuiUtilities.getMainFrame());
        // The window's close button goes through tryClose, so a frame that is saving or whose
        // panel refuses to clear stays open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                tryClose();
            }
        });
        this.documentPanel = documentPanel;

        GuiUtils.prepareFrame(this);

        getSaveAction().setEnabled(false);
        getSaveAsAction().setEnabled(false);

        setSize(new Dimension(1024, 720));
        // Centres over the main frame, which is the owner passed to the superclass.
        setLocationRelativeTo(getOwner());

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(documentPanel, BorderLayout.CENTER);

        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Force tool tip manager to stop displaying tool tips
                // when a window loses focus.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });

        // Registered last, so the frame is fully built by the time other code can look it up.
        DocumentWindows.addDocumentFrame(this);
    }

    public JComponent getExportableComponent() {
        return documentPanel.getSelectedViewerWrapper();
    }

    /**
     * Closes the frame once any viewed document has been deleted, unless tryClose refuses.
     */
    public void checkViewedDocumentsExist() {
        if (documentPanel.isAnyDocumentDeleted()) {
            tryClose();
        }
    }

    public SplittableViewersPanel getDocumentPanel() {
        return documentPanel;
    }

    /**
     * @param sequenceSelection the selection. May be null.
     */
    public void setSequenceSelection(SequenceSelection sequenceSelection) {
        this.sequenceSelection = sequenceSelection;
    }

    /**
     * Null until a selection is set, and it may be set back to null.
     */
    @Nullable
    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }
}
