/*
 * Builds a group from a record list, adding each record in order; the first base argument is true
 * only for a non-empty list.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.List;

public class AnnotationList extends AnnotationGroupBase {
    AnnotationList(List<AnnotationRecord2> records, int frameNo, boolean aboveSequence) {
        super(!records.isEmpty(), frameNo, aboveSequence);
        for (AnnotationRecord2 record : records) {
            add(record);
        }
    }
}
