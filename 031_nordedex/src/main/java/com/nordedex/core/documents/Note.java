/*
 * Holds one document note: field values keyed by field code, tied to a note type through its type
 * code. The type is looked up in the global registry on every call, falling back to the NoteType
 * given at construction. When neither resolves, the note still works read-only: its name comes
 * from the code and its fields from the stored values. setFieldValue checks values against the
 * type's field definitions before storing them. toXML and fromXML carry the code and values
 * through FieldXmlSerializer, and the static helpers escape text for storage or HTML and encode
 * names into underscore tokens.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.SettingsFlusher;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class Note implements DocumentNote, XMLSerializable {

    /**
     * Used only when the registry lookup by noteTypeCode returns null, so a registered type always
     * takes precedence over this one.
     */
    private NoteType noteType = null;
    /**
     * Keys are field codes; with no resolvable type, toHtml and getFields turn the keys back into
     * display names through decodeFieldName.
     */
    private Map<String, Object> fieldValues = new HashMap<String, Object>();

    /**
     * Key for the registry lookup and, when no type resolves, the source of getName.
     */
    private String noteTypeCode = null;

    /**
     * Leaves the code null and the map empty; fromXML fills both.
     */
    public Note() {}

    public Note(NoteType noteType) {
        this.noteTypeCode = noteType.getCode();
        this.noteType = noteType;

    }

    public static String decodeFieldName(String s) {
        return decodeName(s);
    }

    public static String encodeFieldName(String s) {
        return encodeName(s);
    }

    /**
     * Writes the name as a heading, then one line per field. With a type, the type's field order
     * and names are used, and fields with no stored value show an empty value. Without a type, the
     * stored entries appear in HashMap iteration order, labelled by their decoded codes.
     */
    public String toHtml() {
        StringBuilder builder = new StringBuilder();

        if (getNoteType() == null) {
            String name = escapeHtml(unescapeText(getName()));
            builder.append("<h3>").append(name).append("</h3><p>");
            for (String fieldCode : fieldValues.keySet()) {
                Object value = fieldValues.get(fieldCode);
                builder.append(formatField(decodeFieldName(fieldCode), value));
            }
        } else {
            String name = escapeHtml(unescapeText(getName()));
            builder.append("<h3>" + name + "</h3><p>");
            for (DocumentNoteField field : getNoteType().getFields()) {
                builder.append(formatField(field.getName(), getFieldValue(field.getCode())));
            }
        }
        builder.append("</p>");
        return builder.toString();
    }
    /**
     * Renders by runtime type: Dates through FieldXmlSerializer.formatDate, URLs as links, and
     * Strings first unescaped from their storage form and then HTML-escaped. The order follows the
     * escapeHtml rule that unescaping must come first.
     */
    private String formatField(String fieldName, Object value) {
        fieldName = escapeHtml(fieldName);
        if (value instanceof Date) {
            return "<b>"+fieldName+"</b>: " + FieldXmlSerializer.formatDate((Date)value) + "<br>";
        } else if (value instanceof URL) {
            String url = escapeHtmlAttribute(value.toString());
            return "<b>"+fieldName+"</b>: <a href=\""+url+"\">" + url + "</a>" + "<br>";
        } else if (value instanceof String) {
            // "_02" is how escapeText stores a newline, so its presence in the raw value marks a
            // multiline string; for example, "a\nb" is stored as "a_02b".
            if (((String)value).contains("_02")) {
                // multiline note strings start on their own line
                return "<b>"+fieldName+"</b>:<br>" + escapeHtml(unescapeText("" + value)) + "<br>";
            }
            return "<b>"+fieldName+"</b>: " + escapeHtml(unescapeText("" + value)) + "<br>";
        } else if (value == null) {
            return "<b>"+fieldName+"</b>: " + "<br>";
        } else {
            return "<b>"+fieldName+"</b>: " + escapeHtml("" + value) + "<br>";
        }
    }

    private static String escapeHtmlAttribute(String text) {
        // Ampersands are replaced first, then angle brackets and both quote kinds, so the URL can
        // sit inside the double-quoted href without ending it.
        return escapeHtml(text.replace("&", "&amp;")).replace("\"", "&quot;").replace("'", "&#039;");
    }

    public String toString(){
        return getName();
    }

    public String getDescription() {
        if (getNoteType() == null) {
            return "";
        }
        return getNoteType().getDescription();
    }

    /**
     * The registry is queried on each call, so a type registered or replaced after construction is
     * picked up without rebuilding the note.
     */
    private NoteType getNoteType() {
        NoteType type = (NoteType) DocumentNoteUtilities.getNoteType(noteTypeCode);

        if (type == null) {
            type = noteType;
        }
        return type;
    }

    /**
     * Throws if no type resolves, if the field code is unknown, if the value's class is not
     * exactly the field's value type (subclasses fail too), or if an enumerated value is not
     * listed. Returns false without storing when a constraint rejects the value. A null value
     * skips the class, enumeration and constraint checks and is stored as null.
     */
    public boolean setFieldValue(String fieldCode, Object value) {

        if (getNoteType() == null) {
            throw new IllegalStateException("DocumentNoteType doesnt exist for this DocumentNote, cannot edit");
        }
        // retrieve field
        DocumentNoteField field = getNoteType().getField(fieldCode);
        if (field == null)
            throw new IllegalArgumentException("Note type " + getName() + " does not have a field " + fieldCode);
        // check that the value is of the correct type
        if (value != null && field.getValueType() != value.getClass())
            throw new IllegalArgumentException("value (" + value.getClass().getName() + ") is not of correct type: " + field.getValueType().getName());

        // if enumerated value assert that the value to set is in the acceptable values
        if (value != null && field.isEnumeratedField()) {
            boolean validEnumValue = false;
            for (String enumValue : field.getEnumerationValues())
                if (enumValue.equals(value)) {
                    validEnumValue = true;
                    break;
                }
            if (!validEnumValue)
                throw new IllegalArgumentException("value \"" + value + "\" is not one of the enumeration values for this field");
        }
        // validate value against constraints (such as regex match constraint)
        for (Constraint constraint : field.getConstraints()) {
            // A null value passes every constraint, so clearing a field cannot be refused here.
            if (value != null && !constraint.conformsToConstraint(value))
                return false;
        }
        // set
        fieldValues.put(fieldCode, value);
        return true;
    }

    public String getName() {
        if (getNoteType() == null) {
            // With no type, the name is the code up to its first hyphen: "Reference-12" gives
            // "Reference", and a code with no hyphen is returned whole.
            if (noteTypeCode.contains("-")){
                return noteTypeCode.substring(0, noteTypeCode.indexOf("-"));
            } else {
                return noteTypeCode;
            }
        }
        return getNoteType().getName();
    }

    /**
     * Built once, on the first call that finds no type, and then reused. Each stored entry becomes
     * a Field labelled with its decoded code, with an empty description and the value's runtime
     * class as its type.
     */
    List<DocumentNoteField> cachedFields = null;
    public List<DocumentNoteField> getFields() {
        if (getNoteType() != null) {
            return getNoteType().getFields();
        } else {
            if (cachedFields == null) {
                cachedFields = new ArrayList<DocumentNoteField>();
                for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
                    cachedFields.add(new Field(decodeFieldName(entry.getKey()), "", entry.getKey(),
                                          entry.getValue().getClass()).asDocumentNoteField());
                }
            }
            return cachedFields;
        }
    }

    public Object getFieldValue(String fieldCode) {
        return fieldValues.get(fieldCode);
    }

    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    public static String escapeText(String text) {
        // "_" must be replaced first so that real underscores become "_01" before the other codes
        // are introduced. unescapeText reverses this and restores "_01" last. Example: "a_b\n<"
        // becomes "a_01b_02_04". The patterns are regexes, but none of them contains
        // metacharacters.
        return text.replaceAll("_", "_01").replaceAll("\n", "_02").replaceAll("\t", "_03").replaceAll("<", "_04").replaceAll(">", "_05");
    }

    public static String unescapeText(String text) {
        return text.replaceAll("_02", "\n").replaceAll("_03", "\t").replaceAll("_04", "<").replaceAll("_05", ">").replaceAll("_01", "_");
    }

    /**
     * Escapes &lt; and &gt; to allow for safe html display.  Call this after
     * {@link #unescapeText(String)}; unescaping afterwards would bring back
     * raw &lt; and &gt; characters.
     *
     * @param html text to escape using Html escaping
     * @return the escaped text
     */
    public static String escapeHtml(String html) {
        // Uses numeric character references, so the result shows literal angle brackets in HTML
        // instead of tags.
        return html.replaceAll("<", "&#060;").replaceAll(">", "&#062;");
    }

    /**
     * Writes the type code as an attribute and the values through FieldXmlSerializer under a
     * "fields" name. No "type" attribute is set here, so fromXML treats this element as the layout
     * that may carry a "fields" child.
     */
    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        element.setAttribute("code", getNoteTypeCode());
        FieldXmlSerializer.writeFields(element, "fields", null, fieldValues);
        return element;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        // A "type" attribute marks the newer layout, in which values sit directly under the root.
        // Without that attribute, a "fields" child is read if one is present, and the root is read
        // otherwise.
        boolean newStyle = xml.getAttributeValue("type") != null;

        String codeName = xml.getAttributeValue("code");
        // The code is required because getName and the type lookup both depend on it.
        if(codeName == null){
            throw new XMLSerializationException("note type code not found");
        }
        // The stored code passes through decodeName, reversing any encodeName applied before it
        // was written.
        noteTypeCode = decodeName(codeName);

        Element fieldsElement = xml.getChild("fields");

        if (!newStyle && fieldsElement != null) {
            //note type XML used to include a "fields" element
            FieldXmlSerializer.readFields(fieldsElement, null, fieldValues);
        } else {
            // Values are read into the existing map, which is not cleared first.
            FieldXmlSerializer.readFields(xml, null, fieldValues);
        }
    }

    public static String encodeName(String s) {
        // NO SPACES
        String encoded = SettingsFlusher.encodeSpecialCharacters(s).
                replace("?", "_3F").replace("`", "_60").replace("!", "_69").replace("@", "_40").replace(";", "_3B").replace(",", "_2C")
                .replace("(", "_98").replace(")", "_97").replace("{", "_7B").replace("}", "_7D").replace("[", "_5B").replace("]", "_5D")
                .replace("|" , "_7C").replace("<", "_3C").replace(">", "_3E").replace("\"" , "_22").replace("'", "_96").replace("=", "_3D")
                .replace(" ", "_20").replace("#", "_23").replace("*" , "_99").replace("&" , "_26").replace("^", "_5E").replace("$", "_24")
                .replace("~", "_7E").replaceFirst("^W", "_00");
        return encoded;
    }

    public static String decodeName(String s) {
        // Reverses the underscore codes first and applies SettingsFlusher's decoding last,
        // unwinding the two layers in the opposite order to encodeName.
        String decoded = SettingsFlusher.decodeSpecialCharacters(s.replace("_20", " ").replace("_3F", "?").replace("_69", "!").replace("_23", "#")
                .replace("_26", "&").replace("_22", "\"").replace("_98", "(").replace("_97", ")").replace("_7B", "{").replace("_7C", "|")
                .replace("_7D", "}").replace("_5B", "[").replace("_3B", ";").replace("_5D", "]").replace("_96", "'").replace("_2C", ",")
                .replace("_3C", "<").replace("_3E", ">").replace("_99", "*").replace("_24", "$").replace("_5E", "^")
                .replace("_3D", "=").replace("_40", "@").replace("_60", "`")
                .replace("_7E", "~").replace("_00", ""));
        return decoded;
    }
}
