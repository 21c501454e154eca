/*
 * Describes a GenBankSequenceDocument for GenBank export. Most values come straight from the
 * document or its stored XML, while accession, description, molecule type, dates, organism and
 * taxonomy go through delegate(): the AnnotatedDocumentInfo of the containing annotated document
 * when one exists, or else a SequenceDocumentGenBankInfo over the same document. Contig state is
 * read from GenBankContigSequence documents, and the accession of a modified document gains a "
 * (modified)" marker.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Class which collects information to export and delegates to the underlying
 * <code>SequenceDocument</code>.
 */
class GenBankDocumentInfo extends DocumentInfo {
    private final GenBankSequenceDocument document;
    private final AnnotatedDocumentInfo annotatedInfo;

    private final AnnotatedPluginDocument annotatedDocument;
    private final SequenceDocumentGenBankInfo sequenceInfo;

    GenBankDocumentInfo(GenBankSequenceDocument document) throws IOException {
        this.document = document;

        this.annotatedDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(document);
        // Null when no annotated document contains this one; delegate() then falls back to
        // sequenceInfo.
        this.annotatedInfo = annotatedDocument == null ? null : new AnnotatedDocumentInfo(annotatedDocument);
        this.sequenceInfo = new SequenceDocumentGenBankInfo(document);
    }

    @Override
    boolean isContigDownloaded() {
        // A contig counts as downloaded or pending by its isDownloaded flag; any other document
        // class is neither.
        return document instanceof GenBankContigSequence && ((GenBankContigSequence)document).isDownloaded();
    }

    @Override
    boolean isContigPending() {
        return document instanceof GenBankContigSequence && !((GenBankContigSequence)document).isDownloaded();
    }

    private DocumentInfo delegate() {
        return annotatedInfo != null ? annotatedInfo : sequenceInfo;
    }

    @Override
    public String getAccession() {
        String accession = delegate().getAccession();
        // The marker is added only when the accession equals the document's own accession field
        // and the document is modified, e.g. "AB000001" becomes "AB000001 (modified)";
        // AnnotatedDocumentInfo strips it again when reading.
        if(accession != null && accession.equals(document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode())) && document.isModified()) {
            accession += " (modified)";
        }
        return accession;
    }

    @Override
    public String getDescription() {
        return delegate().getDescription();
    }

    @Override
    public LocusInfo getSummary() throws GenBankDocumentException {
        // Uses getAccession, so a modified document's locus name carries the marker too.
        return new LocusInfo(getAccession(), document.getSequenceLength(), document.isCircular());
    }

    @Override
    protected Map<SequenceAnnotation, String> loadAnnotations(boolean includeContigAnnotations) throws GenBankDocumentException {
        // Annotations always come from sequenceInfo, even when an annotated document is present.
        return sequenceInfo.loadAnnotations(includeContigAnnotations);
    }

    @Override
    public String getName() {
        return document.getName();
    }

    @Override
    public int getLength() throws GenBankDocumentException {
        return document.getSequenceLength();
    }

    @Override
    public String getStrandedness() {
        String strandedness = document.getStringFromXml("strandedness");
        // Only the first character is checked, ignoring case, e.g. "double" gives "ds-" and
        // "mixed" gives "ms-"; null, empty or other values give three spaces.
        if(matchesStrand(strandedness, 'd')) return "ds-";
        if(matchesStrand(strandedness, 's')) return "ss-";
        if(matchesStrand(strandedness, 'm')) return "ms-";
        return "   ";
    }

    private boolean matchesStrand(String strandedness1, char strandedness) {
        return strandedness1 != null && !"".equals(strandedness1) &&
               Character.toUpperCase(strandedness1.charAt(0)) == Character.toUpperCase(strandedness);
    }

    @Override
    public String getMoleculeType() {
        return delegate().getMoleculeType();
    }

    @Override
    public String getTopology() {
        return document.isCircular() ? "circular" : "linear";
    }

    @Override
    public String getDivision() {
        return document.getStringFromXml("division");
    }

    @Override
    public String getModifiedDate() {
        return delegate().getModifiedDate();
    }

    @Override
    public String getSegment() {
        return document.getStringFromXml("segment");
    }

    @Override
    public String getCreationDateText() {
        return delegate().getCreationDateText();
    }

    @Override
    public List<String> getKeywords() {
        return document.getKeywords();
    }

    @Override
    public List<Reference> getReferences() {
        // References are parsed from the stored "references" XML using the document's own XML type
        // prefix.
        return new ReferenceParser(document.getXmlType()).parseReferences(document.getFromXml("references"));
    }

    @Override
    public CharSequence getSequence() {
        return SequenceUtilities.asDna(document.getCharSequence());
    }

    @Override
    public String getContig() throws GenBankDocumentException {
        return document.getStringFromXml("contig");
    }

    @Override
    public String getSource() {
        return document.getStringFromXml("source");
    }

    @Override
    public String getOrganism() {
        return delegate().getOrganism();
    }

    @Override
    public String getTaxonomy() {
        return delegate().getTaxonomy();
    }

    @Override
    public String getComment() {
        return document.getStringFromXml("comment");
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public String getAccessionVersion() {
        String accessionVersion = document.getStringFromXml("accession-version");
        Element otherSeqIdsElement =document.getFromXml("other-seqids");
        if (otherSeqIdsElement != null) {
            List<Element> seqIds = document.getFromXml(otherSeqIdsElement, "Seqid");
            for (Element seqId : seqIds) {
                String id = seqId.getTextTrim();
                // The first Seqid starting with "gi" in any case is appended with '|' turned into
                // ':' and upper-cased: "AB1.1" plus "gi|12345" yields "AB1.1  GI:12345", with the
                // two spaces left out when the accession-version is empty.
                if("gi".equalsIgnoreCase(id.substring(0, 2))) {
                    id = id.replace('|', ':').toUpperCase();
                    accessionVersion += ("".equals(accessionVersion) ? "" : "  ") + id;
                    // Later gi identifiers are ignored.
                    break;
                }
            }
        }
        return accessionVersion;
    }
}
