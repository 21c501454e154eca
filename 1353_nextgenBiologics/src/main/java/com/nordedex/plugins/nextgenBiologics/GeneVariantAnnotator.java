/*
 * Turns pairwise query/database alignments stored on parent annotations into tracks of DNA and
 * amino-acid variant annotations, then counts mismatches over region annotations. createTracks
 * sorts the parent annotations and computes each one's codon phase. For every alignment it runs
 * createVariantsForFrame for per-codon substitutions and findVariantsInRegion for mismatched or
 * gapped stretches, and both hand segments to createVariantAnnotation. Tracks from different
 * alignments whose variants are identical are then merged into one track. annotateGeneVariants
 * takes such tracks and, through addMismatchQualifier, writes per-region mismatch counts and
 * joined AA HGVS strings under labels built by the static helpers.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.SequenceTranslator;
import com.text.sorting.NaturalComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class GeneVariantAnnotator {

    /**
     * Qualifier holding the alignment or track name on each variant; mergeTracks ignores it when
     * comparing tracks and rewrites it with the combined name.
     */
    private final static String geneQualifierName = "Gene";
    public static final String aaVariantLabel = "AA Variant";
    public static final String dnaVariantLabel = "DNA Variant";
    /**
     * When false, both createTracks and annotateGeneVariants return without doing anything.
     */
    private final boolean enabled;
    /**
     * When set, createTracks builds only AA tracks, and addMismatchQualifier writes no DNA overall
     * count.
     */
    private final boolean showCounts;
    private final NextgenBiologicsDatabase.DatabaseType databaseType;
    /**
     * Sequence names createTracks requires inside each alignment; buildHiddenQualifierName uses
     * the same two labels.
     */
    private static final String queryLabel = "Query";
    private static final String databaseLabel = "Database";
    /**
     * When set, addMismatchQualifier writes only the AA count.
     */
    private final boolean showMismatchCounts;

    public GeneVariantAnnotator(boolean enabled, NextgenBiologicsDatabase.DatabaseType databaseType, boolean showMismatchCounts, boolean showCounts) {
        this.enabled = enabled;
        this.showCounts = showCounts;
        this.databaseType = databaseType;
        this.showMismatchCounts = showMismatchCounts;
    }

    /**
     * For given SequenceAnnotation type etc, build the hidden qualifier name that holds an alignment
     */
    public static String buildHiddenQualifierName(boolean isProtein, String annotationName, boolean isQuery) {
        // The qualifier name comes from the alphabet, the annotation name and either the query or
        // the database label.
        return SequenceAnnotation.getAlignmentHiddenQualifierName(isProtein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, true, annotationName, isQuery ? queryLabel : databaseLabel);
    }

    private static SequenceAnnotationInterval.Direction directionOf(SequenceAnnotation annotation) {
        // An annotation with no intervals reports no direction. The filter in createTracks
        // therefore keeps it for every parent.
        if (annotation.getNumberOfIntervals() > 0) {
            return annotation.getInterval(0).getDirection();
        } else {
            return SequenceAnnotationInterval.Direction.none;
        }
    }

    public List<SequenceTrack> createTracks(SequenceTranslator dnaToProteinTranslator, SequenceTranslator proteinTranslator, List<SequenceAnnotation> parentAnnotations, AnnotationStyle geneRegion, boolean codonsOnly) {
        // A disabled annotator yields no tracks, so callers get an empty list rather than null.
        if (!enabled) {
            return Collections.emptyList();
        }
        // A null protein translator marks the sequences as protein. Reversal and the HGVS pass
        // depend on this flag.
        boolean isProtein = proteinTranslator == null;
        boolean needsCodonBasedTrack = !isProtein && codonsOnly;
        List<SequenceTrack> results = new ArrayList<SequenceTrack>();

        //create the AminoAcids and DNA tracks
        List<SequenceAnnotation> sortedParentAnnotations = new ArrayList<SequenceAnnotation>(parentAnnotations);
        // Orders by direction ordinal first. Left-to-right parents are then ordered by ascending
        // start, and right-to-left ones by descending end, so both read in their own reading
        // order. Ties fall back to a case-insensitive natural compare of names. The comparator
        // reads the first interval of every annotation.
        sortedParentAnnotations.sort((SequenceAnnotation o1, SequenceAnnotation o2) -> {
            final SequenceAnnotationInterval.Direction direction1 = o1.getInterval(0).getDirection();
            final SequenceAnnotationInterval.Direction direction2 = o2.getInterval(0).getDirection();
            int dirComparison = direction1.ordinal() - direction2.ordinal();
            if (dirComparison != 0) {
                return dirComparison;
            }
            int comparison;
            if (direction1 == SequenceAnnotationInterval.Direction.rightToLeft) {
                comparison = o2.getInterval(0).getMaximumIndex() - o1.getInterval(0).getMaximumIndex();
            } else {
                comparison = o1.getInterval(0).getMinimumIndex() - o2.getInterval(0).getMinimumIndex();
            }
            if (comparison == 0) {
                comparison = NaturalComparator.compareNatural(o1.getName().toLowerCase(), o2.getName().toLowerCase());
            }
            return comparison;
        });
        for (SequenceAnnotation parentAnnotation : sortedParentAnnotations) {
            List<SequenceTrack> tracksForParentAnnotation = new ArrayList<SequenceTrack>();
            // A parent whose hidden qualifiers hold no alignments contributes no tracks.
            List<SequenceAlignmentDocument> alignments = new ArrayList<SequenceAlignmentDocument>(parentAnnotation.getAlignmentsFromHiddenQualifiers());
            if (alignments.isEmpty()) {
                continue;
            }
            // A name-sorted alignment order makes the track order stable, and mergeTracks merges
            // later tracks into earlier ones in this order.
            alignments.sort((SequenceAlignmentDocument o1, SequenceAlignmentDocument o2) -> NaturalComparator.compareNatural(o1.getName().toLowerCase(), o2.getName().toLowerCase()));
            boolean reverse = parentAnnotation.getNumberOfIntervals() > 0 && parentAnnotation.getInterval(0).getDirection().isDirectedLeft();
            // The reversal value depends only on this parent's own bounds. For an interval
            // 101..400 it is 500. The same value is reused below to reverse the result annotations
            // before they are stored.
            int reverseMaxVal = parentAnnotation.getInterval().getMaximumIndex() + parentAnnotation.getInterval().getMinimumIndex() - 1;
            // Only annotations running the same way as this parent, or without direction, count as
            // its children for codon phase and region flags.
            List<SequenceAnnotation> theseParentAnnotations = sortedParentAnnotations.stream()
                    .filter(annotation -> directionOf(annotation) == SequenceAnnotationInterval.Direction.none || directionOf(annotation) == directionOf(parentAnnotation))
                    .collect(Collectors.toList());
            SequenceAnnotation theParentAnnotation = parentAnnotation;
            if (reverse) {
                if (isProtein) {
                    // Protein sequences have no reverse strand, so a left-directed parent on a
                    // protein sequence is a state error.
                    throw new IllegalStateException("Chains in opposite directions are not supported on protein sequences (since it doesn't make sense to reverse proteins) and that's the only situation where results should be in the reverse direction");
                }
                theParentAnnotation = parentAnnotation.reverse(reverseMaxVal, SequenceDocument.Alphabet.NUCLEOTIDE);
                theseParentAnnotations = theseParentAnnotations.stream().map(anno -> anno.reverse(reverseMaxVal, SequenceDocument.Alphabet.NUCLEOTIDE)).collect(Collectors.toList());
            }
            // The phase is computed on the possibly reversed annotations, so it is measured in the
            // reading direction.
            int codonStart = codonPhase(theseParentAnnotations, theParentAnnotation);
            for (SequenceAlignmentDocument alignment : alignments) {
                //first one is the query, second one is the database
                SequenceDocument query = alignment.getSequence(0);
                SequenceDocument database = alignment.getSequence(1);
                // Either order of the two sequences is accepted. Each alignment must then contain
                // exactly one sequence named Query and one named Database, or an exception is
                // thrown.
                if (query.getName().equals(databaseLabel)) {
                    query = alignment.getSequence(1);
                    database = alignment.getSequence(0);
                }
                if (!query.getName().equals(queryLabel) || !database.getName().equals(databaseLabel)) {
                    throw new IllegalStateException("Query=" + query.getName() + " Database=" + database.getName());
                }
                // this is more complex - we translate the dna if we can, then create an aa track
                //always do DNA track first
                for (int i = isProtein || needsCodonBasedTrack || showCounts ? 1 : 0; i < 2; i++) {
                    boolean isAA = i == 1; //first run through we're DNA, second we're AA
                    List<SequenceAnnotation> resultAnnotations = new ArrayList<SequenceAnnotation>();
                    // The HGVS pass happens only on the AA pass of nucleotide input. It adds
                    // per-codon substitutions and makes findVariantsInRegion report only indels.
                    boolean tryHgvs = isAA && !isProtein;
                    if (tryHgvs) {
                        resultAnnotations.addAll(createVariantsForFrame(
                                dnaToProteinTranslator, proteinTranslator, alignment.getName(),
                                query.getSequenceString(), database.getSequenceString(),
                                theParentAnnotation.getInterval().getMinimumIndex() - 1,
                                codonStart,
                                theseParentAnnotations,
                                geneRegion, needsCodonBasedTrack));
                    }
                    resultAnnotations.addAll(findVariantsInRegion(
                            dnaToProteinTranslator, proteinTranslator, alignment.getName(),
                            query.getSequenceString(), database.getSequenceString(),
                            theParentAnnotation.getInterval().getMinimumIndex() - 1,
                            tryHgvs, codonStart, theseParentAnnotations,
                            geneRegion, isProtein, needsCodonBasedTrack));
                    if (!resultAnnotations.isEmpty()) {
                        // The name suffix " AA" or " DNA" is what isDnaTrack and trackBaseName
                        // parse later, so any other suffix would make them throw.
                        SequenceTrack aaTrack = new SequenceTrack(alignment.getName() + (isAA ? " AA" : " DNA"));
                        aaTrack.addQualifier(new SequenceAnnotationQualifier("Chain", theParentAnnotation.getQualifierValue("Chain")));
                        aaTrack.addQualifier(new SequenceAnnotationQualifier("Region", theParentAnnotation.getQualifierValue("Region")));
                        String chainName = theParentAnnotation.getQualifierValue("Chain Name");
                        // A chain name is copied onto the track and its annotations only when
                        // present. addMismatchQualifier later matches tracks to regions by this
                        // value.
                        if(!chainName.isEmpty()) {
                            aaTrack.addQualifier(new SequenceAnnotationQualifier("Chain Name", chainName));
                            AntibodyAnnotations.setChainName(resultAnnotations, chainName);
                        }
                        // Results were computed in the reversed frame, so they are reversed with
                        // the same value before being placed on the track.
                        if (reverse) {
                            resultAnnotations = resultAnnotations.stream().map(anno -> anno.reverse(reverseMaxVal, SequenceDocument.Alphabet.NUCLEOTIDE)).collect(Collectors.toList());
                        }
                        aaTrack.setAnnotations(resultAnnotations);
                        tracksForParentAnnotation.add(aaTrack);
                    }
                }
            }

            //collapse variants when they are seen in more than one reference sequence
            if (tracksForParentAnnotation.size() > 1) {
                List<SequenceTrack> merged = new ArrayList<SequenceTrack>();

                // Each track is merged into the first already-kept track with identical variants,
                // or else kept as is. A merged track is moved to the end of the list.
                for (SequenceTrack toMerge : tracksForParentAnnotation) {
                    boolean didMerge = false;
                    for (SequenceTrack current : merged) {
                        if (mergeTracks(current, toMerge)) {
                            // The list changes during its own iteration, but the loop breaks
                            // straight after, so iteration does not continue over the changed
                            // list.
                            merged.remove(current);
                            merged.add(current);
                            didMerge = true;
                            break;
                        }
                    }
                    if (!didMerge) {
                        merged.add(toMerge);
                    }
                }
                tracksForParentAnnotation = merged;
            }
            results.addAll(tracksForParentAnnotation);
        }
        return results;
    }

    private static boolean isCdsOrCoding(SequenceAnnotation anno) {
        // CDS annotations and CDR/FR regions are the only annotations that can set a codon phase.
        return "CDS".equals(anno.getType()) || AntibodyAnnotations.isCdrOrFr(anno);
    }

    /**
     * <p>
     * Determine the codon phase for the given annotation within a list of annotations.
     * The reference is the last CDS (or CDR/FR region) that starts at or before the annotation.
     * If there is none, the first CDS (or CDR/FR region) in the list is used.
     * When two candidates start at the same index, the CDS takes precedence.
     * </p>
     *
     * <p>
     * The offset is the annotation's start minus the reference start modulo 3, made non-negative,
     * corrected by the reference's codon start (if set) and finally taken modulo 3.
     * </p>
     *
     * @param annotations annotations within a single chain
     * @param disulfide annotation we are calculating the codon offset for.
     * @return The codon offset
     */
    private int codonPhase(List<SequenceAnnotation> annotations, SequenceAnnotation disulfide) {
        // Example: a reference starting at 10 and an annotation starting at 25 give 25 - (10 % 3)
        // = 24. A reference codon start of 2 adds (4 - 2) % 3 = 2, which gives 26 and a phase of
        // 2.
        SequenceAnnotation lowerBoundCds = null;
        for (SequenceAnnotation antibodyAnnotation : annotations) {
            if (isCdsOrCoding(antibodyAnnotation) && antibodyAnnotation.getInterval().getMinimumIndex() <= disulfide.getInterval().getMinimumIndex()) {
                if(lowerBoundCds == null
                        || lowerBoundCds.getInterval().getMinimumIndex() < antibodyAnnotation.getInterval().getMinimumIndex()
                        || (lowerBoundCds.getInterval().getMinimumIndex() == antibodyAnnotation.getInterval().getMinimumIndex() && antibodyAnnotation.getType().equals("CDS")))  // on equal start, CDS takes precedence
                {
                    lowerBoundCds = antibodyAnnotation;
                }
            }
        }
        // No coding annotation starts at or before this one, so the earliest coding annotation is
        // used instead.
        if(lowerBoundCds == null) {
            for (SequenceAnnotation antibodyAnnotation : annotations) {
                if (isCdsOrCoding(antibodyAnnotation)
                        && (lowerBoundCds == null
                            || lowerBoundCds.getInterval().getMinimumIndex() > antibodyAnnotation.getInterval().getMinimumIndex()
                            || (lowerBoundCds.getInterval().getMinimumIndex() == antibodyAnnotation.getInterval().getMinimumIndex() && antibodyAnnotation.getType().equals("CDS")))) {
                    lowerBoundCds = antibodyAnnotation;
                }
            }
        }
        if(lowerBoundCds != null) {
            int offset = disulfide.getInterval().getMinimumIndex() - (lowerBoundCds.getInterval().getMinimumIndex() % 3);
            // A negative value is only possible when the annotation starts before the reference.
            // Adding 3 keeps the final modulo non-negative.
            if(offset < 0) {
                offset = offset + 3;
            }

            int cdsCodonStart = lowerBoundCds.getCodonStart();
            // Codon start values below 1 are treated as unset and change nothing.
            if (cdsCodonStart >= 1) {
                offset += (4 - cdsCodonStart) % 3;
            }

            return offset % 3;
        } else {
            return 0;
        }
    }

    /**
     * Merged names keep the suffix of their first track, so this also recognises them. Any other
     * name throws.
     */
    private static boolean isDnaTrack(SequenceTrack track) {
        String name = track.getName();
        if (name.endsWith(" DNA")) {
            return true;
        } else if (name.endsWith(" AA")) {
            return false;
        }
        throw new IllegalStateException("name=" + name);
    }

    private static String trackBaseName(SequenceTrack track) {
        String name = track.getName();
        if (name.endsWith(" DNA")) {
            return name.substring(0, name.length() - " DNA".length());
        } else if (name.endsWith(" AA")) {
            return name.substring(0, name.length() - " AA".length());
        }
        throw new IllegalStateException("name=" + name);
    }

    private static String combinedTrackName(SequenceTrack track1, SequenceTrack track2) {
        // Example: "refA DNA" and "refB DNA" give "refA;refB DNA".
        return trackBaseName(track1) + ";" + trackBaseName(track2) + (isDnaTrack(track1) ? " DNA" : " AA");
    }

    private boolean mergeTracks(SequenceTrack track1, SequenceTrack track2) {
        // Only two tracks of the same kind, both DNA or both AA, can merge.
        if (isDnaTrack(track1) != isDnaTrack(track2)) {
            return false;
        }

        List<SequenceAnnotation> track1Annotations = track1.getSequenceAnnotations(ProgressListener.EMPTY);
        List<SequenceAnnotation> track2Annotations = track2.getSequenceAnnotations(ProgressListener.EMPTY);

        if (track1Annotations.size() != track2Annotations.size()) {
            return false;
        }
        // Annotations are compared pairwise by position, so identical variants in a different
        // order do not merge. New instances built from each annotation with the Gene qualifier
        // removed are compared, because the Gene value always differs between alignments.
        for (int i = 0; i < track1Annotations.size(); i++) {
            SequenceAnnotation track1Annotation = track1Annotations.get(i);
            SequenceAnnotation track2Annotation = track2Annotations.get(i);

            track1Annotation = new SequenceAnnotation(track1Annotation);
            track2Annotation = new SequenceAnnotation(track2Annotation);
            track1Annotation.removeQualifier(geneQualifierName);
            track2Annotation.removeQualifier(geneQualifierName);
            if (!track1Annotation.equals(track2Annotation)) {
                return false;
            }
        }

        String newTrackName = combinedTrackName(track1, track2);

        // Only after every pair matched are track1's name and Gene qualifiers rewritten. track2 is
        // then left out by the caller.
        track1.setName(newTrackName);
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation track1Annotation : track1Annotations) {
            track1Annotation = new SequenceAnnotation(track1Annotation);
            track1Annotation.setQualifier(geneQualifierName, newTrackName);
            newAnnotations.add(track1Annotation);
        }
        track1.setAnnotations(newAnnotations);

        return true;
    }

    private List<SequenceAnnotation> createVariantsForFrame(SequenceTranslator dnaToProteinTranslator, SequenceTranslator proteinTranslator, String geneName, String query, String database, int parentIndex, int codonStart, List<SequenceAnnotation> geneChildAnnotations, AnnotationStyle styleForQuery, boolean needsCodonBasedTrack) {
        assert query.length() == database.length();
        // Both sequences are upper-cased and U becomes T, so case and RNA letters never count as
        // differences.
        query = query.toUpperCase().replace('U', 'T');
        database = database.toUpperCase().replace('U', 'T');
        SequenceCharSequence querySequence = SequenceCharSequence.valueOf(query);
        SequenceCharSequence databaseSequence = SequenceCharSequence.valueOf(database);
        List<SequenceAnnotation> resultAnnotations = new ArrayList<SequenceAnnotation>();

        int relativeIndex = 0;
        int absoluteIndex = parentIndex;

        // The region-start flags are indexed by absolute position. Whenever a position flagged
        // here is reached, codon stepping restarts so codons align to region starts.
        final boolean[] codonIsInRegion = AnnotationFactory.regionStartFlags(geneChildAnnotations, styleForQuery);

        // A non-zero phase skips 3 - codonStart leading bases to reach the first whole codon. A
        // phase of 1 skips 2 bases, unless a region start is reached first.
        if (codonStart > 0) {
            int relevantBases = 3 - codonStart;
            assert relevantBases >= 0;
            for (int i = 0; i < relevantBases; i++) {
                relativeIndex++;
                absoluteIndex++;
                if (absoluteIndex < codonIsInRegion.length && codonIsInRegion[absoluteIndex]) {
                    break;
                }
            }
        }
        while (relativeIndex < query.length()) {
            String queryCodon = codonAt(querySequence, relativeIndex);
            String databaseCodon = codonAt(databaseSequence, relativeIndex);
            // Only codons with no gap on either side are reported here. Codons touching gaps are
            // left to findVariantsInRegion.
            if (!queryCodon.contains("-") && !databaseCodon.contains("-") && !queryCodon.equals(databaseCodon)) {
                HgvsFormatter.HgvsChange hgvsChange = HgvsFormatter.describeChange(dnaToProteinTranslator, proteinTranslator, database, query, relativeIndex, absoluteIndex, relativeIndex + 3, geneChildAnnotations, styleForQuery, false);
                SequenceAnnotation resultAnnotation = createVariantAnnotation(dnaToProteinTranslator, proteinTranslator, geneName, databaseCodon, queryCodon, absoluteIndex, true, hgvsChange, needsCodonBasedTrack);
                if (resultAnnotation != null) {
                    resultAnnotations.add(resultAnnotation);
                }
            }
            // A query codon that is all gaps inside the aligned part of the query is a deletion.
            // The whole gap run is skipped without advancing the absolute index, because the index
            // counts query bases only.
            if (relativeIndex >= querySequence.getLeadingGapsLength() &&
                    relativeIndex < querySequence.getTrailingGapsStartIndex() &&
                    queryCodon.equals("---")) {
                while (relativeIndex >= querySequence.getLeadingGapsLength() &&
                        relativeIndex < querySequence.getTrailingGapsStartIndex() &&
                        querySequence.isGap(relativeIndex)) {
                    relativeIndex++;
                }
                continue;
            }

            // Steps three query bases, jumping over interior gaps. Each base advances the absolute
            // index. The step stops early at a region start so the next codon begins there.
            for (int i = 0; i < 3; i++) {
                while (relativeIndex >= querySequence.getLeadingGapsLength() &&
                        relativeIndex < querySequence.getTrailingGapsStartIndex() &&
                        querySequence.isGap(relativeIndex)) {
                    relativeIndex++;
                }

                relativeIndex++;
                absoluteIndex++;

                if (absoluteIndex < codonIsInRegion.length && codonIsInRegion[absoluteIndex]) {
                    break;
                }
            }
        }
        return resultAnnotations;
    }

    private static String codonAt(SequenceCharSequence sequence, int index) {
        // Positions outside the sequence read as gaps, so a partial codon at either end contains
        // "-" and is never reported as a substitution.
        return "" + charOrGap(sequence, index) + charOrGap(sequence, index + 1) + charOrGap(sequence, index + 2);
    }

    private static char charOrGap(SequenceCharSequence sequence, int index) {
        if (index < 0 || index >= sequence.length()) {
            return '-';
        }
        return sequence.charAt(index);
    }

    private static int codonCountBetween(String query, int start, int end) {
        query = query.substring(start, end);
        // Returns the number of non-gap characters in [start, end) modulo 3, not a codon count.
        // For "AC-GT" over its full length this is 4 % 3 = 1.
        return query.replace("-", "").length() % 3;
    }

    private List<SequenceAnnotation> findVariantsInRegion(SequenceTranslator dnaToProteinTranslator, SequenceTranslator proteinTranslator, String geneName, String query, String database, int parentIndex, boolean neededinTheFuture, int queryCodonOffset, List<SequenceAnnotation> geneChildAnnotations, AnnotationStyle styleForQuery, boolean queryIsProtein, boolean needsCodonBasedTrack) {
        assert query.length() == database.length();
        query = query.toUpperCase().replace('U', 'T');
        database = database.toUpperCase().replace('U', 'T');
        List<SequenceAnnotation> resultAnnotations = new ArrayList<SequenceAnnotation>();

        int variantStart = -1;
        int variantAbsoluteIndex = -1;
        int relativeIndex = 0;
        int absoluteIndex = parentIndex;

        int codonMod = queryCodonOffset;
        // Leading columns that are gaps in both sequences are skipped. The absolute index advances
        // for them too.
        while (relativeIndex < query.length() && query.charAt(relativeIndex) == '-' && database.charAt(relativeIndex) == '-') {
            relativeIndex++;
            absoluteIndex++;
        }
        int minVariantStart = -1;
        // The loop runs one step past the end so that a variant reaching the last column is still
        // closed. At that step doesNotMatch is false.
        for (; relativeIndex <= query.length(); relativeIndex++) {
            // Columns before minVariantStart belong to a variant already reported, possibly one
            // widened to whole codons, so they are not counted again.
            boolean doesNotMatch = relativeIndex < query.length() && relativeIndex >= minVariantStart && query.charAt(relativeIndex) != database.charAt(relativeIndex);
            // In the HGVS pass, gap-free mismatches were already reported per codon by
            // createVariantsForFrame. Only columns with a gap can start a variant here.
            if (neededinTheFuture && doesNotMatch && query.charAt(relativeIndex) != '-' && database.charAt(relativeIndex) != '-') {
                doesNotMatch = false;
            }
            // A variant closes at the first matching column. For protein input it also closes at
            // any gap-free column, so each substituted residue is reported on its own and the next
            // one starts at this same column.
            if ((!doesNotMatch || (queryIsProtein && query.charAt(relativeIndex) != '-' && database.charAt(relativeIndex) != '-')) && variantStart >= 0) {
                int variantEnd = relativeIndex;
                // When the non-gap lengths of both sides agree modulo 3, the change keeps the
                // frame. The variant is then widened to whole codons: the start moves back
                // codonMod query bases, skipping query gaps, and the end moves forward until a
                // codon is complete.
                if (neededinTheFuture && codonCountBetween(database, variantStart, variantEnd) == codonCountBetween(query, variantStart, variantEnd)) {
                    for (int i = 0; i < codonMod; i++) {
                        variantAbsoluteIndex--;
                        variantStart--;
                        while (variantStart > 0 && query.charAt(variantStart) == '-') {
                            variantStart--;
                        }
                    }
                    // extend the variant end until a whole codon is covered
                    int frame = 0;
                    for (int i = variantStart; i < query.length() - 1 && (i < variantEnd || frame != 0); i++) {
                        if (i >= 0 && query.charAt(i) != '-') {
                            frame = (frame + 1) % 3;
                        }
                        if (i + 1 > variantEnd) {
                            variantEnd = i + 1;
                        }
                    }
                }
                if (variantStart >= 0) {
                    HgvsFormatter.HgvsChange hgvsChange = null;
                    if (neededinTheFuture || queryIsProtein) {
                        hgvsChange = HgvsFormatter.describeChange(dnaToProteinTranslator, proteinTranslator, database, query, variantStart, variantAbsoluteIndex, variantEnd, geneChildAnnotations, styleForQuery, queryIsProtein);
                    }
                    SequenceAnnotation resultAnnotation = createVariantAnnotation(dnaToProteinTranslator, proteinTranslator, geneName, database.substring(variantStart, variantEnd), query.substring(variantStart, variantEnd), variantAbsoluteIndex, neededinTheFuture, hgvsChange, needsCodonBasedTrack);
                    if (resultAnnotation != null) {
                        resultAnnotations.add(resultAnnotation);
                    }
                    variantStart = -1;
                    // Columns up to the reported end are blocked so a widened variant is not
                    // reported twice.
                    minVariantStart = variantEnd;
                }
            }

            if (doesNotMatch) {
                if (variantStart == -1) {
                    variantStart = relativeIndex;
                    variantAbsoluteIndex = absoluteIndex;
                }
            }

            // Only non-gap query bases advance the absolute position and the codon phase, so both
            // follow query coordinates.
            if (relativeIndex < query.length() && query.charAt(relativeIndex) != '-') {
                absoluteIndex++;
                codonMod = (codonMod + 1) % 3;
            }

        }
        return resultAnnotations;
    }

    private SequenceAnnotation createVariantAnnotation(SequenceTranslator dnaToProteinTranslator, SequenceTranslator proteinTranslator, String geneName, String database, String query, int parentIndex, boolean queryIsProtein, HgvsFormatter.HgvsChange hgvsChange, boolean needsCodonBasedTrack) {
        // Gap presence is noted before the gaps are stripped. An indel whose translations come out
        // equal is therefore still reported.
        boolean hasGap = database.contains("-") || query.contains("-");
        database = database.replace("-", "");
        if("CCCGAGGACACG".equals(database)) {
            int i = 0;
        }
        query = query.replace("-", "");
        int resultLocationSize = query.length();
        String toName = database;
        String databaseAAName = "";
        String queryAAName = "";
        boolean databaseIsProtein = proteinTranslator == null;
        // This branch runs when the caller asks for amino-acid output on nucleotide data. Shared
        // leading codons are dropped, then both sides are translated and shared leading and
        // trailing residues are trimmed. Each dropped codon or residue shifts the start by 3
        // (leading only) and shrinks the size by 3.
        if (queryIsProtein && !databaseIsProtein) {
            while (database.length() >= 3 && query.length() >= 3) {
                if (database.substring(0, 3).equals(query.substring(0, 3))) {
                    database = database.substring(3);
                    query = query.substring(3);
                    resultLocationSize -= 3;
                    parentIndex += 3;
                } else {
                    break;
                }
            }

            databaseAAName = dnaToProteinTranslator.translate(database, null, false);
            // The database side uses dnaToProteinTranslator and the query side uses
            // proteinTranslator.
            queryAAName = proteinTranslator.translate(query, null, false);
            while (databaseAAName.length() > 0 && queryAAName.length() > 0) {
                if (databaseAAName.charAt(0) == queryAAName.charAt(0)) {
                    databaseAAName = databaseAAName.substring(1);
                    queryAAName = queryAAName.substring(1);
                    parentIndex += 3;
                    resultLocationSize -= 3;
                } else {
                    break;
                }
            }
            while (databaseAAName.length() > 0 && queryAAName.length() > 0) {
                if (databaseAAName.charAt(databaseAAName.length() - 1) == queryAAName.charAt(queryAAName.length() - 1)) {
                    databaseAAName = databaseAAName.substring(0, databaseAAName.length() - 1);
                    queryAAName = queryAAName.substring(0, queryAAName.length() - 1);
                    resultLocationSize -= 3;
                } else {
                    break;
                }
            }

            toName = databaseAAName;

            // A gap-free change whose translations are equal is synonymous, so no annotation is
            // made and the callers skip the null.
            if (!hasGap && databaseAAName.equals(queryAAName)) {
                return null;
            }
        }
        // The callers passed an index one below the annotation coordinates. Adding one back gives
        // a start so that, for example, index 9 with size 3 becomes the interval 10..12.
        parentIndex++;

        SequenceAnnotationInterval resultLocation = new SequenceAnnotationInterval(parentIndex, parentIndex + resultLocationSize - 1, SequenceAnnotationInterval.Direction.none);
        String mutationType = variantTypeName(databaseIsProtein || queryIsProtein);
        // In the amino-acid case, a length difference that is not a multiple of 3 is a frame
        // shift. Database "AC" against an empty query differs by 2. Such a variant gets no name
        // and no sequence qualifiers.
        boolean frameShift = queryIsProtein && Math.abs(query.length() - database.length()) % 3 != 0;
        if (frameShift) {
            toName = "";
        }

        SequenceAnnotation result = new SequenceAnnotation(toName, mutationType, resultLocation);
        result.addQualifier(geneQualifierName, geneName);
        if (!frameShift) {
            if (!queryIsProtein && !databaseIsProtein) {
                result.addQualifier("Query Nucleotides", query);
                result.addQualifier("Database Nucleotides", database);
            } else if (databaseIsProtein) {
                result.addQualifier("Query Amino Acid", query);
                result.addQualifier("Database Amino Acid", database);
            } else {
                result.addQualifier("Query Codon", query);
                if (!needsCodonBasedTrack) {
                    result.addQualifier("Database Codon", database);
                }
                result.addQualifier("Query Amino Acid", queryAAName);
                result.addQualifier("Database Amino Acid", databaseAAName);
            }
        }

        if (hgvsChange != null) {
            result.addQualifier(hgvsChange.style.getAnnotationType(), hgvsChange.name);
            result.addQualifier("AA HGVS", hgvsChange.toString());
        }

        // In the amino-acid case the variant type is judged on the trimmed residues, not on the
        // bases.
        if (queryIsProtein && !databaseIsProtein) {
            query = queryAAName;
            database = databaseAAName;
        }
        String variantType;
        // Examples: database "K" with an empty query is a Deletion. "KR" against "E" is Deletion
        // and Substitution. Equal lengths give Substitution.
        if (query.isEmpty()) {
            variantType = "Deletion";
        } else if (database.isEmpty()) {
            variantType = "Insertion";
        } else if (query.length() < database.length()) {
            variantType = "Deletion and Substitution";
        } else if (database.length() < query.length()) {
            variantType = "Insertion and Substitution";
        } else {
            variantType = "Substitution";
        }
        if (queryIsProtein && frameShift) {
            variantType = "Frame Shift";
        }
        result.addQualifier("Variant Type", variantType);
        return result;
    }

    static String variantTypeName(boolean queryIsProtein) {
        return queryIsProtein ? aaVariantLabel : dnaVariantLabel;
    }

    public void annotateGeneVariants(List<SequenceAnnotation> resultAnnotations, List<SequenceTrack> newTracks, boolean codonsOnly) {
        if (!enabled) {
            return;
        }
        // Only gene and template-region annotations can cover positions. Other region annotations,
        // such as CDR or FR names, are counted but cover nothing.
        Predicate<SequenceAnnotation> isGeneOrRegion = anno -> anno.getType().equalsIgnoreCase("gene") || AntibodyAnnotations.isTemplateRegion(anno);
        List<SequenceAnnotation> geneAnnotations = resultAnnotations.stream().filter(isGeneOrRegion).collect(Collectors.toList());
        for (SequenceAnnotation annotation : resultAnnotations) {
            if (!isRegionAnnotation(annotation)) {
                continue;
            }
            // The DNA count is added first, and only when not codon-only. The AA count is always
            // computed.
            if(!codonsOnly) {
                addMismatchQualifier(annotation, newTracks, geneAnnotations, false, codonsOnly);
            }
            addMismatchQualifier(annotation, newTracks, geneAnnotations, true, codonsOnly);
        }
    }

    public static boolean isRegionAnnotation(SequenceAnnotation annotation) {
        if (annotation.getType().equalsIgnoreCase("gene")) {
            return true;
        }
        if (AntibodyAnnotations.isTemplateRegion(annotation)) {
            return true;
        }
        String name = annotation.getName();
        // Regions named as CDR/FR or V(D)J regions count as regions as well as gene and
        // template-region annotations.
        if (cdrAndFrameworkNames().contains(name)) {
            return true;
        }
        if (vdjRegionNames(true).contains(name)) {
            return true;
        }
        if (vdjRegionNames(false).contains(name)) {
            return true;
        }
        return false;
    }

    public static List<String> cdrAndFrameworkNames() {
        return Arrays.asList("FR1", "FR2", "FR3", "FR4", "CDR1", "CDR2", "CDR3");
    }

    /**
     * The flag picks the name pair: VDJ names when true, VJ names when false.
     */
    public static List<String> vdjRegionNames(boolean isVhChain) {
        if(isVhChain) {
            return Arrays.asList("VDJ-REGION", "VDJC-REGION");
        } else {
            return Arrays.asList("VJ-REGION", "VJC-REGION");
        }
    }

    private void addMismatchQualifier(SequenceAnnotation result, List<SequenceTrack> tracks, List<SequenceAnnotation> geneAnnotations, boolean calculateAminoAcidMutations, boolean codonOnly) {
        Set<String> processedChains = new HashSet<String>();
        // Only single-interval regions get counts.
        if (result.getNumberOfIntervals() != 1) {
            return;
        }
        SequenceAnnotationInterval interval = result.getInterval();
        Set<Integer> coveredIndexes = new LinkedHashSet<Integer>();

        int mutationCount = 0;

        boolean touchesGene = false;

        // Positions of the region that fall inside any gene or template annotation are marked
        // covered. A region that touches none of them gets no qualifier at all.
        for (SequenceAnnotation geneAnnotation : geneAnnotations) {
            for (SequenceAnnotationInterval geneAnnotationInterval : geneAnnotation.getIntervals()) {
                if (geneAnnotationInterval.intersectsWith(interval)) {
                    touchesGene = true;
                }
                markCoveredPositions(interval, coveredIndexes, geneAnnotationInterval);
            }
        }
        if (!touchesGene) {
            return;
        }

        String currentChainName = result.getQualifierValue("Chain Name");

        List<String> mhcAaChanges = new ArrayList<String>();

        for (SequenceTrack track : tracks) {

            // A track is used only when its AA-variant content matches the kind being counted, it
            // has the same chain name as the region, and it is the first track seen for its Chain
            // and Region pair.
            if (track.getSequenceAnnotationTypes().contains(aaVariantLabel) != calculateAminoAcidMutations) {
                continue;
            }
            if(!track.getQualifierValue("Chain Name").equals(currentChainName)) {
                continue;
            }
            if (!processedChains.add(track.getQualifierValue("Chain") + " " + track.getQualifierValue("Region"))) {
                continue;
            }
            for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                int length = 0;
                int intersectionLength = 0;
                boolean intersects = false;
                for (SequenceAnnotationInterval mutationInterval : annotation.getIntervals()) {
                    markCoveredPositions(interval, coveredIndexes, mutationInterval);
                    length += mutationInterval.getLength();
                    Interval intersection = interval.asInterval().getIntersectionWith(mutationInterval.asInterval());
                    if (intersection != null) {
                        intersects = true;
                        intersectionLength += intersection.getLength();
                    }
                }
                // Every variant overlapping the region adds its overlap length. For AA counts that
                // are not codon-only, the overlap is divided by 3.
                if (intersects) {
                    String aaDescription = annotation.getQualifierValue("AA HGVS");
                    if (!aaDescription.isEmpty()) {
                        if(calculateAminoAcidMutations) {
                            mhcAaChanges.add(aaDescription);
                        }
                    }
                    int modifier = intersectionLength;
                    if (calculateAminoAcidMutations && !codonOnly) {
                        modifier /= 3;
                    }
                    //never count less than the number of amino acid changes
                    if (intersectionLength == length) {
                        modifier = Math.max(modifier, annotation.getName().length());
                    }
                    mutationCount += modifier;
                }
            }
        }


        int notCovered;
        // Positions of the region covered by no gene annotation and no variant are added as well.
        // For AA counts they are grouped by codon from the region start: uncovered 4, 5 and 7 in
        // 1..9 fall in codons 1, 1 and 2, which counts 2.
        if (calculateAminoAcidMutations && !codonOnly) {
            int lastPosition = -1;
            notCovered = 0;
            for (int i = interval.getMinimumIndex(); i <= interval.getMaximumIndex(); i++) {
                if (coveredIndexes.contains(i)) {
                    continue;
                }
                int currentCodon = (i - interval.getMinimumIndex()) / 3;
                if (currentCodon != lastPosition) {
                    notCovered++;
                    lastPosition = currentCodon;
                }
            }
        } else {
            notCovered = interval.getLength() - coveredIndexes.size();
        }

        // The DNA count is written only when none of the codon-only, showMismatchCounts or
        // showCounts flags is set. The AA count is always written.
        boolean showOverallCount = !codonOnly && !showMismatchCounts && !showCounts;

        if (showOverallCount || calculateAminoAcidMutations) {
            result.addQualifier(mismatchLabel(calculateAminoAcidMutations, true, databaseType), "" + (mutationCount + notCovered));
        }


        if (!mhcAaChanges.isEmpty()) {
            // All HGVS strings of overlapping AA variants are stored in one qualifier, joined with
            // "; ".
            result.addQualifier("AA HGVS", StringUtilities.join("; ", mhcAaChanges));
        }
    }

    public static String addNoCoverageSuffix(String name) {
        // Names without a mismatch suffix give an empty string, not the unchanged name.
        if(!name.endsWith(germlineMismatchSuffix) && !name.endsWith(templateMismatchSuffix)) {
            return "";
        }
        return name + noCoverageSuffix;
    }


    private static final String aaSuffix = " AA";
    private static final String dnaSuffix = " DNA";
    private static final String germlineMismatchSuffix = " Germline Mismatches";
    private static final String templateMismatchSuffix = " Template Mismatches";
    private static final String noCoverageSuffix = " (or no coverage)";
    private static final String germlineNoCoverageSuffix = germlineMismatchSuffix + noCoverageSuffix;
    private static final String templateNoCoverageSuffix = templateMismatchSuffix + noCoverageSuffix;


    /**
     * Example: an AA label with the coverage suffix for a template database is "AA Template
     * Mismatches (or no coverage)". Every other database type uses the germline wording.
     */
    public static String mismatchLabel(boolean labelIsForProtein, boolean includeCoverageSuffix, NextgenBiologicsDatabase.DatabaseType databaseType) {
        String prefix = labelIsForProtein ? "AA" : "DNA";

        if(databaseType == NextgenBiologicsDatabase.DatabaseType.Template) {
            return prefix + (includeCoverageSuffix ? templateNoCoverageSuffix : templateMismatchSuffix);
        }
        return prefix + (includeCoverageSuffix ? germlineNoCoverageSuffix : germlineMismatchSuffix);
    }

    public static String normalizeMismatchLabel(String originalLabel) {
        int germlineMismatchSuffixIndex = originalLabel.indexOf(germlineNoCoverageSuffix);
        int templateMismatchSuffixIndex = originalLabel.indexOf(templateNoCoverageSuffix);
        // The coverage suffix is stripped only when it is not at the very start of the label.
        if(germlineMismatchSuffixIndex > 0) {
            originalLabel = originalLabel.substring(0, germlineMismatchSuffixIndex) + germlineMismatchSuffix;
        } else if(templateMismatchSuffixIndex > 0) {
            originalLabel = originalLabel.substring(0, templateMismatchSuffixIndex) + templateMismatchSuffix;
        }
        String templatePrefix = "Template Region";
        // Example: "Template Region DNA Template Mismatches" becomes "Template Region DNA
        // Mismatches".
        return originalLabel.replace(templatePrefix + dnaSuffix + templateMismatchSuffix, templatePrefix + dnaSuffix + " Mismatches")
                .replace(templatePrefix + aaSuffix + templateMismatchSuffix, templatePrefix + aaSuffix + " Mismatches");

    }

    public static List<String> mismatchQualifierNames(boolean isMHC, NextgenBiologicsDatabase.DatabaseType databaseType, boolean showMismatchCounts, boolean showCounts) {
        List<String> results = new ArrayList<String>();
        // The DNA label is listed only when none of isMHC, showMismatchCounts or showCounts is
        // set. The AA label is always listed.
        boolean allAnnotations = !isMHC && !showMismatchCounts && !showCounts;
        if (allAnnotations) {
            results.add(mismatchLabel(false, true, databaseType));
        }
        results.add(mismatchLabel(true, true, databaseType));
        return results;
    }

    public static List<String> aaHgvsQualifierNames() {
        return Collections.singletonList("AA HGVS");
    }

    public static List<String> allQualifierNames(boolean isMHC, NextgenBiologicsDatabase.DatabaseType databaseType, boolean showMismatchCounts, boolean showCounts) {
        List<String> results = new ArrayList<String>();
        results.addAll(mismatchQualifierNames(isMHC, databaseType, showMismatchCounts, showCounts));
        results.addAll(aaHgvsQualifierNames());
        return results;
    }

    private void markCoveredPositions(SequenceAnnotationInterval resultInterval, Set<Integer> coveredIndexes, SequenceAnnotationInterval mutationInterval) {
        // Only mutation positions that fall inside the result interval are recorded, so the set
        // never holds positions outside the region.
        for (int j = mutationInterval.getMinimumIndex(); j <= mutationInterval.getMaximumIndex(); j++) {
            if (resultInterval.contains(j)) {
                coveredIndexes.add(j);
            }
        }
    }
}
