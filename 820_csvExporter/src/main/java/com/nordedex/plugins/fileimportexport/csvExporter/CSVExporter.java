/*
 * Exports a set of documents as a delimited table with one header line and one line per document.
 * getOptions gathers candidate columns from each document's non-null displayable fields and note
 * fields, plus name, description and, when any document is a sequence, its residues. CSVOptions
 * shows these in a list and restores the last chosen column names from preferences. export needs
 * that panel to have been created first, because getSelectedColumns reads the list and saves the
 * chosen names back. ExportColumn.getValue fills each cell by looking up the matching value by
 * name and passing it through quote.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.components.ap;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.c;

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
import javax.swing.ScrollPaneConstants;

import jebl.util.ProgressListener;

class CSVExporter extends DocumentFileExporter {

    private final boolean tabSeparated;
    /**
     * Static, so both exporter instances read and write the same saved column selection.
     */
    private static final Preferences PREFERENCES = c.userNodeForPackage(DocumentFileExporter.class);

    CSVExporter(boolean tabSeparated) {
        this.tabSeparated = tabSeparated;
    }

    public String getFileTypeDescription() {
        return tabSeparated ? "Tab-seperated table values" : "Comma-separated table values";
    }

    public String getDefaultExtension() {
        return tabSeparated ? ".tsv" : ".csv";
    }

    public String getUniqueId() {
        return tabSeparated ? "tsv" : "csv";
    }

    /**
     * Accepts any document type, from one document up to Integer.MAX_VALUE at once.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * The TreeSet fixes the list order: columns are sorted by name, not by type or by where they
     * were found.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        Set<ExportColumn> columns = getColumns(documents);
        ExportColumn[] columnsArray = columns.toArray(new ExportColumn[columns.size()]);
        return new CSVOptions(columnsArray);
    }

    /**
     * Throws ClassCastException unless options came from getOptions, and IllegalStateException if
     * the options panel was never built.
     */
    public void export(File outputFile, AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        CSVOptions csvOpions = (CSVOptions) options;
        ExportColumn[] columns = csvOpions.getSelectedColumns();
        final String separator = tabSeparated ? "\t" : ",";

        // With nothing selected the method returns before touching the file, so an existing output
        // file is left unchanged.
        if(columns.length == 0) {
            return;
        }

        if(!outputFile.exists()) {
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
        }

        // FileWriter truncates any existing content, so a second export to the same file replaces
        // the first.
        PrintWriter pw = new PrintWriter(new FileWriter(outputFile));


        // Header cells go through quote the same way values do, so a column name with a comma,
        // such as "Note: a,b", is wrapped in double quotes.
        StringBuilder headerLine = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            headerLine.append(quote(columns[i].getName()));
            if(i < columns.length - 1) {
                headerLine.append(separator);
            }
        }
        pw.println(headerLine);

        // Rows are built column by column, so each document is visited once per column. With zero
        // documents only the header line is written.
        StringBuilder[] rows = new StringBuilder[documents.length];
        for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
            ExportColumn column = columns[columnIndex];

            boolean lastColumn = columnIndex == columns.length - 1;
            for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
                if(rows[rowIndex] == null) {
                    rows[rowIndex] = new StringBuilder();
                }
                StringBuilder row = rows[rowIndex];

                // getValue returns an empty string for a missing value, so the separator count
                // stays the same across rows. For example, three columns always give two
                // separators per line.
                row.append(column.getValue(documents[rowIndex]));
                if(!lastColumn) {
                    row.append(separator);
                }
            }
        }

        for (StringBuilder row : rows) {
            pw.println(row);
        }

        pw.flush();
        pw.close();
    }

    private Set<ExportColumn> getColumns(AnnotatedPluginDocument[] documents) {
        // Columns are equal when their names are equal, so a second column with an existing name
        // is dropped and the first one added stays.
        Set<ExportColumn> columns = new TreeSet<ExportColumn>();
        boolean anySequence = false;
        for(AnnotatedPluginDocument doc : documents) {
            // A single sequence document anywhere in the selection is enough to add the Sequence
            // column.
            anySequence = (anySequence || DocumentType.isSequence(doc));

            //noinspection unchecked
            for(DocumentField field : (List<DocumentField>)doc.getDisplayableFields()) {
                if(doc.getFieldValue(field.getCode()) != null) {
                    // Name and description are skipped here because they get their own Name and
                    // Description columns below. The first-sequence-residues field is skipped in
                    // favour of the Sequence column.
                    if(!(field.equals(DocumentField.NAME_FIELD) || field.equals(DocumentField.DESCRIPTION_FIELD))) {
                        if(!field.equals(DocumentField.FIRST_SEQUENCE_RESIDUES)) {
                            columns.add(new ExportColumn(field.getName(), ExportColumn.Type.displayableField));
                        }
                    }
                }
            }

            //noinspection unchecked
            for(DocumentNote note : (List<DocumentNote>)doc.getDocumentNotes(false).getAllNotes()) {
                //noinspection unchecked
                for(DocumentNoteField field : (List<DocumentNoteField>)note.getFields()) {
                    if(note.getFieldValue(field.getCode()) != null) {
                        // The label joins note and field name, for example note "Primer" with
                        // field "Tm" gives "Primer: Tm". setNoteNames stores the two parts
                        // separately, because getValue cannot split the label reliably when a name
                        // itself contains ": ".
                        ExportColumn column = new ExportColumn(note.getName() + ": " + field.getName(), ExportColumn.Type.noteField);
                        column.setNoteNames(note.getName(), field.getName());
                        columns.add(column);
                    }
                }
            }
        }
        if(anySequence) {
            columns.add(new ExportColumn("Sequence", ExportColumn.Type.sequence));
        }
        // Name and Description are always offered, even for documents that have no such values;
        // getValue then yields empty cells.
        columns.add(new ExportColumn("Name", ExportColumn.Type.name));
        columns.add(new ExportColumn("Description", ExportColumn.Type.summary));

        return columns;
    }

    /**
     * A column's identity is its name alone; type and note names play no part in ordering or
     * duplicate removal.
     */
    static class ExportColumn implements Comparable {

        private String name;
        private Type type;
        /**
         * Holds the note name and the field name, in that order. Only noteField columns use it,
         * and getValue throws if it was never set.
         */
        private String[] noteNames;

        public ExportColumn(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public void setNoteNames(String noteName, String fieldName) {
            noteNames = new String[]{noteName, fieldName};
        }

        public String getName() {
            return name;
        }

        /**
         * Looks the value up again on each document by name, because a column found on one
         * document may be absent from another. In that case the cell is empty.
         */
        public Object getValue(AnnotatedPluginDocument doc) throws IOException {
            Object value = null;
            switch (type) {
                case displayableField : {
                    //noinspection unchecked
                    for(DocumentField field : (List<DocumentField>)doc.getDisplayableFields()) {
                        // Matches by display name, not field code, so the first displayable field
                        // with that name wins.
                        if(field.getName().equals(name)) {
                            value = doc.getFieldValue(field.getCode());
                            break;
                        }
                    }
                    break;
                }
                case noteField : {
                    if(noteNames == null) {
                        throw new RuntimeException("Note names not set");
                    }
                    //noinspection unchecked
                    for(DocumentNote note : (List<DocumentNote>)doc.getDocumentNotes(false).getAllNotes()) {
                        // Searches every note with the wanted name. A note that lacks the field
                        // does not stop the search: the loop moves on to the next note of the same
                        // name until one has the field.
                        if(note.getName().equals(noteNames[0])) {
                            boolean foundField = false;
                            //noinspection unchecked
                            for(DocumentNoteField field : (List<DocumentNoteField>) note.getFields()) {
                                if(field.getName().equals(noteNames[1])) {
                                    value = note.getFieldValue(field.getCode());
                                    foundField = true;
                                    break;
                                }
                            }
                            if(foundField) {
                                break;
                            }
                        }
                    }
                    break;
                }
                case name : {
                    value = doc.getName();
                    break;
                }
                case sequence : {
                    if(DocumentType.isSequence(doc)) {
                        // residues are written as they are, without tag stripping or quoting
                        return ((SequenceDocument)doc.getDocumentOrThrow(IOException.class)).getCharSequence();
                    }
                    break;
                }
                // Reads the description field directly rather than through the displayable fields,
                // so it works even when the description is not listed there.
                case summary : {
                    Object desc = doc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
                    if(desc != null) {
                        value = desc.toString();
                    }
                    break;
                }
            }
            // A null from any branch, including a non-sequence document in the Sequence column,
            // becomes an empty cell.
            if(value == null) {
                return "";
            }
            return quote(value.toString());
        }

        @Override
        public String toString() {
            return name;
        }

        public int compareToColumn(ExportColumn o) {
            return this.name.compareTo(o.name);
        }

        public int compareTo(Object o) {
            return compareToColumn((ExportColumn)o);
        }

        public enum Type {
            displayableField,
            noteField,
            name,
            summary,
            sequence
        }
    }

    /**
     * Holds the candidate columns and the list that shows them. list stays null until createPanel
     * runs, which is what getSelectedColumns checks for.
     */
    static class CSVOptions extends Options {
        private ExportColumn[] columns;
        JList list;

        public CSVOptions(ExportColumn[] columns) {
            super(CSVExporter.class);
            this.columns = columns;
        }

        @Override
        protected JPanel createPanel() {
            // The model wraps the columns array directly, so list indices match array positions
            // and, through them, the name order set by the TreeSet.
            ListModel model = new AbstractListModel() {
                public int getSize() {
                    return columns.length;
                }

                public Object getElementAt(int index) {
                    return columns[index];
                }
            };

            list = new JList(model);
            list.setCellRenderer(new ap());
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            try {
                // Saved column names are stored as the keys of a preferences node, with empty
                // values. Only a column whose name is among those keys is preselected.
                List<String> defaultSelection = Arrays.asList(PREFERENCES.node("DEFAULT_SELECTION").keys());
                for(int i = 0; i < model.getSize(); i++) {
                    if(defaultSelection.contains(((ExportColumn)model.getElementAt(i)).getName())) {
                        list.addSelectionInterval(i, i);
                    }
                }
                // When no saved name matches, for instance on first use or with different
                // documents, every column is selected.
                if(list.getSelectedIndices().length == 0) {
                    list.setSelectionInterval(0, model.getSize() - 1);
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
                list.setSelectionInterval(0, model.getSize() - 1);
            }
            JScrollPane scroller = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroller.setPreferredSize(new Dimension((int)list.getPreferredScrollableViewportSize().getWidth(), 400));
            JPanel outerPanel = new JPanel(new BorderLayout());
            outerPanel.add(scroller, BorderLayout.NORTH);
            return outerPanel;
        }

        /**
         * Returns the columns in list order, which is name order, not the order in which the user
         * clicked them.
         */
        public ExportColumn[] getSelectedColumns() {
            if(list == null) {
                throw new IllegalStateException("The panel has not been displayed yet!");
            }

            try {
                // Clears the saved selection first so that names the user deselected are not
                // restored next time. A failed clear is only printed, and the put calls below
                // still run.
                PREFERENCES.node("DEFAULT_SELECTION").clear();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }

            int[] selection = list.getSelectedIndices();
            ExportColumn[] toReturn = new ExportColumn[selection.length];
            for(int i = 0; i < selection.length; i++) {
                ExportColumn column = (ExportColumn)list.getModel().getElementAt(selection[i]);
                PREFERENCES.node("DEFAULT_SELECTION").put(column.getName(), "");
                toReturn[i] = column;
            }
            return toReturn;
        }
    }

    /**
     * Removes everything from each '<' to the next '>'. For "x<b>y" the result is "xy". An
     * unclosed '<' drops the rest of the text, so "a<b" gives "a".
     */
    private static String stripTags(String text) {
        String toReturn = "";

        int index = 0;
        int tagStart;
        while((tagStart = text.indexOf('<', index)) != -1) {
            toReturn += text.substring(index, tagStart);
            index = text.indexOf('>', tagStart);
            // index is -1 here, which the tail check below relies on so that nothing after an
            // unclosed tag is appended.
            if(index == -1) {
                break;
            }
            index++;
        }
        if(index != -1) {
            toReturn += text.substring(index, text.length());
        }
        return toReturn;
    }

    /**
     * Tags are stripped first, then each double quote is doubled. For example a "b" becomes a
     * ""b"", which then holds a quote and is wrapped into "a ""b""".
     */
    private static String quote(String value) {
        String toReturn = stripTags(value).replaceAll("\"", "\"\"");
        // Wraps on a comma or tab whichever separator this exporter uses, since quote is static
        // and does not know the separator.
        if(toReturn.contains("\"") || toReturn.contains(",") || toReturn.contains("\n") || toReturn.contains("\t")) {
            toReturn = "\"" + toReturn + "\"";
        }
        return toReturn;
    }
}
