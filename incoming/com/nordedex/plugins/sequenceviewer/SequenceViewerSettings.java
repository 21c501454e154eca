package com.nordedex.plugins.sequenceviewer;

/**
 * Switches of the sequence viewer meant for debugging, off by default; set with the system
 * properties of the same names.
 */
public final class SequenceViewerSettings {
    private SequenceViewerSettings() {
    }

    /** Whether annotation types normally kept invisible are shown too. */
    public static boolean showAllAnnotationTypes = Boolean.getBoolean("sequenceViewer.showAllAnnotationTypes");

    /** Whether hidden annotation qualifiers are shown in tooltips. */
    public static boolean showHiddenQualifiers = Boolean.getBoolean("sequenceViewer.showHiddenQualifiers");
}
