/*
 * Represents one BLAST hit from an NCBI search as a document, adding a sequence type taken from
 * the program's summary sequence type to the shared hit behavior. The type is written to XML as an
 * isProtein flag and read back in fromXML to choose the database type. The description is parsed
 * into an extra organism field, and the URN is built from an identifier found in the hit id.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.SequenceIdUtils;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class NcbiBlastHitDocument extends AbstractBlastHitDocument {
    private SequenceType sequenceType;
    private final static String IS_PROTEIN_KEY="isProtein";
    /**
     * Leaves sequenceType null until fromXML sets it from the stored flag.
     */
    public NcbiBlastHitDocument() {
    }

    /**
     * Both constructors derive the database type and sequenceType from program.summarySequenceType
     * and take the hit definition from the alignment element.
     */
    public NcbiBlastHitDocument(Element alignmentElement, QueryData queryData, String database, int hitId, BlastProgram program, int sequenceLength) throws HitRetrievalException {
        super(alignmentElement, queryData, database, hitId, DatabaseType.fromSequenceType(program.summarySequenceType), program, sequenceLength, getHitDefinition(alignmentElement));
        this.sequenceType = program.summarySequenceType;
    }

    public NcbiBlastHitDocument(Element alignmentElement, SequenceSelectionWithDocuments queryDoc, SequenceDocument querySequence, String database, int hitId, BlastProgram program, int sequenceLength) throws HitRetrievalException {
        super(alignmentElement, queryDoc, querySequence, database, hitId, DatabaseType.fromSequenceType(program.summarySequenceType), program, sequenceLength, getHitDefinition(alignmentElement));
        this.sequenceType = program.summarySequenceType;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // Background: when we merge the versions together we take the biggest so we need to add what we
        // think is the minimum of what this object supports - then we call super which will make it support the same as
        // the parent
        Geneious.MajorVersion thisSupportedVersion = Geneious.MajorVersion.Version6_0;

        Geneious.MajorVersion superVersionSupport = super.getVersionSupport(versionSupportType);
        // Taking the maximum keeps the result at Version6_0 or higher.
        return Geneious.MajorVersion.max(thisSupportedVersion, superVersionSupport);
    }

    @Override
    public Element toXML(Geneious.MajorVersion targetGeneiousVersion, ProgressListener progress) {
        //write to XML, a boolean flag that describes whether the database was protein
        Element toReturn = super.toXML(targetGeneiousVersion, progress);
        // The flag is added only when the parent XML lacks it and the type is known; it is true
        // for amino acid and false otherwise.
        if(toReturn.getChild(IS_PROTEIN_KEY)==null && sequenceType!=null){
            Utils.addChild(toReturn, IS_PROTEIN_KEY, Boolean.valueOf(sequenceType==SequenceType.AMINO_ACID).toString());
        }
        return toReturn;

    }

    /**
     * Retrieves the sequenceType flag from the XML. If not available, returns null
     */
    private static SequenceType getSequenceType(Element element) {
        Element proteinFlag = element.getChild(IS_PROTEIN_KEY);
        if(proteinFlag==null) return null;
        // Boolean.valueOf accepts true in any letter case; any other text means nucleotide.
        if(Boolean.valueOf(proteinFlag.getText())){
            return SequenceType.AMINO_ACID;
        }else{
            return SequenceType.NUCLEOTIDE;
        }
    }

    @Override
    public Object getFieldValue(String code) {
        if(code.equals(DocumentField.ORGANISM_FIELD.getCode()))
            return getOrganism();
        return super.getFieldValue(code);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        // Copies the parent's list before adding ORGANISM_FIELD, so the parent's list is left
        // untouched.
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        fields.add(DocumentField.ORGANISM_FIELD);
        return fields;
    }

    /**
     * Builds the object from XML.
     */
    public void fromXML(Element sequenceElement) throws XMLSerializationException {
        sequenceType = getSequenceType(sequenceElement);
        // A missing flag passes a null database type to loadFromElement.
        super.loadFromElement(sequenceElement, sequenceType==null ? null : DatabaseType.fromSequenceType(getSequenceType(sequenceElement)));
    }

    /**
     * @return a string describing the source organism of the gene (e.g. Mus musculus)
     */
    public String getOrganism() {
        String definition = getDescription();
        // When present, text inside the first pair of square brackets is used; without brackets,
        // hits from a protein database give null.
        int openSquareBracket = definition.indexOf("[");
        int closeSquareBracket = definition.indexOf("]");
        if(openSquareBracket >= 0 && closeSquareBracket > openSquareBracket) {
            definition = definition.substring(openSquareBracket + 1, closeSquareBracket);
        }
        else {
            if(getProgram() != null && getProgram().databaseSequenceType == SequenceType.AMINO_ACID) {
                return null;
            }
        }

        // Anything from the first round bracket on is dropped.
        int openRoundBracket = definition.indexOf('(');
        if(openRoundBracket >= 0) {
            definition = definition.substring(0, openRoundBracket);
        }

        // The organism is the first two space-separated words, or three when the text starts with
        // PREDICTED:. For example, hypothetical protein [Mus musculus] gives Mus musculus, a
        // nucleotide hit titled Homo sapiens chromosome 5 (clone) gives Homo sapiens, and
        // PREDICTED: Mus musculus gene gives PREDICTED: Mus musculus. Text with no space, or one
        // that starts with a space, gives null.
        int firstSeparator = definition.indexOf(' ');
        if(firstSeparator > 0) {
            int secondSeparator = definition.indexOf(' ', firstSeparator + 1);
            if (definition.startsWith("PREDICTED:")){
                int previousSeparator=secondSeparator;
                secondSeparator = definition.indexOf(' ', previousSeparator + 1);
            }
            if(secondSeparator > 0) {
                return definition.substring(0, secondSeparator);
            }
            return definition;
        }
        return null;
    }

    @Override
    public URN getURN() {
        // gi is tried first, ahead of the prefixes from SequenceIdUtils.idPrefixes; when no
        // identifier is found there is no URN.
        ArrayList<String> prefix =new ArrayList<String> ();
        prefix.add(0,"gi");
        prefix.addAll(SequenceIdUtils.idPrefixes);
        String urnSting = SequenceIdUtils.findIdentifierIn(getHitId(),prefix,false);
        //none found
        if (urnSting==null || urnSting.length()==0) return null;
        return new URN("blast", "genbank", urnSting);
    }
}
