/*
 * Resets the shared search-or-cancel action to search mode on the event queue whenever the
 * observed model is activated; deactivation does nothing.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.utilities.Utils;

class SearchModelListener implements ActivationListener {
    final AdvancedSearchPanel owner;
    SearchModelListener(AdvancedSearchPanel owner) {
        this.owner = owner;
    }

    public void activate() {
        Utils.invokeLater(new Runnable() {
            public void run() {
                owner.searchOrCancelAction.setCancel(false);
            }
        });
    }

    /**
     * Override to be notified when the model is made inactive.
     */
    public void deactivate() {
    }

}
