/*
 * Wraps one BLAST high-scoring pair (HSP) as a two-row alignment document, with the query at index
 * 0 and the hit at index 1. The constructors clone a BLAST XML hit element, accepting both the
 * Hit_/Hsp_ tag layout and the unprefixed hsps/description layout. They pick one Hsp by index,
 * read its identifying fields, and pass the HSP strings through HitAdjuster to build both sequence
 * documents. They then normalise the from/to ranges and frame signs. toXML writes the cloned Hsp
 * plus bookkeeping children and both sequences, and loadFromXML rebuilds the object from either
 * that form or a raw hit. Most field values are computed on demand from the shared hsp element,
 * which parseFrames and adjustFrame rewrite in place, so range getters and serialization read the
 * rewritten values.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.RuntimeMode;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.utilities.ElementUtilities;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Abstract base for BLAST hit documents; concrete subclasses supply the remaining document
 * behaviour, and being OldVersionCompatible lets it report the oldest major version its serialized
 * form needs through getVersionSupport.
 */
public abstract class AbstractBlastHitDocument extends SequenceAlignmentDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    protected static final String HIT_DEF_TAG = "Hit_def";
    /**
     * The single Hsp element this hit is built from. It belongs to this object because it comes
     * from a cloned element, so in-place edits to frame and range text never touch the caller's
     * XML.
     */
    private Element hsp;
    private Date creationDate;
    /**
     * Overwritten by the constructor argument or by a database child read in readXmlFields; it
     * keeps this placeholder only when neither supplies one.
     */
    private String database = "nothing";
    /**
     * Holds -1 when no value was set or when the stored text could not be parsed as an int.
     */
    private int rangeToExtend = -1;
    /**
     * Position of the chosen Hsp inside the hit's Hsp list; loadFromXML restores it from the
     * hitIndex child, or uses 0.
     */
    private int hitIndex;
    protected String accession;
    private String description;
    private String hitId;
    private BlastProgram program;
    /**
     * Set to -1 when a loaded element has no hitSequenceLength child; getFieldValue then stops
     * reporting it, and toFrameCoordinate uses it for negative hit frames.
     */
    private int hitSequenceLength;
    /**
     * Denominator of the query coverage; a value of -1 or 0 makes coverage, and so the grade, come
     * back as null.
     */
    private int queryLength;
    /**
     * Links the alignment back to the query document and selection; null when the hit was built
     * without one or the stored URN no longer resolves.
     */
    private SequenceSelectionWithDocuments querySelection;
    /**
     * Signed frame text such as "+2" or "-1"; only loadFromXML assigns it.
     */
    private String translationFrame = null;

    private static final String QUERY_SEQUENCE_TAG = "querySequence";
    private static final String HIT_SEQUENCE_TAG = "hitSequence";

    public static DocumentField eValueField = DocumentField.E_VALUE_FIELD;

    /**
     * Combined score computed in getGrade from the E value, the pairwise identity and the query
     * coverage, each normalised to 0..1.
     */
    public static DocumentField gradeField = DocumentField.createCustomField("Grade", "A weighted score for the hit comprised of the E value, the pairwise identity, and the coverage",
            "grade", Percentage.class);

    public static DocumentField queryField = DocumentField.createStringField("Query", "Name of query sequence", "query", false, false);
    public static DocumentField queryStartField = DocumentField.createIntegerField("Query start", "Position of the start of the hit in the query sequence", "queryStart");
    public static DocumentField queryEndField = DocumentField.createIntegerField("Query end", "Position of the end of the hit in the query sequence", "queryEnd");
    /**
     * Coverage counts every non-gap query column of the alignment, so residues between the aligned
     * ends count even where the hit has gaps.
     */
    public static final DocumentField queryCoverageField = new DocumentField("Query coverage", "The percentage of the query sequence covered by this hit (internal gaps are counted as coverage)", "queryCoverage", Percentage.class, true, false);

    public static DocumentField hitStartField = DocumentField.createIntegerField("Hit start", "Position of the start of the hit in the database sequence", "hitStart");
    public static DocumentField hitEndField = DocumentField.createIntegerField("Hit end", "Position of the end of the hit in the database sequence", "hitEnd");

    public static DocumentField databaseField = DocumentField.createStringField("Database", "The Database that this hit came from", "database", false, false);

    public static DocumentField bitScoreField = DocumentField.BIT_SCORE;
    private static DocumentField scoreField = DocumentField.createIntegerField("Score", "The raw score for the hit", "score");
    /**
     * Stores the raw frame text exactly as BLAST gave it. Its presence in additionalFields also
     * tells parseFrames that frame normalisation has already been done.
     */
    public static DocumentField originalQueryFrameField = DocumentField.createStringField("Original Query Frame", "The frame for the query, as returned from blast", "originalQueryFrame");

    public static final String HIT_URL_KEY = "hitUrl";

    /**
     * Free-form extra values, also persisted by toXML. LinkedHashMap keeps insertion order, so
     * fields are written in the order they were added. After a reload, values are Strings, apart
     * from "true" and "false", which become Booleans.
     */
    private Map<String, Object> additionalFields = new LinkedHashMap<String, Object>();

    static {
        // bitScoreField is the same instance as DocumentField.BIT_SCORE, so this reverse-sort flag
        // applies to every user of that shared field, not only to hits.
        bitScoreField.setReverseSort(true);
    }

    /**
     * 1e-20: an E value at or above this gives 0 for the E value part of the grade, and an E value
     * of 0 gives the full 1.
     */
    static final double EVALUE_THRESHOLD = Math.pow(10, -20);

    /**
     * Identity percentage at or below which identity adds nothing to the grade: 50 for
     * nucleotides, 25 (next line) for amino acids.
     */
    static final double NUCLEOTIDE_IDENTITY_BASELINE = 50;
    static final double AMINO_ACID_IDENTITY_BASELINE = 25;

    /**
     * Both rows are built together, by setSequences or loadFromXML, and always with the same
     * concrete sequence type; most accessors assume they are non-null.
     */
    protected DefaultSequenceDocument querySequenceDoc = null;
    protected DefaultSequenceDocument hitSequenceDoc = null;

    /**
     * Row indices used by getSequenceDoc; any index other than QUERY_INDEX returns the hit row.
     */
    public static final int QUERY_INDEX = 0;
    public static final int HIT_INDEX = 1;

    //first is query, second is hit
    SequenceRange queryFrame = null;
    /**
     * Both ranges stay null until parseFrames runs; getQueryFrame and getHitFrame fill them
     * lazily.
     */
    SequenceRange hitFrame = null;


    /**
     * Used before loadFromXML; hsp and the sequence documents stay null until that call, so no
     * accessor may be used first.
     */
    public AbstractBlastHitDocument() {
        super();
    }

    /**
     * Builds a hit with no linked query selection and no full hit residues, so HitAdjuster
     * receives null for the full hit sequence.
     */
    public AbstractBlastHitDocument(Element hitElement, SequenceInfo query, String database, int hitIndex, SequenceAlphabet alphabet, BlastProgram program, int hitSequenceLength, String description) throws HitRetrievalException {
        this(hitElement, null, query, null, database, program, hitIndex, alphabet, hitSequenceLength, description);
    }

    /**
     * Delegates with hitSequence supplying both the SequenceInfo (its length, name and
     * description) and the full residue string handed to alignSequences.
     */
    public AbstractBlastHitDocument(Element hitElement, SequenceSelectionWithDocuments query, SequenceDocument hitSequence, String database, int hitIndex, SequenceAlphabet alphabet, BlastProgram program, int hitSequenceLength, String description) throws HitRetrievalException {
        this(hitElement, query, new SequenceInfo(hitSequence.getSequenceLength(), hitSequence.getName(), hitSequence.getDescription()),
                hitSequence.getSequenceString(), database, program, hitIndex, alphabet, hitSequenceLength, description);
    }

    /**
     * Prefers the Hit_def text; otherwise the description/HitDescr/title path must exist, or the
     * getChild chain throws NullPointerException. Surrounding whitespace is trimmed.
     */
    protected static String readHitDescription(Element hitElement) {
        String hitDef = hitElement.getChildText(HIT_DEF_TAG);
        if(hitDef == null) {
            hitDef = hitElement.getChild("description", null).getChild("HitDescr", null).getChildText("title", null);
        }
        return hitDef.trim();
    }

    private AbstractBlastHitDocument(Element hitElement, SequenceSelectionWithDocuments query, SequenceInfo querySequenceInfo,
                                     String hitSequence, String database, BlastProgram program, int hitIndex,
                                     SequenceAlphabet alphabet, int hitSequenceLength, String description) throws HitRetrievalException {
        // Works on a copy, because the steps below append children to the Hsp and rewrite its
        // frame and range text.
        Element hit = XmlUtilities.cloneElement(hitElement);

        this.database = database;

        if(hit.getChild("Hit_hsps") != null) {
            // Throws IndexOutOfBoundsException when hitIndex is not below the count returned by
            // countHsps for this element.
            this.hsp = (Element)hit.getChild("Hit_hsps").getChildren("Hsp").get(hitIndex);
        } else {
            this.hsp = (Element)hit.getChild("hsps", null).getChildren("Hsp", null).get(hitIndex);
        }
        // An empty queryType child is appended to the Hsp, and it is carried into every later
        // toXML output, since that output clones hsp.
        Element queryFrame = new Element("queryType");
        hsp.addContent(queryFrame);

        this.creationDate = new Date();
        this.hitIndex = hitIndex;
        // Set before alignSequences, because the hit row name and the error reports there use
        // accession.
        this.accession = readAccession(hit);
        this.description = description;

        this.hitId = hit.getChildText("Hit_id");
        if(this.hitId == null) {
            this.hitId = hit.getChild("description", null).getChild("HitDescr", null).getChildText("id", null);
        }

        this.program = program;
        this.hitSequenceLength = hitSequenceLength;
        this.queryLength = querySequenceInfo.length;
        this.querySelection = query;

        // Must run before alignSequences, so that additionalField values already on the element,
        // including a recorded original query frame, are in additionalFields before parseFrames
        // checks them.
        readXmlFields();

        alignSequences(hitSequence, querySequenceInfo, alphabet, program);

    }

    /**
     * Builds both sequence rows. The gapped HSP query and hit strings are checked to have equal
     * length, and the query is passed through HitAdjuster using its unswapped from/to range. The
     * hit is reoriented the same way and converted to RNA when needed, the lengths are checked
     * again, and then setSequences and parseFrames run.
     */
    private void alignSequences(String originalFullHitSequence, SequenceInfo query, SequenceAlphabet alphabet, BlastProgram program) throws HitRetrievalException {
        if (originalFullHitSequence != null) {
            // The full hit sequence is made gap-free before HitAdjuster uses it.
            originalFullHitSequence = SequenceUtilities.removeGaps(originalFullHitSequence).toString();
        }

        // Get hsp sequences
        String hspQuerySequence = hsp.getChildText("Hsp_qseq");
        if (hspQuerySequence == null) {
            hspQuerySequence = hsp.getChildText("qseq", null);
        }

        String hspHitSequenceWithGaps = hsp.getChildText("Hsp_hseq");
        if (hspHitSequenceWithGaps == null) {
            hspHitSequenceWithGaps = hsp.getChildText("hseq", null);
        }

        // Each alignment column pairs one query char with one hit char, so unequal lengths cannot
        // be shown. In release mode this becomes a HitRetrievalException for this accession;
        // otherwise an IllegalStateException is thrown.
        if(hspHitSequenceWithGaps.length() != hspQuerySequence.length()) {
            String errorMessage = "Blast returned a hit sequence with length different to the query length.";
            if(RuntimeMode.isRelease()) {
                throw new HitRetrievalException(accession, errorMessage, false, true);
            }
            throw new IllegalStateException(errorMessage);
        }

        // The frames must not be parsed yet; they are filled at the end of this method, or by
        // getHitFrame during setSequences.
        assert null == this.queryFrame;
        HitAdjuster adjuster = new HitAdjuster(originalFullHitSequence, program, hspQuerySequence, readFrame(hsp, false, false), accession);

        String queryNt = adjuster.getAdjustedQuery();

        String aaToGrab = hspHitSequenceWithGaps;
        
        // When the adjuster flipped the query, the hit must be flipped the same way so the columns
        // stay paired.
        if(adjuster.isReversed())
            aaToGrab = orientSequence(program, aaToGrab);

        // Only the hit string is converted to U here; the query text comes from the adjuster
        // unchanged.
        if(alphabet.equals(SequenceAlphabet.RNA)) {
            aaToGrab = toRna(aaToGrab);
        }
        // orientSequence and toRna keep the length, so a mismatch here can only come from the
        // adjusted query.
        if (aaToGrab.length() != queryNt.length()) {
            throw new IllegalStateException("Adjustment resulted in a hit sequence with length (" + aaToGrab.length() +
                    ") different to the query length (" + queryNt.length() + "). Query=" + queryNt + " Hit=" + aaToGrab + " " +
                    "Original query=" + hspQuerySequence + " Original hit=" + hspHitSequenceWithGaps);
        }
        // setSequences applies the original numbering, which calls getHitFrame and so may already
        // run parseFrames.
        setSequences(query.name, query.description, queryNt, aaToGrab, alphabet.getSequenceType());

        // On this call, if parseFrames has already stored the original query frame, it takes its
        // early branch and just re-reads the rewritten from/to values into queryFrame and
        // hitFrame.
        parseFrames();
    }

    /**
     * Returns Hit_accession when present; otherwise the description/HitDescr/accession path must
     * exist, or a NullPointerException is thrown.
     */
    private static String readAccession(Element hit) {
        String toReturn;
        if(hit.getChildText("Hit_accession")!=null) {
            toReturn = hit.getChildText("Hit_accession");
        } else {
            toReturn = hit.getChild("description", null).getChild("HitDescr", null).getChildText("accession", null);
        }
        return toReturn;
    }

    /**
     * Reverses amino acid strings character by character, for example "MK-L" becomes "L-KM";
     * nucleotide strings are reverse-complemented. The choice depends only on the program's query
     * type.
     */
    static String orientSequence(BlastProgram program, String aaToGrab) {
        if(program.querySequenceType == SequenceType.AMINO_ACID ) {
            aaToGrab = new StringBuilder(aaToGrab).reverse().toString();
        } else {
            aaToGrab = SequenceUtilities.reverseComplement(aaToGrab).toString();
        }
        return aaToGrab;
    }

    /**
     * Replaces only T and t, so the length and every other character are unchanged.
     */
    private static String toRna(String sequence) {
        return sequence.replace("T", "U").replace("t", "u");        
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Gives the valid range for the hitIndex constructor argument, checking the Hit_hsps layout
     * first, then hsps; it returns 0 when neither container exists.
     */
    public static int countHsps(Element hit) {
        Element hspsEl = hit.getChild("Hit_hsps");
        if(hspsEl != null) {
            return hspsEl.getChildren("Hsp").size();
        }
        hspsEl = hit.getChild("hsps", null);
        if(hspsEl != null) {
            return hspsEl.getChildren("Hsp", null).size();
        }
        return 0;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Returns the newest of 6.0, the versions needed by both sequence documents and, when the
     * query is linked, the selection's version; the sequence documents must already exist.
     */
    public MajorVersion getVersionSupport(XMLSerializable.VersionSupportType typeOfVersionSupport) {
        MajorVersion max = MajorVersion.Version6_0;
        max = MajorVersion.max(max, querySequenceDoc.getVersionSupport(typeOfVersionSupport));
        max = MajorVersion.max(max, hitSequenceDoc.getVersionSupport(typeOfVersionSupport));
        if(isQueryLinked()) {
            max = MajorVersion.max(max, querySelection.getSequenceSelection().getVersionSupport(typeOfVersionSupport));
        }
        return max;
    }

    /**
     * Builds the output from a clone of hsp. setChildIfAbsent adds the bookkeeping fields only
     * where missing, so serialising a reloaded element twice adds no duplicate children. The
     * sequence and additionalField children are rebuilt each time.
     */
    public Element toXML(MajorVersion majorVersion, ProgressListener progressListener) {
        Element hitElement = XmlUtilities.cloneElement(hsp);

        setChildIfAbsent(hitElement, "database", database);
        setChildIfAbsent(hitElement, "rangeToExtend", ""+rangeToExtend);
        setChildIfAbsent(hitElement, "hitIndex", ""+hitIndex);
        setChildIfAbsent(hitElement, "Hit_accession", accession);

        setChildIfAbsent(hitElement, HIT_DEF_TAG, description);
        setChildIfAbsent(hitElement, "Hit_id", hitId);

        addSequenceXml(majorVersion, hitElement, "querySequence", querySequenceDoc);
        addSequenceXml(majorVersion, hitElement, "hitSequence", hitSequenceDoc);

        if(program != null) {
            // Upper-cased so that BlastProgram.valueOf in loadFromXML can parse it back.
            setChildIfAbsent(hitElement, "program", program.programName.toUpperCase());
            setChildIfAbsent(hitElement, "hitSequenceLength", hitSequenceLength + "");
            setChildIfAbsent(hitElement, "queryLength", queryLength + "");
            // The URN and selection are only written when hsp does not already contain a queryUrn;
            // a reloaded element keeps its original copy through the clone.
            if (isQueryLinked()) {
                hitElement.addContent(querySelection.getContainingDocument(0).getURN().toXML("queryUrn"));
                hitElement.addContent(XMLSerializer.classToXML(majorVersion, "querySelection", querySelection.getSequenceSelection(), ProgressListener.EMPTY));
            }
        }

        // Old additionalField children are removed first, so the map alone decides what gets
        // written.
        hitElement.removeChildren("additionalField");
        for (Map.Entry<String, Object> entry : additionalFields.entrySet()) {
            Element additionalFieldElement = new Element("additionalField");
            additionalFieldElement.setAttribute("name", entry.getKey());
            // Values are written with toString; on reload only "true" and "false" come back as
            // Booleans, and everything else comes back as a String.
            additionalFieldElement.setAttribute("value", entry.getValue().toString());
            hitElement.addContent(additionalFieldElement);
        }

        return hitElement;
    }

    /**
     * False once hsp already holds a queryUrn child, which stops toXML from adding a second one.
     */
    private boolean isQueryLinked() {
        return program != null && querySelection != null && hsp.getChildText("queryUrn", null) == null;
    }

    /**
     * Reuses an existing child of that name after clearing it, so the element always holds exactly
     * one sequence document.
     */
    private static void addSequenceXml(MajorVersion majorVersion, Element hitElement, String sequenceName, DefaultSequenceDocument doc) {
        Element sequenceElement = hitElement.getChild(sequenceName);
        if(sequenceElement == null) {
            sequenceElement = new Element(sequenceName);
            hitElement.addContent(sequenceElement);
        } else {
            sequenceElement.removeContent();
        }
        sequenceElement.addContent(doc.toXML(majorVersion, ProgressListener.EMPTY));
    }

    /**
     * An existing child keeps its text, even when the in-memory value of the same field differs.
     */
    private static void setChildIfAbsent(Element hit, String name, String value) {
        if(hit.getChildText(name, null) == null) {
            ElementUtilities.addTextChild(hit, name, value);
        }
    }

    /**
     * Reads the values that toXML stores on the Hsp itself; it is called from both the constructor
     * and loadFromXML.
     */
    private void readXmlFields() {
        Element databaseElement = hsp.getChild("database", null);
        if(databaseElement != null) {
            database = databaseElement.getText();
        }

        String rangeToExtendText = hsp.getChildText("rangeToExtend", null);
        // Reset first, so a missing or unparsable value gives -1 rather than an earlier value.
        rangeToExtend = -1;
        if(rangeToExtendText != null) {
            try {
                rangeToExtend = Integer.parseInt(rangeToExtendText);
            } catch(NumberFormatException e) {}
        }

        List<Element> additionalFieldList = hsp.getChildren("additionalField");
        for (Element additionalField : additionalFieldList) {
            Object value = additionalField.getAttributeValue("value");
            // Only the exact strings "true" and "false" become Booleans; if a name repeats, the
            // later entry overwrites the earlier one.
            if("true".equals(value) || "false".equals(value)) {
                value = Boolean.valueOf((String)value);
            }
            additionalFields.put(additionalField.getAttributeValue("name"), value);
        }
    }

    /**
     * Accepts two shapes: a raw BLAST hit with Hit_hsps, where the first Hsp is used and hitIndex
     * becomes 0, or the element toXML wrote, which is itself the Hsp. Sequences come from the
     * serialized sequence documents when present, otherwise from the HSP strings, and frames are
     * then normalised.
     */
    public void loadFromXML(Element element, SequenceAlphabet guessedAlphabet) throws XMLSerializationException {
        Element hit = (Element)element.clone();

        if(hit.getChild("Hit_hsps") != null) {
            this.hsp = (Element)hit.getChild("Hit_hsps").getChildren("Hsp").get(0);
            this.hitIndex = 0;
        } else {
            this.hsp = hit;    
            String hitIdx = hsp.getChildText("hitIndex");
            this.hitIndex = hitIdx == null ? 0 : Integer.parseInt(hitIdx); 
        }

        String program = hit.getChildText("program");
        // An unknown program name makes valueOf throw IllegalArgumentException.
        this.program = program == null ? null : BlastProgram.valueOf(program);

        String hitSequenceLengthString = hit.getChildText("hitSequenceLength");
        hitSequenceLength = hitSequenceLengthString == null ? -1 : Integer.parseInt(hitSequenceLengthString);

        String queryLengthString = hit.getChildText("queryLength");
        queryLength = queryLengthString == null ? -1 : Integer.parseInt(queryLengthString);

        Element queryUrnElement = hit.getChild("queryUrn");
        if(queryUrnElement != null) {
            try {
                URN queryUrn = URN.fromXML(queryUrnElement);
                Element selectionEl = hit.getChild("querySelection");
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(queryUrn);
                // When the URN no longer resolves, the query link is dropped instead of failing
                // the load.
                if(apd != null) {
                    if(selectionEl == null) {
                        querySelection = new SequenceSelectionWithDocuments(Collections.singletonList(apd));
                    } else {
                        querySelection = new SequenceSelectionWithDocuments(
                                Collections.singletonList(apd),
                                (SequenceSelection) XMLSerializer.classFromXML(selectionEl));
                    }
                } else {
                    querySelection = null;
                }
            } catch (MalformedURNException e1) {
                // When the URN element cannot be parsed as XML, its text is tried as a URN string,
                // and that path restores only the document, not the selection.
                try {
                    AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(new URN(queryUrnElement.getText()));
                    querySelection = apd == null ? null : new SequenceSelectionWithDocuments(Collections.singletonList(apd));
                } catch(MalformedURNException ignored) {    // This would be thrown from the URN constructor, above
                } catch (DocumentOperationException e) {
                    throw new XMLSerializationException(e.getMessage(), e);
                }
            } catch (DocumentOperationException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }

        // If querySequence exists, hitSequence is expected too, because toXML always writes both.
        Element querySequence = hsp.getChild(QUERY_SEQUENCE_TAG);
        Element hitSequence = hsp.getChild(HIT_SEQUENCE_TAG);

        String queryString;
        String hitString;

        if(querySequence != null) {
            assert hitSequence != null;
            if(querySequence.getChildren().isEmpty()) {
                throw new XMLSerializationException("Error deserializing hit document: no query sequence element.");
            }
            Element qSeq = (Element)querySequence.getChildren().get(0);

            if(hitSequence.getChildren().isEmpty()) {
                throw new XMLSerializationException("Error deserializing hit document: no hit sequence element.");
            }
            Element hSeq = (Element)hitSequence.getChildren().get(0);

            // With no alphabet given, a throwaway anonymous document decodes the query only to
            // guess its type; any guess other than amino acid is treated as nucleotide.
            if(guessedAlphabet == null) {
                querySequenceDoc = new DefaultSequenceDocument() {};
                querySequenceDoc.fromXML(qSeq);
                if(SequenceType.AMINO_ACID.equals(Utils.guessSequenceType(querySequenceDoc.getCharSequence().getInternalCharSequence()))) {
                    guessedAlphabet = SequenceAlphabet.AMINO_ACID;
                } else {
                    guessedAlphabet = SequenceAlphabet.NUCLEOTIDE;
                }
            }
            assert guessedAlphabet != null;
            // Both rows get the same concrete type, chosen from the alphabet, and are then decoded
            // from their stored XML.
            if(guessedAlphabet == SequenceAlphabet.AMINO_ACID) {
                querySequenceDoc = new DefaultAminoAcidSequence();
                hitSequenceDoc = new DefaultAminoAcidSequence();
            } else {
                querySequenceDoc = new DefaultNucleotideSequence();
                hitSequenceDoc = new DefaultNucleotideSequence();
            }

            querySequenceDoc.fromXML(qSeq);
            hitSequenceDoc.fromXML(hSeq);

            queryString = querySequenceDoc.getSequenceString();
            hitString = hitSequenceDoc.getSequenceString();
        }
        else {
            // Raw-HSP path: the rows are built straight from the gapped strings. The query is
            // named "Query", and the type comes from guessSequenceType.
            assert hitSequence == null;
            queryString = hsp.getChildText("Hsp_qseq");
            if(queryString == null) {
                queryString = hsp.getChildText("qseq", null);
            }
            hitString = hsp.getChildText("Hsp_hseq");
            if(hitString == null) {
                hitString = hsp.getChildText("hseq", null);
            }
            setSequences("Query", null, queryString, hitString, guessSequenceType(guessedAlphabet, queryString, hitString));
        }

        // Column pairing needs equal lengths, whichever path supplied the strings.
        if(queryString.length() != hitString.length()) {
            throw new XMLSerializationException("Serialized Blast hit document contains a hit sequence with length (" +
                    hitString.length() + ") different from the query length (" + queryString.length() + "). Query=" + queryString +
            " Hit=" + hitString);
        }


        accession = hit.getChildText("Hit_accession");
        description = hit.getChildText("Hit_def");
        hitId = hit.getChildText("Hit_id");
        // Loads the stored additionalFields, including any recorded original query frame, which
        // changes how parseFrames behaves next.
        readXmlFields();

        // Keeps the query frame and the recorded original frame as they were before parseFrames
        // rewrites the frame text.
        Integer queryFrame = getIntegerChild(hit, "Hsp_query-frame");
        String originalFrame = (String)getFieldValue(originalQueryFrameField.getCode());

        parseFrames();
        // parseFrames returns true only when it did the full pass and recorded a new original
        // frame, which is then re-read.
        if(parseFrames()) {
            originalFrame = (String)getFieldValue(originalQueryFrameField.getCode());
        }

        Integer hitFrame = getIntegerChild(hit, "Hsp_query-frame");
        if(hitFrame == null) {
            hitFrame = getIntegerChild(hit, "query-frame");
        }

        if(queryFrame != null && !queryFrame.equals(hitFrame)) {
            // the frame changed: drop the full-length extracted region annotation and reapply the original numbering
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(hitSequenceDoc.getSequenceAnnotations());
            // Checks every extracted region annotation on the hit row, working on a copy of its
            // annotation list.
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(annotations, "extracted region")) {
                if(annotation.getIntervals().size() != 1) {
                    continue;
                }
                SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                // Only single-interval annotations spanning the whole row are dropped; on a
                // 120-residue hit, 1..120 is removed and 1..60 is kept.
                if(interval.getMinimumIndex() == 1 && interval.getMaximumIndex() == hitSequenceDoc.getSequenceLength()) {
                    annotations.remove(annotation);
                }
            }
            hitSequenceDoc.setAnnotations(annotations);
            applyOriginalNumbering();
        }

        if(hitFrame != null) {
            // Positive frames get an explicit sign: 2 becomes "+2", and -1 stays "-1".
            translationFrame = (hitFrame > 0 ? "+" : "") + hitFrame;
        }

        // Applied last, so the recorded original frame takes precedence over the value read above.
        if(originalFrame != null) {
            translationFrame = (!originalFrame.startsWith("-") ? "+" : "") + originalFrame;
        }
    }

    /**
     * Returns null when the child is missing or its text is not an integer.
     */
    private Integer getIntegerChild(Element hit, String frameName) {
        Integer hitFrame = null;
        String hitFrameText = hit.getChildText(frameName, null);
        if(hitFrameText != null) {
            try {
                hitFrame = Integer.parseInt(hitFrameText);
            } catch(NumberFormatException e) {}
        }
        return hitFrame;
    }

    /**
     * With no alphabet given, it tries the query string, then the hit string, and falls back to
     * nucleotide when neither gives a type.
     */
    private SequenceType guessSequenceType(SequenceAlphabet guessedAlphabet, String queryString, String hitString) {
        SequenceType sequenceType;
        if(guessedAlphabet == null) {
            sequenceType = Utils.guessSequenceType(queryString);
            if(sequenceType == null) {
                sequenceType = Utils.guessSequenceType(hitString);
            }
            if(sequenceType == null) {
                sequenceType = SequenceType.NUCLEOTIDE;
            }
        } else {
            sequenceType = guessedAlphabet.getSequenceType();
        }
        return sequenceType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns a new list each call: the fixed hit fields in display order, then the extra GenBank
     * fields.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>(Arrays.asList(
                eValueField, gradeField, queryField, queryStartField, queryEndField,
                hitStartField, hitEndField, bitScoreField, databaseField, originalQueryFrameField, queryCoverageField));
        fields.addAll(GenBankSequenceDocument.getAdditionalDisplayableFields());
        return fields;
    }

    public void putAdditionalField(String key, Object value) {
        additionalFields.put(key, value);
    }

    /**
     * Stored as a Boolean, which survives a save and reload because "true" is converted back in
     * readXmlFields.
     */
    public void markHasAnnotations() {
        additionalFields.put("hitHasAnnotations", true);
    }

    /**
     * Treats an absent entry as false; a present value must be a Boolean for the cast.
     */
    public boolean hasAnnotations() {
        Object hitHasAnnotations = additionalFields.get("hitHasAnnotations");
        return hitHasAnnotations == null ? false : (Boolean)hitHasAnnotations;
    }

    /**
     * Matches the code against the computed fields in turn and returns the first match. Codes that
     * match none, and hitSequenceLength when it is -1, fall through to additionalFields.
     */
    public Object getFieldValue(String code) {
        if(code.equals(eValueField.getCode()))
            return getEValue();
        if(code.equals(gradeField.getCode()))
            return getGrade();
        if(code.equals(queryField.getCode()))
            return querySequenceDoc == null ? null : querySequenceDoc.getName();
        if(code.equals(queryStartField.getCode()))
            return getQueryFrame().getStart();
        if(code.equals(queryEndField.getCode()))
            return getQueryFrame().getEnd();
        if(code.equals(hitStartField.getCode()))
            return getHitFrame().getStart();
        if(code.equals(hitEndField.getCode()))
            return getHitFrame().getEnd();
        if(code.equals(databaseField.getCode()))
            return database;
        if(code.equals(bitScoreField.getCode()))
            return getBitScore();
        if(code.equals(HIT_URL_KEY))
            return getHitUrl();
        if(code.equals(scoreField.getCode()))
            return getScore();
        if(code.equals("hitSequenceLength") && hitSequenceLength != -1)
            return hitSequenceLength;
        if(code.equals("translationFrame"))
            return translationFrame;
        if(code.equals(DocumentField.ACCESSION_FIELD.getCode()))
            return accession;
        // Counts the query row's non-gap columns, scaled for translated searches. For example, 100
        // columns with 4 gaps give 96; with a nucleotide query and amino acid summary that becomes
        // 288, which over a queryLength of 300 gives 96%. The reverse case divides by 3 using
        // integer division.
        if(code.equals(queryCoverageField.getCode())) {
            if(queryLength <= 0) {
                return null;
            }
            SequenceCharSequence querySequence = getSequenceDoc(QUERY_INDEX).getCharSequence();
            int querySequenceCoverage = querySequence.length() - querySequence.count('-');
            if(program != null) {
                if(program.querySequenceType == SequenceType.NUCLEOTIDE && program.summarySequenceType == SequenceType.AMINO_ACID) {
                    querySequenceCoverage *= 3;
                } else if(program.querySequenceType == SequenceType.AMINO_ACID && program.summarySequenceType == SequenceType.NUCLEOTIDE) {
                    querySequenceCoverage /= 3;
                }
            }
            return new Percentage((100.0*querySequenceCoverage/queryLength), 2);
        }

        return additionalFields.get(code);
    }

    /**
     * Builds a record lookup address from hitId.
     */
    private String getHitUrl() {
        return "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=Nucleotide&list_uids="+hitId+
                "&dopt=GenBank";
    }

    /**
     * Tries the unprefixed score tag, then Hsp_score; returns null when neither gives an integer,
     * since parseInt rejects null text too.
     */
    private Integer getScore() {
        String scoreStr = hsp.getChildText("score", null);
        if(scoreStr == null) {
            scoreStr = hsp.getChildText("Hsp_score");
        }

        try{
            return Integer.parseInt(scoreStr);
        }
        catch(NumberFormatException ex){
        }
        return null;
    }

    /**
     * Tries bit-score, then Hsp_bit-score; text that is present but not a number gives NaN.
     */
    public Double getBitScore(){
        String bitScore = hsp.getChildText("bit-score", null);
        if(bitScore == null) {
            bitScore = hsp.getChildText("Hsp_bit-score");
        }

        try{
            return Double.parseDouble(bitScore);
        }
        catch(NumberFormatException ex){
        }

        return Double.NaN;
    }

    /**
     * Formats as "start - end", for example "12 - 340"; a reversed range prints its larger number
     * first.
     */
    private static String formatRange(SequenceRange r) {
        return r.getStart() + " - " + r.getEnd();
    }


    public String getHitRangeText() {
        return formatRange(getHitFrame());
    }

    /**
     * Tries the unprefixed evalue tag, then Hsp_evalue; the parsed value is wrapped in an EValue.
     */
    public EValue getEValue(){
        String value = hsp.getChildText("evalue", null);

        if(value == null) {
            value = hsp.getChildText("Hsp_evalue");
        }

        return new EValue(
                Double.parseDouble(value), 2);
    }

    /**
     * Weights the E value at 25, identity at 25 and coverage at 50, with the total capped at 100.
     * For a nucleotide hit with E value 5e-21, identity 90% and coverage 80%: 0.5×25 +
     * (90−50)/50×25 + 0.8×50 = 12.5 + 20 + 40 = 72.5. The baseline depends on whether this object
     * itself is an AminoAcidSequenceDocument. The result is null when coverage is unknown.
     */
    public Percentage getGrade(){
        double normalisedEValue = Math.max(0, 1-getEValue().doubleValue()/EVALUE_THRESHOLD);
        SequenceListSummary.PairwiseSimilarity similarity = SequenceAlignmentStatistics.getSimilarity(this, ProgressListener.EMPTY);
        Percentage ps = new Percentage(similarity.getSimilarityFraction()*100, 1);
        double identityThreshhold = this instanceof AminoAcidSequenceDocument ? AMINO_ACID_IDENTITY_BASELINE : NUCLEOTIDE_IDENTITY_BASELINE;
        double normalisedIdentity = Math.max(0, ps.doubleValue()-identityThreshhold)/(100 - identityThreshhold);

        Percentage coverage = (Percentage)getFieldValue(queryCoverageField.getCode());
        if(coverage == null) {
            return null;
        }
        double normalisedCoverage = coverage.doubleValue()/100;

        // A perfect result on all three parts returns exactly 100 without going through the
        // weighted sum.
        if(normalisedEValue == 1 && normalisedIdentity == 1 && normalisedCoverage == 1) {
            return new Percentage(100, 1);
        }

        double total = Math.min(100, (normalisedEValue*25) + (normalisedIdentity*25) + (normalisedCoverage*50));
        return new Percentage(total, 1);
    }

    public String getName() {
        return accession;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getHitId() {
        return hitId;
    }

    /**
     * Both rows share one sequence type. The hit row is named by accession, or "Hit" when none is
     * set. Original numbering is then applied to the hit row.
     */
    private void setSequences(String queryName, String queryDescription, String queryNt, String hitAa, SequenceType sequenceType) {
        this.querySequenceDoc = createSequence(sequenceType, queryName, queryDescription, queryNt);
        this.hitSequenceDoc = createSequence(sequenceType, accession == null ? "Hit" : accession, getDescription(), hitAa);

        applyOriginalNumbering();
    }

    private DefaultSequenceDocument createSequence(SequenceType sequenceType, String name, String description, String sequence) {
        return SequenceUtilities.createSequenceDocument(sequenceType, name, description, sequence, new Date());
    }

    /**
     * Numbers the hit row from its position in the full hit sequence, counting down when the hit
     * range runs backwards. Nothing is applied when the program is unknown, which makes
     * toOriginalPosition return -1.
     */
    private void applyOriginalNumbering() {
        DefaultSequenceDocument sequence = hitSequenceDoc;
        SequenceRange hitFrame = getHitFrame();
        int start = toOriginalPosition(hitFrame.getStart(), true);
        if(start == -1)
            return;
        SequenceUtilities.setOriginalResidueNumbering(sequence, start, hitFrame.getStart() > hitFrame.getEnd());
    }

    /**
     * Untranslated rows keep their position. Translated rows (hit for TBLASTN, query for BLASTX,
     * both for TBLASTX) are converted to frame coordinates. The result is -1 when no program is
     * set.
     */
    private int toOriginalPosition(int translatedPosition, boolean isHit) {
        int frame = readFrameNumber(hsp, isHit);
        if(program == null)
            return -1;
        switch(program){
            case BLASTN:
            case BLASTP:
                return translatedPosition;
            case BLASTX:
                return isHit ? translatedPosition : toFrameCoordinate(translatedPosition, frame, isHit);
            case TBLASTN:
                return isHit ? toFrameCoordinate(translatedPosition, frame, isHit) : translatedPosition;
            case TBLASTX:
                return toFrameCoordinate(translatedPosition, frame, isHit);
            default:
                throw new IllegalArgumentException("No such program");
        }
    }

    /**
     * Converts a position to a 1-based codon index within its frame, for example position 8 in
     * frame 2 gives (8−2)/3+1 = 3. A negative frame is first mapped to 1..3 from the row length:
     * length 100 and frame -1 give (100−1+1)%3+1 = 2.
     */
    private int toFrameCoordinate(int position, int frame, boolean isHit) {
        if(frame < 0) {
            frame = ( (isHit ? hitSequenceLength : queryLength) + frame + 1 ) % 3 + 1;
        }
        return (position - frame) / 3 + 1;
    }

    public DefaultSequenceDocument getSequenceDoc(int sequenceIndex) {
        if(sequenceIndex == QUERY_INDEX)
            return querySequenceDoc;
        return hitSequenceDoc;
    }

    public SequenceSelectionWithDocuments getQuerySelection() {
        return querySelection;
    }

    /**
     * Only the query row can refer to a document, only when a selection is linked, and never for
     * TBLASTN or BLASTX. A modified selection gives null.
     */
    public AnnotatedPluginDocument getReferencedDocument(int sequenceIndex) {
        if(sequenceIndex != QUERY_INDEX || querySelection == null)
            return null;
        if(program == BlastProgram.TBLASTN || program == BlastProgram.BLASTX)
            return null;
        try
        {
            return DocumentUtilities.getDocumentByURN(querySelection.getContainingDocument(0).getURN());
        }
        catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e)
        {
            return null;
        }
    }

    /**
     * Same checks as getReferencedDocument. The index is -1 unless the containing document is a
     * sequence list, in which case it is the sequence of the first non-empty selected interval.
     */
    public ReferencedSequence getReferencedSequence(int sequenceIndex) {
        if(sequenceIndex != QUERY_INDEX || querySelection == null) {
            return null;
        }
        if(program == BlastProgram.TBLASTN || program == BlastProgram.BLASTX) {
            return null;
        }
        try {
            AnnotatedPluginDocument containingDocument = querySelection.getContainingDocument(0);
            int index = !SequenceListDocument.class.isAssignableFrom(containingDocument.getDocumentClass()) ? -1 :
                    querySelection.getSequenceSelection().getNonZeroLengthIntervals().get(0).getSequenceIndex().getSequenceIndex();
            return new ReferencedSequence(containingDocument, index);
        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            return null;
        }
    }

    public int getNumberOfSequences() {
        return 2;
    }

    /**
     * Parsed lazily, because a no-arg instance has no ranges until frames are parsed.
     */
    public SequenceRange getQueryFrame() {
        if (queryFrame == null) {
            parseFrames();
        }
        return queryFrame;
    }

    public SequenceRange getHitFrame() {
        if (hitFrame == null) {
            parseFrames();
        }
        return hitFrame;
    }

    /**
     * Reads the from/to range of the hit or the query.<br>
     * If fixReversedSequences is set, start and end are swapped when their order disagrees with the sign of the frame.
     */
    private static SequenceRange readFrame(Element hsp, boolean isHit, boolean fixReversedSequences) {
        // Reads the newer Hsp_-prefixed from/to tags first, then the unprefixed ones; one of each
        // must exist and hold an integer, or this throws.
        String source = isHit ? "hit" : "query";
        String sequenceStartString = hsp.getChildText("Hsp_" + source + "-from");
        if(sequenceStartString == null) {
            sequenceStartString = hsp.getChildText(source + "-from", null);
        }
        int sequenceStart = Integer.parseInt(sequenceStartString);
        String sequenceEndString = hsp.getChildText("Hsp_" + source + "-to");
        if(sequenceEndString == null) {
            sequenceEndString = hsp.getChildText(source + "-to", null);
        }
        int sequenceEnd = Integer.parseInt(sequenceEndString);
        // Swaps when the order disagrees with the frame sign, a missing frame counting as +1. With
        // frame -1, from 10 and to 50 become 50..10; with frame +1, 50..10 becomes 10..50.
        if(fixReversedSequences && (readFrameNumber(hsp, isHit) < 0 ? true : false) == (sequenceStart < sequenceEnd ? true : false)) {
            int t = sequenceStart;
            sequenceStart = sequenceEnd;
            sequenceEnd = t;
        }
        return new SequenceRange(sequenceStart, sequenceEnd);
    }

    /**
     * Reads both ranges with their order made to match their frame signs. It sets the hit frame's
     * sign negative when the query and hit orientations differ. Both from/to pairs are then
     * written back into hsp through adjustFrame. It returns true only for this full pass.
     */
    private boolean parseFrames() {
        Object frameFromExtraInfo = additionalFields.get(originalQueryFrameField.getCode());

        // A recorded original frame means hsp was already rewritten, so the ranges are just read
        // back.
        if(frameFromExtraInfo != null) { //don't parseFrames if we have already done this
            queryFrame = readFrame(hsp, false, true);
            hitFrame = readFrame(hsp, true, true);
            return false;
        }

        Element qFrameElement = hsp.getChild("Hsp_query-frame");
        if(qFrameElement == null) {
            qFrameElement = hsp.getChild("query-frame", null);    
        }

        if(qFrameElement != null) {
            putAdditionalField(originalQueryFrameField.getCode(), qFrameElement.getText());
        }
        SequenceRange qRange = readFrame(hsp, false, true);
        SequenceRange sRange = readFrame(hsp, true, true);
        boolean qIsReversed = qRange.getStart() > qRange.getEnd();
        boolean sIsReversed = sRange.getStart() > sRange.getEnd();
        this.queryFrame = adjustFrame("query", qRange, false);
        // The query is never marked reversed, so after adjustFrame the query range always ascends,
        // and any reversal is carried by the hit.
        this.hitFrame = adjustFrame("hit", sRange, qIsReversed != sIsReversed);
        return true;
    }

    /**
     * Rewrites the frame sign to match reverse; for example, "2" with reverse set becomes "-2". It
     * orders the range descending when reverse is set and ascending otherwise, then stores both
     * ends back into the from/to elements, which must exist in one of the two tag forms.
     */
    private SequenceRange adjustFrame(String name, SequenceRange range, boolean reverse) {
        Element frameElement = hsp.getChild(name + "-frame", null);
        if (frameElement == null) {
            frameElement = hsp.getChild("Hsp_" + name + "-frame");
        }

        if (frameElement != null) {
            frameElement.setText((reverse ? "-" : "") + Math.abs(Integer.parseInt(frameElement.getText())));
        }
        boolean frameIsReversed = range.getStart() < range.getEnd() == reverse;
        range = frameIsReversed ? new SequenceRange(range.getEnd(), range.getStart()) : range;

        if(hsp.getChild(name + "-from", null) != null) {
            hsp.getChild(name + "-from", null).setText(range.getStart() + "");
        }
        else {
            hsp.getChild("Hsp_" + name + "-from").setText(range.getStart() + "");
        }
        if(hsp.getChild(name + "-to", null) != null) {
            hsp.getChild(name + "-to", null).setText(range.getEnd() + "");
        }
        else {
            hsp.getChild("Hsp_" + name + "-to").setText(range.getEnd() + "");
        }

        return range;
    }

    /**
     * Tries the unprefixed frame tag, then the Hsp_ form, and defaults to frame 1 when neither
     * exists.
     */
    private static int readFrameNumber(Element hsp, boolean isHit) {
        String source = isHit ? "hit" : "query";
        String frameString = hsp.getChildText(source + "-frame", null);
        if(frameString == null) {
            frameString = hsp.getChildText("Hsp_" + source + "-frame");
        }
        if(frameString == null) {
            return 1;
        }
        return Integer.parseInt(frameString);
    }

    /**
     * Returns the digits between "gi|" and the next "|", so "gi|123|ref|abc|" gives "123"; it
     * returns the whole rest of the string when no second bar follows, and "" when "gi|" is
     * absent.
     */
    public static String extractGi(String id) {
        String gi = "";
        if(id.contains("gi|")) {
            gi = id.substring(id.indexOf("gi|") + 3);
            if(gi.contains("|")) {
                gi = gi.substring(0, gi.indexOf("|"));
            }
        }
        return gi;
    }

    /**
     * Plain mutable holder for the length, name and description passed through the constructors.
     */
    public static class SequenceInfo {
        public int length;
        public String name;
        public String description;

        public SequenceInfo(int length, String name, String description) {
            this.length = length;
            this.name = name;
            this.description = description;
        }

        public SequenceInfo() {
        }
    }
    /**
     * Stored in memory and read back by getRangeToExtend.
     */
    public void setRangeToExtend(int rangeToExtend) {
        this.rangeToExtend = rangeToExtend;
    }

    public int getRangeToExtend() {
        return rangeToExtend;
    }

    public BlastProgram getProgram() {
        return program;
    }

    /**
     * Same row lookup as getSequenceDoc: index 0 returns the query and any other index returns the
     * hit.
     */
    public SequenceDocument getSequence(int index) {
        return getSequenceDoc(index);
    }
}
