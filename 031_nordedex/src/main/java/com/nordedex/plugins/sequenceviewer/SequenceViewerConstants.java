package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils$Platform;

public final class SequenceViewerConstants {
    /**
     * @return Whether or not debug mode should be activated.
     */
    public static boolean isDebugMode() {
        return false;
    }

    /** If TRUE, then the alt modifier is used instead of the meta key.
     */
    public static boolean useAltModifier = false;

    static {
        // On Windows the alt modifier stands in for meta.
        if(Utils.getPlatform() == Utils$Platform.WINDOWS) {
            useAltModifier=true;
        }
    }

    /** Whether to show labels.
     */
    public static boolean showLabels = true;

    /** Whether caching is enabled.
     */
    public static boolean enableCache = true;

    // margins in pixels;
    // these are modified per platform in the static initializer
    public static int leftMargin = 2;
    public static int topMargin = 1;
    public static int rightMargin = 0;
    public static int bottomMargin = 2;

    static {
        // Windows overrides all four margins, in pixels.
        if(Utils.getPlatform() == Utils$Platform.WINDOWS) {
            leftMargin = 0;
            topMargin = 3;
            rightMargin = 1;
            bottomMargin = 0;
        }
    }
}
