/*
 * Lists the translation-frame choices offered in a GComboBox, each with a label, a flag and the
 * frames it shows. The constructor turns the frames into a boolean table indexed by
 * SequenceViewerTranslationFrame ordinal, so showFrame answers with one array read. Constants with
 * an empty label report isEnabled false, which makes the three Gap entries disabled blanks that
 * split the list into groups, and toString returns the label so the box displays it.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.components.GComboBox;

public enum SequenceViewerTranslationFrameOption implements GComboBox.EnabledStateProvider {
    SelectionOrAnnotation("By selection or annotation", true, SequenceViewerTranslationFrame.SelectionOrAnnotation),
    /**
     * No frames are passed, so every showFrame answer for a gap entry is false.
     */
    Gap1("", false),
    All("All frames", true, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2,
            SequenceViewerTranslationFrame.Frame3, SequenceViewerTranslationFrame.Frame1Reverse,
            SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse),
    AllForward("Forward frames", true, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2,
            SequenceViewerTranslationFrame.Frame3),
    AllReverse("Reverse frames", false, SequenceViewerTranslationFrame.Frame1Reverse,
            SequenceViewerTranslationFrame.Frame2Reverse, SequenceViewerTranslationFrame.Frame3Reverse),
    Gap2("", false),
    Frame1("Frame 1", true, SequenceViewerTranslationFrame.Frame1),
    Frame2("Frame 2", false, SequenceViewerTranslationFrame.Frame2),
    Frame3("Frame 3", false, SequenceViewerTranslationFrame.Frame3),
    ReverseFrame1("Frame 1 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse),
    ReverseFrame2("Frame 2 reverse", false, SequenceViewerTranslationFrame.Frame2Reverse),
    ReverseFrame3("Frame 3 reverse", false, SequenceViewerTranslationFrame.Frame3Reverse),
    Gap3("", false),
    Frame1And2("Frames 1 & 2", false, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame2),
    Frame1And3("Frames 1 & 3", false, SequenceViewerTranslationFrame.Frame1, SequenceViewerTranslationFrame.Frame3),
    Frame2And3("Frames 2 & 3", false, SequenceViewerTranslationFrame.Frame2, SequenceViewerTranslationFrame.Frame3),
    ReverseFrame1And2("Frames 1 & 2 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse,
            SequenceViewerTranslationFrame.Frame2Reverse),
    ReverseFrame1And3("Frames 1 & 3 reverse", false, SequenceViewerTranslationFrame.Frame1Reverse,
            SequenceViewerTranslationFrame.Frame3Reverse),
    ReverseFrame2And3("Frames 2 & 3 reverse", false, SequenceViewerTranslationFrame.Frame2Reverse,
            SequenceViewerTranslationFrame.Frame3Reverse);

    private final String name;

    private final SequenceViewerTranslationFrame[] frames;
    /**
     * One slot per SequenceViewerTranslationFrame constant, true where this option includes that
     * frame.
     */
    private final boolean[] showFrames;
    /**
     * Set for four options: SelectionOrAnnotation, All, AllForward and Frame1; it is only stored
     * and returned here.
     */
    private final boolean setAsDefaultForAllSequencesWhenUserChoosesThisOption;

    private SequenceViewerTranslationFrameOption(String name, boolean setAsDefaultForAllSequencesWhenUserChoosesThisOption,
                                                SequenceViewerTranslationFrame... frames) {
        this.name = name;
        this.setAsDefaultForAllSequencesWhenUserChoosesThisOption = setAsDefaultForAllSequencesWhenUserChoosesThisOption;
        this.frames = frames;
        showFrames = new boolean[SequenceViewerTranslationFrame.values().length];
        for (SequenceViewerTranslationFrame f : frames) {
            showFrames[f.ordinal()] = true;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the array held by the constant itself, so writes through it would change the option
     * for every user.
     */
    public SequenceViewerTranslationFrame[] getFrames() {
        return frames;
    }

    @Override
    public String toString() {
        return getName();
    }

    public boolean showFrame(SequenceViewerTranslationFrame f) {
        return showFrames[f.ordinal()];
    }

    /**
     * An empty label is the only test, so any constant given a label counts as enabled.
     */
    public boolean isEnabled() {
        return getName().length() > 0;
    }

    public boolean setAsDefaultForAllSequencesWhenUserChoosesThisOption() {
        return setAsDefaultForAllSequencesWhenUserChoosesThisOption;
    }
}
