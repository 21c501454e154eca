package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;

/**
 * Colours shared by the annotation renderers.
 */
public final class ColorScheme {
    private ColorScheme() {
    }

    /** Background behind annotation labels above the sequences of an alignment. */
    public static final Color highlight = ColorBlender.mixColors(Color.WHITE, SequenceViewerRenderer.highlightColor, 40);
}
