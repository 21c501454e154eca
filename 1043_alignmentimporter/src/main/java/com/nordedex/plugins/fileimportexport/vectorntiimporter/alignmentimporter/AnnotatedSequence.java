/*
 * Builds one sequence's annotations and residue text from the stream. The constructor reads ahead
 * past the annotation block to get field 1 of the row after it, which AlignmentParser passes on as
 * the sequence text. It then rewinds and parses each annotation, using that text's length to build
 * the intervals. The reader must be positioned at the annotation count row, and it is left just
 * past the sequence row.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class AnnotatedSequence {
    private final String name;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    AnnotatedSequence(BufferedReader reader) throws DocumentImportException, IOException {

        FieldReader annotationCountRow = new FieldReader(reader);
        // Field 2 holds the annotation count, and each annotation block is taken to span 8 lines;
        // zero means the next row is the sequence row.
        int annotationCount = annotationCountRow.getInt(2);
        // look ahead past the annotations to read the sequence, then come back for them
        reader.mark(999999);
        for (int i = 0; i < annotationCount; i++) {
            VectorNtiUtilities.skipLines(reader, 8);
        }

        FieldReader seqNameRow = new FieldReader(reader);
        name = seqNameRow.getString(1);
        // The rewind is needed because the intervals built in readAnnotation need the sequence
        // length, which only appears after the annotations.
        reader.reset();

        for (int i = 0; i < annotationCount; i++) {
            annotations.add(readAnnotation(reader, name.length()));
        }
        // Consumes the sequence row that was already read during the look-ahead.
        VectorNtiUtilities.skipLines(reader, 1);
    }

    /**
     * Reads one 8-line annotation block: a skipped line, a type row, a meta row, a qualifier count
     * row and 4 trailing lines.
     */
    private static SequenceAnnotation readAnnotation(BufferedReader reader, int nameLength) throws IOException, DocumentImportException {
        VectorNtiUtilities.skipLines(reader, 1);
        SequenceAnnotation annotation;

        String typeName = new FieldReader(reader).getString(3);
        FieldReader metaRow = new FieldReader(reader);
        // Field 1 is a feature code converted by VectorNtiUtilities, and field 10 is passed only
        // when the row has at least 11 fields (indices 0 to 10), otherwise null.
        annotation = VectorNtiUtilities.createAnnotation(typeName, VectorNtiUtilities.convertFeatureCode(metaRow.getInt(1)), metaRow.getFieldCount() >= 11 ? metaRow.getString(10) : null);

        boolean isComplement = VectorNtiUtilities.parseFlag(metaRow.getString(5));
        // Fields 6 and 7 give the interval ends and field 5 the strand flag; the sequence length
        // is passed along with them.
        annotation.addInterval(VectorNtiUtilities.createInterval(metaRow.getInt(6), metaRow.getInt(7), isComplement, nameLength));

        FieldReader qualifierCountRow = new FieldReader(reader);
        int qualifierCount = qualifierCountRow.getInt(2);
        if(qualifierCount > 0) {
            String qualString = qualifierCountRow.readNextLine();
            if(qualString == null) {
                throw new DocumentImportException("Reached end of file inside annotation");
            }
            // The qualifier text starts at the index indexOfNth returns for the third bar, so that
            // bar is included before cleaning.
            int secondBar = VectorNtiUtilities.indexOfNth(qualString, "|", 3);
            String qualifiersString = VectorNtiUtilities.cleanQualifierText(qualString.substring(secondBar));
            Map<String, String> qualifiers = VectorNtiUtilities.parseQualifiers(qualifiersString);
            for (Map.Entry<String, String> entry : qualifiers.entrySet()) {
                annotation.addQualifier(entry.getKey(), entry.getValue());
            }
        }

        VectorNtiUtilities.skipLines(reader, 4);
        return annotation;
    }

    String getName() {
        return name;
    }

    List<SequenceAnnotation> getAnnotations() {
        // Callers get a read-only view, so the list can only be filled by the constructor.
        return Collections.unmodifiableList(annotations);
    }
}
