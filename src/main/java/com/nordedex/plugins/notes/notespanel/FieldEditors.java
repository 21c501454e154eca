/*
 * Builds editor widgets for field values, picking a combo box, boolean, date or text editor from
 * the field's enumeration values and value type. For a group of notes, the notes are first reduced
 * to one shared value (or null) and a flag saying whether they differ. Both are then passed to the
 * field-based factory, which attaches the panel. Text editors are typed as Integer, Double or
 * String, and combo-box values are turned into strings, with dates formatted by one shared
 * formatter under a lock.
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

public class FieldEditors {
    public static FieldEditor createEditor(DocumentNote[] notes, NotePanel panel, DocumentNoteField field) {
        // The common value is null whenever any note lacks the value or the notes disagree, so the
        // differing flag is what separates "all empty" from "mixed".
        FieldEditor fieldEditor = createEditor(field, getCommonFieldValue(notes, field.getCode()), hasDifferingValues(notes, field.getCode()), panel);
        fieldEditor.setDescription(field.getCode());
        // The controller is built only for its side effects, since the result is not kept.
        // Combo-box editors get no constraint tooltip.
        if (!(fieldEditor instanceof ComboBoxFieldEditor)) {
            new ConstraintTooltipController(panel, fieldEditor);
        }
        return fieldEditor;
    }

    public static FieldEditor createEditor(DocumentNoteField field, Object fieldValue, boolean hasDifferingValues, NotePanel panel) {
        FieldEditor editor;

        // An enumerated field with an empty value list falls through to the type checks below.
        if (field.isEnumeratedField() && field.getEnumerationValues().length > 0) {
            editor = new ComboBoxFieldEditor(hasDifferingValues, field.getEnumerationValues(), formatValue(fieldValue));
        } else if (field.getValueType() == Boolean.class) {
            // Booleans are offered as two strings, and formatValue turns Boolean.TRUE into "true",
            // so it matches the first entry.
            String[] values = {"true", "false"};
            editor = new ComboBoxFieldEditor(hasDifferingValues, values, formatValue(fieldValue));
        } else if(field.getValueType() == Date.class) {
            editor = new DateFieldEditor((fieldValue != null ? (Date) fieldValue:null), field.getConstraints(), hasDifferingValues);
        } else {
            editor = createTypedEditor(field.getValueType(), field.getConstraints(), hasDifferingValues, fieldValue);
        }
        editor.setPanel(panel);
        return editor;
    }

    /**
     * Unlike the note variant, this uses a dedicated boolean editor and no constraints, and binds
     * the document field instead of a panel.
     */
    public static FieldEditor createEditor(DocumentField documentField, Object fieldValue, boolean hasDifferingValues) {
        FieldEditor editor;
        if (documentField.isEnumeratedField() && documentField.getEnumerationValues().length > 0) {
            editor = new ComboBoxFieldEditor(hasDifferingValues, documentField.getEnumerationValues(),
                    formatValue(fieldValue));
        } else if(documentField.getValueType() == Boolean.class) {
            editor = new BooleanFieldEditor(hasDifferingValues,(Boolean) fieldValue);
        } else if(documentField.getValueType() == Date.class) {
            editor = new DateFieldEditor((fieldValue != null ? (Date) fieldValue:null), Collections.<Constraint>emptyList(), hasDifferingValues);
        } else {
            editor = createTypedEditor(documentField.getValueType(), Collections.<Constraint>emptyList(), hasDifferingValues, fieldValue);
        }

        editor.setDocumentField(documentField);
        return editor;
    }

    @SuppressWarnings("unchecked")
    private static TextFieldEditor createTypedEditor(Class valueType, List<Constraint> constraints, boolean hasDifferingValues, Object value) {
        TextFieldEditor editor;
        if (valueType == Integer.class) {
            editor = new TextFieldEditor<Integer>((Integer) value, hasDifferingValues, constraints);
        } else if(valueType == Double.class) {
            editor = new TextFieldEditor<Double>((Double) value, hasDifferingValues, constraints);
        } else {
            editor = new TextFieldEditor<String>((String) value, hasDifferingValues, constraints);
        }
        return editor;
    }

    /**
     * SimpleDateFormat is not thread-safe, so every use below locks on it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    private static String formatValue(Object value) {
        if (value instanceof Date) {
            synchronized (dateFormat) {
                return dateFormat.format((Date)value);
            }
        } else {
            // Null stays null rather than becoming the text "null".
            if (value == null) return null;
            return value.toString();
        }
    }

    /**
     * Example: values "a","a" give "a"; "a","b" give null. A null note, a missing value or an
     * empty array also gives null.
     */
    private static Object getCommonFieldValue(DocumentNote[] notes, String code) {
        Object value = null;
        for (DocumentNote note : notes) {
            if (note == null || note.getFieldValue(code) == null) {
                return null;
            } else if (value != null) {
                if (!note.getFieldValue(code).equals(value)) {
                    return null;
                }
            } else {
                value = note.getFieldValue(code);
            }
        }

        return value;
    }

    private static boolean hasDifferingValues(DocumentNote[] notes, String code) {
        // An empty array or a null first note counts as differing. Two notes both lacking the
        // value count as equal, because null matches null.
        if (notes.length < 1 || notes[0] == null) return true;
        Object value = notes[0].getFieldValue(code); // OK since we know 0 index exists...
        for (DocumentNote note : notes) {
            if (note == null || !valuesEqual(note.getFieldValue(code), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean valuesEqual(Object a, Object b) {
        // Null-safe equality, so a missing value can be compared with another missing value.
        return a == null ? b == null : a.equals(b);
    }

    private static String toDisplayText(Object a) {
        // The prefix check ignores case, and such text is reduced to its extracted plain text. The
        // argument must be non-null.
        if(a instanceof String && ((String) a).toLowerCase().startsWith("<html>")) {
            return HtmlTextExtractor.extract(a.toString());
        } else {
            return a.toString();
        }
    }
}
