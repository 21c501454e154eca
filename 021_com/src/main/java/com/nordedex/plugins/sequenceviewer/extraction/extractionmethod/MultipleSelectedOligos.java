/*
 * Maps primer annotations to the row index they sit on, for plain extractions whose every selected
 * interval matches a primer-binding annotation exactly. get gathers the selected intervals per row
 * and converts them to annotation coordinates. It then looks each one up among that row's
 * primer_bind and primer_bind_reverse annotations by exact bounds. Null is returned for any other
 * extract type, for a region covering more than 10,000 rows, for a selected interval without a
 * matching primer, or when exactly one primer is found.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;
import com.nordedex.utilities.IndexSet;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipleSelectedOligos extends HashMap<SequenceAnnotation, Integer> {
    private MultipleSelectedOligos(Map<SequenceAnnotation, Integer> source) {
        super(source);
    }

    public static MultipleSelectedOligos get(ExtractType extractType, final SequenceViewer viewer, SelectedRegionSet selectedRegions) {
        if (extractType != ExtractType.extract) return null;
        ListMultimap<Integer, SequenceAnnotationInterval> selections = ArrayListMultimap.create();
        for (SelectedRegionSet.RegionInterval regionInterval : selectedRegions.getIntervals()) {
            Interval interval = regionInterval.getInterval();
            IndexSet indices = regionInterval.getIndexSet();
            // Any region covering more than 10,000 rows gives up with null rather than checking
            // each row.
            if (indices.size() > 10000) return null;
            for (int index : indices.toIntArray()) {
                // Selection intervals have a 0-based start and an exclusive end; adding 1 to the
                // start lets them be compared with annotation intervals. For example, 0 to 20
                // exclusive becomes 1 to 20.
                selections.put(index, new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive()));
            }
        }

        Map<SequenceAnnotation, Integer> primers = Maps.newHashMap();
        // Guava's keys() repeats a row once per stored interval, so a row with several intervals
        // is looked up several times with the same outcome.
        for (final Integer index : selections.keys()) {
            List<SequenceAnnotation> annotations = getPrimerAnnotations(viewer, index);
            Map<SequenceAnnotationInterval, SequenceAnnotation> intervalToAnnotation = Maps.newHashMap();
            for (SequenceAnnotation annotation : annotations) {
                SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                // Keys are rebuilt from the first interval's bounds alone, the same way the
                // selection intervals were built, so direction does not affect the match.
                // Annotations with identical bounds overwrite each other.
                intervalToAnnotation.put(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex()), annotation);
            }
            for (SequenceAnnotationInterval interval : selections.get(index)) {
                SequenceAnnotation annotation = intervalToAnnotation.get(interval);
                if (annotation == null) return null;
                primers.put(annotation, index);
            }
        }

        // A single match gives null, while no selection at all leaves an empty map that is still
        // returned.
        if (primers.size() == 1) return null;
        return new MultipleSelectedOligos(primers);
    }

    private static List<SequenceAnnotation> getPrimerAnnotations(SequenceViewer viewer, int index) {
        // Annotations at the row that are not primer binding sites map to null before being
        // wrapped in the NullIgnoringList.
        return new NullIgnoringList<SequenceAnnotation>(Lists.transform(viewer.annotations.getAnnotationsAt(index, true),new Function<Annotation, SequenceAnnotation>() {
            @Override
            public SequenceAnnotation apply(Annotation annotation) {
                SequenceAnnotation sequenceAnnotation = annotation.getSequenceAnnotation();
                String type = sequenceAnnotation.getType();
                if ("primer_bind".equals(type) || "primer_bind_reverse".equals(type)) return sequenceAnnotation;
                return null;
            }
        }));
    }
}
