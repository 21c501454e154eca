/*
 * Decides what happens to operation-record links when a document that came from, or fed into, a
 * recorded operation is saved or deleted. On save, handleActiveLinksOnSave picks a behaviour,
 * asking the user in a dialog except on a server. It then either reruns each descendant's recorded
 * operation and writes the new results into the existing outputs, or marks the parent and
 * descendant links inactive and saves those records. For deletion, setCleanupTracking stores a
 * snapshot of a document's link URNs in a shared synchronized map, and cleanUpOnDelete later takes
 * that snapshot and uses it to detach inputs and deactivate descendants. Composite progress
 * listeners give each nested step a share of its caller's progress.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;
import com.nordedex.plugins.parentdescendantviewer.viewers.settings.ViewerSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.Log;

/**
 * Only static methods; the one piece of mutable state is the cleanups map shared by the
 * delete-tracking methods.
 */
public class ActiveLinkHandler {

    /**
     * Button labels for the prompt; promptActiveLinkBehaviour compares the dialog result only
     * against PROPAGATE_CHANGES, so any other result counts as deactivating.
     */
    public static final String PROPAGATE_CHANGES = "Propagate Changes";
    public static final String DEACTIVATE_LINKS = "Deactivate Links";

    /**
     * Returns false when a step failed, after the error has been passed to the exception handler,
     * and true otherwise. With PromptUser, the parent link is deactivated first, with a message
     * except on a server. Progress is split in half, and the second half goes to whichever
     * behaviour the prompt then returns.
     */
    public static boolean handleActiveLinksOnSave(AnnotatedDocumentImplementation document, final ActiveLinkSaveBehaviour saveBehaviour, ProgressListener progress) {
        ActiveLinkSaveBehaviour behaviour = saveBehaviour;
        if(behaviour == ActiveLinkSaveBehaviour.PromptUser) {
            CompositeProgressListener cpl = new CompositeProgressListener(progress, 2);
            if(!deactivateParentLink(document, cpl, !Geneious.isServer())) {
                return false;
            }
            // Reassigning progress makes the later propagate or deactivate step report into the
            // second subtask instead of the caller's whole listener.
            progress = cpl;
            cpl.beginNextSubtask();
            try {
                behaviour = promptActiveLinkBehaviour(document);
            } catch(DocumentOperationException e) {
                com.nordedex.geneious.common.ExceptionHandling.handle("Failed to load descendant operation records", e);
                return false;
            }
            // Null means no descendant record with an active link was found, so there is nothing
            // to propagate or deactivate.
            if(behaviour == null) {
                return true;
            }
        }
        // Any other behaviour value leaves links untouched and reports success.
        if(behaviour == ActiveLinkSaveBehaviour.PropagateChanges) {
            return propagateDescendantChanges(document, progress);
        } else if(behaviour == ActiveLinkSaveBehaviour.DeactivateLinks) {
            return deactivateAllLinks(document, progress);
        }
        return true;
    }

    /**
     * On a server this returns PropagateChanges without prompting. Otherwise it asks only when at
     * least one descendant record still resolves and has an active link; records whose URN no
     * longer resolves are skipped. The collected list is used only for that emptiness check.
     */
    private static ActiveLinkSaveBehaviour promptActiveLinkBehaviour(AnnotatedDocumentImplementation document) throws DocumentOperationException {
        if(Geneious.isServer()) {
            return ActiveLinkSaveBehaviour.PropagateChanges;
        }
        List<URN> descendants = document.getDescendantOperationRecords();
        if(descendants.isEmpty()) {
            return null;
        }
        List<AnnotatedPluginDocument> records = new ArrayList<AnnotatedPluginDocument>();
        for(URN descendantUrn : descendants) {
            AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(descendantUrn);
            if(record != null && ((OperationRecordDocument)record.getDocument()).hasAnyActiveLinks()) {
                records.add(record);
            }
        }
        if(records.isEmpty()) {
            return null;
        }
        // Offers the two labels with propagating as the default; the panel shows the descendants
        // of the document being saved.
        Object result = Dialogs.showDialog(
                new Dialogs.DialogOptions(new String[]{PROPAGATE_CHANGES, DEACTIVATE_LINKS}, PROPAGATE_CHANGES),
                createDescendantsPanel((AnnotatedPluginDocument)document));
        if(PROPAGATE_CHANGES.equals(result)) {
            return ActiveLinkSaveBehaviour.PropagateChanges;
        } else {
            return ActiveLinkSaveBehaviour.DeactivateLinks;
        }
    }

    /**
     * Builds the panel inside a Runnable passed to invokeNowOrWait and hands it back through an
     * AtomicReference, because a Runnable cannot return a value. The viewer is set to load
     * synchronously inside a DelayDialog task, so its component is ready when the task returns. A
     * load error is shown as an HTML label in place of the viewer. A cancel leaves the reference
     * empty, and the Runnable then throws a RuntimeException.
     */
    private static JPanel createDescendantsPanel(final AnnotatedPluginDocument document) throws DocumentOperationException {
        final AtomicReference<JPanel> result = new AtomicReference<>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                JPanel panel = new GPanel();
                panel.setLayout(new BorderLayout());
                panel.add(createHtmlPane("<b>This document has actively linked descendants:</b>"), BorderLayout.NORTH);
                final ParentOrDescendantSubViewer viewer = new ParentOrDescendantSubViewer(
                        document, true, new ViewerSettings(true, false), null);
                viewer.setLoadAsynchronously(false);
                final AtomicReference<Component> reference = new AtomicReference<Component>();
                DelayDialog.executeTask(null, "Loading Descendants", new ProgressTask<Object>() {
                    @Override
                    public Object execute(ProgressListener progressListener) {
                        try {
                            Component viewerComponent = viewer.createComponent(progressListener);
                            reference.set(viewerComponent);
                        } catch (DocumentOperationException.Canceled ex) {
                            // cancelled: the reference stays empty
                        } catch (DocumentOperationException ex) {
                            // Newlines in the exception details become br tags because the label
                            // renders its text as HTML.
                            JLabel errorLabel = new JLabel("<html><b>Error: " + ex.getMessage() + "</b><br><br>" +
                                    com.nordedex.geneious.common.ExceptionHandling.getDetails(ex).replace("\n", "<br>"));
                            reference.set(errorLabel);
                        }
                        return null;
                    }
                }, false);
                if (reference.get() == null) {
                    throw new RuntimeException("Should not be able to cancel this :(");
                }
                JScrollPane viewerComponent = new JScrollPane(reference.get());
                // The 450 by 150 preferred size keeps a long descendant list inside the scroll
                // pane instead of stretching the dialog.
                viewerComponent.setPreferredSize(new Dimension(450, 150));
                panel.add(viewerComponent, BorderLayout.CENTER);
                panel.setBorder(new EmptyBorder(0,10,0,10));
                result.set(panel);
            }
        });
        return result.get();
    }

    /**
     * Returns a read-only, transparent HTML pane whose CSS body rule copies the family and point
     * size of the standard dialog font. The contents string goes into the body unchanged, so it
     * must already be valid HTML. The method is package-private so other classes here can reuse
     * it.
     */
    static GTextPane createHtmlPane(String contents) {
        GTextPane pane = new GTextPane();
        pane.setOpaque(false);
        pane.setContentType("text/html");
        pane.setEditable(false);
        Font standardDialogFont = GuiUtilities.getStandardDialogFont();
        String head = "<head><style type=\"text/css\">" +
                "body{" +
                "font-family: " + standardDialogFont.getFamily() + "; " +
                "color:#000000; " +
                "font-size: " + standardDialogFont.getSize() + "pt; " +
                "}" +
                "</style></head>";
        pane.setText("<html>" + head + "<body>" + contents + "</body></html>");
        return pane;
    }

    /**
     * Splits progress in two: the parent link first, then every descendant record. If the parent
     * step fails, descendants are not touched and false is returned.
     */
    private static boolean deactivateAllLinks(AnnotatedDocumentImplementation document, ProgressListener progress) {
        CompositeProgressListener cpl = new CompositeProgressListener(progress, 2);
        if(!deactivateParentLink(document, cpl, false)) {
            return false;
        }
        cpl.beginNextSubtask();
        return deactivateDescendantLinks(document, cpl);
    }

    /**
     * Gives each descendant record an equal share of progress. A URN that no longer resolves is
     * skipped but still uses up its share, because beginSubtask runs before the lookup. The first
     * DocumentOperationException ends the loop, leaving the remaining records unprocessed; it is
     * then reported and the method returns false.
     */
    private static boolean deactivateDescendantLinks(AnnotatedDocumentImplementation document, ProgressListener progress) {
        try {
            List<URN> descendantOperationRecords = document.getDescendantOperationRecords();
            if(descendantOperationRecords.isEmpty()) {
                return true;
            }
            CompositeProgressListener cpl = new CompositeProgressListener(progress, descendantOperationRecords.size());
            for(URN descendantURN : descendantOperationRecords) {
                cpl.beginSubtask();
                AnnotatedPluginDocument descendant = DocumentUtilities.getDocumentByURN(descendantURN);
                if(descendant==null) {
                    continue;
                }
                deactivateDescendantRecord(descendant, cpl);
            }
            return true;
        } catch (DocumentOperationException e) {
            com.nordedex.geneious.common.ExceptionHandling.handle("Failed to deactivate link to descendant document", e);
            return false;
        }
    }

    /**
     * Marks this document as an inactive output in the record that produced it. No parent record
     * counts as success, while a parent URN that no longer resolves is reported as an error and
     * returns false. The record is saved, and the optional message shown, only when
     * setOutputDocumentActive returns true.
     */
    private static boolean deactivateParentLink(AnnotatedDocumentImplementation document, ProgressListener progress, boolean showMessage) {
        try {
            URN parentOperationRecord = document.getParentOperationRecord();
            if(parentOperationRecord == null) {
                return true;
            }
            AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(parentOperationRecord);
            if(record == null) {
                throw new DocumentOperationException("Can't find parent operation record for " + document.getName() + " urn=" + parentOperationRecord);
            }
            OperationRecordDocument recordDoc = (OperationRecordDocument)record.getDocument();
            boolean success = recordDoc.setOutputDocumentActive(document.getURN(), false);
            if(success) {
                record.saveDocument(ActiveLinkSaveBehaviour.DeactivateLinks, progress);
                if(showMessage) {
                    Dialogs.showMessageDialog("The document " + document.getName() + " was a descendant of another document, but the link has been deactivated due to the changes you made.");
                }
            }
        } catch (DocumentOperationException e) {
            com.nordedex.geneious.common.ExceptionHandling.handle("Failed to deactivate link to parent document", e);
            return false;
        }
        return true;
    }

    /**
     * Deactivates every output of a descendant record and saves it, skipping the save when no link
     * was active; exceptions go to the caller.
     */
    private static void deactivateDescendantRecord(AnnotatedPluginDocument descendant, ProgressListener progress) throws DocumentOperationException {
        OperationRecordDocument descendantRecordDoc = (OperationRecordDocument)descendant.getDocument();
        if(descendantRecordDoc.hasAnyActiveLinks()) {
            descendantRecordDoc.setAllOutputDocumentsActive(false);
            descendant.saveDocument(ActiveLinkSaveBehaviour.DeactivateLinks, progress);
        }
    }

    /**
     * Reruns each descendant operation that still has an active link, counting failures instead of
     * stopping, so one bad record does not block the rest. A failed record has all its outputs
     * deactivated and is saved, unless loading the record itself failed, which leaves
     * descendantRecordDoc null. Only the first exception is reported, together with the count. For
     * example, two failed reruns out of five give a message about 2 operation(s) and a false
     * return.
     */
    private static boolean propagateDescendantChanges(AnnotatedDocumentImplementation document, ProgressListener progress) {
        int failed = 0;
        DocumentOperationException firstException = null;
        List<URN> descendantOperationRecords = document.getDescendantOperationRecords();
        CompositeProgressListener cpl = new CompositeProgressListener(progress, descendantOperationRecords.size());
        for(URN descendantURN : descendantOperationRecords) {
            cpl.beginSubtask();
            AnnotatedPluginDocument descendant = DocumentUtilities.getDocumentByURN(descendantURN);
            if(descendant==null) {
                continue;
            }
            OperationRecordDocument descendantRecordDoc = null;
            try {
                descendantRecordDoc = (OperationRecordDocument)descendant.getDocument();
                if(descendantRecordDoc.hasAnyActiveLinks()) {
                    rerunOperationForDescendants(descendantRecordDoc, cpl);
                }
            } catch(DocumentOperationException e) {
                firstException = firstException==null ? e : firstException;
                ++failed;
                if(descendantRecordDoc != null) {
                    descendantRecordDoc.setAllOutputDocumentsActive(false);
                    descendant.saveDocument();
                }
            }
        }
        if(firstException != null) {
            String msg = "Descendant changes were not successfully applied for "
                    + failed + " operation(s), although the parent document was successfully saved. "
                    + "The failed operation(s) have been changed to inactive links.";
            com.nordedex.geneious.common.ExceptionHandling.handle(msg, firstException);
            return false;
        }
        return true;
    }

    /**
     * Looks up each URN in order and keeps the result index-aligned with the input, adding null
     * for a null or unresolved URN when not required. When required, the first missing document
     * throws an exception naming its URN.
     */
    private static List<AnnotatedPluginDocument> resolveDocuments(List<URN> documentURNs, boolean required) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>(documentURNs.size());
        for(URN urn : documentURNs) {
            AnnotatedPluginDocument doc = urn != null ? DocumentUtilities.getDocumentByURN(urn) : null;
            if(doc == null && required) {
                throw new DocumentOperationException("Can't find document with urn " + urn);
            }
            docs.add(doc);
        }
        return docs;
    }

    /**
     * Applies the original operation upon a parent/ancestor document to the same document, which
     * has been modified.
     * @param operationRecord The operation record for an operation run on the original parent document.
     * @param progress The progress listener for the operation
     * @throws DocumentOperationException if there is a problem with applying the old operation/parameters with the new parent
     */
    public static void rerunOperationForDescendants(OperationRecordDocument operationRecord, ProgressListener progress) throws DocumentOperationException {
        // Every input and additional parent must resolve; a missing one aborts the rerun before
        // the operation is looked up.
        final List<AnnotatedPluginDocument> parents = resolveDocuments(operationRecord.getInputDocuments(), true);
        final List<AnnotatedPluginDocument> additionalParents = resolveDocuments(operationRecord.getAdditionalParentDocuments(), true);

        String id = operationRecord.getOperationId();
        // The operation is found by the ID stored in the record, so if no plugin now supplies that
        // ID the rerun throws.
        DocumentOperation operation = PluginUtilities.getDocumentOperation(id);
        if(operation == null) {
            throw new DocumentOperationException("Could not find operation with ID " + id + ". The plugin might not be installed.");
        }
        // The first half of progress goes to running the operation and the second to writing
        // results into the existing outputs.
        CompositeProgressListener cpl = new CompositeProgressListener(progress, 2);
        // Options are rebuilt from the record's stored values against the current parents, and
        // then the operation produces fresh documents.
        List<AnnotatedPluginDocument> newDocuments = operation.performOperation(parents, cpl,
                operation.getOptions(operationRecord.getOptionsForRecreatingDescendants(), parents, additionalParents));
        // Unresolved outputs stay in the list as nulls, so position i here still matches position
        // i in newDocuments.
        List<AnnotatedPluginDocument> originalDocuments = resolveDocuments(operationRecord.getActiveOutputDocuments(), false);

        // Results are paired by position, so the counts must match; an operation that once made 3
        // outputs and now makes 2 throws before any document is changed.
        if(newDocuments.size() != originalDocuments.size()) {
            throw new DocumentOperationException("The operation '"
                    + operation.getActionOptions().getToolbarName()
                    + "' created " + newDocuments.size()
                    + " document(s) but it originally created "
                    + originalDocuments.size()
                    + " document(s). Descendant changes cannot be applied when the number of generated documents change.");
        }

        cpl.beginNextSubtask();
        CompositeProgressListener documentsProgress = new CompositeProgressListener(cpl, originalDocuments.size());
        for(int i = 0; i < originalDocuments.size(); ++i) {
            documentsProgress.beginSubtask();
            AnnotatedDocumentImplementation original = (AnnotatedDocumentImplementation)originalDocuments.get(i);
            // An output that no longer exists is skipped, and the new document at that position is
            // not used.
            if(original == null) {
                continue;
            }
            AnnotatedPluginDocument newDocument = newDocuments.get(i);
            // A class mismatch throws, but pairs earlier in the loop have already been replaced
            // and saved by then.
            if(!newDocument.getDocumentClass().equals(original.getDocumentClass())) {
                throw new DocumentOperationException("Document classes of old and new documents did not match. Old was " +
                        original.getDocumentClass() + " whilst new was " + newDocument.getDocument() + "\n\n" +
                        "Please report this to Nordedex, along with the following plugin id:\n" + id);
            }
            // Hidden annotations are copied while the original still holds its old content. The
            // original object is then kept and only its content is swapped, and it is saved with
            // the PropagateChanges behaviour.
            HiddenAnnotationCopier.copyHiddenAnnotations(original, newDocument);
            original.replaceDocument(newDocument.getDocument());
            original.saveDocument(ActiveLinkSaveBehaviour.PropagateChanges, documentsProgress);
        }
    }

    /**
     * Snapshots taken while tracking is on, keyed by document; every access locks the map itself.
     */
    private static final Map<AnnotatedPluginDocument, LinkCleanup> cleanups = new HashMap<AnnotatedPluginDocument, LinkCleanup>();

    /**
     * Enabling stores a LinkCleanup only when the document has a loadable parent record or any
     * descendant records; enabling again replaces the earlier snapshot. Disabling drops the
     * snapshot, so a later delete does nothing.
     */
    public static void setCleanupTracking(AnnotatedPluginDocument document, boolean enable) {
        if(enable) {
            OperationRecordDocument parentRecord = findParentOperationRecord(document);
            if(parentRecord != null || !document.getDescendantOperationRecords().isEmpty()) {
                synchronized (cleanups) {
                    cleanups.put(document, new LinkCleanup(document, parentRecord));
                }
            }
        } else {
            synchronized (cleanups) {
                cleanups.remove(document);
            }
        }
    }

    /**
     * Returns null, with a debug log in the last two cases, when there is no parent URN, the URN
     * does not resolve, or the record content cannot be loaded. Callers treat all three the same.
     */
    private static OperationRecordDocument findParentOperationRecord(AnnotatedPluginDocument document) {
        URN recordURN = document.getParentOperationRecord();
        if(recordURN == null) {
            return null;
        }

        AnnotatedPluginDocument parent = DocumentUtilities.getDocumentByURN(recordURN);
        if(parent == null) {
            Log.d("Failed to find operationRecord " + recordURN + " to clean up after deletion of "
                    + document.getName());
            return null;
        }
        OperationRecordDocument parentRecord = (OperationRecordDocument) parent.getDocumentOrNull();
        if(parentRecord == null) {
                Log.d("Failed to load operationRecord for " + parent.getName() + " to clean up after deletion of "
                        + document.getName());
            return null;
        }
        return parentRecord;
    }

    /**
     * Takes the snapshot out under the lock and runs it outside, so the lookups and saves in
     * cleanUp do not hold the map lock. A second call for the same document finds nothing, so each
     * snapshot runs at most once.
     */
    public static void cleanUpOnDelete(AnnotatedPluginDocument document) {
        LinkCleanup cleanup;
        synchronized (cleanups) {
            cleanup = cleanups.remove(document);
        }
        if(cleanup != null) {
            cleanup.cleanUp();
        }
    }

    /**
     * Stores the URNs it needs when constructed, and cleanUp works from those lists rather than
     * from the deleted document. The lists start empty, so without a parent record the input step
     * does nothing.
     */
    private static class LinkCleanup {
        private List<URN> inputUrns = Collections.emptyList();
        private List<URN> outputUrns = Collections.emptyList();
        private List<URN> descendantRecords = Collections.emptyList();
        private URN documentUrn;
        private URN parentRecordUrn;

        public LinkCleanup(AnnotatedPluginDocument document, OperationRecordDocument parentRecord) {
            documentUrn = document.getURN();
            parentRecordUrn = document.getParentOperationRecord();
            if(parentRecord != null) {
                inputUrns = parentRecord.getInputDocuments();
                outputUrns = parentRecord.getOutputDocuments();
            }
            descendantRecords = document.getDescendantOperationRecords();
        }

        /**
         * Inputs are handled before descendants; deactivateDescendants logs
         * DocumentOperationExceptions instead of throwing them.
         */
        public void cleanUp() {
            saveInputDocuments();
            deactivateDescendants();
        }

        /**
         * Returns early if any other output of the parent operation still resolves, because the
         * record still has live outputs. Only when this document was the last remaining output
         * does each input drop the parent record from its descendants, and it is saved only if
         * removeDescendantOperationRecord returns true. For example, with outputs A and B,
         * deleting A while B exists does nothing here; deleting B afterwards detaches the inputs.
         */
        private void saveInputDocuments() {
            for(URN output : outputUrns) {
                if(output != null && !output.equals(documentUrn) && DocumentUtilities.getDocumentByURN(output) != null) {
                    return;
                }
            }
            for(URN inputUrn : inputUrns) {
                AnnotatedDocumentImplementation input = (AnnotatedDocumentImplementation) DocumentUtilities.getDocumentByURN(inputUrn);
                if(input != null && input.removeDescendantOperationRecord(parentRecordUrn)) {
                    input.save();
                }
            }
        }

        /**
         * Marks all outputs of each descendant record inactive. Records that are unresolved or
         * unreadable are logged and skipped, so the rest are still processed.
         */
        private void deactivateDescendants() {
            for(URN urn : descendantRecords) {
                AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(urn);
                if(record == null) {
                    Log.d("Can't find descendant record (" + urn + ") for cleanup when deleting document " + documentUrn);
                    continue;
                }
                try {
                    OperationRecordDocument recordDocument = (OperationRecordDocument) record.getDocument();
                    if(recordDocument.hasAnyActiveLinks()) {
                        recordDocument.setAllOutputDocumentsActive(false);
                        record.saveDocument();
                    }
                } catch (DocumentOperationException e) {
                    Log.d("Can't find descendant record (" + urn + ") for cleanup when deleting document " + documentUrn + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
