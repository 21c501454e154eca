/*
 * Copies annotations and annotation tracks onto destination sequences as one edit in the viewer's
 * history. Annotations go through a buffer that collects them for every destination and then
 * flushes once, so at most one warning is shown. Tracks then go through a loader, which is
 * finished only after all tracks are added. The edit reports that it changes no residues.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackLoader;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies annotations and annotation tracks onto other sequences of the viewer.
 */
public class AnnotationCopyEdit extends EditOperation {
    private final Map<Integer, List<SequenceAnnotation>> annotations;
    private final Map<Integer, List<SequenceTrack>> tracks;

    /**
     * @param annotations the annotations to add, by destination sequence index
     * @param tracks      the tracks to add, by destination sequence index
     */
    public AnnotationCopyEdit(Map<Integer, List<SequenceAnnotation>> annotations, Map<Integer, List<SequenceTrack>> tracks) {
        // Copying into linked maps keeps the caller's key order and shields the edit from later
        // changes to the caller's maps, so a replay visits sequences in the same order.
        this.annotations = new LinkedHashMap<Integer, List<SequenceAnnotation>>(annotations);
        this.tracks = new LinkedHashMap<Integer, List<SequenceTrack>>(tracks);
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean allowRedo, boolean isReload) {
        AnnotationBuffer buffer = new AnnotationBuffer("Can't copy annotations to tracks", "Annotations could not be copied to tracks since one or more sequences don't support tracks");
        for (Map.Entry<Integer, List<SequenceAnnotation>> entry : annotations.entrySet()) {
            buffer.addAnnotations(manager, entry.getKey(), null, entry.getValue(), false);
        }
        // Flushing once after the loop adds everything together; isReload is passed as the flag
        // that suppresses the warning dialog, so replaying the history shows no warning.
        buffer.flushAnnotations(manager, isReload);
        AnnotationTrackLoader loader = new AnnotationTrackLoader();
        for (Map.Entry<Integer, List<SequenceTrack>> entry : tracks.entrySet()) {
            for (SequenceTrack track : entry.getValue()) {
                loader.addTrack(manager, entry.getKey(), track, isReload);
            }
        }
        loader.finish(manager);
        return null;
    }

    @Override
    public boolean modifiesSequences(SequenceViewerManager manager) {
        return false;
    }

    @Override
    public String toString() {
        // Uses the larger map size: annotations for 3 sequences and tracks for 2 give "Copy
        // annotations to 3 sequences".
        return "Copy annotations to " + Math.max(annotations.size(), tracks.size()) + " sequences";
    }
}
