/*
 * Lets Swing components hand document selections to each other by drag and drop or by copy and
 * paste, and keeps reference documents in a hidden folder of a local database while copied
 * documents sit on the clipboard. A copy from a local database stores one reference document
 * listing the copied URNs. documentLostOwnershipOfClipbaord deletes it again and lowers a static
 * count of document selections on the clipboard, and registered listeners are told when that count
 * changes. The first handler created starts a background thread that empties every hidden folder,
 * and the add and remove tasks wait for it before they touch the folder. Each database task runs
 * under a DelayDialog on the event dispatch thread and runs directly on any other thread.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FilePreferences;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import jebl.util.ProgressListener;

/**
 * TransferHandler implementation that enables transfer of documents from a DocumentExporter to a DocumentImporter.
 * Panels that are not importers or exporters will not support this data transfer.
 *
 * To allow a component to become a Exporter, implement the DocumentExporter interface.
 */
public class DocumentTransferHandler extends TransferHandler {
    /**
     * Goes up once for each clipboard export and down once for each ownership-loss call, so a
     * nonzero value means at least one document selection is still on the clipboard.
     */
    private static int documentsOnClipboard = 0;
    /**
     * Shared by all handlers. fireDocumentFlavourChanged notifies every listener each time the
     * clipboard count changes.
     */
    private static List<DocumentFlavourListener> listeners = new ArrayList<DocumentFlavourListener>();
    /**
     * Name of the hidden folder, inside each local database service, that holds the reference
     * documents for clipboard copies.
     */
    private static final String HIDDEN_FOLDER_NAME = "copyAndPasteTemporaryReferenceDocuments";

    /**
     * Holding the PREFS lock makes the check and the set of the flag one step, so two handlers
     * built at the same time on different threads still start only one clearing thread.
     */
    public DocumentTransferHandler() {
        // Leftover reference documents are cleared once, in a background thread, when the first handler is created.
        synchronized (PREFS) {
            if (!referencesClearedOnStartup) {
                referencesClearedOnStartup = true;
                clearOriginalDocumentReferencesInBackgroundThread();
            }
        }
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Only a DocumentExporter can supply a transferable. Any other component gets null, which
        // exportToClipboard handles by ending the export with no data.
        if (c instanceof DocumentExporter) {
            DocumentExporter documentExporter = (DocumentExporter) c;

            return documentExporter.exportDocuments();
        }
        return null;
    }

    @Override
    public void exportAsDrag(JComponent c, InputEvent e, int action) {
        super.exportAsDrag(c, e, action);
    }

    /**
     * In the shown code this is used only as the lock object in the constructor.
     */
    static final Preferences PREFS = FilePreferences.userNodeForPackage(DocumentTransferHandler.class);

    /**
     * Client-property key. Any non-null value on the component lets getSourceActions offer move as
     * well as copy.
     */
    public static final String TABLE_IS_LOCAL = "tableIsLocal";

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        // Keeps only the requested actions that the component allows. For example, a component
        // without TABLE_IS_LOCAL allows COPY (1), so a MOVE request (2) gives 2 & 1 = 0, which is
        // NONE, and nothing is exported.
        int actionToBeTaken = getSourceActions(comp) & action;

        if ((actionToBeTaken != NONE)) {
            Transferable t = createTransferable(comp);

            if (t != null) {

                try {
                    Object transferData = t.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                    DocumentListSelection documentListSelection = (DocumentListSelection)transferData;

                    // An empty selection returns at once. Nothing goes on the clipboard,
                    // exportDone is not called and listeners are not notified.
                    if (documentListSelection.isEmpty()) {
                        return;
                    }

                    // Marks the selection as a clipboard transfer, so exportDone records whether
                    // it is a move.
                    documentListSelection.setDragNDrop(false);

                    // Reference documents are stored only for selections taken from a local
                    // database.
                    if(documentListSelection.isFromLocalDatabase()) {
                        String[] selectedDocumentsURNs = documentListSelection.getAnnotatedDocumentUrns();
                        addOriginalDocumentReferences(selectedDocumentsURNs);
                    }

                    // The selection is registered as the clipboard owner, so it is told when other
                    // contents replace it.
                    clip.setContents(t, documentListSelection);
                } catch (UnsupportedFlavorException e) {
                    // If the transferable does not offer the document-list flavour, it still goes
                    // on the clipboard, but with no owner and no reference documents.
                    clip.setContents(t, null);
                } catch (IOException e) {
                    clip.setContents(t, null);
                }

                exportDone(comp, t, actionToBeTaken);
                // Runs on both the normal path and the exception path, so the clipboard count goes
                // up whenever a transferable was placed.
                fireDocumentFlavourChanged(true);
                return;
            }
        }
        // exportDone returns at once when the data is null, so this only completes the export
        // protocol.
        exportDone(comp, null, NONE);
    }

    @Override
    public int getSourceActions(JComponent comp) {
        Logs.fine("Drag component: " + comp);
        Object isLocal = comp.getClientProperty(TABLE_IS_LOCAL);
        if (isLocal == null) {
            return COPY;
        }
        return COPY_OR_MOVE;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        if (t ==  null) {
            return false;
        }

        // The data must offer the document-list flavour and the target must be a DocumentImporter,
        // otherwise nothing is imported.
        boolean canImport = canImport(comp, t.getTransferDataFlavors());

        if (!canImport || !(comp instanceof DocumentImporter)) {
            return false;
        }

        Object wrapper = null;
        try {
            wrapper = t.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);

        } catch (UnsupportedFlavorException e) {
            ErrorUtilities.handleException(e);
            return false;
        } catch (IOException e) {
            ErrorUtilities.handleException(e);
            return false;
        }

        DocumentListSelection selection = (DocumentListSelection)wrapper;

        DocumentImporter importer = (DocumentImporter) comp;

        // Documents from another source are imported with a prompt about duplicate names. When
        // source and target have the same identifier, as when pasting back into the same place,
        // the copies get unique names instead.
        DocumentImporter.DuplicateNamePolicy namingPolicy = DocumentImporter.DuplicateNamePolicy.promptAndReplace;

        if(selection.getSourceUniqueIdentifier().equals(importer.getUniqueIdentifier())) {
            namingPolicy = DocumentImporter.DuplicateNamePolicy.giveUniqueName;
        }

        importer.importDocuments(selection, namingPolicy);

        // Returns true as soon as importDocuments has been called, whatever that call does.
        return true;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        if(data == null) return;
        try {
            Object transferData = data.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
            DocumentListSelection documentListSelection = (DocumentListSelection)transferData;
            // Drag-and-drop selections are left unchanged. Clipboard selections take the move flag
            // from the action bit: COPY_OR_MOVE (3) & MOVE (2) is nonzero, so the flag is true,
            // while COPY (1) gives false.
            if(!documentListSelection.isDragNDrop())
                documentListSelection.setMove((action&MOVE) != 0);
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor flavors[]) {
        Logs.fine("can import: " + comp);
        // Compares by identity with the shared flavour constant, so only that exact DataFlavor
        // instance counts as a match.
        for(DataFlavor df : flavors) {
            if (df == DocumentListSelection.DOCUMENT_LIST_FLAVOR)
                return true;
        }
        return false;
    }

    /**
     * Receives true while the clipboard count is nonzero and false once it reaches zero.
     */
    public interface DocumentFlavourListener {
        void flavourChanged(boolean hasContents);
    }
    public static void addDocumentFlavourListener(DocumentFlavourListener listener) {
        listeners.add(listener);
    }

    public static void removeDocumentFlavourListener(DocumentFlavourListener listener) {
        listeners.remove(listener);
    }

    /**
     * Changes the count first and then notifies the listeners. For example, two copies followed by
     * one ownership loss leave the count at 1, so every listener receives true.
     */
    private static void fireDocumentFlavourChanged(boolean putOnClipboard) {
        if (putOnClipboard) {
            documentsOnClipboard++;
        }
        else {
            documentsOnClipboard--;
        }
        for (DocumentFlavourListener listener : listeners) {
            listener.flavourChanged(isClipboardContentDocuments());
        }
    }

    public static boolean isClipboardContentDocuments() {
        return (documentsOnClipboard != 0);
    }

    /**
     * Deletes the reference document for these URNs and lowers the clipboard count, which notifies
     * the listeners.
     */
    public static void documentLostOwnershipOfClipbaord(String[] urnStrings) {
        removeOriginalDocumentReferences(urnStrings);
        fireDocumentFlavourChanged(false);
    }

    /**
     * Uses the hidden folder of the first local database service that holds this URN. If none
     * holds it, the current local database service is used.
     */
    private static WritableDatabaseService getHiddenFolder(URN urn) throws DatabaseServiceException {
        List<? extends WritableDatabaseService> services = PrivateApiUtilities.getLocalDatabaseServices();

        for (WritableDatabaseService service : services) {
            AnnotatedPluginDocument document = service.getDocument(urn);
            if (document != null) {
                return getHiddenFolder(service);
            }
        }
        return getHiddenFolder(PrivateApiUtilities.getCurrentLocalDatabaseService());
    }

    static WritableDatabaseService getHiddenFolder(WritableDatabaseService service) throws DatabaseServiceException {
        return service.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
    }

    /**
     * Read and set only while the PREFS lock is held in the constructor. It stays true once set,
     * so clearing runs at most once per class load.
     */
    private static boolean referencesClearedOnStartup = false;

    /**
     * An empty array returns at once. This also guarantees that urns.get(0) below has an element.
     */
    static void removeOriginalDocumentReferences(final String[] urnStrings) {
        if(urnStrings.length == 0) {
            return;
        }

        Runnable task = new Runnable() {
            public void run() {
                try {
                    // Waiting first stops the startup clearing from deleting references added
                    // after it began.
                    waitForClearOriginalDocumentReferencesToFinish();
                    List<URN> urns = new ArrayList<URN>();
                    for (String urn : urnStrings) {
                        urns.add(new URN(urn));
                    }
                    WritableDatabaseService folder = getHiddenFolder(urns.get(0));
                    // Retrieves every child of the hidden folder and deletes each reference
                    // document whose URN list matches this one. Children whose document can't be
                    // loaded are skipped.
                    List<AnnotatedPluginDocument> referencesFolderChildren = folder.retrieve("");
                    for(AnnotatedPluginDocument document : referencesFolderChildren) {
                        ReferenceDocument referenceDocument = (ReferenceDocument)document.getDocumentOrNull();
                        if(referenceDocument == null) {
                            continue;
                        }
                        if(referenceDocument.referencesEqual(urns)) {
                            folder.removeDocument(document, ProgressListener.EMPTY);
                        }
                    }
                } catch (MalformedURNException e) {
                    // One malformed URN stops the whole removal, and nothing is deleted.
                    ErrorUtilities.handleException(e);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.handleException(e);
                }
            }
        };
        // On the event dispatch thread the task runs under a "Please wait..." DelayDialog. On any
        // other thread it runs directly on the caller's thread.
        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame)null, task, "Please wait...", false);
        }else {
            task.run();
        }
    }

    /**
     * Set to true only after the startup clearing has finished, and never reset.
     */
    private static AtomicBoolean clearOriginalDocumentReferencesFinished = new AtomicBoolean(false);
    private static void clearOriginalDocumentReferencesInBackgroundThread() {
        Thread backgroundThread = new Thread("clearOriginalDocumentReferences") {
            @Override
            public void run() {
                clearOriginalDocumentReferences();
                clearOriginalDocumentReferencesFinished.set(true);
            }
        };
        backgroundThread.start();
    }

    /**
     * Polls every 50 ms, so add and remove tasks block until the startup clearing has finished.
     */
    private static void waitForClearOriginalDocumentReferencesToFinish() {
        while(!clearOriginalDocumentReferencesFinished.get()) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Empties the hidden folder of each local database service. A DatabaseServiceException is
     * handled once and skips the services that remain.
     */
    static void clearOriginalDocumentReferences() {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    List<? extends WritableDatabaseService> services = PrivateApiUtilities.getLocalDatabaseServices();
                    for (WritableDatabaseService service : services) {
                        WritableDatabaseService folder = getHiddenFolder(service);
                        List<AnnotatedPluginDocument> existingDocuments = folder.retrieve("");
                        for (AnnotatedPluginDocument toDelete : existingDocuments) {
                            folder.removeDocument(toDelete, ProgressListener.EMPTY);
                        }
                    }
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.handleException(e);
                }
            }
        };
        // When called from the background startup thread it runs directly, with no dialog.
        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame)null, task, "Loading documents...", false);
        }else {
            task.run();
        }
    }

    /**
     * Stores a single ReferenceDocument that lists every copied URN, in the database holding the
     * first URN. removeOriginalDocumentReferences later finds it by comparing the same URN list
     * with referencesEqual.
     */
    static void addOriginalDocumentReferences(final String[] urnStrings) {
        if(urnStrings.length == 0) {
            return;
        }

        Runnable task = new Runnable() {
            public void run() {
                try {
                    waitForClearOriginalDocumentReferencesToFinish();
                    List<URN> urns = new ArrayList<URN>();
                    for (String urn : urnStrings) {
                        urns.add(new URN(urn));
                    }
                    URN referenceDocumentURN = urns.get(0);
                    ReferenceDocument referenceDocument = new ReferenceDocument(urns);
                    AnnotatedPluginDocument savedReferenceDocument = DocumentUtilities.createAnnotatedPluginDocument(referenceDocument);
                    WritableDatabaseService service = getHiddenFolder(referenceDocumentURN);
                    service.addDocumentCopy(savedReferenceDocument, ProgressListener.EMPTY);
                } catch (MalformedURNException e) {
                    ErrorUtilities.handleException(e);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.handleException(e);
                }
            }
        };
        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame)null, task, "Copying documents...", false);
        }else {
            task.run();
        }
    }
}
