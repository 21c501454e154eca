/*
 * Pastes the nucleotide region on the sequence clipboard into the sequence open in a viewer,
 * producing a new document that is recorded as linked to both its source documents. showPasteError
 * drives the whole action: it calls validatePaste, which checks the clipboard and destination,
 * asks the user for a name, splits the destination around the selection, runs the paste operation
 * and then adds and links the result on a background thread. Any reason the paste cannot go ahead
 * comes back as a message string, and showPasteError shows it in a dialog. A null return means the
 * paste started, or the user cancelled.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.privateapi.SequenceClipboard;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.PointLigation;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionOperations;
import com.nordedex.utilities.ClipboardAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;

public class PasteAsActiveLink
{
    private static boolean pasteActive = false;

    public static boolean getPasteActive() {
        return pasteActive;
    }

    /**
     * Calling this carries out the paste, not just a check: validatePaste does the work, and only
     * a non-null result leads to the dialog.
     */
    public static void showPasteError(SequenceViewerController controller) {
        String errorMessage = validatePaste(controller);
        if (errorMessage != null) {

            String title = "Can't " + SequenceViewerCommonActionsProvider.action.getName();

            Dialogs.showMessageDialog("<html>" + title + "." + "<br><br>Reason: " + errorMessage + "</html>", title);
        }
    }
    /**
     * Checks run in order, and the first one that fails returns its message. A null result covers
     * both a started paste and a cancel, either in the options dialog or in the progress frame.
     */
    public static String validatePaste(SequenceViewerController controller) {
        List<PointLigation.Part> parts = new ArrayList<PointLigation.Part>();
        SequenceClipboard.CopiedRegion clipContent = (SequenceClipboard.CopiedRegion) ClipboardAccess.getContents(SequenceClipboard.COPIED_REGION);


        final String errorMessage = "The sequence currently on the clipboard must either by a stand-alone nucleotide sequence or a region within a stand-alone nucleotide sequence that had no unsaved changes at the point it was copied.";
        if(clipContent == null) {
            return errorMessage;
        }
        // Only the first copied interval is used, so the clipboard selection is expected to hold
        // at least one interval.
        SequenceSelection.SelectionInterval interval = clipContent.getSelection().getIntervals(false).get(0);
        List<SequenceAnnotationInterval> intervals = Collections.<SequenceAnnotationInterval>singletonList(new SequenceAnnotationInterval(interval.getResidueInterval()));

        try {
            List<URN> insertParents = new ArrayList<URN>();


            URN insertDocumentURN = clipContent.getUrn();
            AnnotatedPluginDocument insertDocument = DocumentUtilities.getDocumentByURN(insertDocumentURN);
            if(insertDocument == null) {
                return "The document originally copied to the clipboard is no longer available.";
            }
            if(!DocumentType.isSequence(insertDocument)) {
                return errorMessage;
            }
            // This check comes before any destination document is read, so a viewer with pending
            // edits is rejected before anything else about the destination is checked.
            if(controller.changeTracker.hasUnsavedChanges()) {
                return "The destination sequence must not have any unsaved changes.";
            }
            if (controller.getDocumentCount() > 1) {
                return "The destination must be a stand-alone sequence document.";
            }
            AnnotatedPluginDocument containingDocument = controller.getDocument(0, false, false);
            if(!DocumentType.isSequence(containingDocument)) {
                return "The destination must be a stand-alone sequence document.";
            }
            if(containingDocument == insertDocument) {
                return "The source and destination sequence must not be the same document.";
            }
            insertParents.add(insertDocumentURN);
            boolean circularize = true;

            // getSequenceType returns a list of types for the source. A source with more than one
            // type cannot equal the single-element list built from the viewer's type, so it is
            // rejected too.
            if (!SequenceUtilities.getSequenceType(insertDocument).equals(Collections.singletonList(controller.getSequenceType()))) {
                return "The source and destination sequence must either be both nucleotide or both protein sequences.";
            }

            Interval selectedRange = controller.selection.getSelectedRange();
            // The selected range counts sequences, not residues, so a length of one means exactly
            // one sequence. Its start is then used as the document index and as the key for its
            // length.
            if(selectedRange.getLength() != 1) {
                return "A single region within a single sequence must be selected as the region to paste into.";
            }
            final int index = selectedRange.getFrom();
            if(controller.selection.getSelectedIntervals().size() != 1) {
                return "A single region within a single sequence must be selected as the region to paste into.";
            }
            if(controller.changeTracker.hasUnsavedChanges()) {
                return "The destination sequence must not have any unsaved changes.";
            }
            // This is the residue range inside the chosen sequence, with a zero-based start and an
            // exclusive end. The part intervals below convert it to one-based inclusive positions.
            Interval pasteInterval = controller.selection.getSelectionRange();

            AtomicBoolean createSourceAnnotations = new AtomicBoolean();

            String pasteDescription = insertDocument.getName() + " inserted into " + controller.positionFormatter.formatPosition(index);
            // A cancelled dialog ends the action quietly with null, so showPasteError shows
            // nothing.
            String documentName = promptPasteOptions(controller, pasteDescription, createSourceAnnotations);
            if(documentName == null) {
                return null;
            }

            // The copied region becomes the middle part with order 1. Its sixth argument is true
            // only when the copied interval starts at the first residue.
            parts.add(new PointLigation.Part(1, insertDocumentURN, -1, intervals, circularize, intervals.get(0).getMinimumIndex() == 1, false));
            int containingDocumentLength = controller.lengths.lengthAt(index);

            URN containingDocumentURN = controller.getDocument(index, false, false).getURN();
            final boolean atEnd = controller.isAtEnd(index);
            if(atEnd) {
                // With a start of 10, an exclusive end of 15 and a length of 100, this interval
                // runs from 16 to 110, because the plus one and minus one cancel out.
                SequenceAnnotationInterval containingPartInterval = new SequenceAnnotationInterval(
                        (int)pasteInterval.getMaxExclusive() + 1,
                        (int)pasteInterval.getMin() + 1 - 1 + (int)containingDocumentLength);
                parts.add(new PointLigation.Part(1, containingDocumentURN, -1, Collections.singletonList(containingPartInterval), circularize, false, false));
            }else {
                // The prefix ends at the one-based position equal to the zero-based start. A
                // selection starting at 10 gives 1 to 10, so residue 11 is the first one replaced.
                SequenceAnnotationInterval containingPartInterval1 = new SequenceAnnotationInterval(
                        1,
                        (int)pasteInterval.getMin() + 1 - 1);
                // With an exclusive end of 15 and a length of 100, the suffix is 16 to 100.
                // Together with the prefix, this drops selected residues 11 to 15 and puts the
                // insert in their place.
                SequenceAnnotationInterval containingPartInterval2 = new SequenceAnnotationInterval(
                        (int)pasteInterval.getMaxExclusive() + 1,
                        (int)containingDocumentLength);

                // the destination sequence is split into the parts before and after the pasted region
                final PointLigation.Part part1 = new PointLigation.Part(0, containingDocumentURN, -1, Collections.singletonList(containingPartInterval1), circularize, true, false);
                final PointLigation.Part part2 = new PointLigation.Part(2, containingDocumentURN, -1, Collections.singletonList(containingPartInterval2), circularize, false, true);
                // Adding at index 0 keeps the list in order: prefix, insert, suffix, matching the
                // order numbers 0, 1 and 2.
                parts.add(0, part1);
                parts.add(part2);
            }
            insertParents.add(containingDocumentURN);

            final PointLigationOptions pointLigationOptions = new PointLigationOptions(parts, documentName, pasteDescription, atEnd, false);
            pointLigationOptions.setCreateAnnotations(createSourceAnnotations.get());

            final ProgressFrame frame = new ProgressFrame(SequenceViewerCommonActionsProvider.action.getName(), "");
            // The frame is split into two subtasks. The first covers the paste operation and the
            // second covers the background linking.
            CompositeProgressListener progress = new CompositeProgressListener(frame, 2);
            final List<AnnotatedPluginDocument> documents = ExtractionOperations.pasteOperation.performOperation(progress, pointLigationOptions, new AnnotatedPluginDocument[]{insertDocument});
            // A cancel during the operation returns before the thread starts. In that case nothing
            // is added, and setComplete is never called on the frame.
            if(progress.isCanceled()) {
                return null;
            }
            progress.beginNextSubtask();

            // adding the result and linking it to its parents happens in the background
            new Thread("pasteAsActiveLink") {
                @Override
                public void run() {
                    // The first added document is taken to be the combined sequence. The operation
                    // record names the clipboard source and the destination as parents and stores
                    // the options as XML.
                    List<AnnotatedPluginDocument> addedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(documents, true, Collections.<AnnotatedPluginDocument>emptyList());
                    try {
                        AnnotatedPluginDocument combinedSequence = addedDocuments.get(0);
                        URN combinedUrn = combinedSequence.getURN();
                        OperationRecordDocument handleDoc = new OperationRecordDocument(insertParents, Collections.<URN>emptyList(), "pasteAsActiveLink",
                                combinedSequence.getCreationDate().getTime(), pointLigationOptions.toXML());
                        handleDoc.addOutputDocument(combinedUrn);
                        handleDoc.linkDocumentsInDatabase(progress);
                    } catch (DocumentOperationException e) {
                        // Failures here cannot reach the return value, which has already been
                        // handed back, so they are reported in their own dialog.
                        Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
                    } finally {
                        // Completing in finally closes the progress frame even when linking fails.
                        frame.setComplete();
                    }
                }
            }.start();

        } catch (DocumentOperationException e) {
            // Operation failures become the message that showPasteError displays.
            return e.getMessage();
        }

        return null;
    }

    /**
     * Fills createSourceAnnotations as an out-parameter and returns the trimmed document name, or
     * null if the dialog is cancelled. Only the name can be the return value, so the checkbox
     * choice goes back through the AtomicBoolean.
     */
    private static String promptPasteOptions(SequenceViewerController controller, String defaultDocumentName, AtomicBoolean createSourceAnnotations) {
        Options options = new Options(PasteAsActiveLink.class);
        Options.StringOption documentNameOption = options.addStringOption("documentName", "New Document Name:", defaultDocumentName);
        // Without this, a name saved from an earlier paste could replace the description built for
        // this one, which is passed in as the default.
        documentNameOption.setRestorePreferenceApplies(false);
        final Options.BooleanOption createAnnotationsOption = options.addBooleanOption("createSourceAnnotations", "Create Source Annotations", true);
        boolean ok = Dialogs.showOptionsDialog(options, "Paste as Active Link", true, controller.parentFrame);
        if(!ok) {
            return null;
        }
        // The flag is only written after OK, so on cancel it keeps its initial value of false.
        createSourceAnnotations.set(createAnnotationsOption.getValue());

        String documentName = documentNameOption.getValue().trim();
        return documentName;


    }

}
