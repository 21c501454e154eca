/*
 * Builds one AnnotationIndex per annotation type, plus two editing-history indexes, from a single
 * list of wrappers. indexAll fills them through add2, and finish then builds each one and reorders
 * the type keys, so indexAll must come first. Type keys are lower-cased, so types that differ only
 * in case share one index. Indexes are created only when a wrapper needs them, so the getters may
 * return null or an empty collection.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationTypeIndex {
    /**
     * Keys are lower-cased types, kept in first-seen order until finish sorts them.
     */
    private Map<String, AnnotationIndex> indexByType = null;
    /**
     * historyIndex receives every editing-type wrapper; nonDeletionIndex receives the same
     * wrappers except those of type "Editing History Deletion".
     */
    private AnnotationIndex nonDeletionIndex, historyIndex;

    private final int sequenceLength;
    private final boolean circular;

    public AnnotationTypeIndex(int sequenceLength, boolean circular) {
        this.sequenceLength = sequenceLength;
        this.circular = circular;
    }

    public void indexAll(List<SequenceAnnotationWrapper> wrappers) {
        AnnotationIndex last = null;
        String lastType = null;
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            // Editing-type wrappers go to the history indexes whether or not they are displayable,
            // and may also reach a type index below.
            if (wrapper.isEditingType()) {
                if (historyIndex == null)
                    historyIndex = new AnnotationIndex(sequenceLength, circular);
                historyIndex.add2(wrapper);
                if (!"Editing History Deletion".equals(wrapper.getType())) {
                    if (nonDeletionIndex == null) {
                        nonDeletionIndex = new AnnotationIndex(sequenceLength, circular);
                    }
                    nonDeletionIndex.add2(wrapper);
                }
            }
            if (!wrapper.isDisplayable())
                continue;

            String type = wrapper.getType();
            // This exact-case match keeps "extracted region" wrappers out of the type indexes.
            if ("extracted region".equals(type))
                continue;

            if (indexByType == null)
                indexByType = new LinkedHashMap<String, AnnotationIndex>();

            AnnotationIndex index;
            // A run of wrappers of the same type, ignoring case, reuses the last index without a
            // map lookup.
            if (type.equals(lastType) || type.equalsIgnoreCase(lastType))
                index = last;
            else
                index = indexByType.get(type.toLowerCase());

            if (index == null) {
                index = new AnnotationIndex(sequenceLength, circular);
                indexByType.put(type.toLowerCase(), index);
            }
            last = index;
            lastType = type;
            index.add2(wrapper);
        }
    }

    /**
     * true gives the index that includes deletions and false the one without; either may be null.
     */
    public AnnotationIndex getIndex(boolean isHistoried) {
        return isHistoried ? historyIndex : nonDeletionIndex;
    }


    public AnnotationIndex getIndexForType(String type) {
        // Lookup ignores case; returns null when nothing was indexed or the type is unknown.
        return indexByType != null ? indexByType.get(type.toLowerCase()) : null;
    }

    public void finish() {
        if (indexByType != null) {
            for (AnnotationIndex annotationIndex : indexByType.values()) {
                annotationIndex.build();
            }
            // Sort the keySet accoring to ignoreCase
            Map<String, AnnotationIndex> sortedIndexByType = new LinkedHashMap<String, AnnotationIndex>();
            // The keys are rebuilt into a new LinkedHashMap in case-insensitive alphabetical
            // order, and getTypeIndexes returns them in that order.
            List<String> keyList = new ArrayList<String>(indexByType.keySet());
            GeneralUtilities.sort(keyList, String.CASE_INSENSITIVE_ORDER);
            for (String key : keyList) {
                sortedIndexByType.put(key, indexByType.get(key));
            }
            indexByType = sortedIndexByType;

        }
        if (historyIndex != null)
            historyIndex.build();
        if (nonDeletionIndex != null)
            nonDeletionIndex.build();
    }

    /**
     * After finish, values come in sorted key order; the result is an empty set when no type was
     * indexed.
     */
    public Collection<AnnotationIndex> getTypeIndexes() {
        return indexByType != null ? indexByType.values() : Collections.<AnnotationIndex>emptySet();
    }
}
