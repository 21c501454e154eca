package com.nordedex.geneious.privateApi.plugin;

/**
 * Lets plugins open the wrapper plugin manager, which the program supplies at startup.
 */
public class WrapperPluginUtilities {

    private static volatile Runnable showWrapperPluginGuiRunnable;

    private WrapperPluginUtilities() {
    }

    /**
     * @param runnable shows the wrapper plugin manager; set by the program
     */
    public static void setShowWrapperPluginGuiRunnable(Runnable runnable) {
        showWrapperPluginGuiRunnable = runnable;
    }

    /**
     * Shows the wrapper plugin manager; does nothing before the program has supplied it.
     */
    public static void showWrapperPluginGui() {
        Runnable runnable = showWrapperPluginGuiRunnable;
        if (runnable != null) {
            runnable.run();
        }
    }
}
