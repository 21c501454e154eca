/*
 * Collects the annotation tracks that share one definition name, with their combined annotation
 * counts, a per-type visibility filter and the first non-empty description.
 * SequenceViewerTrackOptions builds one per name, adds each matching track, then reads typeInfo
 * and later clears it.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.TrackStatistics;
import com.nordedex.plugins.sequenceviewer.annotations.TypeFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class TrackGroup {
    
    private String key;
    private String displayName;
    
    private List<SequenceViewerAnnotationTrack> tracks=new ArrayList<SequenceViewerAnnotationTrack>();
    private TypeFilter typeFilter=new TypeFilter();
    private boolean forceShow;
    
    TrackGroup(String key, String displayName, boolean forceShow) {
        this.key=key;
        this.displayName=displayName;
        this.forceShow=forceShow;
    }

    /**
     * Adds up the counts of every added track; public so the track options can read it and set it
     * to null once the group is matched.
     */
    public TrackStatistics.AnnotationCounts typeInfo=new TrackStatistics.AnnotationCounts();

    public void addTrack(SequenceViewerAnnotationTrack t) {
        tracks.add(t);
        
        // Only the first track with a non-empty Description property supplies the description.
        if(description == null || description.length()==0){
            description = t.getProperty("Description");
        }
        Set<String> typesForTrack = t.getTypes();
        for (String type : typesForTrack) {
            TrackStatistics.AnnotationCounts classification = t.getTypeCounts(type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none);
            // Every type of every added track goes into the filter, with a visibility computed
            // while respecting no visibility settings.
            typeFilter.put(type, classification.visibility);
        }        
        typeInfo.add( t.getCounts(SequenceViewerAnnotationTrack.TypeVisibilityToRespect.inTrackAndTopLevel) );
    }
    
    private String description=null;

    public String getDescription() {

        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

    public boolean isForceShow() {
        return forceShow;
    }

    /**
     * Types come from the filter, so replacing it with setTypeFilter also changes this set.
     */
    public Set<String> getTypes() {
        return typeFilter.getTypes();
    }

    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    public void setTypeFilter(TypeFilter typeFilter) {
        this.typeFilter = typeFilter;
    }

    public List<SequenceViewerAnnotationTrack> getTracks() {
        return tracks;
    }
}
