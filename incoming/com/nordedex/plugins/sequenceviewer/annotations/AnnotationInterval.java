package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * An annotation on a track, which can be hidden with its track.
 */
public interface AnnotationInterval {

    /** @return the display name of the annotation's track */
    String getTrackName();

    void setTrackVisible(boolean visible);
}
