package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;

/**
 * Options for sequence reverse complementing and extracting.
 *
 *
 */
public class ReverseComplementSequencesOptions extends ReverseComplementOptions  {

     public ReverseComplementSequencesOptions(ExtractionOptionData extractionOptionData) {
        super(extractionOptionData);
    }

    @Override
    protected Component createOptionsComponent() {
        return createOptionsPanel(true);
    }

    /**
     *
     * @return True if the option to reverse complement only the selected sequences is offered, false otherwise.
     */
    @Override
    protected boolean isMultipleSequences() {
        // Offering "selected sequences" only makes sense when more than one sequence is selected.
        return sequenceSelection.getSequenceCount() > 1;
    }
}
