package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;

import java.util.Collection;
import java.util.List;

/**
 * The annotation tracks of one sequence, split into those shown above and below it.
 */
public class TrackSet extends AnnotationTrackList {

    public TrackSet(int sequenceIndex) {
        super(sequenceIndex);
    }

    public void setSequenceIndex(int sequenceIndex) {
        setIndex(sequenceIndex);
    }

    /** @return all tracks of the sequence */
    public List<SequenceViewerAnnotationTrack> getTracks() {
        return getAllTracks();
    }

    /** @return the layouts of the enabled tracks above (true) or below (false) the sequence */
    public Collection<? extends SequenceAnnotationLayout> getLayouts(boolean above) {
        return getTrackModels(above);
    }

    /** @return the tracks above (true) or below (false) the sequence, to render */
    public Collection<AnnotationRenderable> getRenderables(boolean above) {
        return getTrackRenderers(above);
    }
}
