/*
 * Builds one document history entry as an ordered list of fields and converts it to XML. The
 * public constructor seeds a date field carrying the caller's label, followed by user and version
 * fields that are computed once per JVM and shared by every entry. Callers then append their own
 * fields, options values or referenced-document lists. markCreated relabels the date field
 * "Created" and moves it to the front. toXML writes each field under FIELD_KEY, and the Element
 * constructor reads the children back.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.ReferencedDocumentRef;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DocumentHistoryEntryImplementation extends DocumentHistoryEntryPrivateInterface {

    private final ArrayList<DocumentHistoryEntryField> fields = new ArrayList<DocumentHistoryEntryField>();

    /**
     * Static, so its value is computed once and the same instance goes into every entry. It holds
     * the user.name system property, plus an " (On <name> Server)" suffix when Geneious reports it
     * is running as a server.
     */
    private static final DocumentHistoryEntryField USER_FIELD = new DocumentHistoryEntryFieldImplementation("com.nordedex.user", "User",
            System.getProperty("user.name") + ((Geneious.isServer()) ? (" (On " + Geneious.getName() + " Server)") : ""));

    private static final DocumentHistoryEntryField VERSION_FIELD = new DocumentHistoryEntryFieldImplementation("com.nordedex.geneiousVersion", "Geneious Version", Geneious.getVersion());

    public static final String FIELD_KEY = "DocumentHistoryEntryField";

    public DocumentHistoryEntryImplementation(String modificationLabel) {
        super();
        // The value is the construction time in epoch milliseconds as a decimal string, while the
        // display name is the caller's modification label.
        DocumentHistoryEntryFieldImplementation documentHistoryEntryFieldImpl = new DocumentHistoryEntryFieldImplementation("com.nordedex.date", modificationLabel, "" + System.currentTimeMillis());

        // Order matters: the date field sits at index 0, then user, then version.
        fields.add(documentHistoryEntryFieldImpl);
        fields.add(USER_FIELD);
        fields.add(VERSION_FIELD);
    }

    /**
     * Requires a com.nordedex.date field. Entries from the public constructor always have one.
     * The field is replaced rather than renamed because fields are immutable. The new "Created"
     * field keeps the old timestamp and moves to index 0.
     */
    void markCreated() {
        // If no date field exists, dateField stays null, remove(null) changes nothing, and
        // getFieldValue then throws NullPointerException. Only the first matching field is
        // replaced.
        DocumentHistoryEntryField dateField = null;
        for (DocumentHistoryEntryField field : fields) {
            if ("com.nordedex.date".equals(field.getFieldCode())) {
                dateField = field;
                break;
            }
        }
        fields.remove(dateField);
        fields.add(0, new DocumentHistoryEntryFieldImplementation("com.nordedex.date", "Created", dateField.getFieldValue()));
    }

    /**
     * Constructor used to restore an instance from xml. See fromXML
     */
    protected DocumentHistoryEntryImplementation(Element element) {
        super();
        // Each child element is offered to the field parser in document order.
        for (Object o : element.getChildren()) {
            Element child = (Element)o;
            DocumentHistoryEntryField documentHistoryEntryField = DocumentHistoryEntryFieldImplementation.createInstanceFromXml2(child);
            // Children the parser returns null for are skipped, so a restored entry can hold fewer
            // fields than were written.
            if (documentHistoryEntryField != null) {
                fields.add(documentHistoryEntryField);
            }
        }
    }

    @Override
    public Element toXML() {
        Element rtn = new Element("entryFields");

        for (DocumentHistoryEntryField field : fields) {
            // Each field becomes its own child element, serialized under FIELD_KEY.
            rtn.addContent(XMLSerializer.classToXML(FIELD_KEY, field));
        }

        return rtn;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Restoring from XML goes through the Element constructor instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    @Override
    public List<DocumentHistoryEntryField> getFields() {
        // A read-only view over the live list, so fields added later still show through it.
        return Collections.unmodifiableList(this.fields);
    }

    public void addField(String fieldCode, String fieldName, String fieldValue) {
        // Reserved codes are refused here. setOptionsValues and setReferencedAnnotatedDocuments
        // add their reserved-code fields directly, without this check.
        if (DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldCode)) {
            throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code " + fieldCode);
        }
        fields.add(new DocumentHistoryEntryFieldImplementation(fieldCode, fieldName, fieldValue));
    }

    /**
     * Applies the same reserved-code check to a field the caller has already built.
     */
    public void addField(DocumentHistoryEntryField field) {
        String fieldCode = field.getFieldCode();
        if (DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldCode)) {
            throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code " + fieldCode);
        }
        fields.add(field);
    }

    public void setOptionsValues(Options options) {
        // A null options object adds no field.
        if (options == null) {
            return;
        }
        // PRESERVE text mode keeps whitespace inside text values exactly as given, while pretty
        // format indents the elements.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
        String optionsXML = outputter.outputString(options.valuesToXML("options"));
        DocumentHistoryEntryField f = new DocumentHistoryEntryFieldImplementation("com.nordedex.optionsValues", "Options", optionsXML);
        // Nothing removes earlier options, so each call appends another options field.
        fields.add(f);
    }

    public void setReferencedAnnotatedDocuments(String fieldName, List<AnnotatedPluginDocument> referencedDocuments) {
        // Captures each document's URN and revision number at the moment of this call.
        fields.add(new DocumentHistoryReferencedDocumentsEntryField(fieldName, referencedDocuments));
    }

    public static String getStringRepresentation(List<ReferencedDocumentRef> references) {
        List<String> strings = new ArrayList<String>();
        for (ReferencedDocumentRef ref : references) {
            StringBuilder sb = new StringBuilder();
            // Each reference renders as urn@revision; for example, references A at revision 3 and
            // B at revision 5 join to "A@3, B@5".
            sb.append(ref.getUrn().toString()).append("@").append(ref.getRevision());
            strings.add(sb.toString());
        }
        return StringUtilities.join(", ", strings);
    }

    public void trimToSize() {
        // Shrinks only the backing array's capacity, not the fields it holds.
        fields.trimToSize();
    }
}
