/*
 * Provides the document operations behind DocumentUtilities: finding documents by URN, wrapping
 * plugin documents, saving generated results, duplicating documents and taking the UI to a set of
 * documents. Lookups try the in-memory document store first and then each local database service,
 * and both duplication and navigation build on that lookup. Navigation sorts each requested URN
 * into one of three groups: already placed in a folder, to be moved, or to be copied. It asks the
 * user before adding anything, moves or copies into one destination service, then switches the
 * service view and selects the documents once that view is shown. The static menu helper must be
 * set before documents can be opened in a new window, and setImplementation registers one
 * instance.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.core.documents.LocalURN;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.plugin.ResultsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class DocumentUtilitiesImplementation implements DocumentUtilities.Implementation{
    /**
     * Shared across the class and set through setMenuHelper; openDocumentsInNewWindow throws
     * IllegalStateException while this is null.
     */
    private static MenuHelper menuHelper;
    /**
     * Flag checked and set under the class lock in setImplementation, so repeated calls register
     * only the first instance.
     */
    private static boolean setImplementation = false;

    /**
     * Private, so instances come only from setImplementation.
     */
    private DocumentUtilitiesImplementation () {}

    /**
     * A null URN gives null. The in-memory store is checked first, then each local database
     * service in order, and the first service that returns a document wins. A
     * DatabaseServiceException ends the search: its stack trace is printed and the method falls
     * through to the warning and returns null.
     */
    public AnnotatedPluginDocument getDocumentByURN(URN documentURN) {
        if(documentURN == null) {
            return null;
        }

        AnnotatedPluginDocument doc = InMemoryDocuments.getDocumentByUrn(documentURN);
        if(doc != null) {
            return doc;
        }
        try {

            for (WritableDatabaseService d : PrivateApiUtilities.getLocalDatabaseServices()) {
                // The assertion sits inside the loop, so it is only checked when at least one
                // local service is about to be queried.
                assert !SwingUtilities.isEventDispatchThread() : "Should not call getDocumentByURN() from the Swing Thread " +
                        "- it may do network I/O for a server database";
                AnnotatedPluginDocument application = d.getDocument(documentURN);
                if(application != null) {
                    // Guards against a service handing back a document under a different URN than
                    // the one requested.
                    assert documentURN.equals(application.getURN()) : "getDocumentByURN returned the wrong document!!!";

                    return application;
                }
            }

        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }

        // Reached when no store holds the URN or when a service query failed.
        Logs.warning("getDocumentByURN("+documentURN+") = null");

        return null;
    }



    /**
     * If building the annotated document is canceled through the progress listener, null is
     * returned instead of an exception.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progress) {
        try {
            return new AnnotatedDocumentImplementation(pluginDocument, progress);
        }
        catch (DocumentOperationException.Canceled canceled) {
            return null;
        }
    }

    /**
     * Each generated document is cast to AnnotatedDocument, so a list holding any other
     * implementation throws ClassCastException before anything is saved. The list that
     * ResultsManager.saveDocuments returns is passed straight back.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(final List<AnnotatedPluginDocument> selectedDocuments, final boolean selectInMenu,
        List<AnnotatedPluginDocument> generatedDocuments) {

        List<AnnotatedDocument> generatedDocumentList = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument document : generatedDocuments) {
            generatedDocumentList.add((AnnotatedDocument) document);
        }

        return ResultsManager.saveDocuments(null, selectedDocuments, null, selectInMenu, generatedDocumentList, true, ProgressListener.EMPTY);
    }

    /**
     * When not running inside the application, document copies go straight into the current local
     * database and the method returns early, rethrowing any database failure unchecked. Otherwise
     * it matches addAndReturnGeneratedDocuments, except that it passes false instead of true and
     * discards the result.
     */
    public void addGeneratedDocuments(final List<AnnotatedPluginDocument> selectedDocuments, final boolean selectInMenu, List<AnnotatedPluginDocument> generatedDocuments) {
        if(!TestGeneious.isRunningApplication()) {
            for (AnnotatedDocument generatedDocument : new MemoryDocumentList(selectedDocuments.toArray(new AnnotatedPluginDocument[0]))) {
                try {
                    PrivateApiUtilities.getCurrentLocalDatabaseService().addDocumentCopy(generatedDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            return;
        }

        List<AnnotatedDocument> generatedDocumentList = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument document : generatedDocuments) {
            generatedDocumentList.add((AnnotatedDocument) document);
        }

        ResultsManager.saveDocuments(null, selectedDocuments, null, selectInMenu, generatedDocumentList, false, ProgressListener.EMPTY);
    }

    /**
     * Compares unique IDs by prefix: the document counts as being in the same database when its
     * database ID begins with the service's ID, and only then does this return false.
     */
    private boolean referencedDocumentsInDifferentDatabase(WritableDatabaseService service, AnnotatedPluginDocument document) {
        return !document.getDatabase().getUniqueID().startsWith(service.getUniqueID());
    }

    /**
     * The copy is rebuilt from the original's XML under a freshly generated local URN, so it has
     * the same content but a new identity. When duplicateReferencedDocuments is set, each
     * referenced document that can be found is duplicated recursively with the same flag, and the
     * copy's references are repointed to the new URNs. References that cannot be found keep their
     * old URN.
     */
    public AnnotatedPluginDocument duplicateDocument(final AnnotatedPluginDocument original, boolean duplicateReferencedDocuments) {
        Element element = original.toXML();
        AnnotatedDocumentImplementation newDocument = new AnnotatedDocumentImplementation();
        try {
            newDocument.fromXML(element, LocalURN.generateUniqueLocalURN());
            if(duplicateReferencedDocuments) {
                Map<URN, URN> urnsToReplace = new HashMap<URN, URN>();
                List<AnnotatedPluginDocument> documentsToStoreInMemory = new ArrayList<AnnotatedPluginDocument>();
                for(URN urn : newDocument.getReferencedDocuments()) {
                    AnnotatedPluginDocument referencedDocument = getDocumentByURN(urn);
                    if(referencedDocument != null) {
                        AnnotatedPluginDocument duplicate = duplicateDocument(referencedDocument, duplicateReferencedDocuments);
                        documentsToStoreInMemory.add(duplicate);
                        urnsToReplace.put(urn, duplicate.getURN());
                    }
                }
                // The map holds only the references that were resolved, so the others stay
                // unchanged.
                newDocument.changeReferencedDocumentURNs(urnsToReplace);
                // Nothing here adds the recursive duplicates to a database, so they are handed to
                // the new document to keep in memory.
                newDocument.keepDocumentsInMemory(documentsToStoreInMemory);
            }
        } catch (XMLSerializationException e) {
            // Only a serialization error with exactly this message gives null; any other error is
            // rethrown unchecked.
            if(e.getMessage().equals("original element does not exist")) {
                return null;
            }
            throw new RuntimeException(e);
        }
        return newDocument;
    }

    /**
     * Returns false, before any dialog, for a null or empty list or as soon as any URN cannot be
     * resolved.
     */
    public boolean goToDocuments(final List<URN> documents) {
        final DocumentList selectedDocuments = new MemoryDocumentList();
        final ServiceViewController serviceView = ServiceManager.getServiceView();

        if(documents == null) {
            return false;
        }
        if(documents.size() == 0) {
            return false;
        }

        WritableDatabaseService destinationToMoveTo = null;
        WritableDatabaseService suggestedDestination = null;
        List<URN> documentsToMove = new ArrayList<URN>();
        List<URN> documentsToCopy = new ArrayList<URN>();

        // For each URN, the first local service that contains it anywhere decides its group. If
        // that service reports a location, the document is selected there. If there is no
        // location, the URN is queued to move and that service becomes the suggested destination.
        // A URN that no service contains is queued to copy.
        for(URN urn : documents) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if(document == null) {
                return false;
            }
            boolean found = false;
            for(WritableDatabaseService d : PrivateApiUtilities.getLocalDatabaseServices()) {
                try {
                    if(d.containsDocumentAnywhereWithinDatabase(urn)) {
                        found = true;
                        WritableDatabaseService destination = d.getDocumentLocation(urn);
                        if(destination != null) {
                            // Only documents in the same location as the first one found are
                            // selected. Documents in other locations are dropped here and later
                            // reported by the count check.
                            if(destinationToMoveTo == null || destinationToMoveTo == destination) {
                                destinationToMoveTo = destination;
                                selectedDocuments.add((AnnotatedDocument) document);
                            }
                        }
                        else {
                            suggestedDestination = d;
                            documentsToMove.add(urn);
                        }
                        // Stops at the first service containing the URN, so later services are not
                        // asked.
                        break;
                    }

                } catch (DatabaseServiceException e1) {
                    e1.printStackTrace();
                }
            }
            if(!found) {
                documentsToCopy.add(urn);
            }
        }

        int total = 0;

        // One question covers moves and copies, worded in the plural when more than one document
        // is involved. Declining clears both queues and adds their count to total, so the final
        // count check does not report them as missing.
        if(documentsToMove.size() > 0 || documentsToCopy.size() > 0) {
            boolean multiple = documentsToMove.size() + documentsToCopy.size() > 1;

            if(!Dialogs.showYesNoDialog(
                    multiple ? "The documents you have selected are not in your local folders.\nAdd them?" :
                            "The document you have selected is not in your local folders.\nAdd it?",
                    multiple ? "Documents not in local folder" :
                            "Document not in local folder",
                    null,
                    Dialogs.DialogIcon.QUESTION
                    )
                    ){
                total += (documentsToMove.size() + documentsToCopy.size());
                documentsToMove.clear();
                documentsToCopy.clear();
            }
        }

        // A destination is chosen here only if no document was already placed. The service
        // selected in the view is used when it is writable and either there is no suggestion or
        // its ID begins with the suggestion's ID. Otherwise ResultsManager is asked, and a null
        // answer aborts with false.
        if(destinationToMoveTo == null) {
            if(documentsToMove.size() > 0 || documentsToCopy.size() > 0) {
                GeneiousService selectedDb = ServiceManager.getServiceView().getSelectedService() == null ? null
                        : ServiceManager.getServiceView().getSelectedService().getInternalService();
                if (selectedDb instanceof WritableDatabaseService &&
                    (suggestedDestination == null || selectedDb.getUniqueID().startsWith(suggestedDestination.getUniqueID()))) {
                    destinationToMoveTo = (WritableDatabaseService)selectedDb;
                } else {
                    destinationToMoveTo = ResultsManager.getDestinationService(true, suggestedDestination);
                    if(destinationToMoveTo == null) {
                        return false;
                    }
                }
            }
        }

        // Moves run before copies. The first failure shows an error and returns false, and moves
        // that already succeeded stay done.
        for(URN urn : documentsToMove) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if(document == null) {
                Dialogs.showMessageDialog("Could not find the document " + urn + ".");
                return false;
            }
            // Documents whose database ID does not begin with the suggested destination's ID are
            // skipped, so they are neither moved nor selected.
            if(referencedDocumentsInDifferentDatabase(suggestedDestination, document)) {
                continue;
            }
            try {
                destinationToMoveTo.moveDocument(document, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e1) {
                ErrorUtilities.displayExceptionMessage("Error selecting document", e1);
                e1.printStackTrace();
                return false;
            }
            selectedDocuments.add((AnnotatedDocument) document);
        }

        for(URN urn : documentsToCopy) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            try {
                destinationToMoveTo.addDocumentCopy(document, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e1) {
                ErrorUtilities.displayExceptionMessage("Error selecting document", e1);
                e1.printStackTrace();
                return false;
            }
            selectedDocuments.add((AnnotatedDocument) document);
        }

        // Still null when nothing was placed and both queues are empty, for example after the user
        // declines; that case returns false.
        final WritableDatabaseService finalDestination = destinationToMoveTo;
        if(finalDestination == null) {
            return false;
        }

        // Example: 5 URNs are requested, 1 is declined so total is 1, and 3 are selected; 3
        // differs from 4, so the message reports 3 out of 5.
        if(selectedDocuments.size() != (documents.size() - total)) {
            Dialogs.showMessageDialog("Not all documents are in the same folder, so could only select "+selectedDocuments.size()+" out of "+documents.size());
        }

        // Passed to setSelectedService below. It selects the documents only if the panel shown is
        // for finalDestination, and it casts that panel to DatabaseServicePanel.
        Runnable selectRunnable = new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        DatabaseServicePanel panel = (DatabaseServicePanel)ServiceManager.getServiceView().getSelectedServicePanel();
                        if(panel.getService() == finalDestination) {
                            GuiUtilities.getMainFrame().toFront();
                            panel.setSelectedDocumentsByURN(selectedDocuments, true, true, true);
                            DocumentTable t = panel.getDocumentTablePanel().getDocumentTable();
                            t.requestFocusInWindow();
                        }
                    }
                });
            }
        };

        // The service is looked up again by the destination's unique ID, and the selection is
        // deferred to the runnable.
        serviceView.setSelectedService(ServiceManager.findService(finalDestination.getUniqueID()), selectRunnable);


        return true;
    }

    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element element, ElementProvider updateIfRequired, boolean deleteReferencedIfCannotLoad)
            throws XMLSerializationException {
        // Delegates to DocumentSerializer, which also throws its XMLSerializationException.
        return DocumentSerializer.convertDocumentFromXML(element, updateIfRequired, deleteReferencedIfCannotLoad);
    }

    /**
     * The documents are wrapped in a new MemoryDocumentList and opened with the shared menu
     * helper.
     */
    public void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        if(menuHelper == null) {
            throw new IllegalStateException("Geneious not initialized"); 
        }
        DocumentTable.openDocumentsInNewWindow(null, new MemoryDocumentList(documents.toArray(new AnnotatedPluginDocument[0])), getMenuHelper());
    }

    public static MenuHelper getMenuHelper() {
        return menuHelper;
    }

    public static void setMenuHelper(MenuHelper menuHelper) {
        DocumentUtilitiesImplementation.menuHelper = menuHelper;
    }

    /**
     * Synchronized together with the flag, so concurrent or repeated calls still register one
     * instance.
     */
    public static synchronized void setImplementation() {
        if(!setImplementation) {
            DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            setImplementation = true;
        }
    }
}
