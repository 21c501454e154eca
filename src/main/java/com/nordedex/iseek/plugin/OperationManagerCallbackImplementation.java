/*
 * Tracks one run of a document operation: it keeps the input documents, options and sequence
 * selection, and saves each generated document into a destination folder or a named subfolder of
 * it. It also keeps lists of the saved results. Alongside the run it stores an operation record in
 * a hidden folder, listing input URNs and later output URNs. When closed, the record is deleted if
 * it gained no outputs; otherwise it is linked from every input as a descendant record. toXML and
 * fromXML write and rebuild the whole state, including destination ids, subfolder map, resumable
 * state, selection, options, result URNs and remote job, so the Element constructor can restore a
 * run. The usual order is construct, then setSubFolder and addDocument as often as needed, then
 * close the record with setOptionsForActivelyLinkedDescendants, stopCreatingOperationRecords or
 * discardOperationRecord.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.io.MapXmlSerializer;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.RemoteJobIds;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.SettingsFlusher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Callback handed to the operation manager for one run; being XMLSerializable lets the run be
 * written out and rebuilt later through the Element constructor.
 */
public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable {

    /**
     * Folder fixed at construction or restored from XML; setSubFolder always resolves subfolder
     * names against it, never against the current destination.
     */
    private WritableDatabaseService originalDestination;
    /**
     * Current target for saved documents and operation records; it moves with setSubFolder and can
     * be null after fromXML when the stored id no longer resolves.
     */
    private WritableDatabaseService destination;
    /**
     * Only set by fromXML; addDocument uses it to retry resolving a destination that was null when
     * the state was restored.
     */
    private String destinationUniqueId;
    /**
     * Maps a legal requested folder name to the folder name the database reported after creating
     * it, so repeated setSubFolder calls with one name reach the same created folder; persisted by
     * toXML.
     */
    private Map<String, String> subfolderNames = new HashMap<String, String>();

    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> selectedDocuments;
    private Options options;
    private SequenceSelection sequenceSelection;
    private ProgressFrame progressFrame;

    /**
     * Saved documents that were not flagged isSubFolder, whereas resultDocuments holds every saved
     * document; only resultDocuments is written by toXML.
     */
    private List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
    private List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Stored in qualified form built by RemoteJobIds.toQualifiedId, combining the service and the
     * raw job id.
     */
    private String remoteJobId;
    private GeneiousRemoteService geneiousRemoteService;

    /**
     * Points at a stored ReferenceDocument listing the selected documents' URNs;
     * createReferenceDocument sets it and clearReferenceDocument deletes the document and nulls
     * it.
     */
    URN referenceDocumentUrn;

    //this flag says whether or not the subfolder has already been created, which shouldn't be marked
    private boolean markUnselectedDocumentsUnread = true;
    /**
     * Stored copy of the currently open operation record, or null when no record is open; most
     * record methods do nothing while it is null.
     */
    private AnnotatedPluginDocument operationRecordDocument;
    /**
     * Document loaded back from the stored record, so output URNs added to it are written by
     * saveDocument on operationRecordDocument.
     */
    private OperationRecordDocument operationRecord;
    /**
     * Element names used in the XML form; the remote job id is read back in fromXML by the same
     * literal text.
     */
    private static final String REMOTE_JOB_ID_KEY = "remoteJobId";
    private static final String REMOTE_SERVICE_ID_KEY = "geneiousRemoteServiceUniqueId";
    private static final String RESULT_URNS_KEY = "resultDocumentsUrns";

    /**
     * Document generators must have a destination because saved results go there; other operations
     * may pass null, in which case saveOperationRecord returns at once and no record is opened.
     */
    public OperationManagerCallbackImplementation(WritableDatabaseService destination, DocumentOperation operation,
                                                  List<AnnotatedPluginDocument> selectedDocuments, Options options, SequenceSelection sequenceSelection, GeneiousRemoteService geneiousRemoteService) throws DatabaseServiceException {
        if (operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }
        this.destination = destination;
        this.originalDestination = destination;
        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        this.options = options;
        this.sequenceSelection = sequenceSelection;
        this.geneiousRemoteService = geneiousRemoteService;
        // Opens a record listing only the selected inputs and no options, before any output
        // exists; outputs are added later by addDocument.
        if (recordOnCreate) saveOperationRecord(null, selectedDocuments, Collections.<AnnotatedPluginDocument>emptyList());
    }

    /**
     * When false, finishOperationRecord still saves a non-empty record but does not add it to the
     * input documents' descendant lists.
     */
    private boolean addDescendantRecords = true;
    /**
     * Static and so shared by every instance; only the constructor reads it, so changing it
     * affects callbacks created afterwards.
     */
    public static boolean recordOnCreate = true;
    /**
     * Replaces operationRecord and operationRecordDocument without closing a record already open,
     * so callers close the old one first, as setOptionsForActivelyLinkedDescendants does; with
     * options the record lists outputs too, without them only inputs.
     */
    private void saveOperationRecord(Element options, List<AnnotatedPluginDocument> input, List<AnnotatedPluginDocument> output) throws DatabaseServiceException {
        // Without a destination no record is made and the record fields keep their previous
        // values.
        if (destination == null) return;

        List<URN> inputUrns = getUrns(input);
        List<URN> outputUrns = getUrns(output);
        if (options != null) {
            operationRecord = new OperationRecordDocument(inputUrns, outputUrns, operation.getUniqueId(), System.currentTimeMillis(), options);
        } else {
            operationRecord = new OperationRecordDocument(inputUrns, operation.getUniqueId(), System.currentTimeMillis());
        }
        // Remembered so removeOperationRecordDocument deletes from the same hidden folder the
        // record was written to.
        hiddenFolder = destination.getDatabaseRoot().getHiddenFolder("parentDescendants", false);
        operationRecordDocument = hiddenFolder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(operationRecord), ProgressListener.EMPTY);
        // Reloads the stored document so later edits to operationRecord reach the copy in the
        // database, not the unsaved original.
        operationRecord = (OperationRecordDocument) operationRecordDocument.getDocumentOrThrow(DatabaseServiceException.class);
    }
    
    /**
     * Keeps input order; an empty list yields an empty list.
     */
    private List<URN> getUrns(List<AnnotatedPluginDocument> documents) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            urns.add(annotatedPluginDocument.getURN());
        }
        return urns;
    }

    /**
     * Does nothing with no selection; otherwise writes a ReferenceDocument of the selected URNs
     * into a hidden folder of the selection's database. A write failure is reported, not thrown,
     * leaving referenceDocumentUrn null.
     */
    private void createReferenceDocument() {
        try {
            List<URN> docUrns = new ArrayList<URN>();
            if (selectedDocuments == null || selectedDocuments.size() <= 0) return;

            for (AnnotatedPluginDocument doc : selectedDocuments) {
                docUrns.add(doc.getURN());
            }

            ReferenceDocument refDoc = new ReferenceDocument(docUrns);
            AnnotatedPluginDocument referenceAnnotatedDocument =
                    DocumentUtilities.createAnnotatedPluginDocument(refDoc);

            AnnotatedPluginDocument apd = getSelectedDatabase()
                    .getHiddenFolder("OperationCallbackImplementation", true)
                    .addDocumentCopy(referenceAnnotatedDocument, ProgressListener.EMPTY);

            referenceDocumentUrn = apd.getURN();

        } catch (DatabaseServiceException dsEx) {
            ErrorReporter.report("Geneious could not write to your database: " + dsEx.getMessage(), dsEx);
        }

    }

    /**
     * Uses the database of the first selected document only, climbed to its topmost writable
     * ancestor; with no selection it falls back to the default database.
     */
    public WritableDatabaseService getSelectedDatabase() {
        if (selectedDocuments != null && selectedDocuments.size() > 0) {
            return getWritableDatabase(selectedDocuments.get(0));
        } else {
            return PrivateApiUtilities.getDefaultDatabase();
        }
    }

    /**
     * Climbs parent services while each parent is writable. Example: a document in folder C under
     * B under root A, all writable, returns A; if A were not writable the loop stops at B.
     */
    private static WritableDatabaseService getWritableDatabase(AnnotatedPluginDocument annotatedPluginDocument) {

        DatabaseService databaseService = annotatedPluginDocument.getDatabase();
        if (databaseService != null && (databaseService instanceof WritableDatabaseService)) {
            WritableDatabaseService service = (WritableDatabaseService) databaseService;

            while (service != null && service.getParentService() != null && (service.getParentService() instanceof WritableDatabaseService)) {
                service = (WritableDatabaseService) service.getParentService();
            }

            return service;
        } else {
            // Documents with no database or a read-only one fall back to the default database.
            return PrivateApiUtilities.getDefaultDatabase();
        }
    }

    public void setProgressFrame(ProgressFrame progressFrame) {
        this.progressFrame = progressFrame;
    }

    @Override
    public ProgressFrame getProgressFrame() {
        return progressFrame;
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return this.selectedDocuments;
    }

    /**
     * Null resets the destination to the original folder. Otherwise the name is made legal by
     * replacing illegal characters with "_", mapped through subfolderNames, and an existing child
     * folder is reused. If none exists, a uniquely named child is created and recorded in the map.
     */
    @Override
    public void setSubFolder(String folderName) throws DatabaseServiceException {
        if (folderName == null) {
            destination = originalDestination;
            return;
        }
        folderName = FileUtilities.getLegalFileName(folderName, "_");
        String folderInternalName = subfolderNames.get(folderName);
        if (folderInternalName != null) {
            folderName = folderInternalName;
        }
        WritableDatabaseService subfolder = originalDestination.getChildService(folderName);
        if (subfolder != null) {
            destination = subfolder;
        } else {
            // The unique name is computed against the original folder, and the created folder's
            // reported name is what the map stores.
            destination = originalDestination.createChildFolder(FileChooser.getUniqueFolderName(folderName, originalDestination));
            subfolderNames.put(folderName, destination.getFolderName());
            markUnselectedDocumentsUnread = false;              // Only mark unselected documents as unread for the first add.
        }
    }

    @Override
    public DocumentOperation getOperation() {
        return operation;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Stores the state through the superclass first, then creates the reference document only
     * once; later calls keep the existing URN.
     */
    @Override
    public void setResumableState(Element element) {
        super.setResumableState(element);
        if (referenceDocumentUrn == null) {
            createReferenceDocument();
        }
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * Field initializers run before fromXML, so the empty map, empty result list and true flags
     * are the defaults that fromXML overwrites or merges into.
     */
    public OperationManagerCallbackImplementation(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    /**
     * Deletes the stored reference document when it can still be found in a writable database; a
     * delete failure is only printed. The URN is cleared in every case, so a later
     * setResumableState creates a new one.
     */
    void clearReferenceDocument() {
        if (referenceDocumentUrn == null) return;

        AnnotatedPluginDocument apd =
                DocumentUtilities.getDocumentByURN(referenceDocumentUrn);

        if (apd != null) {
            DatabaseService databaseService = apd.getDatabase();
            if (databaseService instanceof WritableDatabaseService) {
                WritableDatabaseService dbService = (WritableDatabaseService) databaseService;
                try {
                    dbService.removeDocument(apd, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
        }
        referenceDocumentUrn = null;
    }

    /**
     * checks doc names to make sure they are unique and if not then makes them unique
     */
    private static void ensureUniqueNames(List<AnnotatedPluginDocument> result, WritableDatabaseService docDest) throws DatabaseServiceException {
        String docName, uniqueName;
        Set<String> usedNames = new HashSet<String>();

        for (AnnotatedPluginDocument doc : result) {
            if (doc.isInLocalRepository()) continue;
            docName = doc.getName();
            uniqueName = DocumentUtilities.getUniqueNameForDocument(docName, docDest, usedNames);
            if (!uniqueName.equals(docName)) {
                doc.setName(uniqueName);
                usedNames.add(uniqueName);
            }
        }
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean isSubFolder, ProgressListener progressListener) throws DocumentOperationException {
        if (!operation.isDocumentGenerator()) {
            throw new IllegalStateException("The operation " + operation.getActionOptions().getName() +
                    " is not a document generator.");
        }
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (doc == null) {
            throw new RuntimeException("The operation " + operation.getActionOptions().getName() +
                    " generated a null document (not allowed).");
        }
        String problem = doc.confirmDocumentValid();
        if (problem != null) {
            throw new DocumentOperationException("The operation " + operation.getActionOptions().getName() +
                    " generated an invalid document " + doc.getName() + " Reason: " + problem);
        }

        // A destination lost during restore is looked up again by id, then asked for through
        // NewDocumentSaver; a null answer there is treated as a cancel.
        if (destination == null) {
            if (destinationUniqueId != null) {
                destination = getDatabaseById(destinationUniqueId);
            }
            if (destination == null) {
                destination = NewDocumentSaver.resolveSaveDestination(false, null, "Could not find results folder for " + operation.getActionOptions().getToolbarName() + " Operation", null);
                if(destination == null) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
        
        try {
            // Documents from the ConvertToOligo operation keep their generated names unchanged.
            if(operation == null || !operation.getUniqueId().equals(CONVERT_TO_OLIGO_OPERATION_ID)) {
                ensureUniqueNames(Collections.singletonList(doc), destination);
            }
        }
        catch(DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        
        // The history entry stores options, the input documents under a label that turns plural
        // for two or more inputs, the operation id and toolbar name; an IOException is only
        // printed, so saving still goes ahead.
        try {
            DocumentHistory documentHistory = (doc.getDocumentHistory());
            DocumentHistoryEntryImplementation entryImplementation = (DocumentHistoryEntryImplementation) documentHistory.createDocumentHistoryEntry();

            if (options != null) {
                entryImplementation.setOptionsValues(options);
            }
            if (!selectedDocuments.isEmpty()) {
                entryImplementation.setReferencedAnnotatedDocuments("Input Document" + (selectedDocuments.size() > 1 ? "s" : ""), selectedDocuments);
            }
            entryImplementation.addField("com.nordedex.operationUniqueId", "", operation.getUniqueId());
            entryImplementation.addField("description", "Operation:", operation.getActionOptions().getToolbarName());
            documentHistory.addHistoryEntry(entryImplementation, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // A document already carrying a parent record causes this callback's open record to be
        // deleted; operationRecordDocument is then null, so the next step leaves the existing link
        // in place.
        if (doc.getParentOperationRecord() != null) {
            removeOperationRecordDocument();
        }
        if (operationRecordDocument != null) doc.setParentOperationRecord(operationRecordDocument.getURN());
        // Saves exactly one document; markUnselectedDocumentsUnread becomes false once
        // setSubFolder has created a folder.
        List<AnnotatedPluginDocument> savedDocuments = NewDocumentSaver.saveNewDocuments(null,
                Arrays.asList(doc), destination, false,
                markUnselectedDocumentsUnread, new ArrayList<>(), true, progressListener, false);

        // When nothing was saved the unsaved document is returned, and it is not added to the
        // result lists or the record.
        if (savedDocuments == null || savedDocuments.size() <= 0) {
            return doc;
        }
        assert (savedDocuments.size() == 1); // Not supposed to ever be more than 1
        AnnotatedPluginDocument savedDocument = savedDocuments.get(0);
        // Only the saved copy's URN is recorded as an output, so the record points at what is
        // actually in the database.
        if (operationRecordDocument != null) operationRecord.addOutputDocument(savedDocument.getURN());

        // Documents saved for a subfolder are left out of addedDocuments but still counted in
        // resultDocuments.
        if (!isSubFolder) {
            this.addedDocuments.add(savedDocument);
        }
        resultDocuments.add(savedDocument);
        return savedDocument;
    }

    @Override
    public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> input, List<AnnotatedPluginDocument> output) throws DocumentOperationException {
        finishOperationRecord();
        try {
            saveOperationRecord(SettingsFlusher.isParentDescendantsEnabled() ? options : null, input, output);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Can't create operation record document", e);
        }
    }

    public boolean isInterestedInParentDescendants() {
        return SettingsFlusher.isParentDescendantsEnabled();
    }

    /**
     * Closes the open record without opening another, so addDocument calls after this link no
     * record.
     */
    public void stopCreatingOperationRecords() throws DocumentOperationException {
        finishOperationRecord();
    }

    /**
     * Deletes the stored record from hiddenFolder and nulls operationRecordDocument; a database
     * failure is rethrown as a DocumentOperationException.
     */
    private void removeOperationRecordDocument() throws DocumentOperationException {
        if (operationRecordDocument == null) return;
        try {
            hiddenFolder.removeDocument(operationRecordDocument, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        operationRecordDocument = null;
    }

    /**
     * On interruption, clears the parent link on each recorded output that points at this record,
     * then deletes the record; without interruption the record is closed normally by
     * finishOperationRecord.
     */
    public void discardOperationRecord(boolean interrupted) throws DocumentOperationException {
        if (interrupted) {
            if (operationRecord != null) {
                for (URN outputUrn : operationRecord.getOutputDocuments()) {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(outputUrn);
                    if (doc.getParentOperationRecord().equals(operationRecordDocument.getURN())) doc.setParentOperationRecord(null);
                }
            }
            removeOperationRecordDocument();
        }
        finishOperationRecord();
    }

    /**
     * A record with no outputs is deleted. Otherwise it is marked finished, saved, and, when
     * addDescendantRecords is set, added to each input document, which is saved one by one; a
     * missing input throws after earlier inputs were already updated.
     */
    private void finishOperationRecord() throws DocumentOperationException {
        if (operationRecordDocument != null) {
            if(operationRecord.getOutputDocuments().isEmpty()) {
                removeOperationRecordDocument();
            }  else {
                operationRecord.setFinishedAddingOutputDocuments();
                operationRecordDocument.saveDocument();

                if (addDescendantRecords) {
                    for (URN inputUrn : operationRecord.getParentDocuments()) {
                        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(inputUrn);
                        if (doc == null) throw new DocumentOperationException("Can't find input document " + inputUrn + ". Was it deleted while the operation was in progress?");
                        doc.addDescendantOperationRecord(operationRecordDocument.getURN());
                        doc.save();
                    }
                }
            }
            operationRecordDocument = null;
            operationRecord = null;
        }
    }

    public List<AnnotatedPluginDocument> getAddedDocuments() {
        return this.addedDocuments;
    }

    public List<AnnotatedPluginDocument> getResultDocuments() {
        return this.resultDocuments;
    }

    /**
     * Operation id whose generated documents skip ensureUniqueNames in addDocument.
     */
    private static final String CONVERT_TO_OLIGO_OPERATION_ID = "com.nordedex.plugins.primerDesign.ConvertToOligo";
    /**
     * Hidden folder the open record was written to; set by saveOperationRecord.
     */
    private WritableDatabaseService hiddenFolder;

    /**
     * Writes documents by URN only, so every selected and result document must still exist when
     * fromXML runs. Options are written as values; fromXML rebuilds the options object from the
     * operation and then applies them.
     */
    public Element toXML() {
        Element out = new Element("operationCallback");
        out.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");
        if (remoteJobId != null) {
            out.addContent(new Element(REMOTE_JOB_ID_KEY).setText(remoteJobId));
        }
        if (destination != null) {
            out.addContent(new Element("destination").setText(destination.getUniqueID()));
        }
        if (originalDestination != null) {
            out.addContent(new Element("originalDestination").setText(originalDestination.getUniqueID()));
        }
        out.addContent(MapXmlSerializer.toXml("subfolderNames", subfolderNames));
        out.addContent(new Element("operation").setText(operation.getUniqueId()));
        Element resumableState = getResumableState();
        if (resumableState != null) {
            Element s = new Element("resumableState");
            // The resumable state is cloned and wrapped in its own element; fromXML reads back the
            // wrapper's first child.
            s.addContent((Element) resumableState.clone());
            out.addContent(s);
        }
        // Order matters: fromXML rebuilds selectedDocuments in this order, which the legacy
        // selection format indexes into.
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            out.addContent(doc.getURN().toXML("selectedDocument"));
        }
        Element resultDocumentsUrnsElement = new Element(RESULT_URNS_KEY);
        for (AnnotatedPluginDocument doc : resultDocuments) {
            resultDocumentsUrnsElement.addContent(doc.getURN().toXML("resultDocumentUrn"));
        }
        out.addContent(resultDocumentsUrnsElement);
        if (referenceDocumentUrn != null) {
            out.addContent(referenceDocumentUrn.toXML("referenceDocument"));
        }
        if (options != null) {
            out.addContent(options.valuesToXML("options"));
        }
        if (sequenceSelection != null) {
            try {
                out.addContent(selectionToXML(sequenceSelection));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if (geneiousRemoteService != null) {
            out.addContent(new Element(REMOTE_SERVICE_ID_KEY).setText(geneiousRemoteService.getUniqueID()));
        }
        return out;
    }

    /**
     * Rebuilds state in dependency order: operation first, then destinations, subfolders,
     * resumable state, selected documents, results, reference URN, selection, options, and remote
     * service. Any missing operation, document or service throws XMLSerializationException.
     */
    public void fromXML(Element element) throws XMLSerializationException {

        // Only the literal "false" gives false; a missing attribute restores the default true.
        markUnselectedDocumentsUnread = !"false".equals(element.getAttributeValue("markUnselectedDocumentsUnread"));

        String operationId = element.getChildText("operation");
        remoteJobId = element.getChildText("remoteJobId");
        operation = PluginUtilities.getDocumentOperation(operationId);
        if (operation == null) {
            throw new XMLSerializationException("Could not find the document operation " +
                    operationId + ". Check that you have not disabled or uninstalled the plugin.");
        }
        destinationUniqueId = element.getChildText("destination");
        // May be null when the folder no longer exists; addDocument later retries with
        // destinationUniqueId.
        destination = getDatabaseById(destinationUniqueId);
        originalDestination = getDatabaseById(element.getChildText("originalDestination"));
        // Merges into the existing map, which is empty when called from the Element constructor.
        subfolderNames.putAll(MapXmlSerializer.fromXml(element.getChild("subfolderNames")));
        @SuppressWarnings({"unchecked"})
        final List<Element> selectedElements = (List<Element>) element.getChildren("selectedDocument");
        Element resumableState = element.getChild("resumableState");
        if (resumableState != null) {
            // Calls the superclass setter directly, skipping the override, so restoring does not
            // create a new reference document.
            super.setResumableState((Element) resumableState.getChildren().get(0));
        }
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (Element sub : selectedElements) {
            try {
                URN urn = URN.fromXML(sub);
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if (doc == null) {
                    throw new XMLSerializationException("Could not find one of the selected documents. URN=" + urn.toString());
                }
                selectedDocuments.add(doc);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e);
            }
        }

        Element resultDocumentsUrnsElement = element.getChild(RESULT_URNS_KEY);
        if (resultDocumentsUrnsElement != null) {
            @SuppressWarnings("unchecked")
            List<Element> resultUrnElements = resultDocumentsUrnsElement.getChildren();
            for (Element sub : resultUrnElements) {
                URN urn;
                try {
                    urn = URN.fromXML(sub);
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Bad URN for result document: " + e.getMessage(), e);
                }
                AnnotatedPluginDocument resultDoc = DocumentUtilities.getDocumentByURN(urn);
                if (resultDoc == null) {
                    throw new XMLSerializationException("Couldn't find result document with URN=" + urn.toString());
                }
                resultDocuments.add(resultDoc);
            }
        }

        Element referenceChild = element.getChild("referenceDocument");
        if (referenceChild != null) {
            try {
                referenceDocumentUrn = URN.fromXML(referenceChild);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not get the referenced document");
            }
        }
        // The "selection" element matches what selectionToXML writes; the fallback reads a format
        // indexed against the selected documents.
        Element selection = element.getChild("selection");
        if (selection != null) {
            sequenceSelection = new SequenceSelection(selection);
        } else {
            //older serialised form of the selection
            Element sequenceSelectionElement = element.getChild("SequenceSelection");
            if (sequenceSelectionElement != null) {
                sequenceSelection = selectionFromXML(sequenceSelectionElement, selectedDocuments);
            }
        }

        // Options are built inside ThreadUtilities.invokeNowOrWait; an exception from that
        // runnable is carried out through the AtomicReference and rethrown here as an
        // XMLSerializationException.
        final AtomicReference<DocumentOperationException> error = new AtomicReference<DocumentOperationException>(null);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    options = operation.getOptions(sequenceSelection, selectedDocuments.toArray(new AnnotatedPluginDocument[selectedElements.size()]));
                    Element optionsElement = element.getChild("options");
                    if (optionsElement != null) {
                        options.valuesFromXML(optionsElement);
                    }
                } catch (DocumentOperationException e) {
                    error.set(e);
                }
            }
        });

        DocumentOperationException documentOperationException = error.get();
        if (documentOperationException != null) {
            throw new XMLSerializationException("Could not create options", documentOperationException);
        }

        // No stored id means no remote service; an id that no longer resolves, or resolves to a
        // service of another kind, throws.
        final String geneiousRemoteServiceUniqueId = element.getChildText(REMOTE_SERVICE_ID_KEY);
        if (geneiousRemoteServiceUniqueId == null) {
            geneiousRemoteService = null;
        } else {
            GeneiousService service = PluginUtilities.getGeneiousService(geneiousRemoteServiceUniqueId);
            if (service == null) {
                throw new XMLSerializationException("Could not find the remote service " +
                        geneiousRemoteServiceUniqueId + ". Check that you have not disabled or uninstalled the plugin.");
            }
            if (service instanceof GeneiousRemoteService) {
                geneiousRemoteService = (GeneiousRemoteService) service;
            } else {
                throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService! " + "GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = " + REMOTE_SERVICE_ID_KEY + ", service.getClass().getName() = " + service.getClass().getName());
            }
        }
    }

    /**
     * Returns null for a null result or a service that is not writable, rather than throwing.
     */
    private WritableDatabaseService getDatabaseById(String id) {
        GeneiousService serv = PluginUtilities.getGeneiousService(id);
        if(serv != null && serv instanceof WritableDatabaseService) {
            return (WritableDatabaseService)serv;
        }
        return null;
    }

    /**
     * Renames the selection's root element to "selection" so fromXML takes its first branch.
     */
    public static Element selectionToXML(SequenceSelection selection) throws XMLSerializationException {
        return selection.toXML().setName("selection");
    }

    /**
     * Returns the field as an int; a missing or non-Integer value gives 0, and fails the assertion
     * when assertions are enabled.
     */
    private static int getIntField(AnnotatedPluginDocument doc, DocumentField field) {
        Object countObj = doc.getFieldValue(field);
        if (countObj instanceof Integer) {
            return (Integer) countObj;
        }
        assert(false);
        return 0;
    }

    /**
     * Maps an absolute index from the older format to a per-type index by walking documents in
     * order. Example: two single nucleotide sequences and index 2 give list index 1; an alignment
     * of three nucleotides first and index 1 gives alignment index 1. Returns null when the index
     * lies past every document.
     */
    private static SequenceSelection.SequenceIndex findSequenceIndex(int absoluteIndex, List<AnnotatedPluginDocument> sequenceDocuments) throws XMLSerializationException {
        int aminoIndexForAlignment = 0;
        int aminoIndex = 0;

        int nucleotideIndexForAlignment = 0;
        int nucleotideIndex = 0;

        //must be in order
        for (AnnotatedPluginDocument doc : sequenceDocuments) {
            if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {

                SequenceType type = NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;

                int listIndex;
                if (type == SequenceType.NUCLEOTIDE) {
                    listIndex = nucleotideIndex++;
                } else {
                    listIndex = aminoIndex++;
                }
                // The running counts are compared after incrementing, so the first single sequence
                // matches absolute index 1, not 0.
                if ((aminoIndex + nucleotideIndex + aminoIndexForAlignment + nucleotideIndexForAlignment == absoluteIndex)) {
                    return new SequenceSelection.SequenceIndex(listIndex, type, SequenceSelection.SequenceDocumentType.Sequence);
                }
            }

            boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass());
            if (isAlignment || SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceSelection.SequenceDocumentType docType = isAlignment ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;
                int nucindex = getIntField(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                int aminoindex = getIntField(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);

                if (nucindex > 0) {
                    // The index falls inside this document when the running total plus its count
                    // exceeds it; otherwise the count is added to the matching running total.
                    if (aminoIndex + aminoIndexForAlignment + nucleotideIndex + nucleotideIndexForAlignment + nucindex > absoluteIndex) {

                        if (isAlignment) {
                            return new SequenceSelection.SequenceIndex(absoluteIndex - aminoIndexForAlignment, SequenceType.NUCLEOTIDE, docType);
                        } else {
                            return new SequenceSelection.SequenceIndex(absoluteIndex - aminoIndex, SequenceType.NUCLEOTIDE, docType);
                        }
                    } else {
                        if (isAlignment) {
                            nucleotideIndexForAlignment += nucindex;
                        } else {
                            nucleotideIndex += nucindex;
                        }
                    }
                }
                if (aminoindex > 0) {
                    if (aminoIndex + aminoIndexForAlignment + nucleotideIndex + nucleotideIndexForAlignment + aminoindex > absoluteIndex) {
                        if (isAlignment) {
                            return new SequenceSelection.SequenceIndex(absoluteIndex - nucleotideIndexForAlignment, SequenceType.AMINO_ACID, docType);
                        } else {
                            return new SequenceSelection.SequenceIndex(absoluteIndex - nucleotideIndex, SequenceType.AMINO_ACID, docType);
                        }
                    } else {
                        if (isAlignment) {
                            aminoIndexForAlignment += aminoindex;
                        } else {
                            aminoIndex += aminoindex;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the older selection format. An annotation selection must name exactly one sequence;
     * otherwise each selectionInterval is resolved to its sequence, and any unresolved index
     * throws. Non-numeric index text raises NumberFormatException from Integer.parseInt.
     */
    public static SequenceSelection selectionFromXML(Element selectionElement, List<AnnotatedPluginDocument> sequenceDocuments) throws XMLSerializationException {

        Element annotationElement = selectionElement.getChild("annotation");
        if (annotationElement != null) {
            SequenceAnnotation annotation = (SequenceAnnotation) XMLSerializer.classFromXML(annotationElement, SequenceAnnotation.class);

            List selectedSequenceElementList = selectionElement.getChildren("selectedSequence");
            if (selectedSequenceElementList.size() != 1) {
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }

            SequenceSelection.SequenceIndex sequenceIndex =
                    findSequenceIndex(Integer.parseInt(((Element) selectedSequenceElementList.get(0)).getText()), sequenceDocuments);

            if (sequenceIndex == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }

            return new SequenceSelection(sequenceIndex, annotation);

        } else {
            List selectionIntervalsList = selectionElement.getChildren("selectionInterval");
            List selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
            for (Object intervalObject : selectionIntervalsList) {
                Element intervalElement = (Element) intervalObject;
                Interval interval = (Interval) XMLSerializer.classFromXML(intervalElement.getChild("interval"), Interval.class);
                String indexString = intervalElement.getChildText("sequenceIndex");
                SequenceSelection.SequenceIndex sequenceIndex = findSequenceIndex(Integer.parseInt(indexString), sequenceDocuments);

                if (sequenceIndex == null) {
                    throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
                }
                selectionIntervals.add(new SequenceSelection.SelectionInterval(sequenceIndex, interval));
            }

            return new SequenceSelection(selectionIntervals);
        }
    }

    /**
     * Only folders recorded in subfolderNames are checked; missing folders are skipped and
     * deletion failures are ignored.
     */
    public void removeEmptySubfolders() {
        for (String folderInternalName : subfolderNames.values()) {
            WritableDatabaseService subfolder = originalDestination.getChildService(folderInternalName);
            if (subfolder == null) {
                continue;
            }
            if (subfolder.getDocumentCount(true) == 0) {
                try {
                    originalDestination.removeChildFolder(folderInternalName);
                } catch (DatabaseServiceException e) {
                    // Well at least we tried!
                }
            }
        }
    }

    @Override
    public void setRemoteJobId(GeneiousService remoteService, String jobId) {
        GeneiousRemoteService service = (GeneiousRemoteService)remoteService;
        checkRemoteService(service);
        geneiousRemoteService = service;
        remoteJobId = RemoteJobIds.toQualifiedId(service, jobId);
    }

    public String getRemoteJobId() {
        return remoteJobId;
    }

    public GeneiousRemoteService getGeneiousRemoteService() {
        return geneiousRemoteService;
    }

    /**
     * Accepts any service while none is set, and the same service again by unique id; a different
     * id throws IllegalArgumentException.
     */
    private void checkRemoteService(GeneiousRemoteService service) throws IllegalArgumentException{
        if(geneiousRemoteService != null && !geneiousRemoteService.getUniqueID().equals(service.getUniqueID())) {
            throw new IllegalArgumentException("Tried to set different GeneiousRemoteService! " + "Current = " + geneiousRemoteService.getUniqueID() + ", new = " + service.getUniqueID());
        }
    }

    /**
     * Must be set before the record is closed, since finishOperationRecord reads it at that point.
     */
    public void setAddDescendantRecords(boolean addDescendantRecords) {
        this.addDescendantRecords = addDescendantRecords;
    }
}
