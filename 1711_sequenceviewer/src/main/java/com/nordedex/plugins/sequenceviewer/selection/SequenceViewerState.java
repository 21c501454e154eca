/*
 * Captures the viewer's zoom, scroll location, selection and annotation track layout so it can be
 * saved as XML and later reapplied to a viewer context. capture builds a state from the live
 * context and drops very large selections. restore writes location, zoom and selection back in a
 * fixed order, and the Element constructor and toXML round-trip the state. Track layout is kept as
 * sequence index to track name to TrackState, alongside colorers, qualifier names seen on tracks,
 * whether non-track annotations show and a count of floating tracks below. equals and hashCode
 * compare only zoom, location and selection.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.agrona.collections.Int2IntHashMap;
import org.jdom.Element;

public final class SequenceViewerState implements XMLSerializable {
    private final double zoom;
    private final boolean minimumZoom;
    private final boolean scrolledDown;
    private final SequenceViewerSelectionState selectionState;
    /**
     * Null until a track is recorded. Keyed by sequence index, then by annotation name, with
     * insertion order kept for XML output.
     */
    private Map<Integer, Map<String, TrackState>> trackStates;
    /**
     * Null when the context had no colorers; getColorers turns null into an empty list.
     */
    private List<AnnotationColorer> colorers;
    /**
     * Every constructor replaces this initial set.
     */
    private Set<String> trackQualifiersSeen = new LinkedHashSet<String>();
    private boolean showNonTrackAnnotations = true;
    /**
     * Taken from the context, or 1 when read from XML that lacks it.
     */
    private int floatingTracksBelow = 0;

    private final SequenceViewerLocations.Location location;

    public String describe() {
        // Rounds zoom to a whole percentage: e.g. 0.456 gives 45.6 + 0.5 = 46.1, truncated to 46.
        int percent = (int)(zoom*100 + .5);
        StringBuilder sb = new StringBuilder();
        sb.append(percent).append("%");
        sb.append(" selected: ").append(this.selectionState);
        sb.append(" scroll position: ").append(location);
        sb.append(" isMinZoom=").append(minimumZoom);
        sb.append(" isScrolledDown=").append(scrolledDown);
        if(trackStates != null) {
            for (Map.Entry<Integer, Map<String, TrackState>> integerMapEntry : trackStates.entrySet()) {
                sb.append(integerMapEntry.getKey()).append(" tracks=").append(integerMapEntry.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceViewerState that = (SequenceViewerState) o;

        // Track states, colorers, qualifiers and the zoom flags take no part in equality.
        if (Double.compare(that.zoom, zoom) != 0) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        //noinspection RedundantIfStatement
        if (selectionState != null ? !selectionState.equals(that.selectionState) : that.selectionState != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // -0.0 also compares equal to +0.0 here, so either zero hashes to 0, and states equal
        // under Double.compare still get equal hashes.
        temp = zoom != +0.0d ? Double.doubleToLongBits(zoom) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (selectionState != null ? selectionState.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }

    public Map<Integer, Map<String, TrackState>> getTrackStates() {
        // Returns the live map when present, so changes made through it reach this state;
        // otherwise an empty immutable map.
        return trackStates == null ? Collections.<Integer, Map<String, TrackState>>emptyMap() : trackStates;
    }

    public List<AnnotationColorer> getColorers() {
        return colorers != null ? colorers : Collections.<AnnotationColorer>emptyList();
    }

    public Set<String> getTrackQualifiersSeen() {
        return Collections.unmodifiableSet(trackQualifiersSeen);
    }

    public SequenceViewerState(SequenceViewerContext context) {
        // Which zoom value is live depends on whether the zoom controller drives the view.
        zoom = context.useControllerZoom ? context.zoomController.zoom : context.zoom;
        selectionState = context.selectionModel.getSelectionState();
        SequenceViewerLocations.Location contextLocation = context.getLocation();
        // Stores a new Location built from the context's location rather than the context's own
        // object.
        location = contextLocation != null ? new SequenceViewerLocations.Location(contextLocation) : null;
        if(context.annotationManager.getColorers().size() > 0) {
            this.colorers = new ArrayList<AnnotationColorer>(context.annotationManager.getColorers());
        }
        trackQualifiersSeen = new LinkedHashSet<String>();
        // Gathers qualifier names across the annotation of every track, without duplicates and in
        // first-seen order.
        for (Object trackObject : context.annotationManager.getTracks()) {
            SequenceViewerAnnotationTrack sequenceViewerAnnotationTrack = (SequenceViewerAnnotationTrack) trackObject;
            for (SequenceAnnotationQualifier sequenceAnnotationQualifier : sequenceViewerAnnotationTrack.getAnnotation().getQualifiers()) {
                trackQualifiersSeen.add(sequenceAnnotationQualifier.getName());
            }
        }

        // Without the controller, a context zoom of 0 marks minimum zoom, which is the value
        // restore applies for it. With the controller, zoom must equal the display's minimum.
        minimumZoom = context.useControllerZoom ? context.displayOptions.minimumZoom == zoom : context.zoom == 0;
        // Counts as scrolled down only when a vertical scrollbar exists and the visible area
        // starts below the top.
        scrolledDown = context.contentPanel.hasVerticalScrollbars() && context.contentPanel.getVisibleRect().getY() > 0;
        showNonTrackAnnotations = context.annotationManager.isShowNonTrackAnnotations();
        // Above tracks are recorded before below tracks, so a below track sharing an annotation
        // name with an above one on the same sequence replaces it. floatingTracksBelow ends as the
        // visible count of the last track set whose getTrackHeight value is in referenceSequences,
        // or stays 0.
        for (AnnotationTrackSet trackSet : context.annotationManager.getTrackSets()) {
            for (SequenceViewerAnnotationTrack track : trackSet.getAboveTracks()) {
                putTrackState(track, true, track.isVisible());
            }

            for (SequenceViewerAnnotationTrack track : trackSet.getBelowTracks()) {
                putTrackState(track, false, track.isVisible());
            }

            if(context.referenceSequences.contains(trackSet.getTrackHeight())) {
                floatingTracksBelow = trackSet.getVisibleCount();
            }
        }
    }

    /**
     * Creates the outer and inner maps on first use, then stores the track under its annotation
     * name, replacing any earlier entry with that name for the same sequence index.
     */
    public void putTrackState(SequenceViewerAnnotationTrack track, boolean above, boolean visible) {
        if(trackStates == null) {
            trackStates = new LinkedHashMap<Integer, Map<String, TrackState>>();
        }

        Map<String,TrackState> refTrack = trackStates.get(track.getSequenceIndex());
        if(refTrack == null) {
            refTrack = new LinkedHashMap<String, TrackState>();
            trackStates.put(track.getSequenceIndex(), refTrack);
        }
        refTrack.put(track.getAnnotation().getName(), new SequenceViewerState.TrackState(track.getAnnotation().getName(), above, visible, track.getInvisibleTypes()));
    }

    /**
     * Location and selection are rebuilt through their copy constructors and the qualifier set is
     * copied. trackStates and colorers are the same objects as in s, so once the map exists,
     * putTrackState on either state changes both.
     */
    public SequenceViewerState(SequenceViewerState s) {
        this.zoom = s.zoom;
        this.location = s.location == null ? null : new SequenceViewerLocations.Location(s.location);
        this.selectionState = new SequenceViewerSelectionState(s.selectionState);
        minimumZoom = s.minimumZoom;
        scrolledDown = s.scrolledDown;
        this.trackStates = s.trackStates;
        colorers = s.colorers;
        trackQualifiersSeen = new LinkedHashSet<String>(s.trackQualifiersSeen);
        showNonTrackAnnotations = s.showNonTrackAnnotations;
        floatingTracksBelow = s.floatingTracksBelow;
    }

    /**
     * Snapshots the context, then discards any selection of more than 1000 regions.
     */
    public static SequenceViewerState capture(SequenceViewerContext context) {
        SequenceViewerState state = new SequenceViewerState(context);
        state.clearLargeSelection();

        return state;
    }

    /**
     * Location is applied first, then zoom, and the saved selection last, so it replaces the empty
     * selection that may be set along the way.
     */
    public static void restore(SequenceViewerContext context, SequenceViewerState state, boolean restoreZoom) {
        SequenceViewerLocations.Location locationToRestore = null;
        if (state.location != null) {
            locationToRestore = new SequenceViewerLocations.Location(state.location);
            // A saved sequence index at or before the first index, or at or beyond the current
            // sequence count, is replaced by the first index.
            if (locationToRestore.sequenceIndex <= context.getFirstSequenceIndex() || locationToRestore.sequenceIndex >= context.getSequenceCount()) {
                locationToRestore.sequenceIndex = context.getFirstSequenceIndex();
            }
        }

        // The zoom controller gets the location only when the view wasn't scrolled down. The
        // context gets it unless the view was at minimum zoom and not scrolled down.
        if (!state.scrolledDown && locationToRestore != null) {
            context.zoomController.setLocation(locationToRestore);
        }
        if (locationToRestore != null && (!state.minimumZoom || state.scrolledDown)) {
            context.setLocation(locationToRestore);
        }
        double zoom = state.zoom;
        // Minimum zoom is applied to the context as 0.0, the value the context constructor treats
        // as minimum.
        if (state.minimumZoom) {
            zoom = 0.0;
        }
        context.setZoom(zoom);
        if (!state.minimumZoom) {
            // With no saved location the selection is cleared before zooming; the saved selection
            // is still applied at the end.
            if (locationToRestore == null) {
                context.selectionModel.setSelectionState(new SequenceViewerSelectionState(), false, false);
            }
            if (context.zoomControllerActive) {
                context.zoomController.setZoom(state.zoom, locationToRestore);
            }
        } else {
            if (context.zoomControllerActive) {
                // At minimum zoom the controller takes the display's minimum rather than the saved
                // value, and keeps the location only if the view was scrolled down.
                context.zoomController.setZoom(context.displayOptions.minimumZoom, state.scrolledDown ? locationToRestore : null);
            }
        }
        context.selectionModel.setSelectionState(state.selectionState, false, false);
    }

    public SequenceViewerSelectionState getSelectionState() {
        return selectionState;
    }

    @Override
    public String toString() {
        return describe();
    }

    private static final String ZOOM_ELEMENT = "zoom";
    private static final String MIN_ZOOM_ATTRIBUTE = "isMinimumZoom";
    private static final String SCROLLED_DOWN_ATTRIBUTE = "isScrolledDown";

    /** @noinspection UnusedDeclaration */
    public SequenceViewerState(Element element) throws XMLSerializationException {
        // A zoom flag is true when its attribute is present at all; toXML writes each flag only
        // when it is true.
        Element zoomElement = element.getChild(ZOOM_ELEMENT);
        zoom = Double.parseDouble(zoomElement.getText());
        minimumZoom = zoomElement.getAttribute(MIN_ZOOM_ATTRIBUTE) != null;
        scrolledDown = zoomElement.getAttribute(SCROLLED_DOWN_ATTRIBUTE) != null;
        selectionState = new SequenceViewerSelectionState(element.getChild("SequenceViewerSelectionState"));
        // A primary region with no selected regions is rejected: it fails the assertion when
        // assertions are on and throws otherwise.
        if(selectionState.getPrimaryRegion() != null && selectionState.getSelectedRegions().isEmpty()) {
            final String s = "Shouldn't get this state unless it was serialized from a buggy 5.6.1 or earlier. state: " + selectionState;
            assert false : s;
            throw new XMLSerializationException(s);
        }
        Element locationEl = element.getChild("SequenceViewerLocation");
        location = locationEl != null ? new SequenceViewerLocations.Location(locationEl) : null;
        Element trackStateEl = element.getChild("trackStates");
        if (trackStateEl != null) {
            trackStates = new LinkedHashMap<Integer, Map<String, TrackState>>();
            // Each Sequence child carries its index in sequenceNumber and holds one child element
            // per TrackState, keyed by that state's trackId.
            for (Element sequenceEl : (List<Element>)trackStateEl.getChildren("Sequence")) {
                Map<String, TrackState> trackStateMap = new LinkedHashMap<String, TrackState>();
                for (Element stateEl : (List<Element>)sequenceEl.getChildren()) {
                    SequenceViewerState.TrackState trackState = new SequenceViewerState.TrackState(stateEl);
                    trackStateMap.put(trackState.getTrackId(), trackState);
                }
                trackStates.put(Integer.parseInt(sequenceEl.getAttributeValue("sequenceNumber")), trackStateMap);
            }
        }

        String floating = element.getAttributeValue("numberOfReferenceSequenceFloatingTracksBelow");
        // A missing attribute means 1, unlike the 0 that a context-built state starts with.
        floatingTracksBelow = floating != null ? Integer.parseInt(floating) : 1;

        // A colorer that fails to load is printed and skipped, and trips an assertion when
        // assertions are on, so the remaining colorers still load.
        for (Object aChildren : element.getChildren("colorer")) {
            Element colorerElement = (Element)aChildren;
            if(colorers == null) {
                colorers = new ArrayList<AnnotationColorer>();
            }
            try {
                colorers.add(XMLSerializer.classFromXML(colorerElement, AnnotationColorer.class));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                assert false : e.getMessage();
            }
        }
        trackQualifiersSeen = new LinkedHashSet<String>();
        Element qualifiersSeenEl = element.getChild("trackQualifiersSeen");
        if(qualifiersSeenEl != null) {
            List<String> trackQualifiersArray = XMLSerializer.stringListFromXml(qualifiersSeenEl);
            trackQualifiersSeen.addAll(trackQualifiersArray);
        }

        // Only the exact text true hides non-track annotations; an absent attribute or any other
        // value shows them.
        showNonTrackAnnotations = !"true".equals(element.getAttributeValue("hideNonTrackAnnotations"));

    }

    public static final String SEQUENCE_VIEWER_STATE_ELEMENT = "SequenceViewerState";

    public Element toXML() {
        Element rootElement = new Element(SEQUENCE_VIEWER_STATE_ELEMENT);
        Element zoomElement = new Element(ZOOM_ELEMENT);
        if(minimumZoom) {
            zoomElement.setAttribute(MIN_ZOOM_ATTRIBUTE,"true");
        }
        if(scrolledDown) {
            zoomElement.setAttribute(SCROLLED_DOWN_ATTRIBUTE,"true");
        }
        // Written in Double's string form, which Double.parseDouble reads back.
        zoomElement.setText(zoom+"");
        rootElement.addContent(zoomElement);
        rootElement.addContent(selectionState.toXML());
        if(location != null) {
            rootElement.addContent(location.toXML());
        }
        // The hide flag and floating count are written only alongside non-empty track states.
        // Without them, reading back gives shown non-track annotations and a floating count of 1.
        if(trackStates != null && !trackStates.isEmpty()) {
            Element trackStatesElement = new Element("trackStates");
            for(Map.Entry<Integer, Map<String, TrackState>> entry : trackStates.entrySet()) {
                Element sequenceElement = new Element("Sequence");
                sequenceElement.setAttribute("sequenceNumber", entry.getKey() + "");
                for(TrackState state : entry.getValue().values()) {
                    sequenceElement.addContent(state.toXML());
                }
                trackStatesElement.addContent(sequenceElement);
            }

            rootElement.addContent(trackStatesElement);
            if(!showNonTrackAnnotations) {
                rootElement.setAttribute("hideNonTrackAnnotations", "true");
            }
            rootElement.setAttribute("numberOfReferenceSequenceFloatingTracksBelow", floatingTracksBelow + "");
        }
        if(colorers != null) {
            for (AnnotationColorer annotationColorer : colorers) {
                rootElement.addContent(XMLSerializer.classToXML("colorer", annotationColorer));
            }
        }
        if(!trackQualifiersSeen.isEmpty()) {
            rootElement.addContent(
                    XMLSerializer.stringListToXml("trackQualifiersSeen", new ArrayList<String>(trackQualifiersSeen)));
        }
        return rootElement;
    }

    /**
     * The fields are partly final, so loading goes through the Element constructor instead.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

    /**
     * Over 1000 regions, both the region list and the selected sequences are emptied, so the state
     * keeps no selection at all.
     */
    public void clearLargeSelection() {
        //if the selection has more than 1000 regions then throw it away
        if (selectionState.getSelectedRegions().size() > 1000) {
            selectionState.setSelectedRegions(Collections.emptyList());
            selectionState.setSelectedSequences(Collections.emptyList());
        }
    }

    /**
     * Delegates to the selection state; zoom, location and track states are left unchanged.
     */
    public void applyRegionMapping(int mappingLength, Int2IntHashMap map) {
        selectionState.applyRegionMapping(mappingLength, map);

    }

    /**
     * One annotation track's placement above or below its sequence, its visibility and the
     * annotation types hidden in it, serialized as a TrackProperties element.
     */
    public static class TrackState {
        private String trackId;
        private boolean above;
        private boolean visible;
        private List<String> invisibleTypes;

        /**
         * Any value of above or visible other than true, including an absent attribute, reads as
         * false. Each annotationNotVisible child adds one hidden type.
         */
        public TrackState(Element element) {
            trackId = element.getChildText("trackId");
            above = "true".equals(element.getAttributeValue("above"));
            visible = "true".equals(element.getAttributeValue("visible"));

            invisibleTypes = new ArrayList<String>();
            for (Object aChildren : element.getChildren("annotationNotVisible")) {
                Element childElement = (Element)aChildren;
                invisibleTypes.add(childElement.getText());
            }
        }

        /**
         * The list is stored as passed.
         */
        public TrackState(String id, boolean above, boolean visible, List<String> invisibleTypes) {
            this.trackId = id;
            this.above = above;
            this.visible = visible;
            this.invisibleTypes = invisibleTypes;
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

        public List<String> getInvisibleTypes() {
            return invisibleTypes;
        }

        /**
         * Flags are written only when true, and hidden types only when the list is non-null, which
         * the Element constructor reads back as false flags and an empty list.
         */
        public Element toXML() {
            Element trackStateElement = new Element("TrackProperties");
            trackStateElement.addContent(new Element("trackId").setText(trackId));
            if(above) {
                trackStateElement.setAttribute("above", "true");
            }
            if(visible) {
                trackStateElement.setAttribute("visible", "true");
            }
            if(invisibleTypes != null) {
                for (String s : invisibleTypes) {
                    trackStateElement.addContent(new Element("annotationNotVisible").setText(s));
                }
            }
            return trackStateElement;
        }

        @Override
        public String toString() {
            return trackId + " above=" + above + " visible=" + visible + " invisibleTypes=" + invisibleTypes;
        }
    }

    public boolean isShowNonTrackAnnotations() {
        return showNonTrackAnnotations;
    }

    public int getFloatingTracksBelow() {
        return floatingTracksBelow;
    }
}
