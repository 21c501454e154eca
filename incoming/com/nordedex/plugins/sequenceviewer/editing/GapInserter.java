package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import java.util.prefs.Preferences;

/**
 * Whether typing inserts gaps rather than residues, a setting kept in user preferences.
 */
public final class GapInserter {
    private static final String GAP_INSERT_MODE = "gapInsertMode";

    private GapInserter() {
    }

    /** @return whether gap insert mode is on for the viewer */
    public static boolean isGapInsertMode(SequenceViewer viewer) {
        return Preferences.userNodeForPackage(GapInserter.class).getBoolean(GAP_INSERT_MODE, false);
    }
}
