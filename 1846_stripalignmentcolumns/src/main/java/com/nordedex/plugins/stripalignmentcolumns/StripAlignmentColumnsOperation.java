/*
 * Builds a new alignment from one selected alignment by dropping columns, each chosen by testing a
 * single consensus built with a 100% threshold and gaps counted. performOperation builds that
 * consensus once and tests each of its columns with shouldStripColumn. It appends each kept
 * column's character from every row to that row's growing sequence. The same per-column test
 * drives getKeptIntervals, which records runs of kept columns for new extracted-region
 * annotations, and ColumnMaskSequence, which shows stripped columns as gaps so existing
 * annotations can be shifted. The result copies the source's contig, free-end-gap, query-centric
 * and reference-index settings and adds a " (stripped)" name suffix.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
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

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Strip Alignment Columns...", getHelp()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one alignment document is accepted (minimum and maximum both 1), which is why
        // getOptions and performOperation only read index 0.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class,1,1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // The options depend on the sequence type of the first row, so the alignment must hold at
        // least one sequence.
        SequenceDocument seq = ((SequenceAlignmentDocument)annotatedDocuments[0].getDocument()).getSequence(0);
        return new StripAlignmentColumnsOptions(SequenceUtilities.getSequenceType(seq));
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions stripAlignmentColumnsOptions = (StripAlignmentColumnsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedPluginDocuments[0].getDocument();
        final int count = alignment.getSequences().size();
        List<SequenceCharSequence> strippedBases = createEmptySequences(count);
        SequenceDocument fullConsensus = createFullConsensus(alignment);
        // The column count comes from row 0 alone; every row must be at least this long, since
        // subSequence(i, i+1) is read from each row with the same i.
        int colCount = alignment.getSequence(0).getCharSequence().length();
        boolean foundColTooStrip = false;
        for(int i = 0; i < colCount; i++) {
            // One test on the consensus character decides column i for all rows at once, so the
            // rows stay aligned after stripping.
            if(shouldStripColumn(fullConsensus, i, stripAlignmentColumnsOptions.getWhatToStrip())) {
                foundColTooStrip = true;
            } else {
                for(int j = 0; j < count; j++) {
                    SequenceCharSequence seq = strippedBases.get(j);
                    SequenceCharSequence append = alignment.getSequence(j).getCharSequence().subSequence(i, i+1);
                    // The value returned by insert is stored back into the list, so each row's
                    // entry is replaced by the extended sequence.
                    strippedBases.set(j, seq.insert(seq.length(), append));
                }
            }

            // Progress runs from 0 up to (colCount-1)/colCount and never reports exactly 1 here.
            progressListener.setProgress(i/ (double)colCount);
        }

        // If no column matched, the operation fails here before any sequence document is built.
        throwIfNothingStripped(stripAlignmentColumnsOptions, foundColTooStrip);

        SequenceDocument[] strippedSequences = new SequenceDocument[count];


        SequenceType sequenceType = SequenceUtilities.getSequenceType(alignment.getSequence(0));
        // The mask gives '-' for stripped columns and '?' for kept ones, so the gap-removal
        // adjustment below shifts annotations as if the stripped columns were gaps.
        ColumnMaskSequence columnMask = new ColumnMaskSequence(fullConsensus, stripAlignmentColumnsOptions);
        List<SequenceAnnotationInterval> keptRegions = getKeptIntervals(fullConsensus, stripAlignmentColumnsOptions.getWhatToStrip());
        for(int i = 0; i < count; i++) {
            SequenceDocument old = alignment.getSequence(i);

            SequenceCharSequence sequence = strippedBases.get(i);
            DefaultSequenceDocument doc = SequenceUtilities.createSequenceDocument(sequenceType, addStrippedSuffix(old.getName()), old.getDescription(), sequence, new Date());
            // Old "extracted region" annotations are dropped, then replaced by ones built from the
            // kept runs of the unstripped row.
            List<SequenceAnnotation> annotations = getAdjustedAnnotations(columnMask, old);
            annotations.addAll(extractRegions(keptRegions, old));
            doc.setAnnotations(annotations);
            strippedSequences[i] = doc;

        }

        String description = "Columns with " + stripAlignmentColumnsOptions.getWhatToStripLabel().toLowerCase() + " have been stripped";

        DefaultAlignmentDocument newAlignment = new DefaultAlignmentDocument(strippedSequences, description, null, addStrippedSuffix(alignment.getName()));
        // Referenced documents are copied only in GapsOnly mode; the other modes leave them unset.
        if(stripAlignmentColumnsOptions.getWhatToStrip() == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            copyReferencedDocuments(newAlignment, alignment);
        }
        newAlignment.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        newAlignment.setContig(alignment.isContig());
        newAlignment.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        newAlignment.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(newAlignment));
    }

    /**
     * Index i of the new alignment is paired with index i of the old one; this relies on the rows
     * keeping their order and count, as the building loop does.
     */
    private static void copyReferencedDocuments(SequenceAlignmentDocument newAlignment, SequenceAlignmentDocument oldAlignment) {
        for (int i = 0; i < newAlignment.getSequences().size(); i++) {
            newAlignment.setReferencedDocument(i, oldAlignment.getReferencedDocument(i));
        }
    }

    /**
     * Every slot starts as the same EMPTY value; rows only grow through the new value that insert
     * returns.
     */
    private static List<SequenceCharSequence> createEmptySequences(int count) {
        List<SequenceCharSequence> sequences = new ArrayList<SequenceCharSequence>(count);
        for (int i = 0; i < count; i++) {
            sequences.add(SequenceCharSequence.EMPTY);
        }
        return sequences;
    }

    /**
     * With a 100% threshold and gaps not ignored, each consensus character sums up every row of
     * its column, gaps included, which shouldStripColumn then checks for gap and ambiguity.
     */
    private static SequenceDocument createFullConsensus(SequenceAlignmentDocument sequenceAlignmentDocument) {
        ConsensusOptions options = new ConsensusOptions(false, "", sequenceAlignmentDocument.isContig(), false);
        options.setConsensusThresholdPercent(100);
        options.setIgnoreGaps(false);
        return ConsensusUtilities.createConsensus(sequenceAlignmentDocument, options, ProgressListener.EMPTY);
    }

    private List<SequenceAnnotation> getAdjustedAnnotations(ColumnMaskSequence fullConsensus, SequenceDocument old) {
        // The mask is passed where gap removal expects a gapped sequence, so the annotations of
        // old are remapped onto the stripped coordinates.
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(fullConsensus, old.getSequenceAnnotations());
        removeExtractedRegions(annotations);
        return annotations;
    }

    private static void removeExtractedRegions(List<SequenceAnnotation> annotations) {
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "extracted region"));
    }

    private final String strippedSuffix = " (stripped)";

    /**
     * A name already containing the suffix is kept unchanged, so "aln (stripped)" does not become
     * "aln (stripped) (stripped)".
     */
    private String addStrippedSuffix(String name) {
        return name + (name.contains(strippedSuffix) ? "" : strippedSuffix);
    }

    private static List<SequenceAnnotation> extractRegions(List<SequenceAnnotationInterval> keptRegions, SequenceDocument old) {
        // Extraction runs on the unstripped row with reverse complement off and gaps kept, and
        // only its "extracted region" annotations are returned.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(keptRegions);
        extractionOptions.setAllowReverseComplement(false);
        extractionOptions.setRemoveGaps(false);
        return SequenceUtilities.getAnnotationsOfType(SequenceExtractionUtilities.extractIntervals(old, extractionOptions)
                , "extracted region");
    }

    private static void throwIfNothingStripped(StripAlignmentColumnsOptions stripAlignmentColumnsOptions, boolean foundColTooStrip) throws DocumentOperationException {
        if(!foundColTooStrip) {
            StripAlignmentColumnsOptions.WhatToStrip whatToStrip = stripAlignmentColumnsOptions.getWhatToStrip();
            throw new DocumentOperationException("Alignment had no columns containing " + whatToStrip.description + ".");
        }
    }

    /**
     * Scans the consensus and records each maximal run of kept columns as a 1-based inclusive
     * interval; with length 6 and 0-based columns 2 and 3 stripped, it yields [1,2] and [5,6].
     */
    private static List<SequenceAnnotationInterval> getKeptIntervals(SequenceDocument fullConsensus, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        boolean inKeepBlock = false;
        int curFromPos = Integer.MIN_VALUE;
        int len = fullConsensus.getSequenceLength();
        for(int i =0; i < len; i++) {
            if(shouldStripColumn(fullConsensus, i, whatToStrip)) {
                if(inKeepBlock) {
                    // The run began at curFromPos and ended at column i-1; adding 1 to both turns
                    // them into 1-based positions.
                    intervals.add(new SequenceAnnotationInterval(curFromPos+1, (i-1)+1));
                    inKeepBlock=false;
                }
            } else if(!inKeepBlock) {
                curFromPos = i;
                inKeepBlock = true;
            }
        }
        // A run still open at the end reaches the last column, len-1, which is len in 1-based
        // terms.
        if(inKeepBlock) {
            intervals.add(new SequenceAnnotationInterval(curFromPos+1, (len-1)+1));
        }
        return intervals;
    }

    private static boolean shouldStripColumn(SequenceDocument prof, int i, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        final char base = prof.getCharSequence().charAt(i);

        SequenceType type = SequenceUtilities.getSequenceType(prof);

        // The consensus character is mapped to a JEBL state for its alphabet, so that gap and
        // ambiguity can be checked the same way for both types.
        State base2;
        if (type == SequenceType.AMINO_ACID) {
            base2 = AminoAcids.getState(base);
        } else if (type == SequenceType.NUCLEOTIDE) {
            base2 = Nucleotides.getState(base);
        } else {
            // Any type other than amino acid or nucleotide makes the operation fail.
            throw new DocumentOperationException("Invalid sequenceType: " + type);
        }

        // A gap consensus is stripped in every mode, before the mode is looked at.
        if (base2.isGap() ) {
            return true;
        }

        if (whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.NoDisagreements) {
            // Under a 100% consensus, an unambiguous state marks a column where all rows agree, so
            // such columns are stripped.
            return !base2.isAmbiguous(); //ambiguous include things like wildcards
        }
        else if (whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.TransitionsOnly) {
            // Strips a column whose consensus is C, T or Y, or A, G or R, that is, purely
            // pyrimidine or purely purine.
            return pyrimidineStates.contains(base2) || purineStates.contains(base2);
        }
        else if (whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            // When this line runs, base2 is not a gap, so GapsOnly keeps every non-gap column.
            return base2.isGap();
        }

        // Any WhatToStrip value not handled above fails here.
        throw new DocumentOperationException("Unknown what to strip");
    }

    /**
     * The lists are matched with contains, which compares the state constants with equals.
     */
    private static List<NucleotideState> pyrimidineStates = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
    private static List<NucleotideState> purineStates = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);


    /**
     * A read-only CharSequence over the consensus that works out each column's mask character only
     * when it is asked for, and does not cache it.
     */
    private static class ColumnMaskSequence implements CharSequence {
        private final SequenceDocument document;
        private final StripAlignmentColumnsOptions options;

        ColumnMaskSequence(SequenceDocument document, StripAlignmentColumnsOptions options) {
            this.document = document;
            this.options = options;
        }
        public int length() {
            return document.getCharSequence().length();
        }

        public char charAt(int index) {
            try {
                return shouldStripColumn(document, index, options.getWhatToStrip()) ? '-' : '?';
            } catch (DocumentOperationException e) {
                // charAt cannot declare the checked DocumentOperationException, so the exception
                // is wrapped in an unchecked one.
                throw new RuntimeException(e);
            }
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        @Override
        public String toString() {
            // Builds the string through subSequence over the whole length, which works out the
            // mask for every column.
            return subSequence(0, length()).toString();
        }
    }
}
