/*
 * Holds a basic and an advanced search panel that share one search-or-cancel action, and swaps
 * between them, carrying the current term across. Only one inner panel is visible at a time, while
 * the outer panel's own visibility stands for the hidden mode; getState and setState read and
 * write these three modes. setModel passes a database service to both panels and subscribes to its
 * searchable status. When searching becomes unavailable, the panel is forced into basic mode and
 * the basic panel is disabled. SearchOrCancelAction is a toggle: each call flips between running
 * the current mode's search action and its cancel action, relabelling every registered button.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListenerManager;

public class SearchPanel extends JPanel {
    private final BasicSearchPanel basicSearchPanel;
    private final AdvancedSearchPanel advancedSearchPanel;
    private final SearchOrCancelAction searchOrCancelAction;

    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_BASIC = "basic";
    public static final String KEY_ADVANCED = "advanced";

    private MenuHelper menuHelper;

    public SearchPanel(DatabaseSearchHost host, MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
        this.searchOrCancelAction = new SearchOrCancelAction();
        setLayout(new BorderLayout());

        // Copies the term over and points the shared action at the advanced search before swapping
        // which inner panel is visible.
        basicSearchPanel = new BasicSearchPanel(host, searchOrCancelAction, menuHelper) {
            public void showAdvanced() {
                String newTerm = getSearchText();
                advancedSearchPanel.setTermText(newTerm, false);
                searchOrCancelAction.toAdvanced();

                setVisible(false);
                advancedSearchPanel.setVisible(true);
            }
        };

        // Mirror of showAdvanced. It also moves focus to the basic search field after the swap.
        advancedSearchPanel = new AdvancedSearchPanel(host, searchOrCancelAction, menuHelper) {
            public void showBasic() {
                String newTerm = getMainTermText();
                basicSearchPanel.setTermText(newTerm, false);
                searchOrCancelAction.toBasic();

                setVisible(false);
                basicSearchPanel.setVisible(true);
                basicSearchPanel.focusSearchField();
            }
        };
        // Starts in basic mode. toBasic must run before the first search so the action knows which
        // search to run.
        advancedSearchPanel.setVisible(false);

        searchOrCancelAction.toBasic();
        searchOrCancelAction.update();

        add(basicSearchPanel, BorderLayout.SOUTH);
        add(advancedSearchPanel, BorderLayout.NORTH);
    }


    /**
     * state must be non-null, since equals is called on it. Any other value only refreshes the
     * menu toggle. With immediateSetVisible the overridden setVisible also focuses the search
     * field; without it the superclass call changes visibility only.
     */
    public void setState(String state, boolean immediateSetVisible) {
        if(state.equals(KEY_HIDDEN)) {
            setVisible(false);
        }
        if(state.equals(KEY_BASIC)) {
            if(immediateSetVisible) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }

            // Switches through the inner panel's show method only when it is not already in that
            // mode, so the term is copied just once.
            if(!basicSearchPanel.isVisible()) {
                advancedSearchPanel.showBasic();
            }
        }
        if(state.equals(KEY_ADVANCED)) {
            if(immediateSetVisible) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }

            if(!advancedSearchPanel.isVisible()) {
                basicSearchPanel.showAdvanced();
            }
        }
        // Keeps the menu's search toggle in step with visibility, but only while the panel is on
        // screen.
        if (isShowing()) {
            menuHelper.getStandardActions().setSearchSelected(isVisible());
        }
    }

    /**
     * @return which mode the search panel is in. either {@link #KEY_HIDDEN}, {@link #KEY_BASIC}, {@link #KEY_ADVANCED}
     */
    public String getState() {
        if(!SearchPanel.this.isVisible()) return KEY_HIDDEN;
        return advancedSearchPanel.isVisible() ? KEY_ADVANCED : KEY_BASIC;
    }

     /**
      * Focus is only requested when the basic panel is both visible and enabled; in advanced mode
      * nothing happens.
      */
     public void focusSearchField() {
         if(basicSearchPanel.isVisible()){
            if( basicSearchPanel.isEnabled()) {
                basicSearchPanel.focusSearchField();
            }
        }
     }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        if(aFlag) {
            focusSearchField();
        }
    }

    public void setVisibleNoFocusChange(boolean visible) {
        super.setVisible(visible);
    }

    public void setModel(DatabaseService service, ServiceContext serviceContext){
         basicSearchPanel.setModel(service, serviceContext.getBasicContext());
         advancedSearchPanel.setModel(service, serviceContext.getAdvancedContext());
         // Each call adds a new listener to the service. The status change is handed to
         // setSearchableStatus through ThreadUtilities.invokeNowOrLater.
         service.addDatabaseServiceListener(new DatabaseServiceListener() {
            public void searchableStatusChanged(final boolean available, final String statusMessage) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setSearchableStatus(available, statusMessage);
                    }
                });
            }
        });
     }

    public void setDatabasePanel(DatabaseSearchHost host) {
        basicSearchPanel.setDatabasePanel(host);
        advancedSearchPanel.setDatabasePanel(host);
    }

    public static boolean isAdvancedSearchable(DatabaseService service) {
        QueryField[] searchFields = service.getSearchFields();
        ExtendedSearchOption[] extendedOptions = service.getExtendedSearchOptions(true); //TODO: not sure if this parameter should be true or false here
        // A service counts as advanced-searchable if it has at least one search field or at least
        // one advanced extended option. Null arrays count as empty.
        return (searchFields != null && searchFields.length > 0) || (extendedOptions != null && extendedOptions.length > 0);
    }

    public void setSearchableStatus(boolean searchable, String statusMessage){
        if(searchable) {
            basicSearchPanel.setEnabled(true, null);
        } else {
            // When searching stops being available, a visible panel falls back to basic mode
            // without moving focus, and the message is shown on the disabled basic panel.
            if(SearchPanel.this.isVisible()) {
                setState(KEY_BASIC, false);
            }

            basicSearchPanel.setEnabled(false, statusMessage);
        }
    }


    public void doBasicSearch(String searchString) {
        setState(KEY_BASIC, true);
        basicSearchPanel.setTermText(searchString, false);

        // If a search is running, the toggle is fired once to cancel it. The new search is posted
        // to run later, so that toggle call flips the state back to search mode. For example,
        // while cancelling is the pending action: the stop call cancels and sets isCancelAction
        // false, then the posted go call sets it true and runs the search.
        if(searchOrCancelAction.isCancelAction()){
            searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "stop"));
        }
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "go"));
            }
        });
    }

    public static class SearchOrCancelAction extends AbstractAction {
        /**
         * False while the buttons offer "Search", true while a search is running and they offer
         * "Cancel".
         */
        private boolean isCancelAction = false;
        private static final String searchDesc = "Search this service for the above keyword";
        private static final String cancelDesc = "Cancel the currently running search";
        /**
         * Fired on each update so listeners can refresh after a label or state change.
         */
        public SimpleListenerManager changeListener = new SimpleListenerManager();
        /**
         * Set while a caller-supplied tooltip is in force; update then leaves button tooltips
         * untouched.
         */
        private boolean overrideToolTip = false;;
        /**
         * Only buttons registered here are relabelled by update and setToolTipText.
         */
        public void addSearchButton(JButton button){
            searchButtons.add(button);
        }

        /**
         * Changes only which search the next call runs; the matching cancel action is chosen when
         * a search starts.
         */
        public void toAdvanced() {
            currentSearchAction = advancedSearchAction;

        }

        public void toBasic() {
            currentSearchAction = basicSearchAction;

        }

        public SearchOrCancelAction() {
        }


        public void setAdvancedActions(Action searchAction, Action cancelAction){
            this.advancedSearchAction = searchAction;
            this.advancedCancelAction = cancelAction;
        }

        public void setBasicActions(Action searchAction, Action cancelAction){
            this.basicSearchAction = searchAction;
            this.basicCancelAction = cancelAction;
        }

        /**
         * Null drops any custom tooltip and restores the search or cancel description for the
         * current state.
         */
        public void setToolTipText(String toolTip) {
            if(toolTip == null) {
                for(JButton searchButton : searchButtons){
                    searchButton.setToolTipText(isCancelAction ? cancelDesc : searchDesc);
                }
                overrideToolTip = false;
            } else {
                overrideToolTip = true;
                for(JButton searchButton : searchButtons){
                    searchButton.setToolTipText(toolTip);
                }
            }
            
        }

        private List<JButton> searchButtons = new ArrayList<JButton>();
        private Action basicSearchAction;
        private Action basicCancelAction;
        private Action advancedCancelAction;
        private Action advancedSearchAction;
        private Action currentSearchAction;
        private Action currentCancelAction;

        private String getName() {
            return isCancelAction ? "Cancel" : "Search";
        }

        public boolean isCancelAction() {
            return isCancelAction;
        }

        public void setCancel(boolean cancel){
            isCancelAction = cancel;
            update();
        }

        public void update() {
            // Must be called on the Swing event dispatch thread.
            Utils.assertIsDispatchThread();
            for(JButton searchButton : searchButtons){
                searchButton.setText(getName());
                if(!overrideToolTip) {
                    searchButton.setToolTipText(isCancelAction ? cancelDesc : searchDesc);
                }
            }
            changeListener.fire();
        }

        public void actionPerformed(ActionEvent e) {
            if(!isCancelAction) {
                // Before starting a search, the cancel action for the current mode is captured. A
                // later cancel then reaches the mode that started the search, even if the user
                // switched modes meanwhile.
                if(currentSearchAction == basicSearchAction) {
                    currentCancelAction = basicCancelAction;
                } else if(currentSearchAction == advancedSearchAction) {
                    currentCancelAction = advancedCancelAction;
                }
            }
            
            // The state is flipped and the buttons relabelled before the action runs, so they
            // already read "Cancel" while the search action executes.
            isCancelAction = !isCancelAction;
            update();
            if(!isCancelAction) {
                currentCancelAction.actionPerformed(e);
                
            } else {
                currentSearchAction.actionPerformed(e);
            }
        }
    }
}
