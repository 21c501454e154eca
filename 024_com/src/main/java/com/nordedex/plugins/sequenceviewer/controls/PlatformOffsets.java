/*
 * Computes pixel offsets once, when the class is loaded, choosing one value per platform for each
 * constant. Each public constant takes its value from its own private method. Those methods check
 * for Mac first, with two values depending on whether the compact Mac look and feel is active,
 * then Linux. Any other platform gets a default that moves by one pixel when isWindows2008
 * matches. No method reads another static field, so the order of declaration does not matter.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.MacLookAndFeel;

/**
 * Platform-dependent pixel offsets.
 */
public class PlatformOffsets {

    public static final int PRIMARY_OFFSET = computePrimaryOffset();

    /**
     * Mac gives 332 (compact) or 362, and Linux gives 329. Any other platform gives 284, or 285
     * when the "2008" check matches, since this method adds one where the others subtract.
     */
    private static int computePrimaryOffset() {
        int i = 284;
        if (SystemUtilities.isMac()) {
            if (MacLookAndFeel.isCompact()) {
                i = 332;
            } else {
                i = 362;
            }
        } else if (SystemUtilities.isLinux()) {
            i = 329;
        } else {
            if (isWindows2008()) {
                i++;
            }
        }
        return i;
    }

    private static boolean isWindows2008() {
        // Matches only on Windows, and only when the os.name property contains "2008".
        return SystemUtilities.isWindows() && System.getProperty("os.name").contains("2008");
    }

    public static final int SECONDARY_OFFSET = computeSecondaryOffset();

    /**
     * Same branching as computePrimaryOffset, but on a matching Windows the default drops from 278
     * to 277.
     */
    private static int computeSecondaryOffset() {
        int i = 278;
        if (SystemUtilities.isMac()) {
            if (MacLookAndFeel.isCompact()) {
                i = 314;
            } else {
                i = 320;
            }
        } else if (SystemUtilities.isLinux()) {
            i = 314;
        } else {
            if (isWindows2008()) {
                i--;
            }
        }
        return i;
    }

    public static final int TERTIARY_OFFSET = computeTertiaryOffset();

    /**
     * Same branching again: Mac 322 or 352, Linux 329, otherwise 277, or 276 on a matching
     * Windows.
     */
    private static int computeTertiaryOffset() {
        int i = 277;
        if (SystemUtilities.isMac()) {
            if (MacLookAndFeel.isCompact()) {
                i = 322;
            } else {
                i = 352;
            }
        } else if (SystemUtilities.isLinux()) {
            i = 329;
        } else {
            if (isWindows2008()) {
                i--;
            }

        }
        return i;
    }

    public static final int QUATERNARY_OFFSET = computeQuaternaryOffset();
    private static int computeQuaternaryOffset() {
        // Gives the same values as computeTertiaryOffset except on Linux, where the result is 327
        // instead of 329.
        int i = 277;
        if (SystemUtilities.isMac()) {
            if (MacLookAndFeel.isCompact()) {
                i = 322;
            } else {
                i = 352;
            }
        } else if (SystemUtilities.isLinux()) {
            i = 327;
        } else {
            if (isWindows2008()) {
                i--;
            }
        }

        return i;
    }

    public final static int ICON_OFFSET = computeIconOffset();
    private static int computeIconOffset() {
        // Tests Windows before Mac, and every other platform, Linux included, falls through to 55.
        return SystemUtilities.isWindows() ? 51 : SystemUtilities.isMac() ? 53 : 55;
    }
}
