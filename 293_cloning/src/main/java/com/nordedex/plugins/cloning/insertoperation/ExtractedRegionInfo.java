package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses appropriately annotated sequences for the original names and regions thereof.
 *
*/

class ExtractedRegionInfo {

    /**
     * Taken from the first extracted-region annotation with the extraction prefix removed, or from
     * the document name if there is none.
     */
    private final String baseName;
    /**
     * Maps each extracted interval to its original circular length, or -1 for a linear source;
     * insertion order is kept for the description.
     */
    private final Map<SequenceAnnotationInterval, Integer> regions;

    /**
     * Worked out once by running a real extraction, so the prefix matches whatever text the
     * extraction utility puts on its annotations.
     */
    private static final String namePrefix = computeNamePrefix();

    ExtractedRegionInfo(NucleotideSequenceDocument doc) {
        List<SequenceAnnotation> subregions = SequenceUtilities.getAnnotationsOfType(doc, "extracted region", false);
        if (subregions.isEmpty()) {
            baseName = doc.getName();
            regions = Collections.emptyMap();
        } else {
            baseName = getBaseName(subregions);
            regions = buildRegionMap(subregions);
        }
    }

    private LinkedHashMap<SequenceAnnotationInterval, Integer>
    buildRegionMap(List<SequenceAnnotation> subregions) {
        LinkedHashMap<SequenceAnnotationInterval, Integer> regionSet =
                new LinkedHashMap<SequenceAnnotationInterval, Integer>();

        // Indices already used as merge partners, so they are not also listed as regions by
        // themselves.
        List<Integer> merged = new ArrayList<Integer>(); // indices in subregions
        for (int i = 0; i < subregions.size(); i++) {
            if (merged.contains(i))
                continue;
            SequenceAnnotation subregion = subregions.get(i);
            int fullLen = getOriginalCircularLength(subregion);
            SequenceAnnotationInterval region = getExtractedInterval(subregion);
            if (fullLen == -1) {
                if (region != null)
                    regionSet.put(region, -1);
            } else {
                // When every later subregion is already merged, the plain region is stored too;
                // that entry may be overwritten on the next line or added beside a merged one.
                if (allMerged(i + 1, subregions.size(), merged))
                    regionSet.put(region, fullLen);
                SequenceAnnotationInterval mergedRegion = findMergePartner(subregions, i, merged);
                SequenceAnnotationInterval regionToStore = mergedRegion == null ? region : mergedRegion;
                regionSet.put(regionToStore, fullLen);
            }
        }
        return regionSet;
    }

    /**
     * Returns the first unmerged later subregion that joins ix across the origin, and marks it as
     * merged.
     */
    private SequenceAnnotationInterval findMergePartner(List<SequenceAnnotation> subregions, int ix,
                                                        List<Integer> merged) {
        for (int j = ix + 1; j < subregions.size(); j++) {
            if (merged.contains(j))
                continue;
            SequenceAnnotation subregion2 = subregions.get(ix);
            SequenceAnnotation subregion3 = subregions.get(j);
            SequenceAnnotationInterval mergedRegion = mergeAnnotations(subregion2, subregion3);
            if (mergedRegion != null) {
                merged.add(j);
                return mergedRegion;
            }
        }
        return null;
    }

    private boolean allMerged(int i0, int ix, List<Integer> merged) {
        for (int i = i0; i < ix; i++) {
            if (!merged.contains(i))
                return false;
        }
        return true;
    }

    /**
     * Two pieces join only if they share a name, touch each other, come from the same circular
     * length and run the same way. One must start at base 1 and the other end at the full length.
     */
    private SequenceAnnotationInterval mergeAnnotations(SequenceAnnotation first, SequenceAnnotation second) {
        if (!first.getName().equals(second.getName()))
            return null;

        SequenceAnnotationInterval firstInterval = first.getIntervals().get(0);
        SequenceAnnotationInterval secondInterval = second.getIntervals().get(0);
        if (!isAdjacent(firstInterval, secondInterval))
            return null;

        int fullLen1 = getOriginalCircularLength(first);
        if (fullLen1 == -1 || fullLen1 != getOriginalCircularLength(second))
            return null;

        SequenceAnnotationInterval interval1 = getExtractedInterval(first);
        SequenceAnnotationInterval interval2 = getExtractedInterval(second);

        if (interval1.getDirection() != interval2.getDirection())
            return null;

        SequenceAnnotationInterval leftRegion = pickOriginStart(interval1, interval2);
        if (leftRegion == null)
            return null;

        SequenceAnnotationInterval rightRegion = leftRegion == interval1 ? interval2 : interval1;

        if (rightRegion.getMaximumIndex() != fullLen1)
            return null;

        // Written past the end: for a 100-base source, 90..100 plus 1..5 gives 90..105, which
        // adjustIndex shows as 90 to 5.
        return new SequenceAnnotationInterval(rightRegion.getMinimumIndex(),
                leftRegion.getMaximumIndex() + fullLen1, leftRegion.getDirection());
    }

    private boolean isAdjacent(SequenceAnnotationInterval firstInterval, SequenceAnnotationInterval secondInterval) {
        return firstInterval.getMaximumIndex() == secondInterval.getMinimumIndex() - 1 ||
                secondInterval.getMaximumIndex() == firstInterval.getMinimumIndex() - 1;
    }

    private SequenceAnnotationInterval pickOriginStart(SequenceAnnotationInterval first,
                                                       SequenceAnnotationInterval second) {
        if (first.getMinimumIndex() == 1) {
            return first;
        } else if (second.getMinimumIndex() == 1) {
            return second;
        } else {
            return null;
        }
    }

    private static int getOriginalCircularLength(SequenceAnnotation subregion) {
        String fullLen1String = subregion.getQualifierValue("Original Circular Sequence Length");
        // An empty qualifier means the source was not circular; a value that is not a number
        // throws NumberFormatException.
        return fullLen1String.equals("") ? -1 : Integer.parseInt(fullLen1String);
    }

    private SequenceAnnotationInterval getExtractedInterval(SequenceAnnotation subregion) {
        String regionString = subregion.getQualifierValue("Extracted interval");
        if (regionString == null)
            return null;
        SequenceAnnotationInterval extractedInterval;
        try {
            // A qualifier that is not a number gives null instead of throwing.
            extractedInterval = new SequenceAnnotationInterval(regionString);
        } catch (NumberFormatException ignored) {
            extractedInterval = null;
        }
        return extractedInterval;
    }

    private static String computeNamePrefix() {
        String name2 = "name";
        NucleotideSequenceDocument doc = new DefaultNucleotideSequence(name2, "desc", "AAAA", new Date());
        SequenceAnnotationInterval[] toExtract = new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(2, 3)};
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(
                SequenceExtractionUtilities.extractIntervals(doc, toExtract), "extracted region", false);
        SequenceAnnotation annotation = annotations.get(0);
        String annotationName = annotation.getName();
        // Whatever comes before the sample name "name" in the annotation name is taken as the
        // prefix.
        return annotationName.substring(0, annotationName.length() - name2.length());
    }

    private static String getBaseName(List<SequenceAnnotation> subregions) {
        return stripNamePrefix(subregions.get(0).getName());
    }

    private static String stripNamePrefix(String prefixedName) {
        if (prefixedName.startsWith(namePrefix))
            return prefixedName.substring(namePrefix.length());
        else return prefixedName;
    }

    String getName2() {
        return baseName;
    }

    /**
     * Returns a copy, so callers cannot change the stored regions.
     */
    LinkedHashMap<SequenceAnnotationInterval, Integer> getRegions() {
        return new LinkedHashMap<SequenceAnnotationInterval, Integer>(regions);
    }
}
