/*
 * Wraps a document viewer's component in a panel and guards saving against changes made to the
 * same documents elsewhere. The first constructor records each document's revision number when
 * viewing starts. The save action from getSaveAction compares current revisions with that record
 * and, on a mismatch, asks the user whether to discard or back up the external changes. It then
 * runs the viewer's own save action and takes a new record once that action is disabled. The
 * second constructor wraps a plain component with no documents or viewer, so the getters that
 * delegate to a viewer return null. The panel also exposes toolbar, expander-button and
 * split-button visibility switches.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.ErrorReporter;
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
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.plugin.ActionRegistry;
import com.nordedex.iseek.plugin.NewDocumentSaver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class DocumentViewerWrapper extends JPanel {
    /**
     * Parallel to documents: index i holds the revision of documents[i] at the last record. It
     * stays null when documents is null.
     */
    private int[] documentRevisionNumbers;
    private AnnotatedDocument[] documents;
    private Component parentWindowComponent;

    /**
     * The dialog answer is compared by reference against these constants, so the same objects must
     * be placed in the options array.
     */
    static final String DISCARD_EXTERNAL_CHANGES = "Discard external changes";
    static final String BACKUP_EXTERNAL_CHANGES = "Backup external changes";
    /**
     * Final and set only by the component-only constructor; the viewer constructor sets it to
     * null.
     */
    private final DocumentViewerMessageHandler incomingMessageHandler;
    private DocumentViewerMessageHandler outgoingMessageHandler;
    private DocumentViewerFactory viewerFactory;
    private DocumentViewer documentViewer;
    private JComponent component;
    private JComponent printableComponent;
    private GeneiousActionToolbar toolbar;
    /**
     * Shown or hidden together by setShowExpanderButtons; splitButtons is handled the same way by
     * setSplit.
     */
    private List<JComponent> expanderButtons = new ArrayList<JComponent>();
    private List<JComponent> splitButtons = new ArrayList<JComponent>();

    public DocumentViewerWrapper(DocumentViewer documentViewer, DocumentViewerFactory viewerFactory, AnnotatedDocument[] documents, Component parentWindowComponent) {
        super(new BorderLayout());
        this.viewerFactory = viewerFactory;
        this.documents = documents;
        this.parentWindowComponent = parentWindowComponent;
        // Must run after documents is assigned and before any save, because
        // haveDocumentRevisionNumbersChanged indexes the array filled here.
        recordRevisionNumbers();
        incomingMessageHandler = null;

        // take the viewer's components and add the main one
        this.documentViewer = documentViewer;
        // A null viewer leaves an empty panel, with component and printableComponent both null.
        if(documentViewer == null)
            return;
        printableComponent = documentViewer.getPrintableComponent();
        component = documentViewer.getComponent();
        setOpaque(false);

        if(component == null)
            return;
        add(component, BorderLayout.CENTER);
    }

    /**
     * With no documents the revision check always reports no change, and with no viewer
     * getIncomingMessageHandler falls back to the handler passed here.
     */
    public DocumentViewerWrapper(JComponent component, Component parentWindowComponent, DocumentViewerMessageHandler incomingMessageHandler) {
        super(new BorderLayout());
        this.component = component;
        this.parentWindowComponent = parentWindowComponent;
        this.incomingMessageHandler = incomingMessageHandler;

        setOpaque(false);

        if(component == null)
            return;
        add(component, BorderLayout.CENTER);
    }

    /**
     * Takes a snapshot of each document's current revision. It does nothing when documents is
     * null.
     */
    private void recordRevisionNumbers() {
        if (documents == null) return;
        documentRevisionNumbers = new int[documents.length];
        for (int i = 0; i < documents.length; i++) {
            documentRevisionNumbers[i] = documents[i].getRevisionNumber();
        }
    }

    public void addToolbar(JComponent toolbar) {
        // Goes in the NORTH slot, above the viewer component in CENTER.
        add(toolbar, BorderLayout.NORTH);
    }

    public DocumentViewer getDocumentViewer() {
        return documentViewer;
    }

    public JComponent getComponent() {
        return component;
    }

    public Printable getPrintable() {
        if(documentViewer == null)
            return null;
        return documentViewer.getPrintable();
    }

    public ExtendedPrintable getExtendedPrintable() {
        if(documentViewer == null)
            return null;
        return documentViewer.getExtendedPrintable();
    }

    public Findable getFindable() {
        if(documentViewer == null)
            return null;
        return documentViewer.getFindable();
    }

    public ActionProvider getActionProvider() {
        if(documentViewer == null)
            return null;
        final ActionProvider actionProvider = documentViewer.getActionProvider();
        if(actionProvider == null)
            return null;

        // Delegates to the viewer's provider and overrides only the save action, so the conflict
        // check applies whichever way the save is reached.
        return new ActionProvider(actionProvider) {
            @Override
            public GeneiousAction getSaveAction() {
                return DocumentViewerWrapper.this.getSaveAction();
            }
        };
    }

    /**
     * The viewer's unwrapped save action, which skips the revision check.
     */
    public GeneiousAction getInternalSaveAction() {
        if(documentViewer == null)
            return null;
        ActionProvider actionProvider = documentViewer.getActionProvider();
        if(actionProvider == null)
            return null;
        return actionProvider.getSaveAction();
    }

    /**
     * True only while the viewer's own save runs; the finally block resets it even if that save
     * throws.
     */
    private boolean isCurrentlySaving = false;
    public boolean isCurrentlySaving() {
        return isCurrentlySaving;
    }

    /**
     * Builds a new wrapper on each call and returns null when the viewer has no save action.
     */
    public GeneiousAction getSaveAction() {
        final GeneiousAction internalAction = getInternalSaveAction();
        if(internalAction == null)
            return null;
        return new GeneiousAction(internalAction) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For example, if a document was recorded at revision 3 and now reports 4, the
                // conflict dialog appears before anything is saved.
                if(haveDocumentRevisionNumbersChanged()) {
                    boolean multiple = documents.length > 1;
                    String message = "Your changes have been made to an old version of " + (multiple ? "one or more of these documents that have" : "this document that has") + " not had some external changes applied." + "\n\n" +
                            "You may either\n" +
                            "1) Save your local changes and discard the external changes\n" +
                            "2) Save your local changes and save a copy of the external changes to a backup copy of the document" + (multiple ? "s" : "") + "\n\n";
                    String cancel = "Cancel";
                    String[] options = new String[] {DISCARD_EXTERNAL_CHANGES, BACKUP_EXTERNAL_CHANGES, cancel};
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Conflicting changes!", parentWindowComponent, Dialogs.DialogIcon.WARNING);
                    // Widens the dialog by 50 pixels so the long option labels fit.
                    dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width+50);
                    dialogOptions.setDefaultButton(cancel);
                    Object answer = Dialogs.showDialog(dialogOptions, message);
                    if(answer == cancel) {
                        DebugLog.log("cancel");
                        return;
                    }
                    // Any answer other than Cancel or Backup falls through to the discard branch.
                    if(answer == BACKUP_EXTERNAL_CHANGES) {
                        DebugLog.log("save a backup");
                        // A failed backup aborts the save, leaving the local changes unsaved.
                        if(!backupOutOfDateDocuments())
                            return;
                    } else {
                        DebugLog.log("discardExternal");
                    }

                }
                try {
                    isCurrentlySaving = true;
                    internalAction.actionPerformed(e);
                } finally {
                    isCurrentlySaving = false;
                }

                // A disabled save action after saving is taken to mean nothing is left unsaved, so
                // the current revisions become the new baseline. If it is still enabled, the old
                // baseline stays and the next save checks again.
                if(!internalAction.isEnabled()) {
                    recordRevisionNumbers();
                }

                // refresh actions, since the saved sequences or annotations may have changed
                ActionRegistry.refreshActions();
            }
        };
    }

    /**
     * Stops at the first document whose revision differs from the record. It relies on
     * documentRevisionNumbers having the same length as documents, which holds because both come
     * from the same array.
     */
    public boolean haveDocumentRevisionNumbersChanged() {
        if(documents == null) return false;
        for (int i = 0; i < documents.length; i++) {
            AnnotatedDocument d = documents[i];
            int viewedRevision = documentRevisionNumbers[i];
            if(d.getRevisionNumber() != viewedRevision)
                return true;
        }
        return false;
    }

    /**
     * Copies only documents whose revision changed and names each copy "backup of" plus the
     * original name. Each copy goes to the document's own database when that is writable,
     * otherwise to a destination from NewDocumentSaver. The method stops with false at the first
     * failure; backups already written stay.
     */
    private boolean backupOutOfDateDocuments() {
        if(documents == null) return false;
        for (int i = 0; i < documents.length; i++) {
            AnnotatedDocument d = documents[i];
            int viewedRevision = documentRevisionNumbers[i];
            int currentRevision = d.getRevisionNumber();
            DebugLog.log("viewed revision=" + viewedRevision + " current revision=" + currentRevision);
            if(currentRevision != viewedRevision) {
                DebugLog.log("document " + i + " revision number changes from " + viewedRevision + " to " + currentRevision);
                AnnotatedPluginDocument copy = DocumentUtilities.duplicateDocument(d, false);
                if(copy == null) {
                    ErrorReporter.reportError("Failed to save document backup.", new DatabaseServiceException("Can't load document to backup", false));
                    return false;
                }
                copy.setName("backup of " + d.getName());
                DatabaseService database = d.getDatabase();
                WritableDatabaseService destination = database instanceof WritableDatabaseService ? (WritableDatabaseService)database : NewDocumentSaver.resolveDestination(false, null, null);
                // A null destination aborts without reporting an error.
                if(destination == null)
                    return false;
                try {
                    destination.addDocumentCopy(copy, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportError("Failed to save document backup", e);
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSaveActionEnabled() {
        // Builds a save-action wrapper only to read its enabled state. The result is false when
        // the viewer has no save action.
        GeneiousAction action = getSaveAction();
        return action != null && action.isEnabled();
    }

    public void setCollapseToolbar(boolean collapse) {
        //todo: this will need to do something intelligent if the toobar(s) get moved to the editor's panel
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        if(documentViewer == null)
            return null;
        return documentViewer.getNoLongerViewedListener();
    }

    public JComponent getPrintableComponent() {
        // Falls back to the main component when the viewer gives no separate printable one.
        return printableComponent != null ? printableComponent : component;
    }

    public String getDocumentName() {
        if(documents == null) return "";
        List<String> names = new ArrayList<String>();
        for(AnnotatedDocument d : documents) {
            names.add(d.getName());
        }
        String name = StringUtilities.join(", ", names);
        // For example, names "alpha, beta, gamma, delta, epsilon" exceed 30 characters across
        // several documents and become "alpha and others". A single long name is kept whole.
        if(name.length() > 30 && documents.length > 1) {
            name = documents[0].getName() + " and others";
        }
        return name;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        // The viewer's own handler takes precedence over the one given to the constructor.
        if(documentViewer == null) return incomingMessageHandler;
        return documentViewer.getIncomingMessageHandler();
    }

    public DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingMessageHandler;
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
        if(documentViewer != null) {
            // Forwarded so the viewer sends its messages through the same handler.
            documentViewer.setOutgoingMessageHandler(outgoingMessageHandler);
        }
    }

    @Override
    public String toString() {
        // Gives "DocumentViewerWrapper:null" for a wrapper built without a viewer factory.
        return getClass().getSimpleName() + ":" + (viewerFactory == null ? "null" : viewerFactory.getName());
    }

    public DocumentViewerFactory getViewerFactory() {
        return viewerFactory;
    }

    public void setToolbar(GeneiousActionToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void addExpanderButton(JComponent button) {
        expanderButtons.add(button);
    }

    public void addSplitButton(JComponent button) {
        splitButtons.add(button);
    }

    public void setShowToolbarLabels(boolean show) {
        // Has no effect until setToolbar has supplied a toolbar.
        if(toolbar != null)
            toolbar.setShowLabels(show);
    }

    public void setSplit(boolean split) {
        for(JComponent c : splitButtons)
            c.setVisible(split);
    }

    public void setShowExpanderButtons(boolean show) {
        for(JComponent c : expanderButtons)
            c.setVisible(show);
    }
}
