/*
 * Holds the per-hit details of one result: e-value, sequence name, accession, COG name, size and
 * category. toHtml renders three of them for the viewer. toXML and fromXML write and read them as
 * child elements of a DisplayData element, and both number fields pass through one shared
 * NumberFormat.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.text.NumberFormat;
import java.text.ParseException;

import jebl.util.ProgressListener;

import org.jdom.Element;

class DisplayData implements XMLSerializable, XMLSerializable.OldVersionCompatible {
    private double eValue;
    private String sequenceName;

    /**
     * Default-locale NumberFormat shared by all instances; writing and reading use this same
     * instance, so numbers are formatted and parsed with the same locale's separators.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    private String genbankName;
    private String cogName;
    private int cogSize;
    private String cogCategory;

    public String getGenbankName() {
        return genbankName;
    }

    public void setGenbankName(String genbankName) {
        this.genbankName = genbankName;
    }

    public String getCogCategory() {
        return cogCategory;
    }

    public void setCogCategory(String cogCat) {
        this.cogCategory = cogCat;
    }

    public DisplayData() {
    }

    /**
     * Copies each field through its setter; all fields are strings or primitives, so the copy
     * shares no mutable state with orig.
     */
    public DisplayData(DisplayData orig) {
        setCogCategory(orig.getCogCategory());
        setCogName(orig.getCogName());
        setCogSize(orig.getCogSize());
        setEValue(orig.getEValue());
        setGenbankName(orig.getGenbankName());
        setSequenceName(orig.getSequenceName());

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

    /**
     * Shows only sequence name, accession and e-value. A null accession shows as italic not found;
     * otherwise it becomes a link to the NCBI protein viewer with the accession as the query
     * value.
     */
    public String toHtml() {
        String rc = "";

        rc += "<p><b>Sequence Name: </b>" + getSequenceName() + "</p>";

        String shortName = (getGenbankName() != null ? "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=protein&val=" + getGenbankName() + "\">" + getGenbankName() + "</a>"
                : "<i>not found</i>");
        rc += "<p><b>Genbank Accession: </b>" + shortName + "</p>";

        rc += "<p><b>Hit e-Value: </b>" + getEValue() + "</p>";

        return rc;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        return Geneious.MajorVersion.Version6_0;
    }

    /**
     * fromXML looks each child up by name, so the order of the elements written here does not
     * matter to it.
     */
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element rc = new Element("DisplayData");

        Element eVal = new Element("eValue").setText(numberFormat.format(eValue));
        rc.addContent(eVal);

        Element seqName = new Element("sequenceName").setText(sequenceName);
        rc.addContent(seqName);

        Element genName = new Element("genbankName").setText(genbankName);
        rc.addContent(genName);

        Element cName = new Element("COGName").setText(cogName);
        rc.addContent(cName);

        Element cSize = new Element("COGSize").setText(numberFormat.format(cogSize));
        rc.addContent(cSize);

        Element cCat = new Element("COGCategory").setText(cogCategory);
        rc.addContent(cCat);

        return rc;
    }

    /**
     * Both numbers are parsed with the same NumberFormat that toXML used; a parse failure is
     * rethrown as XMLSerializationException carrying the offending text.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        try {
            eValue = numberFormat.parse(element.getChildText("eValue")).doubleValue();
        }
        catch (ParseException e) {
            throw new XMLSerializationException("Couldn't parse " + element.getChildText("eValue") + " into a double!");
        }
        sequenceName = element.getChildText("sequenceName");
        genbankName = element.getChildText("genbankName");
        cogName = element.getChildText("COGName");
        cogCategory = element.getChildText("COGCategory");
        try {
            // intValue drops any fractional part of the parsed number.
            cogSize = numberFormat.parse(element.getChildText("COGSize")).intValue();
        }
        catch (ParseException e) {
            throw new XMLSerializationException("Couldn't parse " + element.getChildText("COGSize") + " into an Integer!");
        }
    }
}
