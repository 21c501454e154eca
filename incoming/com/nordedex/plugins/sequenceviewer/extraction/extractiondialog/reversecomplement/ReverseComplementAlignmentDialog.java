/*
 * Reverse complement dialog for the alignment view; it adds nothing and hands the option data
 * straight to AlignmentReverseComplementPanel.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

/**
 * The reverse complement dialog of the alignment view.
 */
public class ReverseComplementAlignmentDialog extends AlignmentReverseComplementPanel {

    public ReverseComplementAlignmentDialog(ExtractionOptionData optionData) {
        super(optionData);
    }
}
