/*
 * Helpers for a notes editor that turn note values into stored text, display dates and HTML, build
 * a labelled panel of field editors from a set of notes, and write edited values back into a
 * document's notes. The two date formats are shared static instances, and every use locks on the
 * instance because SimpleDateFormat is not thread-safe. Escaping maps special characters to
 * underscore codes for storage, and unescape reverses that before the HTML display escaping is
 * applied. Editors added by createNotesPanel are later read back in order by updateDocumentNotes,
 * through the editors a NotePanel reports.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.notes.notespanel.g;
import com.nordedex.plugins.notes.notespanel.k;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeListener;

class NoteUtils {
    private NoteUtils() {
    }

    /**
     * Stores dates as eight digits, year then month then day, so the stored strings sort in date
     * order.
     */
    private static final DateFormat storageDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Shows dates as a two-digit day, an abbreviated month name and a four-digit year.
     */
    private static final DateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Produces one HTML line for a field, for example name "Status" and value "open" give
     * "<b>Status</b>: open".
     */
    private static String formatLabelledValue(String name, Object value) {
        return "<b>" + name + "</b>: " + formatValue(value);
    }

    /**
     * A String is treated as stored text, so it is unescaped and then HTML-escaped. If it holds
     * the escaped newline code "_02", a line break is put in front so that multi-line text starts
     * on its own line.
     */
    private static String formatValue(Object value) {
        if(value instanceof Date) {
           return formatDate(displayDateFormat, (Date)value);
        }
        if(value instanceof URL) {
            return "<a href=\""+value+"\">"+value+"</a>";
        }
        if(value instanceof String) {
            String stringValue = (String) value;
            return (stringValue.contains("_02")?"<br>":"") + escapeHtml(unescape(stringValue));
        }
        if(value == null) {
            return "";
        }
        return "" + value;
    }

    private static String valueToString(Object value) {
        if(value instanceof Date) {
            return formatDate(displayDateFormat, (Date)value);
        }
        if(value == null) {
            return null;
        }
        return value.toString();
    }

    static String formatDate(Date date) {
        if(date == null) {
            return "";
        }
        return formatDate(displayDateFormat, date);
    }

    private static String formatDate(DateFormat format, Date date) {
        synchronized(format) {
            return format.format(date);
        }
    }

    /**
     * Each key of escapeMap is replaced by its code, so a tab becomes "_03". replaceAll reads the
     * keys as regular expressions, and none of the current keys contain regex metacharacters.
     */
    static String escape(String toEscape) {
        for(Map.Entry<String, String> entry : escapeMap.entrySet()) {
            toEscape = toEscape.replaceAll(entry.getKey(), entry.getValue());
        }
        return toEscape;
    }

    /**
     * Reverses escape by replacing each code with its original character, for example "_04" back
     * to "<".
     */
    static String unescape(String toUnescape) {
        for(Map.Entry<String, String> entry : escapeMap.entrySet()) {
            toUnescape = toUnescape.replaceAll(entry.getValue(), entry.getKey());
        }
        return toUnescape;
    }

    private static final Map<String, String> escapeMap = A.a(new Map[]{
        A.a("_", "_01"),
            A.a("\n", "_02"),
            A.a("\t", "_03"),
            A.a("<", "_04"),
            A.a(">", "_05"),
    });

    /**
     * Turns angle brackets into numeric character references so that user text shows literally in
     * an HTML label and is not read as tags.
     */
    static String escapeHtml(String html) {
        return html.replaceAll("<", "&#060;").replaceAll(">", "&#062;");
    }


    static String formatStorageDate(Date date) {   //this is the format used to store the date - that is the internal format of the model after all
        return formatDate(storageDateFormat, date);
    }

    /**
     * Throws ParseException when the text does not match the eight-digit storage pattern.
     */
    static Date parseStorageDate(String date) throws ParseException {
        synchronized(storageDateFormat) {
             return storageDateFormat.parse(date);
        }
    }

    /**
     * Builds one editor and one labelled row per field. The field list comes from the first
     * non-null note, so an empty array or an all-null array throws IllegalArgumentException. Each
     * editor gets the change listener, and clicking its label focuses its component.
     */
    static NotesOptionsPanel createNotesPanel(DocumentNote[] notes, ChangeListener changeListener, NotePanel notePanel) {
        NotesOptionsPanel panel = new NotesOptionsPanel(false, false) {
            // Reports the preferred size as the minimum so that layouts never squeeze the fields
            // below their preferred size.
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        for(DocumentNoteField field : notes[indexOfFirstNonNull(notes)].getFields()) {
            g editor = k.a(notes, notePanel, field);
            panel.addEditor(editor);
            editor.a(changeListener);
            JLabel label = panel.addComponentWithLabel(field.getName() + ":  ", editor.j(), true);
            label.addMouseListener(createLabelMouseAdapter(editor.j(), label));
        }
        return panel;
    }

    /**
     * Keeps the editors in the order they were added, beside the components the OptionsPanel lays
     * out.
     */
    static class NotesOptionsPanel extends OptionsPanel {

        NotesOptionsPanel(boolean inScrollPane, boolean centerLayout) {
            super(inScrollPane, centerLayout);
            setHorizontallyCompact(true);
        }

        private final List<g> editors = new ArrayList<g>();

        void addEditor(g editor) {
            editors.add(editor);
        }

        /**
         * Returns a read-only view, so callers cannot change the list but do see editors added
         * later.
         */
        List<g> getNotesComponents() {
            return Collections.unmodifiableList(editors);
        }
    }

    /**
     * The cursor is set on the label's root pane, so the hand cursor covers the window while the
     * pointer is over the label. It only appears when the target component is enabled.
     */
    static MouseAdapter createLabelMouseAdapter(final JComponent componentToFocus, final JLabel label) {
        return new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Logs.fine("focus requested");
                if(componentToFocus.isEnabled()) {
                    componentToFocus.requestFocus();
                }
            }

            public void mouseEntered(MouseEvent e) {
                if(componentToFocus.isEnabled()) {
                    label.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    label.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }

            public void mouseExited(MouseEvent e) {
                label.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
    }

    private static int indexOfFirstNonNull(DocumentNote[] notes) {
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] != null) {
                return i;
            }
        }
        throw new IllegalArgumentException("The list of document notes must have at least one non-null note");
    }

    /**
     * Joins one labelled line per field with "<br>" and adds a closing paragraph tag. A null field
     * value becomes empty text.
     */
    static String noteToHtml(DocumentNote note) {
        List<String> formattedFieldValues = new ArrayList<String>();
        for(DocumentNoteField field : note.getFields()) {
            formattedFieldValues.add(formatLabelledValue(field.getName(), note.getFieldValue(field.getCode())));
        }
        return StringUtilities.join("<br>", formattedFieldValues)+"</p>";
    }

    /**
     * A field with no constraints accepts any value. Otherwise every constraint must accept the
     * value.
     */
    static boolean isValidValue(DocumentNoteField field, Object value) {
        for(Constraint constraint : field.getConstraints()) {
            if(!constraint.conformsToConstraint(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the note type by the panel's code. When the type exists, the existing note is
     * reused or a new one is created and filled from the editors. When the type is unknown, the
     * stored note is set back unchanged.
     */
    static AnnotatedPluginDocument.DocumentNotes updateDocumentNotes(AnnotatedPluginDocument document, NotePanel notePanel) {
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        String noteTypeCode = notePanel.getCode();
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(noteTypeCode);
        DocumentNote note = notes.getNote(noteTypeCode);
        if (noteType != null) {
            if(note == null) {
                note = noteType.createDocumentNote();
            }

            for (g editor : notePanel.getNotesComponents()) {
                // An editor with a null code never matches a field, because equals(null) is false,
                // so only its value is logged.
                if(editor.k() == null) {
                    Logs.fine(String.valueOf(editor.r()));
                }
                if(editor.s()) {
                    continue;
                }
                DocumentNoteField field = findField(note, editor.k());
                if (field != null) {
                    Object value = editor.r();
                    // For example "true" becomes TRUE, any other text becomes FALSE, and null
                    // stays null.
                    if(field.getValueType() == Boolean.class) {//the editor holds boolean values as text
                        value = value == null ? null : value.equals("true");
                    }
                    try {
                        note.setFieldValue(editor.k(), value);
                    } catch (BadEnumeratedFieldValueException e) {
                        final String title = noteType.getName() + " - " + field.getName() + " has been reset";
                        String message = noteType.getName() + " - " + field.getName() + " has been reset due to an invalid field\nWas: "+e.badValue+"\nMust be one of: "+ StringUtilities.humanJoin(List.of(e.field.getEnumerationValues()));
                        Dialogs.showMessageDialog(message, title);
                        editor.a((Object) null);
                    }
                }
                // Runs for every editor that was not skipped, including editors whose code matched
                // no field.
                editor.c();
            }
        } else
            note = notes.getNote(noteTypeCode);
        notes.setNote(note);
        return notes;
    }

    /**
     * Linear search that returns the first field whose code matches, or null when none does.
     */
    private static DocumentNoteField findField(DocumentNote note, String fieldCode) {
        for(DocumentNoteField field : note.getFields()) {
            if(field.getCode().equals(fieldCode)) {
                return field;
            }
        }
        return null;
    }

}
