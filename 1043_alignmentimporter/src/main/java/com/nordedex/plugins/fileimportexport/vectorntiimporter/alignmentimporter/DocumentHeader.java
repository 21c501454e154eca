/*
 * Reads the fixed-layout header block of one sequence: its name, description, creation and
 * modification dates, sequence type, and up to two provenance notes. The constructor consumes a
 * set number of lines in order, so every skip count must match the file layout or later fields are
 * read from the wrong rows. A sequence type that cannot be recognised is left null, and
 * resolveSequenceType in AlignmentParser then settles it.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.NoteFactory;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

class DocumentHeader {
    private final String name;
    private final String description;
    private final List<DocumentNote> notes = new ArrayList<DocumentNote>();
    private final SequenceType sequenceType;
    private Date modifiedDate = null;
    private Date createdDate = null;

    DocumentHeader(BufferedReader reader) throws DocumentImportException, IOException {

        VectorNtiUtilities.skipLines(reader, 1);
        FieldReader headerRow = new FieldReader(reader);
        // Header row layout used here: field 3 is the name, 8 the created date, 9 the modified
        // date, 10 the description.
        name = headerRow.getString(3);
        description = headerRow.getString(10);

        String dateString = headerRow.getString(8);
        createdDate = VectorNtiUtilities.parseDate(dateString);
        String modifiedString = headerRow.getString(9);
        // An empty or "0" modified field means no modification date, so getModifiedDate returns
        // null instead of a parse result.
        modifiedDate = modifiedString.equals("") || modifiedString.equals("0") ? null :  VectorNtiUtilities.parseDate(modifiedString);

        FieldReader sequenceTypeRow = new FieldReader(reader);
        // Only the pairs ("2","2") for amino acid and ("1","0") for nucleotide are recognised; any
        // other combination yields null.
        if(sequenceTypeRow.getString(1).equals("2") && sequenceTypeRow.getString(2).equals("2")) {
            sequenceType = SequenceType.AMINO_ACID;
        }
        else if(sequenceTypeRow.getString(1).equals("1") && sequenceTypeRow.getString(2).equals("0")) {
            sequenceType = SequenceType.NUCLEOTIDE;
        } else {
            sequenceType = null;
        }

        // These three skips together pass 8 lines to reach the copied-from row.
        VectorNtiUtilities.skipLines(reader, 4);
        VectorNtiUtilities.skipLines(reader, 1);
        VectorNtiUtilities.skipLines(reader, 3);
        FieldReader copiedFromRow = new FieldReader(reader);
        DocumentNote copiedFromNote = readNote(NoteFactory.NoteType.COPIED_FROM, copiedFromRow);
        if(copiedFromNote != null) {
            notes.add(copiedFromNote);
        }

        VectorNtiUtilities.skipLines(reader, 1);

        FieldReader lastModifiedRow = new FieldReader(reader);
        DocumentNote lastModifiedNote = readNote(NoteFactory.NoteType.LAST_MODIFIED, lastModifiedRow);
        if(lastModifiedNote != null) {
            notes.add(lastModifiedNote);
        }
        VectorNtiUtilities.skipLines(reader, 2);
    }

    /**
     * Returns a note only when the row holds a non-empty value from field 2 onward that is not a
     * placeholder user name; otherwise it returns null and the caller adds nothing.
     */
    private static DocumentNote readNote(NoteFactory.NoteType type, FieldReader nodeRow) throws DocumentImportException {
        List<String> infoStrings = new ArrayList<String>();
        boolean hasUsernameOrDate = false;
        // The scan stops at the first meaningful field. For example, a row whose only non-empty
        // value is "UNKNOWN" at index 9 finds nothing and yields null.
        for(int i = 2; i < nodeRow.getFieldCount(); i++) {
            String fieldValue = nodeRow.getString(i);
            if(fieldValue.equals(""))  {
                continue;
            }
            if(i == 9 && (fieldValue.equals("Demo User") || fieldValue.equals("UNKNOWN"))) {
                continue;
            }
            hasUsernameOrDate = true;
            break;
        }
        if(hasUsernameOrDate) {
            // Fields 2 to 5 become the info strings, and fields 6 to 11 are passed to NoteFactory
            // in the order shown.
            for(int i = 2; i < 6; i++) {
                infoStrings.add(nodeRow.getString(i));
            }
            return NoteFactory.createNote(type, nodeRow.getString(9), nodeRow.getString(10), nodeRow.getString(7), nodeRow.getString(6), nodeRow.getString(8), nodeRow.getString(11), infoStrings);
        }
        return null;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    Date getModifiedDate() {
        return modifiedDate;
    }

    Date getCreatedDate() {
        return createdDate;
    }

    List<DocumentNote> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    SequenceType getSequenceType() {
        return sequenceType;
    }
}
