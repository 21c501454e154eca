/*
 * Holds the result of an assembly run and renders it as an HTML report. The long constructor
 * builds it from live documents, and fromXML restores it from the same element names that toXML
 * writes. The stored data is the batches of contigs, unassembled reads and references, XML copies
 * of the input and reference document URN lists, and the assembly options. buildReportHtml writes
 * a title, then appendSummary, then a "Not Assembled" section and an "Assembled" section. Helper
 * methods turn entries into links whose href is a comma-joined URN list, or into plain text and
 * tick/cross characters when includeActionTags is false. Version support is the maximum of
 * Version6_0, every batch's value and the stored options' values.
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
import com.nordedex.geneious.publicapi.documents.XMLSerializable.VersionSupportType;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.LinkActions;
import com.nordedex.utilities.Utils;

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

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * getURN, getDescription, toHTML, getDisplayableFields and getFieldValue all return null, so the
 * report's content is reachable only through buildReportHtml.
 */
public class AssemblyReportDocument implements PluginDocument, PluginDocument.ReferencedDocumentsNotLoaded, XMLSerializable.OldVersionCompatible {
    String name;
    String header;
    /**
     * The constructor fills this from every batch's source documents, while fromXML fills it from
     * contig URNs. appendItem checks it when a short name is requested, printing a plain name
     * instead of a link.
     */
    private Set<URN> containedDocumentUrns;
    Date creationDate;

    List<AssemblyBatch> batches;

    /**
     * Each holds one "urn" child per document. They stay null when a loaded element lacks them,
     * and urnsFromXml turns null into an empty list.
     */
    private Element inputDocumentUrnsXml, referenceDocumentsXml, referenceOnlyUrnsXml;
    Element assemblyOptionsXml;
    private String assemblerName;
    private static final String assemblerUsedKey = "assemblerUsed";
    private static final String nameKey = "name";
    private static final String creationDateKey = "creationDate";
    private final String assembliesKey = "assemblies";

    /**
     * Lists longer than this collapse into one summary link in appendItemList. A batch's
     * unassembled reads are listed only when its read total is at most this.
     */
    private final int maxListedItems = 100;

    /**
     * -1 means the count is unknown, as when the XML has no numberOfReferenceSequences. Any
     * positive value makes the summary treat the assembly as reference-based.
     */
    private int referenceSequenceCount = -1;
    /**
     * Taken from the options' values XML, reported through ownVersionSupport and written as root
     * attributes by toXML.
     */
    private MajorVersion oldestVersionSerializableTo, formatLastChanged, formatLastExtended;

    /**
     * TICK and CROSS replace the icon images when action tags are off, e.g. in the HTML export.
     */
    private static final char TICK = '\u2713';
    private static final char CROSS = '\u274c';

    /**
     * Every field stays at its default until fromXML populates it, so fromXML must run before the
     * report is built.
     */
    public AssemblyReportDocument() {
    }

    /**
     * Keeps the assembler's short name plus the options XML and its three version-support values.
     * The three document lists become URN elements, and the creation date is set to now. Batches
     * are copied in the iteration order of the map's values.
     */
    public AssemblyReportDocument(List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> inputDocumentsContainingReferenceSequences, List<AnnotatedPluginDocument> inputDocumentsContainingOnlyReferenceSequences, int numberOfReferenceSequences, AssemblyOptions options, String name, String header, Map<String, AssemblyBatch> batches) throws DocumentOperationException {
        this.referenceSequenceCount = numberOfReferenceSequences;
        this.assemblerName = options.getAssembler().getShortName();
        this.assemblyOptionsXml = options.valuesToXML("assemblyOptions");
        this.oldestVersionSerializableTo = options.getVersionSupportForValuesToXML(VersionSupportType.OldestVersionSerializableTo);
        this.formatLastChanged = options.getVersionSupportForValuesToXML(VersionSupportType.FormatLastChanged);
        this.formatLastExtended = options.getVersionSupportForValuesToXML(VersionSupportType.FormatLastExtended);

        this.inputDocumentUrnsXml = urnListElement("inputDocumentUrns", inputDocuments);
        this.referenceDocumentsXml = urnListElement("inputDocumentsContainingReferenceSequences", inputDocumentsContainingReferenceSequences);
        this.referenceOnlyUrnsXml = urnListElement("inputDocumentsContainingOnlyReferenceSequencesUrns", inputDocumentsContainingOnlyReferenceSequences);

        this.name = name;
        this.header = header;

        containedDocumentUrns = new HashSet<URN>();
        for (AssemblyBatch batch : batches.values()) {
            for (AnnotatedPluginDocument doc : batch.sourceDocuments) {
                containedDocumentUrns.add(doc.getURN());
            }
        }

        creationDate = new Date();

        this.batches = new ArrayList<AssemblyBatch>();
        this.batches.addAll(batches.values());
    }

    /**
     * Duplicates are kept here, and joinUrns drops them when the list is turned into a link.
     */
    private static Element urnListElement(String name, List<AnnotatedPluginDocument> docs) {
        Element ret = new Element(name);
        for (AnnotatedPluginDocument doc : docs) {
            ret.addContent(doc.getURN().toXMLAsWeakReference("urn"));
        }
        return ret;
    }


    /**
     * Looks only at the unassembledSequences lists and ignores numUnassembled. With no batches at
     * all it returns true.
     */
    public boolean noUnassembledReads() {
        for (AssemblyBatch b : batches) {
            if (!b.unassembledSequences.isEmpty()) {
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
     * Registers the "showOptions" action on linkActions through appendSummary whenever the options
     * are known. Anchors are emitted only when includeActionTags is true.
     */
    public String buildReportHtml(LinkActions linkActions, boolean includeActionTags) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>").append(GuiUtilities.getHtmlHead());

        sb.append("<h1>").append(getName()).append("</h1>");

        appendSummary(sb, linkActions, includeActionTags);

        // Entries from all batches are gathered only to decide whether the "Not Assembled" section
        // appears and, for a single batch, what it lists.
        List<AssemblyEntry> unassembledSequences = new ArrayList<AssemblyEntry>();
        for (AssemblyBatch batch : batches) {
            unassembledSequences.addAll(batch.unassembledSequences);
        }

        if (!unassembledSequences.isEmpty()) {
            sb.append("<h2>")
                    .append(includeActionTags ? iconHtml("x") : CROSS)
                    .append("&nbsp;Not Assembled</h2>");
            // With several batches, each batch that has unassembled reads gets a bold identifier
            // and a link to its reads. A single batch lists its entries directly, without list
            // tags.
            if (batches.size() > 1) {
                for (AssemblyBatch batch : batches) {
                    // Sums the entries' read counts, or falls back to numUnassembled when the
                    // batch kept no entries; e.g. entries with 3 and 5 reads give "8 Reads".
                    int total = 0;
                    if (!batch.unassembledSequences.isEmpty()) {
                        for (AssemblyEntry ae : batch.unassembledSequences) {
                            total += ae.getReadCount();
                        }
                    } else {
                        total = batch.numUnassembled;
                    }
                    if (total > 0) {
                        sb.append("<b>").append(batch.identifier).append("</b>");
                        String title = StringUtilities.commaFormat(total) + " Read" + (total > 1 ? "s" : "");
                        ArrayList<AssemblyEntry> batchUnassembledReads = new ArrayList<AssemblyEntry>(batch.unassembledSequences);
                        sb.append(" - <a href=\"").append(urnsOfItems(batchUnassembledReads)).append("\">").append(title).append("</a><br>");
                        // appendItemList would also collapse lists over 100 entries, but this
                        // check uses the read total; e.g. 40 entries holding 300 reads are not
                        // listed.
                        if (total <= maxListedItems)
                            appendItemList(sb, batch.unassembledSequences, true, true, includeActionTags);
                        sb.append("<br>");
                    }
                }
            } else {
                appendItemList(sb, unassembledSequences, false, true, includeActionTags);
            }
            sb.append("<br><br>");
        }

        sb.append("<h2>")
                .append(includeActionTags ? iconHtml("tick") : TICK)
                .append("&nbsp;Assembled</h2>");

        // Reads are listed under each contig only when the whole assembly is small (see
        // isSmallAssembly).
        boolean showReads = isSmallAssembly();
        for (AssemblyBatch batch : batches) {
            // A batch that kept no contig entries but reports contigs shows its consensus entry in
            // bold in place of the contig list.
            if (batch.contigs.isEmpty() && batch.numContigs > 0 && batch.consensusSequences != null) {
                appendItem(sb, batch.consensusSequences, false, false, includeActionTags, "b");
            }
            // Cap the number of contigs listed per batch: 1000 shared among all batches, but at least 10 per batch
            final int MAX_CONTIGS = 1000;
            for (int i = 0; i < batch.contigs.size(); i++) {
                // The cap is shared among batches with a floor of 10. For example, 4 batches give
                // max(10, 250) = 250, and 200 batches give max(10, 5) = 10.
                int cap = Math.max(10, MAX_CONTIGS / batches.size());
                // Truncation happens only when the list exceeds twice the cap. With a cap of 250,
                // 400 contigs are all listed, while 600 contigs show 250 and then "There are 350
                // more contigs".
                if (i >= cap && batch.contigs.size() > cap * 2) {
                    sb.append("<b></b>There are ").append(batch.contigs.size() - cap).append(" more contigs not listed here<br><br>");
                    break;
                }
                Contig contig = batch.contigs.get(i);
                appendItem(sb, contig, false, false, includeActionTags, "b");

                ArrayList<AssemblyEntry> contigReads = new ArrayList<AssemblyEntry>(contig.getReads());
                // The count becomes a link only if some read has a URN different from the contig's
                // own; a contig whose only entry is itself shows plain text.
                boolean reads = false;
                for (AssemblyEntry contigRead : contig.getReads()) {
                    if (!contig.getUrn().equals(contigRead.getUrn())) {
                        reads = true;
                        break;
                    }
                }
                // The plural "s" appears only above 1, so 0 and 1 both read "Read".
                String readsTitle = StringUtilities.commaFormat(contig.getReadCount()) + " Read" + (contig.getReadCount() > 1 ? "s" : "");
                if (reads && includeActionTags) {
                    sb.append(" - <a href=\"").append(urnsOfItems(contigReads)).append("\">").append(readsTitle).append("</a>");
                } else {
                    sb.append(" - ").append(readsTitle);
                }

                // Each contig is followed by its batch's reference list, whether that is one named
                // sequence or a linked count.
                if (batch.referenceSequences != null && !batch.referenceSequences.isEmpty()) {
                    sb.append(" assembled to ");
                    appendAssembledTo(batch.referenceSequences, includeActionTags, sb);
                }
                sb.append("<br>");

                if (showReads) {
                    appendItemList(sb, contig.getReads(), true, true, includeActionTags);
                }
                sb.append("<br>");
            }
        }

        sb.append("</html>");
        return sb.toString();
    }

    /**
     * Returns false as soon as any contig has 100 or more reads; otherwise it returns true when
     * all batches hold fewer than 100 contigs together, and also when there are none.
     */
    private boolean isSmallAssembly() {
        int total = 0;
        for (AssemblyBatch batch : batches) {
            for (Contig contig : batch.contigs) {
                total++;
                int k = contig.getReadCount();
                if (k >= 100) {
                    return false;
                }

            }
        }

        return total < 100;
    }

    /**
     * Loads the name16.png and name32.png icons and produces a 16-pixel tag; it is called with
     * "tick" and "x".
     */
    String iconHtml(String name) {
        return IconUtilities.createIconHtmlTag(IconUtilities.getIcons(name + "16.png", name + "32.png"), 16);
    }

    /**
     * Serialises for the running application's major version.
     */
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Version6_0 is the floor, so a report with no batches and older options still reports 6.0.
     */
    public MajorVersion getVersionSupport(VersionSupportType versionType) {
        MajorVersion maxVersion = MajorVersion.Version6_0;
        for (AssemblyBatch batch : batches) {
            maxVersion = MajorVersion.max(maxVersion, batch.getVersionSupport(versionType));
        }
        return MajorVersion.max(maxVersion, ownVersionSupport(versionType));
    }

    /**
     * Only the three known support types are answered; any other type throws.
     */
    private MajorVersion ownVersionSupport(VersionSupportType versionType) {
        if (versionType == VersionSupportType.OldestVersionSerializableTo) {
            return oldestVersionSerializableTo;
        } else if (versionType == VersionSupportType.FormatLastChanged) {
            return formatLastChanged;
        } else if (versionType == VersionSupportType.FormatLastExtended) {
            return formatLastExtended;
        }
        throw new IllegalArgumentException("versionType=" + versionType);
    }

    /**
     * Element clones are added because a JDOM element can belong to only one parent, and the
     * originals stay in this object's fields. Batches are written with an empty progress listener,
     * not the one passed in.
     */
    public Element toXML(MajorVersion version, ProgressListener progress) {
        Element retVal = new Element("XMLSerialisableRootElement");
        retVal.addContent(new Element(nameKey).setText(name));
        // Utils.toXmlSafeString is applied to the header before it goes into the element text.
        retVal.addContent(new Element("header").setText(Utils.toXmlSafeString(header)));
        retVal.addContent(new Element(creationDateKey).setText("" + creationDate.getTime()));
        Element assemblies = new Element(assembliesKey);
        retVal.addContent(assemblies);
        for (AssemblyBatch batch : batches) {
            assemblies.addContent(batch.toXML(version, ProgressListener.EMPTY));
        }

        if (inputDocumentUrnsXml != null) {
            retVal.addContent((Element) inputDocumentUrnsXml.clone());
        }
        if (referenceDocumentsXml != null) {
            retVal.addContent((Element) referenceDocumentsXml.clone());
        }
        if (referenceOnlyUrnsXml != null) {
            retVal.addContent((Element) referenceOnlyUrnsXml.clone());
        }

        if (assemblyOptionsXml != null) {
            Element optionsXml = (Element) assemblyOptionsXml.clone();
            // When the stored options format is newer than the target version, loadOptions
            // rebuilds the options from the input documents, falling back to an empty Options for
            // this class. Their values then replace assemblyOptionsXml.
            if (formatLastChanged.compareTo(version) > 0) {
                Options options = loadOptions(urnsFromXml(inputDocumentUrnsXml));
                if (options == null) {
                    options = new Options(getClass());
                }
                assemblyOptionsXml = options.valuesToXML("assemblyOptions");
            }
            retVal.addContent(optionsXml);
        }
        retVal.addContent(new Element(assemblerUsedKey).setText(assemblerName));
        retVal.addContent(new Element("numberOfReferenceSequences").setText(referenceSequenceCount + ""));
        retVal.setAttribute("optionsOldestVersionSerializableTo", oldestVersionSerializableTo.toString());
        retVal.setAttribute("optionsFormatLastChanged", formatLastChanged.toString());
        retVal.setAttribute("optionsFormatLastExtended", formatLastExtended.toString());
        return retVal;
    }

    /**
     * Falls back to Version6_0 whenever MajorVersion.forVersion gives null, so documents without
     * these attributes still load.
     */
    private MajorVersion readVersionAttribute(Element retVal, String name) {
        MajorVersion version = MajorVersion.forVersion(retVal.getAttributeValue(name));
        if (version == null) version = MajorVersion.Version6_0;
        return version;
    }

    /**
     * A non-numeric or missing creationDate becomes an XMLSerializationException, since
     * Long.parseLong throws NumberFormatException on null too. The assemblies child must be
     * present. A missing URN list or options element leaves that field null.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(nameKey);
        header = element.getChildText("header");
        try {
            creationDate = new Date(Long.parseLong(element.getChildText(creationDateKey)));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }
        batches = new ArrayList<AssemblyBatch>();
        for (Element assemblyXML : (List<Element>) element.getChild(assembliesKey).getChildren()) {
            batches.add(new AssemblyBatch(assemblyXML));
        }

        // Rebuilt from contig URNs, which differs from the constructor's source-document URNs, so
        // short names in a reloaded report apply to contigs.
        containedDocumentUrns = new HashSet<URN>();
        for (AssemblyBatch batch : batches) {
            for (Contig contig : batch.contigs) {
                containedDocumentUrns.add(contig.getUrn());
            }
        }

        assemblyOptionsXml = element.getChild("assemblyOptions");

        inputDocumentUrnsXml = element.getChild("inputDocumentUrns");

        referenceDocumentsXml = element.getChild("inputDocumentsContainingReferenceSequences");

        referenceOnlyUrnsXml = element.getChild("inputDocumentsContainingOnlyReferenceSequencesUrns");

        assemblerName = element.getChildText(assemblerUsedKey);

        // Absent means unknown (-1). A non-numeric value is parsed without being caught.
        String referenceSequenceCountString = element.getChildText("numberOfReferenceSequences");
        if (referenceSequenceCountString != null) {
            referenceSequenceCount = Integer.parseInt(referenceSequenceCountString);
        } else {
            referenceSequenceCount = -1;
        }

        oldestVersionSerializableTo = readVersionAttribute(element, "optionsOldestVersionSerializableTo");
        formatLastChanged = readVersionAttribute(element, "optionsFormatLastChanged");
        formatLastExtended = readVersionAttribute(element, "optionsFormatLastExtended");
    }

    /**
     * referenceBased starts true for a positive count, becomes whether the first non-null batch
     * reference list is non-empty, and is forced true again for a positive count. For example, a
     * count of -1 with a first reference list of two entries gives true.
     */
    private void appendSummary(StringBuilder sb, LinkActions linkActions, boolean includeActionTags) {
        boolean referenceBased = referenceSequenceCount > 0;
        List<AssemblyEntry> referenceSequences = null;
        // Insertion-ordered sets count an entry shared by several batches only once, as decided by
        // AssemblyEntry equality.
        Set<AssemblyEntry> sourceSequences = new LinkedHashSet<AssemblyEntry>();
        for (AssemblyBatch batch : batches) {
            if (referenceSequences == null && batch.referenceSequences != null) {
                referenceSequences = batch.referenceSequences;
                referenceBased = !referenceSequences.isEmpty();
            }
            sourceSequences.addAll(batch.sourceSequences);
        }
        if (referenceSequenceCount > 0) referenceBased = true;

        int totalNumInputReads = 0;
        for (AssemblyEntry source : sourceSequences) {
            totalNumInputReads += source.getReadCount();
        }

        int totalNumUnassembledReads = 0;
        Set<AssemblyEntry> unassembledReads = new LinkedHashSet<AssemblyEntry>();

        // Uses the same per-batch rule as buildReportHtml: sum the entries' read counts, or use
        // numUnassembled when no entries were kept.
        for (AssemblyBatch batch : batches) {
            if (!batch.unassembledSequences.isEmpty()) {
                unassembledReads.addAll(batch.unassembledSequences);
                for (AssemblyEntry unassembledRead : batch.unassembledSequences) {
                    totalNumUnassembledReads += unassembledRead.getReadCount();
                }
            } else {
                totalNumUnassembledReads += batch.numUnassembled;
            }
        }

        boolean anyContigs = false;
        Set<AssemblyEntry> contigs = new LinkedHashSet<AssemblyEntry>();
        Set<AssemblyEntry> scaffolds = new LinkedHashSet<AssemblyEntry>();

        int totalNumContigs = 0;
        int totalNumScaffolds = 0;

        // totalNumContigs sums only numContigs, while the contigs set feeds the link. anyContigs
        // also turns true when contigs are reported but none were kept.
        for (AssemblyBatch batch : batches) {
            totalNumScaffolds += batch.numScaffolds;

            for (Contig contig : batch.contigs) {
                contigs.add(contig);
                anyContigs = true;
            }

            if (batch.numContigs > 0) {
                anyContigs = true;
                totalNumContigs += batch.numContigs;

            }
            if (batch.contigs.isEmpty() && batch.consensusSequences != null) {
                contigs.add(batch.consensusSequences);
                anyContigs = true;
            }
            if (batch.contigs.isEmpty() && batch.scaffoldConsensusSequences != null) {
                scaffolds.add(batch.scaffoldConsensusSequences);
                anyContigs = true;
            }
        }

        if (anyContigs) {
            sb.append(includeActionTags ? iconHtml("tick") : TICK);

            // Documents that held only reference sequences are dropped from the input link; e.g.
            // inputs A, B and R with R reference-only link to A and B.
            List<URN> assembledInputUrns = urnsFromXml(inputDocumentUrnsXml);
            assembledInputUrns.removeAll(urnsFromXml(referenceOnlyUrnsXml));

            String assembledInputUrnsString = joinUrns(assembledInputUrns);
            String contigsUrnString = urnsOfItems(contigs);
            String scaffoldsUrnString = urnsOfItems(scaffolds);

            sb.append("&nbsp;");

            // For 1,000 input reads and 120 unassembled this yields "880 of 1,000 reads were
            // assembled". When no reads are unassembled it yields "All 1,000 reads were assembled"
            // instead.
            if (totalNumUnassembledReads > 0) {
                int numReadsAssembled = totalNumInputReads - totalNumUnassembledReads;
                if (numReadsAssembled >= 0) {
                    sb.append(StringUtilities.commaFormat(numReadsAssembled)).append(" of ");
                }
            }

            StringBuilder inputReads = new StringBuilder();
            if (totalNumUnassembledReads < 0) {
                inputReads.append(StringUtilities.commaFormat(totalNumInputReads)).append(" reads");
            } else {
                if (totalNumUnassembledReads == 0) {
                    inputReads.append("All ");
                }
                inputReads.append(StringUtilities.commaFormat(totalNumInputReads)).append(" reads");
            }

            // An empty URN string is passed as null so the text is written without an anchor.
            appendOptionalLink(assembledInputUrnsString.length() > 0 ? assembledInputUrnsString : null, inputReads.toString(), includeActionTags, sb);
            sb.append(" were assembled");

            if (referenceBased) {
                sb.append(" to ");
                appendAssembledTo(referenceSequences, includeActionTags, sb);
            }

            if (totalNumContigs > 0) {
                sb.append(" to produce ");
                StringBuilder contigsMessage = new StringBuilder();
                // A reference assembly yielding a single contig is named after that contig instead
                // of "1 contig".
                if (totalNumContigs == 1 && referenceBased && !contigs.isEmpty()) {
                    contigsMessage.append(contigs.iterator().next().getName());
                } else {
                    contigsMessage.append(StringUtilities.commaFormat(totalNumContigs)).append(" contig");
                    if (totalNumContigs > 1) {
                        contigsMessage.append("s");
                    }
                }
                appendOptionalLink(contigsUrnString.length() > 0 ? contigsUrnString : null, contigsMessage.toString(), includeActionTags, sb);

                if (!scaffolds.isEmpty() && scaffoldsUrnString.length() > 0) {
                    sb.append(" / ");
                    String scaffoldsMessage = StringUtilities.commaFormat(totalNumScaffolds) + " scaffold" + (totalNumScaffolds > 1 ? "s" : "");
                    appendOptionalLink(scaffoldsUrnString, scaffoldsMessage, includeActionTags, sb);
                }
            }
            sb.append("<br>");
        }

        if (totalNumUnassembledReads > 0) {
            sb.append(includeActionTags ? iconHtml("x") : CROSS);

            sb.append("&nbsp;");
            // "All" replaces the number when every input read is unassembled. Only a total of
            // exactly 1 gives the singular "read ... was".
            String countMessage = (totalNumUnassembledReads == totalNumInputReads ? "All" : StringUtilities.commaFormat(totalNumUnassembledReads)) +
                    (totalNumUnassembledReads > 1 ? " reads" : " read");
            appendOptionalLink(unassembledReads.isEmpty() ? null : urnsOfItems(unassembledReads), countMessage, includeActionTags, sb);
            sb.append(totalNumUnassembledReads > 1 ? " were not assembled" : " was not assembled");
            sb.append("<br>");
        }

        sb.append("");

        // The options line needs the options, the input URN list and the assembler name, any of
        // which fromXML can leave null. The document count appears only for reference-based
        // reports.
        if (assemblyOptionsXml != null && inputDocumentUrnsXml != null && assemblerName != null) {
            List<URN> inputUrns = urnsFromXml(inputDocumentUrnsXml);
            sb.append("<br>").append("Assembled ");
            if (referenceBased) {
                String readString = inputUrns.size() == 1 ? "document" : String.format("%,d documents", inputUrns.size());
                appendOptionalLink(joinUrns(inputUrns), readString, includeActionTags, sb);
            }
            sb.append(" using ");
            sb.append(assemblerName);
            // The match is case-insensitive, so a name such as "Geneious" becomes "Geneious
            // assembler".
            if (assemblerName.toLowerCase().contains("geneious")) {
                sb.append(" assembler");
            }
            sb.append(". ");
            String actionName = "showOptions";
            // The action is registered even without action tags; only the "Show Options" anchor
            // depends on includeActionTags.
            linkActions.addAction(actionName, new ShowOptionsAction(this, inputUrns));
            if (includeActionTags) {
                sb.append("&nbsp;").append("<a href=\"").append(actionName).append(":").append("\">").append("Show Options").append("</a>");
            }
        }

        // The header is appended as-is after a line break.
        if (header != null && header.length() > 0) {
            sb.append("<br>").append(header);
        }
    }

    /**
     * The anchor is written only when action tags are on and a URN string is given, so callers
     * pass null for an empty string.
     */
    private static void appendOptionalLink(@Nullable String urnsString, String message, boolean includeActionTags, StringBuilder sb) {
        if (includeActionTags && urnsString != null) {
            sb.append("<a href=\"").append(urnsString).append("\">");
        }

        sb.append(message);

        if (includeActionTags && urnsString != null) {
            sb.append("</a>");
        }
    }

    /**
     * The first URN with no matching document shows a dialog and returns null. An
     * AssemblyOperation of the type inferred from the saved XML supplies fresh options for the
     * found documents, which then take the saved values; an error from getOptions is reported and
     * gives null.
     */
    private Options loadOptions(List<URN> urnsForOldOptions) {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        for (URN urn : urnsForOldOptions) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if (doc == null) {
                Dialogs.showMessageDialog("Can't find input document " + urn);
                return null;
            }
            docs.add(doc);
        }
        DocumentOperation operation = new AssemblyOperation(assemblyTypeFromXml(assemblyOptionsXml));
        Options options;
        try {
            options = operation.getOptions(docs);
        } catch (DocumentOperationException e) {
            ErrorUtilities.handleError("Error while getting options", e);
            return null;
        }
        options.valuesFromXML(assemblyOptionsXml);
        return options;
    }

    /**
     * Looks in the "data" childOption for the "useReferenceSequence" option. Boolean.valueOf makes
     * "true" in any letter case REFERENCE and every other value DENOVO; when no such option exists
     * the type is OLD.
     */
    static AssemblyOperation.AssemblyType assemblyTypeFromXml(Element xml) {
        for (Element childOption : (List<Element>) xml.getChildren("childOption")) {
            String optionName = childOption.getAttributeValue("name");
            if (optionName != null && optionName.equals("data")) {
                for (Element option : (List<Element>) childOption.getChildren("option")) {
                    optionName = option.getAttributeValue("name");
                    if (optionName != null && optionName.equals("useReferenceSequence")) {
                        return Boolean.valueOf(option.getValue()) ? AssemblyOperation.AssemblyType.REFERENCE : AssemblyOperation.AssemblyType.DENOVO;
                    }
                }
            }
        }
        return AssemblyOperation.AssemblyType.OLD;
    }

    /**
     * A single reference is printed as an item, and as a short name when its URN is among the
     * contained documents. Otherwise it prints referenceSequenceCount, linked to all input
     * documents that contained references when any are recorded.
     */
    private void appendAssembledTo(List<AssemblyEntry> referenceSequences, boolean includeActionTags, StringBuilder sb) {
        if (referenceSequences != null && referenceSequences.size() == 1) {
            appendItem(sb, referenceSequences.get(0), false, true, includeActionTags);
        } else {
            String referenceSequenceString = joinUrns(urnsFromXml(referenceDocumentsXml));
            if (referenceSequenceString.length() > 0) {
                sb.append("<a href=\"").append(referenceSequenceString).append("\">");
            }
            sb.append(StringUtilities.commaFormat(referenceSequenceCount)).append(" reference sequences");
            if (referenceSequenceString.length() > 0) {
                sb.append("</a>");
            }
        }
    }

    /**
     * null yields an immutable empty list, so callers may only read or remove from it. A malformed
     * URN is rethrown unchecked.
     */
    private static List<URN> urnsFromXml(Element xml) {
        if (xml == null) {
            return Collections.emptyList();
        }
        List<URN> urns = new ArrayList<URN>();
        for (Element urnElement : (List<Element>) xml.getChildren()) {
            try {
                urns.add(URN.fromXML(urnElement));
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
        }
        return urns;
    }

    /**
     * Summarises a long list as one link. Entries that are contigs count once per distinct URN,
     * while other entries add their read count unless excluded. For example, 148 single-read
     * entries and 2 contigs give "148 reads and 2 contigs". The container tags wrap the line.
     */
    private void appendReadsLink(StringBuilder sb, Collection<? extends AssemblyEntry> referenceSequences, String first, String... container) {
        int numSequences = 0;
        int numOthers = 0;
        Set<URN> urns = new HashSet<URN>();
        for (AssemblyEntry ae : referenceSequences) {
            if (ae.isContig()) {
                if (urns.contains(ae.getUrn())) {
                    continue;
                }
                urns.add(ae.getUrn());
                numOthers++;
            } else {
                if (!ae.isExcludedFromReadCount()) {
                    numSequences += ae.getReadCount();
                }
            }
        }
        for (String s : container) sb.append("<").append(s).append(">");
        if (first != null) {
            sb.append(first);
        }
        sb.append("<a href=\"").append(urnsOfItems(referenceSequences)).append("\">");
        if (numSequences > 0) {
            sb.append(StringUtilities.commaFormat(numSequences)).append(" read").append(numSequences > 1 ? "s" : "");
        }
        if (numSequences > 0 && numOthers > 0) {
            sb.append(" and ");
        }
        if (numOthers > 0) {
            sb.append(StringUtilities.commaFormat(numOthers)).append(" contig").append(numOthers > 1 ? "s" : "");
        }
        sb.append("</a>");

        for (String s : container) sb.append("</").append(s).append(">");
        sb.append("<br>");
    }

    /**
     * Duplicate URNs are removed by joinUrns, so the link targets each document once.
     */
    private static String urnsOfItems(Collection<? extends AssemblyEntry> contigs) {
        List<URN> urns = new ArrayList<URN>();
        for (AssemblyEntry contig : contigs) {
            urns.add(contig.getUrn());
        }
        return joinUrns(urns);
    }

    /**
     * Keeps first occurrences in order and separates them with commas, e.g. u1, u2, u1 gives
     * "u1,u2". An empty collection gives an empty string, which callers treat as "no link".
     */
    private static String joinUrns(Collection<URN> urns) {
        StringBuilder s = new StringBuilder();
        boolean first = true;
        Set<URN> usedUrns = new HashSet<URN>();
        for (URN urn : urns) {
            if (usedUrns.contains(urn)) {
                continue;
            }
            if (!first) {
                s.append(",");
            } else {
                first = false;
            }
            s.append(urn.toString());
            usedUrns.add(urn);
        }
        return s.toString();
    }

    /**
     * More than 100 items become one summary line. Otherwise each item becomes a list element, or,
     * without list tags, a line ending in a break.
     */
    private void appendItemList(StringBuilder sb, List<? extends AssemblyEntry> items, boolean useListTags, boolean useShortItemName, boolean includeActionTags) {
        if (useListTags) {
            sb.append("<ul>");
        }
        if (items.size() > maxListedItems) {
            if (useListTags) {
                appendReadsLink(sb, items, null, "li");
            } else {
                appendReadsLink(sb, items, null);
            }
        } else {
            for (AssemblyEntry item : items) {
                if (useListTags) {
                    appendItem(sb, item, false, useShortItemName, includeActionTags, "li");
                } else {
                    appendItem(sb, item, true, useShortItemName, includeActionTags);
                }
            }
        }
        if (useListTags) {
            sb.append("</ul>");
        }
    }


    /**
     * Opening tags are written in the given order and closing tags in reverse, e.g. "b", "li"
     * gives <b><li>…</li></b>. The item is printed as a plain name when a short name is requested
     * for a contained URN or when action tags are off; otherwise it links to its own URN.
     */
    private void appendItem(StringBuilder sb, AssemblyEntry item, boolean addLinebreak, boolean useShortItemName, boolean includeActionTags, String... containerTags) {
        List<String> containerTagList = Arrays.asList(containerTags);
        for (String tag : containerTagList) {
            sb.append("<").append(tag).append(">");
        }
        URN urn = item.getUrn();
        if (useShortItemName && containedDocumentUrns.contains(urn)) {
            sb.append(item.getName());
        } else if (includeActionTags) {
            sb.append("<a href=\"").append(urn.toString()).append("\">")
                    .append(item.getName())
                    .append("</a>");
        } else {
            sb.append(item.getName());
        }

        Collections.reverse(containerTagList);
        for (String tag : containerTagList) {
            sb.append("</").append(tag).append(">");
        }
        if (addLinebreak) {
            sb.append("<br>");
        }
    }

}
