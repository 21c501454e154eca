/*
 * Generates "restriction site" annotations for a single nucleotide sequence from a chosen enzyme
 * set and a range for the number of cuts. A size guard, sequence length times pattern count, can
 * stop the work before it starts. For each distinct pattern, matches come from EnzymeMatchFinder.
 * Patterns with no match give non-cutting annotations. Patterns whose match count falls within the
 * cut range give site annotations built under the match settings and tagged with the pattern name.
 * Annotations equal to, or the same site as, restriction-site annotations already on the sequence
 * are left out, unless filtering is turned off.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.operations.OperationSetup;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.CloningUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionSiteFinderOptions;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Sequence annotation generator which finds restriction sites
 */
public class RestrictionSiteAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Built once per generator and returned unchanged by getActionOptions; it places the action in
     * the cloning submenu and in the popup menu.
     */
    private final GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions("Find Restriction Sites...", "Find restriction enzymes which cut this sequence a specified number of times", IconUtilities.getIconsFromPrefix("scissors"))
            .setInPopupMenu(true, 0.1)
            .setProOnly(true));

    @Override
    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Finds restriction sites based on a list of candidate enzymes and a set of criteria you define such as number of cuts and where to cut. Finding cut sites in this way is often necessary before performing cloning operations such as Digest or Insert into Vector.<p/>After you have found some cut sites, click the Apply button then Save your sequence to enable their use in further analysis. After saving, the following useful viewers will also become available: Enzymes Table, Fragments Table and Virtual Gel.<p/>Custom enzyme lists can be created by clicking on the Advanced button and using the Save Selected Enzymes button.";
    }

    /**
     * The selection range and the compact flag reach only the options object.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange, boolean compactOptions) throws DocumentOperationException {
        return new RestrictionSiteFinderOptions(Arrays.asList(selectedDocuments),selectionRange, compactOptions);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new RestrictionSiteFinderOptions(Collections.<AnnotatedPluginDocument>emptyList(),null, false);
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documentList, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // Common setup runs first. Only documentList[0] is read, which matches the selection
        // signature of exactly one nucleotide sequence.
        OperationSetup.beforeOperation();
        RestrictionSiteFinderOptions options = (RestrictionSiteFinderOptions)_options;
        List<SequenceAnnotation> annotations = findSiteAnnotations(
                progressListener,
                (NucleotideSequenceDocument)documentList[0].getDocument(),
                options.getNumberOfCutsRange(),
                options.getMatchSettings(),
                options.getEnzymeSet()
        );
        // One list per input document, and there is always a single document.
        return Collections.singletonList(annotations);
    }

    private List<SequenceAnnotation> findSiteAnnotations(ProgressListener progress, final NucleotideSequenceDocument sequence, IntRange numberOfCutsRange, RestrictionAnalysisOptions.MatchSettings matchSettings, final EnzymeSet enzymes) throws DocumentOperationException.Canceled {

        // An operation judged too large returns no annotations rather than throwing.
        if (exceedsLimit(sequence, enzymes, "generate restriction site annotations")) {
            return Collections.emptyList();
        }

        return findRestrictionSites(sequence, enzymes, numberOfCutsRange, matchSettings, progress);
    }

    /**
     * Always filters out annotations already present on the sequence.
     */
    public static List<SequenceAnnotation> findRestrictionSites(final NucleotideSequenceDocument sequence, final EnzymeSet enzymes, IntRange numberOfCutsRange, RestrictionAnalysisOptions.MatchSettings matchSettings, ProgressListener progress) throws DocumentOperationException.Canceled {
        return findRestrictionSitesFiltered(sequence, enzymes, numberOfCutsRange, matchSettings, progress, true);
    }

    public static List<SequenceAnnotation> findRestrictionSitesFiltered(final NucleotideSequenceDocument sequence, final EnzymeSet enzymes, IntRange numberOfCutsRange, RestrictionAnalysisOptions.MatchSettings matchSettings, ProgressListener progress, boolean filterAnnotations) throws DocumentOperationException.Canceled {
        final CharSequence sequenceString = sequence.getCharSequence();

        List<SequenceAnnotation> oldRestrictionAnnotationsMarkedAsDNA = SequenceUtilities.getAnnotationsOfType(sequence, "restriction site", true);

        // With filterAnnotations false, both collections are empty and nothing already on the
        // sequence is excluded. Otherwise existing annotations are split into those with at least
        // one interval and those with none.
        Collection<SequenceAnnotation> oldMultiIntervalRestrictionAnnotationsMarkedAsDNA = filterAnnotations ? oldRestrictionAnnotationsMarkedAsDNA.stream().filter(sa -> sa.getNumberOfIntervals() >= 1).collect(Collectors.toSet()) : Collections.<SequenceAnnotation>emptySet();
        Collection<SequenceAnnotation> oldSingleIntervalRestrictionAnnotationsMarkedAsDNA = filterAnnotations ? oldRestrictionAnnotationsMarkedAsDNA.stream().filter(sa -> sa.getNumberOfIntervals() == 0).collect(Collectors.toSet()) : Collections.<SequenceAnnotation>emptySet();
        List<SequenceAnnotation> newRestrictionAnnotations = new LinkedList<SequenceAnnotation>();
        Set<RestrictionPattern> patternsToCheck = new HashSet<RestrictionPattern>(enzymes.getPatterns());
        // Advanced once per distinct pattern.
        RestrictionAnalysisUtils.ProgressTracker progressTracker = new RestrictionAnalysisUtils.ProgressTracker(progress, patternsToCheck.size());
        int[] sequenceMargins = RestrictionAnalysisUtils.getSequenceMargins(sequence);
        for(RestrictionPattern pattern : patternsToCheck) {
            String patternName = pattern.toString();

            boolean isCircular = sequence.isCircular();
            List<RestrictionEnzyme> currentGroup = enzymes.getEnzymesForPattern(pattern);
            // Any non-zero number of matches is accepted here; the cut-count range is applied
            // afterwards on matches.size().
            List<CutRange> matches = EnzymeMatchFinder.findMatches(currentGroup, sequenceString, isCircular, new IntRange(1, Integer.MAX_VALUE),sequenceMargins);
            if(matches.isEmpty()) {
                // Every enzyme of the pattern gets a non-cutting annotation, minus any equal to an
                // existing annotation that has no intervals.
                List<SequenceAnnotation> annotations = CloningUtilities.createNonCuttingAnnotations(enzymes.getEnzymesForPattern(pattern));
                annotations.removeAll(oldSingleIntervalRestrictionAnnotationsMarkedAsDNA);//Skip non-cutting annotations already on the sequence
                newRestrictionAnnotations.addAll(annotations);
            } else if(matches.size() >= numberOfCutsRange.getMin() && matches.size() <= numberOfCutsRange.getMax()) {
                // Only annotate patterns that meet the number of cuts requirement
                List<SequenceAnnotation> cutPositionBasedAnnotations = RestrictionAnalysisUtils.createSiteAnnotations(currentGroup, matches, matchSettings, isCircular ? sequenceString.length() : null);
                for(SequenceAnnotation currentAnnotation : cutPositionBasedAnnotations) {
                    // The copy is taken before the group qualifier is added, so the
                    // existing-annotation check is made against both the qualified annotation and
                    // an unqualified copy.
                    SequenceAnnotation reverse = new SequenceAnnotation(currentAnnotation);
                    currentAnnotation.addQualifier("annotation group", patternName);
                    // Skipped if equal to an existing annotation, in either form, or if
                    // isSameSiteAnnotation finds an existing one with the same intervals and
                    // names.
                    if(!oldMultiIntervalRestrictionAnnotationsMarkedAsDNA.contains(currentAnnotation) // don't regenerate anything that was already loaded as a restriction site
                            && !oldMultiIntervalRestrictionAnnotationsMarkedAsDNA.contains(reverse)
                            && !isSameSiteAnnotation(oldMultiIntervalRestrictionAnnotationsMarkedAsDNA, currentAnnotation)) {
                        newRestrictionAnnotations.add(currentAnnotation);
                    }
                }
            }
            progressTracker.advance();
        }
        return newRestrictionAnnotations;
    }

    /**
     * Checks if two annotations exist at the same location and contain the same names
     */
    private static boolean isSameSiteAnnotation(
            Collection<SequenceAnnotation> oldMultiIntervalRestrictionAnnotationsMarkedAsDNA, SequenceAnnotation currentAnnotation) {
        // Names are split on ", " and compared as sets, so "A, B" and "B, A" match. The intervals
        // of the new annotation must include all intervals of the old one.
        List<String> splitName = Arrays.asList(currentAnnotation.getName().split(", "));
        for(SequenceAnnotation ooldSequenceAnnotation: oldMultiIntervalRestrictionAnnotationsMarkedAsDNA) {
            List<String> oldSiteNames = Arrays.asList(ooldSequenceAnnotation.getName().split(", "));
            if (currentAnnotation.getIntervals().containsAll(ooldSequenceAnnotation.getIntervals())&&
                    splitName.containsAll(oldSiteNames) &&
                    oldSiteNames.containsAll(splitName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kept as an overridable method so that the document wrapping can be replaced.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument pluginDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)};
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
        return new SequenceAnnotationGroup("Restriction Site", new String[]{"restriction site"});
    }

    @Override
    public boolean restorePreferenceApplies(int maximumSequenceLength, int numberOfSequences) {
        // The saved preference is restored only for a single sequence shorter than 100000.
        return numberOfSequences == 1 && maximumSequenceLength < 100000;
    }

    private boolean exceedsLimit(SequenceDocument sequence, EnzymeSet enzymes, String description) {
        // The product is formed as a long because an int could overflow: 10,000,000 bases times
        // 300 patterns is 3,000,000,000, which is above Integer.MAX_VALUE.
        return Utils.isOperationTooLarge(((long) sequence.getSequenceLength()) * enzymes.getPatterns().size(), description);
    }
}
