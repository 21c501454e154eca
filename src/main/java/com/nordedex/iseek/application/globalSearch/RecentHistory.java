/*
 * Keeps a newest-first history of visited services and document selections in the global search
 * preferences under "recentlyViewed", and drives four Back/Forward actions over it. updateTask
 * reads the main frame's selected service and its document selection, records a visit through
 * recordVisit and addToHistory, then refreshes the enabled state of the actions. Every read
 * reparses the stored string through loadHistory, and every change is written back with
 * saveHistory. The shared static currentKey marks the entry the user is standing on. navigate sets
 * it before opening a target, so the visit that follows matches currentKey and is not recorded
 * again.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ActionContext;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.KeyStroke;

/**
 * Stores and provides access to the user's recently viewed documents/services.
 */
public class RecentHistory {

 /**
  * Read once when the class loads, so a changed setting takes effect only on the next load. When
  * true, each direction gets a separate folder button next to its plain button.
  */
 private static final boolean showDoubleNavigationButtons = UserEditablePreferences.getBooleanSettingIfNotPresent("History.ShowDoubleBackAndForwardButtons (restart required)", false);

 /**
  * With double buttons, the arrow is the base icon and carries a folder or document overlay.
  * Otherwise only folder actions get a folder base with the arrow overlaid, and plain actions get
  * the bare arrow.
  */
 private static Icons buildIcons(boolean isBack, boolean isFolderAction) {
        Icons mainIcon = isBack ? StandardIcons.leftArrow.getIcons() : StandardIcons.rightArrow.getIcons();
        if(showDoubleNavigationButtons) {
            Icons secondaryOverlay = isFolderAction ? StandardIcons.folder.getIcons() : StandardIcons.document.getIcons();
            return new OverlayIcons(mainIcon, 0.5, 1, 0.5, 0.5, 0.25, 0.5, 0.5, 0.75, secondaryOverlay);
        }
        else if(isFolderAction) {
            return new OverlayIcons(StandardIcons.folder.getIcons(), 1, 1, 1, 0.5, 0.5, 0.75,  isBack ? 0.5 : 0.55, 0.5, mainIcon);
        }
        return mainIcon;
 }

 /**
  * On macOS the bracket keys are used, elsewhere the arrow keys, each with the menu shortcut
  * modifier. The folder variants below add Shift to the same keys.
  */
 private static final KeyStroke backKey = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT, GuiUtils.MENU_SHORTCUT_MASK);
 private static final KeyStroke forwardKey = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT, GuiUtils.MENU_SHORTCUT_MASK);
 private static final KeyStroke backFolderKey = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT, GuiUtils.MENU_SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK);
 private static final KeyStroke forwardFolderKey = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT, GuiUtils.MENU_SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK);

 /**
  * These public options are separate from the private options that the four actions in this class
  * are built with.
  */
 public static final GeneiousActionOptions backOptions = new GeneiousActionOptions("Back", null, StandardIcons.leftArrow.getIcons());
 public static final GeneiousActionOptions forwardOptions = new GeneiousActionOptions("Forward", null, StandardIcons.leftArrow.getIcons());

 /**
  * The "Back"/"Forward" toolbar group is set only in double-button mode, which pairs each folder
  * button with its plain button. Otherwise the group is null.
  */
 private static final GeneiousActionOptions backFolderOptions = new GeneiousActionOptions("Back (Folder)", "", buildIcons(true, true)).setToolbarGroup(showDoubleNavigationButtons ? "Back" : null);
 private static final GeneiousActionOptions backActionOptions = new GeneiousActionOptions("Back", "Back (shift click for folder)", buildIcons(true, false)).setToolbarGroup(showDoubleNavigationButtons ? "Back" : null);
 private static final GeneiousActionOptions forwardFolderOptions = new GeneiousActionOptions("Forward (Folder)", "", buildIcons(false, true)).setToolbarGroup(showDoubleNavigationButtons ? "Forward" : null);
    private static final GeneiousActionOptions forwardActionOptions = new GeneiousActionOptions("Forward", "Forward (shift click for folder)", buildIcons(false, false)).setToolbarGroup(showDoubleNavigationButtons ? "Forward" : null);

    /**
     * Lets a Shift-click on the plain Back/Forward buttons behave like the folder actions, which
     * jump by service.
     */
    private static boolean hasShiftModifier(ActionEvent e) {
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
 }

 /**
  * Back sits at 0.01 and Forward at 0.03, both in the View menu and on the toolbar. The folder
  * buttons use 0.0099 and 0.0301, which places each one next to its plain button.
  */
 private static final GeneiousAction backAction = new GeneiousAction(backActionOptions) {
  @Override
  public void actionPerformed(ActionEvent e) {
   navigate(true, hasShiftModifier(e));
  }
 }.setShortcutKey(backKey).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.01).setInMainToolbar(true, 0.01);

 private static final GeneiousAction forwardAction = new GeneiousAction(forwardActionOptions) {
  @Override
  public void actionPerformed(final ActionEvent e) {
   navigate(false, hasShiftModifier(e));
  }
 }.setShortcutKey(forwardKey).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.03).setInMainToolbar(true, 0.03);

 /**
  * The folder actions get no main menu entry and appear on the toolbar only in double-button mode,
  * but their Shift shortcuts are always registered.
  */
 private static final GeneiousAction backFolderAction = new GeneiousAction(backFolderOptions) {
  @Override
  public void actionPerformed(final ActionEvent e) {
   navigate(true, true);
  }
 }.setShortcutKey(backFolderKey).setInMainToolbar(showDoubleNavigationButtons, 0.0099);

 private static final GeneiousAction forwardFolderAction = new GeneiousAction(forwardFolderOptions) {
  @Override
  public void actionPerformed(final ActionEvent e) {
   navigate(false, true);
  }
 }.setShortcutKey(forwardFolderKey).setInMainToolbar(showDoubleNavigationButtons, 0.0301);

 static final String recentlyViewedKey = "recentlyViewed";

 /**
  * Order is back folder, back, forward, forward folder, matching their toolbar positions.
  */
 public static List<GeneiousAction> getNavigationActions() {
  return Arrays.asList(backFolderAction, backAction, forwardAction, forwardFolderAction);
 }

 /**
  * Each canNavigate call runs findTarget, which reloads the history from preferences, so this
  * parses it four times.
  */
 public static void updateEnabledStates() {
  backAction.setEnabled(canNavigate(true, false));
  forwardAction.setEnabled(canNavigate(false, false));
  backFolderAction.setEnabled(canNavigate(true, true));
  forwardFolderAction.setEnabled(canNavigate(false, true));
 }

 private static Preferences getPreferences() {
  return GlobalSearchManager.getPreferences();
 }

 /**
  * With no current key, findTarget sends Back to the newest entry and disables Forward.
  */
 public static void clearCurrent() {
  currentKey = null;
 }

    /**
     * Represents a single history stop.
     */
 public static class HistoryEntry {

  /** A human readable description of what URNs refer to (e.g. document names). */
  String description;
  /**
   * Held as strings in insertion order. Duplicates collapse, and set equality ignores order, so
   * {a,b} equals {b,a}.
   */
  Set<String> urns;
  String serviceId;
  /**
   * Milliseconds from SystemUtilities.currentTimeMillis. recordVisit refreshes it when a current
   * entry is pushed back to the top.
   */
  long timestamp;
  /**
   * The human-readable type name, set only when the selection resolves to exactly one document;
   * otherwise null.
   */
  String documentType;

  /**
   * The URN list is copied into a new LinkedHashSet, so later changes to the caller's list do not
   * reach the entry.
   */
  public HistoryEntry(String serviceId, List<String> documentURNs, String description, long timestamp, String documentType) {
   this.serviceId = serviceId;
   this.timestamp = timestamp;
   this.description = description;
   this.urns = new LinkedHashSet<>(documentURNs);
   this.documentType = documentType;
  }

  /**
   * Parses the stored strings on each call. A malformed URN throws a RuntimeException wrapping the
   * MalformedURNException, and a service-only entry yields an empty list.
   */
  public List<URN> getUrns() {
   return urns.stream().map(urn -> {
    try {
     return new URN(urn);
    } catch (MalformedURNException e) {
     throw new RuntimeException(e);
    }
   }).collect(Collectors.toList());
  }

  /**
   * The service id comparison is case-sensitive, and the URN comparison ignores order.
   */
  public boolean isSameEntry(HistoryEntry entry) {
   return hasSameService(entry) && hasSameUrns(entry);
  }

  public boolean hasSameUrns(HistoryEntry entry) {
   return urns.equals(entry.urns);
  }

  public boolean hasSameService(HistoryEntry entry) {
   return serviceId.equals(entry.serviceId);
  }

        /** @return A key that identifies this entry */
        public String getKey() {
            // For example, service "svc" with URNs u1 and u2 gives "svc-u1-u2". The key follows
            // URN insertion order, unlike hasSameUrns, and callers compare keys ignoring case.
            return serviceId + "-" + StringUtilities.join("-", urns);
        }

        /**
         * An entry can be either to look at a service or a set of documents.
         *
         * @return a string representation of this object that can be loaded back into a {@link HistoryEntry} with {@link HistoryEntry#parse(String)}
         */
        @Override
        public String toString() {
            // For example, a one-document entry serializes as the timestamp, then the encoded list
            // [serviceId, description, urn], then the type, joined by ";". A service-only entry
            // encodes just the service id, so its description is not stored.
            List<String> parts;
            if(urns.isEmpty()) {
                parts = Collections.singletonList(serviceId);
            }
            else {
                parts = new ArrayList<>();
                parts.add(serviceId);
                parts.add(description);
                parts.addAll(urns);
            }
            return timestamp + ";" + StringUtilities.listToString(parts) + ";" + documentType;
        }

        public static HistoryEntry parse(String serialized) {
            String[] components = serialized.split(";");
            // Anything that does not split into exactly three ";"-separated parts returns null,
            // and loadHistory filters those out.
            if(components.length != 3) {
                //not sure how this could happen but to cover for any bugs we shouldn't choke in this case
                return null;
            }
            // A non-numeric timestamp throws NumberFormatException, which is not caught here or in
            // loadHistory.
            long timestamp = Long.parseLong(components[0]);
            List<String> parts = StringUtilities.stringToList(components[1]);
            String serviceId = parts.get(0);
            String description = null;
            List<String> urns = Collections.emptyList();
            // The description is at index 1 and the URNs start at index 2. With a single part the
            // entry is service-only, with a null description and no URNs.
            if(parts.size() > 1) {
                description = parts.get(1);
                urns = parts.subList(2, parts.size());
            }
            String documentType = components[2];
            return new HistoryEntry(serviceId, urns, description, timestamp, documentType);
        }
    }

    /**
     * Returns fresh objects on each call. Edits to them persist only if the list is passed to
     * saveHistory.
     */
    private static List<HistoryEntry> loadHistory() {
        return StringUtilities.stringToList(getPreferences().get(recentlyViewedKey, "")).stream()
                .map(HistoryEntry::parse)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * When true, keeps every entry that has URNs. When false, keeps only the newest entry for each
     * exact (case-sensitive) service id. Both keep the newest-first order.
     */
    public static List<HistoryEntry> getRecentEntries(boolean onlyShowIndividualDocuments) {
        if(onlyShowIndividualDocuments) {
            return loadHistory().stream().filter(entry -> !entry.getUrns().isEmpty()).collect(Collectors.toList());
        }
        else {
            //show one entry for each different service
            List<HistoryEntry> map = new ArrayList<>();
            Set<String> added = new HashSet<>();
            for(HistoryEntry entry : loadHistory()) {
                if(added.add(entry.serviceId)) {
                    map.add(entry);
                }
            }
            return map;
        }
    }

    /**
     * Gives the new description to every stored entry whose URN set equals the current selection,
     * in any order and under any service, so renamed documents show their new names. It writes
     * only when something changed.
     */
    private static void refreshDocumentNames(List<AnnotatedPluginDocument> currentDocuments) {
        String newDescription = describeDocuments(currentDocuments);
        List<HistoryEntry> entries = loadHistory();
        Set<String> currentDocumentUrns = currentDocuments.stream().map(doc -> doc.getURN().toString()).collect(Collectors.toSet());
        boolean changed = false;
        for(HistoryEntry entry : entries) {
            if(entry.urns.equals(currentDocumentUrns) && !entry.description.equals(newDescription)) {
                entry.description = newDescription;
                changed = true;
            }
        }

        if(changed) {
            saveHistory(entries);
        }
    }

    /**
     * For example, take history [C,B,A] where the user went back to B. Visiting D first moves B to
     * the top with a new timestamp, giving [B,C,A], then adds D, giving [D,B,C,A], with D current.
     * The earlier returns skip a visit equal to the newest entry or to the current entry.
     */
    private static void recordVisit(String serviceId, List<String> documentUrns, String description, String documentType) {
        HistoryEntry entry = new HistoryEntry(serviceId, documentUrns, description, SystemUtilities.currentTimeMillis(), documentType);

        List<HistoryEntry> entries = loadHistory();
        // Compares against the newest entry, not the current one.
        if(!entries.isEmpty() && entry.isSameEntry(entries.get(0))) {
            return; //ignore duplicate events
        }

        // After navigate this matches the target, so opening it does not reorder the history.
        if(entry.getKey().equalsIgnoreCase(currentKey)) {
            return; //this is probably already the current entry, if so we shouldn't do anything
        }

        HistoryEntry currentEntry = findCurrentEntry(entries);
        if(currentEntry != null) {
            //update the timestamp then add to the top of list
            currentEntry.timestamp = SystemUtilities.currentTimeMillis();
            addToHistory(entries, currentEntry);
            // Cleared so that the addToHistory call below sets the new entry as current.
            currentKey = null;
        }

        addToHistory(entries, entry);
    }

    private static void addToHistory(List<HistoryEntry> entries, HistoryEntry entry) {
        // A service-only visit replaces the older service-only entry for that service. A document
        // visit also removes that entry, and any entry with the same URN set from any service, so
        // each selection appears once, at the top.
        if(entry.getUrns().isEmpty()) {
            entries.removeIf(existing -> existing.getUrns().isEmpty() && existing.hasSameService(entry));
        }
        else {
            //If we've stopped on a service for a while and decided to do a search, we want that search to destroy the previous entry for viewing the service and itself
            entries.removeIf(existing -> existing.getUrns().isEmpty() && existing.hasSameService(entry));

            //if you (re)visit the same document(s) then we update the list to associate the new timestamp, it's confusing otherwise
            entries.removeIf(existing -> existing.hasSameUrns(entry));
        }
        // Index 0 is the newest entry, and findTarget counts "back" as moving toward higher
        // indexes.
        entries.add(0, entry);
        saveHistory(entries);
        // The entry just added becomes current, so the next update for the same view matches it in
        // recordVisit.
        currentKey = entry.getKey();
    }

    /**
     * Returns the first entry whose key matches currentKey ignoring case, or null when there is no
     * current key or no match.
     */
    private static HistoryEntry findCurrentEntry(List<HistoryEntry> entries) {
        if(currentKey == null) {
            return null;
        }
        for(HistoryEntry entry : entries) {
            if(entry.getKey().equalsIgnoreCase(currentKey)) {
                return entry;
            }
        }
        return null;
    }

 private static void saveHistory(List<HistoryEntry> entries) {
  // Preferences.MAX_VALUE_LENGTH, the longest string a Preferences value accepts, is passed as the
  // limit for the joined text.
  String prefValue = StringUtilities.listToString(entries.stream().map(HistoryEntry::toString).collect(Collectors.toList()), Preferences.MAX_VALUE_LENGTH);
  getPreferences().put(recentlyViewedKey, prefValue);
 }

 /**
  * The URNs stored are those of the selected items themselves, aliases included. The description
  * and type come from the alias targets.
  */
 private static void recordDocumentVisit(List<AnnotatedPluginDocument> currentDocuments, String serviceId) {
  refreshDocumentNames(currentDocuments);
  List<String> urnStrings = currentDocuments.stream().map(doc -> doc.getURN().toString()).collect(Collectors.toList());
  List<AnnotatedPluginDocument> resolvedDocs = AliasDocument.followAliases(currentDocuments, false);
  String docType = resolvedDocs.size() == 1 ? resolvedDocs.get(0).getDocumentType().humanReadableName : null;
  recordVisit(serviceId, urnStrings, describeDocuments(resolvedDocs), docType);
 }

 /**
  * Needs a non-empty list, because get(0) throws otherwise. For example, [A] gives "A", [A,B]
  * gives "2 documents: A and B", and [A,B,C] gives "3 documents: A ...".
  */
 private static String describeDocuments(List<AnnotatedPluginDocument> currentDocuments) {
  String documentNames = currentDocuments.get(0).getName();
  if (currentDocuments.size() > 1) {
   documentNames = StringUtilities.commaFormat(currentDocuments.size()) + " documents: " + documentNames;
   if (currentDocuments.size() == 2) {
    documentNames +=  " and " + currentDocuments.get(1).getName();
   }
   else {
    documentNames += " ...";
   }
  }
  return documentNames;
 }

 public static void recordServiceVisit(String serviceId) {
  recordVisit(serviceId, Collections.emptyList(), null, null);
 }

    /**
     * The key of the entry the user is standing on, or null when there is none. addToHistory and
     * navigate set it, and clearCurrent and recordVisit clear it.
     */
    private static String currentKey = null;

 /**
  * Uses the current entry if it belongs to serviceId (case-sensitive). Otherwise it uses the
  * newest entry for that id, ignoring case, whose URNs may be empty for a service-only visit. If
  * neither exists it returns an empty list.
  */
 public static List<URN> getRecentUrns(String serviceId) {
  //Get the most recent set of URNs for the current or a given service id
  List<HistoryEntry> entries = loadHistory();
  HistoryEntry entry = findCurrentEntry(entries);
  if(entry != null && entry.serviceId.equals(serviceId)) {
   return entry.getUrns();
  }
  for (HistoryEntry historyEntry : entries) {
   if (historyEntry.serviceId.equalsIgnoreCase(serviceId)) {
    return historyEntry.getUrns();
   }
  }
  return Collections.emptyList();
 }

    private static boolean canNavigate(boolean back, boolean previousServiceOnly) {
        return findTarget(back, previousServiceOnly) != null;
    }

    /**
     * currentKey is set before the service is selected, so the update triggered by the change
     * matches it and is not recorded. If the service id no longer resolves, the key still moves
     * but nothing opens.
     */
    private static void navigate(boolean back, boolean previousServiceOnly) {
        HistoryEntry targetEntry = findTarget(back, previousServiceOnly);
        if(targetEntry == null) {
            ApplicationLog.warning("canGoBackOrForwards returned false for " + back + "/" + previousServiceOnly + " so the menu item that called this should have been disabled. But that's probably because the back/forward button was pressed too quickly in succession");
            updateEnabledStates();
            return;
        }
        currentKey = targetEntry.getKey();
        GeneiousService service = ServiceUtilities.getService(targetEntry.serviceId);
        if(service != null) {
            if(targetEntry.getUrns().isEmpty()) {
                GlobalSearchManager.selectService(service);
            }
            else {
                GlobalSearchManager.openDocuments(targetEntry.description, targetEntry.getUrns(), service);
            }
        }
    }

    /**
     * For example, with services [X,X,Y,Y,Z] and the current entry at index 1, a folder step back
     * stops at index 2. A folder step forward from index 3 reaches index 1, then moves to index 0,
     * the newest entry of that X run.
     */
    private static HistoryEntry findTarget(boolean back, boolean previousServiceOnly) {
        List<HistoryEntry> entries = loadHistory();
        if(entries.isEmpty()) {
            return null;
        }

        int targetIndex;
        if(currentKey == null) {
            // This usually returns the entry for the view just recorded.
            if(back) {
                //with no current entry, going back goes to the most recent entry
                return entries.get(0);
            }
            return null; //we're trying to go forwards but have not been anywhere
        }
        List<String> keys = entries.stream().map(HistoryEntry::getKey).collect(Collectors.toList());
        // Unlike findCurrentEntry, indexOf matches keys exactly, including case.
        int currentIndex = keys.indexOf(currentKey);
        if(currentIndex < 0) {
            //not found
            return null;
        }

        // Index size-1 is the oldest entry and index 0 the newest, so no step is possible past
        // either end.
        if(back && currentIndex == entries.size() - 1) {
            //already at the oldest point
            return null;
        }
        else if(!back && currentIndex == 0) {
            return null; //already at the newest point
        }

        if(previousServiceOnly) {
            //step in the chosen direction until we find a different service
            HistoryEntry current = entries.get(currentIndex);
            targetIndex = currentIndex;
            // Returns null if it runs off either end before finding a different service.
            while(current.serviceId.equalsIgnoreCase(entries.get(targetIndex).serviceId)) {
                targetIndex += back ? 1 : -1;
                if(targetIndex < 0 || targetIndex >= entries.size()) {
                    return null;
                }
            }
            if(!back) {
                //when we go "forward" we go to the start of the next series
               while(targetIndex > 0 && entries.get(targetIndex - 1).serviceId.equalsIgnoreCase(entries.get(targetIndex).serviceId)) {
                   targetIndex--;
               }
            }

        }
        else {
            // The boundary checks above keep this index within range.
            targetIndex = currentIndex + (back ? 1 : -1);
        }
        return entries.get(targetIndex);
    }

    public static void scheduleUpdate() {
        // CallSoon runs updateTask later, using the 100 and true arguments as given. runUpdate
        // below runs the task straight away on the calling thread.
        CallSoon.add(updateTask, 100, true);
    }

    public static void runUpdate() {
        updateTask.run();
    }

 /**
  * The selection is read without following aliases, to match the URNs recordDocumentVisit stores.
  * An empty selection records a service visit, 1 to 99 documents record a document visit, and 100
  * or more record nothing. The enabled states are refreshed in every case where the frame exists.
  */
 private static Runnable updateTask = () -> {
  ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
  if (frame == null) {
   return;
  }
  MainFrameHelper helper = frame.getMainFrameHelper();
  MenuManager menuHelper = frame.getMenuHelper();
  ServiceNode service = helper.getSelectedService();
  if (service != null) {
   List<AnnotatedPluginDocument> selection = Collections.emptyList();
   DocumentTablePanel panel = findDocumentTablePanel(service, menuHelper, helper);
   if (panel != null) {
    selection = panel.getDocumentTable().getSelectedDocumentsWithoutFollowingAliases();
   }
   if (selection.isEmpty()) {
    recordServiceVisit(service.getUniqueID());
   }
   else if (selection.size() < 100) {
    //massive selections are not recorded
    recordDocumentVisit(selection, service.getUniqueID());
   }
  }
  updateEnabledStates();
 };

 /**
  * Only a DatabaseServicePanel has a document table, so any other panel, or no panel, gives null.
  */
 private static DocumentTablePanel findDocumentTablePanel(ServiceNode service, ActionContext menuHelper, MainFrameHelper helper) {
  DocumentTablePanel panel = null;
  if (service != null && service.hasServicePanel() && service.getServicePanel(menuHelper, helper) instanceof DatabaseServicePanel) {
   panel = ((DatabaseServicePanel) service.getServicePanel(menuHelper, helper)).getDocumentTablePanel();
  }
  return panel;
 }
}
