package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.UIManager;

/**
 * Chooses the Swing look and feel at start-up.
 */
public class LookAndFeelInitializer {

    private LookAndFeelInitializer() {
    }

    /**
     * With a user interface, uses the platform's look and feel, except Metal on Linux. Nothing happens
     * when running headless.
     */
    public static void initialise() {
        if (Geneious.isHeadless()) {
            return;
        }
        String lookAndFeel = SystemUtilities.isLinux() ? "javax.swing.plaf.metal.MetalLookAndFeel" : UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception e) {
            Logs.warning("Could not set the look and feel " + lookAndFeel + ": " + e);
        }
    }
}
