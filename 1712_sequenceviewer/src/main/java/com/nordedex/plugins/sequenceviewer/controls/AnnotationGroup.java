/*
 * Groups annotation tracks under one name, type and visibility flag and keeps running totals over
 * them. Each addTrack call appends the track, adds each qualifier's total count to the group's
 * QualifierMap and adds the track's annotation counts into stats. It also fills the description if
 * none is set yet. The totals only grow as tracks are added, since nothing here removes a track or
 * subtracts its counts.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.annotations.QualifierMap;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class AnnotationGroup {
    private String name;
    private String type;
    private boolean visible;
    private List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
    private QualifierMap qualifiers = new QualifierMap();
    public SequenceViewerAnnotations.AnnotationCounts stats = new SequenceViewerAnnotations.AnnotationCounts();
    private String description = null;

    AnnotationGroup(String name, String type, boolean visible) {
        this.name = name;
        this.type = type;
        this.visible = visible;
    }

    public void addTrack(SequenceViewerAnnotationTrack track) {
        tracks.add(track);
        // The first track with a non-empty Description property wins; later tracks only fill it in
        // while it is still null or empty.
        if(description == null || description.length() == 0) {
            description = track.getTrackProperty("Description");
        }
        for(String qualifier : track.getQualifierNames()) {
            // Qualifier counts ignore type visibility, while the stats update below respects it,
            // so the two totals can differ for the same tracks.
            SequenceViewerAnnotations.AnnotationCounts counts = track.getQualifierCounts(qualifier, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none);
            qualifiers.addCount(qualifier, counts.totalCount);
        }
        stats.addCounts(track.getAnnotationCounts(SequenceViewerAnnotationTrack.TypeVisibilityToRespect.inTrackAndTopLevel));
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public Set<String> getQualifierNames() {
        return qualifiers.getNames();
    }

    public QualifierMap getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(QualifierMap qualifiers) {
        this.qualifiers = qualifiers;
    }

    public List<SequenceViewerAnnotationTrack> getTracks() {
        return tracks;
    }
}
