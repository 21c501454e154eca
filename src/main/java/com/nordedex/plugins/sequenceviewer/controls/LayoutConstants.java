/*
 * Fixed pixel sizes and limits for the sequence viewer controls, each computed once when the class
 * loads. Only the header height varies, being 297 on Windows and 293 elsewhere; the row, footer
 * and scroll heights are constants.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class LayoutConstants {

    /**
     * True only when the java.version property equals "11.0.4", ignoring case.
     */
    public static final boolean isJava1104 = System.getProperty("java.version").equalsIgnoreCase("11.0.4");
    public static final int rowHeight = computeRowHeight();
    public static final int headerHeight = computeHeaderHeight();
    public static final int footerHeight = computeFooterHeight();
    public static final int scrollHeight = computeScrollHeight();
    public static final int maxItems = 50;

    private static int computeRowHeight() {
        int result = 332;
        return result;
    }

    private static int computeHeaderHeight() {
        int result = 297;
        if (SystemUtilities.isWindows())
            result = 297;
        else
            result = 293;
        return result;
    }
    private static int computeFooterHeight() {

        int result = 300;
        return result;
    }

    private static int computeScrollHeight() {

        int result = 304;
        return result;
    }

}
