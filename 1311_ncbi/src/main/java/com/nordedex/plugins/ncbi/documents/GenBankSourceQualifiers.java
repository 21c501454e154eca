/*
 * Maps the qualifiers of a document's source annotation to display fields, using a table of
 * qualifier names and display names that is loaded once when the class initialises.
 * loadQualifierNames fills the shared qualifierNames map from the bundled tab-separated resource.
 * getSourceFieldMap asks getSourceQualifiers for the qualifiers of a source annotation that covers
 * the whole sequence, and keeps only those named in that table. getResourceFile locates the same
 * resource as a file, separately from the table.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ResourceNotFoundException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for dealing with those source qualifiers which are interpreted by Geneious. The qualifier names
 * and their display names are read from the bundled source_qualifiers.tsv resource.
 */
public class GenBankSourceQualifiers {

    /**
     * Loaded during class initialisation. Outside tests, a read failure throws, and so does a
     * missing resource unless headless; under tests both give an empty table, so every later
     * lookup finds nothing.
     */
    private static final Map<String,String> qualifierNames = loadQualifierNames(!TestGeneious.isRunningTest());

    static Map<String,String> loadQualifierNames(boolean failOnError) {
        InputStream stream = GenBankSourceQualifiers.class.getResourceAsStream("source_qualifiers.tsv");
        // In headless mode a missing resource gives an empty table whatever failOnError says;
        // otherwise failOnError decides between throwing and returning an empty table.
        if (stream == null) {
            if(Geneious.isHeadless()) {
                return Collections.emptyMap();
            }
            if(failOnError) {
                throw new RuntimeException("Could not find bundled resource: source_qualifiers.tsv");
            }
            else {
                return Collections.emptyMap();
            }
        }
        Map<String,String> fieldNames = new HashMap<String, String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line must hold at least two tab-separated columns, the qualifier name and
                // then its display name. Further columns are ignored, and a repeated name keeps
                // the last display name read.
                String[] columns = line.split("\t");
                fieldNames.put(columns[0], columns[1]);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // Entries read before the error are discarded, so the caller gets either an exception
            // or an empty map, never a partial table.
            if(failOnError) {
                throw new RuntimeException(e);
            } else {
                return Collections.emptyMap();
            }
        }
        return fieldNames;
    }

    static File getResourceFile() {
        try {
            return FileUtilities.getResourceForClass(GenBankSourceQualifiers.class, "source_qualifiers.tsv");
        } catch (ResourceNotFoundException e) {
            if(Geneious.isHeadless()) {
                return null;
            }
            // ResourceNotFoundException is rethrown here without a throws clause, so it is
            // unchecked; in headless mode the caller gets null instead.
            throw e;
        }
    }

    static Map<DocumentField, String> getSourceFieldMap(GenBankSequenceDocument document) {
        // LinkedHashMap keeps the fields in the same order as the qualifiers on the source
        // annotation.
        Map<DocumentField, String> sourceFields = new LinkedHashMap<DocumentField, String>();
        List<SequenceAnnotationQualifier> qualifiers = getSourceQualifiers(document);
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            String name = qualifier.getName();
            // Qualifiers absent from the loaded table are dropped, so an empty table always yields
            // an empty map.
            if(qualifierNames.containsKey(name)) {
                DocumentField sourceField = DocumentField.createStringField(name, qualifierNames.get(name), name, false, true);
                sourceFields.put(sourceField, qualifier.getValue());
            }
        }
        return sourceFields;
    }

    /**
     * Get the source qualifiers for this document.
     * <p>
     * Qualifiers are only returned when the document has exactly one source annotation, and that annotation has a
     * single interval spanning the entire sequence.
     *
     * @param document The document to get the source qualifiers for
     * @return The source qualifiers for this document
     */
    private static List<SequenceAnnotationQualifier> getSourceQualifiers(GenBankSequenceDocument document) {
        List<SequenceAnnotation> sourceAnnotations = SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "source");
        if(sourceAnnotations.size() != 1) {
            return Collections.emptyList();
        }
        SequenceAnnotation annotation = sourceAnnotations.get(0);
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(intervals.size() != 1) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval interval = intervals.get(0);
        // The single interval must run from 1 to the sequence length, e.g. 1..500 for a
        // 500-residue sequence; a source covering 2..500 gives no qualifiers.
        if(interval.getMinimumIndex() == 1 && interval.getMaximumIndex() == document.getSequenceLength()) {
            return annotation.getQualifiers();
        }
        return Collections.emptyList();
    }


}
