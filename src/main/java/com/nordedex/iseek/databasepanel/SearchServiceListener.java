/*
 * Keeps AdvancedSearchPanel in step with its service: a change to the search fields swaps between
 * the term editor and the basic text field, and a change to the extended options rebuilds them. A
 * swap touches both the query input and the owner, because the owner holds the field panel in its
 * CENTER.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicBoolean;

class SearchServiceListener extends DatabaseServiceListener {
    final AdvancedSearchPanel owner;

    SearchServiceListener(AdvancedSearchPanel owner) {
        this.owner = owner;
    }

    /**
     * Reads the fields on the calling thread and swaps on the UI thread. The editor is shown for a
     * non-empty list while the basic field is active, and the basic field for a null list or for
     * an empty one while the editor is active. Only after a swap is the owner's center replaced.
     */
    public void fieldsChanged() {
        final QueryField[] fields = owner.listeningTo.getSearchFields();
        final AtomicBoolean needToRemoveCenterPanel = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {

                if (fields != null && fields.length > 0 && !owner.queryInput.fieldsShowing) {
                    owner.queryInput.fieldsShowing = true;
                    owner.queryInput.remove(owner.queryInput.basicCenterPanel);
                    owner.queryInput.add(owner.queryInput.centerPanel, BorderLayout.CENTER);
                    needToRemoveCenterPanel.set(true);
                } else if (fields == null || (fields.length == 0 && owner.queryInput.fieldsShowing)) {
                    owner.queryInput.fieldsShowing = false;
                    owner.queryInput.remove(owner.queryInput.centerPanel);
                    owner.queryInput.add(owner.queryInput.basicCenterPanel, BorderLayout.CENTER);
                    needToRemoveCenterPanel.set(true);
                }
                if (needToRemoveCenterPanel.get()) {
                    owner.remove(owner.centerPanel);
                    owner.centerPanel = owner.queryInput.getFieldInputPanel();
                    owner.add(owner.centerPanel, BorderLayout.CENTER);
                    owner.revalidate();
                    owner.repaint();
                }

            }
        });
    }

    public void extendedSearchOptionsChanged() {
        owner.queryInput.reloadExtendedOptions();
    }
}
