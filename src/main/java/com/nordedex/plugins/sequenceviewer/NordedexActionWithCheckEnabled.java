package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

/**
 * Abstract action whose work each subclass supplies in performAction; the options go unchanged to
 * NordedexAction.
 */
public abstract class NordedexActionWithCheckEnabled extends NordedexAction {

    public NordedexActionWithCheckEnabled(GeneiousActionOptions options) {
        super(options);
    }

    public abstract void performAction();
}
