/*
 * Connects the sequence viewer to selections and named XML messages sent by other document
 * viewers. Incoming SequenceSelection objects are turned into SequenceViewerSelectionState by
 * matching sequence type and alignment-ness, mapping original sequence indices to view rows, and
 * resolving annotations. The state is then applied with the viewer's selection broadcaster
 * suppressed. Because the viewer comes from a supplier that may still return null, selections and
 * ViewerActions arriving early are stored, and flushPendingSelection applies them later. Other
 * messages drive zooming, selectability, extraction, scrolling and a fixed cloning layout.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasSelectionRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jdom.Attribute;
import org.jdom.Element;

public class SequenceViewerSelectionHandler {
    /**
     * Used by code in other files to address this viewer; nothing in this file reads it.
     */
    public static final String VIEWER_CLASS_NAME = SequenceViewer.class.getName();
    /**
     * May return null before the viewer exists, so entry points check it before use and queue work
     * instead.
     */
    private Supplier<SequenceViewerContext> viewerSupplier;
    /**
     * Only the latest selection received while no viewer existed is kept; an earlier one is
     * overwritten.
     */
    private SequenceSelection pendingSelection = null;
    
    public static final String ZOOM_TO_SELECTION_MESSAGE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION";
    /**
     * Attribute values are compared exactly with "true", so a missing or differently cased value
     * counts as false.
     */
    public static final String ZOOM_NUCLEOTIDE_ATTRIBUTE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_NUCLEOTIDE";
    public static final String ZOOM_ALIGNMENT_ATTRIBUTE = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_ALIGNMENT";

    public static final String TRUE_VALUE = "true";

    public SequenceViewerSelectionHandler(Supplier<SequenceViewerContext> viewerSupplier) {
        this.viewerSupplier = viewerSupplier;
    }

    private SequenceViewerContext getViewer() {
        return viewerSupplier.get();
    }

    /**
     * Applies the stored selection first, then runs each queued action in arrival order.
     */
    public void flushPendingSelection() {
        if (pendingSelection != null) {
            SequenceViewerSelectionState backingState = createSelectionState(pendingSelection);
            if (backingState != null) {
                setSelection(getViewer(), backingState);
            }
            pendingSelection = null;
        }
        pendingRegions.forEach(this::dispatch);
    }

    /**
     * Handles both named messages and direct selection changes from other viewers; returning true
     * tells the sender the message was handled.
     */
    private DocumentViewerMessageHandler messageHandler = new DocumentViewerMessageHandler() {

        public boolean handleMessage(Element message, String sender, boolean force) {
            if (getViewer() == null) {
                return false;
            }
            if (message == null) {
                return false;
            }
            String messageName = message.getName();
            // Zoom applies only when the sender's nucleotide and alignment flags both equal this
            // viewer's; otherwise the name falls through and the message ends up unhandled.
            if(messageName.equals(ZOOM_TO_SELECTION_MESSAGE) && !getViewer().isSummaryView()) {
                boolean nucleotide = TRUE_VALUE.equals(message.getAttributeValue(ZOOM_NUCLEOTIDE_ATTRIBUTE));
                boolean alignment = TRUE_VALUE.equals(message.getAttributeValue(ZOOM_ALIGNMENT_ATTRIBUTE));
                if(nucleotide == getViewer().isNucleotide() && alignment == getViewer().isAlignment()) {
                    getViewer().zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
                    return true;
                }
            }
            // These three messages are handled even while editing; every message after the editing
            // check is refused during an edit.
            if ("CloningSequenceViewPreferences".equals(messageName)) {
                return applyCloningPreferences(message);
            }
            else if("ToggleSequenceSelectability".equals(messageName)) {
                return setSequenceSelectability(message);
            }
            else if("IsSequenceViewerEditing".equals(messageName)) {
                return getViewer().editor.isEditing();
            }
            else if (getViewer().editor.isEditing()) {
                return false; // don't disturb selection while editing
            }
            else if ("select".equals(messageName)) {
                return selectSequences(message);
            }
            else if ("selectAlignment".equals(messageName)) {
                return moveToPosition(message);
            }
            else if ("selectAnnotationOptions".equals(messageName)) {
                return expandAnnotations();
            }
            else if ("ExtractCurrentlySelectedAnnotation".equals(messageName) || "TranslateCurrentlySelectedAnnotation".equals(messageName)) {
                // Marking the shared message element as handled makes any other handler that
                // receives the same element return false, so extraction or translation runs at
                // most once.
                final String handledAttribute = "handled";
                Attribute attribute = message.getAttribute(handledAttribute);
                //noinspection SimplifiableIfStatement
                if (attribute != null && Boolean.parseBoolean(attribute.getValue())) {
                    return false;
                }
                if ("ExtractCurrentlySelectedAnnotation".equals(messageName)) {
                    extractAnnotation(ExtractType.extract);
                }
                if ("TranslateCurrentlySelectedAnnotation".equals(messageName)) {
                    extractAnnotation(ExtractType.translate);
                }

                message.setAttribute(handledAttribute, "true");

                return true;
            }

            return false;
        }

        // Returns false when there is no viewer yet (the selection is stored for
        // flushPendingSelection), and also when the selection cannot be converted, for example
        // during editing or when no interval matches this viewer.
        public boolean setSequenceSelection(SequenceSelection sequenceSelection, String sender) {
            SequenceViewerContext viewer = getViewer();
            if(viewer == null) {
                pendingSelection = sequenceSelection;
                return false;
            }
            SequenceViewerSelectionState backingState = createSelectionState(sequenceSelection);

            if(backingState == null) {
                return false;
            }
            // Selections from the sender "CloningViewer" are applied without asking for a repaint.
            applySelection(viewer, backingState, !sender.equals("CloningViewer"));
            return true;
        }
    };

    /**
     * Runs the action now if a viewer exists, or queues it for flushPendingSelection; it reports
     * true in both cases.
     */
    public boolean dispatchOrQueue(ViewerAction action) {
        if(getViewer() == null) {
            pendingRegions.add(action);
        } else {
            dispatch(action);
        }
        return true;
    }

    /**
     * Actions are silently dropped once the viewer is disposed. The depth counter makes
     * isDispatching true while an action runs, so callers can tell that a change came from a
     * dispatch.
     */
    private void dispatch(ViewerAction action) {
        if(getViewer().isDisposed()) {
            return;
        }
        dispatchDepth++; // avoid loops
        action.apply(getViewer());
        dispatchDepth--;
    }


    private List<ViewerAction> pendingRegions = new ArrayList<>();
    private int dispatchDepth = 0;

    public boolean isDispatching() {
        return dispatchDepth>0;
    }


    private void setSelection(SequenceViewerContext viewer, SequenceViewerSelectionState backingState) {
        applySelection(viewer, backingState, true);
    }

    /**
     * The selection broadcaster is suppressed while the state is set, so the incoming selection
     * does not go out again through it; suppression is lifted right after.
     */
    private void applySelection(SequenceViewerContext viewer, SequenceViewerSelectionState backingState,
                                boolean requestRepaint) {
        if (viewer.isDisposed()) {
            return;
        }
        viewer.selectionBroadcaster.setSuppressed(true);
        viewer.selectionModel.setSelectionState(backingState, requestRepaint, false);
        viewer.selectionBroadcaster.setSuppressed(false);
    }

    /**
     * Returns null when nothing usable remains: the viewer is editing, or no interval matches this
     * viewer's sequence type and alignment flag.
     */
    private SequenceViewerSelectionState createSelectionState(SequenceSelection selection) {
        SequenceViewerContext viewer = getViewer();
        if(viewer.editor.isEditing()) {
            return null;
        }
        viewer.selectionBroadcaster.setLastReceived(selection);
        List<SequenceSelection.SelectedAnnotation> annotations = selection.getAnnotations();
        // A selection with no intervals yields a default-constructed state, regardless of any
        // annotations it carries.
        boolean sequenceSpecified = selection.getIntervals(true).size() == 0;
        if (sequenceSpecified) {
            return new SequenceViewerSelectionState();
        }
        boolean singleSequence = false;
        // Only when the viewer has a selected sequence index does the chooser follow the
        // selection. If every matching interval lies in one sequence, the chooser moves to that
        // sequence (index 3 selects entry 4); if the intervals span several sequences, entry 0 is
        // selected.
        if (viewer.getSelectedSequenceIndex() >= 0) {
            int lowestSequence = Integer.MAX_VALUE;
            int highestSequence = Integer.MIN_VALUE;

            for (SequenceSelection.SelectionInterval s : selection.getIntervals(true)) {
                SequenceSelection.SequenceIndex id = s.getSequenceIndex();
                if (!matchesViewer(id)) {
                    continue;
                }
                int sequenceIndex1 = id.getSequenceIndex();
                lowestSequence = Math.min(lowestSequence, sequenceIndex1);
                highestSequence = Math.max(highestSequence, sequenceIndex1);
            }
            if (lowestSequence == Integer.MAX_VALUE) {
                return null;
            }

            if (lowestSequence == highestSequence) {
                singleSequence = true;
                if (lowestSequence != viewer.getSelectedSequenceIndex()) {
                    viewer.controls.sequenceChooser.setSelectedIndex(lowestSequence + 1, true);
                }
            } else {
                viewer.controls.sequenceChooser.setSelectedIndex(0, true);
            }
        }

        int primarySequence = Integer.MAX_VALUE;
        List<SelectedRegion> selectedRegions = new ArrayList<>();
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(true);
        long start = SystemUtilities.milliTime();

        // Gives up with an IllegalStateException if converting the intervals takes over 30
        // seconds, and includes counts and the viewer's description in the message.
        for (SequenceSelection.SelectionInterval s : intervals) {
            if(SystemUtilities.milliTime()-start>30000) {
                throw new IllegalStateException("Hang when dealing with selection of " + intervals.size() + " from " + selection.getIntervals(false).size() + " intervals " + viewer.getDebugDescription());
            }
            SequenceSelection.SequenceIndex id = s.getSequenceIndex();
            if (!matchesViewer(id)) {
                continue;
            }
            int sequenceIndex2 = id.getSequenceIndex();
            // In single-sequence mode every region goes on view row 0; otherwise the original
            // index is mapped to its current row.
            int viewIndex = singleSequence ? 0 : toViewerIndex(sequenceIndex2);
            // Skips sequences toViewerIndex could not find (Integer.MIN_VALUE), while -1 passes
            // through unchanged.
            if (viewIndex < -1) {
                continue;
            }
            // Each interval becomes a one-row region paired with its residue range;
            // primarySequence ends up as the lowest row used.
            Interval sequenceViewInterval = new Interval(viewIndex, viewIndex + 1);
            selectedRegions.add(new SelectedRegion(sequenceViewInterval, s.getResidueInterval()));
            primarySequence = Math.min(primarySequence, viewIndex);
        }
        if (primarySequence == Integer.MAX_VALUE) {
            return null;
        }
        // Regions are given in view rows and residue coordinates and pass through the viewer's
        // region transformer before the state is built.
        List<SelectedRegion> selectedRegionsTransformed = viewer.regionTransformer.transform(selectedRegions);
        SequenceViewerSelectionState backingState = new SequenceViewerSelectionState(selectedRegionsTransformed);
        if (!annotations.isEmpty()) {
            // A lone annotation without an index is matched by equals() among the primary row's
            // annotations; if several are equal, the last one wins. If none match, the region
            // state stays.
            if(annotations.size() == 1 && annotations.get(0).getAnnotationIndex() < 0) {
                SequenceAnnotation annotation = annotations.get(0).getAnnotation();
                // the annotation has no index, so match it by equality
                for (SequenceAnnotationWrapper wrapper : viewer.annotationManager.getAnnotations(primarySequence, true)) {
                    if (annotation.equals(wrapper.getSequenceAnnotation())) {
                        backingState = viewer.selectionModel.createStateForAnnotation(wrapper);
                    }
                }
            }
            else {
                // Indexed annotations replace the region state with an annotation state, skipping
                // foreign sequences, unknown rows, indices below -1, and tracks that are missing
                // or hidden.
                List<SequenceAnnotationWrapper> wrappers = new ArrayList<>();

                for (SequenceSelection.SelectedAnnotation a : annotations) {
                    SequenceSelection.SequenceIndex id = a.getSequenceIndex();
                    if (!matchesViewer(id)) {
                        continue;
                    }
                    int sequenceIndex = id.getSequenceIndex();
                    int viewIndex = singleSequence ? 0 : toViewerIndex(sequenceIndex);
                    if (viewIndex < -1) {
                        continue;
                    }
                    AnnotationLocation annotationRegion = new AnnotationLocation(viewIndex, a.getTrackIndex(), a.getAnnotationIndex());
                    if (annotationRegion.getAnnotationIndex() < -1) {
                        continue;
                    }
                    if(annotationRegion.getTrackIndex() >= 0) {
                        SequenceViewerAnnotationTrack track = viewer.annotationManager.getTrack(annotationRegion);
                        if (track == null || !track.isVisible()) {
                            continue;
                        }
                    }
                    wrappers.add(viewer.annotationManager.getAnnotation(annotationRegion));
                }

                backingState = viewer.selectionModel.createStateForAnnotations(wrappers);
            }
        }
        return backingState;
    }


    private boolean expandAnnotations() {
        getViewer().controls.sections.setExpanded("annotations", true, true);
        return true;
    }

    /**
     * Does this selection match the viewer? i.e. View/Align or DNA/Protein
     *
     * @param id the selection to check
     * @return true if the selection is of the same type as this viewer
     */
    private boolean matchesViewer(SequenceSelection.SequenceIndex id) {
        if(!id.getSequenceType().equals(getViewer().getSequenceType())) {
            return false;
        }
        if(id.getSequenceDocumentType().equals(SequenceSelection.SequenceDocumentType.Alignment) != getViewer().isAlignment()) {
          return false;
        }
        return true;
    }

    /**
     * Maps an original sequence index to its current view row. -1 is returned as is. If the row at
     * the same position still holds that original index, that row is returned at once; otherwise
     * all rows are scanned, so with original 5 now shown at row 2 the result is 2.
     * Integer.MIN_VALUE means not found.
     */
    private int toViewerIndex(int index) {
        if (index == -1) {
            return -1;
        }
        if (index >= 0 && index < getViewer().getSequenceCount()) {
            if (getViewer().getOriginalIndex(index) == index) {
                return index;
            }
        }
        for (int i = 0; i < getViewer().getSequenceCount(); i++) {
            if (getViewer().getOriginalIndex(i) == index) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }


    /**
     * When the selection cannot be extracted, a dialog explains why: the annotation is on sequence
     * -1 (consensus off), it lies outside the sequence, or nothing is selected. In that case false
     * is returned.
     */
    private boolean extractAnnotation(ExtractType extractType) {
        if (!getViewer().selectionModel.hasExtractableSelection()) {
            SequenceAnnotationWrapper selected = getViewer().selectionModel.getSelectedAnnotation();
            if (selected != null) {
                if (selected.getSequenceIndex() == -1) {
                    Dialogs.showMessageDialog("You need to turn on the consensus in the alignment view before you can extract this annotation", "Consensus Disabled");
                } else {
                    Dialogs.showMessageDialog("Annotations that lie outside the sequence can't be extracted", "Annotations Outside Sequence");
                }
            } else {
                Dialogs.showMessageDialog("Nothing is selected in the sequence viewer to extract", "Nothing Selected");
            }
            return false;
        }
        getViewer().actions.extractor.extract(extractType);
        return true;
    }
    
    /**
     * The message text must be a decimal integer; otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    private boolean moveToPosition(Element message) {
        getViewer().selectAlignmentIndex(Integer.parseInt(message.getText()));
        return true;
    }

    /**
     * Looks up each child "sequence" element's text as a sequence name; names that yield no index
     * are skipped, and the message is unhandled when none remain.
     */
    private boolean selectSequences(Element message) {
        List<Integer> results = new ArrayList<>();
        for (Object o : message.getChildren("sequence")) {
            if (o instanceof Element) {
                Element e = (Element) o;
                String sequenceName = e.getText();
                int index = getViewer().sequenceNames.indexOf(sequenceName, true);
                if (index >= -1) {
                    results.add(index);
                }
            }
        }

        if (results.size() == 0) {
            return false;
        }
        // After sorting, the first entry is the lowest index, so the view scrolls to the topmost
        // selected sequence before all of them are selected.
        GeneralUtilities.sort(results);

        SequenceViewerLocations.Location loc = new SequenceViewerLocations.Location(results.get(0), 0);
        getViewer().scrollToLocation(loc);

        getViewer().selectionModel.selectSequences(results);
        
        return true;
    }

    /**
     * Control updates are switched off while many options change and switched back on at the end.
     * The controls are then hidden, leaving a fixed compact cloning layout.
     */
    private boolean applyCloningPreferences(Element message) {
        SequenceViewerControls controls = getViewer().controls;
        controls.setUpdatesEnabled(false);
        for(SequenceViewerExtensions.RegisteredExtension child : getViewer().extensions.getEntries()) {
            // reset to default location
            child.extension.setComponentLocation(child.extension.getDefaultComponentLocation());

        }
        controls.restoreDefaults();
        controls.annotationGenerators.setEnabled("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator", false);
        controls.generalControls.wrapSequenceOption.setSelected(false);

        controls.consensusControls.showConsensusOption.setValue(false);
        controls.labelControls.showLabelsOption.setValue(true);
        
        // The message must carry a typesToShowLabels child. Labels stay on for a track group only
        // when its type name occurs as a substring of that child's text.
        Element typesToShowLabels = message.getChild("typesToShowLabels");
        
        for (AnnotationTrackGroup currentTrackGroup : getViewer().annotationManager.getTrackGroups()) {
            if(!typesToShowLabels.getText().contains(currentTrackGroup.typeName)) {
                currentTrackGroup.setShowLabels(false);
            }
        }

        // With translation shown, the caret is placed on row 0 at position 1 and the translation
        // renderer is enabled.
        if(controls.generalControls.isShowingTranslation()) {
            getViewer().setCaretLocation(new SequenceViewerLocations.Location(0, 1));
            getViewer().canvasRenderer.translationRenderer.setEnabled(true);
        }
        
        getViewer().setHorizontalScroll(0.0);
        getViewer().canvasRenderer.setCompact(true);
        getViewer().canvasRenderer.selectionRenderer.setRenderStyle(SequenceCanvasSelectionRenderer.RenderStyle.CLONING_FRAGMENT);
        getViewer().actions.setCloningMode(true);
        getViewer().selectionModel.setSequencesSelectable(true);
        getViewer().selectionModel.setAnnotationsSelectable(true);
        getViewer().zoom.setAutoZoom(false);
        controls.setUpdatesEnabled(true);
        controls.setVisible(false);
        return true;
    }

    /**
     * A missing "value" attribute makes Boolean.valueOf return false, turning sequence selection
     * off.
     */
    private boolean setSequenceSelectability(Element message) {
        getViewer().selectionModel.setSequencesSelectable(Boolean.valueOf(message.getAttributeValue("value")));
        return true;
    }

    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
