/*
 * Holds one PMC article XML element and caches its front, article-meta and article-title
 * subelements. The journal, volume, page, year, affiliation, title and author accessors all read
 * from those cached subelements. Both the Element constructor and fromXML go through the same
 * setup, so a document built either way answers identically. toHTML renders the article through a
 * classpath stylesheet and trims one meta line from the output.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMSource;

/**
 * PMC xml so we can style it simply using NXML like style sheet.
 */
public class PmcDocument implements PluginDocument, JournalArticleDocument {

    /**
     * Cached pointers into the article element; all four are set together by
     * createFromBaseElement.
     */
    private Element article;
    private Element frontElement;
    private Element articleMetaElement;
    private Element articleTitleElement;


    public PmcDocument() {
    }

    /**
     * Expects the document root to have an article child.
     */
    public PmcDocument(Document xml) {
        this(xml.getRootElement().getChild("article"));
    }

    public PmcDocument(Element baseElement) {
        createFromBaseElement(baseElement);
    }

    /**
     * Requires front, article-meta and title-group to exist; if any one is missing, the chained
     * getChild calls stop setup with a NullPointerException.
     */
    private void createFromBaseElement(Element baseElement) {
        this.article = baseElement;
        frontElement = baseElement.getChild("front");
        articleMetaElement = frontElement.getChild("article-meta");
        articleTitleElement = articleMetaElement.getChild("title-group").getChild("article-title");
    }

    /**
     * Transform the document using the bundled stylesheet ViewNLM.xsl.
     * @return a string of the transformed document
     */
    public String toHTML() {
        return toHTML(article);
    }

    private String toHTML(Element element) {
        // The stylesheet stream and the transformer are created anew on every call, so nothing is
        // shared between renderings.
        URL viewNLM = PmcDocument.class.getResource("/stylesheets/ViewNLM.xsl");
        try { StreamSource styleSource = new StreamSource(viewNLM.openStream());
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(styleSource);
            JDOMSource source = new JDOMSource(element);
            transformer.transform(source, result);

            // drop the short meta http-equiv line the stylesheet emits
            StringBuffer buffer = writer.getBuffer();
            // Tries the upper-case spelling first and then the lower-case one, because indexOf is
            // case-sensitive.
            int metaIndex = buffer.indexOf("<META http-equiv");
            if(metaIndex == -1) {
                metaIndex = buffer.indexOf("<meta http-equiv");
            }
            if(metaIndex != -1) {
                int endIndex = buffer.indexOf("\n", metaIndex);
                int length = endIndex - metaIndex;
                // The line is replaced only when a newline follows it and the line is under 100
                // characters; a missing newline gives a negative length and leaves the buffer
                // untouched. For example, a meta tag at 40 and a newline at 110 give a length of
                // 70, so that span becomes a single newline.
                if(length > 0 && length < 100) {
                    buffer.replace(metaIndex, endIndex, "\n");
                }
            }
            return buffer.toString();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a transform or stream failure, which is printed rather than thrown.
        return "<html><body>Error trying to transform article.</body></html>";
    }

    public Element toXML() {
        // Returns the held element itself, so changes a caller makes to it show up in this
        // document.
        return article;
    }

    public void fromXML(Element element) {
        createFromBaseElement(element);
    }


    public URN getURN() {
        return new URN("pmc", "ncbi", "todo");
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getJournalTitle() {
        return frontElement.getChild("journal-meta").getChildText("journal-title");
    }

    public String getVolume() {
        return articleMetaElement.getChildText("volume");
    }

    public int getStartPage() {
        // Integer.parseInt throws NumberFormatException when fpage is missing or not numeric.
        return Integer.parseInt(articleMetaElement.getChildText("fpage"));
    }

    public int getEndPage() {
        // -1 marks an article that has no lpage element.
        if(articleMetaElement.getChild("lpage") != null) {
            return Integer.parseInt(articleMetaElement.getChildText("lpage"));
        }
        return -1;
    }

    public String getPageCode() {
        return null;
    }

    public String getPagesString() {
        return null;
    }

    public int getPublicationYear() {
        // The year must be present under pub-date; otherwise the getChild chain or parseInt
        // throws.
        return Integer.parseInt(articleMetaElement.getChild("pub-date").getChildText("year"));
    }

    public String getAffiliation() {
        return articleMetaElement.getChildText("aff");
    }

    public String getAbstract() {
        return null;
    }

    public String getTitle() {
        return articleTitleElement.getTextNormalize();
    }

    public Date getPublicationDate() {
        return null;
    }

    public List<Author> getAuthors() {
        Element element = articleMetaElement.getChild("contrib-group");
        List contribElements = element.getChildren("contrib");
        List<Author> authors = new ArrayList<Author>();
        for (Object contribElement : contribElements) {
            // Each contrib needs a name child, and the middle name is always passed as an empty
            // string.
            Element contrib = (Element) contribElement;
            authors.add(new Author(contrib.getChild("name").getChildText("given-names"), "", contrib.getChild("name").getChildText("surname")));
        }
        return authors;
    }

    /**
     * Keys for the three string columns offered by getDisplayableFields.
     */
    private static final String KEY_PMID = "pmid";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_LINK_URL = "linkUrl";
    public Object getFieldValue(String fieldCode) {
        return "";
    }

    public String getName() {
        return null;
    }

    public List<DocumentField> getDisplayableFields() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove columns.
        return Arrays.asList(DocumentField.createStringField("PMID", "The PubMed ID of the article", KEY_PMID),
                DocumentField.createStringField("Owner", "The owner of the article", KEY_OWNER),
                DocumentField.createStringField("URL", "A url link to the published article", KEY_LINK_URL));
    }
}
