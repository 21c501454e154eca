/*
 * Builds the basic database search row: a query input (extended options, a history text field and
 * check boxes), a search/cancel button, a busy animation, a more-options or create-agent button
 * and a close button. The constructor only wires the shared search-or-cancel action and creates
 * parts; the layout is built by the first setModel call, and later calls only move the model
 * listener. Searching builds a Query from the input, saves the text to the field's history and
 * passes the query to the DatabasePanel. The nested input guesses the sequence type from typed
 * text and selects the matching combo item until the user picks one, and guessing is re-enabled
 * when the panel or its parent is hidden. Closing by button or Escape hides the parent, clears the
 * search menu state and asks for a browse query.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.components.BigIconComboBox;
import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.GeneiousRuntime;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply showAdvanced. On its first call, setModel registers a listener on getParent(),
 * so the panel must already have a parent by then.
 */
abstract public class BasicSearchPanel extends JPanel {
    private DatabasePanel servicePanel;

    /**
     * Shared with the search panel; the button's action switches between searchAction and
     * cancelSearchAction, and its change events drive the animation.
     */
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JButton searchButton;
    private MoreOptionsButton showAdvancedButton = new MoreOptionsButton(true, false);
    private JButton closeSearchButton;
    private JButton createAgentButton;
    private AnimatedLabel animation;
    /**
     * Recomputed from the service panel each time the row is laid out.
     */
    private boolean advancedEnabled = true;

    private BasicQueryInput queryInput;

    /**
     * 10 px gap to the right of each row component; the nested input class uses it too.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 10);

    private MenuHelper menuHelper;

    /**
     * Below this text field width the more-options button drops its label to give the field room.
     */
    private static final int MIN_PREFERRED_TEXTFIELD_WIDTH = 150;

    /**
     * Re-enables type guessing when this panel or its parent is hidden; it is created and
     * registered once per instance.
     */
    ComponentAdapter visibilityListener;

    /**
     * Static, so it is shared by all panels; -1 means not yet measured. Holds the labelled button
     * width minus its unlabelled width.
     */
    private static int buttonWidthDifference = -1;

    // *********************************  Search Button Actions *********************************************************

    AbstractAction searchAction = new AbstractAction("Search") {
        // The query is built before the text is saved to history, so the search uses exactly what
        // was typed.
        public void actionPerformed(ActionEvent e) {
            Query query = getQuery();

            // save the search string text
            String searchText = queryInput.getSearchText();
            queryInput.getSearchTextField().saveDictionaryWord(searchText);

            repaint();
            // Revalidate and repaint after starting the search so the row lays out again with the
            // action's new state.
            servicePanel.searchDatabase(query);
            revalidate();
            repaint();
        }
    };

    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            repaint();
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };

    /**
     * Does nothing; it exists so setModel has a listener to attach to and detach from each model.
     */
    ModelListener modelListener = new ModelListener() {
        public void modelChanged() {
        }
    };

    /**
     * Does not build the layout; setModel must be called before most other methods.
     */
    public BasicSearchPanel(DatabasePanel servicePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, final MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
        this.setBorder(new EmptyBorder(10, 3, 10, 5));
        this.searchOrCancelAction = searchOrCancelAction;
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
                // Animates while the shared action is in its cancel state, that is while a search
                // is running.
                if (BasicSearchPanel.this.searchOrCancelAction.isCancelAction()) {
                    animation.startAnimation();
                } else {
                    animation.stopAnimation();
                }
            }
        });

        setOpaque(false);
        setLayout(new GridBagLayout());

        this.searchButton = new JButton(searchOrCancelAction);
        searchOrCancelAction.addSearchButton(searchButton, "");
        // Hands the search and cancel actions to the shared action, which picks between them for
        // the button.
        searchOrCancelAction.setBasicActions(searchAction, cancelSearchAction);

        closeSearchButton = new CloseButton(null, false);

        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Close down the search pane
                getParent().setVisible(false);
                menuHelper.getStandardActions().setSearchVisible(false);
                // Qualified with BasicSearchPanel.this so it reads the field, which
                // setDatabasePanel can replace, and not the constructor parameter of the same
                // name. The browse query returns the listing to browsing.
                BasicSearchPanel.this.servicePanel.searchDatabase(SearchQuery.Factory.createBrowseQuery());
            }
        });

        this.servicePanel = servicePanel;
        closeSearchButton.setMargin(new Insets(0, 0, 0, 0));
        // Fixed 16x16 size so the layout reserves the same space whether or not it is animating.
        animation = new AnimatedLabel(0) {
            public Dimension getPreferredSize() {
                return new Dimension(16, 16);
            }

            public Dimension getMinimumSize() {

                return new Dimension(16, 16);
            }
        };
    }

    /**
     * Does nothing before setModel has created the input.
     */
    public void focusSearchField() {
        if (queryInput != null) {
            queryInput.focusSearchField();
        }
    }

    // Remove the current model and add a new one
    private boolean modelSet = false;

    /**
     * Model currently carrying modelListener; null until the first setModel.
     */
    private SearchModel currentModel = null;

    /**
     * Every call moves modelListener from the old model to the new one; only the first call builds
     * the UI, so the service argument is used only then.
     */
    public void setModel(DatabaseService service, SearchModel model) {
        if (currentModel != null) {
            currentModel.removeModelListener(modelListener);
        }

        model.addModelListener(modelListener);

        currentModel = model;

        if (modelSet) {
            return;
        }

        // A null query leaves the text field empty at start.
        queryInput = new BasicQueryInput(service, null);

        // We start with the button saying "More Options"
        if (buttonWidthDifference == -1) {
            // Measured once with the label and once without. For example, 110 px labelled and 30
            // px empty gives a difference of 80.
            int moreOptionsWidth = (int) showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("", "");
            buttonWidthDifference = moreOptionsWidth - ((int) showAdvancedButton.getPreferredSize().getWidth());
            showAdvancedButton.setText("More Options", "Fewer Options");
        }

        final ComponentAdapter widthListener = new ComponentAdapter() {

            // Uses two thresholds so the label does not flicker. With a difference of 80, a field
            // under 150 px clears the label, and it comes back only when the field reaches 230 px;
            // between 150 and 229 the text stays as it is, since restoring the label shrinks the
            // field by about the difference.
            public void componentResized(ComponentEvent e) {

                if (queryInput.getSearchTextField().getSize().getWidth() < MIN_PREFERRED_TEXTFIELD_WIDTH) {

                    showAdvancedButton.setText("", "");

                } else if (queryInput.getSearchTextField().getSize().getWidth() - buttonWidthDifference >= MIN_PREFERRED_TEXTFIELD_WIDTH) {

                    showAdvancedButton.setText("More Options", "Fewer Options");
                }
            }
        };

        queryInput.getSearchTextField().addComponentListener(widthListener);

        // Re-check the button text when the panel is added to a component hierarchy
        addAncestorListener(new AncestorListener() {
        public void ancestorAdded(AncestorEvent event) {

            // Skip while the panel has no size yet
            if (((int) getSize().getWidth()) == 0) {
                return;
            }

            // Recompute the button text for the current width
            widthListener.componentResized(null);
        }
        public void ancestorRemoved(AncestorEvent event) {
        }
        public void ancestorMoved(AncestorEvent event) {
        }
        });

        modelSet = true;
        // Clears anything already in the panel before the row is built.
        removeAll();

        // Final because the searchableFieldsChanged listener below reuses this same object, so it
        // sees whatever values were last set here.
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.weighty = 0;
        constraints.insets = new Insets(0, 0, 0, 0);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;

        // Only the query input takes extra width (weightx 1, fill BOTH).
        add(queryInput, constraints);

        searchButton.setOpaque(false);
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = DEFAULT_INSETS;

        add(searchButton, constraints);

        add(animation, constraints);

        constraints.weightx = 0;

        showAdvancedButton.setOpaque(false);

        showAdvancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                showAdvanced();
            }
        });

        // Creates an agent from the current query; servicePanel here is the field, since setModel
        // has no parameter of that name.
        createAgentButton = new ProOnlyComponents.Button(new GeneiousAction(new GeneiousActionOptions("Create Agent...").setToolbarName("Create Agent...")) {
            public void actionPerformed(ActionEvent e) {
                servicePanel.createAgent(getQuery());
            }
        });
        createAgentButton.setOpaque(false);
        createAgentButton.setMnemonic('C');
        createAgentButton.setToolTipText("Create an agent that will automatically search this service periodically");

        // At most one of the more-options and create-agent buttons is added, and neither is added
        // when the service supports neither.
        advancedEnabled = servicePanel.isAdvancedSearchable();
        if (advancedEnabled) {
            add(showAdvancedButton, constraints);
        } else {
            if (servicePanel.isAgentSearchable()) {
                add(createAgentButton, constraints);
            }
        }

        // Rebuilds the row when the service's searchable fields change, choosing the optional
        // button again. This rebuild does not add the close button.
        service.addDatabaseServiceListener(new DatabaseServiceListener() {
            public void searchableFieldsChanged() {
                removeAll();
                add(queryInput, constraints);
                add(searchButton, constraints);
                add(animation, constraints);

                advancedEnabled = servicePanel.isAdvancedSearchable();
                if (advancedEnabled) {
                    add(showAdvancedButton, constraints);
                } else {
                    if (servicePanel.isAgentSearchable()) {
                        add(createAgentButton, constraints);
                    }
                }
            }
        });
        // NONE keeps the close button at its natural size.
        constraints.fill = GridBagConstraints.NONE;
        if (servicePanel.isBrowsable()) {
            add(closeSearchButton, constraints);
        }

        // Clicks the search button, so Enter goes through the shared action and cancels while a
        // search is running.
        AbstractAction enterKeyPressedAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        };

        AbstractAction escapeKeyPressedAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {

                // Close down the search pane
                getParent().setVisible(false);
                menuHelper.getStandardActions().setSearchVisible(false);
                servicePanel.searchDatabase(SearchQuery.Factory.createBrowseQuery());
            }
        };

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work while focus is in any child, such
        // as the text field.
        registerKeyboardAction(enterKeyPressedAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Escape closes the pane only for browsable services, the same condition that adds the
        // close button.
        if (servicePanel.isBrowsable()) {
            registerKeyboardAction(escapeKeyPressedAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        if (visibilityListener == null) {
            visibilityListener = new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    // Lets guessing resume on the next opening after the user had chosen a type.
                    queryInput.enableTypeGuessing();
                }
            };
            addComponentListener(visibilityListener);
            // Also listen to the parent, which is what gets hidden when the search pane closes
            getParent().addComponentListener(visibilityListener);
        }
    }

    /**
     * Requires setModel to have created the input.
     */
    private Query getQuery() {
        return queryInput.getQuery();
    }

    /**
     * Returns an empty string before setModel.
     */
    public String getSearchText() {
        if (queryInput != null) {
            return queryInput.getSearchText();
        }
        return "";
    }

    public void setDatabasePanel(DatabasePanel panel) {
        this.servicePanel = panel;
    }

    /**
     * Replaces the field text; requires setModel.
     */
    public void setTermText(String searchText, boolean keepText) {
        queryInput.getSearchTextField().setText(searchText);

    }

    public abstract void showAdvanced();

    /**
     * Requires setModel, since the input and the create-agent button are created there. The
     * tooltip is put on the shared action only while disabled.
     */
    public void setEnabled(boolean enabled, String toolTip) {
        super.setEnabled(enabled);
        queryInput.setEnabled(enabled, toolTip);
        searchButton.setEnabled(enabled);
        showAdvancedButton.setEnabled(enabled);
        createAgentButton.setEnabled(enabled);

        if (!enabled) {
            searchOrCancelAction.setToolTipText(toolTip);
        } else {
            searchOrCancelAction.setToolTipText(null);
        }
    }

    public QueryInputComponent getQueryInput() {
        return queryInput;
    }

    /**
     * Search text field with extended inputs from QueryInputComponent. It guesses the search type
     * from typed text until the user picks one.
     */
    public static class BasicQueryInput extends QueryInputComponent {

        HistorySearchField searchTextField = null;

        /**
         * Cleared when the user selects a combo item and set again by enableTypeGuessing.
         */
        private boolean typeGuessingEnabled = true;
        /**
         * Non-zero while detectSearchType itself changes the combo selection, so the item listener
         * can tell those changes from the user's.
         */
        private int settingTypeAutomatically = 0;

        private final DatabaseService databaseService;

        /**
         * Only a BasicSearchQuery fills the text field; any query, including null, still goes to
         * the extended input setup.
         */
        public BasicQueryInput(DatabaseService service, Query searchQuery) {

            this.databaseService = service;
            BasicSearchQuery query = null;
            if (searchQuery instanceof BasicSearchQuery) {
                query = (BasicSearchQuery) searchQuery;
            } 

            searchTextField = new HistorySearchField("searchHistory", "Enter search text");
            searchTextField.addFocusListener(new FocusListener() {
                // Selects all text on focus so typing replaces the previous search.
                public void focusGained(FocusEvent e) {

                    // select all the text on focus
                    int end = searchTextField.getText().length();
                    if (end > 0) {
                        searchTextField.setSelectionStart(0);
                        searchTextField.setSelectionEnd(end);
                    }
                }

                public void focusLost(FocusEvent e) {
                }
            });
            
            if (query != null) {
                searchTextField.setText(query.getSearchText());
            }

            initializeExtendedInputAndLayout(searchQuery);
        }

        public void reloadExtendedOptions() {
            // Rebuilds from the current query so existing selections carry over, on the UI thread
            // now or later.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInputAndLayout(getQuery());
                }
            });
        }

        /**
         * Lays out the non-check-box extended inputs, then the stretching text field, then any
         * check boxes.
         */
        private void initializeExtendedInputAndLayout(Query query) {
            removeAll();
            setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weighty = 0;
            constraints.insets = DEFAULT_INSETS;

            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 0;

            boolean hasEditableBox = false;

            QueryInputComponent.ExtendedInput[] extendedComponents = getExtendedComponents(databaseService, false, query);
            for (QueryInputComponent.ExtendedInput option : extendedComponents) {
                final JComponent component = option.getComponent();
                if (component instanceof BigIconComboBox) {
                    BigIconComboBox c = (BigIconComboBox) component;
                    hasEditableBox = true;
                    c.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // Only SELECTED events count; the matching deselection of the old item
                            // is ignored.
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                if (settingTypeAutomatically == 0) {
                                    // the user has explicitly set the type. Disable guessing
                                    typeGuessingEnabled = false;
                                }
                            }
                        }
                    });
                }

                if (!(component instanceof JCheckBox)) {
                    if (component instanceof BigIconComboBox) {
                        // Combo boxes get a narrower 3 px gap than the default 10 px.
                        constraints.insets = new Insets(0,0,0,3);
                    } else {
                        constraints.insets = DEFAULT_INSETS;
                    }

                    add(component, constraints);
                }
            }

            // Type detection runs on caret moves only when there is a combo box to set.
            if (hasEditableBox) {
                searchTextField.addCaretListener(new CaretListener() {
                    public void caretUpdate(CaretEvent e) {
                        detectSearchType();
                    }
                });
            }

            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;

            // Extra text field height outside Mac
            if (!SystemUtilities.isMac()) {
                // Adds 4 px of internal height to the field on platforms other than Mac.
                constraints.ipady = 4;
            }
            add(searchTextField, constraints);

            // Reset so the check boxes after the field get no extra height.
            constraints.ipady = 0;

            constraints.weightx = 0;

            for (QueryInputComponent.ExtendedInput option : extendedComponents) {
                JComponent component = option.getComponent();
                if (component instanceof JCheckBox) {
                    add(component, constraints);
                }
            }

            revalidate();
            repaint();
        }

        public Query getQuery() {
            // The query combines the raw field text with the extended option values.
            return SearchQuery.Factory.createQuery(searchTextField.getText(), getExtendedOtionsValues(false));
        }

        public void focusSearchField() {
            // Deferred so the focus request runs after pending UI events, for example the pane
            // becoming visible.
            GeneiousRuntime.invokeLater(new Runnable() {
                public void run() {
                    searchTextField.requestFocusInWindow();
                }
            });
        }

        public HistorySearchField getSearchTextField() {
            return searchTextField;
        }

        /**
         * For example, if the text is guessed as nucleotide but has 8 characters, the length is
         * not over 10, so the text item is selected; amino acid needs more than 3 characters.
         */
        private void detectSearchType() {
            if (!typeGuessingEnabled) {
                return;
            }
            // Incremented before the selection changes and decremented after, so the item listener
            // does not read these changes as user choices.
            settingTypeAutomatically++;
            String text = getSearchText();
            SequenceType type = GeneiousRuntime.guessSequenceType(text);

            // pick the search mode from the guessed sequence type
            if (type == SequenceType.AMINO_ACID && text.length() > 3) {
                setSelectedSearchItem(PROTEIN_ITEM);
            } else if (type == SequenceType.NUCLEOTIDE && text.length() > 10) {
                setSelectedSearchItem(NUCLEOTIDE_ITEM);
            } else {
                setSelectedSearchItem(TEXT_ITEM);
            }

            settingTypeAutomatically--;
        }

        private void setSelectedSearchItem(BigIconComboBox.Item item) {
            // Sets the item on every combo box in the basic extended inputs.
            for (String key : basicExtendedInputComponents.keySet()) {
                JComponent component = basicExtendedInputComponents.get(key);
                if (component instanceof BigIconComboBox) {
                    ((BigIconComboBox) component).setSelectedItem(item);
                }
            }
        }

        /**
         * Builds the full query and takes its text: a similarity query gives its first value, and
         * any other type besides BasicSearchQuery throws a RuntimeException.
         */
        public String getSearchText() {
            Query query = getQuery();
            String queryString = "";
            if (query instanceof BasicSearchQuery) {
                queryString = ((BasicSearchQuery) query).getSearchText();
            } else if (query instanceof SearchQuery.SimilarityQuery) {
                queryString = (String) ((SearchQuery.SimilarityQuery)query).getValues()[0];
            } else {
                throw new RuntimeException("unsupported basic search type");
            }

            return queryString;
        }

        public void enableTypeGuessing() {
            typeGuessingEnabled = true;
        }

        /**
         * Tooltip used when re-enabling; the argument is used only when disabling.
         */
        private String toolTip = null;

        /**
         * Only the text field is enabled or disabled here.
         */
        public void setEnabled(boolean enabled, String toolTip) {
            if (!enabled) {
                searchTextField.setEnabled(enabled, toolTip);
            } else {
                searchTextField.setEnabled(enabled, this.toolTip);
            }
        }
    }
}
