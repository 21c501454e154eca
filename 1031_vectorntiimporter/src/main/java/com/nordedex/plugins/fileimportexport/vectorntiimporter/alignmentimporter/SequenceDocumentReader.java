package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteBuilder;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

class SequenceDocumentReader  {
    private final String name;
    private final String description;
    /**
     * Holds zero, one or two author notes, primary first, each added only when parseNote finds
     * real content.
     */
    private final List<DocumentNote> notes = new ArrayList<DocumentNote>();
    private final SequenceType sequenceType;
    private Date modifiedDate = null;
    private Date createdDate = null;

    public SequenceDocumentReader(BufferedReader reader) throws DocumentImportException, IOException {
        VectorNtiUtils.skipFields(reader, 1);
        FieldReader creationReader = new FieldReader(reader);
        name = creationReader.readField(3);
        description = creationReader.readField(10);
        createdDate = VectorNtiUtils.parseDate(creationReader.readField(8));

        String mod = creationReader.readField(9);
        // An empty or "0" modification field means there is no modification date, so parseDate is
        // never called on it.
        modifiedDate = mod.equals("") || mod.equals("0") ? null : VectorNtiUtils.parseDate(mod);

        FieldReader typeDetailsReader = new FieldReader(reader);

        // Fields 1 and 2 of the type line select the kind: "2","2" is amino acid and "1","0" is
        // nucleotide; any other pair leaves the type null.
        if(typeDetailsReader.readField(1).equals("2") && typeDetailsReader.readField(2).equals("2")) {
            sequenceType = SequenceType.AMINO_ACID;
        } else if(typeDetailsReader.readField(1).equals("1") && typeDetailsReader.readField(2).equals("0")) {
            sequenceType = SequenceType.NUCLEOTIDE;
        } else {
            sequenceType = null;
        }

        // the following sections are currently ignored
        VectorNtiUtils.skipFields(reader, 4);

        VectorNtiUtils.skipFields(reader, 1);

        VectorNtiUtils.skipFields(reader, 3);

        FieldReader firstAuthorReader = new FieldReader(reader);
        DocumentNote primaryAuthorNote = parseNote(AuthorNoteBuilder.AuthorLineKind.PRIMARY, firstAuthorReader);
        if(primaryAuthorNote != null) {
            notes.add(primaryAuthorNote);
        }

        // Skipped between the primary author line and the last editor line.
        VectorNtiUtils.skipFields(reader, 1);

        FieldReader lastEditorReader = new FieldReader(reader);
        DocumentNote lastAuthorNote = parseNote(AuthorNoteBuilder.AuthorLineKind.SECONDARY, lastEditorReader);
        if(lastAuthorNote != null) {
            notes.add(lastAuthorNote);
        }

        VectorNtiUtils.skipFields(reader, 2);

    }

    /**
     * Returns null unless some field from index 2 to the last holds content; empty fields never
     * count. Example: a line whose only non-empty field is field 9 holding "UNKNOWN" gives null,
     * while one that also has text in field 4 gives a note. The scan stops at the first field that
     * counts.
     */
    private static DocumentNote parseNote(AuthorNoteBuilder.AuthorLineKind kind, FieldReader reader) throws DocumentImportException {
        List<String> comments = new ArrayList<String>();
        boolean atLeastOneNonDemoFieldOnLine = false;
        for(int i = 2; i < reader.fieldCount(); i++) {
            String val = reader.readField(i);
            if(val.equals("")) {
                continue;
            }
            // special case - these default values in field 9 don't count as content,
            // so if they are the only thing present then ignore the note
            if(i == 9 && (val.equals("Demo User") || val.equals("UNKNOWN"))) {
                continue;
            }
            atLeastOneNonDemoFieldOnLine = true;
            break;
        }

        DocumentNote toReturn = null;
        if(atLeastOneNonDemoFieldOnLine) {
            // Fields 2 to 5 become the comment list, empty ones included.
            for(int i = 2; i < 6; i++) {
                String comment = reader.readField(i);
                comments.add(comment);
            }
            // After the kind, the builder receives fields 9, 10, 7, 6, 8 and 11 in that order,
            // then the comments.
            toReturn = AuthorNoteBuilder.build(
                    kind,
                    reader.readField(9),
                    reader.readField(10),
                    reader.readField(7),
                    reader.readField(6),
                    reader.readField(8),
                    reader.readField(11),
                    comments
            );
        }
        return toReturn;
    }

    /**
     * The created date and sequence type come from the header read by the constructor; the
     * modified date may be null.
     */
    public AnnotatedPluginDocument toDocument(String sequence, List<SequenceAnnotation> annotations, NucleotideGraph chromatogram, Map<DocumentField, String> backingMap) throws DocumentImportException {
        SequenceDocument document = buildSequenceDocument(sequence, chromatogram);
        return VectorNtiUtils.buildDocument(document, modifiedDate, annotations, notes, backingMap);
    }

    private SequenceDocument buildSequenceDocument(CharSequence sequence, NucleotideGraph chromatogram) throws DocumentImportException {
        try {
            // Without a chromatogram, the sequence type picks the document kind; with one, a
            // nucleotide graph sequence is built and its chromatogram is checked.
            if(chromatogram == null) {
                return SequenceUtilities.createSequenceDocument(sequenceType, name, description, sequence, createdDate);
            } else {
                DefaultNucleotideGraphSequence chromSeq = new DefaultNucleotideGraphSequence(name, description, sequence, createdDate, chromatogram);
                DefaultNucleotideGraphSequence.checkChromatogramValidity(chromSeq);
                return chromSeq;
            }
        } catch(Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
