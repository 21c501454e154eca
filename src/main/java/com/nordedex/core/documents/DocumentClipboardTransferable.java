/*
 * Packages a list of annotated documents for the clipboard and carries out the paste that follows,
 * either copying the documents into a writable database or moving them out of their source list.
 * For documentListFlavor the transferable hands back itself, and getTransferData also answers the
 * string flavour with the list as pretty-printed XML. setMoving marks every document as being
 * moved and needs a source list. startImport schedules a task that collects destination names,
 * resolves clashes by the duplicate-name policy, possibly after asking the user, copies or saves
 * the documents, then ends the move and marks the transferable finished.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.PrioritizedTask;
import unnamed.TaskScheduler;

/**
 * This is a wrapper to package up a list of documents as a data flavour for transferrance
 * over the clipboard.
 *
 * <p>
 * There are two data flavours supported
 * </p>
 *
 * 1. {@link #documentListFlavor} - the AnnotatedDocumentList itself.
 * 2. {@link DataFlavor#stringFlavor} - the document list serialised as XML.
 */
public class DocumentClipboardTransferable implements ClipboardOwner, Transferable {

    /**
     * The flavour is keyed to the AnnotatedDocumentList class, but requests for it are answered
     * with this transferable.
     */
    public static final DataFlavor documentListFlavor = new DataFlavor(AnnotatedDocumentList.class, "AnnotatedDocumentList");
    /**
     * Document list the documents come from. It is null unless the four-argument constructor was
     * used, it is required before setMoving(true), and the import task clears it.
     */
    AnnotatedDocumentList source;
    /**
     * Mirrored onto every document through setBeingMoved. It also decides whether an import
     * removes the saved documents from source.
     */
    boolean moving;
    /**
     * May be replaced by a new DocumentCache in getTransferData, and is set to null after an
     * import while enabled.
     */
    AnnotatedDocumentList documents;
    private final String label;
    private final Component component; // The component that the transferrable was copied from.
    private DataFlavor[] flavors;
    /**
     * Set by the import task once it ends. From then on setMoving returns at once.
     */
    boolean finished = false;
    private boolean enabled = true;
    /**
     * Makes the memory check in getTransferData run only on the first request for
     * documentListFlavor.
     */
    private boolean copyMade = false;

    public DocumentClipboardTransferable(AnnotatedDocumentList documents, String label, Component component) {
        this.documents = documents;
        this.label = label;
        this.component = component;
        // Only the document-list flavour is offered, so isDataFlavorSupported returns false for
        // stringFlavor even though getTransferData can produce it.
        flavors = new DataFlavor[] {documentListFlavor};
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Calling this indicates that you intend to move this list from it's source
     */
    public void setMoving(boolean moving) {
        // After an import has finished the move state is frozen, which is why the import task
        // calls setMoving(false) before it sets finished.
        if(this.finished) {
            return;
        }

        // Only starting a move needs a source. Turning moving off is allowed without one.
        if(moving && source == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }

        // A repeated call with the same value skips the loop over every document.
        if(this.moving == moving) {
            return;
        }

        this.moving = moving;

        for (AnnotatedDocument document : documents) {
            ((AnnotatedDocument) document).setBeingMoved(moving);
        }

    }

	public String getLabel() {
	    return label;
	}

	public DocumentClipboardTransferable(AnnotatedDocumentList source, AnnotatedDocumentList documents, String label, Component component) {
	    this(documents, label, component);
	    // Supplying a source is what allows setMoving(true) and lets a finished move remove the
	    // documents from it.
	    this.source = source;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor supportedFlavor : flavors) {
            if(flavor.equals(supportedFlavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(documentListFlavor)) {
            if (!copyMade) {
                copyMade = true;
                long size = 0;
                // The estimate is three times each document's reported size, so documents of size
                // 1000 and 500 give 4500. Every document must be an
                // AnnotatedDocumentImplementation. If EdtUtilities.exceedsMemoryLimit reports the
                // estimate, documents is replaced by a new DocumentCache.
                for (AnnotatedDocument document : documents) {
                    size += ((AnnotatedDocumentImplementation)document).getSize()*3L;
                }
                if (EdtUtilities.exceedsMemoryLimit(size, "copy these documents")){
                    documents = new DocumentCache();
                }
            }
            // The receiver gets this transferable, which gives it startImport and the move state
            // as well as the list.
            return this;
        } else if(flavor.equals(DataFlavor.stringFlavor)) {
            // The XML is rebuilt from the current documents on each call and indented by
            // Format.getPrettyFormat.
            Element rootElem = DocumentXml.documentListToXml(documents);
            Document doc = new Document(rootElem);
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            return outputter.outputString(doc);
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public String toString() {
        return "DocumentListFlavour: " + documents.size();
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Losing the clipboard cancels any pending move, so the documents stop counting as being
        // moved.
        setMoving(false);

        // Locality is judged by the first document alone. Only local documents are reported by
        // name to DocumentTransferHandler.
        if (!isLocal()) {
            return;
        }

        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getDocumentNames());

    }

    //helper to import this to a remote or local database
    public PrioritizedTask startImport(final WritableDatabaseService database, final DocumentImporter.DuplicateNamePolicy duplicatePolicy) {
        PrioritizedTask task = new PrioritizedTask(database.getName(), "Importing", PrioritizedTask.TaskPriority.NORMAL) {
            protected Result execute() {

                // The cleanup below runs after any result of doImport, CANCELLED included.
                Result result = doImport();
                // Must come before finished is set, because setMoving ignores every call once
                // finished is true.
                setMoving(false); //make sure we stop the document from considering itself part of a copy operation

                finished = true;
                source = null;
                // Only an enabled transferable drops its document list here. A disabled one keeps
                // it.
                if (isEnabled()) {
                    documents = null;
                }
                return result;
            }

            protected Result doImport() {
                //import the document
                String msg = moving ? "Moving documents" : "Copying documents";

                // The frame's cancel button, relabelled Stop, is polled through isCanceled
                // throughout the import.
                ProgressFrame progressFrame = new ProgressFrame(msg, msg, 1000, false);
                progressFrame.setCancelButtonLabel("Stop");

                //if we're moving, and the source is a saver that accepts the destination database
                //then let the saver deal with it
                DatabaseDocumentSaver saver = null;

                // The saver is used only on the move path below, and only if it also accepts the
                // destination database.
                if (source instanceof DatabaseDocumentSaver) {
                    saver = (DatabaseDocumentSaver) source;
                }

                // Maps each name found in the destination to its document. Under the noAction
                // policy it stays empty, so no clash is detected.
                final Map<String, AnnotatedPluginDocument> nameToDocument = new HashMap<String, AnnotatedPluginDocument>();
                //find all the duplicate names in the other database
                if (duplicatePolicy != DocumentImporter.DuplicateNamePolicy.noAction) {
                    try {
                        // Browses the whole destination. Cancelling aborts the import, while any
                        // other failure is reported and the import continues with whatever names
                        // were collected.
                        database.retrieve(Query.Factory
                                .createBrowseQuery(), new MapCollectingCallback(this, progressFrame, nameToDocument), new URN[0]);
                    } catch (DatabaseServiceException e) {
                        if(e instanceof DocumentRetrievalCanceledException){
                            return CANCELLED;
                        }
                        ErrorReporter.reportError(e);
                    }
                }
                //also remove any duplicates from the source set
                Set<String> hashedNames = new HashSet<String>();

                // A name that occurs twice in the pasted list is dropped from nameToDocument at
                // its second occurrence. For example, pasting A, A, B into a destination holding A
                // and B leaves only B counted as a clash.
                for (AnnotatedDocument document : documents) {
                    if (hashedNames.contains(document.getName())) {
                        nameToDocument.remove(document.getName());
                    } else {
                        hashedNames.add(document.getName());
                    }
                }

                final int documentCount = documents.size();
                // Held in an AtomicReference so the prompt Runnable can store the answer, and
                // later documents can see an earlier alwaysReplace.
                final AtomicReference<ReplacePolicy> replacePolicyForAllDocuments = new AtomicReference<ReplacePolicy>(null);

                // Move path: the saver writes the documents, and this loop only decides which
                // clashing documents replace existing ones and which stay in the source.
                if (moving && saver != null && saver.accepts(database)) {
                    //prune the list of name clashes, then let the saver deal with the rest

                    AnnotatedDocumentList retainedDocuments = new DocumentCache();
                    List<AnnotatedPluginDocument> documentsToBeDeleted = new ArrayList<AnnotatedPluginDocument>();
                    for (int i = 0; i < documentCount; i++) {

                        AnnotatedDocument originalDocument = documents.getDocument(i);

                        AnnotatedPluginDocument existing = null;
                        if (nameToDocument.containsKey(originalDocument.getName())) {
                            existing = nameToDocument.get(originalDocument.getName());
                            // A browse result that is the very document being moved is not counted
                            // as a clash.
                            if (existing == originalDocument) {
                                existing = null;
                            }
                        }

                        if (duplicatePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existing != null) {
                            // Once alwaysReplace is chosen, no further prompts appear. A replace
                            // or dontReplace answer covers only the current document, so the next
                            // clash prompts again.
                            if (replacePolicyForAllDocuments.get() != ReplacePolicy.alwaysReplace) {
                                // want to know if the user is about to duplicate a document

                                ThreadUtilities.invokeNowOrWait(new Runnable() {
                                    public void run() {
                                        // invokeNowOrWait returns only after the dialog has been
                                        // answered, so the switch below reads a set value. Replace
                                        // All is offered only when more than one document is
                                        // pasted.
                                        replacePolicyForAllDocuments.set(promptForReplace(null, originalDocument.getName(), DocumentClipboardTransferable.this.documents.size() > 1));
                                    }
                                });
                                switch (replacePolicyForAllDocuments.get()) {
                                    // Cancelling completes the frame and abandons the whole paste
                                    // before any document is removed or saved.
                                    case cancel:
                                        progressFrame.setComplete();
                                        markCanceled();
                                        return CANCELLED;
                                }
                            }

                            // A replacing document queues the existing one for deletion and goes
                            // on to the saver. Otherwise it is kept in retainedDocuments and left
                            // out of the move.
                            switch (replacePolicyForAllDocuments.get()) {
                                case replace:
                                case alwaysReplace:
                                    documentsToBeDeleted.add(existing);
                                    continue;
                            }

                            //name clash not replaced so the document stays where it is
                            retainedDocuments.add(originalDocument);

                        }
                    }


                    // Existing documents are removed before the save. A failed removal is reported
                    // and the loop goes on, but Stop ends it.
                    for (AnnotatedPluginDocument document : documentsToBeDeleted) {
                        try {
                            database.removeDocument(document, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            ErrorReporter.reportError("Failed to replace document", e);
                        }
                        if (progressFrame.isCanceled()) {
                            markCanceled();
                            return CANCELLED;
                        }
                    }

                    // The saver receives every pasted document except those held back, so
                    // documents without a clash always go.
                    AnnotatedDocumentList finalSet = new DocumentCache();
                    finalSet.addAll(documents);
                    finalSet.removeAll(retainedDocuments);

                    try {
                        // A save failure is reported, and the task still returns COMPLETED unless
                        // the frame was cancelled.
                        saver.save(finalSet, database, progressFrame);
                    } catch (DatabaseServiceException e) {
                        ErrorReporter.reportError("Failed to update Local Documents", e);
                    }

                    if (progressFrame.isCanceled()) {
                        markCanceled();
                        return CANCELLED;
                    }
                    progressFrame.setComplete();
                    return COMPLETED;
                }
                // Copy path, used for copies and for moves the saver cannot take. The first loop
                // sorts documents into skip, replace or save, and the second does the work in list
                // order.
                Set<AnnotatedDocument> documentsNotToImport = new HashSet<AnnotatedDocument>();
                Map<AnnotatedDocument, AnnotatedPluginDocument> documentsToReplace = new HashMap<AnnotatedDocument, AnnotatedPluginDocument>();
                Set<AnnotatedDocument> documentsToSave = new HashSet<AnnotatedDocument>();
                boolean savedNecessary = false;
                try {
                    for (int i = 0; i < documentCount; i++) {
                        final AnnotatedDocument document = documents.getDocument(i);
                        AnnotatedPluginDocument existingDocument = null;
                        if (nameToDocument.containsKey(document.getName())) {
                            existingDocument = nameToDocument.get(document.getName());
                        }

                        if (duplicatePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existingDocument != null) {
                            if (replacePolicyForAllDocuments.get() != ReplacePolicy.alwaysReplace) {
                                // want to know if the user is about to duplicate a document

                                ThreadUtilities.invokeNowOrWait(new Runnable() {
                                    public void run() {
                                        replacePolicyForAllDocuments.set(promptForReplace(null, document.getName(), DocumentClipboardTransferable.this.documents.size() > 1));
                                    }
                                });
                                switch (replacePolicyForAllDocuments.get()) {
                                    case cancel:
                                        progressFrame.setComplete();
                                        markCanceled();
                                        return CANCELLED;
                                }
                            }

                            // dontReplace skips the document entirely. replace and alwaysReplace
                            // record the existing document for deletion and fall through to
                            // documentsToSave.
                            switch (replacePolicyForAllDocuments.get()) {
                                case dontReplace:
                                    documentsNotToImport.add(document);
                                    continue;
                                case replace:
                                case alwaysReplace:
                                    documentsToReplace.put(document, existingDocument);
                            }

                        }
                        documentsToSave.add(document);
                    }

                    // One subtask per pasted document, skipped ones included, so progress covers
                    // the whole list.
                    CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, documentCount);

                    for (int i = 0; i < documentCount; i++) {
                        progressListener.beginSubtask("Copying document " + (i + 1) + " of " + documentCount);
                        // Cancel is checked before each document, after each removal and after
                        // each copy.
                        if (progressListener.isCanceled()) {
                            markCanceled();
                            return CANCELLED;
                        }
                        final AnnotatedDocument document = documents.getDocument(i);
                        if (documentsNotToImport.contains(document)) {
                            continue;
                        }

                        if (documentsToReplace.containsKey(document)) {
                            //do the replacement
                            database.removeDocument(documentsToReplace.get(document), progressListener);
                            if (progressListener.isCanceled()) {
                                markCanceled();
                                return CANCELLED;
                            }
                        }

                        String newName = null;
                        // Example: a clash on Seq first tries Seq Copy. If that is taken it
                        // becomes Seq Copy 2, then Seq Copy 3, with the last word stripped before
                        // each further number.
                        if (nameToDocument.containsKey(document.getName())) {
                            //create a name that's not already taken
                            int copyNum = 2;
                            newName = document.getName() + " Copy";
                            while (nameToDocument.containsKey(newName)) {

                                if (copyNum != 2) {
                                    newName = newName.substring(0, newName.lastIndexOf(' '));
                                }
                                newName = newName + " " + copyNum;
                                copyNum++;
                            }
                        }
                        // The copy is added under the document's own name, and any new name is
                        // applied afterwards through setName and save.
                        AnnotatedPluginDocument database1 = database.addDocumentCopy(document, progressListener);
                        if (progressListener.isCanceled()) {
                            markCanceled();
                            return CANCELLED;
                        }
                        // Only giveUniqueName renames. Under promptAndReplace, a replaced clash
                        // still computes newName but the copy keeps its original name.
                        if (duplicatePolicy == DocumentImporter.DuplicateNamePolicy.giveUniqueName && newName != null) {
                            database1.setName(newName);
                            database1.save();
                        }
                    }

                    if (isCancelRequested()) {
                        markCanceled();
                        return CANCELLED;
                    }
                    // Reached only when every document was handled without exception or cancel. It
                    // gates removal from source.
                    savedNecessary = true;
                } catch (DatabaseServiceException e) {
                    // A failure that follows a Stop counts as a cancel. Otherwise the error is
                    // reported and COMPLETED is returned with nothing removed from source.
                    if (progressFrame.isCanceled()) {
                        markCanceled();
                        return CANCELLED;
                    }
                    ErrorReporter.reportError("Failed to import documents", e);
                }
                progressFrame.setComplete();
                // A move on this path removes from source exactly the documents in
                // documentsToSave, leaving those the user chose not to replace.
                if (moving && savedNecessary) {
                    source.removeAll(documentsToSave);
                }
                return COMPLETED;
            }
        };

        // The task is started at once and also returned to the caller.
        TaskScheduler.runImmediately(task);

        return task;
    }

    public boolean isSameDatabase(WritableDatabaseService database) {
        //check to see if this is from the same database.
        for (AnnotatedDocument document : documents) {
            DatabaseService certainDatabase = document.getDatabase();
            // Every document must come from a writable database, and an empty list counts as the
            // same database.
            if(!(certainDatabase instanceof WritableDatabaseService)) {
                return false;
            }

            WritableDatabaseService originalDatabase = (WritableDatabaseService)certainDatabase;
            // Two local databases count as the same without comparing IDs. If either one is not
            // local, their root unique IDs must be equal.
            if((!originalDatabase.isLocal() || !database.isLocal()) &&
                !originalDatabase.getDatabaseRoot().getUniqueID().equals(database.getDatabaseRoot().getUniqueID())) {

                return false;

            }
        }

        return true;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String[] getDocumentNames() {
        // Names follow list order. lostOwnership uses them to report which documents left the
        // clipboard.
        String[] names = new String[documents.size()];
        for (int i = 0; i < documents.size(); i++) {
            names[i] = documents.get(i).getName();
        }
        return names;
    }

    public boolean isLocal() {
        return documents.get(0).isInLocalRepository();
    }



    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean isEmpty() {
        return documents.size() == 0;
    }


    /**
     * Answer from promptForReplace. Only alwaysReplace carries over to later clashes, and cancel
     * abandons the paste.
     */
    enum ReplacePolicy {
        replace,
        dontReplace,
        alwaysReplace,
        cancel
    }

    static ReplacePolicy promptForReplace(Component owner, String name, boolean manyDocuments) {
        // More than one document adds Cancel and a Replace All button, while a single document
        // gets only Yes and No.
        Dialogs.DialogAction[] actions = manyDocuments ? Dialogs.YES_NO_CANCEL : Dialogs.YES_NO;
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions, "Replace?", owner, Dialogs.DialogIcon.WARNING);
        final AtomicBoolean selected = new AtomicBoolean(false);
        // Records its use in an AtomicBoolean and disposes the dialog window, found as the parent
        // of the button's root pane.
        JButton replaceAll = new JButton(new AbstractAction("Replace All") {
            public void actionPerformed(ActionEvent e) {
                selected.set(true);
                Window window = (Window)((AbstractButton)e.getSource()).getRootPane().getParent();
                window.dispose();
            }
        });
        JPanel replaceAllPanel = new JPanel(new FlowLayout());
        replaceAllPanel.add(replaceAll);
        // The panel is sized to the button plus 10 pixels in each direction.
        replaceAllPanel.setPreferredSize(new Dimension(replaceAll.getPreferredSize().width + 10, replaceAll.getPreferredSize().height + 10));

        StringBuilder message = new StringBuilder();
        message.append("This destination already contains a document with the name \"");
        message.append(name).append("\".<br> The existing document cannot be recovered if you choose to ");
        message.append("replace it.<br><br>");
        message.append("Do you wish to replace?");

        Object o = Dialogs.showDialog(options, message.toString(), manyDocuments ? replaceAllPanel : null);
        // The Replace All flag is tested after YES and NO but before CANCEL, so a dialog closed by
        // that button yields alwaysReplace whenever its result is neither YES nor NO. Any result
        // left unmatched throws IllegalStateException.
        if(o.equals(Dialogs.NO)) {
            return ReplacePolicy.dontReplace;
        }
        else if(o.equals(Dialogs.YES)) {
            return ReplacePolicy.replace;
        }
        else if (selected.get()) {
            return ReplacePolicy.alwaysReplace;
        }
        else if (o.equals(Dialogs.CANCEL)) {
            return ReplacePolicy.cancel;
        } else {
            throw new IllegalStateException("Dialogs returned funny result: " + o);
        }
    }
}
