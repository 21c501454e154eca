/*
 * Builds HGVS-style variant names for a difference between two sequences over a range. createHgvs
 * reads both sides' bases between start and end through SequenceLookup and region names through
 * ImgtNumbering. It returns null when there is no style, no change or no region name, and also for
 * deletions, frameshifts and multi-base replacements. Insertions and single-base substitutions
 * yield an HgvsName, whose toString assembles the text.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

/**
 * Naming of variants based on HGVS nomenclature.
 */
public class HgvsNames {

    public static final String hgvsPrefix = "HGVS";

    public static class HgvsName {
            public String type;
            public String position;
            public String fromBases;
            public String toBases;
            public String suffix;
            public String altBases;
            public AnnotationStyle style;
            public HgvsName(String type, String position, String fromBases, String toBases, String suffix, String altBases, AnnotationStyle style) {
                this.type = type;
                this.position = position;
                this.fromBases = fromBases;
                this.toBases = toBases;
                this.suffix = suffix;
                this.altBases = altBases;
                this.style = style;
            }
            @Override
            public String toString() {
                // Position then lower-cased type, with an underscore, toBases and lower-cased
                // fromBases added only when both are set; e.g. position '10', type 'A', suffix
                // 'ins', altBases 'G' and no bases give '10ainsG'.
                String pos = position + type.toLowerCase();
                String rel = fromBases != null && toBases != null ? toBases + fromBases.toLowerCase() : "";
                if (rel.isEmpty()) {
                    return String.format("%s%s%s",
                            pos, suffix, altBases);
                } else {
                    return String.format("%s_%s%s%s",
                            pos, rel, suffix, altBases);
                }
            }
        }

        /**
         * start and end bound the compared range in both lookups, and position is the coordinate
         * named through ImgtNumbering.
         */
        static HgvsName createHgvs(SequenceLookup a1Lookup, SequenceLookup a2Lookup, String seqRefName0, String seqRefName1, int start, int position, int end, List<SequenceAnnotation> overlappingAnnotations, AnnotationStyle annotationStyle) {
            if (annotationStyle==null)
                return null;
            String typeSnv = "";
            String upstream = "";
            String downstream = "";
            String possiblyg = null;

            String a1bases = a1Lookup.basesBetween(seqRefName0, start, end);
            String a2bases = a2Lookup.basesBetween(seqRefName1, start, end);
            //the offset codon multiple base length
            final int nextA2start = a2bases.length() * 3;

            // No sequence change, thus no annotation change
            if(a1bases.equals(a2bases)) {
                return null;
            }

            // Without a region name at the changed position no HGVS name is created
            final String codonBase = ImgtNumbering.nameAtPosition(overlappingAnnotations, a1bases.isEmpty()?position-3:position, annotationStyle);
            if (codonBase==null) {
                return null;
            }
            Integer offsetPosition = null;
             // When ins or delins, also name the position at the end of the change.
            if (a2bases.length() > 1 && a1bases.isEmpty()) {//ins
                // e.g. three inserted bases give nextA2start 9, so an insertion at 40 also names
                // 49.
                offsetPosition = position + nextA2start ;//Insertions
            } else if (a2bases.length() > 1 || a1bases.length() > 1) {//delins
                // e.g. two alternative bases at 40 give 40 + 6 - 1 = 45.
                offsetPosition = position + nextA2start -1;
            }
            if (offsetPosition != null)
                possiblyg = ImgtNumbering.nameAtPosition(overlappingAnnotations, offsetPosition, annotationStyle);

            // Deletions and frameshifts are not named
            if (a2bases.isEmpty()) {
                String a2BaseCodon = seqRefName1.substring(start, end).replace("-","");
                int a2BaseCodonLen = a2BaseCodon.length();
                // The gap-stripped slice of seqRefName1 decides the label: e.g. 4 residues give
                // 'fs', 6 give 'del'.
                if(a2BaseCodonLen%3!=0) {
                    typeSnv = "fs";//frameshift
                } else {
                    typeSnv = "del";
                }
                final String a1start = String.valueOf(a1bases.charAt(0));
                final String a1end = a1bases.length() > 1 ? String.valueOf(a1bases.charAt(a1bases.length() -1)) : "";
                return null;
            }

            // Insertions, named with the flanking bases
            if (a1bases.isEmpty()) {
                typeSnv = "ins";
                // The three reference bases before start and after end flank the insertion.
                upstream = a1Lookup.basesBetween(seqRefName0,start - 3,start);
                downstream = a1Lookup.basesBetween(seqRefName0,end,end + 3);
                return new HgvsName(codonBase, upstream, possiblyg, downstream, typeSnv, a2bases, annotationStyle);
            } else if (a1bases.length() == 1 && a2bases.length() == 1) {
                //SNV simple substitution single base e.g. g.83788724G>A
                return new HgvsName(codonBase, a1bases, possiblyg, downstream, typeSnv, a2bases, annotationStyle);
            } else {
                typeSnv = "delins";//insertions/deletions
                final String a1start = String.valueOf(a1bases.charAt(0));
                final String a1end = a1bases.length() > 1 ? String.valueOf(a1bases.charAt(a1bases.length() -1)) : "";
                return null;
            }
        }

 }
