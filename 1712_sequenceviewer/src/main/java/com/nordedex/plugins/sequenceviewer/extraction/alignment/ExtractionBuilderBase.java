/*
 * Common base for alignment builders that extract subsequences one interval at a time. Subclasses
 * receive rows through addInterval and produce the alignment in buildAlignment.
 * addDocumentInterval extracts from a separate document and keeps only its annotations and
 * non-empty tracks, which build then places on the finished alignment's consensus and track
 * manager. All addDocumentInterval calls must therefore come before build.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class ExtractionBuilderBase {

    protected final ExtractionOptions options;
    protected final IntervalTransform strategy;
    protected final MateRangeCalculator mateSource;
    /**
     * Annotations and tracks gathered by addDocumentInterval and applied in build.
     */
    private final List<SequenceTrack> tracks;
    private final List<SequenceAnnotation> annotations;

    ExtractionBuilderBase(ExtractionOptions options, IntervalTransform strategy, MateRangeCalculator mateSource) {
        this.options = options;
        this.strategy = strategy;
        this.mateSource = mateSource;
        this.tracks = new ArrayList<>();
        this.annotations = new ArrayList<>();
    }

    public abstract void addInterval(Interval interval, SequenceDocument sequence, SequenceSourceBase sequenceSource, int index, ProgressListener progress) throws DocumentOperationException;

    public abstract DefaultAlignmentDocument buildAlignment(ProgressListener progress) throws DocumentOperationException;

    /**
     * Extracts exactly as the subclasses do, but keeps the subsequence's annotations and tracks
     * instead of the sequence itself.
     */
    public void addDocumentInterval(
            SequenceDocument document, Interval interval) throws DocumentOperationException {
        SequenceAnnotationInterval annotationInterval = ExtractionUtils.toAnnotationInterval(
                interval, document.getSequenceLength(), document.isCircular());
        List<SequenceAnnotationInterval> transformed = strategy.transformForDocument(
                Collections.singletonList(annotationInterval), document);
        SequenceDocument subsequence = AlignmentExtractionTask.extractDocument(
                document, options, null, transformed, false);
        this.annotations.addAll(subsequence.getSequenceAnnotations());
        // Drops every annotation of type "extracted region". The filter runs over everything
        // gathered so far, not just the annotations added by this call.
        annotations.removeIf(annotation -> annotation.getType().equals("extracted region"));
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(subsequence);
        if(trackManager != null) {
            for(SequenceTrack track : trackManager.getTracks()) {
                if(track.getSequenceAnnotationCount() > 0) {
                    // Only tracks that hold annotations are copied, each as a new track with the
                    // same name and that track's annotations.
                    tracks.add(new SequenceTrack(track.getName()).setAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY)));
                }
            }
        }
    }

    public DefaultAlignmentDocument build(ProgressListener listener) throws DocumentOperationException {
        // The subclass builds the rows first. The gathered annotations are then set on the
        // consensus, and each gathered track is added.
        DefaultAlignmentDocument result = buildAlignment(listener);
        result.setAnnotationsOnConsensus(this.annotations);
        SequenceTrack.Manager trackManager = result.getTrackManager(false);
        tracks.forEach(trackManager::addTrack);
        return result;
    }
}
