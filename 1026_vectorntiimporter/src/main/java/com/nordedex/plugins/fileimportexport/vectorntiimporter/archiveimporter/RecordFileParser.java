/*
 * Scans a text file line by line and offers each trimmed line to a list of AnnotationParsers. The
 * first parser that accepts a line parses it and may read more lines from the same reader.
 * Returned annotations are collected; a null result instead records that parser's name in
 * enzymeNames. enzymeNames is instance state that grows across every parse call. parseEnzymeSet
 * runs only the restriction-site parser, turns the found sites into enzymes, and adds the names of
 * sites it cannot resolve.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteFinder;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers.AnnotationParser;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.RestrictionSiteParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordFileParser {

    /**
     * Static, so every instance shares the same parser list and restriction-site parser.
     */
    private static final List<AnnotationParser> parsers = AnnotationParser.allParsers();
    private static final AnnotationParser enzymeParser = new RestrictionSiteParser();
    /**
     * Never cleared, so names from every parse call on this instance accumulate.
     */
    private final List<String> enzymeNames = new ArrayList<>();

    List<SequenceAnnotation> parseAnnotations(File file, final int length) throws IOException, DocumentImportException {
        return parseAnnotations(file, length, parsers);
    }

    private List<SequenceAnnotation> parseAnnotations(File file, final int length, List<AnnotationParser> parsers) throws IOException, DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            outer:
            for(AnnotationParser parser : parsers) {
                line = line.trim();
                // The first parser in list order that accepts the line wins, and lines no parser
                // accepts are skipped.
                if(parser.canParse(line)) {
                    List<SequenceAnnotation> annotationList = parser.parse(line, reader, length);
                    if (annotationList == null) {
                        enzymeNames.add(parser.getName());
                    }
                    else {
                        annotations.addAll(annotationList);
                    }
                    break outer;
                }
            }
        }
        return annotations;
    }

    public List<String> getEnzymeNames() {
        return Collections.unmodifiableList(enzymeNames);
    }

    /**
     * A site with no matching enzyme has its name split on ", ", so "A, B" adds A and B to the
     * unresolved names. The set removes duplicates before they are appended to enzymeNames.
     */
    public EnzymeSet parseEnzymeSet(File file, final int length) throws IOException, DocumentImportException {
        Set<String> notFound = new HashSet<>();
        List<SequenceAnnotation> candidates = parseAnnotations(file, length, Collections.singletonList(enzymeParser));
        Set<RestrictionEnzyme> actual = new HashSet<>();
        for(SequenceAnnotation annotation : candidates) {
            Set<RestrictionEnzyme> found = RestrictionSiteFinder.findEnzymes(false, annotation);
            if(found.isEmpty()) {
                notFound.addAll(Arrays.asList(annotation.getName().split(", ")));
            }
            actual.addAll(found);
        }
        enzymeNames.addAll(notFound);
        return new EnzymeSet(file.getName() + " enzymes", actual);
    }


}
