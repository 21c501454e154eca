/*
 * A Swing table model with one row per document and columns built from a sorting field, result
 * fields and every document's displayable fields, with aliases followed. Each row keeps the
 * document as listed and the document reached by following aliases; most cells read the followed
 * document, and a few alias-specific columns read the listed one. Column visibility lives in
 * java.util.prefs, in the package node or, for a column-locked table, in a child node named by
 * uniqueId. A static serial counter lets hasChanged report visibility changes made by any unlocked
 * table. Edits go through setColumnValue, which writes note fields or plain fields, saves the
 * document and fires the column-value listeners.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.GlazedLists;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.PropertyProvider;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.CommonFields;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.text.sorting.StringComparators;

import java.awt.Component;
import java.text.Collator;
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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class DocumentTableModel extends AbstractTableModel {
    //paired by row index: each row's document before and after following aliases
    private List<AnnotatedPluginDocument> documentsBeforeFollowingAliases;
    /**
     * Rebuilt by setDocuments from the unfollowed list, so both lists are always replaced together
     * and read with the same row index.
     */
    private List<AnnotatedPluginDocument> documentsAfterFollowingAliases;
    /**
     * Keyed by position in visibleColumnFields at the time addField appended the field; filled
     * only for note fields added with a document, and its keys are what isAnnotationColumn tests.
     */
    private Map<Integer, NoteType> annotationDefinitions = new HashMap<Integer, NoteType>();
    /**
     * Same keys as annotationDefinitions, holding the note field for each note column.
     */
    private Map<Integer, Field> annotationFields = new HashMap<Integer, Field>();
    /**
     * Code of the synthetic icon column, which is not a document field, so getColumnValue,
     * isCellEditable and setDefaultColumnState recognise it by this code.
     */
    private static final String KEY_ICON = "IconColumn";
    /**
     * Optional; when set, getColumnValue asks it first, passing the unfollowed document, and falls
     * back to the document's own field value only when it returns null.
     */
    private PropertyProvider propertiesProvider;
    /**
     * Only consulted by isCellEditable when there is no partially writable service; with a
     * service, cells can be editable even when this is false.
     */
    private boolean editable;
    private boolean isDeletedItemsFolder;

    /**
     * A locked table reads and writes visibility in its own child node named by uniqueId, so its
     * layout is kept apart from the package node shared by all unlocked tables.
     */
    private Preferences getPrefs() {
        Preferences p = Preferences.userNodeForPackage(DocumentTableModel.class);
        if (columnLocked) {
            return p.node(uniqueId);
        } else {
            return p;
        }
    }

    /**
     * Shared by all instances; setColumnVisible bumps it only for unlocked tables, because those
     * share one prefs node.
     */
    private static int serial = 0;
    /**
     * Snapshot taken at construction and never refreshed, so hasChanged stays true once any
     * unlocked model, this one included, has changed visibility since this model was built.
     */
    private int lastSerial = serial;



    //if we now set a field on an aliasDocument doesn't this defeat the purpose of keeping them separate?
    public AnnotatedPluginDocument getDocument(int row) {
        // Returns the followed document rather than the listed alias, so setValueAt and the
        // service check in isCellEditable act on the target document.
        return documentsAfterFollowingAliases.get(row);
    }

    @Override
    public int getRowCount() {
        // Row count comes from the unfollowed list; getValueAt indexes both lists with the same
        // row.
        return documentsBeforeFollowingAliases.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getColumnValue(documentsAfterFollowingAliases.get(rowIndex), documentsBeforeFollowingAliases.get(rowIndex), columnIndex);
    }

    /**
     * Columns that describe the listed entry itself (unread state, URN, icon, original location of
     * deleted items, database location) rather than the target's content; getColumnValue reads
     * these from the unfollowed document.
     */
    private boolean isColumnToShowAliasDocumentValueFor(int col) {
        String FIELD_CODE = visibleColumnFields.get(col).getCode();
        return DocumentField.UNREAD_FIELD.getCode().equals(FIELD_CODE) || DocumentField.URN_FIELD.getCode().equals(FIELD_CODE) ||
                ICON_FIELD.getCode().equals(FIELD_CODE) || DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode().equals(FIELD_CODE) ||
                DocumentField.DATABASE_LOCATION_FIELD.getCode().equals(FIELD_CODE)
                ;
    }

    public DocumentTableModel(List<AnnotatedPluginDocument> docList, Collection<DocumentField> resultFields, DocumentField sortingField,
                              PropertyProvider propertiesProvider, boolean columnLocked, String uniqueId, PartiallyWritableDatabaseService partiallyWritableService,
                              boolean editable, boolean isDeletedItemsFolder) {
        setDocuments(docList);
        this.columnLocked = columnLocked;
        this.uniqueId = uniqueId;
        this.partiallyWritableService = partiallyWritableService;
        this.propertiesProvider = propertiesProvider;
        this.editable = editable;
        this.isDeletedItemsFolder = isDeletedItemsFolder;
        // Runs last because building columns reads prefs through getPrefs, which needs
        // columnLocked and uniqueId to be set already.
        createCommonFields(docList, resultFields, sortingField);
    }

    /**
     * Replaces only the rows; the column lists built in the constructor are left untouched.
     */
    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        documentsBeforeFollowingAliases = documents;
        documentsAfterFollowingAliases = AliasDocument.followAliases(documents, false);
    }

    //visibleColumnFields are the fields currently displayed as table columns.
    //allColumnFields additionally includes the hidden columns.
    private ArrayList<Field> visibleColumnFields = new ArrayList<Field>();
    /**
     * Every column in the order it was first found, hidden ones included; saveColumnState and
     * loadColumnState walk this list.
     */
    private ArrayList<Field> allColumnFields = new ArrayList<Field>();
    /**
     * Codes already in allColumnFields; addField uses it to reject repeats and getFieldsOnDocument
     * to skip fields that already have a column.
     */
    private Set<String> allColumnFieldCodes = new HashSet<String>();

    public ArrayList<Field> getAllColumns() {
        return allColumnFields;
    }

    public List<Field> getVisibleColumns() {
        return visibleColumnFields;
    }

    @Override
    public int getColumnCount() {
        return visibleColumnFields.size();
    }

    @Override
    public String getColumnName(int col) {
        return visibleColumnFields.get(col).getName();
    }

    /**
     * Matches by display name rather than code and returns the first match; -1 when no visible
     * column has that name.
     */
    public int getColumnIndex(String fieldName) {
        List<Field> columns = getVisibleColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Only writes the preference; visibleColumnFields is not changed here, and other unlocked
     * tables learn of the change through serial.
     */
    public void setColumnVisible(String fieldCode, String fieldName, boolean visible) {
        ActivityLog.log("set column visible =" + fieldCode + "=" + visible);
        if (!columnLocked) {
            DocumentTableModel.serial++;
        }
        Preferences p = getPrefs();

        // The stored flag means hidden, so showing a column writes false under code +
        // ".hiddenByCode".
        p.putBoolean(fieldCode + VISIBLE, !visible);
        p.remove(fieldName + ".hidden");  //remove the old pref that was keyed by field name rather than code
    }


    //returns the name of the visible column with the given field code, or null
    public String getColumnName(String fieldCode) {
        for (Field field : visibleColumnFields) {
            if (field.getCode().equals(fieldCode)) {
                return field.getName();
            }
        }
        return null;
    }

    private static final String VISIBLE = ".hiddenByCode";
    /**
     * A single shared instance, so isEditableColumn can recognise the icon column by identity.
     */
    private static final Field ICON_FIELD = new Field("Icon", "", KEY_ICON, IconValue.class);

    /**
     * Records each field code once in allColumnFields and appends it to visibleColumnFields only
     * when prefs say it is shown; for a note field added with a document, also maps the new
     * visible index to its note type and note field.
     */
    private void addField(Field field, AnnotatedPluginDocument doc, boolean isAnnotation) {
        String code = field.getCode();
        String name = field.getName();

        //prefer the legacy pref keyed by name, otherwise use the one keyed by code
        boolean visible;
        // Example: with no stored value and a field visible by default, the default hidden flag is
        // false, giving visible true; a stored name-keyed value of true gives visible false
        // whatever the code-keyed value says.
        if (getPrefs().get(name + ".hidden", null) != null) {
            visible = !getPrefs().getBoolean(name + ".hidden", !field.isVisibleByDefault());
        } else {
            visible = !getPrefs().getBoolean(code + VISIBLE, !field.isVisibleByDefault());
        }

        if (field.getCode().equals(DocumentField.MODIFIED_DATE_FIELD.getCode())) { //force the modified column to be shown once
            final String prefKey = ".modifiedForceShown";
            // The flag is written before the column is shown, so this runs once per prefs node; a
            // locked table's node carries its own flag.
            if (!getPrefs().getBoolean(prefKey, false)) {
                getPrefs().putBoolean(prefKey, true);
                DocumentTable.updatePositionOfModifiedColumnForUpgrading();
                // Also bumps serial when the table is unlocked.
                setColumnVisible(code, name, true);
                visible = true;
            }
        }

        // Set.add returns false for a code already seen; the repeat never reaches allColumnFields,
        // being dropped in release builds and raising an exception otherwise.
        boolean unique = allColumnFieldCodes.add(field.getCode());
        if (!unique) {
            if (AppBuild.isReleaseBuild()) {
                return; //documents may have duplicate columns, just ignore them
            }
            throw new IllegalStateException("Document " + doc.getName() + " has duplicate displayable field for " + field + ". All fields:" + doc.getExtendedDisplayableFields());
        }
        allColumnFields.add(field);
        ActivityLog.log(code + " get visible (" + name + ") =" + visible);
        if (!visible) {
            return;
        }

        visibleColumnFields.add(field);
        if (isAnnotation && doc != null) {
            // indexOf finds the position just appended because codes are unique, so the key is the
            // last visible index.
            annotationDefinitions.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.findNoteType(code));
            annotationFields.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.findNoteField(code));
        }

    }

    //the fields come ordered as they should be displayed from getExtendedDisplayableFields()
    private void addFields(AnnotatedPluginDocument doc) {
        // With assertions disabled a null document is skipped quietly.
        if (doc == null) {
            assert false : "Cannot update fields for null document";
            return;
        }

        // Codes already known are excluded, so each document contributes only columns that are
        // new.
        List<Field> displayableFields = getFieldsOnDocument(doc, allColumnFieldCodes);
        if (!displayableFields.isEmpty()) {
            // The cast assumes the implementation class; a displayable field counts as an
            // annotation only when it is among this document's note fields.
            List<Field> annotationFields = ((AnnotatedDocumentImplementation) doc).getNoteFields();
            for (Field displayableField : displayableFields) {
                addField(displayableField, doc, annotationFields.contains(displayableField));
            }
        }

        // An alias contributes both its own fields and its target's, so columns read from either
        // document exist; recursion keeps following while the target is itself an alias.
        if (AliasDocument.isAlias(doc)) {
            AnnotatedPluginDocument followed = AliasDocument.followAlias(doc);
            //guard against an alias that follows to itself
            if (followed != doc) {
                addFields(followed);
            }
        }
    }

    private List<Field> getFieldsOnDocument(AnnotatedPluginDocument doc, Set<String> docFieldCodesToIgnore) {
        List<DocumentField> displayableDocFields = new ArrayList<DocumentField>(doc.getExtendedDisplayableFields());
        List<Field> displayableFields = new ArrayList<Field>();

        // we want the icon column first
        if (!docFieldCodesToIgnore.contains(ICON_FIELD.getCode())) {
            displayableFields.add(ICON_FIELD);  //hack instead of adding icon to document's built in fields
        }

        //for documents with more than one sequence, show the sequence count instead of length and GC%
        Object sequenceCount = doc.getFieldValue(CommonFields.sequenceCount.getCode());
        // Example: a document with a sequence count of 3 gains a sequence count column and loses
        // length and GC%; a count of 1, or no count, leaves the fields unchanged. The cast assumes
        // the value is an Integer.
        if (sequenceCount != null && ((Integer) sequenceCount).intValue() > 1) {
            if (!displayableDocFields.contains(DocumentField.SEQUENCE_COUNT)) {
                displayableDocFields.add(DocumentField.SEQUENCE_COUNT);
            }
            //but not these ones
            displayableDocFields.remove(DocumentField.SEQUENCE_LENGTH);
            displayableDocFields.remove(DocumentField.GC_PERCENT);
        }
        for (DocumentField docField : displayableDocFields) {
            if (docFieldCodesToIgnore.contains(docField.getCode())) {
                continue;
            }

            // The original-location column is only offered inside the deleted items folder.
            if (!isDeletedItemsFolder && docField.getCode().equals(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode())) {
                continue;
            }

            //skip empty values (null or empty string) unless the field is one we always show
            Object fieldValue = doc.getFieldValue(docField);
            // Example: an empty notes value is skipped because notes are left out of the
            // always-show set, while any other standard field gets a column even when its value is
            // null.
            if (!showFieldEvenIfEmpty(docField)) {
                if (fieldValue == null || fieldValue.equals("")) {
                    continue;
                }
            }

            // Field wraps the DocumentField so it can be compared with other columns by code.
            displayableFields.add(new Field(docField));
        }
        return displayableFields;
    }

    // these are the DocumentFields that we show in the table even if they have no value
    private static Set<String> fieldsToShowEvenIfEmpty = new HashSet<String>();
    private static boolean showFieldEvenIfEmpty(DocumentField docField) {
        return fieldsToShowEvenIfEmpty.contains(docField.getCode());
    }

    static {
        // Filled once at class load from the standard fields.
        for (DocumentField docField : DocumentField.ALL_STANDARD_FIELDS) {
            String fieldCode = docField.getCode();
            //we don't always show notes
            if (fieldCode.equals(DocumentField.NOTES.getCode())) {
                continue;
            }
            fieldsToShowEvenIfEmpty.add(fieldCode);
        }
    }

    /**
     * Keyed by field code and read by setDefaultColumnState; the modified-date column is 120 wide
     * on Windows and 150 elsewhere.
     */
    public static final Map<String, Integer> DEFAULT_COLUMN_WIDTHS = new HashMap<String, Integer>();
    static {
        DEFAULT_COLUMN_WIDTHS.put(KEY_ICON, 36);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.NAME_FIELD.getCode(), 150);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.DESCRIPTION_FIELD.getCode(), 250);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.MODIFIED_DATE_FIELD.getCode(), SystemUtilities.isWindows() ? 120 : 150);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.UNREAD_FIELD.getCode(), 24);
    }

    public static final int DEFAULT_COLUMN_WIDTH = 85;  //width for columns without a specific default width

    /**
     * Columns are ordered sorting field first, then result fields in the given order, then each
     * document's fields in list order; since repeats are dropped, the first source that names a
     * field fixes its position. Fields added here have no document, so they never get note
     * mappings.
     */
    private void createCommonFields(List<AnnotatedPluginDocument> docList, Collection<DocumentField> resultFields, DocumentField sortingField) {
        //now add fields from result set.
        if (sortingField != null) {
            addField(new Field(sortingField), null, false);    //adding the sorting field as well, in case its not in the resultFields list.
        }
        for (DocumentField resultField : resultFields) {
            // Already added above; adding it again would be a repeated code.
            if (resultField.equals(sortingField)) {
                continue;
            }
            addField(new Field(resultField), null, false);
        }


        //add the fields of every document
        for (AnnotatedPluginDocument doc : docList) {
            addFields(doc);
        }

        ActivityLog.log("created " + visibleColumnFields.size() + " common fields");
    }

    /**
     * Example: a field named Name whose description is also Name, or empty, gives null, so no hint
     * is shown.
     */
    public String getColumnHint(int column) {

        Field docField = visibleColumnFields.get(column);
        String hint = docField.getDescription();
        String name = docField.getName();
        if (hint != null && hint.length() > 0 && !hint.equals(name)) {
            return hint;
        }
        return null;
    }

    @Override
    public Class getColumnClass(int column) {
        // The type chosen here also selects the sort comparator and decides whether annotation
        // text is decoded.
        return visibleColumnFields.get(column).getType();
    }

    public Object getColumnValue(AnnotatedPluginDocument afterFollowing, AnnotatedPluginDocument beforeFollowing, int col) {
        // For a plain row both arguments are the same object; for an alias row the target is read
        // unless the column is one of the alias-specific ones.
        AnnotatedPluginDocument doc = (afterFollowing != beforeFollowing) ? afterFollowing : beforeFollowing;
        if (doc != beforeFollowing && isColumnToShowAliasDocumentValueFor(col)) {
            //for certain fields show the alias document's own value
            doc = beforeFollowing;
        }
        // Null when the followed entry is null and the column is not read from the alias.
        if (doc == null) {
            return null;
        }

        String fieldCode = visibleColumnFields.get(col).getCode();

        if (fieldCode.equals(KEY_ICON)) {
            // A new IconValue is built on every call from the chosen document's icons.
            return new IconValue(doc.getIcons(), doc);
        }

        //hide sequence length and gc% if number of sequences is greater than one
        if (fieldCode.equals(DocumentField.SEQUENCE_LENGTH.getCode()) || fieldCode.equals(DocumentField.GC_PERCENT.getCode())) {
            Object sequenceCount = doc.getFieldValue(CommonFields.sequenceCount);
            // Mirrors getFieldsOnDocument: a multi-sequence document shows nothing in these
            // columns.
            if (sequenceCount != null && ((Integer) sequenceCount).intValue() > 1) {
                return null;
            }
        }
        if (fieldCode.equals(DocumentField.SEQUENCE_COUNT.getCode())) {
            Object sequenceCount = doc.getFieldValue(CommonFields.sequenceCount);
            // The count is returned only when above one; otherwise the normal lookup below still
            // runs.
            if (sequenceCount != null && ((Integer) sequenceCount).intValue() > 1) {
                return sequenceCount;
            }
        }

        if (propertiesProvider != null) {
            // The provider is always given the unfollowed document, even when the cell otherwise
            // reads the followed one.
            Object value = propertiesProvider.getProperty(beforeFollowing, fieldCode);
            if (value != null) {
                return value;
            }
        }
        Object value = ((AnnotatedDocumentImplementation) doc).getFieldValue(fieldCode);
        // Note text is stored encoded, so String note columns are decoded for display; other types
        // are returned as stored.
        if (value != null && isAnnotationColumn(col) && getColumnClass(col) == String.class) {
            value = Note.decodeAnnotationStringText(value.toString());
        }
        return value;
    }

    public boolean isAnnotationColumn(int columnIndex) {
        return annotationDefinitions.keySet().contains(columnIndex);
    }
    
    public boolean isEditableColumn(int columnIndex) {
        // -1 is what getColumnIndex returns for an unknown name.
        if (columnIndex == -1) {
            return false;
        }
        Field columnField = visibleColumnFields.get(columnIndex);
        if (columnField == ICON_FIELD) {
            return false;
        }
        // Fields that declare themselves never editable are refused here, before any service or
        // prefs check.
        if(columnField.asDocumentField().isNeverEditable()) {
            return false;
        }
        return true;
    }

    public NoteType getAnnotaionDefinitionAt(int columnIndex) {
        return annotationDefinitions.get(columnIndex);
    }

    public Field getAnnotationDefinitionFieldAt(int columnIndex) {
        return annotationFields.get(columnIndex);
    }

    /**
     * Returns the field that is to be shown as the columns header at columnIndex
     *
     * @param columnIndex index of column
     * @return field for header
     */
    public Field getColumnFieldAt(int columnIndex) {
        return visibleColumnFields.get(columnIndex);
    }

    /**
     * Assumes the header's column model lists columns in the same order as visibleColumnFields, so
     * column i gets the settings of field i.
     */
    public void setDefaultColumnState(final JTableHeader header) {
        for (int i = 0; i < visibleColumnFields.size(); i++) {
            TableColumn column = header.getColumnModel().getColumn(i);
            final String fieldCode = visibleColumnFields.get(i).getCode();
            // Icon and unread columns keep a fixed width; every other column can be resized.
            column.setResizable(!fieldCode.equals(KEY_ICON) && !fieldCode.equals(DocumentField.UNREAD_FIELD.getCode()));

            if (fieldCode.equals(KEY_ICON)) {
                column.setHeaderRenderer(new TableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable jTable, Object o, boolean b,
                                                                   boolean b1, int i, int i1) {
                        // Delegates to the header's default renderer and then blanks the label
                        // text, so the icon column header shows no name.
                        Component comp = header.getDefaultRenderer().getTableCellRendererComponent(jTable, o, b, b1, i, i1);
                        // replace the column's name with a space
                        if (comp instanceof JLabel) {
                            ((JLabel)comp).setText(" ");
                        }
                        return comp;
                    }
                });
            }

            Integer specificWidth = DEFAULT_COLUMN_WIDTHS.get(fieldCode);

            if(specificWidth == null) {
                // Example: a description column starts 250 wide, while a field with no entry in
                // the map gets 85.
                specificWidth = DEFAULT_COLUMN_WIDTH;
            }
            column.setWidth(specificWidth);
            column.setPreferredWidth(specificWidth);
        }

    }

    //------------------------EDITING CAPABILITIES--------------------------
    public boolean isEditable(AnnotatedPluginDocument baseObject, int column) {
        // The document argument is not used; editability depends only on the column.
        return isEditableColumn(column);
    }

    /**
     * Fired once after each edit in setColumnValue that reaches the end; refused or unchanged
     * edits do not fire it.
     */
    private SimpleListenerManager columnValueChangedListeners = new SimpleListenerManager();

    public void addColumnValueChangedListener(SimpleListener l) {
        columnValueChangedListeners.add(l);
    }

    public void removeColumnValueChangedListener(SimpleListener l) {
        columnValueChangedListeners.remove(l);
    }

    /**
     * Returns the edited document, or null when nothing changed or the edit was refused. The old
     * value is read with the document passed as both arguments, so alias-specific column rules do
     * not apply.
     */
    public AnnotatedPluginDocument setColumnValue(AnnotatedPluginDocument _doc, Object newValue, int col) {

        AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation)_doc;
        Object oldValue = getColumnValue(doc, doc, col);
        boolean isCreating = oldValue == null;
        boolean isDeleting = newValue == null || newValue.equals("");
        // Example: old null and new "" does nothing; old "abc" and new "abc" does nothing; old
        // "abc" and new "" deletes; old null and new "abc" creates.
        if (isCreating && isDeleting || (!isCreating && !isDeleting && newValue.equals(oldValue))) {
            return null;
        }
        Field field = getColumnFieldAt(col);

        // A field is a base-class field when its code appears among the displayable fields of the
        // document's class.
        List<Field> baseClassFields = DisplayableFieldsManager.getDisplayableFields(doc.getDocumentClass());
        boolean isBaseClassField = false;
        for (Field baseClassField : baseClassFields) {
            if (baseClassField.getCode().equals(field.getCode())) {
                isBaseClassField = true;
                break;
            }
        }

        // The warning appears only when replacing an existing value of a non-editable base-class
        // field; a null answer lets the edit go ahead.
        if (!field.isValueEditable() && isBaseClassField && !isCreating) {
            //the check is so that if they are setting the value from null we don't bother them
            String optionToModify = "Change It";
            String message = "This value is read-only because it has been provided by a database or operation.\n\n" +
                    "Are you sure you want to change it?";
            String[] options = new String[]{optionToModify, "Cancel"};
            Object answer = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(options,"Change Read-Only Value?", null, Dialogs.DialogIcon.WARNING),
                    message, "changeReadOnlyField", "Don't show this again");
            // they are editing a base class ReadOnly field, and clicked cancel
            if (answer != null && !optionToModify.equals(answer)) {
                return null;
            }
        }

        if (isAnnotationColumn(col)) {
            boolean result = true;

            NoteType noteType = getAnnotaionDefinitionAt(col);
            // Null when findNoteType found no type for this column's code when it was added.
            if (noteType == null) {
                Dialogs.showMessageDialog("This value cannot be modified because the note type that defines it cannot be found.",
                        "Cannot Edit Note",null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            Field annotationField = AnnotatedDocumentImplementation.findNoteField(field.getCode());
            // Constraints are checked before anything is written; deletions skip the check.
            if (annotationField != null && !isDeleting) {
                if (!annotationField.conformsToConstraints(newValue)) {
                    String message = "The following constraints don't hold for '" + annotationField.getName() + "':\n\n" + Constraint.constraintsToString(annotationField.getConstraints());
                    Dialogs.showMessageDialog(message, "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
            }

            if (isCreating) {
                Boolean foundNote = false;
                // If the document already lists this note field, the value is set in place;
                // otherwise a new note of this type is created below.
                for (Field annotation : doc.getNoteFields()) {
                    if (annotation.getCode().equals(field.getCode())) {
                        if (!updateAnnotationField(doc, annotation.getCode(), newValue)) {
                            result = false;
                        }

                        foundNote = true;
                        break;
                    }
                }

                if (!foundNote) {
                    String noteCode = noteType.getCode();
                    assert field.getCode().startsWith(noteCode + ".");
                    // The column code is the note code, a dot and the field code; for a note code
                    // n1 and column code n1.f the field name is f.
                    String fieldName = field.getCode().substring(noteCode.length() + 1);

                    Note newNote = new Note(noteType);
                    newNote.setFieldValue(fieldName, newValue);
                    AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
                    notes.setNote(newNote);
                    notes.saveNotes();
                }
            } else if (isDeleting) {
                // Clearing goes through updateAnnotationField, which also drops the note once no
                // field in it holds a value.
                for (Field annotation : doc.getNoteFields()) {
                    if (annotation.getCode().equals(field.getCode())) {
                        if (!updateAnnotationField(doc, annotation.getCode(), null)) {
                            result = false;
                        }
                        break;
                    }
                }
            } else {
                if (!updateAnnotationField(doc, field.getCode(), newValue)) {
                    result = false;
                }
            }
            if (!result) {  //failing constraints should have been caught above
                throw new IllegalStateException("Failed to set Note Value even though we checked the constraints");
            }

        } else {
            // The service is updated first; if it fails, a dialog explains, and the local value
            // and file are left untouched.
            if (partiallyWritableService != null) {
                try {
                    partiallyWritableService.editDocumentField(doc, new DocumentFieldAndValue(field.asDocumentField(), isDeleting ? null : newValue));
                } catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not edit " + field.getName(), null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
            }
            // Deletion stores null. Editing the modified-date column saves through save(false),
            // while every other field saves through save().
            doc.setFieldValue(field.asDocumentField(), isDeleting ? null : newValue);
            if (field.getCode().equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
                doc.save(false);
            } else {
                doc.save();
            }
        }
        columnValueChangedListeners.fire();
        return doc;
    }

    //code includes the note code
    public boolean updateAnnotationField(AnnotatedPluginDocument doc, String code, Object value) {
        Field field = AnnotatedDocumentImplementation.findNoteField(code);
        NoteType type = AnnotatedDocumentImplementation.findNoteType(code);
        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
        DocumentNote note = notes.getNote(type.getCode());

        if (!note.setFieldValue(field.getCode(), value)) {     //not if it doesn't fulfill constraints of the field
            return false;
        }
        // Example: if a note has two fields and the only one still set is cleared, no field holds
        // a value and the whole note is removed.
        boolean hasValue = false;
        for (DocumentNoteField noteField : type.getFields()) {
            if (note.getFieldValue(noteField.getCode()) != null) {
                hasValue = true;
                break;
            }
        }
        if (hasValue) {
            notes.setNote(note);
        } else {
            //no field of the note has a value any more, so remove the note
            notes.removeNote(type.getCode());
        }

        notes.saveNotes();
        doc.save();
        return true;
    }

    //-----END EDITING CAPABILITIES-------------

    private Comparator nullHighestComparator = new Comparator() {
        // Nulls sort after every value: compare(null, x) is 1, compare(x, null) is -1 and two
        // nulls are equal; used for EValue columns.
        public int compareNullsHighest(Comparable a, Comparable b) {
            if (a != null && b != null) {
                return a.compareTo(b);
            } else {
                if (a == null && b == null) {
                    return 0;
                } else {
                    if (a == null) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        }
        @Override
        public int compare(Object object, Object object1) {
            return compareNullsHighest((Comparable)object, (Comparable)object1);
        }
    };

    private static Comparator<Object> toStringComparator = new Comparator<Object>() {
        //compares arbitrary objects by their toString()s.
        @Override
        public int compare(Object o1, Object o2) {
            // Null sorts as the empty string.
            return StringComparators.compareStrings(o1 != null ? o1.toString() : "", o2 != null ? o2.toString() : "");
        }
    };

    static Comparator<String> stringColumnComparator;

    static {
        Collator collator = Collator.getInstance();
        // At secondary strength accents still count but case differences do not, so String columns
        // sort case-insensitively.
        collator.setStrength(Collator.SECONDARY);
        stringColumnComparator = StringComparators.collatorComparator(collator);
    }

    /**
     * The comparator is chosen from the column class: collation for String, nulls-last for EValue,
     * natural order for other Comparable types, and text form for everything else.
     */
    public Comparator getColumnComparator(int col) {
        Class type = getColumnClass(col);
        if (type == String.class) {
            return stringColumnComparator;
        } else if (type == EValue.class) {
            return nullHighestComparator;
        } else {
            if (Comparable.class.isAssignableFrom(type)) {
                return GlazedLists.comparableComparator();
            } else {
                return toStringComparator;
            }
        }
    }


    /**
     * Saves the column state to the saved state provides as 'saveToKey'
     *
     * @param saveToKey the name of the saved state.
     */
    public void saveColumnState(String saveToKey) {
        // Saved states live in their own child node under "saved", apart from the shared and
        // locked layouts.
        final Preferences savedStateTopNode = Preferences.userNodeForPackage(DocumentTableModel.class).node("saved");
        Preferences node = savedStateTopNode.node(saveToKey);

        for (Field field : allColumnFields) {
            // Stores "true" for a hidden column and "false" for a shown one, covering every known
            // column.
            node.put(field.getCode() + VISIBLE, "" + !visibleColumnFields.contains(field));
        }
    }

    /**
     * Loads the column state from the saved state provides as 'loadFromKey'
     *
     * @param loadFromKey the name of the saved state to load from.
     */
    public void loadColumnState(String loadFromKey) {
        final Preferences topNode = Preferences.userNodeForPackage(DocumentTableModel.class);
        Preferences savedNode = topNode.node("saved").node(loadFromKey);
        // Writes into the uniqueId node used by locked tables, whatever this model's lock state;
        // the current column lists are not rebuilt.
        Preferences node = topNode.node(uniqueId);

        // start with every column hidden
        for (Field field : allColumnFields) {
            // Every known column starts hidden, so a field missing from the saved state stays
            // hidden.
            node.put(field.getCode() + VISIBLE, Boolean.TRUE.toString());//set all to hidden
        }


        // copy the saved state and check whether it shows at least one column
        boolean atLeastOneNonHiddenColumn = false;
        try {
            String[] keys = savedNode.keys();
            for (String key : keys) {
                // Only visibility keys are copied; any other keys in the saved node are ignored.
                if (key.contains(VISIBLE)) {
                    String value = savedNode.get(key, null);
                    node.put(key, value);
                    if (value != null) {
                        //check if hidden
                        if (value.toLowerCase().equals(Boolean.FALSE.toString())) {
                            atLeastOneNonHiddenColumn = true;
                        }
                    }
                }
            }
        } catch (BackingStoreException e) {
            ErrorUtilities.handleException(e);
        }
        if (!atLeastOneNonHiddenColumn) {
            //the saved state shows no columns, so show the name and icon columns
            ActivityLog.warning("Column state with no columns loaded (probably from pre-6.1.6)");
            node.put(DocumentField.NAME_FIELD.getCode() + VISIBLE, "false");//show name column
            node.put(KEY_ICON + VISIBLE, "false"); //show icon column
        }
    }

    /**
     * Names the child prefs node used when the table is column-locked and when loading a saved
     * state.
     */
    private final String uniqueId;
    private boolean columnLocked;

    /**
     * Only when locking with saveState does it clear the uniqueId node and copy every visibility
     * key from the shared node into it; in all other cases it does nothing, and the lock flag is
     * not stored on any model.
     */
    public static void setColumnLocked(String uniqueId, boolean columnLocked, boolean saveState) {
        //copy the current column preferences into the node for uniqueId

        if (columnLocked && saveState) {
            Preferences topNode = Preferences.userNodeForPackage(DocumentTableModel.class);
            Preferences node = topNode.node(uniqueId);
            try {
                node.clear();
                String[] keys = topNode.keys();
                for (String key : keys) {
                    if (key.contains(VISIBLE)) {
                        node.put(key, topNode.get(key, null));
                    }
                }
            } catch (BackingStoreException e) {
                ErrorUtilities.handleException(e);
            }
        }
    }

    /**
     * A locked table never reports a change, since its prefs node is not affected by serial.
     */
    public boolean hasChanged() {
        if (columnLocked) {
            return false;
        } else {
            return lastSerial != serial;
        }
    }

    /**
     * When set, a cell can be editable even if editable is false, but each cell must also pass the
     * service's canEditDocumentField check.
     */
    private PartiallyWritableDatabaseService partiallyWritableService;

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex < 0 || rowIndex < 0 ||
                (partiallyWritableService == null && !editable)) {
            return false;
        }
        Field field = getColumnFieldAt(columnIndex);
        if (field.getCode().equals(KEY_ICON)) {
            return false;
        }
        if (partiallyWritableService != null) {
            // The check is made against the followed document, the same one setValueAt edits.
            final AnnotatedPluginDocument doc = getDocument(rowIndex);
            if (doc == null) {
                return false;
            }
            if(!partiallyWritableService.canEditDocumentField(doc, field.asDocumentField())) {
                return false;
            }
        }
        // Last comes the column-level rule, which also refuses never-editable fields.
        return isEditableColumn(columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // The returned document is ignored; refused edits have already shown their dialogs inside
        // setColumnValue.
        setColumnValue(getDocument(rowIndex), aValue, columnIndex);
    }

}
