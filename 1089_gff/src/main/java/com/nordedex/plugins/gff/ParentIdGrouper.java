/*
 * Turns the features of one collector into annotations by merging features that share an ID and
 * type, then rewriting Parent references to point at generated IDs. group first clears the per-ID
 * index and the list of features without an ID, then refills both from the collector.
 * collectAnnotations then sorts every annotation's intervals and replaces Parent qualifiers using
 * the index. The state lives in the instance and is cleared on each call, so results of an earlier
 * call are not kept.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ParentIdGrouper extends com.nordedex.plugins.gff.AnnotationGrouper {

    /**
     * Features without an ID qualifier
     */
    private final List<SequenceAnnotation> unkeyedAnnotations = new ArrayList<SequenceAnnotation>();
    /**
     * Maps each ID to one annotation per feature type; features sharing both ID and type are
     * merged into that annotation.
     */
    private final com.nordedex.plugins.gff.ParentIdGrouper.IdIndex idIndex = new IdIndex();

    private class IdIndex {

        private final Map<String, Map<String, SequenceAnnotation>> annotationsById = new HashMap<String, Map<String, SequenceAnnotation>>();


        void addAnnotation(String id, String type, SequenceAnnotation annotation) {
            Map<String, SequenceAnnotation> existingAnnotations = annotationsById.get(id);
            if(existingAnnotations == null) {
                existingAnnotations = new HashMap<String, SequenceAnnotation>();
                annotationsById.put(id, existingAnnotations);
            }
            addToGroup(existingAnnotations, type, annotation);
        }

        void clear() {
            annotationsById.clear();
        }

        /**
         * The first annotation of a type under an ID receives a generated ID qualifier and is
         * kept; later ones only add their intervals to it. If a newcomer extends further upstream,
         * the existing codon_start is replaced by the newcomer's, or just removed when the
         * newcomer has none.
         */
        void addToGroup(Map<String, SequenceAnnotation> group, String type, SequenceAnnotation annotation) {
            if(group.containsKey(type)) {
                SequenceAnnotation existing = group.get(type);
                if(overlaps(existing, annotation)) {
                    existing.removeQualifier("codon_start");
                    String newCodonStart = annotation.getQualifierValue("codon_start");
                    if(!newCodonStart.isEmpty()) {
                        existing.setQualifier("codon_start", newCodonStart);
                    }
                }
                existing.addIntervals(annotation.getIntervals());
            } else {
                String id = GffDocumentContext.ID_GENERATOR.nextId();
                annotation.addQualifier(GffDocumentContext.ID_QUALIFIER, id);
                group.put(type, annotation);
            }
        }

        /**
         * True when any new interval lies further upstream than some existing one: a larger
         * maximum index for a left-directed new interval, otherwise a smaller minimum. For
         * example, existing 100..200 forward and new 50..90 forward gives 50 < 100, so true.
         */
        private boolean overlaps(SequenceAnnotation existing, SequenceAnnotation newAnnotation) {
            for (SequenceAnnotationInterval interval : newAnnotation.getIntervals()) {
                for (SequenceAnnotationInterval existingInterval : existing.getIntervals()) {
                    if(interval.getDirection().isDirectedLeft()) {
                        if(interval.getMaximumIndex() > existingInterval.getMaximumIndex()) {
                            return true;
                        }
                    } else if(interval.getMinimumIndex() < existingInterval.getMinimumIndex()) {
                        return true;
                    }
                }
            }

            return false;
        }


        List<SequenceAnnotation> allAnnotations() {
            List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
            for (Map<String, SequenceAnnotation> annotationMap : annotationsById.values()) {
                result.addAll(annotationMap.values());
            }
            return result;
        }

        /**
         * Returns the generated ID of every annotation stored under the GFF ID, one per type, or
         * an empty list for an unknown ID.
         */
        List<String> getValuesForId(String id) {
            Map<String, SequenceAnnotation> annotations = annotationsById.get(id);
            if(annotations == null) {
                return Collections.emptyList();
            }

            List<String> values = new ArrayList<String>();
            for (SequenceAnnotation annotation : annotations.values()) {
                values.add(annotation.getQualifierValue(GffDocumentContext.ID_QUALIFIER));
            }
            return values;
        }
    }


    @Override
    List<SequenceAnnotation> group(FeatureCollector source, SequenceAnnotationInterval region, int sequenceLength) throws DocumentImportException, IOException {
        collectFromDocument(source, region, sequenceLength);

        return collectAnnotations();

    }

    private List<SequenceAnnotation> collectAnnotations() {
        List<SequenceAnnotation> annotations = CollectionUtilities.concatenate(new ArrayList<SequenceAnnotation>(idIndex.allAnnotations()), unkeyedAnnotations);

        for (SequenceAnnotation annotation : annotations) {
            sortIntervals(annotation);

            // Iterates over a copy because qualifiers are added and removed during the loop.
            for (SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
                if("Parent".equals(qualifier.getName())) {
                    List<SequenceAnnotationQualifier> newQualifiers = new ArrayList<SequenceAnnotationQualifier>();
                    // A Parent value may list several comma-separated IDs, and each adds one
                    // parent-ID qualifier per annotation stored under it. For example,
                    // Parent=t1,t2, where t1 holds an mRNA and an exon and t2 one mRNA, gives
                    // three qualifiers. An unknown parent is dropped with nothing added.
                    String[] parentIds = qualifier.getValue().split(",");
                    for (String parentId : parentIds) {
                        List<String> ids = idIndex.getValuesForId(parentId);
                        for (String id : ids) {
                            newQualifiers.add(new SequenceAnnotationQualifier(GffDocumentContext.PARENT_ID_QUALIFIER, id));
                        }
                    }

                    if(!newQualifiers.isEmpty()) {
                        annotation.addQualifiers(newQualifiers);
                    }
                    annotation.removeQualifier(qualifier);
                }
            }

        }

        return annotations;
    }

    private void sortIntervals(SequenceAnnotation annotation) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals());

        // If every interval runs right to left, intervals are ordered by descending minimum index,
        // otherwise ascending; an empty list counts as all reverse, which changes nothing.
        final boolean reverse = allReverseStrand(intervals);


        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
                return (i1.getMinimumIndex()- i2.getMinimumIndex()) * (reverse ? -1 : 1);
            }
        });

        annotation.setIntervals(intervals);

    }

    private boolean allReverseStrand(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    private void collectFromDocument(FeatureCollector source, SequenceAnnotationInterval region, int sequenceLength) throws DocumentImportException, IOException {
        unkeyedAnnotations.clear();
        idIndex.clear();

        // Only the region's features are iterated, and an iteration failure is rethrown as an
        // import error; the iterator is closed in every case.
        FeatureCollector.AnnotationIterator iterator = source.iterate(sequenceLength, region, true);
        try {
            while (iterator.hasNext()) {
                SequenceAnnotation annotation = iterator.next();
                String id = annotation.getQualifierValue("ID");


                FeatureCollector.normalize(annotation);

                // An empty ID value marks a feature without an ID; such features are kept
                // separately and never merged.
                if("".equals(id)) {
                    unkeyedAnnotations.add(annotation);
                } else {
                    idIndex.addAnnotation(id, annotation.getType(), annotation);
                }
            }
        } catch (GffDocumentImporter.IterationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        finally {
            iterator.close();
        }


    }

}
