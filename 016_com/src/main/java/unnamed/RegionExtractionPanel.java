/*
 * Reverse-complement extraction options panel that chooses which one control its dialog shows,
 * based on the selected regions.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;

public class RegionExtractionPanel extends ReverseComplementOptions {

  public RegionExtractionPanel(SequenceViewerController viewer, SelectedRegions regions, SequenceAnnotation arbitraryRegionVariable) {
    super(viewer, regions, arbitraryRegionVariable);
  }

  @Override
  protected Component createDialogComponent() {
    // The frame option appears when the selection is one interval or has no gaps and cannot be
    // extracted without a dialog. In every other case, such as a gapped multi-interval selection,
    // the name-modifying checkbox is shown.
    if ((selectedRegions.isSingleInterval() || !selectedRegions.hasGaps()) && !ExtractionUtilities.canExtractWithoutDialog(ExtractType.extract, sequenceViewer, selectedRegions)) {
      return getFrameOption();
    } else {
      return getModifyNamesCheckBox();
    }
  }
}
