/*
 * Reads one annotation section from the line-based stream. The constructor reads the annotation
 * count and looks ahead past every annotation to reach the section name that follows them. It then
 * rewinds with mark/reset and parses each annotation with parseAnnotation, passing the name's
 * length as the dot count for each interval. Afterwards the reader sits just past the name, and
 * callers read the parsed name and annotations through the getters.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Parses a section where annotations are listed with their locations,
 * then their names, qualifiers, etc., followed by the name of the section.
 */
class AnnotationSection {
    private final String name;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    public AnnotationSection(BufferedReader reader) throws DocumentImportException, IOException {
        // Field 2 of the first line holds how many annotations follow; with zero, both loops do
        // nothing and the next read is taken as the name.
        int annotationCount = new FieldReader(reader).readInt(2);
        // The name comes after the annotations but is needed to parse them, so the position is
        // marked first; if the look-ahead reads more than 999999 characters before reset,
        // BufferedReader.reset throws IOException.
        reader.mark(999999);
        for(int i = 0; i < annotationCount; i++) {
            // The look-ahead assumes each annotation spans exactly what skipFields(reader, 8)
            // passes over.
            VectorNtiUtils.skipFields(reader, 8); // skip past the annotations to reach the name that follows them
        }
        name = new FieldReader(reader).readField(1);
        reader.reset(); // back to where we were
        for(int i = 0; i < annotationCount; i++) {
            annotations.add(parseAnnotation(reader, name.length()));
        }
        // Steps past the name, which was only read during the look-ahead and then rewound.
        VectorNtiUtils.skipFields(reader, 1);
    }

    /**
     * Reads one annotation record in this order: a skipped field; the type from field 3; then a
     * line with the date in field 1, an optional field 10 when the line has at least 11 fields,
     * the strand token in field 5, and start and end in fields 6 and 7. A qualifier line and four
     * skipped fields follow. Exactly one interval is added to each annotation.
     */
    private static SequenceAnnotation parseAnnotation(BufferedReader br, int dotCount) throws IOException, DocumentImportException {
        VectorNtiUtils.skipFields(br, 1);
        String annotationType = new FieldReader(br).readField(3);
        FieldReader annotationReader = new FieldReader(br);
        Date date = VectorNtiUtils.toDate(annotationReader.readInt(1));
        String numLines = annotationReader.fieldCount() >= 11 ? annotationReader.readField(10) : null;
        SequenceAnnotation annotation = VectorNtiUtils.createAnnotation(annotationType, date, numLines);

        String complementToken = annotationReader.readField(5);
        boolean complement = VectorNtiUtils.parseStrand(complementToken);
        int start = annotationReader.readInt(6);
        int end = annotationReader.readInt(7);
        annotation.addInterval(VectorNtiUtils.createInterval(start, end, complement, dotCount));

        FieldReader qualifiersReader = new FieldReader(br);
        int qualifierCount = qualifiersReader.readInt(2);
        // A count of zero or less means no qualifier text is read for this record.
        if(qualifierCount > 0) {
            String qualifierString = qualifiersReader.readLine();
            if(qualifierString == null) {
                throw new DocumentImportException("Reached end of file inside annotation");
            }
            // Keeps the text from the index indexOfNth gives for the third "|" onwards; that
            // remainder is split into qualifier pairs.
            qualifierString = qualifierString.substring(VectorNtiUtils.indexOfNth(qualifierString, "|", 3));

            Map<String, String> qualifiers = VectorNtiUtils.toQualifierMap(VectorNtiUtils.splitQualifiers(qualifierString));
            for (Map.Entry<String, String> entry: qualifiers.entrySet()) {
                annotation.addQualifier(entry.getKey(), entry.getValue());
            }
        }

        VectorNtiUtils.skipFields(br, 4);
        return annotation;
    }

    public String getName() {
        return name;
    }

    public List<SequenceAnnotation> getAnnotations() {
        // Callers get a read-only view, so adding to it throws UnsupportedOperationException.
        return Collections.unmodifiableList(annotations);
    }
}
