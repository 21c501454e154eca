/*
 * Keeps one main list of reads and any number of reference lists, and moves read items between
 * them through static methods that all act on a single shared manager. The manager is held by a
 * weak reference, so setInstance must be called with an instance the caller keeps alive before any
 * other static call; otherwise getInstance throws. Each change to a list's contents ends the table
 * edit, changes the rows, refreshes the panel and notifies the registered listeners with an event
 * naming the list. Pattern-based operations match each item's name pattern against chosen parts to
 * highlight, group or auto-map reads onto references.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.CloningValidationOptions;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.Pattern;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class MappingManager {

    /**
     * Weak reference to the manager all static methods use; once the referent is collected,
     * isActive returns false and getInstance throws.
     */
    private static WeakReference<MappingManager> instance;
    /**
     * Starts empty; every item that is not assigned to a reference lives here.
     */
    private final ReadList mainList = new ReadList(Collections.<AnnotatedPluginDocument>emptyList());
    /**
     * One ReadList per reference document, in the order they were added; this order drives colour
     * assignment and auto-mapping.
     */
    private final List<ReadList> referenceLists = new ArrayList<>();
    /**
     * Notified in registration order on every add, remove, refresh or reference change.
     */
    private final List<ReadListUpdateListener> listeners = new ArrayList<>();

    /**
     * Set through setUpdateCallback; runUpdateCallback simply runs whatever was last stored.
     */
    private Runnable updateCallback;

    public static boolean isActive(){
        return instance != null && instance.get() != null;
    }

    public static void clearInstance(){
        instance = null;
    }

    /**
     * Counts individual reads rather than rows, so a group of three reads adds 3; main and
     * reference items are streamed together and their read counts summed from 0.
     */
    public static int getTotalReadCount() {
        return Stream.concat(
                getMainItems().stream(),
                getReferenceLists().stream().flatMap(readList -> readList.getAllItems().stream())
        )
                .map(item -> item.getReads().size())
                .reduce(0, Integer::sum);
    }

    public interface ReadListUpdateListener extends Consumer<ReadListUpdateEvent> {}

    private MappingManager(){}

    /**
     * All public static operations funnel through here, so they fail with IllegalStateException
     * once the weakly held manager has been collected.
     */
    private static MappingManager getInstance(){
        if (instance.get() == null){
            throw new IllegalStateException("Attempting to use MappingManager before initialization");
        }
        return instance.get();
    }

    /**
     * Returns a fresh manager without registering it; setInstance is what makes it the one the
     * static methods use.
     */
    public static MappingManager create(CloningValidationOptions.MappingManagerKey managerKey){
        return new MappingManager();
    }

    public static MappingManager createForTest(){
        assert TestGeneious.isRunningTest();
        return new MappingManager();
    }

    public static void setInstance(MappingManager instance) {
        MappingManager.instance = new WeakReference<>(instance);
    }

    /**
     * Sends two events in sequence: an items-added event carrying the second argument, then an
     * items-removed event carrying the first.
     */
    public static void fireReadListsChanged(ReadList changed, ReadList old){
        getInstance().notifyListeners(ReadListUpdateEvent.itemsAdded(old));
        getInstance().notifyListeners(ReadListUpdateEvent.itemsRemoved(changed));
    }

    public static void runUpdateCallback(){
        getInstance().updateCallback.run();
    }

    public static void setUpdateCallback(Runnable callback){
        getInstance().updateCallback = callback;
    }

    public static void addReadListListener(ReadListUpdateListener listener){
        getInstance().listeners.add(listener);
    }

    public static boolean hasReferenceItems(){
        return getInstance().referenceLists.stream().anyMatch(r -> !r.getAllItems().isEmpty());
    }

    /**
     * Turns a reference back into a read: its items are first returned to the main list and the
     * list dropped, then its own document is added to the main list as a single read item. A
     * reference list without a document throws before the read is added.
     */
    public static void addReference(ReadList list){
        removeReference(list);
        addItem(getInstance().mainList, new SingleReadListItem(
                new ReadInfo(list.getDocument().orElseThrow(
                        () -> new IllegalStateException("Attempting to convert a reference with no document.")))));
    }

    public static void removeAllReferences(){
        // Iterates over a copy because removeReference removes from referenceLists, which would
        // otherwise change the list during forEach.
        new ArrayList<>(getInstance().referenceLists).forEach(MappingManager::removeReference);
    }

    /**
     * Items are moved out before the list is dropped so no reads are lost, and listeners hear
     * about the moved items before the reference removal event.
     */
    public static void removeReference(ReadList list){
        moveAllItemsToMain(list);
        getInstance().referenceLists.remove(list);
        getInstance().notifyListeners(ReadListUpdateEvent.referenceRemoved(list));
    }

    public static void addReferenceDocument(AnnotatedPluginDocument apd){
        ReadList readList = new ReadList(apd);
        getInstance().referenceLists.add(readList);
        getInstance().notifyListeners(ReadListUpdateEvent.referenceAdded(readList));
    }

    public static void moveAllReferenceItemsToMain(){
        for(ReadList referenceList : getInstance().referenceLists){
            moveAllItemsToMain(referenceList);
        }
    }

    /**
     * The asserts in these move methods require the origin to be a registered reference list; they
     * only fire with assertions enabled.
     */
    public static void moveItemToMain(ReadList origin, ReadListItem item){
        assert getInstance().referenceLists.contains(origin);
        removeItem(origin, item);
        addItems(getInstance().mainList, Collections.singletonList(item));
    }

    public static void moveSelectedItemsToMain(ReadList origin){
        assert getInstance().referenceLists.contains(origin);
        // The selection is captured before removal, since removing the rows clears what
        // getAllSelectedItems would report.
        List<ReadListItem> items = origin.getAllSelectedItems();
        removeSelectedItems(origin);
        addItems(getInstance().mainList, items);
    }

    public static void moveAllItemsToMain(ReadList origin){
        assert getInstance().referenceLists.contains(origin);
        // Items are taken before clearList empties the origin, then appended to the main list as
        // one batch with a single added event.
        List<ReadListItem> items = origin.getAllItems();
        clearList(origin);
        addItems(getInstance().mainList, items);
    }

    public static boolean hasSelectedGroups(ReadList readList) {
        return readList.getAllSelectedItems().stream().anyMatch(r -> r instanceof GroupedReadListItem);
    }

    public static void filterList(ReadList readList, String partialFilter) {
        readList.filter(partialFilter);
    }

    public static boolean isListEmpty(ReadList readList) {
        return readList.getAllItems().isEmpty();
    }

    public static boolean hasMultipleItems(ReadList readList) {
        return readList.getAllItems().size() > 1;
    }

    public static void resetSelectionAndRefresh(ReadList readList) {
        readList.clearSelection();
        readList.updatePanel();
    }

    public static void sortItemsByName(ReadList readList) {
        // Toggles the order: a list already sorted A to Z is sorted descending, while a Z to A or
        // unsorted list is sorted ascending.
        final boolean ascending = determineSortOrder(readList) != SortOrder.A_Z;

        // Sort individual items in groups first
        for (ReadListItem item : readList.getAllItems()) {
            // Reads inside each group are sorted in the same direction before the rows themselves
            // are ordered.
            if (item instanceof GroupedReadListItem) {
                GroupedReadListItem groupedItem = (GroupedReadListItem) item;
                groupedItem.sortByName(ascending);
            }
        }
        // Rows compare by the lowercased name of their first read, so a group sorts by its leading
        // read and case is ignored.
        Comparator<ReadListItem> nameComparator = Comparator.comparing(r -> r.getReads().get(0).getName().toLowerCase());
        if (!ascending) {
            nameComparator = nameComparator.reversed();
        }
        readList.sort(nameComparator);
    }

    public static void sortGroupByName(GroupedReadListItem item) {
        ReadList parent = item.getReadList();
        // The group's direction follows the ordering of its parent list, using the same toggle
        // rule as sortItemsByName.
        final boolean ascending = determineSortOrder(parent) != SortOrder.A_Z;
        item.sortByName(ascending);
    }

    public static List<ReadList> getReferenceLists(){
        return getInstance().referenceLists;
    }

    public static List<ReadListItem> getMainItems(){
        return getInstance().mainList.getAllItems();
    }

    public static List<ReadListItem> getAllItems(){
        // Main items come first, followed by each reference list's items in reference order; the
        // copy lets callers modify the result freely.
        List<ReadListItem> items = new ArrayList<>(getMainItems());
        getReferenceLists().stream()
                .flatMap(readList -> readList.getAllItems().stream())
                .forEach(items::add);
        return items;
    }

    public static ReadList getMainList(){
        return getInstance().mainList;
    }

    public static void refreshMainList(){
        // Promotes the currently selected main items to references; the selection is read first
        // and cleared before the rows are removed.
        List<ReadListItem> selectedItems = getInstance().mainList.getAllSelectedItems();
        getInstance().mainList.clearSelection();
        addItemsAsReferences(selectedItems, getInstance().mainList);
    }

    /**
     * Adds items from the main list to the reference lists.
     *
     * @param items - a list of all items you wish to add as references, grouped items are skipped.
     * @param mainList - the main read list component containing the items.
     * @return true if successful.
     */
    public static boolean addItemsAsReferences(List<ReadListItem> items, ReadList mainList){
        // The first pass only validates: if any item's first read comes from a sequence list, a
        // dialog is shown and nothing is changed.
        for (ReadListItem item : items){
            AnnotatedPluginDocument apd = item.getReads().get(0).getAssociatedApd();
            // Loading the document can throw IllegalStateException if it cannot be obtained.
            if (apd.getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument){
                // The user is trying to use a SequenceListDocument
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { "OK" },
                        "You Cannot Use A Sequence List As A Reference", mainList);
                options.setCustomIcon(Dialogs.DialogIcon.INFORMATION.getIcon());
                Dialogs.showDialog(options, "<html><b>You cannot use a sequence list as a reference.</b><br><br>" +
                        "To use sequences in the list as references, you need to extract those sequences from the" +
                        " sequence list by right clicking on the sequence list > Extract Sequences from List\u2026 ");
                return false;
            }
        }
        // The second pass turns each non-group item into a new reference list from its first
        // read's document and removes it from the main list.
        for (ReadListItem item : items) {
            if (!(item instanceof GroupedReadListItem)) {
                addReferenceDocument(item.getReads().get(0).getAssociatedApd());
                removeItem(mainList, item);
            }
        }
        mainList.updatePanel();
        return true;
    }

    public static void selectAllVisibleRows(ReadList readList) {
        // Only rows with a model index count, so with a filter showing 4 of 10 rows, rows 0 to 3
        // are selected.
        int numVisible = countVisibleRows(readList);
        if(numVisible > 0) {
            readList.setRowSelectionInterval(0, numVisible - 1);
        }
        readList.updatePanel();
    }

    /**
     * Groups are collected from the selected view rows before any change, because ungrouping
     * inserts rows and shifts the indices.
     */
    public static void ungroupSelectedGroups(ReadList readList) {
        // Find all selected groups to remove.
        List<GroupedReadListItem> toUngroup = Arrays.stream(readList.getSelectedRows())
                .mapToObj(readList::getReadItemAt)
                .filter(r -> r instanceof GroupedReadListItem)
                .map(r -> (GroupedReadListItem)r)
                .collect(Collectors.toList());
        if (toUngroup.isEmpty()) return;
        // Remove each group and add the individual reads, in the respective position.
        toUngroup.forEach(groupedItem -> ungroupItem(groupedItem, readList));
    }

    public static void groupSelectedReads(ReadList readList) {
        // Every read of every selected row, including reads already inside a group, becomes a new
        // single item, so selected groups are merged into the new one.
        List<SingleReadListItem> filteredReads = Arrays.stream(readList.getSelectedRows())
                .mapToObj(readList::getReadItemAt)
                .flatMap(r -> r.getReads().stream())
                .map(SingleReadListItem::new)
                .collect(Collectors.toList());
        if(filteredReads.isEmpty()) return;
        // The shared GROUP_INDEX counter is incremented per new group, giving names such as "Group
        // 5" then "Group 6".
        GroupedReadListItem toAdd = new GroupedReadListItem(filteredReads, "Group " +
                MappingPanel.GROUP_INDEX.getAndIncrement(), readList);
        // The position is read before the selected rows are removed, and the new group is inserted
        // there.
        int insertionPoint = readList.getSelectedRow();
        readList.stopEditing();
        readList.removeSelectedReadItems();
        readList.addReadItem(toAdd, insertionPoint);
        readList.updatePanel();
    }

    public static void ungroupAll(){
        // Every list, main first and then each reference, is flattened so every read becomes its
        // own row.
        ungroupMainList();
        getInstance().referenceLists.forEach(MappingManager::ungroupAllInList);
    }

    public static void clearMainList(){
        clearList(getInstance().mainList);
    }

    /**
     * Selection and editing are ended first so no stale row selection or open editor refers to
     * rows about to be replaced.
     */
    public static void ungroupAllInList(ReadList readList){
        readList.clearSelection();
        readList.stopEditing();
        List<ReadListItem> allSingleItems = new ArrayList<>();

        // Each read of a group becomes its own single item, and single items are rewrapped, so the
        // list keeps the same reads in the same order.
        for (ReadListItem item : readList.getAllItems()){
            for (ReadInfo read : item.getReads()){
                allSingleItems.add(new SingleReadListItem(read));
            }
        }

        // Listeners get a removed event for the emptied list, then an added event once all single
        // items are back.
        readList.removeAllReadItems();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsRemoved(readList));

        for (ReadListItem item : allSingleItems){
            readList.addReadItem(item);
        }

        getInstance().notifyListeners(ReadListUpdateEvent.itemsAdded(readList));
        readList.updatePanel();
    }

    public static void ungroupItem(GroupedReadListItem item, ReadList readList){
        readList.stopEditing();
        List<SingleReadListItem> reads = item.getIndividualReadItems();
        // Find row in model
        int indexInModel = readList.convertRowIndexToModel(readList.indexOf(item));
        assert indexInModel != -1 : "Could not find the group we are trying to un-group in the read list";
        readList.removeReadItem(indexInModel);
        for(SingleReadListItem read : reads) {
            // Reads go in at consecutive positions starting where the group was; a group at model
            // row 3 with two reads puts them at rows 3 and 4.
            readList.addReadItem(read, indexInModel++);
        }
        readList.updatePanel();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsAdded(readList));
    }

    /**
     * Two events fire: items removed from the origin, then items added to the destination.
     */
    public static void moveItem(ReadListItem item, ReadList origin, ReadList destination){
        removeItem(origin, item);
        addItem(destination, item);
    }

    public static void clearList(ReadList readList){
        readList.stopEditing();
        readList.removeAllReadItems();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsRemoved(readList));
    }

    public static void removeSelectedItems(ReadList readList) {
        readList.stopEditing();
        readList.removeSelectedReadItems();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsRemoved(readList));
    }

    public static void moveSelectedItems(ReadList toReadList, ReadList fromReadList){
        List<ReadListItem> selectedItems = fromReadList.getAllSelectedItems();
        for (ReadListItem item : selectedItems){
            removeItem(fromReadList, item);
            addItem(toReadList, item);
        }
    }

    /**
     * indexOf gives a view row that must be converted before removal, since the model and view
     * orders differ under sorting or filtering.
     */
    public static void removeItem(ReadList readList, ReadListItem item) {
        readList.stopEditing();
        int indexInView = readList.indexOf(item);
        assert indexInView != -1 : "Could not find the item we are trying to remove in the read list";
        int indexInModel = readList.convertRowIndexToModel(indexInView);
        assert indexInModel != -1 : "Could not find the item we are trying to remove in the read list";
        readList.removeReadItem(indexInModel);
        // Clearing the parent detaches the item so it no longer points to the list it was removed
        // from.
        item.setParentContainer(null);
        readList.updatePanel();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsRemoved(readList));
    }

    public static void addItemToMain(ReadListItem item){
        addItem(getInstance().mainList, item);
    }

    /**
     * New items are appended, then linked back to this list as their parent container.
     */
    public static void addItem(ReadList readList, ReadListItem item){
        readList.stopEditing();
        readList.addReadItem(item);
        item.setParentContainer(readList);
        readList.updatePanel();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsAdded(readList));
    }

    /**
     * Colours restart per list: each list gets a new cycler, and every distinct tuple of matched
     * part values gets the next colour in first-seen order.
     */
    public static void highlightAllMatches(List<Integer> constantPartIndices){
        List<ReadList> toModify = new ArrayList<>();
        toModify.add(getInstance().mainList);
        toModify.addAll(getInstance().referenceLists);

        for (ReadList readList : toModify){
            Map<List<String>, List<ReadListItem>> colorMap = new LinkedHashMap<>();

            // Groups are flattened so each read inside a group is highlighted on its own.
            List<ReadListItem> items = readList.getAllItems().stream().flatMap(w -> {
                if (w instanceof GroupedReadListItem){
                    return ((GroupedReadListItem)w).getIndividualReadItems().stream();
                } else {
                    return Stream.of(w);
                }
            }).collect(Collectors.toList());

            for (ReadListItem item : items){
                // A null result means the name has no match for the requested parts; that item's
                // highlight is cleared instead of being coloured.
                List<String> matches = item.getNamePattern().getMatchesFor(constantPartIndices);
                if (matches == null){
                    // clear highlight
                    item.clearHighlight();
                } else {
                    if (!colorMap.containsKey(matches)){
                        colorMap.put(matches, new ArrayList<>());
                    }
                    colorMap.get(matches).add(item);
                }
            }

            String color = null;
            ColorPalette.ColorCycler cycler = new ColorPalette.ColorCycler();

            // With two matched tuples ["A","1"] and ["B","1"], the first seen takes the cycler's
            // first colour and the second its next colour.
            for (List<String> key : colorMap.keySet()){
                color = cycler.nextHex();
                String finalColor = color;
                colorMap.get(key).forEach(w -> w.highlightParts(constantPartIndices, finalColor));
            }
            readList.updatePanel();
        }
    }

    public static int groupByNamePattern(List<Integer> partsToUse, JComponent parentComponent){
        // Ungrouping first means every read is regrouped from scratch, so the result depends only
        // on the chosen parts.
        filterList(getMainList(), ""); // We must clear any current list filter, as this could hide a Group.
        ungroupAll();
        boolean withWarning = false;
        int groupCount = 0;

        List<ReadList> toModify = new ArrayList<>();
        toModify.add(getInstance().mainList);
        toModify.addAll(getInstance().referenceLists);

        for (ReadList readList : toModify){
            Map<List<String>, List<ReadListItem>> groupMap = new LinkedHashMap<>();
            List<ReadListItem> items = readList.getAllItems();
            List<ReadListItem> noMatchItems = new ArrayList<>();

            // Items are bucketed by their matched part values; the LinkedHashMap keeps the buckets
            // in the order their first read appeared.
            for (ReadListItem item : items){
                List<String> matches = item.getNamePattern().getMatchesFor(partsToUse);
                if (matches == null){
                    noMatchItems.add(item);
                } else {
                    if (!groupMap.containsKey(matches)){
                        groupMap.put(matches, new ArrayList<>());
                    }
                    groupMap.get(matches).add(item);
                }
            }

            // The list is rebuilt: one group per bucket, named by its values joined with spaces,
            // for example ["A","01"] becomes "A 01", followed by the unmatched reads as single
            // rows.
            clearList(readList);
            int countInList = 0;

            for (List<String> key : groupMap.keySet()){
                List<ReadListItem> groupItems = groupMap.get(key);
                addItem(readList, new GroupedReadListItem(groupItems, StringUtilities.join(" ", key), readList));
                countInList++;
            }
            noMatchItems.forEach(w -> addItem(readList, w));

            readList.updatePanel();
            // The warning is raised only when a list ended up with both groups and unmatched
            // reads; a list where nothing matched adds no warning.
            if (!noMatchItems.isEmpty() && countInList != 0){
                withWarning = true;
            }
            groupCount += countInList;
        }
        if (withWarning) {
            JOptionPane.showMessageDialog(parentComponent,
                    "<html><b>Some of your selected reads were not grouped into clones</b><br><br>" +
                            "Your selected reads contained multiple naming patterns, only the reads that matched the " +
                            "selected read template pattern have been grouped.<br> Reads that did not match the read " +
                            "template pattern remain ungrouped. To group these, perform this step again using a read " +
                            "template that matches that naming pattern.</html>",
                    "Your selected reads follow multiple naming patterns", JOptionPane.PLAIN_MESSAGE
            );
        }
        // Total number of groups created across the main and all reference lists.
        return groupCount;
    }

    public static void highlightMatchingReferences(List<Integer> partsToUse){
        // Each reference list gets a fixed colour from one cycler, in reference-list order, so the
        // same reference always shows the same colour.
        ColorPalette.ColorCycler colorCycler = new ColorPalette.ColorCycler();
        Map<ReadList, String> map = new HashMap<>();
        getInstance().referenceLists.forEach(l -> {
            String c = colorCycler.nextHex();
            map.put(l, c);
        });

        List<ReadListItem> items = getInstance().mainList.getAllItems().stream().flatMap(w -> {
            if (w instanceof GroupedReadListItem){
                return ((GroupedReadListItem)w).getIndividualReadItems().stream();
            } else {
                return Stream.of(w);
            }
        }).collect(Collectors.toList());

        for (ReadListItem item : items){
            List<ReadList> exactMatches = new ArrayList<>();
            List<ReadList> contains = new ArrayList<>();

            String color = null;
            List<String> lastKey = null;

            // References whose own name pattern gives no value for the chosen parts are skipped;
            // the others are tested for exact and then fuzzy containment in the item's name.
            for (ReadList readList : getInstance().referenceLists){
                List<String> result = readList.getNamePatternOrThrow().getMatchesFor(partsToUse);
                if (result == null){
                    continue;
                }
                Pattern p = item.getNamePattern();
                if (p.containsExactMatch(result)){
                    exactMatches.add(readList);
                } else if (p.containsFuzzyMatch(result)) {
                    contains.add(readList);
                }
                color = map.get(readList);
                lastKey = result;
            }

            // A read is highlighted only when exactly one reference matches exactly, or failing
            // that exactly one matches fuzzily; any other outcome clears it.
            if (exactMatches.size() == 1){
                item.highlightMatches(lastKey, color);
            } else {
                if (contains.size() == 1){
                    item.highlightMatches(lastKey, color);
                } else {
                    item.clearHighlight();
                }
            }
        }
    }

    public static int autoMapToReferences(List<Integer> partsToUse){
        // The filter is cleared because filtered rows would not be found when moving items.
        filterList(getInstance().mainList, ""); // Clear any filter so it doesn't hide items we wish to move.
        List<ReadListItem> noMatches = new ArrayList<>();
        Map<ReadList, List<ReadListItem>> referenceMap = new HashMap<>();
        getInstance().referenceLists.forEach(list -> referenceMap.put(list, new ArrayList<>()));

        // Top-level items are matched, so a group is mapped as a whole rather than per read.
        for (ReadListItem item : getInstance().mainList.getAllItems()){
            List<ReadList> exactMatches = new ArrayList<>();
            List<ReadList> fuzzyMatches = new ArrayList<>();
            for (ReadList readList : getInstance().referenceLists){
                List<String> result = readList.getNamePatternOrThrow().getMatchesFor(partsToUse);
                if (result == null){
                    continue;
                }
                Pattern p = item.getNamePattern();
                if (p.containsExactMatch(result)){
                    exactMatches.add(readList);
                } else if (p.containsFuzzyMatch(result)) {
                    fuzzyMatches.add(readList);
                }
            }
            // Built for every item but thrown only on ambiguity; since moves happen after this
            // loop, an ambiguous read aborts with no item moved.
            IllegalArgumentException multiple = new IllegalArgumentException(String.format(
                    "Can't auto map as multiple references exist that match with %s. Select more parts or rename your " +
                            "references.",
                    item.getName()));
            // Exact matches take precedence: one exact match decides the reference, and fuzzy
            // matches are consulted only when there is none.
            if (exactMatches.size() > 1){
                throw multiple;
            } else if (exactMatches.size() == 1){
                referenceMap.get(exactMatches.get(0)).add(item);
            } else {
                if (fuzzyMatches.size() > 1){
                    throw multiple;
                } else if (fuzzyMatches.size() == 1){
                    referenceMap.get(fuzzyMatches.get(0)).add(item);
                } else {
                    noMatches.add(item);
                }
            }
        }

        // Each mapped item is moved from its current parent to its reference, one at a time, with
        // events per move.
        int count = 0;
        for (ReadList readList : referenceMap.keySet()){
            for (ReadListItem referenceItem : referenceMap.get(readList)){
                moveItem(referenceItem, referenceItem.getParentPanel(), readList);
                count++;
            }
        }
        // After the moves, the main list is emptied and refilled with only the unmatched items,
        // which are appended one at a time.
        clearMainList();
        noMatches.forEach(MappingManager::addItemToMain);
        // Number of items moved to references; unmatched items are not counted.
        return count;
    }

    public static void clearAllHighlights(){
        getAllItems().forEach(ReadListItem::clearHighlight);
    }

    public static void fireListRefreshed(ReadList readList){
        getInstance().notifyListeners(ReadListUpdateEvent.listRefreshed(readList));
    }

    /**
     * Unlike addItem, the whole batch is added before one panel refresh and one added event.
     */
    private static void addItems(ReadList destinationList, List<? extends ReadListItem> items){
        destinationList.stopEditing();

        for (ReadListItem item : items){
            destinationList.addReadItem(item);
            item.setParentContainer(destinationList);
        }
        destinationList.updatePanel();
        getInstance().notifyListeners(ReadListUpdateEvent.itemsAdded(destinationList));
    }

    private static void ungroupMainList(){
        ungroupAllInList(getInstance().mainList);
    }

    /**
     * A row whose model index is -1 is not counted as visible.
     */
    private static int countVisibleRows(ReadList readList) {
        int count = 0;
        for (int i = 0; i < readList.getRowCount(); ++i) {
            if (readList.convertRowIndexToModel(i) != -1) ++count;
        }
        return count;
    }

    private void notifyListeners(ReadListUpdateEvent evt){
        // Copying list so that listeners can remove themselves.
        new ArrayList<>(listeners).forEach(l -> l.accept(evt));
    }

    /**
     * Determines what order the elements of the list are in.
     *
     * @return A SortOrder corresponding to the current ordering of the items or SortOrder.None if there isn't one.
     */
    private static SortOrder determineSortOrder(ReadList readList) {
        // Only each row's first read name is compared, and the comparison is case-sensitive,
        // unlike sortItemsByName.
        List<String> fullNames = readList.getAllItems().stream()
                .map(item -> item.getReads().get(0).getName())
                .collect(Collectors.toList());
        final int len = fullNames.size();

        if (len < 2 ) return SortOrder.A_Z; // we assume that an empty or 1 element list is already A - Z

        String last = fullNames.get(0);
        String current = fullNames.get(1);

        // Shifting the compareTo result right by 31 keeps only its sign bit: a negative result,
        // meaning the pair is in A to Z order, becomes -1, while equal or descending pairs become
        // 0.
        int orderDetermined = last.compareTo(current) >> 31;
        for (int i = 2; i < len; ++i) {
            last = current;
            current = fullNames.get(i);
            int next = last.compareTo(current) >> 31;
            // A 0 flag is replaced by the first -1 seen, while a -1 flag followed by a 0 pair ends
            // the scan with None.
            if (next != orderDetermined) {
                if (orderDetermined == 0) {
                    orderDetermined = next;
                } else {
                    return SortOrder.None;
                }
            }
        }
        // For example "a","b","c" keeps -1 and yields A_Z, while "c","b","a" stays 0 and yields
        // Z_A.
        return orderDetermined < 0 ? SortOrder.A_Z : SortOrder.Z_A;
    }

    private enum SortOrder {
        A_Z, Z_A, None
    }
}
