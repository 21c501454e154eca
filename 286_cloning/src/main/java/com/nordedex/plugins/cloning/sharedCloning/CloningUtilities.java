/*
 * Static helpers for cloning. They find restriction sites on a sequence within an optional
 * cut-position window, pick the overhang site on a primer annotation, build nucleotide selection
 * intervals, and test interval lists for overlap. findCloningOverhang builds the primer's full
 * sequence, searches it with findRestrictionSites and narrows the hits with a caller's filter.
 * Circular sequences are read through a repeated copy of their residues so that intervals crossing
 * the origin can be extracted.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.CutCountRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.RestrictionSiteFinder;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.utilities.interval.CircularIntervals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;

public class CloningUtilities {

    /**
     * Returns null when the primer is null or no site passes the filter.
     */
    public static CloningOverhang findCloningOverhang(SequenceAnnotation primerWithOverhang, CloningSequenceWrapper cloningSequenceWrapper, RestrictionInformationFilter filter) {
        if(primerWithOverhang == null) {
            return null;
        }
        final Interval interval = primerWithOverhang.getInterval();
        // Residues are read from the search sequence, which is repeated when the sequence is
        // circular.
        CharSequence sequence = interval.getResidues(CloningUtilities.getSearchSequence(cloningSequenceWrapper.getSequenceDocument()), Integer.MAX_VALUE, true, SequenceUtilities.isRna(cloningSequenceWrapper.getSequenceDocument().getCharSequence()), false);
        String extension = primerWithOverhang.getQualifierValue("Extension");
        // The primer is the Extension qualifier text prepended to the residues the annotation
        // covers.
        DefaultNucleotideSequence primer = new DefaultNucleotideSequence("Primer", extension + sequence);
        // Leftward primers are reverse-complemented so the primer reads in its own direction
        // before sites are searched.
        if (interval.getDirection().isDirectedLeft()) {
            primer = (DefaultNucleotideSequence)SequenceExtractionUtilities.reverseComplement(primer);
        }
        ArrayList<RestrictionInformation> restrictionSitesContained = findRestrictionSites(DocumentUtilities.createAnnotatedPluginDocument(primer), cloningSequenceWrapper.getEnzymes());
        List<RestrictionInformation> valid = new ArrayList<RestrictionInformation>();
        for(RestrictionInformation info : restrictionSitesContained) {
            if(filter.accepts(info)) {
                valid.add(info);
            }
        }
        // Sorts by cut position, highest first, so valid.get(0) below is the site cutting furthest
        // along: with cuts at 4 and 12, the site at 12 is used.
        Collections.sort(valid, (o1, o2) -> o2.getCutSite().getPosition() - o1.getCutSite().getPosition());
        if(valid.isEmpty()) {
            return null;
        }
        if(valid.size() > 1) {
        }
        CloningOverhang cloningOverhang = new CloningOverhang(cloningSequenceWrapper, valid.get(0), primer.getCharSequence());
        return cloningOverhang;
    }

    public static ArrayList<RestrictionInformation> findRestrictionSites(AnnotatedPluginDocument sequence, List<RestrictionEnzyme> enzymes) {
        return findRestrictionSites(sequence, enzymes, null);
    }

    public static ArrayList<RestrictionInformation> findRestrictionSites(AnnotatedPluginDocument sequence, List<RestrictionEnzyme> enzymes, @Nullable CutCountRange cutCountRange) {
        return findRestrictionSites((SequenceDocument) sequence.getDocumentOrThrow(IllegalStateException.class), enzymes, cutCountRange);
    }

    public static ArrayList<RestrictionInformation> findRestrictionSites(SequenceDocument sequence, List<RestrictionEnzyme> enzymes, @Nullable CutCountRange cutCountRange) {
        // An empty enzyme list returns an empty list without searching.
        if (enzymes.isEmpty()) {
            return new ArrayList<RestrictionInformation>();
        }
        EnzymeSet enzymeSet = new EnzymeSet("Enzymes", enzymes);
        CutCountRange acceptedFragmentLengths = new CutCountRange(1, Integer.MAX_VALUE);
        // With no cut range the target type is NONE; with one it is IN_OUT, restricted to that
        // range.
        RestrictionAnalysisOptions.TargetOptions targetOptions = new RestrictionAnalysisOptions.TargetOptions(cutCountRange == null ? RestrictionAnalysisOptions.TargetType.NONE : RestrictionAnalysisOptions.TargetType.IN_OUT, cutCountRange);
        // Null for linear sequences; for circular ones the length lets the containment check wrap
        // around the origin.
        Integer circularWrap = null;
        if(sequence.isCircular()) {
            circularWrap = sequence.getSequenceLength();
        }
        // The per-key sets of the returned map are flattened below into one list.
        Collection<Set<RestrictionInformation>> restrictionInformation = RestrictionSiteFinder.findSites(sequence, enzymeSet, acceptedFragmentLengths, targetOptions, false, true).values();
        ArrayList<RestrictionInformation> copy = new ArrayList<RestrictionInformation>();
        if (restrictionInformation.size() > 0) {
            for (Set<RestrictionInformation> restrictionInfo : restrictionInformation) {
                for (RestrictionInformation r : restrictionInfo) {
                    // With a range, a site is kept only if its cut interval lies inside the range
                    // interval, wrapping on circular sequences.
                    if(cutCountRange != null) {
                        if(!CircularIntervals.contains(cutCountRange.getInterval(), r.getCutSite().getInterval(), circularWrap)) {
                            continue;
                        }
                    }
                    copy.add(r);
                }
            }
        }
        // Sorted by RestrictionInformation's natural ordering.
        Collections.sort(copy);
        return copy;
    }

    public static SequenceSelection.SelectionInterval createSelectionInterval(int sequenceNumber, int from, int to) {
        // Every interval built here targets a nucleotide sequence of document type Sequence.
        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(sequenceNumber, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelection.SelectionInterval(sequenceIndex, from, to);
    }

    public static SequenceSelection.SelectionInterval createSelectionInterval(int sequenceNumber, Interval interval) {
        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(sequenceNumber, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelection.SelectionInterval(sequenceIndex, interval);
    }

    /**
     * Checks pairwise for overlaps when any interval wraps around (from > to); otherwise merges the intervals.
     */
    public static boolean hasOverlappingIntervals(List<Interval> intervals) {
        // Zero or one interval returns false.
        if (intervals.size() <= 1) {
            return false;
        }

        if (intervals.stream().anyMatch(interval -> interval.getFrom() > interval.getToExclusive())) {
            for (int i = 0; i < intervals.size(); i++) {

                for (int j = i + 1; j < intervals.size(); j++) {

                    if (intervalsOverlap(intervals.get(i), intervals.get(j))) {
                        return true;
                    }
                }

            }
            return false;
        }

        // Merging yields fewer intervals than were given whenever two combine: [0,5) and [3,8)
        // merge into one, and 1 < 2 returns true.
        return Interval.merge(intervals).size() < intervals.size();
    }

    private static boolean intervalsOverlap(Interval x, Interval y) {
        // An interval whose from exceeds its exclusive end wraps around the origin.
        boolean reversedX = x.getFrom() > x.getToExclusive();
        boolean reversedY = y.getFrom() > y.getToExclusive();

        // Two wrapping intervals both contain the origin, so they overlap.
        if (reversedX && reversedY) {
            return true;
        } else if (!reversedX && !reversedY) {
            // The comparisons are inclusive, so touching ends count: [0,5) and [5,9) give 0<=9 and
            // 5<=5, which is true.
            return (x.getFrom() <= y.getToExclusive() && y.getFrom() <= x.getToExclusive());
        } else {

            // min is the non-wrapping interval and max the wrapping one. They overlap if min
            // starts at or before max's end, or ends at or after max's start: for max 90 to 10 and
            // min [5,20), 5<=10 gives true.
            Interval min = reversedX ? y: x;
            Interval max = reversedX ? x: y;

            return min.getFrom() <= max.getToExclusive() || min.getToExclusive() >= max.getFrom();
        }
    }

    public static CharSequence getSearchSequence(SequenceDocument doc) {
        if(doc.isCircular()) {
            // Circular residues are repeated with a count of 3, so reads that run past either end
            // of the sequence stay in range.
            return CharSequenceUtilities.repeatedCharSequence(doc.getCharSequence(), 3);
        }
        return doc.getCharSequence();
    }
}
