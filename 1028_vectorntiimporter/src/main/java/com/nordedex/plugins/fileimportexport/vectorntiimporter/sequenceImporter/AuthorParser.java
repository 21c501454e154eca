/*
 * Reads one block of consecutive Vector NTI comment lines that describe an author or contributor
 * and turns it into a document note. The constructor takes the block's first line and a reader
 * positioned just after it, consumes lines while they keep that same prefix, and stops at the
 * first line that does not. Callers should test a line with isAuthorLine first, then resume their
 * own parsing from getNextLine, because that line has already been taken from the reader.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporter.AuthorLineType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates the logic for reading the Vector NTI author field.
 */
class AuthorParser {
    /**
     * Keys appearing before the pipe in a line's value, for example NAME in "NAME|Smith".
     */
    private static final String NAME_KEY = "NAME";
    private static final String TEL_KEY = "TEL";
    private static final String FAX_KEY = "FAX";
    private static final String EML_KEY = "EML";
    private static final String FTP_KEY = "FTP";
    private static final String WWW_KEY = "WWW";
    /**
     * Up to four address keys; their values are collected in file order rather than overwritten.
     */
    private static final List<String> ADDRESS_KEYS = Arrays.asList("AD1", "AD2", "AD3", "AD4");
    private final DocumentNote note;
    /**
     * The first line after the block, already consumed from the reader, or a line of the other
     * type.
     */
    private final String nextLine;

    AuthorParser(String firstCommentLine, BufferedReader reader) throws DocumentImportException, IOException {
        String commentLine = firstCommentLine;
        final AuthorLineType type;
        // The first line fixes the type for the whole block, so AUTHOR lines followed by
        // CONTRIBUTOR lines end here and the contributor line is returned as nextLine.
        if(readLineValue(commentLine, AuthorLineType.AUTHOR) != null) {
            type = AuthorLineType.AUTHOR;
        }
        else if(readLineValue(commentLine, AuthorLineType.CONTRIBUTOR) != null) {
            type = AuthorLineType.CONTRIBUTOR;
        }
        else {
            throw new IllegalArgumentException("first line was not an author line");
        }

        List<String> addressLines = new ArrayList<String>();
        String name = null;
        String tel = null;
        String fax = null;
        String eml = null;
        String ftp = null;
        String www = null;

        String value;
        // A null line from the reader throws inside readLineValue, so a block running to end of
        // file fails instead of ending quietly.
        while((value = readLineValue(commentLine, type)) != null) {
            String[] split = value.split("\\|");
            // split drops trailing empty strings, so "NAME|" yields one part and is rejected just
            // like "NAME|a|b".
            if(split.length != 2) {
                throw new DocumentImportException("Author line "+ commentLine + " has too many fields");
            }
            if(isAddressKey(split[0])) {
                addressLines.add(split[1]);
            }
            else if(split[0].equals(NAME_KEY)) {
                name = split[1];
            }
            else if(split[0].equals(TEL_KEY)) {
                tel = split[1];
            }
            else if(split[0].equals(FAX_KEY)) {
                fax = split[1];
            }
            else if(split[0].equals(EML_KEY)) {
                eml = split[1];
            }
            else if(split[0].equals(FTP_KEY)) {
                ftp = split[1];
            }
            else if(split[0].equals(WWW_KEY)) {
                www = split[1];
            }
            else {
                throw new DocumentImportException("Author line "+ commentLine + " has an invalid key");
            }
            commentLine = reader.readLine();
        }
        this.note = VectorNtiImporter.createNote(type, name, tel, fax, eml, ftp, www, addressLines);
        this.nextLine = commentLine;
    }

    DocumentNote getNote() {
        return note;
    }

    String getNextLine() {
        return nextLine;
    }

    /**
     * @param line A comment line
     * @return True if line is an author line, false otherwise
     * @throws DocumentImportException If line is null, i.e. the end of the file was reached
     */
    static boolean isAuthorLine(String line) throws DocumentImportException {
        return readLineValue(line, AuthorLineType.AUTHOR) != null || readLineValue(line, AuthorLineType.CONTRIBUTOR) != null;
    }

    /**
     * @param commentLine A comment line
     * @param type AUTHOR or CONTRIBUTOR
     * @return The rest of the line after the comment prefix of the given type, or null if the line is not of that type
     */
    private static String readLineValue(String commentLine, AuthorLineType type) throws DocumentImportException {
        // Lines begin with COMMENT, five spaces, then the type's label.
        String prefix = "COMMENT     " + type.getLabel();

        if(commentLine == null) {
            throw new DocumentImportException("reached end of file inside author information");
        }
        if(commentLine.startsWith(prefix)) {
            return commentLine.substring(prefix.length());
        }
        return null;
    }


    public static boolean isAddressKey(String key) {
        return ADDRESS_KEYS.contains(key);
    }
}
