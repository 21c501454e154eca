/*
 * Sorts annotations into groups keyed by their gene qualifier, falling back to their track
 * qualifier, and writes each group as BED lines. The constructor does the sorting and calls
 * progress.beginItem once per annotation. write then emits every ungrouped annotation as a
 * one-member group, followed by the named groups in first-seen order, and calls
 * progress.finishItem once per group written. The BED flavour is chosen from the named groups only
 * and passed to every group's line writer, so construct the writer once and then call write.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.fileimportexport.annotationimporter.QualifierNames;
import com.nordedex.geneious.plugins.ExportProgress;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a list of annotations as BED lines, grouped by gene or track
 */
public class BedAnnotationWriter {

    private interface GroupLabeler {
        String label(AnnotationGroup group);
    }

    /**
     * Keyed by gene or track name. Insertion order is kept, so groups are written in the order
     * their first annotation appeared.
     */
    final Map<String, AnnotationGroup> groups = new LinkedHashMap<String, AnnotationGroup>();
    /**
     * Annotations whose gene and track qualifiers are both empty; each one becomes its own group
     * at write time.
     */
    final List<SequenceAnnotation> ungrouped = new ArrayList<SequenceAnnotation>();
    private final boolean writeAll;

    private final ExportProgress progress;

    BedAnnotationWriter(List<SequenceAnnotation> annotations, ExportProgress progress, boolean writeAll) {
        this.progress = progress;
        this.writeAll = writeAll;
        for (SequenceAnnotation annotation : annotations) {
            progress.beginItem();

            String gene = annotation.getQualifierValue(QualifierNames.GENE_QUALIFIER);
            // Only an empty gene value falls back to the track name, and an annotation with both
            // values empty is left ungrouped.
            if("".equals(gene)) {
                String trackName = annotation.getQualifierValue(QualifierNames.TRACK_QUALIFIER);
                if("".equals(trackName)) {
                    ungrouped.add(annotation);
                } else {
                    AnnotationGroup group = getOrCreateGroup(trackName);
                    group.addToGroup(annotation);
                }
            } else {
                AnnotationGroup group = getOrCreateGroup(gene);
                group.addAnnotation(annotation);
            }
        }
    }

    private AnnotationGroup getOrCreateGroup(String name) {
        AnnotationGroup group = groups.get(name);
        if(group == null) {
            group = new AnnotationGroup();
            groups.put(name, group);
        }
        return group;
    }

    /**
     * Ungrouped annotations go first in the output, then the named groups.
     */
    void write(String trackName, PrintWriter printWriter) throws IOException {
        Collection<AnnotationGroup> groupList = new ArrayList<AnnotationGroup>();

        for (SequenceAnnotation ungrouped : ungrouped) {
            groupList.add(groupOf(ungrouped));
        }
        
        //detect type from groups before we add things from ungrouped that might be ambiguous as to what they are.
        Type formatType = detectType(groups.values());

        groupList.addAll(groups.values());
        writeGroups(trackName, printWriter, groupList, formatType);
    }
    
    /**
     * Returns Neither as soon as both strict types have appeared. For example, Prokaryotic,
     * Neither, Prokaryotic gives Prokaryotic, while Prokaryotic then Eukaryotic gives Neither.
     * Groups of type Neither never decide the result.
     */
    private Type detectType(Collection<AnnotationGroup> values) {
        boolean prokaryotic = false;
        boolean eukaryotic = false;
        for(AnnotationGroup group : values) {
            Type groupType = group.type();
            if(groupType == Type.Prokaryotic) {
                if(eukaryotic) {
                    return Type.Neither;
                }
                prokaryotic = true;
            } else if(groupType == Type.Eukaryotic) {
                if(prokaryotic) {
                    return Type.Neither;
                }
                eukaryotic = true;
            }
        }

        //if we got here, the groups don't mix prokaryotic and eukaryotic types
        if(prokaryotic) { //all typed groups are prokaryotic
            return Type.Prokaryotic;
        } else if(eukaryotic) { //all typed groups are eukaryotic
            return Type.Eukaryotic;
        }
        //no groups have a strict type
        return Type.Neither;
    }

    private void writeGroups(String trackName, PrintWriter printWriter, Collection<AnnotationGroup> groupList, Type foundType) {
        for (AnnotationGroup group: groupList) {
            // Each group picks its line writer from its own type, but every writer receives the
            // same detected type.
            List<String> bedLines = group.type().bedLineWriter.toBedLines(trackName, writeAll, group, foundType);
            for(String bedLine : bedLines) {
                printWriter.println(bedLine);
            }
            progress.finishItem(group.name);
        }
    }

    static AnnotationGroup groupOf(SequenceAnnotation annotation) {
        AnnotationGroup group = new AnnotationGroup();
        group.addToGroup(annotation);
        return group;
    }
}
