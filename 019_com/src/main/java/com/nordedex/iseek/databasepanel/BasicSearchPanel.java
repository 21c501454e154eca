/*
 * Builds a one-row search bar for a database service and sends its queries to a
 * DatabaseSearchHost. The row holds a query input, a shared search-or-cancel button, a busy
 * animation, a slot for either a more-options or a create-agent button, and a close button when
 * browsable. The constructor wires the shared action and the close behaviour. setModel builds the
 * row once, and it must be called after the panel has a parent because it attaches a listener to
 * getParent(). BasicQueryInput can watch the caret to guess whether the text is protein,
 * nucleotide or plain text, and stops guessing once the user picks a type by hand.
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

import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply showAdvanced, which the more-options button calls.
 */
public abstract class BasicSearchPanel extends JPanel {

    private DatabaseSearchHost servicePanel;
    /**
     * Shared with the wider search panel; this panel registers its own button and its basic search
     * and cancel actions with it, and the action switches between the two modes.
     */
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JButton searchButton;
    /**
     * Created with its label, so the first setModel can measure how much width the label adds.
     */
    private MoreOptionsButton showAdvancedButton = new MoreOptionsButton(true, false);
    private JButton closeSearchButton;
    private JButton createAgentButton;
    private AnimatedLabel animation;
    /**
     * True while showAdvancedButton fills the option slot; fieldsChanged compares it with the
     * service state so the row is only rebuilt when availability flips.
     */
    private boolean advancedEnabled = true;
    private BasicQueryInput queryInput;
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 10);
    private MenuHelper menuHelper;
    /**
     * Text-field width in pixels below which the more-options button loses its label.
     */
    private static final int MIN_PREFERRED_TEXTFIELD_WIDTH = 150;
    /**
     * Static, so the label width is measured once and reused by every panel; -1 means not yet
     * measured.
     */
    private static int buttonWidthDifference = -1;

    /**
     * Fired by the current SearchModel; it puts the shared action back into search mode, and the
     * change listener in the constructor then stops the animation. Calls made off the event thread
     * are posted to it first.
     */
    Callback modelListener = new Callback() {
        public void call() {
            if (!SwingUtilities.isEventDispatchThread()) {
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        BasicSearchPanel.this.searchOrCancelAction.setCancel(false);
                    }
                });
            } else {
                BasicSearchPanel.this.searchOrCancelAction.setCancel(false);
            }
        }
    };

    /**
     * Stops setModel from building the layout more than once.
     */
    private boolean modelSet = false;
	/**
	 * Kept so the model listener can be moved off the old model when a new one is set.
	 */
	private SearchModel currentModel = null;
    /**
     * One listener instance, added to both this panel and its parent.
     */
    ComponentAdapter visibilityListener;

    public BasicSearchPanel(DatabaseSearchHost servicePanel, final SearchPanel.SearchOrCancelAction searchOrCancelAction, MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
        setBorder(new EmptyBorder(10, 3, 10, 5));
		this.searchOrCancelAction = searchOrCancelAction;
		// Keeps the animation in step with the shared action: it spins while the action is in
		// cancel mode and stops otherwise.
		searchOrCancelAction.changeListener.add(new SimpleListener() {
			public void objectChanged() {
				if (BasicSearchPanel.this.searchOrCancelAction.isCancelAction()) {
					animation.startAnimation();
				} else {
					animation.stopAnimation();
				}
			}
		});
		setOpaque(false);
        setLayout(new GridBagLayout());
		searchButton = new JButton(searchOrCancelAction);
		searchOrCancelAction.addSearchButton(searchButton);
		// searchAction and cancelSearchAction are field initializers, so they already exist when
		// the constructor body runs.
		searchOrCancelAction.setBasicActions(searchAction, cancelSearchAction);
        closeSearchButton = new CloseButton(null,false);
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closing hides the parent container, unselects the search toggle in the menu
                // actions and resets the host to a browse query; Escape runs the same three steps.
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(SearchQuery.Utils.createBrowseQuery());
            }
        });
        this.servicePanel = servicePanel;
        showAdvancedButton.setMargin(new Insets(0,0,0,0));
        closeSearchButton.setMargin(new Insets(0,0,0,0));
		// Fixed at 16x16 so the row does not shift when the animation starts or stops.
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
     * Does nothing before setModel has created the query input.
     */
    public void focusSearchField() {
        if(queryInput != null) {
            queryInput.focusSearchField();
        }
    }

	/*
	  * registers this listener with the current model
	  * This method should only be called after this panel has been added to the module view.
	  * @param model - the current search model being used
      */
    public void setModel(final DatabaseService service, SearchModel model) {
		// The listener moves to the new model on every call, even after the layout exists.
		if (currentModel != null) {
			currentModel.removeListener(modelListener);
		}
		model.addListener(modelListener);
		currentModel = model;

        // Later calls stop here, so the query input keeps the service from the first call.
        if (modelSet) {
            return;
        }
        
        queryInput = new BasicQueryInput(service, null);

        // Stores the width the label adds. For example, 120 pixels with text and 30 without gives
        // a difference of 90.
        if(buttonWidthDifference == -1) {
            int oldWidth = (int)showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("","");
            buttonWidthDifference = oldWidth - (int)showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("More Options", "Fewer Options");
        }

        // Uses hysteresis: the label is dropped when the field is narrower than 150. It comes back
        // only when the field minus the label width still reaches 150, so with a difference of 90
        // that is at 240. Between those widths the state stays as it is.
        final ComponentAdapter listener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if((queryInput.getSearchTextField().getSize().getWidth()) < MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("","");
                } else if((queryInput.getSearchTextField().getSize().getWidth()) -buttonWidthDifference >= MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("More Options", "Fewer Options");
                }
            }
        };

        queryInput.getSearchTextField().addComponentListener(listener);
        // Re-checks the label when the panel joins a visible hierarchy. A zero width means it is
        // not laid out yet, and checking then would wrongly drop the label.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                if((int)getSize().getWidth() == 0) {
                    return;
                }
                listener.componentResized(null);
            }

            public void ancestorRemoved(AncestorEvent event) {}

            public void ancestorMoved(AncestorEvent event) {}
        });

        modelSet = true;

		// Row order from left to right: query input, search button, animation, option slot, close
		// button.
		removeAll();
		final GridBagConstraints constraints = new GridBagConstraints();
        constraints.weighty = 0;
        constraints.insets = new Insets(0,0,0,0);
		constraints.fill = GridBagConstraints.BOTH;
		// Only the query input takes extra horizontal space.
		constraints.weightx = 1.0;

        add(queryInput, constraints);
		constraints.weightx = 0;
		searchButton.setOpaque(false);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = DEFAULT_INSETS;
		add(searchButton, constraints);
		add(animation,constraints);
		constraints.weightx = 0;
		showAdvancedButton.setOpaque(false);
        showAdvancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAdvanced();
            }
        });

        // Fills the option slot instead of the more-options button when advanced search is not
        // available but agent search is.
        createAgentButton = new ProOnlyComponents.Button(new GeneiousAction(new GeneiousActionOptions("Create Agent...").setToolbarName("Create Agent...")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds the agent from the current query input.
                servicePanel.createAgent(getQuery());
            }
        });
        createAgentButton.setOpaque(false);
        createAgentButton.setMnemonic('C');
        createAgentButton.setToolTipText("Create an agent that will automatically search this service periodically");
        // The slot gets the more-options button, the agent button, or nothing.
        advancedEnabled = servicePanel.isAdvancedSearchable();
        if (advancedEnabled) {
            add(showAdvancedButton,constraints);
        }
        else if (servicePanel.isAgentSearchable()) {
            add(createAgentButton, constraints);
        }
        // Re-adds use the shared constraints as they stand when the callback runs; fill is NONE by
        // then, and each re-added button is appended at the end of the row.
        service.addDatabaseServiceListener(new DatabaseServiceListener() {
            @Override
            public void fieldsChanged() {
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (servicePanel.isAdvancedSearchable() && !advancedEnabled) {
                            advancedEnabled = true;
                            remove(createAgentButton);
                            add(showAdvancedButton, constraints);
                            revalidate();
                            repaint();
                        }
                        else if (!servicePanel.isAdvancedSearchable() && advancedEnabled) {
                            advancedEnabled = false;
                            remove(showAdvancedButton);
                            if (servicePanel.isAgentSearchable()) {
                                add(createAgentButton, constraints);
                            }
                            revalidate();
                            repaint();
                        }
                    }
                };
                ThreadUtilities.invokeNowOrLater(runnable);
            }

            public void extendedSearchOptionsChanged() {
                // Rebuilds the extended components after the service's options change.
                queryInput.reloadExtendedOptions();
            }
        });
        // The close button keeps its preferred size.
        constraints.fill = GridBagConstraints.NONE;
        if (servicePanel.isBrowsable()) {
            add(closeSearchButton,constraints);
        }

		// Pressing return clicks the search button
		AbstractAction enterAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
			}
		};


        final AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                servicePanel.searchDatabase(SearchQuery.Utils.createBrowseQuery());
            }
        };
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work while focus is in any child, such
		// as the text field.
		registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if(servicePanel.isBrowsable()) {
            // Escape is bound only when browsable, matching when the close button is shown.
            registerKeyboardAction(escapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        //used to turn on auto type guessing when the search panel is hidden
        if(visibilityListener == null) {
            // Hiding either this panel or its parent turns guessing back on, so a type the user
            // picked by hand lasts only until the panel is hidden.
            visibilityListener = new ComponentAdapter() {
                public void componentHidden(final ComponentEvent e) {
                    queryInput.enableTypeGuessing();
                }

            };
            addComponentListener(visibilityListener);
            // getParent() must already exist here.
            getParent().addComponentListener(visibilityListener);
        }
        
	}

    /**
     * Holds the history text field and the extended input components managed by
     * QueryInputComponent.
     */
    public static class BasicQueryInput extends QueryInputComponent {

    	HistorySearchField searchTextField = null;
        
        /**
         * Set false when the user picks a combo item; enableTypeGuessing sets it back.
         */
        private boolean typeGuessingEnabled = true;

        /**
         * Above zero while detectSearchType is changing the combo, so the item events it causes
         * are not taken as user choices.
         */
        private int settingTypeAutomatically = 0;

        private final DatabaseService databaseService;

        /**
         * Only a BasicSearchQuery pre-fills the text; null or other query types leave the field
         * empty.
         */
        public BasicQueryInput(DatabaseService databaseService, Query query) {
            this.databaseService = databaseService;
            BasicSearchQuery basicQuery = null;
            if(query instanceof BasicSearchQuery) {
                basicQuery = (BasicSearchQuery)query;
            }

            searchTextField = new HistorySearchField("searchHistory", "Enter search text");

            // On focus, existing text is selected so typing replaces it; an empty field is
            // skipped.
            searchTextField.addFocusListener(new FocusListener() {
                public void focusGained(final FocusEvent e) {
                    int length = searchTextField.getText().length();
                    if(length > 0) {
                        searchTextField.setSelectionStart(0);
                        searchTextField.setSelectionEnd(length);
                    }
                }

                public void focusLost(final FocusEvent e) {
                }
            });

            if(basicQuery != null) {
                searchTextField.setText(basicQuery.getSearchText());
            }
            initializeExtendedInputAndLayout(query);
        }

        @Override
        public void reloadExtendedOptions() {
            // Rebuilds from the current query, so the typed text is passed into the new layout.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInputAndLayout(getQuery());
                }
            });
        }

        private void initializeExtendedInputAndLayout(Query query) {
            // The text field is reused across rebuilds; only the layout is cleared.
            removeAll();
            setLayout(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weighty = 0;
            constraints.insets = DEFAULT_INSETS;
            constraints.fill = GridBagConstraints.BOTH;

            constraints.weightx = 0.0;
            boolean comboBoxIncluded = false;//determines if type guessing should be used

            ExtendedComponentEntry[] deprecatedComponents = getExtendedComponents(databaseService, false, query);

            for (ExtendedComponentEntry extComponent : deprecatedComponents) {
                JComponent component = extComponent.getDisplayComponent();
                // Combos also get an item listener to notice manual choices.
                if(component instanceof BigIconComboBox) {
                    BigIconComboBox comboBox = (BigIconComboBox)component;
                    comboBoxIncluded = true;
                    comboBox.addItemListener(new ItemListener() {
                        public void itemStateChanged(final ItemEvent e) {
                            // Only SELECTED events count, not the DESELECTED event of the item
                            // before.
                            if(e.getStateChange() == ItemEvent.SELECTED) {
                                if(settingTypeAutomatically == 0) {
                                    typeGuessingEnabled = false;
                                }
                            }
                        }
                    });
                }
                // Non-checkbox components go left of the text field; checkboxes are added after
                // it, to its right.
                if(!(component instanceof JCheckBox)) {
                    if(component instanceof BigIconComboBox) {
                        // Combos get a 3-pixel right gap instead of the default 10.
                        constraints.insets = new Insets(0,0,0,3);
                    }else {
                        constraints.insets = DEFAULT_INSETS;
                    }
                    add(component, constraints);
                }

            }
            // Guessing only runs when there is a combo to set.
            if(comboBoxIncluded) {
                searchTextField.addCaretListener(new CaretListener() {
                    public void caretUpdate(final CaretEvent e) {
                        detectSearchType();
                    }
                });
            }
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            // Adds 4 pixels of internal height to the field on platforms other than Mac.
            if(!SystemUtilities.isMac()) {
                constraints.ipady = 4;
            }
            add(searchTextField,constraints);
            constraints.ipady = 0;
            constraints.weightx = 0;

            for (ExtendedComponentEntry extComponent : deprecatedComponents) {
                JComponent component = extComponent.getDisplayComponent();
                if(component instanceof JCheckBox) {
                    add(component,constraints);
                }
            }
            revalidate();       
            repaint();
        }

        @Override
        public Query getQuery() {
            // Built fresh on each call from the field text and the extended option values.
            return SearchQuery.Utils.createQuery(searchTextField.getText(), getExtendedOtionsValues(false));
        }

        public void focusSearchField() {
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    if(searchTextField != null) {
                        // keep the history popup closed while focus moves to the field
                        searchTextField.setPopupEnabled(false);
                        searchTextField.requestFocusInWindow();
                        searchTextField.selectAll();
                        // A second deferred run re-enables the popup after the focus change has
                        // been handled.
                        Utils.invokeLaterReal(new Runnable() {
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
         * Example: a protein guess with 4 characters picks the protein item, since the rule is
         * more than 3. A nucleotide guess needs more than 10 characters, so 10 gives the text item
         * and 11 gives the nucleotide item.
         */
        private void detectSearchType() {
            if(! typeGuessingEnabled) {
                return;
            }
            // Raising the counter makes the item events fired below leave typeGuessingEnabled
            // unchanged.
            settingTypeAutomatically++;
            String text = getSearchText();
            SequenceType guessedType = Utils.guessTextType(text);
            if(guessedType == jebl.evolution.sequences.SequenceType.AMINO_ACID && text.length() > 3) {
                setSelectedSearchItem(QueryInputComponent.PROTEIN_ITEM);
            }else if(guessedType == jebl.evolution.sequences.SequenceType.NUCLEOTIDE && text.length() > 10) {
                setSelectedSearchItem(QueryInputComponent.NUCLEOTIDE_ITEM);
            }else {
                setSelectedSearchItem(QueryInputComponent.TEXT_ITEM);
            }
            settingTypeAutomatically--;
        }

        private void setSelectedSearchItem(BigIconComboBox.BigIconComboItem item) {
            // Sets the item on every combo among the basic extended components.
            for (String key : basicExtendedInputComponents.keySet()) {
                JComponent component = basicExtendedInputComponents.get(key);
                if(component instanceof BigIconComboBox) {
                    BigIconComboBox combo = (BigIconComboBox)component;
                    combo.setSelectedItem(item);
                }
            }
        }

        /**
         * Reads the text back through getQuery. A SimilarityQuery yields its first value, and any
         * other query type throws a RuntimeException.
         */
        public String getSearchText() {
            String searchText;
            Query query = getQuery();
            if (query instanceof BasicSearchQuery) {
                searchText = ((BasicSearchQuery) query).getSearchText();
            } else if (query instanceof SearchQuery.SimilarityQuery) {
                searchText = (String) ((SearchQuery.SimilarityQuery) query).getValues()[0];
            } else {
                throw new RuntimeException("unsupported basic search type");
            }
            return searchText;
        }

        public void enableTypeGuessing() {
           typeGuessingEnabled = true;
        }

        private String toolTip = null;

        /**
         * Disabling shows the given message; enabling uses the stored toolTip rather than the
         * argument.
         */
        public void setEnabled(boolean enabled, String message) {
            if(!enabled) {
                searchTextField.setEnabled(enabled,message);
            }else {
                searchTextField.setEnabled(enabled,toolTip);
            }
        }

    }
    
	/**
	 * Saves the text to the field's history before handing the query to the host.
	 */
	AbstractAction searchAction = new AbstractAction("Search") {
		public void actionPerformed(ActionEvent event) {
			final Query query = getQuery();
			// Can throw for unsupported query types before anything is saved or searched.
			final String searchText = queryInput.getSearchText();
			queryInput.getSearchTextField().saveDictionaryWord(searchText);
			repaint();
			servicePanel.searchDatabase(query);
			revalidate();
			repaint();
		}
    };

	/**
	 * Cancelling is delegated to the host.
	 */
	AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
		public void actionPerformed(ActionEvent e) {
			repaint();
			servicePanel.cancelSearch();
			revalidate();
			repaint();
		}
	};

    public QueryInputComponent getQueryInput() {
        return queryInput;
    }

    private Query getQuery() {
        return queryInput.getQuery();
    }

    /**
     * Returns an empty string before setModel has created the query input.
     */
    public String getSearchText() {
        if (queryInput != null) {
            return queryInput.getSearchText();
        }
        return "";
    }

    /**
     * The listeners read this field when they run, so they all use the new host.
     */
    public void setDatabasePanel(DatabaseSearchHost servicePanel) {
        this.servicePanel = servicePanel;
    }

    /**
     * Sets the field text only; the query input must already exist.
     */
    public void setTermText(String text, boolean runSearch) {
        queryInput.getSearchTextField().setText(text);
    }

	public abstract void showAdvanced();

	/**
	 * Needs setModel first, because the query input and agent button are created there. The
	 * tooltip stays on the shared action only while it is disabled.
	 */
	public void setEnabled(boolean enabled, String tooltip) {
		super.setEnabled(enabled);
        queryInput.setEnabled(enabled,tooltip);
        searchButton.setEnabled(enabled);
        showAdvancedButton.setEnabled(enabled);
        createAgentButton.setEnabled(enabled);
		if (!enabled) {
			searchOrCancelAction.setToolTipText(tooltip);
		} else {
			searchOrCancelAction.setToolTipText(null);
		}
	}

}
