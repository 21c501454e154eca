/*
 * A drop target that accepts copies of external files, which can be plugin files, archive files or
 * both, and document lists dragged from inside the application. Which kinds are accepted depends
 * on the DragTypes passed in. During a drag, updateDragAction accepts or rejects each event. A
 * drop sends files to FileImportHandler and document lists to the given DocumentImporter. Every
 * drop then fires the drop-complete listeners registered on that instance.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.iseek.plugin.fileimport.FileImportHandler;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class GeneiousDropTarget extends DropTarget {
    /**
     * The kinds of drop a target can be built to accept; the constructor takes any combination.
     */
    public enum DragTypes {
        GPLUGIN_FILES,
        GENEIOUS_FILES,
        INTERNAL_DOCUMENTS
    }

    public GeneiousDropTarget(final Component component, final DocumentImporter importer, DragTypes... types) throws HeadlessException {
        // The target is created with a null listener, so the listener added below is the only one.
        super(component, DnDConstants.ACTION_COPY, null);
        List<DragTypes> typesList = Arrays.asList(types);
        final boolean acceptsInternalDocuments = typesList.contains(DragTypes.INTERNAL_DOCUMENTS);
        final boolean acceptsPluginFiles = typesList.contains(DragTypes.GPLUGIN_FILES);
        final boolean acceptsGeneiousFiles = typesList.contains(DragTypes.GENEIOUS_FILES);

        // Accepting in-app documents requires a non-null importer; otherwise construction fails
        // with IllegalArgumentException.
        if(acceptsInternalDocuments && importer == null) {
            throw new IllegalArgumentException("The component must be a DocumentImporter if it is to accept AnnotatedDocuments");
        }
        // Either file type enables file drags. The separate flags are passed on at drop time to
        // decide which files are imported.
        final boolean acceptsFiles = acceptsPluginFiles || acceptsGeneiousFiles;
        try {
            addDropTargetListener(new DropTargetListener() {
                // A file transfer is tested first. A transferable that is both a file transfer and
                // a document list is therefore treated as files whenever files are accepted.
                private void updateDragAction(DropTargetDragEvent dtde){
                    boolean fileTransfer = com.nordedex.utilities.SettingsFlusher.isFileTransfer(dtde.getTransferable());
                    if(fileTransfer && acceptsFiles){
                        dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    }else if(dtde.isDataFlavorSupported(DocumentListSelection.annotatedDocumentListFlavor) && acceptsInternalDocuments){
                        // Documents dragged from this same component are rejected, so a view never
                        // imports its own selection.
                        if(getDocumentListSelection(dtde).getSourceComponent() == component){
                            //can't drop on ourselves!
                            dtde.rejectDrag();
                            return;
                        }
                        // The user's current drop action is accepted rather than forcing a copy.
                        dtde.acceptDrag(dtde.getDropAction());
                    }else{
                        dtde.rejectDrag();
                    }
                }

                public void dragEnter(DropTargetDragEvent dtde) {
                    updateDragAction(dtde);
                }

                public void dragOver(DropTargetDragEvent dtde) {
                    updateDragAction(dtde);
                }

                public void dropActionChanged(DropTargetDragEvent dtde) {
                    updateDragAction(dtde);
                }

                public void dragExit(DropTargetEvent dte) {
                }

                // drop repeats the checks in the same order as updateDragAction. If neither branch
                // matches, nothing is imported, but listeners still fire.
                public void drop(DropTargetDropEvent dtde) {
                    boolean fileTransfer = com.nordedex.utilities.SettingsFlusher.isFileTransfer(
                            dtde.getTransferable());
                    if(fileTransfer && acceptsFiles){
                        FileImportHandler.importDroppedFiles(dtde, null, acceptsGeneiousFiles, acceptsPluginFiles);
                    }else if(dtde.isDataFlavorSupported(DocumentListSelection.annotatedDocumentListFlavor) && acceptsInternalDocuments){
                        DocumentListSelection docTransferable;
                        try {
                            docTransferable = (DocumentListSelection)dtde.getTransferable().
                                    getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
                        } catch (UnsupportedFlavorException e) {
                            //can't happen
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // Name clashes with existing documents are handled by the promptAndReplace
                        // policy.
                        importer.importDocuments(docTransferable, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                    }
                    // Fired after every drop, including drops that imported nothing.
                    dropCompleteListeners.objectChanged();
                }
            });

        } catch (TooManyListenersException e) {
            //can't happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the dragged document list. Both checked exceptions are rethrown as RuntimeException.
     */
    private static DocumentListSelection getDocumentListSelection(DropTargetDragEvent event){
        try {
            return (DocumentListSelection)event.getTransferable().
                    getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
        } catch (UnsupportedFlavorException e) {
            //can't happen
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Listeners are kept per drop target instance, not shared across targets.
     */
    private final SimpleListenerManager dropCompleteListeners = new SimpleListenerManager();
    public void addDropCompleteListener(SimpleListener listener){ dropCompleteListeners.add(listener); }
    public void removeDropCompleteListener(SimpleListener listener){ dropCompleteListeners.remove(listener); }
}
