/*
 * Snapshots a sequence viewer's zoom level, scroll location, selection, annotation colorers,
 * per-sequence annotation track placement and visibility, and a few display flags, so they can be
 * stored as XML and reapplied later. capture reads all of this from a live viewer manager and then
 * trims very large selections. restore writes a snapshot back in a fixed order: scroll, then zoom,
 * then selection. The copy constructor duplicates the location, selection state and qualifier set
 * but shares the track map and colorer list with its source. Equality considers only the zoom
 * level, scroll location and selection state.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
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

import org.jdom.Element;

/**
 * Captures the zoom, scroll position, selection and annotation track state of a
 * {@link com.nordedex.plugins.sequenceviewer.SequenceViewerManager}.
 */
public final class SequenceViewerState implements XMLSerializable {

    /**
     * describe treats this as a fraction and prints 100 times it as a percentage.
     */
    private final double zoomLevel;
    private final boolean minimumZoom;
    private final boolean scrolledDown;
    private final SequenceViewerSelectionState selectionState;
    /**
     * Created lazily by recordTrackState or filled from XML. Null means no track state was
     * recorded, which getTrackStates reports as an empty map.
     */
    private Map<Integer/*sequence number*/, Map<String/*track id*/, TrackProperties>> trackStates;
    /**
     * Null when the viewer had no colorers; getColorers reports that as an empty list.
     */
    private List<AnnotationColorer> colorers;
    private Set<String> trackQualifiersSeen = new LinkedHashSet<String>();
    private boolean nonTrackAnnotationsVisible = true;
    /**
     * The visible track count of the track set that passes the reference check. It defaults to 1
     * when read from XML without the attribute.
     */
    private int referenceFloatingTrackCount = 0;

    private final SequenceViewerLocations.Location scrollLocation;

    private static final String ZOOM_TAG = "zoom";
    private static final String MIN_ZOOM_ATTRIBUTE = "isMinimumZoom";
    private static final String SCROLLED_DOWN_ATTRIBUTE = "isScrolledDown";
    public static final String ELEMENT_NAME = "SequenceViewerState";

    public String describe() {
        // Rounds half up to a whole percentage: a zoom of 0.256 gives 25.6 + 0.5 = 26.1, which the
        // cast truncates to 26.
        final int percent = (int) (100.0 * zoomLevel + 0.5);
        StringBuilder sb = new StringBuilder();
        sb.append(percent).append("%");
        sb.append(" selected: ").append(selectionState);
        sb.append(" scroll position: ").append(scrollLocation);
        sb.append(" isMinZoom=").append(minimumZoom);
        sb.append(" isScrolledDown=").append(scrolledDown);
        if (trackStates != null) {
            for (Map.Entry<Integer, Map<String, TrackProperties>> tentry : trackStates.entrySet()) {
                sb.append(tentry.getKey()).append(" tracks=").append(tentry.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SequenceViewerState that = (SequenceViewerState) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Track states,
        // colorers and the flags are ignored by equality.
        if (Double.compare(that.zoomLevel, zoomLevel) != 0) {
            return false;
        }

        if (scrollLocation != null ? !scrollLocation.equals(that.scrollLocation) : that.scrollLocation != null) {
            return false;
        }

        if (selectionState != null ? !selectionState.equals(that.selectionState) : that.selectionState != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        // 0.0 and -0.0 both compare equal to 0.0 here, so both hash as 0.
        temp = zoomLevel != 0.0d ? Double.doubleToLongBits(zoomLevel) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (selectionState != null ? selectionState.hashCode() : 0);
        result = 31 * result + (scrollLocation != null ? scrollLocation.hashCode() : 0);
        return result;
    }

    public Map<Integer/*sequence number*/, Map<String/*track id*/, TrackProperties>> getTrackStates() {
        if (trackStates == null) {
            // The empty map returned here is immutable, whereas a recorded map is returned as the
            // field itself, so changes made through it alter this state.
            return Collections.emptyMap();
        }
        return trackStates;
    }

    public List<AnnotationColorer> getColorers() {
        return colorers != null ? colorers : Collections.<AnnotationColorer>emptyList();
    }

    public Set<String> getTrackQualifiersSeen() {
        return Collections.unmodifiableSet(trackQualifiersSeen);
    }

    public SequenceViewerState(final SequenceViewerManager context) {
        // When the zoom controller is active, its zoom level is captured instead of the manager's
        // own.
        zoomLevel = context.zoomControllerActive ? context.zoomController.zoomLevel : context.zoomLevel;
        selectionState = context.selectionManager.getSelectionState();
        final SequenceViewerLocations.Location location = context.getScrollLocation();
        if (location != null) {
            this.scrollLocation = new SequenceViewerLocations.Location(location);
        } else {
            scrollLocation = null;
        }
        // An empty colorer list is left as null, so getColorers and toXML treat it as no colorers.
        if (context.annotationManager.getColorers().size() > 0) {
            colorers = new ArrayList<AnnotationColorer>(context.annotationManager.getColorers());
        }
        trackQualifiersSeen = new LinkedHashSet<String>();
        for (SequenceViewerAnnotationTrack track : context.annotationManager.getActiveTracks()) {
            for (SequenceAnnotationQualifier sequenceAnnotationQualifier : track.getTrack().getQualifiers()) {
                trackQualifiersSeen.add(sequenceAnnotationQualifier.getName());
            }
        }

        // With the controller active, minimum zoom requires exact equality with the configured
        // minimum. Otherwise a manager zoom of exactly 0.0 marks it, which is the level restore
        // sets for minimum zoom.
        minimumZoom = context.zoomControllerActive ? (context.options.minimumZoom == zoomLevel) : (context.zoomLevel == 0.0);
        // Scrolled down means the panel has vertical scrollbars and its visible area starts below
        // the top.
        scrolledDown = context.sequencePanel.hasVerticalScrollbars() && context.sequencePanel.getVisibleRect().getY() > 0.0;
        nonTrackAnnotationsVisible = context.annotationManager.isNonTrackAnnotationsVisible();
        // For each set, the tracks above the sequence are recorded before those below it. A later
        // track with the same sequence number and name replaces the earlier entry.
        for (AnnotationTrackSet set : context.annotationManager.getTrackSets()) {
            for (SequenceViewerAnnotationTrack track : set.getAboveTracks()) {
                recordTrackState(track, true, track.isVisible());
            }
            for (SequenceViewerAnnotationTrack track : set.getBelowTracks()) {
                recordTrackState(track, false, track.isVisible());
            }
            // If more than one set passes the reference check, the last one's visible count is
            // kept.
            if (context.referenceSequences.isReference(set.getRowHeight())) {
                referenceFloatingTrackCount = set.getVisibleCount();
            }
        }
    }

    /**
     * Tracks are grouped by sequence number and then keyed by track name. Both maps keep insertion
     * order, so the XML lists tracks in recording order. The invisible-types list is stored
     * exactly as the track returns it.
     */
    public void recordTrackState(SequenceViewerAnnotationTrack track, boolean above, boolean visible) {
        if (trackStates == null) {
            trackStates = new LinkedHashMap<Integer, Map<String, TrackProperties>>();
        }
        Map<String, TrackProperties> seqMap = trackStates.get(track.getSequenceNumber());
        if (seqMap == null) {
            seqMap = new LinkedHashMap<String, TrackProperties>();
            trackStates.put(track.getSequenceNumber(), seqMap);
        }

        seqMap.put(track.getTrack().getName(), new TrackProperties(track.getTrack().getName(), above, visible, track.getInvisibleTypes()));
    }

    public SequenceViewerState(final SequenceViewerState sourceState) {
        zoomLevel = sourceState.zoomLevel;
        this.scrollLocation = sourceState.scrollLocation != null
                ? new SequenceViewerLocations.Location(sourceState.scrollLocation)
                : null;
        // The selection state is rebuilt through its constructor, but trackStates and colorers are
        // shared references. While the source has a track map, recording a track on the copy
        // changes the source too.
        this.selectionState = new SequenceViewerSelectionState(sourceState.selectionState);
        this.minimumZoom = sourceState.minimumZoom;
        this.scrolledDown = sourceState.scrolledDown;
        this.trackStates = sourceState.trackStates;
        this.colorers = sourceState.colorers;
        this.trackQualifiersSeen = new LinkedHashSet<String>(sourceState.trackQualifiersSeen);
        this.nonTrackAnnotationsVisible = sourceState.nonTrackAnnotationsVisible;
        this.referenceFloatingTrackCount = sourceState.referenceFloatingTrackCount;
    }

    public static SequenceViewerState capture(SequenceViewerManager context) {
        SequenceViewerState result = new SequenceViewerState(context);
        // Trimming happens only here; states built directly with the constructor keep every
        // selected region.
        result.trimLargeSelection();
        return result;
    }

    public static void restore(SequenceViewerManager context, SequenceViewerState state, boolean isHovering) {
        final SequenceViewerLocations.Location location;
        if (state.scrollLocation == null) {
            location = null;
        } else {
            location = new SequenceViewerLocations.Location(state.scrollLocation);
            // The location is a copy, so adjusting it leaves the snapshot untouched. An index at
            // or before the viewer's first sequence index, or at or past the sequence count, is
            // replaced by the first sequence index.
            if (location.sequenceIndex <= context.getFirstSequenceIndex() || location.sequenceIndex >= context.getSequenceCount()) {
                location.sequenceIndex = context.getFirstSequenceIndex();
            }
        }
        // scrollTo runs only when the view was not scrolled down. jumpTo runs unless the view was
        // at minimum zoom without being scrolled down, so that one case relies on scrollTo alone.
        if (!state.scrolledDown && location != null) {
            context.zoomController.scrollTo(location);
        }
        if (location != null && (!state.minimumZoom || state.scrolledDown)) {
            // We jump to the location of the scrollbar
            context.jumpTo(location);
        }
        // Minimum zoom is applied as level 0, the value the constructor recognizes as minimum zoom
        // when the controller is inactive.
        context.setZoomLevel(state.minimumZoom ? 0 : state.zoomLevel);
        if (!state.minimumZoom) {
            if (location == null) {
                // without a stored scroll location the selection is cleared before zooming
                context.selectionManager.setSelectionState(new SequenceViewerSelectionState(), false, false);
            }
            if (context.zoomControllerEnabled) {
                context.zoomController.zoomTo(state.zoomLevel, location);
            }
        } else {
            // At minimum zoom the controller zooms to the configured minimum and passes the
            // location only when the view was scrolled down.
            if (context.zoomControllerEnabled) {
                context.zoomController.zoomTo(context.options.minimumZoom, state.scrolledDown ? location : null);
            }
        }
        // The selection is applied last, so the stored selection replaces the empty one that may
        // have been set above.
        context.selectionManager.setSelectionState(state.selectionState, false, false);
    }

    public SequenceViewerSelectionState getSelectionState() {
        return selectionState;
    }


    @Override
    public String toString() {
        return describe();
    }

    public SequenceViewerState(Element element) throws XMLSerializationException {
        Element zoomElement = element.getChild(ZOOM_TAG);
        // The zoom element is required; without it getText is called on null and throws
        // NullPointerException.
        zoomLevel = Double.parseDouble(zoomElement.getText());
        // The flags are true whenever the attribute is present, whatever its value, which matches
        // toXML writing them only when set.
        minimumZoom = zoomElement.getAttribute(MIN_ZOOM_ATTRIBUTE) != null;
        scrolledDown = zoomElement.getAttribute(SCROLLED_DOWN_ATTRIBUTE) != null;

        selectionState = new SequenceViewerSelectionState(element.getChild("SequenceViewerSelectionState"));
        // A focused region with no selected regions is rejected: it fails an assertion when
        // assertions are enabled, and otherwise throws XMLSerializationException.
        if (selectionState.getFocusedRegion() != null && selectionState.getSelectedRegions().isEmpty()) {
            String msg = "Shouldn't get this state unless it was serialized from a buggy 5.6.1 or earlier. state: " + selectionState;
            assert false : msg;
            throw new XMLSerializationException(msg);
        }
        Element locationElement = element.getChild("SequenceViewerLocation");
        scrollLocation = locationElement != null ? new SequenceViewerLocations.Location(locationElement) : null;

        Element visibleTracksElement = element.getChild("trackStates");
        if (visibleTracksElement != null) {
            trackStates = new LinkedHashMap<Integer, Map<String, TrackProperties>>();
            List<Element> sequenceTracksElements = visibleTracksElement.getChildren("Sequence");
            for (Element seqTracksElement : sequenceTracksElements) {
                Map<String, TrackProperties> seqStates = new LinkedHashMap<String, TrackProperties>();
                // Each child of a Sequence element becomes a TrackProperties keyed by its trackId,
                // so a repeated id keeps the last one read.
                for (Element trackProperties : ((List<Element>) seqTracksElement.getChildren())) {
                    TrackProperties trackState = new TrackProperties(trackProperties);
                    seqStates.put(trackState.getTrackId(), trackState);
                }
                // A missing or non-numeric sequenceNumber attribute makes Integer.parseInt throw
                // NumberFormatException.
                trackStates.put(Integer.parseInt(seqTracksElement.getAttributeValue("sequenceNumber")), seqStates);
            }

        }
        String referenceFloatingTrackCountString = element.getAttributeValue("numberOfReferenceSequenceFloatingTracksBelow");
        // It falls back to 1 whenever the attribute is absent, and toXML leaves it out when there
        // are no track states to write.
        referenceFloatingTrackCount = referenceFloatingTrackCountString != null ? Integer.parseInt(referenceFloatingTrackCountString) : 1;
        List<Element> colorerElements = element.getChildren("colorer");
        for (Element colorerElement : colorerElements) {
            if (colorers == null) {
                colorers = new ArrayList<AnnotationColorer>();
            }
            // A colorer that fails to deserialize is printed and skipped, asserting when
            // assertions are enabled, so the remaining colorers still load.
            try {
                colorers.add(XMLSerializer.<AnnotationColorer>classFromXML(colorerElement, AnnotationColorer.class));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                assert false : e.getMessage();
            }
        }
        trackQualifiersSeen = new LinkedHashSet<String>();
        Element qualifiersSeenElement;
        if ((qualifiersSeenElement = element.getChild("trackQualifiersSeen")) != null) {
            //noinspection unchecked
            List<String> qualifierNames = XMLSerializer.stringListFromXml(qualifiersSeenElement);
            trackQualifiersSeen.addAll(qualifierNames);
        }
        // Annotations outside tracks count as visible unless the attribute is exactly "true".
        nonTrackAnnotationsVisible = !"true".equals(element.getAttributeValue("hideNonTrackAnnotations"));


    }

    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        Element elementZoomLevel = new Element(ZOOM_TAG);
        if (minimumZoom) {
            elementZoomLevel.setAttribute(MIN_ZOOM_ATTRIBUTE, "true");
        }
        if (scrolledDown) {
            elementZoomLevel.setAttribute(SCROLLED_DOWN_ATTRIBUTE, "true");
        }
        // Stored as Double's decimal string and read back with Double.parseDouble.
        elementZoomLevel.setText("" + zoomLevel);
        element.addContent(elementZoomLevel);
        element.addContent(selectionState.toXML());
        if (scrollLocation != null) {
            element.addContent(scrollLocation.toXML());
        }

        // hideNonTrackAnnotations and the reference track count are written only together with
        // non-empty track states. Without tracks they therefore read back as visible and 1.
        if (trackStates != null && !trackStates.isEmpty()) {
            Element visibleTracksElementForAllSequences = new Element("trackStates");
            for (Map.Entry<Integer, Map<String, TrackProperties>> seqStates : trackStates.entrySet()) {
                Element visibleTracksElementForSequence = new Element("Sequence");
                visibleTracksElementForSequence.setAttribute("sequenceNumber", "" + seqStates.getKey());

                for (TrackProperties trackProperties : seqStates.getValue().values()) {
                    visibleTracksElementForSequence.addContent(trackProperties.toXML());
                }
                visibleTracksElementForAllSequences.addContent(visibleTracksElementForSequence);
            }
            element.addContent(visibleTracksElementForAllSequences);
            if (!nonTrackAnnotationsVisible) {
                element.setAttribute("hideNonTrackAnnotations", "true");
            }
            element.setAttribute("numberOfReferenceSequenceFloatingTracksBelow", "" + referenceFloatingTrackCount);
        }
        if (colorers != null) {
            for (AnnotationColorer colorer : colorers) {
                element.addContent(XMLSerializer.classToXML("colorer", colorer));
            }
        }
        if (!trackQualifiersSeen.isEmpty()) {
            List<String> colorQualifiers = new ArrayList<String>(trackQualifiersSeen);
            element.addContent(XMLSerializer.stringListToXml("trackQualifiersSeen", colorQualifiers));
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }

    public void trimLargeSelection() {
        // More than 1000 selected regions empties both the selected and the secondary regions of
        // this state's selection object; 1000 or fewer are left as they are.
        if (selectionState.getSelectedRegions().size() > 1000) {
            @SuppressWarnings({"unchecked"}) final List<SelectedRegion> emptyList = Collections.emptyList();
            selectionState.setSelectedRegions(emptyList);
            selectionState.setSecondaryRegions(emptyList);
        }
    }

    /**
     * The saved placement of one annotation track: its id, whether it sits above the sequence,
     * whether it is visible, and which annotation types are hidden in it. In XML, above and
     * visible are attributes written only when true and read back as true only when equal to
     * "true".
     */
    public static class TrackProperties {
        private String trackId;
        private boolean above;
        private boolean visible;
        private List<String> invisibleTypes;

        public TrackProperties(Element element) {
            trackId = element.getChildText("trackId");
            above = "true".equals(element.getAttributeValue("above"));
            visible = "true".equals(element.getAttributeValue("visible"));
            // The XML path always yields a list, possibly an empty one. The other constructor may
            // hold null, which toXML handles by writing no entries.
            invisibleTypes = new ArrayList<String>();
            for (Element annotationNotVisible : (List<Element>) element.getChildren("annotationNotVisible")) {
                invisibleTypes.add(annotationNotVisible.getText());
            }
        }

        public TrackProperties(String trackId, boolean above, boolean visible, List<String> invisibleTypes) {
            this.trackId = trackId;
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

        public Element toXML() {
            Element result = new Element("TrackProperties");
            result.addContent(new Element("trackId").setText(trackId));
            if (above) {
                result.setAttribute("above", "true");
            }
            if (visible) {
                result.setAttribute("visible", "true");
            }
            if (invisibleTypes != null) {
                for (String invisibleType : invisibleTypes) {
                    result.addContent(new Element("annotationNotVisible").setText(invisibleType));
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return trackId + " above=" + above + " visible=" + visible + " invisibleTypes=" + invisibleTypes;
        }
    }

    public boolean isNonTrackAnnotationsVisible() {
        return nonTrackAnnotationsVisible;
    }

    public int getReferenceFloatingTrackCount() {
        return referenceFloatingTrackCount;
    }
}
