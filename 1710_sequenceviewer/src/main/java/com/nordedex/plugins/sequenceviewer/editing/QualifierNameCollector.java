/*
 * Gathers the distinct qualifier names across all annotations of a list of tracks, skipping any
 * name that begins with ".hidden_". run delegates to collectQualifierNames, which splits progress
 * into one subtask per track.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Collects the names of all non-hidden qualifiers on the annotations of the given tracks
 *
 */
class QualifierNameCollector implements RunnableWithProgress<Set<String>> {

    /**
     * A raw list whose elements are cast to SequenceViewerAnnotationTrack when iterated, so each
     * element must be of that type.
     */
    final List tracks;

    final SequenceViewerAnnotationTrackActions$6 owner;

    QualifierNameCollector(SequenceViewerAnnotationTrackActions$6 owner, List tracks) {
        this.owner = owner;
        this.tracks = tracks;
    }

    public Set<String> collectQualifierNames(ProgressListener progress) {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, tracks.size());
        // A LinkedHashSet drops duplicate names and keeps the order in which they were first seen.
        Set<String> qualifiersToSuggest = new LinkedHashSet<String>();
        for (SequenceViewerAnnotationTrack track : (List<SequenceViewerAnnotationTrack>)tracks) {
            compositeProgress.beginSubtask();
            List<SequenceAnnotationWrapper> allAnnotations = track.getAnnotations();
            for (int i = 0; i < allAnnotations.size(); i++) {
                // Progress within a track is the fraction of annotations already visited; for
                // example, index 25 of 100 reports 0.25.
                compositeProgress.setProgress(i / (double) allAnnotations.size());
                for (SequenceAnnotationQualifier q : allAnnotations.get(i).getQualifiers()) {
                    if (!q.getName().startsWith(".hidden_")) {
                        qualifiersToSuggest.add(q.getName());
                    }
                }
            }
        }
        return qualifiersToSuggest;
    }

    public Set<String> run(ProgressListener progressListener) {
        return collectQualifierNames(progressListener);
    }
}
