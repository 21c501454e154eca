package com.nordedex.fileimportexport.genbank;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the text of a GenBank location given in pieces (e.g. the words of an INSDSeq reference
 * position, "1..500; 600..1000") and parses it into intervals. Regions are separated by ';'.
 */
public class LocationBuilder {

    private final String accession;
    private final int sequenceLength;
    private final StringBuilder text = new StringBuilder();

    /**
     * @param accession      the record's accession, or null if unknown
     * @param sequenceLength the record's sequence length, or -1 if unknown
     */
    public LocationBuilder(String accession, int sequenceLength) {
        this.accession = accession;
        this.sequenceLength = sequenceLength;
    }

    /**
     * Adds the next piece of the location text.
     */
    public void append(String piece) {
        text.append(piece);
    }

    /**
     * @return the intervals of every region that could be parsed; regions that can't are left out
     */
    public List<SequenceAnnotationInterval> build() {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        GenBankIntervalParser parser = new GenBankIntervalParser(accession, sequenceLength);
        for (String region : text.toString().split(";")) {
            region = region.trim();
            if (region.isEmpty()) {
                continue;
            }
            try {
                parser.parseRangeString(region);
                intervals.addAll(parser.getIntervals());
            } catch (DocumentImportException e) {
                // not a location that can be read: skip the region
            }
        }
        return intervals;
    }
}
