/*
 * Represents one hit from a local BLAST run, adding to the base hit document a name, a byte
 * address and a trimmed description pulled out of the hit's description text, plus a URN built
 * from the search inputs. Construction and fromXML both end by parsing the base description,
 * because those derived values are not written to XML themselves. toXML stores the summary type
 * and the URN suffix. fromXML must read the summary type before the base class initialises from
 * the element.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.SummaryDocumentType;
import com.nordedex.utilities.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

import unnamed.BlastDatabaseTypes;

public class LocalBlastHitDocument extends AbstractBlastHitDocument {
    private String urnSuffix = null;
    private SummaryDocumentType summaryType;
    
    private Long byteAddress = null;
    private String originalName = null;
    private String remainingDescription = null;

    /**
     * The greedy prefix means the last ByteAddress= in the text wins; group 3 is whatever follows
     * the comma after the digits.
     */
    private static final Pattern byteAddressPattern = Pattern.compile(".*ByteAddress=([0-9]+)(,(.*))?");
    /**
     * The captured name must be at least two characters long, and its closing quote must not
     * follow a backslash, so escaped quotes stay inside the name.
     */
    private static final Pattern originalNamePattern = Pattern.compile(".*GeneiousOriginalName=\"(.+[^\\\\])\"(,(.*))?");

    public LocalBlastHitDocument() {

    }

    @Override
    protected String parseHitName(Element partlyParsedHit) {
        String hitName = partlyParsedHit.getChildText("Hit_def");
        if(hitName != null) {
            String[] parts = hitName.split("\\s+");
            return parts[0].replace('_', ' ');
        }
        return null;
    }

    public LocalBlastHitDocument(Element partlyParsedHit, SequenceSelectionWithDocuments selectedSequence, SequenceDocument query, String database, int positionInResults, BlastProgram program, int queryIndex) throws HitRetrievalException {
        super(partlyParsedHit, selectedSequence, query, database, positionInResults, chooseSummaryType(database, program), program, queryIndex);
        this.urnSuffix = makeUrnSuffix(program.getNiceName(), database, query.getSequenceString(), positionInResults);
        summaryType = chooseSummaryType(database, program);
        parseDescription(getBaseDescription());
    }

    /**
     * Text before each match is dropped and only the text after it is kept. For example,
     * ByteAddress=1234,GeneiousOriginalName="abc",rest yields address 1234, name abc and
     * description rest. With no address, the address becomes -1 and the whole text goes on to the
     * name search.
     */
    private void parseDescription(String description) {
        this.remainingDescription = description;
        Matcher byteAddress = byteAddressPattern.matcher(remainingDescription);
        if (!byteAddress.find()){
            this.byteAddress = -1L;
        } else{
			this.byteAddress = Long.valueOf(byteAddress.group(1));
			//group(3) holds any text after the match and is null when nothing follows
			this.remainingDescription = "";
            String afterMatch = byteAddress.group(3);
            if(afterMatch != null) {
                this.remainingDescription = afterMatch;
            }
        }

        Matcher originalName = originalNamePattern.matcher(remainingDescription);
        if(!originalName.find()) {
            this.originalName = null;
        } else {
            this.remainingDescription = "";
            this.originalName = unescape(originalName.group(1));
            String afterMatch = originalName.group(3);
            if(afterMatch != null) {
                this.remainingDescription = afterMatch;
            }
        }
    }

    /**
     * Turns each backslash-quote pair back into a quote, and then each double backslash into a
     * single backslash.
     */
    public static String unescape(String original) {
        return original.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    @Override
    public String getDescription() {
        return remainingDescription;
    }

    public String getBaseDescription() {
        return super.getDescription();
    }

    /**
     * Valid only once the description has been parsed by the constructor or by fromXML; -1 means
     * no address was found.
     */
    public long getByteAddress() {
        return byteAddress;
    }

    @Override
    public String getName() {
        if(originalName == null) {
            return super.getName();
        }
        return originalName;
    }

    /**
     * An amino-acid summary type takes precedence over an amino-acid database. Otherwise the
     * choice is left to BlastDatabaseTypes for the named database.
     */
    private static SummaryDocumentType chooseSummaryType(String database, BlastProgram program) {
        if(program.summarySequenceType == SequenceType.AMINO_ACID) {
            return SummaryDocumentType.AMINO_ACID;
        }
        if(program.databaseSequenceType == SequenceType.AMINO_ACID) {
            return SummaryDocumentType.AMINO_ACID_DATABASE;
        }
        return BlastDatabaseTypes.getDatabaseType(database, program.databaseSequenceType);
    }

    @Override
    public Element toXML() {
        Element rootElement = super.toXML();
        // Each value is added only if the base class has not already written that element.
        if(rootElement.getChild("summaryDocumentType") == null) {
            Utilities.setChildText(rootElement, "summaryDocumentType", summaryType.toString());
        }
        if(rootElement.getChildText("urnSuffix") == null && urnSuffix != null) {
            Utilities.setChildText(rootElement, "urnSuffix", urnSuffix);
        }
        return rootElement;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        summaryType = SummaryDocumentType.fromString(rootElement.getChildText("summaryDocumentType"));
        super.initFromXML(rootElement, summaryType);
        urnSuffix = rootElement.getChildText("urnSuffix");
        parseDescription(getBaseDescription());
    }

    public URN getURN() {
        return new URN("blast", "local", urnSuffix);
    }

    /**
     * Encodes database:program:query:position in Base64, for example nt:blastn:ACGT:3, so
     * identical search inputs give identical URNs.
     */
    private static String makeUrnSuffix(String program, String databaseName, String querySequence, int positionInResults) {
        return new String(Base64Coder.encode(Utilities.toBytes(databaseName + ":" + program + ":" + querySequence + ":" + positionInResults)));
    }
}
