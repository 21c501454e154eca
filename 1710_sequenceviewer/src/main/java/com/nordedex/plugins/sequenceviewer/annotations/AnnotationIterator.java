/*
 * Walks a list of annotation wrappers, then the annotations of each visible track in a track set.
 * It yields only those that are not removed, are shown, and are matched unless unmatched ones are
 * included. It stays one annotation ahead: advance() finds the next qualifying entry and stores it
 * in nextAnnotation, so hasNext() is a null check and takeNext() returns the stored entry before
 * looking ahead again.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Flattens annotations over multiple tracks into a single stream.  This iterates over the given annotations,
 * and then over the annotations of each visible track in the track set.
 */

public class AnnotationIterator implements Iterator
{
    private List<SequenceViewerAnnotationTrack> tracks;
    private boolean includeUnmatched;
    private List<SequenceAnnotationWrapper> annotations;
    private int annotationIndex = 0;
    /**
     * -1 means the initial list is being read; each time the current list runs out, this moves on
     * to the next track.
     */
    private int trackIndex = -1;
    private SequenceAnnotationWrapper nextAnnotation;

    public AnnotationIterator(List<SequenceAnnotationWrapper> annotations, AnnotationTrackSet trackSet, boolean includeUnmatched)
    {
        this.annotations = annotations;
        this.tracks = trackSet != null ? trackSet.getAllTracks() : Collections.<SequenceViewerAnnotationTrack>emptyList();
        this.includeUnmatched = includeUnmatched;
        // Look ahead once here so that hasNext() is correct before the first call.
        advance();
    }

    private void advance()
    {
        do
        {
            nextAnnotation = null;
            // A loop rather than an if, so empty lists and hidden tracks (read as empty) are
            // skipped in one pass; running out of tracks returns with nextAnnotation still null,
            // which ends iteration.
            while(annotationIndex >= annotations.size())
            {
                annotationIndex = 0;
                trackIndex++;
                if(trackIndex >= tracks.size()) { return; }
                SequenceViewerAnnotationTrack track = tracks.get(trackIndex);
                annotations = track.isVisible() ? track.getAnnotations() : Collections.<SequenceAnnotationWrapper>emptyList();
            }
            nextAnnotation = annotations.get(annotationIndex++);
        }
        while(nextAnnotation.isRemoved() || !nextAnnotation.isShown() || (!includeUnmatched && !nextAnnotation.isMatched()));
        
    }

    @Override
    public boolean hasNext()
    {
        return nextAnnotation != null;
    }

    public SequenceAnnotationWrapper takeNext()
    {
        if(nextAnnotation == null) throw new NoSuchElementException();
        
        SequenceAnnotationWrapper result = nextAnnotation;
        advance();
        return result;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next()
    {
        return takeNext();
    }
}
