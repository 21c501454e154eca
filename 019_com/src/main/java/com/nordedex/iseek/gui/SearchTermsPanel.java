/*
 * Builds and edits a stack of search rows, each row picking a field, a condition and a value, from
 * a DatabaseService's search fields, optionally pre-filled from an AdvancedSearchQueryTerm or a
 * CompoundSearchQuery of them. The outer panel keeps three parallel orders in step (its child
 * components, termPanels and terms), so one index finds a row's panel and its term. Each TermPanel
 * fills its combo boxes from the service and rebuilds them when the service's fields or the
 * preferences change. Changing the field resets the conditions, and changing the condition swaps
 * the value input to suit the field's value type. The add and remove buttons find their row
 * through their parent component and call addRule or removeRule, which keep the layout height and
 * the remove button's enabled state current.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AddButton;
import com.nordedex.components.RemoveButton;
import com.nordedex.components.SearchInputComponent;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A panel to display search Query terms. Can be constructed with an optional Query that will be used to initialize the
 * rows.
 *
 */
public class SearchTermsPanel extends JPanel {
    /**
     * Held so that rows created later get the same listener; it starts null, and Swing's
     * addKeyListener ignores a null listener, so rows built before any listener is set get
     * nothing.
     */
    private KeyListener keyListener = null;

    /**
     * Replaces, rather than adds to, the listener given to future rows, and attaches it to each
     * row's input now; super is not called, so the panel itself does not receive key events.
     */
    @Override
    public void addKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
        for(Term t : terms) {
            ((DefaultTerm)t).inputComponent.addKeyListener(keyListener);
        }

    }

    /**
     * Constructs a panel to show/edit search terms.
     *
     * @param searchable The searchable object that will be used to get the fields from
     * @param query An optional query to initialize the panel with. Can be null.
     */
    public SearchTermsPanel(DatabaseService searchable, Query query) {
        this.searchable = searchable;


        // Field initializers, including removeAction and the lists declared further down, run
        // before this body, so addRule can use them here.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        setOpaque(false);

        if(query != null) {
            if(query instanceof AdvancedSearchQueryTerm) {

                // A single term becomes the only row.
                addRule(null, (AdvancedSearchQueryTerm) query);

            } else if(query instanceof CompoundSearchQuery) {
                CompoundSearchQuery csq = (CompoundSearchQuery) query;
                Term last = null;
                // Each child must be an AdvancedSearchQueryTerm, otherwise construction stops with
                // an IllegalArgumentException.
                for(Query child : csq.getChildren()) {
                    if(child instanceof AdvancedSearchQueryTerm) {
                        addRule(last, (AdvancedSearchQueryTerm) child);
                    } else {
                        throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a CompoundQuery containing AdvancedTermQuerys");
                    }
                }
            } else {
                throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a Compound or AdvancedTerm query");
            }
        } else {
            // With no query, one empty row is shown, so the panel always holds at least one row.
            addRule(null, null);
        }

        setOpaque(true);
        setBackground(Color.white);
    }

    /**
     * Notified when a term is added after an existing term or when a term is removed.
     */
    public SimpleListenerManager termCountListeners = new SimpleListenerManager();

    /**
     * Read-only live view, so callers see later row additions and removals but cannot change the
     * list.
     */
    public List<Term> getTerms() {
        return Collections.unmodifiableList(terms);
    }

    /**
     * Sets the preferred height of this panel to fit all term rows
     */
    private void calculateHeight() {
        // Adds each row's preferred height plus 6 for spacing; three rows of 24 give 3 * (24 + 6)
        // = 90, and the width from getPreferredSize is kept.
        int h = 0;
        for(Component c : getComponents()) {
            if(c instanceof TermPanel) {
                h += ((TermPanel)c).getPreferredSize().height + 6;
            }
        }
        Dimension d = getPreferredSize();
        d.height = h;
        setPreferredSize(d);
        updateUI();
    }

    /**
     * Inserts the new row just after precedingTerm, or at the top when it is null, at the same
     * index in the component list, termPanels and terms so they stay aligned for removeRule.
     */
    private void addRule(Term precedingTerm, AdvancedSearchQueryTerm query) {
        DefaultTerm t = new DefaultTerm();
        TermPanel p = new TermPanel(t, query);
        t.inputComponent.addKeyListener(keyListener);
        if(precedingTerm != null) {
            int index = terms.indexOf(precedingTerm);
            add(p, index+1);
            termPanels.add(index+1, p);
            terms.add(index+1, t);
            // Listeners fire only for rows added after an existing row, not for the top inserts
            // made while building from a query.
            termCountListeners.fire();
        }  else {
            add(p, 0);
            termPanels.add(0, p);
            terms.add(0, t);
        }

        // Disabling removal at one row keeps terms non-empty, which setFirstValue relies on.
        removeAction.setEnabled(terms.size() > 1);

        calculateHeight();
        this.validate();
        this.repaint();
    }

    private void removeRule(Term t) {
        // The row's index in terms is also its component index in this panel, so remove(index)
        // drops the matching TermPanel.
        int index = terms.indexOf(t);
        remove(index);
        // Unregisters the row's preference listener before the panel is dropped from termPanels.
        termPanels.get(index).removeListener();
        termPanels.remove(index);
        terms.remove(index);

        removeAction.setEnabled(terms.size() > 1);

        calculateHeight();
        this.validate();
        this.repaint();
        termCountListeners.fire();
    }

    /**
     * Fills the input of the top row; terms always has at least one entry.
     */
    public void setFirstValue(Object[] values) {
        terms.get(0).getInputComponent().setValue(values);
    }

    /**
     * Shows a Condition by its name in the combo box, and equality by the wrapped condition lets
     * setSelectedItem find a matching entry.
     */
    private static class ConditionWrap {
        public final Condition condition;

        public ConditionWrap(Condition condition)
        {
            this.condition = condition;
        }

        @Override
        public boolean equals(Object other) {
            if(!(other instanceof ConditionWrap)) return false;
            return condition.equals(((ConditionWrap)other).condition);
        }

        @Override
        public String toString()
        {
            return condition.name;
        }
    }

    /**
     * Wraps each condition in the given order, giving a model-ready Object array.
     */
    private Object[] wrapConditions(Condition[] conditions) {
        ArrayList<ConditionWrap> wrapped = new ArrayList<ConditionWrap>();
        for(Condition condition : conditions) {
            wrapped.add(new ConditionWrap(condition));
        }
        return wrapped.toArray();
    }

    /**
     * Wraps a QueryField for display in a GComboBox, showing the field name and, when it differs from the name,
     * the field description.
     */
    public static class QueryFieldWrap implements GComboBox.DescriptionProvider {
        public final QueryField queryField;
        public QueryFieldWrap(QueryField queryField) {
            this.queryField = queryField;
        }

        public String getFieldName() {
            return queryField.field.getName();
        }

        /**
         * Two wraps match when both field name and description are equal; the conditions are
         * ignored, so a wrap built with an empty condition array still finds the full entry in the
         * field box.
         */
        @Override
        public boolean equals(Object other)
        {
            if(!(other instanceof QueryFieldWrap)) return false;
            return ((QueryFieldWrap)other).getFieldName().equals(getFieldName()) &&
                    ((QueryFieldWrap)other).queryField.field.getDescription().equals(queryField.field.getDescription());
        }

        /**
         * An empty string when the description just repeats the name, so the combo box does not
         * show it twice.
         */
        public String getDescription() {
            String name = queryField.field.getName();
            return  queryField.field.getDescription().equals(name) ? "" : queryField.field.getDescription();
        }

        @Override
        public String toString()
        {
            return queryField.field.getName();
        }
    }


    /**
     * The field and condition boxes and the input are set by TermPanel's constructor; the getters
     * assume they exist and that each box has a selected item.
     */
    static class DefaultTerm implements Term {
        JComboBox fieldBox;
        private JComboBox conditionBox;
        SearchInputComponent inputComponent;

        public QueryField getField() {
            return ((QueryFieldWrap) fieldBox.getSelectedItem()).queryField;
        }

        public Condition getCondition() {
            return ((ConditionWrap) conditionBox.getSelectedItem()).condition;
        }

        /**
         * Converts string input to the field's numeric type; for Integer, "42" becomes 42, and
         * "4x" throws NumberFormatException, a subclass of IllegalArgumentException.
         */
        public Object getValue() throws IllegalArgumentException {
            Object value = inputComponent.getValue();
            Class neededType = getField().field.getValueType();
            // String is final, so the check passes for any needed type other than String; other
            // needed types, and non-string values, fall through unchanged.
            if(value instanceof String && !value.getClass().isAssignableFrom(neededType)) {
                if(neededType == Integer.class) {
                    return Integer.parseInt((String)value);
                } else if(neededType == IntegerDisplayedAsBytes.class) {
                    return new IntegerDisplayedAsBytes(Integer.parseInt((String)value));
                } else if(neededType == Double.class) {
                    return Double.parseDouble((String)value);
                } else if(neededType == Float.class) {
                    return Float.parseFloat((String)value);
                }
            }

            return value;
        }

        public SearchInputComponent getInputComponent() {
            return inputComponent;
        }
    }

    /**
     * Sorts wrapped fields so an entry whose code is "all" (in any case) comes first, then the
     * rest by name ignoring case, so "apple" precedes "Banana".
     */
    private QueryFieldWrap[] orderFields(QueryField[] qFields) {
        QueryFieldWrap[] wrapped = new QueryFieldWrap[qFields.length];
        for(int i = 0; i < qFields.length; i++) {
            wrapped[i] = new QueryFieldWrap(qFields[i]);
        }
        Arrays.sort(wrapped, new Comparator<QueryFieldWrap>() {
            public int compare(QueryFieldWrap field, QueryFieldWrap field1) {
                if(field.queryField.field.getCode().equalsIgnoreCase("all")) {
                    return -1;
                } else if (field1.queryField.field.getCode().equalsIgnoreCase("all")) {
                    return 1;
                }
                return field.queryField.field.getName().compareToIgnoreCase(field1.queryField.field.getName());
            }
        });

        return wrapped;
    }

    /**
     * One row of the panel; it registers itself with the DatabaseService and with
     * PreferencesDialog so its field list follows outside changes.
     */
    class TermPanel extends JPanel {
        DatabaseServiceListener fieldsListener;
        SimpleListener prefListener;
        private QueryFieldWrap[] searchFields;
        private final DefaultTerm term;

        /**
         * Rebuilds the field box from the service's current fields, falling back to one ALL field
         * with only CONTAINS when there are none, then selects again the field whose name matches
         * the old choice.
         */
        private Runnable fieldsChanged = new Runnable(){
            public void run() {
                // A change may arrive before the constructor has built the field box; then there
                // is nothing to rebuild.
                if(term == null || term.fieldBox == null) {
                    return;
                }
                QueryFieldWrap selected = (QueryFieldWrap)term.fieldBox.getSelectedItem();
                String selectedFieldName = selected == null ? "" : selected.queryField.field.getName();

                QueryField[] queryFields = searchable.getSearchFields();
                if(queryFields != null && queryFields.length != 0) {
                    searchFields = SearchTermsPanel.this.orderFields(queryFields);
                } else {
                    searchFields = SearchTermsPanel.this.orderFields(new QueryField[]{new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS})});
                }

                term.fieldBox.setModel(new DefaultComboBoxModel(searchFields));

                //see if the selected field is selected again
                for(QueryFieldWrap field : searchFields) {

                    // The loop does not stop at a match, so if several fields share the name, the
                    // last one stays selected.
                    if(selectedFieldName.equals(field.queryField.field.getName())) {
                        term.fieldBox.setSelectedItem(field);
                    }
                }
            }
        };

        TermPanel(final DefaultTerm term, AdvancedSearchQueryTerm initialValue) {
            this.term = term;
            this.fieldsListener = new DatabaseServiceListener(){
                @Override
                public void fieldsChanged() {
                    // Hands the rebuild to CallSoon instead of running it inline.
                    CallSoon.add(fieldsChanged, 100L, true);
                }
            };

            // A preference change takes the same path as a change of the service's fields.
            prefListener = new SimpleListener() {
                public void objectChanged() {
                    fieldsListener.fieldsChanged();
                }
            };

            PreferencesDialog.addPreferencesChangeListener(prefListener);

            setLayout(new GridBagLayout());

            setOpaque(false);

            QueryField[] queryFields = searchable.getSearchFields();
            // A null field list is treated as empty so orderFields can wrap it.
            queryFields = queryFields == null ? new QueryField[0] : queryFields;
            searchFields = SearchTermsPanel.this.orderFields(queryFields);
            searchable.addDatabaseServiceListener(fieldsListener);
            if(searchFields == null || searchFields.length == 0) {
                searchFields = SearchTermsPanel.this.orderFields(new QueryField[]{new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS})});
            }
            term.fieldBox = new GComboBox(searchFields);
            term.fieldBox.setMaximumRowCount(25);
            term.fieldBox.setOpaque(false);
            term.fieldBox.setPrototypeDisplayValue("A very long field name...");
            // The condition box starts with the conditions of whichever field the new field box
            // has selected.
            term.conditionBox = new GComboBox(wrapConditions(term.getField().conditions));
            term.conditionBox.setOpaque(false);
            term.conditionBox.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent event) {
                    QueryField field = term.getField();
                    setInputComponent(field, term, term.conditionBox.getSelectedIndex());
                    revalidate();
                }
            });

            // A new field brings its own conditions, so the condition model is replaced before the
            // input is chosen from the new selected condition index.
            term.fieldBox.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent event) {
                    QueryField field = term.getField();
                    Condition[] conditions = field.conditions;
                    term.conditionBox.setModel(new DefaultComboBoxModel(wrapConditions(conditions)));
                    setInputComponent(field, term, term.conditionBox.getSelectedIndex());
                    revalidate();
                }
            });

            // Created before the initial value is applied, because selecting it fires the
            // listeners above, which set this component's type.
            term.inputComponent = new SearchInputComponent(13);

            // Matching goes through the wraps' equals, so the query's field is found by name and
            // description and its condition by Condition equality; if no entry matches, the
            // current selection stays.
            if(initialValue != null) {
                QueryFieldWrap v = new QueryFieldWrap(new QueryField(initialValue.getField(), new Condition[0]));
                setSelectedItem(term.fieldBox, v);
                ConditionWrap c = new ConditionWrap(initialValue.getCondition());
                setSelectedItem(term.conditionBox, c);
                term.inputComponent.setValue(initialValue.getValues());
            }

            // Minimum size equals preferred size so GridBagLayout does not shrink these below
            // their natural width when space is short.
            term.fieldBox.setMinimumSize(term.fieldBox.getPreferredSize());
            term.conditionBox.setMinimumSize(term.conditionBox.getPreferredSize());
            term.inputComponent.getSelectedComponent().setMinimumSize(term.inputComponent.getSelectedComponent().getPreferredSize());

            JButton addButton = new AddButton(addAction);
            addButton.putClientProperty("JButton.buttonType", "toolbar");
            addButton.setToolTipText("Add search condition");
            addButton.setEnabled(true);

            JButton removeButton = new RemoveButton(removeAction);
            removeButton.putClientProperty("JButton.buttonType", "toolbar");
            removeButton.setToolTipText("Remove search condition");

            // The field and condition boxes keep natural width, stretching horizontally only on
            // Mac, while the input takes all extra width and the buttons stay fixed.
            GridBagConstraints fillConstraints = new GridBagConstraints();
            fillConstraints.fill = GridBagConstraints.NONE;
            if(SystemUtilities.isMac()) {
                fillConstraints.fill = GridBagConstraints.HORIZONTAL;
            }
            fillConstraints.weightx = 0;
            fillConstraints.weighty = 0;
            fillConstraints.anchor = GridBagConstraints.CENTER;
            fillConstraints.gridx = GridBagConstraints.RELATIVE;
            fillConstraints.insets = new Insets(0,3,0,3);

            add(term.fieldBox, fillConstraints);
            add(term.conditionBox, fillConstraints);

            fillConstraints.weightx = 1;
            fillConstraints.fill = GridBagConstraints.BOTH;

            add(term.inputComponent, fillConstraints);

            fillConstraints.fill = GridBagConstraints.NONE;
            fillConstraints.weightx = 0;

            add(addButton, fillConstraints);
            add(removeButton, fillConstraints);
        }

        /**
         * Linear search using v's equals; with no match the box is left unchanged.
         */
        private void setSelectedItem(JComboBox box, Object v) {
            for(int i = 0; i < box.getItemCount(); i++) {
                if(v.equals(box.getItemAt(i))) {
                    box.setSelectedIndex(i);
                    return;
                }
            }
        }

        /**
         * Only the preference listener is removed here; removeRule calls this before dropping the
         * row.
         */
        public void removeListener() {
            PreferencesDialog.removePreferencesChangeListener(prefListener);
        }

        /**
         * Chooses the input component type from the field's value type and whether the selected condition takes two arguments.
         */
        private void setInputComponent(QueryField field, DefaultTerm term, int selectedCondition) {
            // The condition index must be valid for field.conditions, which holds when the
            // condition box model was built from those same conditions.
            boolean isRange = field.conditions[selectedCondition].numberOfArgs() == 2;
            // Date is tested before the enumerated check, so a Date field gets a date input even
            // if it is enumerated; types not named below take the final branch.
            if(field.field.getValueType() == Date.class) {
                if(isRange) {
                    term.inputComponent.setSelectedComponent(3, null);
                } else {
                    term.inputComponent.setSelectedComponent(1, null);
                }
            } else if(field.field.isEnumeratedField()) {
                // Only the enumerated case passes data to the input, namely the field's
                // enumeration values.
                term.inputComponent.setSelectedComponent(9, field.field.getEnumerationValues());
            } else if(field.field.getValueType() == Integer.class) {
                if(isRange) {
                    term.inputComponent.setSelectedComponent(14, null);
                } else {
                    term.inputComponent.setSelectedComponent(6, null);
                }
            } else if(field.field.getValueType() == Double.class) {
                if(isRange) {
                    term.inputComponent.setSelectedComponent(15, null);
                } else {
                    term.inputComponent.setSelectedComponent(7, null);
                }
            } else if(field.field.getValueType() == String.class) {
                term.inputComponent.setSelectedComponent(13, null);
            } else {
                term.inputComponent.setSelectedComponent(2, null);
            }
        }

        /**
         * Lets the add and remove actions map a clicked button back to its row's term.
         */
        public Term getTerm() {
            return term;
        }
    }


    private AbstractAction removeAction = new AbstractAction("-") {
        public void actionPerformed(ActionEvent event) {
            // Each button's parent is its TermPanel, so the clicked button leads to the row to
            // remove.
            TermPanel panel = (TermPanel) ((JComponent)event.getSource()).getParent();
            removeRule(panel.getTerm());
        }
    };

    private AbstractAction addAction = new AbstractAction("+") {
        public void actionPerformed(ActionEvent event) {
            TermPanel panel = (TermPanel)((JComponent)event.getSource()).getParent();
            // The new empty row goes directly below the row whose button was pressed.
            addRule(panel.getTerm(), null);
        }
    };
    private DatabaseService searchable;
    /**
     * Kept index-aligned with termPanels and with this panel's child components by addRule and
     * removeRule.
     */
    private ArrayList<Term> terms = new ArrayList<Term>();
    private ArrayList<TermPanel> termPanels = new ArrayList<TermPanel>();


    /**
     * Read access to one row's chosen field, condition, converted value and input component.
     */
    public static interface Term {
        QueryField getField();

        Condition getCondition();

        Object getValue();

        SearchInputComponent getInputComponent();
    }
}
