/*
 * Adds prepared annotations and tracks to the viewer, per sequence index, as one edit, where index
 * -1 is a valid target alongside the real sequences. When a generator name is given, apply visits
 * every index from -1 up to the sequence count and also replaces that generator's annotations.
 * Otherwise it visits only the indexes that appear as keys in the annotation or track map. Track
 * additions and warnings are gathered across all indexes, then committed and shown once after the
 * loop.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationEditCollector;
import com.nordedex.plugins.sequenceviewer.annotations.warnings.WarningMessage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

public class MultipleAnnotate extends EditOperation {
    /**
     * Keyed by sequence index, and -1 is an allowed key. An index with no entry gets an empty
     * list.
     */
    private Map<Integer,List<SequenceAnnotation>> annotations;
    private Map<Integer,List<SequenceTrack>> tracks;
    private final String generatorName;
    private boolean keepExisting;
    /**
     * Collects track additions across every index, and apply commits them in one step at the end.
     */
    private AnnotationEditCollector trackHelper = new AnnotationEditCollector();
    /**
     * Gathers a record for each track whose name the track registry already finds, and shows them
     * together after apply's loop.
     */
    private WarningMessage unsupportedTrackWarning = new WarningMessage("Can't add annotations to tracks",
            "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    public MultipleAnnotate(Map<Integer, List<SequenceAnnotation>> annotations, Map<Integer, List<SequenceTrack>> tracks) {
        // Without a generator name, apply only touches the indexes present in the two maps.
        this(annotations, tracks, null, false);
    }

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotationList, List<List<SequenceTrack>> trackList) {
        this(toIndexedMap(annotationList), toIndexedMap(trackList));
    }

    private MultipleAnnotate(Map<Integer, List<SequenceAnnotation>> annotations, Map<Integer, List<SequenceTrack>> tracks, String generatorName, boolean keepExisting) {
        this.annotations = annotations;
        this.tracks = tracks;
        this.generatorName = generatorName;
        this.keepExisting = keepExisting;
    }

    public MultipleAnnotate(List<List<SequenceAnnotation>> annotations, List<List<SequenceTrack>> tracks, String generatorName, boolean keepExisting) {
        this(toIndexedMap(annotations), toIndexedMap(tracks), generatorName, keepExisting);
    }

    // List position i is stored under sequence index i - 1
    private static <T> Map<Integer,List<T>> toIndexedMap(List<List<T>> lists){
        // A LinkedHashMap keeps list order, so three lists become keys -1, 0 and 1 in that order.
        // A null list gives an empty map.
        Map<Integer,List<T>> indexedLists = new LinkedHashMap<Integer, List<T>>();
        if(lists == null) {
            return indexedLists;
        }
        for(int i = 0; i < lists.size(); i++) {
            List<T> list = lists.get(i);
            indexedLists.put(i-1, list);
        }
        return indexedLists;
    }

    /**
     * Never returns null. An index with no entry gives an immutable empty list.
     */
    public List<SequenceAnnotation> getAnnotations(int index) {
        List<SequenceAnnotation> annotationsList = annotations.get(index);
        if (annotationsList != null) {
            return annotationsList;
        } else {
            return Collections.emptyList();
        }
    }

    public List<SequenceTrack> getTracks(int index) {
        List<SequenceTrack> tracksList = tracks.get(index);
        if (tracksList != null) {
            return tracksList;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String toString() {
        // The count is the number of keys in the annotation map, and the track map does not count.
        return "MultipleAnnotate " + annotations.size() + " sequences";
    }

    /**
     * Returns the name of the generator used to create the annotations being added.
     *
     * @return the name of the generator used to create the annotations being added, or null if none was given.
     *
     */
    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public EditOperation apply(SequenceViewerManager viewer, boolean secondary, boolean synchronous) {

        String generatorName = getGeneratorName();
        Set<Integer> indexesToAlter = new LinkedHashSet<Integer>();
        // A generator run visits index -1 and every sequence, even ones with nothing to add, so
        // that its earlier annotations get replaced everywhere.
        if(generatorName != null) {
            for (int i = -1; i < viewer.getSequenceCount(); i++) {
                indexesToAlter.add(i);
            }
        }
        else {
            indexesToAlter.addAll(annotations.keySet());
            indexesToAlter.addAll(tracks.keySet());
        }

        for (int index : indexesToAlter) {
            List<SequenceAnnotation> list = annotations.get(index);
            if(list == null) {
                list = Collections.emptyList();
            }

            // Only the annotations returned by prepareAnnotations are added and, when keepExisting
            // is set, passed on to replaceGeneratedAnnotations.
            List<SequenceAnnotation> added = AnnotationAddEdit.prepareAnnotations(viewer, index, list);
            if (!added.isEmpty()) {
                // Annotations are added with the third argument true only when the edit is not
                // synchronous.
                viewer.annotationModel.addAnnotations(index, added, !synchronous, true);
                viewer.changeNotifier.annotationsChanged(index);
            }

            if(generatorName != null) {
                // Without keepExisting, the generator is also switched off in the options panel,
                // and both option panels are told it was replaced.
                if(keepExisting) {
                    viewer.annotationModel.replaceGeneratedAnnotations(index, generatorName, false, new LinkedHashSet<SequenceAnnotation>(added));
                }
                else {
                    viewer.annotationModel.replaceGeneratedAnnotations(index, generatorName, false, null);
                    viewer.optionsPanel.setGeneratorEnabled(generatorName, false);
                    viewer.panels.annotationOptions.generatorReplaced(generatorName);
                    viewer.panels.trackOptions.generatorReplaced(generatorName);
                }

            }


            List<SequenceTrack> trackList = tracks.get(index);
            if(trackList == null) {
                trackList = Collections.emptyList();
            }
            for(SequenceTrack sequenceTrack : trackList) {
                sequenceTrack = AnnotationAddEdit.prepareTrack(viewer, index, sequenceTrack);
                // The rest of the loop works with the track the model returns, not the one that
                // was passed in.
                SequenceTrack viewerTrack = viewer.annotationModel.addTrack(index, sequenceTrack);
                // Tracks that end up with no annotations are neither collected nor warned about.
                if(viewerTrack.getSequenceAnnotationCount() == 0) {
                    continue;
                }
                // A track name not yet in the index's registry is handed to trackHelper. A name
                // the registry already has is recorded as a warning along with its annotations.
                if(viewer.annotationModel.getTrackRegistry(index).find(viewerTrack.getName()) == null) {
                    trackHelper.addTrack(viewer, index, viewerTrack, synchronous);
                }
                else {
                    unsupportedTrackWarning.record(viewer, index, viewerTrack.getName(), viewerTrack.getSequenceAnnotations(ProgressListener.EMPTY), !synchronous);
                }
            }

        }
        trackHelper.commit(viewer);
        unsupportedTrackWarning.show(viewer, synchronous);

        viewer.annotationModel.fireChanged();
        return null;
    }

    @Override
    public boolean isUndoable(SequenceViewerManager viewer) {
        // Returns false only for one specific restriction-site generator name, and every other
        // name, including null, is undoable.
        return !"com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorName);
    }

    @Override
    public boolean changesSequence(SequenceViewerManager viewer) {
        // Adds annotations and tracks only, and never changes residues.
        return false;
    }
}
