/*
 * Holds the fields shown for one found sequence: e-value, sequence name, accession, and COG name,
 * size and category. It renders a short HTML summary of some of them and serializes all six to and
 * from a DisplayData XML element.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.text.NumberFormat;
import java.text.ParseException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Holds information about one of the sequences found.
 *
 */
class DisplayData implements XMLSerializable, XMLSerializable.OldVersionCompatible {
    private double eValue;
    private String sequenceName;
    /**
     * Static and shared by all instances; NumberFormat.getInstance() uses the default locale's
     * pattern, which groups digits and keeps at most three fraction digits. For example, cogSize
     * 1234 is written as 1,234 in an English locale and parsed back to 1234, while an eValue of
     * 0.12345 is written as 0.123.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();
    private String genbankAccession;
    private String cogName;
    private int cogSize;
    private String cogCategory;

    public String getGenbankAccession() {
        return genbankAccession;
    }

    public void setGenbankAccession(String genbankAccession) {
        this.genbankAccession = genbankAccession;
    }

    public String getCogCategory() {
        return cogCategory;
    }

    public void setCogCategory(String cogCategory) {
        this.cogCategory = cogCategory;
    }

    public DisplayData(){

    }

    /**
     * Copies all six fields through their getters and setters; the string references are reused,
     * not duplicated.
     */
    public DisplayData(DisplayData clone){
        this.setCogCategory(clone.getCogCategory());
        this.setCogName(clone.getCogName());
        this.setCogSize(clone.getCogSize());
        this.setEValue(clone.getEValue());
        this.setGenbankAccession(clone.getGenbankAccession());
        this.setSequenceName(clone.getSequenceName());
    }

    public double getEValue() {
        return eValue;
    }

    public void setEValue(double eValue) {
        this.eValue = eValue;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getCogName() {
        return cogName;
    }

    public void setCogName(String cogName) {
        this.cogName = cogName;
    }

    public int getCogSize() {
        return cogSize;
    }

    public void setCogSize(int cogSize) {
        this.cogSize = cogSize;
    }

    public String getDescriptionHtml(){
        String ret = "";
        ret += "<p><b>Sequence Name: </b>"+getSequenceName()+"</p>";
        // Wraps the accession in a link to an external protein record when it is set, otherwise
        // prints not found in italics; the e-value uses Double's default text, such as 1.0E-20.
        ret += "<p><b>Genbank Accession: </b>"+(getGenbankAccession() != null ? "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=protein&val="+getGenbankAccession()+"\">"+getGenbankAccession()+"</a>" : "<i>not found</i>")+"</p>";
        ret += "<p><b>Hit e-Value: </b>"+getEValue()+"</p>";
        return ret;
    }
    
    public Element toXML(){
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element ret = new Element("DisplayData");
        ret.addContent(new Element("eValue").setText(numberFormat.format(this.eValue)));
        ret.addContent(new Element("sequenceName").setText(this.sequenceName));
        // The element named genbankName holds genbankAccession, and fromXML reads the same name,
        // so both must change together for stored documents to load.
        ret.addContent(new Element("genbankName").setText(this.genbankAccession));

        ret.addContent(new Element("COGName").setText(this.cogName));
        ret.addContent(new Element("COGSize").setText(numberFormat.format(this.cogSize)));
        ret.addContent(new Element("COGCategory").setText(this.cogCategory));
        return ret;
    }

    public void fromXML(Element element) throws XMLSerializationException{
        try {
            // Unparsable text becomes an XMLSerializationException naming the text that failed;
            // numbers must match the locale pattern used when they were written.
            this.eValue = numberFormat.parse(element.getChildText("eValue")).doubleValue();
        } catch (ParseException e) {
            throw new XMLSerializationException("Couldn't parse "+element.getChildText("eValue")+" into a double!");
        }
        this.sequenceName = element.getChildText("sequenceName");
        this.genbankAccession = element.getChildText("genbankName");

        this.cogName = element.getChildText("COGName");
        this.cogCategory = element.getChildText("COGCategory");
        try {
            // intValue() drops any fraction in the stored text.
            this.cogSize = numberFormat.parse(element.getChildText("COGSize")).intValue();
        } catch (ParseException e) {
            throw new XMLSerializationException("Couldn't parse "+element.getChildText("COGSize")+" into an Integer!");
        }
    }
}
