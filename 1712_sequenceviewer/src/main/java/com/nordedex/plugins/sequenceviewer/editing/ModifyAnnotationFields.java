/*
 * Rewrites the qualifiers, and optionally the name, type and track, of each annotation at the
 * given positions. apply first groups the qualifiers to add by name. For each position it then
 * builds a new qualifier list from three sources: kept originals, additions placed where
 * same-named originals stood, and leftover additions appended at the end. Annotations whose track
 * changes are removed and queued in an AnnotationBuffer, which is flushed once after the loop; the
 * others are replaced in place. Annotation listeners are fired last, and apply returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyAnnotationFields extends EditingAction {

    private List<AnnotationPosition> annotations;
    private List<SequenceAnnotationQualifier> qualifiersToAdd;
    private Set<String> namesToDelete;
    private String newName;
    private String newType;
    private String newTrack;

    /**
     * Collects every annotation that changes track across all positions until the single flush at
     * the end of apply; it carries the text about sequences that don't support tracks.
     */
    private AnnotationBuffer trackWarning = new AnnotationBuffer(
            "Can't move to track",
            "Annotations couldn't be moved to a different track since one or more sequences don't support tracks");

    /**
     * A null newName, newType or newTrack leaves that property of each annotation unchanged.
     */
    public ModifyAnnotationFields(List<AnnotationPosition> annotations,
                                  List<SequenceAnnotationQualifier> qualifiersToAdd,
                                  Set<String> namesToDelete,
                                  String newName,
                                  String newType,
                                  String newTrack) {
        this.annotations = annotations;
        this.qualifiersToAdd = qualifiersToAdd;
        this.namesToDelete = namesToDelete;
        this.newName = newName;
        this.newType = newType;
        this.newTrack = newTrack;
    }

    @Override
    public String toString() {
        return "EditingActionModifyAnnotationFields: #annotations" + annotations.size()+" delete:"+namesToDelete+" add: "+qualifiersToAdd;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {

        //note the same qualifier may appear multiple times in each list
        Map<String, List<SequenceAnnotationQualifier>> toAddMap = new LinkedHashMap<String, List<SequenceAnnotationQualifier>>();
        // The LinkedHashMap keeps first-seen name order, e.g. additions note=a, gene=g, note=b
        // give {note:[a,b], gene:[g]}.
        for(SequenceAnnotationQualifier toAdd : qualifiersToAdd) {
            List<SequenceAnnotationQualifier> list = toAddMap.get(toAdd.getName());
            if(list == null) {
                list = new ArrayList<SequenceAnnotationQualifier>();
                toAddMap.put(toAdd.getName(), list);
            }
            list.add(toAdd);
        }

        for(AnnotationPosition position : annotations) {
            SequenceAnnotationWrapper existingAnnotationWrapper = manager.annotations.getWrapper(position);
            SequenceAnnotation annotation = existingAnnotationWrapper.getAnnotation(true);

            List<SequenceAnnotationQualifier> newQualifiers = new ArrayList<SequenceAnnotationQualifier>();

            // Starts as the names to delete and also gathers names already replaced in place, so
            // the final loop doesn't append those additions a second time.
            Set<String> remaining = new LinkedHashSet<String>(namesToDelete);

            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                List<SequenceAnnotationQualifier> fromAddList = toAddMap.get(qualifier.getName());

                // An original qualifier survives only if its name is neither deleted nor among the
                // additions; a deleted name that has additions still gets them inserted at its
                // position below.
                if(!remaining.contains(qualifier.getName())) {
                    if(fromAddList == null) {
                        newQualifiers.add(qualifier);
                    }
                }

                // Every original with a matching name inserts the whole addition list, e.g. two
                // original note qualifiers with additions [a,b] yield a,b,a,b.
                if(fromAddList != null) {
                    for(SequenceAnnotationQualifier added : fromAddList) {
                        newQualifiers.add(added);
                    }
                    remaining.add(qualifier.getName()); //remaining but not deleted
                }
            }

            //add remaining from map
            for(List<SequenceAnnotationQualifier> list : toAddMap.values()) {
                // Additions whose name never occurred on the annotation are appended in map order,
                // except names in namesToDelete, which are skipped even though the annotation
                // lacked them.
                for(SequenceAnnotationQualifier added : list) {
                    if(!remaining.contains(added.getName())) {
                        newQualifiers.add(added);
                    }
                }
            }

            annotation.setQualifiers(newQualifiers);


            if(newName != null) {
                annotation.setName(newName);
            }

            if(newType != null) {
                annotation.setType(newType);
            }

            String destTrack = null;

            if(newTrack != null) {
                // A null track name counts as "", so a newTrack of "" at a position with no track
                // name causes no move.
                String oldTrackName = manager.propertyRetriever.getTrackName(position.getSequenceIndex(), position.getTrackIndex());
                if(oldTrackName == null) {
                    oldTrackName = "";
                }
                if(!newTrack.equals(oldTrackName)) {
                    destTrack = newTrack;
                }
            }

            // The modified annotation is removed from its old place before being buffered for the
            // new track, and !undoing is passed on to the buffer.
            if(destTrack != null) {
                manager.annotations.removeAnnotation(existingAnnotationWrapper);
                trackWarning.addAnnotations(manager, position.getSequenceIndex(), newTrack, Collections.singletonList(annotation), !undoing);
            }else {
                manager.annotations.replaceAnnotation(position, annotation, false);
            }
        }

        // Flushing after the loop hands the buffer every track move from this action together.
        trackWarning.flushAnnotations(manager, undoing);

        manager.annotations.fireAnnotationsChanged();

        return null;
    }
}
