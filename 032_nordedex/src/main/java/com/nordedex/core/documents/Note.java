/*
 * Holds a note as a type code plus a map from field code to value. Its type is looked up by code
 * in the DocumentNoteUtilities registry, falling back to the NoteType given at construction. With
 * a type, setFieldValue checks each value against the field definition and constraints, and toHtml
 * lists the type's fields in order. Without one, setFieldValue refuses edits, and the name and
 * fields come from the code and stored values. toXML and fromXML move the code and the value map
 * through DocumentSerializer, and static helpers escape text and encode names with underscore
 * codes.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.noteexceptions.BadEnumeratedFieldValueException;
import com.nordedex.geneious.common.documents.noteexceptions.IncorrectFieldValueTypeException;
import com.nordedex.geneious.common.documents.noteexceptions.NoSuchNoteFieldException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

public class Note implements DocumentNote, XMLSerializable, XMLSerializable.OldVersionCompatible {
    /**
     * Set by the NoteType constructor or by fromXML; the no-argument constructor leaves it null
     * until fromXML runs.
     */
    private String noteTypeCode;

    /**
     * ConcurrentHashMap rejects null values, which is why setFieldValue removes a field instead of
     * storing null.
     */
    private Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * Used only when the registry has no type for noteTypeCode.
     */
    private NoteType noteType = null;

    public Note() {
    }

    public Note(NoteType noteType) {
        noteTypeCode = noteType.getCode();
        this.noteType = noteType;
    }

    /**
     * @param name A name to encode
     * @return An encoded name which can be safely stored in the XML encoding
     */
    public static String encodeName(String name) {
        return encodeFileName(name);
    }

    /**
     * @param encodedName The name from {@link #encodeName(String)}
     * @return The decoded name
     */
    public static String decodeName(String encodedName) {
        return decodeFileName(encodedName);
    }

    public String toHtml() {
        StringBuilder builder = new StringBuilder();
        if (getNoteType() == null) {
            // Without a type, the title is the unescaped name and entries follow the map's
            // iteration order, with decoded keys as titles.
            String title = unescapeValue(getName());
            builder.append("<h3>").append(title).append("</h3><p>");
            for (String fieldName : values.keySet()) {
                Object fieldValue = values.get(fieldName);
                builder.append(toHtmlEntry(decodeName(fieldName), fieldValue));
            }
        } else {
            String title = unescapeValue(getName());
            builder.append("<h3>" + title + "</h3><p>");
            // With a type, entries follow the type's field order, and a field without a value
            // still shows as an empty entry.
            for (DocumentNoteField noteField : getNoteType().getFields()) {
                builder.append(toHtmlEntry(noteField.getName(), getFieldValue(noteField.getCode())));
            }
        }
        builder.append("</p>");
        return builder.toString();
    }

    private String toHtmlEntry(String title, Object noteFieldValue) {
        String formatted;
        if (noteFieldValue instanceof Date) {
            formatted = "<b>" + title + "</b>: " + DocumentSerializer.formatDate((Date)noteFieldValue) + "<br>";
        } else if (noteFieldValue instanceof URL) {
            formatted = "<b>" + title + "</b>: <a href=\"" + noteFieldValue + "\">" + noteFieldValue + "</a><br>";
        } else if (noteFieldValue instanceof String) {
            //start the value on its own line if it contains an escaped newline
            if (((String)noteFieldValue).contains("_02")) {
                //escape any remaining html tags, such as <uniprot>
                formatted = "<b>" + title + "</b>:<br>" + escapeHtml(unescapeValue(noteFieldValue + "")) + "<br>";
            } else {
                //escape any remaining html tags, such as <uniprot>
                formatted = "<b>" + title + "</b>: " + escapeHtml(unescapeValue(noteFieldValue + "")) + "<br>";
            }
        } else if (noteFieldValue == null) {
            formatted = "<b>" + title + "</b>: <br>";
        } else {
            formatted = "<b>" + title + "</b>: " + noteFieldValue + "<br>";
        }
        return formatted;
    }

    public String toString() {
        return getName();
    }

    public String getDescription() {
        return getNoteType() == null ? "" : getNoteType().getDescription();
    }

    private NoteType getNoteType() {
        // The registry is asked first, so a registered type takes precedence over the one passed
        // to the constructor.
        NoteType type = (NoteType)DocumentNoteUtilities.getNoteType(noteTypeCode);
        if (type == null) {
            type = noteType;
        }
        return type;
    }

    public boolean setFieldValue(String fieldCode, Object noteFieldValue) {
        if (getNoteType() == null) {
            throw new IllegalStateException("DocumentNoteType doesnt exist for this noteTypeCode, cannot edit");
        }
        // check that the object passed in is the same field type this code represents
        DocumentNoteField field = getNoteType().getField(fieldCode);
        if (field == null) {
            throw new NoSuchNoteFieldException(getName(), fieldCode);
        }

        // The classes must be exactly equal, so a value whose class is a subclass of the field's
        // value type is rejected.
        if (noteFieldValue != null && field.getValueType() != noteFieldValue.getClass()) {
            throw new IncorrectFieldValueTypeException(field.getValueType(), noteFieldValue.getClass());
        }

        if (noteFieldValue != null) {
            if (field.isEnumeratedField()) {
                boolean found = false;
                for (String enumerationValue : field.getEnumerationValues()) {
                    if (enumerationValue.equals(noteFieldValue)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new BadEnumeratedFieldValueException(field, noteFieldValue);
                }
            } else if (field.getValueType() == String.class) {
                // JDOM's Verifier returns null when the string holds only characters XML allows,
                // and otherwise a message.
                String errorMessage = Verifier.checkCharacterData((String)noteFieldValue);
                if (errorMessage != null) {
                    throw new IllegalArgumentException("Bad field value: " + field.getName() + ", errorMessage=" + errorMessage);
                }
            }
        }
        //check that this new field value conforms to any constraints on the field
        for (Constraint constraint : field.getConstraints()) {
            if (noteFieldValue != null && !constraint.conformsToConstraint(noteFieldValue)) {
                return false;
            }
        }
        if (noteFieldValue == null) {
            values.remove(fieldCode);
        } else {
            values.put(fieldCode, noteFieldValue);
        }
        return true;
    }

    public String getName() {
        if (getNoteType() == null) {
            // Without a type the name is the code up to the first hyphen, e.g. "Gene-7" gives
            // "Gene".
            if (noteTypeCode.contains("-")) {
                return noteTypeCode.substring(0, noteTypeCode.indexOf("-"));
            }
            return noteTypeCode;
        }
        return getNoteType().getName();
    }

    private List<DocumentNoteField> cachedFields = null;

    public List<DocumentNoteField> getFields() {
        if (getNoteType() != null) {
            return getNoteType().getFields();
        }
        // Synchronized so concurrent callers build the list only once; it is built on the first
        // call and reused afterwards.
        synchronized (this) {
            if (cachedFields == null) {
                cachedFields = new ArrayList<DocumentNoteField>();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    // Values from the ConcurrentHashMap are never null, so getClass always has an
                    // object; each field's description is empty.
                    cachedFields.add(new Field(decodeName(entry.getKey()), "", entry.getKey(), entry.getValue().getClass()).asDocumentNoteField());
                }
            }
            return cachedFields;
        }
    }

    public Object getFieldValue(String code) {
        return values.get(code);
    }


    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    public static String escapeValue(String value) {
        // Underscores are escaped first so that an underscore already in the text can't be read as
        // an escape. Example: "a_b\n" becomes "a_01b_02".
        return value.replaceAll("_", "_01").replaceAll("\n", "_02").replaceAll("\t", "_03").
                replaceAll("<", "_04").replaceAll(">", "_05");
    }

    public static String unescapeValue(String value) {
        // "_01" is undone last. Example: the text "a_02" escapes to "a_0102", which has no "_02"
        // sequence, and the last step turns it back into "a_02".
        return value.replaceAll("_02", "\n").replaceAll("_03", "\t").
                replaceAll("_04", "<").replaceAll("_05", ">").replaceAll("_01", "_");
    }

    public static String escapeHtml(String value) {
        // Turns angle brackets into numeric character references so the text can't form HTML tags.
        return value.replaceAll("<", "&#060;").replaceAll(">", "&#062;");
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType supportType) {
        // Starts from 6.0 and rises to the highest version that any stored value needs.
        Geneious.MajorVersion support = Geneious.MajorVersion.Version6_0;
        for (Object o : values.values()) {
            support = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{support, DocumentSerializer.getVersionSupport(supportType, o)});
        }
        return support;
    }

    public Element toXML() {
        // Writes for the running major version with a progress listener that ignores updates.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXML(Geneious.MajorVersion geneiousVersion, ProgressListener progress) {
        Element root = new Element("XMLSerialisableRootElement");
        root.setAttribute("code", getNoteTypeCode());
        // Values go under a "fields" child, which fromXML looks for.
        DocumentSerializer.writeValues(geneiousVersion, root, "fields", null, values, false);
        return root;
    }

    public void fromXML(Element root) throws XMLSerializationException {
        // A "type" attribute marks the older layout, where values sit directly under the root.
        boolean isOldNoteVersion = root.getAttributeValue("type") != null;  //Legacy code where type was serialised along with the code
        String noteTypeCode = root.getAttributeValue("code");
        if(noteTypeCode == null) {
            throw new XMLSerializationException("note type code not found");
        }
        this.noteTypeCode = decodeFileName(noteTypeCode);

        Element fields = root.getChild("fields");
        // Cleared before reading so no values from the earlier state survive.
        values.clear();
        if(isOldNoteVersion || fields == null) {
            // Both the older layout and a missing "fields" child are read from the root itself.
            DocumentSerializer.readValues(root, null, values);
        } else {
            DocumentSerializer.readValues(fields, null, values);
        }
    }

    public static String encodeFileName(String value) {
        // After fileNameEncode, each character listed below is replaced by an underscore and a
        // two-character code.
        return PrivateApiUtilities.fileNameEncode(value)
                .replace("?", "_3F")
                .replace("`", "_60")
                .replace("!", "_69")
                .replace("@", "_40")
                .replace(";", "_3B")
                .replace(",", "_2C")
                .replace("(", "_98")
                .replace(")", "_97")
                .replace("{", "_7B")
                .replace("}", "_7D")
                .replace("[", "_5B")
                .replace("]", "_5D")
                .replace("|", "_7C")
                .replace("<", "_3C")
                .replace(">", "_3E")
                .replace("\"", "_22")
                .replace("'", "_96")
                .replace("=", "_3D")
                .replace(" ", "_20")
                .replace("#", "_23")
                .replace("*", "_99")
                .replace("&", "_26")
                .replace("^", "_5E")
                .replace("$", "_24")
                .replace("~", "_7E");
    }

    public static String decodeFileName(String name) {
        // Undoes the listed codes and removes "_00", then applies fileNameDecode last, the reverse
        // of the order encodeFileName uses.
        return PrivateApiUtilities.fileNameDecode(name
                .replace("_20", " ")
                .replace("_3F", "?")
                .replace("_69", "!")
                .replace("_23", "#")
                .replace("_26", "&")
                .replace("_22", "\"")
                .replace("_98", "(")
                .replace("_97", ")")
                .replace("_7B", "{")
                .replace("_7C", "|")
                .replace("_7D", "}")
                .replace("_5B", "[")
                .replace("_3B", ";")
                .replace("_5D", "]")
                .replace("_96", "'")
                .replace("_2C", ",")
                .replace("_3C", "<")
                .replace("_3E", ">")
                .replace("_99", "*")
                .replace("_24", "$")
                .replace("_5E", "^")
                .replace("_3D", "=")
                .replace("_40", "@")
                .replace("_60", "`")
                .replace("_7E", "~")
                .replace("_00", ""));
    }
}
