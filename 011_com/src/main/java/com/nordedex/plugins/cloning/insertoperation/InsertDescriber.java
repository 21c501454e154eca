/*
 * Sets the name and description field of an inserted-sequence document. The vector and the
 * fragment are each wrapped in an ExtractedRegion. The name joins the two source names with "
 * inserted into ". The description joins two texts the same way, each made of a source name
 * followed by its extracted base ranges.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertDescriber {

    static void applyNameAndDescription(AnnotatedPluginDocument insert, NucleotideSequenceDocument vector, NucleotideSequenceDocument fragment) {
        ExtractedRegion vec = new ExtractedRegion(vector);
        ExtractedRegion frag = new ExtractedRegion(fragment);
        insert.setName(buildName(vec, frag));
        String description = insertedInto(describeFragment(vec), describeFragment(frag));
        insert.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
    }

    private static String describeFragment(ExtractedRegion region) {
        List<String> descriptions = new ArrayList<String>();
        // Each interval is paired with a length used to shift its bases back into range, and the
        // code treats -1 as no shift.
        for(Map.Entry<SequenceAnnotationInterval, Integer> entry : region.getIntervals().entrySet()) {
            descriptions.add(describeEntry(entry));
        }
        // No separator comes after the source name, because each interval text starts with a
        // space. For example, source "pUC" with one interval from 5 to 20 gives "pUC (bases 5 to
        // 20)", and a second interval adds "; (bases ...)".
        return region.getSourceName() + StringUtilities.join("; ", descriptions);
    }

    private static String describeEntry(Map.Entry<SequenceAnnotationInterval, Integer> entry) {
        return describeInterval(entry.getKey(), entry.getValue());
    }

    private static String describeInterval(SequenceAnnotationInterval i, int originalLength) {
        return " (bases " + adjustBase(i.getFrom(), originalLength) + " to " + adjustBase(i.getTo(), originalLength) + ")";
    }

    /**
     * Only bases past the original length are shifted down by it. For example, with length 1200,
     * base 1205 gives 5, while base 1200 stays 1200. A length of -1 turns the shift off.
     */
    private static int adjustBase(int base, int originalLength) {
        if(originalLength != -1 && base > originalLength) {
            return base - originalLength;
        }
        return base;
    }

    private static String insertedInto(String insert, String vector) {
        return insert + " inserted into " + vector;
    }

    private static String buildName(ExtractedRegion vector, ExtractedRegion fragment) {
        return insertedInto(vector.getSourceName(), fragment.getSourceName());
    }

}
