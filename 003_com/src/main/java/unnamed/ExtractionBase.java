/*
 * Adds the gap tests and gap warning dialogs shared by extraction actions on top of
 * AbstractExtractAction.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.Map;

abstract class ExtractionBase extends AbstractExtractAction {
    ExtractionBase(ExtractType extractType, ExtractionSettings settings, Map<Integer, SequenceSource> sources, Component parent, ExtractionStrategy strategy) {
        super(extractType, settings, sources, parent, strategy);
    }

    /**
     * Tests the positions from min + 1 up to, but not including, maxExclusive.
     */
    protected static boolean isGapOnlyInterval(CharSequence sequence, final Interval documentInterval) {
        return isGapOnlyRange(sequence, documentInterval.getMin() + 1, documentInterval.getMaxExclusive());
    }

    /**
     * Ranges ending at or past the length are read modulo the length, so a range that wraps past
     * the end is checked; for example, length 10, start 8 and end 12 tests indices 8, 9, 0 and 1.
     * In this branch an empty range counts as gap-only. Shorter ranges go to
     * ExtractionUtils.isGapRange.
     */
    protected static boolean isGapOnlyRange(CharSequence sequence, int start, int end) {
        int length = sequence.length();
        if(end >= length) // Range runs past the end of the sequence, so wrap around
        {
            for(int i = start; i < end; i++) {
                if(sequence.charAt(i % length) != '-') return false;
            }
            return true;
        }
        return ExtractionUtils.isGapRange(start, end, sequence);
    }

    protected void showGapSequencesWarning()
    {
        String title = "Some sequences could not be extracted";
        final String message = title+" because they consisted entirely of gaps.";
        Dialogs.showMessageDialog(message, title, component, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * A count of 1 gives "Sequence could not be extracted because it…", and any other count uses
     * the plural forms.
     */
    protected void showGapSequenceWarning(int count)
    {
        String title = "Sequence"+(count == 1 ? "" : "s")+" could not be extracted";
        final String message = title+" because "+(count == 1 ? "it" : "they")+" consisted entirely of gaps.";
        Dialogs.showMessageDialog(message, title, component, Dialogs.DialogIcon.INFORMATION);
    }
}
