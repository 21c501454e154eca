package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.Collections;
import java.util.List;

import unnamed.RegionPairList;

/**
 * MoveGapsAction is the action of translating all currently selected gaps
 * by an offset of columns.
 *
 */
public class MoveGapsAction extends EditingAction  {
    
      /**
       * Column shift. A negative offset moves the gaps left, and the returned undo uses the
       * opposite sign.
       */
      final int offset;
    
      public MoveGapsAction(int offset) {
        this.offset = offset;
      }
    
      @Override
      public String toString() {
        return  "MoveGaps " + offset;
      }
    
      /**
       * Shift any selected gaps by the offset amount.
       *
       * For each selected interval a gap move from the selected columns and
       * a gap move to the shifted columns are recorded.
       *
       * Afterwards the selection is moved by the offset as well.
       *
       * @param scrollToAfterExecution see EditingAction.execute()
       * @return a MoveGaps action to undo this one
       */
      @Override
      public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
        // The assert is checked only when assertions are enabled.
        assert  view.historyManager.hasSelectedIntervals();

        Interval focus = view.historyManager.getSelectionInterval();

        List<Interval> selected = view.historyManager.copySelection().getIntervals();
        for(Interval interval : selected) {
          int start = interval.getMin();
          int end = interval.getMaxInclusive();
          // Negative interval starts are clamped to 0 before the move is recorded.
          if(start < 0) start = 0;
          view.editHistory.recordGapMove(start, end, focus.getMin(), focus.getMaxInclusive());
          // The target keeps the focus length and starts at the focus start plus offset. For
          // example, focus 10..14 with offset 3 gives a target starting at 13 with length 5.
          view.editHistory.recordGapMoveTarget(start, end, focus.getMin() + offset, focus.getLength());
        }
        RegionPairList ngsp = view.historyManager.copySelection();
        // The new selection is the old intervals combined with the shifted focus, here [13, 18).
        ngsp.replaceIntervals(RegionPairList.combine(selected, Collections.singletonList( new Interval(focus.getMin() + offset, focus.getMaxExclusive() + offset))));
        view.historyManager.setSelection(ngsp, false, false);

        return  new MoveGapsAction(-offset);
      }
    
    }
