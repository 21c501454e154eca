/*
 * Collects annotations from BED records and turns those that carry a gene annotation into gene
 * groups, with sub-features linked to their gene by group ids. addRecord sends annotations it
 * cannot group straight into the result sink and files the rest by gene name. buildResult then
 * merges each gene group and appends it after those, so it must run after all records are added.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GeneGroupingImporter extends BedImportBase {
    /**
     * HashMultimap keeps a set of lists per gene name, so an equal list added twice under one name
     * is stored once, and neither key nor value order is defined.
     */
    private final Multimap<String, List<SequenceAnnotation>> recordsByGene;

    /**
     * Shared by addRecord, which adds ungrouped annotations as records arrive, and buildResult,
     * which appends the merged groups.
     */
    AnnotationSink.ListSink result;

    public GeneGroupingImporter(com.nordedex.fileimportexport.annotationimporter.AnnotationImporter importer, String fileName) {
        super(importer, fileName);
        recordsByGene = HashMultimap.create();
        result = new AnnotationSink.ListSink();
    }

    @Override
    protected AnnotationSink buildResult() {
        Map<String, Collection<List<SequenceAnnotation>>> groups = recordsByGene.asMap();
        for(String name : groups.keySet()) {
            result.addAll(mergeGeneGroup(groups.get(name)));
        }
        return result;
    }

    private List<SequenceAnnotation> mergeGeneGroup(Collection<List<SequenceAnnotation>> annotations) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        // Which list comes first depends on the multimap's unordered set; its gene supplies the
        // merged gene's name, qualifiers and direction. Every stored list holds a gene annotation,
        // so get(0) finds one.
        List<SequenceAnnotation> firstList = annotations.iterator().next();
        SequenceAnnotation firstSystematic = SequenceUtilities.getAnnotationsOfType(firstList, "gene").get(0);
        SequenceAnnotation systematic;
        if(annotations.size() == 1) {
            systematic = firstSystematic;
        } else {
            // The merged gene spans from the lowest start to the highest end of each list's first
            // gene interval; e.g. genes at 100–200 and 350–500 merge into 100–500.
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for(List<SequenceAnnotation> list : annotations) {
                SequenceAnnotation nextSystematic = SequenceUtilities.getAnnotationsOfType(list, "gene").get(0);
                List<SequenceAnnotationInterval> intervals = nextSystematic.getIntervals();
                SequenceAnnotationInterval nextInterval = intervals.get(0);
                min = Math.min(min, nextInterval.getMinimumIndex());
                max = Math.max(max, nextInterval.getMaximumIndex());
            }
            systematic = new SequenceAnnotation(firstSystematic.getName(), "gene",
                    new SequenceAnnotationInterval[] {
                        new SequenceAnnotationInterval(min, max, firstSystematic.getIntervals().get(0).getDirection())
                    });
            systematic.setQualifiers(firstSystematic.getQualifiers());
        }
        // With a single list the existing gene annotation is reused, so the group id qualifier is
        // added to it directly.
        result.add(systematic);
        String groupName = com.nordedex.fileimportexport.annotationimporter.AnnotationGrouping.GROUP_IDS.next();
        systematic.addQualifier(com.nordedex.fileimportexport.annotationimporter.AnnotationGrouping.GROUP_ID, groupName);

        for(List<SequenceAnnotation> list : annotations)  {
            List<SequenceAnnotation> subFeatures = new ArrayList<SequenceAnnotation>(list);
            // Drops every gene annotation, leaving only sub-features, which are then tagged with
            // the group's id as their parent.
            subFeatures.removeAll(SequenceUtilities.getAnnotationsOfType(subFeatures, "gene"));
            for(SequenceAnnotation subFeature : subFeatures) {
                subFeature.addQualifier(com.nordedex.fileimportexport.annotationimporter.AnnotationGrouping.PARENT_GROUP_ID, groupName);
                result.add(subFeature);
            }
        }

        return result;
    }

    @Override
    protected void addRecord(BedRecord record) throws DocumentImportException {
        List<SequenceAnnotation> recordAnnotations = record.getAnnotations();
        // Iterates over a copy because matching annotations are removed from the record's list
        // inside the loop.
        for(SequenceAnnotation a : new ArrayList<SequenceAnnotation>(recordAnnotations)) {
            // Annotations with an empty name or the document's own name are never grouped.
            if("".equals(a.getName()) || a.getName().equals(getDocumentName())) {
                recordAnnotations.remove(a);
                result.addAll(Collections.singletonList(a));
            }
        }
        if(recordAnnotations.isEmpty()) {
            return;
        }
        // Remaining annotations without a gene annotation cannot be grouped, so they go to the
        // result unchanged.
        List<SequenceAnnotation> systematicName = SequenceUtilities.getAnnotationsOfType(recordAnnotations, "gene");
        if(systematicName.isEmpty()) {
            result.addAll(recordAnnotations);
        } else {
            // Only the first gene annotation's name picks the group; the whole remaining list is
            // stored under it.
            recordsByGene.put(systematicName.get(0).getName(), recordAnnotations);
        }
    }
}
