/*
 * Keeps a browser-style history of which service, document selection and viewer label were shown,
 * and drives the Back, Forward and History menu and toolbar actions from it. The static saveState
 * call goes to the single registered instance, which takes a snapshot through getCurrentState and
 * appends it to the states list, replaces the entry at currentStateIndex, or merges into that
 * entry. Back, Forward and the history items all go through setStateIndex, which restores a
 * snapshot while settingCurrentState makes any save calls return at once. It then turns on replace
 * mode, which replaceExistingClear turns off again through a CallSoon schedule call. checkEnabled
 * keeps the enabled flags in step with the index and list size, and each save rebuilds both
 * history submenus.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentNameAndURN;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DocumentPanelSelection;
import com.nordedex.iseek.gui.FixedWidthIcons;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

public class BackwardsAndForwards {
    private static final boolean ENABLED = true;
    /**
     * On Mac the bracket keys are used, elsewhere the left and right arrows, both combined with
     * GuiUtils.NAVIGATION_MASK.
     */
    public static final KeyStroke BACK_KEY =KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT, GuiUtils.NAVIGATION_MASK);
    public static final KeyStroke FORWARD_KEY =KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT, GuiUtils.NAVIGATION_MASK);

    private MenuHelper menuHelper;
    private ServiceViewController serviceHelper;

    private GeneiousAction backAction = new NordedexAction(new NordedexActionOptions
            ("Back", null, StandardIcons.leftArrow.getIcons(), null, GeneiousActionOptions.MainMenu.View, false, true, BACK_KEY, false, .01)) {
        public void actionDone(ActionEvent event) {
            goBack();
        }
    };
    private GeneiousAction forwardAction = new NordedexAction(new NordedexActionOptions
            ("Forward", null, StandardIcons.rightArrow.getIcons(), null, GeneiousActionOptions.MainMenu.View, false, true, FORWARD_KEY, false, .03)) {
        public void actionDone(ActionEvent event) {
            goForward();
        }
    };
    private GeneiousAction.SubMenu historyMenuAction = new GeneiousAction.SubMenu(new GeneiousActionOptions
            ("History").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, .05),
            new ArrayList<GeneiousAction>());
    /**
     * Starts with an empty item list; internalSaveState fills it after each save.
     */
    private GeneiousAction.SubMenu historyToolbarAction = new GeneiousAction.SubMenu(new GeneiousActionOptions
            (" ", "Back and forwards history", new FixedWidthIcons(IconUtilities.getIcons("historyButton.png"))).setInMainToolbar(true, .02),
            Collections.<GeneiousAction>emptyList());

    /**
     * Limits used by getStates: at most 5 earlier entries showing the current documents, and at
     * most 10 showing other documents, in each direction.
     */
    private static final int MAXIMUM_SAME_DOCUMENT = 5;
    private static final int MAXIMUM_OTHER_DOCUMENTS = 10;
    /**
     * True only while setCurrentState runs, so selection changes it causes are not recorded as new
     * history entries.
     */
    private boolean settingCurrentState = false;
    private static boolean debug() {
        return false;
    }
    /**
     * Returns null when the service's document panel has no current selection, and
     * internalSaveState then records nothing. A service without a database table panel gives an
     * entry with only the service set.
     */
    private StateEntry getCurrentState() {

        StateEntry entry = new StateEntry();
        entry.service = serviceHelper.getSelectedService();
        DocumentTablePanel tablePanel = getServiceDocumentTablePanel(entry.service);
        if(tablePanel != null ) {
            DocumentPanelSelection selection = tablePanel.getDocumentPanel().getCurrentSelection();
            if(selection == null) {
                return null;
            }
            entry.selectedDocuments = selection.getDocuments();
            entry.viewer = selection.getLabel();

        }
        return entry;
    }

    private void setCurrentState(StateEntry state) {
        settingCurrentState = true;
        serviceHelper.setSelectedService(state.service, null);
        DocumentTablePanel tablePanel = getServiceDocumentTablePanel(state.service);
        if(tablePanel != null) {
            DocumentPanelSelection selection = new DocumentPanelSelection(state.selectedDocuments, state.viewer);
            tablePanel.getDocumentPanel().setStateForSelection(selection);

            List<DocumentNameAndURN> selectedDocuments = state.selectedDocuments;
            List<URN> urns = new ArrayList<URN>();
            for (DocumentNameAndURN selectedDocument : selectedDocuments) {
                urns.add(selectedDocument.getUrn());
            }
            // The table selects by URN, so the saved name-and-URN list is reduced to URNs first.
            tablePanel.getDocumentTable().setSelectedDocumentsByUrn(urns, true, true);

        }
        settingCurrentState = false;
    }



    /**
     * Outside tests an assertion checks that no other instance was registered. With the empty list
     * and index 0, checkEnabled disables all three actions.
     */
    public BackwardsAndForwards(MenuHelper menuHelper, ServiceViewController serviceHelper) {
        this.menuHelper = menuHelper;
        this.serviceHelper = serviceHelper;
        if(!TestGeneious.isRunningTest()) {
            assert theOnlyInstance == null;
        }
        checkEnabled();
        theOnlyInstance = this;

    }

    /**
     * Registers the actions with the menu helper and ends the View entries with a divider.
     */
    public void addActions() {
        menuHelper.addAction(backAction);
        menuHelper.addAction(forwardAction);
        menuHelper.addAction(historyToolbarAction);
        menuHelper.addAction(historyMenuAction);
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, .2));
    }

    /**
     * At index 0 the target is -1, which setStateIndex rejects, only refreshing the enabled flags.
     */
    public void goBack() {
        setStateIndex(currentStateIndex - 1);
    }

    /**
     * Converts the screen pointer position into coordinates relative to the component's on-screen
     * origin. Any exception, for example from a component that is not showing, gives (-1,-1).
     */
    public Point getMouseLocation(Component component) {
        try {
            Point mouse = MouseInfo.getPointerInfo().getLocation();
            mouse.translate(-1 * (int) component.getLocationOnScreen().getX(), -1 * (int) component.getLocationOnScreen().getY());
            return mouse;
        } catch(Exception e) {
            return new Point(-1,-1);
        }
    }

    /**
     * Walks outward from the neighbour of currentStateIndex toward one end of the list. The last
     * list entry is always kept. An entry with the current documents is kept only for the first 5
     * such entries, an entry repeating the last kept one is dropped, and other entries are kept
     * only for the first 10. For example, with current at 0 and entries 1 to 6 all showing the
     * current documents, entries 1 to 5 are kept and 6 is skipped.
     */
    List<StateEntry> getStates(boolean forwards, int amount) {
        int skipCountSameDoc = 0;
        int skipCountOtherDoc = 0;
        int index = currentStateIndex -1;
        int direction = -1;
         if(forwards) {
             index = currentStateIndex + 1;
             direction = 1;
        }
        int size = states.size();
        List<StateEntry> usedStates = new ArrayList<StateEntry>();
        StateEntry current = states.get(currentStateIndex);
        StateEntry last = current;
        while(index >= 0 && index < size) {
            StateEntry state = states.get(index);

            boolean skipped = false;
            if(index != size - 1) {
                if(state.sameDocuments(current)) {
                    skipCountSameDoc++;
                    if(skipCountSameDoc > MAXIMUM_SAME_DOCUMENT) {
                        skipped = true;
                    }
                } else if(state.sameDocuments(last)) {
                    skipped = true;
                } else {
                    skipCountOtherDoc++;
                    if(skipCountOtherDoc > MAXIMUM_OTHER_DOCUMENTS) {
                        skipped = true;
                    }

                }
            }
            if(!skipped) {
                usedStates.add(state);
                last = state;
            }
            index += direction;

        }
        // Backward results were gathered newest first, so reversing gives oldest-first order.
        if(!forwards) {
            Collections.reverse(usedStates);
        }
        return usedStates;

    }

    /**
     * Joins backward states, the selected state and forward states in time order, then walks that
     * list from its end, so the menu shows the newest item first. An index of -1 leaves the labels
     * unnumbered, and html picks the markup form used by the toolbar.
     */
    private List<GeneiousAction> getMenuActions(StateEntry selection, int max, final boolean html) {
        List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();

        List<StateEntry> allStatesForMenu = getStates(true, max/2);
        List<StateEntry> backwardsStates = getStates(false, max - allStatesForMenu.size());
        backwardsStates.add(selection);
        backwardsStates.addAll(allStatesForMenu);
        for (int i = backwardsStates.size() - 1; i >= 0; i--) {
            StateEntry entry = backwardsStates.get(i);
            boolean isSelected = false;

            int countToShow = 0;
            if(entry == selection) {
                isSelected = true;
            }
            String name = entry.toString(-1, html, isSelected, false);
            final StateEntry e = entry;
            // Each item captures its own entry. If that entry was later replaced or truncated out
            // of the list, indexOf returns -1 and choosing the item only refreshes the enabled
            // flags.
            subMenuActions.add(new GeneiousAction(name) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    setState(e);
                }
            });
        }
        return subMenuActions;
    }


    private void setState(StateEntry e) {
        setStateIndex(states.indexOf(e));
    }

    /**
     * Indexes outside the list leave the current state unchanged.
     */
    private void setStateIndex(int i) {
        if(debug()) {
            Logs.temp("set state index =" + i + " out of " + states.size());
        }
        if(i < 0 || i >= states.size()) {
            checkEnabled();
            return;
        }
        currentStateIndex = i;
        setCurrentState(states.get(i));
        // While this is set, internalSaveState overwrites the restored entry instead of cutting
        // off forward history. This way, saves that arrive soon after a restore keep the forward
        // entries.
        replaceExistingStateMode = true;
        if(debug()) {
            Logs.temp("replaceExistingStateMode= true");
        }
        CallSoon.schedule(replaceExistingClear, 2000L, true);
        logStates("after set index =" + i);
        checkEnabled();
    }

    public void goForward() {
        setStateIndex(currentStateIndex + 1);
    }

    private void logStates(String message) {
    }

    /**
     * saveState calls through this reference, so an instance must have been constructed first.
     */
    private static BackwardsAndForwards theOnlyInstance = null;
    public static void saveState() {

        theOnlyInstance.internalSaveState();
    }

    /**
     * One history snapshot. Services are compared by reference, documents element by element, and
     * the viewer is the selection label.
     */
    private static class StateEntry {
        Service service;
        List<DocumentNameAndURN> selectedDocuments;
        String viewer;

        @Override
        public String toString() {
            return toString(-1, false, false, false);
        }

        /**
         * Builds a label like "Service: doc1 and 2 others" for three documents, or "Service: doc1
         * and doc2" for two. A non-negative index adds a 1-based prefix, gray in HTML. Bold is
         * applied only in HTML, for the selected entry or when accenting.
         */
        public String toString(int index, boolean html, boolean selected, boolean accentSelectedDocumenst) {
            StringBuilder sb = new StringBuilder();
            if(html) {
                sb.append("<html>");
            }
            if(index >= 0) {
                if(html) {
                    sb.append("<font color = \"gray\">");
                }
                sb.append(index + 1).append(" - ");
                if(html) {
                    sb.append("</font>");
                }
            }
            boolean boldMode = false;
            if(html && (selected || accentSelectedDocumenst)) {
                sb.append("<b>");
                boldMode = true;
            }
            if(service != null) {
                sb.append(service.getServiceTreeLabel(true, false));
            }
            if(selectedDocuments != null && selectedDocuments.size() > 0) {
                sb.append(": ");
                sb.append(selectedDocuments.get(0));
                if(selectedDocuments.size() > 2) {
                    sb.append(" and ").append(selectedDocuments.size() - 1).append(" others");
                } else if(selectedDocuments.size() == 2) {
                    sb.append(" and ").append(selectedDocuments.get(1));
                }
                if(boldMode && !selected) {
                    sb.append("</b>");
                    boldMode = false;
                }
            }

            if(boldMode) {
                sb.append("</b>");
                boldMode = false;
            }
            if(html) {
                sb.append("</html>");
            }
            return sb.toString();
        }


        /**
         * Requires the same service object and equal documents in the same order; a null list
         * counts as empty.
         */
        public boolean sameDocuments(StateEntry other) {
            if(other.service != service) {
                return false;
            }
            int sameSize = 0;
            if(selectedDocuments != null) {
                sameSize = selectedDocuments.size();
            }
            int otherSize = 0;
            if(other.selectedDocuments != null) {
                otherSize = other.selectedDocuments.size();
            }
            if(sameSize != otherSize) {
                return false;
            }
            for(int i = 0; i < sameSize; i++) {
                if(! selectedDocuments.get(i).equals(other.selectedDocuments.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * The index starts at 0 even though the list is empty. The first save moves it to -1 before
     * appending, which leaves it at 0.
     */
    List<StateEntry> states = new ArrayList<StateEntry>();
    int currentStateIndex;
    private boolean replaceExistingStateMode = false;
    Runnable replaceExistingClear = new Runnable() {
        public void run() {
            replaceExistingStateMode = false;
            if(debug()) {
                Logs.temp("replaceExistingStateMode= false");
            }
        }
    };

    /**
     * Saves are ignored while a restore is running. Nothing is recorded when there is no current
     * selection.
     */
    private void internalSaveState() {

        if(settingCurrentState) {
            return;
        }
        logStates("saveState");
        StateEntry entry = getCurrentState();
        if(entry == null) {
            if(debug()) {
                Logs.temp("current state equals null");
            }
            return;

        }
        if(debug()) {
            Logs.temp("current =" + entry);
        }
        if(debug()) {
            Logs.temp("replace =" + replaceExistingStateMode);
        }
        if(debug()) {
            Logs.temp("index =" + currentStateIndex  + " out of " + states.size());
        }

        StateEntry previous = null;
        if(currentStateIndex >= 0 && currentStateIndex < states.size()) {
            previous = states.get(currentStateIndex);
            if(debug()) {
                Logs.temp("previous =" + previous);
            }
            // In replace mode the restored entry is overwritten in place, with no truncation and
            // no menu rebuild.
            if(replaceExistingStateMode) {
                if(debug()) {
                    Logs.temp("replacing state =" + entry);
                }
                states.set(currentStateIndex, entry);
                return;
            } else {
                // A new snapshot that adds nothing to the current entry is dropped.
                if(isMoreDetailedOrEqual(previous, entry)) {
                    if(debug()) {
                        Logs.temp("previous entry was more detailed or equal");
                    }
                    return;
                }
            }
        }

        if(debug()) {
            Logs.temp("this entry is more detailed, or different");
        }
        // Recording a new state after going back discards every entry ahead of the current one, as
        // a browser does.
        if(currentStateIndex >= 0 && currentStateIndex < states.size() - 1) {
            if(debug()) {
                Logs.temp("truncate in list to " + (currentStateIndex + 1));
            }
            int fromIndex = currentStateIndex + 1;
            states.subList(fromIndex, states.size()).clear();
        }
        currentStateIndex = states.size() - 1;
        // After truncation, previous is the last element. A snapshot that refines it, such as the
        // same service now with a document selected, overwrites it instead of adding a step.
        if(previous != null && isMoreDetailedOrEqual(entry, previous)) {
            if(debug()) {
                Logs.temp("new entry is more detailed version of previous");
            }
            states.set(currentStateIndex, entry);
        } else {
            if(debug()) {
                Logs.temp("appending new entry");
            }
            states.add(entry);
            currentStateIndex = states.size() - 1;
        }
        checkEnabled();

        // Rebuilds both history menus from the saved position: plain labels for the View menu and
        // HTML labels for the toolbar button.
        historyMenuAction.setSubMenuActions(getMenuActions(states.get(currentStateIndex), 30, false));
        historyToolbarAction.setSubMenuActions(getMenuActions(states.get(currentStateIndex), 30, true));
        logStates("after saving state");

    }
    /**
     * Examples: a with service S, document D and viewer "Text" against b with S and D but no
     * viewer gives true. Against b with viewer "Tree" it gives false. An a with a service always
     * beats a b with none.
     */
    private boolean isMoreDetailedOrEqual(StateEntry a, StateEntry b) {
    //true if a holds at least as much detail as b for the same service and documents
        if(b.service == null && a.service != null) {
            return true;
        }
        if(b.service != a.service ) {
            return false;
        }
        // Once the services match, a b without documents is covered by any a. An a without
        // documents cannot cover a b that has them.
        if(b.selectedDocuments == null || b.selectedDocuments.size() == 0) {
            return true;
        }



        if(a.selectedDocuments == null || a.selectedDocuments.size() == 0) {
            return false;
        }
        if(!a.sameDocuments(b)) {
            return false;
        }

        if(b.viewer == null || b.viewer.length() == 0) {
            return true;
        }

        if(a.viewer == null || a.viewer.length() == 0) {
            return false;
        }
        if(!b.viewer.equals(a.viewer)) {
            return false;
        }


        return true;
    }

    /**
     * Back needs an earlier entry, Forward a later one, and the history button at least two
     * entries.
     */
    private void checkEnabled() {
        backAction.setEnabled(currentStateIndex > 0);
        forwardAction.setEnabled(currentStateIndex < states.size() - 1);
        historyToolbarAction.setEnabled(states.size() > 1);
    }

    /**
     * Only initialised services whose panel is a DatabaseServicePanel have a document table; all
     * others give null, and their state keeps only the service.
     */
    private DocumentTablePanel getServiceDocumentTablePanel(Service service) {
        if(service == null) {
            return null;
        }
        if(service.isInitialised() && service.getServicePanel(menuHelper, serviceHelper) instanceof DatabaseServicePanel) {
            return ((DatabaseServicePanel)service.getServicePanel(menuHelper, serviceHelper)).getDocumentTablePanel();
        }
        return null;
    }
}
