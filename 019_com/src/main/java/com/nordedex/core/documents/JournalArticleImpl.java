/*
 * Wraps a journal-article record whose values live in the inherited field store, keyed by the KEY_
 * string constants, so each typed getter casts what getFieldValue returns for one key. toHTML and
 * the private getYearString build a citation block from those getters, and
 * getGoogleScholarLinkHTML wraps the URL-encoded title in an anchor. getDisplayableFields pairs
 * each code with a label, and getName reuses the title.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Represents a record for a journal article
 *
 */
public class JournalArticleImpl extends AbstractPluginDocument implements JournalArticleDocument {

    public static final String KEY_JOURNAL_ARTICLE = "journalArticle";
    public static final String KEY_JOURNAL_TITLE = "journalTitle";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_START_PAGE = "startPage";
    public static final String KEY_END_PAGE = "endPage";
    public static final String KEY_PAGE_CODE = "pageCode";
    public static final String KEY_PAGES_STRING = "pagesString";
    public static final String KEY_PUBLICATION_YEAR = "publicationYear";
    public static final String KEY_AFFILIATION = "affiliation";
    public static final String KEY_ABSTRACT = "abstract";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PUBLICATION_DATE = "publicationDate";
    public static final String KEY_AUTHORS = "authors";

    static {
        // Runs once, when the class is initialized, mapping the name "journalArticle" to this
        // class's fully qualified name in DocumentSerializer; it has no effect until something
        // loads JournalArticleImpl.
        DocumentSerializer.addBackwardsCompatibilityName("journalArticle", JournalArticleImpl.class.getName());
    }

    public JournalArticleImpl() {
        super();
    }

    /**
     * Hands the whole map to the inherited setFieldValues; its keys should be the KEY_ constants
     * above, since each getter looks values up by those codes.
     */
    public JournalArticleImpl(Map<String, Object> fieldValues) {
        setFieldValues(fieldValues);
    }

    public String getJournalTitle() {
        return (String) getFieldValue(KEY_JOURNAL_TITLE);
    }

    public String getVolume() {
        return (String) getFieldValue(KEY_VOLUME);
    }

    /**
     * Unboxes the stored value, so the start page must hold an Integer; a missing value throws
     * NullPointerException rather than returning a default.
     */
    public int getStartPage() {
        return (Integer) getFieldValue(KEY_START_PAGE);
    }

    public int getEndPage() {
        return (Integer) getFieldValue(KEY_END_PAGE);
    }

    public String getPageCode() {
        return (String) getFieldValue(KEY_PAGE_CODE);
    }

    public String getPagesString() {
        return (String) getFieldValue(KEY_PAGES_STRING);
    }

    /**
     * Unlike the page getters, a missing year yields -1, which getYearString reports as unknown.
     */
    public int getPublicationYear() {
        Object o = getFieldValue(KEY_PUBLICATION_YEAR);
        if(o == null) {
            return -1;
        }
        return (Integer)o;
    }


    /**
     * The document name is the article title, so it is null when no title is stored.
     */
    public String getName() {
        return getTitle();
    }

    public String toHTML() {
        StringBuilder builder = new StringBuilder("");
        String pages = getPagesString();
        String volume = getVolume();
        // Builds the citation line; e.g. journal "J", no year, volume "12", pages "3-5" gives "J.
        // publication year unknown. <b>12</b>:3-5.", and with neither volume nor pages the line
        // ends in ". ." instead.
        String reference = getJournalTitle() + ". " + (getYearString()) + ". " +
                                    (volume != null ? ("<b>" + getVolume() + "</b>") : "") +
                                    (pages != null ? (":" + getPagesString() + ".") : ".");
        builder.append(reference);
        builder.append("<h2>").append(getTitle()).append("</h2><p><b>");
        List<Author> authors = getAuthors();
        // Joins authors with commas and an ampersand before the last: [A] gives "A", [A, B] gives
        // "A & B", [A, B, C] gives "A, B & C", each written through its toString.
        if(authors != null && authors.size() != 0) {
            Object[] authorArray = authors.toArray();
            builder.append(authorArray[0]);
            for(int i = 1; i < authorArray.length - 1; i++) {
                builder.append(", ").append(authorArray[i]);
            }
            if(authorArray.length > 1) {
                builder.append(" & ").append(authorArray[authorArray.length - 1]);
            }
        }

        builder.append(".</b></p><p>");
        builder.append(getAffiliation());
        builder.append("</p><p>");
        builder.append(getAbstract());
        builder.append("</p>");
        return builder.toString();
    }

    private String getYearString() {
        // Only positive years print; the -1 from a missing year, or a stored 0 or negative value,
        // becomes the text "publication year unknown".
        return getPublicationYear() > 0 ? (getPublicationYear() + "") : "publication year unknown";
    }

    public String getGoogleScholarLinkHTML(String linkText) {
        String title = getTitle();
        try {
            // URLEncoder uses form encoding, so spaces in the title become '+' and other reserved
            // characters become percent-escaped UTF-8 bytes.
            String s = URLEncoder.encode(title, "UTF-8");
            String googleURL = "http://scholar.google.com/scholar?as_epq=";
            String options = "&as_occt=title";

            StringBuilder sb = new StringBuilder();
            sb.append("<a href=\"");
            sb.append(googleURL).append(s).append(options);
            sb.append("\">").append(linkText).append("</a>");
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; each entry
     * pairs a label and description with the KEY_ code that getFieldValue uses.
     */
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.createStringField("Abstract", "The abstract", KEY_ABSTRACT),
        DocumentField.createStringField("Abstract", "The abstract", KEY_ABSTRACT),
        DocumentField.createStringField("Title", "The title", KEY_TITLE),
        DocumentField.createStringField("Publication Date", "The publication date", KEY_PUBLICATION_DATE),
        DocumentField.createStringField("Publication Year", "The publication year", KEY_PUBLICATION_YEAR),
        DocumentField.createCustomField("Authors", "The authors", KEY_AUTHORS, Author.class),
        DocumentField.createStringField("Journal Title", "The journal title", KEY_JOURNAL_TITLE),
        DocumentField.createStringField("Volume", "The volume", KEY_VOLUME),
        DocumentField.createStringField("Start Page", "The start page", KEY_START_PAGE),
        DocumentField.createStringField("End Page", "The end page", KEY_END_PAGE),
        DocumentField.createStringField("Page Code", "The page code", KEY_PAGE_CODE),
        DocumentField.createStringField("Pages String", "The page code", KEY_PAGES_STRING),
        DocumentField.createStringField("Affiliation", "The author's affiliation", KEY_AFFILIATION));
    }

    public String getDescription() {
        return null;
    }
    /**
     * Returns the abstract for the document
     *
     * @return the abstract
     */
    public String getAbstract() {
        return (String)getFieldValue(KEY_ABSTRACT);
    }

    /**
     * Gets the affiliations for the authors of this document
     *
     * @return the affiliations
     */
    public String getAffiliation() {
        return (String)getFieldValue(KEY_AFFILIATION);
    }

    /**
     * Returns the title
     *
     * @return the title
     */
    public String getTitle() {
        return (String)getFieldValue(KEY_TITLE);
    }

    /**
     * Returns the publication date as a date
     *
     * @return the publication date
     */
    public Date getPublicationDate() {
        return (Date)getFieldValue(KEY_PUBLICATION_DATE);
    }

    /**
     * Returns a list of the authors of this document
     *
     * @return a list of the authors
     */
    public List<Author> getAuthors() {
        //noinspection unchecked
        return (List<Author>)getFieldValue(KEY_AUTHORS);
    }
}
