/*
 * Holds one note's values, keyed by field code, and links to its note type only through that
 * type's code. The NoteType is either given to the constructor or looked up once through
 * DocumentNoteUtilities when first needed. If no type is found, name, fields and HTML fall back on
 * the stored code and raw values, and editing is refused. toXML and fromXML store the code and
 * values through DocumentSerializer, and fromXML also accepts an older layout. Static helpers
 * convert text to and from an underscore-escape form for annotation strings and an XML-name form
 * for codes and field names.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class Note implements DocumentNote, XMLSerializable  {

    private NoteType noteType = null;
    private Map<String, Object> fieldValues = new HashMap<String, Object>();
    private String noteTypeCode = null;
    /**
     * Records that the lookup has run, so a type that was not found (null) is not looked up again
     * on every call.
     */
    private boolean attemptedToLoadNoteType = false;

    public Note() {
        //for XMLSerializable
    }

    /**
     * Storing the type and setting the flag means getNoteType never consults DocumentNoteUtilities
     * for this note. A null type throws NullPointerException.
     */
    public Note(NoteType noteType) {
        this.noteTypeCode = noteType.getCode();
        this.attemptedToLoadNoteType = true;
        this.noteType = noteType;
    }
    
    public static String decodeAnnotationFieldName(String fieldName) {
        return xmlNameDecode(fieldName);
    }

    public static String encodeAnnotationFieldName(String fieldName) {
        return xmlNameEncode(fieldName);
    }

    public String toHTMLFragment() {
        StringBuilder builder = new StringBuilder();
        // Without a type, field names come from the stored keys, decoded, in HashMap order, which
        // is unspecified. With a type, they come from its field definitions in their order, and a
        // field with no stored value prints its name with nothing after it.
        if (getNoteType() == null) {
            String nameText = escapeHTMLLogicals(decodeAnnotationStringText(getName()));
            builder.append("<h3>").append(nameText).append("</h3><p>");
            for (String key : fieldValues.keySet()) {
                Object value = fieldValues.get(key);
                builder.append(annotationFieldToHTML(decodeAnnotationFieldName(key), value));
            }
        } else {
            String nameText = escapeHTMLLogicals(decodeAnnotationStringText(getName()));
            builder.append("<h3>" + nameText + "</h3><p>");
            for (DocumentNoteField field : getNoteType().getFields()) {
                builder.append(annotationFieldToHTML(field.getName(), getFieldValue(field.getCode())));
            }
        }
        builder.append("</p>");
        return builder.toString();
    }

    /**
     * builds one HTML line for a field, escaping &lt; and &gt; in the field name and string values
     */
    private String annotationFieldToHTML(String fieldName, Object fieldValue) {
        String text;
        // A null name is left as it is and appears as the text "null" through concatenation.
        if (fieldName != null) {
            fieldName = escapeHTMLLogicals(fieldName);
        }
        if (fieldValue instanceof Date) {
            text = "<b>" + fieldName + "</b>: " + DocumentSerializer.prettyDateFormat((Date)fieldValue) + "<br>";
        } else if (fieldValue instanceof URL) {
            text = "<b>" + fieldName + "</b>: <a href=\""+fieldValue+"\">"+fieldValue+"</a>"+ "<br>";
        } else if (fieldValue instanceof String) {
            // A value that holds an encoded newline starts on its own line after the name. For
            // example, "a_02b" becomes "<b>n</b>:<br>", then a, a newline character, b and "<br>".
            if(((String)fieldValue).contains("_02")) {
                text = "<b>" + fieldName + "</b>:<br>" + escapeHTMLLogicals(decodeAnnotationStringText("" + fieldValue)) + "<br>";
            } else {
                text = "<b>" + fieldName + "</b>: " + escapeHTMLLogicals(decodeAnnotationStringText("" + fieldValue)) + "<br>";
            }
        } else if (fieldValue == null) {
            text = "<b>" + fieldName + "</b>: " + "<br>";
        } else {
            // Other value types, numbers included, print through their toString without escaping.
            text = "<b>" + fieldName + "</b>: " + fieldValue + "<br>";
        }
        return text;
    }

    public String toString() {
        return getName();
    }

    public String getDescription() {
        // Returns an empty string when no type can be found.
        if(getNoteType() == null) {
            return  "";
        }
        return getNoteType().getDescription();
    }

    private NoteType getNoteType() {
        if (!attemptedToLoadNoteType) {
            // The cast needs the lookup to return a NoteType. Setting the flag caches the result,
            // null included.
            noteType = (NoteType) (DocumentNoteUtilities.getNoteType(noteTypeCode));
            attemptedToLoadNoteType = true;
        }
        return noteType;
    }

    public boolean setFieldValue(String fieldCode, Object value) {
        // Editing needs the type's field definitions, so a note whose type cannot be found throws
        // here.
        if (getNoteType() == null) {
            throw new IllegalStateException("DocumentNoteType doesnt exist for this DocumentNote, cannot edit");
        }
        // A code the type lacks gives null, and the later calls on field then throw
        // NullPointerException.
        DocumentNoteField field = getNoteType().getField(fieldCode);
        // The class must match exactly, so a subclass of the declared value type is rejected. A
        // null value skips this check and the enumeration and constraint checks, and is stored as
        // null.
        if (value != null && field.getValueType() != value.getClass()) {
            throw new IllegalArgumentException("value (" + value.getClass().getName() + ") is not of correct type: " + field.getValueType().getName());
        }
        //check enumeration values
        if (value != null && field.isEnumeratedField()) {
            boolean isEnumerationValue = false;
            String[] enumValues = field.getEnumerationValues();
            for (String enumValue : enumValues) {
                // Compares with String.equals, so only a String with identical text passes.
                if (enumValue.equals(value)) {
                    isEnumerationValue = true;
                    break;
                }
            }
            if (!isEnumerationValue) {
                throw new IllegalArgumentException("value \"" + value + "\" is not one of the enumeration values for this field");
            }
        }
        //check constraints
        List<Constraint> constraints = (List<Constraint>) (List) field.getConstraints();
        for(Constraint constraint : constraints) {
            // A constraint failure returns false and stores nothing, whereas type and enumeration
            // failures throw.
            if(value != null &&  ! constraint.conformsToConstraint(value)) {
                return false;
            }
        }
        //if we get here, constraints must be satisfied
        fieldValues.put(fieldCode, value);
        return true;
    }

    public String getName() {
        if(getNoteType() == null) {
            // Without a type, the name is the code up to its first '-': "Gene-42" gives "Gene",
            // and a code that starts with '-' gives an empty name. On a no-argument instance
            // noteTypeCode stays null until fromXML sets it, so this throws before then.
            if(noteTypeCode.contains("-")) {
                return noteTypeCode.substring(0,noteTypeCode.indexOf("-") );
            }
            return noteTypeCode;
        }
        return getNoteType().getName();        
    }

    /**
     * Built once from the stored values when no type exists, then returned unchanged on later
     * calls.
     */
    List<DocumentNoteField> dummyFields = null;
    public List<DocumentNoteField> getFields() {
        if(getNoteType() != null) {
            return getNoteType().getFields();
        }
        if(dummyFields == null) {
            dummyFields = new ArrayList<DocumentNoteField>();
            for(Map.Entry<String, Object> entry : fieldValues.entrySet())   {
                // Each entry becomes a field whose code is the stored key, whose name is that key
                // decoded, whose description is empty and whose value type is the stored value's
                // class. A null stored value therefore throws NullPointerException here.
                dummyFields.add(new Field(decodeAnnotationFieldName(entry.getKey()), "", entry.getKey(), entry.getValue().getClass()).asDocumentNoteField());
            }
        }
        return dummyFields;
    }

    public Object getFieldValue(String fieldCode) {
        return fieldValues.get(fieldCode);
    }

    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    /**
     * replace white space, underscores and angle brackets with encodings
     *
     * @param stringText String
     * @return String
     */
    public static String encodeAnnotationStringText(String stringText) {
        // Underscores are escaped first so that the underscores added by the later steps are not
        // escaped again.
        stringText = stringText.replaceAll("_", "_01");
        stringText = stringText.replaceAll("\n", "_02");
        stringText = stringText.replaceAll("\t", "_03");
        stringText = stringText.replaceAll("<", "_04");
        stringText = stringText.replaceAll(">", "_05");
        return stringText;
    }

    public static String decodeAnnotationStringText(String stringText) {
        stringText = stringText.replaceAll("_02", "\n");
        stringText = stringText.replaceAll("_03", "\t");
        stringText = stringText.replaceAll("_04", "<");
        stringText = stringText.replaceAll("_05", ">");
        // Underscores are restored last. For example, the text "a_02" encodes to "a_0102", which
        // holds no "_02", and so decodes back to "a_02".
        stringText = stringText.replaceAll("_01", "_");
        return stringText;
    }

    /**
     * replaces < and > with escape chars &#60; and &#62; in html string
     */
    public static String escapeHTMLLogicals(String text) {
        // The HTML builders call this after decodeAnnotationStringText, so decoded angle brackets
        // show as text instead of forming tags.
        text = text.replaceAll("<", "&#060;");
        text = text.replaceAll(">", "&#062;");
        return text;
    }

    /*
    *
    * XML serialisation methods
    *
    */
    public Element toXML() {
        // The type code is written as an attribute of the root, and the values go under a
        // KEY_FIELDS child.
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.setAttribute(NoteType.KEY_CODE, getNoteTypeCode());
        DocumentSerializer.fieldValuesToElement(rootElement, NoteType.KEY_FIELDS, null, fieldValues);
        return rootElement;
    }
    
    public void fromXML(Element element) throws XMLSerializationException {
        boolean isOldStyleAnnotation = element.getAttributeValue("type") != null;
        
        // The code attribute is required; without it nothing is read and the note keeps its
        // previous state.
        String code = element.getAttributeValue(NoteType.KEY_CODE);
        if(code == null) {
            throw new XMLSerializationException("note type code not found");
        }
        
        noteTypeCode = xmlNameDecode(code);
        
        Element fields = element.getChild(NoteType.KEY_FIELDS);
        if(isOldStyleAnnotation || fields == null) { //old version of note had fields stored in the root of the elements, the new version has the fields in <fields>
            fields = element;
        } 
        // fieldValues is passed in to be filled and is not cleared beforehand.
        DocumentSerializer.fieldsFromElement(fields, null, fieldValues);
    }

    public static String xmlNameEncode(String str) {
        // Utils.fileNameEncode runs first and the replacements below work on its output.
        // xmlNameDecode reverses these replacements and calls Utils.fileNameDecode last, in the
        // opposite order.
        str = Utils.fileNameEncode(str);
        //override for special xml chars
        str = str.replace("?", "_3F"); //?
        str = str.replace("`", "_60"); //backtick
        str = str.replace("!", "_69"); //!
        str = str.replace("@", "_40"); //@
        str = str.replace(";", "_3B"); //;
        str = str.replace(",", "_2C"); //,
        str = str.replace("(", "_98"); //(
        str = str.replace(")", "_97"); //)
        str = str.replace("{", "_7B"); //{
        str = str.replace("}", "_7D"); //}
        str = str.replace("[", "_5B"); //[
        str = str.replace("]", "_5D"); //]
        str = str.replace("|", "_7C"); //|
        str = str.replace("<", "_3C"); //<
        str = str.replace(">", "_3E"); //>
        str = str.replace("\"", "_22"); //"
        str = str.replace("\'", "_96"); //'
        str = str.replace("=", "_3D"); //=
        str = str.replace(" ", "_20"); //'whitespace'
        str = str.replace("#", "_23"); //#
        str = str.replace("*", "_99"); //*
        str = str.replace("&", "_26"); //&
        str = str.replace("^", "_5E"); //^
        str = str.replace("$", "_24"); //$
        str = str.replace("~", "_7E"); //tilda
        // replaceFirst with the regex "^W" changes only a W at the very start; any other W is
        // kept.
        str = str.replaceFirst("^W", "_00"); //_00 for a leading upper case W
        return str;
    }

    public static String xmlNameDecode(String str) {

        //override for special xml chars
        str = str.replace("_20", " ");
        str = str.replace("_3F", "?");
        str = str.replace("_69", "!");
        str = str.replace("_23", "#");
        str = str.replace("_26", "&");
        str = str.replace("_22", "\"");
        str = str.replace("_98", "(");
        str = str.replace("_97", ")");
        str = str.replace("_7B", "{");
        str = str.replace("_7C", "|");
        str = str.replace("_7D", "}");
        str = str.replace("_5B", "[");
        str = str.replace("_3B", ";");
        str = str.replace("_5D", "]");
        str = str.replace("_96", "\'");
        str = str.replace("_2C", ",");
        str = str.replace("_3C", "<");
        str = str.replace("_3E", ">");
        str = str.replace("_99", "*");
        str = str.replace("_24", "$");
        str = str.replace("_5E", "^");
        str = str.replace("_3D", "=");
        str = str.replace("_40", "@");
        str = str.replace("_60", "`");
        str = str.replace("_7E", "~");
        str = str.replace("_00", ""); //drops the _00 marker
        return Utils.fileNameDecode(str);
    }


}
