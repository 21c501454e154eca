/*
 * Presents a journal article whose data lives entirely in the document's field values: each getter
 * reads one field key and casts the value. toHTML builds a citation-style HTML block from those
 * getters, and toScholarLink wraps a title search URL in a link. A static block registers the
 * short type name through DocumentSerializer.addBackwardsCompatibilityName when the class is
 * initialised. getDisplayableFields describes the fields for display.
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
 * Implementation of JournalArticleDocument backed by document field values.
 * 
 * @see com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument
 */
public class JournalArticleImpl extends AbstractPluginDocument implements JournalArticleDocument {

    /**
     * Short type name passed with this class's name to DocumentSerializer in the static block.
     */
    public static final String JOURNAL_ARTICLE_TYPE = "journalArticle";

    /**
     * Field keys shared by the getters, the map constructor and getDisplayableFields; a value
     * stored under a key must have the type its getter casts to.
     */
    public static final String JOURNAL_TITLE = "journalTitle";
    public static final String VOLUME = "volume";
    public static final String START_PAGE = "startPage";
    public static final String END_PAGE = "endPage";
    public static final String PAGE_CODE = "pageCode";
    public static final String PAGES_STRING = "pagesString";
    public static final String PUBLICATION_YEAR = "publicationYear";
    public static final String AFFILIATION = "affiliation";
    public static final String ABSTRACT = "abstract";
    public static final String TITLE = "title";
    public static final String PUBLICATION_DATE = "publicationDate";
    public static final String AUTHORS = "authors";

    /**
     * Construct a new JournalArticleImpl.
     */
    public JournalArticleImpl() {
        // intentionally empty
    }

    static {
        // Runs once when the class is initialised, before any instance exists.
        DocumentSerializer.addBackwardsCompatibilityName(JOURNAL_ARTICLE_TYPE,
            JournalArticleImpl.class.getName());
    }

    public JournalArticleImpl(Map<String, Object> fieldValues) {
        super();
        // Every entry of the map becomes a field value, so the map's keys should be the constants
        // above.
        setFieldValues(fieldValues);
    }


    @Override
    public String getJournalTitle() {
        return (String) getFieldValue(JOURNAL_TITLE);
    }

    @Override
    public String getVolume() {
        return (String) getFieldValue(VOLUME);
    }

    @Override
    public int getStartPage() {
        // Unboxing a missing value throws NullPointerException, and a non-Integer value throws
        // ClassCastException; getEndPage behaves the same.
        return (Integer) getFieldValue(START_PAGE);
    }

    @Override
    public int getEndPage() {
        return (Integer) getFieldValue(END_PAGE);
    }

    @Override
    public String getPageCode() {
        return (String) getFieldValue(PAGE_CODE);
    }

    @Override
    public String getPagesString() {
        return (String) getFieldValue(PAGES_STRING);
    }

    @Override
    public int getPublicationYear() {
        final Object fieldValue = getFieldValue(PUBLICATION_YEAR);
        if (fieldValue==null) {
            // A missing year becomes -1, which getPublicationYearText shows as "publication year
            // unknown".
            return -1;
        }
        return (Integer) fieldValue;
    }

    @Override
    public String getAffiliation() {
        return (String) getFieldValue(AFFILIATION);
    }

    @Override
    public String getAbstract() {
        return (String) getFieldValue(ABSTRACT);
    }

    @Override
    public String getName() {
        // The document's name is its article title.
        return getTitle();
    }

    @Override
    public String getTitle() {
        return (String) getFieldValue(TITLE);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Date getPublicationDate() {
        return (Date) getFieldValue(PUBLICATION_DATE);
    }

    @Override
    public List<Author> getAuthors() {
        // Unchecked cast; element types are not verified here.
        return (List<Author>) getFieldValue(AUTHORS);
    }

    @Override
    public String toHTML() {
        // Example: journal "J", no year, volume "3" and pages "10-12" give "J. publication year
        // unknown. <b>3</b>:10-12." before the title heading.
        StringBuilder builder = new StringBuilder("");

        String pages = getPagesString();
        if (pages != null) {
            // A missing pages string still ends the line with a full stop; a missing volume adds
            // nothing.
            pages = ":" + getPagesString() + ".";
        } else {
            pages = ".";
        }
        String volume = getVolume();
        if (volume != null) {
            volume = "<b>" + getVolume() + "</b>";
        } else {
            volume = "";
        }
        builder.append(getJournalTitle()).append(". ").append(
            getPublicationYearText()).append(". ").append(volume).append(pages);

        builder.append("<h2>").append(getTitle()).append("</h2>");
        builder.append("<p><b>");
        List<Author> authorList = getAuthors();
        // Authors are joined as "A", "A & B" or "A, B & C". A null or empty list writes no names,
        // but the closing ".</b></p>" is still added.
        if (authorList != null && authorList.size() != 0) {
            Object[] authors = authorList.toArray();
            builder.append(authors[0]);
            for (int i = 1; i < (authors.length - 1); i++) {
                builder.append(", ").append(authors[i]);
            }
            if (authors.length > 1) {
                builder.append(" & ").append(authors[authors.length - 1]);
            }
        }
        builder.append(".</b></p>");
        // StringBuilder writes a null affiliation, abstract or title as the text "null".
        builder.append("<p>").append(getAffiliation()).append("</p>");
        builder.append("<p>").append(getAbstract()).append("</p>");

        return builder.toString();

    }

    private String getPublicationYearText() {
        // Only a positive year is printed; zero and the -1 missing marker both give the unknown
        // text.
        if (getPublicationYear() > 0) {
            return getPublicationYear() + "";
        } else {
            return "publication year unknown";
        }
    }

    public String toScholarLink(String text) {
        String articletitle = getTitle();
        String urltext;
        try {
            // The title is URL-encoded as UTF-8, which every Java platform supports. A null title
            // makes URLEncoder throw NullPointerException, which this method does not catch.
            urltext = URLEncoder.encode(articletitle, "UTF-8");
            String searchurl = "http://scholar.google.com/scholar?as_epq=";
            String newoptionstring = "&as_occt=title";
            StringBuilder sb = new StringBuilder();
            // Builds an anchor whose href is the search URL, the encoded title and the option
            // string; text is inserted as given, without escaping.
            sb.append("<a href=\"").append(searchurl).append(urltext).append(
                newoptionstring);
            sb.append("\">").append(text).append("</a>");
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds descriptors for each field key. Authors is a custom field typed by Author, and every
     * other key, including the page, year and date keys, is created as a string field.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        DocumentField notesField =
                DocumentField.createStringField("Abstract", "The abstract",
                    ABSTRACT);

        DocumentField abstractField =
                DocumentField.createStringField("Abstract", "The abstract",
                    ABSTRACT);

        DocumentField titleField =
                DocumentField.createStringField("Title", "The title", TITLE);

        DocumentField publicationDateField =
                DocumentField.createStringField("Publication Date",
                    "The publication date", PUBLICATION_DATE);

        DocumentField publicationYearField =
                DocumentField.createStringField("Publication Year",
                    "The publication year", PUBLICATION_YEAR);

        DocumentField authorField =
                DocumentField.createCustomField("Authors", "The authors",
                    AUTHORS, Author.class);

        DocumentField journalTitleField =
                DocumentField.createStringField("Journal Title",
                    "The journal title", JOURNAL_TITLE);

        DocumentField volumeField =
                DocumentField.createStringField("Volume", "The volume", VOLUME);

        DocumentField startPageField =
                DocumentField.createStringField("Start Page", "The start page",
                    START_PAGE);

        DocumentField endPageField =
                DocumentField.createStringField("End Page", "The end page",
                    END_PAGE);

        DocumentField pageCodeField =
                DocumentField.createStringField("Page Code", "The page code",
                    PAGE_CODE);

        DocumentField pagesStringField =
                DocumentField.createStringField("Pages String",
                    "The page code", PAGES_STRING);

        DocumentField affiliationField =
                DocumentField.createStringField("Affiliation",
                    "The author's affiliation", AFFILIATION);

        // Returns a new fixed-size list on every call, in the order given here.
        return Arrays.asList(abstractField, notesField, titleField,
            publicationDateField, publicationYearField, authorField,
            journalTitleField, volumeField, startPageField, endPageField,
            pageCodeField, pagesStringField, affiliationField);

    }
}
