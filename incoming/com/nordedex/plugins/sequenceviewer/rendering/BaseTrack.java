package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * A track shown in the viewer next to a sequence, such as an annotation track.
 */
public abstract class BaseTrack {

    /** @return the height the track needs, in pixels, or 0 when hidden */
    public abstract int calculateHeight();

    /** @return the item that renders this track */
    public abstract Object getRenderItem();

    /** @return the kind of track, as a number for ordering tracks of different kinds */
    public abstract int getTrackType();
}
