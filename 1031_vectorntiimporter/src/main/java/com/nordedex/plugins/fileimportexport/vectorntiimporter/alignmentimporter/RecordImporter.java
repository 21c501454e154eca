/*
 * Reads one record laid out in a fixed line order and leaves document-specific parsing to
 * subclasses. parseRecord first builds the sequence and annotation readers, then skips fixed line
 * counts around the organism, taxonomy and qualifier lines, calls parseDocument, and skips one
 * closing line. All readers share the stream, so changing any skip count shifts every later read.
 * buildDocument hands the final sequence, annotations, graph and fields to the sequence reader.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldLineType;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class RecordImporter {

    protected abstract AnnotatedPluginDocument parseDocument(BufferedReader bufferedReader, SequenceDocumentReader sequenceDocumentReader, AnnotationSection annotationSection, Map<DocumentField, String> qualifiers) throws DocumentImportException, IOException;

    protected AnnotatedPluginDocument parseRecord(BufferedReader bufferedReader) throws IOException, DocumentImportException {
        // Constructed first and in this order, since each consumes its own lines from the stream.
        SequenceDocumentReader sequenceDocumentReader = new SequenceDocumentReader(bufferedReader);
        AnnotationSection annotationSection = new AnnotationSection(bufferedReader);
        VectorNtiUtils.skipLines(bufferedReader, 8);

        Map<DocumentField, String> qualifiers = new HashMap<DocumentField, String>();

        String organism = readOrganism(bufferedReader);
        if(organism != null) {
            qualifiers.put(DocumentField.ORGANISM_FIELD, organism);
        }
        VectorNtiUtils.skipLines(bufferedReader, 4);
        String taxonomy = readTaxonomy(bufferedReader);
        if(taxonomy != null) {
            qualifiers.put(DocumentField.TAXONOMY_FIELD, taxonomy);
        }

        VectorNtiUtils.skipLines(bufferedReader, 8);

        qualifiers.putAll(readQualifiers(bufferedReader));

        VectorNtiUtils.skipLines(bufferedReader, 4);

        AnnotatedPluginDocument annotatedPluginDocument = parseDocument(bufferedReader, sequenceDocumentReader, annotationSection, qualifiers);

        VectorNtiUtils.skipLines(bufferedReader, 1);

        return annotatedPluginDocument;
    }

    public static AnnotatedPluginDocument buildDocument(
            SequenceDocumentReader sequenceDocumentReader,
            NucleotideGraph nucleotideGraph, String finalSequence, List<SequenceAnnotation> allAnnotations,
            Map<DocumentField, String> qualifiers) throws DocumentImportException {
        return sequenceDocumentReader.toDocument(
                finalSequence, allAnnotations, nucleotideGraph, qualifiers
        );
    }

    /**
     * Field 2 holds a count; only a count of exactly 1 yields field 3 as the organism, otherwise
     * null. The line is consumed either way.
     */
    private static String readOrganism(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        String result;
        FieldReader fieldReader = new FieldReader(bufferedReader);
        if(fieldReader.intAt(2) == 1) {
            result = fieldReader.stringAt(3);
        }
        else {
            result = null;
        }
        VectorNtiUtils.skipLines(bufferedReader, 1);
        return result;
    }

    /**
     * Joins the field 2 count of names, starting at field 3, with ";". Example: count 3 with
     * fields A, B, C gives "A;B;C"; a count of 0 gives null.
     */
    private static String readTaxonomy(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        String result;
        FieldReader fieldReader = new FieldReader(bufferedReader);
        int taxonomyNodeCount = fieldReader.intAt(2);
        if(taxonomyNodeCount != 0) {
            StringBuilder builder = new StringBuilder(fieldReader.stringAt(3));
            for  (int i = 1; i < taxonomyNodeCount; i++) {
                builder.append(";").append(fieldReader.stringAt(3 + i));
            }
            result = builder.toString();
        }
        else {
            result = null;
        }
        VectorNtiUtils.skipLines(bufferedReader, 1);
        return result;
    }

    /**
     * Only when field 2 equals 2 are entries read; otherwise an empty map is returned and the line
     * is still skipped.
     */
    private static Map<DocumentField, String> readQualifiers(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        Map<DocumentField, String> qualifiers = new HashMap<DocumentField, String>();
        FieldReader fieldReader = new FieldReader(bufferedReader);
        if(fieldReader.intAt(2) == 2) {
            // the first entry holds key and value in one token, the second in two tokens
            String[] depositionResult = fieldReader.stringAt(3).split("\\\\v");
            if(depositionResult.length == 2 && depositionResult[0].equals(FieldLineType.COMBINED_FIELD.getKey().toUpperCase())) {
                qualifiers.put(FieldLineType.COMBINED_FIELD.getField(), depositionResult[1]);
            }
            if(fieldReader.stringAt(4).equals(FieldLineType.SPLIT_FIELD.getKey().toUpperCase())) {
                qualifiers.put(FieldLineType.SPLIT_FIELD.getField(), fieldReader.stringAt(5));
            }
        }
        VectorNtiUtils.skipLines(bufferedReader, 1);
        return qualifiers;
    }
}
