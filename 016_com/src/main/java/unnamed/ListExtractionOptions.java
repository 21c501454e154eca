/*
 * A dialog variant of ReverseComplementPanel that always shows the options panel built with true.
 * It counts the extraction as partial only when the viewer holds more than one sequence.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;

public class ListExtractionOptions extends ReverseComplementPanel{
    public ListExtractionOptions(SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation) {
        super(sequenceViewer, selectedRegions, annotation);
    }

    @Override
    protected Component createDialogComponent() {
        return createOptionsPanel(true);
    }

    @Override
    protected boolean isExtractingPartialSequence() {
        return sequenceViewer.getSequenceCount() > 1;
    }
}
