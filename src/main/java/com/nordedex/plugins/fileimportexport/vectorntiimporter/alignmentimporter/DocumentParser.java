/*
 * Parses the header of one sequence document record. readDocument reads a DocumentFactory and an
 * AnnotationBlock in that order. It then collects organism, taxonomy and replicon-related
 * qualifiers at fixed line offsets and passes everything to the subclass's buildDocument, which
 * reads the rest of the record. Because the skip counts are fixed, the record layout must match
 * exactly, and the reader is left wherever buildDocument stops.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.NtiFieldType;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.skipLines;

abstract class DocumentParser {
    protected abstract AnnotatedPluginDocument buildDocument(BufferedReader reader, DocumentFactory key, AnnotationBlock annotationBlock, Map<DocumentField, String> qualifiers) throws DocumentImportException, IOException;

    protected AnnotatedPluginDocument readDocument(BufferedReader reader) throws IOException, DocumentImportException {
        DocumentFactory key = new DocumentFactory(reader);
        AnnotationBlock annotationBlock = new AnnotationBlock(reader);
        // The fixed skips of 8, 4 and 8 lines step over the fields between the ones that are read;
        // each read* helper also consumes one trailing line.
        skipLines(reader, 8);
        Map<DocumentField, String> qualifiers = new HashMap<DocumentField, String>();
        String organism = readOrganism(reader);
        if (organism != null) {
            qualifiers.put(DocumentField.ORGANISM_FIELD, organism);
        }
        skipLines(reader, 4);
        String taxonomy = readTaxonomy(reader);
        if (taxonomy != null) {
            qualifiers.put(DocumentField.TAXONOMY_FIELD, taxonomy);
        }
        skipLines(reader, 8);
        qualifiers.putAll(readQualifiers(reader));
        return buildDocument(reader, key, annotationBlock, qualifiers);
    }

    public static AnnotatedPluginDocument createDocument(DocumentFactory key, NucleotideGraph nucleotideGraph, String name, List<SequenceAnnotation> annotations, Map<DocumentField, String> qualifiers) throws DocumentImportException {
        return key.toDocument(name, annotations, nucleotideGraph, qualifiers);
    }

    /**
     * The organism is token 3, taken only when token 2 is exactly 1; otherwise it is null and no
     * field is set.
     */
    private static String readOrganism(BufferedReader reader) throws DocumentImportException, IOException {
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        String organism;
        if (line.getIntToken(2) == 1) {
            organism = line.getToken(3);
        } else {
            organism = null;
        }
        skipLines(reader, 1);
        return organism;
    }

    /**
     * Token 2 gives how many names follow from token 3 on, and they are joined with ';'. For
     * example, a count of 3 with tokens A, B, C gives "A;B;C". A count of 0 gives null.
     */
    private static String readTaxonomy(BufferedReader reader) throws DocumentImportException, IOException {
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        int count = line.getIntToken(2);
        String taxonomy;
        if (count == 0) {
            taxonomy = null;
        } else {
            StringBuilder taxonomyBuilder = new StringBuilder(line.getToken(3));
            for (int i = 1; i < count; ++i) {
                taxonomyBuilder.append(";").append(line.getToken(3 + i));
            }
            taxonomy = taxonomyBuilder.toString();
        }
        skipLines(reader, 1);
        return taxonomy;
    }

    /**
     * This is read only when token 2 is exactly 2. Token 3 is split on a literal backslash-v; when
     * it has two parts and the first equals the replicon type name in upper case, the second part
     * is stored. Separately, when token 4 equals the extra-chromosome name in upper case, token 5
     * is stored.
     */
    private static Map<DocumentField, String> readQualifiers(BufferedReader reader) throws DocumentImportException, IOException {
        Map<DocumentField, String> qualifiers = new HashMap<DocumentField, String>();
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        if (line.getIntToken(2) == 2) {
            String[] tokens = line.getToken(3).split("\\\\v");
            if (tokens.length == 2 && tokens[0].equals(NtiFieldType.repliconType.getName().toUpperCase())) {
                qualifiers.put(NtiFieldType.repliconType.toDocumentField(), tokens[1]);
            }
            if (line.getToken(4).equals(NtiFieldType.extraChromosomeReplication.getName().toUpperCase())) {
                qualifiers.put(NtiFieldType.extraChromosomeReplication.toDocumentField(), line.getToken(5));
            }
        }
        skipLines(reader, 1);
        return qualifiers;
    }
}
