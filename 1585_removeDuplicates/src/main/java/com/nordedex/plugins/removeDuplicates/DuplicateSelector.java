/*
 * Finds duplicates among the sequences of one alignment, or of a list that is all nucleotide or
 * all protein, and returns them as a sequence selection. Sequences are first bucketed by their
 * exact residue bytes through SequenceKey, so the DuplicateComparator is only consulted for pairs
 * that already share residues. In each bucket, every sequence that matches some later one is
 * selected whole. Progress is split 10% for bucketing and 90% for comparison, and cancelling at
 * any check returns null.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.privateapi.RunMode;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.StringEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Finds duplicate sequences within an alignment or sequence list and builds a selection of them.
 */
class DuplicateSelector {
    static SequenceSelection findDuplicateSelection(AnnotatedPluginDocument[] documents, ProgressListener progressListener, DuplicateComparator comparator) throws DocumentOperationException {
        List<SequenceDocument> sequenceList;
        SequenceSelection.SequenceDocumentType inType;

        // Only the first document decides the path. If it is an alignment, its own rows are
        // searched and the indices refer to alignment rows; otherwise sequences are gathered from
        // all the documents.
        if(DocumentType.isAlignment(documents[0])) {
            SequenceAlignmentDocument alig = (SequenceAlignmentDocument) documents[0].getDocument();
            sequenceList = (List)alig.getSequences();
            inType = SequenceSelection.SequenceDocumentType.Alignment;
        } else {
            List<SequenceDocument> nucleotides = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            List<SequenceDocument> proteins =
                    SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
            // Nucleotides take priority and a mix of both alphabets is rejected. With no
            // nucleotides the protein list is used, and that list may itself be empty.
            if (nucleotides.size() > 0) {
                if (proteins.size() > 0) {
                    throw new DocumentOperationException("Cannot find duplicates in sequence list containing both nucleotide and protein sequences");
                }
                sequenceList = nucleotides;
            } else {
                sequenceList = proteins;
            }
            inType = SequenceSelection.SequenceDocumentType.Sequence;
        }

        // These are parallel lists: entry k of sequenceIndices is the position of entry k of
        // duplicateSequences, and the two are zipped together when the intervals are built.
        List<SequenceDocument> duplicateSequences = new ArrayList<SequenceDocument>();
        List<SequenceSelection.SequenceIndex> sequenceIndices = new ArrayList<SequenceSelection.SequenceIndex>();

        //first group sequences by identical residues, then compare within each group
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {0.1, 0.9});

        // LinkedHashMap keeps the buckets in first-seen order, so the selection follows the order
        // of the input.
        Map<SequenceKey, IntList> map = new LinkedHashMap<SequenceKey, IntList>();

        progress.beginSubtask();
        int max = sequenceList.size();
        for (int i = 0; i < max; i++) {
            if (progress.isCanceled()) {
                return null;
            }
            SequenceDocument seq = sequenceList.get(i);
            // Sequences share a bucket only when their encoded residue bytes are equal.
            SequenceKey ck = new SequenceKey(StringEncoding.toBytes(seq.getSequenceString()));
            IntList set = map.get(ck);
            if (set == null) {
                set = new IntList();
                map.put(ck, set);
            }
            set.add(i);
            progress.setProgress((double)i/max);
        }


        progress.beginSubtask();
        max = map.size();
        int count = 0;

        for (IntList set : map.values()) {
            // A bucket with a single member cannot hold a duplicate.
            if (set.size() == 1) {
                continue;
            }
            // For a bucket [2, 5, 7] whose members all match, i=0 selects index 2 (it matches 5)
            // and i=1 selects 5 (it matches 7). Index 7 has no later partner, so the last copy
            // stays unselected.
            for (int i = 0; i < set.size(); i++) {
                if (progress.isCanceled()) {
                    return null;
                }

                int index = set.get(i);
                SequenceDocument comparisonSequence = sequenceList.get(index);
                for (int j = i+1; j < set.size(); j++) {
                    if (progress.isCanceled()) {
                        return null;
                    }

                    int index2 = set.get(j);
                    SequenceDocument sequenceDocument = sequenceList.get(index2);

                    // Both annotated-document arguments are null; only the raw sequences are
                    // passed. A result of 0 means the pair counts as duplicates.
                    if (comparator.compare((AnnotatedPluginDocument)null, comparisonSequence, null, sequenceDocument) == 0) {
                        duplicateSequences.add(comparisonSequence);

                        SequenceSelection.SequenceIndex index1 = new SequenceSelection.SequenceIndex(index, SequenceUtilities.getSequenceType(comparisonSequence), inType);
                        sequenceIndices.add(index1);

                        // Stopping at the first later match means each sequence is added at most
                        // once.
                        break;
                    }
                }
            }
            progress.setProgress((double)count++/max);
        }

        // When nothing is found, interactive runs get an error while quiet runs just get null.
        if (duplicateSequences.isEmpty()){
            if (!RunMode.isQuiet()) {
                throw new DocumentOperationException("No duplicates were found");
            } else return null;
        }

        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for(int i=0; i<duplicateSequences.size(); i++) {
            SequenceDocument sd = duplicateSequences.get(i);
            SequenceSelection.SequenceIndex i1 = sequenceIndices.get(i);
            // Each interval spans the whole sequence, from 0 to its length.
            SequenceSelection.SelectionInterval selectionInterval = new SequenceSelection.SelectionInterval(i1, 0, sd.getSequenceLength());
            selectionIntervals.add(selectionInterval);
        }
        SequenceSelection selection = new SequenceSelection(selectionIntervals);
        return selection;
    }



    /**
     * Wraps a byte array so that map lookups compare by contents; a bare array would use identity
     * for equality and hashing.
     */
    private static class SequenceKey {
        private final byte[] bytes;

        SequenceKey(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SequenceKey that = (SequenceKey) o;

            if (!Arrays.equals(bytes, that.bytes)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: Arrays.equals treats two null arrays as equal, and both hash
            // to 0.
            return bytes != null ? Arrays.hashCode(bytes) : 0;
        }
    }
}
