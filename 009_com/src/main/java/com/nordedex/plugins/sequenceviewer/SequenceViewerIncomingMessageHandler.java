/*
 * Receives JDOM messages and selection changes from other viewers, applies them to a sequence
 * viewer fetched through a supplier, and sends cloning-validation replies through that viewer's
 * outgoing handler. The anonymous DocumentViewerMessageHandler picks a private helper by element
 * name, and those helpers change zoom, scrolling, selection, option settings and which rows the
 * viewer shows. While the supplier yields null, an incoming selection is stored and actions are
 * queued; flushPendingActions applies both once a viewer exists. Incoming SequenceSelection
 * objects are turned into the viewer's own selection state by mapping document sequence indices to
 * view rows and resolving the selected annotations.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectedAnnotation;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceDocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.Location;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIdentifier;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasSelectionRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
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
 * Holds no viewer itself; each helper asks the supplier again, so it acts on whatever viewer the
 * supplier currently returns. The message handler is created once, in the constructor.
 */
@SuppressWarnings("RedundantIfStatement")
public class SequenceViewerIncomingMessageHandler {
    
    /**
     * Fully qualified name of the viewer class, exposed as a public constant.
     */
    public static final String viewerClassName = SequenceViewer.class.getName();
    /**
     * Sent as the sender name on every message this class passes to the outgoing handler.
     */
    private static final String senderName = "CloningValidationSequenceViewerIncomingMessageHandler";



    /**
     * Element names for the cloning-validation messages. The incoming dispatcher compares against
     * SCROLL, JUMP_LEFT, JUMP_RIGHT, CHECK_GAP and RESULTS; the message builders below use the
     * jump, SCROLL and SETUP_RESIDUE_INDICES names.
     */
    private static class CloningValidationKeys {
        static final String SCROLL = "CloningValidationScroll";
        static final String JUMP_LEFT = "CloningValidationJumpLeft";
        static final String JUMP_RIGHT = "CloningValidationJumpRight";
        static final String JUMP_NONE = "CloningValidationJumpNone";
        static final String CHECK_GAP = "CloningValidationCheckGap";
        static final String RESULTS = "CloningValidationResults";
        static final String SETUP_RESIDUE_INDICES = "CloningValidationSetupResidueIndices";
    }

    /**
     * Outgoing message elements, each a JDOM Element whose name is the matching key and whose
     * numbers are written as decimal text children.
     */
    private static class CloningValidationMessages {
        static class Scroll extends Element {
            /**
             * Builds an element named after the SCROLL key with one "residue" child; residue 42
             * gives a child whose text is "42".
             */
            Scroll(int residueIndex) {
                super(CloningValidationKeys.SCROLL);
                Element residueElement = new Element("residue");
                residueElement.addContent(Integer.toString(residueIndex));
                addContent(residueElement);
            }
        }
        /**
         * Empty element that tells the receiver to jump right, sent when the visible or requested
         * range ends before the first residue.
         */
        static class JumpRight extends Element {
            JumpRight() {
                super(CloningValidationKeys.JUMP_RIGHT);
            }
        }
        /**
         * Empty element that tells the receiver to jump left, sent when the range starts at or
         * past the last residue.
         */
        static class JumpLeft extends Element {
            JumpLeft() {
                super(CloningValidationKeys.JUMP_LEFT);
            }
        }
        /**
         * Empty element sent when the range overlaps the span between the first and last residue,
         * so no jump is needed.
         */
        static class NoJump extends Element {
            NoJump() {
                super(CloningValidationKeys.JUMP_NONE);
            }
        }

        static class ResidueIndices extends Element {

            /**
             * Carries the first and last non-gap residue indices of row 0, each as a separate text
             * child, once a validation result has been applied.
             */
            ResidueIndices(final int firstResidueIndex, final int lastResidueIndex) {
                super(CloningValidationKeys.SETUP_RESIDUE_INDICES);
                Element first = new Element("firstResidueIndex");
                first.addContent(Integer.toString(firstResidueIndex));
                addContent(first);
                Element last = new Element("lastResidueIndex");
                last.addContent(Integer.toString(lastResidueIndex));
                addContent(last);
            }
        }
    }

    /** This can be used to pass in selections to viewers that aren't ready.
     *  If a new selection is set then this gets set with it. When {@link #flushPendingActions()} is called this gets
     *  read and set as the current selection for the viewer */
    private SequenceSelection pendingSelection = null;

    /**
     * Element name of the zoom-to-selection request. Each of the two attributes below counts as
     * set only when its value is exactly "true"; a missing attribute reads as false.
     */
    public static final String ZOOM_TO_SELECTION_MESSAGE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION";
    public static final String ZOOM_TO_SELECTION_NUCLEOTIDE_ATTRIBUTE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_NUCLEOTIDE";
    public static final String ZOOM_TO_SELECTION_ALIGNMENT_ATTRIBUTE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_ALIGNMENT";
    public static final String TRUE_VALUE = "true";

    /**
     * Built in the constructor and returned by getMessageHandler; both of its callbacks reach the
     * viewer only through getViewer.
     */
    private DocumentViewerMessageHandler messageHandler;
    /**
     * May yield null before the viewer is ready. handleMessage, setSequenceSelection and
     * runOrQueue check for that, while the private helpers assume a viewer is present.
     */
    private Supplier<SequenceViewerManager> viewerSupplier;

    /**
     * The handler is built right away, so getMessageHandler returns it even while the supplier
     * still yields null.
     */
    public SequenceViewerIncomingMessageHandler(Supplier<SequenceViewerManager> viewerSupplier) {
        this.viewerSupplier = viewerSupplier;
        createMessageHandler();
    }

    private SequenceViewerManager getViewer() {
        return viewerSupplier.get();
    }

    /**
     * Applies the pending selection, if any, and runs the queued actions.
     */
    public void flushPendingActions() {
        // The stored selection is converted only now, against the live viewer. A null state, for
        // example while editing, is dropped, and the field is cleared either way, so each stored
        // selection is tried once.
        if (pendingSelection != null) {
            SequenceViewerSelectionState state = toSelectionState(pendingSelection);
            if (state != null) {
                applySelectionState(getViewer(), state);
            }
            pendingSelection = null;
        }
        // Queued actions run in the order they were added; runAction skips all of them if the
        // viewer has been disposed.
        for (PendingViewerAction pendingAction : pendingActions) {
            runAction(pendingAction);
        }
    }

    private DocumentViewerMessageHandler createMessageHandler() {

        messageHandler = new DocumentViewerMessageHandler() {

            @Override
            public boolean handleMessage(Element elem, String senderPluginClassName, boolean fromFocusReceiver) {
                // Returns false for every message while no viewer is available. Unlike selections,
                // messages are not kept for later.
                if (getViewer() == null) {
                    return false;
                }
                if (elem == null) {
                    return false;
                }
                String key = elem.getName();
                // Zoom is applied only when it is not locked and the sender's nucleotide and
                // alignment flags both match this viewer. If either check fails, the key matches
                // nothing else below, so the method returns false.
                if (key.equals(ZOOM_TO_SELECTION_MESSAGE) && !getViewer().isZoomLocked()) {
                    boolean isNucleotide = TRUE_VALUE.equals(elem.getAttributeValue(ZOOM_TO_SELECTION_NUCLEOTIDE_ATTRIBUTE));
                    boolean isAlignment = TRUE_VALUE.equals(elem.getAttributeValue(ZOOM_TO_SELECTION_ALIGNMENT_ATTRIBUTE));
                    if (isNucleotide == getViewer().isNucleotide() && isAlignment == getViewer().isAlignment()) {
                        getViewer().zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
                        return true;
                    }
                }

                // Every check from here down to the editing test runs even while the viewer is in
                // editing mode.
                if ("CloningSequenceViewPreferences".equals(key)) {
                    return applyPreferences(elem);
                }
                if (CloningValidationKeys.RESULTS.equals(key)) {
                    return handleValidationResults(elem);
                }


                if (CloningValidationKeys.SCROLL.equals(key)) {
                    return scrollToResidue(elem);
                }

                if (CloningValidationKeys.CHECK_GAP.equals(key)) {
                    return checkGap(elem);
                }

                if (CloningValidationKeys.JUMP_RIGHT.equals(key) || CloningValidationKeys.JUMP_LEFT.equals(key)) {
                    return selectSequenceIndex(elem);
                }

                if ("CloningValidationJumpToRange".equals(key)) {
                    return jumpToRange(elem);
                }
                if ("CloningValidationResetZoom".equals(key)) {
                    return resetZoom();
                }

                if ("ToggleSequenceSelectability".equals(key)) {
                    return setSequenceSelectability(elem);
                }

                // Answers a query rather than performing an action: the returned boolean is the
                // viewer's editing state itself.
                if ("IsSequenceViewerEditing".equals(key)) {
                    return getViewer().editing.isEditing();
                }

                // While editing, the selection, extraction and panel messages below are refused by
                // returning false.
                if (getViewer().editing.isEditing()) {
                    return false;
                }

                if ("select".equals(key)) {
                    return selectSequences(elem);
                }

                if ("selectAlignment".equals(key)) {
                    return setSelectedResidue(elem);
                }

                if ("selectAnnotationOptions".equals(key)) {
                    return expandAnnotationsPanel();
                }

                // Extract and translate share the duplicate guard. After the first delivery the
                // element carries handled="true", so a second delivery of the same element object
                // returns false without extracting again.
                if ("ExtractCurrentlySelectedAnnotation".equals(key) || "TranslateCurrentlySelectedAnnotation".equals(key)) {
                    //if a message comes in twice then we simply ignore it the second time so that the extraction doesn't get done twice
                    String key1 = "handled";
                    Attribute handled = elem.getAttribute(key1);
                    if (handled != null && Boolean.parseBoolean(handled.getValue())) {
                        return false;
                    }
                    if ("ExtractCurrentlySelectedAnnotation".equals(key)) {
                        extractAnnotation(ExtractType.extract);
                    }
                    if ("TranslateCurrentlySelectedAnnotation".equals(key)) {
                        extractAnnotation(ExtractType.translate);
                    }
                    
                    // Written onto the incoming element, so later receivers of this same element
                    // also see it as handled.
                    elem.setAttribute(key1, TRUE_VALUE);
                    return true;
                }
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection newSelection, String senderPluginName) {
                // With no viewer yet, the selection is stored for flushPendingActions and false is
                // returned. Any earlier stored selection is overwritten, so only the latest one
                // survives.
                SequenceViewerManager viewer = getViewer();
                if (viewer == null) {
                    pendingSelection = newSelection;
                    return false;
                }
                SequenceViewerSelectionState state = toSelectionState(newSelection);
                if (state == null) {
                    return false;
                }
                // Change listeners are notified for every sender except one named "CloningViewer";
                // selections from that sender are applied quietly.
                applySelectionStateAndNotify(viewer, state, !senderPluginName.equals("CloningViewer"));
                return true;
            }

        };
        
        return messageHandler;
    }
    
    /**
     * Runs at once when a viewer exists, otherwise queues the action for flushPendingActions. It
     * returns true in both cases.
     */
    public boolean runOrQueue(PendingViewerAction action) {
        if (getViewer() == null) {
            pendingActions.add(action);
        } else {
            runAction(action);
        }
        return true;
    }
    
    /**
     * A disposed viewer makes the action a no-op. The depth counter brackets the call, so
     * isRunningAction reports true for code reached from inside the action, nested runs included.
     */
    private void runAction(PendingViewerAction pendingAction) {
        if (getViewer().isDisposed()) {
            return;
        }
        pendingDepth++;
        pendingAction.run(getViewer());
        pendingDepth--;
    }

    /**
     * Actions waiting for a viewer, kept in arrival order.
     */
    private List<PendingViewerAction> pendingActions = new ArrayList<PendingViewerAction>();
    /**
     * Number of actions currently running; greater than zero only while runAction is inside an
     * action.
     */
    private int pendingDepth = 0; 
    
    public boolean isRunningAction() {
        return pendingDepth > 0;
    }

    /**
     * Applies the state and always notifies listeners; flushPendingActions uses it for the stored
     * selection.
     */
    private void applySelectionState(SequenceViewerManager viewer, SequenceViewerSelectionState state) {
        applySelectionStateAndNotify(viewer, state, true);
    }

    /**
     * The selectionSync flag is raised only for the duration of setSelectionState, so code
     * reacting to the change can tell that it came from outside.
     */
    private void applySelectionStateAndNotify(SequenceViewerManager viewer, SequenceViewerSelectionState state, boolean notifyChange) {
        if (viewer.isDisposed()) {
            return;
        }
        viewer.selectionSync.setApplyingExternal(true);
        viewer.selectionManager.setSelectionState(state, notifyChange, false);
        viewer.selectionSync.setApplyingExternal(false);
    }

    /**
     * Returns null when nothing applies: the viewer is editing, or no interval matches this
     * viewer's sequence type. Returns an empty state when the selection has no intervals, and
     * otherwise a state built from regions and annotations. The external selection is recorded
     * before any of the checks that can return early.
     */
    private SequenceViewerSelectionState toSelectionState(SequenceSelection newSelection) {
        SequenceViewerManager viewer = getViewer();
        if (viewer.editing.isEditing()) {
            return null;
        }
        viewer.selectionSync.rememberExternalSelection(newSelection);
        
        List<SelectedAnnotation> annotations = newSelection.getAnnotations();
        if (newSelection.getIntervals(true).size() == 0) {
            return new SequenceViewerSelectionState();
        }

        boolean restrictToInternalSelection = false;

        // A selected sequence index of zero or more means the viewer shows one chosen sequence.
        // This first pass finds the lowest and highest document index among the matching intervals
        // to decide which entry the sequence chooser should show.
        if (viewer.getSelectedSequenceIndex() >= 0) {
            int seqMin = Integer.MAX_VALUE;
            int seqMax = Integer.MIN_VALUE;
            for (SelectionInterval interval : newSelection.getIntervals(true)) {
                SequenceIndex ind = interval.getSequenceIndex();
                if (!matchesSequenceType(ind)) {
                    continue;
                }
                int seqIndex = ind.getSequenceIndex();
                seqMin = Math.min(seqMin, seqIndex);
                seqMax = Math.max(seqMax, seqIndex);
            }
            if (seqMin == Integer.MAX_VALUE) {
                return null;
            }
            // If everything lies on one sequence, the chooser is moved to that sequence and every
            // region is placed on view row 0. For example, intervals only on document sequence 2
            // select chooser entry 3, since the chooser entries are offset by one from sequence
            // indices. If the intervals span several sequences, chooser entry 0 is selected and
            // rows are mapped normally.
            if (seqMin == seqMax) {
                if (seqMin != viewer.getSelectedSequenceIndex()) {
                    viewer.controls.sequenceChooser.selectSequence(seqMin + 1, true);
                }
                restrictToInternalSelection = true;
            } else {
                viewer.controls.sequenceChooser.selectSequence(0, true);
                restrictToInternalSelection = false;
            }
        }
        // This second pass builds the regions; seqMin now tracks the lowest view row, and the
        // annotation lookup below uses it.
        int seqMin = Integer.MAX_VALUE;
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        List<SelectionInterval> intervals = newSelection.getIntervals(true);
        long startTime = SystemUtilities.milliTime();
        for (SelectionInterval interval : intervals) {
            // Guard against a runaway loop: the conversion throws IllegalStateException once 30
            // seconds have passed, with the interval counts and the viewer's debug description in
            // the message.
            if (SystemUtilities.milliTime() - startTime > 30000) {
                throw new IllegalStateException("Hang when dealing with selection of " + intervals.size() + " from " + newSelection.getIntervals(false).size() + " intervals " + viewer.getDebugDescription());
            }
            SequenceIndex ind = interval.getSequenceIndex();
            if (!matchesSequenceType(ind)) {
                continue;
            }
            int seqIndex = ind.getSequenceIndex();
            int viewIndex = restrictToInternalSelection ? 0 : toViewIndex(seqIndex);
            // toViewIndex returns Integer.MIN_VALUE for sequences the view does not show, so those
            // intervals are skipped. Row -1 is kept.
            if (viewIndex < -1) {
                continue;
            }
            // Each region covers exactly one view row, from viewIndex to viewIndex + 1, together
            // with the interval's residue range.
            Interval viewInteval = new Interval(viewIndex, (viewIndex + 1));
            regions.add(new SelectedRegion(viewInteval, interval.getResidueInterval()));
            seqMin = Math.min(seqMin, viewIndex);
        }
        if (seqMin == Integer.MAX_VALUE) {
            return null;
        }
        // The viewer's converter may rewrite the collected regions before they become the state.
        regions = viewer.selectionConverter.convertRegions(regions);
        
        SequenceViewerSelectionState result = new SequenceViewerSelectionState(regions);

        if (!annotations.isEmpty()) {
            // A single annotation with a negative annotation index is looked up by equality among
            // the wrappers for row seqMin. If several wrappers match, the last match decides the
            // selection.
            if (annotations.size() == 1 && (annotations.get(0).getAnnotationIndex() < 0)) {
                SequenceAnnotation sa = annotations.get(0).getAnnotation();
                for (SequenceAnnotationWrapper wrapper : viewer.annotationsManager.getAnnotationWrappers(seqMin, true, true)) {
                    if (sa.equals(wrapper.getSequenceAnnotation())) {
                        result = viewer.selectionManager.selectionForAnnotation(wrapper); 
                    }
                }
            } else {
                List<SequenceAnnotationWrapper> list = new ArrayList<SequenceAnnotationWrapper>();
                for (SelectedAnnotation selectedAnnotation : annotations) {
                    SequenceIndex ind = selectedAnnotation.getSequenceIndex();
                    if (!matchesSequenceType(ind)) {
                        continue;
                    }
                    int seqIndex = ind.getSequenceIndex();
                    int viewIndex = restrictToInternalSelection ? 0 : toViewIndex(seqIndex);
                    if (viewIndex < -1) {
                        continue;
                    }
                    // Annotation indices below -1 are dropped, and annotations on tracks that are
                    // missing or not shown are skipped. Each identifier that survives is resolved
                    // to a wrapper in the order the annotations were given.
                    AnnotationIdentifier id = new AnnotationIdentifier(viewIndex, selectedAnnotation.getTrackIndex(), selectedAnnotation.getAnnotationIndex());
                    if (id.getAnnotationIndex() < -1) {
                        continue;
                    }
                    // a track index of -1 has no track whose shown status can be checked; otherwise annotations on hidden tracks are skipped
                    if (id.getTrackIndex() >= 0) {
                        SequenceViewerAnnotationTrack track = viewer.annotationsManager.getTrack(id);
                        if (track == null || !track.isShown()) {
                            continue;
                        }
                    }
                    list.add(viewer.annotationsManager.getWrapper(id));
                }
                result = viewer.selectionManager.selectionForAnnotations(list);
            }    
        }
        return result;
    }

    /**
     * Expands the "annotations" section of the options panel and always reports the message as
     * handled.
     */
    private boolean expandAnnotationsPanel() {
        getViewer().controls.optionsPanel.setExpanded("annotations", true, true);
        return true;
    }

    /**
     * Both the sequence type and whether the index refers to an alignment must match this viewer;
     * a nucleotide selection, for instance, is ignored by a protein viewer.
     */
    private boolean matchesSequenceType(SequenceIndex ind) {
        if (!ind.getSequenceType().equals(getViewer().getSequenceType())) {
            return false;
        }
        if (ind.getSequenceDocumentType().equals(SequenceDocumentType.Alignment) != getViewer().isAlignment()) {
            return false;
        }
        return true;
    }

    /**
     * Maps a document sequence index to a view row. -1 passes through unchanged. When the view
     * keeps document order at that position, the index is returned directly; otherwise every row
     * is searched. For example, if view row 0 shows document 2 and row 1 shows document 0, then
     * seqIndex 0 fails the direct check and the search returns 1. Integer.MIN_VALUE means the
     * sequence is not shown.
     */
    private int toViewIndex(int seqIndex) {
        if (seqIndex == -1) {
            return -1;
        }
        if (seqIndex >= 0 && seqIndex < getViewer().getSequenceCount() && getViewer().toDocumentIndex(seqIndex) == seqIndex) {
            return seqIndex;
        }
        for (int viewIndex = 0; viewIndex < getViewer().getSequenceCount(); viewIndex++) {
            if (getViewer().toDocumentIndex(viewIndex) == seqIndex) {
                return viewIndex;
            }
        }
        return Integer.MIN_VALUE;
    }


    private boolean extractAnnotation(ExtractType extractType) {
        // Without a usable annotation selection, one dialog explains why. A selected annotation on
        // sequence index -1 asks for the consensus to be turned on, any other selected annotation
        // is reported as lying outside the sequence, and no selection at all gets the "nothing
        // selected" message.
        if (!getViewer().selectionManager.hasAnnotationSelection()) {
            SequenceAnnotationWrapper selectedAnnotation = getViewer().selectionManager.getSelectedAnnotation();
            if (selectedAnnotation != null) {
                if (selectedAnnotation.getSequenceIndex() == -1) {
                    Dialogs.showMessageDialog("You need to turn on the consensus in the alignment view before you can extract this annotation", "Consensus Disabled");
                } else {
                    Dialogs.showMessageDialog("Annotations that lie outside the sequence can't be extracted", "Annotations Outside Sequence");
                }
            } else {
                Dialogs.showMessageDialog("Nothing is selected in the sequence viewer to extract", "Nothing Selected");
            }
            return false;
        }
        getViewer().actionsManager.extractor.extract(extractType);
        return true;
    }

    /**
     * The element text must be a plain integer; any other text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private boolean setSelectedResidue(Element elem) {
        getViewer().setAlignmentIndex(Integer.parseInt(elem.getText()));
        return true;
    }

    /**
     * Resolves each "sequence" child's text to a row through the viewer's name lookup and skips
     * results below -1. The rows are sorted, the view is moved to residue 0 of the lowest row, and
     * all of them are selected. Returns false when no name resolves.
     */
    private boolean selectSequences(Element elem) {
        List<Integer> indices = new ArrayList<Integer>();
        for (Object object : elem.getChildren("sequence")) {
            if (object instanceof Element) {
                String sequenceName = ((Element)object).getText();
                int index = getViewer().sequenceNames.getIndexForName(sequenceName, true);
                if (index < -1) {
                    continue;
                }
                indices.add(index);
            }
        }
        if (indices.size() == 0) {
            return false;
        }
        GeneralUtilities.sort(indices);
        Location firstSequenceIndex = new Location(indices.get(0), 0);
        getViewer().setLocation(firstSequenceIndex);
        getViewer().selectionManager.setSelectedSequences(indices);
        return true;
    }

    /**
     * Requires "min" and "max" children holding integers. "firstResidueIndex" defaults to 0 and
     * "lastResidueIndex" to the length of sequence 0. A range with negative min, or with either
     * bound past that length, changes nothing and returns false.
     */
    private boolean jumpToRange(Element elem) {
        final int min = Integer.parseInt(elem.getChild("min").getContent(0).getValue());
        final int max = Integer.parseInt(elem.getChild("max").getContent(0).getValue());
        final int firstResidueIndex = elem.getChild("firstResidueIndex") == null ? 0 : Integer.parseInt(elem.getChild("firstResidueIndex").getContent(0).getValue());
        final int lastResidueIndex = elem.getChild("lastResidueIndex") == null ? getViewer().getSequence(0).getSequenceLength() : Integer.parseInt(elem.getChild("lastResidueIndex").getContent(0).getValue());
        if (max <= getViewer().getSequence(0).getSequenceLength() && min <= getViewer().getSequence(0).getSequenceLength() && min >= 0) {
            // Selection suppression and alignment mode are switched off only while the selection,
            // zoom and scroll are set, then switched back on. The selection starts one before min
            // unless min is 0; for min 10 and max 20 it covers residues 9 to 20 on row 0, zoom
            // fits 10 residues, and the view is centred on residue 15.
            getViewer().selectionManager.setSuppressed(false);
            getViewer().setAlignmentMode(false);
            getViewer().selectionManager.setSelectedRegions(new SelectedRegion[]{
                    new SelectedRegion(0, 1, min == 0 ? 0 : min - 1, max)
            }
            );
            getViewer().zoom.zoomTo(getViewer().zoom.computeZoomForLength(max - min));
            scrollTo(getViewer(), new Location(0, min + ((max - min) / 2)));
            getViewer().setAlignmentMode(true);
            getViewer().selectionManager.setSuppressed(true);
            sendJumpMessage(min, max, firstResidueIndex, lastResidueIndex);
            return true;
        }
        return false;
    }

    /**
     * Clears the selection, which needs suppression lifted briefly, then zooms in or to 100% with
     * alignment mode switched off and restored.
     */
    private boolean resetZoom() {
        getViewer().setAlignmentMode(false);
        getViewer().selectionManager.setSuppressed(false);
        getViewer().selectionManager.clearSelection();
        getViewer().selectionManager.setSuppressed(true);
        getViewer().zoom.zoomInOrTo100Percent(true);
        getViewer().setAlignmentMode(true);
        return true;
    }

    /**
     * Moves the view to the residue given by the "index" child on row 0; the same handling serves
     * both jump directions.
     */
    private boolean selectSequenceIndex(Element elem) {
        int sequenceIndex = Integer.parseInt(elem.getChild("index").getContent(0).getValue());        
        getViewer().getSequence(0);
        getViewer().setLocation(new Location(0, sequenceIndex));
        return true;
    }

    /**
     * Chooses the jump direction for a requested range. With first 50 and last 400, the range
     * 10–20 gives JumpRight because 20 < 50, the range 400–420 gives JumpLeft because 400 >= 400,
     * and 40–60 gives NoJump.
     */
    private boolean sendJumpMessage(int min, int max, int firstResidueIndex, int lastResidueIndex) {
        if (max < firstResidueIndex) {
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(new CloningValidationMessages.JumpRight(), senderName, false);
        } else if (min >= lastResidueIndex) {
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(new CloningValidationMessages.JumpLeft(), senderName, false);
        } else {
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(new CloningValidationMessages.NoJump(), senderName, false);
        }
        return true;
    }

    /**
     * Estimates the visible window as 80 divided by the zoom scale, centred on currentIndex. Near
     * the start the window is pinned to begin at 0. For example, scale 0.5 gives 160 residues:
     * currentIndex 30 is raised to 80, so the window runs from 0 to 160 and is then compared with
     * the first and last residue like sendJumpMessage does.
     */
    private boolean checkGap(Element elem) {
        int firstResidueIndex = Integer.parseInt(elem.getChild("firstResidueIndex").getContent(0).getValue());
        int lastResidueIndex = Integer.parseInt(elem.getChild("lastResidueIndex").getContent(0).getValue());
        int currentIndex = Integer.parseInt(elem.getChild("currentIndex").getContent(0).getValue());
        int screenWidth = 80;
        int sequenceWidth = (int)(80.0 / getViewer().getZoomScale());
        if (currentIndex < sequenceWidth) {
            currentIndex = sequenceWidth / 2;
        }
        int visibleRight = currentIndex + (sequenceWidth / 2);
        int visibleLeft = currentIndex - (sequenceWidth / 2);
        if (visibleRight < firstResidueIndex) {
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(new CloningValidationMessages.JumpRight(), senderName, false);
        } else if (visibleLeft >= lastResidueIndex) {
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(new CloningValidationMessages.JumpLeft(), senderName, false);
        } else {
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(new CloningValidationMessages.NoJump(), senderName, false);
        }
        return true;
    }

    /**
     * Needs a "residue" child holding an integer; alignment mode is off only while the scroll is
     * done.
     */
    private boolean scrollToResidue(Element elem) {
        assert elem.getChild("residue") != null;
        final int residueIndex = Integer.parseInt(elem.getChild("residue").getContent(0).getValue());
        getViewer().setAlignmentMode(false);
        scrollTo(getViewer(), new Location(0, residueIndex));
        getViewer().setAlignmentMode(true);
        return true;
    }

    /**
     * Does nothing until the viewport is ready, and nothing at all for a sub-viewer. Layout is
     * validated and the canvas invalidated first so that point lookups use the current geometry.
     */
    private void scrollTo(final SequenceViewerManager manager, Location location) {
        if (!manager.viewportReady || manager.isSubViewer()) {
            return;
        }
        manager.validateLayout();
        manager.canvas.invalidate();
        manager.canvas.scroll.getViewport().getView().invalidate();
        // The target is computed and applied twice, so the second pass works from the layout left
        // by the first scroll and annotation refresh.
        for (int i = 0; i < 2; i++) {

            Point2D pt = manager.locations.getPointForLocation(location);

            Rectangle viewRect = manager.canvas.scroll.getViewport().getViewRect();

            double x = pt.getX();
            // x is capped at the layout's maximum so that a location past the end does not scroll
            // beyond the content.
            if (x > manager.viewportLayout.getMaxX()) {
                x = manager.viewportLayout.getMaxX();
            }

            double y = pt.getY();
            Point2D viewportPt = new Point2D.Double(x, y);
            Point p = new Point((int) viewportPt.getX(), (int) viewportPt.getY());
            manager.graphicsTransformer.translatePoint(p);
            Point2D transformedPt = manager.graphicsTransformer.transformPoint((Point2D) p);

            int dx = -manager.viewportLayout.getOffsetX();
            int dy = -manager.viewportLayout.getOffsetY();

            // The view rectangle is centred on the transformed point, shifted by the negated
            // layout offsets, and clamped at 0. For example, point x 1000 with width 400 and
            // offset 0 gives x 800, while point x 100 gives -100, which is clamped to 0.
            viewRect.x = dx + (int) (transformedPt.getX() - viewRect.width / 2);
            viewRect.y = dy + (int) (transformedPt.getY() - viewRect.height / 2);
            if (viewRect.y < 0) {
                viewRect.y = 0;
            }
            if (viewRect.x < 0) {
                viewRect.x = 0;
            }

            manager.canvas.scrollRectToVisible(viewRect);

            manager.annotationsManager.refreshAnnotations();

        }
        // Repaints and reports the new scroll position once, after both passes.
        manager.repaintAll();
        manager.scrollPositionChanged();

    }

    /**
     * Turns the viewer into a single-row validation view: sets options, zoom and selection
     * behaviour, removes every row except sequenceIndex, and finally reports the first and last
     * non-gap residues of the remaining row. Needs integer "sequenceIndex" and boolean
     * "hasVariants" children.
     */
    private boolean handleValidationResults(Element elem) {
        assert elem.getChild("sequenceIndex") != null && elem.getChild("hasVariants") != null;
        final int sequenceIndex = Integer.parseInt(elem.getChild("sequenceIndex").getContent(0).getValue());
        boolean hasVariants = Boolean.parseBoolean(elem.getChild("hasVariants").getContent(0).getValue());

        getViewer().scrollHelper.setScrollLocked(false);
        // Each time the binding fires, the current visible residue is sent out as a Scroll
        // message. Nothing is sent when there is no visible location or the residue is 0.
        getViewer().bindings.add((SequenceViewerOptionsBinding) () -> {
            if (getViewer().getVisibleLocation() == null) {
                return;
            }
            int residueIndex = getViewer().getVisibleLocation().residueIndex;
            if (residueIndex == 0) {
                return;
            }
            CloningValidationMessages.Scroll m = new CloningValidationMessages.Scroll(residueIndex);
            getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(m, senderName, false);
        });


        SequenceViewerControls controls = getViewer().controls;
        controls.enableCloningValidation();
        for (SequenceViewerExtensions.ExtensionEntry extensionEntry : getViewer().extensions.getEntries()) {
            extensionEntry.component.setComponentLocation(extensionEntry.component.getDefaultComponentLocation());
        }
        controls.layoutOptions.compactLayout.applyValue(false);
        controls.propertiesOptions.sequenceInfo.setValue(false);
        controls.propertiesOptions.nameOption.setValue(false);
        controls.propertiesOptions.lengthOption.setValue(false);
        controls.propertiesOptions.descriptionOption.setValue(false);
        controls.annotationOptions.refreshOptions();
        controls.displayOptions.highlightAll.setValue(false);
        controls.displayOptions.highlightSimilar.setValue(false);
        controls.displayOptions.showConsensus.setValue(true);
        Options highlightOptions = (Options)controls.displayOptions.getChildOptions().get("highlighting");
        highlightOptions.getOption("showHighlighting").setValue(false);
        controls.generalAnnotationOptions.showAnnotations.setValue(true);
        controls.generalAnnotationOptions.showTooltips.setValue(false);
        controls.generalAnnotationOptions.showLabels.setValue(true);
        controls.consensusOptions.showConsensus.setValue(false);

        // Only graphs whose document is named "Chromatogram" stay visible, and only when
        // sequenceIndex is not 0. The second loop applies the same rule to every graph in the
        // view.
        for (GraphLayer graph : getViewer().graphsView.getGraphsFor(sequenceIndex)) {
            graph.setGraphVisible(graph.getSequenceDocument().getName().equals("Chromatogram") && sequenceIndex != 0);
        }
        for (GraphLayer graph2 : getViewer().graphsView.getAllGraphs()) {
            graph2.setGraphVisible(graph2.getSequenceDocument().getName().equals("Chromatogram") && sequenceIndex != 0);
        }

        // The zoom for a 100-residue span is computed before any rows are removed and restored
        // both before and after the removal.
        double zoomLevel = getViewer().zoom.computeZoomForLength(100);
        if (controls.layoutOptions.isCompactLayout()) {
            getViewer().scrollTo(new Location(0, 1));
            getViewer().painterController.sequenceHighlights.setEnabled(true);
            controls.layoutOptions.zoomToFit.setValue(true);
        }

        getViewer().setZoomLevel(1.0);
        getViewer().painterController.selectionRenderer.setRenderStyle(SequenceCanvasSelectionRenderer.RenderStyle.CLONING_VALIDATION);
        getViewer().actionsManager.setActionsEnabled(true);

        getViewer().selectionManager.clearSelection();
        getViewer().selectionManager.setSuppressed(true);
        getViewer().selectionManager.setSelectionRefresh(true);
        getViewer().zoom.setZoomToSelectionEnabled(false);
        // Row 0 becomes the reference sequence, with reference highlighting forced, only when row
        // 0 is the one being kept.
        if (sequenceIndex == 0) {
            getViewer().referenceSequence.setReference(0, false);
            getViewer().canvas.setIsHighlightReferenceSequenceOverride();
        }
        getViewer().viewportLayout.restoreZoom(zoomLevel, true, true);

        //need to remove every sequence from the document that is not the sequence.
        List<Integer> sequencesToRemoveIndices = new ArrayList<Integer>();
        for (int i = 0; i < getViewer().getSequenceCount(); i++) {
            if (i != sequenceIndex) {
                sequencesToRemoveIndices.add(i);
            }
        }
        // Each later removal shifts the rows after it down by one, so the i-th index is reduced by
        // i. With four rows and sequenceIndex 1, the list [0, 2, 3] becomes [0, 1, 1]: removing
        // row 0 moves old rows 2 and 3 to 1 and 2, removing row 1 then moves old row 3 to row 1,
        // and that row is removed last.
        for (int i = 0; i < sequencesToRemoveIndices.size(); i++) { //as we remove sequences, the indexes (position within the set) get shifted down
            int index = sequencesToRemoveIndices.get(i) - i;
            sequencesToRemoveIndices.set(i, index);            
        }

        for (int rowIndex : sequencesToRemoveIndices) {
            getViewer().editing.removeSequence(rowIndex);
        }

        getViewer().viewportLayout.restoreZoom(zoomLevel, true, true);

        getViewer().viewerPanel.removeStatusBar();
        // A result with variants is marked by the warning background on both the canvas and the
        // horizontal scroll bar.
        if (hasVariants) {
            SequenceViewerCanvasPainter painter = (SequenceViewerCanvasPainter) getViewer().painter;
            painter.setBackgroundFill(UI.General.getWarningBackground());
            getViewer().viewerPanel.scroll.getHorizontalScrollBar().setBackground(UI.General.getWarningBackground());
        }

        if (sequenceIndex != 0) {
            controls.propertiesOptions.reset();
            controls.propertiesOptions.detailsOption.setValue(false);
        } else {
            controls.propertiesOptions.detailsOption.setValue(true);
            controls.propertiesOptions.resetToDefaults();
            controls.propertiesOptions.setIndex(sequenceIndex);
        }

        getViewer().painterController.setCompactNumbering(false);
        getViewer().scrollHelper.setAutoScroll(false);
        getViewer().viewportLayout.refresh();
        getViewer().canvas.invalidate();
        getViewer().canvas.validate();
        getViewer().canvas.repaint();
        controls.setVisible(false);

        // After the removal, the kept sequence is row 0, so the non-gap search runs on row 0
        // across the maximum sequence length.
        SequenceCharSequence sequence = getViewer().residues.getResidueSequence(0);
        int firstNonGapIndex = getViewer().residues.findResidue(0, 0, null);
        int lastNonGapIndex = getViewer().residues.findLastResidue(0, getViewer().getMaxSequenceLength() - 1, null);
        // A last index of 0 is widened to the final position. -1 starts a backward walk from the
        // final position that stops at the first position that is not a gap.
        if (lastNonGapIndex == 0) {
            // we found nothing.  set to max
            lastNonGapIndex = getViewer().getMaxSequenceLength() - 1;
        } else if (lastNonGapIndex == -1) {
            // walk back from the end past trailing gaps
            int index;
            for (index = getViewer().getMaxSequenceLength() - 1; sequence.isGap(index); index--) {

            }
            lastNonGapIndex = index;
        }
        // A first index equal to the maximum length is set to 0. -1 starts a forward walk from 0
        // that stops at the first position that is not a gap.
        if (firstNonGapIndex == getViewer().getMaxSequenceLength()) {
            //we found nothing.  set to 0
            firstNonGapIndex = 0;
        } else if (firstNonGapIndex == -1) {
            // walk forward from 0 past leading gaps
            int index;
            for (index = 0; sequence.isGap(index); index++) {

            }
            firstNonGapIndex = index;
        }
        CloningValidationMessages.ResidueIndices m = new CloningValidationMessages.ResidueIndices(firstNonGapIndex, lastNonGapIndex);
        getViewer().documentViewer.getOutgoingMessageHandler().handleMessage(m, senderName, false);
        return true;
    }

    /**
     * Applies the fixed cloning-fragment display settings. Options repopulation is switched off
     * during the bulk changes and then restored to its earlier value.
     */
    private boolean applyPreferences(Element elem) {
        SequenceViewerControls controls = getViewer().controls;

        boolean repop = controls.isRepopulateEnabled();
        controls.setRepopulateEnabled(false);

        for (SequenceViewerExtensions.ExtensionEntry extensionEntry : getViewer().extensions.getEntries()) {
            extensionEntry.component.setComponentLocation(extensionEntry.component.getDefaultComponentLocation());
        }
        controls.restrictionSiteOptions.setPreferenceNode("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator", false);
        controls.layoutOptions.compactLayout.applyValue(false);
        controls.propertiesOptions.sequenceInfo.setValue(false);
        controls.generalAnnotationOptions.showAnnotations.setValue(true);
        // Requires a "typesToShowLabels" child. Each annotation type whose name does not occur as
        // a substring of its text is hidden; types that are listed are left as they are, not
        // switched on. For example, the text "CDS gene" hides a "promoter" type.
        Element shownTypes = elem.getChild("typesToShowLabels");
        for (AnnotationType type : getViewer().annotationsManager.getAnnotationTypes()) {
            if (!shownTypes.getText().contains(type.name)) {
                type.setShown(false);
            }
        }
        if (controls.layoutOptions.isCompactLayout()) {
            getViewer().scrollTo(new Location(0, 1));
            getViewer().painterController.sequenceHighlights.setEnabled(true);
        }
        // Zoom is set to level 0.0 here, whereas the validation setup uses 1.0, and numbering is
        // compact.
        getViewer().setZoomLevel(0.0);
        getViewer().painterController.setCompactNumbering(true);
        getViewer().painterController.selectionRenderer.setRenderStyle(SequenceCanvasSelectionRenderer.RenderStyle.CLONING_FRAGMENT);
        getViewer().actionsManager.setActionsEnabled(true);

        getViewer().selectionManager.setSuppressed(true);
        getViewer().selectionManager.setSelectionRefresh(true);
        getViewer().zoom.setZoomToSelectionEnabled(false);

        controls.setRepopulateEnabled(repop);

        controls.setVisible(false);

        return true;
    }

    /**
     * Boolean.valueOf gives true only for a "value" attribute equal to "true", ignoring case. Any
     * other value, or no attribute, turns suppression off, so selecting becomes possible again.
     */
    private boolean setSequenceSelectability(Element elem) {
        getViewer().selectionManager.setSuppressed(Boolean.valueOf(elem.getAttributeValue("value")));
        return true;
    }

    /**
     * Returns the same handler created in the constructor, so its callbacks use this object's
     * pending selection and queue.
     */
    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
