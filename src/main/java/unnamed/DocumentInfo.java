/*
 * Abstract description of one record for GenBank flat export. Subclasses supply accession, locus,
 * annotations, dates, sequence and organism data. The base class holds two export flags, full
 * record and include features, and combines them with the contig, partial and invalid states to
 * decide whether a full or contig sequence must be fetched. It also has shared helpers for date
 * text and qualifiers.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public abstract class DocumentInfo {
    /**
     * Defaults to false; set it before calling needsFullSequence or needsContigSequence, which
     * read it.
     */
    private boolean fullRecord;
    private boolean includeFeatures;

    public void setFullRecord(boolean fullRecord) {
        this.fullRecord = fullRecord;
    }

    public void setIncludeFeatures(boolean includeFeatures) {
        this.includeFeatures = includeFeatures;
    }

    abstract boolean isFullContig();

    boolean isPartial(){
        return false;
    }

    abstract boolean isContigSummary();

    public boolean isInvalid(){
        return false;
    }

    public int getOffset() {
        return -1;
    }

    public abstract String getAccession();

    public abstract String getDescription();

    public abstract LocusInfo getLocusInfo() throws GenBankDocumentException;

    public Map<SequenceAnnotation, String> getAnnotations() throws GenBankDocumentException {
        // Passes the stored flag, so setIncludeFeatures must be called first; the default is
        // false.
        return collectAnnotations(includeFeatures);
    }

    protected abstract Map<SequenceAnnotation, String> collectAnnotations(boolean includeFeatures) throws GenBankDocumentException;

    public abstract String getCreationDateString();

    public abstract String getName();

    public abstract int getSequenceLength() throws GenBankDocumentException;

    public abstract String getFeatureIndent();

    public abstract String getMoleculeType();

    public abstract String getTopology();

    public abstract String getDivisionCode();

    public abstract String getModifiedDate();

    public abstract String getVersion();

    /**
     * A null date becomes the current date. The pattern gives a two-digit day, the month
     * abbreviation in the default locale and a four-digit year, with a new formatter made on each
     * call.
     */
    protected static String formatDate(Date date) {
        if(date == null) {
            date = new Date();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return dateFormat.format(date);
    }

    public abstract List<String> getKeywords();

    public abstract List<Reference> getReferences();

    public abstract CharSequence getSequenceAsDna();

    public boolean needsFullSequence() {
        // A valid contig summary always needs the full sequence; a full contig needs it only when
        // a full record is requested. For example, a full contig with fullRecord false gives
        // false.
        return  (isContigSummary() && !isInvalid()) || (isFullContig() && fullRecord);
    }

    public boolean needsContigSequence(){
        // An invalid record always needs the contig sequence; a partial one needs it only for a
        // full record.
        return isInvalid() || (isPartial() && fullRecord);
    }

    public abstract String getContig() throws GenBankDocumentException;

    public Element getXmlElement(){
        return null;
    }

    public String getLabel() {
        return "";
    }

    protected static String appendQualifier(String prefix, String qualifier) {
        // A null prefix gives null, an empty qualifier gives the prefix alone, and otherwise the
        // result is "prefix (qualifier)".
        return prefix == null ? null : prefix + ("".equals(qualifier) ? "" : " (" + qualifier + ")");
    }

    protected String toStringOrEmpty(Object obj){
        return obj == null ? "" : obj.toString();
    }

    public abstract String getOrganismDescription();

    public abstract String getOrganism();

    public abstract String getTaxonomy();

    public abstract String getVoucher();

    public abstract String getIdentifier();
}
