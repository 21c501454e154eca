package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the author notes of a Vector NTI sequence: the original author ({@code VNTOAUTHOR...} lines) and the
 * author who last edited it ({@code VNTAUTHOR...} lines).
 */
public class AuthorNoteBuilder {

    /** The kind of author block; the prefix is the Vector NTI key in front of "NAME|", "TEL|", "AD1|" etc. */
    public enum AuthorLineKind {
        PRIMARY("VNTOAUTHOR", "Original Author"),
        SECONDARY("VNTAUTHOR", "Author");

        private final String prefix;
        private final String noteTypeName;

        AuthorLineKind(String prefix, String noteTypeName) {
            this.prefix = prefix;
            this.noteTypeName = noteTypeName;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    private static final String nameKey = "name";
    private static final String telephoneKey = "telephoneNumber";
    private static final String faxKey = "faxNumber";
    private static final String emailKey = "emailAddress";
    private static final String ftpKey = "ftpAddress";
    private static final String wwwKey = "wwwAddress";
    private static final List<String> addressKeys = Arrays.asList("address1", "address2", "address3", "address4");

    private static final List<DocumentNoteField> noteFields = Arrays.asList(
            textField("Name", nameKey),
            textField("Telephone number", telephoneKey),
            textField("Fax number", faxKey),
            textField("Email address", emailKey),
            textField("FTP address", ftpKey),
            textField("WWW address", wwwKey),
            textField("Address 1", addressKeys.get(0)),
            textField("Address 2", addressKeys.get(1)),
            textField("Address 3", addressKeys.get(2)),
            textField("Address 4", addressKeys.get(3)));

    private AuthorNoteBuilder() {
    }

    private static DocumentNoteField textField(String name, String code) {
        return DocumentNoteField.createTextNoteField(name, "Author " + name.toLowerCase(), code, Collections.emptyList(), false);
    }

    /**
     * @return a note of the kind's type (registered on first use) holding the values; at most four address lines
     * @throws DocumentImportException if there are more than four address lines
     */
    public static DocumentNote buildNote(AuthorLineKind kind, String name, String telephone, String fax, String email,
                                         String ftp, String www, List<String> addressLines) throws DocumentImportException {
        if (addressLines.size() > addressKeys.size()) {
            throw new DocumentImportException("Too many address fields");
        }
        DocumentNoteType type = DocumentNoteUtilities.getNoteType(kind.prefix);
        if (type == null) {
            type = DocumentNoteUtilities.createNewNoteType(kind.noteTypeName, kind.prefix, "Vector NTI " + kind.noteTypeName, noteFields, true);
            type.setDefaultVisibleInTable(false);
            DocumentNoteUtilities.setNoteType(type);
        }
        DocumentNote note = type.createDocumentNote();
        note.setFieldValue(nameKey, name);
        note.setFieldValue(telephoneKey, telephone);
        note.setFieldValue(faxKey, fax);
        note.setFieldValue(emailKey, email);
        note.setFieldValue(ftpKey, ftp);
        note.setFieldValue(wwwKey, www);
        for (int i = 0; i < addressLines.size(); i++) {
            note.setFieldValue(addressKeys.get(i), addressLines.get(i));
        }
        return note;
    }
}
