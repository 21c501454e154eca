/*
 * Gives the DocumentUtilities facade its working code: it finds documents by URN (the document
 * cache first, then each writable database service), wraps or deserializes plugin documents, makes
 * detached copies through an XML round trip, saves generated documents through NewDocumentSaver,
 * and moves the GUI selection onto given documents. The only shared state is two static fields:
 * the single installed instance, guarded by implementationInstalled, and menuHelper.
 * setImplementation must run before DocumentUtilities can delegate here. setMenuHelper must run
 * before openDocumentsInNewWindow or showSaveAsDialog is used.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.ActiveLinkHandler;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentSelection;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.core.documents.FieldXmlSerializer;
import com.nordedex.core.services.ServiceDescriptor;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceSelector;
import com.nordedex.geneious.common.ErrorDialogs;
import com.nordedex.geneious.common.privateapi.ServiceWaitThread;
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
import com.nordedex.iseek.application.ActionMenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.ViewerManager;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.iseek.plugin.NewDocumentSaver;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.Log;

/**
 * Instances come only from setImplementation, because the constructor is private and that method
 * installs at most one.
 */
public class DocumentUtilitiesImplementation implements DocumentUtilities.Implementation {
    /**
     * Holds null until setMenuHelper is called. openDocumentsInNewWindow checks it and throws
     * IllegalStateException while it is null, but showSaveAsDialog uses it without a check.
     */
    private static ActionMenuManager menuHelper;
    private DocumentUtilitiesImplementation() {
    }

    /**
     * Returns null for a null URN. A cached document wins unless it has been deleted from its
     * writable service. Otherwise the services are asked in the order ServiceWaitThread.service()
     * lists them, and the first non-null answer is returned. A service that throws is skipped and
     * the search goes on, so null is returned only when no service had the document.
     */
    public AnnotatedPluginDocument getDocumentByURN(URN documentURN) {
        if (documentURN == null) {
            return null;
        }
        AnnotatedPluginDocument cachedDoc = DocumentCache.getCachedDocument(documentURN);
        if (cachedDoc != null && !cachedDoc.isDeletedFromWritableDatabaseService()) {
            return cachedDoc;
        }
        List<WritableDatabaseService> services = ServiceWaitThread.service();
        for (WritableDatabaseService service : services) {
            try {
                // The assertion fires only when assertions are enabled. It is reached only after a
                // cache miss, and only once at least one service is being queried.
                if (SwingUtilities.isEventDispatchThread()) {
                    assert false : "Should not call getDocumentByURN() from the Swing Thread - it may do network I/O for a server database";
                }
                AnnotatedPluginDocument document = service.getDocument(documentURN);
                if (document == null) {
                    continue;
                }
                // Checks that the service answered with the document asked for and not some other
                // one.
                assert documentURN.equals(document.getURN()) : "getDocumentByURN returned the wrong document!!!";
                return document;
            } catch (DatabaseServiceException e) {
                // The stack trace is printed only while the service is not shutting down. In both
                // cases the loop moves on to the next service.
                if (!service.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
            }
        }
        Log.debug("getDocumentByURN(" + documentURN + ") = null");
        return null;
    }

    /**
     * Cancelling through the progress listener gives null instead of an exception, so callers must
     * handle a null result.
     */
    @Override
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener) {
        try {
            return new AnnotatedDocumentImplementation(pluginDocument, progressListener);
        } catch (DocumentOperationException.Canceled e) {
            return null;
        }
    }

    /**
     * Flushes all settings before saving. Each generated document is cast to AnnotatedDocument, so
     * other implementations fail with ClassCastException. Passes no destination service and always
     * asks for the saved documents back.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean watchThisThread, List<AnnotatedPluginDocument> generatedDocuments) {
        SettingsFlusher.flushAll();
        List<AnnotatedDocument> newAnnotatedDocs = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument pluginDocument : generatedDocuments) {
            newAnnotatedDocs.add((AnnotatedDocument) pluginDocument);
        }
        return NewDocumentSaver.saveNewDocuments(null, sourceDocuments, null, watchThisThread, true, newAnnotatedDocs, true, ProgressListener.EMPTY, true);
    }

    /**
     * Shares the implementation with the four-argument addAndReturnGeneratedDocuments but passes
     * false for returning documents, and drops whatever comes back.
     */
    public void addGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean watchThisThread, List<AnnotatedPluginDocument> generatedDocuments, WritableDatabaseService serviceToSaveIn) {
        addGeneratedDocumentsImpl(sourceDocuments, watchThisThread, generatedDocuments, serviceToSaveIn, false);
    }

    @Override
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean watchThisThread, List<AnnotatedPluginDocument> generatedDocuments, WritableDatabaseService serviceToSaveIn) {
        return addGeneratedDocumentsImpl(sourceDocuments, watchThisThread, generatedDocuments, serviceToSaveIn, true);
    }

    /**
     * Checks run in order: server mode is refused, a test run takes a shortcut, and otherwise the
     * source histories are saved before NewDocumentSaver stores the generated documents.
     */
    private List<AnnotatedPluginDocument> addGeneratedDocumentsImpl(List<AnnotatedPluginDocument> sourceDocuments, boolean watchThisThread, List<AnnotatedPluginDocument> generatedDocuments, WritableDatabaseService serviceToSaveIn, boolean shouldReturnDocuments) {
        // On a server build this always throws, whatever the arguments are.
        if (Geneious.isServer()) {
            throw new IllegalStateException("This method should not be called on GeneiousServer.  Use the OperationCallback to return documents.");
        }
        // In a test run NewDocumentSaver is bypassed entirely. Each item of the selection built
        // from sourceDocuments is copied in through addDocumentCopy, and a database failure is
        // rethrown unchecked.
        if (TestGeneious.isRunningTest()) {
            DocumentSelection selection = new AnnotatedDocumentSelection(sourceDocuments.toArray(new AnnotatedPluginDocument[sourceDocuments.size()]));
            List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedDocument document : selection) {
                try {
                    addedDocuments.add(ServiceWaitThread.service().addDocumentCopy(document, ProgressListener.EMPTY));
                } catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            return shouldReturnDocuments ? addedDocuments : null;
        }
        List<AnnotatedDocument> newDocs = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument gd : generatedDocuments) {
            newDocs.add((AnnotatedDocument) gd);
        }

        // Save the source documents' histories before the generated documents are saved
        for (AnnotatedPluginDocument pluginDocument : sourceDocuments) {

            try {
                // An IOException is only printed, so one failed history save neither stops the
                // other histories nor the saving of the generated documents.
                pluginDocument.getDocumentHistory().save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Same saver call as the three-argument overload, except that the caller chooses the
        // destination service and whether a list is wanted back.
        return NewDocumentSaver.saveNewDocuments(null, sourceDocuments, serviceToSaveIn, watchThisThread, true, newDocs, shouldReturnDocuments, ProgressListener.EMPTY, true);
    }

    /**
     * On failure the error is reported in a dialog with an information icon and null is returned.
     * Operation links on the copy are cleared, because this goes through the two-argument variant.
     */
    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument toClone, boolean includeReferences) {
        try {
            return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(toClone, includeReferences);
        } catch (DocumentOperationException e) {
            ErrorDialogs.report(e, false, "Failed to duplicate document", Dialogs.DialogIcon.INFORMATION);
            return null;
        }
    }

    /**
     * Passes ignoreOperationLinks as false, so the copy's parent and descendant operation-record
     * links are removed.
     */
    public AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument toClone, boolean includeReferences) throws DocumentOperationException {
        return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(toClone, includeReferences, false);
    }

    /**
     * Returns a DETACHED duplicate of the given {@link AnnotatedPluginDocument} - i.e. it is NOT saved in any database
     *
     * @param toClone              the document to clone
     * @param includeReferences    whether any strongly referenced doc should also be cloned.  This will clone the entire dependency tree of the document.
     * @param ignoreOperationLinks by default, the new document will have all of it's operation links (See {@link DocumentUtilities#getPointedToOperationRecords} and {@link DocumentUtilities#getPointingToOperationRecords}) to operation records cleared.  This last parameter means to retain these links.
     * @return a duplicate document
     * @throws DocumentOperationException if there was an error createing the duplicate.
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument toClone, boolean includeReferences, boolean ignoreOperationLinks) throws DocumentOperationException {
        // Asking to keep operation links and also copy references is refused, whatever documents
        // are given.
        if(ignoreOperationLinks && includeReferences) {
            throw new UnsupportedOperationException();
        }
        Element element;
        try {
            // The copy is made by serializing the source to an XML element and loading it back.
            // The cast means only AnnotatedDocumentImplementation sources are accepted.
            element = ((AnnotatedDocumentImplementation) toClone).toElement(ProgressListener.EMPTY, false);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to duplicate document " + toClone.getName(), e);
        }
        AnnotatedDocumentImplementation duplicate = new AnnotatedDocumentImplementation();
        try {
            // Loading with a freshly generated local URN means the duplicate never shares its URN
            // with the source.
            duplicate.loadFromElement(element, URN.generateUniqueLocalURN());
            if(!ignoreOperationLinks) {
                removeDescendandOperationRecordReferences(duplicate);
            }
            if (includeReferences) {
                Map<URN, URN> replacedUrns = new HashMap<URN, URN>();
                List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
                // Each strongly referenced document that can be found is copied recursively with
                // the same includeReferences flag, which copies the whole dependency tree. A
                // reference that cannot be found stays out of replacedUrns and keeps its old URN.
                // For example, with references A and B where only A resolves, the map is {A→A'}
                // and B is left unchanged.
                for (URN refUrn : duplicate.getStronglyReferencedDocuments()) {
                    AnnotatedPluginDocument refDocument = DocumentUtilities.getDocumentByURN(refUrn);
                    if (refDocument != null) {
                        AnnotatedPluginDocument refDuplicate = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(refDocument, includeReferences);
                        referencedDocuments.add(refDuplicate);
                        replacedUrns.put(refUrn, refDuplicate.getURN());
                    }
                }
                // Rewrites the duplicate's references to the new URNs and then records the copied
                // documents as its referenced set.
                duplicate.changeReferencedDocumentURNs(replacedUrns);
                duplicate.setReferencedDocuments(referencedDocuments);
            }

        } catch (XMLSerializationException e) {
            // Only this exact message becomes a checked DocumentOperationException. Any other
            // serialization failure escapes as a RuntimeException.
            if (e.getMessage().equals("original element does not exist")) {
                throw new DocumentOperationException("Failed to duplicate document", e);
            } else {
                throw new RuntimeException(e);
            }
        }
        return duplicate;
    }

    /**
     * Clears the parent operation record, then removes each descendant record. The loop runs over
     * a snapshot taken before any removal, so the removals do not alter the collection being
     * looped over.
     */
    public static void removeDescendandOperationRecordReferences(AnnotatedDocumentImplementation duplicate) {
        duplicate.setParentOperationRecord(null);
        List<URN> descendants = new ArrayList<URN>(duplicate.getDescendantOperationRecords());
        for (URN descendant : descendants) {
            duplicate.removeDescendantOperationRecord(descendant);
        }
    }

    /**
     * Returns false if any URN cannot be found or is deleted, if no destination can be settled on,
     * or if a move or copy fails. Otherwise it puts documents where they can be selected, asks the
     * service selector to show their services, and returns true straight away. The selection
     * itself happens later, in runOnSelectionSuccess.
     */
    public boolean goToDocuments(List<URN> urns, final SequenceSelection sequenceSelection) {
        if (sequenceSelection == null) {
            // LinkedHashSet removes repeats while keeping the first-seen order. When a sequence
            // selection is given, repeats are kept.
            urns = new ArrayList<URN>(new LinkedHashSet<URN>(urns)); //remove duplicates if we don't have a sequence selection
        }
        final DocumentSelection documentSelection = new AnnotatedDocumentSelection();

        ServiceSelector serviceSelector = ServiceRegistry.getServiceSelector();

        //first figure out where the documents are
        WritableDatabaseService lastServiceMissed = null;
        List<URN> notInAnyServices = new ArrayList<URN>();
        List<URN> notInSelection = new ArrayList<URN>();
        Set<WritableDatabaseService> serviceSet = new LinkedHashSet<WritableDatabaseService>();

        for (URN urn : urns) {
            // A single missing or deleted document aborts the whole call before any dialog is
            // shown or anything is changed.
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if(document == null || document.isDeletedFromWritableDatabaseService()) {
                return false;
            }
            boolean foundInASelection = false;
            // The first service that contains the URN anywhere decides where it goes. If that
            // service has a location for it, that location joins serviceSet and the document is
            // selected. If not, the URN is queued for a move and that service is remembered. A
            // service that throws is skipped.
            for (WritableDatabaseService service : ServiceWaitThread.service()) {
                try {
                    if (service.containsDocumentAnywhereWithinDatabase(urn)) {
                        foundInASelection = true;
                        WritableDatabaseService selectionLocation = service.getDocumentLocation(urn);
                        if (selectionLocation != null) {
                            serviceSet.add(selectionLocation);
                            documentSelection.add((AnnotatedDocument) document);
                        } else {
                            lastServiceMissed = service;
                            notInSelection.add(urn);
                        }
                        break;
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
            if (!foundInASelection) {
                notInAnyServices.add(urn);
            }

        }

        // Counts URNs the user declined to add, so the check at the end does not treat them as
        // missing.
        int skipped = 0;

        if (notInSelection.size() > 0 || notInAnyServices.size() > 0) {
            // For example, one URN in each list gives a total of 2, so the plural wording is used.
            boolean manyDocuments = notInAnyServices.size() + notInSelection.size() > 1;
            String message = manyDocuments ? "The documents you have selected are not in your local folders.\nAdd them?" : "The document you have selected is not in your local folders.\nAdd it?";
            String title = manyDocuments ? "Documents not in local folder" : "Document not in local folder";
            boolean result = Dialogs.showYesNoDialog(message, title, null, Dialogs.DialogIcon.QUESTION);
            if (!result) {
                skipped += notInSelection.size() + notInAnyServices.size();
                notInSelection.clear(); // We are not going to add these, remove them from the list. This also stops the logic below this block trying to add them
                notInAnyServices.clear();
            }
        }

        // A destination is chosen only when no document was already found in a service location.
        // The selected service is used if it is writable and either nothing was missed or its
        // unique ID starts with the missed service's ID. Otherwise the user is asked through
        // resolveSaveDestination, and cancelling returns false.
        if (serviceSet.isEmpty() && (notInSelection.size() > 0 || notInAnyServices.size() > 0)) {
            //not found in any service or selection, so prompt the user to select a service
            //see if there's a selected service
            GeneiousService selectedService = ServiceRegistry.getServiceSelector().getSelectedService() == null ? null : ServiceRegistry.getServiceSelector().getSelectedService().getGeneiousService();
            if (selectedService instanceof WritableDatabaseService && (lastServiceMissed == null || ((WritableDatabaseService) selectedService).getUniqueID().startsWith(lastServiceMissed.getUniqueID()))) {
                serviceSet.add((WritableDatabaseService) selectedService);
            } else {
                WritableDatabaseService selectedDestination = NewDocumentSaver.resolveSaveDestination(true, lastServiceMissed, null, null);
                if (selectedDestination == null) {
                    return false;
                }
                serviceSet.add(selectedDestination);
            }
        }

        if (serviceSet.isEmpty()) {
            return false;
        }

        // Moves and copies all go to the first service in insertion order, which is where the
        // first located document was found.
        WritableDatabaseService service = serviceSet.iterator().next();


        // Each queued document is fetched again and moved into the chosen service. The first
        // missing document or move error ends the call with false.
        for (URN urn : notInSelection) {
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            if (doc == null) {
                Dialogs.showMessageDialog("Could not find the document " + urn + ".");
                return false;
            }
            try {
                service.moveDocument(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorDialogs.report("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            documentSelection.add((AnnotatedDocument) doc);
        }

        // Documents held by no service are copied into the chosen service. The document added to
        // the selection is the one fetched by URN, not the object addDocumentCopy returns.
        for (URN urn : notInAnyServices) {
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            try {
                service.addDocumentCopy(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorDialogs.report("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            documentSelection.add((AnnotatedDocument) doc);
        }

        // Example: 5 URNs, of which the user declined 2 (skipped = 2), should give 3 selected. If
        // only 2 ended up selected, the message reads "could only select 2 out of 5".
        if (documentSelection.size() != urns.size() - skipped) {
            Dialogs.showMessageDialog("Not all documents are in the same folder, so could only select " + documentSelection.size() + " out of " + urns.size());
        }

        // A final reference, so the anonymous Runnable below can capture the service set.
        final Set<WritableDatabaseService> properServiceSet = serviceSet;

        // The service selector runs this once the services are selected. It hops to the Swing
        // thread, and acts only if a database panel is still selected and shows exactly the
        // requested services. The comparison is done as HashSets, so order does not matter. If a
        // sequence selection was given or the documents differ, the viewer and the table selection
        // are both set, and outside tests the main window is raised. If the same documents are
        // already selected, it only switches to the Documents tab.
        Runnable runOnSelectionSuccess = new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        ServicePanel selectedServicePanel = ServiceRegistry.getServiceSelector().getSelectedServicePanel();
                        if (selectedServicePanel instanceof DatabaseServicePanel) { // This may not be the case if the service selection has changed in the meantime
                            DatabaseServicePanel servicePanel = (DatabaseServicePanel) selectedServicePanel;

                            if (new HashSet<WritableDatabaseService>(servicePanel.getServices()).equals(properServiceSet)) { // Only if the selected services are still the ones we asked for
                                if (sequenceSelection != null || !servicePanel.getSelectedDocuments().equals(documentSelection)) {
                                    ViewerManager.setDocumentSelection(documentSelection, sequenceSelection);
                                    servicePanel.setSelectedDocumentsByURN(documentSelection, true, false, true);
                                    if (!TestGeneious.isRunningTest()) {
                                        GuiUtilities.getMainFrame().toFront();
                                        servicePanel.getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                                    }
                                } else {
                                    // The service panel just needs to be on the Documents tab
                                    servicePanel.getDocumentTablePanel().selectDocumentsTab();
                                }
                            }
                        }
                    }
                });
            }
        };


        // A service with no registered descriptor is left out of the request without any message.
        List<ServiceDescriptor> properServiceDescriptorList = new ArrayList<ServiceDescriptor>();
        for (WritableDatabaseService aService : properServiceSet) {
            ServiceDescriptor descriptor = ServiceRegistry.getServiceDescriptor(aService.getUniqueID());
            if (descriptor != null) {
                properServiceDescriptorList.add(descriptor);
            }
        }
        serviceSelector.setSelectedServices(properServiceDescriptorList, runOnSelectionSuccess, false);

        // True means the selection was requested, not that it has finished. The Runnable may still
        // skip it if the panel changed in the meantime.
        return true;
    }

    /**
     * Flushes settings, then replaces the selection with an empty one. Panels that are not
     * database panels are left as they are.
     */
    public void unselectDocuments() {
        SettingsFlusher.flush();
        ServicePanel servicePanel = ServiceRegistry.getServiceSelector().getSelectedServicePanel();
        if (servicePanel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel) servicePanel).setSelectedDocumentsByURN(new AnnotatedDocumentSelection(), true, true, true);
        }
    }

    /**
     * When no new URN is wanted, null is passed, which leaves the URN choice to
     * FieldXmlSerializer.
     */
    @Override
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element element, ElementProvider elementProvider, boolean generateNewURN) throws XMLSerializationException {
        return FieldXmlSerializer.deserialize(element, elementProvider, generateNewURN ? URN.generateUniqueLocalURN() : null);
    }

    /**
     * Always generates a fresh local URN, built from the given namespace hint.
     */
    @Override
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element element, ElementProvider elementProvider, String namespaceHint) throws XMLSerializationException {
        return FieldXmlSerializer.deserialize(element, elementProvider, URN.generateUniqueLocalURN(namespaceHint));
    }

    /**
     * Uses the caller's URN exactly as given.
     */
    @Override
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element element, ElementProvider elementProvider, URN urn) throws XMLSerializationException {
        return FieldXmlSerializer.deserialize(element, elementProvider, urn);
    }

    /**
     * Needs setMenuHelper to have been called first. The list is wrapped in a document selection
     * before the window is opened.
     */
    @Override
    public void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        if(menuHelper == null) {
            throw new IllegalStateException("Geneious not initialized");
        }
        DocumentSelection selection = new AnnotatedDocumentSelection(documents.toArray(new AnnotatedPluginDocument[documents.size()]));

        DocumentTable.openDocumentsInNewWindow(null, selection, DocumentUtilitiesImplementation.getMenuHelper(), null);
    }

    @Override
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return DocumentOperationManager.getSelectedDocuments();
    }

    public static ActionMenuManager getMenuHelper() {
        return menuHelper;
    }

    public static void setMenuHelper(ActionMenuManager menuHelper) {
        DocumentUtilitiesImplementation.menuHelper = menuHelper;
    }
    /**
     * Together with the synchronized method, this flag makes repeated or concurrent calls install
     * just one instance. Every call after the first does nothing.
     */
    private static boolean implementationInstalled = false;
    public static synchronized void setImplementation() {
        if(!implementationInstalled) {
            DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            implementationInstalled = true;
        }
    }

    @Override
    public void rerunOperation(OperationRecordDocument operationRecordDocument, ProgressListener progressListener) throws DocumentOperationException {
        ActiveLinkHandler.rerunOperationForDescendants(operationRecordDocument, progressListener);
    }

    @Override
    public void rerunOperation(OperationRecordDocument operationRecordDocument, ProgressListener progressListener, List<AnnotatedPluginDocument> additionalResultsToDelete) throws DocumentOperationException {
        ActiveLinkHandler.rerunOperationForDescendants(operationRecordDocument, progressListener);
    }

    /**
     * Builds an ActionEvent with this as its source, id -1 and an empty command string. It returns
     * whatever the standard saveAs action reports. setMenuHelper must have run first.
     */
    @Override
    public boolean showSaveAsDialog(JComponent selector) {
        return getMenuHelper().getStandardActions().saveAs(new ActionEvent(this, -1, ""), selector);
    }
}
