/*
 * Sets the circular flag on one sequence row, or on every row from 0 up to the sequence count when
 * index is negative. It then updates the row counter, layout, scroller, track views, selection and
 * viewport in that order.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class MakeCircularAction extends EditAction
{
    int index;
    boolean circular;

    public MakeCircularAction(int index, boolean circular)
    {
        this.index = index;
        this.circular = circular;
    }

    @Override
    public String toString()
    {
        return "MakeCircular " + index + "=" + circular;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean undo, boolean autoDone)
    {
        // Any negative index, such as -1, applies the flag to all rows.
        if(index < 0)
        {
            for(int row = 0; row < context.getSequenceLength(); row++)
            {
                context.editing.setCircular(row,circular);
            }
        }
        else
            {
                context.editing.setCircular(index, circular);
            }

        context.rowCounter.update(context.getSequenceLength());
        context.layout.refresh();
        context.scroller.reset();
        context.annotations.updateTrackViews();
        context.selection.normalize();
        context.viewport.repaint();

        return null;
    }
}
