/*
 * Dialog that hosts every preferences pane as a tab. rebuildPanes gets the panes from
 * PreferencesManager, refreshes each one and turns them into tabs, and the constructor then
 * restores the last selected tab and binds Escape to cancel. OK and Apply both go through
 * applyChanges: ordinary panes are saved first on the calling thread, the plugins pane is saved
 * inside a DelayDialog runnable, and the general pane is saved back on the UI thread before the
 * dialog closes or rebuilds. Every closing path runs fireCloseListeners, and a static listener
 * list shared by all dialogs is told about applied changes.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import unnamed.PreferenceTools;

@SuppressWarnings({"UnusedDeclaration"})
public class PreferencesDialog extends AdvanceDialog {

    protected PreferenceTabbedPane tabbedPane;
    private List<PreferencePane> panes;
    // Static, so it is shared by every dialog instance; the synchronized static methods below
    // guard access to it.
    private static WeakReferenceList<SimpleListener> changeListeners = new WeakReferenceList();

    /**
     * Add a listener to be notified of changes to preferences (any changes, no matter which panel)
     *
     * @param listener listener
     */
    public static synchronized void addPreferencesChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }
    public static synchronized void removePreferencesChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }
    // Called after a successful apply and by refreshAll, but not on cancel.
    private static synchronized void notifyPreferencesChanged() {
        for(SimpleListener listener : changeListeners) {
            listener.objectChanged();
        }
    }

    private List<SimpleListener> closeListeners = new ArrayList();

    public void addCloseListener(SimpleListener listener) {
        closeListeners.add(listener);
    }

    private void fireCloseListeners() {
        // Stores the selected tab before any close listener runs.
        tabbedPane.saveSelectedTab();
        for(SimpleListener listener : closeListeners) {
            listener.objectChanged();
        }
    }

    // Each pane is refreshed before initialiseTabs takes its component; the tabbed pane is reused,
    // so the Escape binding set in the constructor survives rebuilds.
    private void rebuildPanes() {
        panes = PreferencesManager.getPanes();

        for (PreferencePane pane : panes) {
            pane.refresh();
        }
        if (tabbedPane == null) {
            tabbedPane = new PreferenceTabbedPane();
        }

        tabbedPane.initialiseTabs(panes);
    }

    /**
     * Get the dialog ready to be opened (only do some things once...)
     */
    @Override
    public void initialise() {
        super.initialise();
        dialog.addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    fireCloseListeners();
                }
            }
        );
    }

    public void selectPluginsTab() {
        String tabName = null;
        // If more than one plugins pane is present, the last one's title wins; if none is present,
        // the selection is not changed.
        for(PreferencePane pane : panes) {
            if(pane instanceof PluginsAndFeaturesPreferencePane) {
                tabName = pane.getTitle();
            }
        }
        if (tabName != null) {
            tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(tabName));
        }
    }

    public PreferencesDialog() {
        super(GuiUtilities.getMainFrame(), "Preferences");
        rebuildPanes();
        tabbedPane.restoreSavedSelectedTab();

        tabbedPane.getActionMap().put("escape_close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelPressed();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits inside the dialog.
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");
    }

    @Override
    public void okPressed() {
        applyChanges(true);
    }

    @Override
    protected void cancelPressed() {
        // Reapplies proxy settings from the stored general preferences before closing.
        ProxyUtilities.applyProxySettings(
                GeneralPreferences.getInstance().getGeneralInfo());
        fireCloseListeners();
        super.cancelPressed();
    }

    @Override
    public void applyPressed() {
        applyChanges(false);
    }

    /**
     * Applies the preferences from all panes and closes dialogue if desired
     *
     * @param isClosing true if closing dialogue
     */
    private void applyChanges(final boolean isClosing) {
        PluginsAndFeaturesPreferencePane pluginsAndFeaturesPane = null;
        GeneralPreferencePane generalPreferencePane = null;
        // The plugins and general panes are held back for later; any other pane that returns false
        // stops the whole apply at once. For example, with panes A, Plugins, B where B fails, A is
        // saved, the plugins settings are not, and the dialog stays open.
        for (PreferencePane paneToSave : panes) {
            if (paneToSave instanceof PluginsAndFeaturesPreferencePane) {
                pluginsAndFeaturesPane = (PluginsAndFeaturesPreferencePane) paneToSave;
            }
            else if (paneToSave instanceof GeneralPreferencePane) {
                generalPreferencePane = (GeneralPreferencePane) paneToSave;
            }
            else if (!paneToSave.save())
                return;
        }

        final PluginsAndFeaturesPreferencePane finalPluginsAndFeaturesPane = pluginsAndFeaturesPane;
        final GeneralPreferencePane finalGeneralPreferencePane = generalPreferencePane;
        // Both held-back panes are used here without null checks, so both must be among the panes.
        // savePlugins2 runs on the DelayDialog's thread, which keeps it off the dispatch thread.
        Runnable dialogContent = new Runnable() {
                @Override
                public void run() {
                    finalPluginsAndFeaturesPane.savePlugins2();  // Do this on a background thread.
                    // Returns to the UI thread for the general save and for closing or rebuilding
                    // the dialog.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            if (!finalGeneralPreferencePane.save())
                                return;
                            if (isClosing) {
                                fireCloseListeners();
                                dialog.dispose();
                            }
                            else {
                                // The selected index is reapplied only if it is still in range
                                // after the rebuild; for example, index 5 with four tabs left
                                // keeps the default selection.
                                int authenticatorSelected = tabbedPane.getSelectedIndex();
                                rebuildPanes();
                                if(authenticatorSelected < tabbedPane.getTabCount()) {
                                    tabbedPane.setSelectedIndex(authenticatorSelected);
                                }
                            }
                            // Reached only if the general pane saved successfully.
                            notifyPreferencesChanged();
                        }
                    });
                }
            };
        new com.nordedex.components.DelayDialog((Dialog)SwingUtilities.getRootPane(this.getComponent()).getParent(), dialogContent, "Saving preferences...", false);
    }

    // Reloads every pane, repaints and notifies change listeners; for a PluginPreferencesPane,
    // refresh also saves its options.
    public boolean refreshAll() {
        int savesFailed = 0;
        for (PreferencePane pane : panes) {
            pane.refresh();
        }

        tabbedPane.repaint();
        notifyPreferencesChanged();
        return savesFailed == 0;
    }

    @Override
    public void restoreDefaults() {
        Logs.fine("requesting restore default");
        if (!Dialogs.showYesNoDialog("Are you sure you want to reset all preferences to defaults?\n" +
                "This includes restoring window positions and sizes to their original values.\n" +
                "Some preferences may require restarting " + Program.name() + " to take effect.", "Restore default preferences", owner, Dialogs.DialogIcon.WARNING)) {
            return;
        }
        // Defaults are restored first, then refreshAll makes every pane show them.
        PreferenceTools.restoreDefaults();
        refreshAll();
    }

    @Override
    public Component getComponent() {
        return tabbedPane;
    }
}
