/*
 * Renames the type of every annotation whose type matches fromType, ignoring case, to toType
 * across the viewer's annotation group. It then refreshes each affected sequence, the annotation
 * state and the view.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.CoordinateMapper;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import java.util.Set;

public class ChangeAnnotationType extends EditOperation {

    public final String fromType;
    public final String toType;

    public ChangeAnnotationType(String fromType, String toType) {
        this.fromType = fromType;
        this.toType = toType;
    }

    @Override
    public String toString() {
        return "Change annotations of type " + fromType + " to " + toType;
    }

    @Override
    public EditOperation apply(SequenceViewer context, boolean reverseOperation, boolean modifiesOriginalDocument) {
        // The target type object is looked up once, outside the mapper, and reused for every
        // matching annotation.
        final AnnotationType toAnnotationType = context.annotationGroup.getAnnotationType(toType);
        Set<Integer> affectedSequences = context.annotationGroup.findMatching(new CoordinateMapper() {
            @Override
            public TrackedAnnotation apply(TrackedAnnotation source) {
                // The match ignores case, so a fromType of "cds" also matches annotations typed
                // "CDS"; annotations of any other type get null from the mapper.
                if(source.getType().equalsIgnoreCase(fromType)) {
                    SequenceAnnotation annotation = source.getAnnotation(true);
                    annotation.setType(toType);
                    return source.withAnnotation(annotation, toAnnotationType);
                }
                return null;
            }
        }, -2);

        // findMatching returns the ids of the sequences the mapper touched, and only those
        // sequences are refreshed before the shared annotation state and view are redrawn.
        for(int sequenceId : affectedSequences) {
            context.editActions.refreshSequence(sequenceId);
        }
        context.state.refreshAnnotations();
        context.refreshView();

        return null;
    }
}
