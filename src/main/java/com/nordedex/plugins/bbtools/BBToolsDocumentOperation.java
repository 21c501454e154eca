package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Base class for BBTools {@link DocumentOperation}s.
 *
 */
public abstract class BBToolsDocumentOperation extends DocumentOperation {

    /**
     * Every operation extending this class may run on Geneious Server unless a subclass overrides
     * this.
     */
    public boolean canRunOnGeneiousServer() {
        return true;
    }

}
