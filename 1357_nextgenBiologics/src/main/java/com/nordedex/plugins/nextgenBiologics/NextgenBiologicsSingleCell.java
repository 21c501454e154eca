/*
 * Runs a single-cell antibody workflow over one or more nucleotide documents and adds the
 * annotated, paired heavy/light results through the operation callback. The input is first grouped
 * by UMI into batches, and each batch goes through a staged pipeline. The stages are mate merging,
 * primer trimming, length trimming, reduction to the longest reads, optional de novo assembly and
 * consensus, annotation, and then either read mapping or clustering-based filtering. Each batch's
 * surviving sequences go into one shared sequence list, where a dominant heavy/light pair is
 * stored as mates, and that list is annotated once more at the end. A single PipelineContext
 * carries options, callback, output folder and per-sample name and read count, and the loop must
 * reset those per-sample values before each batch is processed.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.f;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Document operation offered from the Tools menu. It accepts any number (at least one) of
 * nucleotide sequence documents and turns them into annotated antibody chain sequences.
 */
public class NextgenBiologicsSingleCell extends DocumentOperation {
    @Override
    public String getUniqueId() {
        return "SingleCellAntibodyAnalysis";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Menu label and the two icon sizes used for the action; the empty string is the action's
        // description text.
        return new GeneiousActionOptions("Single Cell Antibody Analysis...", "", IconUtilities.getIcons("nucleotideList16.png", "nucleotideList32.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        // Help text comes from a freshly built options object, so it always reflects that options
        // class's defaults rather than any user's current settings.
        return new NextgenBiologicsSingleCellOptions().getOptionsHelp();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // One signature covers the whole selection: from 1 up to Integer.MAX_VALUE nucleotide
        // sequence documents.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public Options getGeneralOptions() {
        // Builds a new options instance on every call, so no user choices are shared between
        // invocations.
        return new NextgenBiologicsSingleCellOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The selected documents do not influence the options; the same general options are used
        // for any selection.
        return getGeneralOptions();
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        try {
            // Paired with the call in the finally block, so the matching call with false runs even
            // when the pipeline throws or is cancelled.
            com.nordedex.geneious.common.privateapi.p.a(true);
            // The context is built from the first selected document only: its name is the initial
            // sample name and its database decides the intermediate-results folder name.
            final PipelineContext context = new PipelineContext(annotatedDocuments[0], callback, (NextgenBiologicsSingleCellOptions) _options);

            // Progress is split 95 to 1 between the per-sample pipeline (first subtask) and the
            // final annotation (second subtask begun later).
            final CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 95, 1);
            compositeProgress.beginSubtask();

            List<AnnotatedPluginDocument> documentsAndBatches = Arrays.asList(annotatedDocuments);
            // Grouping can change how many documents there are, so the loop and its progress split
            // use the grouped batches, not the original selection.
            List<AnnotatedPluginDocument> groupedBatches = NextgenBiologicsRemoveDuplicateUmis.groupReadsByUmi(documentsAndBatches);

            final CompositeProgressListener wholeProgress = new CompositeProgressListener(compositeProgress, groupedBatches.size());

            // Collects the filtered sequences of every sample. The loop only adds to it; it
            // becomes a single list document for final annotation.
            final SequenceListOnDisk.Builder allResultsSequenceList = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            // A LinkedHashSet keeps failure messages in first-seen order and drops identical
            // messages from different samples.
            Set<String> failedErrorMessages = new LinkedHashSet<String>();
            boolean associateDominant = context.options.getAssociateDominantChains();
            boolean hadAnyPairs = false;
            final long fullStartTime = com.nordedex.geneious.common.b.b.a();
            for (int sampleIndex = 0; sampleIndex < groupedBatches.size(); sampleIndex++) {
                AnnotatedPluginDocument sample = groupedBatches.get(sampleIndex);
                // A label is only shown when there is more than one batch, e.g. with 3 batches the
                // second reads "Sample 2 of 3".
                wholeProgress.beginSubtask(groupedBatches.size() > 1 ? ("Sample " + (sampleIndex + 1) + " of " + groupedBatches.size()) : "");
                // The sample name is reset per batch because publishResults, ContigFilter naming
                // and saveCopies all read it from the shared context.
                context.sampleName = sample.getName();
                // Despite its name, this field holds the batch's nucleotide sequence count. It is
                // the denominator for "% of Sequences in Cell" and the cell-percent significance
                // threshold. For example, a contig of 40 reads in a batch of 2000 gives 2.0%.
                context.startTime = SequenceUtilities.getNumberOfSequences(sample, SequenceDocument.Alphabet.NUCLEOTIDE);
                try {
                    final long startTime = com.nordedex.geneious.common.b.b.a();
                    // The pipeline's surviving sequences are appended immediately. The return
                    // value is true only if this batch contributed a dominant heavy/light mate
                    // pair.
                    boolean hadPair = addSequencesPreferringMates(runSamplePipeline(context, sample, wholeProgress), allResultsSequenceList, associateDominant);
                    if (hadPair) {
                        hadAnyPairs = true;
                    }
                    com.nordedex.geneious.common.b.b.a(startTime,100,"Process data set "  + sampleIndex + ": " + sample.getName());
                } catch (NextgenBiologicsSingleCellNoResultsException e) {
                    if (groupedBatches.size() == 1) {
                        throw e;
                    } else {
                        failedErrorMessages.add(e.getMessage());
                    }
                }
            }
            com.nordedex.geneious.common.b.b.a(fullStartTime,100,"Process " + groupedBatches.size() + " data sets");
            // An empty combined list with no recorded failures cannot come from the loop above, so
            // it is treated as an illegal state. Otherwise the wording differs between one cause
            // and several.
            if (allResultsSequenceList.getNumberOfSequences() == 0) {
                if (failedErrorMessages.isEmpty()) {
                    throw new IllegalStateException();
                } else if (failedErrorMessages.size() == 1) {
                    throw new DocumentOperationException("Failed to produce any results on every data set:\n" + StringUtilities.join("\n", failedErrorMessages));
                } else {
                    throw new DocumentOperationException("Failed to produce any results on every data set. Multiple causes:\n" + StringUtilities.join("\n", failedErrorMessages));
                }
            }

            compositeProgress.beginSubtask("Final Annotation");
            AnnotatedPluginDocument sampleListDoc = DocumentUtilities.createAnnotatedPluginDocument(allResultsSequenceList.toSequenceListDocument(ProgressListener.EMPTY));
            if (annotatedDocuments.length > 1) {
                context.sampleName = annotatedDocuments.length + " documents";
            } else {
                context.sampleName = annotatedDocuments[0].getName();
            }
            // Final pass on the combined list: summary/table output when requested, full minimal
            // extraction, the germline and liability options. Dominant-chain association is
            // requested only if the option is on and at least one batch actually produced a pair.
            List<AnnotatedPluginDocument> shownDocs = annotateSequences(Collections.singletonList(sampleListDoc), compositeProgress, context, context.options.getCreateTableResult(), true, context.options.getIncludeGermlines(), context.options.getIncludeLiabilities(), associateDominant && hadAnyPairs);
            for (AnnotatedPluginDocument doc : shownDocs) {
                // For example, a single input named "Plate1" with table output gives "Plate1
                // Annotated & Clustered"; several inputs give e.g. "3 documents Annotated".
                doc.setName(context.sampleName + " Annotated" + (context.options.getCreateTableResult() ? " & Clustered" : ""));
                callback.addDocument(doc, false, ProgressListener.EMPTY);
            }
            com.nordedex.geneious.common.b.b.a(fullStartTime,100,"Fully Process " + groupedBatches.size() + " data sets");
        }
        finally {
            com.nordedex.geneious.common.privateapi.p.a(false);
        }
    }

    /**
     * Adds one sample's sequences to the list builder. The first significant heavy and first
     * significant light, in list order, are stored as a mate pair with expected distances 500 and
     * -500; everything else is added singly. The result is true only when such a pair was added.
     */
    private static boolean addSequencesPreferringMates(List<SequenceDocument> docs, SequenceListOnDisk.Builder listBuilder, boolean associateDominant) throws DocumentOperationException {
        boolean hadPair = false;
        SequenceDocument dominantHeavy = null;
        SequenceDocument dominantLight = null;
        if (associateDominant) {
            for (SequenceDocument doc : docs) {
                // The significant flag is read by its field code and must be exactly Boolean.TRUE;
                // null or false skips the sequence.
                if (!Boolean.TRUE.equals(doc.getFieldValue(significantField.getCode()))) continue;
                // The heavy flag is stored under the hidden raw code heavyChainFlagName, not a
                // DocumentField; sequences without it are ignored for pairing.
                Boolean isHeavy = (Boolean)doc.getFieldValue(NextgenBiologicsSingleCell.heavyChainFlagName);
                if (isHeavy == null) continue;
                if (isHeavy.booleanValue() && dominantHeavy == null) {
                    dominantHeavy = doc;
                }
                // Skips heavy sequences and, once a light one is chosen, any later lights, so only
                // the first significant light is kept.
                if (isHeavy.booleanValue() || dominantLight != null) continue;
                dominantLight = doc;
            }
        }
        if (dominantHeavy != null && dominantLight != null) {
            listBuilder.addSequenceWithMate(dominantHeavy, dominantLight, 500, -500, ProgressListener.EMPTY);
            hadPair = true;
        } else {
            // With only one chain found, both are cleared so the loop below adds that sequence
            // singly instead of dropping it.
            dominantHeavy = null;
            dominantLight = null;
        }
        for (SequenceDocument doc : docs) {
            // Identity comparison excludes exactly the two objects already added as mates, so they
            // are not added twice.
            if (doc == dominantHeavy || doc == dominantLight) continue;
            listBuilder.addSequence(doc, ProgressListener.EMPTY);
        }
        return hadPair;
    }

    private List<SequenceDocument> runSamplePipeline(PipelineContext context, AnnotatedPluginDocument singleCell, ProgressListener compositeProgress) throws DocumentOperationException {
        NextgenBiologicsSingleCellOptions options = context.options;
        // Relative progress weights for the eight subtasks begun below, in order: merging, primer
        // trimming, length trimming, reducing, assembly, consensus, annotating, mapping.
        double[] range = new double[] {30, 30, 4, 1, 50, 5, 10, 10};

        CompositeProgressListener progress = new CompositeProgressListener(compositeProgress, range);
        List<AnnotatedPluginDocument> sequencePairs = Collections.singletonList(singleCell);
        progress.beginSubtask("Merging Pairs");
        // Starting-step rule: a step runs only when the configured starting step is at or before
        // it (merge 1, primers 2, length 3, assembly 4). Merging additionally needs the document
        // to carry mate pairs.
        if (options.getStartingStep() <= 1 && hasMates(sequencePairs.get(0))) {
            sequencePairs = pairAssemble(sequencePairs.get(0), options.getKeepUnmerged(), progress);
            publishResults("Merged", sequencePairs, context);
        }

        progress.beginSubtask("Primer Trimming");
        if (options.getStartingStep() <= 2 && options.getTrimPrimers()) {
            sequencePairs = trimPrimers(sequencePairs, options.getPrimerSelection(), progress);
            publishResults("Primer Trimmed", sequencePairs, context);
        }

        progress.beginSubtask("Length Trimming");
        if (options.getStartingStep() <= 3) {
            sequencePairs = trimShortSequences(sequencePairs, progress, options.getMinLength());
        }
        // Published even when length trimming was skipped, so the intermediate folder always has a
        // "Length Trimmed" entry.
        publishResults("Length Trimmed", sequencePairs, context);

        progress.beginSubtask("Reducing Data Size");
        // Always called; it returns the input unchanged when no limit is set or there are too few
        // sequences.
        sequencePairs = reduceToLongestReads(sequencePairs, progress, options.getOnlyUseLongestLength());
        publishResults("Reduced To Longest Reads", sequencePairs, context);

        progress.beginSubtask("Assembly");
        boolean needDeNovo = options.getDeNovoAssemblyRequired();
        if (options.getStartingStep() <= 4 && needDeNovo) {
            sequencePairs = assembleDeNovo(sequencePairs, progress, context);
        }

        progress.beginSubtask("Consensus Building");
        // Keeps the assembled contig alignments before consensus, because mapSequences pairs
        // consensus sequence i with contig i to collect that contig's reads.
        List<AnnotatedPluginDocument> nonconsensusContigsAlignments = sequencePairs;

        // Without de novo assembly this checks the trimmed input instead, although the message
        // speaks of assembly.
        if (sequencePairs.isEmpty()) {
            throw new NextgenBiologicsSingleCellNoResultsException("No contigs found during de novo assembly. Maybe you have insufficient data, or it is all too short or too low quality");
        }

        if (needDeNovo) {
            // Consensus turns each contig alignment into one sequence so the annotator sees contig
            // sequences rather than alignments.
            sequencePairs = buildConsensus(sequencePairs, progress, context);
        }

        progress.beginSubtask("Annotating");
        // Per-sample annotation only adds region annotations: no summary table, extraction,
        // liabilities, germlines or chain association.
        List<AnnotatedPluginDocument> annotatedSequences = annotateSequences(sequencePairs, progress, context, false, false, false, false, false);

        progress.beginSubtask("Mapping");
        // Assembled data is mapped back to extracted regions to count reads per chain; unassembled
        // data is clustered by extracted region instead.
        if (needDeNovo) {
            return mapSequences( annotatedSequences, progress, context, nonconsensusContigsAlignments);
        } else {
            return selectFilteredSequences(annotatedSequences, progress, context);
        }
    }

    /**
     * Keeps only the N longest sequences, with N = onlyUseLongestLength. Integer.MAX_VALUE means
     * no limit, and fewer than N sequences also returns the input as is. Otherwise sequences are
     * sorted by length descending, ties by name ignoring case, and the first N go into one list
     * named after the first input document. For example, lengths 300, 250 ("b"), 250 ("A"), 100
     * with N = 2 keep 300 and "A".
     */
    private List<AnnotatedPluginDocument> reduceToLongestReads(List<AnnotatedPluginDocument> sequencePairs, ProgressListener progress, int onlyUseLongestLength) throws DocumentOperationException {
        if (onlyUseLongestLength == Integer.MAX_VALUE) {
            return sequencePairs;
        }
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(sequencePairs, SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        if (sequences.size() < onlyUseLongestLength) {
            return sequencePairs;
        }
        List<SequenceDocument> sorted = new ArrayList<SequenceDocument>(sequences);
        sorted.sort((o1, o2) -> {
            // Subtracting two non-negative lengths cannot overflow, so the difference is a valid
            // comparator result (longer first).
            int diff = o2.getSequenceLength() - o1.getSequenceLength();
            if (diff == 0) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            return diff;
        });
        AnnotatedPluginDocument reduced = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(sorted.subList(0, onlyUseLongestLength), ProgressListener.EMPTY));
        reduced.setName(sequencePairs.get(0).getName());
        return Collections.singletonList(reduced);
    }

    /**
     * Wraps a lone sequence as a one-row alignment of an editable copy, so buildConsensus, which
     * casts every document to DefaultAlignmentDocument, can treat it like an assembled contig.
     */
    private static AnnotatedPluginDocument wrapInAlignment(SequenceDocument singleSeq) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(singleSeq.getName(),new SequenceDocument[] {SequenceUtilities.createSequenceCopyEditable(singleSeq)}));
    }

    private static List<AnnotatedPluginDocument> assembleDeNovo(List<AnnotatedPluginDocument> sequencePairs, ProgressListener progress, PipelineContext context) throws DocumentOperationException {
        // A single sequence cannot be assembled; it becomes its own one-sequence contig instead.
        if (SequenceUtilities.getNumberOfSequences(sequencePairs, SequenceDocument.Alphabet.NUCLEOTIDE) == 1) {
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(sequencePairs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            if (sequences.size() != 1) {
                // The count and the fetched list must agree; a mismatch is treated as an illegal
                // state.
                throw new IllegalStateException();
            }
            return Collections.singletonList(wrapInAlignment(sequences.get(0)));
        } else {
            // The de novo assembly operation is looked up by id; findOperation throws a
            // RuntimeException if it is not installed.
            DocumentOperation op = findOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
            Options assemblyOptions = op.getOptions(sequencePairs);
            assemblyOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
            assemblyOptions.setStringValueOrCrash("results.generateContigs", "true");
            assemblyOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "false");
            // Reports and unused reads are switched off so the result list holds only contig
            // alignments, which buildConsensus casts to alignments.
            assemblyOptions.setStringValueOrCrash("results.saveReport", "false");
            assemblyOptions.setStringValueOrCrash("results.saveUnusedReads", "false");
            // Sensitivity comes from the user's options here, unlike mate merging, which always
            // uses "highest".
            assemblyOptions.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", context.options.getAssemblySensitivity());
            List<AnnotatedPluginDocument> contigs = op.performOperation(sequencePairs, progress, assemblyOptions);
            // Cancellation is checked after the operation returns, so a cancelled assembly does
            // not continue into consensus.
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            publishResults("Contigs", contigs, context);
            return contigs;
        }
    }

    /**
     * Builds one consensus per contig alignment and returns them as a single sequence list
     * document. Every input must hold a DefaultAlignmentDocument, which both assembleDeNovo
     * branches produce. Progress has one slot per contig plus one for building the list.
     */
    private static List<AnnotatedPluginDocument> buildConsensus(List<AnnotatedPluginDocument> alignmentContigs, ProgressListener progress, PipelineContext context) throws DocumentOperationException {
        ConsensusOptions options = new ConsensusOptions(new AnnotatedPluginDocument[0]);
        options.j(true);
        SequenceListOnDisk.Builder consensusSequences = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        CompositeProgressListener consensusProgress = new CompositeProgressListener(progress, alignmentContigs.size() + 1);
        for (int i = 0; i < alignmentContigs.size(); i++) {
            consensusProgress.beginSubtask();
            AnnotatedPluginDocument contig = alignmentContigs.get(i);
            DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) contig.getDocument();
            DefaultSequenceDocument consensus = f.a(alignment, options, consensusProgress);
            // For example, the third contig with 42 rows becomes "Contig 3 (42 sequences)".
            // parseSequenceCount and replaceSequenceCount read and rewrite this format later.
            consensus.setName("Contig " + (i + 1) + " (" + alignment.getNumberOfSequences() + " sequences)");
            consensusSequences.addSequence(consensus, ProgressListener.EMPTY);
        }
        consensusProgress.beginSubtask();
        AnnotatedPluginDocument contigSequences = DocumentUtilities.createAnnotatedPluginDocument(consensusSequences.toSequenceListDocument(consensusProgress));
        List<AnnotatedPluginDocument> contigs = Collections.singletonList(contigSequences);
        publishResults("Consensus Sequences",contigs, context);
        return contigs;
    }

    /**
     * Reads the number between the first "(" and the first " sequences)". For example, "Contig 3
     * (42 sequences)" gives 42. A missing "(" or a marker that is absent or comes earlier throws
     * IllegalStateException; non-digits in between make parseInt throw.
     */
    private static int parseSequenceCount(String documentName) {
        int start = documentName.indexOf("(");
        if (start < 0) {
            throw new IllegalStateException();
        }
        int end = documentName.indexOf(" sequences)");
        if (end < start) {
            throw new IllegalStateException();
        }
        return Integer.parseInt(documentName.substring(start + 1, end));
    }

    /**
     * Uses the same bounds as parseSequenceCount but swaps in a new number. For example, "Contig 3
     * (42 sequences)" with 57 becomes "Contig 3 (57 sequences)". Text after the marker is kept.
     */
    private static String replaceSequenceCount(String documentName, int newCount) {
        int start = documentName.indexOf("(");
        if (start < 0) {
            throw new IllegalStateException();
        }
        int end = documentName.indexOf(" sequences)");
        if (end < start) {
            throw new IllegalStateException();
        }
        return documentName.substring(0, start + 1) + newCount + documentName.substring(end);
    }

    /**
     * Parallel lists: entry i of sequences is an extracted region and entry i of documents is the
     * contig alignment it came from. addPair is the only way entries are added, so both lists stay
     * the same length.
     */
    private static class SequenceGroup {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public SequenceGroup() {
        }

        public void addPair(SequenceDocument sequence, AnnotatedPluginDocument document) {
            sequences.add(sequence);
            documents.add(document);
        }
    }

    /**
     * Copies the values of visible options by name, and recurses into visible child option groups.
     * The destination must have a child group under the same key. Hidden options keep the
     * destination's defaults.
     */
    private static void copyVisibleOptions(Options sourceOptions, Options destOptions) {
        for (Options.Option option : sourceOptions.getOptions()) {
            if (option.isVisible()) {
                destOptions.setStringValue(option.getName(), sourceOptions.getValueAsString(option.getName()));
            }
        }
        for (Map.Entry<String, Options> optionsEntry : sourceOptions.getChildOptions().entrySet()) {
            if (optionsEntry.getValue().isVisible()) {
                copyVisibleOptions(optionsEntry.getValue(), destOptions.getChildOptions().get(optionsEntry.getKey()));
            }
        }
    }

    /**
     * Runs the antibody annotator with the user's visible annotator settings, the selected
     * antibody database and the given flags. includeSummary switches between summary/table output
     * and sequences-only output. Full extraction, liabilities, germlines and dominant association
     * are added only when their flags are true. Outputs are renamed by publishResults before being
     * returned.
     */
    private static List<AnnotatedPluginDocument> annotateSequences(List<AnnotatedPluginDocument> alignmentContigs, ProgressListener progress, PipelineContext context, boolean includeSummary, boolean includeFullMinimalExtraction, boolean usesLiability, boolean usesGermline, boolean associateDominant) throws DocumentOperationException {
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();

        NextgenBiologicsAnnotatorOptions options = new NextgenBiologicsAnnotatorOptions();
        copyVisibleOptions(context.options.getAnnotatorOptions(), options);
        options.setDatabaseDocuments(context.options.getAntibodyDatabase().getDocuments());
        options.setIncludeSummary(includeSummary, includeSummary);
        options.setOutputSequencesOnly(!includeSummary);
        options.setFullMinimalExtraction(includeFullMinimalExtraction, -1);
        options.setSingleCellMode(true);
        if (includeFullMinimalExtraction) {
            options.setExtractFullRegions(true);
        }
        options.setIncludeLiabilities(usesLiability);
        options.setIncludeGermlines(usesGermline);
        if (associateDominant) {
            options.setAssociateDominantChains(true);
        }
        // The naming scheme applies only to summary output and only when enabled. Setting the
        // separator changes the shared context object, so later calls see "-" too.
        if (includeSummary && context.annotationSettings != null) {
            options.setUseNamingScheme(true);
            context.annotationSettings.setSeparator("-");
            options.setNamingScheme(context.annotationSettings);
        }

        List<AnnotatedPluginDocument> annotations = annotator.performOperation(alignmentContigs, progress, options);
        publishResults("Annotated Sequences", annotations, context);
        return annotations;
    }

    /**
     * Path without de novo assembly. Each annotated sequence's extended full region is extracted,
     * identical regions are clustered, and each cluster's representative goes through ContigFilter
     * with the cluster size as its read count. Accepted representatives are returned as new
     * sequences carrying the filter's name and fields. Sequences with no full region are dropped,
     * and none at all throws a no-results exception.
     */
    private static List<SequenceDocument> selectFilteredSequences(List<AnnotatedPluginDocument> annotationTables, ProgressListener progress, PipelineContext context) throws DocumentOperationException {
        List<SequenceDocument> contigs = SequenceUtilities.getSequences(annotationTables, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<String> sequenceStrings = new ArrayList<String>();
        Map<String, Boolean> sequenceStringToIsHeavy = new HashMap<String, Boolean>();
        for (SequenceDocument contig : contigs) {

            ExtractedRegion extractedRegion = extractRegion(contig, context);
            if (extractedRegion != null) {
                String sequenceString = extractedRegion.sequence.getSequenceString();
                sequenceStrings.add(sequenceString);
                // Identical extracted strings share one entry, so a later duplicate overwrites the
                // earlier heavy flag.
                sequenceStringToIsHeavy.put(sequenceString, extractedRegion.heavy);
            }
        }
        if (sequenceStrings.isEmpty()) {
            throwNoResults(context);
        }

        // The clustering threshold is the VDJ cluster fraction from the options, stored in the
        // context as dominanceThreshold.
        SequenceClustering.ClusterSet clusters = clusterSequences(sequenceStrings, context.dominanceThreshold);
        List<SequenceDocument> filteredSequences = new ArrayList<SequenceDocument>();
        List<SequenceClustering.Cluster> clusterList = clusters.clusters;

        ContigFilter filter = new ContigFilter(context);
        // ContigFilter takes the first cluster it sees per chain as that chain's reference, so the
        // cluster list order decides which cluster counts as dominant.
        for (int i = 0; i < clusterList.size(); i++) {
            // A true return from setProgress is treated as cancellation.
            if (progress.setProgress(i, clusterList.size())) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceClustering.Cluster clusterGroup = clusterList.get(i);
            int clusterSize = clusterGroup.getSize();
            // The lookup needs the representative to be one of the original strings; unboxing the
            // result assumes it is present.
            boolean isHeavyChain = sequenceStringToIsHeavy.get(clusterGroup.getRepresentativeSequence());
            DefaultNucleotideSequence sequenceInSample = new DefaultNucleotideSequence("", clusterGroup.getRepresentativeSequence());

            boolean wouldHaveSignificantLink = filter.acceptContig(sequenceInSample, clusterSize, isHeavyChain);
            if (!wouldHaveSignificantLink) {
                continue;
            }
            filteredSequences.add(sequenceInSample);
        }
        return filteredSequences;
    }

    /**
     * Per-sample, stateful filter. The first contig offered for each chain sets that chain's
     * reference (dominant) size. Every contig, even a rejected one, takes the next number for its
     * chain. For example, with 5% variant support and heavy sizes 100, 2, 40 offered in that
     * order, 100 becomes Heavy-1 and 2 is rejected but uses number 2, so 40 becomes Heavy-3.
     */
    private static class ContigFilter {
        int heavyReference = -1;
        int lightReference = -1;
        int numHeavySoFar = 0;
        int numLightSoFar = 0;
        PipelineContext context;

        public ContigFilter(PipelineContext context) {
            this.context = context;
        }

        /**
         * Returns false for contigs below the dominance rules. Accepted contigs are renamed and
         * given document name, dominant %, cell %, read count, significance and the hidden heavy
         * flag. Acceptance and significance are separate, so an accepted contig can still be
         * marked not significant.
         */
        public boolean acceptContig(DefaultSequenceDocument contigSequence, int contigSize, boolean isHeavyChain) {
            int dominantSizeForChain;
            int individualNumberOfChain;
            if (isHeavyChain) {
                if (heavyReference < 0) {
                    heavyReference = contigSize;
                }
                dominantSizeForChain = heavyReference;
                individualNumberOfChain = ++numHeavySoFar;
            } else {
                if (lightReference < 0) {
                    lightReference = contigSize;
                }
                dominantSizeForChain = lightReference;
                individualNumberOfChain = ++numLightSoFar;
            }
            if (context.isBelowDominance(contigSize, dominantSizeForChain)) {
                return false;
            }
            String name = context.contigName(individualNumberOfChain, contigSize, dominantSizeForChain, isHeavyChain);
            contigSequence.setName(name);
            contigSequence.setFieldValue(NextgenBiologicsSingleCell.documentNameField, context.sampleName);
            // For example, 40 reads against a dominant 100 gives 40.0, and 40 reads out of a
            // sample count of 2000 gives 2.0.
            double percentOfDominantChain = 100.0 * ((double) contigSize) / dominantSizeForChain;
            double percentOfCellSequences = 100.0 * ((double) contigSize) / context.startTime;
            contigSequence.setFieldValue(NextgenBiologicsSingleCell.dominantPercentageField, percentOfDominantChain);
            contigSequence.setFieldValue(NextgenBiologicsSingleCell.cellPercentageField, percentOfCellSequences);
            contigSequence.setFieldValue(NextgenBiologicsSingleCell.sequenceCountField, contigSize);
            boolean wouldBeSignificant = context.passesThresholds(contigSize, dominantSizeForChain);
            contigSequence.setFieldValue(NextgenBiologicsSingleCell.significantField, wouldBeSignificant);
            contigSequence.setFieldValue(NextgenBiologicsSingleCell.heavyChainFlagName, isHeavyChain);
            return true;
        }
    }

    /**
     * Finds similar pairs among the strings and clusters them, both with the same threshold
     * fraction. No progress is reported, but either step may throw Canceled.
     */
    private static SequenceClustering.ClusterSet clusterSequences(List<String> sequenceStrings, double clusterThresholdFraction) throws DocumentOperationException.Canceled {
        NucleotideScores blast = new NucleotideScores(1, 0);
        SequenceClustering.ClusterSet allPairs = SequenceClustering.findSimilarPairs(sequenceStrings, clusterThresholdFraction, blast, ProgressListener.EMPTY);
        return SequenceClustering.cluster(allPairs, clusterThresholdFraction);
    }

    /**
     * A mapped contig plus its rank, the number of reads mapped onto the seed, which
     * assembleContig stores as the alignment name and mapSequences parses back.
     */
    private static class RankedAlignment {
        DefaultAlignmentDocument alignment;
        int rank;

        public RankedAlignment(DefaultAlignmentDocument alignment, int rank) {
            this.alignment = alignment;
            this.rank = rank;
        }
    }

    private static class ExtractedRegion {
        final DefaultSequenceDocument sequence;
        final boolean heavy;

        public ExtractedRegion(DefaultSequenceDocument sequence, boolean heavy) {
            this.sequence = sequence;
            this.heavy = heavy;
        }
    }

    /**
     * Returns null when the sequence lacks a complete full region. Otherwise the region is widened
     * by the upstream and downstream lengths and extracted as a DefaultSequenceDocument without
     * annotations, together with its chain type. For example, a region 120..480 with upstream 10
     * and downstream 20 is extracted over 110..500.
     */
    private static ExtractedRegion extractRegion(SequenceDocument annotatedSequence, PipelineContext context) {
        SequenceAnnotationInterval fullRegion = findFullRegionInterval(annotatedSequence, context);
        if (fullRegion != null) {
            SequenceAnnotationInterval extendedFullRegion = new SequenceAnnotationInterval(
                    fullRegion.getMinimumIndex() - context.options.getEffectiveUpstreamLength(),
                    fullRegion.getMaximumIndex() + context.options.getEffectiveDownstreamLength(),
                    SequenceAnnotationInterval.Direction.leftToRight
            );
            String baseName = annotatedSequence.getName();
            // Drops the " (reversed)" suffix so the extracted name ends with the "(N sequences)"
            // part written by buildConsensus.
            if (baseName.endsWith(" (reversed)")) {
                baseName = baseName.substring(0, baseName.length() - " (reversed)".length());
            }
            DefaultSequenceDocument extractedUnknownDirection = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(annotatedSequence, new SequenceExtractionUtilities.ExtractionOptions(extendedFullRegion).setOverrideName(baseName).setMustGenerateDefaultSequenceDocument(true));
            assert extractedUnknownDirection != null;
            // Annotations are cleared because mapSequences re-annotates the extracted regions and
            // copies the new annotations back onto these same objects.
            extractedUnknownDirection.setAnnotations(Collections.emptyList());
            // The chain type comes from the original annotated sequence; isHeavyChain throws if it
            // has both or neither region type.
            return new ExtractedRegion(extractedUnknownDirection, isHeavyChain(annotatedSequence));
        }
        return null;
    }

    /**
     * Path with de novo assembly. Each consensus's extended full region is extracted and grouped
     * by exact sequence; similar groups are merged, re-annotated, and then all reads of each
     * group's source contigs are mapped onto a seed. Mapped contigs are sorted by read count,
     * filtered with ContigFilter, renamed with coverage, and optionally saved when significant.
     * The returned sequences are the accepted consensus regions with their fields set.
     */
    private static List<SequenceDocument> mapSequences(List<AnnotatedPluginDocument> annotatedSequences, ProgressListener progress, PipelineContext context, List<AnnotatedPluginDocument> contigs) throws DocumentOperationException {
        Map<String, SequenceGroup> sequenceGroupMap = new LinkedHashMap<String, SequenceGroup>();

        List<SequenceDocument> truncatedSequencesWithDupes = new ArrayList<SequenceDocument>();
        List<SequenceDocument> sourceSequences = SequenceUtilities.getSequences(annotatedSequences, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // Keyed by extracted sequence string so the gap-free consensus of a mapped contig can be
        // looked up again after sorting.
        Map<String, Boolean> sequenceStringToIsHeavy = new LinkedHashMap<String, Boolean>();
        for (int i = 0; i < sourceSequences.size(); i++) {
            SequenceDocument annotatedSequence = sourceSequences.get(i);
            ExtractedRegion extractedRegion = extractRegion(annotatedSequence, context);
            if (extractedRegion != null) {
                truncatedSequencesWithDupes.add(extractedRegion.sequence);
                sequenceStringToIsHeavy.put(extractedRegion.sequence.getSequenceString(), extractedRegion.heavy);
                // LinkedHashMap keeps groups in first-seen order; consensuses whose regions are
                // identical share one group.
                SequenceGroup sequenceGroup = sequenceGroupMap.computeIfAbsent(extractedRegion.sequence.getSequenceString(), s -> new SequenceGroup());
                // Relies on annotated sequence i coming from contig alignment i, in the order
                // buildConsensus produced them.
                sequenceGroup.addPair(extractedRegion.sequence, contigs.get(i));
            }
        }
        if (truncatedSequencesWithDupes.isEmpty()) {
            throwNoResults(context);
        }
        // After merging, only each cluster's representative string remains as a key, and its group
        // holds the sequences and contigs of all members.
        mergeSimilarSequences(sequenceGroupMap, context.dominanceThreshold);


        // Holds every extracted region, merged or not. The group lists refer to the same objects,
        // so copying annotations onto these also annotates the group seeds.
        AnnotatedPluginDocument contigsForSequenceAnnotation = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(truncatedSequencesWithDupes, ProgressListener.EMPTY));
        // Progress is split 10 to 90 between re-annotation and mapping.
        final CompositeProgressListener subProgress = new CompositeProgressListener(progress, 10, 90);
        subProgress.beginSubtask("Re-annotated V(D)J regions");
        AnnotatedPluginDocument goodAnnotations = annotateSequences(Collections.singletonList(contigsForSequenceAnnotation), subProgress, context, false, false, false, false, false).get(0);
        List<SequenceDocument> resultsWithAnnotations = SequenceUtilities.getSequences(Collections.singletonList(goodAnnotations), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // Assumes the annotator returns one sequence per input in the same order, since
        // annotations are copied back by index.
        for (int i = 0; i < resultsWithAnnotations.size(); i++) {
            SequenceDocument sequenceWithAnnotations = resultsWithAnnotations.get(i);
            ((DefaultSequenceDocument)truncatedSequencesWithDupes.get(i)).setAnnotations(sequenceWithAnnotations.getSequenceAnnotations());
            // Constant-region annotations are removed so only V(D)J annotations stay on the seeds
            // and the returned regions.
            stripConstantAnnotations((DefaultSequenceDocument) truncatedSequencesWithDupes.get(i));
        }
        if (subProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        publishResults("Annotated Sequence V(D)J regions", Collections.singletonList(goodAnnotations), context);

        subProgress.beginSubtask("Mapping");
        List<SequenceDocument> mergedTruncatedSequences = new ArrayList<SequenceDocument>();
        final CompositeProgressListener perSequenceProgress = new CompositeProgressListener(subProgress, sequenceGroupMap.size());
        List<RankedAlignment> mappings = new ArrayList<RankedAlignment>();
        for (Map.Entry<String, SequenceGroup> entry : sequenceGroupMap.entrySet()) {
            perSequenceProgress.beginSubtask();
            SequenceGroup group = entry.getValue();
            // The first sequence of a group is the seed that all of the group's contig reads are
            // mapped onto.
            SequenceDocument sharedSequence = group.sequences.get(0);
            DefaultAlignmentDocument contig = assembleContig(sharedSequence, group.documents, perSequenceProgress);
            // A group whose mapping yields no contig produces no ranked contig, but its sequence
            // still appears in the published reduced list.
            if (contig != null) {
                // The rank is the read count that assembleContig wrote into the alignment name,
                // excluding the seed.
                mappings.add(new RankedAlignment(contig, Integer.parseInt(contig.getName())));
            }
            // A merged group's published name adds up the counts of its members. For example,
            // "Contig 1 (40 sequences)" and "Contig 4 (12 sequences)" give a copy named "Contig 1
            // (52 sequences)". A copy is made, so the seed itself keeps its name.
            if (group.sequences.size() > 1) {
                int totalSequences = 0;
                for (SequenceDocument sequence : group.sequences) {
                    totalSequences += parseSequenceCount(sequence.getName());
                }
                DefaultSequenceDocument newConsolidatedSequence = SequenceUtilities.createSequenceCopyEditable(sharedSequence);
                newConsolidatedSequence.setName(replaceSequenceCount(newConsolidatedSequence.getName(), totalSequences));
                sharedSequence = newConsolidatedSequence;
            }
            mergedTruncatedSequences.add(sharedSequence);
        }
        publishResults("Annotated Sequence V(D)J regions reduced", Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(mergedTruncatedSequences, ProgressListener.EMPTY))), context);


        // Sorts by read count descending, ties by the first row's name, so the largest contig of
        // each chain reaches ContigFilter first and becomes its reference.
        mappings.sort((o1, o2) -> {
            int diff = o2.rank - o1.rank;
            if (diff == 0) {
                return o1.alignment.getSequence(0).getName().compareTo(o2.alignment.getSequence(0).getName());
            }
            return diff;
        });
        List<AnnotatedPluginDocument> consolidatedContigs = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> significantContigs = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> filteredSequences = new ArrayList<SequenceDocument>();
        ContigFilter filter = new ContigFilter(context);
        for (RankedAlignment alignment : mappings) {
            DefaultAlignmentDocument doc = alignment.alignment;
            int size = alignment.rank;
            // Coverage is computed before renaming and is used both in the name and in the two
            // coverage fields.
            SequenceListSummary.Coverage coverage = computeCoverage(doc);
            // Relies on the gap-free first row being identical to an extracted region string, so
            // the heavy-flag lookup finds it.
            DefaultSequenceDocument consensusSequence = (DefaultSequenceDocument) SequenceExtractionUtilities.removeGaps(doc.getSequence(0));
            boolean isHeavyChain = sequenceStringToIsHeavy.get(consensusSequence.getSequenceString());
            DefaultNucleotideSequence sequenceInSample = new DefaultNucleotideSequence("", consensusSequence.getSequenceString());
            boolean wouldHaveSignificantLink = filter.acceptContig(sequenceInSample, size, isHeavyChain);
            if (!wouldHaveSignificantLink) {
                continue;
            }
            // The name reuses the dominant percentage that acceptContig has just stored on the new
            // sequence.
            String newName = buildContigName(consensusSequence.getName(), coverage, size, (Double) sequenceInSample.getFieldValue(dominantPercentageField.getCode()));
            doc.setSequenceName(0, newName, false);
            doc.setName(newName);
            sequenceInSample.setFieldValue(minimumCoverageField, coverage.getMinimumCoverageAsDouble());
            sequenceInSample.setFieldValue(maximumCoverageField, coverage.getMaximumCoverageAsDouble());
            filteredSequences.add(sequenceInSample);
            AnnotatedPluginDocument doc1 = DocumentUtilities.createAnnotatedPluginDocument(doc);
            consolidatedContigs.add(doc1);
            // Only significant contigs are candidates for saving copies, while all accepted
            // contigs are published.
            if ((Boolean)sequenceInSample.getFieldValue(significantField.getCode())) {
                significantContigs.add(doc1);
            }
        }
        if (context.options.getSaveMappings()) {
            saveCopies(context, significantContigs);
        }
        publishResults("Mapped ", consolidatedContigs, context);

        return filteredSequences;
    }

    /**
     * Chain type from CDS annotations: a VDJ-REGION means heavy, a VJ-REGION means light. Exactly
     * one of the two kinds must be present; both or neither throws IllegalStateException naming
     * the flags.
     */
    private static boolean isHeavyChain(SequenceDocument documentWith) {
        boolean heavy = false;
        boolean light = false;
        for (SequenceAnnotation annotation : documentWith.getSequenceAnnotations()) {
            if (!annotation.getType().equals("CDS")) continue;
            if (annotation.getName().equals("VDJ-REGION")) {
                heavy = true;
            }
            if (!annotation.getName().equals("VJ-REGION")) continue;
            light = true;
        }
        if (heavy && !light) {
            return true;
        }
        if (light && !heavy) {
            return false;
        }
        throw new IllegalStateException("heavy=" + heavy + " light=" + light);
    }

    /**
     * Always throws. The message mentions "extended" regions and the upstream/downstream settings
     * only when those lengths add up to more than zero. It says "assembled contigs" or "sequences"
     * depending on whether de novo assembly was required.
     */
    private static void throwNoResults(PipelineContext context) throws NextgenBiologicsSingleCellNoResultsException {
        boolean includeUpDownstreamCheck = context.options.getEffectiveUpstreamLength() + context.options.getEffectiveDownstreamLength() > 0;
        String documentDescriptor = context.options.getDeNovoAssemblyRequired() ? "assembled contigs" : "sequences";
        throw new NextgenBiologicsSingleCellNoResultsException("No " + (includeUpDownstreamCheck ? "extended " : "") + "full regions found in " + documentDescriptor + ". Maybe you have insufficient data, or it is all too short or too low quality" + (includeUpDownstreamCheck ? " or the 'retain upstream/downstream of full region' settings are too high" : "") + " or you need to reduce the full region range to be smaller than " + context.options.getRegionOrderDescription());
    }

    /**
     * Adds a duplicate of each contig, prefixed with the current sample name, through the
     * callback; the originals keep their names.
     */
    private static void saveCopies(PipelineContext context, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument addContig : documents) {
            AnnotatedPluginDocument doc = DocumentUtilities.duplicateDocument(addContig, false);
            doc.setName(context.sampleName + " " + doc.getName());
            context.callback.addDocument(doc, true, ProgressListener.EMPTY);
        }
    }

    /**
     * Clusters the group keys and moves the sequence/contig pairs of every non-representative
     * member into the representative's group, removing the member's own entry. Each member key
     * must still be in the map when its cluster is handled.
     */
    private static void mergeSimilarSequences(Map<String, SequenceGroup> sequenceMappingGroups, double dominantThresholdPercent) throws DocumentOperationException.Canceled {
        List<String> sequenceStrings = new ArrayList<String>(sequenceMappingGroups.keySet());
        SequenceClustering.ClusterSet clusteredSequences = clusterSequences(sequenceStrings, dominantThresholdPercent);
        for (SequenceClustering.Cluster clusterGroup : clusteredSequences.clusters) {
            SequenceGroup firstGroup = sequenceMappingGroups.get(clusterGroup.getRepresentativeSequence());
            for (String newDupe : clusterGroup.getMembers().keySet()) {
                if (!newDupe.equals(clusterGroup.getRepresentativeSequence())) {
                    SequenceGroup group = sequenceMappingGroups.remove(newDupe);
                    for (int i = 0; i < group.sequences.size(); i++) {
                        firstGroup.addPair(group.sequences.get(i), group.documents.get(i));
                    }
                }
            }
        }
    }

    /**
     * Result fields set by ContigFilter and mapSequences; the dominant, name and significant
     * fields are package-visible and the rest private.
     */
    private static DocumentField cellPercentageField = DocumentField.createDoubleField("% of Sequences in Cell", "The % of sequences in this contig as a percentage of the number of sequences from this cell", "cellPercentage", true, false);
    static DocumentField dominantPercentageField = DocumentField.createDoubleField("% of Dominant Same Chain", "The % of sequences in this contig compared to the dominant contig of the same chain", "dominantPercentage", true, false);
    static DocumentField documentNameField = DocumentField.createStringField("Document Name", "", "documentName", true, false);
    private static final DocumentField minimumCoverageField = new DocumentField("Minimum Coverage", "Minimum number of sequences covering a column in the assembly", "minimumCoverage", Double.class, true, false);
    private static final DocumentField maximumCoverageField = new DocumentField("Maximum Coverage", "Maximum number of sequences covering a column in the assembly", "maximumCoverage", Double.class, true, false);
    static final DocumentField significantField = DocumentField.createBooleanField("Significant (above threshold)", "Whether or not this dominant % of this sequence is above the threshold", "significant", true, false);
    private static final DocumentField sequenceCountField = DocumentField.createIntegerField("# Sequences", "", "numberOfSequencesInContig", true, false);

    /**
     * Raw field code used for the hidden heavy flag; it is written and read by this exact string
     * rather than through a DocumentField.
     */
    private static final String heavyChainFlagName = "hiddenIsHeavyChainField";

    /**
     * For example, "Contig 1 (52 sequences)" with coverage 3..25, 40 reads and 40.0 gives "Contig
     * 1 (52 sequences) (Dominant Percentage:40.0%; Sequences:40; Minimum Coverage:3; Maximum
     * Coverage:25)".
     */
    private static String buildContigName(String existingConsensusName, SequenceListSummary.Coverage coverage, int sequenceCount, double dominance) {
        return existingConsensusName + " (Dominant Percentage:" + String.format("%1.1f", dominance) + "%; Sequences:" + sequenceCount + "; Minimum Coverage:" + coverage.getMinimumCoverage() + "; Maximum Coverage:" + coverage.getMaximumCoverage() + ")";
    }

    /**
     * Coverage is measured on a mate-linked copy, only over the columns between row 0's leading
     * gaps and the start of its trailing gaps, where row 0 has bases.
     */
    private static SequenceListSummary.Coverage computeCoverage(DefaultAlignmentDocument alignmentWithConsensus) throws DocumentOperationException {
        DefaultAlignmentDocument alignment = copyAlignmentWithMates(alignmentWithConsensus);
        SequenceListSummary summary = alignment.getSummary();
        SequenceCharSequence consensusChars = alignment.getSequence(0).getCharSequence();
        return summary.getCoverage(consensusChars.getLeadingGapsLength(), consensusChars.getTrailingGapsStartIndex());
    }

    /**
     * Removes only VDJC-REGION and VJC-REGION annotations by name and keeps all others in their
     * original order.
     */
    private static void stripConstantAnnotations(DefaultSequenceDocument sequence) {
        List<SequenceAnnotation> filteredAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if (annotation.getName().equals("VDJC-REGION") || annotation.getName().equals("VJC-REGION")) {
                continue;
            }
            filteredAnnotations.add(annotation);
        }
        sequence.setAnnotations(filteredAnnotations);
    }

    /**
     * Maps the contigs' reads onto the seed with medium sensitivity and no fine tuning. The seed
     * is passed both as the reference and as an input document. At most one contig is expected; a
     * second one throws. Unused reads are ignored. Returns null when no contig is produced;
     * otherwise the alignment's name is its row count minus one, which mapSequences parses as the
     * rank.
     */
    private static DefaultAlignmentDocument assembleContig(SequenceDocument seedSequence, List<AnnotatedPluginDocument> sequenceRepresentedByThisContig, ProgressListener compositeProgress) throws DocumentOperationException {
        AnnotatedPluginDocument seedDocument = DocumentUtilities.createAnnotatedPluginDocument(seedSequence);
        List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>(sequenceRepresentedByThisContig);
        allDocuments.add(seedDocument);

        List<AssemblerInput.ReferenceSequence> seeds = Collections.singletonList(new AssemblerInput.ReferenceSequence(seedDocument, -1));

        AssemblerInput assemblerInput = new AssemblerInput(allDocuments, seeds, true);
        Assembler mapper = findReferenceAssembler();
        // Assembler options are sized by the number of reads in the source contigs.
        Options assemblerOptions = mapper.getOptions(null, new AssemblerInput.Properties(SequenceUtilities.getNumberOfSequences(sequenceRepresentedByThisContig, SequenceDocument.Alphabet.NUCLEOTIDE)));
        assemblerOptions.setStringValueOrCrash("sensitivity", "medium");
        assemblerOptions.setStringValueOrCrash("fineTune", "fineTuningNone");

        final AtomicReference<DefaultAlignmentDocument> contigRef = new AtomicReference<DefaultAlignmentDocument>(null);
        mapper.assemble(assemblerOptions, assemblerInput, compositeProgress, new Assembler.Callback() {
            public void addContigDocument(SequenceAlignmentDocument contigDocument, NucleotideSequenceDocument consensusSequenceDocument, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) {
                if (contigRef.get() != null) {
                    throw new IllegalStateException();
                }
                contigRef.set((DefaultAlignmentDocument) contigDocument);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) {

            }
        });

        DefaultAlignmentDocument alignment = contigRef.get();
        if (alignment == null) {
            return null;
        }
        // The seed's own row is excluded, so 41 rows give the name "40".
        int numSequences = alignment.getNumberOfSequences() - 1;
        alignment.setName("" + numSequences);

        return alignment;
    }

    /**
     * Scans the installed assemblers for the reference mapper's unique id and throws a
     * RuntimeException if it is absent.
     */
    private static Assembler findReferenceAssembler() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.getUniqueId().equals("Geneious.reference")) {
                return assembler;
            }
        }
        throw new RuntimeException("Can't find Geneious mapper");
    }

    /**
     * The full region runs from the start of the first configured region marker to the end of the
     * last one. It is null if any marker region is missing, or if neither an untruncated start nor
     * an untruncated end is found. Only single-interval annotations count, and a later match
     * overwrites an earlier one. CDR annotations are added to the list before checking.
     */
    private static SequenceAnnotationInterval findFullRegionInterval(SequenceDocument annotatedSequence, PipelineContext context) {
        List<String> markers = context.markers;
        String markerStart = markers.get(0);
        String markerEnd = markers.get(markers.size() - 1);
        List<SequenceAnnotation> annotations = NextgenBiologicsAnnotator.addCdrAnnotations(annotatedSequence.getSequenceAnnotations());
        if (!NextgenBiologicsAnnotator.hasAllRegions(annotations, markers)) {
            return null;
        }
        int min = -1;
        int max = -1;
        for (SequenceAnnotation annotation : annotations) {
            if (annotation.getNumberOfIntervals() != 1) continue;
            if (NextgenBiologicsAnnotator.getRegionName(annotation).equals(markerStart) && !annotation.getInterval().isTruncatedAtMinimumIndex()) {
                min = annotation.getInterval().getMinimumIndex();
            }
            if (!NextgenBiologicsAnnotator.getRegionName(annotation).equals(markerEnd) || annotation.getInterval().isTruncatedAtMaximumIndex()) continue;
            max = annotation.getInterval().getMaximumIndex();
        }
        if (min < 0 || max < 0) {
            return null;
        }
        return new SequenceAnnotationInterval(min, max);
    }

    /**
     * Per-run state shared by the static pipeline helpers. The sample name and the read count kept
     * in startTime are rewritten for each batch, while options, callback, markers, threshold and
     * output folder stay fixed for the run.
     */
    private static class PipelineContext {
        public long startTime;
        String sampleName;
        final DocumentOperation.OperationCallback callback;
        final NextgenBiologicsSingleCellOptions options;
        String subFolderName;
        NamingScheme annotationSettings;
        private final List<String> markers;
        final double dominanceThreshold;

        public PipelineContext(AnnotatedPluginDocument singleCell, OperationCallback callback, NextgenBiologicsSingleCellOptions options) {
            sampleName = singleCell.getName();
            markers = options.getRegionOrder();
            String baseName = "Intermediate Results";
            subFolderName = baseName;
            if (singleCell.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService database = (WritableDatabaseService) singleCell.getDatabase();
                int i = 1;
                // Picks the first free folder name: "Intermediate Results", then "Intermediate
                // Results 2", "Intermediate Results 3", and so on. The check only runs when the
                // database is writable.
                while (database.getChildService(subFolderName) != null) {
                    subFolderName = baseName + " " + (++i);
                }
            }
            this.callback = callback;
            this.options = options;
            if (options.getUseNamingScheme().getValue()) {
                annotationSettings = options.getNamingSchemeOptions().createNamingScheme();
            } else {
                annotationSettings = null;
            }
            dominanceThreshold = options.getClusterVdjThresholdFraction();

        }

        /**
         * For example, sample "S1", heavy contig 3 with 40 reads against a dominant 100 gives
         * "S1-Heavy-3 (40 sequences, 40.0% of dominant)".
         */
        public String contigName(int individualNumberOfChain, int contigSize, int dominantSizeForChain, boolean isHeavyChain) {
            return sampleName + "-" + ((isHeavyChain ? "Heavy" : "Light") + "-" + individualNumberOfChain) + " (" + StringUtilities.commaFormat(contigSize) + " sequences, " + String.format("%1.1f%%", 100.0 * (double) contigSize / (double) dominantSizeForChain) + " of dominant)";
        }

        /**
         * Rejects a contig that is below the effective variant support as a percentage of the
         * dominant size. For example, 4 of 100 is 4%, which fails a 5% support. A single-read
         * contig is also rejected once the dominant has more than 10 reads and support is above
         * zero, so 1 of 11 (9.1%) fails even at 5%.
         */
        public boolean isBelowDominance(int clusterSize, int dominantSize) {
            if (100.0 * (double) clusterSize / (double) dominantSize < options.getEffectiveVariantSupport()) {
                return true;
            }
            if (dominantSize > 10 && clusterSize == 1 && options.getEffectiveVariantSupport() > 0.0) return true;
            return false;
        }

        /**
         * Significant only if all three hold: read count at least the minimum, percentage of the
         * dominant at least the minimum variant support, and percentage of the sample count at
         * least the cell minimum. For example, with 10 reads, 20% and 1% as minimums, 40 reads of
         * dominant 100 in a 2000-read sample gives 40, 40% and 2%, so it passes.
         */
        public boolean passesThresholds(int contigSize, int dominantSizeForChain) {
            if (contigSize < options.getMinimumSignificantReadCount()) {
                return false;
            }
            double percentThreshold = options.getMinimumVariantSupport();
            double percentOfContigChain = 100.0 * (double)contigSize / dominantSizeForChain;
            if (percentOfContigChain < percentThreshold) {
                return false;
            }
            double percentOfCellSequences = 100.0 * (double)contigSize / (double)startTime;
            if (percentOfCellSequences < options.getMinimumSignificantOfCellPercent()) {
                return false;
            }

            return true;
        }
    }

    /**
     * Renames every document to "<section> <sample>" even when intermediates are not saved. When
     * saving, each one is added inside the subfolder and the subfolder is reset after every add.
     * Database errors are wrapped as DocumentOperationException.
     */
    private static void publishResults(String sectionName, List<AnnotatedPluginDocument> docs, PipelineContext context) throws DocumentOperationException {
        for (AnnotatedPluginDocument doc : docs) {
            doc.setName(sectionName + " " + context.sampleName);
        }
        if (context.options.getSaveIntermediateDocuments()) {
            for (AnnotatedPluginDocument doc : docs) {
                try {
                    context.callback.setSubFolder(context.subFolderName);
                    context.callback.addDocument(doc, true, ProgressListener.EMPTY);
                    context.callback.setSubFolder(null);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
    }

    /**
     * Runs the trim operation in remove mode with error-probability trimming off and only the
     * minimum-length rule on. It throws a no-results exception if no nucleotide sequence survives.
     */
    private List<AnnotatedPluginDocument> trimShortSequences(List<AnnotatedPluginDocument> docs, ProgressListener progress, int minLength) throws DocumentOperationException {
        DocumentOperation op = findOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options options = op.getOptions(docs);
        options.setStringValueOrCrash("errorProbability.errorProbability", "false");
        options.setStringValueOrCrash("action", "remove");
        options.setStringValueOrCrash("minLength.use", "true");
        options.setStringValueOrCrash("minLength.minLength", minLength + "");
        List<AnnotatedPluginDocument> results = op.performOperation(docs, progress, options);
        if (SequenceUtilities.getNumberOfSequences(results, SequenceDocument.Alphabet.NUCLEOTIDE) == 0) {
            throw new NextgenBiologicsSingleCellNoResultsException("All sequences are below minimum length of " + minLength);
        } else {
            return results;
        }
    }

    /**
     * Runs the same trim operation with primer screening against the chosen primers,
     * error-probability trimming off, in remove mode. Nothing left afterwards throws a no-results
     * exception.
     */
    private List<AnnotatedPluginDocument> trimPrimers(List<AnnotatedPluginDocument> docs, DocumentSelectionOption.FolderOrDocuments primerSelection, ProgressListener progress) throws DocumentOperationException {
        DocumentOperation op = findOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options options = op.getOptions(docs);
        options.setStringValueOrCrash("primerTrim.primerScreening", "true");
        options.setValueOrCrash("primerTrim.primerTrim.primers", primerSelection);
        options.setStringValueOrCrash("errorProbability.errorProbability", "false");
        options.setStringValueOrCrash("action", "remove");
        List<AnnotatedPluginDocument> results = op.performOperation(docs, progress, options);
        if (SequenceUtilities.getNumberOfSequences(results, SequenceDocument.Alphabet.NUCLEOTIDE) == 0) {
            throw new NextgenBiologicsSingleCellNoResultsException("Primer trimming removed all sequences");
        } else {
            return results;
        }
    }

    /**
     * Merges mate pairs into consensus sequences with highest sensitivity; unused reads are
     * returned only when unmerged reads are to be kept. At most two result documents are accepted.
     * Results that still carry mates are kept only when keeping unmerged reads. Several kept
     * documents are reversed and then grouped into one by the group-sequences operation.
     */
    private List<AnnotatedPluginDocument> pairAssemble(AnnotatedPluginDocument doc, boolean mergeContigs, ProgressListener progress) throws DocumentOperationException {
        DocumentOperation op = findOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
        Options options = op.getOptions(new AnnotatedPluginDocument[] {doc});
        options.setStringValueOrCrash("data.assemblePairsSeparately", "true");
        options.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        options.setStringValueOrCrash("results.generateContigs", "false");
        options.setStringValueOrCrash("results.saveReport", "false");
        options.setStringValueOrCrash("results.saveUnusedReads", mergeContigs + "");
        options.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", "highest");
        List<AnnotatedPluginDocument> results = (List<AnnotatedPluginDocument>) op.performOperation(progress, options, new AnnotatedPluginDocument[] {doc});
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (results.size() > 2) {
            throw new IllegalStateException();
        } else {
            List<AnnotatedPluginDocument> newSequences = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument result : results) {
                // Keeps a result if it has no mates, or if unmerged reads are to be kept;
                // otherwise it is skipped.
                if (!(!hasMates(result) || mergeContigs)) {
                    continue;
                }
                newSequences.add(result);
            }
            if (newSequences.size() > 1) {
                Collections.reverse(newSequences);
                newSequences = groupSequences(newSequences);
            }
            return newSequences;
        }
    }

    /**
     * Runs the group-sequences operation with its default options and no progress reporting.
     */
    private static List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        DocumentOperation op = findOperation("com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation");
        Options options = op.getOptions(docs);
        return op.performOperation(docs, ProgressListener.EMPTY, options);
    }

    /**
     * Looks up an installed operation by id and turns a missing one into a RuntimeException naming
     * the id.
     */
    private static DocumentOperation findOperation(String operationId) {
        DocumentOperation op = PluginUtilities.getDocumentOperation(operationId);
        if (op == null) {
            throw new RuntimeException("Can't find operation " + operationId);
        }
        return op;
    }

    /**
     * True only when the mates-count field exists and is above zero.
     */
    private static boolean hasMates(AnnotatedPluginDocument sequences) {
        Integer mates = (Integer)sequences.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        return mates != null && mates > 0;
    }

    /**
     * Rebuilds the alignment with mate links so its summary can report coverage. The reference
     * row, if any, is copied first. Every other row is copied once, and a mate pair is added
     * together when reaching its lower index, with both expected distances.
     */
    private static DefaultAlignmentDocument copyAlignmentWithMates(DefaultAlignmentDocument referenceAlignment) throws DocumentOperationException {
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        int refIndex = referenceAlignment.getContigReferenceSequenceIndex();
        if (refIndex >= 0) {
            builder.addAlignmentReferenceSequence(SequenceUtilities.createSequenceCopy(referenceAlignment.getSequence(refIndex)), ProgressListener.EMPTY);
        }
        for (int i = 0; i < referenceAlignment.getNumberOfSequences(); i++) {
            if (refIndex == i) continue;
            SequenceDocument sequence = SequenceUtilities.createSequenceCopy(referenceAlignment.getSequence(i));
            int mateIndex = referenceAlignment.getMateIndex(i);
            if (mateIndex >= 0) {
                if (mateIndex < i) continue;
                builder.addSequenceWithMate(sequence, SequenceUtilities.createSequenceCopy(referenceAlignment.getSequence(mateIndex)), referenceAlignment.getMateExpectedDistance(i), referenceAlignment.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                continue;
            }
            builder.addSequence(sequence, ProgressListener.EMPTY);
        }

        return builder.toAlignmentDocument(ProgressListener.EMPTY);
    }
}
