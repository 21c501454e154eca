package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.Component;
import java.util.List;

import javax.swing.JPopupMenu;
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

    /**
     * A popup menu of the actions, with a separator before every separatorEvery-th one (0 for none).
     */
    public static JPopupMenu createPopupMenu(List<GeneiousAction> actions, int separatorEvery) {
        return GuiUtils.makePopup(actions, separatorEvery);
    }
}
