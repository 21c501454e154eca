/*
 * Abstract ExtractionMethod base that adds gap checks and user messages for extractions that skip
 * sequences made only of gaps. isAllGaps tests an interval against a sequence and wraps around
 * when the interval runs past the end. The two dialog methods tell the user, in singular or plural
 * wording, that sequences could not be extracted.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;

import java.awt.Component;

import unnamed.AlignedSequenceRow;

abstract class GapReportingExtraction extends ExtractionMethod {


    GapReportingExtraction(SelectedRegionSet selectedRegions, ExtractType extractType, ExtractionOptions options, AlignedSequenceRow rows, Component component, IntervalArranger arranger, PairedReadManager pairedReadManager, ExtractionNamer nameGenerator) {
        super(selectedRegions, extractType, options, rows, component, arranger, pairedReadManager, nameGenerator);
    }


    protected static boolean isAllGaps(CharSequence sequence, Interval interval) {
        int length = sequence.length();
        // When the interval's exclusive end passes the sequence length, each position is taken
        // modulo the length. For example, with length 10 and an interval from 8 to 12, positions
        // 8, 9, 0 and 1 are checked.
        if(interval.getMaxExclusive() > length) {
            for(int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
                if(sequence.charAt(i % length) != '-') {
                    return false;
                }
            }
            return true;
        } else {
            // Intervals that fit inside the sequence are handed to IntervalUtils unchanged.
            return IntervalUtils.isAllGaps(interval.getMin(), interval.getMaxExclusive(), sequence);
        }
    }

    protected void showAllGapsMessage() {
        String firstPart = "Some sequences could not be extracted";
        Dialogs.showMessageDialog(firstPart + " because they consisted entirely of gaps.", firstPart, component, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Only a count of exactly 1 gives "Sequence ... it"; any other count, zero included, gives the
     * plural "Sequences ... they".
     */
    protected void showGapsMessage(int failures) {
        String firstPart = "Sequence" + (failures == 1 ? "" : "s") + " could not be extracted";
        Dialogs.showMessageDialog(firstPart + " because " + (failures == 1 ? "it" : "they") + " consisted entirely of gaps.", firstPart, component, Dialogs.DialogIcon.INFORMATION);
    }
}
