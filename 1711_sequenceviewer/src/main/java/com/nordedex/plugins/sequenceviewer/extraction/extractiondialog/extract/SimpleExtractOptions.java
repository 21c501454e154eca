/*
 * The base extract options dialog with no overrides, used where no alignment choice applies.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extract;

import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

public class SimpleExtractOptions extends BaseExtractOptions {
    public SimpleExtractOptions(ExtractionOptionData data) {
        super(data);
    }
}
