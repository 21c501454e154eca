/*
 * Clipboard and drag payload for a list of annotated documents, optionally paired with the source
 * list they came from. It offers itself under annotatedDocumentFlavor and pretty-printed XML under
 * the string flavor. setMoving marks the documents as being moved, and lostOwnership clears that
 * mark. importInto starts a background task that copies or moves the documents into a writable
 * service, prompting on duplicate names according to the chosen policy. A completed move also
 * removes the documents from the source. After the task ends, the transferable is frozen and its
 * source is dropped.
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
import com.nordedex.utilities.SettingsFlusher;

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
import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.BackgroundTask;
import unnamed.TaskRunner;

public class DocumentListTransferable implements ClipboardOwner, Transferable {
    /**
     * Receivers asking for this flavor get the transferable itself, not the bare list, so they can
     * reach the move state and importInto.
     */
    public static final DataFlavor annotatedDocumentFlavor = new DataFlavor(AnnotatedDocumentList.class, "AnnotatedDocumentList");

    /**
     * Required for moving; successfully moved documents are removed from it, and importInto clears
     * it once the task ends.
     */
    AnnotatedDocumentList source;
    boolean moving;
    /**
     * May be replaced by an empty DocumentCache when the size limit is exceeded, and is set to
     * null after import when pasting is allowed.
     */
    AnnotatedDocumentList documents;
    private final String name;
    private final Component parentComponent;

    private DataFlavor[] flavors;
    /**
     * Set once importInto's task ends, so later setMoving calls, including the one from
     * lostOwnership, do nothing.
     */
    boolean frozen = false;
    private boolean pasteAllowed = true;

    public DocumentListTransferable(AnnotatedDocumentList documents, String name, Component parentComponent){
        this.documents = documents;
        this.name = name;
        this.parentComponent = parentComponent;
        flavors = new DataFlavor[]{annotatedDocumentFlavor};
    }

    public DocumentListTransferable(AnnotatedDocumentList source, AnnotatedDocumentList documents, String name, Component parentComponent) {
        this(documents, name, parentComponent);
        this.source = source;
    }

    public Component getComponent() {
        return parentComponent;
    }

    /**
     * Returns early when frozen or when the state is unchanged, so documents are only re-flagged
     * on a real change. Moving without a source is rejected because importInto has nothing to
     * remove the documents from.
     */
    public void setMoving(boolean moving) {
        if (frozen) {
            return;
        }
        if (moving && source == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        if (this.moving == moving) {
            return;
        }
        this.moving = moving;
        for (AnnotatedDocument document : documents) {
            ((AnnotatedDocument)document).setBeingMoved(moving);
        }
    }

    public String getName() { return name; }

    public DataFlavor[] getTransferDataFlavors() { return flavors; }

    /**
     * Makes the size check in getTransferData run only on the first request for the document
     * flavor.
     */
    private boolean dataRequested = false;
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor flavor1 : flavors) {
            if (flavor.equals(flavor1)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(annotatedDocumentFlavor)) {
            // On first request, finds the largest single document (the maximum, not the sum). For
            // sizes 10, 40 and 25, the length checked is 40. If SettingsFlusher rejects that size,
            // the list is swapped for an empty DocumentCache, so later pastes carry no documents.
            if (!dataRequested) {
                dataRequested = true;
                long length = 0;
                for (AnnotatedDocument document : documents) {
                    length = Math.max(length, ((AnnotatedDocumentImplementation)document).getSize());
                }
                if (SettingsFlusher.exceedsSizeLimit(length, "copy these documents")) {
                    documents = new DocumentCache();
                }
            }
            return this;
        }

        if (flavor.equals(DataFlavor.stringFlavor)) {
            // Text requests serialize the current list through DocumentXml on every call, with no
            // size check.
            Element root = DocumentXml.documentListToXml(documents);
            Document doc = new Document(root);

            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            return outputter.outputString(doc);
        }

        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public String toString() {
        return "DocumentListFlavour: "+documents.size();
    }

    /**
     * Clears the moving flag first. Only when the first document is in the local repository does
     * it pass all document names to DocumentTransferHandler.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        setMoving(false);
        if(!isLocal()) return;
        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getDocumentNames());
    }

    /**
     * Builds the task, starts it through TaskRunner and returns it so callers can track it.
     * Whatever result performCopy gives, the task then clears moving, freezes the transferable and
     * drops the source.
     */
    public BackgroundTask importInto(final WritableDatabaseService service, final DocumentImporter.DuplicateNamePolicy duplicateNamePolicy) {
        BackgroundTask transferTask = new BackgroundTask(service.getName(), "Importing", BackgroundTask.Kind.IMPORT) {
            @Override
            @SuppressWarnings({"unchecked"})
            protected Result execute() {
                Result result = performCopy();

                setMoving(false);
                frozen = true;
                source = null;
                // When pasting is allowed, the document list is released after import; otherwise
                // it is kept.
                if(isPasteAllowed()) {
                    documents = null;
                }
                return result;
            }

            protected Result performCopy() {
                String label = moving ? "Moving documents" : "Copying documents";
                ProgressFrame progressFrame = new ProgressFrame(label, label);
                progressFrame.setCancelButtonLabel("Stop");

                DocumentMover origin = null;
                if(source instanceof DocumentMover) origin = (DocumentMover)source;

                Map<String, AnnotatedPluginDocument> nameToExistingDocument = new HashMap<String, AnnotatedPluginDocument>();
                // Unless the policy is noAction, the whole destination is browsed into a
                // name-to-document map. A cancelled retrieval aborts the task. Other errors are
                // reported, and the copy goes on with whatever names were collected.
                if(duplicateNamePolicy != DocumentImporter.DuplicateNamePolicy.noAction) {
                    try {
                        service.retrieve(Query.Factory.createBrowseQuery(), new MapCollectingCallback(this, progressFrame, nameToExistingDocument), new URN[0]);
                    } catch (DatabaseServiceException e) {
                        if(e instanceof DocumentRetrievalCanceledException) {
                            return CANCELLED;
                        } else {
                            ErrorReporter.report(e);
                        }
                    }
                }
                // A name that occurs twice in the pasted list is dropped from the map, so neither
                // copy prompts or replaces. For example, two pasted "A" documents with an existing
                // "A" in the destination produce no prompt.
                Set<String> encounteredNames = new HashSet<String>();
                for (AnnotatedDocument document : documents) {
                    if(encounteredNames.contains(document.getName())) {
                        nameToExistingDocument.remove(document.getName());
                    } else {
                        encounteredNames.add(document.getName());
                    }
                }

                int count = documents.size();

                // Shared across the loop: once alwaysReplace is chosen, no further prompts appear.
                // The AtomicReference lets the UI-thread runnable hand its answer back to the task
                // thread.
                AtomicReference<ReplacePolicy> replacePolicy = new AtomicReference<ReplacePolicy>(null);
                // A fast move happens only when moving from a DocumentMover source that supports
                // this destination; the documents are then moved rather than copied.
                boolean rapidMove = moving && origin != null && origin.supportsMovingTo(service);
                if(rapidMove) {               //quick move within Local Documents

                    AnnotatedDocumentList andNotReplacing = new DocumentCache();
                    List<AnnotatedPluginDocument> toRemove = new ArrayList<AnnotatedPluginDocument>();
                    for(int i=0; i < count; i++) {
                        final AnnotatedDocument document = documents.getDocument(i);

                        AnnotatedPluginDocument existing = null;
                        if(nameToExistingDocument.containsKey(document.getName())) {
                            existing = nameToExistingDocument.get(document.getName());
                            // A document found under its own name is itself, not a duplicate, so
                            // it is not offered for replacement.
                            if(existing == document) existing = null;
                        }
                        if(duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existing != null) {
                            if(replacePolicy.get() != ReplacePolicy.alwaysReplace) {
                                // Runs the dialog on the UI thread and blocks the task until the
                                // user answers.
                                ThreadUtilities.invokeNowOrWait(new Runnable(){
                                    public void run() {
                                        // The Replace All choice is offered only when more than
                                        // one document is being pasted.
                                        replacePolicy.set(promptReplace(null, document.getName(), DocumentListTransferable.this.documents.size() > 1));
                                    }
                                });
                                if(replacePolicy.get() == ReplacePolicy.cancel) {
                                    progressFrame.setComplete();
                                    markCancelled();
                                    return CANCELLED;
                                }
                            }
                            if(replacePolicy.get() == ReplacePolicy.replace || replacePolicy.get() == ReplacePolicy.alwaysReplace) {
                                toRemove.add(existing);
                            } else {
                                // A declined document is left out of the move and stays where it
                                // is.
                                andNotReplacing.add(document);
                            }
                        }
                    }

                    // Conflicting destination documents are removed before the move. A failed
                    // removal is reported and does not stop the loop; cancelling does.
                    for (AnnotatedPluginDocument document : toRemove) {
                        try {
                            service.removeDocument(document, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            ErrorReporter.report("Failed to replace document", e);
                        }
                        if(progressFrame.isCanceled()) {
                            markCancelled();
                            return CANCELLED;
                        }
                    }

                    AnnotatedDocumentList toFix = new DocumentCache();
                    // Every document except the declined ones is moved, including those with no
                    // name conflict.
                    toFix.addAll(documents);
                    toFix.removeAll(andNotReplacing);
                    try {
                        origin.moveDocuments(new ArrayList<AnnotatedPluginDocument>(toFix), service, progressFrame);
                    } catch (DatabaseServiceException e) {
                        ErrorReporter.report("Failed to update Local Documents", e);
                    }
                    if(progressFrame.isCanceled()) {
                        markCancelled();
                        return CANCELLED;
                    }
                    progressFrame.setComplete();
                    return COMPLETED;
                }

                // On the copy path, each document is first classified as skipped, replacing an
                // existing one, or new. Replaced destination documents are then removed, and
                // finally the rest are copied in one call.
                Set<AnnotatedDocument> skipped = new HashSet<AnnotatedDocument>();
                Map<AnnotatedDocument, AnnotatedPluginDocument> correspondingFolders = new HashMap<AnnotatedDocument, AnnotatedPluginDocument>();
                Set<AnnotatedDocument> finalFolders = new HashSet<AnnotatedDocument>();
                boolean doSourceRemove = false;
                try {
                    for(int i=0; i < count; i++) {
                        final AnnotatedDocument document = documents.getDocument(i);

                        AnnotatedPluginDocument existing = null;
                        // Unlike the fast move, the same-document check is absent here, because
                        // copying always creates a new document.
                        if(nameToExistingDocument.containsKey(document.getName())) {
                            existing = nameToExistingDocument.get(document.getName());
                        }

                        if(duplicateNamePolicy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existing != null) {
                            if(replacePolicy.get() != ReplacePolicy.alwaysReplace) {
                                ThreadUtilities.invokeNowOrWait(new Runnable(){
                                    public void run() {
                                        replacePolicy.set(promptReplace(null, document.getName(), DocumentListTransferable.this.documents.size() > 1));
                                    }
                                });
                                if(replacePolicy.get() == ReplacePolicy.cancel) {
                                    progressFrame.setComplete();
                                    markCancelled();
                                    return CANCELLED;
                                }
                            }
                            if(replacePolicy.get() == ReplacePolicy.replace || replacePolicy.get() == ReplacePolicy.alwaysReplace) {
                                correspondingFolders.put(document, existing);
                                finalFolders.add(document);
                            } else {
                                skipped.add(document);
                            }
                        } else {
                            finalFolders.add(document);
                        }
                    }
                    List<AnnotatedDocument> toCopy = new ArrayList<AnnotatedDocument>();


                    // Progress is split 1:9 between preparation and copying, with the preparation
                    // share divided evenly per document.
                    CompositeProgressListener bigProgress = new CompositeProgressListener(progressFrame, new double[]{1.0, 9.0});
                    CompositeProgressListener perFolder = new CompositeProgressListener(bigProgress, count);


                    bigProgress.beginSubtask("Preparing to copy");

                    for(int i=0; i < count; i++) {
                        perFolder.beginSubtask("Preparing to copy document "+(i+1)+" of "+count);

                        if(perFolder.isCanceled()) {
                            markCancelled();
                            return CANCELLED;
                        }

                        AnnotatedDocument document = documents.getDocument(i);
                        if(skipped.contains(document)) continue;

                        if(correspondingFolders.containsKey(document)) {
                            AnnotatedPluginDocument existing = correspondingFolders.get(document);
                            // The removed document's name leaves the map, so the names handed to
                            // the copier no longer include it.
                            nameToExistingDocument.remove(existing.getName());
                            service.removeDocument(existing, perFolder);
                            if(perFolder.isCanceled()) {
                                markCancelled();
                                return CANCELLED;
                            }
                        }

                        toCopy.add(document);
                    }

                    bigProgress.beginSubtask("");

                    DocumentCopier.CopyOptions options = new DocumentCopier.CopyOptions();
                    options.withProgressListener(bigProgress);
                    // The copier receives the names still present in the destination after
                    // removals.
                    options.withDocumentNames(nameToExistingDocument.keySet());
                    DocumentCopier.copyDocuments(new ArrayList<AnnotatedPluginDocument>(toCopy), service, options);

                    if(isCancelled()) {
                        markCancelled();
                        return CANCELLED;
                    }

                    // Set only after the copy finished without an exception or a cancel, so a
                    // failed copy never deletes anything from the source.
                    doSourceRemove = true;
                } catch (DatabaseServiceException e) {
                    if(progressFrame.isCanceled()) {
                        markCancelled();
                        return CANCELLED;
                    } else {
                        ErrorReporter.report("Failed to import documents", e);
                    }
                }
                progressFrame.setComplete();
                if(!moving || !doSourceRemove) return COMPLETED;

                // Reached only for completed moves. finalFolders excludes skipped documents, so
                // declined ones stay in the source.
                source.removeAll(finalFolders);

                return COMPLETED;
            }

        };
        TaskRunner.start(transferTask);
        return transferTask;
    }

    /**
     * Every document must come from a writable service that is either local alongside a local
     * destination or shares the destination's database root ID. An empty list returns true.
     */
    public boolean isCompatibleWith(WritableDatabaseService destinationService) {
        for (AnnotatedDocument document : documents) {
            DatabaseService outsideService = document.getDatabase();
            if(!(outsideService instanceof WritableDatabaseService)) {
                return false;
            }
            WritableDatabaseService sourceService = (WritableDatabaseService)outsideService;

            if(!((sourceService.isLocal() && destinationService.isLocal()) || sourceService.getDatabaseRoot().getUniqueID().equals(destinationService.getDatabaseRoot().getUniqueID()))) {
                return false;
            }            
        }
        return true;
    }

    public void setPasteAllowed(boolean pasteAllowed) {
        this.pasteAllowed = pasteAllowed;
    }

    public boolean isPasteAllowed() {
        return pasteAllowed;
    }

    public String[] getDocumentNames() {
        String[] names = new String[documents.size()];
        for(int i=0; i < documents.size(); i++) {
            names[i] = documents.get(i).getName();
        }
        return names;
    }

    public boolean isLocal() {
        // Decided by the first document alone.
        return documents.get(0).isInLocalRepository();
    }

    public boolean isEmpty() {
        return documents.size() == 0;
    }

    enum ReplacePolicy{
        replace, dontReplace, alwaysReplace, cancel
    }

    /**
     *
     * @param parentComponent the parent component.
     * @param name the document name
     * @param replaceAllOption whether a "Replace All" option should be presented
     * @return the chosen policy
     */
    static ReplacePolicy promptReplace(Component parentComponent, String name, boolean replaceAllOption) {

        // The three-button set is used only when Replace All is offered. That option is an extra
        // button in a padded panel that closes its own window and records the press in allPressed.
        Dialogs.DialogAction[] buttons = replaceAllOption ? Dialogs.YES_NO_CANCEL : Dialogs.YES_NO;
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, "Replace?", parentComponent, Dialogs.DialogIcon.WARNING);

        final AtomicBoolean allPressed = new AtomicBoolean(false);
        JComponent extraComponent = null;
        if(replaceAllOption) {
            JButton allButton = new JButton(new AbstractAction("Replace All") {
                public void actionPerformed(ActionEvent e) {
                    allPressed.set(true);
                    ((Window)((AbstractButton)e.getSource()).getRootPane().getParent()).dispose();
                }
            });

            extraComponent = new JPanel(new FlowLayout());
            extraComponent.add(allButton);
            extraComponent.setPreferredSize(new Dimension(allButton.getPreferredSize().width + 10, allButton.getPreferredSize().height + 10));
        }

        StringBuilder message = new StringBuilder();
        message.append("This destination already contains a document with the name ");
        message.append("\"").append(Note.escapeHTMLLogicals(name)).append("\"").append(".<br> The existing document cannot be recovered if you choose to ");
        message.append("replace it.<br><br>");

        message.append("Do you wish to replace?");

        Object result = Dialogs.showDialog(options, message.toString(), extraComponent);

        // NO and YES are checked before allPressed because closing through the Replace All button
        // yields neither of them. Cancel counts only when Replace All was not pressed, and any
        // other result throws.
        if (result.equals(Dialogs.NO)) {
            return ReplacePolicy.dontReplace;
        } else if (result.equals(Dialogs.YES)) {
            return ReplacePolicy.replace;
        } else if(allPressed.get()) {
            return ReplacePolicy.alwaysReplace;
        } else if(result.equals(Dialogs.CANCEL)) {
            return ReplacePolicy.cancel;
        } else {
            throw new IllegalStateException("Dialogs returned funny result: "+result);
        }
    }
}
