package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteBuilder;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Base class for object with state-machines for parsing their fields
 *
 *
 */
abstract class KeyValueParser {
    /**
     * Shared with subclasses and nested parsers, so the read position carries over between them.
     */
    private final BufferedReader reader;

    KeyValueParser(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Handles each entry in the text section.
     * @param entryKey The number of the Key field in the entry
     * @param entryValue The value of the Value field in the entry (nullable)
     */
    protected abstract void handleEntry(int entryKey, String entryValue) throws DocumentImportException, IOException;


    /**
     * Read lines until we reach the break key
     * @param terminatingKey the number that is the terminating key, at which point we should stop
     */
    protected void readUntil(int terminatingKey) throws DocumentImportException, IOException {
        // Stops only at the break key; EOF before it raises an error instead of returning partial
        // data.
        while(true) {
            String line = reader.readLine();
            if(!consumeLine(terminatingKey, line)) {
                break;
            }
        }
    }

    /**
     * @return {@code false} if the break key has been reached
     */
    private boolean consumeLine(int breakKey, String line) throws DocumentImportException, IOException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }

        // Blank lines are skipped without being treated as entries.
        if("".equals(line)) { // Empty line. Continue
            return true;
        }
        Map.Entry<Integer, String> keyValue = parseEntry(line);

        // The break entry is consumed and not passed to handleEntry.
        if(keyValue.getKey() != breakKey) {
            handleEntry(keyValue.getKey(), keyValue.getValue());
            return true;
        }
        return false;
    }

    protected DocumentNote readNoteForKey(int key) throws DocumentImportException, IOException {
        // Check for notes
        if (key == 255) {
            return new NoteParser(reader).buildNote(AuthorNoteBuilder.AuthorLineKind.SEQUENCE_NOTES); // Sequence notes
        } else if (key == 256) {
            return new NoteParser(reader).buildNote(AuthorNoteBuilder.AuthorLineKind.DEPOSIT_INFO); // Addgene deposit info
        }
        return null;
    }

    /**
     * Parses the next value
     * @return Map.Entry where the key is the entry's numerical key and the value is the entry's value (nullable)
     */
    private Map.Entry<Integer, String> parseEntry(String line) throws DocumentImportException {
        // Each line holds exactly one entry, so the map always has a single element.
        return parseLineToMap(line).entrySet().iterator().next();
    }

    private Map<Integer, String> parseLineToMap(String line) throws DocumentImportException {
        // "25|name" gives key 25 and value "name"; a line without "|" gives a null value. Only the
        // first "|" splits, so later pipes stay in the value.
        int index = line.indexOf("|");
        if(index == -1) {
            return Collections.singletonMap(VectorNtiUtils.parseIndex(line), null);
        }
        else {
            return Collections.singletonMap(VectorNtiUtils.parseIndex(line.substring(0, index)), line.substring(index + 1));
        }
    }

    protected static File resolveSiblingFile(File vectorNtiFile, String subDir, String fileSuffix) throws DocumentImportException {
        String sequenceFileName = vectorNtiFile.getName();
        // Cuts at the first dot: "a.b.gb" becomes "a." plus the suffix. A name with no dot has no
        // sibling file.
        int lastIndex = sequenceFileName.indexOf(".");
        if(lastIndex == -1) {
            return null;
        }

        String fileName = sequenceFileName.substring(0, lastIndex + 1) + fileSuffix;
        return new File(vectorNtiFile.getParentFile(), subDir + File.separator + fileName);
    }

    protected static DocumentNote loadCommentNote(File file) throws IOException, DocumentImportException {
        File cmnFile = resolveSiblingFile(file, "Comment", "cmn");

        if(cmnFile != null && cmnFile.exists()) {
            BufferedReader cmnFileReader = new BufferedReader(new FileReader(cmnFile));
            // Reuses the sequence parser only to collect key 248 comment text up to key 50; the
            // file argument is null because nothing is built.
            SequenceRecordParser commentParser = new SequenceRecordParser(cmnFileReader, null, 50);
            commentParser.readUntil(50);
            return toCommentNote(commentParser.commentText.toString());
        }
        return null;
    }

    protected static DocumentNote toCommentNote(String text) {
        return VectorNtiUtils.createNote("Comment", text);
    }

}
