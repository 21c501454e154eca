/*
 * Handles every change of the visible viewer for ViewerTabs, reading and updating its
 * package-private oldTab, tabChangeListeners and menuHelper. When the selection moves from one
 * viewer to a different one, it logs the switch, offers to save unsaved changes in the viewer
 * being left, tells that viewer it is no longer viewed, refreshes help and fires the tab-change
 * listeners. It then records the new selection and always notifies the menu manager.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener for changes to the document viewer that has recently been shown
 */
class ViewerTabsChangeListener implements ChangeListener {
    final ViewerTabs viewerTabs;

    ViewerTabsChangeListener(ViewerTabs viewerTabs) {
        this.viewerTabs = viewerTabs;
    }

    public void stateChanged(ChangeEvent e) {
        // Null when no viewer is shown; then only the menu update below runs.
        DocumentViewerWrapper selected = viewerTabs.getSelectedViewerWrapper();
        if (selected != null) {
            // Identity comparison: a repeated event for the same viewer, or the first one after
            // oldTab was cleared, does not count as a switch.
            if (viewerTabs.oldTab != null && selected != viewerTabs.oldTab) {
                //noinspection HardCodedStringLiteral
                ViewerTabs.usageTrackingLogger.info("viewerTabChange=" + selected.getName());
                // The save prompt appears only while the old viewer's save action is enabled,
                // meaning it holds unsaved changes.
                if (viewerTabs.oldTab.isSaveActionEnabled()) {
                    GeneiousAction saveAction = viewerTabs.oldTab.getSaveAction();
                    String saveMessage =
                            "<html><b>Do you want to save changes?</b><br>" +
                                    "<br>You have made changes in " + viewerTabs.oldTab.getName() + " that will only appear in other viewers if you save." +
                                    "<br><br>If you don't save, you can still change back to " + viewerTabs.oldTab.getName() + " and save later as long as you don't make further changes in another viewer.</html>";
                    final String yes = "Save";

                    Object result = Dialogs.showDialog(new Dialogs.DialogOptions(
                                new String[]{yes, "Don't Save"}, "Save Changes?", viewerTabs, Dialogs.DialogIcon.QUESTION
                            ), saveMessage
                    );
                    // Any other choice, such as "Don't Save", leaves the changes in the old viewer
                    // for a later save.
                    if (result.equals(yes)) {
                        saveAction.actionPerformed(null);
                        // A save action that is still enabled after running is taken as a failed
                        // save; the message is deferred until the current event has finished.
                        if (saveAction.isEnabled()) {
                            // The save action is still enabled, so the changes were not saved
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Dialogs.showMessageDialog("Changes could not be saved.");
                                }
                            });
                        }
                    }
                }
                // Let the viewer we are moving away from know that it is being abandoned
                NoLongerViewedListener listener = viewerTabs.oldTab.getNoLongerViewedListener();
                if (listener != null) {
                    //noinspection HardCodedStringLiteral
                    ActivityLog.log("((Abortable)component).abort() from changeListener");
                    listener.noLongerViewed(true);
                }
                viewerTabs.updateHelp();
                viewerTabs.tabChangeListeners.fire();
            }
            // Updated on every non-null selection, even when nothing changed.
            viewerTabs.oldTab = selected;
        }
        
        // Runs for every event, including when no viewer is selected.
        viewerTabs.menuHelper.visibleViewerChanged();


    }
}
