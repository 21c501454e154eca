/*
 * Wraps a document viewer's component in a panel and adds a conflict check to its save action.
 * When built from a viewer and documents, it records each document's revision number. The save
 * action it hands out compares those numbers with the documents' current ones. If any differ, it
 * asks the user whether to discard the external changes, back them up as copies, or cancel. After
 * the viewer's own save runs, the recorded revisions are refreshed if that save left the action
 * disabled. The other getters pass through to the viewer when there is one, while the second
 * constructor wraps a bare component with a fixed incoming message handler.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.plugin.ResultsManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

public class DocumentViewerWrapper extends JPanel
{
    /**
     * Revision of each document at construction or at the last successful save, index-aligned with
     * documents; both arrays stay null when the panel wraps a bare component.
     */
    private int[] documentRevisionNumbers;
    private AnnotatedDocument[] documents;
    private Component parentWindowComponent;

    /**
     * These labels serve as dialog buttons and are also used to recognise which button the
     * conflict dialog returned.
     */
    static final String DISCARD_EXTERNAL_CHANGES = "Discard external changes";
    static final String BACKUP_EXTERNAL_CHANGES = "Backup external changes";

    /**
     * Null for viewer-backed wrappers, which take their incoming handler from the viewer instead.
     */
    private final DocumentViewerMessageHandler incomingMessageHandler;        //a handler for incoming messages
    private DocumentViewerMessageHandler outgoingMessageHandler;

    private DocumentViewer documentViewer;
    private JComponent component;
    private JComponent printableComponent;

    /**
     * Revisions are captured first, so that later saves can detect edits made to the documents
     * elsewhere.
     */
    public DocumentViewerWrapper(DocumentViewer viewer, AnnotatedDocument[] documents, Component parentWindowComponent)
    {
        super(new BorderLayout());
        this.documents = documents;
        this.parentWindowComponent = parentWindowComponent;
        recordRevisionNumbers();

        incomingMessageHandler = null;

        documentViewer = viewer;
        // With a null viewer the panel stays empty, and every getter that depends on the viewer
        // returns null.
        if (viewer == null) return;
        printableComponent = viewer.getPrintableComponent();
        component = viewer.getComponent();

        setOpaque(false);
        // A viewer with no component leaves the panel's centre empty.
        if (component == null) return;
        add(component, BorderLayout.CENTER);
    }

    /**
     * Wraps a plain component with no viewer or documents, so revision checks always report no
     * change and no save action is offered.
     */
    public DocumentViewerWrapper(JComponent viewerComponent, Component parentWindowComponent, DocumentViewerMessageHandler handler){
        super(new BorderLayout());
        component = viewerComponent;
        this.parentWindowComponent = parentWindowComponent;
        this.incomingMessageHandler = handler;

        setOpaque(false);
        if (component == null) return;
        add(component, BorderLayout.CENTER);
    }

    /**
     * Snapshots the current revision of every document; it does nothing when there are no
     * documents.
     */
    private void recordRevisionNumbers()
    {
        if (documents == null) return;

        documentRevisionNumbers = new int[documents.length];
        for (int i=0; i<documents.length; i++) {
            documentRevisionNumbers[i] = documents[i].getRevisionNumber();
        }
    }

    /**
     * Add a component (e.g. for a toolbar)  from the DocumentViews GUI
     * @param toolbar the component (e.g. toolbar) to be added
     */
    public void addToolbar(JComponent toolbar) {
        // The toolbar goes at NORTH while the viewer component fills CENTER.
        add(toolbar, BorderLayout.NORTH);
    }

    public DocumentViewer getDocumentViewer(){
        return documentViewer;
    }

    public JComponent getComponent(){
        return component;
    }

    public Printable getPrintable(){
        if(documentViewer == null) return null;
        return documentViewer.getPrintable();
    }

    public ExtendedPrintable getExtendedPrintable(){
        if(documentViewer == null) return null;
        return documentViewer.getExtendedPrintable();
    }

    public Findable getFindable(){
        if(documentViewer == null) return null;
        return documentViewer.getFindable();
    }

    /**
     * Returns a new provider built from the viewer's provider that overrides only getSaveAction,
     * so a toolbar built from it saves through the conflict check.
     */
    public ActionProvider getActionProvider(){
        if(documentViewer == null) return null;
        ActionProvider actionProvider = documentViewer.getActionProvider();
        if (actionProvider == null) return null;

        return new ActionProvider(actionProvider){
            public GeneiousAction getSaveAction(){
                return DocumentViewerWrapper.this.getSaveAction();
            }
        };
    }

    /**
     * Returns the viewer's own save action without the revision check; null when there is no
     * viewer, no provider or no save action.
     */
    public GeneiousAction getInternalSaveAction(){
        if(documentViewer == null) return null;
        ActionProvider actionProvider = documentViewer.getActionProvider();
        if (actionProvider == null) return null;
        return actionProvider.getSaveAction();
    }

    /**
     * True only while the viewer's save action runs inside the wrapped save; it is reset in
     * finally, so an exception thrown by the save does not leave it set.
     */
    private boolean isCurrentlySaving = false;

    public boolean isCurrentlySaving(){
        return isCurrentlySaving;
    }

    /**
     * Builds a new wrapping action, based on internalAction, on every call; returns null when the
     * viewer has no save action.
     */
    public GeneiousAction getSaveAction(){
        final GeneiousAction internalAction = getInternalSaveAction();

        if (internalAction == null) return null;
        return new GeneiousAction(internalAction){
            public void actionPerformed(ActionEvent e) {
                // Example: a document recorded at revision 4 and now at 5 triggers the dialog;
                // when every revision still matches, the save proceeds directly.
                if (haveDocumentRevisionNumbersChanged()) {
                    boolean multipleDocs = (documents.length > 1);
                    StringBuilder message = new StringBuilder("Your changes have been made to an old version of ");
                    message.append(multipleDocs?"one or more of these documents that have":"this document that has");
                    message.append(" not had some external changes applied.");
                    message.append("\n\n");
                    message.append("You may either\n");
                    message.append("1) Save your local changes and discard the external changes");
                    message.append("\n");
                    message.append("2) Save your local changes and save a copy of the external changes to a backup copy of the document");
                    message.append(multipleDocs?"s":"");
                    message.append("\n\n");

                    String cancelString = "Cancel";
                    String[] options = new String[] {
                            DISCARD_EXTERNAL_CHANGES,
                            BACKUP_EXTERNAL_CHANGES,
                            cancelString,
                    };
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Conflicting changes!", parentWindowComponent, Dialogs.DialogIcon.WARNING);
                    // Widen the dialog so that the full text will show.
                    dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
                    // Cancel is the default button, so pressing Enter neither discards nor backs
                    // up anything.
                    dialogOptions.setDefaultButton(cancelString);

                    Object result = Dialogs.showDialog(dialogOptions, message.toString());

                    // Cancel returns without saving and keeps the old revisions, so the next save
                    // asks again.
                    if (result == cancelString) {
                        Logs.temp("cancel");
                        return;
                    }
                    else if (result == BACKUP_EXTERNAL_CHANGES) {
                        Logs.temp("save a backup");
                        // Make a backup of the current (and out of date) versions of the current documents
                        boolean success = backupOutOfDateDocuments();
                        if (!success) return;
                    }
                    else {
                        Logs.temp("discardExternal");
                    }
                }

                try {
                    isCurrentlySaving = true;
                    internalAction.actionPerformed(e);
                }finally {
                    isCurrentlySaving = false;
                }
                //remember 'last saved' revisions of document if save was successful.
                if(!internalAction.isEnabled()){
                    recordRevisionNumbers();
                }
            }
        };
    }

    /**
     * Returns true as soon as one document's current revision differs from the recorded one;
     * returns false when there are no documents.
     */
    public boolean haveDocumentRevisionNumbersChanged() {
        if (documents == null) return false;

        for (int i=0; i<documents.length; i++) {
            AnnotatedDocument doc = documents[i];
            int viewedDocumentRevision = documentRevisionNumbers[i];
            if (doc.getRevisionNumber() != viewedDocumentRevision) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each document whose revision has moved into its own database when that database is
     * writable, or otherwise into the service from ResultsManager.getDestinationService. It stops
     * and returns false at the first missing duplicate, missing destination or
     * DatabaseServiceException, and copies already made stay. With no documents it also returns
     * false.
     */
    private boolean backupOutOfDateDocuments() {
        if (documents == null) return false;
        for (int i=0; i<documents.length; i++) {
            AnnotatedDocument doc = documents[i];
            int viewedDocumentRevision = documentRevisionNumbers[i];
            int currentRevision = doc.getRevisionNumber();
            Logs.temp("viewed revision="+viewedDocumentRevision+" current revision="+currentRevision);
            if (currentRevision != viewedDocumentRevision) {
                // we need to duplicate the current document to retain its changes
                Logs.temp("document "+i+" revision number changes from "+viewedDocumentRevision+" to "+currentRevision);
                AnnotatedPluginDocument duplicate = DocumentUtilities.duplicateDocument(doc, false);
                if (duplicate == null) {
                    ErrorUtilities.displayExceptionMessage("Failed to save document backup.", new DatabaseServiceException("Can't load document to backup", false));
                    return false;
                }
                // The backup's name is "backup of " followed by the document name, e.g. "backup of
                // Contig 1".
                duplicate.setName("backup of "+doc.getName());
                DatabaseService docDatabase = doc.getDatabase();
                WritableDatabaseService destinationDatabase;
                if (docDatabase instanceof WritableDatabaseService) {
                    destinationDatabase = (WritableDatabaseService) docDatabase;      // Save next to original doc if possible
                } else {
                    destinationDatabase = ResultsManager.getDestinationService(false, null);
                    if(destinationDatabase == null){
                        return false;
                    }
                }
                try {
                    destinationDatabase.addDocumentCopy(duplicate, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to save document backup", e);
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Builds a fresh wrapped save action only to read its enabled state, which comes from the
     * viewer's save action.
     */
    public boolean isSaveActionEnabled(){
        GeneiousAction saveAction = getSaveAction();
        return (saveAction != null && saveAction.isEnabled());
    }

    public NoLongerViewedListener getNoLongerViewedListener(){
        if(documentViewer == null) return null;
        return documentViewer.getNoLongerViewedListener();
    }

    /**
     * Falls back to the displayed component when the viewer gives no separate printable component.
     */
    public JComponent getPrintableComponent(){
        return printableComponent != null ? printableComponent : component;
    }

    /**
     * Joins the document names with ", " after casting each document to AnnotatedPluginDocument;
     * returns an empty string when there are no documents.
     */
    public String getDocumentName(){
        if (documents == null) return "";
        List<String> names = new ArrayList<String>();
        for (AnnotatedDocument doc : documents) {
            AnnotatedPluginDocument apd = (AnnotatedPluginDocument) doc;
            names.add(apd.getName());
        }
        return StringUtilities.join(", ", names);
    }

    /**
     * get the handler for messages from other components supporting the DocumentViewerMessageSystem,
     * e.g. tree views.  There is a matching getIncomingMessageHandler() in DocumentViewers
     *
     * @return the handler for incoming messages
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler(){
        // Without a viewer, the handler passed to the second constructor is returned.
        if(documentViewer == null)
            return incomingMessageHandler;
        return documentViewer.getIncomingMessageHandler();
    }

    /**
     * get the handler for messages from this components supporting the DocumentViewerMessageSystem,
     * e.g. the sequence view in a tree view of alignment
     * @return the handler for outgoing messages
     */
    public DocumentViewerMessageHandler getOutgoingMessageHandler(){
        return outgoingMessageHandler;
    }

    /**
     * set the handler for the messages from this components supporting the DocumentViewerMessageSystem
     * @param handler the handler for the outgoing messages.
     */
    public void setOutgoingMessageHandler(DocumentViewerMessageHandler handler){

        this.outgoingMessageHandler = handler;
        // The handler is kept here for the getter and is also passed on to the viewer when one
        // exists.
        if(this.documentViewer != null){
            this.documentViewer.setOutgoingMessageHandler(handler);
        }
    }
}
