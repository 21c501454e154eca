/*
 * Saves and tracks the documents produced by one run of a document operation, and stores that
 * run's state so it can be rebuilt and resumed. The constructor, or the XML constructor through
 * fromXML, sets the operation, the input documents, the options, the sequence selection and the
 * target database. While the operation runs, setSubFolder sends output into child folders, and
 * addDocument adds a history entry to each result, saves it and records it in the result lists.
 * toXML and fromXML write and read all of this, including the resumable state. setResumableState
 * creates a hidden reference document that lists the input URNs, and removeReferenceDocument
 * deletes it. setRemoteJobId ties the run to exactly one remote service.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.io.IoHelper;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.RemoteJobIds;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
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
import com.nordedex.utilities.FileSystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The element names written in toXML and read back in fromXML must stay in step, because the XML
 * constructor rebuilds every field from them.
 */
public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable{
    /**
     * The base folder that was chosen for results; setSubFolder resolves and creates child folders
     * under it and returns to it when passed null.
     */
    private WritableDatabaseService originalDatabase;
    /**
     * The folder that addDocument saves into right now; it is either originalDatabase or one of
     * its child folders.
     */
    private WritableDatabaseService destination;
    /**
     * Set only by fromXML, from the saved destination id, so that addDocument can look the folder
     * up again if it could not be resolved during deserialization.
     */
    private String destinationUniqueId;
    /**
     * Values are the actual folder names, which removeEmptySubfolders walks; the map is written to
     * and read from XML so that the names survive a resume.
     */
    private Map<String, String> subfolderNames = new HashMap<String, String>(); //maps a legal subfolder name to the folder name as saved in the database
    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> selectedDocuments;
    private Options options;
    private SequenceSelection selection;
    private ProgressFrame progressFrame;

    /*
    * saved result documents that should be displayed as new documents
     */
    private List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * all saved result documents
     */
    private List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Holds the combined id built by RemoteJobIds.createJobId from the service and the job id
     * given to setRemoteJobId, not the raw job id.
     */
    private String remoteJobId;
    private GeneiousRemoteService remoteService;
    /**
     * Stays null until setResumableState or fromXML sets it, and removeReferenceDocument sets it
     * back to null.
     */
    URN referenceDocumentUrn; //hidden document that references the selected documents
    /**
     * Passed to NewDocumentSaver for every save; setSubFolder turns it off once it has had to
     * create a new child folder.
     */
    private boolean markUnselectedDocumentsUnread = true;


    public OperationManagerCallbackImplementation(WritableDatabaseService destination, DocumentOperation operation, List<AnnotatedPluginDocument> selectedDocuments,
                                                  Options options, SequenceSelection selection, GeneiousRemoteService remoteService) throws DatabaseServiceException {
        // Only operations that generate documents need somewhere to save, so a null destination is
        // accepted for every other operation.
        if(operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }
        // Both fields start as the same folder; only setSubFolder changes destination afterwards.
        this.destination = destination;
        this.originalDatabase = destination;
        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        this.options = options;
        this.selection = selection;
        this.remoteService = remoteService;
    }

    /**
     * Stores the URNs of the selected documents as a hidden document in the folder
     * "OperationCallbackImplementation" of the root writable database, creating the folder if
     * needed; with no selection, nothing is stored and the URN stays null.
     */
    private void createReferenceDocument() {
        try {
            List<URN> selectedUrns = new ArrayList<URN>();
            if(selectedDocuments != null && selectedDocuments.size() > 0) {
                for(AnnotatedPluginDocument doc : selectedDocuments) {
                    selectedUrns.add(doc.getURN());
                }
                ReferenceDocument referenceDocument = new ReferenceDocument(selectedUrns);

                // The URN of the saved copy is kept, not that of the in-memory document, so that
                // removeReferenceDocument can find and delete the stored copy later.
                referenceDocumentUrn = getWritableDatabase().getHiddenFolder("OperationCallbackImplementation", true).addDocumentCopy(
                        DocumentUtilities.createAnnotatedPluginDocument(referenceDocument), ProgressListener.EMPTY).getURN();
            }
        } catch (DatabaseServiceException e) {
            // A database failure is reported to the user instead of being thrown, so
            // referenceDocumentUrn stays null and setResumableState tries again on its next call.
            ErrorReporter.reportError("Geneious could not write to your database: " + e.getMessage(), e);
        }
    }

    /*
    Picks the root writable database of the first selected document, or the default database.
     */
    public WritableDatabaseService getWritableDatabase() {
        if(selectedDocuments!= null && selectedDocuments.size() > 0) {
            // Only the first selected document is looked at, even when the others come from
            // different databases.
            return  findWritableDatabase(selectedDocuments.get(0));
        }
        return PrivateServices.getDefaultDatabase();
    }

    /**
     * Walks up through the parent services for as long as each parent is writable and returns the
     * highest one; a document whose database is missing or read-only falls back to the default
     * database.
     */
    private static WritableDatabaseService findWritableDatabase(AnnotatedPluginDocument document){
        DatabaseService databaseService = document.getDatabase();
        if (databaseService != null && databaseService instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)databaseService;

            while (writableDatabaseService != null && writableDatabaseService.getParentService() != null && writableDatabaseService.getParentService() instanceof  WritableDatabaseService) {
                writableDatabaseService = (WritableDatabaseService) writableDatabaseService.getParentService();
            }
            return writableDatabaseService;
        }
        return PrivateServices.getDefaultDatabase();
    }

    public void setProgressFrame(ProgressFrame progressFrame) {
        this.progressFrame = progressFrame;
    }

    @Override
    public ProgressFrame getProgressFrame() {
        return progressFrame;
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return selectedDocuments;
    }

    @Override
    public void setSubFolder(String subfolderName) throws DatabaseServiceException {
        // Passing null sends later saves back to the base folder.
        if(subfolderName == null) {
            destination = originalDatabase;
        }
        else {
            // The name is made into a legal folder name first, so the lookups in the map and in
            // the child folders use the same form as the key stored on creation.
            subfolderName = FileUtilities.getLegalFileName(subfolderName,"_");
            // A folder that was created earlier may have been given a different, unique name; the
            // map converts the legal name into that real folder name.
            String originalName = subfolderNames.get(subfolderName);
            if(originalName != null) {
                subfolderName = originalName;
            }
            // An existing child with this name is reused, so calling again with the same name does
            // not create a second folder.
            WritableDatabaseService child = originalDatabase.getChildService(subfolderName);
            if(child != null) {
                destination = child;
            }
            else {
                // getUniqueFolderName avoids clashing with existing folder names, and the name the
                // database actually gave is recorded so that later calls and removeEmptySubfolders
                // use it.
                WritableDatabaseService f = originalDatabase.createChildFolder(FileSystemUtils.getUniqueFolderName(subfolderName, originalDatabase));
                subfolderNames.put(subfolderName, f.getFolderName());
                destination = f;
                // Once a new folder has been created, later saves stop marking unselected
                // documents as unread.
                markUnselectedDocumentsUnread = false;
            }
        }
    }


    @Override
    public DocumentOperation getOperation() {
        return operation;
    }


    public Options getOptions() {
        return options;
    }

    @Override
    public void setResumableState(Element resumableState) {
        super.setResumableState(resumableState);
        if(referenceDocumentUrn == null) {
            createReferenceDocument();
        }
    }

    public SequenceSelection getSelection() {
        return selection;
    }

    /**
     * Rebuilds a callback from the element made by toXML; the required operation, selected
     * documents and result documents must all resolve, or XMLSerializationException is thrown.
     */
    public OperationManagerCallbackImplementation(Element xml) throws XMLSerializationException {
        fromXML(xml);
    }

    /**
     * Deletes the stored reference document if it can still be found in a writable database, then
     * forgets its URN; a removal failure is only printed.
     */
    void removeReferenceDocument() {
        if(referenceDocumentUrn == null) {
            return;
        }
        else {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(referenceDocumentUrn);
            if (document != null) {
                DatabaseService db = document.getDatabase();
                if(db instanceof WritableDatabaseService) {
                    WritableDatabaseService dr = (WritableDatabaseService) db;
                    try {
                        dr.removeDocument(document, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The URN is cleared even when the document was not found or could not be removed, so
            // later calls do nothing.
            referenceDocumentUrn = null;
        }
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument resultDoc, boolean suppressDefaultResultsDisplay, ProgressListener progressListener) throws DocumentOperationException {
        // Checks run in this order: the operation kind, then cancellation, then a null result,
        // then the document's own validity check; each one throws before anything is saved.
        if(!operation.isDocumentGenerator()) {
            throw new IllegalStateException("The operation " + operation.getActionOptions().getName() + " is not a document generator.");
        }
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        if(resultDoc == null) {
            throw new RuntimeException("The operation " + operation.getActionOptions().getName() + " generated a null document (not allowed).");
        }
        String reason = resultDoc.confirmDocumentValid();
        if(reason != null) {
            throw new DocumentOperationException("The operation " + operation.getActionOptions().getName() + " generated an invalid document " + resultDoc.getName() + " Reason: " + reason);
        }

        //if the destination hasn't already been resolved, do it now.
        if(destination == null) {
            //if we have a destination unique id, use it, otherwise fall back to NewDocumentSaver
            if(destinationUniqueId != null) {
                // The saved id is looked up again here because the folder may be found now even
                // though fromXML could not resolve it.
                destination = findDatabaseById(destinationUniqueId);
            }

            if(destination == null) {
                // As a last resort NewDocumentSaver picks a folder; a null answer is treated as a
                // cancel.
                destination = NewDocumentSaver.resolveDestination(false, null,
                        "Could not find results folder for " + operation.getActionOptions().getToolbarName() + " Operation");
                if(destination == null) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
        //create a history entry for each result doc that describes how it was created
        try {
            // The history entry records the options, the input documents and the operation's
            // unique id and toolbar name, so each result shows how it was made.
            DocumentHistory history = resultDoc.getDocumentHistory();
            DocumentHistoryEntryImplementation entry = (DocumentHistoryEntryImplementation) history.createDocumentHistoryEntry();

            if (options != null)
                entry.setOptionsValues(options);
            // The label becomes plural when there is more than one input, for example "Input
            // Documents" for two.
            if (!selectedDocuments.isEmpty())
                entry.setReferencedAnnotatedDocuments("Input Document" + (selectedDocuments.size() > 1 ? "s" : ""),
                        selectedDocuments);
            entry.addField("com.nordedex.operationUniqueId", "", operation.getUniqueId());
            entry.addField("description",
                    "Operation:", operation.getActionOptions().getToolbarName());

            history.addHistoryEntry(entry, true);
        } catch (IOException e) {
            // A failure to write history is printed, and the document is still saved below.
            e.printStackTrace();
        }


        // Each call saves exactly one document into the current destination and uses the current
        // value of markUnselectedDocumentsUnread.
        List<AnnotatedPluginDocument> savedDocuments =
                NewDocumentSaver.saveNewDocuments(null, Arrays.asList(resultDoc), destination, false, markUnselectedDocumentsUnread, new ArrayList<AnnotatedPluginDocument>(), true, progressListener, false);

        if(savedDocuments != null && savedDocuments.size() > 0) {
            // A single input document is expected to give at most one saved document, which is
            // checked only when assertions are enabled.
            assert savedDocuments.size() == 1;

            //only documents whose display is not suppressed are tracked as new documents
            if(!suppressDefaultResultsDisplay)
                newDocuments.add(savedDocuments.get(0));
            
            // Every saved document goes into resultDocuments, while newDocuments leaves out those
            // whose default display was suppressed.
            resultDocuments.add(savedDocuments.get(0));
            AnnotatedPluginDocument newDoc = savedDocuments.get(0);
            return newDoc;
        }
        // When the saver returns nothing, the unsaved input document is returned and neither list
        // is changed.
        return resultDoc;
    }

    public List<AnnotatedPluginDocument> getNewDocuments() {
        return newDocuments;
    }

    public List<AnnotatedPluginDocument> getResultDocuments() {
        return resultDocuments;
    }

    public Element toXML() {
        Element element = new Element("operationCallback");

        // Written as an explicit attribute, because fromXML treats a missing attribute as true.
        element.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");

        if(remoteJobId != null) {
            element.addContent(new Element("remoteJobId").setText(remoteJobId));
        }
        // Both folders are stored only as unique ids, and fromXML looks them up again through
        // PluginUtilities.
        if (destination != null) {
            element.addContent(new Element("destination").setText(destination.getUniqueID()));
        }
        if(originalDatabase != null) {
            element.addContent(new Element("originalDestination").setText(originalDatabase.getUniqueID()));
        }

        element.addContent(IoHelper.mapToXml("subfolderNames", subfolderNames));

        element.addContent(new Element("operation").setText(operation.getUniqueId()));


        // The state is cloned before it is wrapped, because a JDOM element can have only one
        // parent and adding the attached original would fail.
        Element resumeableState = getResumableState();
        if(resumeableState != null) {
            Element wrapper = new Element("resumableState");
            wrapper.addContent((Element)resumeableState.clone());
            element.addContent(wrapper);
        }

        // The selected documents are written as URNs in their original order; findSequenceIndex
        // relies on that order when an old selection is read back.
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            element.addContent(doc.getURN().toXML("selectedDocument"));
        }

        // This wrapper is always written, even when empty, so fromXML can read an empty result
        // list.
        Element resultDocumentUrnsElement = new Element("resultDocumentsUrns");
        for(AnnotatedPluginDocument result : resultDocuments) {
            resultDocumentUrnsElement.addContent(result.getURN().toXML("resultDocumentUrn"));
        }
        element.addContent(resultDocumentUrnsElement);

        if(referenceDocumentUrn != null) {
            element.addContent(referenceDocumentUrn.toXML("referenceDocument"));
        }
        if(options != null) {
            element.addContent(options.valuesToXML("options"));
        }
        // Selection is stored under the element name "selection", the current format that fromXML
        // checks first.
        if (selection != null){
            try {
                element.addContent(selectionToXML(selection, selectedDocuments));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if (remoteService != null) {
            element.addContent(new Element("geneiousRemoteServiceUniqueId").setText(remoteService.getUniqueID()));
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Anything other than the exact text "false", including a missing attribute, gives true.
        markUnselectedDocumentsUnread = !"false".equals(element.getAttributeValue("markUnselectedDocumentsUnread"));

        String operationId = element.getChildText("operation");
        remoteJobId = element.getChildText("remoteJobId");
        // The operation is resolved first because it is needed later to create the options; if it
        // is missing, everything else is abandoned.
        operation = PluginUtilities.getDocumentOperation(operationId);
        if(operation == null) {
            throw new XMLSerializationException("Could not find the document operation " + operationId + ". Check that you have not disabled or uninstalled the plugin.");
        }
        destinationUniqueId = element.getChildText("destination");
        // This may be null if the folder no longer exists; addDocument then tries again using
        // destinationUniqueId.
        destination = findDatabaseById(destinationUniqueId);

        originalDatabase = findDatabaseById(element.getChildText("originalDestination"));
        

        // putAll adds to the existing map, which starts empty in the XML constructor.
        subfolderNames.putAll(IoHelper.mapFromXml(element.getChild("subfolderNames")));
        Element resumeableStateElement = element.getChild("resumableState");
        if(resumeableStateElement != null) {
            // The superclass method is called directly so that the override does not create a new
            // reference document; the URN of the existing one is read further down.
            super.setResumableState((Element) resumeableStateElement.getChildren().get(0));
        }
        // Every selected document has to resolve, or the whole load fails.
        List selectedElements = element.getChildren("selectedDocument");
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(Object o : selectedElements) {
            Element docElement = (Element)o;
            try {
                URN docUrn = URN.fromXML(docElement);
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(docUrn);
                if(document == null) {
                    throw new XMLSerializationException("Could not find one of the selected documents. URN=" + docUrn.toString());
                }
                else {
                    selectedDocuments.add(document);
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e);
            }
        }

        Element resultDocumentsElement = element.getChild("resultDocumentsUrns");
        if(resultDocumentsElement != null) {
            // Result URNs are read in the same way, and any document that cannot be found makes
            // the load fail.
            List<Element> resultElements = (List<Element>) resultDocumentsElement.getChildren();
            for(Element resultElement : resultElements) {
                URN resultDocUrn;
                try {
                    resultDocUrn = URN.fromXML(resultElement);
                } catch(MalformedURNException ex) {
                    throw new XMLSerializationException("Bad URN for result document: " + ex.getMessage(), ex);
                }
                AnnotatedPluginDocument resultDoc = DocumentUtilities.getDocumentByURN(resultDocUrn);
                if(resultDoc == null) {
                    throw new XMLSerializationException("Couldn't find result document with URN=" + resultDocUrn.toString());
                }
                else {
                    resultDocuments.add(resultDoc);
                }
            }
        }


        // Optional, because toXML writes it only when a reference document was created.
        Element refElement = element.getChild("referenceDocument");
        if(refElement != null) {
            try {
                referenceDocumentUrn = URN.fromXML(refElement);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not get the referenced document");
            }
        }
        
        //Current SequenceSelection xml serialisation format
        Element selectionElement = element.getChild("selection");
        // The current format is tried first; the older "SequenceSelection" element is decoded
        // against the selected documents by selectionFromXML.
        if(selectionElement != null) {
            selection = new SequenceSelection(selectionElement);
        }else {//Old SequenceSelection format
            Element oldFormatSelectionElement = element.getChild("SequenceSelection");
            if(oldFormatSelectionElement != null) { 
                selection = selectionFromXML(oldFormatSelectionElement, selectedDocuments);
            }
        }

        // run cannot throw the checked DocumentOperationException, so the exception is carried out
        // of the runnable and thrown again after invokeNowOrWait returns.
        AtomicReference<DocumentOperationException> failure = new AtomicReference<DocumentOperationException>(null);

        // invokeNowOrWait blocks until the runnable has finished, so options are set before the
        // remote service is read below.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    // A fresh Options object is built from the restored selection and documents
                    // first, because valuesFromXML only fills values into an existing object.
                    options = operation.getOptions(selection, selectedDocuments.toArray(new AnnotatedPluginDocument[selectedElements.size()]));
                    Element optionsElement = element.getChild("options");
                    if(optionsElement != null) {
                        options.valuesFromXML(optionsElement);
                    }
                } catch (DocumentOperationException e) {
                    failure.set(e);
                }
            }
        });

        DocumentOperationException e = failure.get();
        if(e != null){
            throw new XMLSerializationException("Could not create options", e);
        }

        String elementText = element.getChildText("geneiousRemoteServiceUniqueId");
        // A missing id means no remote service; an id that cannot be found, or that belongs to a
        // service of another type, fails the load.
        if (elementText == null){
            remoteService = null;
        }else{
            final GeneiousService service = PluginUtilities.getGeneiousService(elementText);
            if(service == null) {
                throw new XMLSerializationException("Could not find the remote service " +elementText + ". Check that you have not disabled or uninstalled the plugin.");
            }
            if((Object) service instanceof GeneiousRemoteService) {
                remoteService = (GeneiousRemoteService) (Object) service;
            }
            else{
                throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService!" +
                    " GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = " + "geneiousRemoteServiceUniqueId" + ", service.getClass().getName() = " + ((Object) service).getClass().getName()); 
            }
        }
    }

    /**
     * Returns null both for an unknown id and for a service that is not writable.
     */
    private WritableDatabaseService findDatabaseById(String id) { 
        GeneiousService service = PluginUtilities.getGeneiousService(id);
        if(service != null && service instanceof WritableDatabaseService) {
            return (WritableDatabaseService) service;
        }
        return null;
    }

    /**
     * Renames the selection's own element to "selection", the name fromXML looks for.
     */
    public static Element selectionToXML(SequenceSelection selection, List<AnnotatedPluginDocument> documents) throws XMLSerializationException {
        return selection.toXML().setName("selection");
    }

    /**
     * Returns the field as an int, or 0 when it is not an Integer; with assertions enabled, that
     * case fails the assertion instead.
     */
    private static int getIntField(AnnotatedPluginDocument document, DocumentField field) {
        Object obj = document.getFieldValue(field);
        if(obj instanceof Integer) {
            return (Integer)obj;
        }
        assert(false);
        return 0;
    }

    /**
     * Turns a flat sequence index taken across all documents into a SequenceIndex by walking the
     * documents in order and keeping separate running counts for single sequences and alignments,
     * each split by nucleotide and amino acid; null means no document covers the index.
     */
    private static SequenceSelection.SequenceIndex findSequenceIndex(int sequenceIndex, List<AnnotatedPluginDocument> documents) throws XMLSerializationException {
        int aminoAcids = 0;
        int nucleotides = 0;
        int aminoAcidsInAlignments = 0;
        int nucleotidesInAlignments = 0;

        for(AnnotatedPluginDocument document : documents) {
            if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceType type = NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                // Post-increment: i is the count of this type before this document, while the sum
                // tested next already includes it.
                int i = type == SequenceType.NUCLEOTIDE ? nucleotides++ : aminoAcids++;
                // A single sequence matches only when the running total after counting it equals
                // the flat index; for example, a first document that is a nucleotide sequence with
                // flat index 1 gives SequenceIndex(0, NUCLEOTIDE, Sequence).
                if(aminoAcids + nucleotides + aminoAcidsInAlignments + nucleotidesInAlignments == sequenceIndex) {
                    return new SequenceSelection.SequenceIndex(i, type, SequenceSelection.SequenceDocumentType.Sequence);
                }
                
            }

            // Lists and alignments add their sequence counts in one step; a list is reported as
            // the Sequence kind and an alignment as the Alignment kind.
            boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass());
            boolean isSequenceListDocument = SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
            if(isAlignment || isSequenceListDocument) {
                SequenceSelection.SequenceDocumentType type = isAlignment ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;
                int nucleotideSequences = getIntField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                int aminoAcidSequences = getIntField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                if(nucleotideSequences > 0) {
                    // The local index is the flat index minus the running count of the other
                    // sequence type in the same kind of document; for example, a list of 3
                    // nucleotide sequences and flat index 2 gives 2 - 0 = 2.
                    if(aminoAcids + nucleotides + aminoAcidsInAlignments + nucleotidesInAlignments + nucleotideSequences > sequenceIndex) {
                        return (isAlignment ? new SequenceSelection.SequenceIndex(sequenceIndex -
                                aminoAcidsInAlignments, SequenceType.NUCLEOTIDE, type) :
                                new SequenceSelection.SequenceIndex(sequenceIndex - aminoAcids, SequenceType.NUCLEOTIDE, type));
                    }
                    // With no match in this document, its sequences are added to the matching
                    // running count so that the next document starts after them.
                    if(isAlignment) {
                        nucleotidesInAlignments += nucleotideSequences;
                    }
                    else {
                        nucleotides += nucleotideSequences;
                    }
                }
                if(aminoAcidSequences > 0) {
                    if(aminoAcids + nucleotides + aminoAcidsInAlignments + nucleotidesInAlignments + aminoAcidSequences > sequenceIndex) {
                        return isAlignment ? new SequenceSelection.SequenceIndex(sequenceIndex - nucleotidesInAlignments,
                                SequenceType.AMINO_ACID, type) : new SequenceSelection.SequenceIndex(sequenceIndex
                                - nucleotides, SequenceType.AMINO_ACID, type);
                    }
                    if(isAlignment) {
                        aminoAcidsInAlignments += aminoAcidSequences;
                    }
                    else {
                        aminoAcids += aminoAcidSequences;
                    }
                }
            }
            
        }
        // Every document was passed without covering the index, which callers in selectionFromXML
        // turn into an XMLSerializationException.
        return null;
    }

    /**
     * Reads the old selection format, which refers to sequences by flat index; it is either one
     * annotation on exactly one sequence, or a list of intervals, each with its own sequence
     * index.
     */
    public static SequenceSelection selectionFromXML(Element element, List<AnnotatedPluginDocument> documents)  throws XMLSerializationException {
        Element annotationElement = element.getChild("annotation");
        if(annotationElement != null) {
            SequenceAnnotation annotation = (SequenceAnnotation)XMLSerializer.classFromXML(annotationElement, SequenceAnnotation.class);
            List selectedSequenceElements = element.getChildren("selectedSequence");
            // For example, zero or two "selectedSequence" children both throw here.
            if(selectedSequenceElements.size() != 1) {
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }
            // The index text is parsed as an int, so text that is not a number throws
            // NumberFormatException, not XMLSerializationException.
            SequenceSelection.SequenceIndex seqIndex = findSequenceIndex(Integer.parseInt(((Element)selectedSequenceElements.get(0)).getText()), documents);
            if(seqIndex != null) {
                return new SequenceSelection(seqIndex, annotation);
            }
            throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
        }
        else {
            // With no "selectionInterval" children, the result is a selection with an empty
            // interval list.
            List intervalElements = element.getChildren("selectionInterval");
            List<SequenceSelection.SelectionInterval> selectionIntervalList = new ArrayList<SequenceSelection.SelectionInterval>();
            for(Object o : intervalElements) {
                Element intervalElement = (Element)o;
                // Each interval is resolved separately, and one interval that cannot be resolved
                // fails the whole selection.
                Interval interval = (Interval)XMLSerializer.classFromXML(intervalElement.getChild("interval"), Interval.class);
                SequenceSelection.SequenceIndex seqIndex = findSequenceIndex(Integer.parseInt(intervalElement.getChildText("sequenceIndex")), documents);
                if(seqIndex != null) {
                    selectionIntervalList.add(new SequenceSelection.SelectionInterval(seqIndex, interval));
                }
                else {
                    throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
                }
            }
            return new SequenceSelection(selectionIntervalList);
        }


    }

    /**
     * Goes through the real names of the folders that setSubFolder created and removes each one
     * that exists and holds no documents; it needs originalDatabase to be set.
     */
    public void removeEmptySubfolders() {
        for(String subfolderName : subfolderNames.values()) {
            WritableDatabaseService child = originalDatabase.getChildService(subfolderName);
            if(child != null) {
                if(child.getDocumentCount(true) == 0) {
                    try {
                        // A failed removal is ignored and the loop goes on with the next folder.
                        originalDatabase.removeChildFolder(subfolderName);
                    } catch(DatabaseServiceException e) {
                        //couldn't remove folder!
                    }
                }
            }
        }
    }

    /**
     * Associates a Geneious remote service and a remote job id with the current operation.
     * If a different service is already set, an IllegalArgumentException is thrown.
     *
     * @param remoteService the Geneious remote service running this remote job
     * @param remoteJobId a remote job id
     */
    @Override
    public void setRemoteJobId(GeneiousService remoteService, String remoteJobId){
        // Checks the service before storing anything, so a failed check leaves both fields as they
        // were.
        GeneiousRemoteService rs = (GeneiousRemoteService) (Object) remoteService;
        // Setting the same service again, matched by unique id, is allowed; only a change to a
        // different service throws.
        checkRemoteService(rs);
        this.remoteService = rs;
        // The stored id is the combined form from RemoteJobIds, which is also the form written to
        // XML.
        this.remoteJobId = RemoteJobIds.createJobId(rs, remoteJobId);
    }

    public String getRemoteJobId() {
        return remoteJobId;
    }

    public GeneiousRemoteService getRemoteService() {
        return remoteService;
    }

    /**
     * The first service is always accepted while none is set; after that, only a service with the
     * same unique id passes.
     */
    private void checkRemoteService(GeneiousRemoteService remoteService) throws IllegalArgumentException {
        if (this.remoteService != null && !this.remoteService.getUniqueID().equals(remoteService.getUniqueID())) {
            throw new IllegalArgumentException("Tried to set different GeneiousRemoteService! Current = "+ this.remoteService.getUniqueID() +
                ", new = " + remoteService.getUniqueID());
        }
    }
}
