/*
 * Enables and disables a group of Swing components together. Components added with addComponent
 * follow the group flag directly. A component registered with a checkbox is enabled only when the
 * group is enabled and its checkbox is both selected and enabled. When such a component is
 * switched off, its earlier enabled state and those of its nested panels are recorded, so
 * switching it back restores those states instead of enabling everything. Nothing here listens to
 * the checkboxes, so updateComponents has to be called again after one changes.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class EnabledComponents {

    private boolean enabled = false;
    private final List components = new ArrayList();
    private final Map checkBoxes = new HashMap();
    /**
     * Maps each component disabled through a checkbox to the enabled state it had before;
     * restoring removes the entry.
     */
    private final Map savedStates = new HashMap();

    public EnabledComponents(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateComponents();
    }

    public void updateComponents() {
        for (Iterator it = components.iterator(); it.hasNext();) {
            Component comp = (Component) it.next();
            comp.setEnabled(enabled);
        }


        for (Iterator it2 = checkBoxes.entrySet().iterator(); it2.hasNext();) {
            Map.Entry entry = (Map.Entry) it2.next();

            boolean enable = enabled && ((JCheckBox) entry.getValue()).isSelected() && ((JCheckBox) entry.getValue()).isEnabled();
            if (enable) {
                restoreRecursively((Component)entry.getKey(), savedStates);
            } else {
                disableRecursively((Component)entry.getKey(), savedStates);
            }
        }
    }

    private static void disableRecursively(Component c, Map savedStates) {
        // Only the first disable is recorded, so repeated disables don't overwrite the original
        // state with false.
        if (!savedStates.containsKey(c)) {
            savedStates.put(c, c.isEnabled());
        }
        c.setEnabled(false);
        // Only JPanel, JScrollPane and JViewport are descended into; children of other containers
        // are left alone.
        if (c instanceof JPanel || c instanceof JScrollPane || c instanceof JViewport) {
            for (Component child : ((Container)c).getComponents()) {
                disableRecursively(child, savedStates);
            }
        }
    }

    private static void restoreRecursively(Component c, Map savedStates) {
        Boolean wasEnabled = (Boolean)savedStates.remove(c);
        // A component with no saved state is left untouched, and so are its children.
        if (wasEnabled == null) {
            return;
        }
        c.setEnabled(wasEnabled);
        if (c instanceof JPanel || c instanceof JScrollPane || c instanceof JViewport) {
            for (Component child : ((Container)c).getComponents()) {
                restoreRecursively(child, savedStates);
            }
        }
    }

    public void addComponent(JComponent comp) {
        components.add(comp);
    }

    /**
     * Keyed by component, so registering a second checkbox for the same component replaces the
     * first.
     */
    public void addCheckBoxControl(JComponent comp, JCheckBox control) {
        checkBoxes.put(comp, control);
    }
}
