/*
 * Describes one sequence record for GenBank flat-file export. Setters store export options as
 * flags, and subclasses answer the abstract getters from their own source. getNotes and
 * getFeatureMap pass stored options to subclass hooks (filterNotes, buildFeatureMap) on every
 * call. includesSequence and includesAltSequence combine a subclass's contig classification with
 * the fullContig flag.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public abstract class DocumentInfo {
    private boolean fullContig;
    private boolean includeFeatures;
    private boolean useLocusName = false;
    private boolean includeDate;
    private boolean includeAnnotations;
    private boolean includeSourceInfo;
    private List<DocumentNote> notes;

    public void setFullContig(boolean fullContig) {
        this.fullContig = fullContig;
    }
    
    public void setIncludeAnnotations(boolean includeAnnotations) {
       this.includeAnnotations = includeAnnotations;
    }

    public boolean isIncludeAnnotations() {
        return includeAnnotations;
    }

    public void setIncludeSourceInfo(boolean b) {
        includeSourceInfo = b;
    }

    public boolean isIncludeSourceInfo() {
        return includeSourceInfo;
    }

    public void setIncludeFeatures(boolean includeFeatures) {
        this.includeFeatures = includeFeatures;
    }

    public boolean isIncludeFeatures() {
        return includeFeatures;
    }

    public void setIncludeDate(boolean includeDate) {
        this.includeDate = includeDate;
    }

    public boolean isIncludeDate() {
        return includeDate;
    }

    public void setNotes(List<DocumentNote> notes) {
        this.notes = notes;
    }

    /**
     * Null is returned when no notes were requested, not an empty list. Otherwise the subclass
     * filters the list afresh on each call.
     */
    public List<DocumentNote> getNotes() {
        if(notes == null) {
            return null;
        }
        else {
            return filterNotes(notes);
        }
    }

    abstract List<DocumentNote> filterNotes(List<DocumentNote> notes);

    abstract boolean isContigFull();

    /**
     * Only subclasses that can hold an alt-seq element override this hook and isAltSummary.
     */
    boolean isAltFull() {
        return false;
    }

    abstract boolean isContigSummary();

    public boolean isAltSummary() {
        return false;
    }

    /**
     * -1 means the record has no contig length to report.
     */
    public int getContigLength() {
        return -1;
    }

    public Map<SequenceAnnotation, String> getFeatureMap() throws GenBankDocumentException {
        // The includeAnnotations flag set by the factory is passed through, so callers need not
        // pass it again.
        return buildFeatureMap(includeAnnotations);
    }

    protected abstract Map<SequenceAnnotation, String> buildFeatureMap(boolean includeAnnotations)
            throws GenBankDocumentException;

    public abstract String getDisplayName();

    public boolean includesSequence() {
        // Summary contigs include the sequence unless they carry alt-seq data. Full contigs
        // include it only when the fullContig option is set. For example, a full contig exported
        // with fullContig false gives false.
        return (isContigSummary() && !isAltSummary()) || (isContigFull() && fullContig);
    }
    public boolean includesAltSequence() {
        // Alt-seq summaries always include the alt sequence, while alt-seq full records need the
        // fullContig option.
        return isAltSummary() || (isAltFull() && fullContig);
    }


    public abstract String getContig() throws GenBankDocumentException;

    /**
     * Non-contig records have no alt-seq element and no WGS text, so they return null and "".
     */
    public Element getAltSeqElement() {
        return null;
    }

    public String getWgsText() {
        return "";
    }

    protected static String formatWithQualifier(String item, String qualifier) {
        // ("Mus musculus", "mouse") gives "Mus musculus (mouse)". An empty qualifier gives the
        // item alone, and a null item gives null.
        return item == null ? null : item + ("".equals(qualifier) ? "" : (" (" + qualifier + ")"));
    }

    protected String valueToString(Object value) {
        // Null becomes "", so callers can concatenate the result directly.
        return value == null ? "" : value.toString();
    }

    public abstract String getSource();

    public abstract String getVersion();

    public abstract String getExtraField();

    public abstract String getOrganism();

    public abstract String getTaxonomy();

    public abstract String getComment();

    public abstract String getAccession();

    protected static String formatDate(Date date) {
        // The pattern gives a two-digit day, a month abbreviation in the default locale and a
        // four-digit year. A null date is replaced by the current time.
        return new SimpleDateFormat("dd-MMM-yyyy").format(date == null ? new Date() : date);
    }

    public abstract List<String> getKeywords();

    public abstract List<Reference> getReferences();

    public abstract CharSequence getSequenceCharacters();

    public abstract boolean isCircular();

    public abstract SequenceDocument getSequenceDocument();

    public abstract String getDescription();

    public abstract com.nordedex.fileimportexport.genbank.GenBankLocus getGenBankRecord() throws GenBankDocumentException;

    public abstract String getName();

    public abstract int getLength() throws GenBankDocumentException;

    public abstract String getStrandedness();

    public abstract String getMoleculeType();

    public abstract String getTopology();

    public abstract String getDivision();

    public abstract String getModifiedDate();

    public abstract String getSegment();

    public abstract String getCreationDate();

    public void setUseLocusName(boolean useLocusName) {
        this.useLocusName = useLocusName;
    }

    public boolean isUseLocusName() {
        return useLocusName;
    }
}
