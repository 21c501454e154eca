/*
 * Holds the result of an assembly run and renders it as an HTML report. The result covers the
 * assembly groups, the URNs of the input and reference documents, the assembler name, the options
 * as XML and the reference sequence count. State comes either from the building constructor or
 * from fromXML, which reads back the same child elements that toXML writes. buildHtmlReport first
 * calls appendAssemblySummary, then lists the unassembled reads and the contigs. Every link it
 * emits carries an href made of comma-joined URNs, produced by readUrnsString and joinUrns.
 * referencedUrns decides whether appendReadItem prints a read's name as plain text or as a link.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.HyperlinkCallbacks;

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

/**
 * Assembly report document
 */
public class AssemblyReportDocument implements PluginDocument, PluginDocument.ReferencedDocumentsNotLoaded {

    String name;
    /**
     * Raw HTML appended after the summary by appendAssemblySummary, but only when it is non-null
     * and non-empty.
     */
    String header;

    /**
     * URNs of the documents the assembly report references.
     */
    private List<URN> referencedUrns;

    /** Date the assembly report was created. */
    Date creationDate;

    /**
     * List of assemblies.
     */
    List<AssemblyGroup> assemblies;

    /**
     * URNs of the input documents.
     */
    private Element inputDocumentUrns;

    /**
     * List of any input documents used as a reference sequence during assembly.
     */
    private Element inputReferenceSequencesElement;

    /**
     * List of any input documents that ONLY contained reference sequences
     */
    private Element onlyReferenceSequencesUrns;

    /**
     * toXML writes the serialized groups under this child name and fromXML reads them back from
     * it, so both must use the same value.
     */
    private final String assembliesElementName = "assemblies";
    /**
     * appendReadList collapses any list longer than this into one summary link. buildHtmlReport
     * also skips a group's unassembled read list when that group's read count exceeds it.
     */
    private final int readListLimit = 100;
    /** Assembly options used. */
    Element assemblyOptionsElement;
    /**
     * Written as "assemblerUsed" and shown in the "Assembled ... using" line; that line is omitted
     * when this is null.
     */
    private String assemblerName;

    /**
     * -1 means the count is unknown; fromXML also sets -1 when the element is missing. Any
     * positive value forces the "assembled to" clause into the summary sentence.
     */
    private int referenceSequenceCount = -1;

    /**
     * Empty constructor used for xml deserializations.
     */
    public AssemblyReportDocument() {
    }

    /**
     * Creates a new Assembly Report document from the results of an assembly.
     *
     * @param assemblies       Assemblies, keyed by name.
     * @param name             Name of the report.
     * @param header           Header.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          failed to build report.
     */
    AssemblyReportDocument(
            List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> inputReferenceSequences, List<AnnotatedPluginDocument> onlyReferenceSequences, int referenceSequenceCount, AssemblyOptions options,
            String name, String header, Map<String, AssemblyGroup> assemblies) throws DocumentOperationException {
        // Each URN list becomes its own XML element here, so later rendering and toXML depend only
        // on these elements and not on the documents themselves.
        this.referenceSequenceCount = referenceSequenceCount;
        this.assemblerName = options.getAssembler().getName();
        this.assemblyOptionsElement = options.valuesToXML("assemblyOptions");
        this.inputDocumentUrns = createUrnElement("inputDocumentUrns", inputDocuments);
        this.inputReferenceSequencesElement = createUrnElement("inputDocumentsContainingReferenceSequences", inputReferenceSequences);
        this.onlyReferenceSequencesUrns = createUrnElement("inputDocumentsContainingOnlyReferenceSequencesUrns", onlyReferenceSequences);
        this.name = name;
        this.header = header;
        // Filled from every group's output documents. With linkReferences set, appendReadItem
        // prints a read whose URN is in this list as a plain name instead of a link.
        referencedUrns = new ArrayList<URN>();
        for (AssemblyGroup assemblyGroup : assemblies.values()) {
            for (AnnotatedPluginDocument doc : assemblyGroup.outputDocuments) {
                referencedUrns.add(doc.getURN());
            }
        }
        // The map values are iterated twice, once above and once here, so the report's group order
        // follows the map's iteration order.
        this.creationDate = new Date();
        this.assemblies = new ArrayList<AssemblyGroup>();
        this.assemblies.addAll(assemblies.values());
    }

    /**
     * Adds one "urn" child per document, in list order, and parseUrns reads them back. An empty
     * list yields an element with no children, which later joins to an empty string and so to no
     * link.
     */
    private static Element createUrnElement(String elementName, List<AnnotatedPluginDocument> documents) {
        Element element = new Element(elementName);
        for (AnnotatedPluginDocument doc : documents) {
            element.addContent(doc.getURN().toXML("urn"));
        }
        return element;
    }

    /**
     * Checks only each group's unassembledReads list. With no groups at all, the method returns
     * true.
     */
    public boolean isFullyAssembled() {
        for (AssemblyGroup assemblyGroup : assemblies) {
            if (!assemblyGroup.unassembledReads.isEmpty()) {             // Check if there are any un-assembled reads.
                return false;
            }
        }
        return true;
    }


    //------------------------------------------------------------------------------------------------

    // Documented elsewhere
    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    // Documented elsewhere
    public Object getFieldValue(String name) {
        return null;
    }

    // Documented elsewhere
    public String getName() {
        return name;
    }

    // Documented elsewhere
    public URN getURN() {
        return null;
    }

    // Documented elsewhere
    public Date getCreationDate() {
        return creationDate;
    }

    // Documented elsewhere
    public String getDescription() {
        return null;
    }

    // Documented elsewhere
    public String toHTML() {
        return null;
    }


    /**
     * The output runs in this order: a title, the summary, a "Not Assembled" section (only when
     * some group lists unassembled reads), then the "Assembled" section. The callbacks object
     * receives the Show Options handler that the summary registers.
     */
    public String buildHtmlReport(HyperlinkCallbacks callbacks) {
        StringBuilder wholeDocument = new StringBuilder();
        wholeDocument.append("<html>").append(GuiUtilities.getHtmlHead());
        wholeDocument.append("<h1>").append(getName()).append("</h1>");

        appendAssemblySummary(wholeDocument, callbacks);


        //Add unassembled reads to document
        List<Read> notAssembled = new ArrayList<Read>();
        for (AssemblyGroup assemblyGroup : assemblies) {
            notAssembled.addAll(assemblyGroup.unassembledReads);
        }
        if(!notAssembled.isEmpty()) {
            wholeDocument.append("<h2>").append(iconImageTag("x16.png")).append("&nbsp;Not Assembled</h2>");
            // With several groups, each group gets a bold name plus a count link. With one group,
            // the pooled reads are listed flat, each followed by a line break, without a ul.
            if(assemblies.size() > 1) {
                for (AssemblyGroup assemblyGroup : assemblies) {
                    int totalNumReadsForGroup;
                    // A Read can stand for several reads, so the count sums getReadCount. When the
                    // list is empty, unassembledReadCount is used instead. For example, two
                    // entries with counts 3 and 1 give "4 Reads".
                    if(!assemblyGroup.unassembledReads.isEmpty()) {
                        totalNumReadsForGroup = 0;
                        for (Read read : assemblyGroup.unassembledReads) {
                            totalNumReadsForGroup += read.getReadCount();
                        }
                    }
                    else {
                        totalNumReadsForGroup = assemblyGroup.unassembledReadCount;
                    }
                    if(totalNumReadsForGroup > 0) {
                        wholeDocument.append("<b>").append(assemblyGroup.name).append("</b>");
                        String readLinkText = StringUtilities.commaFormat(totalNumReadsForGroup) + " Read" + (totalNumReadsForGroup > 1 ? "s" : "");
                        wholeDocument.append(" - <a href=\"").append(readUrnsString(new ArrayList<Read>(assemblyGroup.unassembledReads))).append("\">").append(readLinkText).append("</a><br>");
                        // For example, a group totalling 150 reads shows only the count link and
                        // no individual entries.
                        if(totalNumReadsForGroup <= readListLimit) {
                            appendReadList(wholeDocument, assemblyGroup.unassembledReads, true, true);
                        }
                        wholeDocument.append("<br>");
                    }
                }
            }
            else {
                appendReadList(wholeDocument, notAssembled, false, true);
            }
            wholeDocument.append("<br><br>");
        }

        //Add Contigs to document
        wholeDocument.append("<h2>").append(iconImageTag("tick16.png")).append("&nbsp;Assembled</h2>");
        // Decided once for the whole report, so either every contig gets a read sub-list or none
        // does.
        boolean addSubList = shouldListContigReads();
        for (AssemblyGroup assemblyGroup : assemblies) {
            // When a group has no Contig objects but reports a positive contigCount and has a
            // contigsDocument, that document is listed as one bold linked item in their place.
            if(assemblyGroup.contigs.isEmpty() && assemblyGroup.contigCount > 0 && assemblyGroup.contigsDocument != null) {
                appendReadItem(wholeDocument, assemblyGroup.contigsDocument, false, false, "b");
            }

            for (Contig contig : assemblyGroup.contigs) {
                appendReadItem(wholeDocument, contig, false, false, "b");
                ArrayList<Read> readUrns = new ArrayList<Read>(contig.getReads());

                // The read count becomes a link only if at least one read's URN differs from the
                // contig's own URN. If every read shares the contig URN, the link would just point
                // back at the contig, so the count is shown as plain text.
                boolean link = false;
                for (Read read : contig.getReads()) {
                    if(!contig.getUrn().equals(read.getUrn())) {
                        link = true;
                        break;
                    }
                }

                // A count of 1 gives "1 Read", and any larger count gives the plural.
                String readLinkText = StringUtilities.commaFormat(contig.getReadCount()) + " Read" + (contig.getReadCount() > 1 ? "s" : "");
                if(link) {
                    wholeDocument.append(" - <a href=\"").append(readUrnsString(readUrns)).append("\">").append(readLinkText).append("</a>");
                }
                else {
                    wholeDocument.append(" - ").append(readLinkText);
                }

                // The suffix appears only when this group has a non-empty reference list;
                // appendAssembledTo decides between naming a single reference and giving a count.
                if(assemblyGroup.referenceSequences != null && !assemblyGroup.referenceSequences.isEmpty()) {
                    wholeDocument.append(" assembled to ");
                    appendAssembledTo(assemblyGroup.referenceSequences, wholeDocument);
                }
                wholeDocument.append("<br>");

                if(addSubList) {
                    appendReadList(wholeDocument, contig.getReads(), true, true);
                }
                wholeDocument.append("<br>");
            }
        }

        wholeDocument.append("</html>");
        return wholeDocument.toString();
    }


    /**
     * Whether reads in contigs should be listed individually.
     *
     * If too many read documents will be in the report, we won't list the child reads in contigs
     *
     * @return true if read lists should be listed for each contig, false if not
     */
    private boolean shouldListContigReads() {
        // Returns false as soon as any contig has 100 or more reads; otherwise returns true only
        // when there are fewer than 100 contigs across all groups. For example, 99 contigs of 10
        // reads each give true, while 100 contigs give false.
        int count = 0;
        for (AssemblyGroup assemblyGroup : assemblies) {
            for (Contig contig : assemblyGroup.contigs) {
                count++;
                if(contig.getReadCount() >= 100) {
                    return false;
                }
            }
        }
        return count < 100;
    }

    String iconImageTag(String iconName) {
        return "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons(iconName).getIcon16()) + "\"></img>";
    }

    // Documented elsewhere
    public Element toXML() {
        // Writes the same element names that fromXML reads: name, header, creationDate,
        // assemblies, the URN and options elements when present, assemblerUsed and
        // numberOfReferenceSequences.
        Element rootElement = new Element("XMLSerialisableRootElement");

        rootElement.addContent(new Element("name").setText(name));
        rootElement.addContent(new Element("header").setText(header));
        // Stored as milliseconds since the epoch, as decimal text, and parsed back with
        // Long.parseLong.
        rootElement.addContent(new Element("creationDate").setText("" + creationDate.getTime()));

        Element assembliesElement = new Element(assembliesElementName);
        rootElement.addContent(assembliesElement);
        for (AssemblyGroup assemblyGroup : assemblies) {
            assembliesElement.addContent(assemblyGroup.toXML());
        }

        if (inputDocumentUrns != null) {
            // The stored elements are cloned because JDOM refuses to add content that already has
            // a parent. Cloning also lets toXML be called more than once.
            rootElement.addContent((Element) inputDocumentUrns.clone());
        }

        if (inputReferenceSequencesElement != null) {
            rootElement.addContent((Element) inputReferenceSequencesElement.clone());
        }

        if (onlyReferenceSequencesUrns != null) {
            rootElement.addContent((Element) onlyReferenceSequencesUrns.clone());
        }

        if (assemblyOptionsElement != null) {
            rootElement.addContent((Element) assemblyOptionsElement.clone());
        }

        rootElement.addContent(new Element("assemblerUsed").setText(assemblerName));
        // Written even when the count is -1, so a report that round-trips keeps the value -1.
        rootElement.addContent(new Element("numberOfReferenceSequences").setText("" + referenceSequenceCount));

        return rootElement;
    }

    // Documented elsewhere
    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        header = element.getChildText("header");
        try {
            // A missing creationDate element makes getChildText return null, and
            // Long.parseLong(null) throws NumberFormatException, which is rethrown as
            // XMLSerializationException.
            creationDate = new Date(Long.parseLong(element.getChildText("creationDate")));
        } catch (NumberFormatException ex) {
            throw new XMLSerializationException(ex.getMessage());
        }

        List<Element> assembliesList = element.getChild(assembliesElementName).getChildren();
        assemblies = new ArrayList<AssemblyGroup>();
        for (Element assembliesElement : assembliesList) {
            assemblies.add(new AssemblyGroup(assembliesElement));
        }

        // Here the list is rebuilt from the URNs of the deserialized contigs, not from output
        // documents.
        referencedUrns = new ArrayList<URN>();
        for (AssemblyGroup assemblyGroup : assemblies) {
            for (Contig contig : assemblyGroup.contigs) {
                referencedUrns.add(contig.getUrn());
            }
        }

        // Any of these elements that is absent leaves its field null. toXML then skips that field,
        // and the summary's "Assembled ... using" line needs the options, the input URNs and
        // assemblerName all to be non-null.
        assemblyOptionsElement = element.getChild("assemblyOptions");
        inputDocumentUrns = element.getChild("inputDocumentUrns");
        inputReferenceSequencesElement = element.getChild("inputDocumentsContainingReferenceSequences");
        onlyReferenceSequencesUrns = element.getChild("inputDocumentsContainingOnlyReferenceSequencesUrns");
        assemblerName = element.getChildText("assemblerUsed");

        // Reports without this element fall back to -1, the unknown count.
        String numberOfReferenceSequences = element.getChildText("numberOfReferenceSequences");
        if(numberOfReferenceSequences != null) {
            referenceSequenceCount = Integer.parseInt(numberOfReferenceSequences);
        }
        else {
            referenceSequenceCount = -1;
        }
    }

    /**
     * Writes up to four parts: an assembled line, a not-assembled line, an "Assembled N documents
     * using X" line with a Show Options link, and the header.
     */
    private void appendAssemblySummary(StringBuilder wholeDocument, HyperlinkCallbacks callbacks) {
        // The end result is true whenever referenceSequenceCount is positive. Otherwise it depends
        // on whether the first group with a non-null reference list has a non-empty one. For
        // example, a count of -1 with a first list of two references gives true.
        boolean showAssembledToSummaryInSentence = referenceSequenceCount > 0;
        List<Read> assembledToGroupReads = null;
        // Use the reference sequences of the first assembly that has them.
        Set<Read> allReads = new LinkedHashSet<Read>();
        for (AssemblyGroup assemblyGroup : assemblies) {
            if (assembledToGroupReads == null && assemblyGroup.referenceSequences != null) {
                assembledToGroupReads = assemblyGroup.referenceSequences;
                showAssembledToSummaryInSentence = !assembledToGroupReads.isEmpty();
            }
            allReads.addAll(assemblyGroup.allReads);
        }
        if (referenceSequenceCount > 0) {  // Only use this variable for new reports.
            showAssembledToSummaryInSentence = true;
        }

        int totalReads = 0;
        for (Read read : allReads) {
            totalReads += read.getReadCount();
        }

        // Uses the same rule as buildHtmlReport: sum the listed reads' counts, or fall back to
        // unassembledReadCount when a group lists none.
        int unassembledReads = 0;
        Set<Read> unassembledSet = new LinkedHashSet<Read>();
        for (AssemblyGroup assemblyGroup : assemblies) {
            if (!assemblyGroup.unassembledReads.isEmpty()) {
                unassembledSet.addAll(assemblyGroup.unassembledReads);
                for (Read read : assemblyGroup.unassembledReads) {
                    unassembledReads += read.getReadCount();
                }
            }
            else {
                unassembledReads += assemblyGroup.unassembledReadCount;
            }
        }

        // Calculate unique contigs.
        boolean hasContigs = false;
        // Contigs are Reads, so one set holds both the distinct contigs and the contigsDocument
        // fallbacks used for the link. totalContigs is summed only from the contigCount fields.
        Set<Read> contigSet = new LinkedHashSet<Read>();
        int totalContigs = 0;
        for (AssemblyGroup assemblyGroup : assemblies) {
            for (Contig contig : assemblyGroup.contigs) {
                contigSet.add(contig);
                hasContigs = true;
            }
            if(assemblyGroup.contigCount > 0) {
                hasContigs = true;
                totalContigs += assemblyGroup.contigCount;
            }
            if(assemblyGroup.contigs.isEmpty() && assemblyGroup.contigsDocument != null) {
                contigSet.add(assemblyGroup.contigsDocument);
                hasContigs = true;
            }
        }

        if (hasContigs) {
            wholeDocument.append(iconImageTag("tick16.png"));
            // The reads link targets every input document except those that held only reference
            // sequences.
            List<URN> allInputs = parseUrns(inputDocumentUrns);
            allInputs.removeAll(parseUrns(onlyReferenceSequencesUrns));
            String readsUrns = joinUrns(allInputs);
            String contigUrns = readUrnsString(contigSet);
            wholeDocument.append("&nbsp;");
            // For example, 1,000 reads with 50 unassembled give "950 of 1,000 reads were
            // assembled".
            if(unassembledReads > 0) {
                wholeDocument.append(StringUtilities.commaFormat(totalReads - unassembledReads)).append(" of ");
            }

            if (readsUrns.length() > 0) {
                wholeDocument.append("<a href=\"").append(readsUrns).append("\">");
            }
            if(unassembledReads < 0) {
                wholeDocument.append(StringUtilities.commaFormat(totalReads)).append(" reads");
            }
            else {
                // "All" is prefixed only when nothing at all went unassembled.
                if(unassembledReads == 0) {
                    wholeDocument.append("All ");
                }
                wholeDocument.append(StringUtilities.commaFormat(totalReads)).append(" reads");
            }
            if (readsUrns.length() > 0) {
                wholeDocument.append("</a>");
            }
            wholeDocument.append(" were assembled");
            if (showAssembledToSummaryInSentence) {
                wholeDocument.append(" to ");
                appendAssembledTo(assembledToGroupReads, wholeDocument);
            }

            // The "to produce" clause needs a positive contigCount total. A single contig is named
            // directly only when the "assembled to" clause is shown and a contig is available to
            // name.
            if(totalContigs > 0) {
                wholeDocument.append(" to produce ");
                if (contigUrns.length() > 0) {
                    wholeDocument.append("<a href=\"").append(contigUrns).append("\">");
                }
                if (totalContigs == 1 && showAssembledToSummaryInSentence && !contigSet.isEmpty()) {
                    wholeDocument.append(contigSet.iterator().next().getName());
                } else {
                    wholeDocument.append(StringUtilities.commaFormat(totalContigs)).append(" contig");
                    if (totalContigs > 1) {
                        wholeDocument.append("s");
                    }
                }
                if (contigUrns.length() > 0) {
                    wholeDocument.append("</a>");
                }
            }

            wholeDocument.append("<br>");
        }

        if (unassembledReads > 0) {
            wholeDocument.append(iconImageTag("x16.png"));
            wholeDocument.append("&nbsp;");
            if(!unassembledSet.isEmpty()) {
                wholeDocument.append("<a href=\"").append(readUrnsString(unassembledSet)).append("\">");
            }
            // "All" replaces the number when every counted read went unassembled. Exactly one read
            // gets the singular wording.
            String readText = unassembledReads > 1 ? " reads</a> were not assembled<br>" : " read</a> was not assembled<br>";

            wholeDocument.append(unassembledReads == totalReads ? "All" : StringUtilities.commaFormat(unassembledReads))
                    .append(readText);
        }

        wholeDocument.append("");


        if(assemblyOptionsElement != null && inputDocumentUrns != null && assemblerName != null) {
            List<URN> allInputs = parseUrns(inputDocumentUrns);
            // The documents link appears only when the "assembled to" clause is shown. It reads
            // "document" for one input and a comma-formatted count otherwise.
            wholeDocument.append("<br>").append("Assembled ")
                    .append(showAssembledToSummaryInSentence ?  "<a href=\"" + joinUrns(allInputs) + "\">" + (allInputs.size() == 1 ? "document" : String.format("%,d documents", allInputs.size())) + "</a>" : "");
            wholeDocument.append(" using ").append(assemblerName);
            // The word " assembler" is added when the assembler name contains the tested string,
            // compared case-insensitively.
            if (assemblerName.toLowerCase().contains("geneious")) {
                wholeDocument.append(" assembler");
            }

            wholeDocument.append(". ");
            final String viewOptionsProtocol = "showOptions";
            // The handler is registered under the "showOptions" protocol, and the link's href
            // "showOptions:" triggers it through callbacks. It opens this same document in a
            // window titled "Assembly options used".
            callbacks.addCallback(viewOptionsProtocol, new Callback() {
                public void run(Object callbackResults) {
                    com.nordedex.plugins.alignment.MessageUtilities.showDocument(null, "Assembly options used", AssemblyReportDocument.this, true, null);
                }
            });
            wholeDocument.append("&nbsp;<a href=\"").append(viewOptionsProtocol).append(":").append("\">").append("Show Options").append("</a>");
        }

        if(header != null && header.length() > 0) {
            wholeDocument.append("<br>").append(header);
        }
    }

    /**
     * A single reference is rendered by appendReadItem with linkReferences set, so it shows as a
     * plain name if its URN is in referencedUrns. Otherwise the text shows referenceSequenceCount,
     * linked to the stored reference-input URNs when there are any.
     */
    private void appendAssembledTo(List<Read> assembledToGroupReads, StringBuilder wholeDocument) {
        if (assembledToGroupReads != null && assembledToGroupReads.size() == 1) {
            appendReadItem(wholeDocument, assembledToGroupReads.get(0), false, true);
        }
        else {
            String reference = joinUrns(parseUrns(inputReferenceSequencesElement));
            if(reference.length() > 0) {
                wholeDocument.append("<a href=\"").append(reference).append("\">");
            }
            wholeDocument.append(StringUtilities.commaFormat(referenceSequenceCount)).append(" reference sequences");
            if(reference.length() > 0) {
                wholeDocument.append("</a>");
            }
        }
    }

    /**
     * A null element gives an immutable empty list. Any malformed URN aborts the whole parse with
     * a RuntimeException that wraps the MalformedURNException.
     */
    private static List<URN> parseUrns(Element element) {
        if(element == null) {
            return Collections.emptyList();
        }
        List<URN> urns = new ArrayList<URN>();
        for (Element urnElement : (List<Element>)element.getChildren()) {
            try {
                urns.add(URN.fromXML(urnElement));
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
        }
        return urns;
    }

    /**
     * Contigs are counted once per distinct URN, and getReadCount is summed for entries that are
     * neither contigs nor references. References add to neither count, but their URNs still go
     * into the href. For example, reads counting 5 and 1 plus one contig listed twice give "6
     * reads and 1 contig".
     */
    private void appendReadsLink(final StringBuilder desc, final Collection<? extends Read> reads, String textPrefix, String... htmlTags) {
        int readCount = 0;
        int contigCount = 0;
        Set<URN> added = new HashSet<URN>();
        for(Read r : reads) {
            if(r.isContig()) {
                if(!added.contains(r.getUrn())) {
                    contigCount++;
                    added.add(r.getUrn());
                }
            }
            else if(!r.isReference()) {
                readCount += r.getReadCount();
            }
        }

        // Add starting HTML tags
        for(String tag : htmlTags) {
            desc.append("<").append(tag).append(">");
        }

        if(textPrefix != null) {
            desc.append(textPrefix);
        }

        desc.append("<a href=\"")
            .append(readUrnsString(reads))
            .append("\">");

        if(readCount > 0) {
            desc.append(StringUtilities.commaFormat(readCount)).append(" read").append(readCount > 1 ? "s" : "");
        }

        if(readCount > 0 && contigCount > 0) {
            desc.append(" and ");
        }

        if(contigCount > 0) {
            desc.append(StringUtilities.commaFormat(contigCount)).append(" contig").append(contigCount > 1 ? "s" : "");
        }

        desc.append("</a>");

        // Add end HTML tags
        for(String tag : htmlTags) {
            desc.append("</").append(tag).append(">");
        }
        desc.append("<br>");
    }

    /**
     * Collects the URNs in iteration order; joinUrns then removes duplicates.
     */
    private static String readUrnsString(Collection<? extends Read> reads) {
        List<URN> readUrns = new ArrayList<URN>();
        for(Read r : reads) {
            readUrns.add(r.getUrn());
        }
        return joinUrns(readUrns);
    }

    /**
     * Produces comma-separated URNs with duplicates dropped, in first-seen order; for example, [a,
     * b, a] gives "a,b". Empty input gives "", which callers check with length() before opening an
     * anchor.
     */
    private static String joinUrns(Collection<URN> reads) {
        StringBuilder desc = new StringBuilder();
        boolean first = true;
        Set<URN> added = new HashSet<URN>();
        for(URN r : reads) {
            if(added.contains(r)) {
                continue;
            }
            if(!first) {
                desc.append(",");
            }
            else {
                first = false;
            }
            desc.append(r.toString());
            added.add(r);
        }

        return desc.toString();
    }

    /**
     * More than readListLimit entries collapse into one appendReadsLink summary. Otherwise each
     * entry gets its own item, wrapped in li when useList is set, or followed by a line break when
     * it is not.
     */
    private void appendReadList(final StringBuilder desc, final List<? extends Read> contents, boolean useList, boolean linkReferences) {
        if(useList) {
            desc.append("<ul>");
        }

        if (contents.size() > readListLimit) {
            if(useList) {
                appendReadsLink(desc, contents, null, "li");
            }
            else {
                appendReadsLink(desc, contents, null);
            }
        }
        else {
            for(Read read : contents) {
                if(useList) {
                    appendReadItem(desc, read, false, linkReferences, "li");
                }
                else {
                    appendReadItem(desc, read, true, linkReferences);
                }
            }
        }

        if(useList) {
            desc.append("</ul>");
        }
    }

    /**
     * Opening tags are written in the given order and closing tags in reverse, so nested tags such
     * as "li" and "b" stay well formed.
     */
    private void appendReadItem(final StringBuilder desc, final Read read, boolean newLine, boolean linkReferences, String... htmlTags) {
        // Append HTML opening tags
        List<String> tags = Arrays.asList(htmlTags);
        for(String tag : tags) {
            desc.append("<").append(tag).append(">");
        }

        URN referenceUrn = read.getUrn();
        // With linkReferences set, a read already among referencedUrns is printed as plain text;
        // every other read links to its own URN.
        if(linkReferences && referencedUrns.contains(referenceUrn)) {
            desc.append(read.getName());
        }
        else {
            desc.append("<a href=\"")
                .append(referenceUrn.toString())
                .append("\">")
                .append(read.getName())
                .append("</a>");
        }

        // Add end HTML tags in reverse order
        Collections.reverse(tags);
        for(String tag : tags) {
            desc.append("</").append(tag).append(">");
        }


        if(newLine) {
            desc.append("<br>");
        }
    }
}
