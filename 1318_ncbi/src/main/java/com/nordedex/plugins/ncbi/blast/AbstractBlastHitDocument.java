/*
 * Represents one BLAST high-scoring pair (HSP) as a two-row alignment of query and hit sequences,
 * built either from a BLAST result hit element or from its own serialized XML. Construction keeps
 * the chosen HSP element, reads its score and position children, and builds gapped query and hit
 * sequence documents. normalizeFrames then rewrites the frame, strand and range children of that
 * element so the query reads forward, and it reverses both rows when the query was on the minus
 * strand. The HSP element is shared state: getters such as getScore, getEValue and getFrame read
 * it live, and toXML writes it out with extra children added only where absent. Grade and coverage
 * are computed on demand from the alignment and the stored lengths.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.RuntimeMode;
import com.nordedex.geneious.common.logging.BlastLogger;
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
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.SequenceIdUtils;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Rows are addressed by QUERY_INDEX and HIT_INDEX. Old-version compatibility is provided through
 * getVersionSupport and toXML(MajorVersion, ProgressListener).
 */
public abstract class AbstractBlastHitDocument extends SequenceAlignmentDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    /**
     * Child holding the hit definition in new-style BLAST XML; getHitDefinition falls back to
     * description/HitDescr/title when it is absent.
     */
    protected static final String hitDefTag = "Hit_def";

    /**
     * Attribute set to true on the serialized querySequence element when the query row is a
     * DefaultNucleotideGraphSequence, so loadFromElement can rebuild the same class.
     */
    private final static String nucleotideGraphTag = "isNucleotideGraph";
    /**
     * getScore, getBitScore and getEValue try these unprefixed child names first; the
     * Hsp_-prefixed names are the fallback.
     */
    private final String scoreTag = "score";
    private final String bitScoreTag = "bit-score";
    private final String evalueTag = "evalue";
    /**
     * Prefix of HSP children in new-style BLAST XML, such as Hsp_qseq and Hsp_query-from;
     * old-style XML uses the bare names.
     */
    private static final String hspPrefix = "Hsp_";

    /**
     * This holds the HSP, not the hit. Every frame, range, score and sequence lookup reads it, and
     * normalizeFrames and applyStrand edit its frame, strand and from/to text in place.
     */
    private Element hitElement; // The cloned HSP element of the hit
    /**
     * Set only by the constructor, so a document restored through loadFromElement returns null
     * from getCreationDate.
     */
    private Date creationDate;

    /**
     * Placeholder kept until a database name is passed in or read from a database child in
     * readFields.
     */
    private String database = "nothing";
    /**
     * -1 means unset; readFields also keeps -1 when the stored text is not an integer.
     */
    private int rangeToExtend = -1;
    /**
     * Position of this HSP among the hit's HSPs. toXML writes it as hitIndex and loadFromElement
     * reads it back, defaulting to 0.
     */
    private int hitIndex;
    /**
     * Taken from Hit_accession or description/HitDescr/accession; it also serves as the document
     * name and as the hit row's name.
     */
    protected String accession;
    private String description;
    private String hitId;

    private BlastProgram program;
    private int hitSequenceLength;
    private int queryLength;

    /**
     * When set, it is written as queryUrn and querySelection children and is used by
     * getReferencedDocument and getReferencedSequence.
     */
    private SequenceSelectionWithDocuments querySelection; // May be null

    /**
     * Signed frame text such as +2 or -1. It is filled only at the end of loadFromElement and
     * exposed through the translationFrame field code.
     */
    private String translationFrame = null;

    private static final String querySequenceTag = "querySequence";
    private static final String hitSequenceTag = "hitSequence";

    /**
     * Shares the platform's E value field, so getFieldValue answers its code with getEValue.
     */
    public static DocumentField evalueField = DocumentField.E_VALUE_FIELD;

    /**
     * A weighted grade of the evalue, pairwise identity, and coverage
     */
    public static DocumentField gradeField =
            DocumentField.createCustomField("Grade", "A weighted score for the hit comprised of the E value, the pairwise identity, and the coverage", "grade", Percentage.class);    public static DocumentField queryField =
          DocumentField.createStringField("Query", "Name of query sequence", "query", false, false);
    /**
     * Reported from getQueryRange. After normalization the query is forced forward, so start is
     * the lower position and end the higher.
     */
    public static DocumentField queryStartField =
          DocumentField.createIntegerField("Query start", "Position of the start of the hit in the query sequence", "queryStart");
    public static DocumentField queryEndField =
          DocumentField.createIntegerField("Query end", "Position of the end of the hit in the query sequence", "queryEnd");
    /**
     * Computed in getFieldValue from the query row's non-gap characters over queryLength; it is
     * null when queryLength is not positive.
     */
    public static final DocumentField queryCoverageField = new DocumentField(
            "Query coverage", "The percentage of the query sequence covered by this hit (internal gaps are counted as coverage)", "queryCoverage", Percentage.class, true, false
    );
    /**
     * Reported from getHitRange. After normalization, start exceeds end when the hit's orientation
     * was opposite to the query's.
     */
    public static DocumentField hitStartField =
          DocumentField.createIntegerField("Hit start", "Position of the start of the hit in the database sequence", "hitStart");

    public static DocumentField hitEndField =
          DocumentField.createIntegerField("Hit end", "Position of the end of the hit in the database sequence", "hitEnd");
    public static DocumentField databaseField = DocumentField.createStringField("Database", "The Database that this hit came from", "database", false, false);
    public static DocumentField bitScoreField;

    static {
        // bitScoreField is the same object as DocumentField.BIT_SCORE, so reverse sorting is
        // switched on for that shared field wherever it is used.
        bitScoreField = DocumentField.BIT_SCORE;
        bitScoreField.setReverseSort(true);
    }

    /**
     * Private, so only getFieldValue and the Hsp_score child written by toXML expose the raw
     * score.
     */
    private static DocumentField scoreField =
          DocumentField.createIntegerField("Score", "The raw score for the hit", "score");
    /**
     * Its code is also the additionalFields key that marks an HSP as already normalized; the
     * stored value is the query frame found before normalization.
     */
    public static DocumentField originalQueryFrameField =
          DocumentField.createStringField("Original Query Frame", "The frame for the query, as returned from blast", "originalQueryFrame");

    /**
     * Field code handled in getFieldValue, which builds an Entrez GenBank link from hitId.
     */
    public static final String hitUrlKey = "hitUrl";

    /**
     * Values round-trip through XML as strings, except the texts true and false, which readFields
     * turns back into Booleans.
     */
    private Map<String, Object> additionalFields = new LinkedHashMap<String, Object>();  // LinkedHashMap used to enforce ordering of entries.

    /**
     * In getGrade, E values at or above 1e-20 earn no E value credit. For example, 5e-21 gives 1 -
     * 0.5 = 0.5, and 0 gives the full 1.
     */
    static final double evalueEpsilon = Math.pow(10, -20);

    /**
     * Similarity above the threshold is rescaled to 0..1. A nucleotide hit at 75% gets (75 - 50) /
     * 50 = 0.5 as its identity component in getGrade.
     */
    static final double nucleotideSimilarityThreshold = 50; // hits with similarity less than this will get a penalty in their grade
    static final double aminoAcidSimilarityThreshold = 25; // hits with similarity less than this will get a penalty in their grade

    /**
     * Gapped query row. It is null until setSequences or loadFromElement assigns it, and it must
     * be assigned before getVersionSupport runs or before normalizeFrames reverses the rows.
     */
    protected DefaultSequenceDocument querySequenceDocument = null;
    /**
     * Gapped hit row, the same length as the query row. updateResidueNumbering sets its residue
     * numbering from the hit range.
     */
    protected DefaultSequenceDocument hitSequenceDocument = null;

    /**
     * Row indexes for getSequenceDocument, getReferencedDocument and getReferencedSequence.
     */
    public static final int QUERY_INDEX = 0;
    public static final int HIT_INDEX = 1;

    /**
     * Normalized ranges. They stay null until normalizeFrames first runs; getQueryRange and
     * getHitRange compute them lazily.
     */
    Interval2 queryRange = null;
    Interval2 hitRange = null;

    /**
     * Leaves every field unset; loadFromElement fills the HSP element, rows, ranges and fields.
     */
    public AbstractBlastHitDocument(){
    }

    /**
     * Used when no query document or selection is at hand. It passes null for both to the full
     * constructor, so only QueryData describes the query.
     */
    public AbstractBlastHitDocument(Element hitElement, QueryData queryData, String databaseName,
                                    int hitIndexInElement, DatabaseType databaseType,
                                    BlastProgram program, int hitSequenceLength, String description) throws HitRetrievalException {
        this(hitElement, null, queryData, null, databaseName, program, hitIndexInElement, databaseType, hitSequenceLength, description);
    }


    /**
     * Derives QueryData from the given document's length, name and description. The document
     * itself is also passed on, and alignSequences removes its gaps later.
     */
    public AbstractBlastHitDocument(Element hitElement, SequenceSelectionWithDocuments querySelection,
                                    SequenceDocument sequenceDocument, String databaseName,
                                    int hitIndexInElement, DatabaseType databaseType,BlastProgram program, int hitSequenceLength, String description) throws HitRetrievalException {
        this(hitElement, querySelection, new QueryData(sequenceDocument.getSequenceLength(), sequenceDocument.getName(), sequenceDocument.getDescription()), sequenceDocument, databaseName, program,
                hitIndexInElement, databaseType, hitSequenceLength, description);
    }

    /**
     * Looks for Hit_def in new-style XML, then for description/HitDescr/title. If both are missing
     * it logs the whole element and returns an empty string; otherwise the text is trimmed.
     */
    protected static String getHitDefinition(Element hitElement) {
        //if this is an xml blast, the description of the hit is in a Hit_def .
        String hitDescription = hitElement.getChildText(AbstractBlastHitDocument.hitDefTag);
        if(hitDescription == null) { //otherwise, it is in the title of the description element's HitDescr.
            Element descriptionElem = hitElement.getChild("description", null);
            if(descriptionElem != null) {
                Element hitDescrElem = descriptionElem.getChild("HitDescr", null);
                if(hitDescrElem != null)
                    hitDescription = hitDescrElem.getChildText("title", null);
            }
        }
        if(hitDescription == null) {
            BlastLogger.error("Couldn't get the definition because the xml structure was different than expected or it was simply empty. Here's the complete element:");
            BlastLogger.error(StringUtilities.formatElement(hitElement));
            return "";
        }
        return hitDescription.trim();
    }

    /**
     *  Constructs an object from a Blast Hit.
     *
     *  @param hitElement                an element containing information about the hit.
     *  @param querySelection            a selection of the query sequences, may be null.
     *  @param querySequenceData         data about the query sequence.
     *  @param querySequence             optionally, the query sequence document.
     *  @param databaseName              the name of the database the hit came from.
     *  @param program                   the program used to make the hit
     *  @param indexInQuery              index of the HSP within the hit element
     *  @param databaseType              The type of the database that the hit came from (NOT the hit itself which may be a amino acid translated from a nucleotide, etc)
     *  @param hitSequenceLength         the length of the sequence doc for this hit
     *  @throws HitRetrievalException if blast returned a hit sequence with a length different to the query
     */
    private AbstractBlastHitDocument(Element hitElement, SequenceSelectionWithDocuments querySelection,
                             QueryData querySequenceData, SequenceDocument querySequence,
                             String databaseName, BlastProgram program,
                             int indexInQuery, DatabaseType databaseType,
                             int hitSequenceLength, String description) throws HitRetrievalException {

        if(TestGeneious.isRunningTest()) BlastLogger.debug("Creating BlastHit");

        hitElement = XmlUtilities.cloneElement(hitElement);        
        database = databaseName;
        // New-style XML keeps HSPs under Hit_hsps/Hsp, old-style under hsps/Hsp. indexInQuery
        // selects one, and an index past the end throws IndexOutOfBoundsException from List.get.
        if(hitElement.getChild("Hit_hsps")!=null) {//OLD STYLE BLAST results
            this.hitElement = (Element) hitElement.getChild("Hit_hsps").getChildren("Hsp").get(indexInQuery);
        }
        else {
            this.hitElement = (Element) hitElement.getChild("hsps", null).getChildren("Hsp", null).get(indexInQuery);
        }        
        // Adds an empty queryType child to the chosen HSP, so toXML carries it along when it
        // clones this element.
        Element queryTypeElement = new Element("queryType");
        this.hitElement.addContent(queryTypeElement);
        creationDate = new Date();
        // hitIndex holds the HSP's position within the hit, not the hit's position in the result.
        hitIndex = indexInQuery;

        // Accession and id come from the hit element, since they are not HSP children.
        accession = getAccession(hitElement);
        this.description = description;
        hitId = hitElement.getChildText("Hit_id");
        // Old-style XML has no Hit_id; there the id sits at description/HitDescr/id.
        if(hitId == null){//OLD XML STYLE
            hitId = hitElement.getChild("description", null).getChild("HitDescr",null).getChildText("id",null);
        }
        this.program = program;
        this.hitSequenceLength = hitSequenceLength;
        // queryLength is the ungapped length from QueryData. Query coverage divides by it, and
        // minus-frame translation of query positions counts from it.
        queryLength = querySequenceData.sequenceLength;
        this.querySelection = querySelection;

        // readFields loads the database name and additionalFields, including any stored original
        // query frame, before alignSequences reaches normalizeFrames, which checks that frame.
        readFields();
        alignSequences(querySequence, querySequenceData, databaseType, program);

        if(TestGeneious.isRunningTest()) BlastLogger.debug("Finished creating BlastHit "+hitId);
    }

    /**
     * Builds the query and hit sequences of this alignment from the HSP element.
     *
     * @param querySequence - optionally, the query sequence document
     * @param querySequenceData - data about the query including its length name and description
     * @param databaseType - the type of the database (doesn't have to match hit sequence type)
     * @param program - program used to run the blast
     * @throws HitRetrievalException - if blast returned a hit sequence with a length different to the query
     */
    private void alignSequences(SequenceDocument querySequence, QueryData querySequenceData, DatabaseType databaseType, BlastProgram program) throws HitRetrievalException {
        // Drops gaps from the query document before HitSequenceBuilder uses it.
        if(querySequence != null)
            querySequence = SequenceExtractionUtilities.removeGaps(querySequence);
        // Reads the gapped query text of the HSP: Hsp_qseq in new-style XML, qseq otherwise. The
        // hit text is found the same way through hseq below.
        String query = hitElement.getChildText(hspPrefix +
                 "qseq");//DEFAULTLY XML STYLE
        if(query == null)
            query = hitElement.getChildText("qseq", null);//OLD XML STYLE
        String hit = hitElement.getChildText(hspPrefix + "hseq");//DEFAULTLY XML STYLE
        if(hit == null)
            hit = hitElement.getChildText("hseq", null);//OLD XML STYLE
        // Query and hit strings are the two rows of one alignment, so they must have equal length.
        // In release runtime mode a mismatch raises HitRetrievalException for this accession; in
        // any other mode it raises IllegalStateException.
        if(hit.length()!=query.length()){
            String message = "Blast returned a hit sequence with length different to the query length.";

            if(RuntimeMode.isRelease()) {
                throw new HitRetrievalException(accession, message, false, true);
            }
            else {
                throw new IllegalStateException(message);
            }
        }
        // The database type decides the sequence type of both rows.
        SequenceType sequenceType = databaseType.toSequenceType();

        // Ranges must not exist yet. setSequences triggers their first computation through
        // updateResidueNumbering, after both rows are assigned.
        assert null == queryRange;

        // The builder gets the gapped query text and the raw query from/to, with no frame-based
        // swap. When it reports reversal, the hit text is turned to match.
        HitSequenceBuilder hitBuilder = new HitSequenceBuilder(querySequence, program, sequenceType, query, parseRange(hitElement, false, false), accession);
        DefaultSequenceDocument newQuerySequence = hitBuilder.getSequence();

        String originalHit = hit;
        // The hit text is flipped the same way as the query row: reversed for amino acid query
        // programs, reverse complemented otherwise.
        if(hitBuilder.isReversed()){
            hit = reverseSequence(program, hit);
        }
        // RNA databases get U in place of T, case kept, before the hit row is created.
        if(databaseType.equals(DatabaseType.RNA)) {
            hit = toRnaSequence(hit);
        }
        // Rechecks the lengths after the builder, any reversal and any RNA conversion, since both
        // rows must still line up column for column.
        if (hit.length() != newQuerySequence.getSequenceLength()) {
            throw new IllegalStateException("Adjustment resulted in a hit sequence with length ("+hit.length()+") different to the query length ("+newQuerySequence.getSequenceLength()+"). Query="+newQuerySequence+" Hit="+hit+" Original query="+query+" Original hit="+originalHit);
        }

        // The builder's query row takes its name and description from QueryData, not from the
        // query document.
        newQuerySequence.setName(querySequenceData.name);
        newQuerySequence.setDescription(querySequenceData.description);

        // setSequences already runs normalizeFrames once through updateResidueNumbering. The next
        // normalizeFrames call returns early when that first run stored a non-zero original query
        // frame.
        setSequences(newQuerySequence, hit, sequenceType);
        // In some cases the hit sequence may be offset in a different frame from the query.  We would like to remove this offset
        // in order to show coordinate numbers correctly.
        normalizeFrames();
    }

    /**
     * Looks for Hit_accession in new-style XML, else for description/HitDescr/accession. The
     * old-style path requires those elements to exist.
     */
    private static String getAccession(Element hitElement) {
        if (hitElement.getChildText("Hit_accession") != null) {
            return hitElement.getChildText("Hit_accession");
        } else {
            //OLD STYLE XML
            return hitElement.getChild("description", null).getChild("HitDescr",null).getChildText("accession", null);
        }
    }

    /**
     * Reverses the sequence if the program's query is an amino acid sequence, otherwise reverse complements it.
     *
     * @param program program used for blast
     * @param sequence the sequence to reverse
     *
     * @return a reverse sequence
     */
    static String reverseSequence(BlastProgram program, String sequence) {
        // The choice follows the program's query type, not the text. For example, ACG becomes GCA
        // under an amino acid query program but CGT under a nucleotide one.
        if (program.querySequenceType == SequenceType.AMINO_ACID) {
            StringBuilder sb = new StringBuilder(sequence);
            return sb.reverse().toString();
        }
        else {
            return SequenceUtilities.reverseComplement(sequence).toString();
        }
    }

    /**
     * Swaps T for U in both cases, so AtTg becomes AuUg; other letters and gaps are untouched.
     */
    private static String toRnaSequence(String hit) {
            hit = hit.replace("T", "U");
            hit = hit.replace("t", "u");
            return hit;
    }

    public String getDatabase(){
        return database;
    }
    /**
     * Find the number of HSPs contained within the given hit
     */
    public static int countHsps(Element hitElement){
        // Looks in new-style Hit_hsps first, then in old-style hsps; a hit with neither counts as
        // 0 HSPs.
        Element hits = hitElement.getChild("Hit_hsps");
		  if(hits != null)  {
			  List results = hits.getChildren("Hsp");
			  return results.size();
		  }
		  //otherwise, its the OLD XML STYLE
		  hits = hitElement.getChild("hsps", null);
		  if(hits != null) {
			  List results = hits.getChildren("Hsp", null);
			  return results.size();
		  }
			  return 0;
    }

    @Override
    public Element toXML() {
        // Writes for the running major version with no progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Starts at Version6_0 and raises it to the highest version either row needs. The query
     * selection counts too when it will be written. Both rows must be set.
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        Geneious.MajorVersion ret = Geneious.MajorVersion.Version6_0;

        ret = Geneious.MajorVersion.max(ret, querySequenceDocument.getVersionSupport(type));
        ret = Geneious.MajorVersion.max(ret, hitSequenceDocument.getVersionSupport(type));
        if(shouldWriteQuerySelection()) {
            ret = Geneious.MajorVersion.max(ret, querySelection.getSequenceSelection().getVersionSupport(type));
        }
        return ret;
    }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        // Starts from a clone of the HSP. Each addIfAbsent keeps any value already present, so an
        // Hsp_score from BLAST stays as it was.
        Element ret = XmlUtilities.cloneElement(hitElement);
        addIfAbsent(ret, "database", database);
        addIfAbsent(ret, "rangeToExtend", "" + rangeToExtend);
        addIfAbsent(ret, "hitIndex", "" + hitIndex);
        addIfAbsent(ret, "Hit_accession", accession);
        addIfAbsent(ret, "Hit_def", description);
        addIfAbsent(ret, "Hit_id", hitId);
        addIfAbsent(ret, "Hsp_score", String.valueOf(getScore()));
        addIfAbsent(ret, "Hsp_bit-score", String.valueOf(getBitScore()));
        addIfAbsent(ret, "Hsp_evalue", String.valueOf(getEValue()));

        // Missing frames default to 1 here, so a hit without frame or strand children is written
        // as plus strand.
        final int queryFrame = getFrame(ret, false, 1);
        final int hitFrame = getFrame(ret, true, 1);
        addIfAbsent(ret, "Hsp_query-frame", String.valueOf(queryFrame));
        addIfAbsent(ret, "Hsp_hit-frame", String.valueOf(hitFrame));

        // For a negative frame the range's second value is written as from and its first as to, so
        // range (50, 10) with frame -1 gives from 10, to 50. This only takes effect where the HSP
        // has no such child yet.
        if(queryFrame < 0) {
            addIfAbsent(ret, "Hsp_query-from", String.valueOf(queryRange.getSecond()));
            addIfAbsent(ret, "Hsp_query-to", String.valueOf(queryRange.getFirst()));
        }
        else {
            addIfAbsent(ret, "Hsp_query-from", String.valueOf(queryRange.getFirst()));
            addIfAbsent(ret, "Hsp_query-to", String.valueOf(queryRange.getSecond()));
        }

        if(hitFrame < 0) {
            addIfAbsent(ret, "Hsp_hit-from", String.valueOf(hitRange.getSecond()));
            addIfAbsent(ret, "Hsp_hit-to", String.valueOf(hitRange.getFirst()));
        }
        else {
            addIfAbsent(ret, "Hsp_hit-from", String.valueOf(hitRange.getFirst()));
            addIfAbsent(ret, "Hsp_hit-to", String.valueOf(hitRange.getSecond()));
        }

        // Overwrite the query sequence data in the blast result with the gapped version.
        appendSequenceXml(majorVersion, ret, querySequenceTag, querySequenceDocument);
        // Unlike the other children, the sequence elements are always replaced, so the saved rows
        // are the current gapped, normalized ones.
        appendSequenceXml(majorVersion, ret, hitSequenceTag, hitSequenceDocument);

        // Program, lengths and query selection are written only when the program is known;
        // loadFromElement reads missing lengths back as -1.
        if(program != null){
            addIfAbsent(ret, "program", program.programName.toUpperCase());
            addIfAbsent(ret, "hitSequenceLength", Integer.toString(hitSequenceLength));
            addIfAbsent(ret, "queryLength", Integer.toString(queryLength));
            // The URN and selection are skipped when the HSP already has a queryUrn child, so a
            // loaded document does not gain a second one.
            if(shouldWriteQuerySelection()) {
                ret.addContent(querySelection.getContainingDocument(0).getURN().toXML("queryUrn"));
                ret.addContent(XMLSerializer.classToXML(majorVersion, "querySelection", querySelection.getSequenceSelection(), ProgressListener.EMPTY));
            }
        }

        // Old additionalField children are dropped and rewritten from the map, in insertion order,
        // with each value converted by toString.
        ret.removeChildren("additionalField");
        for (Map.Entry<String,Object> entry : additionalFields.entrySet()) {
            Element el = new Element("additionalField");
            el.setAttribute("name", entry.getKey());
            el.setAttribute("value", entry.getValue().toString());
            ret.addContent(el);
        }

        return ret;
    }

    /**
     * True only with a known program, a query selection, and no queryUrn already in the HSP
     * element.
     */
    private boolean shouldWriteQuerySelection() {
        return program!= null && querySelection != null && hitElement.getChildText("queryUrn", null) == null;
    }

    /**
     * Reuses an existing child of this name after emptying it, or adds a new one. The graph
     * attribute marks DefaultNucleotideGraphSequence rows for loadFromElement.
     */
    private static void appendSequenceXml(Geneious.MajorVersion majorVersion, Element workingElement, String tagName, DefaultSequenceDocument sequenceDocument) {
        Element el = workingElement.getChild(tagName);
        if(el == null) {
            el = new Element(tagName);
            workingElement.addContent(el);
        }
        else {
            el.removeContent();
        }
        el.addContent(sequenceDocument.toXML(majorVersion, ProgressListener.EMPTY));
        if(sequenceDocument instanceof DefaultNucleotideGraphSequence) {
            el.setAttribute(nucleotideGraphTag, "true");
        }
    }

    /**
     * Adds the child only when no child of that name exists, so values already in the HSP win over
     * the document's own.
     */
    private static void addIfAbsent(Element ret, String key, String value) {
        if(ret.getChildText(key, null) == null) {
            Utils.addChildElement(ret, key, value);
        }
    }

    /**
     * Reads the database, rangeToExtend and additionalField children of the HSP element into
     * fields. Map entries are added, so an existing key is overwritten and the other keys are
     * kept.
     */
    private void readFields() {
        Element databaseEl = hitElement.getChild("database", null);
        if(databaseEl != null)
            database = databaseEl.getText();

        final String rangeToExtendStr = hitElement.getChildText("rangeToExtend", null);
        rangeToExtend = -1;
        if(rangeToExtendStr != null) {
            try {
                rangeToExtend = Integer.parseInt(rangeToExtendStr);
            } catch(NumberFormatException ignore) { //keep -1 if it isn't a number
            }
        }

        // Attribute values stay strings except true and false, which become Booleans so
        // hasAnnotations can cast them. A stored value 5, for example, comes back as the String 5.
        List additionalFields = hitElement.getChildren("additionalField");
        for (Object additionalField : additionalFields) {
            Element el = (Element) additionalField;
            Object value = el.getAttributeValue("value");
            if("true".equals(value) || "false".equals(value)) {
                value = Boolean.valueOf((String)value);
            }
            this.additionalFields.put(el.getAttributeValue("name"), value);
        }
    }

    /**
     * Restores a document from raw BLAST hit XML or from toXML output. querySequenceType may be
     * null, and then the query row's type is guessed. The method reads the HSP, program, lengths
     * and query selection, rebuilds and length-checks both rows, then normalizes frames and sets
     * translationFrame.
     */
    public void loadFromElement(final Element el, DatabaseType querySequenceType) throws XMLSerializationException {
        // Works on a deep copy of el, so normalizeFrames and applyStrand edit the copy, not the
        // caller's element.
        Element workingCopy = (Element)el.clone();

        // Either a blast result XML with a "Hit_hsps" element, in which case the first HSP is used,
        // or a serialized hit element, which may have its hitIndex set.
        if(workingCopy.getChild("Hit_hsps") != null) {
            // Raw BLAST XML: only the first HSP is used and hitIndex is 0. Program, lengths and
            // accession are still read from the hit-level copy.
            hitIndex = 0;
            hitElement = (Element) workingCopy.getChild("Hit_hsps").getChildren("Hsp").get(0);
        } else {
            // Serialized form: the element itself is the HSP written by toXML. A non-numeric
            // hitIndex throws NumberFormatException.
            hitElement = workingCopy;
            String hitIndexField = hitElement.getChildText("hitIndex");
            hitIndex = hitIndexField == null ? 0 : Integer.parseInt(hitIndexField);
        }

        final String programField = workingCopy.getChildText("program");
        // BlastProgram.valueOf needs the stored text to match an enum constant name exactly, or it
        // throws IllegalArgumentException.
        program = programField == null ? null : BlastProgram.valueOf(programField);

        String hitSequenceLengthField = workingCopy.getChildText("hitSequenceLength");
        // -1 marks a missing length. getFieldValue hides hitSequenceLength when it is -1, and
        // coverage returns null for a non-positive queryLength.
        hitSequenceLength = hitSequenceLengthField == null ? -1 : Integer.parseInt(hitSequenceLengthField);

        String queryLengthField = workingCopy.getChildText("queryLength");
        queryLength = queryLengthField == null ? -1 : Integer.parseInt(queryLengthField);

        Element queryUrnElement = workingCopy.getChild("queryUrn");
        // The query selection is rebuilt only if the referenced document can still be found;
        // otherwise it is null.
        if(queryUrnElement != null) {
            try {
                URN queryUrn = URN.fromXML(queryUrnElement);
                Element querySelectionElement = workingCopy.getChild("querySelection");
                AnnotatedPluginDocument queryDocument = DocumentUtilities.getDocumentByURN(queryUrn);
                if(queryDocument != null) {
                    if(querySelectionElement == null) {
                        querySelection = new SequenceSelectionWithDocuments(Collections.singletonList(queryDocument));
                    } else {
                        // A stored selection narrows the query document; without one the whole
                        // document is selected.
                        SequenceSelection selection = (SequenceSelection)XMLSerializer.classFromXML(querySelectionElement);
                        querySelection = new SequenceSelectionWithDocuments(Collections.singletonList(queryDocument), selection);
                    }
                }
                else querySelection = null;
            } catch (MalformedURNException e) {
                // If the text is not a URN either, querySelection keeps its previous value.
                try {// the URN may be stored as plain text
                    AnnotatedPluginDocument queryDocument = DocumentUtilities.getDocumentByURN(new URN(queryUrnElement.getText()));
                    querySelection = queryDocument == null ? null : new SequenceSelectionWithDocuments(Collections.singletonList(queryDocument));
                } catch (MalformedURNException e1) {
                } catch (DocumentOperationException e1) {
                    throw new XMLSerializationException(e1.getMessage(), e1);
                }
            } catch (DocumentOperationException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }

        // Output from toXML carries the gapped rows under querySequence and hitSequence; raw BLAST
        // XML has only qseq and hseq text.
        Element queryJDOM = hitElement.getChild(querySequenceTag);
        Element hitJDOM = hitElement.getChild(hitSequenceTag);

        String query;
        String hit;

        if (queryJDOM != null) {
            assert hitJDOM != null;

            if(queryJDOM.getChildren().isEmpty()) {
                throw new XMLSerializationException("Error deserializing hit document: no query sequence element.");
            }
            Element querySequenceXml = (Element)queryJDOM.getChildren().get(0);
            if(hitJDOM.getChildren().isEmpty()) {
                throw new XMLSerializationException("Error deserializing hit document: no hit sequence element.");
            }
            Element hitSequenceXml = (Element)hitJDOM.getChildren().get(0);

            // Without a given type, the query XML is first parsed into an untyped document only to
            // guess the type from its characters. Anything not guessed as amino acid is treated as
            // nucleotide.
            if (querySequenceType == null) {
                this.querySequenceDocument = new DefaultSequenceDocument() {};
                this.querySequenceDocument.fromXML(querySequenceXml);

                if(SequenceType.AMINO_ACID.equals(jebl.evolution.sequences.Utils.guessSequenceType(querySequenceDocument.getCharSequence().getInternalCharSequence()))) {
                    querySequenceType = DatabaseType.AMINO_ACID;
                }
                else {
                    querySequenceType = DatabaseType.NUCLEOTIDE;
                }
            }
            assert querySequenceType != null;

            // Both rows get the same type. Only a nucleotide query row may be a graph sequence,
            // chosen by the attribute that appendSequenceXml writes.
            if (querySequenceType == DatabaseType.AMINO_ACID) {
                this.querySequenceDocument = new DefaultAminoAcidSequence();
                this.hitSequenceDocument = new DefaultAminoAcidSequence();
            } else {
                this.querySequenceDocument = "true".equals(queryJDOM.getAttributeValue(nucleotideGraphTag)) ?
                        new DefaultNucleotideGraphSequence() : new DefaultNucleotideSequence();
                this.hitSequenceDocument = new DefaultNucleotideSequence();
            }
            this.querySequenceDocument.fromXML(querySequenceXml);
            this.hitSequenceDocument.fromXML(hitSequenceXml);
            query = this.querySequenceDocument.getSequenceString();
            hit = this.hitSequenceDocument.getSequenceString();
        } else {
            assert hitJDOM == null;

            // No serialized sequences, so build them from the HSP's query and hit strings.
            query = hitElement.getChildText("Hsp_" + "qseq");
            if (query == null) {
                query = hitElement.getChildText("qseq", null);
            }
            hit = hitElement.getChildText("Hsp_" + "hseq");
            if (hit == null) {
                hit = hitElement.getChildText("hseq", null);
            }
            // Builds the rows from the HSP text. The type comes from querySequenceType, else it is
            // guessed from the query, then from the hit, and otherwise defaults to nucleotide.
            SequenceType guessedQuerySequenceType = guessSequenceType(querySequenceType, query, hit);
            // The query row is named Query. setSequences names the hit row after accession, which
            // is only read further down, so a new document's hit row is named Hit.
            DefaultSequenceDocument newQuerySequence = createSequence(guessedQuerySequenceType, "Query", null, query);
            setSequences(newQuerySequence, hit, guessedQuerySequenceType);
        }

        // Applies to both branches: rows of different lengths cannot form an alignment, so loading
        // fails with XMLSerializationException.
        if (query.length() != hit.length()) {
            throw new XMLSerializationException("Serialized Blast hit document contains a hit sequence with length (" + hit.length() + ") different from the query length (" + query.length() + "). Query=" + query + " Hit=" + hit);
        }

        // Read from the copy's top level, which is the HSP for serialized input and the hit for
        // raw BLAST XML.
        accession = workingCopy.getChildText("Hit_accession");
        description = workingCopy.getChildText("Hit_def");
        hitId = workingCopy.getChildText("Hit_id");

        // Loads additionalFields, including any originalQueryFrame saved by toXML. That stored
        // frame makes normalizeFrames return early instead of reversing the rows a second time.
        readFields();

        // The frames may already have been normalized before the element was written.
        Integer serializedFrame = getIntegerChild(workingCopy, "Hsp_query-frame");
        // Both values are taken before normalizing. The frame is compared afterwards to detect a
        // rewrite by applyStrand, such as -2 becoming 2.
        String originalQueryFrame = (String)getFieldValue(originalQueryFrameField.getCode());

        // Normalize frames to produce an adjusted alignment, unless already normalized.
        normalizeFrames();
        // normalizeFrames returns true only when it found no stored original query frame; only
        // then is the field read again.
        if(normalizeFrames()) {
            originalQueryFrame = (String)getFieldValue(originalQueryFrameField.getCode());
        }

        // Rereads the frame from the copy after normalizing, falling back to the old-style
        // query-frame name.
        Integer currentFrame = getIntegerChild(workingCopy, "Hsp_query-frame");
        if(currentFrame == null) {
            currentFrame = getIntegerChild(workingCopy, "query-frame");
        }
        if(serializedFrame != null && !serializedFrame.equals(currentFrame)) {
            // The frame changed while normalizing: drop extracted region annotations that span the whole hit
            // and redo the residue numbering.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(hitSequenceDocument.getSequenceAnnotations());
            // Only extracted region annotations with a single interval spanning 1 to the full hit
            // length are removed; all others are kept.
            List<SequenceAnnotation> suspectAnnotations = SequenceUtilities.getAnnotationsOfType(annotations, "extracted region");
            for(SequenceAnnotation suspectAnnotation : suspectAnnotations) {
                if(suspectAnnotation.getIntervals().size() == 1) {
                    SequenceAnnotationInterval interval = suspectAnnotation.getIntervals().get(0);
                    if(interval.getMinimumIndex() == 1 && interval.getMaximumIndex() == hitSequenceDocument.getSequenceLength()) {
                        annotations.remove(suspectAnnotation);
                    }
                }
            }
            hitSequenceDocument.setAnnotations(annotations);
            // Residue numbering is recomputed from the current hit range.
            updateResidueNumbering();
        }
        // A positive frame gets a plus sign, so 2 becomes +2 and -1 stays -1. A stored original
        // query frame, signed the same way, then takes precedence.
        if(currentFrame != null) {
            translationFrame = (currentFrame > 0 ? "+" : "") + currentFrame;
        }
        if(originalQueryFrame != null) {
            translationFrame = (originalQueryFrame.startsWith("-") ? "" : "+") + originalQueryFrame;
        }
    }

    /**
     * Returns null when the child is missing or not an integer, rather than throwing.
     */
    private Integer getIntegerChild(Element el, final String key) {
        Integer serializedFrame = null;
        String serializedFrameString = el.getChildText(key, null);
        if(serializedFrameString != null) {
            try {
                serializedFrame = Integer.parseInt(serializedFrameString);
            } catch(NumberFormatException ignore) { //just ignore not a problem...
            }
        }
        return serializedFrame;
    }

    /**
     * Uses the given database type when present. Otherwise it guesses from the query text, then
     * from the hit text, and defaults to nucleotide when neither can be guessed.
     */
    private SequenceType guessSequenceType(final DatabaseType querySequenceType, final String query, final String hit) {
        SequenceType guessedQuerySequenceType;
        if(querySequenceType == null) {
            guessedQuerySequenceType = jebl.evolution.sequences.Utils.guessSequenceType(query);
            if(guessedQuerySequenceType == null) {
                guessedQuerySequenceType = jebl.evolution.sequences.Utils.guessSequenceType(hit);
            }
            if(guessedQuerySequenceType == null){
                guessedQuerySequenceType = SequenceType.NUCLEOTIDE;
            }
        }
        else{
            guessedQuerySequenceType = querySequenceType.toSequenceType();
        }
        return guessedQuerySequenceType;
    }

    @Override
    public String getDescription(){
        return description;
    }

    /**
     * Lists the fixed BLAST fields followed by the GenBank fields. Score and hitSequenceLength are
     * answered by getFieldValue without being listed.
     */
    @Override
    public List<DocumentField> getDisplayableFields(){
        List<DocumentField> displayableFields = new ArrayList<DocumentField>(Arrays.asList(new DocumentField[]{
              evalueField, gradeField, queryField, queryStartField, queryEndField,
              hitStartField, hitEndField, bitScoreField, databaseField, originalQueryFrameField, queryCoverageField
        }));
        displayableFields.addAll(GenBankSequenceDocument.getGenBankFields());
        return displayableFields;
    }

    /**
     * Stores any value under a field code. getFieldValue returns it only if no built-in code
     * matches first, and toXML saves it through toString.
     */
    public void putAdditionalField(String fieldCode, Object value) {
        additionalFields.put(fieldCode, value);
    }

    public void markHitHasAnnotations() {
        additionalFields.put("hitHasAnnotations", true);
    }

    /**
     * Reads the flag set by markHitHasAnnotations or restored from XML; a missing flag means
     * false.
     */
    public boolean hasAnnotations() {
        return additionalFields.get("hitHasAnnotations") == null ? false : (Boolean)additionalFields.get("hitHasAnnotations");
    }

    /**
     * Dispatches on the field code. Built-in codes are checked before additionalFields, so an
     * additional field that reuses a built-in code is never returned.
     */
    @Override
    public Object getFieldValue(String code) {
        if(code.equals(evalueField.getCode())) {
            return getEValue();
        }
        else if(code.equals(gradeField.getCode())) {
            return getGrade();
        }
        else if(code.equals(queryField.getCode())) {
            return querySequenceDocument == null ? null : querySequenceDocument.getName();
        }
        else if(code.equals(queryStartField.getCode())) {
            // Start and end come from the normalized ranges, which are computed on first access.
            return getQueryRange().getFirst();
        }
        else if(code.equals(queryEndField.getCode())) {
            return getQueryRange().getSecond();
        }
        else if(code.equals(hitStartField.getCode())) {
            return getHitRange().getFirst();
        }
        else if(code.equals(hitEndField.getCode())) {
            return getHitRange().getSecond();
        }
        else if(code.equals(databaseField.getCode())) {
            return database;
        }
        else if(code.equals(bitScoreField.getCode())) {
            return this.getBitScore();
        }
        else if(code.equals(hitUrlKey)) {
            return getHitUrl();
        }
        else if(code.equals(scoreField.getCode())) {
            return getScore();
        }
        else if(code.equals("hitSequenceLength" ) && hitSequenceLength != -1){
            return hitSequenceLength;
        }
        else if(code.equals("translationFrame")) {
            return translationFrame;
        }
        else if(code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return accession;
        }
        else if(code.equals(queryCoverageField.getCode())) {
            // A non-positive or unknown query length yields no coverage instead of a division by
            // zero.
            if(queryLength <= 0) {
                return null;
            }
            SequenceCharSequence charSequence = getSequenceDocument(QUERY_INDEX).getCharSequence();
            // Coverage counts the query-row characters that are not -.
            int coverage = charSequence.length() - charSequence.count('-');

            // Scales the aligned length into query units when the program's query and summary
            // types differ. With a nucleotide query and an amino acid alignment, 100 aligned
            // residues count as 300 bases, so a 400-base query gives 300 * 100 / 400 = 75%. The
            // opposite case divides by 3 with integer truncation.
            if(program != null) {
                if(program.querySequenceType == SequenceType.NUCLEOTIDE && program.summarySequenceType == SequenceType.AMINO_ACID) {
                    coverage *= 3;
                }
                else if(program.querySequenceType == SequenceType.AMINO_ACID && program.summarySequenceType == SequenceType.NUCLEOTIDE) {
                    coverage /= 3;
                }
            }

            return new Percentage(((double)coverage) * 100 / queryLength, 2);
        }
        else if(additionalFields.containsKey(code)) {
            return additionalFields.get(code);
        }

        return null;
    }

    /**
     * Builds an Entrez GenBank retrieval link from the configured NCBI location and the raw hitId.
     */
    private String getHitUrl() {
        return NCBIProperties.getNcbiLocation()
                +"entrez/query.fcgi?cmd=Retrieve&db=Nucleotide&list_uids="+hitId+"&dopt=GenBank";
    }

    /**
     * Tries the unprefixed score first, then Hsp_score. Missing or non-integer text yields null,
     * since Integer.parseInt also throws NumberFormatException for null.
     */
    private Integer getScore() {
        String scoreString = hitElement.getChildText(scoreTag, null);
        if(scoreString == null) {
            scoreString = hitElement.getChildText(hspPrefix + "score");//DEFAULTLY XML STYLE
        }
        try{
            return Integer.parseInt(scoreString);
        }catch(NumberFormatException e){
            return null;
        }
    }

    /**
     * Tries the unprefixed bit-score first, then Hsp_bit-score. Text that is not a number gives
     * NaN.
     */
    public Double getBitScore(){
        String bitScoreString = hitElement.getChildText(bitScoreTag, null);
        if(bitScoreString == null) {
            bitScoreString = hitElement.getChildText(hspPrefix + "bit-score");//DEFAULTLY XML STYLE
        }
        try{
            return Double.parseDouble(bitScoreString);
        }catch(NumberFormatException e){
            return Double.NaN;
        }
    }

    /**
     * Formats as first - second, so a reversed hit range prints as 50 - 10.
     */
    private static String formatRange(Interval2 range) {
        return range.getFirst() + " - " + range.getSecond();
    }

    public String getHitRangeString(){
        return formatRange(getHitRange());
    }


    /**
     * Tries the unprefixed evalue first, then Hsp_evalue. The text is parsed with no fallback, so
     * getGrade and getFieldValue require it to be present and numeric.
     */
    public EValue getEValue() {
        String evalueText = hitElement.getChildText(evalueTag, null);
        if(evalueText == null) {
            evalueText = hitElement.getChildText(hspPrefix + "evalue");//DEFAULTLY XML STYLE
        }

        return new EValue(Double.parseDouble(evalueText), 2);
    }

    /**
     * A weighted grade of the evalue, similarity and query coverage
     *
     * @return the grade out of 100, or null if the query coverage is unknown
     */
    public Percentage getGrade() {
        // E value credit falls linearly from 1 at an E value of 0 to 0 at evalueEpsilon and stays
        // 0 above that.
        double evalueComponent = Math.max(0,(1-getEValue().doubleValue()/evalueEpsilon));

        // The similarity of the two rows, as a fraction, is turned into a percentage.
        SequenceListSummary.PairwiseSimilarity identityMeasure = SequenceAlignmentStatistics.getSimilarity(this, ProgressListener.EMPTY);
        Percentage similarityPercentage = new Percentage(100*identityMeasure.getSimilarityFraction(), 1);
        // The amino acid threshold applies only when this document is itself an
        // AminoAcidSequenceDocument; otherwise the nucleotide threshold is used.
        double similarityThresholdPercent = this instanceof AminoAcidSequenceDocument ? aminoAcidSimilarityThreshold : nucleotideSimilarityThreshold;
        double identityComponent = Math.max(0, (similarityPercentage.doubleValue() - similarityThresholdPercent)) / (100 - similarityThresholdPercent);

        Percentage coverage = (Percentage)getFieldValue(queryCoverageField.getCode());
        // Without a query length there is no coverage, and so no grade.
        if(coverage == null) return null;
        double coverageComponent = coverage.doubleValue() / 100;

        // A perfect hit gets exactly 100%
        if(evalueComponent == 1 && identityComponent == 1 && coverageComponent == 1)
            return new Percentage(100, 1);

        // Weights are 25, 25 and 50. An E value of 0, 75% nucleotide similarity and 80% coverage
        // give 25 + 12.5 + 40 = 77.5.
        double grade = 25 * evalueComponent + 25 * identityComponent + 50 * coverageComponent;

        grade = Math.min(100, grade);  // Keep grade at most 100%
        return new Percentage(grade, 1);
    }

    /**
     * The accession doubles as the document name.
     */
    @Override
    public String getName() {
        return accession;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }
    /**
     * Gets a label for the hit: the identifier found in the hit id, or the accession if there is none.
     * @return the label for this hit
     */
    public String getHitLabel() {
        // toDisplayText extracts an identifier from hitId; when none is found, the accession is
        // used.
        String hitLabel = toDisplayText(hitId);
        return hitLabel != null ? hitLabel : accession;
    }

    public String getHitId(){
        return hitId;
    }

	/**
	 * Assigns the query row, creates the hit row with this document's description and named by
	 * accession (or Hit when unset), then numbers it. The order matters: numbering triggers
	 * normalizeFrames, which may reverse both rows.
	 */
	private void setSequences(DefaultSequenceDocument newQuerySequence, String hit, SequenceType sequenceType) {
        this.querySequenceDocument = newQuerySequence;

        hitSequenceDocument = createSequence(sequenceType, accession == null ? "Hit" : accession, getDescription(), hit);
        updateResidueNumbering();
	}

    /**
     * Every created row is stamped with the current time.
     */
    private DefaultSequenceDocument createSequence(SequenceType sequenceType, String name, String description, String sequence) {
        return SequenceUtilities.createSequenceDocument(sequenceType, name, description, sequence, new Date());
    }

    /**
     * Numbers hit residues starting from the hit range's first position mapped to the original
     * sequence; a range running high to low numbers backwards. With an unknown program the
     * numbering is left unchanged.
     */
    private void updateResidueNumbering() {
        DefaultSequenceDocument sequence = hitSequenceDocument;
        Interval2 hitRange = getHitRange();
        int originalFirstResidue = toOriginalPosition(hitRange.getFirst(), true);
        if(originalFirstResidue != -1) {
            SequenceUtilities.setOriginalResidueNumbering(sequence, originalFirstResidue, hitRange.getFirst() > hitRange.getSecond());
        }
    }

    /**
     * Positions pass through unchanged for sequences BLAST did not translate and go through
     * translatePosition for translated ones. BLASTX translates only the query, TBLASTN only the
     * hit, and TBLASTX both. Missing frames default to 1, an unknown program gives -1, and an
     * unlisted program throws IllegalArgumentException.
     */
    private int toOriginalPosition(int hitIndex, boolean useHit) {
        int frame = getFrame(hitElement, useHit, 1);

        if(program == null) {
            return -1;
        }

        switch(program) {
            case BLASTN:
            case BLASTP:
                return hitIndex;
            case BLASTX:
                if(useHit) {
                    return hitIndex;
                }
                else {
                    return translatePosition(hitIndex, frame, useHit);
                }
            case TBLASTN:
                if(useHit) {
                    return translatePosition(hitIndex, frame, useHit);
                }
                else {
                    return hitIndex;
                }
            case TBLASTX:
                return translatePosition(hitIndex, frame, useHit);
            default:
                throw new IllegalArgumentException("No such program");
        }
    }

    /**
     * Translates a position in a nucleotide sequence in a blast result to the corresponding residue in the amino acid translation
     * @param base - the position (1 based) in the nucleotide sequence
     * @param frame - the frame (+/- 1, 2, 3) of the query
     * @param isHit - whether to use the hit or query range.
     * @return the residue position from blast after query is translated
     */
    private int translatePosition(int base, int frame, boolean isHit) {
        // A minus frame is first turned into a forward frame using the sequence length: frame -1
        // on a 10-base sequence gives (10 - 1 + 1) % 3 + 1 = 2. Then, with frame 2, base 8 gives
        // (8 - 2) / 3 + 1 = 3.
        if(frame < 0) { // for reversed frames blast counts from right to left
            int sequenceLength = isHit ? hitSequenceLength : queryLength;
            frame  = (sequenceLength + frame + 1) % 3 + 1;
        }

        // With frame 1.  1-3 = codon 1.  4-6 = codon 2. 7-9 = codon 3.
        return (base - frame)/3 + 1;
    }

    /**
     * Index 0 is the query row; every other index, not only 1, returns the hit row.
     */
    public DefaultSequenceDocument getSequenceDocument(int index) {
        if(index==QUERY_INDEX)
            return querySequenceDocument;
        else
            return hitSequenceDocument;
    }

    public SequenceSelectionWithDocuments getQuerySelection() {
        return querySelection;
    }

    /**
     * Returns the query document for the query index.  For TBLASTX and BLASTX hits, or without a query selection,
     * this returns null.
     */
    public AnnotatedPluginDocument getReferencedDocument(int index) {
        // Only the query row refers back to a document, and only for programs other than BLASTX
        // and TBLASTX. The document is looked up again by URN, and a modified selection yields
        // null instead of an exception.
        if(index == QUERY_INDEX && querySelection != null && program != BlastProgram.TBLASTX && program != BlastProgram.BLASTX) {
            try {
                return DocumentUtilities.getDocumentByURN(querySelection.getContainingDocument(0).getURN());
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public ReferencedSequence getReferencedSequence(int index) {
        if(index!=QUERY_INDEX || querySelection == null || program == BlastProgram.TBLASTX || program == BlastProgram.BLASTX){
            return null;
        }
        try {
            AnnotatedPluginDocument containingDocument = querySelection.getContainingDocument(0);

            // -1 when the containing document is not a sequence list; otherwise the index of the
            // sequence that holds the selection's first non-empty interval.
            int subSequenceNumber = !SequenceListDocument.class.isAssignableFrom(containingDocument.getDocumentClass()) ? -1 :
                    querySelection.getSequenceSelection().getNonZeroLengthIntervals().get(0).getSequenceIndex().getSequenceIndex();
            return new ReferencedSequence(
                    containingDocument, subSequenceNumber
            );

        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            return null;
        }
    }

    /**
     * Always one query row and one hit row.
     */
    public int getNumberOfSequences() {
        return 2;
    }

    /**
     * normalizeFrames computes the ranges on first use and may also reverse the rows and rewrite
     * the HSP element.
     */
    public Interval2 getQueryRange() {
        if(queryRange == null) {
            normalizeFrames();
        }
        return queryRange;
    }

    public Interval2 getHitRange() {
        if(hitRange == null) {
            normalizeFrames();
        }
        return hitRange;
    }

    /**
     * Reads from/to of the query or hit, trying the Hsp_-prefixed names first, then the bare ones.
     * With includeTranslatedFrame the pair is ordered by strand: ascending for a plus or missing
     * frame, descending for minus, so frame -1 with from 10 and to 50 gives (50, 10). A missing or
     * non-numeric value throws NumberFormatException.
     */
    private static Interval2 parseRange(Element hitElement, boolean isHit, boolean includeTranslatedFrame) {
        String prefix = isHit ? "hit" : "query";
        String fromText = hitElement.getChildText(hspPrefix + prefix + "-from");
        if(fromText == null) {
            fromText = hitElement.getChildText(prefix + "-from", null);
        }
        int from = Integer.parseInt(fromText);
        String toText = hitElement.getChildText(hspPrefix + prefix + "-to");
        if(toText == null) {
            toText = hitElement.getChildText(prefix + "-to", null);
        }
        int to = Integer.parseInt(toText);
        if(includeTranslatedFrame) {
            boolean isMinusStrand = getFrame(hitElement, isHit, 0) < 0;
            // upsideDown is true when the order disagrees with the strand. Equal from and to swap
            // into the same values.
            boolean upsideDown = isMinusStrand == (from < to);
            if(upsideDown) {
                int temp = from;
                from = to;
                to = temp;
            }
        }
        return new Interval2(from, to);
    }

    /**
     * Normalising frames means that the alignment will show the same coordinate numbers as the actual sequence would.
     * @return false if the frames were already normalized, otherwise true
     */
    private boolean normalizeFrames() {
        // An original query frame in additionalFields marks the element as already normalized.
        // Only the ranges are read, and false is returned so the rows are not reversed again.
        if (additionalFields.get(originalQueryFrameField.getCode()) != null) {
            queryRange = parseRange(hitElement, false, true);
            hitRange = parseRange(hitElement, true, true);
            return false;
        }
        // The pre-normalization query frame is stored once. A frame of 0, meaning no frame or
        // strand child, is not stored.
        int frame = getFrame(hitElement, false, 0);
        if(frame != 0) {
            putAdditionalField(originalQueryFrameField.getCode(), String.valueOf(frame));
        }

        Interval2 queryRange = parseRange(hitElement, false, true);
        Interval2 hitRange = parseRange(hitElement, true, true);

        // After parseRange, a query range running high to low means the query was on the minus
        // strand. The hit is reversed only when its orientation differs from the query's.
        boolean queryUpsideDown = queryRange.getFirst() > queryRange.getSecond();
        boolean hitUpsideDown = hitRange.getFirst() > hitRange.getSecond();
        boolean reverseHit = queryUpsideDown != hitUpsideDown;

        // The query is always made forward. The hit becomes reverse exactly when the two
        // orientations disagreed, which keeps their relative strand.
        this.queryRange = applyStrand("query", queryRange, false);
        this.hitRange = applyStrand("hit", hitRange, reverseHit);

        // When the query was flipped, both rows are reversed in place as plain strings, without
        // complementing, so the columns stay aligned; the existing annotations are passed back
        // unchanged.
        if(queryUpsideDown) {
            querySequenceDocument.setSequenceAndAnnotations(new StringBuilder(querySequenceDocument.getSequenceString()).reverse(), querySequenceDocument.getSequenceAnnotations());
            this.hitSequenceDocument.setSequenceAndAnnotations(new StringBuilder(hitSequenceDocument.getSequenceString()).reverse(), hitSequenceDocument.getSequenceAnnotations());
        }



        return true;
    }

    /**
     * Sets the frame (or strand) of the query or hit to forward, or to reverse if forceReverse is set,
     * and sets the from/to values of the element so that they are consistent with that change.
     *
     * @param elementBaseName either "query" or "hit"
     * @return The new range object for the document (so that we can use that rather than
     * the element to get the range, because changing the elements is complicated).
     */
    private Interval2 applyStrand(String elementBaseName, Interval2 range, boolean forceReverse){

        // Tries the old-style frame name first, then the Hsp_-prefixed one.
        Element frameElement = hitElement.getChild(elementBaseName + "-frame", null);
        if(frameElement == null) {
            frameElement = hitElement.getChild(hspPrefix + elementBaseName +
                                                "-frame");//DEFAULTLY XML STYLE
        }

        if(frameElement != null) {
            // Keeps the frame number and sets only its sign: -2 becomes 2, or -2 when forceReverse
            // is set. A non-numeric frame throws NumberFormatException.
            frameElement.setText((forceReverse ? "-" : "") + Math.abs(Integer.parseInt(frameElement.getText())));
        }
        else {  // no frame element, so look for a -strand element instead
            // Only the unprefixed strand child is updated.
            Element strandElement = hitElement.getChild(elementBaseName + "-strand", null);
            if(strandElement != null){
                strandElement.setText(forceReverse ? "Minus" : "Plus");
            }
        }

        // Enforce number order.
        if((range.getFirst() < range.getSecond()) == forceReverse) {
            // The range is made ascending, or descending when forceReverse is set, so (40, 10)
            // becomes (10, 40) for a forward strand.
            range = new Interval2(range.getSecond(), range.getFirst());
        }
        // Writes the ordered range back. When the unprefixed child is missing, the Hsp_-prefixed
        // one must exist.
        if(hitElement.getChild(elementBaseName + "-from", null) != null) {
            hitElement.getChild(elementBaseName + "-from", null).setText("" + range.getFirst());
        }
        else {
            hitElement.getChild(hspPrefix + elementBaseName + "-from").setText("" + range.getFirst());
        }
        if(hitElement.getChild(elementBaseName + "-to", null) != null) {
            hitElement.getChild(elementBaseName + "-to", null).setText("" + range.getSecond());
        }
        else{//DEFAULTLY XML STYLE
             hitElement.getChild(hspPrefix + elementBaseName + "-to").setText("" + range.getSecond());
        }
        return range;
    }


    /**
     * Get the frame of a hit.
     * @param useHit - whether to return the frame of the hit.  If false, returns the query frame.
     * @return the frame.  Will return 0 if no frame or strand is in the xml
     */
    public int getFrame(boolean useHit) {
        // Missing frame and strand give 0 here, unlike the default of 1 used by toXML and residue
        // numbering.
        return getFrame(hitElement, useHit, 0);
    }

    /**
     *
     * @param hitElement - the HSP element
     * @param forHitNotQuery - true if the frame for the hit is desired, false for the query
     * @param defaultIfMissing - frame to return if no frame or strand is in the xml
     * @return frame, from the frame element or else from the strand element
     */
    private static int getFrame(Element hitElement, boolean forHitNotQuery, int defaultIfMissing) {
        // Frame children win over strand. Hsp_query-frame -2 gives -2; with no frame, query-strand
        // Minus gives -1 and Plus gives 1; with neither, the default is returned.
        String frameString = hitElement.getChildText((forHitNotQuery ? "hit" : "query") + "-frame", null);
        if(frameString == null) {
            frameString = hitElement.getChildText(hspPrefix + (forHitNotQuery ? "hit" : "query") + "-frame");//DEFAULTLY XML STYLE
        }
        if(frameString == null) { // fall back to the strand
            defaultIfMissing = getStrandFrame(hitElement, forHitNotQuery ? "hit" : "query", defaultIfMissing);
        }
        else {
            defaultIfMissing = Integer.parseInt(frameString);
        }
        return defaultIfMissing;
    }

    /**
     * Any strand text other than minus, ignoring case, counts as frame 1.
     */
    private static int getStrandFrame(Element hitElement, String prepend, int defaultIfMissing) {
        String strand = hitElement.getChildText(prepend + "-strand", null);
        if(strand == null) {
            strand = hitElement.getChildText(hspPrefix + prepend + "-strand");//DEFAULTLY XML STYLE
        }
        if(strand != null) {
            defaultIfMissing = (strand.toLowerCase().equals("minus") ? -1 : 1);
        }
        return defaultIfMissing;
    }

    /**
     * getHitLabel treats a null result as no identifier and uses the accession instead.
     */
    public static String toDisplayText(String hitId) {
        return SequenceIdUtils.findIdentifier(hitId, false);
    }

    /**
     * Stored and written by toXML as rangeToExtend; -1 means unset.
     */
    public void setRangeToExtend(int rangeToExtend) {
        this.rangeToExtend = rangeToExtend;
    }

    public int getRangeToExtend() {
        return rangeToExtend;
    }

    public BlastProgram getProgram(){
        return program;
    }

    /**
     * Same row lookup as getSequenceDocument: index 0 is the query, any other index the hit.
     */
    @Override
    public SequenceDocument getSequence(int index) {
        return getSequenceDocument(index);
    }

    /**
     * The length, name and description of a query sequence, for use when the query sequence itself is not available.
     */
    public static class QueryData {
        /**
         * Ungapped query length, which becomes queryLength for coverage and frame translation.
         */
        public int sequenceLength;
        public String name;
        public String description;

        public QueryData(int sequenceLength, String name, String description) {
            this.sequenceLength = sequenceLength;
            this.name = name;
            this.description = description;
        }

        /**
         * Leaves the length at 0 and the strings null.
         */
        public QueryData() {
        }
    }
}
