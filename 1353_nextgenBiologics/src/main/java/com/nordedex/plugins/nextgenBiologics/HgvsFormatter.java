/*
 * Builds HGVS-style descriptions of one variation between a reference alignment row and a variant
 * row over the same column range. describeChange strips gaps and translates both ranges unless
 * prefixSequenceForPosition is set. It trims residues shared at either end while moving the
 * position index, then reports a frame shift, deletion, insertion, substitution or delins.
 * leftFlank and rightFlank supply neighbouring reference residues, ImgtNumbering turns indices
 * into position names, and HgvsChange.toString joins the parts.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.utilities.SequenceTranslator;

import java.util.List;

import jebl.evolution.sequences.AminoAcids;

import org.apache.commons.lang3.StringUtils;

public class HgvsFormatter {
    public static final String aaHgvsPrefix = "AA HGVS";
    /**
     * Returned when a flank runs off the alignment or translates to nothing, and used as the
     * prefix of a frame shift.
     */
    private static final String unknownCode = AminoAcids.X_STATE.getCode();

    /**
     * Parts of one change description, public and mutable, and joined only in toString.
     */
    public static class HgvsChange {
        public String name;
        public String prefix;
        public String fromResidue;
        public String toResidue;
        public String suffix;
        public String tail;
        public AnnotationStyle style;

        public HgvsChange(String name, String prefix, String fromResidue, String toResidue, String suffix, String tail, AnnotationStyle style) {
            this.name = name;
            this.prefix = prefix;
            this.fromResidue = fromResidue;
            this.toResidue = toResidue;
            this.suffix = suffix;
            this.tail = tail;
            this.style = style;
        }

        @Override
        public String toString() {
            // Layout is prefix + lower-cased name, then "_" + toResidue + lower-cased fromResidue
            // when both are set, then suffix and tail; prefix A, name 12, toResidue B, fromResidue
            // 15, suffix "del" and an empty tail give "A12_B15del".
            String out = prefix + name.toLowerCase();
            String fromPart = (fromResidue != null && toResidue != null) ? toResidue + fromResidue.toLowerCase() : "";
            if (!fromPart.isEmpty()) {
                out += "_" + fromPart;
            }
            String suffixFinal = suffix;
            // A suffix after a lower-case letter is capitalised, e.g. a name ending in "a"
            // followed by "fs" becomes "...aFs".
            if (Character.isLowerCase(out.charAt(out.length() - 1))) {
                suffixFinal = StringUtils.capitalize(suffixFinal);
            }
            out += suffixFinal + tail;

            return out;
        }
    }

    /**
     * Walks left from pos past gaps to one residue (isNuc) or three, then returns the gap-free
     * text from there to pos, translated when not nucleotide; for "AC-GT" with pos 3 and isNuc the
     * walk stops at index 1 and returns "C".
     */
    private static String leftFlank(SequenceTranslator translator, String alignment, int pos, boolean isNuc) {
        int searchPos = pos;
        for (int codon = 0; codon < (isNuc ? 1 : 3); codon++) {
            if (searchPos >= 0)
                searchPos--;
            while (searchPos >= 0 && alignment.charAt(searchPos) == '-') searchPos--;
        }
        if (searchPos < 0)
            return unknownCode;
        if (isNuc) {
            String base = alignment.substring(searchPos, pos);
            return base.replace("-", "");
        } else {
            String p = translator.translateRange(alignment, searchPos, pos);
            if (p == null || p.isEmpty()) p = unknownCode;
            return p;
        }
    }

    /**
     * Mirrors leftFlank to the right: skips gaps, then steps over one or three residues; for
     * "AC-GT" with pos 2 and isNuc it skips to index 3, steps to 4 and returns "G". Reaching the
     * alignment's end gives the unknown code.
     */
    private static String rightFlank(SequenceTranslator translator, String alignment, int pos, boolean isNuc) {
        int searchPos = pos;
        for (int codon = 0; codon < (isNuc ? 1 : 3); codon++) {
            while (searchPos < alignment.length() && alignment.charAt(searchPos) == '-') searchPos++;
            if (searchPos < alignment.length())
                searchPos++;
        }
        if (searchPos >= alignment.length())
            return unknownCode;
        if (isNuc) {
            return alignment.substring(pos, searchPos).replace("-", "");
        } else {
            String p = translator.translateRange(alignment, pos, searchPos);
            if (p == null || p.isEmpty()) p = unknownCode;
            return p;
        }
    }

    /*
     * Describes a variation in HGVS nomenclature
     */
    static HgvsChange describeChange(SequenceTranslator germline, SequenceTranslator aaTranslator, String sRef, String sI, int s, int index, int e,
                                     List<SequenceAnnotation> chainAnnotations, AnnotationStyle style,
                                     boolean prefixSequenceForPosition) {
        // Without a style no position can be named, so there is no description.
        if (style == null) {
            return null;
        }

        String name;
        String fromResidue = null;
        String from = "";
        String toResidue = "";
        String to = "";

        // Alignment columns per residue: 1 when comparing residues directly, 3 for codons; index
        // moves by this as residues are trimmed.
        int multiplier = prefixSequenceForPosition ? 1 : 3;
        // s and e bound columns in both rows; gaps are removed from the raw text here, while
        // translateRange reads the gapped rows.
        String refSeq = sRef.substring(s, e).replace("-", "");
        String vSeq = sI.substring(s, e).replace("-", "");

        String refPeptide = prefixSequenceForPosition ? refSeq : germline.translateRange(sRef, s, e);
        String vPeptide = prefixSequenceForPosition ? vSeq : aaTranslator.translateRange(sI, s, e);

        // Remaining variant length in columns, e.g. four translated residues give 12.
        int vLength = vPeptide.length() * multiplier;

        // The flanks start as the reference residues just outside s and e; trimming replaces them
        // with the last shared residue removed on each side.
        String flankingLeftRef = leftFlank(germline, sRef, s, prefixSequenceForPosition);
        String flankingRightRef = rightFlank(germline, sRef, e, prefixSequenceForPosition);

        // Trim matching residues from both ends
        while (refPeptide.length() >= 1 && vPeptide.length() >= 1 && refPeptide.charAt(0) == vPeptide.charAt(0)) {
            // E.g. with codons, ref "ABC" against variant "ADC" trims A at the front (index += 3)
            // and C at the back, leaving B against D.
            flankingLeftRef = refPeptide.substring(0, 1);
            refPeptide = refPeptide.substring(1);
            vPeptide = vPeptide.substring(1);
            vLength -= multiplier;
            index += multiplier;
            // In codon mode both base strings lose three characters per trimmed residue, keeping
            // their lengths tied to the residues left.
            if (!prefixSequenceForPosition) {
                refSeq = refSeq.substring(3);
                vSeq = vSeq.substring(3);
            }
        }
        while (refPeptide.length() >= 1 && vPeptide.length() >= 1 && refPeptide.charAt(refPeptide.length() - 1) == vPeptide.charAt(vPeptide.length() - 1)) {
            flankingRightRef = refPeptide.substring(refPeptide.length() - 1);
            refPeptide = refPeptide.substring(0, refPeptide.length() - 1);
            vPeptide = vPeptide.substring(0, vPeptide.length() - 1);
            vLength -= multiplier;
            if (!prefixSequenceForPosition) {
                refSeq = refSeq.substring(0, refSeq.length() - 3);
                vSeq = vSeq.substring(0, vSeq.length() - 3);
            }
        }

        boolean indel = false;
        // Base counts that differ modulo three put the variant out of frame, e.g. 9 bases against
        // 10 (remainders 0 and 1).
        if (!prefixSequenceForPosition && vSeq.length() % 3 != refSeq.length() % 3) {
            indel = true;
        }
        if (indel) {
            // A frame shift is named at index, or at index + vLength when that name is unnumbered,
            // and reads as the unknown code, the name and "fs".
            name = ImgtNumbering.positionName(chainAnnotations, index, style, prefixSequenceForPosition);
            if (ImgtNumbering.isUnnumbered(name)) {
                name = ImgtNumbering.positionName(chainAnnotations, index + vLength, style, prefixSequenceForPosition);
            }
            to = "fs";
            return new HgvsChange(name, unknownCode, null, null, to, "", style);
        }
        // Nothing left after trimming means the two ranges encode the same residues.
        if (refPeptide.equals(vPeptide)) {
            return null;
        }

        // Name the mutation
        int maybeIndexOfIndel = refPeptide.isEmpty() ? index - multiplier : index;
        name = ImgtNumbering.positionName(chainAnnotations, maybeIndexOfIndel, style, prefixSequenceForPosition);

        // A range end is needed for an insertion (the position after the inserted residues) and
        // for multi-residue changes (the last variant position).
        Integer subIndex = null;
        if (vPeptide.length() >= 1 && refPeptide.isEmpty()) {
            subIndex = index + vLength;
        } else if (vPeptide.length() > 1 || refPeptide.length() > 1) {
            subIndex = index + vLength - 1;
        }
        if (subIndex != null) {
            fromResidue = ImgtNumbering.positionName(chainAnnotations, subIndex, style, prefixSequenceForPosition);
        }

        // Describe the kind of change
        if (vPeptide.isEmpty()) {
            // Deletion: named as the range between the positions just before and just after the
            // deleted stretch, prefixed with the first deleted residue and, for more than one,
            // given the last deleted residue and a range end.
            String preLocation = ImgtNumbering.positionName(chainAnnotations, index - multiplier, style, prefixSequenceForPosition);
            String postLocation = ImgtNumbering.positionName(chainAnnotations, index + vLength - 1 + multiplier, style, prefixSequenceForPosition);
            name = ImgtNumbering.combinePositions(preLocation, postLocation);
            if (refPeptide.length() == 1) {
                fromResidue = null;
            } else {
                fromResidue = ImgtNumbering.rangeEndPosition(postLocation, name);
            }
            to = "del";
            from = String.valueOf(refPeptide.charAt(0));
            if (refPeptide.length() > 1) {
                toResidue = String.valueOf(refPeptide.charAt(refPeptide.length() - 1));
            }
        } else if (refPeptide.isEmpty()) {
            // Insertion: left flank as prefix and right flank before the second position, followed
            // by "ins" and the inserted residues.
            to = "ins";
            from = flankingLeftRef;
            toResidue = flankingRightRef;
        } else if (refPeptide.length() == 1 && vPeptide.length() == 1) {
            // Single substitution: reference residue, position name and the new residue as tail,
            // with an empty suffix.
            from = refPeptide;
        } else {
            // Several residues changed: "delins" spans the first to last reference residue and is
            // followed by the variant residues.
            to = "delins";
            from = String.valueOf(refPeptide.charAt(0));
            toResidue = String.valueOf(refPeptide.charAt(refPeptide.length() - 1));
            name = ImgtNumbering.positionName(chainAnnotations, maybeIndexOfIndel, style, prefixSequenceForPosition);
            String postLocation = ImgtNumbering.positionName(chainAnnotations, index + vLength - 1 + multiplier, style, prefixSequenceForPosition);
            fromResidue = ImgtNumbering.rangeEndPosition(postLocation, name);
        }

        return new HgvsChange(name, from, fromResidue, toResidue, to, vPeptide, style);
    }

}
