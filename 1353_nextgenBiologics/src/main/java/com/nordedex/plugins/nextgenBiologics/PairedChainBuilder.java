/*
 * Extends antibody read pairs by merging each heavy and light read with a longer unpaired read of
 * the same chain. A first pass indexes qualifying unpaired reads in separate heavy and light
 * multimaps. Each read is keyed by both halves of its CDR3, so a candidate is found when either
 * half matches exactly. A second pass visits each mate pair once, scores candidates against each
 * read with countOverlapMismatches, keeps the best per V/J gene label and splices candidate and
 * read by quality in buildMergedSequence. Every merged heavy is paired with every merged light in
 * a new list that keeps the input's name and clustering properties.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableConstants;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SizedBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class PairedChainBuilder {
    /**
     * Accepts exactly one sequence list with paired-read information. identityThreshold is a
     * percentage that findExtendedMates turns into a mismatch budget per read. Throws when no pair
     * gets both chains extended, or when cancelled after the list is built.
     */
    public static AnnotatedPluginDocument buildExtendedPairs(AnnotatedPluginDocument[] pairsDocument, int identityThreshold, ProgressListener progress) throws DocumentOperationException {
        if (pairsDocument.length != 1 || !DefaultSequenceListDocument.class.isAssignableFrom(pairsDocument[0].getDocumentClass())) {
            throw new DocumentOperationException("Only supported on a single sequence list");
        }
        DefaultSequenceListDocument pairs = (DefaultSequenceListDocument) pairsDocument[0].getDocument();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 4);
        final SizedBuilder builder;
        {
            int maxGap = 100;
            builder = new SizedBuilder(maxGap);
        }
        Multimap<String, IndexedSequence> heavyResults = ArrayListMultimap.create();
        Multimap<String, IndexedSequence> lightResults = ArrayListMultimap.create();
        PairedReadManager prm = pairs.getImmutablePairedReadManager();
        List<NucleotideSequenceDocument> sequences = pairs.getNucleotideSequences();
        int sequenceCount = sequences.size();
        int fullHeavy = 0;
        int fullLight = 0;
        int singles = 0;
        int pairsCount = 0;
        int heavyExtended = 0;
        int lightExtended = 0;
        int pairsExtended = 0;
        // Single-element array so findExtendedMates can increment it; it counts reads whose best
        // matches span more than one V/J label.
        int[] multipleExtended = new int[1];
        int maxPairs = 0;
        // An unpaired read must run at least minForSingles bases past the end of FR4, and any
        // Overlap annotation must be at least minForOverlap bases long.
        int minForSingles = 15;
        int minForOverlap = 5;
        compositeProgressListener.beginSubtask("Building Full Sequence Index");
        for (int i = 0; i < sequenceCount; i++) {
            compositeProgressListener.setProgressOrThrow(i, sequenceCount, i % 1000 == 0);
            NucleotideSequenceDocument sequence = sequences.get(i);
            int mateIndex = prm.getMateIndex(i);
            if (mateIndex < 0) {
                BiologicsChain chain = getChain(sequence);
                if (chain != null) {
                    ++singles;
                    SequenceAnnotationInterval framework1 = findSingleIntervalAnnotation(sequence, "FR1", "FR");
                    SequenceAnnotationInterval framework4 = findSingleIntervalAnnotation(sequence, "FR4", "FR");
                    SequenceAnnotationInterval overlap = findSingleIntervalAnnotation(sequence, null, "Overlap");
                    SequenceAnnotationInterval noOverlap = findSingleIntervalAnnotation(sequence, null, "No Overlap");
                    // A read covers when it has no "No Overlap" annotation, and either no Overlap
                    // annotation or one of at least minForOverlap bases.
                    boolean covers = noOverlap == null && (overlap == null || overlap.getLength() >= minForOverlap);
                    String cdr3 = getCdr3Sequence(sequence);
                    if (cdr3 != null && covers && framework1 != null && framework4 != null) {
                        // FR4 ends are 1-based inclusive, so with FR4 ending at 380 the read needs
                        // a length of at least 395 (380 + 15).
                        if (framework4.getMaximumIndex() + minForSingles <= sequence.getSequenceLength()) {
                            if (chain.isHeavy()) {
                                ++fullHeavy;
                            }
                            else {
                                ++fullLight;
                            }
                            IndexedSequence indexedSequence = new IndexedSequence(sequence);
                            Multimap<String, IndexedSequence> results = chain.isHeavy() ? heavyResults : lightResults;
                            boolean matched = false;
                            // An identical sequence already indexed under this CDR3 absorbs the
                            // new read's copy count instead of being added again, so isBetterThan
                            // later favours frequent variants.
                            for (Iterator<IndexedSequence> iterator = lookupCandidates(results, cdr3).iterator(); iterator.hasNext(); ) {
                                IndexedSequence candidate = iterator.next();
                                if (candidate.sequence.equals(indexedSequence.sequence)) {
                                    candidate.copyCount += indexedSequence.copyCount;
                                    matched = true;
                                    break;
                                }
                            }
                            // Indexed under both halves so lookupCandidates finds it for any CDR3
                            // sharing either half; the same object sits in the multimap twice and
                            // lookupCandidates collapses the duplicate.
                            if (!matched) {
                                results.put(getKeyHalf(cdr3, false), indexedSequence);
                                results.put(getKeyHalf(cdr3, true), indexedSequence);
                            }
                        }
                    }
                }
            }
        }
        Logs.info("single sequences=%,d fullHeavy=%,d fullLight=%,d", singles, fullHeavy, fullLight);

        compositeProgressListener.beginSubtask("Building extended pairs");
        SequenceListOnDisk.Builder results = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (int i = 0; i < sequenceCount; i++) {
            compositeProgressListener.setProgressOrThrow(i, sequenceCount, i % 1000 == 0);
            NucleotideSequenceDocument sequence = sequences.get(i);
            int mateIndex = prm.getMateIndex(i);
            // Visiting a pair only from its lower index handles each pair once; unpaired reads,
            // with a negative mate index, fail this test.
            if (mateIndex > i) {
                NucleotideSequenceDocument mate = sequences.get(mateIndex);
                BiologicsChain sourceChain = getChain(sequence);
                BiologicsChain mateChain = getChain(mate);
                // Pairs are skipped when either read lacks a single heavy or light chain, or when
                // both reads report the same chain.
                if (sourceChain == null || mateChain == null || sourceChain == mateChain) {
                    continue;
                }
                ++pairsCount;
                NucleotideSequenceDocument heavy;
                NucleotideSequenceDocument light;
                if (sourceChain.isHeavy()) {
                    heavy = sequence;
                    light = mate;
                }
                else {
                    heavy = mate;
                    light = sequence;
                }
                List<SequenceDocument> fullHeavies = findExtendedMates(heavyResults, heavy, multipleExtended, identityThreshold);
                List<SequenceDocument> fullLights = findExtendedMates(lightResults, light, multipleExtended, identityThreshold);
                if (!fullHeavies.isEmpty()) {
                    ++heavyExtended;
                }
                if (!fullLights.isEmpty()) {
                    ++lightExtended;
                }
                // Only pairs where both chains found an extension are written, though the counters
                // above still record one-sided successes.
                if (!(!fullHeavies.isEmpty() && !fullLights.isEmpty())) {
                    continue;
                }
                ++pairsExtended;
                // With two heavy and three light merged sequences, six mate pairs are written and
                // maxPairs is at least 6.
                maxPairs = Math.max(maxPairs, fullHeavies.size() * fullLights.size());
                for (SequenceDocument fullHeavy2 : fullHeavies) {
                    for (SequenceDocument fullLight2 : fullLights) {
                        results.addSequenceWithMate(fullHeavy2, fullLight2, 1000, -1000, ProgressListener.EMPTY);
                    }
                }
            }
        }
        Logs.info("extended heavy=%,d light=%,d pairs=%,d multiple=%,d maxPairs=%,d", heavyExtended, lightExtended, pairsExtended, multipleExtended[0], maxPairs);
        if (results.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("No pairs found");
        }

        DefaultSequenceListDocument extendedPairs = results.toSequenceListDocument(ProgressListener.EMPTY);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        BiologicsTableConstants.copyHiddenPropertiesForClusteringWithoutAnnotating(pairs, extendedPairs);
        extendedPairs.setName(pairs.getName());
        return DocumentUtilities.createAnnotatedPluginDocument(extendedPairs);
    }

    /**
     * An indexed unpaired read: its uppercased bases, the 0-based start of its CDR3, the V/J label
     * used to group candidates, and a copy count merged from identical reads.
     */
    private static class IndexedSequence {
        NucleotideGraphSequenceDocument document;
        String sequence;
        String vjGenes;
        int cdr3Start;
        int copyCount;

        /**
         * Throws IllegalStateException when no usable CDR3 exists; the only caller checks
         * getCdr3Sequence first, which applies the same annotation test. The document must be a
         * NucleotideGraphSequenceDocument because buildMergedSequence reads its qualities. The
         * copy count comes from the sequence count field, or 1 when that field is absent.
         */
        public IndexedSequence(SequenceDocument sequence) {
            this.sequence = sequence.getSequenceString().toUpperCase();
            this.cdr3Start = getCdr3StartIndex(sequence);
            if (this.cdr3Start < 0) {
                throw new IllegalStateException();
            }
            Object countValue = sequence.getFieldValue(NextgenBiologicsSingleCell.sequenceCountField.getCode());
            this.copyCount = countValue != null ? (Integer) countValue : 1;
            this.vjGenes = getVjGeneName(sequence);
            this.document = (NucleotideGraphSequenceDocument) sequence;
        }

        public String getFromCdr3() {
            return this.sequence.substring(cdr3Start);
        }
        public String getBeforeCdr3() {
            return this.sequence.substring(0, cdr3Start);
        }

        /**
         * Ranks by higher copy count, then longer sequence, then lexicographically smaller bases,
         * so ties between distinct sequences are broken deterministically.
         */
        public boolean isBetterThan(IndexedSequence other) {
            if (this.copyCount > other.copyCount) {
                return true;
            }
            else if (this.copyCount < other.copyCount) {
                return false;
            }
            else if (this.sequence.length() > other.sequence.length()) {
                return true;
            }
            else if (this.sequence.length() < other.sequence.length()) {
                return false;
            }
            return this.sequence.compareTo(other.sequence) < 0;
        }
    }

    /**
     * Hamming distance in which an N on either side never counts, stopping once the count passes
     * threshold. Unequal lengths return threshold + 1, which the caller treats as a failed match.
     */
    private static int countMismatches(String a, String b, int threshold) {
        if (a.length() != b.length()) {
            return threshold + 1;
        }
        int mismatchCount = 0;
        for (int i = 0; i < a.length(); i++) {
            char ca = a.charAt(i);
            char cb = b.charAt(i);
            if (ca != cb && ca != 'N' && cb != 'N' && ++mismatchCount > threshold) {
                return mismatchCount;
            }
        }
        return mismatchCount;
    }

    /**
     * Compares b with the prefix (fromStart) or the suffix of a, so a must be at least as long as
     * b. For example, a "ACGTAC" and b "TAC" with fromStart false compares "TAC" with "TAC" and
     * gives 0.
     */
    private static int countOverlapMismatches(String a, String b, boolean fromStart, int threshold) {
        if (a.length() < b.length()) {
            return threshold + 1;
        }
        else if (fromStart) {
            a = a.substring(0, b.length());
            return countMismatches(a, b, threshold);
        }
        else {
            a = a.substring(a.length() - b.length());
            return countMismatches(a, b, threshold);
        }
    }

    private static int maxMismatches = 10;
    /**
     * Finds indexed reads that overlap source around its CDR3 and extend it upstream. The
     * candidate's part before CDR3 must end with the source's part before CDR3, and the source's
     * part from CDR3 on must start with the candidate's, within the mismatch budget. Returns one
     * merged sequence per V/J label among the lowest-mismatch candidates, or an empty list.
     */
    private static List<SequenceDocument> findExtendedMates(Multimap<String, IndexedSequence> maps, SequenceDocument source, int[] processed, int percentIdentity){
        boolean allowCrossingCdr3 = true;
        String sourceSequence = source.getSequenceString().toUpperCase();
        String cdr3Sequence = getCdr3Sequence(source);
        if (cdr3Sequence == null) {
            return Collections.emptyList();
        }
        int cdr3Start = getCdr3StartIndex(source);
        String sourceCdr3 = sourceSequence.substring(cdr3Start);
        String sourceBeforeCdr3 = sourceSequence.substring(0, cdr3Start);
        List<IndexedSequence> candidates = new ArrayList<IndexedSequence>();
        IndexedSequence best = null;

        // Integer budget from percent identity: identity 98 on a 350-base read gives (2 * 350) /
        // 100 = 7. A total must be strictly below this, so a budget of 0 accepts nothing.
        int percentMismatchThreshold = ((100 - percentIdentity) * sourceSequence.length()) / 100 ;
        int threshold = percentMismatchThreshold;
        int minimumMismatches = threshold + 1;
        for (IndexedSequence indexedSequence : lookupCandidates(maps, cdr3Sequence)) {
            // A failed overlap returns threshold + 1, which alone pushes the sum past the budget,
            // so sequences whose parts don't nest are rejected.
            int beforeMismatches = countOverlapMismatches(indexedSequence.getBeforeCdr3(), sourceBeforeCdr3, false, threshold);
            int fromMismatches = countOverlapMismatches(sourceCdr3, indexedSequence.getFromCdr3(), true, threshold);
            int mismatches = beforeMismatches + fromMismatches;
            if (mismatches < threshold) {
                // Keeps only candidates at the lowest count seen so far and discards the list when
                // a lower count appears; best is the strongest of them by isBetterThan.
                if (candidates.isEmpty() || mismatches < minimumMismatches) {
                    candidates = new ArrayList<IndexedSequence>();
                    candidates.add(indexedSequence);
                    minimumMismatches = mismatches;
                    best = indexedSequence;
                }
                else if (mismatches == minimumMismatches) {
                    candidates.add(indexedSequence);
                    if (indexedSequence.isBetterThan(best)) {
                        best = indexedSequence;
                    }
                }
            }
        }
        if (best == null) {
            return Collections.emptyList();
        }



        List<SequenceDocument> results = new ArrayList<SequenceDocument>();

        // Reduces the tied candidates to the best one per V/J label, in first-seen order, so each
        // distinct gene assignment yields one merged sequence.
        Map<String, IndexedSequence> filteredCandidates = new LinkedHashMap<String, IndexedSequence>();
        for (IndexedSequence candidate : candidates) {
            IndexedSequence existing = filteredCandidates.get(candidate.vjGenes);
            if (existing == null || candidate.isBetterThan(existing)) {
                filteredCandidates.put(candidate.vjGenes, candidate);
            }
        }
        if (filteredCandidates.size() > 1) {
            ++processed[0];
        }
        int i = 1;
        for (IndexedSequence candidate : filteredCandidates.values()) {
            // Never negative, because an accepted overlap requires the candidate's pre-CDR3 part
            // to be at least as long as the source's; it is the number of extra upstream bases.
            int startOffset = candidate.getBeforeCdr3().length() - sourceBeforeCdr3.length();
            String name = source.getName() + "." + i + "." + candidate.document.getName() + " " + candidate.vjGenes;
            SequenceDocument mergedSequence = buildMergedSequence(candidate, (NucleotideGraphSequenceDocument) source, startOffset, name);
            results.add(mergedSequence);
            ++i;
        }
        return results;
    }

    /**
     * Places the source at startOffset in the candidate's coordinates. Positions before
     * startOffset come from the candidate; where both cover a position, the higher quality wins
     * and ties go to the source; past the candidate's end only the source is used. With candidate
     * pre-CDR3 120, source pre-CDR3 20 and source length 250: startOffset is 100, length 350, and
     * merged position 100 maps to source position 0.
     */
    private static SequenceDocument buildMergedSequence(IndexedSequence candidate, final NucleotideGraphSequenceDocument source, int startOffset, String name) {
        int length = startOffset + source.getSequenceLength();
        int[] quality = new int[length];
        char[] sequence = new char[length];
        for (int i = 0; i < length; i++) {
            boolean useCandidate = i < startOffset;
            if (!useCandidate && i < candidate.sequence.length()) {
                useCandidate = candidate.document.getSequenceQuality(i) > source.getSequenceQuality(i - startOffset);
            }
            if (useCandidate) {
                sequence[i] = candidate.sequence.charAt(i);
                quality[i] = candidate.document.getSequenceQuality(i);
            }
            else {
                sequence[i] = source.getCharSequence().charAt(i - startOffset);
                quality[i] = source.getSequenceQuality(i - startOffset);
            }
        }
        String s = new String(sequence);
        NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(quality, 0, 0);
        return new DefaultNucleotideGraphSequence(name, "", s, null, graph);
    }

    @Nonnull
    private static Set<IndexedSequence> lookupCandidates(Multimap<String, IndexedSequence> maps, String cdr3Sequence) {
        Set<IndexedSequence> indexedSequences = new LinkedHashSet<IndexedSequence>();
        indexedSequences.addAll(maps.get(getKeyHalf(cdr3Sequence, false)));
        indexedSequences.addAll(maps.get(getKeyHalf(cdr3Sequence, true)));
        return indexedSequences;
    }

    /**
     * Annotation indices are 1-based inclusive, so an interval 10..12 becomes subSequence(9, 12),
     * three bases. Returns null when no usable CDR3 exists.
     */
    private static String getCdr3Sequence(SequenceDocument source) {
        SequenceAnnotationInterval cdr3Annotation = findSingleIntervalAnnotation(source, "CDR3", "CDR");
        if (cdr3Annotation != null) {
            return source.getCharSequence().subSequence(cdr3Annotation.getMinimumIndex() - 1, cdr3Annotation.getMaximumIndex()).toString().toUpperCase();
        }
        return null;
    }

    /**
     * Splits at length / 2, so for "ARDYW" the first half is "AR" and the other is "DYW";
     * firstHalf false gives the second half.
     */
    private static String getKeyHalf(String cdr3Sequence, boolean firstHalf) {
        int mid = cdr3Sequence.length() / 2;
        return firstHalf ? cdr3Sequence.substring(0, mid) : cdr3Sequence.substring(mid);
    }

    /**
     * Returns the first annotation of the type that has the given name (any name when name is
     * null), a single interval, no truncation at either end and bounds within the sequence;
     * otherwise null.
     */
    private static SequenceAnnotationInterval findSingleIntervalAnnotation(SequenceDocument sequence, String name, String type) {
        for (SequenceAnnotation sequenceAnnotation : SequenceUtilities.getAnnotationsOfType(sequence, type)) {
            if ((name == null || sequenceAnnotation.getName().equals(name)) && sequenceAnnotation.getNumberOfIntervals() == 1) {
                SequenceAnnotationInterval annotationInterval = sequenceAnnotation.getInterval();
                if (!annotationInterval.isTruncatedAtMinimumIndex() && !annotationInterval.isTruncatedAtMaximumIndex()) {
                    if (annotationInterval.getMinimumIndex() >= 1 && annotationInterval.getMaximumIndex() <= sequence.getSequenceLength()) {
                        return annotationInterval;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a chain only when exactly one is annotated and it is heavy or light; any other case
     * gives null, which excludes the read from both passes.
     */
    private static BiologicsChain getChain(NucleotideSequenceDocument sequence) {
        final Set<ChainInstance> chains = AntibodyAnnotations.getBiologicsChains(sequence, true);
        if (chains.size() == 1) {
            BiologicsChain chain = chains.iterator().next().chain;
            if (chain.isLight() || chain.isHeavy()) {
                return chain;
            }
        }
        return null;
    }

    /**
     * 0-based start of the first CDR3 annotation that passes the same checks as
     * findSingleIntervalAnnotation, or -1 when none does.
     */
    private static int getCdr3StartIndex(SequenceDocument source) {
        List<SequenceAnnotation> cdrs = SequenceUtilities.getAnnotationsOfType(source, "CDR");
        for (SequenceAnnotation cdr : cdrs) {
            if (cdr.getName().equals("CDR3") && cdr.getNumberOfIntervals() == 1) {
                SequenceAnnotationInterval interval = cdr.getInterval();
                if (!interval.isTruncatedAtMinimumIndex() && !interval.isTruncatedAtMaximumIndex()) {
                    if (interval.getMinimumIndex() >= 1 && interval.getMaximumIndex() <= source.getSequenceLength()) {
                        return interval.getMinimumIndex() - 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Builds the grouping label from the last V-REGION and last J-REGION gene names. It is "V J"
     * when both exist and the present one otherwise. It is an empty string when neither exists, so
     * all such reads share one group.
     */
    private static String getVjGeneName(SequenceDocument source) {
        List<SequenceAnnotation> gene = SequenceUtilities.getAnnotationsOfType(source, "gene");
        String v = "";
        String j = "";
        for (SequenceAnnotation sequenceAnnotation : gene) {
            if (sequenceAnnotation.getQualifierValue("Region").equals("V-REGION")) {
                v = sequenceAnnotation.getName();
            }
            if (sequenceAnnotation.getQualifierValue("Region").equals("J-REGION")) {
                j = sequenceAnnotation.getName();
            }
        }
        if (v.isEmpty()) {
            return j;
        }
        if (j.isEmpty()) {
            return v;
        }
        return v + " " + j;
    }

}
