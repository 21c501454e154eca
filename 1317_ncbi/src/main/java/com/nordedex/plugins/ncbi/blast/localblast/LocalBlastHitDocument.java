/*
 * Wraps one hit from a local BLAST XML report as a hit document. It splits ByteAddress and
 * GeneiousOriginalName metadata out of the hit definition. The raw definition is kept for
 * serialization, and the cleaned definition goes to the superclass. toXML writes the raw
 * definition back along with the summary type and URN suffix. fromXML re-parses that raw text
 * before the superclass initializes, so a saved hit reloads with the same name, byte address and
 * URN.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseSequenceKind;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseTypes;
import com.nordedex.utilities.PluginUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Representation of a hit in an XML BLAST report, for a "local" BLAST search.
 *
 */
public class LocalBlastHitDocument extends AbstractBlastHitDocument {
    // Suffix of this hit's URN, built from the database, program, query sequence and hit index.
    private String urnSuffix = null;

    /**
     * Kind of summary document for this hit; it is passed to the superclass on XML load, so it
     * must be read first.
     */
    private DatabaseSequenceKind summaryType;
    /**
     * Parsed form of the hit definition; getName, getByteAddress and toXML all read it.
     */
    private ParsedHitName hitName;
    /**
     * Element name under which toXML stores summaryType and fromXML reads it back.
     */
    private static final String summaryDocumentTypeKey = "summaryDocumentType";

    /** No arg constructor for XMLSerializable */
    @SuppressWarnings({"UnusedDeclaration"})
    public LocalBlastHitDocument() {}

    /**
     * @param e a Hit element
     * @param searchResult the underlying SequenceSelectionWithDocuments object
     * @param query the query sequence
     * @param databaseName the name of the database that was BLASTed against
     * @param hitIndex this hit's index in the search results
     * @param p program used for the BLAST search
     * @param queryIndex the index of the query sequence
     * @throws com.nordedex.plugins.ncbi.blast.HitRetrievalException
     */
    public static LocalBlastHitDocument createFromElement(Element e, SequenceSelectionWithDocuments searchResult,
                                                          SequenceDocument query, String databaseName, int hitIndex,
                                                          BlastProgram p, int queryIndex)
            throws com.nordedex.plugins.ncbi.blast.HitRetrievalException {
        // Parses the hit definition read from the element before construction, so the constructor
        // can hand the superclass the cleaned text.
        return new LocalBlastHitDocument(e, searchResult, query, databaseName,
                hitIndex, p, queryIndex, parseHitName(getHitDefinition(e)));
    }

    public LocalBlastHitDocument(Element e, SequenceSelectionWithDocuments summarySS, SequenceDocument query,
                                  String databaseName, int hitNumber, BlastProgram p, int queryNumber,
                                  ParsedHitName parsedHitName)
            throws HitRetrievalException {
        // The superclass receives the raw definition when there is no metadata, otherwise the
        // stripped remainder.
        super(e, summarySS, query, databaseName, hitNumber, resolveSummaryType(databaseName, p),
                p, queryNumber, selectDefinition(parsedHitName));
        urnSuffix = buildUrnSuffix(p.getNiceName(), databaseName, query.getSequenceString(), hitNumber);
        summaryType = resolveSummaryType(databaseName, p);
        hitName = parsedHitName;
        // A GeneiousOriginalName value (or, failing that, the text before ByteAddress) overrides
        // the summary document's name.
        if(parsedHitName.originalName != null) {
            summaryDocument.setName(parsedHitName.originalName);
        }
        // Hits carrying metadata get an empty accession in place of whatever the superclass
        // derived.
        if(parsedHitName.hasMetadata) {
            accession = "";
        }
    }

    private static String selectDefinition(ParsedHitName parsedHitName) {
        return !parsedHitName.hasMetadata ? parsedHitName.rawText : parsedHitName.definition;
    }

    /**
     * Holds the pieces of one hit definition; rawText is always the untouched input, so it can be
     * written back to XML.
     */
    static class ParsedHitName {
        final String rawText;
        
        @Nullable
        final Long byteAddress;
        @Nullable
        final String originalName;
        final String definition;
        final boolean hasMetadata;

        private ParsedHitName(String rawText, @Nullable Long byteAddress, @Nullable String originalName, String definition, boolean hasMetadata) {
            this.rawText = rawText;
            this.byteAddress = byteAddress;
            this.originalName = originalName;
            this.definition = definition;
            this.hasMetadata = hasMetadata;
        }
    }

    /**
     * Group 1 is the text before " ByteAddress=", group 2 the digits, and group 3 an optional
     * comma-led remainder.
     */
    static final Pattern byteAddressPattern = Pattern.compile("(.*) ByteAddress=([0-9]+)(,(?:.*))?");
    /**
     * Captures a quoted name in which only \" and \\ may appear escaped; group 2 is any comma-led
     * text after the closing quote.
     */
    static final Pattern originalNamePattern = Pattern.compile(".*GeneiousOriginalName=\"((?:[^\\\\\"]|(?:\\\\(?:\\\\|\")))*)\"(,(?:.*))?");

    // Splits a hit definition into its ByteAddress and GeneiousOriginalName metadata, if present.
    static ParsedHitName parseHitName(String definition) {
        String name = null;
        String parsedDefinition = null;

        // Example: x ByteAddress=42,GeneiousOriginalName="a\"b",desc gives byte address 42 and
        // remainder ,GeneiousOriginalName="a\"b",desc. The second pattern then sets the name to
        // a"b and the definition to ,desc.
        Matcher byteAddressMatcher = byteAddressPattern.matcher(definition);
        String restOfDefinition;
        Long byteAddress;
        boolean hasMetadata = false;
        if(byteAddressMatcher.find()) {
            name = byteAddressMatcher.group(1);
            byteAddress = Long.valueOf(byteAddressMatcher.group(2));
            restOfDefinition = byteAddressMatcher.group(3);
            hasMetadata = true;
        } else {
            // Without a ByteAddress, -1 marks "no address" and the whole definition is searched
            // for an original name.
            byteAddress = -1l;
            restOfDefinition = definition;
        }

        // Group 3 is null when nothing follows the digits, so the second pattern is skipped.
        if (restOfDefinition != null) {
            Matcher originalNameMatcher = originalNamePattern.matcher(restOfDefinition);
            if(originalNameMatcher.find()) {
                hasMetadata = true;
                name = unescape(originalNameMatcher.group(1));
                parsedDefinition = originalNameMatcher.group(2);
                if(parsedDefinition == null) {
                    parsedDefinition = "";
                }
            }
        }
        // Plain definitions, such as "my hit", keep their full text as the definition, and
        // hasMetadata stays false.
        if(name == null) {
            parsedDefinition = definition;
        }
        return new ParsedHitName(definition, byteAddress, name, parsedDefinition, hasMetadata);
    }

    public static String unescape(String escaped) {
        // Reverses the escaping allowed by originalNamePattern, for example a\"b becomes a"b.
        return escaped.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * @return the ByteAddress of the hit in the database
     */
    public long getByteAddress() {
        // parseHitName stores -1 when no address was found.
        return hitName.byteAddress == null ? -1 : hitName.byteAddress;
    }

    @Override
    public String getName() {
        return hitName.originalName == null ? super.getName() : hitName.originalName;
    }

    /**
     * Amino-acid program types decide the kind directly; otherwise the kind comes from
     * BlastDatabaseTypes for this database and program.
     */
    private static DatabaseSequenceKind resolveSummaryType(String databaseName, BlastProgram p) {
        if(p.summarySequenceType == SequenceType.AMINO_ACID) {
            return DatabaseSequenceKind.AMINO_ACID_SUMMARY;
        } else if(p.databaseSequenceType == SequenceType.AMINO_ACID) {
            return DatabaseSequenceKind.AMINO_ACID_DATABASE;
        }
        return BlastDatabaseTypes.getCachedType(databaseName, p);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Reports at least Version6_0, whatever the superclass requires.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(type));
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        Element element = super.toXML(majorVersion, progress);
        // Writes back the unparsed definition so fromXML can recover the byte address and original
        // name.
        element.getChild("Hit_def").setText(hitName.rawText);
        // Each child is added only if absent, which avoids a duplicate element on repeated
        // serialization.
        if(element.getChild(summaryDocumentTypeKey) == null) {
            PluginUtilities.addChildElement(element, summaryDocumentTypeKey, summaryType.toString());
        }
        if(element.getChildText("urnSuffix") == null && urnSuffix != null)
        {
            PluginUtilities.addChildElement(element, "urnSuffix", urnSuffix);
        }
        return element;
    }

    public void fromXML(Element input) throws XMLSerializationException {
        Element workingElement;
        try {
            // Works on a formatted and re-parsed copy, so the Hit_def edit below does not alter
            // the caller's element.
            workingElement = StringUtilities.parseElement(StringUtilities.formatElement(input));
        } catch (JDOMException e) {
            throw new XMLSerializationException(e);
        }
        summaryType = DatabaseSequenceKind.fromString(workingElement.getChildText(summaryDocumentTypeKey));
        // Parsing must happen before initFromXML, which then sees only the cleaned definition.
        hitName = parseHitName(getHitDefinition(workingElement));
        workingElement.getChild("Hit_def").setText(hitName.definition);

        super.initFromXML(workingElement, summaryType);
        // Stays null if the saved XML has no urnSuffix element.
        urnSuffix = workingElement.getChildText("urnSuffix");
    }

    @Override
    public URN getURN() {
        return new URN("blast", "local", urnSuffix);
    }

    private static String buildUrnSuffix(String p, String db, String query, int hitNo)
    {
        // Example: database nt, program name blastn, query ACGT and hit 3 encode the string
        // nt:blastn:ACGT:3 as Base64, so each of these values affects the URN.
        return new String(Base64Coder.encode(PluginUtilities.toBytes(db + ":" + p + ":" + query + ":" + hitNo)));
    }
}
