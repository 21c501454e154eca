/*
 * Builds a text description of a difference between two nucleotide sequences over one slice, using
 * position names from annotation numbering. describeVariant translates the slice of each sequence,
 * looks up the position name and picks a variant kind. It then packs the parts into an
 * HgvsDescription, whose toString produces the final text. Non-null results come only from a
 * single amino acid substitution or an insertion.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

public class HgvsAnnotator {
    public static final String PREFIX = "HGVS";

    public static class HgvsDescription {
        public String molecule;
        public String prefix;
        public String fromResidue;
        public String fromPosition;
        public String variantType;
        public String suffix;
        public AnnotationStyle style;

        public HgvsDescription(String molecule, String prefix, String fromResidue, String fromPosition,
                               String variantType, String suffix, AnnotationStyle style) {
            this.molecule = molecule;
            this.prefix = prefix;
            this.fromResidue = fromResidue;
            this.fromPosition = fromPosition;
            this.variantType = variantType;
            this.suffix = suffix;
            this.style = style;
        }

        @Override
        public String toString() {
            // Joins prefix and the lower-cased molecule, then, when both fromPosition and
            // fromResidue are set, '_' plus fromPosition and the lower-cased fromResidue, then
            // variantType and suffix.
            String result = this.prefix + this.molecule.toLowerCase();
            String subscript = fromResidue != null && fromPosition != null ? (fromPosition + fromResidue.toLowerCase()) : "";
            if(subscript.isEmpty()) {
                return String.format("%s%s%s", result, variantType, suffix);
            }
            return String.format("%s_%s%s%s", result, subscript, variantType, suffix);
        }
    }

    static HgvsDescription describeVariant(CodonTranslator fromTranslator, CodonTranslator toTranslator, String unalignedFrom, String unalignedTo, int start, int nucleotideIndex, int nucleotideEnd, List<SequenceAnnotation> annotations, AnnotationStyle style) {
        if(style == null) {
            return null;
        }

        String subsequenceType = "";
        String firstResidue = "";
        String lastResidue = null;
        String mutationType = "";

        // Both slices use the same start and end, and translateSlice drops gaps before
        // translating, so a slice that is all gap in one sequence translates to an empty string
        // there.
        String fromAminoAcids = fromTranslator.translateSlice(unalignedFrom, start, nucleotideEnd);
        String toAminoAcids = toTranslator.translateSlice(unalignedTo, start, nucleotideEnd);
        int toLength = toAminoAcids.length() * 3;

        if(fromAminoAcids.equals(toAminoAcids)) {
            return null;
        }

        // we're an insertion so we should describe the nucleotide before the insertion
        String nucleotide = AnnotationNumbering.getPositionName(annotations, fromAminoAcids.isEmpty() ? nucleotideIndex - 3 : nucleotideIndex, style);
        if(nucleotide == null) {
            return null;
        }
        Integer oldNucleotideEnd = null;
        // For example, an insertion of two amino acids at nucleotideIndex 30 looks up position 36,
        // while a multi-residue change at 30 whose new side has two residues looks up 35.
        if(toAminoAcids.length() > 1 && fromAminoAcids.isEmpty()) {
            oldNucleotideEnd = nucleotideIndex + toLength;
        }
        else if(toAminoAcids.length() > 1 || fromAminoAcids.length() > 1) {
            oldNucleotideEnd = nucleotideIndex + toLength - 1;
        }
        if(oldNucleotideEnd != null) {
            lastResidue = AnnotationNumbering.getPositionName(annotations, oldNucleotideEnd, style);
        }

        if(toAminoAcids.isEmpty()) {
            mutationType = unalignedTo.substring(start, nucleotideEnd).replace("-", "").length() % 3 != 0 ? "fs" : "del";
            firstResidue = String.valueOf(fromAminoAcids.charAt(0));
            if(fromAminoAcids.length() > 1) {
                lastResidue = String.valueOf(fromAminoAcids.charAt(fromAminoAcids.length() - 1));
            }
            // todo description on deletion
            return null;
        }
        else if(fromAminoAcids.isEmpty()) {
            mutationType = "ins";
            // An insertion needs a full codon before it to name the residue on its left.
            if(start < 3) {
                return null; // invalid (insertion before start codon)
            }
            subsequenceType = fromTranslator.translateSlice(unalignedFrom, start - 3, start);
            firstResidue = fromTranslator.translateSlice(unalignedFrom, nucleotideEnd, nucleotideEnd + 3);
        }
        else if(fromAminoAcids.length() == 1 && toAminoAcids.length() == 1) {
            // For a one-for-one change the old residue is the prefix and the new one the suffix,
            // and lastResidue is still null, so there is no subscript. With old residue A, new
            // residue V and position name P, the text is "ApV".
            subsequenceType = fromAminoAcids;
        }
        else {
            subsequenceType = "delins";
            firstResidue = String.valueOf(fromAminoAcids.charAt(0));
            lastResidue = String.valueOf(fromAminoAcids.charAt(fromAminoAcids.length() - 1));
            // todo delins description
            return null;
        }
        // Arguments are placed by position: the position name goes in as molecule, lastResidue as
        // fromResidue and firstResidue as fromPosition, with the new amino acids as suffix.
        return new HgvsDescription(nucleotide, subsequenceType, lastResidue, firstResidue, mutationType, toAminoAcids, style);
    }
}
