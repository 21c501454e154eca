/*
 * Wraps one high-scoring pair from a Blast XML hit as a two-sequence alignment document, with the
 * query at index 0 and the hit at index 1. Construction picks the Hsp element by index and reads
 * the hit's identifiers from the enclosing Hit element. Where the ranges line up, it rebuilds the
 * aligned query from the user's original residues, then numbers residues from the Blast
 * coordinates and reading frames. The chosen Hsp element is also the serialized form: toXML writes
 * metadata and both sequences into it, and fromXML reads either that form or a raw Hit element
 * back. Query and hit ranges are parsed lazily from the Hsp's from, to and frame children and then
 * cached, while table values come from Hsp children, a few fields and a map of extra values.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;

import org.jdom.Element;

/**
 * Subclasses supply only getAccession, which decides how the accession is taken from the raw Hit
 * element.
 */
public abstract class AbstractBlastHitDocument extends SequenceAlignmentDocument implements PluginDocument {
    /**
     * Holds the Hsp element for this hit, not the whole Hit; every score, range and frame lookup
     * reads its children, and toXML appends its own elements to this same object.
     */
    private Element blastSummary;
    private Date created;


    /**
     * Replaced in createFromElement when the Hsp carries a database child, so a stored value wins
     * over the one passed in.
     */
    private String database = "nothing";
    /**
     * Stays -1 when it was never set or when the stored text fails to parse.
     */
    private int rangeToExtend = -1;


    /**
     * Index of the chosen Hsp within Hit_hsps; fromXML resets it to 0 when it reads a raw Hit
     * element.
     */
    private int hitIndex;
    private String accession;
    private String summary;
    private String id;

    private BlastProgram program;
    /**
     * Both lengths are -1 after fromXML when the stored form lacks them; adjustByFrame uses them
     * to turn negative frames into offsets.
     */
    private int hitSequenceLength;
    private int queryLength;

    /**
     * Null when no query document was supplied, which makes getReferencedDocument return null.
     */
    private URN queryUrn;

    /**
     * Only fromXML sets this, from Hsp_query-frame; it stays null for untranslated hits, where
     * that frame is 0.
     */
    private String translationFrame = null;

    /**
     * Names of the child elements that hold the serialized query and hit sequences.
     */
    private static final String QUERY = "querySequence";
    private static final String HIT = "hitSequence";

    /**
     * Leaves every field at its default; fromXML fills the instance from XML.
     */
    public AbstractBlastHitDocument() {
    }

    /**
     * Used when only the query length is known: there is no query URN and no original residues, so
     * the aligned query text from Blast is kept as is and the query is named "Query".
     */
    public AbstractBlastHitDocument(Element blastSummary, int queryLength, String database, int hitIndex, DatabaseType dbType, BlastProgram program, int hitSequenceLength) throws BugAtNcbisEndException{
        this(blastSummary, null, queryLength, null, "Query", database, program, hitIndex, dbType, hitSequenceLength);
    }

    /**
     * Takes the query URN, length, residues and name from the given documents, so the aligned
     * query can be rebuilt from the original residues.
     */
    public AbstractBlastHitDocument(Element blastSummary, AnnotatedPluginDocument queryDocument, SequenceDocument querySequenceDocument, String database, int hitIndex, DatabaseType dbType, BlastProgram program, int hitSequenceLength) throws BugAtNcbisEndException{
        this(blastSummary, queryDocument.getURN(), querySequenceDocument.getSequenceLength(), querySequenceDocument.getSequenceString(), queryDocument.getName(), database, program, hitIndex, dbType, hitSequenceLength);
    }

    private AbstractBlastHitDocument(Element blastSummary, URN queryUrn, int queryLength, String originalQuerySequenceString, String queryName, String database, BlastProgram program, int hitIndex, DatabaseType dbType, int hitSequenceLength) throws BugAtNcbisEndException{
        // Gaps are stripped so that positions in the Blast query range index straight into the
        // residues.
        if(originalQuerySequenceString != null) {
            originalQuerySequenceString = SequenceUtilities.removeGaps(originalQuerySequenceString).toString();
        }
        this.database = database;
        // From here on blastSummary is the Hsp at hitIndex; a hitIndex outside 0 to numberOfHits
        // minus one fails inside List.get.
        this.blastSummary = (Element)blastSummary.getChild("Hit_hsps").getChildren("Hsp").get(hitIndex);
        // An empty queryType child is appended to the Hsp element, so it also appears in the toXML
        // output.
        Element queryType = new Element("queryType");
        this.blastSummary.addContent(queryType);

        this.created = new Date();

        this.hitIndex = hitIndex;
        // accession, summary and id come from the enclosing Hit element passed in as the
        // parameter, not from the Hsp now stored in the field.
        this.accession = getAccession(blastSummary);
        this.summary = blastSummary.getChildText("Hit_def").trim();
        this.id = blastSummary.getChildText("Hit_id");

        this.program = program;
        this.hitSequenceLength = hitSequenceLength;
        this.queryLength = queryLength;
        this.queryUrn = queryUrn;
        // createFromElement runs before the sequences are built; on a fresh Hsp it finds no
        // database child, so the database passed in is kept. setRangesAndSequences needs accession
        // and program already set, for the hit's name, error messages and residue numbering.
        createFromElement();
        setRangesAndSequences(originalQuerySequenceString, queryName, dbType, program);
    }

    /**
     * Pairs alignment columns by index, so the aligned Hsp_qseq and Hsp_hseq strings must have
     * equal length before and after the query is adjusted.
     */
    private void setRangesAndSequences(String originalQuerySequenceString, String queryName, DatabaseType dbType, BlastProgram program) throws BugAtNcbisEndException {
        String hseq = blastSummary.getChildText("Hsp_hseq");
        String qseq = blastSummary.getChildText("Hsp_qseq");
        if(hseq.length() != qseq.length()) {
            String message = "Blast returned a hit sequence with length different to the query length.";
            // Installed builds get a checked BugAtNcbisEndException carrying the accession;
            // otherwise an IllegalStateException is thrown.
            if(Program.isRunningFromADistribution()) {
                throw new BugAtNcbisEndException(accession, message, false);
            }
            throw new IllegalStateException(message);
        }

        SequenceRange queryRange = getQueryRange();
        String adjustedQuery = getAdjustedQuerySequenceString(originalQuerySequenceString, program, qseq, queryRange);

        String hit = hseq;
        // For RNA databases, T and t in the hit become U and u; the length does not change.
        if(dbType.equals(DatabaseType.rna)) {
            hit = hitSequenceStringToRna(hseq);
        }
        // Checked again because getAdjustedQuerySequenceString may have swapped in different
        // residues.
        if(hit.length() != adjustedQuery.length()) {
            throw new IllegalStateException("Adjustment resulted in a hit sequence with length ("+hit.length()+") different to the query length ("+adjustedQuery.length()+"). Query="+adjustedQuery+" Hit="+hit+" Original query="+qseq+" Original hit="+hseq);
        }
        // dbType sets the sequence type of both documents, the query included.
        setSequences(queryName, adjustedQuery, hit, dbType.toSequenceType());
    }

    /**
     * @param hit
     * @return the Accession for the hit.
     */
    protected abstract String getAccession(Element hit);

    /**
     * Only index 0 refers to anything: the query document, looked up by its URN.
     */
    @Override
    public AnnotatedPluginDocument getReferencedDocument(int index) {
        if(index == 0 && queryUrn != null) {
            return DocumentUtilities.getDocumentByURN(queryUrn);
        }else{
            return null;
        }
    }

    /**
     * Replaces the residues of the aligned query returned by Blast with the corresponding residues of the original query sequence.
     * @param originalQuery
     * @param program
     * @param qseq
     * @return
     */
    private String getAdjustedQuerySequenceString(String originalQuery, BlastProgram program, String qseq, SequenceRange queryRange) throws BugAtNcbisEndException{
        // When querySequenceType and summarySequenceType differ, the Blast text cannot be matched
        // residue for residue with the original, so it is returned unchanged.
        if(program.querySequenceType != program.summarySequenceType) {
            return qseq; //Can't adjust tblastx.  We can't do much better than this
        }
        // No original residues are available, as with the length-only constructor, so there is
        // nothing to swap in.
        if(originalQuery == null) {
           return qseq;
        }
        assert program.equals(BlastProgram.BLASTN) || program.equals(BlastProgram.BLASTP) || program.equals(BlastProgram.TBLASTN);
        
        int originalQueryLength = originalQuery.length();
        int from = queryRange.getStart();
        int to = queryRange.getEnd();
        // A start after the end marks the reverse strand; both ends are still 1-based positions in
        // the original query.
        boolean isNegativeStrand = queryRange.getStart() > queryRange.getEnd();
        // Rejects either end if it falls outside 1 to the query's length.
        if(from < 1 || to < 1 || from > originalQueryLength || to > originalQueryLength) {
            throw new BugAtNcbisEndException(accession, "Unexpected Blast query range", false);
        }
        // If the range length differs from the number of non-gap characters in qseq, the residues
        // cannot be paired one for one, so qseq is kept.
        if(Math.abs(to - from + 1) != qseq.replace("-", "").length()) {
            return qseq;
        }
        // Swaps the ends so that substring below always reads from the lower to the higher
        // position.
        if(isNegativeStrand) {
            int tmp = from;
            from = to;
            to = tmp;
        }

        // Example: range 3 to 6 on "GGACGTAA" gives substring(2, 6) = "ACGT"; with qseq "AC-GT",
        // the loop below copies the gap and pairs A, C, G and T in order.
        String hit = originalQuery.replaceAll("\\s+", "").substring(from-1, to);
        if(isNegativeStrand) {
            // On the reverse strand the slice is reversed for amino acids and reverse-complemented
            // for nucleotides, so it reads in the same direction as qseq.
            hit = program.querySequenceType == SequenceType.AMINO_ACID ? new StringBuilder(hit).reverse().toString() : Utils.reverseComplement(hit);
        }
        StringBuilder newQuery = new StringBuilder();
        // offset counts original residues used so far; it advances only on non-gap columns.
        int offset = 0;
        assert Nucleotides.getState('t').equals(Nucleotides.getState('U'));
        for(int i = 0; i < qseq.length(); i++) {
            char c = qseq.charAt(i);
            State prevState = program.querySequenceType.getState(c);
            // Gap columns are copied straight from qseq and take no original residue.
            if(prevState.isGap()) {
                newQuery.append(c);
                continue;
            }
            char original = hit.charAt(offset++);

            State oldState = program.querySequenceType.getState(original);
            if(oldState == null) {
                throw new RuntimeException("Character " + (offset - 1) + " from original query was not a valid character from a " + program.querySequenceType.getName() + " sequence: " + original + ". Entire query sequence: " + originalQuery);
            }
            // The original residue replaces Blast's when the two states are equal, when
            // SequenceUtilities.isStateAssignableFrom accepts the pair, or when Blast shows X
            // where the original has a stop; any other mismatch throws.
            if(oldState.equals(prevState) || SequenceUtilities.isStateAssignableFrom(prevState, oldState) || (prevState == AminoAcids.X_STATE && oldState == AminoAcids.STOP_STATE)) {
                newQuery.append(original);
            } else {
                throw new BugAtNcbisEndException(accession, "Invalid blast query change", true);
            }
        }
        // With assertions on, a slice that was not fully used fails here.
        assert offset == hit.length() : "Expected to have traversed all "+hit.length()+" characters but only did "+offset;
        return newQuery.toString();
    }

    private static String hitSequenceStringToRna(String hit) {
        return hit.replace("T", "U").replace("t", "u");
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Counts the Hsp elements under Hit_hsps; valid hitIndex values for the constructors run from
     * 0 to this count minus one.
     */
    public static int numberOfHits(Element blastSummary) {
        return blastSummary.getChild("Hit_hsps").getChildren("Hsp").size();
    }

    /**
     * Writes state into the Hsp element itself and returns it, so the output is the Blast Hsp plus
     * these children. addIfNotPresent leaves existing children alone, while both sequences are
     * rewritten on every call.
     */
    public Element toXML() {
        addIfNotPresent(blastSummary, "database", database);
        addIfNotPresent(blastSummary, "rangeToExtend", rangeToExtend+"");
        addIfNotPresent(blastSummary, "hitIndex", ""+hitIndex);
        addIfNotPresent(blastSummary, "Hit_accession", accession);
        addIfNotPresent(blastSummary, "Hit_def", summary);
        addIfNotPresent(blastSummary, "Hit_id", id);
        addSequenceContent(blastSummary, QUERY, querySequence);
        addSequenceContent(blastSummary, HIT, hitSequence);

        // Program, lengths and query URN are written only when a program is known.
        if(program != null) {
            addIfNotPresent(blastSummary, "program", program.programName.toUpperCase());
            addIfNotPresent(blastSummary, "hitSequenceLength", ""+hitSequenceLength);
            addIfNotPresent(blastSummary, "queryLength", ""+queryLength);
            if(queryUrn != null && blastSummary.getChildText("queryUrn") == null) {
                blastSummary.addContent(queryUrn.toXML("queryUrn"));
            }
        }
        // Each extra value is stored as its toString text; createFromElement turns "true" and
        // "false" back into Booleans, and other values come back as Strings.
        for(Map.Entry<String, Object> entry : additionalFields.entrySet()) {
            Element additionalField = new Element("additionalField");
            additionalField.setAttribute("name", entry.getKey());
            additionalField.setAttribute("value", entry.getValue().toString());
            blastSummary.addContent(additionalField);
        }
        return blastSummary;
    }

    /**
     * Reuses an existing element by clearing it, so repeated toXML calls keep one copy of each
     * sequence.
     */
    private static void addSequenceContent(Element parent, String elementName, SequenceDocument sequenceDocument) {
        Element seqNode = parent.getChild(elementName);
        if(seqNode == null) {
            seqNode = new Element(elementName);
            parent.addContent(seqNode);
        } else {
            seqNode.removeContent();
        }
        seqNode.addContent(sequenceDocument.toXML());
    }

    /**
     * getChildText returns null only when the child is absent, so an existing child is kept even
     * if its text is empty.
     */
    private static void addIfNotPresent(Element parent, String elementName, String content) {
        if(parent.getChildText(elementName) == null) {
            com.nordedex.utilities.Utils.addTextElement(parent, elementName, content);
        }
    }

    /**
     * Reads back what toXML stored in the Hsp: database, rangeToExtend and the extra values. It
     * runs from both the constructor and fromXML.
     */
    private void createFromElement() {
        Element databaseElement = blastSummary.getChild("database");
        if(databaseElement != null) {
            database = databaseElement.getText();
        }

        String rangeToExtendString = blastSummary.getChildText("rangeToExtend");
        // Reset first, so missing or non-numeric text leaves -1.
        rangeToExtend = -1;
        if(rangeToExtendString != null) {
            try{
                rangeToExtend = Integer.parseInt(rangeToExtendString);
            }catch(NumberFormatException e) {

            }
        }
        List<Element> additionalFields = blastSummary.getChildren("additionalField");
        for (Element additionalField : additionalFields) {
            Object value = additionalField.getAttributeValue("value");
            // Only the exact strings "true" and "false" become Booleans, which lets
            // hitHasAnnotations cast its value.
            if("true".equals(value) || "false".equals(value)) {
                value = Boolean.valueOf((String)value);
            }
            this.additionalFields.put(additionalField.getAttributeValue("name"), value);
        }

    }

    /**
     * Accepts two shapes: a raw Hit element, whose first Hsp is taken, or the Hsp element that
     * toXML produced, which carries its own hitIndex. dbType may be null, in which case the
     * sequence type is guessed from the stored residues.
     */
    public void fromXML(Element xml, DatabaseType dbType) throws XMLSerializationException {
        if(xml.getChild("Hit_hsps") != null) {
            blastSummary = (Element)xml.getChild("Hit_hsps").getChildren("Hsp").get(0);
            hitIndex = 0;
        } else {
            blastSummary = xml;
            String hitIndexString = blastSummary.getChildText("hitIndex");
            hitIndex = hitIndexString == null ? 0 : Integer.parseInt(hitIndexString);
        }
        // program and the lengths are read before the sequences are built, because setSequences
        // numbers residues from them; missing values become null and -1.
        String programName = xml.getChildText("program");
        program = programName == null ? null : BlastProgram.valueOf(programName);
        String hitSequenceLenthString = xml.getChildText("hitSequenceLength");
        hitSequenceLength = hitSequenceLenthString == null ? -1 : Integer.parseInt(hitSequenceLenthString);

        String queryLengthString = xml.getChildText("queryLength");
        queryLength = queryLengthString == null ? -1 : Integer.parseInt(queryLengthString);

        Element queryUrnElement = xml.getChild("queryUrn");
        if(queryUrnElement != null) {
            // Tries the structured URN form first and then the element's plain text; if both fail,
            // queryUrn keeps its previous value.
            try{
                queryUrn = URN.fromXML(queryUrnElement);
            }catch(MalformedURNException e) {
                try{
                    queryUrn = new URN(queryUrnElement.getText());
                }catch(MalformedURNException ignored) {

                }
            }
        }

        String frameString = xml.getChildText("Hsp_query-frame"); //Contains the translation frame for translated sequence, but 0 for non-translated sequence.
        if(frameString != null) {
            try{
                int framNumber = Integer.parseInt(frameString);
                if(framNumber != 0) {
                    // Example: 2 becomes "+2", -3 stays "-3", and 0 leaves translationFrame null.
                    translationFrame = (framNumber >= 0 ? "+" : "") + framNumber;
                }
            }catch(NumberFormatException ignored) {
                
            }
        }

        Element querySequenceElement = this.blastSummary.getChild(QUERY);
        Element hitSequenceElement = this.blastSummary.getChild(HIT);
        // Sequences stored by toXML take precedence over the raw Hsp strings.
        if(querySequenceElement != null) {
            assert hitSequenceElement != null;
            Element querySequence = (Element)querySequenceElement.getChildren().get(0);
            Element hitSequence = (Element)hitSequenceElement.getChildren().get(0);
            if(dbType == null) {
                // Temporary document used only to guess the sequence type
                this.querySequence = new DefaultSequenceDocument() {};
                this.querySequence.fromXML(querySequence);
                // An amino-acid guess selects amino-acid documents; any other guess falls back to
                // DNA.
                if(SequenceType.AMINO_ACID.equals(Utils.guessSequenceType(this.querySequence.getCharSequence().getInternalCharSequence()))) {
                    dbType = DatabaseType.aminoAcid;
                } else {
                    dbType = DatabaseType.dna;
                }
            }
            assert dbType != null;
            if(dbType == DatabaseType.aminoAcid) {
                this.querySequence = new DefaultAminoAcidSequence();
                this.hitSequence = new DefaultAminoAcidSequence();
            } else {
                this.querySequence = new DefaultNucleotideSequence();
                this.hitSequence = new DefaultNucleotideSequence();
            }
            // The real documents are loaded only after the type is settled.
            this.querySequence.fromXML(querySequence);
            this.hitSequence.fromXML(hitSequence);
        } else {
            assert hitSequenceElement == null;
            // Without stored sequences, the raw Blast strings are used and the query is named
            // "Query".
            String q = blastSummary.getChildText("Hsp_qseq");
            String h = blastSummary.getChildText("Hsp_hseq");
            setSequences("Query", q, h, getSequenceType(dbType, q, h));
        }

        accession = xml.getChildText("Hit_accession");
        summary = xml.getChildText("Hit_def");
        id = xml.getChildText("Hit_id");
        createFromElement();
    }

    /**
     * With no database type, guesses from the query text, then from the hit text, and defaults to
     * nucleotide when neither guess succeeds.
     */
    private SequenceType getSequenceType(DatabaseType dbType, String q, String h) {
        if(dbType == null) {
            SequenceType guessType = Utils.guessSequenceType(q);
            if(guessType == null) {
                guessType = Utils.guessSequenceType(h);
            }
            if(guessType == null) {
                guessType = SequenceType.NUCLEOTIDE;
            }
            return guessType;
        }
        return dbType.toSequenceType();
    }

    public String getDescription() {
        return summary;
    }

    /**
     * Field definitions for table columns; getFieldValue matches on their codes.
     */
    public static DocumentField evalueField = DocumentField.createCustomField("E Value", "E Value", "evalue", EValue.class);
    public static DocumentField queryField = DocumentField.createStringField("Query", "Name of query sequence", "query", false, false);
    public static DocumentField queryStartField = DocumentField.createIntegerField("Query start", "Position of the start of the hit in the query sequence", "queryStart");
    public static DocumentField queryEndField = DocumentField.createIntegerField("Query end", "Position of the end of the hit in the query sequence", "queryEnd");
    public static DocumentField hitStartField = DocumentField.createIntegerField("Hit start", "Position of the start of the hit in the database sequence", "hitStart");
    public static DocumentField hitEndField = DocumentField.createIntegerField("Hit end", "Position of the end of the hit in the database sequence", "hitEnd");
    public static DocumentField databaseField = DocumentField.createStringField("Database", "The Database that this hit came from", "database", false, false);
    public static DocumentField bitscoreField = DocumentField.createDoubleField("Bit-Score", "The Bit-Score for the hit", "bitscore");
    /**
     * Not listed by getDisplayableFields, but getFieldValue still answers its code.
     */
    private static DocumentField scoreField = DocumentField.createIntegerField("Score", "The raw score for the hit", "score");
    public static final String hitUrlFieldCode = "hitUrl";

    /**
     * Extra values keyed by field code; toXML writes them as additionalField elements and
     * createFromElement reads them back.
     */
    private Map<String, Object> additionalFields = new HashMap<String, Object>();

    /**
     * The hit's own columns come first, followed by the fields from AbstractGenbankDocument.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList(Arrays.asList(
                                                                       evalueField, queryField, queryStartField, queryEndField,
                                                                       hitStartField, hitEndField, bitscoreField, databaseField
        ));
        fields.addAll(AbstractGenbankDocument.getDisplayableFieldList());
        return fields;
    }

    /**
     * Stores an additional field value for this hit.
     *
     * @param code the code of the field
     * @param value The corresponding value for this field
     */
    public void setFieldValueFromHitDocument(String code, Object value) {
        additionalFields.put(code, value);
    }

    public void setHitHasAnnotations() {
        additionalFields.put("hitHasAnnotations", true);
    }

    /**
     * False when the flag was never set.
     */
    public boolean hitHasAnnotations() {
        Object b = additionalFields.get("hitHasAnnotations");
        return b == null ? false : (Boolean)b;
    }

    /**
     * Checks the known codes in order and only then falls back to additionalFields, so an extra
     * value stored under one of those codes is never returned. hitSequenceLength is answered here
     * only when it is not -1; otherwise that lookup also falls through to the map.
     */
    public Object getFieldValue(String code) {
        if(code.equals(evalueField.getCode())) {
            return getEValue();
        }
        if(code.equals(queryField.getCode())) {
            return querySequence == null ? null : querySequence.getName();
        }
        if(code.equals(queryStartField.getCode())) {
            return getQueryRange().getStart();
        }
        if(code.equals(queryEndField.getCode())) {
            return getQueryRange().getEnd();
        }
        if(code.equals(hitStartField.getCode())) {
            return getHitRange().getStart();
        }
        if(code.equals(hitEndField.getCode())) {
            return getHitRange().getEnd();
        }
        if(code.equals(databaseField.getCode())) {
            return database;
        }
        if(code.equals(bitscoreField.getCode())) {
            return getBitScore();
        }
        if(code.equals(hitUrlFieldCode)) {
            return getHitUrl();
        }
        if(code.equals(scoreField.getCode())) {
            return getScore();
        }
        if(code.equals("hitSequenceLength") && hitSequenceLength != -1) {
            return hitSequenceLength;
        }
        if(code.equals("translationFrame")) {
            return translationFrame;
        }

        return additionalFields.get(code);
    }

    private String getHitUrl() {
        return "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=Nucleotide&list_uids=" + id + "&dopt=GenBank";
    }

    /**
     * Returns null when Hsp_score is not an integer.
     */
    private Integer getScore() {
        String score = blastSummary.getChild("Hsp_score").getText();
        try {
            return Integer.parseInt(score);
        } catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns NaN rather than null when the text does not parse.
     */
    private Double getBitScore() {
        String bitScore = blastSummary.getChild("Hsp_bit-score").getText();
        try {
            return Double.parseDouble(bitScore);
        } catch(NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String rangeString(SequenceRange r) {
        return r.getStart() + " - " + r.getEnd();
    }

    /**
     * Example: a hit range of 120 to 45 gives "120 - 45".
     */
    public String getRangeString() {
        return rangeString(getHitRange());
    }

    /**
     * Non-numeric Hsp_evalue text throws NumberFormatException here, since there is no parse
     * guard.
     */
    public EValue getEValue() {
        String eValue = blastSummary.getChild("Hsp_evalue").getText();
        return new EValue(Double.parseDouble(eValue), 2);
    }

    /**
     * The accession doubles as the document name.
     */
    @Override
    public String getName() {
        return accession;
    }

    public Date getCreationDate() {
        return created;
    }

    public String getId() {
        return id;
    }

    /**
     * Built by setSequences or loaded in fromXML; getSequence returns them by index.
     */
    private DefaultSequenceDocument querySequence = null;
    private DefaultSequenceDocument hitSequence = null;
    public static final int INDEX_OF_QUERY = 0;
    public static final int INDEX_OF_TARGET = 1;

    /**
     * Each document must exist before its numbering is set, because setOriginalResidueNumbering
     * reads the field. The hit is named after the accession, or "Query" when no accession is set
     * yet.
     */
    private void setSequences(String queryName, String query, String target, SequenceType type) {
        querySequence = createSequenceDocument(type, queryName, query);
        setOriginalResidueNumbering(false);

        hitSequence = createSequenceDocument(type, accession == null ? "Query" : accession, target);
        setOriginalResidueNumbering(true);
    }

    private DefaultSequenceDocument createSequenceDocument(SequenceType type, String name, String sequence) {
        return SequenceUtilities.createSequenceDocument(type, name,  "", sequence, new Date());
    }

    /**
     * Numbers residues starting from the range start's position in the underlying sequence; when
     * that position is -1 because no program is known, numbering is left untouched.
     */
    private void setOriginalResidueNumbering(boolean isTarget) {
        DefaultSequenceDocument sequence = isTarget ? hitSequence : querySequence;

        SequenceRange range = isTarget ? getHitRange() : getQueryRange();
        int sequenceNumberStart = getPositionInSequence(range.getStart(), isTarget);

        if(sequenceNumberStart == -1)
            return;

        boolean isNegativeStrand = range.getStart() > range.getEnd();

        SequenceUtilities.setOriginalResidueNumbering(sequence, sequenceNumberStart, isNegativeStrand);
    }

    /**
     * Blast reports translated sequences in nucleotide coordinates, so on the translated side (the
     * query in BLASTX, the hit in TBLASTN, both in TBLASTX) the position becomes a residue index.
     * BLASTN and BLASTP positions are used as they are.
     */
    private int getPositionInSequence(int position, boolean isHit) {
        int ncbiFrame = getNcbiFrame(isHit);
        if(program == null) {
            return -1;
        }
        switch (program) {
            case BLASTN:
            case BLASTP:
                return position;
            case BLASTX:
                return isHit ? position : adjustByFrame(position, ncbiFrame, isHit);
            case TBLASTN:
                return isHit ? adjustByFrame(position, ncbiFrame, isHit) : position;
            case TBLASTX:
                return adjustByFrame(position, ncbiFrame, isHit);
        }
        throw new IllegalArgumentException("No such program");
    }

    /**
     * Example: position 10 on frame 1 gives (10-1)/3+1 = 4. A negative frame is first mapped to an
     * offset from the sequence length: length 100 with frame -1 gives (100-1+1)%3+1 = 2, so
     * position 50 becomes (50-2)/3+1 = 17.
     */
    private int adjustByFrame(int position, int ncbiFrame, boolean isHit) {
        if(ncbiFrame < 0) {
            ncbiFrame = ((isHit ? hitSequenceLength : queryLength) + ncbiFrame + 1) % 3 + 1;
        }
        return ((position - ncbiFrame) / 3) + 1;
    }


    /**
     * Any index other than INDEX_OF_QUERY returns the hit.
     */
    @Override
    public SequenceDocument getSequence(int index) {
        if(index == INDEX_OF_QUERY) {
            return querySequence;
        } else {
            return hitSequence;
        }
    }

    public int getNumberOfSequences() {
        return 2;
    }

    /**
     * Parsed on first use and cached; both ranges are filled together.
     */
    SequenceRange queryRange = null;
    SequenceRange hitRange = null;

    public SequenceRange getQueryRange() {
        if(queryRange == null) {
            inititalizeRanges();
        }
        return queryRange;
    }

    public SequenceRange getHitRange() {
        if(hitRange == null) {
            inititalizeRanges();
        }
        return hitRange;
    }

    private void inititalizeRanges() {
        queryRange = getRange(false);
        hitRange = getRange(true);
    }

    /**
     * Reads Hsp_query-from and -to, or Hsp_hit-from and -to. Example: frame -1 with from 10 and to
     * 50 gives the range 50 to 10, so start greater than end marks the reverse strand for callers.
     */
    private SequenceRange getRange(boolean isTarget) {
        String s = isTarget ? "hit" : "query";
        int start = Integer.parseInt(blastSummary.getChildText("Hsp_" + s + "-from"));
        int end = Integer.parseInt(blastSummary.getChildText("Hsp_" + s + "-to"));
        int frame = getNcbiFrame(isTarget);
        // Ranges on a negative frame run from the higher to the lower position
        if(frame < 0 && start < end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        return new SequenceRange(start, end);
    }

    /**
     * A missing frame element counts as frame 1.
     */
    private int getNcbiFrame(boolean isTarget) {
        String s = isTarget ? "hit" : "query";
        String frameString = blastSummary.getChildText("Hsp_" + s + "-frame");
        if(frameString == null) {
            return 1;
        }
        int frame = Integer.parseInt(frameString);
        return frame;
    }

    /**
     * Returns the text between "gi|" and the next "|", or to the end when no "|" follows; for
     * example, "gi|12345|gb|X1" gives "12345", and a name without "gi|" gives an empty string.
     */
    public static String getGID(String name) {
        String gid = "";
        if(name.contains("gi|")) {
            gid = name.substring(name.indexOf("gi|") + 3);
            if(gid.contains("|")) {
                gid = gid.substring(0, gid.indexOf("|"));
            }
        }
        return gid;
    }

    /**
     * toXML writes this only when the Hsp has no rangeToExtend child yet, so the first serialized
     * value is the one stored.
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

}
