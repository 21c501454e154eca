/*
 * Describes a note type, meaning a named, coded set of fields that notes are created from, with
 * visibility flags and a modification timestamp, and converts it to and from an XML element. Every
 * setter, and every change a field reports through the shared listener, sets modifiedDate to the
 * current time. The timestamp therefore follows the latest edit of the type or of any of its
 * fields. Fields sit in an insertion-ordered map keyed by field code. toXML writes them in that
 * order, and fromXML adds them back with the listener attached.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.virion.jam.util.SimpleListener;

public class NoteType implements DocumentNoteType, XMLSerializable {
    private String name;
    private String code;
    private String description;

    private boolean visible = true;
    private boolean defaultVisibleInTable = true;

    /**
     * Milliseconds since the epoch; stays 0 until the constructor, a setter, a field change or
     * fromXML sets it.
     */
    private long modifiedDate = 0;

    /**
     * Keyed by field code, so putting a field whose code is already present replaces the earlier
     * one but keeps its place in iteration order.
     */
    private Map<String, DocumentNoteField> fields = new LinkedHashMap<String, DocumentNoteField>();

    /**
     * One listener instance is shared by all fields, so removeField detaches the same object that
     * was attached.
     */
    private final SimpleListener modifiedListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            modifiedDate = System.currentTimeMillis();
        }
    };

    /**
     * Used before fromXML, which fills the state afterwards; name, code and description stay null
     * until then.
     */
    public NoteType() {
    }

    /**
     * Rejects a null code or one containing '.', and the setters reject a null name or
     * description. It then calls toXML once, so text that XML cannot hold fails here as an
     * IllegalArgumentException carrying the unwrapped cause.
     */
    public NoteType(String name, String description, String code, List<DocumentNoteField> fields) {
        if(code == null) {
            throw new IllegalArgumentException("Code may not be null!");
        }
        if(code.contains(".")) {
            throw new IllegalArgumentException("DocumentNoteType code cannot conatin '.' characters");
        }
        setName(name);
        setDescription(description);
        this.code = code;
        for (DocumentNoteField field : fields) {
            field.addChangeListener(modifiedListener);
            this.fields.put(field.getCode(), field);
        }
        modifiedDate = System.currentTimeMillis();
        try {
            toXML(); // fail early if the note type cannot be serialized
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), com.nordedex.geneious.common.ExceptionHandling.unwrap(e));
        }
    }

    public void setField(DocumentNoteField field) {
        if(field == null) {
            throw new IllegalArgumentException("field can not be null");
        }
        field.addChangeListener(modifiedListener);
        fields.put(field.getCode(), field);
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Removing a code that is not present still updates modifiedDate.
     */
    public void removeField(String fieldName) {
        DocumentNoteField field = fields.remove(fieldName);
        if(field != null) {
            field.removeChangeListener(modifiedListener);
        }
        modifiedDate = System.currentTimeMillis();
    }

    public DocumentNote createDocumentNote() {
        return new Note(this);
    }

    public void setName(String name) {
        if(name == null) {
            throw new IllegalArgumentException("name can not be null");
        }
        this.name = name;
        modifiedDate = System.currentTimeMillis();
    }

    public void setDescription(String description) {
        if(description == null) {
            throw new IllegalArgumentException("description can not be null");
        }
        this.description = description;
        modifiedDate = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public DocumentNoteField getField(String fieldCode) {
        return fields.get(fieldCode);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        modifiedDate = System.currentTimeMillis();
    }

    public boolean isDefaultVisibleInTable() {
        return defaultVisibleInTable;
    }

    public void setDefaultVisibleInTable(boolean defaultVisibleInTable) {
        this.defaultVisibleInTable = defaultVisibleInTable;
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Returns a new list in insertion order, so changes to it do not reach the map.
     */
    public List<DocumentNoteField> getFields() {
        List<DocumentNoteField> result = new ArrayList<DocumentNoteField>();
        result.addAll(fields.values());
        return result;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }
    
   public boolean isStoredInConnectedNonLocalDatbase() {
      return NoteTypeStorage.getNoteTypeStorage().isStoredInConnectedNonLocalDatbase(this);
   }

    /**
     * Writes one child element per property plus a fields element with one child per field, each
     * converted through Field. The code passes through Note.encodeAnnotationFieldName here and is
     * decoded in fromXML, so the two must stay paired. An IllegalDataException is rethrown
     * unchecked, wrapped in an XMLSerializationException.
     */
    public Element toXML() {
        try {
            Element root = new Element(TAG_NOTE_TYPE);

            Element nameElement = new Element(TAG_NAME);
            nameElement.setText(getName());
            root.addContent(nameElement);

            Element id = new Element(TAG_CODE);
            id.setText(Note.encodeAnnotationFieldName(getCode()));
            root.addContent(id);

            Element descElement = new Element(TAG_DESCRIPTION);
            descElement.setText(getDescription());
            root.addContent(descElement);

            Element visibleElement = new Element(TAG_IS_VISIBLE);
            visibleElement.setText(isVisible() + "");
            root.addContent(visibleElement);

            Element defaultVisibleElement = new Element(TAG_IS_DEFAULT_VISIBLE_IN_TABLE);
            defaultVisibleElement.setText(isDefaultVisibleInTable() + "");
            root.addContent(defaultVisibleElement);

            Element modifiedDateElement = new Element(TAG_MODIFIED_DATE);
            modifiedDateElement.setText(modifiedDate+"");
            root.addContent(modifiedDateElement);

            Element fieldsGroup = new Element(TAG_FIELDS);
            for (DocumentNoteField field : getFields()) {
                Field newField = new Field(field);
                Element fieldElement = newField.toXML();
                fieldsGroup.addContent(fieldElement);
            }
            root.addContent(fieldsGroup);
            return root;
        }
        catch(IllegalDataException e) {
            throw new RuntimeException(new XMLSerializationException(e.getMessage(), e));
        }
    }

    /**
     * Requires name, description, code and fields children. The flags and timestamp are optional
     * and keep their current values when absent. Parsed fields are added to whatever the map
     * already holds.
     */
    public void fromXML(Element rootElement) throws XMLSerializationException {
        Element nameElement = rootElement.getChild(TAG_NAME);
        Element descElement = rootElement.getChild(TAG_DESCRIPTION);
        Element idElement = rootElement.getChild(TAG_CODE);
        Element deletedElement = rootElement.getChild(TAG_IS_DELETED);
        Element visibleElement = rootElement.getChild(TAG_IS_VISIBLE);
        Element defaultVisibleInTableElement = rootElement.getChild(TAG_IS_DEFAULT_VISIBLE_IN_TABLE);
        Element fieldsGroup = rootElement.getChild(TAG_FIELDS);
        List<Element> fieldsList = fieldsGroup.getChildren();
        for (Element fieldElement : fieldsList) {
            Field newField = new Field();
            newField.fromXML(fieldElement);
            DocumentNoteField metaField = newField.asDocumentNoteField();
            metaField.addChangeListener(modifiedListener);
            fields.put(metaField.getCode(), metaField);
        }
        name = nameElement.getValue();
        description = descElement.getValue();
        code = Note.decodeAnnotationFieldName(idElement.getValue());
        // An isDeleted element with any content forces visible to false and takes precedence over
        // isVisible.
        if(deletedElement != null) {
            visible = false;
        }
        else if(visibleElement != null) {
            visible = Boolean.parseBoolean(visibleElement.getText());
        }
        if(defaultVisibleInTableElement != null)  {
            defaultVisibleInTable = Boolean.parseBoolean(defaultVisibleInTableElement.getText());
        }

        // A missing modifiedDate keeps the current value; non-numeric text throws
        // NumberFormatException.
        String modifiedDateString = rootElement.getChildText(TAG_MODIFIED_DATE);
        if(modifiedDateString != null) {
            modifiedDate = Long.parseLong(modifiedDateString);
        }
    }

    /**
     * These names define the XML layout; renaming one leaves fromXML unable to find elements
     * written under the old name.
     */
    private static final String TAG_NOTE_TYPE = "NoteType";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_CODE = "code";
    /** Name of the element holding a note's type code, as written by {@link Note}. */
    public static final String KEY_CODE = TAG_CODE;
    private static final String TAG_IS_VISIBLE = "isVisible";
    private static final String TAG_IS_DEFAULT_VISIBLE_IN_TABLE = "isDefaultVisibleInTable";
    /**
     * Only read by fromXML; toXML never writes it.
     */
    private static final String TAG_IS_DELETED = "isDeleted";
    private static final String TAG_FIELDS = "fields";
    /** Name of the element holding a note's field values, as written by {@link Note}. */
    public static final String KEY_FIELDS = TAG_FIELDS;
    private static final String TAG_MODIFIED_DATE = "modifiedDate";
}
