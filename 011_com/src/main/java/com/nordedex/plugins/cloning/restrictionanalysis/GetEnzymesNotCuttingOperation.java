/*
 * Finds the enzymes from a chosen set that do not cut a nucleotide sequence and saves them as a
 * new enzyme set document. performOperation walks the selected sequences under a composite
 * progress listener and runs findNonCuttingEnzymes for each one. That method searches each
 * distinct recognition pattern once and records every enzyme of a pattern with no qualifying cut.
 * It then reports a result document through the callback, but only when at least one such enzyme
 * was found.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.options.IntegerRange;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.options.NotCuttingOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Creates an {@link EnzymeSetDocument} of the enzymes that don't cut a sequence.
 */
public class GetEnzymesNotCuttingOperation extends DocumentOperation {

    /**
     * Creates a new action options object on each call, placed in the cloning submenu and popup
     * menu.
     */
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions,
                new GeneiousActionOptions("Find non-cutting enzymes...",
                        "Create an enzyme set document containing enzymes which do not cut the selected document").setProOnly(true).setInPopupMenu(true, 0.62));
    }

    public String getHelp() {
        return "Select one nucleotide sequence document to create an enzyme set document containing enzymes which do not cut it";
    }

    /**
     * Exactly one nucleotide sequence may be selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1) };
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        List<NucleotideSequenceDocument> sequences = RestrictionSiteUtils.toNucleotideDocuments(annotatedDocuments);
        return new NotCuttingOptions(sequences, selection);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] inputDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        NotCuttingOptions notCuttingOptions = (NotCuttingOptions) options;
        List<NucleotideSequenceDocument> sequences = RestrictionSiteUtils.toNucleotideDocuments(inputDocuments);
        // One subtask per sequence; beginSubtask must come before each sequence's work so the
        // progress fractions map into its share.
        CompositeProgressListener progress = RestrictionSiteUtils.createCompositeProgress(progressListener, sequences);
        for (NucleotideSequenceDocument sequence: sequences) {
            progress.beginSubtask();
            List<IntegerRange> regions = notCuttingOptions.getExcludedRegions();
            findNonCuttingEnzymes(sequence, progress, notCuttingOptions.enzymes(), regions, callback);
        }
    }

    private void findNonCuttingEnzymes(NucleotideSequenceDocument sequence, ProgressListener progressListener, EnzymeSet enzymeNames, List<IntegerRange> regions, OperationCallback callback) throws DocumentOperationException {
        String sequenceString = sequence.getSequenceString();
        // The set removes duplicate patterns, so each pattern is searched once however many
        // enzymes share it.
        Set<RestrictionPattern> patterns = new HashSet<RestrictionPattern>(enzymeNames.getPatterns());
        Set<RestrictionEnzyme> noCutEnzymes = new HashSet<RestrictionEnzyme>();
        int totalPatterns = patterns.size();
        int patternsMatched = 0;
        for (RestrictionPattern pattern : patterns) {
            boolean sequenceIsCircular = sequence.isCircular();
            List<RestrictionEnzyme> enzymesForPattern = enzymeNames.getEnzymesForPattern(pattern);
            // The hit range 1..Integer.MAX_VALUE means every match counts, with no upper limit.
            List<PatternMatch> matches = RestrictionSites.findMatches(pattern, sequenceString, sequenceIsCircular, new IntegerRange(1, Integer.MAX_VALUE));
            // The verdict is per pattern, so all enzymes with that pattern are kept or dropped
            // together.
            if (!cutsSequence(regions, enzymesForPattern, matches)) {
                for (RestrictionEnzyme enzyme : enzymesForPattern) {
                    noCutEnzymes.add(enzyme);
                }
            }
            patternsMatched++;
            // The fraction reaches 1 after the last pattern; with no patterns the loop never runs,
            // so no division by zero occurs.
            progressListener.setProgress((double) patternsMatched / totalPatterns);
        }
        String description = describeResultSet(enzymeNames, noCutEnzymes, describeExcludedRegions(regions));
        addResultDocument(noCutEnzymes, sequence, description, callback);
    }

    /**
     * A pattern counts as cutting only if some match yields an annotation once the excluded
     * regions are applied. Having no matches short-circuits to false.
     */
    private static boolean cutsSequence(List<IntegerRange> regions, List<RestrictionEnzyme> enzymesForPattern, List<PatternMatch> matches) {
        if(matches.isEmpty()){
            return false;
        }
        return !RestrictionSiteUtils.createAnnotations(enzymesForPattern, matches, regions).isEmpty();
    }

    /**
     * For example, 12 enzymes from a set named "Commercial" with no regions gives "12 enzymes from
     * commercial".
     */
    private static String describeResultSet(EnzymeSet set, Set<RestrictionEnzyme> enzymeNames, String excludedRegions) {
        String notCuttingDescription = excludedRegions == null ? "" : " that do not cut " + excludedRegions;
        return enzymeNames.size() + " enzymes from " + set.name().toLowerCase() + notCuttingDescription;
    }

    /**
     * Returns null for no regions, which leaves the description without a region phrase. A single
     * region supplies both ends. With several, the region starting at nucleotide 1 supplies the
     * end value and any other region supplies the start.
     */
    private static String describeExcludedRegions(List<IntegerRange> excludedRegions) {
        if(excludedRegions.isEmpty()){
            return null;
        }
        int from = -1;
        int to = -1;
        if(excludedRegions.size() == 1){
            from = excludedRegions.get(0).getMinimum();
            to = excludedRegions.get(0).getMaximum();
        }else{
            for (IntegerRange excludedRegion : excludedRegions) {
                if(excludedRegion.getMinimum() == 1){
                    to = excludedRegion.getMaximum();
                }else{
                    from = excludedRegion.getMinimum();
                }
            }
        }
        return "between nucleotides " + from + " and " + to;

    }

    private void addResultDocument(Set<RestrictionEnzyme> enzymesNames, NucleotideSequenceDocument origDoc, String description, OperationCallback callback) throws DocumentOperationException {
        // An empty result produces no document at all, so the callback may receive nothing for a
        // sequence.
        if(!enzymesNames.isEmpty()){
            String name = "Enzymes not cutting " + origDoc.getName();
            EnzymeSetDocument resultDoc = new EnzymeSetDocument(enzymesNames, name);
            AnnotatedPluginDocument annotatedDocument = toAnnotatedDocument(resultDoc);
            annotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
            // Sent straight to the callback, so results appear one sequence at a time rather than
            // as a returned list.
            callback.addDocument(annotatedDocument, false, ProgressListener.EMPTY);
        }
    }

    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument doc) {
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }
}
