/*
 * Builds the name and description of an insert-into-vector product from the two sequences'
 * extracted-region information. The name has the form "<insert source> inserted into <vector
 * source>". The description has the same form, with each source interval appended as " (bases X to
 * Y)". Indexes past a circular source's length are wrapped back to the source's numbering.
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

/**
 * A component of the Insert into vector operation. Handles naming and describing the output.
 */
public class InsertNamer {

	static void nameAndDescribeInsert(AnnotatedPluginDocument document, NucleotideSequenceDocument insert, NucleotideSequenceDocument vector) {
        ExtractedRegion insertRegion = new ExtractedRegion(insert);
        ExtractedRegion vectorRegion = new ExtractedRegion(vector);
        document.setName(buildName(insertRegion, vectorRegion));
        // Example: "ins (bases 5 to 40) inserted into vec (bases 91 to 10)"; entries for a region
        // are joined with "; ".
        String description = describeInsertion(describeRegions(insertRegion), describeRegions(vectorRegion));
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
	}

    private static String describeRegions(ExtractedRegion region) {
        List<String> intervals = new ArrayList<String>();
        for(Map.Entry<SequenceAnnotationInterval, Integer> entry : region.copyRegionIntervals().entrySet()) {
            intervals.add(describeEntry(entry));
        }
        // Each interval text begins with a space, so it follows the name directly; with no
        // intervals only the name is left.
        return region.getName2() + StringUtilities.join("; ", intervals);
    }

    private static String describeEntry(Map.Entry<SequenceAnnotationInterval, Integer> entry) {
        return describeInterval(entry.getKey(), entry.getValue());
    }

    private static String describeInterval(SequenceAnnotationInterval interval, int originalLength) {
        return " (bases " + adjustIndex(interval.getFrom(), originalLength) + " to " + adjustIndex(interval.getTo(), originalLength) + ")";
    }

    /**
     * Example: with original length 100, the merged interval 91-110 is shown as 91 to 10. A length
     * of -1 leaves indexes unchanged.
     */
    private static int adjustIndex(int index, int originalLength) {
        return originalLength != -1 && index > originalLength ? index - originalLength : index;
    }

    private static String describeInsertion(String insertName, String vectorName) {
        return insertName + " inserted into " + vectorName;
    }

    private static String buildName(ExtractedRegion insertRegion, ExtractedRegion vectorRegion) {
        return describeInsertion(insertRegion.getName2(), vectorRegion.getName2());
    }

}
