/*
 * Holds one snapshot of the sequence viewer: zoom, scroll position, selection, per-sequence
 * annotation track layout, colorers and the qualifier names seen on tracks. Snapshots come from
 * the live viewer (capture), from another snapshot (copy constructor) or from XML (Element
 * constructor), and restore pushes one back into the viewer. equals and hashCode cover only zoom,
 * scroll position and selection, so the history treats two snapshots that differ only in track
 * layout or colorers as the same. toXML writes the format the Element constructor reads, and
 * fromXML is unsupported.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.ViewerModel.Location;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * State of the SequenceViewer.
 */
public final class SequenceViewerState implements XMLSerializable {
    /**
     * Zoom value saved in and restored from the state.
     */
    private final double zoom;
    /**
     * True when the captured zoom equals the viewer's zoomState.currentZoom; restore then calls
     * setZoom(0) and does not reuse the stored value.
     */
    private final boolean minimumZoom;
    /**
     * True only when the pane has vertical scrollbars and its visible area starts below the top.
     */
    private final boolean scrolledDown;
    private final SequenceViewerSelectionState selectionState;
    /**
     * Outer key is the track id; inner map is keyed by annotation name. It stays null until the
     * first addTrackState call.
     */
    private Map<Integer, Map<String, TrackState>> trackStates;
    private List<AnnotationColorer> colorers;
    private Set<String> trackQualifiersSeen = new LinkedHashSet<>();
    private boolean showNonTrackAnnotations = true;
    /**
     * The live constructor sets this from the group accepted by floatingTrackFilter; the XML
     * constructor uses 1 when the attribute is absent.
     */
    private int referenceSequenceFloatingTracksBelow = 0;
    private final Location scrollPosition;

    private static final String ZOOM = "zoom";
    private static final String IS_MINIMUM_ZOOM = "isMinimumZoom";
    private static final String IS_SCROLLED_DOWN = "isScrolledDown";

    public String describe() {
        // Rounds to the nearest whole percent: zoom 0.456 gives 45.6 + 0.5 = 46.1, cast to 46.
        int zoomAsPercent = (int)((zoom * 100) + 0.5);
        StringBuilder sb = new StringBuilder();
        sb.append(zoomAsPercent).append("%");
        sb.append(" selected: ").append(selectionState);
        sb.append(" scroll position: ").append(scrollPosition);
        sb.append(" isMinZoom=").append(minimumZoom);
        sb.append(" isScrolledDown=").append(scrolledDown);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceViewerState that = (SequenceViewerState)o;

        // Double.compare treats NaN as equal to itself and tells 0.0 apart from -0.0.
        if (Double.compare(that.zoom, zoom) != 0) return false;
        if (scrollPosition != null ? !scrollPosition.equals(that.scrollPosition) : that.scrollPosition != null)
            return false;
        if (selectionState != null ? !selectionState.equals(that.selectionState) : that.selectionState != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        // Both zeros hash to 0 here, since -0.0 == +0.0 is true.
        temp = zoom != +0.0d ? Double.doubleToLongBits(zoom) : 0L;
        int result = (int)(temp ^ (temp >>> 32));
        result = 31 * result + (selectionState != null ? selectionState.hashCode() : 0);
        result = 31 * result + (scrollPosition != null ? scrollPosition.hashCode() : 0);
        return result;
    }

    public Map<Integer, Map<String, TrackState>> getTrackStates() {
        // Null until a track is added, so an empty map is returned in its place.
        if(trackStates == null) {
            return Collections.emptyMap();
        }
        return trackStates;
    }

    public List<AnnotationColorer> getColorers() {
        if(colorers != null) {
            return colorers;
        }
        return Collections.emptyList();
    }

    public Set<String> getTrackQualifiersSeen() {
        return Collections.unmodifiableSet(trackQualifiersSeen);
    }

    public SequenceViewerState(SequenceViewer sequenceViewer) {
        this.zoom = sequenceViewer.zoomController.zoom;
        // Keeps whatever object the selection model returns; capture then trims it.
        this.selectionState = sequenceViewer.selectionModel.getSelection();
        Location location = sequenceViewer.getScrollPosition();
        if (location != null) {
            this.scrollPosition = new Location(location);
        } else {
            scrollPosition = null;
        }

        // Left null when the viewer has no colorers, and getColorers then returns an empty list.
        if (sequenceViewer.annotationModel.getColorers().size() > 0) {
            colorers = new ArrayList<>(sequenceViewer.annotationModel.getColorers());
        }
        trackQualifiersSeen = new LinkedHashSet<>();
        for (AnnotationTrack track : sequenceViewer.annotationModel.getTracks()) {
            for (SequenceAnnotationQualifier qualifier : track.getAnnotation().getQualifiers()) {
                trackQualifiersSeen.add(qualifier.getName());
            }
        }

        // Compares the viewer's currentZoom with the zoom captured above.
        minimumZoom = sequenceViewer.zoomState.currentZoom == zoom;
        scrolledDown = sequenceViewer.scrollPane.hasVerticalScrollbars() &&
                sequenceViewer.scrollPane.getVisibleRect().getY() > 0;

        this.showNonTrackAnnotations = sequenceViewer.annotationModel.isShowNonTrackAnnotations();
        for (AnnotationGroup group : sequenceViewer.annotationModel.getAnnotationGroups()) {
            for (AnnotationTrack track : group.getAboveTracks()) {
                addTrackState(track, true, track.isExpanded());
            }
            for (AnnotationTrack track : group.getBelowTracks()) {
                addTrackState(track, false, track.isExpanded());
            }
            // If several groups pass the filter, the last one's count wins.
            if(sequenceViewer.floatingTrackFilter.accept(group.getName())) {
                this.referenceSequenceFloatingTracksBelow = group.getFloatingTrackCount();
            }
        }
    }

    public void addTrackState(AnnotationTrack track, boolean isAbove, boolean isVisible) {
        if(trackStates == null) {
            trackStates = new LinkedHashMap<>();
        }
        Map<String, TrackState> sequenceTrackStates = trackStates.get(track.getId());
        if(sequenceTrackStates == null) {
            sequenceTrackStates = new LinkedHashMap<>();
            trackStates.put(track.getId(), sequenceTrackStates);
        }

        // A track added twice under the same annotation name replaces the earlier entry.
        sequenceTrackStates.put(track.getAnnotation().getName(), new TrackState(track.getAnnotation().getName(), isAbove, isVisible, track.getAnnotationsNotVisible()));

    }

    public SequenceViewerState(SequenceViewerState toCopy) {
        this.zoom = toCopy.zoom;
        this.scrollPosition = toCopy.scrollPosition!=null ?
                new Location(toCopy.scrollPosition) : null;
        // Location and selection are copied, but trackStates and colorers are shared with the
        // source snapshot.
        this.selectionState = new SequenceViewerSelectionState(toCopy.selectionState);
        this.minimumZoom = toCopy.minimumZoom;
        this.scrolledDown = toCopy.scrolledDown;

        this.trackStates = toCopy.trackStates;
        this.colorers = toCopy.colorers;

        this.trackQualifiersSeen = new LinkedHashSet<>(toCopy.trackQualifiersSeen);
        this.showNonTrackAnnotations = toCopy.showNonTrackAnnotations;
        this.referenceSequenceFloatingTracksBelow = toCopy.referenceSequenceFloatingTracksBelow;
    }

    public static SequenceViewerState capture(SequenceViewer sequenceViewer) {
        SequenceViewerState state = new SequenceViewerState(sequenceViewer);
        // Trimming keeps history entries small when the selection holds very many regions.
        state.trimLargeSelection();
        return state;
    }

    public static void restore(SequenceViewer viewer, SequenceViewerState state, boolean isSequenceViewerUsable) {
        Location scrollPosition = null;
        if(state.scrollPosition != null) {
            scrollPosition = new Location(state.scrollPosition);
            // A start at or before the viewer's minimum, or at or past its maximum end, is reset
            // to the minimum. Example: with minStart 0 and maxEnd 500, a start of 600 becomes 0.
            if(scrollPosition.start <= viewer.getMinStart() || scrollPosition.start >= viewer.getMaxEnd()) {
                scrollPosition.start = viewer.getMinStart();
            }
        }

        // Scrolls before the zoom changes, unless the state was scrolled down.
        if(!state.scrolledDown && scrollPosition != null) {
            viewer.zoomController.scrollTo(scrollPosition);
        }

        if(scrollPosition != null && (!state.minimumZoom || state.scrolledDown)) {
            viewer.setScrollLocation(scrollPosition);
        }

        // Zero is passed when the state was at minimum zoom, so the viewer's own minimum zoom
        // applies.
        viewer.setZoom(state.minimumZoom ? 0 : state.zoom);

        if(!state.minimumZoom) {
            if(scrollPosition == null) {
                // With no scroll position the selection is cleared here; it is set again from the
                // state at the end.
                viewer.selectionModel.setSelection(new SequenceViewerSelectionState(), false, false);
            }
            if(viewer.scrollToLocation) {
                viewer.zoomController.zoomTo(state.zoom, scrollPosition);
            }
        } else {
            if(viewer.scrollToLocation) {
                // At minimum zoom the viewer's currentZoom is used, with the scroll position kept
                // only when the state was scrolled down.
                viewer.zoomController.zoomTo(viewer.zoomState.currentZoom, state.scrolledDown ? scrollPosition : null);
            }
        }

        // Selection is applied last, after all zoom and scroll changes.
        viewer.selectionModel.setSelection(state.selectionState, false, false);
    }

    public SequenceViewerSelectionState getSelectionState() {
        return selectionState;
    }

    public String toString() {
        return describe();
    }

    /**
     * TrackState for a given Sequence.
     */
    public static class TrackState {
        private String trackId;
        private boolean above;
        private boolean visible;
        /**
         * May be null for states built in code; states read from XML always get a list, empty if
         * none were written.
         */
        private List<String> annotationsNotVisible;

        public TrackState(Element e) {
            trackId = e.getChildText("trackId");
            // Only the literal "true" counts, so a missing attribute reads as false, matching
            // toXML2, which writes the attribute only when it is true.
            above = "true".equals(e.getAttributeValue("above"));
            visible = "true".equals(e.getAttributeValue("visible"));
            annotationsNotVisible = new ArrayList<>();
            for(Element child : (List<Element>)e.getChildren("annotationNotVisible")) {
                annotationsNotVisible.add(child.getText());
            }
        }

        public TrackState(String trackId, boolean above, boolean visible, List<String> annotationsNotVisible) {
            this.trackId = trackId;
            this.above = above;
            this.visible = visible;
            this.annotationsNotVisible = annotationsNotVisible;
        }

        public String getTrackId() {
            return trackId;
        }

        public boolean isAbove() {
            return above;
        }

        public boolean isVisible() {
            return visible;
        }

        public List<String> getAnnotationsNotVisible() {
            return annotationsNotVisible;
        }

        /**
         * Named toXML2 and not part of XMLSerializable; it is only called from the enclosing
         * toXML.
         */
        public Element toXML2() {
            Element e = new Element("TrackProperties");
            e.addContent(new Element("trackId").setText(trackId));
            if (above) {
                e.setAttribute("above", "true");
            }
            if (visible) {
                e.setAttribute("visible", "true");
            }
            if (annotationsNotVisible != null) {
                for (String s : annotationsNotVisible) {
                    e.addContent(new Element("annotationNotVisible").setText(s));
                }
            }
            return e;
        }
    }

    public static final String XML_ELEMENT_NAME = "SequenceViewerState";

    public SequenceViewerState(Element element) throws XMLSerializationException {
        Element zoomEl = element.getChild(ZOOM);
        // The zoom child is required, and the minimum-zoom and scrolled-down flags are true when
        // their attributes are present, whatever their values.
        this.zoom = Double.parseDouble(zoomEl.getText());
        this.minimumZoom = zoomEl.getAttribute(IS_MINIMUM_ZOOM) != null;
        this.scrolledDown = zoomEl.getAttribute(IS_SCROLLED_DOWN) != null;
        this.selectionState = new SequenceViewerSelectionState(element.getChild("SequenceViewerSelectionState"));
        // A selected annotation with no selected regions is rejected: assertions fail when
        // enabled, and otherwise an XMLSerializationException is thrown.
        if (this.selectionState.getSelectedAnnotation() != null && this.selectionState.getSelectedRegions().isEmpty()) {
            String message = "Shouldn't get this state unless it was serialized from a buggy 5.6.1 or earlier. state: " + this.selectionState;
            assert false : message;
            throw new XMLSerializationException(message);
        }
        Element scrollPositionEl = element.getChild("SequenceViewerLocation");
        this.scrollPosition = scrollPositionEl != null ? new Location(scrollPositionEl) : null;

        Element tracksEl = element.getChild("trackStates");
        if (tracksEl != null) {
            trackStates = new LinkedHashMap<>();
            List<Element> sequenceElements = tracksEl.getChildren("Sequence");
            for (Element sequenceElement : sequenceElements) {
                Map<String, TrackState> sequenceTrackStates = new LinkedHashMap<>();
                List<Element> trackElements = sequenceElement.getChildren();
                for (Element trackElement : trackElements) {
                    TrackState trackState = new TrackState(trackElement);
                    // Entries are keyed by the trackId read from each element; the outer key comes
                    // from the sequenceNumber attribute.
                    sequenceTrackStates.put(trackState.getTrackId(), trackState);
                }
                trackStates.put(Integer.parseInt(sequenceElement.getAttributeValue("sequenceNumber")), sequenceTrackStates);
            }
        }
        String floatingTracksBelowString = element.getAttributeValue("numberOfReferenceSequenceFloatingTracksBelow");
        this.referenceSequenceFloatingTracksBelow = floatingTracksBelowString != null ?
                Integer.parseInt(floatingTracksBelowString) : 1;

        List<Element> colorerElements = element.getChildren("colorer");
        for (Element colorer : colorerElements) {
            if (this.colorers == null) {
                this.colorers = new ArrayList<>();
            }
            // A colorer that fails to load is logged and skipped, and the rest still load, unless
            // assertions are enabled.
            try {
                colorers.add(XMLSerializer.classFromXML(colorer, AnnotationColorer.class));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                assert false : e.getMessage();
            }
        }
        this.trackQualifiersSeen = new LinkedHashSet<>();
        Element trackQualifierSeenXml = element.getChild("trackQualifiersSeen");
        if(trackQualifierSeenXml != null) {
            this.trackQualifiersSeen.addAll(XMLSerializer.stringListFromXml(trackQualifierSeenXml));
        }
        final String hideNonTrackAnnotationsString = element.getAttributeValue("hideNonTrackAnnotations");
        // Any value other than "true", including a missing attribute, leaves non-track annotations
        // shown.
        this.showNonTrackAnnotations = !"true".equals(hideNonTrackAnnotationsString);

    }

    @Override
    public Element toXML() {
        Element element = new Element(XML_ELEMENT_NAME);
        Element zoomElement = new Element(ZOOM);
        if(minimumZoom) {
            zoomElement.setAttribute(IS_MINIMUM_ZOOM, "true");
        }
        if(scrolledDown) {
            zoomElement.setAttribute(IS_SCROLLED_DOWN, "true");
        }
        zoomElement.setText(zoom + "");
        element.addContent(zoomElement);
        element.addContent(selectionState.toXML());
        if (scrollPosition != null) {
            element.addContent(scrollPosition.toXML());
        }

        if(trackStates != null && !trackStates.isEmpty()) {
            Element tracksElement = new Element("trackStates");
            for(Map.Entry<Integer, Map<String, TrackState>> sequenceTracksMap : trackStates.entrySet()) {
                Element sequenceElement = new Element("Sequence");
                sequenceElement.setAttribute("sequenceNumber", sequenceTracksMap.getKey() + "");
                for(TrackState trackState : sequenceTracksMap.getValue().values()) {
                    sequenceElement.addContent(trackState.toXML2());
                }
                tracksElement.addContent(sequenceElement);
            }
            element.addContent(tracksElement);
            // The hide flag and the floating-track count are written only inside this block, so
            // they are lost for states with no track states.
            if(!showNonTrackAnnotations) {
                element.setAttribute("hideNonTrackAnnotations", "true");
            }
            element.setAttribute("numberOfReferenceSequenceFloatingTracksBelow", referenceSequenceFloatingTracksBelow + "");
        }

        if(colorers != null) {
            for(AnnotationColorer colorer : colorers) {
                element.addContent(XMLSerializer.classToXML("colorer", colorer));
            }
        }

        // An empty set is not written; the reader then starts from an empty set anyway.
        if(!trackQualifiersSeen.isEmpty()) {
            element.addContent(XMLSerializer.stringListToXml("trackQualifiersSeen", new ArrayList<>(trackQualifiersSeen)));
        }

        return element;
    }


    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Instances are immutable in zoom and selection fields, so reading XML goes through the
        // Element constructor.
        throw new UnsupportedOperationException("use constructor");
    }

    // Drops the selected regions when there are too many of them
    public void trimLargeSelection() {
        // Collapsed regions are cleared along with the regions so the two stay consistent; this
        // limit of 1000 is lower than the 10000 used when publishing.
        if(selectionState.getSelectedRegions().size() > 1000) {
            selectionState.setRegions(Collections.<SelectedRegion>emptyList());
            selectionState.setCollapsedRegions(Collections.<SelectedRegion>emptyList());
        }
    }

    public boolean isShowNonTrackAnnotations() {
        return showNonTrackAnnotations;
    }

    public int getReferenceSequenceFloatingTracksBelow() {
        return referenceSequenceFloatingTracksBelow;
    }
}
