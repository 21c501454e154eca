/*
 * One row of the annotation table. It passes every constructor argument to AnnotationRow and also
 * keeps the annotation, the sequence document and the sequence index in public final fields. Its
 * two a methods forward to the inherited isUsingExtractedRegion and getValue.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;

import java.util.List;

public class fU extends AnnotationRow {

    /**
     * These three fields are set once, in the constructor, from the same arguments given to
     * AnnotationRow.
     */
    public final SequenceAnnotation a;
    public final SequenceDocument a_2;
    public final SequenceSelection.SequenceIndex a_4;

    public fU(SequenceAnnotation annotation, SequenceSelection.SequenceIndex index, SequenceTrack track, SequenceDocument document,
              List<SequenceAnnotation> annotations, String uiSafeIdentifier, SequenceCharSequence sequence,
              SequenceGapInformation sequenceGapInformation, AnnotatedPluginDocument pluginDocument) {
        super(annotation, index, track, document, annotations, uiSafeIdentifier, sequence, sequenceGapInformation, pluginDocument);
        this.a = annotation;
        this.a_2 = document;
        this.a_4 = index;
    }

    /**
     * @see #isUsingExtractedRegion()
     */
    public boolean a() {
        return isUsingExtractedRegion();
    }

    /**
     * @see #getValue(String)
     */
    public String a(String columnName) {
        // This is the same lookup that dL and fE make for cell text and filter strings.
        return getValue(columnName);
    }
}
