/*
 * Adds annotations and tracks to sequences by sequence index, and can replace all annotations from
 * one named generator. apply builds the set of sequences to visit. For each one it adjusts the
 * annotations through AddAnnotationOperation.annotateList and adds them. When a generator name is
 * set, it either keeps only the new annotations for that generator (overwrite) or clears the
 * generator and removes its tracks, tree item and legend entry. New tracks are collected in
 * trackAdder, and tracks whose name already exists go to conflictWarning; both are flushed once
 * after the loop.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPainter2.AnnotationBuffer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackLoader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Adds multiple annotations to multiple sequences.
 * Can also clear annotations of a particular generator and add some new ones.
 */
public class MultipleAnnotateAction extends EditingAction {

    /**
     * Maps a sequence index to its annotations; when built from lists, the key is the list
     * position. A missing key means no annotations.
     */
    private Map<Integer, List<SequenceAnnotation>> annotations;
    private Map<Integer, List<SequenceTrack>> tracks;
    private final String generatorName;
    /**
     * Read only when generatorName is non-null.
     */
    private boolean overwrite;

    /**
     * Collects tracks from every sequence; finish is called once at the end of apply.
     */
    private AnnotationTrackLoader trackAdder = new AnnotationTrackLoader();
    /**
     * Holds the annotations of tracks whose name already exists in the sequence's track list,
     * under this title and message, until flushed at the end of apply.
     */
    private AnnotationBuffer conflictWarning = new AnnotationBuffer("Can't add annotations to tracks",
            "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    public MultipleAnnotateAction(Map<Integer, List<SequenceAnnotation>> annotations, Map<Integer, List<SequenceTrack>> tracks) {
        this(annotations, tracks, null, false);
    }

    /**
     * Constructs based on lists of annotations and tracks corresponding to the sequences in the sequence viewer
     * (lists for consensus sequences are not currently supported)
     */
    public MultipleAnnotateAction(List<List<SequenceAnnotation>> listOfAnnotationsToAdd,
                                  List<List<SequenceTrack>> listOfTracksToAdd) {
        this(toIndexMap(listOfAnnotationsToAdd), toIndexMap(listOfTracksToAdd));
    }

    private MultipleAnnotateAction(Map<Integer, List<SequenceAnnotation>> annotations, Map<Integer, List<SequenceTrack>> tracks,
                                   String generatorName, boolean overwrite) {
        this.annotations = annotations;
        this.tracks = tracks;
        this.generatorName = generatorName;
        this.overwrite = overwrite;
    }

    public MultipleAnnotateAction(List<List<SequenceAnnotation>> listOfAnnotationsToAdd,
                                  List<List<SequenceTrack>> listOfTracksToAdd, String generatorName, boolean overwrite) {
        this(toIndexMap(listOfAnnotationsToAdd), toIndexMap(listOfTracksToAdd), generatorName, overwrite);
    }

    /**
     * List position i becomes key i, so [[a],[b,c]] gives {0:[a], 1:[b,c]}. A null outer list
     * gives an empty map. A null inner entry is stored as null, and the getters and apply treat it
     * as empty.
     */
    private static <T> Map<Integer, List<T>> toIndexMap(List<List<T>> list) {
        Map<Integer, List<T>> map = new LinkedHashMap<Integer, List<T>>();
        if (list == null) {
            return map;
        }
        for (int i = 0; i < list.size(); i++) {
            List<T> entry = list.get(i);
            map.put(i, entry);
        }
        return map;
    }

    /**
     * Never returns null; an unknown index gives an empty list.
     */
    public List<SequenceAnnotation> getAnnotations(int sequence) {
        List<SequenceAnnotation> annotations = this.annotations.get(sequence);
        if (annotations != null) {
            return annotations;
        } else {
            return Collections.emptyList();
        }
    }

    public List<SequenceTrack> getTracks(int sequence) {
        List<SequenceTrack> tracks = this.tracks.get(sequence);
        if (tracks != null) {
            return tracks;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String toString() {
        return "MultipleAnnotate "+annotations.size()+" sequences";
    }

    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public EditingAction apply(SequenceViewerManager viewer, boolean advanced, boolean inline) {
        String generatorName = getGeneratorName();

        Set<Integer> sequencesWithAnnotations = new LinkedHashSet<Integer>();
        // With a generator name, every index from -1 to getSequenceCount()-1 is visited, so the
        // generator's annotations are handled even where nothing is added. For example, three
        // sequences give -1, 0, 1, 2.
        if(generatorName != null) {
            // We need to clear all the sequences, starting with the consensus (-1)...
            for (int i = -1; i < viewer.getSequenceCount(); i++) {
                sequencesWithAnnotations.add(i);
            }
        } else {
            // Without a generator name, only indexes present in either map are visited, each once,
            // in insertion order.
            sequencesWithAnnotations.addAll(annotations.keySet());
            sequencesWithAnnotations.addAll(tracks.keySet());
        }

        for (int sequenceIdx : sequencesWithAnnotations) {
            List<SequenceAnnotation> annos = annotations.get(sequenceIdx);
            if(annos == null) {
                annos = Collections.emptyList();
            }
            List<SequenceAnnotation> adjustedAnnotations = AddAnnotationOperation.annotateList(viewer, sequenceIdx, annos);
            // An empty adjusted list skips both the add and markChanged.
            if(!adjustedAnnotations.isEmpty()) {
                viewer.annotations.addAnnotations(sequenceIdx, adjustedAnnotations, !inline, true);
                viewer.editing.markChanged(sequenceIdx);
            }

            if(generatorName != null) {
                //remove all but the specified annotations from the generator.
                if(overwrite) {
                    // With overwrite, the adjusted annotations are passed as a set in place of the
                    // null that is passed below.
                    viewer.annotations.replaceGenerated(sequenceIdx, generatorName, false, new LinkedHashSet<SequenceAnnotation>(adjustedAnnotations));
                }
                else {
                    // Without overwrite, null is passed and the generator's tracks, tree item and
                    // legend entry are removed. This runs again for every visited sequence.
                    viewer.annotations.replaceGenerated(sequenceIdx, generatorName, false, null);

                    viewer.treeSelection.removeGeneratorTracks(generatorName, false);
                    viewer.controls.treeView.removeItem(generatorName);
                    viewer.controls.legend.removeItem(generatorName);
                }
            }

            List<SequenceTrack> sequenceTracks = tracks.get(sequenceIdx);
            if(sequenceTracks == null) {
                sequenceTracks = Collections.emptyList();
            }
            for (SequenceTrack track : sequenceTracks) {
                SequenceTrack adjustedTrack = AddAnnotationOperation.annotateTrack(viewer, sequenceIdx, track);
                // getOrCreateTrack may hand back a track other than the adjusted one, and tracks
                // with no annotations are skipped.
                adjustedTrack = viewer.annotations.getOrCreateTrack(sequenceIdx, adjustedTrack);
                if(adjustedTrack.getSequenceAnnotationCount() == 0) {
                    continue;
                }
                // The name lookup decides between adding a new track and routing its annotations
                // to conflictWarning.
                if (viewer.annotations.getTrackListAt(sequenceIdx).findTrackByName(adjustedTrack.getName()) == null) {
                    trackAdder.addTrack(viewer, sequenceIdx, adjustedTrack, inline);
                } else {
                    List<SequenceAnnotation> trackAnnotations = adjustedTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                    conflictWarning.addAnnotations(viewer, sequenceIdx, adjustedTrack.getName(), trackAnnotations, !inline);
                }

            }
        }

        trackAdder.finish(viewer);
        conflictWarning.flushAnnotations(viewer, inline);

        viewer.annotations.repaint();
        return null;
    }

    /**
     * Returns true only when generatorName equals this exact string; every other name, including
     * null, gives false.
     */
    @Override
    public boolean isUndoable(SequenceViewerManager controller) {
        // only undoable for the restriction site annotation generator
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorName);
    }
}
