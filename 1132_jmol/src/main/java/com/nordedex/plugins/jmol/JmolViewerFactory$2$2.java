/*
 * Close listener that interrupts leftover Jmol hover threads only when a single viewer is closing.
 * In every case it then passes the close on to the viewer's action provider.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.plugins.jmol.actions.JmolActionProvider;

class JmolViewerFactory$2$2 extends NoLongerViewedListener
{
    final JmolViewerFactory$2 parent;

    JmolViewerFactory$2$2(final JmolViewerFactory$2 parent)
    {
        super();
        this.parent = parent;
    }

    public void noLongerViewed(boolean manyToBeClosed)
    {
        if (!manyToBeClosed)
            JmolViewerFactory.interruptHoverWatchers();
        ((JmolActionProvider)parent.getActionProvider()).noLongerViewed(manyToBeClosed);
    }
}
