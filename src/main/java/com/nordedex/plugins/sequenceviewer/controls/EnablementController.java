package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;

/**
 * Controls the enablement of Options GUI components. Plain components follow the state set through {@link #setEnabledState(boolean)}.
 * Conditional components are enabled only while that state is <tt>true</tt> and all of their conditions are satisfied,
 * e.g. a JButton that should be disabled while a certain JToggleButton is not selected.
 * <p/>
 * When a conditional component is disabled, the previous enabled states of it and its children are saved, and they are
 * restored by {@link #refresh()} once the component may be enabled again.
 */
class EnablementController {
    private boolean enabled = false;
    private final List<Component> components = new ArrayList<Component>();
    private final Map<Component, List<EnableCondition>> conditions = new LinkedHashMap<Component, List<EnableCondition>>();
    private final Map<Component, Boolean> savedStates = new LinkedHashMap<Component, Boolean>();


    public static abstract class EnableCondition {
        public abstract boolean isSatisfied();
    }

    private static class ToggleCondition extends EnableCondition
    {
        private final JToggleButton toggle;
        private final boolean expectedSelected;

        private ToggleCondition(JToggleButton toggle, boolean expectedSelected) {
            this.toggle = toggle;
            this.expectedSelected = expectedSelected;
        }

        public boolean isSatisfied() {
            return toggle.isSelected() == expectedSelected && toggle.isEnabled();
        }
    }

    public EnablementController(boolean initialEnablementState) {
        this.enabled = initialEnablementState;
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        refresh();
    }

    /**
     * Plain components follow the state; conditional ones need the state and all their conditions.
     */
    public void refresh() {
        for (Component component : components) {
            component.setEnabled(enabled);
        }
        for (Map.Entry<Component, List<EnableCondition>> mapping : conditions.entrySet()) {
            List<EnableCondition> conditions = mapping.getValue();
            Component component = mapping.getKey();
            boolean enable = enabled;
            for (EnableCondition condition : conditions) {
                // Every condition must hold; with none, the component follows the state.
                enable = enable && condition.isSatisfied();
            }
            if(enable) {
                // Restores states saved when disabled; unsaved components are left unchanged.
                restoreSaved(component, savedStates);
            }
            else {
                // States are saved before disabling so restoring returns each child to its own
                // earlier state.
                disableAndSave(component, savedStates);
                disableRecursively(component);
            }
        }
    }

    private static void disableRecursively(Component component) {
        component.setEnabled(false);
        for(Component child : getChildren(component)) {
            disableRecursively(child);
        }
    }

    private static void disableAndSave(Component component, Map<Component, Boolean> savedStates) {
        // An existing saved state is kept, so repeated refreshes do not overwrite it with the
        // disabled state.
        if(!savedStates.containsKey(component)) {
            savedStates.put(component, component.isEnabled());
        }
        for(Component child : getChildren(component)) {
            disableAndSave(child, savedStates);
        }
    }

    private static void restoreSaved(Component component, Map<Component, Boolean> savedStates) {
        // Removing the entry allows a later disable to save a fresh state.
        Boolean saved = savedStates.remove(component);
        if(saved == null) {
            return;
        }
        component.setEnabled(saved);
        for(Component child : getChildren(component)) {
            restoreSaved(child, savedStates);
        }
    }

    private static final Component[] NO_COMPONENTS = new Component[0];
    private static Component[] getChildren(Component component) {
        // Only panels, scroll panes and viewports are descended into; other containers' children
        // are untouched.
        if(!(component instanceof JPanel || component instanceof JScrollPane || component instanceof JViewport)) {
            return NO_COMPONENTS;
        }
        Container container = (Container)component;
        // Components in a container can change while we iterate over them if we dont use a copy
        return container.getComponents();
    }

    public void addComponent(JComponent component) {
        components.add(component);
    }

    /**
     * The component is enabled only while the toggle is selected and enabled.
     */
    public void addToggleCondition(JComponent component, JToggleButton toggle) {
        addCondition(component, new ToggleCondition(toggle, true));
    }

    public void addCondition(JComponent component, EnableCondition enableCondition) {
        List<EnableCondition> conditions = this.conditions.get(component);
        if(conditions == null) {
            conditions = new ArrayList<EnableCondition>();
            this.conditions.put(component, conditions);
        }
        conditions.add(enableCondition);
    }
}
