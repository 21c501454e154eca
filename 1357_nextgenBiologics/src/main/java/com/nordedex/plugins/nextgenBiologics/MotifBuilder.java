/*
 * Builds, and caches, the per-chain framework motifs and region aligners from a list of nucleotide
 * reference documents. BuildOptions captures the settings and document revisions, and its build
 * method returns the cached MotifBuilder when options are equal or constructs a new one otherwise.
 * The constructor first assigns a chain to every usable sequence, using its annotations or the
 * document name and splitting heavy-plus-light sequences in two. It then creates FR1–FR4 segment
 * motifs per chain and feeds every annotation to both the motifs and the region aligners. Finally
 * it builds each motif and runs each aligner, keeping only chains that actually had sequences.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.Counter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.BooleanHolder;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
* Build motifs by processing suitable sequences as instructed by a list of SegmentInfo's.
* The most recently built instance is cached for equal build options.
*/
public class MotifBuilder {
    /**
     * Qualifier names looked up on annotations: a V region carrying either one gets a reduced
     * weight, and annotations carrying either one can be left out of the aligners.
     */
    public static final String PSEUDO_QUALIFIER = "pseudo";
    public static final String ORF_QUALIFIER = "orf";

    /**
     * Appended to a chain's nice name and searched for in a document name; this lets a whole
     * database declare its chain when its annotations do not.
     */
    private static final String CHAIN_SUFFIX = "-Chain";

    /**
     * Immutable snapshot of every setting that changes the built motifs, used as the cache key so
     * that builds with equal settings share one MotifBuilder.
     */
    public static class BuildOptions {
        private final boolean cdrFromDatabase;
        private final boolean databaseCreationMode;
        private final int mutationsPerMotif;
        private final NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour;
        private final double pseudoGeneWeight;
        private final boolean ignorePseudoGenes;
        private final boolean ignoreOrfGenes;
        private final boolean truncateVGenes;
        private final int vWordSize;
        private final int jWordSize;
        private final int dWordSize;
        private final int cWordSize;
        private final int vMaximumMismatches;
        private final int jMaximumMismatches;
        private final int dMaximumMismatches;
        private final int cMaximumMismatches;
        private final int vRegionTrim;
        private final boolean findCGenes;
        private final boolean truncateVAndJOutsideCdr3;
        private final GeneticCode geneticCode;
        private final List<UrnWithRevisionNumber> urnsWithRevision;
        private final boolean proteinQuery;
        /**
         * Only used to read sequences during a build. It is left out of equals and hashCode; the
         * URN list with revision numbers takes part in comparison instead.
         */
        private List<AnnotatedPluginDocument> documents;

        public BuildOptions(List<AnnotatedPluginDocument> documents, NextgenBiologicsAnnotatorOptions options, boolean proteinQuery) {
            this.documents = documents;
            // Because revision numbers are part of the key, editing any input document makes the
            // options unequal and forces a rebuild.
            this.urnsWithRevision = documents.stream().map(AnnotatedPluginDocument::getUrnWithInternalPluginDocumentRevisionNumber).collect(Collectors.toList());
            this.cdrFromDatabase = options.isReannotationRequested();
            this.databaseCreationMode = options.isDatabaseCreationMode();
            this.mutationsPerMotif = options.getMutationsPerMotif();
            this.noGeneNameBehaviour = options.getNoGeneNameBehaviour();
            this.pseudoGeneWeight = options.getDatabasePseudoGeneWeight();
            this.ignorePseudoGenes = options.isExcludePseudoGenes();
            this.ignoreOrfGenes = options.isExcludeOrfGenes();
            this.truncateVGenes = options.isTruncateVGenes();
            this.vWordSize = options.getVGeneWordSize();
            this.jWordSize = options.getJGeneWordSize();
            this.dWordSize = options.getDGeneWordSize();
            this.cWordSize = options.getCGeneWordSize();
            this.vMaximumMismatches = options.getVGeneMaxMismatches();
            this.jMaximumMismatches = options.getJGeneMaxMismatches();
            this.dMaximumMismatches = options.getDGeneMaxMismatches();
            this.cMaximumMismatches = options.getCGeneMaxMismatches();
            this.truncateVAndJOutsideCdr3 = options.isTruncateVJMismatchesOutsideCDR3();
            this.findCGenes = options.isSummaryScoringEnabled();
            this.geneticCode = options.getDatabaseGeneticCode();
            this.vRegionTrim = options.getMaxVGap();
            this.proteinQuery = proteinQuery;
        }

        /**
         * Not atomic: lookup and store are separately synchronized, so two threads with equal
         * options can both miss the cache and each build an instance, with the later store
         * replacing the earlier one.
         */
        public MotifBuilder build(ProgressListener listener) throws DocumentOperationException {
            MotifBuilder existingBuilder = MotifBuilder.lookupCache(this);
            if(existingBuilder != null) {
                return existingBuilder;
            }

            MotifBuilder newBuilder = new MotifBuilder(this, listener);

            MotifBuilder.storeCache(this, newBuilder);

            return newBuilder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BuildOptions that = (BuildOptions) o;
            // geneticCode is compared by reference, so two options are equal only when they hold
            // the same GeneticCode instance.
            return cdrFromDatabase == that.cdrFromDatabase &&
                    databaseCreationMode == that.databaseCreationMode &&
                    proteinQuery == that.proteinQuery &&
                    geneticCode == that.geneticCode &&
                    mutationsPerMotif == that.mutationsPerMotif &&
                    Double.compare(that.pseudoGeneWeight, pseudoGeneWeight) == 0 &&
                    ignorePseudoGenes == that.ignorePseudoGenes &&
                    ignoreOrfGenes == that.ignoreOrfGenes &&
                    truncateVGenes == that.truncateVGenes &&
                    vWordSize == that.vWordSize &&
                    jWordSize == that.jWordSize &&
                    dWordSize == that.dWordSize &&
                    cWordSize == that.cWordSize &&
                    vMaximumMismatches == that.vMaximumMismatches &&
                    jMaximumMismatches == that.jMaximumMismatches &&
                    dMaximumMismatches == that.dMaximumMismatches &&
                    cMaximumMismatches == that.cMaximumMismatches &&
                    findCGenes == that.findCGenes &&
                    truncateVAndJOutsideCdr3 == that.truncateVAndJOutsideCdr3 &&
                    vRegionTrim == that.vRegionTrim &&
                    noGeneNameBehaviour == that.noGeneNameBehaviour &&
                    Objects.equals(urnsWithRevision, that.urnsWithRevision);
        }

        @Override
        public int hashCode() {
            // Hashes every field equals compares except geneticCode. Equal objects therefore still
            // get equal hashes, and differing genetic codes only collide.
            return Objects.hash(cdrFromDatabase,
                    databaseCreationMode,
                    proteinQuery,
                    mutationsPerMotif,
                    noGeneNameBehaviour,
                    pseudoGeneWeight,
                    ignorePseudoGenes,
                    ignoreOrfGenes,
                    truncateVGenes,
                    vWordSize,
                    jWordSize,
                    dWordSize,
                    cWordSize,
                    vMaximumMismatches,
                    jMaximumMismatches,
                    dMaximumMismatches,
                    cMaximumMismatches,
                    findCGenes,
                    urnsWithRevision,
                    vRegionTrim,
                    truncateVAndJOutsideCdr3);
        }

        @Override
        public String toString() {
            // Printed in the cache log lines, where the old and new options are shown side by side
            // on a cache change.
            return "DatabaseOptions{" +
                    "useCdrAnnotationsFromDatabase=" + cdrFromDatabase +
                    ", isDatabaseCreationMode=" + databaseCreationMode +
                    ", isProteinQuerySequences=" + proteinQuery +
                    ", mutationsPerMotif=" + mutationsPerMotif +
                    ", noGeneNameBehaviour=" + noGeneNameBehaviour +
                    ", databasePseudoGeneWeight=" + pseudoGeneWeight +
                    ", ignorePseudoGenesForGeneAnnotation=" + ignorePseudoGenes +
                    ", ignoreOrfGenesForGeneAnnotation=" + ignoreOrfGenes +
                    ", truncateVGenes=" + truncateVGenes +
                    ", vWordSize=" + vWordSize +
                    ", jWordSize=" + jWordSize +
                    ", dWordSize=" + dWordSize +
                    ", cWordSize=" + cWordSize +
                    ", vMaximumMismatches=" + vMaximumMismatches +
                    ", jMaximumMismatches=" + jMaximumMismatches +
                    ", dMaximumMismatches=" + dMaximumMismatches +
                    ", cMaximumMismatches=" + cMaximumMismatches +
                    ", findCGenes=" + findCGenes +
                    ", truncateVAndJMismatchesOutsideCDR3=" + truncateVAndJOutsideCdr3 +
                    ", urnWithRevisionNumbers=" + urnsWithRevision +
                    '}';
        }
    }

    /**
     * Single-entry cache: at most one options/builder pair is held, and each store replaces it.
     */
    private static BuildOptions cachedOptions = null;
    /**
     * Soft reference, so the garbage collector may drop a large builder under memory pressure;
     * cachedOptions can then still match while get() returns null.
     */
    private static SoftReference<MotifBuilder> cachedBuilder = null;

    // Returns the cached builder if it was built with equal options and is still held
    private static synchronized MotifBuilder lookupCache(BuildOptions options) {
        if (options.equals(cachedOptions)) {
            if (cachedBuilder != null) {
                final MotifBuilder motifBuilder = cachedBuilder.get();
                if (motifBuilder != null) {
                    GeneralUtilities.println("* Cache hit");
                    return motifBuilder;
                }
                // The builder was reclaimed even though the options match; returning null makes
                // build() construct and store a fresh instance.
                GeneralUtilities.println("* Cache lost");
            }
        } else if (cachedOptions != null) {
            GeneralUtilities.println("* Cache change");
            GeneralUtilities.println("Old:" + cachedOptions);
            GeneralUtilities.println("New:" + options);
        }
        return null;
    }

    /**
     * Overwrites any earlier entry, so switching between two sets of options rebuilds every time.
     */
    private static synchronized void storeCache(BuildOptions options, MotifBuilder motifBuilder) {
        cachedOptions = options;
        cachedBuilder = new SoftReference<>(motifBuilder);
        GeneralUtilities.println("Set:" + options);
    }

    /**
     * Insertion-ordered, so iteration follows chainsChecked (Heavy, then Light). chainsWithMotifs
     * and the progress steps in populateMotifs inherit this order.
     */
    private Map<BiologicsChain, List<AminoAcidScores.SegmentInfo>> motifsByChain = new LinkedHashMap<>();

    /**
     * Per-chain matchers for V, J and optionally D and C regions; translateRegion and
     * getRegionMatchers(true) read this list.
     */
    private List<ChainAnnotationAligner> regionMatchers;
    /**
     * V and J matchers with no chain, built from the same annotations for use before a query's
     * chain is known.
     */
    private List<ChainAnnotationAligner> unchainedMatchers;
    /**
     * Filled at the end of the constructor with the chains whose motif lists were not cleared for
     * lack of sequences.
     */
    private List<BiologicsChain> chainsWithMotifs = new ArrayList<>();
    /**
     * Filled lazily in populateMotifs, one entry per chain that had at least one sequence with a
     * motif list.
     */
    private Map<BiologicsChain, ImgtNumbering> chainMotifs = new HashMap<>();

    /**
     * Set when any annotation passed to the aligners is recognised as a style annotation;
     * usesImgtStyle depends on it.
     */
    private boolean imgtAnnotated = false;

    /**
     * True when a TRA, TRB, TRG or TRD gene name was seen while chains were being identified.
     */
    private final boolean tcrPresent;

    /**
     * Order matters here: sequences are extracted first because the TCR flag they set is passed
     * into every motif, and the matchers must exist before populateMotifs sends annotations to
     * them and runs them.
     */
    public MotifBuilder(BuildOptions buildOptions, ProgressListener listener) throws DocumentOperationException {
        List<BiologicsChain> chainsChecked = new ArrayList<>(Arrays.asList(BiologicsChain.Heavy, BiologicsChain.Light));

        // useAlphaBeta always returns false, so only Heavy and Light get motif lists, and T-cell
        // receptor sequences are folded into those two chains by matchesChain.
        if (useAlphaBeta()) {
            chainsChecked.addAll(Arrays.asList(BiologicsChain.Alpha, BiologicsChain.Beta, BiologicsChain.Gamma, BiologicsChain.Delta));
        }

        SequenceLookup sequenceLookup = SequenceLookup.forGeneticCode(buildOptions.geneticCode);
        // Two subtasks with relative weights 1 and 9: sequence extraction takes the first, and
        // populateMotifs runs inside the second after beginNextSubtask.
        CompositeProgressListener extractMotifSequencesLoop = new CompositeProgressListener(listener, 1, 9);
        BooleanHolder hasTcr = new BooleanHolder(false);
        List<ChainSequence> motifSequences = extractChainSequences(buildOptions.documents, extractMotifSequencesLoop, hasTcr);
        extractMotifSequencesLoop.beginNextSubtask();

        // Must be read before the motif loop below, because every SegmentInfo is constructed with
        // this flag.
        tcrPresent   = hasTcr.get();
        for (BiologicsChain chain : chainsChecked) {
            motifsByChain.put(chain, buildMotifs(sequenceLookup, buildOptions.cdrFromDatabase, chain, buildOptions.databaseCreationMode, tcrPresent));
        }

        regionMatchers = buildChainedMatchers(buildOptions);
        unchainedMatchers = buildUnchainedMatchers(buildOptions);
        List<ChainAnnotationAligner> allMatchers = Stream.concat(regionMatchers.stream(), unchainedMatchers.stream()).collect(Collectors.toList());

        try {
            populateMotifs(motifsByChain, allMatchers, extractMotifSequencesLoop, motifSequences,
                           buildOptions.mutationsPerMotif, buildOptions.noGeneNameBehaviour,
                           buildOptions.pseudoGeneWeight, buildOptions.ignorePseudoGenes,
                           buildOptions.ignoreOrfGenes, buildOptions.truncateVGenes);
        } catch (IOException e) {
            // Aligner I/O failures surface as a DocumentOperationException, the only checked
            // exception this constructor declares.
            throw new DocumentOperationException(e);
        }

        // Chains that had no database sequences had their motif lists emptied in populateMotifs,
        // so they are left out here.
        for (Map.Entry<BiologicsChain, List<AminoAcidScores.SegmentInfo>> entry : motifsByChain.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                chainsWithMotifs.add(entry.getKey());
            }
        }
    }


    /**
     * Uses the first chained matcher whose chain and region name both match. Returns null when no
     * such matcher exists, such as a C-REGION request when C genes were not enabled, or a D-REGION
     * request for a chain without a D segment. Unchained matchers are never searched.
     */
    public String translateRegion(String cdrNucleotides, BiologicsChain chain, String region, String seqDescription) {
        for (ChainAnnotationAligner aligner : regionMatchers) {
            boolean right = aligner.getChain() == chain && aligner.getRegionName().equals(region);
            if (right) {
                String aminoAcidVRegion = aligner.findSequenceContaining(cdrNucleotides, seqDescription);
                return aminoAcidVRegion;
            }
        }

        return null;
    }

    public List<BiologicsChain> getChains() {
        return chainsWithMotifs;
    }

    /* Matchers for each region of the heavy and light chains */
    private List<ChainAnnotationAligner> buildChainedMatchers(BuildOptions buildOptions) {
        List<ChainAnnotationAligner> matchers = new ArrayList<>();

        for (BiologicsChain chain : Arrays.asList(BiologicsChain.Heavy, BiologicsChain.Light)) {
            // Only the V matcher receives the vRegionTrim value; the J, D and C matchers are given
            // zero.
            matchers.add(new ChainAnnotationAligner("V-REGION", buildOptions.proteinQuery, buildOptions.geneticCode, buildOptions.vWordSize, buildOptions.vMaximumMismatches, chain, null, null, buildOptions.vRegionTrim, buildOptions.truncateVAndJOutsideCdr3, AminoAcidScores.defaultScores()));


            matchers.add(new ChainAnnotationAligner("J-REGION", buildOptions.proteinQuery, buildOptions.geneticCode, buildOptions.jWordSize, buildOptions.jMaximumMismatches, chain, null, null, 0, buildOptions.truncateVAndJOutsideCdr3, AminoAcidScores.defaultScores()));

            if (chain.hasDSegment()) {
                // The D matcher is told the names of its flanking regions, V-REGION before and
                // J-REGION after.
                matchers.add(new ChainAnnotationAligner("D-REGION", buildOptions.proteinQuery, buildOptions.geneticCode, buildOptions.dWordSize, buildOptions.dMaximumMismatches, chain, "V-REGION", "J-REGION", 0, buildOptions.truncateVAndJOutsideCdr3, AminoAcidScores.defaultScores()));
            }

            if (buildOptions.findCGenes) {
                // With C genes enabled, a chain that has a D segment gets four matchers; without C
                // genes it gets three.
                matchers.add(new ChainAnnotationAligner("C-REGION", buildOptions.proteinQuery, buildOptions.geneticCode, buildOptions.cWordSize, buildOptions.cMaximumMismatches, chain, null, null, 0, buildOptions.truncateVAndJOutsideCdr3, AminoAcidScores.defaultScores()));
            }
        }

        return matchers;
    }

    public List<ChainAnnotationAligner> getUnchainedMatchers() {
        return unchainedMatchers;
    }


    /* Matchers used before the chain is known */
    private List<ChainAnnotationAligner> buildUnchainedMatchers(BuildOptions buildOptions) {
        List<ChainAnnotationAligner> matchers = new ArrayList<>();

        // A null chain makes this matcher collect V regions from every chain's sequences.
        matchers.add(new ChainAnnotationAligner("V-REGION", buildOptions.proteinQuery, buildOptions.geneticCode, buildOptions.vWordSize, buildOptions.vMaximumMismatches, null, null, null, buildOptions.vRegionTrim, buildOptions.truncateVAndJOutsideCdr3, AminoAcidScores.defaultScores()));

        matchers.add(new ChainAnnotationAligner("J-REGION", buildOptions.proteinQuery, buildOptions.geneticCode, buildOptions.jWordSize, buildOptions.jMaximumMismatches, null, null, null, 0, buildOptions.truncateVAndJOutsideCdr3, AminoAcidScores.defaultScores()));

        return matchers;
    }

    public Map<BiologicsChain, List<AminoAcidScores.SegmentInfo>> getMotifsByChain() {
        return motifsByChain;
    }

    public List<ChainAnnotationAligner> getRegionMatchers(boolean chained) {
        // Passing false yields an empty list, not the unchained matchers; those are reached
        // through getUnchainedMatchers.
        return chained ? regionMatchers : Collections.<ChainAnnotationAligner>emptyList();
    }

    /* Framework segment motifs FR1 to FR4 for one chain */
    private List<AminoAcidScores.SegmentInfo> buildMotifs(SequenceLookup sequenceLookup, boolean cdrFromDatabase, BiologicsChain chain, boolean databaseCreationMode, boolean tcrPresent) {
        List<AminoAcidScores.SegmentInfo> motifs = new ArrayList<>();
        // Segments are numbered 1 to 4 in the order they are added below.
        int segmentNumber = 1;
        int minimumMotifLength = 5;
        int MINIMUM_MOTIFS_IN_NUCLEOTIDES = 10;
        int motifQuantileInNucleotides = 5;
        int motifQuantileInAminoAcids = 5;

        // FR1 has no preceding region and is followed by CDR1; each later framework sits between
        // two CDRs, and FR4 follows CDR3 with nothing after it.
        motifs.add(new AminoAcidScores.SegmentInfo(segmentNumber++, tcrPresent, sequenceLookup, minimumMotifLength, 0, 0, MINIMUM_MOTIFS_IN_NUCLEOTIDES, motifQuantileInNucleotides, motifQuantileInAminoAcids, "FR", "FR1", false, true, null, null, "CDR", "CDR1", cdrFromDatabase, chain, databaseCreationMode));
        motifs.add(new AminoAcidScores.SegmentInfo(segmentNumber++, tcrPresent, sequenceLookup, 12, 6, 6, MINIMUM_MOTIFS_IN_NUCLEOTIDES, motifQuantileInNucleotides, motifQuantileInAminoAcids, "FR", "FR2", false, true, "CDR", "CDR1", "CDR", "CDR2", cdrFromDatabase, chain, databaseCreationMode));
        motifs.add(new AminoAcidScores.SegmentInfo(segmentNumber++, tcrPresent, sequenceLookup, 11, 3, 3, 6, 0, 0, "FR", "FR3", false, true, "CDR", "CDR2", "CDR", "CDR3", cdrFromDatabase, chain, databaseCreationMode));
        motifs.add(new AminoAcidScores.SegmentInfo(segmentNumber++, tcrPresent, sequenceLookup, minimumMotifLength, 0, 0, 5, 0, 0, "FR", "FR4", false, true, "CDR", "CDR3", null, null, cdrFromDatabase, chain, databaseCreationMode));

        return motifs;
    }

    /**
     * Pairs a database sequence, or an extracted part of one, with the chain it was assigned
     * during extraction.
     */
    private static class ChainSequence {
        SequenceDocument document;
        BiologicsChain chain;

        public ChainSequence(SequenceDocument document, BiologicsChain chain) {
            this.document = document;
            this.chain = chain;
        }
    }

    /* Get the numbering motifs built using the annotations in the database */
    public ImgtNumbering getMotifs(BiologicsChain chain) {
        // Returns null for a chain that had no sequences, or before populateMotifs has run.
        return chainMotifs.get(chain);
    }

    public Counter<String> getSegmentNames(BiologicsChain chain) {
        ImgtNumbering numbering = getMotifs(chain);
        // Null when no numbering exists for the chain, matching getMotifs.
        return numbering != null ? numbering.getAnnotatedNames() : null;
    }

    /* Get the sequences and chains from documents + VDJ/VJ annotations */
    private List<ChainSequence> extractChainSequences(List<AnnotatedPluginDocument> nucleotideDbDocs, ProgressListener listener, BooleanHolder tcrPresent) throws DocumentOperationException {
        List<ChainSequence> motifSequences = new ArrayList<>();

        // Total across all documents; it is used as the denominator for each document's
        // per-sequence progress.
        long countsTotal = SequenceUtilities.getNumberOfSequences(nucleotideDbDocs, SequenceDocument.Alphabet.NUCLEOTIDE);
        CompositeProgressListener perDocProgress = new CompositeProgressListener(listener, nucleotideDbDocs.size());
        for(AnnotatedPluginDocument apd: nucleotideDbDocs) {
            perDocProgress.beginSubtask();

            // Reading the sequences takes the first subtask (weight 1); the loop over them takes
            // the second (weight 9).
            CompositeProgressListener getSequencesProgress = new CompositeProgressListener(perDocProgress, 1, 9);
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(apd), SequenceDocument.Alphabet.NUCLEOTIDE, getSequencesProgress);
            getSequencesProgress.beginNextSubtask();

            for(int i = 0; i < sequences.size(); i++) {
                if (getSequencesProgress.setProgress(i, countsTotal)) {
                    throw new DocumentOperationException.Canceled();
                }

                SequenceDocument sequence = sequences.get(i);
                // Sequences skipped here never reach any chain, so a database made only of such
                // sequences later fails with "Did not find any database sequences".
                if (NextgenBiologicsAnnotator.shouldSkipSequence(sequence)) {
                    continue;
                }

                List<SequenceDocument> sequencesInChain = Collections.singletonList(sequence);

                // A sequence annotated as both heavy and light is split using its VJ and VDJ
                // annotations, and each part is identified as a chain separately.
                if (isHeavyAndLight(sequence)) {
                    SequenceAnnotation vjAnnotation = findChainAnnotation(sequence, true);
                    SequenceAnnotation vdjAnnotation = findChainAnnotation(sequence, false);
                    if(vjAnnotation == null || vdjAnnotation == null) {
                        throw new DocumentOperationException("<html>Database sequence " + sequence.getName() +
                                " appears to be both heavy and light chain but needs both a "
                                + "VDJ-REGION" + " and " + "VJ-REGION" + " annotation to define the exact regions<br><br>" +
                                CUSTOM_DB_HELP + "</html>");
                    }

                    SequenceDocument vj = SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(vjAnnotation.getIntervals()));
                    SequenceDocument vdj = SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(vdjAnnotation.getIntervals()));
                    // The VJ part is added before the VDJ part.
                    sequencesInChain = Arrays.asList(vj, vdj);
                }

                // The document-name fallback does not depend on the sequence and is recomputed for
                // each part; when several chain names appear in the document name, the last chain
                // in singleChains order wins.
                for (SequenceDocument s : sequencesInChain) {
                    BiologicsChain fileNameChain = null;
                    for (BiologicsChain chain : BiologicsChain.singleChains()) {
                        if (apd.getName().contains(chain.getNiceName() + CHAIN_SUFFIX)) {
                            fileNameChain = chain;
                        }
                    }

                    // Annotations take precedence; the document-name chain is used only when no
                    // annotation identifies a chain. This call can also set the TCR flag.
                    BiologicsChain chain = identifyChain(s, fileNameChain, tcrPresent);

                    motifSequences.add(new ChainSequence(s, chain));
                }
            }
        }

        return motifSequences;
    }

    /**
     * Two phases. First, each sequence's annotations are fed to its chain's segment motifs and to
     * every aligner, and IMGT framework sets are counted. Second, every remaining motif is built
     * and every aligner is run. The second phase relies on all annotations having been collected
     * in the first.
     */
    private void populateMotifs(Map<BiologicsChain, List<AminoAcidScores.SegmentInfo>> motifsByChain, List<ChainAnnotationAligner> alignerList, ProgressListener listener, List<ChainSequence> motifSequences, int mutationsPerMotif, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, double pseudoGeneWeight, boolean ignorePseudoGenes, boolean ignoreOrfGenes, boolean truncateV) throws DocumentOperationException, IOException {

        long startMS = com.nordedex.geneious.common.timing.TimingUtilities.start();

        CompositeProgressListener sequencesProgress = new CompositeProgressListener(listener, 1, 9);

        // Avoid processing chains not used in the database
        Counter<BiologicsChain> usedChains = new Counter<>();
        // Inner split of the first phase, again weighted 1 to 9; only its first part is advanced
        // by the loop below.
        CompositeProgressListener searchMotifsProgress = new CompositeProgressListener(sequencesProgress, 1, 9);
        for (int i = 0; i < motifSequences.size(); i++) {
            ChainSequence chainSequence = motifSequences.get(i);
            if (searchMotifsProgress.setProgress(i, motifSequences.size())) {
                throw new DocumentOperationException.Canceled();
            }

            SequenceDocument s = chainSequence.document;
            BiologicsChain chain = chainSequence.chain;

            // Upper-case DNA in both directions
            String sequenceString = s.getSequenceString().toUpperCase().replace('U', 'T');
            // The reverse complement is computed once per sequence so that every motif can scan
            // both strands; for example, "acgu" becomes "ACGT", whose reverse complement is also
            // "ACGT".
            String reverseComplement = SequenceUtilities.reverseComplement(sequenceString).toString();

            // Counted even when the chain has no motif list, but only chains that are keys of
            // motifsByChain are summed afterwards.
            usedChains.add(chain);

            // One weight per sequence, applied to every annotation of that sequence.
            double weight = getPseudoWeight(s, pseudoGeneWeight);

            List<AminoAcidScores.SegmentInfo> motifs = motifsByChain.get(chain);
            if (motifs != null) {
                // Created on first use, so chainMotifs only gains chains that actually had
                // sequences.
                ImgtNumbering chainMotif = chainMotifs.computeIfAbsent(chain, c -> new ImgtNumbering());

                boolean includesPseudoOrOrf = false;
                for (SequenceAnnotation a : s.getSequenceAnnotations()) {
                    String styleQualifier = a.getQualifierValue("Style");
                    // Any non-empty Style qualifier other than IMGT aborts the whole build;
                    // annotations with an empty Style qualifier are accepted.
                    if (styleQualifier.length() > 0 && !styleQualifier.equals("IMGT")) {
                        throw new DocumentOperationException("Database must be IMGT style annotations, but it is " + styleQualifier);
                    }

                    for (AminoAcidScores.SegmentInfo motif : motifs) {
                        // Motifs see every annotation, including pseudo and ORF ones, because this
                        // step comes before the exclusion check below.
                        motif.applyAnnotation(a, sequenceString, reverseComplement, weight);
                    }

                    if (isPseudo(a) || isOrf(a)) {
                        includesPseudoOrOrf = true;
                    }

                    // Excluded pseudo and ORF annotations still mark the sequence as containing
                    // one and still feed the motifs; they are skipped only for the aligners and
                    // the IMGT-style flag.
                    if ((isPseudo(a) && ignorePseudoGenes) || (isOrf(a) && ignoreOrfGenes)) {
                        continue;
                    }

                    // Populate blast databases
                    for (ChainAnnotationAligner aligner : alignerList) {
                        aligner.processAnnotation(sequenceString, s.getName(), a, noGeneNameBehaviour, truncateV, chain, s);
                    }

                    if (ChainAnnotationAligner.isStyleAnnotation(a)) {
                        imgtAnnotated = true;
                    }
                }

                // Called once per sequence after all its annotations, with the pseudo/ORF flag
                // gathered over all of them.
                chainMotif.countFrameworkSets(s, includesPseudoOrOrf);
            }
        }

        int count = 0;
        int sequenceLength = 0;
        // Chains with no sequences have their motif lists cleared, so the build loop skips them
        // and the constructor leaves them out of chainsWithMotifs.
        for (Map.Entry<BiologicsChain, List<AminoAcidScores.SegmentInfo>> entry : motifsByChain.entrySet()) {
            int chainCount = usedChains.count(entry.getKey());
            count += chainCount;
            if (chainCount == 0) {
                entry.getValue().clear();
            }
            // Adds the number of motifs left for the chain; the total sizes the progress steps
            // below.
            sequenceLength += entry.getValue().size();
        }

        // Raised when no sequence was assigned to a chain present in motifsByChain, including an
        // empty document list.
        if (count == 0) {
            throw new DocumentOperationException("Did not find any database sequences");
        }

        sequencesProgress.beginNextSubtask();
        // One equal progress step per remaining motif plus one per aligner, such as 8 motifs and 6
        // aligners giving 14 steps.
        CompositeProgressListener arrayProgress = new CompositeProgressListener(sequencesProgress, sequenceLength + alignerList.size());
        for (List<AminoAcidScores.SegmentInfo> motifs : motifsByChain.values()) {
            for (AminoAcidScores.SegmentInfo motif : motifs) {
                arrayProgress.beginSubtask();
                if (arrayProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Builds the motif from the annotations gathered in the first phase.
                motif.build(mutationsPerMotif, arrayProgress);
            }
        }

        for (ChainAnnotationAligner aligner : alignerList) {
            arrayProgress.beginSubtask();
            if (arrayProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Each aligner builds from the regions it collected in processAnnotation; without this
            // step translateRegion and the aligners hold nothing to search.
            aligner.runBlast(arrayProgress);
        }

        com.nordedex.geneious.common.timing.TimingUtilities.logElapsed(startMS, 0, "Build motifs");
    }


    /**
     * Returns at the first qualifier found on a V region: for example, with pseudoGeneWeight 0.5 a
     * pseudo V region gives 0.5, an ORF V region gives 0.25, and a sequence with neither gives 1.
     * Only the qualifier name is checked here, not its value.
     */
    private static double getPseudoWeight(SequenceDocument s, double pseudoGeneWeight) {
        // Sequences whose V region is marked pseudo or ORF get a reduced weight
        for (SequenceAnnotation a : s.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier q : a.getQualifiers()) {
                if (q.getName().equals(PSEUDO_QUALIFIER) && (isVRegion(a.getName()) || isVRegion(a.getType()))) {
                    return pseudoGeneWeight;
                } else if (q.getName().equals(ORF_QUALIFIER) && (isVRegion(a.getName()) || isVRegion(a.getType()))) {
                    return pseudoGeneWeight / 2;
                }
            }
        }
        return 1;
    }

    /**
     * A pseudo qualifier counts unless its value is exactly "false"; an empty value still counts
     * as pseudo.
     */
    static boolean isPseudo(SequenceAnnotation a) {
        for (SequenceAnnotationQualifier q : a.getQualifiers()) {
            if (q.getName().equals(PSEUDO_QUALIFIER) && !q.getValue().equals("false")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isPseudo, applied to the orf qualifier.
     */
    static boolean isOrf(SequenceAnnotation a) {
        for (SequenceAnnotationQualifier q : a.getQualifiers()) {
            if (q.getName().equals(ORF_QUALIFIER) && !q.getValue().equals("false")) {
                return true;
            }
        }
        return false;
    }

    private boolean isHeavyAndLight(SequenceDocument s) throws DocumentOperationException {
        // Passes a null holder, so this check never sets the TCR flag.
        return matchesChain(s, BiologicsChain.Heavy, null) && matchesChain(s, BiologicsChain.Light, null);
    }

    public boolean hasTcrRegions() {
        return tcrPresent;
    }

    /* The VJ (light) or VDJ (heavy) annotation of a sequence, if any */
    private static SequenceAnnotation findChainAnnotation(SequenceDocument s, boolean lightChain) {
        for (SequenceAnnotation a : s.getSequenceAnnotations()) {
            String name = a.getName().toLowerCase();
            if (!lightChain && (name.contains(VDJ_ANNOTATION) || name.contains("VDJ-REGION".toLowerCase()))) {
                return a;
            }
            if (lightChain && (name.contains(VJ_ANNOTATION) || name.contains("VJ-REGION".toLowerCase()))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Used only to build the help text below.
     */
    private static final String HEAVY_CHAIN_NAME = BiologicsChain.Heavy.getNiceName() + CHAIN_SUFFIX;
    private static final String LIGHT_CHAIN_NAME = BiologicsChain.Light.getNiceName() + CHAIN_SUFFIX;
    private static final String VDJ_ANNOTATION = "v-d-j-region";
    private static final String VJ_ANNOTATION = "v-j-region";
    private static final String CUSTOM_SEQUENCES_URL = "https://support.example/hc/en-us/articles/360003041672-Can-I-use-custom-reference-sequences-";
    /**
     * HTML fragment placed inside the error messages thrown during chain identification and
     * extraction, which is why it uses br and anchor markup.
     */
    static final String CUSTOM_DB_HELP = "Each database sequence must be identifiable as either a heavy or light chain sequence."
            + "<br><br>Each sequence may contain an annotation named v-d-j-region or VDJ-REGION (for heavy chain) or v-j-region or VJ-REGION (for light chain). This annotation is only used to identify which chain the sequence is from."
            + "<br><br>Or each sequence may contain an annotation named D-REGION (for heavy chain) or a V-REGION or J-REGION or C-REGION annotation with a gene name property starting with IGH (for heavy chain) or IGL or IGK (for light chain)."
            + "<br><br>If no annotation is present, then the database name must contain " + HEAVY_CHAIN_NAME + " or " + LIGHT_CHAIN_NAME + " to identify the chain of all sequences in that database."
            + "<br><br>Note that multiple databases may be simultaneously used, each of which may be from a different chain. For more information see <a href=\""
            + CUSTOM_SEQUENCES_URL + "\">Custom Reference Sequences</a>";

    /**
     * Checks every single chain against the annotations. Two matches raise an error; no match
     * falls back to the document-name chain, and when that is also null an error is raised.
     */
    static BiologicsChain identifyChain(SequenceDocument s, BiologicsChain fileNameChain, BooleanHolder hasTcr) throws DocumentOperationException {
        BiologicsChain matchingChain = null;
        for (BiologicsChain chain : BiologicsChain.singleChains()) {
            if (matchesChain(s, chain, hasTcr)) {
                if (matchingChain == null) {
                    matchingChain = chain;
                } else {
                    throw new DocumentOperationException("<html>The database you chose to use has not been correctly annotated. Database sequence " + s.getName() + " appears to be both " + matchingChain + " and " + chain + " chain<br><br>" + CUSTOM_DB_HELP + "</html>");
                }
            }
        }
        if (matchingChain != null) {
            return matchingChain;
        } else if (fileNameChain != null) {
            return fileNameChain;
        }
        throw new DocumentOperationException("<html>The database you chose to use has not been correctly annotated. Database sequence " + s.getName() + " can't be identified as light or heavy chain.<br><br>" + CUSTOM_DB_HELP + "</html>");
    }

    /**
     * Constant false: T-cell receptor chains are never treated as chains of their own.
     */
    private static boolean useAlphaBeta() {
        return false;
    }

    // Decides from the annotations whether a sequence belongs to the given chain
    private static boolean matchesChain(SequenceDocument s, BiologicsChain chain, BooleanHolder hasTcr) throws DocumentOperationException {
        // Returns true at the first annotation that decides for this chain, so the TCR flag only
        // reflects annotations examined before that return.
        for (SequenceAnnotation a : s.getSequenceAnnotations()) {
            String name = a.getName().toLowerCase();
            String type = a.getType().toLowerCase();

            // A VDJ annotation name marks a sequence as heavy and a VJ name as light, with no gene
            // name needed.
            if (chain == BiologicsChain.Heavy && (name.contains(VDJ_ANNOTATION) || name.contains("VDJ-REGION".toLowerCase()))) {
                return true;
            }

            if (chain == BiologicsChain.Light && (name.contains(VJ_ANNOTATION) || name.contains("VJ-REGION".toLowerCase()))) {
                return true;
            }

            boolean isVRegion = isVRegion(name) || isVRegion(type);
            boolean isDRegion = isDRegion(name) || isDRegion(type);
            boolean isJRegion = isJRegion(name) || isJRegion(type);
            boolean isCRegion = isCRegion(name) || isCRegion(type);
            if (isVRegion || isDRegion || isJRegion || isCRegion) {
                // The GeneRegion qualifier takes priority; the aligner's gene-name resolution is
                // used only when that qualifier is empty, and it may return null, which skips the
                // annotation.
                String geneName = a.getQualifierValue("GeneRegion");
                if (geneName.isEmpty()) {
                    geneName = ChainAnnotationAligner.resolveGeneName(a, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.DontUse, false);
                }
                if (geneName != null) {
                    boolean alpha = geneName.toUpperCase().startsWith("TRA");
                    boolean beta = geneName.toUpperCase().startsWith("TRB");
                    boolean gamma = geneName.toUpperCase().startsWith("TRG");
                    boolean delta = geneName.toUpperCase().startsWith("TRD");
                    boolean heavy = geneName.toUpperCase().startsWith("IGH");
                    boolean ll = geneName.toUpperCase().startsWith("IGL");
                    boolean lk = geneName.toUpperCase().startsWith("IGK");
                    // Records TCR genes whichever chain is being tested, but only when a holder is
                    // supplied.
                    if (hasTcr != null && (alpha || beta || gamma || delta)) {
                        hasTcr.set(true);
                    }

                    // Gene-name prefixes are compared after upper-casing: IGH means heavy, while
                    // IGL and IGK both mean light.
                    if (chain == BiologicsChain.Heavy && (heavy)) {
                        return true;
                    }
                    if (chain == BiologicsChain.Light && (ll)) {
                        return true;
                    }
                    // Kappa light chain
                    if (chain == BiologicsChain.Light && (lk)) {
                        return true;
                    }
                    if (useAlphaBeta()) {
                        if (chain == BiologicsChain.Beta && beta) {
                            return true;
                        }
                        if (chain == BiologicsChain.Delta && delta) {
                            return true;
                        }
                        if (chain == BiologicsChain.Alpha && alpha) {
                            return true;
                        }
                        if (chain == BiologicsChain.Gamma && gamma) {
                            return true;
                        }
                    } else {
                        // TCR beta and delta count as heavy, alpha and gamma as light
                        if (chain == BiologicsChain.Heavy && beta) {
                            return true;
                        }
                        if (chain == BiologicsChain.Heavy && delta) {
                            return true;
                        }
                        if (chain == BiologicsChain.Light && alpha) {
                            return true;
                        }
                        if (chain == BiologicsChain.Light && gamma) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each region test accepts a region-style name or one of two underscore forms, compared
     * without regard to case.
     */
    private static boolean isDRegion(String name) {
        return name.equalsIgnoreCase("D-REGION") || name.equalsIgnoreCase("d_segment") || name.equalsIgnoreCase("d_gene");
    }

    private static boolean isCRegion(String name) {
        return name.equalsIgnoreCase("C-REGION") || name.equalsIgnoreCase("c_segment") || name.equalsIgnoreCase("c_gene");
    }

    private static boolean isVRegion(String name) {
        return name.equalsIgnoreCase("V-REGION") || name.equalsIgnoreCase("v_segment") || name.equalsIgnoreCase("v_gene");
    }

    private static boolean isJRegion(String name) {
        return name.equalsIgnoreCase("J-REGION") || name.equalsIgnoreCase("j_segment") || name.equalsIgnoreCase("j_gene");
    }

    public boolean usesImgtStyle(AnnotationStyle style) {
        // True only for the IMGT style, and only when an IMGT-style annotation reached the
        // aligners during the build.
        return style == AnnotationStyle.IMGT && imgtAnnotated;
    }
}
