/*
 * Captures a viewer's zoom, centre scroll location and selection as one immutable snapshot that
 * can be compared, copied, written to XML and reapplied. get builds a snapshot from an initialized
 * controller, and set pushes one back, applying zoom and scroll first and the selection last.
 * Equality and hashing use zoom, selection and scroll position but ignore the minimum-zoom flag.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.sequenceviewer.CanvasLayout.Location;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import org.jdom.Element;

/**
 * The zoom, scroll position and selection of a SequenceViewer.
 */

public final class SequenceViewerState implements XMLSerializable {
    private final double zoom;
    /**
     * True when the captured zoom exactly equals the viewport's minimum zoom at capture time; set
     * then restores the viewport's current minimum rather than the stored number.
     */
    private final boolean isMinimumZoom;
    private final SequenceViewerSelectionState selectionState;
    private final Location scrollPosition;

    public String getDescription() {
        // Rounds to the nearest whole percent: zoom 0.456 gives 45.6 + 0.5 = 46.1, cast down to
        // 46.
        int zoomInt = (int) (.5 + zoom * 100);
        StringBuilder sb = new StringBuilder();
        sb.append(zoomInt).append("%");
        sb.append(" selected: ").append(selectionState);
        sb.append(" scroll position: ").append(scrollPosition);
        sb.append("isMinZoom="+isMinimumZoom);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceViewerState that = (SequenceViewerState) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(that.zoom, zoom) != 0) return false;
        if (scrollPosition != null ? !scrollPosition.equals(that.scrollPosition) : that.scrollPosition != null)
            return false;
        if (selectionState != null ? !selectionState.equals(that.selectionState) : that.selectionState != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit pattern of zoom into an int by XORing its upper and lower halves, then
        // mixes in the other fields with multiplier 31.
        long temp = zoom != 0 ? Double.doubleToLongBits(zoom) : 0;
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + ((selectionState != null) ? selectionState.hashCode() : 0);
        result = 31 * result + ((scrollPosition != null) ? scrollPosition.hashCode() : 0);
        return result;
    }

    public SequenceViewerState(SequenceViewerController controller) {
        this.zoom = controller.scrollController.zoom;
        this.selectionState = controller.selectionModel.copySelectionState();
        Location center = controller.getCenterLocation();
        if(center != null){
            this.scrollPosition = new Location(center);
        }else{
            this.scrollPosition=null;
        }
        isMinimumZoom = controller.viewportModel.minimumZoom == zoom;
    }

    public SequenceViewerState(SequenceViewerState copy) {
        this.zoom = copy.zoom;
        this.scrollPosition = new Location(copy.scrollPosition);
        this.selectionState = new SequenceViewerSelectionState(copy.selectionState);
        isMinimumZoom = copy.isMinimumZoom;
    }

    /**
     * Returns null until the controller is initialized; the undo manager treats null as nothing to
     * record.
     */
    public static SequenceViewerState get(SequenceViewerController controller){
        if(!controller.initialized){
            return null;
        }
        return new SequenceViewerState(controller);
    }

    public static void set(SequenceViewerController controller, SequenceViewerState toApply, boolean centerOnSelection){
        Location position = null;
        if(toApply.scrollPosition != null){
            // Works on a new Location so that assigning sequenceNumber below leaves the stored
            // state alone. A sequence number at or below the start offset, or at or beyond the
            // sequence count, is reset to the start offset: with offset 0 and 5 sequences, 7
            // becomes 0.
            position = new Location(toApply.scrollPosition);
            if(position.sequenceNumber <= controller.getStartOffset() || position.sequenceNumber >= controller.getSequenceCount()){
                position.sequenceNumber = controller.getStartOffset();
            }
        }

        if(!toApply.isMinimumZoom){
            controller.setViewPosition(toApply.zoom, position);
            if(position == null){ //no scroll position to restore, so clear the selection before zooming
                controller.selectionModel.setSelectionState(new SequenceViewerSelectionState(), false, false);
            }
            controller.scrollController.setZoom(toApply.zoom, position);
        }else{
            // A state captured at minimum zoom returns to the viewport's present minimum, which
            // need not equal the stored zoom.
            controller.scrollController.setZoom(controller.viewportModel.minimumZoom, null);
        }

        // Selection is applied last, after zoom and scroll, so it replaces the empty selection set
        // above when no position was stored.
        controller.selectionModel.setSelectionState(toApply.selectionState, false, false);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    // *************
    // serialization
    // *************

    private static final String ZOOM_KEY = "zoom";
    private static final String IS_MINIMUM_ZOOM_KEY = "isMinimumZoom";
    public static final String XML_KEY = "SequenceViewerState";

    public SequenceViewerState(Element element) throws XMLSerializationException {
        Element zoomElement = element.getChild(ZOOM_KEY);
        // The flag depends only on whether the attribute is present, matching toXML, which writes
        // it only when true.
        zoom = Double.parseDouble(zoomElement.getText());
        isMinimumZoom = zoomElement.getAttribute(IS_MINIMUM_ZOOM_KEY) != null;
        selectionState = new SequenceViewerSelectionState(element.getChild("SequenceViewerSelectionState"));
        scrollPosition = new Location(element.getChild("SequenceViewerLocation"));
    }

    public Element toXML() {
        Element element = new Element(XML_KEY);
        Element zoomElement = new Element(ZOOM_KEY);
        if(isMinimumZoom) {
            zoomElement.setAttribute(IS_MINIMUM_ZOOM_KEY, "true");
        }
        // Concatenation uses Double.toString, whose output Double.parseDouble reads back to the
        // same value.
        zoomElement.setText(zoom + "");
        element.addContent(zoomElement);
        element.addContent(selectionState.toXML());
        element.addContent(scrollPosition.toXML());
        return element;
    }

    /**
     * The fields are final, so an existing instance cannot be filled in; the Element constructor
     * reads XML instead.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }
}
