/*
 * Builds an editable list of search rows from a database service's search fields, one row per
 * term, stacked vertically. Each row is a TermPanel that fills a TermControls with a field box, a
 * condition box and an input component, and the shared add and remove actions insert a blank row
 * below the clicked row or delete it. The outer panel keeps three records of the rows in the same
 * order: its child components, termPanels and terms. addRule and removeRule update all three
 * together by index. Callers read the rows through getTerms, and field or preference changes
 * rebuild each row's field list after a 100 ms delay.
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
import com.nordedex.iseek.standard.preferences.PreferenceListeners;
import com.nordedex.utilities.DelayedRunner;
import com.nordedex.utilities.LongDisplayedAsBytes;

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
 * List of Search Terms.
 * @see com.nordedex.iseek.gui.SearchTermsPanel.SearchTerm
 */
public class SearchTermsPanel extends JPanel {
    /**
     * Last listener passed to addKeyListener; addRule attaches it to each new row's input
     * component, so rows added later get it too.
     */
    private KeyListener keyListener = null;

       /**
        * Seeds the rows from an existing query: a single term becomes one row, each child of a
        * compound query becomes a row, and a null query gives one blank row. Any other query type,
        * or a compound child that is not an AdvancedSearchQueryTerm, throws
        * IllegalArgumentException. The fields addRule uses are set by their initialisers before
        * this body runs, so calling it here works.
        */
       public SearchTermsPanel(DatabaseService searchable, Query query) {
        // Must be set before any addRule call, since each TermPanel constructor reads its search
        // fields from this service.
        this.searchable = searchable;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setOpaque(false);

        if (query != null) {
            if (query instanceof AdvancedSearchQueryTerm) {
                addRule(null, (AdvancedSearchQueryTerm) query);
            } else if (query instanceof CompoundSearchQuery) {
                CompoundSearchQuery compoundSearchQuery = (CompoundSearchQuery) query;
                SearchTerm lastTerm = null;
                for (Query subQuery : compoundSearchQuery.getChildren()) {
                    if (subQuery instanceof AdvancedSearchQueryTerm) {
                        addRule(lastTerm, (AdvancedSearchQueryTerm) subQuery);
                    } else {
                        throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a CompoundQuery containing AdvancedTermQuerys");
                    }
                }
            } else {
                throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a Compound or AdvancedTerm query");
            }

        } else {
            addRule(null, null);
        }

        // Ends opaque with a white background; each row panel is transparent, so the white shows
        // behind every row.
        setOpaque(true);
        setBackground(Color.white);
    }

    /**
     * Does not register on the panel itself. It stores the listener and adds it to the input
     * component of each existing row. A later call replaces the stored listener for new rows,
     * while existing rows keep the earlier one as well.
     */
    @Override
    public void addKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
        for (SearchTerm term : this.terms) {
            ((TermControls)term).inputComponent.addKeyListener(keyListener);
        }
    }



    /**
     * Read view of one row's chosen field, condition and typed value; TermControls is the
     * implementation used here.
     */
    public interface SearchTerm {
        public QueryField getField();

        public Condition getCondition();

        public Object getValue();

        public SearchInputComponent getInputComponent();
    }

    /**
     * Fired after a row is inserted below an existing row and after any removal; rows inserted at
     * the top, as the constructor does, do not fire it.
     */
    public SimpleListenerManager termCountListeners = new SimpleListenerManager();

    /**
     * Unmodifiable view over the live list, so later adds and removes show through it while
     * callers cannot change it.
     */
    public List<SearchTerm> getTerms() {
        return Collections.unmodifiableList(terms);
    }

    /**
     * Sets the preferred height to the sum of each row's preferred height plus 6 pixels, keeping
     * the current preferred width. For example, three rows of 24 pixels give 3 × (24 + 6) = 90.
     * Only TermPanel children count.
     */
    private void calculateHeight() {
        int tmpPrefHeight = 0;
        for (Component c : getComponents()) {
            if (c instanceof TermPanel) {
                tmpPrefHeight += ((TermPanel) c).getPreferredSize().height + 6;
            }
        }

        Dimension prefSize = getPreferredSize();
        prefSize.height = tmpPrefHeight;
        setPreferredSize(prefSize);
        updateUI();
    }

    /**
     * Creates a row, optionally filled from term, and inserts it directly below
     * previousTermControls, or at the top when that is null. The container index matches the list
     * index because this panel holds only row panels.
     */
    private void addRule(SearchTerm previousTermControls, AdvancedSearchQueryTerm term) {
        TermControls controls = new TermControls();
        TermPanel panel = new TermPanel(controls, term);
        controls.inputComponent.addKeyListener(keyListener);
        if (previousTermControls != null) {
            int containerIndex = terms.indexOf(previousTermControls);
            add(panel, containerIndex + 1);
            termPanels.add(containerIndex + 1, panel);
            terms.add(containerIndex + 1, controls);
            termCountListeners.fire();
        } else {
            add(panel, 0);
            termPanels.add(0, panel);
            terms.add(0, controls);
        }
        // removeAction is one instance shared by every row's remove button, so this enables or
        // disables all of them at once, and a lone remaining row cannot be removed.
        removeAction.setEnabled(terms.size() > 1);
        calculateHeight();
        validate();
        repaint();
    }

    /**
     * Removes the row at the same index from the container and both lists, and unregisters its
     * preference listener so the dropped row stops reacting to preference changes.
     */
    private void removeRule(SearchTerm termControls) {
        int container = terms.indexOf(termControls);
        remove(container);
        termPanels.get(container).removeListener();
        termPanels.remove(container);
        terms.remove(container);
        removeAction.setEnabled(terms.size() > 1);
        calculateHeight();
        validate();
        repaint();
        termCountListeners.fire();
    }

    /**
     * Requires at least one row, or terms.get(0) throws IndexOutOfBoundsException; a compound
     * query with no children leaves the panel with none.
     */
    public void setFirstValue(Object[] value) {
        terms.get(0).getInputComponent().setValue(value);
    }

    /**
     * Wraps a Condition for the condition box: the box shows toString, the condition's name.
     * equals compares the wrapped conditions, so a newly made item can find the matching entry
     * when a query is restored.
     */
    private static class ConditionItem {
        public final Condition condition;

        public ConditionItem(Condition condition) {
            this.condition = condition;
        }

        public boolean equals(Object object) {
            if (!(object instanceof ConditionItem)) {
                return false;
            }

            return condition.equals(((ConditionItem)object).condition);
        }

        public String toString() {
            return condition.name;
        }
    }

    /**
     * Returns Object[] because the combo box constructor and DefaultComboBoxModel take that. The
     * order follows the given condition array.
     */
    private Object[] wrapConditions(Condition[] conditions) {
        ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
        for (Condition condition : conditions) {
            items.add(new ConditionItem(condition));
        }
        return items.toArray();
    }

    public static class QueryFieldItem implements GComboBox.DescriptionProvider{
        public final QueryField field;

        public QueryFieldItem(QueryField field) {
            this.field = field;
        }

        public String getFieldName() {
            return field.field.getName();
        }

        public boolean equals(Object object) {
            if (!(object instanceof QueryFieldItem)) {
                return false;
            }
            QueryFieldItem item = (QueryFieldItem)object;
            // Two items match when both the field name and the description are equal, so the
            // restore path can find a field with an item built from an empty condition array.
            return item.getFieldName().equals(getFieldName()) && item.field.field.getDescription().equals(field.field.getDescription());
        }

        /**
         * Returns an empty string when the description only repeats the name, otherwise the
         * description.
         */
        public String getDescription(){
            String name = field.field.getName();
            if(field.field.getDescription().equals(name)) return "";
            return field.field.getDescription();
        }

        public String toString() {
            return field.field.getName();
        }
    }

    /**
     * Widgets of one row; TermPanel fills all three, and the getters read the live selection on
     * each call.
     */
    static class TermControls implements SearchTerm {
        JComboBox fieldBox;
        private JComboBox conditionBox;
        SearchInputComponent inputComponent;

        /**
         * Throws NullPointerException if the field box has no selection.
         */
        public QueryField getField() {
            //todo: should we tell the user if this is null?
            return ((QueryFieldItem)fieldBox.getSelectedItem()).field;
        }

        public Condition getCondition() {
            //todo: should we tell the user if this is null?
            return ((ConditionItem)conditionBox.getSelectedItem()).condition;
        }

        /**
         * Converts typed text to the field's numeric value type. The test passes only for String
         * values whose field type is not String, since String is final. For an Integer field,
         * input "42" becomes Integer 42, and a LongDisplayedAsBytes field wraps the parsed long.
         * Bad text throws NumberFormatException, a subclass of IllegalArgumentException.
         * Non-string values and other types are returned unchanged.
         */
        public Object getValue() throws IllegalArgumentException {
            Object value = inputComponent.getValue();

            //convert value to object that matches field type
            Class valueType = getField().field.getValueType();
            if ((value instanceof String) && !(value.getClass().isAssignableFrom(valueType))) {
                if (valueType == Integer.class) {
                    return Integer.parseInt((String)value);
                }
                if (valueType == LongDisplayedAsBytes.class) {
                    return new LongDisplayedAsBytes(Long.parseLong((String)value));
                }
                if (valueType == Double.class) {
                    return Double.parseDouble((String)value);
                }
                if (valueType == Float.class) {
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
     * Wraps the fields and sorts them by name ignoring case, with any field whose code is "all"
     * first. For example, names Name, All Fields (code all) and description come out as All
     * Fields, description, Name.
     */
    private QueryFieldItem[] orderFields(QueryField[] incomingFields) {
        QueryFieldItem[] incomingFieldsArray = new QueryFieldItem[incomingFields.length];

        for (int i = 0; i < incomingFields.length; i++) {
            incomingFieldsArray[i] = new QueryFieldItem(incomingFields[i]);
        }

		Arrays.sort(incomingFieldsArray, new Comparator<QueryFieldItem>() {
			public int compare(QueryFieldItem left, QueryFieldItem right) {
				// sneaky hack to keep the "All Fields" option at the top. It
				// would be nicer if there were a more generic way to keep the
				// option at the top.
				if (left.field.field.getCode().equalsIgnoreCase("all")) {
					return -1;
				}
				if (right.field.field.getCode().equalsIgnoreCase("all")) {
					return 1;
				}
				return left.field.field.getName().compareToIgnoreCase(right.field.field.getName());
			}
		});

        return incomingFieldsArray;
    }

    /**
     * One row, tied to the outer panel for searchable, orderFields and the shared actions. Its
     * listeners refresh the field list when the service's fields or the preferences change.
     */
    class TermPanel extends JPanel {

        DatabaseServiceListener serviceListener;
        SimpleListener prefListener;

        private QueryFieldItem[] searchFields;

        private final TermControls term;

        /**
         * Rebuilds the field box from the service's current fields. When the service reports none,
         * it falls back to a single All Fields entry offering only the contains condition. It then
         * reselects the entry whose name matches the one selected before. The guard covers calls
         * made before the field box exists.
         */
        private Runnable fieldsChanged = new Runnable() {
            public void run() {
                if (term == null || term.fieldBox == null) {
                    return;
                }
                QueryFieldItem selectedItem = ((QueryFieldItem)term.fieldBox.getSelectedItem());
                String oldFieldName = selectedItem != null ? selectedItem.field.field.getName() : "";

                QueryField[] currentFields = searchable.getSearchFields();
                if(currentFields != null && currentFields.length != 0) {
                    searchFields = orderFields(currentFields);
                }
                else {
                    searchFields = orderFields(new QueryField[] { new QueryField(DocumentField.ALL, new Condition[] { Condition.CONTAINS }) });
                }
                term.fieldBox.setModel(new DefaultComboBoxModel(searchFields));
                for (QueryFieldItem searchField : searchFields) {
                    if (oldFieldName.equals(searchField.field.field.getName())) {
                        term.fieldBox.setSelectedItem(searchField);
                    }
                }
            }
        };

       /**
        * Builds the row's widgets, registers listeners, optionally restores queryTerm, then lays
        * out the field box, condition box, input and the two buttons from left to right.
        */
       TermPanel(TermControls term, AdvancedSearchQueryTerm queryTerm) {
            this.term = term;
            serviceListener = new DatabaseServiceListener() {
                public void fieldsChanged() {
                    // Field changes are handled later through DelayedRunner, 100 ms after the
                    // notice, rather than inline.
                    DelayedRunner.runLater(SearchTermsPanel.TermPanel.this.fieldsChanged, 100L, true);
                }
            };
            // Preference changes take the same delayed path as service field changes.
            prefListener = new SimpleListener() {
                public void objectChanged() {
                    serviceListener.fieldsChanged();
                }
            };
            PreferenceListeners.addListener(prefListener);
            setLayout(new GridBagLayout());

            setOpaque(false);
            // A null field array is treated as empty and then replaced below by the All Fields
            // fallback.
            QueryField[] currentFields = searchable.getSearchFields();
            if (currentFields == null) {
                currentFields = new QueryField[0];
            }
            searchFields = orderFields(currentFields);

            //register to update the list when the fields change
            searchable.addDatabaseServiceListener(serviceListener);
            if (searchFields == null || searchFields.length == 0) {
                searchFields = orderFields(new QueryField[] { new QueryField(DocumentField.ALL, new Condition[] { Condition.CONTAINS }) });
            }

            term.fieldBox = new GComboBox(searchFields);
            term.fieldBox.setMaximumRowCount(25);
            term.fieldBox.setOpaque(false);
            term.fieldBox.setPrototypeDisplayValue("A very long field name...");

            // The condition box starts with the conditions of the field currently selected in the
            // new field box.
            term.conditionBox = new GComboBox(wrapConditions(term.getField().conditions));
            term.conditionBox.setOpaque(false);
            term.conditionBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    QueryField field = term.getField();
                    setInputComponent(field, term, term.conditionBox.getSelectedIndex());
                    revalidate();
                }
            });
            // On a field change, the condition list is replaced with the new field's conditions
            // before the input component is chosen. This order matters because setInputComponent
            // indexes that field's conditions with the condition box's selected index. JComboBox
            // sends item events for both deselection and selection, so this can run twice per
            // change.
            term.fieldBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    QueryField field = term.getField();
                    Condition[] conditions = field.conditions;
                    term.conditionBox.setModel(new DefaultComboBoxModel(wrapConditions(conditions)));
                    setInputComponent(field, term, term.conditionBox.getSelectedIndex());
                    revalidate();
                }
            });

            // Created before the restore below, since selecting items there fires the listeners
            // above, which act on this component.
            term.inputComponent = new SearchInputComponent(13);
            if(queryTerm != null) {
                // The item built here has no conditions, as QueryFieldItem.equals needs only the
                // name and description. The condition is restored after the field because
                // selecting the field replaces the condition list.
                QueryFieldItem item = new QueryFieldItem(new QueryField(queryTerm.getField(), new Condition[0]));
                setSelectedItem(term.fieldBox, item);
                ConditionItem conditionItem = new ConditionItem(queryTerm.getCondition());
                setSelectedItem(term.conditionBox, conditionItem);
                term.inputComponent.setValue(queryTerm.getValues());
            }

            // Minimum sizes equal preferred sizes so GridBagLayout does not shrink these widgets
            // below their natural size when space is short.
            term.fieldBox.setMinimumSize(term.fieldBox.getPreferredSize());
            term.conditionBox.setMinimumSize(term.conditionBox.getPreferredSize());
            term.inputComponent.getCurrentComponent().setMinimumSize(term.inputComponent.getCurrentComponent().getPreferredSize());

            JButton addButton = new AddButton(addAction);
            addButton.putClientProperty("JButton.buttonType", "toolbar");
            addButton.setToolTipText("Add search condition");
            addButton.setEnabled(true);

            JButton removeButton = new RemoveButton(removeAction);
            removeButton.putClientProperty("JButton.buttonType", "toolbar");
            removeButton.setToolTipText("Remove search condition");

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.NONE;
            // On macOS the fixed-size widgets fill their cells horizontally.
            if (SystemUtilities.isMac()) {
                constraints.fill = GridBagConstraints.HORIZONTAL;
            }
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.gridx = GridBagConstraints.RELATIVE;
            constraints.insets = new Insets(0, 3, 0, 3);
            add(term.fieldBox, constraints);
            add(term.conditionBox, constraints);

            // The input component takes all extra width and fills its cell in both directions.
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            add(term.inputComponent, constraints);

            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            add(addButton, constraints);
            add(removeButton, constraints);
        }

        /**
         * Selects the first entry equal to item and leaves the selection unchanged when none
         * matches.
         */
        private void setSelectedItem(JComboBox box, Object item) {
            for (int i = 0; i < box.getItemCount(); i++) {
                if (!item.equals(box.getItemAt(i))) {
                    continue;
                }
                box.setSelectedIndex(i);
                break;
            }
        }

        public void removeListener() {
            PreferenceListeners.removeListener(prefListener);
        }

        /**
         * Chooses the input component from the field's value type and the selected condition. A
         * two-argument condition picks the range variant for Date, Integer and Double. Date is
         * tested first, so an enumerated Date field gets a date input. Enumerated fields pass
         * their enumeration values. selectedIndex must be valid for field.conditions, or this
         * throws ArrayIndexOutOfBoundsException, for example -1 with no selection.
         */
        private void setInputComponent(QueryField field, TermControls term, int selectedIndex) {
            boolean isRange = field.conditions[selectedIndex].numberOfArgs() == 2;
            if (field.field.getValueType() == Date.class) {
                if (isRange) {
                    term.inputComponent.selectComponent(3, null);
                } else {
                    term.inputComponent.selectComponent(1, null);
                }
            } else if (field.field.isEnumeratedField()) {
                term.inputComponent.selectComponent(9, field.field.getEnumerationValues());
            } else if (field.field.getValueType() == Integer.class) {
                if (isRange) {
                    term.inputComponent.selectComponent(14, null);
                } else {
                    term.inputComponent.selectComponent(6, null);
                }
            } else if (field.field.getValueType() == Double.class) {
                if (isRange) {
                    term.inputComponent.selectComponent(15, null);
                } else {
                    term.inputComponent.selectComponent(7, null);
                }
            } else if (field.field.getValueType() == String.class) {
                term.inputComponent.selectComponent(13, null);
            } else {
                term.inputComponent.selectComponent(2, null);
            }
        }

        public SearchTerm getTerm() {
            return term;
        }
    }

    /**
     * Shared by every row's remove button; the event source's parent is the row, since the buttons
     * are added straight to a TermPanel.
     */
    private AbstractAction removeAction = new AbstractAction("-") {
        public void actionPerformed(ActionEvent e) {
            TermPanel source = (TermPanel)((JComponent)e.getSource()).getParent();
            removeRule(source.getTerm());
        }
    };
    /**
     * Inserts a blank row directly below the row whose add button was clicked.
     */
    private AbstractAction addAction = new AbstractAction("+") {
        public void actionPerformed(ActionEvent e) {
            TermPanel source = (TermPanel)((JComponent)e.getSource()).getParent();
            addRule(source.getTerm(), null);
        }
    };

    private DatabaseService searchable;
    /**
     * Rows from top to bottom, kept index-aligned with termPanels and with this panel's children.
     */
    private ArrayList<SearchTerm> terms = new ArrayList<SearchTerm>();
    private ArrayList<TermPanel> termPanels = new ArrayList<TermPanel>();
}
