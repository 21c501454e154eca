/*
 * Defines the shared flow of an extraction: subclasses collect one extracted sequence per row
 * through extractRegion and turn them into an alignment in buildAlignment. Separately, extract
 * takes annotations and annotation tracks from an extracted copy of a sequence and keeps them
 * here. buildResult builds the alignment and attaches those to its consensus and track manager.
 * Calls to extract accumulate, so annotations and tracks from every call end up on the one result.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class RegionExtraction {

    protected final ExtractionOptions options;
    protected final ExtractionStrategy strategy;
    protected final MatePairResolver helper;

    private final List<SequenceTrack> tracks;
    private final List<SequenceAnnotation> annotations;

    RegionExtraction(ExtractionOptions options, ExtractionStrategy strategy, MatePairResolver helper) {
        this.options = options;
        this.strategy = strategy;
        this.helper = helper;
        tracks = new ArrayList<SequenceTrack>();
        annotations = new ArrayList<SequenceAnnotation>();
    }

    public void extract(SequenceDocument sequence, Interval interval) throws DocumentOperationException {
        SequenceAnnotationInterval sai = ExtractionUtils.toAnnotationInterval(interval, sequence.getSequenceLength(), sequence.isCircular());
        List<SequenceAnnotationInterval> intervals = strategy.normalizeCircular(Collections.singletonList(sai), sequence);
        SequenceDocument extracted = SequenceExtractor.extractSequence(sequence, options, null, intervals, false);
        annotations.addAll(extracted.getSequenceAnnotations());
        // Annotations of type "extracted region" are removed from the whole accumulated list, so
        // they never reach the consensus.
        annotations.removeIf(sequenceAnnotation -> sequenceAnnotation.getType().equals("extracted region"));
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(extracted);
        if(manager != null) {
            for (SequenceTrack track : manager.getTracks()) {
                // Only tracks that hold annotations are copied, each rebuilt as a new track with
                // the same name.
                if (track.getSequenceAnnotationCount() > 0) {
                    tracks.add(new SequenceTrack(track.getName()).setAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY)));
                }
            }
        }
    }

    public abstract void extractRegion(
            Interval interval,
            SequenceDocument sequence,
            SequenceProperties properties,
            int index,
            ProgressListener progress
    ) throws DocumentOperationException;

    public DefaultAlignmentDocument buildResult(ProgressListener progress) throws DocumentOperationException {
        DefaultAlignmentDocument document = buildAlignment(progress);
        // The consensus gets every annotation gathered by extract calls made before this point.
        document.setAnnotationsOnConsensus(annotations);
        SequenceTrack.Manager manager = document.getTrackManager(false);
        tracks.forEach(manager::addTrack);
        return document;
    }

    public abstract DefaultAlignmentDocument buildAlignment(ProgressListener progress) throws DocumentOperationException;
}
