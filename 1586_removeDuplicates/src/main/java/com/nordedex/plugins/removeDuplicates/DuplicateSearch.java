package com.nordedex.plugins.removeDuplicates;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.H;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Loads the sequences once and builds a similarity matrix over them. Subclasses turn the groups of
 * duplicates in that matrix into a result.
 */
abstract class DuplicateSearch {
    private final com.nordedex.plugins.removeDuplicates.a comparison;
    private final List<? extends SequenceDocument> sequences;
    protected final SequenceSelection.SequenceDocumentType documentType;

    /**
     * Creating a DuplicateSearch loads the sequences to search from the selected documents.
     * @param documents These are the documents selected by the user. This could either be a list of {@link SequenceDocument} or a {@link SequenceAlignmentDocument}
     * @param comparison The options detailing how the comparison should be run
     * @throws DocumentOperationException This will be thrown if there is an error in loading any of the sequences or if a mixture of nucleotide and protein sequences are contained in the selected documents
     */
    public DuplicateSearch(AnnotatedPluginDocument[] documents, com.nordedex.plugins.removeDuplicates.a comparison) throws DocumentOperationException {
        this.comparison = comparison;
        // Only the first document is checked. If it is an alignment, its rows are the sequences
        // and any other selected documents are ignored.
        if(DocumentType.isAlignment(documents[0])) {
            sequences = ((SequenceAlignmentDocument) documents[0].getDocument()).getSequences();
            documentType = SequenceSelection.SequenceDocumentType.Alignment;
        } else {
            sequences = loadSequences(documents);
            documentType = SequenceSelection.SequenceDocumentType.Sequence;
        }
    }

    protected SequenceDocument getSequence(int i) {
        return sequences.get(i);
    }

    /**
     * Implementations should implement this method to find duplicates
     * @param matrix The similarity matrix between the selected sequences, used to group duplicate sequences.
     * @param findDuplicatesProgress A progress listener to log progress to while this is running
     * @param selectProgress A progress listener to log progress while selecting the results
     * @return The documents created by the search, an empty list if none were created, or null.
     * @throws DocumentOperationException If a problem occurred performing the search. This may occur for example if no duplicates were found.
     */
    abstract List<AnnotatedPluginDocument> findDuplicates(e matrix, ProgressListener findDuplicatesProgress, ProgressListener selectProgress) throws DocumentOperationException;

    List<AnnotatedPluginDocument> findDuplicates(ProgressListener progress) throws DocumentOperationException {
        // Progress is split 10% for building the matrix, 80% for grouping, and 10% for producing
        // the result, in that order.
        List<ProgressListener> splitProgress = ProgressListener.createSplitProgress(progress, new double[]{0.1, 0.80, 0.10});
        e similarityMatrix = new e(comparison, sequences, splitProgress.get(0));

        return findDuplicates(similarityMatrix, splitProgress.get(1), splitProgress.get(2));
    }

    /**
     * Creates a new sequence list containing one sequence from each group of duplicates, with the group size
     * appended to the name of sequences that had duplicates.
     */
    static class UniqueSequences extends DuplicateSearch {
        private final String sourceName;

        public UniqueSequences(AnnotatedPluginDocument[] documents, com.nordedex.plugins.removeDuplicates.a comparison) throws DocumentOperationException {
            super(documents, comparison);
            sourceName = documents[0].getName();
        }

        @Override
        protected List<AnnotatedPluginDocument> findDuplicates(e matrix, ProgressListener findDuplicatesProgress, ProgressListener selectProgress) throws DocumentOperationException {
            SequenceListBuilder builder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);

            List<List<Integer>> groups = matrix.a(findDuplicatesProgress);

            // Sort by group size, largest first
            Collections.sort(groups, new Comparator<List<Integer>>() {
                @Override
                public int compare(List<Integer> o1, List<Integer> o2) {
                    return o2.size() - o1.size();
                }
            });

            for (List<Integer> group : groups) {
                // The first member of each group stands for the group. A group always has at least
                // one index, or next() would throw.
                SequenceDocument sequenceDocument = getSequence(group.iterator().next());
                SequenceDocument addedSequence;
                if(documentType == SequenceSelection.SequenceDocumentType.Sequence) {
                    addedSequence = H.a(sequenceDocument);
                } else {
                    // Alignment rows are added without their gaps
                    addedSequence = SequenceExtractionUtilities.removeGaps(sequenceDocument);
                }
                // A " (n)" suffix is added only to groups with more than one member. A unique
                // sequence keeps its name unchanged.
                if(group.size() > 1) {
                    ((Renamable) addedSequence).setName(addedSequence.getName() + " (" + group.size() + ")");
                }
                builder.b(addedSequence);
            }

            return builder.a(false, "Unique sequences", SequenceListBuilder.b.a(), null, selectProgress, "Unique sequences from " + sourceName);
        }
    }

    static class SelectDuplicates extends DuplicateSearch {
        private final List<URN> urns;

        public SelectDuplicates(AnnotatedPluginDocument[] documents, com.nordedex.plugins.removeDuplicates.a comparison) throws DocumentOperationException {
            super(documents, comparison);
            urns = getUrns(documents);
        }

        @Override
        List<AnnotatedPluginDocument> findDuplicates(e matrix, ProgressListener findDuplicatesProgress, ProgressListener selectProgress) throws DocumentOperationException {
            List<SequenceDocument> duplicateSequences = new ArrayList<>();
            List<SequenceSelection.SequenceIndex> sequenceIndexes = new ArrayList<>();
            for (List<Integer> group : matrix.a(findDuplicatesProgress)) {
                ArrayList<Integer> groupCopy = new ArrayList<>(group);
                // Every member of a group except the last is selected, so one copy of each
                // duplicate stays unselected.
                for(int i = 0; i < groupCopy.size()-1; i++) {
                    Integer index = groupCopy.get(i);
                    SequenceDocument sequence = getSequence(index);
                    duplicateSequences.add(sequence);
                    sequenceIndexes.add(new SequenceSelection.SequenceIndex(index, SequenceUtilities.getSequenceType(sequence), documentType));
                }
            }

            if(duplicateSequences.isEmpty()) {
                if(p.n()) {
                    return null;
                }
                throw new DocumentOperationException("No duplicateSequences were found");
            }

            final List<SequenceSelection.SelectionInterval> duplicateIntervals = new ArrayList<>();
            for(int i = 0; i < duplicateSequences.size(); i++) {
                SequenceDocument sequence = duplicateSequences.get(i);
                SequenceSelection.SequenceIndex index = sequenceIndexes.get(i);
                // Each duplicate is selected over its full length, from 0 to the sequence length.
                duplicateIntervals.add(new SequenceSelection.SelectionInterval(index, 0, sequence.getSequenceLength()));
            }
            selectIntervals(duplicateIntervals);
            // An empty list means no new documents were created. The selection itself is the
            // result.
            return Collections.emptyList();
        }

        protected void selectIntervals(List<SequenceSelection.SelectionInterval> duplicateIntervals) {
            // The selection is applied to every document the user had selected, and the intervals
            // address sequences by their index.
            DocumentUtilities.selectDocuments(urns, new SequenceSelection(duplicateIntervals));
        }

        private static List<URN> getUrns(AnnotatedPluginDocument[] documents) {
            List<URN> result = new ArrayList<>();
            for (AnnotatedPluginDocument document : documents) {
                result.add(document.getURN());
            }
            return result;
        }
    }

    private List<? extends SequenceDocument> loadSequences(AnnotatedPluginDocument[] selectedAnnotatedDocuments) throws DocumentOperationException {
        List<SequenceDocument> nucleotides = SequenceUtilities.getSequences(selectedAnnotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<SequenceDocument> proteins = SequenceUtilities.getSequences(selectedAnnotatedDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);

        // Mixing the two alphabets is refused. If there are neither, the empty protein list is
        // returned.
        if(nucleotides.size() > 0) {
            if(proteins.size() > 0) {
                throw new DocumentOperationException("Cannot find duplicates in sequence list containing both nucleotide and protein sequences");
            }
            return nucleotides;
        } else {
            return proteins;
        }
    }
}
