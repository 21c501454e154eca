/*
 * Holds the outcome of one sequence assembly run and renders it as an HTML report whose links
 * carry comma-joined document URN strings. State comes either from the full constructor, which
 * reads the assembly options and the batch map, or from fromXML after the no-argument constructor;
 * toXML writes the same fields back. buildHtml writes the page in a fixed order: heading, the
 * summary from appendSummary, a Not Assembled section, then an Assembled section listing each
 * batch's contigs. The summary also registers a "showOptions" link listener on the supplied
 * LinkHandler that rebuilds the saved options from the input documents when clicked.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.LinkHandler;
import com.nordedex.utilities.OptionsViewer;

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

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Most PluginDocument getters here return null or nothing useful; the report's visible content
 * comes only from buildHtml, which needs a LinkHandler for the options link.
 */
public class AssemblyReportDocument implements PluginDocument, PluginDocument.ReferencedDocumentsNotLoaded, XMLSerializable.OldVersionCompatible {

    /**
     * One entry per assembly batch; the constructor takes the map's values in the map's iteration
     * order, and every section of buildHtml follows this order.
     */
    List<AssemblyBatch> batches;

    /**
     * Read by appendReadEntry: when unAssembledPlain is set, an entry whose URN is in this set is
     * written as plain text instead of a link. The constructor fills it from each batch's
     * documents, while fromXML fills it from each contig's URN, so its contents depend on how the
     * object was created.
     */
    private Set<URN> assembledUrns;

    /**
     * Each element holds weak-reference URN children parsed by getUrnsFromElement; after fromXML
     * any of them is null when its element is absent, which getUrnsFromElement treats as an empty
     * list.
     */
    private Element inputDocumentUrnsXml;
    private Element referenceDocumentUrnsXml;
    private Element onlyReferenceDocumentUrnsXml;

    /**
     * Saved option values under the element name "assemblyOptions"; getAssemblyType inspects it
     * and getAssemblyOptions loads it into freshly built Options.
     */
    Element assemblyOptionsXml;

    /**
     * Short name of the selected assembler, shown after "using" in the summary.
     */
    private String assemblerUsed;
    private static final String assemblerUsedKey = "assemblerUsed";

    String name;
    private static final String nameKey = "name";

    /**
     * Extra HTML appended after the summary line when it is non-empty.
     */
    String header;

    Date creationDate;
    private static final String creationDateKey = "creationDate";

    /**
     * Name of the element that wraps one child element per batch in the serialised form.
     */
    private final String assembliesKey = "assemblies";

    /**
     * Above this many entries, a list is summarised as a single link instead of listing each entry.
     */
    private final int listLimit = 100;

    /**
     * Version markers of the option values, captured at construction, written as root attributes
     * by toXML and read back by fromXML with Version6_0 as the fallback.
     */
    private Geneious.MajorVersion oldestVersionSerializableTo;
    private Geneious.MajorVersion formatLastChangedVersion;
    private Geneious.MajorVersion formatLastExtendedVersion;

    /**
     * -1 means no count was recorded, which fromXML also sets when the element is missing; any
     * value above zero makes appendSummary treat the assembly as reference-based.
     */
    private int referenceSequenceCount = -1;

    /**
     * Leaves every field unset; fromXML must fill the object before buildHtml or toXML, both of
     * which dereference batches.
     */
    public AssemblyReportDocument() {}

    public AssemblyReportDocument(List<AnnotatedPluginDocument> assemblyInputDocuments,
                                  List<AnnotatedPluginDocument> assemblyInputDocumentsContainingReferenceSequences,
                                  List<AnnotatedPluginDocument> assemblyInputDocumentsContainingOnlyReferenceSequences,
                                  int referenceSequenceCount,
                                  AssemblyOptions assemblyOptions,
                                  String name,
                                  String header,
                                  Map<String, AssemblyBatch> assemblyList) throws DocumentOperationException {
        // The count is kept as given, so it may differ from the number of entries in any batch's
        // reference list.
        this.referenceSequenceCount = referenceSequenceCount;
        assemblerUsed = assemblyOptions.getSelectedAssembler().getShortName();
        assemblyOptionsXml = assemblyOptions.valuesToXML("assemblyOptions");
        // The three version markers describe the option values' XML format; they are captured now
        // so toXML can write them as attributes without the Options object.
        oldestVersionSerializableTo = assemblyOptions.getVersionSupportForValuesToXML(VersionSupportType.OldestVersionSerializableTo);
        formatLastChangedVersion = assemblyOptions.getVersionSupportForValuesToXML(VersionSupportType.FormatLastChanged);
        formatLastExtendedVersion = assemblyOptions.getVersionSupportForValuesToXML(VersionSupportType.FormatLastExtended);
        // The three URN lists are stored as XML rather than documents, so the report keeps only
        // references to its inputs.
        inputDocumentUrnsXml = createUrnElement("inputDocumentUrns", assemblyInputDocuments);
        referenceDocumentUrnsXml = createUrnElement("inputDocumentsContainingReferenceSequences", assemblyInputDocumentsContainingReferenceSequences);
        onlyReferenceDocumentUrnsXml = createUrnElement("inputDocumentsContainingOnlyReferenceSequencesUrns", assemblyInputDocumentsContainingOnlyReferenceSequences);
        this.name = name;
        this.header = header;

        // Every document of every batch is treated as assembled, which later makes appendReadEntry
        // print those entries as plain names in lists with unAssembledPlain set.
        assembledUrns = new HashSet<URN>();
        for (AssemblyBatch batch : assemblyList.values()) {
            for (AnnotatedPluginDocument doc : batch.documents) {
                assembledUrns.add(doc.getURN());
            }
        }

        // Stamped with construction time and serialised as epoch milliseconds.
        creationDate = new Date();
        batches = new ArrayList<AssemblyBatch>();
        batches.addAll(assemblyList.values());
    }

    /**
     * Adds one weak-reference "urn" child per document in list order; an empty list yields an
     * element with no children, which later parses back to an empty URN list.
     */
    private static Element createUrnElement(String name, List<AnnotatedPluginDocument> documents) {
        Element urnsElement = new Element(name);
        for (AnnotatedPluginDocument locatedDocument : documents) {
            urnsElement.addContent(locatedDocument.getURN().toXMLAsWeakReference("urn"));
        }
        return urnsElement;
    }

    /**
     * Checks only each batch's list of unassembled entries, not its numUnassembled count; with no
     * batches it returns true.
     */
    public boolean allReadsAssembled() {
        for (AssemblyBatch batch : batches) {
            if (!batch.unassembledSequences.isEmpty()) {
                return false;
            }
        }
        return true;
    }


    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return null;
    }

    @Override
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

    /**
     * Returns null; the report's HTML is produced by buildHtml instead.
     */
    public String toHTML() {
        return null;
    }

    /**
     * The Not Assembled section appears only when at least one batch has unassembled entries; the
     * Assembled heading is always written, even when no batch has contigs.
     */
    public String buildHtml(LinkHandler linkHandler) {
        StringBuilder summary = new StringBuilder();
        summary.append("<html>").append(GuiUtilities.getHtmlHead());
        summary.append("<h1>").append(getName()).append("</h1>");

        appendSummary(summary, linkHandler);

        // Entries are concatenated across batches without removing duplicates.
        List<AssemblyEntry> notAssembled = new ArrayList<AssemblyEntry>();
        for (AssemblyBatch batch : batches) {
            notAssembled.addAll(batch.unassembledSequences);
        }

        if (!notAssembled.isEmpty()) {
            summary.append("<h2>").append(iconHtml("x16.png")).append("&nbsp;Not Assembled</h2>");
            // With several batches each gets its own bold heading and count; with a single batch
            // the entries are listed flat, one per line.
            if (batches.size() > 1) {
                for (AssemblyBatch batch : batches) {
                    // A batch without entries falls back to its stored count, so it can still get
                    // a heading. Example: batch A has entries with read counts 2, 1 and 1, giving
                    // "4 Reads"; batch B has no entries but numUnassembled 5, giving "5 Reads"
                    // with an empty link target.
                    int numUnassembled;
                    if (batch.unassembledSequences.isEmpty()) {
                        numUnassembled = batch.numUnassembled;
                    } else {
                        numUnassembled = 0;
                        for (AssemblyEntry entry : batch.unassembledSequences) {
                            numUnassembled += entry.getReadCount();
                        }
                    }
                    if (numUnassembled > 0) {
                        summary.append("<b>").append(batch.identifier).append("</b>");
                        String number = StringUtilities.commaFormat(numUnassembled) + " Read" + (numUnassembled > 1 ? "s" : "");

                        // The count links to all of that batch's unassembled entries as one
                        // comma-joined URN string.
                        summary.append(" - <a href=\"").append(getUrnsString(new ArrayList<AssemblyEntry>(batch.unassembledSequences))).append("\">").append(number).append("</a><br>");
                        // This limit compares reads, not entries; appendReadList applies its own
                        // limit on the number of entries.
                        if (numUnassembled <= listLimit) {
                            appendReadList(summary, batch.unassembledSequences, true, true);
                        }
                        summary.append("<br>");
                    }
                }
            } else {
                // includeUl false makes each entry end with a line break instead of being wrapped
                // in a list item.
                appendReadList(summary, notAssembled, false, true);
            }
            summary.append("<br><br>");
        }

        summary.append("<h2>").append(iconHtml("tick16.png")).append("&nbsp;Assembled</h2>");
        // Computed once for the whole report, so either every contig lists its reads or none does.
        boolean showAllContigs = showContigReads();

        for (AssemblyBatch batch : batches) {
            // A batch that kept no Contig objects but reports contigs is represented by its
            // consensus entry instead.
            if (batch.contigs.isEmpty() && batch.contigCount > 0 && batch.consensusSequences != null) {
                appendReadEntry(summary, batch.consensusSequences, false, false, "b");
            }
            for (int i = 0; i < batch.contigs.size(); i++) {
                // Each batch may list at least 10 contigs and otherwise 1000 shared across
                // batches. Example: one batch gives 1000, 200 batches give 10. Truncation happens
                // only beyond twice the limit: 2001 contigs show 1000 plus "1001 more", while 2000
                // contigs are all listed.
                int limitedCount = Math.max(10, 1000 / batches.size());
                if (i >= limitedCount && batch.contigs.size() > limitedCount * 2) {
                    int countNotListed = batch.contigs.size() - limitedCount;
                    summary.append("<b></b>There are ").append(countNotListed).append(" more contigs not listed here<br><br>");
                    break;
                }
                Contig contig = batch.contigs.get(i);
                appendReadEntry(summary, contig, false, false, "b");

                List<AssemblyEntry> sequences = new ArrayList<AssemblyEntry>(contig.getSequences());

                // The read count becomes a link only when some member has a URN other than the
                // contig's own; a contig whose only members share its URN gets plain text.
                boolean isAssembledEntry = false;
                for (AssemblyEntry entry : contig.getSequences()) {
                    if (!contig.getUrn().equals(entry.getUrn())) {
                        isAssembledEntry = true;
                        break;
                    }
                }
                String readAndContigCount = StringUtilities.commaFormat(contig.getReadCount()) + " Read" + (contig.getReadCount() > 1 ? "s" : "");
                if(isAssembledEntry){
                    summary.append(" - <a href=\"").append(getUrnsString(sequences)).append("\">").append(readAndContigCount).append("</a>");
                } else {
                    summary.append(" - ").append(readAndContigCount);
                }
                // A batch's reference is mentioned only when its list is non-empty;
                // appendReferenceSummary picks between a single name and a count.
                if (batch.reference != null && !batch.reference.isEmpty()) {
                    summary.append(" assembled to ");
                    appendReferenceSummary(batch.reference, summary);
                }
                summary.append("<br>");
                // Each list is capped at 100 entries by appendReadList, which summarises longer
                // lists as one link.
                if (showAllContigs) {
                    appendReadList(summary, contig.getSequences(), true, true);
                }
                summary.append("<br>");
            }
        }
        summary.append("</html>");
        return summary.toString();
    }

    /**
     * Returns false as soon as any contig has 100 or more reads, and otherwise true only when the
     * total number of contigs across batches is under 100. Example: 99 contigs of 5 reads each
     * gives true, and 100 such contigs gives false.
     */
    private boolean showContigReads() {
        int contigCount = 0;
        for (AssemblyBatch batch : batches) {
            for (Contig contig : batch.contigs) {
                contigCount++;
                if (contig.getReadCount() >= listLimit) {
                    return false;
                }
            }
        }
        return contigCount < listLimit;
    }

    /**
     * Builds an img tag whose source is a URL for the 16-pixel form of the named icon.
     */
    String iconHtml(String name) {
        return "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons(name).getIcon16()) + "\"></img>";
    }


    /**
     * Serialises for the running major version with no progress reporting.
     */
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Starts at a Version6_0 floor and takes the maximum over every batch and this report's own
     * option markers. Example: batches at Version6_0 and options last changed in a later version
     * give that later version.
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionType) {
        Geneious.MajorVersion val = Geneious.MajorVersion.Version6_0;
        for (AssemblyBatch batch : batches) {
            val = Geneious.MajorVersion.max(val, batch.getVersionSupport(versionType));
        }
        return Geneious.MajorVersion.max(val, getVersionSupportFor(versionType));
    }

    /**
     * Maps each of the three version types to its stored field; any other type throws
     * IllegalArgumentException.
     */
    private Geneious.MajorVersion getVersionSupportFor(VersionSupportType versionType) {
        if (versionType == VersionSupportType.OldestVersionSerializableTo) {
            return oldestVersionSerializableTo;
        } else if (versionType == VersionSupportType.FormatLastChanged) {
            return formatLastChangedVersion;
        } else if (versionType == VersionSupportType.FormatLastExtended) {
            return formatLastExtendedVersion;
        } else {
            throw new IllegalArgumentException("versionType=" + versionType );
        }
    }

    /**
     * Writes name, header, creation time, batches, the URN elements, options, assembler name and
     * reference count as children, and the option version markers as root attributes.
     */
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(nameKey).setText(name));
        root.addContent(new Element("header").setText(header));
        // Written as epoch milliseconds, which fromXML parses back with Long.parseLong.
        root.addContent(new Element(creationDateKey).setText("" + creationDate.getTime()));

        Element batchesElement = new Element(assembliesKey);
        root.addContent(batchesElement);
        for (AssemblyBatch batch : batches) {
            // Each batch is serialised with an empty progress listener, regardless of the listener
            // passed in.
            batchesElement.addContent(batch.toXML(majorVersion, ProgressListener.EMPTY));
        }

        // Clones are added because a JDOM element can have only one parent; adding a stored
        // element directly would attach it to this root and fail on a second serialisation.
        if (inputDocumentUrnsXml != null) {
            root.addContent((Element) inputDocumentUrnsXml.clone());
        }
        if (referenceDocumentUrnsXml != null) {
            root.addContent((Element) referenceDocumentUrnsXml.clone());
        }
        if (onlyReferenceDocumentUrnsXml != null) {
            root.addContent((Element) onlyReferenceDocumentUrnsXml.clone());
        }
        if (assemblyOptionsXml != null) {
            Element options = (Element) assemblyOptionsXml.clone();
            // When the target version is older than the version the options format last changed
            // in, options are rebuilt from the input documents, or created empty for this class if
            // those cannot be found, and re-serialised into assemblyOptionsXml; getAssemblyOptions
            // may show a dialog on this path.
            if (formatLastChangedVersion.compareTo(majorVersion) > 0) {
                List<URN> urns = getUrnsFromElement(inputDocumentUrnsXml);
                Options asmOptions = getAssemblyOptions(urns);
                if (asmOptions == null) {
                    asmOptions = new Options(getClass());
                }
                assemblyOptionsXml = asmOptions.valuesToXML("assemblyOptions");
            }
            root.addContent(options);
        }
        root.addContent(new Element(assemblerUsedKey).setText(assemblerUsed));
        // Written even when it is -1, so a round trip keeps the value meaning no count was
        // recorded.
        root.addContent(new Element("numberOfReferenceSequences").setText(referenceSequenceCount + ""));
        root.setAttribute("optionsOldestVersionSerializableTo", oldestVersionSerializableTo.toString());
        root.setAttribute("optionsFormatLastChanged", formatLastChangedVersion.toString());
        root.setAttribute("optionsFormatLastExtended", formatLastExtendedVersion.toString());
        return root;
    }

    /**
     * Whenever forVersion yields null, the version falls back to Version6_0, the same floor that
     * getVersionSupport starts from.
     */
    private Geneious.MajorVersion readVersionAttribute(Element root, String name) {
        String versionAtt = root.getAttributeValue(name);
        Geneious.MajorVersion v = Geneious.MajorVersion.forVersion(versionAtt);
        if (v == null) {
            v = Geneious.MajorVersion.Version6_0;
        }
        return v;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(nameKey);
        header = element.getChildText("header");
        try {
            // A missing or non-numeric date makes Long.parseLong throw NumberFormatException,
            // which is rethrown as XMLSerializationException.
            creationDate = new Date(Long.parseLong(element.getChildText(creationDateKey)));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }

        batches = new ArrayList<AssemblyBatch>();
        Element assembliesElement = element.getChild(assembliesKey);
        // Each child of the assemblies element becomes one batch, in document order.
        for (Element batchElem : (List<Element>) assembliesElement.getChildren()) {
            batches.add(new AssemblyBatch(batchElem));
        }

        // Rebuilt from contig URNs, since the batch documents used by the constructor are not part
        // of the serialised form.
        assembledUrns = new HashSet<URN>();
        for (AssemblyBatch batch : batches) {
            for (Contig contig : batch.contigs) {
                assembledUrns.add(contig.getUrn());
            }
        }

        // getChild returns null for any element that is absent; the readers of these fields handle
        // null.
        assemblyOptionsXml = element.getChild("assemblyOptions");
        inputDocumentUrnsXml = element.getChild("inputDocumentUrns");
        referenceDocumentUrnsXml = element.getChild("inputDocumentsContainingReferenceSequences");
        onlyReferenceDocumentUrnsXml = element.getChild("inputDocumentsContainingOnlyReferenceSequencesUrns");


        assemblerUsed = element.getChildText(assemblerUsedKey);
        String numRef = element.getChildText("numberOfReferenceSequences");
        // Files without this element get -1, so appendSummary relies only on the batch reference
        // lists there.
        if (numRef != null) {
            referenceSequenceCount = Integer.parseInt(numRef);
        } else {
            referenceSequenceCount = -1;
        }
        oldestVersionSerializableTo = readVersionAttribute(element, "optionsOldestVersionSerializableTo");
        formatLastChangedVersion = readVersionAttribute(element, "optionsFormatLastChanged");
        formatLastExtendedVersion = readVersionAttribute(element, "optionsFormatLastExtended");
    }

    /**
     * Writes up to three parts: a tick line when anything was assembled, a cross line when reads
     * were left over, and an "Assembled ... using" line with the Show Options link, followed by
     * the header.
     */
    private void appendSummary(StringBuilder summary, LinkHandler linkHandler) {
        // hasReference follows the first batch that has a reference list, whether or not that list
        // is empty, but any positive reference count forces it to true. Example: count -1 and an
        // empty first reference list give false.
        boolean hasReference = referenceSequenceCount > 0;
        List<AssemblyEntry> reference = null;
        // Source entries shared by several batches are counted once, as judged by AssemblyEntry
        // equality, and insertion order is kept.
        Set<AssemblyEntry> sourceDocumentEntries = new LinkedHashSet<AssemblyEntry>();
        for (AssemblyBatch batch : batches) {
            if (reference == null && batch.reference != null) {
                reference = batch.reference;
                hasReference = !reference.isEmpty();
            }
            sourceDocumentEntries.addAll(batch.sourceDocuments);
        }
        if (referenceSequenceCount > 0) {
            hasReference = true;
        }

        int readCount = 0;
        for (AssemblyEntry entry : sourceDocumentEntries) {
            readCount += entry.getReadCount();
        }

        // Per batch, reads are summed from the entries when there are any; otherwise the stored
        // numUnassembled count is used.
        int unassembledReadCount = 0;
        Set<AssemblyEntry> unassembledSequences = new LinkedHashSet<AssemblyEntry>();
        for (AssemblyBatch batch : batches) {
            if (batch.unassembledSequences.isEmpty()) {
                unassembledReadCount += batch.numUnassembled;
            } else {
                unassembledSequences.addAll(batch.unassembledSequences);
                for (AssemblyEntry entry : batch.unassembledSequences) {
                    unassembledReadCount += entry.getReadCount();
                }
            }
        }

        // Set when any batch has Contig objects or a positive contigCount, or, with no Contig
        // objects, a consensus entry for contigs or scaffolds.
        boolean didAssembly = false;

        Set<AssemblyEntry> contigs = new LinkedHashSet<AssemblyEntry>();
        Set<AssemblyEntry> scaffolds = new LinkedHashSet<AssemblyEntry>();

        int contigCount = 0;
        int scaffoldCount = 0;

        for (AssemblyBatch batch : batches) {
            scaffoldCount += batch.scaffoldCount;
            for (Contig contig : batch.contigs) {
                contigs.add(contig);
                didAssembly = true;
            }
            // The contig count in the sentence comes from each batch's contigCount, not from the
            // size of its contigs list.
            if (batch.contigCount > 0) {
                didAssembly = true;
                contigCount += batch.contigCount;
            }
            if (batch.contigs.isEmpty() && batch.consensusSequences != null) {
                contigs.add(batch.consensusSequences);
                didAssembly = true;
            }
            if (batch.contigs.isEmpty() && batch.consensusSequencesForScaffolds != null) {
                scaffolds.add(batch.consensusSequencesForScaffolds);
                didAssembly = true;
            }
        }
        if (didAssembly) {
            summary.append(iconHtml("tick16.png"));

            // The reads link targets the input documents minus those holding only reference
            // sequences.
            List<URN> inputDocumentUrns = getUrnsFromElement(inputDocumentUrnsXml);
            inputDocumentUrns.removeAll(getUrnsFromElement(onlyReferenceDocumentUrnsXml));
            String readsUrn = joinUrns(inputDocumentUrns);

            String contigUrn = getUrnsString(contigs);
            String scaffoldUrn = getUrnsString(scaffolds);

            summary.append("&nbsp;");

            // Example: 120 reads with 20 unassembled give "100 of 120 reads"; when the difference
            // would be negative the prefix is left out.
            if (unassembledReadCount > 0) {
                int readsAssembled = readCount - unassembledReadCount;
                if (readsAssembled >= 0) {
                    summary.append(StringUtilities.commaFormat(readsAssembled)).append(" of ");
                }
            }

            if (readsUrn.length() > 0) {
                summary.append("<a href=\"").append(readsUrn).append("\">");
            }
            if (unassembledReadCount < 0) {
                summary.append(StringUtilities.commaFormat(readCount)).append(" reads");
            } else {
                // Zero unassembled reads produce "All 120 reads were assembled".
                if (unassembledReadCount == 0) {
                    summary.append("All ");
                }
                summary.append(StringUtilities.commaFormat(readCount)).append(" reads");
            }
            if (readsUrn.length() > 0) {
                summary.append("</a>");
            }
            summary.append(" were assembled");
            if (hasReference) {
                summary.append(" to ");
                appendReferenceSummary(reference, summary);
            }

            if (contigCount > 0) {
                summary.append(" to produce ");
                if (contigUrn.length() > 0) {
                    summary.append("<a href=\"").append(contigUrn).append("\">");
                }
                // With exactly one contig and a reference, the contig is named instead of counted.
                if (contigCount == 1 && hasReference && !contigs.isEmpty()) {
                    summary.append(contigs.iterator().next().getName2());
                } else {
                    summary.append(StringUtilities.commaFormat(contigCount)).append(" contig");
                    if (contigCount > 1) {
                        summary.append("s");
                    }
                }
                if (contigUrn.length() > 0) {
                    summary.append("</a>");
                }
                // The scaffold link appears only when scaffold consensus entries were collected
                // and yield a non-empty URN string.
                if (!scaffolds.isEmpty() && scaffoldUrn.length() > 0) {
                    summary.append(" / <a href=\"").append(scaffoldUrn).append("\">");
                    summary.append(StringUtilities.commaFormat(scaffoldCount)).append(" scaffold").append(scaffoldCount > 1 ? "s" : "");
                    summary.append("</a>");
                }
            }

            summary.append("<br>");
        }

        // Example: 20 of 120 reads left gives "20 reads were not assembled"; 120 of 120 gives "All
        // reads".
        if (unassembledReadCount > 0) {
            summary.append(iconHtml("x16.png"));
            summary.append("&nbsp;");

            if (!unassembledSequences.isEmpty()) {
                String urn = getUrnsString(unassembledSequences);
                summary.append("<a href=\"").append(urn).append("\">");
            }
            String plural = unassembledReadCount > 1 ? " reads</a> were not assembled<br>" : " read</a> was not assembled<br>";
            summary.append(unassembledReadCount == readCount ? "All" : StringUtilities.commaFormat(unassembledReadCount)).append(plural);
        }
        summary.append("");
        // The options line needs saved options, input URNs and an assembler name together; the
        // document link is added only for reference assemblies.
        if (assemblyOptionsXml != null && inputDocumentUrnsXml != null && assemblerUsed != null) {
            final List<URN> inputDocumentUrns = getUrnsFromElement(inputDocumentUrnsXml);
            summary.append("<br>").append("Assembled ");
            if (hasReference) {
                String documents = inputDocumentUrns.size() == 1 ? "document" : String.format("%,d documents", inputDocumentUrns.size());
                summary.append("<a href=\"").append(joinUrns(inputDocumentUrns)).append("\">").append(documents).append("</a>");
            }
            summary.append(" using ").append(assemblerUsed);
            if (assemblerUsed.toLowerCase().contains("geneious")) {
                summary.append(" assembler");
            }
            summary.append(". ");
            String showOptionsLink = "showOptions";
            // A listener is registered under the fixed name "showOptions" each time the summary is
            // built, and the href "showOptions:" uses that name. On a click the options are
            // rebuilt; if that fails nothing is shown, otherwise the viewer is handed to
            // ThreadUtilities.invokeNowOrLater.
            linkHandler.addLinkListener(showOptionsLink, new LinkHandler.LinkListener() {
                @Override
                public void linkClicked(String linkURL) {
                    final Options options = getAssemblyOptions(inputDocumentUrns);
                    if (options == null) {
                        return;
                    }
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            OptionsViewer.showOptions(options, assemblyOptionsXml);
                        }
                    });
                }
            });
            summary.append("&nbsp;<a href=\"").append(showOptionsLink).append(":").append("\">").append("Show Options").append("</a>");
        }
        // header is appended as raw HTML, so any markup it contains is rendered.
        if (header != null && header.length() > 0) {
            summary.append("<br>").append(header);
        }
    }

    /**
     * Stops at the first URN whose document cannot be found, showing a dialog and returning null.
     * Otherwise it builds an AssemblyOperation of the inferred type, asks it for options for those
     * documents and loads the saved values into them; an operation error is reported and yields
     * null.
     */
    private Options getAssemblyOptions(List<URN> inputDocumentUrns) {
        List<AnnotatedPluginDocument> inputDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (URN urn : inputDocumentUrns) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if (doc == null) {
                Dialogs.showMessageDialog("Can't find input document " + urn);
                return null;
            }
            inputDocuments.add(doc);
        }
        DocumentOperation operation = new AssemblyOperation(getAssemblyType(assemblyOptionsXml));
        Options options;
        try {
            options = operation.getOptions(inputDocuments);
        } catch (DocumentOperationException e1) {
            ErrorUtilities.reportError("Error while getting options", e1);
            return null;
        }
        options.valuesFromXML(assemblyOptionsXml);
        return options;
    }

    /**
     * Infers the assembly type from the "useReferenceSequence" option stored in the serialized options.
     */
    static AssemblyOperation.AssemblyType getAssemblyType(Element options) {
        // Looks only inside childOption elements named "data"; the first "useReferenceSequence"
        // option decides the type. Boolean.valueOf accepts "true" in any letter case for
        // REFERENCE, and any other text gives DENOVO; with no such option the type is OLD.
        for (Element childOption : (List<Element>) options.getChildren("childOption")) {
            String name = childOption.getAttributeValue("name");
            if (name != null && name.equals("data")) {
                for (Element option : (List<Element>) childOption.getChildren("option")) {
                    String optionName = option.getAttributeValue("name");
                    if (optionName != null && optionName.equals("useReferenceSequence")) {
                        return Boolean.valueOf(option.getValue()) ? AssemblyOperation.AssemblyType.REFERENCE : AssemblyOperation.AssemblyType.DENOVO;
                    }
                }
            }
        }
        return AssemblyOperation.AssemblyType.OLD;
    }

    /**
     * Exactly one reference entry is written by name; otherwise, including a null list, it writes
     * the stored count linked to the reference documents when any are recorded.
     */
    private void appendReferenceSummary(List<AssemblyEntry> reference, StringBuilder summary) {
        if (reference != null && reference.size() == 1) {
            appendReadEntry(summary, reference.get(0), false, true);
        } else {
            String refUrn = joinUrns(getUrnsFromElement(referenceDocumentUrnsXml));
            if (refUrn.length() > 0) {
                summary.append("<a href=\"").append(refUrn).append("\">");
            }
            summary.append(StringUtilities.commaFormat(referenceSequenceCount)).append(" reference sequences");
            if (refUrn.length() > 0) {
                summary.append("</a>");
            }
        }
    }

    /**
     * A null element gives an immutable empty list; a malformed URN child is rethrown unchecked,
     * which stops report building.
     */
    private static List<URN> getUrnsFromElement(Element element) {
        if (element == null) {
            return Collections.emptyList();
        }
        List<URN> urns = new ArrayList<URN>();
        for (Element urnElement : (List<Element>) element.getChildren()) {
            try {
                urns.add(URN.fromXML(urnElement));
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
        }
        return urns;
    }

    /**
     * Distinct alignment URNs count as contigs, and non-alignment entries that are not references
     * add their read counts. Example: reads of 3 and 2 plus two alignment entries sharing a URN
     * give "5 reads and 1 contig", linking to every entry.
     */
    private void appendReadLinks(StringBuilder summary, Collection<? extends AssemblyEntry> sequences, String preLinktext, String... elements) {
        int reads = 0;
        int consensus = 0;
        Set<URN> assembledContigUrns = new HashSet<URN>();
        for (AssemblyEntry entry : sequences) {
            if (entry.isAlignment()) {
                if (!assembledContigUrns.contains(entry.getUrn())) {
                    assembledContigUrns.add(entry.getUrn());
                    consensus++;
                }
            } else if (!entry.isReference()) {
                reads += entry.getReadCount();
            }
        }
        // The wrapper tags open in the given order and close in that same order below, which
        // matches only when a single tag is passed, as every caller here does.
        for (String element : elements) {
            summary.append("<").append(element).append(">");
        }
        if (preLinktext != null) {
            summary.append(preLinktext);
        }
        summary.append("<a href=\"").append(getUrnsString(sequences)).append("\">");
        if (reads > 0) {
            summary.append(StringUtilities.commaFormat(reads)).append(" read").append(reads > 1 ? "s" : "");
        }
        if (reads > 0 && consensus > 0) {
            summary.append(" and ");
        }
        if (consensus > 0) {
            summary.append(StringUtilities.commaFormat(consensus)).append(" contig").append(consensus > 1 ? "s" : "");
        }
        summary.append("</a>");

        for (String element : elements) {
            summary.append("</").append(element).append(">");
        }

        summary.append("<br>");
    }

    /**
     * Collects each entry's URN in order; joinUrns then removes repeats.
     */
    private static String getUrnsString(Collection<? extends AssemblyEntry> sequences) {
        List<URN> urns = new ArrayList<URN>();
        for (AssemblyEntry entry : sequences) {
            urns.add(entry.getUrn());
        }
        return joinUrns(urns);
    }

    /**
     * Keeps the first occurrence of each URN and joins them with commas and no spaces. Example:
     * [a, b, a] gives "a,b"; an empty collection gives an empty string, which callers test to skip
     * the link.
     */
    private static String joinUrns(Collection<URN> urns) {
        StringBuilder o = new StringBuilder();
        boolean first = true;
        Set<URN> seen = new HashSet<URN>();
        for (URN urn : urns) {
            if (seen.contains(urn)) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                o.append(",");
            }
            o.append(urn.toString());
            seen.add(urn);
        }
        return o.toString();
    }

    /**
     * Lists of more than 100 entries collapse into one summary link from appendReadLinks; shorter
     * lists write each entry, as a list item when includeUl is set and otherwise followed by a
     * line break.
     */
    private void appendReadList(StringBuilder summary, List<? extends AssemblyEntry> sequences, boolean includeUl, boolean unAssembledPlain) {
        if (includeUl) {
            summary.append("<ul>");
        }

        if (sequences.size() > listLimit) {
            if (includeUl) {
                appendReadLinks(summary, sequences, null, "li");
            } else {
                appendReadLinks(summary, sequences, null);
            }
        } else {
            for (AssemblyEntry sequence : sequences) {
                if (includeUl) {
                    appendReadEntry(summary, sequence, false, unAssembledPlain, "li");
                } else {
                    appendReadEntry(summary, sequence, true, unAssembledPlain);
                }
            }
        }
        if (includeUl) {
            summary.append("</ul>");
        }
    }

    /**
     * With unAssembledPlain set, entries whose URN is in assembledUrns are written as plain names;
     * everything else links to its own URN.
     */
    private void appendReadEntry(StringBuilder summary, AssemblyEntry entry, boolean appendBr, boolean unAssembledPlain, String... elements) {
        List<String> elementList = Arrays.asList(elements);
        for (String element : elementList) {
            summary.append("<").append(element).append(">");
        }
        URN sequenceURN = entry.getUrn();
        if (!unAssembledPlain || !assembledUrns.contains(sequenceURN)) {
            summary.append("<a href=\"").append(sequenceURN.toString()).append("\">").append(entry.getName2()).append("</a>");
        } else {
            summary.append(entry.getName2());
        }

        // Reversing closes nested tags innermost first; the list wraps the varargs array, so only
        // this call's array is reordered.
        Collections.reverse(elementList);
        for (String element : elementList) {
            summary.append("</").append(element).append(">");
        }

        if (appendBr) {
            summary.append("<br>");
        }
    }

}
