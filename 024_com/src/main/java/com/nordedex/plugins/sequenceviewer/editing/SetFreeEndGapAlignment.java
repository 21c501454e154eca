/*
 * Switches free end gap alignment on or off. The flag is written both to the edit actions and to
 * the state settings, the view and cache are refreshed, and alignment is reloaded now or marked
 * for a later reload.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;

public class SetFreeEndGapAlignment extends EditOperation
{
    public final boolean freeEndGaps;

    public SetFreeEndGapAlignment(boolean freeEndGaps)
    {
        this.freeEndGaps = freeEndGaps;
    }

    public String toString()
    {
        return "SetFreeEndGapAlignment:" + freeEndGaps;
    }

    public EditOperation apply(SequenceViewer context, boolean reverse, boolean hiddenOp)
    {
        EditActions ea = context.editActions;

        // Both copies of the flag are set together so the edit actions and the stored settings
        // agree.
        ea.freeEndGaps = freeEndGaps;
        context.state.settings.setFreeEndGaps(freeEndGaps);

        // regenerate display based on setting
        context.refreshView();
        context.updateSelection();
        // The cache is cleared and the panel invalidated after the view refresh and selection
        // update, so the next paint uses the new setting.
        context.cache.clear();
        context.panel.invalidate();

        // reload right away when there is content, otherwise mark the reload as pending
        if(ea.hasContent())
            ea.reload();
        else
        {
            // With no content, pendingReload records that a reload is owed, and scheduleUpdate
            // asks for a later pass that can perform it.
            ea.pendingReload = true;
            context.editActions.scheduleUpdate();
        }
        return null;
   }
}
