package com.nordedex.plugins.notes;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.notes.notespanel.FieldEditor;
import com.nordedex.plugins.notes.notespanel.FieldEditors;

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

import unnamed.DebugLog;

/**
 * Assorted helpers for the notes plugin: note text escaping, date formatting and note editor panels.
 */
@SuppressWarnings({"ConstantConditions"})
class NoteUtilities {
    private NoteUtilities() { }

    // SimpleDateFormat is not thread-safe, so every use of these shared instances locks on the
    // format object itself (see formatWith and parseDate).
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");

    @SuppressWarnings({"NonConstantStringShouldBeStringBuffer"})
    private static String formatField(String field, Object value) {
        return "<b>" + field + "</b>: " + toHtml(value);
    }

    private static String toHtml(Object value) {
        if (value instanceof Date) {
            return formatWith(displayDateFormat, (Date)value);
        } else if (value instanceof URL) {
            return "<a href=\"" + value + "\">" + value + "</a>";
        } else if (value instanceof String) {
            String v = (String)value;
            // A string holding an escaped newline gets a leading line break so multi-line values
            // start below the bold field name. Unescaping runs before HTML escaping so restored
            // '<' and '>' are still turned into entities.
            return (v.contains("_02") ? "<br>" : "") + escapeHtml(NoteUtilities.unescapeNoteText(v));
        } else if(value == null) {
            return "";
        } else {
            return value + "";
        }
    }

    private static String toDisplayString(Object value) {
        if (value instanceof Date) {
            return formatWith(displayDateFormat, (Date)value);
        } else if(value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    static String formatDate(Date date) {
        if(date == null) {
            return "";
        }
        return formatWith(displayDateFormat, date);
    }

    // Locks on the format instance so concurrent callers sharing a static SimpleDateFormat cannot
    // corrupt its internal calendar.
    private static String formatWith(DateFormat format, Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }

    // Replacement order follows the merged map's iteration order; '_' must be escaped before the
    // others or the '_' in "_02" etc. would be escaped again. Keys are used as regex patterns,
    // which only works because none of them contains regex metacharacters.
    static String escapeNoteText(String text) {
        for(Map.Entry<String, String> escape : escapeMap.entrySet()) {
            text = text.replaceAll(escape.getKey(), escape.getValue());
        }
        return text;
    }

    // Inverse of escapeNoteText: "_01" must be turned back into '_' last, otherwise "_0104" ("_04"
    // text that was escaped) would wrongly become '<'. Correctness therefore depends on the map's
    // iteration order.
    static String unescapeNoteText(String text) {
        for(Map.Entry<String, String> escape : escapeMap.entrySet()) {
            text = text.replaceAll(escape.getValue(), escape.getKey());
        }
        return text;
    }

    // Each special character maps to '_' plus a two-digit code, e.g. "a<b" becomes "a_04b" and
    // "x_y" becomes "x_01y".
    private static final Map<String, String> escapeMap = CollectionUtilities.mergeMaps(new Map[]{
            CollectionUtilities.mapOf("_", "_01"),
            CollectionUtilities.mapOf("\n", "_02"),
            CollectionUtilities.mapOf("\t", "_03"),
            CollectionUtilities.mapOf("<", "_04"),
            CollectionUtilities.mapOf(">", "_05")
    });


    // Numeric character references keep angle brackets visible as text instead of being parsed as
    // tags.
    static String escapeHtml(String text) {
        return text.replaceAll("<", "&#060;").replaceAll(">", "&#062;");
    }

    static String formatCompactDate(Date date) {
        return formatWith(compactDateFormat, date);
    }

    // Expects the "yyyyMMdd" form written by formatCompactDate, e.g. "20240131"; throws
    // ParseException if the text does not match.
    static Date parseDate(String date) throws ParseException {
        synchronized (compactDateFormat) {
            return compactDateFormat.parse(date);
        }
    }

    // Builds one labelled editor per field of the first non-null note; throws
    // IllegalArgumentException if every note is null. The minimum size is pinned to the preferred
    // size so the layout never squeezes the editors.
    static NotesOptionsPanel createOptionsPanel(DocumentNote[] notes, ChangeListener changeListener, NotePanel component) {
        NotesOptionsPanel panel = new NotesOptionsPanel(false, false) {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        // the fields are taken from the first non-null note.
        for(DocumentNoteField field : notes[NoteUtilities.indexOfFirstNonNull(notes)].getFields()) {
            FieldEditor editor = FieldEditors.createEditor(notes, component, field);
            panel.addEditor(editor);
            editor.addChangeListener(changeListener);
            // Clicking the label focuses its editor, and hovering shows a hand cursor only while
            // the editor is enabled.
            JLabel defaultLabel = panel.addComponentWithLabel(field.getName() + ":  ", editor.getComponent(), true);
            defaultLabel.addMouseListener(createLabelMouseAdapter(editor.getComponent(), defaultLabel));
        }

        return panel;
    }

    static class NotesOptionsPanel extends OptionsPanel {
        NotesOptionsPanel(boolean showLabelsInPanels, boolean allowWrapping) {
            super(showLabelsInPanels, allowWrapping);
            setHorizontallyCompact(true);
        }

        private final List<FieldEditor> editors = new ArrayList<FieldEditor>();

        void addEditor(FieldEditor editor) {
            editors.add(editor);
        }

        List<FieldEditor> getNotesComponents() {
            return Collections.unmodifiableList(editors);
        }
    }

    static MouseAdapter createLabelMouseAdapter(final JComponent comp, final JLabel defaultLabel) {
        return new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                DebugLog.print("focus requested");
                if(comp.isEnabled()) {
                    comp.requestFocus();
                }
            }

            public void mouseEntered(MouseEvent e) {
                if (comp.isEnabled()) {
                    // The cursor is set on the root pane, so it must be reset on exit or it stays
                    // changed across the whole window.
                    defaultLabel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    defaultLabel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }

            public void mouseExited(MouseEvent e) {
                defaultLabel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
    }

    private static int indexOfFirstNonNull(DocumentNote[] notes) {
        for (int i = 0; i < notes.length; i++) {
            if(notes[i] != null) {
                return i;
            }
        }
       throw new IllegalArgumentException("The list of document notes must have at least one non-null note");
    }

    static String toHtmlSummary(DocumentNote note) {
        List<String> fields = new ArrayList<String>();
        for (DocumentNoteField field : note.getFields()) {
            fields.add(NoteUtilities.formatField(field.getName(), note.getFieldValue(field.getCode())));
        }
        // Closes a paragraph only; the caller must supply the opening tag.
        return StringUtilities.join("<br>", fields) + "</p>";
    }

    static boolean conformsToConstraints(DocumentNoteField field, Object v) {
        for (Constraint c : field.getConstraints()) {
            if(!c.conformsToConstraint(v)) {
                return false;
            }
        }
        return true;
    }

    // Returns null without changing anything if the panel's note type is not registered. Only
    // editors with a non-null value are written; a missing note is created from the type.
    static AnnotatedPluginDocument.DocumentNotes saveNotes(AnnotatedPluginDocument document, NotePanel component) {
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);

        DocumentNoteType type = DocumentNoteUtilities.getNoteType(component.getCode());
        if(type == null) {
            return null;
        }

        DocumentNote documentNote = notes.getNote(type.getCode());
        if(documentNote == null) {
            documentNote = type.createDocumentNote();
        }

        for (FieldEditor c : component.getNotesComponents()) {
            if (c.getDescription() == null) {
                DebugLog.print(c.getValue()+"");
            }
            if(!c.isNullValue()) {
                DocumentNoteField field = findField(documentNote, c.getDescription());
                if(field != null) {
                    Object normalValue = c.getValue();
                    if(field.getValueType() == Boolean.class) {
                        // Boolean fields arrive as text, so only the exact string "true" becomes
                        // true; anything else becomes false.
                        normalValue = normalValue == null ? null : normalValue.equals("true");
                    }
                    documentNote.setFieldValue(c.getDescription(), normalValue);
                }
                // Called for its side effect on the editor; the result is ignored.
                c.hasChanges();
            }
        }
        notes.setNote(documentNote);

        return notes;
    }

    private static DocumentNoteField findField(DocumentNote documentNote, String description) {
        for (DocumentNoteField field : documentNote.getFields()) {
            // An editor's description holds the field code, not its display name.
            if(field.getCode().equals(description)) {
                return field;
            }
        }

        return null;
    }
}
