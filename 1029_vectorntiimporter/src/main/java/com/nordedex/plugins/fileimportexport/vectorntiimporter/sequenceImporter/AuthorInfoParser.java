package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parser for author information lines found in the header of a VectorNTI sequence
 */
class AuthorInfoParser {
    private static final String NAME_KEY = "NAME";
    private static final String TEL_KEY = "TEL";
    private static final String FAX_KEY = "FAX";
    private static final String EML_KEY = "EML";
    private static final String FTP_KEY = "FTP";
    private static final String WWW_KEY = "WWW";
    private static final List<String> ADDRESS_KEYS = Arrays.asList("AD1", "AD2", "AD3", "AD4");

    private final String lastLine;
    private final DocumentNote note;

    /**
     * @param firstLine a line that meets the criteria of {@link #isAuthorLine(String)}
     * @param reader reader position on the line after firstLine
     * @throws DocumentImportException if the content of the author information does not meet our criteria
     * @throws IOException if there is a problem reading from reader
     */
    AuthorInfoParser(String firstLine, BufferedReader reader) throws DocumentImportException, IOException {
        AuthorNoteFactory.AuthorNoteType authorType;
        String line = firstLine;
        // originalAuthor is tested first, so a line matching both prefixes is taken as
        // originalAuthor.
        if (findAuthorLine(line, AuthorNoteFactory.AuthorNoteType.originalAuthor) != null){
            authorType = AuthorNoteFactory.AuthorNoteType.originalAuthor;
        }
        else if (findAuthorLine(line, AuthorNoteFactory.AuthorNoteType.author) != null) {
            authorType = AuthorNoteFactory.AuthorNoteType.author;
        }
        else{
            // A programming error, not bad input: callers must check isAuthorLine first.
            throw new IllegalArgumentException("first line was not an author line");
        }
        List<String> addressLines = new ArrayList<String>();
        String name = null;
        String tel = null;
        String fax = null;
        String email = null;
        String ftp = null;
        String www = null;
        String lineStart;
        // Only lines of the same author type continue the block. The first line of another type
        // ends it and becomes lastLine.
        while((lineStart = findAuthorLine(line, authorType)) != null){
                String[] fields = lineStart.split("\\|");
                // Exactly one pipe is required, so an empty value such as "NAME|" also fails,
                // because split drops trailing empty strings.
                if (fields.length != 2){
                    throw new DocumentImportException("Author line " + line + " has too many fields");
                }
                if (isAddressKey(fields[0])){
                    addressLines.add(fields[1]);
                }
                else{
                    // A repeated non-address key keeps its last value. Address keys accumulate in
                    // file order.
                    if (fields[0].equals(NAME_KEY)){
                        name = fields[1];
                    }
                    else if (fields[0].equals(TEL_KEY)){
                        tel = fields[1];
                    }
                    else if (fields[0].equals(FAX_KEY)){
                        fax = fields[1];
                    }
                    else if (fields[0].equals(EML_KEY)){
                        email = fields[1];
                    }
                    else if (fields[0].equals(FTP_KEY)){
                        ftp = fields[1];
                    }
                    else if (fields[0].equals(WWW_KEY)){
                        www = fields[1];
                    }
                    else{
                        throw new DocumentImportException("Author line " + line + " has an invalid key");
                    }
                }
                // End of file inside the block makes findAuthorLine throw rather than end the
                // loop.
                line = reader.readLine();
        }
        this.note = AuthorNoteFactory.createAuthorNote(authorType, name, tel, fax, email, ftp, www, addressLines);
        this.lastLine = line;
    }

    DocumentNote getNote(){
        return note;
    }

    /**
     * The last line parsed by this call ie the first line not part of the author information block
     * @return the last line parsed by this call
     */
    String getLastLine(){
        return lastLine;
    }

    /**
     * Tests if the started of line is the start of some specific type of author information
     * @param lineStart the start of a line from a vector NTI file that described the document(line stats with COMMENT )
     * @return true if the start of line is the start of some specific type of author information
     * @throws DocumentImportException if character stream ended inside author information
     */
    static boolean isAuthorLine(String lineStart) throws DocumentImportException {
        return findAuthorLine(lineStart, AuthorNoteFactory.AuthorNoteType.originalAuthor) != null
                || findAuthorLine(lineStart, AuthorNoteFactory.AuthorNoteType.author) != null;
    }

    /**
     * @param line the line to check
     * @param authorNoteType the type of author information to look for
     * @return the rest of the line after the author prefix if the line is of the specified type, or null otherwise
     * @throws DocumentImportException if line is null
     */
    private static String findAuthorLine(String line, AuthorNoteFactory.AuthorNoteType authorNoteType) throws DocumentImportException {
        String prefix = "COMMENT     ";
        prefix = prefix + authorNoteType.getKey();
        // A null line is treated as end of file and reported as an import error, not as a
        // non-match.
        if (line == null){
            throw new DocumentImportException("reached end of file inside author information");
        }
        if (line.startsWith(prefix)){
            return line.substring(prefix.length());
        }
        return null;
    }

    public static boolean isAddressKey(String key){
        return ADDRESS_KEYS.contains(key);
    }
}
