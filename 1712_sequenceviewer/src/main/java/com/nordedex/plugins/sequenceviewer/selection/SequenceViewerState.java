/*
 * Captures a viewer's zoom, scroll position, selection and annotation track layout from a
 * SequenceViewerManager, and can push that state back into a manager or convert it to and from
 * XML. capture builds the snapshot and then empties oversized selections; restore applies scroll
 * anchor, zoom and then the selection in a fixed order. Track layout is kept as a map from
 * sequence number to track name to TrackProperties, alongside colorers, the track qualifier names
 * seen and two annotation display settings. Equality and hashing look only at zoom, scroll
 * location and selection, so states that differ in track layout compare equal.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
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
 * Represents the state of the viewer. That is a selection and a zoom level and a scroll position.
 * Note that there is a limit to the number of selected regions - because they will be serialised. So if the
 * selection is greater than the limit then the selection will be empty when restored
 *
 */
public final class SequenceViewerState implements XMLSerializable{

    private final double zoom;
    private final boolean isMinimumZoom;
    private final boolean isScrolledDown;
    private final SequenceViewerSelectionState selectionState;
    /**
     * Null until addTrackState or the XML constructor fills it; getTrackStates hides the null
     * behind an empty map. Insertion order is kept and is the order toXML writes.
     */
    private Map<Integer,Map<String,TrackProperties>> trackStates;
    /**
     * Stays null when the captured manager had no colorers, in which case no colorer elements are
     * written.
     */
    private List<AnnotationColorer> colorers;
    private Set<String> trackQualifiersSeen = new LinkedHashSet<String>();
    private boolean showNonTrackAnnotations = true;
    /**
     * Floating track count below the reference sequence's track list; 0 in a snapshot that found
     * no reference list, but 1 when read from XML lacking the attribute.
     */
    private int referenceFloatingTracksBelow = 0;
    private final SequenceViewerLocations.Location scrollLocation;

    private static final String ZOOM_ELEMENT = "zoom";
    private static final String MINIMUM_ZOOM_ATTRIBUTE = "isMinimumZoom";
    private static final String SCROLLED_DOWN_ATTRIBUTE = "isScrolledDown";
    public static final String XML_ELEMENT_NAME = "SequenceViewerState";

    public String describe(){
        // Rounds to the nearest percent: zoom 0.756 gives 75.6 + 0.5 = 76.1, truncated to 76.
        int zoomPercent = (int)(zoom*100+.5);
        StringBuilder sb = new StringBuilder();
        sb.append(zoomPercent).append("%");
        sb.append(" selected: ").append(selectionState);
        sb.append(" scroll position: ").append(scrollLocation);
        sb.append(" isMinZoom=").append(isMinimumZoom);
        sb.append(" isScrolledDown=").append(isScrolledDown);
        if(trackStates!=null) {
            for(Map.Entry<Integer,Map<String,TrackProperties>> entry : trackStates.entrySet()) {
                sb.append(entry.getKey()).append(" tracks=").append(entry.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceViewerState that = (SequenceViewerState) o;

        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike ==.
        if (Double.compare(that.zoom, zoom) != 0) return false;
        if (scrollLocation != null ? !scrollLocation.equals(that.scrollLocation) : that.scrollLocation != null)
            return false;
        if (selectionState != null ? !selectionState.equals(that.selectionState) : that.selectionState != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // -0.0 != +0.0 is false in Java, so both zeros hash from 0L; states equal under
        // Double.compare still get equal hashes.
        long temp = zoom != +0.0d ? Double.doubleToLongBits(zoom) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (selectionState != null ? selectionState.hashCode() : 0);
        result = 31 * result + (scrollLocation != null ? scrollLocation.hashCode() : 0);
        return result;
    }

    public Map<Integer,Map<String, TrackProperties>> getTrackStates() {
        // The stored map itself is returned when present, so changes made by the caller reach this
        // state.
        return trackStates==null ? Collections.<Integer, Map<String,TrackProperties>>emptyMap() : trackStates;
    }

    public List<AnnotationColorer> getColorers() {
        if(colorers != null) {
            return colorers;
        }
        else{
            return Collections.emptyList();
        }
    }

    /**
     * Read-only view; the underlying set keeps first-seen order.
     */
    public Set<String> getTrackQualifiersSeen() {
        return Collections.unmodifiableSet(trackQualifiersSeen);
    }

    /**
     * Per-track layout settings: the track id, whether the track sits above the sequence, whether
     * it is visible, and the annotation types hidden within it.
     */
    public static class TrackProperties {

        private static final String ABOVE_ATTIBUTE = "above";
        private static final String VISIBLE_ATTIBUTE = "visible";

        private static final String TRACK_PROPERTIES_ELEMENT = "TrackProperties";
        private static final String NOT_VISIBLE_ELEMENT = "annotationNotVisible";
        private static final String TRACK_NAME_ELEMENT = "trackId";

        private String trackId;
        private boolean above;
        private boolean visible;
        private List<String> invisibleTypes;

        /**
         * Flags are true only when their attribute is exactly "true"; absent attributes mean
         * false, matching toXML, which writes them only when set. A missing trackId child leaves
         * trackId null.
         */
        public TrackProperties(Element xml) {
            trackId = xml.getChildText(TRACK_NAME_ELEMENT);
            above = "true".equals(xml.getAttributeValue(ABOVE_ATTIBUTE));
            visible = "true".equals(xml.getAttributeValue(VISIBLE_ATTIBUTE));
            invisibleTypes = new ArrayList<String>();
            for(Element invisibleAnnotationElement : (List<Element>)xml.getChildren(NOT_VISIBLE_ELEMENT)) {
                invisibleTypes.add(invisibleAnnotationElement.getText());
            }
        }

        public TrackProperties(String trackName, boolean above, boolean visibleRows, List<String> invisibleTypes) {
            this.trackId = trackName;
            this.above = above;
            this.visible = visibleRows;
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
            Element resultElement = new Element(TRACK_PROPERTIES_ELEMENT);
            resultElement.addContent(new Element(TRACK_NAME_ELEMENT).setText(trackId));
            if(above) {
                resultElement.setAttribute(ABOVE_ATTIBUTE, "true");
            }
            if(visible) {
                resultElement.setAttribute(VISIBLE_ATTIBUTE, "true");
            }
            // A null invisibleTypes writes no children and is read back as an empty list.
            if(invisibleTypes != null) {
                for(String type : invisibleTypes) {
                    resultElement.addContent(new Element(NOT_VISIBLE_ELEMENT).setText(type));
                }
            }
            return resultElement;
        }

        @Override
        public String toString() {
            return trackId + " above=" + above + " visible=" + visible + " invisibleTypes=" + invisibleTypes;
        }
    }

    /**
     * This is a snapshot of the state of the viewer
     */
    public SequenceViewerState(final SequenceViewerManager svm){
        // isMinimumZoom below compares this value with layout.minimumZoom by exact double
        // equality, so a zoom only approximately at the minimum is recorded as not minimum.
        this.zoom = svm.zoom.currentZoom;
        this.selectionState = svm.selectionManager.getSelectionSnapshot();
        SequenceViewerLocations.Location location = svm.getVisibleLocation();
        if(location != null) {
            this.scrollLocation = new SequenceViewerLocations.Location(location);
        }
        else{
            this.scrollLocation = null;
        }
        // Colorers are copied into a new list only when there are any, leaving colorers null
        // otherwise.
        if(svm.annotations.getColorers().size() > 0){
            this.colorers = new ArrayList<AnnotationColorer>(svm.annotations.getColorers());
        }
        trackQualifiersSeen = new LinkedHashSet<String>();
        // Collects the qualifier names of every track, without duplicates, in first-seen order.
        for(SequenceViewerAnnotationTrack track : svm.annotations.getTracks()) {
            List<SequenceAnnotationQualifier> trackQualifiers = (List<SequenceAnnotationQualifier>)track.getTrack().getQualifiers();
            for(SequenceAnnotationQualifier qualifier : trackQualifiers) {
                trackQualifiersSeen.add(qualifier.getName());
            }
        }
        this.isMinimumZoom = svm.layout.minimumZoom == this.zoom;
        // Scrolled down means a vertical scrollbar exists and the visible area's top is past 0.
        this.isScrolledDown = svm.canvas.hasVerticalScrollbars() && svm.canvas.getVisibleRect().getY() > 0.0;
        this.showNonTrackAnnotations = svm.annotations.isShowingNonTrackAnnotations();

        // Each track list contributes its above tracks and then its below tracks; a track name
        // seen twice for one sequence keeps the later properties. If more than one list belongs to
        // a reference sequence, the last one's floating count wins.
        for(AnnotationTrackList trackList : svm.annotations.getTrackLists()) {
            for(SequenceViewerAnnotationTrack track : trackList.getTracksAbove()) {
                addTrackState(track, true, track.isVisible());
            }
            for(SequenceViewerAnnotationTrack track : trackList.getTracksBelow()) {
                addTrackState(track, false, track.isVisible());
            }
            if(svm.referenceSequence.isReferenceSequence(trackList.getSequenceIndex())){
                referenceFloatingTracksBelow = trackList.getFloatingTracksBelow();
            }            
        }
    }

    /**
     * Creates the outer map and the per-sequence map on demand; entries are keyed by sequence
     * number then track name, so recording the same track again replaces its earlier properties.
     * The track's invisible types list is stored as given.
     */
    public void addTrackState(SequenceViewerAnnotationTrack track, boolean above, boolean visible) {
        if(trackStates == null) {
            trackStates = new LinkedHashMap<Integer, Map<String,TrackProperties>>();
        }
        Map<String,TrackProperties> trackStateForDoc = trackStates.get(track.getSequenceNumber());
        if(trackStateForDoc == null) {
            trackStateForDoc = new LinkedHashMap<String,TrackProperties>();
            trackStates.put(track.getSequenceNumber(), trackStateForDoc);
        }
        trackStateForDoc.put(track.getTrack().getName(), new TrackProperties(track.getTrack().getName(),above,visible, track.getInvisibleTypes()));
    }

    /**
     * Scroll location and selection state get fresh copies, while trackStates and colorers are the
     * same objects as in state, so once the map exists addTrackState on either state changes both.
     */
    public SequenceViewerState(final SequenceViewerState state){
        this.zoom=state.zoom;
        this.scrollLocation=state.scrollLocation!=null ? new SequenceViewerLocations.Location(state.scrollLocation) : null;
        this.selectionState=new SequenceViewerSelectionState(state.selectionState);
        this.isMinimumZoom=state.isMinimumZoom;
        this.isScrolledDown=state.isScrolledDown;
        this.trackStates = state.trackStates;
        this.colorers = state.colorers;
        this.trackQualifiersSeen = new LinkedHashSet<String>(state.trackQualifiersSeen);
        this.showNonTrackAnnotations = state.showNonTrackAnnotations;
        this.referenceFloatingTracksBelow = state.referenceFloatingTracksBelow;
    }
    
    public static SequenceViewerState capture(final SequenceViewerManager svm){
        final SequenceViewerState result = new SequenceViewerState(svm);
        // A snapshot with more than 1000 regions loses its regions and annotations here, before
        // the caller receives it.
        result.trimSelection();
        return result;
    }
    /**
     * Applies the scroll anchor, visible location and zoom level, then zoomTo when the manager is
     * initialized, and the saved selection last.
     */
    public static void restore(final SequenceViewerManager svm,final SequenceViewerState state, final boolean fromHistory){
        SequenceViewerLocations.Location scrollLocation = null;
        if(state.scrollLocation != null) {
            scrollLocation = new SequenceViewerLocations.Location(state.scrollLocation);
            // The sequence number is reset to the manager's minimum when it is at or below that
            // minimum or at or beyond the sequence count; with a count of 5, a saved row 7 becomes
            // the minimum.
            if(scrollLocation.sequenceNumber <= svm.getMinimumSequenceNumber() || scrollLocation.sequenceNumber >= svm.getSequenceCount()) scrollLocation.sequenceNumber=svm.getMinimumSequenceNumber();
            
        }
        // The zoom anchor is set only when the saved view was not scrolled down.
        if(!state.isScrolledDown && scrollLocation != null) {
            svm.zoom.setAnchor(scrollLocation);
        }
        // The visible location is set unless the state was at minimum zoom with no vertical
        // scroll.
        if(scrollLocation != null && (!state.isMinimumZoom || state.isScrolledDown)) {
            svm.setVisibleLocation(scrollLocation);
        }
        // Minimum zoom is requested as level 0 rather than the saved number.
        svm.setZoomLevel(state.isMinimumZoom ? 0 : state.zoom);
        if(!state.isMinimumZoom){
            // Without a saved scroll location the selection is cleared before zooming; the saved
            // selection is still applied at the end.
            if(scrollLocation == null){
                svm.selectionManager.applySelection(new SequenceViewerSelectionState(), false, false);
            }
            if(svm.initialized){
                svm.zoom.zoomTo(state.zoom,scrollLocation);
            }
        }else if(svm.initialized){
            // At minimum zoom the saved location is passed only when the view was scrolled down;
            // otherwise zoomTo gets null.
            svm.zoom.zoomTo(svm.layout.minimumZoom, state.isScrolledDown ? scrollLocation : null);
        }
        svm.selectionManager.applySelection(state.selectionState,false,false);

        
    }

    public SequenceViewerSelectionState getSelectionState() {
        return selectionState;
    }
    
    public String toString(){
        return describe();
    }

    /**
     * Parses the layout toXML writes. The zoom element is read unconditionally, and its two flags
     * count as set when their attribute exists at all, whatever its value.
     */
    public SequenceViewerState(Element xml) throws XMLSerializationException{
        Element zoomElement = xml.getChild(ZOOM_ELEMENT);
        zoom = Double.parseDouble(zoomElement.getText());
        isMinimumZoom = zoomElement.getAttribute(MINIMUM_ZOOM_ATTRIBUTE) != null;
        isScrolledDown = zoomElement.getAttribute(SCROLLED_DOWN_ATTRIBUTE) != null;
        Element selectionElement = xml.getChild("SequenceViewerSelectionState");
        selectionState = new SequenceViewerSelectionState(selectionElement);
        // A saved selected annotation with no selected regions is rejected: with assertions
        // enabled the assert fails, otherwise an XMLSerializationException is thrown.
        if(selectionState.getSelectedAnnotation() != null && selectionState.copyRegions().isEmpty()){
            //state was serialized from a buggy version
            String message = "Shouldn't get this state unless it was serialized from a buggy 5.6.1 or earlier. state: " + selectionState;
            assert false : message;
            throw new XMLSerializationException(message);
        }
        Element scrollPositionElement = xml.getChild("SequenceViewerLocation");
        scrollLocation=scrollPositionElement!=null ? new SequenceViewerLocations.Location(scrollPositionElement) : null;
        Element trackStatesElement = xml.getChild("trackStates");
        if(trackStatesElement != null) {
            trackStates = new LinkedHashMap<Integer, Map<String,TrackProperties>>();
            // Each Sequence element fills the map for its sequenceNumber attribute; every child
            // element is read as TrackProperties keyed by its trackId.
            for(Element sequenceElement : (List<Element>)trackStatesElement.getChildren("Sequence")) {
                Map<String,TrackProperties> trackStateForDoc = new LinkedHashMap<String,TrackProperties>();
                for(Element e : (List<Element>)sequenceElement.getChildren()) {
                    TrackProperties props = new TrackProperties(e);
                    trackStateForDoc.put(props.getTrackId(), props);
                }
                trackStates.put(Integer.parseInt(sequenceElement.getAttributeValue("sequenceNumber")), trackStateForDoc);
            }
        }
        String referencedFloatingTracksBelowText = xml.getAttributeValue("numberOfReferenceSequenceFloatingTracksBelow");
        // Defaults to 1 when the attribute is absent, which toXML produces whenever there are no
        // track states.
        referenceFloatingTracksBelow = referencedFloatingTracksBelowText!=null ? Integer.parseInt(referencedFloatingTracksBelowText) : 1;
        // A colorer that fails to load is printed and skipped (failing the assert when assertions
        // are enabled), so the rest of the state still loads.
        for(Element colorerElement : (List<Element>)xml.getChildren("colorer")){
            if(this.colorers == null) this.colorers = new ArrayList<AnnotationColorer>();
            try {
                this.colorers.add(XMLSerializer.classFromXML(colorerElement,AnnotationColorer.class));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                assert  false : e.getMessage();
            }
        }

        trackQualifiersSeen = new LinkedHashSet<String>();
        Element trackQualiferSeenElement = xml.getChild("trackQualifiersSeen");
        if(trackQualiferSeenElement != null) {
            trackQualifiersSeen.addAll(XMLSerializer.stringListFromXml(trackQualiferSeenElement));
        }
        // Non-track annotations are shown unless the attribute is exactly "true".
        showNonTrackAnnotations = !"true".equals(xml.getAttributeValue("hideNonTrackAnnotations"));
        
    }

    public Element toXML(){
        Element result = new Element(XML_ELEMENT_NAME);
        Element zoomElement = new Element(ZOOM_ELEMENT);
        if(isMinimumZoom){
            zoomElement.setAttribute(MINIMUM_ZOOM_ATTRIBUTE,"true");
        }
        if(isScrolledDown){
            zoomElement.setAttribute(SCROLLED_DOWN_ATTRIBUTE,"true");
        }
        // Written with Double.toString and read back with Double.parseDouble, which reproduces the
        // exact double.
        zoomElement.setText(""+zoom);
        result.addContent(zoomElement);
        result.addContent(selectionState.toXML());
        if(scrollLocation != null) {
            result.addContent(scrollLocation.toXML());
        }
        // The hideNonTrackAnnotations and floating-track attributes are written only inside this
        // branch, so a state without track states reads back with non-track annotations shown and
        // a floating count of 1.
        if(trackStates != null && !trackStates.isEmpty()) {
            Element trackStatesElement = new Element("trackStates");
            for(Map.Entry<Integer,Map<String,TrackProperties>> sequenceEntry : trackStates.entrySet()) {
                Element sequenceElement = new Element("Sequence");
                sequenceElement.setAttribute("sequenceNumber", "" + sequenceEntry.getKey());
                for(TrackProperties trackProperties : sequenceEntry.getValue().values()) {
                    sequenceElement.addContent(trackProperties.toXML());
                }
                trackStatesElement.addContent(sequenceElement);
            }
            result.addContent(trackStatesElement);
            if(!showNonTrackAnnotations) {
                result.setAttribute("hideNonTrackAnnotations", "true");    
            }
            result.setAttribute("numberOfReferenceSequenceFloatingTracksBelow", ""+referenceFloatingTracksBelow);

        }
        if(colorers != null){
            for(AnnotationColorer colorer : colorers){
                Element e = XMLSerializer.classToXML("colorer", colorer);
                result.addContent(e);
            }
        }
        if(!trackQualifiersSeen.isEmpty()) {
            result.addContent(XMLSerializer.stringListToXml("trackQualifiersSeen", new ArrayList<String>(trackQualifiersSeen)));
        }
        return result;
    }

    public void fromXML(final Element element) throws XMLSerializationException{
        throw new UnsupportedOperationException("use constructor");
    }


    /**
     * Mutates the selection state in place, so anyone holding it through getSelectionState sees it
     * emptied.
     */
    public void trimSelection() {
        //too Large a selection is not really useful ;-)
        if(selectionState.copyRegions().size() > 1000){
            selectionState.setAnnotations(Collections.emptyList());
            selectionState.replaceRegions(Collections.<SelectedRegion>emptyList());
        }
    }

    public boolean getShowNonTrackAnnotations() {
        return showNonTrackAnnotations;
    }

    public int getReferenceFloatingTracksBelow() {
        return referenceFloatingTracksBelow;
    }
}
