package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation;

import com.nordedex.geneious.publicapi.components.GComboBox;

public class ReadingFrame implements GComboBox.DescriptionProvider {
    private final int frame;
    private final String description;

    /**
     *
     * @param frame the reading frame (negative for reverse frames, Integer.MAX_VALUE for all six frames).
     * @param description text returned by {@link #getDescription()}
     */
    ReadingFrame(int frame, String description) {
        this.frame = frame;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    int getFrame() {
        return frame;
    }

    @Override
    public String toString() {
        // Integer.MAX_VALUE marks the all-frames entry, so it needs a label of its own instead of
        // a number.
        if(frame == Integer.MAX_VALUE) {
            return "All six frames";
        }
        // For example, -2 reads "2 reverse" and 3 reads "3".
        return Math.abs(frame) + (frame < 0 ? " reverse" : "");
    }
}
