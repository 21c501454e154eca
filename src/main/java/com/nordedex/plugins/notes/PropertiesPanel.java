/*
 * Builds an editor form for the standard editable fields of one or more documents and writes edits
 * back to them. getFieldValues merges each field's values across the documents, and marks any
 * field whose values differ with a shared sentinel. The constructor turns each merged entry into a
 * labelled FieldEditor. Editor changes update hasChanges and notify the SimpleListeners;
 * saveChanges writes changed values into every document, populateToSavedState resets the editors,
 * and toHTML renders the fields for printing.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.notes.notespanel.FieldEditor;
import com.nordedex.plugins.notes.notespanel.FieldEditors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

@SuppressWarnings({"serial"})

public class PropertiesPanel extends JPanel {

    //fields
    private static final Object MIXED_VALUES = new Object();
    // This order sets the order of rows in the form.
    private static final List<DocumentField> PROPERTIES_FIELDS = new ArrayList<DocumentField>();
    private static final List<String> SEQUENCE_PROPERTIES_FIELDS = new ArrayList<String>();

    static {
        // Starts with each standard field that is editable and not marked never-editable. The
        // moves that follow put name first and description second, because description is inserted
        // at index 0 before name is, and notes last; for example, [A, DESCRIPTION, B, NAME]
        // becomes [NAME, DESCRIPTION, A, B].
        List<DocumentField> documentFields = DocumentField.ALL_STANDARD_FIELDS;
        for(DocumentField field : documentFields) {
            if(field.isEditable() && !field.isNeverEditable()) {
                PROPERTIES_FIELDS.add(field);
            }
        }
        //put description and name at front
        PROPERTIES_FIELDS.remove(DocumentField.DESCRIPTION_FIELD);
        PROPERTIES_FIELDS.add(0, DocumentField.DESCRIPTION_FIELD);
        PROPERTIES_FIELDS.remove(DocumentField.NAME_FIELD);
        PROPERTIES_FIELDS.add(0, DocumentField.NAME_FIELD);
        PROPERTIES_FIELDS.remove(DocumentField.NOTES);
        // NOTES is appended even if the filter did not pick it up.
        PROPERTIES_FIELDS.add(DocumentField.NOTES);

        // For sequence documents these codes are shown even when not in the document's displayable
        // fields, but only if they are also in PROPERTIES_FIELDS.
        SEQUENCE_PROPERTIES_FIELDS.add(DocumentField.ORGANISM_FIELD.getCode());
        SEQUENCE_PROPERTIES_FIELDS.add(DocumentField.COMMON_NAME_FIELD.getCode());
        SEQUENCE_PROPERTIES_FIELDS.add(DocumentField.GENETIC_CODE_FIELD.getCode());
        SEQUENCE_PROPERTIES_FIELDS.add(DocumentField.TAXONOMY_FIELD.getCode());
        SEQUENCE_PROPERTIES_FIELDS.add(DocumentField.TOPOLOGY_FIELD.getCode());
        SEQUENCE_PROPERTIES_FIELDS.add(DocumentField.MOLECULE_TYPE_FIELD.getCode());
    }



    // Set from the editor that last fired a change, and cleared by populateToSavedState.
    private boolean hasChanges = false;
    private final List<FieldEditor> editors = new ArrayList<FieldEditor>();

    private final AnnotatedPluginDocument[] documents;

    public PropertiesPanel(AnnotatedPluginDocument[] documents, boolean editable) {
        this.documents = documents;

        // Adds a 15-pixel gap above the form.
        setBorder(new EmptyBorder(15, 0, 0, 0));

        final Map<DocumentField, Object> map = getFieldValues();

        //white background
        setBackground(Color.white);
        setOpaque(true);

        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        setLayout(new BorderLayout(10, 10));
        add(optionsPanel, BorderLayout.CENTER);
        // Read-only panels show this notice above the form; each editor is also disabled below.
        if(!editable) {
            String cannotEdit = "<html><i>This document must be copied to your local folders before it can be edited.</i></html>";
            JLabel label = new JLabel(cannotEdit);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            add(label, BorderLayout.NORTH);
        }

        if(SystemUtilities.isMac()) optionsPanel.setVerticalSpacing(0, 0);

        for(Map.Entry<DocumentField, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            boolean isMixedValues = false;
            // Editors never receive the sentinel itself; a mixed field gets a null value with the
            // mixed flag set.
            if(value == MIXED_VALUES) {
                isMixedValues = true;
                value = null;
            }

            final FieldEditor editor = FieldEditors.createEditor(entry.getKey(), value, isMixedValues);
            editor.setEnabled(editable);
            editor.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Copies the firing editor's state, then tells the panel's listeners.
                    hasChanges = editor.hasChanges();
                    changeListeners.fire();
                }
            });

            JLabel label = optionsPanel.addComponentWithLabel(entry.getKey().getName() + ":  ",
                    editor.getComponent(), false);
            // The row's label gets a mouse adapter built for the editor's component.
            label.addMouseListener(NoteUtilities.createLabelMouseAdapter(editor.getComponent(), label));

            editors.add(editor);
        }
        // The weighted gap takes up the spare height, so the rows stay packed at the top.
        optionsPanel.addWeightedGap(1.0);



    }

    private Map<DocumentField, Object> getFieldValues() {
        // Name, description and notes are always candidates; every other field must be displayable
        // in at least one document, or come from the sequence list.
        Set<String> fieldsToDisplay = new HashSet<String>();
        fieldsToDisplay.add(DocumentField.NAME_FIELD.getCode());
        fieldsToDisplay.add(DocumentField.DESCRIPTION_FIELD.getCode());
        fieldsToDisplay.add(DocumentField.NOTES.getCode());
        for(AnnotatedPluginDocument document : documents) {
            List<DocumentField> docFields = document.getDisplayableFields();
            for(DocumentField docField : docFields) {
                fieldsToDisplay.add(docField.getCode());
            }
            if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                fieldsToDisplay.addAll(SEQUENCE_PROPERTIES_FIELDS);
            }
        }


        //From all displayable fields for this type of document and all editable fields
        //fill map with first document properties
        //if second document has same properties, don't change

        Map<DocumentField, Object> map = new LinkedHashMap<DocumentField, Object>();
        // A LinkedHashMap keeps the PROPERTIES_FIELDS order; fields that are not in that list are
        // never shown.
        for(DocumentField field : PROPERTIES_FIELDS) {
            if(fieldsToDisplay.contains(field.getCode())) {
                for(AnnotatedPluginDocument document : documents) {
                    Object currentValue = map.get(field);
                    Object newValue = document.getFieldValue(field);
                    // The first document's value is stored even if it is null.
                    if(!map.containsKey(field)) {
                        map.put(field, newValue);
                    }
                    else if(currentValue == null ? newValue != null : !currentValue.equals(newValue)) {
                        map.put(field, MIXED_VALUES);
                    }
                }
            }
        }

        return map;
    }
    
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    // Each document receives every changed editor's value, and each document is saved once, only
    // if at least one editor had changes.
    public void saveChanges() {
        for(AnnotatedPluginDocument document : documents) {
            boolean needsSave = false;
            for(FieldEditor editor : editors) {
                if(editor.hasChanges()) {
                    needsSave = true;
                    document.setFieldValue(editor.getDocumentField(), editor.getValue());
                }
            }
            if(needsSave) {
                document.save();
            }
        }
    }

    public void populateToSavedState() {
        for(FieldEditor editor : editors) {
            editor.resetOriginalValue();
            // Checked only when assertions are enabled: after a reset, no editor may still report
            // changes.
            assert !editor.hasChanges();
        }
        hasChanges = false;
    }

    // Builds a bold title, a rule, and a table with one row per editor: the field name in bold,
    // right-aligned, next to the editor's text.
    String toHTML() {
        String title = "Properties";
        String tableBody = "<table>";

        for(FieldEditor editor : editors) {
            tableBody += "<tr>" +
                    "<td align=\"right\"><b>" + editor.getDocumentField().getName() + ": </b></td>";
            tableBody += "<td>" + editor.getText() + "</td></tr>";
        }
        tableBody += "</table>";

        return "<b>" + title + "</b>" + "<hr>" + tableBody;
    }


}
