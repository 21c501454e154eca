/*
 * Extraction options whose isMultiRegion decides from the current regions whether to ask the user
 * before extracting. Only one region, or a trivial set of regions, that does not cover the whole
 * document opens the options dialog.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;

import java.util.List;

/**
 * Extraction options that ask the user for confirmation when needed.
 */
public class ConfirmedExtraction extends ExtractRegionOptions {
    public ConfirmedExtraction(SequenceViewer2 viewerModel, List<SequenceRegion> regions, SequenceAnnotation annotation) {
        super(viewerModel, regions, annotation);
    }

    @Override
    public boolean isMultiRegion() {
        // An empty selection never prompts and returns hasRegionSelection() instead.
        if (ExtractionUtils.isEmptySelection(regions)) {
            return hasRegionSelection();
        } else if ((regions.size() == 1 || ExtractionUtils.isTrivial(regions)) && !ExtractionUtils.isWholeDocumentSelection(ExtractType.extract, viewerModel, regions)) {
            // Only an OK result counts as confirmation, so any other dialog result returns false.
            return Dialogs.showDialog(dialogOptions, createOptionsPanel()).equals(Dialogs.OK);
        } else {
            // Non-trivial multi-region selections and whole-document selections go ahead without a
            // prompt.
            return true;
        }
    }
}
