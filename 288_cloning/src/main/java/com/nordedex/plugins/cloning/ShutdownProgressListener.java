/*
 * Progress listener that reports itself cancelled whenever the owning plugin's shuttingDown flag
 * is set.
 */
package com.nordedex.plugins.cloning;

import jebl.util.BasicProgressListener;

class ShutdownProgressListener extends BasicProgressListener {
    final CloningPlugin plugin;

    ShutdownProgressListener(CloningPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call reads the flag again, so cancellation shows once shutdown begins.
     */
    public boolean isCanceled() {
        return plugin.shuttingDown.get();
    }
}
