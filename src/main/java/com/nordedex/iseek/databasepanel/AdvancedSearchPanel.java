/*
 * Builds the field-based search panel: a multi-term editor, or a single text box when the service
 * offers no search fields, plus extended option controls and a button row with search, animation,
 * mode-toggle and close buttons. AdvancedSearchPanel owns the layout and connects the shared
 * search-or-cancel action to its own search and cancel actions. Those actions turn the inner
 * AdvancedQueryInput's current state into a Query and hand it to the DatabaseSearchHost. setModel
 * must run before the panel is usable: its first call creates the query input and layout, and
 * later calls only move the activation listener to the new model. SearchServiceListener and
 * SearchModelListener use the package-visible fields queryInput, centerPanel, listeningTo and
 * searchOrCancelAction to swap panels and reset the button when the service or model changes.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.gui.SearchTermsPanel;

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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

import org.apache.log4j.Logger;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

/**
 * This class handles display of the search panel when a database supports arbitrarily complicated
 * field-based search terms.
 */
public abstract class AdvancedSearchPanel extends JPanel {
    /**
     * Usage-tracking log; each advanced search records only the class name of the service being
     * searched, not the query.
     */
    private static final Logger usageTrackingLogger = UsageTrackingConstants.getLogger();
    private DatabaseSearchHost servicePanel;
    private JButton searchButton;
    /**
     * Switches to the basic search UI through the subclass's showBasic; its listener is attached
     * once, in the first setModel call.
     */
    private JButton showBasicButton = new MoreOptionsButton(false, false);
    private JButton closeSearchButton;
    /**
     * Shared with the surrounding search UI; its search or cancel state decides what the search
     * button does and whether the animation runs.
     */
    final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private AnimatedLabel animation = new AnimatedLabel(0);
    /**
     * Null until the first setModel call, which is why getMainTermText and setTermText check it
     * before use.
     */
    AdvancedSearchPanel.AdvancedQueryInput queryInput;

    /**
     * The field-input panel currently in this panel's CENTER; initializeLayout moves it out of
     * queryInput, and SearchServiceListener replaces it when search fields appear or vanish.
     */
    GPanel centerPanel;

    /**
     * Items of the match combo; getQuery compares the selected item to ANY by identity, which
     * works because the combo is filled with these same constants.
     */
    private static final String ANY = "any";
    private static final String ALL = "all";
    private MenuManager menuHelper;

    ActivationListener modelListener = new SearchModelListener(this);

    /**
     * Makes the UI build in setModel happen once, so repeated calls neither add duplicate button
     * listeners and key bindings nor rebuild the layout.
     */
    private boolean modelSet = false;

    ActivationListenerGroup currentModel;
    /**
     * The service this panel's listener is registered with; SearchServiceListener reads it to
     * fetch the current search fields.
     */
    DatabaseService listeningTo = null;
    DatabaseServiceListener listener = new SearchServiceListener(this);
    /**
     * Runs when the shared action is in search mode; a query that fails with
     * IllegalArgumentException is reported in an error dialog and no search is sent.
     */
    AbstractAction searchAction = new AbstractAction("Search") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            Query query;
            try {
                // Set on every search from the Ctrl modifier, so a search without Ctrl turns the
                // query-text display back off.
                ClipboardAccess.setShowSearchQueryText((ae.getModifiers() & InputEvent.CTRL_MASK) != 0);
                query = constructQuery();
            } catch (IllegalArgumentException e1) {
                Dialogs.showMessageDialog("Error building query: " + e1.getMessage(), "Error building query", null, Dialogs.DialogIcon.ERROR);
                return;
            }
            repaint();
            usageTrackingLogger.info("serviceAdvancedSearchClass=" + servicePanel.getService().getClass().getName());
            servicePanel.searchDatabase(query);

            revalidate();
            repaint();
        }
    };

    /**
     * Installed as the shared action's cancel behaviour; it asks the host to stop the running
     * search.
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            repaint();

            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };


    /**
     * Create a search panel which operates the given database host, sending search events to the given SearchOrCancelAction.
     *
     * @param host               the database search host
     * @param searchOrCancelAction
     */
    public AdvancedSearchPanel(DatabaseSearchHost host, SearchPanel.SearchOrCancelAction searchOrCancelAction, MenuManager menuHelper) {
        this.menuHelper = menuHelper;
        setOpaque(false);
        this.searchOrCancelAction = searchOrCancelAction;
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
                if (searchOrCancelAction.isCancelAction()) {
                    animation.start2();
                } else {
                    animation.stop();
                }
            }
        });
        searchButton = new JButton(searchOrCancelAction);
        // The text passed here begins with a period and describes the Ctrl shortcut that
        // searchAction reads from the event modifiers.
        searchOrCancelAction.addSearchButton(searchButton, ". When searching your local documents, hold down the ctrl key to display the search text passed to the database.");
        // Lets the shared action delegate to this panel's search and cancel actions.
        searchOrCancelAction.setAdvancedActions(searchAction, cancelSearchAction);

        closeSearchButton = new CloseButton(null, false);
        // Closing hides the parent container, clears the menu's search toggle and sends a browse
        // query to the host.
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                AdvancedSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);

                servicePanel.searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
            }
        });
        closeSearchButton.setMargin(new Insets(0, 0, 0, 0));
        // The host is needed by search, cancel, close and setModel, so it must be set before any
        // of them runs.
        servicePanel = host;

    }


    /**
     * Every call moves modelListener from the previous model to the given one. Only the first call
     * builds the UI from the given service. It creates AdvancedQueryInput with no initial query,
     * lifts its field panel into this panel, installs the Enter and Escape bindings and subscribes
     * to the service. Later calls return early, so a different service passed then is neither used
     * for inputs nor subscribed to.
     */
    public void setModel(DatabaseService service, ActivationListenerGroup model) {
        if (currentModel != null) currentModel.removeListener(modelListener);

        model.addListener(modelListener);
        currentModel = model;

        if (modelSet) return;
        modelSet = true;
        searchButton.setOpaque(false);
        showBasicButton.setOpaque(false);
        showBasicButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showBasic();
            }
        });


        // A null initial query leaves every input empty.
        queryInput = new AdvancedQueryInput(service, null);
        centerPanel = queryInput.getFieldInputPanel();

        initializeLayout();

        // keyboard actions
        AbstractAction searchKeyAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        };
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                menuHelper.getStandardActions().setSearchSelected(false);

                servicePanel.searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
            }
        };
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter fire from any focused child such as a term
        // text field; doClick goes through the button's shared action, so Enter does whatever the
        // button currently does.
        registerKeyboardAction(searchKeyAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Escape closes the panel only for browsable hosts, the same hosts for which
        // initializeLayout shows the close button.
        if (servicePanel.isBrowsable())
            registerKeyboardAction(escapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // listen to the database service
        if (listeningTo != service) {
            // Unregisters from the previous service first so only one service feeds this panel's
            // listener.
            if (listeningTo != null) listeningTo.removeDatabaseServiceListener(listener);

            listeningTo = service;
            service.addWeakDatabaseServiceListener(listener);
        }

    }

    /**
     * Rebuilds this panel from scratch, with the field panel in CENTER and the button row in
     * SOUTH. The field and extended panels are removed from queryInput first because a Swing
     * component can have only one parent. With at most MANY_OPTIONS_LIMIT extended options they
     * sit inline at the left of the button row; with more they form their own block above it.
     */
    private void initializeLayout() {
        removeAll();

        setLayout(new BorderLayout(0, 5));

        JPanel extended = queryInput.getExtendedInputPanel();
        queryInput.remove(centerPanel);
        queryInput.remove(extended);

        add(centerPanel, BorderLayout.CENTER);


        JPanel buttonPanel = new JPanel(new GridBagLayout());


        // Each component takes the next column of a single row (RELATIVE) with 5-pixel insets;
        // weightx is switched per component below.
        GridBagConstraints constraints = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        constraints.weightx = 0;
        if (!queryInput.hasManyExtendedOptions()) {
            buttonPanel.add(extended, constraints);
        }
        constraints.weightx = 1;

        // An empty filler with weightx 1 takes all spare width and pushes the search, animation
        // and mode buttons to the right.
        buttonPanel.add(new GPanel(), constraints);
        constraints.weightx = 0;

        buttonPanel.add(searchButton, constraints);


        // add the animation
        GPanel animationPanel = new GPanel(new BorderLayout());
        animationPanel.setPreferredSize(new Dimension(16, 16));
        animationPanel.add(animation, BorderLayout.CENTER);
        buttonPanel.add(animationPanel, constraints);


        constraints.weightx = 0;
        // REMAINDER marks the last cell of the row: the close button when the host is browsable,
        // otherwise the mode button.
        if (servicePanel.isBrowsable()) {
            buttonPanel.add(showBasicButton, constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            buttonPanel.add(closeSearchButton, constraints);
        } else {
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            buttonPanel.add(showBasicButton, constraints);
        }

        if (queryInput.hasManyExtendedOptions()) {
            com.nordedex.geneious.publicapi.components.GPanel options = new com.nordedex.geneious.publicapi.components.GPanel(new BorderLayout(0, 10));
            options.add(extended, BorderLayout.CENTER);
            options.add(buttonPanel, BorderLayout.SOUTH);
            options.add(Box.createHorizontalStrut(10), BorderLayout.EAST);
            if (!SystemUtilities.isMac()) {
                options.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
            }
            add(options, BorderLayout.SOUTH);
        } else {
            add(buttonPanel, BorderLayout.SOUTH);
        }
        revalidate();
        repaint();
    }

    public StatusProvider getStatusProvider() {
        return null;
    }


    /**
     * Needs setModel to have run, since queryInput is null before it.
     */
    public Query constructQuery() {
        return queryInput.getQuery();
    }

    /**
     * Set the DatabaseSearchHost which this panel connects to.
     *
     * @param host the DatabaseSearchHost
     */
    public void setDatabasePanel(DatabaseSearchHost host) {
        servicePanel = host;
    }

    /**
     * Returns the first value of the first term when it is a String, otherwise an empty string. A
     * single field term is read directly, and a compound query is read through the factory's
     * getQueryValues. Example: a first term of name contains abc gives abc; a first term with a
     * numeric value gives an empty string.
     */
    public String getMainTermText() {
        if (queryInput == null) return "";

        Query query = constructQuery();
        String term = "";
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm query1 = (AdvancedSearchQueryTerm) query;
            if (query1.getValues()[0] instanceof String) term = (String) query1.getValues()[0];
        }
        if (query instanceof SearchQuery.CompoundQuery) {
            Object value = SearchQuery.SearchQueryFactory.getQueryValues((SearchQuery.CompoundQuery) query)[0];
            if (value instanceof String) term = (String) value;
        }
        return term;
    }

    /**
     * Called by the mode button; subclasses supply the switch to basic search.
     */
    public abstract void showBasic();

    /**
     * Replaces the first term's value with searchText; isSaved is not used here. Does nothing
     * before setModel.
     */
    public void setTermText(String searchText, boolean isSaved) {
        if (queryInput == null) return;

        _setTermText(constructQuery(), searchText);
    }

    /**
     * Descends through the first child of each compound query until it reaches a single term, then
     * writes the text into the first input through setFirstValue. A compound with no children, or
     * any other query type, leaves the inputs unchanged.
     */
    private void _setTermText(Query query, String text) {
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm query1 = (AdvancedSearchQueryTerm) query;
            Object value = query1.getValues()[0];
            queryInput.setFirstValue(new Object[]{text});
        } else if (query instanceof CompoundSearchQuery) {
            CompoundSearchQuery query1 = (CompoundSearchQuery) query;
            List<? extends Query> children = query1.getChildren();
            if (children.size() > 0) _setTermText(children.get(0), text);
        }
    }

    public QueryInputComponent getQueryInput() {
        return queryInput;
    }


    /**
     * Holds the query inputs for one service: a multi-term editor with an all/any selector, a
     * one-line text field for services without search fields, and the extended option controls.
     * fieldsShowing records which of the two inputs is active and decides how getQuery builds the
     * query.
     */
    public static class AdvancedQueryInput extends QueryInputComponent {


        private SearchTermsPanel searchTermsPanel;

        private HistorySearchField basicSearchField = new HistorySearchField("searchHistory", "");
        private JComboBox anyAllCombo;
        GPanel centerPanel;
        GPanel basicCenterPanel;

        private JPanel bottomPanel;

        /**
         * Cleared by initializeLayout when the service has no search fields, and flipped by
         * SearchServiceListener as the fields change.
         */
        boolean fieldsShowing = true;
        private boolean hasManyExtendedOptions;
        /**
         * Above this many extended options they are laid out in a two-column options block instead
         * of inline.
         */
        private static final int MANY_OPTIONS_LIMIT = 5;
        private final DatabaseService databaseService;

        /**
         * Accepts null, a field term, a compound query or a basic text query. A basic query
         * becomes an all-fields contains query on its text, carrying the values it sets for the
         * service's extended options. Any other type throws IllegalArgumentException. The center
         * and extended panels must be built before initializeLayout places them.
         */
        public AdvancedQueryInput(DatabaseService druide, Query initialValues) {

            this.databaseService = druide;
            if (initialValues instanceof BasicSearchQuery) {
                HashMap<String, Object> extendedValues = new HashMap<String, Object>();
                ExtendedSearchOption[] options = druide.getExtendedSearchOptions(false);
                for (ExtendedSearchOption option : options) {
                    String code = option.getCode();
                    Object extendedOptionValue = initialValues.getExtendedOptionValue(code);
                    // Only options with a non-null value are carried over into the converted
                    // query.
                    if (extendedOptionValue != null) extendedValues.put(code, extendedOptionValue);
                }
                initialValues = SearchQuery.SearchQueryFactory.createFieldQueryWithOptions(SearchQuery.allFields, Condition.CONTAINS,
                        new Object[]{((BasicSearchQuery) initialValues).getSearchText()}, extendedValues);
            } else if (!(initialValues instanceof AdvancedSearchQueryTerm) && !(initialValues instanceof CompoundSearchQuery) && initialValues != null)
                throw new IllegalArgumentException("Unknown query type");


            initializeCenterPanel(initialValues);
            initializeExtendedInput(initialValues);
            initializeLayout();
        }

        /**
         * Existing panels are emptied and refilled rather than replaced, so the same objects keep
         * being returned by getFieldInputPanel.
         */
        private void initializeCenterPanel(Query initialValues) {
            if (centerPanel == null) {
                centerPanel = new GPanel(new BorderLayout());

            } else {
                centerPanel.removeAll();
            }

            if (basicCenterPanel == null) {
                basicCenterPanel = new GPanel(new BorderLayout(10, 0));
            } else {
                basicCenterPanel.removeAll();
            }

            searchTermsPanel = new SearchTermsPanel(databaseService, initialValues);

            centerPanel.add(searchTermsPanel, BorderLayout.CENTER);
            if (!SystemUtilities.isMac()) {
                centerPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 0, 10), new RoundedShadowBorder()));
            } else {
                centerPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 10), new RoundedShadowBorder()));
            }

            centerPanel.setBackground(Color.white);

            CompoundSearchQuery initialCompound = null;
            if (initialValues instanceof CompoundSearchQuery) initialCompound = (CompoundSearchQuery) initialValues;

            // A non-compound initial query is a single term here, since the constructor has ruled
            // out other types, so its first value seeds the basic text field.
            if (initialValues != null && initialCompound == null) {
                AdvancedSearchQueryTerm initialTerm = (AdvancedSearchQueryTerm) initialValues;
                String initialString = initialTerm.getValues()[0].toString();
                basicSearchField.setText(initialString);
            }
            basicCenterPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            basicCenterPanel.add(basicSearchField, BorderLayout.CENTER);
            basicCenterPanel.add(new GLabel("Search for:", false), BorderLayout.WEST);


            // ALL comes first and so is the default; ANY is selected only for an OR compound.
            anyAllCombo = new GComboBox(new String[]{ALL, ANY});
            if (initialCompound != null && initialCompound.getOperator().equals(CompoundSearchQuery.Operator.OR))
                anyAllCombo.setSelectedItem(ANY);

            anyAllCombo.setOpaque(false);
            JLabel matchLabel = new JLabel("Match");
            JLabel followingLabel = new JLabel("of the following:");
            matchLabel.setOpaque(false);
            followingLabel.setOpaque(false);

            JPanel matchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));

            matchPanel.setOpaque(false);
            matchPanel.add(matchLabel);
            matchPanel.add(anyAllCombo);
            matchPanel.add(followingLabel);


            // Turned opaque white to match the white term area it sits above.
            matchPanel.setOpaque(true);
            matchPanel.setBackground(Color.white);
            centerPanel.add(matchPanel, BorderLayout.NORTH);
        }

        /**
         * Fills bottomPanel with the service's extended option components, seeded from
         * initialValues. With up to MANY_OPTIONS_LIMIT options they go in one grid row. With more
         * they alternate between two labelled columns: with 7 options, indexes 0, 2, 4 and 6 go
         * left and 1, 3 and 5 go right.
         */
        private void initializeExtendedInput(Query initialValues) {

            if (bottomPanel == null)
                bottomPanel = new GPanel(new GridBagLayout());
            else {
                bottomPanel.removeAll();
                bottomPanel.setLayout(new GridBagLayout());
            }

            ExtendedComponent[] extendedComponents = getExtendedComponents(databaseService, true, initialValues);
            // Read by AdvancedSearchPanel.initializeLayout to choose between inline and block
            // placement.
            hasManyExtendedOptions = extendedComponents.length > MANY_OPTIONS_LIMIT;
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 0;
            constraints.insets = new Insets(0, 0, 5, 10);
            constraints.fill = GridBagConstraints.BOTH;

            constraints.weightx = 0;

            if (!hasManyExtendedOptions) {

                for (int i = 0; i < extendedComponents.length; i++) {
                    JComponent component = extendedComponents[i].getDisplayComponent();

                    // Ends the grid row after every fifth component or at the last one; this
                    // branch has at most five, so the row ends at the last. Example: 3 options
                    // place indexes 0 and 1 at width 1 and index 2 at REMAINDER.
                    if ((i + 1) % MANY_OPTIONS_LIMIT == 0 || i == extendedComponents.length - 1) {
                        constraints.gridwidth = GridBagConstraints.REMAINDER;
                    } else {
                        constraints.gridwidth = 1;
                    }
                    bottomPanel.add(component, constraints);
                }
            } else {
                bottomPanel.setBorder(new RoundedShadowBorder());

                OptionsPanel leftColumn = new OptionsPanel(false, false);
                OptionsPanel rightColumn = new OptionsPanel(false, false);
                for (int i = 0; i < extendedComponents.length; i++) {
                    ExtendedComponent extended = extendedComponents[i];
                    OptionsPanel column = i % 2 == 0 ? leftColumn : rightColumn;

                    JComponent component = extended.getInputComponent();
                    // A short prototype value and a single text column keep these inputs'
                    // preferred widths small inside the two-column grid.
                    if (component instanceof GComboBox) {
                        ((GComboBox) component).setPrototypeDisplayValue("asdf");
                    } else if (component instanceof JTextField) {
                        ((JTextField) component).setColumns(1);
                    }
                    if (extended.getLabelText() == null) column.addComponent(component, true);
                    else column.addComponentWithLabel(extended.getLabelText(), component, true);
                }

                JPanel columnsPanel = new GPanel(new GridLayout(1, 2));
                columnsPanel.setBackground(Color.white);
                columnsPanel.setOpaque(true);
                columnsPanel.add(leftColumn);
                columnsPanel.add(rightColumn);
                GLabel optionsLabel = new GLabel("Options", false);
                optionsLabel.setOpaque(true);
                optionsLabel.setBackground(Color.white);
                optionsLabel.setHorizontalTextPosition(SwingConstants.LEFT);
                // Replaces the GridBagLayout set earlier with BorderLayout for the columns and the
                // Options heading.
                bottomPanel.setLayout(new BorderLayout());
                bottomPanel.setBorder(new RoundedShadowBorder());
                bottomPanel.add(columnsPanel, BorderLayout.CENTER);
                bottomPanel.add(optionsLabel, BorderLayout.NORTH);
            }

        }

        /**
         * Rebuilds the extended options on the UI thread, seeding them from the current getQuery
         * result so entered values are passed to the new components; bottomPanel stays the same
         * object already placed by the outer panel.
         */
        public void reloadExtendedOptions() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInput(getQuery());
                }
            });
        }

        /**
         * A null or empty field list selects the basic text field and clears fieldsShowing;
         * otherwise the term editor is shown. The extended options go below in both cases.
         */
        private void initializeLayout() {
            removeAll();
            setLayout(new BorderLayout(0, 5));

            QueryField[] fields = databaseService.getSearchFields();
            if (fields == null || fields.length == 0) {
                add(basicCenterPanel, BorderLayout.CENTER);
                fieldsShowing = false;
            } else {
                add(centerPanel, BorderLayout.CENTER);
            }
            add(bottomPanel, BorderLayout.SOUTH);
        }


        /**
         * In basic mode returns one all-fields contains query on the typed text with the extended
         * option values. In term mode each term becomes a field query. With exactly one term the
         * options are attached both to it and to the enclosing query; with several, only the
         * enclosing OR or AND query carries them.
         */
        public Query getQuery() {
            if (!fieldsShowing) {
                return SearchQuery.SearchQueryFactory.createFieldQueryWithOptions(SearchQuery.allFields, Condition.CONTAINS,
                        new Object[]{basicSearchField.getText()}, getExtendedOtionsValues(true));
            } else {
                List<SearchTermsPanel.SearchTerm> terms = searchTermsPanel.getTerms();
                int size = terms.size();
                SearchQuery[] subQueries = new SearchQuery[size];

                for (int i = 0; i < size; i++) {
                    SearchTermsPanel.SearchTerm term = terms.get(i);
                    Field field = new Field(term.getField().field);
                    Condition condition = term.getCondition();

                    Object value = term.getValue();
                    // Example: a blank term on a numeric field searches for 0.
                    if (value == null) {
                        // use an empty value of the field's type instead of null
                        if (Number.class.isAssignableFrom(field.getType())) {
                            value = 0;
                        } else {
                            value = "";
                        }
                    }
                    if (field.isEnumeratedType()) {
                        // hack for enum names that contain spaces:
                        if (value.toString().contains(" ")) {
                            // Example: an enum value Very High becomes "Very High" with the quote
                            // characters included.
                            value = "\"" + value + "\"";
                        }

                    }

                    Object[] values;
                    // Array values are used as the term's value list; null entries are replaced
                    // with empty strings in that same array.
                    if (value instanceof Object[]) {
                        values = (Object[]) value;
                        for (int j = 0; j < values.length; j++) {
                            if (values[j] == null) {
                                values[j] = "";
                            }
                        }
                    } else {
                        values = new Object[]{value};
                    }

                    // Saves String values under the same history key that basicSearchField was
                    // created with.
                    if (field.getType() == String.class)
                        HistorySearchField.saveDictionaryWord("searchHistory", (String) term.getValue());
                    if (size > 1) {
                        subQueries[i] = SearchQuery.SearchQueryFactory.createFieldQuery(field, condition, values);
                    } else {
                        subQueries[i] = SearchQuery.SearchQueryFactory.createFieldQueryWithOptions(field, condition, values, getExtendedOtionsValues(true));
                    }
                }
                if (anyAllCombo.getSelectedItem() == ANY) {
                    return SearchQuery.SearchQueryFactory.createOrQuery(subQueries, getExtendedOtionsValues(true));
                } else {
                    return SearchQuery.SearchQueryFactory.createAndQuery(subQueries, getExtendedOtionsValues(true));
                }
            }
        }

        public boolean hasManyExtendedOptions() {
            return hasManyExtendedOptions;
        }

        /**
         * Returns whichever input is active; SearchServiceListener calls it after flipping
         * fieldsShowing.
         */
        public GPanel getFieldInputPanel() {
            return fieldsShowing ? centerPanel : basicCenterPanel;
        }

        public JPanel getExtendedInputPanel() {
            return bottomPanel;
        }

        /**
         * In term mode forwards to the first term. In basic mode the first value's text goes into
         * the text field, but a Date first value is ignored.
         */
        public void setFirstValue(Object[] newFirstValue) {
            if (fieldsShowing || newFirstValue[0] instanceof Date) {
                if (fieldsShowing) searchTermsPanel.setFirstValue(newFirstValue);
            } else {
                basicSearchField.setText(newFirstValue[0].toString());
            }
        }
    }
}
