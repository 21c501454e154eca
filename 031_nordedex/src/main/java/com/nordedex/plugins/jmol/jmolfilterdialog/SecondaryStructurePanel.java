/*
 * Offers five fixed secondary-structure choices, each label mapped to a Jmol expression and listed
 * in map order. getExpression looks up the chosen label. matches and setValue search the mapped
 * expressions so a stored term reselects its label.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;

import org.jmol.api.JmolViewer;

/**
 * Allows the selection of one of the predefined secondary structure selections
 */
public class SecondaryStructurePanel extends JmolFilterPanel{
    private static final Map expressions = new LinkedHashMap();
    static {
        expressions.put("Alpha helices", "(helix)");
        expressions.put("Beta sheets", "(sheet)");
        expressions.put("Turns", "(turn)");
        expressions.put("All", "(helix or sheet or turn)");
        expressions.put("None", "(not helix and not sheet and not turn)");
    }

    private final JComboBox combo;

    public SecondaryStructurePanel(JmolViewer viewer) {
        combo = new GComboBox();
        setLayout(new FlowLayout());
        for(Object name : expressions.keySet()) {
            combo.addItem((String) name);
        }
        add(combo);
    }

    public String getExpression() throws IllegalStateException {
        // For example, "Beta sheets" gives "(sheet)".
        return (String) expressions.get(combo.getSelectedItem());
    }

    public boolean isAvailable() {
        return true;
    }

    public String getRuleName() {
        return "Secondary structure";
    }

    public boolean matches(String expression) {
        // Only exact text counts, so "(helix or sheet)" is rejected.
        return expressions.values().contains(expression);
    }

    public void setValue(String expression) {
        for(Object o : expressions.keySet()) {
            String key = (String) o;
            // Reverse lookup by value; the five expressions are distinct, so at most one label
            // matches.
            if(expressions.get(key).equals(expression)) {
                combo.setSelectedItem(key);
            }
        }
    }
}
