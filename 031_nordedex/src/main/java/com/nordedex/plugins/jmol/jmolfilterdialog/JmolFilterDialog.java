/*
 * Builds the editor for choosing which atoms the Jmol viewer shows: a combo box for matching "all"
 * or "any" of the rules, above a TermTable whose rows are JmolFilterInternalTermPanel instances.
 * The constructor seeds the combo from the given expression's conjunctions and the table from its
 * terms. After show returns, getExpression reads the combo and the table's term strings and
 * combines them into a new AtomExpression.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.components.Dialogs;
import com.nordedex.components.Dialogs.Action;
import com.nordedex.components.Dialogs.DialogOptions;
import com.nordedex.components.GDialog;
import com.nordedex.components.GPanel;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.plugins.jmol.termTable.InternalTermPanelFactory;
import com.nordedex.plugins.jmol.termTable.TermTable;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jmol.api.JmolViewer;

public class JmolFilterDialog {
    private final JComboBox conjunctionCombo;
    private DialogOptions options;
    private JPanel contentPanel;
    private final TermTable termTable;

    /**
     * Returns true only when termTable.a() completes. An IllegalStateException from a rule instead
     * has its message, with line breaks turned into <BR>, passed to Dialogs.a with "Invalid Rule",
     * and false is returned.
     */
    public final Action okAction = new Action("OK") {
        public boolean a(GDialog d) {
            try {
                termTable.a();
                return true;
            } catch(IllegalStateException e) {
                Dialogs.a(null, "<html>"+e.getMessage().replace("\n", "<BR>")+"<html>", "Invalid Rule", 64);
            }
            return false;
        }
    };

    public JmolFilterDialog(final JmolViewer viewer, AtomExpression expression) {
        conjunctionCombo = new GComboBox(new String[] {"all", "any"});

        String select = "all"; // "all" is default
        String impliedConjunction = "of";
        JLabel lbl1 = new JLabel("Show atoms matching");
        JLabel lbl2 = new JLabel(impliedConjunction+" the following:");
        JPanel conjPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
        conjPanel.add(lbl1);
        conjPanel.add(conjunctionCombo);
        conjPanel.add(lbl2);

        try {
            // AND selects "all" and any other result selects "any"; an empty expression.b() list
            // makes getConjunction return null, which is not AND, so "any" is chosen.
            AtomExpression.Conjunction exprType = getConjunction(expression);
            if(AtomExpression.Conjunction.AND.equals(exprType)) {
                select = "all";
            } else {
                select = "any";
            }
        } catch(IllegalArgumentException e) {
            // mixed conjunctions: keep the default
        }
        conjunctionCombo.setSelectedItem(select);


        options = new DialogOptions(null, new Object[] {okAction, Dialogs.b }, "Select Atoms to Display");
        options.a = 800;
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));

        contentPanel.add(conjPanel);

        // A null expression starts the table with no terms; otherwise the terms come from
        // expression.a().
        List terms = expression == null ? new ArrayList() : expression.a();
        // Each factory call builds a new JmolFilterInternalTermPanel, so every row gets its own
        // rule panels from the viewer. createPanel also loads the term text, and a(Object) casts
        // its argument to String for createPanel.
        termTable = new TermTable(new InternalTermPanelFactory() {
            public InternalTermPanelFactory.InternalTermPanel a() {
                return new JmolFilterInternalTermPanel(viewer);
            }

            public InternalTermPanelFactory.InternalTermPanel createPanel(String term) {
                JmolFilterInternalTermPanel panel = new JmolFilterInternalTermPanel(viewer);
                panel.setValue(term);
                return panel;
            }

            public InternalTermPanelFactory.InternalTermPanel a(Object o) {
                return createPanel((String) o);
            }
        }, terms);
        
        contentPanel.add(termTable);
    }

    public boolean show() {
        return Dialogs.a(options, contentPanel, null) == okAction;
    }
    /**
     * Creates an AtomExpression from the fields specified.
     * @return A new AtomExpression, or null if any of the rules is invalid.
     */
    public AtomExpression getExpression() {
        // "any" maps to OR; anything else, including the default "all", maps to AND.
        AtomExpression.Conjunction conjunction = conjunctionCombo.getSelectedItem().equals("any") ?
                AtomExpression.Conjunction.OR : AtomExpression.Conjunction.AND;
        List<String> expressions;
        try {
            expressions = termTable.a();
        } catch(IllegalStateException e) {
            return null;
        }

        return new AtomExpression(expressions, conjunction);
    }

    private AtomExpression.Conjunction getConjunction(AtomExpression expression) throws IllegalArgumentException {
        if(expression == null) {
            return AtomExpression.Conjunction.AND; // default
        }

        // Compares each conjunction by identity with the first one; any difference throws, which
        // the constructor catches to keep "all". A null expression counts as AND.
        AtomExpression.Conjunction last = null;
        for(int i=0; i<expression.b().size(); i++) {
            if(last == null) {
                last = (AtomExpression.Conjunction) expression.b().get(i);
            } else {
                if(last != expression.b().get(i)) {
                    throw new IllegalArgumentException("Atom expression contains a mixture of conjunctions");
                }
            }
        }

        return last;
    }

    public static TermTable getTermTable(JmolFilterDialog jmolFilterDialog) {
        return jmolFilterDialog.termTable;
    }
}
