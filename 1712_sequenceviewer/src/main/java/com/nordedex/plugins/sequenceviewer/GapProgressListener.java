/*
 * Reports a gap computation as cancelled whenever the owning GapCache's volatile cancelled flag is
 * set.
 */
package com.nordedex.plugins.sequenceviewer;

import jebl.util.BasicProgressListener;

class GapProgressListener extends BasicProgressListener {
    final GapCache owner;
    GapProgressListener(GapCache owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCanceled() {
        return owner.cancelled;
    }
}
