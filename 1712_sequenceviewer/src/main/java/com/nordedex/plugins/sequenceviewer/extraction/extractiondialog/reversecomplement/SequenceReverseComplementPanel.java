/*
 * Builds the reverse-complement options for sequence documents from the base class's plain panel,
 * labelled "entire sequence" or "all sequences", and offers the in-place selected-sequences choice
 * only when more than one sequence is shown.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.reversecomplement;

import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.Component;

/**
 * JPanel to configure reverse-complementing a sequence
 */
public class SequenceReverseComplementPanel extends ReverseComplementPanelBase {
    public SequenceReverseComplementPanel(final ExtractionOptionData ed) {
        super(ed);
    }

    @Override
    protected Component createOptionsComponent() {
        return createReverseComplementPanel(true);
    }

    @Override
    protected boolean includesSelectedSequences() {
        return viewer.getSequenceCount() > 1;
    }
}
