/*
 * Keeps a browser-style back/forward history of which service and which documents were selected,
 * and exposes it as Back and Forward actions plus two history submenus. saveCurrentState snapshots
 * the current selection into a HistoryEntry and either appends it, replaces the newest entry with
 * a more detailed version, or ignores it when nothing changed. goBack, goForward and the menu
 * items move currentIndex through setStateIndex, which reselects the stored service or documents.
 * Every successful save or move refreshes the enabled states and rebuilds both submenus from the
 * entries near currentIndex. The constructor must run before the static saveCurrentState is used,
 * because that call goes through the single stored instance.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentReference;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MainMenu;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.FixedWidthIcons;
import com.nordedex.utilities.ComponentUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

import unnamed.DebugLog;

public class NavigationHistory {
    /**
     * On a Mac the shortcuts are the menu-shortcut modifier plus [ and ]; elsewhere they are the
     * same modifier plus the left and right arrow keys.
     */
    private final static KeyStroke backKeyStroke
            = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT, ComponentUtilities.MENU_SHORTCUT_MASK);
    private final static KeyStroke forwardKeyStroke
            = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT, ComponentUtilities.MENU_SHORTCUT_MASK);
    public static final GeneiousActionOptions backOptions = new GeneiousActionOptions("Back", null, StandardIcons.leftArrow.getIcons());
    public static final GeneiousActionOptions forwardOptions = new GeneiousActionOptions("Forward", null, StandardIcons.rightArrow.getIcons());
    
    /**
     * Menu and toolbar positions are ordered numbers: Back sits at 0.01, the history toolbar
     * button at 0.02 and Forward at 0.03, so the button appears between the two arrows.
     */
    private GeneiousAction backAction = new GeneiousAction(backOptions) {
        public void actionPerformed(ActionEvent e) {
            goBack();
        }
    }.setShortcutKey(backKeyStroke).setMainMenuLocation(MainMenu.View, 0.01d).setInMainToolbar(true, 0.01d);

    private GeneiousAction forwardAction = new GeneiousAction(forwardOptions) {
        public void actionPerformed(ActionEvent e) {
            goForward();
        }
    }.setShortcutKey(forwardKeyStroke).setMainMenuLocation(MainMenu.View, 0.03d).setInMainToolbar(true, 0.03d);

    /**
     * Starts empty; its item list is replaced wholesale by buildNavigationActions after each save
     * or navigation.
     */
    private GeneiousAction.SubMenu historyMenu = new GeneiousAction.SubMenu(
            new GeneiousActionOptions("History").setMainMenuLocation(MainMenu.View, 0.05d), new ArrayList<GeneiousAction>());


    /**
     * Toolbar dropdown between Back and Forward; same entries as historyMenu, but with HTML labels
     * that bold the current entry.
     */
    private GeneiousAction.SubMenu backForwardToolbarMenu = new GeneiousAction.SubMenu(
            new GeneiousActionOptions(" ", "Back and forwards history", new FixedWidthIcons(IconUtilities.getIcons("historyButton.png"))).setInMainToolbar(true, 0.02d),
            Collections.<GeneiousAction>emptyList());
    
    /**
     * Set by the constructor and read by saveCurrentState, so only one navigator is expected
     * outside tests.
     */
    private static NavigationHistory instance = null;
    
    /**
     * Ordered oldest first; saveState appends, replaces the newest entry or truncates everything
     * after currentIndex.
     */
    List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
    
    /**
     * Position of the entry that is showing now; it starts at 0 even while entries is empty.
     */
    int currentIndex;
    private ISeekMenuManager actionHost;
    private MainFrameHelper serviceManager;

    private static boolean isDebugLogging() {
        return false;
    }

    /**
     * Records the selected service and, only when that service's panel is a DatabaseServicePanel,
     * the documents selected in its table; otherwise selectedDocuments stays the empty default.
     */
    private HistoryEntry captureState() {        
        HistoryEntry entry = new HistoryEntry();
        entry.service = serviceManager.getSelectedService();
        DocumentTablePanel documentTablePanel2 = getDocumentTablePanel2(entry.service);
        if(documentTablePanel2 != null) {
            entry.selectedDocuments = DocumentReference.fromDocuments(documentTablePanel2.getSelectedDocuments());
        }
        return entry;
    }
    	
    /**
     * An entry with no documents falls back to selecting its service's database by unique ID, and
     * does nothing when the service or database is null.
     */
    private void restoreSelection(HistoryEntry entry) {
        List<URN> selectedURNSs = new ArrayList<URN>();
        for(DocumentReference d : entry.selectedDocuments) {
            selectedURNSs.add(d.getURN());
        }
        if(selectedURNSs.isEmpty()) {
            // no documents were selected, so just select the service itself
            if (entry.service != null && entry.service.getDatabase() != null) {
                PrivateServices.selectService(entry.service.getDatabase().getUniqueID());
            }
        }
        else {
            DocumentUtilities.selectDocuments(selectedURNSs);
        }
    }
    
    /**
     * Calls updateActionStates before anything is saved, so with an empty list both Back and
     * Forward start disabled.
     */
    public NavigationHistory(ISeekMenuManager actionHost, MainFrameHelper serviceManager) {
        this.actionHost = actionHost;
        this.serviceManager = serviceManager;

        if (!TestGeneious.isRunningTest()) {
            assert instance == null;
        }

        updateActionStates();
        instance = this;
    }
    
    private boolean isHistoryEnabled() {
        return true;
    }

    /**
     * The View-menu divider at 0.2 comes after the History submenu at 0.05, closing off the
     * navigation group.
     */
    public void installActions() {
        if(!isHistoryEnabled()) {
            return;
        }
        actionHost.addAction(backAction);
        actionHost.addAction(forwardAction);
        actionHost.addAction(backForwardToolbarMenu);
        actionHost.addAction(historyMenu);
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.View, 0.2d));
    }

    /**
     * At index 0 this asks for -1, which setStateIndex rejects, so it only refreshes the action
     * states.
     */
    public void goBack() {
        setStateIndex(currentIndex - 1, true);
    }

    /**
     * Walks away from currentIndex in one direction and returns the entries worth listing in a
     * menu, ordered oldest first. Entries that exactly match the current entry are capped at 5,
     * and other entries are capped at 10 and kept only when they differ from the entry added just
     * before. Requires currentIndex to point at an existing entry.
     */
    List<HistoryEntry> getNearbyEntries(boolean forward) {
        int documentCount = 0;
        int serviceCount = 0;
        
        int step = -1;

        int index = currentIndex - 1;
        if(forward) {
            step = 1;
            index = currentIndex + 1;
        }

        int size = entries.size();

        List<HistoryEntry> result = new ArrayList<HistoryEntry>();

        HistoryEntry currentState = entries.get(currentIndex);
        HistoryEntry lastState = currentState;
        

        while(index >= 0 && index < size) {
            HistoryEntry state = entries.get(index);
            
            // the last entry is always shown; otherwise entries matching the current state and
            // distinct neighbouring entries are each limited to a few
            boolean forceAdd = false;
            // Walking backwards starts below currentIndex and never reaches size - 1, so this only
            // affects the forward walk and guarantees the newest entry is listed.
            if(index == size - 1) {
                forceAdd = true;
            }
            // Short-circuiting means serviceCount only grows for entries that are actually added;
            // for example, after ten distinct older entries have been listed, an eleventh that
            // does not match the current state is dropped.
            if(forceAdd || (state.matchesState(currentState) ? ++documentCount <= 5 : (!state.matchesState(lastState) && ++serviceCount <= 10))) {
                lastState = state;
                result.add(state);
            }


            index += step;
        }
        // The backward walk collects nearest first; reversing puts them oldest first so they join
        // up with the current and forward entries.
        if(!forward) {
            Collections.reverse(result);    
        }
        return result;
    }

    /**
     * Builds the list oldest-to-newest as backward entries, then the current entry, then forward
     * entries, and emits it in reverse. Menus therefore show the newest entry at the top.
     * forwardPreviousElements is passed to describe as its html flag, so only the toolbar variant
     * gets HTML labels with the current entry in bold.
     */
    private List<GeneiousAction> buildNavigationActions(HistoryEntry currentState, boolean forwardPreviousElements) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();

        List<HistoryEntry> forwardEntries = getNearbyEntries(true);
        List<HistoryEntry> backwardEntries = getNearbyEntries(false);

        backwardEntries.add(currentState);
        backwardEntries.addAll(forwardEntries);

        for(int i = backwardEntries.size() - 1; i >=0; i--) {
            final HistoryEntry entry = backwardEntries.get(i);
            boolean currentEntry = false;
            if(entry == currentState) currentEntry = true;
            String label = entry.describe(-1, forwardPreviousElements, currentEntry);
            result.add(new GeneiousAction(label) {
                public void actionPerformed(ActionEvent e) {
                    goToEntry(entry);
                }
            });
        }
        return result;
    }


    /**
     * HistoryEntry does not override equals, so indexOf finds this exact object; if it has since
     * been truncated away, the -1 result is rejected by setStateIndex.
     */
    private void goToEntry(final HistoryEntry entry) {
        setStateIndex(entries.indexOf(entry), true);
    }
    
    /**
     * The backwards flag sets which way to skip past stale entries. When the requested index is
     * out of range, only the action states are refreshed and the menus are left as they are.
     */
    private void setStateIndex(int index, boolean backwards) {

        if(isDebugLogging()) {
            DebugLog.log("set state index =" + index + " out of " + entries.size());
        }
        
        if(index >= 0 && index < entries.size()) {
            HistoryEntry entry = entries.get(index);
            // skip entries whose documents are no longer available
            while(!entry.isInDatabase()) {                
                if(backwards) {
                    index--;
                }
                else {
                    index++;
                }
                if(index >= 0 && index < entries.size()) {
                    entry = entries.get(index);
                }
                else {
                    // Running off either end leaves currentIndex, the selection and the menus
                    // unchanged.
                    return;
                }
            }

            currentIndex = index;
            restoreSelection(entry);
            logEvent("after set index =" + index);
            updateActionStates();

            historyMenu.setSubMenuActions(buildNavigationActions(entries.get(currentIndex), false));
            backForwardToolbarMenu.setSubMenuActions(buildNavigationActions(entries.get(currentIndex), true));
        }
        else {
            updateActionStates();
        }
    }

    public void goForward() {
        setStateIndex(currentIndex + 1, false);
    }

    private void logEvent(String event) {
    }


    /**
     * Throws if called before any NavigationHistory has been constructed, since instance is still
     * null.
     */
    public static void saveCurrentState() {
        instance.saveState();
    }
    
    /**
     * If the new snapshot exactly matches the entry at currentIndex, nothing is recorded.
     * Otherwise any forward entries are discarded, as in a web browser. The snapshot then either
     * replaces the newest entry, when it refines it, or is appended.
     */
    private void saveState() {
        if(!isHistoryEnabled()) {
            return;
        }
        logEvent("saveState");
        HistoryEntry current = captureState();
        
        if(current == null) {
            if(isDebugLogging()) {
                DebugLog.log("current state equals null");
            }
            return;
        }
        if(isDebugLogging()) {
            DebugLog.log("current =" + current);
        }
        
        if(isDebugLogging()) {
            DebugLog.log("index =" + currentIndex + " out of " + entries.size());
        }
        HistoryEntry previous = null;
        if(currentIndex >= 0 && currentIndex < entries.size()){


            previous = entries.get(currentIndex);

            if(current.matchesState(previous)) {
                return;
            }
            else if(isDebugLogging()) {
                DebugLog.log("previous =" + previous);
            }

        }
        if(isDebugLogging()) {
            DebugLog.log("this entry is more detailed, or different");
        }

        // Saving after going back drops the forward entries; for example, entries A B C with
        // currentIndex 0 become just A before the new entry is added.
        if(currentIndex >= 0 && currentIndex < entries.size() - 1) {
            if(isDebugLogging()) {
                DebugLog.log("truncate in list to " + (currentIndex +1));
            }
            entries.subList(currentIndex +1, entries.size()).clear();
        }

        currentIndex = entries.size() -1;
        // For example, a previous entry (service S, no documents) followed by (S, [d1]) replaces
        // the old entry instead of adding one, so picking a service and then a document inside it
        // leaves a single history step.
        if(previous != null && isMoreDetailedThan(current, previous)) {
            if(isDebugLogging()) {
                DebugLog.log("new entry is more detailed version of previous");
            }
            entries.set(currentIndex, current);
        }
        else {
            if(isDebugLogging()) {
                DebugLog.log("appending new entry");
            }
            entries.add(current);
            currentIndex = entries.size() -1;
        }

        updateActionStates();


        historyMenu.setSubMenuActions(buildNavigationActions(entries.get(currentIndex), false));
        backForwardToolbarMenu.setSubMenuActions(buildNavigationActions(entries.get(currentIndex), true));

        logEvent("after saving state");

    }



    /**
     * Returns true when a service has been chosen where none was before, or when the service is
     * the same and the previous entry had no documents. Returns false for a different service or
     * when the new entry has no documents; otherwise it requires an exact match.
     */
    private boolean isMoreDetailedThan(HistoryEntry current, HistoryEntry previous) {

        if(previous.service == null && current.service != null) return true;
        if(previous.service != current.service) return false;

        if(previous.selectedDocuments == null || previous.selectedDocuments.size() == 0) return true;
        if(current.selectedDocuments == null || current.selectedDocuments.size() == 0) return false;

        return current.matchesState(previous);
    }

    /**
     * Back needs an older entry and Forward a newer one, while the toolbar dropdown is useful as
     * soon as there are two entries.
     */
    private void updateActionStates() {
        backAction.setEnabled(currentIndex > 0);
        forwardAction.setEnabled(currentIndex < entries.size() -1);
        backForwardToolbarMenu.setEnabled(entries.size() > 1);
    }

    /**
     * Only database panels have a document table to read from; any other panel, or no panel,
     * yields null so captureState records just the service.
     */
    private DocumentTablePanel getDocumentTablePanel2(SelectableService service2) {
        if (service2 == null) {
            return null;
        }

        if (service2.hasPanel() && service2.getPanel(actionHost, serviceManager) instanceof DatabaseServicePanel) {
            return ((DatabaseServicePanel)service2.getPanel(actionHost, serviceManager)).getDocumentTablePanel();
        } else {
            return null;
        }
    }

    /**
     * Holds one history snapshot; services are compared by reference and documents by
     * DocumentReference.equals.
     */
    private static class HistoryEntry {
        SelectableService service;
        List<DocumentReference> selectedDocuments = Collections.emptyList();

        @Override
        public String toString() {
            return describe(-1, false, false);

        }

        /**
         * Callers pass index -1, so the gray numbered prefix is never produced. With html set the
         * text is wrapped in html tags, and bold also wraps the name part in bold tags.
         */
        public String describe(int index, boolean html, boolean bold) {
            StringBuilder result = new StringBuilder();
            if(html) {
                result.append("<html>");
            }

            if(index >= 0) {
                if(html) {
                    result.append("<font color = \"gray\">");
                }
                result.append(index + 1)
                        .append(" - ");
                if(html) {
                    result.append("</font>");
                }
            }
            if(html && bold) {
                result.append("<b>");
            }
            if(service != null) {
                result.append(service.getName(true, false));
            }
            // For example, four selected documents give "Name: d1 and 3 others", while two give
            // "Name: d1 and d2".
            if(selectedDocuments != null && selectedDocuments.size() > 0) {
                result.append(": ");
                result.append(selectedDocuments.get(0));
                if(selectedDocuments.size() > 2) {
                    result.append(" and ").append(selectedDocuments.size() - 1).append(" others");
                }
                else if(selectedDocuments.size() == 2) {
                    result.append(" and ").append(selectedDocuments.get(1));
                }
            }

            if(html && bold) {
                result.append("</b>");
            }
            if(html) {
                result.append("</html>");
            }
            return result.toString();
        }

        /**
         * A match needs the same service object and equal documents at every position; a null list
         * counts as empty, and the same documents in a different order do not match.
         */
        public boolean matchesState(HistoryEntry other) {

            if(other.service != service) return false;
            int documentCount = 0;
            if(selectedDocuments != null) {
                documentCount = selectedDocuments.size();
            }
            int otherDocumentCount = 0;
            if(other.selectedDocuments != null) {
                otherDocumentCount = other.selectedDocuments.size();
            }
            if(documentCount != otherDocumentCount) {
                return false;
            }
            for(int i = 0; i < documentCount; i++) {
                if(!selectedDocuments.get(i).equals(other.selectedDocuments.get(i))) {
                    return false;
                }
            }

         return true;
        }

        /**
         * An entry with no selected documents always passes, so a service-only entry is never
         * skipped.
         */
        public boolean isInDatabase() {
            for(DocumentReference uurn : selectedDocuments) {
                AnnotatedPluginDocument docURN = DocumentUtilities.getDocumentByURN(uurn.getURN());
                if(docURN == null || docURN.getDatabase() != service.getDatabase()) return false;
            }
            return true;
        }
    }
}
