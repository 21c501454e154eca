package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Uses the "Masked" annotation tracks that Mask Alignment adds to an alignment: lists them, and
 * makes copies of alignments without the columns a mask track covers.
 */
public class MaskedColumnStripper {
    /** The annotation type of masked regions. */
    public static final String MASKED_TYPE = "Masked";

    private MaskedColumnStripper() {
    }

    /**
     * @return the names of the alignment's tracks that hold masked regions, in order
     */
    public static List<String> getMaskedTrackNames(SequenceAlignmentDocument alignment) {
        List<String> names = new ArrayList<String>();
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(alignment);
        if (manager == null) {
            return names;
        }
        for (SequenceTrack track : manager.getTracks()) {
            for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                if (MASKED_TYPE.equals(annotation.getType())) {
                    names.add(track.getName());
                    break;
                }
            }
        }
        return names;
    }

    /**
     * Makes a copy of each alignment without the columns covered by the masked regions of the named
     * track. Alignments without that track are copied whole.
     *
     * @param keepNames true to keep the names of the alignments, false to add " (masked sites
     *                  stripped)"
     * @return the new alignments, in the same order
     * @throws DocumentOperationException.Canceled if the progress listener is cancelled
     */
    public static List<AnnotatedPluginDocument> stripMaskedColumns(List<AnnotatedPluginDocument> alignments, String maskTrackName, boolean keepNames, ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        for (int a = 0; a < alignments.size(); a++) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignments.get(a).getDocument();
            BitSet masked = findMaskedColumns(alignment, maskTrackName);
            List<SequenceDocument> rows = new ArrayList<SequenceDocument>();
            for (SequenceDocument sequence : alignment.getSequences()) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                String residues = sequence.getSequenceString();
                StringBuilder kept = new StringBuilder(residues.length());
                for (int i = 0; i < residues.length(); i++) {
                    if (!masked.get(i)) {
                        kept.append(residues.charAt(i));
                    }
                }
                if (SequenceUtilities.getAlphabet(sequence) == SequenceDocument.Alphabet.PROTEIN) {
                    rows.add(new DefaultAminoAcidSequence(sequence.getName(), kept));
                } else {
                    rows.add(new DefaultNucleotideSequence(sequence.getName(), kept));
                }
            }
            String name = keepNames ? alignment.getName() : alignment.getName() + " (masked sites stripped)";
            results.add(DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(name, rows.toArray(new SequenceDocument[0]))));
            progress.setProgress((a + 1.0) / alignments.size());
        }
        return results;
    }

    /**
     * @return the 0-based alignment columns covered by masked regions of the named track
     */
    private static BitSet findMaskedColumns(SequenceAlignmentDocument alignment, String maskTrackName) {
        BitSet masked = new BitSet();
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(alignment);
        if (manager == null) {
            return masked;
        }
        for (SequenceTrack track : manager.getTracks()) {
            if (!track.getName().equals(maskTrackName)) {
                continue;
            }
            for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                if (!MASKED_TYPE.equals(annotation.getType())) {
                    continue;
                }
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    masked.set(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
                }
            }
        }
        return masked;
    }
}
