/*
 * Sorts annotation tracks by a list of qualifier keys. Each key is wrapped in an
 * AnnotationColorer, in the given order, and the list is passed to sortTracks.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackSortAction extends EditAction {

    /**
     * Held as passed in, so later changes by the caller to the array show up in toString and
     * apply2.
     */
    private String[] sortKeys;

    public TrackSortAction(String[] keys) {
        this.sortKeys = keys;
    }

    public String toString() {
        // Keys are joined with ", ", e.g. {"gene","note"} gives "Sorting tracks by gene, note".
        return "Sorting tracks by " + StringUtilities.join(", ", Arrays.asList(sortKeys));
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        List<AnnotationColorer> keyList = new ArrayList<AnnotationColorer>();
        for(String keyQualifier : sortKeys) {
            keyList.add(new AnnotationColorer(keyQualifier));
        }
        context.annotations.sortTracks(keyList);

        return null;
    }

}
