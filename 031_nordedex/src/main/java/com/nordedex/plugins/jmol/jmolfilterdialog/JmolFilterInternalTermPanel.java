/*
 * One row of the filter table: a combo box of rule names beside the settings panel of the chosen
 * rule. Each row builds its own available rule panels. The combo's listener swaps the shown panel
 * and currentRule together, and setValue picks the first rule that accepts a stored term.
 * getRuleExpression asks currentRule for its expression.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.components.GPanel;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.plugins.jmol.termTable.InternalTermPanelFactory.InternalTermPanel;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jmol.api.JmolViewer;

public class JmolFilterInternalTermPanel extends InternalTermPanel {
    public final JComboBox ruleCombo;
    public final List rules;
    public JmolFilterPanel currentRule = null;

    public JmolFilterInternalTermPanel(final JmolViewer viewer) {
        ruleCombo = new GComboBox();
        rules = JmolFilterPanel.getAvailablePanels(viewer);
        // With no available rules the row keeps an empty combo, no children and a null
        // currentRule.
        if (rules.size() == 0) return;

        // The rule area later gets the widest rule panel's preferred width, so switching rules
        // keeps the row width steady.
        int width = 0;
        for (Object rule1 : rules) {
            JmolFilterPanel rule = (JmolFilterPanel) rule1;
            ruleCombo.addItem(rule.getRuleName());
            Dimension preferredSize = rule.getPreferredSize();
            if (preferredSize.width > width) {
                width = preferredSize.width;
            }
        }

        final JPanel rulePanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        ruleCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rulePanel.removeAll();
                for (Object rule1 : rules) {
                    JmolFilterPanel rule = (JmolFilterPanel) rule1;
                    if (rule.getRuleName().equals(ruleCombo.getSelectedItem())) {
                        rulePanel.add(rule);
                        currentRule = rule;
                        JmolFilterInternalTermPanel.this.revalidate();
                        JmolFilterInternalTermPanel.this.repaint();
                    }
                }
            }
        });
        // The listener is already registered, so selecting index 0 lets it show the first rule;
        // currentRule is also set directly.
        ruleCombo.setSelectedIndex(0);
        currentRule = (JmolFilterPanel) rules.get(0);

        Dimension preferredSize = ruleCombo.getPreferredSize();
        if (preferredSize.width < 150) preferredSize.width = 150;
        ruleCombo.setPreferredSize(preferredSize);

        setLayout(new GridBagLayout());
        // Right-to-left orientation puts the first cell, the rule area, on the right and the combo
        // on the left.
        setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;

        c.gridwidth = GridBagConstraints.RELATIVE;
        add(rulePanel, c);
        rulePanel.setPreferredSize(new Dimension(width, (int)rulePanel.getPreferredSize().getHeight()));

        c.gridwidth = GridBagConstraints.REMAINDER;
        add(ruleCombo, c);
    }


    public void a() {
        ruleCombo.requestFocus();
    }

    public String getRuleExpression() throws IllegalStateException {
        return currentRule.getExpression();
    }

    public void setValue(String s) {
        // Rules are tried in getAvailablePanels order and the first match wins; if no rule
        // matches, the row is unchanged. Selecting the index also fires the listener.
        for (int i = 0; i < rules.size(); i++) {
            JmolFilterPanel rule = (JmolFilterPanel) rules.get(i);
            if (rule.matches(s)) {
                rule.setValue(s);
                currentRule = rule;
                ruleCombo.setSelectedIndex(i);
                return;
            }
        }
    }

    public Object a_2() throws IllegalStateException {
        return getRuleExpression();
    }
}
