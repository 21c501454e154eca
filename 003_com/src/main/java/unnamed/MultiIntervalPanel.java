/*
 * Variant of ReverseComplementOptions whose whole-sequence section is createOptionsPanel(true),
 * and which offers region selection only when the viewer shows more than one sequence.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.List;

import javax.swing.JPanel;

public class MultiIntervalPanel extends ReverseComplementOptions {

    public MultiIntervalPanel(SequenceViewer2 viewerModel, List<SequenceRegion> regions, SequenceAnnotation annotation){
        super(viewerModel, regions, annotation);
    }

    @Override
    protected JPanel createWholeSequenceRegion() {
        return createOptionsPanel(true);
    }

    @Override
    protected boolean hasRegionSelection(){
        return viewerModel.getSequenceCount() > 1;
    }
}
