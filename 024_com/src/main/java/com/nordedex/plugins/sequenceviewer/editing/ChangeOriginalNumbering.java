/*
 * Gives the sequence at position a custom numbering that starts at startNumber and may run
 * backwards. It does this by replacing the "extracted region" annotations with one annotation that
 * records the interval. The "translated region" track is cleared as well, then the sequence,
 * tracks and annotation index are refreshed in that order.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

public class ChangeOriginalNumbering extends EditOperation
{
    final int position;
    final int startNumber;
    final boolean reverse;

    public ChangeOriginalNumbering(int position, int startNumber, boolean reverse)
    {
        this.position = position;
        this.startNumber = startNumber;
        this.reverse = reverse;
    }

    public String toString()
    {
        return "ChangeOriginalNumbering:" + position + "," + startNumber + "," + reverse;
    }

    public EditOperation apply(SequenceViewer context, boolean reverse, boolean hiddenOp)
    {
        // Existing "extracted region" and "translated region" annotations are cleared first, so
        // when startNumber is 1 the sequence is left with no numbering annotation at all.
        context.annotationGroup.setTrackAnnotations("extracted region", null, -2, false);
        context.annotationGroup.setTrackAnnotations("translated region", null, -2, false);

        int span = context.sequenceInfo.getSpan(position);
        if(startNumber != 1 && span > 0)
        {
            // The reverse flag set in the constructor is read through this.reverse, not the apply
            // parameter of the same name. For startNumber 101 and span 50, end is 150 forwards and
            // 52 when reversed.
            int end = this.reverse ? startNumber + 1 - span : startNumber - 1 + span;
            SequenceAnnotationInterval sai = new SequenceAnnotationInterval(startNumber, end);
            SequenceAnnotation sa = new SequenceAnnotation("Modified Numbering " + sai.toString(), "extracted region");
            // The annotation covers the whole sequence from 1 to span, while the qualifier stores
            // the renumbered interval as text.
            sa.addInterval(1, span);
            sa.addQualifier("Extracted interval", sai.toString());
            context.annotationGroup.addAnnotation(position, sa, false);
        }

        // The index is rebuilt last so it reflects both the cleared tracks and the newly added
        // annotation.
        context.editActions.refreshSequence(position);
        context.annotationGroup.updateTracks();
        context.state.annotationIndex.rebuild();

        return null;
    }
}
