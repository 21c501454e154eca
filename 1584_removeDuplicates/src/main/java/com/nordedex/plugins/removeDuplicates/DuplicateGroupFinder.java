/*
 * Finds duplicate sequences inside one alignment or among a list of sequence documents, then
 * either builds one representative per duplicate group or selects the redundant copies in place.
 * The constructor loads the sequences once. performSearch splits the progress, builds a
 * DuplicateGrouper over those sequences with the matcher, and hands it to the subclass's
 * findGroups. Group members are indices into the loaded list, and subclasses read them back
 * through getSequence, so the list must not change after construction.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.y;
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

import unnamed.yUNoOb;

abstract class DuplicateGroupFinder {
    private final DuplicateMatcher matcher;
    private final List<? extends SequenceDocument> sequences;
    /**
     * Set once in the constructor to Alignment or Sequence. UniqueSequencesFinder uses it to
     * decide how each representative is created, and DuplicateSequencesSelector uses it to tag its
     * selection indices.
     */
    protected final SequenceSelection.SequenceDocumentType sequenceType;


    /**
     * Only documents[0] is tested. If it is an alignment, its sequences are used and any further
     * documents are ignored. An empty array fails with ArrayIndexOutOfBoundsException.
     */
    public DuplicateGroupFinder(AnnotatedPluginDocument[] documents, DuplicateMatcher matcher) throws DocumentOperationException {
        this.matcher = matcher;
        if(DocumentType.isAlignment(documents[0])) {
            sequences = ((SequenceAlignmentDocument)documents[0].getDocument()).getSequences();
            sequenceType = SequenceSelection.SequenceDocumentType.Alignment;
        } else {
            sequences = loadSequences(documents);
            sequenceType = SequenceSelection.SequenceDocumentType.Sequence;
        }
    }

    protected SequenceDocument getSequence(int index) {
        return sequences.get(index);
    }

    abstract List<AnnotatedPluginDocument> findGroups(DuplicateGrouper duplicateGrouper, ProgressListener grouping, ProgressListener search)
            throws DocumentOperationException;

    List<AnnotatedPluginDocument> performSearch(final ProgressListener progress) throws DocumentOperationException {
        // Weights are 0.1, 0.8 and 0.1. The first slice is used while the DuplicateGrouper is
        // built, the second while findGroups takes the groups, and the third for the subclass's
        // output step.
        List<ProgressListener> splitProgress = ProgressListener.createSplitProgress(progress, new double[] {0.1, 0.8, 0.1});
        return findGroups(new DuplicateGrouper(matcher, sequences, splitProgress.get(0)), splitProgress.get(1), splitProgress.get(2));
    }

    static class UniqueSequencesFinder extends DuplicateGroupFinder {
        private final String documentName;

        public UniqueSequencesFinder(AnnotatedPluginDocument[] documents, DuplicateMatcher matcher) throws DocumentOperationException {
            super(documents, matcher);
            documentName = documents[0].getName();
        }

        @Override
        protected List<AnnotatedPluginDocument> findGroups(DuplicateGrouper duplicateGrouper, ProgressListener grouping, ProgressListener search)
        throws DocumentOperationException
        {
            yUNoOb sequenceListImporter = new yUNoOb(yUNoOb.CreateSequenceListAction.CreateSequenceList);
            // Groups are sorted largest first. For example, sizes 1, 3, 2 come out as 3, 2, 1.
            // Collections.sort is stable, so groups of equal size keep the order takeGroups gave
            // them.
            List<List<Integer>> duplicateGroups = duplicateGrouper.takeGroups(grouping);

            Collections.sort(duplicateGroups, new Comparator<List<Integer>>() {
                public int compareSizes(List<Integer> a, List<Integer> b) {
                    return b.size() - a.size();
                }

                @Override
                public int compare(List<Integer> a, List<Integer> b) {
                    return compareSizes(a, b);
                }
            });

            for (List<Integer> duplicateGroup : duplicateGroups) {
                // The first member in the group's iteration order stands for the whole group.
                int index = duplicateGroup.iterator().next();
                SequenceDocument sequenceWithoutGaps = getSequence(index);
                // List input goes through y.a, while alignment input has its gaps removed before
                // output.
                SequenceDocument createdSequence = sequenceType == SequenceSelection.SequenceDocumentType.Sequence
                        ? y.a(sequenceWithoutGaps)
                        : SequenceExtractionUtilities.removeGaps(sequenceWithoutGaps);
                // Singletons keep their name, and a group of three gets " (3)" appended. The cast
                // assumes the created sequence is Renamable.
                if (duplicateGroup.size() > 1) {
                    ((Renamable) createdSequence).setName(createdSequence.getName() + " (" + duplicateGroup.size() + ")");
                }
                sequenceListImporter.a(createdSequence);
            }

            // The result list is whatever the yUNoOb call returns, reported against the search
            // progress slice.
            return sequenceListImporter.a(false, "Unique sequences", yUNoOb.b.a(), null, search, "Unique sequences from " + documentName);
        }
    }

    static class DuplicateSequencesSelector extends DuplicateGroupFinder {
        private final List<URN> urns;

        public DuplicateSequencesSelector(AnnotatedPluginDocument[] documents, DuplicateMatcher matcher) throws DocumentOperationException {
            super(documents, matcher);
            urns = getUrns(documents);
        }

        @Override
        List<AnnotatedPluginDocument> findGroups(DuplicateGrouper duplicateGrouper, ProgressListener grouping, ProgressListener search) throws DocumentOperationException {
            List<SequenceDocument> duplicateSequences = new ArrayList<SequenceDocument>();
            List<SequenceSelection.SequenceIndex> sequenceIndexes = new ArrayList<SequenceSelection.SequenceIndex>();
            List<List<Integer>> duplicateGroups = duplicateGrouper.takeGroups(grouping);
            for (List<Integer> duplicateGroup : duplicateGroups) {
                ArrayList<Integer> duplicateGroupList = new ArrayList<Integer>(duplicateGroup);
                // Every member except the last in iteration order is selected. For example, a
                // group iterated as 4, 7, 9 selects 4 and 7 and leaves 9. A group of one adds
                // nothing.
                for(int i = 0; i < duplicateGroupList.size() - 1; i++) {
                    Integer index = duplicateGroupList.get(i);
                    SequenceDocument sequence = getSequence(index);
                    duplicateSequences.add(sequence);
                    sequenceIndexes.add(new SequenceSelection.SequenceIndex(index, SequenceUtilities.getSequenceType(sequence), sequenceType));
                }
            }

            // With nothing to select, this throws unless privateapi.a.c() returns true, in which
            // case it returns null.
            if(duplicateSequences.isEmpty()) {
                if(!com.nordedex.geneious.common.privateapi.a.c()) {
                    throw new DocumentOperationException("No duplicateSequences were found");
                }
                return null;
            }

            List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
            for(int i = 0; i < duplicateSequences.size(); i++) {
                SequenceDocument sequence = duplicateSequences.get(i);
                SequenceSelection.SequenceIndex sequenceIndex = sequenceIndexes.get(i);
                // Each interval runs from 0 to the full sequence length, so the whole sequence is
                // selected.
                selectionIntervals.add(new SequenceSelection.SelectionInterval(sequenceIndex, 0, sequence.getSequenceLength()));
            }

            selectDuplicates(selectionIntervals);
            // The outcome is the selection made above, so an empty list is returned rather than
            // new documents.
            return Collections.emptyList();
        }

        protected void selectDuplicates(List<SequenceSelection.SelectionInterval> selectionIntervals) {
            // The selection is applied together with the URNs of every input document.
            DocumentUtilities.selectDocuments(urns, new SequenceSelection(selectionIntervals));
        }

        private static List<URN> getUrns(AnnotatedPluginDocument[] documents) {
            List<URN> urns = new ArrayList<URN>();
            for (AnnotatedPluginDocument document : documents) {
                urns.add(document.getURN());
            }
            return urns;
        }
    }

    private List<? extends SequenceDocument> loadSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Both alphabets are fetched without progress reporting, so that mixed input can be
        // detected.
        List<SequenceDocument> nucs = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<SequenceDocument> prots = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);

        // Mixed alphabets throw. Nucleotides only return nucs, and otherwise prots is returned,
        // which may be empty.
        if(nucs.size() > 0) {
            if(prots.size() > 0) {
                throw new DocumentOperationException("Cannot find duplicates in sequence list containing both nucleotide and protein sequences");
            } else {
                return nucs;
            }
        }

        return prots;
    }
}
