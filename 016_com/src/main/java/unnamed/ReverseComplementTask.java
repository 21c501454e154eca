/*
 * Reverse-complements the current selection in the sequence viewer by queuing a call to the
 * controller's editing model on the Swing event thread. It produces no documents.
 */
package unnamed;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.Collections;

import javax.swing.SwingUtilities;

class ReverseComplementTask extends AbstractExtractionBuilder {
    private final SequenceViewerController owner;
    private final ExtractionOptions.ReverseComplement reverseComplementMode;

    ReverseComplementTask(SequenceViewerController owner, ExtractionOptions.ReverseComplement mode) {
        // Only the paired-read manager is passed on; the options, sequence map, owner component
        // and interval transform are null.
        super(ExtractType.reverseComplement, null, null, null, null, owner.pairedReads);
        this.owner = owner;
        this.reverseComplementMode = mode;
    }

    @Override
    public void build() {
        // invokeLater means build returns before the edit has happened.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The edit is in place only for the SelectionInPlace mode.
                owner.editingModel.reverseComplementSelection(reverseComplementMode == ExtractionOptions.ReverseComplement.SelectionInPlace);
            }
        });
        results = Collections.emptyList();
    }
}
