/*
 * Assembles reads de novo, optionally seeded with imported contigs, and hands contig alignments,
 * consensus sequences and leftover reads to an assembler callback. assemble loads reads into a
 * node array and the word index in the same order, so a node id is also its sequence id in the
 * index. A score-ordered queue of reads then drives a greedy loop that starts, extends, merges or
 * circularises contigs or joins scaffolds, and re-searches hits for the reads it touched. Finally
 * contigs are merged on short overlaps, polished, sorted by read count and emitted; one
 * ScaffoldAssembly carries the nodes, contigs, used-read set and statistics throughout.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.IndexSettings;
import com.nordedex.geneious.common.Holder;
import com.nordedex.geneious.common.RuntimeSettings;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.BooleanSwitch;
import com.nordedex.utilities.IntReference;
import com.nordedex.utilities.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Assembler plugin entry point: the host reads its capabilities from the getters below and then
 * calls assemble with options built by getOptions.
 */
public class FastDeNovoAssembly extends Assembler {
    public static boolean switchAlpha = false;
    public static boolean switchBeta = true;
    public static boolean switchGamma = true;
    /** Scaffolds once before the first non-paired hit is assembled */
    public static boolean scaffoldBeforeUnpairedHits = false;
    public static boolean switchEpsilon = false;
    public static boolean switchZeta = false;
    public static boolean switchEta = false;
    public static boolean switchTheta = false;
    public static boolean switchIota = true;
    public static final int DEFAULT_THRESHOLD = 30;

    /**
     * A de novo assembler, so no reference sequence is requested from the caller.
     */
    public Assembler.ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    public String getUniqueId() {
        return "Geneious.deNovo";
    }

    public String getName() {
        return "Geneious";
    }

    /**
     * Input contigs are accepted because the loading loop in assemble routes any read that carries
     * a contig to addContigReads, which imports all of its members as pre-joined nodes.
     */
    public boolean supportsInputContigs() {
        return true;
    }

    /**
     * Trim annotations are honoured here: trimmedReadSequence strips trimmed bases before
     * indexing, and correctReadBounds and emitUnusedReads work from the untrimmed documents.
     */
    public boolean handlesTrimAnnotations() {
        return true;
    }

    /**
     * emitContigs passes both an alignment document and a consensus sequence for every emitted
     * contig.
     */
    public Assembler.ContigOutputSupport getContigOutputSupport() {
        return Assembler.ContigOutputSupport.ContigsAndConsensus;
    }

    /**
     * emitUnusedReads reports every read left outside a contig, so the caller receives them.
     */
    public boolean providesUnusedReads() {
        return true;
    }

    /**
     * assemble casts its Options argument to FastAssemblyOptions, so the options passed to it must
     * come from here or be of that type.
     */
    public Options getOptions(final OperationLocationOptions _locationOptions, AssemblerInput.Properties inputProperties) {
        return new FastAssemblyOptions(false, inputProperties, _locationOptions);
    }
    
    /** When set, the consensus of every contig is verified after assembly */
    public static boolean debugConsensusCheck = false;

    private static final String BUILDING_CONTIGS_MESSAGE = "Building contigs";
    /**
     * A mismatch costs as much as five matches (-25 against +5); these scores feed the index
     * search and, with the penalty passed as a positive 25, the IndexRefiner.
     */
    static final int MATCH_SCORE = 5;
    static final int MISMATCH_SCORE = -25;
    private static final NucleotideScores NUCLEOTIDE_SCORES = new NucleotideScores(MATCH_SCORE, MISMATCH_SCORE);
    
    /**
     * Convenience entry for a plain list of sequence documents: wraps them as the read list of an
     * AssemblerInput, with an empty first list and a null third argument, and delegates to
     * assembleInput.
     */
    public static AssemblyResult assembleDocuments(FastAssemblyOptions options, List<? extends SequenceDocument> documents, ProgressListener listener) throws DocumentOperationException {
        return assembleInput(options, new AssemblerInput(Collections.emptyList(), (List)documents, (List) null), listener);
    }
    
    /**
     * Runs one assembly on a fresh instance and collects everything into an AssemblyResult through
     * an in-memory callback; the report text is read from the callback only after assemble has
     * returned.
     */
    public static AssemblyResult assembleInput(FastAssemblyOptions options, AssemblerInput orig, ProgressListener listener) throws DocumentOperationException {
        FastDeNovoAssembly assembly = new FastDeNovoAssembly();
        final AssemblyResult r = new AssemblyResult();
        r.contigs = new ArrayList<SequenceAlignmentDocument>();
        r.consensuses = new ArrayList<NucleotideSequenceDocument>();
        r.unusedReads = new ArrayList<NucleotideSequenceDocument>();
        
        // contigs and consensuses are appended together in addContigDocument, so entry i of one
        // list belongs to entry i of the other.
        FastAssemblerCallback cb = new FastAssemblerCallback() {
            
            @Override
            public void addContigDocument(SequenceAlignmentDocument contig,
                    NucleotideSequenceDocument consensus,
                    boolean isThisTheOnlyContigGeneratedByDeNovoAssembly,
                    ProgressListener progress) throws DocumentOperationException {
                r.contigs.add(contig);
                r.consensuses.add(consensus);
            }
            
            // A read and its mate are appended one after the other, so an unused pair takes two
            // consecutive entries in unusedReads.
            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException {
                r.unusedReads.add(read.getRead());
                if(read.getMate() != null) {
                    r.unusedReads.add(read.getMate());
                }
            }
        };
        assembly.assemble(options, orig, listener, cb);
        r.reportText = cb.getReportText();
        return r;
    }

    /**
     * @param options
     * @param readCount
     *            number of reads, multiplied with the longest sequence length
     * @return maximum nucleotides that the given assembly could possibly
     *         contain
     */
    private long maxNucleotidesFor(FastAssemblyOptions options, long readCount) {
        // Takes the smaller of the known nucleotide total and readCount times the longest
        // sequence; for example 1,000 reads of at most 150 bases give 150,000, which replaces a
        // larger known total or Long.MAX_VALUE when the total is unknown.
        AssemblerInput.Properties inputProperties = options.getInputProperties();
        long maxNucleotides = inputProperties.getNumberOfNucleotidesInAllSequences();
        // 0 means the total is not known
        if(maxNucleotides == 0) {
            maxNucleotides = Long.MAX_VALUE;
        }
        long longestSequence = inputProperties.getMaximumSequenceLength();
        // A non-positive maximum length leaves only the total (or Long.MAX_VALUE) as the bound.
        if(longestSequence > 0) {
            long maxBecauseOfSmallestSequenceLength = (readCount * longestSequence);
            if(maxBecauseOfSmallestSequenceLength < maxNucleotides) {
                maxNucleotides = maxBecauseOfSmallestSequenceLength;
            }
        }
        return maxNucleotides;
    }

    @Override
    public void assemble(Options _options, AssemblerInput _orig, ProgressListener listener, Assembler.Callback callback) throws DocumentOperationException {
        // Fixed to true, so the progress weights and step counts below always take their
        // analyzeContigs branches.
        final boolean analyzeContigs = true;
        final FastAssemblyOptions options = (FastAssemblyOptions) _options;

        final long millisAtStart = SystemUtilities.milliTime();

        AssemblerInput orig = _orig;
        long numberOfReadSequencesInInput = _orig.getNumberOfReadSequences();
        // Node ids are ints and index the nodes array, so inputs larger than Integer.MAX_VALUE
        // reads are rejected up front.
        if(numberOfReadSequencesInInput > Integer.MAX_VALUE) {
            throw new DocumentOperationException("Geneious de novo assembler can't support more than "+Integer.MAX_VALUE+" sequences");
        }
        int sequenceCount = (int) numberOfReadSequencesInInput;

        // CPU-time bookkeeping is done only for assemblies that may hold more than 20,000
        // nucleotides; for smaller ones both start values stay 0 and the thread and JVM CPU
        // statistics are never filled in.
        final boolean slowStuffEnabled = maxNucleotidesFor(options, sequenceCount) > 20000;

        final long cpuTimeAtStart;
        final long livingThreadCpuTimeAtStart;
        if(!slowStuffEnabled) {
            cpuTimeAtStart = 0;
            livingThreadCpuTimeAtStart = 0;
        } else {
            cpuTimeAtStart = SystemUtilities.getCurrentThreadCpuTime();
            livingThreadCpuTimeAtStart = SystemUtilities.getJavaVirtualMachineCpuTime();
        }

        // When the input carries referenced documents, a parallel list of referenced sequences is
        // kept per node and later attached to the contig sequences.
        final boolean collectReferencedSequences = _orig.isSetReferencedDocumentsOnContig();

        final ReadLoader loader;

        {
            // Real fragment qualities are requested only when the options tolerate mismatches,
            // that is more than zero mismatches and a minimum overlap identity below 100.
            boolean useRealFragmentQualities = options.getMaximumMismatches() > 0 && options.getMinimumOverlapIdentity() < 100;
            loader = new ReadLoader(_orig, collectReferencedSequences, useRealFragmentQualities);
        }
        int readsBeforeCondensation = sequenceCount;
        int readsAfterCondensation = sequenceCount;

        // relative expected duration of each step of the assembly
        final CompositeProgressListener composite;
        if(analyzeContigs) {
            if(AssemblyFlags.analyzeContigPairs) {
                composite = new CompositeProgressListener(listener,
                        new double[]{1.0, 1.0, 1.0, 7.0, 8.0, 2.0, 11.0, 2.0, 5.0, 50.0, 5.0, 5.0, 10.0});
            } else {
                composite = new CompositeProgressListener(listener,
                        new double[]{1.0, 1.0, 1.0, 7.0, 8.0, 2.0, 13.0, 5.0, 50.0, 5.0, 5.0, 10.0});
            }
        } else {
            composite = new CompositeProgressListener(listener,
                    new double[]{1.0, 1.0, 1.0, 7.0, 8.0, 2.0, 18.0, 50.0, 5.0, 5.0, 10.0});
        }

        long findExistingDuplicatesReadTime = 0;
        long condenseDuplicateTime = 0;
        // With duplicate optimisation the loader reads all input, condenses identical reads and
        // returns a new AssemblerInput that replaces orig; sequenceCount is then re-read so it
        // counts condensed reads only.
        if(loader.duplicateOptimisation) {
            long startTime = System.currentTimeMillis();
            composite.beginSubtask("Finding duplicate reads...");
            loader.loadReads(composite);
            long endTime = System.currentTimeMillis();
            findExistingDuplicatesReadTime = endTime - startTime;
            composite.beginSubtask("Condensing duplicate reads");

            startTime = System.currentTimeMillis();
            IntReference condensedSequenceCount = new IntReference(0);
            orig = loader.createAssemblerInput(composite, condensedSequenceCount);
            readsAfterCondensation = condensedSequenceCount.get();
            endTime = System.currentTimeMillis();
            condenseDuplicateTime = endTime - startTime;
            sequenceCount = (int) orig.getNumberOfReadSequences();
        } else {
            // Two empty subtasks keep the composite listener aligned with its weight array when
            // the two duplicate steps are skipped.
            composite.beginSubtask("");
            composite.beginSubtask("");
        }

        // A TreeSet in AssemblyRead's natural order; the build loop always takes its first element
        // as the next hit to apply, and countPairedHits expects paired hits to sort ahead of the
        // others.
        TreeSet<AssemblyRead> sortedNodes = new TreeSet<AssemblyRead>();

        int wordLength = options.getWordLength();
        int minimumMatchLength = options.getWordExtension();

        // Recomputed after condensing, so the word length choice uses the condensed read count.
        long maxNucleotides = maxNucleotidesFor(options, sequenceCount);

        // Small assemblies get a shorter index word and no word extension; for example at most
        // 3,000 nucleotides caps a requested word length of 14 at 9 and sets the extension to 0.
        int overriddenWordLength = indexWordLengthFor(wordLength, maxNucleotides);
        if(overriddenWordLength < wordLength) {
            wordLength = overriddenWordLength;
            minimumMatchLength = 0;
            Logs.fine("This assembly is tiny (#reads=" + sequenceCount + "/" + readsBeforeCondensation + " maxNucleotides=" + maxNucleotides + "). Overriding index word length to be " + wordLength + " and extension to be " + minimumMatchLength + " to avoid overhead of creating a big index");
        }

        // Both switches are read by HitHandler; contig pairs stay allowed only through the
        // analysis phase, scaffold pairs until just before the build loop, and contig pairs are
        // briefly re-enabled around prepareScaffoldHits.
        final BooleanSwitch allowScaffoldPairs = new BooleanSwitch(true);
        final BooleanSwitch allowContigPairs = new BooleanSwitch(true);

        boolean onlyUsePairedHits = options.isOnlyUsePairedHits();

        IndexSettings blastOptions = IndexSettings.create(wordLength, options.getBlastMode());

        GeneiousBlast blast = new GeneiousBlast(blastOptions, NUCLEOTIDE_SCORES, sequenceCount);

        blast.setIndexMemoryLimit(options.getIndexMemoryLimit());
        
        // Candidate evaluation is used only when gaps are allowed; otherwise the count is 0, which
        // seedCountFor leaves at 0.
        int candidatesToEvaluate = options.getMaximumGaps() > 0 ? options.getCandidatesToEvaluate() : 0;
        
        candidatesToEvaluate = seedCountFor(candidatesToEvaluate, _orig);

        // Indexed by node id, which is the order in which reads are loaded and added to the index.
        final AssemblyRead[] nodes = new AssemblyRead[sequenceCount];

        // The cache is enabled only for at most 50 mismatches and refinement words of 10 or more,
        // and never in low resource mode outside tests.
        final boolean usePatriciaCache = options.getMaximumMismatches() <= 50 && options.getRefinementWordLength() >= 10 && (TestGeneious.isRunningTest() || !RuntimeSettings.isLowResourceMode());
        // p is the state shared by all later steps: nodes, contigs, used reads, statistics and the
        // settings passed here.
        final ScaffoldAssembly p = new ScaffoldAssembly(blast, nodes, candidatesToEvaluate, analyzeContigs, options.isCircularAssembly(), options.isRepetitiveGenome(), usePatriciaCache, options.getMatchingMode(), options.getMaximumMismatches(), options.getMaximumGaps(), options.isMergeIndexMatches(), options.getMinimumOverlap(), options.getMaximumAmbiguity(), options.isAllowGaps(), options.isScaffoldingEnabled(), options.getMaximumGapSize(), options.getMinimumOverlapIdentity(), options.getExpectedCoverage());

        p.sortedNodes = sortedNodes;
        p.allowSameContig = options.isAllowSameContig();

        p.iterations = options.getIterations();

        // The loader also answers duplicate questions at the end (countReads, getDuplicateCount,
        // getDuplicates), so it must stay attached to p until the documents are built.
        p.progress = loader;

        final AssemblyStatistics statistics = p.statistics;

        statistics.readsBeforeCondensation = readsBeforeCondensation;
        statistics.readsAfterCondensation = readsAfterCondensation;
        statistics.findDuplicatesTime = findExistingDuplicatesReadTime;
        statistics.condenseDuplicatesTime = condenseDuplicateTime;

        // The options keep the same statistics object that the build loop updates.
        options.setStatistics(statistics);

        // The finally block releases the index cache however the assembly ends, including
        // cancellation or the exceptions thrown below.
        try {
            p.processMates = true;

            blast.setWordExtension(minimumMatchLength);

            GeneiousBlast.RefinementSearch assemblyRefinementBlast = FastReferenceSequenceAssembly.createRefinementSearch(options);
            // Refinement hits need at least 90% identity and at most 40 are kept per search.
            assemblyRefinementBlast.setMinimumIdentity(0.9f);
            assemblyRefinementBlast.setMaximumHits(40);

            final int indexWordLengthForRefinements = options.getRefinementWordLength();
            // Longer refinement words are sampled more sparsely: lengths up to 10 use step 1, 11
            // to 14 step 2, and 15 or more step 3; for example 12 gives step 2.
            assemblyRefinementBlast.setWordStep(
                    indexWordLengthForRefinements <= 10 ? 1 :
                            indexWordLengthForRefinements <= 14 ? 2 :
                                            3
            );

            assemblyRefinementBlast.setMaximumGaps(options.getMaximumGaps());
            if(options.getMaximumGaps() > 0) {
                assemblyRefinementBlast.setCandidatesToEvaluate(candidatesToEvaluate);
            }

            if(callback instanceof FastAssemblerCallback) {
                ((FastAssemblerCallback)callback).setStatistics(statistics);
            }

            // Filters candidate hits before they are handled: a read never hits itself, and two
            // reads of the same contig are kept only when same-contig joins are allowed and that
            // contig is not yet circular.
            assemblyRefinementBlast.setHitFilter(new GeneiousBlast.RefinementSearch.HitFilter() {
                
                @Override
                public boolean shouldSkip(int id1, int id2) {
                    if(id1 == id2) {
                        return true;
                    }
                    
                    AssemblyRead node1 = nodes[id1];
                    boolean sameContig = node1.isInSameContig(nodes[id2]);
                    if(sameContig) {
                        if(!p.allowSameContig) {
                            return true;
                        }
                        
                        if(node1.contig.isCircular()) {
                            return true;
                        }
                    }
                    return false;
                }
                
            });

            // The minimum hit length passed on is the refinement word length plus the word
            // extension.
            assemblyRefinementBlast.setHitHandler(new HitHandler(allowScaffoldPairs, allowContigPairs, nodes, statistics, p, indexWordLengthForRefinements + minimumMatchLength));

            AssemblerInput.Reads reads = orig.getReads();

            int nextNodeToProcess = 0;

            // use array list, we use s.addAll on this, and that is faster if we create our list with its size
            List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode = new ArrayList<NucleotideSequenceDocument>(sequenceCount);
            // The list is filled in node-id order while loading, so entry i is the document for
            // node i.
            p.documents = reverseOfReferenceDocumentByNode;

            // use array list, we use s.addAll on this, and that is faster if we create our list with its size
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode = collectReferencedSequences ? new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(sequenceCount) : null;

            composite.beginSubtask("Loading reads");
            // Each iteration consumes one input item and advances nextNodeToProcess by the number
            // of nodes it created: one for an unpaired read, two for a pair, and every member for
            // an imported contig.
            while (nextNodeToProcess < sequenceCount) {
                AssemblerInput.Read read;
                try {
                    read = reads.getNextReadPair();
                } catch (IllegalStateException e) {
                    // Rewrapped with the number of nodes loaded so far and the expected total.
                    IllegalStateException illegalStateException = new IllegalStateException("readsProcessed=" + nextNodeToProcess + " readCount=" + sequenceCount, e);
                    throw illegalStateException;
                }
                SequenceAlignmentDocument contigToImport = read.getContig();
                if (contigToImport != null) {
                    nextNodeToProcess = addContigReads(sequenceCount, blast, nodes, p, nextNodeToProcess, reverseOfReferenceDocumentByNode, referencedSequencesByNode, composite, contigToImport);
                    continue;
                }
                nextNodeToProcess = addUnpairedOrPairedRead(sequenceCount, onlyUsePairedHits, blast, nodes, p, nextNodeToProcess, reverseOfReferenceDocumentByNode, referencedSequencesByNode, composite, read);
            }

            composite.beginSubtask("Indexing reads");
            // The index can only be built after every node's sequence has been added, because
            // index sequence ids must equal node ids.
            blast.buildIndex(composite);

            // When enabled, the refiner may return a different index object, which replaces blast
            // for all later steps.
            if(AssemblyFlags.removeLonerAreas) {
                IndexRefiner refiner = new IndexRefiner(blast, nodes, p, assemblyRefinementBlast,
                        MATCH_SCORE, -MISMATCH_SCORE, options.isRepetitiveGenome(), options.isCircularAssembly());

                blast = refiner.refine(10);
            }

            boolean trackRepeats = ScaffoldAssembly.trackRepeats;
            boolean mergeIndexMatches = options.isMergeIndexMatches();

            // Counts the analysis steps for the progress text; with repeat tracking off and contig
            // pairs analysed this is 1+2+1 = 4, giving the suffix " of 4".
            int stepCount = 1;
            if(trackRepeats) {
                stepCount++;
            }
            if(analyzeContigs) {
                stepCount++;
                stepCount++;
                if(AssemblyFlags.analyzeContigPairs) {
                    stepCount++;
                }
            }

            String stepSuffix = "";
            if(stepCount > 1) {
                stepSuffix = " of " + stepCount;
            }

            composite.beginSubtask("Analyzing reads step 1" + stepSuffix);
            long startTimePairedHitAnalyze = System.currentTimeMillis();
            int stepNumber = 1;
            if(trackRepeats) {
                PairedHitAnalyzer.analyze(blast, p, sequenceCount, composite);
                stepNumber++;
            }

            long endTimePairedHitAnalyze = System.currentTimeMillis();
            // Accumulated with += so repeated analysis passes add up in the statistics.
            statistics.pairedHitAnalysisTime += (endTimePairedHitAnalyze - startTimePairedHitAnalyze);

            composite.beginSubtask("Analyzing reads step " + stepNumber + stepSuffix);
            if(analyzeContigs)
            {
                long startTimeContigCount = System.currentTimeMillis();
                // Merging index matches is optional, but the subtask is advanced either way so
                // progress stays aligned.
                if(mergeIndexMatches) {
                    ContigAnalyzer.mergeIndexMatches(composite, blast, p, assemblyRefinementBlast, nodes, statistics);
                }
                stepNumber++;
                composite.beginSubtask("Analyzing reads step " + stepNumber + stepSuffix);

                long endTimeContigCount = System.currentTimeMillis();
                statistics.indexMatchMergeTime += (endTimeContigCount - startTimeContigCount);

                long startTimeContigCount2 = System.currentTimeMillis();
                ContigAnalyzer.findIndexMatches(composite, blast, p, assemblyRefinementBlast, nodes, statistics);
                stepNumber++;
                composite.beginSubtask("Analyzing reads step " + stepNumber + stepSuffix);

                long endTimeContigCount2 = System.currentTimeMillis();
                statistics.indexMatchSearchTime += (endTimeContigCount2 - startTimeContigCount2);

                // Analysis statistics are closed and the index search data is released once the
                // index match searches are done.
                statistics.finishAnalysis();
                blast.releaseSearchData();

                if(AssemblyFlags.analyzeContigPairs) {
                    ContigAnalyzer.analyzeContigPairs(composite, p, assemblyRefinementBlast, nodes, statistics);
                    stepNumber++;
                    composite.beginSubtask("Analyzing reads step " + stepNumber + stepSuffix);
                }
            }
            // Contig pairs are turned off before the first full hit search, so HitHandler no
            // longer accepts them from here on.
            allowContigPairs.set(false);

            long startTime = System.currentTimeMillis();

            // Fills sortedNodes with every read's current best hit; this queue drives the build
            // loop.
            ContigAnalyzer.findHits(composite, sortedNodes, p, assemblyRefinementBlast, nodes, false, false, "", false, false, false);
            statistics.hitSearchTime += System.currentTimeMillis() - startTime;
            // The four analysis timings are logged only when together they exceed one second.
            if(statistics.pairedHitAnalysisTime+statistics.indexMatchMergeTime+statistics.indexMatchSearchTime+statistics.hitSearchTime > 1000) {
                Logs.info("timeSpentAnalyzingReads=%,d and %,d and %,d and %,d", statistics.pairedHitAnalysisTime, statistics.indexMatchMergeTime, statistics.indexMatchSearchTime, statistics.hitSearchTime);
            }
            composite.beginSubtask(BUILDING_CONTIGS_MESSAGE);
            double previousProgress = 0;
            int previousTimeReported = 0;
            long previousTime = System.currentTimeMillis();

            boolean inRunningTestMode = TestGeneious.isRunningTest();

            // Used only in test mode, where it is lowered in steps of 50 until it is below the
            // current hit score; for example a score of 19,930 takes it from 20,000 to 19,900.
            float scoreOfContigScaffoldingStarted = 20000;
            long pairedHitCounter = 0;
            // Holds the number of paired hits still queued; it is decremented as paired hits are
            // taken and recounted after each re-search.
            statistics.pairedHitsLeft = countPairedHits(sortedNodes);

            float scoreStepSize = options.getScoreStepSize();

            // When the queue head's score drops to this value or below and reads have been used
            // since the last search, a rebuild round runs; for example a top score of 500 and a
            // step of 50 give 450.
            float atOrBelowThisDoScaffolding = topHitScore(sortedNodes) - scoreStepSize;

            // Atomic because the stop action sets it from the feedback listener while the loop
            // polls it.
            final AtomicBoolean stopPressed = new AtomicBoolean(false);
            // A Stop action is offered only for assemblies of at least 100,000 nucleotides, and is
            // removed again after the build loop.
            final boolean longRunningAssembly = maxNucleotides >= 100000;
            int repeatsDoneForLesserMatches = 1;
            String stopTitle = "Stop";

            if(longRunningAssembly) {
                final String stopMessage = "Stops the assembly now and saves the currently generated contigs";
                listener.addFeedbackAction(stopTitle, stopMessage, new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        stopPressed.set(true);
                        statistics.stopPressed = true;
                    }
                });
            }

            // From here on HitHandler refuses scaffold pairs.
            allowScaffoldPairs.set(false);

            boolean donePairedContigAssembly = false;

            // Both flags start true only when scaffolding is enabled and a mate distance was seen
            // while loading; they keep the loop alive until contigs have been collected and
            // scaffolded once the ordinary hits run out.
            boolean mustCollectAllContigsBeforeTheyCanBeScaffolded = options.isScaffoldingEnabled() && p.hasBestScore();
            boolean scaffoldingHappenedOnShortReads = options.isScaffoldingEnabled() && p.hasBestScore();

            // Runs while stop was not pressed and there is work pending (a queue entry, used reads
            // to re-search, or a pending scaffolding stage) and something can still be joined:
            // self-join candidates, more than one contig, or unused reads; one contig with no
            // unused reads and no self-join candidates ends it.
            assembly:
            while (!stopPressed.get() && (scaffoldingHappenedOnShortReads || mustCollectAllContigsBeforeTheyCanBeScaffolded || donePairedContigAssembly || !sortedNodes.isEmpty() || p.usedNodes.size > 0) &&
                    ((p.allowSameContig && statistics.selfJoinCandidates > 0) || statistics.getContigCount() > 1 || statistics.unusedReadCount > 0)) {
                statistics.recordQueueSize(sortedNodes.size());

                // Prepares scaffold hits with contig pairs briefly allowed, then refills the queue
                // from scratch.
                if(sortedNodes.isEmpty() && donePairedContigAssembly) {
                    allowContigPairs.set(true);
                    ContigAnalyzer.prepareScaffoldHits(p, assemblyRefinementBlast, composite);
                    allowContigPairs.set(false);
                    ContigAnalyzer.findHits(composite, sortedNodes, p, assemblyRefinementBlast, nodes, false, false, "", false, false, true);
                    donePairedContigAssembly = false;
                    continue assembly;
                }

                // An empty queue with reads used since the last search: contigs with pending
                // changes are realigned first so the re-search sees their current layout.
                if(sortedNodes.isEmpty() && p.usedNodes.size > 0)
                {
                    for(FastDeNovoAssemblyContig contig: p.contigs) {
                        if(contig.pendingChanges > 0) {
                            contig.realign(p, 1);
                        }
                    }
                    atOrBelowThisDoScaffolding = runBuildRound(listener, statistics, sortedNodes, nodes, p, assemblyRefinementBlast, scoreStepSize, stopPressed);
                    continue assembly;
                }

                statistics.iterationCount++;

                // The queue head is the best-scoring hit; null means the queue is empty.
                Iterator<AssemblyRead> nodeIt = sortedNodes.iterator();
                final AssemblyRead n1;
                if(nodeIt.hasNext())
                {
                    n1 = nodeIt.next();
                }
                else
                {
                    n1 = null;
                }

                // A read whose hit has been cleared is dropped from the queue without counting an
                // iteration's work.
                if(n1 != null && n1.bestHit == null) {
                    nodeIt.remove();
                    continue;
                }
                // Runs once when ordinary hits are exhausted (no head or a best score below 1):
                // re-searches hits with the flag that collects contigs for scaffolding, then
                // resets the flag.
                if(mustCollectAllContigsBeforeTheyCanBeScaffolded && (n1 == null || n1.bestHit.score < 1)) {
                    mustCollectAllContigsBeforeTheyCanBeScaffolded = false;
                    ContigAnalyzer.findHits(composite, sortedNodes, p, assemblyRefinementBlast, nodes, false, false, "", true, false, true);
                    continue;
                }
                // Runs once after collection: scaffolds all contigs, discards the queue and
                // searches again with scaffolding hits enabled.
                if(scaffoldingHappenedOnShortReads && (n1 == null || n1.bestHit.score < 1)) {
                    FastDeNovoAssemblyScaffolding.scaffoldAll(p);
                    scaffoldingHappenedOnShortReads = false;
                    sortedNodes.clear();
                    ContigAnalyzer.findHits(composite, sortedNodes, p, assemblyRefinementBlast, nodes, false, false, "", false, true, true);
                    continue;
                }

                // The queued hit may be stale after earlier joins changed contigs, so it is
                // re-evaluated before its score is compared.
                n1.refreshHit(p, n1.bestHit);

                // The score fell to the current threshold, so reads used since the last search get
                // fresh hits before lower scores are applied.
                if(n1.bestHit.score <= atOrBelowThisDoScaffolding && p.usedNodes.size > 0) {
                    atOrBelowThisDoScaffolding = runBuildRound(listener, statistics, sortedNodes, nodes, p, assemblyRefinementBlast, scoreStepSize, stopPressed);
                    continue assembly;
                }

                final boolean isPairedHit = n1.isPairedHit();
                // Scaffold hits count like paired hits for deciding when the paired phase is over.
                final boolean isPairedMatchCount = isPairedHit || n1.bestHit.scaffoldHit;

                // The head is not paired, new paired matches were made since the last check, and
                // every match so far was paired: the paired phase has just ended. For example with
                // 120 paired matches out of 120 and a counter of 0, it re-searches and then sets
                // the counter to 120 so it waits for further paired matches.
                if(!isPairedMatchCount && statistics.pairedMatchCount > pairedHitCounter && statistics.pairedMatchCount == statistics.matchCount) {
                    if(p.usedNodes.size > 0) {
                        atOrBelowThisDoScaffolding = runBuildRound(listener, statistics, sortedNodes, nodes, p, assemblyRefinementBlast, scoreStepSize, stopPressed);
                        continue assembly;
                    }

                    startTime = System.currentTimeMillis();
                    ContigAnalyzer.findHits(composite, sortedNodes, p, assemblyRefinementBlast, nodes, true, statistics.matchCount == statistics.pairedMatchCount, "Building contigs: " + statistics.getProgressText() + "<br>", false, false, true);
                    statistics.rebuildTime += System.currentTimeMillis() - startTime;

                    boolean evaluateMorePairedHits = !sortedNodes.isEmpty() && sortedNodes.iterator().next().isPairedHit();

                    Logs.info("Did %,d paired matches, generating %,d contigs (%,d sequences used, %,d sequences left) before %s", statistics.pairedMatchCount, p.contigs.size(), p.alignments.length - statistics.unusedReadCount, statistics.unusedReadCount, (evaluateMorePairedHits ? "Searching for fresh pair matches" : "starting on non-paired matches"));

                    pairedHitCounter = statistics.pairedMatchCount;
                    statistics.pairedHitsLeft = countPairedHits(sortedNodes);
                    continue assembly;
                }

                if(isPairedHit) {
                    statistics.pairedHitsLeft--;
                    // A negative count means the running total no longer matches the queue
                    // contents.
                    if(statistics.pairedHitsLeft < 0) {
                        throw new IllegalStateException("statistics.pairedHitsLeft="+statistics.pairedHitsLeft);
                    }
                }

                if(!isPairedMatchCount && repeatsDoneForLesserMatches == 0 && p.hasBestScore() && scaffoldBeforeUnpairedHits) {
                    repeatsDoneForLesserMatches = 1;

                    if(FastDeNovoAssemblyScaffolding.scaffoldEarly(p)) {
                        ContigAnalyzer.findHits(composite, sortedNodes, p, assemblyRefinementBlast, nodes, false, false, "", true, false, true);
                        continue;
                    }
                }

                // Paired hits sort first, so the first unpaired head means no paired hits remain
                // and the loop ends.
                if(!isPairedMatchCount && onlyUsePairedHits) {
                    break;
                }

                // Removed before the join is attempted so the read is not reconsidered; lines
                // after the join clear its hit and mark it used for the next rebuild round.
                nodeIt.remove();

                ContigBlastResult blastResult = n1.bestHit;
                boolean success = false;
                if(blastResult.scaffoldHit) {
                    long scaffoldingOnlineStart = System.currentTimeMillis();

                    // Searches for an actual join between n1's contig and its mate's contig; null
                    // means no join was found and only the failure time is recorded.
                    ContigBlastResult scaffoldingBlastResult = FastDeNovoAssemblyScaffolding.findJoin(p, n1, null);

                    if(scaffoldingBlastResult != null) {
                        success = true;

                        FastDeNovoAssemblyContig contigA = n1.contig;
                        FastDeNovoAssemblyContig contigB = p.alignments[n1.mateIndex].contig;
                        // A mate not yet in any contig becomes a single-read contig first, moving
                        // it from the unused count to the contig count.
                        if(contigB == null) {
                            contigB = p.createContig(p.alignments[n1.mateIndex]);
                            statistics.contigsCreated++;
                            statistics.unusedReadCount--;
                            statistics.addContigs(1, false);
                        }

                        boolean saveContigBNow = false;
                        // same contig
                        if(contigA == contigB) {
                            if(scaffoldingBlastResult.circular) {
                                throw new IllegalStateException();
                            }
                            int overhang = Math.abs(scaffoldingBlastResult.getOffset());
                            contigA.closeCircle(p, overhang);
                        } else {
                            saveContigBNow = true;
                            if(!contigA.joinScaffold(p, contigB, scaffoldingBlastResult.getOffset(), scaffoldingBlastResult.circular)) {
                                throw new IllegalStateException();
                            }
                            p.onContigChanged(contigA);
                        }

                        statistics.scaffoldJoinTime += System.currentTimeMillis() - scaffoldingOnlineStart;
                        statistics.scaffoldJoins++;

                        if(saveContigBNow) {
                            // The absorbed contig B is removed only after its reads were joined
                            // into A.
                            p.removeContig(contigB.index);
                        }

                        // After a scaffold join, contigs are collected again before further
                        // scaffolding.
                        mustCollectAllContigsBeforeTheyCanBeScaffolded = true;
                    } else {
                        statistics.failedScaffoldJoinTime += System.currentTimeMillis() - scaffoldingOnlineStart;
                    }
                } else {
                    // An ordinary read-to-read hit; the case depends on which of the two reads
                    // already belong to a contig.
                    AssemblyRead n2 = nodes[blastResult.targetIndex];

                    if(inRunningTestMode && blastResult.score < scoreOfContigScaffoldingStarted) {
                        while (blastResult.score < scoreOfContigScaffoldingStarted) {
                            scoreOfContigScaffoldingStarted -= 50;
                        }
                    }

                    FastDeNovoAssemblyContig contig1 = n1.contig;
                    FastDeNovoAssemblyContig contig2 = n2.contig;
                    // Neither read is placed yet: a new contig of two reads lowers the unused
                    // count by 2.
                    if(contig1 == null && contig2 == null) {
                        long contigTimeStart = System.currentTimeMillis();
                        if(p.joinNodes(n1, n2, blastResult)) {
                            statistics.contigsCreated++;
                            statistics.unusedReadCount -= 2;
                            statistics.addContigs(1, false);
                            success = true;
                        }
                        long contigTimeEnd = System.currentTimeMillis();
                        statistics.contigCreateTime += (contigTimeEnd - contigTimeStart);
                    } else if(contig1 != null && contig2 == null) {
                        long contigATime = System.currentTimeMillis();

                        // The existing contig absorbs the free read; the boolean flips between
                        // this call and the mirrored one below, so it tells addRead which side of
                        // the hit the contig's read is on.
                        if(contig1.addRead(p, n1, n2, true, false, blastResult)) {
                            statistics.readsAdded++;
                            success = true;
                            statistics.unusedReadCount--;
                            long contigTimeEnd = System.currentTimeMillis();
                            statistics.readAddTime += (contigTimeEnd - contigATime);

                            p.onContigChanged(contig1);
                        } else {
                            long contigTimeEnd = System.currentTimeMillis();
                            statistics.failedReadAddTime += (contigTimeEnd - contigATime);
                        }
                    } else if(contig1 == null) {
                        long contigBTime = System.currentTimeMillis();

                        if(contig2.addRead(p, n2, n1, false, false, blastResult)) {
                            statistics.readsAdded++;
                            success = true;
                            statistics.unusedReadCount--;
                            long contigTimeEnd = System.currentTimeMillis();
                            statistics.readAddTime += (contigTimeEnd - contigBTime);

                            p.onContigChanged(contig2);
                        } else {
                            long contigTimeEnd = System.currentTimeMillis();
                            statistics.failedReadAddTime += (contigTimeEnd - contigBTime);
                        }
                    } else if(contig1 != contig2) {
                        long contigsTime = System.currentTimeMillis();

                        boolean merged;
                        // The contig with more reads absorbs the other; on equal sizes contig2
                        // absorbs contig1.
                        if(contig1.size() > contig2.size()) {
                            merged = contig1.mergeWith(p, contig2, n1, n2, true, false, blastResult);
                            if(merged) {
                                p.onContigChanged(contig1);
                            }
                        } else {
                            merged = contig2.mergeWith(p, contig1, n2, n1, false, false, blastResult);
                            if(merged) {
                                p.onContigChanged(contig2);
                            }
                        }

                        if(merged) {
                            statistics.contigMergeTime += System.currentTimeMillis() - contigsTime;
                            statistics.contigsMerged++;
                            success = true;
                        } else {
                            statistics.failedContigMergeTime += System.currentTimeMillis() - contigsTime;
                        }
                    } else if(p.allowSameContig && !contig1.isCircular()) {
                        long contigsTime = System.currentTimeMillis();
                        if(contig1.joinEnds(p, n1, n2, blastResult, false)) {
                            statistics.selfJoinTime += System.currentTimeMillis() - contigsTime;
                            success = true;
                            statistics.addContigs(-1, false);
                            statistics.addContigs(1, true);
                        } else {
                            statistics.failedSelfJoinTime += System.currentTimeMillis() - contigsTime;
                        }
                    }
                }

                // Only successful joins count as matches; failures still fall through to clearing
                // and marking the read below.
                if(success) {
                    statistics.matchCount++;
                    if(isPairedHit) {
                        statistics.pairedMatchCount++;
                    }

                    long endTimeReport = System.currentTimeMillis();
                    // Progress is reported at most every 100 ms as placed reads minus contigs over
                    // all reads; for example 1,000 reads with 200 unused and 50 contigs give 0.75,
                    // and it never moves backwards.
                    if(previousTime < endTimeReport - 100) {
                        previousTimeReported = sequenceCount - (int)statistics.unusedReadCount - (int)statistics.getContigCount();
                        double progress = previousTimeReported / (double)sequenceCount;
                        if(progress < previousProgress){
                            progress = previousProgress;
                        }
                        previousProgress = progress;

                        composite.setProgressOrThrow(progress, statistics.getProgressText());
                        previousTime = endTimeReport;
                    }
                }

                // Every processed read is marked used, successful or not, so the next rebuild
                // round gives it a fresh hit.
                n1.clearHit(null, p, false);
                p.markUsed(n1);
            }

            p.progress.finish(p, statistics, ProgressListener.EMPTY);

            composite.beginSubtask("Final merging of short overlaps");
            // Skipped after Stop so the contigs built so far are saved without further work.
            if(!stopPressed.get()) {
                ShortOverlapMerger.merge(p, composite);
            }

            if(longRunningAssembly) {
                listener.removeFeedbackAction(stopTitle);
            }

            if(statistics.pairedMatchCount > 0 && inRunningTestMode) {
                Logs.info("Did %,d paired matches of %d matches, generating %,d contigs from %,d sequences", statistics.pairedMatchCount, previousTimeReported, p.contigs.size(), sequenceCount);
            }

            composite.beginSubtask("Fine tuning");

            // Fine tuning needs the referenced sequences list, which is null when the input has no
            // referenced documents.
            if(FineTuner.enabled) {
                startTime = System.currentTimeMillis();
                fineTuneContigs(composite, p, referencedSequencesByNode);

                long endTimeFixSequences = System.currentTimeMillis();
                statistics.fineTuningTime += (endTimeFixSequences - startTime);
            }

            verifyConsensus(p);

            // The workspace reference is cleared before documents are built.
            p.workspace = null;

            composite.beginSubtask("Creating contig document");

            long lastTime = System.currentTimeMillis();

            // Contigs beyond the input's maximum contig count are detached and returned as unused
            // reads.
            emitContigs(callback, reverseOfReferenceDocumentByNode, referencedSequencesByNode, nodes, p, composite, orig.getMaximumNumberOfContigsToGenerate());

            long endTime = System.currentTimeMillis();
            statistics.documentCreationTime = (endTime - lastTime);
            statistics.wallTime = SystemUtilities.milliTime() - millisAtStart;
            if(slowStuffEnabled) {
                statistics.threadCpuTime = SystemUtilities.getCurrentThreadCpuTime() - cpuTimeAtStart;
                statistics.jvmCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime() - livingThreadCpuTimeAtStart;
            }

            // The report is added while the statistics still include the final contigs;
            // subtractContigStatistics then removes those contig figures.
            callback.addAssemblyReportText(statistics.getReport());

            subtractContigStatistics(p);
            
            if(statistics.wallTime > 1000) {
                Logs.info("Assembly Duration: Wall Time: %,d milliseconds. Thread CPU Time: %,d milliseconds. JavaVM CPU Time: %,d milliseconds",
                        statistics.wallTime,
                        statistics.threadCpuTime,
                        statistics.jvmCpuTime);
            }
            if(TestGeneious.isRunningTest() && statistics.wallTime > 500) {
                Logs.info("Assembly Stats 1:" + statistics.toText(false, true));
                Logs.info("Assembly Stats 2:" + assemblyRefinementBlast.getStatistics().toString());
            }
        } finally{
            // Released only if the assembly created an index cache.
            if(p.indexCache != null) {
                p.indexCache.release();
            }
        }
    }

    /**
     * Maps the size bound to a maximum index word length: up to 1,000 nucleotides allows 8, 4,000
     * allows 9, 10,000 allows 10, 25,000 allows 11, 100,000 allows 12, and larger inputs keep the
     * requested length; the requested length is never raised.
     */
    private int indexWordLengthFor(int wordLength, long maxNucleotides) {
        if(maxNucleotides <= 1000) {
            return Math.min(8, wordLength);
        } else if(maxNucleotides <= 4000) {
            return Math.min(9, wordLength);
        } else if(maxNucleotides <= 10000) {
            return Math.min(10, wordLength);
        } else if(maxNucleotides <= 25000) {
            return Math.min(11, wordLength);
        } else if(maxNucleotides <= 100000) {
            return Math.min(12, wordLength);
        }
        return wordLength;
    }

    /**
     * @param candidatesToEvaluate
     *      potential number of seeds
     * @param orig
     *      {@link AssemblerInput}
     * @return
     *      the number of seeds, raised for long read data types
     */
    private int seedCountFor(int candidatesToEvaluate, AssemblerInput orig) {
        int result = candidatesToEvaluate;
        // Zero candidates stay zero; otherwise the first long-read data type found raises the
        // count: 1 becomes 3, 2 becomes 5, and larger values double, for example 4 becomes 8.
        if(candidatesToEvaluate != 0) {
            for(AssemblerInput.DataType d: orig.getDataTypes()) {
                if(d == AssemblerInput.DataType.PacBio_CCS || d == AssemblerInput.DataType.PacBio || d == AssemblerInput.DataType.OxfordNanopore) {
                    if(candidatesToEvaluate == 1) {
                        result = 3;
                    } else if (candidatesToEvaluate == 2) {
                        result = 5;
                    } else {
                        result = 2 * candidatesToEvaluate;
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Takes every remaining contig's count, circular flag, length and extended length back out of
     * the statistics; the assertions check that the counters return to zero.
     */
    private void subtractContigStatistics(ScaffoldAssembly p) {
        for(FastDeNovoAssemblyContig contig: p.contigs) {
            p.statistics.addContigs(-1, contig.isCircular());
            p.statistics.addContigLength(-contig.consensus.length);
            
            if(contig.extended) {
                p.statistics.addExtendedContigs(-1);
                p.statistics.addExtendedLength(-contig.consensus.length);
            }
        }
        assert p.statistics.getContigCount() == 0;
        assert p.statistics.circularContigCount == 0;
        assert p.statistics.extendedContigCount == 0;
        assert p.statistics.totalContigLength == 0;
    }

    /**
     * Imports one input contig as already-joined nodes with consecutive ids starting at
     * nextNodeToProcess, and returns the next free id.
     */
    private int addContigReads(int readCount, GeneiousBlast blast, AssemblyRead[] nodes, ScaffoldAssembly p, int nextNodeToProcess, List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode, 
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode, CompositeProgressListener composite, SequenceAlignmentDocument contigToImport) throws DocumentOperationException {
        int sequencesInContigToImport = contigToImport.getNumberOfSequences();
        AssemblyRead[] contigMembers = new AssemblyRead[sequencesInContigToImport];
        int firstNodeInContigToProcess = nextNodeToProcess; 
        for(int i = 0; i < sequencesInContigToImport; i++) {
            reportLoadingProgress(readCount, nextNodeToProcess, composite);
            SequenceDocument sequence = contigToImport.getSequence(i);
            // The index gets the ungapped read, while the node keeps the gapped layout so its
            // position within the imported contig is preserved.
            NucleotideSequenceDocument unalignedDoc = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(sequence, false);
            reverseOfReferenceDocumentByNode.add(unalignedDoc);
            if(referencedSequencesByNode != null) {
                referencedSequencesByNode.add(contigToImport.getReferencedSequence(i));
            }
            SequenceCharSequence charSequence = trimmedReadSequence(unalignedDoc, p, nextNodeToProcess);
            blast.addSequence(charSequence);
            int contigMateIndex = contigToImport.getMateIndex(i);
            int expectedDistanceFromMate = contigToImport.getMateExpectedDistance(i);
            // Mate indices are local to the imported contig and are shifted by the contig's first
            // node id; a mate outside the contig becomes -1.
            int mate = contigMateIndex >= 0 && contigMateIndex < sequencesInContigToImport ? firstNodeInContigToProcess + contigMateIndex : -1;
            AssemblyRead n = new AssemblyRead(nextNodeToProcess, charSequence.length(), mate, expectedDistanceFromMate, p);
            SequenceCharSequence sequenceCharSequence = sequence.getCharSequence();
            CharSequence charSequenceWithGaps = sequence.getCharSequence().getInternalCharSequence();
            int leadingGapsToTrim = FastReferenceSequenceAssembly.getTrimLength(sequence, true);
            int trailingGapsToTrim = FastReferenceSequenceAssembly.getTrimLength(sequence, false);
            // Position is the read's leading gaps plus its trimmed bases; for example 10 leading
            // gaps and 3 trimmed bases put it at 13.
            n.position = sequenceCharSequence.getLeadingGapsLength() + leadingGapsToTrim;
            if(leadingGapsToTrim > 0 || trailingGapsToTrim > 0) {
                // strip the bases we are trimming off
                sequenceCharSequence = SequenceCharSequence.valueOf(charSequenceWithGaps.subSequence(leadingGapsToTrim, charSequenceWithGaps.length() - trailingGapsToTrim));
                // Gaps left at the front after trimming shift the start further right.
                n.position = n.position + sequenceCharSequence.getLeadingGapsLength();
                charSequenceWithGaps = sequenceCharSequence.getInternalCharSequence();
            }

            n.setSequence(com.nordedex.geneious.common.encoding.SequenceEncoder.encode(charSequenceWithGaps), p);
            n.updateBounds();
            nodes[nextNodeToProcess] = n;
            contigMembers[i] = n;
            nextNodeToProcess++;
        }
        // The imported contig is indexed and appended with its list position as its index; its
        // reads are not counted as unused.
        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(readCount, contigMembers);
        contig.updateConsensus(p, contig.start, contig.end, true, false, 1);
        contig.indexReads(contig.readCount, p);
        contig.index = p.contigs.size();
        p.contigs.add(contig);
        p.statistics.addContigs(1, contig.isCircular());
        return nextNodeToProcess;
    }

    /**
     * Adds one read, and its mate when present, as nodes; a pair takes ids i and i+1, each node's
     * mateIndex points at the other, and both count as unused.
     */
    private int addUnpairedOrPairedRead(int readCount, boolean onlyUsePairedHits, GeneiousBlast blast, AssemblyRead[] nodes, ScaffoldAssembly p, int nextNodeToProcess, List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode, 
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode, CompositeProgressListener composite, AssemblerInput.Read read) throws DocumentOperationException {
        NucleotideSequenceDocument unalignedDoc = read.getRead();
        reportLoadingProgress(readCount, nextNodeToProcess, composite);
        reverseOfReferenceDocumentByNode.add(unalignedDoc);
        if(referencedSequencesByNode != null) {
            referencedSequencesByNode.add(read.getReadReferencedDocument());
        }
        SequenceCharSequence charSequence = trimmedReadSequence(unalignedDoc, p, nextNodeToProcess);
        blast.addSequence(charSequence);
        
        NucleotideSequenceDocument mate = read.getMate();
        int mateIndex = -1;
        int expectedDistanceFromMate = 0;
        if(mate != null) {
            mateIndex = nextNodeToProcess+1;
            expectedDistanceFromMate = read.getExpectedMateDistanceForRead();
            // bestScore ends as the smallest absolute expected mate distance seen while loading.
            p.bestScore = Math.min(p.bestScore, Math.abs(expectedDistanceFromMate));
        }
        nodes[nextNodeToProcess] = new AssemblyRead(nextNodeToProcess, charSequence.length(), mateIndex, expectedDistanceFromMate, p);
        {
            nextNodeToProcess++;
            p.statistics.unusedReadCount++;
        }
        if(mate != null) {
            reportLoadingProgress(readCount, nextNodeToProcess, composite);
            reverseOfReferenceDocumentByNode.add(mate);
            if(referencedSequencesByNode != null) {
                referencedSequencesByNode.add(read.getMateReferencedDocument());
            }
            SequenceCharSequence mateCharSequence = trimmedReadSequence(mate, p, nextNodeToProcess);
            blast.addSequence(mateCharSequence);
            nodes[nextNodeToProcess] = new AssemblyRead(nextNodeToProcess, mateCharSequence.length(), nextNodeToProcess-1, read.getExpectedMateDistanceForMate(), p);

            {
                nextNodeToProcess++;
                p.statistics.unusedReadCount++;
            }
        } else if (onlyUsePairedHits) {
            // Any unpaired read aborts loading when only paired hits may be used, since it could
            // never take part in the assembly.
            throw new DocumentOperationException("The 'Only use paired hits during assembly' setting is on, but an unpaired read ("+unalignedDoc.getName()+") was found in the input sequences. Unpaired reads can't possibly generate paired hits and therefore can't be used with this setting on.");
        }
        return nextNodeToProcess;
    }

    private void reportLoadingProgress(int readCount, int nextNodeToProcess, CompositeProgressListener composite) throws DocumentOperationException.Canceled {
        // Reports every 1,000 nodes; a cancelled listener throws from setProgressOrThrow and
        // aborts loading.
        if(nextNodeToProcess > 0 && nextNodeToProcess % 1000 == 0) {
            composite.setProgressOrThrow(nextNodeToProcess, readCount, String.format("Loaded %,d of %,d", nextNodeToProcess, readCount));
        }
    }

    /**
     * Re-searches hits for every read used since the last round, plus their mates, and returns the
     * new score threshold (top score minus the step); the used set is copied to an array first
     * because it is cleared at the end.
     */
    private float runBuildRound(ProgressListener listener, AssemblyStatistics statistics, TreeSet<AssemblyRead> sortedNodes,
                                AssemblyRead[] nodes, ScaffoldAssembly p, GeneiousBlast.RefinementSearch assemblyRefinementBlast, float scoreStepSize, AtomicBoolean stopPressed) throws DocumentOperationException {
        final IntSet usedReads = p.usedNodes;
        try {
            verifyPairedHitCount(p);
            int[] ids = usedReads.toArray();
            for (int id : ids) {
                AssemblyRead n = nodes[id];
                p.resetNode(n);

                n.searched = false;
                if (p.processMates && n.mateIndex >= 0) {
                    AssemblyRead n2 = nodes[n.mateIndex];
                    n2.searched = false;
                    p.resetNode(n2);
                }
            }
            long startTime = System.currentTimeMillis();
            // New paired hits found by the re-search are added to the running paired-hit count.
            statistics.pairedHitsLeft += ContigAnalyzer.findHitsForReads(listener, sortedNodes, p, assemblyRefinementBlast, nodes, true, "Building contigs: " + statistics.getProgressText() + "<br>", 0, ids, true, stopPressed, false, false);
            verifyPairedHitCount(p);
            long endTime = System.currentTimeMillis();
            statistics.rebuildTime += (endTime - startTime);

            float previousBestScore = topHitScore(sortedNodes);
            float newScoreStepAt = previousBestScore - scoreStepSize;

            usedReads.clear();
            return newScoreStepAt;
        } catch (DocumentOperationException.Canceled e) {
            // if stop was pressed then
            if (!listener.isCanceled() && stopPressed.get()) {
                return 0;
            }
            throw e;
        }
    }

    /**
     * Counts the paired hits at the front of the queue. Normally it stops at the first non-paired
     * entry; in verify mode it scans everything and throws if a paired hit follows the last
     * non-paired one, for example paired, paired, unpaired, paired gives 2 against 3.
     */
    static int countPairedHits(TreeSet<AssemblyRead> sortedNodes) {
        int result = 0;
        int guess = -1;
        for (AssemblyRead n : sortedNodes) {
            if(n.isPairedHit()) {
                result++;
            } else {
                // when performing tests, assert that no paired hits come after this one
                guess = result;
                if(!AssemblyRead.verifyMode) {
                    break;
                }
            }
        }
        if(guess >= 0 && guess != result) {
            throw new IllegalStateException("potentialQuickerReturnValue="+guess+" pairedHitCount="+result);
        }
        return result;
    }
    
    /**
     * In verify mode only, checks the running paired-hit count against a recount of the queue.
     */
    public static void verifyPairedHitCount(ScaffoldAssembly p) {
        if(!AssemblyRead.verifyMode) {
            return;
        }
        int pairedHitsLeftByCount = countPairedHits(p.sortedNodes);
        if(pairedHitsLeftByCount != p.statistics.pairedHitsLeft) {
            throw new IllegalStateException("should be "+pairedHitsLeftByCount+" but got "+p.statistics.pairedHitsLeft);
        }
    }

    /**
     * Empty queue gives 0; a queued read without a hit raises an exception.
     */
    private static float topHitScore(TreeSet<AssemblyRead> sortedNodes) {
        if (sortedNodes.isEmpty()) {
            return 0;
        }
        ContigBlastResult blast = sortedNodes.iterator().next().bestHit;
        if (blast == null) {
            throw new IllegalStateException();
        }
        return blast.score;
    }

    /**
     * Drops trimmed bases from both ends; for example a 100-base read with 5 leading and 3
     * trailing trimmed bases keeps bases 5 to 96, 92 in all. Only the leading trim is recorded,
     * keyed by node id.
     */
    private static SequenceCharSequence trimmedReadSequence(SequenceDocument unalignedDoc, ScaffoldAssembly p, int nextNodeToProcess) throws DocumentOperationException {
        SequenceCharSequence charSequence = unalignedDoc.getCharSequence();
        int leadingGapsToTrim = FastReferenceSequenceAssembly.getTrimLength(unalignedDoc, true);
        int trailingGapsToTrim = FastReferenceSequenceAssembly.getTrimLength(unalignedDoc, false);
        if(leadingGapsToTrim > 0 || trailingGapsToTrim > 0){
            // strip the bases we are trimming off
            charSequence = charSequence.subSequence(leadingGapsToTrim, charSequence.length() - trailingGapsToTrim);

            if(leadingGapsToTrim > 0) {
                // remember how many bases were trimmed from the start of this read
                p.setLeadingTrim(nextNodeToProcess, leadingGapsToTrim);
            }
        }
        return charSequence;
    }

    private static void verifyConsensus(ScaffoldAssembly p) throws DocumentOperationException {
        if(debugConsensusCheck) {
            long start = Logs.start();
            for (FastDeNovoAssemblyContig contig : p.contigs) {
                ConsensusVerifier.verify(contig, p);
            }
            Logs.duration(start, 100, "Verify consensus is correct");
        }
    }

    /**
     * Each contig gets one progress subtask and a cancellation check; a contig that FineTuner does
     * not handle gets one extra polish pass before the common polishing sequence.
     */
    private static void fineTuneContigs(ProgressListener listener, ScaffoldAssembly p, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences) throws DocumentOperationException {
        CompositeProgressListener composite = new CompositeProgressListener(listener, p.contigs.size());
        for(int i = 0; i < p.contigs.size(); i++) {
            FastDeNovoAssemblyContig contig = p.contigs.get(i);
            if(p.contigs.size() == 1) {
                composite.beginSubtask("Fine tuning contig");
            } else {
                composite.beginSubtask(String.format("Fine tuning contig %,d of %,d", i + 1, p.contigs.size()));
            }
            if(composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(FineTuner.fineTune(p, contig, referencedSequences)) {
                polishContig(p, contig);
            } else {
                ContigPolisher.polish(contig, p);
                polishContig(p, contig);
            }
        }
    }

    /**
     * Alternates realignment and polishing at level 2 then level 0, with a cleanup in between; the
     * debug prints are switched off by the local constant.
     */
    public static void polishContig(ScaffoldAssembly p, FastDeNovoAssemblyContig contig) throws DocumentOperationException {
        final boolean polishDebug = false;
        contig.realign(p, 2);
        ContigPolisher.polish(contig, p);
        if(polishDebug) {
            ContigPolisher.debugPrint(contig, "after level 2a", p);
        }
        contig.realign(p, 2);
        if(polishDebug) {
            ContigPolisher.debugPrint(contig, "after level 2b", p);
        }

        ContigPolisher.cleanUp(contig, p, false);

        contig.realign(p, 0);
        ContigPolisher.polish(contig, p);
        if(polishDebug) {
            ContigPolisher.debugPrint(contig, "after level 0a", p);
        }
        contig.realign(p, 0);
        if(polishDebug) {
            ContigPolisher.debugPrint(contig, "after level 0b", p);
        }
    }

    private static void emitContigs(Assembler.Callback callback, List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode, AssemblyRead[] nodes, final ScaffoldAssembly p, ProgressListener listener, int maximumNumberOfContigsToGenerate) throws DocumentOperationException {
        int contigCount = p.contigs.size();
        // Two subtasks per contig: one for building the alignment and one for saving it.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, contigCount * 2);

        final Map<FastDeNovoAssemblyContig, Integer> scores = new LinkedHashMap<FastDeNovoAssemblyContig, Integer>();
        // Scores are read counts including condensed duplicates, computed once so the sort does
        // not recount them.
        for(FastDeNovoAssemblyContig c : p.contigs) {
            scores.put(c, p.progress.countReads(c));
        }

        // Sorts by read count, most first, then by consensus length, longest first; so "Contig 1"
        // is always the contig with the most reads.
        Collections.sort(p.contigs, (c1, c2) -> {
            int byReads = scores.get(c2) - scores.get(c1);
            if(byReads != 0) {
                return byReads;
            }
            return c2.getConsensusLength() - c1.getConsensusLength();
        });

        for(int i = 0; i < contigCount; i++) {
            final FastDeNovoAssemblyContig contig = p.contigs.get(i);
            // Contigs past the limit have their reads detached, so emitUnusedReads later reports
            // those reads as unused.
            if(i >= maximumNumberOfContigsToGenerate) {
                for(int j = 0; j < contig.readCount; j++) {
                    contig.reads[j].contig = null;
                }
                continue;
            }
            if(contigCount > 1) {
                compositeProgress.beginSubtask("Creating contig " + StringUtilities.commaFormat(i + 1) + " of " + StringUtilities.commaFormat(contigCount));
            } else {
                compositeProgress.beginSubtask("Creating contig");
            }

            String contigName = "Contig " + (i + 1);
            SequenceAlignmentDocument contigDoc = buildContigDocument(contig, nodes, reverseOfReferenceDocumentByNode, referencedSequencesByNode, contigName, compositeProgress, p);

            if(contigCount > 1) {
                compositeProgress.beginSubtask("Saving contig " + StringUtilities.commaFormat(i + 1) + " of " + StringUtilities.commaFormat(contigCount));
            } else {
                compositeProgress.beginSubtask("Saving contig");
            }
            DefaultNucleotideSequence consensus = new DefaultNucleotideSequence(contigName, ConsensusVerifier.getConsensus(contig));
            if(contig.isCircular()) {
                consensus.setCircular(true);
            }

            // The only-contig flag is true only when the assembly produced a single contig.
            callback.addContigDocument(contigDoc, consensus, contigCount == 1 && i == 0, compositeProgress);
        }
        emitUnusedReads(callback, reverseOfReferenceDocumentByNode, referencedSequencesByNode, nodes, p);
    }

    /**
     * This will output the original documents, not the trimmed versions
     */
    private static void emitUnusedReads(Assembler.Callback callback, List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode, AssemblyRead[] nodes, ScaffoldAssembly p) throws DocumentOperationException {
        // A pair whose two reads are both unused is emitted once, from the lower index; a read
        // whose mate is placed in a contig is emitted alone.
        for(int i = 0 ; i < nodes.length; i++) {
            AssemblyRead n = nodes[i];
            if(n.contig == null) {
                int readCount = p.progress.getDuplicateCount(n.documentIndex);
                if(readCount != 1) {
                    // Condensed duplicates left unused would be lost here, so any count other than
                    // 1 raises an exception.
                    throw new IllegalStateException("Unused reads with duplicates should have been converted to a contig but got "+readCount);
                }
                NucleotideSequenceDocument unalignedDoc = reverseOfReferenceDocumentByNode.get(i);
                int mateIndex = n.mateIndex;
                SequenceAlignmentDocument.ReferencedSequence refSeq = referencedSequencesByNode != null ? referencedSequencesByNode.get(n.documentIndex) : null;
                if(mateIndex >= 0 && nodes[mateIndex].contig == null) {
                    if(mateIndex >= i) {
                        NucleotideSequenceDocument mate = reverseOfReferenceDocumentByNode.get(mateIndex);
                        SequenceAlignmentDocument.ReferencedSequence mateRefSeq = referencedSequencesByNode != null ? referencedSequencesByNode.get(n.mateIndex) : null;
                        callback.addUnusedRead(new AssemblerInput.Read(unalignedDoc, mate, n.expectedMateDistance, nodes[mateIndex].expectedMateDistance,  refSeq, mateRefSeq), ProgressListener.EMPTY);
                    }
                } else {
                    callback.addUnusedRead(new AssemblerInput.Read(unalignedDoc, refSeq), ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * With duplicate condensing the node stands for all of its identical copies; otherwise for its
     * single input document.
     */
    private static List<NucleotideSequenceDocument> readsForNode(ScaffoldAssembly p, List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode, int readIndex) {
        if(p.progress.hasDuplicates) {
            return p.progress.getDuplicates(readIndex);
        }
        return Collections.singletonList(reverseOfReferenceDocumentByNode.get(readIndex));
    }

    /**
     * Copy 0 takes its reference from the per-node list, later copies from the loader; the Holder
     * lets positionedRead clear the reference when it trims a read.
     */
    private static Holder<SequenceAlignmentDocument.ReferencedSequence> referenceForRead(ScaffoldAssembly p, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode, int readIndex, int indexWithinDuplicates) {
        SequenceAlignmentDocument.ReferencedSequence result;
        if(referencedSequencesByNode != null) {
            if(indexWithinDuplicates > 0) {
                result = p.progress.getDuplicateReference(readIndex, indexWithinDuplicates);
            } else {
                result = referencedSequencesByNode.get(readIndex);
            }
        } else {
            result = null;
        }
        return new Holder<SequenceAlignmentDocument.ReferencedSequence>(result);
    }

    private static SequenceAlignmentDocument buildContigDocument(FastDeNovoAssemblyContig contig, AssemblyRead[] nodes, List<NucleotideSequenceDocument> reverseOfReferenceDocumentByNode, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequencesByNode, String contigName, ProgressListener listener, ScaffoldAssembly p) throws DocumentOperationException {
        int lowestChallengerStart = Integer.MAX_VALUE;
        int highestChallengerEnd = Integer.MIN_VALUE;
        int readCount = contig.readCount;

        {
            // Trimmed reads are first stretched back to their original length.
            correctReadBounds(contig, reverseOfReferenceDocumentByNode, p);
        }

        // Reads are ordered by start position, and sortedIndex records each read's rank for the
        // mate lookups below.
        Arrays.sort(contig.reads, 0, contig.readCount, new Comparator<AssemblyRead>() {
            private int compareByStart(AssemblyRead first, AssemblyRead second) {
                return first.position - second.position;
            }
        
            @Override
            public int compare(AssemblyRead first, AssemblyRead second) {
                return compareByStart(first, second);
            }
        });

        for(int i = 0 ; i < readCount; i++) {
            AssemblyRead n = contig.reads[i];
            n.sortedIndex = i;
            int challengerStart = n.getStart();
            int challengerEnd = n.getEnd();
            // In circular contigs reads starting before the contig start are shifted by whole
            // circle lengths; for example a circle of 1,000 starting at 0 moves a read at -30 to
            // 970.
            if(contig.circularLength > 0) {
                while (challengerStart < contig.start) {
                    challengerStart += contig.circularLength;
                    challengerEnd += contig.circularLength;
                }
            }
            lowestChallengerStart = Math.min(lowestChallengerStart, challengerStart);
            highestChallengerEnd = Math.max(highestChallengerEnd, challengerEnd + 1);
        }

        // A circular contig always spans at least its own start to end.
        if(contig.circularLength > 0) {
            lowestChallengerStart = Math.min(lowestChallengerStart, contig.start);
            highestChallengerEnd = Math.max(highestChallengerEnd, contig.end + 1);
        }
        // Counts every copy of condensed duplicates, so the alignment may hold more sequences than
        // the contig has nodes.
        int newTotal = p.progress.countReads(contig);

        // The on-disk builder is used only for large contigs without referenced sequences; it
        // cannot carry referenced sequences.
        boolean useBuilder = referencedSequencesByNode == null && newTotal >= FastAssemblerPlugin.getOnDiskContigThreshold();
        SequenceListOnDisk.Builder builder = useBuilder ? new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true) : null;
        if(builder != null && contig.circularLength > 0) {
            builder.setCircularAlignmentLength(contig.circularLength);
        }
        SequenceDocument[] sequences = useBuilder ? null : new SequenceDocument[newTotal];
        CompositeProgressListener composite = new CompositeProgressListener(listener, 2);
        composite.setMessage("Creates sequences for contig");

        int nextArrayIndex = 0;
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = (referencedSequencesByNode != null) ? new ArrayList<SequenceAlignmentDocument.ReferencedSequence>() : null;
        int[] firstSequenceForNode = useBuilder ? null : new int[readCount];
        for(int i = 0; i < readCount; i++) {
            if(i % 1000 == 0 && i > 0) {
                composite.setProgressOrThrow(i, readCount, String.format("Creating sequences for contig. Done %,d of %,d", i, readCount));
            }
            AssemblyRead n = contig.reads[i];
            // A mate counts only if it sits in the same contig.
            AssemblyRead n2 = n.mateIndex >= 0 && nodes[n.mateIndex].contig == n.contig ? nodes[n.mateIndex] : null;
            boolean hasVisibleMate = n2 != null;
            
            List<NucleotideSequenceDocument> thisRead = readsForNode(p, reverseOfReferenceDocumentByNode, n.documentIndex);
            
            List<NucleotideSequenceDocument> thisMate = hasVisibleMate ? readsForNode(p, reverseOfReferenceDocumentByNode, n.mateIndex) : null;
            if(!useBuilder) {
                firstSequenceForNode[i] = nextArrayIndex;
            }
            
            int copies = thisRead.size();
            for(int j = 0; j < copies; j++) {
                NucleotideSequenceDocument read = thisRead.get(j);
                Holder<SequenceAlignmentDocument.ReferencedSequence> refSeq = referenceForRead(p, referencedSequencesByNode, n.documentIndex, j);
                
                SequenceDocument positionedRead = positionedRead(read, lowestChallengerStart, highestChallengerEnd, newTotal, n, n2, refSeq, contig.circularLength);
                if(builder == null) {
                    sequences[nextArrayIndex++] = positionedRead;
                    if(referencedSequences != null) {
                        referencedSequences.add(refSeq.get());
                    }
                } else {
                    if(hasVisibleMate) {
                        NucleotideSequenceDocument mateDoc = thisMate.get(j);
                        // With the builder, each pair is added once, when the read of lower rank
                        // is visited; the later-ranked read is skipped because it went in with its
                        // mate.
                        if(n2.sortedIndex > i) {
                            SequenceDocument positionedMate = positionedRead(mateDoc, lowestChallengerStart, highestChallengerEnd, newTotal, n2, n, null, contig.circularLength);
                            builder.addSequenceWithMate(positionedRead, positionedMate, n.getMateDistance(), n2.getMateDistance(), ProgressListener.EMPTY);
                        }
                    } else {
                        builder.addSequence(positionedRead, ProgressListener.EMPTY);
                    }
                }
            }
        }

        if(listener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        composite.beginNextSubtask();
        composite.setMessage("");
        DefaultAlignmentDocument doc;
        if(builder != null) {
            doc = builder.toAlignmentDocument(composite);
            doc.setName(contigName);
        } else {
            doc = new DefaultAlignmentDocument(contigName, sequences);
            // Mates are set copy by copy: copy j1 of one read is paired with copy j1 of its mate,
            // using the first array slot recorded for each node.
            for(int i = 0; i < readCount; i++) {
                final AssemblyRead n = contig.reads[i];
                if(n.mateIndex >= 0) {
                    AssemblyRead n2 = nodes[n.mateIndex];
                    if(n2.contig == contig) {
                        final int firstSequenceA = firstSequenceForNode[i];
                        final int firstSequenceB = firstSequenceForNode[n2.sortedIndex];

                        int times = p.progress.getDuplicateCount(n.documentIndex);
                        for(int j1 = 0; j1 < times; j1++) {
                            doc.setMates(firstSequenceA + j1, firstSequenceB + j1, n.getMateDistance());
                        }
                    }
                }
            }
        }

        if(listener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        doc.setContig(true);
        if(builder == null && contig.circularLength > 0) {
            doc.setCircularLength(contig.circularLength);
        }
        if(referencedSequences != null) {
            // Referenced sequences were collected in array order, so entry i belongs to alignment
            // sequence i.
            for(int i = 0 ; i < newTotal; i++) {
                SequenceAlignmentDocument.ReferencedSequence ref = referencedSequences.get(i);
                if(ref != null) {
                    doc.setReferencedSequence(i, ref);
                }
            }
        }
        return doc;
    }

    private static SequenceDocument positionedRead(SequenceDocument read,
                                                   int lowestChallengerStart,
                                                   int highestChallengerEnd,
                                                   int newTotal,
                                                   AssemblyRead n,
                                                   AssemblyRead n2,
                                                   Holder<SequenceAlignmentDocument.ReferencedSequence> refSeq,
                                                   int circularLength) {
        // Gaps before and after place the read inside the contig's overall span.
        int addGapsBefore = n.position - lowestChallengerStart;
        int addGapsAfter = highestChallengerEnd - (n.position + n.getExtent());

        // For circular contigs the leading gap is brought into the range 0 to the circle length;
        // for example -20 in a circle of 1,000 becomes 980 while the trailing gap drops by 1,000.
        while(circularLength > 0 &&addGapsBefore < 0) {
            addGapsBefore += circularLength;
            addGapsAfter -= circularLength;
        }
        while(circularLength > 0 &&addGapsBefore >= circularLength) {
            addGapsBefore -= circularLength;
            addGapsAfter += circularLength;
        }
        // Redundant bases are stripped only in alignments of 10,000 sequences or more.
        boolean stripRedundantBases = newTotal >= 10000;
        int stripRedundantBasesBefore = 0;
        int stripRedundantBasesAfter = 0;
        
        // Mates facing opposite ways: the part of a reversed read lying before its mate's start,
        // or of a forward read lying past its mate's end, is cut; for example a reversed read at
        // 100 with its mate at 130 loses 30 bases from the start.
        if(n2 != null && n.reversed != n2.reversed) {
            if(n.reversed) {
                stripRedundantBasesBefore = n2.getStart() - n.getStart();
            } else {
                stripRedundantBasesAfter = n.getEnd() - n2.getEnd();
            }

            if((stripRedundantBasesBefore > 0) || (stripRedundantBasesAfter > 0)) {
                // read trimmed relative to mate, so the referenced sequence no longer applies
                if(refSeq != null) {
                	refSeq.set(null);
                }
            }
        }

        final boolean alsoTrimReferencedSequence = refSeq != null && refSeq.get() != null;

        SequenceDocument result = FastReferenceSequenceAssembly.createPositionedSequence(addGapsBefore, addGapsAfter, n.sequenceData, n.reversed, read, null, stripRedundantBases, 1, -1, alsoTrimReferencedSequence);
        if(stripRedundantBasesBefore > 0) {
            result = FastReferenceSequenceAssembly.trimStart(result, stripRedundantBasesBefore);
        }

        if(stripRedundantBasesAfter > 0) {
            result = FastReferenceSequenceAssembly.trimEnd(result, stripRedundantBasesAfter);
        }
        return result;
    }


    /**
     * Undoes the trimming of reads before documents are built, unless loner-area removal is on. A
     * reversed read is extended by its trailing trim and a forward read by its leading trim, since
     * that end lies at the contig's left; for example a forward 100-base read trimmed 5 and 3
     * moves 5 left and gets originalLength 100.
     */
    private static void correctReadBounds(FastDeNovoAssemblyContig contig, List<? extends SequenceDocument> reverseOfReferenceDocumentByNode, ScaffoldAssembly p) {

        if(AssemblyFlags.removeLonerAreas) {
            return;
        }
        int readCount = contig.readCount;
        for(int i = 0 ; i < readCount; i++) {
            final AssemblyRead n2 = contig.reads[i];
            SequenceCharSequence charSequence = reverseOfReferenceDocumentByNode.get(n2.documentIndex).getCharSequence();
            if(charSequence.length() != n2.getLength()) {
                SequenceDocument read = reverseOfReferenceDocumentByNode.get(n2.documentIndex);
                int leadingGaps = FastReferenceSequenceAssembly.getTrimLength(read, true);
                int trailingGaps = FastReferenceSequenceAssembly.getTrimLength(read, false);
                assert n2.getLength() + leadingGaps + trailingGaps == charSequence.length();
                if(n2.reversed) {
                    n2.position -= trailingGaps;
                    n2.setSequence(n2.sequenceData.extendStart(trailingGaps), p);
                } else {
                    n2.position -= leadingGaps;
                    n2.setSequence(n2.sequenceData.extendStart(leadingGaps), p);
                }

                n2.originalLength = charSequence.length();
                n2.updateBounds();

            }
        }
    }

    public boolean canRunOnGeneiousServer() {
        return true;
    }

    public double getMenuPosition() {
        return 0.1;
    }
}
