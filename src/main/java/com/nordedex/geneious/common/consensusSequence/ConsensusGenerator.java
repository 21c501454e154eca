package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jebl.util.ProgressListener;

/**
 * Generates the consensus sequence of an alignment, column by column, as set by {@link ConsensusOptions}:
 * <ul>
 * <li>the residues called are the most common ones ("Majority", threshold 0), or the most common ones that
 * together match at least the threshold fraction of the sequences; several residues give their ambiguity code
 * (IUPAC for nucleotides, X for amino acids);</li>
 * <li>with "Highest Quality" each residue counts by its chromatogram quality instead of once;</li>
 * <li>gaps count as a residue of their own unless gaps (or end gaps) are ignored, in which case the sequence
 * is left out of that column; a column with nothing left gives a gap;</li>
 * <li>the contig reference sequence, if there is one, is not part of the consensus, but with "Trim to
 * reference" the consensus covers only the columns from its first to its last residue.</li>
 * </ul>
 */
public final class ConsensusGenerator {
    private static final String NUCLEOTIDE_CODES = "-ACMGRSVTWYHKDBN"; // index = bits A=1, C=2, G=4, T=8

    private ConsensusGenerator() {
    }

    /**
     * @return the consensus sequence, named after the alignment; without gaps if the options remove them
     * @throws DocumentOperationException.Canceled if the progress listener was canceled
     */
    public static SequenceDocument generateConsensus(SequenceAlignmentDocument alignment, ConsensusOptions options, ProgressListener progress) throws DocumentOperationException {
        List<? extends SequenceDocument> sequences = alignment.getSequences();
        if (sequences.isEmpty()) {
            throw new DocumentOperationException("The alignment " + alignment.getName() + " has no sequences");
        }
        boolean nucleotide = SequenceUtilities.getAlphabet(sequences.get(0)) == SequenceDocument.Alphabet.NUCLEOTIDE;
        int reference = alignment.getContigReferenceSequenceIndex();
        List<CharSequence> rows = new ArrayList<CharSequence>();
        List<NucleotideGraph> graphs = new ArrayList<NucleotideGraph>();
        List<int[]> ends = new ArrayList<int[]>();
        int length = 0;
        for (int i = 0; i < sequences.size(); i++) {
            if (i == reference && sequences.size() > 1) {
                continue;
            }
            SequenceDocument sequence = sequences.get(i);
            CharSequence residues = sequence.getCharSequence();
            rows.add(residues);
            graphs.add(sequence instanceof NucleotideGraph && ((NucleotideGraph) sequence).hasSequenceQualities() ? (NucleotideGraph) sequence : null);
            ends.add(residueExtent(residues));
            length = Math.max(length, residues.length());
        }
        int from = 0;
        int to = length;
        if (options.isTrimToReference() && reference >= 0) {
            int[] extent = residueExtent(sequences.get(reference).getCharSequence());
            from = extent[0];
            to = extent[1] + 1;
        }

        boolean weighted = options.isConsensusWeightedByQuality();
        double minimumSupport = weighted ? 0 : options.getMinimumSupport();
        boolean ignoreGaps = options.getConsensusGapPolicy() == ConsensusOptions.GapPolicy.ignore;
        Character baseToCallWhenGap = options.getBaseToCallWhenGapInBestStates();
        StringBuilder consensus = new StringBuilder(Math.max(0, to - from));
        for (int column = from; column < to; column++) {
            if (progress != null) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progress.setProgress((double) (column - from) / Math.max(1, to - from));
            }
            Map<Character, Double> support = new TreeMap<Character, Double>();
            double total = 0;
            for (int row = 0; row < rows.size(); row++) {
                CharSequence residues = rows.get(row);
                char residue = column < residues.length() ? Character.toUpperCase(residues.charAt(column)) : '-';
                if (residue == '-') {
                    int[] extent = ends.get(row);
                    boolean endGap = column < extent[0] || column > extent[1];
                    if (ignoreGaps || (endGap && options.isIgnoreEndGaps())) {
                        continue;
                    }
                }
                double weight = 1;
                NucleotideGraph graph = graphs.get(row);
                if (weighted && graph != null && residue != '-' && column < graph.getSequenceLength()) {
                    int quality = graph.getSequenceQuality(column);
                    weight = quality > 0 ? quality : 1;
                }
                support.merge(residue, weight, Double::sum);
                total += weight;
            }
            consensus.append(call(support, total, minimumSupport, nucleotide, baseToCallWhenGap));
        }

        CharSequence result = options.isRemoveGaps() ? SequenceUtilities.removeGaps(consensus) : consensus;
        String name = alignment.getName() + options.getTextToAppendToGeneratedConsensusName();
        return nucleotide ? new DefaultNucleotideSequence(name, "Consensus of " + alignment.getName(), result, new Date())
                : new DefaultAminoAcidSequence(name, "Consensus of " + alignment.getName(), result, new Date());
    }

    /**
     * @return the index of the first and of the last residue (non-gap), or {length, -1} if there is none
     */
    private static int[] residueExtent(CharSequence residues) {
        int first = 0;
        while (first < residues.length() && residues.charAt(first) == '-') {
            first++;
        }
        int last = residues.length() - 1;
        while (last >= 0 && residues.charAt(last) == '-') {
            last--;
        }
        return new int[]{first, last};
    }

    /**
     * Calls the residue of one column: the best supported residues (all tied for most support when the minimum
     * support is 0, otherwise as many as it takes, best first, to reach it), combined into one code.
     */
    private static char call(Map<Character, Double> support, double total, double minimumSupport, boolean nucleotide, Character baseToCallWhenGap) {
        if (support.isEmpty()) {
            return '-';
        }
        List<Map.Entry<Character, Double>> ranked = new ArrayList<Map.Entry<Character, Double>>(support.entrySet());
        ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        List<Character> chosen = new ArrayList<Character>();
        double covered = 0;
        for (int i = 0; i < ranked.size(); i++) {
            double value = ranked.get(i).getValue();
            boolean tiedWithLast = i > 0 && value == ranked.get(i - 1).getValue();
            boolean reached = minimumSupport <= 0 ? i > 0 : covered >= minimumSupport * total;
            if (reached && !tiedWithLast) {
                break;
            }
            chosen.add(ranked.get(i).getKey());
            covered += value;
        }
        boolean gap = chosen.remove(Character.valueOf('-'));
        if (chosen.isEmpty()) {
            return '-';
        }
        if (gap && baseToCallWhenGap != null) {
            return baseToCallWhenGap;
        }
        if (chosen.size() == 1) {
            return chosen.get(0);
        }
        if (!nucleotide) {
            return 'X';
        }
        int bits = 0;
        for (char residue : chosen) {
            int index = NUCLEOTIDE_CODES.indexOf(residue == 'U' ? 'T' : residue);
            bits |= index > 0 ? index : 15;
        }
        return NUCLEOTIDE_CODES.charAt(bits);
    }
}
