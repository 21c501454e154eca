/*
 * Turns nucleotide sequence documents into amino-acid documents using a chosen genetic code and
 * reading frame, which TranslationParams carries together. TranslationAlignmentOperation
 * translates with the same params that it later uses to map gaps back onto codons.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;

import java.util.Date;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Utils;

class Translator
{
    /**
     * No instances are made; translate is static.
     */
    private Translator() {
    }

    /**
     *
     * @param documents an array of nucleotide sequence documents to be translated.
     * @param params translation parameters to be used during translation.
     * @return an array of Sequence objects corresponding to the translated input sequences.
     */
    public static AminoAcidSequenceDocument[] translate(NucleotideSequenceDocument[] documents, TranslationParams params) {
        // A null params gives null instead of an array.
        if(params == null) {
            return null;
        }
        GeneticCode geneticCode = params.getGeneticCode();
        int frameOffset = params.getFrameOffset();

        int n = documents.length;
        AminoAcidSequenceDocument[] translations = new AminoAcidSequenceDocument[n];

        // Every translation made in one call shares a single timestamp.
        final Date now = new Date();
        for(int i = 0; i < n; i++) {
            NucleotideSequenceDocument nucleotidesSequence = documents[i];
            String name = "Translation of " +  nucleotidesSequence.getName();
            String description = nucleotidesSequence.getDescription();
            final String nucleotidesString = nucleotidesSequence.getSequenceString();
            String proteinSequenceString;
            // A sequence shorter than the frame offset gets an empty translation, since substring
            // would otherwise throw; for example, offset 2 on "A".
            if(nucleotidesString.length() < frameOffset) {
                proteinSequenceString = "";
            }
            else {
                // Bases before the frame offset are skipped, so offset 1 on AATGCCC translates
                // ATGCCC.
                proteinSequenceString = Utils.translate(nucleotidesString.substring(frameOffset), geneticCode);
            }
            translations[i] = new DefaultAminoAcidSequence(name, description, proteinSequenceString, now);
        }

        return translations;
    }

    /**
     * Holds a genetic code and a frame offset that cannot change after construction; the operation
     * passes an offset of 0, 1 or 2 taken from its options.
     */
    public static class TranslationParams {
        private GeneticCode geneticCode;
        private int frameOffset;

        public TranslationParams(GeneticCode geneticCode, int frameOffset) {
            this.geneticCode = geneticCode;
            this.frameOffset = frameOffset;
        }

        public GeneticCode getGeneticCode() {
            return geneticCode;
        }
        
        public int getFrameOffset() {
            return frameOffset;
        }
    }
}
