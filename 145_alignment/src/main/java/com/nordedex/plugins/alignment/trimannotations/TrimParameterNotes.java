/*
 * Builds the document notes that record trim settings on a document. One note holds the current
 * trim parameters text. When BinningOptions.a() returns true, a second note keeps earlier values
 * of the fields in TRIM_FIELDS together with earlier trim parameters. Both note types are looked
 * up by code, or created and registered, during static initialization, and collectNotes returns
 * new or updated note objects without storing them. Repeated calls build up history: earlier field
 * values are joined with commas and earlier parameter texts with semicolons.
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

class TrimParameterNotes {
    private static final DocumentNoteField TRIM_PARAMETERS_FIELD = DocumentNoteField.createTextNoteField("Trim Parameters", "Trim parameters", "trimParams", Collections.<String>emptyList(), false);
    /**
     * Static fields initialize in textual order, so the field must come before this type, and
     * TRIM_FIELDS and TRIM_PARAMETERS_FIELD must come before createBinningFields runs, or they
     * would be read as null.
     */
    private static final DocumentNoteType TRIM_PARAMETERS_TYPE = getOrCreateNoteType("Trim Parameters", "trimParams", Collections.singletonList(TRIM_PARAMETERS_FIELD));

    /**
     * Document fields whose values are copied into the history note, each under previousKey of its
     * code.
     */
    private static final List<DocumentField> TRIM_FIELDS = Arrays.asList(DocumentField.BIN, DocumentField.POST_TRIM_LENGTH,
            DocumentField.HIGH_QUALITY_PERCENT, DocumentField.MEDIMUM_QUALITY_PERCENT, DocumentField.LOW_QUALITY_PERCENT, DocumentField.AMBIGUITIES);
    private static final List<DocumentNoteField> PREVIOUS_BINNING_FIELDS = createBinningFields();
    private static final DocumentNoteType PREVIOUS_BINNING_TYPE = getOrCreateNoteType("Previous binning values", "previousBinning",
                PREVIOUS_BINNING_FIELDS);

    private static final String HTML_OPEN = "<html>";
    private static final String HTML_CLOSE = "</html>";


    static List<DocumentNote> collectNotes(AnnotatedPluginDocument doc, String parameters) {
        List<DocumentNote> toReturn = new ArrayList<DocumentNote>();
        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);

        // The history note is built before trimParamsNote runs because trimParamsNote overwrites
        // the text in the existing parameters note; built afterwards, the history would record the
        // new parameters instead of the old.
        if (BinningOptions.a()) {
            DocumentNote binning = binningNote(doc, notes);
            if (binning != null) {
                toReturn.add(binning);
            }
        }

        DocumentNote trimParams = trimParamsNote(notes, parameters);
        toReturn.add(trimParams);

        return toReturn;
    }

    /**
     * Reuses the document's existing parameters note when there is one and replaces its text, so
     * only the latest parameters are kept here.
     */
    private static DocumentNote trimParamsNote(AnnotatedPluginDocument.DocumentNotes notes, String parameters) {
        String code = TRIM_PARAMETERS_TYPE.getCode();
        DocumentNote existing = notes.getNote(code);
        if (existing == null) {
            existing = TRIM_PARAMETERS_TYPE.createDocumentNote();
        }
        existing.setFieldValue(TRIM_PARAMETERS_FIELD.getCode(), parameters);
        return existing;
    }

    /**
     * Creates the history note on first use and otherwise extends the stored one; it returns null
     * when createBinningNote does.
     */
    private static DocumentNote binningNote(AnnotatedPluginDocument doc, AnnotatedPluginDocument.DocumentNotes notes) {
        String binningCode = PREVIOUS_BINNING_TYPE.getCode();
        String trimParamsCode = TRIM_PARAMETERS_TYPE.getCode();

        DocumentNote existingBinning = notes.getNote(binningCode);
        DocumentNote existingTrimNotes = notes.getNote(trimParamsCode);
        DocumentNote toReturn;
        if (existingBinning == null) {
            toReturn = createBinningNote(doc, existingTrimNotes);
        } else {
            toReturn = existingBinning;
            mergeBinning(doc, toReturn, existingTrimNotes);
        }
        return toReturn;
    }

    /**
     * Stores each non-null trim field as text. Returns null when none of these fields has a value,
     * so earlier trim parameters alone do not produce a history note.
     */
    private static DocumentNote createBinningNote(AnnotatedPluginDocument doc, DocumentNote existingTrimNotes) {
        DocumentNote toReturn;
        toReturn = PREVIOUS_BINNING_TYPE.createDocumentNote();
        boolean shouldAdd = false;
        for (DocumentField field : TRIM_FIELDS) {
            Object value = doc.getFieldValue(field.getCode());
            if (value != null) {
                toReturn.setFieldValue(previousKey(field.getCode()), "" + value);
                shouldAdd = true;
            }
        }
        mergePreviousNotes(toReturn, existingTrimNotes);
        if (!shouldAdd) {
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * When both values are wrapped in html tags, drops the first value's closing tag and the
     * second's opening tag, so "<html>a</html>" and "<html>b</html>" with ", " give "<html>a,
     * b</html>".
     */
    private static String mergeHtml(String str1, String str2, String divider) {
        if(bothHtml(str1, str2)) {
            str1 = str1.substring(0, str1.length() - HTML_CLOSE.length());
            str2 = str2.substring(HTML_OPEN.length());
        }
        return str1 + divider + str2;
    }

    private static boolean bothHtml(String str1, String str2) {
        return checkHtml(str1) && checkHtml(str2);
    }

    /**
     * Case-insensitive check for html wrapping. A string with only the opening tag or only the
     * closing tag throws IllegalArgumentException, which propagates out of mergeHtml.
     */
    private static boolean checkHtml(String str) {
        str = str.toLowerCase();

        final boolean openHtml = str.startsWith(HTML_OPEN);
        if(openHtml) {
            if(!str.endsWith(HTML_CLOSE)) {
                throw new IllegalArgumentException("String " + str + " opened HTML tag but didn't close it");
            }
            return true;
        } else {
            if(str.endsWith(HTML_CLOSE)) {
                throw new IllegalArgumentException("String " + str + " closed HTML tag but didn't open it");
            }
            return false;
        }
    }

    /**
     * Appends each field's current document value to its stored history with a comma separator,
     * then appends the earlier trim parameters.
     */
    private static void mergeBinning(AnnotatedPluginDocument doc, DocumentNote toReturn, DocumentNote existingTrimNotes) {
        for (DocumentField field : TRIM_FIELDS) {
            appendFieldValue(doc, toReturn, field, ", ");
        }

        mergePreviousNotes(toReturn, existingTrimNotes);
    }

    /**
     * Copies the text of the existing parameters note into the history field, after any history
     * already there; does nothing when there is no parameters note.
     */
    private static void mergePreviousNotes(DocumentNote toReturn, DocumentNote previousTrimParams) {
        if (previousTrimParams != null) {
            final String existingNote = (String) previousTrimParams.getFieldValue(TRIM_PARAMETERS_FIELD.getCode());
            String merged = appendToField(toReturn, existingNote);
            toReturn.setFieldValue(previousKey(TRIM_PARAMETERS_FIELD.getCode()), merged);
        }
    }

    /**
     * Example: stored history A and parameters B give A, a semicolon, a line break and then B.
     * With no stored history the result is B alone.
     */
    private static String appendToField(DocumentNote toReturn, String existingNote) {
        String existingTrimNote = (String) toReturn.getFieldValue(previousKey(TRIM_PARAMETERS_FIELD.getCode()));
        if (existingTrimNote == null) {
            return existingNote;
        }
        return existingTrimNote + ";\n" + existingNote;

    }

    private static void appendFieldValue(AnnotatedPluginDocument doc, DocumentNote note, DocumentField field, String divider) {
        String key = previousKey(field.getCode());
        Object merged = note.getFieldValue(key);
        Object value = doc.getFieldValue(field);
        note.setFieldValue(key, mergeHtml("" + merged, "" + value, divider));
    }

    /**
     * Reuses a type already registered under code; otherwise creates a new type, hides it from the
     * table by default and registers it.
     */
    private static DocumentNoteType getOrCreateNoteType(String name, String code, List<DocumentNoteField> fields) {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(code);
        if (noteType == null) {
            noteType = DocumentNoteUtilities.createNewNoteType(name, code, name, fields, true);
            noteType.setDefaultVisibleInTable(false);
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    /**
     * Builds one read-only history field per entry of TRIM_FIELDS, plus one for trim parameters,
     * each named Prev followed by the original name.
     */
    private static List<DocumentNoteField> createBinningFields() {
        List<DocumentNoteField> toReturn = new ArrayList<DocumentNoteField>();
        for (DocumentField field : TRIM_FIELDS) {
            DocumentNoteField f = createPreviousField(field);
            toReturn.add(f);
        }
        toReturn.add(createPreviousNoteField(TRIM_PARAMETERS_FIELD.getCode(), TRIM_PARAMETERS_FIELD.getName()));
        return toReturn;
    }

    private static DocumentNoteField createPreviousField(DocumentField field) {
        return createPreviousNoteField(field.getCode(), field.getName());
    }

    private static DocumentNoteField createPreviousNoteField(String code, String name) {
        DocumentNoteField f = createTextField(previousKey(code), "Prev " + name);
        f.setUserModificationAllowed(false);
        return f;
    }

    private static DocumentNoteField createTextField(String code, String name) {
        return DocumentNoteField.createTextNoteField(name, name, code, new ArrayList<String>(), false);
    }

    /**
     * Turns a field code into its history code; for example, trimParams becomes
     * trimParamsPrevious.
     */
    private static String previousKey(String code) {
        return code + "Previous";
    }



}
