/*
 * Turns the qualifiers of a GenBank source annotation into document fields, using a table of
 * qualifier names and descriptions that is read once from a tab-separated resource when the class
 * loads. Only qualifiers listed in that table become fields. The document must have exactly one
 * source annotation, with one interval that covers the whole sequence.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Document fields for the qualifiers of a GenBank source annotation, described by the entries in source_qualifiers.tsv.
 */
public class SourceQualifierFields {
    /**
     * Loaded when the class initialises. Outside tests a read failure throws, while inside tests
     * it gives an empty table.
     */
    private static final Map<String, String> QUALIFIER_DESCRIPTIONS = loadQualifierDescriptions(!TestGeneious.isRunningTest());

    /*
     * Reads tab separated lines of qualifier name and description.
     */
    static Map<String, String> loadQualifierDescriptions(boolean shouldThrowException) {
        File qualifierFile = getQualifierFile();

        // A missing resource, which is tolerated only in headless mode, means no qualifier becomes
        // a field.
        if(qualifierFile == null) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<String, String>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(qualifierFile));
            String line = null;
            while((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                result.put(fields[0], fields[1]);
            }
        } catch(IOException e) {
            e.printStackTrace();
            if(shouldThrowException) {
                throw new RuntimeException(e);
            } else {
                return Collections.emptyMap();
            }
        } finally {
            // Closes the reader on every path, including after a read failure.
            GeneralUtilities.attemptClose(reader);
        }
        return result;
    }

    /**
     * A missing resource is tolerated only in headless mode; otherwise the IllegalStateException
     * is rethrown.
     */
    static File getQualifierFile() {
        try {
            return FileUtilities.getResourceForClass(SourceQualifierFields.class, "source_qualifiers.tsv");
        } catch(IllegalStateException ex) {
            if(Geneious.isHeadless()) {
                return null;
            }
            throw ex;
        }
    }

    static Map<DocumentField, String> getSourceQualifierFields(GenBankSequenceDocument document) {
        // The LinkedHashMap keeps the qualifiers in annotation order. Each field uses the
        // qualifier name as both its name and its code, so a repeated qualifier name creates an
        // equal-named field again.
        Map<DocumentField, String> fields = new LinkedHashMap<DocumentField, String>();
        for(SequenceAnnotationQualifier qualifier : getSourceQualifiers(document)) {
            String name = qualifier.getName();
            if(QUALIFIER_DESCRIPTIONS.containsKey(name)) {
                fields.put(DocumentField.createStringField(name, QUALIFIER_DESCRIPTIONS.get(name), name, false, true), qualifier.getValue());
            }
        }
        return fields;
    }

    private static List<SequenceAnnotationQualifier> getSourceQualifiers(GenBankSequenceDocument document) {
        List<SequenceAnnotation> sources = SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "source");
        if(sources.size() != 1) {
            return Collections.emptyList(); // Only a single source annotation is used
        }
        SequenceAnnotation sourceAnnotation = sources.get(0);
        List<SequenceAnnotationInterval> sourceIntervals = sourceAnnotation.getIntervals();
        if(sourceIntervals.size() != 1) {
            return Collections.emptyList(); // Only a source annotation with a single interval is used
        }
        SequenceAnnotationInterval sourceInterval = sourceIntervals.get(0);
        // Interval indices are 1-based here, so the interval must run from 1 to the sequence
        // length, for example 1..500 for a 500-residue sequence.
        if(sourceInterval.getMinimumIndex() != 1 || sourceInterval.getMaximumIndex() != document.getSequenceLength()) {
            return Collections.emptyList(); // The source interval doesn't cover the whole sequence
        }
        return sourceAnnotation.getQualifiers();
    }
}
