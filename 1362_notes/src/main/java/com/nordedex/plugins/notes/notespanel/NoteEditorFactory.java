/*
 * Builds field editors for note fields and document fields, picking the editor type from the
 * field's enumeration values and then its value type. For a set of notes it works out the value
 * they share and whether their values differ, and passes both to the editor. Note-field editors
 * keep the field's constraints, show Boolean as a "true"/"false" combo and are bound to the panel.
 * Document-field editors get no constraints, use a Boolean editor and are bound to the field.
 * Non-combo note editors also get a constraint tooltip.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.plugins.notes.NotePanel;
import com.nordedex.utilities.HtmlTextExtractor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NoteEditorFactory {

    public static FieldEditor createEditor(DocumentNote[] notes, NotePanel instance, DocumentNoteField field) {
        // For notes holding 5 and 5 the editor gets 5 and no variance. For 5 and 7, or 5 and null,
        // it gets null and variance.
        FieldEditor editor = createEditorForNoteField(field, commonFieldValue(notes, field.getCode()),
                valuesDiffer(notes, field.getCode()), instance);
        editor.setLabel(field.getCode());

        // Combo editors are left without the constraint tooltip.
        if (!(editor instanceof ComboFieldEditor)) {
            new EditorTooltipBinder(instance, editor);
        }
        return editor;
    }

    public static FieldEditor createEditorForNoteField(DocumentNoteField field, Object value, boolean hasVariantValues, NotePanel instance) {
        FieldEditor editor;
        // The enumeration check comes first, so an enumerated Boolean or Date field still gets a
        // combo of its enumeration values.
        if (field.getEnumerationValues().length > 0) {
            // The value is turned into text for the combo, with dates in the shared day-month-year
            // format.
            editor = new ComboFieldEditor(hasVariantValues, field.getEnumerationValues(), formatValue(value));
        } else if (field.getValueType() == Boolean.class) {
            String[] values = {"true", "false"};
            editor = new ComboFieldEditor(hasVariantValues, values, formatValue(value));
        } else if (field.getValueType() == Date.class) {
            // A non-null value that is not a Date fails the cast here.
            Date date = value != null ? (Date) value : null;
            editor = new DateNoteEditor(date, field.getConstraints(), hasVariantValues);
        } else {
            editor = createTextEditor(field.getValueType(), field.getConstraints(), hasVariantValues, value);
        }
        editor.setPanel(instance);
        return editor;
    }

    public static FieldEditor createEditorForField(DocumentField field, Object value, boolean hasVariantValues) {
        FieldEditor editor;
        if (field.getEnumerationValues().length > 0) {
            editor = new ComboFieldEditor(hasVariantValues, field.getEnumerationValues(), formatValue(value));
        } else if (field.getValueType() == Boolean.class) {
            editor = new BooleanFieldEditor(hasVariantValues, (Boolean)value);
        } else if (field.getValueType() == Date.class) {
            Date date = value != null ? (Date) value : null;
            editor = new DateNoteEditor(date, Collections.<Constraint>emptyList(), hasVariantValues);
        } else {
            editor = createTextEditor(field.getValueType(), Collections.<Constraint>emptyList(), hasVariantValues, value);
        }
        editor.setField(field);
        return editor;
    }

    /**
     * Integer and Double get typed editors, and every other type falls back to a String editor. A
     * non-null value of any other class, such as a Long, fails the String cast.
     */
    private static TextFieldEditor createTextEditor(Class valueType, List<Constraint> constraints,  boolean hasVariantValues, Object value) {
        if (valueType == Integer.class) {
            return new TextFieldEditor<Integer>((Integer)value, hasVariantValues, constraints);
        }
        if (valueType == Double.class) {
            return new TextFieldEditor<Double>((Double)value, hasVariantValues, constraints);
        }

        return new TextFieldEditor<String>((String)value, hasVariantValues, constraints);
    }
                        
    private static String formatValue(Object value) {
        if (value instanceof Date) {
            // SimpleDateFormat is not thread-safe, so the single shared instance is locked for
            // each format call.
            synchronized(dateFormat) {
                return dateFormat.format((Date)value);
            }
        } else if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    /**
     * Strings starting with "<html>" in any case go through HtmlTextExtractor.a. Every other value
     * uses toString, so null throws a NullPointerException.
     */
    private static String toDisplayText(Object value) {
        if (value instanceof String) {
            if (((String)value).toLowerCase().startsWith("<html>")) {
                return HtmlTextExtractor.a(value.toString());
            }
        }
        return value.toString();
    }

    /**
     * Two-digit day, abbreviated month name in the default locale, four-digit year.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    // Returns the value shared by all notes, or null if any note lacks it or the values differ.
    private static Object commonFieldValue(DocumentNote[] documentNotes, String code) {
        // The first note's value becomes the reference and later values are compared with equals.
        // An empty array yields null.
        Object commonValue = null;
        for (DocumentNote documentNote : documentNotes) {
            if (documentNote == null || documentNote.getFieldValue(code) == null) {
                return null;
            }
            if (commonValue != null) {
                if (!documentNote.getFieldValue(code).equals(commonValue)) {
                    return null;
                }
            } else {
                commonValue = documentNote.getFieldValue(code);
            }
        }
        return commonValue;
    }

    // True if the notes do not all hold the same value (nulls included) for the field.
    private static boolean valuesDiffer(DocumentNote[] documentNotes, String code) {
        // An empty array or a null first note counts as differing, which matches commonFieldValue
        // returning null.
        if (documentNotes.length < 1 || documentNotes[0] == null) return true;
        Object value = documentNotes[0].getFieldValue(code);
        for (DocumentNote note : documentNotes) {
            // The first note is compared with itself, which is harmless, and a null note later in
            // the array also counts as a difference.
            if (note == null || !valuesEqual(note.getFieldValue(code), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe equality, where two nulls count as equal and null never equals a non-null value.
     */
    private static boolean valuesEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
