/*
 * Sets up the base extraction dialog for plain extraction. When asked about a region selection, it
 * tells the user one is required and reports none.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;

import java.util.List;

abstract class ExtractRegionOptions extends BaseExtractionDialog {
    ExtractRegionOptions(SequenceViewer2 parent, List<SequenceRegion> selectedRegion, SequenceAnnotation annotation) {
        super(parent, selectedRegion, annotation, ExtractType.extract);
    }

    /**
     * Shows an information dialog over the viewer's parent window asking the user to select a
     * region, then returns false.
     */
    protected boolean hasRegionSelection() {
        Dialogs.showMessageDialog("You must select the region you wish to extract in the Sequence View before selecting Extract Region.", "Selection Required", viewerModel.parentWindow, Dialogs.DialogIcon.INFORMATION);
        return false;
    }

}
