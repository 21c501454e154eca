/*
 * Static flags for the sequence viewer, set once when the class loads. Both branches of the
 * initializer give the same values except isWindows, which follows the platform, and
 * isFeatureDisabled always returns false.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.Utils;

public final class ViewerFlags {
    public static boolean isEnabled;
    public static boolean isWindows;

    public static int mode;
    public static boolean debugMode = false;
    public static boolean isDefault;

    static {
        if(Utils.getPlatform() == Utils.Platform.Windows) {
            isEnabled = true;
            isWindows = true;
            isDefault = true;
            mode = 0;
        } else {
            isEnabled = true;
            isWindows = false;
            isDefault = true;
            mode = 0;
        }
    }
    public static boolean isFeatureDisabled() {
        return false;
    }
}
