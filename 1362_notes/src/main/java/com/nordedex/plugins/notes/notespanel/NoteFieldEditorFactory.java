package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.plugins.notes.NoteTextPanel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles creation of note field editor components.
 * Creates a new document note editing component for a set of notes and specified field.
 */
public class NoteFieldEditorFactory {

    /**
     * The isDifferingValues flag is passed on as allowBlank, so an unchanged editor over notes
     * that disagree reports no value. Enumerations are checked first, so an enumerated field gets
     * a combo box whatever its value type.
     */
    static NoteFieldEditor createEditorForField(
            DocumentNoteField field, Object value, boolean isDifferingValues, NoteTextPanel panel) {

        NoteFieldEditor editor;

        if (field.getEnumerationValues().length > 0) {
            editor = new ComboBoxFieldEditor(isDifferingValues, field.getEnumerationValues(), formatValue(value));
        } else if(field.getValueType() == Boolean.class) {
            // Boolean fields are offered as a two-item combo box, and the value is turned into its
            // text form to match these items.
            String[] values = new String[] {"true", "false"};
            editor = new ComboBoxFieldEditor(isDifferingValues, values, formatValue(value));
        }
        else if(field.getValueType() == Date.class) {
            editor = new DateFieldEditor((Date) (value != null ? value : null), field.getConstraints(), isDifferingValues);
        }
        else
        {
            editor = createTypedEditor(field, isDifferingValues, value);
        }

        editor.setPanel(panel);
        return editor;
    }

    /**
     * Any value type other than Integer or Double falls through to the String editor, and the
     * value is cast to String.
     */
    private static TextFieldEditor createTypedEditor(DocumentNoteField field, boolean isDifferingValues, Object value) {

        if(field.getValueType() == Integer.class) {
            return new TextFieldEditor<Integer>((java.lang.Integer)value, isDifferingValues, field.getConstraints());
        }
        else if(field.getValueType() == Double.class) {
            return new TextFieldEditor<Double>((java.lang.Double)value, isDifferingValues, field.getConstraints());
        }
        else {
            return new TextFieldEditor<String>((java.lang.String)value, isDifferingValues, field.getConstraints());
        }
    }


    /**
     * Called internally to convert note data to string for ComboBoxFieldEditor selected value
     * @param value Object value to convert
     * @return String representation
     */
    private static String formatValue(Object value) {
        if (value instanceof Date) {
            // SimpleDateFormat is not thread-safe, so the shared instance is locked while it
            // formats.
            synchronized (dateFormat) {
                return dateFormat.format((Date) value);
            }
        } else if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    private static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");


    /**
     * This gives null when any note is null or lacks the field, or when two values differ; it also
     * gives null for an empty array.
     */
    private static Object getCommonValue(DocumentNote[] notes, String fieldCode) {
        Object commonValue = null;
        for (DocumentNote note : notes) {
            if (note == null || note.getFieldValue(fieldCode) == null) {
                return null;
            }

            if (commonValue != null) {
                if (!note.getFieldValue(fieldCode).equals(commonValue)) {
                    return null;
                }
            } else {
                commonValue = note.getFieldValue(fieldCode);
            }


        }
        return commonValue;
    }

    /**
     * Unlike getCommonValue, a field that is null in every note counts as not differing, while an
     * empty array counts as differing.
     */
    private static boolean hasDifferingValues(DocumentNote[] notes, String fieldCode) {
        if (notes.length < 1 || notes[0] == null) {
            return true;
        }

        Object a = notes[0].getFieldValue(fieldCode);
        for (DocumentNote note : notes) {
            if (note == null) {
                return true;
            }

            Object b = note.getFieldValue(fieldCode);
            if (!valuesEqual(a, b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This compares with null handling; two nulls are equal.
     */
    private static boolean valuesEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * create a new field editor
     * @param notes       All of the notes whose value will be set by interacting with the returned note field editor
     * @param panel       The panel the editor will be part of
     * @param field       The field this editor can edit
     * @return            Newly created editor with its initial value set based on the field values contained in the notes
     */
    public static NoteFieldEditor createEditor(DocumentNote[] notes, NoteTextPanel panel, DocumentNoteField field) {
        Object commonValue = getCommonValue(notes, field.getCode());
        // Both values are computed from the same notes: the common value sets the initial content,
        // and the differing flag decides whether the editor may stay blank.
        boolean isDifferingValues = hasDifferingValues(notes, field.getCode());

        NoteFieldEditor editor = createEditorForField(field, commonValue, isDifferingValues, panel);
        editor.setLabel(field.getCode());

        if(!(editor instanceof ComboBoxFieldEditor)) {
            // constraint tooltips are not shown for combo boxes; the controller registers itself as a listener
            new ConstraintToolTipController(panel, editor);
        }

        return editor;
    }
}
