package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.DocumentPropertyProvider;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.implementations.EValue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

/**
 * Handles all the magic to do with Model <--> View conversion in the DocumentTable.
 */
public class DocumentTableFormat implements AdvancedTableFormat<AnnotatedDocument>, WritableTableFormat<AnnotatedDocument>
{

    /**
     * Keys are indexes into visibleFields; any change to the visible list leaves these keys
     * pointing at whatever column now sits at that index.
     */
    private Map<Integer, NoteType> noteTypesByColumn = new HashMap<Integer, NoteType>();   //key = int col index, value = NoteType last seen with that index
    private Map<Integer, Field> noteFieldsByColumn = new HashMap<Integer, Field>();   //key = int col index, value = note field last seen with that index

    // key=fieldCode, value=set of document urns that have that field
    private Map<String, Set<String>> documentsWithFields = new HashMap<String, Set<String>>();

    private DocumentPropertyProvider propertyProvider;

    ///the fields that are currently shown as columns.
    private ArrayList<Field> visibleFields=new ArrayList<Field>();
    ///every field currently known to the table, visible or not.
    private ArrayList<Field> allFields=new ArrayList<Field>();

    ///global preference node holding the column visibility settings.
    private static final Preferences preferences = Preferences.userNodeForPackage(DocumentTableFormat.class);

    private Preferences instancePreferences;

    /**
     * Shared by all instances, so hasChangedVisibility reports a change made by any table that
     * writes to the global node since this one was built.
     */
    private static int changeCount=0; 	///static count of column visibility changes made while using the global preference node
    /**
     * Snapshot taken at construction; compared with changeCount in hasChangedVisibility.
     */
    private int initialChangeCount=changeCount;
    {instancePreferences=preferences;}	///by default this instance-specific/non-static  preference node is the same as the global static one.
    private boolean usesNodePreferences; ///whether this instance keeps its settings in its own preference node

    private static final Field iconField = new Field("Icon", "", "IconColumn", DocumentIconEntry.class);

    /**
     * @param list the documents shown in the table
     * @param editableNoteSets fields that are always added as columns
     * @param commonNoteFields a field that is added as the first column, may be null
     * @param propertyProvider An object which provides values for columns
     * @param usesNodePreferences whether this instance has its own set of preferences
     * @param preferencesNodeName the name of the preference node used when usesNodePreferences is true
     */
    public DocumentTableFormat(EventList list, Collection<DocumentField> editableNoteSets, DocumentField commonNoteFields, DocumentPropertyProvider propertyProvider, boolean usesNodePreferences, String preferencesNodeName)
    {
        this.usesNodePreferences=usesNodePreferences;
        if(usesNodePreferences)
        {
            // Each instance with its own node reads and writes hidden settings under a child of
            // the global node, leaving the global settings alone.
            instancePreferences=preferences.node(preferencesNodeName);
        }
        this.propertyProvider = propertyProvider;

        initFields(list, editableNoteSets, commonNoteFields);

    }

    public ArrayList<Field> getAllFields()
    {
        return allFields;
    }

    public List<Field> getVisibleFields()
    {
        return visibleFields;
    }

    public int getColumnCount() {
        return visibleFields.size();
    }

    public String getColumnName(int column){return visibleFields.get(column).getName();}

    /**
     * used to show or hide a column.
     * @param code is the field code
     * @param name is the Human Readable name
     * @param visible (true or false) to show or hide it
     */
    public void setColumnVisible(String code, String name,boolean visible)
    {
        Logs.fine("set column visible ="+code+"="+visible);
        if(!usesNodePreferences){changeCount++;}
        // Stored as "hidden" rather than "visible" so a missing key falls back to the field's own
        // default in addField.
        instancePreferences.putBoolean(code+".hiddenByCode",!visible);	///hiding is stored by code; the old name based setting is dropped
        instancePreferences.remove(name+".hidden");

    }


    public String getNameForCode(String code)
    {
        for (Field visibleField : visibleFields) {
            if (visibleField.getCode().equals(code)) {
                return visibleField.getName();
            }
        }
        return null;
    }


    private void addField(Field field, AnnotatedDocument adoc, boolean isNewNote)
    {
        String code=field.getCode();
        String name=field.getName();

        boolean visible;

        // A setting stored under the old name key wins over the code key; setColumnVisible removes
        // it, so once a column is toggled the code key applies.
        if(instancePreferences.get(name+".hidden",null)!=null)
        {	///we've got the old hidden value stored by name
            visible=!instancePreferences.getBoolean(name+".hidden",!field.isVisibleByDefault());}else{
            visible=!instancePreferences.getBoolean(code+".hiddenByCode",!field.isVisibleByDefault());
        }

        allFields.add(field);

        Set set = new HashSet();
        String docURNText;
        if(adoc!=null)
        {
            docURNText=adoc.getURNAsText();
            set.add(docURNText);
        }
        else
        {
            docURNText="permanentField";
            set.add(docURNText);
        }

        // Each field code must be added only once; a second add would throw away the documents
        // already recorded for it.
        if(documentsWithFields.put(code, set)!=null){throw new RuntimeException("documentsWithFields already had set! Shouldnt happen "+code);}

        Logs.fine(code+" get visible ("+name+") ="+visible);

        // Hidden fields are still kept in allFields and documentsWithFields so they can be shown
        // later without rescanning documents.
        if(!visible)return;

        visibleFields.add(field);

        if(isNewNote)
        {
            if(adoc!=null)
            {
                // indexOf finds the position the field was just added at, unless an equal field
                // appears earlier in the list.
                noteTypesByColumn.put(visibleFields.indexOf(field), AnnotatedDocumentImplementation.getNoteTypeBySpecialCode(code));
                noteFieldsByColumn.put(visibleFields.indexOf(field), AnnotatedDocumentImplementation.getNoteTypeFieldBySpecialCode(code));
            }
        }
    }


    /**
     * Removes the document from the documents recorded for every field.
     * @return true as soon as a field is left without documents
     */
    public boolean removeDocumentFromAllFields(AnnotatedDocument adoc)
    {
        if(adoc==null){assert false:"Cannot update fields for null document"; return false;}

        // Stops at the first field left empty, so fields after it keep this document's URN.
        for (String key: Field.getFieldCodes(allFields))
        {
            // True tells the caller the set of columns should change because some field no longer
            // has any document.
            if(removeDocumentFromField(adoc,key)){return true;}
        }

        return false;
    }

    /**
     * Removes the document from the documents recorded for the given field code.
     * @return true if no document is left with that field
     */
    private boolean removeDocumentFromField(AnnotatedDocument adoc,String fieldCode)
    {
        if(documentsWithFields.get(fieldCode)==null )
        {
            assert false: "set in documentsWith Fields is null: "+fieldCode; return true;
        }
        // Fields added with no document hold "permanentField", so they never become empty through
        // document removal.
        documentsWithFields.get(fieldCode).remove(adoc.getURNAsText());
        if(documentsWithFields.get(fieldCode).size()==0)
        {
            return true;
        }
        return false;
    }


    /**
     * Returns true when the document's fields no longer match the known columns: either it has a
     * field the table lacks, or removing it leaves a field with no documents. A new field returns
     * at once, so later fields of this document are not recorded.
     */
    public boolean updateFields(AnnotatedDocument adoc)
    {
        if(adoc==null){assert false:"Cannot update fields for null document"; return false;}
        List<Field> currentFields = getDisplayableFieldsFor(adoc);

        Set fieldSet = Field.getFieldCodes(allFields);

        for (Field field : currentFields) {
            if (fieldSet.contains(field.getCode()) == false) //the document has a field the table doesn't know yet
            {
                return true;

            } else {
                documentsWithFields.get(field.getCode()).add(adoc.getURNAsText());
            }
        }


        Set documentFieldCodes = Field.getFieldCodes(currentFields);
        Iterator all = fieldSet.iterator();
        while(all.hasNext())
        {
            String fieldCode = (String) all.next();
            if(documentFieldCodes.contains(fieldCode)==false) //a field has been removed from the document
            {
                // This also removes the document from permanent fields that it lacks; those never
                // empty because of the "permanentField" entry.
                boolean isChangingField = removeDocumentFromField(adoc, fieldCode);
                if(isChangingField) return true;
            }
        }

        return false;

    }

    /**
     * Records the document against the fields it has and adds columns for fields not seen before.
     * @param adoc
     */
    private void addNewFields(AnnotatedDocument adoc)
    {
        if(adoc==null){assert false:"Cannot update fields for null document"; return;}
        List<Field> currentFields = getDisplayableFieldsFor(adoc);

        boolean foundNewField=false;
        Set<String> all = Field.getFieldCodes(allFields);

        for (Field field : currentFields) {
            if (all.contains(field.getCode()) == false) //something new has been found...
            {
                foundNewField = true;
            } else {
                documentsWithFields.get(field.getCode()).add(adoc.getURNAsText());
            }
        }

        Set shortList = Field.getFieldCodes(currentFields);
        // Known fields were already recorded for this document in the loop above; only the new
        // ones still need addField.
        if(!foundNewField){return;}	///we don't have to follow-up if we haven't found anything new.

        // For example, if the document has codes {IconColumn, a, b} and the table knows
        // {IconColumn, a}, only b is added.
        shortList.removeAll(all); //we have new fields, get a list of the NEW ones.
        all.addAll(shortList);
        List<String> orderedShortList = new ArrayList<String>(shortList);

        List<Field> docFields = adoc.getNoteFields();

        for(String fieldCode :(ArrayList<String>)orderedShortList)
        {
            Logs.fine("adding field "+fieldCode);
            Field field = Field.getField(currentFields, fieldCode);
            // A field that appears in the document's note fields is treated as a note column, so
            // its note type is recorded.
            addField(field,adoc,docFields.contains(field));
        }
    }

    /**
     * Get the 'DocumentFields' for a document as a list of Field, preceded by the icon field.
     */
    private List<Field> getDisplayableFieldsFor(AnnotatedDocument adoc)
    {
        List<DocumentField> docFields = adoc.getExtendedDisplayableFields();

        List<Field> ourFields = new ArrayList<Field>();

        // Every document gets the icon column first, so it is always in the known fields once any
        // document is added.
        ourFields.add(iconField);

        for (DocumentField docFData : docFields) {
            ourFields.add(new Field(docFData));
        }

        return ourFields;
    }

    /**********************************
     * SETUP STUFF												*
     **********************************/

    /**
     * called ONCE during construction.
     * @param sizePassedOut the documents shown in the table
     */
    private void initFields(EventList sizePassedOut, Collection<DocumentField> editableNoteSets, DocumentField commonNoteFields)
    {
        int elemCount = sizePassedOut.size();

        if (commonNoteFields != null) {
            // The common field is added first so it becomes the first column when it is visible.
            addField(new Field(commonNoteFields), null, false);
        }
        for (DocumentField field : editableNoteSets) {
            if (field.equals(commonNoteFields)) {
                continue; //already added above
            }
            addField(new Field(field), null, false);
        }
        for(int i =0;i<elemCount;i++)
        {
            addNewFields((AnnotatedDocument)sizePassedOut.get(i));
        }
        Logs.fine("created "+visibleFields.size()+" common fields");

    }

    public String getColumnDescription(int column)
    {
        Field theField = visibleFields.get(column);
        String description = theField.getDescription();
        String name = theField.getName();
        // An empty description, or one that only repeats the column name, returns null so no
        // tooltip is shown.
        if(description==null||description.length()==0||description.equals(name)){description=null;}
        return description;
    }

    public Class getColumnClass(int i) {
        return visibleFields.get(i).getType();
    }

    /**
     * Returns the value shown for the document in the given column.
     */
    public Object getColumnValue(AnnotatedDocument document, int columnIndex)
    {
        if(document==null)
        {
            return null;
        }
        Field field = visibleFields.get(columnIndex);
        String columnFieldCode = field.getCode();
        // The icon column does not depend on the property provider or stored field values.
        if(columnFieldCode.equals("IconColumn"))
            return new DocumentIconEntry(document.getIcons(),document);


        if (propertyProvider != null) {
            Object value = propertyProvider.getProperty(document, columnFieldCode);
            // A null from the provider falls through to the document's own stored value.
            if (value != null) {
                return value;
            }
        }

        Object result;
        result = document.getExtendedFieldValue(columnFieldCode);
        // Only text note values are decoded; other column types are returned as stored.
        if(result != null && isNoteColumn(columnIndex) && getColumnClass(columnIndex)==String.class) {
            result = Note.decodeAnnotationStringText(result.toString());

        }

        return result;
    }

    public boolean isNoteColumn(int columnIndex) {
        return noteTypesByColumn.keySet().contains(columnIndex);
    }

    public boolean isColumnEditable(int modelColumn)
    {
        // -1 is the index used when no model column matches a view column.
        if(modelColumn==-1){assert false:"is column -1 editable? cannot edit column -1!" ;return false;}
        Field field = visibleFields.get(modelColumn);
        boolean editable=field.isValueEditable() || isNoteColumn(modelColumn);

        if(editable) return true;

        // the icon column and standard fields are read-only
        if(field == iconField || isStandardField(field.getCode()))return false;
        else return true;
    }

    public static boolean isStandardField(String fieldCode) {
        for (DocumentField standardField : DefaultDocumentFields.getStandardFields(null)) {
            if(standardField.getCode().equals(fieldCode)) {
                return true;
            }
        }
        return false;
    }

    public NoteType getNoteType(int i){return noteTypesByColumn.get(i);}
    public Field getFieldAt(int modelColumn)
    {
        Field result=visibleFields.get(modelColumn);
        return result;
    }

    public static final Map<String, Integer> preferredWidths = new HashMap<String, Integer>();

    public void configureHeaders(JTableHeader header) {
         for (int i = 0; i < visibleFields.size(); i++) {
            TableColumn column = header.getColumnModel().getColumn(i);

            String fieldCode = visibleFields.get(i).getCode();
            if(fieldCode.equals("IconColumn")) {
                column.setHeaderRenderer(new TableCellRenderer() {
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        // show a blank header for the icon column
                        Component component = header.getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        if(component instanceof JLabel) {
                            ((JLabel)component).setText(" ");
                        }
                        return component;
                    }
                });
                column.setResizable(false);
            }
            Integer preferredWidth = preferredWidths.get(fieldCode);
            if(preferredWidth == null) {
                // Columns with no entry in preferredWidths start 85 pixels wide.
                preferredWidth = 85; // default width
            }
            column.setPreferredWidth(preferredWidth);
        }

    }




    /**********************************
     * SET METHODS												*
     **********************************/


    public boolean isEditable(AnnotatedDocument baseObject, int column) {return isColumnEditable(column);}


    private SimpleListenerManager listenerManager = new SimpleListenerManager(); // fired whenever a value has been changed
    public void addListener(SimpleListener simpleListener)
    {
        listenerManager.add(simpleListener);
    }



    public AnnotatedDocument setColumnValue(AnnotatedDocument doc, Object value, int index)
    {
        Object startValue = getColumnValue(doc,index);

        // Only null counts as empty for the old value, while an empty string also counts as empty
        // for the new value.
        boolean oldValWasNullOrEmpty = (startValue == null);
        boolean newValIsNullOrEmpty = (value == null || value.equals(""));

        // Nothing changes when both values are empty or both are equal, and null tells the caller
        // no edit took place.
        if((oldValWasNullOrEmpty && newValIsNullOrEmpty) || (!oldValWasNullOrEmpty && !newValIsNullOrEmpty && value.equals(startValue))) {
            return null;
        }

        // display warning in appropriate cases
        final Field columnField = getFieldAt(index);
        List realFields = DisplayableFieldsManager.getDisplayableFields(doc.getDocumentClass());
        boolean isRealField = false;
        for (Field f : (List<Field>) realFields) {
            if(f.getCode().equals(columnField.getCode())){
                isRealField = true;
                break;
            }
        }

        // Only a non-empty value of a non-editable field that belongs to the document class asks
        // for confirmation; filling an empty value does not.
        if(!columnField.isValueEditable() && isRealField && !oldValWasNullOrEmpty) {
            String msg = "This value is read-only because it has been provided by a database or operation.\n\nAre you sure you want to change it?";
            String ok = "Change It";
            String warningDialogId = "changeReadOnlyField";
            Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{ok, "Cancel"}, "Change Read-Only Value?", null, Dialogs.DialogIcon.WARNING), msg, warningDialogId, "Don't show this again");
            // A null result (no answer or the dialog was suppressed) goes ahead with the change.
            if(result != null && !ok.equals(result)) {
                return null;
            }
        }

        // Test the constraints of the input.
        boolean isConstraintsOK = true;
        if(!newValIsNullOrEmpty) {
            isConstraintsOK = columnField.conformsToConstraints(value);
        }

        if(isConstraintsOK)
        {
            if(isNoteColumn(index))
            {
                NoteType noteType = getNoteType(index);

                if(noteType==null)
                {
                    Dialogs.showMessageDialog("This value cannot be modified because the note type that defines it cannot be found.", "Cannot Edit Note", null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }

                // With no shown value, the note field may exist with no value or the note may not
                // exist yet.
                if(oldValWasNullOrEmpty) {
                    boolean newField = true;
                    for(Field field : doc.getNoteFields()) {
                        if(field.getCode().equals(columnField.getCode())) {
                            newField = false;
                            isConstraintsOK = setNoteFieldValue(doc, field.getCode(), value);
                            break;
                        }
                    }

                    if(newField) { // it is a new note!!
                        String noteTypeCode = noteType.getCode();
                        assert(columnField.getCode().startsWith(noteTypeCode + "."));
                        // Note column codes are "<noteTypeCode>.<fieldCode>"; the prefix and dot
                        // are removed to get the field code inside the note.
                        String fieldCode = columnField.getCode().substring(noteTypeCode.length()+1);
                        Note newNote = new Note(noteType);
                        newNote.setFieldValue(fieldCode, value);

                        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
                        notes.setNote(newNote);
                        notes.saveNotes();
                    }
                }
                else if(newValIsNullOrEmpty) {
                    for(Field field : doc.getNoteFields()) {
                        if(field.getCode().equals(columnField.getCode())) {
                            isConstraintsOK = setNoteFieldValue(doc, field.getCode(),null);
                            break;
                        }
                    }

                }
                else {
                    // just edit existing note
                    isConstraintsOK = setNoteFieldValue(doc, columnField.getCode(), value);
                }

            }
            else{
                doc.setFieldValue(columnField.asDocumentField(), newValIsNullOrEmpty ? null : value);
            }

            // A note write that fails also reaches the constraint message below, even if the
            // constraints were met.
            if(isConstraintsOK)
            {
                // tell the listeners that a value has changed
                listenerManager.fire();
                return doc;
            }
        }

        Dialogs.showMessageDialog("The following constraints don't hold for '" + columnField.getName() + "':\n\n" + Constraint.constraintsToString(columnField.getConstraints()),  "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);

        return null;

    }

    /**
     * The value parameter is the special note column code, not the new value; newVal is the value
     * written.
     */
    public boolean setNoteFieldValue(AnnotatedDocument adoc, String value, Object newVal)
    {
        Field noteField = AnnotatedDocumentImplementation.getNoteTypeFieldBySpecialCode(value);
        NoteType editableNoteSet = AnnotatedDocumentImplementation.getNoteTypeBySpecialCode(value);

        AnnotatedPluginDocument.DocumentNotes notes = adoc.getDocumentNotes(true);
        DocumentNote note = notes.getNote(editableNoteSet.getCode());

        boolean rv = note.setFieldValue(noteField.getCode(), newVal);
        if(!rv)
            return false;

        // A note whose fields are all null is removed rather than saved empty.
        boolean noteIsEmpty = true;
        for(DocumentNoteField theField : editableNoteSet.getFields()) {
            if(note.getFieldValue(theField.getCode()) != null) {
                noteIsEmpty = false;
                break;
            }
        }
        if(noteIsEmpty) {
            notes.removeNote(editableNoteSet.getCode());
        }
        else {
            notes.setNote(note);
        }
        notes.saveNotes();
        adoc.save();
        return true;
    }


    /**********************************
     * SORTING AND COMPARISON STUFF												*
     **********************************/
    private Comparator stringComparator = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            if(o1==null && o2==null){return 0;}
            // Nulls sort before all other values in text columns.
            if(o1==null){return -1;}
            if(o2==null){return 1;}

            String str1 = (o1 instanceof String) ? (String) o1: o1.toString();
            String str2 = (o2 instanceof String) ? (String) o2: o2.toString();
            return str1.compareToIgnoreCase(str2);
        }
    };

    private Comparator valueComparator = new Comparator<Comparable>()
    {
        public int compare(Comparable o1, Comparable o2)
        {
            // Here nulls sort after all values, the reverse of stringComparator.
            return (o1 == null || o2 == null) ? ((o1 == null && o2 == null) ? 0 : (o1 == null ? 1 : -1)) : o1.compareTo(o2);
        }
    };

    static {
            preferredWidths.put("IconColumn", 36);
            preferredWidths.put(DocumentField.NAME_FIELD.getCode(), 150);
            preferredWidths.put(DocumentField.DESCRIPTION_FIELD.getCode(), 250);
            preferredWidths.put(DocumentField.UNREAD_FIELD.getCode(),24);
    }

    public Comparator getColumnComparator(int column)
    {
        if(getColumnClass(column)==String.class){return stringComparator;}
        if(getColumnClass(column)==EValue.class){return valueComparator;}
        return GlazedLists.comparableComparator();

    }



    /**
     * Saves the hidden/shown status of each column to
     * a preference under the following node:
     * preferences +
     * "saved" node +
     * nodeNameToSaveTo
     *
     * @param nodeNameForCurrentPreferences the name of the node from which preferences will be copied
     * @param nodeNameToSaveTo the node in the 'saved' node to save to
     * @param saveCurrentNodeFromOwnNode whether to copy from the named node instead of the global node
     */
    public static void saveColumnVisibility(String nodeNameForCurrentPreferences,String nodeNameToSaveTo, boolean saveCurrentNodeFromOwnNode)
    {
        // Only ".hiddenByCode" keys are copied; old name-based ".hidden" keys are not saved.
        Preferences savedDisplays=preferences.node("saved").node(nodeNameToSaveTo);
        Preferences currentDisplays=(saveCurrentNodeFromOwnNode)?preferences.node(nodeNameForCurrentPreferences):preferences;
        try
        {
            for(String key : currentDisplays.keys())
            {
                if(key.contains(".hiddenByCode"))
                {
                    // Keys already in the saved node but not in the source are kept, since the
                    // saved node is not cleared.
                    savedDisplays.put(key,currentDisplays.get(key,null));
                }
            }
        } catch (BackingStoreException e)
        {
            ErrorUtilities.handleException(e);
        }

    }

    /**
     * Copies the saved hidden/shown status of each column back into a preference node.
     * @param nodeNameToSaveTo the node in the 'saved' node to copy from
     * @param nodeNameToSaveFrom the node to copy the settings into
     */
    public static void restoreColumnVisibility(String nodeNameToSaveTo, String nodeNameToSaveFrom)
    {
        ///get the saved displays node from the 'saved' node
        Preferences savedDisplays=preferences.node("saved").node(nodeNameToSaveTo);
        Preferences currentDisplays=preferences.node(nodeNameToSaveFrom);
        try
        {
            for(String key : savedDisplays.keys())
            {
                if(key.contains(".hiddenByCode"))
                {
                    // columns without a saved setting are not touched here
                    currentDisplays.put(key,savedDisplays.get(key,null));
                }
            }
        } catch (BackingStoreException e)
        {
            ErrorUtilities.handleException(e);
        }
    }

    public static void saveVisibilitySettings(String nodeName,boolean userHasAllowedSaving,boolean hasChangedVisibility)
    {
        if(hasChangedVisibility && userHasAllowedSaving)
        {
            Preferences globalPreferences=preferences;
            Preferences myPreferences=preferences.node(nodeName);

            try {
                // Cleared first so the node holds exactly the global hidden-by-code settings, with
                // nothing left from before.
                myPreferences.clear();
                Preferences currentDisplays=globalPreferences;
                for(String key : currentDisplays.keys())
                {
                    if(key.contains(".hiddenByCode"))
                    {
                        myPreferences.put(key,globalPreferences.get(key,null));
                    }
                }
            } catch (BackingStoreException e) {
                ErrorUtilities.handleException(e);
            }
        }
    }

    public boolean hasChangedVisibility()
    {
        // Instances with their own node never add to changeCount, so they always report false.
        if(usesNodePreferences){return false;}
        return (initialChangeCount!=changeCount)?true:false;
    }

}
