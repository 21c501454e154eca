/*
 * Deletes a fixed set of annotations named by handles. The handles are copied at construction and
 * turned into wrappers through the context on every use, so apply2 and isApplicableTo both see the
 * context's current state. After each removal the annotation's row is refreshed, either its track
 * annotations or its own annotations. Finally the group-hidden flag is kept only if it was set and
 * at least one removed annotation was hidden.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationHandle;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteAnnotations extends EditAction {

    private final List<AnnotationHandle> annotationKeys;

    public DeleteAnnotations(List<AnnotationHandle> annotations) {
        // Copied so that later changes to the caller's list do not change what gets deleted.
        this.annotationKeys = new ArrayList<AnnotationHandle>(annotations);
    }

    public DeleteAnnotations(AnnotationHandle... annotations) {
        this(Arrays.asList(annotations));
    }

    public String toString() {
        return "delete annotations";
    }

    /**
     * Resolved again on each call, giving one wrapper per handle in handle order.
     */
    private List<SequenceAnnotationWrapper> resolveWrappers(SequenceViewerContext context) {
        List<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>();
        for(AnnotationHandle a : annotationKeys) {
            annotations.add(context.annotations.getWrapper(a));
        }
        return annotations;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        boolean wasGroupHidden = context.annotations.isGroupHidden();
        boolean wereAnyHidden = false;

        for(SequenceAnnotationWrapper w : resolveWrappers(context)) {
            // Collects whether any of the removed annotations was hidden.
            wereAnyHidden |= w.isHidden();

            context.annotations.removeAnnotation(w, false);
            // A track index of zero or more means the annotation belongs to a track, so the row's
            // track annotations are refreshed instead of its own annotations.
            if(w.getTrackKey().getIndex() >= 0) {
                context.rows.trackAnnotationsChanged(w.getSequenceIndex());
            }
            else {
                context.rows.annotationsChanged(w.getSequenceIndex());
            }
        }

        // For example, if the group was hidden and only visible annotations were removed, the flag
        // becomes false.
        context.annotations.setGroupHidden(wasGroupHidden && wereAnyHidden);

        return null;
    }

    @Override
    public boolean isApplicableTo(SequenceViewerContext context) {
        for(SequenceAnnotationWrapper w : resolveWrappers(context)) {
            // One writable annotation is enough; read-only ones do not block the action.
            if(!w.isReadOnly()) return true;
        }
        return false;
    }


    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        return false;
    }
}
