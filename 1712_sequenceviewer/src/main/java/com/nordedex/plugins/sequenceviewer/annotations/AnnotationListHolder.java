/*
 * Holds the annotation indexes for one sequence: setAnnotations replaces both together, always
 * building a type index from the list and a snapshot list only when asked, and clear calls finish
 * on the type index if one exists.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.List;

public class AnnotationListHolder {
    private AnnotationSnapshotList snapshot;
    private AnnotationTypeIndex store;

    public void setAnnotations(List<SequenceAnnotationWrapper> newAnnots, int sequenceLength, boolean cyclic, boolean useAsSnapshot) {
        snapshot = useAsSnapshot ? new AnnotationSnapshotList(newAnnots, sequenceLength, cyclic) : null;
        store = new AnnotationTypeIndex(sequenceLength, cyclic);
        store.indexAll(newAnnots);
    }

    public AnnotationSnapshotList getSnapshot() {
        return snapshot;
    }

    public AnnotationTypeIndex getStore() {
        return store;
    }

    public void clear() {
        if (store != null) {
            store.finish();
        }
    }
}
