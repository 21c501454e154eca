/*
 * Builds enzyme set documents that list the enzymes from a chosen set that do not cut the selected
 * nucleotide sequences, optionally only within a target region. performOperation searches each
 * sequence once per distinct recognition pattern and gathers every enzyme whose pattern cuts
 * inside the region. It hands the set difference to reportResults, and addEnzymeSetDocument turns
 * that into a document or, when it is empty, a message dialog. Depending on the output mode, this
 * happens once per sequence or once for all sequences together.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.operations.OperationGuard;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymePattern;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.options.Interval;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.options.NotCuttingOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions.TargetRegion;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GetEnzymesNotCuttingOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                CloningPlugin.CLONING_SUBMENU,
                new GeneiousActionOptions(
                        "Find non-cutting enzymes...",
                        "Create an enzyme set document containing enzymes which do not cut the selected document").setProOnly(true).setInPopupMenu(true, 0.62));
    }

    @Override
    public String getHelp() {
        return "Select one nucleotide sequence document to create an enzyme set document containing enzymes which do not cut it";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        List<NucleotideSequenceDocument> sequences = FragmentCalculator.getSequences(documents);
        return new NotCuttingOptions(sequences, selection);
    }
    
    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection optionSelection, OperationCallback callback) throws DocumentOperationException {
        OperationGuard.check();
        NotCuttingOptions o = (NotCuttingOptions) options;

        // In per-sequence mode the cutting set is reported and cleared after each sequence;
        // otherwise it accumulates across all sequences, so an enzyme that cuts any of them is
        // left out.
        boolean docPerSequence = o.getOutputMode() == NotCuttingOptions.DOCUMENT_PER_SEQUENCE;
        List<NucleotideSequenceDocument> sequences = FragmentCalculator.getSequences(documents);
        CompositeProgressListener compositeProgress = FragmentCalculator.createProgressListener(progressListener, sequences);
        TargetRegion range = o.getTargetRegion();
        EnzymeSet set = o.getEnzymeSet();
        // Copying the patterns into a HashSet searches each distinct pattern once, with all
        // enzymes sharing it handled together.
        Set<EnzymePattern> patterns = new HashSet<EnzymePattern>(set.getPatterns());

        Set<RestrictionEnzyme> all = new HashSet<RestrictionEnzyme>();
        String rangeDescription = describeRange(range);

        for (NucleotideSequenceDocument sequence : sequences) {
            compositeProgress.beginSubtask();
            String sequenceString = sequence.getSequenceString();

            int total = patterns.size();
            int count = 0;
            // Built once per sequence and reused for every pattern search on it.
            int[] reindexArray = FragmentCalculator.createReindexArray(sequence);
            for (EnzymePattern pattern : patterns) {
                boolean circular = sequence.isCircular();
                List<RestrictionEnzyme> enzymesForPattern = set.getEnzymesForPattern(pattern);
                // Each search spans the whole sequence; the target region is applied afterwards by
                // anyEnzymeCuts.
                List<CutSite> fragments = CutSiteFinder.findCutSites(
                        enzymesForPattern,
                        sequenceString,
                        circular, new Interval(1, Integer.MAX_VALUE),
                        reindexArray
                );

                // When any enzyme of the pattern cuts within the region, every enzyme listed for
                // that pattern is marked as cutting.
                if(anyEnzymeCuts(range, enzymesForPattern, fragments)){
                    for (RestrictionEnzyme enzyme : enzymesForPattern) {
                        all.add(enzyme);
                    }
                }                

                count++;
                // Fraction of patterns done within this sequence's subtask, e.g. 3 of 4 patterns
                // gives 0.75.
                compositeProgress.setProgress((double)count/total);
            }
            if(docPerSequence) {
                reportResults(callback, Collections.singletonList(sequence), set, all, rangeDescription, sequence.getName());
                all.clear();
            }
        }
        if(!docPerSequence) {
            // A single selected document lends its name to the output; with several, the name
            // becomes a count of sequences.
            reportResults(callback, sequences, set, all, rangeDescription, documents.length == 1 ? documents[0].getName() : null);
        }
    }

    private void reportResults(
            OperationCallback callback,
            List<NucleotideSequenceDocument> sequences,
            EnzymeSet enzymeSet,
            Set<RestrictionEnzyme> cutting,
            String rangeDescription, String singleSequenceName)
            throws DocumentOperationException {
        // Sets.difference gives a live view of the set's enzymes that are absent from cutting, so
        // EnzymeSet is used here as a set of enzymes. The view is read before performOperation
        // clears cutting for the next sequence.
        Sets.SetView<RestrictionEnzyme> notCutting = Sets.difference(enzymeSet, cutting);

        addEnzymeSetDocument(
                notCutting,
                sequences,
                singleSequenceName,
                describeEnzymeSet(enzymeSet, notCutting, rangeDescription),
                callback);
    }

    private static boolean anyEnzymeCuts(TargetRegion region, List<RestrictionEnzyme> enzymesForPattern, List<CutSite> fragments) {
        // With no cut sites at all, no enzyme of the pattern can cut, so FragmentCalculator is
        // skipped.
        if (fragments.isEmpty()) {
            return false;
        }
        List<RestrictionEnzyme> cutting = FragmentCalculator.getCuttingEnzymes(enzymesForPattern, fragments, region);
        return !cutting.isEmpty();
    }

    private static String describeEnzymeSet(EnzymeSet enzymeSet, Set<RestrictionEnzyme> notCutting, String rangeDescription) {
        // For 12 non-cutting enzymes and a region description, this gives "12 enzymes from " plus
        // the set name in lower case plus " that do not cut between nucleotides 10 and 50". For
        // the whole sequence the location part is empty.
        String location = rangeDescription == null ? "" : (" that do not cut "+rangeDescription);
        return notCutting.size()+" enzymes from "+ enzymeSet.name().toLowerCase() +location;
    }

    private static String describeRange(TargetRegion region){
        // A null result tells describeEnzymeSet to omit the location.
        if(region.isWholeSequence()){
            return null;
        }
        List<Interval> regions = region.getRegions();
        int start=-1, end=-1;
        if(regions.size() == 1){
            start = regions.get(0).getStart();
            end = regions.get(0).getEnd();
        }else{
            // With several intervals, the one starting at nucleotide 1 supplies the end and any
            // other interval supplies the start. For example, intervals 1-100 and 900-1000 give
            // "between nucleotides 900 and 100", and a side with no matching interval stays -1.
            for (Interval range : regions) {
                if(range.getStart() == 1){
                    end = range.getEnd();
                }else{
                    start = range.getStart();
                }
            }
        }
        return "between nucleotides "+start+" and "+end;
    }

    private void addEnzymeSetDocument(Set<RestrictionEnzyme> notCutting, List<NucleotideSequenceDocument> sequences, String singleSequenceName, String description, OperationCallback callback) throws DocumentOperationException {
        // An empty result produces no document; outside tests the user sees a dialog instead, with
        // "sequences" in the plural when more than one sequence was involved.
        if(!notCutting.isEmpty()){
            String notCut = "Enzymes not cutting "+(singleSequenceName != null ? singleSequenceName : ("" + sequences.size() + " sequences"));
            AnnotatedPluginDocument annotatedDocument = toAnnotatedDocument(new EnzymeSetDocument(notCutting, notCut));
            annotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
            callback.addDocument(annotatedDocument, false, ProgressListener.EMPTY);
        }else if (!TestGeneious.isRunningTest()){
            Dialogs.showMessageDialog("No enzymes found which did not cut the sequence" + (sequences.size() == 1 ? "" : "s"), "No enzymes found");
        }
    }

    /**
     * Overridable hook through which each output document is wrapped before its description field
     * is set.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument doc) {
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }
}
