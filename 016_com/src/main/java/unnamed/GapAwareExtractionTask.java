/*
 * Adds to the extraction builder a test for whether an interval covers only gap characters, plus
 * two information dialogs that tell the user some sequences were skipped because they were all
 * gaps. Subclasses use coversOnlyGaps to decide what to skip and then call one of the report
 * methods, which use the inherited parent component as the dialog owner.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.awt.Component;

/**
 * Base task class for extractions that report sequences consisting entirely of gaps.
 */
abstract class GapAwareExtractionTask  extends AbstractExtractionBuilder {

    GapAwareExtractionTask(ExtractType extractType, ExtractionOptions dialogSettings,
                           IntervalIndex sequenceSource, Component parentComponent,
                           IntervalTransform intervalSorter, PairedReadManager pairedReadManager) {

        super(extractType, dialogSettings, sequenceSource, parentComponent, intervalSorter, pairedReadManager);
    }

    /**
     * Returns true only when every position in the interval is '-'. When the exclusive end exceeds
     * the sequence length, positions wrap by modulo: for length 10 with min 8 and exclusive max
     * 12, the indices checked are 8, 9, 0 and 1. Otherwise the check is left to
     * ExtractionUtilities.isGapRange.
     */
    protected static boolean coversOnlyGaps(CharSequence sequence, Interval interval) {
        int length = sequence.length();
        if (interval.getMaxExclusive() > length) { /* The interval runs past the end of the sequence and wraps around */
            for (int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
                if (sequence.charAt(i % length) != '-') return false;
            }
            return true;
        }

        return ExtractionUtilities.isGapRange(interval.getMin(), interval.getMaxExclusive(), sequence);
    }

    /* Tells the user that some sequences were entirely gaps. */
    protected void reportAllGapsMessage() {
        String message = "Some sequences could not be extracted";
        Dialogs.showMessageDialog(message + " because they consisted entirely of gaps.", message, parentComponent, Dialogs.DialogIcon.INFORMATION);
    }

    protected void reportGappedSequences(int gappedCount) {
        // The wording follows the count: 1 gives "Sequence ... because it consisted", and any
        // other value, including 0, gives "Sequences ... because they consisted".
        String message = "Sequence" + (gappedCount == 1 ? "" : "s") + " could not be extracted";
        Dialogs.showMessageDialog(message + " because " + (gappedCount == 1 ? "it" : "they") + " consisted entirely of gaps.", message, parentComponent, Dialogs.DialogIcon.INFORMATION);
    }

}
