/*
 * Annotates antibody nucleotide sequences with framework and CDR regions, and optionally V, D and
 * J genes, then can summarize the results as tables. It first learns, from annotated reference
 * database sequences, short amino-acid motifs found at each region's start and end, plus the
 * lengths each region takes. Each query is then scanned on both strands and in all three frames
 * for motif hits, and start/end hits are paired into weighted candidate intervals. A search picks
 * the highest-scoring consistent arrangement of candidates per chain, and that arrangement becomes
 * annotations carrying hidden chain and codon qualifiers. A second multithreaded pass reads those
 * qualifiers back to build per-sequence rows, cluster tables and annotation-rate tables.
 * initTranslationTable must fill the codon cache, and buildMotifs must finish every region
 * definition, before any sequence is scanned.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.n;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Document operation that drives the pipeline. performOperation chooses between annotating and
 * summarizing, annotateDocuments runs the first multithreaded pass, and addOutputDocuments runs
 * the summary pass over that pass's output list.
 */
public class NextgenBiologicsAnnotator extends DocumentOperation {

    /**
     * Qualifier keys written onto region annotations. The Differences value is the smallest
     * substitution round of any matching motif word, the Frequency value is the summed motif
     * weight at that position, and the Score value is the profile score of the motif window.
     */
    public static final String START_MOTIF_DIFFERENCES = "Start Motif Differences";
    public static final String END_MOTIF_DIFFERENCES = "End Motif Differences";
    private static final String START_MOTIF_FREQUENCY = "Start Motif Frequency";
    private static final String END_MOTIF_FREQUENCY = "End Motif Frequency";
    public static final String START_MOTIF_SCORE = "Start Motif Score";
    public static final String END_MOTIF_SCORE = "End Motif Score";

    /**
     * Appended to the annotated list's name in performOperation. addOutputDocuments strips it
     * again so every output name is derived from the same base name.
     */
    private static final String ANNOTATED_SUFFIX = " Annotated";
    /**
     * Hidden qualifier whose value is "Light" or "Heavy". It is written on each new annotation by
     * buildAnnotations and read back by prepareSummary to split a sequence's annotations by chain.
     */
    static final String CHAIN_QUALIFIER = ".hidden_biologicsChain";
    /**
     * Label prefixes used by toChainLabel. A label that already carries one prefix is refused for
     * the other chain, so chain-specific column and table names never mix.
     */
    private static final String LIGHT_PREFIX = "Light ";
    private static final String HEAVY_PREFIX = "Heavy ";

    /**
     * Key of the qualifier that can name an annotation's region. collectRegions and
     * findAnnotationByName fall back to it when the annotation name does not identify the region.
     */
    public static final String REGION = "Region";
    public static final String D_GENE = "D Gene";
    public static final String V_GENE = "V Gene";
    public static final String J_GENE = "J Gene";
    /**
     * Annotation names used by gene annotations. collectRegions maps each one onto the matching "X
     * Gene" label so it lines up with the summary header columns.
     */
    public static final String D_REGION = "D-REGION";
    public static final String V_REGION = "V-REGION";
    public static final String J_REGION = "J-REGION";
    /**
     * Name of the whole-chain span annotation that buildChainSpanAnnotation creates, and the label
     * it is shown under in summaries.
     */
    private static final String VDJ_REGION_TAG = "VDJ-REGION";
    private static final String VJ_REGION_TAG = "VJ-REGION";
    private static final String VDJ_REGION_LABEL = "VDJ Region";
    private static final String VJ_REGION_LABEL = "VJ Region";

    /**
     * Suffixes that follow '#' in cluster table names. tableRegion keeps the part before '#', and
     * compareTableNames uses these suffixes to order tables of the same region.
     */
    public static final String LENGTHS_TABLE_SUFFIX = "#Lengths";
    public static final String CLUSTER_DIVERSITY_TABLE_SUFFIX = "#Cluster Diversity";
    public static final String LENGTH_TABLE_SUFFIX = "#Length ";
    public static final String CLUSTERS_TABLE_SUFFIX = "#Clusters";
    public static final String GENES_TABLE_SUFFIX = "#Genes";
    public static final String CODON_USAGE = "Codon Usage";
    /**
     * Nucleotides added to each side of a chain's span before motifsIntersect checks whether the
     * heavy and light arrangements overlap.
     */
    private static final int MOTIF_SPAN_MARGIN = 5;

    /**
     * Substrings searched for in database document names. A name containing exactly one of them
     * sets the chain assumed for that document's sequences when no annotation decides it.
     */
    private static final String HEAVY_CHAIN_NAME = "Heavy-Chain";
    private static final String LIGHT_CHAIN_NAME = "Light-Chain";
    private static final String VDJ_LOWER_TAG = "v-d-j-region";
    private static final String VJ_LOWER_TAG = "v-j-region";

    /**
     * HTML help text appended to the exception isLightChain throws when a database sequence cannot
     * be placed on either chain.
     */
    final static String DATABASE_CHAIN_HELP =
            "Each database sequence must be identifiable as either a heavy or light chain sequence." +
                    "<br><br>" +
                    "Each sequence may contain an annotation named " + VDJ_LOWER_TAG + " or " + VDJ_REGION_TAG + " (for heavy chain) or " +
                    VJ_LOWER_TAG + " or " + VJ_REGION_TAG + " (for light chain)." +
                    " This annotation is only used to identify which chain the sequence is from." +
                    "<br><br>" +
                    "Or each sequence may contain an annotation named " + D_REGION + " (for heavy chain) or a " + V_REGION +
                    " or " + J_REGION + " annotation with a gene name property starting with IGH (for heavy chain) or IGL or" +
                    " IGK (for light chain)." +
                    "<br><br>" +
                    "If no annotation is present, then the database name must contain " + HEAVY_CHAIN_NAME + " or " +
                    LIGHT_CHAIN_NAME + " to identify the chain of all sequences in that database." +
                    "<br><br>" +
                    "Note that multiple databases may be simultaneously used, each of which may be from a different chain.";

    /**
     * FR_CDR_REGIONS sets the column order of summary headers, while FR_CDR_REGIONS_ORDERED
     * follows the order in which regions appear along a chain.
     */
    public static List<String> FR_CDR_REGIONS = Arrays.asList("CDR1", "CDR2", "CDR3", "FR1", "FR2", "FR3", "FR4");
    public static List<String> FR_CDR_REGIONS_ORDERED = Arrays.asList("FR1", "CDR1", "FR2", "CDR2", "FR3", "CDR3", "FR4");
    public static List<String> GENE_REGIONS = Arrays.asList(V_GENE, D_GENE, J_GENE);
    private static List<String> CHAIN_SPAN_REGIONS = Arrays.asList(VDJ_REGION_LABEL, VJ_REGION_LABEL);
    /**
     * Two orderings of the same twelve labels: genes first, or regions first. Each is expanded
     * below into unprefixed, Heavy and Light variants.
     */
    private static List<String> GENES_FIRST_ORDER = concat(NextgenBiologicsAnnotator.GENE_REGIONS.stream(),
            NextgenBiologicsAnnotator.FR_CDR_REGIONS.stream(), NextgenBiologicsAnnotator.CHAIN_SPAN_REGIONS.stream()).collect(Collectors.toList());
    private static List<String> REGIONS_FIRST_ORDER = concat(NextgenBiologicsAnnotator.FR_CDR_REGIONS.stream(),
            NextgenBiologicsAnnotator.CHAIN_SPAN_REGIONS.stream(), NextgenBiologicsAnnotator.GENE_REGIONS.stream()).collect(Collectors.toList());
    /**
     * 36 labels: the twelve gene-first labels unprefixed, then with "Heavy ", then with "Light ".
     * A label's position here decides where REGION_COMPARATOR sorts it.
     */
    private static List<String> REGION_SORT_ORDER = concat(NextgenBiologicsAnnotator.GENES_FIRST_ORDER.stream(),
            NextgenBiologicsAnnotator.GENES_FIRST_ORDER.stream().map(NextgenBiologicsAnnotator::heavyLabel),
            NextgenBiologicsAnnotator.GENES_FIRST_ORDER.stream().map(NextgenBiologicsAnnotator::lightLabel)).collect(Collectors.toList());
    /**
     * Same construction as REGION_SORT_ORDER, but based on the regions-first order.
     * CLUSTER_COMPARATOR requires every cluster table's region to appear in it.
     */
    private static List<String> CLUSTER_SORT_ORDER = concat(NextgenBiologicsAnnotator.REGIONS_FIRST_ORDER.stream(),
            NextgenBiologicsAnnotator.REGIONS_FIRST_ORDER.stream().map(NextgenBiologicsAnnotator::heavyLabel),
            NextgenBiologicsAnnotator.REGIONS_FIRST_ORDER.stream().map(NextgenBiologicsAnnotator::lightLabel)).collect(Collectors.toList());

    /**
     * Sorts labels by the position of their regionPrefix in REGION_SORT_ORDER, breaking ties
     * case-insensitively. A label whose prefix is listed sorts after any label whose prefix is
     * not. For example, "CDR3 Length" has prefix "CDR3", and "V Gene" keeps its space because the
     * search for a space starts at index 2.
     */
    public static Comparator<String> REGION_COMPARATOR = (o1, o2) -> {
        int index1 = NextgenBiologicsAnnotator.REGION_SORT_ORDER.indexOf(regionPrefix(o1));
        int index2 = NextgenBiologicsAnnotator.REGION_SORT_ORDER.indexOf(regionPrefix(o2));
        if (index1 >= 0 && index2 >= 0) {
            int difference = index1 - index2;
            if (difference != 0) {
                return difference;
            }
            return o1.compareToIgnoreCase(o2);
        }
        if (index1 >= 0) {
            return 1;
        }
        if (index2 >= 0) {
            return -1;
        }
        return o1.compareToIgnoreCase(o2);
    };

    /**
     * Orders cluster table names by their part before '#', and within one region by
     * compareTableNames. It throws IllegalArgumentException when either region is missing from
     * CLUSTER_SORT_ORDER, so every table built from motifTables must be named with a known label.
     */
    private static Comparator<String> CLUSTER_COMPARATOR = (o1, o2) -> {
        String region1 = tableRegion(o1);
        String region2 = tableRegion(o2);
        int index1 = NextgenBiologicsAnnotator.CLUSTER_SORT_ORDER.indexOf(region1);
        int index2 = NextgenBiologicsAnnotator.CLUSTER_SORT_ORDER.indexOf(region2);
        if (index1 >= 0 && index2 >= 0) {
            int difference = index1 - index2;
            if (difference == 0) {
                difference = compareTableNames(o1, o2);
            }
            return difference;
        }
        throw new IllegalArgumentException("Invalid cluster name: " + o1 + "/" + o2);
    };

    /**
     * Returns true, so annotateSequence always adds elapsed milliseconds to the shared timer and
     * annotateDocuments always logs the total.
     */
    private static boolean isTimingEnabled() {
        return true;
    }

    @Override
    public String getUniqueId() {
        return "NextgenBiologicsAnnotator";
    }

    /**
     * These three switches return false, so verbose scoring output only appears through the
     * oneSequenceOnly flag, and finishMotifs never prints profiles.
     */
    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean isTraceEnabled() {
        return false;
    }

    private static boolean isDetailedLogging() {
        return false;
    }

    /**
     * Tools-menu entry for the operation.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Nextgen Biologics Pipeline", "Analyse Antibody sequences", StandardIcons.agent.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    /**
     * Both return a fresh options object. The options passed into performOperation are cast back
     * to this type.
     */
    @Override
    public Options getOptions(DocumentOperationInput selection) {
        return new NextgenBiologicsAnnotatorOptions();
    }

    @Override
    public Options getGeneralOptions() {
        return new NextgenBiologicsAnnotatorOptions();
    }

    @Override
    public String getHelp() {
        return "todo";
    }

    /**
     * Accepts any number of nucleotide sequence documents, starting from one.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Unit of work passed through both multithreaded systems. The annotation pass fills
     * annotations and resultDocument. The summary pass fills regionTranslations, the quality
     * flags, the gene names and isLight. For a read pair, the first read's job has paired set and
     * the second's job points to it through mate, so only the second job writes the pair. split
     * marks a single sequence that carries both chains and has been divided into a synthetic light
     * job and the original heavy job.
     */
    static class AnnotationJob {
        boolean split;
        AnnotationJob mate;
        boolean paired;
        int mateDistance;
        SequenceDocument sequence;
        List<SequenceAnnotation> annotations;
        DefaultSequenceDocument resultDocument;
        public AnnotationJob(SequenceDocument sequence) {
            this.sequence = sequence;
        }

        Map<String, RegionTranslation> regionTranslations = new HashMap<String, RegionTranslation>();
        public boolean fullyAnnotated;
        public boolean inFrame;
        public boolean withoutStopCodons;
        public String vGeneName;
        public String dGeneName;
        public String jGeneName;
        public Boolean isLight;
    }

    /**
     * Value shown in one summary cell: an amino-acid translation with one codon index per residue,
     * a gene name with null codon usage, or the shared UNKNOWN placeholder used for regions that
     * were not found.
     */
    public static class RegionTranslation {
        public final String translation;
        public final CodonIndexList codonUsage;

        public RegionTranslation(String translation, CodonIndexList codonUsage) {
            this.translation = translation;
            this.codonUsage = codonUsage;
        }
        public static final RegionTranslation UNKNOWN;
        static {
            UNKNOWN = new RegionTranslation("Unknown", null);
        }
    }
    /**
     * When a summary is requested and the only input is a list that already carries the chain flag
     * field, annotation is skipped and that list is summarized directly. Otherwise the inputs are
     * annotated first. With a summary, the annotated list is not saved but passed on to
     * addOutputDocuments. Without one, the annotated list itself is returned through the callback.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] targetSequencesDocs, ProgressListener progressListener, Options optionsToCastLater, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {

        // Fills the shared codon cache before any thread translates. translateCodon throws for any
        // triplet missing from the cache.
        initTranslationTable();

        NextgenBiologicsAnnotatorOptions options = (NextgenBiologicsAnnotatorOptions) optionsToCastLater;

        DefaultSequenceListDocument resultListDocument = null;
        final boolean mergeWithTargetSequencesDoc = options.isCreateSummary();
        // setChainFlags writes this field at the end of every annotation run, so its presence
        // marks a list that can be summarized again without re-annotating.
        if(mergeWithTargetSequencesDoc && targetSequencesDocs.length == 1 && DefaultSequenceListDocument.class.isAssignableFrom(targetSequencesDocs[0].getDocumentClass())) {
            DefaultSequenceListDocument sequenceList = (DefaultSequenceListDocument) targetSequencesDocs[0].getDocument();
            if(hasPairedChainSetting(sequenceList)) {
                resultListDocument = sequenceList;
            }
        }
        if(resultListDocument == null) {
            if(mergeWithTargetSequencesDoc) {
                // Annotation takes 80% of the progress and the summary 20%. addSummaryQualifiers
                // is true here, so the hidden chain and codonUsage qualifiers stay on the
                // annotations for prepareSummary to read.
                CompositeProgressListener resultsDocListener = new CompositeProgressListener(progressListener, new double[]{80.0, 20.0});
                resultsDocListener.beginSubtask();
                resultListDocument = annotateDocuments(targetSequencesDocs, options, resultsDocListener, true);
                resultsDocListener.beginSubtask();
                // The listener is now positioned at the second subtask, so addOutputDocuments
                // reports into the remaining 20%.
                progressListener = resultsDocListener;
            }
            else {
                // With no summary requested, annotation takes 95% and saving 5%. The option
                // decides whether the hidden qualifiers are kept on the saved sequences.
                CompositeProgressListener resultsDocListener = new CompositeProgressListener(progressListener, new double[]{95.0, 5.0});
                resultsDocListener.beginSubtask();
                resultListDocument = annotateDocuments(targetSequencesDocs, options, resultsDocListener, options.isAnnotateSequencesIncludeSummaryProperties());
                resultListDocument.setName(resultListDocument.getName() + ANNOTATED_SUFFIX);
                resultsDocListener.beginSubtask();
                callback.addDocument(resultListDocument, false, resultsDocListener);
            }
        }

        // resultListDocument is either the reused input list or the freshly annotated one, and its
        // stored chain flags tell addOutputDocuments how to pair and label sequences.
        if(mergeWithTargetSequencesDoc) {
            addOutputDocuments(callback, options, progressListener, resultListDocument);
        }

    }

    /**
     * Any non-null value counts, so a list flagged "false" is still treated as already annotated.
     */
    private static boolean hasPairedChainSetting(DefaultSequenceListDocument sequenceList) {
        if(sequenceList.getFieldValue("treatPairsAsLightAndHeavy") == null) {
            return false;
        }
        return true;
    }
    /**
     * True only when the list was built from read pairs treated as one heavy and one light chain.
     */
    private static boolean treatsPairsAsLightAndHeavy(DefaultSequenceListDocument sequenceList) {
        return "true".equals(sequenceList.getFieldValue("treatPairsAsLightAndHeavy"));
    }
    /**
     * True when the annotation run had no read pairs and used the Both chain option, so a single
     * sequence can hold annotations of both chains.
     */
    private static boolean hasUnpairedReadsWithBothChains(DefaultSequenceListDocument sequenceList) {
        return "true".equals(sequenceList.getFieldValue("unpairedReadsHaveBothChains"));
    }
    private static void setChainFlags(DefaultSequenceListDocument sequenceList, boolean justPairs, boolean addBothChains) {
        sequenceList.setFieldValue("treatPairsAsLightAndHeavy", justPairs ? "true" : "false");
        sequenceList.setFieldValue("unpairedReadsHaveBothChains", addBothChains ? "true" : "false");
    }
    /**
     * Learns motifs from the database documents, then annotates every query on worker threads and
     * collects the annotated copies into a new list. The returned list carries chain flags that
     * describe how it was built. The gene annotators are closed only after all jobs finish,
     * because workers call them during annotation.
     */
    private DefaultSequenceListDocument annotateDocuments(AnnotatedPluginDocument[] targetSequencesDocs, NextgenBiologicsAnnotatorOptions options,
                                                        ProgressListener progressListener,
                                                        boolean addSummaryQualifiers) throws DocumentOperationException {
        // Non-null only when the light/heavy pairs option is set and the single input is a list in
        // which every read has a mate.
        final PairedReads pairedReads = findPairedReads(targetSequencesDocs, options);

        final boolean preprocessgPairedReads = pairedReads != null;
        // Three weighted subtasks: database analysis, annotation, and collating the annotated
        // list.
        CompositeProgressListener findMotifsListener = new CompositeProgressListener(progressListener, new double[]{10.0, 85.0, 5.0});
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(targetSequencesDocs, SequenceDocument.Alphabet.NUCLEOTIDE, findMotifsListener);

        findMotifsListener.beginSubtask("Analyzing Database");

        // Heavy and light definitions are separate lists, so each chain learns its own motifs.
        // buildMotifs empties a list when the database has no sequences of that chain.
        final List<RegionDefinition> heavyRegions = createRegionDefinitions(options.findCdr3Option.getValue(), options.isAnnotating(), false, options.isDatabaseCreationMode());
        final List<RegionDefinition> lightRegions = createRegionDefinitions(options.findCdr3Option.getValue(), options.isAnnotating(), true, options.isDatabaseCreationMode());
        // When genes are not identified, the list is empty, so buildAnnotations adds no gene hits
        // and createGeneAnnotators is never called.
        List<RegionGeneAnnotator> geneAnnotators = options.isIdentifyGenes() ? createGeneAnnotators(options) : Collections.<RegionGeneAnnotator>emptyList();
        try {
            // Must finish before any job is added, because every annotation thread scores motifs
            // against these finished definitions.
            buildMotifs(lightRegions, heavyRegions, geneAnnotators, findMotifsListener, options.getDatabaseDocuments(), options.getMutationsPerMotif(),
                    options.getNoGeneNameBehaviour(), options.getDatabasePseudoGeneWeight());
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        findMotifsListener.beginSubtask("Annotating");
        long then = com.nordedex.geneious.common.b.b.a();
        // Collects annotated copies in the order collect is called from finishedProcessing.
        SequenceListOnDisk.Builder resultListBuilder = new SequenceListOnDisk.Builder(false,
                SequenceDocument.Alphabet.NUCLEOTIDE, false);

        AtomicLong timer = new AtomicLong();
        // Single-sequence runs outside tests switch on the verbose scoring output in
        // annotateSequence and the search code.
        boolean oneSequenceOnly = sequences.size() == 1 && !TestGeneious.isRunningTest();
        MultiThreadedProcessingSystem<AnnotationJob> annotationSystem = createAnnotationSystem(options, preprocessgPairedReads,
                options.getChain(), heavyRegions, lightRegions, geneAnnotators, resultListBuilder,
                options.getLightHeavyOrder(), timer, findMotifsListener, sequences.size(), addSummaryQualifiers,
                options.isDatabaseCreationMode(), options.getAnnotationPrefix(), options.isUseChainAnnotationsOnQuerySequences(),
                options.getMutationsPerMotif(), oneSequenceOnly);
        // A threshold of 0 is used when the multithreaded option is on, and Integer.MAX_VALUE
        // otherwise.
        annotationSystem.setThresholdToStartThreads(options.isMultiThreaded() ? 0 : Integer.MAX_VALUE);

        // Returns only after waitForCompletion, so every job has been collected into
        // resultListBuilder before the list is built below.
        addSequencesToSystem(findMotifsListener, sequences, pairedReads, annotationSystem);
        com.nordedex.geneious.common.b.b.a(then, 0L, "Annotate");

        findMotifsListener.beginSubtask("Collating Annotated Sequences");

        for(RegionGeneAnnotator geneAnnotator : geneAnnotators) {
            geneAnnotator.close();
        }

        DefaultSequenceListDocument resultListDocument = resultListBuilder.toSequenceListDocument(findMotifsListener);
        // With several input documents the list is named by its sequence count, for example "240
        // sequences". Otherwise it takes the single input's name.
        resultListDocument.setName(targetSequencesDocs.length > 1 ? sequences.size() + " sequences" : targetSequencesDocs[0].getName());

        if (isTimingEnabled()) {
            com.nordedex.geneious.common.b.b.c("Time Spent finding FR and CDR regions: " + StringUtilities.commaFormat(timer.get()) + " ms");
        }

        // The first flag records that sequences arrive as heavy/light mate pairs. The second
        // records that, without pairs, the chain option was Both. addOutputDocuments reads both
        // flags back.
        setChainFlags(resultListDocument, preprocessgPairedReads, !preprocessgPairedReads && options.getChain() == Chain.Both);
        return resultListDocument;
    }

    /**
     * Summary pass. Every annotated sequence goes through createSummarySystem, which splits its
     * annotations by chain, fills per-sequence translations, optionally writes a cleaned copy, and
     * adds rows and cluster entries to headerData. Once all jobs are done, the optional annotated
     * list and the multi-table summary document are returned through the callback.
     */
    private void addOutputDocuments(OperationCallback callback, NextgenBiologicsAnnotatorOptions options,
                                    ProgressListener progressListener, DefaultSequenceListDocument resultsListDocument) throws DocumentOperationException {
        List<NucleotideSequenceDocument> resultSequences = resultsListDocument.getNucleotideSequences();
        String baseName = resultsListDocument.getName();
        // For example, "Reads Annotated" becomes "Reads", so the outputs are named "Reads
        // Annotated" and "Reads Summary".
        if(baseName.endsWith(ANNOTATED_SUFFIX)) {
            baseName = baseName.substring(0, baseName.length() - ANNOTATED_SUFFIX.length());
        }

        boolean justPairs = treatsPairsAsLightAndHeavy(resultsListDocument);
        boolean addBothChains = hasUnpairedReadsWithBothChains(resultsListDocument);
        // When pairs were heavy/light, the list itself is passed to addSequencesToSystem as the
        // pairing source, so mates are re-paired exactly as they were annotated.
        final boolean useChains = justPairs;
        DefaultSequenceListDocument annotatedSequenceList = useChains ? resultsListDocument : null;

        CompositeProgressListener outputBuilderListener = new CompositeProgressListener(progressListener, new double[]{10.0, 5.0, 5.0});
        outputBuilderListener.beginSubtask("Clustering and Building Tables");

        // A separate annotated list is written only when sequences are annotated and the summary
        // qualifiers were not already kept on them.
        boolean annotateSequencesInList = options.isAnnotateSequences() && !options.isAnnotateSequencesIncludeSummaryProperties();

        boolean addRegionTable = options.isCreateOneRowPerSequenceTable();
        boolean createSummaryTable = options.isCreateSummary();
        boolean storeRegionLinks = options.isStoreSummaryLinks();
        // The output builder is also needed for region links, because each link stores a
        // sequence's position in this builder.
        boolean needsOutputBuilder = annotateSequencesInList || storeRegionLinks;
        SequenceListOnDisk.Builder annotatedSequenceListBuilder = needsOutputBuilder ?
                        new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false) : null;

        Chain chain = options.getChain();

        SummaryTable headerData = new SummaryTable();

        headerData.chainHeaderSet = new GeneCombinationTables(useChains, chain, options.isIdentifyGenes());

        // These three fixed columns come first. addToSummary fills region values from column 3
        // onward by looking up each header label.
        headerData.headers.add("ID");
        headerData.headers.add("Name");
        headerData.headers.add("Chain");

        // A single known chain without pairs uses unprefixed labels such as "CDR3" and "V Gene",
        // plus only the span label of that chain.
        if (!useChains && chain != Chain.Both) {
            headerData.headers.addAll(FR_CDR_REGIONS);

            if(options.isIdentifyGenes()) {
                headerData.headers.addAll(GENE_REGIONS);
            }

            if (chain != Chain.Light) {
                headerData.headers.add(VDJ_REGION_LABEL);
            }
            if (chain != Chain.Heavy) {
                headerData.headers.add(VJ_REGION_LABEL);
            }
        } else {
            for (String fr_cdr_region : FR_CDR_REGIONS) {
                headerData.headers.add(toChainLabel(fr_cdr_region, false));
                headerData.headers.add(toChainLabel(fr_cdr_region, true));
            }

            if (options.isIdentifyGenes()) {
                for (String geneRegion : GENE_REGIONS) {
                    headerData.headers.add(toChainLabel(geneRegion, false));
                    if(!geneRegion.equals(D_GENE)) {
                        headerData.headers.add(toChainLabel(geneRegion, true));
                    }
                }
            }

            headerData.headers.add(toChainLabel(VDJ_REGION_LABEL, false));

            headerData.headers.add(toChainLabel(VJ_REGION_LABEL, true));
        }
        AnnotationRateSummary annotationRateSummary = new AnnotationRateSummary(resultSequences.size(), storeRegionLinks,
                justPairs, addBothChains);

        // The regions that must be complete for a sequence to count as fully annotated. The first
        // and last entries bound the span translated in collectRegions, so the list must not be
        // empty.
        List<String> ontRegions = options.getFullyAnnotatedRegionsInRange();

        String firstRegion = ontRegions.get(0);
        String lastRegion = ontRegions.get(ontRegions.size() - 1);
        long then = com.nordedex.geneious.common.b.b.a();
        // Labels include the chain whenever pairs or both-chain sequences can mix heavy and light
        // data within one row.
        MultiThreadedProcessingSystem<AnnotationJob> outputSystem = createSummarySystem(options, justPairs || addBothChains, annotatedSequenceListBuilder,
                addRegionTable, createSummaryTable, storeRegionLinks, needsOutputBuilder,
                ontRegions, firstRegion, lastRegion,
                headerData, annotationRateSummary,
                outputBuilderListener, resultSequences.size());

        outputSystem.setThresholdToStartThreads(options.isMultiThreaded() ? 0 : Integer.MAX_VALUE);

        // The pairing source is null unless pairs were heavy/light, in which case every job is
        // submitted singly.
        addSequencesToSystem(outputBuilderListener, resultSequences, annotatedSequenceList, outputSystem);
        com.nordedex.geneious.common.b.b.a(then, 0L, "Cluster & Builder Tables");

        outputBuilderListener.beginSubtask("Creating Result Document");
        AnnotatedPluginDocument annotatedSequenceListSaveDocument = null;
        DefaultSequenceListDocument annotatedSequenceListDocument = null;

        // The builder is turned into a list even when only links need it, because
        // buildSummaryDocument attaches that list to the summary.
        if(needsOutputBuilder) {
            annotatedSequenceListDocument = annotatedSequenceListBuilder.toSequenceListDocument(outputBuilderListener);

            if(annotateSequencesInList) {
                annotatedSequenceListSaveDocument = DocumentUtilities.createAnnotatedPluginDocument(annotatedSequenceListDocument);
                annotatedSequenceListSaveDocument.setName(baseName + ANNOTATED_SUFFIX);
            }
        }

        outputBuilderListener.beginSubtask("Saving");
        // Three save steps: the annotated list, the summary, and a final empty step.
        CompositeProgressListener remainingSaveProgress = new CompositeProgressListener(outputBuilderListener, 3);
        if (annotatedSequenceListSaveDocument != null) {
            callback.addDocument(annotatedSequenceListSaveDocument, false, remainingSaveProgress);
        }

        remainingSaveProgress.beginNextSubtask();
        // Built only after all summary jobs finish, so rows, rate counts and cluster collectors
        // are complete.
        if(createSummaryTable) {
            callback.addDocument(buildSummaryDocument(options, baseName, addRegionTable, storeRegionLinks, options.isStoreAminoAcidTableLinks(), headerData, annotationRateSummary, annotatedSequenceListDocument), false, remainingSaveProgress);
        }

        remainingSaveProgress.beginNextSubtask();
    }

    /**
     * Looks for a read-pair list to treat each pair as one heavy and one light chain. Documents
     * without mate counts, or with zero or missing counts, are skipped. A paired list throws when
     * it is not the only input or when not every sequence has a mate.
     */
    private PairedReads findPairedReads(AnnotatedPluginDocument[] targetSequencesDocs, NextgenBiologicsAnnotatorOptions options) throws DocumentOperationException {
        PairedReads pairedReads = null;
        if(options.isLightHeavyPairs()) {
            for(AnnotatedPluginDocument doc : targetSequencesDocs) {
                PluginDocument sequenceList = doc.getDocument();
                if(sequenceList instanceof PairedReads) {
                    Integer numPairsWithDistance = (Integer) doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT.getCode());
                    Integer pairCount = (Integer) doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode());
                    if(numPairsWithDistance == null || numPairsWithDistance <= 0 || pairCount == null || pairCount <= 0) {
                        continue;
                    }
                    if(targetSequencesDocs.length > 1) {
                        throw new DocumentOperationException("Treating pair reads as heavy/light pairs is only supported on a " +
                                "single sequence list document");
                    }
                    if(pairCount.intValue() != numPairsWithDistance.intValue()) {
                        throw new DocumentOperationException("Treating pair reads as heavy/light pairs is only supported if all " +
                                "sequences in the list are paired");
                    }
                    pairedReads = (PairedReads) sequenceList;
                }
            }
        }
        return pairedReads;
    }

    /**
     * Submits one job per sequence and, for pairs, two linked jobs on the visit to the lower
     * index. For example, with reads 0 and 1 as mates, i=0 adds job(0) with paired set, then
     * job(1) with mate=job(0), and i=1 is skipped. collect on the second job reads the first job's
     * result, which is why the first job is added before it.
     */
    private void addSequencesToSystem(ProgressListener progressListener, List<? extends SequenceDocument> sequences, PairedReads pairedReads, MultiThreadedProcessingSystem<AnnotationJob> annotationSystem) throws DocumentOperationException {
        for(int i = 0; i < sequences.size(); i++) {
            // Messages are set for each of the first 100 sequences and then only for every
            // hundredth.
            if (i < 100 || i % 100 == 0) {
                progressListener.setMessage("Done " + StringUtilities.commaFormat(i) + " of " + StringUtilities.commaFormat(sequences.size()));
            }
            // A true return from setProgress means the user cancelled.
            if (progressListener.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }

            int mateIndex = -1;
            if(pairedReads != null) {
                mateIndex = pairedReads.getMateIndex(i);
                if(mateIndex >= 0 && mateIndex < i) {
                    continue;
                }
                if(mateIndex == -1) {
                    // findPairedReads only accepts lists where every read has a mate
                    throw new IllegalStateException("We don't support unpaired reads too. Should have been caught earlier");
                }
            }
            SequenceDocument sequence = sequences.get(i);
            AnnotationJob job = new AnnotationJob(sequence);
            if (mateIndex >= 0) {
                job.paired = true;
                job.mateDistance = pairedReads.getMateExpectedDistance(i);
                annotationSystem.add(job);
                sequence = sequences.get(mateIndex);
                AnnotationJob job2 = new AnnotationJob(sequence);
                job2.mate = job;
                job2.mateDistance = pairedReads.getMateExpectedDistance(mateIndex);
                annotationSystem.add(job2);
            }
            else {
                annotationSystem.add(job);
            }
        }
        // Blocks until every job has been processed and collected.
        annotationSystem.waitForCompletion();
    }

    /**
     * Unknown lets annotateSequence try both chains and keep the stronger one. Both keeps both
     * chains' arrangements on one sequence when they do not conflict.
     */
    public enum Chain {
        Unknown,
        Heavy,
        Light,
        Both
    }

    /**
     * Accumulates summary output across jobs. motifTables holds one cluster collector per label.
     * rows and rowSequenceIndexes grow together, one entry per row, when links are stored.
     */
    private static class SummaryTable {
        Map<String, NextgenBiologicsSummary.ClusterCollector> motifTables = new HashMap<String, NextgenBiologicsSummary.ClusterCollector>();
        List<String> headers = new ArrayList<String>();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        List<IntList> rowSequenceIndexes = new ArrayList<IntList>();
        GeneCombinationTables chainHeaderSet;
    }

    /**
     * Builds the annotation pass. process annotates one job on a worker thread, and
     * finishedProcessing writes the result into resultBuilder. The flags fix, for every job, which
     * chains are tried, whether hidden qualifiers stay, and how the existing annotations are
     * renamed or dropped.
     */
    private MultiThreadedProcessingSystem<AnnotationJob> createAnnotationSystem(final NextgenBiologicsAnnotatorOptions options,
                                                                                final boolean preprocessgPairedReads,
                                                                                final Chain chain,
                                                                                final List<RegionDefinition> heavyRegions,
                                                                                final List<RegionDefinition> lightRegions,
                                                                                final List<RegionGeneAnnotator> geneAnnotators,
                                                                                final SequenceListOnDisk.Builder resultBuilder,
                                                                                final Boolean lightHeavyOrder,
                                                                                final AtomicLong timer,
                                                                                final ProgressListener progressListener,
                                                                                final int numSequences,
                                                                                final boolean allowChop,
                                                                                final boolean databaseCreation,
                                                                                final String annotationPrefix,
                                                                                final boolean useChains,
                                                                                final int minWords,
                                                                                final boolean oneSequenceOnly) {
        return new MultiThreadedProcessingSystem<AnnotationJob>("biologicsAnnotator", 100, 1, MultiThreadedTask.getNumberOfProcessors()) {

            @Override
            public void process(AnnotationJob job) throws DocumentOperationException {
                annotate(job);
            }

            public void annotate(AnnotationJob job) throws DocumentOperationException {
                SequenceDocument forward = job.sequence;

                DefaultSequenceDocument doc = SequenceUtilities.createSequenceCopyEditable(forward);

                // Upper-casing and replacing U with T makes every triplet a cache key and lets RNA
                // translate as DNA.
                final String forwardDna = forward.getSequenceString().toUpperCase().replace('U', 'T');

                String reverseDna = SequenceUtilities.reverseComplement(forwardDna).toString();

                Chain thisChain = chain;

                // Paired reads take their chain from mate order. With lightHeavyOrder true, the
                // job holding a mate (the second read) is light and the first is heavy. With
                // false, it is the reverse. With null, each read is left for annotateSequence to
                // decide.
                if(preprocessgPairedReads) {
                    if(lightHeavyOrder != null) {
                        boolean isLight = (lightHeavyOrder && job.mate != null) || (!lightHeavyOrder && job.mate == null);
                        thisChain = isLight ? Chain.Light : Chain.Heavy;
                    }
                    else {
                        thisChain = Chain.Unknown;
                    }
                }
                // Chain annotations already on the query override every other choice.
                if(useChains) {
                    thisChain = isLightChain(forward, null) ? Chain.Light : Chain.Heavy;
                }

                // Set by buildAnnotations when the chosen arrangement lies on the reverse strand.
                // By then the new annotations are already expressed on the reverse complement.
                AtomicReference<Boolean> reversed = new AtomicReference<Boolean>(false);

                job.annotations = annotateSequence(doc, forwardDna, reverseDna, reversed, heavyRegions, lightRegions,
                        geneAnnotators, options.isCompareWithExistingAnnotations(), thisChain, isVerboseLogging() || oneSequenceOnly, timer, allowChop, minWords,
                        databaseCreation, useChains, oneSequenceOnly);

                if (reversed.get()) {
                    // Reversing the copy moves its existing annotations onto the same strand and
                    // coordinates as the new ones.
                    doc = SequenceExtractionUtilities.reverseComplement(doc);
                }

                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
                    // Existing annotations whose type begins with the prefix are dropped, so
                    // running again with the same prefix replaces earlier results instead of
                    // stacking them.
                    boolean removePrefix = annotationPrefix.length() > 0 && annotation.getType().startsWith(annotationPrefix);
                    if(!removePrefix) {
                        // copy so that the qualifier change doesn't touch the original annotation
                        SequenceAnnotation newAnno = new SequenceAnnotation(annotation);
                        removeChainQualifier(newAnno);
                        annotations.add(newAnno);
                    }
                }
                // New annotations get the prefix on their type, which is what the check above
                // recognizes on the next run.
                for(SequenceAnnotation annotation : job.annotations) {
                    if(annotationPrefix.length() > 0) {
                        // copy the annotation before renaming it
                        annotation = new SequenceAnnotation(annotation);
                        annotation.setType(annotationPrefix + annotation.getType());
                    }
                    annotations.add(annotation);
                }
                doc.setAnnotations(annotations);
                job.resultDocument = doc;
            }

            // Jobs flagged paired write nothing, because the second read's job adds both documents
            // as mates with their expected distances.
            public void collect(AnnotationJob job) throws DocumentOperationException {
                AnnotationJob mate = job.mate;

                if (!job.paired) {
                    if (mate != null) {
                        resultBuilder.addSequenceWithMate(mate.resultDocument, job.resultDocument,
                                mate.mateDistance, job.mateDistance, ProgressListener.EMPTY);
                    } else {
                        resultBuilder.addSequence(job.resultDocument, ProgressListener.EMPTY);
                    }
                }

                reportProgress(progressListener, resultBuilder.getNumberOfSequences(), numSequences);
            }

            @Override
            public void finishedProcessing(AnnotationJob job) throws DocumentOperationException {
                collect(job);
            }
        };
    }

    /**
     * Throttles progress messages: every count below 100, then every hundredth.
     */
    private static void reportProgress(ProgressListener progressListener, int num, int numSequences) {
        if (num < 100 || num % 100 == 0) {
            progressListener.setMessage("Done " + StringUtilities.commaFormat(num) + " of " + StringUtilities.commaFormat(numSequences));
        }
    }

    /**
     * The value written is "Light" or "Heavy", which getChainQualifier maps back to a Boolean.
     */
    private static void setChainQualifier(SequenceAnnotation annotation, boolean isLight) {
        String qualifierValue = isLight ? "Light" : "Heavy";
        annotation.addQualifier(CHAIN_QUALIFIER, qualifierValue);
    }

    /**
     * Returns null for annotations without the qualifier, such as those the input already had.
     * prepareSummary passes those through unchanged.
     */
    private static Boolean getChainQualifier(SequenceAnnotation annotation) {
        String qualifierValue = annotation.getQualifierValue(CHAIN_QUALIFIER);
        if("Light".equals(qualifierValue)) {
            return true;
        }
        else if("Heavy".equals(qualifierValue)) {
            return false;
        }
        return null;
    }

    private static void removeChainQualifier(SequenceAnnotation annotation) {
        annotation.removeQualifier("biologicsChain");
    }

    /**
     * Builds the summary pass. process splits each sequence's annotations by chain and fills
     * translations and flags on worker threads. finishedProcessing writes the optional output copy
     * and then adds the job to headerData. processedCount is counted in collectSummary.
     */
    private MultiThreadedProcessingSystem<AnnotationJob> createSummarySystem(final NextgenBiologicsAnnotatorOptions options,
                                                                             final boolean labelsIncludeChain,
                                                                             final SequenceListOnDisk.Builder outputBuilder,
                                                                             final boolean addRegionTable,
                                                                             final boolean createSummaryTable,
                                                                             final boolean storeRegionLinks,
                                                                             final boolean writeSequences,
                                                                             final List<String> fullyAnnotatedRegions,
                                                                             final String firstRegionBeforeGap,
                                                                             final String lastRegionAfterGap,
                                                                             final SummaryTable headerData,
                                                                             final AnnotationRateSummary regionMatchRates,
                                                                             final ProgressListener progressListener,
                                                                             final int numSequences) {
        // Consulted before each summary addition, so a run that nears memory exhaustion fails with
        // an exception instead of continuing.
        final SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
        return new MultiThreadedProcessingSystem<AnnotationJob>("biologicsSummaryBuilder", 100, 1, MultiThreadedTask.getNumberOfProcessors()) {
            int processedCount = 0;

            @Override
            public void process(AnnotationJob job) throws DocumentOperationException {
                prepareSummary(job);
            }

            // Copies each annotation. Copies that carry a chain qualifier go into job.annotations
            // and into the light or heavy list, and their output copies lose codonUsage.
            // Annotations without a chain qualifier are written out unchanged and do not take part
            // in the summary.
            public void prepareSummary(AnnotationJob job) throws DocumentOperationException {
                SequenceDocument sequence = job.sequence;
                String forwardDna = sequence.getSequenceString().toUpperCase().replace('U', 'T');
                String reverseDna = SequenceUtilities.reverseComplement(forwardDna).toString();
                List<SequenceAnnotation> lightAnnotations = new ArrayList<SequenceAnnotation>();
                List<SequenceAnnotation> heavyAnnotations = new ArrayList<SequenceAnnotation>();
                job.annotations = new ArrayList<SequenceAnnotation>();
                List<SequenceAnnotation> outputAnnotations = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                    SequenceAnnotation copy = new SequenceAnnotation(annotation);
                    Boolean isLight = getChainQualifier(copy);
                    if (isLight != null) {
                        removeChainQualifier(copy);
                        job.annotations.add(copy);
                        (isLight ? lightAnnotations : heavyAnnotations).add(copy);
                        SequenceAnnotation outputCopy = new SequenceAnnotation(copy);
                        outputCopy.removeQualifier("codonUsage");
                        outputAnnotations.add(outputCopy);
                        continue;
                    }
                    outputAnnotations.add(copy);
                }
                if (writeSequences) {
                    DefaultSequenceDocument doc = SequenceUtilities.createSequenceCopyEditable(sequence);
                    doc.setAnnotations(outputAnnotations);
                    job.resultDocument = doc;
                }
                Boolean isLight = null;
                // The synthetic light job is flagged paired so collectSummary never writes or
                // summarizes it alone. The heavy job carries it as mate and merges both into one
                // row.
                if (lightAnnotations.size() > 0 && heavyAnnotations.size() > 0) {
                    // both chains on one sequence: summarize them as a light/heavy pair
                    AnnotationJob lightJob = new AnnotationJob(job.sequence);
                    lightJob.split = true;
                    lightJob.isLight = true;
                    lightJob.paired = true;
                    lightJob.annotations = lightAnnotations;
                    job.isLight = false;
                    job.mate = lightJob;
                    job.split = true;
                    job.annotations = heavyAnnotations;
                    collectRegions(lightJob, lightAnnotations, forwardDna, reverseDna, true, true);
                    collectRegions(job, heavyAnnotations, forwardDna, reverseDna, false, true);
                } else {
                    // With annotations of only one chain, isLight records that chain. With none,
                    // isLight stays null and no regions are collected.
                    if (lightAnnotations.size() > 0) {
                        isLight = true;
                    } else if (heavyAnnotations.size() > 0) {
                        isLight = false;
                    }
                    job.isLight = isLight;
                    if (createSummaryTable && isLight != null) {
                        collectRegions(job, isLight ? lightAnnotations : heavyAnnotations, forwardDna, reverseDna, isLight, labelsIncludeChain);
                    }
                }
            }

            // Turns one chain's annotations into labelled translations, gene names and quality
            // flags on the job. fullyAnnotated needs every range region complete and both bounding
            // regions present. inFrame additionally needs every range region translated.
            // withoutStopCodons checks the whole span's translation.
            private void collectRegions(AnnotationJob job, List<SequenceAnnotation> chainAnnotations, String forwardDna, String reverseDna,
                                        Boolean isLight, boolean prefixChain) throws DocumentOperationException {
                List<String> missingRegions = new ArrayList<String>(fullyAnnotatedRegions);
                List<String> untranslatedRegions = new ArrayList<String>(fullyAnnotatedRegions);
                SequenceAnnotation firstAnnotation = null;
                SequenceAnnotation lastAnnotation = null;
                for (SequenceAnnotation annotation : chainAnnotations) {
                    if (!annotation.getInterval().isTruncatedAtMinimumIndex()
                            && !annotation.getInterval().isTruncatedAtMaximumIndex()) {
                        missingRegions.remove(annotation.getName());
                    }
                    if (annotation.getName().equals(firstRegionBeforeGap)) {
                        firstAnnotation = annotation;
                    }
                    if (annotation.getName().equals(lastRegionAfterGap)) {
                        lastAnnotation = annotation;
                    }
                    String translation = annotation.getQualifierValue("translation");
                    String region = annotation.getQualifierValue(REGION);
                    // An empty Region qualifier falls back to the annotation name.
                    if (region.isEmpty()) {
                        region = annotation.getName();
                    }
                    // Maps annotation tags to summary labels, for example "V-REGION" to "V Gene"
                    // and "VJ-REGION" to "VJ Region", so they match the header and sort lists.
                    if (region.equals(D_REGION)) {
                        region = D_GENE;
                    }
                    if (region.equals(V_REGION)) {
                        region = V_GENE;
                    }
                    if (region.equals(J_REGION)) {
                        region = J_GENE;
                    }
                    if (region.equals(VDJ_REGION_TAG)) {
                        region = VDJ_REGION_LABEL;
                    }
                    if (region.equals(VJ_REGION_TAG)) {
                        region = VJ_REGION_LABEL;
                    }
                    String label = region;
                    if (prefixChain) {
                        label = toChainLabel(region, isLight.booleanValue());
                    }
                    // A translation exists only where createAnnotation translated a complete
                    // interval whose length is a multiple of 3. The codon list must then hold
                    // exactly one codon index per residue.
                    if (translation.length() > 0) {
                        CodonIndexList codonUsage = CodonIndexList.parse(annotation.getQualifierValue("codonUsage"));
                        if (codonUsage.getCodonIndexes().length != translation.length()) {
                            throw new IllegalStateException();
                        }
                        untranslatedRegions.remove(annotation.getName());
                        job.regionTranslations.put(label, new RegionTranslation(translation, codonUsage));
                    }
                    // For gene annotations, the gene name replaces any translation stored under
                    // the same label and also fills the V, D or J gene field.
                    if (annotation.getType().equals("gene")) {
                        String geneName = RegionGeneAnnotator.getGeneName(annotation,
                                NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Use, false);
                        if (geneName != null) {
                            job.regionTranslations.put(label, new RegionTranslation(geneName, null));
                            if (region.equals(V_GENE)) {
                                job.vGeneName = geneName;
                            } else if (region.equals(J_GENE)) {
                                job.jGeneName = geneName;
                            }
                            if (region.equals(D_GENE)) {
                                job.dGeneName = geneName;
                            }
                        }
                    }
                }
                // Extracts the DNA from the first region's start to the last region's end on the
                // regions' strand. For example, FR1 at 10..84 and FR4 at 301..333 give
                // forwardDna.substring(9, 333), which is 324 nt. On the reverse strand with length
                // 500, a first maximum of 400 and a last minimum of 100 give
                // reverseDna.substring(100, 401).
                if (missingRegions.isEmpty() && firstAnnotation != null && lastAnnotation != null) {
                    job.fullyAnnotated = true;
                    String spanDna;
                    if (firstAnnotation.getInterval().getDirection().isDirectedRight()) {
                        spanDna = forwardDna.substring(firstAnnotation.getInterval().getMinimumIndex() - 1,
                                lastAnnotation.getInterval().getMaximumIndex());
                    } else {
                        int start = lastAnnotation.getInterval().getMinimumIndex() - 1;
                        int maximumIndex = firstAnnotation.getInterval().getMaximumIndex();
                        spanDna = reverseDna.substring(forwardDna.length() - maximumIndex, forwardDna.length() - start);
                    }
                    if (untranslatedRegions.isEmpty()) {
                        job.inFrame = true;
                        job.withoutStopCodons = translateSequence(spanDna, null).indexOf('*') < 0;
                    }
                }
                // Every FR/CDR label and the chain's span label exist afterwards, holding UNKNOWN
                // when nothing was found, and so do gene labels when genes are identified. The
                // light chain has no D gene label.
                if (isLight != null) {
                    String spanLabel = isLight.booleanValue() ? VJ_REGION_LABEL : VDJ_REGION_LABEL;
                    if (prefixChain) {
                        spanLabel = toChainLabel(spanLabel, isLight.booleanValue());
                    }
                    job.regionTranslations.putIfAbsent(spanLabel, RegionTranslation.UNKNOWN);
                    for (String region : FR_CDR_REGIONS) {
                        if (prefixChain) {
                            region = toChainLabel(region, isLight.booleanValue());
                        }
                        job.regionTranslations.putIfAbsent(region, RegionTranslation.UNKNOWN);
                    }
                    if (options.isIdentifyGenes()) {
                        for (String region : GENE_REGIONS) {
                            if (isLight && region.equals(D_GENE)) {
                                continue;
                            }
                            if (prefixChain) {
                                region = toChainLabel(region, isLight.booleanValue());
                            }
                            job.regionTranslations.putIfAbsent(region, RegionTranslation.UNKNOWN);
                        }
                    }
                }
            }

            // sequenceIndex is read before anything is added, so it is the builder position this
            // job's sequence, or its pair's first sequence, will occupy. It is -1 when links are
            // not stored.
            public void collectSummary(AnnotationJob job) throws DocumentOperationException {
                int sequenceIndex = storeRegionLinks ? outputBuilder.getNumberOfSequences() : -1;
                AnnotationJob mate = job.mate;
                if (writeSequences) {
                    if (!job.paired) {
                        // Split jobs are one sequence, so they are written once, not as a mate
                        // pair.
                        if (mate != null && !job.split) {
                            processedCount += 2;
                            outputBuilder.addSequenceWithMate(mate.resultDocument, job.resultDocument, mate.mateDistance,
                                    job.mateDistance, ProgressListener.EMPTY);
                        } else {
                            processedCount++;
                            outputBuilder.addSequence(job.resultDocument, ProgressListener.EMPTY);
                        }
                    }
                } else {
                    processedCount++;
                }
                reportProgress(progressListener, processedCount, numSequences);
                if (!createSummaryTable) {
                    return;
                }
                // Paired jobs are summarized through the job that holds them as mate.
                if (job.paired) {
                    return;
                }
                lowMemoryChecker.throwExceptionIfLowOnMemory();
                // An OutOfMemoryError while adding to the summary is rethrown as a
                // DocumentOperationException.
                try {
                    addToSummary(job, labelsIncludeChain || job.split, sequenceIndex, mate, options, regionMatchRates,
                            addRegionTable, headerData, storeRegionLinks);
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e);
                }
            }

            @Override
            public void finishedProcessing(AnnotationJob job) throws DocumentOperationException {
                collectSummary(job);
            }
        };
    }

    /**
     * Adds one sequence, or a merged light/heavy pair, to the rate summary, the all-sequences
     * rows, the chain-combination tables and the per-label cluster collectors. Only the rate
     * summary and the rows receive sequences that fail the filters.
     */
    private void addToSummary(AnnotationJob job, boolean labelsIncludeChain, int sequenceIndex, AnnotationJob mate,
                              NextgenBiologicsAnnotatorOptions options, AnnotationRateSummary annotationRateSummary,
                              boolean addRegionTable, SummaryTable headerData, boolean storeRegionLinks) {
        // When the chains cannot be told apart, both jobs lose their quality flags and are added
        // as two sequences: the mate at sequenceIndex, then this job at the next position.
        if (mate != null && (mate.isLight == null || job.isLight == null || mate.isLight == job.isLight)) {
            // the mates aren't a light/heavy pair, so summarize them as separate sequences
            job.fullyAnnotated = false;
            job.inFrame = false;
            job.withoutStopCodons = false;
            mate.fullyAnnotated = false;
            mate.inFrame = false;
            mate.withoutStopCodons = false;
            addToSummary(mate, labelsIncludeChain, sequenceIndex, null, options, annotationRateSummary, addRegionTable, headerData, storeRegionLinks);
            if (sequenceIndex >= 0) {
                sequenceIndex++;
            }
            mate = null;
        }
        String name = job.sequence.getName();
        Map<String, RegionTranslation> regionTranslations = job.regionTranslations;
        boolean fullyAnnotated = job.fullyAnnotated;
        boolean inFrame = job.inFrame;
        boolean withoutStopCodons = job.withoutStopCodons;
        // Merging copies the mate's translations first, so on a shared label this job's value
        // wins. A "/1" or "/2" read suffix is stripped, so "read7/2" becomes "read7".
        if (mate != null) {
            regionTranslations = new HashMap<String, RegionTranslation>();
            regionTranslations.putAll(mate.regionTranslations);
            regionTranslations.putAll(job.regionTranslations);
            fullyAnnotated = job.fullyAnnotated && mate.fullyAnnotated;
            inFrame = job.inFrame && mate.inFrame;
            withoutStopCodons = job.withoutStopCodons && mate.withoutStopCodons;
            if (name.endsWith("/1") || name.endsWith("/2")) {
                name = name.substring(0, name.length() - 2);
            }
        }
        // Each enabled filter can only clear passesFilter, so a sequence must meet every enabled
        // condition.
        boolean passesFilter = true;
        if (options.isApplySummaryFilter() && !fullyAnnotated) {
            passesFilter = false;
        }
        if (options.isSummaryFilterRestrictive() && !inFrame) {
            passesFilter = false;
        }
        if (options.isSummaryFilterWithoutStopCodons() && !withoutStopCodons) {
            passesFilter = false;
        }
        annotationRateSummary.addSequence(job, mate, fullyAnnotated, inFrame, withoutStopCodons, sequenceIndex);
        if (addRegionTable) {
            List<Object> row = new ArrayList<Object>();
            // Row IDs are 1-based and follow insertion order.
            row.add("" + (headerData.rows.size() + 1));
            row.add(name);
            row.add(mate != null ? "Both" : job.isLight == null ? "Unknown" : job.isLight ? "Light" : "Heavy");
            // Columns are looked up by header label. A label that is absent, or maps to a null
            // translation, gives an empty cell.
            for (int column = 3; column < headerData.headers.size(); column++) {
                RegionTranslation regionTranslation = regionTranslations.get(headerData.headers.get(column));
                String value = regionTranslation != null ? regionTranslation.translation : "";
                if (value == null) {
                    value = "";
                }
                row.add(value);
            }
            headerData.rows.add(row);
            if (storeRegionLinks) {
                headerData.rowSequenceIndexes.add(mate != null ? IntList.forValues(new int[]{sequenceIndex, sequenceIndex + 1})
                        : IntList.forValues(new int[]{sequenceIndex}));
            }
        }
        // Only sequences that pass the filters reach the chain-combination and cluster tables.
        if (passesFilter) {
            Map<String, String> chainTranslations = new LinkedHashMap<String, String>();
            for (Map.Entry<String, RegionTranslation> entry : regionTranslations.entrySet()) {
                // regionTranslations is only filled when the chain is known, so isLight is never
                // unboxed for an unknown chain here.
                chainTranslations.put(labelForChain(entry.getKey(), labelsIncludeChain, job.isLight), entry.getValue().translation);
            }
            headerData.chainHeaderSet.addSequence(chainTranslations,
                    storeRegionLinks ? mate != null ? IntList.forValues(new int[]{sequenceIndex, sequenceIndex + 1}) : IntList.forValues(new int[]{sequenceIndex}) : null,
                    job.isLight);
            for (String region : regionTranslations.keySet()) {
                String label = labelForChain(region, labelsIncludeChain, job.isLight);
                // With a mate pair, addSequenceWithMate stored the mate first and this job second.
                // Labels of this job's own chain therefore link to one past sequenceIndex.
                int index = sequenceIndex;
                if (storeRegionLinks && mate != null) {
                    // the light half of a pair is stored after the heavy half
                    if (label.startsWith(LIGHT_PREFIX) && job.isLight) {
                        index++;
                    }
                    if (label.startsWith(HEAVY_PREFIX) && !job.isLight) {
                        index++;
                    }
                }
                // Each label gets its own collector the first time it is seen.
                headerData.motifTables.computeIfAbsent(label, key -> new NextgenBiologicsSummary.ClusterCollector(label, job.isLight))
                        .addSequence(region, regionTranslations, fullyAnnotated, inFrame, withoutStopCodons, index);
            }
        }
    }

    /**
     * Labels that do not already include the chain get the prefix of the given chain.
     * labelIncludesChain true returns the label unchanged.
     */
    private static String labelForChain(String label, boolean labelIncludesChain, Boolean isLight) {
        if (labelIncludesChain) {
            return label;
        }
        return toChainLabel(label, isLight.booleanValue());
    }

    /**
     * Adds the chain prefix when it is missing, and throws when the label carries the other
     * chain's prefix. For example, ("CDR3", true) gives "Light CDR3", ("Light CDR3", true) is
     * unchanged, and ("Heavy CDR3", true) throws.
     */
    static String toChainLabel(String label, boolean forLight) {
        if(forLight) {
            if(label.startsWith(HEAVY_PREFIX)) {
                throw new IllegalStateException();
            }
            if(!label.startsWith(LIGHT_PREFIX)) {
                label = LIGHT_PREFIX + label;
            }
        }
        else {
            if(label.startsWith(LIGHT_PREFIX)) {
                throw new IllegalStateException();
            }
            if(!label.startsWith(HEAVY_PREFIX)) {
                label = HEAVY_PREFIX + label;
            }
        }
        return label;
    }

    private static <T> Stream<T> concat(Stream<T> first, Stream<T> second, Stream<T> third) {
        return Stream.concat(Stream.concat(first, second), third);
    }

    static String heavyLabel(String label) {
        return toChainLabel(label, false);
    }

    static String lightLabel(String label) {
        return toChainLabel(label, true);
    }

    /**
     * Returns the label up to the first space found from index 2. For "VDJ Region" labels, the
     * search starts after that label. For example, "CDR3 Length" gives "CDR3", and "V Gene" is
     * returned whole because its only space is at index 1.
     */
    private static String regionPrefix(String name) {
        int searchStart = name.length() > 2 ? 2 : 0;
        if (name.startsWith(VDJ_REGION_LABEL)) {
            searchStart = VDJ_REGION_LABEL.length();
        }
        if (name.startsWith(VJ_REGION_TAG)) {
            searchStart = VJ_REGION_TAG.length();
        }
        int space = name.indexOf(' ', searchStart);
        if (space > 0) {
            return name.substring(0, space);
        }
        return name;
    }

    /**
     * Within one region, a "#Lengths" table sorts before any "#Length " table, and "#Clusters"
     * sorts before "#Cluster Diversity". The trailing space keeps "#Lengths" from matching
     * "#Length ". All other names use the final comparison call.
     */
    private static int compareTableNames(String name1, String name2) {
        if (name1.contains(LENGTHS_TABLE_SUFFIX) && name2.contains(LENGTH_TABLE_SUFFIX)) {
            return -1;
        }
        if (name2.contains(LENGTHS_TABLE_SUFFIX) && name1.contains(LENGTH_TABLE_SUFFIX)) {
            return 1;
        }
        if (name1.contains(CLUSTER_DIVERSITY_TABLE_SUFFIX) && name2.contains(CLUSTERS_TABLE_SUFFIX)) {
            return 1;
        }
        if (name2.contains(CLUSTER_DIVERSITY_TABLE_SUFFIX) && name1.contains(CLUSTERS_TABLE_SUFFIX)) {
            return -1;
        }
        return com.a.a.a.a(name1, name2);
    }

    /**
     * For example, "Heavy CDR3#Clusters" gives "Heavy CDR3". A name without '#' is returned whole.
     */
    private static String tableRegion(String tableName) {
        int separator = tableName.indexOf('#');
        if (separator >= 0) {
            tableName = tableName.substring(0, separator);
        }
        return tableName;
    }

    /**
     * Assembles the summary document. Region cluster tables come first, sorted by
     * CLUSTER_COMPARATOR, then the overview tables, the chain-combination tables and, optionally,
     * the all-sequences table. With links on, the annotated list is attached so rows can refer to
     * sequences by position.
     */
    private MultipleTableDocument buildSummaryDocument(NextgenBiologicsAnnotatorOptions options, String baseName, boolean includeAllSequencesTable, boolean
            includeRegionLinks, boolean storeAminoAcidTableLinks, SummaryTable headerData, AnnotationRateSummary annotationRateSummary,
                                                       DefaultSequenceListDocument outputAnnotatedSequenceList) throws DocumentOperationException {
        List<SingleTableDocument> clusterTables = new ArrayList<SingleTableDocument>();

        // Ranks are assigned in every collector before any tables are created, because
        // createTables receives the whole collector map.
        for(Map.Entry<String, NextgenBiologicsSummary.ClusterCollector> regionEntries : headerData.motifTables.entrySet()) {
            regionEntries.getValue().assignRanks();
        }

        for(Map.Entry<String, NextgenBiologicsSummary.ClusterCollector> regionEntries : headerData.motifTables.entrySet()) {
            try {
                clusterTables.addAll(regionEntries.getValue().createTables(regionEntries.getKey(), options.getMaxSummaryRows(), options.getMaxElementsPerSecondaryCluster(),
                        options.isIncludeTopNColumn(), headerData.motifTables, options.isApplySummaryFilter(),
                        options.isSummaryFilterRestrictive(), options.isSummaryFilterWithoutStopCodons(), includeRegionLinks,
                        storeAminoAcidTableLinks));
            }
            catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }
        clusterTables.sort((o1, o2) -> CLUSTER_COMPARATOR.compare(o1.getName(), o2.getName()));

        String overviewPrefix = "Overview#";

        String annotationRatesTableName = overviewPrefix + "Annotation Rates";
        clusterTables.addAll(annotationRateSummary.createTables(overviewPrefix, options.getFullyAnnotatedRangeDescription(), includeRegionLinks));

        clusterTables.addAll(headerData.chainHeaderSet.createTables(includeRegionLinks));

        if(includeAllSequencesTable) {
            List<Integer> columnWidths = new ArrayList<Integer>();
            // The first column (ID) gets width 0 and every other column 150.
            for (int i = 0; i < headerData.headers.size(); i++) {
                columnWidths.add(i > 0 ? 150 : 0);
            }

            GeneralTableDocument allSequencesTable = new GeneralTableDocument(overviewPrefix + "All Sequences", headerData.headers, columnWidths,
                    null, 0, headerData.rows, false);
            if(includeRegionLinks) {
                allSequencesTable.a(SingleTableDocument.AssociatedSequences.a(headerData.rowSequenceIndexes));
            }
            clusterTables.add(allSequencesTable);
        }

        // The summary is named after the base name, for example "Reads Summary". The Annotation
        // Rates table name is passed along with the two captions.
        MultipleTableDocument masterRegionTable = new MultipleTableDocument(baseName + " Summary", clusterTables,
                annotationRatesTableName, "Region:", "Table:");
        if(includeRegionLinks) {
            masterRegionTable.a(outputAnnotatedSequenceList);
        }
        return masterRegionTable;
    }

    /**
     * One scored interval for one region, in forward-strand coordinates. Mutation counts of -1
     * mean no motif hit was found at that end, and scores of -1 mean unknown. The constructor
     * throws when an end has a positive motif frequency but a negative score.
     */
    private static class Candidate {
        SequenceAnnotationInterval interval;
        double weight;
        int frame;
        boolean reversed;
        int startMutations;
        int endMutations;
        private final double startMotifFrequency;
        private final double endMotifFrequency;
        private final double startMotifScore;
        private final double endMotifScore;

        public Candidate(SequenceAnnotationInterval interval, double weight, int frame, boolean reversed,
                         int startMutations, int endMutations,
                         double startMotifFrequency, double endMotifFrequency, double startMotifScore, double endMotifScore) {
            this.interval = interval;
            this.weight = weight;
            this.frame = frame;
            this.reversed = reversed;
            this.startMutations = startMutations;
            this.endMutations = endMutations;
            this.startMotifFrequency = startMotifFrequency;
            this.endMotifFrequency = endMotifFrequency;
            this.startMotifScore = startMotifScore;
            this.endMotifScore = endMotifScore;

            if(startMotifFrequency > 0 & startMotifScore < 0) {
                throw new IllegalArgumentException();
            }
            if(endMotifFrequency > 0 & endMotifScore < 0) {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public String toString() {
            return interval + ": weight=" + weight + " frame=" + frame + " rev=" + reversed + " mut=" + startMutations + "/" + endMutations;
        }
    }

    /**
     * Runs the heavy and light passes that the chain allows. Each pass tries the forward strand
     * and, except when creating a database, the reverse strand, keeping reverse only when it
     * scores strictly higher. The best positive pass sets isLight. With Both, each chain keeps its
     * own arrangement unless the two sit on different strands or their spans overlap, in which
     * case only the stronger survives. Annotations are then built from the surviving slots.
     */
    private static List<SequenceAnnotation> annotateSequence(SequenceDocument forward, String forwardDna, String reverseDna,
                                                             AtomicReference<Boolean> reversed, List<RegionDefinition> heavyAnnotators,
                                                             List<RegionDefinition> lightAnnotators, List<RegionGeneAnnotator> geneMatchers,
                                                             boolean compareWithExisting, Chain chain, boolean isVerbose, AtomicLong timer, boolean allowChop,
                                                             int minWords, boolean databaseCreation, boolean useChains, boolean oneSequenceOnly) throws DocumentOperationException {
        // Starts at score 0, so only a chain with a positive score sets isLight. The heavy pass
        // runs first, so the light pass must score strictly higher to win a tie.
        Arrangement best = new Arrangement(Solution.EMPTY, null);
        Boolean isLight = null;
        long t1 = isTimingEnabled() ? SystemUtilities.milliTime() : 0;
        Boolean isReversedHeavyChain = null;
        Boolean isReversedLightChain = null;
        Arrangement forwardLightArrangement = null;
        Arrangement forwardHeavyArrangement = null;
        for (boolean lightChainPass : BOOLEAN_VALUES) {
            boolean doReverse = false;
            Arrangement bestArrangement = new Arrangement(Solution.EMPTY, null);

            if ((chain == Chain.Heavy && lightChainPass) || (chain == Chain.Light && !lightChainPass)) {
                continue;
            }

            for (boolean tryReverse : BOOLEAN_VALUES) {
                // Database creation only scans the forward strand.
                if(tryReverse && databaseCreation) {
                    continue;
                }
                Arrangement arrangement = findBestAlignment(forward, forwardDna, reverseDna, heavyAnnotators, lightAnnotators,
                        isVerbose, minWords, databaseCreation, useChains, oneSequenceOnly, lightChainPass, tryReverse);

                if(!tryReverse) {
                    bestArrangement = arrangement;
                }
                if (tryReverse && arrangement.solution.score > bestArrangement.solution.score) {
                    bestArrangement = arrangement;
                    doReverse = true;
                }
            }

            if (isVerboseLogging() || oneSequenceOnly) {
                GeneralUtilities.println("** for light=" + lightChainPass + " weight=" + bestArrangement.solution +  " intervals=" + Arrays.toString(bestArrangement.slots), new Object[0]);
            }

            if (best == null || bestArrangement.solution.score > best.solution.score) {
                best = bestArrangement;
                if(best.solution.score > 0) {
                    isLight = lightChainPass;
                }
            }
            // A chain's arrangement is only kept for building annotations when its score is
            // positive.
            if(bestArrangement.solution.score > 0) {
                if(lightChainPass) {
                    forwardLightArrangement = bestArrangement;
                    isReversedLightChain = doReverse;
                }
                else {
                    forwardHeavyArrangement = bestArrangement;
                    isReversedHeavyChain = doReverse;
                }
            }

            // with both chains, keep only the stronger one if they are on different strands or overlap
            if(chain == Chain.Both && lightChainPass && isReversedLightChain != null && isReversedHeavyChain != null
                    && (isReversedLightChain.booleanValue() != isReversedHeavyChain.booleanValue()
                    || motifsIntersect(forwardHeavyArrangement.slots, forwardLightArrangement.slots, MOTIF_SPAN_MARGIN))) {
                if(forwardLightArrangement.solution.score > forwardHeavyArrangement.solution.score) {
                    forwardHeavyArrangement = null;
                }
                else {
                    forwardLightArrangement = null;
                }
            }
        }

        // Unknown is resolved to the winning chain, because buildAnnotations throws for an
        // unresolved chain.
        if(isLight != null && chain == Chain.Unknown) {
            chain = isLight ? Chain.Light : Chain.Heavy;
        }

        if (isTimingEnabled()) {
            timer.addAndGet((SystemUtilities.milliTime() - t1));
        }

        List<SequenceAnnotation> notHiddenAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> annotations;

        // No positive arrangement on any pass means the sequence gets no new annotations.
        if (isLight == null) {
            annotations = Collections.emptyList();
        } else if(chain == Chain.Both) {
            annotations = new ArrayList<SequenceAnnotation>();
            if(forwardLightArrangement != null) {
                annotations.addAll(buildAnnotations(forward, forwardDna, reversed, geneMatchers, compareWithExisting, Chain.Light,
                        forwardLightArrangement.slots, lightAnnotators));
            }
            if(forwardHeavyArrangement != null) {
                annotations.addAll(buildAnnotations(forward, forwardDna, reversed, geneMatchers, compareWithExisting, Chain.Heavy,
                        forwardHeavyArrangement.slots, heavyAnnotators));
            }
        }
        else {
            annotations = buildAnnotations(forward, forwardDna, reversed, geneMatchers, compareWithExisting, chain, isLight ? forwardLightArrangement.slots : forwardHeavyArrangement.slots, isLight ? lightAnnotators : heavyAnnotators);
        }

        for(SequenceAnnotation annotation : annotations) {
            // When no summary pass will read them, the hidden chain qualifier and codon usage are
            // removed from the new annotations.
            if(!allowChop) {
                removeChainQualifier(annotation);
                annotation.removeQualifier("codonUsage");
            }
            notHiddenAnnotations.add(annotation);
        }

        return notHiddenAnnotations;
    }

    /**
     * Checks whether the padded spans of the two arrangements' best candidates overlap. For
     * example, candidates at 100..150 and 160..200 with spacing 5 give a span of 95..205.
     */
    private static boolean motifsIntersect(CandidateSlots[] arr1, CandidateSlots[] arr2, int spacing) {
        SequenceAnnotationInterval interval1 = spanOf(arr1, spacing);
        SequenceAnnotationInterval interval2 = spanOf(arr2, spacing);
        return interval1.intersectsWith(interval2);
    }

    private static SequenceAnnotationInterval spanOf(CandidateSlots[] arr1, int spacing) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for(CandidateSlots slots1 : arr1) {
            Candidate best = slots1.best();
            if(best == null) continue;
            min = Math.min(min, best.interval.getMinimumIndex());
            max = Math.max(max, best.interval.getMaximumIndex());
        }
        return new SequenceAnnotationInterval(min - spacing, max + spacing, SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Finds the best arrangement for one chain on one strand. Each region's start and end motif
     * hits are paired into up to 20 weighted candidates. When no arrangement scores above 0, each
     * region is tried as missing in turn. The result is then refined slot by slot until a full
     * round changes no score. The returned slots' offsets select each region's chosen candidate.
     */
    private static Arrangement findBestAlignment(SequenceDocument forward, String forwardDna, String reverseDna,
                                                 List<RegionDefinition> heavyAnnotators, List<RegionDefinition> lightAnnotators,
                                                 boolean isVerbose, int minWords, boolean databaseCreationMode,
                                                 boolean useChains, boolean oneSequenceOnly, boolean lightChain, boolean reverse) {

        List<RegionDefinition> chainRegions = lightChain ? lightAnnotators : heavyAnnotators;

        // Capacity 20: when a slot is full, a new candidate displaces the lightest one or is
        // dropped.
        CandidateSlots[] slots = new CandidateSlots[chainRegions.size()];
        for (int i = 0; i < chainRegions.size(); i++) {
            slots[i] = new CandidateSlots(20);
        }

        CharSequence seq = reverse ? reverseDna : forwardDna;
        String[] translations = new String[3];

        boolean hasValidTranslation = false;
        // translations[f] starts at nucleotide f, so residue i of frame f covers nucleotides 3i+f
        // to 3i+f+2. hasValidTranslation is true when at least one frame has no stop codon.
        for (int frame = 0; frame < 3; frame++) {
            CharSequence partialSequence = seq;
            if (frame > 0) {
                partialSequence = partialSequence.subSequence(frame, partialSequence.length());
            }
            String aminoSequence = translateSequence(partialSequence, null);
            translations[frame] = aminoSequence;

            if (!aminoSequence.contains("*")) {

                hasValidTranslation = true;
            }
        }

        for (int j1 = 0; j1 < chainRegions.size(); j1++) {
            RegionDefinition regionDef = chainRegions.get(j1);

            List<SequenceAnnotation> existingAnnotations = new ArrayList<SequenceAnnotation>();
            // Only when chain annotations are used: existing annotations whose type ends in "fr"
            // and whose strand matches this pass receive motif qualifiers for the matching region.
            if(useChains) {
                for(SequenceAnnotation annotation : forward.getSequenceAnnotations()) {
                    if(annotation.getType().toLowerCase().endsWith("fr")) {
                        if(annotation.getInterval().getDirection().isDirectedLeft() != reverse) {
                            continue;
                        }
                        if(annotation.getName().equalsIgnoreCase(regionDef.regionName)) {
                            existingAnnotations.add(annotation);
                        }
                    }
                }
            }
            scoreMotifHits(forwardDna, isVerbose, reverse, slots, translations, j1, regionDef, minWords,
                    existingAnnotations, databaseCreationMode, oneSequenceOnly);
            for(SequenceAnnotation annotation : existingAnnotations) {
                setMotifScores(translations, regionDef, annotation, forwardDna.length());
                if(!hasValidTranslation) {
                    annotation.addQualifier("AllFramesHaveStopCodons", "true");
                }
            }

        }

        Solution solution = findBestArrangement(slots, chainRegions, oneSequenceOnly);
        // Setting a slot's count to 0 makes best() return null, which simulates a missing region.
        // The region whose removal scores highest is chosen and removed again for the real search.
        if(solution.score <= 0) {
            // we are probably missing a region
            // try skipping each one in turn

            solution = Solution.EMPTY;
            int maxOriginalLimit = -1;
            for(int skippedIndex = 0; skippedIndex < slots.length; skippedIndex++) {
                int originalLimit = slots[skippedIndex].count;
                slots[skippedIndex].count = 0;
                Solution skipSolution = findBestArrangement(slots, chainRegions, oneSequenceOnly);
                if(skipSolution.score > solution.score) {
                    solution = skipSolution;
                    maxOriginalLimit = skippedIndex;
                }

                slots[skippedIndex].count = originalLimit;
            }

            int origSkippedLimit = -1;
            if(maxOriginalLimit >= 0) {
                origSkippedLimit = slots[maxOriginalLimit].count;
                slots[maxOriginalLimit].count = 0;
            }
            solution = findBestArrangement(slots, chainRegions, oneSequenceOnly);
            // Offset -1 empties every slot, so buildAnnotations sees no candidates.
            if(solution.score <= 0) {
                for(CandidateSlots slot : slots) {
                    slot.offset = -1;
                }
            }
            else if(origSkippedLimit > 0) {
                // The skipped region's candidates are restored and optimizeSlot chooses whether
                // one of them now improves the score. The previous offsets are put back
                // afterwards, and the optimized solution's offsets are applied below.
                slots[maxOriginalLimit].count = origSkippedLimit;
                Solution origSolution = new Solution(slots, 0);
                solution.restore(slots);
                solution = optimizeSlot(slots, chainRegions, maxOriginalLimit, oneSequenceOnly);
                origSolution.restore(slots);

                if(solution.score <= 0) {
                    //this should never happen
                    throw new IllegalStateException();
                }
            }
        }
        // Coordinate ascent: optimizeSlot re-chooses one region's candidate with the others fixed,
        // and can only keep or raise the score. The loop ends after a full round in which no score
        // changes.
        if(solution.score > 0) {
            solution.restore(slots);
            boolean optimized = true;
            while (optimized) {
                optimized = false;

                for (int j = 0; j < chainRegions.size(); j++) {
                    Solution previous = solution;
                    solution = optimizeSlot(slots, chainRegions, j, oneSequenceOnly);
                    if (solution.score != previous.score) {
                        optimized = true;
                    }
                    if (solution.score <= 0) {
                        throw new IllegalStateException();
                    }
                }
            }

        }

        return new Arrangement(solution, slots);
    }

    /**
     * Writes profile scores for an existing annotation. Positions are converted to the
     * annotation's own strand: for a reverse annotation 201..260 on a 300-nt sequence, the start
     * is at 300-260=40 and the end at 300-200=100. A truncated end keeps an empty score.
     */
    private static void setMotifScores(String[] translations, RegionDefinition regionDef, SequenceAnnotation annotation, int length) {

        SequenceAnnotationInterval interval = annotation.getInterval();
        annotation.setQualifier(START_MOTIF_SCORE, "");
        annotation.setQualifier(END_MOTIF_SCORE, "");
        boolean reverse = interval.getDirection().isDirectedLeft();

        boolean trucatedAtStart = reverse ? interval.isTruncatedAtMaximumIndex() : interval.isTruncatedAtMinimumIndex();
        boolean truncatedAtEnd = reverse ? interval.isTruncatedAtMinimumIndex() : interval.isTruncatedAtMaximumIndex();

        if (!trucatedAtStart) {
            double score = leftMotifScore(translations, regionDef, reverse ? (length - interval.getMaximumIndex()) : interval.getMinimumIndex() - 1);
            annotation.setQualifier(START_MOTIF_SCORE, String.format("%1.2f", score));
        }
        if (!truncatedAtEnd) {
            double score = rightMotifScore(translations, regionDef, reverse ? (length - (interval.getMinimumIndex() - 1)) : interval.getMaximumIndex());
            annotation.setQualifier(END_MOTIF_SCORE, String.format("%1.2f", score));
        }
    }

    /**
     * index is the end of the region (exclusive) on the scanned strand, and the frame is index%3.
     * The window starts aminoOffset residues before the region's last aminoLength residues. For
     * example, index 90, length 10 and offset 5 give residues 25..34: five inside the region and
     * five after it. Returns the best score over all right motifs, or -1 when there are none.
     */
    private static double rightMotifScore(String[] translations, RegionDefinition regionDef, int index) {
        double max = -1;

        for (RightMotif motif : regionDef.rightMotifs) {
            int startAmino = index / 3 - motif.aminoLength + motif.aminoOffset;
            String translation = substringOrGaps(translations[index % 3], startAmino, startAmino + motif.aminoLength);
            double score = motif.profile.scoreSequence(translation);
            if (score > max) {
                max = score;
            }

        }
        return max;
    }

    /**
     * index is the region's start on the scanned strand. The window begins aminoOffset residues
     * before it. For example, FR2's motif (length 12, offset 6) at index 120 covers residues
     * 34..45: six before the region and six inside.
     */
    private static double leftMotifScore(String[] translations, RegionDefinition regionDef, int index) {
        double max = -1;

        for (LeftMotif motif : regionDef.leftMotifs) {
            int startAmino = index / 3 - motif.aminoOffset;
            String translation = substringOrGaps(translations[index % 3], startAmino, startAmino + motif.aminoLength);
            double score = motif.profile.scoreSequence(translation);
            if (score > max) {
                max = score;
            }

        }
        return max;
    }

    /**
     * Positions outside the translation become '-'. For example, ("ABC", -1, 2) gives "-AB", so
     * windows near a sequence end keep their full length.
     */
    private static String substringOrGaps(String translation, int startAmino, int endAmino) {
        StringBuilder builder = new StringBuilder();
        for (int index = startAmino; index < endAmino; index++) {
            if(index < 0 || index >= translation.length()) {
                builder.append("-");
            }
            else {
                builder.append(translation.charAt(index));
            }
        }
        return builder.toString();
    }

    /**
     * Pairs every start-motif hit with every end-motif hit to form candidates for region p. A
     * sentinel stands for a missing end, which the code tries to recover from known region
     * lengths. Each pair is weighted by length fit, frame, stop codons and motif strength, then
     * stored in candidate[p] in forward-strand coordinates.
     */
    private static void scoreMotifHits(String forwardDna, boolean isVerbose, boolean isReversed,
                                       CandidateSlots[] candidate, String[] translations, int p, final RegionDefinition regionDef,
                                       int minWords, List<SequenceAnnotation> existingAnnotations,
                                       boolean databaseCreationMode, boolean oneSequenceOnly) {
        // Keys are nucleotide positions on the scanned strand: where a region would start (start
        // hits) or end, exclusive (end hits). Insertion order is kept, so pairs are tried in a
        // stable order.
        Map<Integer, MotifHit> startMotifHits = new LinkedHashMap<Integer, MotifHit>();
        Map<Integer, MotifHit> endMotifHits = new LinkedHashMap<Integer, MotifHit>();

        for (int frame = 0; frame < 3; frame++) {
            for (LeftMotif motif : regionDef.leftMotifs) {
                addMotifHits(startMotifHits, translations[frame], motif.columnMotifs, motif.aminoLength, motif.aminoOffset * 3 + frame);
            }
            for (RightMotif motif : regionDef.rightMotifs) {
                addMotifHits(endMotifHits, translations[frame], motif.columnMotifs, motif.aminoLength, (motif.aminoLength - motif.aminoOffset) * 3 + frame);
            }
        }

        if (isVerboseLogging() || oneSequenceOnly) {
            for (Map.Entry<Integer, MotifHit> integerEntry : startMotifHits.entrySet()) {
                GeneralUtilities.println(
                        "$start " + regionDef.regionName + " light=" + regionDef.light + " x=" + integerEntry.getKey() + " v=" + integerEntry.getValue().frequency + " m=" + integerEntry.getValue().differences,
                        new Object[0]);
            }
            for (Map.Entry<Integer, MotifHit> integerEntry : endMotifHits.entrySet()) {
                GeneralUtilities.println(
                        "$end " + regionDef.regionName + " light=" + regionDef.light + " x=" + integerEntry.getKey() + " v=" + integerEntry.getValue().frequency + " m=" + integerEntry.getValue().differences,
                        new Object[0]);
            }
        }

        // The existing annotation's ends are converted to scanned-strand positions in the same way
        // as in setMotifScores, then looked up among the hits. An empty value means no hit at that
        // end.
        for (SequenceAnnotation annotation : existingAnnotations) {
            SequenceAnnotationInterval interval = annotation.getInterval();
            int x = interval.getDirection().isDirectedLeft() ? forwardDna.length() - interval.getMaximumIndex() :
                    interval.getMinimumIndex() - 1;
            int y = interval.getDirection().isDirectedLeft() ? forwardDna.length() - (interval.getMinimumIndex() - 1) :
                    interval.getMaximumIndex();
            MotifHit startHit = startMotifHits.get(x);
            MotifHit endHit = endMotifHits.get(y);
            annotation.setQualifier(START_MOTIF_DIFFERENCES, startHit != null ? startHit.differences + "" : "");
            annotation.setQualifier(START_MOTIF_FREQUENCY, startHit != null ? String.format("%1.3f", startHit.frequency) :  "");
            annotation.setQualifier(END_MOTIF_DIFFERENCES, endHit != null ? endHit.differences + "" : "");
            annotation.setQualifier(END_MOTIF_FREQUENCY, endHit != null ? String.format("%1.3f", endHit.frequency) + "" : "");
        }

        // minimum profile score for a motif found beyond a truncated end
        double motifScoreThreshold = databaseCreationMode ? 0.3 : 0.21;
        // A minWords value of 1 or 0 raises the threshold, to 0.4 or 0.6.
        if (minWords == 1) {
            motifScoreThreshold = 0.4;
        }
        if (minWords == 0) {
            motifScoreThreshold = 0.6;
        }
        // Stricter threshold applied to the region lengths shifted by one nucleotide either way.
        final double shiftedMotifScoreThreshold = 0.50;
        // Integer.MIN_VALUE stands for a region end that is missing from the sequence
        startMotifHits.put(Integer.MIN_VALUE, null);
        endMotifHits.put(Integer.MIN_VALUE, null);

        // Always true after the sentinels are added, so every start is paired with every end,
        // including the sentinel.
        if (!startMotifHits.isEmpty() && !endMotifHits.isEmpty()) {
            // Positions that already have real hits. A recovered end that lands on one of them is
            // skipped, because the direct pair with that hit is already tried.
            Set<Integer> truncatedStartX = new LinkedHashSet<Integer>(startMotifHits.keySet());
            Set<Integer> truncatedEndX = new LinkedHashSet<Integer>(endMotifHits.keySet());
            for (Map.Entry<Integer, MotifHit> startEntry : startMotifHits.entrySet()) {
                for (Map.Entry<Integer, MotifHit> endEntry : endMotifHits.entrySet()) {
                    int x = startEntry.getKey();
                    int y = endEntry.getKey();

                    boolean truncatedStart = false;
                    boolean truncatedEnd = false;
                    int startOverhang = 0;
                    int endOverhang = 0;
                    // -1 differences and 0 frequency mark a sentinel end.
                    int startDifferences = startEntry.getValue() != null ? startEntry.getValue().differences : -1;
                    int endDifferences = endEntry.getValue() != null ? endEntry.getValue().differences : -1;

                    double xWeight = startEntry.getValue() != null ? startEntry.getValue().frequency : 0;
                    double yWeight = endEntry.getValue() != null ? endEntry.getValue().frequency : 0;
                    final double unknown = -1;
                    double startMotifScore = unknown;
                    double endMotifScore = unknown;

                    double motifScore = 0;

                    if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
                        continue;
                    }
                    int length;
                    // The start is missing. By default the region reaches back by the shortest
                    // known length, or to the strand start. For example, a minimum of 60 with
                    // y=200 gives x=140, and y=45 gives x=0 with length 45. startOverhang is 1
                    // when y is less than the median length, so the region would run past the
                    // strand start.
                    if (x == Integer.MIN_VALUE) {
                        //attempt to find start of truncated region
                        int truncatedLength = (int) regionDef.lengthDistribution.getMin();
                        startOverhang = y - regionDef.medianLength < 0 ? 1 : 0;

                        if (y < truncatedLength) {
                            length = y;
                        }
                        else {
                            length = truncatedLength;
                        }
                        x = y - length;
                        truncatedStart = true;
                        double holder = motifScoreThreshold;
                        // Pass 0 tries each known length at the base threshold. Passes 1 and 2 try
                        // each length minus and plus one at 0.5. Every improvement raises holder,
                        // so a later window must score higher still to replace it.
                        for (int j = 0; j <= 2; j++) {
                            if (j > 0) {
                                holder = shiftedMotifScoreThreshold;
                            }

                            int shift = j == 1 ? -1 : (j == 2 ? 1 : 0);
                            for (LeftMotif entry : regionDef.leftMotifs) {

                                for (ValueAndFrequencyDistribution.ValueAndFrequency valueAndFrequency : regionDef.lengthFrequencies) {
                                    int potentialTruncatedLength = (int) valueAndFrequency.getValue() + shift;
                                    int potentialX = y - potentialTruncatedLength;
                                    // Negative positions round down to a whole codon. For example,
                                    // potentialX=-4 gives codon -2 in frame 2, which starts at
                                    // nucleotide -4, and substringOrGaps then pads the missing
                                    // residues.
                                    int aminoXStart = findCodonStart(potentialX) - entry.aminoOffset;
                                    int frame = frameOffset(potentialX);
                                    if (!truncatedStartX.contains(potentialX)) {
                                        String translation = substringOrGaps(translations[frame], aminoXStart, aminoXStart + entry.aminoLength);
                                        final double score = entry.profile.scoreSequence(translation);
                                        if (score > holder) {
                                            startMotifScore = score;
                                            holder = score;
                                            motifScore = score;
                                            x = potentialX;
                                            length = potentialTruncatedLength;
                                            truncatedStart = false;
                                        }
                                    }
                                }
                            }

                            if (j == 0 && !truncatedStart) {
                                // the known lengths already found a start motif, so don't try the shifted lengths
                                break;
                            }
                        }
                        // A recovered start at a real hit position duplicates a pair tried
                        // directly, so it is dropped.
                        if (!truncatedStart && truncatedStartX.contains(x)) {
                            continue;
                        }
                    } else if (y == Integer.MIN_VALUE) {
                        //attempt to find end of truncated region
                        int truncatedLength = (int) regionDef.lengthDistribution.getMin();
                        endOverhang = x + regionDef.medianLength > forwardDna.length() ? 1 : 0;

                        if (x >= forwardDna.length() - truncatedLength) {
                            length = forwardDna.length() - x;
                        }
                        else {
                            length = truncatedLength;
                        }
                        y = x + length;
                        truncatedEnd = true;
                        double holder = motifScoreThreshold;
                        for (int j = 0; j <= 2; j++) {
                            if (j > 0) {
                                holder = shiftedMotifScoreThreshold;
                            }

                            int shift = j == 1 ? -1 : (j == 2 ? 1 : 0);
                            for (RightMotif entry : regionDef.rightMotifs) {

                                // x and y are nucleotide positions, so each known region length is tried
                                for (ValueAndFrequencyDistribution.ValueAndFrequency valueAndFrequency : regionDef.lengthFrequencies) {
                                    int potentialTruncatedLength = (int) valueAndFrequency.getValue() + shift;
                                    int potentialY = x + potentialTruncatedLength;
                                    int aminoYEnd = findCodonStart(potentialY) - entry.aminoLength + entry.aminoOffset;
                                    int frame = frameOffset(potentialY);

                                    if (!truncatedEndX.contains(potentialY)) {
                                        String translation = substringOrGaps(translations[frame], aminoYEnd, aminoYEnd + entry.aminoLength);
                                        final double score = entry.profile.scoreSequence(translation);
                                        if (score > holder) {
                                            endMotifScore = score;
                                            holder = score;
                                            motifScore = score;
                                            y = potentialY;
                                            length = potentialTruncatedLength;
                                            truncatedEnd = false;
                                        }
                                    }
                                }
                            }

                            if (j == 0 && !truncatedEnd) {
                                // the known lengths already found an end motif, so don't try the shifted lengths
                                break;
                            }
                        }
                        if (!truncatedEnd && truncatedEndX.contains(y)) {
                            continue;
                        }
                    } else {
                        // Pairs of real hits outside the learnt length limits are dropped.
                        length = y - x;
                        if (length < regionDef.minLength || length > regionDef.maxLength) {
                            continue;
                        }
                    }

                    // Pairs built from real hits have not been scored yet, so their window scores
                    // are computed here.
                    if(startMotifScore < 0) {
                        startMotifScore = leftMotifScore(translations, regionDef, x);
                    }

                    if (endMotifScore < 0) {
                        endMotifScore = rightMotifScore(translations, regionDef, y);
                    }

                    int frameShift = length % 3;
                    boolean containsStopCodon = false;

                    // Stop codons are only checked for complete regions whose length is a multiple
                    // of 3. x/3 is the residue index in frame x%3 because each frame's translation
                    // starts at that frame's offset.
                    if (frameShift == 0 && !truncatedStart && !truncatedEnd) {
                        int codonX = x % 3;
                        if (codonX < 0) {
                            codonX += 3;
                        }
                        int aminoStart = x / 3;
                        int aminoLength = length / 3;
                        String translation = substringOrGaps(translations[codonX], aminoStart, aminoStart + aminoLength);
                        containsStopCodon = translation.indexOf('*') >= 0;
                    }

                    // Each end contributes frequency × min(5, frequency), so a frequency of 2 adds
                    // 4 and 8 adds 40. With one end missing, the sum is divided by (2 −
                    // motifScore). For example, xWeight 3 with a recovered score of 0.6 gives
                    // 9/1.4 ≈ 6.43.
                    double averageTopMotifWeight = xWeight * Math.min(5, xWeight) + yWeight * Math.min(5, yWeight);
                    if (yWeight == 0 || xWeight == 0) {
                        averageTopMotifWeight = averageTopMotifWeight / (2 - motifScore);
                    }

                    double lengthWeight = regionDef.lengthWeight(length);
                    int frameShiftWeight = frameShift == 0 ? 100 : 0;
                    // A truncated region gets a fixed length weight of 46. Its frame weight is 0,
                    // or 50 when the median length would overhang a strand end.
                    if(truncatedStart || truncatedEnd) {
                        if(startOverhang == 0 && endOverhang == 0) {
                            frameShiftWeight = 0;
                        }
                        else {
                            frameShiftWeight = 50;
                        }
                        lengthWeight = 46.0;
                    }

                    if (containsStopCodon) {
                        frameShiftWeight /= 2;
                    }

                    // For example, lengthWeight 100, frameShiftWeight 100 and a motif weight of 20
                    // give 200 × 200 = 40000, while an out-of-frame pair (frame weight 0) with the
                    // same values gets half that.
                    double weight = (lengthWeight + frameShiftWeight) * (averageTopMotifWeight * 5 + 100);

                    if (isVerbose) {
                        GeneralUtilities.println(
                                (isReversed ? "R" : "F") + (regionDef.light ? "-L" : "-H") + ": " + regionDef.regionName + " found " + (truncatedStart ? "..." : "") + x + "->" + y + (truncatedEnd ? "..." : "") + " weight=" + weight + " frameShift=" + frameShift + " rev=" + isReversed + " wx=" + xWeight + "/" + yWeight + " lengthWeight=" + lengthWeight + " motifWeight=" + averageTopMotifWeight + " frameShiftWeight=" + frameShiftWeight + " minL=" + regionDef.minLength + " maxL=" + regionDef.maxLength + " containsStopCodon=" + containsStopCodon + " startMutations=" + startDifferences + " endMutations=" + endDifferences,
                                new Object[0]);
                    }
                    int index;
                    // Reverse-strand positions are mirrored. For example, with length 300, x=40
                    // and length 60, index = 300−1−40−59 = 200, giving 201..260. The truncation
                    // flags swap because the reverse strand's start lies at the forward maximum.
                    if(isReversed) {
                        index = forwardDna.length() - 1 - x - (length - 1);
                        boolean swap = truncatedStart;
                        truncatedStart = truncatedEnd;
                        truncatedEnd = swap;
                    }
                    else {
                        index = x;
                    }
                    // Truncate clips the interval to 1..sequence length, so windows that ran off
                    // an end stay inside the sequence.
                    SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(index + 1, index + length, isReversed ?
                            SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight, truncatedStart, truncatedEnd).truncate(1, forwardDna.length());
                    candidate[p].add(new Candidate(newInterval, weight, 0, isReversed, startDifferences, endDifferences, xWeight, yWeight, startMotifScore, endMotifScore));
                }
            }
        }


    }

    private static int findCodonStart(int x) {
        while (x < 0 && (x % 3 != 0)) {
            x--;
        }

        return x / 3;
    }

    private static int frameOffset(int x) {
        int frame = (x % 3);
        if (frame < 0) {
            frame += 3;
        }
        return frame;
    }

    /**
     * Turns each region's chosen candidate into an annotation, plus, for regions with an end name,
     * the gap before it. For example, FR1 at 10..84 and FR2 at 136..186 give CDR1 at 85..135. Next
     * it mirrors everything onto the reverse strand when needed, adds gene hits anchored on CDR3,
     * adds the chain span, and tags every annotation with the chain.
     */
    private static List<SequenceAnnotation> buildAnnotations(SequenceDocument forward, String forwardDna, AtomicReference<Boolean> reversed,
                                                             List<RegionGeneAnnotator> geneMatchers, boolean compareWithExisting, Chain chain,
                                                             CandidateSlots[] annotationSlots, List<RegionDefinition> chainRegions) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        SequenceAnnotationInterval previousInterval = null;
        Candidate previous = null;
        for (int j = 0; j < chainRegions.size(); j++) {
            RegionDefinition defn = chainRegions.get(j);
            Candidate candidate = annotationSlots[j].best();
            SequenceAnnotationInterval existingStartInterval = null;
            SequenceAnnotationInterval existingEndInterval = null;
            boolean badSequece = false;
            // Compare mode finds existing intervals of matching type and name, so createAnnotation
            // can mark the new annotations as same, different or novel.
            if (compareWithExisting) {
                badSequece = isBadSequence(forward);
                for (SequenceAnnotation sourceAnnotation : forward.getSequenceAnnotations()) {
                    if (defn.matchesStart(sourceAnnotation)) {
                        existingStartInterval = sourceAnnotation.getInterval();
                    }
                    if (defn.matchesEnd(sourceAnnotation)) {
                        existingEndInterval = sourceAnnotation.getInterval();
                    }
                }
            }
            SequenceAnnotationInterval candidateInterval = candidate != null ? candidate.interval : null;
            SequenceAnnotation newStartAnnotation = createAnnotation(forward, forwardDna, defn.regionName, defn.startType, existingStartInterval, badSequece,
                    candidateInterval, candidate != null ? candidate.startMutations : -1, candidate != null ? candidate.endMutations : -1,
                    candidate != null ? candidate.startMotifFrequency : -1, candidate != null ? candidate.endMotifFrequency : -1,
                    candidate != null ? candidate.startMotifScore : -1, candidate != null ? candidate.endMotifScore : -1,
                    compareWithExisting);
            if (newStartAnnotation != null) {
                annotations.add(newStartAnnotation);
            }
            if (defn.endName != null) {
                // the region between the previous candidate and this one
                SequenceAnnotationInterval unnannotatedInterval = null;
                // A gap region is only made between candidates on the same strand that are
                // strictly apart and not truncated at their facing ends.
                if(previousInterval != null && candidateInterval != null && previousInterval.getDirection() == candidateInterval.getDirection()) {
                    if (candidateInterval.getDirection().isDirectedRight() && candidateInterval.getMinimumIndex() > previousInterval.getMaximumIndex() + 1
                            && !previousInterval.isTruncatedAtMaximumIndex() && !candidateInterval.isTruncatedAtMinimumIndex()) {
                        unnannotatedInterval = new SequenceAnnotationInterval(previousInterval.getMaximumIndex() + 1, candidateInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                    } else if (candidateInterval.getDirection().isDirectedLeft() && candidateInterval.getMaximumIndex() < previousInterval.getMinimumIndex() - 1
                            && !previousInterval.isTruncatedAtMinimumIndex() && !candidateInterval.isTruncatedAtMaximumIndex()) {
                        unnannotatedInterval = new SequenceAnnotationInterval(candidateInterval.getMaximumIndex() + 1, previousInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                    }
                }
                // The gap's start motif values come from the previous region's end, and its end
                // motif values from this region's start.
                SequenceAnnotation newEndAnnotation = createAnnotation(forward, forwardDna, defn.endName, defn.endType, existingEndInterval, badSequece,
                        unnannotatedInterval, previous != null ? previous.endMutations : -1, candidate != null ? candidate.startMutations : -1,
                        previous != null ? previous.endMotifFrequency : -1, candidate != null ? candidate.startMotifFrequency : -1,
                        previous != null ? previous.endMotifScore : -1, candidate != null ? candidate.startMotifScore : -1,
                        compareWithExisting);
                if (newEndAnnotation != null) {
                    annotations.add(newEndAnnotation);
                }
            }
            previousInterval = candidateInterval;
            previous = candidate;
        }


        // If any annotation is on the reverse strand, all of them are mirrored onto the reverse
        // complement and forwardDna is replaced, so the gene matching below uses the same
        // coordinates. The reversed flag tells the caller to reverse the document to match.
        for (SequenceAnnotation annotation : annotations) {
            if (annotation.getInterval().getDirection().isDirectedLeft()) {
                reversed.set(true);
                forwardDna = SequenceUtilities.reverseComplement(forwardDna).toString();
                for(int j = 0; j < annotations.size(); j++) {
                    annotations.set(j, annotations.get(j).reverse(forwardDna.length(), SequenceDocument.Alphabet.NUCLEOTIDE));
                }
                break;
            }
        }

        // If several annotations are named CDR3, the last one is used as the anchor for gene
        // matching.
        SequenceAnnotation cdr3 = null;
        for (SequenceAnnotation annotation : annotations) {
            if (annotation.getName().equals("CDR3")) {
                cdr3 = annotation;
            }
        }


        if (cdr3 != null) {
            List<SequenceAnnotation> cdr3GeneMatches = new ArrayList<SequenceAnnotation>();
            for (RegionGeneAnnotator geneMatcher : geneMatchers) {
                // Light-chain matchers run only for the light chain, and heavy ones only for
                // heavy. createGeneAnnotators adds V and J before D, so the D matcher receives the
                // V and J hits already found.
                if (geneMatcher.isLight() && chain != Chain.Light || !geneMatcher.isLight() && chain != Chain.Heavy) {
                    continue;
                }
                final SequenceAnnotation hit = geneMatcher.findMatch(forwardDna, cdr3GeneMatches, cdr3);
                String mixcrHitName = "";
                String allHits = "";
                // Compare mode looks for existing gene annotations of the type named here whose
                // Region matches. The last match wins, and the new hit is marked as agreeing or
                // disagreeing with its name.
                if (compareWithExisting) {
                    for (SequenceAnnotation annotation : forward.getSequenceAnnotations()) {
                        if (annotation.getType().equals("MIXCR-Gene") && annotation.getQualifierValue(REGION).equalsIgnoreCase(geneMatcher.getRegion())) {
                            mixcrHitName = annotation.getName();
                            allHits = annotation.getQualifierValue("Gene Hits");
                        }
                    }
                }
                if (hit != null) {
                    if (compareWithExisting && !mixcrHitName.isEmpty()) {
                        hit.addQualifier("MIXCR-Gene", mixcrHitName);
                        hit.addQualifier("MIXCR-List", allHits);
                        hit.addQualifier(mixcrHitName.equals(hit.getName()) ? "Mixcr-Match" : "Mixcr-Mismatch", "true");
                    }
                    annotations.add(hit);
                    cdr3GeneMatches.add(hit);
                }
            }
        }

        List<String> missingRegions = new ArrayList<String>(FR_CDR_REGIONS_ORDERED);
        for (SequenceAnnotation annotation : annotations) {
            if (!annotation.getInterval().isTruncatedAtMinimumIndex() && !annotation.getInterval().isTruncatedAtMaximumIndex()) {
                missingRegions.remove(annotation.getName());
            }
        }

        // The span annotation is only added for a single resolved chain.
        if(chain == Chain.Light || chain == Chain.Heavy) {
            boolean addLight = chain == Chain.Light;
            SequenceAnnotation allLightAnnotation = buildChainSpanAnnotation(forward, forwardDna, addLight, annotations);
            if(allLightAnnotation != null) {
                annotations.add(allLightAnnotation);
            }
        }

        // Every non-empty result must have a resolved chain, because the hidden qualifier value
        // depends on it.
        if(annotations.size() > 0) {
            if(chain == Chain.Unknown || chain == Chain.Both) {
                // don't expect to ever hit this
                throw new IllegalStateException();
            }
            for(SequenceAnnotation annotation : annotations) {
                setChainQualifier(annotation, chain == Chain.Light);
            }
        }
        return annotations;
    }

    /**
     * Builds the whole-chain span from the outermost region annotations that share the first one's
     * direction. An edge counts as untruncated only when it comes from FR1 or V at the start, or
     * FR4 or J at the end. For example, with FR1 missing and FR2 starting at 40, the span starts
     * at 40 and is truncated. An untruncated FR1 or FR4 always sets that edge.
     */
    private static SequenceAnnotation buildChainSpanAnnotation(SequenceDocument forward, String forwardDna,
                                                               boolean addLight, List<SequenceAnnotation> annotations) {
        int minimumIndex = -1;
        boolean truncatedAtMinimumIndex = false;
        int maximumIndex = -1;
        boolean truncatedAtMaximumIndex = false;
        final List<String> regions = Arrays.asList("FR1", "FR2", "FR3", "FR4", "CDR1", "CDR2", "CDR3", V_REGION, J_REGION);

        Boolean reverse = null;
        for(String region : regions) {
            SequenceAnnotation annotation = findAnnotationByName(annotations, region);
            if(annotation == null) {
                continue;
            }
            SequenceAnnotationInterval interval = annotation.getInterval();
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if(reverse == null) {
                reverse = direction.isDirectedLeft();
            }
            if(reverse != direction.isDirectedLeft()) {
                // ignore regions with reverse direction to the rest
                continue;
            }

            // On the reverse strand, from is the larger coordinate, so the outermost start has the
            // largest from and the outermost end the smallest to.
            if(minimumIndex < 0 || (reverse ? (interval.getFrom() > minimumIndex) : (interval.getFrom() < minimumIndex))) {
                minimumIndex = interval.getFrom();
                truncatedAtMinimumIndex = isTruncatedLeftEnd(interval);
                if(!region.equals("FR1") && !region.equals(V_REGION)) {
                    truncatedAtMinimumIndex = true;
                }
            }
            if(maximumIndex < 0 || (reverse ? (interval.getTo() < maximumIndex) : (interval.getTo() > maximumIndex))) {
                maximumIndex = interval.getTo();
                truncatedAtMaximumIndex = isTruncatedRightEnd(interval);
                if(!region.equals("FR4") && !region.equals(J_REGION)) {
                    truncatedAtMaximumIndex = true;
                }
            }
        }
        SequenceAnnotation fr1Annotation = findAnnotationByName(annotations, "FR1");
        if(fr1Annotation != null && !isTruncatedLeftEnd(fr1Annotation.getInterval())) {
            minimumIndex = fr1Annotation.getInterval().getFrom();
            truncatedAtMinimumIndex = false;
        }
        SequenceAnnotation fr4Annotation = findAnnotationByName(annotations, "FR4");
        if(fr4Annotation != null && !isTruncatedRightEnd(fr4Annotation.getInterval())) {
            maximumIndex = fr4Annotation.getInterval().getTo();
            truncatedAtMaximumIndex = false;
        }

        // Coordinates are 1-based, so both must be positive for a span to exist.
        if(minimumIndex > 0 && maximumIndex > 0) {
            SequenceAnnotationInterval.Direction direction = reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            return createAnnotation(forward, forwardDna, addLight ? VJ_REGION_TAG : VDJ_REGION_TAG, "CDS", null, false,
                    new SequenceAnnotationInterval(reverse ? maximumIndex : minimumIndex, reverse ? minimumIndex : maximumIndex, direction,
                            reverse ? truncatedAtMaximumIndex : truncatedAtMinimumIndex, reverse ? truncatedAtMinimumIndex : truncatedAtMaximumIndex),
                    -1, -1, -1, -1, -1, -1, false);
        }
        return null;
    }

    /**
     * These two check truncation in reading direction: for a reverse interval, the left end in
     * reading order is its maximum index.
     */
    private static boolean isTruncatedLeftEnd(SequenceAnnotationInterval interval) {
        boolean reverse = interval.getDirection().isDirectedLeft();
        return (reverse && interval.isTruncatedAtMaximumIndex()) || (!reverse && interval.isTruncatedAtMinimumIndex());
    }

    private static boolean isTruncatedRightEnd(SequenceAnnotationInterval interval) {
        boolean reverse = interval.getDirection().isDirectedLeft();
        return (reverse && interval.isTruncatedAtMinimumIndex()) || (!reverse && interval.isTruncatedAtMaximumIndex());
    }

    /**
     * A name match wins over a Region qualifier match.
     */
    private static SequenceAnnotation findAnnotationByName(List<SequenceAnnotation> annotations, String region) {
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getName().equals(region)) {
                return annotation;
            }
        }
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getQualifierValue(REGION).equals(region)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Global search. Each slot in turn is fixed at every non-default offset, where -1 means empty
     * and 1 or more means a lower candidate, and optionally one other slot is excluded. Each
     * combination is scored by evaluateFixedSlot against the all-defaults baseline. Offsets are
     * reset afterwards, then the winning choice is applied and re-evaluated so the slots end up in
     * that state.
     */
    private static Solution findBestArrangement(CandidateSlots[] slots, List<RegionDefinition> annotators, boolean isVerbose) {

        int bestAnnotatorIndex = 0;
        int bestAnnotatorIndexOffset = 0;
        int bestAnnotatorIndexToExclude = -1;

        for(CandidateSlots slots1 : slots) {
            slots1.offset = 0;
        }
        Solution bestSolution = evaluateFixedSlot(slots, annotators, 0, isVerbose);
        for (int annotatorIndex = 0; annotatorIndex < slots.length; annotatorIndex++) {
            final CandidateSlots candidateSlots = slots[annotatorIndex];
            for(CandidateSlots slots1 : slots) {
                slots1.offset = 0;
            }

            for (int offset = -1; offset < candidateSlots.count; offset++) {
                if(offset == 0) {
                    continue;
                }

                candidateSlots.offset = offset;
                for (int annotatorToExclude = -1; annotatorToExclude < slots.length; annotatorToExclude++) {
                    if(annotatorToExclude == annotatorIndex) continue;
                    if(annotatorToExclude >= 0) {
                        slots[annotatorToExclude].offset = -1; //exclude
                    }
                    final Solution solution = evaluateFixedSlot(slots, annotators, annotatorIndex, isVerbose);
                    if(isVerbose) {
                        GeneralUtilities.println("for annotatorIndex " + annotatorIndex + "=" + offset + " annotatorToExclude=" + annotatorToExclude + " weight=" + solution, new Object[0]);
                    }
                    if(solution.score > bestSolution.score) {
                        bestSolution = solution;
                        bestAnnotatorIndex = annotatorIndex;
                        bestAnnotatorIndexOffset = offset;
                        bestAnnotatorIndexToExclude = annotatorToExclude;
                    }
                    if(annotatorToExclude >= 0) {
                        slots[annotatorToExclude].offset = 0; //restore
                    }
                }
            }
        }
        for(CandidateSlots slots1 : slots) {
            slots1.offset = 0;
        }
        if(bestSolution.score > 0) {
            if(isVerbose) {
                GeneralUtilities.println("bestAnnotatorIndex: " + bestAnnotatorIndex + "=" + bestAnnotatorIndexOffset + " bestAnnotatorIndexToExclude=" + bestAnnotatorIndexToExclude + " weight=" + bestSolution, new Object[0]);
            }
            slots[bestAnnotatorIndex].offset = bestAnnotatorIndexOffset;
            if(bestAnnotatorIndexToExclude >= 0) {
                slots[bestAnnotatorIndexToExclude].offset = -1; //exclude
            }
            return evaluateFixedSlot(slots, annotators, bestAnnotatorIndex, isVerbose);
        }

        return bestSolution;
    }

    /**
     * Tries every offset of one slot, from -1 (empty) upward, with the other slots fixed, and
     * leaves the slot at the best one. On ties the earliest offset is kept.
     */
    private static Solution optimizeSlot(CandidateSlots[] slots, List<RegionDefinition> chainRegions, int index, boolean oneSequenceOnly) {
        CandidateSlots slots1 = slots[index];
        Solution best = null;
        int offset = -1;
        for (int i = -1; i < slots1.count; i++) {
            slots1.offset = i;
            Solution solution = scoreArrangement(slots, chainRegions, oneSequenceOnly);
            if(best == null || solution.score > best.score) {
                best = solution;
                offset = i;
            }
        }
        slots1.offset = offset;
        return best;
    }

    /**
     * Creates one region annotation. In compare mode its type becomes "name-Guess" plus a suffix
     * that compares it with an existing interval. Motif qualifiers are added when known, and a
     * translation with codon usage when the interval is complete and its length is a multiple of
     * 3. Without a candidate, compare mode returns a whole-sequence placeholder and other modes
     * return null.
     */
    private static SequenceAnnotation createAnnotation(SequenceDocument forward, CharSequence forwardDna, String displayName, String defaultType,
                                                       SequenceAnnotationInterval existingInterval, boolean isBadSequence, SequenceAnnotationInterval candidateInterval, int startMutations, int endMutations, double startMotifFrequency, double endMotifFrequency, double startMotifScore, double endMotifScore, boolean compareWithExisting) {
        if (candidateInterval != null) {
            SequenceAnnotation sa = compareWithExisting ? new SequenceAnnotation(displayName, displayName + "-Guess", candidateInterval) : new SequenceAnnotation(displayName, defaultType, candidateInterval);

            if (existingInterval != null && !existingInterval.equals(candidateInterval) && !isBadSequence) {
                List<SequenceAnnotationInterval> multipleOf3SizesToTry = new ArrayList<SequenceAnnotationInterval>();
                // FR_CDR_REGIONS.get(6) is FR4. An existing FR4 whose length is not a multiple of
                // 3 is trimmed first. For example, a forward 100..134 (35 nt) becomes 100..132,
                // and because the trimmed length is 33, the two extra intervals accepted as equal
                // are 100..135 and 100..136.
                if (displayName.equals(FR_CDR_REGIONS.get(6)) && existingInterval.getLength() % 3 != 0) {
                    if (existingInterval.getDirection().isDirectedRight()) {
                        existingInterval = new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - (existingInterval.getLength() % 3), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex());
                        multipleOf3SizesToTry.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - (existingInterval.getLength() % 3) + 3, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                        multipleOf3SizesToTry.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - (existingInterval.getLength() % 3) + 4, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                    } else {
                        existingInterval = new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + (existingInterval.getLength() % 3), existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex());
                        multipleOf3SizesToTry.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + (existingInterval.getLength() % 3) - 3, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                        multipleOf3SizesToTry.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + (existingInterval.getLength() % 3) - 4, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                    }
                }
                if (existingInterval.getLength() % 3 != 0) {
                    sa.addQualifier("Status", "Original-Not-MultipleOf3");
                } else if (!existingInterval.equals(candidateInterval) && !existingInterval.isTruncatedAtMinimumIndex() && !existingInterval.isTruncatedAtMaximumIndex() && !multipleOf3SizesToTry.contains(candidateInterval)) {
                    if (candidateInterval.isTruncatedAtMinimumIndex() || candidateInterval.isTruncatedAtMaximumIndex()) {
                        sa.addQualifier("Status", "Different-Truncated");
                        sa.setType(sa.getType() + "-Different-Truncated");
                    } else {
                        sa.addQualifier("Status", "Different");
                        sa.setType(sa.getType() + "-Different");
                    }
                }
            } else if(existingInterval == null && compareWithExisting) {
                sa.addQualifier("Status", "Novel");
                sa.setType(sa.getType() + "-Novel");
            }

            // Status values are added as further qualifiers, so an annotation can carry both a
            // comparison status and Truncated.
            if (candidateInterval.isTruncatedAtMinimumIndex() || candidateInterval.isTruncatedAtMaximumIndex()) {
                sa.addQualifier("Status", "Truncated");
            }

            // A known mutation count comes with a frequency, and its motif score must then be
            // known too.
            if (startMutations >= 0) {
                sa.addQualifier(START_MOTIF_DIFFERENCES, startMutations + "");
                sa.addQualifier(START_MOTIF_FREQUENCY, String.format("%1.3f", startMotifFrequency));
                if(startMotifScore < 0) {
                    throw new IllegalStateException();
                }
            }
            // The score is written unless it is 0 and the start is truncated.
            if(startMotifScore >= 0 && (!candidateInterval.isTruncatedAtStartIndex() || startMotifScore > 0)) {
                sa.addQualifier(START_MOTIF_SCORE, String.format("%1.3f", startMotifScore));
            }
            if (endMutations >= 0) {
                sa.addQualifier(END_MOTIF_DIFFERENCES, endMutations + "");
                sa.addQualifier(END_MOTIF_FREQUENCY, String.format("%1.3f", endMotifFrequency));
                if(endMotifScore < 0) {
                    throw new IllegalStateException();
                }
            }
            if(endMotifScore >= 0 && (!candidateInterval.isTruncatedAtFinishIndex() || endMotifScore > 0)) {
                sa.addQualifier(END_MOTIF_SCORE, String.format("%1.3f", endMotifScore));
            }
            // On the reverse strand, the forward interval is mirrored onto the reverse complement.
            // For example, length 300 and 201..260 translate positions 40 to 100.
            if (candidateInterval.getLength() % 3 == 0 && !candidateInterval.isTruncatedAtMinimumIndex() && !candidateInterval.isTruncatedAtMaximumIndex()) {
                final CharSequence dna;
                if(candidateInterval.getDirection().isDirectedLeft()) {
                    dna = SequenceUtilities.reverseComplement(forwardDna);
                }
                else {
                    dna = forwardDna;
                }
                CodonIndexList codonIndexes = new CodonIndexList();
                final String translation;
                if(candidateInterval.getDirection().isDirectedLeft()) {
                    translation = translateRange(dna, forwardDna.length() - candidateInterval.getMaximumIndex(), forwardDna.length() - candidateInterval.getMinimumIndex() + 1, codonIndexes);
                }
                else {
                    translation = translateRange(dna, candidateInterval.getMinimumIndex() - 1, candidateInterval.getMaximumIndex(), codonIndexes);
                }
                if (translation != null) {
                    sa.addQualifier("translation", translation);
                    sa.addQualifier("codonUsage", codonIndexes.toString());
                }
            }

            return sa;
        }
        // Names starting with "bad_" get no placeholder.
        if (!isBadSequence(forward) && compareWithExisting) {
            return new SequenceAnnotation("", displayName + "-No-Guess" + (existingInterval != null ? "-X" : ""), new SequenceAnnotationInterval(1, forwardDna.length()));
        }
        return null;
    }

    /**
     * Snapshot of every slot's offset together with a score. restore writes the offsets back and
     * needs a Solution built from slots, because EMPTY holds no offsets.
     */
    private static class Solution {

        int[] assignedSlots;
        double score;

        public Solution(CandidateSlots[] slots, double score) {
            if (slots != null) {
                assignedSlots = new int[slots.length];
                for (int j = 0; j < slots.length; j++) {
                    CandidateSlots slot = slots[j];
                    assignedSlots[j] = slot.offset;
                }
            } else {
                assignedSlots = null;
            }

            this.score = score;
        }

        public static final Solution EMPTY = new Solution(null, 0);

        public void restore(CandidateSlots[] slots) {
            for (int j = 0; j < slots.length; j++) {
                slots[j].offset = assignedSlots[j];
            }
        }
    }

    private static class Arrangement {
        Solution solution;
        CandidateSlots[] slots;

        public Arrangement(Solution solution, CandidateSlots[] slots) {
            this.solution = solution;
            this.slots = slots;
        }
    }

    /**
     * Checks whether the fixed slot's candidate can coexist with the others. Each other slot is
     * walked from its current candidate down through its list until a candidate no longer
     * overlaps, in chain order, with the fixed one. If every candidate in a slot overlaps, EMPTY
     * is returned. The arrangement found is scored, then the original offsets are put back.
     */
    private static Solution evaluateFixedSlot(CandidateSlots[] slots, List<RegionDefinition> annotators, int index, boolean isVerbose) {

        Solution bestSolution = null;
        Candidate candidate = slots[index].best();
        if (candidate != null) {
            bestSolution = new Solution(slots, 0);
            for (int annotatorIndex = 0; annotatorIndex < slots.length; annotatorIndex++) {
                if(annotatorIndex == index) {
                    continue;
                }

                final CandidateSlots annotatorSlots = slots[annotatorIndex];
                for (int offset = -1; offset < annotatorSlots.count; offset++) {
                    if(offset >= 0) {
                        annotatorSlots.offset = offset;
                    }

                    Candidate otherCandidate = annotatorSlots.best();


                    if(otherCandidate == null) {
                        break;
                    }

                    Candidate first = annotatorIndex < index ? otherCandidate : candidate;
                    Candidate last = annotatorIndex < index ? candidate : otherCandidate;
                    // For example, forward candidates 10..84 then 136..186 give a gap of 136−84−1
                    // = 51.
                    int gap = first.reversed ? first.interval.getMinimumIndex() - last.interval.getMaximumIndex() - 1 : last.interval.getMinimumIndex() - first.interval.getMaximumIndex() - 1;
                    if (gap > 0) {
                        break;
                    }

                    if(offset == annotatorSlots.count - 1) {
                        // can't find non-overlapping annotation
                        bestSolution.restore(slots);
                        return Solution.EMPTY;
                    }

                }
            }
        }
        final Solution solution = scoreArrangement(slots, annotators, isVerbose);
        if (bestSolution != null) {
            bestSolution.restore(slots);
        }
        return solution;
    }

    /**
     * Fixed lower and upper gap bounds for slots 1 to 3. Any other index throws, so only
     * arrangements of up to four regions reach this call.
     */
    private static int gapLimit(int gapLength, boolean lowerBound) {
        if (gapLength == 1) {
            return lowerBound ? 18 : 36;
        } else if (gapLength == 2) {
            return lowerBound ? 9 : 30;
        } else if (gapLength == 3) {
            return lowerBound ? 15: 60;
        }
        throw new IllegalStateException();

    }

    /**
     * Sums candidate weights, then applies penalties: 0.45 of a weight for the first candidate and
     * for a missing region after an assigned one, and a partial loss for gaps outside bounds, out
     * of frame or truncated. A mixed strand, a gap under 6, or a skipped region squeezed below its
     * minimum length gives EMPTY. The total is halved because the first assigned candidate counts
     * as a singleton.
     */
    private static Solution scoreArrangement(CandidateSlots[] slots, List<RegionDefinition> annotators, boolean isVerbose) {
        Candidate lastCandidate = null;

        double score = 0;
        final double gapMissing = 0.45;
        int assignedSlots = 0;
        int reliableSlots = 0;
        int singletonSlots = 0;

        for (int i = 0; i < slots.length; i++) {
            Candidate candidate = slots[i].best();
            if (candidate == null) {
                if (lastCandidate != null) {
                    score = score - lastCandidate.weight * gapMissing;
                }
                // An interior empty slot is rejected when its neighbours leave less room than that
                // region's minimum length.
                if(i >= 1 && i < slots.length - 1) {
                    Candidate potentialCandidate = slots[i + 1].best();
                    if(lastCandidate != null && potentialCandidate != null) {
                        int minimumGap;
                        if (lastCandidate.reversed) {
                            minimumGap = lastCandidate.interval.getMinimumIndex() - potentialCandidate.interval.getMaximumIndex() - 1;
                        } else {
                            minimumGap = potentialCandidate.interval.getMinimumIndex() - lastCandidate.interval.getMaximumIndex() - 1;
                        }
                        if(minimumGap < annotators.get(i).minLength) {
                            return Solution.EMPTY;
                        }
                    }
                }
            }
            else {
                assignedSlots++;
                if(!candidate.interval.isTruncatedAtMinimumIndex() && !candidate.interval.isTruncatedAtMaximumIndex()) {
                    reliableSlots++;
                }
                else if(candidate.startMutations == 0 || candidate.startMutations == 1 || candidate.endMutations == 0 || candidate.endMutations == 1) {
                    reliableSlots++;
                }
                score += candidate.weight;

                if (lastCandidate != null && candidate.reversed != lastCandidate.reversed) {
                    return Solution.EMPTY;
                }
                if (lastCandidate == null && assignedSlots > 0) {
                    singletonSlots++;
                }
                if (lastCandidate != null) {
                    int minimumGap;
                    boolean truncated;
                    if (candidate.reversed) {
                        minimumGap = lastCandidate.interval.getMinimumIndex() - candidate.interval.getMaximumIndex() - 1;
                        truncated = lastCandidate.interval.isTruncatedAtMinimumIndex() || candidate.interval.isTruncatedAtMaximumIndex();
                    } else {
                        minimumGap = candidate.interval.getMinimumIndex() - lastCandidate.interval.getMaximumIndex() - 1;
                        truncated = lastCandidate.interval.isTruncatedAtMaximumIndex() || candidate.interval.isTruncatedAtMinimumIndex();
                    }
                    if (minimumGap < 6) {
                        return Solution.EMPTY;
                    }
                    int lowerBound = gapLimit(i, true);
                    int upperBound = gapLimit(i, false);
                    final boolean outOfFrame = minimumGap % 3 != 0;
                    // For example, at slot 1 (bounds 18..36), an in-frame gap of 45 gives a
                    // fraction of 1 − 9/36 = 0.75, costing a quarter of the smaller weight. An
                    // in-bounds out-of-frame gap of 20 gives 0.9, costing a tenth of both weights
                    // together. A truncated gap is held at 0.6.
                    if(minimumGap < lowerBound || truncated || minimumGap > upperBound || outOfFrame) {
                        double gapCutoff = outOfFrame ? 0.57 : 0.6;
                        double fraction;
                        if (truncated) {
                            fraction = gapCutoff;
                        } else if (minimumGap < lowerBound) {
                            fraction = 1.0 - ((double) lowerBound - minimumGap) / lowerBound;
                        } else if (minimumGap > upperBound) {
                            fraction = 1.0 - ((double) minimumGap - upperBound) / upperBound;
                        } else {
                            fraction = 1.0;
                        }

                        if (outOfFrame) {
                            fraction = fraction - 0.10;
                        }

                        if (fraction < gapCutoff) {
                            fraction = gapCutoff;
                        }

                        double dislikedWeight = outOfFrame ? candidate.weight + lastCandidate.weight : Math.min(
                                candidate.weight,
                                lastCandidate.weight);
                        score = score - dislikedWeight + dislikedWeight * fraction;
                    }
                } else {
                    score = score - candidate.weight * gapMissing;
                }
                lastCandidate = candidate;
            }
        }

        if (singletonSlots > 1) {
            score /= 4.0;
        } else if (singletonSlots > 0) {
            score /= 2.0;
        }


        if (isVerboseLogging() || isVerbose) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(score);
            for (CandidateSlots slot : slots) {
                if (slot != null) {
                    buffer.append(" :: ");
                    buffer.append(slot.best());

                }
            }

            GeneralUtilities.println("for " + buffer.toString() + " intervalsSkipped=" + singletonSlots, new Object[0]);
        }

        // A lone assigned candidate that is neither complete nor a close motif match is not
        // accepted.
        if (assignedSlots <= 1 && reliableSlots < 1) {
            return Solution.EMPTY;
        }

        return new Solution(slots, score);
    }

    /**
     * Sequences named with the "bad_" prefix are skipped as database entries and excluded from
     * compare-mode checks.
     */
    private static boolean isBadSequence(SequenceDocument forward) {
        return forward.getName().startsWith("bad_");
    }

    /**
     * Slides a window of motifLength residues along one frame's translation. A window counts as a
     * hit when any column motif gives its encoded key a positive weight. Hits at the same
     * nucleotide position add their weights and keep the smallest difference round. The position
     * is startAmino×3 + frameStart. For example, a right motif of length 10 and offset 5 in frame
     * 0 at residue 25 lands at 90.
     */
    private static void addMotifHits(Map<Integer, MotifHit> motifHits, String aminoSeq, List<ColumnMotif> motifs,
                                     final int motifLength, final int frameStart) {
        for (int startAmino = 0; startAmino < aminoSeq.length() - motifLength + 1; startAmino++) {
            String subSequence = aminoSeq.substring(startAmino, startAmino + motifLength);
            for (ColumnMotif motif : motifs) {
                int encodedSequence = motif.encodeKey(subSequence);
                double weight = motif.weightOf(encodedSequence);
                if (weight > 0) {
                    int motifIndex = motif.motifIndex(encodedSequence);
                    int index = startAmino * 3 + frameStart;
                    MotifHit entry = motifHits.get(index);
                    if (entry != null) {
                        entry.frequency += weight;
                        entry.differences = Math.min(entry.differences, motifIndex);
                    } else {
                        motifHits.put(index, new MotifHit(weight, motifIndex));
                    }
                }
            }
        }
    }

    /**
     * Accumulated hit at one nucleotide position: summed weight and smallest difference round.
     */
    private static class MotifHit {
        public MotifHit(double frequency, int differences) {
            this.frequency = frequency;
            this.differences = differences;
        }

        double frequency;
        int differences;
    }

    /**
     * Candidates are kept in ascending weight, so the best is last. offset counts down from it: 0
     * is the best, 1 the next lower, and -1 means none.
     */
    private static class CandidateSlots {
        private Candidate[] candidates;
        private int count = 0;
        private int offset = 0;

        @Override
        public String toString() {
            return "{" + offset + "/" + count + ": " + (count > 0 && offset >= 0 ? candidates[count - 1 - offset] : "null") +"}";
        }

        public CandidateSlots(int capacity) {
            candidates = new Candidate[capacity];
        }

        // keeps the candidates sorted by ascending weight
        public void add(Candidate candidate) {
            for (int i = 0; i <= count; i++) {
                if (i == count || candidate.weight < candidates[i].weight) {
                    if (count == candidates.length) {
                        // full: drop the lowest entry by shifting the lower part one to the left
                        for (int j = 0; j < i - 1; j++) {
                            candidates[j] = candidates[j + 1];
                        }
                        if (i > 0) {
                            candidates[i - 1] = candidate;
                        }
                    } else {
                        // shift one to the right and insert
                        for (int j = count; j > i; j--) {
                            candidates[j] = candidates[j - 1];
                        }
                        candidates[i] = candidate;
                        count++;
                    }

                    // After each insert, weights must be in order and no candidate may appear
                    // twice.
                    for(int j = 0; j < count - 1; j++) {
                        if(candidates[j].weight > candidates[j + 1].weight || candidates[j] == candidates[j + 1]) {
                            throw new IllegalStateException();
                        }
                    }
                    break;
                }
            }
        }

        public Candidate best() {
            if (count == 0 || offset == -1) {
                return null;
            }
            return candidates[count - 1 - offset];
        }
    }

    /**
     * Motif words restricted to a few chosen columns of a window, with at most 6 so each residue
     * fits in 5 bits of an int. motifIndexes records, per word, the substitution round that
     * produced it: 0 for words taken from the database. The encoded maps hold the same data keyed
     * by packed ints for fast lookup during scanning.
     */
    private static class ColumnMotif {
        n<String> motifs = new n<String>();
        Map<String, Integer> motifIndexes = new HashMap<String, Integer>();
        n<Integer> encodedMotifs = new n<Integer>();
        Map<Integer, Integer> encodedIndexes = new HashMap<Integer, Integer>();

        int[] columns;

        public ColumnMotif(n<String> motifs, int[] columns) {
            this.columns = Arrays.copyOf(columns, columns.length);
            final int capacity = 6;
            if(columns.length > capacity) {
                throw new UnsupportedOperationException("each amino acid needs 5 bits so " + capacity + " is the maximum that fits into an int");
            }
            for (String key : motifs.a()) {
                String partialKey = projectColumns(key);
                this.motifs.a(partialKey, motifs.b(key));
                motifIndexes.put(partialKey, 0);
            }
        }

        /**
         * For example, columns {0, 2} turn "ACD" into "AD".
         */
        private String projectColumns(String key) {
            StringBuilder buffer = new StringBuilder(columns.length);
            for (int j = 0; j < columns.length; j++) {
                buffer.append(key.charAt(columns[j]));
            }
            return buffer.toString();
        }

        /**
         * Packs the chosen columns of a window, 5 bits each, with the first column in the highest
         * bits. Residues without an amino-acid state encode as 0.
         */
        private int encodeKey(String key) {
            int encoding = 0;
            for (int j = 0; j < columns.length; j++) {
                if (j > 0) {
                    encoding = encoding << 5;
                }
                encoding += AMINO_ACID_INDEXES[key.charAt(columns[j])];
            }
            return encoding;
        }

        public double weightOf(int key) {
            return encodedMotifs.b(key);
        }

        public int motifIndex(int key) {
            return encodedIndexes.get(key);
        }
    }

    /**
     * Packs a whole string in the same way. It is applied to projected words in indexMotifs, so
     * its result equals encodeKey of any window that projects to that word.
     */
    private static int computeSequenceKey(String key) {
        int encoding = 0;
        for (int j = 0; j < key.length(); j++) {
            if (j > 0) {
                encoding = encoding << 5;
            }
            encoding += AMINO_ACID_INDEXES[key.charAt(j)];
        }
        return encoding;
    }

    /**
     * Collects weighted amino-acid windows taken from database regions. computeColumnMotifs picks
     * the most conserved columns for the column motifs, and scoreSequence rates a window by how
     * common its residues are in those columns.
     */
    private static class AlignmentProfile {
        n<String> sequenceCounts = new n<String>();
        private int columnCount;

        char[][] columnSymbols;
        double[][] columnFrequencies;
        int[] columnSymbolCounts;
        boolean[] usedColumns;

        public AlignmentProfile(int columnCount) {
            this.columnCount = columnCount;

        }

        public void addSequence(String sequence, double increment) {
            if(sequence.contains("*")) {
            }
            this.sequenceCounts.a(sequence, increment);
        }

        private static class ColumnScore {
            int column;
            double similarity;

            public ColumnScore(int column, double similarity) {
                this.column = column;
                this.similarity = similarity;
            }
        }

        /**
         * Builds per-column residue frequencies and chooses motif columns. It needs at least one
         * collected window, and every window must have the same length, at least columnCount.
         */
        private List<ColumnMotif> computeColumnMotifs(boolean isVerbose) {
            int sequenceLength = sequenceCounts.a().iterator().next().length();
            columnSymbols = new char[sequenceLength][];
            columnFrequencies = new double[sequenceLength][];
            columnSymbolCounts = new int[sequenceLength];
            usedColumns = new boolean[sequenceLength];

            List<ColumnScore> columnScores = new ArrayList<ColumnScore>();
            for (int column = 0; column < sequenceLength; column++) {
                int maxSymbols = 30;
                char[] symbols = new char[maxSymbols];
                int[] symbolCounts = new int[maxSymbols];
                int uniqueSymbolCount = 0;
                int totalCount = 0;

                for (String sequence : sequenceCounts.a()) {
                    char symbol = Character.toUpperCase(sequence.charAt(column));
                    // Weights are truncated to int here, so fractional weights add nothing to the
                    // counts.
                    int weight = (int) sequenceCounts.b(sequence);
                    totalCount += weight;

                    int symbolColumn = -1;
                    for (int j = 0; j < uniqueSymbolCount; j++) {
                        if (symbols[j] == symbol) {
                            symbolColumn = j;
                            break;
                        }
                    }

                    if (symbolColumn == -1) {
                        symbolColumn = uniqueSymbolCount;
                        symbols[uniqueSymbolCount++] = symbol;
                    }
                    symbolCounts[symbolColumn] += weight;
                }

                columnSymbols[column] = symbols;
                columnFrequencies[column] = new double[uniqueSymbolCount];

                int maxSymbolIndex = -1;
                for (int j = 0; j < uniqueSymbolCount; j++) {
                    // Frequencies are scaled by 5 and capped at 1, so a residue seen in 20% or
                    // more of windows gets full credit, and one seen in 10% gets 0.5.
                    double frequency = (((double) symbolCounts[j]) / totalCount) * 5;
                    if(frequency > 1) {
                        frequency = 1;
                    }
                    columnFrequencies[column][j] = frequency;
                    if (maxSymbolIndex == -1 || symbolCounts[j] > symbolCounts[maxSymbolIndex]) {
                        maxSymbolIndex = j;
                    }
                }
                columnSymbolCounts[column] = uniqueSymbolCount;

                double similarity = SequenceAlignmentStatistics.getSimilarity(symbols, symbolCounts, SequenceType.AMINO_ACID);
                columnScores.add(new ColumnScore(column, similarity));
                if (isVerbose) {
                    GeneralUtilities.println("For column " + column + " similarity=" + String.format("%1.3f", similarity) + " " + symbols[maxSymbolIndex] + "(" + symbolCounts[maxSymbolIndex] + ")" + String.format(" (%1.2f%%)", 100 * columnFrequencies[column][maxSymbolIndex]), new Object[0]);
                }
            }

            // Sorts by descending similarity, so the most conserved columns come first.
            columnScores.sort((columnScore, columnScore2) -> (int) Math.signum(columnScore2.similarity - columnScore.similarity));

            List<ColumnMotif> columnMotifs = new ArrayList<ColumnMotif>();


            int[] mostSimilarColumns = new int[columnCount];
            for (int j = 0; j < mostSimilarColumns.length; j++) {
                mostSimilarColumns[j] = columnScores.get(j).column;
                usedColumns[columnScores.get(j).column] = true;
            }
            if (isVerbose) {
                GeneralUtilities.println("Use columns " + Arrays.toString(mostSimilarColumns), new Object[0]);
            }
            // The first motif uses the columnCount most conserved columns. When more columns
            // exist, a second motif swaps the last of them for the next most conserved one.
            columnMotifs.add(new ColumnMotif(sequenceCounts, mostSimilarColumns));
            if(columnScores.size() > mostSimilarColumns.length) {
                mostSimilarColumns[mostSimilarColumns.length - 1] = columnScores.get(mostSimilarColumns.length).column;
                columnMotifs.add(new ColumnMotif(sequenceCounts, mostSimilarColumns));
            }

            return columnMotifs;
        }

        /**
         * Averages the credit over the used columns only. An unseen residue adds 0. For example,
         * five used columns crediting 1, 1, 0.5, 0 and 1 give 0.7.
         */
        public double scoreSequence(String translation) {
            double total = 0;
            int scoredColumns = 0;
            for(int column = 0; column < translation.length(); column++) {
                if(!usedColumns[column]) {
                    continue;
                }
                scoredColumns++;
                char character = translation.charAt(column);
                for(int subColumn = 0; subColumn < columnSymbolCounts[column]; subColumn++) {
                    if(columnSymbols[column][subColumn] == character) {
                        total += columnFrequencies[column][subColumn];
                        break;
                    }
                }
            }
            total /= scoredColumns;
            return total;
        }

        public List<ColumnMotif> buildMotifs(boolean isVerbose) {
            return computeColumnMotifs(isVerbose);
        }
    }

    /**
     * Start motif: a window of aminoLength residues that begins aminoOffset residues before the
     * region start. Its profile uses up to 5 columns.
     */
    private static class LeftMotif {
        int nucleotideLength;
        int aminoLength;
        int nucleotideOffset;
        int aminoOffset;
        private AlignmentProfile profile;
        private List<ColumnMotif> columnMotifs;

        public LeftMotif(int aminoLength, int aminoOffset) {
            this.aminoLength = aminoLength;
            final int valueCount = 5;
            this.profile = new AlignmentProfile(Math.min(valueCount, aminoLength));
            this.nucleotideLength = aminoLength * 3;
            this.aminoOffset = aminoOffset;
            this.nucleotideOffset = aminoOffset * 3;
        }

        public void buildProfile(boolean isVerbose) {
            columnMotifs = profile.buildMotifs(isVerbose);
        }
    }

    /**
     * End motif: a window of aminoLength residues that ends aminoOffset residues after the region
     * end.
     */
    private static class RightMotif {
        int nucleotideLength;
        int aminoLength;
        int nucleotideOffset;
        int aminoOffset;
        private AlignmentProfile profile;
        private List<ColumnMotif> columnMotifs;

        public RightMotif(int aminoLength, int aminoOffset) {
            int valueCount = 5;
            this.profile = new AlignmentProfile(Math.min(valueCount, aminoLength));
            this.aminoLength = aminoLength;
            this.nucleotideLength = aminoLength * 3;
            this.aminoOffset = aminoOffset;
            this.nucleotideOffset = aminoOffset * 3;
        }

        public void buildProfile(boolean b) {
            columnMotifs = profile.buildMotifs(b);
        }
    }

    /**
     * Learnt model of one region: its start and end motifs, its length distribution and limits,
     * and the names used to match database annotations. endName and endType name the region before
     * it, whose span buildAnnotations fills as a gap. regionType and nextRegionName name the
     * region after it, used when extending truncated ends.
     */
    private static class RegionDefinition {
        List<LeftMotif> leftMotifs = new ArrayList<LeftMotif>();
        List<RightMotif> rightMotifs = new ArrayList<RightMotif>();

        private String startType;
        private String regionName;
        private String endName;
        private String endType;
        private String nextRegionName;
        private String regionType;

        int minLength;
        int idealLength;
        int maxLength;
        boolean reversedOrientation;

        ValueAndFrequencyDistribution lengthDistribution = new ValueAndFrequencyDistribution();
        List<ValueAndFrequencyDistribution.ValueAndFrequency> lengthFrequencies = new ArrayList<ValueAndFrequencyDistribution.ValueAndFrequency>();

        private boolean preferInFrameLengths;
        private boolean extendTruncatedEnds;
        private boolean light;
        private boolean exactTypeMatch;
        private double medianLength;

        /**
         * Single-offset form in which each offset equals its window length. For CDR3 (4, 5), the
         * start window is the 4 residues just before the region and the end window the 5 residues
         * just after it.
         */
        public RegionDefinition(int motifLength, int rightMotifLength, String annotationType, String annotationName, boolean extendTruncatedEnds, boolean light, boolean exactTypeMatch) {
            this(motifLength, motifLength, motifLength, rightMotifLength, rightMotifLength, rightMotifLength, annotationType, annotationName, false, false, null, null, null, null, extendTruncatedEnds, light, exactTypeMatch);
        }

        public RegionDefinition(int leftMotifLength, int leftMotifOffsetStart, int leftMotifOffsetFinish, int rightMotifLength, int rightMotifOffsetStart, int rightMotifOffsetFinish, String startType, String regionName, boolean reversedOrientation,
                                boolean preferInFrameLengths, String endType, String endName, String regionType,
                                String nextRegionName, boolean extendTruncatedEnds, boolean light, boolean exactTypeMatch) {
            this.preferInFrameLengths = preferInFrameLengths;
            this.extendTruncatedEnds = extendTruncatedEnds;
            this.light = light;
            this.exactTypeMatch = exactTypeMatch;
            // One motif per offset in the range. Every definition created here uses equal start
            // and finish, so each has one start and one end motif.
            for(int index = leftMotifOffsetStart; index <= leftMotifOffsetFinish; index++) {
                this.leftMotifs.add(new LeftMotif(leftMotifLength, index));
            }
            for(int index = rightMotifOffsetStart; index <= rightMotifOffsetFinish; index++) {
                this.rightMotifs.add(new RightMotif(rightMotifLength, index));
            }

            this.startType = startType;
            this.regionName = regionName;

            this.reversedOrientation = reversedOrientation;

            this.endName = endName;
            this.endType = endType;
            this.nextRegionName = nextRegionName;
            this.regionType = regionType;
        }

        /**
         * Case-insensitive. Without exact matching, a type also matches when it ends with "-" plus
         * the other, so "light-FR" matches "FR". A null type never matches.
         */
        private boolean typesMatch(String type1, String type2) {
            if(type1 == null || type2 == null) {
                return false;
            }
            type1 = type1.toLowerCase();
            type2 = type2.toLowerCase();
            return type1.equals(type2) || (!exactTypeMatch && (type1.endsWith("-" + type2) || type2.endsWith("-" + type1)));
        }

        public boolean matchesStart(SequenceAnnotation sourceAnnotation) {
            return typesMatch(sourceAnnotation.getType(), startType) && sourceAnnotation.getName().equalsIgnoreCase(regionName);
        }

        public boolean matchesEnd(SequenceAnnotation sourceAnnotation) {
            return typesMatch(endType, sourceAnnotation.getType()) && sourceAnnotation.getName().equalsIgnoreCase(endName);
        }

        public boolean matchesRegion(SequenceAnnotation sourceAnnotation) {
            return typesMatch(regionType, sourceAnnotation.getType()) && sourceAnnotation.getName().equalsIgnoreCase(nextRegionName);
        }


        /**
         * Feeds one database annotation into the motifs. Reverse annotations are first mirrored
         * onto the reverse complement so windows read left to right. With extension on, the
         * preceding or following region supplies a 15-nt piece of this region that is truncated on
         * its far side, so it adds only a start or only an end motif. Complete, full-weight,
         * multiple-of-3 instances also add their length.
         */
        public void recordAnnotation(SequenceAnnotation sourceAnnotation, String forwardDna, String reverseDna, double weight) throws IOException {
            if(sourceAnnotation.getNumberOfIntervals() != 1) {
                return;
            }


            if(sourceAnnotation.getInterval().getDirection().isDirectedLeft()) {
                forwardDna = reverseDna;
                sourceAnnotation = sourceAnnotation.reverse(forwardDna.length(), SequenceDocument.Alphabet.NUCLEOTIDE);
            }

            SequenceAnnotationInterval interval = sourceAnnotation.getInterval();
            boolean multipleOf3 = (interval.getLength() % 3 == 0);

            // the neighbouring regions also give the motif just after or just before this region
            if(extendTruncatedEnds && matchesEnd(sourceAnnotation) && multipleOf3) {
                recordAnnotation(new SequenceAnnotation(regionName, startType, new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, interval.getMaximumIndex() + 15, interval.getDirection(), interval.isTruncatedAtMaximumIndex(), true)), forwardDna, reverseDna, weight);
                return;
            }

            if(extendTruncatedEnds && matchesRegion(sourceAnnotation) && multipleOf3) {
                recordAnnotation(new SequenceAnnotation(regionName, startType, new SequenceAnnotationInterval(interval.getMinimumIndex() - 15, interval.getMinimumIndex() - 1, interval.getDirection(), true, interval.isTruncatedAtMinimumIndex())), forwardDna, reverseDna, weight);
                return;
            }


            if (!matchesStart(sourceAnnotation)) {
                return;
            }

            if(weight > 0 && !interval.isTruncatedAtMinimumIndex()) {
                for (LeftMotif motif : leftMotifs) {
                    // The window starts aminoOffset codons before the region. For example, FR2
                    // starting at 136 with offset 6 and length 12 reads nucleotides 117..152
                    // (0-based, end exclusive at 153).
                    int endOffset = interval.getMinimumIndex() - 1 + motif.nucleotideLength - motif.nucleotideOffset;
                    String forwardSubstring = translateRange(forwardDna, endOffset - motif.nucleotideLength, endOffset, null);
                    if (forwardSubstring != null) {
                        motif.profile.addSequence(forwardSubstring, weight);
                    }
                }
            }

            if(weight > 0 && !interval.isTruncatedAtMaximumIndex()) {
                for (RightMotif motif : rightMotifs) {
                    int maximumIndex = interval.getMaximumIndex();
                    // FR4 is trimmed to a whole number of codons before its end window is taken.
                    if(interval.getLength() % 3 != 0 && sourceAnnotation.getName().equals("FR4")) {
                        maximumIndex = maximumIndex - (interval.getLength() % 3);
                    }
                    int startOffset = maximumIndex - 1 + 1 - motif.nucleotideLength + motif.nucleotideOffset;
                    String forwardSubstring = translateRange(forwardDna, startOffset, startOffset + motif.nucleotideLength, null);
                    if (forwardSubstring != null) {
                        motif.profile.addSequence(forwardSubstring, weight);
                    }
                }
            }

            if (weight >= 1 && !interval.isTruncatedAtMinimumIndex() && !interval.isTruncatedAtMaximumIndex() && interval.getLength() % 3 == 0) {
                lengthDistribution.addValue(interval.getLength(), 1L);
            }
        }

        /**
         * Finalizes the learnt data. It throws when a motif got no windows, then builds profiles
         * and runs maxDifferences rounds of single-substitution expansion. Words lighter than
         * 0.049 are pruned and the rest are packed into ints. Length limits come from the lengths
         * seen: for example, lengths 30..54 give minLength 24 and maxLength 69.
         */
        public void finishMotifs(int maxDifferences, boolean forLight, ProgressListener progressListener) throws IOException, DocumentOperationException {
            boolean debugMotifHits = regionName.equals("FR3");
            boolean isVerbose = isTraceEnabled();
            if (isTraceEnabled() || isDetailedLogging()) { GeneralUtilities.println("for " + regionName + ":", new Object[0]); }

            String chain = forLight ? "light chain" : "heavy chain";
            String prefixType = forLight ? "light-" : "heavy-";
            if (isVerbose) { GeneralUtilities.println(prefixType + regionName + " Start Motif:", new Object[0]); }
            for (LeftMotif motif : leftMotifs) {
                if (motif.profile.sequenceCounts.a().isEmpty()) {
                    throw new DocumentOperationException("There are either no annotations of type " + startType + " called " + regionName + " in the " + chain + " database or all of them are truncated at the start");
                }
                motif.buildProfile(isVerbose);
            }
            if (isVerbose) { GeneralUtilities.println(prefixType + regionName + " End Motif:", new Object[0]); }
            for (RightMotif motif : rightMotifs) {
                if (motif.profile.sequenceCounts.a().isEmpty()) {
                    throw new DocumentOperationException("There are either no annotations of type " + startType + " called " + regionName + " in the " + chain + " database or all of them are truncated at the end");
                }
                motif.buildProfile(isVerbose);
            }

            CompositeProgressListener systemProgress = new CompositeProgressListener(progressListener, maxDifferences * (leftMotifs.size() + rightMotifs.size()));
            // Each round adds every single substitution of the current words, so round two reaches
            // words two substitutions from the database. A neighbour of a weight-1.0 word gets
            // 0.05, which stays above the 0.049 cutoff.
            for (int motifDifferenceLevel = 0; motifDifferenceLevel < maxDifferences; motifDifferenceLevel++) {
                for (LeftMotif motif : leftMotifs) {
                    systemProgress.beginSubtask();
                    for(ColumnMotif columnMotif : motif.columnMotifs) {
                        addNeighbourMotifs(columnMotif);
                    }
                }
                for (RightMotif motif : rightMotifs) {
                    systemProgress.beginSubtask();
                    for(ColumnMotif columnMotif : motif.columnMotifs) {
                        addNeighbourMotifs(columnMotif);
                    }
                }
            }

            final double minMotifFrequency = 0.049;
            for(LeftMotif motif : leftMotifs) {
                pruneMotifs(motif.columnMotifs, minMotifFrequency, true);
            }
            for(RightMotif motif : rightMotifs) {
                pruneMotifs(motif.columnMotifs, minMotifFrequency, true);
            }
            // sort the lengths
            lengthDistribution.finishedAddingValues(ProgressListener.EMPTY);
            // lengthFrequencies lists each seen length with its count. scoreMotifHits tries each
            // of them when recovering a missing end.
            for (ValueAndFrequencyDistribution.ValueAndFrequency entry : lengthDistribution.getValues()) {
                lengthFrequencies.add(entry);
            }
            medianLength = lengthDistribution.getMedian();
            if(isDetailedLogging()) {
                for (ValueAndFrequencyDistribution.ValueAndFrequency entry : this.lengthFrequencies) {
                    GeneralUtilities.println(entry.getValue() + ": " + entry.getFrequency(), new Object[0]);
                }
            }
            minLength = Math.max(6, (int) lengthDistribution.getMin() - 6);
            maxLength = (int) lengthDistribution.getMax() + 15; // allow difference for truncated sequences
            // The ideal length is a trimmed mean, so a few unusual lengths barely move it.
            idealLength = (int) computeIdealLength(lengthDistribution);
            if(isDetailedLogging()) {
                GeneralUtilities.println("idealLength=" + idealLength + "/" + medianLength + "/" + lengthDistribution.getMean(), new Object[0]);
                GeneralUtilities.println(regionName + " xmin=" + lengthDistribution.getMin() + " max=" + lengthDistribution.getMax() + " ideal=" + medianLength, new Object[0]);
                GeneralUtilities.println(regionName + "  min=" + minLength + " max=" + maxLength + " ideal=" + idealLength, new Object[0]);
            }
        }

        /**
         * Scores a length from 0 to 100. With in-frame preference, a seen multiple-of-3 length
         * scores 100 and every other length starts from 50. Deviation d from the ideal costs d²,
         * plus 10 when d is 3 or more. For example, with ideal 33: length 34 not seen scores 49,
         * deviation 3 scores 31, and deviation 8 scores 0.
         */
        public int lengthWeight(int length) {
            int weight = 100;
            if(preferInFrameLengths) {
                for (ValueAndFrequencyDistribution.ValueAndFrequency frequency : lengthFrequencies) {
                    if (frequency.getValue() == length && (length % 3) == 0) {
                        return weight;
                    }
                }
                weight = 50;
            }

            int deviation = Math.abs(length - idealLength);
            int penalty = deviation * deviation;
            if (deviation >= 3) {
                penalty += 10;
            }
            return Math.max(0, weight - penalty);
        }
    }

    /**
     * Mean of the lengths between roughly the first and last quarters. For example, eight lengths
     * seen once each give a cutoff of 2, and the mean covers the 2nd to 7th values.
     */
    private static double computeIdealLength(ValueAndFrequencyDistribution lengthDistribution) throws IOException {
        long totalCount = lengthDistribution.getNumberOfValues();
        long cutoff = totalCount / 4;

        // mean of the lengths without the lowest and highest quarter
        long seen = 0;
        ValueAndFrequencyDistribution reducedDistribution = new ValueAndFrequencyDistribution();
        for(ValueAndFrequencyDistribution.ValueAndFrequency entry : lengthDistribution.getValues()) {
            if(seen > totalCount - cutoff) {
                break;
            }
            seen += entry.getFrequency();
            if(seen < cutoff) {
                continue;
            }

            reducedDistribution.addValue(entry.getValue(), entry.getFrequency());
        }
        reducedDistribution.finishedAddingValues(ProgressListener.EMPTY);

        return reducedDistribution.getMean();
    }

    /**
     * Three heavy-chain annotators (V, J, and D told the V and J region names) and two light-chain
     * annotators (V and J), since light chains have no D gene.
     */
    private List<RegionGeneAnnotator> createGeneAnnotators(NextgenBiologicsAnnotatorOptions options) {
        List<RegionGeneAnnotator> geneAnnotators = new ArrayList<RegionGeneAnnotator>();
        geneAnnotators.add(new RegionGeneAnnotator(V_REGION, options.getVGeneWordSize(), options.getVGeneMaxMismatches(), false, null, null, isTimingEnabled()));
        geneAnnotators.add(new RegionGeneAnnotator(J_REGION, options.getJGeneWordSize(), options.getJGeneMaxMismatches(), false, null, null, isTimingEnabled()));
        geneAnnotators.add(new RegionGeneAnnotator(D_REGION, options.getDGeneWordSize(), options.getDGeneMaxMismatches(), false, V_REGION, J_REGION, isTimingEnabled()));
        geneAnnotators.add(new RegionGeneAnnotator(V_REGION, options.getVGeneWordSize(), options.getVGeneMaxMismatches(), true, null, null, isTimingEnabled()));
        geneAnnotators.add(new RegionGeneAnnotator(J_REGION, options.getJGeneWordSize(), options.getJGeneMaxMismatches(), true, null, null, isTimingEnabled()));
        return geneAnnotators;
    }

    /**
     * Either CDR3 alone, or FR1 to FR4. The CDRs are then produced as gaps through each FR's end
     * name, with FR2 filling CDR1, FR3 CDR2 and FR4 CDR3. Arguments are start window length and
     * offsets, then end window length and offsets.
     */
    private List<RegionDefinition> createRegionDefinitions(boolean annotateCdr3Only, boolean extendTruncatedEnds, boolean light, boolean exactTypeMatch) {
        List<RegionDefinition> regionDefinitions = new ArrayList<RegionDefinition>();
        if(annotateCdr3Only) {
            regionDefinitions.add(new RegionDefinition(4, 5, "CDR", "CDR3", extendTruncatedEnds, light, exactTypeMatch));
        }
        else {
            regionDefinitions.add(new RegionDefinition(5, 0, 0, 10, 5, 5, "FR", "FR1",
                            false, true, null, null, "CDR", "CDR1", extendTruncatedEnds, light, exactTypeMatch));

            regionDefinitions.add(new RegionDefinition(12, 6, 6, 10, 5, 5, "FR", "FR2",
                            false, true, "CDR", "CDR1", "CDR", "CDR2", extendTruncatedEnds, light, exactTypeMatch));

            regionDefinitions.add(new RegionDefinition(11, 3, 3, 6, 0, 0, "FR", "FR3",
                            false, true, "CDR", "CDR2", "CDR", "CDR3", extendTruncatedEnds, light, exactTypeMatch));

            regionDefinitions.add(new RegionDefinition(5, 0, 0, 5, 0, 0, "FR", "FR4",
                            false, true, "CDR", "CDR3", null, null, extendTruncatedEnds, light, exactTypeMatch));
        }
        return regionDefinitions;
    }

    private static boolean isDRegion(String name) {
        return name.equalsIgnoreCase(D_REGION) || name.equalsIgnoreCase("d_segment") || name.equalsIgnoreCase("d_gene");
    }

    private static boolean isVRegion(String name) {
        return name.equalsIgnoreCase(V_REGION) || name.equalsIgnoreCase("v_segment") || name.equalsIgnoreCase("v_gene");
    }

    private static boolean isJRegion(String name) {
        return name.equalsIgnoreCase(J_REGION) || name.equalsIgnoreCase("j_segment") || name.equalsIgnoreCase("j_gene");
    }

    /**
     * The first annotation that decides wins. Span names decide first, then D region names or
     * types (heavy), then a V or J gene name starting IGH (heavy) or IGL/IGK (light). With no
     * deciding annotation, the database-name assumption is used, and without one this throws with
     * DATABASE_CHAIN_HELP.
     */
    private boolean isLightChain(SequenceDocument sequenceDocument, Boolean assumeLightDatabase) throws DocumentOperationException {
        for(SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            String name = annotation.getName().toLowerCase();
            String type = annotation.getType().toLowerCase();
            if(name.contains(VDJ_LOWER_TAG)) {
                return false;
            }
            if(name.contains(VDJ_REGION_TAG.toLowerCase())) {
                return false;
            }
            if(name.contains(VJ_LOWER_TAG)) {
                return true;
            }
            if(name.contains(VJ_REGION_TAG.toLowerCase())) {
                return true;
            }
            if(isDRegion(name) || isDRegion(type)) {

                return false;
            }
            if(isVRegion(name) || isJRegion(name) || isVRegion(type) || isJRegion(type)) {
                String gene = RegionGeneAnnotator.getGeneName(annotation, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.DontUse, false);
                if(gene != null) {
                    if(gene.toUpperCase().startsWith("IGH")) {
                        return false;
                    }
                    if(gene.toUpperCase().startsWith("IGL")) {
                        return true;
                    }
                    if(gene.toUpperCase().startsWith("IGK")) {
                        return true;
                    }
                }
            }

        }
        if(assumeLightDatabase != null) {
            return assumeLightDatabase;
        }

        throw new DocumentOperationException("<html>Database sequence " + sequenceDocument.getName() + " can't be identified as light or heavy chain.<br><br>" + DATABASE_CHAIN_HELP + "</html>");
    }

    /**
     * Returns the given pseudo-gene weight when a V region annotation has a "pseudo" qualifier,
     * and 1.0 otherwise. A weight of 0 makes recordAnnotation skip the sequence's motifs and
     * lengths.
     */
    private static double pseudoGeneWeight(SequenceDocument sequenceDocument, double pseudoGeneWeight) {
        for(SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equals("pseudo")) {
                    if(isVRegion(annotation.getName()) || isVRegion(annotation.getType())) {
                        return pseudoGeneWeight;
                    }
                }
            }
        }
        return 1.0;
    }

    /**
     * Reads every database sequence, decides its chain, and offers each of its annotations to
     * every region definition and gene annotator of that chain. Chains with no sequences have
     * their definitions cleared. The rest are then finished, and the gene annotators run their
     * searches. It throws when no database sequence is found at all.
     */
    private void buildMotifs(List<RegionDefinition> lightRegions, List<RegionDefinition> heavyRegions,
                             final List<RegionGeneAnnotator> geneAnnotators, ProgressListener progressListener,
                             List<AnnotatedPluginDocument> databaseDocuments, int differenceCount,
                             NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, double pseudoGeneWeight) throws DocumentOperationException, IOException {
        long then = com.nordedex.geneious.common.b.b.a();
        final CompositeProgressListener buildMotifsProgressListener = new CompositeProgressListener(progressListener, new double[]{1.0, 9.0});
        long totalLength = SequenceUtilities.getNumberOfSequences(databaseDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);

        CompositeProgressListener buildMotifsListener = new CompositeProgressListener(buildMotifsProgressListener, databaseDocuments.size());
        boolean hasLight = false;
        boolean hasHeavy = false;
        for(AnnotatedPluginDocument databaseDocument : databaseDocuments) {
            buildMotifsListener.beginSubtask();
            CompositeProgressListener readSequencesListener = new CompositeProgressListener(buildMotifsListener, new double[]{1.0, 9.0});
            List<SequenceDocument> databaseSequences = SequenceUtilities.getSequences(Collections.singletonList(databaseDocument), SequenceDocument.Alphabet.NUCLEOTIDE, readSequencesListener);
            readSequencesListener.beginNextSubtask();
            for(int j = 0; j < databaseSequences.size(); j++) {
                if (readSequencesListener.setProgress(j, totalLength)) {
                    throw new DocumentOperationException.Canceled();
                }

                SequenceDocument databaseSequence = databaseSequences.get(j);
                if(isBadSequence(databaseSequence)) {
                    continue;
                }

                final String forwardDna = databaseSequence.getSequenceString().toUpperCase().replace('U', 'T');
                final String reverseDna = SequenceUtilities.reverseComplement(forwardDna).toString();
                Boolean assumeLightDatabase = null;
                // A document name containing exactly one chain name sets the fallback chain. A
                // name containing both, or neither, leaves it unset.
                if(databaseDocument.getName().contains(HEAVY_CHAIN_NAME) && !databaseDocument.getName().contains(LIGHT_CHAIN_NAME)) {
                    assumeLightDatabase = false;
                }
                if(databaseDocument.getName().contains(LIGHT_CHAIN_NAME) && !databaseDocument.getName().contains(HEAVY_CHAIN_NAME)) {
                    assumeLightDatabase = true;
                }
                boolean isLightChain = isLightChain(databaseSequence, assumeLightDatabase);
                if(isLightChain) {
                    hasLight = true;
                }
                else {
                    hasHeavy = true;
                }

                double weight = pseudoGeneWeight(databaseSequence, pseudoGeneWeight);
                for (SequenceAnnotation sourceAnnotation : databaseSequence.getSequenceAnnotations()) {
                    for(RegionDefinition defn : isLightChain ? lightRegions : heavyRegions) {
                        boolean isVerbose = weight > 0 && databaseSequence.getName().contains("IGHVII-33-1") && sourceAnnotation.getName().equals("FR1");
                        if(isVerbose) {
                            GeneralUtilities.println("for " + databaseSequence.getName() + " weight=" + weight + " anno=" + sourceAnnotation, new Object[0]);
                        }
                        defn.recordAnnotation(sourceAnnotation, forwardDna, reverseDna, weight);
                    }
                    for(RegionGeneAnnotator annotator : geneAnnotators) {
                        if(annotator.isLight() == isLightChain) {
                            annotator.addAnnotation(forwardDna, databaseSequence.getName(), sourceAnnotation, noGeneNameBehaviour);
                        }
                    }
                }
            }
        }

        // Clearing an unused chain keeps finishMotifs from throwing on motifs that received no
        // windows.
        if(!hasHeavy && !hasLight) {
            throw new DocumentOperationException("Did not find any database sequences");
        }
        if(!hasHeavy) {
            heavyRegions.clear();
        }
        if(!hasLight) {
            lightRegions.clear();
        }
        buildMotifsProgressListener.beginNextSubtask();

        CompositeProgressListener motifListener = new CompositeProgressListener(buildMotifsProgressListener, lightRegions.size() + heavyRegions.size() + geneAnnotators.size());
        for(RegionDefinition motifList : lightRegions) {
            motifListener.beginSubtask();
            if(motifListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            motifList.finishMotifs(differenceCount, true, motifListener);
        }
        for(RegionDefinition motifList : heavyRegions) {
            motifListener.beginSubtask();
            if(motifListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            motifList.finishMotifs(differenceCount, false, motifListener);
        }

        for(RegionGeneAnnotator annotator : geneAnnotators) {
            motifListener.beginSubtask();
            if(motifListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            annotator.runBlast(motifListener);
        }
        com.nordedex.geneious.common.b.b.a(then, 0L, "Build motifs");
    }

    /**
     * Iterates over a snapshot, so words added in this round are only expanded in the next one.
     * putIfAbsent keeps the lowest round for a word reached several ways, and that round becomes
     * the hit's difference count.
     */
    private static void addNeighbourMotifs(ColumnMotif motif) {
        n<String> copy = motif.motifs;
        n<String> clean = new n<String>();
        for(String key : copy.a()) {
            clean.a(key, copy.b(key));
        }

        for(String key : clean.a()) {
            double mismatchWeight = clean.b(key) / 20.0;
            int motifCount = motif.motifIndexes.get(key) + 1;
            for(String mismatchSequence : singleSubstitutions(key)) {
                copy.a(mismatchSequence, mismatchWeight);
                motif.motifIndexes.putIfAbsent(mismatchSequence, motifCount);
            }
        }
    }

    /**
     * Prunes each column motif and, when forSpeed is set, packs it into the int-keyed maps used
     * while scanning.
     */
    private static void pruneMotifs(List<ColumnMotif> motifList, double cutoff, boolean forSpeed) {
        for(ColumnMotif motif : motifList) {
            pruneBelow(motif, cutoff);
            if(forSpeed) {
                indexMotifs(motif);
            }
        }
    }


    /**
     * Keeps only the entries whose weight is at least the cutoff, rewriting the motif's words from
     * the kept set.
     */
    private static void pruneBelow(ColumnMotif motif, double cutoff) {
        n<String> copy = motif.motifs;
        n<String> clean = new n<String>();
        for(String key : copy.a()) {
            double weight = copy.b(key);
            if(weight >= cutoff) {
                clean.a(key, weight);
            }
        }
        copy.b();
        for(String key : clean.a()) {
            copy.a(key, clean.b(key));
        }
    }

    /**
     * Must run after pruning and expansion, because only the words present here can be found by
     * weightOf and motifIndex.
     */
    private static void indexMotifs(ColumnMotif allMotifs) {
        for(String key : allMotifs.motifs.a()) {
            int encoded = computeSequenceKey(key);
            allMotifs.encodedMotifs.a(encoded, allMotifs.motifs.b(key));
            allMotifs.encodedIndexes.put(encoded, allMotifs.motifIndexes.get(key));
        }
    }

    /**
     * Each position is replaced by each of the 20 standard residues except its own. A word of
     * length k gives 19k variants, so "AC" gives 38.
     */
    private static Set<String> singleSubstitutions(String key) {
        String alphabet = "ACDEFGHIKLMNPQRSTVWY";
        Set<String> subsitutions = new LinkedHashSet<String>();
        for(int j1 = 0; j1 < key.length(); j1++) {
            for(int j2 = 0; j2 < alphabet.length(); j2++) {
                String mutated = key.substring(0, j1) + alphabet.substring(j2, j2 + 1) + key.substring(j1 + 1, key.length());
                if(!mutated.equals(key)) {
                    subsitutions.add(mutated);
                }
            }
        }
        return subsitutions;
    }

    /**
     * Returns null when the range falls outside the sequence. For example, from -3 returns null
     * instead of throwing.
     */
    static String translateRange(CharSequence sequence, int from, int to, CodonIndexList codonIndexList) {
        if (from >= 0 && to <= sequence.length()) {
            return translateSequence(sequence.subSequence(from, to), codonIndexList);
        } else {
            return null;
        }
    }

    /**
     * Fills the codon cache with every triplet of non-gap nucleotide codes in both cases, using
     * the universal genetic code. The lock and the isEmpty check make repeated calls fill it only
     * once.
     */
    static void initTranslationTable() {
        synchronized (TRANSLATION_CACHE) {
            if (TRANSLATION_CACHE.isEmpty()) {
                long then = com.nordedex.geneious.common.b.b.a();
                Set<Character> alphabet = new LinkedHashSet<Character>();
                for (State state : Nucleotides.getStates()) {
                    if (!state.isGap()) {
                        char c = state.getCode().charAt(0);
                        alphabet.add(Character.toLowerCase(c));
                        alphabet.add(Character.toUpperCase(c));
                    }
                }

                for (Character c1 : alphabet) {
                    for (Character c2 : alphabet) {
                        for (Character c3 : alphabet) {
                            String key = "" + c1 + c2 + c3;
                            String value = SequenceUtilities.asTranslation(key, GeneticCode.UNIVERSAL, false).toString();
                            TRANSLATION_CACHE.put(key, value);
                        }
                    }
                }
                com.nordedex.geneious.common.b.b.a(then, 0L, "Build translations");
            }
        }
    }

    /**
     * Translates whole codons only, so a trailing partial codon is dropped: 10 nt give 3 residues.
     * When a codon list is given, each codon is recorded alongside its residue.
     */
    private static String translateSequence(CharSequence interval, CodonIndexList codonIndexList) {
        StringBuilder value = new StringBuilder();
        String string = interval.toString();
        for (int index = 0; index < interval.length() - 2; index += 3) {
            String sub = string.substring(index, index + 3);
            if (codonIndexList != null) {
                codonIndexList.addCodon(sub);
            }
            value.append(translateCodon(sub));
        }

        return value.toString();
    }

    /**
     * Throws for any triplet outside the cache, such as one containing a gap.
     */
    private static String translateCodon(CharSequence sub) {
        String s = TRANSLATION_CACHE.get(sub.toString());
        if (s == null) {
            throw new IllegalArgumentException("Invalid nucleotide triplet '" + sub.toString() + "'");
        }
        return s;
    }

    // each value is the amino acid state index plus 1 (0 for other characters)
    // so that each character packs into 5 bits
    static int[] AMINO_ACID_INDEXES = new int[128];

    static {
        for(int j = 0; j < AMINO_ACID_INDEXES.length; j++) {
            AminoAcidState state = AminoAcids.getState((char) j);
            AMINO_ACID_INDEXES[j] = state != null && state.getIndex() < 200 ? state.getIndex() + 1 : 0;
            // Any index that would not fit in 5 bits stops class loading with an exception.
            if(AMINO_ACID_INDEXES[j] >= 32) {
                throw new UnsupportedOperationException(AMINO_ACID_INDEXES[j] + " is too high");
            }
        }
    }

    private static final Map<String, String> TRANSLATION_CACHE = new HashMap<String, String>();
    /**
     * False comes first, so the forward strand and the heavy chain are tried first and win ties.
     */
    private static boolean[] BOOLEAN_VALUES = new boolean[]{false, true};
}
