/*
 * Holds fixed switches and limits for the sequence viewer; RowLayout reads the pass count and the
 * size above which it skips its layout checks.
 */
package com.nordedex.plugins.sequenceviewer;

public final class SequenceViewerConstants {
    public static final boolean enableLayoutChecks = true;

    public static final boolean useLegacyLayout = false;

    public static final int maxLayoutCells = 20000000;

    /**
     * RowLayout checks each finished layout only when there are fewer sequences than this.
     */
    public static final int largeLayoutThreshold = 10000;

    private static final boolean debugTrace = false;

    public static final boolean enableRowCache = true;

    public static final boolean enableSequenceSorting = true;

    public static final boolean enableMateSearch = true;

    /**
     * Number of layout passes. Mates skipped in the first pass are placed in the second.
     */
    static final int layoutPasses = 2;

    public static final int maxVisibleRows = 5;

    public static final int defaultRowHeight = 5;

    public static boolean mutableDebugMode = false;

    public static final boolean enableRendering = true;

    public static final int minRowSpacing = 2;

    public static final int initialRowIndex = 0;

    public static boolean isTestMode() {
        return false;
    }
}
