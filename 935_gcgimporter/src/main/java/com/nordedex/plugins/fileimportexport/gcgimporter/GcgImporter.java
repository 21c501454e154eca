/*
 * Imports GCG sequence files and hands each resulting document to the callback. detectFormat looks
 * at the first line and picks an ID-line reader or a GcgSequenceReader. The file is then reread
 * through a line reader that treats a line ending in a ".." token as end of input until the first
 * header has been read. This stops the header reader at the name line, which is read next for the
 * sequence name, and SequenceBodyReader consumes the lines after it.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.BufferedLineReader;
import com.nordedex.fileimportexport.IdLineSequenceInfoReader;
import com.nordedex.fileimportexport.SequenceImportUtilities;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.fileimportexport.SequenceInfoReader;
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

/**
 * Importer for reading GCG sequence files.
 */
public class GcgImporter extends DocumentFileImporter {

    static final String NUCLEOTIDE_HEADER = "!!NA_SEQUENCE 1.0";
    static final String AMINO_ACID_HEADER = "!!AA_SEQUENCE 1.0";

    public String[] getPermissibleExtensions() {
        return new String[] {".gcg", ".seq"};
    }

    public String getFileTypeDescription() {
        return "GCG";
    }

    public String getUniqueId() {
        return "gcg";
    }

    /**
     * Files that open with either GCG header line are accepted outright. Files that open with "ID"
     * are accepted only if some line ends with a ".." token, which hasEndMarker finds by scanning
     * the file.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        if(contents.startsWith(AMINO_ACID_HEADER) || contents.startsWith(NUCLEOTIDE_HEADER)) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        if(contents.startsWith("ID")) {
            return hasEndMarker(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Splits on whitespace and checks only the last token, so "seq1 Length: 12 Check: 345 .."
     * qualifies while "seq1.." does not.
     */
    private static boolean isEndMarkerLine(String line) {
        String[] parts = line.split("\\s+");
        return parts.length != 0 && parts[parts.length - 1].equals("..");
    }

    /**
     * Stops at the first matching line; a read failure yields false, and the reader is closed on
     * every path.
     */
    private boolean hasEndMarker(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedLineReader(new FileReader(file));
            String line = reader.readLine();
            while(line != null) {
                if(isEndMarkerLine(line)) {
                    return true;
                }
                line = reader.readLine();
            }
        }catch(IOException e) {
            // an unreadable file is not accepted
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return false;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        SequenceInfoReader sequenceReader = detectFormat(file);

        FileReader fileReader = new FileReader(file);
        try {
            // Shared with the anonymous reader below; it is an AtomicBoolean because a captured
            // local must be effectively final, yet this flag has to change.
            final AtomicBoolean isFirstSequence = new AtomicBoolean(true);
            BufferedReader reader = new BufferedLineReader(fileReader) {
                @Override
                public String readLine() throws IOException {
                    String line = super.readLine();
                    // While the first header is read, the ".." line is reported as end of input so
                    // the header reader stops there; once the flag clears, the same line reads
                    // normally.
                    if(line == null || (isFirstSequence.get() && isEndMarkerLine(line))) {
                        return null;
                    }
                    return line;
                }
            };


            while(true) {
                // Peeks one line to see whether any input remains, then resets so the sequence
                // reader sees that line again.
                reader.mark(999);
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                reader.reset();
                SequenceInfo sequenceInfo = sequenceReader.readSequenceInfo(reader);

                // Cleared before the name line is read, so this read returns the ".." line the
                // header reader stopped at. If the file has no such line, the header reader
                // consumed everything and the read yields null.
                isFirstSequence.set(false);

                // The line after the header holds the sequence name and ends with ".."
                String endMarker = reader.readLine();
                if(endMarker == null) {
                    throw new DocumentImportException("No line with \"..\" at end found in file");
                }

                SequenceInfo fullSequenceInfo = createSequenceInfo(endMarker, sequenceInfo);

                String sequenceString = readSequenceBody(reader);
                SequenceDocument sequenceDoc = createSequenceDocument(fullSequenceInfo, sequenceString);
                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDoc);
                // Only the GCG reader keeps a header note; the ID-line path adds documents without
                // one.
                if (sequenceReader instanceof GcgSequenceReader) {
                    GcgSequenceReader gcgSequenceReader = (GcgSequenceReader)sequenceReader;
                    DocumentNote note = gcgSequenceReader.getNote();
                    attachNote(doc, note);
                }
                callback.addDocument(doc);
            }
        } finally {
            fileReader.close();
        }
    }

    /**
     * Rethrows IllegalArgumentException as DocumentImportException with the original as cause.
     */
    private static SequenceDocument createSequenceDocument(SequenceInfo sequenceInfo, String sequenceString) throws DocumentImportException {
        try {
            return SequenceImportUtilities.createSequenceDocument(sequenceInfo, sequenceString);
        } catch(IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    // Copies the sequence info, taking the sequence name from the first word of the given line
    private static SequenceInfo createSequenceInfo(String endMarker, SequenceInfo sequenceInfo) {
        endMarker = endMarker.trim();
        // Example: "  seq1 Length: 50 .." trims and splits to a first token "seq1"; a fresh empty
        // list replaces the fifth argument.
        String[] bits = endMarker.split("\\s+");
        String sequenceName = bits[0];
        return new SequenceInfo(sequenceName, sequenceInfo.getDescription(), sequenceInfo.getOrganism(), sequenceInfo.getSequenceType(), new ArrayList<>(), sequenceInfo.isCircular());
    }

    /**
     * Reads the first body line itself and passes it to the SequenceBodyReader constructor; parse
     * then reads to end of input, since that reader never reports an end.
     */
    private static String readSequenceBody(BufferedReader reader) throws IOException, DocumentImportException {
        String line = reader.readLine();
        if(line == null) {
            throw new DocumentImportException("No sequence in file");
        }
        SequenceBodyReader bodyReader = new SequenceBodyReader(line, reader);
        if(!bodyReader.parse()) {
            throw new DocumentImportException("No sequence in file");
        }
        return bodyReader.getSequence();
    }

    /**
     * Opens and closes its own reader, so importDocuments starts reading again from the top of the
     * file.
     */
    private static SequenceInfoReader detectFormat(File file) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        try {
            BufferedReader reader = new BufferedReader(fileReader);
            String firstLine = reader.readLine();
            if(firstLine == null) {
                throw new DocumentImportException("No data in file " + file.getName());
            }

            if (firstLine.startsWith("ID")) {
                return new IdLineSequenceInfoReader();
            } else {
                return new GcgSequenceReader(file);
            }
        } finally {
            fileReader.close();
        }
    }
    private static void attachNote(AnnotatedPluginDocument annotatedPluginDocument, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes docNotes = annotatedPluginDocument.getDocumentNotes(true);
        docNotes.setNote(note);
        docNotes.saveNotes();
    }
}
