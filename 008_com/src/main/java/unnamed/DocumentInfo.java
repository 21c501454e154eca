package unnamed;

import com.nordedex.fileimportexport.genbank.GenBankReference;
import com.nordedex.fileimportexport.genbank.SequenceSummary;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class for collecting information about a document for writing it to a GenBank file.
 */
public abstract class DocumentInfo {
    /**
     * contig chooses contig annotations in getAnnotations(); strict lets a downloaded contig count
     * as a contig export.
     */
    private boolean strict, contig;

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setContig(boolean contig) {
        this.contig = contig;
    }

    abstract boolean isContigDownloaded();

    abstract boolean isContigPending();

    public abstract String getAccession();

    public abstract String getDescription();

    public abstract SequenceSummary getSummary() throws GenBankDocumentException;

    /**
     * @return a <code>Map</code> of annotations to the accessions they were derived from
     */
    public Map<SequenceAnnotation, String> getAnnotations() throws GenBankDocumentException {
        return loadAnnotations(contig);
    }

    protected abstract Map<SequenceAnnotation, String> loadAnnotations(boolean includeContigAnnotations) throws GenBankDocumentException;

    public abstract String getCreationDateText();

    public abstract String getName();

    public abstract int getLength() throws GenBankDocumentException;

    /**
     * Returns a three letter string indicating the strandedness: <code>ds-</code>, <code>ss-</code>,
     * <code>ms-</code> or <code>   </code>
     */
    public abstract String getStrandedness();

    public abstract String getMoleculeType();

    public abstract String getTopology();

    public abstract String getDivision();

    public abstract String getModifiedDate();

    public abstract String getSegment();

    /**
     * Gives e.g. "05-Mar-2021" in the default locale; a new formatter per call is needed because
     * SimpleDateFormat is not thread-safe.
     */
    protected static String formatDate(Date date) {
        //We play safe with the date... if we can't find one, just stick in the current one
        if(date == null) date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        return sdf.format(date);
    }

    public abstract List<String> getKeywords();

    public abstract List<GenBankReference> getReferences();

    public abstract CharSequence getSequence();

    public boolean isContigExport() {
        // A pending contig always exports as a contig; a downloaded one only does so when strict
        // is set.
        return isContigPending() || isContigDownloaded() && strict;
    }

    public abstract String getContig() throws GenBankDocumentException;

    protected static String appendQualifier(String value, String qualifier) {
        // A null value stays null; an empty qualifier adds nothing, e.g. ("Homo sapiens", "human")
        // gives "Homo sapiens (human)".
        return value == null ? null : value + ("".equals(qualifier) ? "" : " (" + qualifier + ")");
    }

    protected String toText(Object property) {
        // Null becomes "" rather than null, so callers never see null from this.
        return property == null ? "" : property.toString();
    }

    public abstract String getSource();

    public abstract String getOrganism();

    public abstract String getTaxonomy();

    public abstract String getComment();

    public abstract String getAccessionVersion();
}
