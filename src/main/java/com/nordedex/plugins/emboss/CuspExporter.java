/*
 * Writes one codon usage table document as a CUSP-style text file. Codons are first sorted by
 * amino acid code, with stop codons last. Counts are then totalled per amino acid and over all
 * codons. Each codon gets one row holding its fraction within its amino acid, its frequency per
 * thousand codons and its raw count.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class CuspExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "EMBOSS codon usage table";
    }

    @Override
    public String getDefaultExtension() {
        return "cusp";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(CodonUsageTableDocument.class, 1, 1)
        };
    }

    @Override
    public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
        CodonUsageTableDocument codonUsageTableDocument = (CodonUsageTableDocument) pluginDocuments[0];
        List<CodonState> codonStates = new ArrayList<CodonState>(Arrays.asList(Codons.CANONICAL_STATES));
        // Stop codons are pushed after every other codon. Codons of the same amino acid compare
        // equal, and because List.sort is stable they keep their CANONICAL_STATES order.
        codonStates.sort((o1, o2) -> {
            AminoAcidState aminoAcidState1 = codonUsageTableDocument.getAminoAcid(o1);
            AminoAcidState aminoAcidState2 = codonUsageTableDocument.getAminoAcid(o2);
            if (aminoAcidState1.equals(AminoAcids.STOP_STATE)) {
                return Integer.MAX_VALUE;
            } else if (aminoAcidState2.equals(AminoAcids.STOP_STATE)) {
                return Integer.MIN_VALUE;
            } else {
                return aminoAcidState1.getCode().compareToIgnoreCase(aminoAcidState2.getCode());
            }
        });

        // Each AtomicInteger serves as a mutable counter, so a sum can be updated in place in the
        // map.
        Map<AminoAcidState, AtomicInteger> countPerAminoAcid = new HashMap<AminoAcidState, AtomicInteger>();
        int total = 0;
        for (CodonState codonState : codonStates) {
            AminoAcidState aminoAcidState = codonUsageTableDocument.getAminoAcid(codonState);
            countPerAminoAcid.putIfAbsent(aminoAcidState, new AtomicInteger(0));
            int count = codonUsageTableDocument.getCount(codonState);
            countPerAminoAcid.get(aminoAcidState).addAndGet(count);
            total += count;
        }

        try (SafePrintWriter writer = new SafePrintWriter(file)) {
            writer.println("#Codon AA Fraction Frequency Number");
            for (CodonState codonState : codonStates) {
                int count = codonUsageTableDocument.getCount(codonState);
                AminoAcidState aminoAcidState = codonUsageTableDocument.getAminoAcid(codonState);
                // A codon counted 30 times out of 120 for its amino acid gives 0.250; an amino
                // acid with a total of 0 gives NaN rather than an exception.
                double fraction = (double) count / countPerAminoAcid.get(aminoAcidState).get();

                // The frequency is per thousand, so 30 out of 6000 codons prints as 5.000.
                writer.printf("%s    %s %8.3f %9.3f %6d\n",
                        codonState.getCode(),
                        aminoAcidState,
                        fraction,
                        (double) count / total * 1000.0,
                        count);
            }
        }
    }
}
