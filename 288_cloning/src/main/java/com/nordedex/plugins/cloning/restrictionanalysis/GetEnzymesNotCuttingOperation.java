/*
 * A document operation that builds an enzyme-set document holding the enzymes of a chosen set that
 * do not cut the selected nucleotide sequences. For each sequence it checks each distinct pattern
 * and records every enzyme of that pattern as cutting when the match settings still produce a site
 * annotation. The non-cutting enzymes are the enzyme set minus the shared cuttingEnzymes set. In
 * "each sequence" mode the set is reported and cleared after every sequence. Otherwise it
 * accumulates cutters across all sequences and reports once at the end. When no enzyme is left,
 * the user sees a message dialog instead of a new document, except under tests.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.operations.OperationSetup;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.restrictionanalysis.options.NotCuttingOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GetEnzymesNotCuttingOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(
                "Find Non-Cutting Enzymes...",
                "Create an enzyme set document containing enzymes which do not cut the selected document").setProOnly(true).setInPopupMenu(true, 0.82)
        );
    }

    @Override
    public String getHelp() {
        return "Select one nucleotide sequence document to create an enzyme set document containing enzymes which do " +
                "not cut it";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, with no upper limit.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new NotCuttingOptions(Arrays.asList(documents), sequenceSelection);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options have no documents and no sequence selection.
        return new NotCuttingOptions(Collections.<AnnotatedPluginDocument>emptyList(), null);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener _progressListener,
                                 Options _options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // Runs the common operation setup before any options or documents are read.
        OperationSetup.beforeOperation();
        NotCuttingOptions options = (NotCuttingOptions)_options;
        boolean perSequence = options.getAnyOrEachValue() == NotCuttingOptions.eachSequenceValue;
        List<NucleotideSequenceDocument> sequences = RestrictionAnalysisUtils.getNucleotideSequences(annotatedDocuments);
        CompositeProgressListener progressListener = RestrictionAnalysisUtils.createCompositeProgress(_progressListener, sequences);

        RestrictionAnalysisOptions.MatchSettings matchSettings = options.getMatchSettings();
        // The target type is fixed to IN_OUT before any matching, so every hasCuttingMatches call
        // in this run uses it.
        matchSettings.setTargetType(RestrictionAnalysisOptions.TargetType.IN_OUT);

        EnzymeSet inputEnzymeSet = options.getEnzymeSet();

        // The HashSet gives each distinct pattern one check per sequence; enzymes sharing a
        // pattern are then handled together through getEnzymesForPattern.
        Set<RestrictionPattern> patternsToCheck = new HashSet<RestrictionPattern>(inputEnzymeSet.getPatterns());
        Set<RestrictionEnzyme> cuttingEnzymes = new HashSet<RestrictionEnzyme>();

        // Computed once; it is null when the match settings cover the whole sequence.
        String rangeDescription = describeRange(matchSettings);

        for(NucleotideSequenceDocument sequence : sequences) {
            progressListener.beginSubtask();
            String sequenceString = sequence.getSequenceString();
            // Progress inside each sequence's subtask is the fraction of patterns checked so far.
            int total = patternsToCheck.size();
            int i =0;
            int[] sequenceMargins = RestrictionAnalysisUtils.getSequenceMargins(sequence);
            for(RestrictionPattern pattern : patternsToCheck) {
                boolean isCircular = sequence.isCircular();
                List<RestrictionEnzyme> enzymesForPattern = inputEnzymeSet.getEnzymesForPattern(pattern);
                // The range 1..Integer.MAX_VALUE lets findPatternMatches accept any non-zero
                // number of matches, so whether an enzyme counts as cutting depends only on
                // hasCuttingMatches.
                List<CutRange> matches = EnzymeMatchFinder.findMatches(enzymesForPattern, sequenceString, isCircular, new IntRange(1, Integer.MAX_VALUE),sequenceMargins);
                // The sequence length is passed only for circular sequences and is null for linear
                // ones.
                if(hasCuttingMatches(matchSettings, enzymesForPattern, matches, isCircular ? sequenceString.length() : null)) {
                    for(RestrictionEnzyme enzyme : enzymesForPattern) {
                        cuttingEnzymes.add(enzyme);
                    }
                }
                i++;
                progressListener.setProgress((double)i/total);
            }
            // Clearing after each report stops enzymes that cut one sequence from being excluded
            // for the next.
            if(perSequence) {
                reportNonCuttingEnzymes(callback, Collections.singletonList(sequence), inputEnzymeSet, cuttingEnzymes, rangeDescription, sequence.getName());
                cuttingEnzymes.clear();
            }
        }
        if(!perSequence) {
            // A name is passed only when exactly one document was selected; otherwise
            // addNonCuttingResult names the result by the number of sequences.
            reportNonCuttingEnzymes(callback, sequences, inputEnzymeSet, cuttingEnzymes, rangeDescription , annotatedDocuments.length == 1 ? annotatedDocuments[0].getName() : null);
        }
    }

    private void reportNonCuttingEnzymes(OperationCallback callback, List<NucleotideSequenceDocument> sequences, EnzymeSet allEnzymes, Set<RestrictionEnzyme> cuttingEnzymes,
                                         String rangeDescription, String singleDocumentName) throws DocumentOperationException {
        if(TestGeneious.isRunningTest()) {
            Logger2.log(""+allEnzymes.size()+" total");
        }
        // Sets.difference gives a view of allEnzymes without the cutters; the caller clears
        // cuttingEnzymes only after this method returns.
        Set<RestrictionEnzyme> notCuttingEnzymes = Sets.difference(allEnzymes, cuttingEnzymes);
        addNonCuttingResult(notCuttingEnzymes, sequences, singleDocumentName, describeEnzymeSet(allEnzymes, notCuttingEnzymes, rangeDescription), callback);
    }

    /**
     * An empty match list answers false without building annotations. Otherwise the group counts
     * as cutting only if the match settings still leave at least one site annotation.
     */
    private static boolean hasCuttingMatches(RestrictionAnalysisOptions.MatchSettings matchSettings, List<RestrictionEnzyme> currentGroup, List<CutRange> enzymeMatches, @Nullable Integer sequenceLength) {
        if(enzymeMatches.isEmpty()) {
            return false;
        }
        List<SequenceAnnotation> siteAnnotations = RestrictionAnalysisUtils.createSiteAnnotations(currentGroup, enzymeMatches, matchSettings, sequenceLength);
        return !siteAnnotations.isEmpty();
    }

    private static String describeEnzymeSet(EnzymeSet enzymeSet, Set<RestrictionEnzyme> notCuttingEnzymes, String rangeDescription) {
        if(rangeDescription != null) {
            rangeDescription = " that do not cut "+rangeDescription;
        }else {
            rangeDescription="";
        }
        // Produces text such as "12 enzymes from <lowercased set name> that do not cut between
        // nucleotides 100 and 200", with no range part when rangeDescription is null.
        return ""+notCuttingEnzymes.size() + " enzymes from " +enzymeSet.name().toLowerCase()+rangeDescription;
    }

    private static String describeRange(RestrictionAnalysisOptions.MatchSettings matchSettings) {
        if(matchSettings.isWholeSequence()) {
            return null;
        }
        // A null range yields "between nucleotides -1 and -1".
        IntRange range = matchSettings.getRange();
        int start = -1;
        int end = -1;
        if(range != null) {
            start = range.getMin();
            end = range.getMax();
        }
        return "between nucleotides " + start +" and " +end;
    }

    private void addNonCuttingResult(Set<RestrictionEnzyme> noMatchEnzymes, List<NucleotideSequenceDocument> sequences, String singleDocumentName, String description, OperationCallback callback) throws DocumentOperationException {
        if(TestGeneious.isRunningTest()) {
            Logger2.log(""+noMatchEnzymes.size()+" enzymes with no match");
        }
        if(!noMatchEnzymes.isEmpty()) {
            // Without a single document name, three sequences give the name "3 sequences
            // Non-cutting Enzymes".
            String name = (singleDocumentName != null ? singleDocumentName : ""+sequences.size()+" sequences") + " Non-cutting Enzymes";
            AnnotatedPluginDocument enzymeSetDocument = toAnnotatedDocument(new EnzymeSetDocument(noMatchEnzymes, name));

        	enzymeSetDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        	callback.addDocument(enzymeSetDocument, false, ProgressListener.EMPTY);
        }else if(!TestGeneious.isRunningTest()){
            // The plural "s" is added unless exactly one sequence was checked.
            String message = "No enzymes found which did not cut the sequence" + (sequences.size() == 1 ? "" : "s");
            Logger2.log(message);
            Dialogs.showMessageDialog(message, "No enzymes found");
        }
    }

    /**
     * Kept as an overridable method so that the document wrapping can be replaced.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument pluginDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
    }
}
