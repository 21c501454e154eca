/*
 * Stores the results of a COGs search as a named, dated document holding three lists kept in step
 * by index: per-hit DisplayData, the matching Cog or null, and the hit id. toXML writes the name,
 * the creation day, then one wrapper element per list entry. fromXML rebuilds each list from those
 * elements in document order, so the index alignment survives a round trip. getVersionSupport
 * reports the highest version any contained object needs.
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

/**
 * PluginDocument type for storing and passing around information about COGS documents
 */
public class CogsInfoDocument implements PluginDocument, XMLSerializable.OldVersionCompatible{
    /**
     * Shared by all instances and used only inside synchronized blocks, since SimpleDateFormat
     * keeps mutable state. The pattern keeps only day, month and year, so a reloaded creationDate
     * falls at midnight of that day.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Entry i of displayData, cogs and hitIds describes the same hit, and the viewer reads all
     * three with one list index. A null in cogs means the hit matched no COG.
     */
    List<DisplayData> displayData;
    List<Cog> cogs;
    List<String> hitIds;
    String name;
    Date creationDate;

    public CogsInfoDocument(){

    }

    /**
     * The lists are stored as given, not copied; creationDate is the moment of construction.
     */
    public CogsInfoDocument(String name, List<DisplayData> cogsData, List<Cog> cogs, List<String> hitIds){
        this.name = name;
        this.creationDate = new Date();
        this.displayData = cogsData;
        this.cogs = cogs;
        this.hitIds = hitIds;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String search) {
        return null;
    }

    public String getName() {
        return this.name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public String getDescription() {
        return this.name;
    }

    public String toHTML() {
        return null;
    }

    public List<DisplayData> getDisplayData() {
        return this.displayData;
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
     * Starts from Version6_0 and raises it to the highest version reported by any DisplayData or
     * non-null Cog; null cog slots hold no data and are skipped.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        Geneious.MajorVersion max = Geneious.MajorVersion.Version6_0;
        for(DisplayData d : displayData) {
            max = Geneious.MajorVersion.max(d.getVersionSupport(versionType), max);
        }
        for(Cog c : cogs) {
            if(c != null) {
                max = Geneious.MajorVersion.max(c.getVersionSupport(versionType), max);
            }
        }
        return max;
    }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element ret = new Element("COGSDocument");
        ret.addContent(new Element("name").setText(name));
        synchronized (dateFormat){
            ret.addContent(new Element("created").setText(dateFormat.format(creationDate)));
        }

        for(DisplayData d : this.displayData){
            Element dis = new Element("CogData");
            dis.addContent(d.toXML(majorVersion, ProgressListener.EMPTY));
            ret.addContent(dis);
        }
        // A null cog is written as a COG wrapper whose text is the word null, keeping its slot so
        // later entries stay aligned with displayData and hitIds.
        for(Cog c : this.cogs){
            Element e = new Element("COG");
            if(c == null){
                e.setText("null");
            }else{
                e.addContent(c.toXML(majorVersion, ProgressListener.EMPTY));
            }
            ret.addContent(e);
        }
        for(String s : this.hitIds){
            ret.addContent(new Element("HitId").setText(s));
        }

        return ret;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.name = element.getChildText("name");
        try{
            synchronized (dateFormat){
                this.creationDate = dateFormat.parse(element.getChildText("created"));
            }
        }catch(ParseException e){
            throw new XMLSerializationException("Couldn't parse the date "+element.getChildText("created"));
        }

        this.displayData = new ArrayList<DisplayData>();
        for(Element e : (List<Element>)element.getChildren("CogData")){
            DisplayData data = new DisplayData();
            // toXML puts exactly one DisplayData element in each CogData wrapper, so the first
            // child is that element.
            data.fromXML((Element)e.getChildren().get(0));
            this.displayData.add(data);
        }

        this.cogs = new ArrayList<Cog>();
        for(Element e : (List<Element>)element.getChildren("COG")){
            // A wrapper around a serialized Cog holds a child element rather than the word null,
            // so only the placeholder written for a null cog matches here.
            if(e.getText().equals("null")){
                this.cogs.add(null);
            }else{
                Cog cog = new Cog();
                cog.fromXML((Element)e.getChildren().get(0));
                this.cogs.add(cog);
            }
        }

        this.hitIds = new ArrayList<String>();
        for(Element e : (List<Element>)element.getChildren("HitId")){
            this.hitIds.add(e.getText());
        }
    }
}
