/*
 * Shows the registered preference panes as tabs in a dialog. Each pane is loaded before the tabs
 * are built, and the last saved tab is then reselected. OK and Apply validate the panes, save
 * plugin settings behind a progress dialog, and finish on the event thread. OK records the tab,
 * tells the instance listeners and closes; Apply rebuilds the tabs and keeps the tab index. Both
 * then notify the static global listeners and reload the panes. Cancel and window closing record
 * the tab and notify the instance listeners, and Cancel also resets the static proxy credentials
 * in ProxySettings.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.prefs.PreferenceManager;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.log.ActivityLog;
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

public class PreferencesDialog extends BaseDialog {

    /**
     * Created by the first reloadPanes call and reused on every later call; getContentComponent
     * returns it.
     */
    protected PreferenceTabbedPane tabbedPane;

    /**
     * Replaced on each reloadPanes call; save, selectDefaultTab, refreshPanes and
     * restoreDefaultsPressed all iterate this list.
     */
    private List<PreferencePane> panes;

    /**
     * Static, so shared by every dialog instance; all access goes through the synchronized static
     * methods below.
     */
    private static WeakReferenceList<SimpleListener> globalListeners = new WeakReferenceList<SimpleListener>();
    /**
     * Per-dialog listeners, told by saveAndNotify on OK, Cancel or window closing.
     */
    private List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public static synchronized void addGlobalListener(SimpleListener listener) {
        globalListeners.add(listener);
    }

    public static synchronized void removeGlobalListener(SimpleListener listener) {
        globalListeners.remove(listener);
    }

    /**
     * Synchronized on the class, so listeners run while the class lock is held and other threads
     * calling add or remove wait until every listener returns.
     */
    static synchronized void fireGlobalChange() {
        for (SimpleListener listener : globalListeners) {
            listener.objectChanged();
        }
    }

    public void addListener(SimpleListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(SimpleListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * The selected tab title is stored before listeners run, so restoreSavedSelectedTab in the
     * next dialog can reselect it.
     */
    final void saveAndNotify() {
        tabbedPane.saveSelectedTab();
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    /**
     * Loads every pane from the registry before building the tabs, so the tabs show current stored
     * values. Later calls clear and refill the same tabbed pane, which keeps the escape binding
     * added in the constructor.
     */
    final void reloadPanes() {
        panes = PreferencePaneRegistry.getPreferencePanes();
        for(PreferencePane pane : panes) {
            pane.load();
        }
        if(tabbedPane == null) {

            tabbedPane = new PreferenceTabbedPane();
        }
        tabbedPane.initialiseTabs(panes);
    }

    @Override
    public void createDialog() {
        super.createDialog();
        // Closing from the window frame runs saveAndNotify here, without the proxy credential
        // reset that cancelPressed does.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                saveAndNotify();
            }
        });
    }

    /**
     * If no pane is a PluginsAndFeaturesPreferencePane the selection is left as it is; if several
     * are, the last one's title is used.
     */
    public void selectDefaultTab() {
        String tabName = null;
        for(PreferencePane pane : panes) {
            if(pane instanceof PluginsAndFeaturesPreferencePane) {
                tabName = pane.getTitle();
            }
        }
        if(tabName != null) {
            tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(tabName));
        }
    }

    public PreferencesDialog() {
        super(GuiUtilities.getMainFrame(), "Preferences");
        reloadPanes();
        // Must follow reloadPanes, which creates the tabbed pane and its tabs.
        tabbedPane.restoreSavedSelectedTab();

        // Escape pressed anywhere in the focused window acts as Cancel, through the tabbed pane's
        // WHEN_IN_FOCUSED_WINDOW input map.
        tabbedPane.getActionMap().put("escape_close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelPressed();
            }
        });
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");
    }

    @Override
    public void okPressed() {
        save(true);
    }

    @Override
    protected void cancelPressed() {
        // Copies the stored credentials into ProxySettings' static fields, overwriting whatever
        // promptCredentials may have set. The save-password flag takes the stored
        // authentication-required flag.
        ProxySettings.setCredentials(AppSettings.getProxySettings().getProxyCredentials());
        ProxySettings.setSavePassword(AppSettings.getProxySettings().isAuthenticationRequired());
        saveAndNotify();
        super.cancelPressed();
    }

    @Override
    public void applyPressed() {
        save(false);
    }

    /**
     * close is true for OK and false for Apply. The loop stops at the first invalid pane other
     * than the plugins and general panes, which skip isValid here; the general pane is checked
     * later, after plugins are saved.
     */
    private void save(final boolean close) {
        PluginsAndFeaturesPreferencePane pluginsTab = null;
        GeneralPreferencePane generalTab = null;
        for(PreferencePane pane : panes) {
            if(pane instanceof PluginsAndFeaturesPreferencePane) {
                pluginsTab = ((PluginsAndFeaturesPreferencePane)pane);
            } else if(pane instanceof GeneralPreferencePane) {
                generalTab = ((GeneralPreferencePane)pane);
            } else if(!pane.isValid()) {
                return;
            }
        }
        final PluginsAndFeaturesPreferencePane pluginsTabToSave = pluginsTab;
        final GeneralPreferencePane generalTabToCheck = generalTab;

        // Plugins are saved off the event thread; the rest of the work happens back on it.
        Runnable runnable = new Runnable() {

            public void run() {
                // Runs inside the DelayDialog created at the end of this method.
                pluginsTabToSave.savePlugins2();
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        if(!generalTabToCheck.isValid()) {
                            return;
                        }
                        if(close) {
                            saveAndNotify();
                            dialog.dispose();
                        }else {
                            // Apply rebuilds every tab, so the old index is reselected only if it
                            // still exists. For example, index 5 after a reload to 4 tabs stays on
                            // the first tab added.
                            int previouslySelectedTabIndex = tabbedPane.getSelectedIndex();
                            reloadPanes();
                            if(previouslySelectedTabIndex < tabbedPane.getTabCount()) {
                                tabbedPane.setSelectedIndex(previouslySelectedTabIndex);
                            }
                        }
                        // Both paths end here. refreshPanes loads the panes again and fires the
                        // global change a second time.
                        fireGlobalChange();
                        refreshPanes();
                    }
                });
            }
        };
        // The root pane's parent, cast to Dialog, owns the progress dialog that runs the runnable.
        new DelayDialog((Dialog)SwingUtilities.getRootPane(getContentComponent()).getParent(), runnable, "Saving preferences...", false);
    }

    /**
     * Reloads all panes and notifies the global listeners.
     *
     * @return true if panes were successfully refreshed
     */
    public boolean refreshPanes() {
        int result = 0;
        if(result != 0) {
            return false;
        }else {
            // Reloads each pane's stored values without rebuilding the tabs, unlike reloadPanes,
            // then repaints and notifies the global listeners.
            for(PreferencePane pane : panes) {
                pane.load();
            }
            tabbedPane.repaint();
            fireGlobalChange();
            return true;
        }
    }

    @Override
    public void restoreDefaultsPressed() {
        // Answering no to the confirmation leaves all stored preferences unchanged.
        ActivityLog.logAction("requesting restore default");
        if (!Dialogs.showYesNoDialog("Are you sure you want to reset all preferences to defaults?\n" +
                "This includes restoring window positions and sizes to their original values.\n" +
                "Some preferences may require restarting "+ AppBuild.getProductName()+" to take effect.",
                "Restore default preferences", owner, Dialogs.DialogIcon.WARNING)) {
            return;
        }

        // After the defaults are restored, only the first PreferencePane2 pane gets reload;
        // refreshPanes then calls load on all panes.
        PreferenceManager.restoreDefaults();
        for(PreferencePane pane : panes) {
            if(pane instanceof PreferencePane2) {
                ((PreferencePane2)pane).reload();
                break;
            }
        }
        refreshPanes();
    }

    @Override
    public Component getContentComponent() {
        // Set by reloadPanes in the constructor, so this is non-null once construction finishes.
        return tabbedPane;
    }
}
