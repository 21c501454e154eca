/*
 * Secondary window that shows a DefaultDocumentPanel under the main frame. Closing is routed
 * through the panel: the window ignores the default close, and tryClose or canClose ask the panel
 * to clear, with tryClose disposing only when it agrees. The frame registers itself with
 * FrameManager at the end of construction, and refresh and checkViewedDocumentsExist let outside
 * code reload the panel or close the window when shown documents were deleted.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.gui.DefaultDocumentPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.ToolTipManager;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;

import unnamed.ClosePermission;
import unnamed.Refreshable;

public class ISeekDocumentFrame extends AuxilaryFrame implements ClosePermission, Refreshable {

	private final DefaultDocumentPanel documentPanel;
    /**
     * Loaded once per class and shared by every frame.
     */
    private static final Image applicationIcon = IconUtilities.getImage("geneious_32.png");

    public boolean canClose() {
        return documentPanel.clear();
    }

    public void tryClose() {
        // If the panel refuses to clear, the window stays open.
        boolean canClose = documentPanel.clear();
        if (canClose) {
            dispose();
        }
    }

	public ISeekDocumentFrame(DefaultDocumentPanel docPanel) {
		// The main frame must be a DocumentFrame, or the cast throws ClassCastException.
		super((DocumentFrame)GuiUtilities.getMainFrame());
		// The window must not close on its own, so the closing listener below can veto through
		// tryClose.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
	            tryClose();
			}
		});
		docPanel.focusExportableComponent();
		this.documentPanel = docPanel;
		this.setIconImage(applicationIcon);
		getSaveAction().setEnabled(false);
		getSaveAsAction().setEnabled(false);
		
		setSize(new Dimension(800,640));
		setLocationRelativeTo(getOwner());

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(docPanel, BorderLayout.CENTER);

        // toggling the tooltip manager hides any tooltip left showing when focus moves away
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });

		// Registration comes last, after the panel and layout are in place.
		FrameManager.addDocumentFrame(this);
	}

	public JComponent getExportableComponent() {
		return documentPanel.getSelectedViewerWrapper();
	}

    public void refresh() {
        documentPanel.handleSetDocuments(null);
    }

    public void checkViewedDocumentsExist() {
        if(documentPanel.isAnyDocumentDeleted()) {
            dispose();
        }
    }

    public DefaultDocumentPanel getDocumentPanel() {
        return documentPanel;
    }
}
