package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates the name and description for inserted sequences.
 *
*/

public class InsertDescriptions {
    /**
     * The name uses only the base names; the description adds each extracted base range, for
     * example "A (bases 3 to 9) inserted into B".
     */
    static void nameAndDescribe(AnnotatedPluginDocument insertion,
                                NucleotideSequenceDocument leftSeq, NucleotideSequenceDocument rightSeq) {
        ExtractedRegionInfo info1 = new ExtractedRegionInfo(leftSeq);
        ExtractedRegionInfo info2 = new ExtractedRegionInfo(rightSeq);

        insertion.setName(insertionName(info1, info2));
        String description = describeInsertion(describeRegions(info1), describeRegions(info2));
        insertion.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
    }

    private static String describeRegions(ExtractedRegionInfo info) {
        List<String> descriptions = new ArrayList<String>();
        for (Map.Entry<SequenceAnnotationInterval, Integer> entry : info.getRegions().entrySet()) {
            descriptions.add(describeRegion(entry));
        }
        // Ranges are joined to the name with no separator in between, since each range text starts
        // with a space.
        return info.getName2() + StringUtilities.join("; ", descriptions);
    }

    private static String describeRegion(Map.Entry<SequenceAnnotationInterval, Integer> entry) {
        return describeInterval(entry.getKey(), entry.getValue());
    }

    private static String describeInterval(SequenceAnnotationInterval interval, int fullLen) {
        return " (bases " + adjustIndex(interval.getFrom(), fullLen) + " to " +
                adjustIndex(interval.getTo(), fullLen) + ")";
    }

    /**
     * Any value other than -1 means a circular source of that length, so positions past the end
     * wrap back; for example 105 in a 100-base source gives 5.
     */
    private static int adjustIndex(int left, int fullLen) {
        boolean circular = fullLen != -1;
        if (circular && left > fullLen)
            left = left - fullLen;
        return left;
    }

    /**
     * Argument order matters: the first goes before "inserted into".
     */
    private static String describeInsertion(String insert, String vector) {
        return insert + " inserted into " + vector;
    }

    private static String insertionName(ExtractedRegionInfo info1, ExtractedRegionInfo info2) {
        return describeInsertion(info1.getName2(), info2.getName2());
    }
}
