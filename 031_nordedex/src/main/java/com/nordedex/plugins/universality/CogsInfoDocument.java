/*
 * Holds the results of a COGs search as a named, timestamped document made of three lists that are
 * read by position: the display data, the COG (or null) and the hit ID for each hit. The lists
 * come either from the four-argument constructor or from fromXML. toXML writes the name, the date,
 * every CogData entry, every COG entry and every HitId entry, in that order. fromXML rebuilds each
 * list from the children with the matching name, so entries of one kind come back in the order
 * they were written.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class CogsInfoDocument implements PluginDocument {
    /**
     * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
     * document, so both format and parse lock on it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("DD-MMM-yyyy");

    /**
     * Index i of this list, of cogs and of hitIds all describe the same hit; the viewer reads all
     * three with one selected index.
     */
    List<DisplayData> displayData;
    List<Cog> cogs;
    List<String> hitIds;
    String name;
    Date creationDate;

    /**
     * This constructor leaves every field null, so fromXML must run before toXML or the getters
     * are used.
     */
    public CogsInfoDocument() {
    }

    /**
     * The creation date is the moment of construction; the lists are stored as passed, not copied.
     */
    public CogsInfoDocument(String name, List<DisplayData> displayData, List<Cog> cogs, List<String> hitIds) {
        this.name = name;
        this.creationDate = new Date();
        this.displayData = displayData;
        this.cogs = cogs;
        this.hitIds = hitIds;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String tag) {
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
        Element root = new Element("COGSDocument");
        root.addContent(new Element("name").setText(name));
        synchronized (DATE_FORMAT) {
            root.addContent(new Element("created").setText(DATE_FORMAT.format(creationDate)));
        }
        for (DisplayData data : displayData) {
            Element dataEl = new Element("CogData");
            dataEl.addContent(data.toXML());
            root.addContent(dataEl);
        }
        for (Cog cog : cogs) {
            Element cogEl = new Element("COG");
            // A missing COG is written as an element whose text is "null", so the position stays
            // in step with the other two lists.
            if(cog == null) {
                cogEl.setText("null");
            } else {
                cogEl.addContent(cog.toXML());
            }
            root.addContent(cogEl);
        }
        for (String s : hitIds) {
            root.addContent(new Element("HitId").setText(s));
        }

        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        try {
              synchronized (DATE_FORMAT) {
                 creationDate = DATE_FORMAT.parse(element.getChildText("created"));
              }
        } catch (ParseException e) {
            throw new XMLSerializationException("Couldn't parse the date "+element.getChildText("created"));
        }
        displayData = new ArrayList<DisplayData>();
        for(Element el :  (List<Element>)element.getChildren("CogData")) {
            DisplayData data = new DisplayData();
            // Only the first child element is read, matching the single child that toXML adds.
            data.fromXML((Element)el.getChildren().get(0));
            displayData.add(data);
        }
        cogs = new ArrayList<Cog>();
        for(Element el :  (List<Element>)element.getChildren("COG")) {
            // Only the literal text "null" marks a missing COG; any other element is read as a Cog
            // from its first child.
            if(el.getText().equals("null")) {
                cogs.add(null);
            } else {
                Cog cog = new Cog();
                cog.fromXML((Element)el.getChildren().get(0));
                cogs.add(cog);
            }
        }
        hitIds = new ArrayList<String>();
        for(Element el : (List<Element>)element.getChildren("HitId")) {
            hitIds.add(el.getText());
        }
    }
}
