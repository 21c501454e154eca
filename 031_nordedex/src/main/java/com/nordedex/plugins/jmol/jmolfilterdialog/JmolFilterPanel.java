package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.components.GPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jmol.api.JmolViewer;

/**
 * Base class for panels in the filter dialog.
 *
 */
public abstract class JmolFilterPanel extends GPanel {
    /**
     * @return An expression matching this panel
     * @throws IllegalStateException If panel fields have not been correctly filled in
     */
    public abstract String getExpression() throws IllegalStateException;
    
    /**
     * @return Whether or not this Jmol expression should be available for the given
     *      molecule
     */
    public abstract boolean isAvailable();

    public abstract String getRuleName();

    /**
     * Falls back to the default text while the fields are invalid, so toString never throws.
     */
    public String toString() {
        try {
            return getExpression();
        } catch(IllegalStateException e) {
            return super.toString();
        }
    }

    /**
     * @param expression A Jmol expression
     * @return Whether the rule should display the given expression without errors (for example if the fields
     * have invalid values).
     */
    public abstract boolean matches(String expression);

    /**
     * Sets the dialog to display the value in the given expression.  {@link #matches(String)} should be called first
     * to ensure the expression is valid.
     * @param expression The value to display on the dialog.
     */
    public abstract void setValue(String expression);

    /**
     * @param viewer The viewer this dialog is being shown for
     * @return A list containing one instance of each JmolFilterPanel class
     */
    public static List createAllPanels(JmolViewer viewer) {
        // This order sets the order of the rule combo and which rule is tried first when parsing a
        // term.
        return Arrays.asList(
            new ChainPanel(viewer),
            new AtomNumberPanel(viewer),
            new SecondaryStructurePanel(viewer),
            new TemperaturePanel(viewer),
            new ElementPanel(viewer),
            new AminoAcidGroupPanel(viewer),
            new AminoAcidPanel(viewer),
            new NucleotidePanel(viewer),
            new GroupTypePanel(viewer)
        );
    }

    /**
     * @param viewer The viewer this dialog is being shown for
     * @return A list of available panels
     */
    public static List getAvailablePanels(JmolViewer viewer) {
        // Fresh panels are built on every call; each caller owns the ones it gets.
        List result = new ArrayList();

        List l = createAllPanels(viewer);
        for (Object aL : l) {
            JmolFilterPanel panel = (JmolFilterPanel) aL;
            if (panel.isAvailable()) {
                result.add(panel);
            }
        }

        return result;
    }
}
