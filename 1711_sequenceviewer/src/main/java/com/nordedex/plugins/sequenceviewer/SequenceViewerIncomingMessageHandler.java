/*
 * Receives XML messages and sequence selections sent to a sequence viewer, and applies them to the
 * SequenceViewerManager fetched from a supplier on every call. The handler returned by
 * getMessageHandler dispatches each message by element name to private methods that reconfigure
 * controls for cloning or primer views, scroll, zoom, select or extract. Several of those methods
 * answer through the host's outgoing handler with JumpLeft, JumpRight, NoJump, ResidueIndices or
 * Scroll elements. Incoming SequenceSelections are converted to a SequenceViewerSelectionState and
 * applied, or stored while no manager exists. Stored selections and scheduled actions wait until
 * applyPendingSelection runs.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasBackgroundRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasSelectionRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Handles messages and selection changes sent to the Sequence Viewer
 *
 */
public class SequenceViewerIncomingMessageHandler {
    public static final String sequenceViewerClassName = SequenceViewer.class.getName();
    /**
     * Sender name attached to every reply this class sends through the host's outgoing message
     * handler.
     */
    private static final String handlerSenderName = "CloningValidationSequenceViewerIncomingMessageHandler";

    //<editor-fold desc="Messages">
    static private class MessageNames {
        /**
         * Message to signal that the sequence viewer should scroll to a specific position
         * <b>Must</b> have a <code>residue</code> sub-element otherwise it resets the scroll
         */
        static final String scrollMessage = "CloningValidationScroll";
        /**
         * Message to signal that the sequence viewer should scroll left
         */
        static final String jumpLeftMessage = "CloningValidationJumpLeft";
        /**
         * Message to signal that the sequence viewer should scroll right
         */
        static final String jumpRightMessage = "CloningValidationJumpRight";
        /**
         * Message to signal that the sequence viewer shouldn't scroll
         */
        static final String jumpNoneMessage = "CloningValidationJumpNone";
        /**
         * Message asking whether the area around the current index lies before, after or within a residue range
         */
        static final String checkGapMessage = "CloningValidationCheckGap";
        /**
         * Message that sets the sequence viewer up to show a cloning validation result; has a
         * <code>sequenceIndex</code> and a <code>hasVariants</code> sub-element
         */
        static final String resultsMessage = "CloningValidationResults";
        /**
         * Element carrying the first and last non-gap residue indices of the shown sequence
         */
        static final String setupResidueIndicesMessage = "CloningValidationSetupResidueIndices";
    }

    /**
     * Reply elements sent back to the host; each constructor names the element after a
     * MessageNames constant and adds child elements whose text is an integer.
     */
    static private class CloningValidationMessages {
        static class Scroll extends Element {
            /**
             * For residueIndex 42 this builds an element named by scrollMessage with one child
             * "residue" whose text is "42".
             */
            Scroll(int residueIndex) {
                super(MessageNames.scrollMessage);
                Element residue = new Element("residue");
                residue.addContent(Integer.toString(residueIndex));
                this.addContent(residue);
            }
        }
        /**
         * Message to signal that the sequence viewer should scroll right
         */
        static class JumpRight extends Element {
            JumpRight() {
                super(MessageNames.jumpRightMessage);
            }
        }
        /**
         * Message to signal that the sequence viewer should scroll left
         */
        static class JumpLeft extends Element {
            JumpLeft () {
                super(MessageNames.jumpLeftMessage);
            }
        }
        /**
         * Message to signal that the sequence viewer should not scroll at all
         */
        static class NoJump extends Element {
            NoJump() {
                super(MessageNames.jumpNoneMessage);
            }
        }

        /**
         * Element containing a sub-element {@code firstResidueIndex} and a sub-element {@code lastResidueIndex} where
         * each element contains text that parses as an int
         */
        static class ResidueIndices extends Element {
            /**
             * For (3, 950) the children are firstResidueIndex "3" and lastResidueIndex "950", the
             * same child names that checkGap and jumpToRange read from incoming messages.
             */
            ResidueIndices(int firstResidueIndex, int lastResidueIndex) {
                super(MessageNames.setupResidueIndicesMessage);
                Element firstElement = new Element("firstResidueIndex");
                firstElement.addContent(Integer.toString(firstResidueIndex));
                addContent(firstElement);
                Element lastElement = new Element("lastResidueIndex");
                lastElement.addContent(Integer.toString(lastResidueIndex));
                addContent(lastElement);
            }
        }
    }

    //</editor-fold>

    private Supplier<SequenceViewerManager> managerSupplier;
    /**
     * Selection that arrived while the supplier returned no manager; each such arrival overwrites
     * it, so only the latest is kept.
     */
    private SequenceSelection pendingSelection = null;
    /**
     * The zoom message is matched on its element name, and its two attributes must equal
     * TRUE_VALUE exactly to count as set.
     */
    public static final String ZOOM_TO_SELECTION_MESSAGE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION";
    public static final String ZOOM_NUCLEOTIDE_ATTRIBUTE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_NUCLEOTIDE";
    public static final String ZOOM_ALIGNMENT_ATTRIBUTE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_ALIGNMENT";

    public static final String TRUE_VALUE = "true";


    /**
     * The supplier is kept rather than its result, so a manager that appears after construction is
     * picked up by later calls.
     */
    public SequenceViewerIncomingMessageHandler(Supplier<SequenceViewerManager> manager) {
        this.managerSupplier = manager;
    }

    /**
     * Calls the supplier each time and may return null; the message handler and schedule check for
     * null, but most private methods assume a manager is present.
     */
    private SequenceViewerManager getViewer() {
        return managerSupplier.get();
    }

    /**
     * Needs a manager from the supplier, because toSelectionState reads it without a null check.
     * The stored selection is applied first and cleared, then each queued action runs through
     * runNow in the order it was scheduled.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void applyPendingSelection() {
        if (pendingSelection != null) {
            SequenceViewerSelectionState state = toSelectionState(pendingSelection);
            if (state != null) applySelection(getViewer(), state);
            pendingSelection = null;
        }
        pendingRequests.forEach(this::runNow);
    }

    /**
     * Messages handled in the chain before the isEditing check are served even while editing;
     * every name after that check is refused during editing.
     */
    private DocumentViewerMessageHandler messageHandler = new DocumentViewerMessageHandler() {

        @Override
        public boolean handleMessage(Element message, String senderName, boolean broadcastMessage) {
            // Without a manager nothing can be handled, so the message is reported as not handled
            // and is not queued.
            if (getViewer() == null) return false;

            if (message == null) {
                return false;
            } else {
                String msgName = message.getName();

                // The zoom request is accepted only when its nucleotide and alignment flags both
                // match this viewer. On a mismatch control continues into the chain below, where
                // no branch takes this name, so false is returned.
                if (msgName.equals(ZOOM_TO_SELECTION_MESSAGE) && !getViewer().isClosed()) {
                    // A missing attribute yields null, which does not equal "true", so it counts
                    // as false.
                    boolean isNucleotide = TRUE_VALUE.equals(message.getAttributeValue(ZOOM_NUCLEOTIDE_ATTRIBUTE));
                    boolean isAlignment = TRUE_VALUE.equals(message.getAttributeValue(ZOOM_ALIGNMENT_ATTRIBUTE));
                    if (isNucleotide == getViewer().isNucleotide() && isAlignment == getViewer().isAlignment()) {
                        getViewer().zoomController.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
                        return true;
                    }
                }
                if ("PrimerExtensionPartSequenceViewPreferences".equals(msgName)) {
                    return setupPrimerPreferences();
                } else if ("CloningSequenceViewPreferences".equals(msgName)) {
                    return setupCloningPreferences(message);
                } else if (MessageNames.resultsMessage.equals(msgName)) {
                    return setupCloningValidation(message);
                } else if (MessageNames.scrollMessage.equals(msgName)) {
                    return scrollToResidue(message);
                } else if (MessageNames.checkGapMessage.equals(msgName)) {
                    return checkGap(message);
                } else if (MessageNames.jumpRightMessage.equals(msgName) || MessageNames.jumpLeftMessage.equals(msgName)) {
                    return selectIndex(message);
                } else if ("CloningValidationJumpToRange".equals(msgName)) {
                    return jumpToRange(message);
                } else if ("CloningValidationResetZoom".equals(msgName)) {
                    return resetZoom();
                } else if ("ToggleSequenceSelectability".equals(msgName)) {
                    return toggleSelectability(message);
                } else if ("IsSequenceViewerEditing".equals(msgName)) {
                    // The return value is the answer here: true means the viewer is editing, not
                    // that the message was consumed.
                    return getViewer().editController.isEditing();
                } else if (getViewer().editController.isEditing()) {
                    return false; // don't support anything else when editing
                } else if ("select".equals(msgName)) {
                    return selectSequences(message);
                } else if ("selectAlignment".equals(msgName)) {
                    return setCurrentResidue(message);
                } else if ("selectAnnotationOptions".equals(msgName)){
                    return expandAnnotations();
                } else if ("ExtractCurrentlySelectedAnnotation".equals(msgName) || "TranslateCurrentlySelectedAnnotation".equals(msgName)) {
                    // The "handled" attribute is written onto the message itself, so when the same
                    // element reaches this handler again, it is passed on. First call: no
                    // attribute, extraction runs, attribute set to "true", returns true; second
                    // call: attribute is "true", returns false.
                    String attrName = "handled";
                    Attribute handledAttribute = message.getAttribute(attrName);
                    if (handledAttribute != null && Boolean.parseBoolean(handledAttribute.getValue())) {
                        // We've had our turn, move along...
                        return false;
                    }
                    // The result of extractAnnotation is ignored, so the message is marked handled
                    // even when a dialog reported that nothing could be extracted.
                    if ("ExtractCurrentlySelectedAnnotation".equals(msgName)){
                        extractAnnotation(ExtractType.extract);
                    }
                    if ("TranslateCurrentlySelectedAnnotation".equals(msgName)){
                        extractAnnotation(ExtractType.translate);
                    }
                    message.setAttribute(attrName, "true");
                    return true;
                }
            }
            return false;
        }


        @Override
        public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
            // Without a manager the selection is stored for applyPendingSelection and false is
            // returned. With one, a null state (editing, or no compatible interval) also returns
            // false. Selections from sender "CloningViewer" are applied as not user-caused;
            // senderName must be non-null because equals is called on it.
            final SequenceViewerManager viewer = getViewer();
            if (viewer == null) {
                pendingSelection = newSelection;
                return false;
            } else {
                SequenceViewerSelectionState state = toSelectionState(newSelection);
                if (state == null) return false;
                applySelection(viewer, state, !senderName.equals("CloningViewer"));
                return true;
            }
        }
    };

    /**
     * Runs the action at once when a manager exists, otherwise queues it for
     * applyPendingSelection; it returns true in both cases.
     */
    public boolean schedule(SynchronizedViewAction action) {
        if (getViewer() == null) {
            pendingRequests.add(action);
        } else {
            runNow(action);
        }
        return true;
    }

    /**
     * Disposed viewers are skipped. updateDepth is raised before apply and lowered after it, so
     * code reacting to changes made during the action sees isUpdating() return true.
     */
    private void runNow(SynchronizedViewAction action) {
        if (getViewer().isDisposed()) return;
        updateDepth++;
        action.apply(getViewer());
        updateDepth--;
    }

    /**
     * Actions scheduled while no manager was available, in arrival order.
     */
    private List<SynchronizedViewAction> pendingRequests = new ArrayList<SynchronizedViewAction>();
    /**
     * Count of runNow calls currently in progress; nested calls each add one.
     */
    private int updateDepth = 0;

    /**
     * @return true if this is currently in an action started by this
     */

    public boolean isUpdating() {
        // True for the whole span of any action run through runNow, including nested ones.
        return updateDepth > 0;
    }

    /**
     * Selections restored from pendingSelection are always treated as user-caused annotation
     * selections.
     */
    private void applySelection(SequenceViewerManager viewer, SequenceViewerSelectionState state) {
        applySelection(viewer, state, true);
    }

    /**
     * The state is set while the selection tracker's applying flag is true and the flag is cleared
     * right after, so the tracker can tell this change apart from one made inside the viewer. The
     * final false is passed straight to setState.
     */
    private void applySelection(SequenceViewerManager viewer, SequenceViewerSelectionState state, boolean userCausedAnnotationSelection) {
        if (viewer.isDisposed()) return;
        viewer.selectionTracker.setApplying(true);
        viewer.selectionController.setState(state, userCausedAnnotationSelection, false);
        viewer.selectionTracker.setApplying(false);
    }

    /**
     * Returns null while editing or when no interval or annotation maps onto this viewer, an empty
     * state when the selection has no intervals, and otherwise a state built from regions and
     * possibly replaced by an annotation selection. The incoming selection is recorded as the last
     * selection even when null is later returned, except while editing.
     */
    private SequenceViewerSelectionState toSelectionState(SequenceSelection newSelection) {
        final SequenceViewerManager viewer = getViewer();
        if (viewer.editController.isEditing()) return null;

        viewer.selectionTracker.setLastSelection(newSelection);

        List<SequenceSelection.SelectedAnnotation> annotations = newSelection.getAnnotations();

        // No intervals means a cleared selection; any annotations in it are ignored.
        if (newSelection.getIntervals(true).size() == 0) {
            return new SequenceViewerSelectionState();
        }

        // make sure all the sequence indices match

        boolean singleSequenceSelected = false;
        // Only when one sequence is shown (index at least 0): if every compatible interval is on
        // one sequence, the chooser switches to entry first + 1, otherwise to entry 0. Example:
        // intervals on sequences 2 and 2 select entry 3; intervals on 1 and 4 select entry 0.
        if (viewer.getShownSequenceIndex() >= 0) {
            int first = Integer.MAX_VALUE;
            int last = Integer.MIN_VALUE;
            for (SequenceSelection.SelectionInterval selection : newSelection.getIntervals(true)) {
                SequenceSelection.SequenceIndex i = selection.getSequenceIndex();
                if (!isCompatibleIndex(i)) continue;
                int ix = i.getSequenceIndex();
                first = Math.min(first, ix);
                last = Math.max(last, ix);
            }
            if (first == Integer.MAX_VALUE) return null; // no compatible selection
            if (first == last) {
                singleSequenceSelected = true;
                if (first != viewer.getShownSequenceIndex()) viewer.controls.sequenceChooser.select(first + 1, true);
            } else {
                viewer.controls.sequenceChooser.select(0, true);
            }
        }

        // Holds the smallest mapped row index ix among the accepted intervals; it is later passed
        // as the row to search for a single annotation.
        int firstResidue = Integer.MAX_VALUE;

        List<SelectedRegion> regions = new ArrayList<>();
        List<SequenceSelection.SelectionInterval> source = newSelection.getIntervals(true);
        long start = SystemUtilities.milliTime();
        for (SequenceSelection.SelectionInterval interval : source) {
            // Guard against a loop that runs past 30 seconds: it aborts with both interval counts
            // and the viewer's debug description in the exception text.
            if (SystemUtilities.milliTime() - start > 30000) {
                throw new IllegalStateException("Hang when dealing with selection of " + source.size() + " from " + newSelection.getIntervals(false).size() + " intervals " + viewer.getDebugDescription());
            }
            SequenceSelection.SequenceIndex i = interval.getSequenceIndex();
            if (!isCompatibleIndex(i)) continue;
            int ix = i.getSequenceIndex();
            // With a single sequence selected every interval lands on row 0. Otherwise the
            // document index is mapped to a viewer row, where -1 (consensus) is kept and
            // Integer.MIN_VALUE, meaning not shown, is skipped by the next check.
            ix = singleSequenceSelected ? 0 : mapToResidue(ix);
            if (ix < -1) continue;

            // Each interval covers exactly one row, ix to ix + 1, paired with its own residue
            // interval.
            Interval sequenceSelection = new Interval(ix, ix + 1);

            regions.add(new SelectedRegion(sequenceSelection, interval.getResidueInterval()));
            firstResidue = Math.min(firstResidue, ix);
        }
        if (firstResidue == Integer.MAX_VALUE) return null; // after changing selection, there is now nothing left that is compatible

        // The selection factory turns the per-row regions into the regions the state actually
        // holds.
        List<SelectedRegion> actualRegions = viewer.selectionFactory.createRegions(regions);

        SequenceViewerSelectionState selectionState = new SequenceViewerSelectionState(actualRegions);

        if (!annotations.isEmpty()) {
            // A lone annotation with a negative index is looked up by equality among the
            // annotations of row firstResidue. Each match replaces the state, so the last matching
            // wrapper wins; if none matches, the region state is kept.
            if (annotations.size() == 1 && annotations.get(0).getAnnotationIndex() < 0) {
                SequenceAnnotation requiredAnnotation = annotations.get(0).getAnnotation();
                for (SequenceAnnotationWrapper wrapper : viewer.annotations.getAnnotations(firstResidue, true, true)) {
                    if (requiredAnnotation.equals(wrapper.getSequenceAnnotation())) selectionState = viewer.selectionController.selectAnnotation(wrapper);
                }

            } else {
                // Annotations are dropped when their sequence is incompatible or unmapped, their
                // annotation index is below -1, or their track index is at least 0 and that track
                // is missing or hidden. The resulting annotation selection replaces the
                // region-based state even if the list is empty.
                List<SequenceAnnotationWrapper> toBeSelected = new ArrayList<SequenceAnnotationWrapper>();
                for (SequenceSelection.SelectedAnnotation selectedAnnotation : annotations) {
                    SequenceSelection.SequenceIndex i = selectedAnnotation.getSequenceIndex();
                    if (!isCompatibleIndex(i)) continue;
                    int ix = i.getSequenceIndex();
                    ix = singleSequenceSelected ? 0 : mapToResidue(ix);
                    if (ix < -1) continue;
                    AnnotationPosition hSelected = new AnnotationPosition(ix, selectedAnnotation.getTrackIndex(), selectedAnnotation.getAnnotationIndex());
                    if (hSelected.getAnnotationIndex() < -1) continue;
                    if (hSelected.getTrackIndex() >= 0) {
                        SequenceViewerAnnotationTrack tr = viewer.annotations.findTrack(hSelected);
                        if (tr == null || !tr.isVisible()) {
                            continue;
                        }
                    }
                    toBeSelected.add(viewer.annotations.getWrapper(hSelected));
                }

                selectionState = viewer.selectionController.selectAnnotations(toBeSelected);
            }
        }

        return selectionState;
    }

    private boolean expandAnnotations(){
        getViewer().controls.optionsPanel.setExpanded("annotations", true, true);
        return true;
    }

    /**
     * Compatible means the same sequence type and the same alignment-or-not kind as this viewer;
     * both must hold.
     */
    private boolean isCompatibleIndex(SequenceSelection.SequenceIndex i) {
        if (!i.getSequenceType().equals(getViewer().getSequenceType())) return false;
        return !(i.getSequenceDocumentType().equals(SequenceSelection.SequenceDocumentType.Alignment) != getViewer().isAlignment());
    }

    /**
     * Maps a document sequence index to a viewer row. Fast path when row ix holds index ix,
     * otherwise a linear scan. Example: rows holding document indices [0, 3, 5] map 3 to row 1 and
     * 4 to Integer.MIN_VALUE.
     */
    private int mapToResidue(int ix) {
        if (ix == -1) return -1; // consensus
        if (ix >= 0 && ix < getViewer().getSequenceCount() && getViewer().getSequenceIndex(ix) == ix) return ix;
        for (int j = 0; j < getViewer().getSequenceCount(); j++) {
            if (getViewer().getSequenceIndex(j) == ix) return j;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * With no selection, a dialog explains why. A selected consensus annotation (sequence index
     * -1) gets the consensus message, any other selected annotation the outside-sequence message,
     * and no annotation the nothing-selected message; false is returned. Otherwise the annotation
     * extractor runs with the given type.
     */
    private boolean extractAnnotation(ExtractType type){
        if(!getViewer().selectionController.hasSelection()){
            SequenceAnnotationWrapper selected = getViewer().selectionController.getSelectedAnnotation();
            if(selected != null){
                if(selected.getSequenceIndex() == -1){
                    Dialogs.showMessageDialog("You need to turn on the consensus in the alignment view before you can extract this annotation",
                            "Consensus Disabled");
                }
                else{
                    Dialogs.showMessageDialog("Annotations that lie outside the sequence can't be extracted",
                            "Annotations Outside Sequence");
                }
            }
            else{
                Dialogs.showMessageDialog("Nothing is selected in the sequence viewer to extract", "Nothing Selected");
            }
            return false;
        }


        SequenceViewerManager viewer = getViewer();
        viewer.extractors.annotationExtractor.extract(type);

        return true;
    }

    /**
     * The element's whole text must parse as an int, or NumberFormatException is thrown.
     */
    private boolean setCurrentResidue(Element currentResidueElement){
        getViewer().setResidue(Integer.parseInt(currentResidueElement.getText()));
        return true;
    }

    /**
     * Each "sequence" child's text is looked up by name; indices of -1 or more are kept and sorted
     * ascending. The view moves to the smallest one at residue 0 before all of them are selected.
     * Example: lookups of 4, -1 and 2 give [-1, 2, 4] and a location on row -1.
     */
    private boolean selectSequences(Element message) {
        List sequenceIndices = message.getChildren("sequence");
        List<Integer> indices = new ArrayList<>();
        for (Object indexElement : sequenceIndices) {
            if (indexElement instanceof Element) {
                final String connectionName = ((Element)indexElement).getText();
                final int index = getViewer().sequenceLookup.indexOf(connectionName, true);
                if (index >= -1) indices.add(index);
            }
        }
        if (indices.size() == 0) return false;
        GeneralUtilities.sort(indices);

        SequenceViewerLocations.Location locationToSelect = new SequenceViewerLocations.Location(indices.get(0), 0);
        getViewer().setLocation(locationToSelect);
        getViewer().selectionController.setSelectedIntervals(indices);
        return true;
    }

    /**
     * Requires "min" and "max" children; "firstResidueIndex" defaults to 0 and "lastResidueIndex"
     * to the length of sequence 0. Rejects min below 0 or either bound past that length. Example:
     * min 100, max 200 selects residues 99 to 200 on row 0, zooms for 100 residues and centres on
     * residue 150.
     */
    private boolean jumpToRange(Element message) {
        int minResidueIndex = Integer.parseInt(message.getChild("min")
                .getContent(0).getValue());
        int maxResidueIndex = Integer.parseInt(message.getChild("max")
                .getContent(0).getValue());

        int firstGlobalResidueIndex = message.getChild("firstResidueIndex") == null ? 0 :
                Integer.parseInt(message.getChild("firstResidueIndex")
                        .getContent(0).getValue());
        int lastGlobalResidueIndex = message.getChild("lastResidueIndex") == null ?
                getViewer().getSequence(0).getSequenceLength() :
                Integer.parseInt(message.getChild("lastResidueIndex")
                        .getContent(0).getValue());
        if (maxResidueIndex > getViewer().getSequence(0).getSequenceLength() ||
                minResidueIndex > getViewer().getSequence(0).getSequenceLength() ||
                        minResidueIndex < 0) {
            return false;
        }

        //  turn off selectability while the selection is changed
        getViewer().selectionController.setSelectionEnabled(false);
        // setSuspended(false) here and setSuspended(true) after the scroll bracket every view
        // change in this method, the same pairing scrollToResidue and resetZoom use.
        getViewer().setSuspended(false);//  zoom to new selection
        // The region starts one residue before min unless min is 0, so the start never goes
        // negative.
        getViewer().selectionController.setRegions(
                new SelectedRegion[]{new SelectedRegion(0, 1,
                        minResidueIndex == 0 ? 0 : minResidueIndex - 1, maxResidueIndex)});
        getViewer().zoomController.setZoom(getViewer().zoomController.zoomFor(maxResidueIndex - minResidueIndex));
        scrollTo(getViewer(), new SequenceViewerLocations.Location(0, minResidueIndex +
                (maxResidueIndex - minResidueIndex) / 2));
        getViewer().setSuspended(true);
        getViewer().selectionController.setSelectionEnabled(true);

        // The reply compares the requested range with the outer first and last indices; see
        // jumpIfOutside.
        return jumpIfOutside(minResidueIndex, maxResidueIndex, firstGlobalResidueIndex,
                    lastGlobalResidueIndex);
    }

    /**
     * The selection is cleared while selection is switched off, then re-enabled before fitting to
     * the window, all inside the suspended-false/true bracket.
     */
    private boolean resetZoom() {
        getViewer().setSuspended(false);
        getViewer().selectionController.setSelectionEnabled(false);
        getViewer().selectionController.clearSelection();
        getViewer().selectionController.setSelectionEnabled(true);
        getViewer().zoomController.fitToWindow(true);
        getViewer().setSuspended(true);
        return true;
    }

    /**
     * Serves both JumpLeft and JumpRight names the same way: the required "index" child becomes
     * the residue of a location on row 0.
     */
    private boolean selectIndex(Element message) {
        int index = Integer.parseInt(message.getChild("index").getContent(0).getValue());
        getViewer().getSequence(0);
        getViewer().setLocation(new SequenceViewerLocations.Location(0, index));
        return true;
    }

    /**
     * Range entirely before firstIndex (initialMax < firstIndex) sends JumpRight; min at or past
     * lastIndex sends JumpLeft; any overlap sends NoJump. Example with first 50 and last 900:
     * 10..40 is JumpRight, 900..950 is JumpLeft, 40..60 is NoJump. It always returns true.
     */
    private boolean jumpIfOutside(int minResidueIndex, int initialMax, int firstIndex, int lastIndex) {
        if (initialMax < firstIndex) {
            getViewer().host.getOutgoingMessageHandler().handleMessage(
                    new CloningValidationMessages.JumpRight(),
                    handlerSenderName, false);
        } else if (minResidueIndex >= lastIndex) {
            getViewer().host.getOutgoingMessageHandler().handleMessage(
                    new CloningValidationMessages.JumpLeft(),
                    handlerSenderName, false);
        } else {
                getViewer().host.getOutgoingMessageHandler().handleMessage(
                        new CloningValidationMessages.NoJump(),
                        handlerSenderName, false);
        }
        return true;
    }
    /**
     * Tells the sender whether the area around the current index lies before, after or within the given
     * residue range by sending a jump message back
     * @param message
     */
    private boolean checkGap(Element message) {
        // The three children are required; a missing one raises a NullPointerException before any
        // reply is sent.
        int firstIndex = Integer.parseInt(message.getChild("firstResidueIndex")
                .getContent(0).getValue());
        int lastIndex = Integer.parseInt(message.getChild("lastResidueIndex")
                .getContent(0).getValue());
        int residueIndex = Integer.parseInt(message.getChild("currentIndex")
                .getContent(0).getValue());
        final int windowPixelSize = 80;
        // Number of whole residues that fit in 80 pixels at the current residue width; at 4 pixels
        // per residue this is 20.
        int deltaResiduesToReplicateCartesianProduct = (int)(80.0 /
                        getViewer().getResidueWidth());
        // Keeps the window from starting below residue 0. Example: width 20 and currentIndex 5
        // become index 10, giving the window 0..20.
        if (residueIndex < deltaResiduesToReplicateCartesianProduct) {
            residueIndex = deltaResiduesToReplicateCartesianProduct / 2;
        }
        int maxResidueIndex = residueIndex + deltaResiduesToReplicateCartesianProduct / 2;
        int minResidueIndex = residueIndex - deltaResiduesToReplicateCartesianProduct / 2;
        // Same three-way decision as jumpIfOutside, applied to the window around the current
        // index.
        if (maxResidueIndex < firstIndex) {
            getViewer().host.getOutgoingMessageHandler().handleMessage(
                    new CloningValidationMessages.JumpRight(),
                    handlerSenderName, false);
        } else if (minResidueIndex >= lastIndex) {
            getViewer().host.getOutgoingMessageHandler().handleMessage(
                    new CloningValidationMessages.JumpLeft(),
                    handlerSenderName, false);
        } else {
            getViewer().host.getOutgoingMessageHandler().handleMessage(
                    new CloningValidationMessages.NoJump(),
                    handlerSenderName, false);
        }
        return true;
    }



    /**
     * A message without a "residue" child resets the scroll instead; otherwise the view centres on
     * that residue of row 0.
     */
    private boolean scrollToResidue(Element message) {
        if (message.getChild("residue") == null) {
            getViewer().resetScroll();
            return true;
        }
        int residue = Integer.parseInt(message.getChild("residue").getContent(0).getValue());
        getViewer().setSuspended(false);
        scrollTo(getViewer(), new SequenceViewerLocations.Location(0, residue));
        getViewer().setSuspended(true);

        return true;
    }

    /**
     * Does nothing until the viewer is initialized or while it is laying out. The layout is
     * refreshed and both the panel and the viewport's view invalidated before any position is
     * measured.
     */
    private void scrollTo(SequenceViewerManager viewer, SequenceViewerLocations.Location location) {
        if (!viewer.initialized || viewer.isLayingOut()) return;

        viewer.refreshLayout();
        viewer.panel.invalidate();
        viewer.panel.scroll.getViewport().getView().invalidate();

        // Two passes: the second recomputes the anchor and the visible rectangle after the first
        // scrollRectToVisible has moved the viewport.
        for (int i = 0; i < 2; i++) {
            Point2D anchorLayout = viewer.converter.toPoint2D(location);
            Rectangle visibleRectangle = viewer.panel.scroll.getViewport().getViewRect();

            // cap the maximum scroll position on the horizontal axis
            double maxHorizontalScrollPosition = viewer.layout.getMaxHorizontalScroll();
            double x = anchorLayout.getX();
            if (x > maxHorizontalScrollPosition) {
                x = maxHorizontalScrollPosition;
            }
            anchorLayout = new Point2D.Double(x, anchorLayout.getY());

            Point potentialAnchorPosition = new java.awt.Point((int) anchorLayout.getX(), (int) anchorLayout.getY());
            viewer.pointMapper.constrain(potentialAnchorPosition);

            Point2D anchorPaint = viewer.pointMapper.toPaintPoint((Point2D) potentialAnchorPosition);

            int xPad = -viewer.layout.getHorizontalPadding();
            int yPad = -viewer.layout.getVerticalPadding();
            // Centres the view on the anchor after removing the padding. Example: anchor paint
            // point (1000, 300), view 800x400, paddings 10 and 5 give x = -10 + 600 = 590 and y =
            // -5 + 100 = 95.
            visibleRectangle.x = xPad + (int) (anchorPaint.getX() - visibleRectangle.width / 2);
            visibleRectangle.y = yPad + (int) (anchorPaint.getY() - visibleRectangle.height / 2);

            // don't scroll off the sides
            if (visibleRectangle.y < 0) visibleRectangle.y = 0;
            if (visibleRectangle.x < 0) visibleRectangle.x = 0;

            viewer.panel.scrollRectToVisible(visibleRectangle);
            viewer.annotations.repaintAnnotations();
        }

        // Layout is flushed and listeners notified once, after both passes.
        viewer.flushLayout();
        viewer.notifyChanged();
    }

    /**
     * Both children are required; the assert checks them only when assertions are enabled,
     * otherwise a missing child fails at parsing. The method resets options, keeps only the chosen
     * sequence, and finally replies with its first and last non-gap residues.
     */
    private boolean setupCloningValidation(Element message) {
        assert (message.getChild("sequenceIndex") != null && message.getChild("hasVariants") != null);
        int sequenceIndex = Integer.parseInt(message.getChild("sequenceIndex").getContent(0).getValue());
        boolean hasVariants = Boolean.parseBoolean(message.getChild("hasVariants").getContent(0).getValue());

        // Redrawing through the gate is disabled for the whole reconfiguration; the same gate's
        // deferral is switched off near the end.
        getViewer().redrawGate.setEnabled(false);

        // Queued on the manager to run later: it reports the current residue back to the host as a
        // Scroll message, skipping it when there is no location or the residue is 0.
        getViewer().pendingApplicators.add(() -> {
            if (getViewer().getCurrentLocation() == null) return;
            int residueIndex = getViewer().getCurrentLocation().residue;
            if (residueIndex == 0) return;
            CloningValidationMessages.Scroll scroll
                    = new CloningValidationMessages.Scroll(residueIndex);
            getViewer().host.getOutgoingMessageHandler().handleMessage(
                    scroll, handlerSenderName, false);
        });

        SequenceViewerControls controls = getViewer().controls;
        controls.resetOptions();
        for (SequenceViewerExtensions.ExtensionEntry ee: getViewer().extensions.getEntries()) {
            ee.extension.setComponentLocation(ee.extension.getDefaultComponentLocation());
        }

        controls.primerPanel.primerOption.set(Boolean.valueOf(false));
        controls.cloningPanel.showCutSites.setValue(Boolean.valueOf(false));
        controls.cloningPanel.showFrames.setValue(false);
        controls.cloningPanel.showOverhangs.setValue(false);
        controls.cloningPanel.showLabels.setValue(Boolean.valueOf(false));
        controls.toolbar.collapse();
        controls.highlightPanel.colorDifferences.setValue(Boolean.valueOf(false));
        controls.highlightPanel.colorMatches.setValue(Boolean.valueOf(false));
        controls.highlightPanel.colorAll.setValue(Boolean.valueOf(true));
        ((Options) controls.highlightPanel.getChildOptions().get("highlighting")).getOption("showHighlighting").setValue(false);

        controls.displayPanel.showAnnotations.setValue(Boolean.valueOf(true));
        controls.displayPanel.showTranslation.setValue(false);
        controls.displayPanel.showSequence.setValue(Boolean.valueOf(true));

        controls.filterPanel.filterEnabled.setValue(Boolean.valueOf(false));

        // Only chromatogram tracks stay visible, and only when the shown sequence is not index 0;
        // for index 0 every track, per-sequence and global, is hidden.
        for (BaseTrack t : getViewer().tracks.getTracks(sequenceIndex)) {
            t.setVisible(t.getType().getName().equals("Chromatogram") && sequenceIndex != 0);
        }
        for (BaseTrack t : getViewer().tracks.getGlobalTracks()) {
            t.setVisible(t.getType().getName().equals("Chromatogram") && sequenceIndex != 0);
        }
        // The zoom for 100 residues is computed before rows are removed and applied both before
        // and after the removal.
        double zoomFactor = getViewer().zoomController.zoomFor(100);
        if (controls.primerPanel.isExpanded()) {
            getViewer().setStartLocation(new SequenceViewerLocations.Location(0, 1));
            getViewer().canvas.renderFlags.setEnabled(true);
            controls.primerPanel.expandedOption.setValue(Boolean.valueOf(true));
        }

        getViewer().setZoomFactor(1.0);

        getViewer().canvas.renderStyleHolder.setStyle(SequenceCanvasSelectionRenderer.RenderStyle.CLONING_VALIDATION);
        getViewer().extractors.setEnabled(true);
        getViewer().selectionController.clearSelection();
        getViewer().selectionController.setSelectionEnabled(true);
        getViewer().selectionController.setAnnotationsVisible(true);

        getViewer().zoomController.setAnimationEnabled(false);
        // Sequence 0 becomes the highlight reference only when it is the one being validated.
        if (sequenceIndex == 0) {
            getViewer().highlightCursor.setReference(0, false);
            getViewer().panel.setIsHighlightReferenceSequenceOverride();
        }
        getViewer().layout.setZoom(zoomFactor, true, true);


        // every other sequence is removed; each removal shifts the later indices down by one
        List<Integer> indicesToDelete = new ArrayList<Integer>();
        // Every row except sequenceIndex is listed, then each is reduced by its position because
        // each removal shifts later rows down by one. Example: 4 rows, keep 2: [0, 1, 3] becomes
        // [0, 0, 1]; removing 0, 0, 1 leaves only the original row 2.
        for (int i = 0; i < getViewer().getSequenceCount(); i++) {
            if (i != sequenceIndex) {
                indicesToDelete.add(i);
            }
        }
        for (int i = 0; i < indicesToDelete.size(); i++) {
            indicesToDelete.set(i, indicesToDelete.get(i) - i);
        }
        for (int indexToDelete : indicesToDelete) {
            getViewer().editController.removeColumn(indexToDelete);
        }

        getViewer().layout.setZoom(zoomFactor, true, true);
        getViewer().statusArea.removeStatusBar();

        // Results with variants get the warning background on the canvas and on the status area's
        // horizontal scroll bar.
        if (hasVariants) {
            ((CanvasBackgroundRenderer) getViewer().background).setBackgroundColor(UI.General.getWarningBackground());
            getViewer().statusArea.scroll.getHorizontalScrollBar().setBackground(UI.General.getWarningBackground());
        }

        // Gap options are shown, and gap 0 selected, only for sequence 0; other sequences have
        // them hidden and turned off.
        if (sequenceIndex != 0) {
            controls.cloningPanel.hideGapOptions();
            controls.cloningPanel.showGaps.setValue(false);
        } else {
           controls.cloningPanel.showGaps.setValue(true);
           controls.cloningPanel.showGapOptions();
           controls.cloningPanel.selectGap(0);
        }
        getViewer().canvas.setWrapping(false);
        getViewer().redrawGate.setDeferred(false);
        getViewer().layout.refresh();
        getViewer().panel.invalidate();
        getViewer().panel.validate();
        getViewer().panel.repaint();
        controls.setVisible(false);

        // find the first and last non-gap residues of the sequence
        SequenceCharSequence sequence = getViewer().sequenceSource.getCharSequence(0);
        // findStart and findEnd results are normalised: end of 0 becomes length - 1, and -1
        // becomes the last non-gap position found by stepping back from length - 1. Begin equal to
        // the length becomes 0, and -1 becomes the first non-gap position. Example: length 10,
        // "--ACGT----" with both -1 gives begin 2 and end 5.
        int beginIndx = getViewer().sequenceSource.findStart(0,0, null);
        int end = getViewer().sequenceSource.findEnd(0, getViewer().getLength() - 1, null);
        if (end == 0) {
            end = getViewer().getLength() - 1;
        } else if (end == -1) {
            end = getViewer().getLength() - 1;
            while(sequence.isGap(end)) {
                end--;
            }
        }
        if (beginIndx == getViewer().getLength()) {
            beginIndx = 0;
        } else if (beginIndx == -1) {
            beginIndx = 0;
            while(sequence.isGap(beginIndx)) {
                beginIndx++;
            }
        }
        getViewer().host.getOutgoingMessageHandler().handleMessage(
                new CloningValidationMessages.ResidueIndices(beginIndx, end),
                handlerSenderName, false);
        return true;

    }

    /**
     * Auto-update is switched off while the options change and restored to its earlier value
     * afterwards. This disables the restriction-site annotation generator, turns wrapping on, sets
     * zoom factor 0 and the CLONING_FRAGMENT style.
     */
    private boolean setupCloningPreferences(Element message) {
        SequenceViewerControls controls = getViewer().controls;
        boolean v = controls.isAutoUpdate();
        controls.setAutoUpdate(false);
        for (SequenceViewerExtensions.ExtensionEntry ee: getViewer().extensions.getEntries()) {
            ee.extension.setComponentLocation(ee.extension.getDefaultComponentLocation());
        }

        controls.annotationGenerators.setGeneratorEnabled("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator", false);

        controls.primerPanel.primerOption.set(Boolean.valueOf(false));
        controls.cloningPanel.showCutSites.setValue(Boolean.valueOf(false));
        controls.displayPanel.showAnnotations.setValue(Boolean.valueOf(true));
        controls.displayPanel.annotationTextLocation.setValue(AnnotationTextLocation.INSIDE);

        if (controls.primerPanel.isExpanded()) {
            getViewer().setStartLocation(new SequenceViewerLocations.Location(0, 1));
            getViewer().canvas.renderFlags.setEnabled(true);
        }

        getViewer().setZoomFactor(0);

        getViewer().canvas.setWrapping(true);

        getViewer().canvas.renderStyleHolder.setStyle(SequenceCanvasSelectionRenderer.RenderStyle.CLONING_FRAGMENT);
        getViewer().extractors.setEnabled(true);
        getViewer().selectionController.setSelectionEnabled(true);
        getViewer().selectionController.setAnnotationsVisible(true);

        getViewer().zoomController.setAnimationEnabled(false);

        controls.setAutoUpdate(v);
        controls.setVisible(false);
        return true;
    }

    /**
     * Also suspends auto-update while it sets primer-view options, places annotation text above,
     * and makes every annotation type visible before restoring the earlier auto-update value.
     */
    private boolean setupPrimerPreferences() {
        SequenceViewerControls controls = getViewer().controls;
        boolean v = controls.isAutoUpdate();
        controls.setAutoUpdate(false);
        controls.primerPanel.primerOption.set(Boolean.valueOf(false));
        controls.cloningPanel.showCutSites.setValue(Boolean.valueOf(false));
        controls.displayPanel.annotationTextLocation.setValue(AnnotationTextLocation.ABOVE);
        for (AnnotationType annotationType : getViewer().annotations.getAnnotationTypes()) {
            annotationType.setVisible(true);
        }
        getViewer().setZoomFactor(0);
        getViewer().selectionController.setSelectionEnabled(true);
        controls.setAutoUpdate(v);
        controls.setVisible(false);
        return true;
    }

    private boolean toggleSelectability(Element message) {
        // Boolean.valueOf yields true only for "true" in any letter case; a missing "value"
        // attribute gives null and so disables selection.
        getViewer().selectionController.setSelectionEnabled(Boolean.valueOf(message.getAttributeValue("value")));
        return true;
    }

    /**
     * Returns the same handler instance on every call; it is the entry point through which all
     * messages above reach this class.
     */
    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }

}
