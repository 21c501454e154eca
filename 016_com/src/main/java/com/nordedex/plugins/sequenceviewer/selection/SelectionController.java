/*
 * Keeps the sequence viewer's selection and mouse-hover state and turns mouse drags, annotation
 * clicks, keyboard moves and sequence reordering into new selections. Most changes build a
 * SequenceViewerSelectionState and pass it to setSelectionState. That method refreshes caches,
 * recomputes the anchor and current locations, repaints and calls notifySelectionChanged, which
 * skips any state equal to the last one announced. Drags go through applyDragSelection instead,
 * which edits the state in place using the anchor, the current location and a remembered drag
 * direction. updateHover keeps the hover fields current. The status-bar text is rebuilt later
 * through CallSoon from the selection, the selected annotation and the hover position.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.ZoomController;
import com.nordedex.plugins.sequenceviewer.TooltipOptions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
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
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public final class SelectionController {
    /**
     * Owning viewer; every sequence, layout, coordinate, annotation and painting lookup in this
     * class goes through it.
     */
    private SequenceViewerController viewer;
    /**
     * Current selection. setSelectionState replaces it, while drag handling, annotation clearing
     * and the deletion and insertion adjustments change it in place.
     */
    private SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState();
    /**
     * Fixed end of a range or drag. setSelectionState sets it to the minimum sequence and residue
     * of the most recent regions; a drag that starts a new selection sets it from the anchor
     * point.
     */
    CanvasLayout.Location anchorLocation;

    public int getSelectedAnnotationNumber() {
        // Any negative stored number is reported as -1.
        return selectionState.getSelectedAnnotationNumber() >= 0 ? selectionState.getSelectedAnnotationNumber() : -1;
    }

    public int getSelectedAnnotationSequence() {
        // -1 is kept as a valid sequence; anything below it is reported as -2, the value the hover
        // state also uses for no sequence.
        return selectionState.getSelectedAnnotationSequence() >= -1 ? selectionState.getSelectedAnnotationSequence() : -2;
    }

    public boolean isSelectionInResidueRange() {
        // One bounding residue interval over the whole selection is tested against every selected
        // sequence, not each region's own residues.
        Interval index = getBoundingSelectedResidues();
        for(SelectedRegion region : getSelectedRegions()) {
            for(int seqIndex : region.getSelectedSequences()) {
                // Sequences numbered below 0 are skipped. With no regions the loops do nothing and
                // the result is true.
                if (seqIndex >= 0) {
                    // The answer is false as soon as any selected sequence has a non-gap character
                    // in the bounding interval.
                    if (!viewer.sequenceStore.isAllGaps(seqIndex, index.getMin(), index.getMaxInclusive())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean hasSelectedRegions() {
        return !selectionState.getSelectedRegions().isEmpty();
    }

    public Interval getBoundingSelectedResidues() {
        return selectionState.getBoundingSelectedResidues();
    }

    public Interval getBoundingSelectedSequences() {
        return selectionState.getBoundingSelectedSequences();
    }

    public boolean isSomethingSelected() {
        return selectionState.isSomethingSelected();
    }

    public List<SelectedRegion> getSelectedRegions() {
        return selectionState.getSelectedRegions();
    }

    public SelectedRegion getFirstNonEmptySelectedRegion() {
        return selectionState.getFirstNonEmptySelectedRegion();
    }

    public List<SelectedRegion> getSelectedRegionsWithoutResidues() {
        // Collects regions that cover at least one sequence but zero residues, i.e. zero-width
        // cursor positions between columns.
        List<SelectedRegion> result = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : selectionState.getSelectedRegionsReference()) {
            if (region.getSelectedSequences().getLength() > 0 && region.getSelectedResidues().getLength() == 0) {
                result.add(region);
            }
        }
        return result;
    }

    /**
     * Direction of a drag on a wrap-around sequence. It is null until the first move decides it,
     * and is reset when a new selection starts. After that it stays fixed, so dragging across the
     * origin does not flip the direction.
     */
    private Boolean dragForward = null;
    /**
     * Moving end of the selection, paired with anchorLocation.
     */
    CanvasLayout.Location currentLocation;
    /**
     * Hover state: hoverSequence -2 means not over any sequence and -1 in the other fields means
     * none. hoverResidue comes from the annotation-aware lookup and hoverEndResidue from the exact
     * lookup, and updateHover limits both to gapOffset.
     */
    private int hoverSequence = -2, hoverResidue = -1, hoverEndResidue = -1, hoverAnnotation = -1, hoverIntervalNumber = -1;

    public int getHoveredAnnotationNumber(int sequenceNumber) {
        return (sequenceNumber == hoverSequence) ? hoverAnnotation : -1;
    }

    public boolean isAnnotationSelected (AnnotationRecord2 annotation) {
        // Both the sequence and the annotation number must match, because annotation numbers
        // repeat across sequences.
        return (annotation.getSequenceNumber() == selectionState.getSelectedAnnotationSequence() &&
                annotation.getAnnotationNumber() == selectionState.getSelectedAnnotationNumber());
    }

    public boolean isAnnotationHovered(AnnotationRecord2 annotation) {
        return (annotation.getSequenceNumber() == hoverSequence && annotation.getAnnotationNumber() == hoverAnnotation);
    }

    public boolean isHoveringAnnotation() {
        // Sequence -1 counts as a real sequence here; only -2 means no hover.
        return hoverSequence >= -1 && hoverAnnotation >= 0;
    }

    public boolean hasSelectedAnnotation() {
        return selectionState.getSelectedAnnotationSequence() >= -1 && selectionState.getSelectedAnnotationNumber() >= 0;
    }

    public int getSelectedAnnotationNumberForSequence(int sequenceNumber) {
        return sequenceNumber == selectionState.getSelectedAnnotationSequence() ? selectionState.getSelectedAnnotationNumber() : -1;
    }

    public boolean areSameCharacterAt(int sequenceNumber, int residueNumber, int cursorPos) {
        // Only -1 is rejected; other negative values reach the annotation manager.
        if (residueNumber == -1 || cursorPos == -1 || sequenceNumber == -1) {
            return false;
        }
        // residueNumber and cursorPos are passed as the second argument of getAnnotation, and the
        // keys of the two records are compared.
        String annotation1 = viewer.annotationManager.getAnnotation(sequenceNumber, residueNumber).getKey();
        // A null first key makes the result false even when the second key is also null.
        if (annotation1 == null) return false;
        String annotation2 = viewer.annotationManager.getAnnotation(sequenceNumber, cursorPos).getKey();
        return annotation1.equals(annotation2);
    }

    public SelectionController(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    /**
     * Sets the selection of the sequence viewer.
     * @param newSelection the new selection
     * @param highlight true if the view should scroll to the selection.
     * @param forceZoomForHighlighting true if the view should zoom out where needed so that the selection is visible.
     * @return true if the selection was already equal to newSelection.
     */
    public boolean setSelectionState(SequenceViewerSelectionState newSelection, boolean highlight, boolean forceZoomForHighlighting) {
        // Equality is taken against the old state before it is replaced, so the return value
        // reports whether the call changed anything.
        boolean result = selectionState.equals(newSelection);
        selectionState = new SequenceViewerSelectionState(newSelection);
        // The new state is made valid against the viewer before any location is derived from it.
        selectionState.ensureValid(viewer);

        // Anchor and current locations are rebuilt from the recent regions' bounds. The anchor is
        // (minimum sequence, minimum residue) and current is (inclusive maximum sequence,
        // inclusive maximum residue), both carrying the selected annotation number; later drag
        // extension and scrolling start from them.
        Interval boundingResidues = selectionState.getBoundingRecentResidues();
        Interval boundingSequences = selectionState.getBoundingRecentSequences();
        anchorLocation = new CanvasLayout.Location(boundingSequences.getMin(), boundingResidues.getMin(), selectionState.getSelectedAnnotationNumber(), -1);
        currentLocation = new CanvasLayout.Location(boundingSequences.getMaxInclusive(), boundingResidues.getMaxInclusive(), selectionState.getSelectedAnnotationNumber(), -1);
        // Refreshes the updater, invalidates the cache and schedules a status update before any
        // scrolling or repainting.
        updateAfterChange();
        // Scrolling is skipped until the viewer is initialized, even when highlight is requested.
        if (highlight && viewer.initialized) {
            viewer.scrollToRange(anchorLocation, currentLocation);
        }
        viewer.repaintCanvasOnly();
        // Listeners hear about the change only after the repaint, and nothing is fired if the
        // state equals the last one notified.
        notifySelectionChanged();
        if (forceZoomForHighlighting) {
            // Zooming may only go out, so a selection that already fits never makes the view zoom
            // in.
            viewer.scrollController.zoomWithin(ZoomController.AllowedZoom.OUT_ONLY);
        }
        return result;
    }

    public boolean setSelectionState(SequenceViewerSelectionState newSelection) {
        return setSelectionState(newSelection, false, false);
    }

    public boolean setSelection(SelectedRegion ... regions) {
        return setSelectionState(new SequenceViewerSelectionState(regions));
    }

    public boolean setSelection(List<SelectedRegion> regions) {
        return setSelectionState(new SequenceViewerSelectionState(regions));
    }

    private SequenceViewerSelectionState lastNotifiedState = null;
    
    private void notifySelectionChanged() {
        // On the first call lastNotifiedState is null, and equals with null is false under the
        // equals contract, so the first change is always announced.
        SequenceViewerSelectionState newState = copySelectionState();
        if (newState.equals(lastNotifiedState)) {
            return;
        }
        // A separate state object is stored, so later changes to selectionState cannot alter the
        // snapshot used for the comparison.
        lastNotifiedState = new SequenceViewerSelectionState(newState);
        // Order of notification: the viewer's own state first, then the editing model, then
        // external selection listeners.
        viewer.notifyStateChanged();
        viewer.editingModel.onSelectionChanged();
        selectionListeners.fire();
    }

    public void selectAllSequences() {
        // Covers sequences from the start offset up to but excluding the sequence count, and
        // residue columns 0 to gapOffset. The selection is applied with forced zoom-out so all of
        // it can be shown.
        SelectedRegion region = new SelectedRegion(viewer.getStartOffset(), viewer.getSequenceCount(), 0, viewer.gapOffset);
        setSelectionState(new SequenceViewerSelectionState(region), false, true);
    }

    /**
     * Builds clipboard text with one line per selected sequence inside the viewer's valid range.
     * With names, each name is followed by ": " and padding so the residues line up; the residue
     * part joins every selected interval of that sequence with no separator.
     */
    public String getSelectedSequencesText(boolean getNames, boolean getResidues) {
        StringBuilder clipboardContent = new StringBuilder();
        int maxNameLen = 0;
        // First pass finds the longest name among the sequences that will be written, for the
        // padding below.
        for(int seqNum : selectionState.getSelectedSequences()) {
            if (seqNum >= viewer.getStartOffset() && seqNum <= viewer.getSequenceCount() - 1) {
                maxNameLen = Math.max(maxNameLen, viewer.sequenceNames.getName(seqNum).length());
            }
        }
        boolean first = true;
        // Dots replace highlighted residues only when highlighting is on and set to draw with
        // dots.
        boolean highlighting = (Boolean)viewer.controls.highlighting.showHighlighting.getValue() && (Boolean)viewer.controls.highlighting.highlightUsingDots.getValue();
        for(int seqNum : selectionState.getSelectedSequences()) {
            if (seqNum >= viewer.getStartOffset() && seqNum <= viewer.getSequenceCount() - 1) {
                if (!first) {
                    clipboardContent.append("\n");
                }
                first = false;
                
                if (getNames) {
                    String name = viewer.sequenceNames.getName(seqNum);
                    clipboardContent.append(name);
                    if (getResidues) {
                        clipboardContent.append(": ");
                        int length = name.length();
                        // Pads each name to the longest one. With names "A1" and "Seq10", "A1"
                        // gets ": " plus 3 spaces, so both residue strings start in the same
                        // column.
                        for (int i = 0; i < maxNameLen - length; ++i) {
                            clipboardContent.append(" ");
                        }
                    }
                }

                if (getResidues) {
                    CharSequence wrappedSequence = viewer.sequenceStore.getSequence(seqNum);
                    // A circular sequence is repeated four times, so a wrap-around selection whose
                    // coordinates run past the sequence length can still be cut out directly.
                    if (viewer.isCircularAt(seqNum)) {
                        wrappedSequence = CharSequenceUtilities.repeatedCharSequence(wrappedSequence, 4);
                    }
                    List<Interval> selectedResidues = selectionState.getSelectedResiduesForSequence(seqNum);
                    for(Interval selectedResidue : selectedResidues) {
                        int startResidue = selectedResidue.getMin(); //inclusive
                        int endResidue = selectedResidue.getMaxExclusive();
                        // Both ends are limited to the text length so subSequence never runs past
                        // the end; an interval lying wholly beyond the text gives an empty
                        // segment.
                        if (startResidue > wrappedSequence.length()) {
                            startResidue = wrappedSequence.length();
                        }
                        if (endResidue > wrappedSequence.length()) {
                            endResidue = wrappedSequence.length();
                        }
                        String segment = wrappedSequence.subSequence(startResidue, endResidue).toString();
                        if (!highlighting) {
                            clipboardContent.append(segment.toUpperCase());
                        }
                        else {
                            // i is the column in the whole sequence, which the highlighter needs,
                            // while i - startResidue indexes the segment.
                            for (int i = startResidue; i < endResidue; i++) {
                                char charAt = Character.toUpperCase(segment.charAt(i-startResidue));
                                // Gaps are never turned into dots; any other character with a
                                // highlight level above zero becomes '.'.
                                if (charAt != '-' && viewer.sequencePainter.highlighter.getHighlightLevel(seqNum, i, false, null, charAt) > 0) {
                                    charAt = '.';
                                }
                                clipboardContent.append(charAt);
                            }
                        }
                    }
                }

            }
        }
        return clipboardContent.toString();
    }
    
    public boolean isSelectionValid(boolean isSequencePaired) {
        // Selecting sequence -1 makes the selection invalid unless the caller says the sequences
        // are paired.
        if (!isSequencePaired && selectionState.isSequenceSelected(-1)) {
            return false;
        }

        return selectionState.isSomethingSelected();
    }

    private void updateAfterChange() {
        viewer.updater.refresh();
        viewer.cacheManager.invalidate();
        scheduleStatusUpdate();
    }

    /**
     * Reads the state when it runs rather than when it is scheduled, so status text always matches
     * the latest selection and hover.
     */
    private Runnable statusUpdater = new Runnable() {
        public void run() {
            String status = getStatusText();
            viewer.panel.setStatus(status);
        }
    };

    public void scheduleStatusUpdate() {
        // Every caller hands over the same Runnable instance, and the text is computed later
        // rather than on the spot.
        CallSoon.add(statusUpdater, 0, true);
    }

    /**
     * Passed to sequenceStore.getUngappedIndex in describeSelectionRange; when it fires, the
     * status text is rebuilt.
     */
    private SimpleListener selectionListener = new SimpleListener() {
        public void objectChanged() {
            scheduleStatusUpdate();
        }
    };

    private String statusSuffix = null;

    public void setStatusSuffix(String statusSuffix) {
        // Reschedules only on a real change. null removes the parenthesised suffix from the range
        // text.
        if (!GeneralUtilities.safeEquals(this.statusSuffix, statusSuffix)) {
            this.statusSuffix = statusSuffix;
            scheduleStatusUpdate();
        }
    }

    private int wrapResidueIndex(int residueIndex) {
        // For a wrap-around layout, indices past one sequence width are folded back for display:
        // with gapOffset 100, index 150 is shown as position 51 after the +1 the callers add.
        if (viewer.getGapOffset() > 0 && residueIndex > viewer.getGapOffset() && viewer.hasWrapAround(0)) {
            return residueIndex %= viewer.getGapOffset();
        }
        return residueIndex;
    }

    private String describeCursorResidue() {
        final int residueNum = getHoverResidue();
        final int seqNum = getHoverSequence();
        // Returns "" when the mouse is outside the canvas, over a sequence below the start offset,
        // or over a column outside the sequence.
        if (!viewer.viewRefresher.isMouseInCanvas() || seqNum < viewer.getStartOffset() || residueNum < 0 || residueNum >= viewer.sequenceStore.getLength(seqNum)) {
            return "";
        }
        char c = viewer.sequenceStore.getCharAt(seqNum, residueNum);
        NucleotideGraph seqQuals = viewer.sequenceMetadata.getGraph(seqNum);
        int qual = -1;
        // A quality score is looked up only when the sequence has a graph with quality data; -1
        // means none, and describeCharacterState omits it.
        if (seqQuals != null && seqQuals.hasSequenceQualities()) {
            qual = seqQuals.getSequenceQuality(residueNum);
        }

        String description = describeCharacterState(c, viewer.isNucleotide(), qual);
        // The translation of the hovered codon is added only for nucleotides, and only when the
        // character itself could be described.
        if (description.length() > 0 && viewer.isNucleotide()) {
            description += describeTranslatedResidue();
        }
        if (viewer.dragHandler.isDebugMode() && seqNum >= 0) {
            // In debug mode the class names of the displayed sequence object and the viewer's
            // original sequence are appended.
            description += " Class: "+getSimpleClassName(viewer.sequenceStore.getSequence(seqNum).getClass())+"/"+getSimpleClassName(viewer.getOriginalSequence(seqNum).getClass());
        }

        return description;
    }

    private static String getSimpleClassName(Class<?> clazz) {
        // Keeps only the text after the last dot, so "a.b.Outer$Inner" becomes "Outer$Inner". A
        // name with no dot is returned unchanged.
        String className = clazz.getName();
        int dot = className.lastIndexOf('.');
        if (dot > 0) {
            return className.substring(dot + 1);
        }
        return className;
    }

    /**
     * Resolves the character to a jebl State in the alphabet chosen by isNucleotide and returns ""
     * when there is none. Otherwise it gives a parenthesised description: a gap, a fully ambiguous
     * code, a list of the canonical states of a partly ambiguous code, or a single state, plus the
     * quality when given.
     */
    private String describeCharacterState(char c, boolean isNucleotide, int qual) {
        State state;
        int canonicalStateCount;
        
        if (isNucleotide) {
            state = Nucleotides.getState(c);
            canonicalStateCount = Nucleotides.getCanonicalStateCount();
        } else {
            state = AminoAcids.getState(c);
            canonicalStateCount = AminoAcids.getCanonicalStateCount();
        }
        if (state != null) {
            StringBuilder builder = new StringBuilder();

            builder.append(" (");
            Set<State> canonicalStates = state.getCanonicalStates();
            if (c == '-') {
                builder.append(c).append("/").append("Gap");
            }
            else if (canonicalStates.size() == canonicalStateCount) {
                builder.append(c).append(" = Unknown");
            }
            else if (canonicalStates.size() > 1 && canonicalStates.size() < canonicalStateCount) {
                builder.append(c);
                builder.append(" = ");
                int i= 0;
                for(State canonicalState : canonicalStates) {
                    if (i++ > 0) {
                        builder.append(" or ");
                    }
                    builder.append(describeState(canonicalState.getCode().charAt(0), canonicalState));
                }
            }
            else {
                builder.append(describeState(c, state));
            }

            // Quality is left out for gaps and when it is -1, e.g. " (A - quality 30)".
            if (qual >= 0 && c != '-') {
                builder.append(" - quality ").append(qual);
            }

            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    private static String describeState(char character, State state) {
        String sep = "/";
        if (state instanceof AminoAcidState) {
            if (character == '*') {
                return character + sep + "Stop codon";
            } else {
                AminoAcidState aminoAcid = ((AminoAcidState) state);
                return aminoAcid.getCode() + sep + aminoAcid.getThreeLetterName() + sep + aminoAcid.getFullName();
            }
        } else {
            if (character == 'U') {
                return "U";
            } else {
                return state.getCode();
            }
        }
    }

    /**
     * Builds the mouse part of the status, e.g. "Mouse over base 1,234 (A) in SeqName". It is ""
     * when the mouse is outside the canvas or over no sequence, and "Mouse" is added only when
     * something was described.
     */
    private String describeCursorPosition() {
        if (!viewer.viewRefresher.isMouseInCanvas()) {
            return "";
        }
        String result = "";
        final int seqNum = getHoverSequence();
        if (seqNum == -2) {
            return "";
        }
        if (getHoverResidue() >= 0) {
            String unit = viewer.isAminoAcid() ? "residue" : "base";
            // Hover residues are 0-based, so index 1233 is shown as "1,234".
            result += " over " + unit + " " + StringUtilities.commaFormat(getHoverResidue() + 1);
            result += describeCursorResidue();
        }
        // The sequence name is added only when more than one sequence is shown.
        if (viewer.getSequenceCount() > 1) {
            result += " in " + viewer.sequenceNames.getName(seqNum);
            // Mate information is added only when the hovered column is known not to be a gap; an
            // undetermined answer counts as a gap.
            if (seqNum >= 0 && viewer.sequenceStore.isGapAt(seqNum, getHoverResidue(), null) == MaybeBoolean.False) {
                result += describePairedSequence(seqNum);
            }
        }
        if (result.length() > 0) {
            result = "Mouse" + result;
        }
        return result;
    }

    private String describePairedSequence(int seqNum) {
        String result = "";
        // Negative sequence numbers have no mate, and a mate index below zero adds nothing.
        int pairedNum = seqNum >= 0 ? viewer.pairedReads.getMateIndex(seqNum) : -1;
        if (pairedNum >= 0) {
            result += " paired with " + viewer.sequenceNames.getName(pairedNum);
            // In an alignment the actual distance is shown when the pair is correctly oriented.
            // Otherwise only the expected distance is shown.
            if (viewer.isAlignment()) {
                if (viewer.overlayRenderer.isCorrectlyOriented(seqNum)) {
                    result += " at distance " + viewer.overlayRenderer.getDistance(seqNum) + " (expected " + viewer.overlayRenderer.getExpectedDistance(seqNum) + ")";
                } else {
                    result += " but sequences are not correctly orientated";
                }
            } else {
                result += " (expected distance " + viewer.overlayRenderer.getExpectedDistance(seqNum) + ")";
            }
        }
        return result;
    }

    /**
     * Joins the selection range and the selected annotation ("in" when something is selected,
     * "for" when not), then ". " if anything was written, then the mouse description.
     */
    private String getStatusText() {
        String result = describeSelectionRange();
        String description = describeAnnotation();
        if (description.length() > 0) {
            if (viewer.selectionModel.isSomethingSelected()) {
                result += " in " + description;
            }
            else {
                result += " for " + description;
            }
        }
        if (result.length() > 0) {
            result += ". ";
        }
        result += describeCursorPosition();
        return result;
    }

    private String describeSelectionRange() {
        String unit = viewer.isAminoAcid() ? "residue" : "base";
        String units = viewer.isAminoAcid() ? "residues" : "bases";

        final List<SelectedRegion> selectedRegions = selectionState.getSelectedRegions();
        if (selectedRegions.isEmpty()) {
            return "";
        }

        Interval boundingResidues = getBoundingSelectedResidues();
        // Ungapped and original numbering are worked out only when the selection is one region on
        // exactly one sequence; otherwise seqNum stays Integer.MIN_VALUE and is not used.
        boolean singleSeq = selectedRegions.size() == 1 && selectedRegions.get(0).getSelectedSequences().getLength() == 1;
        int seqNum = singleSeq ? selectedRegions.get(0).getSelectedSequences().getMin() : Integer.MIN_VALUE;
        int selectedSeqCount = selectionState.getSelectedSequenceCount();
        // %,d groups digits, e.g. " in 1,234 sequences"; nothing is added for a single sequence.
        String suffixForMultipleSeqs = selectedSeqCount > 1 ? String.format(" in %,d sequences", selectedSeqCount) : "";

        // Original positions are shown for a single sequence in an alignment or for one that
        // carries its own original numbering.
        boolean showOriginalRange = singleSeq && (viewer.isAlignment() || viewer.annotationManager.hasOriginalNumbering(seqNum));
        boolean isGappedAlignment = singleSeq && viewer.isAlignment();
        Interval ungappedRange = boundingResidues;
        if (isGappedAlignment) {
            // Integer.MIN_VALUE means no ungapped index is available; the listener is passed so
            // the status is rebuilt when it fires. In that case both gapped handling and original
            // numbering are dropped.
            int maxPos = viewer.sequenceStore.getUngappedIndex(seqNum, ungappedRange.getMaxInclusive(), selectionListener);
            if (maxPos == Integer.MIN_VALUE) {
                isGappedAlignment = false; 
                showOriginalRange = false;
            }
            else {
                int minPos;
                if (isGappedAlignment) {
                    minPos = viewer.sequenceStore.getUngappedIndex(seqNum, ungappedRange.getMin(), null);
                }
                else {
                    minPos = ungappedRange.getMin();
                }
                assert minPos != Integer.MIN_VALUE;
                // The ungapped range is half-open like boundingResidues, and it is reversed when
                // the selection was made leftward so its min still matches the selection's start.
                ungappedRange = new Interval(minPos, maxPos + 1);
                if (boundingResidues.isDirectedLeft()) {
                    ungappedRange = ungappedRange.reverse();
                }
            }
        }
        
        // The original-position suffix uses the start of the selection, mapped through
        // getWrappedPosition and made 1-based.
        String withOffsetSuffix = showOriginalRange ? " (original " + unit + " " + StringUtilities.commaFormat((viewer.getWrappedPosition(seqNum, boundingResidues.getMin(), ungappedRange.getMin()) + 1)) + ")" : "";
        String statusSuffixText = statusSuffix != null ? " (" + statusSuffix + ")" : "";
        // A zero-length selection is a cursor between columns and is reported as "Cursor before
        // base N".
        if (boundingResidues.getLength() == 0) {
            return "Cursor before " + unit + " " + StringUtilities.commaFormat((wrapResidueIndex(boundingResidues.getMin()) + 1)) + suffixForMultipleSeqs + withOffsetSuffix + statusSuffixText;
        }
        else if(boundingResidues.getLength() == 1) {
            if (isGappedAlignment) {
                final CharSequence sequence = viewer.sequenceStore.getCharacters(seqNum);
                // A single selected gap has no ungapped position of its own, so the text names the
                // ungapped base it precedes.
                if (sequence.charAt(boundingResidues.getMin()) == '-') {
                    withOffsetSuffix = " (before ungapped " + unit + " " + StringUtilities.commaFormat(viewer.getWrappedPosition(seqNum, boundingResidues.getMin(), ungappedRange.getMin()) + 1) + ")";
                }
            }
            return "Selected " + unit + " " + StringUtilities.commaFormat((wrapResidueIndex(boundingResidues.getMin()) + 1)) + suffixForMultipleSeqs + withOffsetSuffix + statusSuffixText;
        }
        else {
            String offsetString = "";
            if (showOriginalRange) {
                if (isGappedAlignment) {
                    // The sequence length is used as the modulus below, so wrap-around columns
                    // past the end map back onto real characters.
                    int leadingResidues = viewer.sequenceStore.getLength(seqNum);
                    int startPos = viewer.sequenceStore.getUngappedIndex(seqNum, boundingResidues.getFrom(), null);
                    int endPos = viewer.sequenceStore.getUngappedIndex(seqNum, boundingResidues.getToInclusive(), null);

                    final CharSequence sequence = viewer.sequenceStore.getCharacters(seqNum);
                    assert startPos != Integer.MIN_VALUE;
                    assert endPos != Integer.MIN_VALUE;
                    
                    // The far end in the selection's direction is moved back by one ungapped
                    // position when its column is a gap.
                    if (boundingResidues.isDirectedLeft()) {
                        if (sequence.charAt(boundingResidues.getFrom() % leadingResidues) == '-') startPos = startPos - 1;
                    }
                    else {
                        if (sequence.charAt(boundingResidues.getToInclusive() % leadingResidues) == '-') endPos = endPos - 1;
                    }

                    // The count includes both ends: ungapped positions 4 to 9 give 6 residues,
                    // shown as "from base 5 to 10".
                    int numberOfResidues = Math.abs(endPos - startPos) + 1;
                    String start = StringUtilities.commaFormat(viewer.getWrappedPosition(seqNum, boundingResidues.getFrom(), startPos) + 1);
                    String end = StringUtilities.commaFormat(viewer.getWrappedPosition(seqNum, boundingResidues.getToInclusive(), endPos) + 1);

                    if (numberOfResidues == 0) {
                        offsetString = " (0 ungapped " + units + " before " + unit + " " + start + ")";
                    }
                    else if (numberOfResidues == 1) {
                        offsetString = " (1 ungapped " + unit + " at " + unit + " " + start + ")";                        
                    }
                    else {
                        offsetString = " (" + StringUtilities.commaFormat(numberOfResidues) + " ungapped " + units + " from " + unit + " " + start + " to " + end + ")";
                    }
                } else {
                    // Without gaps, original positions come straight from the selection's from and
                    // inclusive to columns.
                    String start = StringUtilities.commaFormat(viewer.getWrappedPosition(seqNum, boundingResidues.getFrom(), boundingResidues.getFrom()) + 1);
                    String end = StringUtilities.commaFormat(viewer.getWrappedPosition(seqNum, boundingResidues.getToInclusive(), boundingResidues.getToInclusive()) + 1);
                    offsetString = " (from original " + unit + " " + start + " to " + end + ")";
                }
            }
            
            // The count sums the distinct residue intervals (see countSelectedResidues), while the
            // from and to positions are folded by wrapResidueIndex and made 1-based.
            return "Selected " + StringUtilities.commaFormat(countSelectedResidues(selectedRegions)) +  " " + units + " from " + unit + " " + StringUtilities.commaFormat(wrapResidueIndex(boundingResidues.getFrom()) + 1) + " to " + StringUtilities.commaFormat((wrapResidueIndex(boundingResidues.getToInclusive()) + 1)) + suffixForMultipleSeqs + offsetString + statusSuffixText;
        }
    }

    private String describeAnnotation() {
        AnnotationRecord2 annotation = getSelectedAnnotation();
        if (annotation == null) {
            return "";
        }
        // Counts the annotations adjacent to this one on each side in the annotation layout, so a
        // part can be named as "k of n".
        int numBefore = viewer.annotationLayout.countAdjacent(annotation.getSequenceAnnotation(), false);
        int numAfter = viewer.annotationLayout.countAdjacent(annotation.getSequenceAnnotation(), true);
        int ordinal = numBefore + numAfter+1;
        // With no neighbours only the display name is shown. With one before and two after, the
        // text reads "Name (<type label> 2 of 4)".
        if (ordinal == 1) {
            return annotation.getDisplayName();
        }
        return annotation.getDisplayName() + " (" + annotation.getType().label + " " + (numBefore + 1) + " of " + ordinal + ")";
    }

    private String describeTranslatedResidue() {
        int residuePos = getHoverResidue();
        int seqNum = getHoverSequence();
        if (viewer.viewRefresher.isMouseInCanvas() && residuePos >= 0 && viewer.isNucleotide()) {
            // Only the first frame from the display's frame setting is used for the hover
            // translation.
            SequenceViewerTranslationFrame frame = viewer.controls.display.getFrame().getFrames()[0];
            char character = viewer.translationCache.getTranslatedChar(seqNum, residuePos, frame, null, false);
            // A translated character of 0 means no translation at this column, and a residue index
            // of -1 means no amino-acid position; either gives "".
            if (character != 0) {
                int aaPos = viewer.translationCache.getResidueIndex(seqNum, residuePos, frame);
                if (aaPos != -1) {
                    // Amino-acid positions are shown 1-based and described as protein states with
                    // no quality, e.g. ", residue 12 (K/Lys/Lysine)".
                    return String.format(", residue %,d%s",  aaPos + 1, describeCharacterState(character, false, -1));
                }
            }
        }
        return "";
    }

    private static int countSelectedResidues(List<SelectedRegion> selectedRegions) {
        // A set removes identical residue intervals, so one interval shared by many sequence
        // regions is counted once. Regions [10,20) on two sequences plus [15,25) give 10 + 10 =
        // 20.
        Set<Interval> intervals = new HashSet<Interval>();
        for (SelectedRegion selectedRegion : selectedRegions) {
            intervals.add(selectedRegion.getSelectedResidues());
        }
        int num = 0;
        for (Interval interval : intervals) {
            num += interval.getLength();
        }
        return num;
    }

    public boolean updateSelectionFromDrag(Point anchorPoint, Point previousPoint, Point currentPoint, boolean notifyListeners, boolean extendSelection, boolean forceAnnotationSelection, boolean startNewSelection, boolean startNewRegion) {
        // The result is true when the gesture selected an annotation rather than a plain range.
        boolean result = applyDragSelection(anchorPoint, previousPoint, currentPoint, extendSelection, forceAnnotationSelection, startNewSelection, startNewRegion);
        viewer.repaintCanvasOnly();
        if (notifyListeners) {
            notifySelectionChanged();
        }
        // The editing model is told on every drag step, even when listener notification is held
        // back.
        viewer.editingModel.onSelectionChanged();
        return result;
    }

    private int getAnnotationStart(AnnotationRecord2 annotation) {
        int sequenceNumber = annotation.getSequenceNumber();
        // The length is at least 1 so the bounds below stay positive for an empty sequence.
        int seqLength = Math.max(1, viewer.sequenceStore.getLength(sequenceNumber));
        // On a wrap-around sequence the offset is one sequence length and the bound two lengths,
        // placing the annotation on the second copy: with length 100 the start is bounded to
        // 1..200.
        int lowOffset = viewer.hasWrapAround(sequenceNumber) ? seqLength : 0;
        int highOffset = viewer.hasWrapAround(sequenceNumber) ? seqLength * 2 : seqLength;
        // The value passes through Utils.inRange with bounds 1 and highOffset.
        return Utils.inRange(annotation.getStart(lowOffset), 1, highOffset);
    }

    private int getAnnotationEnd(AnnotationRecord2 annotation) {
        int sequenceNumber = annotation.getSequenceNumber();
        int seqLength = Math.max(1, viewer.sequenceStore.getLength(sequenceNumber));
        int lowOffset = viewer.hasWrapAround(sequenceNumber) ? seqLength : 0;
        int highOffset = viewer.hasWrapAround(sequenceNumber) ? seqLength * 2 : seqLength;
        return Utils.inRange(annotation.getEnd(lowOffset), 1, highOffset);
    }

    /**
     * Fits an interval to a sequence. Wrap-around sequences are shifted forward by whole lengths
     * until the start is not negative: with length 100, [-30,10) becomes [70,110). Other sequences
     * are clipped to the span between leading and trailing gaps.
     */
    private Interval clipIntervalToSequence(int sequenceNumber, Interval interval) {
        if (viewer.hasWrapAround(sequenceNumber)) {
            int seqLen = viewer.sequenceStore.getLength(sequenceNumber);
            // The seqLen > 0 test stops the loop from running forever on an empty sequence.
            while (seqLen > 0 && interval.getMin() < 0) {
                interval = interval.offsetBy(seqLen);
            }
            return interval;
        }
        SequenceCharSequence seq = viewer.sequenceStore.getSequence(sequenceNumber);
        return interval.clipToRange(seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex());
    }

    private boolean applyDragSelection(Point anchorPoint, Point previousPoint, Point currentPoint, boolean extendSelection, boolean forceAnnotationSelection, boolean startNewSelection, boolean startNewRegion) {
        boolean annotationDragCreatedSelection = false;
        // The anchor from before this call decides whether an extending click on an annotation
        // stays on the same sequence.
        CanvasLayout.Location oldStartPos = anchorLocation;
        // Extending with nothing selected first puts a zero-width cursor at sequence 0, column 0,
        // so there is something to extend from.
        if (extendSelection && selectionState.getSelectedRegions().isEmpty()) {
            selectionState = new SequenceViewerSelectionState(new SelectedRegion(0, 1, 0, 0));
        }

        // Snapshot used at the end to refresh only when the drag changed the selection.
        SequenceViewerSelectionState oldSelection = new SequenceViewerSelectionState(selectionState);
        CanvasLayout.Location currentPos = viewer.coordinateMapper.getLocation(currentPoint, false, false, false, true);

        if (extendSelection) {
            // Extension always lets the click target an annotation.
            forceAnnotationSelection = true;
        }
        // Over an annotation, the locations keep their annotation numbers so a click can select
        // the whole feature.
        if (forceAnnotationSelection && currentPos.annotationNumber >= 0) {
            currentLocation = currentPos;
            if (startNewSelection) {
                anchorLocation = viewer.coordinateMapper.getLocation(anchorPoint, false, false, false, true);
            }
        }
        else {
            if (startNewSelection) {
                anchorLocation = viewer.coordinateMapper.getLocation(anchorPoint, true, false, false, true);
            }
            // A residue drag clears the annotation numbers so the range is not treated as an
            // annotation selection.
            anchorLocation.annotationNumber = -1;

            currentLocation = viewer.coordinateMapper.getLocation(currentPoint, true, false, false, true);
            // When the pointer has moved onto another sequence, the location is looked up again
            // with the third flag set.
            if (currentLocation.sequenceNumber != anchorLocation.sequenceNumber) {
                currentLocation = viewer.coordinateMapper.getLocation(currentPoint, true, true, false, true);
            }
            currentLocation.annotationNumber = -1;
        }
        
        // Bounds of the most recently added regions are where an extension starts from.
        List<SelectedRegion> mostRecentRegions = selectionState.getMostRecentlySelectedRegions();
        
        List<Interval> seqIntervals = SequenceViewerSelectionState.getSequenceIntervals(mostRecentRegions);
        List<Interval> currentResidueIntervals = SequenceViewerSelectionState.getResidueIntervals(mostRecentRegions);
        Interval recentInterval = SequenceViewerSelectionState.getBoundingInterval(currentResidueIntervals);
        Interval boundingSelectedSequences = SequenceViewerSelectionState.getBoundingInterval(seqIntervals);
        
        // When extending, the start comes from the recent selection's first sequence and residue
        // rather than from the drag anchor.
        int sequenceNumber1 = extendSelection ? boundingSelectedSequences.getFrom() : anchorLocation.sequenceNumber;
        int sequenceNumber2 = currentLocation.sequenceNumber;
        int residueNumber1 = extendSelection ? recentInterval.getFrom() : anchorLocation.residueNumber;
        int residueNumber2 = currentLocation.residueNumber;
        
        // For a left-directed recent interval the start column is taken as from + 1, the same
        // adjustment moveSelectionByResidues makes for left-directed intervals.
        if (extendSelection && recentInterval.isDirectedLeft()) {
            residueNumber1 = residueNumber1 +1;
        }
        
        List<Interval> residueRange = new ArrayList<Interval>();
        // A click with no movement on an annotation selects from the annotation instead of a
        // residue range.
        if (anchorPoint.equals(currentPoint) && currentLocation.annotationNumber >= 0) {
            int sequenceNumber = anchorLocation.sequenceNumber;
            int annotationNumber = currentLocation.annotationNumber;
            AnnotationRecord2 annotation = viewer.annotationManager.getAnnotation(sequenceNumber, annotationNumber);
            int startPos = getAnnotationStart(annotation);
            int endPos = getAnnotationEnd(annotation);
            //need to bring the annotation onto the same wrap-around as the mouse location
            if (viewer.hasWrapAround(sequenceNumber)) {
                int seqLength = viewer.sequenceStore.getLength(sequenceNumber);
                int annotationareaPoint = (startPos + endPos)/2;
                if (residueNumber1 > annotationareaPoint + seqLength/2) {
                    startPos += seqLength;
                    endPos += seqLength;
                } else
                if (residueNumber1 < annotationareaPoint - seqLength/2) {
                    startPos -= seqLength;
                    endPos -= seqLength;
                }
            }
            boolean samesequence = oldStartPos != null && oldStartPos.sequenceNumber == sequenceNumber;
            // An extending click on an annotation in the same sequence stretches the selection
            // from the old anchor to the far edge of the clicked annotation. The old anchor is the
            // anchor annotation's span when there is one, otherwise the anchor residue.
            if (extendSelection && samesequence) {
                int anchorAnnotationNumber = oldStartPos.annotationNumber;
                boolean annotationDefinedSelection = anchorAnnotationNumber >= 0;
                AnnotationRecord2 anchorAnnotation = annotationDefinedSelection ? viewer.annotationManager.getAnnotation(sequenceNumber, anchorAnnotationNumber) : null;
                int annotationareaPoint;
                // If the clicked annotation starts before the anchor, the range ends at its lower
                // end; otherwise it ends at its upper end.
                if (startPos < residueNumber1) {
                    annotationareaPoint = annotationDefinedSelection ? Math.max(getAnnotationStart(anchorAnnotation), getAnnotationEnd(anchorAnnotation)) - 1 : residueNumber1 - 1;
                    residueNumber2 = Math.min(startPos, endPos) - 1;
                } else {
                    annotationareaPoint = annotationDefinedSelection ? Math.min(getAnnotationStart(anchorAnnotation), getAnnotationEnd(anchorAnnotation)) - 1 : residueNumber1;
                    residueNumber2 = Math.max(startPos, endPos) - 1;
                }
                // Puts the two ends in order before building the interval. The side that becomes
                // the upper end gets one added.
                if (annotationareaPoint > residueNumber2) {
                    residueNumber1 = annotationareaPoint + 1;
                    residueNumber2 = residueNumber2 + 0;
                } else {
                    residueNumber1 = annotationareaPoint + 0;
                    residueNumber2 = residueNumber2 + 1;
                }
                // The stretched range no longer stands for one annotation, so the annotation
                // marker is cleared everywhere.
                selectionState.setSelectedAnnotationNumber(-1);
                anchorLocation.annotationNumber = -1;
                currentLocation.annotationNumber = -1;

                residueRange.add(clipIntervalToSequence(sequenceNumber, SequenceViewerSelectionState.createResidueInterval(residueNumber1, residueNumber2)));
            }
            else {
                // A plain click selects every interval of the annotation separately, each clipped
                // to the sequence.
                residueNumber1 = startPos-1;
                residueNumber2 = endPos;
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                for (SequenceAnnotationInterval sequenceAnnotationInterval : intervals) {
                    residueRange.add(clipIntervalToSequence(sequenceNumber, sequenceAnnotationInterval.asInterval()));
                }
            }
            // The anchor and current residues are set to the bounds of what was selected, so later
            // extension continues from the annotation's full span.
            Interval bounds = SequenceViewerSelectionState.getBoundingInterval(residueRange);
            anchorLocation.residueNumber = bounds.getFrom();
            currentLocation.residueNumber = bounds.getToInclusive();
            annotationDragCreatedSelection = true;
        }
        else {
            boolean hasWrapAround = viewer.hasWrapAround(anchorLocation.sequenceNumber);
            if (startNewSelection) {
                dragForward = null;
            }
            // On a wrap-around sequence the direction is decided once, from the previous point. It
            // is forward when that residue is at or past the anchor, with equal residues decided
            // by screen x, and a jump of more than half the length is taken as crossing the origin
            // and flips it.
            if (hasWrapAround && previousPoint != null) {
                int seqLength = viewer.sequenceStore.getLength(anchorLocation.sequenceNumber);
                if (dragForward == null) {
                    int testResidueNumber2 = viewer.coordinateMapper.getLocation(previousPoint, true, false, false, true).residueNumber;
                    boolean testDragForward = testResidueNumber2 >= anchorLocation.residueNumber;
                    if (testResidueNumber2 == anchorLocation.residueNumber) {
                        testDragForward = viewer.layoutRenderer.toLayoutPoint(previousPoint).getX() > viewer.layoutRenderer.toLayoutPoint(anchorPoint).getX();
                    }
                    if (Math.abs(testResidueNumber2 - anchorLocation.residueNumber) > seqLength/2) {
                        testDragForward = !testDragForward;
                    }
                    dragForward = testDragForward;
                }
                if (dragForward) {
                    // Forward drags past the origin run over the end. With length 100, anchor 90
                    // and pointer at 5, the end becomes 105, so the selection covers 90..105.
                    if (residueNumber2 < residueNumber1) {
                        residueNumber2 += seqLength;
                    }
                }
                else {
                    if (residueNumber2 > residueNumber1) {
                        residueNumber1 += seqLength;
                    }
                }
            }
            else if (hasWrapAround && extendSelection) {
                int diff = residueNumber2 - recentInterval.getToInclusive();
                if (diff > viewer.gapOffset / 2) {
                    residueNumber1 += viewer.gapOffset;
                }
                else if (diff < -viewer.gapOffset/2) {
                    residueNumber2 += viewer.gapOffset;
                }
            }
            residueRange.add(SequenceViewerSelectionState.createResidueInterval(residueNumber1, residueNumber2));
        }
        
        List<Interval> sequenceIntervals = new ArrayList<Interval>();
        // In compact view sequences are chosen by display row through contigOrdering; otherwise
        // one contiguous range of sequence numbers is used.
        if (viewer.viewportModel.isCompactView()) {
            if (extendSelection) {
                sequenceNumber1 = seqIntervals.get(0).getFrom();    // make sure that we start with the first sequence.
            }
            int displayIndex1 = viewer.contigOrdering.getDisplayIndex(sequenceNumber1);
            int displayIndex2 = viewer.contigOrdering.getDisplayIndex(sequenceNumber2);
            if (viewer.viewportModel.isGuideSequencePinned()) {
                // With the guide sequence pinned, the pointer's display row is capped at 0.
                displayIndex2 = Math.min(0, displayIndex2);
            }
            sequenceIntervals.addAll(getResidueIntervalsForSequences(residueNumber1, residueNumber2, displayIndex1, displayIndex2));
        } else {
            sequenceIntervals.add(SequenceViewerSelectionState.createSequenceInterval(sequenceNumber1, sequenceNumber2));
        }
        // Builds a region for every pair of sequence interval and residue interval.
        List<SelectedRegion> newSelection = SequenceViewerSelectionState.createRegionsForAllCombinationsOf(sequenceIntervals, residueRange);
        
        int countBefore = selectionState.getMostRecentlySelectedRegions().size();
        int countAfter = selectionState.getSelectedRegions().size();
        // True when every current region belongs to the most recent batch, i.e. there are no older
        // regions kept alongside.
        boolean addInstead = countBefore == countAfter;
        // A new region is added next to the old ones. When an annotation is selected, the recent
        // regions it produced are replaced instead.
        if (startNewRegion) {
            if (selectionState.getSelectedAnnotationNumber() < 0) {
                selectionState.addSelectedRegions(newSelection);
            }
            else {
                selectionState.replaceMostRecentRegions(newSelection);
            }
        }
        else if (!extendSelection && startNewSelection) {
            // A fresh drag that is not an extension replaces the whole selection.
            selectionState.setSelectedRegions(newSelection);
        }
        else {
            // Continuing a drag or extending replaces only the most recent regions, so older
            // regions survive.
            selectionState.replaceMostRecentRegions(newSelection);
        }
        // A continued drag while older regions exist drops the annotation selection, using -2 for
        // no sequence.
        if (!startNewSelection && !addInstead) {
            selectionState.setSelectedAnnotationNumber(-1);
            selectionState.setSelectedAnnotationSequence(-2);
        }
        if (!oldSelection.equals(selectionState)) {
            updateAfterChange();
        }
        return annotationDragCreatedSelection;
    }

    /**
     * Returns a one-sequence interval for each sequence found on the display rows between the two
     * indices. The residue window is widened by one column on each side, so a zero-width cursor
     * still finds sequences. The list is reversed when the drag went upward, so the anchor row
     * comes first.
     */
    private List<Interval> getResidueIntervalsForSequences(int startPos, int endPos, int displayIndex1, int displayIndex2) {
        List<Interval> sequenceNumbers = new ArrayList<Interval>();
        boolean reversed = displayIndex1 > displayIndex2;
        for (int off = Math.min(displayIndex1, displayIndex2); off <= Math.max(displayIndex1, displayIndex2); off++) {
            for (int number : viewer.contigOrdering.getSequencesAt(off, Math.min(startPos, endPos)-1, Math.max(startPos, endPos)+1)) {
                sequenceNumbers.add(new Interval(number, number + 1));
            }
        }
        if (reversed) {
            Collections.reverse(sequenceNumbers);
        }
        return sequenceNumbers;
    }

    public String getSelectedAnnotationText() {
        // "" when no annotation is selected; otherwise the manager's description for the selected
        // sequence and annotation.
        if (getSelectedAnnotationNumber() < 0) {
            return "";
        }
        int annotationSequence = getSelectedAnnotationSequence();
        return viewer.annotationManager.getAnnotationDescription(annotationSequence, getSelectedAnnotationNumber(), -1, false, false, false);
    }

    public AnnotationRecord2 getSelectedAnnotation() {
        // null when no annotation is selected.
        if (getSelectedAnnotationNumber() < 0) {
            return null;
        }
        return viewer.annotationManager.getAnnotation(getSelectedAnnotationSequence(), getSelectedAnnotationNumber());
    }


    /**
     * Makes one region per interval of the annotation, all on its sequence and each clipped by
     * clipIntervalToSequence. The returned state also records the sequence and annotation number,
     * so the annotation shows as selected.
     */
    public SequenceViewerSelectionState createSelectionForAnnotation(AnnotationRecord2 annotation) {
        List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
        int sequenceNumber = annotation.getSequenceNumber();
        Interval sequenceNumbers = new Interval(sequenceNumber, sequenceNumber + 1);
        for (SequenceAnnotationInterval sequenceAnnotationInterval : annotation.getIntervals()) {
            selectedRegions.add(new SelectedRegion(sequenceNumbers, clipIntervalToSequence(annotation.getSequenceNumber(), sequenceAnnotationInterval.asInterval())));
        }
        return new SequenceViewerSelectionState(selectedRegions, sequenceNumber, annotation.getAnnotationNumber());
    }

    /** Selects the hovered annotation.
     * @param toggleIfAlreadySelected indicates that the annotation selection should be cleared instead if the hovered
     * annotation is already the selected annotation.
     * @param addToOldSelection indicates that the new region should be added to the existing selection.
     */
    public void selectHoveredAnnotation(boolean toggleIfAlreadySelected, boolean addToOldSelection) {
        // Clicking the already-selected annotation with toggling on counts as deselecting it.
        boolean selected = hoverAnnotation >= 0;
        if (selected && toggleIfAlreadySelected && selectionState.getSelectedAnnotationNumber() == hoverAnnotation && selectionState.getSelectedAnnotationSequence() == hoverSequence) {
            selected = false;
        }
        SequenceViewerSelectionState state;
        if (selected) {
            state = new SequenceViewerSelectionState(selectionState);
            state.setSelectedAnnotationNumber(hoverAnnotation);
            state.setSelectedAnnotationSequence(hoverSequence);

            if (hoverAnnotation >= 0) {
                state = createSelectionForAnnotation(viewer.annotationManager.getAnnotation(hoverSequence, hoverAnnotation));
                // When adding, the annotation's regions go onto a new state built from the current
                // selection. The annotation numbers are set again on that combined state.
                if (addToOldSelection) {
                    SequenceViewerSelectionState newState = copySelectionState();
                    newState.addSelectedRegions(state.getSelectedRegions());
                    state = newState;
                    state.setSelectedAnnotationNumber(hoverAnnotation);
                    state.setSelectedAnnotationSequence(hoverSequence);
                }
            }
            setSelectionState(state);
        }
        else {
            // Clears only the annotation marker; selected regions stay. Nothing is notified on
            // this path until the call below.
            clearAnnotationSelection();
        }

        // On the selection path setSelectionState has already notified, so this call finds the
        // state unchanged and returns early. On the clear path it is what announces the change.
        notifySelectionChanged();
    }

    public void clearAnnotationSelection() {
        // Changes the state in place with no repaint or notification. The sequence becomes -1
        // rather than -2, and hasSelectedAnnotation still reports false because the number is
        // negative.
        selectionState.setSelectedAnnotationNumber(-1);
        selectionState.setSelectedAnnotationSequence(-1);
    }


    public void clearAnnotationAt(int sequenceNumber, int annotationNumber) {
        // Resets hover and selection only when they point at exactly this sequence and annotation.
        if (hoverSequence == sequenceNumber && annotationNumber == hoverAnnotation) {
            hoverSequence = -2;
            hoverAnnotation = -1;
            hoverResidue = -1;
            hoverEndResidue = -1;
        }
        if (selectionState.getSelectedAnnotationSequence() == sequenceNumber &&
                annotationNumber == selectionState.getSelectedAnnotationNumber()) {
            selectionState.setSelectedAnnotationNumber(-1);
            selectionState.setSelectedAnnotationSequence(-1);
        }
    }

    public void onAnnotationNumberChanged(int sequenceNumber, int annotationNumber, int newAnnotationNumber) {
        // Keeps hover and selection on the same annotation after it is renumbered.
        if (hoverSequence == sequenceNumber && annotationNumber == hoverAnnotation) {
            hoverAnnotation = newAnnotationNumber;
        }
        if (selectionState.getSelectedAnnotationSequence() == sequenceNumber &&
                annotationNumber == selectionState.getSelectedAnnotationNumber()) {
            selectionState.setSelectedAnnotationNumber(newAnnotationNumber);
        }
    }

    public void updateHover(Point p) {
        String tooltipText = null;
        TooltipOptions.PreferredLocation tooltipLocation = TooltipOptions.PreferredLocation.BelowMouse;
        // Two lookups with different flags: the first also resolves annotations and intervals; the
        // second gives the exact residue used for the column highlight.
        CanvasLayout.Location location = viewer.coordinateMapper.getLocation(p, false, true, true, true);
        CanvasLayout.Location exactLocation = viewer.coordinateMapper.getLocation(p, true, false, false, true);
        int hover = location.residueNumber;
        int hover2 = exactLocation.residueNumber;
        // Both residues are capped at gapOffset, so a pointer past the last column stays on the
        // edge.
        if (hover2 > viewer.gapOffset) {
            hover2 = viewer.gapOffset;
        }
        if (hover > viewer.gapOffset) {
            hover = viewer.gapOffset;
        }
        // Repainting and the status update happen only when something in the hover state changed.
        if (location.sequenceNumber != hoverSequence || location.annotationNumber != hoverAnnotation || hover != hoverResidue || hover2 != hoverEndResidue) {
            // The annotation counts as changed when the annotation or interval number differs, or
            // when the sequence changed while either the old or the new position was over an
            // annotation.
            boolean annotationChanged = ((location.sequenceNumber != hoverSequence) && (location.annotationNumber >= 0 || hoverAnnotation >= 0)) ||
                    location.annotationNumber != hoverAnnotation || location.annotationIntervalNumber != hoverIntervalNumber;
            if (!annotationChanged) {
                //Only the hovered residue has changed, so repaint just the old and new columns
                viewer.layoutManager.repaintColumn(-1, viewer.getSequenceCount(), hoverEndResidue);
                viewer.layoutManager.repaintColumn(-1, viewer.getSequenceCount(), hover2);
            }
            else {
                //If annotations have changed, do a full repaint
                viewer.repaintCanvasOnly();
            }
            hoverSequence = location.sequenceNumber;
            hoverResidue = hover;
            hoverEndResidue = hover2;
            hoverAnnotation = location.annotationNumber;
            hoverIntervalNumber = location.annotationIntervalNumber;
            // The manager is told only about annotations on real sequences (0 or more) and only
            // when the annotation changed.
            if (annotationChanged && hoverSequence >= 0 && hoverAnnotation >= 0) {
                viewer.annotationManager.onAnnotationHovered(hoverSequence, hoverAnnotation, hoverIntervalNumber);
            }
            scheduleStatusUpdate();
        }
        // Tooltip checks run in order, and each later match overwrites the earlier one: paired
        // sequence, then direction indicator, then referenced sequence, then annotation.
        if (hoverAnnotation >= 0) {
            tooltipText = viewer.annotationManager.getAnnotationDescription(hoverSequence, hoverAnnotation, hoverIntervalNumber, true, true, true);
            tooltipLocation = TooltipOptions.PreferredLocation.BelowMouse;
        }
        if (viewer.viewRefresher.getReferencedSequenceUnderMouse() >= 0) {
            String mouse = SystemUtilities.isMac() ? "\u2318" : "Ctrl";
            tooltipText = "Go to referenced sequence (hold down " + mouse + " to open in new window)";
            tooltipLocation = TooltipOptions.PreferredLocation.BelowMouse;
        }
        if (viewer.viewRefresher.isOverDirectionIndicator()) {
            tooltipText = "Indicates whether this sequence is in the forward or reverse direction";
            tooltipLocation = TooltipOptions.PreferredLocation.BelowMouse;
        }
        int pairedSequenceNumber = viewer.viewRefresher.getPairedSequenceUnderMouse();
        // -2 means no paired sequence under the mouse.
        if (pairedSequenceNumber != -2) {
            tooltipText = viewer.sequenceNames.getName(pairedSequenceNumber) + " is" + describePairedSequence(pairedSequenceNumber);
            tooltipLocation = TooltipOptions.PreferredLocation.BelowMouse;
        }
        viewer.keyHandler.setToolTip(tooltipText, tooltipLocation);
    }

    public SequenceViewerSelectionState copySelectionState() {
        // Callers get a separate state object, unlike getSelectionState.
        return new SequenceViewerSelectionState(selectionState);
    }

    public SequenceViewerSelectionState getSelectionState() {
        // Returns the live state: changes made through it reach the viewer without any refresh or
        // notification.
        return selectionState;
    }
    
    public boolean selectSequence(int seqNum) {
        // Selects the sequence's span between leading and trailing gaps.
        return setSelection(createRegionForSequences(seqNum, seqNum));
    }

    public boolean selectSequences(List<Integer> seqNums) {
        // Sorted first so the regions are built in ascending sequence order.
        GeneralUtilities.sort(seqNums);
        List<SelectedRegion> listOfRegions = new ArrayList<SelectedRegion>();
        for (Integer seqNum : seqNums) {
            listOfRegions.add(createRegionForSequences(seqNum, seqNum));
        }
        return setSelection(listOfRegions);
    }

    public boolean extendSelectionTo(int seqNum) {
        // In compact view every display row between the recent selection's first sequence and the
        // clicked one is selected, one region per row covering that row's non-gap span.
        if (viewer.viewportModel.isCompactView()) {
            final List<SelectedRegion> regions = viewer.selectionModel.getSelectionState().getMostRecentlySelectedRegions();
            int lastSeqNum = seqNum;
            if (regions.size() > 0) {
                lastSeqNum = regions.get(0).getSelectedSequences().getFrom();
            }
            int lastDisplayOff = viewer.contigOrdering.getDisplayIndex(lastSeqNum);
            int displayOff = viewer.contigOrdering.getDisplayIndex(seqNum);
            if (viewer.viewportModel.isGuideSequencePinned()) {
                lastDisplayOff  = Math.min(0, displayOff);
                displayOff = Math.min(0, displayOff);
            }

            List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
            final List<SequenceViewerRenderer.ResidueRange> ranges = viewer.sequencePainter.getResidueRanges();
            int startOff = Math.min(lastDisplayOff, displayOff);
            int endOff = Math.max(lastDisplayOff, displayOff);
            // Rows are walked from the old row toward the new one in either direction, and the
            // loop ends once the row leaves the range between them.
            int increment = lastDisplayOff < displayOff ? 1 : -1;
            for (int off = lastDisplayOff; off >= startOff && off <= endOff; off += increment) {
                int newSeqNum = viewer.sequencePainter.rowMapper.getSequenceNumber(ranges.get(0), off);
                // Rows that map to a sequence number below -1 add no region.
                if (newSeqNum >= -1) {
                    newRegions.add(new SelectedRegion(new Interval(newSeqNum), getResidueIntervalForSequence(newSeqNum)));
                }
            }
            return setSelection(newRegions);
        }
        else {
            // The last region is taken off and rebuilt as one range from its first sequence to
            // seqNum. Earlier regions lose any overlap with that range. With regions [2] and [5],
            // extending to 8 gives [2] and 5..8.
            List<SelectedRegion> selectedRegions = selectionState.getSelectedRegions();
            int startSeqNum = seqNum;
            if (!selectedRegions.isEmpty()) {
                SelectedRegion lastRegion = selectedRegions.get(selectedRegions.size() - 1);
                startSeqNum = lastRegion.getSelectedSequences().getFrom();
                selectedRegions.remove(selectedRegions.size()-1);
            }
            List<SelectedRegion> newRegions = subtractInterval(Interval.forInclusiveRange(startSeqNum, seqNum), selectedRegions);
            newRegions.add(createRegionForSequences(startSeqNum, seqNum));
            return setSelection(newRegions);
        }
    }

    private Interval getResidueIntervalForSequence(int newSeqNum) {
        // Sequence -1 covers columns 0 to gapOffset; other sequences cover the span between their
        // leading and trailing gaps.
        if (newSeqNum == -1) {
            return new Interval(0, viewer.gapOffset);
        }
        SequenceCharSequence seq = viewer.sequenceStore.getSequence(newSeqNum);
        return new Interval(seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex()); 
    }

    public boolean toggleSequenceSelection(int seqNum) {
        // If the sequence is already fully selected it is removed. Otherwise any partial selection
        // on it is removed and a full-sequence region is added.
        boolean select = !hasFullSequenceSelection(seqNum);
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>(selectionState.getSelectedRegions());
        List<SelectedRegion> newSelection =  subtractInterval(new Interval(seqNum), regions);
        if (select) {
            newSelection.add(createRegionForSequences(seqNum, seqNum));
        }
        return setSelection(newSelection);
    }

    /**
     * @param intervalToSubtract the interval of sequences to be subtracted from the passed in list
     * @param regions the regions to subtract from
     * @return a new list that is a copy of the passed in list, except with any part corresponding to the specified
     * interval removed.
     */
    private List<SelectedRegion> subtractInterval(Interval intervalToSubtract, List<SelectedRegion> regions) {
        // Regions that do not touch the interval are kept. A region that does is split into the
        // parts below and above it with its residues unchanged: sequences [2,8) minus [4,6) give
        // [2,4) and [6,8).
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for(SelectedRegion existingRegion : regions) {
            Interval e = existingRegion.getSelectedSequences();
            Interval r = existingRegion.getSelectedResidues();
            if (e.intersects(intervalToSubtract)) {
                if (e.getMin() < intervalToSubtract.getMin()) {
                    newRegions.add(new SelectedRegion(new Interval(e.getMin(), intervalToSubtract.getMin()), r));
                }
                if (e.getMaxInclusive() > intervalToSubtract.getMaxInclusive()) {
                    newRegions.add(new SelectedRegion(new Interval(intervalToSubtract.getMaxInclusive()+1, e.getMaxExclusive()), r));
                }
            }
            else {
                newRegions.add(existingRegion);
            }
        }
        return newRegions;
    }

    /**
     * The residue span is the union of the non-gap spans of the sequences in the range; sequence
     * -1 counts from 0 to its full length. For sequences 3 and 4 with leading gaps 5 and 2 and
     * trailing gaps from 90 and 95, the region covers [2,95).
     */
    public SelectedRegion createRegionForSequences(int seqNum1, int seqNum2) {
        if (seqNum1 < -1) {
            seqNum1 = seqNum2;
        }
        if (seqNum2 < -1) {
            seqNum1 = seqNum2;
        }
        int minIdx = Integer.MAX_VALUE;
        int maxIdx = 0;
        for (int seqNum = Math.min(seqNum1, seqNum2); seqNum <= Math.max(seqNum1, seqNum2); seqNum++) {
            if (seqNum >= 0) {
                SequenceCharSequence seqChars = viewer.sequenceStore.getSequence(seqNum);
                minIdx = Math.min(minIdx, seqChars.getLeadingGapsLength());
                maxIdx = Math.max(maxIdx, seqChars.getTrailingGapsStartIndex());
            }
            else if (seqNum >= -1) {
                minIdx = 0;
                maxIdx = Math.max(viewer.sequenceStore.getLength(seqNum), maxIdx);
            }
        }
        return new SelectedRegion(Interval.forInclusiveRange(seqNum1, seqNum2), new Interval(minIdx, maxIdx));
    }

    private void moveSelectionByResidues(int residuesToMove, boolean extendSelection, boolean allowCoarseMovement) {
        if (allowCoarseMovement) {
            // Coarse movement multiplies the step by ten.
            residuesToMove *= 10;
        }
        List<SelectedRegion> recentRegions = selectionState.getMostRecentlySelectedRegions();
        if (recentRegions.isEmpty()) {
            return;
        }

        Interval previousCursorInterval = recentRegions.get(0).getSelectedResidues();
        // The cursor is the end of the first recent region; for a left-directed interval one is
        // added to that end.
        int cursorPos = previousCursorInterval.getToExclusive();
        if (previousCursorInterval.isDirectedLeft()) {
            cursorPos +=1;
        }
        
        // The step is limited to one sequence width either way.
        if (residuesToMove < - viewer.gapOffset) {
            residuesToMove = -viewer.gapOffset;
        }
        if (residuesToMove  > viewer.gapOffset) {
            residuesToMove = viewer.gapOffset;
        }

        int newPos = cursorPos + residuesToMove;
        int seqNum = recentRegions.get(0).getSelectedSequences().getMin();
        seqNum = seqNum < 0 ? 0 : seqNum;
        // Without wrap-around the new position stays between 0 and gapOffset.
        if (!viewer.hasWrapAround(seqNum)) {
            if (newPos < 0) {
                newPos = 0;
            }
            if (newPos > viewer.gapOffset) {
                newPos = viewer.gapOffset;
            }
        }
        int anchorPos = newPos;
        // Without extension the anchor equals the new position, giving a zero-width cursor. With
        // extension the anchor stays at the old start, one higher for a left-directed interval and
        // never below 0.
        if (extendSelection) {
            anchorPos = previousCursorInterval.getFrom();
            if (previousCursorInterval.isDirectedLeft()) {
                anchorPos +=1;
            }
            if (anchorPos < 0) {
                anchorPos = 0;
            }
        }

        if (viewer.hasWrapAround(seqNum)) {
            // On wrap-around sequences both ends are moved forward by whole widths, keeping their
            // distance, until the new position is not negative.
            while (newPos < 0) {
                newPos += viewer.gapOffset;
                anchorPos += viewer.gapOffset;
            }
        }
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        // Moving to the left of the anchor lowers both ends by one: anchor 5 and new position 4
        // give new Interval(4, 3).
        if (newPos < anchorPos) {
            --anchorPos;
            --newPos;
        }
        Interval interval = new Interval(anchorPos, newPos);
        // Every recent region keeps its sequences and gets the same new residue interval.
        for(SelectedRegion region : recentRegions) {
            newRegions.add(new SelectedRegion(region.getSelectedSequences(), interval));
        }
        SequenceViewerSelectionState newState = new SequenceViewerSelectionState(selectionState);
        // Extension replaces only the recent regions; a plain move replaces the whole selection
        // with them.
        if (extendSelection) {
            newState.replaceMostRecentRegions(newRegions);
        }
        else {
            newState.setSelectedRegions(newRegions);
        }
        setSelectionState(newState);
        // Scrolls from the old cursor to the new one so the moving end stays in view.
        scrollToRegion(seqNum, seqNum, cursorPos, newPos);
    }


    public void scrollToRegion(int seqNum1, int seqNum2, int residueNum1, int residueNum2) {
        // Both ends are shifted half a residue left so they mark column edges rather than centres.
        Point2D p1 = viewer.coordinateMapper.getPosition(seqNum1, residueNum1, null);
        Point2D p2 = viewer.coordinateMapper.getPosition(seqNum2, residueNum2, null);
        p2.setLocation(p2.getX() - (double) viewer.viewportModel.residueWidth /2, p2.getY());
        p1.setLocation(p1.getX() - (double) viewer.viewportModel.residueWidth /2, p1.getY());
        Point2D visiblePoint = viewer.layoutRenderer.toScreenPoint(p2);

        int x = (int)p1.getX(), y = (int)p1.getY();
        int xdistance = (int)p2.getX() - x, ydistance = (int)p2.getY() - y;
        Rectangle visible = viewer.canvas.getVisibleRect();
        Rectangle smallVisible = new Rectangle(visible);
        // The inner margin is at least 30 px or five residues wide, but at most half of (visible
        // size - 10). With an 800 px view and 10 px residues the horizontal margin is 50.
        int borderX = Math.max(30, (int)viewer.viewportModel.residueWidth *5);
        borderX = Math.min(borderX, Math.max(smallVisible.width-10, 0)/2); // keep maximum width reasonable
        int borderY = 30;
        borderY = Math.min(borderY, Math.max(smallVisible.height-10, 0)/2); // keep maximum height reasonable
        smallVisible.grow(-borderX, -borderY);
        smallVisible.translate(viewer.viewportModel.getOffsetX(), viewer.viewportModel.getOffsetY());
        int xscroll=0;
        int yscroll=0;
        // The view scrolls only when the new end leaves the inner rectangle on the side it is
        // moving toward. It then moves by the full distance between the two points.
        if (xdistance > 0) {
            if (visiblePoint.getX() > smallVisible.getMaxX()) {
                xscroll = xdistance;
            }
        } else if (xdistance < 0) {
            if (visiblePoint.getX() < smallVisible.getMinX()) {
                xscroll = xdistance;
            }
        }
        if (ydistance > 0) {
            if (visiblePoint.getY() > smallVisible.getMaxY()) {
                yscroll = ydistance;
            }
        } else if (ydistance < 0) {
            if (visiblePoint.getY() < smallVisible.getMinY()) {
                yscroll = ydistance;
            }
        }
        if (xscroll != 0 || yscroll != 0) {
            visible.translate(xscroll, yscroll);
            viewer.canvas.scrollRectToVisible(visible);
        }
    }

    public void moveSelectionLeft(boolean addToSelection, boolean zoom) {
        moveSelectionByResidues(-1, addToSelection, zoom);
    }

    public void moveSelectionRight(boolean addToSelection, boolean zoom) {
        moveSelectionByResidues(1, addToSelection, zoom);
    }

    /**
     * Step large enough to mean "as far as possible". Residue moves limit it to gapOffset, and
     * sequence moves stop at the first or last valid row. Its callers pass false for the coarse
     * flag, so the tenfold step never multiplies it.
     */
    private static int largeOffset = 1000000000;

    /**
     * Steps over flagged sequences only and stops at the last one reached when the range runs out,
     * so a huge numSteps ends at the first or last flagged sequence.
     */
    private int stepSequenceSelection(int seqNum, int numSteps) {
        final int sign = numSteps > 0 ? 1 : -1;
        for (int i = Math.abs(numSteps); i > 0; i--) {
            int newSeqNum = findNextValidSequence(seqNum, sign);
            if (newSeqNum == Integer.MIN_VALUE) {
                return seqNum;
            }
            seqNum = newSeqNum;
        }
        return seqNum;
    }

    private int findNextValidSequence(int seqNum, int sign) {
        // Returns Integer.MIN_VALUE when the step leaves the range from the start offset to the
        // last sequence before finding a flagged sequence.
        do {
            seqNum += sign;
            if (seqNum < viewer.getStartOffset()) {
                return Integer.MIN_VALUE;
            }
            if (seqNum >= viewer.getSequenceCount()) {
                return Integer.MIN_VALUE;
            }
        } while (!viewer.isSequenceFlagged(seqNum));
        return seqNum;
    }

    private void moveSelectionBySequences(int sequencesToMove, boolean addToSelection, boolean zoom) {
        if (zoom) {
            // The zoom flag multiplies the step by ten.
            sequencesToMove *= 10;
        }
        if (selectionState.getSelectedRegions().isEmpty()) {
            return;
        }
        final List<SelectedRegion> previousRegions = selectionState.getSelectedRegions();
        final List<Interval> previousResidues = selectionState.getSelectedResidues();

        Interval boundingResidues = SequenceViewerSelectionState.getBoundingInterval(previousResidues);
        int sequenceIndex = 0;

        List<Interval> newSeqRegions;
        Interval lastSelectedSequences = previousRegions.get(previousRegions.size() - 1).getSelectedSequences();
        // Movement starts from the inclusive end of the last region's sequences.
        sequenceIndex = lastSelectedSequences.getToInclusive();
        if (viewer.viewportModel.isCompactView()) {
            final List<SelectedRegion> regions = selectionState.getMostRecentlySelectedRegions();
            List<Interval> intervals = SequenceViewerSelectionState.getSequenceIntervals(regions);

            int displayOff = 0;
            int guideDisplayOff = 0;
            if (!regions.isEmpty()) {
                // The guide row comes from the first recent region and the moving row from the
                // last one.
                guideDisplayOff = viewer.contigOrdering.getDisplayIndex(regions.get(0).getSelectedSequences().getMin());
                displayOff = viewer.contigOrdering.getDisplayIndex(regions.get(regions.size() - 1).getSelectedSequences().getMin());
            }
            final int startDisplayOff = displayOff;
            int prevDisplayOff = displayOff;
            final int direction = sequencesToMove >= 0 ? 1 : -1;
            int absSequencesToMove = Math.abs(sequencesToMove);
            // Each step counts only display rows that hold a sequence overlapping the selected
            // columns; empty rows are passed over, and the walk stops at the first or last row.
            while (absSequencesToMove > 0) {
                displayOff += direction;
                if (displayOff < viewer.getStartOffset() || displayOff >= viewer.contigOrdering.getRowCount()) {
                    break;
                }
                // A zero-width cursor widens the window by one column each side: a cursor at 20
                // searches 19..21.
                int seqsRequired = boundingResidues.getLength() >= 1 ? 0 : 1;
                int startPos = boundingResidues.getMin() - seqsRequired;
                int endPos = boundingResidues.getMaxExclusive() + seqsRequired;
                final List<Integer> seqRegions = viewer.contigOrdering.getSequencesAt(displayOff, startPos, endPos);
                if (!seqRegions.isEmpty()) {
                    absSequencesToMove--;
                    prevDisplayOff = displayOff;
                }
            }
            // Nothing changes when no row with sequences was reached.
            if (prevDisplayOff == startDisplayOff) {
                return;     // we have failed to move.
            }
            if (!addToSelection) {
                // Without extension the range collapses to the row reached; with it the range runs
                // from the guide row.
                guideDisplayOff = prevDisplayOff;
            }
            newSeqRegions = getResidueIntervalsForSequences(boundingResidues.getMin(), boundingResidues.getMaxExclusive(), guideDisplayOff, prevDisplayOff);
            if (newSeqRegions.isEmpty()) {
                return;
            }
            sequenceIndex = newSeqRegions.get(newSeqRegions.size() - 1).getMin();

            Set<Interval> intervals1 = new LinkedHashSet<Interval>();
            // When extending, earlier sequence intervals are kept, except those of the recent
            // regions and any already among the new rows. The LinkedHashSet keeps their order and
            // removes duplicates.
            if (addToSelection) {
                for(SelectedRegion region : previousRegions) {
                    intervals1.add(region.getSelectedSequences());
                }
                intervals1.removeAll(intervals);
                intervals1.removeAll(newSeqRegions);
            }
            intervals1.addAll(newSeqRegions);
            newSeqRegions = new ArrayList<Interval>(intervals1);
        }
        else {
            sequenceIndex = stepSequenceSelection(sequenceIndex, sequencesToMove );

            // The index is kept between the start offset and the last sequence.
            if (sequenceIndex < viewer.getStartOffset()) {
                sequenceIndex = viewer.getStartOffset();
            }
            if (sequenceIndex >= viewer.getSequenceCount()) {
                sequenceIndex = viewer.getSequenceCount() - 1;
            }

            if (addToSelection) {
                // Extension turns the last region's sequences into one range from its first
                // sequence to the new index, and keeps the other intervals.
                Interval newRange = Interval.forInclusiveRange(lastSelectedSequences.getFrom(), sequenceIndex);
                Set<Interval> intervals1 = new LinkedHashSet<Interval>();
                for(SelectedRegion region : previousRegions) {
                    intervals1.add(region.getSelectedSequences());
                }
                intervals1.remove(lastSelectedSequences);
                intervals1.add(newRange);
                newSeqRegions = new ArrayList<Interval>(intervals1);
            }
            else {
                newSeqRegions = Collections.singletonList(new Interval(sequenceIndex));
            }
        }

        // Every new sequence interval is paired with every previously selected residue interval.
        setSelection(SequenceViewerSelectionState.createRegionsForAllCombinationsOf(newSeqRegions, previousResidues));
        scrollToRegion(lastSelectedSequences.getToInclusive(), sequenceIndex, boundingResidues.getMin(), boundingResidues.getMin());
    }

    public void moveSelectionUp(boolean addToSelection, boolean zoom) {
        // A single wrapped sequence moves by one row of residues rather than by a sequence.
        if (viewer.controls.layout.wrap.getValueAsBoolean() && viewer.getSequenceCount() == 1){
            moveSelectionByResidues(-viewer.viewportModel.getResiduesPerRow(), addToSelection, zoom);
        }
        else {
            moveSelectionBySequences(-1, addToSelection, zoom);
        }
    }

    public void moveSelectionDown(boolean addToSelection, boolean zoom) {
        if (viewer.controls.layout.wrap.getValueAsBoolean() && viewer.getSequenceCount() == 1){
            moveSelectionByResidues(viewer.viewportModel.getResiduesPerRow(), addToSelection, zoom);
        }
        else {
            moveSelectionBySequences(1, addToSelection, zoom);
        }
    }

    public void moveSelectionToLineStart(boolean addToSelection, boolean zoom) {
        // Does nothing when sequence 0 is circular.
        if (viewer.isCircularAt(0)) {
            return;
        }
        int movement = -largeOffset;
        // In wrap mode without zoom the cursor goes to the start of its current line. With line
        // length 60 and cursor 130 the move is -10, ending at 120. Otherwise -largeOffset is
        // limited to a move to column 0.
        if (viewer.controls.layout.wrap.getValueAsBoolean() && !zoom) {
            Interval boundingResidues = selectionState.getBoundingRecentResidues();
            int cursor = boundingResidues.isDirectedLeft() ? boundingResidues.getToInclusive() : boundingResidues.getToExclusive();
            if (boundingResidues.isDirectedLeft()) {
                movement = -cursor % viewer.viewportModel.lineLength;
            }
            else {
                movement = -cursor % viewer.viewportModel.lineLength;
            }
        }
        moveSelectionByResidues(movement, addToSelection, false);
        if (zoom) {
            // With zoom the selection also moves to the first sequence.
            moveSelectionBySequences(-largeOffset, addToSelection, false);
        }
    }

    public void moveSelectionToLineEnd(boolean addToSelection, boolean zoom) {
        if (viewer.isCircularAt(0)) {
            return;
        }
        int movement = largeOffset;
        if (viewer.controls.layout.wrap.getValueAsBoolean() && !zoom) {
            Interval boundingResidues = selectionState.getBoundingRecentResidues();
            int cursor = boundingResidues.isDirectedLeft() ? boundingResidues.getToInclusive() : boundingResidues.getToExclusive();
            // A cursor already on a line boundary does not move. Otherwise it goes to the next
            // boundary: line length 60 and cursor 130 give a move of 50, ending at 180.
            if (cursor % viewer.viewportModel.lineLength == 0) {
                movement = 0;
            }
            else {
                movement = viewer.viewportModel.lineLength - cursor % viewer.viewportModel.lineLength;
            }
        }
        moveSelectionByResidues(movement, addToSelection, false);
        if (zoom) {
            moveSelectionBySequences(largeOffset, addToSelection, false);
        }
    }

    public void moveSelectionByAmount(int amount, boolean addToSelection, boolean zoom) {
        // For a single wrapped sequence, one step is a row of residues times ten, or the very
        // start or end with zoom. Otherwise it is ten sequences, or the first or last sequence
        // with zoom.
        if (viewer.controls.layout.wrap.getValueAsBoolean() && viewer.getSequenceCount() == 1){
            if (zoom) {
                moveSelectionByResidues(amount * largeOffset, addToSelection, false);
            }
            else {
                moveSelectionByResidues(amount* viewer.viewportModel.getResiduesPerRow(), addToSelection, true);
            }
        }
        else if (zoom) {
            moveSelectionBySequences(amount*largeOffset, addToSelection, false);
        }
        else {
            moveSelectionBySequences(amount, addToSelection, true);
        }
    }

    public void moveSelectionPrevious(boolean addToSelection, boolean zoom) {
        moveSelectionByAmount(-1, addToSelection, zoom);
    }

    public void moveSelectionNext(boolean addToSelection, boolean zoom) {
        moveSelectionByAmount(1, addToSelection, zoom);
    }

    public void selectSequenceRun(int seqNum, int residueNum, int clickCount) {
        // clickCount 0 selects the single residue; 1 selects the run of gaps or non-gaps around
        // it; more also stretches the run over neighbouring sequences.
        if (clickCount > 0) {
            int seqNum1 = seqNum;
            int seqNum2 = seqNum;
            int residueNum1 = residueNum;
            int residueNum2 = residueNum;
            CharSequence seq = viewer.sequenceStore.getCharacters(seqNum);
            int length = seq.length();
            if (length == 0) {
                return;
            }
            // Positions past the end are moved to the last character; an empty sequence selects
            // nothing.
            if (residueNum1 >= length) {
                residueNum1 = length - 1;
            }
            if (residueNum2 >= length) {
                residueNum2 = length - 1;
            }
            // The run grows both ways while characters match the clicked one's gap or non-gap
            // kind. In "AC--GT" a click at 3 selects columns 2 and 3.
            boolean isGap = seq.charAt(residueNum1) == '-';
            while (residueNum1 > 0) {
                boolean gapState = seq.charAt(residueNum1 -1) == '-';
                if (gapState != isGap) {
                    break;
                }
                residueNum1--;
            }
            while (residueNum2 < length-1 ) {
                boolean gapState = seq.charAt(residueNum2 +1) == '-';
                if (gapState != isGap) {
                    break;
                }
                residueNum2++;
            }

            if (clickCount > 1) {
                if (isGap) {
                    // Neighbouring sequences join while they are all gaps (for a gap run) or have
                    // no gaps (otherwise) across the same columns. The upward walk stops at
                    // sequence 0.
                    while (seqNum1 > 0 && viewer.sequenceStore.isAllGaps(seqNum1 -1, residueNum1, residueNum2)) {
                        seqNum1--;
                    }
                    while (seqNum2 < viewer.getSequenceCount() - 1 && viewer.sequenceStore.isAllGaps(seqNum2 +1, residueNum1, residueNum2)) {
                        seqNum2++;
                    }
                }
                else {
                    while (seqNum1 > 0 && viewer.sequenceStore.hasNoGaps(seqNum1 -1, residueNum1, residueNum2)) {
                        seqNum1--;
                    }
                    while (seqNum2 < viewer.getSequenceCount() - 1 && viewer.sequenceStore.hasNoGaps(seqNum2 +1, residueNum1, residueNum2)) {
                        seqNum2++;
                    }
                }
            }
            viewer.selectionModel.setSelection(new SelectedRegion(seqNum1, seqNum2 + 1, residueNum1, residueNum2 + 1));
        }
        else {
            viewer.selectionModel.setSelection(new SelectedRegion(seqNum, seqNum + 1, residueNum, residueNum + 1));
        }
    }

    private void clearHoverState() {
        // -2 for sequence and -1 for the rest mean no hover.
        hoverSequence = -2;  hoverEndResidue = hoverResidue = hoverAnnotation = -1;
    }

    public void onAnnotationDeleted(AnnotationRecord2 record) {
        if (hoverSequence == record.getSequenceNumber() && hoverAnnotation == record.getAnnotationNumber()) {
            clearHoverState();
        }

        // Besides clearing the marker, the notified snapshot is updated so the next
        // notifySelectionChanged does not fire just for this removal.
        if (selectionState.getSelectedAnnotationNumber() == record.getAnnotationNumber() &&
            selectionState.getSelectedAnnotationSequence() == record.getSequenceNumber()) {
            selectionState.setSelectedAnnotationNumber(-1);
            selectionState.setSelectedAnnotationSequence(-1);
            lastNotifiedState = new SequenceViewerSelectionState(selectionState);
        }
    }

    /**
     * Moves the selection along with a block of sequences startSeq..endSeq moved by amount.
     * Regions are split at the block's old and new boundaries. Pieces inside the block move by
     * amount, and pieces the block passes over move the other way by the block's length.
     */
    public void shiftSelectedSequences(int startSeq, int endSeq, int amount) {
        clearHoverState();
        Interval originalLocation = new Interval(startSeq, endSeq+1);
        Interval shiftedLocation = originalLocation.offsetBy(amount);
        List<SelectedRegion> splitRegions = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.getSelectedRegions()) {
            Interval selectedSequences = region.getSelectedSequences();
            IntArray splitPoints = new IntArray(4);
            splitPoints.add(startSeq);
            splitPoints.add(endSeq + 1);
            if (amount > 0) {
                if (startSeq + 1 + amount > endSeq + 1) {
                    splitPoints.add(startSeq + 1 + amount);
                }
                splitPoints.add(endSeq + 1 + amount);
            }
            else {
                splitPoints.add(startSeq + amount);
                if (endSeq + amount < startSeq) {
                    splitPoints.add(endSeq + amount);
                }
            }
            // Splitting makes sure each piece lies wholly inside or outside each moving range, so
            // it gets a single offset.
            List<Interval> intervalList = selectedSequences.split(splitPoints.trimmedArray());
            for(Interval interval : intervalList) {
                splitRegions.add(new SelectedRegion(interval, region.getSelectedResidues()));
            }
        }

        List<SelectedRegion> newSelection = new ArrayList<SelectedRegion>();
        for(SelectedRegion region : splitRegions) {
            Interval selectedSequences = region.getSelectedSequences();
            int offset = 0;
            if (originalLocation.contains(selectedSequences)) {
                offset = amount;
            }
            else if (amount > 0) {
                // With block 2..3 moved by +2, a selected sequence 4 lies after the old start and
                // within the new end 5, so it moves by -2 to 2; a selected sequence 2 is inside
                // the block and moves to 4.
                if (selectedSequences.getMin() > originalLocation.getMin() && selectedSequences.getMin() <= shiftedLocation.getMaxInclusive()) {
                    offset = - originalLocation.getLength();
                }
            }
            else {
                if (selectedSequences.getMin() < originalLocation.getMin() && selectedSequences.getMaxInclusive() >= shiftedLocation.getMin()) {
                    offset = originalLocation.getLength();
                }
            }
            Interval newInterval = selectedSequences.offsetBy(offset);
            newSelection.add(new SelectedRegion(newInterval, region.getSelectedResidues()));
        }
        setSelectionState(new SequenceViewerSelectionState(newSelection));
    }

    public void remapSelectedSequences(int[] sequenceSwaps) {
        clearHoverState();
        List<SelectedRegion> newSelection = new ArrayList<SelectedRegion>();
        for (SelectedRegion region : selectionState.getSelectedRegions()) {
            // Each selected sequence becomes its own region at the index sequenceSwaps gives for
            // it; negative indices are kept as they are.
            for (int seqIndex : region.getSelectedSequences()) {
                final int newSeqIndex;
                if (seqIndex >= 0) {
                    newSeqIndex = sequenceSwaps[seqIndex];
                }
                else {
                    newSeqIndex = seqIndex;
                }
                newSelection.add(new SelectedRegion(new Interval(newSeqIndex), region.getSelectedResidues()));
            }
        }
        setSelectionState(new SequenceViewerSelectionState(newSelection));
    }

    public boolean hasFullSequenceSelection(int sequenceNum) {
        // Numbers below -1 are never fully selected.
        if (sequenceNum < -1) {
            return false;
        }
        List<Interval> selectedResidues = selectionState.getSelectedResiduesForSequence(sequenceNum);
        if (selectedResidues.isEmpty()) {
            return false;
        }
        for(Interval interval : selectedResidues) {
            // One interval covering the whole sequence is enough.
            if (coversWholeSequence(sequenceNum, interval)) {
                return true;
            }
        }
        return false;
    }

    private boolean coversWholeSequence(int seqNum, Interval interval) {
        if (seqNum >= 0) {
            SequenceCharSequence seqChars = viewer.sequenceStore.getSequence(seqNum);
            // A real sequence counts as covered when the interval spans from its leading gaps to
            // the start of its trailing gaps.
            if (interval.getMin() <= seqChars.getLeadingGapsLength() && interval.getMaxExclusive() >= seqChars.getTrailingGapsStartIndex()) {
                return true;
            }
        }
        else if (interval.getMin() == 0 && interval.getMaxExclusive() >= viewer.sequenceStore.getLength(seqNum)) {
            return true;
        }
        return false;
    }

    public boolean isSelectionFullSequences() {
        // With no regions the result is true.
        for(SelectedRegion region : selectionState.getSelectedRegionsReference()) {
            Interval r = region.getSelectedResidues();
            for (int seqIndex : region.getSelectedSequences()) {
                if (!coversWholeSequence(seqIndex, r)) { 
                    return false;
                }
            }
        }
        return true;
    }

    public int getFullySelectedSequenceCount() {
        int result = 0;
        
        // Counts per region, so a sequence fully covered by two regions is counted twice.
        for(SelectedRegion region : selectionState.getSelectedRegionsReference()) {
            Interval r = region.getSelectedResidues();
            for (int seqIndex : region.getSelectedSequences()) {
                if (coversWholeSequence(seqIndex, r)) {
                    ++result;
                }
            }
        }
        return result;
    }
    
    public boolean isResidueSelectedAligned(int seqNum, int residueNum) {
        if (selectionState.isSequenceSelected(seqNum)) {
            if (selectionState.isResidueSelected(seqNum, residueNum)) {
                return true;
            }
            // On wrap-around sequences the residue is also checked at shifts of up to three
            // lengths either way: with length 100 and residue 20, the checks cover -280, -180 …
            // 320.
            if (viewer.hasWrapAround(seqNum)) {
                int seqLen = viewer.sequenceStore.getLength(seqNum);
                for (int i = -3; i <= 3; ++i) {
                    if (selectionState.isResidueSelected(seqNum, residueNum + i*seqLen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isAnyResidueInRangeSelected(int seqNum, int minResidue, int maxResidue) {
        if (selectionState.isSequenceSelected(seqNum)) {
            if (selectionState.isAnyResidueInRangeSelected(seqNum, minResidue, maxResidue)) {
                return true;
            }
            if (viewer.hasWrapAround(seqNum)) {
                int seqLen = viewer.sequenceStore.getLength(seqNum);
                // Same wrap-around shifts as isResidueSelectedAligned, applied to the whole range.
                for (int i = -3; i <= 3; ++i) {
                    if (selectionState.isAnyResidueInRangeSelected(seqNum, minResidue + i*seqLen, maxResidue + i* seqLen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSequenceSelected(int sequenceNumber) {
        return selectionState.isSequenceSelected(sequenceNumber);
    }

    public int getHoverResidue() {
        return hoverResidue;
    }

    public int getHoverEndResidue() {
        return hoverEndResidue;
    }

    public int getHoverSequence() {
        return hoverSequence;
    }

    public AnnotationRecord2 getHoveredAnnotation() {
        // null unless the pointer is over an annotation on the hovered sequence.
        int hoveredAnnotationNumber = getHoveredAnnotationNumber(hoverSequence);
        if (hoveredAnnotationNumber < 0) {
            return null;
        }
        return viewer.annotationManager.getAnnotation(hoverSequence, hoveredAnnotationNumber);
    }

    public void clearSelection() {
        // Unlike resetSelectionState, this refreshes, repaints and notifies.
        setSelectionState(new SequenceViewerSelectionState(), false, false);
    }

    public void resetSelectionState() {
        // Replaces the selection with no refresh, repaint or notification, and leaves the anchor,
        // current location and hover state unchanged.
        this.selectionState = new SequenceViewerSelectionState();
    }

    /**
     * Fired by notifySelectionChanged after the viewer and the editing model.
     */
    private final SimpleListenerManager selectionListeners = new SimpleListenerManager();
    
    public void addSelectionListener(SimpleListener listener) {
        selectionListeners.add(listener);
    }

    public void adjustSelectionForDeletion(SelectedRegion region, int seqCountBeforeDeletion) {
        // Changes the state in place without refresh or notification; whether wrap-around applies
        // is taken from sequence 0.
        selectionState.adjustSelectionForDeletion(region, viewer.hasWrapAround(0), viewer.getSequenceCount(), seqCountBeforeDeletion, viewer.gapOffset);
    }

    public void adjustSelectionForInsertion(SelectedRegion region, int seqCountBeforeInsertion, int numSeqsInserted) {
        // Also changes the state in place with no refresh or notification.
        selectionState.adjustSelectionForInsertion(region, viewer.getSequenceCount(), seqCountBeforeInsertion, numSeqsInserted);
    }

    public AnnotationRecord2 getFakeAnnotationForSelectedResidues(int seqNum) {
        // Passes the request straight to the selection state.
        return selectionState.getFakeAnnotationForSelectedResiduesIn(seqNum);
    }
}
