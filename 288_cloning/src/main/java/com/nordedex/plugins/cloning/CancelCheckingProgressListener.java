/*
 * Progress listener that reports cancellation by reading the owning plugin's canceled flag each
 * time it is asked.
 */
package com.nordedex.plugins.cloning;

import jebl.util.BasicProgressListener;

class CancelCheckingProgressListener extends BasicProgressListener {
    final /* synthetic */CloningPlugin$1 outer;

    CancelCheckingProgressListener(CloningPlugin$1 outer) {
        this.outer = outer;
    }

    @Override
    public  boolean isCanceled() {
        // The flag is read on every call, so a cancel set after construction is still seen.
        return outer.this$0.canceled.get();
    }

}
