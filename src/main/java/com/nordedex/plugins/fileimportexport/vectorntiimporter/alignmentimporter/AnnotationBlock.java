/*
 * Reads one annotation block from a pipe-delimited reader. The constructor reads how many
 * annotations follow, looks ahead past them to find the block's name line, then rewinds and parses
 * each annotation with readAnnotation. The length of the name is passed into every interval that
 * readAnnotation builds. If any interval is rejected, the block ends up with no annotations at
 * all. Callers get the name and a read-only view of the list.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.createAnnotation;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.createInterval;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.indexOfNth;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.lookupFeatureType;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.parseBoolean;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.parseQualifiers;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.skipLines;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.skipObjectBlocks;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.skipObjects;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.stripLabelPrefix;

/**
 * An annotation block contains a set of annotations on a document.
 */
class AnnotationBlock {
    /**
     * Token 1 of the line that follows the annotation objects; only its length feeds into
     * annotation parsing.
     */
    private final String name;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    public AnnotationBlock(BufferedReader reader) throws DocumentImportException, IOException {
        int count = new PipeDelimitedLine(reader).getIntToken(2);
        // The mark lets the annotations be reread after the look-ahead for the name; reset fails
        // if the skip reads past the 999999-character limit.
        reader.mark(999999);
        for (int i = 0; i < count; ++i) {
            skipObjectBlocks(reader, 0, false);
        }
        this.name = new PipeDelimitedLine(reader).getToken(1);
        reader.reset();
        // Once any annotation comes back null, cancelled stays true: the list is cleared and
        // nothing later is added, so the block is empty. The loop still runs count times so that
        // every annotation's lines are consumed.
        boolean cancelled = false;
        for (int i = 0; i < count; ++i) {
            SequenceAnnotation annotation = readAnnotation(reader, name.length());
            if (annotation == null) {
                cancelled = true;
                annotations.clear();
            } else if (!cancelled) {
                annotations.add(annotation);
            }
        }
        skipLines(reader, 1);
    }

    /**
     * Each annotation is laid out as a skipped line, then a line with the label in token 3 and a
     * description in token 10 (only if there are at least 11 tokens). Next comes a line with the
     * feature type code (token 1), complement flag (token 5) and min and max (tokens 6 and 7),
     * then a qualifier line whose token 2 is the qualifier count. The result is null when
     * createInterval rejects the range.
     */
    private static SequenceAnnotation readAnnotation(BufferedReader reader, int documentNameLength) throws IOException, DocumentImportException {
        skipLines(reader, 1);
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        String label = line.getToken(3);
        String description = line.getTokenCount() >= 11 ? line.getToken(10) : null;
        line = new PipeDelimitedLine(reader);
        String type = lookupFeatureType(line.getIntToken(1));
        // An empty label falls back to the feature type name.
        if ("".equals(label)) {
            label = type;
        }
        SequenceAnnotation annotation = createAnnotation(label, type, description);
        boolean complement = parseBoolean(line.getToken(5));
        int min = line.getIntToken(6);
        int max = line.getIntToken(7);
        boolean bad = false;
        try {
            annotation.addInterval(createInterval(min, max, complement, documentNameLength));
        } catch (DocumentImportException e) {
            bad = true;
        }
        line = new PipeDelimitedLine(reader);
        if (line.getIntToken(2) > 0) {
            String codeLine = line.getLine();
            if (codeLine == null) {
                throw new DocumentImportException("Reached end of file inside annotation");
            }
            int qualifierTagCount = 3;
            // Keeps the text from the index indexOfNth gives for the third '|', so only the
            // qualifier part is parsed.
            codeLine = codeLine.substring(indexOfNth(codeLine, "|", qualifierTagCount));
            codeLine = stripLabelPrefix(codeLine);
            for (Map.Entry<String, String> entry : parseQualifiers(codeLine).entrySet()) {
                annotation.addQualifier(entry.getKey(), entry.getValue());
            }
        }
        skipObjects(reader, 2);
        return bad ? null : annotation;
    }

    public String getName() {
        return name;
    }

    public List<SequenceAnnotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }
}
