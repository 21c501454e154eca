/*
 * A modal dialog for editing the constraints of one note field term, opened over a parent dialog,
 * wraps the ConstraintDefinitionPanel that matches the term's type. OK writes the panel back into
 * the term: a value list for List-typed terms, otherwise a constraint array. Cancel and Clear
 * Constraints both rebuild the panel from the term and close the dialog. Because the dialog is
 * modal and shown at the end of the constructor, the constructor returns only after the dialog has
 * been disposed.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.Constraint;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.virion.jam.framework.JeblDialog;

public class ConstraintDefinitionDialog extends JeblDialog implements ActionListener {

    /**
     * The term being edited; the panel is built from its current state and OK writes the results
     * into it.
     */
    private NoteDefinitionPanel.TermPanel term;
    private JButton btnOK, btnCancel;
    private ConstraintDefinitionPanel constraintDefinitionPanel;
    private JPanel mainPanel;

    public ConstraintDefinitionDialog(JDialog parent, NoteDefinitionPanel.TermPanel term) {
        super(parent);
        this.term = term;
        setSize(550,300);
        setLocationRelativeTo(parent);
        setTitle("Constraints for " + term.getTermName());
        setModal(true);

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(5,5,5,5));

        btnOK = new JButton("OK");
        btnOK.setOpaque(false);
        btnOK.addActionListener(this);
        btnCancel = new JButton("Cancel");
        btnCancel.setOpaque(false);
        btnCancel.addActionListener(this);
        JButton btnClearConstraints = new GButton("Clear Constraints");
        // Nulling the term's constraints first means the rebuilt panel starts from a single blank
        // row before the dialog closes.
        btnClearConstraints.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                term.setConstraints(null);
                clearConstraints();
            }
        });

        // Escape anywhere inside the dialog presses Cancel, so it throws away edits the same way
        // the button does.
        rootPane.getActionMap().put(
                "cancel_notes", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                btnCancel.doClick();
            }
        });
        rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel_notes");

        constraintDefinitionPanel = ConstraintDefinitionPanel.createNewConstraintsPanel(term);
        mainPanel.add(constraintDefinitionPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        buttonPanel.add(btnOK);
        // Only terms that are not List-typed get the clear button, since List terms are edited as
        // a value set.
        if (this.term.getType() != List.class) {
            buttonPanel.add(btnClearConstraints);
        }
        buttonPanel.add(btnCancel);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        getRootPane().setDefaultButton(btnOK);

        // Must stay last: on a modal dialog this call blocks until dispose, so the layout, buttons
        // and key bindings have to be in place before it.
        setVisible(true);
    }

    /**
     * Makes OK the Enter key target again, as the constructor does.
     */
    public void resetDefaultButton() {
        getRootPane().setDefaultButton(btnOK);

    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnOK) {
            // The cast holds because createNewConstraintsPanel returns a NewListPanel exactly when
            // the term type is List. Answering No to either prompt returns early and leaves the
            // dialog open with the edits intact.
            if (term.getType() == List.class) {
                String[] values = (((ConstraintDefinitionPanel.NewListPanel)constraintDefinitionPanel).getValues()).toArray(new String[0]);
                if(containsEmptyString(values)) {
                    if(JOptionPane.showConfirmDialog(this, "Are you sure you want to create an empty value?", "Empty Value", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                if(containsDuplicates(values)) {
                    if(JOptionPane.showConfirmDialog(this, "Duplicate values will be ignored.\nAre you sure you want to do this?", "Duplicate Values Found", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                    // For example {"a","b","a"} is stored as two values once the user confirms.
                    values = removeDuplicates(values);
                }
                term.setValueSet(values);
            } else {
                List<Constraint> constraintList = ((ConstraintDefinitionPanel.NewValueConstraintsPanel)constraintDefinitionPanel).getConstraints();
                // Both an empty row list and rows with no filled-in operand leave the term with
                // null constraints rather than an empty array.
                if (constraintDefinitionPanel.getTermPanels().size() != 0 && constraintList.size() != 0) {
                    term.setConstraints(constraintList.toArray(new Constraint[0]));
                } else {
                    term.setConstraints(null);
                }
            }
            dispose();
        } else if (e.getSource() == btnCancel) {
            // Rebuilding the panel from the unchanged term discards the edits before the dialog
            // closes.
            clearConstraints();
        }
    }

    /**
     * Swaps in a panel rebuilt from the term's current state and then disposes. It serves both
     * Cancel and the clear button, which sets the term's constraints to null first.
     */
    private void clearConstraints() {
        mainPanel.remove(constraintDefinitionPanel);
        constraintDefinitionPanel = ConstraintDefinitionPanel.createNewConstraintsPanel(term);
        mainPanel.add(constraintDefinitionPanel, BorderLayout.CENTER);
        dispose();
    }

    /**
     * The order of the result is the HashSet's iteration order, not the order of entry.
     */
    private String[] removeDuplicates(String[] values) {
        Set<String> valueSet = arrayToSet(values);
        return valueSet.toArray(new String[0]);
    }

    private Set<String> arrayToSet(String[] values) {
        return new HashSet<String>(Arrays.asList(values));
    }
    /**
     * For example {"a","b","a"} gives a set of size 2 against a length of 3, so the result is
     * true.
     */
    private boolean containsDuplicates(String[] values) {
        return arrayToSet(values).size() != values.length;
    }

    /**
     * Because of the trim, whitespace-only entries count as empty. Every element is cast to
     * String, and a null array gives false.
     */
    private boolean containsEmptyString(Object[] array) {
        if(array != null) {
            for(Object o : array) {
                if(((String)o).trim().equals("")) {
                    return true;
                }
            }
        }
        return false;
    }
}
