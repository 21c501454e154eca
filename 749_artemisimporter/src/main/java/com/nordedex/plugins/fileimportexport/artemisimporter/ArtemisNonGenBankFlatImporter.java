/*
 * Imports the EMBL-style, FASTA and plain-residue files Artemis writes; tentative detection
 * accepts only text starting with an FT or SQ line. importDocuments wraps the file in a reader
 * that marks before every line, hands it to a.b first, then rewinds to re-read the first line,
 * which decides the format. createDocument sends ">" files to the jebl FASTA importer, "SQ" files
 * to b.a with a nucleotide or amino-acid type, and anything else to a plain join of lines. On
 * every path the document's annotations are then replaced by what a.b returns, and one document
 * reaches the callback.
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

    public String[] getPermissibleExtensions() {
        return new String[]{".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq", ".embl"};
    }

    public String getFileTypeDescription() {
        return "embl, fasta and unformatted files exported from Artemis";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String textFileMagic) {
        return isFeatureOrSequenceLine(textFileMagic) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    static boolean isFeatureOrSequenceLine(String firstLine) {
        return firstLine != null && (firstLine.startsWith("FT") || firstLine.startsWith("SQ"));
    }

    public void importDocuments(final File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The 999 passed to mark is a read-ahead limit; by the BufferedReader contract, reading
        // more than that many characters past the mark can make reset() fail, so longer lines are
        // a risk.
        BufferedReader reader = new e(new FileReader(file)) {
            @Override
            public String readLine() throws IOException {
                mark(999);//mark the start of each line so reset() can return to it
                return super.readLine();
            }
        };

        try {
            a.b aggregateAnnotationReader = new a.b(reader, true);
            // Rewinds to the mark of the latest readLine call, so that line is read again as
            // firstLine.
            reader.reset();
            String firstLine = reader.readLine();
            if(firstLine == null) {
                throw new DocumentImportException("No sequence in file");
            }
            // Rewinding again puts firstLine back, so the FASTA importer still sees its ">" header
            // and readEmblSequence skips the SQ line itself.
            reader.reset();
            EditableSequenceDocument document = createDocument(file, reader, firstLine);
            // Keeps the residues just parsed and sets the annotations to the list
            // aggregateAnnotationReader.a(-1) returns.
            document.setSequenceAndAnnotations(document.getCharSequence(), aggregateAnnotationReader.a(-1));
            callback.addDocument(document);
        } finally {
            reader.close();
        }
    }

    private EditableSequenceDocument createDocument(File file, BufferedReader reader, String firstLine) throws IOException, DocumentImportException {
        if(firstLine.startsWith(">")) {
            return createFastaDocument(file, reader);
        } else if(firstLine.startsWith("SQ")) {
            return readEmblSequence(file, reader, firstLine);
        } else {
            return createProteinDocument(file, reader, firstLine);
        }
    }

    /**
     * Joins the remaining lines with no separators, so line breaks vanish. The text must pass the
     * protein residue check, yet the stored type is still guessed, because createSequence receives
     * null.
     */
    private DefaultSequenceDocument createProteinDocument(File file, BufferedReader reader, String firstLine) throws IOException, DocumentImportException {
        StringBuilder sb = new StringBuilder(firstLine);
        String line;
        while((line = reader.readLine()) != null) {
            sb.append(line);
        }
        String invalidCharactersMessage = SequenceUtilities.containsInvalidResidues(sb, SequenceDocument.Alphabet.PROTEIN, false, true);
        if(invalidCharactersMessage != null) {
            throw new DocumentImportException(invalidCharactersMessage);
        }

        return createSequence(null, baseName(file), sb);
    }

    /**
     * "SQ   Sequence 1200 BP; ..." splits so that tokens[3] is "BP;", which picks nucleotide; any
     * other word there picks amino acid, and fewer than four tokens fails the import.
     */
    private DefaultSequenceDocument readEmblSequence(File file, BufferedReader reader, String firstLine) throws DocumentImportException, IOException {
        String[] tokens = firstLine.split("\\s+");
        if(tokens.length < 4) {
            throw new DocumentImportException("Expected at least 4 tokens on SQ line but found " + firstLine);
        }
        // Consumes the SQ line that the earlier reset left unread, so b.a starts at the residue
        // lines.
        reader.readLine();
        SequenceType type = "BP;".equals(tokens[3]) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        b.a importer = new b.a(reader, true);
        return createSequence(type, baseName(file), importer.a());
    }

    /**
     * A null type is filled in by Utils.guessSequenceType, and an IllegalArgumentException from
     * building the document is rethrown as an import error.
     */
    private DefaultSequenceDocument createSequence(SequenceType type, String name, CharSequence sequence) throws DocumentImportException {
        try {
            if(type == null) {
                type = Utils.guessSequenceType(sequence);
            }
            return SequenceUtilities.createSequenceDocument(type, name, null, sequence, null);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Removes only the last extension: "reads.v1.fa" becomes "reads.v1".
     */
    private String baseName(File file) {
        String name = file.getName();
        if(name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }

    /**
     * A single FASTA record is returned as is under its own header name; several records are
     * merged by c.a and the result is renamed after the file. The cast holds because
     * createSequence is declared to return DefaultSequenceDocument.
     */
    private EditableSequenceDocument createFastaDocument(File file, BufferedReader reader) throws IOException, DocumentImportException {
        FastaImporter importer;
        try {
            importer = new FastaImporter(reader, null);
            SequenceDocument[] documents = toDocuments(importer.importSequences());

            if(documents.length == 1) {
                return (DefaultSequenceDocument)documents[0];
            }
            try {
                DefaultSequenceDocument defaultSequenceDocument = c.a(documents, false, -1, ProgressListener.EMPTY);
                defaultSequenceDocument.setName(baseName(file));
                return defaultSequenceDocument;
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Each jebl sequence keeps its own type and is named by its taxon, in record order.
     */
    private SequenceDocument[] toDocuments(List<Sequence> sequences) throws DocumentImportException {
        SequenceDocument[] documents = new SequenceDocument[sequences.size()];
        for(int i = 0; i < sequences.size(); i++) {
            Sequence sequence = sequences.get(i);
            documents[i] = createSequence(sequence.getSequenceType(), sequence.getTaxon().getName(), sequence.getString());
        }
        return documents;
    }
}
