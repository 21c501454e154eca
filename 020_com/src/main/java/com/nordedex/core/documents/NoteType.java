/*
 * Defines a note type: a named, described template with a code and an ordered set of note fields
 * keyed by field code, from which new notes are created. Every setter, every field addition or
 * removal, and any change a held field reports through the shared change listener stamps
 * modifiedDate with the current time. The type round-trips through a NoteType XML element,
 * escaping the code on write and unescaping it on read, and fromXML fills an instance built by the
 * no-argument constructor. Visibility doubles as soft deletion, and the storage question is passed
 * to the global note type storage.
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
import org.virion.jam.util.SimpleListener;

public class NoteType implements DocumentNoteType, XMLSerializable {
    private String name;
    private String code;
    private String description;



    /**
     * Leaves name, code and description null until fromXML or the setters fill them.
     */
    public NoteType() {

    }

    /**
     * Name and description go through the setters, so nulls are rejected there. Field initializers
     * run before this body, so changeListener and fieldsByCode already exist even though they are
     * declared at the bottom. If two fields share a code, the later one replaces the earlier but
     * keeps the earlier one's position in the map.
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

        for(DocumentNoteField field : fields) {
            field.addChangeListener(changeListener);
            fieldsByCode.put(field.getCode(), field);
        }


        modifiedDate = System.currentTimeMillis();
    }

    /**
     * Re-putting an existing code in the LinkedHashMap swaps the field but keeps its original
     * position, so getFields and toXML order is unchanged.
     */
    public void setField(DocumentNoteField field) {
        if(field == null) {
            throw new IllegalArgumentException("field can not be null");
        }
        field.addChangeListener(changeListener);
        fieldsByCode.put(field.getCode(), field);
        modifiedDate = System.currentTimeMillis();
    }

    /**
     * An unknown code is allowed and still bumps modifiedDate. Detaching the listener stops later
     * edits to the removed field from stamping this type.
     */
    public void removeField(String code) {
        DocumentNoteField noteField = fieldsByCode.remove(code);
        if(noteField != null) {
            noteField.removeChangeListener(changeListener);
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


    public DocumentNoteField getField(String code) {
        return fieldsByCode.get(code);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     *
     * @param visible of false means that the NoteType will be deleted, set to true if you want to reverse the delete
     */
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
     * Returns a fresh list in insertion order, so callers can change the list without touching the
     * map; the field objects themselves are shared.
     */
    public List<DocumentNoteField> getFields() {
        List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
        fields.addAll(fieldsByCode.values());
        return fields;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public boolean isStoredInConnectedNonLocalDatbase() {
        return NoteTypeStorage.getNoteTypeStorage().isStoredInConnectedNonLocalDatbase(this);
    }

    /**
     * The code is written through Note.escapeName, and fromXML reverses it with Note.unescapeName.
     * Booleans and modifiedDate are stored as plain decimal text, and each field is wrapped in a
     * Field to serialize it.
     */
    public Element toXML() {
        Element noteTypeElement = new Element("NoteType");

        Element nameElement = new Element("name");
        nameElement.setText(getName());
        noteTypeElement.addContent(nameElement);

        Element codeElement = new Element("code");
        codeElement.setText(Note.escapeName(getCode()));
        noteTypeElement.addContent(codeElement);

        Element descriptionElement = new Element("description");
        descriptionElement.setText(getDescription());
        noteTypeElement.addContent(descriptionElement);

        Element isVisibleElement = new Element("isVisible");
        isVisibleElement.setText(""+isVisible());
        noteTypeElement.addContent(isVisibleElement);

        Element isDefaultVisibleInTableElement = new Element("isDefaultVisibleInTable");
        isDefaultVisibleInTableElement.setText(""+isDefaultVisibleInTable());
        noteTypeElement.addContent(isDefaultVisibleInTableElement);

        Element modifiedDateElement = new Element("modifiedDate");
        modifiedDateElement.setText("" + modifiedDate);
        noteTypeElement.addContent(modifiedDateElement);

        Element fieldsElement = new Element("fields");
        for(DocumentNoteField field : getFields()) {
            fieldsElement.addContent(new Field(field).toXML());
        }
        noteTypeElement.addContent(fieldsElement);
        return noteTypeElement;
    }

    /**
     * The name, description, code and fields children must be present or the getValue and
     * getChildren calls fail. Values are assigned directly rather than through the setters, and
     * fields bypass setField, so loading does not bump modifiedDate. Parsed fields are added to
     * whatever the map already holds.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element nameElement = element.getChild("name");
        Element descriptionElement = element.getChild("description");
        Element codeElement = element.getChild("code");
        Element isDeletedElement = element.getChild("isDeleted"); // Old boolean value, should be removed
        Element isVisibleElement = element.getChild("isVisible"); // New Boolean value replaces isDeleted
        Element isDefaultVisibleInTableElement = element.getChild("isDefaultVisibleInTable");

        Element fieldsElement = element.getChild("fields");
        List<Element> fieldChildern = fieldsElement.getChildren();

        for(Element fieldChildElement : fieldChildern) {
            Field field = new Field();
            field.fromXML(fieldChildElement);
            DocumentNoteField noteField = field.asDocumentNoteField();
            noteField.addChangeListener(changeListener);
            fieldsByCode.put(noteField.getCode(), noteField);
        }

        name = nameElement.getValue();
        description = descriptionElement.getValue();
        code = Note.unescapeName(codeElement.getValue());

        // Precedence: if isDeleted is present, whatever its text, the type is hidden. Otherwise
        // isVisible is parsed, where any text other than "true" (any case) gives false. With
        // neither element, the current value is kept (true by default).
        if(isDeletedElement != null) {
            visible = false;
        }
        else if(isVisibleElement != null){
            visible = Boolean.parseBoolean(isVisibleElement.getText());
        }

        if(isDefaultVisibleInTableElement != null) {
            defaultVisibleInTable = Boolean.parseBoolean(isDefaultVisibleInTableElement.getText());
        }

        String modifiedDateString = element.getChildText("modifiedDate");

        // An absent modifiedDate keeps the current value; non-numeric text makes Long.parseLong
        // throw NumberFormatException.
        if(modifiedDateString != null) {
            modifiedDate = Long.parseLong(modifiedDateString);
        }
    }

    private boolean visible = true;

    private boolean defaultVisibleInTable = true;

    /**
     * Stays 0 until a constructor, setter, listener callback or loaded modifiedDate sets it.
     */
    private long modifiedDate = 0;

    /**
     * LinkedHashMap keeps fields in insertion order, so getFields and the XML list them in the
     * order they were added.
     */
    private Map<String, DocumentNoteField> fieldsByCode = new LinkedHashMap<String, DocumentNoteField>();

    /**
     * A single listener instance is shared by all fields, so removeChangeListener can detach the
     * same object that was added.
     */
    private final SimpleListener changeListener = new SimpleListener() {
        public void objectChanged() {
            modifiedDate = System.currentTimeMillis();
        }
    };

}
