/*
 * Describes a kind of document note: a name, a description, a code that may not contain '.', two
 * visibility flags and an ordered set of field definitions keyed by field code. createDocumentNote
 * hands this instance to a new Note, so that note needs no type lookup. toXML and fromXML write
 * and read the same NoteType element layout. The code passes through Note.xmlNameEncode and
 * xmlNameDecode, and each field is handled by Field. The no-argument constructor leaves name, code
 * and description unset until fromXML fills them.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class NoteType implements DocumentNoteType, XMLSerializable {

    private String name;
    private String code;
    private String description;
    private boolean isVisible = true;
    private boolean isDefaultVisibleInTable = true;
    /**
     * Keyed by field code in insertion order, so getFields and toXML list fields in the order they
     * were first added. Putting an existing code again replaces its definition but keeps its
     * position: fields a, b followed by setField(a') gives a', b.
     */
    private Map<String, DocumentNoteField> fields = new LinkedHashMap<String, DocumentNoteField>();

    public NoteType() {
        //for XMLSerializable
    }

    /**
     * The code is checked before the setters run, so a null or dotted code fails before name or
     * description are set. A null fields list throws NullPointerException in the loop, and two
     * fields that share a code leave only the later one.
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
            this.fields.put(field.getCode(), field);
        }
    }

    public void setField(DocumentNoteField newField) {
        if (newField == null) {
            throw new IllegalArgumentException("field can not be null");
        }
        fields.put(newField.getCode(), newField);
    }

    /**
     * An unknown code leaves the map unchanged.
     */
    public void removeField(String fieldCode) {
        fields.remove(fieldCode);
    }

    public DocumentNote createDocumentNote() {
        return new Note(this);
    }

    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name can not be null");
        }
        this.name = name;
    }

    public void setDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("description can not be null");
        }
        this.description = description;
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
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isDefaultVisibleInTable() {
        return isDefaultVisibleInTable;
    }

    public void setDefaultVisibleInTable(boolean defaultVisibleInTable) {
        isDefaultVisibleInTable = defaultVisibleInTable;
    }

    /**
     * Returns a fresh list in map order, so callers can change it without affecting this type.
     */
    public List<DocumentNoteField> getFields() {
        List<DocumentNoteField> fieldList = new ArrayList<DocumentNoteField>();
        fieldList.addAll(fields.values());
        return fieldList;
    }

    /*
      <NoteType>
       <name>typename</name>
       <code>typecode</code>
       <description>type description</description>
       <isVisible>true</isVisible>
       <isDefaultVisibleInTable>true</isDefaultVisibleInTable>
       <fields>
          ...
       </fields>
      </NoteType>
     */
    public Element toXML() {
        Element element = new Element(KEY_DOCUMENT_DEFINITION);

        Element nameElement = new Element(KEY_NAME);
        nameElement.setText(getName());
        element.addContent(nameElement);

        Element codeElement = new Element(KEY_CODE);
        // Only the code is encoded; name and description are written as plain text.
        codeElement.setText(Note.xmlNameEncode(getCode()));
        element.addContent(codeElement);

        Element descriptionElement = new Element(KEY_DESCRIPTION);
        descriptionElement.setText(getDescription());
        element.addContent(descriptionElement);

        Element isVisibleElement = new Element(KEY_IS_VISIBLE);
        // Each flag becomes "true" or "false", the form that Boolean.parseBoolean reads back in
        // fromXML.
        isVisibleElement.setText(isVisible()+"");
        element.addContent(isVisibleElement);

        Element isDefaultVisibleInTableElement = new Element(KEY_IS_VISIBLE_IN_TABLE);
        isDefaultVisibleInTableElement.setText(isDefaultVisibleInTable()+"");
        element.addContent(isDefaultVisibleInTableElement);

        Element fieldsElement = new Element(KEY_FIELDS);
        for (DocumentNoteField field : getFields()) {
            // Each definition is wrapped in a Field so its XML comes from Field.toXML, which
            // fromXML reverses through Field.fromXML.
            Field f = new Field(field);
            fieldsElement.addContent(f.toXML());
        }
        element.addContent(fieldsElement);

        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // The name, description, code and fields children must all be present. getChild returns
        // null for a missing child, and the later getValue or getChildren call on it then throws
        // NullPointerException.
        Element nameElement = element.getChild(KEY_NAME);
        Element descriptionElement = element.getChild(KEY_DESCRIPTION);
        Element codeElement = element.getChild(KEY_CODE);
        Element isDeletedElement = element.getChild(KEY_OLD_IS_DELETED);
        Element isVisibleElement = element.getChild(KEY_IS_VISIBLE);
        Element isDefaultVisibleInTableElement = element.getChild(KEY_IS_VISIBLE_IN_TABLE);

        Element fieldsElement = element.getChild(KEY_FIELDS);
        List fieldElements = fieldsElement.getChildren();
        Iterator iterator = fieldElements.iterator();
        // Fields are parsed into a local list before any member is assigned, so a field that fails
        // to parse leaves name, code and description as they were.
        List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
        while (iterator.hasNext()) {
            Element fieldElement = (Element) iterator.next();
            Field field = new Field();
            field.fromXML(fieldElement);
            fields.add(field.asDocumentNoteField());
        }
        this.name = nameElement.getValue();
        this.description = descriptionElement.getValue();
        this.code = Note.xmlNameDecode(codeElement.getValue());
        // Parsed fields are added to the existing map, which is not cleared first; a code already
        // present is replaced in place.
        for (DocumentNoteField field : fields) {
            this.fields.put(field.getCode(), field);
        }
        // An isDeleted child hides the type whatever isVisible says. With neither child present,
        // the current value is kept, which is true on a new instance. parseBoolean returns false
        // for anything but a case-insensitive "true".
        if(isDeletedElement != null) {//support for obsolete NoteTypes
            isVisible = false;
        } else if(isVisibleElement != null) {
            isVisible = Boolean.parseBoolean(isVisibleElement.getText());
        }
        if(isDefaultVisibleInTableElement != null) {
            isDefaultVisibleInTable = Boolean.parseBoolean(isDefaultVisibleInTableElement.getText());
        }
    }

    /**
     * Element names shared with Note, which also uses KEY_CODE and KEY_FIELDS.
     */
    public static final String KEY_DOCUMENT_DEFINITION = "NoteType";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CODE = "code";
    public static final String KEY_IS_VISIBLE = "isVisible";
    public static final String KEY_IS_VISIBLE_IN_TABLE = "isDefaultVisibleInTable";
    public static final String KEY_OLD_IS_DELETED = "isDeleted";
    public static final String KEY_FIELDS = "fields";

}
