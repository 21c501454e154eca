/*
 * Holds a named, dated block of HTML text as a plugin document and converts it to and from a JDOM
 * element with name, date and text children. toXML writes the date as epoch milliseconds and the
 * text as CDATA, and fromXML reads the same child names back, so the two must change together. No
 * displayable fields are offered, getFieldValue and getURN return null, and toHTML returns the
 * stored text unchanged.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * A simple html document
 */
public class HtmlDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    private String name;
    private Date creationDate;
    /**
     * Raw HTML that both getText and toHTML return and that toXML serializes inside a CDATA
     * section.
     */
    private String getText;

    private static final String WORD_COUNT_CODE = "WORD_COUNT";
    private static final String EVERY_SECOND_WORD_CODE = "EVERY_SECOND_WORD";

    public HtmlDocument(String name, Date creationDate, String getText) {
        this.name = name;
        this.creationDate = creationDate;
        this.getText = getText;
    }

    /**
     * Leaves every field null until fromXML fills them.
     */
    public HtmlDocument() {
    }

    String getText() {
        return getText;
    }

    @Override
    public Element toXML() {
        // Delegates with the running major version and a progress listener that ignores progress.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(final XMLSerializable.VersionSupportType versionType) {
        // Reports version 6.0 whatever version type is asked about.
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener nothing) {
        Element root = new Element("HtmlDocument");
        root.addContent(new Element("name").setText(name));
        // The date is stored as its millisecond count, so a date 1000 ms after the epoch is
        // written as the text "1000" and parsed back with Long.parseLong.
        root.addContent(new Element("date").setText("" + creationDate.getTime()));
        // CDATA keeps the markup characters in the HTML from being read as XML elements.
        root.addContent(new Element("text").setContent(new CDATA(getText)));
        return root;
    }

    public void fromXML(org.jdom.Element document) {
        name = document.getChildText("name");
        String dateString = document.getChildText("date");
        try {
            // A missing or non-numeric date child makes parseLong throw NumberFormatException,
            // which is swallowed, so creationDate keeps its prior value (null on a fresh
            // instance).
            creationDate = new Date(Long.parseLong(dateString));
        } catch (NumberFormatException e) {
            // go with null
        }

        getText = document.getChild("text").getText();
    }

    private int countWords() {
        return getText.trim().split("\\s+").length;
    }

    private String everySecondWord() {
        StringBuilder result = new StringBuilder();
        String[] tokens = getText.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i += 2) {
            result.append(tokens[i]);
            if (i != 0) {
                result.append(" ");
            }
        }
        return result.toString();
    }

    // We don't support document fields (count words and every second word would be nice though)
    @Override
    public List<DocumentField> getDisplayableFields() {
        // A new empty list on each call, so no fields are shown.
        return new ArrayList<DocumentField>();      
    }

    @Override
    public Object getFieldValue(String fieldCodeName){
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public String getDescription() {
        return "Html file";
    }

    public String toHTML() {
        return getText;
    }
}
