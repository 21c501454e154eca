package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.conflicts.ConflictMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyAnnotationFieldsAction extends EditingAction {
    private List<AnnotationLocation> annotations;
    private List<SequenceAnnotationQualifier> qualifiers;
    private Set<String> namesToDelete;
    private String newName;
    private String newType;
    private String newTrack;
    /**
     * Instance field that collects the track moves made during apply2 until they are flushed at
     * its end.
     */
    private ConflictMessage trackWarning = new ConflictMessage("Can't move to track", "Annotations couldn't be moved to a different track since one or more sequences don't support tracks");


    public ModifyAnnotationFieldsAction(List<AnnotationLocation> annotations,
                                        List<SequenceAnnotationQualifier> qualifiers,
                                        Set<String> namesToDelete,
                                        String newName, String newType,
                                        String newTrack) {
        this.annotations = annotations;
        this.qualifiers = qualifiers;
        this.namesToDelete = namesToDelete;
        this.newName = newName;
        this.newType = newType;
        this.newTrack = newTrack;
    }

    @Override
    public String toString() {
        return "EditingActionModifyAnnotationFields: #annotations"+annotations.size()+" delete:"+namesToDelete+" add: "+qualifiers ;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        // Groups the new qualifiers by name, keeping first-seen order. For example, [note=a,
        // gene=x, note=b] gives {note:[a,b], gene:[x]}.
        Map<String, List<SequenceAnnotationQualifier>> changes = new LinkedHashMap<String, List<SequenceAnnotationQualifier>>();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            List<SequenceAnnotationQualifier> list = changes.get(qualifier.getName());
            if (list == null) {
                list = new ArrayList<SequenceAnnotationQualifier>();
                changes.put(qualifier.getName(), list);
            }
            list.add(qualifier);
        }

        for (AnnotationLocation loc : annotations) {
            SequenceAnnotationWrapper annotationWrapper = context.annotations.findAnnotation(loc);
            // All edits below are made on the annotation returned here; the context only sees them
            // through replaceAnnotation or the track move.
            SequenceAnnotation old = annotationWrapper.copyAnnotation(true);
            List<SequenceAnnotationQualifier> current = new ArrayList<SequenceAnnotationQualifier>();
            Set<String> namesToDeleteForThisAnnotation = new LinkedHashSet<String>(namesToDelete);

            // An old qualifier is kept only if its name is neither deleted nor replaced. When its
            // name has replacements, the replacement list goes in at its place. For example, old
            // [gene=g, note=n] with changes {note:[a]} gives [gene=g, note=a].
            for (SequenceAnnotationQualifier q : old.getQualifiers()) {
                List<SequenceAnnotationQualifier> replacements = changes.get(q.getName());
                if (!namesToDeleteForThisAnnotation.contains(q.getName()) && replacements == null)
                    current.add(q);
                if (replacements != null) {
                    for (SequenceAnnotationQualifier r : replacements) {
                        current.add(r);
                    }
                    // Marking the replaced name stops the loop below from appending the same
                    // replacements again at the end.
                    namesToDeleteForThisAnnotation.add(q.getName());
                }
            }
            // Appends new qualifiers whose names the annotation didn't have. Names listed in
            // namesToDelete are never appended here, even when they also appear among the new
            // qualifiers.
            for (List<SequenceAnnotationQualifier> list : changes.values()) {
                for (SequenceAnnotationQualifier q : list) {
                    if (!namesToDeleteForThisAnnotation.contains(q.getName()))
                        current.add(q);
                }
            }

            old.setQualifiers(current);

            if (newName!=null)
                old.setName(newName);

            if (newType!=null)
                old.setType(newType);

            // moveToTrack stays null when no track is requested or the annotation is already on
            // it.
            String moveToTrack = null;
            if (newTrack!=null) {
                String currentTrack = context.trackLookup.getTrackName(loc.getSequenceIndex(), loc.getAnnotationIndex());
                // A null current track is treated as the empty name, so an empty newTrack matches
                // an annotation with no track and causes no move.
                if (currentTrack==null)
                    currentTrack = "";
                if (!newTrack.equals(currentTrack)) {
                    moveToTrack = newTrack;
                }
            }

            if (moveToTrack!=null) {
                // The edited annotation is removed from its old place and handed to trackWarning
                // with its sequence index and target track. The message's text covers sequences
                // that don't support tracks.
                context.annotations.removeAnnotation(annotationWrapper);
                trackWarning.addConflict(context, loc.getSequenceIndex(), moveToTrack, Collections.singletonList(old), !debug);
            } else {
                context.annotations.replaceAnnotation(loc, old, false);
            }

        }
        // Flushed once after all annotations, so every move collected above is handled together.
        trackWarning.flush(context, debug);
        context.annotations.refreshTracks();
        return null;
    }

    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
    // Returns false for every context.
    return false;
    }
}
