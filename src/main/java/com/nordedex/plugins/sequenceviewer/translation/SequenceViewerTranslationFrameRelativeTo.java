/*
 * Choices for what a translation frame is counted from, each giving a combo-box label and
 * description. In frameOffset, Sequence leaves the frame unchanged, the other three shift it by
 * the row's leading or trailing gap count, and Consensus and Reference also measure on that row
 * instead.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.components.GComboBox;

public enum SequenceViewerTranslationFrameRelativeTo implements GComboBox.DescriptionProvider {
    Sequence("Sequence", "Frame is relative to the start of each sequence"),
    Alignment("Alignment", "Frame is relative to the first column in the alignment"),
    Consensus("Consensus", "Frame for every sequence is forced to stay in frame with the consensus"),
    Reference("Reference", "Frame for every sequence is forced to stay in frame with the reference sequence")
    ;

    private final String name;
    private final String description;

    private SequenceViewerTranslationFrameRelativeTo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
