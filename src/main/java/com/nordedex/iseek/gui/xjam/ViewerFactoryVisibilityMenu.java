/*
 * Adds a popup menu to a tabbed pane that lets each document viewer factory be shown or hidden.
 * Visibility is a per-user preference keyed by factory name and defaults to shown. Toggling a menu
 * item flips that preference and then runs the supplied reloader so the viewers are rebuilt.
 * isViewerVisible is public so callers can filter factories by the stored setting.
 */
package com.nordedex.iseek.gui.xjam;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class ViewerFactoryVisibilityMenu {
    public static void install(final JTabbedPane pane, final DocumentViewerFactory[] factories, final Runnable viewerReloader) {
        // The popup trigger is checked on click, press and release because platforms differ in
        // which mouse event reports it.
        pane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if(e.isPopupTrigger()) {
                    showPopupMenu(e, pane, factories, viewerReloader);
                }
            }

            public void mouseReleased(final MouseEvent e) {
                if(e.isPopupTrigger()) {
                    showPopupMenu(e, pane, factories, viewerReloader);
                }
            }

            public void mousePressed(final MouseEvent e) {
                if(e.isPopupTrigger()) {
                    showPopupMenu(e, pane, factories, viewerReloader);

                }
            }
        });
    }

    private static void showPopupMenu(MouseEvent e, JTabbedPane pane, final DocumentViewerFactory[] factories, final Runnable viewerReloader) {
        JPopupMenu popup = new JPopupMenu();
        for(final DocumentViewerFactory factory : factories) {
            // Each item's check state is read when the menu opens, while the action inverts the
            // stored value at click time; a factory with no entry counts as shown, so its first
            // toggle hides it.
            GeneiousAction action = new GeneiousAction("Dev-Only: Show :"+ factory.getName()) {
                public void actionPerformed(ActionEvent e2) {
                    setViewerVisible(factory, !isViewerVisible(factory));
                    viewerReloader.run();
                }
            };
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
            menuItem.setSelected(isViewerVisible(factory));
            popup.add(menuItem);
        }
        popup.show(pane, e.getX(), e.getY());
    }

    private static Preferences getVisibilityPreferences() {
        // Factories that share a name share a single entry in this node.
        return Preferences.userNodeForPackage(ViewerFactoryVisibilityMenu.class).node("visibleViewerFactories");
    }

    public static boolean isViewerVisible(DocumentViewerFactory factory) {
        // A missing entry counts as visible.
        return getVisibilityPreferences().getBoolean(factory.getName(), true);
    }

    private static void setViewerVisible(DocumentViewerFactory factory, boolean visible) {
        getVisibilityPreferences().putBoolean(factory.getName(), visible);
    }
}
