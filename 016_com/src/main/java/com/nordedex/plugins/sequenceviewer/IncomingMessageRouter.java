/*
 * Routes messages sent to the sequence viewer into its controller. The anonymous handler turns
 * down every message while the editing model is locked. XML elements named "select" or
 * "selectAlignment" go to helper methods. A sequence selection is matched to displayed rows by
 * object identity and turned into one-row regions, which are passed through the gap filter. If the
 * selection carries an annotation, the annotation's own selection may replace those regions, and
 * the result is applied to the selection model with repaints suppressed.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class IncomingMessageRouter {

    SequenceViewerController controller;
    public IncomingMessageRouter(SequenceViewerController controller) {
        this.controller = controller;
    }

    /**
     * Built during instance initialisation, before the constructor body runs, but it reads
     * controller only when a message arrives, so the field is set by then.
     */
    DocumentViewerMessageHandler messageHandler = new DocumentViewerMessageHandler() {

        public boolean handleMessage(Element inMessage, String messageName, boolean dataIsReadOnly) {
            // While editing is locked, no message is acted on, and false tells the sender it was
            // not handled.
            if(controller.editingModel.isLocked()) return false;
            if(inMessage == null) return false;
            String name = inMessage.getName();
            // Any element name other than these two falls through and returns false.
            if("select".equals(name)) {
                return handleSelect(inMessage);
            } else {
                if("selectAlignment".equals(name)) {
                    return handleSelectAlignment(inMessage);
                }
            }
            return false;
        }

        @Override
        public boolean setSequenceSelection(SequenceSelection sequenceSelection, String incomingMessageHandlerName) {
            if(controller.editingModel.isLocked()) return false;


            // The selection is recorded before the early returns, so an empty or unmatched
            // selection is still passed to the scheduler.
            controller.repaintScheduler.recordSelection(sequenceSelection);


            SequenceAnnotation selectedAnnotation = sequenceSelection.getAnnotation();
            List<SequenceSelection.SelectionInterval> selected = sequenceSelection.getIntervals();

            // An empty interval list clears the current selection and still counts as handled.
            if(selected.size() == 0) {
                controller.selectionModel.clearSelection();
                return true;
            }

            List<SelectedRegion> desiredRegions = new ArrayList<SelectedRegion>();

            // Integer.MAX_VALUE is a sentinel for the lowest matched row. If no interval's
            // sequence is displayed, it survives the loop and the method returns false with the
            // selection unchanged.
            int firstSelectedIndex = Integer.MAX_VALUE;
            
            for(SequenceSelection.SelectionInterval selection : selected) {
                
                // Sequences not currently displayed give -1 and are skipped.
                int index = indexOfDocument(selection.getSequence());
                if(index < 0) {
                    continue;
                }


                // Each match covers exactly one row, e.g. row 3 gives the interval (3, 4), paired
                // with that selection's residue interval.
                Interval interval = new Interval(index, index + 1);

                desiredRegions.add( new SelectedRegion(interval, selection.getResidueInterval() ) );

                firstSelectedIndex = Math.min(firstSelectedIndex, index);

            }

            if(firstSelectedIndex==Integer.MAX_VALUE) {
                return false;
            }

            // The gap filter may rewrite the regions before the selection state is built from
            // them.
            desiredRegions = controller.gapFilter.filterRegions( desiredRegions );

            SequenceViewerSelectionState targetSelection = new SequenceViewerSelectionState( desiredRegions );

            // If the selection named an annotation, the annotations at the lowest selected row are
            // searched. When one equals it, that annotation's selection replaces the region-based
            // one, and the last equal match wins.
            if(selectedAnnotation != null) {


                List<AnnotationRecord2> found =
                        controller.annotationManager.getAnnotationsAt(firstSelectedIndex, true);
                for(AnnotationRecord2 ar2: found) {
                    SequenceAnnotation other = ar2.getAnnotation();
                    if(selectedAnnotation.equals(other)) {
                        targetSelection = controller.selectionModel.getSelectionForAnnotation(ar2);
                    }
                }

            }

            controller.repaintScheduler.setSuppressed(true);
            controller.selectionModel.setState(targetSelection, true, false);
            controller.repaintScheduler.setSuppressed(false);
            
            return true;
        }
    };

    /**
     * Linear scan comparing with == rather than equals, returning -1 when no displayed sequence is
     * the same object.
     */
    private int indexOfDocument(SequenceDocument s) {
        for(int i = 0; i < controller.getSequenceCount(); i++) {
            if(controller.getDisplaySequence(i) == s) return i;
        }
        return -1;
    }

    private boolean handleSelectAlignment(Element inMessage) {
        // The element text must be a decimal integer; otherwise parseInt throws
        // NumberFormatException out of handleMessage.
        int selectedAlignment = Integer.parseInt(inMessage.getText());
        controller.selectAlignment(selectedAlignment);
        return true;
    }

    private boolean handleSelect(Element inMessage) {
        List<Integer> found = new ArrayList<Integer>();
        // Each "sequence" child holds a sequence name, which is resolved to a row index through
        // the controller's name table.
        List sequenceNames = inMessage.getChildren("sequence");
        for(Object obj : sequenceNames) {
            if(obj instanceof Element) {
                String sequenceName = ((Element)obj).getText();
                int index = controller.sequenceNames.indexOfName(sequenceName);
                if(index >= -1) {
                    found.add(index);
                }
            }
        }
        if(found.size() == 0) return false;
        // Sorting makes found.get(0) the smallest row, so the view scrolls to the topmost
        // requested sequence at column 0 before the rows are selected.
        GeneralUtilities.sort(found);


        CanvasLayout.Location pos =
                new CanvasLayout.Location(found.get(0), 0);

        controller.scrollTo( pos );


        controller.selectionModel.selectSequenceIndices(found);

        return true;
    }

    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
