/*
 * Static helpers for option panels: one repacks the window that holds a component, on the event
 * thread, and the other enables or disables an option and ties its visibility to that state.
 */
package com.nordedex.plugins.crispr.options;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Window;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class ComponentUtils {
    private ComponentUtils() {
    }

    static void packAncestorWindow(@Nullable JComponent component) {
        // A null component is ignored, so nothing is repacked.
        if (component == null) {
            return;
        }

        // Repack the containing window on the event thread so it fits the changed content.
        ThreadUtilities.invokeNowOrLater(() -> {
            Window ancestor = SwingUtilities.getWindowAncestor(component);
            if (ancestor != null) {
                ancestor.pack();
            }
        });
    }

    static void setOptionState(Options.Option<?,?> option, boolean enabled) {
        option.setEnabled(enabled);
        // Disabled options are hidden only in an interactive UI; when headless they stay visible.
        option.setVisible(enabled || Geneious.isHeadless());
    }
}
