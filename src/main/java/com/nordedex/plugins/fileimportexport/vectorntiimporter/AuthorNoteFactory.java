/*
 * Builds document notes that hold a Vector NTI author's contact details: name, telephone, fax,
 * email, FTP and web addresses, and up to four address lines. Two author kinds are predefined as
 * AuthorNoteType constants, and each pairs a Vector NTI key with a display name. createAuthorNote
 * derives a note type from the chosen kind using one shared list of ten text fields. It registers
 * that type with the host only if none is registered under its code yet, then returns a note
 * filled from the arguments.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthorNoteFactory {
    /**
     * The private constructor limits the author kinds to the constants declared below.
     */
    public static class AuthorNoteType extends VectorNtiKey{
        private AuthorNoteType(String vectorNtiKey, String geneiousKey) {
            super(vectorNtiKey, geneiousKey);
        }

        public static final AuthorNoteType originalAuthor = new AuthorNoteType("VNTOAUTHOR", "Original Author");
        public static final AuthorNoteType author = new AuthorNoteType("VNTAUTHOR", "Author");
    }

    private static final String nameKey = "name";
    private static final String telephoneKey = "telephoneNumber";
    private static final String faxKey = "faxNumber";
    private static final String emailKey = "emailAddress";
    private static final String ftpKey = "ftpAddress";
    private static final String wwwKey = "wwwAddress";
    /**
     * Its length, four, is the largest number of address lines createAuthorNote accepts, and the
     * list index picks the field key for each line.
     */
    private static final List<String> addressFieldNames = Arrays.asList("address1", "address2", "address3", "address4");

    
    /**
     * Every note type built here shares these fields, and their keys are the same constants that
     * createAuthorNote writes values to.
     */
    private static List<DocumentNoteField> noteFields = Arrays.asList(
            DocumentNoteField.createTextNoteField("Name", "AuthorNoteFactory name", nameKey, new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Telephone number", "AuthorNoteFactory telephone number", telephoneKey, new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Fax number", "AuthorNoteFactory fax number", faxKey, new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Email address", "AuthorNoteFactory email address", emailKey, new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("FTP address", "AuthorNoteFactory FTP address", ftpKey, new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("WWW address", "AuthorNoteFactory WWW address", wwwKey, new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Address 1", "AuthorNoteFactory address line 1", addressFieldNames.get(0), new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Address 2", "AuthorNoteFactory address line 2", addressFieldNames.get(1), new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Address 3", "AuthorNoteFactory address line 3", addressFieldNames.get(2), new ArrayList<>(), false),
            DocumentNoteField.createTextNoteField("Address 4", "AuthorNoteFactory address line 4", addressFieldNames.get(3), new ArrayList<>(), false)
    );

    /**
     * addressLines must be non-null, because its size is read; the other values are stored as
     * given.
     */
    public static DocumentNote createAuthorNote(AuthorNoteType noteType, String name, String telephoneNumber, String faxNumber,
                                                String emailAddress, String ftpAddress, String wwwAddress,
                                                List<String> addressLines) throws DocumentImportException {
        String fieldId = noteType.getName();
        String fieldLabel = noteType.getCode();
        DocumentNoteType dnt;
        try {
            dnt = DocumentNoteUtilities.createNewNoteType(fieldId, fieldLabel, "Vector NTI " + fieldId, noteFields, true);
        } catch(IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        dnt.setDefaultVisibleInTable(false);
        // Registration happens once per code. Later calls still build their note from a freshly
        // created type but leave the existing registration in place.
        if (DocumentNoteUtilities.getNoteType(fieldLabel) == null) {
            DocumentNoteUtilities.setNoteType(dnt);
        }
        DocumentNote note = dnt.createDocumentNote();

        note.setFieldValue(nameKey, name);
        note.setFieldValue(telephoneKey, telephoneNumber);
        note.setFieldValue(faxKey, faxNumber);
        note.setFieldValue(emailKey, emailAddress);
        note.setFieldValue(ftpKey, ftpAddress);
        note.setFieldValue(wwwKey, wwwAddress);
        
        // For example, five address lines fail here, while two lines fill address1 and address2
        // and leave the last two fields unset.
        if(addressLines.size() > addressFieldNames.size()) {
            throw new DocumentImportException("Too many address fields");
        }
        for(int i = 0; i < addressLines.size(); i++) {
            note.setFieldValue(addressFieldNames.get(i), addressLines.get(i));
        }
        return note;
    }
}
