/*
 * Sorts one sequence's annotations into gene groups and writes them as BED lines. The constructor
 * files each annotation under its parent or id value. Write then turns every group into lines
 * through the writer of the type that GeneGroup.classify picks, using one column layout for the
 * whole sequence. Progress advances once per annotation while grouping and again by each group's
 * annotation count while writing, which matches the doubled total BedExporter gives the counter.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.fileimportexport.annotationimporter.qualifiers.QualifierNames;
import com.nordedex.geneious.plugins.ProgressCounter;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.SafePrintWriter;

public class AnnotationGrouper {
    /**
     * Keyed by parent or id value; the linked map keeps groups in the order their key first
     * appeared, which is also the order they are written in.
     */
    final Map<String, GeneGroup> groupsByQualifier = new LinkedHashMap<String, GeneGroup>();
    /**
     * Annotations with neither a parent nor an id value; write wraps each as a group of its own,
     * placed ahead of the keyed groups.
     */
    final List<SequenceAnnotation> ungrouped = new ArrayList<SequenceAnnotation>();
    private final ProgressCounter progress;
    private final boolean constrainScore;

    AnnotationGrouper(List<SequenceAnnotation> anns, ProgressCounter progress, boolean constrainScore) {
        this.progress = progress;
        this.constrainScore = constrainScore;
        for (SequenceAnnotation annotation : anns) {
            progress.advance();
            // annotations naming a parent join that parent's group; those with only an id become the group's gene
            String id;
            id = annotation.getQualifierValue(QualifierNames.PARENT_QUALIFIER);
            if("".equals(id)) {
                id = annotation.getQualifierValue(QualifierNames.ID_QUALIFIER);
                if("".equals(id)) {
                    ungrouped.add(annotation);
                }
                else {
                    groupFor(id).setGene(annotation);
                }
            }
            else {
                groupFor(id).addSubAnnotation(annotation);
            }
        }
    }

    private GeneGroup groupFor(String id) {
        GeneGroup group = groupsByQualifier.get(id);
        if(group == null) {
            group = new GeneGroup();
            groupsByQualifier.put(id, group);
        }
        return group;
    }

    void write(String sequenceName, SafePrintWriter out) throws IOException {
        Collection<GeneGroup> allGroups = new ArrayList<GeneGroup>();
        for (SequenceAnnotation annotation : ungrouped) {
            allGroups.add(wrapAnnotation(annotation));
        }
        // The layout comes only from the keyed groups, so ungrouped annotations never change the
        // column count.
        Type mostExtensiveType = determineType(groupsByQualifier.values());
        allGroups.addAll(groupsByQualifier.values());
        writeGroups(sequenceName, out, allGroups, mostExtensiveType);
    }

    private Type determineType(Collection<GeneGroup> groups) {
        // Only Prokaryotic and Eukaryotic groups count here. Seeing both kinds returns Neither at
        // once: [Prokaryotic, JustGene, Prokaryotic] gives Prokaryotic, but [Prokaryotic,
        // Eukaryotic] gives Neither. An all-JustGene or empty collection also gives Neither, the
        // six-column layout.
        boolean anyProkaryotic = false;
        boolean anyEukaryotic = false;
        for (GeneGroup group : groups) {
            Type type = group.classify();
            if(type == Type.Prokaryotic) {
                if(anyEukaryotic) {
                    return Type.Neither;
                }
                anyProkaryotic = true;
            }
            if(type == Type.Eukaryotic) {
                if(anyProkaryotic) {
                    return Type.Neither;
                }
                anyEukaryotic = true;
            }
        }
        if(anyProkaryotic) {
            return Type.Prokaryotic;
        }
        if(anyEukaryotic) {
            return Type.Eukaryotic;
        }
        return Type.Neither;
    }

    private void writeGroups(String sequenceName, SafePrintWriter out, Collection<GeneGroup> groups, Type mostExtensiveType) throws IOException {
        for (GeneGroup group : groups) {
            // A group whose key was only ever used as a parent has no gene, so each child is
            // wrapped and written alone. Because classify returns Neither for a gene-less group,
            // the Neither writer handles every such child.
            if(group.gene == null) {
                for (SequenceAnnotation subAnnotation : group.subAnnotations) {
                    GeneGroup wrapped = wrapAnnotation(subAnnotation);
                    List<String> strings = group.classify().bedLineWriter.writeLines(sequenceName, constrainScore, wrapped, mostExtensiveType);
                    for (String string : strings) {
                        out.println(string);
                    }
                }
            }
            else {
                List<String> strings = group.classify().bedLineWriter.writeLines(sequenceName, constrainScore, group, mostExtensiveType);
                for (String string : strings) {
                    out.println(string);
                }
            }
            // Advances by every annotation filed in the group, including children that were
            // written one by one.
            progress.advance(group.annotationCount);
        }
    }

    static GeneGroup wrapAnnotation(SequenceAnnotation subAnnotation) {
        GeneGroup wrapped = new GeneGroup();
        wrapped.setGene(subAnnotation);
        return wrapped;
    }
}
