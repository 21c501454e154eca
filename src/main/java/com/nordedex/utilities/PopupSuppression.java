package com.nordedex.utilities;

import java.awt.Dialog;
import java.awt.Window;

/**
 * Whether unprompted popups (tips, callouts) should wait, so they do not appear over a dialog the
 * user is dealing with.
 */
public class PopupSuppression {

    private PopupSuppression() {
    }

    /**
     * @return true while a modal dialog is showing
     */
    public static boolean isSuppressed() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()) {
                return true;
            }
        }
        return false;
    }
}
