/*
 * Builds a non-modal dialog over the main frame from the pages of PreferencesRegistry. Each page
 * is reloaded before it is added as a tab, in list order, so tab index i is page i; apply relies
 * on that match to select a failing page. The window control, Cancel and a successful OK all go
 * through close, which disposes the dialog and then fires the closed listeners.
 * PreferenceListeners fire once, and only after every page has applied.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The preferences window: a tab for each page of {@link PreferencesRegistry}, with OK (apply all
 * pages, then close if all were valid), Apply and Cancel.
 */
public class PreferencesWindow {
    private static final String PLUGINS_TAB_TITLE = "Plugins";

    /**
     * The false argument makes the dialog non-modal, so open returns at once instead of blocking
     * until the window closes.
     */
    private final JDialog dialog = new JDialog(GuiUtilities.getMainFrame(), "Preferences", false);
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<PreferencePage> pages = PreferencesRegistry.getPanels();
    private final SimpleListenerManager closedListeners = new SimpleListenerManager();

    public PreferencesWindow() {
        for (PreferencePage page : pages) {
            page.reload();
            tabs.addTab(page.getTitle(), page.getIcon(), page.getComponent());
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (apply()) {
                close();
            }
        });
        JButton apply = new JButton("Apply");
        apply.addActionListener(e -> apply());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> close());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancel);
        buttons.add(apply);
        buttons.add(ok);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        // Disposal is left to the windowClosing handler, so the closed listeners fire when the
        // window control is used as well as when the buttons are.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
    }

    /**
     * Applies every page; a page that is not valid is shown.
     *
     * @return whether all pages were applied
     */
    private boolean apply() {
        for (int i = 0; i < pages.size(); i++) {
            // Pages after the first failing one are not applied, and pages before it stay applied.
            // PreferenceListeners are not fired in that case.
            if (!pages.get(i).applyValues()) {
                tabs.setSelectedIndex(i);
                return false;
            }
        }
        PreferenceListeners.fire();
        return true;
    }

    private void close() {
        dialog.dispose();
        closedListeners.fire();
    }

    public JDialog getDialog() {
        return dialog;
    }

    public void open() {
        dialog.setVisible(true);
    }

    /**
     * Shows the plugins tab, if there is one.
     */
    public void showPluginsTab() {
        // The tab is matched by the exact title "Plugins". indexOfTab gives -1 when no page has
        // that title, which leaves the selection unchanged.
        int index = tabs.indexOfTab(PLUGINS_TAB_TITLE);
        if (index >= 0) {
            tabs.setSelectedIndex(index);
        }
    }

    /**
     * @param listener told after the window is closed
     */
    public void addClosedListener(SimpleListener listener) {
        closedListeners.add(listener);
    }
}
