package com.nordedex.plugins.notes;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.plugins.notes.notespanel.NoteFieldEditor;
import com.nordedex.plugins.notes.notespanel.NoteFieldEditorFactory;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeListener;

import unnamed.DebugLog;

class NoteEditorHelper {
    private NoteEditorHelper() {
    }

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances should only be used from one
     * thread.
     */
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");

    static String decodeText(String src) {
        // Replaces each escape code with the character it stands for; replaceAll treats the code
        // as a regex, which is fine since the codes are plain letters and digits. Map iteration
        // order decides whether "_01" is decoded before or after the others.
        String result = src;
        for (Map.Entry<String, String> entry : escapeReplacements.entrySet()) {
            result = result.replaceAll(entry.getValue(), entry.getKey());
        }
        return result;
    }

    /**
     * Each key is a raw character and each value its escape code; "_" itself is escaped, so codes
     * in the text stay unambiguous.
     */
    private final static Map<String,String> escapeReplacements = Maps.merge(new Map[] {
            Maps.of("_", "_01"),
            Maps.of("\n", "_02"),
            Maps.of("\t", "_03"),
            Maps.of("<", "_04"),
            Maps.of(">", "_05")
    });

    // want this to have same minimum width as the panel...
    static NotesOptionsPanel createOptionsPanel(DocumentNote[] docNotes, ChangeListener changeListener, NoteTextPanel notePanel) {

        final NotesOptionsPanel optionsPanel = new NotesOptionsPanel(false, false) {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        // now add a component for each of the fields to which we're connected
        DocumentNote docNote = docNotes[firstNonNullNoteIndex(docNotes)];  // first non-null document note

        // if we have a docnote, then we have the fields.  This is the fields that all selected documents should have
        for (DocumentNoteField field : docNote.getFields()) {

            NoteFieldEditor editor = NoteFieldEditorFactory.createEditorForField(docNotes, notePanel, field);
            optionsPanel.addComponent(editor);   // added to list of components for this panel

            editor.addChangeListener(changeListener);

            JComponent editingComponent = editor.getComponent();   // get editing component for this type of note

            // Clicking the label moves focus to the field's editor through the adapter below.
            JLabel rowLabel = optionsPanel.addComponentWithLabel(field.getName() + ":  ", editingComponent, false);
            MouseAdapter labelMouseAdapter = createLabelMouseAdapter(editingComponent, rowLabel);

            rowLabel.addMouseListener(labelMouseAdapter);
        }

        return optionsPanel;
    }

    static class NotesOptionsPanel extends OptionsPanel {

        NotesOptionsPanel(boolean addScrollBars, boolean hideBorder) {
            super(addScrollBars, hideBorder);
        }

        private final java.util.List<NoteFieldEditor> components = new ArrayList<NoteFieldEditor>();

        void addComponent(NoteFieldEditor editor) {

            components.add(editor);
        }

        List<NoteFieldEditor> getNotesComponents() {
            return Collections.unmodifiableList(components);
        }
    }

    private static MouseAdapter createLabelMouseAdapter(final JComponent component, final JLabel rowLabel) {

        rowLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        MouseAdapter labelMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                DebugLog.log("focus requested");
                component.requestFocus();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                rowLabel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                rowLabel.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
        return labelMouseAdapter;
    }

    private static int firstNonNullNoteIndex(DocumentNote[] docNotes) {
        for (int i = 0; i < docNotes.length; i++) {
            if (docNotes[i] != null) {
                return i;
            }
        }
        // Callers must pass at least one non-null note; otherwise no panel can be built.
        throw new IllegalArgumentException("The list of document notes must have at least one non-null note");
    }

    // copies the panel's field values into the document's notes; the caller saves them
    static AnnotatedPluginDocument.DocumentNotes saveNotesFromPanel(AnnotatedPluginDocument document, NoteTextPanel panel) {
        // Passing true here, unlike the read path in createNoteTypeActions, is what the save code
        // relies on.
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        DocumentNoteType stype = DocumentNoteUtilities.getNoteType(panel.getCode());// get type from code, check if it exists...

        if (stype == null) {
            return null;
        }

        // if doesn't have note, then make a new one...
        DocumentNote docNote = documentNotes.getNote(stype.getCode());
        // A document without this note gets a new one created from the type, so saving can add the
        // note as well as update it.
        if (docNote == null) {
            docNote = stype.createDocumentNote();
        }

        // need to get field value from each of components...  which tells us what field it is
        for (NoteFieldEditor n : panel.getNotesComponents()) {

            if (n.getLabel() == null) {
                DebugLog.log("" + n.getValue2());
            }

            // Empty editors are skipped, so the field keeps its stored value and is not cleared.
            if (n.isEmpty()) {
                continue;   // skip it if it's not there, but keep others
            }

            DocumentNoteField docField = findField(docNote, n.getLabel());

            // Labels that match no field code are skipped without any error.
            if (docField != null) {
                Object fieldValue2 = n.getValue2();


                // Boolean fields arrive as text; only the exact string "true" becomes true, and
                // anything else non-null becomes false.
                if (docField.getValueType() == Boolean.class) {
                    fieldValue2 = fieldValue2 == null ? null : fieldValue2.equals("true");
                }

                docNote.setFieldValue(n.getLabel(), fieldValue2);     // fields set with each of the fields
            }
            n.hasChanges2();

        }

        // Only this note is replaced; the document's other notes are left as they are.
        documentNotes.setNote(docNote);  // no change to other tags, so we just update this one

        return documentNotes;
    }

    private static DocumentNoteField findField(DocumentNote docNote, String label) {

        for (DocumentNoteField currField : docNote.getFields()) {
            // Editor labels are matched against field codes, not display names.
            if (currField.getCode().equals(label)) {
                return currField;
            }
        }
        return null;
    }
}
