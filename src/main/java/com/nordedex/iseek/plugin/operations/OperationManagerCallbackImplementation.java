/*
 * Collects the results of one document operation run and files them in the chosen folder. It
 * starts from the selected documents plus any local documents picked in the operation's options.
 * Each generated document passed to addDocument is checked and may be renamed to a unique name. It
 * then gets a history entry, is linked to the current operation record and is saved through
 * ResultsManager, possibly into a per-run subfolder. Operation records live in a hidden folder at
 * the destination's database root: the constructor creates one,
 * setOptionsForActivelyLinkedDescendants replaces it, and finishOperationRecord either deletes it
 * when empty or links it from each writable parent document. toXML and fromXML save and rebuild
 * the callback's state so a job can be resumed later.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.RemoteJobIdUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.OperationCategories;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An implementation of the callback interface. See the abstract superclass for additional javadoc.
 */
public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable {
    /**
     * Folder given at construction or read back from XML; subfolders are always looked up and
     * created directly under it, and setSubFolder(null) restores destination to it.
     */
    private WritableDatabaseService originalDestination;

    // Destination may override originalDestination if there are subfolders
    private WritableDatabaseService destination;
    /**
     * Unique ID of the destination read by fromXML; addDocument uses it to look the service up
     * again when destination is null or has been deleted, so it stays null on a callback built by
     * the other constructor.
     */
    private String destinationId;
    /**
     * Maps a requested subfolder name, after it is made legal, to the folder name actually
     * created, so asking twice for the same name reuses one folder; removeEmptyChildFolders walks
     * its values.
     */
    private final Map<String, String> subfolderNames = new HashMap<String, String>();
    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> selectedDocuments;
    /**
     * Selected documents followed by any local documents named in DocumentSelectionOptions,
     * without duplicates and in first-seen order; used for history entries, the reference document
     * and the operation record's inputs.
     */
    private List<AnnotatedPluginDocument> inputDocuments;
    private Options options;
    private SequenceSelection sequenceSelection;
    private ProgressFrame progressFrame;
    /**
     * Saved results whose caller did not ask to skip selection; unlike resultDocuments it is not
     * guarded by a lock and is handed out as the live list.
     */
    private final List<AnnotatedPluginDocument> selectedResultDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Every saved result; guarded by its own monitor in addDocument and getResultDocuments.
     */
    private final List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
    private String remoteJobId;
    private GeneiousRemoteService remoteService;
    /**
     * URN of a hidden ReferenceDocument holding the input URNs; set on the first setResumableState
     * call and cleared by removeReferenceDocument.
     */
    private URN referenceDocumentUrn;
    /**
     * Passed on to ResultsManager.saveDocuments; switched off once setSubFolder creates a new
     * folder.
     */
    private boolean markUnselectedDocumentsUnread = true;
    /**
     * The stored operation record and the record object it holds; both are null whenever no record
     * is active, and removeOperationRecord and finishOperationRecord clear them together.
     */
    private AnnotatedPluginDocument annotatedRecordDocument;
    private OperationRecordDocument operationRecord;
    private static final String remoteJobIdKey = "remoteJobId";
    private static final String remoteServiceUniqueIdKey = "geneiousRemoteServiceUniqueId";
    private static final String resultDocumentsUrnsKey = "resultDocumentsUrns";
    /**
     * Hidden folder holding operation records; only the main constructor sets it, so a callback
     * rebuilt from XML never creates records.
     */
    private WritableDatabaseService parentDescendantsFolder;
    /**
     * When true, finishOperationRecord adds the finished record's URN to each writable parent
     * document.
     */
    private boolean recordDescendants = true;
    /**
     * Static, so it switches record creation on or off for every callback built after it changes.
     */
    public static boolean parentDescendantsEnabled = true;

    /**
     * addDocument skips the unique renaming step for this operation ID.
     */
    public static final String convertToOligoOperationId = "com.nordedex.plugins.primerDesign.ConvertToOligo";

    /**
     * Builds a callback for a fresh run: stores the arguments, merges option documents into the
     * inputs and, when the hidden record folder supports references between documents, starts an
     * operation record that lists every input. Any database failure while creating that record is
     * thrown to the caller.
     */
    public OperationManagerCallbackImplementation(WritableDatabaseService destination, final DocumentOperation operation,
           final List<AnnotatedPluginDocument> selectedDocuments, final Options options,
           SequenceSelection sequenceSelection, GeneiousRemoteService geneiousRemoteService) throws DatabaseServiceException {
        // Only document generators are checked here; other operations may run with no destination,
        // in which case no record folder is looked up.
        if(operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }
        this.destination = destination;
        this.originalDestination = destination;
        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        // Uses the options argument directly because the options field is assigned on the next
        // line.
        this.inputDocuments = mergeWithOptionDocuments(selectedDocuments, options);
        this.options = options;
        this.sequenceSelection = sequenceSelection;
        this.remoteService = geneiousRemoteService;

        if (destination != null) {
            parentDescendantsFolder = destination.getDatabaseRoot().getHiddenFolder("parentDescendants", false);
            if (parentDescendantsEnabled && parentDescendantsFolder.supportsReferencesBetweenDocuments()) {
                // No options element and no unlinked documents, so createOperationRecord takes its
                // short form with just the input URNs, ID and time.
                createOperationRecord(null, inputDocuments, Collections.<AnnotatedPluginDocument>emptyList(), null);
            }
        }
    }

    /**
     * Example: selection [A, B] and option documents [B, C] give [A, B, C]; the LinkedHashSet
     * keeps the selection first and drops the repeated B.
     */
    private static List<AnnotatedPluginDocument> mergeWithOptionDocuments(List<AnnotatedPluginDocument> selection, Options options) {
        List<AnnotatedPluginDocument> optionDocuments = collectOptionDocuments(options);
        Set<AnnotatedPluginDocument> result = new LinkedHashSet<AnnotatedPluginDocument>(selection);
        result.addAll(optionDocuments);
        return new ArrayList<AnnotatedPluginDocument>(result);
    }

    private static List<AnnotatedPluginDocument> collectOptionDocuments(Options options) {
        LinkedHashSet<AnnotatedPluginDocument> result = new LinkedHashSet<AnnotatedPluginDocument>();
        addOptionDocuments(result, options);
        return new ArrayList<AnnotatedPluginDocument>(result);
    }

    /**
     * Adds documents from each DocumentSelectionOption, then recurses into every child Options and
     * every value of each MultipleOptions, so nested option groups count too. Documents outside
     * the local repository are left out, and null options add nothing.
     */
    private static void addOptionDocuments(Set<AnnotatedPluginDocument> result, Options options) {
        if(options == null) {
            return;
        }

        //noinspection unchecked
        for (Options.Option<?, ?> option : (List<Options.Option<?, ?>>)(List)options.getOptions()) {
            if(option instanceof DocumentSelectionOption) {
                //noinspection unchecked
                for (AnnotatedPluginDocument doc : ((DocumentSelectionOption)option).getDocuments()) {
                    if(doc.isInLocalRepository()) {
                        result.add(doc);
                    }
                }
            }
        }

        for (Options childOptions : options.getChildOptions().values()) {
            addOptionDocuments(result, childOptions);
        }

        for (Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            for (Options childMultipleOptions : multipleOptions.getValues()) {
                addOptionDocuments(result, childMultipleOptions);
            }
        }
    }

    /**
     * Starts a new record with the given inputs and stores it in the hidden folder; it does
     * nothing when destination is null. Afterwards operationRecord is the object held by the
     * stored document, which is the one finishOperationRecord saves.
     */
    private void createOperationRecord(Element optionsElement, List<AnnotatedPluginDocument> linked, List<AnnotatedPluginDocument> unlinked, String description) throws DatabaseServiceException {
        if (destination == null) {
            return;
        }
        DocumentOperation opToSave = operation;

        // A category operation stands for the concrete operation picked in its options; that
        // operation's ID is what the full record stores.
        if (operation instanceof OperationCategories.CategoryOperation) {
                opToSave = ((OperationCategories.CategoryOperation) operation).getOperation(options);
        }
        List<URN> involvedDocs = getUrns(linked);
        List<URN> potentialDocs = getUrns(unlinked);
        if (optionsElement != null) {
            // The full form keeps the potential (unlinked) inputs, the description and the options
            // element.
            operationRecord = new OperationRecordDocument(involvedDocs, potentialDocs, opToSave.getUniqueId(), description, System.currentTimeMillis(), optionsElement);
        } else {
            operationRecord = new OperationRecordDocument(involvedDocs, operation.getUniqueId(), System.currentTimeMillis());
        }
        annotatedRecordDocument = parentDescendantsFolder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(operationRecord), ProgressListener.EMPTY);
        operationRecord = (OperationRecordDocument) annotatedRecordDocument.getDocumentOrThrow(DatabaseServiceException.class);
    }

    /**
     * Returns the URNs in the same order as the documents; an empty list gives an empty list.
     */
    private List<URN> getUrns(List<AnnotatedPluginDocument> documents) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
        }
        return urns;
    }

    /**
     * Stores a ReferenceDocument listing the URNs of all inputDocuments, including option
     * documents, in a hidden folder of the first selected document's root database. Nothing is
     * written when there is no selection. A database failure is shown to the user rather than
     * thrown and leaves referenceDocumentUrn null, so the next setResumableState call tries again.
     */
    private void saveReferenceDocument() {
        try {
            List<URN> urns = new ArrayList<URN>();
            if (selectedDocuments != null && selectedDocuments.size() > 0) {
                for(AnnotatedPluginDocument apd: inputDocuments) {
                    urns.add(apd.getURN());
                }
                ReferenceDocument referenceDocument = new ReferenceDocument(urns);
                referenceDocumentUrn = getWritableDatabase().getHiddenFolder("OperationCallbackImplementation", true).addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(referenceDocument), ProgressListener.EMPTY).getURN();
            }
        }
        catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Geneious could not write to your database: " + e.getMessage(), e);
        }
    }
    
    /**
     * @return the root writable database of the first selected document, or the default database if there is none
     */
    public WritableDatabaseService getWritableDatabase() {
        if (selectedDocuments != null && selectedDocuments.size() > 0) {
            return getWritableRootDatabase(selectedDocuments.get(0));
        }
        else {
            return ClipboardAccess.getDefaultDatabase();
        }
    }

    /**
     * Climbs from the document's database through parent services while each parent is writable,
     * and stops at the first parent that is missing or not writable. A document with no database
     * or a read-only one falls back to the default database.
     */
    private static WritableDatabaseService getWritableRootDatabase(AnnotatedPluginDocument document) {
        DatabaseService service = document.getDatabase();
        if (service != null && service instanceof WritableDatabaseService) {
            WritableDatabaseService writableService = (WritableDatabaseService) service;
            while (writableService != null && writableService.getParentService() != null && writableService.getParentService() instanceof WritableDatabaseService) {
                    writableService = (WritableDatabaseService) writableService.getParentService();
            }
            return writableService;
        }
        else {
            return ClipboardAccess.getDefaultDatabase();
        }
    }

    public void setProgressFrame(ProgressFrame progressFrame) {
        this.progressFrame = progressFrame;
    }

    @Override
    public ProgressFrame getProgressFrame() {
        return progressFrame;
    }

    @Override
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return selectedDocuments;
    }

    /**
     * Points destination at a subfolder of originalDestination, or back at originalDestination
     * when folderName is null. An existing child folder is reused as it is. A new one is created,
     * highlighted in the service tree when a GUI is running, and remembered in subfolderNames;
     * creating it also turns off unread marking for later saves.
     */
    public void setSubFolder(String folderName) throws DatabaseServiceException {
        if(folderName == null) {
            destination = originalDestination;
            return;
        }
        folderName = FileUtilities.getLegalFileName(folderName, "_");
        // A cached entry maps the requested name to the name the folder really got, which may
        // differ when it had to be adjusted to be legal or unique.
        String cachedName = subfolderNames.get(folderName);
        if(cachedName != null) {
            folderName = cachedName;
        }
        WritableDatabaseService child = originalDestination.getChildService(folderName);
        if(child != null) {
            destination = child;
        } else {
            destination = originalDestination.createChildFolder(FileUtils.getLegalSubFolderName(folderName, originalDestination));
            // The main frame cast is only valid with a GUI, so headless runs skip the highlight.
            if(!Geneious.isHeadless()) {
                ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().boldifyService(destination);
            }
            subfolderNames.put(folderName, destination.getFolderName());
            markUnselectedDocumentsUnread = false;
        }
    }

    public void setMarkUnselectedDocumentsUnread(boolean markUnselectedDocumentsUnread) {
        this.markUnselectedDocumentsUnread = markUnselectedDocumentsUnread;
    }

    @Override
    public DocumentOperation getDocumentOperation() {
        return operation;
    }

    public Options getOptions() {
		return options;
	}

    /**
     * The reference document is written only once, on the first call; later calls only update the
     * superclass state because the URN is already set.
     */
    @Override
    public void setResumableState(Element resumableState) {
        super.setResumableState(resumableState);
        if(referenceDocumentUrn == null) {
            saveReferenceDocument();
        }
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * Rebuilds a callback entirely from XML; parentDescendantsFolder stays null here, so no
     * operation record is created for a resumed run.
     */
    public OperationManagerCallbackImplementation(Element xml) throws XMLSerializationException {
        fromXML(xml);
    }

    /**
     * Deletes the reference document when it can still be found in a writable database; a failed
     * delete is only printed. The URN is cleared in every case, so a second call does nothing.
     */
    void removeReferenceDocument() {
         if (referenceDocumentUrn == null) {
            return;
        }
        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(referenceDocumentUrn);
        if (document != null) {
            DatabaseService database = document.getDatabase();
            if (database instanceof WritableDatabaseService) {
                WritableDatabaseService writableDatabase = (WritableDatabaseService)database;
                try {
                    writableDatabase.removeDocument(document, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
        }
        referenceDocumentUrn = null;
    }

    /**
     * Renames each document whose name clashes in destination, except documents already stored
     * there. Every name given out in this call goes into nameRecord, so two documents in the same
     * list cannot be given the same new name.
     */
    private static void makeNamesUnique(List<AnnotatedPluginDocument> docs, WritableDatabaseService destination) throws DatabaseServiceException {
        Set<String> nameRecord = new HashSet<String>();
        for(AnnotatedPluginDocument doc : docs) {
            if(doc.isInLocalRepository() && doc.getDatabase() == destination) {
                continue;
            }
            String docName = doc.getName();
            String newDocName = DocumentUtilities.getUniqueNameForDocument(docName, destination, nameRecord);
            if(!newDocName.equals(docName)) {
                doc.setName(newDocName);
                nameRecord.add(newDocName);
            }
        }
    }

    /**
     * Checks, files and saves one generated document. The order is: generator and cancel checks, a
     * null check and validity check, then resolving the destination. After that come the unique
     * name, the history entry, the operation record link, the category field and the save. The
     * saved copy is returned and recorded, or the argument itself when the save returns nothing.
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument apd, boolean dontSelectDocumentWhenComplete, ProgressListener tnpProgress) throws DocumentOperationException {
        // The concrete operation behind a category operation supplies the names used in error
        // messages.
        final GeneiousActionOptions actionOptions = operation instanceof OperationCategories.CategoryOperation ? ((OperationCategories.CategoryOperation) operation).getOperation(options).getActionOptions() : operation.getActionOptions();

        if(!operation.isDocumentGenerator()) {
            throw new IllegalStateException("The operation " + actionOptions.getName() + " is not a document generator.");
        }
        if(tnpProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(apd == null) {
            throw new RuntimeException("The operation " + actionOptions.getName() + " generated a null document (not allowed).");
        }

        String invalid = apd.confirmDocumentValid();
        if(invalid != null) {
            throw new DocumentOperationException("The operation " + actionOptions.getName() + " generated an invalid document " + apd.getName() + " Reason: "+invalid);
        }

        // A deleted folder is dropped and remembered so that resolveDestination is told the old
        // destination was not found.
        boolean destinationNotFound = false;
        if (destination != null && destination.isDeleted()) {
            destination = null;
            destinationNotFound = true;
        }
        if(destination == null) {
            // This local shadows the field until it is written back after a folder is found or
            // chosen.
            WritableDatabaseService destination = null;
            if(destinationId != null) {
                destination = findWritableService(destinationId);
            }
            if(destination != null && destination.isDeleted()) {
                destination = null;
                destinationNotFound = true;
            }
            if(destination == null) {
                // The user is asked to pick another folder; a null result means the choice was
                // cancelled, which ends the operation as canceled.
                final WritableDatabaseService chosenDest = ResultsManager.resolveDestination(destinationNotFound,
                        null,
                        "<html><b>The destination folder for "+ actionOptions.getToolbarName()+" Operation is not available.</b><br><br>Choose a folder in which to save the results.<html>",
                        null,
                        Dialogs.DialogIcon.INFORMATION.getIcon(),
                        null);
                if (chosenDest == null) {
                    throw new DocumentOperationException.Canceled();
                }
                destination = chosenDest;
            }
            this.destination = destination;
        }
        try {
            // Unique renaming is skipped for the oligo conversion operation and in headless mode,
            // where the document keeps its generated name.
            if(!operation.getUniqueId().equals(convertToOligoOperationId) && !Geneious.isHeadless()) {
                makeNamesUnique(Collections.singletonList(apd), destination);
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        //record history
        try {
            // The history entry records the option values, the inputs and the operation's ID and
            // toolbar name. The inputs are labelled "Input Document" for one and "Input Documents"
            // for two or more. An IOException is only printed, and the document is still saved.
            DocumentHistory documentHistory = apd.getDocumentHistory();
            DocumentHistoryEntryImplementation documentHistoryEntry = (DocumentHistoryEntryImplementation) documentHistory.createDocumentHistoryEntry();
            if (options != null) {
                documentHistoryEntry.setOptionsValues(options);
            }
            if (!inputDocuments.isEmpty()) {
                documentHistoryEntry.setReferencedAnnotatedDocuments("Input Document" + (inputDocuments.size() > 1 ? "s" : ""), inputDocuments);
            }
            documentHistoryEntry.addField("com.nordedex.operationUniqueId", "", operation.getUniqueId());
            documentHistoryEntry.addField("description", "Operation:", actionOptions.getToolbarName());
            //Param1 is key Param2 is Label
            documentHistory.addHistoryEntry(documentHistoryEntry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A document that already has a parent operation record invalidates the current record
        if(apd.getParentOperationRecord() != null) {
            // Deleting the record here also clears annotatedRecordDocument, so the linking block
            // below is skipped and no later output of this run is linked to a record.
            removeOperationRecord();
        }

        // Links the document to the active record. It saves that link only when the document is in
        // a writable database and the record is not stored under a different writable database
        // root.
        if (annotatedRecordDocument != null) {
            apd.setParentOperationRecord(annotatedRecordDocument.getURN());
            DatabaseService database = apd.getDatabase();
            if (database instanceof WritableDatabaseService) {
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService)database;
                boolean addedToOtherDatabase = annotatedRecordDocument.getDatabase() instanceof WritableDatabaseService && ((WritableDatabaseService)annotatedRecordDocument.getDatabase()).getDatabaseRoot() != writableDatabaseService.getDatabaseRoot();
                if(!addedToOtherDatabase) {
                    apd.save();
                }
            }
        }
        // The category comes from the operation as given, but the field value is the toolbar name
        // of the concrete operation when that is a category operation.
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if (category != null && category != GeneiousActionOptions.Category.None) {

            OperationCategories.CategoryOperation opToSave = OperationCategories.getCategoryOperation(category);
            if (opToSave != null) {
                DocumentOperation actualOperation = operation;
                if (operation instanceof OperationCategories.CategoryOperation) {
                    actualOperation = opToSave.getOperation(options);
                }
                apd.setFieldValue(opToSave.getCategoryField(), actualOperation.getActionOptions().getToolbarName());
            }
        }
        // Only one document is passed, so the result holds at most one saved copy.
        List<AnnotatedPluginDocument> result = ResultsManager.saveDocuments(null, Arrays.asList(apd), destination, false, markUnselectedDocumentsUnread, new ArrayList<AnnotatedPluginDocument>(), true, tnpProgress, false);
        if(result != null && result.size() > 0) {
            assert result.size() == 1;
            AnnotatedPluginDocument addedApd = result.get(0);
            if (annotatedRecordDocument != null) {
                // The saved copy's URN becomes an output of the active record, which keeps
                // finishOperationRecord from deleting the record as empty.
                operationRecord.addOutputDocument(addedApd.getURN());
            }
            if(!dontSelectDocumentWhenComplete) {
                selectedResultDocuments.add(addedApd);
            }
            synchronized (resultDocuments) {
                resultDocuments.add(addedApd);
            }
            return addedApd;
        }
        return apd;
    }

    /**
     * Closes the current record, then starts a new one for the given linked and unlinked inputs.
     * The options element is kept only when active links are enabled; otherwise the record takes
     * the short form, which leaves out the unlinked inputs and the description.
     */
    public void setOptionsForActivelyLinkedDescendants(Element optionElement, List<AnnotatedPluginDocument> linked, List<AnnotatedPluginDocument> unlinked, String info) throws DocumentOperationException {
        finishOperationRecord();
        try {

            createOperationRecord(Utils.isShouldTryCreateActiveLinks() ? optionElement : null, linked, unlinked, info);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Can't create operation record document", e);
        }
    }

    /**
     * Acts on the record that is currently active, so call it after a record has been created and
     * before it is finished.
     */
    public void addInvolvedIntervals(final URN parentUrn, URN documentUrn, List<SequenceSelection.SelectionInterval> selectionIntervals) {
        operationRecord.addIntervals(parentUrn, documentUrn, selectionIntervals);
    }

    public boolean isInterestedInParentDescendants() {
        return Utils.isShouldTryCreateActiveLinks();
    }

    public void stopCreatingOperationRecords() throws DocumentOperationException {
        finishOperationRecord();
    }

    /**
     * Deletes the stored record and clears both record fields; it does nothing when no record is
     * active.
     */
    private void removeOperationRecord() throws DocumentOperationException {
        if (annotatedRecordDocument == null) {
            return;
        }
        try {
            parentDescendantsFolder.removeDocument(annotatedRecordDocument, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        annotatedRecordDocument = null;
        operationRecord = null;
    }

    /**
     * With remove set, first clears the parent link on each output that still points at this
     * record, then deletes the record; the finish step that follows then finds nothing to do.
     * Without remove, the record is simply finished.
     */
    public void cleanUpOperationRecord(boolean remove) throws DocumentOperationException {
        if (remove) {
            if (operationRecord != null && annotatedRecordDocument != null) {
                List<URN> outputURNs = operationRecord.getOutputDocuments();

                // Detach output documents that point to the record being removed
                for (URN URN : outputURNs) {
                    AnnotatedPluginDocument outputDocument = DocumentUtilities.getDocumentByURN(URN);
                    if (outputDocument != null) {
                        URN parentRecord = outputDocument.getParentOperationRecord();
                        if (parentRecord != null && parentRecord.equals(annotatedRecordDocument.getURN())) {
                            outputDocument.setParentOperationRecord(null);
                        }
                    }
                }
            }
            removeOperationRecord();
        }
        finishOperationRecord();
    }

    /**
     * A record with no outputs is deleted. Otherwise it is marked complete and saved. When
     * recordDescendants is on, each parent document that can still be found and is not read-only
     * also gets the record's URN as a descendant and is saved. In both cases the record fields are
     * cleared afterwards.
     */
    private void finishOperationRecord() throws DocumentOperationException {
        if (annotatedRecordDocument != null) {
            if (operationRecord.getOutputDocuments().isEmpty()) {
                removeOperationRecord();
            } else {
                operationRecord.setFinishedAddingOutputDocuments();
                annotatedRecordDocument.saveDocument();
                if (recordDescendants) {
                    List<URN> parents = operationRecord.getParentDocuments();
                    for (URN parent : parents) {
                        AnnotatedPluginDocument parentDoc = DocumentUtilities.getDocumentByURN(parent);
                        if (parentDoc != null && !parentDoc.isReadOnly()) {
                            parentDoc.addDescendantOperationRecord(annotatedRecordDocument.getURN());
                            parentDoc.save();
                        }
                    }
                }
            }
            annotatedRecordDocument = null;
            operationRecord = null;
        }
    }

    public List<AnnotatedPluginDocument> getSelectedResultDocuments() {
        return selectedResultDocuments;
    }

    /**
     * Copies under the same lock addDocument uses, so callers get a read-only snapshot that later
     * additions do not change.
     */
    public List<AnnotatedPluginDocument> getResultDocuments() {
        synchronized (resultDocuments) {
            return Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(resultDocuments));
        }
    }

    /**
     * Writes the state needed to rebuild the callback: flags, folder IDs, the subfolder map, the
     * operation ID, the resumable state, the URNs of selected and result documents, the reference
     * document, option values, the sequence selection and the remote service ID. inputDocuments
     * and the operation record are not written; fromXML recomputes the inputs.
     */
    @Override
    public Element toXML() {
        Element root = new Element("operationCallback");
        root.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");
        if(remoteJobId != null) {
            root.addContent(new Element(remoteJobIdKey).setText(remoteJobId));
        }
        if(destination != null) {
            root.addContent(new Element("destination").setText(destination.getUniqueID()));
        }
        if(originalDestination != null) {
            root.addContent(new Element("originalDestination").setText(originalDestination.getUniqueID()));
        }
        root.addContent(XMLSerializerImplementation.mapToXmlSafe("subfolderNames", subfolderNames));

        root.addContent(new Element("operation").setText(operation.getUniqueId()));
        Element resumableState = getResumableState();
        if(resumableState != null) {
            Element resumableStateElem = new Element("resumableState");
            // The state is cloned because a JDOM element can belong to only one parent, and the
            // original stays attached to the superclass's state.
            resumableStateElem.addContent((Element)resumableState.clone());
            root.addContent(resumableStateElem);
        }

        for(AnnotatedPluginDocument selectedDoc : selectedDocuments) {
            root.addContent(selectedDoc.getURN().toXML("selectedDocument"));
        }

        Element resultUrns = new Element(resultDocumentsUrnsKey);
        for(AnnotatedPluginDocument resultDoc : getResultDocuments()) {
            resultUrns.addContent(resultDoc.getURN().toXML("resultDocumentUrn"));
        }
        root.addContent(resultUrns);

        if(referenceDocumentUrn != null) {
            root.addContent(referenceDocumentUrn.toXML("referenceDocument"));
        }

        if(options != null) {
            root.addContent(options.valuesToXML("options"));
        }

        if(sequenceSelection != null) {
            root.addContent(selectionToXml(sequenceSelection));
        }

        if(remoteService != null) {
            root.addContent(new Element(remoteServiceUniqueIdKey).setText(remoteService.getUniqueID()));
        }

        return root;
    }

    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        // Only the literal "false" turns marking off; a missing attribute leaves it on.
        markUnselectedDocumentsUnread = !"false".equals(root.getAttributeValue("markUnselectedDocumentsUnread"));
        String operationId = root.getChildText("operation");
        remoteJobId = root.getChildText(remoteJobIdKey);
        operation = PluginUtilities.getDocumentOperation(operationId);
        if(operation == null) {
            throw new XMLSerializationException("Could not find the document operation "+operationId+". Check that you have not disabled or uninstalled the plugin.");
        }
        destinationId = root.getChildText("destination");
        // Either folder may come back null if its service no longer exists; addDocument then
        // retries with destinationId or asks the user.
        destination = findWritableService(destinationId);
        originalDestination = findWritableService(root.getChildText("originalDestination"));
        Element subfolderNamesE = root.getChild("subfolderNames");
        subfolderNames.putAll((Map<String, String>)XMLSerializerImplementation.mapFromXmlSafe(subfolderNamesE));
        Element tempResumableState = root.getChild("resumableState");
        if(tempResumableState != null) {
            // The wrapper's first child is the state element that toXML placed inside it.
            super.setResumableState((Element)tempResumableState.getChildren().get(0));
        }

        List<Element> selectedDocsXml = root.getChildren("selectedDocument");
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Any selected document that cannot be found or whose URN cannot be parsed fails the whole
        // restore.
        for(Element docXml : selectedDocsXml) {
            URN docUrn;
            try {
                docUrn = URN.fromXML(docXml);
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(docUrn);
                if(apd != null) {
                    selectedDocuments.add(apd);
                } else {
                    throw new XMLSerializationException("Could not find one of the selected documents. URN=" + docUrn.toString());
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e);
            }

        }

        Element resultsUrnsElement = root.getChild(resultDocumentsUrnsKey);
        if(resultsUrnsElement != null) {
            List<Element> resultUrnElements = resultsUrnsElement.getChildren();
            // Result URNs are restored directly into resultDocuments; a missing result document
            // also fails the restore.
            for(Element resultUrnElement : resultUrnElements) {
                URN resultUrn = null;
                try {
                    resultUrn = URN.fromXML(resultUrnElement);
                } catch(MalformedURNException e) {
                    throw new XMLSerializationException("Bad URN for result document: "+e.getMessage(), e);
                }
                AnnotatedPluginDocument resultDoc = DocumentUtilities.getDocumentByURN(resultUrn);
                if(resultDoc != null) {
                    resultDocuments.add(resultDoc);
                } else {
                    throw new XMLSerializationException("Couldn't find result document with URN="+resultUrn.toString());
                }
            }
        }

	    Element urnRef = root.getChild("referenceDocument");
        if (urnRef != null) {
            try {
                referenceDocumentUrn = URN.fromXML(urnRef);
            } catch(MalformedURNException ex) {
                    ex.printStackTrace();
                    throw new XMLSerializationException("Could not get the referenced document");
            }
        }

        // "selection" is the element name selectionToXml gives.
        Element selectionElement = root.getChild("selection");
        if(selectionElement != null) {
            sequenceSelection = new SequenceSelection(selectionElement);
        } else {
            // Older format
            Element seqSelectionElement = root.getChild("SequenceSelection");
            if(seqSelectionElement != null) {
                sequenceSelection = selectionFromXml(seqSelectionElement, selectedDocuments);
            }
        }

        // run() cannot throw a checked exception, so an options failure is passed out through this
        // reference and rethrown after the block.
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>(null);
        DocumentLoader loader = new DocumentLoader();
        // Documents are loaded only when the operation needs them before running;
        // loader.clearLoaded below releases them again.
        if(operation.loadDocumentsBeforeRunningOperation()) {
            loader.loadDocuments(selectedDocuments, false, null, null);
        }
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    DocumentOperationInput operationInput = new DocumentOperationInput(selectedDocuments);
                    operationInput.setResultsLocation(originalDestination);
                    operationInput.setSequenceSelection(sequenceSelection);
                    // Options are rebuilt by the operation for the restored selection, folder and
                    // sequence selection, and the saved values are then applied on top of them.
                    options = operation.getOptions(operationInput);
                    Element optionsElement = root.getChild("options");
                    if(optionsElement != null) {
                        options.valuesFromXML(optionsElement);
                    }
                } catch (DocumentOperationException e) {
                    exception.set(e);
                }
            }
        });
        // Runs before the exception check; if options could not be built they are still null and
        // the inputs are just the selection.
        inputDocuments = mergeWithOptionDocuments(selectedDocuments, options);
        // Cleared before the error check so that loaded documents are released on the failure path
        // too.
        loader.clearLoaded();
        if(exception.get() != null) {
            throw new XMLSerializationException("Could not create options", exception.get());
        }
        String jobServerId = root.getChildText(remoteServiceUniqueIdKey);
        // No saved ID means the run had no remote service; a saved ID must resolve to a
        // GeneiousRemoteService or the restore fails.
        if(jobServerId == null) {
            remoteService = null;
        } else {
            GeneiousService service = PluginUtilities.getGeneiousService(jobServerId);
            if(service == null) {
                throw new XMLSerializationException("Could not find the remote service "+jobServerId+". Check that you have not disabled or uninstalled the plugin.");
            } else {
                if(!(service instanceof GeneiousRemoteService)) {
                    throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService! " +
                            "GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = " + remoteServiceUniqueIdKey + ", " +
                            "service.getClass().getName() = "+service.getClass().getName());
                }
                remoteService = (GeneiousRemoteService)service;
            }
        }
    }

    /**
     * Returns null when no service has that ID or the service is not writable.
     */
    private WritableDatabaseService findWritableService(String destinationId) {
        GeneiousService destinationService = PluginUtilities.getGeneiousService(destinationId);
        return (destinationService != null && destinationService instanceof WritableDatabaseService) ?
                    (WritableDatabaseService)destinationService : null;
    }

    /**
     * Renamed so fromXML reads it through the "selection" branch rather than the older format.
     */
    private static Element selectionToXml(SequenceSelection selection) {
        Element rootElement = selection.toXML();
        rootElement.setName("selection");
        return rootElement;
    }

    /**
     * A value that is not an Integer, including a missing one, gives 0, and it fails the assertion
     * when assertions are enabled.
     */
    private static int getIntegerField(AnnotatedPluginDocument doc, DocumentField field) {
        Object valueAsObject = doc.getFieldValue(field);
        if(valueAsObject instanceof Integer) {
            return ((Integer)valueAsObject).intValue();
        } else {
            assert(false);
            return 0;
        }
    }

    /**
     * Walks the selected documents in order and keeps running counts of standalone nucleotide and
     * amino acid sequences and of sequences inside alignments. Sequence lists are counted with the
     * standalone sequences. A sequence document is matched against the running total after it is
     * counted. Alignments and lists are matched against the running total plus their field counts,
     * and when they don't match those counts are added. It returns null when no document covers
     * the index.
     */
    private static SequenceSelection.SequenceIndex findSequenceIndex(int index, List<AnnotatedPluginDocument> selectedDocuments) {
        int aminoAcidCount = 0;
        int nucleotideCount = 0;
        int aminoAcidInAlignmentCount = 0;
        int nucleotideInAlignmentCount = 0;

        for(AnnotatedPluginDocument doc : selectedDocuments) {
            if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) { // Is sequence
                SequenceType seqType = NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) ?
                        SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                int sequenceIndex = seqType == SequenceType.NUCLEOTIDE ? nucleotideCount++ : aminoAcidCount++;
                if(index == aminoAcidCount + nucleotideCount + aminoAcidInAlignmentCount + nucleotideInAlignmentCount) {
                    return new SequenceSelection.SequenceIndex(sequenceIndex, seqType, SequenceSelection.SequenceDocumentType.Sequence);
                }
            }

            boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass());
            boolean isSequenceList = SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass());
            if(isAlignment || isSequenceList) { // Contains sequences somehow
                SequenceSelection.SequenceDocumentType seqDocType =
                        isAlignment ?  SequenceSelection.SequenceDocumentType.Alignment :
                                SequenceSelection.SequenceDocumentType.Sequence;

                int nuclCount = getIntegerField(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                int aAcidCount = getIntegerField(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                if(nuclCount > 0) {
                    if(index < aminoAcidCount + nucleotideCount + aminoAcidInAlignmentCount + nucleotideInAlignmentCount + nuclCount) {
                        if(isAlignment) {
                            return new SequenceSelection.SequenceIndex(
                                    index-aminoAcidInAlignmentCount, SequenceType.NUCLEOTIDE, seqDocType);
                        } else {
                            return new SequenceSelection.SequenceIndex(
                                    index- aminoAcidCount, SequenceType.NUCLEOTIDE, seqDocType);
                        }
                    } else {
                        if(isAlignment) {
                            nucleotideInAlignmentCount += nuclCount;
                        } else {
                            nucleotideCount += nuclCount;
                        }
                    }
                }
                if(aAcidCount > 0) {
                    if(index < aminoAcidCount + nucleotideCount + aminoAcidInAlignmentCount + nucleotideInAlignmentCount + aAcidCount) {
                        if(isAlignment) {
                            return new SequenceSelection.SequenceIndex(
                                    index-nucleotideInAlignmentCount, SequenceType.AMINO_ACID, seqDocType);
                        } else {
                            return new SequenceSelection.SequenceIndex(
                                    index-nucleotideCount, SequenceType.AMINO_ACID, seqDocType);
                        }
                    } else {
                        if(isAlignment) {
                            aminoAcidInAlignmentCount += aAcidCount;
                        } else {
                            aminoAcidCount += aAcidCount;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the older selection format. An annotation-based selection must name exactly one
     * selected sequence; otherwise every selectionInterval is turned into an interval on the
     * sequence its index resolves to. Any index that cannot be resolved fails the whole selection,
     * and a non-numeric index throws NumberFormatException.
     */
    private static SequenceSelection selectionFromXml(Element selectionElement, List<AnnotatedPluginDocument> selectedDocuments) throws XMLSerializationException {
        Element annotationElement = selectionElement.getChild("annotation");
        if(annotationElement != null) {
            SequenceAnnotation annotation = XMLSerializer.classFromXML(annotationElement, SequenceAnnotation.class);
            List selectedSequencesElements = selectionElement.getChildren("selectedSequence");
            if(selectedSequencesElements.size() != 1) {
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }
            Element index = (Element)selectedSequencesElements.get(0);
            int seqIndex = Integer.parseInt(index.getText());
            SequenceSelection.SequenceIndex sequenceIndex = findSequenceIndex(seqIndex, selectedDocuments);
            if(sequenceIndex == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }
            return new SequenceSelection(sequenceIndex, annotation);
        }

        List selectionElements = selectionElement.getChildren("selectionInterval");
        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for(Object obj : selectionElements) {
            Element selectionIntervalElement = (Element)obj;
            Interval interval = XMLSerializer.classFromXML(selectionIntervalElement.getChild("interval"), Interval.class);
            int seqIndex = Integer.parseInt(selectionIntervalElement.getChildText("sequenceIndex"));
            SequenceSelection.SequenceIndex sequenceIndex = findSequenceIndex(seqIndex, selectedDocuments);
            if(sequenceIndex == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }
            selectionIntervals.add(new SequenceSelection.SelectionInterval(sequenceIndex, interval));
        }
        return new SequenceSelection(selectionIntervals);
    }

    /**
     * Removes all empty subfolders created by this operation.
     */
    public void removeEmptyChildFolders() {
        // Only names recorded in subfolderNames are checked, so folders that already existed when
        // setSubFolder reused them are never removed.
        for(String folderName : subfolderNames.values()) {
            WritableDatabaseService child = originalDestination.getChildService(folderName);
            if(child != null && child.getDocumentCount(true) == 0) {
                try {
                    originalDestination.removeChildFolder(folderName);
                } catch(DatabaseServiceException e) {
                    // Leave the folder in place if it can't be removed
                }
            }
        }
    }

    /**
     * Casts to GeneiousRemoteService, so a service of any other type throws ClassCastException. A
     * callback may use only one remote service, and the stored job ID joins the service and the
     * given ID through RemoteJobIdUtilities.
     */
    @Override
    public void setRemoteJobId(GeneiousService remoteService, String remoteJobID) {
        GeneiousRemoteService serverService = (GeneiousRemoteService)remoteService;
        checkRemoteService(serverService);
        this.remoteService = serverService;
        this.remoteJobId = RemoteJobIdUtilities.createJobId(serverService, remoteJobID);
    }

    public String getRemoteJobId() {
        return remoteJobId;
    }

    public GeneiousRemoteService getRemoteService() {
        return remoteService;
    }

    /**
     * Throws if a different remote service has already been set.
     */
    private void checkRemoteService(GeneiousRemoteService remoteService) throws IllegalArgumentException {
        // The first service is always accepted, and setting the same service again is allowed
        // because only the unique IDs are compared.
        if(this.remoteService != null) {
            if(!this.remoteService.getUniqueID().equals(remoteService.getUniqueID())) {
                throw new IllegalArgumentException("Tried to set different GeneiousRemoteService! " +
                        "Current = "+this.remoteService.getUniqueID() + ", " +
                        "new = "+remoteService.getUniqueID());
            }
        }
    }

    /**
     * Read only when a non-empty record is finished, so it must be set before
     * finishOperationRecord runs for it to apply to that record.
     */
    public void setRecordDescendants(boolean record) {
        this.recordDescendants = record;
    }

}
