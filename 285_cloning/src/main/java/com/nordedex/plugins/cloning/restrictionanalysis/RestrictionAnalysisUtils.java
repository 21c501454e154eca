/*
 * Filters restriction enzymes against a list of cut sites and an optional position, turns the
 * enzymes that pass into one annotation per cut site, reads overhang lengths at each sequence end,
 * and helps report progress. filterEnzymes feeds buildFragmentAnnotations. The progress helpers
 * stand apart, and the only state they keep is each ProgressTicker's own count.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.RestrictionAnnotations;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RestrictionAnalysisUtils {

    /**
     * Returns the enzymes whose flag ends false after the cut sites are scanned; when filtering is
     * disabled, the input list itself is returned. Each enzyme is tested against every cut site in
     * the list, not only against its own sites.
     */
    public static List<RestrictionEnzyme> filterEnzymes(List<CutSite> cutSites, List<RestrictionEnzyme> enzymes, RestrictionAnalysisOptions.FilterOptions options, @Nullable Integer tolerance) {
        if(options.isFilterDisabled()) {
            return enzymes;
        }
        List<RestrictionEnzyme> results = new ArrayList<RestrictionEnzyme>();
        final boolean thisPositionOnly = options.isThisPositionOnly();
        final boolean exclude = options.isExclude();
        for (RestrictionEnzyme enzyme : enzymes) {
            // The flag starts at the exclude setting, so with no cut sites exclude mode returns no
            // enzymes and the other mode returns them all. Example: with exclude on, if the second
            // of two sites matches, the flag becomes false and the enzyme is kept.
            boolean included = exclude;
            for(CutSite cutSite : cutSites) {
                RestrictionInformation info = new RestrictionInformation(enzyme.n(), cutSite, enzyme.f());

                Interval cutInterval = info.getCutPosition().getInterval();
                // Cuts marked as shifted left are compared one position further left.
                if(info.isShiftedLeft()) {
                    cutInterval = cutInterval.offsetBy(-1);
                }

                // With no position set, matchesInterval is true at every site. Given at least one
                // cut site, exclude mode then keeps every enzyme, and the other mode drops all
                // enzymes when thisPositionOnly is on and keeps all when it is off.
                Interval positionInterval = options.getPosition() == null ? null : options.getPosition().getInterval();
                if (positionInterval != null && positionInterval.getLength() > 1) {
                    // Only positions longer than one are rebuilt from their min and inclusive max;
                    // single positions are used as given.
                    positionInterval = new Interval(positionInterval.getMin(), positionInterval.getMaxInclusive());
                }

                boolean matchesInterval = positionInterval == null || com.nordedex.utilities.interval.f.c(positionInterval, cutInterval, tolerance);

                if(exclude && matchesInterval) {
                    included = false;
                    break;
                }
                // Outside exclude mode, an enzyme is dropped as soon as any site's match result
                // equals thisPositionOnly, so with thisPositionOnly on, only enzymes with no
                // matching site remain.
                if(!exclude && matchesInterval == thisPositionOnly) {
                    included = true;
                    break;
                }
            }
            if(!included) {
                results.add(enzyme);
            }
        }
        return results;
    }

    /**
     * Extends the interval by one position at its end.
     */
    static Interval padInterval(Interval i) {
        return new Interval(i.getMin(), i.getMaxExclusive()+1);
    }

    /**
     * Shortens the interval by one position at its start.
     */
    static Interval trimInterval(Interval i) {
        return new Interval(i.getMin() + 1, i.getMaxExclusive());
    }

    static CompositeProgressListener createCompositeProgress(ProgressListener progress, List<? extends SequenceDocument> sequences) {
        // Each sequence gets a share of progress in proportion to its length plus one; for
        // example, lengths 0 and 99 give weights 1 and 100.
        double[] lengths = new double[sequences.size()];
        int i = 0;
        for (SequenceDocument document : sequences) {
            lengths[i++] = 1 + document.getSequenceLength(); // Add one to avoid track length of 0
        }
        return new CompositeProgressListener(progress, lengths);
    }

    public static List<NucleotideSequenceDocument> getSequenceDocuments(AnnotatedPluginDocument ... documents) throws DocumentOperationException {
        // Lists.transform returns a lazy view, so each element is cast to
        // NucleotideSequenceDocument when it is read, not up front.
        return Lists.transform(SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                (SequenceDocument input) -> (NucleotideSequenceDocument)input);
    }

    /**
     * Builds an annotation for every combination of a filtered enzyme annotation and a cut site.
     */
    public static List<SequenceAnnotation> buildFragmentAnnotations(List<RestrictionEnzyme> enzymes, List<CutSite> cutSites, RestrictionAnalysisOptions.FilterOptions options, @Nullable Integer tolerance) {
        // With n enzymes passing filterEnzymes and m cut sites, the result holds n times m copies,
        // each gaining one cut site's interval; an empty cut site list yields an empty result.
        List<SequenceAnnotation> restrictionAnnotations = RestrictionAnnotations.createAnnotations(filterEnzymes(cutSites, enzymes, options, tolerance));

        List<SequenceAnnotation> toReturn = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : restrictionAnnotations) {
            for(CutSite c : cutSites) {
                SequenceAnnotation a = new SequenceAnnotation(annotation);
                a.addInterval(c.getAnnotationInterval());
                toReturn.add(a);
            }
        }

        return toReturn;
    }

    /**
     * @returns int[] {maxOverhangLeft, maxOverhangRight}
     */
    public static int[] getOverhangLengths(SequenceDocument sequence) {
        int seqLength = sequence.getSequenceLength();
        int maxOh0 = 0;
        int maxOhLast = 0;
        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence, "overhang", false);
        for(SequenceAnnotation overhang : overhangs) {
            List<SequenceAnnotationInterval> overhangIntervals = overhang.getIntervals();
            for(SequenceAnnotationInterval interval : overhangIntervals) {
                // Indices are 1-based. An interval starting at 1 touches the left end, one ending
                // at the sequence length touches the right end, and one spanning the whole
                // sequence counts for both. An end with no overhang reports 0.
                if(interval.getMinimumIndex() == 1) {
                    maxOh0 = Math.max(interval.getLength(), maxOh0);
                }
                if(interval.getMaximumIndex() == seqLength) {
                    maxOhLast = Math.max(interval.getLength(), maxOhLast) ;
                }
            }
        }
        return new int[] {maxOh0, maxOhLast};
    }

    static class ProgressTicker {
        private final ProgressListener listener;
        private final int total;
        private int completed = 0;

        public ProgressTicker(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        public void tick() throws DocumentOperationException.Canceled {
            completed++;
            // For example, with total 4 the third tick reports 0.75; a true return from
            // setProgress is raised as Canceled.
            if(listener.setProgress((double) completed/total)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }
}
