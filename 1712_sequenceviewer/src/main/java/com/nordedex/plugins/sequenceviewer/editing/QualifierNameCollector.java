/*
 * Gathers the distinct names of the visible qualifiers on every annotation of the given tracks, so
 * the "Color by" dialog can offer them. It runs under RunnableWithProgress. The work is split into
 * one subtask per track, and progress within each track follows the annotation index.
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

class QualifierNameCollector implements RunnableWithProgress<Set<String>> {
    final ColorByHeatmapAction owner;
    final List<SequenceViewerAnnotationTrack> tracks;

    QualifierNameCollector(ColorByHeatmapAction owner, List<SequenceViewerAnnotationTrack> tracks) {
        this.owner = owner;
        this.tracks = tracks;
    }

    public Set<String> run(ProgressListener progress) {
        return collectQualifierNames(progress);
    }

    /**
     * The LinkedHashSet drops repeated names and keeps them in the order first seen. Progress for
     * annotation i of n is i/n: the fifth of twenty reports 0.2.
     */
    public Set<String> collectQualifierNames(ProgressListener progress) {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, tracks.size());
        Set<String> qualfierNames = new LinkedHashSet<String>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            compositeProgress.beginSubtask();
            List<SequenceAnnotationWrapper> annotations = track.getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                compositeProgress.setProgress(i / (double) annotations.size());
                SequenceAnnotationWrapper wrapper = annotations.get(i);
                for (SequenceAnnotationQualifier qualifier : wrapper.getQualifiers()) {
                    // Names beginning with ".hidden_" are left out of the result.
                    if (!qualifier.getName().startsWith(".hidden_")) {
                        qualfierNames.add(qualifier.getName());
                    }
                }
            }
        }
        return qualfierNames;
    }
}
