/*
 * Lets a Swing component accept drops of files, of in-app document lists, or both, depending on
 * the drag types given to the constructor. The constructor turns the requested types into final
 * flags that an anonymous listener reads on each drag event. Drag-enter, drag-over and action
 * changes share one check, while drop either hands files to FileImporterManager or passes the
 * dropped document list to the DocumentImporter. After every drop, handled or not, the registered
 * drop-complete listeners are notified.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.iseek.plugin.FileImporterManager;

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
     * Kinds of dragged data a target can be told to accept; the first two both count as file drops
     * and differ only in the flags passed to FileImporterManager.handleDrop.
     */
    public enum DragTypes {
        GPLUGIN_FILES, GENEIOUS_FILES, INTERNAL_DOCUMENTS;
    }
    public GeneiousDropTarget(final Component component, final DocumentImporter documentImporter, DragTypes... acceptableData) throws HeadlessException {
        // No listener is passed here, so the single listener a DropTarget allows is still free for
        // the one added below; a TooManyListenersException from that call is rethrown unchecked.
        super(component, DnDConstants.ACTION_COPY, null);
        List<DragTypes> dragTypes = Arrays.asList(acceptableData);
        // With no drag types given, all three flags are false and every drag is rejected.
        final boolean acceptAnnotatedDocuments = dragTypes.contains(DragTypes.INTERNAL_DOCUMENTS);
        final boolean acceptGpluginFiles = dragTypes.contains(DragTypes.GPLUGIN_FILES);
        final boolean acceptGeneiousFiles = dragTypes.contains(DragTypes.GENEIOUS_FILES);
        // The importer may be null only when in-app documents are not accepted, since only the
        // drop of a document list uses it.
        if(acceptAnnotatedDocuments && documentImporter == null) {
            throw new IllegalArgumentException("The component must be a DocumentImporter if it is to accept AnnotatedDocuments");
        }
        final boolean acceptFiles = acceptGpluginFiles || acceptGeneiousFiles;
        try {
            addDropTargetListener(new DropTargetListener() {

                private void checkDrag(DropTargetDragEvent dtde) {
                    // File drops are checked first, so a drag offering both files and a document
                    // list is treated as a file drag when files are accepted; files are always
                    // taken as a copy.
                    if (FileImporterManager.isDropSupported(dtde) && acceptFiles) {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    } else if (dtde.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR) && acceptAnnotatedDocuments) {
                        // Reading the transfer data here wraps any flavor or I/O failure in a
                        // RuntimeException that propagates out of the drag event.
                        DocumentListSelection selection = getDocumentListSelection(dtde);
                        // documents dragged from this component onto itself are refused
                        if ( selection.getSourceComponent() == component ) {
                            dtde.rejectDrag();
                        }
                        else {
                            // Documents keep the drop action the user chose, unlike files.
                            dtde.acceptDrag(dtde.getDropAction());
                        }
                    } else {
                        dtde.rejectDrag();
                    }
                }

               public void dragEnter(DropTargetDragEvent dtde) {
                    checkDrag(dtde);
                }

                public void dragOver(DropTargetDragEvent dtde) {
                    checkDrag(dtde);
                }

               public void dropActionChanged(DropTargetDragEvent dtde) {
                    checkDrag(dtde);
                }

                public void dragExit(DropTargetEvent dte) {
                }

                public void drop(DropTargetDropEvent dtde) {
                    if (FileImporterManager.getDroppedFiles(dtde) && acceptFiles) {
                        FileImporterManager.handleDrop(dtde, null, acceptGeneiousFiles, acceptGpluginFiles);
                    } else if (dtde.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR) && acceptAnnotatedDocuments) {
                        DocumentListSelection docList;
                        try {
                            docList = (DocumentListSelection) dtde.getTransferable().getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                        } catch (UnsupportedFlavorException e) {
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // Name clashes in the destination are resolved with the promptAndReplace
                        // policy.
                        documentImporter.importDocuments(docList, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                    }
                    // Listeners run after every drop, including one that matched neither branch
                    // and imported nothing.
                    dropCompleteListeners.objectChanged();
                }
            });
        } catch (TooManyListenersException e) {
            throw new RuntimeException(e);
        }
    }

    private static DocumentListSelection getDocumentListSelection(DropTargetDragEvent dtde) {
        try {
            return (DocumentListSelection) dtde.getTransferable().getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Initialised after the superclass constructor returns but before the constructor body adds
     * the listener, so the drop handler finds it set; the handler reaches it through the enclosing
     * instance.
     */
    private final SimpleListenerManager dropCompleteListeners = new SimpleListenerManager();

    public void addDropCompleteListener(SimpleListener l) {
        dropCompleteListeners.add(l);
    }

    public void removeDropCompleteListener(SimpleListener l) {
        dropCompleteListeners.remove(l);
    }
}
