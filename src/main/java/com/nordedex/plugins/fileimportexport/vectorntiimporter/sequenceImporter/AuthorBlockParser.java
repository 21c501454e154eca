package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parse blocks of lines of the form:
 * <pre>
 * COMMENT     VNTAUTH0|NAME|Jane Example
 * COMMENT     VNTAUTH1|AD1|Example Laboratory
 * COMMENT     VNTAUTH1|AD2|Example Department
 * </pre>
 */
class AuthorBlockParser {
    private final String nextLine;
    private final DocumentNote note;
    private static final List<String> authorKeys = Arrays.asList("AD1", "AD2", "AD3", "AD4");

    /**
     * @param authorLine the first line of the block
     * @param in the rest of the file
     * @throws DocumentImportException if the file cannot be parsed
     */
    AuthorBlockParser(String authorLine, BufferedReader in) throws DocumentImportException, IOException {
        String line = authorLine;
        AuthorNoteBuilder.AuthorLineKind kind;
        // The kind is fixed by the first line. A line of the other kind ends the block even if it
        // is still an author line.
        if (extractAuthorValue(line, AuthorNoteBuilder.AuthorLineKind.PRIMARY) != null) {
            kind = AuthorNoteBuilder.AuthorLineKind.PRIMARY;
        } else if (extractAuthorValue(line, AuthorNoteBuilder.AuthorLineKind.SECONDARY) != null) {
            kind = AuthorNoteBuilder.AuthorLineKind.SECONDARY;
        } else {
            // This throws an unchecked exception, unlike the other parse errors, so callers must
            // check isAuthorLine first.
            throw new IllegalArgumentException("first line was not an author line");
        }
        String value;
        List<String> addressLines = new ArrayList<String>();
        String name = null;
        String tel = null;
        String fax = null;
        String email = null;
        String ftp = null;
        String www = null;
        while ((value = extractAuthorValue(line, kind)) != null) {
            String[] encodedValue = value.split("\\|");
            // Exactly one pipe is required after the prefix. Both too many and too few fields
            // raise the same error.
            if (encodedValue.length != 2) {
                throw new DocumentImportException("Author line " + line + " has too many fields");
            }
            if (isKnownAuthorKey(encodedValue[0])) {
                // AD1 to AD4 lines gather in file order as address lines. Repeated NAME, TEL or
                // other keys keep only the last value.
                addressLines.add(encodedValue[1]);
            } else if (encodedValue[0].equals("NAME")) {
                name = encodedValue[1];
            } else if (encodedValue[0].equals("TEL")) {
                tel = encodedValue[1];
            } else if (encodedValue[0].equals("FAX")) {
                fax = encodedValue[1];
            } else if (encodedValue[0].equals("EML")) {
                email = encodedValue[1];
            } else if (encodedValue[0].equals("FTP")) {
                ftp = encodedValue[1];
            } else if (encodedValue[0].equals("WWW")) {
                www = encodedValue[1];
            } else {
                throw new DocumentImportException("Author line " + line + " has an invalid key");
            }
            line = in.readLine();
        }
        note = AuthorNoteBuilder.buildNote(kind, name, tel, fax, email, ftp, www, addressLines);
        nextLine = line;
    }

    /**
     * @return A document note parsed from the file by the instance.
     */
    DocumentNote getNote() {
        return note;
    }

    /**
     * @return the first un-consumed line of the file
     */
    String getNextLine() {
        return nextLine;
    }

    /**
     * @param line line from a file
     * @return true iff the line is an author line
     * @throws DocumentImportException if the file appears to end prematurely
     */
    static boolean isAuthorLine(String line) throws DocumentImportException {
        return extractAuthorValue(line, AuthorNoteBuilder.AuthorLineKind.PRIMARY) != null
                || extractAuthorValue(line, AuthorNoteBuilder.AuthorLineKind.SECONDARY) != null;
    }

    private static String extractAuthorValue(String line, AuthorNoteBuilder.AuthorLineKind kind) throws DocumentImportException {
        String prefix = "COMMENT     " + kind.getPrefix();
        // A null line means end of file. It is reported as a truncated author block instead of
        // returning false, which also affects isAuthorLine.
        if (line == null) {
            throw new DocumentImportException("reached end of file inside author information");
        }
        if (line.startsWith(prefix)) {
            return line.substring(prefix.length());
        }
        return null;
    }

    public static boolean isKnownAuthorKey(String key) {
        return authorKeys.contains(key);
    }
}
