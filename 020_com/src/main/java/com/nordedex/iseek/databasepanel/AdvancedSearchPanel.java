/*
 * Builds an advanced search form for a DatabaseService and runs its queries through a
 * search/cancel action it shares with other search UI. The first setModel call does all the
 * one-time setup. It creates the nested AdvancedQueryInput, moves that input's field panel and
 * options panel into this panel's layout, binds Enter and Escape, and subscribes to the service.
 * From then on, a change to the service's fields swaps between a grid of search terms and a single
 * text box. A search calls constructQuery, and AdvancedQueryInput.getQuery turns either the text
 * box or the term rows into a field query or an AND/OR compound query that carries the extended
 * option values. AdvancedQueryInput owns the two centre panels, the fieldsShowing flag that picks
 * between them, and the options panel, which it lays out as a boxed two-column grid when there are
 * more than five options.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.common.privateapi.PrivateServices;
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
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.gui.SearchTermsPanel;
import com.nordedex.utilities.EdtUtilities;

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
 * Subclasses supply showBasic, which the more-options button invokes. queryInput, centerPanel and
 * createAgentButton stay null until the first setModel call, so constructQuery and the layout need
 * that call first. getMainTermText and setTermText check queryInput for null instead.
 */
public abstract class AdvancedSearchPanel extends JPanel {
    private DatabaseServicePanel2 servicePanel;
    private JButton searchButton;
    private JButton showBasicButton = new MoreOptionsButton(false, false);
    private JButton closeSearchButton;
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    /**
     * Spins while the shared action is in cancel mode; the listener added in the constructor
     * starts and stops it.
     */
    private AnimatedLabel animation = new AnimatedLabel(0);
    private AdvancedQueryInput queryInput;
    private GPanel centerPanel;
    /**
     * getQuery compares the combo selection with ANY using ==, which works because the combo is
     * filled with these same constant strings.
     */
    private static final String ANY = "any";
    private static final String ALL = "all";
    private ISeekMenuManager menuHelper;
    private JButton createAgentButton;

    /**
     * Any model change puts the shared action back into search mode on the event thread. setModel
     * moves this listener from the old model to the new one, so only the current model drives it.
     */
    ModelListener modelListener = new ModelListener() {
        public void modelChanged() {
            EdtUtilities.runInEventThread(new Runnable() {
                public void run() {
                    searchOrCancelAction.setCancel(false);
                }
            });
        }
    };
    /**
     * Guards the one-time setup in setModel. Later calls return right after moving the model
     * listener, so the query input, layout, key bindings and service listener stay tied to the
     * service passed on the first call.
     */
    private boolean modelSet = false;
    ListenerList currentModel;

    /**
     * Service that currently has listener registered; fieldsChanged reads its search fields.
     */
    private DatabaseService listeningTo = null;

    DatabaseServiceListener listener = new DatabaseServiceListener() {
        @Override
        public void fieldsChanged() {
            // The fields are read on the calling thread and captured as final values, so the
            // Runnable below can use them on the event thread.
            final QueryField[] searchFields = listeningTo.getSearchFields();
            // Records whether either branch moved a panel, so the outer panel rebuilds its centre
            // only after a swap.
            final AtomicBoolean ab = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    // Switches to the term grid when the service now has fields but the text box
                    // is showing.
                    if (searchFields != null && searchFields.length > 0 && !queryInput.fieldsShowing) {
                        queryInput.fieldsShowing = true;
                        queryInput.remove(queryInput.basicCenterPanel);
                        queryInput.add(queryInput.centerPanel, BorderLayout.CENTER);
                        ab.set(true);
                    } else if (searchFields == null || (searchFields.length == 0 && queryInput.fieldsShowing)) {
                        queryInput.fieldsShowing = false;
                        queryInput.remove(queryInput.centerPanel);
                        queryInput.add(queryInput.basicCenterPanel, BorderLayout.CENTER);
                        ab.set(true);
                    }
                    // Swing gives a component only one parent, and queryInput.add has just pulled
                    // a panel back into queryInput. So the outer panel drops what it was showing
                    // and re-adds whatever getFieldInputPanel now reports, which moves that panel
                    // back here.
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

        // Rebuilds the option components inside queryInput's existing bottom panel, keeping the
        // current query's values. The outer layout was chosen at setModel time from
        // hasManyExtendedOptions and is not redone here.
        public void extendedSearchOptionsChanged() {
            queryInput.reloadExtendedOptions();
        }
    };


    /**
     * Passes the query built from the current form to the service panel. initializeLayout adds the
     * button only when the service panel is agent searchable.
     */
    GeneiousAction createAgentAction = new GeneiousAction(new GeneiousActionOptions("Create Agent...").setToolbarName("Create Agent...")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            servicePanel.createAgent(constructQuery());
        }
    };

    /**
     * Links the progress animation to the shared action and builds the search button from that
     * action. Layout is deferred to setModel. servicePanel is assigned last, but the listeners
     * that read it fire only later.
     */
    public AdvancedSearchPanel(final DatabaseServicePanel2 servicePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, ISeekMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        setOpaque(false);

        this.searchOrCancelAction = searchOrCancelAction;
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
                if (AdvancedSearchPanel.this.searchOrCancelAction.isCancelAction()) {
                    animation.startAnimation();
                } else {
                    animation.stopAnimation();
                }
            }
        });

        searchButton = new JButton(searchOrCancelAction);

        // The text mentions the ctrl key, which searchAction reads through CTRL_MASK.
        searchOrCancelAction.addSearchButton(searchButton, ". When searching your local documents, hold down the ctrl key to display the search text passed to the database.");

        // searchAction and cancelSearchAction are field initialisers, which run before this
        // constructor body, so both are non-null here.
        searchOrCancelAction.setAdvancedActions(searchAction, cancelSearchAction);

        closeSearchButton = new CloseButton(null, false);
        // Hides the containing panel, clears the menu's advanced-search state and runs a new
        // browse query on the service panel. The Escape binding in setModel does the same.
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                AdvancedSearchPanel.this.menuHelper.getStandardActions().setAdvancedSearchShowing(false);
                AdvancedSearchPanel.this.servicePanel.searchDatabase(SearchQuery.SearchQueries.newBrowseQuery());
            }
        });

        showBasicButton.setMargin(new Insets(0, 0, 0, 0));
        closeSearchButton.setMargin(new Insets(0, 0, 0, 0));

        this.servicePanel = servicePanel;
    }



    abstract public void showBasic();



    /**
     * Each call moves modelListener to the given model. Only the first call goes past the modelSet
     * check to build the form from databaseService.
     */
    public void setModel(DatabaseService databaseService, ListenerList model) {
        if(currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        model.addListener(modelListener);
        currentModel = model;
        if (modelSet) return;
        modelSet = true;
        // Built here rather than in the constructor, because initializeLayout, called below, adds
        // it to the button row.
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
        // A null query gives an empty term grid and an empty text box, and leaves the options at
        // whatever values getExtendedComponents gives for a null query.
        queryInput = new AdvancedQueryInput(databaseService, null);
        centerPanel = queryInput.getFieldInputPanel();

        // initializeLayout needs queryInput and centerPanel, so it runs after both are set.
        initializeLayout();

        AbstractAction searchOnEnterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // doClick fires the button's action, which is the shared searchOrCancelAction.
                searchButton.doClick();
            }
        };

        AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                menuHelper.getStandardActions().setAdvancedSearchShowing(false);
                servicePanel.searchDatabase(SearchQuery.SearchQueries.newBrowseQuery());
            }
        };
        registerKeyboardAction(searchOnEnterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Escape is bound only for browsable services, the same condition under which
        // initializeLayout shows the close button.
        if (servicePanel.isBrowsable()) {
            registerKeyboardAction(closeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        // Moves the service listener to the new service so that fieldsChanged reads the right
        // field list.
        if (listeningTo != databaseService) {
            if (listeningTo != null) {
                listeningTo.removeDatabaseServiceListener(listener);
            }
            listeningTo = databaseService;
            listeningTo.addDatabaseServiceListener(listener);
        }
    }

    /**
     * Moves queryInput's field panel and options panel out of queryInput and into this panel. Five
     * or fewer options sit at the start of the button row. With more than five, the options get
     * their own row above the buttons.
     */
    private void initializeLayout() {
        removeAll();
        setLayout(new BorderLayout(0, 5));

        JPanel extendedInputPanel = queryInput.getExtendedInputPanel();

        // Both panels are removed from queryInput explicitly before they are re-added here.
        queryInput.remove(centerPanel);
        queryInput.remove(extendedInputPanel);

        add(centerPanel, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new GridBagLayout());

        // One constraints object is reused for the whole row. RELATIVE places each component after
        // the previous one, and only weightx and gridwidth change between adds.
        GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        bottomPanel.setOpaque(false);

        bottomPanel.setBorder(new EmptyBorder(0, 5, 0, 5));

        gbc.weightx = 0.0;

        if(!queryInput.hasManyExtendedOptions()) {
            bottomPanel.add(extendedInputPanel, gbc);
        }

        // This empty panel takes all spare width, which pushes the buttons that follow to the
        // right edge.
        gbc.weightx = 1.0;
        bottomPanel.add(new GPanel(), gbc);

        gbc.weightx = 0.0;
        if(servicePanel.isAgentSearchable()) {
            bottomPanel.add(createAgentButton, gbc);
        }
        bottomPanel.add(searchButton, gbc);
        GPanel animationWrapper = new GPanel(new BorderLayout());
        animationWrapper.setPreferredSize(new Dimension(16, 16));
        animationWrapper.add(animation, BorderLayout.CENTER);
        bottomPanel.add(animationWrapper, gbc);

        gbc.weightx = 0.0;
        if (servicePanel.isBrowsable()) {
            bottomPanel.add(showBasicButton, gbc);
            // REMAINDER is set just before the last component, so it ends the row.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            bottomPanel.add(closeSearchButton, gbc);
        } else {
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            bottomPanel.add(showBasicButton, gbc);
        }

        if(queryInput.hasManyExtendedOptions()) {
            GPanel southPanel = new GPanel(new BorderLayout(0, 10));
            southPanel.add(extendedInputPanel, BorderLayout.CENTER);
            southPanel.add(bottomPanel, BorderLayout.SOUTH);
            southPanel.add(Box.createHorizontalStrut(10), BorderLayout.EAST);
            // Non-Mac platforms also get a left strut to match the right one.
            if(!SystemUtilities.isMac()) {
                southPanel.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
            }
            add(southPanel, BorderLayout.SOUTH);
        } else {
            add(bottomPanel, BorderLayout.SOUTH);
        }


        revalidate();
        repaint();
    }

    public StatusProvider getStatusProvider() {
        return null;
    }

    AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent event) {
            Query query;
            try {
                // The flag is set from the ctrl modifier on every search, so a search without ctrl
                // clears it. It is set before the query is built.
                PrivateServices.setShowSearchText((event.getModifiers() & ActionEvent.CTRL_MASK) != 0);
                query = constructQuery();
            } catch (IllegalArgumentException ex) {
                Dialogs.showMessageDialog("Error building query: " + ex.getMessage(), "Error building query", null, Dialogs.DialogIcon.ERROR);
                return;
            }
            repaint();
            servicePanel.searchDatabase(query);
            revalidate();
            repaint();
        }
    };

    /**
     * Delegates to AdvancedQueryInput.getQuery, which fails if setModel has not run. In grid mode
     * getQuery also saves String term values to the search history, so every caller, including the
     * term-text helpers, has that side effect.
     */
    public Query constructQuery() {
        return queryInput.getQuery();
    }

    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            repaint();
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };

    public void setDatabasePanel(DatabaseServicePanel2 databasePanel) {
        this.servicePanel = databasePanel;
    }

    /**
     * Returns the first value of the current query when that value is a String, or "" otherwise.
     * The compound check runs second, so for a query matching both types its value wins.
     */
    public String getMainTermText() {
        if (queryInput == null) {
            return "";
        }
        Query query = constructQuery();
        String text = "";
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedSearchQueryTerm = (AdvancedSearchQueryTerm)query;
            Object o = advancedSearchQueryTerm.getValues()[0];
            if (o instanceof String) {
                String value = (String)o;
                text = value;
            }
        }
        if (query instanceof SearchQuery.CompoundQuery) {
            SearchQuery.CompoundQuery query1 = (SearchQuery.CompoundQuery)query;
            Object[] values = SearchQuery.SearchQueries.getCompoundValues(query1);
            Object o = values[0];
            if (o instanceof String) {
                String s = (String)o;
                text = s;
            }
        }
        return text;
    }

    /**
     * setAllTermText is not read. The current query is built only to find its first term, and the
     * text goes into that term.
     */
    public void setTermText(String text, boolean setAllTermText) {
        if (queryInput == null) {
            return;
        }
        Query query = constructQuery();
        _setTermText(query, text);
    }

    /**
     * Follows the first child of each compound query down to a single term, then writes text as
     * the form's first value. A compound query with no children leaves the form unchanged.
     */
    private void _setTermText(Query query, String text) {
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            //Query term
            Object[] values = term.getValues();
            Object value = values[0];
            queryInput.setFirstValue(new Object[]{text});
        }
        else if (query instanceof CompoundSearchQuery) {
            List<? extends Query> children = ((CompoundSearchQuery)query).getChildren();
            if(children.size() > 0) {
                _setTermText(children.get(0), text);
            }
        }
    }

    public QueryInputComponent getQueryInput() {
        return queryInput;
    }

    /**
     * Owns two alternative centre panels and an options panel. centerPanel holds the match any/all
     * row above a SearchTermsPanel grid, and basicCenterPanel holds a label and a history text
     * field. fieldsShowing decides which one getQuery reads and getFieldInputPanel returns.
     */
    public static class AdvancedQueryInput extends QueryInputComponent {

        private SearchTermsPanel searchTermsPanel;
        private HistorySearchField basicSearchField = new HistorySearchField("searchHistory", "");
        private JComboBox anyAllCombo;
        GPanel centerPanel;
        GPanel basicCenterPanel;
        private JPanel bottomPanel;
        /**
         * Starts true. initializeLayout sets it false when the service has no search fields, and
         * the outer panel's listener flips it when the fields change.
         */
        boolean fieldsShowing = true;
        private boolean hasManyExtendedOptions;

        /**
         * More than five options switch initializeExtendedInput to the boxed two-column layout.
         * With five or fewer, the modulo break and the last-index check both fall on the final
         * component, so the options form a single row.
         */
        private static final int MANY_OPTIONS_LIMIT = 5;
        private final DatabaseService databaseService;

        /**
         * A BasicSearchQuery becomes an all-field CONTAINS term on its search text, carrying only
         * those extended options that have a non-null value. Any other non-null query must be an
         * AdvancedSearchQueryTerm or a CompoundSearchQuery, or an IllegalArgumentException is
         * thrown.
         */
        public AdvancedQueryInput(DatabaseService service, final Query query) {
            this.databaseService = service;
            final Query initialQuery;
            if (query instanceof BasicSearchQuery) {
                HashMap<String, Object> advancedOptions = new HashMap<String, Object>();
                for (ExtendedSearchOption o : service.getExtendedSearchOptions(false)) {
                    String code = o.getCode();
                    Object value = query.getExtendedOptionValue(code);
                    if (value != null) {
                        advancedOptions.put(code, value);
                    }
                }
                initialQuery = SearchQuery.SearchQueries.newFieldQueryWithOptions(SearchQuery.allField, Condition.CONTAINS, new Object[] {((BasicSearchQuery)query).getSearchText()}, advancedOptions);
            } else {
                initialQuery = query;

                if (!(query instanceof AdvancedSearchQueryTerm) && !(query instanceof CompoundSearchQuery) && query != null) {
                    throw new IllegalArgumentException("Unknown query type");
                }
            }

            // initializeLayout adds the panels built by the two steps before it, so this order is
            // required.
            initializeCenterPanel(initialQuery);
            initializeExtendedInput(initialQuery);
            initializeLayout();
        }

        /**
         * Reuses existing panels after clearing them, but builds a new SearchTermsPanel and combo
         * box on each call.
         */
        private void initializeCenterPanel(Query initialQuery) {
            if(centerPanel == null) {
                centerPanel = new GPanel(new BorderLayout());
            } else {
                centerPanel.removeAll();
            }
            if(basicCenterPanel == null) {
                basicCenterPanel = new GPanel(new BorderLayout(10, 0));
            } else {
                basicCenterPanel.removeAll();
            }
            searchTermsPanel = new SearchTermsPanel(databaseService, initialQuery);
            centerPanel.add(searchTermsPanel, BorderLayout.CENTER);
            if(!SystemUtilities.isMac()) {
                centerPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 0, 10), new RoundedShadowBorder()));
            } else {
                centerPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 10), new RoundedShadowBorder()));
            }
            centerPanel.setBackground(Color.white);

            // multiQuery is set only for a compound query. A non-null query left over is a single
            // term, which the constructor guarantees.
            Query multiQuery = null;
            if(initialQuery instanceof CompoundSearchQuery) {
                multiQuery = initialQuery;
            }

            // For a single-term query, the basic text box is pre-filled with the toString of the
            // term's first value. For example, values ["kinase"] gives the text kinase.
            if(initialQuery != null && !(multiQuery instanceof CompoundSearchQuery)) {
                AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm) initialQuery;
                Object text = queryTerm.getValues()[0];
                basicSearchField.setText(text.toString());
            }

            basicCenterPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            basicCenterPanel.add(basicSearchField, BorderLayout.CENTER);
            basicCenterPanel.add(new GLabel("Search for:", false), BorderLayout.WEST);

            // The combo starts on ALL, its first item, and switches to ANY only for a compound
            // query whose operator is OR.
            anyAllCombo = new GComboBox(new String[]{
                    ALL, ANY
            });
            if(multiQuery != null && ((CompoundSearchQuery)multiQuery).getOperator().equals(CompoundSearchQuery.Operator.OR)) {
                anyAllCombo.setSelectedItem(ANY);
            }
            anyAllCombo.setOpaque(false);
            JLabel matchLabel = new JLabel("Match");
            JLabel ofTheFollowingLabel = new JLabel("of the following:");
            matchLabel.setOpaque(false);
            ofTheFollowingLabel.setOpaque(false);
            JPanel matchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
            matchPanel.setOpaque(false);
            matchPanel.add(matchLabel);
            matchPanel.add(anyAllCombo);
            matchPanel.add(ofTheFollowingLabel);
            matchPanel.setOpaque(true);
            matchPanel.setBackground(Color.white);
            centerPanel.add(matchPanel, BorderLayout.NORTH);
        }

        /**
         * Rebuilds bottomPanel from the service's extended options, with values taken from
         * initialQuery, and recomputes hasManyExtendedOptions.
         */
        private void initializeExtendedInput(Query initialQuery) {
            if(bottomPanel == null) {
                bottomPanel = new GPanel(new GridBagLayout());
            } else {
                bottomPanel.removeAll();
                // The layout is reset because the many-options branch below replaces it with a
                // BorderLayout.
                bottomPanel.setLayout(new GridBagLayout());
            }
            ExtendedComponent[] extendedComponents = getExtendedComponents(databaseService, true, initialQuery);
            hasManyExtendedOptions = extendedComponents.length > MANY_OPTIONS_LIMIT;
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 0.0;
            constraints.insets = new Insets(0, 0, 5, 10);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 0.0;
            if(!hasManyExtendedOptions) {
                for (int i = 0; i < extendedComponents.length; i++) {
                    // With few options each entry adds getLabelComponent. With many, the label and
                    // component are added separately through OptionsPanel.
                    JComponent component = extendedComponents[i].getLabelComponent();
                    if ((i + 1) % MANY_OPTIONS_LIMIT == 0 || i == extendedComponents.length - 1) {
                        constraints.gridwidth = GridBagConstraints.REMAINDER;
                    } else {
                        constraints.gridwidth = 1;
                    }
                    bottomPanel.add(component, constraints);
                }
            } else {
                bottomPanel.setBorder(new RoundedShadowBorder());
                Color backgroundColor = Color.white;
                OptionsPanel panel1 = new OptionsPanel(false, false);
                OptionsPanel panel2 = new OptionsPanel(false, false);
                for(int i = 0; i < extendedComponents.length; i++) {
                    ExtendedComponent comp = extendedComponents[i];
                    // Even indexes go to the left column and odd ones to the right. For example,
                    // seven options put indexes 0, 2, 4 and 6 on the left and 1, 3 and 5 on the
                    // right.
                    OptionsPanel panel = i % 2 == 0 ? panel1 : panel2;
                    JComponent component = comp.getComponent();

                    // A short prototype value and a single text column keep the preferred widths
                    // small, so the two columns can share the panel's width.
                    if(component instanceof GComboBox) {
                        ((GComboBox)component).setPrototypeDisplayValue("asdf");
                    } else if(component instanceof JTextField) {
                        ((JTextField)component).setColumns(1);
                    }

                    if(comp.getLabel() == null) {
                        panel.addComponent(component, true);
                    } else {
                        panel.addComponentWithLabel(comp.getLabel(), component, true);
                    }
                }

                JPanel optionsPanel = new GPanel(new GridLayout(1, 2));
                optionsPanel.setBackground(backgroundColor);
                optionsPanel.setOpaque(true);
                optionsPanel.add(panel1);
                optionsPanel.add(panel2);

                GLabel lbl = new GLabel("Options", false);

                lbl.setOpaque(true);
                lbl.setBackground(backgroundColor);
                lbl.setHorizontalTextPosition(SwingConstants.LEFT);
                bottomPanel.setLayout(new BorderLayout());
                bottomPanel.setBorder(new RoundedShadowBorder());
                bottomPanel.add(optionsPanel, BorderLayout.CENTER);
                bottomPanel.add(lbl, BorderLayout.NORTH);
            }
        }

        @Override
        public void reloadExtendedOptions() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInput(getQuery());
                }
            });
        }

        /**
         * Uses the service's fields at this moment to pick the centre panel. It only ever sets
         * fieldsShowing to false, because the field already starts true.
         */
        private void initializeLayout() {
            removeAll();
            setLayout(new BorderLayout(0, 5));
            QueryField[] queryFields = databaseService.getSearchFields();

            if (queryFields == null || queryFields.length == 0) {
                add(basicCenterPanel, BorderLayout.CENTER);
                fieldsShowing = false;
            } else {
                add(centerPanel, BorderLayout.CENTER);
            }
            add(bottomPanel, BorderLayout.SOUTH);
        }

        @Override
        public Query getQuery() {
            if(!fieldsShowing) {
                return SearchQuery.SearchQueries.newFieldQueryWithOptions(SearchQuery.allField, Condition.CONTAINS, new Object[] {basicSearchField.getText()}, getExtendedOtionsValues(true));
            } else {
                List<SearchTermsPanel.SearchTerm> terms = searchTermsPanel.getTerms();

                int termCount = terms.size();
                SearchQuery[] queryTerms = new SearchQuery[termCount];
                for (int i = 0; i < termCount; i++) {
                    SearchTermsPanel.SearchTerm term = terms.get(i);
                    Field field = new Field(term.getField().field);
                    Condition condition = term.getCondition();
                    Object value = term.getValue();
                    // A null term value becomes "", so the query always has a value to search
                    // with.
                    if (value == null) {
                        value = "";
                    }
                    // Values of enumerated fields that contain a space are wrapped in double
                    // quotes. For example, Homo sapiens becomes "Homo sapiens".
                    if (field.isEnumeratedType() && value.toString().contains(" ")) {
                        value = '"' + value.toString() + '"';
                    }
                    Object[] values;
                    if (value instanceof Object[]) {
                        values = (Object[]) value;
                    } else {
                        values = new Object[]{value};
                    }
                    // Null elements in a multi-value term are replaced with "" in the array that
                    // was passed in.
                    for (int cnt = 0; cnt < values.length; cnt++) {
                        if (values[cnt] == null) {
                            values[cnt] = "";
                        }
                    }
                    // Saves the raw term value for String fields, so building a query adds words
                    // to the same history that the basic text field uses.
                    if(field.getType() == String.class) {
                        HistorySearchField.saveDictionaryWord("searchHistory", (String) term.getValue());
                    }
                    // Options are attached to a term only when it is the only row. With one row,
                    // both that term and the compound query wrapping it carry the options.
                    if(termCount > 1) {
                        queryTerms[i] = SearchQuery.SearchQueries.newFieldQuery(field, condition, values);
                    } else { //single term we can use extended opts
                        queryTerms[i] = SearchQuery.SearchQueries.newFieldQueryWithOptions(field, condition, values, getExtendedOtionsValues(true));
                    }
                }

                // The compound query gets the option values whatever the term count.
                if(anyAllCombo.getSelectedItem() == ANY) {
                    return SearchQuery.SearchQueries.newOrQuery(queryTerms, getExtendedOtionsValues(true));
                } else {
                    return SearchQuery.SearchQueries.newAndQuery(queryTerms, getExtendedOtionsValues(true));
                }
            }
        }

        public boolean hasManyExtendedOptions() {
            return this.hasManyExtendedOptions;
        }

        /**
         * Returns whichever centre panel matches fieldsShowing. The outer panel calls this to
         * decide what to place in its centre.
         */
        public GPanel getFieldInputPanel() {
            return fieldsShowing ? centerPanel : basicCenterPanel;
        }

        public JPanel getExtendedInputPanel() {
            return bottomPanel;
        }

        /**
         * In text-box mode, a Date first value is ignored and any other first value is shown
         * through toString. In grid mode, the array is handed to the term grid unchanged.
         */
        public void setFirstValue(Object[] objects) {
            if (!fieldsShowing && !(objects[0] instanceof Date)) {
                basicSearchField.setText(objects[0].toString());
            } else if (fieldsShowing) {
                searchTermsPanel.setFirstValue(objects);
            }
        }
    }
}
