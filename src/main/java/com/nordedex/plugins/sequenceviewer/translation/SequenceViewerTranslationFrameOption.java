/*
 * Defines the fixed frame choices offered as Options.OptionValue entries. Each value carries its
 * label, the translation frames it shows, and whether picking it becomes the default for all
 * sequences. framesIncluded is built once in the constructor so that includesFrame answers by enum
 * ordinal without scanning. getAll returns the values in menu order, with the three Gap entries
 * placed between groups.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

public class SequenceViewerTranslationFrameOption extends Options.OptionValue {
    public static final SequenceViewerTranslationFrameOption SELECTION_OR_ANNOTATION = new SequenceViewerTranslationFrameOption("SelectionOrAnnotation", "By selection or annotation", true, SequenceViewerTranslationFrame.SelectionOrAnnotation);
    /**
     * The Gap entries carry no frames and an empty label, so includesFrame is false for every
     * frame.
     */
    public static final SequenceViewerTranslationFrameOption GAP1 = new SequenceViewerTranslationFrameOption("Gap1", "", false);
    public static final SequenceViewerTranslationFrameOption ALL = new SequenceViewerTranslationFrameOption("All", "All frames", true, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse);
    public static final SequenceViewerTranslationFrameOption ALL_FORWARD = new SequenceViewerTranslationFrameOption("AllForward", "Forward frames", true, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3);
    public static final SequenceViewerTranslationFrameOption ALL_REVERSE = new SequenceViewerTranslationFrameOption("AllReverse", "Reverse frames", false, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse);
    public static final SequenceViewerTranslationFrameOption GAP2 = new SequenceViewerTranslationFrameOption("Gap2", "", false);
    public static final SequenceViewerTranslationFrameOption FRAME1 = new SequenceViewerTranslationFrameOption("Frame1", "Frame 1", true, SequenceViewerTranslationFrame.Frame1);
    public static final SequenceViewerTranslationFrameOption FRAME2 = new SequenceViewerTranslationFrameOption("Frame2", "Frame 2", false, SequenceViewerTranslationFrame.Frame2);
    public static final SequenceViewerTranslationFrameOption FRAME3 = new SequenceViewerTranslationFrameOption("Frame3", "Frame 3", false, SequenceViewerTranslationFrame.Frame3);
    public static final SequenceViewerTranslationFrameOption REVERSE_FRAME1 = new SequenceViewerTranslationFrameOption("ReverseFrame1", "Frame 1 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse);
    public static final SequenceViewerTranslationFrameOption REVERSE_FRAME2 = new SequenceViewerTranslationFrameOption("ReverseFrame2", "Frame 2 reverse", false, SequenceViewerTranslationFrame.Frame2Reverse);
    public static final SequenceViewerTranslationFrameOption REVERSE_FRAME3 = new SequenceViewerTranslationFrameOption("ReverseFrame3", "Frame 3 reverse", false, SequenceViewerTranslationFrame.Frame3Reverse);

    public static final SequenceViewerTranslationFrameOption GAP3 = new SequenceViewerTranslationFrameOption("Gap3", "", false);
    public static final SequenceViewerTranslationFrameOption FRAME1_AND_2 = new SequenceViewerTranslationFrameOption("Frame1And2", "Frames 1 & 2", false, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2);
    public static final SequenceViewerTranslationFrameOption FRAME1_AND_3 = new SequenceViewerTranslationFrameOption("Frame1And3", "Frames 1 & 3", false, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame3);
    public static final SequenceViewerTranslationFrameOption FRAME2_AND_3 = new SequenceViewerTranslationFrameOption("Frame2And3", "Frames 2 & 3", false, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3);

    public static final SequenceViewerTranslationFrameOption REVERSE_FRAME1_AND_2 = new SequenceViewerTranslationFrameOption("ReverseFrame1And2", "Frames 1 & 2 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame2Reverse);
    public static final SequenceViewerTranslationFrameOption REVERSE_FRAME1_AND_3 = new SequenceViewerTranslationFrameOption("ReverseFrame1And3", "Frames 1 & 3 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame3Reverse);
    public static final SequenceViewerTranslationFrameOption REVERSE_FRAME2_AND_3 = new SequenceViewerTranslationFrameOption("ReverseFrame2And3", "Frames 2 & 3 reverse", false, SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse);

    private final SequenceViewerTranslationFrame[] frames;
    private final boolean[] framesIncluded;
    private final boolean setAsDefault;//True if this option should be set as the default for all sequences when the user chooses it

    SequenceViewerTranslationFrameOption(String name, String presentationText, boolean setAsDefault, SequenceViewerTranslationFrame... frames) {
        // The last argument is true only when there is label text, so it is false for the three
        // Gap entries.
        super(name, presentationText, null, presentationText.length()>0);
        this.setAsDefault = setAsDefault;
        this.frames = frames;
        // Sized to every enum constant so any frame, including SelectionOrAnnotation, can be
        // looked up by ordinal; a frame listed twice just sets the same slot again.
        this.framesIncluded = new boolean[SequenceViewerTranslationFrame.values().length];
        for(SequenceViewerTranslationFrame frame : frames) {
            framesIncluded[frame.ordinal()] = true;
        }
    }

    /**
     * Frames in the order given at construction; for ALL that is the forward frames, then the
     * reverse frames.
     */
    public SequenceViewerTranslationFrame[] getFrames() {
        return frames;
    }

    public boolean includesFrame(SequenceViewerTranslationFrame frame) {
        return framesIncluded[frame.ordinal()];
    }

    /**
     * True only for SELECTION_OR_ANNOTATION, ALL, ALL_FORWARD and FRAME1.
     */
    public boolean isSetAsDefault() {
        return setAsDefault;
    }

    public static List<SequenceViewerTranslationFrameOption> getAll() {
        // Fixed-size list in declaration order; a new constant appears in the choices only if it
        // is added here too.
        return Arrays.asList(SELECTION_OR_ANNOTATION, GAP1, ALL, ALL_FORWARD, ALL_REVERSE, GAP2, FRAME1, FRAME2, FRAME3, REVERSE_FRAME1, REVERSE_FRAME2, REVERSE_FRAME3, GAP3, FRAME1_AND_2, FRAME1_AND_3, FRAME2_AND_3, REVERSE_FRAME1_AND_2, REVERSE_FRAME1_AND_3, REVERSE_FRAME2_AND_3);
    }
}
