/*
 * Scans a feature text file line by line and collects the annotations that the feature parsers
 * build from it. Each trimmed line goes to the first parser whose matches accepts it. That parser
 * then reads the rest of its block from the same reader, so scanning resumes after the block.
 * Lines that no parser matches are skipped. Names from failed parses, and enzyme names that
 * parseEnzymes could not match, build up in one list per instance across every call, and
 * getUnparsedFeatures exposes that list.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeMatcher;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser.FeatureParser;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser.SiteFeatureParser;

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

public class FeatureFileReader {

    /**
     * Every reader shares these parser instances, and each instance keeps the name of the last
     * feature it parsed in its name field.
     */
    private static final List<FeatureParser> parsers = FeatureParser.defaultParsers();
    private static final FeatureParser restrictionSiteParser = new SiteFeatureParser();

    /**
     * Not cleared between calls, so a second parse on the same instance adds to the names from the
     * first; parseFeatures may add the same name more than once.
     */
    private final List<String> unparsedNames= new ArrayList<String>();

    List<SequenceAnnotation> parseFeatures(File file, int length) throws IOException, DocumentImportException {
        return parseFeaturesWith(file, length, parsers);
    }

    private List<SequenceAnnotation> parseFeaturesWith(File file, int length, List<FeatureParser> parsers) throws IOException, DocumentImportException {
        List<SequenceAnnotation> features = new ArrayList<SequenceAnnotation>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while((line = reader.readLine()) != null) {
            line = line.trim();
            for(FeatureParser parser : parsers) {
                // The first matching parser wins, so list order decides which parser handles a
                // line that matches more than one.
                if(parser.matches(line)) {
                    List<SequenceAnnotation> parsed = parser.parse(line, reader, length);
                    if(parsed != null) {
                        features.addAll(parsed);
                    } else {
                        // A null result marks a failed block; the parser's name at this point is
                        // whatever its parseBlock last set, such as a signal's name set before its
                        // intervals failed.
                        unparsedNames.add(parser.getName());
                    }
                    // Without the break, a later parser could try to read the same line again
                    // after the block had already been consumed.
                    break;
                }
            }
        }
        return features;
    }

    public List<String> getUnparsedFeatures() {
        return Collections.unmodifiableList(unparsedNames);
    }

    /**
     * Scans the feature file for restriction sites and returns an enzyme set.
     * @param file the feature file
     * @param length the length of the sequence
     * @return the enzymes
     * @throws IOException
     * @throws DocumentImportException
     */
    public EnzymeSet parseEnzymes(File file, int length) throws IOException, DocumentImportException {
        Set<String> unrecognised = new HashSet<String>();
        // Only the site parser runs, so motif and signal lines are skipped rather than parsed.
        List<SequenceAnnotation> annotations = parseFeaturesWith(file, length, Collections.singletonList(restrictionSiteParser));
        Set enzymes = new HashSet();
        for (SequenceAnnotation annotation : annotations) {
            Set currentEnzymes = EnzymeMatcher.findEnzymes(false, annotation);
            if(currentEnzymes.isEmpty()) {
                // A site name may join several enzymes with ", ", so "A, B" records both "A" and
                // "B" when neither is matched; the set removes repeats within this call.
                unrecognised.addAll(Arrays.asList(annotation.getName().split(", ")));
            }
            enzymes.addAll(currentEnzymes);
        }
        if(!unrecognised.isEmpty()) {            
            unparsedNames.addAll(unrecognised);
        }
        // The enzyme set is named after the file, for example "x.txt enzymes".
        return new EnzymeSet(file.getName() + " enzymes", enzymes);
    }

}
