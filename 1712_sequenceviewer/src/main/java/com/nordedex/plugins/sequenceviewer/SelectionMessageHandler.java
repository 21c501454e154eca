/*
 * Turns messages from other document viewers and external sequence selections into actions on a
 * sequence viewer that is fetched afresh from a supplier on every use. While the supplier yields
 * null, the latest selection is parked in pendingSelection and posted ViewerChange objects queue
 * in pendingActions until flushPending replays them. An incoming selection is converted by
 * toViewerState: external sequence indexes become display rows, rows become SelectedRegion objects
 * mapped through the viewer's regionMapper, and annotation selections can replace that region
 * state. The result is applied with the viewer's externalSelection applying flag set around the
 * call.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Handles external DocumentViewerMessages for selection, zoom, and extraction.
 */
public class SelectionMessageHandler {


    public static final String viewerClassName = SequenceViewer.class.getName();

    /**
     * May yield null before the viewer exists; every caller must check getViewer() or rely on a
     * caller that already did.
     */
    private Supplier<SequenceViewerManager> viewerSupplier;

    public SelectionMessageHandler(Supplier<SequenceViewerManager> viewerSupplier) {
        this.viewerSupplier = viewerSupplier;
    }

    private SequenceViewerManager getViewer() {
        return viewerSupplier.get();
    }

    /**
     * Pending selection that was received before the viewer was ready.
     * Applied by {@link #flushPending()}.
     */
    private SequenceSelection pendingSelection = null;

    /**
     * Apply any pending selection and queued changes that were received
     * before the viewer was ready.
     */
    public void flushPending() {
        // Call only once the supplier returns a viewer, because toViewerState and runAction both
        // dereference getViewer() without a null check.
        if (pendingSelection != null) {
            SequenceViewerSelectionState syncState = toViewerState(pendingSelection);
            if (syncState != null) {
                applySelection(getViewer(), syncState);
            }
            // Cleared even when toViewerState returned null (viewer editing or nothing matched),
            // so a rejected pending selection is dropped rather than retried.
            pendingSelection = null;
        }
        // Run changes queued while the viewer was unavailable.
        pendingActions.forEach(this::runAction);
    }

    public static final String ZOOM_TO_SELECTION_KEY = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION";

    private DocumentViewerMessageHandler messageHandler = new DocumentViewerMessageHandler() {
        @Override
        public boolean handleMessage(Element message, String senderName, boolean selectedInDocumentArea) {

            // Checked first so that a message arriving before the viewer exists is declined
            // instead of failing on the getViewer() calls below.
            if(getViewer() == null) {
                return false;
            }
            
            if(message == null) {
                return false;
            }

            String key = message.getName();

            // Zoom is honoured only when the sender's nucleotide and alignment flags both equal
            // this viewer's; a missing attribute reads as false. On a mismatch control falls
            // through the later checks, and the method ends up returning false.
            if(key.equals(ZOOM_TO_SELECTION_KEY) && !getViewer().isDedicatedAnnotationsViewer()) {
                boolean isNucleotide = TRUE_VALUE.equals(message.getAttributeValue(ZOOM_NUCLEOTIDE_KEY));
                boolean isAlignment = TRUE_VALUE.equals(message.getAttributeValue(ZOOM_ALIGNMENT_KEY));

                if(isNucleotide == getViewer().isNucleotide() && isAlignment == getViewer().isAlignment()) {
                    getViewer().zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
                    return true;
                }
            }

            // The cloning-preferences, selectability, editing-query and zoom messages are all
            // tested before the editing check below, so they still take effect while the user is
            // editing.
            if("CloningSequenceViewPreferences".equals(key)) {
                return applyCloningPreferences(message);
            }

            if("ToggleSequenceSelectability".equals(key)) {
                return toggleSelectability(message);
            }

            // The reply to this query is the boolean return value itself rather than a handled
            // flag.
            if("IsSequenceViewerEditing".equals(key)) {
                return getViewer().editing.isEditing();
            }

            // From here on, messages that would change the selection or extract data are refused
            // while editing.
            if(getViewer().editing.isEditing()) {
                return false;
            }

            if("select".equals(key)) {
                return selectSequences(message);
            }

            if("selectAlignment".equals(key)) {
                return selectAlignment(message);
            }

            if ("selectAnnotationOptions".equals(key)) {
                return showAnnotationOptions();
            }

            if("ExtractCurrentlySelectedAnnotation".equals(key) || "TranslateCurrentlySelectedAnnotation".equals(key)) {
                // A message already marked as handled is left alone.
                Attribute handledAttr = message.getAttribute("handled");
                // The handled attribute lives on the shared Element, so once one handler has acted
                // on this message, any later handler given the same Element returns false here.
                if(handledAttr != null && Boolean.parseBoolean(handledAttr.getValue())) {
                    return false;
                }
                if("ExtractCurrentlySelectedAnnotation".equals(key)) {
                    extractSelection(ExtractType.extract);
                }
                if("TranslateCurrentlySelectedAnnotation".equals(key)) {
                    extractSelection(ExtractType.translate);
                }
                // Set even when extractSelection showed an error dialog, so the message still
                // counts as consumed.
                message.setAttribute("handled", "true");
                return true;
            }
            return false;
        }

        // Selections sent by the viewer named CloningViewer are applied without firing a message
        // back, which keeps the two viewers from echoing each other.
        @Override
        public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
            SequenceViewerManager viewer = getViewer();
            if (viewer == null) {
                // Only the most recent selection is kept; an earlier pending one is overwritten.
                pendingSelection = newSelection;
                return false;
            }

            // Compute the new state
            SequenceViewerSelectionState syncState = toViewerState(newSelection);
            // A null state means the viewer is editing or no interval matched this viewer's type,
            // and the current selection is then left as it is.
            if (syncState == null) return false;

            applySelectionWithSender(viewer, syncState, !senderName.equals("CloningViewer"));
            return true;
        }
    };

    /** Apply a {@link ViewerChange} now, or queue it until the viewer is available. */
    public boolean post(ViewerChange change) {
        // Always reports success, whether the change ran immediately or was queued for
        // flushPending.
        if (getViewer() == null) pendingActions.add(change);
        else runAction(change);
        return true;
    }

    private void runAction(ViewerChange action) {
        // Changes posted to a viewer that has since been disposed are silently skipped.
        if (getViewer().isDisposed()) return;
        // The counter, rather than a boolean, keeps isDispatching true across a change that itself
        // posts further changes.
        dispatchDepth++;
        action.apply(getViewer());
        dispatchDepth--;
    }

    /**
     * True while a posted {@link ViewerChange} is being applied.
     */
    public boolean isDispatching() { return dispatchDepth > 0; }

    private List<ViewerChange> pendingActions = new ArrayList<>();
    private int dispatchDepth = 0;


    private void applySelection(SequenceViewerManager viewer, SequenceViewerSelectionState syncState) {
        applySelectionWithSender(viewer, syncState, true);
    }

    /**
     * The applying flag on externalSelection is raised only for the duration of setSelectionState,
     * so code reading it during that call can tell the new state came from outside.
     */
    private void applySelectionWithSender(SequenceViewerManager viewer, SequenceViewerSelectionState syncState, boolean fireMessage) {
        if (viewer.isDisposed()) return;
        viewer.externalSelection.setApplying(true);
        viewer.selectionManager.setSelectionState(syncState, fireMessage, false);
        viewer.externalSelection.setApplying(false);
    }

    private SequenceViewerSelectionState toViewerState(SequenceSelection newSelection) {
        SequenceViewerManager viewer = getViewer();

        // External selections are ignored while the viewer is editing.
        if (viewer.editing.isEditing()) {
            return null;
        }

        // Recorded before any filtering, so the last received selection is stored even if none of
        // it ends up applied.
        viewer.externalSelection.setLastReceived(newSelection);

        List<SequenceSelection.SelectedAnnotation> selectedAnnotations = newSelection.getAnnotations();
        List<SequenceSelection.SelectionInterval> selectionIntervals = newSelection.getIntervals(true);

        // An empty interval list yields an empty state, which clears the viewer's selection
        // instead of being ignored.
        if (selectionIntervals.size() == 0) {
            return new SequenceViewerSelectionState();
        }

        // Set when every interval lies on the same sequence; that sequence is then shown on its own.
        boolean singleSequence = false;
        // In single-sequence mode this takes the lowest and highest matching sequence index. For
        // indexes 3 and 3 both bounds are 3, so selector entry 4 (index plus one) is chosen and
        // every region is drawn on row 0. For indexes 2 and 5 the selector is set to entry 0
        // instead.
        if (viewer.getSingleSequenceIndex() >= 0) {
            int selectedRow = Integer.MIN_VALUE;
            int snIndex = Integer.MAX_VALUE;
            for (SequenceSelection.SelectionInterval e : newSelection.getIntervals(true)) {
                SequenceSelection.SequenceIndex sequenceIndex = e.getSequenceIndex();
                
                if(!matchesViewerType(sequenceIndex)) {
                    continue;
                }
                int index = sequenceIndex.getSequenceIndex();
                snIndex = Math.min(snIndex, index);
                selectedRow = Math.max(selectedRow, index);
            }
            // No interval matched this viewer's sequence type, so there is nothing to apply.
            if (snIndex == Integer.MAX_VALUE) return null;
            if(snIndex == selectedRow) {
                if (snIndex != viewer.getSingleSequenceIndex()) {
                    viewer.controls.sequenceSelector.select(snIndex + 1, true);
                }
                singleSequence = true;
            } else {
                viewer.controls.sequenceSelector.select(0, true);
            }
        }

        List<SelectedRegion> newIntervals = new ArrayList<>();
        int position = Integer.MAX_VALUE;
        List<SequenceSelection.SelectionInterval> intervals = newSelection.getIntervals(true);

        long timeStart = SystemUtilities.milliTime();
        for (SequenceSelection.SelectionInterval interval : intervals) {
            // Guard against a runaway loop: after 30000 ms the conversion aborts with an exception
            // carrying both interval counts and the viewer's debug info.
            if(SystemUtilities.milliTime() - timeStart > 30000) {
                throw new IllegalStateException("Hang when dealing with selection of " + intervals.size() + " from " + newSelection.getIntervals(false).size() + " intervals " + viewer.getDebugInfo());
            }
            SequenceSelection.SequenceIndex index = interval.getSequenceIndex();

            if(!matchesViewerType(index)) {
                continue;
            }

            int sequenceIndex = index.getSequenceIndex();

            int displayIndex = singleSequence ? 0 : toViewerColumn(sequenceIndex);
            // Only Integer.MIN_VALUE from toViewerColumn, meaning the sequence is not displayed,
            // is dropped here; -1 passes through as a valid row.
            if(displayIndex < -1) {
                continue;
            }
            // Each region spans exactly one row, [displayIndex, displayIndex + 1), and keeps the
            // external residue interval unchanged.
            Interval selectedInterval = new Interval(displayIndex, displayIndex + 1);
            newIntervals.add(new SelectedRegion(selectedInterval, interval.getResidueInterval()));
            position = Math.min(position, displayIndex);

        }
        // Every interval was skipped, so returning null leaves the existing selection untouched.
        if(position == Integer.MAX_VALUE) {
            return null;
        }

        List mappedRegions = viewer.regionMapper.map(newIntervals);

        SequenceViewerSelectionState syncState = new SequenceViewerSelectionState(mappedRegions);

        if(!selectedAnnotations.isEmpty()) {
            // A single annotation with a negative index is located by equality among the
            // annotations of row position, which is the lowest row selected above. Because the
            // loop does not break, the last equal match wins, and with no match the region-based
            // state is kept.
            if(selectedAnnotations.size() == 1 && selectedAnnotations.get(0).getAnnotationIndex() < 0) {
                SequenceAnnotation annotation = selectedAnnotations.get(0).getAnnotation();
                Iterator<SequenceAnnotationWrapper> iterator = viewer.annotations.getAnnotationsForSequence(position, true).iterator();
                while(iterator.hasNext()) {
                    SequenceAnnotationWrapper annotationWrapper = iterator.next();
                    if(annotation.equals(annotationWrapper.getSequenceAnnotation())) {
                        syncState = viewer.selectionManager.stateForAnnotation(annotationWrapper);
                    }
                }
            } else {
                List<SequenceAnnotationWrapper> annotationSet = new ArrayList<>();
                for(SequenceSelection.SelectedAnnotation selectedAnnotation : selectedAnnotations) {
                    SequenceSelection.SequenceIndex index = selectedAnnotation.getSequenceIndex();

                    if(!matchesViewerType(index)) {
                        continue;
                    }

                    int sequenceIndex = index.getSequenceIndex();
                    int displayIndex = singleSequence ? 0 : toViewerColumn(sequenceIndex);
                    if(displayIndex < -1) {
                        continue;
                    }
                    AnnotationPosition annotationPosition = new AnnotationPosition(displayIndex, selectedAnnotation.getTrackIndex(), selectedAnnotation.getAnnotationIndex());

                    // Annotation indexes below -1 are skipped, while -1 is allowed through.
                    if(annotationPosition.getAnnotationIndex() < -1) {
                        continue;
                    }
                    // A non-negative track index must refer to an existing, visible track;
                    // annotations on hidden tracks are left out of the selection.
                    if(annotationPosition.getTrackIndex() >= 0) {
                        SequenceViewerAnnotationTrack track = viewer.annotations.getTrack(annotationPosition);
                        if(track == null || !track.isVisible()) {
                            continue;
                        }
                    }
                    annotationSet.add(viewer.annotations.getAnnotation(annotationPosition));
                }
                // This replaces the region-based state entirely, even when every annotation was
                // skipped and annotationSet is empty.
                syncState = viewer.selectionManager.stateForAnnotations(annotationSet);

            }
        }
        return syncState;
    }

    private boolean showAnnotationOptions() {
        getViewer().controls.sectionOptions.setExpanded("annotations", true, true);
        return true;
    }

    /**
     * @param index The index to check
     * @return true if the {@link SequenceSelection.SelectionInterval} or {@link SequenceSelection.SelectedAnnotation}
     * has a {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex} that represents a
     * sequence that matches the type this viewer is displaying (alignment, sequence, protein, etc)
     */
    private boolean matchesViewerType(SequenceSelection.SequenceIndex index) {
        // Both the sequence type and the alignment-versus-plain document kind must agree with the
        // viewer, or the entry is ignored.
        if(!index.getSequenceType().equals(getViewer().getSequenceType())) {
            return false;
        }
        if(index.getSequenceDocumentType().equals(SequenceSelection.SequenceDocumentType.Alignment) != getViewer().isAlignment()) {
            return false;
        }
        return true;
    }

    /**
     * Converts an external sequence index to a display row. The common case, where the index is in
     * range and displayed at its own position, returns it unchanged. Otherwise a linear scan looks
     * for the row whose display index equals it: for example, with getDisplayIndex(0) == 2 and
     * getDisplayIndex(2) != 2, index 2 maps to row 0.
     */
    private int toViewerColumn(int sequenceIndex) {
        // -1 is passed through unchanged rather than searched for.
        if(sequenceIndex == -1) {
            return -1;
        }
        if(sequenceIndex < 0 || sequenceIndex >= getViewer().getSequenceCount() || getViewer().getDisplayIndex(sequenceIndex) != sequenceIndex) {
            for(int i = 0; i < getViewer().getSequenceCount(); i++) {
                if(getViewer().getDisplayIndex(i) == sequenceIndex) {
                    return i;
                }
            }
            // A sentinel below -1 that callers use to skip sequences that are not displayed.
            return Integer.MIN_VALUE;
        } else {
            return sequenceIndex;
        }
    }

    /**
     * The boolean result is ignored by handleMessage, which marks the message handled either way.
     */
    private boolean extractSelection(ExtractType extractType) {
        if(!getViewer().selectionManager.canExtract()) {
            SequenceAnnotationWrapper selectedAnnotation = getViewer().selectionManager.getSelectedAnnotation();
            if(selectedAnnotation != null) {
                // An annotation with sequence index -1 gets the consensus dialog; any other
                // non-extractable annotation is reported as lying outside its sequence.
                if (selectedAnnotation.getSequenceIndex() == -1) {
                    Dialogs.showMessageDialog("You need to turn on the consensus in the alignment view before you can extract this annotation","Consensus Disabled");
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

    private boolean selectAlignment(Element message) {
        // The message text must be a plain integer; anything else throws NumberFormatException out
        // of handleMessage.
        getViewer().selectAlignment(Integer.parseInt(message.getText()));
        return true;
    }

    private boolean selectSequences(Element message) {
        
        List<Integer> newSelection = new ArrayList<>();

        // Each child named sequence carries a sequence name that is looked up through the viewer's
        // names with the flag set to true; non-Element children are skipped.
        for (Object sequenceName : message.getChildren("sequence")) {

            if(!(sequenceName instanceof Element)) continue;

            String name = ((Element) sequenceName).getText();

            int index = getViewer().names.indexOf(name, true);
            // Lookup results of -1 are kept as well as real indexes; only values below -1 are
            // discarded.
            if(index >= -1) {
                newSelection.add(index);
            }

        }

        if(newSelection.size() == 0) {
            return false;
        }

        // Sorting ascending makes the first entry the smallest index, so the view scrolls to the
        // topmost selected sequence at column 0 before the selection is made.
        GeneralUtilities.sort(newSelection);
        SequenceViewerLocations.Location newLocation = new SequenceViewerLocations.Location(newSelection.get(0), 0);
        getViewer().setLocationBoth(newLocation);
        getViewer().selectionManager.selectSequences(newSelection);

        return true;
    }

    public static final String TRUE_VALUE = "true";
    public static final String ZOOM_NUCLEOTIDE_KEY = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_NUCLEOTIDE";
    public static final String ZOOM_ALIGNMENT_KEY = "SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_ALIGNMENT";

    /**
     * Puts the viewer into a fixed compact cloning layout. Defaults are restored first so earlier
     * user settings do not leak into it, then wrapping, the properties panel, annotation
     * visibility, zoom, compact painting, cloning mode, selectability and auto zoom are each set
     * explicitly, and finally the controls are hidden.
     */
    private boolean applyCloningPreferences(Element message) {
        SequenceViewerControls controls = getViewer().controls;
        // Animation is switched off while the options change in bulk and switched back on once
        // they are set.
        controls.setAnimationEnabled(false);

        controls.restoreDefaults();

        controls.layoutOptions.wrapOption.set(false);
        controls.propertiesOptions.visibleOption.setValue(false);

        controls.generalAnnotationOptions.showAnnotationsOption.setValue(true);
        Element labelTrackNames = message.getChild("typesToShowLabels");

        for (AnnotationType type : getViewer().annotations.getAnnotationTypes()) {
            // Matching is by substring of the typesToShowLabels text: with text "gene,CDS", types
            // named gene and CDS stay enabled and all others are disabled. Types already disabled
            // are never re-enabled here.
            if (!labelTrackNames.getText().contains(type.name)) type.setEnabled(false);
        }

        if(controls.layoutOptions.isWrapEnabled()) {
            getViewer().setVisibleLocation(new SequenceViewerLocations.Location(0, 1));
            getViewer().painterState.wrapLayout.setEnabled(true);
        }

        // Zoom level 0.0 is set with auto zoom turned off further down, so later resizing does not
        // change the zoom.
        getViewer().setZoomLevel(0.0);
        getViewer().painterState.setCompact(true);
        getViewer().actions.setCloningMode(true);
        getViewer().selectionManager.setSelectable(true);
        getViewer().selectionManager.setAnnotationsSelectable(true);
        getViewer().zoom.setAutoZoom(false);
        controls.setAnimationEnabled(true);
        controls.setVisible(false);

        return true;
    }

    private boolean toggleSelectability(Element message) {
        // A missing or non-"true" value attribute makes the sequences unselectable, since
        // Boolean.valueOf returns false for both.
        getViewer().selectionManager.setSelectable(Boolean.valueOf(message.getAttributeValue("value")));
        return true;
    }

    /**
     * Returns the same handler instance each time; it defers every viewer lookup to the supplier,
     * so it can be handed out before the viewer exists.
     */
    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }

}
