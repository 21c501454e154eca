/*
 * Reorders annotation tracks by a list of track names. apply2 turns each name, in the given order,
 * into an AnnotationColorer and passes the resulting list to the annotation store's sortTracks.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SortTracksAction2 extends EditingAction {
    private String[] trackNames;

    public SortTracksAction2(String[] trackNames) {
        this.trackNames = trackNames;
    }

    public String toString() {
        return "Sorting tracks by " + StringUtilities.join(", ", Arrays.asList(trackNames));
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        List<AnnotationColorer> annotationColorers = new ArrayList<AnnotationColorer>();
        for (String trackName : trackNames) {
            annotationColorers.add(new AnnotationColorer(trackName));
        }
        context.annotations.sortTracks(annotationColorers);
        return null;
    }
}
