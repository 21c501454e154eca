/*
 * A panel that wraps a DocumentViewer, or, through the second constructor, a bare component with a
 * name and an incoming message handler. Print, find, action and message-handler queries go to the
 * viewer; without one, they return null or the stored fallback. Its main logic guards saving.
 * getSaveAction wraps the viewer's save action so that it first compares each document's current
 * revision with the revision recorded when it was opened. On a mismatch the user chooses to
 * discard the external changes, back them up as copies, or cancel. The panel also holds its
 * toolbars and toggleable buttons so clear can tear them down.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.documents.DocumentRevisionNumbers;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import jebl.util.ProgressListener;

/**
 * Wrapper for a DocumentViewer.  This also allows the viewer to be null with a name, incoming messagehandler, and parent component supplied.
 */

public class DocumentViewerWrapper extends JPanel {
    /**
     * Revision snapshot indexed in step with documents; recordRevisionNumbers replaces it after a
     * completed save.
     */
    private DocumentRevisionNumbers documentRevisionNumbers;
    private AnnotatedPluginDocument[] documents;
    private Component parentWindowComponent;
    /**
     * The dialog result is compared with these constants by reference, so the same String
     * instances must be the ones passed as buttons.
     */
    static final String DISCARD_EXTERNAL_CHANGES = "Discard external changes";
    static final String BACKUP_EXTERNAL_CHANGES = "Backup external changes";

    /**
     * Only the component constructor sets a value; the viewer constructor leaves it null, and
     * getIncomingMessageHandler then asks the viewer.
     */
    private final DocumentViewerMessageHandler incomingMessageHandler;
    private final String viewerName;

    private DocumentViewerMessageHandler outgoingMessageHandler;
    private DocumentViewerFactory viewerFactory;
    private DocumentViewer documentViewer;
    private JComponent component;
    private JComponent printableComponent;
    private GeneiousActionToolbar toolbar;
    private JToolBar rightToolbar;

    private List<JComponent> expanderButtons = new ArrayList<JComponent>();
    private List<JComponent> splitButtons = new ArrayList<JComponent>();

    public DocumentViewerWrapper(DocumentViewer documentViewer, DocumentViewerFactory viewerFactory, AnnotatedPluginDocument[] documents, Component parentWindowComponent, DocumentRevisionNumbers documentRevisionNumbers) {
        super(new BorderLayout());
        this.viewerFactory = viewerFactory;
        this.documents = documents;
        this.parentWindowComponent = parentWindowComponent;
        this.documentRevisionNumbers = documentRevisionNumbers;
        this.incomingMessageHandler = null;
        // Resolved before the null check below, so viewerFactory must be non-null whenever the
        // viewer is null or has no name.
        this.viewerName = getViewerName(documentViewer, viewerFactory);
        this.documentViewer = documentViewer;

        if (documentViewer == null) {
            // With no viewer, nothing is added and the opacity is left unchanged.
            return;
        }
        printableComponent = documentViewer.getPrintableComponent();
        component = documentViewer.getComponent();
        setOpaque(false);
        if (component == null) {
            return;
        }

        add(component, BorderLayout.CENTER);
    }

    /**
     * This form has no viewer, factory, documents or revisions, so the print, find, action and
     * save methods return null, getDocumentName returns "", and the revision checks return false.
     */
    public DocumentViewerWrapper(JComponent component, Component parentWindowComponent, DocumentViewerMessageHandler incomingMessageHandler, String viewerName) {
        super(new BorderLayout());
        this.component = component;
        this.parentWindowComponent = parentWindowComponent;
        this.incomingMessageHandler = incomingMessageHandler;
        this.viewerName = viewerName;

        setOpaque(false);
        if (component == null) {
            return;
        }

        add(component, BorderLayout.CENTER);
    }

    private void recordRevisionNumbers() {
        // Without documents there is nothing to snapshot, and the existing snapshot, possibly
        // null, is kept.
        if (documents == null) {
            return;
        }
        documentRevisionNumbers = new DocumentRevisionNumbers(documents);

    }

    public void addToolbar(JComponent component) {
        // BorderLayout keeps one NORTH component, so a second call replaces the first toolbar.
        add(component, BorderLayout.NORTH);
    }

    public DocumentViewer getDocumentViewer() {
        return documentViewer;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getName() {
        return viewerName;
    }

    public static String getViewerName(DocumentViewer documentViewer, DocumentViewerFactory viewerFactory) {
        if (documentViewer != null) {
            String name = documentViewer.getName();
            if (name != null) {
                return name;
            }

        }
        return viewerFactory.getName();
    }

    public Printable getPrintable() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getPrintable();
    }

    public ExtendedPrintable getExtendedPrintable() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getExtendedPrintable();
    }

    public Findable getFindable() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getFindable();
    }

    public ActionProvider getActionProvider() {
        if (documentViewer == null) {
            return null;
        }
        final ActionProvider original = documentViewer.getActionProvider();
        if (original == null) {
            return null;
        }
        // Hands out the viewer's provider with its save action swapped for the revision-checking
        // one from getSaveAction, so saves started from the provider are also guarded.
        return new ExtendedActionProvider(original) {
            @Override
            public GeneiousAction getSaveAction() {
                return DocumentViewerWrapper.this.getSaveAction();
            }
        };

    }

    private GeneiousAction getInternalSaveAction() {
        if (documentViewer == null) {
            return null;
        }

        ActionProvider actionProvider = documentViewer.getActionProvider();
        if (actionProvider == null) {
            return null;
        }
        return actionProvider.getSaveAction();
    }

    /**
     * True only while the viewer's own save runs inside the guarded action.
     */
    private boolean isCurrentlySaving = false;

    public boolean isCurrentlySaving() {
        return isCurrentlySaving;
    }

    /**
     * A new wrapper is built on each call around the viewer's current save action; null if the
     * viewer has none.
     */
    public GeneiousAction getSaveAction() {
        final GeneiousAction original = getInternalSaveAction();
        if (original == null) {
            return null;
        }

        return new GeneiousAction(original) {
            public void actionPerformed(ActionEvent e) {
                // A re-entrant save, such as one triggered from inside the running save, fails
                // fast instead of running twice.
                if (isCurrentlySaving()) {
                    throw new IllegalStateException("Shouldn't be able to start saving again while a save is already in progress");
                }
                if (haveDocumentRevisionNumbersChanged()) {
                    // With several documents the message uses plural wording and adds a trailing
                    // "s" to "document".
                    boolean isMultiple = documents.length > 1;
                    String message = "Your changes have been made to an old version of " + (isMultiple ? "one or more of these documents that have" : "this document that has")
                            + " not had some external changes applied.\n" +
                            "\n" +
                            "You may either\n" +
                            "1) Save your local changes and discard the external changes\n" +
                            "2) Save your local changes and save a copy of the external changes to a backup copy of the document"
                            + (isMultiple ? "s" : "")
                            + "\n\n";
                    String cancel = "Cancel";
                    String[] buttons = new String[]{DISCARD_EXTERNAL_CHANGES, BACKUP_EXTERNAL_CHANGES, cancel};
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(buttons, "Conflicting changes!", parentWindowComponent, Dialogs.DialogIcon.WARNING);
                    // Widens the dialog's default maximum width by 50 px to fit the long message.
                    dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
                    dialogOptions.setDefaultButton(cancel);
                    Object option = Dialogs.showDialog(dialogOptions, message);
                    // Any result other than Cancel or Backup falls through to the discard branch,
                    // which goes ahead with the save.
                    if (option == cancel) {
                        ActivityLog.log("cancel");
                        return;
                    } else if (option == BACKUP_EXTERNAL_CHANGES) {
                        ActivityLog.log("save a backup");
                        // A failed backup aborts the save, but any backups already written for
                        // earlier documents stay.
                        if (!backupOutOfDateDocuments()) {
                            return;
                        }
                    } else {
                        ActivityLog.log("discardExternal");
                    }

                }
                try {
                    // The finally block clears the flag even if the viewer's save throws, so later
                    // saves are not blocked.
                    isCurrentlySaving = true;
                    original.actionPerformed(e);
                } finally {
                    isCurrentlySaving = false;
                }
                // The snapshot is retaken only when the save leaves the action disabled. If it
                // stays enabled, the old snapshot remains, and the next save is checked against it
                // again.
                if (!original.isEnabled()) {
                    recordRevisionNumbers();
                }
                // Runs after every save that was not cancelled or aborted by a failed backup.
                OperationRegistry.refreshSelection();
            }
        };
    }

    /**
     * Compares the documents index by index against the snapshot and stops at the first mismatch:
     * viewed [3, 5] and current [3, 6] returns true at index 1. With no documents it returns
     * false, so no warning is shown.
     */
    public boolean haveDocumentRevisionNumbersChanged() {
        if (documents == null) {
            return false;
        }
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument documentChecking = documents[i];
            int revisionNumberViewed = documentRevisionNumbers.getRevisionNumber(i);
            if (documentChecking.getRevisionNumber() != revisionNumberViewed) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each changed document, writes a duplicate named "backup of <name>". It goes to the
     * document's own database when that is writable, otherwise to a destination from
     * ResultsManager. It returns false at the first failure; unchanged documents are skipped.
     */
    private boolean backupOutOfDateDocuments() {
        if (documents == null) {
            return false;
        }
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument documentChecking = documents[i];
            int revisionNumberViewed = documentRevisionNumbers.getRevisionNumber(i);
            int currentRevisionNumber = documentChecking.getRevisionNumber();
            ActivityLog.log("viewed revision=" + revisionNumberViewed + " current revision=" + currentRevisionNumber);
            if (currentRevisionNumber != revisionNumberViewed) {
                ActivityLog.log("document " + i + " revision number changes from " + revisionNumberViewed + " to " + currentRevisionNumber);
                AnnotatedPluginDocument backupDocument = DocumentUtilities.duplicateDocument(documentChecking, false);
                if (backupDocument == null) {
                    ErrorUtilities.displayExceptionMessage("Failed to save document backup.", new DatabaseServiceException("Can't load document to backup", false));
                    return false;
                } else {
                    backupDocument.setName("backup of " + documentChecking.getName());

                    DatabaseService databaseService = documentChecking.getDatabase();
                    WritableDatabaseService writableDatabaseService;
                    if (databaseService instanceof WritableDatabaseService) {
                        writableDatabaseService = (WritableDatabaseService) databaseService;
                    } else {
                        writableDatabaseService = ResultsManager.resolveDestination(false, null, null, null, null, null);
                        // No destination was resolved, so the save is abandoned here without an
                        // error message.
                        if (writableDatabaseService == null) {
                            return false;
                        }
                    }
                    try {
                        writableDatabaseService.addDocumentCopy(backupDocument, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to save document backup", e);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isSaveActionEnabled() {
        GeneiousAction action = getSaveAction();
        // False when the viewer offers no save action.
        return action != null && action.isEnabled();
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getNoLongerViewedListener();
    }

    public JComponent getPrintableComponent() {
        // Falls back to the main component when the viewer gives no separate printable one.
        return printableComponent != null ? printableComponent : component;
    }

    /**
     * Joins names with ", ". "Alpha sequence, Beta sequence" is 29 characters and is kept. A
     * joined string over 30 characters with more than one document becomes "<first name> and
     * others". A single long name is never shortened.
     */
    public String getDocumentName() {
        if (documents == null) {
            return "";
        }
        List<String> names = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : documents) {
            names.add(doc.getName());
        }
        String text = StringUtilities.join(", ", names);
        if (text.length() > 30 && documents.length > 1) {
            text = documents[0].getName() + " and others";
        }
        return text;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        if (documentViewer == null) {
            // The stored handler is used only when there is no viewer; otherwise the viewer's own
            // handler is returned.
            return incomingMessageHandler;
        }
        return documentViewer.getIncomingMessageHandler();
    }

    public DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingMessageHandler;
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        // Stored here as well as passed on, so getOutgoingMessageHandler works even when there is
        // no viewer.
        this.outgoingMessageHandler = outgoingMessageHandler;
        if (documentViewer != null) {
            documentViewer.setOutgoingMessageHandler(outgoingMessageHandler);
        }
    }

    public DocumentViewerFactory getViewerFactory() {
        return viewerFactory;
    }

    /**
     * Only recorded; setShowToolbarLabels and clear use it later.
     */
    public void setToolbar(GeneiousActionToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setRightHandToolbar(JToolBar toolbar) {
        this.rightToolbar = toolbar;
    }

    public void addExpanderButton(JComponent button) {
        // Recorded so setShowExpanderButtons can show or hide them all together; setSplit does the
        // same for split buttons.
        expanderButtons.add(button);
    }

    public void addSplitButton(JComponent splitButton) {
        splitButtons.add(splitButton);
    }

    public void setShowToolbarLabels(boolean showLabels) {
        if (toolbar != null) {
            toolbar.setShowLabels(showLabels);
        }
    }

    public void setSplit(boolean showSplit) {
        for (JComponent button : splitButtons) {
            button.setVisible(showSplit);
        }
    }

    public void setShowExpanderButtons(boolean showExpander) {
        for (JComponent button : expanderButtons) {
            button.setVisible(showExpander);
        }
    }

    public void setCollapseToolbar(boolean collapseToolbar) {

    }

    public String toString() {
        // The name is used only when a factory exists; wrappers built from a bare component print
        // "null".
        return getClass().getSimpleName() + ":" + (viewerFactory == null ? "null" : getName());
    }

    public Component getParentWindowComponent() {
        return parentWindowComponent;
    }

    public void clear() {
        if (toolbar != null) {
            // Empties the toolbar's whole parent container, not only the toolbar, so anything else
            // in that container is removed too.
            if (toolbar.getParent() != null) {
                toolbar.getParent().removeAll();
            }
            ComponentUtilitiesImplementation.clearToolbar(toolbar);
            // Nulling the references makes a second call to clear skip the toolbar steps.
            toolbar = null;
        }
        if (rightToolbar != null) {
            if (rightToolbar.getParent() != null) {
                rightToolbar.getParent().removeAll();
            }
            rightToolbar.removeAll();
            rightToolbar = null;
        }
        removeAll();
    }
}
