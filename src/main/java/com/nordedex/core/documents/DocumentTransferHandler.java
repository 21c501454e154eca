/*
 * Moves annotated documents through drag and the clipboard. Export asks a DocumentDragSource
 * component for a transferable; clipboard export disables it, stores a reference document in a
 * hidden folder for local copies and raises a static count that listeners use to know whether
 * documents are on the clipboard. Import hands the DocumentClipboardTransferable's documents to a
 * DocumentImporter component with a duplicate-name policy. The first instance starts a thread that
 * empties each writable service's hidden folder, and the reference routines wait for it, running
 * under a DelayDialog on the event thread and inline elsewhere.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.PreferencesProvider;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class DocumentTransferHandler extends TransferHandler{
    /**
     * Static count shared by all handlers: each clipboard export adds one and each lost ownership
     * removes one, so any nonzero value means documents are on the clipboard.
     */
    private static int documentsOnClipboard = 0;
    public interface DocumentFlavourListener {
        public void onDocumentFlavourChanged(boolean contentsAreDocuments);
    }
    /**
     * Shared by all instances; every listener is told the new clipboard state after each change to
     * the count.
     */
    private static List<DocumentFlavourListener> listeners = new ArrayList<DocumentFlavourListener>();

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Components that are not a DocumentDragSource yield null, which makes exportToClipboard
        // end with exportDone(comp, null, NONE).
        if(c instanceof DocumentDragSource)
            return ((DocumentDragSource)c).exportDocuments();
        return null;
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
    }

    /**
     * Besides holding preferences, this node is the monitor the constructor locks so the startup
     * clearing is started only once.
     */
    static final Preferences PREFS = PreferencesProvider.userNodeForPackage(DocumentTransferHandler.class);
    /**
     * Client property that marks a table as local, allowing documents to be moved as well as copied.
     */
    public static final String TABLE_IS_LOCAL = "tableIsLocal";
    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        // Requested actions are masked by what the component allows: a component without
        // TABLE_IS_LOCAL allows COPY (1), so a MOVE (2) request gives 1 & 2 = 0 = NONE and nothing
        // is exported.
        int actions = getSourceActions(comp) & action;
        if (actions != NONE) {
            Transferable t = createTransferable(comp);
            if (t != null) {
                try{
                    DocumentClipboardTransferable clipboardContents = (DocumentClipboardTransferable)t.getTransferData(DocumentClipboardTransferable.documentListFlavor);
                    // An empty selection returns here without touching the clipboard, calling
                    // exportDone or raising the count.
                    if(clipboardContents.isEmpty())
                        return;
                    // Disabled before exportDone runs, because exportDone records the move flag
                    // only on a disabled transferable.
                    clipboardContents.setEnabled(false);
                    if (clipboardContents.isLocal()) {
                        // Only local copies get a reference document; the names are parsed as URNs
                        // there.
                        addOriginalDocumentReferences(clipboardContents.getDocumentNames());
                    }
                    // The transferable's own contents are registered as clipboard owner, so they
                    // are told when another owner replaces them.
                    clip.setContents(t, clipboardContents);
                }
                catch(UnsupportedFlavorException e){
                    // If the document data cannot be read, the transferable still goes on the
                    // clipboard but with no owner, and the count below is still raised.
                    clip.setContents(t, null);
                }
                catch(IOException e){
                    clip.setContents(t, null);
                }
                exportDone(comp, t, actions);
                fireDocumentFlavourChanged(true);
                return;
            }
        }

        exportDone(comp, null, NONE);
    }


    public int getSourceActions(JComponent c) {
        DebugLog.log("Drag component: "+c);
        // Any non-null value of the client property marks the component as local and allows moving
        // as well as copying.
        if (c.getClientProperty(TABLE_IS_LOCAL) != null) {
            return COPY_OR_MOVE;
        }
        return COPY;
    }

    @Override
    public boolean importData(JComponent c, final Transferable t) {
        if(t == null)
            return false;
        // Documents are imported only when the document flavour is offered and the target
        // component itself implements DocumentImporter.
        if (canImport(c, t.getTransferDataFlavors()) && c instanceof DocumentImporter) {
            DocumentClipboardTransferable clipboardContents = null;
            try{
                clipboardContents = (DocumentClipboardTransferable)t.getTransferData(DocumentClipboardTransferable.documentListFlavor);
            }
            catch(UnsupportedFlavorException e){
                ErrorReporter.reportException(e);
                return false;
            }
            catch(IOException e){
                ErrorReporter.reportException(e);
                return false;
            }
            DocumentImporter importer = (DocumentImporter)c;
            DocumentImporter.DuplicateNamePolicy policy = DocumentImporter.DuplicateNamePolicy.promptAndReplace;
            // Documents whose label equals the target's unique identifier get unique names on
            // clashes; documents with any other label use the prompt-and-replace policy.
            if(clipboardContents.getLabel().equals(importer.getUniqueIdentifier())) {
                policy = DocumentImporter.DuplicateNamePolicy.giveUniqueName;
            }
            // The documents are copied into a new list and rewrapped with the same label and
            // component; the returned task is dropped and success is reported at once.
            importer.importDocuments(new DocumentListSelection(new ArrayList<AnnotatedPluginDocument>(clipboardContents.documents), clipboardContents.getLabel(), clipboardContents.getComponent()), policy);
            return true;
        }
        // For an importer this is reached only when the document flavour is absent; the fallback
        // action runs, but false is still returned.
        if (c instanceof DocumentImporter && importFromClipboardAction != null) {
            // not documents: fall back to the registered clipboard import action
            importFromClipboardAction.run();
        }
        return false;
    }

    /**
     * Static and shared; while null, non-document pastes into an importer do nothing.
     */
    private static Runnable importFromClipboardAction = null;

    /**
     * Sets what is run when something other than documents is pasted into a document importer.
     */
    public static void setImportFromClipboardAction(Runnable importFromClipboardAction) {
        DocumentTransferHandler.importFromClipboardAction = importFromClipboardAction;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        if(data == null)
            return;
        try{
            DocumentClipboardTransferable docTransData = ((DocumentClipboardTransferable) data.getTransferData(DocumentClipboardTransferable.documentListFlavor));
            if(!docTransData.isEnabled()) {
                // The move flag follows the MOVE bit: COPY_OR_MOVE (3) & MOVE (2) is nonzero, so
                // moving is true, while COPY (1) gives false.
                docTransData.setMoving((action & MOVE) != 0);
            }
        }
        catch(UnsupportedFlavorException e){e.printStackTrace();}
        catch(IOException e){e.printStackTrace();}
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        DebugLog.log("can import: " +comp);
        // Flavours are compared by identity, so only the shared documentListFlavor instance
        // matches, not an equal DataFlavor built elsewhere.
        for(DataFlavor flavour : transferFlavors) {
            if(flavour == DocumentClipboardTransferable.documentListFlavor)
                return true;
        }
        return false;
    }

    public static void addDocumentFlavourListener(DocumentFlavourListener listener) {
        listeners.add(listener);
    }
    public static void removeDocumentFlavourListener(DocumentFlavourListener listener) {
        listeners.remove(listener);
    }

    private static void fireDocumentFlavourChanged(boolean isClipboardContentDocuments) {
        if(isClipboardContentDocuments) {
            // For example, two exports and then one lost ownership leave the count at 1, so
            // listeners still get true.
            documentsOnClipboard++;
        }
        else {
            documentsOnClipboard--;
        }
        for (DocumentFlavourListener documentFlavourListener : listeners) {
            documentFlavourListener.onDocumentFlavourChanged(isClipboardContentDocuments());
        }
    }

    public static boolean isClipboardContentDocuments() {
        return documentsOnClipboard != 0;
    }

    /**
     * Call when a document loses ownership of the clipboard.
     *
     * @param documentURNs the urns that the document referenced.
     */
    public static void documentLostOwnershipOfClipbaord(String[] documentURNs) {
        // References are removed first, then the count drops and listeners are told.
        removeOriginalDocumentReferences(documentURNs);
        fireDocumentFlavourChanged(false);
    }

    /**
     * Uses the hidden folder of the first writable service that holds a document with this URN,
     * falling back to the default writable service when none does.
     */
    private static WritableDatabaseService getHiddenFolder(URN urn) throws DatabaseServiceException {
        List<WritableDatabaseService> writableServices = PrivateServices.getWritableServices();
        for (WritableDatabaseService writableService : writableServices) {
            AnnotatedPluginDocument doc = writableService.getDocument(urn);
            if(doc != null) {
                return getHiddenFolder(writableService);
            }
        }
        return getHiddenFolder(PrivateServices.getDefaultWritableService());
    }
    static WritableDatabaseService getHiddenFolder(WritableDatabaseService localService) throws DatabaseServiceException {
        // Every caller reaches the hidden folder through this fixed name, so adding, removing and
        // clearing references all work on the same folder of a service.
        return localService.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
    }
    private static boolean referencesClearedOnStartup = false;
    private static final String HIDDEN_FOLDER_NAME = "copyAndPasteTemporaryReferenceDocuments";

    /*package*/ static void removeOriginalDocumentReferences(final String[] references) {
        // Empty input returns here, before urns.get(0) below could fail.
        if(references.length == 0) {
            return;
        }
        Runnable deleteOriginalLocalReferences = new Runnable() {
            public void run() {
                try {
                    // Waits for the startup clearing so both do not work on the hidden folder at
                    // once.
                    waitForClearOriginalDocumentReferencesToFinish();
                    List<URN> urns = new ArrayList<URN>();
                    for (String document : references) {
                        urns.add(new URN(document));
                    }
                    // The folder is chosen from the first URN alone, so all given URNs are looked
                    // up in that one service.
                    WritableDatabaseService hiddenFolder = getHiddenFolder(urns.get(0));
                    List<AnnotatedPluginDocument> referenceDocuments = hiddenFolder.retrieve("");
                    for (AnnotatedPluginDocument referenceDocument : referenceDocuments) {
                        // Each folder document is cast to ReferenceDocument; ones whose
                        // getDocumentOrNull gives null are skipped.
                        ReferenceDocument document = (ReferenceDocument)referenceDocument.getDocumentOrNull();
                        if(document != null && document.refersTo(urns)) {
                                hiddenFolder.removeDocument(referenceDocument, ProgressListener.EMPTY);
                        }
                    }
                } catch (MalformedURNException e) {
                    ErrorReporter.reportException(e);
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportException(e);
                }
            }
        };

        // On the event thread the work is handed to a DelayDialog with a wait message; on any
        // other thread it runs inline before this method returns.
        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame) null, deleteOriginalLocalReferences, "Please wait...", false);
        }
        else {
            deleteOriginalLocalReferences.run();
        }
    }

    /**
     * Set by the clearing thread when it ends; the clearing catches DatabaseServiceException, so
     * an error there still sets it.
     */
    private static AtomicBoolean clearOriginalDocumentReferencesFinished = new AtomicBoolean(false);
    private static void clearOriginalDocumentReferencesInBackgroundThread() {
        new Thread("clearOriginalDocumentReferences"){
            public void run() {
                clearOriginalDocumentReferences();
                clearOriginalDocumentReferencesFinished.set(true);
            }
        }.start();
    }

    private static void waitForClearOriginalDocumentReferencesToFinish() {
        // Polls every 50 ms until the clearing thread sets the flag.
        while(!clearOriginalDocumentReferencesFinished.get()) {
            ThreadUtilities.sleep(50);
        }
    }

    /*package*/ static void clearOriginalDocumentReferences() {
        Runnable deleteOriginalLocalReferences = new Runnable() {
            public void run() {
                try {
                    List<WritableDatabaseService> services = PrivateServices.getWritableServices();
                    // Removes every document in each writable service's hidden folder, whatever it
                    // refers to.
                    for (WritableDatabaseService service : services) {
                        WritableDatabaseService hiddenFolder = getHiddenFolder(service);
                        List<AnnotatedPluginDocument> referenceDocuments = hiddenFolder.retrieve("");
                        for (AnnotatedPluginDocument referenceDocument : referenceDocuments) {
                            hiddenFolder.removeDocument(referenceDocument, ProgressListener.EMPTY);
                        }
                    }
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportException(e);
                }
            }
        };
        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame) null, deleteOriginalLocalReferences, "Loading documents...", false);
        }
        else {
            deleteOriginalLocalReferences.run();
        }
    }

    /*package*/ static void addOriginalDocumentReferences(final String[] documentURNs) {
        if(documentURNs.length == 0) {
            return;
        }
        // One ReferenceDocument covers all the given URNs and is stored as a copy in the hidden
        // folder of the service holding the first URN.
        Runnable addOriginalReferences = new Runnable() {
            public void run() {
                try{
                    // Waits for the startup clearing, which removes every hidden-folder document
                    // and so could remove this new reference.
                    waitForClearOriginalDocumentReferencesToFinish();
                    List<URN> urns = new ArrayList<URN>();
                    for (String eachDocument : documentURNs) {
                        urns.add(new URN(eachDocument));
                    }
                    URN urn = urns.get(0);
                    AnnotatedPluginDocument copyAnnotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(new ReferenceDocument(urns));
                    WritableDatabaseService localHiddenFolder = getHiddenFolder(urn);
                    localHiddenFolder.addDocumentCopy(copyAnnotatedDoc, ProgressListener.EMPTY);
                } catch (MalformedURNException e) {
                    ErrorReporter.reportException(e);
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportException(e);
                }
            }
        };

        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame) null, addOriginalReferences, "Copying documents...",false);
        }
        else {
            addOriginalReferences.run();
        }
    }


    public DocumentTransferHandler(){
        super();
        // Locking PREFS makes the check and the set atomic, so concurrent constructors start the
        // clearing thread only once.
        synchronized (PREFS) {
            if(!referencesClearedOnStartup) {
                referencesClearedOnStartup = true;
                clearOriginalDocumentReferencesInBackgroundThread();
            }
        }
    }

    /**
     * @return an image of a label with the text (shown as selected) and the icon, for dragging
     */
    public static Image getDragImage(String text, Icon icon, Font font) {
        JLabel transferLabel = new JLabel();
        transferLabel.setIcon(icon);
        transferLabel.setText(text);
        transferLabel.setFont(font);

        // With text, the label is painted opaque in list selection colours with a 3-pixel side
        // border; with null text only the icon is drawn, on a transparent background.
        if (text != null) {
            transferLabel.setOpaque(true);
            transferLabel.setBorder(new MatteBorder(0, 3, 0, 3, UIManager.getDefaults().getColor("List.selectionBackground")));
            transferLabel.setForeground(UIManager.getDefaults().getColor("List.selectionForeground"));
            transferLabel.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
        }
        transferLabel.setSize(transferLabel.getPreferredSize());

        // The image is enlarged by these margins and the label is painted offset by them, leaving
        // a transparent strip at left and top; for a 100×20 label off Mac, with unscaled values,
        // that gives 118×24.
        int missingLeftIcon = GuiUtilities.getScaledValue(SystemUtilities.isMac() ? 12 : 18);
        int missingTopIcon = GuiUtilities.getScaledValue(4);

        BufferedImage image = new BufferedImage(transferLabel.getPreferredSize().width + missingLeftIcon,
                transferLabel.getPreferredSize().height + missingTopIcon, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = image.createGraphics();
        g.translate(missingLeftIcon, missingTopIcon);

        transferLabel.paint(g);
        g.dispose();

        return image;
    }
}
