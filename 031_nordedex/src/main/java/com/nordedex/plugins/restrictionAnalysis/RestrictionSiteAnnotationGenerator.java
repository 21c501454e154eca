/*
 * Finds restriction sites for a chosen enzyme set and turns them into sequence annotations.
 * generateAnnotations expands the selected documents into sequences (alignments give each member
 * sequence), scans each nucleotide sequence with findSites, and returns one annotation list per
 * sequence in that order. Progress is split by sequence length. findSites runs each distinct
 * pattern through RestrictionAnalysisUtilities.findMatches and calls createAnnotations, which
 * gives one annotation to each group of enzymes that share recognition information. If no sequence
 * gets any new annotation, the run fails with a message built from the options.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.restrictionAnalysis.options.RestrictionSiteFinderOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RestrictionSiteAnnotationGenerator extends SequenceAnnotationGenerator {
    private final GeneiousActionOptions actionOptions;

    public RestrictionSiteAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return null;
    }

    /**
     * A fresh default options object is returned each time; the documents and selection are not
     * consulted.
     */
    public Options getOptions(final AnnotatedPluginDocument[] annotatedPluginDocuments, final SelectionRange selectionRange) throws DocumentOperationException {
        return new RestrictionSiteFinderOptions();
    }

    public List generateAnnotations(final AnnotatedPluginDocument[] annotatedPluginDocuments,
                                    final SelectionRange selectionRange,
                                    final ProgressListener progressListener,
                                    final Options options) throws DocumentOperationException {
        // The cast throws ClassCastException if the options did not come from getOptions.
        RestrictionSiteFinderOptions opts = (RestrictionSiteFinderOptions)options;
        List sequences = new LinkedList();
        // Documents that are neither alignments nor sequences are skipped, so positions in the
        // result follow the expanded sequence list, not the input document array.
        for(AnnotatedPluginDocument apd : annotatedPluginDocuments) {
            PluginDocument pd = apd.getDocument();
            if(pd instanceof SequenceAlignmentDocument) {
                sequences.addAll( ( (SequenceAlignmentDocument)pd).getSequences());
            } else if(pd instanceof SequenceDocument) {
                sequences.add( (SequenceDocument)pd);
            }
        }
        List result = new LinkedList();
        // Weights are sequence lengths, so sequences of 1000 and 3000 residues get 25% and 75% of
        // the overall progress.
        double [] progressWeights = new double [sequences.size()];
        int i = 0;
        for(SequenceDocument doc : (List<SequenceDocument>)sequences) {
            progressWeights[i++] = doc.getSequenceString().length();
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, progressWeights);
        boolean added = false;
        int minimumMatch = opts.getMinimumMatches();
        int maximumMatch = opts.getMaximumMatches();
        EnzymeSet enzymes = opts.getEnzymeSet();
        int numEnzymesToSearchFor = enzymes.size();
        boolean alreadyHasRestrictionSites = false;
        for(SequenceDocument doc : (List<SequenceDocument>)sequences) {
            // Every sequence begins a subtask, non-nucleotide ones included, so subtasks stay in
            // step with the weights array.
            compositeProgressListener.beginSubtask();

            List annotations;
            if(!(doc instanceof NucleotideSequenceDocument)) {
                // An empty list is still added below, so each sequence keeps its own slot in the
                // result.
                annotations = Collections.emptyList();
            } else {
                NucleotideSequenceDocument nucleotideDoc = (NucleotideSequenceDocument)doc;

                // The non-short-circuit | means hasRestrictionSites runs for every nucleotide
                // sequence.
                alreadyHasRestrictionSites = alreadyHasRestrictionSites | RestrictionAnalysisUtilities.hasRestrictionSites(nucleotideDoc);
                annotations = findSites(nucleotideDoc, enzymes, minimumMatch, maximumMatch, compositeProgressListener);
            }
            added = added | !annotations.isEmpty();
            result.add(annotations);
        }
        // Fails only when every sequence got an empty list; the message mentions existing
        // annotations when any scanned sequence already had restriction sites.
        if(!added) {
            String existingRestrictionSites = alreadyHasRestrictionSites ? "other than the ones already annotated " : "";
            String message;
            if(opts.isMatchCountLimited()) {
                // For example, 5 enzymes with limits 1 and 2 give "None of the 5 selected
                // candidate enzymes match between 1 and 2 times."
                message = "None of the " + numEnzymesToSearchFor + " selected candidate enzymes " + existingRestrictionSites +
                        "match between " + minimumMatch + " and " + maximumMatch + " times.";
            } else {
                message = "No restriction sites " + existingRestrictionSites +
                        "were found for the " + numEnzymesToSearchFor + " selected candidate enzymes.";
            }
            throw new DocumentOperationException(message);
        }
        return result;
    }

    /**
     * Groups the enzymes by RecognitionInformation using its equals and hashCode, so enzymes with
     * identical recognition data share one annotation named like "A, B" in input order. The
     * annotations come back in HashMap order with no intervals, and each carries the "Recognition
     * pattern" qualifier.
     */
    private List createAnnotations(List enzymes) {
        Map enzymesByRecognitionInformation = new HashMap();
        List annotations = new LinkedList();
        for(RestrictionEnzyme e : (List<RestrictionEnzyme>)enzymes) {
            RecognitionInformation pattern = e.getRecognitionInformation();
            List matchingEnzymes = (List)enzymesByRecognitionInformation.get(pattern);
            if(matchingEnzymes == null) {
                matchingEnzymes = new LinkedList();
                enzymesByRecognitionInformation.put(pattern, matchingEnzymes);
            }
            matchingEnzymes.add(e);
        } // at this point the map contains all the enzymes that recognize any particular sequence

        for(Map.Entry entry : (Set<Map.Entry>)enzymesByRecognitionInformation.entrySet()) {
            StringBuilder name = new StringBuilder();
            RecognitionInformation pattern = (RecognitionInformation)entry.getKey();
            for(RestrictionEnzyme enzyme : (List<RestrictionEnzyme>)entry.getValue()) {
                if(name.length() > 0) {
                    name.append(", ");
                }
                name.append(enzyme.getName());
            } // at this point the name contains the comma separated list of enzymes that will be included in the annotation name
            SequenceAnnotation annotation = new SequenceAnnotation(name.toString(),
                    "restriction site");
            annotation.addQualifier("Recognition pattern", pattern.getPatternString());
            annotations.add(annotation); // we don't add the location yet; the caller adds the match intervals.
        }

        return annotations;
    }

    /**
     * Returns only annotations not already on the document. Any non-null "isCircular" field value
     * makes the search circular. Progress reaches 1.0 after the last pattern.
     */
    public List findSites(final NucleotideSequenceDocument doc,
                               final EnzymeSet enzymes,
                               final int min,
                               final int max,
                               final ProgressListener progress) {
        final String seqString = doc.getSequenceString();
        // Copying the existing annotations into a set lets an annotation equal to one already
        // present be dropped, so running again does not add duplicates.
        Set existingAnnotations = new HashSet(doc.getSequenceAnnotations());
        List annotations = new LinkedList();
        // The HashSet removes duplicate patterns, so a pattern shared by several enzymes is
        // searched only once.
        Set patterns = new HashSet(enzymes.getRestrictionPatterns());
        final int totalNumPatterns = patterns.size();
        int i = 0;
        for(RestrictionPattern pattern : (Set<RestrictionPattern>)patterns) {
            List matches = RestrictionAnalysisUtilities.findMatches(pattern, seqString, doc.getFieldValue("isCircular") != null, min, max);
            if(!matches.isEmpty()) {
                // Only enzymes bound to this pattern are grouped, so every annotation here gets
                // the same match list.
                List siteAnnotations = createAnnotations(enzymes.getEnzymesForPattern(pattern));
                for(SequenceAnnotation annot : (List<SequenceAnnotation>)siteAnnotations) {
                    // Each annotation receives every match as its own interval, so N matches give
                    // one annotation with N intervals, not N annotations.
                    for(Match match : (List<Match>)matches) {
                        annot.addInterval(match.toAnnotationInterval());
                    }
                    if(!existingAnnotations.contains(annot)) {
                        annotations.add(annot);
                    }
                }
            }
            // Progress is the fraction of patterns done; with 4 patterns it goes 0.25, 0.5, 0.75,
            // 1.0. An empty set never reaches the division.
            progress.setProgress((double) ++i / totalNumPatterns);
        }
        return annotations;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The signature admits exactly one nucleotide sequence document, a minimum and maximum of
        // one.
        DocumentSelectionSignature signature = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1);
        return new DocumentSelectionSignature[] {signature};
    }
}
