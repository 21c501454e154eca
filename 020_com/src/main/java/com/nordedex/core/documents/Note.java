package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.EdtUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Note
 * <p/>
 * java bean class to represent a note (DocumentNote) on a document.
 * <p/>
 * (a) If there is a recognised special note (one of those defined in DocumentNoteUtilities)
 * then the Note will return that as its type and will be displayable etc.
 * and it will have some values for its fields.
 * (b) if there is no recognised special note, then the Note will be treated as a
 * bunch of fields representing the key value pairs contained in it.
 * <p/>
 */
public class Note implements DocumentNote, XMLSerializable {

    private NoteType noteType = null;
    private Map<String, Object> values = new HashMap<String, Object>();
    private String noteTypeCode = null;

    // used when reading a note from xml
    public Note() {
    }


    public Note(NoteType noteType) {
        this.noteTypeCode = noteType.getCode();
        this.noteType = noteType;
    }


    public static String decodeName(String name) {
        return unescapeName(name);
    }

    public String toString() {
        return getName();
    }

    public String getDescription() {
        if (getNoteType() == null)
            return "";
        return getNoteType().getDescription();
    }

    private NoteType getNoteType() {
        // A type registered under this code takes priority over the type given to the constructor,
        // which is the fallback for unregistered codes.
        NoteType ret = (NoteType) DocumentNoteUtilities.getNoteType(noteTypeCode);
        if (ret == null)
            ret = noteType;
        return ret;
    }

    /**
     * @param fieldName
     * @param value     must be of the type expected for the field, otherwise the method
     *                  will throw an exception.
     * @return true if the value checks out with any relevant constraints (regular expressions etc)
     *         <p/>
     *         false if a failed constraint prevented it from being set.
     */
    public boolean setFieldValue(String fieldName, Object value) {
        if (getNoteType() == null) {   //no DocumentNoteType defined to handle - editing not supported
            throw new IllegalStateException("DocumentNoteType doesnt exist for this DocumentNote, cannot edit");
        }
        DocumentNoteField field = getNoteType().getField(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Note type " + getName() + " does not have a field " + fieldName);
        }

        // The value's class must match exactly; subclasses are rejected. Null skips every check
        // below and clears the field.
        if ((value != null) && (field.getValueType() != value.getClass())) {
            throw new IllegalArgumentException("value (" + value.getClass().getName() + ") is not of correct type: " + field.getValueType().getName());
        }

        if (value != null && field.isEnumeratedField()) {
            boolean isInEnumeration = false;
            for (String option : field.getEnumerationValues()) {
                if (option.equals(value)) {
                    isInEnumeration = true;
                    break;
                }
            }
            if (!isInEnumeration) {
                throw new IllegalArgumentException("value \"" + value + "\" is not one of the enumeration values for this field");
            }
        }

        for (Constraint constraint : field.getConstraints()) {
            if (value != null && !constraint.conformsToConstraint(value)) {
                // A constraint failure leaves the previous value in place and returns false,
                // instead of throwing.
                return false;
            }
        }
        values.put(fieldName, value);
        return true;
    }

    public String getName() {
        if (getNoteType() == null) {
            // Without a registered type, the name is the code up to its first hyphen; a note built
            // by the no-argument constructor and never read from XML throws here because its code
            // is null.
            if (noteTypeCode.contains("-")) {
                return noteTypeCode.substring(0, noteTypeCode.indexOf("-"));
            } else {
                return noteTypeCode;
            }
        }
        return getNoteType().getName();
    }

    List<DocumentNoteField> fieldList = null;

    public List<DocumentNoteField> getFields() {
        if (getNoteType() != null) {
            return getNoteType().getFields();
        }
        // Built once and cached, so values set afterwards do not appear in this list.
        if (fieldList == null) {     //otherwise, enumerate over the values stored - set the String name as the displayName etc.
            fieldList = new ArrayList<DocumentNoteField>();

            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Field field = new Field(decodeName(entry.getKey()), "", entry.getKey(), entry.getValue().getClass());
                fieldList.add(field.asDocumentNoteField());
            }
        }
        return fieldList;

    }

    /**
     * @param fieldName
     * @return the value of the field, or null if there is no value set in the note
     */
    public Object getFieldValue(String fieldName) {
        return values.get(fieldName);
    }

    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    public static String unescapeText(String text) {
        // "_01" is decoded last, so that an escaped underscore followed by digits is not read
        // again as another escape.
        text= text.replaceAll("_02", "\n");
        text= text.replaceAll("_03","\t");
        text= text.replaceAll("_04", "<");
        text= text.replaceAll("_05", ">");
        return text.replaceAll("_01","_");
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.setAttribute("code", getNoteTypeCode());
        DocumentXml.fillElementFromMap(root, "fields", null, values);

        return root;
    }



    public void fromXML(Element root) throws XMLSerializationException {
        // Old-format notes have a "type" attribute and keep their fields directly under the root,
        // not in a "fields" child.
        final boolean isOldFormat = root.getAttributeValue("type") != null;
        String noteTypeCode1 = root.getAttributeValue("code");

        if (noteTypeCode1 == null) {
            throw new XMLSerializationException("note type code not found");
        }
        // The stored code is unescaped on read, but toXML writes it back without escaping.
        this.noteTypeCode = unescapeName(noteTypeCode1);
        final Element fieldsElement = root.getChild("fields");
        if(isOldFormat || fieldsElement == null) {
            DocumentXml.readMapFromXml(root, null, values);
        }
        else {
            DocumentXml.readMapFromXml(fieldsElement, null, values);
        }
    }


    public static String escapeName(String name) {
        name = EdtUtilities.escapeCharacters(name);
        name = name.replace("?", "_3F");
        name = name.replace("`", "_60");
        name = name.replace("!", "_69");
        name = name.replace("@", "_40");
        name = name.replace(";", "_3B");
        name = name.replace(",", "_2C");
        name = name.replace("(", "_98");
        name = name.replace(")", "_97");
        name = name.replace("{", "_7B");
        name = name.replace("}", "_7D");
        name = name.replace("[", "_5B");
        name = name.replace("]", "_5D");
        name = name.replace("|", "_7C");
        name = name.replace("<", "_3C");
        name = name.replace(">", "_3E");
        name = name.replace("\"", "_22");
        name = name.replace("'", "_96");
        name = name.replace("=", "_3D");
        name = name.replace(" ", "_20");
        name = name.replace("#", "_23");
        name = name.replace("*", "_99");
        name = name.replace("&", "_26");
        name = name.replace("^", "_5E");
        name = name.replace("$", "_24");
        name = name.replace("~", "_7E");
        // Only a "W" at the very start of the name is turned into "_00"; unescapeName removes
        // every "_00", wherever it appears.
        name = name.replaceFirst("^W", "_00");
        return name;
    }

    public static String unescapeName(String name) {
        // The order of these replacements matters if the original name contained text that looks
        // like an escape code.
        name = name.replace("_20", " ");
        name = name.replace("_3F", "?");
        name = name.replace("_69", "!");
        name = name.replace("_23", "#");
        name = name.replace("_26", "&");
        name = name.replace("_22", "\"");
        name = name.replace("_98", "(");
        name = name.replace("_97", ")");
        name = name.replace("_7B", "{");
        name = name.replace("_7C", "|");
        name = name.replace("_7D", "}");
        name = name.replace("_5B", "[");
        name = name.replace("_3B", ";");
        name = name.replace("_5D", "]");
        name = name.replace("_96", "'");
        name = name.replace("_2C", ",");
        name = name.replace("_3C", "<");
        name = name.replace("_3E", ">");
        name = name.replace("_99", "*");
        name = name.replace("_24", "$");
        name = name.replace("_5E", "^");
        name = name.replace("_3D", "=");
        name = name.replace("_40", "@");
        name = name.replace("_60", "`");
        name = name.replace("_7E", "~");
        name = name.replace("_00", "");
        name = EdtUtilities.unescapeCharacters(name);
        return name;
    }

}
