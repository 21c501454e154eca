/*
 * Wraps one BLAST Hit XML element as a two-sequence alignment of the query against the hit, both
 * read from the hit's first HSP. The element itself is the stored state: the constructor may add
 * an isProtein child to it, toXML returns the same element after adding a database child, and
 * fromXML adopts an element and reads the database name back from it. Field values such as E
 * value, bit score and range are parsed from the element on every call. getGID pulls the GI out of
 * Hit_id; it builds the URN and lets BlastService match hits to fetched GenBank records.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class BlastSummaryDocument extends SequenceAlignmentDocument implements PluginDocument, SummaryDocument {

    /**
     * The caller's element is kept and changed in place, not copied, so changes made here show up
     * in the caller's element.
     */
    private Element hitElement;

    private Date creationTime;

    private String database = "nothing"; // The name of the database the search was run against, eg. nr.  'nothing' if not known


    /**
     * Leaves hitElement null; fromXML must be called before any method that reads the element.
     */
    public BlastSummaryDocument() {
        super();
    }

    /**
     * Construct a new BlastSummaryDocument from an XML Element.
     *
     * @param element
     * @param isProtein True if the hit sequences are protein
     * @param database - the name of the database (eg. nr) the search was conducted against
     */
    public BlastSummaryDocument(Element element, boolean isProtein, String database) {
        // The database is assigned after fromXML has run, so the given name replaces any database
        // child already read from the element.
        this(element, isProtein);
        this.database = database;
    }

    /**
     * Construct a new BlastSummaryDocument from an XML Element.
     *
     * @param element
     * @param isProtein True if the hit sequences are protein
     */
    public BlastSummaryDocument(Element element, boolean isProtein) {
        super();
        // The marker is appended to the caller's element, so it is saved by toXML and restored by
        // fromXML; isProtein tests only that the child exists, not its text.
        if (isProtein) {
            // Add a child to indicate this is a protein blast
            Element isProteinEl = new Element("isProtein");
            isProteinEl.setText("true");
            element.addContent(isProteinEl);
        }

        this.creationTime = new Date();
        this.fromXML(element);
    }

    private boolean isProtein() {
        return hitElement.getChild("isProtein") != null;
    }

    /**
     * The database child is added only when it is missing, so repeated calls do not add
     * duplicates.
     */
    public Element toXML() {
        // add the database element if it doesn't exist
        if (hitElement.getChild("database") == null) {
            Utils.addTextElement(hitElement, "database", this.database);
        }

        return this.hitElement;
    }

    public void fromXML(Element element) {
        this.hitElement = element;
        Element defElement = this.hitElement.getChild("Hit_def");

        Element databaseEl = hitElement.getChild("database");
        if (databaseEl != null) {
            database = databaseEl.getText();
        }
    }

    public String getSummary() {
        return hitElement.getChild("Hit_def").getText();
    }

    /**
     * The codes "evalue" and "hitRange" are the keys that BlastService uses for hit attributes and
     * column values.
     */
    public static DocumentField evalueField = DocumentField.createCustomField("E Value", "E Value", "evalue", EValue.class);
    public static DocumentField rangeField = DocumentField.createStringField("Hit range", "Position of hit in result sequence", "hitRange");
    private static DocumentField databaseField = DocumentField.createStringField("Database", "The Database that this hit came from", "database");
    private static DocumentField bitScoreField = DocumentField.createDoubleField("Bit-Score", "The Bit-Score for the hit", "bitscore");

    public List getDisplayableFields() {
        List list = new ArrayList();
        list.add(evalueField);
        list.add(rangeField);
        list.add(bitScoreField);
        return list;
    }

    /**
     * databaseField is not among the displayable fields but still answers here; any unknown code
     * returns null.
     */
    public Object getFieldValue(String code) {
        if (code.equals(evalueField.getCode())) {
            return getEValue();
        } else if (code.equals(rangeField.getCode())) {
            return getRange();
        } else if (code.equals(databaseField.getCode())) {
            return database;
        } else if (code.equals(bitScoreField.getCode())) {
            return getBitScore();
        }

        return null;
    }

    /**
     * Unparsable bit-score text gives NaN, whereas getEValue lets a NumberFormatException through.
     */
    private Double getBitScore() {
        Element hitHsps = hitElement.getChild("Hit_hsps");
        Element firstHsp = hitHsps.getChild("Hsp");

        Element bitElement = firstHsp.getChild("Hsp_bit-score");
        String string = bitElement.getText();
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Keeps the XML order, so a reverse hit with hit-from 500 and hit-to 200 reads "500 - 200".
     */
    public String getRange() {
        return "" + getStart() + " - " + getStop();
    }

    public EValue getEValue() {
        Element hitHsps = hitElement.getChild("Hit_hsps");
        Element firstHsp = hitHsps.getChild("Hsp");
        Element eElement = firstHsp.getChild("Hsp_evalue");
        String string = eElement.getText();
        return new EValue(Double.parseDouble(string), 2);
    }

    public String getName() {
        Element accessionEl = hitElement.getChild("Hit_accession");
        return accessionEl.getText();
    }

    /**
     * A Hit_id without "gi|" gives an empty GI, and then no URN is returned.
     */
    public URN getURN() {
        String gid = getGID(getId());

        if (gid == null || gid.length() == 0) {
            // There's no gid... we won't be able to find it
            return null;
        }

        return new URN("blast", "genbank", gid);
    }

    public Date creationDate() {
        return creationTime;
    }

    /**
     * Values are copied into the HTML as raw text, and only the query side of the alignment
     * (Hsp_qseq) is shown.
     */
    public String toHTML() {
        Element hitElement = this.hitElement.getChild("Hit_hsps");
        Element hspElement = hitElement.getChild("Hsp");

        String bitScore = hspElement.getChild("Hsp_bit-score").getText();
        String alignment = hspElement.getChild("Hsp_qseq").getText();
        String eScore = hspElement.getChild("Hsp_evalue").getText();
        String identity = hspElement.getChild("Hsp_identity").getText();
        String hitFrom = hspElement.getChild("Hsp_hit-from").getText();
        String hitTo = hspElement.getChild("Hsp_hit-to").getText();
        String queryFrom = hspElement.getChild("Hsp_query-from").getText();
        String queryTo = hspElement.getChild("Hsp_query-to").getText();

        return "Bitscore: " +
          bitScore + "<br>" +
          "E-value: " +
          eScore + "<br>" +
          "Identity: " +
          identity + "<br><br>" +

          "Query from/to: " +
          queryFrom + "-" + queryTo + "<br>" +
          "Hit from/to: " +
          hitFrom + "-" + hitTo +
          "<br><br>" +
          alignment;
    }

    public String getId() {
        Element accessionEl = hitElement.getChild("Hit_id");
        return accessionEl.getText();
    }

    /**
     * Index 0 gives the query sequence and any other index gives the hit sequence; the type
     * follows the isProtein marker, and each call builds a new sequence stamped with the current
     * time.
     */
    public SequenceDocument getSequence(int index) {
        Element hitElement = this.hitElement.getChild("Hit_hsps");
        Element hspElement = hitElement.getChild("Hsp");
        String sequenceText;

        sequenceText = (index == 0) ? hspElement.getChild("Hsp_qseq").getText() : hspElement.getChild("Hsp_hseq").getText();
        String description = (index == 0) ? "Query" : "Result";

        if (isProtein()) {
            return new DefaultAminoAcidSequence(description, "", sequenceText, new Date());
        } else {
            return new DefaultNucleotideSequence(description, "", sequenceText, new Date());
        }
    }

    public int getNumberOfSequences() {
        return 2;
    }

    public Integer getStart() {
        return getStart(hitElement);
    }

    public Integer getStop() {
        return getStop(hitElement);
    }

    /**
     * Parses Hsp_hit-from of the first HSP; a hit with no HSP, or non-numeric text, throws.
     */
    public static Integer getStart(Element xml) {
        Element hitHsps = xml.getChild("Hit_hsps");
        Element firstHsp = hitHsps.getChild("Hsp");

        String startString = firstHsp.getChildText("Hsp_hit-from");
        return Integer.parseInt(startString);
    }

    public static Integer getStop(Element xml) {
        Element hitHsps = xml.getChild("Hit_hsps");
        Element firstHsp = hitHsps.getChild("Hsp");

        String stopString = firstHsp.getChildText("Hsp_hit-to");
        return Integer.parseInt(stopString);
    }

    /**
     * Takes the text after the first "gi|" up to the next '|': "gi|12345|gb|X1.1|" gives "12345",
     * "gi|678" gives "678", and text without "gi|" gives the empty string.
     */
    public static String getGID(String idElement) {
        String gid = "";
        if (idElement.contains("gi|")) {
            int index = idElement.indexOf("gi|");
            gid = idElement.substring(index + 3);
            if (gid.contains("|")) {
                gid = gid.substring(0, gid.indexOf("|"));
            }
        }
        return gid;
    }
}
