package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;

import java.util.List;

public class MoveTracksAction extends EditingAction{
private int sequenceIndex;
private List<AnnotationLocation> fromTracks;
private List<AnnotationLocation> toTracks;
private int offset;

public MoveTracksAction(int sequenceIndex, List<AnnotationLocation> fromTracks, List<AnnotationLocation> toTracks, int offset){
this.sequenceIndex=sequenceIndex;
this.fromTracks=fromTracks;
this.toTracks=toTracks;
this.offset=offset;
}


@Override
public String toString() {
    return "Moving tracks for sequence "+sequenceIndex;
}

@Override
public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
    AnnotationTrackSet trackSet = context.annotations.getTrackSet(sequenceIndex);
    // The context is passed along with the lists, so the track set can use it while moving tracks.
    trackSet.setTracksFromIds(fromTracks, toTracks,context, offset);
    context.trackView.refresh(true);
    return null;
}

@Override
public boolean isUndoable() {
    return false;
}
}
