/*
 * Adds annotations and annotation tracks to sequences keyed by sequence index, where index -1 is
 * also used. Without a generator name, only the indexes present in either map are visited. With
 * one, every index from -1 to the sequence count minus one is visited and each gets a generator
 * track. Annotations pass through AnnotationPreparer before being added. Tracks are prepared and
 * added, then routed to an AnnotationClipboard or, when the track check fails, to a warning. Both
 * are applied once after the loop, followed by one change notification.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.images.WarningMessage;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationClipboard;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

public class MultipleAnnotate extends EditAction {
    /**
     * Missing keys are treated as empty lists everywhere they are read.
     */
    private Map<Integer, List<SequenceAnnotation>> annotationsBySequence;
    private Map<Integer, List<SequenceTrack>> tracksBySequence;
    private final String generatorName;
    private boolean groupAnnotations;
    /**
     * Collects accepted tracks during apply2 and applies them in one call after the loop.
     */
    private AnnotationClipboard annotationAdder = new AnnotationClipboard();
    /**
     * Gathers tracks that failed the support check, so a single warning is shown after the loop.
     */
    private WarningMessage unsupportedTrackWarning = new WarningMessage("Can't add annotations to tracks", "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    public MultipleAnnotate(Map<Integer, List<SequenceAnnotation>> annotationsBySequence, Map<Integer, List<SequenceTrack>> tracksBySequence) {
        this(annotationsBySequence, tracksBySequence, null, false);
    }

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks) {
        this(toMap(annotations), toMap(tracks));
    }

    /**
     * Only this constructor sets generatorName and groupAnnotations. The public constructors
     * without them pass null and false.
     */
    private MultipleAnnotate(Map<Integer, List<SequenceAnnotation>> annotationsBySequence, Map<Integer, List<SequenceTrack>> tracksBySequence, String generatorName, boolean groupAnnotations) {
        this.annotationsBySequence = annotationsBySequence;
        this.tracksBySequence = tracksBySequence;
        this.generatorName = generatorName;
        this.groupAnnotations = groupAnnotations;
    }

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks, String generatorName, boolean groupAnnotations) {
        this(toMap(annotations), toMap(tracks), generatorName, groupAnnotations);
    }

    // Keys start at -1 for the first list
    private static <T> Map<Integer,List<T>> toMap(List<List<T>> lists) {
        Map<Integer, List<T>> map = new LinkedHashMap<Integer, List<T>>();
        if(lists == null) {
            return map;
        }
        for(int i=0; i < lists.size(); i++) {
            List<T> list = lists.get(i);
            // Three lists give keys -1, 0 and 1. A null argument gives an empty map.
            map.put(i - 1, list);
        }
        return map;
    }

    public List<SequenceAnnotation> getAnnotations(int sequenceIndex) {
        List<SequenceAnnotation> annotations = annotationsBySequence.get(sequenceIndex);
        // Returns an empty list rather than null when the index has no entry.
        return annotations != null ? annotations : Collections.<SequenceAnnotation>emptyList();
    }

    public List<SequenceTrack> getTracks(int sequenceIndex) {
        List<SequenceTrack> tracks = tracksBySequence.get(sequenceIndex);
        return tracks != null ? tracks : Collections.<SequenceTrack>emptyList();
    }

    @Override
    public String toString() {
        return "MultipleAnnotate " + annotationsBySequence.size() + " sequences";
    }

    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean setModified, boolean isUndoing) {
        final String generatorName = getGeneratorName();

        Set<Integer> sequenceIndexesToProcess = new LinkedHashSet<Integer>();
        // With a generator, every sequence is visited, including ones with no entries, so each
        // receives a generator track.
        if(generatorName != null) {
            for (int i = -1; i < context.getSequenceCount(); i++) {
                sequenceIndexesToProcess.add(i);
            }
        }
        else {
            // The LinkedHashSet keeps the annotation keys first, in map order, then any track-only
            // keys, without duplicates.
            sequenceIndexesToProcess.addAll(annotationsBySequence.keySet());
            sequenceIndexesToProcess.addAll(tracksBySequence.keySet());
        }

        for (int sequenceIndex : sequenceIndexesToProcess) {
            //process the annotations
            List<SequenceAnnotation> annotations = annotationsBySequence.get(sequenceIndex);
            if(annotations == null) {
                annotations = Collections.emptyList();
            }
            // The prepared list replaces the raw one. Only a non-empty result is added and marked
            // as edited.
            annotations = AnnotationPreparer.prepareAnnotations(context, sequenceIndex, annotations);
            if (!annotations.isEmpty()) {
                context.annotationModel.addAnnotations(sequenceIndex, annotations, !isUndoing, true);
                context.editing.annotationsEdited(sequenceIndex);
            }
            if (generatorName != null) {
                // Grouping passes the prepared annotations to the generator track. Otherwise the
                // track gets none, and the generator name is registered as an annotation type and
                // a track type, with its type option set to false.
                if (groupAnnotations) {
                    context.annotationModel.addGeneratorTrack(sequenceIndex, generatorName, false, new LinkedHashSet<SequenceAnnotation>(annotations));
                } else {
                    context.annotationModel.addGeneratorTrack(sequenceIndex, generatorName, false, null);
                    context.annotationSettings.setTypeOption(generatorName, false);
                    context.viewComponents.annotationTypes.addType(generatorName);
                    context.viewComponents.trackTypes.addType(generatorName);
                }
            }

            //process the tracks
            List<SequenceTrack> tracks = tracksBySequence.get(sequenceIndex);
            if(tracks == null) {
                tracks = Collections.emptyList();
            }

            for(SequenceTrack track : tracks) {
                track = AnnotationPreparer.prepareTrack(context, sequenceIndex, track);
                SequenceTrack added = context.annotationModel.addTrack(sequenceIndex, track);
                // Tracks that are empty after adding are neither passed on nor reported.
                if(added.getSequenceAnnotationCount() == 0) {
                    continue;
                }
                // A null result from checkTrack means the track is accepted. Any other result
                // sends it to the warning instead.
                if(context.annotationModel.getTrackSupport(sequenceIndex).checkTrack(added.getName()) == null) {
                    annotationAdder.addTrack(context, sequenceIndex, added, isUndoing);
                }else {
                    unsupportedTrackWarning.addTrack(context, sequenceIndex, added.getName(), added.getSequenceAnnotations(ProgressListener.EMPTY), !isUndoing);
                }
            }
        }
        // Both collectors act once here, after all sequences are processed, and listeners are told
        // once.
        annotationAdder.apply(context);
        unsupportedTrackWarning.show(context, isUndoing);
        context.annotationModel.fireAnnotationsChanged();
        return null;
    }

    @Override
    public boolean isApplicableTo(SequenceViewerContext context) {
        // Not applicable only for the restriction site generator name. Any other name, including
        // null, is applicable.
        return !"com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorName);
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        // Never coalesced with neighbouring actions.
        return false;
    }
}
