/*
 * Holds fixed pixel heights, picked once per operating system when the class loads. Each compute
 * method starts from a default used on any system other than Mac or Linux and replaces it on Mac
 * or Linux. Otherwise it shifts the default by one when isWindows2008 holds.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class PlatformSizes {
    public static final int panelHeight = computePanelHeight();

    public static final int rowHeight = computeRowHeight();
    public static final int scrollBarHeight = computeScrollBarHeight();

    public static final int toolBarHeight = computeToolBarHeight();

    /**
     * Here Linux falls into the last branch: Windows gets 51, Mac 53 and every other system 55.
     */
    public static final int buttonHeight = SystemUtilities.isWindows() ? 51 : SystemUtilities.isMac() ? 53 : 55;

    private static int computePanelHeight() {
        int assumedPanelHeight = 284;
        if(SystemUtilities.isMac()) {
            assumedPanelHeight = 362;
        }
        else if(SystemUtilities.isLinux()) {
            assumedPanelHeight = 320;
        }
        else if(isWindows2008()) {
            // Windows server 2008 platform-dependent code
            assumedPanelHeight++;
        }

        return assumedPanelHeight;
    }

    private static boolean isWindows2008() {
        // Short-circuiting limits the os.name check to Windows, where any name containing 2008
        // matches; e.g. such a system gets panelHeight 285 and rowHeight 277.
        return SystemUtilities.isWindows() && System.getProperty("os.name").contains("2008");
    }

    private static int computeRowHeight() {
        int assumedRowHeight = 278;
        if(SystemUtilities.isMac()) {
            assumedRowHeight = 316;
        }
        else if(SystemUtilities.isLinux()) {
            assumedRowHeight = 314;
        }
        else if(isWindows2008()) {
            // Windows server 2008 platform-dependent code
            assumedRowHeight--;
        }

        return assumedRowHeight;
    }

    private static int computeScrollBarHeight() {
        int assumedScrollBarHeight = 273;
        if(SystemUtilities.isMac()) {
            assumedScrollBarHeight = 337;
        }
        else if(SystemUtilities.isLinux()) {
            assumedScrollBarHeight = 315;
        }
        else if(isWindows2008()) {
            // Windows server 2008 platform-dependent code
            assumedScrollBarHeight--;
        }

        return assumedScrollBarHeight;
    }

    /**
     * Uses the same per-system numbers as computeScrollBarHeight, so both constants come out equal
     * on every system.
     */
    private static int computeToolBarHeight() {
        int assumedToolBarHeight = 273;
        if(SystemUtilities.isMac()) {
            assumedToolBarHeight = 337;
        }
        else if(SystemUtilities.isLinux()) {
            assumedToolBarHeight = 315;
        }
        else if(isWindows2008()) {
            // Windows server 2008 platform-dependent code
            assumedToolBarHeight--;
        }

        return assumedToolBarHeight;
    }
}
