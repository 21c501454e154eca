/*
 * Keeps the annotation model for every sequence of an alignment view. It holds primary lists per
 * sequence, secondary lists tagged with a group, a global row at index -1, and caches built from
 * them: displayed lists, residue indexes, colour layers, trim and overhang extents, and render
 * layouts. Loading goes through setAnnotations, while applyInsertion, applySubstitution and
 * applyDeletion keep editing-history records merged and minimal through cleanupAnnotations.
 * Removal disposes a record but leaves it in its list until refreshAnnotations compacts the lists,
 * renumbers records (primaries first, then secondaries) and schedules updateTask, which rebuilds
 * the caches and refreshes the viewer. AnnotationTypeState holds per-type colour, visibility and
 * counts, kept in step by addToCount and removeFromCount.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.PlatformFlags;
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
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DispatchThreadTask;
import unnamed.RenderUtils;

/**
 * Maintains model for annotations over a whole alignment
 */

@SuppressWarnings({"SuspiciousToArrayCall", "unchecked"})
public final class AnnotationManager {

    // Single switch read through isEditingAllowed; when false, the edit handlers create no
    // editing-history records and cleanupAnnotations returns at once.
    private static final boolean EDITING_ALLOWED = true;
    public static boolean isEditingAllowed() {
        return EDITING_ALLOWED;
    }

    // Source of sequence data, selection, controls and viewport read throughout; updateTask does
    // nothing once it reports being disposed.
    private SequenceViewerController viewer;
    // Secondary (grouped) annotations of the global row; getSecondaryList returns this list for
    // index -1 instead of using secondaryAnnotations.
    private List<AnnotationRecord2> secondaryGlobalAnnotations= new ArrayList<AnnotationRecord2>();
    // Primary annotations of the global row, rebuilt by setAnnotations from its second argument
    // with each record's position set to its place in that list.
    private List<AnnotationRecord2> primaryGlobalAnnotations = new ArrayList<AnnotationRecord2>();
    /**
     * When a sequence is added first, we don't know whether it is a single sequence or part of an alignment
     * If singleSequenceIndex >=0 then we can refer to it without allocating an array
     */
    private int singleSequenceIndex = -2; // -1 is global, >=0 is sequence index, -2 means no sequence
    // Primary list of the only annotated sequence while primaryAnnotations is null;
    // getSequenceList and setAnnotations move it into a new primaryAnnotations array as soon as a
    // second sequence needs a list, and reset singleSequenceIndex to -2.
    private List<AnnotationRecord2> singleSequenceAnnotations = null;
    // Slots stay null until a list is created for that sequence, and reads of a null slot return
    // Collections.emptyList(), which cannot be modified.
    private List<AnnotationRecord2>[] primaryAnnotations; // a lazily resized array of lists by sequence index.
    private List<AnnotationRecord2>[] secondaryAnnotations; // a lazily resized array of lists by sequence index.
    // Filled by updateEditingHistoryAt and addEditingHistory in AnnotationRecord2.ORDERING order,
    // which cleanupAnnotations and applyDeletion rely on when they walk it.
    private List<AnnotationRecord2>[] editingHistoryBySequence; // a lazily resized array of lists by sequence index.
    // Filled by computeTrimming with the non-removed records for which isDisplayed is true;
    // hasAnnotations and getAdjustedPosition read from it.
    private SparseList<List<AnnotationRecord2>> annotationLists; // displayed annotations by sequence index
    // Assigned by updateTranslations and read by isHighlighted and getAnnotationAt.
    private SparseList<AnnotationIndex> residueAnnotationSets; // renderable annotations by sequence index, recycled
    // Rebuilt by updateResidueAnnotations, with entries built only when the current colour scheme
    // asks for annotations by residue position.
    private SparseList<AnnotationList> layerSets;
    // Number of trimmed residues at each end of each sequence, computed by computeTrimming; each
    // array is allocated, sized to the sequence count, only when some sequence first has a
    // non-zero extent, so a null array means zero everywhere.
    private int[] trimLeftExtents;
    private int[] trimRightExtents;
    // Same lazy allocation for extents of single-interval overhang annotations not directed left;
    // the reverse pair below holds those directed left, and isOverhang chooses between the pairs.
    private int[] overhangLeftExtents;
    private int[] overhangRightExtents;
    private int[] reverseOverhangLeftExtents;  // overhangs directed to the left
    private int[] reverseOverhangRightExtents;
    // Set by updateVisibleLayouts when a laid-out body annotation has type "Excluded Region";
    // passed to every secondary layout, while primary layouts always get false.
    private boolean hasExcludedRegion = false;
    // Number of records placed in layouts by the last updateVisibleLayouts, after any truncation.
    private int visibleAnnotationCount = 0;
    // Remembers that updateVisibleLayouts put a warning in the status bar, so a later pass without
    // a warning clears it once.
    private boolean statusShown;
    // Counted in computeTrimming as one per non-removed displayed record across all sequences;
    // hasEditingHistory tests it against zero.
    private int editingHistoryCount = 0;
    // Base cap on annotations laid out per sequence; updateVisibleLayouts multiplies it by the
    // zoom scale, so scale 2.0 allows 1000.
    private int maxDisplayedAnnotations = 500;
    // Set by updateTranslations when at least one sequence received an AnnotationIndex; a change
    // in its value is reported to the display.
    private boolean hasTranslations = false;
    // Fired by setAnnotations after the old caches are cleared and by updateAllAnnotations after
    // they are rebuilt.
    private SimpleListenerManager listeners = new SimpleListenerManager();

    // Preference node shared by all managers, storing persisted visibility per annotation type
    // name; the type-state constructor reads it and setPersistedVisible writes to it.
    private static final Preferences highlightPreferences = Preferences.userNodeForPackage(AnnotationManager.class).node("annotationHighlightResidues");
    // Display settings and occurrence counts for one annotation type name, created by
    // createAnnotationType and kept in annotationTypes. count is the total, and each occurrence is
    // also counted either under its group key in qualifierCounts or in unqualifiedCount, so
    // getCountsForType can subtract groups that are hidden.
    public static class AnnotationTypeState {
        final public String typeName;
        final public String niceName;
        public Color color;
        public Color defaultColor;
        public boolean visible;
        final public boolean defaultVisible;

        public int count;               // total occurrences of this annotation type
        private int unqualifiedCount;   // number of occurrences of this annotation type with no qualifier (group)
        /**
         * Counts keyed by group name; entries stay in the map after dropping to zero and are
         * removed only by resetCounts.
         */
        private final Map<String, Integer> qualifierCounts = new HashMap<String, Integer>();

        private boolean labelsVisible;
        /**
         * Working label flag, initialised from the labels setting and set true by addToCount for
         * interactive additions.
         */
        public boolean showLabels;
        /**
         * Initialised from the preference node, falling back to the default visibility when no
         * value is stored.
         */
        private boolean persistedVisible;
        /**
         * Drives shouldShowLabel, which sends records of this type to the header (primary) layout;
         * showAboveSequenceSetting starts with the constructor value.
         */
        private boolean showAboveSequence;
        public boolean showAboveSequenceSetting;
        private boolean enabled = true;
        private boolean locked = false;

        /**
         * qualifierNames is replaced wholesale by setQualifierNames, while allQualifiers only
         * grows, without duplicates, through addQualifierName.
         */
        private List<String> qualifierNames = new ArrayList<String>();
        private List<String> allQualifiers = new ArrayList<String>();

        public GeneiousAction primaryAction;
        public GeneiousAction secondaryAction;
        
        /**
         * A null qualifier returns the ungrouped count; a group name never seen returns 0.
         */
        public int getQualifierCount(String qualifier) {
            if (qualifier == null) {
                return unqualifiedCount;
            }
            Integer i = qualifierCounts.get(qualifier);
            return i != null ? i : 0;
        }

        /**
         * Adds sgn (1 or -1 from the callers here, or an initial count) to the total and to
         * exactly one bucket, the named group or the ungrouped count, keeping the total equal to
         * the sum of the buckets while only this method and resetCounts change them.
         */
        public void incrementQualifier(String qualifier, int sgn) {
            count += sgn;
            if (qualifier != null) {
                Integer i = qualifierCounts.get(qualifier);
                if (i == null) i = 0;
                i += sgn;
                qualifierCounts.put(qualifier, i);
            } else {
                unqualifiedCount += sgn;
            }
        }

        /**
         * Each default also becomes the current value; only persistedVisible comes from the
         * preference node.
         */
        public AnnotationTypeState(String typeName, String niceName, Color color, boolean visible, boolean labelsVisible, boolean showAboveSequence) {
            this.typeName = typeName;
            this.niceName = niceName;

            this.defaultColor = color;
            this.color = defaultColor;

            this.defaultVisible = visible;
            this.visible = this.defaultVisible;
            this.labelsVisible = labelsVisible;
            this.showLabels = this.labelsVisible;
            this.persistedVisible = AnnotationManager.highlightPreferences.getBoolean(typeName, this.getDefaultVisible());
            this.showAboveSequence = showAboveSequence;
            this.showAboveSequenceSetting = this.showAboveSequence;
            this.allQualifiers.addAll(qualifierNames);
            for (String name : this.qualifierNames) {
                addQualifierName(name);
            }
        }

        private boolean getDefaultVisible() {
             return defaultVisible;
        }

        /**
         * Keeps allQualifiers free of duplicates; the list lookup makes each call linear in its
         * size.
         */
        public void addQualifierName(String qualifierName) {
            if(!allQualifiers.contains(qualifierName))
                allQualifiers.add(qualifierName);
        }

        @Override
        public String toString() {
            return typeName;
        }

        public void setLabelsVisible(boolean labelsAreVisible) {
            this.labelsVisible = labelsAreVisible;
        }

        public boolean getLabelsVisible() {
            return labelsVisible;
        }

        /**
         * Writes the field and the preference node together, so the choice outlasts the session.
         */
        public void setPersistedVisible(boolean persistedVisible) {
            this.persistedVisible = persistedVisible;
            highlightPreferences.putBoolean(typeName, persistedVisible);
        }

        public boolean getPersistedVisible() {
            return persistedVisible;
        }

        public void setColor(Color newColor) {
            this.color = newColor;
        }

        public boolean getShowAboveSequence() {
            return showAboveSequence;
        }

        public void setShowAboveSequence(boolean showAboveSequence) {
            this.showAboveSequence = showAboveSequence;
        }

        /**
         * Copies the names into the own list so later changes to the caller's list are not seen;
         * allQualifiers is left as it is.
         */
        public void setQualifierNames(List<String> qualifierNames){
            this.qualifierNames.clear();
            this.qualifierNames.addAll(qualifierNames);
        }

        public List<String> getAllQualifiers() {
            return allQualifiers;
        }

        public boolean containsQualifierName(String qualifierName) {
            return qualifierNames.contains(qualifierName);
        }

        public List<String> getQualifierNames() {
            return qualifierNames;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getLocked() {
            return this.locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

    }

    /**
     * Reset the preferences that contain which annotation types are visible
     */
    public void resetHighlightPreferences() {
        // A failing backing store is only printed; the in-memory reset below still runs.
        try {
            highlightPreferences.clear();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        // Also clear any persisted settings in the model
        for (AnnotationTypeState state : annotationTypes.values()) {
            state.persistedVisible = state.getDefaultVisible();
        }
    }

    // Tells every primary and secondary record in the inclusive range which sequence it now
    // belongs to, through setResidue; used after the per-sequence structures have been moved or
    // reordered.
    private void refreshRange(int startSequenceIndex, int endSequenceIndex) {
        for(int i = startSequenceIndex; i <= endSequenceIndex; i++){
            for (AnnotationRecord2 r : getSequenceList(i, false)) {
                r.setResidue(i);
            }
            for (AnnotationRecord2 r : getSecondaryList(i, false)) {
                r.setResidue(i);
            }
        }
    }

    public AnnotationManager(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    // Applies the same move to every per-sequence structure so that slot i of each still describes
    // one sequence; leaving one out would pair annotations with the wrong sequence. The
    // single-slot index is moved the same way, then refreshRange updates records in a span
    // covering both the source position and that position shifted by the third argument.
    public void moveResidues(int fromResidueIndex, int toResidueIndex, int toSequenceIndex){
        ArrayUtilities.move(secondaryLayouts, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(primaryLayouts, fromResidueIndex, toResidueIndex, toSequenceIndex);
        annotationLists.move(fromResidueIndex, toResidueIndex, toSequenceIndex);
        if (residueAnnotationSets != null) residueAnnotationSets.move(fromResidueIndex, toResidueIndex, toSequenceIndex);
        layerSets.move(fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(trimLeftExtents, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(trimRightExtents, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(overhangLeftExtents, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(overhangRightExtents, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(reverseOverhangLeftExtents, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(reverseOverhangRightExtents, fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(editingHistoryBySequence,fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(primaryAnnotations,fromResidueIndex, toResidueIndex, toSequenceIndex);
        ArrayUtilities.move(secondaryAnnotations,fromResidueIndex, toResidueIndex, toSequenceIndex);
        singleSequenceIndex = SparseList.adjustIndexForMove(singleSequenceIndex, fromResidueIndex, toResidueIndex, toSequenceIndex);
        refreshRange(Math.min(fromResidueIndex,fromResidueIndex+toSequenceIndex), Math.max(toResidueIndex,toResidueIndex+toSequenceIndex));
    }

    // indices gives the new order for the arrays and caches, and inverse translates the
    // single-slot index; since any sequence may have moved, every record is refreshed afterwards.
    public void reorderResidues(int[] indices, int[] inverse) {
        ArrayUtilities.reorder(secondaryLayouts, indices);
        ArrayUtilities.reorder(primaryLayouts, indices);
        annotationLists.reorder(indices, inverse);
        if (residueAnnotationSets != null) {
            residueAnnotationSets.reorder(indices, inverse);
        }
        layerSets.reorder(indices, inverse);
        GeneralUtilities.reorder(trimLeftExtents, indices);
        GeneralUtilities.reorder(trimRightExtents, indices);
        GeneralUtilities.reorder(overhangLeftExtents, indices);
        GeneralUtilities.reorder(overhangRightExtents, indices);
        GeneralUtilities.reorder(reverseOverhangLeftExtents, indices);
        GeneralUtilities.reorder(reverseOverhangRightExtents, indices);
        ArrayUtilities.reorder(editingHistoryBySequence, indices);
        ArrayUtilities.reorder(primaryAnnotations, indices);
        ArrayUtilities.reorder(secondaryAnnotations, indices);
        singleSequenceIndex = SparseList.mapIndex(singleSequenceIndex, inverse);

        refreshRange(0, viewer.getSequenceCount() - 1);
    }

    // Disposes every annotation on the deleted sequences, then truncates the sparse caches at
    // startSequenceIndex, so all entries from there on go, not just the deleted count. A
    // single-slot sequence at or past that point is forgotten. A full refresh runs only if
    // something was disposed.
    public void deleteResidues(int startSequenceIndex, int countDeleted) {
        boolean hadAny = false;
        for (int i = 0; i < countDeleted; i++) {
            if (removeAnnotationsAt(startSequenceIndex + i)) {
                hadAny = true;
            }
        }

        if (annotationLists != null) {
            annotationLists.setLength(startSequenceIndex);
        }
        if (layerSets != null) {
            layerSets.setLength(startSequenceIndex);
        }
        if (residueAnnotationSets != null) {
            residueAnnotationSets.setLength(startSequenceIndex);
        }
        if (singleSequenceIndex >= startSequenceIndex) {
            singleSequenceIndex = -2;
            singleSequenceAnnotations = null;
        }
        if (hadAny) {
            refreshAllAnnotations();
        }
    }

    /**
     * Remove all annotations at the specified sequence index
     *
     * @return true if any annotations were indeed removed
     */
    public boolean removeAnnotationsAt(int index) {
        // Records stay in the list after disposal until compaction; already removed ones are
        // skipped so nothing is uncounted twice.
        List<AnnotationRecord2> r = getSequenceList(index, false);
        boolean hadAny = false;
        for (AnnotationRecord2 annotation : r) {
            if (annotation.isRemoved()) continue;
            removeAnnotation(annotation);
            hadAny = true;
        }
        return hadAny;
    }

    /**
     * Adds a listener that is fired when annotations are reset or updated
     * @param simpleListener SimpleListener that is fired whenever an update occurs
     */
    public void addListener(SimpleListener simpleListener) {
        listeners.add(simpleListener);
    }

    // Rescales existing layouts to the viewport size without rebuilding them. Global layouts are
    // touched only when the viewer's start offset is -1. Returns early when no per-sequence layout
    // array exists.
    public void updateLayouts(double scale, boolean force) {
        Logs.start();
        int w = viewer.viewportModel.getWidth();
        int h = viewer.viewportModel.getHeight();
        int count = viewer.getSequenceCount();

        if (viewer.getStartOffset() == -1) {
            if (globalPrimaryLayout != null) globalPrimaryLayout.update(scale, w, h);
            if (globalSecondaryLayout != null) globalSecondaryLayout.update(scale, w, h);
        }

        if (primaryLayouts == null && secondaryLayouts == null) {
            return;
        }

        // With force only sequence 0 and the contig sequence are updated: contig index 3 updates 0
        // and 3, contig index 0 updates 0 and 1, a negative index updates only 0.
        if (force) {
            // only parts we know about
            updateLayout(0, scale, w, h);
            int consensus = viewer.contigReference.getContigIndex();
            if (consensus > 0) {
                updateLayout(consensus, scale, w, h);
            } else if (consensus == 0) {
                updateLayout(1, scale, w, h);
            }
        } else {
            for (int i = 0; i < count; i++) {
                updateLayout(i, scale, w, h);
            }
        }
    }

    // Either layout array may be null or have null slots for sequences without visible
    // annotations.
    private void updateLayout(int sequenceIndex, double scale, int w, int h) {
        if (primaryLayouts != null && primaryLayouts[sequenceIndex] != null) {
            primaryLayouts[sequenceIndex].update(scale, w, h);
        }
        if (secondaryLayouts != null && secondaryLayouts[sequenceIndex] != null) {
            secondaryLayouts[sequenceIndex].update(scale, w, h);
        }
    }

    public AnnotationList getLayerSet(int sequenceIndex) {
        return layerSets.get(sequenceIndex);
    }

    // Type states by type name; getAnnotationType adds a state for any name it does not find.
    private Map<String, AnnotationTypeState> annotationTypes = new HashMap<String, AnnotationTypeState>();

    public Collection<AnnotationTypeState> getAnnotationTypes() {
        return this.annotationTypes.values();
    }

    // Creating on a miss with count 0 spares callers a null check; the new state is registered, so
    // the map grows with every distinct type name asked for.
    public AnnotationTypeState getAnnotationType(String typeName){
        AnnotationTypeState state = this.annotationTypes.get(typeName);
        if(state == null)
            return createAnnotationType(typeName, false, 0, null);
        else
            return state;
    }

    // True when there are no secondary lists and either no primary array exists, so primary
    // annotations live at most in the single slot, or the single-slot index equals the contig
    // index.
    public boolean isEmptyLayout() {
        if (secondaryAnnotations == null) {
            if (primaryAnnotations == null) {
                return true;
            }
            if (singleSequenceIndex > -2 && singleSequenceIndex == viewer.contigReference.getContigIndex()) {
                return true;
            }
        }
        return false;
    }

    // True only when a type whose name passes RenderUtils.isCustomRegionName has a positive count;
    // updateVisibleLayouts drops all layouts when this is false.
    public boolean hasVisibleAnnotationTypes() {
        for (AnnotationTypeState type : this.getAnnotationTypes()) {
            if (RenderUtils.isCustomRegionName(type.typeName) && type.count > 0) {
                return true;
            }
        }
        return false;
    }

    public Color getColor(String type) {
        return getAnnotationType(type).color;
    }

    public boolean isAnnotationVisible(AnnotationRecord2 r) {
        return isVisibleForQualifier(r.getType(), r.getGroup());
    }

    // A record is hidden when its group is not a visible type in the annotation model; otherwise
    // the type state's visible flag decides, which is also the only test for ungrouped records.
    public boolean isVisibleForQualifier(String type, String group) {
        AnnotationTypeState ts = getAnnotationType(type);
        if (group != null && ! viewer.annotationModel.isVisibleType(group)) {
            return false;
        }
        return ts.visible;
    }

    // View of two lists back to back, letting primary then secondary records share one index range
    // without copying; it reads the live lists, so later changes show through, and being an
    // AbstractList without set or add it cannot be modified.
    private static class ConcatenatedList<T> extends AbstractList<T> {
        private List<T> first;
        private List<T> second;

        private ConcatenatedList(List<T> first, List<T> second) {
            this.first = first;
            this.second = second;
        }

        /**
         * With a first list of size 3 and a second of size 2, index 4 maps to second.get(1) and
         * index 5 throws.
         */
        public T get(int index) {
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index=" + index + " out of bounds 0->" + first.size() + "+" + second.size());
            }
            if (index < first.size()) {
                return first.get(index);
            } else {
                return second.get(index - first.size());
            }
        }

        public int size() {
            return first.size() + second.size();
        }
    }

    // When secondaries are excluded or empty the primary list itself is returned, possibly an
    // empty list that cannot be modified, so callers writing through it change the model directly.
    public List<AnnotationRecord2> getAnnotations(int index, boolean includeSecondary) {
        List<AnnotationRecord2> primary = getSequenceList(index, false);
        if (includeSecondary) {
            List<AnnotationRecord2> secondary = getSecondaryList(index, false);
            if (!secondary.isEmpty()) {
                return new ConcatenatedList<AnnotationRecord2>(primary, secondary);
            }
        }
        return primary;
    }

    // Counts include records disposed but not yet compacted, matching the index range used by
    // getAnnotation.
    public int countAnnotations(int index, boolean includeSecondary) {
        int result = getSequenceList(index, false).size();
        if (includeSecondary) {
            result += getSecondaryList(index, false).size();
        }
        return result;
    }

    public int countSecondaryAnnotations(int index) {
        return getSecondaryList(index, false).size();
    }

    /**
     * return all annotations, concatenated if necessary.
     * @param index -1 for global, 0 onwards for document
     */
    public List<SequenceAnnotation> getSequenceAnnotations2(int index, boolean includeSecondary) {
        // Disposed records are skipped, so the result can be shorter than countAnnotations for the
        // same index.
        List<AnnotationRecord2> annotations = getAnnotations(index, includeSecondary);
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (AnnotationRecord2 r : annotations) {
            if (r.isRemoved()) continue;
            result.add(new SequenceAnnotation(r.getAnnotation()));
        }
        return result;
    }

    // Numbering puts primaries first: with 3 primaries, number 4 maps to secondary index 1,
    // matching reindexAnnotations, which numbers secondaries from the primary count.
    public AnnotationRecord2 getAnnotation(int seqIndex, int number) {
        List<AnnotationRecord2> primary = getSequenceList(seqIndex, false);
        if (number < primary.size()) {
            return primary.get(number);
        } else {
            return getSecondaryList(seqIndex, false).get(number - primary.size());
        }
    }

    // Rebuilds residueAnnotationSets for every sequence, the single slot and the global row;
    // amino-acid views return before anything is touched. The presence flag is recomputed from
    // scratch and the display is told only when it flips.
    public void updateTranslations() {
        if (viewer.isAminoAcid()) {
            return;
        }
        boolean had = hasTranslations;
        hasTranslations = false;
        residueAnnotationSets = SparseList.recycle(residueAnnotationSets, viewer.getSequenceCount(), true);
        if (secondaryAnnotations != null || primaryAnnotations != null) {
            int count = viewer.getSequenceCount();

            for (int sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
                updateTranslationAt(sequenceIndex);
            }
        }
        if (singleSequenceAnnotations != null) {
            updateTranslationAt(singleSequenceIndex);
        }
        if (!primaryGlobalAnnotations.isEmpty()) {
            updateTranslationAt(-1);
        }
        if (hasTranslations != had && viewer.controls != null) {
            viewer.controls.display.translationAnnotationPresenceChanged();
        }
    }

    public boolean hasTranslationChanges() {
        return hasTranslations;
    }


    // Keeps non-removed renderable records that are either not persisted or belong to a group
    // visible in the annotation model; a sequence with none gets no entry, which getAnnotationAt
    // and isHighlighted treat as nothing there.
    private void updateTranslationAt(int sequenceIndex) {
        List<AnnotationRecord2> resultList = null;
        List<AnnotationRecord2> r = getAnnotations(sequenceIndex, true);
        for (int k = 0; k < r.size(); k++) {
            AnnotationRecord2 annotation = r.get(k);
            if ((!annotation.isPersisted() || viewer.annotationModel.isVisibleType(annotation.getGroup()))
                && !annotation.isRemoved() && annotation.isRenderable()) {
                if (resultList == null) {
                    resultList = new ArrayList<AnnotationRecord2>();
                }
                resultList.add(annotation);
                hasTranslations = true;
            }
        }
        if (resultList != null) {
            AnnotationIndex index = new AnnotationIndex(resultList, viewer.sequenceStore.getSequenceLength(sequenceIndex), viewer.hasWrapAround(sequenceIndex));
            residueAnnotationSets.set(sequenceIndex, index);
        }
    }

    private boolean requiresResidueAnnotations() {
        ColorScheme scheme = viewer.colorScheme.getCurrentScheme();
        return scheme != null && scheme.requiresAnnotationsByResiduePosition();
    }

    // layerSets is recycled to the current sequence count every time, so stale layers vanish even
    // when the scheme no longer needs them; entries are built only when the scheme asks for
    // annotations by residue position.
    public void updateResidueAnnotations() {
        layerSets = SparseList.recycle(layerSets, viewer.getSequenceCount(), true);
        if (!requiresResidueAnnotations()) return;

        if (secondaryAnnotations != null || primaryAnnotations != null) {
            int count = viewer.getSequenceCount();

            for (int sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
                updateResidueAt(sequenceIndex);
            }
        }
        if (singleSequenceAnnotations != null) {
            updateResidueAt(singleSequenceIndex);
        }
        if (!primaryGlobalAnnotations.isEmpty()) {
            updateResidueAt(-1);
        }
    }

    private void updateResidueAt(int sequenceIndex) {
        List<AnnotationRecord2> r = getAnnotations(sequenceIndex, true);
        if (!r.isEmpty()) {
            AnnotationList index = new AnnotationList(r, viewer.sequenceStore.getSequenceLength(sequenceIndex), viewer.hasWrapAround(sequenceIndex));
            layerSets.set(sequenceIndex, index);
        }
    }

    // Rebuilds history lists for the inclusive range plus the single slot; updateEditingHistoryAt
    // ignores the global row.
    private void updateEditingHistoryRange(int startSequence, int endSequence) {
        if (primaryAnnotations != null || secondaryAnnotations != null) {
            for (int i = startSequence; i <= endSequence; i++) {
                updateEditingHistoryAt(i);
            }
        }
        if (singleSequenceAnnotations != null) {
            updateEditingHistoryAt(singleSequenceIndex);
        }
    }

    // Clears the slot and collects the non-removed editing-history records from both lists, then
    // sorts them with AnnotationRecord2.ORDERING.
    private void updateEditingHistoryAt(int sequenceIndex) {
        // not for global list - doesn't make sense
        if (sequenceIndex == -1) return;
        List<AnnotationRecord2> r = getAnnotations(sequenceIndex, true);
        if (editingHistoryBySequence != null) {
            editingHistoryBySequence[sequenceIndex] = null;
        }
        for (int k = 0; k < r.size(); k++) {
            AnnotationRecord2 annotation = r.get(k);
            if (annotation.isRemoved()) continue;
            if (annotation.isEditingHistory()) {
                getEditingHistoryList(sequenceIndex, true).add(annotation);
            }
        }
        GeneralUtilities.sort(getEditingHistoryList(sequenceIndex, false), AnnotationRecord2.ORDERING);
    }


    /**
     * Update all annotations, regenerating caches where needed
     *
     * @return true if editing changes were detected
     */
    private boolean updateAllAnnotations() {
        updateTranslations();
        updateResidueAnnotations();
        // Reset here and accumulated again by computeTrimming over every sequence.
        editingHistoryCount = 0;

        boolean editingChanges = false;
        if (primaryAnnotations != null || secondaryAnnotations != null) {
            int count = viewer.getSequenceCount();
            for (int sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
                editingChanges = computeTrimming(editingChanges, sequenceIndex);
            }
        }
        if (singleSequenceAnnotations != null) {
            editingChanges = computeTrimming(editingChanges, singleSequenceIndex);
        }
        // Listeners fire after all caches are rebuilt, so they see consistent state.
        listeners.fire();
        return editingChanges;
    }

    // Rebuilds the displayed list for one sequence and works out how far "trimmed" annotations
    // reach in from each end and how far single-interval "overhang" annotations reach, split by
    // direction. Trimmed intervals touching an end, allowing for leading and trailing gaps, set
    // the extent directly; others are collected and chained on afterwards. Returns editingChanges,
    // or true when the trim extents differ from those stored.
    private boolean computeTrimming(boolean editingChanges, int sequenceIndex) {
        int trimLeftLen = 0;
        int trimRightLen = 0;
        int overhangLeftLen = 0;
        int overhangRightLen = 0;
        int reverseOverhangLeftLen = 0;
        int reverseOverhangRightLen = 0;
        // Clears the displayed list so getResidueList below starts fresh; annotationLists has to
        // exist, which setAnnotations ensures.
        annotationLists.set(sequenceIndex, (List<AnnotationRecord2>) null);
        List<AnnotationRecord2> resultList = getAnnotations(sequenceIndex, true);
        List<SequenceAnnotationInterval> trimmed = null;
        // Character data is fetched only when there is at least one record, which is also the only
        // case in which the loop reads it.
        SequenceCharSequence seq = resultList.size() > 0 ? viewer.sequenceStore.getCharSequence(sequenceIndex) : null;
        for (int k = 0; k < resultList.size(); k++) {
            AnnotationRecord2 annotation = resultList.get(k);
            if (!annotation.isRemoved() && annotation.isDisplayed()) {
                checkExtractionAnnotation(annotation, viewer.sequenceStore.getSequenceLength(sequenceIndex));
                getResidueList(sequenceIndex, true).add(annotation);
                editingHistoryCount += 1;
            }
            if (!annotation.isRemoved() && annotation.getType().equals("trimmed")) {
                List<SequenceAnnotationInterval> list = annotation.getIntervals();
                int span = list.size();
                for (int index = 0; index < span; index++) {
                    SequenceAnnotationInterval interval = list.get(index);
                    boolean onEnd = false;
                    // In a length-100 sequence without leading gaps, interval 1..20 has minimum 1
                    // <= 1, so 20 residues are trimmed on the left.
                    if (interval.getMinimumIndex() <= 1 + seq.getLeadingGapsLength()) {
                        trimLeftLen = Math.max(trimLeftLen, interval.getMaximumIndex());
                        onEnd = true;
                    }
                    int sequenceLength = viewer.sequenceStore.getSequenceLength(sequenceIndex);
                    // Interval 90..100 reaches the end, so the right extent becomes 100 - 90 + 1 =
                    // 11.
                    if (interval.getMaximumIndex() >= sequenceLength - seq.getTrailingGapsLength()) {
                        trimRightLen = Math.max(trimRightLen, sequenceLength - interval.getMinimumIndex() + 1);
                        onEnd = true;
                    }
                    // Interior intervals may still join an end region once the chain through other
                    // trimmed intervals is known.
                    if (!onEnd) {
                        if (trimmed == null) trimmed = new ArrayList<SequenceAnnotationInterval>();
                        trimmed.add(interval);
                    }
                }
            }

            if (!annotation.isRemoved() && annotation.getType().equals("overhang")
                    && annotation.getIntervals().size() == 1) {
                SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                if (interval.getMinimumIndex() <= 1 + seq.getLeadingGapsLength()) {
                    if (interval.getDirection().isDirectedLeft()) {
                        reverseOverhangLeftLen = Math.max(reverseOverhangLeftLen, interval.getMaximumIndex());
                    } else {
                        overhangLeftLen = Math.max(overhangLeftLen, interval.getMaximumIndex());
                    }
                }
                int sequenceLength = viewer.sequenceStore.getSequenceLength(sequenceIndex);
                if (interval.getMaximumIndex() >= sequenceLength - seq.getTrailingGapsLength()) {
                    if (interval.getDirection().isDirectedLeft()) {
                        reverseOverhangRightLen = Math.max(reverseOverhangRightLen, sequenceLength - interval.getMinimumIndex() + 1);
                    } else {
                        overhangRightLen = Math.max(overhangRightLen, sequenceLength - interval.getMinimumIndex() + 1);
                    }
                }
            }
        }
        // Sorted by start, each interval beginning no later than one past the left extent extends
        // it: with the left extent at 20, interval 21..30 raises it to 30 and a following 31..40
        // to 40. The reversed pass chains from the right end the same way.
        if (trimmed != null) {
            GeneralUtilities.sort(trimmed, new Comparator<SequenceAnnotationInterval>() {
                public int compare(SequenceAnnotationInterval a, SequenceAnnotationInterval b) {
                    return (a.getMinimumIndex() - b.getMinimumIndex());
                }
            });
            for (SequenceAnnotationInterval interval : trimmed) {
                if (interval.getMinimumIndex() <= 1 + trimLeftLen) {
                    trimLeftLen = Math.max(trimLeftLen, interval.getMaximumIndex());
                }
            }
            Collections.reverse(trimmed);
            int sequenceLength = viewer.sequenceStore.getSequenceLength(sequenceIndex);
            for (SequenceAnnotationInterval interval : trimmed) {
                if (interval.getMaximumIndex() >= sequenceLength - trimRightLen) {
                    trimRightLen = Math.max(trimRightLen, sequenceLength - interval.getMinimumIndex() + 1);
                }
            }
        }
        // A missing array counts as zero, so the first non-zero extent for a sequence is also
        // reported as a change.
        int originalTrimLeftLen = trimLeftExtents != null ? trimLeftExtents[sequenceIndex] : 0;
        int originalTrimRightLen = trimRightExtents != null ? trimRightExtents[sequenceIndex] : 0;
        if (trimLeftLen != originalTrimLeftLen || trimRightLen != originalTrimRightLen) {
            editingChanges = true;
        }
        // Each extent array is created only when a non-zero value must be stored; once it exists
        // every processed sequence writes its value, zero included, so old extents are
        // overwritten.
        if (trimLeftLen > 0 && trimLeftExtents == null) {
            trimLeftExtents = new int[viewer.getSequenceCount()];
        }
        if (trimLeftExtents != null) {
            trimLeftExtents[sequenceIndex] = trimLeftLen;
        }
        if (trimRightLen > 0 && trimRightExtents == null) {
            trimRightExtents = new int[viewer.getSequenceCount()];
        }
        if (trimRightExtents != null) {
            trimRightExtents[sequenceIndex] = trimRightLen;
        }

        if (overhangLeftLen > 0 && overhangLeftExtents == null) {
            overhangLeftExtents = new int[viewer.getSequenceCount()];
        }
        if (overhangLeftExtents != null) {
            overhangLeftExtents[sequenceIndex] = overhangLeftLen;
        }
        if (overhangRightLen > 0 && overhangRightExtents == null) {
            overhangRightExtents = new int[viewer.getSequenceCount()];
        }
        if (overhangRightExtents != null) {
            overhangRightExtents[sequenceIndex] = overhangRightLen;
        }

        if (reverseOverhangLeftLen > 0 && reverseOverhangLeftExtents == null) {
            reverseOverhangLeftExtents = new int[viewer.getSequenceCount()];
        }
        if (reverseOverhangLeftExtents != null) {
            reverseOverhangLeftExtents[sequenceIndex] = reverseOverhangLeftLen;
        }
        if (reverseOverhangRightLen > 0 && reverseOverhangRightExtents == null) {
            reverseOverhangRightExtents = new int[viewer.getSequenceCount()];
        }
        if (reverseOverhangRightExtents != null) {
            reverseOverhangRightExtents[sequenceIndex] = reverseOverhangRightLen;
        }
        return editingChanges;
    }

    // A displayed record is expected to have exactly one interval inside 1..length; otherwise only
    // an assertion fails, which has no effect unless assertions are enabled.
    private void checkExtractionAnnotation(AnnotationRecord2 annotation, int length) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        boolean valid = intervals.size() == 1
                && intervals.get(0).getMinimumIndex() >= 1
                && intervals.get(0).getMaximumIndex() <= length;
        if (!valid) {
            String message = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5. " +
                    "Sequence length=" + length + " Annotation intervals=" + Arrays.toString(intervals.toArray());
            assert false : message;
        }
    }

    // Adds the annotation as a primary record without showing it, then files the record in the
    // sorted editing-history list; a record that is not editing history raises
    // IllegalArgumentException.
    private void addEditingHistory(int sequenceIndex, SequenceAnnotation annotation) {
        AnnotationRecord2 record = addAnnotationAndShow(sequenceIndex, annotation, false);
        if (!record.isEditingHistory())
            throw new IllegalArgumentException("Annotation type "+annotation.getType()+" is not type Editing History");
        List<AnnotationRecord2> list = getEditingHistoryList(sequenceIndex, true);
        list.add(record);
        GeneralUtilities.sort(list, AnnotationRecord2.ORDERING);
    }

    // Index -1 is the global row, and a match with singleSequenceIndex returns the single slot.
    // With adjustSparse, the first sequence to need a list takes the single slot, and a second one
    // promotes it into a primaryAnnotations array sized to the sequence count, with the old list
    // placed at its index. Without adjustSparse, missing lists come back empty and cannot be
    // modified.
    private List<AnnotationRecord2> getSequenceList(int index, boolean adjustSparse) {
        List<AnnotationRecord2> result;
        if (index == -1) {
            return primaryGlobalAnnotations;
        } else if (index == singleSequenceIndex) {
            return singleSequenceAnnotations;

        } else {
            if (primaryAnnotations == null && adjustSparse) {
                if (singleSequenceIndex <= -2) {
                    singleSequenceIndex = index;
                    singleSequenceAnnotations = new ArrayList<AnnotationRecord2>(0);
                    return singleSequenceAnnotations;
                } else {
                    primaryAnnotations = new List[viewer.getSequenceCount()];
                    primaryAnnotations[singleSequenceIndex] = singleSequenceAnnotations;
                    singleSequenceIndex = -2;
                    singleSequenceAnnotations = null;
                }
            }
            result = getOrCreateList(primaryAnnotations, index, adjustSparse);
        }
        return result;
    }

    // The global row has no history. With adjustSparse the array is created on demand, sized to
    // the sequence count.
    private List<AnnotationRecord2> getEditingHistoryList(int index, boolean adjustSparse) {
        if (index == -1) return Collections.emptyList();
        if (editingHistoryBySequence == null && adjustSparse) {
            editingHistoryBySequence = new List[viewer.getSequenceCount()];
        }
        return getOrCreateList(editingHistoryBySequence, index, adjustSparse);
    }

    // With adjustSparse a missing entry gets a new list stored in annotationLists; otherwise an
    // empty list that cannot be modified is returned.
    private List<AnnotationRecord2> getResidueList(int index, boolean adjustSparse) {
        List<AnnotationRecord2> resultList = annotationLists.get(index);
        if (resultList == null) {
            if (adjustSparse) {
                resultList = new ArrayList<AnnotationRecord2>();
                annotationLists.set(index, resultList);
            } else {
                resultList = Collections.emptyList();
            }
        }
        return resultList;
    }

    // Index -1 maps to the global secondary list; other indices use the same lazy array allocation
    // as the history lists.
    private List<AnnotationRecord2> getSecondaryList(int index, boolean adjustSparse) {
        if (index == -1) {
            return secondaryGlobalAnnotations;
        } else {
            if (secondaryAnnotations == null && adjustSparse) {
                secondaryAnnotations = new List[viewer.getSequenceCount()];
            }
            return getOrCreateList(secondaryAnnotations, index, adjustSparse);
        }
    }

    // A null array may only be read, never extended (asserted), so callers must allocate the array
    // before asking with adjustSparse true.
    private static List<AnnotationRecord2> getOrCreateList(List<AnnotationRecord2>[] array, int index, boolean adjustSparse) {
        if (array == null) {
            assert !adjustSparse;
            return Collections.emptyList();
        }
        List<AnnotationRecord2> list = array[index];
        if (list == null) {
            if (!adjustSparse) {
                return Collections.emptyList();
            }
            list = new ArrayList<AnnotationRecord2>();
            array[index] = list;
        }
        return list;
    }

    // Takes the record out of the history list only; disposal happens separately. A record missing
    // from the list is treated as broken state and throws.
    private void removeEditingHistory(AnnotationRecord2 annotation) {
        if (!annotation.isEditingHistory())
            throw new IllegalArgumentException("Annotation type "+annotation.getType()+" is not type Editing History");
        if (!getEditingHistoryList(annotation.getSequenceIndex(), false).remove(annotation)) {
            throw new RuntimeException("Could not find annotation to remove: " + annotation);

        }
    }

    // Replaces the whole model from documents and global annotations. Primary lists and every
    // cache are discarded; secondary lists survive only when their array length equals the new
    // sequence count, and are then renumbered behind the reloaded primaries. Listeners fire once
    // the old state is cleared, before loading. Counts, editing history and caches are rebuilt at
    // the end, but layouts stay null until updateVisibleLayouts runs.
    public void setAnnotations(List<SequenceDocument> sequenceList, List<SequenceAnnotation> globalAnnotations2) {
        Logs.start();
        int totalAnnotations = 0;
        primaryAnnotations = null;

        primaryGlobalAnnotations = new ArrayList<AnnotationRecord2>();
        for (int i = 0; i < globalAnnotations2.size(); i++) {
            AnnotationRecord2 r = createAnnotation(globalAnnotations2.get(i), i, -1, null);
            primaryGlobalAnnotations.add(r);
        }
        secondaryGlobalAnnotations= new ArrayList<AnnotationRecord2>();
        singleSequenceIndex = -2;
        singleSequenceAnnotations = null;

        boolean secondaryGood = secondaryAnnotations != null
                && secondaryAnnotations.length == sequenceList.size();
        if (!secondaryGood) {
            secondaryAnnotations = null;
        }
        annotationLists = new SparseList<List<AnnotationRecord2>>(sequenceList.size(), false);

        trimLeftExtents = null;
        trimRightExtents = null;
        overhangLeftExtents = null;
        overhangRightExtents = null;
        reverseOverhangLeftExtents = null;
        reverseOverhangRightExtents = null;
        editingHistoryBySequence = null;
        listeners.fire();
        int countSequences = sequenceList.size();
        for (int i = 0; i < countSequences; i++) {
            SequenceDocument document = sequenceList.get(i);
            List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
            if (annotations != null && !annotations.isEmpty()) {
                int annotationCount = annotations.size();

                List<AnnotationRecord2> r = new ArrayList<AnnotationRecord2>(annotationCount);
                // Same single-slot scheme as getSequenceList: the first annotated sequence takes
                // the single slot, and the second moves it into a new array.
                if (primaryAnnotations != null) {
                    primaryAnnotations[i] = r;
                } else if (singleSequenceAnnotations != null) {
                    primaryAnnotations = new List[countSequences];
                    primaryAnnotations[singleSequenceIndex] = singleSequenceAnnotations;
                    singleSequenceIndex = -2;
                    singleSequenceAnnotations = null;
                    primaryAnnotations[i] = r;
                } else {
                    singleSequenceIndex = i;
                    singleSequenceAnnotations = r;
                }
                for (int j = 0; j < annotationCount; j++) {
                    r.add(createAnnotation(annotations.get(j), j, i, null));
                }
                // Positions are assigned after sorting, so each record's index equals its place in
                // the sorted list, which checkSequenceIntegrity verifies.
                sortAnnotations(r);
                for (int j = 0; j < annotationCount; j++) {
                    r.get(j).setIndex(j);
                }
                // Detects the document's annotation list changing size while records were being
                // created.
                if (annotations.size() != annotationCount) {
                    throw new RuntimeException(" annotations.size() was=" + annotationCount + " annotations.size() is now=" + annotations.size());
                }
                totalAnnotations = Math.max(totalAnnotations, annotationCount);
            }
            // Kept secondary lists are renumbered so their indices continue after this sequence's
            // new primary count.
            if (secondaryGood) {
                if (countSecondaryAnnotations(i) > 0) {
                    reindexAnnotations(i);
                }
            }
        }

        secondaryLayouts = null;
        primaryLayouts = null;
        globalSecondaryLayout = null;
        globalPrimaryLayout = null;
        rebuildCounts();
        updateEditingHistoryRange(0, countSequences - 1);

        updateAllAnnotations();
    }

    /**
     * ensures that overlapping annotations know about their order
     *
     */
    private static void sortAnnotations(List<AnnotationRecord2> r) {
        if (r.size() <= 1) {
            return;
        }
        // Each record learns the total number of intervals of its type across the list: two "gene"
        // records with 2 and 1 intervals both get 3.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (AnnotationRecord2 area : r) {
            String type = area.getType();
            Integer count = counts.get(type);
            if (count == null) count = 0;
            counts.put(type, count + area.getIntervals().size());
        }
        for (AnnotationRecord2 area : r) {
            area.setTypeCount(counts.get(area.getType()));
        }
        // Order is getOrder ascending, then type name, then higher priority first.
        GeneralUtilities.sort(r, new Comparator<AnnotationRecord2>() {
            public int compare(AnnotationRecord2 arg1, AnnotationRecord2 arg2) {
                int a = arg1.getOrder(), b = arg2.getOrder();
                if (a != b) {
                    return a - b;
                }
                int i = arg1.getType().compareTo(arg2.getType());
                if (i != 0) {
                    return i;
                }
                return -(arg1.getPriority() - arg2.getPriority());
            }
        });
    }

    /**
     * Discard annotations beyond the cap, without bisecting any group of annotations of one type
     * @param annotations input annotations
     * @param max cap
     * @return truncated list
     */
    private static List<AnnotationRecord2> truncateAnnotations(List<AnnotationRecord2> annotations, int max) {
        if (annotations.size() <= max) return annotations;

        // Scans positions 0..max (the list is known to be longer) and remembers where the last
        // type run starting in that range begins; cutting there keeps every earlier run whole.
        // With types A,A,B,B,B and max 3 the cut is at 2, keeping A,A. The result is a subList
        // view of the input, which sortAnnotations has grouped by type within each order value.
        int cutPoint = 0;
        String prevType = "";
        for (int i = 0; i <= max; i++) {
            AnnotationRecord2 a = annotations.get(i);
            String type = a.getType();
            if (!type.equals(prevType)) {
                cutPoint = i;
                prevType = type;
            }
        }
        return annotations.subList(0, cutPoint);
    }

    // Works on the secondary list only, removing records whose group equals type, or all of them
    // when type is null, by moving the last record into each hole. Kept records after the first
    // removal are renumbered to primary count plus slot and the selection follows them. With 2
    // primaries and secondaries x,y,z numbered 2,3,4, removing x puts z in slot 0 as number 2 and
    // y keeps 3.
    public boolean removeAnnotationsOfType(int index, String type) {
        List<AnnotationRecord2> resultList = getSecondaryList(index, false);
        boolean gap = false; // has a hole appeared in the list of annotations, needing a move op on subsequent ones?
        int directCount = countAnnotations(index, false); // primary offset
        int count = resultList.size();

        for (int i = 0; i < count; i++) {
            AnnotationRecord2 area = resultList.get(i);

            if (type == null || type.equals(area.getGroup())) {
                gap = true;
                // The selection is dropped by the record's old number before the list changes.
                viewer.selectionModel.removeAt(index, area.getIndex());

                // delete it from the array by swapping it with the last element
                resultList.set(i, resultList.get(count - 1));
                resultList.remove(count - 1);
                count--;

                // decrement type usage count first
                removeFromCount(area);

                // process this slot again, it now holds the former last element
                i--;
            } else {
                if (gap) {
                    viewer.selectionModel.moveAnnotation(index, area.getIndex(), i + directCount);
                    area.setIndex(i + directCount);
                }
            }
        }
        return gap;
    }

    // Passes a null type, so every secondary record on the global row and on each sequence is
    // removed; primary records stay.
    public void removeAllAnnotations() {

        for (int i = -1; i < viewer.getSequenceCount(); i++) {
            removeAnnotationsOfType(i, null);
        }
    }

    // Matches secondary records by group, not by annotation type; type must be non-null since
    // equals is called on it.
    public List<SequenceAnnotation> getAnnotationsOfType(int index, String type) {
        List<AnnotationRecord2> resultList = getSecondaryList(index, false);
        if (resultList.isEmpty()) return Collections.emptyList();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (int i = 0, countOfType = resultList.size(); i < countOfType; i++) {
            AnnotationRecord2 area = resultList.get(i);
            if (type.equals(area.getGroup())) {
                annotations.add(area.getAnnotation());
            }
        }
        return annotations;
    }

    // Appends to the secondary list, created on demand, under the given group, numbering each
    // record after the primaries and the existing secondaries, counts them as interactive
    // additions so their types show labels, and refreshes everything. An empty list does nothing.
    public void addAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, String group) {
        if (annotations.isEmpty()) return;
        int primary = countAnnotations(sequenceIndex, false);
        List<AnnotationRecord2> resultList = getSecondaryList(sequenceIndex, true);
        for (int i = 0; i < annotations.size(); i++) {
            AnnotationRecord2 r = createAnnotation(annotations.get(i), primary + resultList.size(), sequenceIndex, group);
            resultList.add(r);
            addToCount(r, true);
        }
        refreshAllAnnotations();
    }

    // Zeroes every counter but keeps the type states and their display settings; records keep
    // their counted flags, which rebuildCounts clears itself.
    public void resetCounts() {
        for (AnnotationTypeState state : annotationTypes.values()) {
            state.count = 0;
            state.unqualifiedCount = 0;
            state.qualifierCounts.clear();
        }
    }

    // Decrements the first state whose name matches and clears the record's counted flag;
    // uncounted records are skipped, so nothing is subtracted twice.
    private void removeFromCount(AnnotationRecord2 r) {
        if (!r.isCounted()) return;
        String type = r.getType();
        String qualifier = r.getGroup();
        for (AnnotationTypeState s : annotationTypes.values()) {
            if (s.typeName.equals(type)) {
                s.incrementQualifier(qualifier, -1);
                r.setCounted(false);
                return;
            }
        }
    }

    // Records without intervals are never counted. For a known type the matching bucket goes up
    // and, when this is the type's first occurrence, its qualifier names are collected. Records
    // built by createAnnotation already have a state, since that method calls getAnnotationType;
    // the creation at the end covers a type missing from the map.
    private void addToCount(AnnotationRecord2 r, boolean interactive) {
        assert !r.isCounted();
        if (r.getIntervals().isEmpty()) return;
        r.setCounted(true);
        String type = r.getType();
        String qualifier = r.getGroup();
        for (AnnotationTypeState s : annotationTypes.values()) {
            if (s.typeName.equals(type)) {
                s.incrementQualifier(qualifier, 1);
                if (interactive) {
                    s.showLabels = true;
                }
                if (s.count == 1) {
                    addQualifiers(r);
                }
                return;
            }
        }
        createAnnotationType(type, interactive, 1, qualifier);
        addQualifiers(r);
    }

    // Collects qualifier names for the type's option list; editing-history records also add the
    // name "Editing History".
    private void addQualifiers(AnnotationRecord2 r){
        AnnotationTypeState state = getAnnotationType(r.getType());

        for(SequenceAnnotationQualifier q : r.getQualifiers()){
            state.addQualifierName(q.getName());
        }
        if (r.isEditingHistory()) {
            state.addQualifierName("Editing History");
        }
    }

    // Types hidden by default unless PlatformFlags.disabledFlag is set.
    private static final List<String> defaultHiddenTypes = Arrays.asList(
            "extracted region",
            "translated region",
            "origin"
    );

    // Takes defaults from SequenceViewerAnnotationType when it knows the type; otherwise labels
    // are shown, the type is visible, and the colour comes from 24 generator slots by hash, e.g. a
    // hash of -50 gives -50 % 24 = -2, so slot 2. An init above 0 seeds the count under groupName
    // and, for interactive additions, asks the controls to reveal the type. The new state replaces
    // any earlier one of that name.
    private AnnotationTypeState createAnnotationType(String type, boolean interactive, int init, String groupName) {
        boolean defaultVisible;
        boolean defaultShowLabels;
        boolean defaultShowAboveSequence;
        Color defaultColor;
        String niceName;
        niceName = SequenceViewerAnnotationType.createNiceAnnotationName(type);
        SequenceViewerAnnotationType defaultType = SequenceViewerAnnotationType.forTypeString(type);
        if (defaultType != null) {
            defaultVisible = defaultType.defaultVisible;
            defaultColor = defaultType.color;
            niceName = defaultType.niceName;
            defaultShowLabels = defaultType.showLabels;
            defaultShowAboveSequence = defaultType.showAboveSequence;
        } else {
            defaultShowLabels = true;
            defaultShowAboveSequence = false;
            defaultVisible = true;
            defaultColor = ColorGenerator.getColor(Math.abs(type.hashCode() % 24));
        }
        if (!PlatformFlags.disabledFlag && defaultHiddenTypes.contains(type)) {
            defaultVisible = false;
        }
        AnnotationTypeState ts = new AnnotationTypeState(type, niceName, defaultColor, defaultVisible, defaultShowLabels, defaultShowAboveSequence);
        if (init > 0) {
            ts.incrementQualifier(groupName, init);
            if (interactive) {
                viewer.controls.annotations.makeTypeVisibleSoon(ts);
            }
        }
        annotationTypes.put(ts.typeName, ts);

        return ts;
    }

    // Recounts every record in the primary and secondary lists of the global row and each
    // sequence; each counted flag is cleared first so the assertion in addToCount holds.
    private void rebuildCounts() {
        resetCounts();
        for (int index = -1; index < viewer.getSequenceCount(); index++) {
            List<AnnotationRecord2> list = getSequenceList(index, false);
            for (int i = 0; i < list.size(); i++) {
                AnnotationRecord2 r = list.get(i);
                r.setCounted(false);
                addToCount(r, false);
            }
            List<AnnotationRecord2> secondaryList = getSecondaryList(index, false);
            for (int i = 0; i < secondaryList.size(); i++) {
                AnnotationRecord2 r = secondaryList.get(i);
                r.setCounted(false);
                addToCount(r, false);
            }
        }
    }

    // Scale is zoom over the viewport scale factor, never below 1: zoom 0.5 gives 1.0, and zoom 4
    // with factor 2 gives 2.0; a larger scale lets more annotations be laid out.
    public void refreshLayouts() {
        updateVisibleLayouts(Math.max(1.0, viewer.scrollController.zoom / viewer.viewportModel.scaleFactor), true);
    }

    // Chooses between the header (primary) and body (secondary) layout in updateVisibleLayouts: in
    // a pair alignment only sequence 0 uses the header, otherwise the type's showAboveSequence
    // flag decides.
    public boolean shouldShowLabel(int i, AnnotationRecord2 r) {
        if (viewer.isPairAlignment()) {
            return i == 0;
        } else {
            return getAnnotationType(r.getType()).getShowAboveSequence();
        }
    }

    // With labels off nothing is drawn; with labels always in arrows only labelled records whose
    // label is not above count; otherwise any labelled record counts.
    private boolean hasLabelsToDraw(AnnotationRecord2[] annotations) {
        if (viewer.controls.annotationsGeneral.labelPosition.getValue() == AnnotationTextLocation.NONE) {
            return false;
        } else if (viewer.controls.annotationsGeneral.labelPosition.getValue() == AnnotationTextLocation.ALWAYS_IN_ARROW) {
            for (AnnotationRecord2 annotation : annotations) {
                if (annotation.isLabelled() && !(annotation.getLabel().isAbove())) {
                    return true;
                }
            }
            return false;
        } else {
            for (AnnotationRecord2 annotation : annotations) {
                if (annotation.isLabelled()) {
                    return true;
                }
            }
            return false;
        }
    }

    // Rebuilds header and body layouts for each sequence from the start offset, which at -1
    // includes the global row. Visible records are split by shouldShowLabel, sorted, capped at
    // maxDisplayedAnnotations times scale, given render or layout indices and wrapped in
    // AnnotationIndex2 objects stored per sequence or as the global layouts.
    public void updateVisibleLayouts(double scale, boolean doDebug) {
        Logs.start();
        visibleAnnotationCount = 0;

        String statusMessage = "";
        hasExcludedRegion = false;
        globalSecondaryLayout = null;
        globalPrimaryLayout = null;

        // Without such a type every layout is dropped and the getters return
        // AnnotationIndex2.EMPTY.
        if (!hasVisibleAnnotationTypes()) {
            secondaryLayouts = null;
            primaryLayouts = null;
            return;
        }

        int count = viewer.getSequenceCount();
        // Existing arrays are cleared rather than reallocated; sequences without visible records
        // end with null slots.
        if (secondaryLayouts != null) {
            Arrays.fill(secondaryLayouts, null);
        }
        if (primaryLayouts != null) {
            Arrays.fill(primaryLayouts, null);
        }
        for (int sequenceIndex = viewer.getStartOffset(); sequenceIndex < count; sequenceIndex++) {
            int countThisSequence = countAnnotations(sequenceIndex, true);
            if (countThisSequence == 0) {
                continue;
            }
            // When annotations are switched off every sequence is skipped, leaving no layouts.
            if (!(Boolean) viewer.controls.annotations.showAnnotations.getValue()) {
                continue;
            }
            boolean compress = viewer.controls.annotationsGeneral.compress.getValue();
            boolean circular = viewer.layoutRenderer.isCircular() || viewer.hasWrapAround(sequenceIndex);
            int length = viewer.sequenceStore.getSequenceLength(sequenceIndex);

            int maxAreas = (int) (maxDisplayedAnnotations * scale);

            List<AnnotationRecord2> headerAreas = new ArrayList<AnnotationRecord2>();
            List<AnnotationRecord2> bodyAreas = new ArrayList<AnnotationRecord2>();
            for(int i = 0; i < countThisSequence; i++) {
                AnnotationRecord2 r = getAnnotation(sequenceIndex, i);
                if (r.isRemoved()) continue;
                // Indices of all live records are reset, so hidden or truncated ones keep -1.
                r.setLayoutIndex(-1); // reset layout order
                r.setRenderIndex(-1); // reset render order
                if (isAnnotationVisible(r)) {
                    if (shouldShowLabel(sequenceIndex, r)) {
                        headerAreas.add(r);
                    } else {
                        bodyAreas.add(r);
                    }
                }
            }
            sortAnnotations(bodyAreas);
            sortAnnotations(headerAreas);

            int bodyCount = bodyAreas.size();
            int headerCount = headerAreas.size();
            int totalCount = bodyCount + headerCount;
            // Only the first sequence over the cap writes the message. With both groups present
            // the cap is split: at scale 1 with 300 header and 400 body records, each list is cut
            // to at most 250 while keeping type runs whole.
            if (totalCount > maxAreas) {
                if (statusMessage.equals("")) {
                    statusMessage = "There are too many visible annotations";
                    if (count > 1) {
                        statusMessage += " on sequence " + (sequenceIndex+1);
                    }
                    statusMessage += " to display them all. Either zoom in, or change visible annotation options." +
                            " Displaying up to " + StringUtilities.commaFormat(maxAreas) +
                            " out of " + StringUtilities.commaFormat(totalCount);
                }

                // truncate to max annotations, maintaining complete groups
                if (!bodyAreas.isEmpty() && !headerAreas.isEmpty()) {
                    maxAreas = maxAreas / 2;
                }
                bodyAreas = truncateAnnotations(bodyAreas, maxAreas);
                headerAreas = truncateAnnotations(headerAreas, maxAreas);
            }

            AnnotationRecord2[] headers = headerAreas.toArray(new AnnotationRecord2[headerAreas.size()]);
            AnnotationRecord2[] bodies = bodyAreas.toArray(new AnnotationRecord2[bodyAreas.size()]);
            AnnotationRecord2.assignIndices(bodies);
            AnnotationRecord2.assignIndices(headers);
            // Body records get render indices and header records layout indices, each equal to
            // their array position.
            for (int i = 0; i < bodies.length; i++) {
                bodies[i].setRenderIndex(i);
                hasExcludedRegion = hasExcludedRegion
                        || "Excluded Region".equals(bodies[i].getType());
            }
            for (int i = 0; i < headers.length; i++) {
                headers[i].setLayoutIndex(i);
            }
            visibleAnnotationCount += bodies.length + headers.length;
            // Compact layouts draw no labels, and header labels also need wrapping or more than
            // one sequence.
            boolean hasSecondaryLabels = !viewer.layoutRenderer.isCompact() && hasLabelsToDraw(bodies);
            boolean hasPrimaryLabels = !viewer.layoutRenderer.isCompact()
                    && (viewer.controls.layout.wrap.getValue() || count > 1)
                    && hasLabelsToDraw(headers);
            if (bodies.length > 0) {
                AnnotationIndex2 layout = new AnnotationIndex2(bodies, circular, length, compress,
                        viewer.controls.annotationsGeneral.mayContainText(), hasSecondaryLabels,
                        viewer.viewportModel.isWrapped(), false);
                if (sequenceIndex == -1) {
                    globalSecondaryLayout = layout;
                } else {
                    if (secondaryLayouts == null) secondaryLayouts = new AnnotationIndex2[count];
                    secondaryLayouts[sequenceIndex] = layout;
                }
            }
            if (headers.length > 0) {
                AnnotationIndex2 layout = new AnnotationIndex2(headers, circular, length, compress,
                        viewer.controls.annotationsGeneral.mayContainText(), hasPrimaryLabels,
                        viewer.viewportModel.isWrapped(), true);
                if (sequenceIndex == -1) {
                    globalPrimaryLayout = layout;
                } else {
                    if (primaryLayouts == null) primaryLayouts = new AnnotationIndex2[count];
                    primaryLayouts[sequenceIndex] = layout;
                }
            }
        }

        // The excluded-region flag is shared by every body layout, while header layouts always get
        // false.
        if (secondaryLayouts != null || primaryLayouts != null) {
            for (int sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
                if (secondaryLayouts != null && secondaryLayouts[sequenceIndex] != null) {
                    secondaryLayouts[sequenceIndex].setHasExcludedRegion(hasExcludedRegion);
                }
                if (primaryLayouts != null && primaryLayouts[sequenceIndex] != null) {
                    primaryLayouts[sequenceIndex].setHasExcludedRegion(false);
                }
            }
        }
        if (globalSecondaryLayout != null) {
            globalSecondaryLayout.setHasExcludedRegion(hasExcludedRegion);
        }
        if (globalPrimaryLayout != null) {
            globalPrimaryLayout.setHasExcludedRegion(false);
        }
        // The status bar is touched only when doDebug is set; an earlier warning is cleared once
        // no sequence is over the cap.
        if (doDebug) {
            if (statusMessage.length() > 0 && (Boolean) viewer.controls.annotations.showAnnotations.getValue()) {
                statusShown = true;
                viewer.panel.setStatus(statusMessage, true);
            } else if (statusShown) {
                viewer.panel.setStatus("", true);
                statusShown = false;
            }
        }
        getAnnotations(viewer.viewportModel.activeSequence, false);
    }

    /**
     * Convert a residue index of a sequence to its mapped position.
     *
     * @param sequenceIndex the sequence
     * @param residueIndex  the residue index within the sequence
     * @return the mapped position, or MIN_INT if it is not a residue
     */
    public int getResidueCoordinate(int sequenceIndex, int residueIndex) {
        // The lookup reports Integer.MIN_VALUE when there is no residue, which is passed straight
        // back instead of being mapped.
        int foundIndex = viewer.sequenceStore.findResidueIndex(sequenceIndex, residueIndex, null);
        if (foundIndex == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return viewer.mapPosition(sequenceIndex, residueIndex, foundIndex);
    }

    // Maps a 1-based interval through getResidueCoordinate, which takes 0-based input, hence -1
    // before and +1 after, and returns the original when either end fails to map. Mapped ends that
    // come out reversed are swapped, with direction reversed and truncation flags exchanged.
    private SequenceAnnotationInterval adjustInterval(int sequenceIndex, SequenceAnnotationInterval interval) {
        int start = getResidueCoordinate(sequenceIndex, interval.getMinimumIndex() - 1);
        int end = getResidueCoordinate(sequenceIndex, interval.getMaximumIndex() - 1);
        if (start == Integer.MIN_VALUE || end == Integer.MIN_VALUE) {
            return interval;
        }
        start++;
        end++;
        boolean minTruncated = interval.isTruncatedAtMinimumIndex();
        boolean maxTruncated = interval.isTruncatedAtMaximumIndex();
        // A between-bases interval such as 6..5 stays zero-length: its ends are ordered, and it
        // sits after the mapped end when a gap is at the original position, otherwise just before
        // the mapped start.
        if (interval.getMinimumIndex() == interval.getMaximumIndex() + 1) {
            SequenceAnnotationInterval.Direction d = interval.getDirection();

            if (end > start) {
                d = d.reverse();
                int temp = start;
                start = end;
                end = temp;
            }

            if (viewer.sequenceStore.isGapAt(sequenceIndex, interval.getMinimumIndex() - 1)) {
                return new SequenceAnnotationInterval(end + 1, end, d);

            } else {
                return new SequenceAnnotationInterval(start, start-1, d);
            }
        } else {
            if (end >= start) {
                return new SequenceAnnotationInterval(start, end, interval.getDirection(), minTruncated, maxTruncated);
            } else {
                return new SequenceAnnotationInterval(end, start, interval.getDirection().reverse(), maxTruncated, minTruncated);
            }
        }
    }

    // Between-bases intervals read "between max and min", so 6..5 gives "between 5 and 6"; a
    // one-residue undirected interval is just its number; anything else uses the interval's own
    // text, with angle brackets escaped in HTML mode so they are not read as tags.
    private String describeInterval(SequenceAnnotationInterval interval, boolean html) {
        if (interval.getMinimumIndex() == interval.getMaximumIndex() + 1) {
            return "between " + interval.getMaximumIndex() + " and " + interval.getMinimumIndex();
        } else if (interval.getMinimumIndex() == interval.getMaximumIndex() && interval.getDirection() == SequenceAnnotationInterval.Direction.none) {
            return interval.getMinimumIndex() + "";
        } else {
            String intervalText = interval.toString(true, true);
            if (html) {
                intervalText = intervalText.replace("<", "&lt;");
                intervalText = intervalText.replace(">", "&gt;");
            }
            return intervalText;
        }
    }

    // Residue text of the interval, at most limit characters, with nucleotide handling chosen by
    // the viewer's sequence type.
    private String getIntervalResidues(int sequenceIndex, SequenceAnnotationInterval interval, int limit) {
        return interval.getResidues(viewer.sequenceStore.getCharSequence(sequenceIndex), limit, viewer.isNucleotide()).toString();
    }

    // Builds descriptive text for one record, addressed like getAnnotation. interval selects one
    // interval to highlight, negative for none; shortMessage truncates names, values, residues and
    // interval lists; html switches breaks and bold tags; escapeCharacters escapes the finished
    // text.
    public String getAnnotationDescription(int sequenceIndex, int number, int interval, boolean html, boolean shortMessage, boolean escapeCharacters) {
        AnnotationRecord2 record = getAnnotation(sequenceIndex, number);
        SequenceAnnotation annotation = record.getAnnotation();

        StringBuilder description = new StringBuilder(html ? "<html>" : "");
        String lineBreak = html ? "<br>" : "\n";
        String basesOrResidues = viewer.isNucleotide() ? "Bases" : "Residues";

        List<SequenceAnnotationInterval> intervals;
        // Single-interval editing history is described as the edit itself through describeEdit
        // instead of name and type.
        if (record.isEditingHistory() && (annotation.getIntervals().size() == 1)) {
            // show the original and edited bases under the name "Editing History"
            String description2 = describeEdit(record, shortMessage);

            description.append(wrapBold("Editing History: ", html)).append(description2);

        } else {
            description.append(wrapBold("Name: ", html)).append(truncateText(shortMessage, annotation.getName())).append(lineBreak);
            description.append(wrapBold("Type: ", html)).append(annotation.getType());
        }
        intervals = annotation.getIntervals();

        String additional = null;
        boolean viewerAdded = false;
        // A "modified by" qualifier wins over "created by", and a "created by" after it is
        // ignored; the result follows the type in parentheses.
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if (q.getName().equals("created by") && !viewerAdded) {
                additional = "Created by " + q.getValue();
            } else if (q.getName().equals("modified by")) {
                additional = "Modified by " + q.getValue();
                viewerAdded = true;
            }
        }
        if (additional != null) {
            description.append(" (").append(additional).append(")");
        }
        description.append(lineBreak);

        appendLength(description, html, intervals, lineBreak, interval);
        // Residue text is capped at 20 characters in short form and 10000 otherwise.
        int basesPerQualifier = shortMessage ? 20 : 10000;
        // The selected interval gets its own entries only when there are several intervals and the
        // index is in range.
        if (interval >= 0 && interval < intervals.size() && intervals.size() > 1) {
            int i = interval;
            SequenceAnnotationInterval selected = intervals.get(i);
            String name = "Interval " + (i + 1);
            description.append(wrapBold(name + ": ", html) + describeInterval(selected, html) + lineBreak);
            String bases = getIntervalResidues(sequenceIndex, selected, basesPerQualifier);
            if (bases.length() > 0) {
                description.append(wrapBold(name + " " + basesOrResidues + ": ", html) + bases + lineBreak);
            }
        }

        description.append(wrapBold("Interval" + (intervals.size() > 1 ? "s" : "") + ": ", html));
        int count = 0;
        long actualLength = 0;
        StringBuilder actualDescription = new StringBuilder();
        boolean truncatedWidely = false;
        // write intervals. Truncate if lots
        int min = interval >= 0 && shortMessage ? Math.max(0, interval - 2) : 0;
        int max = interval >= 0 && shortMessage ? Math.min(intervals.size() - 1, interval + 2) : intervals.size() - 1;

        // no custom interval, so just show at most the first few
        if (shortMessage && interval < 0) {
            max = Math.min(intervals.size() - 1, 3);
        }
        if (min > 0) {
            description.append("...");
            actualDescription.append("....");
        }
        for (int i = min; i <= max; i++) {
            SequenceAnnotationInterval t = intervals.get(i);
            // Summed |from - to| of the listed intervals; translation is attempted only while this
            // stays below 999999.
            actualLength += Math.abs(t.getFrom() - t.getTo());
            if (count != 0) {
                description.append(", ");
                actualDescription.append(", ");
            }
            count++;
            String intervalDescription = describeInterval(t, html);
            if (i == interval && intervals.size() > 1) {
                intervalDescription = wrapBold(intervalDescription, html);
            }
            description.append(intervalDescription);
            // Each listed interval is also mapped through adjustInterval; if any mapping differs,
            // the mapped list is appended in parentheses.
            SequenceAnnotationInterval interval1 = adjustInterval(sequenceIndex, t);
            truncatedWidely |= !interval1.equals(t);
            actualDescription.append(describeInterval(interval1, html));
        }
        if (max < intervals.size() - 1) {
            description.append("...");
            actualDescription.append("...");
        }

        if (truncatedWidely)
            description.append(" (").append(actualDescription).append(")");
        description.append(lineBreak);
        // Residues come from the first interval; two one-residue intervals are joined as a simple
        // change, while more intervals get "...". Records reporting hasResidueText skip this, and
        // editing history has already shown its bases.
        if (intervals.size() > 0 && !record.hasResidueText()) {
            String bases = getIntervalResidues(sequenceIndex, intervals.get(0), basesPerQualifier);
            if (intervals.size() > 1) {
                if (intervals.size() == 2 && intervals.get(0).getLength() == 1 && intervals.get(1).getLength() == 1) {
                    // special case mention of simple alteration
                    bases += getIntervalResidues(sequenceIndex, intervals.get(1), basesPerQualifier);
                } else {
                    bases += "...";
                }
            }
            if (bases.length() > 0) {
                if (!record.isEditingHistory())
                    // editing history already shows its bases in the description
                    description.append(wrapBold(basesOrResidues + ": ", html)).append(bases).append(lineBreak);
            }
        }
        String autoTranslate = null;
        String autoTranslate3 = null;
        if (actualLength < 999999) {
            autoTranslate = translateAnnotation(record);
            if (autoTranslate != null) {
                autoTranslate = truncateText(shortMessage, autoTranslate);
                autoTranslate3 = wrapBold("Automatic Translation: ", html) + autoTranslate + lineBreak;
            }
        }

        // Qualifiers already shown or internal are skipped: "created by", "modified by",
        // "annotation group", names starting ".hidden_", and Original Bases for edits.
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            String name = q.getName();
            if ((record.isEditingHistory() && "Original Bases".equals(name)) || name.equals("created by") || name.equals("modified by") || name.equals("annotation group")
                    || name.startsWith(".hidden_")) {
                // already handled this
            } else {
                String value = q.getValue();
                if (value == null) {
                    value = "";
                }
                String value2 = truncateText(shortMessage, value);
                String value3 = null;
                // A "translation" qualifier that differs from the automatic translation is
                // relabelled "Annotated Translation" and followed by the automatic one; both are
                // truncated the same way before comparing. Either way the automatic translation is
                // not repeated at the end.
                if (name.equalsIgnoreCase("translation") && autoTranslate3 != null) {
                    if (!autoTranslate.equals(value2)) {
                        value3 = autoTranslate3;
                        name = "Annotated Translation";
                    }
                    autoTranslate3 = null;
                }
                description.append(wrapBold(name + ": ", html)).append(value2).append(lineBreak);
                if (value3 != null) {
                    description.append(value3);
                }
            }
        }
        // Without a translation qualifier the automatic translation goes last.
        if (autoTranslate3 != null) {
            description.append(autoTranslate3);
        }

        description.append(html ? "</html>" : "");

        String result = description.toString();
        if (escapeCharacters) result = HtmlUtilities.escapeForHtml(result);
        return result;
    }

    // Summarises an editing-history record: a between-bases interval gives "Deleted original",
    // non-empty Original Bases give "Replaced original with current", empty ones "Inserted
    // current". Current residues come from the 1-based interval turned into a 0-based half-open
    // range, clipped to the sequence and in short form to 20, with "..." marking clipped ends.
    // Interval 5..7 over GTT with Original Bases AC gives "Replaced AC with GTT".
    public String describeEdit(AnnotationRecord2 record, boolean shortMessage) {
        String description2;
        SequenceAnnotation annotation = record.getAnnotation();
        int sequenceIndex = record.getSequenceIndex();
        SequenceAnnotationInterval interval0 = annotation.getIntervals().get(0);

        String bases = record.getQualifierValue("Original Bases");
        if (shortMessage && bases.length() > 20) {
            bases = bases.substring(0, 20) + "...";
        }

        // show (at most) 20 bases from start of editing history interval
        SequenceCharSequence seq = viewer.sequenceStore.getCharSequence(sequenceIndex);
        int from0 = interval0.getMinimumIndex() - 1;
        int to0 = interval0.getMaximumIndex();
        boolean truncatedAtStart = false;
        boolean truncatedAtEnd = false;
        if (from0 < 0) {
            truncatedAtStart = true;
            from0 = 0;
        }
        if (to0 > seq.length()) {
            truncatedAtEnd = true;
            to0 = seq.length();
        }
        if (shortMessage && to0 > from0 + 20) {
            truncatedAtEnd = true;
            to0 = from0 + 20;
        }
        // A between-bases interval such as 8..7 gives from0 7 and to0 7, an empty range; this
        // clamp keeps from0 from passing to0 after clipping.
        if (from0 > to0) {
            from0 = to0;
        }
        String newBases = seq.subSequence(from0, to0).toString().toUpperCase();

        if (truncatedAtStart)
            newBases = "..." + newBases;
        if (truncatedAtEnd)
            newBases += "...";

        if (interval0.isBetweenBases()) {
            description2 = "Deleted " + bases;
        } else {
            if (bases.length() > 0) {
                description2 = "Replaced " + bases + " with " + newBases;
            } else {
                description2 = "Inserted " + newBases;
            }
        }
        return description2;
    }

    /**
     * append a message about the length of the annotation intervals
     *
     * @param sb         the stringbuilder to append to
     * @param html       whether HTML
     * @param intervals  the intervals to analyse
     * @param lineBreak  the string with which to separate this from other lines, e.g. "\n" or "<br>"
     * @param index      the selected interval, or negative for none
     */
    private void appendLength(StringBuilder sb, boolean html, List<SequenceAnnotationInterval> intervals, String lineBreak, int index) {
        if (intervals.size() == 0) {
            return;
        }
        int length = 0;
        for (SequenceAnnotationInterval interval : intervals) {
            length += interval.getLength();
        }
        // A zero total adds nothing.
        if (length == 0) {
            return;
        }
        if (intervals.size() > 1) {
            sb.append(wrapBold("Total Length: ", html)).append(length).append(" (over ").append(intervals.size()).append(" intervals)").append(lineBreak);
            // The selected interval's length is added only when there are several intervals; index
            // must be inside the list.
            if (index >= 0) {
                sb.append(wrapBold("Interval " + (index + 1) + " Length: ", html)).append(intervals.get(index).getLength()).append(lineBreak);
            }
        } else {
            sb.append(wrapBold("Length: ", html)).append(length).append(lineBreak);
        }
    }

    // Short form caps values at 100 characters: the first 97 plus "...".
    private static String truncateText(boolean shortMessage, String value) {
        if (shortMessage && value.length() > 100) {
            value = value.substring(0, 97) + "...";
        }
        return value;
    }

    private String wrapBold(String text, boolean html) {
        if (html) {
            return "<b>" + text + "</b>";
        } else {
            return text;
        }
    }

    // Returns null when the annotation carries no genetic code. Otherwise joins each interval's
    // residues with gaps removed, rightward intervals as read and leftward ones
    // reverse-complemented, skipping undirected ones, and translates the joined string with that
    // code.
    public String translateAnnotation(AnnotationRecord2 r) {
        GeneticCode code = SequenceExtractionUtilities.getGeneticCode(r.getAnnotation());
        if (code == null) {
            return null;
        }
        CharSequence chars = viewer.sequenceStore.getSequenceString(r.getSequenceIndex());
        StringBuilder sequence = new StringBuilder();
        for (SequenceAnnotationInterval interval : r.getIntervals()) {
            // convert the 1-based interval to 0-based indices, cropped to the sequence
            // so that an out of range interval cannot cause an out of bounds exception
            int min = Utils.inRange(interval.getMinimumIndex() - 1, 0, chars.length() - 1);
            int max = Utils.inRange(interval.getMaximumIndex() - 1, 0, chars.length() - 1);
            StringBuilder markup = new StringBuilder();
            for (int i = min; i <= max; i++) {
                char c = chars.charAt(i);
                if (c != '-') {
                    markup.append(c);
                }
            }
            if (interval.getDirection().isDirectedRight()) {
                sequence.append(markup);
            } else if (interval.getDirection().isDirectedLeft()) {
                sequence.append(jebl.evolution.sequences.Utils.reverseComplementWithGaps(markup.toString()));
            }
        }
        return jebl.evolution.sequences.Utils.translateCharSequence(sequence, code);
    }

    /**
     * true if the string contains only gap characters.
     * returns true for an empty string.
     */
    private static boolean isAllGaps2(String seq){
        for(int i = 0; i < seq.length(); i++){
            if(seq.charAt(i) != '-')
                return false;
        }
        return true;
    }

    /**
     * Create editing history annotations for insertions. Called whenever a range is inserted
     * Any previous inserted annotations within this range must be deleted
     *
     * @param start the sequence index start
     * @param end   the sequence index end
     * @param pos   base position where inserted
     * @param in2   the inserted bases
     */
    public void applyInsertion(int start, int end, int pos, String in2) {
        boolean isGap = isAllGaps2(in2);
        boolean stale = false;
        boolean someAffected = false;
        // The global row (-1) can be in range; it loses affected annotations but never gets
        // editing history or cleanup.
        for (int i = start; i <= end; i++) {
            boolean coveredInPlace = false;
            for (AnnotationRecord2 r : getAnnotations(i, false)) {
                if (r.isRemoved()) continue;
                someAffected = true;
                if (r.isEditingHistory()) {
                    // An insertion inside an existing edit, with residues pos and pos+1 both
                    // covered, is absorbed by that edit, so no new record is made and cleanup then
                    // compares the edit with its original bases.
                    if (r.coversResidue(pos) && r.coversResidue(pos+1)) {
                        coveredInPlace = true;
                    }
                }
                // Annotations the insertion affects are disposed; new history is added only after
                // this loop over the list ends.
                if (r.affectsRange(pos+1, in2.length(), isGap)) {
                    removeAnnotation(r);
                    stale = true;
                }
            }
            // The new edit spans only the non-gap part of the inserted text and is made only when
            // pos is within the sequence length: pos 10 with "-AC-" gives first 1 and last 2, so
            // interval 12..13 with empty Original Bases, an insertion. An all-gap insert adds
            // nothing.
            if (i != -1 && !coveredInPlace && isEditingAllowed() && pos <= viewer.sequenceStore.getSequenceLength(i)) {
                int first = in2.length();
                int last = -1;
                for (int k = 0; k < in2.length(); k++) {
                    if (in2.charAt(k) != '-') {
                        first = k;
                        break;
                    }
                }
                for (int k = in2.length()-1; k >= 0; k--) {
                    if (in2.charAt(k) != '-') {
                        last = k;
                        break;
                    }
                }
                if (first <= last) { // if not all gaps
                    SequenceAnnotation annotation = createEditingAnnotation(pos + 1 + first, pos + 1 + last, "");
                    addEditingHistory(i, annotation);
                    stale = true;
                }
            }
            if (i != -1 && cleanupAnnotations(i)) {
                stale = true;
            }


        }
        // Disposed or added records need compaction and a refresh of the range; sequences that
        // were merely touched only schedule the deferred update.
        if (stale) {
            refreshAnnotations(start, end);
        } else if (someAffected) {
            updateTask.schedule();
        }
    }

    // position is 0-based; the new edit covers position+1 and stores base as its Original Bases,
    // so position 4 gives interval 5..5. Annotations containing that residue are disposed, no
    // record is made when an edit already covers it, and cleanupAnnotations may then drop or
    // shrink edits whose residues match their originals again.
    public void applySubstitution(int sequenceIndex, int position, char base) {
        assert base != '-';
        boolean stale = false;
        boolean coveredInPlace = false;
        for (AnnotationRecord2 r : getAnnotations(sequenceIndex, false)) {
            if (r.isRemoved()) continue;
            if (r.isEditingHistory()) {
                if (r.coversResidue(position+1)) {
                    coveredInPlace = true;
                }
            }
            if (r.containsResidue(position + 1)) {
                removeAnnotation(r);
                stale = true;
            }
        }
        if (isEditingAllowed() && position <= viewer.sequenceStore.getSequenceLength(sequenceIndex) && !coveredInPlace) {
            // 0-based position actually gets 1-based coordinate
            SequenceAnnotation annotation = createEditingAnnotation(position+1, position+1, "" + base);
            addEditingHistory(sequenceIndex, annotation);
            stale = true;
        }
        // remove editing history annotations that are now redundant
        if (cleanupAnnotations(sequenceIndex)) {
            stale = true;
        }

        if (stale) {
            refreshAllAnnotations();
        }
    }

    /**
     * Remove editing history annotations that are now redundant
     * If any annotations are replaced we go to the trouble of preserving the order
     *
     * @param sequenceIndex value of -1 won't do anything
     * @return if any edits were made
     * after the update
     */
    private boolean cleanupAnnotations(int sequenceIndex) {
        if (!isEditingAllowed()) return false;
        List<AnnotationRecord2> r = getEditingHistoryList(sequenceIndex, false);
        if (r.isEmpty()) return false;

        List<SequenceAnnotation> rebuilt = new ArrayList<SequenceAnnotation>();
        SequenceCharSequence chars = viewer.sequenceStore.getCharSequence(sequenceIndex);
        boolean mustRebuild = false;
        // Walks history in ORDERING order, building a replacement list; every change below sets
        // mustRebuild.
        for (AnnotationRecord2 record: r) {
            SequenceAnnotation annotation = record.getAnnotation();

            if (annotation.getIntervals().size() != 1) {
                // refuse to consider the situation any further
                mustRebuild = true;
                Logs.warning("cleanup - remove invalid annotation : " + annotation);
                continue;
            }
            SequenceAnnotationInterval current = annotation.getIntervals().get(0);
            // Records ending below 0 or starting beyond length + 1 are also dropped, with a
            // warning.
            if (current.getMaximumIndex() < 0 || current.getMinimumIndex() > chars.length() + 1) {
                // do not try
                mustRebuild = true;
                Logs.warning("cleanup - remove invalid annotation : " + annotation);
                continue;
            }
            if (rebuilt.size() > 0) {
                SequenceAnnotation previous = rebuilt.get(rebuilt.size()-1);
                SequenceAnnotationInterval previousInterval = previous.getIntervals().get(0);
                // An edit that starts before the previous kept one ends is dropped.
                if (previousInterval.getMaximumIndex() > current.getMinimumIndex()-1) {
                    mustRebuild = true;
                    Logs.warning("cleanup - remove overlapping annotation : " + annotation + " which overlaps with " + previous);
                    continue; // overlapping edits are corrupt
                } else {
                    // if the intervening space is all gaps,
                    // remove previous annotation, and combine with this
                    if (chars.subSequence(previousInterval.getMaximumIndex(), current.getMinimumIndex()-1).isAllGaps()) {
                        // Adjacent edits separated only by gaps merge: originals are concatenated
                        // and the span runs from the previous start to this end, so 3..4 and 7..8
                        // with gaps at 5..6 become 3..8.
                        String origBases = previous.getQualifierValue("Original Bases")
                                + annotation.getQualifierValue("Original Bases");
                        annotation = createEditingAnnotation(previous.getIntervals().get(0).getMinimumIndex(),
                                current.getMaximumIndex(), origBases);
                        current = annotation.getIntervals().get(0);
                        rebuilt.remove(rebuilt.size()-1);
                        mustRebuild = true;
                    }
                }
            }
            // Current residues under the interval, clipped to the sequence; a zero-length interval
            // reads as empty.
            CharSequence remain = current.getLength() == 0 ? "" : chars.subSequence(
                    Math.max(0, current.getMinimumIndex()-1),
                    Math.min(current.getMaximumIndex(), chars.length()));

            // Comparison ignores gaps and case, so an edit whose residues equal its original bases
            // is redundant and dropped.
            CharSequence remainNoGaps = SequenceUtilities.removeGaps(remain);
            String origBases = annotation.getQualifierValue("Original Bases");

            if (CharSequenceUtilities.equalsIgnoreCase(remainNoGaps, origBases)) {
                // no change!
                Logs.temp("remove redundant annotation :" + annotation);
                mustRebuild = true;
                continue;
            }
            int offsetStart = 0;
            int offsetEnd = 0;

            // Shared prefix and suffix are cut from both strings and the interval narrowed,
            // stepping over gaps in the residues. An edit 5..8 reading ACGT with original ACTT
            // loses prefix AC, moving the start by 2, and suffix T, moving the end by 1, leaving
            // 7..7 with original T.
            int prefixLen = commonPrefix(remainNoGaps, origBases);
            if (prefixLen > 0) {
                origBases = origBases.substring(prefixLen);
                remainNoGaps = remainNoGaps.subSequence(prefixLen, remainNoGaps.length());
                while (prefixLen > 0) {
                    while (offsetStart < remain.length() && remain.charAt(offsetStart) == '-') {
                        offsetStart++;
                    }
                    prefixLen--;
                    offsetStart++;
                }
            }
            while (offsetStart < remain.length() && remain.charAt(offsetStart) == '-') {
                offsetStart++;
            }
            remain = remain.subSequence(offsetStart, remain.length());
            int suffixLen = commonSuffix(remainNoGaps, origBases);
            if (suffixLen > 0) {
                origBases = origBases.substring(0, origBases.length() - suffixLen);
                while (suffixLen > 0) {
                    while (remain.length() - 1 + offsetEnd >= 0 && remain.charAt(remain.length() - 1 + offsetEnd) == '-') {
                        offsetEnd--;
                    }
                    suffixLen--;
                    offsetEnd--;
                }
            }
            // an empty editing annotation must not lie within the leading or trailing gaps,
            // so trailing gaps are skipped and the position adjusted
            while (remain.length() - 1 + offsetEnd >= 0 && remain.charAt(remain.length() - 1 + offsetEnd) == '-') {
                offsetEnd--;
            }
            // An empty edit (start one past end) inside the leading gaps is pushed right to the
            // first residue, and one beyond the trailing gaps is pulled back, both ends shifting
            // by the same pad.
            if (current.getMinimumIndex() + offsetStart == current.getMaximumIndex() + offsetEnd + 1) {
                if (current.getMinimumIndex() + offsetStart <= chars.getLeadingGapsLength()) {
                    int pad = chars.getLeadingGapsLength() - (current.getMinimumIndex() + offsetStart) + 1;
                    offsetStart += pad;
                    offsetEnd += pad;
                }
                if (current.getMinimumIndex() + offsetStart > chars.getTrailingGapsStartIndex() + 1) {
                    int pad = (current.getMinimumIndex() + offsetStart) - (chars.getTrailingGapsStartIndex() + 1);
                    offsetStart -= pad;
                    offsetEnd -= pad;
                }
            }
            if (offsetStart != 0 || offsetEnd != 0) {
                annotation = createEditingAnnotation(current.getMinimumIndex() + offsetStart, current.getMaximumIndex() + offsetEnd, origBases);
                mustRebuild = true;
            }
            rebuilt.add(annotation);
        }
        // Any change replaces the sequence's whole history: every old record is disposed and the
        // rebuilt annotations are appended as new primary records, which counts them and renumbers
        // the secondaries.
        if (mustRebuild) {
            for (AnnotationRecord2 record : r) {

                removeAnnotation(record);
            }

            addAnnotationList(sequenceIndex, rebuilt, false);
        }
        return mustRebuild;
    }
    // Uncounts, deselects and disposes the record but leaves it in its list; loops here skip
    // records reporting isRemoved, and compactAnnotations drops them during refreshAnnotations.
    public void removeAnnotation(AnnotationRecord2 r) {
        removeFromCount(r);
        viewer.selectionModel.unregister(r);
        r.dispose();
    }

    // Case-insensitive common prefix length; commonSuffix applies it to the reversed sequences.
    private int commonPrefix(CharSequence a, CharSequence b) {
        return CharSequenceUtilities.commonPrefixLength(CharSequenceUtilities.asLowerCase(a), CharSequenceUtilities.asLowerCase(b));
    }
    private int commonSuffix(CharSequence a, CharSequence b) {
        return commonPrefix(CharSequenceUtilities.reverse(a), CharSequenceUtilities.reverse(b));
    }

    // Builds a one-interval undirected edit from 1-based start and end and the original bases,
    // upper-cased and stored in "Original Bases". The label follows the shape: start one past end,
    // e.g. 8..7, is a deletion; otherwise non-empty bases mean replacement and empty ones
    // insertion.
    public static SequenceAnnotation createEditingAnnotation(int start, int end, String inserted) {
        inserted = inserted.toUpperCase();
        String name;
        if (start == end+1) {
            name = "Editing History Deletion";
        } else if (inserted.length() > 0){
            name = "Editing History Replacement";
        } else {
            name = "Editing History Insertion";
        }
        final SequenceAnnotation annotation = new SequenceAnnotation(inserted, name);
        SequenceAnnotationInterval toAdd = new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none);

        annotation.addInterval(toAdd);
        annotation.addQualifier("Original Bases", inserted.toUpperCase());

        return annotation;
    }

    /**
     * Deletion of some bases. Any edit annotations after this range will need to be adjusted
     *
     * @param start           ordinal of first sequence in range
     * @param end             ordinal of last sequence in range
     * @param allSequenceFrom the first base number of the range
     * @param allSequenceTo   the base number of the range (greatest value > 0).
     *                        This will not be the same as the range for sequences that were deleted
     * @param deletedResidues a SequenceCharSequence per sequence index covering the deleted residues and any
     *                        intervening gaps. Note that a deletion range may be a poor proxy for determining
     *                        that two adjacent annotations should merge, or that a single annotation should split,
     *                        don't assume they are particularly related.
     */
    public void applyDeletion(int start, int end, int allSequenceFrom, int allSequenceTo, SequenceCharSequence[] deletedResidues) {
        boolean stale = false;
        boolean someAffected = false;
        for (int i = start; i <= end; i++) {

            // deletedResidues is indexed relative to start.
            SequenceCharSequence sequence = deletedResidues[i-start];
            if (sequence.length() == 0) {
                // this is an empty deletion
                continue;
            }
            // Inclusive 0-based end of this sequence's deletion; exceeding allSequenceTo raises
            // IllegalArgumentException.
            int deletedTo = allSequenceFrom + sequence.length() - 1;
            if (deletedTo > allSequenceTo) {
                throw new IllegalArgumentException("Deleted characters " + allSequenceFrom + " -> " + allSequenceTo + " inclusive " +
                        "but deletedResidues has length " + sequence.length()+ "" +
                        "which means allSequenceTo should have been at least "+deletedTo);
            }
            boolean isGap = sequence.isAllGaps();

            List<AnnotationRecord2> prevEdits = new ArrayList<AnnotationRecord2>();

            // Get all affected annotations, including editing history
            for (AnnotationRecord2 r : getAnnotations(i, false)) {
                if (r.isRemoved()) {
                    continue;
                }

                someAffected = true;
                boolean base = true;
                // History records overlapping the 0-based deleted range, or zero-length edits
                // sitting at either end of it, are merged into the new edit instead of being
                // deleted.
                if (i != -1 && r.isEditingHistory()) {
                    int from0 = r.getStart()-1;
                    int to0 = r.getEnd()-1;
                    if ((from0 <= deletedTo && to0 >= allSequenceFrom)
                            || (from0-1 == to0 && (from0 == allSequenceFrom || to0 == deletedTo)))
                    {
                        // this affects the region of edit
                        prevEdits.add(r);
                        base = false;
                    }
                }
                // Other annotations the deletion removes, tested with the 1-based range, are
                // disposed and the sequence is marked as edited.
                if (base && r.deletesRange(allSequenceFrom + 1, deletedTo + 1, isGap)) {
                    viewer.editingModel.markEdited(i);
                    if (r.isEditingHistory()) {
                        throw new IllegalStateException("this should not happen");
                    }
                    assert !r.isEditingHistory();
                    removeAnnotation(r);
                    stale = true;
                }
            }

            if (i != -1 && isEditingAllowed()) {

                // a0..b0 is the deleted range without its leading and trailing gaps; an all-gap
                // deletion makes it empty.
                int a0 = allSequenceFrom + sequence.getLeadingGapsLength();
                int b0 = deletedTo - sequence.getTrailingGapsLength();

                if (sequence.isAllGaps()) {
                    b0 = allSequenceFrom - 1;
                }

                // The new edit starts as an empty 1-based interval at the deletion point, from+1
                // to from, and widens to cover merged edits, whose ends move left by the deleted
                // length.
                int minNewEdit = allSequenceFrom+1;
                int maxNewEdit = minNewEdit-1;

                // need to acquire annotations to merge
                // but don't play with them until done to avoid mutating list
                GeneralUtilities.sort(prevEdits, AnnotationRecord2.ORDERING);

                if (prevEdits.size() > 0) {
                    for (AnnotationRecord2 r : prevEdits) {
                        removeEditingHistory(r);
                    }
                    minNewEdit = Math.min(prevEdits.get(0).getStart(), minNewEdit);
                    maxNewEdit = Math.max(prevEdits.get(prevEdits.size()-1).getEnd() - sequence.length(), maxNewEdit);
                }
                // Now build merged edit
                StringBuilder sb = new StringBuilder();
                Iterator<AnnotationRecord2> iterator = prevEdits.iterator();
                AnnotationRecord2 ola = iterator.hasNext() ? iterator.next() : null;
                // Walks the deleted range, appending deleted residues between old edits and each
                // old edit's original bases in its place. Deleting ACG at 0-based 10..12 with no
                // old edits appends ACG once and yields a deletion edit 11..10 with Original Bases
                // ACG.
                for (int p = a0; p <= b0 || ola != null; p++) {
                    int maxPosition = ola != null ? ola.getStart()-1 : b0+1;
                    if (maxPosition > p) {
                        // delete subrange
                        sb.append(SequenceUtilities.removeGaps(sequence.subSequence(
                                p-allSequenceFrom, maxPosition-allSequenceFrom)));
                        p = maxPosition;
                    } else {
                        // insert old edit
                        sb.append(ola.getQualifierValue("Original Bases"));
                        p = ola.getEnd()-1;
                        ola = iterator.hasNext() ? iterator.next() : null;
                    }
                }

                if (prevEdits.size() > 0) {
                    for (AnnotationRecord2 r : prevEdits) {
                        removeAnnotation(r);
                        stale = true;
                    }
                }
                // An edit is added when it carries original bases or spans residues.
                if (sb.length() > 0 || minNewEdit <= maxNewEdit) {
                    SequenceAnnotation newEdit = createEditingAnnotation(minNewEdit, maxNewEdit, sb.toString());
                    addEditingHistory(i, newEdit);
                    stale = true;
                }

                if (cleanupAnnotations(i)) {
                    stale = true;
                }
            }
        }

        // Disposed or added records need compaction and a refresh of the range; sequences that
        // were merely touched only schedule the deferred update.
        if (stale) {
            refreshAnnotations(start, end);
        } else if (someAffected) {

            updateTask.schedule();
        }
    }

    /**
     * Annotation removal can leave holes in the list of annotations - needs compressing
     */
    private void compactAnnotations(int startSequenceIndex, int endSequenceIndex) {
        for (int i = startSequenceIndex; i <= endSequenceIndex; i++) {
             List<AnnotationRecord2> resultList = getSequenceList(i, false);
            int countDeletedBeforeI = 0;
            for (AnnotationRecord2 area : resultList) {
                if (area.isRemoved()) {
                    countDeletedBeforeI++;
                }
            }
            // Rebuilds the primary list without disposed records, telling the selection model
            // about each removal and move and numbering survivors from 0, stores it back into the
            // single slot, the global list or the array slot, and renumbers the secondaries behind
            // it.
            if (countDeletedBeforeI > 0) {
                List<AnnotationRecord2> newAreas = new ArrayList<AnnotationRecord2>(resultList.size() - countDeletedBeforeI);
                for (int index = 0; index < resultList.size(); index++) {
                    AnnotationRecord2 area = resultList.get(index);
                    if (area.isRemoved()) {
                        viewer.selectionModel.removeAt(i, index);
                    } else {
                        viewer.selectionModel.moveAnnotation(i, area.getIndex(), newAreas.size());
                        area.setIndex(newAreas.size());
                        newAreas.add(area);
                    }
                }
                if (i == singleSequenceIndex) {
                    singleSequenceAnnotations = newAreas;
                } else if (i == -1) {
                    primaryGlobalAnnotations = newAreas;
                } else {
                    primaryAnnotations[i] = newAreas;
                }
                reindexAnnotations(i);
            }
        }
    }

    /**
     * Update cached index of secondary annotations after removals or rearrangements
     *
     * @param sequenceIndex to update
     */
    private void reindexAnnotations(int sequenceIndex) {
        List<AnnotationRecord2> resultList = getSecondaryList(sequenceIndex, false);
        int primary = countAnnotations(sequenceIndex, false);
        // With 3 primaries, secondaries are numbered 3, 4, 5 and so on.
        for (int i = 0; i < resultList.size(); i++) {
            resultList.get(i).setIndex(primary + i);
        }
    }

    /**
     * Pending task that brings the annotation caches and views up to date
     */
    private DispatchThreadTask updateTask = new DispatchThreadTask() {
        @Override
        protected void execute() {
            // A disposed viewer is left alone.
            if (viewer.isDisposed()) {
                return;
            }
            

            // When updateAllAnnotations reports changed trim extents the consensus is reset; then
            // integrity, options, colours, layouts, view model and settings are refreshed in that
            // order.
            boolean doConsensus = updateAllAnnotations();
            if (doConsensus) {
                viewer.consensus.reset();
            }
            checkIntegrity();
            viewer.controls.repopulateAnnotationOptions();
            viewer.annotationModel.refreshOptions();
            viewer.colorScheme.refresh();
            refreshLayouts();
            viewer.updateViewModel(true);
            viewer.refreshSettings(false);

        }
    };

    // Starting at -1 includes the global row.
    public void refreshAllAnnotations() {
        refreshAnnotations(-1, viewer.getSequenceCount()-1);
    }

    // Compaction and the history rebuild run at once, so numbering is consistent straight away;
    // the cache rebuild waits for updateTask.
    public void refreshAnnotations(int firstSequence, int secondSequence) {
        compactAnnotations(firstSequence, secondSequence);
        updateEditingHistoryRange(firstSequence, secondSequence);
        viewer.viewModel.fireChanged();
        updateTask.schedule();
    }

    /**
     * A public entry point for an external call to force an update. Normally this happens automatically as
     * annotations are modified. This operation may cause a notification if it has any effect
     */
    public void scheduleUpdates() {
        updateTask.schedule();
    }

    public void flushUpdates() {
        updateTask.flush();
    }

    // Replaces the primary record at position annotation with a new record at the same position,
    // moving the count from the old record to the new one, then notifies and refreshes that
    // sequence; the position must name an existing primary record.
    public AnnotationRecord2 replaceAnnotationAt(int index, int annotation, SequenceAnnotation newAnnotation) {
        List<AnnotationRecord2> resultList = getAnnotations(index, false);
        removeFromCount(resultList.get(annotation));
        AnnotationRecord2 newRecord = createAnnotation(newAnnotation, annotation, index, null);
        newRecord.setSequence(viewer.sequenceStore.getSequenceString(index));
        resultList.set(annotation, newRecord);
        addToCount(newRecord, true);
        notifySequenceChanged(index);
        refreshAnnotations(index, index);
        return newRecord;
    }

    // Clears the selection only when the selected annotation has a group; a selected primary
    // annotation stays selected.
    private void clearSelectedAnnotation() {
        AnnotationRecord2 selected = viewer.selectionModel.getSelectedAnnotation();
        if (selected != null && selected.getGroup() != null) {
            viewer.selectionModel.clearSelection();
        }
    }

    public AnnotationRecord2 addAnnotationAndShow(int index, SequenceAnnotation annotation, boolean show) {
        return addAnnotationList(index, Collections.singletonList(annotation), show).get(0);
    }

    // Appends primary records, creating single-slot or array storage on demand, each numbered by
    // its list position and given the sequence string. show switches annotation display on and
    // counts the records as interactive additions. Counting follows once all are added,
    // secondaries are renumbered behind the longer primary list and the annotation model is
    // notified; caches are not refreshed here.
    public List<AnnotationRecord2> addAnnotationList(int index, List<SequenceAnnotation> annotations, boolean show) {
        if (annotations.isEmpty()) return Collections.emptyList();
        List<AnnotationRecord2> result = new ArrayList<AnnotationRecord2>();
        clearSelectedAnnotation();
        for (SequenceAnnotation annotation : annotations) {
            List<AnnotationRecord2> r = getSequenceList(index, true);
            AnnotationRecord2 record = createAnnotation(annotation, r.size(), index, null);
            record.setSequence(viewer.sequenceStore.getSequenceString(index));
            r.add(record);
            result.add(record);
        }
        if (show && !(Boolean) viewer.controls.annotations.showAnnotations.getValue()) {
            viewer.controls.annotations.showAnnotations.setValue(true);
        }
        for (AnnotationRecord2 r2 : result) {
            addToCount(r2, show);
        }
        reindexAnnotations(index);
        notifySequenceChanged(index);
        return result;
    }

    public void notifySequenceChanged(int changedIndex) {
        viewer.annotationModel.fireChanged(changedIndex, changedIndex);
    }


    /**
     * delete a single annotation from this manager
     * @param r the annotation to remove
     */
    public void deleteAnnotation(final AnnotationRecord2 r) {
        // Disposal followed by a full refresh, so compaction renumbers the remaining records.
        clearSelectedAnnotation();
        removeAnnotation(r);
        notifySequenceChanged(r.getSequenceIndex());
        refreshAllAnnotations();
    }

    public List<Integer> findIndicesByType(final String typeName, int index) {
        // Matches on the record's name, not its type; like every findIndices call it disposes the
        // matches.
        return findIndices(new AnnotationFilter() {
            public boolean accept(AnnotationRecord2 r) {
                return typeName.equals(r.getName());
            }
        }, index);
    }

    public List<Integer> findIndicesByTypeAndQualifier(final String typeName, final String qualifier, int index) {
        // Matches the type, plus the record's value when qualifier is non-null.
        return findIndices(new AnnotationFilter() {
            public boolean accept(AnnotationRecord2 r) {
                return typeName.equals(r.getType()) && (qualifier == null || qualifier.equals(r.getValue()));
            }
        }, index);
    }

    private interface AnnotationFilter {
        boolean accept(AnnotationRecord2 r);
    }

    // Disposes each matching primary record on the global row and on the chosen sequence, -2
    // meaning all, and returns the indices that lost any, -1 for the global row; secondary lists
    // are not searched. Each affected sequence is notified and everything refreshed.
    private List<Integer> findIndices(AnnotationFilter decider, int matchingSequenceIndex) {
        List<Integer> result = new LinkedList<Integer>();
        int counter = 0;
        clearSelectedAnnotation();
        if (primaryGlobalAnnotations != null) {
            if (removeMatching(decider, primaryGlobalAnnotations)) {
                result.add(-1);
            }
        }
        if (primaryAnnotations != null) {
            for (List<AnnotationRecord2> r : primaryAnnotations) {
                if (matchingSequenceIndex == -2 || counter == matchingSequenceIndex) {
                    if (removeMatching(decider, r)) {
                        result.add(counter);
                    }
                }
                counter++;
            }
        }
        if (singleSequenceAnnotations != null) {
            if (matchingSequenceIndex == -2 || matchingSequenceIndex == singleSequenceIndex) {
                if (removeMatching(decider, singleSequenceAnnotations)) {
                    result.add(singleSequenceIndex);
                }
            }
        }

        for (Integer i : result) {
            notifySequenceChanged(i);
        }
        refreshAllAnnotations();
        return result;
    }

    private boolean removeMatching(AnnotationFilter decider, List<AnnotationRecord2> r) {
        boolean someRemoved = false;
        if (r != null) {
            for (AnnotationRecord2 record : r) {
                if (record.isRemoved()) {
                    continue;
                }
                if (decider.accept(record)) {
                    removeAnnotation(record);
                    someRemoved = true;
                }
            }
        }
        return someRemoved;
    }

    // True when the last cache rebuild counted any displayed record.
    public boolean hasEditingHistory() {
        return editingHistoryCount > 0;
    }

    public boolean hasAnnotations(int index) {
        // Negative indices, the global row included, report false.
        if (index < 0) return false;
        List<AnnotationRecord2> r = getResidueList(index, false);
        return !r.isEmpty();
    }

    /**
     * Apply the results of editing operations to a position
     *
     * @param sequenceIndex  the index of the sequence we are dealing with
     * @param residueIndex   residue index
     * @param allSequenceTo  the position to adjust, which may change during an edit operation
     *                       within the sequence as more is inserted or removed
     * @return a new sequence position
     */
    public int getAdjustedPosition(int sequenceIndex, int residueIndex, int allSequenceTo) {
        if (sequenceIndex < 0) {
            return allSequenceTo;
        }
        List<AnnotationRecord2> r = getResidueList(sequenceIndex, false);
        if (r.isEmpty()) {
            return allSequenceTo;
        }
        // primary: look for overlapping annotations and adjust appropriately
        for (AnnotationRecord2 record: r) {
            if (record.isRemoved()) continue;
            if (record.coversResidue(residueIndex + 1)) {
                // return the same distance away from the start of this annotation position
                int from0 = record.getIntervals().get(0).getFrom() - 1;
                assert from0 >= 0;
                if (from0 < 0) from0 = 0;
                assert from0 <= residueIndex : "annotationStart=" + from0 + " residueIndex=" + residueIndex;
                // The store position of the record's first 0-based start is found, and the
                // distance of allSequenceTo from it is translated by the record.
                int end = viewer.sequenceStore.findResidueIndex(sequenceIndex, from0, null);
                assert end >= 0;
                return record.translateIndex(allSequenceTo - end);
            }
        }
        // secondary: look for annotations at start or end
        for (AnnotationRecord2 record: r) {
            if (record.isRemoved()) continue;
            if (record.getIntervals().size() == 1) {
                SequenceAnnotationInterval interval = record.getIntervals().get(0);
               boolean par = false;
                int len = viewer.sequenceStore.getSequenceLength(sequenceIndex);
                // A position before the sequence attaches to an interval starting at 1, a position
                // at or past its length to one ending there.
                if (residueIndex < 0 && interval.getMinimumIndex() == 1) {
                    par = true;
                } else if (residueIndex >= len && interval.getMaximumIndex() == len) {
                    par = true;
                }
                if (par) {
                    int startResidueIndex = record.getIntervals().get(0).getFrom() - 1;
                    assert startResidueIndex >= 0;
                    int offset = viewer.sequenceStore.findResidueIndex(sequenceIndex, startResidueIndex, null);
                    // An unmapped start leaves the position unchanged.
                    if (offset == Integer.MIN_VALUE) return allSequenceTo;
                    int diff = allSequenceTo - offset;
                    return record.translateIndex(diff);
                }
            }
        }
        return allSequenceTo;
    }


    // Tests both ends: with a left extent of 20, residues 0..19 are trimmed, and with length 100
    // and a right extent of 11, residues 89 and above.
    public boolean isLeftTrimmed(int sequenceIndex, int residueIndex) {
        if (sequenceIndex == -1) {
            return false;
        }

        if (trimLeftExtents != null && residueIndex < trimLeftExtents[sequenceIndex]) {
            return true;
        }
        if (trimRightExtents != null && residueIndex >= viewer.sequenceStore.getSequenceLength(sequenceIndex) - trimRightExtents[sequenceIndex]) {
            return true;
        }
        return false;
    }

    // Same test, except the left extent is compared with position while the right end still uses
    // residueIndex.
    public boolean isLeftTrimmedAt(int sequenceIndex, int residueIndex, int position) {
        if (sequenceIndex == -1) {
            return false;
        }

        if (trimLeftExtents != null && position < trimLeftExtents[sequenceIndex]) {
            return true;
        }
        if (trimRightExtents != null && residueIndex >= viewer.sequenceStore.getSequenceLength(sequenceIndex) - trimRightExtents[sequenceIndex]) {
            return true;
        }
        return false;
    }

    // 0 for the global row or when no sequence has a left trim.
    public int getLeftTrimExtent(int sequenceIndex) {
        if (sequenceIndex == -1 || trimLeftExtents == null) {
            return 0;
        }
        return trimLeftExtents[sequenceIndex];
    }

    public int getRightTrimExtent(int sequenceIndex) {
        if (sequenceIndex == -1 || trimRightExtents == null) {
            return 0;
        }
        return trimRightExtents[sequenceIndex];
    }


    // isReversed true selects the extents of overhangs not directed left, false the left-directed
    // ones; residues within either end's extent count as overhang.
    public boolean isOverhang(int sequenceIndex, int residueIndex, boolean isReversed) {
        int[] leftOverhang = isReversed ? overhangLeftExtents : this.reverseOverhangLeftExtents;
        int[] rightOverhang = isReversed ? this.overhangRightExtents : this.reverseOverhangRightExtents;
        if (sequenceIndex == -1) {
            return false;
        }

        if (leftOverhang != null && residueIndex < leftOverhang[sequenceIndex]) {
            return true;
        }
        if (rightOverhang != null && residueIndex >= viewer.sequenceStore.getSequenceLength(sequenceIndex) - rightOverhang[sequenceIndex]) {
            return true;
        }
        return false;
    }


    public boolean isOverhangAt(int sequenceIndex, int residueIndex, int position, boolean isReversed) {
        int[] leftOverhang = isReversed ? overhangLeftExtents : this.reverseOverhangLeftExtents;
        int[] rightOverhang = isReversed ? this.overhangRightExtents : this.reverseOverhangRightExtents;
        if (sequenceIndex == -1) {
            return false;
        }

        if (leftOverhang != null && position < leftOverhang[sequenceIndex]) {
            return true;
        }
        if (rightOverhang != null && residueIndex >= viewer.sequenceStore.getSequenceLength(sequenceIndex) - rightOverhang[sequenceIndex]) {
            return true;
        }
        return false;
    }


    public int getVisibleAnnotationCount() {
        return visibleAnnotationCount;
    }

    // Total and visible occurrences; toString gives "3 of 10" when they differ, "3" when equal,
    // and an empty string when both are zero.
    public static class AnnotationCounts {
        public int total;
        public int visible;

        public String toString() {
            if (visible == 0 && total == 0) {
                return "";
            }
            String visibleString = StringUtilities.commaFormat(visible);
            if (visible != total) {
                visibleString += String.format(" of %,d", total);
            }
            return visibleString;
        }

        public String toParenthesizedString() {
            String result = toString();
            if (result.length() == 0) return "";
            return "(" + result + ")";
        }

        public void add2(AnnotationCounts bc) {
            total += bc.total;
            visible += bc.visible;
        }
    }

    public AnnotationCounts getCountsForTypes(Set<String> types) {
        AnnotationCounts result = new AnnotationCounts();
        // Copying into a HashSet drops duplicate names; a type whose own flag is hidden adds to
        // the total but nothing to visible.
        for (String type : new HashSet<String>(types)) {
            AnnotationCounts bc = viewer.annotationManager.getCountsForType(type);
            if (!isVisibleForQualifier(type, null)) {
                bc.visible = 0;
            }
            result.add2(bc);
        }
        return result;
    }

    public void onSequenceChanged(int sequenceIndex, int start, int end) {
        // does nothing
    }

    // Total is the type's count minus groups hidden in the annotation model; visible is the shown
    // groups plus ungrouped records. Count 10 with group A of 3 shown, group B of 4 hidden and 3
    // ungrouped gives total 6 and visible 6.
    public AnnotationCounts getCountsForType(String type) {
        AnnotationCounts result = new AnnotationCounts();
        AnnotationTypeState annotationType = viewer.annotationManager.getAnnotationType(type);
        if (annotationType != null) {
            result.total += annotationType.count;
            for (Map.Entry<String,Integer> entry : annotationType.qualifierCounts.entrySet()) {
                String qualifier = entry.getKey();
                if (viewer.annotationModel.isVisibleType(qualifier)) {
                    result.visible += entry.getValue();
                } else {
                    result.total -= entry.getValue();
                }
            }
            result.visible += annotationType.unqualifiedCount;
        }
        return result;
    }
    // layouts of visible annotations, by sequence index
    private AnnotationIndex2[] secondaryLayouts;
    private AnnotationIndex2[] primaryLayouts;

    // layouts of global annotations
    private AnnotationIndex2 globalSecondaryLayout;
    private AnnotationIndex2 globalPrimaryLayout;

    // Returns AnnotationIndex2.EMPTY rather than null for sequences without a layout, so callers
    // need no null check.
    public AnnotationIndex2 getPrimaryLayout(int sequenceIndex) {
        if (sequenceIndex == -1) {
            return globalPrimaryLayout != null ? globalPrimaryLayout : AnnotationIndex2.EMPTY;
        } else if (primaryLayouts != null && primaryLayouts[sequenceIndex] != null) {
            return primaryLayouts[sequenceIndex];
        } else {
            return AnnotationIndex2.EMPTY;

        }
    }

    public AnnotationIndex2 getSecondaryLayout(int sequenceIndex) {
        if (sequenceIndex == -1) {
            return globalSecondaryLayout != null ? globalSecondaryLayout : AnnotationIndex2.EMPTY;
        } else if (secondaryLayouts != null && secondaryLayouts[sequenceIndex] != null) {
            return secondaryLayouts[sequenceIndex];
        } else {
            return AnnotationIndex2.EMPTY;
        }
    }

    // cheap test to ensure that annotation state is sane
    public void checkIntegrity() {
        int count = viewer.getSequenceCount();
        if (count > 10) {
            return; // skip checks for many sequences
        }
        for (int i = 0; i < count; i++) {
            checkSequenceIntegrity(i);
        }
    }

    // Checks that each record's index equals its place in getAnnotation numbering and that any
    // selected annotation number is in range, throwing IllegalStateException on a mismatch.
    private void checkSequenceIntegrity(int sequenceIndex) {
        int count = countAnnotations(sequenceIndex, true);
        if (count > 100) {
            return; // skip checks for sequences with many annotations
        }
        for (int j = 0; j < count; j++) {
            AnnotationRecord2 r = viewer.annotationManager.getAnnotation(sequenceIndex, j);
            if (r.getIndex() != j) {
                throw new IllegalStateException("Annotation has index " + r.getIndex() + " but expected it to be " + j + " out of " + count);
            }
        }

        SequenceViewerSelectionState state = viewer.selectionModel.getState();
        if (state.getSelectedAnnotationSequence() == sequenceIndex && state.getSelectedAnnotationNumber() >= count) {
            throw new IllegalStateException("State=" + state + " but number of annotations on sequence " + sequenceIndex + "=" + count);
        }
    }

    // Integer.MIN_VALUE when secondary lists exist or no single slot is in use; otherwise the
    // single-slot index.
    public int getSingleSequenceIndex() {
        if (secondaryAnnotations != null) return Integer.MIN_VALUE;
        if (singleSequenceIndex < -1) return Integer.MIN_VALUE;
        return singleSequenceIndex;
    }

    public AnnotationRecord2 createAnnotation(SequenceAnnotation annotation, int positionInOriginalSequence, int sequenceIndex, String group) {
        // Looking up the type here registers a state for new type names before the record is ever
        // counted.
        return new AnnotationRecord2(annotation, positionInOriginalSequence, sequenceIndex, group, getAnnotationType(annotation.getType()));
    }

    public boolean hasExcludedRegion() {
        return hasExcludedRegion;
    }

    // A selection at the position wins; otherwise the residue index built by updateTranslations
    // decides, and a sequence without one is not highlighted.
    public boolean isHighlighted(int sequenceIndex, int residueIndex, int position) {
        if (viewer.selectionModel.isSelectedAt(sequenceIndex, residueIndex, position)) return true;

        AnnotationIndex set = getResidueAnnotations(sequenceIndex);
        if (set != null) {
            return set.covers(residueIndex, position);
        } else {
            return false;
        }
    }

    // Prefers the selected annotation, then the selection model's annotation for this sequence,
    // when it covers the 1-based residue; otherwise asks the residue index, returning null when
    // the sequence has none.
    public AnnotationRecord2 getAnnotationAt(int sequenceIndex, int residueIndex) {
        if (viewer.selectionModel.hasSelection()) {
            AnnotationRecord2 selected = viewer.selectionModel.getSelectedAnnotation();

            if (selected != null && selected.getSequenceIndex() == sequenceIndex && selected.covers(residueIndex+1, viewer.sequenceStore.getSequenceExtent(sequenceIndex))) {
                return selected;
            }

            AnnotationRecord2 selection = viewer.selectionModel.findAnnotation(sequenceIndex);
            if (selection != null && selection.covers(residueIndex+1, viewer.sequenceStore.getSequenceExtent(sequenceIndex))) {
                return selection;
            }
        }
        AnnotationIndex set = getResidueAnnotations(sequenceIndex);
        if (set != null) {
            return set.getAnnotationAt(residueIndex);
        } else {
            return null;
        }
    }

    private AnnotationIndex getResidueAnnotations(int sequenceIndex) {
        // Reads the sets assigned by updateTranslations.
        return residueAnnotationSets.get(sequenceIndex);
    }

}
