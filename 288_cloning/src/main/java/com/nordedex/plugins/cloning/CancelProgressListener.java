/*
 * Reports cancellation by reading cloningPlugin.canceled on every isCanceled call, so
 * progress-driven work can stop early.
 */
package com.nordedex.plugins.cloning;

import jebl.util.BasicProgressListener;

class CancelProgressListener extends BasicProgressListener {
    CancelProgressListener(CloningPlugin cloningPlugin) {
        this.cloningPlugin = cloningPlugin;

    }

    private final CloningPlugin cloningPlugin;

    @Override
    public boolean isCanceled() {
        return cloningPlugin.canceled.get();
    }
}
