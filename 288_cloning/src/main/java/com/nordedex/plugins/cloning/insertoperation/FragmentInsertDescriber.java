/*
 * Builds the name and description for the result document of an insertion from two InsertFragment
 * records. The name joins only the two base names. The description also adds, for each fragment,
 * its stored intervals as base ranges, and any position past a recorded original circular length
 * is wrapped back into that length.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentInsertDescriber {

    /**
     * The left fragment plays the insert and the right one the vector, because describeInsertion
     * puts its first argument before "inserted into".
     */
    static void annotateDocument(AnnotatedPluginDocument resultDocument, InsertFragment left, InsertFragment right) {
        String resultName = describePair(left, right);
        String description = describeInsertion(describeFragment(left), describeFragment(right));
        resultDocument.setName(resultName);
        resultDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
    }

    private static String describeFragment(InsertFragment fragment) {
        List<String> intervalDescriptions = new ArrayList<String>();
        for (Map.Entry<SequenceAnnotationInterval, Integer> entry : fragment.getIntervals().entrySet()) {
            intervalDescriptions.add(describeEntry(entry));
        }
        // Each interval text begins with " (bases", so no separator is needed after the base name.
        // An empty interval map leaves just the base name.
        return fragment.getBaseName() + StringUtilities.join("; ", intervalDescriptions);
    }

    private static String describeEntry(Map.Entry<SequenceAnnotationInterval, Integer> entry) {
        return describeInterval(entry.getKey(), entry.getValue());
    }

    private static String describeInterval(SequenceAnnotationInterval extractedInterval, int originalLength) {
        return " (bases " +
                adjustBase(extractedInterval.getFrom(), originalLength) +
                " to " +
                adjustBase(extractedInterval.getTo(), originalLength) +
                ")";
    }

    /**
     * Wraps a position that runs past the origin. For example, base 1005 with original length 1000
     * gives 5. A length of -1 means none was recorded, so the base is returned unchanged.
     */
    private static int adjustBase(int base, int originalLength) {
        if (originalLength != -1 && base > originalLength) {
            return base - originalLength;
        }
        return base;
    }

    private static String describeInsertion(String insertName, String vectorName) {
        return insertName + " inserted into " + vectorName;
    }

    private static String describePair(InsertFragment left, InsertFragment right) {
        return describeInsertion(left.getBaseName(), right.getBaseName());
    }
}
