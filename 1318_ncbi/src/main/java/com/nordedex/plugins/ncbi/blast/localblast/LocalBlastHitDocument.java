/*
 * Represents one hit from a local BLAST search as a document and keeps the hit definition split
 * into parts. parseComponents reads an optional " ByteAddress=<digits>" marker and an optional
 * GeneiousOriginalName="..." entry from the definition; when neither gives a name and the database
 * is file-backed, it takes the first space-delimited token as the name. The constructor passes the
 * selected description to the superclass, and when a name was found it sets the hit sequence name
 * and blanks the accession. Serialisation writes the unparsed definition back into Hit_def, and
 * loading parses it again, so name and remainder are rebuilt. The URN suffix is Base64 over
 * Utils.f applied to a colon-joined string of database, program, query sequence and hit index.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseTypeResolver;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Verifier;

public class LocalBlastHitDocument extends AbstractBlastHitDocument {
    /**
     * Null until the constructor builds it or fromXML loads it; getURN puts it into the URN.
     */
    private String urnSuffix = null;
    private DatabaseType summaryType;
    private DescriptionComponents descriptionComponents;

    /**
     * Leaves every field unset; fromXML fills them in afterwards.
     */
    public LocalBlastHitDocument() {
    }

    /**
     * Parses the hit element's definition against the database name before the constructor runs.
     */
    public static LocalBlastHitDocument createHit(Element hitElement, SequenceSelectionWithDocuments query, SequenceDocument querySequence, String databaseName, int hitIndex, BlastProgram program, int hitSequenceLength) throws HitRetrievalException {
        return new LocalBlastHitDocument(hitElement, query, querySequence, databaseName, hitIndex, program, hitSequenceLength,
                parseComponents(getHitDefinition(hitElement), databaseName));
    }

    public LocalBlastHitDocument(Element xml, SequenceSelectionWithDocuments query, SequenceDocument querySequence, String database, int hitIndex, BlastProgram program, int hitSequenceLength, DescriptionComponents descriptionComponents)throws HitRetrievalException{
        super(xml, query, querySequence, database, hitIndex, getSequenceKind(database, program), program, hitSequenceLength, selectDescription(descriptionComponents));
        // Built from the program's nice name, the database, the full query sequence and the hit
        // index, so the same query and hit index in the same database give the same URN.
        urnSuffix = computeUrnSuffix(program.getNiceName(), database, querySequence.getSequenceString(), hitIndex);
        summaryType = getSequenceKind(database, program);
        this.descriptionComponents = descriptionComponents;
        // A parsed name replaces the hit sequence name, and the accession is then set to an empty
        // string.
        if(descriptionComponents.originalName != null) {
            hitSequenceDocument.setName(descriptionComponents.originalName);
        }
        if(descriptionComponents.originalName != null) {
            accession = "";
        }
    }

    /**
     * Example: "seq1 text" with no markers from a database that is not file-backed gives
     * hasMetadata false and a null name, so the full original is returned; otherwise the remainder
     * is used.
     */
    private static String selectDescription(DescriptionComponents descriptionComponents) {
        if(!descriptionComponents.hasMetadata && descriptionComponents.originalName == null) {
            return descriptionComponents.original;
        }
        return descriptionComponents.remainder;
    }

    /**
     * Parsed parts of one hit definition: original is the full text, and byteAddress is -1 when
     * parseComponents finds no marker.
     */
    static class DescriptionComponents {
        final String original;
        final @Nullable Long byteAddress;
        final @Nullable String originalName;
        final String remainder;
        final boolean hasMetadata;

        private DescriptionComponents(String original, @Nullable Long byteAddress, @Nullable String originalName, String remainder, boolean hasMetadata) {
            this.original = original;
            this.byteAddress = byteAddress;
            this.originalName = originalName;
            this.remainder = remainder;
            this.hasMetadata = hasMetadata;
        }
    }

    /**
     * Parses without a database name, so the file-database fallback in parseComponents is skipped.
     */
    static LocalBlastHitDocument.DescriptionComponents toRnaSequence(String description) {
        return parseComponents(description, null);
    }

    /**
     * Group 1 is the text before " ByteAddress=", group 2 is the digits, and group 3 is an
     * optional tail that starts with a comma.
     */
    static final Pattern byteAddressPattern = Pattern.compile("(.*) ByteAddress=([0-9]+)(,(?:.*))?");
    /**
     * Captures a quoted name that may contain \\ and \" escapes; group 2 is an optional comma-led
     * tail after the closing quote.
     */
    static final Pattern originalNamePattern = Pattern.compile(".*GeneiousOriginalName=\"((?:[^\\\\\"]|(?:\\\\(?:\\\\|\")))*)\"(,(?:.*))?");
    static DescriptionComponents parseComponents(String description, String databaseName) {
        @Nullable String originalName = null;
        String trailing;
        Matcher matcher = byteAddressPattern.matcher(description);
        boolean hasMetadata = false;
        Long byteAddress;
        // Trace: "abc ByteAddress=42,GeneiousOriginalName=\"x\"" gives name "abc", address 42 and
        // trailing ",GeneiousOriginalName=\"x\""; the second pattern then sets the name to "x" and
        // the remaining text to "".
        if(matcher.find()) {
            originalName = matcher.group(1);
            byteAddress = Long.valueOf(matcher.group(2));
            trailing = matcher.group(3);
            hasMetadata = true;
        } else {
            // With no marker, the whole definition is searched for the name entry.
            byteAddress = -1L;
            trailing = description;
        }

        String remaining = null;
        // If the marker has no tail, trailing is null, so remaining stays null while originalName
        // holds the text before the marker.
        if(trailing != null) {
            Matcher matcher1 = originalNamePattern.matcher(trailing);
            if(matcher1.find()) {
                remaining = "";
                // Escapes in the captured name are undone before it is stored.
                originalName = unescapeGeneiousName(matcher1.group(1));
                if (matcher1.group(2) != null) {
                    remaining = matcher1.group(2);
                }
                hasMetadata = true;
            }
        }
        // Fallback runs only when neither pattern gave a name; a null database name or "myva"
        // skips the file check.
        if (originalName == null) {
            boolean isFileDb = false;
            if(databaseName != null && !databaseName.equals("myva")) {
                String actualDatabaseName = DatabaseTypeResolver.toInternalName(databaseName);
                try {
                    // The database counts as file-backed when a listed file is named <internal
                    // name>.nt or <internal name>.aa; a DocumentOperationException while listing
                    // leaves it false.
                    for (File file : LocalDatabaseManager.listDatabaseFiles(actualDatabaseName, true)) {
                        if ((actualDatabaseName + ".nt").equals(file.getName()) || (actualDatabaseName + ".aa").equals(file.getName())) {
                            isFileDb = true;
                            break;
                        }
                    }
                } catch (DocumentOperationException ignore) {
                }
            }
            if (isFileDb) {
                originalName = extractFirstToken(description);
            }
            if (originalName != null) {
                // The name is cut from the front of the description: "seq1 text" gives name "seq1"
                // and remaining " text", with the leading space kept.
                remaining = description.substring(originalName.length());
            }
            else
                remaining = description;
        }
        return new DescriptionComponents(description, byteAddress, originalName, remaining, hasMetadata);
    }

    private static String extractFirstToken(String description) {
        // The token is the text before the first space, or the whole string when there is no
        // space.
        int firstSpace = description.indexOf(" ");
        if (firstSpace == -1) {
            firstSpace = description.length();
        }
        String token = description.substring(0, firstSpace);
        // Tokens over 10000 characters are cut to that length.
        if (token.length() > 10000) {
            // limit overly long names, e.g. when the description contains no spaces
            token = StringUtilities.trimToLength(token, 10000, true);
        }
        // Each character that fails the XML character check becomes a space; if no character is
        // valid, the token becomes null and no name is set.
        if (Verifier.checkCharacterData(token) != null) {
            // replace characters that are not valid in XML with spaces
            StringBuilder sb = new StringBuilder();
            boolean added = false;
            for (int i = 0; i < token.length(); i++) {
                String character = token.substring(i, i + 1);
                if (Verifier.checkCharacterData(character) == null) {
                    sb.append(character);
                    added = true;
                } else {
                    sb.append(" ");
                }
            }
            if(added) {
                token = sb.toString();
            } else {
                token = null;
            }
        }
        return token;
    }

    public static String unescapeGeneiousName(String name) {
        // Replaces \" first and then \\; for example, a\"b becomes a"b and a\\b becomes a\b.
        return name.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Returns -1 when byteAddress is null and otherwise the parsed address, which is -1 when no
     * marker was found.
     */
    public long shouldWriteQuerySelection() {
        return descriptionComponents.byteAddress == null ? -1 : descriptionComponents.byteAddress;
    }

    @Override
    public String getName() {
        // A parsed name takes precedence over the superclass name.
        if(descriptionComponents.originalName == null) {
            return super.getName();
        }
        return descriptionComponents.originalName;
    }

    /**
     * Order of checks: an amino-acid summary type wins, then an amino-acid database type, and
     * otherwise the cached type for the database name is used.
     */
    private static DatabaseType getSequenceKind(String databaseName, BlastProgram program) {
        if(program.summarySequenceType == SequenceType.AMINO_ACID) {
            return DatabaseType.AMINO_ACID_SUMMARY;
        }
        if(program.databaseSequenceType == SequenceType.AMINO_ACID) {
            return DatabaseType.AMINO_ACID_DATABASE;
        }
        return DatabaseTypeResolver.getCachedType(databaseName, program);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // The reported version is never below Version6_0.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(versionSupportType));
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        // Hit_def is overwritten with the unparsed original so the markers survive a round trip,
        // which fromXML needs in order to parse them again; the superclass XML must contain a
        // Hit_def child.
        Element xml = super.toXML(majorVersion, progress);
        Element descriptionElement = xml.getChild("Hit_def");
        descriptionElement.setText(descriptionComponents.original);
        // Both entries are added only when absent, so repeated serialisation adds no duplicate
        // children.
        if (xml.getChild(summaryDocumentTypeKey) == null) {
            Utils.a(xml,summaryDocumentTypeKey, summaryType.toString());
        }
        if (xml.getChildText("urnSuffix") == null && urnSuffix != null) {
            Utils.a(xml,"urnSuffix", urnSuffix);
        }
        return xml;
    }

    @Override
    public void fromXML(Element xmlElement) throws XMLSerializationException {
        // Works on a clone so that rewriting Hit_def below leaves the caller's element unchanged.
        xmlElement = (Element)xmlElement.clone();
        summaryType = DatabaseType.fromString(xmlElement.getChildText(summaryDocumentTypeKey));
        // The database name is not passed here, so after loading the name can come only from the
        // markers.
        descriptionComponents = toRnaSequence(getHitDefinition(xmlElement));
        // The superclass loads the remainder; without metadata or a name the remainder equals the
        // full definition, which matches what the constructor passed.
        xmlElement.getChild("Hit_def").setText(descriptionComponents.remainder);
        super.loadFromElement(xmlElement, summaryType);
        // Stays null when the element has no urnSuffix child.
        urnSuffix = xmlElement.getChildText("urnSuffix");
    }

    @Override
    public URN getURN() {
        return new URN("blast", "local", urnSuffix);
    }

    private static final String summaryDocumentTypeKey = "summaryDocumentType";

    /**
     * Example input before encoding: "db:blastn:ACGT:3" for database "db", program "blastn", query
     * "ACGT" and hit index 3.
     */
    private static String computeUrnSuffix(String programName, String database, String querySequence, int hitIndex) {
        return new String(Base64Coder.encode(Utils.f(database + ":" + programName + ":" + querySequence + ":" + hitIndex)));
    }
}
