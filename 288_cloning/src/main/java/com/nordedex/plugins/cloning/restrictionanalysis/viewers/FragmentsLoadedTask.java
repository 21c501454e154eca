/*
 * Applies a loaded fragment list to the owning viewer: stores it, builds the view on first use and
 * schedules a listener notification, saves the per-enzyme choice under the "each" preference, and
 * matches table format, column visibility and selection to it. It ends by installing a table view
 * around the current view, or a message view when none exists.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;

class FragmentsLoadedTask implements Runnable {

    final List fragments;
    final boolean each;
    final SenseFragmentsViewer$3 owner;

    @Override
    public void run() {
        owner.viewer.setFragments(fragments);
        if (owner.viewer.currentView == null) {
            owner.viewer.createView();
            ThreadUtilities.invokeNowOrLater(new Runnable() {

                @Override
                public void run() {
                    owner.viewer.listenerManager.fire();
                }
            });
        }
        SenseFragmentsViewer.getPreferences().putBoolean("each", each);
        // currentView is read again because createView may still leave it null, in which case only
        // the message view is installed.
        if (owner.viewer.currentView != null) {
            ((SenseFragmentsViewer.FragmentTableFormat)owner.viewer.tableFormat).setByEnzyme(each);
            owner.viewer.setColumnVisibility(each ? new boolean[] {
                true, false, false
            } : new boolean[] {
                false, true, true
            });
            owner.viewer.setSelection(each ? 0 : 3, false);
        }
        owner.viewer.setFragmentsView(owner.viewer.currentView == null ? new SenseFragmentsViewer.FragmentsView.MessageView() : new SenseFragmentsViewer.FragmentsView.TableView(owner.viewer.currentView));
    }

    FragmentsLoadedTask(SenseFragmentsViewer$3 owner, List list, boolean flag) {
        this.owner = owner;
        fragments = list;
        each = flag;
    }
}
