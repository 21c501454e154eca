/*
 * Reverse-complement extract action that extracts no regions itself. execute schedules an update
 * of the viewer's in-place setting, switched on only for the SelectionInPlace mode, and leaves the
 * inherited regions empty.
 */
package unnamed;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings.ReverseComplement;

import java.util.Collections;

import javax.swing.SwingUtilities;

class ReverseComplementExtractor extends AbstractExtractAction {

    private final SequenceViewer2 viewer;
    private final ReverseComplement reverseComplementMode;

    ReverseComplementExtractor(SequenceViewer2 viewer, ReverseComplement reverseComplementMode) {
        super(ExtractType.reverseComplement, null, null, null, null);
        this.viewer = viewer;
        this.reverseComplementMode = reverseComplementMode;
    }

    @Override
    public void execute() {

        // Swing components must be changed on the event thread. This runnable runs after execute
        // returns, by which time regions is already empty.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.inPlaceControl.setInPlace(reverseComplementMode == ReverseComplement.SelectionInPlace);
            }
        });
        regions = Collections.emptyList();
    }
}
