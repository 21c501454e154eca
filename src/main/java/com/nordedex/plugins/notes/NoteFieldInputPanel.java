/*
 * Builds the input widgets for entering one value of a DocumentNoteField. There is a bold label
 * with the field name, an input chosen by the field's value type and pre-filled from userValue,
 * and a button that shows the field's constraints in a message dialog. These three parts are not
 * added to this panel; each sits in its own bordered panel returned by a getter, and the caller
 * lays them out. getValue reads the entered value back through the SearchInputComponent.
 */
package com.nordedex.plugins.notes;

import com.nordedex.components.DateButton;
import com.nordedex.components.SearchInputComponent;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import unnamed.DebugLog;

public class NoteFieldInputPanel extends JPanel {

    private DocumentNoteField field;

    private JPanel valuePanel;
    private JPanel labelPanel = new JPanel(new GridLayout());
    private JPanel constraintPanel;


    /**
     * Stays null when the value type matches none of the branches in the constructor.
     */
    private SearchInputComponent inputComponent = null;

    public NoteFieldInputPanel(final DocumentNoteField field, Object userValue) {

        this.field = field;


        Font f = getFont();
        // The leading spaces indent the label text.
        JLabel label = new JLabel("    " + field.getName() + ": ", SwingConstants.LEFT);
        label.setOpaque(false);
        Font boldFont = new Font(f.getFontName(), Font.BOLD, f.getSize());

        label.setFont(boldFont);

        Class valueType = field.getValueType();

        // Enumerated fields are checked before the value types, so a drop-down field gets a choice
        // list whatever its value type. In each branch the current component is cast to the widget
        // that branch expects, to set the starting value; a null userValue leaves the default.
        if (field.isEnumeratedField()) {
            inputComponent = new SearchInputComponent(9, field.getEnumerationValues(), true);

            if (userValue != null) {
                ((JComboBox) inputComponent.getCurrentComponent()).setSelectedItem(userValue);
            }
        }
        else if (valueType == String.class) {
            // Only when a starting value is given, the text field's preferred width is set to 10
            // with its height kept, so the length of the text does not set the field's width.
            inputComponent = new SearchInputComponent(2, true);
            if (userValue != null) {
                ((JTextField) inputComponent.getCurrentComponent()).setPreferredSize(new Dimension(10, (int) ((JTextField) inputComponent.getCurrentComponent()).getPreferredSize().getHeight()));
                ((JTextField) inputComponent.getCurrentComponent()).setText(userValue.toString());
            }
        }
        else if (valueType == Integer.class) {
            inputComponent = new SearchInputComponent(6, true);
            if (userValue != null) {
                ((JTextField) inputComponent.getCurrentComponent()).setText(userValue.toString());
            }
        }
        else if (valueType == Double.class) {
            inputComponent = new SearchInputComponent(7, true);
            if (userValue != null) {
                ((JTextField) inputComponent.getCurrentComponent()).setText(userValue.toString());
            }
        }
        else if (valueType == Float.class) {
            inputComponent = new SearchInputComponent(8, true);
            if (userValue != null) {
                ((JTextField) inputComponent.getCurrentComponent()).setText(userValue.toString());
            }
        }
        else if (valueType == Boolean.class) {
            // The choices are the Boolean objects true and false; setSelectedItem selects the one
            // equal to userValue.
            Object[] types = new Object[]{true, false};
            inputComponent = new SearchInputComponent(9, types, true);
            if (userValue != null) {
                ((JComboBox) inputComponent.getCurrentComponent()).setSelectedItem(userValue);
            }
        }
        else if (valueType == Date.class) {
            // For dates the current component is a container whose first child is the DateButton
            // that receives the starting date.
            inputComponent = new SearchInputComponent(1, true);
            if (userValue != null) {
                ((DateButton) inputComponent.getCurrentComponent().getComponent(0)).setDate((Date) userValue);
            }
        }
        else if (valueType == URL.class) {
            inputComponent = new SearchInputComponent(11, true);
            if (userValue != null) {
                ((JTextField) inputComponent.getCurrentComponent()).setText(userValue.toString());
            }
        }
        else {


            DebugLog.error("<<< UNSUPPORTED FIELD TYPE: >>> " + valueType.toString());
        }

        inputComponent.getCurrentComponent().setToolTipText("Enter Value");
        inputComponent.setOpaque(true);

        JButton btnConstraints = new JButton("View Constraints");
        if (SystemUtilities.isMac()) {
            btnConstraints.setOpaque(false);
        }

        btnConstraints.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                Constraint[] constraints = field.getConstraints().toArray(new Constraint[0]);

                if (constraints != null) {

                    String message = "Constraints on '" + field.getName() + "'";
                    String details = "\n" + Constraint.constraintsToString(constraints);
                    Dialogs.showMessageDialog(details, message, null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        });

        // The button is disabled when the field has no constraints (null or empty), so the
        // listener above only runs on a field that has some.
        if (field.getConstraints() == null || field.getConstraints().size() == 0) {
            btnConstraints.setEnabled(false);
            btnConstraints.setToolTipText("(No Constraints)");
        }
        else {
            btnConstraints.setToolTipText("View Constraints");
        }

        labelPanel.add(label);
        labelPanel.setOpaque(false);
        // The value panel has no right edge and the constraint panel no left edge, so side by side
        // they form a single grey outline.
        valuePanel = greyBorderPanel(inputComponent, 1, 1, 1, 0, true);
        constraintPanel = greyBorderPanel(btnConstraints, 1, 0, 1, 1, false);


    }


    /**
     * Puts comp in a cell with a 3-pixel inset and a light grey matte border of the given widths.
     * When expand is true the component also grows vertically; otherwise it keeps its preferred
     * height.
     */
    private JPanel greyBorderPanel(JComponent comp, int top, int left, int bottom, int right, boolean expand) {
        JPanel border = new JPanel();
        border.setBorder(BorderFactory.createMatteBorder(top, left, bottom, right, Color.lightGray));
        border.setLayout(new GridBagLayout());
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.gridwidth = GridBagConstraints.REMAINDER;
        gbc1.gridheight = GridBagConstraints.REMAINDER;
        gbc1.weightx = 1;

        if (expand)
            gbc1.weighty = 1;
        else
            gbc1.weighty = 0;

        gbc1.insets = new Insets(3, 3, 3, 3);
        border.add(comp, gbc1);
        return border;
    }

    public JPanel getValuePanel() {
        return valuePanel;
    }

    public JPanel getLabelPanel() {
        return labelPanel;
    }

    public JPanel getConstraintPanel() {
        return constraintPanel;
    }

    public SearchInputComponent getInputComponent() {
        return inputComponent;
    }

    /**
     * Delegates to the input component, which decides how the entered text or selection is
     * converted.
     */
    public Object getValue() {

        return inputComponent.getValue();
    }

    public DocumentNoteField getField() {
        return field;
    }

}
