/*
 * Groups a list of sequence documents into sets of duplicates, returned as indices into that list.
 * The constructor hashes each document's matcher-supplied key and buckets indices by hash.
 * takeGroups then splits each bucket with the matcher's pairwise isDuplicate test, so documents
 * are compared only when their keys hash alike.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.HashUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jebl.util.ProgressListener;

class DuplicateGrouper {
    /**
     * Each key hash maps to the indices, in list order, of the documents producing it.
     */
    private final Multimap<ContentKey, Integer> sequencesByKey = ArrayListMultimap.create();
    private final DuplicateMatcher matcher;
    private final List<? extends SequenceDocument> documents;
    private boolean retrieved = false;

    /**
     * Wraps a key hash so that map lookups compare array contents rather than array identity.
     */
    private static class ContentKey {
        private final byte[] hash;

        ContentKey(byte[] hash) {
            this.hash = hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            if (Arrays.equals(this.hash, ((ContentKey) obj).hash)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: a null hash gives 0, and Arrays.equals treats two null
            // hashes as equal.
            return this.hash != null ? Arrays.hashCode(this.hash) : 0;
        }
    }

    DuplicateGrouper(DuplicateMatcher duplicateMatcher, List<? extends SequenceDocument> list, ProgressListener progressListener) throws DocumentOperationException {
        this.matcher = duplicateMatcher;
        this.documents = list;
        int size = list.size();
        try {
            for (int i = 0; i < size; i++) {
                this.sequencesByKey.put(new ContentKey(HashUtilities.hash(duplicateMatcher.getSequenceKey(list.get(i)))), Integer.valueOf(i));
                // Progress is polled at i = 0, 100, 200 and so on; a true return from setProgress
                // means cancellation.
                if (i % 100 == 0 && progressListener.setProgress(((double) i) / ((double) size))) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }

    List<List<Integer>> takeGroups(ProgressListener progressListener) throws DocumentOperationException.Canceled {
        if (!this.retrieved) {
            this.retrieved = true;
            Collection<Collection<Integer>> values = this.sequencesByKey.asMap().values();
            if (values.isEmpty()) {
                return Collections.emptyList();
            }
            List<List<Integer>> list = new ArrayList<List<Integer>>();
            int i = 0;
            for (Collection<Integer> groupByMatch : values) {
                // A shared hash only nominates candidates, and groupByMatch confirms them, so one
                // bucket can yield several groups. The cast relies on ArrayListMultimap's asMap
                // values being lists.
                for (Collection<Integer> arrayList : groupByMatch(groupByMatch)) {
                    list.add((List<Integer>) arrayList);
                }
                // Post-increment: the check runs when the count before this bucket is a multiple
                // of 100 and reports the count after it, so the first bucket reports 1/size.
                if (i++ % 100 == 0 && progressListener.setProgress(((double) i) / ((double) values.size()))) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            return list;
        }
        throw new IllegalStateException("You can only retrieve this iterator once or the progress will screw up");
    }

    // Splits indices sharing a key into groups whose documents match the group's first document.
    private Collection<Collection<Integer>> groupByMatch(Collection<Integer> collection) {
        boolean matched;
        Multimap groupsByRepresentative = ArrayListMultimap.create();
        for (Integer index : collection) {
            SequenceDocument sequenceDocument = (SequenceDocument) this.documents.get(index.intValue());
            matched = false;
            // keys() yields a representative once per stored index; the first match ends the
            // search.
            Iterator it = groupsByRepresentative.keys().iterator();
            while (true) {
                if (it.hasNext()) {
                    SequenceDocument sequenceDocument2 = (SequenceDocument) it.next();
                    // Annotated documents are passed as null, so the match rests on the plain
                    // documents, with the representative first. Example: indices 3, 7 and 9 share
                    // a hash, and 7 matches 3 but 9 does not, giving groups [3, 7] and [9].
                    if (this.matcher.isDuplicate(null, sequenceDocument2, null, sequenceDocument)) {
                        groupsByRepresentative.put(sequenceDocument2, Integer.valueOf(index.intValue()));
                        matched = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            // An unmatched document starts a new group as its own representative and first member.
            if (!matched) {
                groupsByRepresentative.put(sequenceDocument, Integer.valueOf(index.intValue()));
            }
        }
        return groupsByRepresentative.asMap().values();
    }
}
