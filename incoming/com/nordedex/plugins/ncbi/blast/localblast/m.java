package com.nordedex.plugins.ncbi.blast.localblast;

/**
 * Start-up of the local BLAST download properties.
 */
public final class m {

    private m() {
    }

    /**
     * Loads the local BLAST properties and starts checking for updates of them.
     *
     * @param pluginClass the plugin that uses local BLAST
     */
    public static void a(Class<?> pluginClass) {
        LocalBlastProperties.getInstance().startUpdateThread();
    }
}
