package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.consensusSequence.g;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.p;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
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
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.CloningUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteFinder;
import com.nordedex.utilities.q;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class CodonOptimizationSequenceAnnotationGenerator extends SequenceAnnotationGenerator {

    @Override
    public String getUniqueId() {
        // The protein variant must have its own id because both variants share this class.
        String id = super.getUniqueId();
        if (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
            return id;
        }
        return id + "_backtranslate"; // To differentiate between nucleotide and protein
    }

    public CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    /**
     * Shared resolver used to merge nucleotide states into one ambiguity code.
     */
    private static g consensusResolver = g.a(SequenceType.NUCLEOTIDE, null);

    private final SequenceDocument.Alphabet alphabet;

    private static final String originalCodonQualifier = "Original";
    private static final String relativeAdaptivenessQualifier = "Relative Adaptiveness";
    private static final String relativeFrequencyQualifier = "Relative Frequency (fraction)";

    @Override
    public GeneiousActionOptions getActionOptions() {
        if (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
            return GeneiousActionOptions.createSubmenuActionOptions(
                    CloningMenu.cloningActionOptions,
                    new GeneiousActionOptions("Optimize Codons...", "Replaces codons in sequences with equivalent optimized codons")
                            .setInPopupMenu(true, 0.84).setProOnly(true)
            );
        } else {
            return new GeneiousActionOptions("Back Translate...", "Back translates protein to produce a nucleotide sequence")
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.18).setProOnly(true);
        }
    }

    @Override
    public String getHelp() {
        return "Tools for codon optimization of sequences.";
    }

    @Override
    public Options getOptions(
            AnnotatedPluginDocument[] documents,
            SelectionRange selectionRange
    ) throws DocumentOperationException {
        return new CodonOptimizationOptions(
                alphabet,
                documents,
                selectionRange
        );
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new CodonOptimizationOptions(alphabet);
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ?
                DocumentSelectionSignature.forNucleotideSequences(
                        1, Integer.MAX_VALUE, false
                ) :
                DocumentSelectionSignature.forProteinSequences(
                        1, Integer.MAX_VALUE, false
                )
        };
    }

    /**
     * Samples a codon (nucleotide triplet) given an amino acid. When {@code codonUsageTable} contains multiple
     * codons with weight of at least {@code threshold}, the codon is randomly chosen with probability proportional
     * to its relative frequency. When {@code rareOnly} is {@code true}, only rare codons are replaced and codons
     * at or above the supplied threshold are left unchanged.
     *
     * @param aminoAcid A valid amino acid.
     * @param codon The current codon (if any). Required if {@code rareOnly} is {@code true}
     * @param lastCodon The previous codon (if any), or {@code null}. Provided to avoid palindrome generation
     * @param codonUsageTable The codon usage table used to determine weights.
     * @param threshold Codons whose weight in {@code codonUsageTable} is at least {@code threshold} are candidates.
     * @param threshInFrac If {@code true}, {@code threshold} is compared with the log relative adaptiveness.
     *                  Otherwise, it is compared with the relative frequency
     * @param rareOnly   If {@code true}, only rare codons are replaced. Otherwise, if multiple codons for the
     *                   same amino acid have weight above the supplied threshold, one is chosen according to
     *                   the codons' relative frequencies.
     * @param seed The random number generator to sample with.
     * @return a codon
     * @throws IllegalArgumentException if {@code codon} is {@code null} and {@code rareOnly} is
     *                                  {@code true}
     * @throws DocumentOperationException if {@code codonUsageTable} contains no entries for {@code aminoAcid}
     */
    CodonState sampleCodon(
            AminoAcidState aminoAcid,
            CodonState codon,
            CodonState lastCodon,
            CodonUsageTable codonUsageTable,
            double threshold, boolean threshInFrac,
            boolean rareOnly,
            Random seed
    ) throws DocumentOperationException {
        // Rare-only mode compares the original codon's weight with the threshold, so it cannot run
        // without one.
        if (rareOnly && codon == null) {
            throw new IllegalArgumentException("Original codon must be specified to optimize only rare codons");
        }

        List<CodonFrequency> candidateCodons = candidateCodons(aminoAcid, codon, lastCodon, codonUsageTable, threshold, threshInFrac, rareOnly);
        if (candidateCodons.size() == 1) {
            return candidateCodons.get(0).codon;
        }


        // Sample a codon with probability proportional to its frequency.
        double totalFrequency = 0;
        for (CodonFrequency codonFrequency : candidateCodons) {
            totalFrequency += codonFrequency.frequency;
        }
        // u lies in [0, totalFrequency); with frequencies 0.2 and 0.8 and nextDouble 0.5, u is 0.5
        // and the second codon is picked because the running sum 0.2 is below it.
        double u = seed.nextDouble() * totalFrequency;
        double sum = 0;
        for (CodonFrequency codonFrequency : candidateCodons) {
            sum += codonFrequency.frequency;
            // Using >= means a codon with zero frequency is only picked when u is exactly zero and
            // it comes first.
            if (sum >= u) {
                return codonFrequency.codon;
            }
        }
        // We shouldn't be able to make it here
        b.c("Failed to randomly sample a codon: totalFrequency=" + sum + " u=" + u + " " +
                candidateCodons
                        .stream()
                        .map(codonWithFreq -> "freq(" + codonWithFreq.codon.getCode() + ")=" + codonWithFreq.frequency)
                        .collect(Collectors.joining(" ")));
        throw new IllegalStateException("Failed to randomly sample a codon.");

    }

    /**
     * Returns the candidate codons for an amino acid.
     *
     * @param aminoAcid A valid amino acid.
     * @param originalCodon The current codon (if any). Required if {@code rareOnly} is {@code true}
     * @param lastCodon The previous codon (if any), or {@code null}
     * @param codonUsageTable The codon usage table used to determine weights.
     * @param threshold Codons whose weight in {@code codonUsageTable} is at least {@code threshold} are candidates.
     * @param threshInFrac If {@code true}, {@code threshold} is compared with the log relative adaptiveness.
     *                     Otherwise, it is compared with the relative frequency
     * @param rareOnly If {@code true}, the original codon is kept when its weight reaches the threshold.
     * @return possible codon replacement(s) with their relative frequencies
     * @throws DocumentOperationException if {@code codonUsageTable} contains no entries for {@code aminoAcid}
     */
    private List<CodonFrequency> candidateCodons(
            AminoAcidState aminoAcid,
            CodonState originalCodon,
            CodonState lastCodon,
            CodonUsageTable codonUsageTable,
            double threshold, boolean threshInFrac,
            boolean rareOnly
    ) throws DocumentOperationException {
        Set<CodonState> candidateCodons = codonUsageTable.getGeneticCode().getCodonsForAminoAcid(aminoAcid);
        if (candidateCodons.isEmpty()) {
            throw new DocumentOperationException("Codon Usage Table has no entries for amino acid '" + aminoAcid.getThreeLetterName() + "'");
        }

        if (rareOnly) {
            double orCodCount = threshInFrac ?
                    codonUsageTable.getLogRelativeAdaptiveness(originalCodon) : codonUsageTable.getRelativeFrequency(originalCodon);
            // In rare-only mode the original codon is kept unchanged when it belongs to this amino
            // acid and already meets the threshold.
            if (candidateCodons.contains(originalCodon) && orCodCount >= threshold) {
                return Collections.singletonList(new CodonFrequency(originalCodon, 1));
            }
        }

        List<CodonFrequency> result = new ArrayList<>(candidateCodons.size());
        // Find codon with max weight
        CodonState maxCodon = null;
        // With log adaptiveness all weights are at most zero, so the start value must sit below
        // any possible weight.
        double max = -Double.MAX_VALUE;
        for (CodonState codon : candidateCodons) {
            double weight = threshInFrac ?
                    codonUsageTable.getLogRelativeAdaptiveness(codon) : codonUsageTable.getRelativeFrequency(codon);
            if (maxCodon == null || weight > max) {
                maxCodon = codon;
                max = weight;
            }
            if (weight >= threshold) {
                double frequency = codonUsageTable.getRelativeFrequency(codon);
                result.add(new CodonFrequency(codon, frequency));
            }
        }
        // When nothing reaches the threshold the single best codon is used, so a result is always
        // returned for a non-empty codon set.
        if (result.isEmpty()) {
            // if max weight is less than threshold then use max weight codon
            return Collections.singletonList(new CodonFrequency(maxCodon, 1));
        }
        // we sort the result so we don't have to worry about the order of candidate codons when randomly sampling
        result.sort(Comparator.comparing(codonWithFreq -> codonWithFreq.codon.toString()));


        // Dropping the previous codon avoids two identical codons in a row; it is only done when
        // at least two remain, so at least one candidate always survives.
        if (result.size() > 1) {
            return result.stream().filter(codonWithFreq -> !codonWithFreq.codon.equals(lastCodon)).collect(Collectors.toList());
        }
        return result;
    }

    @Override
    public boolean showDialogIfNoResultsFound() {
        return false;
    }

    private static class CodonFrequency {
        private final CodonState codon;
        private final double frequency;

        CodonFrequency(CodonState codon, double frequency) {
            this.codon = codon;
            this.frequency = frequency;
        }
    }

    private String ambiguousCodon(
            AminoAcidState aminoAcid,
            CodonState currentCodon,
            CodonUsageTable codonUsageTable,
            double threshold,
            boolean threshInFrac
    ) throws DocumentOperationException {
        List<CodonFrequency> candidateCodons = candidateCodons(aminoAcid, currentCodon, null, codonUsageTable, threshold, threshInFrac,
                false);
        if (candidateCodons.size() == 1) {
            return candidateCodons.get(0).codon.getCode();
        }

        char[] nucleotides = new char[3];
        // Combine the candidates' nucleotides at each position into one (possibly ambiguous) nucleotide
        for (int i=0; i<3; i++) {
            State nt = null;
            for (CodonFrequency codonFrequency : candidateCodons) {
                char c = codonFrequency.codon.getCode().charAt(i);
                if (nt == null) {
                    nt = Nucleotides.getState(c);
                } else {
                    // The resolver may return null when no single state covers both inputs, which
                    // the check below turns into an error.
                    nt = consensusResolver.a(nt, Nucleotides.getState(c));
                }
            }
            if (nt == null) {
                throw new IllegalStateException("No valid ambiguous nucleotide for codons: " +
                        candidateCodons
                                .stream()
                                .map(codonWithFreq -> codonWithFreq.codon.getCode())
                                .collect(Collectors.joining(",")));
            }
            nucleotides[i] = nt.getCode().charAt(0);
        }
        return new String(nucleotides);
    }

    public List<AnnotationGeneratorResult> generate(
            AnnotatedPluginDocument[] annotatedDocuments,
            SelectionRange selection,
            ProgressListener progress,
            Options options
    ) throws DocumentOperationException {
        final CodonOptimizationOptions optimizationOptions = (CodonOptimizationOptions)options;
        final GeneticCode codeFilter = optimizationOptions.getSourceGeneticCode();
        final GeneticCode targetCode = optimizationOptions.getTargetGeneticCode();

        final CodonUsageTable codonUsageTable;
        try {
            codonUsageTable = new CodonUsageTable(optimizationOptions.getCodonUsageTableFile(), targetCode);
        } catch (IOException e) {
            throw new DocumentOperationException("Error reading CUT file '" + optimizationOptions.getCodonUsageTableFile() + "', " + e.getMessage(), e);
        }

        final boolean isNewDocument = optimizationOptions.isCreateNewDocument();
        final String formattedName = uniqueDocumentName(optimizationOptions.getResultNameFormat());
        final boolean threshInFrac= optimizationOptions.isThresholdInFraction();
        double threshold = optimizationOptions.getThreshold();
        // With the fraction setting the threshold is moved to log space to compare with log
        // relative adaptiveness; a negative threshold is left as is and also disables the track's
        // threshold qualifier.
        if (threshold >= 0 && threshInFrac) {
            threshold = Math.log(threshold);
        }

        final EnzymeSet enzymeSet = optimizationOptions.getEnzymeSetToAvoid();
        final boolean fromScript = PluginUtilities.isRunningFromScript();
        final SelectionRange selectionToUse = optimizationOptions.isSelectionOnly() ? selection : null;

        if (isNewDocument) {
            List<NucleotideSequenceDocument> resultSequences = new ArrayList<>();
            // When run from a script, one result document is built per input document instead of
            // one for the whole selection.
            List<AnnotationGeneratorResult> resultDocs = fromScript ? new ArrayList<>(annotatedDocuments.length) : null;
            int selectionSequenceCounter = 0;
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                GeneticCode resolvedSourceCode = codeFilter == null ? null :
                        resolveGeneticCode(codeFilter, annotatedDocument);
                List<SequenceDocument> sequences = SequenceUtilities.getSequences(
                        new AnnotatedPluginDocument[]{annotatedDocument}, alphabet, ProgressListener.EMPTY
                );
                for (SequenceDocument sequence : sequences) {
                    try {
                        // The selection counter numbers sequences across all input documents, so
                        // it only advances when a selection is in use.
                        List<Interval> selectedRegions = selectionToUse == null ? null :
                                selectionToUse.getResidueIntervals(selectionSequenceCounter++);

                        NucleotideSequenceDocument resultSequence = alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ?
                                optimizeSequence(
                                        (NucleotideSequenceDocument)sequence,
                                        selectedRegions,
                                        resolvedSourceCode,
                                        codonUsageTable,
                                        threshold, threshInFrac,
                                        optimizationOptions.isRareCodonsOnly(),
                                        enzymeSet
                                ) :
                                backTranslate(
                                        (AminoAcidSequenceDocument)sequence,
                                        selectedRegions,
                                        codonUsageTable,
                                        threshold, threshInFrac,
                                        optimizationOptions.isAmbiguousBackTranslation(),
                                        enzymeSet
                                );
                        resultSequences.add(resultSequence);
                    } catch (DocumentOperationException e) {
                        rethrowWithSource(annotatedDocument, sequence, e);
                    }
                }
                if (fromScript) {
                    boolean singleSequence = resultSequences.size() == 1 && DocumentType.isSequence(annotatedDocument);
                    String documentName = formattedName.replace("{INPUT_DOCUMENT_NAME}", annotatedDocument.getName());
                    resultDocs.addAll(buildResultDocument(singleSequence, targetCode, codonUsageTable, documentName, resultSequences));
                    // Cleared so the next input document's sequences are not added to this
                    // document's result.
                    resultSequences.clear();
                }
            }
            if (fromScript) {
                return resultDocs;
            }
            // A single result is kept as a plain sequence only when it came from a sequence
            // document; otherwise a list document is built.
            final boolean singleSequence = resultSequences.size() == 1 && DocumentType.isSequence(annotatedDocuments[0]);
            return buildResultDocument(singleSequence, targetCode, codonUsageTable, formattedName, resultSequences);
        } else {
            final List<AnnotationGeneratorResult> resultEdits = new ArrayList<>();
            int selectionSequenceCounter = 0;
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                // Editing in place always needs a source code, so codeFilter is resolved without
                // the null check used when creating new documents.
                GeneticCode sourceGeneticCode = resolveGeneticCode(codeFilter, annotatedDocument);
                List<SequenceDocument> sequences = SequenceUtilities.getSequences(
                        new AnnotatedPluginDocument[]{annotatedDocument}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY
                );

                for (SequenceDocument sequence : sequences) {
                    List<Interval> selectedRegions = selectionToUse == null ? null :
                            selectionToUse.getResidueIntervals(selectionSequenceCounter++);
                    try {
                        resultEdits.add(
                                optimizeRegions(
                                        (NucleotideSequenceDocument)sequence,
                                        selectedRegions,
                                        sourceGeneticCode,
                                        codonUsageTable,
                                        threshold, threshInFrac,
                                        optimizationOptions.isRareCodonsOnly(),
                                        enzymeSet,
                                        null
                                )
                        );
                    } catch (DocumentOperationException e) {
                        rethrowWithSource(annotatedDocument, sequence, e);
                    }
                }
            }
            return resultEdits;
        }
    }

    private AnnotationGeneratorResultsOnSingleSequence buildResultDocument(
            boolean isOneSequenceFromOneDocument,
            GeneticCode code,
            CodonUsageTable codonUsageTable,
            String formattedName,
            List<NucleotideSequenceDocument> resultSequences
    ) {
        AnnotatedPluginDocument resultDocument;
        if (isOneSequenceFromOneDocument) {
            DefaultSequenceDocument sequenceDocument = SequenceUtilities.createSequenceCopyEditable(resultSequences.get(0));
            sequenceDocument.setName(formattedName);
            resultDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
            resultDocument.setFieldValue(DocumentField.GENETIC_CODE_FIELD, code.getDescription());
        } else {
            DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(resultSequences);
            sequenceListDocument.setName(formattedName);
            resultDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
        }
        try {
            DocumentHistory history = resultDocument.getDocumentHistory();
            DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
            entry.addField("codonUsageTable", "Codon Usage Table", codonUsageTable.getName());
            history.addHistoryEntry(entry);
        } catch (IOException e) {
            b.c("Failed to retrieve history for codon optimization document");
        }


        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        result.addGeneratedDocument(resultDocument);
        return new AnnotationGeneratorResultsOnSingleSequence(resultSequences.size(), 0, result);
    }

    private void rethrowWithSource(
            AnnotatedPluginDocument annotatedDocument,
            SequenceDocument sequence,
            DocumentOperationException exception
    ) throws DocumentOperationException {
        String sequenceLabel;
        if (DocumentType.isSequenceList(annotatedDocument)) {
            sequenceLabel = "In " + annotatedDocument.getName() + " / " + sequence.getName();
        } else {
            sequenceLabel = "In " + sequence.getName();
        }
        throw new DocumentOperationException(sequenceLabel + ": " + exception.getMessage());
    }

    private GeneticCode resolveGeneticCode(
            GeneticCode codeFilter,
            AnnotatedPluginDocument annotatedDocument
    ) throws DocumentOperationException{
        GeneticCode resolvedSourceCode = codeFilter;
        // The name "bySequence" marks a choice to take the genetic code from each input document
        // instead.
        if (resolvedSourceCode.getName().equals("bySequence")) {
            resolvedSourceCode = CloningUtilities.getGeneticCode(annotatedDocument);
        }
        return resolvedSourceCode;
    }

    private NucleotideSequenceDocument optimizeSequence(
            NucleotideSequenceDocument sequence,
            List<Interval> regionsToOptimize,
            GeneticCode sourceCode,
            CodonUsageTable codonUsageTable,
            double threshold, boolean threshInFrac,
            boolean onlyRare,
            EnzymeSet enzymeSet
    ) throws DocumentOperationException {
        // One entry is added per region, including an empty string for regions shorter than a
        // codon, so rebuildSequence can pair them up by index.
        List<CharSequence> optimizedNucleotideSequences = new ArrayList<>(regionsToOptimize == null ? 1 : regionsToOptimize.size());

        AnnotationGeneratorResult annotationGeneratorResult = optimizeRegions(sequence, regionsToOptimize, sourceCode, codonUsageTable, threshold, threshInFrac, onlyRare,
                enzymeSet, optimizedNucleotideSequences);

        return rebuildSequence(sequence, regionsToOptimize, optimizedNucleotideSequences, null,
                annotationGeneratorResult.getSequenceTracksToAdd(), codonUsageTable.getGeneticCode());
    }

    private NucleotideSequenceDocument backTranslate(
            AminoAcidSequenceDocument sequence,
            List<Interval> regionsToBackTranslate,
            CodonUsageTable codonUsageTable,
            double threshold, boolean threshInFrac,
            boolean useAmbiguousCodons,
            EnzymeSet enzymeSet
    ) throws DocumentOperationException {
        StringBuilder newSequence = new StringBuilder();
        if (regionsToBackTranslate == null) {
            // A null region list means the whole protein is translated back.
            regionsToBackTranslate = Collections.singletonList(new Interval(0, sequence.getSequenceLength()));
        }
        for (Interval interval : regionsToBackTranslate) {
            AminoAcidSequenceDocument subject;
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{interval});
            options.setResiduesOnly(true);
            subject = (AminoAcidSequenceDocument)SequenceExtractionUtilities.extract(sequence, options);
            if (subject == null) {
                throw new DocumentOperationException("Failed too extract region to annotate");
            }
            newSequence.append(backTranslateRegion(codonUsageTable, threshold, threshInFrac, false, useAmbiguousCodons, subject, null));
        }
        // Restriction sites are avoided over the joined result, so sites spanning the join between
        // two regions are caught as well.
        if (enzymeSet != null) {
            avoidRestrictionSites(newSequence, enzymeSet, codonUsageTable, null);
        }

        String newBaseName = sequence.getName() + " (backtranslated)";
        DefaultNucleotideSequence backTranslatedSequence = new DefaultNucleotideSequence(newBaseName, newSequence);
        SequenceExtractionUtilities.copyDocumentFields(sequence, backTranslatedSequence, true);
        q.a(sequence).forEach(backTranslatedSequence::addSequenceAnnotation);
        List<SequenceTrack> tracks = q.b(sequence);
        if (tracks != null && !tracks.isEmpty()) {
            SequenceTrack.Manager manager = backTranslatedSequence.getTrackManager(false);
            for (SequenceTrack track : tracks) {
                track.setName(manager.getUniqueTrackName(track.getName()));
                manager.addTrack(track);
            }
        }
        return backTranslatedSequence;
    }

    private String uniqueDocumentName(String name) throws DocumentOperationException {
        if (!TestGeneious.isRunningTest()) {
            try {
                WritableDatabaseService destination = ServiceUtilities.getResultsDestination();
                // A missing results destination is treated as a cancelled operation.
                if (destination == null) {
                    throw new DocumentOperationException.Canceled();
                }
                name = DocumentUtilities.getUniqueNameForDocument(name, destination);
            } catch (DatabaseServiceException e) {
                // fall through
            }
        }
        return name;
    }

    /**
     * @param sequence the sequence to generate annotations and sequence on
     * @param optimizedCodons A list to add the optimized nucleotide sequences to. Optional.
     * @return The results
     */
    private SequenceAnnotationGenerator.AnnotationGeneratorResult optimizeRegions(
            NucleotideSequenceDocument sequence,
            List<Interval> regionsToOptimize,
            GeneticCode sourceCode, CodonUsageTable codonUsageTable,
            double threshold, boolean threshInFrac,
            boolean onlyRare,
            EnzymeSet enzymeSet,
            List<CharSequence> optimizedCodons
    ) throws DocumentOperationException {
        List<SequenceAnnotation> optimizedCodonAnnotations = new ArrayList<>();
        if (regionsToOptimize == null) {
            // Without a selection only whole codons from the start are optimized; for example
            // length 100 gives the interval 0 to 99.
            regionsToOptimize = Collections.singletonList(new Interval(0, sequence.getSequenceLength() / 3 * 3));
        }
        for (Interval selectedRegion : regionsToOptimize) {
            int regionLength = selectedRegion.getLength();
            int regionStart = selectedRegion.getMin();
            if (regionLength % 3 != 0) {
                // Selection wasn't a multiple of three, so clip out the end instead of failing.
                regionLength -= (regionLength % 3);
            }
            if (regionLength == 0) {
                // whole selection is less than a complete codon
                if (optimizedCodons != null) {
                    optimizedCodons.add("");
                }
                continue;
            }
            Interval codonCoveringRegion = new Interval(regionStart, regionStart + regionLength);
            // The unoptimized text includes any clipped trailing bases; those bases are not
            // compared or replaced.
            SequenceCharSequence unoptimized = sequence.getCharSequence().subSequence(selectedRegion.getMin(), selectedRegion.getMaxExclusive());
            AminoAcidSequenceDocument regionTranslation;

            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{codonCoveringRegion});
            // Translation starts at frame offset 0 of the clipped region, so the region start
            // decides the reading frame.
            extractionOptions.setTranslation(sourceCode, 0, false, false);
            regionTranslation = (AminoAcidSequenceDocument) SequenceExtractionUtilities.extract(sequence, extractionOptions);
            if (regionTranslation == null) {
                throw new DocumentOperationException("Failed to translate input nucleotide sequence");
            }

            StringBuilder optimizedSequence = backTranslateRegion(codonUsageTable, threshold, threshInFrac,
                    onlyRare, false, regionTranslation, unoptimized);
            if (enzymeSet != null) {
                avoidRestrictionSites(optimizedSequence, enzymeSet, codonUsageTable, unoptimized);
            }
            // Annotation intervals are 1-based and inclusive, so codon i becomes i+1 to i+3
            // shifted by the region start.
            optimizedCodonAnnotations.addAll(optimizedCodonAnnotations(unoptimized, optimizedSequence, codonUsageTable, codonCoveringRegion.getMin()));
            if (optimizedCodons != null) {
                optimizedCodons.add(optimizedSequence);
            }
        }
        return createTrackResult(optimizedCodonAnnotations, codonUsageTable, threshold, threshInFrac);
    }

    NucleotideSequenceDocument rebuildSequence(
            NucleotideSequenceDocument sequence,
            List<Interval> regionsToOptimize,
            List<CharSequence> optimizedNucleotideSequences,
            String newName,
            List<SequenceTrack> tracksToAdd,
            GeneticCode geneticCode
    ) throws DocumentOperationException {
        DefaultSequenceDocument resultSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
        if (regionsToOptimize == null) {
            // A null region list means one region starting at 0; the replacement text may be
            // shorter than the sequence and the remainder is copied unchanged.
            regionsToOptimize = Collections.singletonList(new Interval(0, resultSequence.getSequenceLength()));
        }
        if (optimizedNucleotideSequences.size() != regionsToOptimize.size()) {
            throw new IllegalArgumentException("Number of new sequences doesn't match number of optimized regions");
        }

        CharSequence originalSequence = sequence.getCharSequence();
        StringBuilder newSequence = new StringBuilder(resultSequence.getSequenceLength());

        int p = 0;
        for (int i=0; i<regionsToOptimize.size(); i++) {
            CharSequence replacementSequence = optimizedNucleotideSequences.get(i);

            Interval region = regionsToOptimize.get(i);
            if (p < region.getMin()) {
                newSequence.append(originalSequence.subSequence(p, region.getMin()));
            }
            newSequence.append(replacementSequence);
            // The copy position moves past only the replacement length, so the clipped bases of a
            // region are kept from the original.
            p = region.getMin() + replacementSequence.length();
        }
        if (p < originalSequence.length()) {
            newSequence.append(originalSequence.subSequence(p, originalSequence.length()));
        }

        // Optimization never changes length, since each codon is swapped for another of three
        // bases.
        assert newSequence.length() == originalSequence.length();

        // Restriction site annotations are regenerated because the new bases may create or remove
        // sites.
        List<SequenceAnnotation> outAnnotations = withRestrictionSites(resultSequence, newSequence);
        resultSequence.setSequenceAndAnnotations(newSequence.toString(), outAnnotations);

        if (tracksToAdd != null && tracksToAdd.size() > 0) {
            SequenceTrack.Manager manager = resultSequence.getTrackManager(false);
            for (SequenceTrack sequenceTrack : tracksToAdd) {
                sequenceTrack.setName(manager.getUniqueTrackName(sequenceTrack.getName()));
                manager.addTrack(sequenceTrack);
            }
        }
        if (newName != null) {
            resultSequence.setName(newName);
        }
        resultSequence.setFieldValue(DocumentField.GENETIC_CODE_FIELD, geneticCode.getDescription());
        return (NucleotideSequenceDocument) resultSequence;
    }

    /**
     * Keeps the sequence's annotations but regenerates the restriction site annotations on the new sequence.
     *
     * @param resultSequence the sequence the annotations come from
     * @param newSequence the new sequence
     * @return A list of annotations to set on the new document
     */
    private List<SequenceAnnotation> withRestrictionSites(
            DefaultSequenceDocument resultSequence,
            StringBuilder newSequence
    ) throws DocumentOperationException {

        List<SequenceAnnotation> outAnnotations = new ArrayList<>(resultSequence.getSequenceAnnotations());
        EnzymeSet enzymeSet = enzymeSetFromAnnotations(outAnnotations);

        // A throwaway sequence holds the new bases only so the site finder can scan them.
        DefaultNucleotideSequence toGenerateOn = new DefaultNucleotideSequence("toGenerateOn", newSequence.toString());
        List<SequenceAnnotation> generatedAnnotations;
        List<SequenceAnnotation> withoutRestrictionSites = new ArrayList<>(outAnnotations);
        withoutRestrictionSites.removeAll(SequenceUtilities.getAnnotationsOfType(outAnnotations, "restriction site"));
        try {
            generatedAnnotations = RestrictionSiteFinder.findRestrictionSites(toGenerateOn, enzymeSet);
        } catch (DocumentOperationException e) {
            // If sites cannot be found, old restriction site annotations are still dropped, so
            // none describe the old bases.
            return withoutRestrictionSites;
        }
        withoutRestrictionSites.addAll(generatedAnnotations);

        return withoutRestrictionSites;
    }

    private EnzymeSet enzymeSetFromAnnotations(List<SequenceAnnotation> annotations) throws DocumentOperationException {
        EnzymeSet enzymeSet = new EnzymeSet("enzymeSet");

        List<SequenceAnnotation> restrictionSites = SequenceUtilities.getAnnotationsOfType(annotations, "restriction site");
        for (SequenceAnnotation site : restrictionSites) {
            String recognitionSequence = site.getQualifierValue("Recognition pattern");

            // An empty pattern qualifier means the enzymes are found by matching names in the full
            // enzyme list.
            if (recognitionSequence.length() == 0) {
                // Without a recognition pattern, the name holds a comma separated list of enzyme names
                Set<String> siteNames = new HashSet<>(Arrays.asList(site.getName().split(", ")));

                List<RestrictionEnzyme> allEnzymes = new LinkedList<>(EnzymeSet.getAllEnzymes());
                for (RestrictionEnzyme enzyme : allEnzymes) {
                    if (siteNames.contains(enzyme.f())) {
                        enzymeSet.add(enzyme);
                    }
                }
            } else {
                enzymeSet.add(RestrictionEnzyme.a(site.getName(), recognitionSequence));
            }
        }

        return enzymeSet;
    }

    private List<SequenceAnnotation> optimizedCodonAnnotations(CharSequence unoptimizedRegion, CharSequence optimizedRegion, CodonUsageTable codonUsageTable, int baseLineOffset) {
        int length = optimizedRegion.length();
        List<SequenceAnnotation> out = new ArrayList<>();
        for (int i=0; i<length; i+=3) {
            String untranslated = unoptimizedRegion.subSequence(i, i+3).toString();
            String translated = optimizedRegion.subSequence(i, i+3).toString();
            assert translated.length() == 3;
            // Comparison ignores case so that changing only the letter case is not reported as an
            // optimized codon.
            if (!untranslated.equalsIgnoreCase(translated)) {
                SequenceAnnotation optimizedAnnotation = new SequenceAnnotation(translated, "Optimized Codon");
                optimizedAnnotation.addInterval(new SequenceAnnotationInterval(
                        i+1+baseLineOffset,
                        i+3+baseLineOffset,
                        SequenceAnnotationInterval.Direction.leftToRight));
                optimizedAnnotation.addQualifier(
                        relativeAdaptivenessQualifier,
                        roundToString(Math.exp(codonUsageTable.getLogRelativeAdaptiveness(Codons.getState(translated))))
                );
                optimizedAnnotation.addQualifier(
                        relativeFrequencyQualifier,
                        roundToString(codonUsageTable.getRelativeFrequency(Codons.getState(translated)))
                );
                optimizedAnnotation.addQualifier(
                        originalCodonQualifier,
                        untranslated.toUpperCase()
                );
                out.add(optimizedAnnotation);
            }
        }
        return out;
    }

    private SequenceAnnotationGenerator.AnnotationGeneratorResult createTrackResult(
            List<SequenceAnnotation> optimizedCodonAnnotations, CodonUsageTable codonUsageTable,
            double threshold, boolean threshInFrac) {
        SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();

        if (!optimizedCodonAnnotations.isEmpty()) {
            SequenceTrack optimizedTrack = new SequenceTrack("Optimized Codons");
            if (threshold >= 0) {
                optimizedTrack.addQualifier(new SequenceAnnotationQualifier(
                        "Threshold",
                        threshInFrac ?
                                roundToString(Math.exp(threshold)) :
                                Double.toString(threshold)));
            }
            optimizedTrack.addQualifier(new SequenceAnnotationQualifier(
                    "Codon Usage Table", codonUsageTable.getName()));
            optimizedTrack.addQualifier(new SequenceAnnotationQualifier(
                    "Genetic Code", codonUsageTable.getGeneticCode().getDescription()));
            optimizedTrack.setAnnotationColoringQualifier(relativeAdaptivenessQualifier);

            optimizedTrack.setAnnotations(optimizedCodonAnnotations);
            result.addSequenceTrackToAdd(optimizedTrack);
        }
        return result;
    }
    private String roundToString(double d) {
        // Rounds to three decimal places; for example 0.12345 becomes 0.123.
        d = Math.round(d * 1000.);
        d = d / 1000d;
        return Double.toString(d);
    }

    StringBuilder backTranslateRegion(CodonUsageTable codonUsageTable, double threshold, boolean threshInFrac,
                             boolean rareCodonsOnly, boolean ambiguousCodons, AminoAcidSequenceDocument translation,
                             CharSequence unoptimizedRegion) throws DocumentOperationException {
        int translationLength = translation.getSequenceLength();
        StringBuilder newSequence = new StringBuilder(3 * translationLength);

        CodonState lastCodon = null;
        // Seeded so that repeated runs give the same result
        Random codonRandomiser = new Random(1L);
        for (int i=0; i<translationLength; i++) {
            CharSequence oldCodon;
            CodonState oldCodonKey;
            if (unoptimizedRegion == null) {
                oldCodonKey = null;
            } else {
                oldCodon = unoptimizedRegion.subSequence(3*i, 3*i+3);
                oldCodonKey = parseCodon(oldCodon.toString());
            }
            AminoAcidState aminoAcidState = AminoAcids.getState(translation.getCharSequence().charAt(i));
            // Only stop and the first 20 amino acid states get codons; other states such as
            // ambiguity codes become NNN.
            if (aminoAcidState.isStop() || aminoAcidState.getIndex() < 20) {
                String newCodon;
                if (ambiguousCodons) {
                    newCodon = ambiguousCodon(aminoAcidState, oldCodonKey, codonUsageTable, threshold, threshInFrac);
                } else {
                    CodonState newCodonKey = sampleCodon(aminoAcidState, oldCodonKey, lastCodon, codonUsageTable, threshold, threshInFrac,
                            rareCodonsOnly, codonRandomiser);
                    newCodon = newCodonKey.getCode();
                    // Ambiguous codons do not update lastCodon, since they are built without the
                    // repeat check.
                    lastCodon = newCodonKey;
                }
                assert newCodon.length() == 3;
                newSequence.append(newCodon);
            } else {
                newSequence.append("NNN");
            }
        }
        // The output follows the input's alphabet, so RNA input gives RNA output.
        if (unoptimizedRegion != null && SequenceUtilities.isPredominantlyRna(unoptimizedRegion, 10000)) {
            newSequence = new StringBuilder(SequenceUtilities.asRna(newSequence));
        }
        return newSequence;
    }

    void avoidRestrictionSites(StringBuilder newSequence, EnzymeSet enzymeSet, CodonUsageTable codonUsageTable,
                                       CharSequence unoptimizedRegion) throws DocumentOperationException {
        String constString = newSequence.toString();
        // For optimization the length of the original region bounds the window, so trailing bases
        // outside whole codons are never edited.
        int sequenceLength = unoptimizedRegion == null ? newSequence.length() : unoptimizedRegion.length();
        int maxSiteLength = 0;
        int minSiteLength = sequenceLength + 1;
        StringBuilder patternStringBuilder = new StringBuilder();
        for (p enzymePattern : enzymeSet.getPatterns()) {
            String thisPatternString = enzymePattern.i();
            int thisLength = enzymePattern.f();
            // A site longer than the region can never occur in it, so its pattern is left out of
            // the combined regex.
            if (thisLength > sequenceLength) {
                continue;
            }
            if (patternStringBuilder.length() > 0) {
                patternStringBuilder.append("|");
            }
            patternStringBuilder.append(thisPatternString);
            if (thisLength > maxSiteLength) {
                maxSiteLength = thisLength;
            }
            if (thisLength < minSiteLength) {
                minSiteLength = thisLength;
            }
        }
        // minSiteLength only stays above sequenceLength when every pattern was skipped, which also
        // leaves the pattern empty; an empty pattern would match everywhere.
        if (minSiteLength > sequenceLength) { // check no patterns short enough to fit.
            return;
        }

        Pattern pattern = Pattern.compile(patternStringBuilder.toString(), Pattern.CASE_INSENSITIVE);
        int windowStart = 0;
        // newSequence will initially be the sequence generated by backTranslate(); we search it for restriction
        // recognition sites ...
        Matcher matcher = pattern.matcher(newSequence.toString());
        Matcher surroundMatcher = pattern.matcher("");
        // One matcher is reused for every candidate window; reset() points it at each new
        // substring instead of compiling or allocating again.
        while (matcher.find()) {
            if (matcher.start() < windowStart) { // we've already edited the sequence in this window
                continue;
            }
            // The edit window reaches back up to one site length before the match so codons that
            // begin a site spanning the match start are rewritten too, but never before the end of
            // the last window already edited.
            int overlapStart = Math.max(windowStart, matcher.start() - maxSiteLength); // overlap
            // Matches starting before this point were found in the text as it was before editing
            // and are skipped, since that stretch has already been rewritten.
            windowStart = matcher.end();
            // Rounds down to a codon boundary so only whole codons are swapped; for example
            // overlapStart 7 gives startCodon 6.
            int startCodon = overlapStart - overlapStart % 3;
            // The checked surround starts a site length minus one before the edit so a new site
            // straddling the left edge of the replacement is still seen.
            int surroundStart = startCodon + 1 - maxSiteLength;
            if (surroundStart < 0) {
                surroundStart = 0;
            }
            int thisRecognitionEnd = matcher.start() + maxSiteLength;
            // Rounds the end up to a codon boundary, exclusive; for example thisRecognitionEnd 10
            // gives 2 + 10 - 0 = 12, and 12 gives 2 + 12 - 2 = 12.
            int endCodon = 2 + thisRecognitionEnd - (thisRecognitionEnd - 1) % 3;
            // Clipped so the substring of constString and the replacement never run past the
            // region being optimized.
            if (endCodon > sequenceLength) {
                endCodon = sequenceLength;
            }
            int surroundEnd = endCodon - 1 + maxSiteLength;
            if (surroundEnd > sequenceLength) {
                surroundEnd = sequenceLength;
            }

            // construct the candidate replacement codon words, highest weight first
            List<CodonCandidate> codonCandidates = new ArrayList<>(enumerateCodonCombinations(codonUsageTable,
                    constString.substring(startCodon, endCodon)));
            // Sorted by weight, highest first, with codon text breaking ties so the choice is
            // repeatable.
            Collections.sort(codonCandidates);

            // use the first candidate which eliminates the recognition site
            boolean fixed = false;
            // Each attempt overwrites the same span; the replacement is always the same length
            // because every candidate holds the same number of codons.
            for (CodonCandidate codonCandidate : codonCandidates) {
                newSequence.replace(startCodon, endCodon, codonCandidate.codonString);
                String candidateSurround = newSequence.substring(surroundStart, surroundEnd);
                surroundMatcher.reset(candidateSurround);
                // A match at or past endCodon in the surround lies wholly after the replaced
                // codons and is left for the outer loop to handle.
                if (!surroundMatcher.find() ||
                        surroundMatcher.start() >= endCodon - surroundStart) {
                    // no site overlaps the replaced codons any more
                    fixed = true;
                    break;
                }
            }
            // If no combination works the sequence is left holding the last candidate tried, and
            // the whole run fails.
            if (!fixed) {
                CharSequence cs = unoptimizedRegion == null ? newSequence.subSequence(startCodon, endCodon) :
                        unoptimizedRegion.subSequence(startCodon, endCodon);
                throw new DocumentOperationException("<html><b>No optimization could be found that avoids all of the specified restriction sites.</b><p>The automated process could not " +
                        (unoptimizedRegion == null ? "backtranslate" : "optimize") + " <b>" + cs.toString().toUpperCase() + "</b> at base " + (startCodon + 1) +
                        ".<br>You can try to use fewer or different enzymes in the restriction set, or may be able to find a partial optimization by hand " +
                        "that avoids the matching sequence and allows the automatic optimization to complete.");
            }
        }
    }

    private double transitionCost(CodonState initial, CodonState next, CodonUsageTable codonUsageTable) {
        if (next.getIndex() != initial.getIndex()) {
            // The cost is the log relative adaptiveness, at most zero, so summed costs rank
            // combinations by the product of their adaptiveness.
            return codonUsageTable.getLogRelativeAdaptiveness(next);
        }
        // Keeping the original codon gets a tiny positive cost so, after the descending sort,
        // unchanged codons come before any substitution whose log adaptiveness is at most zero.
        return .00001;
    }

    private Set<CodonCandidate> enumerateCodonCombinations(CodonUsageTable codonUsageTable, String codons)
            throws DocumentOperationException {
        assert codons.length() % 3 == 0;
        GeneticCode code = codonUsageTable.getGeneticCode();

        // Each synonymous codon for the first position is combined with every combination for the remaining codons;
        // keeping the original codon costs almost nothing.
        CodonState initial = parseCodon(codons.substring(0, 3));
        AminoAcidState initialAA = code.getTranslation(initial);
        Set<CodonState> codonsForAminoAcid = code.getCodonsForAminoAcid(initialAA);
        if (codonsForAminoAcid.isEmpty()) {
            throw new DocumentOperationException("Codon Usage Table has no entries for amino acid '" + initialAA.getThreeLetterName() + "'");
        }
        Set<CodonCandidate> result = new HashSet<>();
        if (codons.length() <= 3) {
            for (CodonState codon : codonsForAminoAcid) {
                double weight = transitionCost(initial, codon, codonUsageTable);
                result.add(new CodonCandidate(codon.getCode(), weight));
            }
            return result;
        }
        codons = codons.substring(3);
        // Recursion gives every combination of synonymous codons across the window, so the set
        // grows as the product of the synonym counts per codon; six codons of six synonyms each
        // already give 46656 candidates.
        Set<CodonCandidate> followingPossibilities = enumerateCodonCombinations(codonUsageTable, codons);
        for (CodonState codon : codonsForAminoAcid) {
            for (CodonCandidate followingCandidate : followingPossibilities) {
                try {
                    result.add(new CodonCandidate(codon.getCode() + followingCandidate.codonString,
                            transitionCost(initial, codon, codonUsageTable) + followingCandidate.weight));
                }
                catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
        }
        return result;
    }

    private CodonState parseCodon(String codon) throws DocumentOperationException {
        CodonState state = Codons.getState(codon);
        if (state == null || state.isAmbiguous()) {
            throw new DocumentOperationException("Invalid nucleotide codon triplet '" + codon.toUpperCase() + "'. Ambiguities and gaps are not supported.");
        }
        return state;
    }

    /**
     * Candidates are equal by codon text only, so a set keeps one weight per codon string.
     */
    private static class CodonCandidate implements Comparable {
        String codonString;
        double weight;

        CodonCandidate(String codon, double weight) {
            this.codonString = codon;
            this.weight = weight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CodonCandidate that = (CodonCandidate) o;

            return codonString.equals(that.codonString);

        }

        @Override
        public int hashCode() {
            return codonString.hashCode();
        }

        @Override
        public String toString() {
            return codonString + "(" + weight + ")";
        }
        
        public int compareCandidates(CodonCandidate o) {
            if (this == o) {
                return 0;
            }
            // Equal codon text compares as equal regardless of weight, matching equals() and
            // hashCode(), which use only the codon text.
            int cCodon = o.codonString.compareTo(codonString);
            if (cCodon == 0) {
                return 0;
            }
            // Arguments are reversed so larger weights sort first.
            int result = Double.compare(o.weight, weight);
            if (result == 0) {
                return cCodon;
            }
            return result;
        }
        
        @Override
        public int compareTo(Object o) {
            return compareCandidates((CodonCandidate)o);
        }        
    }


}
