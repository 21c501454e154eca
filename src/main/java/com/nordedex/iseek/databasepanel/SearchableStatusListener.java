/*
 * Forwards a database service's searchable-status changes to a SearchPanel. It passes
 * ThreadUtilities.invokeNowOrLater a Runnable that calls setSearchableStatus with the flag and
 * error text.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class SearchableStatusListener extends DatabaseServiceListener {
    final SearchPanel panel;

    SearchableStatusListener(SearchPanel owner) {
        panel = owner;
    }

    public void searchableStatusChanged(final boolean isSearchabable, final String error) {
        ThreadUtilities.invokeNowOrLater(new Runnable() { public void run() {
            panel.setSearchableStatus(isSearchabable, error);
        }});
    }
}
