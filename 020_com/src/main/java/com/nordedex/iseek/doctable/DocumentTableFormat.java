/*
 * Defines the columns of the document table and what they hold. It starts from permanent fields
 * and then adds every field code found in the documents, keeping a record of which document
 * identifiers carry each code. addDocument and removeDocument use that record to report when a
 * document brings an unknown field or when a field is left with no document. Whether a column is
 * visible is read from Java Preferences when its field is added. Cell values come from an optional
 * value provider before the document itself. Edits are written back either into document notes or
 * into document fields, through the database service when one is given, and registered listeners
 * are then fired. The static methods copy ".hiddenByCode" preference keys between preference
 * nodes.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentIndexes;
import com.nordedex.core.documents.DocumentValueProvider;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.StandardFields;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.implementations.EValue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

/**
 * A table format for documents. Takes into account all the unique
 * columns for each document.
 */
public class DocumentTableFormat implements AdvancedTableFormat<AnnotatedDocument>, WritableTableFormat<AnnotatedDocument> {

    /**
     * Keys are indexes into visibleFields. Entries exist only for note fields that were found in a
     * document and shown; isNoteColumn and getNoteType read this map.
     */
    private Map<Integer, NoteType> noteTypesByColumn = new HashMap<Integer, NoteType>();
    /**
     * Filled alongside noteTypesByColumn, with the note field for each note column.
     */
    private Map<Integer, Field> fieldsByColumn = new HashMap<Integer, Field>();
    /**
     * Maps a field code to the identifiers of the documents that carry it. Permanent fields hold
     * the placeholder "permanentField" instead, so removing documents does not empty their sets.
     */
    private Map<String, Set<String>> documentsWithFields = new HashMap<String, Set<String>>();
    private DocumentValueProvider valueProvider;
    /**
     * Column index equals the position in this list. A field is appended only when addField
     * decides to show it.
     */
    private ArrayList<Field> visibleFields = new ArrayList<Field>();
    /**
     * Holds every registered field, hidden ones included; the document-tracking methods iterate
     * these codes.
     */
    private ArrayList<Field> allFields = new ArrayList<Field>();
    private static final Preferences rootPreferences = Preferences.userNodeForPackage(DocumentTableFormat.class);
    private Preferences preferences = rootPreferences;
    /**
     * Static, so it is shared by all instances. setColumnVisible bumps it on instances without
     * saved preferences, and each instance snapshots it at construction for hasVisibilityChanges.
     */
    private static int codeVisibilityChanges = 0;
    private int initialCodeVisibilityChanges = codeVisibilityChanges;
    private boolean usesSavedPreferences;

    private PartiallyWritableDatabaseService databaseService;

    /**
     * @param sortedDocuments - documents initially in the table
     * @param allDocuments - fields added before those found in the documents
     * @param valueProvider - asked for values before the document itself. could be null
     */
    public DocumentTableFormat(EventList sortedDocuments, Collection<DocumentField> allDocuments,
                                DocumentField defaultSortField,
                                DocumentValueProvider valueProvider, boolean usesSavedPreferences, String preferenceNodeName, PartiallyWritableDatabaseService databaseService)
    {
        this.usesSavedPreferences = usesSavedPreferences;
        this.databaseService = databaseService;
        if(usesSavedPreferences) {
            // The preference node must be chosen before initFields, because addField reads column
            // visibility from it.
            preferences = rootPreferences.node(preferenceNodeName);
        }
        this.valueProvider = valueProvider;        
        initFields(sortedDocuments, allDocuments, defaultSortField);                
    }

    public ArrayList<Field> getAllFields() {
        return allFields;
    }

    public List<Field> getVisibleFields() {
        return visibleFields;
    }

    public int getColumnCount() {   
        return visibleFields.size();
    }

    public String getColumnName(int column) {
        return visibleFields.get(column).getName();
    }

    /**
     * Writes the code-keyed flag and deletes the name-keyed ".hidden" entry, which addField would
     * otherwise prefer. visibleFields is left unchanged; the setting applies when addField next
     * processes this field.
     */
    public void setColumnVisible(String columnCode, String columnName, boolean visible) {
        DebugLog.log("set column visible ="+columnCode+"="+visible);
        if(!this.usesSavedPreferences) {
            codeVisibilityChanges++;
        }
        preferences.putBoolean(columnCode+".hiddenByCode", !visible);
        preferences.remove(columnName+".hidden");
    }

    /**
     * Returns the name corresponding to the field with the given unique code
     *
     * @return The name of the field, or null if it does not exist
     */
    public String getNameForCode(String fieldCode) {
        // Only visible fields are searched, so a hidden field's code also returns null.
        for (Field field : visibleFields) {
            if(field.getCode().equals(fieldCode)) {
                return field.getName();
            }
        }
        return null;
    }

    private void addField(Field field, AnnotatedDocument document, boolean isNote) {
        String code = field.getCode();
        String fieldName = field.getName();
        boolean show;
        // A name-keyed ".hidden" entry wins when present; otherwise the code-keyed ".hiddenByCode"
        // entry decides; the field's default visibility applies when neither exists. For example,
        // "Length.hidden"=true hides a field named Length whatever its code entry says.
        if(preferences.get(fieldName+".hidden", null) != null) {
             show = !preferences.getBoolean(fieldName+".hidden", !field.isVisibleByDefault());
        } else {
            show = !preferences.getBoolean(code+".hiddenByCode", !field.isVisibleByDefault()); //nb hiddenByCode
        }

        // Hidden fields are registered too, so document tracking covers them even though they get
        // no column.
        allFields.add(field);
        Set<String> documentsWithField = new HashSet<String>();
        if(document != null) {
            documentsWithField.add(document.getIdentifier());
        } else {
            documentsWithField.add("permanentField");
        }
        // put returns the previous set, so registering the same code twice throws; each code may
        // be added only once.
        if(documentsWithFields.put(code, documentsWithField) != null) {
            throw new RuntimeException("documentsWithFields already had set! Shouldnt happen "+code);
        }

        DebugLog.log(code+" get visible ("+fieldName+") ="+show);
        if(!show) {
            return;
        }
        visibleFields.add(field);
        // Note metadata is keyed by the index the field was just appended at. Permanent fields,
        // which have a null document, never get it.
        if(isNote && document != null) {
            noteTypesByColumn.put(visibleFields.indexOf(field), AnnotatedDocumentImplementation.getNoteType(code));
            fieldsByColumn.put(visibleFields.indexOf(field), AnnotatedDocumentImplementation.getNoteField(code));
        }
    }

    /**
     * Update, given that this document has been removed.
     *
     * @param d document just removed
     * @return true if some field no longer belongs to any document
     */
    public boolean removeDocument(AnnotatedDocument d) {
        // With assertions disabled, a null document just returns false.
        if(d == null) {
            assert false : "Cannot update fields for null document";
            return false;
        }

        Set<String> allFieldCodes = Field.getFieldCodes(allFields);
        // Each set loses this document's identifier, in order, until the first set left empty; the
        // method returns there, so the sets after it are not visited in this call.
        for (String fieldCode : allFieldCodes) {
            //tidy up
            if(removeDocumentFromField(d, fieldCode)) {
                return true;   //return a lost field!
            }
        }
        return false;

    }

    private boolean removeDocumentFromField(AnnotatedDocument d, String fieldCode) {
        // A code with no set is reported as a lost field.
        if(documentsWithFields.get(fieldCode) == null) {
            assert false : "set in documentsWith Fields is null: "+fieldCode;
            return true;
        }
        documentsWithFields.get(fieldCode).remove(d.getIdentifier());
        return documentsWithFields.get(fieldCode).size() == 0;
    }

    /**
     * Update, given that this document has been added.
     *
     * @param d document just added
     * @return true if the document has a new field or some field no longer belongs to any document
     */
    public boolean addDocument(AnnotatedDocument d) {
        // Returns true as soon as a code is unknown. The document's identifier has already been
        // added to the known fields that came before it, and no new field is registered here.
        if(d == null) {
            assert false : "Cannot update fields for null document";
            return false;
        }

        List<Field> fields = getDocumentFields(d);
        Set<String> allFieldCodes = Field.getFieldCodes(allFields);
        for (Field field : fields) {
            if(!allFieldCodes.contains(field.getCode())) {
                return true;
            }
            else {
                documentsWithFields.get(field.getCode()).add(d.getIdentifier());
            }
        }

        Set<String> thisDocumentFields = Field.getFieldCodes(fields);
        // Known codes this document lacks get its identifier removed, so a changed document stops
        // counting for fields it dropped; the method returns true once one of them is left empty.
        for (String fieldCode : allFieldCodes) {
            //tidy up
            if(!thisDocumentFields.contains(fieldCode)) {
                if(removeDocumentFromField(d, fieldCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * call this when we have a new (or old but changed) document
     * @param d the document to look for fields in
     */
    private void updateFieldsForDocument(AnnotatedDocument d) {
        // Unlike addDocument, unknown codes are registered here through addField, with the
        // document's identifier as their first entry.
        if(d == null) {
            assert false : "Cannot update fields for null document";
            return;
        }
        boolean needToAddSomeField = false;
        List<Field> fields = getDocumentFields(d);
        Set<String> allFieldCodes = Field.getFieldCodes(allFields);
        for (Field field : fields) {
            if(!allFieldCodes.contains(field.getCode())) {
                needToAddSomeField = true;
            }
            else {
                documentsWithFields.get(field.getCode()).add(d.getIdentifier());
            }
        }

        Set<String> thisDocumentFields = Field.getFieldCodes(fields);
        if(!needToAddSomeField) {
            return; //nothing more to do
        }
        // Reduces the document's codes to only the new ones, for example {IconColumn, a, b} minus
        // known {IconColumn, a} leaves {b}.
        thisDocumentFields.removeAll(allFieldCodes);
        allFieldCodes.addAll(thisDocumentFields);

        ArrayList<String> fieldCodes = new ArrayList<String>(thisDocumentFields);
        List<Field> noteFields = d.getNoteFields();
        
        for (String fieldCode : fieldCodes) {
            DebugLog.log("adding field "+fieldCode);
            Field f = Field.getField(fields, fieldCode);
            // A field counts as a note, and so gets note column metadata, only when it appears in
            // the document's own note fields.
            addField(f, d, noteFields.contains(f));

        }
    }

    private List<Field> getDocumentFields(AnnotatedDocument d) {

        List<DocumentField> visuableFields = d.getExtendedDisplayableFields();
        List<Field> fields = new ArrayList<Field>();

        // The icon field is listed for every document, so its code is registered through
        // updateFieldsForDocument like any other field.
        fields.add(iconField); //always have the icon
        for (DocumentField field : visuableFields) {
            fields.add(new Field(field));    
        }
        return fields;
    }

    private void initFields(EventList sortedDocuments, Collection<DocumentField> allDocuments, DocumentField defaultSortField) {
        final int NUM_DOCS = sortedDocuments.size();

        //add the default sort field first
        if(defaultSortField != null) {
           // Added first so that, when visible, the default sort field becomes column 0.
           addField(new Field(defaultSortField), null, false);
        }
            for (DocumentField field : allDocuments) {
                // Skipped here because it was already added above; addField would throw on the
                // duplicate code.
                if(field.equals(defaultSortField)) {
                    continue;
                }
                addField(new Field(field), null, false);
            }

        for (int i = 0; i < NUM_DOCS; i++) {

            AnnotatedDocument d = (AnnotatedDocument)sortedDocuments.get(i);
            // Each document is scanned in list order, so fields first seen in earlier documents
            // get lower column indexes.
            updateFieldsForDocument(d);
        }

        DebugLog.log("created "+this.visibleFields.size()+" common fields");
    }


    public String getColumnDescription(int column) {
        Field field = visibleFields.get(column);
        String description = field.getDescription();
        String name = field.getName();
        // Returns null rather than a description that is empty or identical to the column name.
        if(description == null || description.length() == 0 || description.equals(name)) {
            return null;
        }
        return description;
    }

    public Class getColumnClass(int column) {
        return visibleFields.get(column).getType();
    }

    public Object getColumnValue(AnnotatedDocument baseElement, int column) {
        if(baseElement == null) {
            return null;
        }
        Field field = visibleFields.get(column);
        String fieldCode = field.getCode();
        // The icon column is matched by code and wraps the document's icons, bypassing both the
        // value provider and the document's display value.
        if(fieldCode.equals("IconColumn")) {
            return new DocumentIconValue(baseElement.getIcons(), baseElement);
        }
         Object columnValue;
         
        if(this.valueProvider != null) {           
            // A non-null provider value takes priority over the document's display value.
            columnValue = this.valueProvider.getValue(baseElement, fieldCode);
            if(columnValue != null) {
                return columnValue;
            }
        }
                
        columnValue = baseElement.getDisplayValue(fieldCode);
        
        // Only string-typed note columns are converted for display; other note values are returned
        // as stored.
        if (columnValue!=null && isNoteColumn(column) && getColumnClass(column) == String.class)
            columnValue = Note.toDisplayValue(columnValue.toString());
        
        return columnValue;        
    }

    public boolean isNoteColumn(int column) {
        return noteTypesByColumn.keySet().contains(column);
    }

    public boolean isColumnEditable(int column) {
        // Index -1 stands for no column and is never editable.
        if (column==-1)
            return false;
        Field field = visibleFields.get(column);
        if (field == iconField)
            return false;
        boolean isNote = isNoteColumn(column);
        boolean isWritable = isNote || field.isValueEditable();
        if (isWritable)
            return true;
        // Fields that are neither notes nor value-editable are read-only only if their code
        // matches a standard field; any other code stays editable.
        if(isStandardField(field.getCode())) {
            return false;   //these are read only       
        }
        return true; //otherwise editable
    }

    public static boolean isStandardField(String code) {
        // Builds the standard field list on each call and compares codes linearly.
        for (DocumentField field : StandardFields.createStandardFields((Class) null)) {
            if(field.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    public NoteType getNoteType(int column) {
        return noteTypesByColumn.get(column);
    }

    public Field getField(int column) {
        return visibleFields.get(column);
    }

    /**
     * Its code "IconColumn" is matched by string in getColumnValue and configureHeader.
     * isColumnEditable checks identity with this instance instead.
     */
    private static final Field iconField = new Field("Icon", "", "IconColumn", DocumentIconValue.class);

    public void configureHeader(final JTableHeader header) {
        // Assumes the header's column model holds at least visibleFields.size() columns, in the
        // same order as visibleFields.
        for(int i=0;i<visibleFields.size();i++) {
            TableColumn tableColumn = header.getColumnModel().getColumn(i);
            String columnCode = visibleFields.get(i).getCode();
            if(columnCode.equals("IconColumn")) {
                tableColumn.setHeaderRenderer(new TableCellRenderer() {
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
                        // Delegates to the default header renderer and blanks only its text, with
                        // a single space, so the icon column header keeps its normal look.
                        Component c = header.getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                        if(c instanceof JLabel) {
                            ((JLabel)c).setText(" ");
                        }
                        return c;
                    }
                });
                tableColumn.setResizable(false);
            }
            Integer colWidth = columnWidths.get(columnCode);
            // Codes with no entry in columnWidths get 85; for example, the name column gets 150
            // and an unlisted field gets 85.
            if(colWidth == null) colWidth = 85;
            tableColumn.setPreferredWidth(colWidth);
        }
    }

    public boolean isEditable(AnnotatedDocument baseElement, int column) {
        return isColumnEditable(column);
    }

    /**
     * Fired after each successful edit in setColumnValue.
     */
    private SimpleListenerManager listeners = new SimpleListenerManager();
    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public AnnotatedDocument setColumnValue(AnnotatedDocument baseElement, Object value, int column) {

        // The old value comes from getColumnValue, so a value-provider value counts as the current
        // value.
        Object oldValue = getColumnValue(baseElement, column);
        boolean oldValueNull = ( oldValue == null );
        // An empty string counts as clearing the value, so old null with new "" is treated as no
        // change and returns null without saving.
        boolean newValueNull = ( value == null || value.equals("") );
        
        if ((oldValueNull && newValueNull) || (!oldValueNull && !newValueNull && value.equals(oldValue)))
            return null;
        
        Field f = getField(column);
        List<Field> fields = DocumentIndexes.getIndexedFields(baseElement.getDocumentClass());

        boolean contains = false;
        for (Field field : fields) {
            if(field.getCode().equals(f.getCode())) {
                contains = true;
                break;
            }                
        }

        // Confirmation is asked only when the field is not value-editable, is indexed for the
        // document's class, and already holds a value. A null dialog result is not taken as
        // cancel, so the edit proceeds.
        if (!f.isValueEditable() && contains && !oldValueNull)
        {
            String changeLabel = "Change It";
            String message = "This value is read-only because it has been provided by a " +
                    "database or operation.\n\nAre you sure you want to change it?";
            Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(
                    new String[]{changeLabel, "Cancel"}, "Change Read-Only Value?", null, Dialogs.DialogIcon.WARNING),
                    message, "changeReadOnlyField", "Don't show this again");
            if (result != null && !changeLabel.equals(result))
                return null;
        }

        // Clearing a value skips the constraint check.
        boolean success = newValueNull || f.conformsToConstraints(value);
        if (success) {
            boolean isNote = isNoteColumn(column);
            if (isNote) {
                NoteType nt = getNoteType(column);
                if (nt==null) {
                    Dialogs.showMessageDialog("This value cannot be modified because the note type " +
                            "that defines it cannot be found.", "Cannot Edit Note", null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
                
                // With no old value, an existing note holding this field is updated in place;
                // otherwise a new note of this type is created.
                if (oldValueNull) {
                    // need to check whether a note containing this field already exists
                    boolean foundNote = false;
                    for(Field fieldWithNote : baseElement.getNoteFields()) {
                        if(fieldWithNote.getCode().equals(f.getCode())) {
                            success = setNoteFieldValue(baseElement, fieldWithNote.getCode(), value);
                            foundNote = true;
                            break;
                        }
                    }
                    if(!foundNote) {
                        String noteTypeCode = nt.getCode();
                        assert f.getCode().startsWith(noteTypeCode+".");
                        // The note-type prefix and its dot are stripped to get the field code
                        // inside the note; for example, "review.score" under note type "review"
                        // gives "score".
                        String fieldCode = f.getCode().substring(noteTypeCode.length()+1);
                        Note note = new Note(nt);
                        note.setFieldValue(fieldCode, value);
                        AnnotatedPluginDocument.DocumentNotes dn = baseElement.getDocumentNotes(true);
                        dn.setNote(note);
                        dn.saveNotes();
                    }
                } else if(newValueNull) {
                    for (Field field : baseElement.getNoteFields()) {
                        if(field.getCode().equals(f.getCode())) {
                            success = setNoteFieldValue(baseElement, field.getCode(), null);
                            break;
                        }
                    }                                        
                } else {
                    success = setNoteFieldValue(baseElement,f.getCode(),value);
                }
            } else {
                // The database service is updated first; if it throws, the message is shown and
                // the local document is left unchanged.
                if(databaseService != null) {
                    try {
                        databaseService.editDocumentField(baseElement, new DocumentFieldAndValue(f.asDocumentField(), newValueNull ? null : value));
                    } catch (DatabaseServiceException e1) {
                        Dialogs.showMessageDialog(
                                e1.getMessage(),
                                "Could not edit "+f.getName(),
                                null,
                                Dialogs.DialogIcon.INFORMATION
                        );
                        return null;
                    }
                }
                // The local document is changed and saved even when no database service is set.
                baseElement.setFieldValue(f.asDocumentField(), newValueNull ? null : value);
                baseElement.save();
                success = true;
            }
            if(success) {
                listeners.fire();
                return baseElement;
            }
        }
        
        // Reached when the constraints fail or a note write returns false; both cases show the
        // field's constraint list.
        Dialogs.showMessageDialog("The following constraints don't hold for '"+f.getName()+"':\n\n" +
                Constraint.constraintsToString(f.getConstraints()), "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
        return null;
    }

    public boolean setNoteFieldValue(AnnotatedDocument doc, String code, Object value) {
        // The combined code is split into the note type and the field within it.
        Field field = AnnotatedDocumentImplementation.getNoteField(code);
        NoteType n = AnnotatedDocumentImplementation.getNoteType(code);
        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
        DocumentNote dn = notes.getNote(n.getCode());
        // If the note rejects the value, false is returned before anything is saved.
        if (!dn.setFieldValue(field.getCode(), value))
            return false;
        //if all the note fields are null, remove it

        boolean allNull = true;
        for(DocumentNoteField f : n.getFields()) {
            if(dn.getFieldValue(f.getCode()) != null) {
                allNull = false;
                break;
            }
        }
        // Removing a note whose fields are all null means clearing the last field deletes the
        // whole note instead of storing an empty one.
        if (allNull)
            notes.removeNote(n.getCode());
        else
            notes.setNote(dn);
        notes.saveNotes();
        // Both the notes and the document itself are saved.
        doc.save();
        return true;
    }

    /** comparators
     *
     */
    private Comparator stringComparator = new Comparator() {
        // Nulls sort first; other values are compared case-insensitively by their string form, so
        // [null, "b", "A"] sorts to null, "A", "b".
        public int compare(Object objectO1, Object objectO2) {
            if(objectO1 == null && objectO2 == null) return 0;
            if(objectO1 == null) return -1;
            if(objectO2 == null) return 1;
            String o1;
            if(objectO1 instanceof String) {
                o1 = (String)objectO1;
            }
            else {
                o1 = objectO1.toString();
            }
            String o2;
            if(objectO2 instanceof String) {
                o2 = (String)objectO2;
            }
            else {
                o2 = objectO2.toString();
            }
            return o1.compareToIgnoreCase(o2);
        }
    };

    private Comparator evalueComparator = new Comparator<Comparable>() {
        public int compare(Comparable e1, Comparable e2) {
            // Unlike stringComparator, nulls sort last here; two non-null values use their natural
            // order.
            if(e1 == null || e2 == null) {
                if(e1 == null && e2 == null) return 0;
                if(e1 == null) return 1;
                return -1;
            }
            return e1.compareTo(e2);
        }
    };

    /**
     * Static and shared by all instances. Preferred widths are keyed by field code, and
     * configureHeader falls back to 85 for missing codes.
     */
    public static final Map<String, Integer> columnWidths = new HashMap<String, Integer>();

    static {
        columnWidths.put("IconColumn", 36);
        columnWidths.put(DocumentField.NAME_FIELD.getCode(), 150);
        columnWidths.put(DocumentField.DESCRIPTION_FIELD.getCode(), 250);
        columnWidths.put(DocumentField.UNREAD_FIELD.getCode(), 24);
    }

    public Comparator getColumnComparator(int column) {
        // The comparator is chosen by the column's class: case-insensitive text for String,
        // null-last natural order for EValue, and Glazed Lists' comparable comparator for every
        // other class.
        if(getColumnClass(column) == String.class) {
            return stringComparator;
        }
        if(getColumnClass(column) == EValue.class) {
            return evalueComparator;
        }
        else {
            return GlazedLists.comparableComparator();
        }
    }

    public boolean hasVisibilityChanges() {
        // Instances backed by saved preferences never report changes. Others report true when any
        // instance without saved preferences has called setColumnVisible since this one was built.
        if(this.usesSavedPreferences) {
            return false;
        }
        return initialCodeVisibilityChanges != codeVisibilityChanges;
    }

    public static void backupHiddenColumns(String identifier, String savedId, boolean fromType) {
        // Only keys containing ".hiddenByCode" are copied, and the saved node is not cleared
        // first, so keys from earlier backups stay unless overwritten.
        Preferences savedNode = rootPreferences.node("saved").node(savedId);
        Preferences fromNode = fromType ? rootPreferences.node(identifier) : rootPreferences;
        try {
            String[] keys = fromNode.keys();
            for (String key : keys) {
                if(key.contains(".hiddenByCode")) {
                    // get cannot return null here, because key comes from the node's own key list.
                    savedNode.put(key, fromNode.get(key, null)); //just one node
                }
            }
        } catch (BackingStoreException e) {
            ErrorReporter.report(e);
        }
    }

     public static void restoreHiddenColumns(String typeId, String savedId) {
        Preferences savedNode = rootPreferences.node("saved").node(savedId);
        // Copies the saved code-keyed flags back into the type node without clearing it;
        // name-keyed ".hidden" entries there are left untouched.
        Preferences node = rootPreferences.node(typeId);
        try {
            String[] keys = savedNode.keys();
            for (String key : keys) {
                if(key.contains(".hiddenByCode")) {
                    node.put(key, savedNode.get(key, null)); //just one node
                }
            }            
        } catch (BackingStoreException e) {
            ErrorReporter.report(e);
        }
    }

    public static void exportHiddenColumns(String typeId, boolean overwriteRootNodeWithType, boolean convertingOverNewTypeOnly) {
        // Acts only when both flags are true; otherwise nothing happens.
        if(overwriteRootNodeWithType && convertingOverNewTypeOnly) {
            Preferences sourceNode = rootPreferences;
            Preferences targetNode = rootPreferences.node(typeId);
            try {
                // Clears the type node of all its keys, including name-keyed ".hidden" entries,
                // before the root's ".hiddenByCode" flags are copied in.
                targetNode.clear();                
                String[] keys = sourceNode.keys();
                for (String key : keys) {
                    if(key.contains(".hiddenByCode")) {
                        targetNode.put(key, sourceNode.get(key, null)); //just one node
                    }
                }
            } catch (BackingStoreException e) {
                ErrorReporter.report(e);
            }
        }
    }
}
