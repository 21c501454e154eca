/*
 * Loads sequence documents through a SequenceCollector and turns their annotations into
 * FeatureSequence objects that are searched for elsewhere. The constructor does all the work at
 * once. Loading takes the first half of the progress and feature extraction takes the second, and
 * a cancel in either raises DocumentOperationException.Canceled. Problems with loading or with
 * single annotations go to the shared WarningOption, and the item is skipped instead of failing
 * the run. Afterwards the feature list and the shortest feature length are only read.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.primerDesign.extension.PrimerBindingAnnotator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FeatureCollector {
    /**
     * Taken from options.isEnabled() and passed to IntervalNormalizer.create as its truncate flag.
     * When set, intervals that run past a linear sequence are clipped instead of rejected.
     */
    private final boolean circular;
    private List<FeatureSequence> features = null;
    /**
     * Holds the total block length of the shortest feature. It is Integer.MAX_VALUE when no
     * features were found, because shortestLength starts from that value.
     */
    private int minLength = -1;
    private final WarningOption warnings;

    private final SequenceCollector options;

    FeatureCollector(WarningOption warnings, SequenceCollector options, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this.warnings = warnings;
        this.options = options;
        circular = options.isEnabled();
        // Two subtasks: the first is used while loading, and the second, after beginNextSubtask,
        // while collecting features.
        CompositeProgressListener multiProgress = new CompositeProgressListener(progressListener, 2);
        List<? extends SequenceDocument> documents = loadSequences(options, multiProgress);
        multiProgress.beginNextSubtask();
        // Checked here so that a cancel during loading stops before any annotation is processed.
        if(multiProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        this.features = collectFeatures(documents, multiProgress);
        minLength = shortestLength(features);
    }

    private List<? extends SequenceDocument> loadSequences(SequenceCollector options, ProgressListener progressListener) {
        try {
            return options.collect(progressListener);
        } catch (DocumentOperationException e) {
            // A load failure becomes a warning and an empty list, so the collector ends with no
            // features instead of throwing. Commas in the message are replaced by hyphens.
            warnings.addWarning("Could not load feature sequences.  Reason: " + e.getMessage().replace(",", "-"));
            return Collections.emptyList();
        }
    }

    private int shortestLength(List<FeatureSequence> features) {
        int result = Integer.MAX_VALUE;
        for(FeatureSequence sequence : features) {
            result = Math.min(result, sequence.totalLength());
        }
        return result;
    }

    /**
     * Progress is reported after each document as i out of the document count, and a true return
     * from setProgress is treated as a cancel.
     */
    private List<FeatureSequence> collectFeatures(List<? extends SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        List<FeatureSequence> result = new ArrayList<FeatureSequence>();
        for(int i = 0; i < sequences.size(); i++) {
            SequenceDocument sequence = sequences.get(i);
            result.addAll(featuresFrom(sequence));
            if(progressListener.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return result;
    }

    /**
     * Annotations on the document itself get an empty group name. Annotations from each track for
     * which isAllowedTrack returns false get the track's name. Rejected annotations come back from
     * toFeature as null.
     */
    private List<FeatureSequence> featuresFrom(SequenceDocument sequence) {
        NullIgnoringList<FeatureSequence> features = new NullIgnoringList<FeatureSequence>();
        addAnnotations(features, sequence.getSequenceAnnotations(), sequence, "");
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
        if(trackManager != null) {
            for(SequenceTrack track : trackManager.getTracks()) {
                if(!options.isAllowedTrack(track)) {
                    // ProgressListener.EMPTY is passed, so reading a track neither advances nor
                    // checks the collector's progress.
                    List<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    addAnnotations(features, trackAnnotations, sequence, track.getName());
                }
            }
        }
        return features;
    }

    private void addAnnotations(List<FeatureSequence> features, List<SequenceAnnotation> annotations, SequenceDocument sequence, String trackName) {
        for(SequenceAnnotation sequenceAnnotation : annotations) {
            String type = sequenceAnnotation.getType();
            // Types for which isAllowedType returns true are skipped here and never reach
            // toFeature.
            if(options.isAllowedType(type)) {
                continue;
            }
            // For primer binding sites on an oligo document, a new annotation built from the
            // original is named after the document and passed to PrimerBindingAnnotator. The
            // document's own annotation object is therefore not renamed.
            if(sequence instanceof OligoSequenceDocument && (type.equals("primer_bind")
                    || type.equals("primer_bind_reverse")))
            {
                OligoSequenceDocument oligo = (OligoSequenceDocument)sequence;
                sequenceAnnotation = new SequenceAnnotation(sequenceAnnotation);
                sequenceAnnotation.setName(sequence.getName());
                PrimerBindingAnnotator.annotate(sequenceAnnotation, oligo);
            }
            features.add(toFeature(sequence, sequenceAnnotation, trackName));
        }
    }

    /**
     * Returns null, so no feature is made, when an annotation has no intervals, has an invisible
     * type, has intervals that IntervalNormalizer rejects, or has intervals that mix directions or
     * are out of order. The last two cases also add a warning.
     */
    private FeatureSequence toFeature(SequenceDocument sequence, SequenceAnnotation sequenceAnnotation, String trackName) {
        List<SequenceAnnotationInterval> rawIntervals = sequenceAnnotation.getIntervals();
        if (rawIntervals.isEmpty()) {
            return null;
        }
        if (SequenceAnnotation.isInvisibleAnnotationType(sequenceAnnotation.getType())) {
            return null;
        }

        IntervalNormalizer intervals = IntervalNormalizer.create(sequence.getSequenceLength(), sequence.isCircular(), rawIntervals, circular);
        if(intervals == null) {
            warnings.addWarning("Annotations with intervals which are truncated are being ignored");
            return null;
        }
        // The feature carries the normalized intervals, for example circular coordinates moved
        // back into 1..length, and not the raw ones.
        SequenceAnnotation newAnnotation = sequenceAnnotation.copyWithoutIntervals();
        newAnnotation.setIntervals(intervals.getIntervals());
        if(!intervals.isConsistentDirection()) {
            warnings.addWarning("Annotations with multiple intervals in conflicting directions or intervals not in an " +
                    "order matching their direction are being ignored");
            return null;
        } else {
            return new FeatureSequence(sequence, newAnnotation, trackName);
        }
    }

    List<FeatureSequence> getFeatures() {
        return features;
    }

    int getMinLength() {
        return minLength;
    }

    public SequenceCollector getOptions() {
        return options;
    }
}
