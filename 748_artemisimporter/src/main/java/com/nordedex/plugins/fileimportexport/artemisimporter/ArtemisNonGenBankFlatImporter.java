/*
 * Imports Artemis EMBL, FASTA and unformatted output as one sequence document whose annotations
 * come from a.b. Detection and dispatch both look for a trimmed first line starting with "FT " or
 * "SQ ". Import runs a.b over a reader that marks before every line, then rewinds and chooses a
 * parser from the line reached: FASTA records, an EMBL sequence block, or raw residues. All three
 * build their documents through createDocument.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.fileimportexport.a;
import com.nordedex.fileimportexport.b;
import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.common.sequenceconcatenation.c;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

public class ArtemisNonGenBankFlatImporter extends DocumentFileImporter {
    
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq", ".embl"};
    }

    @Override
    public String getFileTypeDescription() {
        return "embl, fasta and unformatted files exported from Artemis";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBitOfFile) {
        return hasFeatureOrSequenceTag(firstBitOfFile) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Null counts as no tag, and leading spaces are ignored, but the space after FT or SQ is
     * required, so a bare "FT" does not match.
     */
    static boolean hasFeatureOrSequenceTag(String firstLine) {
        if(firstLine == null) {
            return false;
        }
        firstLine = firstLine.trim();
        return firstLine.startsWith("FT ") || firstLine.startsWith("SQ ");
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        BufferedReader reader = new e(new FileReader(file)) {
            @Override
            public String readLine() throws IOException {
                //Mark before each line so reset() returns to the start of the last line read,
                //as long as that line is shorter than 999 characters.
                mark(999);
                return super.readLine();
            }
        };
        
        a.b featureReader = new a.b(reader, true);
        // reset goes back to the start of the last line read through reader, which becomes
        // firstLine; the second reset puts that line back so the chosen parser reads it again.
        reader.reset();
        String firstLine = reader.readLine();
        if(firstLine == null) {
            throw new DocumentImportException("No sequence in file");
        }
        reader.reset(); 
        EditableSequenceDocument document = readDocument(file, reader, firstLine);
        // The sequence is kept as read, and only the annotations are replaced by the result of
        // featureReader.a(-1).
        document.setSequenceAndAnnotations(document.getCharSequence(), featureReader.a(-1));
        callback.addDocument(document);
    }

    private EditableSequenceDocument readDocument(File file, BufferedReader reader, String firstLine) throws IOException, DocumentImportException {
        // These tests use the untrimmed line, unlike hasFeatureOrSequenceTag.
        if(firstLine.startsWith(">")) {
            return readFasta(file, reader);
        }
        if(firstLine.startsWith("SQ")) {
            return readEmblSequence(file, reader, firstLine);
        }
        return readPlainSequence(file, reader, firstLine);
    }

    /**
     * Joins lines with no separator and fails with the message containsInvalidResidues returns,
     * checked against the protein alphabet. The type is left for createDocument to guess.
     */
    private DefaultSequenceDocument readPlainSequence(File file, BufferedReader reader, String firstLine) throws IOException, DocumentImportException {
        StringBuilder sequence = new StringBuilder(firstLine);
        String nextLine;
        while((nextLine = reader.readLine()) != null) {
            sequence.append(nextLine);
        }

        String invalidResidues = SequenceUtilities.containsInvalidResidues(sequence, SequenceDocument.Alphabet.PROTEIN, false, true);
        if(invalidResidues != null) {
            throw new DocumentImportException(invalidResidues);
        }

        return createDocument(null, baseName(file), sequence);
    }

    private DefaultSequenceDocument readEmblSequence(File file, BufferedReader reader, String firstLine) throws DocumentImportException, IOException {
        // For "SQ Sequence 1200 BP; 300 A;" the split gives SQ, Sequence, 1200, BP;, so token 3
        // selects nucleotide; any other fourth token, such as "AA;", gives amino acid.
        String[] sqLine = firstLine.split("\\s+");
        if(sqLine.length < 4) {
            throw new DocumentImportException("Expected at least 4 tokens on SQ line but found " + firstLine);
        }
        // Needed because the reset in importDocuments left the SQ line unread.
        reader.readLine(); //Skip the SQ line
        SequenceType type = "BP;".equals(sqLine[3]) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        b.a sequenceReader = new b.a(reader, true);
        return createDocument(type, baseName(file), sequenceReader.a());
    }

    /**
     * A null type is guessed from the residues by jebl's Utils.guessSequenceType; an
     * IllegalArgumentException from creation becomes a DocumentImportException with the same
     * message.
     */
    private DefaultSequenceDocument createDocument(SequenceType type, String baseName, CharSequence sequence) throws DocumentImportException {
        try {
            if(type == null) {
                type = Utils.guessSequenceType(sequence);
            }
            return SequenceUtilities.createSequenceDocument(type, baseName, null, sequence, null);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * "reads.fa" gives "reads", and a name with no dot is kept whole.
     */
    private String baseName(File file) {
        String fileName = file.getName();
        if(fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    private EditableSequenceDocument readFasta(File file, BufferedReader reader) throws IOException, DocumentImportException {

        try {
            // A single record is returned as it is, and the cast holds because createDocument
            // returns DefaultSequenceDocument. Several records are passed to c.a, and the result
            // is renamed after the file.
            SequenceDocument[] documents = convertSequences(new FastaImporter(reader, null).importSequences());
            if(documents.length == 1) {
                return (DefaultSequenceDocument)documents[0];
            }
            try {
                DefaultSequenceDocument concatenatedDocument = c.a(documents, false, -1, ProgressListener.EMPTY);
                concatenatedDocument.setName(baseName(file));
                return concatenatedDocument;
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private SequenceDocument[] convertSequences(List<Sequence> sequenceList) throws DocumentImportException {
        SequenceDocument[] documents = new SequenceDocument[sequenceList.size()];
        for(int i = 0; i < sequenceList.size(); i++) {
            Sequence sequence = sequenceList.get(i);
            // Each record keeps its declared type, so no guessing happens, and is named by its
            // taxon.
            documents[i] = createDocument(sequence.getSequenceType(), sequence.getTaxon().getName(), sequence.getString());
        }
        return documents;
    }
}
