package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Plain HTML text document; serialized as name, creation date in epoch milliseconds, and text in
 * CDATA.
 */
public class HtmlDocument implements PluginDocument {

    private String text;
    private String name;
    private Date creationDate;
    private static final String KEY_WORD_COUNT = "WORD_COUNT";
    private static final String KEY_EVERY_SECOND_WORD = "EVERY_SECOND_WORD";

    /**
     * Creates a new document from text
     *
     * @param name The label the document will be given in Geneious
     * @param creationDate The creation date of the document
     * @param text The text content of the document
     */
    public HtmlDocument(String name, Date creationDate, String text) {
        this.name = name;
        this.creationDate = creationDate;
        this.text = text;
    }

    //Used only by the xml deserialiser
    public HtmlDocument() {
    }

    String getText() {
        return text;
    }

    public Element toXML() {
        Element rootElement = new Element("HtmlDocument");
        Element nameElement = new Element("name");
        nameElement.setText(name);
        rootElement.addContent(nameElement);
        Element creationDateElement = new Element("date");
        // Throws NullPointerException if creationDate is null, e.g. after fromXML read a bad date.
        creationDateElement.setText("" + creationDate.getTime());
        rootElement.addContent(creationDateElement);
        Element textElement = new Element("text");
        textElement.setContent(new CDATA(text));
        rootElement.addContent(textElement);
        return rootElement;
    }

    public void fromXML(Element rootElement) {
        name = rootElement.getChildText("name");
        String dateText = rootElement.getChildText("date");
        try {
            // A missing or non-numeric date leaves creationDate unchanged, which is null for a
            // freshly deserialized document.
            creationDate = new Date(Long.parseLong(dateText));
        } catch (NumberFormatException e) {
            //be generous if date is unparseable
        }
        text = rootElement.getChild("text").getText();
    }

    /*
     * Determines the number of words in a document.
     */
    private int getWordCount() {
        // Empty or all-whitespace text still counts as 1 word, because split returns one empty
        // element.
        return text.trim().split("\\s+").length;
    }

    private String getEverySecondWord() {
        StringBuilder stringBuilder = new StringBuilder();
        String[] words = text.trim().split("\\s+");
        // Takes words 0, 2, 4, ... A space is appended only after words other than the first, so
        // "a b c d e" gives "ac e ".
        for (int i = 0; i < words.length; i += 2) {
            stringBuilder.append(words[i]);
            if (i != 0) stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    //<editor-fold desc="trivial methods">
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        //no fields
        return fields;
    }

    public Object getFieldValue(String fieldCode) {
        //no fields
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
        return "Html file";
    }

    public String toHTML() {
        return text;
    }
    //</editor-fold>
}
