/*
 * Reverse complement dialog for the sequence view; it adds nothing and hands the option data
 * straight to SequenceReverseComplementPanel.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

/**
 * The reverse complement dialog of the sequence view.
 */
public class SimpleReverseComplementDialog extends SequenceReverseComplementPanel {

    public SimpleReverseComplementDialog(ExtractionOptionData optionData) {
        super(optionData);
    }
}
