/*
 * Wraps a selected document list as a clipboard or drag-and-drop transfer, and can copy or move
 * those documents into a writable database. setMove marks the documents for deletion while a move
 * is pending, and lostOwnership clears those marks when the clipboard contents are replaced.
 * transferDocuments schedules a task that either hands the whole move to a source able to transfer
 * directly or copies the documents one at a time. Afterwards it ends the move state, so later
 * setMove calls have no effect.
 */
package com.nordedex.core.documents;

import com.nordedex.components.ProgressFrame;
import com.nordedex.core.repository.TransferableDocumentList;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskScheduler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DocumentListSelection implements Transferable, ClipboardOwner {
    /**
     * Transfer data for this flavour is the selection object itself, so a receiver gets both the
     * list and its source.
     */
    public static final DataFlavor DOCUMENT_LIST_FLAVOR = new DataFlavor(DocumentList.class, "AnnotatedDocumentList");
    /**
     * Null unless the two-argument constructor was used; a move requires it, and it is dropped
     * after a transfer.
     */
    private DocumentList sourceDocumentList;
    private boolean isMove;
    private DocumentList documentList;
    private DataFlavor[] flavors;
    /**
     * Set once a transfer task has run; from then on setMove does nothing.
     */
    private boolean transferred = false;
    private boolean isDragNDrop = true;

    /**
     * @param documentList a list of documents
     */
    public DocumentListSelection(DocumentList documentList) {
        this.documentList = documentList;
        flavors = new DataFlavor[] { DOCUMENT_LIST_FLAVOR };
    }

    /**
     * a special constructor that tells us where the documents came from so that they can be moved as well as copied
     * @param documentList a list of documents
     * @param sourceDocumentList the source of the document list
     */
    public DocumentListSelection(DocumentList sourceDocumentList, DocumentList documentList) {
        this(documentList);
        this.sourceDocumentList = sourceDocumentList;
    }

    /**
     * set the document list to be moved
     *
     * Has no effect if the document list has already been transferred
     *
     * @param move true if we should move the documents
     * @throws IllegalArgumentException if the source document list is null
     */
    public void setMove(boolean move) {
        if(transferred) {
            // there's no backing out from this yet
            return;
        }
        // Moving needs a source to remove the documents from afterwards.
        if(move && sourceDocumentList == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        if(isMove == move) {
            // no need to do both
            return;
        }
        isMove = move;
        // The deletion mark is set on every selected document when a move starts and cleared when
        // the move is abandoned.
        for(AnnotatedDocument document : (Iterable<AnnotatedDocument>) documentList) {
            document.setMarkedForDeletion(isMove);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for(DataFlavor f : flavors) {
            if(flavor.equals(f)) {
                return true;
            }
        }

        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if(flavor.equals(DOCUMENT_LIST_FLAVOR)) {
            return this;
        }
        // Besides the advertised flavour, stringFlavor is answered with the list serialized as
        // pretty-printed XML.
        if(flavor.equals(DataFlavor.stringFlavor)) {
            Element element = DocumentSerializer.convertToXML(documentList);
            Document doc = new Document(element);
            XMLOutputter xmlOutputter = new XMLOutputter();
            xmlOutputter.setFormat(Format.getPrettyFormat());
            return xmlOutputter.outputString(doc);
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * this toString() reports that we are a DocumentListFlavour and how big we are.
     * @return "DocumentListFlavour: " + documentList.size()
     */
    public String toString() {
        return "DocumentListFlavour: " + documentList.size();
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Losing the clipboard abandons a pending move so the documents stop being marked for
        // deletion.
        setMove(false);
        if(!isFromLocalDatabase()) {
            return;
        }

        // Only selections from the local repository notify the transfer handler, passing every
        // document's URN.
        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getAnnotatedDocumentUrns());
    }

    public Task transferDocuments(final WritableDatabaseService destination) {
        Task task = new Task(destination.getName(), "Importing", Task.HIGH) {
            @Override
            public Task.TaskStatus performTask() {
                Task.TaskStatus status = performTaskDo();
                // setMove(false) has to come before transferred is set, because setMove returns at
                // once after a transfer and the deletion marks would stay.
                setMove(false);
                transferred = true;
                sourceDocumentList = null;
                return status;
            }

            public Task.TaskStatus performTaskDo() {
                String moveString = "Copying documents";
                if(isMove) moveString = "Moving documents";
                ProgressFrame progressFrame = new ProgressFrame(moveString, moveString, 1000, true);
                TransferableDocumentList source = null;
                if(sourceDocumentList instanceof TransferableDocumentList) {
                    source = (TransferableDocumentList)sourceDocumentList;
                }

                // A move is delegated whole when the source is a TransferableDocumentList that
                // accepts this destination; a DocumentRetrieverException is reported, and the task
                // still returns COMPLETED unless the progress frame was cancelled.
                if(isMove && source != null && source.canTransferTo(destination)) {
                    try {
                        source.transferDocuments(documentList, destination, progressFrame);
                    } catch (DocumentRetrieverException e) {
                        ErrorUtilities.reportError("Failed to update Local Documents", e);
                    }
                    if(progressFrame.isCanceled()) {
                        interrupt();
                        return INTERRUPTED;
                    }
                    progressFrame.complete();
                    return COMPLETED;
                }

                int size = documentList.size();
                double progress = 0;
                try {
                    for(int i=0; i<size; i++) {
                        // A true result from the progress frame is taken as a cancel; the fraction
                        // is the number already copied over the total, so 3 of 10 gives 0.3.
                        if(progressFrame.setProgressAndMessage2(progress / size,
                                "Copying document " + i + " of " + size)) {
                            interrupt();
                            return INTERRUPTED;
                        }
                        progress++;
                        destination.addDocumentCopy(documentList.getDocument(i), ProgressListener.EMPTY);
                    }
                    // A request to interrupt the task is checked once, after all copies are made.
                    if(isInterruptRequested()) {
                        interrupt();
                        return INTERRUPTED;
                    }
                } catch (DocumentRetrieverException e) {
                    ErrorUtilities.reportError("Failed to import documents", e);
                }
                progressFrame.complete();
                // After a copy-based move the documents are removed from the source list.
                if(isMove) {
                    sourceDocumentList.removeAll(documentList);
                }
                return COMPLETED;
            }

        };
        TaskScheduler.scheduleTask(task);
        return task;
    }


    public void setDragNDrop(boolean dnd) {
        isDragNDrop = dnd;
    }

    public boolean isDragNDrop() {
        return isDragNDrop;
    }

    /**
     * @return an array of the urns of the AnnotatedPluginDocuments in this selection.
     */
    public String[] getAnnotatedDocumentUrns() {
        String[] uns = new String[documentList.size()];
        for (int i = 0; i < uns.length; i++) {
            uns[i] = ((AnnotatedDocument)documentList.get(i)).getURNAsText();
        }
        return uns;
    }

    public boolean isFromLocalDatabase() {
        // Only the first document decides, so the selection must not be empty.
        return ((AnnotatedDocument)documentList.get(0)).isInLocalRepository();
    }

    /**
     * Returns true if this selection is empty
     * @return true if this selection is empty
     */
    public boolean isEmpty() {
        return documentList.size() == 0;
    }
}
