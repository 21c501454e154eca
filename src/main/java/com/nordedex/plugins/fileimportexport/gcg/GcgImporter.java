/*
 * Imports GCG sequence files as sequence documents. createReader picks a header reader from the
 * file's first line. importDocuments then wraps the file in a reader that reports end of input at
 * a ".." line, so the header reader stops there. That line is re-read as the name line,
 * SequenceDataReader reads the following lines as the sequence, and the GCG header note, when
 * there is one, is attached before the document goes to the callback.
 */
package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.fileimportexport.IdHeaderInfoReader;
import com.nordedex.fileimportexport.ImportBufferedReader;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.fileimportexport.SequenceInfoReader;
import com.nordedex.fileimportexport.Utilities;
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
    static final String AMINO_ACID_HEADER = "!!AA_SEQUENCE 1.0";
    static final String NUCLEOTIDE_HEADER = "!!NA_SEQUENCE 1.0";

    public String[] getPermissibleExtensions() {
        return new String[] {".gcg", ".seq"};
    }

    public String getFileTypeDescription() {
        return "GCG sequences";
    }

    public String getUniqueId() {
        return "gcg";
    }

    /**
     * A start of "ID" alone does not settle the format, so the whole file is scanned for a ".."
     * line; any other start is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contentsOfFileStart) {
        if(contentsOfFileStart.startsWith(AMINO_ACID_HEADER) || contentsOfFileStart.startsWith(NUCLEOTIDE_HEADER)) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else if(contentsOfFileStart.startsWith("ID")) {
            return containsEndMarker(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * True when the last whitespace-separated token is "..", e.g. "MySeq  Length: 12 .." matches
     * but "..MySeq" does not; a whitespace-only line splits into an empty array, which the length
     * check turns into false.
     */
    private static boolean isEndMarker(String line) {
        String[] lineParts = line.split("\\s+");
        return (lineParts.length != 0) && lineParts[lineParts.length - 1].equals("..");
    }

    /**
     * A read failure counts as no marker, and the finally block closes the reader on every path.
     */
    private boolean containsEndMarker(File seqFile) {
        BufferedReader reader = null;
        try {
            reader = new ImportBufferedReader(new FileReader(seqFile));


            String currentLine = reader.readLine();
            while (currentLine != null) {
                if (isEndMarker(currentLine)) {
                    return true;
                }
                currentLine = reader.readLine();
            }
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    public void importDocuments(final File fileToImport, final ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException
    {
        SequenceInfoReader reader = createReader(fileToImport);
        FileReader fileReader = new FileReader(fileToImport);
        try {
            // While true, the anonymous reader below treats a ".." line as end of input, which is
            // what makes the header reader stop at the end of the header.
            final AtomicBoolean hasEndMarkerEnabled = new AtomicBoolean(true);
            BufferedReader bufferedReader = new ImportBufferedReader(fileReader) {
                @Override
                public String readLine() throws IOException {
                    String line = super.readLine();
                    if(line == null || (hasEndMarkerEnabled.get() && isEndMarker(line))) {
                        return null;
                    }
                    return line;
                }
            };
            while (true) {
                // Peek one line to detect end of input, then rewind so the header reader still
                // sees it; the reset is only guaranteed to undo up to 999 characters of reading.
                bufferedReader.mark(999);
                if (bufferedReader.readLine() == null) {
                    break;
                }
                bufferedReader.reset();
                // GcgSequenceParser reads up to the ".." line and then resets to that line's
                // start, so the next readLine returns it.
                SequenceInfo info = reader.readSequenceInfo(bufferedReader);
                hasEndMarkerEnabled.set(false);  // From here on the ".." line is returned instead of ending the input, so it can be read as the name line.
                // A null here means the header ran to end of file without a ".." line.
                String name = bufferedReader.readLine();
                if (name == null) {
                    throw new DocumentImportException("No line with \"..\" at end found in file");
                }
                SequenceDocument seq = createSequenceDocument(
                        createSequenceInfo(name, info),
                        readSequence(bufferedReader)
                );
                AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(seq);
                // The parser holds the note for the header just read, so it is fetched again for
                // each document.
                if (reader instanceof GcgSequenceParser) {
                    DocumentNote note = ((GcgSequenceParser)reader).getNote();
                    setDocumentNote(result, note);
                }
                callback.addDocument(result);
            }
        } finally {
            fileReader.close();
        }
    }

    private static SequenceDocument createSequenceDocument(SequenceInfo info, String sequenceString) throws DocumentImportException {
        try {
            return Utilities.createSequenceDocument(info, sequenceString);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps only the first token of the name line, e.g. "  MySeq  Length: 12 .." gives "MySeq",
     * replacing the header reader's name; the other fields are copied and a new empty list is
     * passed.
     */
    private static SequenceInfo createSequenceInfo(String name, SequenceInfo info) {
        String justName = name.trim().split("\\s+")[0];
        return new SequenceInfo(justName, info.getDescription(), info.getAccession(), info.getSequenceType(), new ArrayList<>(), info.isCircular());
    }

    /**
     * Empty input, or read() returning false, both raise "No sequence in file".
     */
    private static String readSequence(BufferedReader fileReader) throws IOException, DocumentImportException {
        String firstLine = fileReader.readLine();
        if (firstLine == null) {
            throw new DocumentImportException("No sequence in file");
        }
        SequenceDataReader readSequence = new SequenceDataReader(firstLine, fileReader);
        if (!readSequence.read()) {
            throw new DocumentImportException("No sequence in file");
        }
        return readSequence.getSequence();
    }

    /**
     * Opens the file only to inspect its first line and closes it again, so importDocuments reads
     * from the start. An empty file is an error, a first line starting with "ID" selects
     * IdHeaderInfoReader, and any other selects GcgSequenceParser.
     */
    private static SequenceInfoReader createReader(File file) throws IOException, DocumentImportException {
        BufferedReader bufferedReader = null;
        String firstLine;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            firstLine = bufferedReader.readLine();
        } finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
        if (firstLine == null) {
            throw new DocumentImportException("No data in file " + file.getName());
        }
        if (firstLine.startsWith("ID")) {
            return new IdHeaderInfoReader();
        } else {
            return new GcgSequenceParser(file);
        }
    }

    private static void setDocumentNote(AnnotatedPluginDocument document, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();
    }
}
