/*
 * Groups the sequences of a list document by their naming-scheme identifier and writes a new
 * on-disk list. Within each group, heavy chains are mated with light chains (up to a cap per side)
 * and every other sequence is written unpaired. pairSequences uses the nucleotide list if it has
 * any sequences and the protein list otherwise. If a document's equal identifiers are not
 * contiguous, it first replaces the document with a copy sorted by identifier. It then walks runs
 * of equal identifiers and passes each run to addPairedGroup. addPairedGroup appends to one shared
 * builder and to two parallel index builders, adding one entry per written sequence.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.sort.SortingQueue;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableConstants;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.IntArrayBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SingleCellPairing {

    /**
     * originalIndices[k] is the position, in document's sequence list, of the k-th sequence
     * written to clusteredDocument, and clusterIndices[k] is its group number. document may be the
     * sorted copy rather than the caller's argument, so the indices refer to its order.
     */
    public static class PairingResult {
        final int[] originalIndices;
        final int[] clusterIndices;
        final DefaultSequenceListDocument clusteredDocument;
        final DefaultSequenceListDocument document;
        private PairingResult(int[] originalIndices, int[] clusterIndices, DefaultSequenceListDocument clusteredDocument, DefaultSequenceListDocument document) {
            this.originalIndices = originalIndices;
            this.clusterIndices = clusterIndices;
            this.clusteredDocument = clusteredDocument;
            this.document = document;
        }
    }

    public static PairingResult pairSequences(
            DefaultSequenceListDocument document,
            ProgressListener progressListener,
            boolean onlyPairProperHIgAntibodies,
            NextgenBiologicsAnnotationStage stage
    ) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 3);
        compositeProgress.beginSubtask();
        IntArrayBuilder originalIndices = new IntArrayBuilder(100);
        IntArrayBuilder clusterIndices = new IntArrayBuilder(100);
        List<? extends SequenceDocument> sequences;
        // An empty document has no nucleotide sequences, so it is treated as protein and produces
        // an empty result.
        SequenceDocument.Alphabet alphabet = document.getNucleotideSequences().isEmpty() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
        sequences = getSequencesForAlphabet(document, alphabet);
        // The grouping loop below only works when each identifier's sequences are adjacent. After
        // sorting, both document and sequences are switched to the copy so that indices stay
        // consistent with what is returned.
        if (!hasUniqueIdentifiers(sequences)) {
            document = sortByIdentifier(document, alphabet, sequences, compositeProgress);
            sequences = getSequencesForAlphabet(document, alphabet);
        }
        compositeProgress.beginSubtask();
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, alphabet, false);

        List<SequenceDocument> currentCluster = new ArrayList<>();
        // Starting from the empty identifier means the first sequence with a real identifier
        // flushes an empty cluster, which addPairedGroup ignores but which still advances
        // numClusters. For example, with identifiers A,A,B the groups get numbers 1 and 2, while
        // leading sequences with no identifier form group 0.
        String currentIdentifier = "";
        int numClusters = 0;
        for (int i = 0; i < sequences.size(); i++) {
            compositeProgress.setProgressOrThrow(i, sequences.size());
            SequenceDocument nextSequence = sequences.get(i);
            String nextIdentifier = getIdentifierString(nextSequence);
            if (!currentIdentifier.equals(nextIdentifier)) {
                // The group's first sequence sits at i minus the group size. For example, a
                // three-sequence group closed when i is 7 started at index 4.
                addPairedGroup(currentIdentifier, currentCluster, builder, i - currentCluster.size(), originalIndices, clusterIndices, numClusters, onlyPairProperHIgAntibodies, stage);
                currentCluster.clear();
                numClusters++;
            }
            currentIdentifier = nextIdentifier;
            currentCluster.add(nextSequence);
        }
        compositeProgress.beginSubtask();
        Logs.fine("unique IDs="+numClusters);
        // The last run is never closed inside the loop, so it is flushed here, starting at
        // sequences.size() minus its size.
        addPairedGroup(currentIdentifier, currentCluster, builder, sequences.size() - currentCluster.size(), originalIndices, clusterIndices, numClusters, onlyPairProperHIgAntibodies, stage);
        DefaultSequenceListDocument clusteredDocument = builder.toSequenceListDocument(compositeProgress);
        if (compositeProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Copy hidden properties from the original document so that they don't get lost
        BiologicsTableConstants.copyHiddenPropertiesForClusteringWithoutAnnotating(document, clusteredDocument);
        clusteredDocument.setName(document.getName());
        return new PairingResult(originalIndices.toArray(), clusterIndices.toArray(), clusteredDocument, document);
    }

    private static List<? extends SequenceDocument> getSequencesForAlphabet(DefaultSequenceListDocument document, SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                ? document.getNucleotideSequences()
                : document.getAminoAcidSequences();
    }

    /**
     * Rebuilds the list in identifier order with a SortingQueue keyed on getIdentifierString, so
     * sequences without an identifier compare as the empty string. As in pairSequences, it copies
     * hidden properties and the name. Its two subtasks cover retrieval and building, and an
     * IOException is rethrown as a DocumentOperationException.
     */
    private static DefaultSequenceListDocument sortByIdentifier(DefaultSequenceListDocument document, SequenceDocument.Alphabet alphabet, List<? extends SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        try {
            Comparator<SequenceDocument> comparator = Comparator.comparing(SingleCellPairing::getIdentifierString);
            SortingQueue sorter = new SortingQueue(comparator, ProgressListener.EMPTY, sequences.size());
            for (SequenceDocument sequence : sequences) {
                sorter.add(sequence);
            }
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, alphabet, false);
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
            compositeProgress.beginSubtask();
            for (int i = 0; i < sequences.size(); i++) {
                // Retrieves exactly sequences.size() items, one for each sequence added to the
                // queue above.
                SequenceDocument sequence = (SequenceDocument) sorter.get();
                compositeProgress.setProgressOrThrow(i, sequences.size());
                builder.addSequence(sequence, ProgressListener.EMPTY);
            }
            compositeProgress.beginSubtask();
            DefaultSequenceListDocument clusteredDocument = builder.toSequenceListDocument(compositeProgress);
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Copy hidden properties from the original document so that they don't get lost
            BiologicsTableConstants.copyHiddenPropertiesForClusteringWithoutAnnotating(document, clusteredDocument);
            clusteredDocument.setName(document.getName());
            return clusteredDocument;

        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    private static Object getIdentifierValue(SequenceDocument sequence) {
        return sequence.getFieldValue(NamingSchemeClassification.Identifier.getDocumentFieldName());
    }

    /**
     * Mapping a missing value to "" lets such sequences compare equal to each other, and
     * addPairedGroup treats "" as having no identifier.
     */
    private static String getIdentifierString(SequenceDocument sequence) {
        Object identifier = getIdentifierValue(sequence);
        if(identifier == null) {
            return "";
        }
        return identifier.toString();
    }

    /**
     * Only the first sequence is inspected, so a list where later sequences lack the field still
     * returns true. An empty list returns false.
     */
    public static boolean hasIdentifiers(List<? extends SequenceDocument> sequences) {
        if(sequences.isEmpty()) {
            return false;
        }
        SequenceDocument firstSequence = sequences.get(0);
        return getIdentifierValue(firstSequence) != null;
    }

    /**
     * Returns false as soon as a non-empty identifier starts a second run. For example, A,A,B
     * passes, while A,B,A fails at the second A. Empty identifiers are never recorded, so "",A,""
     * passes.
     */
    private static boolean hasUniqueIdentifiers(List<? extends SequenceDocument> sequences) {
        Set<String> identifiers = new LinkedHashSet<>();
        String currentIdentifier = "";
        for (SequenceDocument sequence : sequences) {
            String docIdentifier = getIdentifierString(sequence);
            if (!docIdentifier.equals(currentIdentifier)) {
                if(!docIdentifier.isEmpty() && !identifiers.add(docIdentifier)) {
                    return false;
                }
                currentIdentifier = docIdentifier;
            }
        }
        return true;
    }

    /**
     * index is the source-list position of sequences.get(0), and clusterIndex is recorded for
     * every sequence this call writes.
     */
    private static void addPairedGroup(Object identifier, List<SequenceDocument> sequences,
                                       SequenceListOnDisk.Builder<?> builder, int index,
                                       IntArrayBuilder originalIndices,
                                       IntArrayBuilder clusterIndices,
                                       int clusterIndex,
                                       boolean onlyPairProperHIgAntibodies,
                                       NextgenBiologicsAnnotationStage stage
                                       ) throws DocumentOperationException {
        if(sequences.isEmpty()) {
            return;
        }
        List<NextgenBiologicsSingleCell.SequenceWithCount> heavies = new ArrayList<NextgenBiologicsSingleCell.SequenceWithCount>();
        List<NextgenBiologicsSingleCell.SequenceWithCount> lights = new ArrayList<NextgenBiologicsSingleCell.SequenceWithCount>();
        List<NextgenBiologicsSingleCell.SequenceWithCount> unknowns = new ArrayList<NextgenBiologicsSingleCell.SequenceWithCount>();

        // identifier is the String built by pairSequences, so in practice only the empty-string
        // case applies here.
        boolean hasIdentifier = !((identifier == null) || "".equals(identifier));
        // Groups without an identifier, or with three or more sequences when only proper antibodies are paired, are not paired
        boolean dontPair = !hasIdentifier || (onlyPairProperHIgAntibodies && sequences.size() >= 3);

        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument sequence = sequences.get(i);
            Set<ChainInstance> chains = AntibodyAnnotations.getBiologicsChains(sequence, false);
            NextgenBiologicsSingleCell.SequenceWithCount sequenceWithCount = new NextgenBiologicsSingleCell.SequenceWithCount(sequence, index + i);
            // A sequence with zero or several chains, or any sequence of a group that must not be
            // paired, goes to unknowns.
            if (chains.size() == 1 && !dontPair) {
                ChainInstance instance = chains.iterator().next();
                if (instance.chain.isHeavy()) {
                    heavies.add(sequenceWithCount);
                } else if (instance.chain.isLight()) {
                    lights.add(sequenceWithCount);
                } else {
                    unknowns.add(sequenceWithCount);
                }
            } else {
                unknowns.add(sequenceWithCount);
            }
        }
        int maxSupportCount;
        // At the final-annotation stage the cap is 4 and extra chains simply fall through to
        // unknowns. At other stages the cap is 10 and exceeding it throws, but only when both
        // sides have more than one chain. For example, 12 heavies with 1 light do not throw: the
        // first 10 heavies are each mated with the light and the other 2 are written unpaired.
        if(stage == NextgenBiologicsAnnotationStage.SingleCellFinalAnnotationOfPairs) {
            maxSupportCount = 4;
        }
        else {
            maxSupportCount = 10;
            if (heavies.size() > 1 && lights.size() > 1) {
                if (heavies.size() > maxSupportCount) {
                    throw new DocumentOperationException("There are " + heavies.size() + " heavy sequences with identifier " + identifier + " which exceeds the maximum supported of " + maxSupportCount + " for creating all combinations of heavy and light pairs");
                }
                if (lights.size() > maxSupportCount) {
                    throw new DocumentOperationException("There are " + lights.size() + " light sequences with identifier " + identifier + " which exceeds the maximum supported of " + maxSupportCount + " for creating all combinations of heavy and light pairs");
                }
            }
        }
        // A group holding only one chain type has nothing to mate with, so its chains are written
        // unpaired.
        if (heavies.isEmpty()) {
            unknowns.addAll(lights);
        } else if (lights.isEmpty()) {
            unknowns.addAll(heavies);
        } else {
            // Builds every heavy-by-light combination within the cap, so one sequence can be
            // written several times. For example, 2 heavies and 3 lights give 6 mate pairs and 12
            // entries in each index builder.
            for (int i = 0; i < Math.min(maxSupportCount, heavies.size()); i++) {
                NextgenBiologicsSingleCell.SequenceWithCount heavySequence = heavies.get(i);
                for (int j = 0; j < Math.min(maxSupportCount, lights.size()); j++) {
                    NextgenBiologicsSingleCell.SequenceWithCount lightSequence = lights.get(j);
                    builder.addSequenceWithMate(heavySequence.sequence, lightSequence.sequence, 500, -500, ProgressListener.EMPTY);
                    originalIndices.add(heavySequence.count);
                    originalIndices.add(lightSequence.count);
                    clusterIndices.add(clusterIndex);
                    clusterIndices.add(clusterIndex);
                }
            }
            // Chains beyond the cap are not paired but are still written, so no input sequence is
            // dropped from the output.
            if (heavies.size() > maxSupportCount) {
                unknowns.addAll(heavies.subList(maxSupportCount, heavies.size()));
            }
            if (lights.size() > maxSupportCount) {
                unknowns.addAll(lights.subList(maxSupportCount, lights.size()));
            }
        }
        // Unpaired sequences are written after all of the group's pairs, each adding one entry to
        // both index builders under the same group number.
        for (NextgenBiologicsSingleCell.SequenceWithCount sequenceWithCount : unknowns) {
            builder.addSequence(sequenceWithCount.sequence, ProgressListener.EMPTY);
            originalIndices.add(sequenceWithCount.count);
            clusterIndices.add(clusterIndex);
        }
    }

}
