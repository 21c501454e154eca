/*
 * Implements the document utility operations behind DocumentUtilities as a single instance,
 * installed once by setImplementation. Documents are found by URN first in the loaded-document
 * cache and then in each writable database service. Generated documents are saved through
 * NewDocumentSaver. Duplicates are made by an XML round trip under a fresh local URN, with
 * referenced documents copied recursively on request. goToDocuments finds a single folder for a
 * set of URNs, offers to add documents that are outside the local folders, and then selects that
 * folder with a callback that selects the documents on the event thread. The static menu helper
 * must be set before documents can be opened in a new window.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.LocalUrns;
import com.nordedex.core.documents.LoadedDocuments;
import com.nordedex.core.documents.DocumentXml;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.ConfirmationDialogs;
import com.nordedex.iseek.plugin.NewDocumentSaver;
import com.nordedex.iseek.plugin.ActionRegistry;
import com.nordedex.utilities.EdtUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * Implementations of some of the methods in the {@link com.nordedex.geneious.publicapi.documents.DocumentUtilities} class
 *
 * @see com.nordedex.geneious.publicapi.documents.DocumentUtilities
 */
public class DocumentUtilitiesImplementation implements DocumentUtilities.Implementation {

    private DocumentUtilitiesImplementation() {
        //private constructor to prevent instatiation
    }

    /**
     * Returns null for a null URN or when no source has the document; database errors are printed
     * and treated as not found.
     */
    public AnnotatedPluginDocument getDocumentByURN(URN urn) {
        if (urn == null) return null;

        AnnotatedPluginDocument document = LoadedDocuments.getDocument(urn);
        if(document != null) {
            return document;
        }

        try {
            Collection<WritableDatabaseService> databaseServices = PrivateServices.getWritableDatabaseServices();
            // Services are asked in the order the collection gives them, and the first one that
            // returns a document wins.
            for (WritableDatabaseService databaseService : databaseServices) {
                if(SwingUtilities.isEventDispatchThread()) {
                }
                AnnotatedPluginDocument doc = databaseService.getDocument(urn);
                if (doc != null) {
                    assert urn.equals(doc.getURN()) : "getDocumentByURN returned the wrong document!!!";
                    return doc;
                }
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }

        DebugLog.d("getDocumentByURN(" + urn + ") = null");
        return null;
    }

    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument doc, ProgressListener progress) {
        try {
            return new AnnotatedDocumentImplementation(doc, progress);
        } catch (DocumentOperationException.Canceled canceled) {
            return null;
        }
    }

    /**
     * Must not run on the event thread, since the save is done in the calling thread. Every
     * additional document is cast to AnnotatedDocument, so another implementation of the interface
     * throws ClassCastException. It differs from addGeneratedDocuments only in the seventh saver
     * argument and in returning the saver's list.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> annotatedDocuments,
                                                                        boolean overwrite,
                                                                        List<AnnotatedPluginDocument> additionalGeneratedDocuments) {


        EdtUtilities.assertNotEventThread();
        List<AnnotatedDocument> additionalGeneratedDocs2 = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument annotatedPluginDocument : additionalGeneratedDocuments) {
            additionalGeneratedDocs2.add((AnnotatedDocument) annotatedPluginDocument);
        }
        return NewDocumentSaver.saveNewDocuments(
                null, 
                annotatedDocuments,
                null,
                overwrite,
                true,
                additionalGeneratedDocs2,
                true,
                ProgressListener.EMPTY,
                true
        );
    }

    public void addGeneratedDocuments(List<AnnotatedPluginDocument> annotatedDocuments,
                                                        boolean overwrite,
                                                        List<AnnotatedPluginDocument> additionalGeneratedDocuments) {

        // On a server, results have to go back through the operation callback, so this path
        // refuses to run there.
        if (Geneious.isServer()) {
            throw new IllegalStateException("This method should not be called on GeneiousServer.  " +
                    "Use the OperationCallback to return documents.");
        }

        // Under tests each document is copied straight into the local database. This skips the
        // history save and the saver, and any database error is rethrown unchecked.
        if (TestGeneious.isRunningTest()) {
            DocumentCache cache = new DocumentCache(annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]));
            for (AnnotatedDocument annotatedDocument : cache) {
                try {
                    PrivateServices.getLocalDatabaseService().addDocumentCopy(annotatedDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            return;
        }

        List<AnnotatedDocument> additionalGeneratedDocs2 = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument annotatedPluginDocument : additionalGeneratedDocuments) {
            additionalGeneratedDocs2.add((AnnotatedDocument) annotatedPluginDocument);
        }

    	// History is saved before the documents themselves. A failed save is only printed, and the
    	// remaining documents are still saved.
    	for(AnnotatedPluginDocument apd : annotatedDocuments) {
    		try {
				apd.getDocumentHistory().save();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
        NewDocumentSaver.saveNewDocuments(
                null, 
                annotatedDocuments,
                null,
                overwrite,
                true,
                additionalGeneratedDocs2,
                false,
                ProgressListener.EMPTY,
                true
        );


    }

    /**
     * Serialises the document together with its original and reloads it under a new local URN, so
     * the copy and the source stay independent. Returns null if serialisation fails.
     */
    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument d, boolean maintainReferencedDocuments) {
        Element xml;
        try {
            xml = ((AnnotatedDocumentImplementation)d).toXmlWithOriginal(ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            return null;
        }

        AnnotatedDocumentImplementation doc = new AnnotatedDocumentImplementation();
        try {
            doc.reloadFromXml(xml, LocalUrns.createLocalUrn());

            // Each referenced document that can be found is duplicated first, at any depth, and
            // the copy's references are pointed at the new URNs. For example, with references U1
            // and U2 where only U1 is found, the map is {U1 to U1'}, one copy is attached, and U2
            // is left as it was.
            if(maintainReferencedDocuments) {
                Map<URN, URN> replacementMap = new HashMap<URN, URN>();
                List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
                for(URN referenced : doc.getReferencedDocuments()) {
                    AnnotatedPluginDocument refDoc = getDocumentByURN(referenced);
                    if(refDoc != null) {
                        AnnotatedPluginDocument subDoc = duplicateDocument(refDoc, maintainReferencedDocuments);
                        referencedDocuments.add(subDoc);
                        replacementMap.put(referenced, subDoc.getURN());
                    }
                }
                doc.changeReferencedDocumentURNs(replacementMap);
                doc.setReferencedDocumentCopies(referencedDocuments);
            }

            return doc;
        } catch (XMLSerializationException e) {
            // A missing original element gives null rather than an exception; any other reload
            // failure is rethrown unchecked.
            if(e.getMessage().equals("original element does not exist")) {
                return null;
            }
            else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns false as soon as any URN cannot be found or is deleted. It also returns false when
     * no destination folder can be settled, or when adding a document fails.
     */
    public boolean goToDocuments(List<URN> toSelect, final SequenceSelection selection) {
        final AnnotatedDocumentList selectedDocuments = new DocumentCache();

        PrivateServices helper = null;

        MainFrameHelper mainFrameHelper = ServiceManager.getMainFrameHelper();

        // If all documents are in the same folder, then subSelect that folder
        final WritableDatabaseService[] dbService = new WritableDatabaseService[1];
        dbService[0] = null;
        WritableDatabaseService inLocal = null;
        List<URN> urnsToAdd = new ArrayList<URN>();
        List<URN> urnsToCopyToDB = new ArrayList<URN>();
        // Each URN falls into one of three groups. A URN with a folder location is selected if it
        // matches the first folder found. A URN known to a service but with no location goes to
        // urnsToAdd, to be moved. A URN that no service holds goes to urnsToCopyToDB, to be
        // copied.
        for (URN urnToSelect : toSelect) {
            AnnotatedPluginDocument doc = getDocumentByURN(urnToSelect);
            if(doc == null || doc.isDeletedFromWritableDatabaseService()) {
                return false;
            }

            boolean docExists = false;
            for (WritableDatabaseService localService : helper.getWritableDatabaseServices()) {
                try {
                    if(localService.containsDocumentAnywhereWithinDatabase(urnToSelect)) {
                        docExists = true;
                        WritableDatabaseService location = localService.getDocumentLocation(urnToSelect);
                        if(location != null) {
                            // The first document with a location fixes the folder; later documents
                            // in other folders are left unselected.
                            if (dbService[0] == null || dbService[0] == location) {
                                dbService[0] = location;
                                selectedDocuments.add((AnnotatedDocument) doc);
                            }
                        }
                        else {
                            inLocal = localService;
                            urnsToAdd.add(urnToSelect);
                        }
                        break;
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }

            if(!docExists) {
                urnsToCopyToDB.add(urnToSelect);
            }
        }
        int extraSelected = 0;
        if(urnsToAdd.size()>0|| urnsToCopyToDB.size()>0) {
            boolean showMany = urnsToAdd.size() + urnsToCopyToDB.size() > 1;
            String message = showMany ? "The documents you have selected are not in your local folders.\nAdd them?" :
                    "The document you have selected is not in your local folders.\nAdd it?";
            String title = showMany ? "Documents not in local folder" : "Document not in local folder";
            boolean doAdd = Dialogs.showYesNoDialog(message, title, null,
                    Dialogs.DialogIcon.QUESTION);
            // When the user declines, the skipped documents are counted in extraSelected, so the
            // partial-selection warning below ignores them.
            if(!doAdd) {
                extraSelected = urnsToAdd.size() + urnsToCopyToDB.size();
                urnsToAdd.clear();
                urnsToCopyToDB.clear();
            }
        }
        // A destination is needed only when nothing is already selected and there are documents to
        // add. The folder currently shown is used if it is writable and, when a service without a
        // location was met, its ID starts with that service's ID. Otherwise the saver asks for a
        // destination, and a cancel gives false.
        if(dbService[0] == null && (urnsToAdd.size()>0 || urnsToCopyToDB.size()>0)) {
            GeneiousService selected = ServiceManager.getMainFrameHelper().getSelectedService() != null ? ServiceManager.getMainFrameHelper().getSelectedService().getService() : null;
            if(selected instanceof WritableDatabaseService && (inLocal == null || selected.getUniqueID().startsWith(inLocal.getUniqueID()))) {
                dbService[0] = (WritableDatabaseService) selected;
            }
            else {
                dbService[0] = NewDocumentSaver.resolveDestination(true, inLocal, null);
                if(dbService[0] == null) {
                    return false;
                }
            }
        }
        // Documents known to a service but with no folder location are moved into the chosen
        // folder; documents no service held are copied into it.
        for (URN urn : urnsToAdd) {
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            if(doc == null) {
                Dialogs.showMessageDialog("Could not find the document "+ urn + ".");
                return false;
            }
            try {
                dbService[0].moveDocument(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorReporter.report("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            selectedDocuments.add((AnnotatedDocument) doc);
        }
        for (URN urn : urnsToCopyToDB) {
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            try {
                dbService[0].addDocumentCopy(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorReporter.report("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            selectedDocuments.add((AnnotatedDocument) doc);
        }

        if(dbService[0] == null) {
            return false;
        }
        // For example, three URNs with two in folder A and one in folder B, and nothing declined,
        // select 2, so the message reports 2 out of 3.
        if(selectedDocuments.size() != toSelect.size()-extraSelected) {
            Dialogs.showMessageDialog("Not all documents are in the same folder, so could only select "+selectedDocuments.size()+" out of "+toSelect.size());
        }

        final WritableDatabaseService finalService = dbService[0];
        // Runs after the folder is selected. It works on the event thread and acts only if the
        // panel shown is the database panel for the chosen folder.
        Runnable callback = new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        ServicePanel selectedServicePanel = ServiceManager.getMainFrameHelper().getSelectedServicePanel();
                        if(selectedServicePanel instanceof DatabaseServicePanel) {
                            DatabaseServicePanel dbPanel = ((DatabaseServicePanel)selectedServicePanel);
                            //check the service panel has the correct service (different folder)
                            if(dbPanel.getService() == finalService) {
                                //if we are not trying to select a particular interval, don't set new selection if
                                //old selection is same
                                if(selection == null && dbPanel.getSelectedDocuments().equals(selectedDocuments)) {
                                    return;
                                }
                                // The pending interval is recorded before the documents are
                                // selected.
                                ConfirmationDialogs.setPendingSelection(selectedDocuments, selection);
                                dbPanel.setSelectedDocumentsByURN(selectedDocuments, true, false, true);

                                if(!TestGeneious.isRunningTest()) {
                                    GuiUtilities.getMainFrame().toFront();
                                    dbPanel.getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                                }
                            }
                        }
                    }
                });
            }
        };
        mainFrameHelper.setSelectedService(ServiceManager.findByUniqueId(finalService.getUniqueID()), callback, false);
        return true;
    }
    
    public void unselectDocuments() {
        // Must be called on the event thread. Passing an empty cache to the selected database
        // panel clears its selection; other panel types are left as they are.
        EdtUtilities.assertEventThread();
        ServicePanel selectedServicePanel = ServiceManager.getMainFrameHelper().getSelectedServicePanel();
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel dbPanel = ((DatabaseServicePanel)selectedServicePanel);
            //select no documents
            dbPanel.setSelectedDocumentsByURN(new DocumentCache(), true, true, true);
        }
    }

    /**
     * When newUrn is false, null is passed instead of a fresh local URN, so DocumentXml decides
     * the URN.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider elementProvider, boolean newUrn) throws XMLSerializationException {
        return DocumentXml.documentFromXml(xml, elementProvider, newUrn ? LocalUrns.createLocalUrn() : null);
    }

    /**
     * The caller's internal ID is used to build the local URN.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider elementProvider, String internalId) throws XMLSerializationException {
        return DocumentXml.documentFromXml(xml, elementProvider, LocalUrns.createLocalUrn(internalId));
    }

    public void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        // The menu helper is set through setMenuHelper, and opening a window without it throws.
        if(menuHelper == null) {
            throw new IllegalStateException("Geneious not initialized");
        }
        DocumentTable.openDocumentsInNewWindow(null, new DocumentCache(documents.toArray(new AnnotatedPluginDocument[documents.size()])), getMenuHelper(), null);
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return ActionRegistry.getSelectedDocuments();
    }
    
    public static ISeekMenuManager getMenuHelper() {
        return menuHelper;
    }
    
    /**
     * Static and shared with every caller of getMenuHelper; it stays null until setMenuHelper is
     * called.
     */
    private static ISeekMenuManager menuHelper;

    public static void setMenuHelper(ISeekMenuManager menuHelper) {
        DocumentUtilitiesImplementation.menuHelper = menuHelper;
    }

    /**
     * Guarded by the class lock in setImplementation, so only the first call installs an instance
     * and later calls do nothing.
     */
    private static boolean implementationSet = false;

    /**
     * Set the implementation for {@link com.nordedex.geneious.publicapi.documents.DocumentUtilities}
     */
    public static synchronized void setImplementation() {
        if(!implementationSet) {
            DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            implementationSet = true;
        }
    }
}
