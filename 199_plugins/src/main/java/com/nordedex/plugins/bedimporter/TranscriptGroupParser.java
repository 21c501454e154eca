/*
 * Collects each record's annotations and groups the sets that share a gene name under one gene
 * annotation. processLine sends annotations with an empty name, or a name equal to the custom
 * type, straight to the result, along with any set that has no gene. Other sets wait in a multimap
 * keyed by the name of their first gene. getResult calls buildResult, which merges each group: a
 * single set keeps its own gene, several sets get a new gene spanning them all, and each member is
 * tagged with the gene's generated id.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.support.AnnotationOutput;
import com.nordedex.fileimportexport.annotationimporter.support.GroupingQualifiers;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parses transcript groups
 *
 */
class TranscriptGroupParser extends BedImportWorker {
    /**
     * A HashMultimap keeps only distinct values for each key, so annotation lists that compare
     * equal under the same gene are stored once.
     */
    private final Multimap<String, List<SequenceAnnotation>> pendingByGene = HashMultimap.create();
    /**
     * Receives ungrouped annotations while lines are processed and merged groups at the end, so
     * the ungrouped ones come first.
     */
    private final AnnotationCollector.ListCollector result = new AnnotationCollector.ListCollector();

    public TranscriptGroupParser(AnnotationOutput<AnnotationCollector> nestingSource, String customType) {
        super(nestingSource, customType);
    }

    protected AnnotationCollector buildResult() {
        Map<String, Collection<List<SequenceAnnotation>>> map = pendingByGene.asMap();
        // The order of groups in the result follows the hash map's iteration order.
        for (String geneName : map.keySet()) {
            Collection<List<SequenceAnnotation>> pending = map.get(geneName);
            result.addAll(mergeGroup(pending));
        }

        return result;
    }

    private List<SequenceAnnotation> mergeGroup(Collection<List<SequenceAnnotation>> pending) {
        List<SequenceAnnotation> lines = new ArrayList<SequenceAnnotation>();
        // The first set's gene supplies the merged gene's name, qualifiers and direction; which
        // set comes first depends on HashMultimap iteration order.
        SequenceAnnotation parent = SequenceUtilities.getAnnotationsOfType(pending.iterator().next(), "gene").get(0);
        SequenceAnnotation gene;
        if(pending.size() == 1) {
            gene = parent;
        } else {
            // For example, genes spanning 100 to 500 and 300 to 900 merge into one gene from 100
            // to 900. Only the first interval of each gene is read.
            int start = Integer.MAX_VALUE;
            int end = Integer.MIN_VALUE;

            for (List<SequenceAnnotation> aPending : pending) {
                SequenceAnnotationInterval interval = SequenceUtilities.getAnnotationsOfType(aPending, "gene").get(0).getIntervals().get(0);
                start = Math.min(start, interval.getMinimumIndex());
                end = Math.max(end, interval.getMaximumIndex());
            }

            gene = new SequenceAnnotation(parent.getName(), "gene", new SequenceAnnotationInterval[] {
                new SequenceAnnotationInterval(start, end, parent.getIntervals().get(0).getDirection()),
            });
            gene.setQualifiers(parent.getQualifiers());
        }
        lines.add(gene);
        // link the gene and its member annotations through a shared id
        String initialChar = GroupingQualifiers.ID_GENERATOR.nextId();
        gene.addQualifier(GroupingQualifiers.PARENT_ID, initialChar);
        // Gene annotations are removed from each set, so only the single gene added above stays in
        // the output.
        for (List<SequenceAnnotation> aPending : pending) {
            List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(aPending);
            allAnnotations.removeAll(SequenceUtilities.getAnnotationsOfType(allAnnotations, "gene"));
            for (SequenceAnnotation line : allAnnotations) {
                line.addQualifier(GroupingQualifiers.MEMBER_ID, initialChar);
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    protected void processLine(BedRecord line) throws DocumentImportException {
        // The annotations are taken in the order of the record's name map values.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(line.getAnnotationsByName().values());

        for (SequenceAnnotation annotation : new ArrayList<SequenceAnnotation>(annotations)) {
            // Annotations with an empty name, or named after the custom type, skip grouping and go
            // to the result immediately.
            if ("".equals(annotation.getName()) || annotation.getName().equals(this.getCustomType())) {
                annotations.remove(annotation);
                result.addAll(Collections.singletonList(annotation));
            }
        }

        if (annotations.isEmpty()) {
            return;
        }

        List<SequenceAnnotation> genes = SequenceUtilities.getAnnotationsOfType(annotations, "gene");
        if(genes.isEmpty()) {
            // annotations without a gene can't be grouped
            result.addAll(annotations);
        } else {
            // When a set holds several genes, only the first gene's name is used as the key.
            pendingByGene.put(genes.get(0).getName(), annotations);
        }
    }

    @Override
    protected Object getResult() throws DocumentImportException, IOException {
        return buildResult();
    }
}
