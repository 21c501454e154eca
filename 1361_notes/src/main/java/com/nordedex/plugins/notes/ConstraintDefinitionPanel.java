/*
 * Builds a Swing editor for the allowed values or the constraints of one note field, chosen by the
 * field's type: a List field gets a column of editable text rows, and any other type gets rows
 * that pair a condition drop-down with an operand editor. A static factory picks the subclass, and
 * its constructor calls init to build the scrolling row container, then adds one row per stored
 * value or constraint, or one blank row. Rows are kept in termPanels and in mainPanel in the same
 * order, and addRule and removeRule always change both together. Callers read the result back
 * through getValues or getConstraints.
 */
package com.nordedex.plugins.notes;

import com.nordedex.components.AddButton;
import com.nordedex.components.DateButton;
import com.nordedex.components.RemoveButton;
import com.nordedex.components.WatermarkTextField;
import com.nordedex.components.by;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.BorderLayout;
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
     * Mirrors the children of mainPanel index for index; the row buttons find their position with
     * indexOf here, so every insert or removal must touch both lists at the same index.
     */
    protected List<TermPanel> termPanels = new ArrayList<TermPanel>();
    protected JPanel mainPanel;

    /**
     * Only an exact List.class type gets the list editor; every other type, Date and numbers
     * included, gets the constraint editor.
     */
    public static ConstraintDefinitionPanel createNewConstraintsPanel(NoteDefinitionPanel.TermPanel term){
        if (term.getType() == List.class) {
            return new NewListPanel(term);
        }
        return new NewValueConstraintsPanel(term);
    }

    /**
     * Must run before any row is added, because addRule and removeRule write into mainPanel. The
     * heading above the rows is shown only for List fields.
     */
    protected void init(NoteDefinitionPanel.TermPanel term) {
        mainPanel = new JPanel(new a());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        mainPanel.setBackground(UI.General.getPanelLightColor());
        setLayout(new BorderLayout(0, 5));

        if (term.getType() == List.class) {
            GLabel message = new GLabel("Enter the values you wish to be available in the drop-down list:", false);
            message.setHorizontalTextPosition(SwingConstants.LEFT);
            add(message, BorderLayout.NORTH);
        }
        // With horizontal scrolling off, rows are laid out to the viewport width, and a long list
        // scrolls only vertically.
        add(new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
    }

    /**
     * Inserts a blank row from the subclass's createTermPanel; pos must lie between 0 and the
     * current row count, as List.add requires.
     */
    protected void addRule(int pos){
         addRule(pos, createTermPanel());
    }

     protected void addRule(int pos, TermPanel termPanel) {
        termPanels.add(pos, termPanel);
        mainPanel.add(termPanel, pos);
        // Only the first row's remove button is updated, so it is disabled while it is the sole
        // row. When a row is inserted at 0 into a non-empty list, the old first row moves to index
        // 1, so that is the one updated. Example: one row exists and a row is added at 0, so the
        // size is 2, pos is 0, and index 1 gets its button enabled.
        termPanels.get((pos != 0 || termPanels.size() == 1)? 0 : 1).enableRemoveButton(termPanels.size() > 1);
        termPanel.focusDefault();
        repaintMainPanel();
    }

    /**
     * Relies on the sole row's remove button being disabled, since with no rows left the get(0)
     * below would fail.
     */
    private void removeRule(TermPanel thisRule) {
        int pos = termPanels.indexOf(thisRule);
        termPanels.remove(pos);
        mainPanel.remove(pos);
        termPanels.get(0).enableRemoveButton(termPanels.size() > 1);
        // Focus goes to the row before the removed one. Example: removing index 2 focuses index 1,
        // and removing index 0 focuses the row that moved into index 0.
        TermPanel nextTermPanelToFocus = termPanels.get(pos == 0 ? 0 : pos - 1);
        nextTermPanelToFocus.focusDefault();
        repaintMainPanel();
    }

    /**
     * Inner, not static, so its buttons can call addRule and removeRule on the enclosing panel.
     * The subclass's components come first through addComponents, then the add and remove buttons
     * close the row.
     */
    abstract class TermPanel extends JPanel {
        JButton btnRemove;
        JButton btnAdd;

        protected TermPanel() {
            setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.insets = new Insets(3, 3, 3, 3);

            // This runs inside the superclass constructor, before subclass field initializers and
            // constructor bodies. Subclasses therefore create their components in addComponents,
            // and those fields must not have initializers, or they would overwrite what was built
            // here.
            addComponents(gbc);

            // The row's position is looked up at click time, not captured now, because rows shift
            // as others are added or removed.
            final TermPanel termPanel = this;
            btnAdd = new AddButton();
            btnAdd.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    int pos = termPanels.indexOf(termPanel);
                    // The new blank row goes directly below the clicked row.
                    addRule(pos + 1);
                }
            });
            btnRemove = new RemoveButton();
            btnRemove.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeRule(termPanel);
                }
            });
            // The buttons take no spare width, and REMAINDER on the remove button ends the grid
            // row.
            gbc.weightx = 0;
            setOpaque(false);
            gbc.fill = GridBagConstraints.BOTH;
            add(btnAdd, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(btnRemove, gbc);
        }

        protected abstract void addComponents(GridBagConstraints constraints);

        public void enableRemoveButton(boolean enabled) {
            btnRemove.setEnabled(enabled);
        }
        public abstract void focusDefault();
    }

    public abstract TermPanel createTermPanel();

    public static class NewListPanel extends ConstraintDefinitionPanel {

        public NewListPanel(NoteDefinitionPanel.TermPanel term) {
            init(term);
            // Each stored value becomes a row in its stored order. A non-null but empty value set
            // adds no rows, unlike the constraint panel, which treats an empty array like null.
            if (term.getValueSet() != null) {
                int i = 0;
                for (String value : term.getValueSet()) {
                    addRule(i, value);
                    i++;
                }
            } else { //they haven't entered any
                addRule(0, "");
            }
        }

        public ListItemTermPanel createTermPanel() {
            return new ListItemTermPanel();
        }

        /**
         * The text is set before insertion, so the row already holds its value when the shared
         * addRule focuses it.
         */
        private void addRule(int pos, String value) {
            ListItemTermPanel termPanel = this.createTermPanel();
            termPanel.setValue(value);

            this.addRule(pos, termPanel);
        }

        /**
         * Returns every row's text in display order, with empty strings and duplicates kept as
         * they are.
         */
        public List<String> getValues(){
            List<String> values = new ArrayList<String>();
            for(TermPanel termPanel : termPanels) {
                values.add(((ListItemTermPanel)termPanel).getValue());
            }
            return values;
        }

        class ListItemTermPanel extends TermPanel {
            JLabel label;
            JTextField textField;

            @Override
            protected void addComponents(GridBagConstraints constraints) {
                constraints.weightx = 1;
                textField = new WatermarkTextField("");
                add(textField, constraints);
            }

            public void setValue(String value){
                textField.setText(value);
            }

            public String getValue(){
                return textField.getText();
            }

            @Override
            public void focusDefault() {
                textField.requestFocus();
            }
        }
    }


    /**
     * revalidate makes the layout account for added or removed children, and repaint redraws the
     * area they leave or take.
     */
    protected void repaintMainPanel() {
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    public static class NewValueConstraintsPanel extends ConstraintDefinitionPanel {
        /**
         * Assigned before init and before any row is built, because createTermPanel reads it to
         * choose the row class.
         */
        protected Class type;

        protected NewValueConstraintsPanel(NoteDefinitionPanel.TermPanel term) {
            this.type = term.getType();
            init(term);

            // Both a null and an empty constraint array lead to a single blank row.
            if (term.getConstraints() != null && term.getConstraints().length != 0){
                int i=0;
                for (Constraint constraint : term.getConstraints()){
                    addRule(i, constraint);
                    i++;
                }
            } else{
                addRule(0);
            }
        }

        /**
         * Date gets a date picker row; every other type gets a text row.
         */
        public ValueConstraintTermPanel createTermPanel() {
            if (type == Date.class) {
                return new DateTermPanel(type);
            }
            return new TextTermPanel(type);
        }

        private void addRule(int pos, Constraint constraint) {
            ValueConstraintTermPanel termPanel = this.createTermPanel();
            termPanel.setConstraint(constraint);
            this.addRule(pos, termPanel);
        }

        /**
         * Rows whose operand counts as empty are skipped, so a blank text row adds nothing. Date
         * rows never count as empty, so each one yields a constraint.
         */
        public List<Constraint> getConstraints() {
            List<Constraint> constraints = new ArrayList<Constraint>();
            for (TermPanel termPanel : termPanels) {
                Constraint constraint = ((ValueConstraintTermPanel)termPanel).createConstraint();
                if (constraint != null) {
                    constraints.add(constraint);
                }
            }
            return constraints;
        }

        abstract class ValueConstraintTermPanel extends TermPanel {
            JComboBox cmbCondition;
            protected Class type;

            protected ValueConstraintTermPanel(Class type){
                this.type = type;
                // cmbCondition already exists here because TermPanel's constructor called
                // addComponents before this body runs. The offered names depend on the field type.
                for(String niceName : Constraint.getNiceNames(type)){
                    cmbCondition.addItem(niceName);
                }
            }

            protected abstract void setConstraint(Constraint c);

            protected Constraint createConstraint(){
                if(operandEmpty()) {
                    return null;
                }
                // The selected display name is mapped back to a Condition with fromName, then
                // combined with the type and the operand.
                return Constraint.createConstraint(type, Condition.fromName((String)cmbCondition.getSelectedItem()), getOperand());

            }

            public abstract Object getOperand();
            
            protected abstract boolean operandEmpty();

            @Override
            protected void addComponents(GridBagConstraints constraints) {
                cmbCondition = new GComboBox();
                // The combo takes no spare width. The weight is restored so the operand component
                // that the subclass adds next stretches.
                double origWeight = constraints.weightx;
                constraints.weightx = 0;
                add(cmbCondition, constraints);
                constraints.weightx = origWeight;
            }

            @Override
            public void focusDefault() {
                cmbCondition.requestFocus();
            }
        }

        class TextTermPanel extends ValueConstraintTermPanel{
            JTextField textField;

            protected TextTermPanel(Class type){
                super(type);
                // Integer and the floating-point types each get a different document from by.
                // String instead swaps documents when the condition changes.
                if (type == Integer.class) {
                    textField.setDocument(by.a());
                } else if (type == Double.class || type == Float.class) {
                    textField.setDocument(by.b());
                } else if (type == String.class) {
                    cmbCondition.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            // The text is read before setDocument, because a new document brings
                            // its own content model; it is written back afterwards. The else
                            // branch keeps whatever document is current.
                            String s = textField.getText();
                            if (cmbCondition.getSelectedItem().equals(Condition.STRING_LENGTH_GREATER_THAN.name) || cmbCondition.getSelectedItem().equals(Condition.STRING_LENGTH_LESS_THAN.name)) {
                                textField.setDocument(by.c());
                                textField.setText(s);
                            } else {
                                textField.setText(s);
                            }
                        }
                    });
                }
            }

            @Override
            protected void addComponents(GridBagConstraints constraints) {
                super.addComponents(constraints);
                // Created here rather than in the constructor, because the TextTermPanel
                // constructor body that uses textField runs only after TermPanel's constructor has
                // called this method.
                textField = new WatermarkTextField("Enter type and value of constraint");
                add(textField, constraints);
            }

            @Override
            protected void setConstraint(Constraint c) {
                cmbCondition.setSelectedItem(c.getCondition().name);
                // The operand is turned into text by string concatenation, whatever its type.
                textField.setText(c.getOperand() + "");
            }

            @Override
            public Object getOperand() {
                return textField.getText();
            }

            @Override
            protected boolean operandEmpty() {
                // Only exactly empty text counts as empty; whitespace alone still produces a
                // constraint.
                return textField.getText().equals("");
            }
        }

        class DateTermPanel extends ValueConstraintTermPanel{
            DateButton dateButton;

            protected DateTermPanel(Class type) {
                super(type);
            }

            protected void addComponents(GridBagConstraints constraints) {
                super.addComponents(constraints);
                dateButton = new DateButton(false);
                // NONE keeps the date button at its preferred size. The old fill is restored so
                // the constraints passed in return unchanged.
                int origFill = constraints.fill;
                constraints.fill = GridBagConstraints.NONE;
                this.add(dateButton, constraints);

                constraints.fill = origFill;
            }

            @Override
            protected void setConstraint(Constraint c) {
                cmbCondition.setSelectedItem(c.getCondition().name);
                dateButton.setDate((Date)c.getOperand());
            }

            @Override
            public Object getOperand() {
                // With no date chosen, an empty string is returned. Since operandEmpty is always
                // false, a constraint is still created with that string as its operand.
                Date date = dateButton.getDate();
                if(date == null) {
                    return "";
                }
                return date;
            }

            @Override
            protected boolean operandEmpty() {
                return false;
            }
        }
    }

    /**
     * Needs at least one row. If the first row is disabled, a new empty list is returned;
     * otherwise the live termPanels list itself is returned, so a caller's changes reach this
     * panel.
     */
    public List getTermPanels(){
        if(!termPanels.get(0).isEnabled()){
            return new ArrayList();
        } else{
            return termPanels;
        }
    }
}
