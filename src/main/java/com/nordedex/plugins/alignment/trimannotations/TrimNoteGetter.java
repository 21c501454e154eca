/*
 * Builds the document notes written alongside trim annotations: a note holding the current trim
 * parameters and, when the active binning options track history, a note that accumulates earlier
 * binning-related field values and earlier trim parameters. Both note types are created when the
 * class initializes and are registered if no type with the same code exists. Field values are
 * copied as text into note fields whose codes are the source codes with Previous appended.
 * Repeated trims append to those fields, merging HTML values into one HTML string.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class TrimNoteGetter {
    private static final DocumentNoteField trimParamsNoteField = DocumentNoteField.createTextNoteField("Trim Parameters",
            "Trim parameters", "trimParams", Collections.emptyList(), false);

    private static final DocumentNoteType trimParamsNoteType = getNoteType("Trim Parameters", "trimParams",
                    Collections.singletonList(trimParamsNoteField));

    /**
     * Must stay above previousBinningNoteFields: static fields initialize in text order, and
     * getPreviousBinningNoteFields iterates this list, which would still be null if it were
     * declared later.
     */
    private static final List<DocumentField> trimFields = Arrays.asList(
            DocumentField.BIN, DocumentField.POST_TRIM_LENGTH,
            DocumentField.HIGH_QUALITY_PERCENT, DocumentField.MEDIMUM_QUALITY_PERCENT, DocumentField.LOW_QUALITY_PERCENT,
            DocumentField.AMBIGUITIES);

    private static final List<DocumentNoteField> previousBinningNoteFields = getPreviousBinningNoteFields();

    private static final DocumentNoteType previousBinningNoteType =
            getNoteType("Previous binning values", "previousBinning", previousBinningNoteFields);

    private static final String HTML_START = "<html>";
    private static final String HTML_END = "</html>";

    static List<DocumentNote> getTrimNotes(AnnotatedPluginDocument document, String trimParams) {

        List<DocumentNote> resultNotes = new ArrayList<DocumentNote>();
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);

        // The history note is built before getTrimParamsNote writes the new parameters, and it
        // reads the trim-parameters note as currently stored on the document.
        if (BinningOptions.getActiveBinningOptions().isTrackBinningHistory()) {
            DocumentNote binningHistoryNote = getBinningHistoryNote(document, notes);
            if(binningHistoryNote != null) {
                resultNotes.add(binningHistoryNote);
            }
        }
        resultNotes.add(getTrimParamsNote(notes, trimParams));
        return resultNotes;
    }

    private static DocumentNote getTrimParamsNote(AnnotatedPluginDocument.DocumentNotes notes, String trimParams) {
        DocumentNote note = notes.getNote(trimParamsNoteType.getCode());
        if(note == null) {
            note = trimParamsNoteType.createDocumentNote();
        }
        note.setFieldValue(trimParamsNoteField.getCode(), trimParams);
        return note;
    }

    private static DocumentNote getBinningHistoryNote(AnnotatedPluginDocument document,
                                              AnnotatedPluginDocument.DocumentNotes notes) {
        DocumentNote note = notes.getNote(previousBinningNoteType.getCode());
        DocumentNote trimParamsNote = notes.getNote(trimParamsNoteType.getCode());

        // The first history note is created from current field values; after that, each trim
        // appends to the existing note.
        if (note == null) {
            note = createBinningHistoryNote(document, trimParamsNote);
        } else {
            appendToBinningHistoryNote(document, note, trimParamsNote);
        }
        return note;
    }

    private static DocumentNote createBinningHistoryNote(AnnotatedPluginDocument document, DocumentNote trimParamsNote) {
        DocumentNote note = previousBinningNoteType.createDocumentNote();
        boolean somethingNotNull = false;
        for(DocumentField field : trimFields) {
            Object currentFieldValue = document.getFieldValue(field.getCode());
            if(currentFieldValue != null) {
                note.setFieldValue(previousFieldCode(field.getCode()), "" + currentFieldValue);
                somethingNotNull = true;
            }
        }
        appendTrimParams(note, trimParamsNote);
        // If none of the tracked fields has a value, no history note is returned, even when trim
        // parameters were appended.
        return somethingNotNull ? note : null;
    }


    private static String concatenate(String start, String end, String separator) {
        // When both strings are wrapped in html tags, the closing tag of the first and the opening
        // tag of the second are dropped, so the result stays one html string; otherwise the parts
        // are joined as they are.
        if(bothHtml(start, end)) {
            start = start.substring(0, start.length() - HTML_END.length());
            end = end.substring(HTML_START.length());
        }
        return start + separator + end;
    }

    private static boolean bothHtml(String s1, String s2) {
        return isHtml(s1) && isHtml(s2);
    }


    private static boolean isHtml(String s) {
        // The check ignores case; a string with only one of the two tags is rejected with
        // IllegalArgumentException.
        s = s.toLowerCase();
        if(s.startsWith(HTML_START)) {
            if(s.endsWith(HTML_END)) {
                return true;
            }
            throwIllegalArgument(s, "opened HTML tag but didn't close it");
        }
        else if(!s.endsWith(HTML_END)) {
            return false;
        }
        throwIllegalArgument(s, "closed HTML tag but didn't open it");
        // throwIllegalArgument always throws, so this return is never reached; it only satisfies
        // the compiler.
        return false;
    }

    private static void throwIllegalArgument(String s, String error) {
        throw new IllegalArgumentException("String " + s + " " + error);
    }

    private static void appendToBinningHistoryNote(AnnotatedPluginDocument document, DocumentNote note, DocumentNote trimParamsNote) {
        for(DocumentField field : trimFields) {
            append(document, note, field, ", ");
        }
        appendTrimParams(note, trimParamsNote);
    }

    private static void appendTrimParams(DocumentNote note, DocumentNote trimParamsNote) {
        if(trimParamsNote != null) {
            // Stored parameters are copied into the history only when the document already has a
            // trim-parameters note.
            String currentTrimParams = (String) trimParamsNote.getFieldValue(trimParamsNoteField.getCode());
            String newValue = getNewPrevTrimParamsValue(note, currentTrimParams);
            note.setFieldValue(previousFieldCode(trimParamsNoteField.getCode()), newValue);
        }
    }

    private static String getNewPrevTrimParamsValue(DocumentNote note, String currentTrimParams) {
        String code = previousFieldCode(trimParamsNoteField.getCode());
        String currentValue = (String) note.getFieldValue(code);
        if(currentValue == null ) {
            return currentTrimParams;
        }
        // Earlier parameters come first, followed by a semicolon and a line break, so repeated
        // trims build a list from oldest to newest.
        return currentValue + ";\n" + currentTrimParams;
    }

    private static void append(AnnotatedPluginDocument document, DocumentNote note, DocumentField field, String separator) {
        String previousFieldCode = previousFieldCode(field.getCode());
        Object currentValue = note.getFieldValue(previousFieldCode);
        Object toAppend = document.getFieldValue(field);
        // Values become text through string concatenation, so a missing field or missing earlier
        // value appears as the text null in the joined value.
        note.setFieldValue(previousFieldCode, concatenate("" + currentValue, "" + toAppend, separator));
    }

    private static DocumentNoteType getNoteType(String name, String code, List<DocumentNoteField> fields) {
        DocumentNoteType noteType = DocumentNoteUtilities.createNewNoteType(name, code, name, fields, true);
        // The type is registered, and hidden from tables by default, only if no type with this
        // code exists yet; the newly created object is returned either way.
        if(DocumentNoteUtilities.getNoteType(code) == null) {
            DocumentNoteUtilities.setNoteType(noteType);
            noteType.setDefaultVisibleInTable(false);
        }
        return noteType;
    }

    private static List<DocumentNoteField> getPreviousBinningNoteFields() {
        List<DocumentNoteField> noteFields = new ArrayList<DocumentNoteField>();
        for(DocumentField binningField : trimFields) {
            noteFields.add(getField(binningField));
        }
        // Besides one field per tracked document field, the history note gets a field for earlier
        // trim parameters, coded trimParamsPrevious.
        noteFields.add(getField(trimParamsNoteField.getCode(), trimParamsNoteField.getName()));
        return noteFields;
    }

    private static DocumentNoteField getField(DocumentField binningField) {
        return getField(binningField.getCode(), binningField.getName());
    }
    private static DocumentNoteField getField(String code, String name) {

        String fieldCode = previousFieldCode(code);
        String fieldName = "Prev " + name;
        DocumentNoteField field = createTextNoteField(fieldCode, fieldName);
        // History fields cannot be edited by the user.
        field.setUserModificationAllowed(false);
        return field;
    }

    private static DocumentNoteField createTextNoteField(String fieldCode, String fieldName) {
        return DocumentNoteField.createTextNoteField(fieldName, fieldName, fieldCode, new ArrayList<>(), false);
    }

    private static String previousFieldCode(String code) {
        return code + "Previous";
    }
}
