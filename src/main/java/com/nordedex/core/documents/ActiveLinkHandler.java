/*
 * Decides what happens to actively linked parent and descendant operation records when a document
 * is saved: either the recorded operations are rerun so descendants pick up the change, or the
 * links are marked inactive. saveWithLinkBehaviour is the entry point. With PromptUser it first
 * deactivates the link from the parent record, then asks the user which way to go (or defaults
 * when headless), and then dispatches to propagateChanges or deactivateLinks.
 * propagateToDescendants reruns one record's operation through a callback that only collects the
 * output, checks it against the saved outputs, and swaps the new content into each saved output
 * before saving it. A static map, locked on itself, holds a DeletionCleanup for each open linked
 * document, so that onDocumentDeleted can detach inputs and deactivate descendants after
 * trackDocument has registered it.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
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

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ActiveLinkHandler {

    /**
     * These are the two dialog button labels. The returned choice is compared only against
     * PROPAGATE_CHANGES_OPTION, so any other result maps to DeactivateLinks.
     */
    public static final String PROPAGATE_CHANGES_OPTION = "Propagate Changes";
    public static final String DEACTIVATE_LINKS_OPTION = "Deactivate Links";
    /**
     * Keyed by document and read or written only inside synchronized (cleanups). trackDocument
     * adds an entry on open and removes it on close; onDocumentDeleted removes it and runs it.
     */
    private static final Map<AnnotatedPluginDocument, DeletionCleanup> cleanups = new HashMap<AnnotatedPluginDocument, DeletionCleanup>();

    /**
     * Returns false when a step failed, after its error has already been shown, and true
     * otherwise. A behaviour other than PromptUser, PropagateChanges or DeactivateLinks falls
     * through to true without touching any link.
     */
    public static boolean saveWithLinkBehaviour(
            AnnotatedDocumentImplementation doc, AnnotatedPluginDocument.ActiveLinkSaveBehaviour linkSaveBehaviour, ProgressListener progress) {
        if(linkSaveBehaviour == AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser) {
            // Step 1: Deactivate the link to the parent operation record.

            {
                // Splits progress in two: the first half covers parent deactivation and the second
                // covers whatever follows. Reassigning progress to the composite makes the later
                // propagate or deactivate call report into that second half.
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
                // alertUser is true only when a GUI exists, so the "link has been deactivated"
                // message is never shown in headless runs.
                if(!deactivateParentLink(doc, subProgress, !Geneious.isHeadless())) {
                    return false;
                }
                subProgress.beginNextSubtask();
                progress = subProgress;
            }


            try {
                // Step 2: Ask what to do with the linked descendants
                linkSaveBehaviour = promptForLinkBehaviour(doc);
                // Null means there are no descendant records, or none of them still has an active
                // link. The save then counts as done, with nothing to propagate.
                if(linkSaveBehaviour == null) {
                    return true;     // no children are linked
                }
            } catch (DocumentOperationException e) {
                ErrorUtilities.displayExceptionMessage("Failed to load descendant operation records", e);
                return false;
            }
        }
        if(linkSaveBehaviour == AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges) {
            // Step 3a: Propagate the save to the children
            return ActiveLinkHandler.propagateChanges(doc, progress);
        } else if(linkSaveBehaviour == AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks) {
            // Step 3b: Deactivate all the links
            return ActiveLinkHandler.deactivateLinks(doc, progress);
        }
        return true;
    }

    /**
     * When headless it returns PropagateChanges at once, without loading any descendant. Otherwise
     * it resolves each descendant record, skipping URNs that no longer resolve, and casts the rest
     * to OperationRecordDocument. It shows the dialog only if at least one of them still has
     * active links.
     */
    private static AnnotatedPluginDocument.ActiveLinkSaveBehaviour promptForLinkBehaviour(final AnnotatedDocumentImplementation doc) throws DocumentOperationException {
        if(Geneious.isHeadless()) {
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;
        }

        List<URN> descendantRecords = doc.getDescendantOperationRecords();
        if(descendantRecords.isEmpty()) {
            return null;
        }

        List<AnnotatedPluginDocument> activeDescendants = new ArrayList<AnnotatedPluginDocument>();
        for (URN descendantRecord : descendantRecords) {
            AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(descendantRecord);
            if(record != null) {
                OperationRecordDocument recordDoc = (OperationRecordDocument) record.getDocument();
                if(recordDoc.hasAnyActiveLinks()) {
                    activeDescendants.add(record);
                }
            }
        }
        if (activeDescendants.isEmpty()) {
            return null;
        } else {
            // There are two buttons, and the propagate button is the default.
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{PROPAGATE_CHANGES_OPTION, DEACTIVATE_LINKS_OPTION}, PROPAGATE_CHANGES_OPTION);
            Object choice = Dialogs.showDialog(dialogOptions, createDescendantsPanel(doc));
            // Any choice other than the propagate label, including a dismissed dialog, becomes
            // DeactivateLinks.
            return PROPAGATE_CHANGES_OPTION.equals(choice) ? AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges : AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
        }
    }

    /**
     * The panel is built on the event thread through invokeNowOrWait, and it comes back through an
     * AtomicReference because a Runnable cannot return a value. The descendant table is loaded
     * under a DelayDialog by DescendantLoadTask, which writes either the viewer or an error label
     * into viewerComponent.
     */
    private static JPanel createDescendantsPanel(final AnnotatedPluginDocument doc) throws DocumentOperationException {
        final AtomicReference<JPanel> result = new AtomicReference<JPanel>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {

            public void run() {
                JPanel panel = new GPanel();
                panel.setLayout(new BorderLayout());
                panel.add(createHtmlPane("<b>This document has " + ActiveLinksHelp.createHelpLink("actively linked") + " descendants:</b>"), BorderLayout.NORTH);
                ParentOrDescendantSubViewer tableViewer = new ParentOrDescendantSubViewer(doc, true, new ViewerSettings(true, false), null, null);
                tableViewer.setInteractive(false);
                AtomicReference<Component> viewerComponent = new AtomicReference<Component>();
                DelayDialog.executeTask(null, "Loading Descendants", new DescendantLoadTask(this, viewerComponent, tableViewer), false);
                // The reference stays empty only if the load task ended without setting it, which
                // happens when it is cancelled. That case is turned into an unchecked exception
                // rather than an empty panel.
                if(viewerComponent.get() == null) {
                    throw new RuntimeException("Should not be able to cancel this :(");
                }
                JScrollPane scrollPane = new JScrollPane(viewerComponent.get());
                // Sets the table's scroll area to 450 by 150 pixels.
                scrollPane.setPreferredSize(new Dimension(450, 150));
                panel.add(scrollPane, BorderLayout.CENTER);
                panel.setBorder(new EmptyBorder(0, 10, 0, 10));

                result.set(panel);
            }
        });
        return result.get();
    }

    /**
     * Wraps the fragment in an HTML page whose inline stylesheet copies the standard dialog font
     * family and point size, so the text matches the surrounding dialog. The listener makes links
     * such as the help link clickable.
     */
    private static GTextPane createHtmlPane(String html) {
        GTextPane textPane = new GTextPane();
        textPane.setOpaque(false); // This disables the background colour
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        Font standardFont = GuiUtilities.getStandardDialogFont();
        String style = "<head><style type=\"text/css\">"
                + "body{font-family: " + standardFont.getFamily() + "; color:#000000; "
                + "font-size: " + standardFont.getSize() + "pt; }</style></head>";
        textPane.setText("<html>" + style + "<body>" + html + "</body></html>");
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        return textPane;
    }

    /**
     * Handles the parent link first, without an alert, and returns false straight away if that
     * fails. The descendants get the second half of the progress.
     */
    private static boolean deactivateLinks(AnnotatedDocumentImplementation doc, ProgressListener progress) {
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        if(!deactivateParentLink(doc, subProgress, false)) {
            return false;
        }
        subProgress.beginNextSubtask();
        return deactivateDescendantLinks(doc, subProgress);
    }

    /**
     * Returns true when there are no descendant records. The first DocumentOperationException
     * stops the loop, so later records keep their links, and returns false once the error has been
     * shown.
     */
    private static boolean deactivateDescendantLinks(AnnotatedDocumentImplementation doc, ProgressListener progress) {
        try {
            List<URN> descendantRecords = doc.getDescendantOperationRecords();
            if(descendantRecords.isEmpty()) {
                return true;
            }
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, descendantRecords.size());
            for (URN descendantRecord : descendantRecords) {
                // The subtask starts before the null check, so a record that no longer resolves
                // still uses up its share and progress keeps advancing.
                subProgress.beginSubtask();
                AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(descendantRecord);
                if(record == null) {
                    continue;
                }
                deactivateDocumentLinks(record, subProgress);
            }
        } catch (DocumentOperationException e) {
            ErrorUtilities.displayExceptionMessage("Failed to deactivate link to descendant document", e);
            return false;
        }
        return true;
    }

    /**
     * Returns true when there is no parent record. A parent URN that no longer resolves is an
     * error and returns false. The parent is saved, and the user optionally alerted, only when
     * setOutputDocumentActive returns true. The parent is saved with DeactivateLinks behaviour
     * rather than PromptUser.
     */
    private static boolean deactivateParentLink(AnnotatedDocumentImplementation doc, ProgressListener progress, boolean alertUser) {
        try {
            URN parentOperationRecord = doc.getParentOperationRecord();
            if(parentOperationRecord == null) {
                return true;
            }
            AnnotatedPluginDocument parentRecord = DocumentUtilities.getDocumentByURN(parentOperationRecord);
            if(parentRecord == null) {
                throw new DocumentOperationException("Can't find parent operation record for " + doc.getName() + " urn=" + parentOperationRecord);
            }
            OperationRecordDocument recordDoc = (OperationRecordDocument) parentRecord.getDocument();
            if(recordDoc.setOutputDocumentActive(doc.getURN(), false)) {
                parentRecord.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks, progress);
                if(alertUser) {
                    Dialogs.showMessageDialog("The document " + doc.getName() +" was a descendant of another document, but the link has been deactivated due to the changes you made.");
                }
            }
        } catch (DocumentOperationException e) {
            ErrorUtilities.displayExceptionMessage("Failed to deactivate link to parent document", e);
            return false;
        }
        return true;
    }

    /**
     * Loading or saving failures propagate to deactivateDescendantLinks. A record with no active
     * links is left unsaved.
     */
    private static void deactivateDocumentLinks(AnnotatedPluginDocument doc, ProgressListener progress) throws DocumentOperationException {
        OperationRecordDocument recordDocument = (OperationRecordDocument) doc.getDocument();
        if(recordDocument.hasAnyActiveLinks()) {
            recordDocument.setAllOutputDocumentsActive(false);
            doc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks, progress);
        }
    }

    /**
     * Every descendant record is tried even after earlier ones fail. A record whose rerun fails
     * has all its outputs made inactive and is saved with the plain saveDocument. For example,
     * with three records of which two fail, one message reports 2 operation(s), shows the first
     * exception, and the method returns false.
     */
    private static boolean propagateChanges(AnnotatedDocumentImplementation doc, ProgressListener progress) {
        int numDocsFailed = 0;
        DocumentOperationException firstException = null;
        List<URN> documentOperationRecords = doc.getDescendantOperationRecords();
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, documentOperationRecords.size());
        for (URN record : documentOperationRecords) {
            subProgress.beginSubtask();
            AnnotatedPluginDocument recordDoc = DocumentUtilities.getDocumentByURN(record);
            if(recordDoc == null) {
                continue;
            }
            // Declared before the try so the catch can tell whether loading succeeded. If
            // getDocument threw, it is still null and there is nothing to deactivate.
            OperationRecordDocument record1 = null;
            try {
                record1 = ((OperationRecordDocument)recordDoc.getDocument());
                if(record1.hasAnyActiveLinks()) {
                    propagateToDescendants(record1, subProgress);
                }
            } catch (DocumentOperationException e) {
                if(firstException == null) {
                    firstException = e;
                }
                numDocsFailed++;
                if(record1 != null) {
                    record1.setAllOutputDocumentsActive(false);
                    recordDoc.saveDocument();
                }
            }
        }
        if(firstException != null) {
            ErrorUtilities.displayExceptionMessage("Descendant changes were not successfully applied for " + numDocsFailed + " operation(s), although the parent document was successfully saved. " +
                    "The failed operation(s) have been changed to inactive links.",
                    firstException);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Reruns the operation stored in the record, using its stored options and its resolved input
     * and additional documents, and then replaces each active output in place. It throws if the
     * operation's plugin cannot be found, if the number of outputs changes, or if an output's
     * document class changes.
     */
    public static void propagateToDescendants(
            final OperationRecordDocument doc, ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> inputDocuments = DocumentUtilities.getDocumentsByURN(doc.getInputDocuments(), true);
        List<AnnotatedPluginDocument> additionalDocuments = DocumentUtilities.getDocumentsByURN(doc.getAdditionalParentDocuments(), true);
        String operationID = doc.getOperationId();
        final DocumentOperation operation = PluginUtilities.getDocumentOperation(operationID);
        if(operation == null) {
            throw new DocumentOperationException("Could not find operation with ID " + operationID + ". The plugin might not be installed.");
        }
        // The first half of the progress covers rerunning the operation and the second half covers
        // replacing the saved outputs.
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        Options options = operation.getOptions(doc.getOptionsForRecreatingDescendants(), inputDocuments, additionalDocuments);
        final List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<InvolvedIntervals> involvedIntervals = new ArrayList<InvolvedIntervals>();
        final String[] additionalInfoHolder = new String[1];
        try {
            // The flag stays set for the whole of performOperation. It is cleared in finally, so
            // it is reset even when the operation throws.
            ClipboardAccess.setRecreatingDescendants(true);
            // The callback stores nothing. addDocument records the outputs in the order they are
            // reported, which later pairs them by index with the saved outputs. Intervals are
            // merged per target and source pair, and only the last additional-information string
            // is kept.
            DocumentOperation.OperationCallback callback = new DocumentOperation.OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean suppressImportPrompt, ProgressListener progress) {
                    addedDocuments.add(document);
                    return document;    // we just want to know what's been added
                }

                public void addInvolvedIntervals(URN targetPeptideDocument, URN sourceNucDocument, List<SelectionInterval> intervalsToUse) {
                    InvolvedIntervals intervalsToAdd = new InvolvedIntervals(targetPeptideDocument, sourceNucDocument, intervalsToUse);
                    addOrMergeIntervals(involvedIntervals, intervalsToAdd);
                }

                public void setAdditionalInformation(String additionalInformation) {
                    additionalInfoHolder[0] = additionalInformation;
                }
            };
            // Passes an empty SequenceSelection rather than any current selection.
            operation.performOperation(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]), subProgress, options, new SequenceSelection(new SelectionInterval[0]), callback);
        } finally {
            ClipboardAccess.setRecreatingDescendants(false);
        }

        // The comparison uses only the record's active outputs. For example, if the record
        // originally had 2 active outputs and the rerun added 3, this throws and nothing is
        // replaced.
        List<AnnotatedPluginDocument> savedDocuments = DocumentUtilities.getDocumentsByURN(doc.getActiveOutputDocuments(), false);

        if(addedDocuments.size() != savedDocuments.size()) {
            throw new DocumentOperationException(
                    "The operation '" + operation.getActionOptions().getToolbarName() + "' created " + addedDocuments.size() +
                            " document(s) but it originally created " + savedDocuments.size() + " document(s). " +
                            "Descendant changes cannot be applied when the number of generated documents change.");
        }

        subProgress.beginNextSubtask();

        boolean foundGeneratedInterval = false;
        // The second half of the progress is split evenly across the saved outputs.
        CompositeProgressListener allocator = new CompositeProgressListener(subProgress, savedDocuments.size());
        for(int j=0; j<savedDocuments.size(); j++) {
            allocator.beginSubtask();
            AnnotatedDocumentImplementation savedDoc = (AnnotatedDocumentImplementation) savedDocuments.get(j);
            // A null entry is skipped, but j still advances, so new and saved documents stay
            // paired by position.
            if (savedDoc == null) continue;

            AnnotatedPluginDocument addedDocument = addedDocuments.get(j);
            // Each pair must share a document class before any content is replaced.
            if (!addedDocument.getDocumentClass().equals(savedDoc.getDocumentClass())) {
                throw new DocumentOperationException("Document classes of old and new documents did not match. Old was "
                        + savedDoc.getDocumentClass() + " whilst new was " + addedDocument.getDocument() + "\n\n" +
                        "Please report this to Example Software, along with the following plugin id:\n"
                        + operationID);
            }

            URN addedURN = addedDocument.getURN();
            // only update the interval records that involve this generated document
            for (InvolvedIntervals intervalsRecord : involvedIntervals) {
                if (intervalsRecord.involves(addedURN)) {
                    URN target = intervalsRecord.targetUrn == addedURN ? savedDoc.getURN() : intervalsRecord.targetUrn;
                    URN source = intervalsRecord.sourceUrn == addedURN ? savedDoc.getURN() : intervalsRecord.sourceUrn;
                    doc.setIntervals(target, source, intervalsRecord.intervals);
                    foundGeneratedInterval = true;
                }
            }
            // The value comes from the last call the callback received, and it is written to the
            // record on each pass through the loop.
            if(additionalInfoHolder[0] != null) {
                doc.setAdditionalInformation(additionalInfoHolder[0]);
            }


            // The order here matters. Hidden annotations are copied from the old document to the
            // new one and the new one takes the old name before its content moves into savedDoc,
            // so the saved document keeps its URN and name with the new content.
            HiddenAnnotationCopier.copyHiddenAnnotations(savedDoc, addedDocument);
            addedDocument.setName(savedDoc.getName());
            savedDoc.replaceDocument(addedDocument.getDocument());
            PluginDocument savedDocument = savedDoc.getDocument();

            // Saved with PropagateChanges behaviour rather than PromptUser, and it reports into
            // this output's share of the progress.
            savedDoc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges, allocator);
            ActivityLog.info("updated " + savedDocument.getName());
        }
        // The document that contains the record is saved again only when interval data was written
        // to the record.
        if (foundGeneratedInterval) {
            AnnotatedPluginDocument parent = DocumentUtilities.getAnnotatedPluginDocumentThatContains(doc);
            if (parent != null) {
                parent.saveDocument();
            }
        }
    }

    /**
     * Records match on equal source and target URNs (equals, not identity), and only the first
     * match is merged into. For example, an existing (T, S, [a]) given (T, S, [a, b]) becomes (T,
     * S, [a, b]); an unmatched pair is appended as a new record.
     */
    private static void addOrMergeIntervals(List<InvolvedIntervals> intervalsToConsider, InvolvedIntervals intervalsToAdd) {
        boolean foundRecordToMergeInto = false;
        for (InvolvedIntervals intervalsRecord : intervalsToConsider) {
            if (intervalsRecord.matches(intervalsToAdd)) {
                intervalsRecord.mergeFrom(intervalsToAdd);
                foundRecordToMergeInto = true;
                break;
            }
        }
        if (!foundRecordToMergeInto) {
            intervalsToConsider.add(intervalsToAdd);
        }
    }

    /**
     * A document is registered only if its parent record resolves and loads, or if it has at least
     * one descendant record. The cleanup captures the URNs at open time. Closing removes the entry
     * without running it.
     */
    public static void trackDocument(AnnotatedPluginDocument doc, boolean isOpen) {
        if(isOpen) {
            OperationRecordDocument operationRecord = findParentRecord(doc);
            if(operationRecord != null || !doc.getDescendantOperationRecords().isEmpty()) {
                synchronized (cleanups) {
                    cleanups.put(doc, new DeletionCleanup(doc, operationRecord));
                }
            }
        } else {
            synchronized (cleanups) {
                cleanups.remove(doc);
            }
        }
    }

    /**
     * Returns null, with a warning, when the parent URN does not resolve or its record does not
     * load. It returns null without a warning when there is no parent or the document is being
     * moved. The move check casts doc to AnnotatedDocumentImplementation.
     */
    private static OperationRecordDocument findParentRecord(AnnotatedPluginDocument doc) {
        URN parentRecordUrn = doc.getParentOperationRecord();
        if(parentRecordUrn == null) {
            return null;
        }
        AnnotatedPluginDocument parentRecord = DocumentUtilities.getDocumentByURN(parentRecordUrn);
        if(parentRecord == null) {
            ActivityLog.warn("Failed to find operationRecord " + parentRecordUrn + " to clean up after deletion of " + doc.getName());
            return null;
        }
        if(((AnnotatedDocumentImplementation)doc).isBeingMoved()) {
            return null;
        }
        OperationRecordDocument operationRecord = (OperationRecordDocument) parentRecord.getDocumentOrNull();
        if(operationRecord == null) {
            ActivityLog.warn("Failed to load operationRecord for " + parentRecord.getName() + " to clean up after deletion of " + doc.getName());
            return null;
        }
        return operationRecord;
    }

    /**
     * The entry is removed under the lock and the cleanup runs outside it, so the saves inside
     * cleanUp do not hold the map's lock. An unregistered document, or a second deletion of the
     * same document, does nothing.
     */
    public static void onDocumentDeleted(AnnotatedPluginDocument doc) {
        DeletionCleanup deletionCleanup;
        synchronized (cleanups) {
            deletionCleanup = cleanups.remove(doc);
        }
        if(deletionCleanup != null) {
            deletionCleanup.cleanUp();
        }
    }

    /**
     * Holds a target and source URN pair together with the selection intervals reported for it.
     * mergeFrom appends to the list that was passed in, so that list must allow add.
     */
    private static class InvolvedIntervals {
        protected URN targetUrn;
        protected URN sourceUrn;
        protected List<SelectionInterval> intervals;

        InvolvedIntervals(URN targetUrn, URN sourceUrn, List<SelectionInterval> intervals) {
            this.targetUrn = targetUrn;
            this.sourceUrn = sourceUrn;
            this.intervals = intervals;
        }

        /**
         * Compares by reference identity, whereas matches uses equals.
         */
        public boolean involves(URN urn) {
            return targetUrn == urn || sourceUrn == urn;
        }

        public boolean matches(InvolvedIntervals otherRecord) {
            return otherRecord.sourceUrn.equals(sourceUrn) && otherRecord.targetUrn.equals(targetUrn);
        }

        /**
         * Appends each incoming interval not already present by equals, keeping the order of
         * arrival. For example, [a] merged with [b, a, b] becomes [a, b], because the second b
         * finds the first b already added.
         */
        public void mergeFrom(InvolvedIntervals otherRecord) {
            for (SelectionInterval incomingInterval : otherRecord.intervals) {
                boolean alreadyExists = false;
                for (SelectionInterval interval : intervals) {
                    if (interval.equals(incomingInterval)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    intervals.add(incomingInterval);
                }
            }
        }
    }

    /**
     * Takes a snapshot of URNs when the document is opened, so that cleanup after deletion never
     * needs to read the deleted document. The empty-list defaults make saveLinkedInputs a no-op
     * when no parent record was loaded.
     */
    private static class DeletionCleanup {
        private List<URN> inputDocumentUrns = Collections.emptyList();
        private List<URN> outputDocumentUrns = Collections.emptyList();
        private List<URN> descendantRecordUrns = Collections.emptyList();
        private URN documentUrn;
        private URN parentRecordUrn;

        public DeletionCleanup(AnnotatedPluginDocument doc, OperationRecordDocument operationRecord) {
            documentUrn = doc.getURN();
            parentRecordUrn = doc.getParentOperationRecord();
            if(operationRecord != null) {
                inputDocumentUrns = operationRecord.getInputDocuments();
                outputDocumentUrns = operationRecord.getOutputDocuments();
            }
            descendantRecordUrns = doc.getDescendantOperationRecords();
        }

        /**
         * Input documents are detached before the descendant records are deactivated.
         */
        public void cleanUp() {
            saveLinkedInputs();
            deactivateDescendants();
        }

        /**
         * Acts only once no other output of the parent record still exists; null entries and this
         * document's own URN are ignored. For example, with outputs A and B, deleting A while B
         * still resolves returns early, and deleting B later detaches the inputs. Each input that
         * resolves drops the parent record URN and is saved only if that removal changed it.
         */
        private void saveLinkedInputs() {
            for (URN urn : outputDocumentUrns) {
                if(urn == null) {
                    continue;
                }
                if(!urn.equals(documentUrn)) {
                    if(DocumentUtilities.getDocumentByURN(urn) != null) {
                        return; // There is another output document still there
                    }
                }
            }

            for (URN urn : inputDocumentUrns) {
                AnnotatedDocumentImplementation inputDoc = (AnnotatedDocumentImplementation) DocumentUtilities.getDocumentByURN(urn);
                if(inputDoc == null) {
                    continue;
                }
                if(inputDoc.removeDescendantOperationRecord(parentRecordUrn)) {
                    inputDoc.save();
                }
            }
        }

        /**
         * Each descendant record that still has active links has all of its outputs made inactive
         * and is saved. Records that are missing or fail to load are logged and skipped, so they
         * do not stop the rest.
         */
        private void deactivateDescendants() {
            for (URN descendantRecordUrn : descendantRecordUrns) {
                AnnotatedPluginDocument descendantDoc = DocumentUtilities.getDocumentByURN(descendantRecordUrn);
                if(descendantDoc == null) {
                    ActivityLog.warn("Can't find descendant record (" + descendantRecordUrn + ") for cleanup when deleting document " + documentUrn);
                } else {
                    try {
                        OperationRecordDocument recordDocument = (OperationRecordDocument) descendantDoc.getDocument();
                        if(recordDocument.hasAnyActiveLinks()) {
                            recordDocument.setAllOutputDocumentsActive(false);
                            descendantDoc.saveDocument();
                        }
                    } catch (DocumentOperationException e) {
                        ActivityLog.warn("Can't find descendant record (" + descendantRecordUrn + ") for cleanup when deleting document " + documentUrn + ": " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
