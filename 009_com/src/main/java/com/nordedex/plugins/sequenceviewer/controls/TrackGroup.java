/*
 * Keeps a group of annotation tracks together with a name, label and circular flag, and updates
 * aggregate data as each track is added. addTrack is the only method that changes the aggregates.
 * It appends the track, takes the first non-empty "Description" field value it sees, adds each
 * annotation type's total to the qualifier map, and folds the track's total counts into the public
 * summary. The getters return the internal list and map themselves, so callers see later
 * additions. After setQualifierMap, later addTrack calls add their counts to the replacement map.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.annotations.QualifierMap;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * contains a set of tracks and some cached data about them (as well as a name and label)
 */
class TrackGroup {
    private String name;
    private String label;
    private boolean circular;
    private List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
    private QualifierMap qualifierMap = new QualifierMap();
    /**
     * Public and mutable; each addTrack call adds that track's totals, counted with
     * inTrackAndTopLevel visibility, into this one object.
     */
    public SequenceViewerAnnotations.AnnotationCounts summary = new SequenceViewerAnnotations.AnnotationCounts();
    private String description = null;

    TrackGroup(String name, String label, boolean circular) {
        this.name = name;
        this.label = label;
        this.circular = circular;
    }

    /**
     * Tracks are kept in insertion order, and the same track added twice is counted twice in both
     * aggregates.
     */
    public void addTrack(SequenceViewerAnnotationTrack track) {
        tracks.add(track);
        // A later track can supply the description only while it is still null or empty, so a
        // track returning null leaves the field open for the next one.
        if(description==null || description.length()==0) {
            description = track.getFieldValue("Description");
        }
        for (String key : track.getAnnotationTypes()) {
            // Per-type counts use the visibility setting none, while the summary below uses
            // inTrackAndTopLevel, so the qualifier map and the summary can differ for the same
            // track.
            SequenceViewerAnnotations.AnnotationCounts summary = track.getTypeCounts(key, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none);
            qualifierMap.addCount(key, summary.total);
        }
        summary.add(track.getTotalCounts(SequenceViewerAnnotationTrack.TypeVisibilityToRespect.inTrackAndTopLevel));
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean isCircular() {
        return circular;
    }

    public Set<String> getQualifierKeys() {
        return qualifierMap.getKeys();
    }

    public QualifierMap getQualifierMap() {
        return qualifierMap;
    }

    public void setQualifierMap(QualifierMap qualifierMap) {
        this.qualifierMap = qualifierMap;
    }

    public List<SequenceViewerAnnotationTrack> getTracks() {
        return tracks;
    }
}
