package com.nordedex.utilities;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Sizes and state shared by the program's Swing components; mostly backed by {@link GuiUtils}.
 */
public class ComponentUtilities {

    private ComponentUtilities() {
    }

    /**
     * @return the height of a standard header bar (that of a table header)
     */
    public static int getHeaderHeight() {
        return GuiUtils.getTableHeaderHeight();
    }

    /**
     * @return the divider size of a split pane in the current look and feel
     */
    public static int getDividerSize() {
        return GuiUtils.getDefaultDividerSize();
    }

    /**
     * Marks the start of a long-running operation: shows the busy cursor until the matching
     * {@link #endOperation()}. Safe to call from any thread.
     */
    public static void beginOperation() {
        GuiUtils.setBusy();
    }

    /**
     * Ends an operation begun with {@link #beginOperation()}.
     */
    public static void endOperation() {
        GuiUtils.clearBusy();
    }

    /**
     * @return true if the component that menu actions apply to is panel or lies inside it
     */
    public static boolean isMenuTarget(Component panel, Component menuTarget) {
        return menuTarget != null && (menuTarget == panel || SwingUtilities.isDescendingFrom(menuTarget, panel));
    }
}
