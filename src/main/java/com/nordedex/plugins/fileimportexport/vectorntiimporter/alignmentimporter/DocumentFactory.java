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
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteFactory;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

@SuppressWarnings({"ThrowableInstanceNeverThrown", "ThrowableResultOfMethodCallIgnored"})
class DocumentFactory {
    private final String name;
    private final String description;
    // Author notes from the header, added only when createNote returns one. The same list goes
    // into every document built.
    private final List<DocumentNote> notes = new ArrayList<DocumentNote>();
    private final SequenceType sequenceType;
    private Date modifiedDate = null;
    private Date creationDate = null;

    public DocumentFactory(BufferedReader stream) throws DocumentImportException, IOException {
        VectorNtiUtilities.skipLines(stream, 1);
        PipeDelimitedLine line = new PipeDelimitedLine(stream);

        // In this header line, token 3 is the name, 8 the creation date, 9 the modification date
        // and 10 the description when present.
        name = line.getToken(3);

        description = line.getTokenCount() > 10 ? line.getToken(10) : "";

        creationDate = VectorNtiUtilities.parseDate(line.getToken(8));

        String modDate = line.getToken(9);
        // An empty or "0" modification date leaves the date null.
        modifiedDate = !modDate.equals("") && !modDate.equals("0") ? VectorNtiUtilities.parseDate(modDate) : null;

        line = new PipeDelimitedLine(stream);
        // Tokens 1 and 2 of the next line pick the residue type: "2","2" is amino acid and "1","0"
        // is nucleotide. Any other pair leaves it null.
        if(line.getToken(1).equals("2") && line.getToken(2).equals("2"))
            sequenceType = SequenceType.AMINO_ACID;
        else if(line.getToken(1).equals("1") && line.getToken(2).equals("0"))
            sequenceType = SequenceType.NUCLEOTIDE;
        else
            sequenceType = null;

        VectorNtiUtilities.skipLines(stream, 4);

        VectorNtiUtilities.skipLines(stream, 1);

        // now we're at the author info portion
        VectorNtiUtilities.skipLines(stream, 3); // skip version, length, and number of authors
        line = new PipeDelimitedLine(stream);
        DocumentNote author = createNote(AuthorNoteFactory.AuthorNoteType.author, line);
        if (author != null) notes.add(author);
        VectorNtiUtilities.skipLines(stream, 1); // skip some bogus line
        line = new PipeDelimitedLine(stream);
        DocumentNote originalAuthor = createNote(AuthorNoteFactory.AuthorNoteType.originalAuthor, line);
        if (originalAuthor != null) notes.add(originalAuthor);

        VectorNtiUtilities.skipLines(stream, 2);
    }

    // Returns null unless some token from index 2 on is non-empty, where token 9 does not count
    // when it is "Demo User" or "UNKNOWN". For example, a line whose only filled field is "Demo
    // User" at index 9 yields no note. Tokens 2 to 5 become the author categories, and tokens 6 to
    // 11 supply the other note values.
    private static DocumentNote createNote(AuthorNoteFactory.AuthorNoteType authorNoteType, PipeDelimitedLine line) throws DocumentImportException {
        List<String> authorCategories = new ArrayList<String>();
        boolean hasUserAuthorInfo = false;
        for (int i = 2; i < line.getTokenCount(); i++) {
            String token = line.getToken(i);
            if (!token.equals("") && (i != 9 || (!token.equals("Demo User") && !token.equals("UNKNOWN")))) {
                hasUserAuthorInfo = true;
                break;
            }
        }
        DocumentNote note = null;
        if (hasUserAuthorInfo) {
            for (int i = 2; i < 6; i++) {
                authorCategories.add(line.getToken(i));
            }
            note = AuthorNoteFactory.createAuthorNote(authorNoteType, line.getToken(9), line.getToken(10), line.getToken(7), line.getToken(6), line.getToken(8), line.getToken(11), authorCategories);
        }
        return note;
    }


    public AnnotatedPluginDocument toDocument(String residueString,
                                              List<SequenceAnnotation> annotations, NucleotideGraph graph,
                                              Map<DocumentField, String> userFieldData) throws DocumentImportException {
        // The modification date, author notes and user fields are passed to the shared helper
        // together with the bare sequence document.
        return VectorNtiUtilities.createSequenceDocument(createSequenceDocument(residueString, graph), modifiedDate,
                annotations, notes, userFieldData);
    }


    private SequenceDocument createSequenceDocument(CharSequence residueString, NucleotideGraph graph) throws DocumentImportException {

        SequenceDocument result;
        try {
            // Without a graph, the sequence is built with the parsed residue type. With a graph, a
            // chromatogram sequence is built and checked. Any failure, including unchecked errors,
            // is rethrown as DocumentImportException.
            if (graph == null) {
                result = SequenceUtilities.createSequenceDocument(sequenceType, name, description, residueString, creationDate);
            } else {
                result = new DefaultNucleotideGraphSequence(name, description, residueString, creationDate, graph);
                DefaultNucleotideGraphSequence.checkChromatogramValidity(((DefaultNucleotideGraphSequence)result));
            }
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return result;
    }
}
