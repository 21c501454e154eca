/*
 * Plain-view extract dialog that uses AbstractExtractDialog's behaviour unchanged.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract;

import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

public class SimpleExtractDialog extends AbstractExtractDialog {
    public SimpleExtractDialog(ExtractionOptionData optionData) {
        super(optionData);
    }
}
