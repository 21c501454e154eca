/*
 * Shows a bold heading naming a note field above a text line holding its constraints as formatted
 * by Constraint.constraintsToString; setField fills both for one field.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConstraintsViewPanel extends JPanel {

    private JLabel constraintsLabel = new JLabel("");
    private final JTextField constraints = new GTextField();

    public ConstraintsViewPanel() {
        super(new BorderLayout());
        Font font = getFont();
        constraintsLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        add(constraintsLabel, BorderLayout.NORTH);
        add(constraints, BorderLayout.SOUTH);
    }

    public void setField(DocumentNoteField field) {
        // The field's constraint collection is copied into an array. A non-null array sets the
        // heading and text and shows the panel, and a null one hides it.
        Constraint[] constraints = (Constraint[]) field.getConstraints().toArray(new Constraint[0]);
        if(constraints != null) {
            constraintsLabel.setText("Constraints on '"+field.getName()+"'");
            this.constraints.setText(Constraint.constraintsToString(constraints));
            setVisible(true);
        } else {
            setVisible(false);
        }
    }
}
