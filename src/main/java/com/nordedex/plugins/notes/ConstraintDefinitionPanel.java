/*
 * Builds the editable rows of the constraint dialog. Each row is a TermPanel with add and remove
 * buttons, held in termPanels and mirrored at the same index in mainPanel. The factory picks a
 * list-value editor for List-typed terms and a condition-plus-operand editor for every other type.
 * Each editor is seeded from the term's saved values or constraints, or with one blank row when
 * there are none. Row subclasses build their controls in addComponents, which TermPanel's
 * constructor calls before the subclass constructor bodies run. The dialog reads results back
 * through getValues or getConstraints.
 */
package com.nordedex.plugins.notes;

import com.nordedex.components.AddButton;
import com.nordedex.components.DateButton;
import com.nordedex.components.InputDocuments;
import com.nordedex.components.RemoveButton;
import com.nordedex.components.WatermarkTextField;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public abstract class ConstraintDefinitionPanel extends JPanel {

    /**
     * Kept parallel to mainPanel's children: entry i here is component i there, and addRule and
     * removeRule change both together.
     */
    protected List<TermPanel> termPanels = new ArrayList<TermPanel>();
    protected JPanel mainPanel;

    public static ConstraintDefinitionPanel createNewConstraintsPanel(NoteDefinitionPanel.TermPanel term) {
        if (term.getType() == List.class) {
            return new NewListPanel(term);
        } else {
            return new NewValueConstraintsPanel(term);
        }
    }

    /**
     * Must run before any row is added, because addRule inserts rows into mainPanel. The white
     * inner panel scrolls vertically only.
     */
    protected void init(NoteDefinitionPanel.TermPanel term) {
        TermRowLayout layout = new TermRowLayout();
        mainPanel = new JPanel(layout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        mainPanel.setBackground(Color.white);

        setLayout(new BorderLayout(0, 5));

        if (term.getType() == List.class) {
            GLabel explanationLabel = new GLabel("Enter the values you wish to be available in the drop-down list:", false);
            explanationLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            add(explanationLabel, BorderLayout.NORTH);
        }

        add(new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
    }


    public abstract TermPanel createTermPanel();

    protected void addRule(int index) {
        addRule(index, createTermPanel());
    }

    /**
     * Only one row's remove button is updated: the row that could have been the lone, disabled row
     * before the insert. For example, inserting at 0 into one row gives size 2 and enables index
     * 1, the old first row. Inserting at 2 among 3 rows enables index 0. The very first row gives
     * size 1 and disables its own button. The new row then takes focus.
     */
    protected void addRule(int index, TermPanel termPanel) {
        termPanels.add(index, termPanel);
        mainPanel.add(termPanel, index);

        termPanels.get(index == 0 && termPanels.size() != 1 ? 1 : 0).enableRemoveButton(termPanels.size() > 1);
        termPanel.focusDefault();

        repaintMainPanel();
    }

    /**
     * Relies on the row being present and not the only one; its remove button is disabled when one
     * row is left. Afterwards the first row's button reflects the remaining count. Focus moves to
     * the previous row, or to the new first row when index 0 was removed.
     */
    private void removeRule(TermPanel termPanel) {
        int index = termPanels.indexOf(termPanel);
        termPanels.remove(index);
        mainPanel.remove(index);
        termPanels.get(0).enableRemoveButton(termPanels.size() > 1);
        termPanels.get(index == 0 ? 0 : index - 1).focusDefault();
        repaintMainPanel();
    }

    abstract class TermPanel extends JPanel {

        JButton btnRemove;
        JButton btnAdd;

        protected TermPanel() {
            setLayout(new GridBagLayout());

            // Controls added by addComponents get horizontal fill and weight 1.0 unless a subclass
            // changes them. The buttons below get weight 0, so any extra width goes to the
            // controls.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 0;
            c.insets = new Insets(3, 3, 3, 3);

            addComponents(c);

            final TermPanel thisPanel = this;
            btnAdd = new AddButton();
            btnAdd.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The index is looked up at click time because rows shift as others are added
                    // or removed; the new row goes directly below this one.
                    addRule(termPanels.indexOf(thisPanel) + 1);
                }
            });

            btnRemove = new RemoveButton();

            btnRemove.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeRule(thisPanel);
                }
            });

            c.weightx = 0;
            setOpaque(false);

            c.fill = GridBagConstraints.BOTH;
            add(btnAdd, c);
            // REMAINDER ends the grid row after the remove button.
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(btnRemove, c);
        }

        protected abstract void addComponents(GridBagConstraints c);

        public void enableRemoveButton(boolean enable) {
            btnRemove.setEnabled(enable);
        }

        public abstract void focusDefault();

    }

    public static class NewListPanel extends ConstraintDefinitionPanel {

        /**
         * Rows follow the value set's iteration order, and a term without a value set gets one
         * blank row.
         */
        public NewListPanel(NoteDefinitionPanel.TermPanel term) {
            init(term);

            if (term.getValueSet() != null) {
                int i = 0;
                for (String value : term.getValueSet()) {
                    addRule(i, value);
                    i++;
                }
            } else {
                addRule(0, "");
            }
        }

        @Override
        public ListItemTermPanel createTermPanel() {
            return new ListItemTermPanel();
        }

        private void addRule(int index, String value) {
            ListItemTermPanel listItemTermPanel = createTermPanel();
            listItemTermPanel.setValue(value);
            addRule(index, listItemTermPanel);
        }

        /**
         * Returns each row's raw text in display order, blanks included; the dialog checks for
         * blanks and duplicates itself.
         */
        public List<String> getValues() {
            List<String> values = new ArrayList<String>();
            for (TermPanel termPanel : termPanels) {
                values.add(((ListItemTermPanel)termPanel).getValue());
            }
            return values;
        }


        class ListItemTermPanel extends TermPanel {

            JLabel label;
            JTextField textField;

            @Override
            protected void addComponents(GridBagConstraints c) {
                c.weightx = 1.0;
                textField = new WatermarkTextField("");
                add(textField, c);
            }

            public void setValue(String value) {
                textField.setText(value);
            }

            public String getValue() {
                return textField.getText();
            }

            public void focusDefault() {
                textField.requestFocus();
            }
        }
    }

    public static class NewValueConstraintsPanel extends ConstraintDefinitionPanel {
        protected Class type;

        /**
         * type has to be set before any addRule call, because createTermPanel picks the row class
         * from it. Null or empty constraints give one blank row.
         */
        protected NewValueConstraintsPanel(NoteDefinitionPanel.TermPanel term) {
            type = term.getType();
            init(term);

            if (term.getConstraints() != null && term.getConstraints().length != 0) {
                int i = 0;
                for (Constraint constraint : term.getConstraints()) {
                    addRule(i, constraint);
                    i++;
                }
            } else {
                addRule(0);
            }
        }

        @Override
        public ValueConstraintTermPanel createTermPanel() {
            // Date terms get a date picker, and every other type edits its operand as text.
            if (type == Date.class) {
                return new DateTermPanel(type);
            } else {
                return new TextTermPanel(type);
            }
        }

        private void addRule(int index, Constraint constraint) {
            ValueConstraintTermPanel listItemTermPanel = createTermPanel();
            listItemTermPanel.setConstraint(constraint);
            addRule(index, listItemTermPanel);
        }

        /**
         * Rows whose operand is empty are skipped, so the list can be shorter than termPanels or
         * empty.
         */
        public List<Constraint> getConstraints() {
            List<Constraint> constraints = new ArrayList<Constraint>();
            for (TermPanel termPanel : termPanels) {
                Constraint constraint = ((ValueConstraintTermPanel)termPanel).createConstraint();
                if (constraint != null) constraints.add(constraint);
            }
            return constraints;
        }

        abstract class ValueConstraintTermPanel extends TermPanel {

            protected Class type;
            JComboBox cmbCondition;

            /**
             * cmbCondition already exists here because TermPanel's constructor has called
             * addComponents. The field has no initializer, since one would run after that call and
             * replace the combo already added. It is filled with the condition names Constraint
             * gives for the type.
             */
            protected ValueConstraintTermPanel(Class type) {
                this.type = type;
                for (String s : Constraint.getNiceNames(type)) {
                    cmbCondition.addItem(s);
                }
            }

            public abstract Object getOperand();

            protected abstract void setConstraint(Constraint constraint);

            protected Constraint createConstraint() {
                // Condition.fromName maps the selected display name back to a condition. An empty
                // operand yields null, which getConstraints skips.
                return operandEmpty() ? null : Constraint.createConstraint(type, Condition.fromName((String)cmbCondition.getSelectedItem()), getOperand());
            }

            @Override
            protected void addComponents(GridBagConstraints c) {
                cmbCondition = new GComboBox();
                // The combo gets weight 0 so the operand control added next takes the extra width;
                // the caller's weight is restored for that control.
                double x = c.weightx;
                c.weightx = 0;
                add(cmbCondition, c);
                c.weightx = x;
            }

            public void focusDefault() {
                cmbCondition.requestFocus();
            }

            protected abstract boolean operandEmpty();
        }

        class TextTermPanel extends ValueConstraintTermPanel {

            JTextField textField;

            protected TextTermPanel(Class type) {
                super(type);

                // Integer, Double and Float terms restrict typing through input documents. String
                // terms instead watch the condition combo.
                if (type == Integer.class) {
                    textField.setDocument(InputDocuments.createIntegerDocument());
                } else if (type == Double.class || type == Float.class) {
                    textField.setDocument(InputDocuments.createDecimalDocument());
                } else if (type == String.class) {
                    // setDocument replaces the model holding the text, so the text is read first
                    // and put back. Length conditions also switch the field to a length document.
                    cmbCondition.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            String text = textField.getText();
                            // string length conditions take a numeric operand
                            if (cmbCondition.getSelectedItem().equals(Condition.STRING_LENGTH_GREATER_THAN.name) ||
                                    cmbCondition.getSelectedItem().equals(Condition.STRING_LENGTH_LESS_THAN.name)) {
                                textField.setDocument(InputDocuments.createLengthDocument());
                                textField.setText(text);
                            } else {
                                textField.setText(text);
                            }
                        }
                    });
                }
            }

            @Override
            protected void addComponents(GridBagConstraints c) {
                super.addComponents(c);
                textField = new WatermarkTextField("Enter type and value of constraint");
                add(textField, c);
            }

            @Override
            protected void setConstraint(Constraint constraint) {
                cmbCondition.setSelectedItem(constraint.getCondition().name);
                // String concatenation turns any operand into its text form for the field.
                textField.setText(constraint.getOperand()+"");
            }

            @Override
            public Object getOperand() {
                // Returned as raw text whatever the term type.
                return textField.getText();
            }

            @Override
            protected boolean operandEmpty() {
                return textField.getText().equals("");
            }

        }

        class DateTermPanel extends ValueConstraintTermPanel {

            DateButton dateButton;

            protected DateTermPanel(Class type) {
                super(type);

            }

            @Override
            protected void addComponents(GridBagConstraints c) {
                super.addComponents(c);
                dateButton = new DateButton(false);

                // NONE keeps the date button at its preferred size, and the previous fill is
                // restored for later components.
                int f = c.fill;
                c.fill = GridBagConstraints.NONE;
                add(dateButton, c);
                c.fill = f;


            }

            protected void setConstraint(Constraint constraint) {
                cmbCondition.setSelectedItem(constraint.getCondition().name);
                // The cast requires the stored operand to be a Date.
                dateButton.setDate((Date)constraint.getOperand());
            }

            public Object getOperand() {
                Date value = dateButton.getDate();
                // With no date chosen the operand is "". Because operandEmpty always returns
                // false, such a row still produces a constraint.
                if (value == null) {
                    return "";
                } else {
                    return value;
                }
            }

            @Override
            protected boolean operandEmpty() {
                return false;
            }

        }
    }

    protected void repaintMainPanel() {
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * Returns an empty list when the first row is disabled, otherwise the live row list. At least
     * one row must exist.
     */
    public List getTermPanels() {
        if (!termPanels.get(0).isEnabled()) {
            return new ArrayList();
        }
        return termPanels;
    }
}
