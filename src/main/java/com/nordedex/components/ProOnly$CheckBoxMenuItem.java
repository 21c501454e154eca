/*
 * A check box menu item built from an action that stays disabled and shows License.proOnlyName of
 * the action's name while the license is not pro. Unlike the ancestor-based components, it
 * registers its license listener once in the constructor and drops it from a hierarchy listener
 * when its parent popup has a non-menu invoker and no parent of its own. The field enabled keeps
 * the requested state so the listener can restore it on a switch to pro, and the listener rebuilds
 * the label from the current action's name.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

public class ProOnly$CheckBoxMenuItem extends JCheckBoxMenuItem {
    private boolean enabled;

    public ProOnly$CheckBoxMenuItem(final GeneiousAction action) {
        super(action);
        enabled = action.isEnabled();
        super.setEnabled(enabled && License.isProVersion());
        if (!License.isProVersion()) {
            setText(License.proOnlyName(action.getName()));
        }
        final SimpleListener licenseTypesListener = new SimpleListener() {
            public void objectChanged() {
                if (License.isProVersion()) {
                    ProOnly$CheckBoxMenuItem.super.setEnabled(enabled);
                    setText(((GeneiousAction) getAction()).getName());
                } else {
                    ProOnly$CheckBoxMenuItem.super.setEnabled(false);
                    setText(License.proOnlyName(((GeneiousAction) getAction()).getName()));
                }
            }
        };
        License.addLicenseTypeChangeListener(licenseTypesListener);
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                JPopupMenu menu = (JPopupMenu) ProOnly$CheckBoxMenuItem.this.getParent();
                // This matches a popup opened by some component other than a JMenu that is no
                // longer attached to a parent; items in a JMenu's popup keep the listener.
                if (menu != null && !(menu.getInvoker() instanceof JMenu) && menu.getParent() == null && menu.getInvoker() != null) {
                    License.removeLicenseTypeChangeListener(licenseTypesListener);
                }
            }
        });
    }

    @Override
    public void setAction(Action action) {
        super.setAction(action);
        // Records the new action's state, so a later switch to pro restores what this action asked
        // for rather than what the old one did.
        enabled = action.isEnabled();
        if (!License.isProVersion()) {
            super.setEnabled(false);
            setText(License.proOnlyName(((GeneiousAction) getAction()).getName()));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (License.isProVersion()) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        } else {
            this.enabled = enabled;
        }
    }
}
