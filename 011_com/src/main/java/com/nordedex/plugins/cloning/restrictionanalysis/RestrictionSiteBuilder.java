/*
 * Builds restriction-site annotations from pattern matches. Enzymes whose cut range at any match
 * overlaps an excluded region are dropped, the rest are grouped by recognition information into
 * one named annotation per pattern, and each group annotation is then copied once per match with
 * that match's interval added. Helpers also weight composite progress by sequence length, cast
 * annotated documents to nucleotide sequences, and count steps, throwing Canceled when the
 * listener returns true.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.range.BaseRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class RestrictionSiteBuilder {
    /**
     * Returns a list of enzyme objects to create an annotation of.
     *
     * Currently this takes in a list of all the matches, and returns the subset of the supplied list of enzymes
     * none of whose matches cut within excludedRegions.
     *
     * @return a subset of enzymes to create annotations from.
     */
    static List<RestrictionEnzyme> excludeCuttingEnzymes(List<PatternMatch> allMatches,
                                                 List<RestrictionEnzyme> candidateEnzymes,
                                                 List<BaseRange> excludedRegions) {
        // With no excluded regions, the candidate list itself is returned, not a new list.
        if(excludedRegions.isEmpty()) {
            return candidateEnzymes;
        }

        List<RestrictionEnzyme> allowed = new ArrayList<RestrictionEnzyme>();
        for(RestrictionEnzyme enzyme : candidateEnzymes) {
            boolean canCut = false;
            for(PatternMatch match : allMatches) {
                // Every match in allMatches is tested for every enzyme, so the work is enzymes ×
                // matches × regions. The site is built only to find where this enzyme would cut at
                // that match.
                RestrictionSite site = new RestrictionSite(enzyme.recognitionInformation(), match, enzyme.getName());
                BaseRange range = site.getCutRange();
                for(BaseRange r : excludedRegions) {
                    if(range.overlaps(r)){
                        canCut = true;
                        break;
                    }
                }
                // One overlapping cut is enough to reject the enzyme, so the match loop stops
                // early as well.
                if(canCut) {
                    break;
                }
            }
            if(!canCut){
                allowed.add(enzyme);
            }
        }
        return allowed;
    }

    static CompositeProgressListener createCompositeProgress(ProgressListener progressListener, List<? extends SequenceDocument> documents) {
        double[] weights = new double[documents.size()];
        int i=0;
        for(SequenceDocument document : documents) {
            //add 1 so that empty sequences still get a non-zero weight.
            weights[i++] = 1 + document.getSequenceLength();
        }
        return new CompositeProgressListener(progressListener, weights);
    }

    static List<NucleotideSequenceDocument> toNucleotideDocuments(AnnotatedPluginDocument... annotatedDocuments) {
        List<NucleotideSequenceDocument> nucleotideSequenceDocuments = new ArrayList<NucleotideSequenceDocument>();
        for(AnnotatedPluginDocument annotated: annotatedDocuments) {
            // A document that is not a nucleotide sequence makes this cast throw
            // ClassCastException.
            nucleotideSequenceDocuments.add(((NucleotideSequenceDocument) annotated.getDocumentOrNull()));
        }
        return nucleotideSequenceDocuments;
    }

    /**
     * Reports completed/total to the listener. Build it with the number of steps and call advance
     * once per finished step; after 3 of 4 steps it reports 0.75.
     */
    static class ProgressCounter {
        private final ProgressListener listener;
        private final int total;
        private int completed = 0;

        public ProgressCounter(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        public void advance() throws DocumentOperationException.Canceled {
            // Incrementing before reporting means the first call reports 1/total and the last
            // reports 1.0. A total of zero gives Infinity, because the division is done in double.
            completed++;
            // A true return from setProgress is turned into a Canceled exception. The step is
            // still counted before it is thrown.
            if(listener.setProgress((double) completed/total)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    static List<SequenceAnnotation> createAnnotations(List<RestrictionEnzyme> patternEnzymes,
                                                      List<PatternMatch> matches,
                                                      List<BaseRange> excludedRegions) {
        // Filtering happens before grouping, so a rejected enzyme never appears in a group name.
        // The grouped annotations carry a name and qualifier but no interval yet.
        List<SequenceAnnotation> grouped = groupEnzymesByPattern(excludeCuttingEnzymes(matches, patternEnzymes, excludedRegions));

        List<SequenceAnnotation> found = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation blank : grouped) {
            for(PatternMatch match : matches) {
                // A copy is made per match so each result holds one interval. Every group is
                // paired with every match, so 2 patterns and 3 matches give 6 annotations.
                SequenceAnnotation an = new SequenceAnnotation(blank);
                an.addInterval(match.toAnnotationInterval());
                found.add(an);
            }
        }
        return found;
    }

    static List<SequenceAnnotation> groupEnzymesByPattern(List<RestrictionEnzyme> enzymes) {
        // Grouping depends on RecognitionInformation equality and hashing. HashMap iteration
        // leaves the order of the returned groups undefined.
        Map<RecognitionInformation, List<RestrictionEnzyme>> patternEnzymes = new HashMap<RecognitionInformation, List<RestrictionEnzyme>>();
        List<SequenceAnnotation> groups = new LinkedList<SequenceAnnotation>();

        for(RestrictionEnzyme enzyme : enzymes) {
            RecognitionInformation recognitionInformation = enzyme.recognitionInformation();
            List<RestrictionEnzyme> enzymesForPattern = patternEnzymes.get(recognitionInformation);
            if(enzymesForPattern == null) {
                enzymesForPattern = new LinkedList<RestrictionEnzyme>();
                patternEnzymes.put(recognitionInformation, enzymesForPattern);
            }
            enzymesForPattern.add(enzyme);
        }
        for(Map.Entry<RecognitionInformation, List<RestrictionEnzyme>> entry : patternEnzymes.entrySet()) {
            StringBuilder name = new StringBuilder();
            RecognitionInformation key = entry.getKey();
            // Enzymes sharing a pattern are joined in input order, e.g. "A, B", into one
            // annotation name.
            for(RestrictionEnzyme name1 : entry.getValue()) {
                if(name.length() > 0) {
                    name.append(", ");
                }
                name.append(name1.getName());
            }
            // The recognition pattern is kept as a qualifier in REBASE descriptor form, since the
            // name lists only enzymes.
            SequenceAnnotation annotation = new SequenceAnnotation(name.toString(), "restriction site");
            annotation.addQualifier("Recognition pattern",
                    key.toRebaseDescriptor());
            groups.add(annotation);
        }
        return groups;
    }
}
