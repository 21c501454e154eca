/*
 * Defines the fixed set of reading-frame choices for display, each naming which
 * SequenceViewerTranslationFrame values it turns on. Each choice keeps its frames both as an array
 * for iteration and as a boolean table indexed by frame ordinal for showFrame lookups.
 * getAllFrames returns the choices in a fixed order, with three entries that have empty labels and
 * no frames splitting them into groups. A per-choice flag records whether picking it should become
 * the default for all sequences.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

/**
 * Each choice is an Options.OptionValue, so it can be passed wherever the options framework takes
 * a value.
 */
public class SequenceViewerTranslationFrameOption extends Options.OptionValue {

    /**
     * Annotation-driven mode, which FrameTranslator handles by reading codon phase from
     * annotations instead of a frame number.
     */
    public static final SequenceViewerTranslationFrameOption SelectionOrAnnotation = new SequenceViewerTranslationFrameOption("SelectionOrAnnotation", "By selection or annotation", true, SequenceViewerTranslationFrame.SelectionOrAnnotation);
    /**
     * Its empty label passes false as the last super-constructor argument, and with no frames,
     * showFrame is false for every frame.
     */
    public static final SequenceViewerTranslationFrameOption Gap1 = new SequenceViewerTranslationFrameOption("Gap1", "", false);
    /**
     * All six frames. Like the selection-or-annotation, forward-frames and Frame1 choices, it
     * carries a true default flag.
     */
    public static final SequenceViewerTranslationFrameOption All = new SequenceViewerTranslationFrameOption("All", "All frames", true, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse);
    public static final SequenceViewerTranslationFrameOption AllForward = new SequenceViewerTranslationFrameOption("AllForward", "Forward frames", true, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3);
    /**
     * The reverse-only group has a false flag, unlike All and AllForward.
     */
    public static final SequenceViewerTranslationFrameOption AllReverse = new SequenceViewerTranslationFrameOption("AllReverse", "Reverse frames", false, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse);
    public static final SequenceViewerTranslationFrameOption Gap2 = new SequenceViewerTranslationFrameOption("Gap2", "", false);
    /**
     * Single-frame choices; only Frame1 among them has the default flag set.
     */
    public static final SequenceViewerTranslationFrameOption Frame1 = new SequenceViewerTranslationFrameOption("Frame1", "Frame 1", true, SequenceViewerTranslationFrame.Frame1);
    public static final SequenceViewerTranslationFrameOption Frame2 = new SequenceViewerTranslationFrameOption("Frame2", "Frame 2", false, SequenceViewerTranslationFrame.Frame2);
    public static final SequenceViewerTranslationFrameOption Frame3 = new SequenceViewerTranslationFrameOption("Frame3", "Frame 3", false, SequenceViewerTranslationFrame.Frame3);
    public static final SequenceViewerTranslationFrameOption ReverseFrame1 = new SequenceViewerTranslationFrameOption("ReverseFrame1", "Frame 1 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse);
    public static final SequenceViewerTranslationFrameOption ReverseFrame2 = new SequenceViewerTranslationFrameOption("ReverseFrame2", "Frame 2 reverse", false, SequenceViewerTranslationFrame.Frame2Reverse);
    public static final SequenceViewerTranslationFrameOption ReverseFrame3 = new SequenceViewerTranslationFrameOption("ReverseFrame3", "Frame 3 reverse", false, SequenceViewerTranslationFrame.Frame3Reverse);
    /**
     * Last empty entry, placed between the single frames and the pairs.
     */
    public static final SequenceViewerTranslationFrameOption Gap3 = new SequenceViewerTranslationFrameOption("Gap3", "", false);
    /**
     * Pairs of frames on one strand; none of them sets the default flag.
     */
    public static final SequenceViewerTranslationFrameOption Frame1And2 = new SequenceViewerTranslationFrameOption("Frame1And2", "Frames 1 & 2", false, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2);
    public static final SequenceViewerTranslationFrameOption Frame1And3 = new SequenceViewerTranslationFrameOption("Frame1And3", "Frames 1 & 3", false, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame3);
    public static final SequenceViewerTranslationFrameOption Frame2And3 = new SequenceViewerTranslationFrameOption("Frame2And3", "Frames 2 & 3", false, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3);
    public static final SequenceViewerTranslationFrameOption ReverseFrame1And2 = new SequenceViewerTranslationFrameOption("ReverseFrame1And2", "Frames 1 & 2 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame2Reverse);
    public static final SequenceViewerTranslationFrameOption ReverseFrame1And3 = new SequenceViewerTranslationFrameOption("ReverseFrame1And3", "Frames 1 & 3 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse, SequenceViewerTranslationFrame.Frame3Reverse);
    public static final SequenceViewerTranslationFrameOption ReverseFrame2And3 = new SequenceViewerTranslationFrameOption("ReverseFrame2And3", "Frames 2 & 3 reverse", false, SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse);

    /**
     * Frames in the order given to the constructor; getFrames returns this array.
     */
    private final SequenceViewerTranslationFrame[] frames;
    /**
     * Has one slot per SequenceViewerTranslationFrame ordinal, sized from values() so it covers
     * every frame, and is true for listed frames.
     */
    private final boolean[] showFrames;
    /**
     * Fixed at construction and reported by the method of the same name.
     */
    private final boolean setAsDefaultForAllSequencesWhenUserChoosesThisOption;

    /**
     * Package-private; builds the lookup table from frames, and a repeated frame just sets its
     * slot twice. Example: Frame1And3 sets the Frame1 and Frame3 slots and leaves the other four
     * false.
     */
    SequenceViewerTranslationFrameOption(String name, String label, boolean setAsDefaultForAllSequencesWhenUserChoosesThisOption, SequenceViewerTranslationFrame... frames) {
        // A non-empty label yields true for the last argument and an empty one false; the
        // description is null.
        super(name, label, null, label.length() > 0);
        this.setAsDefaultForAllSequencesWhenUserChoosesThisOption = setAsDefaultForAllSequencesWhenUserChoosesThisOption;
        this.frames = frames;
        showFrames = new boolean[SequenceViewerTranslationFrame.values().length];
        for(SequenceViewerTranslationFrame frame : frames) {
            showFrames[frame.ordinal()] = true;
        }
    }

    public SequenceViewerTranslationFrame[] getFrames() {
        return frames;
    }

    /**
     * Constant-time check by ordinal; for example, AllForward answers true for Frame2 and false
     * for Frame2Reverse.
     */
    public boolean showFrame(SequenceViewerTranslationFrame frame) {
        return showFrames[frame.ordinal()];
    }

    public boolean setAsDefaultForAllSequencesWhenUserChoosesThisOption() {
        return setAsDefaultForAllSequencesWhenUserChoosesThisOption;
    }

    /**
     * Returns the choices in a fixed order, with Gap1, Gap2 and Gap3 between the selection, group,
     * single-frame and pair choices. Arrays.asList gives a fixed-size list.
     */
    public static List<SequenceViewerTranslationFrameOption> getAllFrames() {
        return Arrays.asList(
                SelectionOrAnnotation, 
                Gap1,
                All, AllForward, AllReverse,
                Gap2,
                Frame1, Frame2, Frame3,
                ReverseFrame1, ReverseFrame2, ReverseFrame3,
                Gap3,
                Frame1And2, Frame1And3, Frame2And3,
                ReverseFrame1And2, ReverseFrame1And3, ReverseFrame2And3
        );
    }
}
