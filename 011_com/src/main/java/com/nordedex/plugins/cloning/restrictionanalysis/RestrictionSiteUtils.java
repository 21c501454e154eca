/*
 * Helpers shared by the restriction site code: filtering out enzymes whose cuts land in excluded
 * regions, grouping enzymes with identical recognition into one named annotation, expanding those
 * groups into one annotation per match, and reporting progress. createAnnotations runs filter,
 * group and expand in that order. groupByRecognition on its own supplies the empty annotations for
 * patterns without hits.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.IntegerRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class RestrictionSiteUtils {
    static List<RestrictionEnzyme> filterUnmatchedEnzymes(List<PatternMatch> matches, List<RestrictionEnzyme> enzymesWithPattern, List<IntegerRange> excludedRegions) {
        // With no excluded regions the input list itself is returned, not a copy.
        if(excludedRegions.isEmpty()) {
            return enzymesWithPattern;
        }

        List<RestrictionEnzyme> result = new ArrayList<RestrictionEnzyme>();
        for(RestrictionEnzyme enzyme : enzymesWithPattern) {
            boolean isExcluded = false;
            for(PatternMatch match : matches) {
                // Each match becomes a RestrictionSite only to get its cut range in 1-based
                // sequence coordinates. One intersecting region for one match is enough to drop
                // the enzyme, and both loops stop at that point.
                IntegerRange cutRange = new RestrictionSite(enzyme.recognitionInformation(), match, enzyme.getName()).cutRange();
                for(IntegerRange excluded : excludedRegions) {
                    if(cutRange.intersects(excluded)) {
                        isExcluded = true;
                        break;
                    }
                }
                if(isExcluded) {
                    break;
                }
            }
            if(!isExcluded) {
                result.add(enzyme);
            }
        }
        return result;
    }

    static CompositeProgressListener createCompositeProgress(ProgressListener progress, List<? extends SequenceDocument> sequences) {
        double[] fractions = new double[sequences.size()];
        int i = 0;
        for(SequenceDocument sequence : sequences) {
            // Each sequence is weighted by its length plus one, so an empty sequence still gets a
            // nonzero share: lengths 0 and 99 give weights 1 and 100.
            fractions[i++] = 1 + sequence.getSequenceLength();
        }
        return new CompositeProgressListener(progress, fractions);
    }

    static List<NucleotideSequenceDocument> toNucleotideDocuments(AnnotatedPluginDocument... annotatedDocuments) {
        List<NucleotideSequenceDocument> nucleotideDocuments = new ArrayList<NucleotideSequenceDocument>();
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            // Uses getDocumentOrNull, whereas the generator's own conversion uses getDocument.
            nucleotideDocuments.add((NucleotideSequenceDocument) annotatedDocument.getDocumentOrNull());
        }
        return nucleotideDocuments;
    }

    static class ProgressTracker {
        private final ProgressListener listener;
        private final int total;
        private int completed = 0;
        public ProgressTracker(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        public void advance() throws DocumentOperationException.Canceled {
            completed++;
            // Reports completed/total after each step, so 3 of 12 patterns gives 0.25. A true
            // return from setProgress means cancellation was requested and is turned into
            // Canceled.
            if(listener.setProgress((double) completed / total)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Removes the enzymes which cut in any of the excluded regions, and creates a
     * sequence annotation for each remaining group of enzymes and each match.
     *
     * @param enzymes            the enzymes to examine
     * @param matches            the matches of the enzymes' pattern
     * @param excludedCutRegions regions in which no enzyme may cut
     * @return A List of annotations for each (relevant) enzyme group and match
     */
    static List<SequenceAnnotation> createAnnotations(List<RestrictionEnzyme> enzymes, List<PatternMatch> matches, List<IntegerRange> excludedCutRegions) {
        // If there are excluded regions kill off all enzymes which cut in those regions for any of the matches found
        List<RestrictionEnzyme> filteredEnzymes = filterUnmatchedEnzymes(matches, enzymes, excludedCutRegions);
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        // Each group annotation has no intervals yet and serves as a template: it is copied once
        // per match, and each copy gets that match's 1-based interval. Two groups and three
        // matches therefore yield six annotations.
        List<SequenceAnnotation> toExpand = groupByRecognition(filteredEnzymes);
        for(SequenceAnnotation a : toExpand) {
            for(PatternMatch match : matches) {
                SequenceAnnotation multiIntervalAnnotation = new SequenceAnnotation(a);
                multiIntervalAnnotation.addInterval(match.toAnnotationInterval());
                result.add(multiIntervalAnnotation);
            }
        }
        return result;
    }
    
    /**
     * Group the given list of enzymes by their {@link RecognitionInformation}, and return one
     * annotation without intervals for each group
     */
    static List<SequenceAnnotation> groupByRecognition(List<RestrictionEnzyme> enzymes) {
        // Enzymes are keyed by RecognitionInformation, so enzymes with equal recognition share one
        // list, kept in input order.
        Map<RecognitionInformation, List<RestrictionEnzyme>> grouped = new HashMap<RecognitionInformation, List<RestrictionEnzyme>>();
        List<SequenceAnnotation> g = new LinkedList<SequenceAnnotation>();
        for(RestrictionEnzyme e : enzymes) {
            RecognitionInformation i = e.recognitionInformation();
            List<RestrictionEnzyme> similar = grouped.get(i);
            if(similar == null) {
                similar = new LinkedList<RestrictionEnzyme>();
                grouped.put(i, similar);
            }
            similar.add(e);
        }
        // Group order follows the HashMap. Names are joined with ", ", the separator
        // RestrictionSite splits on when an annotation has no recognition qualifier.
        for(Map.Entry<RecognitionInformation, List<RestrictionEnzyme>> e : grouped.entrySet()) {
            StringBuilder descriptions = new StringBuilder();
            RecognitionInformation recognition = e.getKey();
            for(RestrictionEnzyme v : e.getValue()) {
                if(descriptions.length() > 0) {
                    descriptions.append(", ");
                }
                descriptions.append(v.getName());
            }
            SequenceAnnotation a = new SequenceAnnotation(descriptions.toString(), "restriction site");
            // Stores the REBASE descriptor so that RestrictionSite can rebuild the recognition
            // from the annotation alone.
            a.addQualifier("Recognition pattern", recognition.toRebaseDescriptor());
            g.add(a);
        }
        return g;
    }
}
