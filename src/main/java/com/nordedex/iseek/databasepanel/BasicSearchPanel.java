/*
 * Builds a Swing search bar for one database service. The bar holds a history text field with the
 * service's extended inputs, a search/cancel button with a busy animation, an optional More
 * Options button and an optional close button. The constructor wires the shared search-or-cancel
 * action to the animation. setModel must run afterwards: it creates the BasicQueryInput, lays out
 * the row, and hooks up the service listener, key bindings and visibility listener. Searching
 * reads a query from BasicQueryInput and hands it to the DatabaseSearchHost. Closing, or pressing
 * Escape, hides the parent container and runs a browse query instead. Inside BasicQueryInput, a
 * caret listener guesses from the typed text whether to select protein, nucleotide or plain text
 * in the type combo box, until the user picks a type by hand.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.utilities.Utils;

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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.SequenceType;

import org.apache.log4j.Logger;
import org.virion.jam.util.SimpleListener;

/**
 * A basic search panel, which provides a text box for entering a search, as well as 'show advanced',
 * 'search', and 'cancel' buttons.
 */
public abstract class BasicSearchPanel extends JPanel {

    /**
     * Usage logger; searchAction writes the service's class name to it on every basic search.
     */
    private static final Logger usageTrackingLogger = UsageTrackingConstants.getUsageLogger();

    /**
     * Host that runs and cancels searches. The button handlers and listeners read this field when
     * they fire, so a host set later through setDatabasePanel is the one they use.
     */
    private DatabaseSearchHost servicePanel;
    /**
     * Shared action that switches the search button between search and cancel; its change listener
     * starts and stops the animation.
     */
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JButton searchButton;
    /**
     * Its label is either the full text or empty, chosen by the resize listener in setModel from
     * the width left to the search field.
     */
    private MoreOptionsButton showAdvancedButton = new MoreOptionsButton(true, false);
    private JButton closeSearchButton;
    /**
     * 16x16 busy indicator placed after the search button; it spins while the shared action is in
     * cancel mode.
     */
    private AnimatedLabel animation;
    /**
     * Whether showAdvancedButton is currently in the row, so fieldsChanged adds or removes it only
     * when availability actually changes.
     */
    private boolean advancedEnabled = true;
    /**
     * Stays null until the first setModel call.
     */
    private BasicQueryInput queryInput;
    /**
     * 10-pixel right gap used between components both in this panel and in BasicQueryInput.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 10);

    private MenuManager menuHelper;
    /**
     * Narrowest the search field may get, in pixels, before the More Options label is dropped to
     * give it room.
     */
    private static final int MIN_PREFERRED_TEXTFIELD_WIDTH = 150;
    /**
     * Static, so shared by every panel: -1 means not yet measured; otherwise it is the width the
     * More Options button gains from its label text, measured once in setModel.
     */
    private static int buttonWidthDifference = -1;

    /**
     * Kept in a field so the listener object stays reachable from this panel after it is passed to
     * addWeakDatabaseServiceListener.
     */
    private DatabaseServiceListener listener;

    /**
     * Input row that lays the service's extended components around a history search field and
     * builds a basic query from the field text plus the extended option values.
     */
    public static class BasicQueryInput extends QueryInputComponent {
        HistorySearchField searchTextField = null;
        /**
         * Cleared when the user picks a type in the combo box by hand; enableTypeGuessing sets it
         * again when the panel or its parent is hidden.
         */
        private boolean typeGuessingEnabled = true;
        /**
         * Non-zero only while detectSearchType is changing the combo box itself, so the item
         * listener can tell automatic selections from manual ones.
         */
        private int settingTypeAutomatically = 0;
        private final DatabaseService databaseService;

        /**
         * Only a BasicSearchQuery supplies initial text; any other query, including null, leaves
         * the field empty but is still passed on to build the extended inputs.
         */
        public BasicQueryInput(DatabaseService databaseService, Query initialQuery) {
            this.databaseService = databaseService;
            BasicSearchQuery basicQuery = null;
            if (initialQuery instanceof BasicSearchQuery) {
                basicQuery = (BasicSearchQuery) initialQuery;
            }
            searchTextField = new HistorySearchField("searchHistory", "Enter search text");

            // Focusing a non-empty field selects all its text, so typing replaces the old search;
            // an empty field gets no selection.
            searchTextField.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    int len = searchTextField.getText().length();
                    if (len > 0) {
                        searchTextField.setSelectionStart(0);
                        searchTextField.setSelectionEnd(len);
                    }
                }

                public void focusLost(FocusEvent e) {
                }

            });
            if (basicQuery != null) {
                searchTextField.setText(basicQuery.getSearchText());
            }
            initializeExtendedInputAndLayout(initialQuery);
        }

        /**
         * Rebuilds the extended inputs from the current query so that values already entered carry
         * over; invokeNowOrLater keeps the Swing work on the event thread.
         */
        public void reloadExtendedOptions() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInputAndLayout(getQuery());
                }
            });

        }

        /**
         * Clears and rebuilds the row in three passes. First, extended components other than
         * checkboxes and GPanels go in from left to right. Then the search field takes the spare
         * width. Finally, the checkboxes and GPanels are appended after the field.
         */
        private void initializeExtendedInputAndLayout(Query initialQuery) {
            removeAll();
            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.weighty = 0.0;
            c.insets = DEFAULT_INSETS;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 0.0;

            boolean typeComboFound = false;
            QueryInputComponent.ExtendedComponent[] extendedComponents = getExtendedComponents(databaseService, false, initialQuery);
            for (QueryInputComponent.ExtendedComponent ec : extendedComponents) {
                JComponent component = ec.getDisplayComponent();

                if (component instanceof BigIconComboBox) {
                    BigIconComboBox bicb = (BigIconComboBox) component;
                    typeComboFound = true;
                    bicb.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                // A selection made while the counter is zero came from the user,
                                // so guessing stops until enableTypeGuessing runs.
                                if (settingTypeAutomatically == 0) {
                                    // the change was manually specified
                                    typeGuessingEnabled = false;
                                }
                            }
                        }
                    });
                }
                // Checkboxes and panels are added after the search field
                if (component instanceof JCheckBox || component instanceof GPanel) {
                    continue;
                }
                // The type combo box sits 3 pixels from its neighbour instead of the default 10.
                if (component instanceof BigIconComboBox) {
                    c.insets = new Insets(0, 0, 0, 3);
                } else {
                    c.insets = DEFAULT_INSETS;
                }
                add(component, c);
            }
            // The caret listener is added only when a type combo box exists; each caret move
            // re-runs the guess.
            if (typeComboFound) {
                searchTextField.addCaretListener(new CaretListener() {
                    public void caretUpdate(CaretEvent e) {
                        detectSearchType();
                    }
                });
            }

            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            // Adds 4 pixels of internal height to the field on platforms other than Mac.
            if (!SystemUtilities.isMac())
                c.ipady = 4;
            add(searchTextField, c);
            // Reset so that the checkboxes and panels added after the field neither stretch nor
            // get the extra padding.
            c.ipady = 0;
            c.weightx = 0;

            for (QueryInputComponent.ExtendedComponent ec : extendedComponents) {
                JComponent component = ec.getDisplayComponent();
                if (component instanceof JCheckBox) {
                    add(component, c);
                }
                if (component instanceof GPanel){
                    add(component,c);
                }
            }
            revalidate();
            repaint();
        }

        /**
         * Builds a new query on every call from the current field text and extended values;
         * nothing is cached.
         */
        public Query getQuery() {
            return SearchQuery.SearchQueryFactory.createBasicQuery(searchTextField.getText(), getExtendedOtionsValues(false));
        }

        /**
         * The history popup is turned off while focus is requested and text selected, and is
         * turned back on in a later event, after this focus change has been handled.
         */
        public void focusSearchField() {
            Utils.invokeLater(new Runnable() {
                public void run() {
                    if (searchTextField != null) {
                        searchTextField.setPopupEnabled(false);
                        searchTextField.requestFocusInWindow();
                        searchTextField.selectAll();
                        Utils.invokeLater(new Runnable() {
                            public void run() {
                                searchTextField.setPopupEnabled(true);
                            }
                        });
                    }
                }
            });
        }

        public HistorySearchField getSearchTextField() {
            return searchTextField;
        }

        /**
         * Raising the counter around setSelectedSearchItem makes the item listener treat the
         * resulting selection as automatic, so guessing stays on.
         */
        private void detectSearchType() {
            if (!typeGuessingEnabled) {
                return;
            }
            settingTypeAutomatically++;
            String searchText = getSearchText();
            setSelectedSearchItem(guessSearchTextType(searchText));
            settingTypeAutomatically--;
        }

        /**
         * @return the search type item that fits the text: protein, nucleotide or plain text
         */
        public static BigIconComboBox.BigIconComboItem guessSearchTextType(String searchText) {
            // Length thresholds guard short text. Four characters detected as amino acid give
            // PROTEIN_ITEM, while four characters detected as nucleotide give TEXT_ITEM, since
            // nucleotide needs more than 10.
            SequenceType detected = Utils.guessTextType(searchText);
            if (detected == SequenceType.AMINO_ACID && searchText.length()>3) {
                return PROTEIN_ITEM;
            } else if (detected == SequenceType.NUCLEOTIDE && searchText.length()>10) {
                return NUCLEOTIDE_ITEM;
            } else {
                return TEXT_ITEM;
            }
        }

        private void setSelectedSearchItem(BigIconComboBox.BigIconComboItem item) {
            // Applies the item to every BigIconComboBox among the basic extended inputs.
            for (String key : basicExtendedInputComponents.keySet()) {
                JComponent field = basicExtendedInputComponents.get(key);
                if (field instanceof BigIconComboBox) {
                    ((BigIconComboBox) field).setSelectedItem(item);
                }
            }
        }

        /**
         * The text comes from the query the factory builds: a basic query gives its search text
         * and a similarity query its first value. Any other query type throws a RuntimeException.
         */
        public String getSearchText() {
            Query query = getQuery();
            String term;
            if (query instanceof BasicSearchQuery) {
                term = ((BasicSearchQuery) query).getSearchText();
            } else if (query instanceof SearchQuery.SimilarityQuery) {
                term = (String) ((SearchQuery.SimilarityQuery) query).getValues()[0];
            } else {
                throw new RuntimeException("unsupported basic search type");
            }
            return term;
        }

        public void enableTypeGuessing() {
            typeGuessingEnabled = true;
        }

        private String toolTip = null;

        public void setEnabled(boolean enabled, String tooltip) {
            // Disabling passes the caller's tooltip to the field; enabling passes the toolTip
            // field instead of the argument.
            if (!enabled) {
                searchTextField.setEnabled(enabled, tooltip);
            } else {
                searchTextField.setEnabled(enabled, toolTip);
            }
        }
    }


    /**
     * Constructs a new basic search panel
     *
     * @param databasePanel        DatabasePanel to be used with this search panel
     * @param searchOrCancelAction The Action that handles search and cancel button presses and keeps track of the
     *                             state of the search panel
     */
    public BasicSearchPanel(DatabaseSearchHost databasePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, MenuManager menuHelper) {
        // The constructor only creates the buttons and animation; the row itself is laid out in
        // setModel.
        this.menuHelper = menuHelper;
        this.setBorder(new EmptyBorder(10, 3, 10, 5));
        this.searchOrCancelAction = searchOrCancelAction;
        // Cancel mode means a search is running, so the animation spins; any other change stops
        // it. animation is assigned further down, before the constructor returns.
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
                if (searchOrCancelAction.isCancelAction()) {
                    animation.start2();
                } else {
                    animation.stop();
                }
            }
        });
        setOpaque(false);
        setLayout(new GridBagLayout());

        searchButton = new JButton(searchOrCancelAction);

        // Registers the button with the shared action. The next line gives the action the two
        // actions it switches between; being instance-field initializers, both are already set
        // when the constructor body runs.
        searchOrCancelAction.addSearchButton(searchButton, "");

        searchOrCancelAction.setBasicActions(searchAction, cancelSearchAction);


        this.closeSearchButton = new CloseButton(null, false);
        // Hides the parent container, unticks search in the standard actions and runs a browse
        // query so the host goes back to browsing; Escape does the same.
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
            }
        });

        this.servicePanel = databasePanel;


        closeSearchButton.setMargin(new Insets(0, 0, 0, 0));
        animation = new AnimatedLabel(0) {
            public Dimension getPreferredSize() {
                return new Dimension(16, 16);
            }

            public Dimension getMinimumSize() {
                return new Dimension(16, 16);
            }
        };
    }

    public void focusSearchField() {
        if (queryInput != null) {
            queryInput.focusSearchField();
        }
    }

    /**
     * When the service model activates this panel, the shared action is reset to search mode; if
     * called off the event thread, the reset is posted to it.
     */
    ActivationListener modelListener = new ActivationListener() {
        public void activate() {
            if (!SwingUtilities.isEventDispatchThread()) {
                Utils.invokeNowOrLater(new Runnable() {
                    public void run() {
                        searchOrCancelAction.setCancel(false);
                    }
                });
            } else {
                searchOrCancelAction.setCancel(false);
            }
        }

        public void deactivate() {
        }
    };

    /**
     * Only the first setModel call builds the GUI; later calls just move modelListener to the new
     * group.
     */
    private boolean modelSet = false;

    private ActivationListenerGroup currentModel = null;

    /**
     * Sets the model for this search panel and sets up the GUI.
     *
     * @param databaseService A service representing a database.
     * @param serviceModel    {@link ActivationListenerGroup} which can be used to activate/deactivate listeners.
     */
    public void setModel(DatabaseService databaseService, ActivationListenerGroup serviceModel) {
        // Detaches from the previous group so only the current one can reset the action.
        if (currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        serviceModel.addListener(modelListener);
        currentModel = serviceModel;
        if (modelSet) {
            return;
        }
        queryInput = new BasicQueryInput(databaseService, null);
        // Measured once per run. Width with labels minus width without gives the labels' share,
        // e.g. 120 minus 30 gives 90; the labels are then restored.
        if (buttonWidthDifference == -1) {
            int moreOptionsWidth = (int) showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("", "");
            buttonWidthDifference = moreOptionsWidth - (int) showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("More Options", "Fewer Options");
        }

        final ComponentAdapter resizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Hysteresis stops flicker. Below 150 the label is dropped. It returns only if the
                // field would still be at least 150 after giving the label's width back: with a
                // difference of 90, the field must be 240 wide. Widths from 150 to 239 keep the
                // current state.
                if (queryInput.getSearchTextField().getSize().getWidth() < MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("", "");
                } else if (queryInput.getSearchTextField().getSize().getWidth() - buttonWidthDifference >= MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("More Options", "Fewer Options");
                }
            }
        };
        queryInput.getSearchTextField().addComponentListener(resizeListener);
        // Re-runs the resize check when the panel joins a displayed hierarchy; it is skipped while
        // the panel's width is still 0.
        this.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                //If the size of the BasicSearchPanel has not yet been calculated, the listener sets the correct button text
                if ((int) getSize().getWidth() == 0) {
                    return;
                }
                resizeListener.componentResized(null);
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
        modelSet = true;
        // Builds the row in order: input, search button, animation, then the optional More Options
        // and close buttons.
        removeAll();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;

        add(queryInput, constraints);

        searchButton.setOpaque(false);
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = DEFAULT_INSETS;
        add(searchButton, constraints);
        add(animation, constraints);

        constraints.weightx = 0.0;
        showAdvancedButton.setOpaque(false);
        showAdvancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAdvanced();
            }
        });
        // The button is shown only if the host supports advanced search; fieldsChanged keeps this
        // in step later.
        advancedEnabled = servicePanel.isAdvancedSearchable();
        if (advancedEnabled) {
            add(showAdvancedButton, constraints);
        }


        // On a change of availability, the button is added or removed and the row relaid. A
        // re-added button goes to the end of the row, after the close button, using the shared
        // constraints as they stand then, with fill set to NONE.
        listener = new DatabaseServiceListener() {
            public void fieldsChanged() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        if (servicePanel.isAdvancedSearchable() && !advancedEnabled) {
                            advancedEnabled = true;
                            add(showAdvancedButton, constraints);
                            revalidate();
                            repaint();
                        } else if (!servicePanel.isAdvancedSearchable() && advancedEnabled) {
                            advancedEnabled = false;
                            remove(showAdvancedButton);
                            revalidate();
                            repaint();
                        }
                    }
                });
            }

            // A change of extended options rebuilds the input row, keeping current values.
            public void extendedSearchOptionsChanged() {
                queryInput.reloadExtendedOptions();
            }

        };
        databaseService.addWeakDatabaseServiceListener(listener);

        constraints.fill = GridBagConstraints.NONE;
        if (servicePanel.isBrowsable()) {
            add(closeSearchButton, constraints);
        }

        //search on enter
        AbstractAction enterSearch = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                searchButton.doClick();
            }
        };

        AbstractAction escapeSearch = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
            }
        };
        registerKeyboardAction(enterSearch,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Escape is bound only when the host is browsable, the same condition as for the close
        // button.
        if (servicePanel.isBrowsable()) {
            registerKeyboardAction(escapeSearch,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        // Added once. Hiding this panel or its parent turns type guessing back on, so the next
        // session starts guessing again. getParent() must be non-null here, so the panel has to be
        // in a container before setModel runs.
        if (visibilityListener == null) {
            visibilityListener = new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    queryInput.enableTypeGuessing();
                }
            };
            addComponentListener(visibilityListener);
            this.getParent().addComponentListener(visibilityListener);
        }
    }

    ComponentAdapter visibilityListener;

    /**
     * Action for search button click when in 'search' (as opposed to 'cancel' mode)
     */
    AbstractAction searchAction = new AbstractAction("Search") {
        // Reads the query and its text and records the text in the field's history. It then logs
        // the service class and hands the query to the host, repainting before and after.
        public void actionPerformed(ActionEvent ae) {
            Query query = getQuery();
            final String searchText = queryInput.getSearchText();
            queryInput.getSearchTextField().saveDictionaryWord(searchText);

            repaint();
            // Report for tracking
            usageTrackingLogger.info("serviceBasicSearchClass=" + servicePanel.getService().getClass().getName());
            servicePanel.searchDatabase(query);
            revalidate();
            repaint();
        }
    };

    /**
     * Action for cancel button click when in 'cancel' (as opposed to 'search') mode
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        // Asks the host to cancel the running search, repainting around the call.
        public void actionPerformed(ActionEvent ae) {
            repaint();
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };

    private Query getQuery() {
        return queryInput.getQuery();
    }

    /**
     * @return The text entered into the search box
     */
    public String getSearchText() {
        // Returns an empty string until setModel has created the input.
        return queryInput != null ? queryInput.getSearchText() : "";
    }

    /**
     * Set the databasePanel to be used with this search panel
     *
     * @param databasePanel
     */
    public void setDatabasePanel(DatabaseSearchHost databasePanel) {
        // Takes effect for the handlers and listeners, which read servicePanel when they fire;
        // whether More Options and the close button appear was decided when setModel first ran.
        this.servicePanel = databasePanel;
    }

    /**
     * Sets the search text, which is shown in the search box
     *
     * @param searchText           The text to show in the search box
     * @param includeSubfoldersKey This is not used in this class.
     */
    public void setTermText(String searchText, boolean includeSubfoldersKey) {
        // Needs setModel to have run, since queryInput is created there.
        queryInput.getSearchTextField().setText(searchText);
    }

    /**
     * Called when the "More Options" button is clicked.
     */
    public abstract void showAdvanced();

    /**
     * Adds the given tooltip to the search components in this search panel
     */
    public void setEnabled(boolean enabled, String tooltip) {
        // When disabled, the tooltip goes to both the text field and the shared action; when
        // enabled, the action's tooltip is cleared.
        super.setEnabled(enabled);
        queryInput.setEnabled(enabled, tooltip);
        searchButton.setEnabled(enabled);
        showAdvancedButton.setEnabled(enabled);

        if (!enabled) {
            searchOrCancelAction.setToolTipText(tooltip);
        } else {
            searchOrCancelAction.setToolTipText(null);
        }
    }

    /**
     * Null until setModel has run.
     */
    public QueryInputComponent getQueryInput() {
        return queryInput;
    }
}
