/*
 * Holds a sequence viewer's selection together with the mouse hover state, and turns mouse drags,
 * clicks, keyboard moves and row toggles into new selections. The selection is a RegionPairList of
 * row and residue intervals plus an anchor pair. Whole replacements go through setSelection, which
 * normalises the list against the viewer, recomputes startPosition and endPosition, refreshes
 * editor and caret, repaints and notifies listeners. Mouse drags go through extendSelection, which
 * edits the list in place. The anchor pair doubles as the selected annotation: its start is
 * compared with an annotation's position and its end with its frame. In makeBlock, selectColumn,
 * toggleColumn and isColumnSelected the int argument is passed to per-sequence lookups and stored
 * as a row interval.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasLayout.ResidueLocation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.TooltipController;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.IntArray;
import com.nordedex.utilities.Utils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public final class SequenceSelection2 {
    private SequenceViewer2 viewer;

    /**
     * startPosition is the drag anchor. setSelection sets it to the low corner of the selection,
     * and extendSelection re-reads it from the start point when resetAnchor is set and also keeps
     * it as the old anchor. endPosition is the opposite corner or the location under the mouse.
     * Both are package-visible, and setSelection passes them to viewer.scrollTo.
     */
    ResidueLocation startPosition;
    ResidueLocation endPosition;
    /**
     * Returns the anchor end, or -1 when it is negative. getHoverAnnotation and
     * getHoverAnnotationText use this value together with getRow as the annotation index within
     * that sequence.
     */
    public int getColumn() {
        if (selection.getAnchorEnd() >= 0) return selection.getAnchorEnd(); else return -1;
    }

    /**
     * Both fields are set by updateHover and reset to -1 by the annotation removal callbacks and
     * by shiftColumns. hoverColumn comes from the pointer lookup that also reports annotations,
     * hoverEnd from the second lookup, and both are capped at the alignment length.
     */
    private int hoverColumn = -1;
    private int hoverEnd = -1;
    public int getHoverColumn() {
        return hoverColumn;
    }
    public int getHoverEnd() {
        return hoverEnd;
    }

    public int getRow() {
        if (selection.getAnchorStart() >= 0) return selection.getAnchorStart(); else return -1;
    }

    /**
     * -2 marks "no hover row". It is distinct from -1, which getUngappedRange and makeBlock handle
     * as a real row index. isHovering requires this field to be at least 0.
     */
    private int hoverRow = -2;

    public int getHoverRow() {
        return hoverRow;
    }

    /**
     * Is all of the selection within the range?
     **/
    public boolean isSelectionInRange() {
        // Returns true only when every selected row with index 0 or more is all gaps between the
        // selection interval's minimum and its inclusive maximum. The first such row holding any
        // non-gap character there gives false, and rows below 0 are skipped.
        Interval interval = getSelectionInterval();
        for (SequenceRegion block : getSelectionBlocks()) {
            for (int sequenceIndex : block.getRows()) {
                if (sequenceIndex < 0) continue;
                if (!viewer.sequences.isAllGaps(sequenceIndex, interval.getMin(), interval.getMaxInclusive())) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasSelection() {
        return !selection.getBlocks().isEmpty();
    }

    public Interval getSelectionInterval() {
        return selection.getSelectionInterval();
    }

    public Interval getSelectionSpan() {
        return selection.getSelectionSpan();
    }

    public boolean hasSelectedIntervals() {
        return selection.hasIntervals();
    }

    public List<SequenceRegion> getSelectionBlocks() {
        return selection.getBlocks();
    }

    public SequenceRegion getPrimaryBlock() {
        return selection.findSelected();
    }

    /**
     * Collects blocks that cover at least one row but a zero-length residue interval, the same
     * kind of span that getStatusMessage reports as a cursor. It scans getAllBlocks rather than
     * getBlocks.
     */
    public List<SequenceRegion> getInsertionBlocks() {
        List<SequenceRegion> result = new ArrayList<SequenceRegion>();
        for (SequenceRegion block : selection.getAllBlocks()) {
            if (block.getRows().getLength() > 0 && block.getResidues().getLength() == 0) {
                result.add(block);
            }
        }
        return result;
    }

    /**
     * Reads the annotation named by the anchor pair, not by the hover fields. With no anchor end
     * it returns an empty string without querying the annotations.
     */
    public String getHoverAnnotationText() {
        if (getColumn() < 0) return "";
        int hoverRow = getRow();
        return viewer.annotations.getTooltip(hoverRow, getColumn(), -1, false, false);
    }

    /**
     * Same anchor-pair lookup, returning the annotation object, or null when there is no anchor
     * end.
     */
    public EditableAnnotation getHoverAnnotation() {
        if (getColumn() < 0) return null;
        return viewer.annotations.getAnnotation(getRow(), getColumn());
    }

    /**
     * Direction of a drag on a circular sequence. It stays null until extendSelection first
     * decides it from the previous mouse point, and is then kept for the rest of the drag so the
     * range does not jump to the other side of the origin. resetAnchor sets it back to null.
     */
    private Boolean directionForward = null;

    /**
     * The live selection. getSelectionState hands out this same object. extendSelection,
     * clearSelection, addBlock, addBlockWithShift and the annotation callbacks change it in place
     * without refreshing or notifying, while setSelection replaces it and does both.
     */
    private RegionPairList selection;

    /**
     * Annotation index and group under the mouse as last reported by updateHover; -1 means none.
     * Together with hoverRow they identify the hovered annotation.
     */
    private int hoverAnnotationIndex = -1;
    private int annotationGroup = -1;

    /**
     * Reports the hovered annotation index only for the row currently under the mouse, and -1 for
     * any other row.
     */
    public int getHoverIndexForRow(int row) {
        if (row == hoverRow) return hoverAnnotationIndex; else return -1;
    }

    /**
     * An annotation counts as selected when its position equals the anchor start and its frame
     * equals the anchor end. isHoverAnnotation applies the same test to hoverRow and
     * hoverAnnotationIndex.
     */
    public boolean isSelectionAnnotation(EditableAnnotation annotation) {
        return annotation.getPosition() == selection.getAnchorStart() && annotation.getFrame() == selection.getAnchorEnd();
    }
    public boolean isHoverAnnotation(EditableAnnotation annotation) {
        return annotation.getPosition() == hoverRow && annotation.getFrame() == hoverAnnotationIndex;
    }

    /**
     * Hovering means both the hovered row and the annotation index are non-negative. hasCursor
     * tests the anchor pair the same way.
     */
    public boolean isHovering() {
        return hoverRow >= 0 && hoverAnnotationIndex >= 0;
    }
    public boolean hasCursor() {
        return selection.getAnchorStart() >= 0 && selection.getAnchorEnd() >= 0;
    }

    /**
     * Returns the anchor end only for the anchor-start row, otherwise -1.
     */
    public int getColumnForRow(int row) {
        if (row == selection.getAnchorStart()) {
            return selection.getAnchorEnd();
        } else {
            return -1;
        }
    }

    /**
     * Return true if both of the annotations are part of an annotation group and are in the same annotation group.
     */
    public boolean isSameAnnotationGroup(int row, int annotationIndex1, int annotationIndex2)  {
        // All three indices must be set. The first annotation's "annotation group" qualifier must
        // be non-empty and the second's must equal it. Values "g1" and "g1" give true. "" and ""
        // give false, since an empty first value is treated as ungrouped.
        if(annotationIndex1 != -1 && annotationIndex2 != -1 && row != -1) {
            String annotation1 = viewer.annotations.getAnnotation(row, annotationIndex1).toAnnotation().getQualifierValue("annotation group");
            if(annotation1.equals("")) {
                return false;
            }
            String annotation2 = viewer.annotations.getAnnotation(row, annotationIndex2).toAnnotation().getQualifierValue("annotation group");
            if(annotation2.equals(annotation1))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * @param parent A reference to the SequenceViewer
     */
    public SequenceSelection2(SequenceViewer2 parent) {
        // Starts with an empty selection. The hover fields keep their declared "none" values until
        // updateHover runs.
        viewer = parent;
        selection = new RegionPairList();
    }


    /**
     * Replaces the selection and returns whether it equals the previous one, which is why the
     * comparison runs before the field is reassigned. The new list is wrapped in a fresh
     * RegionPairList and made consistent with the viewer before anything reads it. Then editor,
     * caret and status are refreshed, the view optionally scrolls to the new bounds, the canvas
     * repaints, and listeners are told if the selection differs from the last one they saw.
     */
    public boolean setSelection(RegionPairList newSelection, boolean scrollToCursor, boolean alwaysRepaint) {
        boolean sameSelection = selection.equals(newSelection);
        selection = new RegionPairList(newSelection);
        selection.makeConsistent(viewer);
        Interval columnSpan = selection.getColumnSpan();
        Interval sequenceSpan = selection.getSequenceSpan();
        // startPosition takes the smallest row and column of the spans and endPosition their
        // inclusive maxima. For rows 2 to 4 and columns [10,20), scrollTo gets row 2 column 10 and
        // row 4 column 19. Both locations carry the anchor end.
        startPosition = new ResidueLocation(sequenceSpan.getMin(),columnSpan.getMin(), selection.getAnchorEnd(), -1);
        endPosition = new ResidueLocation(sequenceSpan.getMaxInclusive(),columnSpan.getMaxInclusive(), selection.getAnchorEnd(), -1);
        refreshAfterChange();
        if (scrollToCursor) viewer.scrollTo(startPosition, endPosition);
        viewer.repaintCanvas();
        notifySelectionChanged();
        return sameSelection;
    }

    /**
     * Same as setSelection without scrolling. setBlocks and setBlockList wrap their blocks and
     * come here, so all three return whether the selection was unchanged.
     */
    public boolean setSelectionState(RegionPairList selectionState) {
        return setSelection(selectionState, false, false);
    }

    public boolean setBlocks(SequenceRegion... blocks) {
        return setSelectionState(new RegionPairList(blocks));
    }

    public boolean setBlockList(List<SequenceRegion> blocks) {
        return setSelectionState(new RegionPairList(blocks));
    }

    /**
     * Snapshot of the selection at the last notification. Starting as null makes the first
     * comparison unequal under the equals contract, so the first call always goes through.
     */
    private RegionPairList lastNotifiedSelection = null;

    /**
     * Fires only when the selection differs from the last notified snapshot. Repeated calls from
     * setSelection, updateSelectionFromMouse and selectHoveredAnnotation for the same state
     * therefore produce one event. The snapshot is stored before the callbacks run, so a listener
     * that triggers another notification with the same selection gets no second event.
     */
    private void notifySelectionChanged() {
        RegionPairList currentSelection = copySelection();
        if (currentSelection.equals(lastNotifiedSelection)) {
            return;
        }
        lastNotifiedSelection = new RegionPairList(currentSelection);

        viewer.onSelectionChanged();
        viewer.actions.updateEnabled();
        listeners.fire();
    }

    /**
     * Selects every sequence over its full length.
     */
    public void selectCurrentRow() {
        // Covers every row from the viewer's first sequence index up to the sequence count, over
        // residues 0 to the alignment length, without scrolling.
        SequenceRegion block = new SequenceRegion(viewer.getFirstSequenceIndex(), viewer.getSequenceCount(), 0, viewer.alignmentLength);
        setSelection(new RegionPairList(block), false, true);
    }

    /**
     * Return the selected sequence(s) as a string.  One line per sequence.
     * @param includeSequenceNames Whether to include the name of the sequence in the string or if
     * just the sequences should be included.
     */
    public String getSelectedSequenceText(boolean includeSequenceNames, boolean includeSequenceCharacters) {
            // Makes two passes over the selected sequence indices. The first finds the longest
            // name among in-range rows, so the second can pad every "name: " prefix to the same
            // width. Rows outside the first index through sequence count minus one are left out of
            // both passes; for example, row -1 is left out when the first index is 0.
            StringBuilder buffer = new StringBuilder();
            int maxNameLength = 0;
            for (int sequenceIndex : selection.getSequenceIndices()) {
                if (sequenceIndex >= viewer.getFirstSequenceIndex() && sequenceIndex <= viewer.getSequenceCount()-1) {
                    maxNameLength = Math.max(maxNameLength, viewer.sequenceNames.getName(sequenceIndex).length());
                }
            }
            boolean firstLine = true;
            for (int sequenceIndex : selection.getSequenceIndices())  {
                if (sequenceIndex < viewer.getFirstSequenceIndex() || sequenceIndex > viewer.getSequenceCount()-1) continue;
                if (!firstLine) buffer.append("\n");
                firstLine = false;

                if (includeSequenceNames) {
                    String name = viewer.sequenceNames.getName(sequenceIndex);
                    buffer.append(name);
                    if (includeSequenceCharacters) {
                        // With names "A" and "Seq2" the padding adds three spaces after "A: " and
                        // none after "Seq2: ", so the characters start in the same column.
                        buffer.append(": ");
                        // Add padding for alignment
                        for (int i1 = 0, n=maxNameLength-name.length(); i1<n; i1++) {
                            buffer.append(" ");
                        }
                    }
                }
                if (includeSequenceCharacters) {
                    // A circular sequence is repeated 4 times
                    CharSequence sequenceCharacters = viewer.sequences.getSequence(sequenceIndex);
                    // On circular rows, selected intervals may lie beyond the first period. The
                    // fourfold repeat lets them be cut out, and anything past four lengths falls
                    // to the clamp below.
                    if (viewer.isCircular(sequenceIndex)) {
                        sequenceCharacters = CharSequenceUtilities.repeatedCharSequence(sequenceCharacters, 4);
                    }
                    // Each selected interval of the row is appended in order, upper-cased, with no
                    // separator. min and max are clamped to the available length so subSequence
                    // cannot run past the end: with length 100, interval [95,120) yields
                    // characters 95 to 99, and an interval wholly past the end adds nothing.
                    for (Interval interval : selection.getIntervals(sequenceIndex)) {
                        int min = interval.getMin();
                        int max = interval.getMaxExclusive();
                        if (min > sequenceCharacters.length()) {
                            min = sequenceCharacters.length();
                        }
                        if (max > sequenceCharacters.length()) {
                            max = sequenceCharacters.length();
                        }
                        buffer.append(sequenceCharacters.subSequence(min, max).toString().toUpperCase());
                    }
                }
            }
            return buffer.toString();
        }

    /**
     * With warnings enabled, a selection that includes row -1 is refused. Otherwise the selection
     * is deletable whenever it has residue intervals.
     */
    public boolean isSelectionDeletable(boolean disableWarnings) {
        if (!disableWarnings && selection.containsSequence(-1)) return false;
        return selection.hasIntervals();
    }



    /**
     * Runs after selection changes that must show at once. The status text is queued through
     * scheduleStatusUpdate rather than built here.
     */
    private void refreshAfterChange() {
        viewer.editor.refresh();
        viewer.caret.update();
        scheduleStatusUpdate();
    }


    /**
     * One shared Runnable is queued for every status request. It reads the selection and hover
     * fields when it runs, joining the selection message with the hovered-residue suffix.
     */
    private Runnable statusUpdater = new Runnable() {
        /**
         * Shows the description of the current selection and of the
         * residue under the mouse in the status bar.
         */
        public void run() {
            String text = getStatusMessage();
            text += getResidueDescription();
            viewer.statusBar.setStatus(text);
        }
    };

    public void scheduleStatusUpdate() {
        CallSoon.add(statusUpdater, 0, true);
    }

    /**
     * Reschedules the status update when notified.
     */
    private SimpleListener residueChangeListener = new SimpleListener() {
        // getStatusMessage hands this listener to getUngappedIndex for the selection's right end,
        // so a change reported there queues another status update.
        public void objectChanged() {
            scheduleStatusUpdate();
        }
    };


    /**
     * Sets a label to be displayed after the row or selection number in the status message.
     * @param label The label to display.  If null, nothing will be displayed.
     */
    public void setLabel(String label) {
        // safeEquals allows null on either side, so the status is rescheduled only when the label
        // really changes, including to or from null.
        if (!GeneralUtilities.safeEquals(this.label, label)) {
            this.label = label;
            scheduleStatusUpdate();
        }
    }

    /**
     * Appended as " (label)" after the position in every selection status message; null appends
     * nothing.
     */
    private String label = null;

    /**
     * Given a column number will subtract the period (if it is a circular sequence) until the column
     * lies within the first period and then return it, so that columns on the 2nd go round the sequence
     * are reported as positions of the sequence.
      * @param column
     * @return Column wrapped into the period (for circular seqs) else just returns column.
     */
    private int wrapColumnToPeriod(int column) {
        // Subtracts only while sequence 0 wraps circularly, whichever row the column came from.
        // With period 100, column 250 becomes 150 and then 50. Column 0 and negative columns are
        // returned unchanged.
        while(column > 0 && column >= viewer.getPeriod() && viewer.wrapsCircular(0)) {
            column -= viewer.getPeriod();
        }
        return column;
    }

    /**
     * Produces a suffix only when the mouse is over a sequence, the hovered row is at or after the
     * first sequence index, and the hovered column lies within that row's length; otherwise the
     * result is empty. The character is mapped with the nucleotide or amino-acid state table
     * matching the viewer, and an unmapped character also gives an empty result.
     */
    private String getResidueDescription() {
        String description = "";
        int column = getHoverColumn();
        int row = getHoverRow();
        if (viewer.mouseHandler.isOverSequence() && row >= viewer.getFirstSequenceIndex() && column >= 0 && column < viewer.sequences.getLength(row)) {
            char c = viewer.sequences.getCharAt(row, column);
            State mappedState;
            int stateCount;
            if (viewer.isNucleotides()) {
                mappedState = Nucleotides.getState(c);
                stateCount = Nucleotides.getCanonicalStateCount();
            }
            else {
                mappedState = AminoAcids.getState(c);
                stateCount = AminoAcids.getCanonicalStateCount();
            }
            if (mappedState != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(" (");
                // The cases are tested in order. A '-' comes first. Next comes a state whose
                // canonical set covers every canonical state, shown as Unknown. Then an ambiguity
                // with two or more members but fewer than all, listed with " or " between members.
                // Anything else is described as a single state.
                Set<State> canonicalStates = mappedState.getCanonicalStates();
                if (c == '-') {
                    sb.append(c).append("/").append("Gap");
                }
                else if (canonicalStates.size() == stateCount) {
                    sb.append(c).append(" = Unknown");
                }
                else if (canonicalStates.size() > 1 && canonicalStates.size() < stateCount) {
                    sb.append(c);
                    sb.append(" = ");
                    int n=0;
                    for (State state : canonicalStates) {
                        if (n++>0) {
                            sb.append(" or ");
                        }
                        // Each member is described by the first character of its own code, so
                        // describeState's stop-codon check sees the member's code, not the typed
                        // character.
                        sb.append(describeState(state.getCode().charAt(0), state));
                    }
                }
                else {
                    sb.append(describeState(c, mappedState));
                }
                sb.append(")");
                description = sb.toString();
            }
        }
        return description;
    }

    /**
     * This method returns a string, representing the full description of a state
     *
     * @param  c The state's character
     * @param  state the state
     */
    private static String describeState(char c, State state) {
        String join = "/";
        StringBuilder sb = new StringBuilder();
        if (state instanceof AminoAcidState) {
            if (c == '*'){
                return "*" + join + "Stop codon";
            }
            sb.append(((AminoAcidState) state).getCode()).append(join);
            sb.append(((AminoAcidState) state).getThreeLetterName()).append(join);
            sb.append(((AminoAcidState) state).getFullName());
        }
        else {
            if (c == 'U') {
                sb.append('U');
            }
            else {
                sb.append(state.getCode());
            }
        }
        return sb.toString();
    }




    /**
     * Builds the selection part of the status line; with no blocks only the mouse text is
     * returned. Ungapped and original numbering are considered only when there is one block
     * covering one row. For any other selection, Integer.MIN_VALUE stands in as the sequence
     * index, and the ungapped branches never read it. The length of the selected column span picks
     * the form: 0 is a cursor, 1 a single residue, and more a range with a residue count.
     */
    private String getStatusMessage() {
        String residueString = viewer.isProtein() ? "residue" :"base";
        String residuesString = viewer.isProtein() ? "residues" :"bases";
        // Positions are shown 1-based with the default locale's grouping separators. A hovered
        // column of 1233 prints as "Mouse over base 1,234" in an English locale.
        String mouseDescription = viewer.mouseHandler.isOverSequence() && getHoverColumn() >= 0 ? "Mouse over "+residueString+" "+String.format("%,d",getHoverColumn()+1) : "";
        List<SequenceRegion> selectionBlocks = selection.getBlocks();
        if (selectionBlocks.isEmpty()) {
            return mouseDescription;
        }
        Interval columnSpan = getSelectionInterval();
        boolean isSingleInterval = selectionBlocks.size() == 1 && selectionBlocks.get(0).getRows().getLength() == 1 ? true : false;
        int sequenceIndex = isSingleInterval ? selectionBlocks.get(0).getRows().getMin() : Integer.MIN_VALUE;
        boolean useUngapped = isSingleInterval && (viewer.isUngappedNumbering() || viewer.annotations.usesOriginalNumbering(sequenceIndex));
        boolean showUngappedNumbers = isSingleInterval && viewer.isUngappedNumbering();
        Interval displayColumnSpan = columnSpan;
        if (showUngappedNumbers) {
            // When the right end has no ungapped index (a negative result), both ungapped modes
            // are dropped and plain alignment numbers are shown.
            int rightUngapped = viewer.sequences.getUngappedIndex(sequenceIndex, columnSpan.getMaxInclusive(), residueChangeListener);
            if (rightUngapped < 0) {
                showUngappedNumbers = false;
                useUngapped = false;
            }
            else {
                int leftUngapped = showUngappedNumbers ? viewer.sequences.getUngappedIndex(sequenceIndex, columnSpan.getMin(), null) : columnSpan.getMin();
                displayColumnSpan = new Interval(leftUngapped, rightUngapped+1);
                // A left-directed span keeps its direction in displayColumnSpan by being reversed.
                if (columnSpan.isDirectedLeft()) {
                    displayColumnSpan = displayColumnSpan.reverse();
                }
            }
        }
        String originalPositionDescription = "";
        if (useUngapped) {
            // The original position is looked up from both the alignment column and the displayed
            // start, then shown 1-based in parentheses.
            int ungappedPos = viewer.getOriginalIndex(sequenceIndex, columnSpan.getMin(), displayColumnSpan.getMin());
            originalPositionDescription = " (original "+residueString+" " + String.format("%,d",(ungappedPos+1)) + ")";
        }
        String extraSuffix = label != null ? " (" + label + ")" : "";
        // A zero-length span reads "Cursor before" the next position, wrapped into the first
        // period on circular sequences.
        if (columnSpan.getLength() == 0) {
            return "Cursor before "+residueString+" " + String.format("%,d",(wrapColumnToPeriod(columnSpan.getMin()) + 1)) + originalPositionDescription + extraSuffix +
                    ". "+ mouseDescription ;
        }
        else {
            if (columnSpan.getLength() == 1) {
                // When one selected column is a gap and ungapped numbers are shown, the
                // original-position note is rewritten as "before ungapped" followed by the
                // original index of the displayed start.
                if (showUngappedNumbers && viewer.sequences.getCharacters(sequenceIndex).charAt(columnSpan.getMin()) == '-') {
                    originalPositionDescription = " (before ungapped "+residueString+" " + String.format("%,d",viewer.getOriginalIndex(sequenceIndex, columnSpan.getMin(), displayColumnSpan.getMin())+1) + ")";
                }
                return "Selected " + residueString +" " + String.format("%,d",wrapColumnToPeriod(columnSpan.getMin()) + 1) + originalPositionDescription + extraSuffix + ". "+ mouseDescription;
            }
            else {
                String extraUngappedLength = "";
                if (useUngapped) {
                    if (showUngappedNumbers) {
                        // In ungapped mode, both ends of a range are converted to ungapped
                        // indices. The end checked for a gap is getFrom for a left-directed span
                        // and getToInclusive otherwise. If it is a gap, that end's index is
                        // lowered by one before counting |to - from| + 1. The column is taken
                        // modulo the sequence length so charAt stays in range past the first
                        // period. Ungapped ends 4 and 9 report 6 ungapped residues.
                        int period = viewer.sequences.getLength(sequenceIndex);
                        int from = viewer.sequences.getUngappedIndex(sequenceIndex, columnSpan.getFrom(), null);
                        int to = viewer.sequences.getUngappedIndex(sequenceIndex, columnSpan.getToInclusive(), null);

                        CharSequence seq = viewer.sequences.getCharacters(sequenceIndex);
                        if (columnSpan.isDirectedLeft()) {
                            if(seq.charAt(columnSpan.getFrom() % period)=='-') { from--; }
                        } else {
                            if(seq.charAt(columnSpan.getToInclusive() % period)=='-') { to--; }
                        }
                        int ungappedLength = Math.abs(to - from) + 1;
                        String fromDescription = String.format("%,d",(viewer.getOriginalIndex(sequenceIndex, columnSpan.getFrom(), from)+1));
                        String toDescription = String.format("%,d",(viewer.getOriginalIndex(sequenceIndex, columnSpan.getToInclusive(), to)+1));
                        if (ungappedLength == 0) {
                            extraUngappedLength = " (0 ungapped "+residuesString+" before "+residueString+" " + fromDescription + ")";
                        }
                        else if (ungappedLength == 1) {
                            extraUngappedLength = " (1 ungapped "+residueString+" at "+residueString+" " + fromDescription + ")";
                        }
                        else {
                            extraUngappedLength = " ("+String.format("%,d",(ungappedLength))+" ungapped "+residuesString+" from "+residueString+" " + fromDescription + " to " + toDescription + ")";
                        }
                    }
                    else {
                        // With original numbering but alignment-column display, both ends go
                        // through getOriginalIndex with the alignment column as both arguments.
                        String fromDescription = String.format("%,d",(viewer.getOriginalIndex(sequenceIndex, columnSpan.getFrom(), columnSpan.getFrom())+1));
                        String toDescription = String.format("%,d",(viewer.getOriginalIndex(sequenceIndex, columnSpan.getToInclusive(), columnSpan.getToInclusive())+1));
                        extraUngappedLength = " (from original "+residueString+" " + fromDescription + " to " + toDescription +  ")";
                    }
                }

                // The count comes from countSelectedResidues over all blocks, while the from and
                // to positions are the span's ends wrapped into the first period. One nucleotide
                // block of columns [9,12) on one row, with no numbering mode and no label, reads
                // "Selected 3 bases from base 10 to 12."
                return "Selected " + String.format("%,d",countSelectedResidues(selectionBlocks)) + " " + residuesString + " from "+residueString+" " + String.format("%,d",(wrapColumnToPeriod(columnSpan.getFrom()) + 1)) + " to " + String.format("%,d",(wrapColumnToPeriod(columnSpan.getToInclusive()) + 1)) + extraUngappedLength + extraSuffix + ". "+ mouseDescription;
            }
        }
    }


    /**
     * Residue intervals go into a HashSet first, so blocks on different rows with equal residue
     * intervals are counted once: three rows each selected over [10,20) give 10, not 30. Distinct
     * intervals are summed even when they overlap.
     */
    private static int countSelectedResidues(List<SequenceRegion> columnBlocks) {
        Set<Interval> residues = new HashSet<Interval>();
        for(SequenceRegion block : columnBlocks) {
            residues.add(block.getResidues());
        }
        int residueCount = 0;
        for(Interval interval : residues) {
            residueCount += interval.getLength();
        }
        return residueCount;
    }

    /**
     * Extends the selection to the mouse position.
     * @param notifyListeners True if selection listeners should be notified afterwards.
     * @return True if an annotation was selected.
     */
    public boolean updateSelectionFromMouse(Point startPoint, Point previousPoint, Point point, boolean notifyListeners, boolean extend, boolean snapToAnnotation, boolean resetAnchor, boolean addToSelection) {
        boolean result = extendSelection(startPoint,previousPoint, point, extend, snapToAnnotation, resetAnchor, addToSelection);
        viewer.repaintCanvas();
        if (notifyListeners) notifySelectionChanged();
        viewer.actions.updateEnabled();
        return result;
    }

    /**
     * Takes the annotation start from getMinStartModulo and passes it to Utils.inRange with bounds
     * 1 and the sequence length. For a circularly wrapping sequence the upper bound is twice the
     * length and the modulo is the length instead of 0. The length is taken as at least 1.
     * extendSelection subtracts 1 from this value to get its starting column.
     */
    private int getStartColumn(EditableAnnotation annotation) {
        int position = annotation.getPosition();
        int length = Math.max(1, viewer.sequences.getLength(position));
        int lengthPlusPeriod = viewer.wrapsCircular(position) ? length + length : length;
        int modulo = viewer.wrapsCircular(position) ? length : 0;
        return Utils.inRange(annotation.getMinStartModulo(modulo),1,lengthPlusPeriod);
    }

    /**
     * Same bounds and modulo rules applied to the annotation's end from getMaxEndModulo.
     */
    private int getEndColumn(EditableAnnotation annotation) {
        int position = annotation.getPosition();
        int length = Math.max(1, viewer.sequences.getLength(position));
        int lengthPlusPeriod = viewer.wrapsCircular(position) ? length + length : length;
        int modulo = viewer.wrapsCircular(position) ? length : 0;
        return Utils.inRange(annotation.getMaxEndModulo(modulo),1,lengthPlusPeriod);
    }

    /**
     * Circular sequences keep intervals that run past the alignment end or below zero; other
     * sequences are clipped to 0 through the alignment length.
     */
    private Interval clipToSequence(int seqIndex, Interval interval) {
        return viewer.wrapsCircular(seqIndex) ? interval : interval.clipToRange(0, viewer.alignmentLength);
    }

    /**
     * Extends the selection to the coordinates of the point parameters.
     *
     * @param extend True if the current selection is extended rather than started from the anchor.
     * @param snapToAnnotation True if the end point may snap to an annotation under the mouse.
     * @param resetAnchor True if the anchor is taken again from the start point.
     * @param addToSelection True if the new regions are added to the current selection.
     * @return true if an annotation was selected
     */
    private boolean extendSelection(Point startPoint, Point previousPoint, Point point, boolean extend, boolean snapToAnnotation, boolean resetAnchor, boolean addToSelection) {
        // Core of mouse selection. It reads the pointer location twice and picks the anchor and
        // the far end. A click on an annotation selects that annotation; otherwise a plain residue
        // range is taken, adjusted for circular sequences. Rows are then chosen (packed or not),
        // combined with the residue intervals, and written by adding, replacing or setting.
        // Returns true only when the annotation branch ran.
        boolean flag = false;
        ResidueLocation oldAnchor = startPosition;
        // Extending with nothing selected starts from a zero-width block on row 0 at column 0, so
        // the spans read below exist.
        if (extend && selection.getBlocks().isEmpty())
            selection = new RegionPairList(new SequenceRegion(0, 1, 0, 0));
        // Snapshot used at the end so the refresh runs only when the selection really changed.
        RegionPairList oldSelection = new RegionPairList(selection);
        // endPosition comes from the lookup whose first flag is true, annotationLocation from the
        // one whose first flag is false. Only the latter's annotation index decides snapping, and
        // when snapping the anchor is re-read the same way.
        endPosition = viewer.layout.locationAt(point, true, false, false, true);
        ResidueLocation annotationLocation = viewer.layout.locationAt(point, false, false, false, true);
        // Extending always allows snapping to an annotation.
        if (extend)
            snapToAnnotation = true;
        if (snapToAnnotation && annotationLocation.annotationIndex >= 0) {
            endPosition = annotationLocation;
            if (resetAnchor)
                startPosition = viewer.layout.locationAt(startPoint, false, false, false, true);
        } else {
            // Without snapping, both ends lose their annotation index, so a drag that began on an
            // annotation becomes a plain range.
            if (resetAnchor)
                startPosition = viewer.layout.locationAt(startPoint, true, false, false, true);
            startPosition.annotationIndex = -1;
            endPosition.annotationIndex = -1;
        }
        List<SequenceRegion> resPairs = selection.getCurrentBlocks();
        List<Interval> lastCols = RegionPairList.rowsOf(resPairs);
        Interval selectionInterval = RegionPairList.spanOf(RegionPairList.residuesOf(resPairs));
        Interval colInterval = RegionPairList.spanOf(lastCols);
        // Extending keeps the start of the current row span and residue span and moves only the
        // far end; otherwise both starting values come from the anchor. For a left-directed
        // current interval the residue start is raised by one, the same adjustment moveCursor
        // applies.
        int seqIndex1 = extend ? colInterval.getFrom() : startPosition.row;
        int seqIndex2 = endPosition.row;
        int from = extend ? selectionInterval.getFrom() : startPosition.column;
        int to = endPosition.column;
        if (extend && selectionInterval.isDirectedLeft())
            from++;
        List<Interval> annotationBlocks = new ArrayList<Interval>();
        // Only a click without movement that lands on an annotation takes this branch; any drag
        // takes the residue-range branch.
        if (startPoint.equals(point) && endPosition.annotationIndex >= 0) {
            int seqIndex = startPosition.row;
            int annotationIndex = endPosition.annotationIndex;
            EditableAnnotation annotation = viewer.annotations.getAnnotation(seqIndex, annotationIndex);
            int annotationFrom = getStartColumn(annotation);
            int annotationTo = getEndColumn(annotation);
            // On a circular sequence the annotation is moved one period toward the anchor column
            // when its centre is more than half a period away. With period 1000, annotation 10 to
            // 30 (centre 20) and anchor 900, 900 exceeds 520, so the annotation becomes 1010 to
            // 1030.
            if (viewer.wrapsCircular(seqIndex)) {
                int period = viewer.sequences.getLength(seqIndex);
                int annotationCenter = (annotationFrom + annotationTo) / 2;
                if (from > annotationCenter + period / 2) {
                    annotationFrom += period;
                    annotationTo += period;
                } else if (from < annotationCenter - period / 2) {
                    annotationFrom -= period;
                    annotationTo -= period;
                }
            }
            // Extending onto an annotation on the old anchor's row runs from the annotation
            // recorded on the old anchor (its far edge) or from the anchor column, to the far edge
            // of the clicked annotation. Annotation ends are reduced by 1. When otherFrom ends
            // above otherTo, the range is built right to left. The anchor annotation is then
            // cleared, so the result is a plain range.
            boolean changing = oldAnchor != null && oldAnchor.row == seqIndex;
            if (extend && changing) {
                int otherIndex = oldAnchor.annotationIndex;
                boolean hasOther = otherIndex >= 0;
                EditableAnnotation otherAnnotation = hasOther ? viewer.annotations.getAnnotation(seqIndex, otherIndex) : null;
                int otherFrom;
                int otherTo;
                if (annotationFrom < from) {
                    if (hasOther) {
                        otherFrom = Math.max(getStartColumn(otherAnnotation), getEndColumn(otherAnnotation)) - 1;
                    } else {
                        otherFrom = from - 1;
                    }
                    otherTo = Math.min(annotationFrom, annotationTo) - 1;
                } else {
                    if (hasOther) {
                        otherFrom = Math.min(getStartColumn(otherAnnotation), getEndColumn(otherAnnotation)) - 1;
                    } else {
                        otherFrom = from;
                    }
                    otherTo = Math.max(annotationFrom, annotationTo) - 1;
                }
                if (otherFrom > otherTo) {
                    from = otherFrom + 1;
                    to = otherTo;
                } else {
                    from = otherFrom;
                    to = otherTo + 1;
                }
                selection.setAnchorEnd(-1);
                startPosition.annotationIndex = -1;
                endPosition.annotationIndex = -1;
                annotationBlocks.add(clipToSequence(seqIndex, RegionPairList.residueRange(from, to)));
            } else {
                // Otherwise the whole annotation is selected, one residue block per annotation
                // interval, clipped unless the sequence wraps circularly.
                from = annotationFrom - 1;
                to = annotationTo;
                for (SequenceAnnotationInterval annotationInterval : annotation.getIntervals()) {
                    annotationBlocks.add(clipToSequence(seqIndex, annotationInterval.asInterval()));
                }
            }
            // startPosition and endPosition are moved to the outer ends of the selected blocks.
            Interval rangeOfAnnotation = RegionPairList.spanOf(annotationBlocks);
            startPosition.column = rangeOfAnnotation.getFrom();
            endPosition.column = rangeOfAnnotation.getToInclusive();
            flag = true;
        } else {
            boolean circular = viewer.wrapsCircular(startPosition.row);
            if (resetAnchor)
                directionForward = null;
            if (circular && previousPoint != null) {
                int period = viewer.sequences.getLength(startPosition.row);
                // The direction is fixed on the first drag step. It is forward if the previous
                // mouse residue is at or after the anchor, decided by horizontal pixel position
                // when they are equal, and inverted when the two lie more than half a period
                // apart. With period 100, anchor 5 and mouse residue 95, 95 ≥ 5 says forward, but
                // the distance 90 exceeds 50, so the drag goes backward.
                if (directionForward == null) {
                    int mouseResidue = viewer.layout.locationAt(previousPoint, true, false, false, true).column;
                    boolean directionForward1 = mouseResidue >= startPosition.column;
                    if (mouseResidue == startPosition.column)
                        directionForward1 = viewer.coordinates.toCanvasPoint(previousPoint).getX() > viewer.coordinates.toCanvasPoint(startPoint).getX();
                    if (Math.abs(mouseResidue - startPosition.column) > period / 2)
                        directionForward1 = !directionForward1;
                    directionForward = directionForward1;
                }
                // A forward drag pushes an end that lies left of the anchor one period right. A
                // backward drag makes the anchor lie right of the end. With period 100, anchor 50
                // and end 40 backward, the end becomes 140 and the anchor 150, a leftward range of
                // ten residues.
                if (directionForward) {
                    if (to < from)
                        to += period;
                } else {
                    if (to < from)
                        to += period;
                    if (to > from)
                        from += period;
                }
            } else if (circular && extend) {
                int offset = to - selectionInterval.getToInclusive();
                if (offset > viewer.alignmentLength / 2)
                    from += viewer.alignmentLength;
                else if (offset < -viewer.alignmentLength / 2)
                    to += viewer.alignmentLength;
            }
            annotationBlocks.add(RegionPairList.residueRange(from, to));
        }
        List<Interval> columnBlocks = new ArrayList<Interval>();
        // In packed display, rows are found through rowPacker, so the range covers every sequence
        // packed into the rows between the two ends that overlaps the columns. When collapsed, the
        // target row is limited to at most 0. Extending starts from the first current block's row.
        if (viewer.displayOptions.isPacked()) {
            if (extend)
                seqIndex1 = lastCols.get(0).getFrom();
            int fromRow = viewer.rowPacker.getRow(seqIndex1);
            int toRow = viewer.rowPacker.getRow(seqIndex2);
            if (viewer.displayOptions.isCollapsed())
                toRow = Math.min(0, toRow);
            columnBlocks.addAll(getIntervalsBetweenRows(from, to, fromRow, toRow));
        } else {
            // Unpacked display uses one contiguous range of sequence indices between the two ends.
            columnBlocks.add(RegionPairList.rowRange(seqIndex1, seqIndex2));
        }
        // Rows and residue intervals are combined. With addToSelection they are added; on a fresh,
        // non-extending drag with resetAnchor they replace the intervals; in every other case they
        // are set over the current regions.
        List<SequenceRegion> newPairs = RegionPairList.combine(columnBlocks, annotationBlocks);
        if (addToSelection)
            selection.addRegions(newPairs);
        else if (!extend && resetAnchor)
            selection.replaceIntervals(newPairs);
        else
            selection.setRegions(newPairs);
        // Only editor, caret and status are refreshed here; repainting and notification are left
        // to updateSelectionFromMouse.
        if (!oldSelection.equals(selection))
            refreshAfterChange();
        return flag;
    }

    /**
     * Walks the packed rows between the two in ascending order, turning each sequence in a row
     * that overlaps the column range into a one-row interval. When fromRow is below toRow on
     * screen order reversed, that is fromRow > toRow, the list is reversed so it runs from the
     * starting row toward the end row.
     */
    private List<Interval> getIntervalsBetweenRows(int from, int to, int fromRow, int toRow) {
        List<Interval> columnBlocks = new ArrayList<Interval>();
        boolean reverse = fromRow > toRow;

        for(int row = Math.min(fromRow,toRow); row <= Math.max(fromRow,toRow); row++)
        {
            for(int col : viewer.rowPacker.getSequencesInRow(row, Math.min(from, to), Math.max(from, to)))
            {
                columnBlocks.add(new Interval(col, col + 1));
            }
        }
        if (reverse) {
            Collections.reverse(columnBlocks);
        }
        return columnBlocks;
    }



    /**
     * Returns a separate RegionPairList built from the live one. getSelectionState instead returns
     * the live object, and changes made to it skip normalisation, refresh and notification.
     */
    public RegionPairList copySelection() {
        return new RegionPairList(selection);
    }

    public RegionPairList getSelectionState() {
        return selection;
    }

    /**
     * Selects one row over the extent of its non-gap residues, via makeBlock.
     */
    public boolean selectColumn(int column) {
        return setBlocks(makeBlock(column, column));
    }

    /**
     * Sorts the caller's list in place, then gives each row its own block covering its non-gap
     * residues.
     */
    public boolean selectColumns(List<Integer> columnList) {
        Collections.sort(columnList);
        List<SequenceRegion> columnBlocks = new ArrayList<SequenceRegion>();
        for (int column : columnList) {
            columnBlocks.add(makeBlock(column,column));
        }
        return setBlockList(columnBlocks);
    }

    public boolean extendSelectionTo(int column) {
        // Packed display walks packed rows from the first current block's row to the target, in
        // the direction of travel; when collapsed, both ends become the lesser of 0 and the target
        // row. Each row is mapped to a sequence index through the renderer and the first segment.
        // Indices below -1 are skipped, and every other row gets its own block over its ungapped
        // range, replacing the whole selection.
        if (viewer.displayOptions.isPacked()) {
            List<SequenceRegion> blocks = viewer.sequenceSelection.getSelectionState().getCurrentBlocks();
            int firstColumn = column;
            if (blocks.size() > 0) {
                firstColumn = blocks.get(0).getRows().getFrom();
            }
            int fromRow = viewer.rowPacker.getRow(firstColumn);
            int toRow = viewer.rowPacker.getRow(column);
            if (viewer.displayOptions.isCollapsed()) {
                fromRow = Math.min(0, toRow);
                toRow = Math.min(0, toRow);
            }

            List<SequenceRegion> newBlocks = new ArrayList<SequenceRegion>();
            List<SequenceViewerRenderer.Segment> allSegments = viewer.rendering.getSegments();

            int start = Math.min(fromRow, toRow);
            int end = Math.max(fromRow, toRow);
            int dir = fromRow < toRow ? 1 : -1;
            int unGappedIndex = -3;
                for  (int row = fromRow; row >= start && row <= end; row+=dir) {
                    unGappedIndex = viewer.rendering.renderer.getSequenceIndex(allSegments.get(0),row);
                    if (unGappedIndex < -1) continue;
                    newBlocks.add(new SequenceRegion(new Interval(unGappedIndex), getUngappedRange(unGappedIndex)));
                }
            return setBlockList(newBlocks);
        }
        
        // Unpacked display treats the last block's first row as the anchor, or the target itself
        // when nothing is selected. That block is dropped, the anchor-to-target rows are removed
        // from the remaining blocks, and a new block from anchor to target is appended. With
        // blocks on rows 2 and 5 and target 8, row 2 stays and rows 5 to 8 form the new last
        // block.
        List<SequenceRegion> columnBlocks = selection.getBlocks();
        int firstColumn = column;
        if (columnBlocks.isEmpty()) {
            columnBlocks = new ArrayList<SequenceRegion>();
        }
        else {
            firstColumn = columnBlocks.get(columnBlocks.size()-1).getRows().getFrom();
            columnBlocks.remove(columnBlocks.size()-1);
        }
        columnBlocks = subtractInterval(Interval.forInclusiveRange(firstColumn, column), columnBlocks);
        columnBlocks.add(makeBlock(firstColumn, column));
        return setBlockList(columnBlocks);
    }

    /**
     * Row -1 spans the whole alignment. Other rows run from the end of their leading gaps to the
     * start of their trailing gaps, so "--AC-G--" gives [2,6).
     */
    private Interval getUngappedRange(int sequenceIndex) {
        if (sequenceIndex == -1) {
            return new Interval(0, viewer.alignmentLength);
        }
        SequenceCharSequence chars = viewer.sequences.getSequence(sequenceIndex);
        return new Interval(chars.getLeadingGapsLength(), chars.getTrailingGapsStartIndex());
    }

    /**
     * A row that is not fully covered, even if partly selected, is removed from every block and
     * re-added over its full non-gap extent. A fully covered row is simply removed.
     */
    public boolean toggleColumn(int column) {
        boolean select = !isColumnSelected(column);
        List<SequenceRegion> currentSelection = new ArrayList<SequenceRegion>(selection.getBlocks());
        List<SequenceRegion> newSelection = subtractInterval(new Interval(column), currentSelection);
        if (select) {
            newSelection.add(makeBlock(column, column));
        }
        return setBlockList(newSelection);

    }

    /**
     * Works on row intervals only. Each block overlapping toSubtract keeps its rows before and
     * after it, each with the original residue interval: rows [0,10) minus [3,5) leave [0,3) and
     * [5,10).
     */
    private List<SequenceRegion> subtractInterval(Interval toSubtract, List<SequenceRegion> blocks) {
        List<SequenceRegion> blockList = new ArrayList<SequenceRegion>();
        for (SequenceRegion block : blocks) {
            Interval block1 = block.getRows();
            Interval block2 = block.getResidues();
            if (!block1.intersects(toSubtract)) {
                blockList.add(block);
            }
            else {
                if (block1.getMin() < toSubtract.getMin()) {
                    blockList.add(new SequenceRegion(new Interval(block1.getMin(), toSubtract.getMin()), block2));
                }
                if (block1.getMaxInclusive() > toSubtract.getMaxInclusive()) {
                    blockList.add(new SequenceRegion(new Interval(toSubtract.getMaxInclusive()+1, block1.getMaxExclusive()), block2));
                }
            }
        }
        return blockList;
    }

    /**
     * Builds one block over rows from through to, in either order. Its residue interval spans the
     * non-gap parts of all those rows, from the smallest leading-gap length to the largest
     * trailing-gap start: leading gaps 3 and 5 with trailing starts 40 and 38 give [3,40). A value
     * below -1 takes the other end's value. Row -1 forces the start to 0 and the end to at least
     * its length.
     */
    private SequenceRegion makeBlock(int from, int to) {
        if (from < -1) from = to;
        if (to < -1) to = from;
        int minRemainingResidue = Integer.MAX_VALUE;
        int maxRemainingResidue = 0;
        for (int columnIndex = Math.min(from,to); columnIndex <= Math.max(from,to); columnIndex++) {
            if (columnIndex >= 0) {
                SequenceCharSequence characters = viewer.sequences.getSequence(columnIndex);
                minRemainingResidue = Math.min(minRemainingResidue, characters.getLeadingGapsLength());
                maxRemainingResidue = Math.max(maxRemainingResidue, characters.getTrailingGapsStartIndex());
            }
            else if (columnIndex >= -1) {
                minRemainingResidue = 0;
                maxRemainingResidue = Math.max(viewer.sequences.getLength(columnIndex), maxRemainingResidue);
            }
        }

        return new SequenceRegion(Interval.forInclusiveRange(from, to), new Interval(minRemainingResidue, maxRemainingResidue));
    }

    /**
     * Moves the end of the current-row selection by positionsToMove residues, or ten times that
     * with scrollOnly. The moving end is the first current block's toExclusive, one higher for a
     * left-directed interval, and the step is clamped to one alignment length either way.
     * Non-circular rows clamp the end to 0 through the alignment length; circular rows instead
     * wrap a negative end forward by whole lengths. Every current block keeps its rows and gets
     * the same new residue interval.
     */
    private void moveCursor(int positionsToMove, boolean keepAnchor,  boolean scrollOnly) {
        if(scrollOnly)
            positionsToMove *= 10;

        List<SequenceRegion> selectionBlocksForARow = selection.getCurrentBlocks();
        if(selectionBlocksForARow.isEmpty())
            return;
        Interval originalResidueInterval = selectionBlocksForARow.get(0).getResidues();
        int anchor = originalResidueInterval.getToExclusive();
        if(originalResidueInterval.isDirectedLeft())
            anchor++;

        if(positionsToMove < -viewer.alignmentLength)
            positionsToMove = -viewer.alignmentLength;
        if(positionsToMove > viewer.alignmentLength)
            positionsToMove = viewer.alignmentLength;

        // A cursor at [10,10) stepped right without keepAnchor becomes a zero-width interval at
        // 11. With keepAnchor the other end stays at getFrom, so [10,12) stepped right becomes
        // [10,13).
        int finalFrom = anchor + positionsToMove;
        int originX = selectionBlocksForARow.get(0).getRows().getMin();
        if(originX < 0)
            originX = 0;

        if(!viewer.wrapsCircular(originX))
        {
            if(finalFrom < 0)
                finalFrom = 0;
            if(finalFrom > viewer.alignmentLength)
                finalFrom = viewer.alignmentLength;
        }
        int finalTo = finalFrom;

        if (keepAnchor) {
            finalTo = originalResidueInterval.getFrom();
            if (originalResidueInterval.isDirectedLeft()) {
                finalTo++;
            }
            if (finalTo < 0) {
                finalTo = 0;
            }
        }

        if(viewer.wrapsCircular(originX))
        {
            while(finalFrom < 0)
            {
                finalFrom += viewer.alignmentLength;
                finalTo += viewer.alignmentLength;
            }
        }

        List<SequenceRegion> newSelection = new ArrayList<SequenceRegion>();
        // When the moved end is left of the kept end, both are lowered by one, matching the +1
        // that this method and extendSelection apply when they read a left-directed interval back.
        if (finalFrom < finalTo) {
            finalTo--;
            finalFrom--;
        }
        Interval newInterval = new Interval(finalTo, finalFrom);
        for (SequenceRegion sequenceRegion : selectionBlocksForARow) {
            newSelection.add(new SequenceRegion(sequenceRegion.getRows(), newInterval));
        }

        RegionPairList newSelectionState = new RegionPairList(selection);
        // keepAnchor sets the regions over the current ones; otherwise replaceIntervals is used,
        // as for a fresh drag in extendSelection.
        if (keepAnchor) newSelectionState.setRegions(newSelection);
        else newSelectionState.replaceIntervals(newSelection);

        setSelectionState(newSelectionState);
        // Scrolls along the first block's row from the old end column to the new one.
        scrollToSpan(originX, originX, anchor, finalFrom);
    }


    // Scrolls when the moved end leaves the inner part of the visible area
    private void scrollToSpan(int from, int to, int anchorStart, int anchorEnd) {
        // Both ends are converted to canvas points shifted left by half a character. The visible
        // rectangle is shrunk by a horizontal margin of the larger of 30 and five characters, and
        // a vertical margin of 30, each capped at half of the size minus 10. It is then moved by
        // the display offsets. With 8-pixel characters and a 60-pixel view, the horizontal margin
        // is min(40, 25) = 25.
        Point2D leftLocation = viewer.layout.pointAt(from, anchorStart, null);
        Point2D rightLocation = viewer.layout.pointAt(to, anchorEnd, null);
        rightLocation.setLocation(rightLocation.getX() - viewer.displayOptions.charWidth/2.0, rightLocation.getY());
        leftLocation.setLocation(leftLocation.getX() - viewer.displayOptions.charWidth/2.0, leftLocation.getY());
        Point2D movedPoint = viewer.coordinates.toViewPoint(rightLocation);
        int x = (int)leftLocation.getX();
        int y = (int)leftLocation.getY();
        int x1 = (int)rightLocation.getX();
        int y1 = (int)rightLocation.getY();
        int deltaX = x1 - x;
        int deltaY = y1 - y;
        int amountToScrollX = 0;
        int amountToScrollY = 0;
        Rectangle visibleArea = viewer.canvas.getVisibleRect();
        Rectangle scrollActiveArea = new Rectangle(visibleArea);
        scrollActiveArea.grow(
                -Math.min(Math.max(30, (int)viewer.displayOptions.charWidth*5), Math.max(scrollActiveArea.width-10, 0)/2),
                -Math.min(30, Math.max(scrollActiveArea.height -10, 0)/2)
        );

        scrollActiveArea.translate(viewer.displayOptions.getOffsetX(), viewer.displayOptions.getOffsetY());
        // The view shifts by the full distance between the ends, but only along an axis where the
        // moved end has left that inner area in the direction of motion.
        if(deltaX > 0)
        {
            if(movedPoint.getX() > scrollActiveArea.getMaxX())
                amountToScrollX = deltaX;
        } else
        if(deltaX < 0)
            if(movedPoint.getX() < scrollActiveArea.getMinX())
                amountToScrollX = deltaX;
        if(deltaY > 0)
        {
            if(movedPoint.getY() > scrollActiveArea.getMaxY())
                amountToScrollY = deltaY;
        } else
        if(deltaY < 0)
            if(movedPoint.getY() < scrollActiveArea.getMinY())
                amountToScrollY = deltaY;
        if(amountToScrollX != 0 || amountToScrollY != 0)
        {
            visibleArea.translate(amountToScrollX, amountToScrollY);
            viewer.canvas.scrollRectToVisible(visibleArea);
        }
    }

    

    public void stepLeft(boolean keepAnchor, boolean scrollOnly) {
        moveCursor(-1, keepAnchor, scrollOnly);
    }

    public void stepRight(boolean keepAnchor, boolean scrollOnly) {
        moveCursor(1, keepAnchor, scrollOnly);
    }

    /**
     * Step large enough that moveCursor's clamp to one alignment length, and moveByColumns
     * stopping at the last visible sequence, turn it into "as far as possible" for line-start,
     * line-end and scrollOnly moves.
     */
    private static final int FULL_SHIFT = 1000000000;

    // Moves from index by step visible sequences; stops at the last one found
    private int moveByColumns(int index, int step) {
        // With sequences 0 to 4 where 2 is hidden, moving from 1 by +2 visits 3 and then 4. Moving
        // from 3 by +5 stops at 4 once findNextColumn reports the end.
        int currentColumn = index;
        int direction = step > 0 ? 1 : -1;
        for (int i=Math.abs(step); i>0; i--) {
            int newColumn = findNextColumn(currentColumn, direction);
            if (newColumn == Integer.MIN_VALUE) {
                return currentColumn; // Don't try to find any more columns
            }
            currentColumn = newColumn;
        }
        return currentColumn;
    }

    // 从当前索引+ step开始找出下一个可获取索引。
    private int findNextColumn(int index, int step) {
        // Returns Integer.MIN_VALUE as soon as the index leaves the range from the first sequence
        // index to the sequence count; moveByColumns treats that as the signal to stop. Invisible
        // indices are stepped over.
        do {
            index += step;
            if (index < viewer.getFirstSequenceIndex()) {
                return Integer.MIN_VALUE;
            }
            if (index >= viewer.getSequenceCount()) {
                return Integer.MIN_VALUE;
            }
        }
        while (!viewer.isVisible(index));
        return index;
    }

    private void moveRowsBy (int step, boolean keepAnchor, boolean scrollOnly)
    {
        // Moves the row end of the selection by step rows, ten times as many with scrollOnly,
        // keeping every selected residue interval.
        if(scrollOnly)
            step *= 10;

        if(selection.getBlocks().isEmpty())// nothing selected
            return;

        List<SequenceRegion> allSelectedBlocks = selection.getBlocks();
        List<Interval> allSelectedResidues = selection.getResidueIntervals();
        Interval residueSpan = RegionPairList.spanOf(allSelectedResidues);

        // End point of selection
        Interval currentRowInterval = allSelectedBlocks.get(allSelectedBlocks.size() - 1).getRows();
        int lastColumn = currentRowInterval.getToInclusive();
        int finalColumn;
        List<Interval> newBlocks;

        // In packed display, only packed rows holding a sequence that overlaps the selection's
        // residue span are counted, and the walk stops at the row bounds. If no such row lies in
        // that direction, nothing changes. Rows from firstRow to the target become one-row
        // intervals; without keepAnchor only the target row is used.
        if(viewer.displayOptions.isPacked())
        {
            List<SequenceRegion> currentRegionsForARow = selection.getCurrentBlocks();
            List<Interval> columnIntervals = RegionPairList.rowsOf(currentRegionsForARow);
            int firstRow;
            int currentRow;
            if (currentRegionsForARow.isEmpty()) {
                firstRow = 0;
                currentRow = 0;
            } else {
                firstRow = viewer.rowPacker.getRow(currentRegionsForARow.get(0).getRows().getMin());
                currentRow = viewer.rowPacker.getRow(currentRegionsForARow.get(currentRegionsForARow.size() - 1).getRows().getMin());
            }
            int row = currentRow;
            int stepTemp = step >= 0 ? 1 : -1;
            int remaining = Math.abs(step);
            int previousNonBlankRow = currentRow;

            while(remaining > 0)
            {
                row += stepTemp;
                if(row < viewer.getFirstSequenceIndex() || row >= viewer.rowPacker.getRowCount())
                    break;
                if(!viewer.rowPacker.getSequencesInRow(row, residueSpan.getMin(), residueSpan.getMaxExclusive()).isEmpty())
                {
                    previousNonBlankRow = row;
                    remaining--;
                }
            }

            if(previousNonBlankRow == currentRow)
                return;// already there no need to move

            int finalRow = previousNonBlankRow;
            if(!keepAnchor)
                firstRow = finalRow;

            List<Interval> newRegionsForARow = getIntervalsBetweenRows(residueSpan.getMin(), residueSpan.getMaxExclusive(), firstRow, finalRow);
            if(newRegionsForARow.isEmpty())
                return;
            finalColumn = newRegionsForARow.get(newRegionsForARow.size() - 1).getMin();
            // The LinkedHashSet keeps the other selected row intervals in their order, drops the
            // current row's intervals and any copies of the new ones, and appends the new ones
            // last.
            Set<Interval> allBlocks = new LinkedHashSet<Interval>();
            if(keepAnchor)
            {
                for(SequenceRegion block : allSelectedBlocks)
                    allBlocks.add(block.getRows());

                allBlocks.removeAll(columnIntervals);
                allBlocks.removeAll(newRegionsForARow);
            }
            allBlocks.addAll(newRegionsForARow);
            newBlocks = new ArrayList<Interval>(allBlocks);

        } else {
            // In unpacked display, visible sequences are stepped from the last block's last row,
            // clamped to the valid index range. keepAnchor replaces only the last block's rows
            // with its start through the new row; otherwise the selection collapses to that single
            // row.
            finalColumn = moveByColumns(lastColumn, step);
            if(finalColumn < viewer.getFirstSequenceIndex())
                finalColumn = viewer.getFirstSequenceIndex();
            if(finalColumn >= viewer.getSequenceCount())
                finalColumn = viewer.getSequenceCount() - 1;

            if(keepAnchor)
            {
                Interval changedBlock = Interval.forInclusiveRange(currentRowInterval.getFrom(), finalColumn);
                Set<Interval> intervals = new LinkedHashSet<Interval>();
                for(SequenceRegion block : allSelectedBlocks)
                    intervals.add(block.getRows());

                intervals.remove(currentRowInterval);
                intervals.add(changedBlock);
                newBlocks = new ArrayList<Interval>(intervals);
            } else
            {
                newBlocks = Collections.singletonList(new Interval(finalColumn));
            }
        }
        // All residue intervals are combined with the new rows, and scrolling follows the move
        // from the old last row to the new one at the leftmost selected residue.
        setSelectionState(RegionPairList.combine(newBlocks, allSelectedResidues));
        scrollToSpan(lastColumn, finalColumn, residueSpan.getMin(), residueSpan.getMin());
    }



    public void moveLeftByUnit(boolean keepAnchor, boolean scrollOnly) {
        // In a wrapped view holding one sequence, left and right move the cursor by one line of
        // residues; otherwise they move between rows.
        if (viewer.wrapping.isWrapped() && viewer.getSequenceCount() == 1) {
            moveCursor(-viewer.displayOptions.getLineStep(), keepAnchor, scrollOnly);
            return;
        }
        moveRowsBy(-1, keepAnchor, scrollOnly);
    }

    public void moveRightByUnit(boolean keepAnchor, boolean scrollOnly) {
        if (viewer.wrapping.isWrapped() && viewer.getSequenceCount() == 1) {
            moveCursor(viewer.displayOptions.getLineStep(), keepAnchor, scrollOnly);
            return;
        }
        moveRowsBy(1, keepAnchor, scrollOnly);
    }

    public void moveToLineStart(boolean keepAnchor, boolean scrollOnly) {
         // Does nothing when sequence 0 is circular. Unwrapped views, and scrollOnly, move the
         // cursor to the row start through FULL_SHIFT. In a wrapped view the end moves to its
         // line's start: with line length 60 and end 130, Java gives -130 % 60 = -10, so it lands
         // on 120. scrollOnly then also moves to the first row.
         if (viewer.isCircular(0)) return;
         int moveAmount = -FULL_SHIFT;
         if (viewer.wrapping.isWrapped() && !scrollOnly) {
             Interval selectionInterval = selection.getColumnSpan();
             int finalPosition = selectionInterval.isDirectedLeft() ? selectionInterval.getToInclusive() : selectionInterval.getToExclusive();
             if (selectionInterval.isDirectedLeft()) {
                 moveAmount = -finalPosition % viewer.displayOptions.lineLength;
             }
             else {
                 moveAmount = -finalPosition % viewer.displayOptions.lineLength;
             }
         }
         moveCursor(moveAmount, keepAnchor, false);
        if (scrollOnly) moveRowsBy(-FULL_SHIFT, keepAnchor, false);
     }


    public void moveToLineEnd(boolean keepAnchor, boolean scrollOnly) {
        // In a wrapped view the end moves to the next line boundary: with line length 60, an end
        // at 130 moves by 60 - 10 = 50 to 180, while an end already at 120 stays. Otherwise it
        // moves as far right as possible, and scrollOnly also moves to the last row.
        if (viewer.isCircular(0)) return;
        int moveAmount = FULL_SHIFT;
        if (viewer.wrapping.isWrapped() && !scrollOnly) {
            Interval selectionInterval = selection.getColumnSpan();
            int finalPosition = selectionInterval.isDirectedLeft() ? selectionInterval.getToInclusive() : selectionInterval.getToExclusive();
            if (finalPosition % viewer.displayOptions.lineLength == 0) moveAmount = 0;
            else {
                moveAmount = viewer.displayOptions.lineLength - finalPosition % viewer.displayOptions.lineLength;
            }

        }
        moveCursor(moveAmount, keepAnchor, false);
        if (scrollOnly) moveRowsBy(FULL_SHIFT, keepAnchor, false);
    }

    /**
     * @param keepAnchor keep the anchor point
     * @param scrollOnly If true, moves as far as possible in the given direction instead of by the given units.
     *
     */
    public void moveByUnits(int units, boolean keepAnchor, boolean scrollOnly) {
        // Without scrollOnly, this passes true as scrollOnly into moveCursor or moveRowsBy, so
        // each unit becomes ten line steps or ten rows through their multipliers. With scrollOnly
        // it moves FULL_SHIFT per unit, reaching the far end. Wrapped single-sequence views move
        // along residues; other views move between rows.
        if (viewer.wrapping.isWrapped() && viewer.getSequenceCount() == 1) {
            if (scrollOnly) {
                moveCursor(units * FULL_SHIFT, keepAnchor, false);
            }
            else {
                moveCursor(units*viewer.displayOptions.getLineStep(), keepAnchor, true);
            }
        }
        else {
             if (scrollOnly) {
                 moveRowsBy(units * FULL_SHIFT, keepAnchor, false);
             }
            else {
                 moveRowsBy(units, keepAnchor, true);
            }
        }
    }

    public void moveLeft(boolean keepAnchor, boolean scrollOnly) {
        moveByUnits(-1, keepAnchor, scrollOnly);
    }

    public void moveRight(boolean keepAnchor, boolean scrollOnly) {
        moveByUnits(1, keepAnchor, scrollOnly);
    }

    public void selectRunAt(int rowNumber, int columnIndex, int residueNumber) {
        // With residueNumber above 0, selects the horizontal run around the column (clamped to the
        // row) whose characters match the clicked one in being gaps or not. Above 1, the run also
        // grows up and down through rows that are entirely gaps, or entirely residues, over the
        // same columns. An empty row leaves the selection unchanged. In "AC--GT", column 2 gives
        // columns [2,4) on that row.
        if (residueNumber > 0) {
            int startRow = rowNumber;
            int endRow = rowNumber;
            int startColumn = columnIndex;
            int endColumn = columnIndex;
            CharSequence rowCharacters = viewer.sequences.getCharacters(rowNumber);
            int rowLength = rowCharacters.length();
            if (rowLength == 0) return;
            if (startColumn >= rowLength) startColumn = rowLength-1;
            if (endColumn >= rowLength) endColumn = rowLength-1;
            boolean beforeRunIsGap = rowCharacters.charAt(startColumn) == '-';
            while (startColumn > 0 && (rowCharacters.charAt(startColumn-1) == '-') == beforeRunIsGap) {
                startColumn--;
            }
            while (endColumn < rowLength-1 && (rowCharacters.charAt(endColumn+1) == '-') == beforeRunIsGap) {
                endColumn++;
            }
            if (residueNumber > 1) {
                if (beforeRunIsGap) {
                    // find vertical run of gaps
                    while (startRow > 0 && viewer.sequences.isAllGaps(startRow - 1, startColumn, endColumn)) {
                        startRow--;
                    }
                    while (endRow < viewer.getSequenceCount()-1 && viewer.sequences.isAllGaps(endRow + 1, startColumn, endColumn)) {
                        endRow++;
                    }
                }
                else {
                    // find vertical run of residues
                    while (startRow > 0 && viewer.sequences.isAllResidues(startRow - 1, startColumn, endColumn)) {
                        startRow--;
                    }
                    while (endRow < viewer.getSequenceCount()-1 && viewer.sequences.isAllResidues(endRow + 1, startColumn, endColumn)) {
                        endRow++;
                    }
                }    
            }
            viewer.sequenceSelection.setBlocks(new SequenceRegion(startRow, endRow + 1, startColumn, endColumn + 1));
        }
        else {
            // Otherwise only the single clicked cell is selected.
            viewer.sequenceSelection.setBlocks(new SequenceRegion(rowNumber, rowNumber+1, columnIndex, columnIndex+1));
        }
    }

    /**
     * Call when an annotation is deleted.  This notifies the selection that the annotation at the specified
     * sequence and annotation indices no longer exists, and allows it to update its internal state accordingly
     */
    public void onAnnotationRemoved(int rowNumber, int annotationIndex) {
        // Resets the hover fields to their initial "none" values when the removed annotation is
        // the hovered one, and clears both anchors when it is the selected one. No repaint or
        // notification follows.
        if (hoverRow == rowNumber && annotationIndex == hoverAnnotationIndex) {
            hoverRow = -2;
            hoverAnnotationIndex = -1;
            hoverColumn = -1;
            hoverEnd = -1;
        }
        if (selection.getAnchorStart() == rowNumber && annotationIndex == selection.getAnchorEnd()) {
            selection.setAnchorEnd(-1);
            selection.setAnchorStart(-1);
        }
    }

    /**
     * Call when the given annotation is deleted; clears it as hover and selected annotation.
     */
    public void onAnnotationDeleted(EditableAnnotation annotation) {
        // Same effect as onAnnotationRemoved, identifying the annotation by its position and
        // frame.
        if (hoverRow == annotation.getPosition() && hoverAnnotationIndex == annotation.getFrame()) {
            hoverRow = -2;
            hoverEnd = -1;
            hoverColumn = -1;
            hoverAnnotationIndex = -1;
        }
        if (selection.getAnchorEnd() == annotation.getFrame() && selection.getAnchorStart() == annotation.getPosition()) {
            selection.setAnchorEnd(-1);
            selection.setAnchorStart(-1);
        }
    }



    /**
     * Call when an annotation's index changes.  This allows the index of the selected and hover
     * annotations to be updated without altering which one is selected.
     * @param rowNumber
     * @param annotationIndex
     * @param newAnnotationIndex
     */
    public void onAnnotationMoved(int rowNumber, int annotationIndex, int newAnnotationIndex) {
        // Renumbers the hover index and the anchor end so the same annotation stays hovered or
        // selected after its index changes; the row is kept.
        if (hoverRow == rowNumber && annotationIndex == hoverAnnotationIndex) {
            hoverAnnotationIndex = newAnnotationIndex;
        }
        if (selection.getAnchorStart() == rowNumber && annotationIndex == selection.getAnchorEnd()) {
            selection.setAnchorEnd(newAnnotationIndex);
        }
    }


    public EditableAnnotation getAnnotationAt(int hoverIndex) {
        return selection.getAnnotation(hoverIndex);
    }

    /**
     * Updates the hover state and the tooltip for the current mouse location.
     * @param point The current mouse pointer.
     */
    public void updateHover(Point point) {
        // Get the position before and after the mouse pointer.
        ResidueLocation atLocation = viewer.layout.locationAt(point, false, true, true, true);
        // Columns past the alignment end are capped at the alignment length.
        ResidueLocation afterLocation = viewer.layout.locationAt(point, true, false, false, true);
        int column = atLocation.column;


        int endColumn = afterLocation.column;

        if (endColumn > viewer.alignmentLength) endColumn = viewer.alignmentLength;

        if (column > viewer.alignmentLength) column = viewer.alignmentLength;

        boolean needsTooltipUpdate = false;
        // Hover fields change only when the row, annotation, column or end changed. A full repaint
        // and tooltip update are needed when the annotation index or group changes, or when the
        // row changes with an annotation hovered before or after. Otherwise only the old and new
        // end columns are repainted across all rows.
        if (atLocation.row != hoverRow || atLocation.annotationIndex != hoverAnnotationIndex || column != hoverColumn || endColumn!=hoverEnd) {
            if ((atLocation.row != hoverRow && (atLocation.annotationIndex >= 0 || hoverAnnotationIndex >= 0)) || atLocation.annotationIndex != hoverAnnotationIndex || atLocation.group != annotationGroup) {
                needsTooltipUpdate = true;
            }
            if (!needsTooltipUpdate) {
                viewer.columnRepainter.repaintColumn(-1 , viewer.getSequenceCount(), hoverEnd);
                viewer.columnRepainter.repaintColumn(-1, viewer.getSequenceCount(), endColumn);
            }
                
            else {
                viewer.repaintCanvas();
            }
            hoverRow = atLocation.row;  // Row
            hoverColumn = column;  // Column
            hoverEnd = endColumn;
            hoverAnnotationIndex = atLocation.annotationIndex;  // Annotation Index
            annotationGroup = atLocation.group;
            // The annotation is highlighted only when a tooltip update was triggered and an
            // annotation is actually under the mouse.
            if (needsTooltipUpdate && hoverRow >= 0 && hoverAnnotationIndex >= 0) {
                viewer.annotations.highlight(hoverRow, hoverAnnotationIndex, annotationGroup);
            }
            scheduleStatusUpdate();
        }

        // The tooltip is recomputed on every call. It shows the annotation tooltip when one is
        // hovered, is replaced by the go-to text over a referenced sequence, and gets null when
        // neither applies.
        String description = null;
        TooltipController.PreferredLocation tooltipLocation = TooltipController.PreferredLocation.BelowMouse;
        if (hoverAnnotationIndex >= 0) {
            description = viewer.annotations.getTooltip(hoverRow, hoverAnnotationIndex, annotationGroup, true, true);
            tooltipLocation =  TooltipController.PreferredLocation.BelowMouse;
        }

        if (viewer.mouseHandler.getReferencedSequence() >= 0) {
            description = "Go to referenced sequence";
            tooltipLocation =  TooltipController.PreferredLocation.BelowMouse;
        }

        viewer.tooltipController.showTooltip(description, tooltipLocation);
    }

    /**
     * selects the currently hovered
     * annotation - if any - or unsets the currently selected
     * annotation otherwise.
     *
     * @param keepAnchor If true and the hovered annotation is already selected, the annotation selection is unset instead
     */
    public void selectHoveredAnnotation(boolean keepAnchor) {
        // When keepAnchor is set and the hovered annotation is already the anchor, the anchors are
        // cleared instead, toggling the selection off. The final notify adds no second event after
        // setSelectionState has already notified; on the clearing path it is the only
        // notification.
        boolean newSelectionExists = false;
        if (hoverAnnotationIndex >= 0) {
            newSelectionExists = true;
            if (keepAnchor &&
                    selection.getAnchorEnd() == hoverAnnotationIndex && selection.getAnchorStart() == hoverRow) {
                newSelectionExists = false;
            }
        }
        if (newSelectionExists) {
            RegionPairList selectionState = new RegionPairList(selection);
            selectionState.setAnchorEnd(hoverAnnotationIndex);
            selectionState.setAnchorStart(hoverRow);
            if (hoverAnnotationIndex >= 0) {
                EditableAnnotation annotation = viewer.annotations.getAnnotation(hoverRow, hoverAnnotationIndex);
                selectionState = selectionFromAnnotation(annotation);
            }
            setSelectionState(selectionState);
        }
        else {
            clearSelection();
        }

        notifySelectionChanged();
    }

    /**
     * Resets only the anchor pair and leaves the selected regions in place. No refresh, repaint or
     * notification happens here, unlike clearSelectionState.
     */
    public void clearSelection() {
        selection.setAnchorEnd(-1);
        selection.setAnchorStart(-1);
    }

    public RegionPairList selectionFromAnnotation(EditableAnnotation annotation) {
        // Builds one region per annotation interval, all on the annotation's row and clipped
        // unless the sequence wraps circularly. The anchor pair is the row and the frame, so
        // isSelectionAnnotation recognises the result.
        List<SequenceRegion> newRowCRs = new ArrayList<SequenceRegion>();
        int seqIndex = annotation.getPosition();
        Interval columnInterval = new Interval(seqIndex, seqIndex+1);
        for (SequenceAnnotationInterval annotationInterval : annotation.getIntervals()) {
            newRowCRs.add(new SequenceRegion(columnInterval,
                    clipToSequence(annotation.getPosition(), annotationInterval.asInterval())));
        }

        return new RegionPairList(newRowCRs, seqIndex, annotation.getFrame());
    }

    /**
     * Fired by notifySelectionChanged after the viewer's own selection callbacks and the action
     * update.
     */
    private final SimpleListenerManager listeners = new SimpleListenerManager();
    public void addSelectionListener(SimpleListener listener) {
        listeners.add(listener);
    }


    /**
     * Adds a block to the selection, shifted by the given amount when the sequences are circular.
     */
    public void addBlockWithShift(SequenceRegion block, int shiftAmount) {
        // The shift and the period apply only when sequence 0 wraps circularly; otherwise both are
        // passed as 0. The live selection changes without refresh or notification.
        selection.addShiftedRegion(block, viewer.wrapsCircular(0) ? shiftAmount : 0, viewer.wrapsCircular(0) ? viewer.alignmentLength : 0);
    }

    public void addBlock(SequenceRegion block) {
        selection.addRegion(block);
    }


    /**
     * Moves the selected blocks along with a range of rows that has been moved by an offset.
     *
     * @param minColumn startcolumn number
     * @param maxColumn endcolumn number
     * @param offset    amount to adjust the columns by
     */
    public void shiftColumns(int minColumn, int maxColumn, int offset) {
        // When rows minColumn..maxColumn move by offset, the hover is cleared. Each block is split
        // at the edges of the moved rows and of where they land. Pieces inside the moved rows
        // shift by offset, and pieces they displace shift the other way by the number of moved
        // rows. Moving rows 2 to 4 by +3 turns a block on rows [2,5) into [5,8), and a block on
        // row 5 into row 2.
        hoverRow = -2;
        hoverAnnotationIndex = -1;
        hoverColumn = -1;
        hoverEnd = -1;
        Interval beforeInterval = new Interval(minColumn, maxColumn + 1);
        Interval afterInterval = beforeInterval.offsetBy(offset);
        List<SequenceRegion> blocks = new ArrayList<SequenceRegion>();
        for (SequenceRegion block : selection.getBlocks()) {
            Interval columnInterval = block.getRows();
            // Split each block at the boundaries of the moved range
            IntArray intervalPieces = new IntArray(4);
            intervalPieces.add(minColumn);
            intervalPieces.add(maxColumn + 1);
            if (offset > 0) {
                if (minColumn + 1 + offset > maxColumn + 1) {
                    intervalPieces.add(minColumn + 1 + offset);
                }
                intervalPieces.add(maxColumn + 1 + offset);
            }
            else {
                intervalPieces.add(minColumn +  offset);
                if (maxColumn +  offset < minColumn) {
                    intervalPieces.add(maxColumn +  offset);
                }
            }
            for (Interval piece : columnInterval.split(intervalPieces.trimmedArray())) {
                blocks.add(new SequenceRegion(piece, block.getResidues()));
            }
        }

        List<SequenceRegion> newBlocks = new ArrayList<SequenceRegion>();
        for (SequenceRegion block : blocks) {
            Interval columnInterval = block.getRows();
            int amountToStep = 0;
            if (beforeInterval.contains(columnInterval)) {
                amountToStep = offset;
            }
            else if (offset > 0) {
                if (columnInterval.getMin() > beforeInterval.getMin() && columnInterval.getMin() <= afterInterval.getMaxInclusive()) {
                    amountToStep = -beforeInterval.getLength();
                }
            }
            else if (columnInterval.getMin() < beforeInterval.getMin() && columnInterval.getMaxInclusive() >= afterInterval.getMin()) {
                amountToStep = beforeInterval.getLength();
            }           
            newBlocks.add(new SequenceRegion(columnInterval.offsetBy(amountToStep), block.getResidues()));
        }
        setSelectionState(new RegionPairList(newBlocks));
    }


    /**
     * Returns true if every sequence in the selection is selected over all of its non-gap extent.
     */
    public boolean isAllSelected() {
        // True when every selected row is covered over its full non-gap extent, as judged by
        // isColumnSelected.
        for (int row : selection.getSequenceIndices()) 
            if (!isColumnSelected(row))
                return false;
        return true;
    }

    public boolean isColumnSelected(int column) {
        // Row -1 needs an interval starting at 0 that reaches at least its length. Other rows need
        // one interval that starts at or before the end of the leading gaps and ends at or after
        // the start of the trailing gaps: for "--AC-G--", [1,7) qualifies and [3,7) does not. Rows
        // below -1 are never selected.
        if (column < -1) return false;
        List<Interval> selectionsForCurrentColumn = selection.getIntervals(column);
        if (selectionsForCurrentColumn.isEmpty()) return false;

        for (Interval interval : selectionsForCurrentColumn) {
            if (column >= 0 ) {
                SequenceCharSequence sequenceCharacters = viewer.sequences.getSequence(column);
                if (interval.getMin() <= sequenceCharacters.getLeadingGapsLength() &&
                        interval.getMaxExclusive() >= sequenceCharacters.getTrailingGapsStartIndex()) {
                    return true;
                }
            }
            else {
                if (interval.getMin() == 0 && interval.getMaxExclusive() >= viewer.sequences.getLength(column)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public int countSelectedRows() {
        // Counts only rows that isColumnSelected finds fully covered; partly selected rows are
        // left out.
        int count = 0;
        for (int row : selection.getSequenceIndices())
            if (isColumnSelected(row))
                count++;
        return count;
    }

    /**
     * finds out if cell ( i.e. residueIndex, row) ) is within any of the intervals in the current selection.
     * @param aRow which row to search
     * @param aResidueIndex the residue index to look for
     */
    public boolean isCellSelected(int aRow, int aResidueIndex) {
         // A circular row also matches when the residue shifted by up to three periods either way
         // is selected. With period 100, residue 5 counts as selected if a selected interval
         // contains 205.
         if( selection.containsSequence(aRow) )
            {
                if( selection.containsResidue(aRow, aResidueIndex) )
                    return true;

                if( viewer.wrapsCircular(aRow) )
                {
                    int period = viewer.sequences.getLength(aRow);
                    for(int times = -3; times <= 3; times++)
                        if( selection.containsResidue(aRow, aResidueIndex + times * period) )
                            return true;

                }
            }
            return false;
    }

    public boolean isIntervalSelected(int aRow, int minResidueIndex, int maxResidueIndexExclusive) {
        // Same period search for a whole range, with one shift applied to both ends.
        if( selection.containsSequence(aRow) )
        {
            if( selection.containsResidues(aRow, minResidueIndex, maxResidueIndexExclusive) )
                return true;
            if( viewer.wrapsCircular(aRow) )
            {
                int period = viewer.sequences.getLength(aRow);
                for(int times = -3; times <= 3; times++)
                    if( selection.containsResidues(aRow, minResidueIndex + times * period, maxResidueIndexExclusive + times * period) )
                        return true;

            }
        }
        return false;
    }

    /**
     * Determine whether a particular sequence is represented (wholly or partially) in the current selection.
     * @param sequenceIndex the index of the sequence being looked for
     * @return true if the sequence is represented (wholly or partially) in the current selection
     */
    public boolean isRowSelected(int sequenceIndex) {
        return selection.containsSequence(sequenceIndex);
    }

    public void clearSelectionState() {
        // Unlike clearSelection, goes through setSelection, so both blocks and anchors are dropped
        // and refresh, repaint and notification all happen.
        setSelection(new RegionPairList(), false, false);
    }
}
