/*
 * Deletes a fixed list of annotations identified by location. The locations are copied at
 * construction and resolved to wrappers each time canApply or apply2 runs. apply2 deletes each
 * annotation and reports the change as either a track change or a plain annotation change,
 * depending on its track key. Finally it updates translations, accounting for a removed CDS only
 * when translations were hidden beforehand.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteAnnotationsAction extends EditingAction {
    private final List<AnnotationLocation> annotationRefs;

    public DeleteAnnotationsAction(List<AnnotationLocation> annotationRefs) {
        // Copying keeps later changes to the caller's list from altering what gets deleted.
        this.annotationRefs = new ArrayList<AnnotationLocation>(annotationRefs);
    }

    public DeleteAnnotationsAction(AnnotationLocation... annotationRefs) {
        this(Arrays.asList(annotationRefs));
    }

    @Override
    public String toString() {
        return "delete annotations";
    }

    /**
     * Each location is looked up in the current annotation store, in list order.
     */
    private List<SequenceAnnotationWrapper> getWrappers(SequenceViewerContext context) {
        List<SequenceAnnotationWrapper> result = new ArrayList<SequenceAnnotationWrapper>();
        for (AnnotationLocation annotationRef : annotationRefs) {
            result.add(context.annotations.getAnnotation(annotationRef));
        }
        return result;
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        // Read before any deletion so the flag reflects the state before this action.
        boolean translationsHidden = context.annotations.areTranslationsHidden();
        boolean anyCDSRemoved = false;

        for (SequenceAnnotationWrapper selAnnotation : getWrappers(context)) {
            anyCDSRemoved |= selAnnotation.isCds();
            context.annotations.deleteAnnotation(selAnnotation, false);
            // A non-negative track index marks an annotation held in a track, which is reported
            // through trackAnnotationsChanged.
            if (selAnnotation.getTrackKey().getIndex() >= 0) {
                context.editor.trackAnnotationsChanged(selAnnotation.getSequenceIndex());
            } else {
                context.editor.annotationsChanged(selAnnotation.getSequenceIndex());
            }
        }
        context.annotations.updateTranslations(translationsHidden && anyCDSRemoved);
        return null;
    }

    /**
     * True as soon as any referenced annotation is not read-only; an empty list gives false.
     */
    public boolean canApply(SequenceViewerContext context) {
        for (SequenceAnnotationWrapper selAnnotation : getWrappers(context)) {
            if (!selAnnotation.isReadOnly()) {
                return true;
            }
        }
        return false;
    }

    public boolean canApplyTo(SequenceViewerContext context) {
        return false;
    }
}
