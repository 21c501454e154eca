/*
 * Retypes every annotation whose type equals fromType, ignoring case, to toType. apply2 hands an
 * AnnotationConverter to the annotation store. For a match, the converter copies the annotation,
 * sets the new type and rewraps it in toType's track group; for anything else it returns null.
 * Each index the store returns is reported to the editor as changed, and then the view is
 * refreshed once.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationConverter;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class ChangeAnnotationTypeAction extends EditingAction {
    public final String fromType, toType;
    public ChangeAnnotationTypeAction(String fromType, String toType) {
        this.fromType = fromType;
        this.toType = toType;
    }

    @Override
    public String toString() {
        return "Change annotations of type " + fromType + " to " + toType;
    }

    @Override
    public EditingAction apply2(final SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        // The group is looked up once, outside the converter, so every converted annotation lands
        // in the same toType group.
        final AnnotationTrackGroup trackGroup = context.annotations.getTrackGroup(toType);
        for (int i : context.annotations.convertAnnotations(new AnnotationConverter(){
            @Override
            public SequenceAnnotationWrapper convert(SequenceAnnotationWrapper w) {
                if(w.getType().equalsIgnoreCase(fromType)) {
                    com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation newAnnotation = w.copyAnnotation(true);
                    newAnnotation.setType(toType);
                    return w.withAnnotation(newAnnotation, trackGroup);
                } else {
                    return null;
                }
            }
        }, -2)) {
            context.editor.annotationsChanged(i);
        }
        context.view.refreshAnnotations();
        context.refresh();
        return null;
    }

}
