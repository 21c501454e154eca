/*
 * Carries a selection of documents through the clipboard or drag and drop, and imports it into a
 * writable database service as a copy or as a move. The selection gives itself out as the
 * list-flavor data, or gives the documents out as pretty-printed XML text. While a move is
 * pending, setMove marks each document for deletion; lostOwnership and the end of a transfer clear
 * that mark again. transferDocuments runs a task that reads the destination's names, asks the user
 * about each clash, then either lets the source move the documents or copies them one by one.
 * After a successful copy-based move it removes the originals from the source list.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.TaskRunner;
import unnamed.Task;

public class DocumentListSelection implements ClipboardOwner, Transferable {

    /**
     * The only flavor besides plain text that getTransferData answers; it yields this selection
     * object itself rather than the document list.
     */
    public static final DataFlavor DOCUMENT_LIST_FLAVOR = new DataFlavor(DocumentList.class, "AnnotatedDocumentList");

    /**
     * List the documents came from; null when the shorter constructor is used, which rules out a
     * move, and cleared once a transfer has run.
     */
    private DocumentList sourceDocumentList;
    private boolean isMove;
    /**
     * Documents being carried; replaced by a new MemoryDocumentList if the low-memory prompt
     * returns true, and set to null after a drag-and-drop transfer.
     */
    private DocumentList documentList;
    private final String sourceUniqueIdentifier;
    private final Component sourceComponent;

    private DataFlavor[] flavors;

    /**
     * Set once a transfer task finishes; after that setMove does nothing.
     */
    private boolean transferred = false;
    private boolean isDragNDrop = true;
    /**
     * Makes the low-memory prompt appear at most once per selection, however often the list flavor
     * is requested.
     */
    private boolean promptedAboutLowMemory = false;

    public DocumentListSelection(DocumentList documentList, String sourceUniqueIdentifier, Component sourceComponent) {
        this.documentList = documentList;
        this.sourceUniqueIdentifier = sourceUniqueIdentifier;
        this.sourceComponent = sourceComponent;
        flavors = new DataFlavor[] {DOCUMENT_LIST_FLAVOR };
    }

    public DocumentListSelection(DocumentList sourceDocumentList, DocumentList documentList,
                                 String sourceUniqueIdentifier, Component sourceComponent) {
        this(documentList, sourceUniqueIdentifier, sourceComponent);
        this.sourceDocumentList = sourceDocumentList;
    }

    public Component getSourceComponent() {
        return sourceComponent;
    }

    /**
     * Switches between move and copy by setting the deletion mark on each document; it is ignored
     * once transferred, rejects a move when there is no source list, and skips the loop when the
     * mode is unchanged.
     */
    public void setMove(boolean move) {
        if(transferred) {
            return;
        }
        if(move && sourceDocumentList == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        if(isMove == move) {
            return;
        }
        isMove = move;
        for(AnnotatedDocument document : documentList) {
            document.setMarkedForDeletion(isMove);
        }
    }

    public String getSourceUniqueIdentifier() {
        return sourceUniqueIdentifier;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor flavour : flavors) {
            if (flavor.equals(flavour)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers the list flavor with this object and the string flavor with XML built by
     * DocumentSerializer; any other flavor throws UnsupportedFlavorException.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(DOCUMENT_LIST_FLAVOR)) {
            if(!promptedAboutLowMemory) {
                promptedAboutLowMemory = true;
                // rough estimate of the memory needed for the copy
                long estimatedSize = 0;
                for(AnnotatedDocument document : documentList) {
                    // The estimate is three times the summed sizes: documents of sizes 10 and 20
                    // give 90, which is passed to the memory prompt.
                    estimatedSize += document.getSize() * 3;
                }
                if(com.nordedex.utilities.Utils.promptAboutInsufficientMemory(estimatedSize, "copy these documents")) {
                    documentList = new MemoryDocumentList();
                }


            }
            return this;
        }

        if (flavor.equals(DataFlavor.stringFlavor)) {
            Element documentsElement = DocumentSerializer.convertToXML(documentList);
            Document doc = new Document(documentsElement);
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            return outputter.outputString(doc);
        }

        throw new UnsupportedFlavorException(flavor);
    }

    public String toString() {
        return "DocumentListFlavour: "+documentList.size();
    }


    /**
     * When another owner takes the clipboard, a pending move is turned back into a copy, and for
     * documents in the local repository the transfer handler is given their URNs.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        setMove(false);
        // Only the first document is checked, so the whole selection is taken to share its
        // location.
        if(!isFromLocalDatabase()) {
            return;
        }
        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getAnnotatedDocumentUrns());
    }

    /**
     * @param destination The service to import the documents into
     * @param duplicateNamePolicy Tells what to do with duplicate names
     */
    public Task transferDocuments(final WritableDatabaseService destination, final DocumentImporter.DuplicateNamePolicy duplicateNamePolicy) {
        Task task = new Task(destination.getName(), "Importing", Task.HIGH) {
            protected TaskResult performTask() {
                TaskResult taskResult = performTaskDo();
                // setMove(false) must run before transferred is set, because setMove returns early
                // once transferred is true and the deletion marks would stay on.
                setMove(false);
                transferred = true;
                sourceDocumentList = null;
                // A drag-and-drop selection drops its documents after one transfer; any other
                // selection keeps its list for later calls.
                if(isDragNDrop()) {
                    documentList = null;
                }
                return taskResult;
            }

            protected TaskResult performTaskDo() {
                final String dialogTitle = isMove ? "Moving documents" : "Copying documents";
                final ProgressFrame progress = new ProgressFrame(dialogTitle, dialogTitle, 1000L, false);
                progress.setCancelButtonLabel("Stop");

                TransferableDocumentList source = null;
                // Only a TransferableDocumentList source can perform its own move; otherwise
                // source stays null and the copy path below is used, even for a move.
                if(sourceDocumentList instanceof TransferableDocumentList) {
                    source = (TransferableDocumentList)sourceDocumentList;
                }
                // Maps each name found exactly once in the destination to that document; names are
                // collected only when the policy is not noAction, so under noAction no clash is
                // ever seen.
                final Map<String, AnnotatedPluginDocument> existingNames = new HashMap<String, AnnotatedPluginDocument>();

                if(duplicateNamePolicy != DocumentImporter.DuplicateNamePolicy.noAction) {
                    try {
                        destination.retrieve(Query.Factory.createBrowseQuery(), new RetrieveCallback() {
                            List<String> dontPromptToReplaceNames = new ArrayList<String>();

                            protected boolean _isCanceled() {
                                return progress.isCanceled();
                            }

                            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                                throw new UnsupportedOperationException("Can't add a PluginDocument");
                            }

                            // A name seen a second time is dropped from existingNames and
                            // remembered, so later sightings are ignored as well. A name held by
                            // two or more destination documents is therefore never prompted for or
                            // renamed. For destination names A, A, A and B the map ends holding
                            // only B.
                            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                                if(existingNames.containsKey(document.getName())) {
                                    dontPromptToReplaceNames.add(document.getName());
                                    existingNames.remove(document.getName());
                                }else if(!dontPromptToReplaceNames.contains(document.getName())){
                                    existingNames.put(document.getName(), document);
                                }
                            }
                        }, new URN[0]);
                    } catch (DatabaseServiceException e) {
                        // A cancelled retrieval ends the task as interrupted; any other failure is
                        // reported and the transfer goes on with whatever names were collected.
                        if(e instanceof DocumentRetrievalCanceledException) {
                            return INTERRUPTED;
                        }
                        ErrorUtilities.handleException(e); // can't really handle here.
                    }
                }

                // check the duplicate names within the selection.
                Set<String> dragAwayCSSNames = new HashSet<String>();
                // A name that occurs more than once within the selection is also taken out of
                // existingNames, so those documents are copied without a prompt or a rename.
                for(AnnotatedDocument document : documentList) {
                    if(dragAwayCSSNames.contains(document.getName())) {
                        existingNames.remove(document.getName());
                    }else{
                        dragAwayCSSNames.add(document.getName());
                    }
                }
                int size = documentList.size();
                // Held in an AtomicReference because the dialog's answer is set from the Runnable
                // passed to invokeNowOrWait; once it is alwaysReplace, no further dialog is shown.
                final AtomicReference<ReplacePolicy> lastReplacePolicy = new AtomicReference<ReplacePolicy>(null);
                // Move path: the source moves the documents itself, after the clashing destination
                // documents chosen for replacement have been removed.
                if(isMove && source != null && source.supportsMovingTo(destination)) {
                    MemoryDocumentList skip = new MemoryDocumentList();
                    // delete duplicates to be replaced, and also duplicate ourselves.
                    List<AnnotatedPluginDocument> forCleanup = new ArrayList<AnnotatedPluginDocument>();
                    for(int i = 0; i < size; i++) {
                        AnnotatedDocument document = documentList.getDocument(i);
                        AnnotatedPluginDocument oldDocument = null;
                        if(existingNames.containsKey(document.getName())) {
                            oldDocument = existingNames.get(document.getName());
                            // A destination document that is the very object being moved is not
                            // counted as a clash with itself.
                            if(oldDocument == document) {
                                oldDocument = null;
                            }
                        }
                        if(duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && oldDocument != null) {
                            if(lastReplacePolicy.get() != ReplacePolicy.alwaysReplace) {
                                ThreadUtilities.invokeNowOrWait(new Runnable() {
                                    public void run() {
                                        // The third argument is true only for selections of more
                                        // than one document, which adds Replace All and Cancel to
                                        // the dialog.
                                        lastReplacePolicy.set(showReplaceDialog(null, document.getName(), documentList.size() > 1));
                                    }
                                });

                                // Cancel stops the task before anything in the destination has
                                // been removed or moved.
                                if(lastReplacePolicy.get() == ReplacePolicy.cancel) {
                                    progress.setComplete();
                                    interrupt();
                                    return INTERRUPTED;
                                }
                            }

                            // Replace queues the destination's document for removal; Don't Replace
                            // keeps the selected document out of the move.
                            if(lastReplacePolicy.get() == ReplacePolicy.replace || lastReplacePolicy.get() == ReplacePolicy.alwaysReplace) {
                                forCleanup.add(oldDocument);
                            }else{
                                skip.add(document);
                            }
                        }
                    }

                    // Removal failures are shown but do not stop the move; the cancel check after
                    // each removal is the only early exit from this loop.
                    for(AnnotatedPluginDocument document : forCleanup) {
                        try {
                            destination.removeDocument(document, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            ErrorUtilities.displayExceptionMessage("Failed to replace document", e);
                        }
                        if(progress.isCanceled()) {
                            interrupt();
                            return INTERRUPTED;
                        }
                    }

                    // documentsToMove is the selection minus the documents the user chose not to
                    // replace.
                    DocumentList documentsToMove = new MemoryDocumentList();
                    documentsToMove.addAll(documentList);
                    documentsToMove.removeAll(skip);
                    try {
                        source.moveDocuments(documentsToMove, destination, progress);
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to update Local Documents", e);
                    }
                    if(progress.isCanceled()) {
                        interrupt();
                        return INTERRUPTED;
                    }
                    progress.setComplete();
                    return COMPLETED;
                }

                // Copy path, also used for a move that the source cannot perform itself.
                double progressDisplay = 0;
                boolean success = false;
                try {
                    Set<AnnotatedDocument> skip = new HashSet<AnnotatedDocument>();
                    Map<AnnotatedDocument, AnnotatedPluginDocument> toRemove = new HashMap<AnnotatedDocument, AnnotatedPluginDocument>();


                    // Every question is asked in this first pass, so a Cancel leaves the
                    // destination untouched; the second pass then acts on skip and toRemove.
                    for(int i = 0; i < size; i++) {
                        final AnnotatedDocument document = documentList.getDocument(i);
                        AnnotatedPluginDocument oldDocument = null;
                        if(existingNames.containsKey(document.getName())) {
                            oldDocument = existingNames.get(document.getName());
                        }
                        if(duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && oldDocument != null) {
                            if(lastReplacePolicy.get() != ReplacePolicy.alwaysReplace) {
                                ThreadUtilities.invokeNowOrWait(new Runnable() {
                                    public void run() {
                                        lastReplacePolicy.set(showReplaceDialog(null, document.getName(), documentList.size() > 1));
                                    }
                                });

                                if(lastReplacePolicy.get() == ReplacePolicy.cancel) {
                                    progress.setComplete();
                                    interrupt();
                                    return INTERRUPTED;
                                }
                            }
                            if(lastReplacePolicy.get() == ReplacePolicy.replace || lastReplacePolicy.get() == ReplacePolicy.alwaysReplace) {
                                toRemove.put(document, oldDocument);
                            }else{
                                skip.add(document);
                            }
                        }

                    }

                    
                    // Splits the progress frame into one subtask per document.
                    CompositeProgressListener allDocumentsListener = new CompositeProgressListener(progress, size);
                    for(int i = 0; i < size; i++) {
                        allDocumentsListener.beginSubtask("Copying document "+i+" of "+size);
                        if(allDocumentsListener.isCanceled()) {
                            interrupt();
                            return INTERRUPTED;
                        }
                        progressDisplay++;
                        AnnotatedDocument document = documentList.getDocument(i);

                        if(skip.contains(document)) {
                            continue; // skip - don't replace, don't search.
                        }

                        if(toRemove.containsKey(document)) {
                            // The clashing destination document is removed just before its
                            // replacement is copied.
                            destination.removeDocument(toRemove.get(document), allDocumentsListener);

                            if (allDocumentsListener.isCanceled()){
                                interrupt();
                                return INTERRUPTED;
                            }
                        }

                        String name = null;
                        // Builds a free name for a clash. With A and A Copy in the destination, A
                        // first tries A Copy, then A Copy 2; if that exists too, the trailing
                        // number is stripped and A Copy 3 is tried. Only names in existingNames
                        // are checked, and the name is applied only under giveUniqueName.
                        if(existingNames.containsKey(document.getName())) {
                            int trail= 2;
                            name = document.getName()+" Copy";
                            while(existingNames.containsKey(name)) {
                                if(trail != 2) {
                                    name = name.substring(0, name.lastIndexOf(' '));
                                }
                                name = name+" "+trail;
                                trail++;
                            }
                        }
                        AnnotatedPluginDocument newDocument = destination.addDocumentCopy(document, allDocumentsListener);
                        if (allDocumentsListener.isCanceled()) {
                            interrupt();
                            return INTERRUPTED;
                        }
                        // The rename happens after the copy has been added, so the new document is
                        // saved a second time under the free name.
                        if(duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.giveUniqueName && name != null) {
                            newDocument.setName(name);
                            newDocument.save();
                        }
                    }


                    if (isInterruptRequested()) {
                        interrupt();
                        return INTERRUPTED;
                    }
                    success = true;

                } catch (DatabaseServiceException e) {
                    // A database failure after a cancel counts as an interruption; otherwise the
                    // failure is shown and the task still completes, but success stays false.
                    if (progress.isCanceled()){
                        interrupt();
                        return INTERRUPTED;
                    }
                    ErrorUtilities.displayExceptionMessage("Failed to import documents", e);
                }
                progress.setComplete();
                // Only a copy-based move in which every copy succeeded removes the originals from
                // the source list.
                if(isMove && success) {
                    sourceDocumentList.removeAll(documentList);
                }
                return COMPLETED;
            }
        };
        // The task is started at once and also returned to the caller.
        TaskRunner.runImmediately(task);
        return task;
    }


    public void setDragNDrop(boolean dragNDrop) {
        isDragNDrop = dragNDrop;
    }

    public boolean isDragNDrop() {
        return isDragNDrop;
    }

    /**
     * URNs are read by index in list order, so the array lines up with documentList.
     */
    public String[] getAnnotatedDocumentUrns() {
        String[] ret = new String[documentList.size()];
        for (int i = 0; i < documentList.size(); i++) {
            ret[i] = documentList.get(i).getURNAsText();
        }
        return ret;
    }

    public boolean isFromLocalDatabase() {
        return documentList.get(0).isInLocalRepository();
    }

    /**
     * Check if there are any documents in the transferable.
     * @return true if there are no documents in this transferable
     */
    public boolean isEmpty(){
        return documentList.size() == 0;
    }

    /**
     * Answer from one replace prompt; alwaysReplace also suppresses further prompts for the rest
     * of the transfer.
     */
    private enum ReplacePolicy {
        replace, dontReplace, alwaysReplace, cancel
    }

    /**
     * Shows the replace prompt for one clashing name. The Replace All button is added only when
     * allowAll is true, and it closes the dialog window itself after recording its click.
     */
    private static ReplacePolicy showReplaceDialog(Component c, String cssName, boolean allowAll) {
        Dialogs.DialogAction[] actions = allowAll ? Dialogs.YES_NO_CANCEL : Dialogs.YES_NO;
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(actions, "Replace?", c, Dialogs.DialogIcon.WARNING);
        final AtomicBoolean allAction = new AtomicBoolean(false);
        final AbstractAction replaceAllAction = new AbstractAction("Replace All") {
            public void actionPerformed(ActionEvent e) {
                allAction.set(true);
                ((Window) ((AbstractButton) e.getSource()).getRootPane().getParent()).dispose();
            }
        };
        final JButton replaceAllButton = new JButton(replaceAllAction);
        final JPanel additionalButtonPanel = new JPanel(new FlowLayout());
        additionalButtonPanel.add(replaceAllButton);
        // Sizes the extra panel to the button plus ten pixels in each direction.
        additionalButtonPanel.setPreferredSize(new Dimension(replaceAllButton.getPreferredSize().width + 10, replaceAllButton.getPreferredSize().height + 10));

        StringBuilder message = new StringBuilder();
        // the message is HTML, so line breaks are <br>
        message.append("This destination already contains a document with the name \"");
        message.append(cssName).append("\".<br> The existing document cannot be recovered if you choose to ");
        message.append("replace it.<br><br>");
        message.append("Do you wish to replace?");
        Object option = Dialogs.showDialog(dialogOptions, message.toString(), allowAll ? additionalButtonPanel : null);
        if(option.equals(Dialogs.NO)) {
            return ReplacePolicy.dontReplace;
        }else if(option.equals(Dialogs.YES)) {
            return ReplacePolicy.replace;
        }
        // allAction is checked after YES and NO but before CANCEL, so any other result returned
        // after Replace All closed the window becomes alwaysReplace; an unexpected result with no
        // Replace All click throws.
        if(allAction.get()) {
            return ReplacePolicy.alwaysReplace;
        }
        if(option.equals(Dialogs.CANCEL)) {
            return ReplacePolicy.cancel;
        }
        throw new IllegalStateException("Dialogs returned funny result: "+option);
    }

}
