/*
 * Stores a COGs result as three lists kept in step by index: per-hit display data, the matching
 * Cog (which may be null) and the hit identifier, plus a name and a creation date. The viewer
 * reads all three lists at the same selected index, so they must have equal length and order.
 * toXML writes each list as repeated sibling elements. fromXML rebuilds them in document order and
 * keeps null cogs through a text placeholder.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class CogsInfoDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    /**
     * SimpleDateFormat is not thread-safe, so every use below synchronizes on this shared
     * instance.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("DD-MMM-yyyy");

    List<DisplayData> displayData;
    List<Cog> cogs;
    List<String> hitIds;
    String name;
    Date creationDate;

    /**
     * For deserialization; every field stays null until fromXML runs.
     */
    public CogsInfoDocument() {

    }

    public CogsInfoDocument(String name, List<DisplayData> displayData, List<Cog> cogs, List<String> hitIds) {
        this.name = name;
        creationDate = new Date();
        this.displayData = displayData;
        this.cogs = cogs;
        this.hitIds = hitIds;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return name;
    }

    public String toHTML() {
        return null;
    }

    public List<DisplayData> getDisplayData() {
        return displayData;
    }

    public List<Cog> getCogs() {
        return cogs;
    }

    public List<String> getHitIds() {
        return hitIds;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Takes the highest version any element needs, starting from Version6_0; null cogs are
     * skipped, matching the null entries the list allows.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        Geneious.MajorVersion majorVersion = Geneious.MajorVersion.Version6_0;
        for(DisplayData displayDataElement: displayData) {
            majorVersion = Geneious.MajorVersion.max(displayDataElement.getVersionSupport(type), majorVersion);
        }
        for(Cog cog : cogs) {
            if(cog != null) {
                majorVersion = Geneious.MajorVersion.max(cog.getVersionSupport(type), majorVersion);
            }
        }
        return majorVersion;
    }

    /**
     * The same majorVersion is passed to each nested element, while their progress is not
     * reported.
     */
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element rc = new Element("COGSDocument");
        rc.addContent(new Element("name").setText(name));

        synchronized (dateFormat) {
            rc.addContent(new Element("created").setText(dateFormat.format(creationDate)));
        }

        for (DisplayData element : displayData) {
            Element el = new Element("CogData");
            el.addContent(element.toXML(majorVersion, ProgressListener.EMPTY));
            rc.addContent(el);
        }

        // cog.toXML itself returns a COG element, so a real cog is nested as a COG inside a COG; a
        // null cog becomes an outer COG whose only content is the text null.
        for (Cog cog : cogs) {
            Element e = new Element("COG");
            if (cog == null) {
                e.setText("null");
            } else {
                e.addContent(cog.toXML(majorVersion, ProgressListener.EMPTY));
            }
            rc.addContent(e);
        }

        for (String hitId : hitIds) {
            Element e = new Element("HitId");
            rc.addContent(e.setText(hitId));
        }

        return rc;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        try {
            synchronized (dateFormat) {
                creationDate = dateFormat.parse(element.getChildText("created"));
            }
        }
        catch (ParseException e) {
            throw new XMLSerializationException("Couldn't parse the date " + element.getChildText("created"));
        }

        this.displayData = new ArrayList<DisplayData>();
        for (Object el : element.getChildren("CogData")) {
            Element e = (Element) el;
            DisplayData dd = new DisplayData();
            // Each CogData wrapper must hold exactly one child, the serialized DisplayData; an
            // empty wrapper makes get(0) throw.
            dd.fromXML((Element) e.getChildren().get(0));
            displayData.add(dd);
        }

        cogs = new ArrayList<Cog>();
        // getChildren returns direct children only, so the inner COG elements are not read as
        // separate entries. A wrapper around a Cog has no direct text of its own, which is why
        // only the placeholder matches null.
        for (Object oc : element.getChildren("COG")) {
            Element e = (Element) oc;
            if (e.getText().equals("null")) {
                cogs.add(null);
            } else {
                Cog cog = new Cog();
                cog.fromXML((Element) e.getChildren().get(0));
                cogs.add(cog);
            }
        }

        hitIds = new ArrayList<String>();
        for (Object o : element.getChildren("HitId")) {
            Element e = (Element) o;
            hitIds.add(e.getText());
        }
    }
}
