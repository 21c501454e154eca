/*
 * Represents a hit from a local BLAST search. The Hit_def description is parsed into a HitInfo
 * that holds an optional ByteAddress, an optional quoted GeneiousOriginalName (which replaces the
 * shown name) and any remaining text. The URN sits in the "blast"/"local" namespace with a Base64
 * suffix built from the database, program, query sequence and query index. toXML writes back the
 * raw description, the summary type and the suffix, and fromXML reads these back and parses the
 * description again.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.FastaSequenceType;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFormatter;
import com.nordedex.utilities.TextUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class LocalBlastHitDocument extends AbstractBlastHitDocument {

    private String urnSuffix = null; //specific URN in the blast namespace
    private FastaSequenceType summaryType; //to know whether hit should be shown as protein or nucleotide

    private HitInfo hitInfo;

    /**
     * The fields are empty until fromXML fills them.
     */
    public LocalBlastHitDocument() {
        //needed for xml serialization
    }

    @Override
    protected String parseHitName(Element hitPlugin) {
        String hitDef = hitPlugin.getChildText("Hit_def");
        // The hit name is the first whitespace-separated word with underscores turned to spaces,
        // so "E_coli strain K12" gives "E coli".
        if(hitDef != null) {
            return hitDef.split("\\s+")[0].replace('_', ' ');
        }
        return null;
    }

    public static LocalBlastHitDocument create(Element hitPlugin, SequenceSelectionWithDocuments querySelection, SequenceDocument sequenceDocument, String databaseName, int queryIndex, BlastProgram program, int oneBasedHitNumber) throws HitRetrievalException {
        // The description is parsed first because the constructor needs hitInfo.extraInfo for its
        // super call.
        return new LocalBlastHitDocument(hitPlugin, querySelection, sequenceDocument, databaseName, queryIndex, program, oneBasedHitNumber, parseHitInfo(extractHitDescription(hitPlugin)));
    }

    public LocalBlastHitDocument(Element hitPlugin, SequenceSelectionWithDocuments querySelection, SequenceDocument sequenceDocument, String databaseName, int queryIndex, BlastProgram program, int oneBasedHitNumber, HitInfo hitInfo) throws HitRetrievalException {
        super(hitPlugin, querySelection, sequenceDocument, databaseName, queryIndex, resolveSequenceType(databaseName, program), program, oneBasedHitNumber, hitInfo.extraInfo);
        // The suffix depends only on program, database, query sequence and query index, so
        // rerunning the same search gives the same URN for a hit.
        urnSuffix = computeUrnSuffix(program.getNiceName(), databaseName, sequenceDocument.getSequenceString(), queryIndex);
        summaryType = resolveSequenceType(databaseName, program);
        this.hitInfo = hitInfo;
        if(hitInfo.originalName != null) {
            summaryDocument.setName(hitInfo.originalName);
        }
    }

    /**
     * byteAddress is -1 when absent, originalName is null when absent, and extraInfo holds
     * whatever text follows the recognised markers.
     */
    private static class HitInfo {
        String description;
        Long byteAddress;
        String originalName;
        String extraInfo;
    }

    private static HitInfo parseHitInfo(String rawDescription) {
        HitInfo hitInfo = new HitInfo();
        hitInfo.description = rawDescription;
        hitInfo.extraInfo = rawDescription;

        // Byte address
        Matcher byteAddressMatcher = byteAddressPattern.matcher(rawDescription);
        // For "ByteAddress=1234,foo", byteAddress becomes 1234 and extraInfo becomes "foo".
        // Without a comma, extraInfo is "". Any text before the marker is dropped.
        if(!byteAddressMatcher.find()) {
            hitInfo.byteAddress = -1L;
        }
        else {
            // A run of digits too long for a long makes Long.valueOf throw NumberFormatException.
            hitInfo.byteAddress = Long.valueOf(byteAddressMatcher.group(1));
            hitInfo.extraInfo = "";
            String extressExtraInfo = byteAddressMatcher.group(3);
            if(extressExtraInfo != null) {
                hitInfo.extraInfo = extressExtraInfo;
            }
        }
        // Original name
        Matcher originalNameMatcher = originalNamePattern.matcher(hitInfo.extraInfo);
        // The name is looked for in the text left after the byte address. For
        // 'GeneiousOriginalName="My seq",rest' the name is "My seq" and extraInfo is "rest". The
        // greedy .+ makes the name run to the last qualifying closing quote.
        if(!originalNameMatcher.find()) {
            hitInfo.originalName = null;
        }
        else {
            hitInfo.extraInfo = "";
            hitInfo.originalName = unescape(originalNameMatcher.group(1));
            String extressExtraInfo = originalNameMatcher.group(3);
            if(extressExtraInfo != null) {
                hitInfo.extraInfo = extressExtraInfo;
            }
        }
        

        return hitInfo; 
    }

    public static String unescape(String name) {
        // Undoes escaping: \" becomes " and \\ becomes \, with quotes handled first.
        return name.replace("\\\"", "\"").replace("\\\\","\\");
    }    

    public String describeHit() {
        return super.getDescription();
    }

    /**
     * Returns -1 when the description had no ByteAddress.
     */
    public long getByteAddress() {
        return hitInfo.byteAddress;
    }

    @Override
    public String getName() {
        if(hitInfo.originalName == null) {
            return super.getName();
        }
        return hitInfo.originalName;
    }

    /**
     * Group 1 is the digits and group 3 is the text after the following comma.
     */
    private static final Pattern byteAddressPattern = Pattern.compile(".*ByteAddress=([0-9]+)(,(.*))?");
    private static final Pattern originalNamePattern = Pattern.compile(".*GeneiousOriginalName=\"(.+[^\\\\])\"(,(.*))?");    

    private static FastaSequenceType resolveSequenceType(String databaseName, BlastProgram program) {
        // Programs with an amino-acid summary give PROTEIN. An amino-acid database gives
        // PROTEIN_DATABASE. Otherwise DatabaseFormatter decides from the database name.
        if(program.summarySequenceType == SequenceType.AMINO_ACID) {
            return FastaSequenceType.PROTEIN; //we have no way of knowing if it is transcript or protein from the hit so we assume protein when detected protein because the output is never made for transcript
        }
        if(program.databaseSequenceType == SequenceType.AMINO_ACID) {
            return FastaSequenceType.PROTEIN_DATABASE;
        }
        return DatabaseFormatter.getSequenceType(databaseName, program.databaseSequenceType);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Saved documents need at least Version6_0, or the base class's requirement if that is
        // higher.
        return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{Geneious.MajorVersion.Version6_0, super.getVersionSupport(type)});
    }

    public Element toXML(final Geneious.MajorVersion saveVersion, ProgressListener progress) {
        Element super_ = super.toXML(saveVersion, progress);
        // Puts back the raw description, markers included, so fromXML can parse it again. This
        // requires the base XML to contain a Hit_def element.
        super_.getChild("Hit_def").setText(hitInfo.description);

        // Each element is added only if the base class has not already written it.
        if (super_.getChild(SUMMARY_TYPE_KEY) == null) {
            TextUtilities.addChildElement(super_, SUMMARY_TYPE_KEY, summaryType.toString());
        }
        if (super_.getChildText("urnSuffix") == null && urnSuffix != null) {
            TextUtilities.addChildElement(super_, "urnSuffix", urnSuffix);
        }
        return super_;
    }


    public void fromXML(Element element) throws XMLSerializationException {
        // The summary type is read first because readFromXML needs it.
        summaryType = FastaSequenceType.fromString(element.getChildText(SUMMARY_TYPE_KEY));
        super.readFromXML(element, summaryType);

        urnSuffix = element.getChildText("urnSuffix");
        hitInfo = parseHitInfo(extractHitDescription(element));
    }

    public URN getURN() {
        return new URN("blast", "local", urnSuffix);
    }

    private static final String SUMMARY_TYPE_KEY = "summaryDocumentType";

    private static String computeUrnSuffix(String programName, String databaseName, String query, int queryIndex) {
        // For database "nt", program "blastn", query "ACGT" and index 0, the text
        // "nt:blastn:ACGT:0" is Base64-encoded.
        return new String(Base64Coder.encode(TextUtilities.toBytes(databaseName+":"+programName+":"+query+":"+queryIndex)));
    }
}
