/*
 * Tracks two groups of components: plain ones that simply follow the master flag, and conditioned
 * ones that are enabled only when the flag is true and every registered condition holds. Nothing
 * here listens for changes, so applyEnabledState must be called again whenever the flag's or a
 * condition's inputs change, including after adding components or conditions. When a conditioned
 * component is disabled, the enabled states of its tree are recorded once and restored when it
 * next passes. Children that were already disabled therefore stay disabled.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;

/**
 * A class for enabling or disabling many components at once.
 * Disabling components has the side effect of saving the previous {@link Component#setEnabled(boolean)} state of child components.
 * If a component is re-enabled, all of the child component states are restored.
 */
class ComponentEnabler {
    /**
     * Starts false, but the constructor always overwrites it.
     */
    private boolean enabled = false;

    private final List<Component> components = new ArrayList<Component>();
    /**
     * Insertion order is kept, so conditioned components are processed in the order they first
     * received a condition.
     */
    private final Map<Component, List<EnablingCondition>> conditions = new LinkedHashMap<Component, List<EnablingCondition>>();
    /**
     * Holds a component's state only while it is disabled; restoring removes the entry.
     */
    private final Map<Component, Boolean> savedEnabledStates = new HashMap<Component, Boolean>();

    public ComponentEnabler(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        applyEnabledState();
    }

    public void applyEnabledState() {
        for (Component component : components) {
            component.setEnabled(enabled);
        }
        for (Map.Entry<Component, List<EnablingCondition>> conditionSetEntry : conditions.entrySet()) {
            List<EnablingCondition> conditionSet = conditionSetEntry.getValue();
            Component component = conditionSetEntry.getKey();

            // With an empty condition list the component follows the flag alone. With enabled true
            // and conditions [true, false], enable ends false and the subtree is disabled.
            boolean enable = enabled;
            for (EnablingCondition condition : conditionSet) {
                enable = enable && condition.isSatisfied();
            }

            if (enable) {
                restoreEnabledStates(component, savedEnabledStates);
            } else {
                // Saving must come before disabling, otherwise every recorded state would already
                // be false.
                saveEnabledStates(component, savedEnabledStates);
                disableRecursively(component);
            }
        }
    }

    public abstract static class EnablingCondition {
        public abstract boolean isSatisfied();
    }

    private static class ToggleButtonCondition extends EnablingCondition {
        private final boolean expectedSelected;
        private final JToggleButton toggleButton;

        private ToggleButtonCondition(JToggleButton toggleButton, boolean expectedSelected) {
            this.toggleButton = toggleButton;
            this.expectedSelected = expectedSelected;
        }

        @Override
        public boolean isSatisfied() {
            // A disabled toggle also fails the condition, so disabling a toggle chains on to the
            // components that depend on it.
            return toggleButton.isSelected() == expectedSelected && toggleButton.isEnabled();
        }
    }

    private static void disableRecursively(Component component) {
        component.setEnabled(false);
        for (Component child : getChildComponents(component)) {
            disableRecursively(child);
        }
    }

    private static void saveEnabledStates(Component component, Map<Component, Boolean> stateMap) {
        // Only the first recording is kept, so repeated disable passes do not overwrite the
        // original state with false.
        if (!stateMap.containsKey(component)) {
            stateMap.put(component, component.isEnabled());
        }
        for (Component child : getChildComponents(component)) {
            saveEnabledStates(child, stateMap);
        }
    }

    private static void restoreEnabledStates(Component component, Map<Component, Boolean> enabledStates) {
        Boolean wasEnabled = enabledStates.remove(component);
        // Null means nothing was saved, for example a component that was never disabled. Then
        // nothing is set and recursion stops at that branch.
        if (wasEnabled == null) {
            return;
        }
        component.setEnabled(wasEnabled);
        for (Component child : getChildComponents(component)) {
            restoreEnabledStates(child, enabledStates);
        }
    }

    private static final Component[] NO_COMPONENTS = new Component[0];
    private static Component[] getChildComponents(Component component) {
        // Only panels, scroll panes and viewports are descended into; any other component is
        // treated as a leaf.
        if (component instanceof JPanel || component instanceof JScrollPane || component instanceof JViewport) {
            return ((Container)component).getComponents();
        }
        return NO_COMPONENTS;
    }

    public void addComponent(JComponent component) {
        components.add(component);
    }

    public void addToggleCondition(JComponent component, JToggleButton toggle) {
        addCondition(component, new ToggleButtonCondition(toggle, true));
    }

    /**
     * Conditions accumulate per component, and applyEnabledState requires all of them to hold.
     */
    public void addCondition(JComponent component, EnablingCondition enablingCondition) {
        List<EnablingCondition> existingConditions = conditions.get(component);
        if (existingConditions == null) {
            existingConditions = new ArrayList<EnablingCondition>();
            conditions.put(component, existingConditions);
        }
        existingConditions.add(enablingCondition);
    }


}
