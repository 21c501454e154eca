/*
 * Turns a component into a copy drop target that accepts external file drops, internal
 * document-list drags, or both, depending on the DragTypes given to the constructor. During a
 * drag, one shared routine accepts or rejects the gesture. On drop, files go to DropEventHandler
 * together with the .geneious and plugin flags, and document lists go to the supplied importer.
 * Each drop that returns normally then notifies the drop-complete listeners.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentClipboardTransferable;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.iseek.plugin.DropEventHandler;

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
     * The caller can enable any combination of these; passing none makes every drag rejected.
     */
    public enum DragTypes {
        GPLUGIN_FILES,
        GENEIOUS_FILES,
        INTERNAL_DOCUMENTS
    }

    /**
     * The importer must be non-null whenever INTERNAL_DOCUMENTS is requested. Duplicate DragTypes
     * are harmless because only contains is checked.
     */
    public GeneiousDropTarget(final Component component, final DocumentImporter importer, DragTypes ... acceptableDragTypes) throws HeadlessException {
        // No listener is given to the superclass, because exactly one listener is added below.
        super(component, DnDConstants.ACTION_COPY, null);

        List<DragTypes> props = Arrays.asList(acceptableDragTypes);
        final boolean acceptsInternalDocuments = props.contains(DragTypes.INTERNAL_DOCUMENTS);
        final boolean acceptsGPluginFiles = props.contains(DragTypes.GPLUGIN_FILES);
        final boolean acceptsGeneiousFiles = props.contains(DragTypes.GENEIOUS_FILES);

        if(acceptsInternalDocuments && importer == null) {
            throw new IllegalArgumentException("The component must be a DocumentImporter if it is to accept AnnotatedDocuments");
        }

        // Either file flag enables file drags, and both flags are passed on at drop time.
        final boolean acceptsFiles = acceptsGPluginFiles || acceptsGeneiousFiles;

        try {
            addDropTargetListener(new DropTargetListener() {

                private void updateDragAction(DropTargetDragEvent dtde) {
                    // File drags are tested before the document-list flavor, so a drag offering
                    // both counts as a file drag when files are accepted.
                    if (DropEventHandler.isFileDrag(dtde) && acceptsFiles) {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    }
                    else if (dtde.isDataFlavorSupported(DocumentClipboardTransferable.documentListFlavor) && acceptsInternalDocuments) {
                        // The transferable is read during the drag so that documents dragged from
                        // this same component can be rejected.
                        if(getDocumentListSelection(dtde).getComponent() == component) { // Cannot drag onto the component it came from
                            dtde.rejectDrag();
                            return;
                        }

                        // The user's current drop action is accepted as it is, rather than being
                        // forced to copy.
                        dtde.acceptDrag(dtde.getDropAction());
                    }
                    else {
                        dtde.rejectDrag();
                    }
                }

                public void dragEnter(DropTargetDragEvent e) {
                    updateDragAction(e);
                }

                public void dragOver(DropTargetDragEvent e) {
                    updateDragAction(e);
                }

                public void dropActionChanged(DropTargetDragEvent dtde) {
                    updateDragAction(dtde);
                }

                public void dragExit(DropTargetEvent e) {
                }

                public void drop(DropTargetDropEvent e) {
                    if (DropEventHandler.isFileDrop(e) && acceptsFiles) {
                        // A null second argument is passed, along with which of the two file kinds
                        // are accepted.
                        DropEventHandler.handleFileDrop(e, null, acceptsGeneiousFiles, acceptsGPluginFiles);
                    }
                    else if (e.isDataFlavorSupported(DocumentClipboardTransferable.documentListFlavor) && acceptsInternalDocuments) {
                        final DocumentClipboardTransferable transferable;
                        try {
                            transferable = (DocumentClipboardTransferable)e.getTransferable().getTransferData(DocumentClipboardTransferable.documentListFlavor);
                        } catch (UnsupportedFlavorException e1) {
                            throw new RuntimeException(e1);
                        } catch (IOException e1) {
                            throw new RuntimeException(e1);
                        }

                        // Documents whose names clash are handled with the promptAndReplace
                        // policy.
                        importer.importDocuments(transferable, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                    }

                    // Fired after every drop that returns normally, including drops that matched
                    // neither branch.
                    dropCompleteListeners.objectChanged();
                }
            });
        } catch (TooManyListenersException e) {
            // DropTarget allows only one listener, and since the superclass was given none, this
            // add is the first.
            throw new RuntimeException(e);
        }
    }

    /**
     * Checked transfer exceptions are wrapped as RuntimeException, so a failed read aborts the
     * drag handling.
     */
    private static DocumentClipboardTransferable getDocumentListSelection(DropTargetDragEvent dtde) {
        try {
            return (DocumentClipboardTransferable)dtde.getTransferable().getTransferData(DocumentClipboardTransferable.documentListFlavor);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Although it is declared below the constructor, this field is set before the constructor body
     * runs, so it is non-null when a drop fires.
     */
    private final SimpleListenerManager dropCompleteListeners = new SimpleListenerManager();

    public void addDropCompleteListener(SimpleListener listener) {
        dropCompleteListeners.add(listener);
    }

    public void removeDropCompleteListener(SimpleListener listener) {
        dropCompleteListeners.remove(listener);
    }
}
