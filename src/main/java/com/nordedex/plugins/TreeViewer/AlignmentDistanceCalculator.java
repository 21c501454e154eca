/*
 * Builds a symmetric matrix of pairwise similarity percentages for the sequences of an alignment
 * document, with one taxon per sequence named after it. calculate fills the matrix and records the
 * smallest and largest value it sees, which getMinimum and getMaximum then return, so both are
 * null before the first calculate call.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Calculates a pairwise distance matrix from a SequenceAlignmentDocument using SequenceAlignmentStatistics.getSimilarity()
 */
public class AlignmentDistanceCalculator extends DistanceCalculator{
    private final AnnotatedPluginDocument document;
    private Double minimum;
    private Double maximum;

    public AlignmentDistanceCalculator(AnnotatedPluginDocument document) {
        this.document = document;
    }

    @Override
    DistanceMatrix calculate(ProgressListener progressListener) throws CalculationFailedException {
        // The loaded document is cast straight to SequenceAlignmentDocument, so this calculator
        // must be given an alignment.
        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document.getDocumentOrCrash();
        int numberOfSequences = alignmentDocument.getNumberOfSequences();
        SequenceCharSequence[] sequences = new SequenceCharSequence[numberOfSequences];
        List<? extends SequenceDocument> seqs = alignmentDocument.getSequences();
        // Character sequences are collected once up front, so each pair below reads them from the
        // array.
        for(int seq = 0, seqsSize = seqs.size(); seq < seqsSize; seq++) {
            SequenceDocument s = seqs.get(seq);
            sequences[seq] = s.getCharSequence();
        }
        List<Taxon> taxa = new ArrayList<Taxon>();
        double[][] distances;
        // An n by n array of doubles can exhaust memory for large alignments; any Throwable here,
        // such as OutOfMemoryError, becomes a CalculationFailedException with a readable message.
        try {
            distances = new double[numberOfSequences][numberOfSequences];
        } catch (Throwable e) {
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }
        // Starting values let the first similarity replace the minimum and, if it is above zero,
        // the maximum.
        minimum = Double.MAX_VALUE;
        maximum = 0.0;
        // One subtask per pair with i <= j, diagonal included, which is n(n+1)/2 written as
        // n/2.0f*(n+1); for 4 sequences that is 2.0*5 = 10 subtasks.
        CompositeProgressListener calculateDistanceMatrixProgressListener = new CompositeProgressListener(progressListener, (int) (numberOfSequences / 2.0f * (numberOfSequences + 1)));
         for (int i = 0; i < numberOfSequences; i++) {
             taxa.add(Taxon.getTaxon(alignmentDocument.getSequence(i).getName()));
             // Only the upper triangle is computed, with j starting at i, and each value is
             // mirrored to [j][i]; the diagonal compares a sequence with itself and still feeds
             // minimum and maximum.
             for (int j = i; j < numberOfSequences; j++) {
                // Cancelling returns null instead of a matrix and leaves minimum and maximum at
                // the values reached so far.
                if(calculateDistanceMatrixProgressListener.isCanceled()) {
                    return null;
                }
                calculateDistanceMatrixProgressListener.beginSubtask();
                // Similarity over columns 0 to the length of sequence i, using the alignment's
                // sequence type and free end gap setting, is scaled by 100 and stored as the
                // matrix value.
                double similarity = SequenceAlignmentStatistics.getSimilarity(new CharSequence[]{sequences[i], sequences[j]}, alignmentDocument.getSequenceType(), 0, sequences[i].length(), calculateDistanceMatrixProgressListener, alignmentDocument.isFreeEndGapAlignment()) * 100;
                minimum = Math.min(minimum, similarity);
                maximum = Math.max(maximum, similarity);
                distances[i][j] = similarity;
                distances[j][i] = similarity;
            }
        }

        return new BasicDistanceMatrix(taxa, distances);
    }

    @Override
    Double getMinimum() {
        return minimum;
    }

    @Override
    Double getMaximum() {
        return maximum;
    }

    @Override
    public boolean hasMinimum() {
        return true;
    }

    @Override
    public boolean hasMaximum() {
        return true;
    }
}
