/*
 * Holds the viewer's current selection and turns mouse gestures, keyboard moves and calls from
 * other code into new selection states. It also tracks what the mouse is hovering over, so it can
 * build the status text and tooltips. Most changes funnel into setSelectionState: it validates a
 * copy, moves the drawn-selected flag from the old annotations to the new ones, resets the anchor
 * and end locations, zooms or scrolls, repaints and then fires listeners. Mouse drags instead edit
 * the live state through updateSelectionRange. fireSelectionChanged compares against the last
 * reported snapshot, so listeners hear only real changes; rememberSelection updates that snapshot
 * without firing. Status text is rebuilt through one reusable scheduled task. Drag-handle and
 * pulse-animation fields are read back by the canvas.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.GraphTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.PlacementSolver;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationDescriptions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.IntList2;
import com.nordedex.utilities.GcContentCalculator;
import com.nordedex.utilities.parsing.StringBuilderThanHandlesOutOfMemory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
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
 * Handles updating the selectionState.
 */
public final class SelectionFilter {

    /**
     * Manager that supplies sequences, layout, annotations, zoom, scheduler and repainting; every
     * method reads through it, and it is set once in the constructor.
     */
    private SequenceViewerManager viewer;

    /**
     * The live selection. getSelectionState hands out this object itself, so edits made through it
     * skip validation and listeners. setSelectionState replaces it with a validated copy instead.
     */
    private SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState();
    /**
     * If this is true, the underlying selection cannot be changed.
     */
    private boolean selectionLocked = false;

    /**
     * If this is true, the selection is reported as blocked.
     */
    private boolean readOnly = false;

    /**
     * Anchor end of the selection. setSelectionState sets it from the top-left corner of the
     * primary sequences and residue range, and updateSelectionRange sets it on mouse press. It
     * must be non-null before a drag event is handled, because the non-annotation branch writes to
     * it.
     */
    private SequenceViewerLocations.Location selectStart;
    
    /**
     * Returns false at the first selected sequence (index zero or above) that has any non-gap
     * residue inside the overall selection bounds. So true means every such sequence is all gaps
     * across those bounds, which includes the case of no regions at all.
     */
    public boolean isSelectionWithinView() {
        Interval selectionBounds = getSelectionBounds();
        for (SelectedRegion region : getSelectedRegions()) {
            for(int seq : region.getSequences()) {
                // Negative indices such as the consensus row (-1) are skipped, so they never make
                // this return false.
                if(seq < 0) continue;
                if(!viewer.sequences.isAllGaps(seq, selectionBounds.getMin(), selectionBounds.getMaxInclusive())) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasSelection() {
        // Uses getAllRegions rather than getRegions, so any region the state holds counts as a
        // selection.
        return !selectionState.getAllRegions().isEmpty();  
    }

    public Interval getSelectionBounds() {
        return selectionState.getSelectionBounds();
    }

    public Interval getSelectionSpan() {
        return selectionState.getSequenceSpan();
    }


    public boolean hasDirectedSelection() {
        return selectionState.isDirected();
    }

    /**
     * Returns the selected regions.
     *
     * @return All regions in the selection
     */
    public List<SelectedRegion> getSelectedRegions() {
        return selectionState.getRegions();
    }

    public SelectedRegion getPrimaryRegion() {
        return selectionState.getPrimaryRegion();
    }

    /**
     * Collects cursor regions: those with at least one sequence but a zero-length residue
     * interval, the same case describeSelectedRegions reports as "Cursor before".
     */
    public List<SelectedRegion> getCaretRegions() {
        List<SelectedRegion> out = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.getAllRegions()) {
            if(region.getSequences().getLength() > 0 && region.getResidues().getLength() == 0) {
                out.add(region);
            }
        }
        return out;
    }

    /**
     * Circular drag direction, decided once per drag from the second screen point and reset to
     * null on each mouse press. True means the residue end is pushed past the start by the
     * sequence length; false means the start is pushed past the end.
     */
    private Boolean reverseDirection = null;

    /**
     * Moving end of the selection; it pairs with selectStart and is set in setSelectionState and
     * updateSelectionRange.
     */
    private SequenceViewerLocations.Location selectEnd;

    /**
     * Sequence under the mouse: -2 means none (describeMouseLocation then returns ""), and -1 is
     * the consensus row.
     */
    private int hoverSequenceIndex = -2;
    /**
     * Like hoverSequenceIndex, but it stays -2 over end gaps, over residue column 0 and at or past
     * the last column. A change in it triggers repaintHoverSequence.
     */
    private int hoverSequenceCheck = -2;

    /**
     * Residue column under the mouse, clipped to residueCount by updateToolTip; -1 means none.
     */
    private int hoverResidueIndex = -1;
    /**
     * Residue column from the lookup that ignores annotations, also clipped to residueCount.
     * updateToolTip repaints the old and new value of this column on small hover moves.
     */
    private int hoverResidueEnd = -1;
    /**
     * Annotation under the mouse, or null; onAnnotationMoved, onAnnotationRemoved and
     * clearSelectionOnTrack keep it in step with annotation edits.
     */
    private AnnotationPosition hoveredAnnotation = null;
    /**
     * Strand reported by the last hover lookup; it is passed to hoverAnnotation and to the
     * annotation tooltip text.
     */
    private int hoverStrand = -1;
    /**
     * True when the last hover location was on an annotation label; selectHoveredAnnotation then
     * skips resetting the pulse timer.
     */
    private boolean hoverFlag = false;

    public AnnotationPosition getHoveredAnnotationAtSequence(int sequenceIndex) {
        // The hovered annotation is returned only when both the hovered sequence and the
        // annotation's own sequence match the argument, so a stale hover on another row yields
        // null.
        if (sequenceIndex == hoverSequenceIndex && hoveredAnnotation != null && hoveredAnnotation.getSequenceIndex() == sequenceIndex) {
            return hoveredAnnotation;
        }
        return null;
    }

    public boolean isSelectedAnnotation(SequenceAnnotationWrapper annotation) {
        // Compares only with the primary selected annotation, not with the whole list from
        // getSelectedAnnotations.
        return annotation.matches(selectionState.getSelectedAnnotation());
    }

    public boolean isHoveredAnnotation(SequenceAnnotationWrapper annotation) {
        return annotation.matches(hoveredAnnotation);
    }

    public boolean hasHoveredAnnotation() {
        return hoveredAnnotation != null;
    }

    public boolean hasSelectedAnnotation() {
        return selectionState.getSelectedAnnotation() != null;   
    }

    public AnnotationPosition getSelectedAnnotationAtSequence(int sequenceIndex) {
        final AnnotationPosition selectedAnnotation = selectionState.getSelectedAnnotation();
        // Null when nothing is selected or when the selected annotation sits on a different
        // sequence.
        if (selectedAnnotation == null || selectedAnnotation.getSequenceIndex() != sequenceIndex) {
            return null;
        }
        return selectedAnnotation;
    }

    /**
     * Checks whether two annotations appear on the same track.
     *
     * @param annotation1 The first annotation to check.
     * @param annotation2 The second annotation to check.
     * @return A flag indicating whether both of the checked annotations appear on the same track.
     */
    public boolean areOnSameTrack(AnnotationPosition annotation1, AnnotationPosition annotation2) {
        // A null annotation is never on a track, so either null gives false.
        if (annotation1 == null || annotation2 == null) {
            return false;
        }
        // Annotations without a track name are treated as sharing no track, even with each other.
        String annotation1Track = viewer.annotations.getWrapper(annotation1).getTrackName();
        if (annotation1Track == null) {
            return false;
        }

        // The second annotation's wrapper decides membership, so the test is whether annotation2
        // is on annotation1's named track.
        return viewer.annotations.getWrapper(annotation2).isOnTrack(annotation1Track);
    }

    /**
     * @param viewer The viewer whose selection this handles
     */
    public SelectionFilter(SequenceViewerManager viewer) {
        // Selection state, hover and drag fields all start at their declared defaults; nothing is
        // fired until the first change.
        this.viewer = viewer;
    }

    /**
     * Takes a selection state and performs side-effects to make it a "valid" selection state most of the time.
     *
     * @param state The state to set
     * @param centerIfDifferent Whether to center on the new selection.
     * @param ignorePreviousSelection Whether to only allow zooming out afterwards
     * @return True if the new state equals the previous one. False if it differs or if the selection is locked.
     */
    public boolean setSelectionState(SequenceViewerSelectionState state, boolean centerIfDifferent, boolean ignorePreviousSelection) {
        // While locked the state is left untouched and false is returned, the same value as for a
        // real change, so callers cannot tell the two apart.
        if(selectionLocked) {
            return false;
        }
        // Equality is checked against the caller's raw state before validation, so the return
        // value compares requests, not the stored result.
        boolean same = selectionState.equals(state);
        // Clears the drawn-selected flag on the outgoing annotations before the field is replaced;
        // once the old state is gone, nothing else would unset them.
        setAnnotationsSelected(selectionState, false);

        // Copying keeps later edits to the caller's object from reaching the stored selection.
        selectionState = new SequenceViewerSelectionState(state);
        // Validation runs on the copy against the viewer, so what is stored can differ from the
        // state passed in.
        selectionState.validate(viewer);

        Interval residueRange = selectionState.getResidueRange();
        Interval bounds = selectionState.getPrimarySequences();

        // A selected annotation requires the primary sequences to be exactly its one sequence. For
        // example, an annotation on sequence 3 with primary sequences [3,4) passes, while [3,5) or
        // [4,5) throws.
        if(selectionState.getSelectedAnnotation() != null) {
            if(bounds.getLength() != 1 || bounds.getMin() != selectionState.getSelectedAnnotation().getSequenceIndex()) {
                throw new IllegalStateException("Somehow got into a state where annotation doesn't match selection. state=" + selectionState + " and anno=" + viewer.annotations.getWrapper(selectionState.getSelectedAnnotation()));
            }
        }

        // Only the annotations of the stored, validated state are flagged as drawn selected.
        setAnnotationsSelected(selectionState, true);

        // Start and end take opposite corners of the primary block. For primary sequences [2,5)
        // and residues [10,20), selectStart is (2,10) and selectEnd is (4,19).
        selectStart = new SequenceViewerLocations.Location(bounds.getMin(), residueRange.getMin(), selectionState.getSelectedAnnotation(), -1);
        selectEnd = new SequenceViewerLocations.Location(bounds.getMaxInclusive(), residueRange.getMaxInclusive(), selectionState.getSelectedAnnotation(), -1);

        // Resets highlighting and the status panel, and queues the status text rebuild before any
        // zooming happens.
        onSelectionChanged();

        // Zoom to the new selection when the canvas is showing.
        if(centerIfDifferent && viewer.showing) {
            // With fixed zoom, the view is re-centred only when zoomed in beyond the fit level;
            // otherwise it zooms to the selection region at the current level.
            if(viewer.options.layoutOptions.isFixedZoom()) {
                if(viewer.zoom.level > viewer.layout.fitZoomLevel) {
                    viewer.zoom.zoomTo(viewer.zoom.level, new SequenceViewerZoom.Region(selectStart, selectEnd));
                }
            } else {
                viewer.zoom.zoomTo(viewer.zoom.level, new SequenceViewerZoom.Region(selectStart, selectEnd));
            }

        } else if (centerIfDifferent && !viewer.showing) {
            // When the canvas is not showing, the view is sent back to the origin rather than to
            // the selection.
            if(viewer.options.layoutOptions.isFixedZoom()) {
                viewer.scrollTo(new SequenceViewerLocations.Location(0, 0));
            }
            viewer.setScrollPosition(0.0);
        }

        // The repaint happens before listeners fire, and fireSelectionChanged does nothing if the
        // state equals the last reported snapshot.
        viewer.repaintCanvas();

        fireSelectionChanged();

        // Limits later zooming to zooming out; selectAll passes true here.
        if (ignorePreviousSelection) {
            viewer.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.OUT_ONLY);
        }

        // The pulse clock is restarted only for a real change with pulsing enabled; a zero time
        // means no pulse.
        if (!same && viewer.canvas.isPulseEnabled()) {
            lastChangeTime = SystemUtilities.milliTime();
        }
        return same;
    }

    // selection pulse animation
    private long lastChangeTime = 0;           
    /**
     * Current pulse strengths, recomputed by updatePulse and always clamped to zero or more.
     */
    private int primaryPulse = 0;
    private int secondaryPulse = 0;
    private boolean pulsing = false;
    /**
     * A zero change time makes computePulseStrength return -1, which ends the primary pulse.
     */
    public void resetSelectionTime() {
        lastChangeTime = 0;
    }

    /**
     * Primary pulse follows the selection-change time.
     */
    public int getPrimaryPulse() {
        return primaryPulse;
    } 

    /**
     * Secondary pulse follows the pulse time of the annotation manager's pulseSource.
     */
    public int getSecondaryPulse() {
        return secondaryPulse;
    }

    public void updatePulse(boolean forceStop) {
        // State is cleared first, so a forced stop leaves both strengths at zero and pulsing
        // false.
        pulsing = false;
        primaryPulse = 0;
        secondaryPulse = 0;

        if(forceStop) {
            return;
        }

        // While a zoom animation runs, any pulse that started within the last second keeps having
        // its start moved to now, so it plays out in full only after the animation ends.
        if(viewer.zoom.isAnimating()) {
            final long now = SystemUtilities.milliTime();
            if (lastChangeTime > 0 && lastChangeTime > now - 1000) {
                lastChangeTime = now;
            }
            if (viewer.annotations.pulseSource != null && viewer.annotations.pulseSource.getPulseTime() > 0 && viewer.annotations.pulseSource.getPulseTime() > now - 1000) {
                viewer.annotations.pulseSource.setPulseTime(now);
            }
        }

        // computePulseStrength returns -1 when inactive and at least 1 when active, so a value of
        // zero or more marks a live pulse.
        primaryPulse = computePulseStrength(lastChangeTime);
        secondaryPulse = computePulseStrength(viewer.annotations.pulseSource != null ? viewer.annotations.pulseSource.getPulseTime() : 0);
        if (primaryPulse >= 0 || secondaryPulse >= 0)  {
            pulsing = true;
        }

        // Negatives are clamped only after pulsing has been decided, so callers see 0 rather than
        // -1.
        if (primaryPulse < 0) {
            primaryPulse = 0;
        }
        if (secondaryPulse < 0) {
            secondaryPulse = 0;
        }

    }

    private int computePulseStrength(long lastPulseTimeMS) {
        // Zero is the "no pulse" marker used by resetSelectionTime and the initial field value.
        if (lastPulseTimeMS == 0) {
            return -1;
        }
        long msSincePulse = SystemUtilities.milliTime() - lastPulseTimeMS;
        int pulseTime = (Integer)viewer.options.pulseOptions.duration.getValue();
        int pulseScale = (Integer)viewer.options.pulseOptions.strength.getValue();
        // Returns -1 when duration or strength is not positive, when the clock reads earlier than
        // the pulse, or when the pulse has expired.
        if (pulseTime <= 0 || pulseScale <= 0 || msSincePulse < 0 || msSincePulse >= pulseTime) {
            return -1;
        }

        // Makes a triangle wave that rises to the midpoint and falls back. With duration 1000 and
        // strength 10, the half point is 500: at 200 ms the result is 1+4=5, at 500 ms it is 11,
        // and at 800 ms it is 5 again.
        int halfLife = pulseTime / 2;
        int mod = (int)msSincePulse > halfLife ? pulseTime - (int)msSincePulse : (int)msSincePulse;
        double percent = (double)mod / (double)halfLife ;
        return 1 + (int)(percent*(double)pulseScale); 
    }

    public boolean isPulsing() {
        return pulsing;
    }

    /**
     * Configures the annotations (if any) in a selection state to be drawn in their selected state or not.
     *
     * @param state The selection state to update the annotations from.
     * @param selected Whether the annotations should be drawn in their selected state.
     */
    private void setAnnotationsSelected(SequenceViewerSelectionState state, boolean selected) {
        // Walks every selected annotation, not only the primary one, so a multi-annotation
        // selection is flagged as a whole.
        for (AnnotationPosition a : state.getSelectedAnnotations()) {
            viewer.annotations.getWrapper(a).setDrawnSelected(selected);
        }        
    }

    public boolean setSelectionFromState(SequenceViewerSelectionState state) {
        // No centring and no zoom restriction; this is the route the keyboard moves and
        // sequence-selection helpers take.
        return setSelectionState(state, false, false);
    }

    public boolean setSelectedRegions(SelectedRegion... regions) {
        return setSelectionFromState(new SequenceViewerSelectionState(regions));
    }

    public boolean setSelectedRegionList(List<SelectedRegion> regions) {
        return setSelectionFromState(new SequenceViewerSelectionState(regions));
    }

    /**
     * The last state that listeners were told about; fireSelectionChanged compares against it to
     * drop repeated notifications.
     */
    private SequenceViewerSelectionState lastSelectionState = null;
    private void rememberSelection() {
        // Marks the current state as already reported, so a later fireSelectionChanged will not
        // announce it; used after annotation-only edits that should not notify.
        lastSelectionState = new SequenceViewerSelectionState(selectionState);
    }

    /**
     * Fires all selection listeners if the selection has changed since the last message.
     */
    private void fireSelectionChanged() {
        // Works on a copy so the stored snapshot cannot change when the live state is later
        // edited.
        SequenceViewerSelectionState current = copySelectionState();
        if (current.equals(lastSelectionState)) {
            return;
        }

        lastSelectionState = new SequenceViewerSelectionState(current);
        // Order is fixed: viewer notification, then the selection view, then registered listeners.
        viewer.notifySelectionChanged();
        viewer.selectionView.update();
        selectionListeners.fire();
    }

    public void selectAll() {
        // Spans from the first sequence (which may be the consensus row) up to sequence count, and
        // residues from 0 to residueCount.
        SelectedRegion region = new SelectedRegion(viewer.getFirstSequence(), viewer.getSequenceCount(), 0, viewer.residueCount);
        SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState(region);
        // Passes true so zooming afterwards is limited to zooming out.
        setSelectionState(selectionState, false, true);
    }

    /**
     * Inverts the selection.
     * Does not allow annotations to be selected.
     */
    public void invertSelection() {

        // Works sequence by sequence on a copy: merges and sorts the selected ranges, then turns
        // each gap between neighbours into a new region. Annotations are dropped, because the
        // result is built from regions only.
        DebugLog.info("SequenceViewer: invertSelection");
        List<SelectedRegion> out = new ArrayList<SelectedRegion>();
        SequenceViewerSelectionState current = copySelectionState();
        for(Integer id : current.getSequenceSpan()) {
            IntervalList selectedRanges = current.getRanges(id);
            // Sequences in the span with no selected range are left out of the inverted selection.
            if(selectedRanges.isEmpty()) {
                continue;
            }
            // The inverted ranges keep a leftward direction only when every original range on that
            // sequence was directed left.
            boolean allLeft = true;
            for(Interval range : selectedRanges) {
                if(!range.isDirectedLeft()) allLeft = false;
            }
            final List<Interval> invertedIntervals = new ArrayList<Interval>(Interval.merge(selectedRanges));

            invertedIntervals.sort(Comparator.comparingInt(Interval::getMin));

            final Interval sequence = new Interval(id);
            int length = viewer.sequences.getLength(id);
            // On circular sequences the first interval is repeated one length later, so the gap
            // that wraps past the origin is produced. With length 100 and ranges [10,20) and
            // [40,50), the gaps are [20,40) and [50,110).
            if(viewer.isCircular(id)) {
                invertedIntervals.add(invertedIntervals.get(0).offsetBy(length));
            } else {
                // On linear sequences, zero-length sentinels at the leading-gap end and the
                // trailing-gap start produce the outer gaps. With ends 0 and 100 and ranges
                // [10,20) and [40,50), the result is [0,10), [20,40) and [50,100).
                final int start = viewer.sequences.getLeadingGapsLength(id);
                final int end = viewer.sequences.getTrailingGapsStartIndex(id);
                if(invertedIntervals.get(0).getMin() > start) {
                    invertedIntervals.add(0, new Interval(start, start));
                }
                if(invertedIntervals.get(invertedIntervals.size()-1).getMaxExclusive() < end) {
                    invertedIntervals.add(new Interval(end, end));
                }
            }
            for(int i=0; i<invertedIntervals.size()-1; i++) {
                Interval left = invertedIntervals.get(i);
                Interval right = invertedIntervals.get(i+1);
                Interval range = new Interval(left.getMaxExclusive(), right.getMin());
                // A gap that starts at or past the sequence length is shifted back by one length
                // into the first copy.
                if(range.getMin() >= length) {
                    range = range.offsetBy(-length);
                }
                if(allLeft) range = range.reverse();
                out.add(new SelectedRegion(sequence, range));
            }
        }
        // More than 10,000 new regions asks for confirmation; cancelling returns with the
        // selection unchanged, while continuing reports an incident and logs the message.
        if(out.size() > 10000) {
            String message = String.format("Warning: Inverting the selection is going to create %,d regions. This could cause " + Geneious.getName() + " to perform poorly or hang. Are you sure you want to continue?", out.size());
            if(!Dialogs.showContinueCancelDialog(message, "Lots of regions", null, Dialogs.DialogIcon.WARNING)) {
                return;
            }
            TalkbackIncidentFactory.reportIncident("Selecting large inverted region");
            DebugLog.warn("Continuing despite warning: " + message);
        }
        setSelectionState(new SequenceViewerSelectionState(out), false, false);
    }
    
    public String copySelectedText(final boolean includeNames, final boolean includeResidues) {
        // Runs the text build through the progress runner, with a cancellable dialog titled
        // "Copying". Null comes back when the build is cancelled or runs out of memory.
        return viewer.progressRunner.run("Copying", true, false, progressListener -> buildSelectedText(includeNames, includeResidues, progressListener));
    }

    /**
     * Collects the selected text.
     *
     * @param includeNames Whether to include the names of selected sequences
     * @param includeResidues Whether to include the selected residues.
     * @param progressListener Gets progress and whether the dialog box has been cancelled.
     * @return The text to be copied to the clipboard.
     */
    private String buildSelectedText(boolean includeNames, boolean includeResidues, ProgressListener progressListener) {
        // Might run out of memory because the selection is stupidly big.
        try {
            // This builder throws StringBuilderOutOfMemory instead of failing outright; that
            // exception is caught below.
            StringBuilderThanHandlesOutOfMemory sb = new StringBuilderThanHandlesOutOfMemory();

            // First pass finds the longest selected name, so names can be padded and the residues
            // line up. For the names "a" and "abcd", "a: " is followed by three spaces.
            int maxLength = 0;
            Iterable<Integer> selected = selectionState.getSelectedSequences();
            int zzz = 0;
            int size = selectionState.getSequenceCount();
            // Three progress phases weighted 1, 1 and 4: the name scan, the consensus calculation,
            // and the text build.
            CompositeProgressListener childProgressListener = new CompositeProgressListener(progressListener, new double[]{1.0, 1.0, 4.0});
            boolean needToConsiderGaps = false;
            for (Integer index: selected) {
                // Selecting the consensus row (-1) means the consensus must be calculated before
                // its residues are read, when residues are included.
                if (index == -1) {
                    needToConsiderGaps = true;
                }
                // Progress is reported every 100 sequences; a true return from setProgress means
                // cancelled, so null is returned.
                if (zzz < size && zzz%100 == 0 && childProgressListener.setProgress(zzz, size)) {
                    return null;
                }
                zzz++;
                // Only indices from the first sequence up to the last real sequence count toward
                // the name width.
                if(index >= viewer.getFirstSequence() && index <= viewer.getSequenceCount()-1) {
                    maxLength = Math.max(maxLength, viewer.names.getName(index).length());
                }
            }
            childProgressListener.beginNextSubtask();

            boolean first = true;
            zzz = 0;
            // With highlighting on in dot mode, residues for which consensusComparer.compare
            // returns a positive value are written as '.', and gaps are always kept.
            boolean addGapChars = ((Boolean)viewer.options.highlightOptions.enabled.getValue()) && ((Boolean)viewer.options.highlightOptions.useDots.getValue());
            if (needToConsiderGaps && includeResidues) {
                viewer.consensus.calculate(childProgressListener);
                // Cancelling during the consensus calculation also abandons the copy.
                if(childProgressListener.isCanceled()) {
                    return null;
                }
            }
            childProgressListener.beginNextSubtask();
            for (Integer index: selected) {
                if (zzz < size && zzz%100 == 0 && childProgressListener.setProgress(zzz, size)) {
                    return null;
                }
                zzz++;
                // Out-of-range indices are skipped without touching the first flag, so no blank
                // line is left for them.
                if(index < viewer.getFirstSequence() || index > viewer.getSequenceCount()-1) continue;

                // Newlines go between sequences only, never after the last one.
                if(!first) {
                    sb.appendString("\n");
                }
                first = false;
                if(includeNames) {
                    String name = viewer.names.getName(index);
                    sb.appendString(name);
                    // Padding is added only when residues follow the name.
                    if(includeResidues) {
                        sb.appendString(": ");
                        int len = name.length();
                        for(int z = 0; z < maxLength-len; z++) {
                            sb.appendString(" ");
                        }
                    }
                }
                if(includeResidues) {
                    CharSequence sequence = viewer.sequences.getSequence(index);
                    // Circular sequences are repeated four times, so ranges that run past the
                    // origin can be sliced directly. With length 100, range [90,110) reads from
                    // the second copy.
                    if(viewer.isCircular(index)) {
                        sequence = CharSequenceUtilities.repeatedCharSequence(sequence, 4);
                    }
                    for(Interval range : selectionState.getRanges(index)) {
                        // For real sequences, a range lying wholly in the leading gaps is shifted
                        // by the paired offset, provided the shifted end stays within
                        // residueCount.
                        if (index >= 0 && viewer.getPairedOffset() > 0 && range.getMaxExclusive() < viewer.sequences.getLeadingGapsLength(index) && range.getMaxExclusive() + viewer.getPairedOffset() <= viewer.residueCount) {
                            range = range.offsetBy(viewer.getPairedOffset());
                        }
                        int min = range.getMin();
                        int maxExclusive = range.getMaxExclusive();
                        // Clamping to the text length stops subSequence from throwing; a range
                        // wholly past the end yields nothing.
                        if(min > sequence.length()) min = sequence.length();
                        if(maxExclusive > sequence.length()) maxExclusive = sequence.length();
                        CharSequence seq = sequence.subSequence(min, maxExclusive);
                        if (addGapChars) {
                            for (int i=min; i<maxExclusive; i++) {
                                // seq starts at min, so i - min indexes into it.
                                char c = seq.charAt(i - min);
                                c = Character.toUpperCase(c);
                                if (c != '-' && viewer.canvas.consensusComparer.compare(index, i, false, null, c) > 0) {
                                    c = '.';
                                }
                                sb.appendChar(c);
                            }
                        } else {
                            // Without dots, the slice is appended in one step as upper case.
                            sb.appendChars(CharSequenceUtilities.asUpperCase(seq));
                        }
                    }
                }
            }
            String string = sb.toString();
            return string;
        }
        catch (StringBuilderThanHandlesOutOfMemory.StringBuilderOutOfMemory e) {
            // On running out of memory, an information dialog is shown and null is returned.
            ErrorUtilities.handleError("Not enough free memory to get selected text", e, "Not enough free memory", null, Dialogs.DialogIcon.INFORMATION, false);
        }
        return null;

    }

    /**
     * Checks whether the current state of the selection can be copied to the system clipboard.
     * 
     * @param ignoreCursor Whether copying is allowed when the consensus sequence is part of the selection.
     * @return A flag indicating whether the selection can be copied to the system clipboard.
     */
    public boolean canCopySelection(boolean ignoreCursor) {
        // The selection must be directed; the consensus row (-1) may be part of it only when
        // ignoreCursor is true.
        return (ignoreCursor || !selectionState.containsSequence(-1)) && selectionState.isDirected();
    }

    /**
     * Refreshes the selection display and schedules a status update.
     */
    private void onSelectionChanged() {
        // The highlighter and status panel update at once; the text in the status label waits for
        // the scheduled task.
        viewer.highlighter.reset();
        viewer.statusPanel.update();
        scheduleSelectionUpdate();
    }

    /**
     * Makes it so when you click fast, only the last pending update is performed.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // Highlights are refreshed before the text is rebuilt, and the same Runnable instance
            // is reused so the scheduler can recognise it as already pending.
            viewer.annotations.refreshHighlights();
            String text = describeHoverTooltip();
            viewer.statusLabel.setText(text);
        }
    };

    /**
     * Refreshes the tooltip and selection status text.
     */
    public void scheduleSelectionUpdate() {        
        // Zero delay; isUpdateScheduled asks the scheduler about this same task object.
        viewer.scheduler.schedule(updateTask, 0L, true);
    }

    /**
     * Are the selection labels currently updating.
     * 
     * @return True if the selection label is currently being updated.
     */
    public boolean isUpdateScheduled() {
        return viewer.scheduler.isScheduled(updateTask);
    }

    /**
     * Refreshes the status text when a pending coordinate computation completes.
     */
    private SimpleListener selectionListener = this::scheduleSelectionUpdate;

    /**
     * Optional name shown in brackets at the end of the selection text.
     */
    private String selectionLabel = null;
    public void setSelectionLabel(String newLabel) {
        // safeEquals treats two nulls as equal, so setting the same label again does not queue
        // another rebuild.
        if(GeneralUtilities.safeEquals(this.selectionLabel, newLabel)) {
            return;
        }
        this.selectionLabel = newLabel;
        scheduleSelectionUpdate();
    }

    private int wrapSequenceIndex(int index) {
        // Only in circular view with a positive maximum length are indices strictly above that
        // length wrapped. With length 100, 150 becomes 50, while 100 stays 100.
        if(viewer.getMaxLength() > 0 && index > viewer.getMaxLength() && viewer.isCircularView()) {
            return index % viewer.getMaxLength();
        }
        return index; 
    }


    /**
     * @return A description of the residue under the mouse.
     */
    private String describeMouseResidue() {
        int resIndex = getHoverResidueIndex();
        int seqIndex = getHoverSequenceIndex();
        // Empty text when the mouse is outside, above the first sequence, or off the end of the
        // hovered sequence.
        if (!viewer.mouseState.isMouseInside() || seqIndex < viewer.getFirstSequence() || resIndex < 0 || resIndex >= viewer.sequences.getLength(seqIndex)) {
            return "";
        }
        if (seqIndex == -1 && !viewer.consensus.isShown()) {
            // Don't compute the consensus unless it is already shown.
            return "";
        }
        // The residue is read from the gapped sequence, so a gap column reports '-'.
        char residue = viewer.sequences.getResidue(seqIndex, resIndex);
        NucleotideGraph chromatogram = viewer.chromatograms.getGraph(seqIndex);
        // -1 means no quality; describeResidue then leaves it out.
        int quality = -1;
        if (chromatogram != null && chromatogram.hasSequenceQualities()) {
            quality = chromatogram.getSequenceQuality(resIndex);
            // With a paired offset, the higher of the quality here and the quality at the shifted
            // position is shown.
            int aoffset = viewer.getPairedOffset();
            if (aoffset > 0 && resIndex + aoffset < chromatogram.getSequenceLength()) {                
                quality = Math.max(quality, chromatogram.getSequenceQuality(resIndex+aoffset));
            }
        }

        // Density is the chromatogram distance between the nearest residues on each side that have
        // positions, halved unless the hovered residue is a gap. With positions 120 and 100, a
        // base gets 10 and a gap 20.
        int peakupPosition = findChromatogramPosition(chromatogram, resIndex, 1);
        int peakdownPosition = findChromatogramPosition(chromatogram, resIndex, -1);
        int chromatogramDensity = -1;
        if(peakupPosition >= 0 && peakdownPosition >= 0) {
            chromatogramDensity = peakupPosition - peakdownPosition;
            if (residue != '-') {
                chromatogramDensity /= 2;
            }
        }
        String result = describeResidue(residue, viewer.isNucleotide(), quality, chromatogramDensity);

        // Translation details are appended only to a non-empty description of a nucleotide.
        if(result.length() > 0 && viewer.isNucleotide()) {
            result += describeTranslatedResidue();
        }

        // With debug options on, the class names of the stored and displayed sequence objects are
        // appended.
        if (viewer.debugOptions.isEnabled() && seqIndex >= 0) {
            Class<?> aclass = viewer.sequences.getSequence(seqIndex).getClass();
            Class<?> rclass = viewer.getDisplaySequence(seqIndex).getClass();

            result += " Class: " + getSimpleClassName(aclass) + "/" + getSimpleClassName(rclass);
        }

        return result;
    }

    /**
     * Read once when the filter is built; when false, findChromatogramPosition always returns -1
     * and no density is shown.
     */
    private final boolean showChromatogramDensity = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.showChromatogramDensity", false);

    private int findChromatogramPosition(NucleotideGraph chromatogram, int resIndex, int offset) {
        // Steps away from resIndex in the direction of offset, skipping residues without a
        // chromatogram position, and gives -1 at the ends or when the feature is off.
        int probe = resIndex + offset;
        while (showChromatogramDensity && chromatogram != null && chromatogram.hasChromatogramPositionsForResidues() && probe >= 0 && probe < chromatogram.getSequenceLength()) {
            int chromatogramPosition = chromatogram.getChromatogramPositionForResidue(probe);
            if(chromatogramPosition >= 0) {
                return chromatogramPosition;
            }
            probe += offset;
        }
        return -1;
    }

    /**
     * Strips the package part; nested classes keep their outer class and '$' in the result.
     */
    private static String getSimpleClassName(Class aclass) {
        String name = aclass.getName();
        int i = name.lastIndexOf('.');
        if (i > 0) {
            return name.substring(i + 1);
        } else {
            return name;
        }
    }

    private String describeResidue(char residue, boolean isNucleotide, int quality, int chromatogramDensity) {
        State state;
        int stateCount;
        // Nucleotide or amino-acid tables are chosen by the caller's flag, so
        // describeTranslatedResidue can reuse this for amino acids.
        if(isNucleotide) {
            state = Nucleotides.getState(residue);
            stateCount = Nucleotides.getCanonicalStateCount();
        } else {
            state = AminoAcids.getState(residue);
            stateCount = AminoAcids.getCanonicalStateCount();
        }
        // A character with no state in the chosen alphabet gives an empty description.
        if(state != null) {
            StringBuilder output = new StringBuilder();
            output.append(" (");
            Set<State> baseStates = state.getCanonicalStates();
            if (residue == '-') {
                output.append(residue).append("/").append("Gap");
            } else if(baseStates.size() == stateCount) {
                output.append(residue).append(" = Unknown");
            } else if(baseStates.size() > 1 && baseStates.size() < stateCount) {
                output.append(residue);
                output.append(" = ");
                int z = 0;
                for(State nuc : baseStates) {
                    if(z++ > 0) {
                        output.append(" or ");
                    }
                    output.append(describeState(nuc.getCode().charAt(0), nuc));
                }
            } else {
                output.append(describeState(residue, state));
            }
            // Quality is never shown for gaps, even when the chromatogram reports one.
            if(quality >= 0 && residue != '-') {
                output.append(" - quality ").append(quality);
            }
            if(chromatogramDensity >= 0) {
                output.append(" - chromatogram density ").append(chromatogramDensity);
            }

            output.append(")");
            return output.toString();
        } else {
            return "";
        }
    }

    private static String describeState(char residue, State state) {
        String slash = "/";
        if(state instanceof AminoAcidState) {
            if(residue == '*') {
                return "*" + slash + "Stop codon";
            } else {
                AminoAcidState aminoAcidState = (AminoAcidState)state;
                return aminoAcidState.getCode() + slash + aminoAcidState.getThreeLetterName() + slash + aminoAcidState.getFullName();
            }
        } else if (residue == 'U') {
            return "U";
        } else {
            return state.getCode();
        }
    }

    /**
     * 
     * @return A description of where the mouse is.
     */
    private String describeMouseLocation() {
        // Builds text such as "Mouse over base 1,234 (A) in name. graph=3"; it is empty when the
        // mouse is outside or over no sequence.
        if(!viewer.mouseState.isMouseInside()) {
            return "";
        }
        String result = "";
        int seq = getHoverSequenceIndex();
        if(seq == -2) {
            return "";
        }

        if(getHoverResidueIndex() >= 0) {
            // The unit word is "residue" for proteins and "base" otherwise, and "column" in
            // alignments.
            String residueName = viewer.isProtein() ? "residue" : "base";
            if (viewer.isAlignment()) {
                residueName = "column";
            }
            // Indices are shown one-based with thousands separators.
            result += " over " + residueName + " " + StringUtilities.commaFormat(getHoverResidueIndex()+1) + describeMouseResidue();
        }

        result += describeMappingInfo(seq);

        // Names appear only when more than one sequence is shown.
        if(viewer.getSequenceCount() > 1) {
            result += " in " + viewer.names.getName(seq);

            // Mate details are added only when hasResidueAt answers a definite false for the
            // hovered column.
            if (seq >= 0 && viewer.sequences.hasResidueAt(seq, getHoverResidueIndex(), null) == MaybeBoolean.False) {
                result += describeMatePair(seq);
            }
        }

        final GraphTrack graph = viewer.mouseState.getHoveredGraph();
        if(graph != null && getHoverResidueIndex() >= 0 && graph.getGraphValues().hasValues() && graph.isShowingValues()) {
            // Values past the graph's sequence length, or past the paired offset when one is set,
            // are not shown.
            int limit = graph.getSequenceIndex() >= 0 ? viewer.sequences.getLength(graph.getSequenceIndex()) : viewer.residueCount;
            if (viewer.getPairedOffset() > 0) {
                limit = viewer.getPairedOffset();
            }
            if (getHoverResidueIndex() < limit) {
                Double graphValue = graph.getGraphValues().getValue(getHoverResidueIndex());
                if(graphValue != null) {
                    // Two decimals, with a whole-number ".00" trimmed: 3.00 shows as "3", while
                    // 2.50 stays "2.50".
                    String value = String.format("%1.2f", graphValue);
                    if (value.endsWith(".00")) {
                        value = value.substring(0, value.length() - 3);
                    }
                    result += ". " + graph.getName() + "=" + value;
                }
            }
        }

        // The "Mouse" prefix is added only when something was described.
        if(result.length() > 0) {
            result = "Mouse" + result;
        }

        return result;
    }

    private String describeMappingInfo(final int seq) {
        // Gives " (Mapping Quality=60, #Mapped Locations=3)" with either part left out when
        // absent, or "" when both are absent.
        String numMappedLocations = describeMappedLocations(seq);
        String mappingQuality = describeMappingQuality(seq);

        if (numMappedLocations.isEmpty() && mappingQuality.isEmpty()) {
            return "";
        }

        String result = " (";
        if(!mappingQuality.isEmpty()) {
            result += mappingQuality;
        }
        if (!numMappedLocations.isEmpty()) {
            if(!mappingQuality.isEmpty()) {
                result += ", ";
            }
            result += numMappedLocations;
        }

        result += ")";
        return result;
    }

    private String describeMappedLocations(int seq) {
        int numMappedLocations = viewer.mappingInfo.getMappedLocationCount(seq);
        // A count of exactly 1 is left out, so the text appears for 0 or for more than one
        // location.
        return numMappedLocations != 1 ? "#Mapped Locations=" + numMappedLocations : "";
    }

    private String describeMappingQuality(int seq) {
        int mappingQuality = viewer.mappingInfo.getMappingQuality(seq);
        // -1 marks a missing mapping quality.
        return mappingQuality != -1 ? "Mapping Quality=" + mappingQuality : "";
    }

    private String describeMatePair(final int seq) {
        String result = "";

        // Consensus and other negative indices have no mate.
        int mate = seq >= 0 ? viewer.matePairs.getMateIndex(seq) : -1;
        if (mate >= 0) {
            // In alignments, the distance is shown only when the pair is correctly oriented;
            // outside alignments, only the expected distance is shown.
            if (viewer.isAlignment()) {
                if (viewer.mateDistances.isCorrectlyOriented(seq)) {
                    result += " at distance " + viewer.mateDistances.getDistance(seq) + " (expected " + viewer.mateDistances.getExpectedDistance(seq) + ")";
                } else {
                    result += " but sequences are not correctly orientated";
                }
            } else {
                result += " (expected distance " + viewer.mateDistances.getExpectedDistance(seq) + ")";
            }

            result += " paired with " + viewer.names.getName(mate);
        }

        return result;
    }

    /**
     * @return A description of the selected regions, the selected annotation and the mouse location.
     */
    private String describeHoverTooltip() {
        // Joins the region text and the annotation text with " in" for directed selections, or "
        // for" otherwise, then ". " before the mouse text.
        String selectedRegions = describeSelectedRegions();
        String selectedAnnotation = describeSelectedAnnotation();
        if(selectedAnnotation.length() > 0) {
            if(viewer.selectionFilter.hasDirectedSelection()) {
                selectedRegions += " in " + selectedAnnotation;
            } else {
                selectedRegions += " for " + selectedAnnotation;
            }
        }

        if (selectedRegions.length() > 0) {
            selectedRegions += ". ";
        }
        return selectedRegions + describeMouseLocation();
    }

    /**
     * @return A description of the current selected residues.
     */
    private String describeSelectedRegions() {
        // Builds text such as "Selected 10 bases from 1 to 10 in 3 sequences (1 ungapped base at
        // base 4) (label)", or "" when there are no regions.
        String residueName = viewer.isProtein() ? "residue": "base";
        String residuesName =  viewer.isProtein() ? "residues" : "bases";
        String unitName = residueName;
        String unitsName = residuesName;

        if (viewer.isAlignment()) {
            unitName = "column";
            unitsName = "columns";
        }

        List<SelectedRegion> selectedRegions = selectionState.getRegions();
        if(selectedRegions.isEmpty()) {
            return "";
        }

        Interval residueSelectionBounds = getSelectionBounds(); //this corresponds to the displayed sequence, in alignment coordinates if it is aligned
        // Original and aligned coordinates are worked out only when there is exactly one region
        // covering exactly one sequence.
        boolean singleSelection = selectedRegions.size() == 1 && selectedRegions.get(0).getSequences().getLength() == 1;

        // The MIN_VALUE placeholder is never used, because each use is guarded by singleSelection.
        int sequenceIndex = singleSelection ? selectedRegions.get(0).getSequences().getMin() : Integer.MIN_VALUE;

        int seqs = selectionState.getSequenceCount();
        // Plural sequence counts use a thousands separator.
        String seqInfo = seqs > 1 ? String.format(" in %,d sequences", seqs) : "";

        // Original coordinates are shown for a single sequence in an alignment, or when the
        // annotation manager turns them on for that sequence.
        boolean showOriginalCoordinates = singleSelection && (viewer.isAlignment() || viewer.annotations.isOriginalCoordinatesShown(sequenceIndex));
        boolean showAlignedCoordinates = singleSelection && viewer.isAlignment();
        Interval alignedCoordinates = residueSelectionBounds;
        Interval originalCoordinates = residueSelectionBounds;

        if (showAlignedCoordinates) {
            // With a paired offset, bounds inside the leading gaps are shifted by the offset until
            // they pass them, clipped to the maximum length.
            if (viewer.getPairedOffset() > 0) {
                while (residueSelectionBounds.getMin() < viewer.sequences.getLeadingGapsLength(sequenceIndex)) {
                    residueSelectionBounds = residueSelectionBounds.offsetBy(viewer.getPairedOffset()).clipToRange(0, viewer.getMaxLength());
                }
            }
            // MIN_VALUE means the ungapped index is not available yet; selectionListener is passed
            // so this text is rescheduled when it is, and both coordinate kinds are hidden
            // meanwhile.
            int end = viewer.sequences.toUngappedIndex(sequenceIndex, residueSelectionBounds.getMaxInclusive(), selectionListener);
            if (end == Integer.MIN_VALUE) {
                showAlignedCoordinates = false;
                showOriginalCoordinates = false;
            } else {
                int start = viewer.sequences.toUngappedIndex(sequenceIndex, residueSelectionBounds.getMin(), selectionListener);
                if (start == Integer.MIN_VALUE && residueSelectionBounds.getMin() > residueSelectionBounds.getMaxInclusive()) {
                    //this is a directed-left selection that would go from a gap in the middle of the sequence to the
                    //left end, which has no original coordinates.
                    showAlignedCoordinates = false;
                    showOriginalCoordinates = false;
                } else {
                    assert start != Integer.MIN_VALUE;
                    // Original coordinates are the ungapped start up to one past the ungapped end,
                    // reversed for leftward selections.
                    originalCoordinates = new Interval(start, end + 1);
                    if (residueSelectionBounds.isDirectedLeft()) {
                        originalCoordinates = originalCoordinates.reverse();
                    }
                }
            }
        } 
        // The cursor and single-residue messages show one original coordinate, taken from the
        // bounds' minimum and made one-based.
        String originalCoordinatesString = showOriginalCoordinates ? " (original " + residueName + " " + StringUtilities.commaFormat(viewer.toOriginalCoordinate(sequenceIndex, residueSelectionBounds.getMin(), originalCoordinates.getMin(), selectionListener)+1) + ")" : "";

        String selectionName = selectionLabel != null ? " (" + selectionLabel + ")" : "";

        // A zero-length selection reads like "Cursor before base 11", wrapped in circular view.
        if (alignedCoordinates.getLength() == 0) {
            return "Cursor before " + unitName + " " + StringUtilities.commaFormat(wrapSequenceIndex(alignedCoordinates.getMin())+1) + seqInfo + originalCoordinatesString + selectionName;
        } else if (residueSelectionBounds.getLength() == 1) {
            // A single gap column is reworded as "before ungapped", since it has no residue of its
            // own.
            if (showAlignedCoordinates && viewer.sequences.getCharSequence(sequenceIndex, true).charAt(residueSelectionBounds.getMin()) == '-') {
                originalCoordinatesString = " (before ungapped " + residueName + " " + StringUtilities.commaFormat(viewer.toOriginalCoordinate(sequenceIndex, residueSelectionBounds.getMin(), originalCoordinates.getMin(), selectionListener)+1) + ")";
            }
            return "Selected " + unitName + " " + StringUtilities.commaFormat(wrapSequenceIndex(alignedCoordinates.getMin())+1) + seqInfo + originalCoordinatesString + selectionName;
        } else {
            String altCoordinatesString = "";
            if (showOriginalCoordinates) {

                // Without alignment, each end is converted to an original coordinate separately.
                if (!showAlignedCoordinates) {
                    //original coordinates
                    String start = StringUtilities.commaFormat(viewer.toOriginalCoordinate(sequenceIndex, residueSelectionBounds.getFrom(), residueSelectionBounds.getFrom(), selectionListener) + 1);
                    String end = StringUtilities.commaFormat(viewer.toOriginalCoordinate(sequenceIndex, residueSelectionBounds.getToInclusive(), residueSelectionBounds.getToInclusive(), selectionListener) + 1);
                    altCoordinatesString = " (from original " + residueName + " " + start + " to " + end + ")";
                } else {
                    // In alignments, ungapped residues are counted between the ends. An end that
                    // lies on a gap has its ungapped index lowered by one first, so a selection of
                    // only gaps counts 0. Indexing modulo the length handles wrapped ends.
                    int totalLength = viewer.sequences.getLength(sequenceIndex);
                    int startResidue = viewer.sequences.toUngappedIndex(sequenceIndex, residueSelectionBounds.getFrom(), selectionListener);
                    int endResidue = viewer.sequences.toUngappedIndex(sequenceIndex, residueSelectionBounds.getToInclusive(), selectionListener);
                    CharSequence subSeq= viewer.sequences.getCharSequence(sequenceIndex, true);
                    assert startResidue != Integer.MIN_VALUE;
                    assert endResidue != Integer.MIN_VALUE;

                    int ungappedResidueCount;
                    if (residueSelectionBounds.isDirectedLeft()) {
                        if (subSeq.charAt(residueSelectionBounds.getFrom() % totalLength) == '-') {
                            startResidue--;
                        }
                        ungappedResidueCount = startResidue - endResidue + 1;
                    } else {
                        if (subSeq.charAt(residueSelectionBounds.getToInclusive() % totalLength) == '-') {
                            endResidue--;
                        }
                        ungappedResidueCount = endResidue - startResidue + 1;
                    }

                    String startString = StringUtilities.commaFormat(viewer.toOriginalCoordinate(sequenceIndex, residueSelectionBounds.getFrom(), startResidue, selectionListener) + 1);
                    String endString = StringUtilities.commaFormat(viewer.toOriginalCoordinate(sequenceIndex, residueSelectionBounds.getToInclusive(), endResidue, selectionListener) + 1);
                    // Zero, one and many ungapped residues each get their own wording; ungapped 5
                    // to 9 gives "5 ungapped bases from … to …".
                    if (ungappedResidueCount == 0) {
                        altCoordinatesString = " (0 ungapped " + residuesName + " before " + residueName + " " + startString + ")";
                    } else if (ungappedResidueCount == 1) {
                        altCoordinatesString = " (1 ungapped " + residueName + " at " + residueName + " " + startString + ")";
                    } else {
                        altCoordinatesString = " (" + StringUtilities.commaFormat(ungappedResidueCount) + " ungapped " + residuesName + " from " + startString + " to " + endString + ")";
                    }
                }
            }

            // The count comes from the state's total residues, while From and ToInclusive follow
            // the selection's direction.
            return  "Selected " + StringUtilities.commaFormat(selectionState.getResidueCount()) + " " + unitsName + " from " + StringUtilities.commaFormat(wrapSequenceIndex(alignedCoordinates.getFrom())+1) + " to " + StringUtilities.commaFormat(wrapSequenceIndex(alignedCoordinates.getToInclusive())+1) + seqInfo + altCoordinatesString + selectionName;
        }
    }

    /**
     * @return A description of the selected annotation.
     */
    private String describeSelectedAnnotation() {
        SequenceAnnotationWrapper selectedAnnotation = getSelectedAnnotation();
        if(selectedAnnotation == null) {
            return "";
        }
        // The second call counts the annotations of this type that are not counted by the first.
        // For 2 before and 3 after, the total is 6 and the text reads "(type 3 of 6)".
        int numAnoOfThisTypeBefore = viewer.annotationCounter.countOfType(selectedAnnotation.getType(), false);
        int numAnnotationsOfThisType = numAnoOfThisTypeBefore + viewer.annotationCounter.countOfType(selectedAnnotation.getType(), true) + 1;

        String name = selectedAnnotation.getDisplayName();
        // Names are cut to 1000 characters.
        name = StringUtilities.trimToLength(name, 1000, true);
        // A type with only this one annotation shows just the name.
        if(numAnnotationsOfThisType == 1) {
            return name;
        } else {
            return name + " (" + selectedAnnotation.getTypeInfo().displayName + " " + StringUtilities.commaFormat(1 + numAnoOfThisTypeBefore) + " of " + StringUtilities.commaFormat(numAnnotationsOfThisType) + ")";
        }
    }

    /**
     * @return A description of the translated residue under the mouse.
     */
    private String describeTranslatedResidue() {
        int ai = getHoverResidueIndex();
        int si = getHoverSequenceIndex();
        if(!viewer.mouseState.isMouseInside() || ai < 0 || !viewer.isNucleotide()) {
            return "";
        }
        // Only the first frame of the current translation option is used.
        SequenceViewerTranslationFrame frame = viewer.options.translationOptions.getFrameOption().getFrames()[0];
        char aminoAcid = viewer.translations.getAminoAcid(si, ai, frame, null, false, false);
        // A zero character or an index of -1 means there is no translation here, so nothing is
        // added.
        if(aminoAcid == 0) {
            return "";
        }
        int translatedResidueIndex = viewer.translations.getTranslatedIndex(si, ai, frame);
        if(translatedResidueIndex == -1) {
            return "";
        }
        // Gives ", residue 12" plus the amino-acid description, one-based; no quality or density
        // is passed.
        return String.format(", residue %,d%s", translatedResidueIndex+1, describeResidue(aminoAcid, false, -1, -1));
    }

    public boolean handleMouseSelection(Point selectStartInScreenCoordinates, Point selectionSecondPointInScreenCoordinates, Point selectEndInScreenCoordinates, boolean fireSelectionChanged, boolean extendExistingSelection, boolean selectAnnotations, boolean isMousePressedEvent, boolean toggleSelection) {
        // While locked, the mouse changes nothing and false is returned.
        if(selectionLocked) {
            return false;
        }
        boolean annoSelected = updateSelectionRange(selectStartInScreenCoordinates, selectionSecondPointInScreenCoordinates, selectEndInScreenCoordinates, extendExistingSelection, selectAnnotations, isMousePressedEvent, toggleSelection);

        // Any drag-handle state is cleared after each mouse selection.
        resetDrag();

        // GC content and annotation length are stored on the state, so later readers need not
        // compute them again.
        selectionState.setGcContent(computeSelectedSequenceValue());
        selectionState.setAnnotationLength(describeSelectedAnnotationLength());

        viewer.repaintCanvas();

        // Listeners fire only on request, but the selection view is updated every time.
        if(fireSelectionChanged) {
            fireSelectionChanged();
        }
        viewer.selectionView.update();

        return annoSelected;
    }

    private int getAnnotationStartResidue(SequenceAnnotationWrapper anno) {
        int seq = anno.getSequenceIndex();
        // Length is at least 1, so the clamp range is never empty. Circular annotations are placed
        // relative to the second copy and clamped to 1..2×length; results are one-based, since
        // callers subtract one from the start.
        int length = Math.max(1, viewer.sequences.getLength(seq));
        int resStart = viewer.isCircular(seq) ? length : 0;
        int resEnd = viewer.isCircular(seq) ? PlacementSolver.safeMultiply(length, 2) : length;
        return Utils.clamp(anno.getStart(resStart), 1, resEnd);
    }

    private int getAnnotationEndResidue(SequenceAnnotationWrapper anno) {
        int seq = anno.getSequenceIndex();
        // Same placement as getAnnotationStartResidue, but for the end.
        int length = Math.max(1, viewer.sequences.getLength(seq));
        int resStart = viewer.isCircular(seq) ? length : 0;
        int resEnd = viewer.isCircular(seq) ? PlacementSolver.safeMultiply(length, 2) : length;
        return Utils.clamp(anno.getEnd(resStart), 1, resEnd);
    }

    /**
     * Clips an interval to fit with the leading/trailing gaps.
     * 
     * @param sequenceIndex index of sequence for which we are clipping
     * @param range range that we want to clip
     * @return the clipped interval
     */
    private Interval clipIntervalToSequence(int sequenceIndex, Interval range) {
        if(sequenceIndex == -1) {
            // The consensus row is clipped to the full maximum length.
            return range.clipToRange(0, viewer.getMaxLength());
        } else if(viewer.isCircular(sequenceIndex)) {
            int length = viewer.sequences.getLength(sequenceIndex);
            // An empty circular sequence yields a zero-length interval at 0.
            if(length == 0) {
                return range.clipToRange(0, 0);
            }

            // Negative circular ranges are shifted up by the length until the minimum is not
            // negative, with no upper clip. Length 100 turns [-30,10) into [70,110).
            while(length > 0 && range.getMin() < 0) {
                range = range.offsetBy(length);
            }
            return range;
        } else {
            SequenceCharSequence seq = viewer.sequences.getSequence(sequenceIndex);
            // Linear sequences are clipped to the region between their leading and trailing gaps.
            return range.clipToRange(seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex());
        }
    }

    public boolean isSelectionEndingRight(){
        List<SelectedRegion> regions = viewer.selectionFilter.getSelectionState().getAllRegions();
        // True when there are no regions, or when the last region does not run leftward.
        return regions.size() == 0 || !regions.get(regions.size()-1).getResidues().isDirectedLeft();
    }

    /**
     * Updates the selection from mouse positions.
     *
     * Generates (and sets the value of) the following:
     * - selectStart 
     * - selectEnd
     * - selectionState
     *
     * @return Whether an annotation is selected as a result of this method.
     */
    private boolean updateSelectionRange(Point selectStartInScreenCoordinates, Point selectionSecondPointInScreenCoordinates, Point selectEndInScreenCoordinates, boolean extendExistingSelection, boolean selectAnnotations, boolean isMousePressedEvent, boolean toggleSelection) {
        boolean annoSelected = false;
        // These copies exist only for the diagnostic message, apart from previousSelection, which
        // tells whether the click stays on the same sequence.
        SequenceViewerLocations.Location previousSelectStart = selectStart != null ? new SequenceViewerLocations.Location(selectStart) : null;
        SequenceViewerLocations.Location previousselectEnd = selectEnd != null ? new SequenceViewerLocations.Location(selectEnd) : null;
        SequenceViewerLocations.Location previousSelection = selectStart != null ? new SequenceViewerLocations.Location(selectStart) : null;

        // Records whether the previous endpoints were on an annotation; a wrap-area drag starting
        // there will not select all sequences.
        final boolean wasOverAnnotation = (selectStart != null && selectStart.annotation != null) || (selectEnd  != null && selectEnd.annotation != null);
        // Extending with nothing selected seeds a cursor at sequence 0, residue 0, to act as the
        // anchor.
        if (extendExistingSelection && selectionState.getRegions().isEmpty()) {
            selectionState = new SequenceViewerSelectionState(new SelectedRegion(0, 1, 0, 0));
        }
        // With no active regions while extending, the state is rebuilt by adding its regions again
        // through addRegions before extending from them.
        if(selectionState.getActiveRegions().isEmpty() && extendExistingSelection) {
            List<SelectedRegion> sequences = selectionState.getRegions();
            selectionState = new SequenceViewerSelectionState();
            selectionState.addRegions(sequences);
        }

        // This snapshot decides at the end whether onSelectionChanged runs, and it appears in the
        // diagnostic message.
        SequenceViewerSelectionState previousSelectionState = new SequenceViewerSelectionState(selectionState);

        // Looks up the end point with annotation lookup enabled, whatever mode is in use.
        SequenceViewerLocations.Location annotationLocation = viewer.locations.getLocation(selectEndInScreenCoordinates, false, false, false, true, true);

        //unless you're selecting a range of annotations, always deselect
        if(selectAnnotations && previousSelectionState.getSelectedAnnotation() != null && !previousSelectionState.getSelectedAnnotation().equals(annotationLocation.annotation)) {
            // Clicking a different annotation from the selected one clears the annotation
            // selection and treats this event as a residue selection.
            selectAnnotations = false;
            clearSelection();
        }

        // Extending always allows annotation handling, so shift-clicking an annotation extends to
        // it.
        if(extendExistingSelection) {
            selectAnnotations = true;
        }

        if(selectAnnotations && annotationLocation.annotation != null) { //if we're in select-annotation mode & one is clicked

            // In annotation mode the end is the annotation location; the start is moved only on a
            // press.
            selectEnd = annotationLocation;
            if(isMousePressedEvent) {
                selectStart = viewer.locations.getResidueLocation(selectStartInScreenCoordinates, false, false, false, true);
            }
        } else {

            if(isMousePressedEvent) {
                // A press sets a new anchor; during drags the existing selectStart is kept.
                selectStart = viewer.locations.getLocation(selectStartInScreenCoordinates, true, false, false, true, true);
            }
            selectStart.annotation = null;

            //if selectEnd isn't on the same seq as selectStart, clip
            selectEnd = viewer.locations.getResidueLocation(selectEndInScreenCoordinates, true, false, false, true);
            // When the end lands on another sequence, it is looked up again with the extra flag
            // that the comment above calls clipping.
            if(selectEnd.sequenceIndex != selectStart.sequenceIndex) {
                selectEnd = viewer.locations.getResidueLocation(selectEndInScreenCoordinates, true, true, false, true);
            }
            selectEnd.annotation = null;

        }

        // Bounds of the old active regions give the anchor when extending.
        List<SelectedRegion> oldSelection = selectionState.getActiveRegions();
        List<Interval> oldSequences = SequenceViewerSelectionState.sequenceIntervalsOf(oldSelection);
        Interval oldResiduesInclusive = SequenceViewerSelectionState.boundsOf(SequenceViewerSelectionState.residueIntervalsOf(oldSelection));
        Interval oldSequenceRangeInclusive = SequenceViewerSelectionState.boundsOf(oldSequences);


        //info on where you're clicking right now
        int currentSequenceStart = extendExistingSelection ? oldSequenceRangeInclusive.getFrom() : selectStart.sequenceIndex;
        // The current end always comes from the new mouse end location.
        int currentSequenceEnd = selectEnd.sequenceIndex;
        int currentResidueStart = extendExistingSelection ? oldResiduesInclusive.getFrom() : selectStart.residueIndex;
        int currentResidueEnd = selectEnd.residueIndex;

        if(extendExistingSelection && oldResiduesInclusive.isDirectedLeft()) {
            // Adds one to the From of a leftward range, matching how leftward ranges are built
            // below with a start one past the upper residue.
            currentResidueStart++;
        }

        List<Interval> newResidues = new ArrayList<>();

        // A click without movement on an annotation selects that annotation, or extends to it.
        if((selectStartInScreenCoordinates.equals(selectEndInScreenCoordinates)) && selectEnd.annotation != null) {
            int sequence = selectStart.sequenceIndex;

            SequenceAnnotationWrapper anno = viewer.annotations.getWrapper(selectEnd.annotation);
            int annoStart = getAnnotationStartResidue(anno);
            int annoEnd = getAnnotationEndResidue(anno);

            //on circular sequences, shift the annotation to the copy nearest the current residue
            if(viewer.isCircular(sequence) && extendExistingSelection) {
                // When extending on a circular sequence, the annotation copy is chosen from where
                // the current anchor lies.
                int seqLength = viewer.sequences.getLength(sequence);
                // With the clockwise preference, the next copy is used when the anchor lies past
                // the annotation's start; otherwise the copy within half a length of the anchor is
                // used. With length 100, an annotation 10-20 and anchor 80, 80 > 15+50, so it
                // moves to 110-120.
                if(isShiftSelectClockwise()) {
                    if(extendExistingSelection && currentResidueStart > annoStart) {
                        annoStart += seqLength;
                        annoEnd += seqLength;
                    }
                } else {
                    int annoMid = (annoStart+annoEnd)/2;
                    if(currentResidueStart > annoMid+seqLength/2) {
                        annoStart += seqLength;
                        annoEnd += seqLength;
                    } else if(currentResidueStart < annoMid-seqLength/2) {
                        annoStart -= seqLength;
                        annoEnd -= seqLength;
                    }
                }
            }

            // Range extension applies only while staying on the sequence of the previous anchor.
            boolean sameSequenceAsPrevious = previousSelection != null && previousSelection.sequenceIndex == sequence;
            if(extendExistingSelection && sameSequenceAsPrevious) {
                // Only a press reuses the currently selected annotation as the far end.
                SequenceAnnotationWrapper lastAnno = isMousePressedEvent ? getSelectedAnnotation() : null;

                // Flags both the old and new annotations as part of the extended set; with no
                // previous annotation, the clicked one is flagged only if some are already
                // flagged.
                if(lastAnno != null) {
                    selectionState.flagAnnotation(selectionState.getSelectedAnnotation());
                    selectionState.flagAnnotation(selectEnd.annotation);
                } else {
                    if(isMousePressedEvent && !selectionState.getFlaggedAnnotations().isEmpty()) {
                        selectionState.flagAnnotation(selectEnd.annotation);
                    }
                }

                int lowerBound;
                int upperBound;
                // The range runs from the anchor to the far edge of the clicked annotation, with
                // zero-based bounds. With anchor 50 and annotation 10-20, upper is 49 and lower is
                // 9.
                if(annoStart < currentResidueStart) {
                    if(lastAnno != null) {
                        int lastAnnoStart = getAnnotationStartResidue(lastAnno);
                        int lastAnnoEnd = getAnnotationEndResidue(lastAnno);
                        upperBound = Math.max(lastAnnoStart, lastAnnoEnd) - 1;
                    } else {
                        upperBound = currentResidueStart - 1;
                    }  
                    lowerBound = Math.min(annoStart, annoEnd) - 1;
                } else {
                    if(lastAnno != null) {
                        int lastAnnoStart = getAnnotationStartResidue(lastAnno);
                        int lastAnnoEnd = getAnnotationEndResidue(lastAnno);
                        upperBound = Math.min(lastAnnoStart, lastAnnoEnd) - 1;
                    } else {
                        upperBound = currentResidueStart;
                    }
                    lowerBound = Math.max(annoStart, annoEnd) - 1;
                }

                // When the previous annotation is a coding region with cut positions, its first
                // cut offset sets the upper bound instead.
                if(lastAnno != null && lastAnno.isCodingRegion()) { //Check if the previous annotation is a protein coding region with cut positions and adjust bounds if so
                    List<CutPosition> cutPositions = lastAnno.getCutPositions();
                    if(!cutPositions.isEmpty()) {
                        if(SequenceAnnotationInterval.Direction.rightToLeft == lastAnno.getDirection()) {
                            upperBound = lastAnno.getMaxIndex() - cutPositions.get(0).reverseOffset;
                        } else {
                            upperBound = lastAnno.getMinIndex() + cutPositions.get(0).forwardOffset - 1;
                        }
                        if(upperBound > annoEnd) { 
                            upperBound--;
                        }
                    } 
                }

                // When the clicked annotation has cut positions, its first cut offset sets the
                // lower bound.
                if(anno.isCodingRegion()) { //Check if new annotation is a protein coding region with cut positions and adjust bounds if so
                    List<CutPosition> cutPositions = anno.getCutPositions();
                    if(!cutPositions.isEmpty()) {
                        if(SequenceAnnotationInterval.Direction.rightToLeft == anno.getDirection()) { 
                            lowerBound = annoEnd - cutPositions.get(0).reverseOffset;
                        } else {
                            lowerBound = annoStart + cutPositions.get(0).forwardOffset - 1;
                        }

                        if (lowerBound > upperBound) {
                            lowerBound--;
                        }
                    } 

                }

                // upper > lower makes a leftward range that starts one past upper; otherwise it
                // runs rightward to one past lower. Anchor 50 and annotation 10-20 give start 50,
                // end 9; anchor 5 gives start 5, end 20.
                if (upperBound > lowerBound) {
                    currentResidueStart = upperBound + 1;
                    currentResidueEnd = lowerBound;

                } else {
                    currentResidueStart = upperBound;
                    currentResidueEnd = lowerBound + 1;
                }

                // The extended range replaces the annotation selection, so both endpoints lose
                // their annotation.
                clearSelection();
                selectStart.annotation = null;
                selectEnd.annotation = null;
                newResidues.add(clipIntervalToSequence(sequence, SequenceViewerSelectionState.directedInterval(currentResidueStart, currentResidueEnd)));
            } else {
                // A plain click clears flags and selects each interval of the annotation
                // separately.
                selectionState.clearFlaggedAnnotations();

                for(SequenceAnnotationInterval interval : anno.getIntervals()) {
                    newResidues.add(clipIntervalToSequence(sequence, interval.asInterval()));
                }

                // One-based inclusive annotation bounds become a zero-based start and an exclusive
                // end.
                currentResidueStart = annoStart - 1;
                currentResidueEnd = annoEnd;

            }

            // Endpoints move to the overall bounds of the selected intervals.
            Interval resiudesInclusive = SequenceViewerSelectionState.boundsOf(newResidues);
            selectStart.residueIndex = resiudesInclusive.getFrom();
            selectEnd.residueIndex = resiudesInclusive.getToInclusive();

            // Set only in the annotation branch; it is the value returned.
            annoSelected = true;
        } else { //non-annotation selection mode applies here.

            boolean circular = viewer.isCircular(selectStart.sequenceIndex);

            // Each press clears flagged annotations and forgets the earlier circular drag
            // direction.
            if(isMousePressedEvent) {
                selectionState.clearFlaggedAnnotations();
                reverseDirection = null;
            }

            // The circular direction is decided once per drag, from the second point. Ties on the
            // same residue are settled by screen x, and the choice flips when the residue jump is
            // more than half the length: with length 100, start 5 and second point 98, clockwise
            // becomes counter-clockwise.
            if(circular && selectionSecondPointInScreenCoordinates != null) {
                int sequenceLength = viewer.sequences.getLength(selectStart.sequenceIndex);
                if(reverseDirection == null) {
                    SequenceViewerLocations.Location extraLocation = viewer.locations.getResidueLocation(selectionSecondPointInScreenCoordinates, true, false, false, true);
                    boolean clockwise = extraLocation.residueIndex >= selectStart.residueIndex;
                    if(extraLocation.residueIndex == selectStart.residueIndex) {
                        //measure distance to the mouse in x coordinates.
                        Point2D mouseInModelCoordinates = viewer.coordinates.toModelCoordinates(selectionSecondPointInScreenCoordinates);
                        Point2D cursorInModelCoordinates = viewer.coordinates.toModelCoordinates(selectStartInScreenCoordinates);
                        clockwise = mouseInModelCoordinates.getX() > cursorInModelCoordinates.getX();
                    }
                    if(Math.abs(extraLocation.residueIndex - selectStart.residueIndex) > sequenceLength/2) {
                        clockwise = !clockwise;
                    }
                    reverseDirection = clockwise;
                }
                // Clockwise pushes the end past the start by one length when it lies before it;
                // with length 100, start 90 and end 10 give 90..110. Counter-clockwise pushes the
                // start instead.
                if(reverseDirection) {
                    if(currentResidueEnd < currentResidueStart) {
                        currentResidueEnd += sequenceLength;
                    }
                } else {
                    if(currentResidueEnd > currentResidueStart) {
                        currentResidueStart += sequenceLength;
                    }
                }
            } else if(circular && extendExistingSelection) {
                int sequenceLength = viewer.sequences.getLength(selectStart.sequenceIndex);
                // Extending on a circular sequence: with the clockwise preference the end is moved
                // forward a lap when it lies before the old start; otherwise the shorter way round
                // is taken.
                if(isShiftSelectClockwise()) {
                    if(oldResiduesInclusive.getFrom() > currentResidueEnd) {
                        currentResidueEnd += sequenceLength;
                    }
                } else {
                    int difference = currentResidueEnd-oldResiduesInclusive.getToInclusive();
                    if(difference > sequenceLength/2) {
                        currentResidueStart += sequenceLength;
                    } else if(difference < -sequenceLength/2) {
                        currentResidueEnd += sequenceLength;
                    }
                }
            }

            if (viewer.hiddenColumns.hasHiddenColumns()) { //first two loops handle forward direction (s<e), last two handle the opposite
                // With columns 10 and 11 hidden, a forward range from 10 to 20 starts at 12.
                while(currentResidueStart < currentResidueEnd && viewer.hiddenColumns.isHidden(currentResidueStart)) {
                    currentResidueStart++;
                }
                while(currentResidueStart < currentResidueEnd && viewer.hiddenColumns.isHidden(currentResidueEnd - 1)) {
                    currentResidueEnd--; 
                }
                while(currentResidueStart > currentResidueEnd && viewer.hiddenColumns.isHidden(currentResidueStart - 1)) {
                    currentResidueStart--;
                }
                while(currentResidueStart > currentResidueEnd && viewer.hiddenColumns.isHidden(currentResidueEnd)) {
                    currentResidueEnd++;
                }
            }

            // directedInterval keeps the order of start and end, so a drag to the left gives a
            // leftward interval.
            newResidues.add(SequenceViewerSelectionState.directedInterval(currentResidueStart, currentResidueEnd));
        }

        List<Interval> newSequences = new ArrayList<Interval>();

        Interval affectedRanges = null;

        // Both endpoints in the wrap area above an alignment select every sequence, unless
        // annotations were involved.
        boolean allOnCircularWrapOfCurrentView = isOnCircularWrap(selectEnd) && isOnCircularWrap(selectStart);

        if (allOnCircularWrapOfCurrentView && !annoSelected && !wasOverAnnotation) {
            newSequences.add(SequenceViewerSelectionState.inclusiveInterval(0, viewer.getSequenceCount()-1));
        } else if(viewer.layout.hasRowMapping() && (extendExistingSelection || isMousePressedEvent || toggleSelection || !annoSelected)) {
            if (extendExistingSelection) {
                currentSequenceStart = oldSequences.get(0).getFrom();
            }

            if (currentSequenceStart == currentSequenceEnd) {
                newSequences.add(SequenceViewerSelectionState.inclusiveInterval(currentSequenceStart, currentSequenceEnd));
            } else {
                int min = viewer.rowMap.getRow(currentSequenceStart);
                int max = viewer.rowMap.getRow(currentSequenceEnd);
                if(viewer.layout.isSingleRow()) {
                    // In single-row layout the target row is capped at 0.
                    max = Math.min(0, max);
                }
                affectedRanges = new Interval(Math.min(min, max), Math.max(min, max)+1);

                newSequences.addAll(getIntervalsBetween(currentResidueStart, currentResidueEnd, min, max));
            }
        } else {
            // Without a row mapping, the sequences between start and end form one inclusive range.
            newSequences.add(SequenceViewerSelectionState.inclusiveInterval(currentSequenceStart, currentSequenceEnd));
        }

        // Every sequence interval is paired with every residue interval.
        List<SelectedRegion> newRanges = SequenceViewerSelectionState.combine(newSequences, newResidues);

        //now actually perform the update.
        boolean allRegionsActive = selectionState.getActiveRegions().size() == selectionState.getRegions().size();
        boolean storeAffectedRanges = false;
        try {
            // Toggling adds regions when no annotation is selected, and otherwise replaces the
            // active ones.
            if (toggleSelection) {
                if (selectionState.getSelectedAnnotation() == null) {
                    selectionState.addRegions(newRanges);
                } else {
                    selectionState.replaceActiveRegions(newRanges);
                    storeAffectedRanges = allRegionsActive;
                }
            } else if (!extendExistingSelection && isMousePressedEvent) {
                selectionState.setRegions(newRanges);
                storeAffectedRanges = true;
            } else {
                if (extendExistingSelection) {
                    // Dragging or extending replaces only the active regions; extending drops the
                    // annotation selection first.
                    clearSelection();
                }
                selectionState.replaceActiveRegions(newRanges);
                storeAffectedRanges = allRegionsActive;
            }
        }
        catch (IllegalStateException ex) {
            // Rethrows with the full gesture context, keeping the original exception as the cause.
            throw new IllegalStateException("failed to update when state was " + previousSelectionState + " when isMousePressedEvent=" + isMousePressedEvent + " shiftPressed=" + extendExistingSelection + " state now=" + selectionState + " annotationSelected=" + annoSelected + " residueSelectStart=" + selectStart + "/" + previousSelectStart + " residueSelectEnd="+selectEnd+"/"+previousselectEnd +" selectAnnotations="+selectAnnotations+" isOverAnnotationAtEitherLocation="+wasOverAnnotation+" newRegions="+newRanges + " sequencesToSelect="+newSequences+" sequenceToSelect="+currentSequenceStart+ "/" + currentSequenceEnd + " residueToSelect="+currentResidueStart+"/"+currentResidueEnd + " residuePositionAtForAnnotations="+annotationLocation + " previousSelection="+previousSelection + " selectAll="+allOnCircularWrapOfCurrentView + " selectStartInScreenCoordinates="+selectStartInScreenCoordinates + " selectEndInScreenCoordinates="+selectEndInScreenCoordinates+" selectionSecondPointInScreenCoordinates="+selectionSecondPointInScreenCoordinates + viewer.getDebugDescription(), ex);
        }

        // Affected ranges are stored only for a single residue interval; otherwise they are
        // cleared.
        if (storeAffectedRanges && newResidues.size() == 1) {
            selectionState.setAffectedRanges(affectedRanges, newResidues.get(0));
        } else {
            selectionState.setAffectedRanges(null, null);
        }
        // Only a real change refreshes the status; firing listeners is left to
        // handleMouseSelection.
        if(!previousSelectionState.equals(selectionState)) {
            onSelectionChanged();
        }

        return annoSelected;
    }

    private static boolean isShiftSelectClockwise() {
        // Read from preferences on every call, defaulting to true.
        return UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShiftSelectClockwiseOnCircularSequences", true);
    }

    /**
     * Tells whether the location lies above the first sequence of an alignment, beyond its annotations.
     *
     * @return True if the location is above the first displayed sequence of an alignment.
     */
    public boolean isOnCircularWrap(SequenceViewerLocations.Location location) {
        // True only in alignments, for sequence -1 or lower, or sequence 0 when it is the first
        // shown. The row offset must lie below -3 minus the total annotation height of the first
        // sequence: with heights 12 and 8 the limit is -23, so -24 qualifies.
        return viewer.isAlignment() && location.rowOffset < -3-getAnnotationExtent(viewer.getFirstSequence()) && location.sequenceIndex <= 0 && !(location.sequenceIndex >= 0 && viewer.getFirstSequence() != 0);
    }

    private int getAnnotationExtent(int sequenceIndex) {
        // Adds up the heights of every rendered annotation on that sequence.
        List<AnnotationRenderable> annotations = viewer.annotations.getRenderedAnnotations(sequenceIndex);
        int total = 0;
        for (AnnotationRenderable a : annotations) {
            total += a.getHeight();
        }
        return total;
    }

    /**
     * Gets a list of "single sequence" Intervals in the rows between seq1 and seq2, in the given residue range.
     * @param start residue start
     * @param end residue end
     * @param seq1 first row
     * @param seq2 last row
     * @return list of single sequence Intervals, reversed if seq1 is after seq2.
     */
    public List<Interval> getIntervalsBetween(int start, int end, int seq1, int seq2) {
        List<Interval> intervals = new ArrayList<Interval>();
        boolean reverse = (seq1 > seq2);
        for(int i = Math.min(seq1, seq2); i <= Math.max(seq1, seq2); i++) {
            // For each row, the sequences that getSequencesInRow returns over residues from one
            // below to one above the range each become a one-sequence interval.
            IntList amended = viewer.rowMap.getSequencesInRow(i, Math.min(start, end)-1, Math.max(start, end)+1);
            for(int j=0; j<amended.size(); j++) {
                int seq = amended.get(j);
                intervals.add(new Interval(seq, seq+1));
            }
        }
        // The order is reversed when the rows run upward, so the last interval is the target end.
        if(reverse) Collections.reverse(intervals);
        return intervals;
    }

    public String getSelectedAnnotationLabel() {
        AnnotationPosition selectedAnnotation = selectionState.getSelectedAnnotation();
        // Empty text when no annotation is selected.
        return selectedAnnotation == null ? "" : AnnotationDescriptions.describe(viewer, selectedAnnotation, -1, false, false, false);
    }


    /**
     * @return The SequenceAnnotationWrapper representing the selected annotation, or null if there is no selected annotation.
     */
    public SequenceAnnotationWrapper getSelectedAnnotation() {
        AnnotationPosition selectedAnnotation = selectionState.getSelectedAnnotation();
        if(selectedAnnotation == null) {
            return null;
        }
        // Wraps the primary selected annotation through the annotation manager.
        return viewer.annotations.getWrapper(selectedAnnotation);
    }

    public List<AnnotationPosition> getSelectedAnnotations() {
        return selectionState.getSelectedAnnotations();
    }

    public List<SequenceAnnotationWrapper> getSelectedAnnotationWrappers() {
        return toAnnotationWrappers(selectionState.getSelectedAnnotations());
    }

    private List<SequenceAnnotationWrapper> toAnnotationWrappers(List<AnnotationPosition> annotationFilters) {
        // An empty input returns a shared immutable empty list.
        if (annotationFilters.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> out = new ArrayList<SequenceAnnotationWrapper>();
        for(AnnotationPosition selectedAnnotation : annotationFilters) {
            out.add(viewer.annotations.getWrapper(selectedAnnotation));
        }
        return out;
    }

    public List<SequenceAnnotationWrapper> getFlaggedAnnotationWrappers() {
        return toAnnotationWrappers(selectionState.getFlaggedAnnotations());
    }

    public SequenceViewerSelectionState selectionForAnnotations(List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations) {
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        List<AnnotationPosition> filters = new ArrayList<AnnotationPosition>();
        for(SequenceViewerExtension.SequenceAnnotationWrapper currentAnnotation : annotations) {
            // Each element is cast to the plugin's own wrapper class, so other implementations
            // throw ClassCastException.
            regions.addAll(regionsForAnnotation((SequenceAnnotationWrapper)currentAnnotation));
            filters.add(((SequenceAnnotationWrapper)currentAnnotation).getFilter());
        }
        return new SequenceViewerSelectionState(filters, regions);
    }

    public SequenceViewerSelectionState selectionForAnnotation(SequenceAnnotationWrapper annotation) {
        // Pairs one annotation filter with a region for each of its intervals.
        SequenceViewerSelectionState newSelection = new SequenceViewerSelectionState(regionsForAnnotation(annotation), annotation.getFilter());
        return newSelection;
    }

    /**
     * Gets a list of sequence ranges that will select the specified annotation and nothing else.
     * @param annotation The annotation you want to select
     * @return List of SelectedRegions, one for each interval of the annotation.
     */
    public List<SelectedRegion> regionsForAnnotation(SequenceAnnotationWrapper annotation) {
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        int seq = annotation.getSequenceIndex();
        Interval seqInterval = new Interval(seq, seq + 1);
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Each interval becomes its own region on the annotation's one sequence, clipped by
            // clipIntervalToSequence.
            newRegions.add(new SelectedRegion(seqInterval, clipIntervalToSequence(annotation.getSequenceIndex(), interval.asInterval())));
        }
        return newRegions;
    }

    /**
     * Selects the hovered annotation, or clears the annotation selection if nothing is hovered.
     *
     * @param extendSelection Should selection extend or replace the existing selection
     * @param flip In extend mode, whether to flip the selection status of the annotation.
     */
    public void selectHoveredAnnotation(boolean extendSelection, boolean flip) {
        boolean go = false;
        if (hoveredAnnotation != null) {
            // Without extending, clicking an annotation that is already selected changes nothing
            // and fires nothing.
            if (!extendSelection && viewer.annotations.getWrapper(hoveredAnnotation).isSelected()) {
                return;
            }
            go = true;
            // When extending, clicking the current primary annotation clears the annotation
            // selection instead.
            if (extendSelection && hoveredAnnotation.equals(selectionState.getSelectedAnnotation())) {
                // We were selecting exactly this annotation before
                go = false;
            }
        }
        if (go) {
            SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState(this.selectionState);
            boolean goAgain = false;
            if(hoveredAnnotation != null) {
                SequenceAnnotationWrapper anno = viewer.annotations.getWrapper(hoveredAnnotation);
                selectionState = selectionForAnnotation(anno);
                // Flip toggles the hovered annotation within the current selection. Removing drops
                // it and its regions; adding turns on multiple annotations, adds its regions, and
                // sets the list only when there are no regions yet or annotations are already
                // selected.
                if(flip) {
                    SequenceViewerSelectionState newState = copySelectionState();

                    List<AnnotationPosition> annotations = new ArrayList<AnnotationPosition>(newState.getSelectedAnnotations());
                    if(annotations.contains(hoveredAnnotation)) {
                        annotations.remove(hoveredAnnotation);
                        newState.setSelectedAnnotations(annotations);
                        List<SelectedRegion> previousRegions = newState.getRegions();

                        for(SelectedRegion region : selectionState.getRegions()) {
                            previousRegions.remove(region);
                        }

                        newState.setRegions(previousRegions);
                    } else {
                        annotations.add(hoveredAnnotation);

                        newState.setMultipleAnnotations(true);
                        if(newState.getRegions().isEmpty() || !newState.getSelectedAnnotations().isEmpty()) {
                            newState.setSelectedAnnotations(annotations);
                        }
                        newState.addRegions(selectionState.getRegions());
                    }

                    selectionState = newState;
                }

                // For a simple single-interval, non-coding annotation with no track that was not
                // clicked on its label, the pulse timer is reset, so no pulse plays.
                goAgain = !hoverFlag && selectionState.getSelectedAnnotations().size() == 1 && !anno.isCodingRegion() && anno.getNumberOfIntervals() == 1 && anno.getTrackName() == null;
            } else {
                selectionState.setSelectedAnnotation(null);
            }

            setSelectionState(selectionState, false, false);
            if (goAgain) {
                resetSelectionTime();
            }
        } else {
            clearSelection();
        }
        // Always called; fireSelectionChanged drops it when nothing changed.
        fireSelectionChanged();
    }


    /**
     * Wipes any annotation selection
     */
    public void clearSelection() {
        // Clears only the annotation part; the selected regions stay.
        setAnnotationsSelected(selectionState, false);

        selectionState.setSelectedAnnotation(null);

        // While the selection view tracks changes, the new state is marked as reported, so this
        // clear does not fire listeners later.
        if (viewer.selectionView.isTracking()) {
            rememberSelection();
        }
    }

    /**
     * Invalidates any selection related to an annotation that is about to be removed.
     * Does NOT fire any change actions
     *
     * @param annotation An annotation about to be removed
     */
    public void onAnnotationRemoved(SequenceAnnotationWrapper annotation) {
        // Removing the hovered annotation resets the hover sequence, residue and annotation.
        if (annotation.getFilter().equals(hoveredAnnotation)) {
            hoverSequenceIndex = -2;
            hoverSequenceCheck = -2;
            hoveredAnnotation = null;
            hoverResidueIndex = -1;
            hoverResidueEnd = -1;
        }
        // The annotation selection is cleared when the removed one is primary, or selected in any
        // way.
        if (annotation.getFilter().equals(selectionState.getSelectedAnnotation()) || annotation.isSelected()) {
            clearSelection();
        }
    }

    /**
     * Updates inner references to an annotation that has just been moved.
     * Does NOT fire any change actions
     *
     * @param annotation An annotation
     * @param shift The offset by which the annotation is moved.
     */
    public void onAnnotationMoved(SequenceAnnotationWrapper annotation, int shift) {
        if (annotation.getFilter().equals(hoveredAnnotation)) {
            // Moving keeps hover and primary selection on the same annotation by shifting its
            // index.
            hoveredAnnotation = hoveredAnnotation.withAnnotationIndex(hoveredAnnotation.getAnnotationIndex() + shift);
        }
        if (annotation.getFilter().equals(selectionState.getSelectedAnnotation())) {
            selectionState.setSelectedAnnotation(selectionState.getSelectedAnnotation().withAnnotationIndex(selectionState.getSelectedAnnotation().getAnnotationIndex() + shift));
        } else if (annotation.isSelected()) {
            clearSelection();
        }
    }


    /**
     * Tooltip that overrides the default one while the mouse is in the canvas.
     */
    private String toolTipOverride = null;

    /**
     * Sets a tooltip to be displayed on the SequenceCanvas
     *
     * @param toolTip The tooltip to display
     */
    public void setToolTipOverride(String toolTip){
        // A non-null value takes the lowest priority among the tooltip sources in updateToolTip.
        toolTipOverride = toolTip;
    }

    /**
     * Updates the hovered residue and annotation and the tooltip on mouse move.
     *
     * @param model The mouse position in model coordinates.
     */
    public void updateToolTip(Point model) {
        // Nothing is tracked while the canvas is hidden.
        if(!viewer.showing) {
            return;
        }
        String oldMouseOverResidue = viewer.canvas.getMouseOverText();
        String toolTip = null;
        SequenceViewerToolTips.PreferredLocation preferredLocation= SequenceViewerToolTips.PreferredLocation.BelowMouse;
        // Two lookups: one includes annotations, and the other reads only the residue column,
        // which feeds hoverResidueEnd.
        SequenceViewerLocations.Location location = viewer.locations.getLocation(model, false, true, true, true, true);
        SequenceViewerLocations.Location mouseOverResidueButDotAnnotations = viewer.locations.getResidueLocation(model, true, false, false, true);

        // Outside the canvas no annotation counts as hovered.
        if(!viewer.mouseState.isMouseInside()) {
            location.annotation = null;
            mouseOverResidueButDotAnnotations.annotation = null;
        }

        // Hover flags use the dragged handle bounds, so they follow a drag in progress.
        pointerInHoverBounds = hoverBounds != null && hoverBounds.contains(model);
        overDragHandle = handleBounds != null && getDraggedHandleBounds().contains(model);
        overCornerHandle = handleRect != null && handleRect.contains(model);

        int clipped = location.residueIndex;
        int dotClipped = mouseOverResidueButDotAnnotations.residueIndex;
        // Both residue values are clipped to residueCount.
        if (dotClipped > viewer.residueCount) {
            dotClipped = viewer.residueCount;
        }
        if(clipped > viewer.residueCount) {
            clipped = viewer.residueCount;
        }
        // sequence index when over sequence (except when over end gaps), otherwise -2
        int currentSequenceCheck = -2;
        // Column 0 and the last column count as not over the sequence; the consensus row counts
        // anywhere between them.
        if (location.sequenceIndex != -2 && clipped > 0 && clipped < viewer.residueCount) {
            if (location.sequenceIndex == -1) {
                currentSequenceCheck = location.sequenceIndex;
            } else {
                SequenceCharSequence hoveredSequence = viewer.sequences.getSequence(location.sequenceIndex);
                if (clipped < hoveredSequence.length() && !hoveredSequence.isEndGap(clipped)) {
                    currentSequenceCheck = location.sequenceIndex;
                }
            }
        }

        // The hover sequence is repainted only when its value changes.
        if (hoverSequenceCheck != currentSequenceCheck) {
            viewer.repaintHoverSequence();
        }
        hoverSequenceCheck = currentSequenceCheck;

        // if the hovered sequence, annotation or strand changes, update and redraw.
        boolean sameAnno = GeneralUtilities.safeEquals(location.annotation, hoveredAnnotation);
        // Any change in hover sequence, annotation, either residue or strand updates the hover
        // fields and queues the status text.
        if(location.sequenceIndex != hoverSequenceIndex || !sameAnno || clipped != hoverResidueIndex || dotClipped != hoverResidueEnd || location.strand != hoverStrand) {
            boolean redrawAnnoStrands = (
                (location.sequenceIndex != hoverSequenceIndex &&
                    (location.annotation != null || hoveredAnnotation != null))
                || !sameAnno
                || location.strand != hoverStrand
            );

            // Small moves repaint only the old and new residue columns; annotation or strand
            // changes repaint the whole canvas.
            if(!redrawAnnoStrands) {
                viewer.repainter.repaintResidue(-1, viewer.getSequenceCount(), hoverResidueEnd);
                viewer.repainter.repaintResidue(-1, viewer.getSequenceCount(), dotClipped);
            } else {
                viewer.repaintCanvas();
            }

            hoverSequenceIndex = location.sequenceIndex;
            hoverResidueIndex = clipped; 
            hoverResidueEnd = dotClipped;
            hoveredAnnotation = location.annotation;
            hoverFlag = location.onLabel;
            hoverStrand = location.strand;
            // hoverAnnotation is told only about real sequences (index zero or above) with an
            // annotation.
            if (redrawAnnoStrands && (hoverSequenceIndex >= 0)) {
                if (hoveredAnnotation != null) {
                    viewer.annotations.hoverAnnotation(hoveredAnnotation, hoverStrand);
                }
            }
            scheduleSelectionUpdate();
        } 
        // Later sources override earlier ones: the override, then the mouse-state text, the
        // annotation, a referenced sequence, the direction indicator, and last the hovered mate.
        if (toolTipOverride != null) {
            toolTip = toolTipOverride;
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        String toolText = viewer.mouseState.getToolTipText();
        if(toolText!= null) {
            toolTip = "<html>" + toolText + "</html>";
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        if(hoveredAnnotation != null) {
            toolTip = AnnotationDescriptions.describe(viewer, hoveredAnnotation, hoverStrand, true, true,true);
            preferredLocation = SequenceViewerToolTips.PreferredLocation.BelowMouse;
        }

        if (viewer.mouseState.getReferencedSequence() >= 0) {
            // macOS shows the Command key symbol; other systems show "Ctrl".
            String modifierString = SystemUtilities.isMac() ? "\u2318" : "Ctrl";
            toolTip = "Go to referenced sequence (hold down " + modifierString + " to open in new window)";
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        if(viewer.mouseState.isOverDirectionIndicator()) {
            toolTip = "Indicates whether this sequence is in the forward or reverse direction";
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        int otherSeq = viewer.mouseState.getHoveredMateSequence();
        if(otherSeq != -2) {
            toolTip = viewer.names.getName(otherSeq) + " is" + describeMatePair(otherSeq);
            preferredLocation = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }

        viewer.toolTips.show(toolTip, preferredLocation);

        // The mouse-over area is repainted whenever either the old or the new text is non-empty,
        // so cleared text is also erased.
        if(!oldMouseOverResidue.isEmpty() || !viewer.canvas.getMouseOverText().isEmpty()) {
            viewer.repaintMouseOver();
        }
    }

    public SequenceViewerSelectionState copySelectionState() {
        return new SequenceViewerSelectionState(selectionState);
    }

    public SequenceViewerSelectionState getSelectionWithoutCursors() {
        // Undirected selections are copied whole, annotations included; directed ones lose their
        // zero-length regions and their annotations.
        if (!selectionState.isDirected()) {
            return copySelectionState();
        }
        List<SelectedRegion> selectedRegions = selectionState.getRegions();
        List<SelectedRegion> regionsWithoutCursors = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectedRegions) {
            if (region.getResidues().getLength() == 0) {
                continue;
            }
            regionsWithoutCursors.add(region);
        }
        return new SequenceViewerSelectionState(regionsWithoutCursors);
    }

    public double getSelectionAnchor() {
        // Returns the GC content stored by handleMouseSelection, or -1 when none was computed.
        return selectionState.getGcContent();
    }

    public String getSelectionDescription() {
        // Returns the length text stored by handleMouseSelection, which may be null.
        return selectionState.getAnnotationLength();
    }

    private double computeSelectedSequenceValue() {
        List<SelectedRegion> selectedRegions = getSelectionState().getAllRegions();
        // GC content is computed only for one nucleotide region on one sequence, with residues and
        // no annotation, up to maxGcLength long; otherwise -1.
        if(viewer.getAlphabet().equals(SequenceDocument.Alphabet.NUCLEOTIDE) && viewer.selectionFilter.getSelectedAnnotation() == null && selectedRegions.size() == 1 && selectedRegions.get(0).getResidues().getLength() > 0 && selectedRegions.get(0).getSequences().getLength() == 1 && selectedRegions.get(0).getResidues().getLength() <= viewer.layout.maxGcLength) {
            SelectedRegion selectedRegion = viewer.selectionFilter.getSelectedRegions().get(0);
            int sequence = selectedRegion.getSequences().getMin();
            Interval interval = selectedRegion.getResidues();
            int length = viewer.sequences.getLength(sequence);
            int start = interval.getMin();
            int end = interval.getMaxExclusive();
            // The start is brought into [0, length) and the end is cut to at most one length past
            // the start. With length 100, [-10,5) becomes [90,105).
            while (start < 0) {
                start += length;
                end += length;
            }
            while (start >= length) {
                start -= length;
                end -= length;
            }
            while (end > start + length) {
                end -= length;
            }
            CharSequence selectedRegionCharSequence;
            // A circular range past the end joins the tail and the head; [90,105) reads 90..100
            // and then 0..5.
            if (viewer.isCircular(sequence) && end > length) {
                List<CharSequence> seqs = new ArrayList<CharSequence>(2);
                seqs.add(viewer.sequences.getResidues(sequence).subSequence(start, length));
                seqs.add(viewer.sequences.getResidues(sequence).subSequence(0, end - length));
                selectedRegionCharSequence = CharSequenceUtilities.concatenate(seqs);
            } else {
                selectedRegionCharSequence = viewer.sequences.getResidues(sequence).subSequence(start, end);
            }
            return GcContentCalculator.calculate(selectedRegionCharSequence);
        }
        return -1.0;
    }

    private String describeSelectedAnnotationLength() {
        SequenceAnnotationWrapper wrapper = getSelectedAnnotation();
        // Null when no annotation is selected or it does not show a length.
        if (wrapper == null || !wrapper.showsLength()) {
            return null;
        }
        int currentSelectionLength = getSelectionState().getAllRegions().stream().mapToInt(reg -> reg.getResidues().getLength()).sum();
        // Nothing is computed when more than 10,000 residues are selected in total.
        if (currentSelectionLength > 10000) {
            return null;
        }
        String length = AnnotationDescriptions.describeLength(viewer, wrapper);
        // A pending "Calculating..." answer is treated as no answer.
        if (length == null || length.equals("Calculating...")) {
            return null;
        }
        boolean estimated = false;
        int len = length.length();
        // Each leading or trailing "..." is left out of the count and marks the value as a lower
        // bound. "...ACGT" gives ">4", the character count of the described text.
        if (length.startsWith("...")) {
            len -= 3;
            estimated = true;
        }
        if (length.endsWith("...")) {
            len -= 3;
            estimated = true;
        }
        if(len <= 0) {
           return null;
        }
        return (estimated ? ">" : "") + len;
    }

    /**
     * Hover and drag state, computed and used by the canvas.
     */
    private Rectangle2D hoverBounds = null;
    /**
     * Set by updateToolTip and cleared when dragging starts.
     */
    private boolean pointerInHoverBounds = false;
    /**
     * Set the bounds the Canvas computed
     * */
    public void setHoverBounds(Rectangle2D hoverBounds) {
        // The bounds come from the canvas; updateToolTip tests the mouse against them.
        this.hoverBounds = hoverBounds;
    }

    public boolean isPointerInHoverBounds() {
        return pointerInHoverBounds;
    }

    /**
     * Drag-handle bounds and the small corner square derived from them by updateHandleRect.
     */
    private Rectangle2D handleBounds = null;
    private Rectangle2D handleRect = null;
    private boolean overDragHandle = false;
    private boolean overCornerHandle = false;

    /**
     * Drag state: whether a drag is running, whether the last drag was committed, and the current
     * offset.
     */
    private boolean dragging = false;
    private boolean dragCommitted = false;
    private Point2D dragOffset = null;
    /**
     * Side length of the corner handle square.
     */
    public static final int HANDLE_SIZE = 4;

    /**
     * Multiplier for jumps from the keyboard, so one jump moves ten columns or ten sequences.
     */
    private static final int MAX_SELECTION_STEPS = 10;

    /**
     * Set the drag bounds the Canvas computed
     * */
    public void setHandleBounds(Rectangle2D handleBounds) {
        // The corner square is recomputed every time the bounds change, including when they are
        // set to null.
        this.handleBounds = handleBounds;
        updateHandleRect();
    }

    /**
     * Resets the drag state and sets whether a drag is in progress.
     * */
    public void setDragging(boolean dragging) {
        // Resetting first clears any earlier drag and the handle bounds; starting a drag also
        // clears the hover flags.
        resetDrag();
        this.dragging = dragging;
        if (dragging) {
            overDragHandle = false;
            overCornerHandle = false;
            pointerInHoverBounds = false;
        }
    }

    /** Sets all the awt bounds stuff back to default. */
    private void resetDrag() {
        // Also drops the handle bounds and corner square.
        dragging = false;
        dragOffset = null;
        dragCommitted = false;
        setHandleBounds(null);
    }

    public boolean isDragging() {
        return dragging;
    }

    public Rectangle2D getDraggedHandleBounds() {
        // Returns the bounds shifted by the current offset, or the plain bounds when there is no
        // offset.
        return dragOffset == null || handleBounds == null ? handleBounds :
                new Rectangle2D.Double(handleBounds.getX() + dragOffset.getX(), handleBounds.getY() + dragOffset.getY(), handleBounds.getWidth(), handleBounds.getHeight());
    }

    public void setDragOffset(Point2D offset) {
        dragOffset = offset;
    }

    /** Mouse released. */
    public void commitDrag() {
        // Applies the offset to the stored bounds, then clears it so the shift is not added twice.
        setHandleBounds(getDraggedHandleBounds());
        dragCommitted = true;
        dragOffset = null;
    }

    public boolean isDragCommitted() {
        return dragCommitted;
    }

    private void updateHandleRect() {
        if (handleBounds == null) {
            handleRect = null;
        } else {
            // The square sits inside the top-right corner: with maxX 200 and minY 50 it is at
            // (194, 56) with side 4.
            double x = (handleBounds.getMaxX() - SelectionFilter.HANDLE_SIZE) - 2;
            double y = (handleBounds.getMinY() + SelectionFilter.HANDLE_SIZE) + 2;
            handleRect = new Rectangle2D.Double(x, y, SelectionFilter.HANDLE_SIZE, SelectionFilter.HANDLE_SIZE);
        }
    }

    public boolean isOverDragHandle() {
        return overDragHandle;
    }

    public boolean isOverCornerHandle() {
        return overCornerHandle;
    }

    public SequenceViewerSelectionState getSelectionState() {
        // Returns the live object, not a copy.
        return selectionState;
    }

    public boolean selectSequence(int sequenceIndex) {
        // Selects one sequence between its leading and trailing gaps.
        return setSelectedRegionList(getRegionsForSequence(sequenceIndex));
    }

    public boolean selectSequences(List<Integer> sequenceIndexes) {
        // Indices are sorted first, so regions are added in index order.
        GeneralUtilities.sort(sequenceIndexes);
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for (Integer sequenceIndex : sequenceIndexes) {
            regions.addAll(getRegionsForSequence(sequenceIndex));
        }
        return setSelectedRegionList(regions);
    }

    /**
     * Extends the selection from the current anchor sequence to the given sequence.
     */
    public boolean extendSelectionToSequence(int sequenceIndex) {
        // With a row mapping, the selection covers each row from the anchor row to the target row.
        // The anchor is the From of the first active region, or the target itself when there are
        // none.
        if (viewer.layout.hasRowMapping()) {
            List<SelectedRegion> activeRegions = viewer.selectionFilter.getSelectionState().getActiveRegions();
            int anchor = sequenceIndex;
            if (activeRegions.size() > 0) {
                anchor = activeRegions.get(0).getSequences().getFrom();
            }
            int anchorRow = viewer.rowMap.getRow(anchor);
            int targetRow = viewer.rowMap.getRow(sequenceIndex);
            // In single-row layout both rows are capped at 0.
            if (viewer.layout.isSingleRow()) {
                anchorRow = Math.min(0, targetRow);
                targetRow = Math.min(0, targetRow);
            }
            List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
            List<?> rows = viewer.canvas.getRows();
            int min = Math.min(anchorRow, targetRow);
            int max = Math.max(anchorRow, targetRow);
            int step = anchorRow < targetRow ? 1 : -1;
            // Steps from the anchor row toward the target, staying inside the min..max range.
            for (int row = anchorRow; row >= min && row <= max; row += step) {
                int rowSequence = viewer.canvas.rowMapper.getSequenceIndex((SequenceViewerCanvasPainter.RowInfo) rows.get(0), row);
                // Each row gets the selectable residues of its sequence; values below -1 mean no
                // sequence.
                if (rowSequence >= -1) {
                    for (Interval residues : getSelectableResidues(rowSequence)) {
                        regions.add(new SelectedRegion(new Interval(rowSequence), residues));
                    }
                }
            }
            return setSelectedRegionList(regions);
        }
        // Without a row mapping, the anchor is the From of the last region, which is dropped.
        // Other regions lose the anchor-to-target sequences, and one full region for that range is
        // added.
        List<SelectedRegion> regions = selectionState.getRegions();
        int anchor = sequenceIndex;
        if (!regions.isEmpty()) {
            anchor = regions.get(regions.size() - 1).getSequences().getFrom();
            regions.remove(regions.size() - 1);
        }
        List<SelectedRegion> result = removeIntervalFromRegions(Interval.forInclusiveRange(anchor, sequenceIndex), regions);
        result.addAll(getRegionsForSequenceRange(anchor, sequenceIndex));
        return setSelectedRegionList(result);
    }

    private List<Interval> getSelectableResidues(int sequenceIndex) {
        // The consensus row covers every column; real sequences cover from their leading-gap end
        // to their trailing-gap start.
        if (sequenceIndex == -1) {
            return Collections.singletonList(new Interval(0, viewer.residueCount));
        }
        SequenceCharSequence sequence = viewer.sequences.getSequence(sequenceIndex);
        return Collections.singletonList(new Interval(sequence.getLeadingGapsLength(), sequence.getTrailingGapsStartIndex()));
    }

    /**
     * Removes the sequence from the selection. If it wasn't fully selected, its whole sequence is selected instead.
     */
    public boolean toggleSequence(int sequenceIndex) {
        // A sequence that is not fully covered gets a full region after its old parts are removed;
        // a fully covered one is just removed.
        boolean addRegions = !isSequenceFullySelected(sequenceIndex);

        ArrayList<SelectedRegion> regions = new ArrayList<SelectedRegion>(selectionState.getRegions());
        List<SelectedRegion> result = removeIntervalFromRegions(new Interval(sequenceIndex), regions);
        if (addRegions) {
            result.addAll(getRegionsForSequence(sequenceIndex));
        }
        
        return setSelectedRegionList(result);
    }

    /**
     * Removes all residues which are within the specified {@code interval} (index, not region) from the selection.
     * @param interval the sequences to remove (typically representing a single or multiple sequences)
     */
    private List<SelectedRegion> removeIntervalFromRegions(Interval interval, List<SelectedRegion> regions) {
        // Cuts the sequence interval out of each region, keeping the residues. Sequences [2,8)
        // minus [4,6) leave [2,4) and [6,8).
        List<SelectedRegion> result = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : regions) {
            Interval indices = region.getSequences();
            Interval residues = region.getResidues();
            if (indices.intersects(interval)) {
                if (indices.getMin() < interval.getMin()) {
                    result.add(new SelectedRegion(new Interval(indices.getMin(), interval.getMin()), residues));
                }
                if (indices.getMaxInclusive() > interval.getMaxInclusive()) {
                    result.add(new SelectedRegion(
                            new Interval(interval.getMaxInclusive() + 1, indices.getMaxExclusive()),
                            residues)
                    );
                }
            } else {
                result.add(region);
            }
        }
        return result;
    }

    public List<SelectedRegion> getRegionsForSequence(int sequenceIndex) {
        return getRegionsForSequenceRange(sequenceIndex, sequenceIndex);
    }

    public List<SelectedRegion> getRegionsForSequenceRange(int sequence1, int sequence2) {
        // Indices below -1 are replaced before the range is built.
        if(sequence1 < -1) sequence1 = sequence2;
        if(sequence2 < -1) sequence1 = sequence2;

        int trailing = 0;
        int leading = Integer.MAX_VALUE;
        int seq1 = Math.min(sequence1, sequence2);
        int seq2 = Math.max(sequence1, sequence2);
        // Ranges of more than 101 sequences skip the gap scan and use the full maximum length.
        if(seq2 > seq1+100) {
            leading = 0;
            trailing = viewer.getMaxLength();
        } else {
            // Uses the smallest leading-gap end and the largest trailing-gap start, so each
            // sequence's content fits. Ends 5 and 90 with ends 2 and 95 give [2,95).
            for(int sequence=seq1; sequence <= seq2; sequence++) {
                if(sequence >= 0) {
                    SequenceCharSequence sequencex = viewer.sequences.getSequence(sequence);
                    leading = Math.min(leading, sequencex.getLeadingGapsLength());
                    trailing = Math.max(trailing, sequencex.getTrailingGapsStartIndex());
                } else if(sequence >= -1) {
                    leading = 0;
                    trailing = Math.max(viewer.sequences.getLength(sequence), trailing);
                }
            }
        }

        Interval sequenceRange = Interval.forInclusiveRange(sequence1, sequence2);
        return Collections.singletonList(new SelectedRegion(sequenceRange, new Interval(leading, trailing)));
    }

    private void moveSelectionByResidues(int direction, boolean cursorSelect, boolean manyLeaps) {
        // Keyboard moves are ignored while editing.
        if(viewer.mouseState.isEditing()) {
            return;
        }
        if(manyLeaps) {
            direction *= MAX_SELECTION_STEPS;
        }
        List<SelectedRegion> regions = selectionState.getActiveRegions();
        if(regions.isEmpty()) {
            return;
        }

        Interval start = regions.get(0).getResidues();
        int position;
        // Extending moves the moving end (one further for leftward ranges); a plain move starts
        // from the right edge going right and the left edge going left.
        if(cursorSelect) {
            position = start.getToExclusive();
            if (start.isDirectedLeft()) {
                position++;
            }
        } else if(direction > 0) { // move right is rightmost edge of that selection
            position = start.getMaxExclusive();
        } else { // move left is leftmost edge
            position = start.getMin();
        }

        // skip hidden columns
        if (direction == 1 && viewer.hiddenColumns.hasHiddenColumns()) {
            while (position + direction < viewer.residueCount - 1 && viewer.hiddenColumns.isHidden(position + direction)) {
                direction++;
            }
        }
        if (direction == -1 && viewer.hiddenColumns.hasHiddenColumns()) {
            while (position + direction > 0 && viewer.hiddenColumns.isHidden(position + direction)) {
                direction--;
            }
        }

        // The distance is capped at residueCount, so the unbounded moves cannot overflow.
        if(direction < -viewer.residueCount) {
            direction = -viewer.residueCount;
        }
        if(direction > viewer.residueCount) {
            direction = viewer.residueCount;
        }

        int to = position + direction;

        int offset = regions.get(0).getSequences().getMin();
        if(offset < 0) offset = 0;

        // Outside circular view the target is clamped to 0..residueCount.
        if(!viewer.isCircularView()) {
            if(to < 0) {
                to = 0;
            }
            if (to > viewer.residueCount) {
                to = viewer.residueCount;
            }
        }

        // A plain move leaves a cursor at the target; extending keeps the anchor at the range's
        // From.
        int from = to;
        if(cursorSelect) {
            from = start.getFrom();
            if (start.isDirectedLeft()) {
                from++;
            }
            if (from < 0) {
                from = 0;
            }
        }
        // In circular view, negative targets wrap forward a lap, anchor included.
        if(viewer.isCircularView()) {
            while(to < 0) {
                to += viewer.residueCount;
                from += viewer.residueCount;
            }
        }

        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        // When the target is left of the anchor both are lowered by one, the same shift used for
        // leftward ranges. A cursor at 10 moved left becomes a cursor at 9.
        if (to < from) {
            from--;
            to--;
        }
        Interval potentialNewRange = new Interval(from, to);
        // Every active region takes the same new residue range and keeps its sequences.
        for(SelectedRegion region : regions) {
            newRegions.add(new SelectedRegion(region.getSequences(), potentialNewRange));
        }

        SequenceViewerSelectionState newSelection = new SequenceViewerSelectionState(selectionState);
        newSelection.setSelectedAnnotation(null);
        // Extending replaces only the active regions; a plain move replaces every region and drops
        // the annotation.
        if(cursorSelect) {
            newSelection.replaceActiveRegions(newRegions);
        } else {
            newSelection.setRegions(newRegions);
        }

        setSelectionFromState(newSelection);
        // The sequence used for scrolling is the top active one, at least 0.
        scrollToShowResidues(offset, offset, position, to);
    }


    /**
     * Scrolls the canvas when needed so the movement from one residue position to another stays visible.
     * @param fromSeq
     * @param toSeq
     * @param fromRes
     * @param toRes
     */
    public void scrollToShowResidues(int fromSeq, int toSeq, int fromRes, int toRes){
        // Does nothing while the canvas is hidden.
        if(!viewer.showing) {
            return;
        }

        Point2D scrollStart = viewer.locations.getResiduePosition(fromSeq, fromRes);
        Point2D scrollEnd = viewer.locations.getResiduePosition(toSeq, toRes);

        // Both points are moved half a residue to the left before the difference is taken.
        scrollEnd.setLocation(scrollEnd.getX() - viewer.layout.residueWidth/2.0, scrollEnd.getY());
        scrollStart.setLocation(scrollStart.getX() - viewer.layout.residueWidth/2.0, scrollStart.getY());

        Point2D scrollEndInModelCoordinate = viewer.coordinates.toModelPoint(scrollEnd);

        int dx = (int)scrollStart.getX();
        int dy = (int)scrollStart.getY();


        int mx = (int)scrollEnd.getX();
        int my = (int)scrollEnd.getY();

        int x = mx - dx;
        int y = my - dy;
        Rectangle visrectComputed = viewer.canvasComponent.getVisibleRect(); 
        // With wrap scrolling, the visible rectangle jumps to the other copy when the target lies
        // in the other half.
        if (viewer.coordinates.isWrapScrolling()) {
            int off = viewer.canvasComponent.getCanvasWidth() - visrectComputed.width;
            if (visrectComputed.x == 0 && toRes > viewer.residueCount / 2) {
                visrectComputed.translate(off, 0);
            }
            if (visrectComputed.x == off && (toRes < viewer.residueCount / 2 || toRes > viewer.residueCount)) {
                visrectComputed.translate(-off, 0);
            }
        }
        Rectangle r1 = new Rectangle(visrectComputed);
        // Shrinks the view to leave a margin: horizontally at least 30 or five residue widths,
        // vertically 30, each capped at half the size less 10. Width 800 with residue width 10
        // gives 50 on each side.
        r1.grow(-Math.min(Math.max(30, (int)viewer.layout.residueWidth*5), Math.max(r1.width-10, 0)/2), -Math.min(30, Math.max(r1.height-10, 0)/2));

        // The layout offsets are applied so the rectangle can be compared with the end point in
        // model coordinates.
        r1.translate(viewer.layout.getOffsetX(), viewer.layout.getOffsetY());

        int xxx = 0;
        int yyy = 0;
        // Scrolls only along an axis where the end leaves the margin in the direction of travel,
        // and then by the full distance moved.
        if (x > 0) {
            if (scrollEndInModelCoordinate.getX() > r1.getMaxX()) {
                xxx = x;
            }
        } else if (x < 0) {
            if (scrollEndInModelCoordinate.getX() < r1.getMinX()) {
                xxx = x;
            }

        }
        if (y > 0) {
            if (scrollEndInModelCoordinate.getY() > r1.getMaxY()) {
                yyy = y;
            }
        } else if (y < 0) {
            if (scrollEndInModelCoordinate.getY() < r1.getMinY()) {
                yyy = y;
            }

        }

        if(xxx != 0 || yyy != 0) {
            visrectComputed.translate(xxx, yyy);
            viewer.canvasComponent.scrollRectToVisible(visrectComputed);
        }
    }

    public void moveSelectionLeft(boolean isMoveCursor, boolean isCtrlDown) {
        moveSelectionByResidues(-1, isMoveCursor, isCtrlDown);
    }

    public void moveSelectionRight(boolean isMoveCursor, boolean isCtrlDown) {
        moveSelectionByResidues(1, isMoveCursor, isCtrlDown);
    }

    // distance that's as good as unbounded, without overflow
    private static int UNBOUNDED_DISTANCE = 1000000000;

    /**
     * Returns the new index after applying a move to a sequence.
     *
     * @param start an index
     * @param moves distance to move
     * @return index of a sequence
     */
    private int advanceSequenceIndex(int start, int moves) {
        // Steps one visible sequence at a time and stops at an edge, so UNBOUNDED_DISTANCE costs
        // only as many steps as there are sequences.
        int direction = moves > 0 ? 1 : -1;
        for (int i = Math.abs(moves); i > 0; i--) {
            int next = nextValidSequence(start, direction);
            if (next == Integer.MIN_VALUE) {
                return start;
            }
            start = next;
        }
        return start;
    }

    private int nextValidSequence(int start, int direction) {
        // Hidden sequences are skipped; MIN_VALUE means no sequence exists past this edge.
        do {
            start += direction;
            if (start < viewer.getFirstSequence()) {
                return Integer.MIN_VALUE;
            } else if (start >= viewer.getSequenceCount()) {
                return Integer.MIN_VALUE;
            }
        } while (!viewer.isSequenceVisible(start));
        return start;
    }

    /**
     * Moves the selection up or down.
     *
     * @param direction Number of sequences to move (relative count)
     * @param isMoveCursor Whether to extend the existing selection instead of replacing it
     * @param jump Whether to move several sequences at once
     */
    private void moveSelectionVertically(int direction, boolean isMoveCursor, boolean jump) {
        // Ignored while editing.
        if(viewer.mouseState.isEditing()) {
            return;
        }

        if(jump) {
            direction *= MAX_SELECTION_STEPS;
        }

        if(selectionState.getRegions().isEmpty()) {
            return;
        }

        List<SelectedRegion> ranges = selectionState.getRegions();
        // Residue intervals are kept as they are; only the sequences change.
        List<Interval> offsets = selectionState.getResidueIntervals();
        Interval currentOffset = SequenceViewerSelectionState.boundsOf(offsets);
        // The last region's sequences form the end that moves.
        Interval lowerDragEndInclusive = ranges.get(ranges.size()-1).getSequences();

        int initialOffset = lowerDragEndInclusive.getToInclusive();

        int newSequence;
        List<Interval> newSequenceIndexes;

        // With a row mapping, the move counts only rows that have some sequence in the residue
        // bounds, widened by one for a cursor, and stops at the edges.
        if (viewer.layout.hasRowMapping()) {
            List<SelectedRegion> oldRegions = selectionState.getActiveRegions();
            List<Interval> oldSequences = SequenceViewerSelectionState.sequenceIntervalsOf(oldRegions);
            int aligned1, aligned2;
            if (oldRegions.isEmpty()) {
                aligned1 = 0;
                aligned2 = 0;
            } else {
                aligned1 = viewer.rowMap.getRow(oldRegions.get(0).getSequences().getMin());
                aligned2 = viewer.rowMap.getRow(oldRegions.get(oldRegions.size() - 1).getSequences().getMin());
            }

            int alignedNext = aligned2;
            int delta = direction >= 0 ? 1 : -1;
            int remaining = Math.abs(direction);
            int alignedInitial = aligned2;
            while (remaining > 0) {
                alignedNext += delta;
                if (alignedNext < viewer.getFirstSequence() || alignedNext >= viewer.rowMap.getRowCount()) {
                    break;
                }
                int threshold = currentOffset.getLength() >= 1 ? 0 : 1;
                if (!viewer.rowMap.getSequencesInRow(alignedNext, currentOffset.getMin() - threshold, currentOffset.getMaxExclusive() + threshold).isEmpty()) {
                    alignedInitial = alignedNext;
                    remaining--;
                }
            }

            // When no row qualifies, nothing changes.
            if(alignedInitial == aligned2) return;

            int targetRow = alignedInitial;
            // A plain move brings the anchor row along, so only the target row stays selected.
            if (!isMoveCursor) aligned1 = targetRow;

            List<Interval> movedSequences = getIntervalsBetween(currentOffset.getMin(), currentOffset.getMaxExclusive(), aligned1, targetRow);
            if (movedSequences.isEmpty()) {
                return;
            }
            // The last moved sequence is used for scrolling.
            newSequence = movedSequences.get(movedSequences.size() - 1).getMin();

            Set<Interval> headIntervals = new LinkedHashSet<>();
            // Extending keeps the sequences of inactive regions, drops the old active and moved
            // ones, then appends the moved ones; the LinkedHashSet keeps this order.
            if (isMoveCursor) {

                for (SelectedRegion region : ranges) {
                    headIntervals.add(region.getSequences());
                }

                for (Interval oldHead : oldSequences) {
                    headIntervals.remove(oldHead);
                }

                for (Interval interval : movedSequences) {
                    headIntervals.remove(interval);
                }
            }

            headIntervals.addAll(movedSequences);

            newSequenceIndexes = new ArrayList<>(headIntervals);
        } else {
            // Without a row mapping, the end moves over visible sequences and is clamped to the
            // valid range.
            newSequence = advanceSequenceIndex(initialOffset, direction);
            if (newSequence < viewer.getFirstSequence()) {
                newSequence = viewer.getFirstSequence();
            }
            if (newSequence >= viewer.getSequenceCount()) {
                newSequence = viewer.getSequenceCount()-1;
            }

            // Extending replaces the last region's sequences with the range from its From to the
            // new sequence.
            if(isMoveCursor) {
                Interval interval = Interval.forInclusiveRange(lowerDragEndInclusive.getFrom(), newSequence);

                // remove the current, add the new one
                Set<Interval> intervals = new LinkedHashSet<Interval>();
                for(SelectedRegion region : ranges) {
                    intervals.add(region.getSequences());
                }

                intervals.remove(lowerDragEndInclusive);
                intervals.add(interval);
                newSequenceIndexes = new ArrayList<Interval>(intervals);
            } else {
                newSequenceIndexes = Collections.singletonList(new Interval(newSequence));
            }
        }

        // Every sequence interval takes every residue interval.
        setSelectedRegionList(SequenceViewerSelectionState.combine(newSequenceIndexes, offsets));

        scrollToShowResidues(initialOffset, newSequence, currentOffset.getMin(), currentOffset.getMin());
    }


    public void moveSelectionUp(boolean isMoveCursor, boolean isCtrlDown) {
        // A single wrapped sequence moves one page of residues back instead of changing row.
        if(viewer.options.layoutOptions.wrapSequences.get().booleanValue() &&
                viewer.getSequenceCount() == 1)
        {
            moveSelectionByResidues(-viewer.layout.getPageResidues(), isMoveCursor, isCtrlDown);
        } else {
            // The warning never cancels the move.
            if (warnIfSelectsEntireSequence()) {
                return;
            }
            moveSelectionVertically(-1, isMoveCursor, isCtrlDown);
        }
    }

    public void moveSelectionDown(boolean isMoveCursor, boolean isCtrlDown) {
        if(viewer.options.layoutOptions.wrapSequences.get().booleanValue() &&
                viewer.getSequenceCount() == 1)
        {
            moveSelectionByResidues(viewer.layout.getPageResidues(), isMoveCursor, isCtrlDown);
        } else {
            if (warnIfSelectsEntireSequence()) {
                return;
            }
            moveSelectionVertically(1, isMoveCursor, isCtrlDown);
        }
    }

    /**
     * Shows a warning when moving a whole-sequence selection up or down. Never cancels the move.
     */
    private boolean warnIfSelectsEntireSequence() {
        // Exactly one fully covered sequence among several triggers the warning, except during
        // tests; it can be turned off through the "don't show again" key.
        if (viewer.getSequenceCount() > 1
                && countSelectedResidues(2) == 1
                && !TestGeneious.isRunningTest()) {


            String checkboxLabel = "May not select entire sequence";
            String description = "<html><b>Pressing up or down may not select entire sequence.</b><br><br>Pressing up/down selects the same region in the previous/next sequence. To select entire sequences, " + (SystemUtilities.isMac() ? "command" : "ctrl") + " or shift click on the names instead.</html>";
            Dialogs.showOkDialogWithDontShowAgain(viewer.canvasComponent, "upDownSelectsEntireSequence", description, checkboxLabel );
        }
        // Always false.
        return false;
    }


    public void moveSelectionToSequenceStart(boolean isMoveCursor, boolean isCtrlDown) {
        // Circular view has no start to move to.
        if (viewer.isCircularView()) {
            return;
        }

        int horizontalDistance = -UNBOUNDED_DISTANCE;
        // In wrapped layout without Ctrl, the move goes to the start of the current row. With 60
        // per row and position 130, the distance is -10 and the target 120.
        if (viewer.options.layoutOptions.wrapSequences.get().booleanValue() && !isCtrlDown)
        {
            Interval range = selectionState.getResidueRange();
            int pos = range.isDirectedLeft() ? range.getToInclusive() : range.getToExclusive();
            if (range.isDirectedLeft()) {
                horizontalDistance = -pos % viewer.layout.residuesPerRow;
            } else {
                horizontalDistance = -pos % viewer.layout.residuesPerRow;
            }
        }
        moveSelectionByResidues(horizontalDistance , isMoveCursor, false);
        // Ctrl also moves to the first sequence.
        if (isCtrlDown) {
            moveSelectionVertically(-UNBOUNDED_DISTANCE , isMoveCursor, false);
        }
    }

    public void moveSelectionToSequenceEnd(boolean isMoveCursor, boolean isCtrlDown) {
        if (viewer.isCircularView()) {
            return;
        }

        int horizontalDistance = UNBOUNDED_DISTANCE;
        if (viewer.options.layoutOptions.wrapSequences.get().booleanValue() && !isCtrlDown)
        {
            Interval range = selectionState.getResidueRange();
            int pos = range.isDirectedLeft() ? range.getToInclusive() : range.getToExclusive();
            // The move goes to the end of the current row: with 60 per row, position 130 moves 50
            // to 180, while 120 stays put.
            if (pos%viewer.layout.residuesPerRow == 0) {
                horizontalDistance = 0;
            } else {
                horizontalDistance = (viewer.layout.residuesPerRow - (pos % viewer.layout.residuesPerRow));
            }
        }
        moveSelectionByResidues(horizontalDistance , isMoveCursor, false);
        if (isCtrlDown) {
            moveSelectionVertically(UNBOUNDED_DISTANCE , isMoveCursor, false);
        }
    }

    public void moveSelectionByStep(int step, boolean isMoveCursor, boolean isCtrlDown) {
        if(viewer.options.layoutOptions.wrapSequences.get().booleanValue() &&
                viewer.getSequenceCount() == 1)
        {
            // For a single wrapped sequence, Ctrl moves as far as allowed. Otherwise it moves a
            // page with manyLeaps on, which multiplies the page by MAX_SELECTION_STEPS before the
            // move is capped.
            if (isCtrlDown) {
                moveSelectionByResidues(step * UNBOUNDED_DISTANCE, isMoveCursor, false);
            } else {
                moveSelectionByResidues(step * viewer.layout.getPageResidues(), isMoveCursor, true);
            }
        } else {
            // Otherwise Ctrl moves to the first or last sequence, and a plain step jumps
            // MAX_SELECTION_STEPS sequences.
            if (isCtrlDown) {
                moveSelectionVertically(step * UNBOUNDED_DISTANCE, isMoveCursor, false);
            } else {
                moveSelectionVertically(step, isMoveCursor, true);
            }
        }
    }

    public void moveSelectionBackwardByPage(boolean isMoveCursor, boolean isCtrlDown) {
        moveSelectionByStep(-1, isMoveCursor, isCtrlDown);
    }

    public void moveSelectionForwardByPage(boolean isMoveCursor, boolean isCtrlDown) {
        moveSelectionByStep(1, isMoveCursor, isCtrlDown);
    }

    /**
     * Selects the run of residues (or gaps) around the given `residue` in the given `sequence`
     *
     * @param sequence The sequence containing the residue
     * @param residue The residue index
     * @param clicks The number of clicks received. If more than one, the same run in neighbouring sequences
     *               is also selected.
     * @param location The mouse location, used to detect a click above the first sequence
     */
    public void selectRunAt(int sequence, int residue, int clicks, SequenceViewerLocations.Location location) {
        // No clicks, or a hidden consensus row, selects one residue; in the wrap area it selects
        // that column in every sequence.
        if(clicks <= 0 || (sequence< 0 && !viewer.consensus.isShown())) {
            if(isOnCircularWrap(location)) {
                viewer.selectionFilter.setSelectedRegions(new SelectedRegion(0, viewer.getSequenceCount(), residue, residue+1));

            } else {
                viewer.selectionFilter.setSelectedRegions(new SelectedRegion(sequence, sequence+1, residue, residue+1));
            }
            return;
        }
        
        int startSequence = sequence;
        int endSequence = sequence;
        int startResidue = residue;
        int endResidue = residue;

        CharSequence runSequence = viewer.sequences.getCharSequence(sequence, true);
        int len = runSequence.length();

        // An empty sequence leaves the selection unchanged.
        if(len == 0) {
            return;
        }

        if(startResidue >= len) {
            startResidue = len-1;
        }
        if(endResidue >= len) {
            endResidue = len-1;
        }

        // Grows the run while the neighbours match its gap or residue kind. In "AC---GT", clicking
        // column 3 selects columns 2..4.
        boolean gaps = runSequence.charAt(startResidue) == '-';
        while (startResidue > 0 && (runSequence.charAt(startResidue-1) == '-') == gaps) {
            startResidue--;
        }
        while (endResidue < len -1 && (runSequence.charAt(endResidue+1) == '-') == gaps) {
            endResidue++;
        }

        // A double click spreads the run to neighbouring sequences that are all gaps, or free of
        // gaps, over the same columns, up to 10,000 sequences.
        if (clicks > 1) {
            int max = 10000;
            if(gaps) {
                while (startSequence > 0 && startSequence > endSequence-max && viewer.sequences.isAllGaps(startSequence - 1, startResidue, endResidue)) {
                    startSequence--;
                }
                while (endSequence < viewer.getSequenceCount()-1 && startSequence > endSequence-max && viewer.sequences.isAllGaps(endSequence + 1, startResidue, endResidue)) {
                    endSequence++;
                }

            } else {
                while (startSequence > 0 && startSequence > endSequence-max && viewer.sequences.isGapFree(startSequence - 1, startResidue, endResidue)) {
                    startSequence--;
                }
                while (endSequence < viewer.getSequenceCount()-1 && startSequence > endSequence-max && viewer.sequences.isGapFree(endSequence + 1, startResidue, endResidue)) {
                    endSequence++;
                }
            }
        }
        // The end bounds are converted to exclusive.
        viewer.selectionFilter.setSelectedRegions(new SelectedRegion(startSequence, endSequence+1, startResidue, endResidue+1));
    }

    public void clearHoverState() {
        // Strand and label flags are left as they are.
        hoverSequenceIndex = -2;
        hoverSequenceCheck = -2;
        hoverResidueEnd = -1;
        hoverResidueIndex = -1;
        hoveredAnnotation = null;
    }

    /**
     * Checks whether an annotation appears on a given track.
     *
     * @param annotationFilter The filter of the annotation to check.
     * @param trackName The name of the track to check.
     * @return A flag indicating whether the specified annotation appears on the specified track. Returns false if the annotation is {@code null}.
     */
    private boolean isAnnotationOnTrack(AnnotationPosition annotationFilter, String trackName) {
        if (annotationFilter == null) {
            return false;
        }

        SequenceViewerAnnotationTrack annotationTrack = viewer.annotations.getTrack(annotationFilter);
        // True only when the annotation manager puts the annotation on a track of exactly that
        // name.
        if (annotationTrack != null && annotationTrack.getAnnotationTrack().getName().equals(trackName)) {
            return true;
        }

        return false;
    }

    /**
     * Clears any selections/ hovers that include annotations on the specified track.
     *
     * @param trackName The name of the track.
     */
    public void clearSelectionOnTrack(String trackName) {
        // A hovered annotation on the track clears the hover.
        if (isAnnotationOnTrack(hoveredAnnotation, trackName)) {
            clearHoverState();
        }

        for (AnnotationPosition selectedFilter : selectionState.getSelectedAnnotations()) {
            // The first selected annotation on the track clears the annotation selection, which is
            // marked as reported so listeners stay silent.
            if (isAnnotationOnTrack(selectedFilter, trackName)) {
                clearSelection();
                rememberSelection();
                return;
            }
        }
    }

    /**
     * Invalidates any selection related to an annotation that is about to be deselected.
     * Does NOT fire any change actions
     *
     * @param annotation An annotation about to be deselected
     */
    public void onAnnotationDeselected(SequenceAnnotationWrapper annotation) {
        // Deselecting clears the hover and, when selected, the annotation selection, without
        // notifying listeners.
        if (annotation.getFilter().equals(hoveredAnnotation)) {
            clearHoverState();
        }
        if (annotation.getFilter().equals(selectionState.getSelectedAnnotation()) || annotation.isSelected()) {
            clearSelection();
            rememberSelection();
        }
    }

    /**
     * Moves the selected sequence indexes along with a block of sequences that was moved.
     *
     * @param start The start of the moved range.
     * @param end The inclusive end of the moved range.
     * @param offset The amount the range is moved by
     */
    public void shiftSelection(int start, int end, int offset) {
        // An empty selection is left alone.
        if(selectionState.isEmptyIn(viewer)) {
            return;
        }
        clearHoverState();

        // Regions are cut at each cut point, so every fragment lies wholly in the moved block, in
        // the displaced span, or outside both.
        Interval sourceRange = new Interval(start, end+1);
        Interval newRange = sourceRange.offsetBy(offset);

        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.getRegions()) {
            Interval currentSequenceIndexes = region.getSequences();
            final IntList2 cutpoints = new IntList2(4);

            cutpoints.add(start);        // Always cut drag boundaries...
            cutpoints.add(end + 1);

            // Moving block 2..3 by +2 cuts [0,6) at 2, 4, 5 and 6 into [0,2), [2,4), [4,5) and
            // [5,6).
            if (offset > 0) {
                if (start + 1 + offset > end + 1) {
                    cutpoints.add(start + 1 + offset);
                }
                cutpoints.add(end + 1 + offset);  // always cut after
            } else {
                cutpoints.add(start + offset);  // always cut before
                if (end + offset < start) {
                    cutpoints.add(end + offset);
                }
            }
            for (Interval fragment : currentSequenceIndexes.split(cutpoints.toArray())) {
                newRegions.add(new SelectedRegion(fragment, region.getResidues()));
            }
        }

        List<SelectedRegion> draggedRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : newRegions) {
            Interval currentSequenceIndexes = region.getSequences();

            int draggedOffset = 0;
            // Fragments in the block move by offset; displaced fragments move by the block length
            // the other way. In the example, [2,4) becomes [4,6) and [4,5), [5,6) become [2,3),
            // [3,4).
            if(sourceRange.contains(currentSequenceIndexes)) {
                draggedOffset = offset;
            } else {
                if(offset > 0) { // dragging right
                    if(currentSequenceIndexes.getMin() > sourceRange.getMin() && currentSequenceIndexes.getMin() <= newRange.getMaxInclusive()) {
                        draggedOffset = -sourceRange.getLength();
                    }
                } else { // dragging left
                    if(currentSequenceIndexes.getMin() < sourceRange.getMin() && currentSequenceIndexes.getMaxInclusive() >= newRange.getMin()) {
                        draggedOffset = sourceRange.getLength();
                    }
                }
            }
            
            draggedRegions.add(new SelectedRegion(currentSequenceIndexes.offsetBy(draggedOffset), region.getResidues()));
        }

        setSelectionFromState(new SequenceViewerSelectionState(draggedRegions));
    }

    /**
     * Translates the selection based on remapped sequence indexes.
     * @param remappings The new index for each old sequence index.
     */
    public void remapSelection(int [] remappings) {
        // An empty selection is left alone.
        if(selectionState.isEmptyIn(viewer)) {
            return;
        }
        List<SelectedRegion> translatedRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : selectionState.getRegions()) {
            // Regions that isFixedRegion reports are kept as they are.
            if(SequenceViewerSelectionState.isFixedRegion(viewer, region)) {
                translatedRegions.add(region);
            } else {
                for(Integer sequenceIndex : region.getSequences()) {
                    // Each sequence is remapped on its own, and negative indices are kept. A
                    // neighbour with the same residues extends the previous region, so 0→5 and 1→6
                    // give [5,7).
                    int remapped = sequenceIndex >= 0 ? remappings[sequenceIndex] : sequenceIndex;
                    if(!translatedRegions.isEmpty()) {
                        SelectedRegion lastTranslation = translatedRegions.get(translatedRegions.size()-1);
                        if (lastTranslation.getResidues().equals(region.getResidues())) {
                            Interval lastRange = lastTranslation.getSequences();
                            Interval newRange = null;
                            if(remapped == lastRange.getMin()-1) {
                                newRange = new Interval(remapped, lastRange.getMaxExclusive());
                            } else if(remapped == lastRange.getMaxExclusive()) {
                                newRange = new Interval(lastRange.getMin(), remapped+1);
                            }
                            if(newRange != null) {
                                translatedRegions.set(translatedRegions.size()-1, new SelectedRegion(newRange, lastTranslation.getResidues()));
                                continue;
                            }
                        }
                    }
                    translatedRegions.add(new SelectedRegion(new Interval(remapped), region.getResidues()));
                }
            }
        }

        setSelectionFromState(new SequenceViewerSelectionState(translatedRegions));
    }

    /**
     *
     * @param sequence The index of the sequence.
     * @return True if the selection at the sequence specified has a residue range which covers the sequence's lead/end gaps.
     */
    public boolean isSequenceFullySelected(int sequence) {
        // Indices below -1 are never selected.
        if(sequence < -1) {
            return false;
        }
        List<Interval> residueRanges = selectionState.getRanges(sequence);
        if(residueRanges.isEmpty()) {
            return false;
        }

        // True when any one range covers the sequence.
        for (Interval range : residueRanges) {
            if (isIntervalCovered(sequence, range)) {
                return true;
            }
        }

        return false;
    }

    private boolean isIntervalCovered(int sequence, Interval range) {
        // A real sequence counts as covered from its leading-gap end to its trailing-gap start:
        // with ends 3 and 50, [0,60) covers it and [4,60) does not.
        if(sequence >= 0) {
            SequenceCharSequence seq = viewer.sequences.getSequence(sequence);
            if(range.getMin()<= seq.getLeadingGapsLength() && range.getMaxExclusive() >= seq.getTrailingGapsStartIndex()) {
                return true;
            }
        } else if(range.getMin() == 0 && range.getMaxExclusive() >= viewer.sequences.getLength(sequence)) {
            return true;
        }
        return false;
    }

    public boolean isAllSelectedCovered() {
        // False at the first selected sequence that is not fully covered.
        for(SelectedRegion region : selectionState.getAllRegions()) {
            Interval residueRange = region.getResidues();
            for(Integer sequence : region.getSequences()) {
                if(!isIntervalCovered(sequence, residueRange)) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getSelectedResidueCount() {
        // Counts fully covered sequences with no limit.
        return countSelectedResidues(Integer.MAX_VALUE);
    }
    public int countSelectedResidues(int stopAt) {
        int i=0;
        int jj=0;
        for(SelectedRegion region : selectionState.getAllRegions()) {
            Interval residueRange = region.getResidues();
            // Regions spanning exactly 0 to the maximum length count every sequence they hold,
            // without checks.
            if (residueRange.getMin() == 0 && residueRange.getMaxExclusive() == viewer.getMaxLength()) {
                i+=region.getSequences().getLength();
                if(i>=stopAt) {
                    return stopAt;
                }
            } else {
                for(Integer sequence : region.getSequences()) {
                    if(isIntervalCovered(sequence, residueRange)) {
                        i++;
                    }
                    // Stops once stopAt is reached and returns stopAt; warnIfSelectsEntireSequence
                    // passes 2.
                    if(i>=stopAt) {
                        return stopAt;
                    }
                    // After more than 10,001 per-sequence checks, -1 is returned.
                    if (jj++ > 10000) return -1;
                }
            }
        }
        return i;
    }

    /**
     * Tells you if the residue specified is selected, regardless of annotations.
     *
     * @param sequence The sequence index
     * @param residue The residue index
     * @return True if the residue specified is selected
     */
    public boolean isResidueSelected(int sequence, int residue) {
        // Also looks at circular copies up to three lengths either way, and at the paired offset.
        if(selectionState.containsSequence(sequence)) {
            if(selectionState.containsResidue(sequence, residue)) {
                return true;
            }
            if(viewer.isCircular(sequence)) { // wasteful
                int length = viewer.sequences.getLength(sequence);
                for(int i=-3; i<=3; i++) {
                    if(selectionState.containsResidue(sequence, residue+i*length)) {
                        return true;
                    }
                }
            }
            int aoffset = viewer.getPairedOffset();
            if (aoffset > 0 && selectionState.containsResidue(sequence, residue + aoffset)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells you if the residue range specified is selected, regardless of annotations.
     *
     * @param sequence The sequence index
     * @param startResidue The residue index
     * @param endResidue The residue index
     * @return True if the residue range specified is selected
     */
    public boolean isResidueRangeSelected(int sequence, int startResidue, int endResidue) {
        // Like isResidueSelected, but for a range and without the paired offset.
        if(selectionState.containsSequence(sequence)) {
            if(selectionState.containsResidues(sequence, startResidue, endResidue)) {
                return true;
            }
            if(viewer.isCircular(sequence)) { // wasteful
                int length = viewer.sequences.getLength(sequence);
                for(int i=-3; i<=3; i++) {
                    if(selectionState.containsResidues(sequence, startResidue+i*length, endResidue+i*length)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Get a flag indicating whether the given sequence is in any way included in the selection.
     *
     * @param sequence The index of the sequence to check.
     * @return A flag containing whether the given sequence is in any way included in the selection.
     */
    public boolean isSequenceSelected(int sequence) {
        // True when the sequence is in the selection at all, whatever its residues.
        return selectionState.containsSequence(sequence);
    }

    public int getHoverResidueIndex() {
        return hoverResidueIndex;
    }

    public int getHoverResidueEnd() {
        return hoverResidueEnd;
    }

    public int getHoverSequenceIndex() {
        return hoverSequenceIndex;
    }

    public int getHoverSequenceCheck() {
        return hoverSequenceCheck;
    }

    public SequenceAnnotationWrapper getHoveredAnnotationWrapper() {
        // Null when nothing is hovered.
        return hoveredAnnotation != null ? viewer.annotations.getWrapper(hoveredAnnotation) : null;
    }

    /**
     * Initializes the selection state.
     */
    public void resetSelection() {
        // Goes through setSelectionState, so annotation flags, repainting and listeners all
        // follow.
        setSelectionState(new SequenceViewerSelectionState(), false, false);
    }

    public void resetSelectionState() {
        // Replaces the state directly: annotation flags, repaint and listeners are skipped.
        selectionState = new SequenceViewerSelectionState();
    }

    /**
     * Listeners notified when the selection changes.
     */
    private final SimpleListenerManager selectionListeners = new SimpleListenerManager();
    public void addSelectionListener(SimpleListener listener) {
        // Listeners run last in fireSelectionChanged.
        selectionListeners.add(listener);
    }

    public void updateRegion(SelectedRegion oldRegion, int newSequenceIndex) {
        // Edits the live state and marks it as reported, so no listeners fire.
        selectionState.moveRegion(oldRegion, viewer.isCircularView(), viewer.getSequenceCount(), newSequenceIndex, viewer.residueCount);
        rememberSelection();
    }

    public void updateRegionRange(SelectedRegion region, int start, int end) {
        // Like updateRegion, but it resizes the residue range.
        selectionState.resizeRegion(region, viewer.getSequenceCount(), start, end);
        rememberSelection();
    }

    /**
     * Recalculates annotations included in this selection.
     */
    public void refreshSelection() {
        // Validates a copy to see whether validation would change anything; only then are the old
        // annotations unflagged, the live state validated, and the new ones flagged, with no
        // listeners.
        SequenceViewerSelectionState state = copySelectionState();
        state.validate(viewer);
        if(!state.equals(copySelectionState())) {
            setAnnotationsSelected(copySelectionState(), false);
            getSelectionState().validate(viewer);
            setAnnotationsSelected(copySelectionState(), true);
        }
    }

    /**
     * Replaces the selected annotations.
     *
     * @param annotations The annotations to select.
     */
    public void setSelectedAnnotations(List<AnnotationPosition> annotations) {
        // Annotation flags move from the old list to the new one on the live state, and listeners
        // do not fire.
        setAnnotationsSelected(getSelectionState(), false);
        getSelectionState().setSelectedAnnotations(annotations);
        setAnnotationsSelected(getSelectionState(), true);
    }

    /**
     * Tries to show the sequence of the region, if another sequence is currently shown.
     *
     * @param region The region of sequences to show.
     * @return A flag indicating whether the sequence could be changed.
     */
    public boolean showRegionSequence(SelectedRegion region) {
        boolean changed = true;
        int selectedSequence = viewer.getShownSequence();
        // Acts only when one sequence is shown (not -1). A one-sequence region chooses option
        // index + 1; a region of several chooses option 0.
        if (selectedSequence != -1) {
            Interval seqRange = region.getSequences();
            if (seqRange.getLength() == 1) {
                if (seqRange.getFrom() != selectedSequence) {
                    changed = viewer.options.sequenceChooser.select(seqRange.getMin()+1, true);
                }
            } else {
                changed = viewer.options.sequenceChooser.select(0, true);
            }
        }

        // A failure to switch is reported in a dialog as well as by the return value.
        if (!changed) {
            Dialogs.showMessageDialog("Could not change visible sequence", "Could Not Change Sequence", null, Dialogs.DialogIcon.INFORMATION);
        }
        return changed;
    }

    public void setSelectionLocked(boolean locked) {
        // Locks setSelectionState and handleMouseSelection; isSelectionBlocked does not consult
        // it.
        this.selectionLocked = locked;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSelectionBlocked() {
        // Blocked when either this filter or the viewer is read-only.
        return readOnly || viewer.isReadOnly();
    }
}
