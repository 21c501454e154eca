/*
 * Builds a new alignment from one selected alignment, keeping only the columns that the chosen
 * option does not strip. A consensus of the alignment decides each column: shouldStripColumn reads
 * its character as an amino-acid or nucleotide state. The same test drives the column-copy loop,
 * the kept-interval list and the masking char sequence, so all three agree on which columns go.
 * Each new sequence gets its kept characters, its original annotations passed through the
 * gap-removal adjustment, and new extracted-region annotations for the kept intervals. The result
 * is returned as a single new document.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class StripAlignmentColumnsOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        String name = "Strip Alignment Columns...";
        String description =
                "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
        return new GeneiousActionOptions(name, description).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    }

    /**
     * Exactly one alignment must be selected (minimum 1, maximum 1), so docs[0] in getOptions and
     * performOperation is the only input.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();
        // The first sequence's type decides which choices the options offer; for example, the
        // transitions choice appears only for nucleotides.
        SequenceDocument firstSequence = alignment.getSequence(0);
        return new StripAlignmentColumnsOptions(SequenceUtilities.getSequenceType(firstSequence));
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions o = (StripAlignmentColumnsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)docs[0].getDocument();
        int numSequences = alignment.getSequences().size();

        List<SequenceCharSequence> stripped = createEmptySequenceList(numSequences);
        SequenceDocument consensus = buildConsensus(alignment);

        boolean hadGaps = false;
        // The column count comes from the first sequence, and every row is indexed up to it, so
        // all rows must be at least that long.
        int length = alignment.getSequence(0).getCharSequence().length();
        for(int i = 0; i < length; i++) {
            boolean strip = shouldStripColumn(consensus, i, o.getWhatToStrip());
            if(!strip) {
                for(int j = 0; j < numSequences; j++) {
                    SequenceCharSequence thisSeq = stripped.get(j);
                    SequenceCharSequence thisCol = alignment.getSequence(j).getCharSequence().subSequence(i, i + 1);
                    stripped.set(j, thisSeq.insert(thisSeq.length(), thisCol));
                }
            } else {
                // Despite its name, this flag records that at least one column was stripped, in
                // any mode.
                hadGaps = true;
            }
            // Reports i/length, so for 4 columns progress goes 0, 0.25, 0.5, 0.75.
            progressListener.setProgress(((double)i)/length);
        }

        // Fails before any document is built if no column was stripped.
        verifyColumnsStripped(o, hadGaps);
        SequenceDocument[] newSequences = new SequenceDocument[numSequences];
        SequenceType sequenceType = SequenceUtilities.getSequenceType(alignment.getSequence(0));
        // Gives a view of the consensus in which stripped columns read '-'; the annotation
        // adjustment below uses it to map old positions to new ones.
        StrippedColumnsCharSequence strippedColumnsCharSequence = new StrippedColumnsCharSequence(consensus, o);
        List<SequenceAnnotationInterval> strippableIntervals = getStrippableIntervals(consensus, o.getWhatToStrip());
        for(int i = 0; i < numSequences; i++) {
            SequenceDocument oldSequence = alignment.getSequence(i);
            SequenceCharSequence charSequence = stripped.get(i);
            EditableSequenceDocument newSequence = SequenceUtilities.createSequenceDocument(sequenceType,
                    appendStrippedSuffix(oldSequence.getName()), oldSequence.getDescription(), charSequence, new Date());

            List<SequenceAnnotation> annotations;
            annotations = new ArrayList<SequenceAnnotation>(adjustAnnotationsForStrip(strippedColumnsCharSequence, oldSequence)); // may be an immutable empty list
            annotations.addAll(extractAnnotations(strippableIntervals, oldSequence));
            newSequence.setAnnotations(annotations);
            newSequences[i] = newSequence;
        }
        // For example, the label "Gaps only" gives "Columns with gaps only have been stripped".
        String comment = "Columns with " + o.getWhatToStripLabel().toLowerCase() + " have been stripped";
        String name = appendStrippedSuffix(alignment.getName());
        DefaultAlignmentDocument strippedAlignment = new DefaultAlignmentDocument(newSequences, comment, null, name);

        // References to the original documents are only copied over when nothing but gap columns was stripped.
        if(o.getWhatToStrip() == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            copyReferencedDocuments(strippedAlignment, alignment);
        }

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(strippedAlignment));
    }

    /**
     * Copies by row index, which works because the new rows were built in the same order and
     * number as the source rows.
     */
    private static void copyReferencedDocuments(SequenceAlignmentDocument target, SequenceAlignmentDocument from) {
        for(int i = 0; i < target.getSequences().size(); i++) {
            target.setReferencedDocument(i, from.getReferencedDocument(i));
        }
    }

    private List<SequenceCharSequence> createEmptySequenceList(int numSequences) {
        List<SequenceCharSequence> stripped = new ArrayList<SequenceCharSequence>(numSequences);
        for(int i = 0; i < numSequences; i++) {
            stripped.add(SequenceCharSequence.EMPTY);
        }
        return stripped;
    }

    private SequenceDocument buildConsensus(SequenceAlignmentDocument align) throws DocumentOperationException {
        // The threshold is 100% and gaps are not ignored, so the consensus character reflects
        // every row of a column; shouldStripColumn reads agreement, ambiguity and gaps from it.
        ConsensusOptions options = new ConsensusOptions(false, "", align.isContig(), false);
        options.setConsensusThresholdPercent(100);
        options.setIgnoreGaps(false);
        return ConsensusGenerator.generateConsensus(align, options, ProgressListener.EMPTY);

    }

    /**
     * Existing extracted-region annotations are removed after adjustment, so the only ones left on
     * a new sequence are those added by extractAnnotations.
     */
    private List<SequenceAnnotation> adjustAnnotationsForStrip(StrippedColumnsCharSequence strippedColumnsCharSequence, SequenceDocument oldSequence) {
        List<SequenceAnnotation> annotations;
        annotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(strippedColumnsCharSequence,
                oldSequence.getSequenceAnnotations());
        removeExtractedRegions(annotations);
        return annotations;
    }

    private void removeExtractedRegions(List<SequenceAnnotation> strippedSequenceAnnotations) {
        List<SequenceAnnotation> extractedAnnotations = SequenceUtilities.getAnnotationsOfType(strippedSequenceAnnotations, "extracted region");
        strippedSequenceAnnotations.removeAll(extractedAnnotations);
    }

    private final String strippedSuffix = " (stripped)";

    /**
     * Adds the suffix only once: "Align" becomes "Align (stripped)", and stripping that again
     * keeps the name unchanged.
     */
    private String appendStrippedSuffix(String name) {
        if(!name.contains(strippedSuffix)) {
            name += strippedSuffix;
        }
        return name;
    }

    private List<SequenceAnnotation> extractAnnotations(List<SequenceAnnotationInterval> strippedIntervals, SequenceDocument seq) {
        // Extracts the kept intervals from the original row with reverse complement and gap
        // removal turned off.
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(strippedIntervals);
        options.setAllowReverseComplement(false);
        options.setRemoveGaps(false);
        SequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(seq, options);
        // Only the extraction's extracted-region annotations are used; the extracted sequence
        // itself is discarded.
        return SequenceUtilities.getAnnotationsOfType(extracted, "extracted region");
    }

    private void verifyColumnsStripped(StripAlignmentColumnsOptions o, boolean hadGaps) throws DocumentOperationException {
        if(!hadGaps) {
            StripAlignmentColumnsOptions.WhatToStrip whatToStrip = o.getWhatToStrip();
            throw new DocumentOperationException("Alignment had no columns containing " + whatToStrip.description + ".");
        }
    }

    /**
     * Returns the intervals of columns that are kept, using one-based inclusive indexing.
     */
    private static List<SequenceAnnotationInterval> getStrippableIntervals(SequenceDocument consensus, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        // Trace for 5 columns with columns 2 and 3 (zero-based) stripped: an interval opens at 0,
        // closes at i=2 as (1,2), reopens at 4, and the end check adds (5,5).
        List<SequenceAnnotationInterval> ret = new ArrayList<SequenceAnnotationInterval>();

        // The sentinel is never read, because inInterval only becomes true after intervalStart is
        // set.
        int intervalStart = Integer.MIN_VALUE;
        boolean inInterval = false; //whether we are currently in an interval of columns to keep
        int length = consensus.getSequenceLength();
        for(int i = 0; i < length; i++) {
            boolean strip = shouldStripColumn(consensus, i, whatToStrip);
            if(strip) {
                if(inInterval) {
                    int zerobasedEnd = i - 1;
                    // The zero-based start and end both get +1 to form the one-based inclusive
                    // interval.
                    ret.add(new SequenceAnnotationInterval(intervalStart + 1, zerobasedEnd + 1));
                    inInterval = false;
                }
            } else {
                if(!inInterval) {
                    intervalStart = i;
                    inInterval = true;
                }
            }
        }
        // Closes a kept run that reaches the last column, since no strip at the end of the loop
        // closed it.
        if(inInterval) {
            int zerobasedEnd = length - 1;
            ret.add(new SequenceAnnotationInterval(intervalStart + 1, zerobasedEnd + 1));
        }

        return ret;
    }

    private static boolean shouldStripColumn(SequenceDocument consensus, int i, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        // The character and the sequence type are looked up on every call, once per column.
        char consensusChar = consensus.getCharSequence().charAt(i);
        SequenceType sequenceType = SequenceUtilities.getSequenceType(consensus);

        State consensusState;
        if(sequenceType == SequenceType.AMINO_ACID) {
            consensusState = AminoAcids.getState(consensusChar);
        } else if(sequenceType == SequenceType.NUCLEOTIDE) {
            consensusState = Nucleotides.getState(consensusChar);
        } else {
            // Only amino-acid and nucleotide consensus sequences are supported.
            throw new DocumentOperationException("Invalid sequenceType: " + sequenceType);
        }

        // A gap consensus is stripped in every mode.
        if(consensusState.isGap()) {
            return true;
        }

        if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.NoDisagreements) {
            // An ambiguous consensus character marks a column with disagreement, which is kept.
            return !consensusState.isAmbiguous(); //strip if the consensus isn't ambiguous
        } else if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.TransitionsOnly) {
            // For example, a consensus of R (A/G) or Y (C/T) is stripped, while M (A/C) is kept.
            return purineStates.contains(consensusState) || pyrimidineStates.contains(consensusState);
        } else if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            return consensusState.isGap(); //strip if the consensus is a gap
        } else {
            throw new DocumentOperationException("Unknown what to strip");
        }
    }

    /**
     * These two lists are read only by the transitions check.
     */
    private static List<NucleotideState> pyrimidineStates = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
    private static List<NucleotideState> purineStates = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);


    /**
     * Has the same length as the consensus and computes '-' for stripped columns and '?' for kept
     * ones on each charAt, without storing them.
     */
    private static class StrippedColumnsCharSequence implements CharSequence {
        private final SequenceDocument document;
        private final StripAlignmentColumnsOptions options;

        StrippedColumnsCharSequence(SequenceDocument document, StripAlignmentColumnsOptions options) {
            this.document = document;
            this.options = options;
        }

        public int length() {
            return document.getCharSequence().length();
        }

        public char charAt(int i) {
            try {
                if(shouldStripColumn(document, i, options.getWhatToStrip())){
                    return '-';
                } else {
                    return '?';
                }
            } catch (DocumentOperationException e) {
                // Wrapped because CharSequence.charAt cannot declare the checked
                // DocumentOperationException.
                throw new RuntimeException(e);
            }
        }

        public CharSequence subSequence(int i, int i1) {
            return CharSequenceUtilities.subSequence(this, i, i1);
        }

        @Override
        public String toString() {
            // Builds the full string by walking every position through charAt.
            return subSequence(0, length()).toString();
        }
    }
}
