/*
 * Groups assembly input reads into duplicate groups and hands the assembler one merged read per
 * group. Reads are grouped when the read and its mate match exactly on sequence, expected mate
 * distance and trim lengths. The constructor decides from flags, preferences and the input whether
 * deduplication applies at all. loadReads then fills the group map. createAssemblerInput can first
 * fold near duplicates (single-base substitutions) into large groups, then records each group's
 * member sequences by index and builds the merged reads. getSequences, getReadCount, countReads
 * and removeDuplicateReads later turn assembly results back into counts of the original reads.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.utilities.ProcessingProgress;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Merges duplicate and near duplicate reads in the assembly input
 */
public class ReadDeduplicator {
    /**
     * Keyed by the read pair, in first-seen order; collectReads and buildSequenceLists both walk
     * values() in this order, so their outputs line up group by group.
     */
    private Map<ReadPairKey, DuplicateGroup> groups = new LinkedHashMap<ReadPairKey, DuplicateGroup>();
    /**
     * One list per group, followed by a second list for the group's mates when it has any, so an
     * index counts read lists and mate lists in group order.
     */
    private final List<List<NucleotideSequenceDocument>> sequenceLists = new ArrayList<List<NucleotideSequenceDocument>>();
    /**
     * Parallel to sequenceLists; its inner lists stay empty when withReferences is false.
     */
    private final List<List<SequenceAlignmentDocument.ReferencedSequence>> referencedLists = new ArrayList<List<SequenceAlignmentDocument.ReferencedSequence>>();
    public final boolean duplicateOptimisation;
    public final boolean nearDuplicateOptimisation;
    private final AssemblerInput assemblerInput;
    private final boolean withReferences;
    /**
     * Set once any key repeats or a near duplicate is folded in; while false, each index stands
     * for a single read and the count methods skip the list lookups.
     */
    public boolean hasDuplicates = false;

    public ReadDeduplicator(AssemblerInput assemblerInput, boolean withReferences, boolean allowNearDuplicates) throws DocumentOperationException {
        
        // Deduplication needs both skip flags off, the preference on (true is the fallback passed
        // in) and no alignment input; near-duplicate merging additionally needs the caller's
        // permission and its own preference.
        duplicateOptimisation = !(AssemblyFlags.skipDuplicates || AssemblyFlags.skipNearDuplicates) && UserEditablePreferences.getBooleanSettingIfNotPresent("DeNovoAssembly.ApplyDuplicateReadOptimisation", true) && !hasAlignment(assemblerInput);
        nearDuplicateOptimisation = duplicateOptimisation && allowNearDuplicates &&
                UserEditablePreferences.getBooleanSettingIfNotPresent("DeNovoAssembly.ApplyDuplicateReadOptimisationForNearDuplicates", true);
        this.assemblerInput = assemblerInput;
        this.withReferences = withReferences;
    }

    public void loadReads(ProgressListener progress) throws DocumentOperationException {
        // The total counts sequences, so a pair advances done by two; for example 3 pairs give
        // total 6 and the loop runs three times.
        int total = (int)assemblerInput.getNumberOfReadSequences();
        int done = 0;

        AssemblerInput.Reads reads = assemblerInput.getReads();
        while(done < total) {
            progress.setProgressOrThrow(done, total);
            AssemblerInput.Read pair = reads.getNextReadPair();
            addRead(pair);
            done++;
            if(pair.getMate() != null) {
                done++;
            }
        }
    }

    /**
     * Reports whether the input is alignment-based, either from its documents or, when there are
     * none, from any read already carrying a contig; deduplication is then switched off in the
     * constructor.
     */
    private boolean hasAlignment(AssemblerInput assemblerInput) throws DocumentOperationException {
        List<AnnotatedPluginDocument> allFiles = assemblerInput.getAnnotatedPluginDocuments();
        if(allFiles != null) {
            for (AnnotatedPluginDocument apd : allFiles) {
                if (DocumentType.isAlignmentAndNotSequence(apd)) {
                    return true;
                }
            }
        }
        else {
            // Without document files, this walks the reads until the first one placed on a contig
            // is found.
            AssemblerInput.Reads reads = assemblerInput.getReads();
            while(reads.hasNext()) {
                AssemblerInput.Read pair = reads.getNextReadPair();
                if(pair.getContig() != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The first read with a given key opens a new group; any later read with an equal key joins it
     * and marks the input as having duplicates.
     */
    private void addRead(AssemblerInput.Read read) {
        ReadPairKey key = keyFor(read);
        DuplicateGroup group = groups.get(key);
        if(group == null) {
            group = new DuplicateGroup();
            groups.put(key, group);
        }
        else {
            hasDuplicates = true;
        }
        group.add(read);
    }

    /**
     * Must run after mergeDuplicates so folded-in reads land in their parent's lists; groups
     * removed by that merge get no entry.
     */
    private void buildSequenceLists() {
        for(DuplicateGroup group : groups.values()) {
            List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
            List<NucleotideSequenceDocument> mates = new ArrayList<NucleotideSequenceDocument>();
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
            List<SequenceAlignmentDocument.ReferencedSequence> referencedMates = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();

            for(AssemblerInput.Read read : group.reads) {
                sequences.add(read.getRead());

                NucleotideSequenceDocument mate = read.getMate();
                // The referenced lists are filled only alongside the sequences, keeping positions
                // in both lists aligned for getReferencedSequence.
                if(withReferences) {
                    referencedSequences.add(read.getReadReferencedDocument());
                }
                if(mate != null) {
                    mates.add(mate);
                    if(withReferences) {
                        referencedMates.add(read.getMateReferencedDocument());
                    }
                }
            }

            sequenceLists.add(sequences);
            referencedLists.add(referencedSequences);
            // A group's reads all have mates or none do, since the mate key is part of the group
            // key, so a mate list is added only for paired groups.
            if(!mates.isEmpty()) {
                sequenceLists.add(mates);
                referencedLists.add(referencedMates);
            }
        }
    }

    /**
     * key is an index into sequenceLists, so the result is the number of original sequences that
     * the merged sequence stands for.
     */
    public int getReadCount(int key) {
        if(!hasDuplicates) return 1;
        return getSequences(key).size();
    }

    public List<NucleotideSequenceDocument> getSequences(int key) {
        // Work out which sequences (and mates) are associated with this key (index to a sequence from the unique read set)
        return sequenceLists.get(key);
    }

    /**
     * i is a position within the list at readIndex, matching the position of the sequence in
     * getSequences.
     */
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int readIndex, int i) {
        if(!withReferences) return null;

        return referencedLists.get(readIndex).get(i);
    }

    /**
     * Sums, over the contig's reads, how many original reads each one stands for; without
     * duplicates this is just the contig's read count.
     */
    public int countReads(FastDeNovoAssemblyContig contig) {
        if(!hasDuplicates) return contig.readCount;

        int readsInContig = 0;
        for (int i = 0; i < contig.readCount; i++) {
            readsInContig += getReadCount(contig.reads[i].readIndex);
        }
        return readsInContig;
    }

    /**
     * Holds every read sharing one key, plus any near-duplicate reads folded in by
     * mergeDuplicates.
     */
    private static class DuplicateGroup {
        /**
         * The first entry is the representative whose sequence, name and trims shape the merged
         * read.
         */
        List<AssemblerInput.Read> reads = new ArrayList<AssemblerInput.Read>();
        /**
         * Reads that match {@link #reads} exactly
         */
        private int duplicateCount;
        /**
         * Reads that do not match {@link #reads} exactly, but are close matches
         */
        private int nearDuplicateCount;
        /**
         * If merged into another read, the group that we merged into
         */
        private DuplicateGroup parent;

        /**
         * Counts every exact read, including the first, so a group of three identical reads has
         * duplicateCount 3.
         */
        public void add(AssemblerInput.Read read) {
            reads.add(read);
            duplicateCount++;
        }

        /**
         * A single-read group is returned unchanged; otherwise reads and mates are merged
         * separately and rebuilt into one pair that keeps the first pair's mate distances and
         * referenced documents.
         */
        public AssemblerInput.Read merge() {
            AssemblerInput.Read mergedPair;
            AssemblerInput.Read firstPair = reads.get(0);
            if(reads.size() == 1) return firstPair;

            // Whether the first read has a mate decides for the whole group, because exact and
            // near-duplicate keys keep the mate's presence.
            boolean hasMate = firstPair.getMate() != null;
            List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>(reads.size());
            List<NucleotideSequenceDocument> mates = new ArrayList<NucleotideSequenceDocument>(reads.size());
            for (AssemblerInput.Read pair : reads) {
                sequences.add(pair.getRead());
                if(hasMate) {
                    mates.add(pair.getMate());
                }
            }

            DefaultNucleotideSequence merged = mergeSequences(sequences);
            if(!hasMate) {
                return new AssemblerInput.Read(merged, firstPair.getReadReferencedDocument());
            }

            DefaultNucleotideSequence mergedMate = mergeSequences(mates);
            mergedPair = new AssemblerInput.Read(merged, mergedMate, firstPair.getExpectedMateDistanceForRead(),
                    firstPair.getExpectedMateDistanceForMate(), firstPair.getReadReferencedDocument(), firstPair.getMateReferencedDocument());
            return mergedPair;
        }

        /**
         * Keeps the first sequence's bases and builds a per-position quality, adding each read's
         * quality where its base agrees with the first and subtracting it where it differs. All
         * members share the first's length, since near-duplicate keys only substitute a single
         * base.
         */
        private DefaultNucleotideSequence mergeSequences(List<NucleotideSequenceDocument> sequenceDocuments) {
            NucleotideSequenceDocument first = sequenceDocuments.get(0);
            int length = first.getSequenceLength();
            int[] sums = new int[length];

            CharSequence firstSequence = first.getCharSequence();
            // The first document is included too, so its own qualities count toward every sum.
            for (NucleotideSequenceDocument sequenceDocument : sequenceDocuments) {
                // Only documents carrying sequence qualities supply a graph; otherwise null is
                // passed to the quality lookup.
                NucleotideGraph graphDocument = sequenceDocument instanceof NucleotideGraphSequenceDocument &&
                        ((NucleotideGraphSequenceDocument) sequenceDocument).hasSequenceQualities() ?
                        (NucleotideGraph) sequenceDocument : null;
                SequenceCharSequence sequence = sequenceDocument.getCharSequence();

                for(int j = 0; j < length; j++) {
                    boolean charMatches = basesMatch(firstSequence.charAt(j), sequence.charAt(j));
                    sums[j] = updateQuality(graphDocument, j, sums[j], charMatches, length);
                }
            }

            NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(sums, 0, 0);
            // For example, "r1 + 3 duplicates + 2 near duplicates"; the plural suffix is added
            // only for counts above one.
            String name = first.getName() + " + " + duplicateCount + " duplicate" + (duplicateCount > 1 ? "s" : "");
            if(nearDuplicateCount > 0) {
                name += " + " + nearDuplicateCount + " near duplicate" + (nearDuplicateCount > 1 ? "s" : "");
            }
            if(SequenceExtractionUtilities.isReversedSequence(first)) {
                // Any existing reversed marker is moved to the end of the new name so it appears
                // exactly once.
                name = name.replace(" (reversed)", "") + " (reversed)";
            }

            DefaultNucleotideGraphSequence merged = new DefaultNucleotideGraphSequence(name, "", first.getCharSequence(), null, graph);
            // Trim annotations are copied from the first read only; exact duplicates share trims
            // through the key, and near-duplicate keys keep them.
            int leftTrim = FastReferenceSequenceAssembly.getTrimLength(first, true);
            int rightTrim = FastReferenceSequenceAssembly.getTrimLength(first, false);
            if(leftTrim > 0) {
                merged.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(1, leftTrim));
            }
            if(rightTrim > 0) {
                // Annotation ranges are 1-based and inclusive, so a length of 100 with right trim
                // 4 annotates 97 to 100.
                merged.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(length - rightTrim + 1, length));
            }
            return merged;
        }

        /**
         * Reads folded in from another group count as near duplicates, not exact ones.
         */
        public void addReads(List<AssemblerInput.Read> duplicate) {
            reads.addAll(duplicate);
            nearDuplicateCount += duplicate.size();
        }

        public int getTotalCount() {
            return nearDuplicateCount + duplicateCount;
        }
    }

    /**
     * Widening to long before adding keeps large sums from overflowing, and the result is held
     * between 1 and Integer.MAX_VALUE. For example, sum 30 with a matching base of quality 20
     * gives 50; a mismatching base of quality 40 then gives 10.
     */
    private static int updateQuality(NucleotideGraph graphDocument, int position, int quality, boolean charMatches, int length) {
        int q = AssemblyRead.qualityOf(graphDocument, position, 0, length);
        long newQuality = (long) quality + (charMatches ? q : -q);
        if(newQuality > Integer.MAX_VALUE) newQuality = Integer.MAX_VALUE;
        if(newQuality < 1) newQuality = 1;
        return (int) newQuality;
    }

    /**
     * Equality covers the read key and the mate key; mate stays null for unpaired reads, so paired
     * and unpaired reads never share a key.
     */
    private static class ReadPairKey {
        ReadKey read;
        ReadKey mate;

        public ReadPairKey(ReadKey read, ReadKey mate) {
            this.read = read;
            this.mate = mate;
        }

        public ReadPairKey(AssemblerInput.Read input) {
            read = new ReadKey(input.getRead(), input.getExpectedMateDistanceForRead());
            if(input.getMate() != null) {
                mate = new ReadKey(input.getMate(), input.getExpectedMateDistanceForMate());
            }
        }

        /**
         * Lists keys that differ by one substituted base in the read or, separately, in the mate,
         * never in both. A read of length L made only of A, C, G, T and N yields 4L such read
         * keys.
         */
        public List<ReadPairKey> expand() {
            List<ReadPairKey> keys = new ArrayList<ReadPairKey>();

            for (ReadKey readKey : read.mutations()) {
                keys.add(new ReadPairKey(readKey, mate));
            }
            if(mate != null) {
                for(ReadKey mateKey : mate.mutations()) {
                    keys.add(new ReadPairKey(read, mateKey));
                }
            }

            return keys;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReadPairKey readPairKey = (ReadPairKey) o;

            return Objects.equal(read, readPairKey.read) && Objects.equal(mate, readPairKey.mate);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(read, mate);
        }
    }

    /**
     * Comparison ignores case, treats U as T and lets N match any base.
     */
    private static boolean basesMatch(char first, char second) {
        first = normaliseBase(first);
        second = normaliseBase(second);

        return first == second || (first == 'N' || second == 'N');

    }

    private static char normaliseBase(char val) {
        val = Character.toUpperCase(val);
        if(val == 'U') {
            val = 'T';
        }
        return val;
    }


    /**
     * Used to differentiate duplicates
     */
    private static final class ReadKey {
        String sequence;
        int expectedMateDistance;
        int trimStart;
        int trimEnd;

        public ReadKey(SequenceDocument document, int expectedMateDistance) {
            // Normalised the same way as normaliseBase, so keys built from lowercase or RNA reads
            // compare equal to their DNA uppercase form.
            this.sequence = document.getSequenceString().toUpperCase().replace('U', 'T');
            this.expectedMateDistance = expectedMateDistance;
            this.trimStart = FastReferenceSequenceAssembly.getTrimLength(document, true);
            this.trimEnd = FastReferenceSequenceAssembly.getTrimLength(document, false);
        }

        /**
         * Used by addMutation to copy every field except the sequence.
         */
        public ReadKey(String sequence, int expectedMateDistance, int trimStart, int trimEnd) {
            this.sequence = sequence;
            this.expectedMateDistance = expectedMateDistance;
            this.trimStart = trimStart;
            this.trimEnd = trimEnd;
        }

        List<ReadKey> mutations() {
            ArrayList<ReadKey> mutations = new ArrayList<ReadKey>();
            for(int i = 0; i < sequence.length(); i++) {
                addMutation(mutations, i, 'A');
                addMutation(mutations, i, 'C');
                addMutation(mutations, i, 'G');
                addMutation(mutations, i, 'T');
                addMutation(mutations, i, 'N');
            }
            return mutations;
        }

        private void addMutation(List<ReadKey> mutations, int position, char character) {
            String mutatedSequence;
            mutatedSequence = sequence.substring(0, position) + character + sequence.substring(position + 1);
            // Substituting a base with itself gives the original sequence, which is skipped so a
            // key is never its own near duplicate.
            if (!mutatedSequence.equals(sequence)) {
                mutations.add(new ReadKey(mutatedSequence, expectedMateDistance, trimStart, trimEnd));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReadKey readKey = (ReadKey) o;

            return expectedMateDistance == readKey.expectedMateDistance && trimStart == readKey.trimStart &&
                    trimEnd == readKey.trimEnd && Objects.equal(sequence, readKey.sequence);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(sequence, expectedMateDistance, trimStart, trimEnd);
        }
    }

    private ReadPairKey keyFor(AssemblerInput.Read pair) {
        ReadPairKey key = new ReadPairKey(pair);
        return key;
    }

    /**
     * The processing total is the group count taken before any near-duplicate merging; no
     * documents are attached to the new input, only the merged reads.
     */
    public AssemblerInput createAssemblerInput(ProgressListener progress, ProcessingProgress processingProgress) throws DocumentOperationException.Canceled {

        processingProgress.setTotal(groups.size());
        return new AssemblerInput(Collections.<AnnotatedPluginDocument>emptyList(), collectReads(progress));
    }

    private void mergeDuplicates(ProgressListener progress) throws DocumentOperationException.Canceled {
        // Sorted largest first; no group has near duplicates yet, so this is effectively an order
        // by duplicateCount, which lets the loop stop at the first group under the threshold.
        List<DuplicateGroup> sortedCount = new ArrayList<DuplicateGroup>(groups.values());
        sortedCount.sort((Comparator<DuplicateGroup>) (DuplicateGroup o1, DuplicateGroup o2) -> o2.getTotalCount() - o1.getTotalCount());

        final int NEAR_DUPLICATE_FOLD_SIZE = 8;
        for(int i = 0; i < sortedCount.size(); i++) {
            progress.setProgressOrThrow(i, sortedCount.size());
            DuplicateGroup readGroup = sortedCount.get(i);
            // Only groups with at least eight exact copies look for near duplicates.
            if(readGroup.duplicateCount < NEAR_DUPLICATE_FOLD_SIZE) {
                break;
            }
            AssemblerInput.Read read = readGroup.reads.get(0);
            ReadPairKey key = keyFor(read);
            // A neighbour is absorbed only if it is at most one eighth the size: a group of 40
            // takes neighbours of up to 5 copies.
            int maxCount = readGroup.duplicateCount / NEAR_DUPLICATE_FOLD_SIZE;
            for (ReadPairKey nearKey : key.expand()) {
                // Groups absorbed earlier are already gone from the map, so a group can be folded
                // in at most once.
                DuplicateGroup nearDuplicate = groups.get(nearKey);
                if(nearDuplicate != null && nearDuplicate.duplicateCount  <= maxCount) {
                    hasDuplicates = true;
                    DuplicateGroup parentGroup = readGroup;
                    // An absorbed group can still come up later in the sorted list; its neighbours
                    // then go to the topmost parent, which is the group still in the map.
                    while(parentGroup.parent != null) {
                        parentGroup = parentGroup.parent;
                    }
                    parentGroup.addReads(nearDuplicate.reads);
                    nearDuplicate.parent = parentGroup;
                    groups.remove(nearKey);
                }
            }
        }
    }


    private List<AssemblerInput.Read> collectReads(ProgressListener progress) throws DocumentOperationException.Canceled {
        if(nearDuplicateOptimisation) {
            // Near-duplicate merging is weighted 10 and the per-group merge 90 of the caller's
            // progress.
            CompositeProgressListener allProgress = new CompositeProgressListener(progress, 10, 90);
            allProgress.beginSubtask();
            mergeDuplicates(allProgress);
            allProgress.beginSubtask();
            progress = allProgress;
        }
        
        buildSequenceLists();

        List<AssemblerInput.Read> reads = new ArrayList<AssemblerInput.Read>();
        Collection<DuplicateGroup> values = groups.values();
        // One subtask per surviving group, each producing exactly one merged read.
        CompositeProgressListener assemblyProgress = new CompositeProgressListener(progress, values.size());
        for(DuplicateGroup group : values) {
            assemblyProgress.beginSubtask();
            if(assemblyProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            
            AssemblerInput.Read merge = group.merge();
            reads.add(merge);
        }
        // The map is released once merged; later lookups go through sequenceLists and
        // referencedLists.
        groups = null;
        return reads;
    }

    /**
     * Each unplaced alignment standing for more than one original read is given a contig of its
     * own, and the stats count it as a duplicate read rather than toward total reads.
     */
    public void removeDuplicateReads(ScaffoldAssembly scaffoldAssembly,
                                     AssemblyStatistics stats, ProgressListener progress) throws DocumentOperationException {
        if(!hasDuplicates) {
            return;
        }

        for (int i = 0; i < scaffoldAssembly.alignments.length; i++) {
            progress.setProgressOrThrow(i, scaffoldAssembly.alignments.length);
            AssemblyRead read = scaffoldAssembly.alignments[i];
            if (read.contig == null) {
                int duplicateCount = getReadCount(read.readIndex);
                if (duplicateCount > 1) {

                    scaffoldAssembly.createContig(read);

                    // Take account of duplicate reads in stats
                    stats.duplicateReads += 1;
                    stats.totalReads -= 1;
                    stats.update(1, false);
                }
            }
        }
    }
}
