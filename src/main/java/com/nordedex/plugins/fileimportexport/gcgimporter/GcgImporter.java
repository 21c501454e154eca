/*
 * Imports GCG sequence files, and EMBL-style headed files that use the same ".." divider, as
 * sequence documents. Auto-detection accepts a file on a GCG header marker, or on a leading "ID"
 * only when a ".." line exists. Import reads header lines with NoteLineReader up to the ".." line
 * and picks a metadata parser from the header text. It takes the document name from the first
 * token of that ".." line, then reads residues with SequenceLineReader. Documents parsed by
 * GcgMetaDataParser also get its header note attached before the callback receives them.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.EmblMetaDataParser;
import com.nordedex.fileimportexport.MetaData;
import com.nordedex.fileimportexport.MetaDataParser;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import jebl.util.ProgressListener;

public class GcgImporter extends DocumentFileImporter{
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".gcg", ".seq"};
    }

    @Override
    public String getFileTypeDescription() {
        return "GCG";
    }

    @Override
    public String getUniqueId() {
        return "gcg";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String beginningText) {
        // A GCG header line is enough to accept, but a leading "ID" alone is not, so hasEndMarker
        // scans the file for the ".." divider before accepting.
        if(beginningText.startsWith("!!AA_SEQUENCE 1.0") || beginningText.startsWith("!!NA_SEQUENCE 1.0")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        else if(beginningText.startsWith("ID")) {
            return hasEndMarker(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Collects header lines, joined by newlines, until the first line whose last token is "..";
     * that line is not appended and stays available through getLine.
     */
    private static class NoteLineReader extends LineReader {

        private StringBuilder text = new StringBuilder();

        NoteLineReader(BufferedReader reader) {
            super(reader);
        }

        @Override
        protected void processLine(String line) {
            if(text.length() != 0) {
                text.append("\n");
            }
            text.append(line);
        }

        @Override
        protected boolean isEndOfRecord() {
            // A whitespace-only line splits into an empty array, so the length check keeps it from
            // indexing at -1; "Check: 12  .." ends the record, "a.." does not.
            final String[] parts = getLine().split("\\s+");
            return parts.length != 0 && parts[parts.length - 1].equals("..");
        }

        String getText() {
            return text.toString();
        }
    }

    /**
     * True only when some line before end of file ends with a ".." token; a read error counts as
     * no marker, so detection rejects the file instead of failing.
     */
    private boolean hasEndMarker(File file){
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            NoteLineReader noteReader = new NoteLineReader(reader);
            noteReader.readAll();
            return !noteReader.isAtEnd();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
                // Ignore exceptions on close called from a finally block
            }
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        try {
            BufferedReader reader = new BufferedReader(fileReader);
            Utilities.readerReady(reader, "No data in file " + file.getName());

            // SequenceLineReader reads to end of stream, so after the first record nothing is left
            // and the loop normally runs once.
            while(reader.ready()) {

                NoteLineReader noteReader = new NoteLineReader(reader);
                noteReader.readAll();
                String noteText = noteReader.getText();
                // Reaching end of file without a ".." line leaves no sequence part to read, so the
                // import fails here.
                if(noteReader.isAtEnd()) {
                    throw new DocumentImportException("No line with \"..\" at end found in file");
                }
                // The ".." line was not added to the header text; it supplies the document name
                // below.
                String descriptionLine = noteReader.getLine();

                MetaDataParser parser = createParser(noteText, file);
                MetaData metaData = parser.getMetaData(noteText);
                metaData = withId(descriptionLine, metaData);
                String sequence = readSequence(reader);
                SequenceDocument sequenceDocument = createSequence(metaData, sequence);
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);

                // Only the GCG parser builds a header note, so EMBL-headed records get none
                // attached.
                if (parser instanceof GcgMetaDataParser) {
                    DocumentNote note = ((GcgMetaDataParser)parser).getNote();
                    attachNote(document, note);
                }

                callback.addDocument(document);
            }
        } finally {
            fileReader.close();
        }
    }

    /**
     * Turns an IllegalArgumentException from building the document into an import error, so the
     * caller sees a single failure type.
     */
    private static SequenceDocument createSequence(MetaData metaData, String sequence) throws DocumentImportException {
        try {
            return Utilities.createSequenceDocument(metaData, sequence);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps description, date and sequence type from the parsed metadata, takes the name from the
     * first token of the ".." line and passes a new empty list; e.g. "  MYSEQ  Length: 120  Check:
     * 4411  .." gives the name "MYSEQ".
     */
    private static MetaData withId(String descriptionLine, MetaData metaData) {
        String[] tokens = descriptionLine.trim().split("\\s+");
        String id = tokens[0];
        return new MetaData(id, metaData.getDescription(), metaData.getDate(), metaData.getSequenceType(), new ArrayList<>());
    }

    /**
     * Discards the one line that follows the ".." line, failing if the file ends there, then reads
     * every remaining line as residues.
     */
    private static String readSequence(BufferedReader reader) throws IOException, DocumentImportException {
        if(reader.readLine() == null) {
            throw new DocumentImportException("No sequence in file");
        }

        SequenceLineReader sequenceReader = new SequenceLineReader(reader);
        sequenceReader.readAll();
        return sequenceReader.getSequence();
    }

    /**
     * A header starting with "ID" goes to the EMBL parser; every other header, including one with
     * no GCG marker line, goes to the GCG parser, which may then ask for the sequence type.
     */
    private static MetaDataParser createParser(String metaData, File file) {
        if(metaData.startsWith("ID")) {
            return new EmblMetaDataParser();
        }
        return new GcgMetaDataParser(file);
    }

    /**
     * Sets the header note on the document's notes and then saves the notes.
     */
    private static void attachNote(AnnotatedPluginDocument document, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        documentNotes.setNote(note);
        documentNotes.saveNotes();
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
