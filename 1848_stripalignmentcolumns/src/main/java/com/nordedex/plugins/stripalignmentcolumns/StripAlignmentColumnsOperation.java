/*
 * Builds a new alignment from the one selected alignment, keeping only the columns the chosen rule
 * does not strip. getOptions runs first and returns options whose sequence type decides which
 * choices the user sees. performOperation reads the choice and gets a sequence from
 * createConsensus. getStrippedIntervals then reads that sequence one character per column through
 * shouldStripColumn and turns the columns to keep into runs. Each row is cut to those runs with
 * its gaps kept, and the rows are wrapped in a new alignment that copies the source's alignment
 * flags.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class StripAlignmentColumnsOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Strip Alignment Columns...",
                "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    public String getHelp() {
        return "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only row 0 is inspected, so the alignment must hold at least one sequence; its type
        // decides whether the transitions choice is offered.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
        SequenceDocument firstSequence = alignment.getSequence(0);
        return new StripAlignmentColumnsOptions(SequenceUtilities.getSequenceType(firstSequence));
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions stripOptions = (StripAlignmentColumnsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
        SequenceDocument consensus = createConsensus(alignment);
        // The intervals are 1-based runs of kept columns. getStrippedIntervals already throws when
        // nothing is stripped, so an empty list here means every column would be stripped.
        List<SequenceAnnotationInterval> intervals = getStrippedIntervals(consensus, stripOptions.getWhatToStrip());
        if(intervals.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all columns would be stripped");
        }

        List<SequenceDocument> unalignedSequences = alignment.getSequences();
        SequenceDocument[] alignedSequences = new SequenceDocument[unalignedSequences.size()];
        for (int i = 0; i < unalignedSequences.size(); i++) {
            SequenceDocument seq = unalignedSequences.get(i);
            // A new ExtractionOptions is built for each row because each row gets its own override
            // name.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
            String extractName = addStrippedSuffix(seq.getName(), stripOptions.getWhatToStrip());
            extractionOptions.setOverrideName(extractName);
            // setRemoveGaps(false) keeps the gap characters inside the kept columns, so every
            // extracted row has the same width and the columns stay lined up.
            alignedSequences[i] = SequenceExtractionUtilities.extractIntervals(seq, extractionOptions.setRemoveGaps(false));
            // Progress never reaches 1 inside the loop; for example, 4 rows report 0, 0.25, 0.5
            // and 0.75. A true return is treated as a cancel request.
            if(progressListener.setProgress(i/(double)unalignedSequences.size()))
                throw new DocumentOperationException.Canceled();
        }

        // The description is built from the radio label; for example, "Gaps only" gives "Columns
        // with gaps only have been stripped".
        String description = "Columns with " + stripOptions.getSelectedLabel().toLowerCase() + " have been stripped";
        String alignmentName = addStrippedSuffix(alignment.getName(), stripOptions.getWhatToStrip());
        DefaultAlignmentDocument doc = new DefaultAlignmentDocument(alignedSequences, description, null, alignmentName);

        // Referenced sequences are copied only in GapsOnly mode. They are matched by index, which
        // works because alignedSequences was filled in the source's row order.
        if(stripOptions.getWhatToStrip() == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            copyReferencedSequences(doc, alignment);
        }

        // The free-end-gap, contig and query-centric flags and the contig reference index are
        // carried over unchanged from the source.
        doc.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        doc.setContig(alignment.isContig());
        doc.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        doc.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(doc));
    }

    /**
     * Index i in the new alignment is paired with index i in the original, so both must have the
     * same rows in the same order.
     */
    private static void copyReferencedSequences(SequenceAlignmentDocument newAlignment, SequenceAlignmentDocument originalAlignment) {
        for (int i = 0; i < newAlignment.getSequences().size(); i++) {
            newAlignment.setReferencedSequence(i, originalAlignment.getReferencedSequence(i));
        }
    }

    /**
     * Returns the result of c.a for the alignment, with the free-end-gap setting taken from the
     * alignment. Each character of that result is treated as one alignment column, so its length
     * sets how many columns are scanned.
     */
    private static SequenceDocument createConsensus(SequenceAlignmentDocument alignment) {
        ConsensusOptions consensusOptions = new ConsensusOptions(false, alignment.isFreeEndGapAlignment(), false);
        consensusOptions.a(100);
        consensusOptions.e(false);
        consensusOptions.a(false);
        return c.a(alignment, consensusOptions, ProgressListener.EMPTY);
    }

    /**
     * Examples: "Seq1" becomes "Seq1 (stripped)"; a name that already contains " (stripped)" is
     * returned unchanged, as is any name in GapsOnly mode.
     */
    private static String addStrippedSuffix(String originalName, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) {
        String stripped = " (stripped)";
        if(originalName.contains(stripped) || whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            return originalName;
        } else {
            return originalName + stripped;
        }
    }

    /**
     * Returns 1-based inclusive intervals of the columns to keep. For example, with length 6 and
     * columns 2 and 3 stripped, x=2 closes the run (0+1, 1+1) = (1,2), x=4 opens a new run, and
     * the code after the loop adds (5,6). It throws when no column was stripped, quoting the
     * mode's description.
     */
    private static List<SequenceAnnotationInterval> getStrippedIntervals(SequenceDocument consensus, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        List<SequenceAnnotationInterval> toExtract = new ArrayList<SequenceAnnotationInterval>();
        boolean stripped = false;
        boolean consecutiveColumns = false;
        // The sentinel is read only after consecutiveColumns has been set to true, so
        // Integer.MIN_VALUE never ends up in an interval.
        int firstConsecutiveColumn = Integer.MIN_VALUE;
        int length = consensus.getSequenceLength();
        // Collects runs of kept columns as 1-based intervals
        for (int x=0;x<length;x++) {
            if(shouldStripColumn(consensus, x, whatToStrip)) {
                stripped = true;
                if(consecutiveColumns) {
                    consecutiveColumns = false;
                    // Closes the run at the previous column: the 0-based x-1 becomes the 1-based
                    // end x.
                    toExtract.add(new SequenceAnnotationInterval(firstConsecutiveColumn+1, x-1+1));
                }
            } else {
                if(!consecutiveColumns) {
                    firstConsecutiveColumn = x;
                    consecutiveColumns = true;
                }
            }
        }

        // A run that reaches the last column has no stripped column after it, so it is closed here
        // with the 1-based end length.
        if(consecutiveColumns) {
            toExtract.add(new SequenceAnnotationInterval(firstConsecutiveColumn+1, length-1+1));
        }

        // If nothing was stripped, the result would copy the whole alignment, so the operation
        // refuses.
        if(!stripped) {
            throw new DocumentOperationException("Alignment had no columns containing " + whatToStrip.description + ".");
        }

        return toExtract;
    }

    /**
     * Converts the character at column x into a state using the alphabet of the sequence's own
     * type; any type other than amino acid or nucleotide throws.
     */
    private static boolean shouldStripColumn(SequenceDocument consensus, int x, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        char c = consensus.getCharSequence().charAt(x);
        final State state;
        SequenceType sequenceType = SequenceUtilities.getSequenceType(consensus);
        if(sequenceType == SequenceType.AMINO_ACID) {
            state = AminoAcids.getState(c);
        } else if(sequenceType == SequenceType.NUCLEOTIDE) {
            state = Nucleotides.getState(c);
        } else {
            throw new DocumentOperationException("Invalid sequenceType: " + sequenceType);
        }

        // A gap state strips the column in every mode, before the mode is checked.
        if(state.isGap()) {
            return true;
        }

        if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.NoDisagreements) {
            // An unambiguous state means the column agrees and is stripped; ambiguous codes mark a
            // disagreement and the column is kept.
            return !state.isAmbiguous();
        } else if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.TransitionsOnly) {
            // Strips the column when its state is in the purine group (A, G, R) or the pyrimidine
            // group (C, T, Y); any other state keeps it.
            return purineStates.contains(state) || pyrimidineStates.contains(state);
        } else if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            return state.isGap();
        }

        // Reached only when whatToStrip matches none of the three modes, for example when it is
        // null because getFor found no match.
        throw new DocumentOperationException("Unknown what to strip");
    }

    /**
     * These IUPAC groups pair each base with its transition partner (Y covers C or T, R covers A
     * or G) and are used only by the TransitionsOnly test.
     */
    private static List<NucleotideState> pyrimidineStates = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
    private static List<NucleotideState> purineStates = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);

}
