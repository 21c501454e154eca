/*
 * Hosts a basic and an advanced search view in one BorderLayout panel and keeps only one of them
 * visible, copying the search text across at each switch. Both views share one
 * SearchOrCancelAction, so a single button starts a search or cancels it. Each switch points that
 * action at the search action of the view being shown. The panel's state is read and written as
 * one of three keys: hidden, basic or advanced. A listener on the database service disables basic
 * search when the service stops being searchable, and moves a visible panel back to the basic
 * view.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.utilities.EdtUtilities;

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
    private ISeekMenuManager menuHelper;

    public SearchPanel(final DatabaseServicePanel2 databasePanel, ISeekMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        this.searchOrCancelAction = new SearchOrCancelAction();
        setLayout(new BorderLayout());
        // The anonymous subclass overrides showAdvanced so it can reach the sibling advanced view.
        // It copies the basic text into the advanced main term, points the shared action at the
        // advanced search, then hides itself and shows the advanced view. The setVisible call here
        // is the basic view's own, not SearchPanel's.
        this.basicSearchPanel = new BasicSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            @Override
            public void showAdvanced() {
                final String searchText = getSearchText();
                advancedSearchPanel.setTermText(searchText, false);
                searchOrCancelAction.toAdvanced();
                setVisible(false);
                advancedSearchPanel.setVisible(true);
            }
        };

        // Mirror of showAdvanced. The advanced main term goes back into the basic field and the
        // shared action is pointed at the basic search. Focus is requested only after the basic
        // view is visible again.
        this.advancedSearchPanel = new AdvancedSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            @Override
            public void showBasic() {
                String basicSearchText = getMainTermText();
                basicSearchPanel.setTermText(basicSearchText, false);
                searchOrCancelAction.toBasic();
                setVisible(false);
                basicSearchPanel.setVisible(true);
                basicSearchPanel.focusSearchField();
            }
        };
        // Starts in basic mode, with the shared action pointed at the basic search, before
        // update() sets the button labels and tooltips.
        advancedSearchPanel.setVisible(false);
        searchOrCancelAction.toBasic();
        searchOrCancelAction.update();

        // Both views stay in the layout, and hiding one leaves its space to the other.
        add(basicSearchPanel, BorderLayout.SOUTH);
        add(advancedSearchPanel, BorderLayout.NORTH);
    }


    /**
     * With animate true, the overridden setVisible also focuses the basic search field; with
     * false, super.setVisible shows the panel without moving focus. A view switch goes through the
     * visible view's show method so that the text and the shared action follow. A key other than
     * the three constants changes nothing.
     */
    public void setState(String state, boolean animate) {
        if (state.equals(KEY_HIDDEN)) {
            setVisible(false);
        }
        if (state.equals(KEY_BASIC)) {
            if (animate) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }
            if (!basicSearchPanel.isVisible()) {
                advancedSearchPanel.showBasic();
            }
        }
        if (state.equals(KEY_ADVANCED)) {
            if (animate) {
                setVisible(true);
            } else {
                super.setVisible(true);
            }
            if (!advancedSearchPanel.isVisible()) {
                basicSearchPanel.showAdvanced();
            }
        }
        // The menu's search-panel toggle is only updated while this panel is on screen.
        if(isShowing()) {
            menuHelper.getStandardActions().setSearchPanelVisible(isVisible());
        }
    }

    /**
     * The whole panel's visibility is checked first, so a hidden panel reports hidden even if the
     * advanced view is the one selected inside it.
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
     * Only the basic field ever receives focus here; nothing happens while the advanced view is
     * showing or basic search is disabled.
     */
    public void focusSearchField() {
        if (basicSearchPanel.isVisible() && basicSearchPanel.isEnabled()) {
            basicSearchPanel.focusSearchField();
        }
    }

    /**
     * Showing the panel through this method always tries to focus the basic field; use
     * setVisibleNoFocusChange to avoid that.
     */
    @Override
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
     * Each view gets its own result list from the retriever. Each call adds one more listener to
     * the service. Status changes are passed through ThreadUtilities.invokeNowOrLater before they
     * touch any component.
     */
    public void setModel(DatabaseService databaseService, SearchRetriever retriever) {
        basicSearchPanel.setModel(databaseService, retriever.getBasicResults());
        advancedSearchPanel.setModel(databaseService, retriever.getAdvancedResults());
        databaseService.addDatabaseServiceListener(new DatabaseServiceListener() {
            public void searchableStatusChanged(final boolean searchableStatus, final String reason) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setSearchableStatus(searchableStatus, reason);
                    }
                });
            }
        });
    }

    public void setDatabasePanel(DatabaseServicePanel2 databasePanel) {
        basicSearchPanel.setDatabasePanel(databasePanel);
        advancedSearchPanel.setDatabasePanel(databasePanel);
    }

    /**
     * A null array counts the same as an empty one, so advanced search needs at least one search
     * field or one extended option.
     */
    public static boolean isAdvancedSearchable(DatabaseService service) {
        QueryField[] queryFields = service.getSearchFields();
        ExtendedSearchOption[] extendedSearchOptions = service.getExtendedSearchOptions(true);
        return (queryFields != null && queryFields.length > 0) || (extendedSearchOptions != null && extendedSearchOptions.length > 0);
    }

    /**
     * When searching is lost, a visible panel first drops back to the basic view without a focus
     * change. The basic search is then disabled with the given reason.
     */
    public void setSearchableStatus(boolean searchableStatus, String reason) {
        if (searchableStatus) {
            basicSearchPanel.setEnabled(true, null);
        } else {
            if (isVisible()) {
                setState(KEY_BASIC, false);
            }
            basicSearchPanel.setEnabled(false, reason);
        }
    }

    /**
     * If a search is running, the shared action is in cancel mode, and firing it with "stop"
     * cancels that search and flips the action back to search mode. The "go" event is queued with
     * invokeLater, so it runs after the current event handling has finished.
     */
    public void doBasicSearch(String s) {
        setState(KEY_BASIC, true);
        basicSearchPanel.setTermText(s, false);
        if(searchOrCancelAction.isCancelAction()) {
            searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "stop"));
        }
        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "go"));
            }
        });
    }

    /**
     * isCancelAction records whether the next press cancels. Each press flips it, relabels every
     * registered button and forwards the event to the search or cancel action of the current view.
     */
    public static class SearchOrCancelAction extends AbstractAction {
        private boolean isCancelAction = false;
        private static final String searchDesc = "Search this service for the above keyword";
        private static final String cancelDesc = "Cancel the currently running search";
        public SimpleListenerManager changeListener = new SimpleListenerManager();
        private boolean overrideToolTip = false;

        public SearchOrCancelAction() {
        }

        /**
         * Buttons and their extra tooltip text are kept at the same index in two parallel lists;
         * update and setToolTipText depend on that pairing.
         */
        public void addSearchButton(JButton button, String tooltipExtra) {
            searchButtons.add(button);
            searchButtonsExtraText.add(tooltipExtra);
        }

        /**
         * Only the search action changes here; the matching cancel action is captured in
         * actionPerformed when a search starts.
         */
        public void toAdvanced() {
            currentSearchAction = advancedSearchAction;
        }

        public void toBasic() {
            currentSearchAction = basicSearchAction;
        }

        public void setAdvancedActions(Action searchAction, Action cancelAction) {
            this.advancedSearchAction = searchAction;
            this.advancedCancelAction = cancelAction;
        }

        public void setBasicActions(Action searchAction, Action cancelAction) {
            this.basicSearchAction = searchAction;
            this.basicCancelAction = cancelAction;
        }

        /**
         * A non-null tooltip replaces the default on every button, and update() leaves tooltips
         * alone until setToolTipText(null) restores the defaults. The extra text is appended only
         * to the search description, so in cancel mode each button shows the cancel description
         * alone.
         */
        public void setToolTipText(String tooltip) {
            if(tooltip == null) {
                int size = searchButtons.size();
                for(int i = 0; i < size; i++) {
                    JButton button = searchButtons.get(i);
                    String extra = searchButtonsExtraText.get(i);
                    button.setToolTipText(isCancelAction ? cancelDesc : searchDesc + extra);
                }
                overrideToolTip = false;
            }
            else {
                overrideToolTip = true;
                for (JButton button : searchButtons) {
                    button.setToolTipText(tooltip);
                }
            }
        }

        private List<JButton> searchButtons = new ArrayList<JButton>();
        private List<String> searchButtonsExtraText = new ArrayList<String>();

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

        public void setCancel(boolean cancel) {
            this.isCancelAction = cancel;
            update();
        }

        /**
         * Must run on the event thread. Sets every button to "Search" or "Cancel", then fires
         * changeListener.
         */
        public void update() {
            EdtUtilities.assertEventThread();
            int size = searchButtons.size();
            for(int i = 0; i < size; i++) {
                JButton button = searchButtons.get(i);
                String extra = searchButtonsExtraText.get(i);
                button.setText(getName());
                if(!overrideToolTip) {
                    button.setToolTipText(isCancelAction ? cancelDesc : searchDesc + extra);
                }
            }
            changeListener.fire();
        }

        /**
         * On a start, the cancel action paired with the current search is captured, so a later
         * cancel reaches the view that started the search even if the view changes meanwhile. The
         * flag is flipped and the buttons updated before delegating. For example, in search mode a
         * press sets the flag true, relabels the buttons "Cancel" and then runs
         * currentSearchAction.
         */
        public void actionPerformed(ActionEvent evt) {
            if(!isCancelAction) {
                if(currentSearchAction == basicSearchAction) {
                    currentCancelAction = basicCancelAction;
                }
                else if(currentSearchAction == advancedSearchAction) {
                    currentCancelAction = advancedCancelAction;
                }
            }
            isCancelAction = !isCancelAction;
            update();
            if (!isCancelAction) {
                currentCancelAction.actionPerformed(evt);
            } else {
                currentSearchAction.actionPerformed(evt);
            }
        }
    }
}
