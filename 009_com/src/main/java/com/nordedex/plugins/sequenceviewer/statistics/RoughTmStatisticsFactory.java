/*
 * For a nucleotide selection inside a single sequence, reports a rough melting temperature
 * computed by MeltingTemperature.calculateRoughTm from the GC count and the total of non-gap
 * bases. The value and its document field are shown only when License.isProVersion is true.
 * Otherwise the message shows a gray placeholder and no fields are exported, though tm is still
 * passed to the section.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.PropertyRetrieverAndEditor;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StateFrequencies;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
import com.nordedex.utilities.MeltingTemperature;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class RoughTmStatisticsFactory extends SequenceViewerExtension.StatisticsFactory {

    @Override
    public List<StatisticsSection> createStatistics(PropertyRetrieverAndEditor propertyRetriever, ProgressListener progressListener) {
        if(propertyRetriever.getAlphabet() != SequenceDocument.Alphabet.NUCLEOTIDE) {
            return Collections.emptyList();
        }
        StateFrequencies frequencies = propertyRetriever.getNucleotideFrequencies();
        // A section needs at least one A, T, G or C (with S and W counted) and a selection that
        // passes isSingleRegionSelection; otherwise nothing is shown.
        if(frequencies.getAtgcCountIncludingSW() <= 0 || !isSingleRegionSelection(propertyRetriever)) {
            return Collections.emptyList();
        }
        double tm;
        // Calls calculateRoughTm only when the non-gap total is positive; otherwise tm falls back
        // to 0.0.
        if(frequencies.getTotalExcludingGaps() > 0) {
            tm = MeltingTemperature.calculateRoughTm(frequencies.getGcCountIncludingS(), frequencies.getTotalExcludingGaps());
        }
        else {
            tm = 0.0;
        }
        String message;
        List<DocumentFieldAndValue> roughTmFields;
        if(License.isProVersion()) {
            // The escape is the Unicode degree sign, giving "°C".
            String degC = "\u00B0C";
            message = String.format("Rough Tm: %.1f" + degC + "\n", tm);
            DocumentField tmDocumentField = new DocumentField("Rough Temperature (" + degC + ")", "Rough Melting Temperature (" + degC + ")", "roughTm", Double.class, false, false, true, "2021.0.0");
            roughTmFields = Collections.singletonList(new DocumentFieldAndValue(tmDocumentField, tm));
        }
        else {
            message = "Rough Tm: <font color=\"gray\">(" + License.restrictedName(false) + ")</font>\n";
            roughTmFields = Collections.emptyList();
        }
        // The section receives tm as its value in both branches, and the message and fields chosen
        // above.
        return Collections.singletonList(new StatisticsSection("roughTm", tm, message, 0.35, roughTmFields));
    }

    /**
     * True only when there is at least one interval and every interval covers exactly one
     * sequence, the same one as the first interval. For example, two intervals in sequence 3 pass,
     * but one in sequence 3 and one in sequence 4 fail.
     */
    private boolean isSingleRegionSelection(PropertyRetrieverAndEditor propertyRetriever) {
        List<SequenceSelection.SelectionInterval> intervals = propertyRetriever.getSelectionForStatistics().getIntervals(false);
        if(intervals.isEmpty()) {
            return false;
        }
        for (SequenceSelection.SelectionInterval interval : intervals) {
            if (interval.getSequencesRange().getLength() != 1) { //ruling out multiple selection
                return false;
            }
            if (!interval.getSequencesRange().equals(intervals.get(0).getSequencesRange())) { //all intervals must be in the same sequence
                return false;
            }
        }
        return true;
    }

    /**
     * @return The unique Id of this statistics factory
     */
    @Override
    public String getUniqueId() {
        return "RoughTmStatistics";
    }
}
