/*
 * Realigns a chosen column range of one alignment and leaves the columns on either side as they
 * were. performOperation reads the range and the chosen aligner from RealignOptions. realignRegion
 * splits the alignment into a left part, the range and a right part. realignSubAlignment runs the
 * aligner on the range alone, with all-gap rows set aside and later put back. The parts are joined
 * again, the realigned span is annotated on the consensus, and buildResultDocument copies each
 * original row's name and referenced document back by index, which only works because
 * checkSequencesUnchanged rejects results whose row order changed.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.common.operations.OperationChecks;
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
import com.nordedex.options.IntegerRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RealignOperation extends DocumentOperation {

    /**
     * Error text used by checkNotAllGaps when only one row has residues inside the range, leaving
     * nothing to align it against.
     */
    static final String
                        allButOneGapsMessage = "All but one sequence consists only of gaps in this region.";

    public GeneiousActionOptions getActionOptions() {
        // Places the operation in the Tools main menu and the popup menu, and marks it as licensed
        // only.
        return new GeneiousActionOptions("Realign Region", "Realign a section of an existing alignment", StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.35).setInPopupMenu(true).setLicensedOnly(true);
    }

    @Override
    public String getHelp() {
        return "To realign a section of an alignment, select one or more alignments";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one alignment must be selected; getOptions and performOperation both read only
        // index 0 of the inputs.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public String getUniqueId() {
        return "realignSection";
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... inputs) throws DocumentOperationException {
        // The options get the selected alignment and the current sequence selection;
        // performOperation later casts the Options it receives back to RealignOptions.
        return new RealignOptions(inputs[0], sequenceSelection);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options opt, SequenceSelection sequenceSelection) throws DocumentOperationException {
        OperationChecks.checkCanRun();
        RealignOptions options = (RealignOptions) opt;
        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

        IntegerRange range = options.getRange();
        // The range holds 1-based inclusive column numbers: realignRegion treats a start of 1 as
        // having no left part and an end equal to the width as having no right part.
        SequenceAlignmentDocument partialRealignment = realignRegion(progressListener, options, options.getAlignmentOperation(), alignmentDocument, range);

        return Collections.singletonList(buildResultDocument(alignmentDocument, range, partialRealignment));
    }

    private static AnnotatedPluginDocument buildResultDocument(SequenceAlignmentDocument originalAlignment, IntegerRange range, SequenceAlignmentDocument partialRealignment) {
        ResultAlignments.prepare(partialRealignment);
        // Merged rows carry index names such as "0" and "1" from extractRegion and
        // restoreGapSequences; this loop swaps in the original names and references by position,
        // so row i must still be row i of the input.
        for(int i = 0; i < partialRealignment.getNumberOfSequences(); i++) {
            partialRealignment.setSequenceName(i, originalAlignment.getSequence(i).getName(), false);
            partialRealignment.setReferencedDocument(i, originalAlignment.getReferencedDocument(i));
        }
        AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(partialRealignment);
        // For an input named "Tree set", the result is named "Tree set- partially realigned".
        newDocument.setName(originalAlignment.getName() + "- partially realigned");
        newDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeRealignment(originalAlignment, range));
        return newDocument;
    }

    /**
     * A row counts as gap-only when stripping gaps leaves nothing; indices are collected in
     * ascending order, which restoreGapSequences depends on.
     */
    private static List<Integer> findGapOnlySequenceIndices(SequenceAlignmentDocument doc) {
        List<Integer> toReturn = new ArrayList<Integer>();
        for(int i = 0; i < doc.getNumberOfSequences(); i++) {
            CharSequence bases = doc.getSequence(i).getCharSequence();
            if(SequenceUtilities.removeGaps(bases).length() == 0) {
                toReturn.add(i);
            }
        }
        return toReturn;
    }

    private static SequenceAlignmentDocument realignRegion(ProgressListener progressListener,
                                                           RealignOptions options, DocumentOperation alignmentOperation,
                                                           SequenceAlignmentDocument alignmentDocument, IntegerRange range)
            throws DocumentOperationException {
        // Progress is split 10% for the left cut, 80% for realigning, and 10% for the right cut;
        // the concatenation also reports into that last share.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{0.1, 0.8, 0.1});
        compositeProgressListener.beginSubtask();
        // With range 5–20 on a 100-column alignment, left holds columns 1–4 and right holds
        // 21–100; a range touching either edge leaves that side null.
        DefaultAlignmentDocument left = range.getStart() == 1 ? null :
                extractRegion(alignmentDocument, new IntegerRange(1, range.getStart() - 1));
        compositeProgressListener.beginSubtask();
        DefaultAlignmentDocument middle = realignSubAlignment(compositeProgressListener, options, alignmentOperation, alignmentDocument, range);
        compositeProgressListener.beginSubtask();
        // The first row's length is taken as the alignment width.
        DefaultAlignmentDocument right = range.getEnd() == alignmentDocument.getSequence(0).getSequenceLength() ? null :
                extractRegion(alignmentDocument, new IntegerRange( range.getEnd() + 1, alignmentDocument.getSequence(0).getSequenceLength()));

        // Parts are listed left, middle, right so that concatenation rebuilds the columns in their
        // original positions.
        List<AnnotatedPluginDocument> subAlignments = DocumentUtilities.createAnnotatedPluginDocuments(new NullIgnoringList<DefaultAlignmentDocument>(Arrays.asList(left, middle, right)));
        SequenceAlignmentDocument merged = SequenceConcatenationUtilities.concatenateAlignments(subAlignments.toArray(new AnnotatedPluginDocument[subAlignments.size()]), compositeProgressListener);
        // The annotation uses the realigned middle's own length, since realigning can change the
        // column count: range 5–20 (16 columns) realigned to 18 columns is annotated as 5–22.
        final List<SequenceAnnotation> annotations = Collections.singletonList(createRealignmentAnnotation(range, middle.getSequence(0).getSequenceLength()));
        merged.setAnnotationsOnConsensus(annotations);
        return merged;
    }

    private static String describeRealignment(SequenceAlignmentDocument originalAlignment, IntegerRange range) {
        // Produces text such as "<original description>. Realigned between <position label> 5 and
        // 20".
        return originalAlignment.getDescription() + ". Realigned between " + RealignOptions.getPositionLabel(originalAlignment) + " " + range.getStart() + " and " + range.getEnd();
    }

    private static DefaultAlignmentDocument realignSubAlignment(ProgressListener progressListener,
                                                        RealignOptions options,
                                                        final DocumentOperation alignmentOperation,
                                                        SequenceAlignmentDocument alignmentDocument,
                                                        IntegerRange range)
            throws DocumentOperationException
    {
        // This nested listener splits the 80% share it was given again, into 10% extraction, 80%
        // aligning and 10% restoring.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{0.1, 0.8, 0.1});
        compositeProgressListener.beginSubtask();
        DefaultAlignmentDocument subAlignment = extractRegion(alignmentDocument, range);
        // Rows with no residues in the range are removed before aligning and come back afterwards
        // as all-gap rows at their old indices.
        List<Integer> gapOnlySequenceIndices = findGapOnlySequenceIndices(subAlignment);
        DefaultAlignmentDocument withoutGapOnlySequences = withoutGapSequences(subAlignment, gapOnlySequenceIndices);

        compositeProgressListener.beginSubtask();
        DefaultAlignmentDocument localAlignment = runOperation(compositeProgressListener, options, alignmentOperation, withoutGapOnlySequences);

        compositeProgressListener.beginSubtask();
        DefaultAlignmentDocument realigned = restoreGapSequences(gapOnlySequenceIndices, localAlignment);
        // Compared against subAlignment, which still contains the gap-only rows, so index i refers
        // to the same row in both alignments.
        checkSequencesUnchanged(subAlignment, realigned);
        return realigned;
    }

    /**
     * Walks the output indices in order: each gap-only index receives a row of dashes as wide as
     * the realigned block, and each other index takes the next aligned row. With gap indices {1}
     * and aligned rows A, B, the result is A, gaps, B. checkNotAllGaps ensures localAlignment has
     * at least two rows, so row 0 exists.
     */
    private static DefaultAlignmentDocument restoreGapSequences(List<Integer> gapSequenceIndices, DefaultAlignmentDocument localAlignment) {
        SequenceDocument[] sequences = new SequenceDocument[gapSequenceIndices.size() + localAlignment.getNumberOfSequences()];
        // The first aligned row's type is reused so that the restored gap rows match the rest of
        // the alignment.
        SequenceType type = SequenceUtilities.getSequenceType(localAlignment.getSequence(0));
        int realignedIndex = 0;
        for (int i = 0; i < sequences.length; i++) {
            if(gapSequenceIndices.contains(i)) {
                CharSequence gapSequenceBases = CharSequenceUtilities.repeatedCharSequence("-", localAlignment.getSequence(0).getSequenceLength());
                sequences[i] = SequenceUtilities.createSequenceDocument(type, i + "", "", gapSequenceBases, null);
            } else {
                sequences[i] = localAlignment.getSequence(realignedIndex++);
            }
        }
        DefaultAlignmentDocument realigned = new DefaultAlignmentDocument(sequences, "", null, "");
        // Rows are renamed to their index, the same scheme extractRegion uses; buildResultDocument
        // later replaces these names with the originals.
        for(int i = 0; i < realigned.getNumberOfSequences(); i++) {
            realigned.setSequenceName(i, i + "", false);
        }
        return realigned;
    }

    private static DefaultAlignmentDocument withoutGapSequences(SequenceAlignmentDocument alignmentDocument, List<Integer> gapSequenceIndices) throws DocumentOperationException {
        // Checked before the array is sized, so the array always holds at least two rows.
        checkNotAllGaps(alignmentDocument, gapSequenceIndices);
        SequenceDocument[] nonGapSequences = new SequenceDocument[alignmentDocument.getNumberOfSequences() - gapSequenceIndices.size()];
        int newSequenceIndex = 0;
        for(int oldSequenceIndex = 0; oldSequenceIndex < alignmentDocument.getNumberOfSequences(); oldSequenceIndex++) {
            if(!gapSequenceIndices.contains(oldSequenceIndex)) {
                nonGapSequences[newSequenceIndex++] = alignmentDocument.getSequence(oldSequenceIndex);
            }
        }
        DefaultAlignmentDocument newAlignmentDocument = new DefaultAlignmentDocument(nonGapSequences, "", null, "");
        return newAlignmentDocument;
    }

    /**
     * Fewer than two rows with residues means there is nothing to align; the cases of one row and
     * of zero rows get separate messages.
     */
    private static void checkNotAllGaps(SequenceAlignmentDocument alignmentDocument, List<Integer> gapSequenceIndices) throws DocumentOperationException {
        final int numberOfSequencesNotInGaps = alignmentDocument.getNumberOfSequences() - gapSequenceIndices.size();
        if(numberOfSequencesNotInGaps == 1) {
            throw new DocumentOperationException(allButOneGapsMessage);
        } else if(numberOfSequencesNotInGaps == 0) {
            throw new DocumentOperationException(allGapsMessage);
        }
    }

    /**
     * Check that a realigned alignment contains the sequences from the original.  This is important as some alignment
     * plugins reverse sequences or reorder them as part of the alignment.  Partial realignment of these alignments
     * by this plugin would be misleading and produce an incorrect result.
     */
    private static void checkSequencesUnchanged(DefaultAlignmentDocument originalAlignment, final DefaultAlignmentDocument realigned) throws DocumentOperationException {
        // Compares each row's residues with gaps stripped, index by index, so only gap placement
        // may differ between the two alignments.
        for (int i = 0; i < realigned.getNumberOfSequences(); i++) {
            String bases = SequenceUtilities.removeGaps(realigned.getSequence(i).getCharSequence()).toString();
            String originalBases = SequenceUtilities.removeGaps(originalAlignment.getSequence(i).getCharSequence()).toString();
            if(!bases.equals(originalBases)) {
                // If the row is nucleotide and matches the reverse complement of the original, the
                // mismatch is reported as a reversal; any other mismatch is reported as
                // reordering.
                if(originalAlignment.getSequence(0) instanceof NucleotideSequenceDocument && bases.equals(SequenceUtilities.reverseComplement(originalBases).toString())) {
                    throw new DocumentOperationException("One or more sequences were reversed.  Partial reversal of sequences is not allowed.");
                } else {
                    throw new DocumentOperationException("Sequences were reordered. Reordering of sequences is not allowed");
                }
            }
        }
    }

    private static SequenceAnnotation createRealignmentAnnotation(IntegerRange range, int middleLength) {
        // The interval starts at the range start and covers middleLength columns, and it has no
        // direction.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(range.getStart(), range.getStart() + middleLength - 1, SequenceAnnotationInterval.Direction.none);
        return new SequenceAnnotation("Realignment", "Realignment", new SequenceAnnotationInterval[]{interval});
    }

    private static DefaultAlignmentDocument runOperation(ProgressListener progressListener,
                                                         RealignOptions options,
                                                         final DocumentOperation localAlignmentOperation,
                                                         DefaultAlignmentDocument withoutGapOnlySequences)
            throws DocumentOperationException
    {
        // The chosen aligner runs on the reduced alignment with the aligner options held in
        // RealignOptions, and it reports into the caller's listener.
        List<AnnotatedPluginDocument> performed = localAlignmentOperation.performOperation(DocumentUtilities.createAnnotatedPluginDocuments(withoutGapOnlySequences), progressListener, options.getAlignmentOptions());
        // Cancellation is checked only after the aligner returns, and it turns into the Canceled
        // exception.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // An empty result raises an unchecked exception naming the aligner's unique id.
        if(performed.isEmpty()) {
            throw new IllegalArgumentException(localAlignmentOperation.getUniqueId() + " returned 0 documents");
        }
        // Only the first returned document is used, and it is cast on the assumption that it is a
        // DefaultAlignmentDocument.
        return (DefaultAlignmentDocument)performed.get(0).getDocument();
    }

    /**
     * Cuts every row to the same inclusive range with gaps kept, so all rows stay equally wide; a
     * default sequence document is required so that it can be renamed to its index string.
     */
    private static DefaultAlignmentDocument extractRegion(SequenceAlignmentDocument in, IntegerRange range) {
        SequenceDocument[] extractions = new SequenceDocument[in.getNumberOfSequences()];
        for(int i = 0; i < extractions.length; i++) {
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(range.getStart(), range.getEnd());
            extractionOptions.setRemoveGaps(false);
            extractionOptions.setMustGenerateDefaultSequenceDocument(true);
            extractions[i] = SequenceExtractionUtilities.extract(in.getSequence(i), extractionOptions);
            ((Renamable)extractions[i]).setName(i + "");
        }
        return new DefaultAlignmentDocument(extractions, "", null, "");
    }

    /**
     * Error text used by checkNotAllGaps when no row has residues in the range.
     */
    static final String allGapsMessage = "All sequences consist only of gaps in this region.";
}
