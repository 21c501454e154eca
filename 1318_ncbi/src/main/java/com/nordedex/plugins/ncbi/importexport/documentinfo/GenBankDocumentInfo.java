/*
 * Answers export queries for a GenBank document mainly from its stored elements: length,
 * strandedness, division, segment, source, comment, contig, alt-seq and references. Accession,
 * description, molecule type, dates, organism, taxonomy and notes come from the enclosing
 * annotated document when one is found, and otherwise from a PlainSequenceInfo. It also classifies
 * contigs as full or summary, with or without alt-seq data, which drives the DocumentInfo
 * inclusion rules. For alt-seq contigs it formats WGS and WGS_SCAFLD lines.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.contig.ContigSource;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

class GenBankDocumentInfo extends DocumentInfo {
    private final GenBankSequenceDocument document;
    private final AnnotatedPluginDocument annotatedDoc;
    private final AnnotatedDocumentInfo annotatedInfo;
    private final PlainSequenceInfo sequenceInfo;

    GenBankDocumentInfo(GenBankSequenceDocument genBankSequenceDocument) throws IOException {
        this.document = genBankSequenceDocument;
        // The lookup can give null when no annotated document contains this one, and every
        // primary-info getter then uses sequenceInfo.
        annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(genBankSequenceDocument);
        annotatedInfo = annotatedDoc == null ? null : new AnnotatedDocumentInfo(annotatedDoc);
        sequenceInfo = new PlainSequenceInfo(genBankSequenceDocument, false);
    }

    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> notes) {
        if (annotatedInfo != null) {
            return annotatedInfo.filterNotes(notes);
        }
        // Without an enclosing document, null is returned rather than an empty list, so getNotes
        // yields null as well.
        return null;
    }

    @Override
    boolean isContigFull() {
        return isContig() && document instanceof GenBankContigFullSequence;
    }

    @Override
    boolean isContigSummary() {
        return isContig() && document instanceof GenBankContigSummarySequence;
    }

    boolean isAltFull() {
        return hasAltSeq() && document instanceof GenBankContigFullSequence;
    }

    private boolean isContig() {
        // A record counts as a contig only if it is a contig type and also has contig element
        // text.
        return document instanceof GenBankContigSequence &&
                document.getElementText("contig") != null;
    }

    public boolean isAltSummary() {
        return hasAltSeq() && document instanceof GenBankContigSummarySequence;
    }

    /**
     * A length is reported only for contigs with WGS_SCAFLD alt-seq items, and it is read from the
     * stored length element. Every other record gives -1.
     */
    public int getContigLength() {
        if(!(document instanceof GenBankContigSequence)) {
            return -1;
        }
        if (ContigSource.findAltSeqItems((GenBankContigSequence) document, "WGS_SCAFLD") == null) {
            return -1;
        } else {
            return Integer.parseInt((String) document.getElementText("length"));
        }
    }

    private boolean hasAltSeq() {
        return document instanceof GenBankContigSequence && document.getElementText("alt-seq") != null;
    }

    private DocumentInfo getPrimaryInfo() {
        return annotatedInfo == null ? sequenceInfo : annotatedInfo;
    }

    public String getAccession() {
        return getPrimaryInfo().getAccession();
    }

    public String getDescription() {
        return getPrimaryInfo().getDescription();
    }

    public com.nordedex.fileimportexport.genbank.GenBankLocus getGenBankRecord() throws GenBankDocumentException {
        // The locus line uses the primary accession and the current sequence length, not the
        // stored length that getLength may return.
        return new com.nordedex.fileimportexport.genbank.GenBankLocus(getAccession(), document.getSequenceLength(),
                document.isCircular());
    }

    protected Map<SequenceAnnotation, String> buildFeatureMap(boolean includeAnnotations) throws GenBankDocumentException {
        return sequenceInfo.buildFeatureMap(includeAnnotations);
    }

    public String getName() {
        return document.getName();
    }

    /**
     * The stored length is trusted only while the sequence is unedited and the stored value is
     * non-empty. An edited sequence whose stored length is "5000" reports its current length
     * instead.
     */
    public int getLength() throws GenBankDocumentException {
        if (!document.isSequenceEdited()) {
            String value = (String) document.getElementText("length");
            if (value != null && !"".equals(value)) {
                return Integer.parseInt(value);
            }
        }
        return document.getSequenceLength();
    }

    public String getStrandedness() {
        // Only the first letter is checked, ignoring case, so "double" gives "ds-", "Single" gives
        // "ss-" and "mixed" gives "ms-". Anything else, including null, gives three spaces, which
        // keeps the same width.
        String strandedness = (String) document.getElementText("strandedness");
        if (matchesStrandChar(strandedness, 'd')) {
            return "ds-";
        } else if (matchesStrandChar(strandedness, 's')) {
            return "ss-";
        } else if (matchesStrandChar(strandedness, 'm')) {
            return "ms-";
        } else {
            return "   ";
        }
    }

    private boolean matchesStrandChar(String value, char ds_) {
        if (value == null || "".equals(value)) {
            return false;
        }
        char c = Character.toUpperCase(value.charAt(0));
        return c == Character.toUpperCase(ds_);
    }

    public String getMoleculeType() {
        return getPrimaryInfo().getMoleculeType();
    }

    public String getTopology() {
        return document.isCircular() ? "circular" : "linear";
    }

    public String getDivision() {
        return (String) document.getElementText("division");
    }

    public String getModifiedDate() {
        return getPrimaryInfo().getModifiedDate();
    }

    public String getSegment() {
        return (String) document.getElementText("segment");
    }

    public String getCreationDate() {
        return getPrimaryInfo().getCreationDate();
    }

    public List<String> getKeywords() {
        return document.getKeywords();
    }

    public List<Reference> getReferences() {
        ReferenceParser referenceParser = new ReferenceParser(document.getXmlPrefix());
        return referenceParser.parseReferences(document.getElement("references"));
    }

    public CharSequence getSequenceCharacters() {
        return SequenceUtilities.asDna(document.getCharSequence());
    }

    public boolean isCircular() {
        return document.isCircular();
    }

    public SequenceDocument getSequenceDocument() {
        return document;
    }

    public String getContig() throws GenBankDocumentException {
        return (String) document.getElementText("contig");
    }

    public Element getAltSeqElement() {
        // The JDOM clone is detached from the document, so callers can change it or attach it
        // elsewhere without altering the stored XML.
        return (Element) document.getElement("alt-seq").clone();
    }

    /**
     * WGS lines are written before WGS_SCAFLD lines. Each label is padded to 12 characters, as in
     * "WGS         AAAA01000001-AAAA01000050", and each line ends with the platform line
     * separator.
     */
    public String getWgsText() {
        String wgsText = "";
        for (String accession : getAltSeqAccessions("WGS")) {
            wgsText += "WGS         " + accession + System.getProperty("line.separator");
        }
        String scaffoldText = "";
        for (String accession : getAltSeqAccessions("WGS_SCAFLD")) {
            scaffoldText += "WGS_SCAFLD  " + accession + System.getProperty("line.separator");
        }
        return wgsText + scaffoldText;
    }

    private List<String> getAltSeqAccessions(String altSeqType) {
        // The cast means this works only on contig documents. A null result for an absent type
        // becomes an empty list.
        List<Element> altSeqElements = ContigSource.GenBankContigSource.getAltSeqItems((GenBankContigSequence) document, altSeqType);
        if (altSeqElements == null) {
            return Collections.emptyList();
        }
        List<String> accessions = new ArrayList<String>();
        for (Element altSeqElement : altSeqElements) {
            final String firstAccn = getChildTextWithPrefix(altSeqElement, "AltSeqItem_first-accn");
            final String lastAccn = getChildTextWithPrefix(altSeqElement, "AltSeqItem_last-accn");

            // A range prints as "first-last" when a last accession exists, and otherwise as the
            // first accession alone.
            accessions.add(lastAccn == null ? firstAccn : firstAccn + "-" + lastAccn);
        }
        return accessions;
    }

    private String getChildTextWithPrefix(Element altSeqElement, String tagName) {
        // Child names carry the document's XML prefix, so the same tag is found whatever prefix
        // the document uses.
        return altSeqElement.getChildText(document.getXmlPrefix() + tagName);
    }

    public String getSource() {
        return (String) document.getElementText("source");
    }

    public String getVersion() {
        return document.getVersion();
    }

    public String getExtraField() {
        return document.getExtraField();
    }

    public String getOrganism() {
        return getPrimaryInfo().getOrganism();
    }

    public String getTaxonomy() {
        return getPrimaryInfo().getTaxonomy();
    }

    public String getComment() {
        return (String) document.getElementText("comment");
    }

    /**
     * The result is the accession.version followed by two spaces and the GI, as in "NM_000001.1
     * GI:12345". Without an accession it is "GI:12345", and without a GI it is the accession,
     * which may be null.
     */
    public String getDisplayName() {
        String name = document.getAccessionVersion();
        String gi = document.getGiNumber();
        if (gi != null) {
            name = (name == null ? "" : (name + "  ")) + "GI:" + gi;
        }
        return name;
    }
}
