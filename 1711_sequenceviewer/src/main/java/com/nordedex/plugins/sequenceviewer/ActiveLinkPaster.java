/*
 * Pastes a copied sequence region into the single sequence open in the viewer, producing a new
 * document that stays linked to both parents. validatePaste reads the copied region from the
 * clipboard, runs a chain of checks on the source and the destination, and returns the first
 * failure as a message. If every check passes, it asks for a name, builds ligation parts with
 * buildLigationParts and calls performPaste. performPaste runs the point ligation operation, then
 * on a background thread saves the result and records which intervals of the output come from the
 * source and from the destination. A null return means the paste ran or the user cancelled.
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
import com.nordedex.plugins.pointligation.LigationPart;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.SequenceParts;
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

/**
 * Handles "paste with active link" into a sequence view MSV.
 *
 */
public class ActiveLinkPaster {
    /**
     * Set to false to disable "paste with active link" functionality.
     */
    private static boolean enabled = true;
    /**
     * Suffix appended to most of the destination-side error messages.
     */
    private static final String pasteHint = "to <i>Paste with Active Link</i>.";

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * When the paste action is disabled, this method provides additional information about what needs to be done
     * before the action can be performed.
     *
     * @param sv the sequence viewer context
     */
    public static void showPasteError(final SequenceViewerContext sv) {
        // Passing null for newDocument means a successful paste is not reported back. The dialog
        // appears only when validatePaste returns a reason.
        String error = validatePaste(sv, null);
        if (error != null) {
            String title = "Can't " + SequenceViewerCommonActionsProvider.PASTE_WITH_ACTIVE_LINK.getName();
            String body = "Can't <i>" + getActiveLinkLabel() + ".</i><br><br>" + error;
            Dialogs.showMessageDialog("<html>" + body + "</html>", title);
        }
    }

    private static String getActiveLinkLabel() {
        final String activeLink = "Active Link";
        String name = SequenceViewerCommonActionsProvider.PASTE_WITH_ACTIVE_LINK.getName();
        // If the action name contains "Active Link", that phrase becomes a help link; otherwise
        // the name is returned unchanged.
        return name.replace(activeLink, ActiveLinksHelp.createHelpLink(activeLink));
    }

    /**
     * Returns a message to describe why you can't copy selected areas of sequences.
     *
     * @return a message to describe why you can't copy selected areas of sequences.
     */
    static String getCopyHelpText(boolean useNucLabels) {
        return "Copy a single region from a stand-alone " + (useNucLabels ? "nucleotide" : "protein") + " sequence." +
                " The sequence must have no unsaved changes when copied.";
    }

    /**
     * Checks run in a fixed order and the first failure's message is returned: clipboard, source
     * availability and revision, source type and database, destination unsaved changes and shape,
     * same document, writable databases sharing one root, matching sequence type, then a single
     * selected region. Only when all of them pass does it show the options dialog and perform the
     * paste, storing the output in newDocument if one is given.
     */
    static String validatePaste(final SequenceViewerContext sv, AtomicReference<AnnotatedPluginDocument> newDocument) {
        SequenceClipboard.CopiedRegion pastePoint = (SequenceClipboard.CopiedRegion) GuiUtilities.getClipboardContents(SequenceClipboard.COPIED_REGION_FLAVOR);
        String copyHelpText = getCopyHelpText(sv.useNucleotideLabels());
        if (pastePoint == null) {
            return copyHelpText;
        }

        // Only the first copied interval is used; pasteRegion is built from its residue interval.
        SequenceSelection.SelectionInterval sourceSelection = pastePoint.getSelection().getIntervals(false).get(0);
        SequenceAnnotationInterval pasteRegion = new SequenceAnnotationInterval(sourceSelection.getResidueInterval());
        try {
            URN referenceDocURN = pastePoint.getDocumentUrn();
            AnnotatedPluginDocument sourceDoc = DocumentUtilities.getDocumentByURN(referenceDocURN);
            if (sourceDoc == null) {
                return "The sequence copied to the clipboard is no longer available.";
            }
            // The clipboard stores the source revision at copy time, so any later edit to the
            // source invalidates the copied region.
            if (sourceDoc.getInternalPluginDocumentRevisionNumber() != pastePoint.getRevisionNumber()) {
                return "The source document has been modified since copying from it.";
            }

            if (!DocumentType.isSequence(sourceDoc)) {
                return copyHelpText;
            }
            if (sourceDoc.getDatabase() == null) {
                return copyHelpText;
            }

            if (sv.documentState.hasUnsavedChanges()) {
                return "The destination sequence must not have any unsaved changes " + pasteHint;
            }

            // The destination must be one document holding one sequence whose class is a
            // SequenceDocument.
            if (sv.getDocumentCount() > 1 || sv.getSequenceCount() > 1 || !SequenceDocument.class.isAssignableFrom(sv.getDocument(0).getDocumentClass())) {
                return "The destination sequence must be a stand-alone sequence document " + pasteHint;
            }
            AnnotatedPluginDocument destDoc = sv.getAnnotatedDocument(0, false, false);
            if (!DocumentType.isSequence(destDoc)) {
                return "The destination sequence must be a stand-alone sequence document " + pasteHint;
            }
            if (destDoc == sourceDoc) {
                return "The source and destination sequences must not be the same document " + pasteHint;
            }

            if (!(destDoc.getDatabase() instanceof WritableDatabaseService)) {
                return "Save this document in a local or shared database " + pasteHint;
            }
            if (!(sourceDoc.getDatabase() instanceof WritableDatabaseService)) {
                return "Copy from a sequence that is saved in a local or shared database " + pasteHint;
            } else {
                WritableDatabaseService sourceDb = (WritableDatabaseService) sourceDoc.getDatabase();
                WritableDatabaseService destinationDb = (WritableDatabaseService) destDoc.getDatabase();
                // Roots are compared by reference, so two services count as one database only when
                // they return the same root object.
                if (sourceDb.getDatabaseRoot() != destinationDb.getDatabaseRoot()) {
                    return "The source and destination documents must be in the same database " + pasteHint;
                }
            }


           if (sv.getSequenceType() == SequenceType.NUCLEOTIDE) {
                if (sourceSelection.getSequenceType() != SequenceType.NUCLEOTIDE) {
                    return "You can't paste a protein sequence into a nucleotide sequence.";
                }
            } else {
                if (sourceSelection.getSequenceType() != SequenceType.AMINO_ACID) {
                    return "You can't paste a nucleotide sequence into a protein sequence.";
                }
            }

            // pointLocation is the range of selected sequences, so a length of 1 means exactly one
            // sequence row is selected. Its start index is the sequence to paste into.
            Interval pointLocation = sv.selection.getSelectedSequenceRange();
            if (pointLocation.getLength() != 1) {
                return "Select a single region " + pasteHint;

            }
            int pasteIndex = pointLocation.getFrom();
            if (sv.selection.getSelectedIntervals().size() != 1) {
                return "Select a single region " + pasteHint;
            }
            // replaceRange is the residue span to be replaced; a zero-length range is a plain
            // insertion point.
            Interval replaceRange = sv.selection.getSelectedResidueRange();

            String sourceName=getSourceDescription((SequenceDocument) sourceDoc.getDocument(), pasteRegion);

            // isCircular sets the translated flag. That flag later turns off open ends and allows
            // a selection that runs past the sequence end.
            boolean translated = sv.isCircular(pasteIndex);
            int seqLength = (Integer)sourceDoc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            int destinationLength = sv.lengthProvider.getSequenceLength(pasteIndex);
            // Replacing the whole destination is refused, since no destination residues would
            // remain.
            if(replaceRange.getLength()==destinationLength){
                return "The whole destination sequence is selected so it would be entirely replaced.";
            }
            // A non-translated, zero-length insertion at position 0 or at the destination end
            // joins the sequences end to end. For example, inserting at 100 into a 100-residue
            // sequence names the result "X ligated with Y" rather than "X inserted into Y".
            boolean ligation = !translated && replaceRange.getLength()==0 && (replaceRange.getMin()==0 || replaceRange.getMaxExclusive() == destinationLength);
            String destinationName = sv.nameProvider.getSequenceName(pasteIndex);
            String defaultDocName = sourceName + (ligation ? " ligated with ":" inserted into ") + destinationName;
            AtomicBoolean useAnnotations = new AtomicBoolean();
            String newSeqName = showPasteOptionsDialog(sv, defaultDocName, useAnnotations);
            if (newSeqName == null) {
                return null; // user cancelled
            }

            // Source document first; the destination is appended by buildLigationParts
            List<URN> inputDocuments = new ArrayList<URN>();
            List<AnnotatedPluginDocument> inputAnnotatedDocs = new ArrayList<AnnotatedPluginDocument>();
            // sourceDescription is the same list object as inputDocuments. The destination URN
            // that buildLigationParts appends therefore appears in both lists, at index 1 after
            // the source.
            final List<URN> sourceDescription = inputDocuments;

            inputDocuments.add(referenceDocURN);
            inputAnnotatedDocs.add(sourceDoc);

            // part of the selection that wraps past the end of the destination sequence
            int rightFlank = translated && replaceRange.getMaxExclusive() > destinationLength ? replaceRange.getMaxExclusive() - destinationLength : 0;

            // The last three arguments become hgin, fin and fp: the start and exclusive end of the
            // replaced range, and the destination length. For example, on a circular 100-residue
            // destination, a range ending at 105 gives rightFlank 5.
            List<LigationPart> parts = buildLigationParts(sv, pasteRegion,
                    sourceDescription, inputAnnotatedDocs,
                    referenceDocURN, pasteIndex, replaceRange,
                    seqLength, destinationLength, translated,
                    rightFlank, replaceRange.getMin(), replaceRange.getMaxExclusive(), destinationLength);


            PointLigationOptions options = new PointLigationOptions(parts, newSeqName, defaultDocName, translated, false, false);
            options.setCreateSourceAnnotations(useAnnotations.get());
            // performPaste receives the same rightFlank, hgin, fin and fp values, so the intervals
            // it records line up with the ligation parts.
            performPaste(inputAnnotatedDocs, sourceDescription, options, newDocument, pasteRegion.asInterval(), replaceRange, destinationLength,
                    pastePoint, rightFlank, replaceRange.getMin(), replaceRange.getMaxExclusive(), destinationLength);
            // Reached once performPaste returns, although its linking may still be running on a
            // background thread; null here signals no error.
            return null;
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
    }

    /**
     * Runs the point ligation on the calling thread as the first of two progress subtasks, then
     * returns early if cancelled. Saving the output and linking it to its parents happen on a
     * separate "pasteAsActiveLink" thread. As a result, newDocument is filled only after this
     * method returns, and only when linking succeeds.
     */
    private static void performPaste(final List<AnnotatedPluginDocument> inputAnnotatedDocs, final List<URN> sourceDescription, final PointLigationOptions options, final AtomicReference<AnnotatedPluginDocument> newDocument, final Interval pasteRegion, final Interval replaceRange, final int destinationLength, final SequenceClipboard.CopiedRegion pastePoint, final int rightFlank, final int hgin, final int fin, final int fp) throws DocumentOperationException {
        final ProgressFrame progressFrame = new ProgressFrame(SequenceViewerCommonActionsProvider.PASTE_WITH_ACTIVE_LINK.getName(), "");
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, 2);
        final List<AnnotatedPluginDocument> results = ExtractionOperations.POINT_LIGATION.performOperation(compositeProgressListener, options, inputAnnotatedDocs.toArray(new AnnotatedPluginDocument[inputAnnotatedDocs.size()]));
        // Stores the source's revision as read after the operation into the clipboard region, so
        // the next validatePaste revision check compares against that value.
        pastePoint.setRevisionNumber(inputAnnotatedDocs.get(0).getInternalPluginDocumentRevisionNumber());
        if (compositeProgressListener.isCanceled()) {
            return;
        }
        compositeProgressListener.beginNextSubtask();
        Thread callback = new Thread("pasteAsActiveLink") {
            public void run() {
                // Saves the generated documents; only the first is treated as the output.
                final List<AnnotatedPluginDocument> genDocs = DocumentUtilities.addAndReturnGeneratedDocuments(results, true,
                        Collections.<AnnotatedPluginDocument>emptyList());
                try {
                    AnnotatedPluginDocument outputDoc = genDocs.get(0);
                    final URN output = outputDoc.getURN();
                    OperationRecordDocument record = new OperationRecordDocument(sourceDescription, Collections.<URN>emptyList(),
                            "pasteAsActiveLink", outputDoc.getCreationDate().getTime(), options.toXML());
                    record.addOutputDocument(output);
                    // The sequence type follows the source document's class. The same index 0 is
                    // used for source, destination and output.
                    SequenceType type = NucleotideSequenceDocument.class.isAssignableFrom(inputAnnotatedDocs.get(0).getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;

                    SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(0, type, SequenceSelection.SequenceDocumentType.Sequence);
                    URN sourceDocURN = sourceDescription.get(0);
                    URN pastedIntoSeqURN = sourceDescription.get(1);
                    int pasteInsertionPoint = replaceRange.getMin();

                    record.addIntervals(sourceDocURN, output, createSelectionIntervals(sequenceIndex, pasteRegion));
                    // Maps the source region into the output starting at the start of the replaced
                    // range. For example, a 20-residue paste replacing [40,50) sits at [40,60) in
                    // the output.
                    record.addIntervals(output, sourceDocURN, createSelectionIntervals(sequenceIndex, new Interval(pasteInsertionPoint, pasteInsertionPoint + pasteRegion.getLength())));

                    List<Interval> leftIntervals = new ArrayList<Interval>();
                    List<Interval> rightIntervals = new ArrayList<Interval>();
                    // Destination residues before the replaced range, after any wrapped flank,
                    // stay at the front of the output: [rightFlank, hgin) maps to [0, hgin -
                    // rightFlank).
                    if (hgin > rightFlank) {
                        leftIntervals.add(new Interval(rightFlank, hgin));
                        rightIntervals.add(new Interval(0, hgin - rightFlank));
                    }
                    // Destination residues after the replaced range follow the pasted region. For
                    // example, destination length 100, replace [40,50), paste length 20 and
                    // rightFlank 0 give [50,100) mapped to [60,110).
                    if (fin < fp) {
                        leftIntervals.add(new Interval(fin, fp));
                        int insetStart = hgin - rightFlank + pasteRegion.getLength();
                        rightIntervals.add(new Interval(insetStart, insetStart + fp - fin));
                    }
                    record.addIntervals(pastedIntoSeqURN, output, createSelectionIntervals(sequenceIndex, leftIntervals));
                    record.addIntervals(output, pastedIntoSeqURN, createSelectionIntervals(sequenceIndex, rightIntervals));

                    // Writes the links to the database under the second progress subtask.
                    record.linkDocumentsInDatabase(compositeProgressListener);
                    if (newDocument != null) newDocument.set(outputDoc);
                } catch (DocumentOperationException e) {
                    Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
                } finally {
                    // The progress frame is completed whether linking succeeded or failed.
                    progressFrame.setComplete();
                }
            }
        };
        callback.start();
    }



    private static List<SequenceSelection.SelectionInterval> createSelectionIntervals(final SequenceSelection.SequenceIndex sequenceIndex, Interval... intervals) {
        return createSelectionIntervals(sequenceIndex, Arrays.asList(intervals));
    }

    /**
     * Lists.transform returns a lazy view, so each read of an element builds a new
     * SelectionInterval from the backing intervals list.
     */
    private static List<SequenceSelection.SelectionInterval> createSelectionIntervals(final SequenceSelection.SequenceIndex sequenceIndex, final List<Interval> intervals) {
        return Lists.transform(intervals, new Function<Interval, SequenceSelection.SelectionInterval>() {
            @Override
            public SequenceSelection.SelectionInterval apply(Interval intervalTmp) {
                return new SequenceSelection.SelectionInterval(sequenceIndex, intervalTmp);
            }
        });
    }

    /**
     * Builds the parts in output order: the destination's left region if non-empty, the copied
     * source region, then the destination's right region if non-empty. It also appends the
     * destination document and its URN to inputAnnotatedDocs and sourceDescription, which
     * performPaste relies on for index 1.
     */
    private static List<LigationPart> buildLigationParts(final SequenceViewerContext sv, final SequenceAnnotationInterval clipB, final List<URN> sourceDescription, final List<AnnotatedPluginDocument> inputAnnotatedDocs, final URN destinationLURN, final int destinationLIndex, final Interval replaceRange, final int lSlen, final int destinationLength, final boolean translated, final int rightFlank, final int hgin, final int fin, final int fp) throws DocumentOperationException {
        int inlineIndex = -1;
        int insertedURNIndex = -1;
        int j=1;
        List<LigationPart> data = new ArrayList<LigationPart>();
        // The region's ends are open only where it reaches the source sequence's 1-based first
        // residue or its last residue, lSlen.
        boolean openLeft = clipB.getMinimumIndex() == 1;
        boolean openRight = clipB.getMaximumIndex() == lSlen;

        if(clipB.getDirection().isDirectedLeft()) {// reversed region, so swap the open edges
            boolean tmp = openLeft;
            openLeft = openRight;
            openRight = tmp;
        }

        // The destinationLURN argument is the URN the caller passes for the copied source, and
        // clipB is the source region.
        data.add(new SequenceParts.SequencePart(0, destinationLURN, inlineIndex, Collections.singletonList(clipB), true,
                openLeft, openRight));


        { // destination region(s)
            AnnotatedPluginDocument newDocument = sv.getAnnotatedDocument(destinationLIndex, false, false);
            inputAnnotatedDocs.add(newDocument);
            final URN destinationLURN2 = newDocument.getURN();
            sourceDescription.add(destinationLURN2);

            // The annotation intervals are 1-based and inclusive, so 0-based [rightFlank, hgin)
            // becomes rightFlank + 1 through hgin. For example, hgin 40 with no flank covers
            // residues 1 to 40.
            final SequenceAnnotationInterval leftHomology = new SequenceAnnotationInterval(rightFlank + 1, hgin + 1 - 1);
            // 0-based [fin, fp) becomes fin + 1 through fp. For example, a replaced range ending
            // at 50 on a 100-residue destination gives residues 51 to 100.
            final SequenceAnnotationInterval rightHomology = new SequenceAnnotationInterval(fin + 1, fp);
            // The outer end is open unless the destination is circular. The inner end is open only
            // for a non-circular insertion at the very end, where no destination residues follow.
            SequenceParts.SequencePart atLeft = new SequenceParts.SequencePart(0, destinationLURN2, insertedURNIndex, Collections.singletonList(leftHomology), true,
                    !translated,
                    !translated && replaceRange.getLength() == 0 && fin == destinationLength);
            // Mirrors atLeft: its inner end is open only for a non-circular insertion at position
            // 0.
            SequenceParts.SequencePart atRight = new SequenceParts.SequencePart(0, destinationLURN2, insertedURNIndex, Collections.singletonList(rightHomology), true,
                    !translated && replaceRange.getLength() == 0 && hgin== 0,
                    !translated);

            // Empty flanks are dropped: inserting at 0 leaves no left part, and inserting at the
            // end leaves no right part.
            if(hgin>rightFlank) {
                data.add(0, atLeft);
            }
            if(fin<fp) {
                data.add(atRight);
            }
        }
        // Indices are set after all inserts because adding atLeft at position 0 shifts the source
        // part to index 1.
        for (int i = 0; i < data.size(); i++) {
            LigationPart part = data.get(i);
            part.setIndex(i);
        }
        return data;
    }

    /**
     * Heuristically determines what 'the region pasted' is based on the annotations it overlaps.
     * @param sourceDoc the document pasted
     * @param pasteRegion the region pasted
     * @return a human-readable description of the region pasted
     */
    private static String getSourceDescription(SequenceDocument sourceDoc, SequenceAnnotationInterval pasteRegion) {
        // Returns "name - annotation" for the first visible annotation whose single interval
        // equals the paste region. Otherwise it returns "name extraction" for a partial region, or
        // the bare name when the region spans the whole sequence.
        List<? extends SequenceAnnotation> annotations = sourceDoc.getSequenceAnnotations();
        for (SequenceAnnotation annotation : annotations) {
            if (SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                continue;
            }
            if(annotation.getIntervals().size() != 1) {
                continue;
            }
            if(annotation.getInterval().equals(pasteRegion)) {
                return sourceDoc.getName() + " - " + annotation.getName();
            }
        }

        if(pasteRegion.getLength()<sourceDoc.getSequenceLength()) {
            return sourceDoc.getName() + " extraction";
        }
        return sourceDoc.getName();
    }


    /**
     * Returns the trimmed name and sets useAnnotations only when the user confirms. On cancel it
     * returns null and leaves useAnnotations unchanged.
     */
    private static String showPasteOptionsDialog(SequenceViewerContext sv, String defaultDocName, AtomicBoolean useAnnotations) {
        final Options options = new Options(ActiveLinkPaster.class);
        Options.StringOption nameOption = options.addStringOption("documentName", "New document name:", defaultDocName);
        nameOption.setRestorePreferenceApplies(false);
        nameOption.setFillHorizontalSpace(true);
        options.beginAlignHorizontally();
        options.addLabel("").setFillHorizontalSpace(true);
        Options.BooleanOption useSideAnnotations = options.addBooleanOption("createSourceAnnotations", "Create concatenation annotations", true);
        useSideAnnotations.setDescription("Create annotations to indicate source sequence of each region in the generated sequence.");
        useSideAnnotations.setSpanningComponent(true);
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        Options.Option hintOption = options.addLabel("<html><center><i><font color='gray'>"+"Note: "+getActiveLinkLabel()+" does not check for " +
                    "compatible overhangs.<br>It is up to you to ensure these are correct.&nbsp;</font></i></html>");
        hintOption.setSpanningComponent(true);
        hintOption.setFillHorizontalSpace(true);
        if (Dialogs.showOptionsDialog(options, "Paste with Active Link", true, sv.viewerPanel)) {
            useAnnotations.set((Boolean) useSideAnnotations.getValue());
            return ((String) nameOption.getValue()).trim();
        }
        return null;
    }

}
