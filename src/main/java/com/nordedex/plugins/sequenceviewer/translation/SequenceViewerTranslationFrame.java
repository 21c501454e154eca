/*
 * Lists the translation rows the viewer can show: the annotation-driven row plus three forward and
 * three reverse frames, each with a display label, a drawing order and a 1-based frame number.
 */
package com.nordedex.plugins.sequenceviewer.translation;

public enum SequenceViewerTranslationFrame {
    SelectionOrAnnotation(false, false, 0, -1, "Translation"),
    Frame1(true, false, 0, 1, "Frame 1"),
    Frame2(true, false, 1, 2, "Frame 2"),
    Frame3(true, false, 2, 3, "Frame 3"),
    Frame1Reverse(false, true, 3, 1, "Reverse Frame 1"),
    Frame2Reverse(false, true, 4, 2, "Reverse Frame 2"),
    Frame3Reverse(false, true, 5, 3, "Reverse Frame 3");

    private final boolean isForward;
    private final boolean isReverse;
    private int frame;
    private final String name;
    /**
     * 0 to 2 for forward frames and 3 to 5 for reverse frames.
     */
    private final int renderingPosition;//Relative position used when rendering frames
    SequenceViewerTranslationFrame(boolean isForward, boolean isReverse, int renderingPosition, int offset, String name) {
        this.renderingPosition = renderingPosition;
        this.isForward = isForward;
        this.isReverse = isReverse;
        this.frame = offset;
        this.name = name;
    }

    public String getNameDisplayedToLeftOfResidues() {
        return name;
    }

    public int getRenderingPosition() {
        return renderingPosition;
    }

    public int getFrame() {
        // SelectionOrAnnotation stores -1 and throws here; the other frames return 0, 1 or 2.
        if(frame <= 0) {
            throw new IllegalStateException("Can't call getFrame on "+this);
        }
        return frame-1;
    }

    public boolean isForward() {
        return isForward;
    }

    public boolean isReverse() {
        return isReverse;
    }
}
