/*
 * Runs the preferences dialog: it builds every registered pane, shows the panes as tabs, and
 * handles saving, cancelling and restoring defaults. Saving calls save on each pane in turn. The
 * plugins pane is saved separately through a delay dialog because its save refuses the dispatch
 * thread, and when applying without closing the panes are rebuilt afterwards. Per-dialog listeners
 * hear about applied tab changes, and static global listeners hear about saves and resets.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.preferences.PreferencesUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.WeakReferenceList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class PreferencesDialog extends AdvanceDialog {
    public PreferencesDialog() {
        super(GuiUtils.getMainFrame(), "Preferences");
        loadPanes();

        tabbedPane.initialize();
        // Escape anywhere in the window cancels the dialog, the same as the cancel action.
        tabbedPane.getActionMap().put("escape_close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");

    }
    public PreferenceTabbedPane tabbedPane;
    private List panes;
    /**
     * Static and weakly referenced, so registered listeners can be collected without being
     * removed; add, remove and notify all synchronize on the class.
     */
    private static WeakReferenceList globalListeners = new WeakReferenceList();

    public static synchronized void addGlobalListener(SimpleListener listener) {
        globalListeners.add(listener);
    }
    public static synchronized void removeGlobalListener(SimpleListener listener) {
        globalListeners.remove(listener);
    }

    private static synchronized void notifyGlobalListeners() {
        Iterator iter = globalListeners.iterator();
        while(iter.hasNext()) {
            SimpleListener listener = (SimpleListener)iter.next();
            listener.objectChanged();
        }
    }

    private List listeners = new ArrayList();
    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * The tabbed pane applies its state first, then this dialog's own listeners are told. This
     * runs on OK, on cancel and when the window is closed.
     */
    private void applyChanges2() {
        tabbedPane.applyChanges();
        for (Object listener : listeners) {
            ((SimpleListener)listener).objectChanged();
        }
    }

    /**
     * Builds every pane before handing the list to the tabbed pane. An existing tabbed pane is
     * reused, so a reload keeps the same component in the dialog.
     */
    private void loadPanes() {
        panes = PreferencesManager.getAllPanes();
        for (Object pane : panes) {
            ((PreferencePane)pane).build();
        }
        if(tabbedPane == null) {
            tabbedPane = new PreferenceTabbedPane();
        }
        tabbedPane.setPanes(panes);


    }

    @Override
    public void show() {
        super.show();
        // Closing the window with its close control still applies tab changes.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applyChanges2();
            }
        });
    }

    @Override
    public void onOk() {
        // The dialog closes only when every pane saved; a pane that refuses leaves it open.
        boolean applied = savePanes(true);
        if(applied) {
            applyChanges2();
            dialog.dispose();
        }
    }

    @Override
    public void cancel() {
        // Resets the proxy credentials to the ones held in general preferences before closing.
        ProxyUtilities.setCredentials(GeneralPreferences.getInstance().getProxyCredentials());
        applyChanges2();
        super.cancel();
    }

    @Override
    public boolean applyChanges() {
        return savePanes(false);
    }

    /**
     * Saves non-plugin panes in list order and returns false at the first one that refuses. The
     * panes after it stay unsaved, and the plugin update and global notification are skipped. The
     * plugins pane, if present, is held back and saved last.
     */
    private boolean savePanes(final boolean close) {
        PluginsPreferencePane pluginsPreferencePane = null;

        for (Object pane1 : panes) {
            PreferencePane pane = (PreferencePane) pane1;
            if (pane instanceof PluginsPreferencePane) {
                pluginsPreferencePane = (PluginsPreferencePane)pane;
            } else {
                boolean saved = pane.save();
                if (!saved) {
                    return false;
                }
            }
        }

        if(pluginsPreferencePane != null) {
            final PluginsPreferencePane pluginPref = pluginsPreferencePane;
            Runnable runnable = new Runnable() {
                public void run() {
                    // When closing, the panes are not rebuilt because the dialog is going away.
                    // When only applying, the panes are reloaded so the plugins tab shows the new
                    // plugin set.
                    pluginPref.savePlugins2();
                    if (close) {
                        return;
                    }

                    Utils.invokeNowOrLater(new Runnable() {
                        public void run() {
                            // Remembers the selected tab across the reload and restores it only if
                            // that index still exists. With tab 3 selected and three tabs after
                            // the reload, the default selection stays.
                            int selectedIndex = tabbedPane.getSelectedIndex();
                            loadPanes();
                            if (selectedIndex < tabbedPane.getTabCount()) {
                                tabbedPane.setSelectedIndex(selectedIndex);
                            }
                        }
                    });
                }
            };
            // The window holding the tabbed pane becomes the parent of the progress dialog, and
            // the cast expects that window to be a Dialog.
            new DelayDialog((Dialog)SwingUtilities.getRootPane(getContent()).getParent(), runnable, "Updating plugins...");
        }

        notifyGlobalListeners();


        return true;

    }

    /**
     * Rebuilds each pane from stored preferences without saving, then notifies global listeners;
     * always returns true.
     */
    public boolean resetPanes() {
        boolean success = true;
        for (Object pane : panes) {
            ((PreferencePane) pane).build();
        }
        tabbedPane.repaint();

        notifyGlobalListeners();

        return success;

    }

    @Override
    public boolean restoreDefaults() {
        Logs.logFine("requesting restore default");
        int choice = JOptionPane.showConfirmDialog(null,
                "Are you sure you want to restore all default preferences?\n" +
                        "This includes restoring window positions and sizes to their original values.\n" +
                        "Some preferences may require restarting " + Program.b() + " to take effect.",
                "Restore default preferences",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        // Anything but OK, including closing the confirm box, leaves preferences untouched.
        if (choice != JOptionPane.OK_OPTION) {
            return false;
        }

        // The panes are rebuilt only after the stored defaults were restored successfully.
        if (!PreferencesUtils.restoreDefaults()) {
            return false;
        }

        resetPanes();

        return true;
    }

    @Override
    public Component getContent() {
        return tabbedPane;
    }
}
