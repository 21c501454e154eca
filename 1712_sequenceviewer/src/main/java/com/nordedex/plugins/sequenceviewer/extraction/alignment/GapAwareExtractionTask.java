/*
 * Extends the extraction base with checks for regions made up entirely of '-' gap characters, and
 * with the information dialogs shown when such sequences are skipped. Subclasses use allGaps to
 * test a document's intervals and then report skipped sequences with one of the two warnings.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.List;

abstract class GapAwareExtractionTask extends ExtractionTask {

    GapAwareExtractionTask(SelectedRegions selectedRegions, ExtractType extractType, ExtractionOptions extractionOptions, com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase source, Component parentComponent, IntervalTransform settings, PairedReadManager pairedReadManager, ExtractedNameGenerator resultNamer) {
        super(selectedRegions, extractType, extractionOptions, source, parentComponent, settings, pairedReadManager, resultNamer);
    }

    protected static boolean isAllGaps(CharSequence sequence, Interval interval) {
        int length = sequence.length();
        // An interval that ends past the sequence end wraps around, as on a circular sequence, so
        // indices are taken modulo the length; for length 10, [8, 12) checks positions 8, 9, 0 and
        // 1. Intervals inside the sequence are checked by ExtractionUtils.isGapRange.
        if(interval.getMaxExclusive() > length) {
            for (int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
                char c = sequence.charAt(i % length);
                if (c != '-') {
                    return false;
                }
            }
            return true;
        }
        return ExtractionUtils.isGapRange(interval.getMin(), interval.getMaxExclusive(), sequence);
    }

    protected static boolean allGaps(SequenceDocument pluginDocument, List<SequenceAnnotationInterval> regions) {
        // Returns true for an empty interval list, and false as soon as any interval has a non-gap
        // character.
        for (SequenceAnnotationInterval region : regions) {
            if(!isAllGaps(pluginDocument.getCharSequence(), region.asInterval())) {
                return false;
            }
        }
        return true;
    }


    protected void showAllGapsWarning() {
        final String allGapsErrorMsg = "Some sequences could not be extracted";
        Dialogs.showMessageDialog(allGapsErrorMsg + " because they consisted entirely of gaps.", allGapsErrorMsg, parentComponent, Dialogs.DialogIcon.INFORMATION);
    }

    protected void showGapCountWarning(int gaps) {
        // A count of 1 gives the singular wording ("Sequence ... it"); every other count, 0
        // included, gives the plural.
        final String allGapsErrorMsg = "Sequence" + (gaps == 1 ? "" : "s") + " could not be extracted";
        Dialogs.showMessageDialog(allGapsErrorMsg + " because " + (gaps == 1 ? "it" : "they") + " consisted entirely of gaps.", allGapsErrorMsg, parentComponent, Dialogs.DialogIcon.INFORMATION);
    }
}
