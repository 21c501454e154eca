/*
 * Base for rules that choose one word from a combo box and emit it in parentheses. Subclass
 * constructors must call initialize to set the rule name and fill the combo. matches and setValue
 * strip the outer characters to find the word again.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Creates a rule that selects a single word from a list of words.
 *
 */
public abstract class SingleWordFilterPanel extends JmolFilterPanel {
    public final JComboBox combo = new GComboBox();
    public String ruleName;

    public void initialize(String ruleName, List names) {
        this.ruleName = ruleName;
        for (Object name1 : names) {
            String name = (String) name1;
            combo.addItem(name);
        }
        setLayout(new FlowLayout());
        add(combo);
    }

    public String getExpression() throws IllegalStateException {
        return "(" + combo.getSelectedItem() + ")";
    }

    public boolean isAvailable() {
        // Zero or one word hides the rule, since there is no choice to make.
        return combo.getItemCount() > 1;
    }

    public String getRuleName() {
        return ruleName;
    }

    public boolean matches(String expression) {
        // Drops the first and last characters, so "(water)" becomes "water" before comparing with
        // the items.
        String chopped = expression.substring(1, expression.length()-1);
        for(int i=0; i<combo.getItemCount(); i++) {
            if(combo.getItemAt(i).equals(chopped)) {
                return true;
            }
        }
        return false;
    }

    public void setValue(String expression) {
        String chopped = expression.substring(1, expression.length()-1);
        combo.setSelectedItem(chopped);
    }
}
