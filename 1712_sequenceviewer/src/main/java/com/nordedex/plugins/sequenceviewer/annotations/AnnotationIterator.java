/*
 * Walks the initial list first, then each track in order, using an empty list in place of any
 * track that is not visible. advance always looks one wrapper ahead, so hasNext only checks the
 * prepared nextAnnotation, and nextWrapper hands it out before preparing the next one.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over the non-deleted, displayable annotation wrappers of an initial list followed by those of each visible
 * track. Annotations that are not movable are skipped unless hidden ones are included.
 */
public class AnnotationIterator implements Iterator {
    private List<SequenceViewerAnnotationTrack> tracks;
    private boolean includeHidden;

    private List<SequenceAnnotationWrapper> annotations;
    /**
     * trackIndex -1 means the initial list is being read. The first switch of lists moves it to 0.
     */
    private int annotationIndex = 0, trackIndex = -1;

    private SequenceAnnotationWrapper nextAnnotation;

    public AnnotationIterator(List<SequenceAnnotationWrapper> initial, AnnotationTrackList trackList, boolean includeHidden) {
        annotations = initial;
        // With a null track list, only the initial list is iterated.
        tracks = trackList != null ? trackList.getTracks() : Collections.<SequenceViewerAnnotationTrack>emptyList();
        this.includeHidden = includeHidden;
        // Prepares the first element so that hasNext is correct before any call to next.
        advance();
    }

    /**
     * The inner loop passes over exhausted or empty lists until one has an element left.
     * nextAnnotation stays null once the last track is done, which ends the iteration.
     */
    private void advance() {
        while (true) {
            nextAnnotation = null;
            while (annotationIndex >= annotations.size()) {
                annotationIndex = 0;
                trackIndex++;
                if (trackIndex >= tracks.size()) {
                    return;
                }
                SequenceViewerAnnotationTrack track = tracks.get(trackIndex);
                annotations = track.isVisible() ? track.getWrappers() : Collections.<SequenceAnnotationWrapper>emptyList();
            }
            nextAnnotation = annotations.get(annotationIndex++);
            // Deleted or non-displayable wrappers are skipped even when hidden ones are included.
            if (nextAnnotation.isDeleted() || !nextAnnotation.isDisplayable()) {
                continue;
            }

            if (includeHidden || nextAnnotation.isMovable()) {
                break;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return nextAnnotation != null;
    }

    public SequenceAnnotationWrapper nextWrapper() {
        if (nextAnnotation == null)
            throw new NoSuchElementException();
        SequenceAnnotationWrapper result = nextAnnotation;
        advance();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextWrapper();
    }
}
