/*
 * Turns qualifiers on a record's source feature into document fields, using a tab-separated table
 * of qualifier names and descriptions loaded once when the class initializes. The document calls
 * getSourceFields to fill default field values; only qualifiers listed in the table become fields,
 * and only when the document has exactly one source feature that covers the whole sequence.
 * Failures to load the table throw outside tests and leave an empty table in tests, and a missing
 * resource in headless mode also gives an empty table.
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

public class SourceQualifiers {
    /**
     * Loaded once; a read error throws outside test runs but only gives an empty map in tests.
     */
    private static final Map<String, String> qualifierNames = loadQualifierNames(!TestGeneious.isRunningTest());

    /**
     * Each line is split on tabs: the first column is the qualifier name and the second its
     * description, and a later line with the same name replaces an earlier one. A line without a
     * tab makes parts[1] throw. The reader is closed in every case.
     */
    static Map<String, String> loadQualifierNames(boolean crashHard) {
        File file = getQualifierFile();
        if(file == null) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                result.put(parts[0], parts[1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (crashHard) {
                throw new RuntimeException(e);
            } else {
                return Collections.emptyMap();
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return result;
    }

    /**
     * A missing resource makes getResourceForClass throw IllegalStateException; in headless mode
     * that gives null and an empty table, otherwise the exception is rethrown.
     */
    static File getQualifierFile() {
        try {
            return FileUtilities.getResourceForClass(SourceQualifiers.class, "source_qualifiers.tsv");
        } catch (IllegalStateException e) {
            if(Geneious.isHeadless()) {
                return null;
            }
            throw e;
        }
    }

    /**
     * A LinkedHashMap keeps the qualifiers' order; each listed name becomes a string field whose
     * code and name are the qualifier name and whose description comes from the table.
     */
    static Map<DocumentField, String> getSourceFields(GenBankSequenceDocument document) {
        Map<DocumentField, String> source = new LinkedHashMap<DocumentField, String>();
        for(SequenceAnnotationQualifier qualifier : getSourceQualifiers(document)) {
            String name = qualifier.getName();
            if(qualifierNames.containsKey(name)) {
                source.put(DocumentField.createStringField(name, qualifierNames.get(name), name, false, true), qualifier.getValue());
            }
        }
        return source;
    }

    /**
     * Only a single source annotation with one interval from 1 to the sequence length counts, e.g.
     * 1..500 on a 500-residue sequence. Two source features, a split location or 2..500 all give
     * an empty list.
     */
    private static List<SequenceAnnotationQualifier> getSourceQualifiers(GenBankSequenceDocument document) {
        List<SequenceAnnotation> sourceAnnotations = SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "source");
        if(sourceAnnotations.size() != 1) {
            return Collections.emptyList();
        }
        SequenceAnnotation source = sourceAnnotations.get(0);
        List<SequenceAnnotationInterval> intervals = source.getIntervals();
        if(intervals.size() != 1) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval interval = intervals.get(0);
        if(interval.getMinimumIndex() != 1 || interval.getMaximumIndex() != document.getSequenceLength()) {
            return Collections.emptyList();
        }
        return source.getQualifiers();

    }
}
