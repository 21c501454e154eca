/*
 * Keeps the sequence viewer's current selection and hover state, and turns mouse gestures,
 * keyboard moves and direct requests into new selection states. Most changes pass through
 * applySelection or updateSelectionFromMouse, which replace or edit the shared selectionState,
 * mark the matching annotation wrappers as selected and record the start and end locations. They
 * then trigger repaints, the selection manager and the registered listeners. The same state feeds
 * the status-bar text, which is built through the viewer's background runner, and the tooltip
 * chosen in updateToolTip. Pulse sizes come from the last selection time and the annotation layer
 * time, and a locked flag makes applySelection and selectByMouse return without changes.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.LabelPlacement;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.IntArrayBuilder;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.parsing.StringBuilderThanHandlesOutOfMemory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Each instance is bound to the single viewer passed to its constructor; every selection edit goes
 * through the one selectionState field it owns, and most helpers read viewer fields such as
 * residues, annotations and layout directly.
 */
public final class SequenceViewerSelectionController {

    /**
     * Source of residues, annotations, layout, zoom and repaint calls; it is set once in the
     * constructor and reached by almost every method.
     */
    private SequenceViewerManager viewer;
    
    /**
     * Current selection. applySelection and resetSelectionState replace it outright, while the
     * mouse, annotation and region-move methods edit it in place. getSelectionState hands out this
     * live object, whereas getSelectionSnapshot wraps it in a new state object.
     */
    private SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState();

    /**
     * When true, applySelection and selectByMouse return false at once without touching the state.
     */
    private boolean locked = false;
    
    /**
     * Only read by isInhibited, which also reports true whenever the viewer is in sequence list
     * mode.
     */
    private boolean inhibited = false;
    
    /**
     * Returns true unless some selected row with index 0 or above has a column between the min and
     * the inclusive max of the selection bounds that isGapColumn does not report as a gap.
     * Negative rows such as -1 are skipped, and with no regions the loop is empty, so the result
     * is true.
     */
    public boolean isSelectionVisible() {
        Interval range = getSelectionRange();
        for (SelectedRegion region : getSelectedRegions()) {
            for (int i : region.getSequences()) {
                if (i >= 0 && !viewer.residues.isGapColumn(i, range.getMin(), range.getMaxInclusive())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public boolean hasRegions() {
        return !selectionState.getSelectedRegions().isEmpty();
    }
    
    public Interval getSelectionRange() {
        return selectionState.getSelectionBounds();
    }

    public Interval getSelectionSpan() {
        return selectionState.getRegionSpan();
    }

    /**
     * Reports the state's hasDirectedRegion flag; getStatusText uses it to join the annotation
     * name with "in" rather than "for".
     */
    public boolean isCursorOnly() {
        return selectionState.hasDirectedRegion();
    }

    public List<SelectedRegion> getSelectedRegions() {
        return selectionState.copyRegions();
    }
    
    public SelectedRegion getPrimaryRegion() {
        return selectionState.getFirstDirectedRegion();
    }

    /**
     * Keeps only regions that cover at least one row but no columns. A region with rows [3,5) and
     * residues [10,10) is kept; one with residues [10,12) is not.
     */
    public List<SelectedRegion> getSequenceRegions() {
        List<SelectedRegion> list = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.getSelectedRegions()) {
            if (region.getSequences().getLength() > 0 && region.getResidues().getLength() == 0) {
                list.add(region);
            }
        }
        return list;
    }
    
    /**
     * Drag direction on a circular sequence. It is reset to null on each mouse press, set by the
     * first drag update that has a second point, and reused for the rest of that drag so later
     * updates extend the same way round.
     */
    private Boolean dragLeftward = null;
    
    /**
     * Moving end of the last selection. applySelection sets it from the state bounds, and
     * updateSelectionFromMouse sets it from the mouse point it is given.
     */
    SequenceViewerLocations.Location residueSelectEnd;

    /**
     * Anchor of the last selection, set the same way as residueSelectEnd; updateSelectionFromMouse
     * resolves it again only on a mouse press.
     */
    SequenceViewerLocations.Location residueSelectStart;
    
    /**
     * -2 means no row is hovered; updateToolTip, resetHover and the annotation removal handlers
     * put it back to -2.
     */
    private int hoverSequence = -2; // sequence number mouse is hovering over
    private int lastHoverSequence = -2; // sequence just hovered over
    private int hoverResidue = -1;  // 0-indexed residue number mouse is hovering over
    private int hoverResidueEnd = -1;  // 0-indexed residue number at the end location of the mouse
    private AnnotationPosition hoverAnnotation = null;
    /**
     * Holds the graph number of the hovered location; a change in it forces a full repaint in
     * updateToolTip.
     */
    private int hoverFlags = -1;
    /**
     * Holds the location's isAnnotationHit flag. toggleAnnotation only clears the pulse time when
     * this is false.
     */
    private boolean hoverPartial = false;
    
    /**
     * Returns the hover annotation only when the asked row is the hovered row and the annotation's
     * own sequence index is that row as well; otherwise null.
     */
    public AnnotationPosition getHoverAnnotation(int sequence) {
        if (sequence == hoverSequence && hoverAnnotation != null && hoverAnnotation.getSequenceIndex() == sequence) {
            return hoverAnnotation;
        } else {
            return null;
        }
    }
    
    /**
     * Returns the wrapper's isOutOfBounds result for the selected annotation position, which may
     * be null.
     */
    public boolean matchesSelectedAnnotation(SequenceAnnotationWrapper annotationInterface) {
        return annotationInterface.isOutOfBounds(selectionState.getSelectedAnnotation());
    }
    
    /**
     * Same test as matchesSelectedAnnotation, made against the hover annotation position instead.
     */
    public boolean matchesHoverAnnotation(SequenceAnnotationWrapper annotationInterface) {
        return annotationInterface.isOutOfBounds(hoverAnnotation);
    }
    
    public boolean hasHoverAnnotation() {
        return hoverAnnotation != null;
    }
    
    public boolean hasSelectedAnnotation() {
        return selectionState.getSelectedAnnotation() != null;
    }

    public AnnotationPosition getSelectedAnnotation(int sequence) {
        AnnotationPosition annotationPosition = selectionState.getSelectedAnnotation();
        if (annotationPosition != null && annotationPosition.getSequenceIndex() == sequence) {
            return annotationPosition;
        } else {
            return null;
        }
    }

    /**
     * False when either position is null or the first wrapper has no display type name. Otherwise
     * it asks whether the second wrapper is in the group named by the first one's display type, so
     * the test is made only from the first annotation's side.
     */
    public boolean areSameAnnotationName(AnnotationPosition ann1, AnnotationPosition ann2) {
        if (ann1 == null || ann2 == null) {
            return false;
        } else {
            String typeName = viewer.annotations.getWrapper(ann1).getDisplayTypeName();
            if (typeName == null) {
                return false;
            } else {
                return viewer.annotations.getWrapper(ann2).isInGroup(typeName);
            }
        }
    }
    
    public SequenceViewerSelectionController(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * Returns whether newState equals the old state, not whether anything changed. The old
     * annotations are unmarked before the state is replaced, and the new ones are marked only
     * after adjustToSequence has fitted the state to the viewer, so wrappers of dropped
     * annotations do not stay marked. It then resets both selection locations, clears caches, may
     * zoom, repaints and notifies.
     */
    public boolean applySelection(SequenceViewerSelectionState newState, boolean fromShiftClick, boolean reversedSelection) {
        if(locked) return false;
        // Compared before the replacement, because afterwards selectionState is a different object
        // built from newState.
        boolean selectionUnchanged = selectionState.equals(newState);
        setAnnotationsSelected(selectionState, false);
        // The controller keeps a new state object built from newState rather than the caller's
        // instance.
        selectionState = new SequenceViewerSelectionState(newState);
        selectionState.adjustToSequence(viewer);
        
        Interval selectedVisibleIndex = selectionState.getAnchorInterval();
        Interval selectedSequence = selectionState.getLastAddedSequenceBounds();

        // A selected annotation must sit on exactly one row, the single row of the last-added
        // sequence bounds; any other combination throws with both the state and the wrapper in the
        // message.
        if (selectionState.getSelectedAnnotation() != null && 
                (selectedSequence.getLength() != 1 || selectedSequence.getMin() != selectionState.getSelectedAnnotation().getSequenceIndex())) {
            throw new IllegalStateException("Somehow got into a state where annotation doesn't match selection. state=" + selectionState + " and anno=" + viewer.annotations.getWrapper(selectionState.getSelectedAnnotation()));
        }
        setAnnotationsSelected(selectionState, true);

        // Start and end locations take their rows from the last-added sequence bounds and their
        // columns from the anchor interval, and both carry the selected annotation, so later mouse
        // updates can tell that an annotation was involved.
        residueSelectStart = new SequenceViewerLocations.Location(selectedSequence.getMin(), selectedVisibleIndex.getMin(), selectionState.getSelectedAnnotation(), -1);
        residueSelectEnd = new SequenceViewerLocations.Location(selectedSequence.getMaxInclusive(), selectedVisibleIndex.getMaxInclusive(), selectionState.getSelectedAnnotation(), -1);
        updateAfterSelectionChange();
        // A shift-click on an initialized viewer zooms to the span between the two locations at
        // the current level. This happens outside alignment mode, or in alignment mode when the
        // current zoom level exceeds the visible height. Before initialization it instead resets
        // the zoom to 0, and in alignment mode it also moves to location (0, 0).
        if (fromShiftClick && viewer.initialized && (!viewer.controls.layoutOptions.isAlignmentMode() || viewer.zoom.currentLevel > viewer.layout.visibleHeight)) {
            viewer.zoom.setZoomAt(viewer.zoom.currentLevel, new SequenceViewerZoom.ZoomLevel(residueSelectStart ,residueSelectEnd));
        } else if (fromShiftClick && !viewer.initialized) {
            if (viewer.controls.layoutOptions.isAlignmentMode()) {
                viewer.setVisibleLocation(new SequenceViewerLocations.Location(0, 0));
            }
            viewer.setZoomLevel(0.0);
        }
        viewer.repaintCanvasNoPaint();
        notifySelectionChanged();
        // selectAll passes true here, which limits further zooming to zooming out.
        if (reversedSelection) {
            viewer.zoom.setZoomLimit(SequenceViewerZoom.AllowedZoom.OUT_ONLY);
        }
        // Only a real change in sequence list mode stamps the time; that stamp drives the left
        // pulse computed in updatePulses.
        if(!selectionUnchanged && viewer.displayState.isSequenceListMode()) {
            lastSelectionTime = SystemUtilities.milliTime();
        }
        return selectionUnchanged;
    }

    /**
     * 0 means no pulse; clearLastSelectionTime resets it so a selection does not pulse.
     */
    private long lastSelectionTime = 0;
    private int leftPulse =0;
    private int rightPulse=0;
    private boolean pulsing = false;

    public void clearLastSelectionTime() {
        lastSelectionTime = 0;
    }

    public int getLeftPulse() {
        return leftPulse;
    }

    public int getRightPulse() {
        return rightPulse;
    }

    /**
     * Recomputes both pulse sizes; a cancelled call leaves them at 0 with pulsing false. While the
     * zoom animates, any time stamp less than one second old is moved forward to now, so the pulse
     * does not run out during the animation. The left pulse follows the last selection time and
     * the right pulse the annotation layer time.
     */
    public void updatePulses(boolean cancelled) {
        pulsing = false;
        leftPulse = 0;
        rightPulse = 0;
        if(cancelled) {
            return;
        }

        if(viewer.zoom.isAnimating()) {
            long now = SystemUtilities.milliTime();
            if(lastSelectionTime > 0 && lastSelectionTime > now - 1000) {
                lastSelectionTime = now;
            }

            if(viewer.annotations.annotationLayers != null && viewer.annotations.annotationLayers.getTime() > 0 && viewer.annotations.annotationLayers.getTime() > now - 1000) {
                viewer.annotations.annotationLayers.setTime(now);
            }
        }

        leftPulse = computePulse(lastSelectionTime);
        rightPulse = computePulse(viewer.annotations.annotationLayers != null ? viewer.annotations.annotationLayers.getTime() : 0);                
        // pulsing is set when either pulse is still running, that is when computePulse returned 0
        // or more, and only then are negative results clamped to 0 for the getters.
        if(leftPulse >=0 || rightPulse >=0) {
            pulsing = true;
        }
        if(leftPulse <0) leftPulse =0;
        if(rightPulse <0) rightPulse =0;
    }

    /**
     * Returns -1 for no pulse: a zero time, a duration or maxPulse of 0 or less, or elapsed time
     * outside [0, duration). Otherwise the size rises linearly to the middle of the duration and
     * falls back. Example: duration 1000 and maxPulse 8; after 250 ms, dHalf is 500, so 1 +
     * (250/500 × 8) = 5. After 750 ms, d2 mirrors to 250 and also gives 5, and after 500 ms the
     * peak is 9.
     */
    private int computePulse(long time) {
        if(time == 0) return -1;
        long d = SystemUtilities.milliTime() - time;
        int duration = viewer.controls.pulseSettings.duration.getValue();
        int maxPulse = viewer.controls.pulseSettings.maxPulse.getValue();
        if(duration <=0 || maxPulse <=0) return -1;
        if(d < 0 || d >= duration) return -1;
        
        int dHalf = duration / 2;
        int d2 = (int)d;
        if(d2 > dHalf) {
            d2 =  duration - d2;
        }
        return 1 + (int)((d2 / (double) dHalf) * maxPulse);
    }

    public boolean isPulsing() {
        return pulsing;
    }

    /**
     * Marks every annotation in the current state as selected again, without changing the state or
     * notifying anyone.
     */
    public void refreshSelection() {
        setAnnotationsSelected(selectionState, true);
    }

    private void setAnnotationsSelected(SequenceViewerSelectionState viewerSelection, boolean selected) {
        for (AnnotationPosition anno : viewerSelection.getAnnotations()) {
            viewer.annotations.getWrapper(anno).setSelected(selected);
        }
    }

    /**
     * Shorthand with no shift-click zoom and no zoom limit; it returns true when the state was
     * already equal.
     */
    public boolean setSelection(SequenceViewerSelectionState state) {
        return applySelection(state, false, false);
    }

    public boolean setRegions(SelectedRegion... regions) {
        return setSelection(new SequenceViewerSelectionState(regions));
    }

    public boolean setRegionList(List<SelectedRegion> regionList) {
        return setSelection(new SequenceViewerSelectionState(regionList));
    }

    /**
     * Last state that notifySelectionChanged reported. saveSelectionSnapshot overwrites it without
     * notifying, so an edit made just before that call is treated as already reported.
     */
    private SequenceViewerSelectionState previousSelection = null;

    private void saveSelectionSnapshot() {
        previousSelection = new SequenceViewerSelectionState(selectionState);
    }

    /**
     * Does nothing when the current state equals the last reported one. Otherwise it records a
     * copy, repaints everything, tells the selection manager and fires the listeners, in that
     * order.
     */
    private void notifySelectionChanged() {
        SequenceViewerSelectionState newSelection = getSelectionSnapshot();
        if(newSelection.equals(previousSelection)) {
            return;
        }
        previousSelection = new SequenceViewerSelectionState(newSelection);

        viewer.repaintAll();
        viewer.selectionManager.notifyDataChanged();
        listeners.fire();
    }
    
    /**
     * Covers rows from the minimum sequence number up to the sequence count and columns 0 to
     * maxSequenceLength. The reversed flag passed to applySelection limits zoom to zooming out.
     */
    public void selectAll() {
        SelectedRegion region = new SelectedRegion(viewer.getMinimumSequenceNumber(), viewer.getSequenceCount(), 0, viewer.maxSequenceLength);
        SequenceViewerSelectionState state = new SequenceViewerSelectionState(region);
        applySelection(state, false, true);

    }

    /**
     * Replaces the selection, row by row, with the gaps between the selected intervals of each
     * row. A row is left-directed only when all of its intervals are. Merged intervals are sorted
     * by min, and the gaps between neighbours become the new regions.
     */
    public void invertSelection() {
        DebugLog.logMessage("SequenceViewer: invertSelection");

        //note that min = inclusive, but maxExclusive = exclusive

        List<SelectedRegion> inverse = new ArrayList<SelectedRegion>();

        final SequenceViewerSelectionState selection = getSelectionSnapshot();
        Interval range = selection.getRegionSpan();
        final Comparator<Interval> comparator = new Comparator<Interval>() {
            public int compareByMin(Interval interval1, Interval interval2) {
                return interval1.getMin() - interval2.getMin();
            }

            public int compare(final Interval o1, final Interval o2) {
                return compareByMin(o1, o2);
            }
        };

        // Iterates every row in the region span; rows of the span with no intervals are skipped.
        for (Integer sequence : range) {

            List<Interval> set = selection.getRegionsAt(sequence);
            if(set.isEmpty()) {
                continue;
            }

            boolean directedLeft = true;
            for(Interval interval : set) {
                if(!interval.isDirectedLeft()) {
                    directedLeft = false;
                }
            }

            // Merging first means overlapping intervals leave no empty or negative gap between
            // them.
            List<Interval> intervalList = new ArrayList<Interval>(Interval.merge(set));
            Collections.sort(intervalList, comparator);

            // One-row sequence interval shared by all the new regions of this row.
            Interval newRegion = new Interval(sequence);
            int sequenceLength = viewer.residues.getSequenceLength(sequence);

            //check for circular sequence first
            if(viewer.isCircularSequence(sequence)) {
                // On a circular sequence, a copy of the first interval shifted by one length is
                // appended, so the stretch from the last interval round to the first also becomes
                // a gap region.
                intervalList.add(intervalList.get(0).offsetBy(sequenceLength));
            } else {
                //add the leading and trailing gaps
                int minimumGapStart = viewer.residues.getLeadingGaps(sequence);
                int maximumGapEnd = viewer.residues.getTrailingGaps(sequence);

                // On a linear sequence, zero-width markers at the leading-gap position and the
                // trailing-gap position let the uncovered ends become regions. Example: positions
                // 0 and 100 with [10,20) and [30,40) selected give [0,10), [20,30) and [40,100).
                if(intervalList.get(0).getMin() > minimumGapStart) {
                    intervalList.add(0, new Interval(minimumGapStart, minimumGapStart));
                }
                if(intervalList.get(intervalList.size() - 1).getMaxExclusive() < maximumGapEnd) {
                    intervalList.add(new Interval(maximumGapEnd, maximumGapEnd));
                }
            }

            for (int i = 0; i < intervalList.size() - 1; i++) {

                Interval interval1 = intervalList.get(i);
                Interval interval2 = intervalList.get(i + 1);

                Interval between = new Interval(interval1.getMaxExclusive(), interval2.getMin());

                // A gap that starts at or past the sequence length came from the circular copy, so
                // it is moved back by one length into range.
                if(between.getMin() >= sequenceLength) {
                    between = between.offsetBy(-sequenceLength);
                }

                if(directedLeft) {
                    between = between.reverse();
                }

                SelectedRegion rev = new SelectedRegion(newRegion, between);
                inverse.add(rev);
            }

        }

        // Above 10,000 regions the user must confirm. Cancelling leaves the selection untouched;
        // continuing reports an incident and logs the warning before applying.
        int size = inverse.size();
        if(size > 10000) {
            String message = String.format("Warning: Inverting the selection is going to create %,d regions. This could cause Geneious to perform poorly or hang. Are you sure you want to continue?",
                    size);
            if(!Dialogs.showContinueCancelDialog(message, "Lots of regions", null, Dialogs.DialogIcon.WARNING)) {
                return;
            } else {
                TalkbackIncidentFactory.reportIncident("Selecting large inverted region");
                DebugLog.logWarning("Continuing despite warning: " + message);
            }
        }
        
        applySelection(new SequenceViewerSelectionState(inverse), false, false);

    }
    
    /**
     * Runs buildSelectedText under the sequence loader's progress display and returns its text, or
     * null when it was cancelled or ran out of memory.
     */
    public String copySelection(final boolean includeNames, final boolean useFullPaddedText) {
        return viewer.sequenceLoader.runWithProgress("Copying", true, false, new RunnableWithProgress<String>() {
            public String copyText(ProgressListener listener) {
                return buildSelectedText(includeNames, useFullPaddedText, listener);
            }

            public String run(ProgressListener listener) {
                return copyText(listener);
            }
        });
    }
    
    /**
     * Two passes over the selected rows. The first finds the longest name among rows in the
     * document and notes whether the consensus row -1 is selected. The second writes one line per
     * row. Progress is split 1:1:4 across the name pass, the consensus computation and the text
     * pass. With paddedResidues false only the names are written, and with includeNames also false
     * each line is empty.
     */
    private String buildSelectedText(boolean includeNames, boolean paddedResidues, ProgressListener listener) {
        try {
            StringBuilderThanHandlesOutOfMemory builder = new StringBuilderThanHandlesOutOfMemory();
            int maxNameLength = 0;

            Iterable<Integer> selectedSequenceIndices = selectionState.iteratePositions();
            int length = selectionState.getSequenceCount();
            CompositeProgressListener composite = new CompositeProgressListener(listener, new double[] {1, 1, 4});
            int count = 0;
            boolean selectionContainsConsensus = false;
            for(int selectedSequenceIndex : selectedSequenceIndices) {
                if(selectedSequenceIndex == -1) selectionContainsConsensus = true;
                // Progress is reported every 100 rows; a true result from setProgress means
                // cancel, which returns null.
                if(count < length && count % 100 == 0) {
                    if(composite.setProgress(count, length)) {
                        return null;
                    }
                }
                count++;

                // Rows below the minimum sequence number or at or past the sequence count are
                // outside this document and are skipped in both passes.
                if(selectedSequenceIndex >= viewer.getMinimumSequenceNumber() && selectedSequenceIndex <= viewer.getSequenceCount() - 1) { //ignore sequences outside of those in this document
                    maxNameLength = Math.max(maxNameLength, viewer.names.getName(selectedSequenceIndex).length());
                }
            }
            composite.beginNextSubtask();

            boolean first = true;
            count = 0;
            boolean dots = viewer.controls.copyOptions.upperCase.getValue() && viewer.controls.copyOptions.dotsForMatches.getValue();
            // The consensus is computed only when its row is selected and residues will be copied,
            // since this can be slow and can be cancelled.
            if(selectionContainsConsensus && paddedResidues) {
                viewer.consensus.computeConsensus(composite);
                if (composite.isCanceled()) {
                    return null;
                }
            }
            composite.beginNextSubtask();
            for(int selectedSequenceIndex : selectedSequenceIndices) {
                if(count < length && count % 100 == 0) {
                    if(composite.setProgress(count, length)) {
                        return null;
                    }
                }
                count++;
                if(selectedSequenceIndex < viewer.getMinimumSequenceNumber() || selectedSequenceIndex > viewer.getSequenceCount() - 1) { //ignore sequences outside of those in this document
                    continue;
                }

                if(!first) builder.append("\n");
                first = false;

                if(includeNames) {
                    String name = viewer.names.getName(selectedSequenceIndex);
                    builder.append(name);
                    // Names are followed by ": " and padded with spaces to the longest name, so
                    // the residues of all rows start in the same column.
                    if(paddedResidues) {
                        builder.append(": ");

                        int nameLength = name.length();
                        for(int i=0; i<maxNameLength - nameLength; i++) {
                            builder.append(" ");
                        }
                    }
                }

                if(paddedResidues) {
                    CharSequence residues = viewer.residues.getSequence(selectedSequenceIndex);
                    
                    // A circular sequence is repeated four times, so intervals that run past the
                    // origin can still be cut out by subSequence.
                    if(viewer.isCircularSequence(selectedSequenceIndex)) {
                        residues = CharSequenceUtilities.repeatedCharSequence(residues, 4);
                    }

                    for (Interval interval : selectionState.getRegionsAt(selectedSequenceIndex)) {
                        // An interval that ends before the leading gaps is shifted up by the
                        // display length when it still fits within maxSequenceLength. Example:
                        // display length 1000, maximum 2000, leading gaps 1000, interval [10,20)
                        // becomes [1010,1020).
                        if (selectedSequenceIndex >= 0 && viewer.getDisplayMaxLength() > 0 && interval.getMaxExclusive() < viewer.residues.getLeadingGaps(selectedSequenceIndex) && interval.getMaxExclusive() + viewer.getDisplayMaxLength() <= viewer.maxSequenceLength) {
                            interval = interval.offsetBy(viewer.getDisplayMaxLength());
                        }
                        int start = interval.getMin();
                        int end = interval.getMaxExclusive();

                        // Both ends are clamped to the text length, so subSequence cannot throw;
                        // an interval fully past the end yields an empty string.
                        if (start > residues.length()) {
                            start = residues.length();
                        }
                        if (end > residues.length()) {
                            end = residues.length();
                        }
                        CharSequence region = residues.subSequence(start, end);

                        // Dots mode needs both the upper case and the dots-for-matches options.
                        // Each non-gap residue that countMatches counts at least once becomes '.',
                        // and gaps are copied as they are.
                        if (dots) {
                            for (int i = start; i < end; i++) {
                                char base = Character.toUpperCase(region.charAt(i - start));
                                if (base != '-') {
                                    int matchCount = viewer.displayState.matchCounter.countMatches(selectedSequenceIndex, i, false, null, base);
                                    if (matchCount > 0) {
                                        base = '.';
                                    }
                                }
                                builder.append(base);
                            }
                        } else {
                            region = CharSequenceUtilities.asUpperCase(region);
                            builder.append(region);
                        }
                    }
                }
            }
            return builder.toString();
        } catch (StringBuilderThanHandlesOutOfMemory.StringBuilderOutOfMemory e) {
            ErrorUtilities.showErrorDialog("Not enough free memory to get selected text", e, "Not enough free memory",
                    null, Dialogs.DialogIcon.INFORMATION, false);
        }
        return null;
    }

    /**
     * @param completeEmptySelection If false, a selection containing the consensus sequence is not valid
     * @return false if the consensus is selected and that isn't allowed, otherwise whether the selection has a directed region
     */
    public boolean isSelectionValid(boolean completeEmptySelection) {
        if(!completeEmptySelection && selectionState.isPositionSelected(-1)) {
            return false;
        }
        return selectionState.hasDirectedRegion();
    }

    /**
     * Runs after every real selection change: it drops the annotation layout cache, ends any
     * layout editing and queues the status text rebuild.
     */
    private void updateAfterSelectionChange() {
        viewer.annotationLayout.clearCache();
        viewer.layoutSettings.clearEditing();
        scheduleTooltipUpdate();
    }
    
    /**
     * One shared instance, so isTooltipScheduled can ask the background runner whether it is still
     * pending.
     */
    private Runnable tooltipRunnable = new Runnable() {
        public void run() {
            String newText = getStatusText();
            viewer.statusMessages.setStatusText(newText);
        }
    };
    
    public void scheduleTooltipUpdate() {
        viewer.backgroundRunner.runLater(tooltipRunnable, 0, true);
    }
    
    public boolean isTooltipScheduled() {
        return viewer.backgroundRunner.isScheduled(tooltipRunnable);
    }
    
    /**
     * Passed to getColumnForResidue in getSelectionDescription; when notified it queues the status
     * text again.
     */
    private SimpleListener viewerChangedListener = new SimpleListener() {
        public void objectChanged() {
            scheduleTooltipUpdate();
        }
    };
    
    /**
     * Appended in parentheses to the selection description. setSelectionNote queues an update only
     * when the note really changes, with null handled by safeEquals.
     */
    private String selectionNote = null;

    public void setSelectionNote(String note) {
        if (!GeneralUtilities.safeEquals(selectionNote, note)) {
            selectionNote = note;
            scheduleTooltipUpdate();
        }
    }
    
    /**
     * In single-sequence view, an index past the maximum length is reduced modulo that length for
     * display. Example: maximum 1000 and index 1250 give 250; an index equal to 1000 is left as it
     * is.
     */
    private int wrapIndex(int i) {
        if (viewer.getMaxSequenceLength() > 0 && i > viewer.getMaxSequenceLength() && viewer.isSingleSequenceView()) {
            i = i % viewer.getMaxSequenceLength();
        }
        return i;
    }
    
    /**
     * Empty unless hover is enabled and the hovered row and residue are inside that row. The
     * consensus row -1 with no consensus also gives an empty string. Quality is the larger of the
     * value at the residue and the value one display length later, when that lies within the
     * graph.
     */
    private String getResidueDescription() {
        int residue = getHoverResidue();
        int sequence = getHoverSequence();
        String info = "";
        if(viewer.hoverState.isEnabled() && sequence >= viewer.getMinimumSequenceNumber() && residue >= 0 && residue < viewer.residues.getSequenceLength(sequence)) {
            if(sequence == -1 && !viewer.consensus.hasConsensus()) {
                return "";
            }
            char c = viewer.residues.getResidue(sequence, residue);
            NucleotideGraph graph = viewer.graphs.getGraph(sequence);
            int quality = -1;
            if(graph != null && graph.hasSequenceQualities()) {
                quality = graph.getSequenceQuality(residue);
                int displayMaxLength = viewer.getDisplayMaxLength();
                if(displayMaxLength > 0 && residue + displayMaxLength < graph.getSequenceLength()) {
                    quality = Math.max(quality, graph.getSequenceQuality(residue + displayMaxLength));
                }
            }
            info = describeResidue(c, viewer.isNucleotide(), quality);
            // Translation text is added only for nucleotides and only when the residue itself
            // produced a description.
            if(info.length() > 0 && viewer.isNucleotide()) {
                info += getTranslationDescription();
            }
            if(viewer.debugOptions.isClassDebug() && sequence >= 0) {
                info += " Class: " + getSimpleClassName(viewer.residues.getSequence(sequence).getClass()) + "/" + getSimpleClassName(viewer.getDocument(sequence).getClass());
            }
        }
        return info;
    }

    /**
     * Keeps the text after the last dot; a name with no dot, or with a dot only at index 0, is
     * returned whole.
     */
    private static String getSimpleClassName(Class clazz) {
        String classNameWithPackage = clazz.getName();
        int simpleNameIndex = classNameWithPackage.lastIndexOf('.');
        if (simpleNameIndex > 0) {
            return classNameWithPackage.substring(simpleNameIndex+1);
        }
        return classNameWithPackage;
    }

    /**
     * Returns an empty string when the character has no state. A gap gives "-/Gap". A code whose
     * canonical states are all the canonical states gives "= Unknown". A code with several but not
     * all canonical states lists them joined by "or". Anything else goes to describeState.
     * Example: a residue with quality 30 gets " - quality 30" before the closing bracket; gaps
     * never get a quality.
     */
    private String describeResidue(char residue, boolean isNucleotide, int quality) {
        State state;
        int canonicalStateCount;
        if (isNucleotide) {
            state = Nucleotides.getState(residue);
            canonicalStateCount = Nucleotides.getCanonicalStateCount();
        } else {
            state = AminoAcids.getState(residue);
            canonicalStateCount = AminoAcids.getCanonicalStateCount();
        }
        if(state != null) {
            StringBuilder suffix = new StringBuilder();
            suffix.append(" (");

            Set<State> canonicalStates = state.getCanonicalStates();
            if (residue == '-') {
                suffix.append(residue).append("/").append("Gap");
            } else if(canonicalStates.size() == canonicalStateCount) {
                suffix.append(residue).append(" = Unknown"); //'Any' or 'N' state
            } else if(canonicalStates.size() > 1 && canonicalStates.size() < canonicalStateCount) {
                suffix.append(residue);
                suffix.append(" = ");
                int count = 0;
                for(State canonicalState : canonicalStates) {
                    if(count++ > 0) {
                        suffix.append(" or ");
                    }
                    suffix.append(describeState(canonicalState.getCode().charAt(0), canonicalState));
                }
            } else {
                suffix.append(describeState(residue, state));
            }
            if(quality >= 0 && residue != '-') {
                suffix.append(" - quality ").append(quality);
            }
            suffix.append(")");
            return suffix.toString();
        }
        return "";
    }

    /**
     * Amino acids give "code/three-letter name/full name", with '*' shown as a stop codon.
     * Nucleotides give the state's code, except that 'U' is returned as "U" itself.
     */
    private static String describeState(char baseCode, State state) {
        String divider = "/";
        if (state instanceof AminoAcidState) {
            if (baseCode == '*') {
                return "*" + divider + "Stop codon";
            } else {
                AminoAcidState aminoAcidState = (AminoAcidState) state;
                return aminoAcidState.getCode() + divider + aminoAcidState.getThreeLetterName() + divider + aminoAcidState.getFullName();
            }
        } else {
            if (baseCode == 'U') {
                return "U";
            } else {
                return state.getCode();
            }
        }
    }

    /**
     * Empty when hover is disabled or no row is hovered (-2). Otherwise it adds the 1-based
     * position with its residue details, mapping details, the row name when there are several
     * sequences, pair details when the residue is reported as not aligned, and the hovered graph's
     * value. "Mouse" is prefixed only when something was added.
     */
    private String getMouseDescription() {
        if(!viewer.hoverState.isEnabled()) {
            return "";
        }
        //this gets displayed in the position where the mouse is hovering
        String info = "";
        int currentSequence = getHoverSequence();
        if (currentSequence == -2) {
            return "";
        }
        if(getHoverResidue() >= 0) {
            String residueLabel = viewer.isNucleotideOff() ? "residue" : "base";
            if (viewer.isAlignment()) {
                residueLabel = "column";
            }
            info += " over " + residueLabel + " " + StringUtilities.commaFormat(getHoverResidue() + 1) + getResidueDescription();
        }
        info += getMappingDescription(currentSequence);
        if(viewer.getSequenceCount() > 1) {
            info += " in " + viewer.names.getName(currentSequence);
            if(currentSequence >= 0 && viewer.residues.isAligned(currentSequence, getHoverResidue(), null) == MaybeBoolean.False) {
                info += getPairDescription(currentSequence);
            }
        }
        
        AnnotationGraph graph = viewer.hoverState.getGraph();
        if(graph != null && getHoverResidue() >= 0) {
            if (graph.getValues().hasValues() && graph.isVisible()) {
                int sequenceLength = graph.getSequenceIndex() >= 0 ? viewer.residues.getSequenceLength(graph.getSequenceIndex()) : viewer.maxSequenceLength;
                if (viewer.getDisplayMaxLength() > 0) {
                    sequenceLength = viewer.getDisplayMaxLength();
                }
                if (getHoverResidue() >= sequenceLength) {
                    //case for overlapping positions on other side of circular sequence
                    //don't show node value in this case
                } else {
                    Double value = graph.getValues().getValue(getHoverResidue());
                    if(value != null) {
                        // Values are shown with two decimals, and a ".00" ending is dropped: 3.0
                        // shows as "3", while 3.25 stays "3.25".
                        String numberString = String.format("%1.2f", value);
                        if(numberString.endsWith(".00")) {
                            numberString = numberString.substring(0, numberString.length() - 3);
                        }
                        info += ". " + graph.getName() + "=" + numberString;
                    }
                }
            }
        }
        if(info.length() > 0) {
            info = "Mouse" + info;
        }
        return info;
    }
    
    /**
     * Joins the two parts inside one pair of brackets, quality first. Example: quality 40 and 3
     * mapped locations give " (Mapping Quality=40, #Mapped Locations=3)"; with neither part the
     * result is empty.
     */
    private String getMappingDescription(int sequenceNumber) {
        String mappedLocationsPart = getMappedLocationsText(sequenceNumber);
        String mappingQualityPart = getMappingQualityText(sequenceNumber);

        if(mappedLocationsPart.isEmpty() && mappingQualityPart.isEmpty()) {
            return "";
        }

        String result = " (";
        if(!mappingQualityPart.isEmpty()) {
            result += mappingQualityPart;
        }
        if(!mappedLocationsPart.isEmpty()) {
            if(!mappingQualityPart.isEmpty()) {  //both present
                result += ", ";
            }
            result += mappedLocationsPart;
        }
        return result + ")";
    }

    /**
     * A count of exactly 1 is not shown; any other count, including 0, is.
     */
    private String getMappedLocationsText(int sequenceNumber) {
        int mappedLocationsCount = viewer.mappingInfo.getMappedCount(sequenceNumber);
        if(mappedLocationsCount == 1) {
            return "";
        }
        return "#Mapped Locations=" + mappedLocationsCount;
    }

    private String getMappingQualityText(int sequenceNumber) {
        int mappingQuality = viewer.mappingInfo.getMappingQuality(sequenceNumber);
        if(mappingQuality != -1) {
            return "Mapping Quality=" + mappingQuality;
        }
        return "";
    }

    /**
     * Needs a mate index of 0 or more, and negative rows never have one. In alignments the text
     * gives the actual and expected distance when the pair is orientated and a warning when it is
     * not; elsewhere it gives only the expected distance. The mate's name is then added.
     */
    private String getPairDescription(int sequenceNumber) {
        String info = "";

        int pairNumber = sequenceNumber >= 0 ? viewer.pairedReads.getMateIndex(sequenceNumber) : -1;
        if(pairNumber >= 0) {
            if(viewer.isAlignment()) {
                if(viewer.rowPainter.isOrientated(sequenceNumber)) {
                    info += " at distance " + viewer.rowPainter.getDistance(sequenceNumber) + " (expected " + viewer.rowPainter.getExpectedDistance(sequenceNumber) + ")";
                } else {
                    info += " but sequences are not correctly orientated";
                }
            } else {
                info += " (expected distance " + viewer.rowPainter.getExpectedDistance(sequenceNumber) + ")";
            }
            info += " paired with " + viewer.names.getName(pairNumber);
        }
        return info;
    }

    /**
     * Selection text comes first, then the annotation joined by "in" for a cursor-only state or
     * "for" otherwise, then ". " and the mouse text.
     */
    private String getStatusText() {
        String info = getSelectionDescription();
        String annotationDescription = getAnnotationDescription();
        if(annotationDescription.length() > 0) {
            if(viewer.selectionController.isCursorOnly()) {
                info += " in " + annotationDescription;
            } else {
                info += " for " + annotationDescription;
            }
        }
        if(info.length() > 0) {
            info += ". ";
        }
        return info + getMouseDescription();
    }
    
    /**
     * Builds the text for the current selection: a cursor position, one selected unit or a covered
     * range, each 1-based and wrapped for single-sequence view. In an alignment with a single
     * selected row it adds the matching positions in the ungapped sequence. plural holds the unit
     * word for original positions, while singular switches to "column" in alignments.
     */
    private String getSelectionDescription() {
        //this gets displayed next to the cursor next to the 'arrow' image
        String plural = viewer.isNucleotideOff() ? "residue" : "base";
        String pluralS = viewer.isNucleotideOff() ? "residues" : "bases";
        String singular = plural;
        String singularS = pluralS;
        if(viewer.isAlignment()) {
            singular = "column";
            singularS = "columns";
        }
        
        List<SelectedRegion> regions = selectionState.copyRegions();
        if(regions.isEmpty()) {
            return "";
        }
        
        Interval regionSpan = getSelectionRange();
        
        boolean isSelectedInSingleSequence = regions.size() == 1 && regions.get(0).getSequences().getLength() == 1;
        int selectedSequence = isSelectedInSingleSequence ? regions.get(0).getSequences().getMin() : Integer.MIN_VALUE;
        
        int sequenceCount = getSelectionState().getSequenceCount();
        String seq = sequenceCount > 1 ? String.format(" in %,d sequences", sequenceCount) : "";
        
        boolean showOriginal = isSelectedInSingleSequence && (viewer.isAlignment() ||  viewer.annotations.isSequenceOrdered(selectedSequence)); 
        boolean showOriginalRange = isSelectedInSingleSequence && (viewer.isAlignment());

        // regionSpan2 keeps the span as selected for the main numbers, while regionSpan may be
        // moved below to find ungapped positions.
        Interval regionSpan2 = regionSpan;
        Interval mouseRegion = regionSpan;
        if(showOriginalRange) {
            // While the span starts before the leading gaps it is moved up by the display length
            // and clipped to the maximum length, matching the shift used when copying text.
            if(viewer.getDisplayMaxLength() > 0) {
                while(regionSpan.getMin() < viewer.residues.getLeadingGaps(selectedSequence)) {
                    regionSpan = regionSpan.offsetBy(viewer.getDisplayMaxLength()).clipToRange(0, viewer.getMaxSequenceLength());
                }
            }
            int endIndex = viewer.residues.getColumnForResidue(selectedSequence, regionSpan.getMaxInclusive(), viewerChangedListener);
            // Integer.MIN_VALUE means there is no ungapped position for that column, so original
            // positions are not shown at all.
            if(endIndex != Integer.MIN_VALUE) {
                int startIndex = viewer.residues.getColumnForResidue(selectedSequence, regionSpan.getMin(), null);
                // A missing start with min above the inclusive max means the span runs the wrong
                // way across a circular origin, so original positions are hidden.
                if(startIndex == Integer.MIN_VALUE && regionSpan.getMin() > regionSpan.getMaxInclusive()) {
                    //wrong side of circular sequence
                    showOriginal = false;
                    showOriginalRange = false;
                } else {
                    assert startIndex != Integer.MIN_VALUE;
                    mouseRegion = new Interval(startIndex, endIndex + 1);
                    if(regionSpan.isDirectedLeft()) {
                        mouseRegion = mouseRegion.reverse();
                    }
                }
            } else {
                showOriginalRange = false;
                showOriginal = false;
            }
        }

        String firstMouse = showOriginal ? " (original " + plural + " " + StringUtilities.commaFormat(
                viewer.translateCoordinate(selectedSequence, regionSpan.getMin(), mouseRegion.getMin()) + 1) + ")" : "";
        String note = selectionNote != null ? " (" + selectionNote + ")" : "";

        // Zero width is a cursor; the message names the unit it sits before, using the unshifted
        // span.
        if(regionSpan2.getLength() == 0) {
            return "Cursor before " + singular + " " + StringUtilities.commaFormat(wrapIndex(regionSpan2.getMin()) + 1) + seq + firstMouse + note;
        } else if(regionSpan.getLength() == 1) {
            // A single selected gap is described by the ungapped unit that follows it rather than
            // by an original position.
            if(showOriginalRange && viewer.residues.getResidues(selectedSequence, true).charAt(regionSpan.getMin()) == '-') {
                firstMouse = " (before ungapped " + plural + " " + StringUtilities.commaFormat(
                    viewer.translateCoordinate(selectedSequence, regionSpan.getMin(), mouseRegion.getMin()) + 1) + ")";
            }
            return "Selected " + singular + " " + StringUtilities.commaFormat(wrapIndex(regionSpan2.getMin()) + 1) + seq + firstMouse + note;
        } else { // > 1
            String rangeDetail = "";
            if(showOriginal) {
                if(showOriginalRange) {
                    int sequenceLength = viewer.residues.getSequenceLength(selectedSequence);
                    int startColumn = viewer.residues.getColumnForResidue(selectedSequence, regionSpan.getFrom(), null);
                    int endColumn = viewer.residues.getColumnForResidue(selectedSequence, regionSpan.getToInclusive(), null);
                    CharSequence residues = viewer.residues.getResidues(selectedSequence, true);
                    assert startColumn != Integer.MIN_VALUE;
                    assert endColumn != Integer.MIN_VALUE;
                    int ungappedCount;
                    // Counts ungapped units between the end positions. A gap at the far end is not
                    // counted, so that end's position is stepped back by one. Example: positions 5
                    // and 9 with a gap at the far end give 8 − 5 + 1 = 4. The modulo keeps
                    // circular positions inside the residue text.
                    if(regionSpan.isDirectedLeft()) {
                        if(residues.charAt(regionSpan.getFrom() % sequenceLength) == '-') {
                            startColumn--;
                        }
                        ungappedCount = startColumn - endColumn + 1;
                    } else {
                        if(residues.charAt(regionSpan.getToInclusive() % sequenceLength) == '-') {
                            endColumn--;
                        }
                        ungappedCount = endColumn - startColumn + 1;
                    }
                    String from = StringUtilities.commaFormat(viewer.translateCoordinate(selectedSequence, regionSpan.getFrom(), startColumn) + 1);
                    String to = StringUtilities.commaFormat(viewer.translateCoordinate(selectedSequence, regionSpan.getToInclusive(), endColumn) + 1);
                    if(ungappedCount == 0) {
                        rangeDetail = " (0 ungapped " + pluralS + " before " + plural + " " + from + ")";
                    } else if(ungappedCount == 1) {
                        rangeDetail = " (1 ungapped " + plural + " at " + plural + " " + from + ")";
                    } else {
                        rangeDetail = " (" + StringUtilities.commaFormat(ungappedCount) + " ungapped " + pluralS + " from " + from + " to " + to + ")";
                    }
                } else {
                    String from = StringUtilities.commaFormat(viewer.translateCoordinate(selectedSequence, regionSpan.getFrom(), regionSpan.getFrom()) + 1);
                    String to = StringUtilities.commaFormat(viewer.translateCoordinate(selectedSequence, regionSpan.getToInclusive(), regionSpan.getToInclusive()) + 1);
                    rangeDetail = " (from original " + plural + " " + from + " to " + to + ")";
                }
            }
            return "Selected " + StringUtilities.commaFormat(getSelectionState().getCoveredLength()) + " " + singularS +
                    " from " + StringUtilities.commaFormat(wrapIndex(regionSpan2.getFrom()) + 1) + " to " + StringUtilities.commaFormat(
                    wrapIndex(regionSpan2.getToInclusive()) + 1) + seq + rangeDetail + note;
        }
        

    }

    /**
     * Empty without a selected annotation. The type priorities give how many of this type come
     * before and after it. Example: 2 before and 4 after give "(Type 3 of 7)" after a name trimmed
     * to 1000 characters, and a lone annotation gets no count.
     */
    private String getAnnotationDescription() {
        SequenceAnnotationWrapper anno = getSelectedAnnotationWrapper();
        if(anno == null) {
            return "";
        }
        int before = viewer.annotationTypes.getTypePriority(anno.getType(), false);
        int after = viewer.annotationTypes.getTypePriority(anno.getType(), true);
        int total = before + after + 1;
        String annotationLine = StringUtilities.trimToLength(anno.getName(), 1000, true);
        if(total != 1) {
            annotationLine += " (" + anno.getAnnotationType().displayName + " " + StringUtilities.commaFormat(before + 1) + " of " + StringUtilities.commaFormat(total) + ")";
        }
        return annotationLine;
    }

    /**
     * Uses the first frame of the selected translation option; a translated character of 0 or a
     * position of -1 means nothing is shown, otherwise ", residue N (...)" with N 1-based.
     */
    private String getTranslationDescription() {
        int residue = getHoverResidue();
        int sequence = getHoverSequence();
        String result = "";
        if(viewer.hoverState.isEnabled() && residue >= 0 && viewer.isNucleotide()) {
            SequenceViewerTranslationFrame frame = viewer.controls.translationFrames.getSelectedOption().getFrames()[0];
            char translation = viewer.baseTranslation.getResidue(sequence, residue, frame, null, false, false);
            if(translation != 0) {
                int translationPosition = viewer.baseTranslation.getPosition(sequence, residue, frame);
                if(translationPosition != -1) {
                    result += String.format(", residue %,d%s", translationPosition + 1, describeResidue(translation, false, -1));
                }
            }
        }
        return result;
    }

    /**
     * Returns the result of updateSelectionFromMouse, which is true when the gesture selected an
     * annotation. Listeners are told only when makeSelection is set, but the selection manager is
     * told every time.
     */
    public boolean selectByMouse(Point mousePressedPointA, Point endA, Point endB, boolean makeSelection, boolean shiftPressed, boolean selectAnnotations, boolean isMousePressedEvent, boolean allowSprawling) {
        if(locked) return false;
        boolean changed = updateSelectionFromMouse(mousePressedPointA, endA, endB, shiftPressed, selectAnnotations, isMousePressedEvent, allowSprawling);
        viewer.repaintCanvasNoPaint();

        if(makeSelection) {
            notifySelectionChanged();
        }
        viewer.selectionManager.notifyDataChanged();
        return changed;
    }

    /**
     * Clamped to [1, length], or [1, 2 × length] on a circular sequence where the start is offset
     * by one length. Callers subtract one to get a 0-based column. The length is at least 1, so an
     * empty sequence gives 1.
     */
    private int getAnnotationStart(SequenceAnnotationWrapper anno) {
        int seq = anno.getSequenceIndex();
        int length = Math.max(1, viewer.residues.getSequenceLength(seq));
        int offset = viewer.isCircularSequence(seq) ? length : 0;
        int max = viewer.isCircularSequence(seq) ? LabelPlacement.multiply(length, 2) : length;
        return Utils.clamp(anno.getStartIndex(offset), 1, max);
    }

    /**
     * Same clamping as getAnnotationStart, applied to the annotation's end index.
     */
    private int getAnnotationEnd(SequenceAnnotationWrapper anno) {
        int seq = anno.getSequenceIndex();
        int length = Math.max(1, viewer.residues.getSequenceLength(seq));
        int offset = viewer.isCircularSequence(seq) ? length : 0;
        int max = viewer.isCircularSequence(seq) ? LabelPlacement.multiply(length, 2) : length;
        return Utils.clamp(anno.getEndIndex(offset), 1, max);
    }

    /**
     * The consensus row -1 is clipped to [0, maximum length]. A circular row of length 0 becomes
     * empty, and otherwise a negative min is moved up by whole lengths without clipping the top.
     * Example: length 100 turns [-30,10) into [70,110). A linear row is clipped to its non-gap
     * core.
     */
    private Interval clipToSequence(int sequenceNumber, Interval interval) {
        if(sequenceNumber == -1) {
            return interval.clipToRange(0, viewer.getMaxSequenceLength());
        }
        if (viewer.isCircularSequence(sequenceNumber)) {
            int sequenceLength = viewer.residues.getSequenceLength(sequenceNumber);
            if (sequenceLength == 0) {
                return interval.clipToRange(0, 0);
            }
            while (sequenceLength > 0 && interval.getMin() < 0) {
                interval = interval.offsetBy(sequenceLength);
            }
            return interval;
        }
        SequenceCharSequence sequence = viewer.residues.getSequence(sequenceNumber);
        return interval.clipToRange(sequence.getLeadingGapsLength(), sequence.getTrailingGapsStartIndex());
    }

    /**
     * Turns a press or drag from lastPressed to endB into selection regions, with endA as the
     * first drag point that fixes the direction on circular rows. sprawl is the shift state: it
     * extends from the last-added regions instead of the press point. Steps: resolve locations,
     * get min and max columns, handle annotation clicks, circular wrap and gap snapping, choose
     * rows, cross rows with columns and write the result in one of three modes. Returns true when
     * an annotation was selected.
     */
    private boolean updateSelectionFromMouse(Point lastPressed, Point endA, Point endB, boolean sprawl, boolean allowAnnotation, boolean isMousePressedEvent, boolean allowSprawling) {
        boolean makeAnnotationSelection = false;


        // Copies of the locations taken before any change, used only in the exception message
        // below.
        SequenceViewerLocations.Location previousSelection = residueSelectStart != null ? new SequenceViewerLocations.Location(residueSelectStart) : null;
        SequenceViewerLocations.Location currentSelection = residueSelectEnd != null ? new SequenceViewerLocations.Location(residueSelectEnd) : null;
        
        SequenceViewerLocations.Location oldSelectStart = residueSelectStart != null ? new SequenceViewerLocations.Location(residueSelectStart) : null;
        
        // Whether either stored location already carried an annotation; this blocks the
        // select-all-rows case further down.
        boolean clickedAnnotation = residueSelectStart != null && residueSelectStart.annotation != null || residueSelectEnd != null && residueSelectEnd.annotation != null;

        // Shift with nothing selected seeds a zero-width region on row 0 at column 0, so the
        // extension code always has last-added regions to read.
        if(sprawl && selectionState.copyRegions().isEmpty()) {
            selectionState = new SequenceViewerSelectionState(new SelectedRegion(0, 1, 0, 0));
        }
        
        // With regions but none marked as last added, the state is rebuilt from the current
        // regions through setRegions before extending.
        if (selectionState.getLastAddedRegions().isEmpty() && sprawl) {
            List<SelectedRegion> regions = selectionState.copyRegions();
            selectionState = new SequenceViewerSelectionState();
            selectionState.setRegions(regions);
        }
        
        SequenceViewerSelectionState oldState = new SequenceViewerSelectionState(selectionState);
        
        SequenceViewerLocations.Location pressedAt = viewer.locations.getLocationAt(endB,false, false, false,true );
        // If a different annotation is selected than the one under endB, annotation selection is
        // turned off and the annotation marks are cleared; shift turns it back on.
        if(allowAnnotation && oldState.getSelectedAnnotation() != null && !oldState.getSelectedAnnotation().equals(pressedAt.annotation)) {
            allowAnnotation = false;
            clearSelection();
        }
        if(sprawl) {
            allowAnnotation = true;
        }

        // Over an annotation, the end keeps the annotation location and the start is resolved
        // again only on a press. Otherwise both locations are resolved as residue positions, and
        // the end is resolved again with another flag when it lands on a different row from the
        // start.
        if(allowAnnotation && pressedAt.annotation != null) {
            residueSelectEnd = pressedAt;
            if(isMousePressedEvent) {
                residueSelectStart = viewer.locations.getLocationAt(lastPressed,false, false, false,true );
            } 
        } else {
            if(isMousePressedEvent) {
                residueSelectStart = viewer.locations.getLocationAt(lastPressed,true,false, false, true);
            }

            residueSelectStart.annotation = null;

            residueSelectEnd = viewer.locations.getLocationAt(endB,true, false,false,true );

            if(residueSelectEnd.sequenceNumber != residueSelectStart.sequenceNumber) {
                residueSelectEnd = viewer.locations.getLocationAt(endB,true, true,false,true );
            }
            residueSelectEnd.annotation = null;
        }

        // Row and column bounds of the last-added regions, which are the anchor when extending
        // with shift.
        List<SelectedRegion> previousRegions = selectionState.getLastAddedRegions();
        List<Interval> previousSequenceRegions = SequenceViewerSelectionState.sequenceIntervalsOf(previousRegions);
        Interval previousResidues = SequenceViewerSelectionState.boundsOf(SequenceViewerSelectionState.trackIntervalsOf(previousRegions));
        Interval aroundHere = SequenceViewerSelectionState.boundsOf(previousSequenceRegions);

        int sequenceNumberA = sprawl ? aroundHere.getFrom() : residueSelectStart.sequenceNumber;
        int sequenceNumberB = residueSelectEnd.sequenceNumber;
        int minIndex = sprawl ? previousResidues.getFrom() : residueSelectStart.residueNumber;
        int maxIndex = residueSelectEnd.residueNumber;
        
        // Left-directed intervals keep from and to one below the column edge; moveCursor builds
        // them the same way by taking one off both ends. One is added back here to get the anchor
        // column.
        if(sprawl && previousResidues.isDirectedLeft()) {
            minIndex += 1;
        }

        List<Interval> residueRegions = new ArrayList<Interval>();


        //is this a simple click on an annotation
        if(lastPressed.equals(endB) && residueSelectEnd.annotation != null) {
            int seq = residueSelectStart.sequenceNumber;
            AnnotationPosition annotationPosition = residueSelectEnd.annotation;
            SequenceAnnotationWrapper annotationWrapper = viewer.annotations.getWrapper(annotationPosition);

            int annotationStart = getAnnotationStart(annotationWrapper);
            int annotationEnd = getAnnotationEnd(annotationWrapper);

            // With shift on a circular row, the annotation copy is chosen by preference. Clockwise
            // moves it forward one length when it starts before the anchor. Otherwise the nearest
            // copy is picked: example, length 1000, annotation 100..200 (middle 150) and anchor
            // 900 > 150 + 500 shift it to 1100..1200.
            if(viewer.isCircularSequence(seq) && sprawl) {
                int length2 = viewer.residues.getSequenceLength(seq);
                if(isShiftSelectClockwise()) {
                    if (sprawl && minIndex > annotationStart) {
                        annotationStart += length2;
                        annotationEnd += length2;
                    }
                } else {
                    int middle = (annotationStart + annotationEnd) / 2;
                    if(minIndex > middle + length2 / 2) {
                        annotationStart += length2;
                        annotationEnd += length2;
                    } else if(minIndex < middle - length2 / 2) {
                        annotationStart -= length2;
                        annotationEnd -= length2;
                    }
                }
            }

            boolean previousIsSameSequence = oldSelectStart != null && oldSelectStart.sequenceNumber == seq;

            // Shift-click on the same row builds one connecting interval from the anchor to the
            // far edge of the clicked annotation. When the annotation lies below the anchor, the
            // anchor moves to the upper end of a previously selected annotation; otherwise it
            // moves to the lower end.
            if(sprawl && previousIsSameSequence) {
                SequenceAnnotationWrapper oldAnnotation = isMousePressedEvent ? getSelectedAnnotationWrapper() : null;
                int annotationEdge;
                if(annotationStart < minIndex) {
                    if(oldAnnotation != null) {
                        minIndex = Math.max(getAnnotationStart(oldAnnotation), getAnnotationEnd(oldAnnotation)) - 1;
                    } else {
                        minIndex = minIndex - 1;
                    }
                    annotationEdge = Math.min(annotationStart, annotationEnd) - 1;
                } else {
                    if(oldAnnotation != null) {
                        minIndex = Math.min(getAnnotationStart(oldAnnotation), getAnnotationEnd(oldAnnotation)) - 1;
                    } else {
                        minIndex = minIndex;
                    }
                    annotationEdge = Math.max(annotationStart, annotationEnd) - 1;
                }
                // When the previous annotation has cut positions, the anchor is its first cut
                // instead: max index minus the reverse offset for right-to-left, otherwise min
                // index plus the forward offset minus one.
                if (oldAnnotation!= null && oldAnnotation.hasCutPositions() && !oldAnnotation.getCutPositions().isEmpty()) {
                    if (SequenceAnnotationInterval.Direction.rightToLeft == oldAnnotation.getDirection2()) {
                        minIndex = oldAnnotation.getMaxIndex() - oldAnnotation.getCutPositions().get(0).reverseOffset;
                    } else {
                        minIndex = oldAnnotation.getMinIndex() + oldAnnotation.getCutPositions().get(0).forwardOffset - 1;
                    }
                    if (minIndex > annotationEnd) {
                        minIndex--;
                    }
                }
                // Likewise the clicked annotation's edge becomes its first cut position when it
                // has one.
                if (annotationWrapper.hasCutPositions() && !annotationWrapper.getCutPositions().isEmpty()) {
                    if (SequenceAnnotationInterval.Direction.rightToLeft == annotationWrapper.getDirection2()) {
                        annotationEdge = annotationEnd - annotationWrapper.getCutPositions().get(0).reverseOffset;
                    } else {
                        annotationEdge = annotationStart + annotationWrapper.getCutPositions().get(0).forwardOffset - 1;
                    }
                    if (annotationEdge > minIndex) {
                        annotationEdge--;
                    }
                }

                // An anchor above the edge gives a left-directed interval, so one is added to min
                // to follow the left-directed convention.
                if(minIndex > annotationEdge) {
                    minIndex = minIndex + 1;
                    maxIndex = annotationEdge;
                } else {
                    minIndex = minIndex;
                    maxIndex = annotationEdge + 1;
                }

                // The result is a plain residue range, so annotation marks and the annotation on
                // both locations are dropped.
                clearSelection();
                residueSelectStart.annotation = null;
                residueSelectEnd.annotation = null;
                Interval connectingRegion = SequenceViewerSelectionState.directedInterval(minIndex, maxIndex);
                residueRegions.add(clipToSequence(seq, connectingRegion));
            } else {
                // A plain click selects each interval of the annotation clipped to the row, so a
                // split annotation gives several residue regions.
                minIndex = annotationStart - 1;
                maxIndex = annotationEnd;
                for (SequenceAnnotationInterval intervalForAnnotation : annotationWrapper.getIntervals()) {
                    Interval interval = intervalForAnnotation.asInterval();
                    residueRegions.add(clipToSequence(seq, interval));
                }
            }
            // The stored locations are updated to the bounds of the new regions, so a later shift
            // extends from them.
            Interval bounds = SequenceViewerSelectionState.boundsOf(residueRegions);
            residueSelectStart.residueNumber = bounds.getFrom();
            residueSelectEnd.residueNumber = bounds.getToInclusive();

            
            makeAnnotationSelection = true;
        } else {  //not a click on an annotation
            
            boolean circular = viewer.isCircularSequence(residueSelectStart.sequenceNumber);

            if(isMousePressedEvent) {
                dragLeftward = null;
            }
            // On a circular row the direction is fixed once per drag from the first drag point.
            // dragLeftward is true when that point's column is at or above the start column,
            // decided by screen x when the columns are equal, and flipped when they are more than
            // half a length apart. Example: length 1000, start 950, first drag column 960 gives
            // true; an end at 50 then raises max to 1050.
            if(circular && endA != null) {
                int sequenceLength2 = viewer.residues.getSequenceLength(residueSelectStart.sequenceNumber);

                if(dragLeftward == null) {
                    SequenceViewerLocations.Location locationStrict = viewer.locations.getLocationAt(endA, true, false, false, true);
                    int secondColumn = locationStrict.residueNumber;

                    boolean leftWard = secondColumn >= residueSelectStart.residueNumber;
                    if(secondColumn == residueSelectStart.residueNumber) {
                        Point2D bb = viewer.graphicsTransformer.toPoint(endA);
                        Point2D aa = viewer.graphicsTransformer.toPoint(lastPressed);
                        leftWard = bb.getX() > aa.getX();
                    }
                    if(Math.abs(secondColumn - residueSelectStart.residueNumber) > sequenceLength2 / 2) {
                        leftWard = !leftWard;
                    }
                    dragLeftward = leftWard;
                }

                if(dragLeftward) {
                    if(maxIndex < minIndex) {
                        maxIndex += sequenceLength2;
                    }
                } else {
                    if(maxIndex > minIndex) {
                        minIndex += sequenceLength2;
                    }
                }
            } else if(circular && sprawl) {
                int sequenceLength2 = viewer.residues.getSequenceLength(residueSelectStart.sequenceNumber);
                if(isShiftSelectClockwise()) {
                    if(previousResidues.getFrom() > maxIndex) {
                        maxIndex += sequenceLength2;
                    }
                } else {
                    int diff = maxIndex - previousResidues.getToInclusive();
                    if(diff > sequenceLength2 / 2) {
                        minIndex += sequenceLength2;
                    } else if(diff < -sequenceLength2 / 2) {
                        maxIndex += sequenceLength2;
                    }
                }
            }
            // Snapping trims gap columns off both ends in either direction and stops when the ends
            // meet. Example: min 10, max 20 with gaps at 10, 11 and 19 gives [12,19).
            if(viewer.snapper.isSnapEnabled()) {
                //snap
                while(minIndex < maxIndex && viewer.snapper.isGapAt(minIndex)) {
                    minIndex += 1;
                }
                while(minIndex < maxIndex && viewer.snapper.isGapAt(maxIndex - 1)) {
                    maxIndex -= 1;
                }
                while(minIndex > maxIndex && viewer.snapper.isGapAt(minIndex - 1)) {
                    minIndex -= 1;
                }
                while(minIndex > maxIndex && viewer.snapper.isGapAt(maxIndex)) {
                    maxIndex += 1;
                }
            }

            Interval region = SequenceViewerSelectionState.directedInterval(minIndex, maxIndex);
            residueRegions.add(region);

        }
        List<Interval> sequencesToSelect = new ArrayList<Interval>(); 

        Interval previousColumns = null;
        // A drag whose both ends lie in the wrapped area above the rows selects every row, unless
        // an annotation was or is being selected.
        boolean selectAll = isWrappedLocation(residueSelectEnd) && isWrappedLocation(residueSelectStart);

        if(selectAll && !makeAnnotationSelection && !clickedAnnotation) {
            Interval region = SequenceViewerSelectionState.inclusiveInterval(0, viewer.getSequenceCount() - 1);
            sequencesToSelect.add(region);
        } else if(viewer.layout.isSequenceListMode() && (sprawl || isMousePressedEvent || allowSprawling || !makeAnnotationSelection)) {
            if (sprawl) {
                sequenceNumberA = previousSequenceRegions.get(0).getFrom();
            }
            if(sequenceNumberA == sequenceNumberB) {
                Interval interval = SequenceViewerSelectionState.inclusiveInterval(sequenceNumberA, sequenceNumberB);
                sequencesToSelect.add(interval);
            } else {
                int column1 = viewer.annotationPositions.getColumn(sequenceNumberA);
                int column2 = viewer.annotationPositions.getColumn(sequenceNumberB);
                if(viewer.layout.isSingleSequence()) {
                    column2 = Math.min(0, column2);
                }
                previousColumns = new Interval(Math.min(column1, column2), Math.max(column1, column2) + 1);
                sequencesToSelect.addAll(getIntervalsBetween(minIndex, maxIndex, column1, column2));
            }

        } else {
            Interval region = SequenceViewerSelectionState.inclusiveInterval(sequenceNumberA, sequenceNumberB);
            sequencesToSelect.add(region);
        }

        // Each row interval is paired with each residue interval to form the new regions.
        List<SelectedRegion> selectionRegions = SequenceViewerSelectionState.crossProduct(sequencesToSelect, residueRegions);

        
        // True when every region is a last-added one.
        boolean sameAnnotations = selectionState.getLastAddedRegions().size() == selectionState.copyRegions().size();
        boolean needLastSelectionUpdate = false;
        try {
            // Three write modes. allowSprawling replaces all regions, or only the last-added ones
            // when an annotation is selected. A fresh press without shift replaces all regions. A
            // drag or shift replaces the last-added regions, clearing annotation marks first for
            // shift.
            if(allowSprawling) {
                if(selectionState.getSelectedAnnotation() == null) {
                    selectionState.setRegions(selectionRegions);    //we have a selection

                } else {
                    selectionState.replaceLastRegions(selectionRegions);
                    needLastSelectionUpdate = sameAnnotations;
                }

            } else if(!sprawl && isMousePressedEvent) {
                selectionState.replaceRegions(selectionRegions);
                needLastSelectionUpdate = true;
            } else {
                if(sprawl) {
                    clearSelection();
                }
                selectionState.replaceLastRegions(selectionRegions);

                needLastSelectionUpdate = sameAnnotations;
            }
        } catch (IllegalStateException security) {
            throw new IllegalStateException("failed to update when state was " + oldState + " when isMousePressedEvent=" + isMousePressedEvent + " shiftPressed=" + sprawl + " state now=" + selectionState
                    + " annotationSelected=" + makeAnnotationSelection + " residueSelectStart=" + residueSelectStart + "/" + previousSelection + " residueSelectEnd=" + residueSelectEnd + "/" + currentSelection + " selectAnnotations=" + allowAnnotation
                    + " isOverAnnotationAtEitherLocation=" + clickedAnnotation + " newRegions=" + selectionRegions + " sequencesToSelect=" + sequencesToSelect + " sequenceToSelect=" + sequenceNumberA + "/" + sequenceNumberB + " residueToSelect=" + minIndex + "/" + maxIndex
                    + " residuePositionAtForAnnotations=" + pressedAt + " previousSelection=" + oldSelectStart + " selectAll=" + selectAll + " selectStartInScreenCoordinates=" + lastPressed + " selectEndInScreenCoordinates=" + endB + " selectionSecondPointInScreenCoordinates=" + endA + viewer.getDebugString(), security);
        }

        // Ranges are recorded only for a single residue interval when the mode asked for it;
        // otherwise both are cleared.
        if(needLastSelectionUpdate && residueRegions.size() == 1) {
            selectionState.setRanges(previousColumns, residueRegions.get(0));
        } else {
            selectionState.setRanges((Interval)null, (Interval)null);
        }

        // The follow-up clearing and status update run only when the state really changed.
        if(!oldState.equals(selectionState)) {
            updateAfterSelectionChange();
        }
        return makeAnnotationSelection;

    }

    /**
     * Reads the user preference and uses true when it is absent.
     */
    private static boolean isShiftSelectClockwise() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShiftSelectClockwiseOnCircularSequences", true);
    }

    /**
     * True only in alignments, for a location whose y offset is below -3 minus the total
     * annotation height of the first row. Its row must be negative, or 0 when the minimum sequence
     * number is 0. Example: annotations 20 high need a y offset below -23.
     */
    public boolean isWrappedLocation(SequenceViewerLocations.Location location) {
        return viewer.isAlignment() && location.yOffset < -3 - getAnnotationSpan(viewer.getMinimumSequenceNumber()) && location.sequenceNumber <= 0 && (location.sequenceNumber < 0 || viewer.getMinimumSequenceNumber() == 0);
    }

    private int getAnnotationSpan(int sequenceNumber) {
        List<AnnotationRenderable> list = viewer.annotations.getAnnotationRenderables(sequenceNumber);
        int total = 0;
        for (AnnotationRenderable r : list) {
            total += r.getHeight();
        }
        return total;
    }

    /**
     * For each value h from the smaller to the larger of the second pair, it asks
     * annotationPositions for the positions between the first pair widened by one on each side,
     * and each result becomes a one-wide interval. The list is reversed when the second pair was
     * given in descending order. Callers use the results as row intervals.
     */
    public List<Interval> getIntervalsBetween(int column, int column2, int sequence, int sequence2) {
        List<Interval> gapRanges = new ArrayList<Interval>();

        boolean reverseSequences = sequence > sequence2;

        int min = Math.min(sequence, sequence2);
        int max = Math.max(sequence, sequence2);

        for (int h = min; h <= max; h++) {
            IntList columnsbetween = viewer.annotationPositions.getColumnsBetween(h, Math.min(column, column2) - 1, Math.max(column, column2) + 1);

            for (int i = 0; i < columnsbetween.size(); i++) {
                int tocentercolumn = columnsbetween.get(i);
                gapRanges.add(new Interval(tocentercolumn, tocentercolumn + 1));
            }
        }

        if (reverseSequences) {
            Collections.reverse(gapRanges);
        }
        return gapRanges;
    }

    /**
     * Empty without a selected annotation; otherwise the annotation tooltip text with flags -1.
     */
    public String getAnnotationText() {
        AnnotationPosition annoKey = selectionState.getSelectedAnnotation();
        if(annoKey == null) {
            return "";
        }
        return AnnotationTooltips.getTooltip(viewer, annoKey, -1, false, false, false);

    }

    public SequenceAnnotationWrapper getSelectedAnnotationWrapper() {
        AnnotationPosition annoKey = selectionState.getSelectedAnnotation();
        if(annoKey == null) {
            return null;
        }
        return viewer.annotations.getWrapper(annoKey);
    }

    public List<AnnotationPosition> getSelectedAnnotations() {
        return selectionState.getAnnotations();
    }

    public List<SequenceAnnotationWrapper> getSelectedAnnotationWrappers() {
        List<AnnotationPosition> selection = selectionState.getAnnotations();
        if(selection.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> wrappers = new ArrayList<SequenceAnnotationWrapper>();
        for (AnnotationPosition annotationKey : selection) {
            wrappers.add(viewer.annotations.getWrapper(annotationKey));
        }
        return wrappers;
    }

    /**
     * Builds, but does not apply, a state holding every given annotation key and all their
     * regions. Each wrapper must be this plugin's SequenceAnnotationWrapper, or the cast throws.
     */
    public SequenceViewerSelectionState selectAnnotations(List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        List<AnnotationPosition> keys = new ArrayList<AnnotationPosition>();
        for (SequenceViewerExtension.SequenceAnnotationWrapper wrapper : annotations) {
            regions.addAll(getRegionsForAnnotation((SequenceAnnotationWrapper) wrapper));
            keys.add(((SequenceAnnotationWrapper) wrapper).getKey());
        }
        return new SequenceViewerSelectionState(keys, regions);
    }

    public SequenceViewerSelectionState getSelectionForAnnotation(SequenceAnnotationWrapper annotation) {
        return new SequenceViewerSelectionState(getRegionsForAnnotation(annotation), annotation.getKey());
    }

    /**
     * One region per annotation interval, all on the annotation's row and each clipped by
     * clipToSequence.
     */
    public List<SelectedRegion> getRegionsForAnnotation(SequenceAnnotationWrapper annotation) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        int sequence = annotation.getSequenceIndex();
        Interval sequenceInterval = new Interval(sequence, sequence + 1);
        for(SequenceAnnotationInterval si : annotation.getIntervals()) {
            regions.add(new SelectedRegion(sequenceInterval, clipToSequence(annotation.getSequenceIndex(), si.asInterval())));
        }
        return regions;
    }

    /**
     * Acts on the hovered annotation. Without makeAbsolute, an already selected hover does
     * nothing. With makeAbsolute, hovering the selected annotation clears it instead. allowCombine
     * toggles the hover annotation within the current selection: it removes the annotation and its
     * regions when present, or adds them when absent. Without a hover annotation the marks are
     * cleared, and listeners are notified at the end in every case except the early return.
     */
    public void toggleAnnotation(boolean makeAbsolute, boolean allowCombine) {
        boolean shouldClear = false;
        if(hoverAnnotation != null) {
            if(!makeAbsolute && viewer.annotations.getWrapper(hoverAnnotation).isSelected()) {      
                return;
            }
            shouldClear = true;
            if(makeAbsolute) {
                shouldClear = !hoverAnnotation.equals(selectionState.getSelectedAnnotation()); 
            }
        }

        if(shouldClear) {
            SequenceViewerSelectionState newState = new SequenceViewerSelectionState(selectionState);
            boolean clearKill = false;

            if(hoverAnnotation != null) {
                SequenceAnnotationWrapper hoverWrapper = viewer.annotations.getWrapper(hoverAnnotation);
                newState = getSelectionForAnnotation(hoverWrapper);

                if(allowCombine) {
                    SequenceViewerSelectionState finalState = getSelectionSnapshot();
                    List<AnnotationPosition> selectedAnnotations = new ArrayList<AnnotationPosition>(finalState.getAnnotations());
                    if(selectedAnnotations.contains(hoverAnnotation)) {
                        selectedAnnotations.remove(hoverAnnotation);

                        finalState.setAnnotations(selectedAnnotations);
                        List<SelectedRegion> finalRegions = finalState.copyRegions();
                        for (SelectedRegion region : newState.copyRegions()) {
                            finalRegions.remove(region);
                        }
                        finalState.replaceRegions(finalRegions);
                    } else {
                        selectedAnnotations.add(hoverAnnotation);
                        // When adding, single-annotation mode is turned off. The annotation list
                        // is replaced only when the snapshot has no regions or already holds
                        // annotations, so a plain residue selection gains regions without gaining
                        // annotation keys.
                        finalState.setSingleAnnotationDisabled(true);
                        if(finalState.copyRegions().isEmpty() || !finalState.getAnnotations().isEmpty()) {
                            finalState.setAnnotations(selectedAnnotations);
                        }
                        finalState.setRegions(newState.copyRegions());
                    }
                    newState = finalState;
                }

                // A simple annotation that is the only one selected, fully hit, with one interval,
                // no cut positions and no display type name, does not pulse: its selection time is
                // cleared after applying.
                clearKill = !hoverPartial && newState.getAnnotations().size() == 1 
                        && !hoverWrapper.hasCutPositions() 
                        && hoverWrapper.getNumberOfIntervals() == 1 
                        && hoverWrapper.getDisplayTypeName() == null;
            } else {
                newState.setSelectedAnnotation(null);
            }

            applySelection(newState, false, false);

            if(clearKill) {
                clearLastSelectionTime();
            }

        } else {
            clearSelection();
        }
        notifySelectionChanged();
    }

    /**
     * Only unmarks annotation wrappers and drops the selected annotation; the regions stay. While
     * editing, the snapshot is saved so this change is not reported later.
     */
    public void clearSelection() {
        setAnnotationsSelected(selectionState, false);
        selectionState.setSelectedAnnotation(null);
        if(viewer.selectionManager.isEditing()) {
            saveSelectionSnapshot();
        }
    }
    
    /**
     * Resets the hover fields except the flags and partial-hit field when the removed annotation
     * is the hover one, and clears annotation marks when it was selected.
     */
    public void onAnnotationRemoved(SequenceAnnotationWrapper annotation) {
        if (annotation.getKey().equals(hoverAnnotation)) {
            hoverSequence = -2;
            lastHoverSequence = -2;
            hoverAnnotation = null;
            hoverResidue = -1;
            hoverResidueEnd = -1;
        }
        if (annotation.getKey().equals(selectionState.getSelectedAnnotation()) || annotation.isSelected()) {
            clearSelection(); 
        }
    }
    
    /**
     * Updates the stored index of the hover and primary selected annotation positions. If the
     * moved annotation is selected but is not the primary one, the annotation marks are cleared
     * instead.
     */
    public void onAnnotationMoved(SequenceAnnotationWrapper ann, int index) {
        if (ann.getKey().equals(hoverAnnotation)) {
            hoverAnnotation = hoverAnnotation.withAnnotationIndex(index);
        }
        if (ann.getKey().equals(selectionState.getSelectedAnnotation())) {
            selectionState.setSelectedAnnotation(selectionState.getSelectedAnnotation().withAnnotationIndex(index));
        } else if (ann.isSelected()) {
            clearSelection();
        }
    }
    
    private String tooltipOverride = null;
    
    private static final int DRAG_THRESHOLD = 10;

    public void setTooltipOverride(String tooltipOverride) {
        this.tooltipOverride = tooltipOverride;
    }

    /**
     * Does nothing before the viewer is initialized. It recomputes the hover row, residue,
     * annotation and graph flags from point p, repaints only what changed and sets the tooltip
     * text. Later cases override earlier ones: override text, then units, annotation, referenced
     * index, reversed marker and finally the paired-read text.
     */
    public void updateToolTip(Point p) {
        if(!viewer.initialized) {
            return;
        }

        String annotationText = viewer.displayState.getTooltipOverride();
        String text = null;
        SequenceViewerToolTips.PreferredLocation preferredLocation = SequenceViewerToolTips.PreferredLocation.BelowMouse;
        // The start location is resolved with annotation lookup and the end as a residue position;
        // with hover disabled both annotations are dropped.
        SequenceViewerLocations.Location startLocation = viewer.locations.getLocationAt(p, false, true,true,true);
        SequenceViewerLocations.Location endLocation = viewer.locations.getLocationAt(p, true, false,false,true);
        
        if(!viewer.hoverState.isEnabled()) {
            startLocation.annotation = null;
            endLocation.annotation = null;
        }
        
        int startIndex = startLocation.residueNumber;
        int endIndex = endLocation.residueNumber;

        if(endIndex > viewer.maxSequenceLength) {
            endIndex = viewer.maxSequenceLength;
        }

        if(startIndex > viewer.maxSequenceLength) {
            startIndex = viewer.maxSequenceLength;
        }

        int newSequence = -2;
        // A row counts as hovered only when the start index lies strictly between 0 and the
        // maximum length. For a real row the index must also be before its end and outside its end
        // gaps; the consensus row -1 only needs the index range.
        if(startLocation.sequenceNumber != -2 && startIndex > 0 && startIndex < viewer.maxSequenceLength) {
            if(startLocation.sequenceNumber == -1) {
                newSequence = startLocation.sequenceNumber;
            } else {
                SequenceCharSequence sequence = viewer.residues.getSequence(startLocation.sequenceNumber);
                if(startIndex < sequence.length() && !sequence.isEndGap(startIndex)) {
                    newSequence = startLocation.sequenceNumber;
                }
            }
        }
        
        if (lastHoverSequence != newSequence) {
            viewer.repaintCanvas();
        }
        lastHoverSequence = newSequence;

        boolean sameAnnotation = GeneralUtilities.safeEquals(startLocation.annotation, hoverAnnotation);

        // Any change of row, annotation, start or end index, or graph number updates the hover
        // fields. A position change alone repaints just the old and new end columns across all
        // rows. A row change involving an annotation, an annotation change or a graph change
        // repaints the whole canvas.
        if(startLocation.sequenceNumber != hoverSequence || !sameAnnotation || startIndex != hoverResidue || endIndex != hoverResidueEnd || startLocation.graphNumber != hoverFlags) {
            //the mouse has moved onto a different residue or annotation

            boolean full = (startLocation.sequenceNumber != hoverSequence && (startLocation.annotation != null || hoverAnnotation != null)) ||
                    !sameAnnotation || 
                    startLocation.graphNumber != hoverFlags;

            //repaint the previous and next regions rather than the whole thing
            if(!full) {
                viewer.rowRepainter.repaintRange(-1, viewer.getSequenceCount(), hoverResidueEnd);
                viewer.rowRepainter.repaintRange(-1, viewer.getSequenceCount(), endIndex);
            } else {
                viewer.repaintCanvasNoPaint();
            }
            hoverSequence = startLocation.sequenceNumber;
            hoverResidue = startIndex;
            hoverResidueEnd = endIndex;
            hoverAnnotation = startLocation.annotation;
            hoverPartial = startLocation.isAnnotationHit;
            hoverFlags = startLocation.graphNumber;

            // Only a full change on a real row marks the annotation as hovered with the current
            // flags.
            if(full && hoverSequence >= 0 && hoverAnnotation != null) {
                viewer.annotations.setHovered(hoverAnnotation, hoverFlags);
            }
            scheduleTooltipUpdate();

        }

        if(tooltipOverride != null) {
            text = tooltipOverride;
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        String plural = viewer.hoverState.getUnitsPlural();
        if (plural != null) {
            text = "<html>" + plural + "</html>";
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        
        if (hoverAnnotation != null) {
            text = AnnotationTooltips.getTooltip(viewer, hoverAnnotation, hoverFlags, true, true, true);
            preferredLocation = SequenceViewerToolTips.PreferredLocation.BelowMouse;
        }

        if(viewer.hoverState.getReferencedIndex() >= 0) {
            String ctrl = SystemUtilities.isMac() ? "\u2318" : "Ctrl";
            text = "Go to referenced sequence (hold down " + ctrl + " to open in new window)";
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        if(viewer.hoverState.isReversedSequence()) {
            text = "Indicates whether this sequence is in the forward or reverse direction";
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        int referencedSeq = viewer.hoverState.getReferencedSequence();
        if(referencedSeq != -2) {
            text= viewer.names.getName(referencedSeq) + " is" + getPairDescription(referencedSeq);
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        viewer.tooltips.setTooltip(text, preferredLocation);

        // The override text read at the start is compared with the current one, so a repaint
        // happens when either is non-empty.
        if(!annotationText.isEmpty() || !viewer.displayState.getTooltipOverride().isEmpty()) {
            viewer.repaintCanvasNoBuffer();
        }
    }
    
    public SequenceViewerSelectionState getSelectionSnapshot() {
        return new SequenceViewerSelectionState(selectionState);
    }

    /**
     * With no directed region the state is copied as it is; otherwise regions of zero width are
     * dropped.
     */
    public SequenceViewerSelectionState getSelectionWithoutEmptyRegions() {
        if(!selectionState.hasDirectedRegion()) {
            return getSelectionSnapshot();
        }
        List<SelectedRegion> current = selectionState.copyRegions();
        List<SelectedRegion> nonEmpty =  new ArrayList<SelectedRegion>();

        for (SelectedRegion region : current) {
            if(region.getResidues().getLength() != 0) {
                nonEmpty.add(region);
            }
        }
        return new SequenceViewerSelectionState(nonEmpty);
    }

    public SequenceViewerSelectionState getSelectionState() {
        return selectionState;
    }

    public boolean selectSequence(int sequenceNumber) {
        return setRegionList(getRegionsForSequence(sequenceNumber));
    }

    /**
     * The rows are sorted before their regions are collected, so the regions are in row order.
     */
    public boolean selectSequences(List<Integer> sequenceNumbers) {
        GeneralUtilities.sort(sequenceNumbers);
        List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
        for (Integer sequenceNumber : sequenceNumbers) {
            selectedRegions.addAll(getRegionsForSequence(sequenceNumber));
        }
        return setRegionList(selectedRegions);
    }

    /**
     * In sequence list mode it walks layout columns from the first row of the last-added regions,
     * or from the target when there are none, to the target's column. It selects each row found
     * there that is -1 or above across its non-gap core. Otherwise the last region's first row is
     * the anchor: that region is dropped, the target range is cut out of the rest, and a fresh
     * region spanning the range is added.
     */
    public boolean selectToSequence(int sequenceNumber) {
        if(viewer.layout.isSequenceListMode()) {
            List<SelectedRegion> regions = viewer.selectionController.getSelectionState().getLastAddedRegions();
            int startSequence = sequenceNumber;
            if(regions.size() > 0) {
                startSequence = regions.get(0).getSequences().getFrom();
            }            
            int startDepth = viewer.annotationPositions.getColumn(startSequence);

            int newDepth = viewer.annotationPositions.getColumn(sequenceNumber);
            if(viewer.layout.isSingleSequence()) {
                startDepth  = Math.min(0, newDepth);
                newDepth = Math.min(0, newDepth);
            }

            List<SelectedRegion> selectionRegions = new ArrayList<SelectedRegion>();
            List<SequenceViewerCanvasPainter.TrackRow> tracks = viewer.displayState.getSequenceList();
            int min = Math.min(startDepth, newDepth);
            int max = Math.max(startDepth, newDepth);

            int count = (startDepth < newDepth) ? 1 : -1;
            for(int i=startDepth; i>=min && i<=max; i += count) {
                int sequence = viewer.displayState.columnLayout.getSequenceAtColumn(tracks.get(0), i);
                if(sequence >= -1) {
                    for (Interval interval : getIntervalsForSequence(sequence)) {
                        selectionRegions.add(new SelectedRegion(new Interval(sequence), interval));
                    }
                }
            }

            return setRegionList(selectionRegions);

        } else {
            List<SelectedRegion> previousSelection = selectionState.copyRegions();
            int startSequence = sequenceNumber;
            
            if(!previousSelection.isEmpty()) {
                startSequence = previousSelection.get(previousSelection.size() - 1).getSequences().getFrom();
                previousSelection.remove(previousSelection.size() - 1);
            }

            List<SelectedRegion> selection = subtractInterval(Interval.forInclusiveRange(startSequence, sequenceNumber), previousSelection);

            List<SelectedRegion> newRegions = getRegionsBetween(startSequence, sequenceNumber);
            selection.addAll(newRegions);

            return setRegionList(selection);
        }
    }

    /**
     * The consensus row -1 gives the full width; other rows give their non-gap core.
     */
    private List<Interval> getIntervalsForSequence(int sequence) {
        if(sequence == -1) {
            return Collections.singletonList(new Interval(0, viewer.maxSequenceLength));
        }
        SequenceCharSequence residues = viewer.residues.getSequence(sequence);
        return Collections.singletonList(new Interval(residues.getLeadingGapsLength(), residues.getTrailingGapsStartIndex()));
    }

    /**
     * Removes the row from every region, then adds the whole row back only if it was not fully
     * selected before, so calling it twice restores full selection.
     */
    public boolean toggleSequenceSelection(int sequence) {
        boolean selected = !isSequenceFullySelected(sequence);
        ArrayList<SelectedRegion> previousRegions = new ArrayList<SelectedRegion>(selectionState.copyRegions());
        List<SelectedRegion> removed = subtractInterval(new Interval(sequence), previousRegions);
        if(selected) {
            removed.addAll(getRegionsForSequence(sequence));
        }
        return setRegionList(removed);
    }

    /**
     * Removes the given rows from each region and keeps the parts above and below. Example: rows
     * [2,6) minus row 4 gives [2,4) and [5,6), both with the same residues.
     */
    private List<SelectedRegion> subtractInterval(Interval toSubtract, List<SelectedRegion> list) {
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion selectedRegion : list) {
            Interval sequences = selectedRegion.getSequences();
            Interval residues = selectedRegion.getResidues();
            if(sequences.intersects(toSubtract)) {
                if(sequences.getMin() < toSubtract.getMin()) {
                    newRegions.add(new SelectedRegion(new Interval(sequences.getMin(), toSubtract.getMin()), residues));
                }
                if(sequences.getMaxInclusive() > toSubtract.getMaxInclusive()) {
                    newRegions.add(new SelectedRegion(new Interval(toSubtract.getMaxInclusive() + 1, sequences.getMaxExclusive()), residues));
                }
            } else {
                newRegions.add(selectedRegion);
            }
        }
        return newRegions;
    }

    public List<SelectedRegion> getRegionsForSequence(int sequence) {
        return getRegionsBetween(sequence, sequence);
    }

    /**
     * A value below -1 on either end is replaced by the other end. The columns are the union of
     * each row's non-gap core, with 0 to the consensus length for row -1. Example: rows 3..5 with
     * cores [5,90), [0,80) and [10,100) give [0,100). More than 100 rows skip the scan and use the
     * full width.
     */
    public List<SelectedRegion> getRegionsBetween(int firstSequence, int lastSequence) {
        if(firstSequence < -1) {
            firstSequence = lastSequence;
        }
        if(lastSequence < -1) {
            lastSequence = firstSequence;
        }

        int min = Integer.MAX_VALUE;
        int max = 0;
        int start = Math.min(firstSequence, lastSequence);   //calculate the final intervals to select
        int end = Math.max(firstSequence, lastSequence);

        if(end > start + 100) {       //too many sequences to search, so use the full width
            min = 0;
            max = viewer.getMaxSequenceLength();
        } else {
            for(int i=start; i<=end; i++) {
                if(i >= 0) {
                    SequenceCharSequence residues = viewer.residues.getSequence(i);
                    min = Math.min(min, residues.getLeadingGapsLength());
                    max = Math.max(max, residues.getTrailingGapsStartIndex());
                } else if(i >= -1) {
                    min = 0;
                    max = Math.max(viewer.residues.getSequenceLength(i), max);
                }
            }
        }
        Interval sequences =  Interval.forInclusiveRange(firstSequence, lastSequence);
        return Collections.singletonList(new SelectedRegion(sequences, new Interval(min, max)));
    }

    /**
     * Moves or extends the first last-added region by movement columns, ten times as far for a big
     * move; nothing happens while hover is locked or with no last-added regions. When not
     * selecting, the cursor collapses to the right edge for a move right or the left edge for a
     * move left. Example: [10,12) extended right gives [10,13). Extending left from a cursor at 10
     * gives Interval(9, 8), following the left-directed convention.
     */
    private void moveCursor(int movement, boolean select, boolean bigMovement) {
        if(viewer.hoverState.isLocked()) return;
        if(bigMovement){
            movement *= 10;
        }
        List<SelectedRegion> regions =  selectionState.getLastAddedRegions();
        if(regions.isEmpty()) {
            return;
        }

        Interval residues = regions.get(0).getResidues();

        int fixed = 0;
        if(select) {
            fixed = residues.getToExclusive();
            if(residues.isDirectedLeft()) {
                fixed++;
            }
        } else {
            if(movement > 0) {
                fixed = residues.getMaxExclusive();
            } else {
                fixed = residues.getMin();
            }
        }
        
        //skip over gap columns when moving a single step
        if(movement == 1 && viewer.snapper.isSnapEnabled()) {
            while(fixed + movement < viewer.maxSequenceLength - 1) {
                if(viewer.snapper.isGapAt(fixed + movement)) {
                    movement++;
                } else {
                    break;
                }
            }
        }

        if(movement == -1 && viewer.snapper.isSnapEnabled()) {
            while(fixed + movement > 0) {
                if(viewer.snapper.isGapAt(fixed + movement)) {
                    movement--;
                } else {
                    break;
                }
            }
        }
        int maxSequenceLength = viewer.maxSequenceLength;
        // Movement is clamped to one maximum length each way, so LARGE_STEP cannot overflow when
        // added.
        if(movement < -maxSequenceLength) {
            movement = -maxSequenceLength;
        }
        if(movement > maxSequenceLength) {
            movement = maxSequenceLength;
        }

        int newSelection = fixed + movement;

        int firstSequence = regions.get(0).getSequences().getMin();

        if(firstSequence < 0) {
            firstSequence = 0;
        }

        // Outside single-sequence view the new column is clamped to [0, maximum]; in
        // single-sequence view a negative column wraps up by whole lengths instead.
        if(!viewer.isSingleSequenceView()) {
            if(newSelection < 0) {
                newSelection = 0;
            }
            if(newSelection > maxSequenceLength) {
                newSelection = maxSequenceLength;
            }
        }

        int firstSelection = newSelection;
        if(select) {
            firstSelection = residues.getFrom();
            if(residues.isDirectedLeft()) {
                firstSelection++;
            }
            if(firstSelection < 0) {
                firstSelection = 0;
            }
        }

        if(viewer.isSingleSequenceView()) {
            while(newSelection < 0) {
                newSelection += viewer.maxSequenceLength;
                firstSelection += viewer.maxSequenceLength;
            }

        }

        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();

        if(newSelection < firstSelection) {
            firstSelection = firstSelection - 1;
            newSelection = newSelection - 1;
        }

        Interval newRegion = new Interval(firstSelection, newSelection); 

        for (SelectedRegion region : regions) {
            newRegions.add(new SelectedRegion(region.getSequences(), newRegion));
        }
        
        // The selected annotation is dropped. Extending replaces only the last-added regions,
        // while moving replaces all regions.
        SequenceViewerSelectionState state = new SequenceViewerSelectionState(selectionState);
        state.setSelectedAnnotation(null);
        if(select) {
            state.replaceLastRegions(newRegions);
        } else {
            state.replaceRegions(newRegions);
        }
        
        setSelection(state);
        scrollToShow(firstSequence, firstSequence, fixed, newSelection);
    }

    /**
     * Scrolls by the distance from the first point to the second when the second, measured at the
     * middle of its residue, leaves a safe inner rectangle in its direction of travel. On a
     * wrapped canvas the visible rectangle first moves to the copy nearer position2.
     */
    public void scrollToShow(int sequence1, int sequence2, int position1, int position2) {
        if(!viewer.initialized) return;
        Point2D pA = viewer.locations.getPosition(sequence1, position1);
        Point2D pB = viewer.locations.getPosition(sequence2, position2);

        pB.setLocation(pB.getX() - viewer.layout.residueWidth / 2.0,  pB.getY());
        pA.setLocation(pA.getX() - viewer.layout.residueWidth / 2.0,  pA.getY());

        Point2D pB2 = viewer.graphicsTransformer.toScreenPoint(pB);

        int xMin = (int) pA.getX();
        int yMin = (int) pA.getY();

        int xMax = (int) pB.getX();
        int yMax = (int) pB.getY();

        int xSize = xMax - xMin;
        int ySize = yMax - yMin;

        Rectangle visibleRect = viewer.canvas.getVisibleRect();
        if(viewer.graphicsTransformer.isWrapped()) {
            int span = viewer.canvas.getCanvasWidth() - visibleRect.width;
            if(visibleRect.x == 0 && position2 > viewer.maxSequenceLength / 2) {    //wrap right for far end
                visibleRect.translate(span, 0);
            }
            if(visibleRect.x == span && (position2 < viewer.maxSequenceLength / 2 || position2 > viewer.maxSequenceLength)) { //wrap left for near end
                visibleRect.translate(-span, 0);
            }
        }
        Rectangle safe = new Rectangle(visibleRect);
        // Horizontal margin is min(max(30, 5 residue widths), half of width minus 10), and
        // vertical margin is min(30, half of height minus 10). Example: width 800 and residue
        // width 4 give 30 on each side.
        safe.grow(-(Math.min(Math.max(30, (int) viewer.layout.residueWidth * 5), Math.max(safe.width - 10, 0) /2)), -(Math.min(30, Math.max(safe.height - 10, 0) / 2)));
        safe.translate(viewer.layout.getGraphHeight(), viewer.layout.getHitRegions());

        int xmove = 0;
        int ymove = 0;

        if(xSize > 0) {
            if(pB2.getX() > safe.getMaxX()) {
                xmove = xSize;
            }
        } else if(xSize < 0) {
            if(pB2.getX() < safe.getMinX()) {
                xmove = xSize;
            }
        }

        if(ySize > 0) {
            if(pB2.getY() > safe.getMaxY()) {
                ymove = ySize;
            }
        } else if(ySize < 0) {
            if(pB2.getY() < safe.getMinY()) {
                ymove = ySize;
            }
        }

        if(xmove!=0 || ymove!=0) {
            visibleRect.translate(xmove, ymove);
            viewer.canvas.scrollRectToVisible(visibleRect);
        }
    }

    public void moveLeft(boolean select, boolean big) {
        moveCursor(-1, select, big);
    }

    public void moveRight(boolean select, boolean big) {
        moveCursor(1, select, big);
    }

    /**
     * Large enough to reach either end in one call: moveCursor clamps it to the maximum length,
     * and stepSequence stops at the last reachable row.
     */
    private static int LARGE_STEP = 1000000000;

    /**
     * Moves |delta| visible rows one at a time and returns the last row reached when the edge
     * comes first. Example: from row 2 with +2 and row 3 hidden, the result is 5.
     */
    private int stepSequence(int sequence, int delta) {
        int movement = delta > 0 ? 1 : -1;
        int count = Math.abs(delta);
        int current = sequence;
        while (count > 0) {
            sequence = findNextSequence(sequence, movement);
            if (sequence == Integer.MIN_VALUE) {
                return current;
            }
            current = sequence;
            count--;
        }
        return current;
    }

    /**
     * Skips hidden rows; Integer.MIN_VALUE means the step left the range from the minimum sequence
     * number to the count.
     */
    private int findNextSequence(int sequence, int direction) {
        while (true) {
            sequence = sequence + direction;
            if (sequence < viewer.getMinimumSequenceNumber()) {
                return Integer.MIN_VALUE;
            } else if (sequence >= viewer.getSequenceCount()) {
                return Integer.MIN_VALUE;
            } else if (viewer.isVisible(sequence)) {
                return sequence;
            }
        }
    }

    /**
     * Moves or extends the selection from the last row of the last region, ten times as far for a
     * big move, and does nothing while hover is locked or with no regions. The selected columns
     * are kept and crossed with the new rows, then the view scrolls.
     */
    private void moveSelectionVertically(int delta, boolean select, boolean bigMovement) {
        if(viewer.hoverState.isLocked()) return;
        if(bigMovement){
            delta *= 10;
        }
        if(selectionState.copyRegions().isEmpty()) {
            return;
        }

        List<SelectedRegion> regions = selectionState.copyRegions();
        List<Interval> columnIntervals = selectionState.getSelectedIntervals();
        Interval columnBounds = SequenceViewerSelectionState.boundsOf(columnIntervals);

        Interval lastRegion = regions.get(regions.size() - 1).getSequences();
        int firstSequence = lastRegion.getToInclusive();
        int newSequence;
        List<Interval> sequenceIntervals;
        if(viewer.layout.isSequenceListMode()) {
            List<SelectedRegion> lastAdded = selectionState.getLastAddedRegions();
            List<Interval> lastAddedIntervals = SequenceViewerSelectionState.sequenceIntervalsOf(lastAdded);

            int firstDepth;
            int firstSequencePreDepth;
            if(lastAdded.isEmpty()) {
                firstSequencePreDepth = 0;
                firstDepth = 0;
            } else {
                firstSequencePreDepth = viewer.annotationPositions.getColumn(lastAdded.get(0).getSequences().getMin());
                firstDepth = viewer.annotationPositions.getColumn(lastAdded.get(lastAdded.size() - 1).getSequences().getMin());
            }

            int testDepth = firstDepth;
            int depth = firstDepth;
            int dir = delta >= 0 ? 1 : -1;

            // In list mode only layout depths with positions inside the selected columns count as
            // steps; a zero-width cursor widens the search by one on each side. The walk stops at
            // the layout limits, and no move means no change.
            int absSteps = Math.abs(delta);
            while(absSteps > 0) {
                testDepth += dir;
                if(testDepth < viewer.getMinimumSequenceNumber() || testDepth >= viewer.annotationPositions.getCount()) {
                    break;
                }
                int padding = columnBounds.getLength() >= 1 ? 0 : 1;
                IntList list = viewer.annotationPositions.getColumnsBetween(testDepth, columnBounds.getMin() - padding, columnBounds.getMaxExclusive() + padding);
                if(!list.isEmpty()) {
                    depth = testDepth;
                    absSteps--;
                }
            }

            if(depth == firstDepth) {
                return;
            }

            int firstDepth2 = firstSequencePreDepth;
            if(!select) {
                firstDepth2 = depth;
            }

            List<Interval> columnRegions = getIntervalsBetween(columnBounds.getMin(), columnBounds.getMaxExclusive(), firstDepth2, depth);

            if(columnRegions.isEmpty()) return;

            newSequence = columnRegions.get(columnRegions.size() - 1).getMin();
            Set<Interval> newSequencesToSelect = new LinkedHashSet<Interval>();
            // When extending, other regions keep their rows while the last-added rows and the rows
            // found now are removed, then the new rows are added, all in first-seen order.
            if(select) {
                for (SelectedRegion region : regions) {
                    newSequencesToSelect.add(region.getSequences());
                }

                for (Interval sequencesAbove : lastAddedIntervals) {
                    newSequencesToSelect.remove(sequencesAbove);
                }

                for (Interval interval : columnRegions) {
                    newSequencesToSelect.remove(interval);
                }
            }

            newSequencesToSelect.addAll(columnRegions);
            sequenceIntervals = new ArrayList<Interval>(newSequencesToSelect);
        } else {
            newSequence = stepSequence(firstSequence, delta);

            if(newSequence < viewer.getMinimumSequenceNumber()) {
                newSequence = viewer.getMinimumSequenceNumber();
            }
            if(newSequence >= viewer.getSequenceCount()) {
                newSequence = viewer.getSequenceCount() - 1;
            }

            // When extending, the last region's rows become the range from its first row to the
            // new row; when moving, only the new row is selected.
            if(select) {
                Interval toSelect = Interval.forInclusiveRange(lastRegion.getFrom(), newSequence);
                LinkedHashSet<Interval> selected = new LinkedHashSet<Interval>(); 

                for (SelectedRegion region : regions) {
                    selected.add(region.getSequences());
                }
                selected.remove(lastRegion);
                selected.add(toSelect);
                sequenceIntervals = new ArrayList<Interval>(selected);
            } else {
                sequenceIntervals = Collections.singletonList(new Interval(newSequence));           
            }
        }
        List<SelectedRegion> newSelectionRegions = SequenceViewerSelectionState.crossProduct(sequenceIntervals, columnIntervals);

        setRegionList(newSelectionRegions);

        scrollToShow(firstSequence, newSequence, columnBounds.getMin(), columnBounds.getMin());
    }

    /**
     * In wrapped view with one sequence, a row up is a cursor move back by one row of residues;
     * otherwise it is one row up.
     */
    public void moveUp(boolean select, boolean bigMovement) {
        if(viewer.controls.layoutOptions.wrapOption.getBooleanValue() && viewer.getSequenceCount() == 1) {
            moveCursor( -viewer.layout.getRowHeight(), select, bigMovement );
        } else {
            if (warnIfSelectsEntireSequence()) {
                return;
            }
            moveSelectionVertically(-1, select, bigMovement);
        }
    }

    public void moveDown(boolean select, boolean bigMovement) {
        if(viewer.controls.layoutOptions.wrapOption.getBooleanValue() && viewer.getSequenceCount() == 1) {
            moveCursor( viewer.layout.getRowHeight(), select, bigMovement );
        } else {
            if (warnIfSelectsEntireSequence()) {
                return;
            }
            moveSelectionVertically(1, select, bigMovement);
        }
    }

    /**
     * Shows a dialog the user can turn off when there are several sequences and exactly one fully
     * covered row is found, outside test runs. It returns false on every path, so callers always
     * go on with the move.
     */
    private boolean warnIfSelectsEntireSequence() {
        if (viewer.getSequenceCount() > 1 && countSelectedResidues(2) == 1 && !TestGeneious.isRunningTest()) {
            String title = "May not select entire sequence";
            String message =
                    "<html><b>Pressing up or down may not select entire sequence.</b>" +
                            "<br><br>Pressing up/down selects the same region in the previous/next sequence." +
                            " To select entire sequences, "+(SystemUtilities.isMac() ? "command" : "ctrl")+" or shift click on the names instead." +
                            "</html>";
            Dialogs.showOkDialogWithDontShowAgain(viewer.canvas, "upDownSelectsEntireSequence", message, title);
        }
        return false;
    }


    /**
     * Ignored in single-sequence view. In wrapped view, and without a big move, it moves back to
     * the start of the wrapped line. Example: column width 60 and position 130 give -10, landing
     * on 120. Otherwise it moves to the very start, and a big move also moves to the first row.
     */
    public void moveToStartOfLine(boolean selectMode, boolean bigMovement) {
        if(viewer.isSingleSequenceView()) return;
        int amount = -LARGE_STEP;
        if(viewer.controls.layoutOptions.wrapOption.getBooleanValue() && !bigMovement) {
            Interval selectionRegion = selectionState.getAnchorInterval();

            int fixedSequence = selectionRegion.isDirectedLeft() ? selectionRegion.getToInclusive() : selectionRegion.getToExclusive();

            if(selectionRegion.isDirectedLeft()) {
                amount = -fixedSequence % viewer.layout.columnWidth;
            } else {
                amount = -fixedSequence % viewer.layout.columnWidth;
            }
        }

        moveCursor(amount, selectMode, false);
        if(bigMovement) {
            moveSelectionVertically(-LARGE_STEP, selectMode, false);
        }        
    }

    /**
     * In wrapped view, and without a big move, it moves forward to the next line boundary.
     * Example: width 60 and position 130 give 50, landing on 180; a position already on a boundary
     * does not move.
     */
    public void moveToEndOfLine(boolean selectMode, boolean bigMovement) {
        if(viewer.isSingleSequenceView()) return;
        int amount = LARGE_STEP;
        if(viewer.controls.layoutOptions.wrapOption.getBooleanValue() && !bigMovement) {
            Interval selectionRegion = selectionState.getAnchorInterval();

            int fixedSequence = selectionRegion.isDirectedLeft() ? selectionRegion.getToInclusive() : selectionRegion.getToExclusive();

            if(fixedSequence % viewer.layout.columnWidth == 0) {
                amount = 0;
            } else {
                amount = viewer.layout.columnWidth - (fixedSequence % viewer.layout.columnWidth);
            }

        }
        moveCursor(amount, selectMode, false);
        if(bigMovement) {
            moveSelectionVertically(LARGE_STEP, selectMode, false);
        }
    }

    /**
     * Page-style moves. With one wrapped sequence, rows × row height is passed as a big move, so
     * it is multiplied by ten again. A big move goes all the way to the end using LARGE_STEP.
     */
    public void moveSelectionBy(int rows, boolean selectMode, boolean bigMovement) {
        if(viewer.controls.layoutOptions.wrapOption.getBooleanValue() && viewer.getSequenceCount() == 1) {
            if(bigMovement) {
                moveCursor(rows * LARGE_STEP, selectMode, false);
            } else {
                moveCursor(rows * viewer.layout.getRowHeight(), selectMode, true);
            }
        } else {
            if(bigMovement) {
                moveSelectionVertically(rows * LARGE_STEP, selectMode, false);
            } else {
                moveSelectionVertically(rows, selectMode, true);
            }
        }
    }

    public void moveSelectionUp(boolean selectMode, boolean bigMovement) {
        moveSelectionBy(-1, selectMode, bigMovement);
    }

    public void moveSelectionDown(boolean selectMode, boolean bigMovement) {
        moveSelectionBy(1, selectMode, bigMovement);
    }

    /**
     * A call with originXCroodinate of 0 or less, or on a row that is not valid, selects one cell,
     * or the whole column across all rows in the wrapped area. From 1 up, it selects the run of
     * gaps or of residues around the position; above 1 it extends up and down through rows that
     * match over those columns.
     */
    public void shiftSelection(int sequenceNumber, int currentPosition, int originXCroodinate, SequenceViewerLocations.Location rightClickLocation) {
        if(originXCroodinate <= 0 || !(sequenceNumber >= 0 || viewer.consensus.hasConsensus())) {
            if (isWrappedLocation(rightClickLocation)) {
                viewer.selectionController.setRegions(new SelectedRegion(0, viewer.getSequenceCount(), currentPosition, currentPosition + 1));
            } else {
                viewer.selectionController.setRegions(new SelectedRegion(sequenceNumber, sequenceNumber + 1, currentPosition, currentPosition + 1));
            }
            return;
        }

        int minRow = sequenceNumber;
        int maxRow = sequenceNumber;
        int minCol = currentPosition;
        int maxCol = currentPosition;



        CharSequence cs = viewer.residues.getResidues(sequenceNumber, true);
        int max = cs.length();
        if(max == 0) return;
        if(minCol >= max) {
            minCol = max-1;
        }
        if(maxCol >= max) {
            maxCol = max-1;
        }
        // The run grows while neighbours have the same gap state. Example: "AC---GT" at column 3
        // gives columns 2..4, selected as [2,5).
        boolean isGap = cs.charAt(minCol) == '-';
        while((minCol > 0) && cs.charAt(minCol-1) == '-' == isGap) {
            minCol -= 1;
        }
        while((maxCol < max-1) && cs.charAt(maxCol+1) == '-' == isGap) {
            maxCol += 1;
        }

        if(originXCroodinate > 1) {
            // Row growth stops once the block would exceed 10,000 rows, which bounds the scan on
            // large alignments.
            int max_rows = 10000;
            if (isGap) {
                while ((minRow > 0) && (minRow > maxRow - max_rows) && viewer.residues.isGapColumn(minRow - 1, minCol, maxCol)) {
                    minRow -= 1;
                }
                while ((maxRow < viewer.getSequenceCount() - 1) && (minRow > maxRow - max_rows) && viewer.residues.isGapColumn(maxRow + 1, minCol, maxCol)) {
                    maxRow += 1;
                }
            } else {
                while ((minRow > 0) && (minRow > maxRow - max_rows) && viewer.residues.isBaseColumn(minRow - 1, minCol, maxCol)) {
                    minRow -= 1;
                }
                while ((maxRow < viewer.getSequenceCount() - 1) && (minRow > maxRow - max_rows) && viewer.residues.isBaseColumn(maxRow + 1, minCol, maxCol)) {
                    maxRow += 1;
                }
            }
        }

        viewer.selectionController.setRegions(new SelectedRegion(minRow, maxRow + 1, minCol, maxCol + 1));
    }

    /**
     * Leaves the graph flags and partial-hit field as they were.
     */
    public void resetHover() {
        hoverSequence = -2;
        lastHoverSequence = -2;
        hoverResidueEnd = -1;
        hoverResidue = -1;
        hoverAnnotation = null;
    }

    private boolean isAnnotationOnTrack(AnnotationPosition annotationKey, String trackName) {
        if (annotationKey == null) {
            return false;
        }
        SequenceViewerAnnotationTrack track = viewer.annotations.getTrack(annotationKey);
        if (track != null && track.getTrackName().getName().equals(trackName)) {
            return true;
        }
        return false;
    }

    /**
     * Resets hover when the hover annotation is on the removed track. The first selected
     * annotation found on it clears the marks and saves the snapshot, so the change is not
     * reported later.
     */
    public void onTrackRemoved(String name) {
        if (isAnnotationOnTrack(hoverAnnotation, name)) {
            resetHover();
        }
        for (AnnotationPosition anno : selectionState.getAnnotations()) {
            if (isAnnotationOnTrack(anno, name)) {
                clearSelection();
                saveSelectionSnapshot();
                return;
            }
        }
    }
    
    public void onAnnotationDeleted(SequenceAnnotationWrapper wrapper) {
        if (wrapper.getKey().equals(hoverAnnotation)) {
            resetHover();
        }
        if (wrapper.getKey().equals(selectionState.getSelectedAnnotation()) || wrapper.isSelected()) {
            clearSelection();
            saveSelectionSnapshot();
        }
    }
    
    /**
     * Moves the selection with a block of rows, rows fromSeq..fromIndex shifted by toIndex, unless
     * isSequenceSelected says the selection covers whole sequences. Regions are split at the block
     * edges. Rows inside the block move by toIndex, and rows the block passes over move by its
     * length the other way. Example: rows 2..3 moved by +2 go to 4..5, and selected rows 4..5 go
     * to 2..3.
     */
    public void shiftSelectionBy(int fromSeq, int fromIndex, int toIndex) {
        if (selectionState.isSequenceSelected(viewer)) {
            return;
        }
        resetHover();
        Interval selectedRegion = new Interval(fromSeq, fromIndex + 1);
        Interval moved = selectedRegion.offsetBy(toIndex);
        //shift regions such that one border lines up with selection
        List<SelectedRegion> shiftedRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.copyRegions()) {
            Interval sequences = region.getSequences();
            IntArrayBuilder split = new IntArrayBuilder(4);
            split.add(fromSeq);
            split.add(fromIndex + 1);
            if (toIndex > 0) {
                if (fromSeq + 1 + toIndex > fromIndex + 1) {
                    split.add(fromSeq + 1 + toIndex);
                }
                split.add(fromIndex + 1 + toIndex);
            } else {
                split.add(fromSeq + toIndex);
                if (fromIndex + toIndex < fromSeq) {
                    split.add(fromIndex + toIndex);
                }
            }
            for (Interval newInterval : sequences.split(split.toArray())) {
                SelectedRegion newRegion = new SelectedRegion(newInterval, region.getResidues());
                shiftedRegions.add(newRegion);
            }
        }
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : shiftedRegions) {
            Interval sequences = region.getSequences();
            int move = 0;
            if (selectedRegion.contains(sequences)) {
                move = toIndex;
            } else if (toIndex > 0) {
                if (sequences.getMin() > selectedRegion.getMin() && sequences.getMin() <= moved.getMaxInclusive()) {
                    move = -selectedRegion.getLength();
                }
            } else {
                if (sequences.getMin() < selectedRegion.getMin() && sequences.getMaxInclusive() >= moved.getMin()) {
                    move = selectedRegion.getLength();
                }
            }
            newRegions.add(new SelectedRegion(sequences.offsetBy(move), region.getResidues()));
        }
        SequenceViewerSelectionState newSelection = new SequenceViewerSelectionState(newRegions);
        setSelection(newSelection);
    }
    
    /**
     * Maps each selected row through newIndices; negative rows are kept, and regions covering the
     * whole sequence are copied unchanged. A mapped row next to the previous region with equal
     * residues is merged into it. Example: rows [1,3) with 1→5 and 2→6 give [5,7).
     */
    public void remapSelection(int[] newIndices) {
        if (selectionState.isSequenceSelected(viewer)) {
            return;
        }
        
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.copyRegions()) {
            if (SequenceViewerSelectionState.regionCoversSequence(viewer, region)) {
                newRegions.add(region);
                continue;
            }
            for (int i : region.getSequences()) {
                i = i < 0 ? i : newIndices[i];
                if (newRegions.size() > 0) {
                    //merge consecutive
                    SelectedRegion last = newRegions.get(newRegions.size() - 1);
                    if (last.getResidues().equals(region.getResidues())) {
                        Interval seqs = last.getSequences();
                        Interval merged = null;
                        if (i == seqs.getMin() - 1) {
                            merged = new Interval(i, seqs.getMaxExclusive());
                        } else if (i == seqs.getMaxExclusive()) {
                            merged = new Interval(seqs.getMin(), i + 1);
                        }
                        if (merged != null) {
                            newRegions.set(newRegions.size() - 1, new SelectedRegion(merged, last.getResidues()));
                            continue;
                        }
                    }
                }
                newRegions.add(new SelectedRegion(new Interval(i), region.getResidues()));
            }
        }
        setSelection(new SequenceViewerSelectionState(newRegions));
    }
    
    /**
     * Rows below -1 are never selected; otherwise any single interval covering the row's non-gap
     * core is enough.
     */
    public boolean isSequenceFullySelected(int sequence) {
        if (sequence < -1) {
            return false;
        }
        List<Interval> regions = selectionState.getRegionsAt(sequence);
        if (regions.isEmpty()) {
            return false;
        }
        for (Interval region : regions) {
            if (isIntervalCoveringSequence(sequence, region)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A real row needs its whole non-gap core covered; example, leading gaps 5 and trailing start
     * 95: [0,100) covers it, [6,95) does not. The consensus row -1 needs a start at 0 and its full
     * length.
     */
    private boolean isIntervalCoveringSequence(int sequence, Interval region) {
        if (sequence >= 0) {
            SequenceCharSequence seqChars = viewer.residues.getSequence(sequence);
            return region.getMin() <= seqChars.getLeadingGapsLength() && region.getMaxExclusive() >= seqChars.getTrailingGapsStartIndex();
        } else {
            return region.getMin() == 0 && region.getMaxExclusive() >= viewer.residues.getSequenceLength(sequence);
        }
    }

    /**
     * Checks every row of every region; with no regions the result is true.
     */
    public boolean areAllSequencesFull() {
        for (SelectedRegion region : selectionState.getSelectedRegions()) {
            Interval residueInterval = region.getResidues();
            for (int sequence : region.getSequences()) {
                if (!isIntervalCoveringSequence(sequence, residueInterval)) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getSelectedResidueCount() {
        return countSelectedResidues(Integer.MAX_VALUE);
    }
    
    /**
     * Counts fully covered rows, not residues. Full-width regions add their row count without a
     * per-row check. The count stops early and returns stoppingPoint once reached. It returns -1
     * when more than 10,001 rows have been checked one by one.
     */
    public int countSelectedResidues(int stoppingPoint) {
        int count = 0;
        int inspected = 0;
        for (SelectedRegion region : selectionState.getSelectedRegions()) {
            Interval residueInterval = region.getResidues();
            if (residueInterval.getMin() == 0 && residueInterval.getMaxExclusive() == viewer.getMaxSequenceLength()) {
                count += region.getSequences().getLength();
                if (count >= stoppingPoint) {
                    return stoppingPoint;
                }
            } else {
                for (int sequence : region.getSequences()) {
                    if (isIntervalCoveringSequence(sequence, residueInterval)) {
                        count++;
                    }
                    if (count >= stoppingPoint) {
                        return stoppingPoint;
                    }
                    if (inspected++ > 10000) {
                        return -1;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Checks the cell itself. For a circular row it also checks the copies up to three lengths
     * either way, and with a display length it checks the cell one display length later. Example:
     * length 100 and location 5 match a selection [95,110) at 105.
     */
    public boolean isResidueSelected(int sequence, int location) {
        if (selectionState.isPositionSelected(sequence)) {
            if (selectionState.isCellSelected(sequence, location)) {
                return true;
            }
            if (viewer.isCircularSequence(sequence)) {
                int sequenceLength = viewer.residues.getSequenceLength(sequence);
                for (int i = -3; i <= 3; i++) {
                    if (selectionState.isCellSelected(sequence, location + i * sequenceLength)) {
                        return true;
                    }
                }
            }
            int displayMaxLength = viewer.getDisplayMaxLength();
            if (displayMaxLength > 0 && selectionState.isCellSelected(sequence, location + displayMaxLength)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same copy checks as isResidueSelected for circular rows, but there is no display-length
     * check.
     */
    public boolean isRangeSelected(int sequence, int minInclusive, int maxExclusive) {
        if (selectionState.isPositionSelected(sequence)) {
            if (selectionState.hasOverlap(sequence, minInclusive, maxExclusive)) {
                return true;
            }
            if (viewer.isCircularSequence(sequence)) {
                int sequenceLength = viewer.residues.getSequenceLength(sequence);
                for (int i = -3; i <= 3; i++) {
                    if (selectionState.hasOverlap(sequence, minInclusive + i * sequenceLength, maxExclusive + i * sequenceLength)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public boolean isSequenceSelected(int sequence) {
        return selectionState.isPositionSelected(sequence);
    }

    public int getHoverResidue() {
        return hoverResidue;
    }

    public int getHoverResidueEnd() {
        return hoverResidueEnd;
    }

    public int getHoverSequence() {
        return hoverSequence;
    }

    public int getLastHoverSequence() {
        return lastHoverSequence;
    }

    public SequenceAnnotationWrapper getHoverAnnotationWrapper() {
        return hoverAnnotation != null ? viewer.annotations.getWrapper(hoverAnnotation) : null;
    }

    /**
     * Applies an empty state, so annotation marks are cleared and listeners are told.
     */
    public void selectNothing() {
        applySelection(new SequenceViewerSelectionState(), false, false);
    }

    /**
     * Replaces the state without unmarking wrappers or notifying anyone.
     */
    public void resetSelectionState() {
        selectionState = new SequenceViewerSelectionState();
    }

    /**
     * Fired by notifySelectionChanged only when the state differs from the last reported one.
     */
    private final SimpleListenerManager listeners = new SimpleListenerManager();
    public void addSelectionListener(SimpleListener simpleListener) {
        listeners.add(simpleListener);
    }


    /**
     * Both extend methods edit the live state and then save the snapshot, so the edit is not
     * reported to listeners later.
     */
    public void extendRegion(SelectedRegion regionAt, int count) {
        selectionState.translateRegion(regionAt, viewer.isSingleSequenceView(), viewer.getSequenceCount(), count, viewer.maxSequenceLength);
        saveSelectionSnapshot();
    }

    public void extendRegionRange(SelectedRegion regionAt, int count, int count2) {
        selectionState.moveRegion(regionAt, viewer.getSequenceCount(), count, count2);
        saveSelectionSnapshot();
    }

    /**
     * Fits the state to the viewer only when that would change it, unmarking the old annotations
     * before and marking the new ones after; no listener is told.
     */
    public void notifyRegionMoved() {
        SequenceViewerSelectionState newState = getSelectionSnapshot();
        newState.adjustToSequence(viewer);
        if(!newState.equals(getSelectionSnapshot())) {
            setAnnotationsSelected(getSelectionSnapshot(), false);
            getSelectionState().adjustToSequence(viewer);
            setAnnotationsSelected(getSelectionSnapshot(), true);
        }
    }

    /**
     * Unmarks, replaces and re-marks the annotations without notifying listeners.
     */
    public void setAnnotations(List<AnnotationPosition> annotationToSelect) {
        setAnnotationsSelected(getSelectionState(), false);
        getSelectionState().setAnnotations(annotationToSelect);
        setAnnotationsSelected(getSelectionState(), true);
    }

    /**
     * When the viewer shows one sequence at a time (current index not -1), a single-row region on
     * another row asks the chooser for row + 1, and a multi-row region asks for 0. On failure a
     * message is shown and false is returned.
     */
    public boolean canSelectRegion(SelectedRegion region) {
        boolean ok = true;
        int minSeq = viewer.getCurrentSequenceIndex();
        if(minSeq != -1) {
            Interval sequences = region.getSequences();
            if(sequences.getLength() == 1) {
                if(sequences.getFrom() != minSeq) {
                    ok = viewer.controls.sequenceChooser.setSequence(sequences.getMin() + 1, true);
                }
            } else {
                ok = viewer.controls.sequenceChooser.setSequence(0, true);
            }
        }
        if(!ok) {
            Dialogs.showMessageDialog("Could not change visible sequence", "Could Not Change Sequence", null, Dialogs.DialogIcon.INFORMATION);
        }
        return ok;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setInhibited(boolean inhibited) {
        this.inhibited = inhibited;
    }

    public boolean isInhibited() {
        return inhibited || viewer.isSequenceListMode();
    }
}
