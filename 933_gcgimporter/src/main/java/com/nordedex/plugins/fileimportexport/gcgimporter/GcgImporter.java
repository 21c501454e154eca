/*
 * Imports GCG sequence files into documents. Detection accepts files that begin with an
 * !!AA_SEQUENCE or !!NA_SEQUENCE 1.0 marker, or that begin with "ID" and contain a line ending in
 * "..". Import picks a format reader from the first line and runs it over a line reader that
 * reports end of input at the ".." line. It then reads the name line and the sequence lines that
 * follow. It builds an annotated document, adds the header note when the parser is GcgFileParser,
 * and passes the document to the callback.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.d;
import com.nordedex.fileimportexport.e;
import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

public class GcgImporter extends DocumentFileImporter {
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
    public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFileDecoded) {
        if(firstPartOfFileDecoded.startsWith("!!AA_SEQUENCE 1.0") || firstPartOfFileDecoded.startsWith("!!NA_SEQUENCE 1.0")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        // For "ID" files the whole file may be scanned, so detection cost grows with file size.
        if(firstPartOfFileDecoded.startsWith("ID")) {
            if(hasEndMarkerLine(file)) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Splits on whitespace and checks the last token; "NAME  Length: 10  Check: 123  .." passes,
     * while a whitespace-only line can split into no tokens, which the length check handles.
     */
    private static boolean isEndMarker(String line) {
        String[] parts = line.split("\\s+");
        return parts.length != 0 && parts[parts.length -1].equals("..");

    }

    /**
     * Any read error counts as no marker, and the reader is closed in every case.
     */
    private boolean hasEndMarkerLine(File file) {
        BufferedReader reader = null;
        String line;
        try {
            reader = new e(new FileReader(file));
            line = reader.readLine();
            
            while(line != null) {
                if(isEndMarker(line)) {
                    return true;
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            return false;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return false;
    }

    @Override
    public void importDocuments(final File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The format reader comes from a separate open of the file, made before the main reader is
        // created.
        com.nordedex.fileimportexport.c formatReader = createFormatReader(file);

        FileReader fileReader = new FileReader(file);
        try {
        
            // While true, the wrapping reader reports end of input at the first line ending in
            // "..", which ends the header pass of formatReader.a; the marker line itself is
            // consumed.
            final AtomicBoolean stopAtEndMarker = new AtomicBoolean(true);
            BufferedReader reader = new e(fileReader) {
                public String readLine() throws IOException {
                    String line = super.readLine();
                    if(line == null || stopAtEndMarker.get() && GcgImporter.isEndMarker(line)) {
                        return null;
                    }
                    return line;
                }
            };

            while (true) {
                // Peeks one line to detect end of file, then rewinds so formatReader.a starts from
                // that same line.
                reader.mark(999);
                String lineZero = reader.readLine();
                if(lineZero == null) {
                    break;
                }
                reader.reset();

                g info = formatReader.a(reader);
                // From here on, end markers pass through; the flag is never set back to true, so
                // later passes read to end of file.
                stopAtEndMarker.set(false);
                // lineZero is the first line after the marker line; its first whitespace-separated
                // token becomes the document name.
                lineZero = reader.readLine();
                if(lineZero == null) {
                    throw new DocumentImportException("No line with \"..\" at end found in file");
                }
                String sequenceString = readSequence(reader);

                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(createSequence(createSequenceInfo(lineZero, info), sequenceString));
                if(formatReader instanceof GcgFileParser) {
                    setDocumentNote(document, ((GcgFileParser)formatReader).getHeaderNote());
                }
                callback.addDocument(document);
            }
        } finally {
            fileReader.close();
        }
    }

    /**
     * An IllegalArgumentException from building the sequence is reported as an import error
     * carrying its message.
     */
    private static SequenceDocument createSequence(g info,String sequenceString) throws DocumentImportException {
        try {
            return d.a(info, sequenceString);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps only the first token of the trimmed line as the name, e.g. "MySeq Length: 4" gives
     * "MySeq"; the other arguments come from info's accessors.
     */
    private static g createSequenceInfo(String lineZero, g info) {
        String[] lineOnePieces = lineZero.trim().split("\\s+");
        String name = lineOnePieces[0];
        return new g(name, info.b(), info.a(), info.a(), new ArrayList<>(), info.a());
    }

    /**
     * The first line read is discarded; the rest, up to end of input, go to SequenceLineReader,
     * and if either part is missing the error is "No sequence in file".
     */
    private static String readSequence(BufferedReader reader) throws IOException, DocumentImportException {
        String line = reader.readLine();
        if(line == null) {
            throw new DocumentImportException("No sequence in file");
        }

        SequenceLineReader sequenceLineReader = new SequenceLineReader(reader);
        if(!sequenceLineReader.readAll()) {
            throw new DocumentImportException("No sequence in file");
        }

        String sequenceString = sequenceLineReader.getSequence();
        return sequenceString;
    }

    /**
     * Files whose first line starts with "ID" get the a format reader and all others get
     * GcgFileParser; an empty file is rejected. Only the first line is read, and the file is
     * closed before returning.
     */
    private static com.nordedex.fileimportexport.c createFormatReader(File file) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        try {
            BufferedReader reader = new BufferedReader(fileReader);
            String firstLine = reader.readLine();
            if (firstLine == null) {
                throw new DocumentImportException("No data in file " + file.getName());
            }
            if (firstLine.startsWith("ID")) {
                return new com.nordedex.fileimportexport.a();
            }
            return new GcgFileParser(file);
        }
        finally {
            fileReader.close();
        }
    }

    /**
     * Sets the note among the document's notes and saves them so it is kept on the document.
     */
    private static void setDocumentNote(AnnotatedPluginDocument document, final DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes existingNotes = document.getDocumentNotes(true);
        existingNotes.setNote(note);
        existingNotes.saveNotes();
    }   
}
