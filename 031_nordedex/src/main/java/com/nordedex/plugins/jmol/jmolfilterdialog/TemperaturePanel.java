/*
 * Builds a temperature-factor rule from a comparison chosen by label and a number typed in a
 * field. Six labels map to Jmol operators in insertion order. getExpression joins them into
 * "(TEMPERATURE op value)", and matches and setValue split that text on whitespace to recover
 * operator and value.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jmol.api.JmolViewer;

/**
 * Allows temperature factors to be searched using one of six comparisons
 */
public class TemperaturePanel extends JmolFilterPanel {
    private static final Map comparisons = new LinkedHashMap();

    static {
        comparisons.put("Less than", "<");
        comparisons.put("Less than or equal to", "<=");
        comparisons.put("Equal to", "=");
        comparisons.put("Greater than or equal to", ">=");
        comparisons.put("Greater than", ">");
        comparisons.put("Not equal to", "!=");
    }

    private JComboBox combo;
    private JTextField field;

    public TemperaturePanel(JmolViewer viewer) {
        combo = new GComboBox();
        field = new GTextField();

        setLayout(new FlowLayout());
        for(Object name : comparisons.keySet()) {
            combo.addItem((String) name);
        }
        add(combo);

        field.setDocument(RestrictedTextFieldDocuments.a());
        int height = field.getPreferredSize().height;
        // The field is five times as wide as its preferred height.
        field.setPreferredSize(new Dimension(5* height, height));
        field.setText("0");


        add(field);
    }

    public String getExpression() throws IllegalStateException {
        if(field.getText().equals("")) throw new IllegalStateException("Temperature field cannot be empty");

        // "Greater than" with "30" gives "(TEMPERATURE > 30)".
        return "(TEMPERATURE "
                + comparisons.get("" + combo.getSelectedItem()) + " " +field.getText() + ")";
    }

    public boolean isAvailable() {
        return true;
    }

    public String getRuleName() {
        return "Temperature (B-factor)";
    }

    public boolean matches(String expression) {
        // "(TEMPERATURE <= 12.5)" splits into "(TEMPERATURE", "<=" and "12.5)". Any other token
        // count, an unknown operator, or a last token that is not a number followed by ")" is
        // rejected.
        String[] s = expression.split("\\s");
        if(s.length != 3) return false;
        if(!s[0].equals("(TEMPERATURE")) return false;
        if(!comparisons.values().contains(s[1])) return false;
        if(!s[2].endsWith(")")) return false;
        try {
            //noinspection ResultOfMethodCallIgnored
            Double.valueOf(s[2].substring(0, s[2].length()-1));
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }

    public void setValue(String expression) {
        // Maps the operator back to its label, e.g. "<=" to "Less than or equal to", and puts the
        // number without ")" in the field.
        String[] s = expression.split("\\s");
        for(Object o : comparisons.keySet()) {
            String key = (String) o;
            if(comparisons.get(key).equals(s[1])) {
                combo.setSelectedItem(key);
            }
        }
        field.setText(s[2].substring(0, s[2].length()-1));
    }
}
