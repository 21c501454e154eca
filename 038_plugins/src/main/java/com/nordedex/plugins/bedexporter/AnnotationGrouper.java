package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.plugins.d;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Separates annotations into groups that correspond to BED annotations, and annotations to appear in separate BED annotations.
 * This is done by examining the value of the primary group qualifier and grouping them according to that.
 * Those without that qualifier are examined for the secondary group qualifier.
 * If both those qualifiers are empty, the annotations are put into their own separate BED entries.
 */
public class AnnotationGrouper {
    /**
     * Named groups keep first-seen order, so output follows annotation order.
     */
    final Map<String, AnnotationGroup> groups = new LinkedHashMap<String, AnnotationGroup>();
    final List<SequenceAnnotation> unnamedAnnotations = new ArrayList<SequenceAnnotation>();
    private final d progress;
    private final boolean clampScore;

    AnnotationGrouper(List<SequenceAnnotation> annotations, d progress, boolean clampScore) {
        this.progress = progress;
        this.clampScore = clampScore;
        for (SequenceAnnotation annotation : annotations) {
            // One progress unit per annotation grouped, half of the total set up by the exporter.
            progress.a();
            String annotationGroup = annotation.getQualifierValue(com.nordedex.fileimportexport.annotationimporter.a.b);
            // The primary-group qualifier wins. Only when it is empty is the secondary qualifier
            // used, and those annotations join as non-primary members.
            if ("".equals(annotationGroup)) {
                annotationGroup = annotation.getQualifierValue(com.nordedex.fileimportexport.annotationimporter.a.a_3);
                if ("".equals(annotationGroup)) {
                    unnamedAnnotations.add(annotation);
                } else {
                    getGroup(annotationGroup).addAnnotation(annotation);
                }
            } else {
                // A later primary with the same group name is passed to addPrimary again; how
                // repeats are handled is up to AnnotationGroup.
                getGroup(annotationGroup).addPrimary(annotation);
            }
        }
    }

    private AnnotationGroup getGroup(String groupName) {
        AnnotationGroup group = groups.get(groupName);
        if (group == null) {
            group = new AnnotationGroup();
            groups.put(groupName, group);
            return group;
        }
        return group;
    }

    void write(String chromosome, PrintWriter writer) throws IOException {
        List<AnnotationGroup> allGroups = new ArrayList<AnnotationGroup>();
        // Each annotation with neither qualifier becomes its own one-member group, written before
        // all named groups.
        for (SequenceAnnotation unnamedAnnotation : unnamedAnnotations) {
            allGroups.add(toGroup(unnamedAnnotation));
        }
        // Only named groups decide the shared type, so unnamed single groups are written at that
        // width too.
        Type allGroupsType = determineType(groups.values()); // all groups must have the same number of entries so each line is the same length
        allGroups.addAll(groups.values());
        writeLines(chromosome, writer, allGroups, allGroupsType);
    }

    /**
     * Determines the BED Annotation Type that 'fits' all of the given groups.  In general, this will be the most specific
     * Type that is appropriate for all the groups.
     *
     * @param groups the annotation groups to test
     * @return the type that all the Groups match, with the most specific type taking preference.
     */
    private Type determineType(Collection<AnnotationGroup> groups) {
        boolean prokaryotic = false;
        boolean eukaryotic = false;
        for (AnnotationGroup group : groups) {
            Type type = group.getType();
            if (type == Type.Prokaryotic) {
                // Mixing Prokaryotic and Eukaryotic groups falls back to Neither, because no wider
                // shared column layout exists. JustGene and Neither groups do not affect the
                // result.
                if (eukaryotic) {
                    return Type.Neither;
                }
                prokaryotic = true;
            } else if (type == Type.Eukaryotic) {
                if (prokaryotic) {
                    return Type.Neither;
                }
                eukaryotic = true;
            }
        }
        if (prokaryotic) {
            return Type.Prokaryotic;
        } else if (eukaryotic) {
            return Type.Eukaryotic;
        } else {
            return Type.Neither;
        }
    }

    /**
     * Iterates over the given group and writes out the BED lines that correspond to them.
     * @param chromosome chromosome name that should be written for column 1 (e.g. chr1)
     * @param writer where the lines will be written to
     * @param groupsList the groups to write the lines for.
     * @param allGroupsType the most specific common Type to be answered by all the groups in groupsList.
     */
    private void writeLines(String chromosome, PrintWriter writer, Collection<AnnotationGroup> groupsList, Type allGroupsType) {
        for (AnnotationGroup group : groupsList) {
            // Each group is formatted by its own type, but column count follows allGroupsType.
            for (String line : group.getType().bedLineWriter.formatLines(chromosome, clampScore, group, allGroupsType)) {
                writer.println(line);
            }
            // The second progress unit for each annotation in the group, completing the doubled
            // total.
            progress.a(group.count);
        }
    }

    static AnnotationGroup toGroup(SequenceAnnotation unnamedAnnotation) {
        AnnotationGroup group = new AnnotationGroup();
        group.addAnnotation(unnamedAnnotation);
        return group;
    }
}
