/*
 * Resolves, creates, duplicates, stores and selects annotated documents for the public and core
 * document utility facades, which are wired to this class through setImplementation. URN lookup
 * checks already-loaded documents first, then asks each writable database service, and remembers
 * misses in a cache that is cleared whenever a new service root appears. Generated documents are
 * passed to ResultsManager or, for lineage tracking, copied into a destination together with an
 * operation record kept in a hidden folder. goToDocuments finds where documents live, may move or
 * copy them into one service after asking the user, then switches the GUI to that service and
 * selects them. Static state (the miss cache, its change counter, the menu helper and the set-once
 * flag) is shared by all instances.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.ActiveLinkHandler;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.DocumentCopier;
import com.nordedex.core.documents.DocumentIndex;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.DocumentFieldUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.LimitedSizeSet;
import com.nordedex.utilities.MessageUtilities;
import com.nordedex.utilities.VersionNumberUtilities;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Serves both facade interfaces; the constructor is private, so instances are only created by
 * setImplementation.
 */
public class DocumentUtilitiesImplementation implements CoreDocumentUtilities.Implementation, DocumentUtilities.Implementation {
    /**
     * Cache of URNs that previously could not be resolved to a document.
     */
    private static final LimitedSizeSet<URN> urnCache = new LimitedSizeSet<URN>(1000);
    /**
     * Counts registrations of new writable service roots, guarded by the urnCache lock; 0 means
     * the listener has not been added yet, so the first lookup raises it to 1. A lookup compares
     * its snapshot with this value before caching a miss.
     */
    private static int serviceChangeCount = 0;
    /**
     * Needed by openDocumentsInNewWindow and showSaveAsDialog, so setMenuHelper must have run
     * before either is used.
     */
    private static MenuManager menuHelper;
    private static boolean implementationSet = false;

    /**
     * Codes in this list make isFieldNeverEditable return true before any other check.
     */
    private static List<DocumentField> neverEditableFields = Arrays.asList(DocumentField.SEQUENCE_COUNT, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT,
            DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT, DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT, DocumentField.PROTEIN_SEQUENCE_COUNT,
            DocumentField.SEQUENCE_LENGTH, DocumentField.DATABASE_LOCATION_FIELD, DocumentField.NUCLEOTIDES_COUNT, DocumentField.MINIMUM_SEQUENCE_LENGTH,
            DocumentField.MAXIMUM_SEQUENCE_LENGTH, DocumentField.REFERENCE_SEQUENCE_NAME, DocumentField.CONSENSUS_SEQUENCE_LENGTH, DocumentField.URN_FIELD);

    /**
     * Codes of known fields that stay editable; any other field found by DocumentFieldUtilities is
     * reported as never editable.
     */
    private static List<String> editableFieldCodes = Arrays.asList(DocumentField.MOLECULE_TYPE_FIELD.getCode(), DocumentField.NOTES.getCode(),
            DocumentField.TOPOLOGY_FIELD.getCode(), DocumentField.DATA_TYPE_FIELD.getCode(), DocumentField.PAIRED_DATA_TYPE_FIELD.getCode(),
            PluginDocument.MODIFIED_DATE_FIELD.getCode(), DocumentField.SEQUENCE_TYPE.getCode());

    private DocumentUtilitiesImplementation() {
    }

    /**
     * May search every writable database service, so the asserts in findDocumentByURN expect this
     * off the Swing thread unless the caller is allowed.
     */
    public AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return findDocumentByURN(urn, false);
    }

    /**
     * Same lookup, but a miss on a local URN is tolerated on the Swing thread by the second assert
     * in findDocumentByURN.
     */
    public AnnotatedPluginDocument getDocumentByURNFromWeakReference(URN urn) {
        return findDocumentByURN(urn, true);
    }

    /**
     * Requires the core implementation class; any other AnnotatedPluginDocument fails with
     * ClassCastException.
     */
    public void setURN(AnnotatedPluginDocument target, URN urn) {
        ((AnnotatedDocumentImplementation) target).setUrn(urn);
    }

    /**
     * Delegates with default CopyOptions.
     */
    public List<AnnotatedPluginDocument> copyDocumentWithParentDescendant(List<AnnotatedPluginDocument> annotatedDocuments, WritableDatabaseService destinationDatabase) throws DatabaseServiceException {
        return DocumentCopier.copyDocuments(annotatedDocuments, destinationDatabase, new DocumentCopier.CopyOptions());
    }

    /**
     * Returns null for a null URN, for a loaded document that was deleted from its writable
     * service, and for URNs that are neither local nor cloud, without touching any service in
     * those cases.
     */
    private AnnotatedPluginDocument findDocumentByURN(URN urn, boolean dontWaitForNetworkLoads) {
        if (urn == null) {
            return null;
        }
        AnnotatedPluginDocument index = DocumentIndex.getLoadedDocument(urn);
        if (index != null) {
            if (index.isDeletedFromWritableDatabaseService()) {
                return null;
            }
            return index;
        }

        // Only local and cloud URNs can be held by writable database services, so other URNs are
        // not searched.
        if (!urn.isLocal() && !urn.isCloud()) {
            return null;
        }

        int localServiceChangeCount;
        // Registers, once, a listener that clears the miss cache and bumps the counter whenever a
        // service root is added, because a document missing before could be found in the new
        // service. Under the same lock a cached miss returns null at once, and the counter is
        // snapshotted for the check after the search.
        synchronized (urnCache) {
            if (serviceChangeCount == 0) {
                serviceChangeCount++;
                PluginUtilities.addWritableDatabaseServiceRootListener(new PluginUtilities.WritableDatabaseServicesListener() {
                    public void serviceAdded(WritableDatabaseService service) {
                        urnCache.clear();
                        serviceChangeCount++;
                    }
                });
            }
            if (urnCache.contains(urn)) {
                return null;
            }
            localServiceChangeCount = serviceChangeCount;
        }
        boolean exceptionEncountered = false;
        for (WritableDatabaseService service : ClipboardAccess.getWritableDatabaseServices()) {
            try {
                // A local URN whose assigner is empty or "." is looked up only in local services;
                // every other URN is looked up in all of them. The first service that returns a
                // document wins.
                boolean isLocalURN = urn.isLocal() && (urn.assigner.isEmpty() || urn.assigner.equals("."));
                if (service.isLocal() || !isLocalURN) {
                    AnnotatedPluginDocument doc = service.getDocument(urn);
                    if (doc != null) {
                        assert urn.equals(doc.getURN()) : "getDocumentByURN returned the wrong document!!! Got '" + doc.getURN() + "' but expected '" + urn + "'";
                        // Finding the document may have needed network I/O, so on the Swing thread
                        // only the callers recognised by isCalledFromAllowedCaller pass this
                        // check.
                        assert (!SwingUtilities.isEventDispatchThread() || isCalledFromAllowedCaller()) : "Should not call getDocumentByURN() from the Swing Thread - it may do network I/O for a shared database for assigner.isLocalURN=" + isLocalURN + " urn=" + urn;
                        return doc;
                    }
                    // A miss also passes on the Swing thread for a local URN when the caller asked
                    // not to wait for network loads.
                    assert (!SwingUtilities.isEventDispatchThread() || isCalledFromAllowedCaller() || (isLocalURN && dontWaitForNetworkLoads)) : "Should not call getDocumentByURN() from the Swing Thread - it may do network I/O for a shared database for assigner.isLocalURN=" + isLocalURN + " urn=" + urn;

                }
            } catch (DatabaseServiceException e) {
                // A failing service does not stop the search, but marks the result as uncertain so
                // the miss is not cached; the trace is printed only while the service is still
                // running.
                exceptionEncountered = true;
                if (!service.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
            }
        }

        if (!exceptionEncountered) {
            synchronized (urnCache) {
                // If a service was added during the search the counter has moved and the miss is
                // not cached, since the new service was not asked. For example, snapshot 3 and
                // current 4 leaves the cache unchanged.
                if (localServiceChangeCount == serviceChangeCount) {
                    urnCache.add(urn);
                }
            }
        }

        ActivityLog.debug("getDocumentByURN(" + urn + ") = null");
        return null;
    }
   

    // Callers known to look up documents on the Swing thread are allowed to do so
    private boolean isCalledFromAllowedCaller() {
        // Index 0 of this array is normally getStackTrace itself, so index 5 lies a fixed number
        // of calls above this method, past findDocumentByURN and its public wrappers. Adding or
        // removing a call level between the caller and this method shifts which frame is checked.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int frameWeCareAbout = 5;
        if (stack.length > frameWeCareAbout) {
            StackTraceElement stackTraceElement = stack[frameWeCareAbout];
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            if ("com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption".equals(className) &&
                    "getValueFromString".equals(methodName)) {
                return true;
            }
            if ("com.nordedex.plugins.cloning.goldengate.GoldenGateSequenceWrapper".equals(className) &&
                    "<init>".equals(methodName)) {
                return true;
            }
            if ( "com.nordedex.iseek.application.BackwardsAndForwards$StateEntry".equals(className) &&
            	    "isValid".equals(methodName)) {
            	return true;
            }

            // Frames that match none of the allowed callers are traced to help identify who made
            // the lookup.
            ActivityLog.trace("className=" + className + " methodName=" + methodName);
        }
        return false;
    }

    /**
     * Delegates to DocumentIndex; the predicate picks which loaded documents by URN are unloaded.
     */
    public void unloadDocuments(Predicate<URN> condition) {
        DocumentIndex.unloadDocuments(condition);
    }


    /**
     * Passes a null URN, so the document keeps whatever URN its constructor gives it.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener) {
        return createAnnotatedPluginDocument(pluginDocument, null, progressListener);
    }


    /**
     * Returns null, not an exception, when building the document is cancelled through the progress
     * listener. A non-null urn replaces the constructor's URN.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, URN urn, ProgressListener progressListener) {
        try {
            AnnotatedDocumentImplementation result = new AnnotatedDocumentImplementation(pluginDocument, progressListener);
            if (urn != null) {
                result.setUrn(urn);
            }
            return result;
        } catch (DocumentOperationException.Canceled canceled) {
            return null;
        }
    }

    /**
     * The list is copied before saving so ResultsManager gets its own list;
     * currentOperationDocuments must not be null because the loop reads it. Passing null as the
     * destination leaves its choice to ResultsManager.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocumentsImmediately, List<AnnotatedPluginDocument> currentOperationDocuments) {
        Utils.beforeAddingDocuments();
        List<AnnotatedPluginDocument> currentOperationDocumentsCopy = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : currentOperationDocuments) {
            currentOperationDocumentsCopy.add(document);
        }
        return ResultsManager.saveDocuments(null, documents, null, selectDocumentsImmediately, true, currentOperationDocumentsCopy, true, ProgressListener.EMPTY, true);
    }

    /**
     * The false flag means the saved documents are not asked back from ResultsManager.
     */
    public void addGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocumentsImmediately, List<AnnotatedPluginDocument> currentOperationDocuments, WritableDatabaseService destinationDatabase) {
        addDocumentsToDestination(documents, selectDocumentsImmediately, currentOperationDocuments, destinationDatabase, false);
    }

    /**
     * The true flag makes ResultsManager return the documents it saved.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectGeneratedDocuments, List<AnnotatedPluginDocument> currentOperationDocuments, WritableDatabaseService destinationDatabase) {
        return addDocumentsToDestination(documents, selectGeneratedDocuments, currentOperationDocuments, destinationDatabase, true);
    }

    /**
     * Order matters here: the operation record is stored in the hidden parentDescendants folder
     * and read back first, so output URNs are added to the stored copy; outputs are copied and
     * linked; the record is then marked finished and saved; only after that are parents linked. A
     * null destination falls back to the results destination, and if there is none an empty list
     * is returned. Any DocumentOperationException shows an error and returns an empty list, and
     * nothing already added is undone.
     */
    public List<AnnotatedPluginDocument> addGeneratedDocumentsWithLineage(List<AnnotatedPluginDocument> generatedDocuments, boolean selectGeneratedDocuments, WritableDatabaseService destination, String operationId, List<AnnotatedPluginDocument> parentDocuments, ProgressListener progressListener) {
        try {
            if (destination == null) {
                destination = ServiceUtilities.getResultsDestination();
            }
            if (destination == null) {
                return Collections.emptyList();
            }

            // Create the operation record
            OperationRecordDocument operationRecord = new OperationRecordDocument(parentDocuments.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList()), operationId, System.currentTimeMillis());

            // Add the operation record to the parent/descendants database
            WritableDatabaseService parentDescendantsFolder;
            try {
                parentDescendantsFolder = destination.getDatabaseRoot().getHiddenFolder("parentDescendants", false);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to retrieve parents/descendants folder from database");
            }

            AnnotatedPluginDocument operationRecordDocument;
            try {
                operationRecordDocument = parentDescendantsFolder.addDocumentCopy(
                        DocumentUtilities.createAnnotatedPluginDocument(operationRecord), ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to add operation record to database");
            }

            // Use the operation record as stored in the database
            try {
                // Output URNs must be recorded on the instance backing the stored document,
                // otherwise saveDocument below would write a record without outputs.
                operationRecord = (OperationRecordDocument) operationRecordDocument.getDocumentOrThrow(DatabaseServiceException.class);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to retrieve operation record from database");
            }

            // Copy documents into destination, and set the operation record as their parent
            List<AnnotatedPluginDocument> annotatedOutputDocuments = new ArrayList<AnnotatedPluginDocument>();
            // Splits progress into one equal subtask per generated document; each document is
            // started with beginSubtask before its copy.
            CompositeProgressListener copyProgress = new CompositeProgressListener(progressListener, generatedDocuments.size());
            for (AnnotatedPluginDocument generatedDocument : generatedDocuments) {
                copyProgress.beginSubtask();
                try {
                    AnnotatedPluginDocument added = destination.addDocumentCopy(generatedDocument, copyProgress);
                    // The stored copy, not the generated document, gets the parent link and is
                    // saved, and its new URN is what the record lists as an output.
                    added.setParentOperationRecord(operationRecordDocument.getURN());
                    added.save();
                    operationRecord.addOutputDocument(added.getURN());

                    annotatedOutputDocuments.add(added);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException("Failed to add generated document to database");
                }
            }
            operationRecord.setFinishedAddingOutputDocuments();
            operationRecordDocument.saveDocument();

            final URN recordURN = operationRecordDocument.getURN();

            // Read-only parents are skipped, so they keep no link to this operation record.
            parentDocuments.forEach(parentDoc -> {
                if(!parentDoc.isReadOnly()) {
                    parentDoc.addDescendantOperationRecord(recordURN);
                    parentDoc.save();
                }
            });

            // Selection is skipped in tests and only done when the caller asked for it and the
            // view preference to select generated documents is on.
            if (!TestGeneious.isRunningTest()) {
                if (selectGeneratedDocuments && ViewPreferences.isSelectGeneratedDocs()) {
                    DocumentUtilities.selectDocuments(annotatedOutputDocuments.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList()));
                }
            }

            return annotatedOutputDocuments;
        } catch (DocumentOperationException e) {
            ErrorUtilities.showError(e, "Failed to update lineage information", Dialogs.DialogIcon.ERROR);
        }
        return Collections.emptyList();
    }

    /**
     * Refuses to run on the server. In tests without a client, documents are copied straight into
     * the clipboard service and any DatabaseServiceException becomes a RuntimeException. Otherwise
     * each document's history is saved before ResultsManager saves the documents; a failed history
     * save is printed and skipped. The last flag decides whether a list or null comes back.
     */
    private List<AnnotatedPluginDocument> addDocumentsToDestination(List<AnnotatedPluginDocument> documents, boolean selectDocumentsImmediately, List<AnnotatedPluginDocument> currentOperationDocuments, WritableDatabaseService destinationDatabase, boolean returnDocumentsToBeMovedToResultsDatabase) {
        if (Geneious.isServer()) {
            throw new IllegalStateException("This method should not be called on GeneiousServer.  Use the OperationCallback to return documents.");
        }
        if (TestGeneious.isRunningTest() && !Geneious.isClient()) { // In server tests, output documents are copied into the clipboard database
            List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>(documents);
            List<AnnotatedPluginDocument> ret = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : docs) {
                try {
                    ret.add(ClipboardAccess.getClipboardService().addDocumentCopy(doc, ProgressListener.EMPTY));
                } catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            return returnDocumentsToBeMovedToResultsDatabase ? ret : null;
        }
        List<AnnotatedPluginDocument> currentOperationDocumentsCopy = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : currentOperationDocuments) {
            currentOperationDocumentsCopy.add(document);
        }

        for (AnnotatedPluginDocument d : documents) {
            try {
                d.getDocumentHistory().save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ResultsManager.saveDocuments(null, documents, destinationDatabase, selectDocumentsImmediately, true, currentOperationDocumentsCopy, returnDocumentsToBeMovedToResultsDatabase, ProgressListener.EMPTY, true);
    }

    /**
     * Wraps the throwing variant, showing failures as an information dialog and returning null.
     */
    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean duplicateReferences) {
        try {
            return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(document, duplicateReferences);
        } catch (DocumentOperationException e) {
            ErrorUtilities.showError(e, "Failed to duplicate document", Dialogs.DialogIcon.INFORMATION);
            return null;
        }
    }

    /**
     * Defaults drop descendant operation records and give the copy a new created date.
     */
    public AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean duplicateReferencedDocs) throws DocumentOperationException {
        return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(document, duplicateReferencedDocs, false, true);
    }

    /**
     * Duplicates by writing the document to XML for the current major version and loading it into
     * a new document with a fresh local URN. Keeping descendant operation references cannot be
     * combined with duplicating referenced documents or with a new created date; either pair
     * throws UnsupportedOperationException.
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean duplicateReferencedDocs, boolean keepDescendantOperationReferences, boolean setNewCreatedDate) throws DocumentOperationException {
        if (keepDescendantOperationReferences && duplicateReferencedDocs) {
            throw new UnsupportedOperationException();
        }
        if (keepDescendantOperationReferences && setNewCreatedDate) {
            throw new UnsupportedOperationException();
        }

        Element xml;
        try {
            xml = ((AnnotatedDocumentImplementation) document).buildXmlWithPlugin(Geneious.getMajorVersion(), ProgressListener.EMPTY, false);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to duplicate document " + document.getName(), e);
        }
        AnnotatedDocumentImplementation newDoc = new AnnotatedDocumentImplementation();
        try {
            newDoc.loadFromElementWithUrn(xml, URN.generateUniqueLocalURN());
            if(!keepDescendantOperationReferences) {
                removeDescendandOperationRecordReferences(newDoc);
            }

            // Each strongly referenced document that can be resolved is duplicated the same way,
            // recursively, and the copy's references are rewritten from old to new URNs; the
            // duplicates are attached as pending documents. For example, a reference to A becomes
            // one to A's copy A2, while a reference that does not resolve stays as it was.
            if (duplicateReferencedDocs) {
                Map<URN, URN> toReplace = new HashMap<URN, URN>();
                List<AnnotatedPluginDocument> docsToAdd = new ArrayList<AnnotatedPluginDocument>();
                for (URN urn : newDoc.getStronglyReferencedDocuments()) {
                    AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(urn);
                    if (referencedDocument != null) {
                        AnnotatedPluginDocument duplicateReference = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(referencedDocument, duplicateReferencedDocs);
                        docsToAdd.add(duplicateReference);
                        toReplace.put(urn, duplicateReference.getURN());
                    }
                }

                newDoc.changeReferencedDocumentURNs(toReplace);
                newDoc.addPendingDocuments(docsToAdd);
            }
        } catch (XMLSerializationException e) {
            // Only this exact message is turned into a checked DocumentOperationException; every
            // other serialization failure becomes a RuntimeException.
            if (e.getMessage().equals("original element does not exist")) { //I wish there was a better way to test for this
                throw new DocumentOperationException("Failed to duplicate document", e);
            }
            throw new RuntimeException(e);
        }

        if (setNewCreatedDate) {
            newDoc.setFieldValue(DocumentField.CREATED_FIELD, new Date());
        }

        return newDoc;
    }

    /**
     * Clears the parent record and every descendant record. It iterates over a copy so that
     * removing entries cannot disturb the iteration.
     */
    public static void removeDescendandOperationRecordReferences(AnnotatedDocumentImplementation newDoc) {
        newDoc.setParentOperationRecord(null);
        for(URN descendant : new ArrayList<URN>(newDoc.getDescendantOperationRecords())) {
            newDoc.removeDescendantOperationRecord(descendant);
        }
    }

    /**
     * Returns true at once for an empty list and false if any URN does not resolve or is deleted.
     * Documents already in a folder of a service count as good; documents only somewhere in a
     * service's database, or in none, are moved or copied into one service after the user agrees.
     * The GUI then switches to the target services and selects the documents.
     */
    public boolean goToDocuments(List<URN> urns, SequenceSelection selection) {
        if (urns.isEmpty()) {
            return true;
        }
        if (selection == null) {
            // Without a sequence selection, duplicate URNs are allowed in the list, so remove them here
            urns = new ArrayList<URN>(new LinkedHashSet<URN>(urns));
        }

        List<AnnotatedPluginDocument> goodResults = new ArrayList<AnnotatedPluginDocument>();
        WritableDatabaseService definiteServiceForUnmodifiedDocuments = null;
        List<URN> unmodifiedDocsNotInLocalGroup = new ArrayList<URN>();
        List<URN> deletedDocsNotInLocalGroup = new ArrayList<URN>();
        Set<WritableDatabaseService> servicesForUnmodifiedDocuments = new LinkedHashSet<WritableDatabaseService>();
        for (URN urn : urns) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if (document == null || document.isDeletedFromWritableDatabaseService()) {
                return false;
            }
            boolean foundDocument = false;
            // The first service whose database contains the URN decides its case: a known location
            // means it can be selected where it is, no location means it must be moved, and no
            // service at all puts it in the copy list.
            for (WritableDatabaseService service : ClipboardAccess.getWritableDatabaseServices()) {
                try {
                    if (service.containsDocumentAnywhereWithinDatabase(urn)) {
                        foundDocument = true;
                        WritableDatabaseService serviceLocation = service.getDocumentLocation(urn);
                        if (serviceLocation != null) {
                            servicesForUnmodifiedDocuments.add(serviceLocation);
                            goodResults.add(document);
                        } else {
                            definiteServiceForUnmodifiedDocuments = service;
                            unmodifiedDocsNotInLocalGroup.add(urn);
                        }
                        break;
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();  // Not much else we can do here... there really shouldn't be any exceptions.
                }
            }
            if (!foundDocument) {
                deletedDocsNotInLocalGroup.add(urn);
            }
        }

        // Counts documents the user chose not to move or copy, so the summary check below does not
        // report them as failures.
        int avoidedMove = 0;
        if (unmodifiedDocsNotInLocalGroup.size() > 0 || deletedDocsNotInLocalGroup.size() > 0) {
            final boolean plural = unmodifiedDocsNotInLocalGroup.size() + deletedDocsNotInLocalGroup.size() > 1;
            if (!Dialogs.showYesNoDialog(MessageUtilities.notInLocalFolderMessage(plural, false, (plural ? "documents" : "document"), "selected"), (plural ?
                    "Documents not in local folder" : "Document not in local folder"), null, Dialogs.DialogIcon.QUESTION)) {
                avoidedMove = unmodifiedDocsNotInLocalGroup.size() + deletedDocsNotInLocalGroup.size();
                unmodifiedDocsNotInLocalGroup.clear();
                deletedDocsNotInLocalGroup.clear();
            }
        }
        // With no folder to target yet, the selected service is used if it is writable and, when a
        // database is known, its ID starts with that database's ID; otherwise ResultsManager
        // resolves a destination, and no destination ends the call with false.
        if (servicesForUnmodifiedDocuments.isEmpty() &&
                (unmodifiedDocsNotInLocalGroup.size() > 0 || deletedDocsNotInLocalGroup.size() > 0)) {
            GeneiousService service = ServiceRegistry.getHost().getSelectedService() == null ? null : ServiceRegistry.getHost().getSelectedService().getService();
            if (service instanceof WritableDatabaseService &&
                    (definiteServiceForUnmodifiedDocuments == null || service.getUniqueID().startsWith(definiteServiceForUnmodifiedDocuments.getUniqueID()))) {
                WritableDatabaseService downloadService = (WritableDatabaseService) service;
                servicesForUnmodifiedDocuments.add(downloadService);
            } else {
                WritableDatabaseService destinationService = ResultsManager.resolveDestination(true, definiteServiceForUnmodifiedDocuments, null, null, null, null);
                if (destinationService == null) {
                    return false;
                } else {
                    servicesForUnmodifiedDocuments.add(destinationService);
                }
            }
        }
        if (servicesForUnmodifiedDocuments.isEmpty()) {
            return false;
        }

        // Only the first service in insertion order receives moved and copied documents.
        WritableDatabaseService serviceToUse = servicesForUnmodifiedDocuments.iterator().next();

        for (URN urn : unmodifiedDocsNotInLocalGroup) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if (document == null) {
                Dialogs.showMessageDialog("Could not find the document " + urn + ".");
                return false;
            }
            try {
                serviceToUse.moveDocument(document, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.displayExceptionMessage("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            goodResults.add(document);
        }

        // Documents found in no service are copied, not moved, while the originals stay as they
        // are.
        for (URN urn : deletedDocsNotInLocalGroup) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            try {
                serviceToUse.addDocumentCopy(document, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.displayExceptionMessage("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            goodResults.add(document);
        }


        final List<AnnotatedPluginDocument> urnsToSelectFinal = goodResults;
        final Set<WritableDatabaseService> targetServices = servicesForUnmodifiedDocuments;

        // For example, 3 URNs with 1 already in a folder and 2 declined gives 1 == 3 - 2, so no
        // message; if one URN had been skipped for another reason the counts would differ and the
        // message shows.
        if (goodResults.size() != urns.size() - avoidedMove) {
            Dialogs.showMessageDialog("Not all documents are in the same folder, so could only select " + goodResults.size() + " out of " + urns.size());
        }

        // Runs after the services are switched and applies the selection only if the selected
        // panel shows exactly the target services. With no sequence selection and the same
        // documents already selected, it just brings the documents tab forward instead of
        // selecting again.
        Runnable selectGoodDocs = new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        ServicePanel underlyingServicePanel = ServiceRegistry.getHost().getSelectedServicePanel();
                        if (underlyingServicePanel instanceof DatabaseServicePanel) {
                            DatabaseServicePanel hostedDatabaseServicePanel = (DatabaseServicePanel) underlyingServicePanel;
                            if (new HashSet<>(hostedDatabaseServicePanel.getServices()).equals(targetServices)) {
                                if (selection == null &&
                                        hostedDatabaseServicePanel.getDocumentTablePanel().getDocumentTable().getSelectedDocumentsWithoutFollowingAliases().equals(urnsToSelectFinal)) {
                                    hostedDatabaseServicePanel.getDocumentTablePanel().selectDocumentsTab();
                                } else {
                                    ViewersPanelUtilities.setPendingSequenceSelection(urnsToSelectFinal, selection);
                                    hostedDatabaseServicePanel.setSelectedDocumentsByURN(urnsToSelectFinal, true, false, true);
                                    if (!TestGeneious.isRunningTest()) {
                                        GuiUtilities.getMainFrame().toFront();
                                        if (selection == null) {
                                            hostedDatabaseServicePanel.getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        // Services without a registered handle are left out, so the switch may cover fewer
        // services than targetServices.
        List<ServiceHandle> serviceHandles = new ArrayList<ServiceHandle>();
        for (WritableDatabaseService targetService : targetServices) {
            ServiceHandle handle = ServiceRegistry.getServiceById(targetService.getUniqueID());
            if (handle != null) {
                serviceHandles.add(handle);
            }
        }

        // In tests without a client no service panel exists, so selection goes straight to the
        // operation registry and the call returns true.
        if (TestGeneious.isRunningTest() && !Geneious.isClient()) {
            // Without a GUI, select the documents directly instead of switching services
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    OperationRegistry.setSelectedDocumentsAsync(goodResults, (GeneiousAction) null);
                }
            });
            return true;
        }

        // The selection runnable is given to the host to run as part of the service switch.
        ServiceRegistry.getHost().setSelectedServices(serviceHandles, selectGoodDocs, false);

        return true;
    }

    /**
     * Acts only when the selected panel is a database service panel; with onlyIfNoChangesYet set,
     * unsaved viewer changes leave the selection unchanged.
     */
    public void unselectDocuments(boolean onlyIfNoChangesYet) {
        Utils.beforeChangingSelection();
        ServicePanel underlyingServicePanel = ServiceRegistry.getHost().getSelectedServicePanel();
        if (underlyingServicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel hostedDatabaseServicePanel = (DatabaseServicePanel) underlyingServicePanel;
            if (onlyIfNoChangesYet && hostedDatabaseServicePanel.getDocumentTablePanel().getViewersPanel().hasUnsavedChanges()) {
                return;
            }
            hostedDatabaseServicePanel.setSelectedDocumentsByURN(Collections.<AnnotatedPluginDocument>emptyList(), true, true, true);
        }
    }


    /**
     * A false createNewURN passes a null URN to the deserializer.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, boolean createNewURN) throws XMLSerializationException {
        return DocumentSerializer.deserialize(xml, pluginDocProvider, createNewURN ? URN.generateUniqueLocalURN() : null);
    }

    /**
     * Generates a fresh local URN under the given assigner.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, String assigner) throws XMLSerializationException {
        return DocumentSerializer.deserialize(xml, pluginDocProvider, URN.generateUniqueLocalURN(assigner));
    }

    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, URN assignThisURN) throws XMLSerializationException {
        return DocumentSerializer.deserialize(xml, pluginDocProvider, assignThisURN);
    }

    /**
     * Fails with IllegalStateException until setMenuHelper has supplied a menu manager; the list
     * is copied before being handed on.
     */
    public void openDocumentsInNewWindow(List<AnnotatedPluginDocument> docs) {
        if (menuHelper == null) {
            throw new IllegalStateException("Geneious not initialized");
        }
        DocumentTable.openDocumentsInNewWindow(null, new ArrayList<AnnotatedPluginDocument>(docs), getMenuHelper(), null);
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return OperationRegistry.getSelectedDocuments();
    }

    public static MenuManager getMenuHelper() {
        return menuHelper;
    }

    public static void setMenuHelper(MenuManager menuHelper) {
        DocumentUtilitiesImplementation.menuHelper = menuHelper;
    }

    /**
     * Synchronized and guarded by a flag so repeated calls install the facades only once; each
     * facade gets its own instance.
     */
    public static synchronized void setImplementation() {
        if (!implementationSet) {
            DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            CoreDocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
            implementationSet = true;
        }
    }
    
    /**
     * Re-running is done by pushing the operation record's changes through to its descendants.
     */
    public void rerunOperation(OperationRecordDocument operationRecord, ProgressListener progress) throws DocumentOperationException {
        ActiveLinkHandler.propagateToDescendants(operationRecord, progress);
    }
    
    public void rerunOperation(OperationRecordDocument operationRecord, ProgressListener progress, List<AnnotatedPluginDocument> currentOperationDocuments) throws DocumentOperationException {
      	ActiveLinkHandler.propagateToDescendants(operationRecord, progress);
    }

    /**
     * Runs the standard Save As action with a synthetic event whose ID is -1; setMenuHelper must
     * have run first.
     */
    public boolean showSaveAsDialog(JComponent parentForFocus) {
        return getMenuHelper().getStandardActions().saveAs(new ActionEvent(this, -1, ""), parentForFocus);
    }

    public List<DocumentField> getAllDisplayableFields() {
        return DisplayableFieldsManager.getAllFields();
    }

    /**
     * A field with no searchable-since version is always searchable. Otherwise it is searchable
     * when the comparison of its version with the version the index was last rebuilt at is zero or
     * negative.
     */
    public boolean isDocumentFieldSearchableYet(DocumentField field, String lastRebuiltFileIndexVersion) {
        if (field.getVersionWhenSearchable() == null) {
            return true;
        }
        return VersionNumberUtilities.compare(field.getVersionWhenSearchable(), lastRebuiltFileIndexVersion) <= 0;
    }

    /**
     * The code must not be null. Fixed non-editable fields return true first; a field known to
     * DocumentFieldUtilities returns true unless its code is in editableFieldCodes; an unknown
     * code returns false. For example, the notes code is found and listed as editable, so the
     * result is false.
     */
    public boolean isFieldNeverEditable(String code) {
        for (DocumentField field : neverEditableFields) {
            if (code.equals(field.getCode())) {
                return true;
            }
        }

        for (DocumentField field : DocumentFieldUtilities.getDocumentFields(null)) {
            if (field.getCode().equals(code)) {
                return !editableFieldCodes.contains(field.getCode());
            }
        }
        return false;
    }

}
