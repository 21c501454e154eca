/*
 * Keeps, for every sequence row of the viewer, wrapper objects for that row's annotations, split
 * into a mutable list of the document's own annotations and a list of labelled cached annotations,
 * which a read-only concatenated view joins so that frame numbers run through both. setDocuments
 * must run first: it allocates every per-row list and array, counts annotation types into
 * AnnotationTypeInfo records backed by preference nodes, and derives trimmed widths, overhang
 * widths and editing-history lists through resetCountsAndLayouts. layoutAnnotations then splits
 * the visible wrappers of each row between a left and a right AnnotationRowLayout. The edit entry
 * points (insertSequenceText, insertResidue, deleteResidues) detach affected wrappers, record or
 * merge editing-history annotations, tidy them with cleanupRow and end in fireChanges. fireChanges
 * compacts detached wrappers, recounts, refreshes the painter and schedules a deferred relayout.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;
import com.nordedex.plugins.sequenceviewer.ViewerFlags;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PaintUtils;
import unnamed.DeferredTask;

/**
 * Manages the annotations shown in the sequence viewer: wraps them for layout, tracks per-type settings and counts,
 * and records editing history.
 */
public final class AnnotationLayoutManager {
    /**
     * Copy of the list passed to setGroups, returned as is by getGroups; null until setGroups is
     * first called.
     */
    private List<SequenceAnnotationGroup> annotationGroups;

    /**
     * Whether editing history annotations are recorded.
     */
    public static boolean isEditingEnabled() {
        // Always returns true, so every isEditingEnabled guard in this class passes and edits
        // always produce editing-history annotations.
        return true;
    }

    /**
     * Holds per-type visibility flags under keys built by toLookupKey; createTypeInfo reads them
     * and setTypeVisibility writes them.
     */
    private Preferences preferences = Preferences.userNodeForPackage(getClass());
    private SequenceViewer2 viewer;
    /**
     * Set while layoutAnnotations has a too-many-annotations warning in the status bar, so that a
     * later layout without a warning clears the status once instead of on every call.
     */
    private boolean statusShown;

    // indexed by row, then index
    private List<List<EditableAnnotation>> annotationsPerSequence;
    /**
     * Per row, the labelled annotations added through addAnnotations. setDocuments keeps these
     * lists when the new document count equals the old row count, and reindexRow gives them frames
     * that follow the row's document annotations.
     */
    private List<List<EditableAnnotation>> annotationsByCache;
    /**
     * Per row, a ConcatenatedList of the document list followed by the cached list. It holds the
     * two list objects themselves, so it must be rebuilt whenever the document list object is
     * replaced, as compactRows does.
     */
    private List<List<EditableAnnotation>> annotationLists;
    /**
     * Per row, refilled by resetCountsAndLayouts with the row's attached extracted-region
     * annotations; hasEditingHistory and getAdjustedResidueX read it.
     */
    private List<List<EditableAnnotation>> editingHistoryLists;
    /**
     * One entry per row built by refreshTypeInfo, null for rows with no indexed coding annotation;
     * the whole list is null until refreshTypeInfo first runs, which isMarked and findAnnotationAt
     * check.
     */
    private List<AnnotationIndex> annotationIntervalsByRow;
    /**
     * Number of extracted-region annotations found over all rows by the last
     * resetCountsAndLayouts; hasVisibleRows only tests it for being positive.
     */
    private int visibleAnnotationCount = 0;
    /**
     * Lengths of the trimmed and overhang annotation at the left/right side of each sequence.
     */
    private int[] trimmedLeadingWidths;
    private int[] trimmedTrailingWidths;
    /**
     * The four overhang arrays come from single-interval "overhang" annotations: the "Left" arrays
     * take intervals not directed left and the "Right" arrays take intervals directed left, with
     * the Widths array for the start of the row and the Trailing array for its end.
     */
    private int[] overhangLeftWidths;
    private int[] overhangLeftTrailing;
    private int[] overhangRightWidths;
    private int[] overhangRightTrailing;

    /**
     * Set by layoutAnnotations when any left-side wrapper of any row has type "Excluded Region";
     * it is passed to every left layout's packRows.
     */
    private boolean hasExcludedRegion = false;

    /**
     * Per row, the editing-history wrappers kept in POSITION_ORDER; cleanupRow walks them in that
     * order to merge neighbours, and resetCountsAndLayouts rebuilds them from the row's
     * annotations.
     */
    private List<List<EditableAnnotation>> editingHistoryByRow;

    /**
     * Total wrappers placed into layouts by the last layoutAnnotations, after any truncation.
     */
    private int annotationCount = 0;

    /**
     * Per row, the layout of visible wrappers not collapsed at that row according to
     * isCollapsedAt; allocated by setDocuments with null entries that layoutAnnotations fills.
     */
    private AnnotationRowLayout[] leftLayouts;

    /**
     * Per row, the layout of visible wrappers that isCollapsedAt reports collapsed: the first row
     * in sequence mode, otherwise types set to show above the sequence.
     */
    private AnnotationRowLayout[] rightLayouts;

    public AnnotationLayoutManager(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    public AnnotationRowLayout getRightLayout(int sequence) {
        return rightLayouts[sequence];
    }

    public AnnotationRowLayout getLeftLayout(int sequence) {
        return leftLayouts[sequence];
    }

    /**
     * Base number of annotations shown on one sequence at once, scaled by the zoom.
     */
    private int maxVisibleAnnotations = 500;

    /**
     * Keyed by the exact type string, case-sensitive, unlike groupByType which lowercases; entries
     * are added by createTypeInfo and never removed here.
     */
    private Map<String, AnnotationTypeInfo> annotationTypes = new HashMap<String, AnnotationTypeInfo>();
    /**
     * These static preference nodes are shared by every instance and keyed by the type key;
     * AnnotationTypeInfo reads its initial settings from them and each setter writes straight
     * back.
     */
    private static final Preferences aboveSequencePrefs = Preferences.userNodeForPackage(AnnotationLayoutManager.class).node("annotationAboveSequence");
    private static final Preferences colorPrefs = Preferences.userNodeForPackage(AnnotationLayoutManager.class).node("annotationColors");
    private static final Preferences showLabelsPrefs = Preferences.userNodeForPackage(AnnotationLayoutManager.class).node("annotationShowLabels");
    private static final Preferences showNamesPrefs = Preferences.userNodeForPackage(AnnotationLayoutManager.class).node("annotationShowNames");
    private static final Preferences showTypesPrefs = Preferences.userNodeForPackage(AnnotationLayoutManager.class).node("annotationShowTypes");
    private static final Preferences qualifiersPrefs = Preferences.userNodeForPackage(AnnotationLayoutManager.class).node("annotationQualifiers");

    /**
     * Updates the row position stored in each annotation of the given rows.
     */
    private void reindexRange(int from, int to) {
        // Rows are stored by index, so after rows move every wrapper in the span must have its
        // stored row index rewritten; both ends of the span are included.
        for (int i = from; i <= to; i++) {
            for ( EditableAnnotation a : annotationsPerSequence.get(i) ) {
                a.setPosition(i);
            }
            for ( EditableAnnotation a : annotationsByCache.get(i) ) {
                a.setPosition(i);
            }
        }
    }

    /**
     * Every per-row structure is moved with the same arguments so that one index still means the
     * same row across all of them; annotationIntervalsByRow is skipped while it is still null
     * before the first refreshTypeInfo.
     */
    public void moveRows(int from, int to, int direction) {
        ArrayUtilities.move(rightLayouts, from, to, direction);
        ArrayUtilities.move(leftLayouts, from, to, direction);
        ArrayUtilities.move(editingHistoryLists, from, to, direction);
        if (annotationIntervalsByRow != null) {
            ArrayUtilities.move(annotationIntervalsByRow, from, to, direction);
        }
        ArrayUtilities.move(trimmedLeadingWidths, from, to, direction);
        ArrayUtilities.move(trimmedTrailingWidths, from, to, direction);
        ArrayUtilities.move(overhangLeftWidths, from, to, direction);
        ArrayUtilities.move(overhangLeftTrailing, from, to, direction);
        ArrayUtilities.move(overhangRightWidths, from, to, direction);
        ArrayUtilities.move(overhangRightTrailing, from, to, direction);
        ArrayUtilities.move(editingHistoryByRow, from, to, direction);
        ArrayUtilities.move(annotationsPerSequence, from, to, direction);
        ArrayUtilities.move(annotationsByCache, from, to, direction);
        ArrayUtilities.move(annotationLists, from, to, direction);
        // The span runs from the lower of from and from+direction to the higher of to and
        // to+direction; for from 2, to 3 and direction -1, rows 1 to 3 get their positions
        // rewritten.
        reindexRange(Math.min(from, from+direction), Math.max(to, to+direction));
    }

    /**
     * Detaches every still-attached wrapper in the row's document list and takes it out of the
     * type counts, returning true if at least one was detached. It does not compact or relayout;
     * fireChanges does that later.
     */
    public boolean isRowEmpty(int index) {
        boolean clipChanged = false;
        List<EditableAnnotation> annos = annotationsPerSequence.get(index);
        for ( EditableAnnotation a : annos ) {
            if ( a.isDetached() ) {
                continue;
            }
            unregister(a);
            a.detach();
            clipChanged = true;
        }
        return clipChanged;
    }

    /**
     * Fired by setDocuments before the rows are rebuilt and at the end of each
     * resetCountsAndLayouts.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    /**
     * Add a listener that will be notified whenever annotations or annotation layout changes.
     *
     * @param sl a SimpleListener
     */
    public void addListener(SimpleListener sl) {
        changeListeners.add(sl);
    }

    /**
     * Both maps are keyed by lowercased strings so lookups ignore case; if two groups list the
     * same type, the group set later wins.
     */
    private Map<String, SequenceAnnotationGroup> groupByType = new HashMap<String, SequenceAnnotationGroup>();
    private Map<String, SequenceAnnotationGroup> groupByName = new HashMap<String, SequenceAnnotationGroup>();
    /**
     * Held only in memory and keyed by the exact group name; a group with no entry counts as
     * hidden.
     */
    private Map<String, Boolean> groupVisibility = new HashMap<String, Boolean>();
    /**
     * Cache of generator flags filled lazily from generatorCheckedPrefs by isGeneratorChecked.
     */
    private Map<String, Boolean> generatorChecked = new HashMap<String, Boolean>();

    /**
     * Rebuilds both lookup maps from the new groups; visibility flags in groupVisibility are kept,
     * since they are keyed by name.
     */
    public void setGroups(List<SequenceAnnotationGroup> groups) {
        this.annotationGroups = new ArrayList<SequenceAnnotationGroup>(groups);
        groupByType.clear();
        groupByName.clear();
        for (SequenceAnnotationGroup group : groups) {
            groupByName.put(group.getGroupName().toLowerCase(), group);
            for (String type : group.getAnnotationTypes()) {
                groupByType.put(type.toLowerCase(), group);
            }
        }
    }

    public SequenceAnnotationGroup getGroupByType(String type) {
        return groupByType.get(type.toLowerCase());
    }

    public SequenceAnnotationGroup getGroupByName(String name) {
        return groupByName.get(name.toLowerCase());
    }

    public List<SequenceAnnotationGroup> getGroups() {
        return annotationGroups;
    }

    /**
     * Not persisted; the flag lasts only as long as this manager. The options panel is refreshed
     * so it shows the change.
     */
    public void setGroupVisible(SequenceAnnotationGroup group, boolean visible) {
        groupVisibility.put(group.getGroupName(), visible);
        viewer.annotationOptions.refresh();
    }

    public boolean isGroupVisible(SequenceAnnotationGroup group) {
        return Boolean.TRUE.equals(groupVisibility.get(group.getGroupName()));
    }

    private final Preferences generatorCheckedPrefs = Preferences.userNodeForPackage(getClass()).node("annotationGeneratorChecked");

    /**
     * The in-memory value always changes; it is written to preferences only when save is true, so
     * a later manager reads the old stored value.
     */
    public void setGeneratorChecked(String name, boolean checked, boolean save) {
        generatorChecked.put(name, checked);
        if(save) {
            generatorCheckedPrefs.putBoolean(name, checked);
        }
        viewer.annotationOptions.refresh();
    }

    /**
     * An unseen name is read from preferences once, defaulting to false, and cached, so later
     * preference writes made without this manager are not seen.
     */
    public boolean isGeneratorChecked(String name) {
        Boolean b = generatorChecked.get(name);
        if(b == null) {
            b = readGeneratorChecked(name);
            generatorChecked.put(name, b);
        }
        return Boolean.TRUE.equals(b);
    }

    public boolean readGeneratorChecked(String name) {
        return generatorCheckedPrefs.getBoolean(name, false);
    }

    /**
     * Passes the zoom and the current character size to both layouts of every row; the layout
     * arrays must already be filled by layoutAnnotations.
     */
    public void computeLayouts(final double zoom) {
        for(int docIndex=0; docIndex<viewer.getSequenceCount(); docIndex++) {
            rightLayouts[docIndex].computeLayout(zoom, viewer.geometry.getCharWidth(), viewer.geometry.getCharHeight());
            leftLayouts[docIndex].computeLayout(zoom, viewer.geometry.getCharWidth(), viewer.geometry.getCharHeight());
        }
    }

    /**
     * State/preferences for an annotation type, like what color to draw it, whether it should be displayed at all, etc.
     */
    public static class AnnotationTypeInfo {
        /**
         * The type used to look the data structure up internally in the viewer.
         */
        public final String key;
        /**
         * A "nicer" name than the above, to be displayed on tooltips, etc.
         */
        public final String niceName;
        /**
         * Initial colour is the stored RGB for the key or the given default; only setColor
         * persists, so a direct write to this field is not saved.
         */
        public Color color;
        /**
         * Fallback visibility used by isTypeVisible when a type is not the sole type of its group;
         * register forces it true for user-added annotations.
         */
        public boolean shownInGroup;
        /**
         * Registered annotations of this type, labelled or not; addCount keeps it equal to
         * unqualifiedCount plus the sum of qualifierCounts.
         */
        public int count;
        /**
         * Part of count whose label was null when registered.
         */
        private int unqualifiedCount;
        /**
         * Counts per label string, as passed to addCount; entries are never removed, only
         * decremented, until resetTypeCounts clears the map.
         */
        private final Map<String, Integer> qualifierCounts = new HashMap<String, Integer>();
        private boolean showLabels;
        private boolean showAboveSequence;
        private boolean showNames;
        private boolean showTypes;
        /**
         * Loaded from the qualifiers preference node and re-encoded and saved on every
         * setQualifierSelected call.
         */
        private List<String> selectedQualifiers = new ArrayList<String>();
        /**
         * Every qualifier name seen for this type, duplicate-free and in insertion order; starts
         * as a copy of the selected ones.
         */
        private List<String> allQualifiers = new ArrayList<String>();

        /**
         * A null name returns the unlabelled count; a label never counted returns 0.
         */
        public int getQualifierCount(String qualifierName) {
            if(qualifierName == null) {
                return unqualifiedCount;
            }
            Integer count = qualifierCounts.get(qualifierName);
            return count != null ? count : 0;
        }

        /**
         * add may be negative, as unregister passes -1. The total always changes, and so does
         * either the per-label entry or the unlabelled count: addCount("x", 1) twice then
         * addCount("x", -1) leaves count 1 and the "x" entry 1.
         */
        public void addCount(String label, int add) {
            count += add;
            if(label != null) {
                Integer count = qualifierCounts.get(label);
                if(count == null) {
                    count = 0;
                }
                count += add;
                qualifierCounts.put(label, count);
            }
            else {
                unqualifiedCount += add;
            }
        }

        /**
         * Each display setting is read from its preference node under key, falling back to the
         * given default; names default to shown and types to hidden.
         */
        public AnnotationTypeInfo(final String key, final String niceName, Color foreground, boolean shown, boolean showLabelsDefault, boolean showAboveDefault)
        {
            this.key = key;
            this.niceName = niceName;

            this.color = new Color(colorPrefs.getInt(key, foreground.getRGB()));
            this.shownInGroup = shown;
            this.showLabels = showLabelsPrefs.getBoolean(key, showLabelsDefault);
            this.showAboveSequence = aboveSequencePrefs.getBoolean(key, showAboveDefault);
            this.showNames = showNamesPrefs.getBoolean(key, true);
            this.showTypes = showTypesPrefs.getBoolean(key, false);

            this.showAboveSequence = aboveSequencePrefs.getBoolean(key, showAboveDefault);

            // Selected qualifiers come from the encoded string stored under key, and allQualifiers
            // starts with the same names.
            this.selectedQualifiers.addAll(AnnotationActions2.decodeTypeList(qualifiersPrefs.get(key, "")));

            allQualifiers.addAll(selectedQualifiers);
            for (String s : selectedQualifiers) {
                addQualifier(s);
            }
        }

        /**
         * Linear contains check keeps the list free of duplicates.
         */
        public void addQualifier(String s) {
            if(!allQualifiers.contains(s)) {
                allQualifiers.add(s);
            }
        }

        @Override
        public String toString() {
            return key;
        }

        public void setLabelsShown(boolean shown) {
            this.showLabels = shown;
            showLabelsPrefs.putBoolean(key, shown);
        }

        public boolean isLabelsShown() {
            return showLabels;
        }

        public void setColor(Color color) {
            this.color = color;
            colorPrefs.putInt(key, color.getRGB());
        }

        public boolean isAboveSequence() {
            return showAboveSequence;
        }

        public void setAboveSequence(boolean showAboveSequence) {
            this.showAboveSequence = showAboveSequence;
            aboveSequencePrefs.putBoolean(key, showAboveSequence);
        }

        /**
         * Selecting an already selected name or deselecting an absent one leaves the list as it
         * was, but the list is still written to preferences.
         */
        public void setQualifierSelected(String qualifierName, boolean selected) {
            if(selected) {
                if(!selectedQualifiers.contains(qualifierName)) {
                    selectedQualifiers.add(qualifierName);
                }
            }
            else {
                selectedQualifiers.remove(qualifierName);
            }
            qualifiersPrefs.put(key, AnnotationActions2.encodeTypeList(selectedQualifiers));
        }

        /**
         * Returns the live list; changes made through it are not persisted.
         */
        public List<String> getAllQualifiers() {
            return allQualifiers;
        }

        public boolean isQualifierSelected(String qualifier) {
            return selectedQualifiers.contains(qualifier);
        }

        public List<String> getSelectedQualifiers() {
            return selectedQualifiers;
        }

        public boolean isNamesShown() {
            return showNames;
        }

        public void setNamesShown(boolean namesShown) {
            this.showNames = namesShown;
            showNamesPrefs.putBoolean(key, namesShown);
        }

        public boolean isTypesShown() {
            return showTypes;
        }

        public void setTypesShown(boolean typesShown) {
            this.showTypes = typesShown;
            showTypesPrefs.putBoolean(key, typesShown);
        }
    }


    /**
     * Live view of the map values; it reflects types created later by getAnnotationType or
     * register.
     */
    public Collection<AnnotationTypeInfo> getAnnotationTypes() {
        return annotationTypes.values();
    }

    /**
     * Never returns null: an unknown type gets a new record with count 0 and not forced shown,
     * which is stored, so merely asking about a type adds it to getAnnotationTypes.
     */
    public AnnotationTypeInfo getAnnotationType(String type) {
        final AnnotationTypeInfo info = annotationTypes.get(type);
        if(info == null) {
            // The annotation type is one we don't know about yet, so we create it.
            return createTypeInfo(type, false, 0, null);
        }
        return info;
    }


    /**
     * True when some type both passes PaintUtils.isDrawable and has a positive count; visibility
     * settings are not consulted.
     */
    public boolean hasVisibleAnnotationsSet() {
        for(AnnotationTypeInfo atr : getAnnotationTypes()) {
            if(PaintUtils.isDrawable(atr.key) && atr.count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getAnnotationType this never creates a record; unknown types get white.
     */
    public Color getTypeColor(String key) {
        final AnnotationTypeInfo info = annotationTypes.get(key);
        return info == null ? Color.WHITE : info.color;
    }

    /**
     * Visibility depends on the wrapper's type and label, not on its own state.
     */
    public boolean isVisible(final EditableAnnotation a) {
        return isTypeVisible(a.getType(), a.getLabel());
    }

    /**
     * Order of tests: an unknown type is hidden; a type in a group needs the group visible and,
     * when a label is given, that label shown in the options; a type alone in its group is then
     * shown whatever its own flag; every other case falls back to shownInGroup.
     */
    public boolean isTypeVisible(final String annGroupType, String annGroupName) {
        AnnotationTypeInfo info = annotationTypes.get(annGroupType);
        if(info == null) {
            return false;
        }
        SequenceAnnotationGroup group = getGroupByType(annGroupType);
        if (group != null) {
            if(!Boolean.TRUE.equals(groupVisibility.get(group.getGroupName()))) {
                return false;
            }
            if(annGroupName != null && !viewer.annotationOptions.isTypeShown(annGroupName)) {
                return false;
            }
            if (group.getAnnotationTypes().size() == 1) {
                return true;
            }
        }
        return info.shownInGroup;
    }

    /**
     * Read-only list view over two lists; only get and size are defined, so AbstractList makes
     * set, add and remove throw UnsupportedOperationException, and later changes to either list
     * show through immediately.
     */
    private static class ConcatenatedList<T> extends AbstractList<T> {

        private List<T> first;
        private List<T> second;


        private ConcatenatedList(List<T> first, List<T> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public T get(int index) {
            // Indexes below first.size() read from first, the rest from second shifted down; with
            // sizes 3 and 2, index 4 reads second's index 1.
            if(index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index="+index+" out of bounds 0->"+first.size()+"+"+second.size());
            }
            if(index < first.size()) {
                return first.get(index);
            }
            return second.get(index - first.size());
        }

        @Override
        public int size() {
            return first.size() + second.size();
        }
    }


    /**
     * Returns the annotations of a row.
     *
     * @param use if set, the cached annotations of the row are included after the document's own annotations
     */
    public List<EditableAnnotation> getAnnotationsOfRow(int row, final boolean use) {

        // Row -1 stands for no row and yields an immutable empty list.
        if(row == -1) {
            return Collections.emptyList();
        }
        // With use set the result is the read-only concatenated view; otherwise it is the mutable
        // document list that addAnnotation appends to and replaceAnnotation writes into.
        if (use) {
            return annotationLists.get(row);
        }
        return annotationsPerSequence.get(row);
    }

    /**
     * frame indexes the concatenated view, so cached wrappers are reached at frames from the
     * document list's size upwards.
     */
    public EditableAnnotation getAnnotation(int index, int frame) {
        return  getAnnotationsOfRow(index, true).get(frame);
    }

    /**
     * Detached wrappers are skipped, and each result is a new SequenceAnnotation built from the
     * wrapper's current state.
     */
    public List<SequenceAnnotation> getSequenceAnnotations(int doc, boolean includeXs) {
        List<SequenceAnnotation> clipped = new ArrayList<SequenceAnnotation>();
        for (EditableAnnotation e : getAnnotationsOfRow(doc, includeXs) ) {
            if(e.isDetached()) {
                continue;
            }
            clipped.add(new SequenceAnnotation(e.toAnnotation()));
        }
        return clipped;
    }

    /**
     * Set by refreshTypeInfo to whether any row had a coding annotation indexed; when it flips,
     * the selection frame setting follows it.
     */
    private boolean editingHistoryChanged = false;

    /**
     * Does nothing while the viewer is loading, so the index from an earlier call stays in place.
     */
    public void refreshTypeInfo() {
        if(viewer.isLoading()) {
            return;
        }
        boolean oldValue = editingHistoryChanged;
        editingHistoryChanged = false;
        // A new list is built every time, with exactly one entry per row so that a row index maps
        // straight to its entry.
        annotationIntervalsByRow = new ArrayList<AnnotationIndex>();
        for (int tempRow=0; tempRow<annotationLists.size(); tempRow++) {
            List<EditableAnnotation> annotations = null;
            for (EditableAnnotation a : annotationLists.get(tempRow)) {
                // A wrapper whose label is hidden in the options falls into this empty branch and
                // is neither indexed nor counted; detached wrappers are skipped next; only coding
                // wrappers are collected.
                if(a.hasLabel() && !viewer.annotationOptions.isTypeShown(a.getLabel())) {
                       // hidden label, not indexed
                }
                else
                if (a.isDetached()) {
                    continue;
                }
                else
                if (a.isCoding()) {
                    if(annotations == null) {
                        annotations = new ArrayList<EditableAnnotation>();
                    }
                    annotations.add(a);
                    editingHistoryChanged = true;
                }
                else {
                    // not something that we need to index
                }
            }
            // A row with no coding wrapper gets a null entry, which isMarked and findAnnotationAt
            // treat as nothing there.
            if (annotations != null) {
                annotationIntervalsByRow.add(new AnnotationIndex(
                        annotations,
                        viewer.sequences.getSequenceLength(tempRow),
                        viewer.isRowHighlighted(tempRow)));
            }
            else {
                annotationIntervalsByRow.add(null);
            }
        }

        // Acting only when the flag flips avoids repeating the settings change and sidebar refresh
        // on every refresh.
        if(editingHistoryChanged != oldValue) {
            viewer.settings.setUseSelectionFrame(editingHistoryChanged);
            if(viewer.sideBar != null) {
                viewer.sideBar.complementAndTranslationControls.refresh();
            }
        }
    }


    /**
     * Recomputes the extracted region, trimmed, overhang and editing history data of every row.
     * Returns false if the trimmed widths of any row changed.
     */
    private boolean resetCountsAndLayouts() {
        // Runs refreshTypeInfo first, then for each row clears and refills its extracted-region
        // list and editing-history list and recomputes its trimmed and overhang widths from its
        // attached annotations.
        refreshTypeInfo();
        this.visibleAnnotationCount = 0;
        boolean geometryOnly = true;
        // Leading widths take the largest maximum index of intervals starting at or before 1 plus
        // the leading gap length; trailing widths take length minus minimum index plus 1 for
        // intervals reaching the trailing gaps. Row length 100, 3 leading and 5 trailing gaps:
        // trimmed 2..10 gives leading 10; trimmed 90..100 gives trailing 11.
        for (int tempRow=0; tempRow<annotationLists.size(); tempRow++) {

            // Trailing and starting gaps
            List<EditableAnnotation> l = editingHistoryLists.get(tempRow);
            int maxTrailingIndex = 0;
            int minTrailingIndexTrailing = 0;
            int min2 = 0;
            int max2 = 0;
            int min3 = 0;
            int max3 = 0;
            List<EditableAnnotation> editingHistoryRow = editingHistoryByRow.get(tempRow);

            // Both lists are cleared in place because other structures hold these same list
            // objects.
            l.clear();
            editingHistoryRow.clear();

            for (EditableAnnotation ann : annotationLists.get(tempRow)) {

                if (ann.isDetached()) {
                    continue;
                }

                if (ann.isExtractedRegion()) {
                    checkExtraction(ann, viewer.sequences.getSequenceLength(tempRow));
                    l.add(ann);
                    ++visibleAnnotationCount;
                }

                if (ann.isDetached()) {
                    continue;
                }
                // Only single-interval annotations of the exact type "trimmed" count; several
                // qualifying annotations keep the largest width.
                if(ann.getType().equals("trimmed") && ann.getIntervals().size() == 1) {
                    SequenceAnnotationInterval interval = ann.getIntervals().get(0);
                    if(interval.getMinimumIndex() <= 1 + viewer.sequences.getSequence(tempRow).getLeadingGapsLength()) {
                        maxTrailingIndex = Math.max(maxTrailingIndex, interval.getMaximumIndex());
                    }
                    int actualLength = viewer.sequences.getSequenceLength(tempRow);
                    if(interval.getMaximumIndex() >= actualLength - viewer.sequences.getSequence(tempRow).getTrailingGapsLength()) {
                        minTrailingIndexTrailing = Math.max(minTrailingIndexTrailing, actualLength - interval.getMinimumIndex() + 1);
                    }
                }
                if (ann.isDetached()) {
                    continue;
                }
                // Same arithmetic as for trimmed, but split by direction: intervals directed left
                // feed min3 and max3, all others min2 and max2.
                if(ann.getType().equals("overhang") && ann.getIntervals().size() == 1) {
                    SequenceAnnotationInterval interval = ann.getIntervals().get(0);
                    if(interval.getMinimumIndex() <= 1 + viewer.sequences.getSequence(tempRow).getLeadingGapsLength()) {
                        if(interval.getDirection().isDirectedLeft()) {
                            min3 = Math.max(min3, interval.getMaximumIndex());
                        }else {
                            min2 = Math.max(min2, interval.getMaximumIndex());
                        }
                    }
                    int actualLength = viewer.sequences.getSequenceLength(tempRow);
                    if(interval.getMaximumIndex() >= actualLength - viewer.sequences.getSequence(tempRow).getTrailingGapsLength()) {
                       if(interval.getDirection().isDirectedLeft()) {
                            max3 = Math.max(max3, actualLength - interval.getMinimumIndex() + 1);
                       }
                       else {
                            max2 = Math.max(max2, actualLength - interval.getMinimumIndex() + 1);
                       }
                    }
                }

                if (ann.isDetached()) {
                    continue;
                }
                if (ann.isEditingHistory()) {
                    editingHistoryRow.add(ann);
                }
            }
            // Only a change in a trimmed width marks the result as not geometry-only; overhang
            // changes do not.
            if (maxTrailingIndex != trimmedLeadingWidths[tempRow] ||
                    minTrailingIndexTrailing != trimmedTrailingWidths[tempRow]) {
                geometryOnly = false;
            }
            trimmedLeadingWidths[tempRow] = maxTrailingIndex;
            trimmedTrailingWidths[tempRow] = minTrailingIndexTrailing;
            overhangLeftWidths[tempRow] = min2;
            overhangLeftTrailing[tempRow] = max2;
            overhangRightWidths[tempRow] = min3;
            overhangRightTrailing[tempRow] = max3;

            // Keeps the row's editing history in POSITION_ORDER, which cleanupRow relies on.
            GeneralUtilities.sort(editingHistoryRow, EditableAnnotation.POSITION_ORDER);

        }
        // Listeners run after every row is rebuilt, so they see the final widths and lists.
        changeListeners.fire();
        return geometryOnly;
    }

    /**
     * An extracted region is valid only with exactly one interval lying within 1..sequenceLength.
     */
    private void checkExtraction(final EditableAnnotation ann, int sequenceLength) {
        List<SequenceAnnotationInterval> intervals = ann.getIntervals();
        boolean valid = intervals.size() == 1 &&
                intervals.get(0).getMinimumIndex() >= 1 &&
                intervals.get(0).getMaximumIndex() <= sequenceLength;

        if(!valid) {
            String msg = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5." +
                    " Sequence length="+sequenceLength+" Annotation intervals="+Arrays.toString(intervals.toArray());
            // The check is a Java assertion, so it only reports when assertions are enabled;
            // otherwise an invalid annotation passes silently and is still added.
            assert false : msg;
        }
    }

    /**
     * Appends through addAnnotation, which registers the wrapper and renumbers the cached frames,
     * then inserts the wrapper into the row's editing-history list and re-sorts it by position.
     */
    private void addEditingHistory(int docIndex, SequenceAnnotation ann) {
        EditableAnnotation w = addAnnotation(docIndex, ann, false);
        if(!w.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type "+ann.getType()+" is not type Editing History");
        }
        List<EditableAnnotation> annotations = editingHistoryByRow.get(docIndex);

        annotations.add(w);
        GeneralUtilities.sort(annotations, EditableAnnotation.POSITION_ORDER);    }

    /**
     * Only takes the wrapper out of the editing-history list of the row stored in the wrapper; it
     * does not detach or unregister it, which deleteResidues does afterwards.
     */
    private void removeEditingHistory(EditableAnnotation w) {
        if(!w.isEditingHistory()) {
            throw new IllegalArgumentException("Annotation type "+w.getType()+" is not type Editing History");
        }
        List<EditableAnnotation> annotations = editingHistoryByRow.get(w.getPosition());
        if(!annotations.remove(w)) {
            throw new RuntimeException("Could not find annotation to remove: "+w);
        }
    }

    /**
     * Rebuilds all annotation wrappers from the given documents.
     */
    public void setDocuments(SequenceDocument[] docs) {
        // Document lists, layout arrays and width arrays are always replaced; cached lists survive
        // only when their count equals docs.length. Each row's wrappers are built, sorted and
        // numbered, then type counts are rebuilt from scratch and widths and history lists
        // derived.
        int newMaxAnnotations = 0;
        annotationsPerSequence = new ArrayList<List<EditableAnnotation>>();
        // True when there were no cached lists or the row count changed; fresh empty cached lists
        // are then made, since old ones could not be matched to rows.
        boolean allEmpty = annotationsByCache == null || annotationsByCache.size() != docs.length;
        if(allEmpty) {
            annotationsByCache = new ArrayList<List<EditableAnnotation>>();
        }
        annotationLists = new ArrayList<List<EditableAnnotation>>();
        editingHistoryLists = new ArrayList<List<EditableAnnotation>>();

        trimmedLeadingWidths = new int[docs.length];
        trimmedTrailingWidths = new int[docs.length];
        overhangLeftWidths = new int[docs.length];
        overhangLeftTrailing = new int[docs.length];
        overhangRightWidths = new int[docs.length];
        overhangRightTrailing = new int[docs.length];
        editingHistoryByRow = new ArrayList<List<EditableAnnotation>>();

        // Listeners fire before the rows are rebuilt, so at this point they see empty per-row
        // lists.
        changeListeners.fire();

        for (int docIndex = 0; docIndex < docs.length; docIndex++) {
            List<SequenceAnnotation> annotations = docs[docIndex].getSequenceAnnotations();
            // A null annotation list from a document is treated as empty.
            if (annotations == null) {
                annotations = new ArrayList<SequenceAnnotation>();
            }
            int annotationCount = annotations.size();
            List<EditableAnnotation> annotationWrappers = new ArrayList<EditableAnnotation>(annotations.size());
            ArrayList<EditableAnnotation> editingWrappers = new ArrayList<EditableAnnotation>();
            ArrayList<EditableAnnotation> editingWrappers2 = new ArrayList<EditableAnnotation>();

            annotationsPerSequence.add(annotationWrappers);
            if (allEmpty) {
                annotationsByCache.add(new ArrayList<EditableAnnotation>());
            }
            // The view is built over these exact list objects, which later code fills and sorts in
            // place.
            annotationLists.add(new ConcatenatedList<EditableAnnotation>(annotationWrappers, annotationsByCache.get(docIndex)));
            editingHistoryLists.add(editingWrappers);
            editingHistoryByRow.add(editingWrappers2);

            for (int i = 0; i < annotations.size(); i++) {
                SequenceAnnotation sa = annotations.get(i);
                EditableAnnotation w = createEditable(sa, i, docIndex, null);
                annotationWrappers.add(w);
            }
            // Frames are assigned after sorting, so a wrapper's frame is its place in sorted
            // order, not its index in the document.
            sortWrappers(annotationWrappers);
            GeneralUtilities.sort(editingWrappers, EditableAnnotation.POSITION_ORDER);
            for (int i = 0; i < annotationWrappers.size(); i++) {
                annotationWrappers.get(i).setFrame(i);
            }


            int wrapperCount = annotationWrappers.size();
            // Guards against the document's annotation list changing size while its wrappers were
            // being built.
            if (wrapperCount != annotationCount || annotations.size() != wrapperCount) {
                throw new RuntimeException(" annotations.size() was=" + annotationCount
                        + " annotations.size() is now=" + annotations.size()
                        + " and annotationWrappers.size()=" + wrapperCount);
            }
            newMaxAnnotations = Math.max(newMaxAnnotations, wrapperCount);


            // Kept cached wrappers need frames that start after this row's new document count.
            if(!allEmpty) {
                reindexRow(docIndex);
            }

        }
        // Entries stay null until layoutAnnotations fills them.
        rightLayouts = new AnnotationRowLayout[docs.length];
        leftLayouts = new AnnotationRowLayout[docs.length];

        // Counts are zeroed and every wrapper of every row, cached ones included, is registered
        // before the widths and lists are derived.
        resetCountsAndLayoutsAll();
        resetCountsAndLayouts();
    }


    /**
     * Lists of zero or one wrapper need no index and no sort.
     */
    private static void sortWrappers(List<EditableAnnotation> annotationWrappers)
    {
        if(annotationWrappers.size() <= 1) {
            return;
        }

        // Each wrapper gets as its index the total interval count over all wrappers of its type:
        // two "gene" wrappers with 1 and 3 intervals both get 4.
        final Map<String, Integer> indexes = new HashMap<String, Integer>();
        for (EditableAnnotation w : annotationWrappers) {
            String type = w.getType();
            Integer index = indexes.get(type);
            if (index == null) {
                index = 0;
            }
            indexes.put(type, index + w.getIntervals().size());
        }

        for (EditableAnnotation w : annotationWrappers) {
            w.setIndex(indexes.get(w.getType()));
        }

        // Order is ascending sort priority, then type name, then span with the longest first, so
        // each type forms one contiguous run, which truncateTo depends on.
        GeneralUtilities.sort(annotationWrappers, new Comparator<EditableAnnotation>() {
            public int compare(EditableAnnotation w, EditableAnnotation w2) {
                int priority1 = w.getSortPriority();
                int priority2 = w2.getSortPriority();
                if (priority1 != priority2) {
                    return priority1 - priority2;
                }
                int order = w.getType().compareTo(w2.getType());
                if(order != 0) {
                    return order;
                }
                int span1 = w.getSpan();
                int span2 = w2.getSpan();
                // sort descending by span
                return -(span1 - span2);
            }
        });
    }

    /**
     * Returns the list itself when it fits; otherwise a subList view cut at a type boundary, so
     * the result may be shorter than the limit and is empty when the first type's run passes the
     * limit.
     */
    private static List<EditableAnnotation> truncateTo(List<EditableAnnotation> annotations, int maxVisibleAnnotations) {
        if(annotations.size() <= maxVisibleAnnotations) {
            return annotations;
        }
        int toIndex = 0;
        String lastType = "";
        // Index maxVisibleAnnotations exists because the list is longer than that; the loop
        // remembers where the last type run starting at or before it began. Types A, A, B, B, C
        // with limit 3 give toIndex 2, keeping only A, A.
        for (int i = 0; i <= maxVisibleAnnotations; i++) {
            String type = annotations.get(i).getType();
            if(!type.equals(lastType)) {
                toIndex = i;
                lastType = type;
            }
        }
        return annotations.subList(0, toIndex);
    }

    /**
     * Removes every cached wrapper in the row whose label equals typeStr, and returns whether any
     * went. It does not call fireChanges.
     */
    public boolean setTypeText(int docIndex, String typeStr) {
        List<EditableAnnotation> list = annotationsByCache.get(docIndex);
        int frameBase = annotationsPerSequence.get(docIndex).size();
        boolean changed = false;
        for (int i = 0, listSize = list.size(); i < listSize; i++) {
            EditableAnnotation w = list.get(i);
            if(typeStr.equals(w.getLabel())) {
                changed = true;
                viewer.editHistory.removeEdit(docIndex, w.getFrame());
                // Removal swaps the last wrapper into the freed slot, so order is not kept; the
                // index is stepped back so the moved wrapper is checked too.
                list.set(i, list.get(listSize - 1));
                list.remove(listSize - 1);
                listSize--;
                unregister(w);
                i--;
            }
            else if(changed) {
                // update the indices
                viewer.editHistory.updateEditIndex(docIndex, w.getFrame(), i + frameBase);
                // After the first removal, every wrapper reached is given frame frameBase + i and
                // its edit-history entry moved to match: with 5 document wrappers, cached slot 2
                // gets frame 7.
                w.setFrame(i + frameBase);
            }
        }
        return changed;
    }

    /**
     * Searches only the cached list of the row and returns a new SequenceAnnotation for each
     * wrapper whose label equals typeStr.
     */
    public List<SequenceAnnotation> getAnnotationsOfType(int docIndex, String typeStr) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
       List<EditableAnnotation> list = annotationsByCache.get(docIndex);
        for (int i = 0, listSize = list.size(); i < listSize; i++) {
            EditableAnnotation w = list.get(i);
            if(typeStr.equals(w.getLabel())) {
                annotations.add(w.toAnnotation());
            }
        }
        return annotations;
    }

    /**
     * Adds cached annotations with the given label to a row.
     */
    public void addAnnotations(int docIndex, List<SequenceAnnotation> sas, String label) {
        // New cached wrappers get frames following the document wrappers and any cached ones
        // already there.
        int frameBase = annotationsPerSequence.get(docIndex).size();

        List<EditableAnnotation> eas = annotationsByCache.get(docIndex);

        // Registering as user-added forces the type's shownInGroup on; fireChanges then runs once
        // for the whole batch.
        for (SequenceAnnotation sa : sas) {
            EditableAnnotation e = createEditable(sa, eas.size() + frameBase, docIndex, label);
            eas.add(e);
            register(e, true);
        }
        fireChanges();
    }

    /**
     * Resets the annotation counts of all types.
     */
    public void resetTypeCounts() {
        // Only the counts are cleared; colours, flags and qualifier lists of each type stay.
        for (AnnotationTypeInfo info : annotationTypes.values()) {
            info.count = 0;
            info.unqualifiedCount = 0;
            info.qualifierCounts.clear();
        }
    }

    /**
     * Finds the type record by linear search on key and takes one off its count; a type with no
     * record is ignored.
     */
    private void unregister(EditableAnnotation w) {
        String key = w.getType();
        String label = w.getLabel();
        for(AnnotationTypeInfo info : annotationTypes.values()) {
            if (info.key.equals(key)) {
                info.addCount(label, -1);
                return;
            }
        }
    }

    /**
     * For a known type, increments its count, forces it shown when user-added, and collects
     * qualifier names only when this makes the count 1, so qualifiers of later wrappers of that
     * type are not collected here.
     */
    private void register(EditableAnnotation w, boolean userAdded) {
        String key = w.getType();
        String label = w.getLabel();
        for(AnnotationTypeInfo ati : annotationTypes.values()) {
            if (ati.key.equals(key)) {
                ati.addCount(label, 1);

                if(userAdded) {
                    ati.shownInGroup = true;
                }
                if(ati.count == 1) {
                    addQualifiers(w);
                }
                return;
            }
        }
        // An unknown type gets a new record starting at count 1 under the wrapper's label, shown
        // when user-added.
        createTypeInfo(key, userAdded, 1, label);
        addQualifiers(w);
    }

    /**
     * Adds the wrapper's qualifier names to the type's list, creating the type record if needed.
     */
    private void addQualifiers(EditableAnnotation w) {
        AnnotationTypeInfo ati = getAnnotationType(w.getType());
        for(SequenceAnnotationQualifier qualifier : w.getQualifiers()) {
            ati.addQualifier(qualifier.getName());
        }
    }

    /**
     * Outside debug mode these types are always created hidden, overriding saved preferences,
     * user-added status and the always-show setting.
     */
    private static final List<String> defaultHiddenTypes = Arrays.asList(
            "extracted region",
            "translated region",
            "origin"
    );

    /**
     * Colour, display name, label and above-sequence defaults come from
     * SequenceViewerAnnotationType when it knows the type; visibility is the saved preference,
     * forced on by shown or always-show, then forced off for defaultHiddenTypes.
     */
    private AnnotationTypeInfo createTypeInfo(String key, boolean shown, int initialCount, String label) {
        Color c = Color.white;
        boolean visibleDefault = true;
        String niceName = key;
        boolean showLabels = true;
        boolean showAbove = false;
        SequenceViewerAnnotationType knownType = SequenceViewerAnnotationType.forTypeString(key);
        if(knownType != null) {
            visibleDefault = knownType.visible;
            c = knownType.color;
            niceName = knownType.niceName;
            showLabels = knownType.showLabels;
            showAbove = knownType.showAboveSequence;
        }
        else {
            // Java's remainder keeps the sign of the hash, giving -23..23; flipping negatives
            // leaves 0..23 as the colour number.
            int colorNum = key.hashCode() % 24;
            if (colorNum < 0) {
                colorNum = -colorNum;
            }
            c = ColorGenerator.getColor(colorNum);
        }
        String prefKey = toLookupKey(key);
        // The saved visibility is used only when nothing below overrides it.
        boolean selected = preferences.getBoolean(prefKey, visibleDefault);
        if(shown) {
            // if we know the user is interested in this annotation type, make sure to show it
            selected = true;
        }
        if (viewer.settings.alwaysShowAnnotations) {
            selected = true;
        }

        if(!ViewerFlags.debugMode && defaultHiddenTypes.contains(key)) {
            selected = false;
        }

        AnnotationTypeInfo typeInfo = new AnnotationTypeInfo(key, niceName, c, selected, showLabels, showAbove);

        if(initialCount > 0) {
            typeInfo.addCount(label, initialCount);
        }

        // put replaces any record already stored under the same key.
        annotationTypes.put(typeInfo.key, typeInfo);
        return typeInfo;
    }

    /**
     * Rebuilds every type's counts from scratch over all rows, cached wrappers included.
     */
    private void resetCountsAndLayoutsAll() {
        resetTypeCounts();
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            for ( EditableAnnotation w : getAnnotationsOfRow(i, true) ) {
                register(w, false);
            }
        }
    }

    /**
     * The factor is viewport pixel width divided by geometry zoom, at least 1.0: 800 pixels at
     * zoom 2 give 400, which layoutAnnotations multiplies by the base limit of 500.
     */
    public void refreshLayout() {
        layoutAnnotations(Math.max(1.0, viewer.viewport.pixelWidth / viewer.geometry.zoom), true);
    }

    /**
     * In sequence mode only the first row counts as collapsed; otherwise the type's above-sequence
     * setting decides, creating a type record if none exists.
     */
    public boolean isCollapsedAt(int row, EditableAnnotation w) {
        if(viewer.isSequenceMode()) {
            return row == 0;
        }
        return getAnnotationType(w.getType()).isAboveSequence();
    }

    /**
     * No text location means no text; AlwaysInArrow needs text only for wrappers with text whose
     * kind is not selected; any other setting needs text as soon as one wrapper has text.
     */
    private boolean needsText(EditableAnnotation[] anns) {
        if(viewer.settings.getTextLocation() == SequenceViewerPreferences.AnnotationTextLocation.None) {
            return false;
        }
        if(viewer.settings.getTextLocation() == SequenceViewerPreferences.AnnotationTextLocation.AlwaysInArrow) {
            for (EditableAnnotation w : anns) {
                if (w.hasText() && !w.getKind().isSelected()) {
                    return true;
                }
            }
            return false;
        }
        for(EditableAnnotation w : anns) {
            if(w.hasText()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each row, visible attached wrappers are split between the two sides, capped in number,
     * ordered by position and numbered; the rows are then packed, the status warning set or
     * cleared, and each layout's geometry computed.
     */
    public void layoutAnnotations(double zoom, boolean updateStatus) {
        long start = Logs.start();

        annotationCount = 0;
        String warning = "";
        hasExcludedRegion = false;
        for(int docIndex = 0; docIndex<viewer.getSequenceCount(); docIndex++) {
            boolean compress = viewer.settings.compressAnnotations;
            // A row counts as selected when the viewer has any selection or this row is
            // highlighted.
            boolean selected = viewer.viewState.hasSelection() || viewer.isRowHighlighted(docIndex);
            int length = viewer.sequences.getSequenceLength(docIndex);

            // A row with no wrappers, or annotations switched off, gets the shared EMPTY layouts
            // on both sides.
            int size = getAnnotationsOfRow(docIndex, true).size();
            if(size == 0 || !viewer.settings.showAnnotations) {
                rightLayouts[docIndex] = AnnotationRowLayout.EMPTY;
                leftLayouts[docIndex] = AnnotationRowLayout.EMPTY;
            }
            else {
                // The base cap of 500 scales with the zoom factor and is truncated: a factor of
                // 2.5 allows 1,250 per row.
                int maxVisibleAnnotations = (int)(this.maxVisibleAnnotations * zoom);
                List<EditableAnnotation> visibleCollapsed = new ArrayList<EditableAnnotation>();
                List<EditableAnnotation> invisibleCollapsed = new ArrayList<EditableAnnotation>();
                for (int i = 0; i < size; i++) {
                    EditableAnnotation w = getAnnotation(docIndex, i);
                    if (w.isDetached()) {
                        continue;
                    }
                    // Both bounds are reset to -1 first, so hidden or detached wrappers keep -1
                    // and only placed wrappers get a side index.
                    w.setUpperBound(-1);
                    w.setLowerBound(-1);
                    if (isVisible(w)) {
                        if(isCollapsedAt(docIndex, w)) {
                            visibleCollapsed.add(w);
                        }
                        else {
                            invisibleCollapsed.add(w);
                        }
                    }
                }
                // Sorting by priority and type before truncation lets truncateTo cut at a type
                // boundary; position order is applied afterwards.
                sortWrappers(invisibleCollapsed);
                sortWrappers(visibleCollapsed);

                int totalCount = visibleCollapsed.size() + invisibleCollapsed.size();

                // Only the first row over its cap writes the warning, and it names the row only
                // when there are several sequences.
                if(totalCount > maxVisibleAnnotations) {
                    if(warning.equals("")) {
                        warning = "There are too many visible annotations";
                        if(viewer.getSequenceCount() > 1) {
                            warning += " on sequence "+(docIndex+1);
                        }
                        warning += " to display them all. Either zoom in, or change visible annotation options. Displaying up to " + String.format("%,d", maxVisibleAnnotations)+" out of "+ String.format("%,d", totalCount);
                    }
                    // When both sides have wrappers each side gets half the cap: a cap of 1,000
                    // leaves 500 per side.
                    if(!visibleCollapsed.isEmpty() && !invisibleCollapsed.isEmpty()) {
                        maxVisibleAnnotations /= 2;
                    }
                    invisibleCollapsed = truncateTo(invisibleCollapsed, maxVisibleAnnotations);
                    visibleCollapsed = truncateTo(visibleCollapsed, maxVisibleAnnotations);
                }
                EditableAnnotation[] allStartsHidden = visibleCollapsed.toArray(new EditableAnnotation[visibleCollapsed.size()]);
                EditableAnnotation[] allEndsHidden = invisibleCollapsed.toArray(new EditableAnnotation[invisibleCollapsed.size()]);

                // Position order gives each wrapper its index on its side: lower bound for
                // left-side wrappers, upper bound for right-side ones.
                EditableAnnotation.sortByPosition(allEndsHidden);
                EditableAnnotation.sortByPosition(allStartsHidden);

                for(int i=0; i<allEndsHidden.length; i++) {
                    allEndsHidden[i].setLowerBound(i);
                    hasExcludedRegion = hasExcludedRegion || "Excluded Region".equals(allEndsHidden[i].getType());
                }

                for(int i=0; i<allStartsHidden.length; i++) {
                    allStartsHidden[i].setUpperBound(i);
                }

                annotationCount += invisibleCollapsed.size() + visibleCollapsed.size();

                // Text is placed only when the view is not collapsed and needsText finds text to
                // show; the right side also needs wrapping or more than one sequence.
                boolean textOnLeft  = !viewer.viewState.isCollapsed() && needsText(allEndsHidden);
                boolean textOnRight = !viewer.viewState.isCollapsed()
                                       &&  (viewer.settings.shouldWrap() || viewer.getSequenceCount() > 1)
                                       && needsText(allStartsHidden);

                leftLayouts[docIndex] = new AnnotationRowLayout(allEndsHidden, selected, length, compress, viewer.settings.mayShowText(), textOnLeft, viewer.geometry.getScrollOffset(), false);
                rightLayouts[docIndex] = new AnnotationRowLayout(allStartsHidden, selected, length, compress, viewer.settings.mayShowText(), textOnRight, viewer.geometry.getScrollOffset(), true);
            }
        }

        // Packing runs in a second pass because hasExcludedRegion is final only once every row has
        // been scanned.
        for(int docIndex = 0; docIndex<viewer.getSequenceCount(); docIndex++) {
            leftLayouts[docIndex].packRows(hasExcludedRegion);
            rightLayouts[docIndex].packRows(false);
        }

        // The warning is shown only while annotations are switched on; otherwise a warning this
        // manager showed earlier is cleared once.
        if(updateStatus) {
            if(warning.length() > 0 && viewer.settings.showAnnotations) {
                statusShown = true;
                viewer.statusBar.setStatus(warning, true);
            }
            else if(statusShown) {
                viewer.statusBar.setStatus("", true);
                statusShown = false;
            }
        }

        Logs.duration(start, 50, "layoutAnnotations");

        // Geometry is computed with the viewer's scroll offset and current character size for
        // every row.
        computeLayouts(viewer.geometry.scrollOffset);
    }

    /**
     * Maps index i through the row's residue lookup and then converts the result with
     * toDisplayIndex for that row.
     */
    public int getResidueIndex(int docIndex, int i) {
        int displayed = viewer.sequences.findResidueIndex(docIndex, i, null);
        return viewer.toDisplayIndex(docIndex, i, displayed);
    }

    /**
     * Converts both 1-based ends to 0-based, maps them with getResidueIndex, and adds 1 back.
     */
    private SequenceAnnotationInterval translateInterval(int docIndex, SequenceAnnotationInterval interval) {
        int from = getResidueIndex(docIndex, interval.getMinimumIndex() - 1) + 1;

        int to = getResidueIndex(docIndex, interval.getMaximumIndex() - 1) + 1;

        boolean truncLeft = interval.isTruncatedAtMinimumIndex();
        boolean truncRight = interval.isTruncatedAtMaximumIndex();
        // A between-bases interval (minimum one past maximum) stays between bases at the mapped
        // spot, with its direction reversed when the mapping reverses order.
        if(interval.getMinimumIndex() == interval.getMaximumIndex() + 1) {
            if(to < from) {
                return new SequenceAnnotationInterval(to + 1, to, interval.getDirection());
            }
            return new SequenceAnnotationInterval(from+ 1, from, interval.getDirection().reverse());
        }
        if(to >= from) {
            return new SequenceAnnotationInterval(from, to, interval.getDirection(), truncLeft, truncRight);
        }
        // When the mapped ends come out reversed, they are swapped, the direction reversed and the
        // truncation flags swapped: mapped from 10 and to 5 give 5..10.
        return new SequenceAnnotationInterval(to, from, interval.getDirection().reverse(), truncRight, truncLeft);
    }

    /**
     * Between-bases intervals read like "between 5 and 6" for minimum 6 and maximum 5; a single
     * undirected position is just its number; anything else uses the interval's toString.
     */
    private String describeInterval(SequenceAnnotationInterval i, boolean apply) {
        if(i.getMinimumIndex() == i.getMaximumIndex() + 1) {
            return "between "+i.getMaximumIndex()+" and "+i.getMinimumIndex();
        }
        if(i.getMinimumIndex() == i.getMaximumIndex() && i.getDirection() == SequenceAnnotationInterval.Direction.none)
        {
            return ""+i.getMinimumIndex();
        }
        String intervalStr = i.toString();
        if(apply) {
            // In HTML mode the angle brackets of truncation marks are escaped so they are not read
            // as tags.
            intervalStr = intervalStr.replace("<", "&lt;").replace(">", "&gt;");
        }
        return intervalStr;
    }


    private String residuesOf(int docIndex, SequenceAnnotationInterval i, int limit) {
        return i.getResidues(viewer.sequences.getSequence(docIndex), limit, viewer.isNucleotide()).toString();
    }

    /**
     * Builds the tooltip text for one wrapper, addressed by frame in the concatenated view; html
     * switches line breaks, bold labels and the surrounding html tags, and truncate limits residue
     * and qualifier text.
     */
    public String describe(int docIndex, int frame, final int interval, final boolean html, final boolean truncate) {
        EditableAnnotation e = getAnnotation(docIndex, frame);
        SequenceAnnotation a = e.toAnnotation();
        StringBuilder toolTip = new StringBuilder(html ? "<html>" : "");
        String nl = html ? "<br>" : "\n";

        String basesLabel = viewer.isNucleotide() ? "Bases" : "Residues";

        final boolean isEdit;
        // A single-interval editing-history wrapper is described as an edit comparing its stored
        // original bases with the bases now at its interval; other wrappers show name and type.
        if((isEdit = e.isEditingHistory()) && a.getIntervals().size() == 1) {
            SequenceAnnotationInterval i = a.getIntervals().get(0);
            String original = e.getQualifierValue("Original Bases");
            if(truncate && original.length() > 20) {
                original = original.substring(0, 20) + "...";
            }
            SequenceCharSequence sequence = viewer.sequences.getSequence(docIndex);
            // lo is the 0-based inclusive start and hi the exclusive end, clipped to the sequence
            // with an ellipsis marking each clipped side.
            int lo = i.getMinimumIndex() - 1;
            int hi = i.getMaximumIndex();
            boolean clippedLeft = false;
            boolean clippedRight = false;
            if(lo < 0) {
                clippedLeft = true;
                lo = 0;
            }
            if(hi > sequence.length()) {
                clippedRight = true;
                hi = sequence.length();
            }
            // Truncation keeps 20 current bases, as it does 20 original characters.
            if(truncate && hi > lo + 20) {
                clippedRight = true;
                hi = lo + 20;
            }
            String bases = sequence.subSequence(lo, hi).toString().toUpperCase();
            if(clippedLeft) {
                bases = "..." + bases;
            }
            if(clippedRight) {
                bases += "...";
            }
            String edit;
            // A between-bases interval reads as a deletion of the original bases; a non-empty
            // original as a replacement; an empty one as an insertion of the current bases.
            if(i.isBetweenBases()) {
                edit = "Deleted " + original;
            }
            else if(original.length() > 0) {
                edit = "Replaced " + original + " with " + bases;
            }
            else {
                edit = "Inserted " + bases;
            }
            toolTip.append(emphasize("Editing History: ", html)).append(edit);
        }
        else {
            toolTip.append(emphasize("Name: ", html)).append(a.getName()).append(nl);
            toolTip.append(emphasize("Type: ", html)).append(a.getType());
        }

        // A "modified by" qualifier wins over "created by" whatever their order, and the last
        // "modified by" wins among several.
        String modified = null;
        boolean wasModified = false;
        for(SequenceAnnotationQualifier q : a.getQualifiers()) {
            if(q.getName().equals("created by") && !wasModified) {
                modified = "Created by " + q.getValue();
            }
            else if(q.getName().equals("modified by")) {
                modified = "Modified by " + q.getValue();
                wasModified = true;
            }
        }
        if(modified != null) {
            toolTip.append(" (").append(modified).append(")");
        }

        toolTip.append(nl);

        List<SequenceAnnotationInterval> intervals = a.getIntervals();

        appendLength(toolTip, html, intervals, nl, interval);


        // 20 residues per interval when truncating, otherwise no limit.
        final int limit = truncate ? 20 : Integer.MAX_VALUE;
        // The per-interval lines appear only for a valid interval index on an annotation with
        // several intervals.
        if(interval >= 0 && interval < intervals.size() && intervals.size() > 1) {
            SequenceAnnotationInterval i = intervals.get(interval);
            String intervalHeader = "Interval " + (interval + 1);

            toolTip.append(emphasize(intervalHeader+": ", html)+describeInterval(i, html)+nl);
            String residues = residuesOf(docIndex, i, limit);
            if(residues.length() > 0) {
                toolTip.append(emphasize(intervalHeader+" "+basesLabel+": ", html) + residues + nl);
            }
        }
        String intervalsLabel = "Interval" + (intervals.size() > 1 ? "s" : "");

        toolTip.append(emphasize(intervalsLabel + ": ", html));
        // The flag turns on after the first interval, so separators go only between intervals.
        boolean first = false;
        long totalSpaced = 0;
        StringBuilder alignedVersion2 = new StringBuilder();
        boolean differ = false;
        for (int i = 0; i < intervals.size(); i++) {
            final SequenceAnnotationInterval si = intervals.get(i);
            // Sum of interval spans, used below to skip translation for very long annotations.
            totalSpaced += Math.abs(si.getFrom() - si.getTo());

            if (first) {
                toolTip.append(", ");
                alignedVersion2.append(", ");
            }
            first = true;

            String intervalStr2 = describeInterval(si, html);
            if (i == interval && intervals.size() > 1) {
                intervalStr2 = emphasize(intervalStr2, html);
            }
            toolTip.append(intervalStr2);

            // Each interval is also shown after mapping by translateInterval; the mapped list is
            // appended in brackets only if at least one interval changed.
            SequenceAnnotationInterval translated = translateInterval(docIndex, si);
            differ = differ | !translated.equals(si);
            alignedVersion2.append(describeInterval(translated, html));

        }
        if (differ) {
            toolTip.append(" (").append(alignedVersion2).append(")");
        }

        toolTip.append(nl);

        // Residues come from the first interval; with exactly two single-residue intervals the
        // second residue is appended, other multi-interval cases get an ellipsis, and editing
        // history shows none here.
        if(intervals.size() > 0 && !e.hidesResidues()) {
            String residues = residuesOf(docIndex, intervals.get(0), limit);
            if(intervals.size() > 1) {
                if(intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                    residues += residuesOf(docIndex, intervals.get(1), limit);
                }
                else {
                    residues += "...";
                }
            }
            if(residues.length() > 0 && !e.isEditingHistory()) {
                toolTip.append(emphasize(basesLabel + ": ", html)).append(residues).append(nl);
            }
        }

        // Translation is attempted only when the summed spans stay below 999,999.
        if(totalSpaced < 999999) {
            String translation = getTranslation(e);
            if(translation != null) {
                toolTip.append(emphasize("Translation: ", html))
                        .append(truncate(truncate, translation))
                        .append(nl);
            }
        }

        for(SequenceAnnotationQualifier q : a.getQualifiers()) {
            String name = q.getName();
            // && binds tighter than ||, so "Original Bases" is skipped only for edits, while
            // provenance and "annotation group" qualifiers are always skipped.
            if(isEdit && "Original Bases".equals(name)
                    || (name.equals("created by") || name.equals("modified by") || name.equals("annotation group"))) {
                continue;
            }

            String value = q.getValue();
            if(value == null) {
                value = "";
            }
            value = truncate(truncate, value);

            toolTip.append(emphasize(name + ": ", html)).append(value).append(nl);
        }

        toolTip.append(html ? "</html>" : "");
        String s = toolTip.toString();
        return s;
    }

    /**
     * Writes nothing for no intervals or a total length of 0; several intervals give a total plus,
     * for a chosen interval, its own length; one interval gives a single length.
     */
    private void appendLength(StringBuilder toolTip, boolean html, List<SequenceAnnotationInterval> intervals, String nl, int interval) {
        if(intervals.size() == 0) {
            return;
        }
        int length = 0;

        for(SequenceAnnotationInterval i : intervals) {
            length += i.getLength();
        }
        if(length == 0) {
            return;
        }
        if(intervals.size() > 1) {
            toolTip.append(emphasize("Total Length: ", html)).append(length).append(nl);
            if(interval >= 0) {
                toolTip.append(emphasize("Interval " + (interval+1) + " Length: ", html)).append(intervals.get(interval).getLength()).append(nl);
            }
        }
        else {
            toolTip.append(emphasize("Length: ", html)).append(length).append(nl);
        }
    }

    /**
     * Values over 100 characters become their first 97 plus "...", exactly 100 characters.
     */
    private static String truncate(boolean truncate, String value) {
        if (truncate && value.length() > 100) {
            value = value.substring(0, 97) + "...";
        }
        return value;
    }

    private String emphasize(String s, boolean html) {
        if(html) {
            return "<b>" + s + "</b>";
        }
        return s;
    }

    /**
     * Returns null when the annotation carries no genetic code; otherwise translates the gap-free
     * residues of all intervals joined in order.
     */
    public String getTranslation(EditableAnnotation e) {
        GeneticCode code = SequenceExtractionUtilities.getGeneticCode(e.toAnnotation());
        if(code == null) {
            return null;
        }
        CharSequence residues = viewer.sequences.getSequenceChars(e.getPosition());
        StringBuilder unspaced = new StringBuilder();
        for(SequenceAnnotationInterval i : e.getIntervals()) {
            // 1-based ends become 0-based and are clamped into the sequence, so intervals past
            // either end are cut rather than failing.
            int minIndex = Utils.inRange(i.getMinimumIndex() - 1, 0, residues.length() - 1);
            int maxIndex = Utils.inRange(i.getMaximumIndex() - 1, 0, residues.length() - 1);
            StringBuilder localUnspaced = new StringBuilder();
            for(int j = minIndex; j <= maxIndex; j++) {
                char c = residues.charAt(j);
                if(c != '-') {
                    localUnspaced.append(c);
                }
            }
            // Right-directed intervals are used as they are, left-directed ones
            // reverse-complemented; intervals with neither direction add nothing.
            if(i.getDirection().isDirectedRight()) {
                unspaced.append(localUnspaced);
            }
            else if(i.getDirection().isDirectedLeft()) {
                unspaced.append(jebl.evolution.sequences.Utils.reverseComplementWithGaps(localUnspaced.toString()));
            }
        }
        // Translation uses the genetic code taken from the annotation.
        return jebl.evolution.sequences.Utils.translateCharSequence(unspaced, code);
    }

    /**
     * Prefixing "annotation_" keeps the visibility keys apart from other keys in the same
     * preference node.
     */
    private static String toLookupKey(String type) {
        final String key = "annotation_" + type;
        return key;
    }

    /**
     * Sets shownInGroup on the type whose key equals key and saves it; if no record has that key
     * nothing is saved.
     */
    public void setTypeVisibility(String key, boolean visible) {
        for(AnnotationTypeInfo info : getAnnotationTypes()) {
            if(toLookupKey(info.key).equals(toLookupKey(key))) {
                info.shownInGroup = visible;
                String prefKey = toLookupKey(key);
                preferences.putBoolean(prefKey, visible);
            }
        }
    }

    /**
     * True when every character is '-'.
     */
    private static boolean isAllGaps(String s) {
        for(int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if(c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * residueIndex is 0-based and rows startRow to endRow are inclusive. Wrappers hit by the
     * insertion are detached, a new insertion edit is recorded unless an existing edit already
     * spans the insertion point, the row is tidied by cleanupRow, and fireChanges runs once if
     * anything changed.
     */
    public void insertSequenceText(int startRow, int endRow, int residueIndex, String inserted) {
        boolean changed = false;
        boolean allGaps = isAllGaps(inserted);
        for (int tempRow = startRow; tempRow <= endRow; tempRow++) {
            boolean overlapped = false;
            for ( EditableAnnotation w : getAnnotationsOfRow(tempRow, false) ) {
                if (w.isDetached()) {
                    continue;
                }
                // An edit covering both 1-based positions residueIndex and residueIndex + 1
                // already spans the insertion point, so no separate insertion edit is made for
                // this row.
                if (w.isEditingHistory() && w.containsPosition(residueIndex) && w.containsPosition(residueIndex + 1)) {
                    overlapped = true;
                }
                // insertBases is given the 1-based insertion position; when it returns true the
                // wrapper is recorded as deleted and detached.
                if (w.insertBases(residueIndex + 1, inserted.length(), allGaps)) {
                    changed = true;
                    unregister(w);
                    viewer.editHistory.recordDeletion(w);
                    w.detach();
                }
            }

            // Insertion edits are made only when the insertion point lies within the row's length.
            if(!overlapped && isEditingEnabled() && residueIndex <= viewer.sequences.getSequenceLength(tempRow)) {

                // The edit covers only the non-gap part of the inserted text: at residueIndex 9,
                // "--AC-" gives first 2 and last 3, so an insertion edit at 12..13.
                int firstNonGap = inserted.length(), lastNonGap = -1;

                for (int i = 0; i < inserted.length(); i++) {
                    if (inserted.charAt(i) != '-') {
                        firstNonGap = i;
                        break;
                    }
                }
                for (int i = inserted.length() - 1; i >= 0; i--) {
                    if (inserted.charAt(i) != '-') {
                        lastNonGap = i;
                        break;
                    }
                }

                // All-gap text leaves first at the text length and last at -1, so no edit is made.
                if (firstNonGap <= lastNonGap) {

                    SequenceAnnotation a = createEdit(
                            residueIndex + 1 + firstNonGap,
                            residueIndex + 1 + lastNonGap, "");
                    addEditingHistory(tempRow, a);
                    changed = true;
                }
            }
            // cleanupRow may merge, trim or drop edits, which also counts as a change.
            if(cleanupRow(tempRow)) {
                changed = true;
            }
        }
        if(changed) {
            fireChanges();
        }
    }

    /**
     * Detaches wrappers that cover a binding site at the typed 1-based position and, unless an
     * edit already covers it, records a single-position edit whose original-bases text is the
     * typed character.
     */
    public void insertResidue(int tempRow, int residueIndex, char typedChar) {
        assert (typedChar != '-');
        boolean changed = false;
        boolean overlapsOthers = false;
        for ( EditableAnnotation w : getAnnotationsOfRow(tempRow, false) ) {

            if (w.isDetached()) {
                continue;
            }
            if (w.isEditingHistory() && w.containsPosition(residueIndex + 1)) {
                overlapsOthers = true;
            }

            // A wrapper covering a binding site at the typed position is recorded as deleted and
            // detached.
            if (w.coversBindingSite(residueIndex + 1)) {
                changed = true;
                unregister(w);
                viewer.editHistory.recordDeletion(w);
                w.detach();
            }
        }
        if(isEditingEnabled() && residueIndex <= viewer.sequences.getSequenceLength(tempRow)) {
            if(!overlapsOthers) {
                // A non-empty original text makes createEdit label this a replacement; cleanupRow
                // later drops it if the base now at that position equals it, ignoring case.
                SequenceAnnotation a = createEdit(
                        residueIndex + 1, residueIndex + 1, typedChar + "");
                addEditingHistory(tempRow, a);
                changed = true;
            }
        }
        // The row is tidied even when no new edit was made.
        if(cleanupRow(tempRow)) {
            changed = true;
        }
        if(changed) {
            fireChanges();
        }
    }

    /**
     * Rebuilds the row's edits in position order: malformed or overlapping edits are dropped,
     * edits separated only by gaps are merged, edits whose current bases equal their original are
     * dropped, and common leading and trailing residues are trimmed off. If anything changed,
     * every old edit is detached and the new list added.
     */
    private boolean cleanupRow(int tempRow) {
        if(!isEditingEnabled()) {
            return false;
        }
        List<EditableAnnotation> edits = editingHistoryByRow.get(tempRow);
        List<SequenceAnnotation> newDeletions = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence bases = viewer.sequences.getSequence(tempRow);
        boolean removedAnnotation = false;
        for(EditableAnnotation edit : edits) {
            SequenceAnnotation a = edit.toAnnotation();
            // Edits with other than exactly one interval are dropped.
            if(a.getIntervals().size() != 1) {
                removedAnnotation = true;
                Logs.warning("cleanup - remove invalid annotation : " + a);
                continue;
            }
            SequenceAnnotationInterval i = a.getIntervals().get(0);
            if(newDeletions.size() > 0) {
                SequenceAnnotation previous = newDeletions.get(newDeletions.size() - 1);
                SequenceAnnotationInterval prevInterval = previous.getIntervals().get(0);
                // An edit starting at or before the previous kept edit's maximum overlaps it and
                // is dropped: previous 5..8 and next starting at 8 gives 8 > 7.
                if (prevInterval.getMaximumIndex() > i.getMinimumIndex() - 1) {
                    removedAnnotation = true;
                    Logs.warning("cleanup - remove overlapping annotation : " + a + " which overlaps with " + previous);
                    continue;
                }
                // When only gaps lie between the two edits, they become one edit spanning both,
                // whose original text joins both originals, replacing the previous kept one.
                if (bases.subSequence(prevInterval.getMaximumIndex(), i.getMinimumIndex() - 1).isAllGaps()) {
                    String originalBases = previous.getQualifierValue("Original Bases") + a.getQualifierValue("Original Bases");
                    a = createEdit(prevInterval.getMinimumIndex(), i.getMaximumIndex(), originalBases);
                    i = a.getIntervals().get(0);
                    newDeletions.remove(newDeletions.size() - 1);
                    removedAnnotation = true;
                }
            }

            // Current bases of the interval, clamped to the sequence, with gaps removed for
            // comparison with the original text.
            CharSequence currentDeleted = bases.subSequence(Math.max(0, i.getMinimumIndex() - 1), Math.min(i.getMaximumIndex(), bases.length()));
            CharSequence unspaced = SequenceUtilities.removeGaps(currentDeleted);
            CharSequence from = a.getQualifierValue("Original Bases");

            // An edit whose current bases equal its original, ignoring case, no longer records a
            // change and is dropped.
            if(CharSequenceUtilities.equalsIgnoreCase(unspaced, from)) {
                Logs.temp("remove redundant annotation :" + a);
                removedAnnotation = true;
                continue;
            }

            int startGaps = 0;
            int endGaps = 0;

            // Shared leading residues are cut from both texts, and startGaps advances over those
            // residues plus any gaps before each. Interval 5..8 with current "AC-G" and original
            // "ACT": prefix 2, startGaps reaches 3 after the gap, so the edit becomes 8..8 with
            // original "T".
            int prefixLength = commonPrefix(unspaced, from);
            if(prefixLength > 0) {
                from = from.subSequence(prefixLength, from.length());
                unspaced = unspaced.subSequence(prefixLength, unspaced.length());
                while (prefixLength > 0) {
                    while (startGaps < currentDeleted.length() && currentDeleted.charAt(startGaps) == '-') {
                        ++startGaps;
                    }
                    --prefixLength;
                    ++startGaps;
                }
            }

            // Gaps left at the start of the edit are skipped too.
            while (startGaps < currentDeleted.length() && currentDeleted.charAt(startGaps) == '-') {
                ++startGaps;
            }
            CharSequence endCurrent = currentDeleted.subSequence(startGaps, currentDeleted.length());

            // Shared trailing residues are cut from the original only, and endGaps becomes more
            // negative for each residue and every gap before it, counted from the end.
            int suffixLength = commonSuffix(unspaced, from);

            if(suffixLength > 0) {
                from = from.subSequence(0, from.length() - suffixLength);
                while (suffixLength > 0) {
                    while (endCurrent.length() - 1 + endGaps >= 0 && endCurrent.charAt(endCurrent.length() - 1 + endGaps) == '-') {
                        --endGaps;
                    }
                    --suffixLength;
                    --endGaps;
                }
            }

            // Trailing gaps are skipped as well.
            while (endCurrent.length() - 1 + endGaps >= 0 && endCurrent.charAt(endCurrent.length() - 1 + endGaps) == '-') {
                --endGaps;
            }

            // Any shift of either end gives a new, narrower edit carrying the trimmed original
            // text.
            if (startGaps != 0 || endGaps != 0) {
                a = createEdit(i.getMinimumIndex() + startGaps, i.getMaximumIndex() + endGaps, from.toString());
                removedAnnotation = true;
            }
            newDeletions.add(a);
        }
        // The replacements go only into the row's document list through addAnnotation;
        // editingHistoryByRow picks them up again when fireChanges rebuilds it through
        // resetCountsAndLayouts.
        if(removedAnnotation) {
            for(EditableAnnotation w : edits) {
                unregister(w);
                viewer.editHistory.recordDeletion(w);
                w.detach();
            }
            for(SequenceAnnotation a : newDeletions) {
                addAnnotation(tempRow, a, false);
            }
        }
        return removedAnnotation;
    }

    /**
     * Case-insensitive length of the shared prefix.
     */
    private int commonPrefix(CharSequence seq1, CharSequence seq2) {
        return CharSequenceUtilities.commonPrefixLength(
                CharSequenceUtilities.asLowerCase(seq1), CharSequenceUtilities.asLowerCase(seq2));
    }

    /**
     * Suffix length found as the prefix length of both texts reversed.
     */
    private int commonSuffix(CharSequence seq1, CharSequence seq2) {
        return commonPrefix(CharSequenceUtilities.reverse(seq1), CharSequenceUtilities.reverse(seq2));
    }

    /**
     * Builds an undirected single-interval edit named after the upper-cased original text, which
     * it also stores as the "Original Bases" qualifier.
     */
    private static SequenceAnnotation createEdit(int i, int j, String deleted2) {
        deleted2 = deleted2.toUpperCase();
        String label = "Editing History Deletion";
        // i equal to j + 1 marks a between-bases deletion; otherwise a non-empty original text
        // means a replacement and an empty one an insertion.
        if(i != j + 1) {
            label = deleted2.length() > 0 ? "Editing History Replacement" : "Editing History Insertion";
        }

        SequenceAnnotation a = new SequenceAnnotation(deleted2, label);

        a.addInterval(new SequenceAnnotationInterval(
                i,
                j,
                SequenceAnnotationInterval.Direction.none));
        a.addQualifier("Original Bases", deleted2.toUpperCase());
        return a;
    }

    /**
     * Updates annotations and editing history after residues have been deleted from a range of rows.
     */
    public void deleteResidues(int startZone, int endZone,
                               int indexFrom,
                               int indexTo,
                               SequenceCharSequence[] from) {
        // Rows startZone to endZone are inclusive, with from indexed relative to startZone, and
        // indexFrom and indexTo 0-based and inclusive. Each row detaches wrappers the deletion
        // destroys, merges overlapping edits and the deleted residues into one new edit, tidies
        // the row, and fireChanges runs once if anything changed.
        boolean changed = false;
        for (int tempRow = startZone; tempRow <= endZone; tempRow++) {

            SequenceCharSequence deletedResidues = from[tempRow - startZone];

            // Rows where nothing was deleted are left untouched.
            if(deletedResidues.length() == 0) {
                continue;
            }

            int indexTo2 = indexFrom + deletedResidues.length() - 1;
            // A row's deleted residues must not run past indexTo; otherwise the call fails.
            if (indexTo2 > indexTo) {
                throw new IllegalArgumentException("Deleted characters " +
                        indexFrom + " -> " + indexTo + " inclusive" +
                        " but deletedResidues has length " + deletedResidues.length() +
                        "which means allSequenceTo should have been at least " + indexTo2);
            }
            boolean isSpace = deletedResidues.isAllGaps();
            List<EditableAnnotation> deletions = new ArrayList<EditableAnnotation>();
            for ( EditableAnnotation w : getAnnotationsOfRow(tempRow, false) ) {
                if (w.isDetached()) {
                    continue;
                }

                // the last condition covers an edit sitting between two bases at either end of the deleted range
                boolean removeRange = true;
                if (w.isEditingHistory()) {
                    int iMin = w.getMinStart() - 1;
                    int iMax = w.getMaxEnd() - 1;
                    // In 0-based terms, an edit is collected for merging when it overlaps the
                    // deleted range, or when it sits between bases exactly at either end of it.
                    if (iMin <= indexTo2 && iMax >= indexFrom || iMin - 1 == iMax && (iMin == indexFrom || iMax == indexTo2)) {
                        deletions.add(w);
                        removeRange = false;
                    }
                }
                // Other wrappers are cut by removeRange with 1-based bounds; when it returns true
                // the wrapper is recorded as deleted and detached.
                if (removeRange && w.removeRange(indexFrom + 1, indexTo2 + 1, isSpace)) {
                    viewer.editTracker.markRowEdited(tempRow);
                    if(w.isEditingHistory()) {
                        throw new IllegalStateException("this should not happen");
                    }
                    assert !w.isEditingHistory();
                    changed = true;
                    unregister(w);
                    viewer.editHistory.recordDeletion(w);
                    w.detach();
                }
            }
            if(isEditingEnabled()) {
                int startIndex = indexFrom;
                int endIndex = indexTo2;

                // Gaps at either end of the deleted text are skipped: deleting "-AC-" at 4..7
                // leaves startIndex 5 and endIndex 6.
                while (startIndex <= indexTo2 &&
                        deletedResidues.charAt(startIndex - indexFrom) == '-') {
                    startIndex++;
                }
                while (endIndex >= indexFrom &&
                        deletedResidues.charAt(endIndex - indexFrom) == '-') {
                    endIndex--;
                }

                // With no collected edits the new edit has mostLeft one past mostRight, a
                // between-bases deletion at the cut point.
                int mostLeft = indexFrom + 1, mostRight = mostLeft - 1;
                Collections.sort(deletions, EditableAnnotation.POSITION_ORDER);
                if (deletions.size() > 0) {
                    for(EditableAnnotation w : deletions) {
                        removeEditingHistory(w);
                    }
                    mostLeft = Math.min(deletions.get(0).getMinStart(), mostLeft);
                    // Positions after the cut move left by the deleted length, so the last
                    // collected edit's end is shifted by that much.
                    mostRight = Math.max(deletions.get(deletions.size() - 1).getMaxEnd() - deletedResidues.length(), mostRight);
                }
                StringBuilder toInsert = new StringBuilder();
                Iterator<EditableAnnotation> iterator = deletions.iterator();
                EditableAnnotation current = iterator.hasNext() ? iterator.next() : null;
                int i = startIndex;
                // Walks the 0-based range, adding gap-free deleted residues up to each collected
                // edit, then that edit's original bases, and jumps past its end. Deleting "AC" at
                // 4..5 with no edits gives "AC" and createEdit(5, 4, "AC"): a deletion between 4
                // and 5.
                while (i <= endIndex || current != null) {
                    int stopAt = current != null ? current.getMinStart() - 1 : endIndex + 1;
                    if (stopAt > i) {
                        String uniqueDeleted = SequenceUtilities.removeGaps(
                                deletedResidues.subSequence(i - indexFrom, stopAt - indexFrom)).toString();
                        toInsert.append(uniqueDeleted);
                        i = stopAt;
                    } else {
                        toInsert.append(current.getQualifierValue("Original Bases"));
                        i = current.getMaxEnd() - 1;
                        current = iterator.hasNext() ? iterator.next() : null;
                    }
                    i++;
                }
                // Merged edits are detached here, having already left the editing-history list.
                if (deletions.size() > 0) {
                    for(EditableAnnotation w : deletions) {
                        unregister(w);
                        viewer.editHistory.recordDeletion(w);
                        w.detach();
                        changed = true;
                    }
                }

                // An edit is recorded when there is deleted text or the span is non-empty.
                if (toInsert.length() > 0 || mostLeft <= mostRight) {

                    SequenceAnnotation translated = createEdit(mostLeft, mostRight, toInsert.toString());
                    addEditingHistory(tempRow, translated);
                    changed = true;
                }
                if(cleanupRow(tempRow)) {
                    changed = true;
                }
            }
        }
        if(changed) {
            fireChanges();
        }
    }

    /**
     * Removes detached annotations from each row and renumbers the remaining ones.
     */
    private void compactRows() {
        // Only document lists are compacted; a row with detached wrappers gets a new list of the
        // attached ones with frames numbered from 0 and edit-history entries moved to match, and
        // its concatenated view and cached frames are rebuilt.
        for (int tempRow = 0; tempRow < annotationsPerSequence.size(); tempRow++) {
            List<EditableAnnotation> l = annotationsPerSequence.get(tempRow);
            int nullCount = 0;
            for ( EditableAnnotation e : l ) {
                if(e.isDetached()) {
                    ++nullCount;
                }
            }
            if (nullCount > 0) {
                l = new ArrayList<EditableAnnotation>(l.size() - nullCount);
                for (int i = 0; i < annotationsPerSequence.get(tempRow).size(); i++) {
                    EditableAnnotation w = annotationsPerSequence.get(tempRow).get(i);
                    if (w.isDetached()) {
                        // A detached wrapper's edit-history entry is removed by its old slot
                        // index.
                        viewer.editHistory.removeEdit(tempRow, i);
                    }
                    else {
                        viewer.editHistory.updateEditIndex(tempRow, w.getFrame(), l.size());
                        w.setFrame(l.size());
                        l.add(w);
                    }
                }
                annotationsPerSequence.set(tempRow, l);
                annotationLists.set(tempRow, new ConcatenatedList<EditableAnnotation>(l, annotationsByCache.get(tempRow)));
                reindexRow(tempRow);
            }
        }

    }

    /**
     * Cached frames start right after the document wrappers: with 7 document wrappers they run 7,
     * 8 and so on.
     */
    private void reindexRow(int tempRow) {
        List<EditableAnnotation> cache = annotationsByCache.get(tempRow);
        int frameBase = annotationsPerSequence.get(tempRow).size();
        for (int i = 0; i < cache.size(); i++) {
            EditableAnnotation w = cache.get(i);
            w.setFrame(frameBase + i);
        }
    }

    /**
     * Deferred work: repopulate the annotation options, lay out the annotations again and update
     * the viewer layout.
     */
    private DeferredTask refreshTask = new DeferredTask() {
        @Override
        protected void execute() {
            viewer.statusBar.controls.repopulateAnnotationOptions();
            refreshLayout();
            viewer.updateLayout(false);
        }
    };

    /**
     * Compaction runs first so frames and per-row lists are consistent before counting; the row
     * updater runs only when trimmed widths changed; the painter refreshes at once while the
     * heavier relayout is scheduled.
     */
    public void fireChanges() {
        compactRows();
        boolean geometryOnly = resetCountsAndLayouts();
        if (!geometryOnly) {
            viewer.rowUpdater.update();
        }
        viewer.painter.refresh();

        refreshTask.schedule();
    }

    /**
     * Flushes the deferred refresh task.
     */
    public void startRefreshTimer() {
        refreshTask.flush();
    }

    /**
     * Replaces one existing annotation in place, without renumbering the other annotations of the row.
     */
    public void replaceAnnotation(int mainSequenceIndex, int annotationIndex, SequenceAnnotation a) {
        // annotationIndex indexes the document list; the new wrapper takes that slot with gaps
        // trimmed and is registered as user-added, which forces its type shown.
        List<EditableAnnotation> list = getAnnotationsOfRow(mainSequenceIndex, false);
        unregister(list.get(annotationIndex));
        EditableAnnotation newAnnotation = createEditable(a, annotationIndex, mainSequenceIndex, null);
        newAnnotation.trimGaps(viewer.sequences.getSequenceChars(mainSequenceIndex));
        list.set(annotationIndex, newAnnotation);
        register(newAnnotation, true);
        refreshRow(mainSequenceIndex);
        fireChanges();
    }

    /**
     * Clears the viewer's current edit when it is on a wrapper that has a label.
     */
    private void ensureEditingHistoryRecorded() {
        EditableAnnotation oldEdit = viewer.editHistory.getEditingAnnotation();
        if(oldEdit != null && oldEdit.getLabel() != null) {
            viewer.editHistory.clearEditing();
        }
    }

    /**
     * Adds an annotation and updates the display.
     */
    public EditableAnnotation addAnnotation(final int docIndex, final SequenceAnnotation a, boolean fromUser) {
        // The new wrapper goes at the end of the document list, so its index counts detached
        // wrappers not yet compacted. A user-added annotation switches annotations on and saves
        // that setting. This does not call fireChanges.
        ensureEditingHistoryRecorded();
        List<EditableAnnotation> list = getAnnotationsOfRow(docIndex, false);
        EditableAnnotation e = createEditable(a, list.size(), docIndex, null);
        e.trimGaps(viewer.sequences.getSequenceChars(docIndex));
        list.add(e);
        if (fromUser && !viewer.settings.showAnnotations) {
            viewer.settings.showAnnotations = true;
            viewer.settings.savePreferences();
        }
        register(e, fromUser);
        // The document list grew, so cached frames move up by one.
        reindexRow(docIndex);
        refreshRow(docIndex);
        return e;
    }

    /**
     * Only asks the options panel to invalidate this one row.
     */
    public void refreshRow(int docIndex) {
        viewer.annotationOptions.invalidateRows(docIndex, docIndex);
    }

    /**
     * The wrapper stays in its list, detached, until fireChanges compacts the row.
     */
    public void removeAnnotation(EditableAnnotation w) {
        ensureEditingHistoryRecorded();
        unregister(w);
        viewer.editHistory.recordDeletion(w);
        w.detach();
        refreshRow(w.getPosition());
        fireChanges();
    }

    /**
     * Detaches every document wrapper whose "annotation group" qualifier equals group, in the row
     * given or in all rows for -2, and returns the rows changed.
     */
    public List<Integer> findIndicesByGroup(final String group, int rowIndex) {
        return findIndices(new AnnotationFilter() {
            public boolean accept(EditableAnnotation w) {
                return group.equals(w.getQualifierValue("annotation group"));
            }
        }, rowIndex);
    }

    /**
     * Detaches document wrappers of exactly this type, matching name too unless name is null.
     */
    public List<Integer> findIndicesByType(final String type, final String name, int rowIndex) {
        return findIndices(new AnnotationFilter() {
            public boolean accept(EditableAnnotation w) {
                return type.equals(w.getType()) && (name == null || name.equals(w.getName()));
            }
        }, rowIndex);
    }


    /**
     * rowIndex -2 means every row, any other value only that row. Matching wrappers are
     * unregistered and detached, rows with at least one detached are returned in ascending order,
     * and fireChanges runs even when nothing matched.
     */
    private List<Integer> findIndices(AnnotationFilter f, int rowIndex) {
        List<Integer> toReturn = new LinkedList<Integer>();
        int tempRow = 0;
        ensureEditingHistoryRecorded();
        for (List<EditableAnnotation> annotationWrappers : annotationsPerSequence) {
            if (rowIndex != -2 && tempRow != rowIndex) {
                tempRow++;
                continue;
            }
            boolean changed = false;
            for ( EditableAnnotation w : annotationWrappers ) {
                if (w.isDetached()) {
                    continue;
                }
                if (f.accept(w)) {
                    unregister(w);
                    w.detach();
                    changed = true;
                }
            }
            if(changed) {
                toReturn.add(tempRow);
            }
            tempRow++;
        }

        for(Integer row : toReturn) {
            refreshRow(row);
        }
        fireChanges();
        return toReturn;
    }

    private interface AnnotationFilter {
        boolean accept(EditableAnnotation w);
    }


    /**
     * True only when the last resetCountsAndLayouts found an extracted region in some row.
     */
    public boolean hasVisibleRows() {
        return visibleAnnotationCount > 0;
    }


    /**
     * A negative row has none; otherwise tests the row's extracted-region list.
     */
    public boolean hasEditingHistory(int row) {
        if(row < 0) {
            return false;
        }
        return editingHistoryLists.get(row).size() > 0;
    }

    /**
     * Negative rows return intervalTo unchanged. Otherwise the first attached extracted region
     * covering 1-based position intervalStart + 1 converts intervalTo relative to its aligned
     * start through translateIndex.
     */
    public int getAdjustedResidueX(int displayIndex, int intervalStart, int intervalTo) {
       if(displayIndex < 0) {
           return intervalTo;
       }
        List<EditableAnnotation> list = editingHistoryLists.get(displayIndex);
        for(EditableAnnotation w : list) {
            if(w.isDetached()) {
                continue;
            }
             boolean covered = w.containsPosition(intervalStart + 1);
            if(covered) {
                int intervalStart2 = w.getIntervals().get(0).getFrom() - 1;
                assert intervalStart2 >= 0;
                if(intervalStart2 < 0) {
                    intervalStart2 = 0;
                }
                assert intervalStart2 <= intervalStart : "annotationStart="+intervalStart2+" residueIndex="+intervalStart;
                int alignedToStart =  viewer.sequences.findResidueIndex(displayIndex, intervalStart2, null);
                assert alignedToStart >= 0;
                return w.translateIndex(intervalTo - alignedToStart);
            }
        }
        // Positions before the start or past the end use an annotation touching that end of the sequence.
        for(EditableAnnotation w : list)  {
            if(w.isDetached()) {
                continue;
            }

            if(w.getIntervals().size() != 1) {
                continue;
            }
            SequenceAnnotationInterval i = w.getIntervals().get(0);
            boolean atBoundary = false;
            int max = viewer.sequences.getSequenceLength(displayIndex);
            if(intervalStart < 0 && i.getMinimumIndex() == 1) {
                atBoundary = true;
            }
            else if(intervalStart >= max && i.getMaximumIndex() == max) {
                atBoundary = true;
            }
            if(atBoundary) {
                int intervalStart2 = w.getIntervals().get(0).getFrom() - 1;
                assert intervalStart2 >= 0;
                return w.translateIndex(intervalTo - viewer.sequences.findResidueIndex(displayIndex, intervalStart2, null));
            }
        }
        // No region applies, so intervalTo is returned unchanged.
        return intervalTo;

    }

    /**
     * Row -1 is never in a gap. Row length 100 with leading width 10 and trailing width 11 gives
     * true for x below 10 or x at 89 or more.
     */
    public boolean isInLeadingOrTrailingGap(int displayIndex, int x) {
        if (displayIndex == -1) {
            return false;
        }
        if(x < trimmedLeadingWidths[displayIndex]) {
            return true;
        }
        if(x >= viewer.sequences.getSequenceLength(displayIndex) - trimmedTrailingWidths[displayIndex]) {
            return true;
        }
        return false;
    }
    /**
     * Same widths as above, but the leading side tests x and the trailing side tests
     * sequencePosition.
     */
    public boolean isInGap(int displayIndex, int sequencePosition, int x) {
        if(displayIndex == -1) {
            return false;
        }
        if(x < trimmedLeadingWidths[displayIndex]) {
            return true;
        }
        if(sequencePosition >= viewer.sequences.getSequenceLength(displayIndex) - trimmedTrailingWidths[displayIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the width trimmed from the start of this sequence.
     */
    public int getLeadingWidth(int viewIndex) {
        // Row -1 has no trimmed width.
        if(viewIndex == -1) {
            return 0;
        }
        return trimmedLeadingWidths[viewIndex];
    }

    /**
     * Returns the width trimmed from the end of this sequence.
     */
    public int getTrailingWidth(int viewIndex) {
        // Row -1 has no trimmed width.
        if(viewIndex == -1) {
            return 0;
        }
        return trimmedTrailingWidths[viewIndex];
    }


    /**
     * leading selects the overhang arrays for intervals not directed left, otherwise those for
     * left-directed ones; both sides test sequencePosition against the row's length.
     */
    public boolean isGapAt(int displayIndex, int sequencePosition, boolean leading) {
        int[] left = leading ?  overhangLeftWidths : overhangRightWidths;
        int[] right = leading  ? overhangLeftTrailing : overhangRightTrailing;
        if(displayIndex == -1) {
            return false;
        }
        if(sequencePosition < left[displayIndex]) {
            return true;
        }
        if(sequencePosition >= viewer.sequences.getSequenceLength(displayIndex) - right[displayIndex]) {
            return true;
        }
        return false;
    }

    /**
     * As isGapAt, except the leading side tests x instead of sequencePosition.
     */
    public boolean isGapAtSide(int displayIndex, int sequencePosition, int x, boolean leading) {
        int[] left = leading ?  overhangLeftWidths : overhangRightWidths;
        int[] right = leading  ? overhangLeftTrailing : overhangRightTrailing;
        if(displayIndex == -1) {
            return false;
        }
        if(x < left[displayIndex]) {
            return true;
        }
        if(sequencePosition >= viewer.sequences.getSequenceLength(displayIndex) - right[displayIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing.
     */
    public void notifyLayout(int docIndex, int leadingWidth, int trailingWidth) {
        // Nothing to do.
    }

    /**
     * Pair of counts summed over types and groups; the options panel shows them as text.
     */
    public static class AnnotationCounts {
        public int visibleCount;
        public int totalCount;

        /**
         * Empty when both are 0; otherwise the first count with grouping separators of the default
         * locale, followed by " of" and the second when they differ: 1200 and 1500 give "1,200 of
         * 1,500".
         */
        @Override
        public String toString() {
            if(totalCount == 0 && visibleCount == 0) {
                return "";
            }
            String str = String.format("%,d", totalCount);
            if(totalCount != visibleCount) {
                str += String.format(" of %,d", visibleCount);
            }

            return str;
        }

        /**
         * Same text in brackets, or empty when there is nothing to show.
         */
        public String toBracketedString() {
            String count = toString();
            if(count.length() == 0) {
                return "";
            }
            return "("+count+")";
        }

        public void add(AnnotationCounts other) {
            visibleCount += other.visibleCount;
            totalCount += other.totalCount;
        }
    }

    /**
     * visibleCount starts from the type's total and drops counts of hidden labels; totalCount adds
     * shown labels plus unlabelled ones. A count of 10 with shown label 4, hidden label 3 and 3
     * unlabelled gives 7 and 7. Asking about an unknown type creates its record.
     */
    public AnnotationCounts getTypeCounts(String type) {
        AnnotationLayoutManager.AnnotationCounts counts = new AnnotationCounts();

        AnnotationTypeInfo info = viewer.annotationLayout.getAnnotationType(type);
        if(info != null) {
            counts.visibleCount += info.count;

            for(Map.Entry<String, Integer> e : info.qualifierCounts.entrySet()) {
                String qualifierName = e.getKey();
                if(viewer.annotationOptions.isTypeShown(qualifierName)) {
                    counts.totalCount += e.getValue();
                }
                else {
                    counts.visibleCount -= e.getValue();
                }
            }
            counts.totalCount += info.unqualifiedCount;
        }
        return counts;
    }

    /**
     * Sums the counts of each type listed in the group.
     */
    public AnnotationCounts getGroupCounts(SequenceAnnotationGroup group) {
        AnnotationCounts c = new AnnotationCounts();
        for(String type : group.getAnnotationTypes()) {
            c.add(getTypeCounts(type));
        }
        return c;
    }

    /**
     * Works on a copy of typesPresent, so the caller's set is not changed. Hidden groups keep
     * visibleCount but have totalCount zeroed; types outside every group are counted singly, with
     * totalCount zeroed when the type is not visible.
     */
    public AnnotationCounts countGroups(List<SequenceAnnotationGroup> groups, Set<String> typesPresent) {
        AnnotationCounts c = new AnnotationCounts();
        typesPresent = new HashSet<String>(typesPresent);
        for(SequenceAnnotationGroup group : groups) {
            AnnotationCounts counts = viewer.annotationLayout.getGroupCounts(group);
            if(!viewer.annotationLayout.isGroupVisible(group)) {
                counts.totalCount = 0;
            }
            c.add(counts);

            for(String type : group.getAnnotationTypes()) {
                typesPresent.remove(type);
            }
        }
        for(String type : typesPresent) {
            AnnotationCounts counts = viewer.annotationLayout.getTypeCounts(type);
            if(!isTypeVisible(type, null)) {
                counts.totalCount = 0;
            }
            c.add(counts);
        }

        return c;
    }

    /**
     * The wrapper is given the type record for the annotation's type, created if needed.
     */
    public EditableAnnotation createEditable(SequenceAnnotation ann, int index, int documentIndex, String labelHint) {
        return new EditableAnnotation(ann, index, documentIndex, labelHint, getAnnotationType(ann.getType()));
    }

    public boolean hasExcludedRegions() {
        return hasExcludedRegion;
    }

    /**
     * An active edit range wins; then the row's coding-annotation index decides, with no index or
     * a null entry meaning unmarked.
     */
    public boolean isMarked(int displayIndex, int sequencePosition, int x) {
        if(viewer.editHistory.isEditingRange(displayIndex, sequencePosition, x)) {
            return true;
        }
        if(displayIndex < 0) {
            return false;
        }
        if(annotationIntervalsByRow == null) {

            return false;
        }
        AnnotationIndex ai = annotationIntervalsByRow.get(displayIndex);
        if(ai != null) {
            return ai.overlaps(sequencePosition, x);
        }
        return false;
    }

    /**
     * While editing, the current edit is returned if it lies in this row and covers 1-based
     * position sequencePosition + 1; otherwise the editor is asked for an edit at this row.
     * Failing that, the row's coding-annotation index is searched.
     */
    public EditableAnnotation findAnnotationAt(int displayIndex, int sequencePosition) {
        if(viewer.editHistory.isEditing()) {
            EditableAnnotation current = viewer.editHistory.getEditingAnnotation();
            if(current == null || current.getPosition() != displayIndex ||  !current.containsPosition(sequencePosition + 1, viewer.sequences.getDisplayLength(displayIndex))) {
                current = viewer.editHistory.getEditingAt(displayIndex);
            }
            if(current != null && current.containsPosition(sequencePosition + 1, viewer.sequences.getDisplayLength(displayIndex))) {
                return current;
            }
        }
        if(displayIndex < 0) {
            return null;
        }
        if(annotationIntervalsByRow == null) {
            return null;
        }
        AnnotationIndex ai = annotationIntervalsByRow.get(displayIndex);
        if(ai != null) {
            return ai.getAnnotationAt(sequencePosition);
        }
        return null;
    }
}
