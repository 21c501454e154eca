/*
 * Describes a sequence at a numbered position inside another document for GenBank export. Two
 * delegates split the work. annotatedInfo, built from the positioned document, answers accession,
 * description, molecule type, dates, organism, taxonomy and notes whenever it exists. fallbackInfo
 * answers every sequence-level value and stands in for annotatedInfo when there is none. If the
 * positioned document holds a GenBank document, fallbackInfo describes that GenBank document
 * instead of the given sequence.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class ExportSequenceInfo extends DocumentInfo {
    private final DocumentInfo fallbackInfo;
    private final AnnotatedDocumentInfo annotatedInfo;
    private final SequenceDocument sequence;
    private final AnnotatedPluginDocument annotatedDocument;
    private final int index;

    ExportSequenceInfo(SequenceDocument sequence, AnnotatedPluginDocument annotatedDoc, int index, AnnotatedPluginDocument positionedDoc) throws IOException {
        this.sequence = sequence;
        this.annotatedDocument = annotatedDoc;
        this.index = index;
        // AnnotatedDocumentInfo loads the positioned document's sequence, so a load failure
        // surfaces here as IOException.
        this.annotatedInfo = positionedDoc == null ? null : new AnnotatedDocumentInfo(positionedDoc);

        if(positionedDoc != null) {
            // A document that can't be loaded gives null, which fails the instanceof test and
            // selects PlainSequenceInfo.
            PluginDocument pluginDocument = positionedDoc.getDocumentOrNull();
            if(pluginDocument instanceof GenBankSequenceDocument) {
                fallbackInfo = new GenBankDocumentInfo((GenBankSequenceDocument)pluginDocument);
            }
            else {
                fallbackInfo = new PlainSequenceInfo(sequence, true);
            }
        }
        else {
            fallbackInfo = new PlainSequenceInfo(sequence, true);
        }
    }

    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> notes) {
        if (annotatedInfo != null) {
            return annotatedInfo.filterNotes(notes);
        } else {
            return fallbackInfo.filterNotes(notes);
        }
    }

    @Override
    boolean isContigFull() {
        return false;
    }

    @Override
    boolean isContigSummary() {
        return false;
    }

    /**
     * AnnotatedDocumentInfo already falls back to a URN and never returns null, so the
     * "geneious|<urn>:<index>" form can only come from fallbackInfo. Index 3 yields a value ending
     * in ":3".
     */
    public String getAccession() {
        String accession = getPrimaryInfo().getAccession();
        // Without an accession, identify the sequence by its containing document and position
        return accession == null ? "geneious|" + annotatedDocument.getURN() + ":" + index : accession;
    }

    public String getDescription() {
        return getPrimaryInfo().getDescription();
    }

    /**
     * Document-level getters go through here, while sequence-level getters use fallbackInfo
     * directly.
     */
    private DocumentInfo getPrimaryInfo() {
        return annotatedInfo == null ? fallbackInfo : annotatedInfo;
    }

    public com.nordedex.fileimportexport.genbank.GenBankLocus getGenBankRecord() throws GenBankDocumentException {
        // The locus line comes from fallbackInfo, whose accession can differ from the one returned
        // by getAccession.
        return fallbackInfo.getGenBankRecord();
    }

    protected Map<SequenceAnnotation, String> buildFeatureMap(boolean includeAnnotations) throws GenBankDocumentException {
        return fallbackInfo.buildFeatureMap(includeAnnotations);
    }

    public String getName() {
        return fallbackInfo.getName();
    }

    public int getLength() throws GenBankDocumentException {
        return fallbackInfo.getLength();
    }

    public String getStrandedness() {
        return fallbackInfo.getStrandedness();
    }

    public String getMoleculeType() {
        return getPrimaryInfo().getMoleculeType();
    }

    public String getTopology() {
        return fallbackInfo.getTopology();
    }

    public String getDivision() {
        return fallbackInfo.getDivision();
    }

    public String getModifiedDate() {
        return getPrimaryInfo().getModifiedDate();
    }

    public String getSegment() {
        return fallbackInfo.getSegment();
    }

    public String getCreationDate() {
        return getPrimaryInfo().getCreationDate();
    }

    public List<String> getKeywords() {
        return fallbackInfo.getKeywords();
    }

    public List<Reference> getReferences() {
        return fallbackInfo.getReferences();
    }

    public CharSequence getSequenceCharacters() {
        return fallbackInfo.getSequenceCharacters();
    }

    public boolean isCircular() {
        return fallbackInfo.isCircular();
    }

    public SequenceDocument getSequenceDocument() {
        return fallbackInfo.getSequenceDocument();
    }

    /**
     * isContigFull and isContigSummary are false here, so export never expects a contig from this
     * type.
     */
    public String getContig() throws GenBankDocumentException {
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    public String getSource() {
        return fallbackInfo.getSource();
    }


    public String getVersion() {
        return fallbackInfo.getVersion();
    }

    public String getExtraField() {
        return fallbackInfo.getExtraField();
    }

    public String getOrganism() {
        return getPrimaryInfo().getOrganism();
    }

    public String getTaxonomy() {
        return getPrimaryInfo().getTaxonomy();
    }

    public String getComment() {
        return fallbackInfo.getComment();
    }

    /**
     * The display name includes the position fallback, because getAccession supplies it.
     */
    public String getDisplayName() {
        return getAccession();
    }
}
