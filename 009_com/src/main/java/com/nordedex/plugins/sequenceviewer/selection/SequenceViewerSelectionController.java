/*
 * Keeps and changes a sequence viewer's selection: residue ranges per row, selected and marked
 * annotations, the hovered position and annotation, highlight fade timing, and a draggable
 * selection rectangle. Mouse, keyboard and programmatic entry points build a new
 * SequenceViewerSelectionState and pass it to applySelection, or, for mouse drags, change
 * selectionState directly in updateSelectionFromPoints. applySelection normalizes the state, moves
 * each annotation wrapper's selected flag from the old state to the new one, records start and end
 * locations, may zoom, repaints, and notifies listeners only when the state differs from the last
 * snapshot. updateTooltip records hover fields that the status-bar text reads when repaintTask
 * runs. While frozen is set, applySelection and handleDrag do nothing.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.GraphLayer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerToolTips;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRow;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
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
 * One controller serves the viewer given to the constructor. selectionState is replaced with a new
 * object by applySelection, resetSelection and some shift-select paths, so a caller that keeps the
 * object returned by getSelectionState can end up holding a stale instance after a later selection
 * change.
 */
public final class SequenceViewerSelectionController {

    /**
     * Nearly every method reads residues, annotations, layout, zoom and painters through this
     * reference, so it must be non-null before any other call.
     */
    private SequenceViewerManager viewer;

    /**
     * The current selection state.
     */
    private SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState();

    /**
     * True if the selection should not change. Attempts to applySelection will be ignored.
     */
    private boolean frozen = false;

    /**
     * True if interactions with the sequence should be locked.
     */
    private boolean locked = false;

    /**
     * The position in the sequence where mouse was pressed (when selecting)
     */
    private SequenceViewerLocations.Location startLocation;

    /**
     * Returns true only when isGapRange reports the whole span of getSelectionInterval, from its
     * min to its inclusive max, as gaps for every selected row at index 0 or above. The first row
     * that fails makes the result false. The consensus row (-1) is skipped, and with no regions
     * the loops never run, so the result is true.
     */
    public boolean isSelectionWithinBounds() {
        Interval currentBounds = getSelectionInterval();

        for (SelectedRegion region : getSelectedRegions()) {
            for (int row : region.getSequences()) {
                if ((row >= 0) && !viewer.residues.isGapRange(row, currentBounds.getMin(), currentBounds.getMaxInclusive())) return false;
            }
        }
        return true;
    }

    /**
     * Whether there is any sort of selection at all.
     *
     * @return True if any residues are selected, false if there is no selection.
     */
    public boolean hasSelection() {
        // Counts every region from getAllRegions, including zero-width cursor regions, so a caret
        // with no residues still counts as a selection here.
        return !selectionState.getAllRegions().isEmpty();
    }

    /**
     * Returns a convenience Interval for the selection intended to be used in some contexts
     * where only one Interval is supported.
     *
     * @return An Interval representing the selection.
     */
    public Interval getSelectionInterval() {
        return selectionState.getSelectionInterval();
    }
    /**
     * Delegates to the state's sequence hull; invertSelection walks this same hull row by row.
     */
    public Interval getSelectionHull() {
        return selectionState.getSequenceHull();
    }
    /**
     * Depends only on the state's isContiguous; isSelectionAllowed and getNonEmptySelection branch
     * on the same test.
     */
    public boolean hasContiguousSelection() {
        return selectionState.isContiguous();
    }

    /**
     * Returns a List of {@link SelectedRegion}s comprising the current selection.
     *
     * @return A List of {@link SelectedRegion}s comprising the current selection.
     */
    public List<SelectedRegion> getSelectedRegions() {
        return selectionState.getRegions();
    }

    public SelectedRegion getPrimaryRegion() {
        return selectionState.getPrimaryRegion();
    }

    /**
     * Collects caret positions: regions that cover at least one row but zero residues. They are
     * read from getAllRegions, the same source hasSelection uses.
     */
    public List<SelectedRegion> getCursorRegions() {
        List<SelectedRegion> result = new ArrayList<>();
        for (SelectedRegion r : selectionState.getAllRegions()) {
            // Both tests are needed: a region with no rows is not a cursor, even when its residue
            // width is zero.
            if (r.getSequences().getLength() > 0 && r.getResidues().getLength() == 0) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Records whether dragging with the mouse to select a region on a circular sequence is going
     * forwards (true), backwards (false), or is not decided yet (null).
     */
    private Boolean dragDirection = null;

    /**
     * The position in the sequence where mouse press was last released
     */
    private SequenceViewerLocations.Location endLocation;

    /**
     * -2 marks "not over any sequence". buildMouseDescription returns an empty string for it, and
     * updateTooltip writes it whenever the pointer leaves the rows.
     */
    private int hoverSequence = -2;
    private int hoverTarget = -2;
    /**
     * Column fields use -1 for "no column". buildResidueDescription and buildMouseDescription
     * check for column >= 0 before they describe anything.
     */
    private int hoverColumn = -1;
    private int hoverEndColumn = -1;
    private AnnotationPosition hoverAnnotation = null;
    private int hoverIndex = -1;
    /**
     * Copied from the located position's flag in updateTooltip. toggleAnnotation reads it to
     * decide whether the highlight timer is cleared after a selection.
     */
    private boolean hoverFlag = false;

    /**
     * Checks the hovered row and the annotation's own sequence index, so a painter asking about
     * another row gets null even while some annotation is hovered.
     */
    public AnnotationPosition getHoverAnnotationAt(int seqIndex) {
        if (seqIndex == hoverSequence && hoverAnnotation != null && hoverAnnotation.getSequenceIndex() == seqIndex) {
            return hoverAnnotation;
        }
        return null;
    }

    public boolean isSelectedAnnotation(SequenceAnnotationWrapper wrapper) {
        return wrapper.isFor(selectionState.getSelectedAnnotation());
    }

    public boolean isHoverAnnotation(SequenceAnnotationWrapper sequenceAnnotationWrapper) {
        return sequenceAnnotationWrapper.isFor(hoverAnnotation);
    }

    public boolean hasHoverAnnotation() {
        return hoverAnnotation != null;
    }

    public boolean hasSelectedAnnotation() {
        return selectionState.getSelectedAnnotation() != null;
    }

    public AnnotationPosition getSelectedAnnotationAt(int seqIndex) {
        AnnotationPosition selectedAnnotation = selectionState.getSelectedAnnotation();
        if (selectedAnnotation != null && selectedAnnotation.getSequenceIndex() == seqIndex) {
            return selectedAnnotation;
        }
        return null;
    }

    /**
     * Returns false when either position is null or the selected annotation has no linked name.
     * Otherwise it asks the hovered annotation's wrapper whether it carries that same linked name.
     */
    public boolean isSameAnnotationName(AnnotationPosition selectedAnnotation, AnnotationPosition hoverAnnotation) {
        if (selectedAnnotation == null || hoverAnnotation == null) return false;
        String selectedName = viewer.annotationsManager.getWrapper(selectedAnnotation).getLinkedName();
        if (selectedName == null) return false;
        return viewer.annotationsManager.getWrapper(hoverAnnotation).hasLinkedName(selectedName);
    }

    /**
     * Starts with an empty selection state, no hover, and highlight timing at zero.
     */
    public SequenceViewerSelectionController(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * @param updateZoom updates zoom to match the new selection if possible.
     */
    public boolean applySelection(final SequenceViewerSelectionState newState, final boolean updateZoom, boolean canZoomToFit) {
        // A frozen controller returns false, the same value an actual change returns, so callers
        // cannot use the result to tell "frozen" apart from "changed".
        if(frozen) return false;
        // The comparison is taken before the field is replaced, because the returned value and the
        // later highlight restart both depend on it.
        final boolean sameSelection = selectionState.equals(newState);
        // Clears the selected flag on the old state's annotation wrappers first. Wrappers that are
        // not in the new state would otherwise stay drawn as selected.
        setAnnotationSelection(selectionState, false);
        // A new state object is built from newState and normalization runs on that new object, not
        // on the caller's newState.
        selectionState = new SequenceViewerSelectionState(newState);
        selectionState.normalize(viewer);

        Interval overallBounds = selectionState.getResidueBounds();
        Interval allSequenceBounds = selectionState.getSequenceBounds();

        // Rule: a selected annotation requires the normalized selection to cover exactly one row,
        // and that row must be the annotation's own sequence index. Any other combination throws,
        // with both the state and the wrapper in the message.
        if(selectionState.getSelectedAnnotation() != null &&
                (allSequenceBounds.getLength() != 1 || allSequenceBounds.getMin() != selectionState.getSelectedAnnotation().getSequenceIndex())) {
            throw new IllegalStateException(
                    "Somehow got into a state where annotation doesn't match selection. state=" + selectionState + " and anno=" + viewer.annotationsManager.getWrapper(selectionState.getSelectedAnnotation()));
        }

        // Marks the new state's annotations only after the rule check passes, so a thrown
        // exception leaves no wrapper flagged for the rejected state.
        setAnnotationSelection(selectionState, true);

        // Start and end locations come from the row bounds and residue bounds, min at the start
        // and inclusive max at the end, with -1 as the last argument. The zoom call below uses
        // them, and a later non-press drag in updateSelectionFromPoints reuses startLocation.
        startLocation = new SequenceViewerLocations.Location(allSequenceBounds.getMin(), overallBounds.getMin(), selectionState.getSelectedAnnotation(), -1);
        endLocation = new SequenceViewerLocations.Location(allSequenceBounds.getMaxInclusive(), overallBounds.getMaxInclusive(), selectionState.getSelectedAnnotation(), -1);
        refreshSelection();
        // Animated zoom runs only when the viewer is displayed and either wrapping is off or the
        // zoom level is already past the wrap-fit level. A viewer that is not displayed instead
        // gets its anchor reset to (0,0) when wrapping and its zoom set to 0.
        if(updateZoom && viewer.displayed && (!viewer.controls.layoutOptions.isWrapEnabled() || viewer.zoom.zoomLevel > viewer.viewportLayout.fitZoomLevel)) {
            viewer.zoom.zoomToWithAnimation(viewer.zoom.zoomLevel, new SequenceViewerZoom.LocationPair(startLocation, endLocation));
        }else if(updateZoom && !viewer.displayed){
            if(viewer.controls.layoutOptions.isWrapEnabled()){
                viewer.setAnchorLocation(new SequenceViewerLocations.Location(0,0));
            }
            viewer.setZoomLevel(0.0);
        }

        // Repaint happens before listeners are told, so listeners that read painter state see the
        // new selection drawn.
        viewer.repaintCanvasOnly();

        // notifySelectionChanged compares against its own snapshot, so applying an identical state
        // here does not fire listeners a second time.
        notifySelectionChanged();
        
        // Zoom-to-fit is allowed to zoom out only, and it runs after the notification, so
        // listeners see the selection before the view changes.
        if(canZoomToFit){
                viewer.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.OUT_ONLY);
        }

        // Restart the selection highlight animation only when the selection actually changed.
        if(!sameSelection && viewer.painterController.isHighlightEnabled()){
            // This timestamp drives computeFade. Setting it only when the state changed keeps
            // repeated identical selections from restarting the pulse.
            lastSelectionTime = SystemUtilities.milliTime();
        }
        return sameSelection;
    }

    /**
     * Zero means "no pending highlight". computeFade returns -1 for it, and clearSelectionTime
     * resets to it.
     */
    private long lastSelectionTime = 0;
    private int fadeHighlight = 0;
    private int fadeAnnotation = 0;
    private boolean fading = false;

    public void clearSelectionTime() {
        lastSelectionTime = 0;
    }

    public int getFadeHighlight() {
        return fadeHighlight;
    }

    public int getFadeAnnotation() {
        return fadeAnnotation;
    }

    /**
     * Recomputes both fade levels for a frame. A cancelled frame leaves both at 0 and fading
     * false. Otherwise negative levels from computeFade are stored as 0, and fading is true if
     * either level was 0 or more.
     */
    public void updateFade(boolean isCanceled) {
        fading = false;
        fadeHighlight = 0;
        fadeAnnotation = 0;
        if (isCanceled) {
            return;
        }

        // While a zoom is animating, keep recent highlights from starting to fade.
        if(viewer.zoom.isAnimating()){
            // During a zoom animation, any highlight started within the last 1000 ms has its start
            // time moved to now, so the pulse does not play out while the view is still moving.
            long curTime = SystemUtilities.milliTime();
            if(lastSelectionTime > 0 && lastSelectionTime > curTime - 1000){
                lastSelectionTime = curTime;
            }
            if(viewer.annotationsManager.highlight != null && viewer.annotationsManager.highlight.getTime() > 0 && viewer.annotationsManager.highlight.getTime() > curTime - 1000){
                viewer.annotationsManager.highlight.setTime(curTime);
            }
        }

        // The annotation highlight uses time 0, meaning no fade, when annotationsManager.highlight
        // is null.
        fadeHighlight = computeFade(lastSelectionTime);
        fadeAnnotation = computeFade(viewer.annotationsManager.highlight != null ? viewer.annotationsManager.highlight.getTime() : 0);
        if(fadeHighlight >= 0 || fadeAnnotation >= 0){
            fading = true;
        }
        if (fadeHighlight < 0) {
            fadeHighlight = 0;
        }
        if (fadeAnnotation < 0) {
            fadeAnnotation = 0;
        }
    }

    /**
     * Returns -1 for no fade: time is 0, the duration or strength option is 0 or less, or elapsed
     * time is negative or at least the duration. Otherwise the value ramps from 1 up to strength+1
     * at mid-duration and back down.
     */
    private int computeFade(long time){
        if (time == 0) {
            return -1;
        }
        long elapsed = SystemUtilities.milliTime() - time;

        int highlightTime = (Integer)viewer.controls.highlightOptions.highlightDuration.getValue();
        int highlightStrength = (Integer)viewer.controls.highlightOptions.highlightStrength.getValue();

        if(highlightTime <= 0 || highlightStrength <= 0){
            return -1;
        }

        if(elapsed < 0 || elapsed >= highlightTime){
            return -1;
        }

        // Worked example: duration 1000, strength 10, elapsed 250 gives half 500 and time2 250, so
        // 1 + (int)(0.5*10) = 6. Elapsed 750 mirrors to time2 250, also 6. Elapsed 500 gives the
        // peak, 11.
        int half = highlightTime / 2;
        int time2 = (int)elapsed;
        if(time2 > half){
            time2 = highlightTime - time2;
        }

        return 1 + (int)(time2 / (double)half * highlightStrength);
    }

    public boolean isFading(){
        return fading;
    }

    /**
     * Sets the flag on the wrapper for each selected annotation in the given state.
     * applySelection, normalizeSelection and setSelectedAnnotations all call this with false on
     * the old state and true on the new state around each change.
     */
    private void setAnnotationSelection(SequenceViewerSelectionState selection, boolean isSelected) {
        for(AnnotationPosition anno : selection.getSelectedAnnotations()){
            viewer.annotationsManager.getWrapper(anno).setSelected(isSelected);
        }
    }

    /**
     * Applies the state without zooming or zoom-to-fit. The result is true when the new state
     * equalled the current one.
     */
    public boolean applySelectionState(SequenceViewerSelectionState selectionState1){
        return applySelection(selectionState1, false, false);
    }

    public boolean selectRegions(SelectedRegion... selection){
        return applySelectionState(new SequenceViewerSelectionState(selection));
    }

    public boolean selectRegionList(List<SelectedRegion> selection){
        return applySelectionState(new SequenceViewerSelectionState(selection));
    }

    /**
     * The state last announced to listeners. saveSelectionSnapshot overwrites it without firing,
     * so the next notifySelectionChanged for that same state is treated as "no change".
     */
    private SequenceViewerSelectionState previousSelection = null;
    private void saveSelectionSnapshot(){
        previousSelection = new SequenceViewerSelectionState(selectionState);
    }

    /**
     * Order matters: the snapshot is stored first, then the viewer's state-changed hook, the
     * editing update, and finally the registered listeners.
     */
    private void notifySelectionChanged(){

        SequenceViewerSelectionState curSelection = copyOfSelection();
        if(curSelection.equals(previousSelection)){
            // No change to notify
            return;
        }
        previousSelection = new SequenceViewerSelectionState(curSelection);

        viewer.notifyStateChanged();
        viewer.editing.update();

        listeners.fire();
    }


    public void selectAll() {
        // Covers rows from the first sequence index up to getSequenceCount (exclusive) and columns
        // 0 to maxSequenceLength. zoom-to-fit is allowed, so the view can zoom out to show it all.
        SelectedRegion sr = new SelectedRegion(viewer.getFirstSequenceIndex(), viewer.getSequenceCount(), 0, viewer.maxSequenceLength);
        applySelection(new SequenceViewerSelectionState(sr), false, true);
    }

    /**
     * Builds, for each row in the hull, the complement of that row's selected intervals within the
     * row's extent. The original direction is kept when every interval on the row points left.
     */
    public void invertSelection() {
        Logs.info("SequenceViewer: invertSelection");

        List<SelectedRegion> resultSelectedRegions = new ArrayList<SelectedRegion>();

        SequenceViewerSelectionState selection = copyOfSelection();

        // Rows in the hull with no selected interval are skipped, so inverting never adds rows
        // that had nothing selected.
        for(Integer seqIndex : selection.getSequenceHull()){
            IntervalSet selectedResidues = selection.getIntervals(seqIndex);
            if(selectedResidues.isEmpty()){
                continue;
            }
            boolean isReversed = true;
            for (Interval residues : selectedResidues) {
                if(!residues.isDirectedLeft()){
                    isReversed = false;
                }
            }

            // Overlapping intervals are merged and then sorted by min, so each consecutive pair
            // bounds exactly one unselected gap.
            List<Interval> ordered = new ArrayList<Interval>(Interval.merge(selectedResidues));
            ordered.sort(Comparator.comparingInt(Interval::getMin));

            Interval allInterval = new Interval(seqIndex);
            final int sequenceLength = viewer.residues.getLength(seqIndex);
            final boolean transformed = viewer.isSequenceTransformed(seqIndex);

            // Circular rows close the loop with a copy of the first interval shifted by one
            // length. Example: length 10, selected [3,5) gives the list [3,5),[13,15) and the
            // inverse [5,13), which wraps through the origin.
            if(transformed){
                // Wrap around: append the first interval shifted by one sequence length.
                ordered.add(ordered.get(0).offsetBy(sequenceLength));
            }else{
                // Linear rows use the row's start and end as zero-width sentinels. Example: start
                // 0, end 10, selected [3,5) gives the list [0,0),[3,5),[10,10) and the inverses
                // [0,3) and [5,10).
                int min = viewer.residues.getStart(seqIndex);
                int max = viewer.residues.getEnd(seqIndex);

                if(ordered.get(0).getMin() > min){
                    ordered.add(0, new Interval(min, min));
                }
                if(ordered.get(ordered.size()-1).getMaxExclusive() < max){
                    ordered.add(new Interval(max, max));
                }
            }

            for(int i = 0; i < ordered.size()-1; i++){
                Interval i1 = ordered.get(i);
                Interval i2 = ordered.get(i+1);
                Interval inverse = new Interval(i1.getMaxExclusive(), i2.getMin());
                // A gap that starts at or past the sequence length is moved back one length, so
                // circular results stay within the first copy.
                if(inverse.getMin() >= sequenceLength){
                    inverse = inverse.offsetBy(-sequenceLength);
                }
                if(isReversed){
                    inverse = inverse.reverse();
                }
                resultSelectedRegions.add(new SelectedRegion(allInterval, inverse));
            }

        }

        // Above 10,000 regions the user must confirm. Cancelling leaves the selection unchanged.
        // Continuing reports an event and logs the warning text.
        if(resultSelectedRegions.size() > 10000){
            String message = String.format("Warning: Inverting the selection is going to create %,d regions. This could cause " + Geneious.getName() + " to perform poorly or hang. Are you sure you want to continue?", resultSelectedRegions.size());
            if(!Dialogs.showContinueCancelDialog(message, "Lots of regions", null, Dialogs.DialogIcon.WARNING)){
                return;
            }
            TalkbackReporter.reportEvent("Selecting large inverted region");
            Logs.warning("Continuing despite warning: " + message);
        }
        applySelection(new SequenceViewerSelectionState(resultSelectedRegions), false, false);
    }

    /**
     * Runs the copy under the viewer's progress runner with title "Copying". buildSelectedText
     * returns null when cancelled or out of memory.
     */
    public String getSelectedText(final boolean showNames, final boolean showResidues){
        return viewer.progressRunner.run("Copying", true, false, listener -> buildSelectedText(showNames, showResidues, listener));
    }

    /**
     * Works in three weighted subtasks (1, 1, 4). The first pass finds the longest name and
     * whether the consensus row (-1) is selected. The second builds the consensus if residues are
     * wanted. The third writes one line per row.
     */
    private String buildSelectedText(boolean showNames, boolean showResidues, ProgressListener listener) {
        try {
            StringBuilderThanHandlesOutOfMemory sb = new StringBuilderThanHandlesOutOfMemory();
            int longestNameLength = 0;
            Iterable<Integer> indices = selectionState.getSequenceIndices();
            boolean foundConsensus = false;
            int count = 0;
            int size = selectionState.getSequenceCount();
            CompositeProgressListener composite = new CompositeProgressListener(listener, new double[]{1, 1, 4});
            for (int index : indices) {
                if(index == -1){
                    foundConsensus = true;
                }
                // Progress is reported every 100 rows. A true result from setProgress means
                // cancelled, and the method then returns null.
                if (count < size && count % 100 == 0 && composite.setProgress(count, size)) {
                    return null;
                }
                count++;
                // Only rows from the first sequence index to getSequenceCount-1 get a name length
                // or an output line; other selected indices are ignored.
                if (index >= viewer.getFirstSequenceIndex() && index <= viewer.getSequenceCount() - 1) {
                    longestNameLength = Math.max(longestNameLength, viewer.sequenceNames.getName(index).length());
                }
            }

            composite.beginNextSubtask();

            boolean firstIteration = true;
            int count2 = 0;

            final boolean highlightEnabled = ((Boolean)viewer.controls.differenceOptions.highlightEnabled.getValue()).booleanValue();
            final boolean isHighlightingDifferences = highlightEnabled && ((Boolean)viewer.controls.differenceOptions.showDifferencesAsDots.getValue()).booleanValue();

            // The consensus is built only when the consensus row is selected and residues are
            // wanted; building can itself be cancelled.
            if(foundConsensus && showResidues){
                // Need to build consensus if it doesn't already exist.
                viewer.consensusBuilder.build(composite);
                if(composite.isCanceled()){
                    return null;
                }
            }
            composite.beginNextSubtask();

            for (int index : indices) {
                if (count2 < size && count2 % 100 == 0 && composite.setProgress(count2, size)) {
                    return null;
                }
                count2++;
                if (index >= viewer.getFirstSequenceIndex() && index <= viewer.getSequenceCount() - 1) {
                    // Rows are joined with the platform line separator, with none before the first
                    // row or after the last.
                    if(!firstIteration){
                        sb.append(System.lineSeparator());
                    }
                    firstIteration = false;

                    if (showNames) {
                        String sequenceName = viewer.sequenceNames.getName(index);
                        sb.append(sequenceName);
                        if (showResidues) {
                            sb.append(": ");

                            // Names are padded to the longest name so residues line up. Example:
                            // names "a" and "abc" produce "a:   ACGT" and "abc: ACGT".
                            int padding = sequenceName.length();
                            for (int i = 0; i < longestNameLength - padding; i++) {
                                sb.append(" ");
                            }
                        }
                    }

                    if (showResidues) {

                        CharSequence residues = viewer.residues.getSequence(index);
                        // Circular rows are repeated four times, so an interval that runs past the
                        // sequence end can be sliced directly from the repeated text.
                        if(viewer.isSequenceTransformed(index)){
                            residues = CharSequenceUtilities.repeatedCharSequence(residues, 4);
                        }

                        IntervalSet intervals = selectionState.getIntervals(index);
                        for (Interval bounds : intervals) {

                            // An interval lying wholly before the row's start is shifted forward
                            // by the display length, unless that would push its end past
                            // maxSequenceLength.
                            if(index >= 0 && viewer.getDisplayLength() > 0 && bounds.getMaxExclusive() < viewer.residues.getStart(index) && (bounds.getMaxExclusive() + viewer.getDisplayLength()) <= viewer.maxSequenceLength){
                                bounds = bounds.offsetBy(viewer.getDisplayLength());
                            }

                            int start = bounds.getMin();
                            int end = bounds.getMaxExclusive();
                            // Start and end are clamped to the text length, and then end is capped
                            // at start plus one sequence length. Example: length 10 repeated to 40
                            // with bounds [8,25) slices [8,18).
                            if (start > residues.length()) {
                                start = residues.length();
                            }
                            if (end > residues.length()) {
                                end = residues.length();
                            }

                            int sequenceEnd = start + viewer.residues.getLength(index);
                            if (end > sequenceEnd) {
                                end = sequenceEnd;
                            }
                            CharSequence selectedResidues = residues.subSequence(start, end);

                            // In difference-dot mode, each non-gap residue for which
                            // countDifferences returns more than zero is written as '.'. Other
                            // characters, including '-', are written in upper case.
                            if (isHighlightingDifferences) {

                                int position = start;
                                for (int i = start; i < end; i++) {
                                    char c = selectedResidues.charAt(i - start);
                                    char upperCase = Character.toUpperCase(c);
                                    if (upperCase != '-') {
                                        int differences = viewer.painterController.differenceCounter.countDifferences(index, position, false, null, upperCase);
                                        if (differences > 0) {
                                            upperCase = '.';
                                        }
                                    }
                                    sb.appendChar(upperCase);
                                    position++;
                                }
                            } else {
                                sb.append((CharSequence) CharSequenceUtilities.asUpperCase(selectedResidues));
                            }
                        }
                    }
                }
            }
            return sb.toString();
        } catch (StringBuilderThanHandlesOutOfMemory.StringBuilderOutOfMemory e) {
            // The out-of-memory error from the builder is shown as an information dialog, and null
            // is returned instead of partial text.
            ErrorUtilities.showError("Not enough free memory to get selected text", e,
                    "Not enough free memory", null, Dialogs.DialogIcon.INFORMATION, false);
            return null;
        }
    }

    /**
     * Returns false if the selection includes the consensus and gaps at the start may not be selected,
     * otherwise whether the selection is contiguous.
     */
    public boolean isSelectionAllowed(boolean selectGapsAtStart) {
        // The consensus row blocks the selection only when gaps at the start may not be selected;
        // otherwise contiguity alone decides.
        if (!selectGapsAtStart && selectionState.containsSequence(-1)) {
            return false;
        }

        return selectionState.isContiguous();
    }

    /**
     * Updates actions and graphs right away, but leaves the annotation refresh and status text to
     * repaintTask, which is scheduled on the viewer's event-thread runner.
     */
    private void refreshSelection(){

        viewer.actionsManager.update();
        viewer.graphs.refresh();

        scheduleRepaint();
    }

    /**
     * A single shared instance, so isRepaintScheduled can check for it and repeated schedule calls
     * refer to the same task.
     */
    private Runnable repaintTask = new Runnable() {
        @Override
        public void run() {
            viewer.annotationsManager.refresh();

            String newStatus = buildStatusMessage();
            viewer.statusBar.setText(newStatus);
        }
    };

    public void scheduleRepaint(){
        viewer.edtRunner.schedule(repaintTask, 0, true);
    }

    public boolean isRepaintScheduled(){
        return viewer.edtRunner.isScheduled(repaintTask);
    }

    /**
     * Passed as the callback to getOriginalPosition and findMatches. When one of those later
     * reports a change, the status text is rebuilt.
     */
    private SimpleListener repaintListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            scheduleRepaint();
        }
    };

    private String selectionNote = null;

    /**
     * Reschedules only when the note changes. The note is added to the status text in parentheses
     * after the selection description.
     */
    public void setSelectionNote(String newNote){
        if(!GeneralUtilities.safeEquals(selectionNote, newNote)){
            selectionNote = newNote;
            scheduleRepaint();
        }
    }

    /**
     * Only in single-sequence view, and only past the maximum length, is the position reduced
     * modulo that length. Example: maximum 100, position 150 becomes 50, while 100 stays 100.
     */
    private int wrapPosition(int position){
        if(viewer.getMaxSequenceLength() > 0 && position > viewer.getMaxSequenceLength() && viewer.isSingleSequenceView()){
            position = position % viewer.getMaxSequenceLength();
        }
        return position;
    }

    private String buildResidueDescription() {
        int column = getHoverColumn();
        int sequence = getHoverSequence();
        // Describes only a real residue under the mouse: the column must lie within the hovered
        // row, and the row must be the first sequence index or later.
        if(viewer.scrollHelper.isMouseOver() && sequence >= viewer.getFirstSequenceIndex() && column >= 0 && column < viewer.residues.getLength(sequence)){
            String hoverDescription = "";
            // An unbuilt consensus row has no residues to describe, so the result is empty.
            if (sequence == -1 && !viewer.consensusBuilder.isBuilt()) {
                return hoverDescription;
            }
            char ch = viewer.residues.getResidue(sequence, column);

            // Quality is the larger of the value at the column and at column plus display length,
            // when that second column is positive and inside the graph.
            NucleotideGraph nucleotideGraph = viewer.nucleotideGraphs.getGraph(sequence);
            int quality = -1;
            if (nucleotideGraph != null && nucleotideGraph.hasSequenceQualities()) {
                quality = nucleotideGraph.getSequenceQuality(column);
                int alterativeColumn = viewer.getDisplayLength() > 0 ? column + viewer.getDisplayLength()  : -1;
                if(alterativeColumn > 0 && alterativeColumn < nucleotideGraph.getSequenceLength()){
                    quality = Math.max(quality, nucleotideGraph.getSequenceQuality(alterativeColumn));
                }
            }
            // Density is the distance between the nearest peak positions found stepping forward
            // and backward from the column, halved for non-gap residues. Example: peaks at 120 and
            // 100 give 10 for a base and 20 for a gap.
            boolean showDensity = shouldShowDensity();
            int lastPosition = showDensity ? findChromatogramPosition(nucleotideGraph, column, 1) : -1;
            int nextPosition = showDensity ? findChromatogramPosition(nucleotideGraph, column, -1) : -1;
            int height = showDensity ? getPeakHeight(nucleotideGraph, column) : -1;
            int density = -1;

            if(lastPosition >= 0 && nextPosition >= 0){
                density = lastPosition - nextPosition;
                if (ch != '-') {
                    density /= 2;
                }
            }

            hoverDescription = describeResidue(ch, viewer.isNucleotide(), quality, density, height);

            // Translation details are added only for nucleotide rows that already produced a
            // description.
            if (hoverDescription.length() > 0 && viewer.isNucleotide()) {
                hoverDescription += describeTranslatedResidue();
            }
            // With the easter-egg option on, the simple class names of the displayed sequence and
            // of the original sequence are added.
            if (viewer.easterEggs.isEnabled() && sequence >= 0) {
                hoverDescription += " Class: "+ getSimpleClassName(((Object) viewer.residues.getSequence(sequence)).getClass()) + "/" + getSimpleClassName(((Object) viewer.getOriginalSequence(sequence)).getClass());
            }
            return hoverDescription;
        }
        return "";
    }

    /**
     * Read once when the controller is built, so a later change to this preference does not affect
     * an existing controller.
     */
    private final boolean showChromatogramDensity = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.showChromatogramDensity", false);

    private boolean shouldShowDensity() {
        return showChromatogramDensity || viewer.easterEggs.isEnabled();
    }

    /**
     * Walks outward from the column in the given direction, skipping residues whose chromatogram
     * position is negative. Returns -1 when the graph is null, has no positions, or the walk
     * leaves the sequence.
     */
    private int findChromatogramPosition(NucleotideGraph graph, int column, int direction) {
        int pos = column + direction;
        while (graph != null && graph.hasChromatogramPositionsForResidues() && pos >= 0 && pos < graph.getSequenceLength()) {
            int lastPos = graph.getChromatogramPositionForResidue(pos);
            if (lastPos >= 0) {
                return lastPos;
            }
            pos += direction;
        }
        return -1;
    }

    /**
     * Only when easter eggs are on: takes the highest value across the four channels over a window
     * running from the midpoint with the previous peak to the midpoint with the next. Example:
     * peaks at 100, 110 and 124 give the window [105,117].
     */
    private int getPeakHeight(NucleotideGraph graph, int column) {
        if (graph != null && graph.hasChromatogramPositionsForResidues() && viewer.easterEggs.isEnabled()) {
            int position = graph.getChromatogramPositionForResidue(column);
            if(position < 0){
                return -1;
            }
            int start = 0;
            int end = graph.getChromatogramLength() - 1;

            int lastPosition = findChromatogramPosition(graph, column, 1);
            int nextPosition = findChromatogramPosition(graph, column, -1);

            if(nextPosition >= 0){
                start = (nextPosition + position)/2;
            }
            if(lastPosition >= 0){
                end = (lastPosition + position)/2;
            }
            int max = 0;
            for(int i = 0; i < 4; i++){
                if(graph.hasChromatogramValues(i)){
                    for(int p = start; p <= end; p++){
                        max = Math.max(max, graph.getChromatogramValue(i, p));
                    }
                }
            }
            return max;
        }
        return -1;
    }

    private static String getSimpleClassName(Class cls) {
        String className = cls.getName();
        // Only the last '.' is cut, so nested classes keep their '$' form.
        int finalDot = className.lastIndexOf('.');
        if (finalDot > 0) {
            className = className.substring(finalDot + 1);
        }
        return className;
    }

    /**
     * Returns "" when the alphabet has no state for the character. Otherwise returns " (...)"
     * holding the gap, unknown, ambiguous or single description, followed by any quality, density
     * and height that are 0 or more.
     */
    private String describeResidue(char ch, boolean isNucleotide, int quality, int density, int height) {
        int size;
        State state;
        if (isNucleotide) {
            state = Nucleotides.getState(ch);
            size = Nucleotides.getCanonicalStateCount();
        }
        else {
            state = AminoAcids.getState(ch);
            size = AminoAcids.getCanonicalStateCount();
        }

        if (state != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(" (");
            Set<State> canonicalStates = state.getCanonicalStates();
            // A gap reads "-/Gap". A code whose canonical set is as large as the alphabet's
            // canonical count reads "= Unknown".
            if (ch == '-') {
                sb.append(ch).append("/").append("Gap");
            }
            else if (canonicalStates.size() == size) {
                sb.append(ch).append(" = Unknown");
            }
            else if (canonicalStates.size() > 1 && canonicalStates.size() < size) {
                // An ambiguous code lists each canonical state, joined by " or ", each described
                // through describeState.
                sb.append(ch);
                sb.append(" = ");

                int count = 0;
                for (State canonicalState : canonicalStates) {
                    if (count++ > 0) {
                        sb.append(" or ");
                    }

                    sb.append(describeState(canonicalState.getCode().charAt(0), canonicalState));
                }
            }
            else {
                // unambiguous code
                sb.append(describeState(ch, state));
            }

            // Quality is never shown for gaps, even when a value was found.
            if(quality >= 0 && ch != '-'){
                sb.append(" - quality ").append(quality);
            }
            if(density >= 0){
                sb.append(" - chromatogram density ").append(density);
            }
            if(height >= 0){
                sb.append(" - chromatogram height ").append(height);
            }
            sb.append(")");
            return sb.toString();
        }
        else {
            return "";
        }
    }

    private static String describeState(char ch, State state) {
        String separator = "/";
        // Amino acids give code/three-letter name/full name; '*' gives the stop-codon label.
        if (state instanceof AminoAcidState) {
            if (ch == '*') {
                return "*" + separator + "Stop codon";
            }
            else {
                AminoAcidState aminoAcidState = (AminoAcidState) state;
                return aminoAcidState.getCode() + separator + aminoAcidState.getThreeLetterName() + separator
                        + aminoAcidState.getFullName();
            }
        }
        else if (ch == 'U') {
            // 'U' is answered directly with "U" instead of the state's code.
            return "U";
        }
        return state.getCode();
    }

    /**
     * Builds "Mouse over base N (...)" followed by mapping details, the row name, any mate-pair
     * text and any hovered graph value. The "Mouse" prefix is added only when something was
     * collected.
     */
    private String buildMouseDescription() {
        if(!viewer.scrollHelper.isMouseOver()){
            return "";
        }
        String mouseDescription = "";

        int hoverSequence = getHoverSequence();
        if(hoverSequence == -2){
            return "";
        }

        // Column numbers are shown 1-based. Alignments say "column"; other viewers say "residue"
        // or "base" depending on the alphabet.
        if (getHoverColumn() >= 0) {
            String residue = viewer.isAminoAcid() ? "residue" : "base";

            if (viewer.isAlignment()) {
                residue = "column";
            }
            mouseDescription += " over " + residue + " " + StringUtilities.commaFormat(getHoverColumn() + 1) + buildResidueDescription();
        }

        mouseDescription += buildLocationSuffix(hoverSequence);

        // The row name and mate-pair text appear only when the viewer holds more than one
        // sequence.
        if (viewer.getSequenceCount() > 1) {
            mouseDescription += " in " + viewer.sequenceNames.getName(hoverSequence);

            // Mate details are added only when the mate-pair consistency check answers False, not
            // when it answers maybe.
            if (hoverSequence >= 0 && viewer.residues.isMatePairConsistent(hoverSequence, getHoverColumn(), (SimpleListener) null) == MaybeBoolean.False) {
                mouseDescription += describeMatePair(hoverSequence);
            }
        }

        GraphLayer layer = viewer.scrollHelper.getHoverGraph();
        if(layer != null && getHoverColumn() >= 0 && layer.getValues().hasValues() && layer.isVisible()){
            // A graph tied to one row is limited to that row's length, otherwise to
            // maxSequenceLength. A positive display length overrides both limits.
            int maxColumns = (layer.getSequenceIndex() >= 0 ? viewer.residues.getLength(layer.getSequenceIndex()) : viewer.maxSequenceLength);
            if(viewer.getDisplayLength() > 0){
                maxColumns = viewer.getDisplayLength();
            }
            if(getHoverColumn() < maxColumns){
                Double value = layer.getValues().getValue(getHoverColumn());
                if(value != null){
                    // Values print with two decimals, and a trailing ".00" is dropped. Example:
                    // 3.00 shows as 3, while 2.50 stays 2.50.
                    String valueStr = String.format("%1.2f", value);
                    if (valueStr.endsWith(".00")) {
                        valueStr = valueStr.substring(0, valueStr.length() - 3);
                    }
                    mouseDescription += ". " + layer.getName() + "=" + valueStr;
                }
            }
        }

        if (mouseDescription.length() > 0) {
            mouseDescription = "Mouse" + mouseDescription;
        }
        return mouseDescription;
    }

    /**
     * Joins the mapping quality and mapped-location count inside one pair of parentheses. Example:
     * " (Mapping Quality=30, #Mapped Locations=2)". Returns "" when both are empty.
     */
    private String buildLocationSuffix(int hoverSequence) {
        String suffix = "";
        String mappedLocationString = describeMappedLocations(hoverSequence);
        String mappingQualityString = describeMappingQuality(hoverSequence);

        if (!mappedLocationString.isEmpty() || !mappingQualityString.isEmpty()) {
            suffix = " (";
            if (!mappingQualityString.isEmpty()) {
                suffix += mappingQualityString;
            }
            if (!mappedLocationString.isEmpty()) {
                if (!mappingQualityString.isEmpty()) {
                    suffix += ", ";
                }
                suffix += mappedLocationString;
            }
            suffix += ")";
        }
        return suffix;
    }

    private String describeMappedLocations(int hoverSequence) {
        int numberOfMappings = viewer.colorHelper.getMappedLocationCount(hoverSequence);
        // Any count other than one is reported, zero included.
        if (numberOfMappings != 1) {
            return "#Mapped Locations=" + numberOfMappings;
        } else {
            return "";
        }
    }

    private String describeMappingQuality(int hoverSequence) {
        // -1 from the color helper means no quality is known, and nothing is shown.
        int quality = viewer.colorHelper.getMappingQuality(hoverSequence);
        if (quality != -1) {
            return "Mapping Quality="+quality;
        } else {
            return "";
        }
    }

    /**
     * Returns a suffix describing the mate pair of the given sequence, or the empty string if none exists.
     *
     * @param hoverSequence index of the hovered sequence
     * @return suffix describing the mate pair, or empty string
     */
    private String describeMatePair(int hoverSequence) {
        // Alignments report the actual and expected distance when the reads are correctly
        // oriented, or an orientation warning when they are not. Other viewers report only the
        // expected distance. Without a mate the result is "".
        String matePair = "";
        int matePairIndex = -1;
        if (hoverSequence >= 0) {
            matePairIndex = viewer.pairedReads.getMateIndex(hoverSequence);
        }
        if(matePairIndex >= 0) {
            if (viewer.isAlignment()) {
                if (viewer.sizeHelper.isCorrectlyOriented(hoverSequence)) {
                    matePair += " at distance " + viewer.sizeHelper.getDistance(hoverSequence) + " (expected " + viewer.sizeHelper.getExpectedDistance(hoverSequence) + ")";
                }
                else {
                    matePair += " but sequences are not correctly orientated";
                }
            }
            else {
                matePair += " (expected distance " + viewer.sizeHelper.getExpectedDistance(hoverSequence) + ")";
            }
            matePair += " paired with " + viewer.sequenceNames.getName(matePairIndex);
        }
        return matePair;
    }

    private String buildStatusMessage() {
        String message = describeSelectedRange();
        String annotationInfo = describeSelectedAnnotation();

        // Joins the annotation with "in" for a contiguous selection and "for" otherwise, then ". "
        // before any mouse text.
        if (annotationInfo.length() > 0) {
            if(viewer.selectionManager.hasContiguousSelection()){
                message += " in " + annotationInfo;
            }else{
                message += " for " + annotationInfo;
            }
        }
        if (message.length() > 0) {
            message += ". ";
        }
        message += buildMouseDescription();
        return message;
    }

    private String describeSelectedRange() {
        String residueLabel = viewer.isAminoAcid() ? "residue" : "base";
        String residuesLabel = viewer.isAminoAcid() ? "residues" : "bases";
        String columnLabel = residueLabel;
        String columnsLabel = residuesLabel;
        if (viewer.isAlignment()) {
            columnLabel = "column";
            columnsLabel = "columns";
        }

        String selectionInfo = "";
        List<SelectedRegion> regions = selectionState.getRegions();

        // With no regions there is no range text, so the status shows only annotation and mouse
        // parts.
        if(regions.isEmpty()){
            return "";
        }

        // isOneOnly means a single region on a single row. Only then is index a real row, and only
        // then are original positions looked up; otherwise index holds Integer.MIN_VALUE.
        Interval bounds = getSelectionInterval();
        final boolean isOneOnly = regions.size() == 1 && regions.get(0).getSequences().getLength() == 1;
        final int index = isOneOnly ? regions.get(0).getSequences().getMin() : Integer.MIN_VALUE;

        int count = selectionState.getSequenceCount();


        String multipleSequencesStr = "";
        if (count > 1) {
            multipleSequencesStr = String.format(" in %,d sequences", count);
        }

        // Original positions appear in alignments, or in a single-row selection on a row whose
        // annotations have original positions. Ungapped counts are added only in alignments.
        boolean popupOriginalPositions = isOneOnly && (viewer.isAlignment() || viewer.annotationsManager
                .hasOriginalPositions(index));
        boolean introduceOriginalPositions = isOneOnly && viewer.isAlignment();
        Interval displayedBounds = bounds;
        Interval originalBounds = bounds;
        if(introduceOriginalPositions){
            if(viewer.getDisplayLength() > 0){
                // Re-map into first section unless cursor is in circular overhang.
                while (bounds.getMin() < viewer.residues.getStart(index)) {
                    // With a display length, bounds that start before the row's start are shifted
                    // forward by that length, clipped to the maximum, until they reach the row.
                    // displayedBounds keeps the unshifted value for the numbers shown.
                    bounds = bounds.offsetBy(viewer.getDisplayLength()).clipToRange(0, viewer.getMaxSequenceLength());
                }
            }
            // Integer.MIN_VALUE means the end column is not on the real sequence, so no original
            // or ungapped text is produced.
            int maxOriginal = viewer.residues.getOriginalPosition(index, bounds.getMaxInclusive(), repaintListener);
            if (maxOriginal == Integer.MIN_VALUE) {
                // not on actual sequence (in the gap before or after)...
                introduceOriginalPositions = false;
                popupOriginalPositions = false;
            } else {
                int minOriginal = viewer.residues.getOriginalPosition(index, bounds.getMin(), repaintListener);
                // The start may be off the sequence only when bounds are inverted. Any other
                // off-sequence start is covered by the assertion that follows.
                if (minOriginal == Integer.MIN_VALUE && bounds.getMin() > bounds.getMaxInclusive()) {
                    introduceOriginalPositions = false;
                    popupOriginalPositions = false;
                } else {
                    assert minOriginal != Integer.MIN_VALUE;
                    // Original bounds are half-open, end plus one, and reversed again when the
                    // selection points left.
                    originalBounds = new Interval(minOriginal, maxOriginal + 1);
                    if(bounds.isDirectedLeft()){
                        originalBounds = originalBounds.reverse();
                    }
                }
            }
        }

        String popupOriginal = "";

        if (popupOriginalPositions) {
            // findMatches maps the residue and its original position to a number that is shown
            // 1-based as "(original base N)".
            int match = viewer.findMatches(index, bounds.getMin(), originalBounds.getMin(), repaintListener) + 1;
            String matchString = StringUtilities.commaFormat(match);

            popupOriginal = " (original " + residueLabel  + " " + matchString + ")";

        }

        String notePostfix = "";
        if(selectionNote != null){
            notePostfix = " (" + selectionNote +")";
        }

        // Three forms: zero width reads "Cursor before", one residue reads "Selected base N", and
        // a range reads "Selected K bases from A to B".
        if (displayedBounds.getLength() == 0) {
            selectionInfo += "Cursor before " + columnLabel + " " + StringUtilities.commaFormat(wrapPosition(displayedBounds.getMin()) + 1) + multipleSequencesStr
                    + popupOriginal + notePostfix;
        } else if (bounds.getLength() == 1) {

            // A single selected gap in an alignment is described as the ungapped residue it sits
            // before.
            if(introduceOriginalPositions && viewer.residues.getCharSequence(index, true).charAt(bounds.getMin()) == '-'){
                int match = viewer.findMatches(index, bounds.getMin(), originalBounds.getMin(), repaintListener) + 1;
                String matchString = StringUtilities.commaFormat(match);

                popupOriginal = " (before ungapped " + residueLabel  + " " + matchString + ")";

            }
            selectionInfo += "Selected " + columnLabel + " " + StringUtilities.commaFormat(wrapPosition(displayedBounds.getMin()) + 1) + multipleSequencesStr + popupOriginal
                    + notePostfix;
        } else {
            String desc = "";
            if(popupOriginalPositions){
                if(introduceOriginalPositions){
                    int seqLength = viewer.residues.getLength(index);
                    int originalStart = viewer.residues.getOriginalPosition(index, bounds.getFrom(), repaintListener);
                    int originalEnd = viewer.residues.getOriginalPosition(index, bounds.getToInclusive(), repaintListener);

                    CharSequence charSequence = viewer.residues.getCharSequence(index, true);

                    assert originalStart != Integer.MIN_VALUE;
                    assert originalEnd != Integer.MIN_VALUE;

                    // Worked example for a forward range: columns 10 to 19 with originals 4 and 9,
                    // where column 19 is a gap, lowers the end to 8 and gives 5 ungapped. A
                    // left-pointing range applies the same gap check to its from column instead.
                    int ungappedCount = 0;
                    if(bounds.isDirectedLeft()){
                        int anno = bounds.getFrom() % seqLength;
                        if(charSequence.charAt(anno) == '-'){
                            originalStart--;
                        }
                        ungappedCount = (originalStart - originalEnd + 1);
                    }else{
                        int anno = bounds.getToInclusive() % seqLength;
                        if(charSequence.charAt(anno) == '-'){
                            originalEnd--;
                        }
                        ungappedCount = (originalEnd - originalStart + 1);
                    }


                    String outFrom = StringUtilities.commaFormat(viewer.findMatches(index, bounds.getFrom(), originalStart, repaintListener) + 1);
                    String outTo = StringUtilities.commaFormat(viewer.findMatches(index, bounds.getToInclusive(), originalEnd, repaintListener) + 1);
                    // Zero, one and many ungapped residues each get their own wording: "before",
                    // "at", or "from ... to".
                    if(ungappedCount == 0){
                        desc = " (0 ungapped " + residuesLabel + " before " + residueLabel + " " + outFrom + ")";
                    }else if(ungappedCount == 1){
                        desc = " (1 ungapped " + residueLabel + " at " + residueLabel + " " + outFrom + ")";
                    }else{
                        desc = " (" + StringUtilities.commaFormat(ungappedCount) + " ungapped " + residuesLabel + " from "
                            + outFrom + " to "
                            + outTo + ")";
                    }
                } else {
                    desc = " (from original " + residueLabel + " "
                            + StringUtilities.commaFormat(viewer.findMatches(index, bounds.getFrom(), bounds.getFrom(), repaintListener) + 1)
                            + " to "
                            + StringUtilities.commaFormat(viewer.findMatches(index, bounds.getToInclusive(), bounds.getToInclusive(), repaintListener) + 1)
                            + ")";
                }
            }

            // The count is the state's total residue count across all regions, while the from and
            // to numbers come from the displayed hull, wrapped and shown 1-based.
            selectionInfo += "Selected " + StringUtilities.commaFormat(selectionState.getResidueCount()) + " " + columnsLabel + " from "
                    + StringUtilities.commaFormat(wrapPosition(displayedBounds.getFrom()) + 1) + " to "
                    + StringUtilities.commaFormat(wrapPosition(displayedBounds.getToInclusive()) + 1) + multipleSequencesStr + desc + notePostfix;
        }
        return selectionInfo;
    }

    private String describeSelectedAnnotation() {

        SequenceAnnotationWrapper selectedAnnotation = getSelectedAnnotation();
        if (selectedAnnotation == null) {
            return "";
        }

        // countNeighbours with false gives the annotation's index among annotations of its type;
        // with true it gives the rest. Example: 2 and 3 give "name (type 3 of 6)".
        int index = viewer.tooltipHelper.countNeighbours(selectedAnnotation.getType(), false);

        int count = index;
        count += viewer.tooltipHelper.countNeighbours(selectedAnnotation.getType(), true);
        count++;

        // Limit the label to 1000 characters.
        String desc = StringUtilities.trimToLength(selectedAnnotation.getName(), 1000, true);
        // A lone annotation of its type shows just its name, cut to at most 1000 characters.
        if (count == 1) {
            return desc;
        }
        else {
            return desc + " (" + selectedAnnotation.getAnnotationType().name + " " + StringUtilities
                    .commaFormat(index + 1) + " of " + StringUtilities.commaFormat(count) + ")";
        }
    }

    private String describeTranslatedResidue() {
        int column = getHoverColumn();
        int sequence = getHoverSequence();
        if(this.viewer.scrollHelper.isMouseOver() && column >= 0){
            if(this.viewer.isNucleotide()){
                // Only the first frame of the translation option is used, whatever other frames
                // are shown.
                SequenceViewerTranslationFrame frame = this.viewer.controls.translationOptions.getFrameOption().getFrames()[0];

                char translated = this.viewer.translation.translate(sequence, column, frame, null, false, false);
                // '\0' means no translation at this column, and -1 means no residue index; either
                // leaves the text empty.
                if (translated != '\0') {
                    int residue = this.viewer.translation.getTranslatedIndex(sequence, column, frame, null);
                    if(residue != -1){
                        return String.format(", residue %,d%s", residue+1, describeResidue(translated, false, -1, -1, -1));
                    }
                }
            }
        }

        return "";
    }

    public boolean handleDrag(Point selectStart, Point firstSelectedPointInScreenCoordinates,
                              Point selectEnd, boolean saveState,
                              boolean isShiftSelect, boolean isAnnotationBoundSelection,
                              boolean isMousePressedEvent, boolean extendingSelection) {

        // A frozen controller ignores the drag completely, with no repaint, notification or drag
        // reset.
        if (frozen) {
            return false;
        }
        boolean selectedAnnotation = updateSelectionFromPoints(selectStart, firstSelectedPointInScreenCoordinates, selectEnd, isShiftSelect, isAnnotationBoundSelection,
                isMousePressedEvent, extendingSelection);

        // The drag rectangle is cleared after every handled drag, so a later hover does not report
        // a stale handle.
        resetDrag();

        viewer.repaintCanvasOnly();
        // Intermediate drag events pass saveState false, so listeners hear only about the states
        // the caller asks to save.
        if (saveState) {
            notifySelectionChanged();
        }

        viewer.editing.update();

        return selectedAnnotation;
    }

    /**
     * Returns the column that contains the start of the given annotation.
     *
     * @param annotation the annotation
     * @return column where the annotation starts
     */
    private int getAnnotationStart(SequenceAnnotationWrapper annotation) {
        // Clamps the annotation's start into [1, clip]. Circular rows pass their length as the
        // offset and allow up to twice the length. Example: length 100 circular clamps into
        // [1,200]. An empty row counts as length 1.
        final int sequence = annotation.getSequenceIndex();
        final int max = Math.max(1, viewer.residues.getLength(sequence));
        final int offset = viewer.isSequenceTransformed(sequence) ? max : 0;
        final int clip = viewer.isSequenceTransformed(sequence) ? AnnotationRow.multiplySafely(max, 2) : max;
        int start = Utils.clamp(annotation.getStart(offset), 1, clip);
        return start;
    }

    /**
     * Returns the column that contains the end of the given annotation.
     *
     * @param annotation the annotation
     * @return column where the annotation ends
     */
    private int getAnnotationEnd(SequenceAnnotationWrapper annotation) {
        // Mirrors getAnnotationStart for the end, with the same offset and clamp, so the two
        // always describe the same copy of a circular row.
        final int sequence = annotation.getSequenceIndex();
        final int max = Math.max(1, viewer.residues.getLength(sequence));
        final int offset = viewer.isSequenceTransformed(sequence) ? max : 0;
        final int clip = viewer.isSequenceTransformed(sequence) ? AnnotationRow.multiplySafely(max, 2) : max;
        int end = Utils.clamp(annotation.getEnd(offset), 1, clip);
        return end;
    }

    private Interval clipToSequence(int seqIndex, Interval r) {
        // The consensus row is clipped to [0, maxSequenceLength].
        if(seqIndex == -1){
            return r.clipToRange(0, viewer.getMaxSequenceLength()); // Consensus sequence..
        }else if(viewer.isSequenceTransformed(seqIndex)){
            // Circular rows are never clipped at the top. Negative starts are shifted up one
            // length at a time. Example: length 100 with [-30,10) becomes [70,110). An empty
            // circular row gives a zero-width interval at 0.
            int seqLength = viewer.residues.getLength(seqIndex);
            if(seqLength == 0){
                return r.clipToRange(0, 0);
            }
            while(seqLength > 0 && r.getMin() < 0){
                r = r.offsetBy(seqLength);
            }
        }else{
            // Linear rows are clipped to their residues, from the end of leading gaps to where
            // trailing gaps start.
            SequenceCharSequence seq = viewer.residues.getSequence(seqIndex);
            int start = seq.getLeadingGapsLength();
            int end = seq.getTrailingGapsStartIndex();
            return r.clipToRange(start, end);
        }
        return r;
    }

    public boolean isSelectionForward() {
        SequenceViewerSelectionState selection = viewer.selectionManager.getSelectionState();
        List<SelectedRegion> regions = selection.getAllRegions();
        if(regions.size() == 0){
            return true;
        }
        // Direction comes from the last region only. With no regions the selection counts as
        // forward.
        return !regions.get(regions.size() - 1).getResidues().isDirectedLeft();
    }

    /**
     * @param residueSelectStart                in screen coordinates
     * @param firstSelectedPointInScreenCoordinates the point used to decide the drag direction on a circular sequence
     * @param residueSelectEnd                  in screen coordinates
     * @param extendingSelection       true to append this new region to the existing selection, false to replace the existing selection
     * @return true if an annotation was selected
     */
    private boolean updateSelectionFromPoints(Point residueSelectStart,
                                              Point firstSelectedPointInScreenCoordinates, Point residueSelectEnd,
                                              boolean isShiftSelect, boolean selectAll,
                                              boolean isMousePressedEvent,
                                              boolean extendingSelection) {
        // Converts screen points into locations, works out the row and residue span (annotation
        // click, shift-extend, circular direction, hidden columns), then adds, replaces or extends
        // regions depending on the press, shift and extend flags.
        boolean annotationSelected = false;

        // Copies of the locations before they are recomputed. They are used for the error message,
        // and previousSelectionCopy also decides whether a shift-click stays on the same row.
        SequenceViewerLocations.Location startLocationCopy = startLocation != null ? new SequenceViewerLocations.Location(startLocation) : null;
        SequenceViewerLocations.Location endLocationCopy = endLocation != null ? new SequenceViewerLocations.Location(endLocation) : null;
        SequenceViewerLocations.Location previousSelectionCopy = startLocation != null ? new SequenceViewerLocations.Location(startLocation) : null;
        // Judged from the locations as they were before this event, so a drag that began over an
        // annotation still counts as over one.
        boolean isOverAnnotationAtEitherLocation = startLocation != null && startLocation.annotation != null || endLocation != null && endLocation.annotation != null;

        // Shift with nothing selected starts from a zero-width region at row 0, column 0.
        if (isShiftSelect && selectionState.getRegions().isEmpty()) {
            selectionState = new SequenceViewerSelectionState(new SelectedRegion(0, 1, 0, 0));
        }

        // With no contiguous regions, shift-select starts from a fresh state holding only the old
        // regions.
        if (selectionState.getContiguousRegions().isEmpty() && isShiftSelect) {
            List<SelectedRegion> old = selectionState.getRegions();
            selectionState = new SequenceViewerSelectionState();
            selectionState.addRegions(old);
        }

        // Snapshot used at the end to decide whether anything changed, and in the error message.
        SequenceViewerSelectionState previousSelection = new SequenceViewerSelectionState(selectionState);

        SequenceViewerLocations.Location residuePositionAtForAnnotations = viewer.locations.locateWithFlags6(residueSelectEnd, false, false, false, true, true);

        // Annotation-bound selection is cancelled, and the selected annotation cleared, when the
        // release point is over a different annotation from the one already selected.
        if (selectAll && previousSelection.getSelectedAnnotation() != null && !previousSelection.getSelectedAnnotation().equals(residuePositionAtForAnnotations.annotation)) {
            selectAll = false;
            clearSelection();
        }

        // Shift always takes the annotation-aware path, so shift-clicking an annotation extends up
        // to it.
        if(isShiftSelect){
            selectAll = true;
        }
        if (selectAll && residuePositionAtForAnnotations.annotation != null) {
            endLocation = residuePositionAtForAnnotations;
            // The start is relocated only on the press. Later drag events keep the press location
            // as the anchor.
            if (isMousePressedEvent) {
                startLocation = viewer.locations.locateWithFlags5(residueSelectStart, false, false, false, true);
            }

        } else {
            // Find position in sequence that was clicked on
            if (isMousePressedEvent) {
                startLocation = viewer.locations.locateWithFlags6(residueSelectStart, true, false, false, true, true);
            }
            //ignore annotation direction when selecting
            startLocation.annotation = null;

            // When the first attempt lands on another row, the end is located again with the third
            // flag set.
            endLocation = viewer.locations.locateWithFlags5(residueSelectEnd, true, false, false, true);
            if (endLocation.sequenceIndex != startLocation.sequenceIndex) {
                endLocation = viewer.locations.locateWithFlags5(residueSelectEnd, true, true, false, true);
            }
            //ignore annotation direction when selecting
            endLocation.annotation = null;
        }

        List<SelectedRegion> selectedRegions = selectionState.getContiguousRegions();
        List<Interval> previousSequenceRanges = SequenceViewerSelectionState.getSequenceIntervals(selectedRegions);
        Interval previousResidueBounds = SequenceViewerSelectionState.hull(
                SequenceViewerSelectionState.getResidueIntervals(selectedRegions));
        Interval previousSequenceBounds = SequenceViewerSelectionState.hull(previousSequenceRanges);


        // Shift anchors at the previous hull's from values; otherwise the anchor is the press
        // location.
        int sequenceToSelect = isShiftSelect ? previousSequenceBounds.getFrom() : startLocation.sequenceIndex;
        int sequenceToEndSelection = endLocation.sequenceIndex;

        int residueToSelect = isShiftSelect ? previousResidueBounds.getFrom() : startLocation.residue;
        int residueToEndSelection = endLocation.residue;

        // A left-pointing previous hull moves the residue anchor up by one before it is used.
        if (isShiftSelect && previousResidueBounds.isDirectedLeft()) {
            residueToSelect++;
        }

        List<Interval> regionsToSelect = new ArrayList<>();
        // Press and release at the same point over an annotation selects that annotation or
        // extends to it. Anything else is a residue drag.
        if (residueSelectStart.equals(residueSelectEnd) && endLocation.annotation != null) {
            // Mouse pressed and released in the same location over an annotation: select the annotation

            int seqIndex = startLocation.sequenceIndex;

            SequenceAnnotationWrapper annotation = viewer.annotationsManager.getWrapper(endLocation.annotation);
            int annotationStart = getAnnotationStart(annotation);
            int annotationEnd = getAnnotationEnd(annotation);

            // Circular shift-click picks which copy of the annotation to use. The clockwise
            // preference shifts it one length when the anchor is past its start. Otherwise the
            // copy nearest the anchor wins. Example: length 100, annotation 10..20, anchor 80
            // gives 110..120.
            if(viewer.isSequenceTransformed(seqIndex) && isShiftSelect){
                int seqLength = viewer.residues.getLength(seqIndex);
                boolean selectClockwise = shouldShiftSelectClockwise();
                if(selectClockwise) {
                    if (isShiftSelect && residueToSelect > annotationStart) {
                        annotationStart += seqLength;
                        annotationEnd += seqLength;
                    }
                }else{
                    int center = (annotationStart + annotationEnd) / 2;
                    if(residueToSelect > center + seqLength/2){
                        annotationStart += seqLength;
                        annotationEnd += seqLength;
                    }else if(residueToSelect < center - seqLength/2){
                        annotationStart -= seqLength;
                        annotationEnd -= seqLength;
                    }
                }

            }
            // Only a shift-click on the same row as the previous anchor extends; on another row
            // the clicked annotation is simply selected.
            boolean sameSequenceAsPrevious = previousSelectionCopy != null && previousSelectionCopy.sequenceIndex == seqIndex;

            if (isShiftSelect && sameSequenceAsPrevious) {
                // Shift-click on an annotation in the same sequence: extend the selection up to that annotation.

                SequenceAnnotationWrapper selectedAnnotation = null;

                if(isMousePressedEvent){
                    selectedAnnotation = getSelectedAnnotation();
                }

                // A shift-click that extends from a selected annotation marks both the old and the
                // new annotation. Without a selected annotation, only an existing mark set is
                // extended.
                if (selectedAnnotation != null) {
                    selectionState.addAnnotation(selectionState.getSelectedAnnotation());
                    selectionState.addAnnotation(endLocation.annotation);

                }else if(isMousePressedEvent) {

                    if (!selectionState.getMarkedAnnotations().isEmpty()) {
                        selectionState.addAnnotation(endLocation.annotation);
                    }
                }

                int selectionStart;
                int selectionEnd;
                // Annotation edges are 1-based, hence the -1. Going left runs from the anchor, or
                // the far edge of the previous annotation, to the clicked annotation's start.
                // Going right runs from the near edge to its end.
                if (annotationStart < residueToSelect) {
                    if(selectedAnnotation != null){
                        selectionStart = Math.max(getAnnotationStart(selectedAnnotation), getAnnotationEnd(selectedAnnotation)) - 1;
                    }else{
                        selectionStart = residueToSelect - 1;
                    }
                    selectionEnd = Math.min(annotationStart, annotationEnd) - 1;
                } else {
                    if(selectedAnnotation != null){
                        selectionStart = Math.min(getAnnotationStart(selectedAnnotation), getAnnotationEnd(selectedAnnotation)) - 1;
                    }else{
                        selectionStart = residueToSelect;
                    }
                    selectionEnd = Math.max(annotationStart, annotationEnd) - 1;
                }

                // Restriction sites start at the first cut position instead of an edge, using the
                // reverse offset for right-to-left sites and the forward offset for others.
                if(selectedAnnotation != null && selectedAnnotation.isRestrictionSite() && !selectedAnnotation.getCutPositions().isEmpty()){
                    if (SequenceAnnotationInterval.Direction.rightToLeft == selectedAnnotation.getDirection()) {
                        selectionStart = selectedAnnotation.getMaximum() - ((CutPosition) selectedAnnotation.getCutPositions().get(0)).reverseOffset;
                    } else {
                        selectionStart = selectedAnnotation.getMinimum() + ((CutPosition) selectedAnnotation.getCutPositions().get(0)).forwardOffset - 1;
                    }
                    if(selectionStart > annotationEnd){
                        selectionStart--;
                    }
                }
                // The clicked restriction site likewise ends at its first cut position.
                if(annotation.isRestrictionSite() && !annotation.getCutPositions().isEmpty()){
                    if (SequenceAnnotationInterval.Direction.rightToLeft == annotation.getDirection()) {
                        selectionEnd = annotationEnd - ((CutPosition) annotation.getCutPositions().get(0)).reverseOffset;
                    } else {
                        selectionEnd = annotationStart + ((CutPosition) annotation.getCutPositions().get(0)).forwardOffset - 1;
                    }
                    if(selectionEnd > selectionStart){
                        selectionEnd--;
                    }
                }

                // Makes a half-open span that keeps the direction. Example: start 5, end 9 gives
                // 5..10; start 9, end 5 gives 10..5.
                if(selectionStart > selectionEnd){
                    residueToSelect = selectionStart + 1;
                    residueToEndSelection = selectionEnd;
                }else {
                    residueToSelect = selectionStart;
                    residueToEndSelection = selectionEnd + 1;
                }

                // The extended range replaces any annotation selection, and both locations drop
                // their annotation so the next drag is a plain residue drag.
                clearSelection();
                startLocation.annotation = null;
                endLocation.annotation = null;
                regionsToSelect.add(clipToSequence(seqIndex, SequenceViewerSelectionState.residueInterval(residueToSelect, residueToEndSelection)));
            } else {
                // A plain click selects one clipped region for each interval of the annotation and
                // clears the marked set.
                selectionState.clearMarkedAnnotations();

                residueToSelect = annotationStart - 1;
                residueToEndSelection = annotationEnd;

                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

                for (SequenceAnnotationInterval interval : intervals) {
                    regionsToSelect.add(clipToSequence(seqIndex, interval.asInterval()));
                }
            }

            // The stored locations follow the new hull, so later moves and zooms start from the
            // selected span.
            Interval newBounds = SequenceViewerSelectionState.hull(regionsToSelect);

            startLocation.residue = newBounds.getFrom();
            endLocation.residue = newBounds.getToInclusive();

            annotationSelected = true;

        } else {

            // Residue drag. On a circular row the direction is decided once per drag, and the end
            // may be moved one length so the span goes the chosen way.
            boolean circular = viewer.isSequenceTransformed(startLocation.sequenceIndex);

            if (isMousePressedEvent) {
                selectionState.clearMarkedAnnotations();
                dragDirection = null;
            }

            if(circular && firstSelectedPointInScreenCoordinates != null){
                int seqLength = viewer.residues.getLength(startLocation.sequenceIndex);
                // Compares the residue at the first selected point with the start, uses screen x
                // for a tie, and flips the answer when they are more than half a length apart.
                // Example: length 100, start 90, point 5 gives forward, across the origin.
                if(dragDirection == null){
                    int startPos = viewer.locations.locateWithFlags5(firstSelectedPointInScreenCoordinates, true, false, false, true).residue;
                    boolean forward = startPos >= startLocation.residue;
                    if(startPos == startLocation.residue){
                        forward = viewer.graphicsTransformer.transform(firstSelectedPointInScreenCoordinates).getX()
                                > viewer.graphicsTransformer.transform(residueSelectStart).getX();
                    }
                    if(Math.abs(startPos - startLocation.residue) > (seqLength/2)){
                        forward = !forward;
                    }
                    dragDirection = forward;
                }

                // Forward with an end before the start adds a length to the end. Example: 90 to 10
                // becomes 90 to 110. Backward adds a length to the start instead.
                if(dragDirection){
                    if(residueToEndSelection < residueToSelect){
                        residueToEndSelection += seqLength;
                    }
                }else if(residueToEndSelection > residueToSelect){
                    residueToSelect += seqLength;
                }
            }else if(circular && isShiftSelect){
                // Circular shift without a first point uses the clockwise preference, or otherwise
                // the shorter way round measured from the previous end.
                int seqLength = viewer.residues.getLength(startLocation.sequenceIndex);

                boolean selectClockwise = shouldShiftSelectClockwise();
                if(selectClockwise) {
                    if (previousResidueBounds.getFrom() > residueToEndSelection) {
                        residueToEndSelection += seqLength;
                    }
                }else{
                    int distance = residueToEndSelection - previousResidueBounds.getToInclusive();
                    if(distance > seqLength/2){
                        residueToSelect += seqLength;
                    }else if(distance < -seqLength/2){
                        residueToEndSelection += seqLength;
                    }
                }
            }

            // Hidden columns are trimmed from both ends of the span, in both directions, so a
            // selection neither starts nor ends on one.
            if(viewer.toolTipsHelper.hasHiddenColumns()){
                while(residueToSelect < residueToEndSelection && viewer.toolTipsHelper.isHidden(residueToSelect)){
                    residueToSelect++;
                }
                while(residueToSelect < residueToEndSelection && viewer.toolTipsHelper.isHidden(residueToEndSelection-1)){
                    residueToEndSelection--;
                }
                while(residueToSelect > residueToEndSelection && viewer.toolTipsHelper.isHidden(residueToSelect-1)){
                    residueToSelect--;
                }
                while(residueToSelect > residueToEndSelection && viewer.toolTipsHelper.isHidden(residueToEndSelection)){
                    residueToEndSelection++;
                }
            }

            regionsToSelect.add(SequenceViewerSelectionState.residueInterval(residueToSelect, residueToEndSelection));
        }

        List<Interval> sequencesToSelect = new ArrayList<>();
        Interval orderedSequenceBounds = null;
        // Pressing and releasing above the first track on an alignment selects every row, unless
        // an annotation is involved.
        boolean selectAllforCircularSeqs = isCircularOrigin(endLocation) && isCircularOrigin(startLocation);
        if (selectAllforCircularSeqs && !annotationSelected && !isOverAnnotationAtEitherLocation) {
            sequencesToSelect.add(SequenceViewerSelectionState.sequenceInterval(0, viewer.getSequenceCount() - 1));
        } else if (viewer.viewportLayout.isContigView() && (isShiftSelect || isMousePressedEvent || extendingSelection || !annotationSelected)) {

            // Contig view selects by visual row order. Shift re-anchors at the first previous row
            // range.
            if(isShiftSelect){
                sequenceToSelect = previousSequenceRanges.get(0).getFrom();
            }

            if (sequenceToSelect == sequenceToEndSelection) {
                sequencesToSelect.add(SequenceViewerSelectionState.sequenceInterval(sequenceToSelect, sequenceToEndSelection));
            } else {
                // Rows are mapped to visual order. getIntervalsInRange then lists every sequence
                // in those rows that overlaps the span, in drag order.
                int sequenceToSelectOrdered = viewer.contigOrdering.getRow(sequenceToSelect);
                int sequenceToEndSelectionOrdered = viewer.contigOrdering.getRow(sequenceToEndSelection);

                // Compact contig view sets the end row to the smaller of 0 and its mapped value.
                if(viewer.viewportLayout.isCompactContigView()){
                    sequenceToEndSelectionOrdered = Math.min(0, sequenceToEndSelectionOrdered);
                }

                orderedSequenceBounds = new Interval(Math.min(sequenceToSelectOrdered, sequenceToEndSelectionOrdered), Math.max(sequenceToSelectOrdered, sequenceToEndSelectionOrdered) + 1);
                int start = sequenceToSelectOrdered;
                int end = sequenceToEndSelectionOrdered;

                sequencesToSelect.addAll(getIntervalsInRange(residueToSelect, residueToEndSelection, start, end));
            }
        } else {
            // We are not multi-sequence selecting
            sequencesToSelect.add(SequenceViewerSelectionState.sequenceInterval(sequenceToSelect, sequenceToEndSelection));
        }


        // Every row interval is combined with every residue interval.
        List<SelectedRegion> selectRegions = SequenceViewerSelectionState.combine(sequencesToSelect,
                regionsToSelect);

        // Measured before the state is changed, because the extend paths below decide from the
        // existing regions.
        boolean regionsAreContiguous = selectionState.getContiguousRegions().size() == selectionState.getRegions().size();
        boolean canUseSimpleSelection = false;

        try{
            // Extending adds new regions, or extends them when an annotation is selected. A press
            // without shift replaces. A drag or shift extends, and shift clears the annotation
            // first.
            if (extendingSelection) {
                if(selectionState.getSelectedAnnotation() == null){
                    selectionState.addRegions(selectRegions);
                }else{
                    selectionState.extendRegions(selectRegions);
                    canUseSimpleSelection = regionsAreContiguous;
                }
            } else if (!isShiftSelect && isMousePressedEvent) {
                selectionState.setRegions(selectRegions);
                canUseSimpleSelection = true;
            } else {
                if(isShiftSelect){
                    clearSelection();
                }
                selectionState.extendRegions(selectRegions);
                canUseSimpleSelection = regionsAreContiguous;
            }
        }catch(IllegalStateException e){
            // Collect as much state as we can for debugging.
            throw new IllegalStateException("failed to update when state was " + previousSelection
                    + " when isMousePressedEvent=" + isMousePressedEvent
                    + " shiftPressed=" + isShiftSelect
                    + " state now=" + selectionState
                    + " annotationSelected=" + annotationSelected
                    + " residueSelectStart=" + startLocation + "/" + startLocationCopy
                    + " residueSelectEnd=" + endLocation + "/" + endLocationCopy
                    + " selectAnnotations=" + selectAll
                    + " isOverAnnotationAtEitherLocation=" + isOverAnnotationAtEitherLocation
                    + " newRegions=" + selectRegions
                    + " sequencesToSelect=" + sequencesToSelect
                    + " sequenceToSelect=" + sequenceToSelect + "/" + sequenceToEndSelection
                    + " residueToSelect=" + residueToSelect + "/" + residueToEndSelection
                    + " residuePositionAtForAnnotations=" + residuePositionAtForAnnotations
                    + " previousSelection=" + previousSelectionCopy
                    + " selectAll=" + selectAllforCircularSeqs
                    + " selectStartInScreenCoordinates=" + residueSelectStart
                    + " selectEndInScreenCoordinates=" + residueSelectEnd
                    + " selectionSecondPointInScreenCoordinates=" + firstSelectedPointInScreenCoordinates
                    + viewer.getDetailedDescription()
                    , e);
        }

        // Simple bounds are kept only for one residue interval on a path that allows them;
        // otherwise both bounds are cleared.
        if (canUseSimpleSelection && regionsToSelect.size() == 1) {
            selectionState.setSimpleBounds(orderedSequenceBounds, regionsToSelect.get(0));
        } else {
            selectionState.setSimpleBounds((Interval) null, (Interval) null);
        }

        // Refreshes only on change. Listener notification is left to handleDrag.
        if (!previousSelection.equals(selectionState)) {
            refreshSelection();
        }

        return annotationSelected;
    }


    /**
     * Read on every call, defaulting to true, so a preference change applies to the next
     * shift-click.
     */
    private static boolean shouldShiftSelectClockwise() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent(
                "SequenceViewer.ShiftSelectClockwiseOnCircularSequences",
                true);
    }

    public boolean isCircularOrigin(SequenceViewerLocations.Location location) {

        // Requires an alignment, a y offset more than 3 pixels above the first row's annotation
        // tracks, and the consensus row, or row 0 when it is the first.
        return viewer.isAlignment() && location.yOffset < -3 - getTrackHeight(viewer.getFirstSequenceIndex()) && location.sequenceIndex <= 0 &&
                (location.sequenceIndex < 0 || viewer.getFirstSequenceIndex() == 0);
    }

    /**
     * Adds up the heights of the row's annotation renderables; 0 when there are none.
     */
    private int getTrackHeight(int seqIndex) {
        List<AnnotationRenderable> rs = viewer.annotationsManager.getRenderables(seqIndex);
        int height = 0;
        for (AnnotationRenderable r : rs) {
            height += r.getHeight();
        }
        return height;
    }

    public List<Interval> getIntervalsInRange(int annotation1, int annotation2, int seq1, int seq2) {
        List<Interval> rc = new ArrayList<Interval>();

        // Rows are walked from low to high, and the result is reversed when seq1 is the larger, so
        // it follows the drag direction.
        boolean reverse = seq1 > seq2;

        for (int i = Math.min(seq1, seq2); i <= Math.max(seq1, seq2); i++) {

            // The column range is widened by one on each side. Each sequence found becomes a
            // one-row interval.
            IntList out = viewer.contigOrdering.getSequencesInRow(i, Math.min(annotation1, annotation2) - 1, Math.max(annotation1, annotation2) + 1);
            for (int x = 0; x < out.size(); x++) {
                int index = out.get(x);
                rc.add(new Interval(index, index + 1));
            }
        }
        if (reverse) {
            Collections.reverse(rc);
        }
        return rc;
    }

    public String getAnnotationLabel() {
        AnnotationPosition annotationIdentifier = selectionState.getSelectedAnnotation();
        if (annotationIdentifier == null) {
            return "";
        }
        return AnnotationTooltips.getAnnotationTooltip(viewer, annotationIdentifier, -1, false, false, false);
    }

    public SequenceAnnotationWrapper getSelectedAnnotation() {
        AnnotationPosition selectedAnnotation = selectionState.getSelectedAnnotation();
        if (selectedAnnotation == null) {
            return null;
        }
        return viewer.annotationsManager.getWrapper(selectedAnnotation);
    }

    public List<AnnotationPosition> getSelectedAnnotations(){
        return selectionState.getSelectedAnnotations();
    }

    public List<SequenceAnnotationWrapper> getSelectedWrappers() {
        return toWrappers(selectionState.getSelectedAnnotations());
    }

    /**
     * Empty input gives the shared immutable empty list; otherwise a new list holding one wrapper
     * per identifier, in order.
     */
    private List<SequenceAnnotationWrapper> toWrappers(List<AnnotationPosition> annotations){
        if(annotations.isEmpty()){
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> wrappers = new ArrayList<>();
        for(AnnotationPosition id : annotations){
            wrappers.add(viewer.annotationsManager.getWrapper(id));
        }
        return wrappers;
    }


    public List<SequenceAnnotationWrapper> getMarkedWrappers() {
        return toWrappers(selectionState.getMarkedAnnotations());
    }


    /**
     * Each element must be the viewer's own wrapper type, or the cast fails. Regions and
     * identifiers are collected in the same order.
     */
    public SequenceViewerSelectionState buildSelectionFor(List<? extends SequenceViewerExtension.SequenceAnnotationWrapper> annotations){
        List<AnnotationPosition> identifiers = new ArrayList<>();
        List<SelectedRegion> regions = new ArrayList<>();
        Object remove = null;
        for(SequenceViewerExtension.SequenceAnnotationWrapper annotation : annotations){
            regions.addAll(regionsFor((SequenceAnnotationWrapper) annotation));
            identifiers.add(((SequenceAnnotationWrapper) annotation).getIdentifier());
        }
        return new SequenceViewerSelectionState(identifiers, regions);
    }
    public SequenceViewerSelectionState selectionFor(SequenceAnnotationWrapper wrapper){
        return new SequenceViewerSelectionState(regionsFor(wrapper), wrapper.getIdentifier());
    }
    /**
     * One region for each annotation interval, all on the annotation's own row and clipped to it.
     */
    public List<SelectedRegion> regionsFor(SequenceAnnotationWrapper wrapper){
        List<SelectedRegion> regions = new ArrayList<>();
        int seqIndex = wrapper.getSequenceIndex();
        Interval sequenceRange = new Interval(seqIndex, seqIndex + 1);
        for(SequenceAnnotationInterval interval : wrapper.getIntervals()){
            regions.add(new SelectedRegion(
                    sequenceRange,
                    clipToSequence(wrapper.getSequenceIndex(), interval.asInterval())));

        }
        return regions;
    }

    public void toggleAnnotation(boolean onlyAdd, boolean isPopupClick) {
        boolean selectAnnotation = false;

        // Hovering an already-selected annotation does nothing unless adding. Adding the primary
        // annotation again falls through to clearSelection.
        if(hoverAnnotation != null) {
            // Leave an already selected annotation untouched unless only adding
            if (!onlyAdd && viewer.annotationsManager.getWrapper(hoverAnnotation).isSelected()) {
                return;
            }
            selectAnnotation = true;

            if (onlyAdd && hoverAnnotation.equals(selectionState.getSelectedAnnotation())) {
                selectAnnotation = false;
            }
        }

        if (selectAnnotation) {
            SequenceViewerSelectionState newState = new SequenceViewerSelectionState(selectionState);
            boolean shouldClearLastSelectionTime = false;

            if(hoverAnnotation != null) {
                SequenceAnnotationWrapper annotation = viewer.annotationsManager.getWrapper(hoverAnnotation);

                newState = selectionFor(annotation);

                boolean multiSelect = isPopupClick;

                // A popup click toggles the hovered annotation: it is removed with its regions
                // when present, otherwise its regions are added.
                if (multiSelect) {
                    SequenceViewerSelectionState combined = copyOfSelection();

                    List<AnnotationPosition> already = new ArrayList<AnnotationPosition>(combined.getSelectedAnnotations());
                    if (already.contains(hoverAnnotation)) {
                        already.remove(hoverAnnotation);
                        combined.setSelectedAnnotations(already);
                        List<SelectedRegion> existing = combined.getRegions();
                        for(SelectedRegion region : newState.getRegions()){
                            existing.remove(region);
                        }
                        combined.setRegions(existing);
                    } else {
                        already.add(hoverAnnotation);
                        combined.setMultipleAnnotations(true);
                        // The annotation list is set only when the selection had no regions or
                        // already listed annotations. A plain residue selection gains the regions
                        // without ids.
                        if(combined.getRegions().isEmpty() || !combined.getSelectedAnnotations().isEmpty()){
                            combined.setSelectedAnnotations(already);
                        }
                        combined.addRegions(newState.getRegions());
                    }
                    newState = combined;
                }

                // A plain single-interval, unlinked annotation that is not a restriction site has
                // its highlight timer cleared after the apply, so it does not pulse.
                if (!hoverFlag && newState.getSelectedAnnotations().size() == 1 && !annotation.isRestrictionSite() && annotation.getNumberOfIntervals() == 1 && annotation.getLinkedName() == null) {
                    shouldClearLastSelectionTime = true;
                }
            }else {
                newState.setSelectedAnnotation((AnnotationPosition)null);
            }

            applySelection(newState, false, false);

            if (shouldClearLastSelectionTime) {
                clearSelectionTime();
            }
        } else {
            clearSelection();
        }

        // Runs on every path. The snapshot check suppresses a repeat of the notification
        // applySelection already sent.
        notifySelectionChanged();
    }

    /**
     * Clears only the annotation part: wrapper flags and the selected annotation. Regions stay.
     * The snapshot is saved only while editing, which suppresses the next notification of this
     * state.
     */
    public void clearSelection(){
        setAnnotationSelection(selectionState, false);
        selectionState.setSelectedAnnotation((AnnotationPosition) null);
        if(viewer.editing.isActive()){
            saveSelectionSnapshot();
        }
    }

    /**
     * Removing the hovered annotation resets all hover fields except index and flag. Removing a
     * selected one clears the annotation selection.
     */
    public void onAnnotationRemoved(SequenceAnnotationWrapper removed){
        if (removed.getIdentifier().equals(hoverAnnotation)) {
            hoverSequence = -2;
            hoverTarget = -2;
            hoverAnnotation = null;
            hoverColumn = -1;
            hoverEndColumn = -1;
        }
        if (removed.getIdentifier().equals(selectionState.getSelectedAnnotation()) || removed.isSelected()) {
            clearSelection();
        }
    }

    /**
     * Hover and selected identifiers follow the moved annotation to its new index. Another
     * selected annotation that moved clears the selection.
     */
    public void onAnnotationMoved(SequenceAnnotationWrapper moved, int newIndex){
        if (moved.getIdentifier().equals(hoverAnnotation)) {
            hoverAnnotation = hoverAnnotation.withAnnotationIndex(newIndex);
        }
        if (moved.getIdentifier().equals(selectionState.getSelectedAnnotation())) {
            selectionState.setSelectedAnnotation(selectionState.getSelectedAnnotation().withAnnotationIndex(newIndex));
        } else if (moved.isSelected()) {
            clearSelection();
        }
    }

    /**
     * When set, it is used as the tooltip unless a later source in updateTooltip overrides it.
     */
    private String tooltipOverride = null;

    public void setTooltipOverride(String newTooltip){
        tooltipOverride = newTooltip;
    }

    /**
     * Updates hover fields and repaints from the mouse point, then picks the tooltip. Later
     * sources win: override, custom, annotation, referenced sequence, direction indicator, and
     * paired read last. Does nothing while not displayed.
     */
    public void updateTooltip(Point point) {
        if(!viewer.displayed) {
            return;
        }

        String previousTooltip = viewer.painterController.getToolTipText();
        String desc = null;
        SequenceViewerToolTips.PreferredLocation pref = SequenceViewerToolTips.PreferredLocation.BelowMouse;

        SequenceViewerLocations.Location newHoverStart = viewer.locations.locateWithFlags6(point, false, true, true, true, true);
        final SequenceViewerLocations.Location newHoverEnd = viewer.locations.locateWithFlags5(point, true, false, false, true);

        // Outside the scroll area no annotation counts as hovered.
        if(!viewer.scrollHelper.isMouseOver()){
            newHoverStart.annotation = null;
            newHoverEnd.annotation = null;
        }

        // Hover flags test the stored rectangles. Selection hover uses the dragged (shifted)
        // bounds.
        hovering = hoverBounds != null && hoverBounds.contains(point);
        hoverOverSelection = selectionBounds != null && getShiftedSelectionBounds().contains(point);
        hoverOverHandle = dragHandle != null && dragHandle.contains(point);

        int position = newHoverStart.residue;

        int endPosition = newHoverEnd.residue;
        // Both positions are capped at maxSequenceLength before comparing.
        if (endPosition > viewer.maxSequenceLength) {
            endPosition = viewer.maxSequenceLength;
        }
        if (position > viewer.maxSequenceLength) {
            position = viewer.maxSequenceLength;
        }

        // outside of sequence (including gaps before sequence)
        int target = -2;
        // target is -2 outside the sequence, including position 0 or less, the maximum or beyond,
        // end gaps, and past the row. It is -1 for the consensus row.
        if (newHoverStart.sequenceIndex != -2) {
            if (position <= 0 || position >= viewer.maxSequenceLength) {
                target = -2;
            } else if (newHoverStart.sequenceIndex == -1) {
                target = newHoverStart.sequenceIndex;
            } else {
                SequenceCharSequence seq = viewer.residues.getSequence(newHoverStart.sequenceIndex);
                if (position >= seq.length() || seq.isEndGap(position)) {
                    target = -2;
                } else {
                    target = newHoverStart.sequenceIndex;
                }
            }
        }

        // A change of target repaints the whole viewer, not just the canvas.
        if (hoverTarget != target) {
            // repaint the whole viewer, not just the canvas
            viewer.repaintAll();
        }
        hoverTarget = target;

        boolean sameAnno = GeneralUtilities.safeEquals(newHoverStart.annotation, hoverAnnotation);

        if (newHoverStart.sequenceIndex != hoverSequence || !sameAnno || position != hoverColumn || endPosition != hoverEndColumn ||
                newHoverStart.annotationIndex != hoverIndex) {
            // Changes of annotation or index, or a row change while an annotation is involved,
            // repaint the canvas. Other moves repaint only the old and new end columns.
            boolean fastRepaint = newHoverStart.sequenceIndex != hoverSequence && (newHoverStart.annotation != null || hoverAnnotation != null) || !sameAnno || newHoverStart.annotationIndex != hoverIndex;
            if(!fastRepaint){
                // repaint the previous and new hover columns
                viewer.preferences.repaintColumn(-1, viewer.getSequenceCount(), hoverEndColumn);
                viewer.preferences.repaintColumn(-1, viewer.getSequenceCount(), endPosition);
            }else {
                viewer.repaintCanvasOnly();
            }

            hoverSequence = newHoverStart.sequenceIndex;
            hoverColumn = position;
            hoverEndColumn = endPosition;

            hoverAnnotation = newHoverStart.annotation;
            hoverFlag = newHoverStart.flag;
            hoverIndex = newHoverStart.annotationIndex;

            // The manager is told about the hovered annotation only on a canvas repaint over a
            // real row.
            if ((fastRepaint) && hoverSequence >= 0 && hoverAnnotation != null) {
                viewer.annotationsManager.setHoverAnnotation(hoverAnnotation, hoverIndex);
            }

            scheduleRepaint();
        }

        if (tooltipOverride != null) {
            desc = tooltipOverride;
            pref = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        String customDesc = viewer.scrollHelper.getCustomTooltip();
        if(customDesc != null){
            desc = "<html>" + customDesc + "</html>";
            pref = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        if (hoverAnnotation != null) {
            desc = AnnotationTooltips.getAnnotationTooltip(viewer, hoverAnnotation, hoverIndex, true, true, true);
            pref = SequenceViewerToolTips.PreferredLocation.BelowMouse;
        }
        if (viewer.scrollHelper.getReferencedSequence() >= 0){
            desc = "Go to referenced sequence (hold down "+(SystemUtilities.isMac() ? "\u2318" : "Ctrl")+" to open in new window)";
            pref = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        if(viewer.scrollHelper.isOverDirectionIndicator()){
            desc = "Indicates whether this sequence is in the forward or reverse direction";
            pref = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        int pairedIndex = viewer.scrollHelper.getPairedSequence();
        if (pairedIndex != -2) {
            desc = viewer.sequenceNames.getName(pairedIndex) + " is" + describeMatePair(pairedIndex);
            pref = SequenceViewerToolTips.PreferredLocation.NearMouse;
        }
        
        viewer.toolTips.show(desc, pref);

        // Repaints quickly when the old or the new tooltip is non-empty, so a stale tooltip area
        // is cleared.
        if(!previousTooltip.isEmpty() || !viewer.painterController.getToolTipText().isEmpty()){
            // Repaint promptly so an old tooltip area is cleared.
            viewer.repaintFast();
        }
    }

    /**
     * Callers change the copy, not the live state; invertSelection and toggleAnnotation build new
     * states from it.
     */
    public SequenceViewerSelectionState copyOfSelection() {
        return new SequenceViewerSelectionState(selectionState);
    }


    public SequenceViewerSelectionState getNonEmptySelection() {
        // Non-contiguous states are copied whole. Contiguous ones drop zero-width regions, and the
        // result is built from the region list alone.
        if(!selectionState.isContiguous()){
            return copyOfSelection();
        }
        List<SelectedRegion> old = selectionState.getRegions();
        List<SelectedRegion> newList = new ArrayList<SelectedRegion>();
        for(SelectedRegion s : old){
            if(s.getResidues().getLength() == 0){
                continue;
            }
            newList.add(s);
        }
        return new SequenceViewerSelectionState(newList);
    }

    /**
     * @return -1 if score not calculated
     */
    public double getSelectedSequenceScore() {
        // Returns GC content for exactly one nucleotide region on one row, with non-zero width no
        // longer than maxScoredLength and no selected annotation; otherwise -1.
        List<SelectedRegion> selected = getSelectionState().getAllRegions();

        if(viewer.getAlphabet().equals(SequenceDocument.Alphabet.NUCLEOTIDE) && viewer.selectionManager.getSelectedAnnotation() == null && selected
                .size() == 1 && selected.get(0).getResidues().getLength() > 0 && selected.get(0).getSequences()
                .getLength() == 1 && selected.get(0).getResidues().getLength() <= viewer.viewportLayout.maxScoredLength){
            SelectedRegion selection = viewer.selectionManager.getSelectedRegions().get(0);
            int seqIndex = selection.getSequences().getMin();

            // An unbuilt consensus row has no residues to score.
            if (seqIndex == -1 && !viewer.consensusBuilder.isBuilt()) {
                return -1;
            }

            Interval bounds = selection.getResidues();
            int len = viewer.residues.getLength(seqIndex);

            int s1 = bounds.getMin();
            int e1 = bounds.getMaxExclusive();

            // The start is moved into [0, len) and the end is kept within one length of it.
            // Example: len 100 with [150,170) becomes [50,70). The long cast keeps s1+len from
            // overflowing.
            while(s1 < 0){
                s1 += len;
                e1 += len;
            }
            while(s1 >= len){
                s1 -= len;
                e1 -= len;
            }
            while(e1 > (long) s1 + len){
                e1 -= len;
            }


            CharSequence seq;
            // A circular span past the end joins the tail and head. Example: [90,110) joins
            // 90..100 and 0..10. A linear span past the end returns -1.
            if(viewer.isSequenceTransformed(seqIndex) && e1 > len){
                List<CharSequence> seqs = new ArrayList<CharSequence>(2);
                seqs.add(viewer.residues.getResidueSequence(seqIndex).subSequence(s1, len));
                seqs.add(viewer.residues.getResidueSequence(seqIndex).subSequence(0, e1-len));
                seq = CharSequenceUtilities.concatenate(seqs);
            }else{
                if(e1 > len){
                    return -1;
                }
                seq = viewer.residues.getResidueSequence(seqIndex).subSequence(s1, e1);
            }
            
            return GcContentCalculator.calculate(seq);
        }
        return -1; // different alphabet, multiple selections or too large a selection
    }

    public String getAnnotationLengthLabel() {
        SequenceAnnotationWrapper selected = getSelectedAnnotation();

        // Only translatable annotations of at most 10,000 residues are measured.
        if(selected == null || !selected.isTranslatable()){
            return null;
        }

        if(selected.getLength() > 10000){
            return null;
        }

        String translated = AnnotationTooltips.translateAnnotation(viewer, selected, true);
        // A null translation or the "Calculating..." placeholder gives null; a later call can
        // succeed once the translation exists.
        if(translated == null || translated.equals("Calculating...")){
            return null;
        }

        boolean isPartial = false;

        int translatedLength = translated.length();
        // Each leading or trailing "..." is removed from the count and marks the result partial.
        // Example: "...MKV" gives ">3".
        if(translated.startsWith("...")){
            translatedLength -= 3;
            isPartial = true;
        }
        if(translated.endsWith("...")){
            translatedLength -= 3;
            isPartial = true;
        }


        if(translatedLength <= 0){
            return null;
        }

        String prefix = "";
        if(isPartial){
            prefix = ">";
        }

        return prefix + translatedLength;
    }

    /**
     * Set by painters. updateTooltip reads it to set hovering.
     */
    private Rectangle2D hoverBounds = null;
    private boolean hovering = false;
    public void setHoverBounds(Rectangle2D newValue){
        hoverBounds = newValue;
    }
    public boolean isHovering(){
        return hovering;
    }

    /**
     * Drag state for the selection rectangle: bounds, a handle square, hover flags, an offset
     * while dragging, and whether the drag was committed.
     */
    private Rectangle2D selectionBounds = null;
    private Rectangle2D dragHandle = null;
    private boolean hoverOverSelection = false;
    private boolean hoverOverHandle = false;
    private boolean dragging = false;
    private boolean committed = false;
    private Point2D dragOffset = null;
    /**
     * The handle is a square of this size, inset HANDLE_SIZE+2 from the right and top edges.
     * Example: max x 200, min y 50 gives (194,56).
     */
    public static final int HANDLE_SIZE = 4;
    /**
     * Times 1000 it caps row scans in selectByClick and countSelectedPositionsUpTo at 10,000.
     */
    private static final int SCAN_LIMIT = 10;

    public void setSelectionBounds(Rectangle2D newValue){
        selectionBounds = newValue;
        updateHandleBounds();
    }


    /**
     * Resets drag state first. Starting a drag then clears all hover flags, so they stay off until
     * the next updateTooltip.
     */
    public void setDragging(boolean newValue) {
        resetDrag();

        dragging = newValue;
        if(dragging){
            hoverOverSelection = false;
            hoverOverHandle = false;
            hovering = false;
        }
    }

    /**
     * Clearing the bounds also clears the handle through setSelectionBounds.
     */
    private void resetDrag() {
        dragging = false;
        dragOffset = null;
        committed = false;
        setSelectionBounds((Rectangle2D) null);
    }

    public boolean isDragging(){
        return dragging;
    }
    /**
     * Without both an offset and bounds, the plain bounds are returned, which may be null.
     */
    public Rectangle2D getShiftedSelectionBounds(){
        if(dragOffset != null && selectionBounds != null){
            return new Rectangle2D.Double(selectionBounds.getX() + dragOffset.getX(), selectionBounds.getY()+dragOffset.getY(), selectionBounds.getWidth(), selectionBounds.getHeight());
        }
        return selectionBounds;
    }
    public void setDragOffset(Point2D newValue){
        dragOffset = newValue;
    }
    /**
     * Moves the offset into the bounds and recomputes the handle; isCommitted stays true until the
     * next reset.
     */
    public void commitDrag(){
        setSelectionBounds(getShiftedSelectionBounds());
        committed = true;
        dragOffset = null;
    }
    public boolean isCommitted(){
        return committed;
    }
    public boolean isHoverOverSelection(){
        return hoverOverSelection;
    }

    private void updateHandleBounds(){
        if(selectionBounds == null){
            dragHandle = null;
        }else{
            double x = selectionBounds.getMaxX() - HANDLE_SIZE - 2;
            double y = selectionBounds.getMinY() + HANDLE_SIZE + 2;
            dragHandle = new Rectangle2D.Double(x, y, HANDLE_SIZE, HANDLE_SIZE);
        }
    }

    public boolean isHoverOverHandle() {
        return hoverOverHandle;
    }

    public SequenceViewerSelectionState getSelectionState() {
        return selectionState;
    }

    /**
     * Selects the row's full extent from getRegionsForSequence, replacing the current selection.
     */
    public boolean selectSequence(int seqIndex) {
        List<SelectedRegion> regions = getRegionsForSequence(seqIndex);
        return selectRegionList(regions);
    }
    public boolean selectSequences(List<Integer> sequenceIndices) {

        // The indices are sorted before building, so regions are added in that sorted order.
        GeneralUtilities.sort(sequenceIndices);

        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        for(int i : sequenceIndices){
            regions.addAll(getRegionsForSequence(i));
        }
        return selectRegionList(regions);
    }


    public boolean extendSelectionTo(int seqIndex) {
        // Contig view walks visual rows from the first contiguous region's row to the target,
        // mapping each row to a sequence through the first visible range.
        if(viewer.viewportLayout.isContigView()){
            List<SelectedRegion> previous = viewer.selectionManager.getSelectionState().getContiguousRegions();
            int firstSequence = seqIndex;
            if(previous.size() > 0){
                firstSequence = previous.get(0).getSequences().getFrom();
            }

            int firstVisibleSequence = viewer.contigOrdering.getRow(firstSequence);
            int endVisibleSequence = viewer.contigOrdering.getRow(seqIndex);

            // Compact contig view sets both ends to the smaller of 0 and the target row.
            if(viewer.viewportLayout.isCompactContigView()){
                firstVisibleSequence = Math.min(0, endVisibleSequence);
                endVisibleSequence = Math.min(0, endVisibleSequence);
            }

            List<SelectedRegion> regions = new ArrayList<>();
            List<SequenceViewerCanvasPainter.SequenceRange> visibleRanges = viewer.painterController.getVisibleRanges();
            int step = firstVisibleSequence < endVisibleSequence ? 1 : -1;

            for (int i = firstVisibleSequence; i >= Math.min(firstVisibleSequence, endVisibleSequence) && i <= Math
                    .max(firstVisibleSequence, endVisibleSequence); i += step) {
                int sequenceIndex = viewer.painterController.rowMapper.getSequenceIndex(visibleRanges.get(0), i);

                // Rows mapping below -1 are skipped; the consensus row (-1) is kept.
                if (sequenceIndex >= -1) {
                    for (Interval bounds : getSequenceBounds(sequenceIndex)) {
                        regions.add(new SelectedRegion(new Interval(sequenceIndex), bounds));
                    }
                }
            }
            return selectRegionList(regions);
        }else{
            List<SelectedRegion> previous = selectionState.getRegions();

            int startSeq = seqIndex;

            // Outside contig view the last region's first row becomes the anchor, and that region
            // is dropped before the extension is added.
            if(!previous.isEmpty()){
                startSeq = previous.get(previous.size()-1).getSequences().getFrom();
                previous.remove(previous.size()-1);
            }

            Interval extensionRows = Interval.forInclusiveRange(startSeq, seqIndex);
            // Other regions lose the rows of the extension, so the full-extent region added next
            // does not overlap them.
            List<SelectedRegion> regions = subtractInterval(extensionRows, previous);
            regions.addAll(getRegionsForRange(startSeq, seqIndex));
            return selectRegionList(regions);
        }
    }

    /**
     * The consensus row spans [0, maxSequenceLength); other rows span their residues without end
     * gaps.
     */
    private List<Interval> getSequenceBounds(int row) {
        if (row == -1) {
            return Collections.singletonList(new Interval(0, viewer.maxSequenceLength));
        } else {
            SequenceCharSequence seq = viewer.residues.getSequence(row);
            return Collections.singletonList(new Interval(seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex()));
        }
    }

    public boolean toggleSequence(int seqIndex) {
        boolean select = !isSequenceFullySelected(seqIndex);
        List<SelectedRegion> regions = new ArrayList<>(selectionState.getRegions());
        // The row is removed from every region. It is added back at full extent only when it was
        // not already fully selected.
        List<SelectedRegion> newRegions = subtractInterval(new Interval(seqIndex), regions);

        if(select){
            newRegions.addAll(getRegionsForSequence(seqIndex));
        }
        return selectRegionList(newRegions);
    }

    /**
     * Splits regions that overlap the excluded rows and keeps their residues. Example: rows [2,8)
     * excluding [4,5) give [2,4) and [5,8).
     */
    private List<SelectedRegion> subtractInterval(Interval keepExcluding, List<SelectedRegion> baseRegions){
        List<SelectedRegion> result = new ArrayList<>();
        for(SelectedRegion region : baseRegions){

            Interval seqRows = region.getSequences();
            Interval columns = region.getResidues();

            if(seqRows.intersects(keepExcluding)){
                if(seqRows.getMin() < keepExcluding.getMin()){
                    result.add(new SelectedRegion(new Interval(seqRows.getMin(), keepExcluding.getMin()), columns));
                }
                if(seqRows.getMaxInclusive() > keepExcluding.getMaxInclusive()){
                    result.add(new SelectedRegion(new Interval(keepExcluding.getMaxInclusive()+1, seqRows.getMaxExclusive()), columns));
                }
            }else{
                result.add(region);
            }
        }
        return result;
    }

    public List<SelectedRegion> getRegionsForSequence(int seqIndex) {
        return getRegionsForRange(seqIndex, seqIndex);
    }

    public List<SelectedRegion> getRegionsForRange(int seqIndex1, int seqIndex2) {
        // An index below -1 is replaced by the other index, so one valid index gives a single-row
        // range.
        if(seqIndex1 < -1){
            seqIndex1 = seqIndex2;
        }
        if(seqIndex2 < -1){
            seqIndex2 = seqIndex1;
        }

        int endColumn = 0;
        int startColumn = Integer.MAX_VALUE;
        int min = Math.min(seqIndex1, seqIndex2);
        int max = Math.max(seqIndex1, seqIndex2);

        // More than 100 rows take the full width without scanning.
        if(max > min + 100){
            // Avoid looping over a large number of sequences
            startColumn = 0;
            endColumn = viewer.getMaxSequenceLength();
        }else{
            // Otherwise the columns are the union of the rows' residue extents. Example: leading
            // gaps 2, 5 and 0 with trailing-gap starts 50, 60 and 40 give [0,60).
            for(int row = min; row <= max; row++){
                if(row >= 0){
                    SequenceCharSequence seq = viewer.residues.getSequence(row);
                    startColumn = Math.min(startColumn, seq.getLeadingGapsLength());
                    endColumn = Math.max(endColumn, seq.getTrailingGapsStartIndex());
                }else if(row >= -1){
                    // The consensus row starts at column 0 and extends to its own length.
                    startColumn = 0;
                    endColumn = Math.max(viewer.residues.getLength(row), endColumn);
                }
            }
        }
        Interval sequences = Interval.forInclusiveRange(seqIndex1, seqIndex2);
        Interval columns = new Interval(startColumn, endColumn);
        return Collections.singletonList(new SelectedRegion(sequences, columns));
    }

    /**
     * Moves or extends the caret of the first contiguous region. Does nothing while scrolling is
     * busy or with no contiguous region. makeBig multiplies the step by ten.
     */
    private void moveCursor(int amount, boolean keepContiguous, boolean makeBig) {
        if(viewer.scrollHelper.isBusy()){
            return;
        }
        if(makeBig){
            amount *= 10;
        }
        List<SelectedRegion> selectedRegions = selectionState.getContiguousRegions();
        if (selectedRegions.isEmpty()) {
            return;
        }
        Interval bounds = selectedRegions.get(0).getResidues();

        // Extending moves from the exclusive end, plus one when pointing left. A plain move starts
        // from the edge in the direction of travel.
        int position;
        if(keepContiguous) {
            position = bounds.getToExclusive();
            if(bounds.isDirectedLeft()){
              position++;
            }
        }else{
            if (amount > 0) {
                position = bounds.getMaxExclusive();
            } else {
                position = bounds.getMin();
            }
        }



        // Single steps skip over hidden columns.
        if(amount == 1 && viewer.toolTipsHelper.hasHiddenColumns()){
            while(position+amount < viewer.maxSequenceLength-1 && viewer.toolTipsHelper.isHidden(position+amount)){
                amount++;
            }
        }
        if(amount == -1 && viewer.toolTipsHelper.hasHiddenColumns()){
            while(position+amount > 0 && viewer.toolTipsHelper.isHidden(position+amount)){
                amount--;
            }
        }

        // The step is clamped to the maximum length, which keeps LARGE_STEP from overflowing.
        if(amount < -viewer.maxSequenceLength){
            amount = -viewer.maxSequenceLength;
        }
        if(amount > viewer.maxSequenceLength){
            amount = viewer.maxSequenceLength;
        }

        int finalPosition = position + amount;
        int sequence = selectedRegions.get(0).getSequences().getMin();

        if(sequence < 0){
            sequence = 0;
        }
        // Multi-row views clamp the target into [0, maxSequenceLength]; single-sequence view wraps
        // negatives instead.
        if(!viewer.isSingleSequenceView()){
            if (finalPosition < 0) {
                finalPosition = 0;
            }
            if (finalPosition > viewer.maxSequenceLength) {
                finalPosition = viewer.maxSequenceLength;
            }
        }
        // A plain move is a zero-width caret at the target. Example: from [5,5) moving right gives
        // [6,6).
        int anchorPosition = finalPosition;

        if(keepContiguous){
            anchorPosition = bounds.getFrom();
            if(bounds.isDirectedLeft()){
                anchorPosition++;
            }
            if(anchorPosition < 0){
                anchorPosition = 0;
            }
        }

        if(viewer.isSingleSequenceView()){
            while(finalPosition < 0){
                finalPosition += viewer.maxSequenceLength;
                anchorPosition += viewer.maxSequenceLength;
            }
        }


        List<SelectedRegion> newRegions = new ArrayList<>();

        // Leftward spans drop both ends by one. Example: extending left from [5,5) gives
        // Interval(4, 3).
        if(finalPosition < anchorPosition){
            anchorPosition--;
            finalPosition--;
        }
        Interval temp = new Interval(anchorPosition, finalPosition);

        // All rows of the first contiguous region get the same span.
        for(SelectedRegion old : selectedRegions){
            newRegions.add(new SelectedRegion(old.getSequences(), temp));
        }

        SequenceViewerSelectionState newState = new SequenceViewerSelectionState(selectionState);
        newState.setSelectedAnnotation((AnnotationPosition)null);
        // Extending keeps other regions through extendRegions; a plain move replaces them all.
        if(keepContiguous){
            newState.extendRegions(newRegions);
        }else {
            newState.setRegions(newRegions);
        }
        applySelectionState(newState);
        // Scrolls toward the moved end on the first row (or row 0 for the consensus).
        scrollToRegion(sequence, sequence, position, finalPosition);
    }

    public void scrollToRegion(int firstSequence, int secondSequence, int firstResidue, int secondResidue) {

        // Nothing to scroll while the viewer is not displayed.
        if(!viewer.displayed){
            return;
        }

        Point2D pos1 = viewer.locations.getResiduePosition(firstSequence, firstResidue);
        Point2D pos2 = viewer.locations.getResiduePosition(secondSequence, secondResidue);

        // Both points are moved half a residue left, so the test uses residue centres.
        pos2.setLocation(pos2.getX() - viewer.viewportLayout.residueWidth / 2.0, pos2.getY());
        pos1.setLocation(pos1.getX() - viewer.viewportLayout.residueWidth / 2.0, pos1.getY());
        Point2D viewPositionOffset = viewer.graphicsTransformer.transform(pos2);

        int left = (int) pos1.getX();
        int top = (int) pos1.getY();
        int right = (int) pos2.getX();
        int bottom = (int) pos2.getY();

        int xMove = right - left;
        int yMove = bottom - top;

        Rectangle current = viewer.canvas.getVisibleRect();

        if (viewer.graphicsTransformer.isWrappingHorizontally()) {

            // Only wrap the horizontal scroll position when scrolling within the bounds of the sequence.

            final int extDisplayCanvasRightHandSide = viewer.canvas.getCanvasWidth() - current.width;

            // With horizontal wrapping, the view jumps between the two copies when the target
            // crosses the middle, or passes the end.
            if (current.x == 0 && secondResidue > viewer.maxSequenceLength / 2) {
                current.translate(extDisplayCanvasRightHandSide, 0);
            }

            if (current.x == extDisplayCanvasRightHandSide && (secondResidue < viewer.maxSequenceLength / 2 || secondResidue > viewer.maxSequenceLength)) {
                current.translate(-extDisplayCanvasRightHandSide, 0);
            }
        }

        Rectangle old = new Rectangle(current);
        // The visible rect shrinks by a margin, at least 30 pixels or five residues horizontally
        // and 30 vertically, capped at half the size minus 5. Scrolling happens only when the
        // target leaves that inner area in the direction of movement.
        old.grow(-Math.min(Math.max(30, (int) viewer.viewportLayout.residueWidth * 5), Math.max(old.width - 10, 0) / 2), -Math.min(30, Math.max(old.height - 10, 0) / 2));
        old.translate(viewer.viewportLayout.getScrollOffsetX(), viewer.viewportLayout.getScrollOffsetY());
        int xScroll = 0;
        int yScroll = 0;
        if (xMove > 0) {
            if (viewPositionOffset.getX() > old.getMaxX()) {
                xScroll = xMove;
            }
        } else if (xMove < 0) {
            if (viewPositionOffset.getX() < old.getMinX()) {
                xScroll = xMove;
            }
        }
        if (yMove > 0) {
            if (viewPositionOffset.getY() > old.getMaxY()) {
                yScroll = yMove;
            }
        } else if (yMove < 0) {
            if (viewPositionOffset.getY() < old.getMinY()) {
                yScroll = yMove;
            }
        }

        if (xScroll != 0 || yScroll != 0) {
            current.translate(xScroll, yScroll);
            viewer.canvas.scrollRectToVisible(current);
        }
    }

    public void moveLeft(boolean keepContiguous, boolean makeBig) {
        moveCursor(-1, keepContiguous, makeBig);
    }

    public void moveRight(boolean keepContiguous, boolean makeBig) {
        moveCursor(1, keepContiguous, makeBig);
    }

    /**
     * Used as "move to the extreme": moveCursor clamps it to the maximum length, and row walks
     * stop at the first boundary.
     */
    private static int LARGE_STEP = 1000000000;

    /**
     * Steps one visible row at a time and stops early at a boundary. Zero rows returns the start
     * unchanged.
     */
    private int advanceBy(int rowIndex, int rows) {
        int direction = rows > 0 ? 1 : -1;
        int absRows = Math.abs(rows);
        int next = rowIndex;
        for (int advanced = 0; advanced < absRows; advanced++) {
            int actuallyNext = nextPositionOf(next, direction);
            if(actuallyNext == Integer.MIN_VALUE){
                break;
            }
            next = actuallyNext;
        }
        return next;
    }

    /**
     * Skips rows that are not visible. Returns Integer.MIN_VALUE below the first index or at the
     * count.
     */
    private int nextPositionOf(int rowIndex, int direction) {
        do {
            rowIndex += direction;
            if(rowIndex < viewer.getFirstSequenceIndex()){
                return Integer.MIN_VALUE;
            }
            if (rowIndex >= viewer.getSequenceCount()) {
                return Integer.MIN_VALUE;
            }
        } while (!viewer.isVisible(rowIndex));
        return rowIndex;
    }

    /**
     * Moves or extends row selection up or down while keeping the same residue ranges. Does
     * nothing while busy or with nothing selected.
     */
    private void moveSequenceSelection(int amount, boolean keepContiguous, boolean makeBig) {

        if (viewer.scrollHelper.isBusy()) {
            return;
        }

        if (makeBig) {
            amount *= 10;
        }

        if (selectionState.getRegions().isEmpty()) {
            return;
        }

        List<SelectedRegion> selectedRegions = selectionState.getRegions();
        List<Interval> selectedBounds = selectionState.getResidueRanges();
        Interval overallBounds = SequenceViewerSelectionState.hull(selectedBounds);

        Interval lastRegionSequence = selectedRegions.get(selectedRegions.size() - 1).getSequences();
        int sequenceToExtendTo = lastRegionSequence.getToInclusive();

        int sequenceToSelect;

        List<Interval> newSequenceRanges;

        // Contig view counts only rows that hold a sequence overlapping the residue hull; a
        // zero-width hull is widened by one.
        if(viewer.viewportLayout.isContigView()){

            List<SelectedRegion> previous = selectionState.getContiguousRegions();
            List<Interval> previousInContiguousOrder = SequenceViewerSelectionState.getSequenceIntervals(previous);

            int firstVisibleSequence;
            int lastVisibleSequence;

            if(previous.isEmpty()){
                firstVisibleSequence = 0;
                lastVisibleSequence = 0;
            }else{
                firstVisibleSequence = viewer.contigOrdering.getRow(previous.get(0).getSequences().getMin());
                lastVisibleSequence = viewer.contigOrdering.getRow(previous.get(previous.size() - 1).getSequences().getMin());
            }

            int nextVisibleSequence = lastVisibleSequence;
            int sign = amount >= 0 ? 1 : -1;
            int leftToMove = Math.abs(amount);
            int endVisibleSequence = lastVisibleSequence;
            while(leftToMove > 0){
                nextVisibleSequence += sign;
                if(nextVisibleSequence < viewer.getFirstSequenceIndex() || nextVisibleSequence >= viewer.contigOrdering.getRowCount()){
                    break; // Can't move any further.
                }
                int delta = overallBounds.getLength() >= 1 ? 0 : 1;
                if(!viewer.contigOrdering.getSequencesInRow(nextVisibleSequence, overallBounds.getMin() - delta, overallBounds.getMaxExclusive() + delta).isEmpty()){
                    endVisibleSequence = nextVisibleSequence;
                    leftToMove -= 1;
                }
            }

            // When no qualifying row is reached, nothing changes and no scroll happens.
            if(endVisibleSequence == lastVisibleSequence){
                return;
            }

            int startVisibleSequence = firstVisibleSequence;
            // A plain move selects only the end row; extending spans from the first previous row.
            if(!keepContiguous){
                startVisibleSequence = endVisibleSequence;
            }

            newSequenceRanges = getIntervalsInRange(overallBounds.getMin(), overallBounds.getMaxExclusive(), startVisibleSequence, endVisibleSequence);
            if(newSequenceRanges.isEmpty()){
                return;
            }

            sequenceToSelect = newSequenceRanges.get(newSequenceRanges.size() - 1).getMin();

            Set<Interval> existing = new LinkedHashSet<Interval>();

            // Extending keeps regions outside the previous run and the new rows, then appends the
            // new rows in order.
            if(keepContiguous){
                for (SelectedRegion selection : selectedRegions) {
                    existing.add(selection.getSequences());
                }

                for(Interval toRemove : previousInContiguousOrder){
                    existing.remove(toRemove);
                }
                for(Interval toRemove : newSequenceRanges){
                    existing.remove(toRemove);
                }
            }

            existing.addAll(newSequenceRanges);
            newSequenceRanges = new ArrayList<Interval>(existing);

        }else {
            // Outside contig view the move starts from the last region's last row, then is clamped
            // to valid rows.
            sequenceToSelect = advanceBy(sequenceToExtendTo, amount);
            if (sequenceToSelect < viewer.getFirstSequenceIndex()) {
                sequenceToSelect = viewer.getFirstSequenceIndex();
            }
            if (sequenceToSelect >= viewer.getSequenceCount()) {
                sequenceToSelect = viewer.getSequenceCount() - 1;
            }

            if(keepContiguous){
                // Extending replaces the last region's rows with a span from its first row to the
                // new row. Other regions are kept.
                Interval newSelection = Interval.forInclusiveRange(lastRegionSequence.getFrom(), sequenceToSelect);

                Set<Interval> existing = new LinkedHashSet<Interval>();
                for (SelectedRegion selection : selectedRegions) {
                    existing.add(selection.getSequences());
                }
                existing.remove(lastRegionSequence);
                existing.add(newSelection);
                newSequenceRanges = new ArrayList<Interval>(existing);

            }else{
                newSequenceRanges = Collections.singletonList(new Interval(sequenceToSelect));
            }
        }

        // Every new row range is combined with every residue range.
        List<SelectedRegion> newSelectedRegions = SequenceViewerSelectionState.combine(
                newSequenceRanges, selectedBounds);

        selectRegionList(newSelectedRegions);

        int firstResidue = overallBounds.getMin();
        int secondResidue = overallBounds.getMin();

        // Scrolls from the previous end row to the new row at the hull's min column.
        scrollToRegion(sequenceToExtendTo, sequenceToSelect, firstResidue, secondResidue);
    }

    public void moveLeftUnit(boolean keepContiguous, boolean makeBig) {

        // A wrapped single sequence moves the caret by one layout row; otherwise the selection
        // moves one sequence up.
        boolean isCursorOnly = viewer.controls.layoutOptions.wrapSingleSequence.get();
        boolean singleSequence = viewer.getSequenceCount() == 1;
        if(isCursorOnly && singleSequence) {
            moveCursor(-viewer.viewportLayout.getRowStep(), keepContiguous, makeBig);
        } else {
            if(warnUpDownSelection()){
                return;
            }

            moveSequenceSelection(-1, keepContiguous, makeBig);
        }
    }

    public void moveRightUnit(boolean keepContiguous, boolean makeBig) {

        boolean isCursorOnly = viewer.controls.layoutOptions.wrapSingleSequence.get();
        boolean singleSequence = viewer.getSequenceCount() == 1;
        if(isCursorOnly && singleSequence) {
            moveCursor(viewer.viewportLayout.getRowStep(), keepContiguous, makeBig);
        } else {
            if(warnUpDownSelection()){
                return;
            }
            moveSequenceSelection(1, keepContiguous, makeBig);
        }
    }

    private boolean warnUpDownSelection() {
        // Warns when more than one sequence exists and exactly one position is fully covered; the
        // count stops at 2. The dialog is skipped during tests.
        if(viewer.getSequenceCount() > 1 && countSelectedPositionsUpTo(2) == 1){
            // Warn if they are trying to select one base from one sequence and pressing up/down as though to select the whole sequence.
            if(!TestGeneious.isRunningTest()) {
                String title = "May not select entire sequence";
                String message = "<html><b>Pressing up or down may not select entire sequence.</b><br><br>Pressing up/down selects the same region in the previous/next sequence. To select entire sequences, " + (SystemUtilities.isMac() ? "command" : "ctrl") + " or shift click on the names instead.</html>";
                Dialogs.showOkDialogWithDontShowAgain(viewer.canvas, "upDownSelectsEntireSequence", message, title);
            }
        }
        // False on every path, so callers go on to move the selection after any dialog.
        return false;
    }

    /**
     * Single-sequence view ignores these keys.
     */
    public void moveToSequenceStart(boolean keepContiguous, boolean makeBig) {
        if(viewer.isSingleSequenceView()){
            return;
        }
        int amount = -LARGE_STEP;
        // Wrapped layout without makeBig moves to the start of the line. Example: line length 60
        // and end 130 give -10, landing on 120.
        if(viewer.controls.layoutOptions.wrapSingleSequence.get() && !makeBig){
            Interval selected = selectionState.getResidueBounds();
            int end = selected.isDirectedLeft() ? selected.getToInclusive() : selected.getToExclusive();
            // Move to the start of the current line
            if(selected.isDirectedLeft()){
                amount = -end % viewer.viewportLayout.lineLength;
            }else{
                amount = -end % viewer.viewportLayout.lineLength;
            }
        }
        moveCursor(amount, keepContiguous, false);
        // makeBig moves the caret to the start, then the selection to the first row.
        if (makeBig) {
            moveSequenceSelection(-LARGE_STEP, keepContiguous, false);
        }
    }

    public void moveToSequenceEnd(boolean keepContiguous, boolean makeBig) {
        if(viewer.isSingleSequenceView()){
            return;
        }
        int amount = LARGE_STEP;
        if(viewer.controls.layoutOptions.wrapSingleSequence.get() && !makeBig){
            Interval selected = selectionState.getResidueBounds();
            int end = selected.isDirectedLeft() ? selected.getToInclusive() : selected.getToExclusive();
            // Move to the end of the current line
            if(end % viewer.viewportLayout.lineLength == 0){
                amount = 0;
            }else{
                amount = viewer.viewportLayout.lineLength - end % viewer.viewportLayout.lineLength;
            }
        }
        moveCursor(amount, keepContiguous, false);
        if (makeBig) {
            moveSequenceSelection(LARGE_STEP, keepContiguous, false);
        }
    }

    public void moveByAmount(int percent, boolean keepContiguous, boolean makeBig) {
        boolean isCursorOnly = viewer.controls.layoutOptions.wrapSingleSequence.get();
        boolean singleSequence = viewer.getSequenceCount() == 1;
        // Up and down keys move ten units, because makeBig is passed as true. With makeBig set,
        // they move to the extreme instead.
        if(isCursorOnly && singleSequence) {
            if (makeBig) {
                moveCursor(percent * LARGE_STEP, keepContiguous, false);
            } else {
                moveCursor(percent * viewer.viewportLayout.getRowStep(), keepContiguous, true);
            }
        } else {
            if (makeBig) {
                moveSequenceSelection(percent * LARGE_STEP, keepContiguous, false);
            } else {
                moveSequenceSelection(percent, keepContiguous, true);
            }
        }
    }

    public void moveUp(boolean contiguous, boolean fastMode){
        moveByAmount(-1, contiguous, fastMode);
    }

    public void moveDown(boolean contiguous, boolean fastMode){
        moveByAmount(1, contiguous, fastMode);
    }

    public void selectByClick(int row, int position, int numberOfClicks, SequenceViewerLocations.Location location) {
        // Clicks, or a consensus row that exists, select a run; otherwise a single column is
        // selected.
        if (numberOfClicks > 0 && (row >= 0 || viewer.consensusBuilder.isBuilt())) {

            int firstSequence = row;
            int lastSequence = row;

            int firstResidue = position;
            int lastResidue = position;

            // Clicks past the end use the last residue; an empty row does nothing.
            CharSequence selectedRow = viewer.residues.getCharSequence(row, true);
            int selectedRowLength = selectedRow.length();
            if (selectedRowLength == 0) {
                return;
            }
            if (firstResidue >= selectedRowLength){
                firstResidue = selectedRowLength - 1;
            }
            if (lastResidue >= selectedRowLength){
                lastResidue = selectedRowLength - 1;
            }
            // Grows the run of the same kind (gap or residue) around the click. Example: "AC--GT"
            // clicked at 3 gives [2,4).
            boolean betweenBases = selectedRow.charAt(firstResidue) == '-';

            while (firstResidue > 0 && (selectedRow.charAt(firstResidue - 1) == '-') == betweenBases) {
                firstResidue--;
            }
            while (lastResidue < selectedRowLength - 1 && (selectedRow.charAt(lastResidue + 1) == '-') == betweenBases) {
                lastResidue++;
            }

            // Double clicks extend across adjacent rows where that same span is all gaps, or all
            // residues, up to 10,000 rows in total.
            if (numberOfClicks > 1) {

                // Extend the selection to neighbouring sequences with the same region

                int sequencesToSearch = SCAN_LIMIT * 1000;
                if (betweenBases) {
                    while (firstSequence > 0
                            && firstSequence > lastSequence - sequencesToSearch
                            && viewer.residues.isGapRange(firstSequence - 1, firstResidue, lastResidue)) {
                        firstSequence--;
                    }
                    while (lastSequence < viewer.getSequenceCount() - 1
                                && firstSequence > lastSequence - sequencesToSearch
                                && viewer.residues.isGapRange(lastSequence + 1, firstResidue, lastResidue)) {
                        lastSequence++;
                    }
                } else {
                    while (firstSequence > 0
                                && firstSequence > lastSequence - sequencesToSearch
                                && viewer.residues.isResidueRange(firstSequence - 1, firstResidue, lastResidue)) {
                        firstSequence--;
                    }

                    while (lastSequence < viewer.getSequenceCount() - 1
                                && firstSequence > lastSequence - sequencesToSearch
                                && viewer.residues.isResidueRange(lastSequence + 1, firstResidue, lastResidue)) {
                        lastSequence++;
                    }
                }
            }

            viewer.selectionManager.selectRegions(new SelectedRegion[]{
                    new SelectedRegion(firstSequence, lastSequence + 1, firstResidue, lastResidue + 1)});
        } else {
            // A single click at the circular origin selects that column on every row.
            if (isCircularOrigin(location)) {
                viewer.selectionManager.selectRegions(new SelectedRegion[]{
                        new SelectedRegion(0, viewer.getSequenceCount(), position, position+1)});
            } else {
                viewer.selectionManager.selectRegions(new SelectedRegion[]{
                        new SelectedRegion(row, row+1, position, position+1)});
            }
        }
    }

    /**
     * Does not reset hoverIndex or hoverFlag.
     */
    public void clearHoverState(){
         hoverSequence = -2;
         hoverTarget = -2;
         hoverEndColumn = -1;
         hoverColumn = -1;
         hoverAnnotation = null;
    }

    private boolean isAnnotationInTrack(AnnotationPosition anno, String trackName){
        if(anno == null){
            return false;
        }
        SequenceViewerAnnotationTrack track = viewer.annotationsManager.getTrack(anno);
        if(track != null && track.getDefinition().getName().equals(trackName)){
            return true;
        }
        return false;
    }

    /**
     * Clears hover and selected annotations belonging to the removed track. The snapshot keeps the
     * cleared state from being announced.
     */
    public void onTrackRemoved(String trackName){
        // Clear hover/selection info so we don't perform operations based off of it
        if(isAnnotationInTrack(hoverAnnotation, trackName)){
            clearHoverState();
        }
        for(AnnotationPosition anno : selectionState.getSelectedAnnotations()){
            if(isAnnotationInTrack(anno, trackName)){
                clearSelection();
                saveSelectionSnapshot();
                break;
            }
        }
    }

    public void onAnnotationDeselected(SequenceAnnotationWrapper deselected) {
        if (deselected.getIdentifier().equals(hoverAnnotation)) {
            clearHoverState();
        }
        // A deselected annotation clears the annotation selection, and the snapshot suppresses
        // announcing it.
        if (deselected.getIdentifier().equals(selectionState.getSelectedAnnotation()) || deselected.isSelected()) {
            clearSelection();
            saveSelectionSnapshot();
        }
    }


    /**
     * Moves selected row indices along with rows start..end that moved by amount. Too complex a
     * selection is left alone.
     */
    public void shiftSelectedRegions(int start, int end, int amount) {
        if(selectionState.isTooComplex(viewer)){
            return;
        }

        clearHoverState();

        Interval range = new Interval(start, end+1);
        Interval rangeShifted = range.offsetBy(amount);

        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : selectionState.getRegions()){

            Interval minimal = region.getSequences();

            // Each region's rows are split at the edges of the moved block and of its destination,
            // so each chunk moves as one.
            IntList2 splitPoints = new IntList2(4);
            splitPoints.add(start);
            splitPoints.add(end+1);
            if(amount > 0){
                if(start+1+amount > end+1){
                    splitPoints.add(start+1+amount);
                }
                splitPoints.add(end+1+amount);
            }else{
                splitPoints.add(start+amount);
                if(end+amount < start){
                    splitPoints.add(end+amount);
                }
            }

            for(Interval chunk : (List<Interval>) (List) minimal.split(splitPoints.toArray())){
                newRegions.add(new SelectedRegion(chunk, region.getResidues()));
            }
        }

        List<SelectedRegion> cleaned = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : newRegions) {
            Interval minimal = region.getSequences();
            int localAmount = 0;
            // Chunks inside the moved block shift by amount; chunks it displaced shift the other
            // way by the block's size. Example: start 2, end 3, amount 2 moves [2,4) to [4,6) and
            // a chunk in [4,6) to [2,4).
            if(range.contains(minimal)){
                localAmount = amount;
            }else if(amount > 0){
                if(minimal.getMin() > range.getMin() && minimal.getMin() <= rangeShifted.getMaxInclusive()){
                    localAmount = -range.getLength();
                }
            }else{
                if(minimal.getMin() < range.getMin() && minimal.getMaxInclusive() >= rangeShifted.getMin()){
                    localAmount = range.getLength();
                }
            }
            cleaned.add(new SelectedRegion(minimal.offsetBy(localAmount), region.getResidues()));
        }

        SequenceViewerSelectionState newSelection = new SequenceViewerSelectionState(cleaned);
        applySelectionState(newSelection);
    }

    /**
     * Maps each selected row index i of 0 or more through columnMapping[i]; the consensus row
     * keeps -1, and fixed regions are kept whole.
     */
    public void remapSelectedColumns(final int[] columnMapping) {
        if(selectionState.isTooComplex(viewer)){
            return;
        }

        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : selectionState.getRegions()){
            if(SequenceViewerSelectionState.isFixed(viewer, region)){
                newRegions.add(region);
            }else{
                for(int i : region.getSequences()){
                    int newPosition = i >= 0
                            ? columnMapping[i]
                            : i;
                    // A mapped row adjacent to the previous new region with the same residues
                    // merges into it. Example: 3→7 and 4→8 give [7,9).
                    if(newRegions.size() > 0){
                        SelectedRegion lastNewRegion = newRegions.get(newRegions.size()-1);
                        if(lastNewRegion.getResidues().equals(region.getResidues())){
                            Interval lastInNew = lastNewRegion.getSequences();
                            Interval combined = null;
                            if(newPosition == lastInNew.getMin()-1){
                                combined = new Interval(newPosition, lastInNew.getMaxExclusive());
                            }else if(newPosition == lastInNew.getMaxExclusive()){
                                combined = new Interval(lastInNew.getMin(), newPosition+1);
                            }
                            if(combined != null){
                                newRegions.set(newRegions.size()-1, new SelectedRegion(combined, lastNewRegion.getResidues()));
                                continue;
                            }
                        }
                    }
                    newRegions.add(new SelectedRegion(new Interval(newPosition), region.getResidues()));
                }
            }
        }
        SequenceViewerSelectionState newSelection = new SequenceViewerSelectionState(newRegions);
        applySelectionState(newSelection);
    }

    /**
     * True when any one interval covers the row's extent; rows below -1 are never selected.
     */
    public boolean isSequenceFullySelected(int seqIndex){
        if(seqIndex < -1){
            return false;
        }
        List<Interval> columns = selectionState.getIntervals(seqIndex);
        if(columns.isEmpty()){
            return false;
        }
        for(Interval interval : columns){
            if(isIntervalFullyCovered(seqIndex, interval)){
                return true;
            }
        }
        return false;
    }

    private boolean isIntervalFullyCovered(int seqIndex, Interval interval) {
        if(seqIndex >= 0){
            SequenceCharSequence seq = viewer.residues.getSequence(seqIndex);
            // Real rows need coverage from their leading gaps to where trailing gaps start; the
            // consensus row needs 0 to its length.
            if(interval.getMin() <= seq.getLeadingGapsLength() && interval.getMaxExclusive() >= seq.getTrailingGapsStartIndex()) {
                return true;
            }
        }else if(interval.getMin() == 0 && interval.getMaxExclusive() >= viewer.residues.getLength(seqIndex)){
            return true;
        }
        return false;
    }

    public boolean isSelectionComplete() {
        // Every row of every region must be covered; an empty selection is complete.
        for(SelectedRegion region : selectionState.getAllRegions()){
            Interval interval = region.getResidues();
            for(int seqIndex : region.getSequences()){
                if(!isIntervalFullyCovered(seqIndex, interval)){
                    return false;
                }
            }
        }
        return true;
    }

    public int getSelectedPositionCount() {
        return countSelectedPositionsUpTo(Integer.MAX_VALUE);
    }
    
    /**
     * @param maximum an upper bound on when to give up counting the selection
     * @return the number of fully selected sequences, the limit if the count reaches it, or -1 if
     * too many sequences had to be checked
     */
    public int countSelectedPositionsUpTo(int maximum) {

        // Counts fully covered rows. Full-width regions count all their rows at once. Stops at
        // maximum, and returns -1 after more than 10,000 row checks.
        int sum = 0;
        int loopCount = 0;
        for(SelectedRegion region : selectionState.getAllRegions()){
            Interval columns = region.getResidues();
            if(columns.getMin() == 0 && columns.getMaxExclusive() == viewer.getMaxSequenceLength()){
                // fast-track for complete selected columns
                sum += region.getSequences().getLength();
                if(sum >= maximum) {
                    return maximum;
                }
                continue;
            }
            for(int seqIndex : region.getSequences()){
                if(isIntervalFullyCovered(seqIndex, columns)){
                    sum++;
                }
                if(sum >= maximum) {
                    return maximum;
                }
                if(loopCount++ > SCAN_LIMIT*1000){
                    return -1;
                }
            }
        }
        return sum;
    }

    /**
     * Circular rows also check copies up to three lengths away, and a positive display length adds
     * a shifted check.
     */
    public boolean isResidueSelected(int row, int column) {
        if(selectionState.containsSequence(row)){
            if(selectionState.isSelected(row, column)){
                return true;
            }
            if(viewer.isSequenceTransformed(row)){
                int len = viewer.residues.getLength(row);
                for(int i = -3; i <= 3; i++){
                    if(selectionState.isSelected(row, column + i * len)){
                        return true;
                    }
                }
            }
            int displayLength = viewer.getDisplayLength();
            if(displayLength > 0){
                if(selectionState.isSelected(row, column + displayLength)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Same range test, with circular copies but no display-length shift.
     */
    public boolean isSelectedInRange(int row, int start, int end){
        if(selectionState.containsSequence(row)) {
            if (selectionState.isRangeSelected(row, start, end)) {
                return true;
            }
            if (viewer.isSequenceTransformed(row)) {
                int len = viewer.residues.getLength(row);
                for (int i = -3; i <= 3; i++) {
                    if (selectionState.isRangeSelected(row, start + i * len, end + i * len)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasSelectionInSequence(int row) {
        return selectionState.containsSequence(row);
    }

    public int getHoverColumn() {
        return hoverColumn;
    }

    public int getHoverEndColumn() {
        return hoverEndColumn;
    }

    public int getHoverSequence() {
        return hoverSequence;
    }

    public int getHoverTarget() {
        return hoverTarget;
    }

    public SequenceAnnotationWrapper getHoverAnnotationWrapper(){
        return hoverAnnotation != null ? viewer.annotationsManager.getWrapper(hoverAnnotation) : null;
    }

    /**
     * Goes through applySelection, so flags, repaint and listeners update. resetSelection below
     * only replaces the field.
     */
    public void selectNothing() {
        applySelection(new SequenceViewerSelectionState(), false, false);
    }

    public void resetSelection() {
        selectionState = new SequenceViewerSelectionState();
    }

    private final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * Listeners fire only from notifySelectionChanged, once per distinct state.
     */
    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void updateRegion(SelectedRegion newRegion, int sequenceToMove){
        selectionState.moveRegion(newRegion, viewer.isSingleSequenceView(), viewer.getSequenceCount(), sequenceToMove, viewer.maxSequenceLength);
        // Changes the region in place and saves a snapshot, so no notification follows.
        saveSelectionSnapshot();
    }

    public void updateRegionRange(SelectedRegion originalRegion, int start, int length){
        selectionState.resizeRegion(originalRegion, viewer.getSequenceCount(), start, length);
        saveSelectionSnapshot();
    }

    public void normalizeSelection(){
        SequenceViewerSelectionState newState = copyOfSelection();
        newState.normalize(viewer);
        // Only when normalizing changes something: flags of the old annotations are cleared, the
        // live state is normalized in place, and the new ones are flagged.
        if(!newState.equals(copyOfSelection())){
            setAnnotationSelection(copyOfSelection(), false);
            getSelectionState().normalize(viewer);
            setAnnotationSelection(copyOfSelection(), true);
        }
    }
    /**
     * Flags move from old to new annotations without notifying listeners.
     */
    public void setSelectedAnnotations(List<AnnotationPosition> ids){
        setAnnotationSelection(getSelectionState(), false);
        getSelectionState().setSelectedAnnotations(ids);
        setAnnotationSelection(getSelectionState(), true);
    }
    /**
     * @param region the region to check
     * @return true if the specified region is now visible
     */
    public boolean ensureRegionVisible(SelectedRegion region) {
        // With a sequence selector showing a selected sequence, a one-row region elsewhere selects
        // row+1 in the selector, and a multi-row region selects entry 0. A failure shows a dialog
        // and returns false.
        boolean isVisible = true;

        int selectedSequenceIndex = viewer.getSelectedSequenceIndex();

        if (selectedSequenceIndex != -1) {
            Interval rows = region.getSequences();

            if (rows.getLength() == 1) {

                if (rows.getFrom() != selectedSequenceIndex) {
                    // selection is in an alternative sequence
                    isVisible = viewer.controls.sequenceSelector.select(rows.getMin() + 1, true);
                }
            } else {
                // selection spans multiple rows : display the first sequence
                isVisible = viewer.controls.sequenceSelector.select(0, true);
            }
        }

        if (!isVisible) {
            Dialogs.showMessageDialog("Could not change visible sequence", "Could Not Change Sequence", null,
                    Dialogs.DialogIcon.INFORMATION);
        }
        return isVisible;
    }

    /**
     * Set selection controller to freeze (true) or unfreeze (false). When frozen the selection cannot be changed.  Use
     * with care, remember to unfreeze when the operation that needs a fixed selection is completed!
     */
    public void setFrozen(boolean freeze) {
        // Blocks applySelection and handleDrag until cleared; other methods still change state.
        frozen = freeze;
    }


    public void setLocked(boolean setLocked) {
        this.locked = setLocked;
    }

    /**
     * @return true if interaction should be locked
     */
    public boolean isInteractionBlocked() {
        // Also blocked whenever the viewer is a sub-viewer, whatever the lock says.
        return locked || viewer.isSubViewer();
    }
}
