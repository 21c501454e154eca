package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.j;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

/**
 * A Sequence Annotation Generator that uses CUTs to optimize coding sequences.
 */
public class CodonOptimizationSequenceAnnotationGenerator extends SequenceAnnotationGenerator {

    private static final String ORIGINAL_QUALIFIER = "Original";
    private static final String RELATIVE_ADAPTIVENESS_QUALIFIER = "Relative Adaptiveness";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Optimize Codons...", "Replaces codons in sequences with " +
                "equivalent optimized codons").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict)
                .setInPopupMenu(false).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Tools for codon optimization of sequences.";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] forDocuments, SelectionRange selectionRange)
            throws DocumentOperationException {
        return new CodonOptimizationOptions(forDocuments);
    }
    
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new CodonOptimizationOptions();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    /**
     * Chooses a codon for an input codon using the given codon usage table.
     * @param originalCodon the codon to replace.
     * @param geneticCode the genetic code of the source sequence.
     * @param table the codon usage table to use for optimizing the {@code originalCodon}.
     * @param threshold the minimum weight of an acceptable original codon. The initial codon is kept if its
     * weight is equal to or greater than the {@code threshold}, otherwise the codon with the highest weight is chosen.
     * @return a codon for the same amino acid.
     * @throws DocumentOperationException if there no entry for the specified amino acid in the table,
     * or the original codon not fully specified, or if it encodes a stop codon.
     */
    CodonState chooseOptimalCodon(String originalCodon, GeneticCode geneticCode, CodonUsageTable table, double threshold)
            throws DocumentOperationException {
        // Replacement codons come from the table's genetic code, while the original is parsed and
        // translated with the source code, so the two codes may differ.
        GeneticCode tableGeneticCode = table.getGeneticCode();

        CodonState originalState = parseCodon(geneticCode, originalCodon);
        AminoAcidState originalTranslation = geneticCode.getTranslation(originalState);
        Set<CodonState> doppelgangerCodons = tableGeneticCode.getCodonsForAminoAcid(originalTranslation);
        if(doppelgangerCodons.isEmpty()) {
            throw new DocumentOperationException("Codon Usage Table has no entries for amino acid '" +
                    originalTranslation.getThreeLetterName() + "'");
        }
        // The original is kept only if the table's code also maps it to the same amino acid and
        // its log weight reaches the threshold.
        if(doppelgangerCodons.contains(originalState)) {
            if(table.getWeight(originalState) >= threshold) {
                return originalState;
            }
        }
        // if we got here, the original was excluded, or its value in the table was below the CUT threshold
        //  get the one with the highest weight.
        CodonState maxCodon = null;
        // Strict greater-than keeps the first codon seen on ties, so the choice depends on set
        // iteration order.
        for(CodonState cod : doppelgangerCodons) {
            if(maxCodon == null || table.getWeight(cod) > table.getWeight(maxCodon)) {
                maxCodon = cod;
            }
        }
        return maxCodon;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments,
                                                    SelectionRange selectionRange, ProgressListener progressListener,
                                                    Options options) throws DocumentOperationException {
        CodonOptimizationOptions optimizationOptions = (CodonOptimizationOptions)options;
        final GeneticCode geneticCode = optimizationOptions.getSourceGeneticCode();
        final GeneticCode outputGeneticCode = optimizationOptions.getOutputGeneticCode();
        final CodonUsageTable table;
        try {
            table = new CodonUsageTable(optimizationOptions.getCodonUsageTableFile(), outputGeneticCode);
        } catch (IOException e) {
            throw new DocumentOperationException("Error reading CUT file '" + optimizationOptions.getCodonUsageTableFile() + "', " + e.getMessage(), e);
        }
        boolean groupIntoSequenceList = optimizationOptions.isCreateNewSequences();
        String outputName = optimizationOptions.getOutputName();
        double threshold = optimizationOptions.getThreshold();
        // Table weights are natural logs, so a threshold of 0.5 becomes about -0.693 and is
        // compared directly with getWeight.
        double logThreshold = Math.log(threshold); // All codon weights are in logs, so we use logs here.
        EnzymeSet restrictionSiteOptions = optimizationOptions.getRestrictionEnzymes();
        
        final boolean isRunningFromScript = PluginUtilities.isRunningFromScript();
        // Scripts always take the annotate branch, even when new sequences were requested.
        if(groupIntoSequenceList && !isRunningFromScript) {
            // create new documents from the optimized sequences
            List<NucleotideSequenceDocument> results = new ArrayList<NucleotideSequenceDocument>();
            for(AnnotatedPluginDocument doc : annotatedDocuments) {
                // Resolve which genetic code to use for this document
                GeneticCode effectiveGeneticCode = resolveGeneticCode(geneticCode, doc);

                List<SequenceDocument> sequences = SequenceUtilities.getSequences(
                        new AnnotatedPluginDocument[]{doc}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                for(SequenceDocument seq : sequences) {
                    try {
                        // Any failing sequence rethrows through reportSequenceError, so one bad
                        // sequence aborts the whole batch.
                        results.add(optimizeSequence((NucleotideSequenceDocument)seq, effectiveGeneticCode, table, logThreshold, restrictionSiteOptions));
                    }
                    catch (DocumentOperationException e) {
                        reportSequenceError(doc, seq, e);
                    }
                }
            }
            AnnotatedPluginDocument topLevelDocument;
            // A lone result becomes a plain sequence only if the first input was itself a
            // sequence; one sequence taken from a list is still wrapped in a list.
            if(results.size() == 1 && DocumentType.isNucleotideSequence(annotatedDocuments[0])) {
                // there is a single sequence and the original input document is a sequence document.
                DefaultSequenceDocument seq = SequenceUtilities.createSequenceCopyEditable(((SequenceDocument)results.get(0)));
                seq.setName(outputName);
                topLevelDocument = DocumentUtilities.createAnnotatedPluginDocument(seq);
                topLevelDocument.setFieldValue(DocumentField.GENETIC_CODE_FIELD, outputGeneticCode.getDescription());
            } else {
                // group the sequences into a sequence list.
                DefaultSequenceListDocument seqList = DefaultSequenceListDocument.forNucleotideSequences(results);
                seqList.setName(outputName);
                topLevelDocument = DocumentUtilities.createAnnotatedPluginDocument(seqList);
            }
            try {
                // Under tests the result is written into the first input's database instead of
                // going through the normal generated-document path.
                if(!TestGeneious.isRunningTest()) {
                    DocumentUtilities.addGeneratedDocument(topLevelDocument, true);
                } else {
                    ((WritableDatabaseService)(Object)annotatedDocuments[0].getDatabase()).addDocumentCopy(topLevelDocument, ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            // No annotations are returned here because the results were already saved as a new
            // document.
            return new AnnotationGeneratorResultsOnSingleSequence(results.size(), 0, new AnnotationGeneratorResult());

        } else {
            // annotate each sequence separately
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            for(AnnotatedPluginDocument doc : annotatedDocuments) {
                // Resolve which genetic code to use for this document
                GeneticCode effectiveGeneticCode = resolveGeneticCode(geneticCode, doc);

                List<SequenceDocument> sequences = SequenceUtilities.getSequences(
                        new AnnotatedPluginDocument[]{doc}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                for(SequenceDocument seq : sequences) {
                    try {
                        AnnotationGeneratorResult result = optimizeCodingSequence((NucleotideSequenceDocument)seq,
                                effectiveGeneticCode, table, logThreshold, restrictionSiteOptions, null);
                        if(groupIntoSequenceList) {
                            // In annotate mode a new name is still applied when grouping was asked
                            // for, with the input name filled into the placeholder.
                            result.addDocumentFieldToSet(new DocumentFieldAndValue(DocumentField.NAME_FIELD, outputName.replace("{INPUT_DOCUMENT_NAME}", seq.getName())));
                        }
                        results.add(result);
                    } catch (DocumentOperationException e) {
                        reportSequenceError(doc, seq, e);
                    }
                }
            }
            return results;
        }
    }

    /**
     * Always throws; the sequence name is prefixed to the message, with the list name added when
     * the input was a sequence list.
     */
    private void reportSequenceError(AnnotatedPluginDocument doc, SequenceDocument seq, DocumentOperationException e) throws DocumentOperationException {
        String place;
        if(DocumentType.isSequenceList(doc)) {
            place = "In " + doc.getName() + " / " + seq.getName();
        } else {
            place = "In " + seq.getName();
        }
        throw new DocumentOperationException(place + ": " + e.getMessage());
    }

    private GeneticCode resolveGeneticCode(GeneticCode originalGeneticCode, AnnotatedPluginDocument doc) throws DocumentOperationException {
        GeneticCode effectiveGeneticCode;
        // "bySequence" makes each document supply its own genetic code.
        if(originalGeneticCode.getName().equals("bySequence")) {
            // we need to look up the doc to get the genetic code from there
            effectiveGeneticCode = CodonOptimizationOptions.getGeneticCodeForDocument(doc);
        } else {
            effectiveGeneticCode = originalGeneticCode;
        }
        return effectiveGeneticCode;
    }

    /**
     * @param seq the sequence to optimize the codons of.  A trailing partial codon and a final stop codon are left unchanged
     * @param originalGeneticCode the genetic code of the sequence.
     * @param table the codon usage data to use for the optimization.
     * @param logThreshold the natural log of the minimum weight at which the original codon is kept.
     * @return an optimized version of the given sequence.
     * @throws DocumentOperationException if optimization fails
     */
    NucleotideSequenceDocument optimizeSequence(NucleotideSequenceDocument seq, GeneticCode originalGeneticCode,
                                                CodonUsageTable table, double logThreshold, EnzymeSet restrictionSiteOptions) throws DocumentOperationException {
        StringBuilder sb = new StringBuilder();
        AnnotationGeneratorResult optimizationResults = optimizeCodingSequence(seq, originalGeneticCode, table, logThreshold, restrictionSiteOptions, sb);
        return buildOptimizedDocument(seq, sb, null, optimizationResults.getSequenceTracksToAdd(), table.getGeneticCode());
    }

    AnnotationGeneratorResult optimizeCodingSequence(NucleotideSequenceDocument seq, GeneticCode originalGeneticCode,
                                                     CodonUsageTable table, double logThreshold, EnzymeSet restrictionSiteOptions,
                                                     StringBuilder output) throws DocumentOperationException {
        String oldSequenceString = seq.getSequenceString();
        int currentLength = oldSequenceString.length();
        // A trailing partial codon is dropped; for example, 11 bases are cut to 9 before
        // optimizing.
        if(currentLength % 3 != 0) {
            currentLength = currentLength - currentLength % 3;
            oldSequenceString = oldSequenceString.substring(0, currentLength);
        }

        if(currentLength >= 3) {
            // A final stop codon is stripped so that parseCodon, which rejects stop codons, never
            // sees it; stops earlier in the sequence still fail.
            MaybeBoolean maybeStop = originalGeneticCode.isStopCodonString(oldSequenceString.substring(currentLength - 3));
            if(maybeStop != null) {
                if(MaybeBoolean.booleanValue(maybeStop)) {
                    currentLength = currentLength - 3;
                    oldSequenceString = oldSequenceString.substring(0, currentLength);
                }
            }
        }

        // Empty or stop-only input gives an empty result, and the caller's builder is left
        // untouched.
        if(currentLength == 0) {
            return new AnnotationGeneratorResult();
        }
        if(output == null) {
            output = new StringBuilder();
        } else {
            // The caller's builder is cleared so that it holds only this result.
            output.delete(0, output.length());
        }


        StringBuilder baseResult = optimizeSequenceString(originalGeneticCode, table, logThreshold, oldSequenceString);
        output.append(baseResult);

        if(restrictionSiteOptions != null) {
            // Runs after codon choice so that site removal starts from the already-optimized
            // sequence.
            avoidRestrictionSites(output, restrictionSiteOptions, table, oldSequenceString);
        }

        return createOptimizationResult(oldSequenceString, output, table, logThreshold);
    }

    NucleotideSequenceDocument buildOptimizedDocument(NucleotideSequenceDocument seq, StringBuilder resultString, String newName, List<SequenceTrack> sequenceTracksToAdd, GeneticCode geneticCode) {
        DefaultNucleotideSequence copy = (DefaultNucleotideSequence)SequenceUtilities.createSequenceCopyEditable(seq);
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(copy.getSequenceAnnotations());
        // Bases trimmed earlier (partial codon, final stop) are copied back from the original so
        // the length is preserved and existing annotations stay valid.
        if(resultString.length() < seq.getSequenceLength()) {
            resultString.append(seq.getSequenceString().substring(resultString.length())); // Make sure the lengths match
        }
        copy.setSequenceAndAnnotations(resultString.toString(), annotations);
        if(sequenceTracksToAdd != null && sequenceTracksToAdd.size() > 0) {
            SequenceTrack.Manager manager = copy.getTrackManager(false);
            for(SequenceTrack track : sequenceTracksToAdd) {
                // make sure the name of the track is unique.
                track.setName(manager.getUniqueTrackName(track.getName()));
                manager.addTrack(track);
            }
        }

        if(newName != null) {
            copy.setName(newName);
        }
        copy.setFieldValue(DocumentField.GENETIC_CODE_FIELD, geneticCode.getDescription());
        return copy;
    }

    AnnotationGeneratorResult createOptimizationResult(String oldSequenceString, StringBuilder bases, CodonUsageTable table, double logThreshold) {
        int sequenceLength = oldSequenceString.length();
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // Relies on bases being at least as long as the original string, which is a multiple of
        // three here.
        for(int i=0; i < sequenceLength; i+=3) {
            String originalCodon = oldSequenceString.substring(i, i+3).toUpperCase();
            String newCodon = bases.subSequence(i, i+3).toString().toUpperCase();
            assert newCodon.length() == 3;
            if(!originalCodon.equalsIgnoreCase(newCodon)) {
                // create annotation for this substitution
                SequenceAnnotation annotation = new SequenceAnnotation(newCodon, "Optimized Codon");
                // Intervals are 1-based and inclusive; the codon at index 0 covers bases 1 to 3.
                annotation.addInterval(new SequenceAnnotationInterval(i + 1, i + 3, SequenceAnnotationInterval.Direction.leftToRight));
                annotation.addQualifier(RELATIVE_ADAPTIVENESS_QUALIFIER, formatAdaptiveness(table.getWeight(Codons.getState(newCodon))));
                annotation.addQualifier(ORIGINAL_QUALIFIER, originalCodon);
                annotations.add(annotation);
            }
        }
        if(!annotations.isEmpty()) {
            SequenceTrack track = new SequenceTrack("Optimized Codons");
            track.addQualifier(new SequenceAnnotationQualifier("Threshold", formatAdaptiveness(logThreshold)));
            track.addQualifier(new SequenceAnnotationQualifier("CUT", table.getName()));
            track.addQualifier(new SequenceAnnotationQualifier("Genetic Code", table.getGeneticCode().getDescription()));
            track.setAnnotationColoringQualifier(RELATIVE_ADAPTIVENESS_QUALIFIER);
            track.setAnnotations(annotations);
            result.addSequenceTrackToAdd(track);
        }
        return result;
    }

    private String formatAdaptiveness(double weight) {
        // Rounds to five decimal places, not significant figures: a log weight of -0.5 gives exp =
        // 0.60653.
        int sigFigs = 5;
        return Double.toString(Math.round(Math.exp(weight) * Math.pow(10, sigFigs)) / Math.pow(10, sigFigs));
    }

    StringBuilder optimizeSequenceString(GeneticCode originalGeneticCode, CodonUsageTable table, double logThreshold, CharSequence oldSequenceString) throws DocumentOperationException {
        final int sequenceLength = oldSequenceString.length();
        StringBuilder sequenceBuilder = new StringBuilder(sequenceLength);
        for(int i=0; i < sequenceLength; i+=3) {
            String originalCodon = oldSequenceString.subSequence(i, i+3).toString();
            String newCodon = chooseOptimalCodon(originalCodon, originalGeneticCode, table, logThreshold).getCode();
            assert newCodon.length() == 3;
            // An unchanged codon keeps its original case, so case-insensitive comparisons
            // elsewhere see no change.
            if(originalCodon.equalsIgnoreCase(newCodon)) {
                sequenceBuilder.append(originalCodon);
            } else {
                sequenceBuilder.append(newCodon);
            }

        }
        // Output codons come back as DNA, so mostly-RNA input is converted back to RNA.
        if (SequenceUtilities.isPredominantlyRna(oldSequenceString, 10000)){
            sequenceBuilder = new StringBuilder(SequenceUtilities.asRna(sequenceBuilder));
        }
        return sequenceBuilder;
    }

    /**
     * Avoids restrictions sites in the given output sequence. This is a horribly inefficient process that may try all
     * possible sequences that encode the amino acid sequence of the input sequence in order to find one that does not
     * have any of the restriction sites in {@code options}.
     * Currently a failure to find such a sequence will result in an exception.
     * @param output the output sequence that may contain restriction sites. (Should contain codons from the source
     * {@code usageTable}'s genetic code).
     * @param options the restriction site options to avoid.
     * @param usageTable the codon usage table that was used to optimize the {@code oldSequenceString}.
     * @param oldSequenceString the original input sequence.
     * @throws DocumentOperationException if a - no results can be found that excludes all of the specified restriction sites, or
     * 2 - there is not enough memory to enumerate the possible solutions.
     */
    void avoidRestrictionSites(StringBuilder output, EnzymeSet options, CodonUsageTable usageTable, String oldSequenceString) throws DocumentOperationException {
        String sequence = output.toString();
        int sequenceLength = oldSequenceString.length();
        int maxSiteLength = 0;
        int minSiteLength = sequenceLength + 1;
        StringBuilder patternBuilder = new StringBuilder();
        // All usable sites are joined into one case-insensitive alternation so a single scan finds
        // any of them.
        for (j pattern : options.getPatterns()) {
            String patternString = pattern.d();
            int siteLength = pattern.a();
            // only sites no longer than the sequence are searched for
            if(siteLength <= sequenceLength) {
                if(patternBuilder.length() > 0) {
                    patternBuilder.append("|"); // OR
                }
                patternBuilder.append(patternString);
                if(siteLength > maxSiteLength) {
                    maxSiteLength = siteLength;
                }
                if(siteLength < minSiteLength) {
                    minSiteLength = siteLength;
                }
            }
        }
        // If no site fits in the sequence, the regex is never built, which also avoids compiling
        // an empty pattern.
        if(minSiteLength > sequenceLength) {
            // no small enough site
            return;
        }
        Pattern allSites = Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);
        int lastMatchEnd = 0;
        // The matcher scans the sequence as it was before any fixes; later replacements are
        // checked only by refiner.
        Matcher matcher = allSites.matcher(output.toString());
        Matcher refiner = allSites.matcher("");
        while(matcher.find()) {
            // Matches starting inside a window already handled are skipped.
            if(matcher.start() < lastMatchEnd) {
                // we already tried to fix this (and maybe succeeded)
                continue;
            }
            // The window starts up to one maximum site length before the match so that sites
            // reaching into the changed codons are caught.
            int refinementStart = Math.max(lastMatchEnd, (matcher.start() - maxSiteLength));
            lastMatchEnd = matcher.end();
            // Rounded down to a codon boundary: a start of 10 becomes 9.
            int replacementStart = refinementStart - (refinementStart % 3);
            int refinementRefStart = replacementStart + 1 - maxSiteLength;
            if(refinementRefStart < 0) {
                refinementRefStart = 0;
            }
            int replacementEnd = matcher.start() + maxSiteLength;
            // Rounded up to the end of a codon: a value of 10 becomes 12, and 12 stays 12.
            replacementEnd = (replacementEnd + 2) - ((replacementEnd - 1) % 3);
            if(replacementEnd > sequenceLength) {
                replacementEnd = sequenceLength;
            }
            // The check extends one maximum site length past the window so that sites running out
            // of the changed region are found.
            int refinementEnd = replacementEnd - 1 + maxSiteLength;
            if(refinementEnd > sequenceLength) {
                refinementEnd = sequenceLength;
            }

            // Candidates come from the sequence before any fixes, so codons changed by earlier
            // windows are not reused here.
            Set<CodonCandidate> newEntries = enumerateCodonCandidates(usageTable, sequence.substring(replacementStart, replacementEnd));
            List<CodonCandidate> list = new ArrayList<CodonCandidate>(newEntries);
            // Candidates are tried heaviest first, and an unchanged codon sorts above any log
            // weight.
            Collections.sort(list);
            boolean foundFix = false;
            for(CodonCandidate candidate : list) {
                output.replace(replacementStart, replacementEnd, candidate.codon);
                refiner.reset(output.substring(refinementRefStart, refinementEnd));
                // A site is accepted only if it starts at or after the end of the replaced codons;
                // sites there fall to later passes.
                if(!refiner.find() || refiner.start() >= (replacementEnd - refinementRefStart)) {
                    // no site starts within the replaced codons
                    foundFix = true;
                    break;
                }
            }
            if(!foundFix) {
                throw new DocumentOperationException("<html><b>No optimization could be found that avoids all of " +
                        "the specified restriction sites.</b><p>The automated process could not optimize <b>" +
                        oldSequenceString.substring(replacementStart, replacementEnd).toUpperCase() + "</b> at base " +
                        (replacementStart + 1) + ".<br>You can try to use fewer or different enzymes in the " +
                        "restriction set, or may be able to find a partial optimization by hand that avoids the " +
                        "matching sequence and allows the automatic optimization to complete.");
            }
        }
    }

    /**
     * Calculate the weight for a codon replacement. Returns a value above any log weight if the candidate is the
     * same as the original codon.
     *
     * @param original the codon we are trying to replace
     * @param candidate the codon we are trying for a replacement
     * @param table the CUT to use to find the weight
     * @return the weight for this codon replacement
     */
    private double getCandidateWeight(CodonState original, CodonState candidate, CodonUsageTable table) {
        // The unchanged codon scores 1e-5, which is above any log weight, so changes are kept to a
        // minimum.
        if(candidate.getIndex() == original.getIndex()) {
            return 1e-5;
        } else {
            return table.getWeight(candidate);
        }
    }

    /**
     * Lists every codon combination for the window; the count is the product of synonym counts, so
     * long windows grow exponentially.
     */
    private Set<CodonCandidate> enumerateCodonCandidates(CodonUsageTable usageTable, String codons) throws DocumentOperationException {
        assert codons.length() % 3 == 0;
        GeneticCode geneticCode = usageTable.getGeneticCode();
        CodonState original = parseCodon(geneticCode, codons.substring(0, 3));
        AminoAcidState translation = geneticCode.getTranslation(original);
        Set<CodonState> doppelgangerCodons = geneticCode.getCodonsForAminoAcid(translation);
        if(doppelgangerCodons.isEmpty()) {
            throw new DocumentOperationException("Codon Usage Table has no entries for amino acid '" +
                    translation.getThreeLetterName() + "'");
        }

        Set<CodonCandidate> candidates = new HashSet<CodonCandidate>();
        if(codons.length() <= 3) {
            // base case. The set contains each of the doppelgangerCodons with the weight for this codon
            for(CodonState codon : doppelgangerCodons) {
                double weight = getCandidateWeight(original, codon, usageTable);
                candidates.add(new CodonCandidate(codon.getCode(), weight));
            }
            return candidates;
        } else {
            Set<CodonCandidate> tailRecursion = enumerateCodonCandidates(usageTable, codons.substring(3));
            for(CodonState codon : doppelgangerCodons) {
                for(CodonCandidate candidate : tailRecursion) {
                    try {
                        // Running out of memory on a large product is turned into an operation
                        // error.
                        candidates.add(new CodonCandidate(codon.getCode() + candidate.codon, getCandidateWeight(original, codon, usageTable) + candidate.weight));
                    } catch (OutOfMemoryError e) {
                        throw new DocumentOperationException(e.getMessage(), e);
                    }
                }
            }
            return candidates;
        }
    }

    private CodonState parseCodon(GeneticCode originalGeneticCode, String originalCodon) throws DocumentOperationException {
        CodonState originalState = Codons.getState(originalCodon);
        if(originalState == null) {
            // this is an ambiguous codon. We could deal with it, but don't yet
            throw new DocumentOperationException("Invalid nucleotide codon triplet '" + originalCodon.toUpperCase() +
                    "'. Ambiguities are not supported.");
        }
        // An unknown stop status counts as false, so only definite stop codons are rejected.
        if(MaybeBoolean.booleanValue(originalGeneticCode.isStopCodonString(originalCodon))) {
            throw new DocumentOperationException("Stop codon found in source sequence '" + originalCodon.toUpperCase() + "'");
        }
        return originalState;
    }

    /**
     * Stores a combination of codons and their combined weight for use in optimization.
     */
    private static class CodonCandidate implements Comparable {
        String codon;
        double weight;

        CodonCandidate(String codon, double weight) {
            this.codon = codon;
            this.weight = weight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CodonCandidate that = (CodonCandidate) o;

            if (!codon.equals(that.codon)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return codon.hashCode();
        }

        @Override
        public String toString() {
            return "" + codon + "(" + weight + ")";
        }

        @Override
        public int compareTo(Object o) {
            if(this == o) {
                return 0;
            }
            CodonCandidate that = (CodonCandidate)o;
            // Sorts by weight descending and then by codon in reverse order; equal codons compare
            // equal, which matches equals.
            int i = that.codon.compareTo(this.codon);
            if(i == 0) {
                return 0;
            }
            int weightComparison = Double.compare(that.weight, weight);
            if(weightComparison != 0) {
                return weightComparison;
            }
            return i;
        }
    }
}
