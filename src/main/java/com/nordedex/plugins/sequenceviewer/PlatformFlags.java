/*
 * Sets static flags once when the class loads; only windowsFlag depends on the platform, being
 * true on Windows. enabledFlag and secondaryFlag are true and disabledFlag false on every
 * platform, and counter starts at 0.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.Utils;

public final class PlatformFlags {
    public static boolean windowsFlag;
    public static boolean enabledFlag;
    public static boolean secondaryFlag;
    public static boolean disabledFlag;
    public static int counter;
    
    static {
        PlatformFlags.disabledFlag = false;
        if (Utils.getPlatform() == Utils.Platform.Windows) {
            PlatformFlags.enabledFlag = true;
            PlatformFlags.windowsFlag = true;
            PlatformFlags.secondaryFlag = true;
            PlatformFlags.counter = 0;
        }
        else {
            PlatformFlags.enabledFlag = true;
            PlatformFlags.windowsFlag = false;
            PlatformFlags.secondaryFlag = true;
            PlatformFlags.counter = 0;
        }
    }
    
    /**
     * Returns false on every call.
     */
    public static boolean isFeatureOff() {
        return false;
    }
}
