/*
 * Reads one block of consecutive author comment lines and turns it into a single DocumentNote
 * through AuthorInfo.createNote. The constructor takes the block type, primary or secondary, from
 * the first line. It then keeps reading lines from the shared reader while they carry that same
 * author prefix, collecting key|value pairs. The first line that does not match is kept in
 * lastLine so that the caller can go on parsing from it, since the reader has already moved past
 * it. Callers check isAuthorLine first, because a first line that is not an author line is
 * rejected.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class AuthorNoteParser {
    private static final String NAME_KEY = "NAME";
    private static final String TEL_KEY = "TEL";
    private static final String FAX_KEY = "FAX";
    private static final String EML_KEY = "EML";
    private static final String FTP_KEY = "FTP";
    private static final String WWW_KEY = "WWW";
    /**
     * Each value under any of these keys is added to the address list in file order. The other
     * keys keep only the last value seen.
     */
    private static final List<String> ADDRESS_KEYS = Arrays.asList("AD1", "AD2", "AD3", "AD4");

    private final DocumentNote note;
    private final String lastLine;

    /**
     * Parses a DocumentNote out of a series of author lines.
     */
    AuthorNoteParser(String firstLineOfAuthor, BufferedReader reader) throws DocumentImportException, IOException {
        String line = firstLineOfAuthor;
        final AuthorInfo.AuthorType authorType;
        // PRIMARY is tried first, so the first line fixes the block type, and every later line
        // must carry that same type prefix to stay in the block.
        if (readAuthorLine(line, AuthorInfo.AuthorType.PRIMARY) != null) {
            authorType = AuthorInfo.AuthorType.PRIMARY;
        } else if (readAuthorLine(line, AuthorInfo.AuthorType.SECONDARY) != null) {
            authorType = AuthorInfo.AuthorType.SECONDARY;
        } else {
            throw new IllegalArgumentException("first line was not an author line");
        }

        List<String> address = new ArrayList<>();

        String name = null;
        String phone = null;
        String fax = null;
        String email = null;
        String ftp = null;
        String www = null;

        // keep reading lines until readAuthorLine tells us we've left the author information
        String content;
        while ((content = readAuthorLine(line, authorType)) != null) {
            // now we parse the line itself
            String[] parts = content.split("\\|");
            // split drops trailing empty strings, so a remainder of NAME| gives one part and
            // NAME|a|b gives three. Both are rejected, because only exactly key|value is accepted.
            if (parts.length != 2) {
                throw new DocumentImportException("Author line " + line + " has too many fields");
            }

            if (isAddressKey(parts[0])) {
                address.add(parts[1]);
            } else if (parts[0].equals(NAME_KEY)) {
                name = parts[1];
            } else if (parts[0].equals(TEL_KEY)) {
                phone = parts[1];
            } else if (parts[0].equals(FAX_KEY)) {
                fax = parts[1];
            } else if (parts[0].equals(EML_KEY)) {
                email = parts[1];
            } else if (parts[0].equals(FTP_KEY)) {
                ftp = parts[1];
            } else if (parts[0].equals(WWW_KEY)) {
                www = parts[1];
            } else {
                throw new DocumentImportException("Author line " + line + " has an invalid key");
            }
            // continue to the next line
            line = reader.readLine();
        }
        // Keys that never appeared stay null, and the address list may be empty.
        this.note = AuthorInfo.createNote(authorType, name, phone, fax, email, ftp, www, address);

        // store the first non-author line
        this.lastLine = line;
    }

    DocumentNote getNote() {
        return note;
    }

    String getLastLine() {
        return lastLine;
    }

    static boolean isAuthorLine(String line) throws DocumentImportException {
        return (readAuthorLine(line, AuthorInfo.AuthorType.PRIMARY) != null || readAuthorLine(line, AuthorInfo.AuthorType.SECONDARY) != null);
    }

    /**
     * Checks that line is an author line.  Returns the rest of the line if it is,
     * and null if it isn't
     */
    private static String readAuthorLine(String line, AuthorInfo.AuthorType authorType) throws DocumentImportException {
        // The returned remainder starts right after the type key, so a line made of the prefix,
        // the key and NAME|x gives NAME|x for the constructor to split.
        String target = "COMMENT     " + authorType.getKey();
        // Null counts as the reader running out and is reported as an import error, not as a
        // non-author line, so isAuthorLine also throws on null.
        if (line == null) {
            throw new DocumentImportException("reached end of file inside author information");
        }
        if (line.startsWith(target)) {
            return line.substring(target.length());
        } else {
            return null;
        }
    }

    public static boolean isAddressKey(String key) {
        return ADDRESS_KEYS.contains(key);
    }
}
