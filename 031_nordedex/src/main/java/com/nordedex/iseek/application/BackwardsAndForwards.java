/*
 * Keeps a browser-style history of which service was selected and which documents were selected in
 * its table, and drives the Back, Forward and history toolbar actions from it. Callers report
 * changes through the static recordCurrentState, which captures the current service and selection
 * and then appends it, overwrites the entry at index, or drops it as redundant. Back, Forward and
 * the history popup move index through setStateIndex. That method restores the stored selection
 * while restoringState is set, so the restore does not record itself, and then turns on replace
 * mode until resetReplaceModeTask clears it.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentNameAndURN;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DocumentPanelSelection;
import com.nordedex.iseek.gui.FixedWidthIcons;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.virion.jam.framework.AbstractFrame;

public class BackwardsAndForwards {

    /**
     * Both helpers are passed to ServiceWrapper.getPanel when looking up a service's table panel,
     * and menuHelper also receives the actions in installActions.
     */
    private MenuHelper menuHelper;
    private MainFrameHelper mainFrameHelper;

    /**
     * Bound to backKeyStroke; updateButtons enables it only when an earlier entry exists.
     */
    private GeneiousAction backAction = new NordedexAction(new NordedexActionOptions("Back", null, GuiUtils.getIcons("arrowLeft"), null, null, false, true, backKeyStroke, false, 0.01)) {
        public void actionDone(ActionEvent e) {
            goBack();
        }
    };

    private GeneiousAction forwardAction = new NordedexAction(new NordedexActionOptions("Forward", null, GuiUtils.getIcons("arrow"), null, null, false, true, forwardKeyStroke, false, 0.03)) {
        public void actionDone(ActionEvent e) {
            goForward();
        }
    };

    /**
     * Opens the history popup; updateButtons enables it once at least two states are recorded.
     */
    private GeneiousAction historyAction = new NordedexAction(new NordedexActionOptions(" ", "Back and forwards history", new FixedWidthIcons(GuiUtils.getIcons("historyButton.png")), 0.02)) {
        public void actionDone(ActionEvent e) {
            showHistory(BackwardsAndForwards.this);
        }
    };

    /**
     * One history entry: the selected service plus the documents and description of its table
     * selection, which stay null when the service has no document table panel.
     */
    private static class StateEntry {

        public ServiceWrapper service;
        public List/*<DocumentNameAndURN>*/ documents;
        public String description;

        /**
         * Plain-text form without a position number, used by the debug log messages in saveState.
         */
        public String toString() {
            return describe(-1, false, false, false);
        }

        /**
         * i is zero-based but printed one-based, and a negative i leaves the number out; for
         * example i = 2 with four documents and no HTML gives "3 - Name: A and 3 others". With
         * isHTML the number is gray and the label is wrapped in html tags.
         */
        public String describe(int i, boolean isHTML, boolean isCurrent, boolean isTarget) {
            StringBuilder name = new StringBuilder();
            if (isHTML) {
                name.append("<html>");
            }
            if (i >= 0) {
                if (isHTML) {
                    name.append("<font color = \"gray\">");
                }
                name.append(i + 1).append(" - ");
                if (isHTML) {
                    name.append("</font>");
                }
            }
            boolean inBold = false;
            // Current and target entries are bolded from the service name through the document
            // names.
            if (isHTML && (isCurrent || isTarget)) {
                name.append("<b>");
                inBold = true;
            }
            if (service != null) {
                name.append(service.getName(true, false));
            }


            if (documents != null && documents.size() > 0) {
                name.append(": ");
                name.append(documents.get(0));
                // More than two documents show only the first plus a count of the rest, so four
                // documents read "A and 3 others"; exactly two show both names.
                if (documents.size() > 2) {
                    name.append(" and ").append(documents.size() - 1).append(" others");
                } else if (documents.size() == 2) {
                    name.append(" and ").append(documents.get(1));
                }
                // Whether bold is closed here or by the check below, the closing tag lands right
                // after the document names; the check below also covers entries with no documents.
                if (inBold && !isCurrent) {
                    name.append("</b>");
                    inBold = false;
                }
            }

            if (inBold) {
                name.append("</b>");
                inBold = false;
            }
            if (isHTML) {
                name.append("</html>");
            }
            return name.toString();
        }

        /**
         * True when both entries hold the same service object (compared by identity) and equal
         * documents in the same order; a null list counts as empty, and description is not
         * compared.
         */
        public boolean matches(StateEntry otherState) {
            if (otherState.service != this.service) {
                return false;
            }
            int docs = 0;
            if (this.documents != null) {
                docs = this.documents.size();
            }
            int docs2 = 0;
            if (otherState.documents != null) {
                docs2 = otherState.documents.size();
            }
            if (docs != docs2) {
                return false;
            }
            for (int i = 0; i < docs; i++) {
                if (!documents.get(i).equals(otherState.documents.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Gate for the Logs.logMessage calls in this class; returning false switches them off.
     */
    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Static setter used by resetReplaceModeTask; it returns the value it stored.
     */
    public static boolean setReplaceExistingState(BackwardsAndForwards forwards, boolean replaceExistingState) {
        forwards.replaceExistingState = replaceExistingState;
        return replaceExistingState;
    }

    /**
     * The bracket keys on Mac and the left and right arrows elsewhere, each combined with
     * GuiUtils.NAVIGATION_MASK.
     */
    public static final KeyStroke backKeyStroke = KeyStroke.getKeyStroke(Utils.IS_MAC ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT, GuiUtils.NAVIGATION_MASK);
    public static final KeyStroke forwardKeyStroke = KeyStroke.getKeyStroke(Utils.IS_MAC ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT, GuiUtils.NAVIGATION_MASK);
    private ISeekFrame frame;
    /**
     * True only while restoreState runs, so saveState ignores selection changes that the restore
     * itself triggers.
     */
    private boolean restoringState = false;
    /**
     * The single object reached by recordCurrentState; the constructor asserts that none exists
     * yet.
     */
    private static BackwardsAndForwards instance = null;
    /**
     * History entries in list order, oldest first.
     */
    public List states = new ArrayList();
    /**
     * Position of the current entry in states; it starts at 0 while states is empty, and the range
     * checks in saveState and setStateIndex allow for that.
     */
    public int index;

    /**
     * Returns null when the service has a table panel but no selection, which makes saveState
     * record nothing. A service without a table panel yields an entry with only the service set.
     */
    private StateEntry captureState() {
        StateEntry entry = new StateEntry();
        entry.service = frame.getSelectedService();
        DocumentTablePanel tablePanel = getTablePanel(entry.service);
        if (tablePanel != null) {
            DocumentPanelSelection selection = null;
            selection = tablePanel.getSelectionManager().getSelection();
            if (selection == null) {
                return null;
            }
            entry.documents = selection.getDocuments();
            entry.description = selection.getDescription();
        }
        return entry;
    }

    /**
     * Selects the service first so its panel is the active one, then puts the saved selection into
     * the selection manager and selects the same documents in the table by URN string.
     */
    private void restoreState(StateEntry state) {
        restoringState = true;
        frame.selectService(state.service);
        DocumentTablePanel tablePanel = getTablePanel(state.service);

        if (tablePanel != null) {
            DocumentPanelSelection saveSelection = new DocumentPanelSelection(state.documents, state.description);
            tablePanel.getSelectionManager().setSelection(saveSelection);
            List urns = new ArrayList();
            for (Object o : state.documents) {
                DocumentNameAndURN document = (DocumentNameAndURN) o;
                urns.add(((DocumentNameAndURN) document).getUrn().toString());
            }
            tablePanel.getDocumentTable().selectDocuments(urns, true, true);
        }
        restoringState = false;
    }

    public BackwardsAndForwards(ISeekFrame frame, MenuHelper menuHelper, MainFrameHelper mainFrameHelper) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        assert instance == null;
        this.frame = frame;
        // With no states all three actions start disabled: index 0 is not above 0, 0 is not below
        // -1, and size 0 is not above 1.
        updateButtons();
        instance = this;
    }

    /**
     * All three actions go on the toolbar, but keyboard shortcuts are registered only for Back and
     * Forward.
     */
    public void installActions() {
        menuHelper.addToolbarAction(backAction);
        menuHelper.addToolbarAction(forwardAction);
        menuHelper.addToolbarAction(historyAction);
        menuHelper.registerShortcut(backAction);
        menuHelper.registerShortcut(forwardAction);
    }

    /**
     * A target outside the list, such as index - 1 at the first entry, leaves index unchanged and
     * only refreshes the buttons.
     */
    public void goBack() {
        setStateIndex(index - 1);
    }

    /**
     * Subtracts part's screen origin from the pointer's screen position. Any exception, for
     * example when part is not showing on screen, gives (-1, -1).
     */
    public Point getMouseLocationRelativeTo(Component part) {
        try {
            Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
            mouseLoc.translate(-1 * (int) part.getLocationOnScreen().getX(), -1 * (int) part.getLocationOnScreen().getY());
            return mouseLoc;
        } catch (Exception e) {
            return new Point(-1, -1);
        }
    }

    /**
     * Walks outward from the current entry, forward when isUp is true and backward otherwise. An
     * entry is kept if it is the last in states, or if it matches the current entry and is among
     * the first five such matches. Otherwise it is kept if it differs from the previously kept
     * entry and is among the first ten differing entries.
     */
    public List getNearbyStates(boolean isUp, int limit) {
        int startSameDocu = 0;
        int startDiffDocuInc = 0;
        int inc = -1;
        int startIndex = index - 1;
        if (isUp) {
            inc = 1;
            startIndex = index + 1;
        }
        int size = states.size();
        // This local list shadows the field, which is reached as this.states in the loop.
        List states = new ArrayList();
        StateEntry thisState = (StateEntry) this.states.get(this.index);
        StateEntry previousState = thisState;
        for (int i = startIndex; i >= 0 && i < size; i += inc) {
            StateEntry entry = (StateEntry) this.states.get(i);
            // For example, with states A, A, B, B, C and C current, walking back keeps the nearer
            // B, skips the other B as a repeat of it, keeps the nearer A and skips the last A.
            if (i == size - 1 || (entry.matches(thisState) ? ++startSameDocu <= 5 : entry.matches(previousState) ? false : ++startDiffDocuInc <= 10)) {
                states.add(entry);
                previousState = entry;
            }
        }
        // Reversing puts backward results in list order, the same order as forward results.
        if (!isUp) {
            Collections.reverse(states);
        }
        return states;
    }

    /**
     * Joins the earlier entries, the current entry and the later entries in list order. Items are
     * then added from the end, so the newest entry is at the top. The current entry is drawn bold,
     * and the menu opens at the mouse pointer over the main frame.
     */
    private void showHistoryMenu() {
        JPopupMenu menu = new JPopupMenu();
        int maxLength = 30;
        List before = getNearbyStates(true, maxLength / 2);
        List after = getNearbyStates(false, maxLength - before.size());
        StateEntry current = (StateEntry) states.get(index);
        after.add(current);
        after.addAll(before);

        for (int i = after.size() - 1; i >= 0; i--) {
            final StateEntry entry = (StateEntry) after.get(i);
            boolean isCurrent = false;
            int position = 0;
            if (entry == current) {
                isCurrent = true;
            }
            String name = entry.describe(-1, true, isCurrent, false);
            // Each item holds the entry object itself; goToState finds it with indexOf, which
            // compares by identity because StateEntry does not override equals.
            AbstractAction navigateToAction = new AbstractAction(name) {
                public void actionPerformed(ActionEvent e) {
                    navigateTo(BackwardsAndForwards.this, entry);
                }
            };
            JMenuItem item = new JMenuItem(navigateToAction);
            menu.add(item);
        }
        AbstractFrame mainFrame = GuiUtils.getMainFrame();
        // If the pointer position cannot be read, the menu opens at (-1, -1).
        Point loc = getMouseLocationRelativeTo(mainFrame);
        menu.show(mainFrame, (int) loc.getX(), (int) loc.getY());
    }

    public static void navigateTo(BackwardsAndForwards forwards, StateEntry entry) {
        forwards.goToState(entry);
    }

    private void goToState(StateEntry entry) {
        // indexOf gives -1 if the entry is no longer in states, and setStateIndex then only
        // refreshes the buttons.
        int newIndex = states.indexOf(entry);
        setStateIndex(newIndex);
    }

    /**
     * A valid move restores that entry and sets replaceExistingState, so selection changes
     * recorded next overwrite the entry at index instead of cutting off the forward history.
     * resetReplaceModeTask is handed to CallSoon with a 2000L delay argument to clear the mode
     * again.
     */
    private void setStateIndex(int newIndex) {
        if (isDebugEnabled()) {
            Logs.logMessage("set state index =" + newIndex + " out of " + states.size());
        }
        if (newIndex >= 0 && newIndex < states.size()) {
            index = newIndex;
            restoreState((StateEntry) states.get(index));
            replaceExistingState = true;
            if (isDebugEnabled()) {
                Logs.logMessage("replaceExistingStateMode= true");
            }
            CallSoon.schedule(resetReplaceModeTask, 2000L, true);
            logMessage("after set index =" + newIndex);
            updateButtons();
        } else {
            updateButtons();
        }
    }

    public void goForward() {
        setStateIndex(index + 1);
    }

    private void logMessage(String message) {
        // state logging is disabled
    }

    /**
     * instance is null until the constructor has run, so this must not be called earlier.
     */
    public static void recordCurrentState() {
        instance.saveState();
    }

    /**
     * When index points at an entry, replace mode overwrites that entry, and a new state that is
     * no more detailed than it is dropped. Otherwise later entries are cut off, and the new state
     * either replaces the last entry, when it is a more detailed version of it, or is appended.
     */
    private void saveState() {
        if (restoringState) {
            return;
        }
        logMessage("saveState");
        StateEntry current = captureState();
        if (current == null) {
            if (isDebugEnabled()) {
                Logs.logMessage("current state equals null");
            }
            return;
        }
        if (isDebugEnabled()) {
            Logs.logMessage("current =" + current);
        }
        if (isDebugEnabled()) {
            Logs.logMessage("replace =" + replaceExistingState);
        }
        if (isDebugEnabled()) {
            Logs.logMessage("index =" + index + " out of " + states.size());
        }
        StateEntry previous = null;
        if (index >= 0 && index < states.size()) {
            previous = (StateEntry) states.get(index);
            if (isDebugEnabled()) {
                Logs.logMessage("previous =" + previous);
            }
            if (replaceExistingState) {
                if (isDebugEnabled()) {
                    Logs.logMessage("replacing state =" + current);
                }
                states.set(index, current);
                return;
            } else if (isRedundantState(previous, current)) {
                if (isDebugEnabled()) {
                    Logs.logMessage("previous entry was more detailed or equal");
                }
                return;
            }
        }
        if (isDebugEnabled()) {
            Logs.logMessage("this entry is more detailed, or different");
        }
        if (index >= 0 && index < states.size() - 1) {
            // discard all following states
            if (isDebugEnabled()) {
                Logs.logMessage("truncate in list to " + (index + 1));
            }
            // Drops the forward history: with states A, B, C, D at index 1, saving E leaves A, B
            // and then appends E at index 2.
            states.subList(index + 1, states.size()).clear();
        }
        // After truncation this is the old index again; with an empty list it becomes -1, so
        // previous stays null and the entry is appended.
        index = states.size() - 1;
        if (previous != null && isRedundantState(current, previous)) {
            if (isDebugEnabled()) {
                Logs.logMessage("new entry is more detailed version of previous");
            }
            states.set(index, current);
        } else {
            if (isDebugEnabled()) {
                Logs.logMessage("appending new entry");
            }
            states.add(current);
            index = states.size() - 1;
        }
        updateButtons();
        logMessage("after saving state");
    }

    /**
     * True when entry holds at least as much as existingEntry. That is the case when existingEntry
     * has no service but entry has one, or when both have the same service and existingEntry has
     * no documents. It is also true for the same documents in order when existingEntry has no
     * description, and for equal descriptions.
     */
    private boolean isRedundantState(StateEntry entry, StateEntry existingEntry) {
        if (existingEntry.service == null && entry.service != null) {
            return true;
        }
        if (existingEntry.service != entry.service) {
            return false;
        }
        if (existingEntry.documents == null || existingEntry.documents.size() == 0) {
            return true;
        }
        if (entry.documents == null || entry.documents.size() == 0) {
            return false;
        }
        if (!entry.matches(existingEntry)) {
            return false;
        }
        if (existingEntry.description == null || existingEntry.description.length() == 0) {
            return true;
        }
        if (entry.description == null || entry.description.length() == 0) {
            return false;
        }
        if (!existingEntry.description.equals(entry.description)) {
            return false;
        }
        return true;
    }

    /**
     * For example, with three states and index 2, Back and history are enabled and Forward is
     * disabled.
     */
    private void updateButtons() {
        backAction.setEnabled(index > 0);
        forwardAction.setEnabled(index < states.size() - 1);
        historyAction.setEnabled(states.size() > 1);
    }

    /**
     * Only a service whose panel is a DatabaseServicePanel has a document table. Null and other
     * services give null, and captureState and restoreState then handle the entry as service-only.
     */
    private DocumentTablePanel getTablePanel(ServiceWrapper service) {
        if (service == null) {
            return null;
        }
        if (service.hasPanel() && service.getPanel(menuHelper, mainFrameHelper) instanceof DatabaseServicePanel) {
            return ((DatabaseServicePanel) service.getPanel(menuHelper, mainFrameHelper)).getDocumentTablePanel();
        } else {
            return null;
        }
    }

    public static void showHistory(BackwardsAndForwards forwards) {
        forwards.showHistoryMenu();
    }

    /**
     * While true, saveState overwrites the entry at index rather than adding a new one.
     */
    private boolean replaceExistingState = false;

    public Runnable resetReplaceModeTask = new Runnable() {
        public void run() {
            setReplaceExistingState(BackwardsAndForwards.this, false);
            if (isDebugLoggingEnabled()) Logs.logMessage("replaceExistingStateMode= false");
        }
    };

    public static boolean isDebugLoggingEnabled() {
        return isDebugEnabled();
    }
}
