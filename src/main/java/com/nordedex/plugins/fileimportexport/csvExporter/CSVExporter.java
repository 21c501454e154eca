/*
 * Writes the chosen records to a CSV file as a header row of column names followed by one line per
 * record. getOptions collects candidate columns from the records into a name-sorted set and wraps
 * them in CSVOptions, whose list panel preselects columns saved in preferences. export then reads
 * the selected columns from the options, which also saves them as the next default, and asks each
 * ExportField to pull and escape its value from every record. createPanel must run before
 * getSelectedFields, or export fails with an IllegalStateException.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.components.GeneiousListRenderer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.DocumentNotes;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FilePreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import jebl.util.ProgressListener;

/**
 * Outputs the selected record names, descriptions, displayable fields and note fields to a CSV file, one record per line.
 */
class CSVExporter extends DocumentFileExporter {

    /**
     * Preference node shared through the DocumentFileExporter class. Its DEFAULT_SELECTION child
     * stores the selected column names as keys with empty values.
     */
    private final static Preferences PREFERENCES = FilePreferences.userNodeForPackage(DocumentFileExporter.class);

    @Override
    public String getFileTypeDescription() {
        return "Comma-separated table values";
    }

    @Override
    public String getDefaultExtension() {
        return ".csv";
    }

    /**
     * Accepts any selection of at least one PluginDocument.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // The TreeSet orders columns by name, so Name and Description sit alphabetically among the
        // other columns rather than first.
        Set<ExportField> allFields = getFields(documents);
        ExportField[] fields = allFields.toArray(new ExportField[allFields.size()]);
        return new CSVOptions(fields);
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The cast assumes the options came from getOptions. Reading the selection also overwrites
        // the saved default selection.
        ExportField[] fields = ((CSVOptions)options).getSelectedFields();
        // With no columns selected, the method returns before opening or creating the file.
        if(fields.length == 0) {
            return; // Nothing to export
        }

        if(!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        }
        // FileWriter without the append flag replaces any existing content of the file.
        PrintWriter writer = new PrintWriter(new FileWriter(file));

        // The header holds escaped column names joined by commas, with no trailing comma.
        StringBuilder topLine = new StringBuilder();
        for(int i = 0; i < fields.length; i++) {
            ExportField exportField = fields[i];
            topLine.append(escape(exportField.getName()));
            if(i < fields.length - 1) {
                topLine.append(",");
            }
        }
        writer.println(topLine);

        // Lines are built column by column: the outer loop walks fields and the inner loop walks
        // records, so each record's line grows by one cell per pass. For example, with 2 fields
        // and 3 records, each line holds "a," after the first pass and "a,b" after the second. The
        // null check creates each builder on the first pass.
        StringBuilder[] dataLines = new StringBuilder[documents.length];
        for(int i = 0; i < fields.length; i++) {
            ExportField field = fields[i];
            boolean isLast = i == fields.length - 1;
            for(int j = 0; j < dataLines.length; j++) {
                if(dataLines[j] == null) {
                    dataLines[j] = new StringBuilder();
                }
                StringBuilder thisLine = dataLines[j];
                // getValue already escapes the value and maps a missing value to an empty string,
                // leaving an empty cell between commas.
                thisLine.append(field.getValue(documents[j]));
                if(!isLast) {
                    thisLine.append(",");
                }
            }
        }

        // Records are written in the order they were passed in, after the header.
        for (StringBuilder dataLine : dataLines) {
            writer.println(dataLine);
        }
        writer.flush();
        writer.close();
    }

    /**
     * A displayable field becomes a column if at least one record has a non-null value for it. A
     * note field does the same under the label "note: field". Because the set compares by name
     * only, a later entry with the same name as an earlier one is dropped, so the first type seen
     * for a name is kept.
     */
    private Set<ExportField> getFields(AnnotatedPluginDocument[] documents) {
        Set<ExportField> allFields = new TreeSet<ExportField>();
        for (AnnotatedPluginDocument doc : documents) {
            List<DocumentField> fields = doc.getDisplayableFields();
            for (DocumentField field : fields) {
                if (doc.getFieldValue(field.getCode()) == null) {
                    continue; // This record does not have this field
                }
                allFields.add(new ExportField(field.getName(), ExportField.Type.displayableField));
            }

            DocumentNotes notes = doc.getDocumentNotes(false);
            List<DocumentNote> allNotes = notes.getAllNotes();
            for (DocumentNote docNote : allNotes) {
                for(DocumentNoteField field : docNote.getFields()) {
                    if(docNote.getFieldValue(field.getCode()) == null) {
                        continue; // This note does not have this field
                    }
                    // For example, a note "Sample" with a field "Date" gives the column "Sample:
                    // Date". setNoteNames keeps the two parts separately so getValue can match
                    // them without splitting the label.
                    ExportField exportField = new ExportField(docNote.getName() + ": " + field.getName(), ExportField.Type.noteField);
                    exportField.setNoteNames(docNote.getName(), field.getName());
                    allFields.add(exportField);
                }
            }
        }
        // Name and Description are offered even when no record has a description, unless a field
        // already added has the same name.
        allFields.add(new ExportField("Name", ExportField.Type.name));
        allFields.add(new ExportField("Description", ExportField.Type.summary));
        return allFields;
    }

    /**
     * Describes one output column. Its sorting and set identity depend on the name alone, while
     * the type decides how getValue looks up the value.
     */
    static class ExportField implements Comparable<ExportField> {
        private String name;
        /**
         * Holds the note name and then the field name. It is set only for noteField columns, and
         * getValue throws if a noteField column lacks it.
         */
        private String[] noteNames;

        public enum Type {
            displayableField,
            noteField,
            name,
            summary
        }
        private Type type;

        public ExportField(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public void setNoteNames(String noteName, String fieldName) {
            noteNames = new String[] {noteName, fieldName};
        }

        public String getName() {
            return name;
        }

        /**
         * Looks up this column's value in one record by type and returns it escaped, or an empty
         * string when nothing is found.
         */
        public String getValue(AnnotatedPluginDocument document) {
            Object value = null;
            switch(type) {
                case name:
                    value = document.getName();
                    break;
                case summary:
                    // The description is read from DESCRIPTION_FIELD and converted with toString.
                    Object fieldValue = document.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                    if(fieldValue != null) {
                        value = fieldValue.toString();
                    }
                    break;
                case displayableField:
                    for (DocumentField field : document.getDisplayableFields()) {
                        // Matching is by display name rather than field code, so the first
                        // displayable field with that name supplies the value.
                        if (field.getName().equals(name)) {
                            value = document.getFieldValue(field.getCode());
                            break;
                        }
                    }
                    break;
                case noteField:
                    if(noteNames == null) {
                        throw new RuntimeException("Note names not set");
                    }
                    DocumentNotes notes = document.getDocumentNotes(false);
                    List<DocumentNote> allNotes = notes.getAllNotes();
                    // Only the first note whose name matches and that has the named field supplies
                    // the value.
                    for (DocumentNote docNote : allNotes) {
                        if(docNote.getName().equals(noteNames[0])) {
                            boolean found = false;
                            for (DocumentNoteField field : docNote.getFields()) {
                                if(field.getName().equals(noteNames[1])) {
                                    value = docNote.getFieldValue(field.getCode());
                                    found = true;
                                    break;
                                }
                            }
                            // A note with the same name may lack the field, so keep looking
                            if(found) {
                                break;
                            }
                        }
                    }
                    break;
            }
            // A null value covers both a missing field and a field with no value, and both export
            // as an empty cell.
            return value == null ? "" : escape(value.toString());
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * String.compareTo is case-sensitive, so upper-case names sort before lower-case ones. For
         * example, "Name" comes before "length".
         */
        public int compareTo(ExportField o) {
            return name.compareTo(o.name);
        }
    }

    /**
     * Holds the candidate columns and the Swing list that createPanel builds. fieldList stays null
     * until the panel is created.
     */
    private static class CSVOptions extends Options {
        private ExportField[] fields;

        JList fieldList;
        public CSVOptions(ExportField[] fields) {
            super(CSVExporter.class);
            this.fields = fields;
        }

        protected JPanel createPanel() {
            ListModel listModel = new AbstractListModel() {
                public int getSize() {
                    return fields.length;
                }

                public Object getElementAt(int index) {
                    return fields[index];
                }
            };
            fieldList = new JList(listModel);
            fieldList.setCellRenderer(new GeneiousListRenderer());
            fieldList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            try {
                // The saved selection is the key set of DEFAULT_SELECTION. Each list entry whose
                // name appears there is selected.
                List<String> list = Arrays.asList(PREFERENCES.node("DEFAULT_SELECTION").keys());
                for(int i = 0; i < listModel.getSize(); i++) {
                    ExportField field = (ExportField) listModel.getElementAt(i);
                    if(list.contains(field.getName())) {
                        fieldList.addSelectionInterval(i, i);
                    }
                }
                // When no saved name matches, as on first use, every column is selected. The list
                // always holds at least Name and Description, so the range from 0 to size minus 1
                // is valid.
                if(fieldList.getSelectedIndices().length == 0) {
                    fieldList.setSelectionInterval(0, listModel.getSize() - 1);
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
                fieldList.setSelectionInterval(0, listModel.getSize() - 1);
            }

            JScrollPane jScrollPane = new JScrollPane(fieldList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // The height is fixed at 400 pixels, and the width follows the list's preferred
            // viewport.
            jScrollPane.setPreferredSize(new Dimension((int)fieldList.getPreferredScrollableViewportSize().getWidth(), 400));
            JPanel toReturn = new JPanel(new BorderLayout());
            toReturn.add(jScrollPane, BorderLayout.NORTH);
            return toReturn;
        }

        /**
         * Returns the selected columns in list order, which is name order. As a side effect it
         * replaces the saved default selection with their names. For example, selected indices [0,
         * 2] return fields 0 and 2 and store both names as keys.
         */
        public ExportField[] getSelectedFields() {
            if(fieldList == null) {
                throw new IllegalStateException("The panel has not been displayed yet!");
            }
            try {
                // Clearing first stops columns that were deselected from staying in the saved
                // default. If clearing fails, the error is only printed and the new keys are still
                // written.
                PREFERENCES.node("DEFAULT_SELECTION").clear();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
            int[] selectedIndices = fieldList.getSelectedIndices();
            ExportField[] toReturn = new ExportField[selectedIndices.length];
            for(int i = 0; i < selectedIndices.length; i++) {
                ExportField field = (ExportField)fieldList.getModel().getElementAt(selectedIndices[i]);
                PREFERENCES.node("DEFAULT_SELECTION").put(field.getName(), "");
                toReturn[i] = field;
            }
            return toReturn;
        }
    }

    /**
     * Doubles every double quote, then wraps the text in quotes if it contains a quote, comma or
     * newline. For example, a,b becomes "a,b", and He said "hi" becomes "He said ""hi""". Plain
     * text is returned unchanged.
     */
    private static String escape(String s) {
        s = s.replaceAll("\"", "\"\"");
        return (s.contains("\"") || s.contains(",") || s.contains("\n")) ? "\"" + s + "\"" : s;
    }
}
