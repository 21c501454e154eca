/*
 * Builds and persists a report on an assembly run, made of per-identifier batches that each hold
 * source documents, result contigs and unassembled sequences, plus the URNs of every result
 * contig. The package-private constructor derives that state from three maps sharing the same
 * identifiers, and fromXML rebuilds it from the element produced by toXML. generateHtmlReport then
 * renders the batches as HTML, linking each document by its URN and offering comma-joined "Select
 * All" links. resultContigs must be filled by one of those two paths before rendering, because
 * appendDocLink reads it.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class AssemblyReportDocument implements PluginDocument {

    String name;
    /**
     * URNs of all result contigs, used only to decide whether a source entry is shown as plain
     * text instead of a link.
     */
    private List<URN> resultContigs;
    Date creationDate;
    List<AssemblyBatch> assemblyBatches;

    public AssemblyReportDocument() {
    }

    /**
     * Batches follow the key set of documents; contigs and unassembledSequences are looked up by
     * the same identifier, so a key missing from either map hands null to AssemblyBatch.
     * resultContigs, by contrast, gathers contigs under every key of contigs, even keys absent
     * from documents.
     */
    AssemblyReportDocument(String name, Map<String, List<DocumentBackedDocumentEntry>> documents, Map<String, List<AnnotatedPluginDocument>> contigs, Map<String, List<DocumentBackedDocumentEntry>> unassembledSequences) throws DocumentOperationException {
        this.name = name;
        resultContigs = new ArrayList<URN>();
        for(List<AnnotatedPluginDocument> resultContig : contigs.values()) {
            for(AnnotatedPluginDocument contig : resultContig) {
                resultContigs.add(contig.getURN());
            }
        }
        creationDate = new Date();
        assemblyBatches = new ArrayList<AssemblyBatch>();
        for(String identifier : documents.keySet()) {
            assemblyBatches.add(new AssemblyBatch(identifier, documents.get(identifier), contigs.get(identifier), unassembledSequences.get(identifier)));
        }
    }

    /**
     * Returns false as soon as one batch still has unassembled sequences, and true when there are
     * no batches at all.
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
     * Sections come in a fixed order: title, source count line, each result contig with an
     * indented list of its referenced documents, per-batch failures, then the combined list of
     * unassembled fragments.
     */
    public String generateHtmlReport() {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>").append(GuiUtilities.getHtmlHead());
        builder.append("<h1>").append(getName()).append("</h1>");
        addCountLine(builder);

        builder.append("<h2>Results</h2>");
        for(AssemblyBatch batch : assemblyBatches) {
            for(ContigDocumentEntry contigEntry : batch.resultContigs) {
                appendDocLink(builder, contigEntry, false, false, "i", "b");
                appendDocLinksList(builder, contigEntry.getReferencedDocuments(), true, true);

                builder.append("<br");
            }
        }

        // Per-batch failure sections only appear with two or more batches; with a single batch the
        // combined list below already shows the same entries.
        if(assemblyBatches.size() > 1) {
            for(AssemblyBatch batch : assemblyBatches) {
                if(!batch.unassembledSequences.isEmpty()) {
                    builder.append("<b><i>").append(batch.identifier).append(" <font color=\"#ff0000\">failed</font></i></b><br>");
                    appendDocLinksList(builder, batch.unassembledSequences, true, true);
                    builder.append("<br>");
                }
            }
        }

        List<DocumentEntry> allUnassembled = new ArrayList<DocumentEntry>();
        for(AssemblyBatch batch : assemblyBatches) {
            allUnassembled.addAll(batch.unassembledSequences);
        }
        builder.append("<b>All Unassembled Fragments</b>");
        // A "Select All" link is added only for two or more entries, since a single entry already
        // has its own link.
        if(allUnassembled.size() > 1) {
            builder.append(" - <a href=\"").append(getUrnString(allUnassembled)).append("\">Select All</a>");
        }
        builder.append("<br>");
        if(allUnassembled.isEmpty()) {
            builder.append("None<br>");
        } else {
            // Passing false for indent puts each fragment on its own line with a trailing br
            // instead of inside a ul.
            appendDocLinksList(builder, allUnassembled, false, true);
        }

        builder.append("</html>");

        return builder.toString();
    }

    /**
     * Stores the creation time as a millisecond string and one child per batch in list order.
     * resultContigs is not written, because fromXML recomputes it from the batches.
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

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_KEY);
        try {
            // Long.parseLong throws NumberFormatException for a missing date child (null text) as
            // well as for bad digits, so both cases surface as XMLSerializationException.
            creationDate = new Date(Long.parseLong(element.getChildText(DATE_KEY)));
        } catch(NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }
        assemblyBatches = new ArrayList<AssemblyBatch>();
        for(Element child : element.getChild(ASSEMBLIES_KEY).getChildren()) {
            assemblyBatches.add(new AssemblyBatch(child));
        }
        // Rebuilt from the deserialized batches so that appendDocLink's plain-text rule still
        // works after a reload.
        resultContigs = new ArrayList<URN>();
        for(AssemblyBatch batch : assemblyBatches) {
            for(ContigDocumentEntry entry : batch.resultContigs) {
                resultContigs.add(entry.getUrn());
            }
        }
    }

    /**
     * The LinkedHashSet merges source documents that are equal across batches while keeping
     * first-seen order, so shared inputs are counted once. For example, 2 fragments and 1 contig
     * give "Assembly of 2 fragments and 1 contigs"; with both counts zero only "Assembly of "
     * precedes the link.
     */
    private void addCountLine(StringBuilder builder) {
        Set<DocumentEntry> allSourceDocs = new LinkedHashSet<DocumentEntry>();
        for(AssemblyBatch batch : assemblyBatches) {
            allSourceDocs.addAll(batch.sourceDocuments);
        }

        int numSourceFragments = 0;
        int numSourceContigs = 0;
        for(DocumentEntry sourceDocument : allSourceDocs) {
            if(sourceDocument.isContig()) {
                numSourceContigs++; 
            } else {
                numSourceFragments++;
            }
        }

        builder.append("Assembly of ");
        if(numSourceFragments > 0) {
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
     * Joins URN strings with commas, skipping URNs already emitted and keeping first appearance
     * order: entries with URNs A, B, A give "A,B". An empty collection yields an empty string.
     */
    private static String getUrnString(Collection<DocumentEntry> entries) {
        StringBuilder urnStringBuilder = new StringBuilder();
        boolean first = true;
        Set<URN> urns = new HashSet<URN>();
        for(DocumentEntry entry : entries) {
            URN urn = entry.getUrn();
            if(urns.contains(urn)) {
                continue;
            }
            if(!first) {
                urnStringBuilder.append(",");
            } else {
                first = false;
            }
            urnStringBuilder.append(urn.toString());
            urns.add(urn);
        }

        return urnStringBuilder.toString();
    }

    /**
     * In indented mode the list is wrapped in ul and each entry becomes an li with no br.
     * Otherwise each link is followed by br.
     */
    private void appendDocLinksList(StringBuilder builder, List<? extends DocumentEntry> entries, boolean indent, boolean isSourceDocument) {
        if(indent) {
            builder.append("<ul>");
        }
        for(DocumentEntry sourceDocument : entries) {
            if(indent) {
                appendDocLink(builder, sourceDocument, false, isSourceDocument, "li");
            } else {
                appendDocLink(builder, sourceDocument, true, isSourceDocument);
            }
        }

        if(indent) {
            builder.append("</ul>");
        }
    }

    /**
     * @param tags A list of tags to wrap around the link. e.g.: <code>"b", "i"</code>
     */
    private void appendDocLink(StringBuilder builder, DocumentEntry documentEntry, boolean newLine, boolean isSourceDocument, String... tags) {
        // Arrays.asList is backed by the varargs array, so the reverse below flips that array in
        // place. The closing tags then come out in the opposite order to the opening ones, e.g.
        // "i","b" gives <i><b>link</b></i>.
        List<String> tagsList = Arrays.asList(tags);
        for (String tag : tagsList) {
            builder.append("<").append(tag).append(">");
        }
        URN urn = documentEntry.getUrn();
        // A source entry that is itself one of the result contigs gets its name without a link.
        // The contains check scans the whole list.
        if(isSourceDocument && resultContigs.contains(urn)) {
            builder.append(documentEntry.getName()); 
        } else {
            builder.append("<a href=\"").append(urn.toString()).append("\">").append(documentEntry.getName()).append("</a>");
        }
        Collections.reverse(tagsList);
        for (String tag : tagsList) {
            builder.append("</").append(tag).append(">");
        }
        if(newLine) {
            builder.append("<br>");           
        }
    }

    private static final String NAME_KEY = "name";
    private static final String DATE_KEY = "creationDate";
    private final String ASSEMBLIES_KEY = "assemblies";
}
