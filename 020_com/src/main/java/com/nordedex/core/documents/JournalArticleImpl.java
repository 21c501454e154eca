/*
 * Holds a journal article's bibliographic data as named values in the inherited plugin-document
 * field store and renders it as an HTML citation. Each getter reads one field key and casts the
 * stored value to the type it returns. The map constructor loads many fields at once through
 * setFieldValues. toHTML joins the getters into a header line, a title heading, an author line,
 * the affiliation and the abstract, passing each field value through escapeHtml.
 * getDisplayableFields pairs the same field keys with display labels.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JournalArticleImpl extends AbstractPluginDocument implements JournalArticleDocument {

    static {
        // Runs once, when the class is loaded, and passes the name journalArticle with this
        // class's name to DocumentXml.addBackwardsName.
        DocumentXml.addBackwardsName("journalArticle", JournalArticleImpl.class.getName());
    }

    /**
     * Creates a new journal article with no fields set.
     */
    public JournalArticleImpl() {
    }

    /**
     * Creates a new journal article with the given fields.
     *
     * @param fields the fields to set on the document
     */
    public JournalArticleImpl(Map<String, Object> fields) {
        // Map keys must match the keys the getters read, such as title, volume or startPage, and
        // the values must have the types those getters cast to.
        this.setFieldValues(fields);
    }

    /**
     * Each getter casts directly, so a value stored under the key with a different type raises
     * ClassCastException when it is read.
     */
    public String getJournalTitle() {
        return (String)this.getFieldValue("journalTitle");
    }

    public String getVolume() {
        return (String)this.getFieldValue("volume");
    }

    public int getStartPage() {
        return (Integer)this.getFieldValue("startPage");
    }

    public int getEndPage() {
        return (Integer)this.getFieldValue("endPage");
    }

    public String getPageCode() {
        return (String)this.getFieldValue("pageCode");
    }

    public String getPagesString() {
        return (String)this.getFieldValue("pagesString");
    }

    public int getPublicationYear() {
        Object value = this.getFieldValue("publicationYear");
        // A missing year gives -1 rather than being unboxed. publicationYearText treats any value
        // not above zero as unknown.
        if(value == null) {
            return -1;
        } else {
            return (Integer)value;
        }
    }

    public String getAffiliation() {
        return (String)this.getFieldValue("affiliation");
    }

    public String getAbstract() {
        return (String)this.getFieldValue("abstract");
    }

    @Override
    public String getName() {
        // An article's document name is its title field.
        return this.getTitle();
    }

    @Override
    public String getTitle() {
        return (String)this.getFieldValue("title");
    }

    @Override
    public Date getPublicationDate() {
        return (Date)this.getFieldValue("publicationDate");
    }

    @Override
    public List<Author> getAuthors() {
        return (List<Author>)this.getFieldValue("authors");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String toHTML() {

        StringBuilder result = new StringBuilder("");

        String pageString = getPagesString();
        String volume = getVolume();

        // For journal Nature, year 2001, volume 12 and pages 34-40, this gives Nature. 2001.
        // <b>12</b>:34-40. With no volume and no pages it gives Nature. 2001. . instead.
        result.append(escapeHtml(getJournalTitle()) +  ". " + publicationYearText() + ". " + (volume != null ? "<b>" + escapeHtml(getVolume()) + "</b>" : "") + (pageString != null ? ":" + escapeHtml(getPagesString()) + "." : "."));

        result.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");
        List<Author> authors = getAuthors();
        // An empty or missing author list leaves the bold author paragraph with only its closing
        // full stop.
        if(authors != null && authors.size() != 0) {
            Object[] authorsArr = authors.toArray();
            result.append(escapeHtml(authorsArr[0]));
            // The first author is written on its own, the middle authors get comma separators and
            // the last gets an ampersand. For [A, B, C] this gives A, B &amp; C, and for [A, B]
            // the loop does not run and gives A &amp; B.
            for(int t = 1; t < authorsArr.length - 1; t++) {
                result.append(", ").append(escapeHtml(authorsArr[t]));
            }
            if(authorsArr.length > 1) {
                result.append(" &amp; ").append(escapeHtml(authorsArr[authorsArr.length - 1]));
            }
        }
        result.append(".</b></p><p>");
        result.append(escapeHtml(getAffiliation()));
        result.append("</p><p>");
        result.append(escapeHtml(getAbstract()));
        result.append("</p>");

        return result.toString();
    }

    private static String escapeHtml(Object value) {
        // String.valueOf lets any object, such as an Author from the list, be escaped through its
        // toString text.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Replaces the five characters that have a special meaning in HTML text and attributes
            // with entity references, so a<b becomes a&lt;b.
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private String publicationYearText() {
        // Both 0 and the -1 returned for a missing year fall through to the unknown text.
        if(getPublicationYear() > 0) {
            return String.valueOf(getPublicationYear());
        }
        return "publication year unknown";
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        // Each entry pairs a display label and description with the field key that the getters
        // read, given as the third argument.
        return Arrays.asList(
            DocumentField.createStringField("Abstract","The abstract", "abstract"),
            DocumentField.createStringField("Abstract","The abstract","abstract"), 
            DocumentField.createStringField("Title","The title", "title"), 
            DocumentField.createStringField("Publication Date","The publication date", "publicationDate"),
            DocumentField.createStringField("Publication Year","The publication year", "publicationYear"),
            DocumentField.createCustomField("Authors","The authors", "authors", Author.class),
            DocumentField.createStringField("Journal Title","The journal title", "journalTitle"),
            DocumentField.createStringField("Volume","The volume", "volume"), 
            DocumentField.createStringField("Start Page","The start page", "startPage"),
            DocumentField.createStringField("End Page","The end page", "endPage"),
            DocumentField.createStringField("Page Code","The page code", "pageCode"),
            DocumentField.createStringField("Pages String","The page code", "pagesString"),
            DocumentField.createStringField("Affiliation","The author's affiliation", "affiliation")
        );
    }
}
