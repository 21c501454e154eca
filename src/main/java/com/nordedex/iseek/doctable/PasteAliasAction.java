/*
 * Pastes aliases of clipboard documents into a document table or service tree. It finds the target
 * database root from the importing component and checks every copied document against it. It then
 * either shows the first reason an alias cannot be made, or creates the aliases and imports them
 * without selecting them.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.gui.ServiceTree;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class PasteAliasAction extends AbstractAction  {

    public static final String LABEL = "Paste Alias";
    private final TransferHandler transferHandler;
    private final JComponent importingComponent;

    public PasteAliasAction(TransferHandler transferHandler, JComponent importingComponent) {
        super(LABEL);
        this.transferHandler = transferHandler;
        this.importingComponent = importingComponent;
    }

    public void actionPerformed(ActionEvent e) {
        List events = ClipboardAccess.getClipboardDocuments();
        // Returns without a message when the clipboard holds no documents.
        if (events == null) {
            return;
        }

        // Stays null when the target is neither component type or has no writable database; then
        // the cross-database check is skipped.
        WritableDatabaseService root = null;
        if(importingComponent instanceof DocumentTable) {
            DocumentTable dt = (DocumentTable) importingComponent;
            WritableDatabaseService si = dt.getImporter();
            if(si != null) {
                root = si.getDatabaseRoot();
            }
        }
        if(importingComponent instanceof ServiceTree) {
            ServiceTree st = (ServiceTree) importingComponent;
            ServiceHandle selectedService = st.getSelectedService();
            if(selectedService != null) {
                GeneiousService service = selectedService.getService();
                if(service instanceof WritableDatabaseService) {
                    root = ((WritableDatabaseService)service).getDatabaseRoot();
                }
            }
        }
        // Every document is checked before any alias is created, so one bad document blocks the
        // whole paste.
        String reason = getReasonCannotCreateAlias(events, root);
        if(reason != null) {
            Dialogs.showMessageDialog(reason, "Cannot Create Alias", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        List docs = AliasDocument.createAliases(events);
        DocumentListSelection toTransfer = new DocumentListSelection(new ArrayList(docs), "", null);
        toTransfer.setSelectAfterTransfer(false);
        transferHandler.importData(importingComponent, toTransfer);
    }


    /**
     * Returns the first failing document's reason in list order, or null when every document
     * passes.
     */
    private static String getReasonCannotCreateAlias(List<AnnotatedPluginDocument> events, WritableDatabaseService expectedDatabase) {
        for (AnnotatedPluginDocument document : events) {
            String reasonCannotCreateAlias = getReasonCannotCreateAlias(document, expectedDatabase);
            if(reasonCannotCreateAlias != null) {
                return reasonCannotCreateAlias;
            }
        }
        return null;
    }

    /**
     * Checks run in order: summary documents are refused, then documents outside a writable
     * database, then documents whose root differs from the target root.
     */
    private static String getReasonCannotCreateAlias(AnnotatedPluginDocument doc, WritableDatabaseService expectedDatabase) {
        Class documentClass = doc.getDocumentClass();
        if (SummaryDocument.class.isAssignableFrom(documentClass)) {
            return "<html><b>Cannot create an Alias of a summary document.</b><br><br>You have copied one or more summary documents. Please download the full documents and try again.</html>";
        }
        Object db = doc.getDatabase();
        if(!(db instanceof WritableDatabaseService)) {
            return "<html>Aliases may only be created to a document that has been saved in your local or shared database.</html>";
        }
        WritableDatabaseService writableDb = (WritableDatabaseService) db;
        if(expectedDatabase != null) {
            // Roots are compared by identity, not by equals.
            if(writableDb.getDatabaseRoot() != expectedDatabase) {
                // If either side is local, the message names the local and shared mismatch;
                // otherwise both are distinct shared databases.
                if(writableDb.isLocal() || expectedDatabase.isLocal()) {
                    return "You cannot create an alias between a local and shared database.";
                }else {
                    return "You cannot create an alias between two different shared databases.";
                }
            }
        }
        return null;
    }


}
