/*
 * Renames the type of every annotation whose type matches fromType, ignoring case, to toType. It
 * then marks each affected row, the track list and the rows for redraw. The target AnnotationType
 * is looked up once. Each matching wrapper is rebuilt with that type by the mapper given to
 * mapAnnotations, which returns the row indices it changed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationMapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

public class AnnotationTypeChange extends EditAction {
    public final String fromType, toType;

    public AnnotationTypeChange(String fromType, String toType) {
        this.fromType = fromType;
        this.toType = toType;
    }

    public String toString() {
        return "Change annotations of type " + fromType + " to " + toType;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        // Looked up once before mapping, so every rewritten wrapper gets the same type object.
        final AnnotationType type = context.annotations.getAnnotationType(toType);

        for(int index : context.annotations.mapAnnotations(new AnnotationMapper() {
            @Override
            public SequenceAnnotationWrapper map(SequenceAnnotationWrapper w) {
                // The match ignores case, so a fromType of "CDS" also catches "cds".
                if(w.getType().equalsIgnoreCase(fromType)) {
                    // Converted to a SequenceAnnotation so the type can be set, then wrapped again
                    // together with the new type.
                    SequenceAnnotation annot = w.toSequenceAnnotation(true);
                    annot.setType(toType);
                    return w.withAnnotation(annot, type);
                }
                else {
                    return null;
                }
            }
        }, -2)) {
            context.rows.annotationsChanged(index);
        }
        // Refreshed after the per-row updates so the renamed type also shows in the track list.
        context.trackList.tracksChanged();
        context.refreshRows();
        return null;
    }
}
