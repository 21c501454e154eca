/*
 * Rebuilds a DocumentViewerToolbar's contents whenever its ActionProvider reports changed actions,
 * by clearing the toolbar and calling the owner's attachActions again with the same component and
 * provider.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * Rebuilds the toolbar's actions whenever the action provider's actions change.
 */
class ToolbarRefreshListener implements SimpleListener {
    final GeneiousActionToolbar toolbar;
    final JComponent component;
    final ActionProvider provider;
    final DocumentViewerToolbar owner;

    ToolbarRefreshListener(DocumentViewerToolbar owner, GeneiousActionToolbar toolbar, JComponent component, ActionProvider provider) {
        this.owner = owner;
        this.toolbar = toolbar;
        this.component = component;
        this.provider = provider;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // Everything is removed before reattaching, since attachActions only appends;
                // without this, each change would add a second copy of every item. The work is
                // handed to ThreadUtilities.invokeNowOrLater instead of running inline.
                toolbar.removeAll();
                toolbar.repaint();
                owner.attachActions(component, provider, toolbar);
            }
        });
    }
}
