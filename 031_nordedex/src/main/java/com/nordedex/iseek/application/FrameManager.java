/*
 * Tracks open windows in one shared static list, so that all of them can be asked whether they may
 * close and document frames can be saved together. register adds a window along with a listener
 * that removes it again once the window is closed. canCloseAll stops at the first CloseHandler
 * that refuses, and windows that are not CloseHandlers never block closing.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.gui.CloseHandler;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

public class FrameManager {

    private static List openFrames = new ArrayList();

    public static void register(final Window window) {
        openFrames.add(window);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                FrameManager.getOpenFrames().remove(window);
                window.removeWindowListener(this);
            }
        });
    }

    public static boolean canCloseAll() {
        for (Object openFrame : openFrames) {
            Window window = (Window) openFrame;
            if (window instanceof CloseHandler) {
                if (!((CloseHandler) window).canClose()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void saveDocumentFrames() {
        for (Object openFrame : openFrames) {
            Window window = (Window) openFrame;
            if (window instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame) window).save();
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers affect the tracked set.
     */
    public static List getOpenFrames() {
        return openFrames;
    }

}
