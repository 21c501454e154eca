/*
 * Models one history entry of a document as an ordered list of code/name/value fields that always
 * starts with a timestamp, the user and the program version. Extra fields come from callers, from
 * an options snapshot or from a list of referenced documents. markCreated can later relabel the
 * timestamp field and move it to the front. The entry is written to XML as one child element per
 * field and read back by the protected Element constructor in the same order.
 */
package com.nordedex.geneious.publicapi.documents;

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
     * Built once at class load and shared by every entry, so all entries made in one run carry the
     * same user and version field instances.
     */
    private static final DocumentHistoryEntryField userField;

    private static final DocumentHistoryEntryField geneiousVersionField;

    static {
        String user = System.getProperty("user.name");
        // On a server the process user name alone would not show where the entry was made, so the
        // server name is appended.
        if(Geneious.isServer()) {
            user += " (On " + Geneious.getName() + " Server)";
        }
        userField = new DocumentHistoryEntryFieldImplementation("com.nordedex.user",
                "User", user);
        geneiousVersionField = new DocumentHistoryEntryFieldImplementation("com.nordedex.geneiousVersion",
                "Geneious Version", Geneious.getVersion());
    }

    public DocumentHistoryEntryImplementation(String name) {
        // The caller's name becomes the label of the date field, and its value is the current time
        // in milliseconds written as a decimal string.
        DocumentHistoryEntryFieldImplementation dateCreated = new DocumentHistoryEntryFieldImplementation(
                "com.nordedex.date",
                name,
                ""+System.currentTimeMillis()
        );
        fields.add(dateCreated);
        fields.add(userField);
        fields.add(geneiousVersionField);
    }

    /**
     * Called when this {@link com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation}
     * is for a newly created document to label it as such: the date field is relabelled "Created" and moved to the front.
     */
    void markCreated() {
        // Expects a field with the date code to exist, which the name constructor always adds; if
        // none is found the null reaches getFieldValue and throws.
        DocumentHistoryEntryField dateCreatedField = null;
        for (DocumentHistoryEntryField entryField : fields) {
            if ("com.nordedex.date".equals(entryField.getFieldCode())) {
                dateCreatedField = entryField;
                break;
            }
        }
        // Removing and re-inserting at index 0 moves the timestamp to the front, whatever its old
        // position, with only its label changed to "Created".
        fields.remove(dateCreatedField);
        DocumentHistoryEntryFieldImplementation dateCreated = new DocumentHistoryEntryFieldImplementation(
                "com.nordedex.date",
                "Created",
                dateCreatedField.getFieldValue()
        );
        fields.add(0, dateCreated);
    }

    /**
     * Rebuilds an entry from the element written by toXML, taking each child as one field in
     * document order and adding no default fields.
     */
    protected DocumentHistoryEntryImplementation(Element element) {
        for (Object object : element.getChildren()) {
            Element child = (Element)object;
            fields.add(DocumentHistoryEntryFieldImplementation.fromElement(child));
        }
    }


    public Element toXML() {
        Element element = new Element("entryFields");
        for (DocumentHistoryEntryField field : fields) {
            element.addContent(field.toXML());
        }
        return element;
    }

    /**
     * Always throws; the Element constructor is the only way to read an entry back.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException(); //there is a constructor for this purpose
    }


    public String toString() {
        return fields.toString();
    }

    /**
     * A read-only view, so callers see later additions but must add through addField.
     */
    public List<DocumentHistoryEntryField> getFields() {
        return Collections.unmodifiableList(fields);
    }


    /**
     * Rejects any code in the reserved set, so callers cannot add fields that clash with the
     * built-in ones; setOptionsValues and setReferencedAnnotatedDocuments append directly without
     * this check.
     */
    public void addField(String fieldCode, String name, String value) {
        if(DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldCode)) {
            throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code "+fieldCode);
        }
        fields.add(new DocumentHistoryEntryFieldImplementation(fieldCode, name, value));
    }

    public void addField(DocumentHistoryEntryField entry) {
        String fieldCode = entry.getFieldCode();
        if(DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldCode)) {
            throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code "+fieldCode);
        }
        fields.add(entry);
    }

    public void setOptionsValues(Options options) {
        if(options == null)
            return;

        // Pretty-printed with text preserved, so the stored options XML can be read as it is and
        // whitespace inside values is kept.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
        String optionsString = outputter.outputString(options.valuesToXML("options"));
        DocumentHistoryEntryFieldImplementation optionsEntry = new DocumentHistoryEntryFieldImplementation(
                "com.nordedex.optionsValues",
                "Options",
                optionsString
        );
        fields.add(optionsEntry);
    }

    /**
     * Each document becomes "URN@revision", and the list is joined with ", ", for example two
     * documents at revisions 3 and 1 give "urnA@3, urnB@1".
     */
    public void setReferencedAnnotatedDocuments(String name, List<AnnotatedPluginDocument> referencedAnnotatedDocuments) {
        List<String> documentStrings = new ArrayList<String>();
        for (AnnotatedPluginDocument referencedAnnotatedDocument : referencedAnnotatedDocuments) {
            StringBuilder documentString = new StringBuilder();
            documentString.append(referencedAnnotatedDocument.getURN().toString());
            documentString.append("@");
            documentString.append(referencedAnnotatedDocument.getRevisionNumber());
            documentStrings.add(documentString.toString());
        }
        String referencedDocumentsString = StringUtilities.join(", ", documentStrings);
        DocumentHistoryEntryFieldImplementation referencedDocumentsEntry = new DocumentHistoryEntryFieldImplementation(
                "com.nordedex.referencedDocuments",
                name,
                referencedDocumentsString
        );
        fields.add(referencedDocumentsEntry);
    }

    /**
     * Only shrinks the list's spare capacity to the current field count; the fields themselves are
     * untouched.
     */
    public void trimToSize() {
        fields.trimToSize();
    }
}
