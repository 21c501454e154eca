/*
 * Keeps a back/forward history of which service and documents were selected, and exposes it
 * through Back, Forward and History actions in the menus and toolbar. A save queued by
 * scheduleStateSave runs saveState on the single registered instance. saveState captures the
 * current service and document selection, drops entries ahead of the cursor, and then either
 * appends the capture or replaces the entry at the cursor. Navigation moves the cursor through
 * goToIndex, which reselects the entry's service or documents, recomputes enabled states and
 * rebuilds both history submenus from getNearbyEntries. All of these paths share the entries list
 * and the index cursor.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentReference;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.FixedWidthIcons;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

public class SelectionHistory {
    /**
     * On Mac the shortcut uses the bracket keys and elsewhere the arrow keys, in both cases
     * combined with the platform menu shortcut mask.
     */
    private static final KeyStroke LEFT_SHORTCUT = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT,
            GuiUtils.MENU_SHORTCUT_MASK);

    private static final KeyStroke RIGHT_SHORTCUT = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT,
                GuiUtils.MENU_SHORTCUT_MASK);

    public static final GeneiousActionOptions BACK_OPTIONS = new GeneiousActionOptions("Back",
            null, StandardIcons.leftArrow.getIcons());
    public static final GeneiousActionOptions FORWARD_OPTIONS = new GeneiousActionOptions("Forward",
            null, StandardIcons.rightArrow.getIcons());
    private MenuManager menuManager;
    private MainFrameHelper serviceSelector;
    /**
     * The positions 0.01, 0.02, 0.03 and 0.05 order Back, the history toolbar button, Forward and
     * the History submenu, so the history button sits between Back and Forward in the toolbar.
     */
    private GeneiousAction backAction = new GeneiousAction(BACK_OPTIONS) {
        @Override
        public void actionPerformed(ActionEvent e) {
            goBack();
        }
    }.setShortcutKey(LEFT_SHORTCUT).setMainMenuLocation(GeneiousActionOptions.MainMenu.View,
            0.01).setInMainToolbar(true, 0.01);

    private GeneiousAction forwardAction = new GeneiousAction(FORWARD_OPTIONS) {
        @Override
        public void actionPerformed(ActionEvent e) {
            goForward();
        }
    }.setShortcutKey(RIGHT_SHORTCUT).setMainMenuLocation(GeneiousActionOptions.MainMenu.View,
            0.03).setInMainToolbar(true, 0.03);

    /**
     * Both submenus start empty, and goToIndex and saveState replace their actions whenever the
     * cursor or the list changes.
     */
    private GeneiousAction.SubMenu historyMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("History").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.05), new ArrayList<>());
    private GeneiousAction.SubMenu historyToolbarMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions(" ", "Back and forwards history", new FixedWidthIcons(IconUtilities.getIcons("historyButton.png"))).setInMainToolbar(true, 0.02), Collections.<GeneiousAction>emptyList());

    /**
     * Caps used by getNearbyEntries for each direction: at most 5 entries that match the current
     * one and at most 10 other entries.
     */
    private static final int MAX_SIMILAR_ENTRIES = 5;
    private static final int MAX_OTHER_ENTRIES = 10;

    private static boolean isDebugLogging() {
        return false;
    }
    /**
     * Always returns a new entry. serviceId stays null when no service is selected, and the
     * documents stay an empty list unless the selected service's panel is a DatabaseServicePanel.
     */
    private HistoryEntry captureState() {
        HistoryEntry state = new HistoryEntry();

        ServiceHandle selectedService = serviceSelector.getSelectedService();
        if (selectedService != null) {
            state.serviceId = selectedService.getService().getUniqueID();
        }
        if(selectedService != null) {
            DocumentTablePanel panel = findDocumentPanel(selectedService);
            if (panel != null) {
                state.selectedDocuments = DocumentReference.fromDocumentList(panel.getDocumentTable().getSelectedDocumentsWithoutFollowingAliases());
            }
        }


        return state;
    }

    /**
     * An entry with no documents falls back to selecting its service by id, and does nothing if
     * that id is null. Otherwise the documents are selected by URN and the service id is not used.
     */
    private void selectEntryDocuments(HistoryEntry entry) {
        List<URN> urns = new ArrayList<URN>();
        for (DocumentReference ref : entry.selectedDocuments) {
            urns.add(ref.getUrn());
        }

        if (urns.isEmpty()) {
            if (entry.serviceId != null) {
                ClipboardAccess.selectService(entry.serviceId);
            }
        }
        else {
            DocumentUtilities.selectDocuments(urns);
        }
    }

    /**
     * The assertion allows only one instance outside tests. INSTANCE is assigned last, so the
     * static save task only ever sees a constructed object. Because entries is still empty here,
     * updateEnabledState disables both Back and Forward.
     */
    public SelectionHistory(MenuManager menuManager, MainFrameHelper serviceSelector) {
        this.menuManager = menuManager;
        this.serviceSelector = serviceSelector;

        assert TestGeneious.isRunningTest() || INSTANCE == null;
        updateEnabledState();
        INSTANCE = this;
    }

    private boolean isEnabled() {
        return true;
    }

    public void addActions() {
        if (!isEnabled()) {
            return;
        }

        menuManager.addAction(backAction);
        menuManager.addAction(forwardAction);
        menuManager.addAction(historyToolbarMenu);
        menuManager.addAction(historyMenu);
        menuManager.addAction(new GeneiousAction.Divider().setMainMenuLocation(
                GeneiousActionOptions.MainMenu.View, 0.2));
    }

    /**
     * When the cursor is already at 0, the index becomes -1 and goToIndex only refreshes the
     * enabled state.
     */
    public void goBack() {
        int index = this.index - 1;
        goToIndex(index, true);
    }

    /**
     * Collects the entries on one side of the cursor for the history menus. index must be a valid
     * position, because entries.get(index) is read before the walk begins.
     */
    List<HistoryEntry> getNearbyEntries(boolean forwards) {
        int sn = 0;
        int on = 0;

        int ii = index-1;
        int step = -1;
        if(forwards) {
            ii = index+1;
            step = 1;
        }

        int size = entries.size();

        List<HistoryEntry> nearby = new ArrayList<HistoryEntry>();

        HistoryEntry current = entries.get(index);
        HistoryEntry prev = current;

        // Entries that match the current one count against MAX_SIMILAR_ENTRIES. Other entries are
        // kept only if they differ from the last kept entry, and count against MAX_OTHER_ENTRIES.
        // Example: with current A, walking back over A, B, B, C keeps A, B, C, because the second
        // B duplicates the B just kept.
        while(ii >=0 && ii < size) {
            HistoryEntry historyEntry = entries.get(ii);

            if(ii == size-1  //the final entry is always included
                    || (historyEntry.isSameAs(current)?
                        ++sn <= MAX_SIMILAR_ENTRIES :
                        (!historyEntry.isSameAs(prev) && ++on <= MAX_OTHER_ENTRIES))) {  //skip adjacent duplicates
                nearby.add(historyEntry);
                prev = historyEntry;
            }
            ii += step;
        }

        // The backward walk collects entries newest first, so reversing it makes both directions
        // read in chronological order.
        if(!forwards) {
            Collections.reverse(nearby);
        }

        return nearby;
    }

    /**
     * The list named after holds the earlier entries oldest first, then the current entry, then
     * the later entries. Actions are emitted from the end, so the menu lists the newest entry
     * first. Example: entries A, B, C with the cursor on B give the actions C, B, A. Only the
     * current entry is bold, and only when html is true.
     */
    private List<GeneiousAction> buildEntryActions(final HistoryEntry currentEntry, boolean html) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        List<HistoryEntry> before = getNearbyEntries(true);
        List<HistoryEntry> after = getNearbyEntries(false);
        
        after.add(currentEntry);
        after.addAll(before);

        for(int ii = after.size()-1; ii >=  0; --ii) {
            final HistoryEntry entry = after.get(ii);
            boolean bold = false;
            if(entry == currentEntry) {
                bold = true;
            }
            String descr = entry.describe(-1, html, bold);

            GeneiousAction action = new GeneiousAction(descr) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    goToEntry(entry);
                }
            };
            actions.add(action);
        }
        return actions;
    }

    /**
     * indexOf relies on equals, which HistoryEntry does not override, so it finds this exact
     * object. If the entry has since been truncated away, the index is -1 and goToIndex only
     * refreshes the enabled state.
     */
    private void goToEntry(HistoryEntry entry) {
        int index = entries.indexOf(entry);
        goToIndex(index, true);
    }
    /**
     * The backwards flag sets the direction used when skipping entries that fail isServiceOnly. If
     * the skipping runs off either end, the method returns and leaves the cursor, the selection
     * and the menus unchanged.
     */
    private void goToIndex(int index, boolean backwards) {
        if(isDebugLogging()) {
            ActivityLog.log("set state index ="+index +" out of "+entries.size());
        }
        if(index >= 0 && index < entries.size()) {
            HistoryEntry entry = entries.get(index);

            while (!entry.isServiceOnly()) {
                //skip entries whose documents are no longer available in their service
                if (backwards) {
                    --index;
                } else {
                    ++index;
                }

                if (index < 0 || index >= entries.size()) {
                    return;
                }

                entry = entries.get(index);  //look at next entry
            }

            // The cursor moves only once an acceptable entry has been found. The selection, button
            // states and both submenus are then refreshed from that entry.
            this.index = index;
            selectEntryDocuments(entry);
            log("after set index ="+index);
            updateEnabledState();
            historyMenu.setSubMenuActions(buildEntryActions(entries.get(this.index), false));
            historyToolbarMenu.setSubMenuActions(buildEntryActions(entries.get(this.index), true));
        }
        else {
            updateEnabledState();
        }
    }

    public void goForward() {
        int index = this.index + 1;
        goToIndex(index, false);
    }

    private void log(String s) {
    }

    /**
     * One navigation step: a service id, which may be null, and the selected document references,
     * which default to an empty list.
     */
    private static class HistoryEntry {
        String serviceId;
        List<DocumentReference> selectedDocuments = Collections.emptyList();

        @Override
        public String toString() {
            return describe(-1, false, false);
        }

        /**
         * The number prefix is 1-based and shown gray in HTML, and it is omitted for a negative
         * index. The b flag bolds the label only in HTML. Example: three documents give "Label:
         * first and 2 others", and two give "Label: first and second".
         */
        public String describe(int index, boolean html, boolean b) {
            StringBuilder builder = new StringBuilder();

            if(html) {
                builder.append("<html>");
            }
            if(index >= 0) {
                if(html) {
                    builder.append("<font color = \"gray\">");
                }
                builder.append((index+1)).append(" - ");
                if(html) {
                    builder.append("</font>");
                }
            }

            if(html && b){
                builder.append("<b>");
            }

            if(serviceId != null) {
                GeneiousService service = ServiceUtilities.getService(serviceId);
                if(service != null) {
                    builder.append(service.getServiceTreeLabel(true, false));
                }
            }
            if(selectedDocuments != null && selectedDocuments.size()> 0) {
                builder.append(": ");
                builder.append(selectedDocuments.get(0));
                if (selectedDocuments.size() > 2) {
                    builder.append(" and ").append(selectedDocuments.size() - 1).append(" others");
                } else if (selectedDocuments.size() == 2) {
                    builder.append(" and ").append(selectedDocuments.get(1));
                }
            }
            if(html && b){
                builder.append("</b>");
            }
            if(html) {
                builder.append("</html>");
            }
            return builder.toString();


        }

        /**
         * Service ids are compared null-safely, and a null document list counts as empty.
         * Documents must match pair by pair in order, so the same documents in a different order
         * do not count as the same.
         */
        public boolean isSameAs(HistoryEntry other) {
            if(!GeneralUtilities.safeEquals(other.serviceId, serviceId)) {
                return false;
            }

            int size = 0;
            if(selectedDocuments != null) {
                size = selectedDocuments.size();
            }
            int otherSize = 0;
            if(other.selectedDocuments != null) {
                otherSize = other.selectedDocuments.size();
            }

            if(size != otherSize) {
                return false;
            }
            for(int ii = 0; ii < size; ++ii) {
                if(!selectedDocuments.get(ii).equals(other.selectedDocuments.get(ii))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns true when every selected document is still found by its URN and belongs to the
         * entry's service, and also when the selection is empty. goToIndex skips any entry for
         * which this is false.
         */
        public  boolean isServiceOnly() {
            GeneiousService service = ServiceUtilities.getService(serviceId);
            for (DocumentReference ref : selectedDocuments) {
                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.getDocumentByURN(ref.getUrn());
                if(annotatedPluginDocument == null || annotatedPluginDocument.getDatabase() != service) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The history in chronological order. index is the cursor into it and starts at 0 even while
     * the list is empty.
     */
    List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    int index;

    /**
     * Example: with 3 entries and index 2, Back is enabled and Forward is disabled. The toolbar
     * history button needs at least two entries.
     */
    private void updateEnabledState() {
            backAction.setEnabled(index > 0);
            forwardAction.setEnabled(index < entries.size() - 1);
        historyToolbarMenu.setEnabled(entries.size() > 1);
    }

    /**
     * getPanel is asked for the panel only when hasPanel is true, and only a DatabaseServicePanel
     * yields a document table. Any other case returns null.
     */
    private DocumentTablePanel findDocumentPanel(ServiceHandle serviceHandle) {
        if (serviceHandle == null) {
            return null;
        }
        if (serviceHandle.hasPanel() && serviceHandle.getPanel(menuManager, serviceSelector) instanceof DatabaseServicePanel) {
            return ((DatabaseServicePanel)serviceHandle.getPanel(menuManager, serviceSelector)).getDocumentTablePanel();
        }
        return null;
    }


    private static SelectionHistory INSTANCE = null;

    /**
     * Dereferences INSTANCE, so a save must not run before a SelectionHistory has been
     * constructed.
     */
    private static Runnable SAVE_STATE_TASK = new Runnable() {
            @Override
            public void run() {
                INSTANCE.saveState();
        }
    };
    /**
     * Hands the shared save task to CallSoon with 100 and true instead of saving immediately.
     */
    public static void scheduleStateSave() {
        CallSoon.add(SAVE_STATE_TASK, 100, true);
    }
    
    /**
     * Example: entries A, B, C with the cursor on B, and a new capture D that differs from B. C is
     * removed. D then replaces B if it is more detailed, giving A, D; otherwise D is appended,
     * giving A, B, D, with the cursor on D either way. A capture equal to the cursor's entry
     * changes nothing.
     */
    private void saveState() {
        if(!isEnabled()) {
            return;
        }
        log("saveState");
        
        HistoryEntry current = captureState();
        if(current == null) {
            if(isDebugLogging()) {
                ActivityLog.log("current state equals null");
            }
            return;
        }
        if(isDebugLogging()) {
            ActivityLog.log("current =" + current);
        }
        
        if(isDebugLogging()) {
            ActivityLog.log("index ="+index +" out of "+entries.size());
        }
        HistoryEntry previous = null;
        if(index >= 0 && index < entries.size()) {
            previous = entries.get(index);
            if(current.isSameAs(previous)) {
                return;
            }
            if(isDebugLogging()) {
                ActivityLog.log("previous ="+previous);
            }
        }
        if(isDebugLogging()) {
            ActivityLog.log("this entry is more detailed, or different");
        }

        //remove older states that were 'ahead' of here

        if(index >= 0 && index < entries.size() - 1) {
            if(isDebugLogging()) {
                ActivityLog.log("truncate in list to "+(index+1));
            }
            entries.subList(index + 1, entries.size()).clear();
        }
        // After truncation the previous entry is the last one, so size minus 1 points at it and
        // set replaces it. On an empty list the index becomes -1 until the append moves it to 0.
        index = entries.size() - 1;
        if(previous != null && isMoreDetailed(current, previous)) {
            if(isDebugLogging()) {
                ActivityLog.log("new entry is more detailed version of previous");
            }
            entries.set(index, current);
        }
        else {
            if(isDebugLogging()) {
                ActivityLog.log("appending new entry");
            }
            entries.add(current);
            index = entries.size() - 1;
        }
        updateEnabledState();

        historyMenu.setSubMenuActions(buildEntryActions(entries.get(index), false));
        historyToolbarMenu.setSubMenuActions(buildEntryActions(entries.get(index), true));

        log("after saving state");
    }

    /**
     * A capture counts as more detailed when it adds a service to an entry that had none. It also
     * counts when it keeps the same service and adds documents to an entry that had none. When
     * both sides have documents, the result falls back to isSameAs.
     */
    private boolean isMoreDetailed(HistoryEntry current, HistoryEntry previous) {
        if(previous.serviceId == null && current.serviceId != null) {
            return true;
        }
        if(!GeneralUtilities.safeEquals(previous.serviceId, current.serviceId)) {
            return false;
        }
        if(previous.selectedDocuments == null || previous.selectedDocuments.size() == 0) {
            return true;
        }
        if(current.selectedDocuments == null || current.selectedDocuments.size() == 0) {
            return false;
        }

        return current.isSameAs(previous);
    }
}
