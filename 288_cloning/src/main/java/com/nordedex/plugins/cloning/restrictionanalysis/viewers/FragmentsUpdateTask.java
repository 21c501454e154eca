/*
 * Applies a new fragment list to a SenseFragmentsViewer when run. It sets the rows, builds the
 * table on first use, saves the cutEach choice as a preference, then updates the column title and
 * sorting before showing either a table or a message view.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;

class FragmentsUpdateTask implements Runnable{
        final List fragments;
        final boolean cutEach;
        final SenseFragmentsViewer viewer;

        FragmentsUpdateTask(SenseFragmentsViewer fragmentsTableViewer, List fragments, boolean cutEach) {
            this.viewer = fragmentsTableViewer;
            this.fragments = fragments;
            this.cutEach = cutEach;
        }

        public void run() {
            viewer.setRows(fragments);
            if(viewer.table == null) {
                viewer.createTable();
                // Listeners are notified only on the run that first tried to build the table.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        viewer.actionsChangedListeners.fire();
                    }
                });
            }
            SenseFragmentsViewer.preferences().putBoolean(SenseFragmentsViewer.EACH_KEY, cutEach);

            if(viewer.table != null) {
                ((SenseFragmentsViewer.SenseFragmentsTableFormat)viewer.tableFormat).setCutEach(cutEach);   // Update the column title
                viewer.setSortDirections(cutEach ? new boolean[] {true,false,false} : new boolean[] {false,true,true});   // Update orderings

                // With cutEach true this sorts by column 0, otherwise by column 3.
                viewer.sortByColumn(cutEach ? 0 : 3, false);   // Sort
            }

            // If createTable left table null, a message view is shown instead.
            viewer.setFragmentsView(viewer.table == null ? new SenseFragmentsViewer.FragmentsView.MessageView() : new SenseFragmentsViewer.FragmentsView.TableView(viewer.table));
        }
    }
