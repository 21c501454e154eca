/*
 * Builds the advanced search bar for a database service: a query editor (AdvancedQueryInput) sits
 * in the center, and a button row below holds extended options, agent, search, busy animation,
 * more-options and close controls. setModel must run before the panel is usable, because it builds
 * the editor, lays it out and subscribes to the service; until then queryInput is null and the
 * text accessors return early. The shared search-or-cancel action drives the search button and the
 * animation, while searchAction and cancelSearchAction pass queries to the DatabaseSearchHost or
 * cancel them. When the service's search fields appear or vanish, the listener swaps between a
 * per-field term editor and a single free-text box, and getQuery builds a query matching whichever
 * input is showing.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.gui.SearchTermsPanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply showBasic, which runs when the more-options button is pressed.
 */
public abstract class AdvancedSearchPanel extends JPanel {

    /**
     * Host that runs searches, cancels them and creates agents; setDatabasePanel can replace it.
     */
    private DatabaseSearchHost servicePanel;
    private JButton searchButton;
    private JButton showBasicButton = new MoreOptionsButton(false, false);
    private JButton closeSearchButton;

    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private AnimatedLabel animation = new AnimatedLabel(0);

    private AdvancedQueryInput queryInput;

    private GPanel centerPanel;

    /**
     * These are the combo items. getQuery compares the selected item to ANY by reference, which
     * matches because the combo holds these same string constants.
     */
    private static final String ANY = "any";
    private static final String ALL = "all";
    private MenuHelper menuHelper;
    private JButton createAgentButton;

    /**
     * setModel registers this on the current SearchModel. On each notification it puts the shared
     * action back into its search state on the Swing thread.
     */
    Callback modelListener = new Callback() {
        public void call() {
            Utils.invokeLater(new Runnable() {
                public void run() {
                    searchOrCancelAction.setCancel(false);
                }
            });
        }
    };

    /**
     * True once the first setModel call has built the editor, layout and key bindings; later calls
     * only move the model listener.
     */
    private boolean modelSet = false;
    SearchModel currentModel;
    private DatabaseService listeningTo = null;
    /**
     * Reacts to changes in the service's field list. The field array is read on the calling
     * thread, while the panel swap runs on the Swing thread.
     */
    DatabaseServiceListener listener = new DatabaseServiceListener() {
        public void fieldsChanged() {
            final QueryField[] searchFields = listeningTo.getSearchFields();
            // A holder rather than a plain boolean, because the Runnable can only capture
            // effectively final locals; it records whether either branch swapped panels.
            final AtomicBoolean ab = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    // Switches to the per-field editor only when fields now exist and the
                    // free-text box is showing, and the reverse below; if the state already
                    // matches, nothing is rebuilt.
                    if(searchFields != null && searchFields.length > 0 && !queryInput.fieldsShowing) {
                        queryInput.fieldsShowing = true;
                        queryInput.remove(queryInput.basicCenterPanel);
                        queryInput.add(queryInput.centerPanel, BorderLayout.CENTER);
                        ab.set(true);
                    }
                    else if((searchFields == null || searchFields.length == 0) && queryInput.fieldsShowing) {
                        queryInput.fieldsShowing = false;
                        queryInput.remove(queryInput.centerPanel);
                        queryInput.add(queryInput.basicCenterPanel, BorderLayout.CENTER);
                        ab.set(true);
                    }
                    // Adding the editor's panel to this outer panel takes it out of queryInput
                    // again, since a Swing component has only one parent. The visible center
                    // therefore ends up here, as initializeLayout arranged it.
                    if(ab.get()) {
                        remove(centerPanel);
                        centerPanel = queryInput.getFieldInputPanel();
                        add(centerPanel, BorderLayout.CENTER);
                        revalidate();
                        repaint();
                    }
                }
            });
        }

        // Rebuilds the option components, passing in the query built from the current input.
        public void extendedSearchOptionsChanged() {
            queryInput.reloadExtendedOptions();
        }
    };

    /**
     * Builds a query from the editor and asks the host to create an agent for it; the button is
     * placed only when the host is agent searchable.
     */
    GeneiousAction createAgentAction = new GeneiousAction(new GeneiousActionOptions("Create Agent...").setToolbarName("Create Agent...")) {
        public void actionPerformed(ActionEvent event) {
            servicePanel.createAgent(constructQuery());
        }
    };

    /**
     * If the query fails to build with IllegalArgumentException, the message goes to an error
     * dialog and no search starts.
     */
    AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent e) {
            Query q;
            try {
                q = constructQuery();
            } catch(IllegalArgumentException e1) {
                Dialogs.showMessageDialog("Error building query: " + e1.getMessage(), "Error building query", null, Dialogs.DialogIcon.ERROR);
                return;
            }
            repaint();
            servicePanel.searchDatabase(q);
            revalidate();
            repaint();
        }
    };

    /**
     * Asks the host to stop the running search, then refreshes the panel.
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            repaint();
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };


    /**
     * Wires only the shared search-or-cancel action, the close button and the host. The editor and
     * layout wait for setModel because they need the DatabaseService.
     */
    public AdvancedSearchPanel(DatabaseSearchHost servicePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
        setOpaque(false);

        this.searchOrCancelAction  = searchOrCancelAction;
        // The animation next to the search button runs while the shared action is in its cancel
        // state and stops otherwise.
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
                if(AdvancedSearchPanel.this.searchOrCancelAction.isCancelAction()) {
                    animation.startAnimation();
                }
                else {
                    animation.stopAnimation();
                }
            }
        });
        searchButton = new JButton(searchOrCancelAction);
        searchOrCancelAction.addSearchButton(searchButton);
        // Gives the shared action this panel's own search and cancel actions.
        searchOrCancelAction.setAdvancedActions(searchAction, cancelSearchAction);


        closeSearchButton = new CloseButton(null, false);

        // Closing hides the containing component, clears the menu's search selection and asks the
        // host to run a browse query.
        closeSearchButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                AdvancedSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                AdvancedSearchPanel.this.servicePanel.searchDatabase(SearchQuery.Utils.createBrowseQuery());
            }
        });

        showBasicButton.setMargin(new Insets(0, 0, 0, 0));
        closeSearchButton.setMargin(new Insets(0, 0, 0, 0));
        this.servicePanel = servicePanel;
    }
    /**
     * The model listener moves to the new model on every call. Everything below the modelSet check
     * runs only on the first call, so the editor and the service listener stay bound to the first
     * service given.
     */
    public void setModel(DatabaseService listeningTo, SearchModel searchModel) {
        if(currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        searchModel.addListener(modelListener);
        currentModel = searchModel;
        if(modelSet) {
            return;
        }
        modelSet = true;
        // The agent button must exist before initializeLayout, which may place it in the button
        // row.
        createAgentButton = new ProOnlyComponents.Button(createAgentAction);
        createAgentButton.setOpaque(false);
        createAgentButton.setMnemonic('C');
        createAgentButton.setToolTipText("Create an agent that will automatically search this service periodically");

        searchButton.setOpaque(false);


        showBasicButton.setOpaque(false);
        showBasicButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showBasic();
            }
        });
        // The editor starts from no query, so its terms panel starts from its defaults and the
        // combo starts on ALL.
        queryInput = new AdvancedQueryInput(listeningTo, null);
        centerPanel = queryInput.getFieldInputPanel();
        initializeLayout();

        // Enter pressed inside any focused descendant clicks the search button, so it does
        // whatever the shared action currently does, search or cancel.
        AbstractAction enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        };

        // Escape does the same as the close button. It is bound only when the host is browsable,
        // the same case in which the close button is shown.
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                AdvancedSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                AdvancedSearchPanel.this.servicePanel.searchDatabase(SearchQuery.Utils.createBrowseQuery());
            }
        };
        registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if(servicePanel.isBrowsable()) {
            registerKeyboardAction(escapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        // The service listener moves only when the service has changed, so the same listener is
        // not registered twice.
        if(this.listeningTo != listeningTo) {
            if(this.listeningTo != null) {
                this.listeningTo.removeDatabaseServiceListener(listener);
            }
            this.listeningTo = listeningTo;
            listeningTo.addDatabaseServiceListener(listener);
        }
    }

    /**
     * The editor's center and option panels are first detached from queryInput and then re-hosted
     * here.
     */
    private void initializeLayout() {
        removeAll();
        setLayout(new BorderLayout(0, 5));
        JPanel extendedInput = this.queryInput.getExtendedInputPanel();
        queryInput.remove(centerPanel);
        queryInput.remove(extendedInput);

        add(centerPanel, BorderLayout.CENTER);

        JPanel p2 = new JPanel(new GridBagLayout());
        // Each cell takes the next column of a single row with 5-pixel insets; weightx is set per
        // cell below.
        GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        p2.setOpaque(false);
        p2.setBorder(new EmptyBorder(0, 5, 0, 5));
        // The row reads left to right: the extended options when there are few, a filler whose
        // weightx of 1 takes all spare width and pushes the rest right, the agent button when
        // agent searchable, the search button, the animation, the more-options button and, when
        // browsable, the close button. The last cell gets REMAINDER to end the row.
        gbc.weightx = 0;
        if(!queryInput.hasManyExtendedOptions()) {  //if there are many extended options they are placed above the search button instead of in this panel
            p2.add(extendedInput, gbc);
        }
        gbc.weightx = 1;
        p2.add(new GPanel(), gbc);
        gbc.weightx = 0;
        if(servicePanel.isAgentSearchable()) {
            p2.add(createAgentButton, gbc);
        }
        p2.add(searchButton, gbc);
        GPanel p = new GPanel(new BorderLayout());
        p.setPreferredSize(new Dimension(16, 16));
        p.add(animation, BorderLayout.CENTER);
        p2.add(p, gbc);
        gbc.weightx = 0;
        if(servicePanel.isBrowsable()) {
            p2.add(showBasicButton, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            p2.add(closeSearchButton, gbc);
        }
        else {
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            p2.add(showBasicButton, gbc);
        }
        // With more than three options, the option panel sits above the button row, with a
        // 10-pixel strut on the right and, off macOS, on the left too.
        if(queryInput.hasManyExtendedOptions()) {
            GPanel p3 = new GPanel(new BorderLayout(0, 10));
            p3.add(extendedInput, BorderLayout.CENTER);
            p3.add(p2, BorderLayout.SOUTH);
            p3.add(Box.createHorizontalStrut(10), BorderLayout.EAST);
            if(!SystemUtilities.isMac()) {
                p3.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
            }
            add(p3, BorderLayout.SOUTH);
        }
        else {
            add(p2, BorderLayout.SOUTH);
        }
        revalidate();
        repaint();
    }



    public StatusProvider getStatusProvider() {
        return null;
    }

    public Query constructQuery() {
        return queryInput.getQuery();
    }

    public void setDatabasePanel(DatabaseSearchHost databasePanel) {
        this.servicePanel = databasePanel;
    }

    /**
     * Returns the first value of the query's first term when it is a String, else "". For example,
     * a compound query whose first term searches for "kinase" yields "kinase", while a first term
     * holding a Date yields "". Returns "" before setModel.
     */
    public String getMainTermText(){
        if(this.queryInput == null) return "";
        Query q = constructQuery();
        String toReturn = "";

        if (q instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm t = (AdvancedSearchQueryTerm) q;
            if(t.getValues()[0] instanceof  String)
                 toReturn = (String)t.getValues()[0];
        }
        if (q instanceof SearchQuery.CompoundQuery) {
            Object o = SearchQuery.Utils.getValueOfFirstTerm((SearchQuery.CompoundQuery)q)[0];
            if(o instanceof  String)
                toReturn = (String)o;
        }
        return toReturn;
    }

    public abstract void showBasic();

    /**
     * Ignored before setModel, since there is no editor to write into.
     */
    public void setTermText(String termText, boolean focusTermTextField){
        if(this.queryInput == null) return; //we'll just ignore this if the query panel hasn't been initialized
        Query q = constructQuery();
        _setTermText(q, termText);
    }
    
    /**
     * Walks down the first child of nested compound queries until it reaches a term, then writes
     * the text into the editor's first value; an empty compound leaves the editor unchanged. For
     * AND(name term, organism term), only the name term's value changes.
     */
    private void _setTermText(Query q, String termText){
        if (q instanceof AdvancedSearchQueryTerm) {
                AdvancedSearchQueryTerm t = (AdvancedSearchQueryTerm) q;
                Object val = t.getValues()[0];
                queryInput.setFirstValue(new Object[]{termText});

            }
            else if (q instanceof CompoundSearchQuery) {//what happens if the first term is the name and later terms are organism?
                List<? extends Query> terms = ((CompoundSearchQuery) q).getChildren();
                 if(terms.size() > 0) {
                    _setTermText(terms.get(0), termText);

                 }
            }
    }

    public QueryInputComponent getQueryInput() {
        return queryInput;
    }

    /**
     * Editor that turns user input into a Query. It offers either a per-field term list with an
     * all/any match choice or, when the service has no search fields, a single free-text field,
     * plus a panel of the service's extended options. fieldsShowing selects which input getQuery
     * reads and which panel getFieldInputPanel returns.
     */
    public static class AdvancedQueryInput extends QueryInputComponent {

        private SearchTermsPanel searchTermsPanel;
        private HistorySearchField basicSearchField = new HistorySearchField("searchHistory", "");
        private JComboBox anyAllCombo;
        GPanel centerPanel;
        GPanel basicCenterPanel;

        private JPanel bottomPanel;
        /**
         * Starts true and is set false in initializeLayout when the service has no fields; the
         * outer panel's service listener flips it later.
         */
        boolean fieldsShowing = true;
        private boolean hasManyExtendedOptions;
        /**
         * Up to this many extended options stay in one compact row next to the buttons; more are
         * split into two labelled columns.
         */
        private static final int MANY_OPTIONS_LIMIT = 3;
        private final DatabaseService databaseService;

        /**
         * Accepts null, a term, a compound query or a basic query; any other type throws
         * IllegalArgumentException. The panels are built before initializeLayout, which places
         * them.
         */
        public AdvancedQueryInput(DatabaseService databaseService, Query query) {
            this.databaseService = databaseService;

            // A basic query becomes one all-fields "contains" term holding its search text. It
            // keeps each extended option the service offers that has a non-null value in the
            // query.
            if(query instanceof BasicSearchQuery) {
                Map<String, Object> extendedOptions = new HashMap<String, Object>();
                ExtendedSearchOption[] extendedSearchOptions = databaseService.getExtendedSearchOptions(false);
                for (ExtendedSearchOption option : extendedSearchOptions) {
                    String code = option.getCode();
                    Object o = query.getExtendedOptionValue(code);
                    if(o != null) extendedOptions.put(code, o);
                }
                query = SearchQuery.Utils.createQuery(SearchQuery.ALL, Condition.CONTAINS,
                        new Object[] {((BasicSearchQuery)query).getSearchText()}, extendedOptions);
            } else if(!(query instanceof AdvancedSearchQueryTerm) && !(query instanceof CompoundSearchQuery) && query != null) {
                throw new IllegalArgumentException("Unknown query type");
            }
            initializeCenterPanel(query);
            initializeExtendedInput(query);
            initializeLayout();
        }

        /**
         * Existing panels are reused and emptied, while the terms panel and the combo are always
         * created anew.
         */
        private void initializeCenterPanel(Query query) {
            if (centerPanel == null) {
                centerPanel = new GPanel(new BorderLayout());
            } else {
                centerPanel.removeAll();
            }
            if(basicCenterPanel == null) {
                basicCenterPanel = new GPanel(new BorderLayout(10, 0));
            }
            else {
                basicCenterPanel.removeAll();
            }

            searchTermsPanel = new SearchTermsPanel(databaseService, query);
            centerPanel.add(searchTermsPanel, BorderLayout.CENTER);
            if(!SystemUtilities.isMac()) {
                centerPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 0, 10), new RoundedShadowBorder()));
            } else {
                centerPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 10), new RoundedShadowBorder()));
            }
            centerPanel.setBackground(Color.white);

            CompoundSearchQuery compoundSearchQuery = null;
            if(query instanceof CompoundSearchQuery) {
                compoundSearchQuery = (CompoundSearchQuery)query;
            }
            // A single non-compound term fills the free-text box with its first value's text.
            if(query != null && compoundSearchQuery == null) {
                AdvancedSearchQueryTerm adq = ((AdvancedSearchQueryTerm)query);
                String aString = adq.getValues()[0].toString();
                basicSearchField.setText(aString);
            }

            basicCenterPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            basicCenterPanel.add(this.basicSearchField, BorderLayout.CENTER);
            basicCenterPanel.add(new GLabel("Search for:", false), BorderLayout.WEST);

            anyAllCombo = new JComboBox(new String[]{ALL, ANY});
            // The combo defaults to ALL and shows ANY only for an OR compound query.
            if(compoundSearchQuery != null && compoundSearchQuery.getOperator().equals(CompoundSearchQuery.Operator.OR)) {
                anyAllCombo.setSelectedItem(ANY);
            }
            anyAllCombo.setOpaque(false);

            JLabel label1 = new JLabel("Match");
            JLabel label2 = new JLabel("of the following:");
            label1.setOpaque(false);
            label2.setOpaque(false);

            JPanel anyAllPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
            anyAllPanel.setOpaque(false);
            anyAllPanel.add(label1);
            anyAllPanel.add(anyAllCombo);
            anyAllPanel.add(label2);
            anyAllPanel.setOpaque(true);
            anyAllPanel.setBackground(Color.white);

            centerPanel.add(anyAllPanel, BorderLayout.NORTH);

        }

        /**
         * Builds the option components for the given query. In the many-option case, bottomPanel
         * is replaced by a bordered wrapper that holds the two-column grid.
         */
        private void initializeExtendedInput(Query query) {
            if(bottomPanel == null) {
                bottomPanel = new GPanel(new GridBagLayout());
            }
            else {
                bottomPanel.removeAll();
            }
            ExtendedComponentEntry[] extendedComponents = getExtendedComponents(databaseService, true, query);
            // For example, four options exceed the limit of three and take the two-column path,
            // while three or fewer take the single-row path.
            hasManyExtendedOptions = extendedComponents.length > MANY_OPTIONS_LIMIT;
            GridBagConstraints bottomCons = new GridBagConstraints();
            bottomCons.anchor = GridBagConstraints.WEST;
            bottomCons.weighty = 0;
            bottomCons.insets = new Insets(0, 0, 5, 10);
            bottomCons.fill = GridBagConstraints.BOTH;
            bottomCons.weightx = 0.0;
            if(!hasManyExtendedOptions) {
                for(int i = 0; i < extendedComponents.length; i ++) {
                    JComponent c = extendedComponents[i].getDisplayComponent();
                    // A cell ends its row at every third component or at the last one. With two
                    // options the first gets width 1 and the second REMAINDER; with three, the
                    // third ends the row.
                    if((i+1) % MANY_OPTIONS_LIMIT == 0 || i == extendedComponents.length - 1) {
                        bottomCons.gridwidth = GridBagConstraints.REMAINDER;
                    }
                    else {
                        bottomCons.gridwidth = 1;
                    }
                    bottomPanel.add(c, bottomCons);
                }
            }
            else {
                OptionsPanel left = new OptionsPanel(false, false);
                OptionsPanel right = new OptionsPanel(false, false);

                for(int i = 0; i < extendedComponents.length; i ++) {
                    ExtendedComponentEntry entry = extendedComponents[i];
                    // Options alternate columns by index: with five options, indices 0, 2 and 4 go
                    // left and 1 and 3 go right.
                    OptionsPanel opt = i % 2 == 0 ? left : right;
                    JComponent c = entry.getInputComponent();
                    // Text fields get one column for the same reason as the combo boxes, so long
                    // entries do not widen the columns.
                    if(c instanceof GComboBox) {
                        ((GComboBox)c).setPrototypeDisplayValue(""); //lets the combo box shrink to the width of its column
                    }
                    else if(c instanceof JTextField) {
                        ((JTextField)c).setColumns(1);
                    }
                    // Options without a label are added on their own.
                    if(entry.getLabel() == null) {
                        opt.addComponent(c, true);
                    }
                    else {
                        opt.addComponentWithLabel(entry.getLabel(), c, true);
                    }
                }
                bottomPanel.setLayout(new GridLayout(1, 2));
                bottomPanel.add(left);
                bottomPanel.add(right);
                JPanel inner = new JPanel(new BorderLayout(5, 5));
                inner.setBackground(Color.white);
                inner.add(bottomPanel, BorderLayout.CENTER);
                GLabel optionsLabel = new GLabel("Options", false);
                optionsLabel.setHorizontalTextPosition(SwingConstants.LEFT);
                inner.add(optionsLabel, BorderLayout.NORTH);
                JPanel optionsPanel = new GPanel(new BorderLayout());
                optionsPanel.setBorder(new RoundedShadowBorder());
                optionsPanel.add(inner, BorderLayout.CENTER);
                bottomPanel = optionsPanel;
            }
        }

        /**
         * Runs the rebuild on the Swing thread and passes in the query built from the current
         * input.
         */
        public void reloadExtendedOptions() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInput(getQuery());
                }
            });
        }

        /**
         * With no search fields the free-text box is shown and fieldsShowing drops to false;
         * otherwise the per-field editor is shown.
         */
        private void initializeLayout() {
            removeAll();
            setLayout(new BorderLayout(0, 5));

            QueryField[] searchFields = databaseService.getSearchFields();
            if(searchFields == null || searchFields.length == 0) {
                add(basicCenterPanel, BorderLayout.CENTER);
                fieldsShowing = false;
            }
            else {
                add(centerPanel, BorderLayout.CENTER);
            }
            add(bottomPanel, BorderLayout.SOUTH);
        }


        /**
         * Builds the query from whichever input is showing and attaches the extended option values
         * to the result in both modes.
         */
        public Query getQuery() {
            // In free-text mode the result is one all-fields "contains" query over the box's text.
            if(!fieldsShowing) {
                return SearchQuery.Utils.createQuery(SearchQuery.ALL, Condition.CONTAINS,
                    new Object[] {basicSearchField.getText()}, getExtendedOtionsValues(true));
            }
            List<SearchTermsPanel.Term> terms = searchTermsPanel.getTerms();
            int size = terms.size();

            SearchQuery[] queries = new SearchQuery[size];

            for(int i = 0; i < size; i ++) {
                SearchTermsPanel.Term term = terms.get(i);
                Field field = new Field(term.getField().field);
                Condition condition = term.getCondition();
                Object o = term.getValue();
                // Null term values become "". Enumerated fields get their value wrapped in double
                // quotes, so a value Red is sent as "Red" with the quotes, which also turns the
                // value into a String.
                if (o == null) {
                    o = "";
                }
                if (field.isEnumeratedType()) {
                    o = "\"" + o + "\"";
                }

                Object[] valuesArray;
                // Array values are kept as they are, with each null entry replaced by "".
                if (o instanceof Object[]) {
                    valuesArray = (Object[]) o;
                    for (int j = 0; j < valuesArray.length; j++) {
                        if (valuesArray[j] == null) {
                            valuesArray[j] = "";
                        }
                    }
                } else {
                    valuesArray = new Object[]{o};
                }
                // Values of String-typed fields are stored in the "searchHistory" dictionary, the
                // same one the free-text box uses.
                if(field.getType() == String.class) {
                    HistorySearchField.saveDictionaryWord("searchHistory", (String)term.getValue());
                }
                // A lone term carries the extended options itself; with several terms, only the
                // combined query below carries them.
                if(size > 1) {
                    queries[i] = SearchQuery.Utils.createQuery(field, condition, valuesArray);
                }
                else {
                    queries[i] = SearchQuery.Utils.createQuery(field, condition, valuesArray, getExtendedOtionsValues(true));
                }
            }
            // ANY joins the terms with OR and ALL joins them with AND.
            if(anyAllCombo.getSelectedItem() == ANY) {
                return SearchQuery.Utils.createOrQuery(queries, getExtendedOtionsValues(true));
            }
            else {
                return SearchQuery.Utils.createAndQuery(queries, getExtendedOtionsValues(true));
            }
        }

        public boolean hasManyExtendedOptions() {
            return hasManyExtendedOptions;
        }

        /**
         * Returns the panel the outer panel should show in its center for the current mode.
         */
        public GPanel getFieldInputPanel() {
            return fieldsShowing ? centerPanel : basicCenterPanel;
        }

        public JPanel getExtendedInputPanel() {
            return bottomPanel;
        }

        /**
         * In free-text mode a Date value is ignored and anything else is written as text; in field
         * mode the values go to the first term of the terms panel.
         */
        public void setFirstValue(Object[] value){
            if(!fieldsShowing && !(value[0] instanceof Date)){
                basicSearchField.setText(value[0].toString());
            }else if(fieldsShowing) {
                searchTermsPanel.setFirstValue(value);
            }
        }

    }
}
