package com.nordedex.utilities;

import java.awt.GraphicsEnvironment;

/**
 * Tells whether messages and dialogs can be shown to the user.
 */
public class MessageHandlerProvider {

    private MessageHandlerProvider() {
    }

    /**
     * @return true if there is a screen to show dialogs on (false when running headless)
     */
    public static boolean isAvailable() {
        return !GraphicsEnvironment.isHeadless();
    }
}
