/*
 * Static layout sizes chosen once, when the class loads, from the operating system; Mac and Linux
 * are checked before Windows.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class PlatformLayout {


    /**
     * 290 by default, 366 on Mac, 328 on Linux and 291 on Windows when os.name contains 2008.
     */
    private static int computeAnnotationPanelWidth() {
        int minColWidth = 290;
        if(SystemUtilities.isMac())
            minColWidth = 366;
        else if(SystemUtilities.isLinux())
            minColWidth = 328;
        else if(isWindows2008())
            minColWidth+=1;
        return minColWidth;
    }

    private static boolean isWindows2008() {
        return SystemUtilities.isWindows() && (System.getProperty("os.name").contains("2008"));
    }

    public static final int ANNOTATION_PANEL_WIDTH = computeAnnotationPanelWidth();

    /**
     * 280 by default, 316 on Mac, 310 on Linux and 279 on Windows when os.name contains 2008; the
     * result is stored in ANNOTATION_PANEL_WIDTH_ALT.
     */
    private static int computeRowHeight() {
        int minRowHeight = 280;
        if(SystemUtilities.isMac())
            minRowHeight = 316;
        else if(SystemUtilities.isLinux())
            minRowHeight = 310;
        else if(isWindows2008())
            minRowHeight-=1;
        return minRowHeight;
    }
    public static final int ANNOTATION_PANEL_WIDTH_ALT = computeRowHeight();

    /**
     * Windows gets 51 and Mac 53; any system that is neither gets 55.
     */
    public static final int PLATFORM_HEIGHT_OFFSET =
                !SystemUtilities.isWindows() ?
                        !SystemUtilities.isMac() ? 55 //Linux
                        : 53 //Mac
                : 51; //Windows


    /**
     * This method and computeFooterHeight both give 277 by default, 338 on Mac, 317 on Linux or
     * 276 on Windows 2008, so ROW_HEIGHT and TRACK_HEIGHT are always equal.
     */
    private static int computeTrackHeight() {
        int minRowHeight = 277;
        if(SystemUtilities.isMac())
            minRowHeight = 338;
        else if(SystemUtilities.isLinux())
            minRowHeight = 317;
        else if(isWindows2008())
            minRowHeight-=1;
        return minRowHeight;
    }
    public static final int ROW_HEIGHT = computeTrackHeight();

    private static int computeFooterHeight() {
        int minRowHeight = 277;
        if(SystemUtilities.isMac())
            minRowHeight = 338;
        else if(SystemUtilities.isLinux())
            minRowHeight = 317;
        else if(isWindows2008())
            minRowHeight-=1;
        return minRowHeight;
    }

    public static final int TRACK_HEIGHT = computeFooterHeight();

}
