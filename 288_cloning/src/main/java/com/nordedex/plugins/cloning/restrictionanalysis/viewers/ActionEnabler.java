/*
 * Reacts to change notifications by enabling each action in its list only while the owner's viewer
 * shows a table view, and disabling them otherwise.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class ActionEnabler implements SimpleListener {

    final List actions;
    final SenseFragmentsViewer$1 owner;

    ActionEnabler(SenseFragmentsViewer$1 owner, List actions) {
        this.owner = owner;
        this.actions = actions;
    }

    @Override
    public void objectChanged() {
        // Swing state belongs on the event dispatch thread, so the loop is queued with invokeLater
        // instead of running on the notifying thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                for(Iterator iterator = actions.iterator(); iterator.hasNext();) {
                    GeneiousAction action = (GeneiousAction)iterator.next();
                    action.setEnabled(owner.viewer.fragmentsView instanceof SenseFragmentsViewer.FragmentsView.TableView);
                }

            }
        });
    }
}
