/*
 * Base type for the metadata used to write a GenBank record. Subclasses supply accession, dates,
 * locus, annotations, sequence text and so on, while this class holds export options set by the
 * caller. Those options are flags that default to false and a note list that defaults to null.
 * getAnnotations and getNotes combine them with the subclass hooks loadAnnotations and
 * filterNotes, so the setters must be called before those getters for the options to take effect.
 * shouldMarkComplete and shouldMarkCompleteGenome combine the complete flag with the subclass's
 * isComplete, isSequenceOnly, isAlignmentOnly and isCompleteGenome answers.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankRecord;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public abstract class DocumentInfo {
    private boolean complete;


    private boolean circular;
    private boolean suppressed = false;
    private boolean reverse;
    private boolean includeFeatures;
    private boolean includeQualifiers;
    private boolean partial;
    private List<DocumentNote> notes;

    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    public final void setIncludeFeatures(boolean includeFeatures) {
        this.includeFeatures = includeFeatures;
    }

    public final void setPartial(boolean partial) {
        this.partial = partial;
    }

    public final boolean isPartial() {
        return partial;
    }

    public final void setCircular(boolean circular) {
        this.circular = circular;
    }

    public final boolean isCircular() {
        return circular;
    }

    public final void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public final boolean isReverse() {
        return reverse;
    }

    public final void setNotes(List<DocumentNote> notes) {
        this.notes = notes;
    }

    /**
     * Returns null while no notes are set. Otherwise the subclass filter runs again on every call
     * over the stored list.
     */
    public final List<DocumentNote> getNotes() {
        if(notes == null) {
            return null;
        }
        return filterNotes(notes);
    }

    abstract List<DocumentNote> filterNotes(List<DocumentNote> swissProtNotes);

    abstract boolean isComplete();

    boolean isSequenceOnly() {
        return false;
    }

    abstract boolean isAlignmentOnly();

    public boolean isCompleteGenome() {
        return false;
    }

    public int getSequenceIndex() {
        return -1;
    }

    public abstract String getAccession();
    public abstract String getDescription();
    public abstract GenBankRecord getGenBankRecord() throws GenBankDocumentException;

    /**
     * Passes the flags as they are currently set; both stay false until setIncludeFeatures or
     * setIncludeQualifiers is called.
     */
    public final Map<SequenceAnnotation, String> getAnnotations() throws GenBankDocumentException {
        return loadAnnotations(includeFeatures, includeQualifiers);
    }

    protected abstract Map<SequenceAnnotation, String> loadAnnotations(boolean includeFeatures, boolean includeQualifiers) throws GenBankDocumentException;

    public abstract String getCreationDate();

    public abstract String getLocus();

    public abstract int getLength() throws GenBankDocumentException;

    public abstract String getDivision();

    public abstract String getMoleculeTypeName();

    public abstract String getSource();

    public abstract String getDefinition();

    public abstract String getModifiedDate();

    public abstract String getVersion();

    /**
     * Formats as day, abbreviated month and four-digit year, with the month name in the default
     * locale. A null date is replaced by the current time. A new formatter is made per call, so no
     * formatter is shared between callers.
     */
    protected final String formatDate(Date date) {
        DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        if(date == null) {
            date = new Date();
        }
        return df.format(date);

    }

    public abstract List<String> getKeywords();

    public abstract List<Reference> getReferences();

    public abstract CharSequence getSequenceText();

    public abstract boolean isLinear();

    public abstract SequenceDocument getSequenceDocument();

    /**
     * True when the subclass is alignment-only and not a complete genome, or when the subclass
     * reports isComplete and the complete flag has been set.
     */
    public final boolean shouldMarkComplete() {
        return (isAlignmentOnly() && !isCompleteGenome()) || (isComplete() && complete);
    }

    /**
     * Because && binds tighter than ||, a complete genome always qualifies; otherwise the result
     * needs isSequenceOnly together with the complete flag.
     */
    public final boolean shouldMarkCompleteGenome() {
        return isCompleteGenome() || isSequenceOnly() && complete;
    }

    public abstract String getNcbiContig() throws GenBankDocumentException;

    public Element getXml() {
        return null;
    }

    public String getSourceText() {
        return "";
    }

    /**
     * A null base yields null, and an empty qualifier leaves the base unchanged. Otherwise the
     * qualifier is appended in parentheses, so "A" and "b" give "A (b)".
     */
    protected final String joinWithQualifier(String base, String qualifier) {
        if(base == null) {
            return null;
        }
        return base + ("".equals(qualifier) ? "" : " (" + qualifier + ")");
    }

    protected final String toStringOrEmpty(Object object) {
        return object == null ? "" : object.toString();
    }

    public abstract String getDisplayTitle();

    public abstract String getComment();

    public abstract String getPrimaryAccession();

    public abstract String getOrganism();

    public abstract String getTaxonomy();

    public abstract String getProject();

    public abstract String getDisplayName();

    public final void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public final boolean isSuppressed() {
        return suppressed;
    }

    final void setIncludeQualifiers(boolean includeQualifiers) {
        this.includeQualifiers = includeQualifiers;
    }
}
