/*
 * Adds a Find Restriction Sites action that annotates one nucleotide sequence with the sites of a
 * chosen enzyme set. getOptions wraps the selected documents in RestrictionSiteFinderOptions.
 * generateAnnotations reads the hit-count range, excluded regions and enzymes from those options,
 * checks memory, then calls findSiteAnnotations. That method searches each distinct recognition
 * pattern across the whole sequence, keeps patterns whose hit count falls in the range, and turns
 * the hits into annotations through RestrictionSiteUtils, advancing progress once per pattern.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.options.IntegerRange;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionSiteFinderOptions;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class RestrictionSiteAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Places the action in the cloning submenu and in the popup menu, marked as pro only.
     */
    private final GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions, new GeneiousActionOptions("Find Restriction Sites...", "Find restriction enzymes which cut this sequence a specified number of times", IconUtilities.getIcons("findRestriction16.png")).setInPopupMenu(true, 0.47).setProOnly(true));

    @Override
    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select one nucleotide sequence document to annotate restriction enzyme cut sites.";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean allowExpensiveOperations) throws DocumentOperationException {
        final List<NucleotideSequenceDocument> nucleotideDocuments = toNucleotideDocuments(annotatedDocuments);
        return new RestrictionSiteFinderOptions(nucleotideDocuments, selectionRange, allowExpensiveOperations);
    }

    private static List<NucleotideSequenceDocument> toNucleotideDocuments(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        List<NucleotideSequenceDocument> nucleotideDocuments = new ArrayList<NucleotideSequenceDocument>();
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            // The cast assumes each document is a NucleotideSequenceDocument, the type the
            // selection signature requests.
            nucleotideDocuments.add((NucleotideSequenceDocument) annotatedDocument.getDocument());
        }
        return nucleotideDocuments;
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        RestrictionSiteFinderOptions o = (RestrictionSiteFinderOptions) options;
        // Only the first document is used, since the selection signature asks for exactly one. The
        // result is wrapped as a single list, one list per input document.
        NucleotideSequenceDocument doc = (NucleotideSequenceDocument)annotatedDocuments[0].getDocument();
        return Collections.singletonList(generateSiteAnnotations(progressListener, doc, o.numberOfHits(), o.getExcludedRegions(), o.enzymes()));        
    }

    private List<SequenceAnnotation> generateSiteAnnotations(ProgressListener progressListener, NucleotideSequenceDocument document, IntegerRange range, List<IntegerRange> excludedRegions, EnzymeSet enzymeSet) throws DocumentOperationException.Canceled {
        // When the user chooses to abort at the memory warning, an empty list is returned instead
        // of an error.
        if(promptInsufficientMemory(document, enzymeSet, "generate restriction site annotations")) {
            return Collections.emptyList();
        }

        return findSiteAnnotations(document, enzymeSet, range, excludedRegions, progressListener);
    }

    /**
     * Accepts a single document and finds all Restriction Site annotations.
     * Will exclude annotations which cut in excluded regions or whose number of hits lies outside maxNumberOfHits
     */
    public List<SequenceAnnotation> findSiteAnnotations(NucleotideSequenceDocument doc, EnzymeSet enzymeSet, IntegerRange maxNumberOfHits, List<IntegerRange> excludedRegions, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        SequenceCharSequence sequence = doc.getCharSequence();

        // Annotations already on the sequence go into a set, so candidates that duplicate them can
        // be skipped.
        Set<SequenceAnnotation> existingAnnotations = new HashSet<SequenceAnnotation>(doc.getSequenceAnnotations());

        List<SequenceAnnotation> siteAnnotations = new LinkedList<SequenceAnnotation>();
        // Copying into a set means each distinct pattern is searched once, even when several
        // enzymes share it; the iteration order is that of the HashSet.
        Set<RestrictionPattern> patterns = new HashSet<RestrictionPattern>(enzymeSet.getPatterns());

        // Progress is counted in patterns, one step per loop pass, and a cancel request stops the
        // loop with DocumentOperationException.Canceled.
        RestrictionSiteUtils.ProgressTracker progress = new RestrictionSiteUtils.ProgressTracker(progressListener, patterns.size());


        for(RestrictionPattern pattern : patterns) {
            String patternName = pattern.toString();
            // The range 1 to Integer.MAX_VALUE covers the whole sequence, and the document's
            // circular flag is passed along to the search.
            List<PatternMatch> allHits = RestrictionSites.findMatches(pattern, sequence, doc.isCircular(), new IntegerRange(1, Integer.MAX_VALUE));
            List<RestrictionEnzyme> enzymesWithThisPattern = enzymeSet.getEnzymesForPattern(pattern);
            // A pattern with no hits still adds empty group annotations without intervals that
            // carry the enzyme names, whatever the hit-count range. Patterns with hits are
            // annotated only when the count lies inside the inclusive range, so with a range of 1
            // to 2 a pattern hitting 3 times adds nothing.
            if(allHits.isEmpty()) {
                //add an empty group with a name to indicate that we didn't find any annotations for this pattern
                siteAnnotations.addAll(RestrictionSiteUtils.groupByRecognition(enzymeSet.getEnzymesForPattern(pattern)));
            } else if(allHits.size() >= maxNumberOfHits.getMin() && allHits.size() <= maxNumberOfHits.getMax()){
                // Enzymes cutting in an excluded region are dropped first, and each remaining
                // recognition group gets one annotation per hit.
                List<SequenceAnnotation> annotationsForThisPattern =
                        RestrictionSiteUtils.createAnnotations(enzymesWithThisPattern, allHits, excludedRegions);

                for(SequenceAnnotation a : annotationsForThisPattern) {
                    // The copy is taken before the annotation group qualifier is added, so each
                    // candidate is checked against existing annotations both with and without that
                    // qualifier.
                    SequenceAnnotation multiIntervalAnnotation = new SequenceAnnotation(a);
                    a.addQualifier("annotation group", patternName);
                    if(!existingAnnotations.contains(a) && !existingAnnotations.contains(multiIntervalAnnotation)) {
                        siteAnnotations.add(a);
                    }
                }
            }
            progress.advance();
        }

        return siteAnnotations;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)};
    }



    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator";
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Find Restriction Sites";
    }

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        // The annotation type matches the "restriction site" type set in
        // RestrictionSiteUtils.groupByRecognition.
        SequenceAnnotationGroup saa = new SequenceAnnotationGroup("Restriction Site", new String[] {"restriction site"});
        return saa;
    }

    /**
     * Calculate how much memory is required for the basic restriction site operation
     * using the given number of enzymes on the given size array.
     * If inadequate, warn the user
     * @return true if the user wants to abort this operation
     */
    private boolean promptInsufficientMemory(SequenceDocument doc, EnzymeSet enzymes, String operationName) {
        // The estimate is sequence length times pattern count, computed as long so that large
        // products do not overflow int: 10,000 bases and 200 patterns give 2,000,000.
        long requiredMemory = (long) doc.getSequenceLength() * enzymes.getPatterns().size();
        return Utils.promptAboutInsufficientMemory(requiredMemory, operationName);
    }
}
