/*
 * Passes a computed fragment list to the viewer held through this$1 and syncs the viewer with the
 * "each" flag. The flag is always saved to preferences. A null enzymeSet triggers a view refresh
 * and a listener notification; otherwise the model, enabled states and selection change.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;

class ViewerRefresher implements Runnable {
    final List fragments;
    final boolean each;
    final SenseFragmentsViewer$3 this$1;

    @Override
    public void run() {
        this$1.this$0.updateFragments(fragments);
        if (this$1.this$0.enzymeSet == null) {
            this$1.this$0.refreshView();
            // Listener notification goes through invokeNowOrLater, queued after refreshView has
            // run.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                final ViewerRefresher this$0;

                @Override
                public void run() {
                    this$0.this$1.this$0.changeListeners.fire();
                }

            
            {
                this$0 = ViewerRefresher.this;
            }
            });
        }
        SenseFragmentsViewer.preferences().putBoolean("each", each);
        if (this$1.this$0.enzymeSet != null)
        {
            ((SenseFragmentsViewer.SenseFragmentsModel)this$1.this$0.model).setEach(each);
            // With each true only the first of three entries is enabled and index 0 is selected;
            // otherwise the last two are enabled and index 3 is selected.
            this$1.this$0.setEnabledStates(each ? new boolean[] {
                true, false, false
            } : new boolean[] {
                false, true, true
            });
            this$1.this$0.setSelection(each ? 0 : 3, false);
        }
        // Null enzymeSet gives NoneState, otherwise FragmentsState over that set.
        this$1.this$0.state = this$1.this$0.enzymeSet == null ? ((SenseFragmentsViewer.ViewerState) (new SenseFragmentsViewer.ViewerState.NoneState())) : ((SenseFragmentsViewer.ViewerState) (new SenseFragmentsViewer.ViewerState.FragmentsState(this$1.this$0.enzymeSet)));
    }

    ViewerRefresher(SenseFragmentsViewer$3 this$1, List list, boolean flag) {
        this.this$1 = this$1;
        fragments = list;
        each = flag;
    }
}
