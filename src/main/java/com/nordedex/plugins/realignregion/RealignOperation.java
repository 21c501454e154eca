/*
 * Realigns one column range of a single alignment using another alignment operation the user
 * picks, then joins the result back between the untouched left and right flanks. performOperation
 * passes the options and document to concatenateWithFlanks, which cuts off the flanks and hands
 * the range to alignGapFreeRegion. That method extracts the columns, sets aside rows holding only
 * gaps, runs the chosen aligner on the rest, puts the all-gap rows back at their old indexes, and
 * checks that every row still carries its original residues at its original position. The three
 * pieces are concatenated, a "Realignment" annotation marks the new block on the consensus, and
 * buildResultDocument restores names and referenced documents by row index. Intermediate rows are
 * named by index string throughout.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.options.RangeValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RealignOperation extends DocumentOperation {
    /**
     * checkNotAllGaps throws one of these when fewer than two rows in the range carry any residue,
     * because an aligner needs at least two sequences. The two messages cover the zero and one
     * non-empty row cases.
     */
    static final String ALL_SEQUENCES_GAPS_MESSAGE = "All sequences consist only of gaps in this region.";
    static final String ALL_BUT_ONE_GAPS_MESSAGE = "All but one sequence consists only of gaps in this region.";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the operation in the Tools main menu at weight 0.35 and in the popup menu, and
        // flags it as pro-only.
        return new GeneiousActionOptions("Realign Region",
                "Realign a section of an existing alignment",
                StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.35)
                .setInPopupMenu(true).setProOnly(true);
    }

    public String getHelp(){
        return "To realign a section of an alignment, select one or " +
                        "more alignments";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one alignment document, which is why the rest of the class only ever
        // reads index 0.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };

    }

    @Override
    public String getUniqueId() {
        return "realignSection";
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        // The options read the current sequence selection to pre-fill the range.
        return new RealignOptions(annotatedPluginDocuments[0], sequenceSelection);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedPluginDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection sequenceSelection)
            throws DocumentOperationException {
        OperationPreconditions.check();
        RealignOptions realignOptions = (RealignOptions) options;
        SequenceAlignmentDocument document = (SequenceAlignmentDocument) annotatedPluginDocuments[0].getDocument();
        // A 1-based inclusive column range, e.g. 20 to 40 for columns twenty through forty.
        RangeValue range = realignOptions.getRangeValue();
        SequenceAlignmentDocument result =
                concatenateWithFlanks(progressListener, realignOptions, realignOptions.getSelectedOperation(), document, range);
        return Collections.singletonList(buildResultDocument(document, range, result));
    }

    /**
     * Turns the concatenated alignment into a new document named after the source, with a
     * description of the realigned range appended.
     */
    private static AnnotatedPluginDocument buildResultDocument(
            final SequenceAlignmentDocument document, RangeValue range, SequenceAlignmentDocument alignmentResult) {
        SequenceAnnotationMerger.mergeDocumentAnnotations(alignmentResult);

        //Restore the original sequence names and referenced documents.
        for(int i = 0; i < alignmentResult.getNumberOfSequences(); i++) {
            // Row i of the result matches row i of the source because verifyUnchangedSequences
            // rejected any reordering, so copying by index is valid. The intermediate steps had
            // renamed every row to its index string.
            alignmentResult.setSequenceName(i, document.getSequence(i).getName(), false);
            alignmentResult.setReferencedDocument(i, document.getReferencedDocument(i));
        }
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(alignmentResult);
        result.setName(document.getName() + "- partially realigned");
        result.setFieldValue(DocumentField.DESCRIPTION_FIELD, buildDescription(document, range));
        return result;
    }

    /**
     * Returns, in ascending order, the row indexes whose text is empty once gaps are removed, e.g.
     * rows 1 and 3 of a five-row section where those rows are all dashes.
     */
    private static List<Integer> findGapOnlySequences(SequenceAlignmentDocument section) {
        List<Integer> emptySequenceOffsets = new ArrayList<Integer>();
        for (int oneSequence = 0; oneSequence < section.getNumberOfSequences(); oneSequence++) {
            String sequence =
                    SequenceUtilities.
                            removeGaps(section.getSequence(oneSequence).getCharSequence()).toString();
            if(sequence.length() == 0) {
                emptySequenceOffsets.add(oneSequence);
            }
        }
        return emptySequenceOffsets;
    }

    /**
     * Splits the alignment into left flank, realigned range and right flank, then concatenates
     * them. A flank is null when the range touches that end of the alignment.
     */
    private static SequenceAlignmentDocument concatenateWithFlanks(ProgressListener progressListener,
            RealignOptions realignOptions,
            DocumentOperation realignmentOperation,
            SequenceAlignmentDocument document,
            RangeValue range) throws DocumentOperationException {
        // Progress is split 10% / 80% / 10% across left flank extraction, realignment and right
        // flank extraction, matching the three beginSubtask calls in order.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.1, 0.8, 0.1);
        progress.beginSubtask();
        final DefaultAlignmentDocument leftFlank;
        // With range 20 to 40 the left flank is columns 1 to 19. A range starting at column 1 has
        // no left flank.
        if(range.getStart() != 1) {
            leftFlank = extractRegion(document, new RangeValue(1, range.getStart() - 1));
        } else {
            leftFlank = null;
        }
        progress.beginSubtask();
        final DefaultAlignmentDocument realigned =
                alignGapFreeRegion(progress, realignOptions, realignmentOperation, document, range);
        progress.beginSubtask();
        final DefaultAlignmentDocument rightFlank;
        // Alignment width is read from row 0. With width 100 and a range ending at 40, the right
        // flank is columns 41 to 100.
        if(range.getEnd() != document.getSequence(0).getSequenceLength()) {
            rightFlank = extractRegion(document,
                    new RangeValue(range.getEnd() + 1, document.getSequence(0).getSequenceLength()));
        } else {
            rightFlank = null;
        }
        // Null flanks are passed inside the NullIgnoringList wrapper rather than filtered here.
        // The list order left, middle, right fixes the column order of the concatenation.
        List<AnnotatedPluginDocument> flankAndRegion = DocumentUtilities.createAnnotatedPluginDocuments(new NullIgnoringList<DefaultAlignmentDocument>(Arrays.asList(leftFlank, realigned, rightFlank)));
        final SequenceAlignmentDocument result = SequenceConcatenationUtilities.concatenateAlignments(flankAndRegion.toArray(new AnnotatedPluginDocument[flankAndRegion.size()]));
        // The annotation uses the realigned width, not the selected width, because the aligner may
        // have added gap columns.
        SequenceAnnotation annotation = createRealignmentAnnotation(range, realigned.getSequence(0).getSequenceLength());
        // Replaces any consensus annotations on the concatenation with this single realignment
        // marker.
        result.setAnnotationsOnConsensus(Collections.singletonList(annotation));
        return result;
    }

    private static String buildDescription(SequenceAlignmentDocument document, RangeValue range) {
        // For a nucleotide alignment this yields the original description followed by ". Realigned
        // between bases 20 and 40".
        return document.getDescription() + ". Realigned between " +
                RealignOptions.describeSequenceType(document) + " " +
                range.getStart() + " and " +
                range.getEnd();
    }

    /**
     * Keeps rows that are pure gap in the chosen columns out of the aligner's input, then restores
     * them so the row count and order match the source.
     */
    private static DefaultAlignmentDocument alignGapFreeRegion(ProgressListener progressListener,
            RealignOptions realignOptions,
            DocumentOperation realignmentOperation,
            SequenceAlignmentDocument document,
            RangeValue range) throws DocumentOperationException {
        // This nested 10% / 80% / 10% split sits inside the parent's 80% middle share, so the
        // aligner itself receives 64% of the whole operation's progress.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.1, 0.8, 0.1);
        progress.beginSubtask();
        DefaultAlignmentDocument section = extractRegion(document, range);
        List<Integer> gapOnlySequences = findGapOnlySequences(section);
        // Throws before any alignment runs if fewer than two rows carry residues.
        DefaultAlignmentDocument gapFree = removeGapSequences(section, gapOnlySequences);
        progress.beginSubtask();
        DefaultAlignmentDocument realigned = performRealignment(progress, realignOptions, realignmentOperation, gapFree);
        progress.beginSubtask();
        DefaultAlignmentDocument result = reinsertGapSequences(gapOnlySequences, realigned);
        // Compares against section, the extract before pruning, so the reinserted gap rows must
        // land back at their own indexes for every row to match.
        verifyUnchangedSequences(section, result);
        return result;
    }

    /**
     * Rebuilds the full row list. Slots named in gapOnlySequences get a fresh all-gap row as wide
     * as the realigned block, and the other slots take realigned rows in order. With gap rows [1,
     * 3] and realigned rows A, B, C, the result is A, gaps, B, gaps, C. Reading row 0 for type and
     * width works because removeGapSequences guaranteed at least two realigned rows.
     */
    private static DefaultAlignmentDocument reinsertGapSequences(List<Integer> gapOnlySequences,
            DefaultAlignmentDocument realigned) {
        SequenceDocument[] gapReinsertedSequences =
                new SequenceDocument[gapOnlySequences.size() + realigned.getNumberOfSequences()];
        SequenceType sequenceType =
               SequenceUtilities.getSequenceType(realigned.getSequence(0));

        int realignIndex = 0;
        for (int i = 0; i < gapReinsertedSequences.length; i++) {
            if (gapOnlySequences.contains(i)) {
                CharSequence allGaps =
                        CharSequenceUtilities.repeatedCharSequence("-", realigned.getSequence(0).getSequenceLength());
                gapReinsertedSequences[i] =
                        SequenceUtilities.createSequenceDocument(
                        sequenceType,
                        i + "", "", allGaps, null);
            } else {
                gapReinsertedSequences[i] = realigned.getSequence(realignIndex++);
            }
        }

        DefaultAlignmentDocument result =
                new DefaultAlignmentDocument(gapReinsertedSequences, "", null, "");
        // Rows returned by the aligner and the new gap rows are given the same index naming that
        // extractRegion uses.
        for (int i = 0; i < result.getNumberOfSequences(); i++) {
            result.setSequenceName(i, i + "", false);
        }
        return result;
    }

    /**
     * Builds the aligner's input from the rows not listed as gap-only, keeping their relative
     * order; five rows minus gap rows 1 and 3 gives rows 0, 2 and 4.
     */
    private static DefaultAlignmentDocument removeGapSequences(SequenceAlignmentDocument section,
            List<Integer> gapOnlySequences) throws DocumentOperationException {
        checkNotAllGaps(section, gapOnlySequences);

        SequenceDocument[] gapFreeSequences =
                new SequenceDocument[section.getNumberOfSequences() - gapOnlySequences.size()];
        int index = 0;
        for (int i = 0; i < section.getNumberOfSequences(); i++) {
            if (!gapOnlySequences.contains(i)) {
                gapFreeSequences[index++] = section.getSequence(i);
            }
        }
        return new DefaultAlignmentDocument(gapFreeSequences, "", null, "");
    }

    private static void checkNotAllGaps(SequenceAlignmentDocument section, List<Integer> gapOnlySequences)
            throws DocumentOperationException {
        // With five rows of which four are gap-only this is 1 and the first message is thrown;
        // with all five gap-only it is 0.
        int nonEmptySequences = section.getNumberOfSequences() - gapOnlySequences.size();
        if (nonEmptySequences == 1) {
            throw new DocumentOperationException(ALL_BUT_ONE_GAPS_MESSAGE);
        } else if(nonEmptySequences == 0) {
            throw new DocumentOperationException(ALL_SEQUENCES_GAPS_MESSAGE);
        }
    }

    /**
     * Checks that each result row holds exactly the residues of the source row with the same
     * index, ignoring gaps. A mismatch is reported as a reversal when the source is nucleotide and
     * the row equals the reverse complement of the original, and as reordering otherwise.
     */
    private static void verifyUnchangedSequences(DefaultAlignmentDocument section, DefaultAlignmentDocument result)
            throws DocumentOperationException {
        for(int i = 0; i < result.getNumberOfSequences(); i++) {
            String alignmentResultResidues =
                    SequenceUtilities.removeGaps(result.getSequence(i).getCharSequence()).toString();
            String original =
                 SequenceUtilities.removeGaps(section.getSequence(i).getCharSequence()).toString();
            if(!alignmentResultResidues.equals(original)) {
                if (section.getSequence(0) instanceof NucleotideSequenceDocument &&
                        alignmentResultResidues.equals(SequenceUtilities.reverseComplement(original).toString())) {
                    throw new DocumentOperationException(
                            "One or more sequences were reversed.  Partial reversal of sequences is not allowed.");
                } else {
                    throw new DocumentOperationException(
                            "Sequences were reordered. Reordering of sequences is not allowed");
                }
            }
        }
    }

    /**
     * Covers the realigned block in concatenated coordinates, since the left flank keeps columns 1
     * to range start minus 1 unchanged. Range 20 to 40 realigned to 25 columns gives an interval
     * from 20 to 44.
     */
    private static SequenceAnnotation createRealignmentAnnotation(RangeValue range, int realignedRegionLength) {
        SequenceAnnotationInterval interval =
               new SequenceAnnotationInterval(range.getStart() , range.getStart() + realignedRegionLength - 1,
                        SequenceAnnotationInterval.Direction.none);
        return new SequenceAnnotation("Realignment", "Realignment", new SequenceAnnotationInterval[]{interval});
    }

    private static DefaultAlignmentDocument performRealignment(
                ProgressListener progressListener, RealignOptions realignOptions, DocumentOperation realignOperation,
                DefaultAlignmentDocument alignmentToRealign)
                                throws DocumentOperationException {
        // Runs the chosen operation on a freshly wrapped copy of the gap-free alignment, using the
        // options the user set on that operation's page.
        List<AnnotatedPluginDocument> realignmentResult =
                realignOperation.performOperation(DocumentUtilities.createAnnotatedPluginDocuments(alignmentToRealign),
                        progressListener, realignOptions.getSelectedOperationOptions());
        // Cancellation is checked before the result is inspected, so a cancel surfaces as the
        // Canceled exception rather than as the empty-result error.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(realignmentResult.isEmpty()) {
            throw new IllegalArgumentException(realignOperation.getUniqueId() + " returned 0 documents");
        }
        // Only the first returned document is used, and it must be a DefaultAlignmentDocument or
        // the cast fails.
        return (DefaultAlignmentDocument) realignmentResult.get(0).getDocument();
    }

    /**
     * Copies the range's columns of every row and names each copy by its row index, producing an
     * alignment in the same row order as the document.
     */
    private static DefaultAlignmentDocument extractRegion(SequenceAlignmentDocument document, RangeValue range) {
        SequenceDocument[] extractedRegions = new SequenceDocument[document.getNumberOfSequences()];
        for (int i = 0; i < extractedRegions.length; i++) {
            SequenceExtractionUtilities.ExtractionOptions options =
                    new SequenceExtractionUtilities.ExtractionOptions(range.getStart(), range.getEnd());
            // Gaps are kept so every extract has the full range width and columns stay lined up
            // across rows.
            options.setRemoveGaps(false);
            options.setMustGenerateDefaultSequenceDocument(true);
            extractedRegions[i] = SequenceExtractionUtilities.extract(document.getSequence(i), options);
            ((Renamable) extractedRegions[i]).setName(i + "");
        }
        return new DefaultAlignmentDocument(extractedRegions, "", null, "");
    }
}
