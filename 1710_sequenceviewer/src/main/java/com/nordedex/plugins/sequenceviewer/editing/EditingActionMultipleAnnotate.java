/*
 * Applies a batch of annotations and annotation tracks to the viewer's sequences, keyed by
 * sequence index. apply2 walks the chosen indices, adds each index's annotations through
 * EditingActionAddAnnotation and then its tracks, collecting tracks with new names in
 * trackAnnotator and name clashes in trackError. Only after every index does it add the collected
 * tracks, show any conflicts and refresh the annotation collection. When a generator name is
 * given, the same pass also clears that generator's earlier output from every index.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackRegistry;
import com.nordedex.plugins.sequenceviewer.annotations.messages.ConflictMessage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

public class EditingActionMultipleAnnotate extends EditingAction {
    /**
     * Keys are sequence indices; a missing key is read as an empty list by getAnnotations,
     * getTracks and apply2.
     */
    private Map<Integer, List<SequenceAnnotation>> annotationsByIndex;
    private Map<Integer, List<SequenceTrack>> tracksByIndex;
    private final String generatorName;
    /**
     * Only read when generatorName is set: true keeps the generator's annotations that this action
     * has just added, while false removes all of them and hides the generator.
     */
    private boolean keepTrackAnnotations;

    /**
     * Collects tracks with names new to their sequence during apply2, so they can be added
     * together after the loop.
     */
    private AnnotationTrackRegistry trackAnnotator = new AnnotationTrackRegistry();
    /**
     * Gathers track-name clashes found during apply2; it is shown once, after all indices are
     * processed.
     */
    private ConflictMessage trackError = new ConflictMessage("Can't add annotations to tracks",
            "Annotations couldn't be added to tracks since one or more sequences don't support tracks");
    public EditingActionMultipleAnnotate(Map<Integer, List<SequenceAnnotation>> annotationsByIndex, Map<Integer, List<SequenceTrack>> tracksByIndex) {
        this(annotationsByIndex, tracksByIndex, null, false);
    }

    public EditingActionMultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks) {
        this(toIndexedMap(annotations), toIndexedMap(tracks));
    }

    private EditingActionMultipleAnnotate(Map<Integer, List<SequenceAnnotation>> annotationsByIndex, Map<Integer, List<SequenceTrack>> tracksByIndex, String generatorName, boolean keepTrackAnnotations) {
        this.annotationsByIndex = annotationsByIndex;
        this.tracksByIndex = tracksByIndex;
        this.generatorName = generatorName;
        this.keepTrackAnnotations = keepTrackAnnotations;
    }

    public EditingActionMultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks, String generatorName, boolean keepTrackAnnotations) {
        this(toIndexedMap(annotations), toIndexedMap(tracks), generatorName, keepTrackAnnotations);
    }

    /**
     * Keys each inner list by its position minus one, so the first list lands under -1, the index
     * apply2 also visits for a generator, and the second under 0. Example: three lists give keys
     * -1, 0 and 1. A null outer list gives an empty map.
     */
    private static <T> Map<Integer, List<T>> toIndexedMap(List<List<T>> annotations) {
        Map<Integer, List<T>> map = new LinkedHashMap<Integer, List<T>>();
        if (annotations == null) {
            return map;
        }
        for (int i = 0; i < annotations.size(); i++) {
            List<T> toWrap = annotations.get(i);
            map.put(i-1, toWrap);
        }
        return map;
    }

    public List<SequenceAnnotation> getAnnotations(int i) {
        List<SequenceAnnotation> annotations = annotationsByIndex.get(i);
        if (annotations != null) {
            return annotations;
        }
        return Collections.emptyList();
    }

    public List<SequenceTrack> getTracks(int i) {
        List<SequenceTrack> tracks = tracksByIndex.get(i);
        if (tracks != null) {
            return tracks;
        }
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // The count covers annotation keys only; indices that carry only tracks are not counted.
        return "MultipleAnnotate " + annotationsByIndex.size() + " sequences";
    }

    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean selectEditedResidues, boolean addToBottom) {
        String generatorName = getGeneratorName();
        Set<Integer> indices = new LinkedHashSet<Integer>();
        // With a generator, every index from -1 through the last sequence is visited so the
        // generator's old output is cleared everywhere, even where nothing new is added; otherwise
        // only indices that have annotations or tracks are visited.
        if (generatorName != null) {
            for (int i = -1; i < context.getSequenceCount(); i++) {
                indices.add(i);
            }
        } else {
            indices.addAll(annotationsByIndex.keySet());
            indices.addAll(tracksByIndex.keySet());
        }
        for (int i : indices) {
            List<SequenceAnnotation> annotations = annotationsByIndex.get(i);
            if (annotations == null) {
                annotations = Collections.emptyList();
            }
            // annotateTracks returns the annotations to add at this index; an empty result skips
            // both the add and the editor notification.
            List<SequenceAnnotation> added = EditingActionAddAnnotation.annotateTracks(context, i, annotations);
            if (!added.isEmpty()) {
                context.annotationCollection.addAnnotations(i, added, !addToBottom, true);
                context.editor.annotationsChanged(i);
            }
            if (generatorName != null) {
                if (keepTrackAnnotations) {
                    // The just-added annotations are passed as the set to keep, so only the
                    // generator's earlier results are removed.
                    context.annotationCollection.removeGeneratedAnnotations(i, generatorName, false, new LinkedHashSet<SequenceAnnotation>(added));
                } else {
                    // Without keeping, all of the generator's output at this index is removed, and
                    // the generator is hidden and taken out of the types and generators panels.
                    context.annotationCollection.removeGeneratedAnnotations(i, generatorName, false, null);
                    context.annotationOptions.setGeneratorVisible(generatorName, false);
                    context.annotationPanel.typesPanel.removeGenerator(generatorName);
                    context.annotationPanel.generatorsPanel.removeGenerator(generatorName);
                }
            }

            List<SequenceTrack> tracks = tracksByIndex.get(i);
            if (tracks == null) {
                tracks = Collections.emptyList();
            }
            for(SequenceTrack track : tracks) {
                SequenceTrack trackCopy = EditingActionAddAnnotation.annotateTrack(context, i, track);
                
                SequenceTrack actualTrack = context.annotationCollection.addTrack(i, trackCopy);

                // A track that ends up with no annotations is neither registered nor reported as a
                // conflict.
                if(actualTrack.getSequenceAnnotationCount()==0) {
                    continue;
                }
                // A name not yet in this sequence's track container is registered for adding
                // later; an existing name is recorded as a conflict along with the track's
                // annotations.
                if(context.annotationCollection.getTrackContainer(i).getTrack(actualTrack.getName())==null) {
                    trackAnnotator.registerTrack(context, i, actualTrack, addToBottom);
                } else {
                    trackError.addConflict(context, i, actualTrack.getName(), actualTrack.getSequenceAnnotations(ProgressListener.EMPTY), !addToBottom);
                }
            }
        }
        // Run after the loop so the registered tracks are added in one pass and conflicts are
        // shown once for the whole batch.
        trackAnnotator.applyRegisteredTracks(context);
        trackError.showIfNeeded(context, addToBottom);
        context.annotationCollection.refreshAnnotations();
        return null;
    }

    @Override
    public boolean canApply(SequenceViewerContext context) {
        // restriction site generator results are excluded
        return !"com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorName);
    }

    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
