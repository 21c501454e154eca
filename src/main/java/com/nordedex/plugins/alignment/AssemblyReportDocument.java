/*
 * Records the outcome of one or more assembly runs as a plugin document. The constructor groups
 * source documents, contigs and unassembled sequences by identifier into batches of small entries
 * that keep only a URN, a name and a contig flag. generateHtmlReport turns these batches into an
 * HTML summary whose links carry URNs, and comma-joined URN lists serve as "Select All" links.
 * toXML and fromXML write and read the same element tree: the name, the creation time in
 * milliseconds, and an assemblies element with one child per batch. The two methods must therefore
 * change together.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class AssemblyReportDocument implements PluginDocument {
    String name;
    Date creationDate;
    /**
     * Holds one batch per key of the constructor's documents map, in that map's iteration order;
     * fromXML replaces it with the stored batches.
     */
    List<AssemblyBatch> assemblyBatches;

    /**
     * Leaves every field null, so fromXML must run before toXML, generateHtmlReport or
     * allFragmentsAssembled, because each of them walks assemblyBatches.
     */
    @SuppressWarnings({"UNUSED"})
    public AssemblyReportDocument() {
    }

    /**
     * Keys are taken only from documents, and creationDate is the moment of construction. contigs
     * and unassembledSequences must hold every such key: a missing key passes a null list into
     * AssemblyBatch, whose loops then throw NullPointerException.
     */
    public AssemblyReportDocument(String name, Map<String, List<AnnotatedPluginDocument>> documents, Map<String, List<AnnotatedPluginDocument>> contigs, Map<String, List<AnnotatedPluginDocument>> unassembledSequences) throws DocumentOperationException {
        this.name = name;
        creationDate = new Date();
        assemblyBatches = new ArrayList<AssemblyBatch>();
        for(String identifier : documents.keySet()) {
            assemblyBatches.add(new AssemblyBatch(identifier, documents.get(identifier), contigs.get(identifier), unassembledSequences.get(identifier)));
        }
    }

    /*
        The assembly batch information is stored here. An assembly batch is a group of documents which
        were assembled together, keyed by an identifier.
     */
    class AssemblyBatch {
        String identifier;
        List<DocumentEntry> sourceDocuments; // The original source which was chosen in the assemble operations
        /**
         * Keys are compared by name and URN through DocumentEntry.equals, so two contigs sharing
         * both collapse into one entry; being a HashMap, report order need not follow input order.
         */
        Map<DocumentEntry, List<DocumentEntry>> contigs; // The contigs created, with their associated original sequences which were assembled to make the contigs
        List<DocumentEntry> unassembledSequences; // The 'singletons' - sequences that could not be assembled to anything

        /**
         * These keys are shared by toXML and the Element constructor, so renaming one stops
         * previously written documents from being read back. CONTIG_KEY names both the container
         * element and each contig element inside it.
         */
        private final String ID_KEY = "identifier";
        private final String SOURCE_KEY = "sourceDocuments";
        private final String UNASSEMBLED_KEY = "unassembledSequences";
        private final String CONTIG_KEY = "contig";
        private final String CONTIG_NAME_KEY = "contigName";
        private final String CONTIG_URN_KEY = "contigUrn";

        /**
         * A null identifier is stored as an empty string; the per-batch lists are converted with
         * null documents skipped.
         */
        private AssemblyBatch(String identifier, List<AnnotatedPluginDocument> _sourceDocuments, List<AnnotatedPluginDocument> _contigs, List<AnnotatedPluginDocument> _unassembledSequences) throws DocumentOperationException {
            if(identifier == null) {
                this.identifier = "";
            } else {
                this.identifier = identifier;
            }
            this.sourceDocuments = createDocumentEntries(_sourceDocuments);
            unassembledSequences = createDocumentEntries(_unassembledSequences);

            contigs = new HashMap<DocumentEntry, List<DocumentEntry>>();
            // Each contig must be a SequenceAlignmentDocument or the cast throws
            // ClassCastException; its referenced documents become the contig's member list. The
            // contig's own entry always gets isContig false.
            for(AnnotatedPluginDocument annotatedContig : _contigs) {
                SequenceAlignmentDocument contig = (SequenceAlignmentDocument)annotatedContig.getDocument();
                contigs.put(new DocumentEntry(annotatedContig.getURN(), annotatedContig.getName(), false), createDocumentEntries(contig.getReferencedDocuments()));
            }
        }

        /**
         * Reverses toXML. It expects the identifier attribute and the sourceDocuments,
         * unassembledSequences and contig children. A missing child makes getChild return null and
         * the following call throw NullPointerException, while a malformed contig URN is rethrown
         * as XMLSerializationException.
         */
        private AssemblyBatch(Element element) throws XMLSerializationException {
            identifier = element.getAttributeValue(ID_KEY);
            sourceDocuments = createDocEntryList(element.getChild(SOURCE_KEY));
            unassembledSequences = createDocEntryList(element.getChild(UNASSEMBLED_KEY));

            contigs = new HashMap<DocumentEntry, List<DocumentEntry>>();
            Element contigsElement = element.getChild(CONTIG_KEY);
            for(Element child : (List<Element>)contigsElement.getChildren()) {
                try {
                    URN contigUrn = new URN(child.getAttributeValue(CONTIG_URN_KEY));
                    String contigName = child.getAttributeValue(CONTIG_NAME_KEY);
                    contigs.put(new DocumentEntry(contigUrn, contigName, false), createDocEntryList(child));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException(e.getMessage());
                }
            }
        }

        /**
         * Builds one DocumentEntry per child element, in document order.
         */
        private List<DocumentEntry> createDocEntryList(Element element) throws XMLSerializationException {
            ArrayList<DocumentEntry> list = new ArrayList<DocumentEntry>();
            for(Element child : (List<Element>)element.getChildren()) {
                list.add(new DocumentEntry(child));
            }
            return list;
        }

        /**
         * Writes an element named batch carrying the identifier attribute. Its children are a
         * sourceDocuments list, an unassembledSequences list and a contig container holding one
         * element per contig.
         */
        Element toXML() {
            Element root = new Element("batch");
            root.setAttribute(ID_KEY, identifier);
            addDocEntryList(root, SOURCE_KEY, sourceDocuments);
            addDocEntryList(root, UNASSEMBLED_KEY, unassembledSequences);
            Element contigsElement = new Element(CONTIG_KEY);
            root.addContent(contigsElement);
            for(Map.Entry<DocumentEntry, List<DocumentEntry>> entry : contigs.entrySet()) {
                // The contig key is not written as a documentEntry, so its name and URN go on the
                // nested element as attributes. The Element constructor reads them back from
                // there.
                Element contigElement = addDocEntryList(contigsElement, CONTIG_KEY, entry.getValue());
                DocumentEntry contigEntry = entry.getKey();
                contigElement.setAttribute(CONTIG_NAME_KEY, contigEntry.name);
                contigElement.setAttribute(CONTIG_URN_KEY, contigEntry.urn.toString());
            }
            return root;
        }

        /**
         * Returns the new list element after attaching it to root, so callers can add attributes
         * to it.
         */
        private Element addDocEntryList(Element root, final String elementName, List<DocumentEntry> entries) {
            Element element = new Element(elementName);
            for(DocumentEntry document : entries) {
                element.addContent(document.toXML());
            }
            root.addContent(element);
            return element;
        }

        /**
         * Marks an entry as a contig when its underlying document is a SequenceAlignmentDocument;
         * addCountLine later counts entries by that flag. A null list throws NullPointerException.
         */
        private List<DocumentEntry> createDocumentEntries(List<AnnotatedPluginDocument> _sourceDocuments) throws DocumentOperationException {
            ArrayList<DocumentEntry> entries = new ArrayList<DocumentEntry>();
            for(AnnotatedPluginDocument sourceDoc : _sourceDocuments) {
                // Do not add null entries
                if(sourceDoc != null) {
                    entries.add(new DocumentEntry(sourceDoc.getURN(), sourceDoc.getName(), (sourceDoc.getDocument() instanceof SequenceAlignmentDocument)));
                }
            }
            return entries;
        }
    }

    /**
     * Keeps only the URN, name and contig flag, so the report can be regenerated and serialized
     * without the original documents.
     */
    class DocumentEntry {
        URN urn;
        String name;
        boolean isContig;

        DocumentEntry(URN urn, String name, boolean isContig) {
            this.urn = urn;
            this.name = name;
            this.isContig = isContig;
        }

        private static final String URN_KEY = "urn";

        private static final String DOC_NAME_KEY = "name";
        /**
         * The flag is stored as presence: an empty isContig child means true and its absence means
         * false.
         */
        private final String IS_CONTIG_KEY = "isContig";

        private DocumentEntry(Element element) throws XMLSerializationException {
            try {
                urn = new URN(element.getChildText(URN_KEY));
                name = element.getChildText(DOC_NAME_KEY);
                isContig = element.getChild(IS_CONTIG_KEY) != null;
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e.getMessage());
            }
        }

        Element toXML() {
            Element root = new Element("documentEntry");

            root.addContent(new Element(URN_KEY).setText(urn.toString()));
            root.addContent(new Element(DOC_NAME_KEY).setText(name));
            if(isContig) {
                root.addContent(new Element(IS_CONTIG_KEY));
            }
            return root;
        }

        /**
         * Compares only name and URN and ignores isContig, matching hashCode. Two entries with the
         * same URN and name but different flags are equal, and a null name or URN throws
         * NullPointerException.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DocumentEntry)) {
                return false;
            }

            DocumentEntry that = (DocumentEntry) o;

            if (!name.equals(that.name)) {
                return false;
            }
            if (!urn.equals(that.urn)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = urn.hashCode();
            result = 31 * result + name.hashCode();
            return result;
        }
    }

    /**
     * Returns true when no batch has unassembled sequences, including the case where there are no
     * batches at all.
     */
    public boolean allFragmentsAssembled() {
        for(AssemblyBatch assemblyBatch : assemblyBatches) {
            if(!assemblyBatch.unassembledSequences.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    /**
     * The report begins with a heading and a count line. The Results section lists each contig as
     * a bold italic link followed by an indented list of its member sequences. Per-batch failure
     * sections follow, and the combined unassembled list closes the report.
     */
    public String generateHtmlReport() {
       StringBuilder builder = new StringBuilder();

        builder.append("<html>").append(GuiUtilities.getHtmlHead());
        builder.append("<h1>").append(getName()).append("</h1>");

        addCountLine(builder);

        builder.append("<h2>Results</h2>");

        for(AssemblyBatch batch : assemblyBatches) {
            for(Map.Entry<DocumentEntry, List<DocumentEntry>> entry : batch.contigs.entrySet()) {
                DocumentEntry contigEntry = entry.getKey();
                appendDocLink(builder, contigEntry, false, "i", "b");
                appendDocLinksList(builder, entry.getValue(), true);
                builder.append("<br>");
            }
        }

        // With a single batch the per-batch failure section is skipped, because it would only
        // repeat the combined list below.
        if(assemblyBatches.size() > 1) {
            for(AssemblyBatch batch : assemblyBatches) {
                if(!batch.unassembledSequences.isEmpty()) {
                    builder.append("<b><i>").append(batch.identifier).append(" <font color=\"#ff0000\">failed</font></i></b><br>");
                    appendDocLinksList(builder, batch.unassembledSequences, true);
                    builder.append("<br>");
                }
            }
        }

        List<DocumentEntry> allUnassembled = new ArrayList<DocumentEntry>();
        for(AssemblyBatch batch : assemblyBatches) {
            allUnassembled.addAll(batch.unassembledSequences);
        }
        builder.append("<b>All Unassembled Fragments</b>");
        // "Select All" is offered only for two or more fragments, since a single fragment already
        // has its own link.
        if(allUnassembled.size() > 1) {
            builder.append(" - <a href=\"").append(getUrnString(allUnassembled)).append("\">Select All</a>");
        }
        builder.append("<br>");
        if(allUnassembled.isEmpty()) {
            builder.append("None<br>");
        } else {
            appendDocLinksList(builder, allUnassembled, false);
        }
        builder.append("</html>");
        return builder.toString();
    }

    private final String ASSEMBLIES_KEY = "assemblies";

    private static final String NAME_KEY = "name";
    private static final String DATE_KEY = "creationDate";

    /**
     * Stores the creation date as its millisecond count in decimal text; for example, getTime() of
     * 1000 is written as "1000" and read back by Long.parseLong in fromXML.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");

        root.addContent(new Element(NAME_KEY).setText(name));
        root.addContent(new Element(DATE_KEY).setText("" + creationDate.getTime()));

        Element assembliesElement = new Element(ASSEMBLIES_KEY);
        root.addContent(assembliesElement);
        for(AssemblyBatch assemblyBatch : assemblyBatches) {
            assembliesElement.addContent(assemblyBatch.toXML());
        }
        return root;
    }

    /**
     * Mirrors toXML. A missing or non-numeric date makes Long.parseLong throw
     * NumberFormatException, which is rethrown as XMLSerializationException. A missing assemblies
     * element throws NullPointerException from the getChildren call.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_KEY);
        try {
            creationDate = new Date(Long.parseLong(element.getChildText(DATE_KEY)));
        } catch(NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }
        assemblyBatches = new ArrayList<AssemblyBatch>();
        for(Element child : ((List<Element>)element.getChild(ASSEMBLIES_KEY).getChildren())) {
            assemblyBatches.add(new AssemblyBatch(child));
        }
    }

    /**
     * Counts all source entries across batches by their contig flag. For example, three fragments
     * and one contig give "Assembly of 3 fragments and 1 contigs". With no sources the text is
     * "Assembly of" followed directly by the link, which is added whatever the counts.
     */
    private void addCountLine(StringBuilder builder) {
        List<DocumentEntry> allSourceDocs = new ArrayList<DocumentEntry>();
        for(AssemblyBatch batch : assemblyBatches) {
            allSourceDocs.addAll(batch.sourceDocuments);
        }
        int numSourceFragments = 0, numSourceContigs = 0;
        for(DocumentEntry sourceDocument : allSourceDocs) {
            if(sourceDocument.isContig) {
                numSourceContigs++;
            } else {
                numSourceFragments++;
            }
        }
        builder.append("Assembly of ");
        if(numSourceFragments > 0){
            builder.append(numSourceFragments).append(" fragments");
        }
        if(numSourceFragments > 0 && numSourceContigs > 0) {
           builder.append(" and ");
        }
        if(numSourceContigs > 0) {
            builder.append(numSourceContigs).append(" contigs");
        }

        builder.append(" - <a href=\"").append(getUrnString(allSourceDocs)).append("\">Select All</a><br>");
    }

    /**
     * Joins the URNs with commas and no spaces: entries with URNs A and B give "A,B", and an empty
     * list gives an empty string.
     */
    private String getUrnString(List<DocumentEntry> entries) {
        StringBuilder urnStringBuilder = new StringBuilder();
        boolean first = true;
        for(DocumentEntry entry : entries) {
            if(!first) {
                urnStringBuilder.append(",");
            } else {
                first = false;
            }
            urnStringBuilder.append(entry.urn);
        }
        return urnStringBuilder.toString();
    }

    /**
     * When indenting, each link becomes a list item inside one unordered list; otherwise each link
     * is followed by a line break.
     */
    private void appendDocLinksList(StringBuilder builder, List<DocumentEntry> entries, boolean indent) {
        if(indent) {
            builder.append("<ul>");
        }
        for(DocumentEntry sourceDocument : entries) {
            if(indent) {
                appendDocLink(builder, sourceDocument, false, "li");
            } else {
                appendDocLink(builder, sourceDocument, true);
            }
        }
        if(indent) {
            builder.append("</ul>");
        }
    }

    /**
     * Opens the tags in the given order and closes them in reverse, so "i", "b" yields i then b
     * around the link, closed by b then i. Reversing the list view also reverses the varargs
     * array, which is created fresh for each call.
     */
    private void appendDocLink(StringBuilder builder, DocumentEntry documentEntry, boolean newLine, String... tags) {
        List<String> tagsList = Arrays.asList(tags);
        for(String tag : tagsList) {
            builder.append("<").append(tag).append(">");
        }
        builder.append("<a href=\"").append(documentEntry.urn).append("\">").append(documentEntry.name).append("</a>");
        Collections.reverse(tagsList);
        for(String tag : tagsList) {
            builder.append("</").append(tag).append(">");
        }
        if(newLine) {
            builder.append("<br>");
        }
    }
}
