package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This component takes one or more components, and adds the possibility
 * of switching between them by using a single method or constructor,
 * saving you the effort of doing a whole lot of case statements.
 */
public class SearchInputComponent extends JPanel {
    // Whether this component is used in an 'Add note' dialog.
    private final boolean IS_ADD_NOTE_INPUT_COMPONENT;

    /**
     * Identity marker put at index 0 of the combo's items; getValue compares by reference, so only
     * this instance maps to null. toString gives the text the combo shows.
     */
    public static final Object CHOOSE_VALUE_PLACEHOLDER = new Object(){public String toString(){return "Choose a value...";}};

    // updated when switching between input components to see which is
    // currently being displayed.
    private int currentlySelectedComponent;

    // After the first time they have been added fir this instance, we don't need to
    // recreate the components if the SearchInputComponent is hidden and then
    // re-selected.
    private HashMap allComponents = new HashMap();

    /**
     * The argument integer denotes which component you would like to be added
     * first.
     *
     * @param firstComponent an integer identifying the component to show
     * @param listValues Object[]
     * @param isAddNoteInputComponent boolean
     */
    public SearchInputComponent(int firstComponent, Object[] listValues, boolean isAddNoteInputComponent) {
        currentlySelectedComponent = firstComponent;
        IS_ADD_NOTE_INPUT_COMPONENT = isAddNoteInputComponent;
        initComponents(listValues);
    }

    public SearchInputComponent(int firstComponent, boolean isAddNoteInputComponent) {
        currentlySelectedComponent = firstComponent;
        IS_ADD_NOTE_INPUT_COMPONENT = isAddNoteInputComponent;
        initComponents(null);
    }

    public SearchInputComponent(int firstComponent) {
        currentlySelectedComponent = firstComponent;
        IS_ADD_NOTE_INPUT_COMPONENT = false;
        initComponents(null);
    }

    /**
     * Instantiates all of the Components that you might require and ensures
     * one of them gets displayed.
     */
    private void initComponents(Object[] values) {
        DateButton dateButton = null;

        if (IS_ADD_NOTE_INPUT_COMPONENT) {
            dateButton = new DateButton(null, true);
        } else {
            dateButton = new DateButton(new Date(), false);
        }

        if (Utils.IS_MAC) {
            dateButton.setOpaque(false);
        } else {
            dateButton.setOpaque(true);
        }
        final JPanel dateButtonPanel = new JPanel(new GridBagLayout());

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0,0,0,0);
        // The date button is centered, except in an 'Add note' dialog where it is left aligned.
        if (!IS_ADD_NOTE_INPUT_COMPONENT) {
          gbc.anchor = GridBagConstraints.CENTER;
        } else {
          gbc.anchor = GridBagConstraints.WEST;
        }
        dateButtonPanel.setOpaque(false);

        dateButtonPanel.add(dateButton, gbc);
        // Components are keyed by the decimal string of their code, so every lookup must also use
        // String.valueOf(int), never an Integer key.
        allComponents.put(String.valueOf(1), dateButtonPanel);


        // The text field's document is set before it is stored, so any listener added later by
        // addKeyListener sees the restricted document.
        JTextField textField = new GTextField("");
        textField.setDocument(RestrictedTextFieldDocuments.createValidXmlTextDocument());
        allComponents.put(String.valueOf(2), textField);

        // The text area takes this panel's font; it is stored under 10 further down.
        JTextArea textArea = new GTextArea("");
        textArea.setMargin(new Insets(4,3,0,0));
        textArea.setFont(getFont());
        // The link field has no restricted document, so anything can be typed; getValue does the
        // URL check instead.
        allComponents.put(String.valueOf(11),new GTextField("")); // link
        HistorySearchField searchField = new HistorySearchField("searchHistory", "Enter search text");
        allComponents.put(String.valueOf(13), searchField);
        allComponents.put(String.valueOf(10), textArea);
        allComponents.put(String.valueOf(3), new DateButtonRange());

        JTextField integerTextField = new GTextField("");
        integerTextField.setDocument(RestrictedTextFieldDocuments.createNegativePositiveIntegerDocument());
        allComponents.put(String.valueOf(6), integerTextField);

        JTextField doubleTextField = new GTextField("");
        doubleTextField.setDocument(RestrictedTextFieldDocuments.createNegativePositiveDoubleDocument());
        allComponents.put(String.valueOf(7), doubleTextField);

        JTextField floatTextField = new GTextField("");
        floatTextField.setDocument(RestrictedTextFieldDocuments.createNegativePositiveDoubleDocument());
        allComponents.put(String.valueOf(8), floatTextField);

        if (values != null) {
            // One extra slot for the placeholder, e.g. values {A, B} become {placeholder, A, B},
            // so the combo opens on "Choose a value...".
            final Object[] neededValues = new Object[values.length + 1];
            System.arraycopy(values, 0, neededValues, 1, values.length);
            neededValues[0] = CHOOSE_VALUE_PLACEHOLDER;
            JComboBox comboBox = new GComboBox(neededValues);
            comboBox.setOpaque(false);
            allComponents.put(String.valueOf(9), comboBox);
        } else {
            // With no values the combo is empty, and getValue returns null until items are
            // supplied through selectComponent.
            allComponents.put(String.valueOf(9), new GComboBox());
        }

        allComponents.put(String.valueOf(14), new IntegerRange());
        allComponents.put(String.valueOf(15), new DoubleRange());

        // The starting component must be one of the keys stored above.
        final JComponent startupComponent = (JComponent)allComponents.get(String.valueOf(currentlySelectedComponent));
        setLayout(new BorderLayout());
        add(startupComponent, BorderLayout.CENTER);
        setVisible(true);
        setOpaque(false);
    }

    /**
     * This method selects a component to be displayed (callable from outside
     * this class, since this JComponent takes care of all the hard work).
     *
     * Any component that presumes that the combo box is included must pass
     * an Object[] with its selection values.  Otherwise, it may pass null.
     */
    public void selectComponent(final int componentValue, Object[] values) {
        // Selecting the shown component again is a no-op unless new values are given; passing
        // values always rebuilds the combo.
        if (componentValue == currentlySelectedComponent && values == null) {
            return;
        }

        currentlySelectedComponent = componentValue;

        // If the user is changing the list of values, then we need to change
        // the list.
        if (values != null) {
            // Unlike the constructor, these values get no placeholder prepended, so the first
            // value is preselected and is what getValue returns.
            final JComboBox comboBox = new GComboBox(values);
            comboBox.setOpaque(false);
            // The new combo replaces the old one in the map; the old one and its selection are
            // dropped.
            allComponents.put(String.valueOf(9), comboBox);
        }

        JComponent currentComponent = (JComponent)allComponents.get(String.valueOf(currentlySelectedComponent));
        // Only one child is ever shown: the old one is removed before the new one is added.
        removeAll();
        add(currentComponent, BorderLayout.CENTER);
        repaint();
    }

    public JComponent getCurrentComponent() {
        return (JComponent)allComponents.get(String.valueOf(currentlySelectedComponent));
    }

    public boolean requestFocusInWindow() {
        // The result reflects this panel's own request; the child's request result is ignored.
        final boolean shouldRequest = super.requestFocusInWindow();

        JComponent currentComponent = (JComponent)allComponents.get(String.valueOf(currentlySelectedComponent));

        if (currentComponent == null) {
            return shouldRequest;
        }

        currentComponent.requestFocusInWindow();

        return shouldRequest;
    }

    /**
     * Returns the value in any case.  If a combo box is in place, then the
     * user will know whether it has the default value, since they can see it.
     * The issue arises when the user must make sure that they clear the existing
     * text field of whatever text it happens to have before entering their own.
     *
     * If the combo box is in place, then the default value (i.e. if the user
     * chooses to do nothing) should be null.
     *
     * @return Object[] (or possibly Object) containing the value(s) of the
     *      component(s) displayed.
     */
    public Object getValue() {
        JComponent currentComponent = (JComponent)allComponents.get(String.valueOf(currentlySelectedComponent));

        switch(currentlySelectedComponent) {
            case 2: // text field
                return ((JTextField)currentComponent).getText();
            case 6: // integer text field
                String positiveInt = ((JTextField)currentComponent).getText();
                // Empty text yields null rather than a parse attempt, so "nothing entered" and a
                // number can be told apart.
                if (positiveInt.length() == 0) {
                    return null;
                } else {
                    return new Integer(positiveInt);
                }
            case 7: // double text field
                if (((JTextField)currentComponent).getText().length() == 0) {
                    return null;
                } else {
                    return new Double(((JTextField)currentComponent).getText());
                }
            case 8: // float text field
                if (((JTextField)currentComponent).getText().length() == 0) {
                    return null;
                } else {
                    return new Float(((JTextField)currentComponent).getText());
                }
            case 9: // combo box
                Object selectedValue = ((JComboBox)currentComponent).getSelectedItem();
                if (selectedValue == CHOOSE_VALUE_PLACEHOLDER) {
                    return null;
                }
                return selectedValue;
            case 1: // date button
                // The date button sits inside a centering panel, hence getComponent(0) to reach
                // it.
                return ((DateButton)(JComponent)currentComponent.getComponent(0)).getDate();
            case 3: // date button range
                // Returns an array because only one object can be returned by this method.
                Date start = ((DateButtonRange)currentComponent).getStartDate();
                Date end = ((DateButtonRange)currentComponent).getEndDate();
                return new Date[] {start, end};
            case 10: // multi line
                return ((JTextArea)currentComponent).getText();
            case 11: // link
                String linkText = ((JTextField)currentComponent).getText();
                if (linkText.startsWith("www.")) {
                    linkText = "http://" + linkText;
                }
                try {
                    return new URL(linkText);
                } catch (MalformedURLException e) {
                    Dialogs.showMessageDialog(this, "The Link \""
                        + linkText
                        + "\" is not valid.\n"
                        + "It should look like \"http://www.sample.example\".");
                    // On a malformed link the raw String is returned instead of a URL, so callers
                    // get either type for this component.
                    return linkText;
                }
            case 13: // search field
                return ((HistorySearchField)currentComponent).getText();
            case 14: // integer range
                // Returns an array because only one object can be returned by
                // this method.
                return new Integer[] {((IntegerRange)currentComponent).getLowerInt(), ((IntegerRange)currentComponent).getUpperInt()};
            case 15: // double range
                return new Double[] {((DoubleRange)currentComponent).getLowerDouble(), ((DoubleRange)currentComponent).getUpperDouble()};
            default:
                Logs.info("Could not find Component");
                return null;
        }
    }

    /**
     * This method makes sure that all possible text field components which can
     * be selected carry the listener argument.
     */
    public void addKeyListener(KeyListener kl) {
        // Only components that are JTextField instances get the listener; the text area, combo and
        // range panels do not, and neither does this panel itself.
        Iterator itAllComponents = allComponents.values().iterator();
        while (itAllComponents.hasNext()) {
            JComponent current = (JComponent)itAllComponents.next();
            if (current instanceof JTextField) {
                current.addKeyListener(kl);
            }
        }

    }

    /**
     * This method is the opposite of getValue(), it sets the value of the
     * components.
     *
     * @param values Object[]
     */
    public void setValue(Object[] values) {
        JComponent currentComponent = (JComponent)allComponents.get(String.valueOf(currentlySelectedComponent));

        try {
            // The cases fall through; a failing cast ends the chain.
            setvalues:
                {
                    switch(currentlySelectedComponent) {
                    case 1: // date button
                        ((DateButton)(JComponent)currentComponent.getComponent(0)).setDate((Date)values[0]);
                    case 3: // date button range
                        ((DateButtonRange)currentComponent).setStartDate((Date)values[0]);
                        ((DateButtonRange)currentComponent).setEndDate((Date)values[1]);
                    case 10: // multi line
                        ((JTextArea)currentComponent).setText((String)values[0]);
                    case 2: // text field
                        ((JTextField)currentComponent).setText((String)values[0]);
                    case 11: // link
                        ((JTextField)currentComponent).setText((String)values[0]);
                    case 6: // integer text field
                        ((JTextField)currentComponent).setText((((Integer)values[0]).toString()));
                    case 7: // double text field
                        ((JTextField)currentComponent).setText((((Double)values[0]).toString()));
                    case 8: // float text field
                        ((JTextField)currentComponent).setText((((Float)values[0]).toString()));
                    case 9: // combo box
                        ((JComboBox)currentComponent).setSelectedItem(values[0]);
                    case 13: // search field
                        ((HistorySearchField)currentComponent).setText((String)values[0]);
                    case 14: // integer range
                        ((IntegerRange)currentComponent).setLowerInt((Integer)values[0]);
                        ((IntegerRange)currentComponent).setUpperInt((Integer)values[1]);
                    case 15: // double range
                        ((DoubleRange)currentComponent).setLowerDouble((Double)values[0]);
                        ((DoubleRange)currentComponent).setUpperDouble((Double)values[1]);
                    default:
                        break setvalues;
                    }
                }
            Logs.info("Could not find Component");
        } catch (ClassCastException cce) {
            // Could not set the value.
        }
    }

    /**
     * Two date buttons side by side with "and" between them, for picking a start and end date.
     */
    private static class DateButtonRange extends JPanel {
        private DateButton startDate;
        private DateButton endDate;

        DateButtonRange() {
            this.setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.insets = new Insets(0,2,0,2);

            startDate = new DateButton(false);
            endDate = new DateButton(false);
            if (Utils.IS_MAC) {
                startDate.setOpaque(false);
                endDate.setOpaque(false);
            } else {
                endDate.setOpaque(true);
                startDate.setOpaque(true);
            }

            this.add(startDate, gbc);
            // The "and" label gets no extra width; spare space goes to the two buttons.
            gbc.weightx = 0;
            this.add(new JLabel("and"), gbc);
            gbc.weightx = 1;
            this.add(endDate, gbc);
            setOpaque(false);
        }

        public Date getStartDate() {
            return startDate.getDate();
        }

        public Date getEndDate() {
            return endDate.getDate();
        }

        public void setStartDate(final Date startDate) {
            this.startDate.setDate(startDate);
        }

        public void setEndDate(final Date endDate) {
            this.endDate.setDate(endDate);
        }
    }

    /**
     * An IntegerRange consists of two integer fields, upper & lower,
     * within which the user can search.
     */
    private static class IntegerRange extends JPanel {
        private JTextField lower;
        private JTextField upper;

        /**
         * Two integer-only fields with "and" between them; the label has zero weight so the fields
         * share spare width.
         */
        IntegerRange() {
            this.setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.insets = new Insets(0,2,0,2);

            lower = new GTextField();
            lower.setDocument(RestrictedTextFieldDocuments.createNegativePositiveIntegerDocument());
            upper = new GTextField();
            upper.setDocument(RestrictedTextFieldDocuments.createNegativePositiveIntegerDocument());

            this.add(lower, gbc);
            gbc.weightx = 0;
            this.add(new JLabel("and"), gbc);
            gbc.weightx = 1;
            this.add(upper, gbc);
            setOpaque(false);
        }

        public Integer getLowerInt() {
            // An empty field means no bound and yields null.
            if (lower.getText().equals("")) {
                return null;
            } else {
                return new Integer(lower.getText());
            }
        }

        public Integer getUpperInt() {
            if (upper.getText().equals("")) {
                return null;
            } else {
                return new Integer(upper.getText());
            }
        }

        public void setLowerInt(final Integer lower) {
            this.lower.setText(lower.toString());
        }

        public void setUpperInt(final Integer upper) {
            this.upper.setText(upper.toString());
        }
    }

    /**
     * A DoubleRange consists of two text fields, within which the user can
     * search.
     */
    private static class DoubleRange extends JPanel {
        private JTextField lower;
        private JTextField upper;

        /**
         * Same layout as IntegerRange, but both fields accept decimals.
         */
        DoubleRange() {
            this.setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.insets = new Insets(0,2,0,2);

            lower = new GTextField();
            lower.setDocument(RestrictedTextFieldDocuments.createNegativePositiveDoubleDocument());
            upper = new GTextField();
            upper.setDocument(RestrictedTextFieldDocuments.createNegativePositiveDoubleDocument());

            this.add(lower, gbc);
            gbc.weightx = 0;
            this.add(new JLabel("and"), gbc);
            gbc.weightx = 1;
            this.add(upper, gbc);
            setOpaque(false);
        }

        public Double getLowerDouble() {
            // An empty field means no bound and yields null.
            if (lower.getText().equals("")) {
                return null;
            } else {
                return new Double(lower.getText());
            }
        }

        public Double getUpperDouble() {
            if (upper.getText().equals("")) {
                return null;
            } else {
                return new Double(upper.getText());
            }
        }

        public void setLowerDouble(final Double lower) {
            this.lower.setText(lower.toString());
        }

        public void setUpperDouble(final Double upper) {
            this.upper.setText(upper.toString());
        }
    }
}
