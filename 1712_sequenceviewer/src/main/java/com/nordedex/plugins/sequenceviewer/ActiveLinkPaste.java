/*
 * Checks the clipboard and the viewer's selection before pasting a copied sequence region into a
 * stand-alone destination sequence, then builds and runs a ligation that creates a new document
 * linked to both parents. validatePaste tests each precondition in turn and returns the first
 * failing reason as HTML-ready text. When every check passes, it asks for a name through
 * askPasteOptions, builds the fragment list with buildLigationParts and hands off to
 * runPasteOperation. runPasteOperation runs the ligation on the calling thread, then adds the
 * result and records interval mappings between source, destination and new document on a separate
 * thread.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.common.privateapi.SequenceClipboard;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.pointligation.LigationFragment;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.fragments.DocumentFragment;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionOperations;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;

public class ActiveLinkPaste {
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * Starts true and is read through getEnabled.
     */
    private static boolean enabled = true;
    /**
     * Contains italic markup, so any message ending with this suffix must be shown inside an html
     * wrapper, as showPasteError does.
     */
    private static final String PASTE_SUFFIX = "to <i>Paste with Active Link</i>.";

    /**
     * Passes a null result holder. When validation succeeds this call really starts the paste, and
     * nothing is shown. A returned reason is shown in a dialog.
     */
    public static void showPasteError(SequenceViewerManager viewer) {
        String invalid = validatePaste(viewer, null);
        if(invalid != null) {
            String title = "Can't " + SequenceViewerCommonActionsProvider.pasteWithActiveLinkOptions.getName();
            String message = "Can't <i>" + describeActiveLink() + ".</i><br><br>" + invalid;
            Dialogs.showMessageDialog("<html>" + message + "</html>", title);
        }
    }

    private static String describeActiveLink() {
        // Swaps the words "Active Link" in the action name for help-link markup. A name without
        // those words comes back unchanged.
        return SequenceViewerCommonActionsProvider.pasteWithActiveLinkOptions.getName().replace("Active Link", ActiveLinksHelp.createHelpLink("Active Link"));
    }

    /*
     * Return a string describing what documents can be used as the source to Paste as Active Link.  Dependent
     * on whether the destination document is nucleotide or protein.
     */
    static String describeCopy(boolean isNucleotide) {
        return "Copy a single region from a stand-alone "+(isNucleotide ? "nucleotide" : "protein")+" sequence. The sequence must have no unsaved changes when copied.";
    }

    /**
     * @return Reason why sequence from the clipboard can't be pasted, or null if the paste was started or cancelled in the options dialog.
     */
    static String validatePaste(SequenceViewerManager viewer, AtomicReference<AnnotatedPluginDocument> result) {
        // A null result is treated as nothing suitable having been copied, and the user is told
        // how to copy.
        SequenceClipboard.Contents clipboard = (SequenceClipboard.Contents)GuiUtilities.getClipboardContents(SequenceClipboard.FLAVOR);
        String copyDescription = describeCopy(viewer.isNucleotide());
        if(clipboard == null) {
            return copyDescription;
        }
        // Only the first interval of the copied selection is used. Its residue interval is
        // converted to an annotation interval so it can be compared with annotations and used as a
        // ligation fragment.
        SequenceSelection.SelectionInterval firstInterval = clipboard.getSelection().getIntervals(false).get(0);
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(firstInterval.getResidueInterval());
        try {
            URN sourceUrn = clipboard.getUrn();
            AnnotatedPluginDocument sourceSequence = DocumentUtilities.getDocumentByURN(sourceUrn);
            if(sourceSequence == null) {
                return "The sequence copied to the clipboard is no longer available.";
            }
            // The clipboard stores the source revision taken at copy time. Any difference means
            // the source changed afterwards, so the copied coordinates may no longer match.
            if(sourceSequence.getInternalPluginDocumentRevisionNumber() != clipboard.getRevisionNumber()) {
                return "The source document has been modified since copying from it.";
            }
            if(!DocumentType.isSequence(sourceSequence)) {
                return copyDescription;
            }
            // A source that is not stored in a database gets the generic instruction rather than a
            // specific reason.
            if(sourceSequence.getDatabase() == null) {
                return copyDescription;
            }
            if(viewer.editing.hasUnsavedChanges()) {
                return "The destination sequence must not have any unsaved changes " + PASTE_SUFFIX;
            }
            // The destination must be exactly one sequence in exactly one document whose class is
            // a SequenceDocument.
            if(viewer.getSequenceCount() > 1 || viewer.getDocumentCount() > 1 || !SequenceDocument.class.isAssignableFrom(viewer.getDocument(0).getDocumentClass())) {
                return "The destination sequence must be a stand-alone sequence document " + PASTE_SUFFIX;
            }
            AnnotatedPluginDocument destinationSequence = viewer.getDocumentAt(0, false, false);
            if(!DocumentType.isSequence(destinationSequence)) {
                return "The destination sequence must be a stand-alone sequence document " + PASTE_SUFFIX;
            }
            // This is a reference comparison: pasting a document into itself is rejected.
            if(destinationSequence == sourceSequence) {
                return "The source and destination sequences must not be the same document " + PASTE_SUFFIX;
            }
            if(!(destinationSequence.getDatabase() instanceof WritableDatabaseService)) {
                return "Save this document in a local or shared database " + PASTE_SUFFIX;
            }
            if(!(sourceSequence.getDatabase() instanceof WritableDatabaseService)) {
                return "Copy from a sequence that is saved in a local or shared database " + PASTE_SUFFIX;
            }
            WritableDatabaseService sourceDatabase = (WritableDatabaseService)sourceSequence.getDatabase();
            WritableDatabaseService destDatabase = (WritableDatabaseService)destinationSequence.getDatabase();
            // The roots are compared by reference, so both documents must hang off the same
            // database root object.
            if(sourceDatabase.getDatabaseRoot() != destDatabase.getDatabaseRoot()) {
                return "The source and destination documents must be in the same database " + PASTE_SUFFIX;
            }
            // A nucleotide destination needs a nucleotide copy. Every other destination type needs
            // an amino-acid copy.
            SequenceType destinationType = viewer.getSequenceType();
            if(destinationType == SequenceType.NUCLEOTIDE) {
                if(firstInterval.getSequenceType() != SequenceType.NUCLEOTIDE) {
                    return "You can't paste a protein sequence into a nucleotide sequence.";
                }
            }
            else {
                if(firstInterval.getSequenceType() != SequenceType.AMINO_ACID) {
                    return "You can't paste a nucleotide sequence into a protein sequence.";
                }
            }
            // This is the interval of selected rows. Its length must be 1, and its start is used
            // as the destination row.
            Interval location = viewer.selectionManager.getSelectedSequences();
            if(location.getLength() != 1) {
                return "Select a single region " + PASTE_SUFFIX;
            }

            int row = location.getFrom();
            if(viewer.selectionManager.getSelectedRegions().size() != 1) {
                return "Select a single region " + PASTE_SUFFIX;
            }
            // May have length 0 when only a caret position is selected. The ligation test below
            // relies on that.
            Interval range = viewer.selectionManager.getSelectedRange();

            String description = describeSource((SequenceDocument)sourceSequence.getDocument(), interval);
            boolean isCircular = viewer.isCircularSequence(row);
            int sourceLength = (Integer)sourceSequence.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            int destinationLength = viewer.residues.getSequenceLength(row);

            // For example, with a 500-residue destination, a selection of 0..500 is rejected
            // because nothing would remain of the destination.
            if(range.getLength() == destinationLength) {
                return "The whole destination sequence is selected so it would be entirely replaced.";
            }
            // Ligation means a linear destination with an empty selection at either end. For
            // example, with length 500, a caret at 0 or at 500 is a ligation, while a caret at 200
            // is an insertion. This choice only changes the wording of the suggested name.
            boolean isLigation = !isCircular && (range.getLength() == 0) && ((range.getMin() == 0) || (range.getMaxExclusive() == destinationLength));
            String operation = isLigation ? " ligated with " : " inserted into ";
            String suggestedName = description + operation + viewer.names.getSequenceName(row);

            // Used as an out-parameter so askPasteOptions can return both the name and the
            // checkbox value.
            AtomicBoolean createConcatenationAnnotations = new AtomicBoolean();
            String docName = askPasteOptions(viewer, suggestedName, createConcatenationAnnotations);
            // Cancelling the dialog returns null, just as success does, so the caller shows no
            // error.
            if(docName == null) {
                return null;
            }

            // The source goes in first, at index 0 of both lists. buildLigationParts appends the
            // destination at index 1, and runPasteOperation reads them back by those positions.
            List<AnnotatedPluginDocument> operationDocuments = new ArrayList<>();
            List<URN> urns = new ArrayList<>();
            urns.add(sourceUrn);
            operationDocuments.add(sourceSequence);

            // On a circular destination the selected range can run past the end, and the excess
            // wraps to the start. For example, with length 100 and range 90..110, back is 110 and
            // wrapOffset is 10, so only residues 11..90 of the destination are kept.
            int wrapOffset = 0;
            int front = range.getMin();
            int back = range.getMaxExclusive();
            int endOfDestination = destinationLength;
            if(isCircular && back > destinationLength) {
                wrapOffset = back - destinationLength;
            }

            List<LigationFragment> recipe = buildLigationParts(
                    viewer, interval, urns, operationDocuments, sourceUrn, row, range, sourceLength, destinationLength, isCircular, wrapOffset, front, back,
                    endOfDestination);
            PointLigationOptions options = new PointLigationOptions(recipe, docName, suggestedName, isCircular, false);
            options.setCreateConcatenationAnnotations(createConcatenationAnnotations.get());
            runPasteOperation(operationDocuments, urns, options, result, interval.asInterval(), range, destinationLength, clipboard, wrapOffset, front, back, endOfDestination);
            // The linking continues on a background thread, so the caller's result holder may
            // still be empty when this returns.
            return null;
        } catch (DocumentOperationException e) {
            // Failures from the operation or from document lookup become the reason shown to the
            // user.
            return e.getMessage();
        }
    }

    private static void runPasteOperation(
            final List<AnnotatedPluginDocument> operationDocuments, final List<URN> urns, final PointLigationOptions options, final AtomicReference<AnnotatedPluginDocument> result,
            final Interval sourceInterval, final Interval ligationRange, int destinationLength, final SequenceClipboard.Contents clipboard, int wrapOffset, int front, int back, int endOfDestination)
            throws DocumentOperationException {
        final ProgressFrame frame = new ProgressFrame(SequenceViewerCommonActionsProvider.pasteWithActiveLinkOptions.getName(), "");
        // Two subtasks: the first covers the ligation operation, the second covers linking in the
        // database.
        final CompositeProgressListener progress = new CompositeProgressListener(frame, 2);
        // Runs synchronously on the calling thread with the source and destination documents, in
        // that order.
        final List<AnnotatedPluginDocument> generated = ExtractionOperations.pasteAsActiveLinkOperation.performOperation(progress, options, operationDocuments.toArray(new AnnotatedPluginDocument[operationDocuments.size()]));
        // Resyncs the stored revision with the source's current revision, so the revision check in
        // validatePaste still passes on a later paste from the same clipboard.
        clipboard.setRevisionNumber(
                operationDocuments.get(0).getInternalPluginDocumentRevisionNumber());
        // A cancelled operation adds and links nothing.
        if(progress.isCanceled()) {
            return;
        }
        progress.beginNextSubtask();
        new Thread("pasteAsActiveLink") {
            @Override
            public void run() {
                // The first returned document is taken as the new document.
                List<AnnotatedPluginDocument> added = DocumentUtilities.addAndReturnGeneratedDocuments(generated, true,
                        Collections.<AnnotatedPluginDocument>emptyList());
                try {
                    AnnotatedPluginDocument newDocument = added.get(0);
                    URN newUrn = newDocument.getURN();
                    // The inputs are the source and destination URNs in that order. The record is
                    // stamped with the new document's creation time and stores the ligation
                    // options as XML.
                    OperationRecordDocument r = new OperationRecordDocument(urns, Collections.<URN>emptyList(), "pasteAsActiveLink",
                            newDocument.getCreationDate().getTime(), options.toXML());
                    r.addOutputDocument(newUrn);
                    // The sequence type comes from the source document's class: nucleotide
                    // documents map to NUCLEOTIDE, all others to AMINO_ACID.
                    SequenceType type = NucleotideSequenceDocument.class.isAssignableFrom(operationDocuments.get(0).getDocumentClass())
                            ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                    SequenceSelection.SequenceIndex index = new SequenceSelection.SequenceIndex(0,
                            type, SequenceSelection.SequenceDocumentType.Sequence);
                    URN sourceUrn = urns.get(0);
                    URN destUrn = urns.get(1);
                    int destMin = ligationRange.getMin();
                    // Maps the copied region to the new document and back. In the new document the
                    // pasted region starts at the destination selection's minimum; for example, a
                    // caret at 200 with 50 copied residues gives 200..250.
                    r.addIntervals(sourceUrn, newUrn, createSelectionIntervals(index, sourceInterval));
                    r.addIntervals(newUrn, sourceUrn, createSelectionIntervals(index, new Interval(destMin, destMin + sourceInterval.getLength())));
                    // The retained destination parts are paired with their positions in the new
                    // document. For example, with length 500, selection 200..300 and 50 pasted
                    // residues, 0..200 maps to 0..200 and 300..500 maps to 250..450.
                    List<Interval> retainedOnLeftRight = new ArrayList<>();
                    List<Interval> positionOnLeftRight = new ArrayList<>();
                    if(front > wrapOffset) {
                        retainedOnLeftRight.add(new Interval(wrapOffset, front));
                        positionOnLeftRight.add(new Interval(0, front - wrapOffset));
                    }
                    if(back < endOfDestination) {
                        retainedOnLeftRight.add(new Interval(back, endOfDestination));
                        int min = front - wrapOffset + sourceInterval.getLength();
                        positionOnLeftRight.add(new Interval(min, min + endOfDestination - back));
                    }
                    r.addIntervals(destUrn, newUrn, createSelectionIntervals(index, retainedOnLeftRight));
                    r.addIntervals(newUrn, destUrn, createSelectionIntervals(index, positionOnLeftRight));
                    // Uses the second progress subtask.
                    r.linkDocumentsInDatabase(progress);
                    // Set only after linking succeeds.
                    if(result != null) {
                        result.set(newDocument);
                    }
                } catch(DocumentOperationException e) {
                    // The added document stays in place even when linking fails.
                    Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
                } finally {
                    // Closes the progress frame whether linking succeeded or failed.
                    frame.setComplete();
                }
            }
        }.start();
    }

    private static List<SequenceSelection.SelectionInterval> createSelectionIntervals(
            final SequenceSelection.SequenceIndex index,
            Interval... intervals) {
        return createSelectionIntervals(index, Arrays.asList(intervals));
    }

    /**
     * Lists.transform returns a lazy view, so each element is built on access, and every element
     * shares the same sequence index.
     */
    private static List<SequenceSelection.SelectionInterval> createSelectionIntervals(final SequenceSelection.SequenceIndex index,
            List<Interval> intervals) {
        return Lists.transform(intervals, new Function<Interval, SequenceSelection.SelectionInterval>() {
            public SequenceSelection.SelectionInterval apply(Interval from) {
                return new SequenceSelection.SelectionInterval(index, from);
            }
        });
    }

    /**
     * Builds fragments in the order left retained destination part, copied source region, right
     * retained destination part. It also appends the destination document and its URN to the
     * caller's lists as a side effect. Ranges arrive 0-based with exclusive ends and are turned
     * into 1-based inclusive annotation intervals.
     */
    private static List<LigationFragment> buildLigationParts(
            SequenceViewerManager viewer, SequenceAnnotationInterval interval, List<URN> urns, List<AnnotatedPluginDocument> operationDocuments,
            URN sourceUrn, int row, Interval range, int sourceLength, int destinationLength, boolean isCircular,
            int wrapOffset, int front, int back, int endOfDestination) throws
            DocumentOperationException {
        int operationIndex = -1;
        int join = -1;
        int sourceJoin = 1;
        List<LigationFragment> recipe = new ArrayList<>();
        // Swap the end flags when the source interval runs in reverse
        boolean innerKey1IsEnd = interval.getMinimumIndex() == 1;
        boolean innerKey2IsEnd = interval.getMaximumIndex() == sourceLength;
        if(interval.getDirection().isDirectedLeft()) {
            boolean t = innerKey1IsEnd;
            innerKey1IsEnd = innerKey2IsEnd;
            innerKey2IsEnd = t;
        }
        recipe.add(new DocumentFragment(0, sourceUrn, join, Collections.singletonList(interval), true, innerKey1IsEnd, innerKey2IsEnd));
        AnnotatedPluginDocument destination = viewer.getDocumentAt(row, false, false);
        operationDocuments.add(destination);
        URN destinationUrn = destination.getURN();
        urns.add(destinationUrn);
        // Covers 0-based wrapOffset..front, for example 11..90 in the 90..110 circular case above.
        SequenceAnnotationInterval retainedInterval1 = new SequenceAnnotationInterval(wrapOffset + 1, front + sourceJoin - 1);
        // Covers 0-based back..end, for example 301..500 for selection 200..300 on a 500-residue
        // sequence.
        SequenceAnnotationInterval retainedInterval2 = new SequenceAnnotationInterval(back + sourceJoin, endOfDestination);
        // On a linear sequence the left end is the destination's own start. The right end is a
        // true end only when a caret sits at the very end, where this part spans the whole
        // destination. The second fragment below mirrors this.
        DocumentFragment b1 = new DocumentFragment(0, destinationUrn, join,
                Collections.singletonList(retainedInterval1), true, !isCircular, !isCircular && (range.getLength() == 0) && (back == destinationLength));
        DocumentFragment b2 = new DocumentFragment(0, destinationUrn, join,
                Collections.singletonList(retainedInterval2), true, !isCircular && (range.getLength() == 0) && (front == 0), !isCircular);
        // Added only when something remains to the left of the selection after removing any
        // wrapped residues. The 90..110 example still keeps this part, but not the right part.
        if(front > wrapOffset) {
            recipe.add(0, b1);
        }
        if(back < endOfDestination) {
            recipe.add(b2);
        }
        // Indexes follow final positions, for example 0, 1, 2 for left, source, right.
        for(int index = 0; index < recipe.size(); index++) {
            LigationFragment part = recipe.get(index);
            part.setIndex(index);
        }
        return recipe;
    }

    /**
     * Names the source by the first visible annotation with exactly one interval equal to the
     * copied interval. Otherwise it uses "extraction" for a partial copy, or the plain sequence
     * name for a whole-sequence copy.
     */
    private static String describeSource(SequenceDocument sequence, SequenceAnnotationInterval sequenceAnnotation) {
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if(SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                continue;
            }
            if(annotation.getIntervals().size() == 1 && annotation.getInterval().equals(sequenceAnnotation)) {
                return sequence.getName() + " - " + annotation.getName();
            }
        }
        if(sequenceAnnotation.getLength() < sequence.getSequenceLength()) {
            return sequence.getName() + " extraction";
        }
        return sequence.getName();
    }

    /**
     * Returns the trimmed name, or null when the dialog is cancelled. The checkbox value is
     * written to the shared flag only on confirmation.
     */
    private static String askPasteOptions(SequenceViewerManager viewer, String suggestedName, AtomicBoolean createConcatenationAnnotations) {
        Options options = new Options(ActiveLinkPaste.class);
        Options.StringOption docNameOption = options.addStringOption("documentName", "New document name:", suggestedName);
        docNameOption.setRestorePreferenceApplies(false);
        docNameOption.setFillHorizontalSpace(true);
        // The empty labels on either side fill the horizontal space around the checkbox.
        options.beginAlignHorizontally();
        Options.Option f1 = options.addLabel("");
        f1.setFillHorizontalSpace(true);
        Options.BooleanOption o1 = options.addBooleanOption("createSourceAnnotations", "Create concatenation annotations", true);
        o1.setDescription("Create annotations to indicate source sequence of each region in the generated sequence.");
        o1.setSpanningComponent(true);
        Options.Option f2 = options.addLabel("");
        f2.setFillHorizontalSpace(true);
        options.endAlignHorizontally();


        Options.Option l = options.addLabel("<html><center><i><font color='gray'>Note: " + describeActiveLink() + " does not check for compatible overhangs.<br>" +
                "It is up to you to ensure these are correct.&nbsp;</font></i></html>");
        l.setSpanningComponent(true);
        l.setFillHorizontalSpace(true);

        if(!Dialogs.showOptionsDialog(options, "Paste with Active Link", true, viewer.canvas)) {
            return null;
        }
        createConcatenationAnnotations.set((Boolean)o1.getValue());
        return ((String)docNameOption.getValue()).trim();
    }
}
