/*
 * Swing panel that holds a basic and an advanced search form and shows one at a time. A shared
 * SearchOrCancelAction flips the search buttons between Search and Stop. Switching forms copies
 * the term text across and points the shared action at that form's search action. setState and
 * getState map the panel to hidden, basic or advanced. setModel connects both forms to a
 * DatabaseService and registers a weakly held listener; that listener enables or disables basic
 * search when the service's searchable status changes.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListenerManager;

public class SearchPanel extends JPanel {
    private final BasicSearchPanel basicSearchPanel;
    private final AdvancedSearchPanel advancedSearchPanel;
    private final SearchOrCancelAction searchOrCancelAction;

    /**
     * State keys read by setState and returned by getState.
     */
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_BASIC = "basic";
    public static final String KEY_ADVANCED = "advanced";
    /**
     * Used only to keep the menu's search toggle in step with visibility in setState.
     */
    private MenuManager menuHelper;

    public SearchPanel(DatabaseSearchHost databasePanel, MenuManager menuHelper, boolean showAdvancedByDefault) {
        this.menuHelper = menuHelper;
        searchOrCancelAction = new SearchOrCancelAction();
        setLayout(new BorderLayout());
        setBorder(new MatteBorder(1, 0, 0, 0, GuiUtils.borderColor));

        // This subclass supplies the switch to advanced: the basic text becomes the advanced main
        // term, the shared action retargets its search, and the advanced form is made visible.
        basicSearchPanel = new BasicSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            public void showAdvanced() {
                String searchText = getSearchText();
                advancedSearchPanel.setTermText(searchText, false);

                // Only the search action is switched here; the cancel action is chosen when a
                // search starts, in actionPerformed.
                searchOrCancelAction.toAdvanced();

                setVisible(false);

                advancedSearchPanel.setVisible(true);
            }
        };
        // The switch back mirrors showAdvanced, but it also focuses the basic search field,
        // whatever the caller asked for.
        advancedSearchPanel = new AdvancedSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            public void showBasic() {
                String mainTermText = getMainTermText();
                basicSearchPanel.setTermText(mainTermText, false);

                searchOrCancelAction.toBasic();

                setVisible(false);
                basicSearchPanel.setVisible(true);
                basicSearchPanel.focusSearchField();
            }
        };
        // Exactly one of the two forms starts visible.
        if (showAdvancedByDefault) {
            basicSearchPanel.setVisible(false);
        } else {
            advancedSearchPanel.setVisible(false);
        }
        searchOrCancelAction.toBasic();
        // update asserts the event dispatch thread, so this panel must be constructed on it.
        searchOrCancelAction.update();

        // Both forms stay in the layout, and visibility alone decides which one is seen.
        add(basicSearchPanel, BorderLayout.SOUTH);
        add(advancedSearchPanel, BorderLayout.NORTH);
    }

    /**
     * value must be non-null because it is compared with equals; an unknown value changes nothing
     * except the menu sync. focusSearchField chooses this class's setVisible, which also focuses
     * the basic field, or super.setVisible, which does not. Forms are switched through the other
     * form's show method, so the term text and the shared action follow.
     */
    public void setState(String value, boolean focusSearchField) {
        if (value.equals(KEY_HIDDEN)) {
            setVisible(false);
        }

        if (value.equals(KEY_BASIC)) {
            if (focusSearchField) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }
            // Example: in advanced state, setState(basic, false) shows the panel without focusing
            // it, finds the basic form hidden, and calls showBasic, which copies the main term and
            // focuses the basic field anyway.
            if (!basicSearchPanel.isVisible()) {
                advancedSearchPanel.showBasic();
            }
        }

        if (value.equals(KEY_ADVANCED)) {
            if (focusSearchField) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }
            if (!advancedSearchPanel.isVisible()) {
                basicSearchPanel.showAdvanced();
            }
        }

        // The menu toggle is synced only while the panel is on screen.
        if (isShowing()) {
            menuHelper.getStandardActions().setSearchSelected(isVisible());
        }
    }

    /**
     * Hidden wins over which form is visible, and basic is the fallback whenever the advanced form
     * is hidden.
     */
    public String getState() {
        if (!isVisible()) {
            return KEY_HIDDEN;
        } else if (advancedSearchPanel.isVisible()) {
            return KEY_ADVANCED;
        } else {
            return KEY_BASIC;
        }
    }

    /**
     * only succeeds if the basic search field is visible and enabled
     */
    public void focusSearchField() {
        if (basicSearchPanel.isVisible() && basicSearchPanel.isEnabled()) {
            basicSearchPanel.focusSearchField();
        }
    }

    /**
     * Showing the panel also tries to focus the basic search field; setVisibleNoFocusChange shows
     * it without that step.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (visible) {
            focusSearchField();
        }
    }

    public void setVisibleNoFocusChange(boolean visible) {
        super.setVisible(visible);
    }

    /**
     * Each form gets its own indicator from the service model. The service holds the listener
     * weakly, so the field below keeps it alive.
     */
    public void setModel(DatabaseService service, DatabaseServiceModel serviceModel) {
        basicSearchPanel.setModel(service, serviceModel.getBasicSearchIndicator());
        advancedSearchPanel.setModel(service, serviceModel.getAdvancedSearchIndicator());
        service.addWeakDatabaseServiceListener(databaseServiceListener);
    }

    // we have to hold a strong reference to this!
    private DatabaseServiceListener databaseServiceListener = new SearchableStatusListener(this);

    public void setDatabasePanel(DatabaseSearchHost databasePanel) {
        basicSearchPanel.setDatabasePanel(databasePanel);
        advancedSearchPanel.setDatabasePanel(databasePanel);
    }

    /**
     * Advanced search is offered when the service has at least one search field or at least one
     * extended option; a null array counts as empty.
     */
    public static boolean isAdvancedSearchable(DatabaseService dbs) {
        QueryField[] searchFields = dbs.getSearchFields();
        ExtendedSearchOption[] extendedOptions = dbs.getExtendedSearchOptions(true);

        return (searchFields != null && searchFields.length > 0) || (extendedOptions != null && extendedOptions.length > 0);

    }

    /**
     * When searching becomes unavailable, a visible panel first falls back to the basic form
     * without moving focus, and then the basic form is disabled with the error text. Enabling
     * passes a null error.
     */
    public void setSearchableStatus(boolean isSearchabable, String error) {
        if (isSearchabable) {
            basicSearchPanel.setEnabled(true, null);
        } else {
            if (isVisible()) {
                setState(KEY_BASIC, false); // if visible, then fall back to basic
            }

            basicSearchPanel.setEnabled(false, error);
        }
    }

    /**
     * This shows the basic form with focus and fills in the text. If a search is running, a first
     * actionPerformed flips the action back and fires the current cancel action. The search itself
     * runs in a later actionPerformed posted through Utils.invokeLater, which flips to Stop and
     * fires the search action.
     */
    public void doBasicSearch(String searchText) {
        setState(KEY_BASIC, true);

        basicSearchPanel.setTermText(searchText, false);

        // we have to make sure that the button is showing "Search" before we call actionPerformed()
        if (searchOrCancelAction.isCancelAction()) {
            searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "stop"));
        }

        Utils.invokeLater(new Runnable() {
            public void run() {
                searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "go"));
            }
        });
    }

    /**
     * a smart action that can be changed to a cancel action, and will fire actions from
     * either the basic or advanced panels, depending on which mode the user currently has
     * selected.
     */
    public static class SearchOrCancelAction extends AbstractAction {
        /**
         * True while a search is running: the buttons read Stop, and the next actionPerformed
         * cancels.
         */
        private boolean isCancelAction = false;

        private static final String searchDesc = "Search this service for the given keywords and constraints";
        private static final String cancelDesc = "Stop the currently running search";

        /**
         * Fired at the end of every update, so observers can refresh after a mode change.
         */
        public SimpleListenerManager changeListener = new SimpleListenerManager();
        /**
         * Set while a caller-supplied tooltip is in force; update then leaves tooltips alone.
         */
        private boolean overrideToolTip = false;

        /**
         * This list runs parallel to the one below: the extra text at index i belongs to button i,
         * and addSearchButton keeps both lists the same length.
         */
        private List<JButton> searchButtons = new ArrayList<JButton>();
        private List<String> searchButtonsExtraText = new ArrayList<String>();

        public void addSearchButton(JButton button, String extraDescText) {
            searchButtons.add(button);
            searchButtonsExtraText.add(extraDescText);
        }

        /**
         * The basic and advanced pairs come from the two forms. toBasic and toAdvanced switch
         * currentSearchAction. currentCancelAction is latched only when a search starts, so
         * switching forms mid-search still cancels the search that was started.
         */
        private Action basicSearchAction;
        private Action basicCancelAction;
        private Action advancedCancelAction;
        private Action advancedSearchAction;

        private Action currentSearchAction;
        private Action currentCancelAction;

        public void toAdvanced() {
            currentSearchAction = advancedSearchAction;
        }

        public void toBasic() {
            currentSearchAction = basicSearchAction;
        }

        public void setAdvancedActions(Action searchAction, Action cancelAction) {
            advancedSearchAction = searchAction;
            advancedCancelAction = cancelAction;
        }

        public void setBasicActions(Action searchAction, Action cancelAction) {
            basicSearchAction = searchAction;
            basicCancelAction = cancelAction;
        }

        private String getName() {
            return isCancelAction ? "Stop" : "Search";
        }

        public boolean isCancelAction() {
            return isCancelAction;
        }

        /**
         * Changes mode and refreshes the buttons without firing either action, and without
         * latching a cancel action.
         */
        public void setCancel(boolean cancel) {
            this.isCancelAction = cancel;
            update();
        }

        /**
         * updates the text of the button (and any others added to this action), based on whether this is currently a cancel action
         */
        public void update() {
            // must run on the event dispatch thread
            Utils.assertIsDispatchThread();
            // Every button shows the mode name. Unless a tooltip override is set, each gets the
            // cancel text or the search text; the extra text is added only to the search text,
            // because + binds before ?:.
            int searchButtonsSize = searchButtons.size();
            for (int i = 0; i < searchButtonsSize; i++) {
                JButton button = searchButtons.get(i);
                button.setText(getName());
                if (!overrideToolTip) {
                    button.setToolTipText(isCancelAction ? cancelDesc : searchDesc + searchButtonsExtraText.get(i));
                }
            }
            changeListener.fire();
        }

        /**
         * A null text ends the override and restores the mode-based tooltips. Any other text goes
         * on every button and lasts through later update calls until null is passed.
         */
        public void setToolTipText(String text) {
            if (text == null) {
                int searchButtonsSize = searchButtons.size();
                for (int i = 0; i < searchButtonsSize; i++) {
                    searchButtons.get(i).setToolTipText(isCancelAction ? cancelDesc : searchDesc + searchButtonsExtraText.get(i));
                }
                overrideToolTip = false;

            } else {
                overrideToolTip = true;
                for (JButton button : searchButtons) {
                    button.setToolTipText(text);
                }
            }
        }

        /**
         * This toggles the mode and runs the matching action. When starting, it first latches the
         * cancel action that pairs with the current search action; if neither pair matches, the
         * previous cancel action is kept. The flag flips and the buttons update before the
         * delegated action runs. Example: idle in basic mode, a click latches basicCancelAction,
         * shows Stop and runs basicSearchAction; the next click shows Search and runs
         * basicCancelAction.
         */
        public void actionPerformed(ActionEvent e) {
            if (!isCancelAction) {
                if (currentSearchAction == basicSearchAction) {
                    currentCancelAction = basicCancelAction;
                } else if (currentSearchAction == advancedSearchAction) {
                    currentCancelAction = advancedCancelAction;
                }
            }

            isCancelAction = !isCancelAction;
            update();
            if (!isCancelAction) {
                currentCancelAction.actionPerformed(e);
            } else {
                currentSearchAction.actionPerformed(e);
            }
        }


    }
}
