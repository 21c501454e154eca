/*
 * Turns one PubMed citation XML element into a document that can be shown, searched and exported.
 * createFromBaseElement caches the Article, Journal and MedlineJournalInfo elements, then copies
 * the PMID, first and last author, date and journal title into named fields. The getters read
 * straight from those cached elements, and toHTML and toBibtex build on the getters or the stored
 * base element. Because every getter dereferences the cached elements, createFromBaseElement must
 * have run before any of them is called. Only one of the two date fields is set, and the
 * displayable field list follows whichever one that is.
 */
package com.nordedex.geneious.common.pubmed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Element;

public class PubmedDocument extends AbstractPluginDocument implements BibtexDocument, AdditionalSearchContent,
                                                                      PluginDocument, JournalArticleDocument {

    /**
     * Keys for the values stored with setFieldValue; getDisplayableFields refers to the same keys,
     * so a key must change in both places together.
     */
    private static final String FIRST_AUTHOR = "firstauthor";
    private static final String LAST_AUTHOR = "lastauthor";
    private static final String PUB_DATE = "publicationdate";
    private static final String MEDLINE_DATE = "medlinepublicationdate";
    private static final String PMID_FIELD = "pmid";
    private static final String URL_FIELD = "linkUrl";
    private static final String JOURNAL_TITLE_FIELD = "journaltitle";
    /**
     * Cached sub-elements of the base element, filled only by createFromBaseElement; they stay
     * null on a document made with the empty constructor.
     */
    private Element medlineJournalInfo;
    private Element article;
    private Element journal;

    // Create an empty document...
    public PubmedDocument() {
    }

    /**
     * Any NullPointerException from a missing required element is rethrown as
     * IllegalArgumentException, so callers see bad input rather than a null error.
     */
    public PubmedDocument(Element e) {
        try {
            createFromBaseElement(e);
        } catch (NullPointerException e1) {
            throw new IllegalArgumentException(e1);
        }
    }

    /**
     * Missing MedlineCitation or Article elements fail on the getChild chain, and missing
     * MedlineJournalInfo, Journal or JournalIssue fail at the explicit check, all as
     * NullPointerException before any state is set on the document.
     */
    @Override
    public void createFromBaseElement(Element e) {
        Element medlineCitation = e.getChild("MedlineCitation");
        medlineJournalInfo = medlineCitation.getChild("MedlineJournalInfo");
        article = medlineCitation.getChild("Article");
        journal = article.getChild("Journal");

        // JournalIssue is checked here because getVolume, getMedlineDate and getPublicationDate
        // call getChild on it without testing for null.
        if(medlineJournalInfo == null || article == null || journal == null || (journal.getChild("JournalIssue") == null)) {
            throw new NullPointerException();
        }

        setBaseElement(e);
        String pmid = medlineCitation.getChildText("PMID");

        // The URN is built from the PMID text, so two records with the same PMID get the same URN.
        setURN(new URN("article", "ncbi", pmid));

        Element dateCreatedElement = medlineCitation.getChild("DateCreated");
        if (dateCreatedElement != null) {
            setCreated(createDate(dateCreatedElement));
        }

        setFieldValue(PMID_FIELD, pmid);
        // The first author is list entry 0 and the last is the final entry only when there are at
        // least two, so [A, B, C] gives A and C, while [A] gives A and an empty Author.
        List<Author> authors = getAuthors();
        Author first, last;
        if(authors.size() > 0) {
            first = authors.get(0);
        }
        else {
            first = new Author();
        }
        if(authors.size() > 1) {
            last = authors.get(authors.size() - 1);
        }
        else {
            last = new Author();
        }
        setFieldValue(FIRST_AUTHOR, first);
        setFieldValue(LAST_AUTHOR, last);
        // Only one date field is filled: a parsable PubDate with a Year fills PUB_DATE, and
        // otherwise the free-text MedlineDate is stored, which may itself be null.
        Date date = getPublicationDate();
        if(date != null) {
            setFieldValue(PUB_DATE, date);
        }
        else {
            setFieldValue(MEDLINE_DATE, getMedlineDate());
        }
        setFieldValue(JOURNAL_TITLE_FIELD, getJournalTitle());
    }

    /**
     * Returns the free-text MedlineDate under PubDate, used when PubDate has no Year to build a
     * Date from.
     */
    private String getMedlineDate() {
        Element pubMedDate = journal.getChild("JournalIssue").getChild("PubDate").getChild("MedlineDate");
        if(pubMedDate != null) {
            return pubMedDate.getText();
        }
        return null;
    }


    /**
     *
     * @param parent This is a Date object in the base XML file.
     * @return A date object, or null if this is invalid in some way
     */
    private Date createDate(Element parent) {
        String dateYear = parent.getChildText("Year");
        if (dateYear == null) {
            return null;
        }
        int y = getInt(dateYear);
        // A year below 200 is treated as a two-digit year, so "98" becomes 1998.
        if(y < 200) {
            y += 1900;
        }
        // An unparsable month text falls back to 0, which is January for GregorianCalendar.
        int m = 0;
        try {
            m = getMonthInt(parent.getChildText("Month"));
        } catch (ParseException ex) {
            //do nothing
        }
        int d = getInt(parent.getChildText("Day"));
        int h = getInt(parent.getChildText("Hour"));
        // A missing Day gives 0, which is raised to 1 so the date is the first of the month
        // instead of rolling back into the previous month.
        if (d == 0) {
            d++;
        }
        int min = getInt(parent.getChildText("Minutes"));
        Calendar result = new GregorianCalendar();
        result.set(y, m, d, h, min, 0);
        return result.getTime();
    }

    /**
     * A missing element gives 0; text that is not an integer throws NumberFormatException to the
     * caller.
     */
    private static int getInt(String intString) {
        if (intString == null) {
            return 0;
        }
        return Integer.parseInt(intString);
    }

    /**
     * Numeric text is returned as parsed; otherwise the three-letter month name is looked up in
     * monthMap, whose values are 0-based.
     */
    private static int getMonthInt(String month) throws ParseException {
        if (month == null) {
            return 0;
        }
        Integer index;
        try {
            index = new Integer(month);
        } catch (NumberFormatException nfe) {
            index = monthMap.get(month);
        }

        // Falls back to a case-insensitive prefix match, so "September" or "sept" both match "Sep"
        // and give 8, with the substitution logged; text matching no month raises ParseException.
        if (index == null) {
            for (Map.Entry<String, Integer> stringIntegerEntry : monthMap.entrySet()) {
                if (month.toLowerCase().startsWith(stringIntegerEntry.getKey().toLowerCase())) {
                    Logs.info("using " + stringIntegerEntry.getKey() + " for " + month);
                    return stringIntegerEntry.getValue();
                }
            }
            throw new ParseException("invalid month text=" + month, 0);
        }
        return index.intValue();
    }

    /**
     * Builds a fixed-width table with the icon and title, then the authors, the optional
     * affiliation, the citation with a Google Scholar link, the optional abstract and the PMID.
     */
    @Override
    public String toHTML() {
        StringBuilder sb = new StringBuilder("");

        String pages = getPagesString();

        //construct citation
        String volume = getVolume();
        // The citation reads journal, year, bold volume, then pages, so MedlineTA "Nature", year
        // 2001, volume 409 and pages 860-921 give "Nature. 2001. <b>409</b>:860-921."
        String citation = new StringBuilder().append(escapeHtml(getJournalTitle())).append(
                ". ").append(escapeHtml(getYearString())).append(". ").append(
                (volume != null) ? "<b>" + escapeHtml(getVolume()) + "</b>" : "")
                .append((pages != null) ? ":" + escapeHtml(getPagesString()) + "." : ".")
                .toString();

        // The whole citation becomes a link only when setURL has stored a URL.
        URL url = getURL();
        if (url != null) {
            citation = "<a href=\"" + escapeHtml(url.toString()) + "\">" + citation + "</a>";
        }
        sb.append("<div style=\"width: 500px;\">");
        sb.append("<table style=\"text-align: left;\" cellpadding=\"0\" cellspacing=\"0\">");
        sb.append(" <tbody>\n");
        sb.append("  <tr>\n");
        sb.append("   <td style=\"width: 35px; vertical-align: top;\">\n");
		sb.append("    <img src=\"");
		sb.append(IconUtilities.createIconUrl(StandardIcons.publication.getIcons().getIcon32()));
		sb.append("\">\n");
        sb.append("   </td>\n");
        sb.append("   <td style=\"vertical-align: top;\">\n");
        sb.append("    <h2>").append(escapeHtml(getTitle())).append("</h2>\n");
        sb.append("   </td>\n");
        sb.append("  </tr>\n");
        sb.append("  <tr>\n");
        sb.append("   <td style=\"width: 35px; vertical-align: top;\"></td>\n");
        sb.append("   <td style=\"vertical-align: top;\">\n");
        sb.append("    <p><b>");
        sb.append(escapeHtml(JournalArticleDocument.Utils.getAuthorsString(getAuthors())));
        sb.append("</b></p>\n");

        String affiliation = getAffiliation();
        if (affiliation != null) {
            sb.append("    <p><b>");
            sb.append(escapeHtml(affiliation));
            sb.append("</b></p>\n");
        }
        sb.append("    <p>");
        sb.append(citation);
        sb.append("&nbsp;&nbsp;|&nbsp;&nbsp;");
        sb.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google Scholar"));
        sb.append("</p>\n");

        String abst = getAbstract();
        if (abst != null) {
            sb.append("    <p>");
            sb.append(escapeHtml(abst));
            sb.append("</p>\n");
        }
        sb.append("    <p>PMID: ").append(escapeHtml(String.valueOf(getFieldValue("pmid"))));
        sb.append("</p>\n");
        sb.append("   </td>\n");
        sb.append("  </tr>\n");
        sb.append(" </tbody>\n");
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Replaces the five characters that carry meaning in HTML text and attributes with entities;
     * null in gives null out.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Runs the bibtex.xsl stylesheet, loaded from the class path next to this class, over the
     * serialized base element. Transformer and I/O errors are printed and an empty string is
     * returned, and an empty string is also returned when there is no base element.
     */
    public String toBibtex() {

        String result = "";
        String xmlIn = getBaseElementString();
        if(xmlIn != null) {
            StringReader inputReader = new StringReader(xmlIn);
            StreamSource input = new StreamSource(inputReader);
            URL res = PubmedDocument.class.getResource("bibtex.xsl");

            StreamSource xsltSource;


            try {
                xsltSource = new StreamSource(res.openStream());

                StringWriter outputWriter = new StringWriter();
                StreamResult output = new StreamResult(outputWriter);

                TransformerFactory transFact = TransformerFactory.newInstance();

                Transformer trans = transFact.newTransformer(xsltSource);

                trans.transform(input, output);

                result = outputWriter.toString();
            }
            catch (TransformerConfigurationException e1) {
                e1.printStackTrace();
            }
            catch (TransformerException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Maps three-letter English month abbreviations to 0-based month numbers for Calendar.set;
     * getMonthInt uses it for both exact and prefix matches.
     */
    private static Map<String, Integer> monthMap = new HashMap<String, Integer>();

    static {
        monthMap.put("Jan", 0);
        monthMap.put("Feb", 1);
        monthMap.put("Mar", 2);
        monthMap.put("Apr", 3);
        monthMap.put("May", 4);
        monthMap.put("Jun", 5);
        monthMap.put("Jul", 6);
        monthMap.put("Aug", 7);
        monthMap.put("Sep", 8);
        monthMap.put("Oct", 9);
        monthMap.put("Nov", 10);
        monthMap.put("Dec", 11);
    }

    /**
     * Falls back in order from the numeric publication year to the MedlineDate text and then to a
     * fixed message, so the citation always has some year text.
     */
    private String getYearString() {
        if(getPublicationYear() > 0) {
            return getPublicationYear() + "";
        }
        String string = getMedlineDate();
        if(string != null) {
            return string;
        }
        else {
            return "publication year unknown";
        }
    }

    public String getJournalTitle() {
        return medlineJournalInfo.getChildText("MedlineTA");
    }

    public String getVolume() {
        Element volumeElement = journal.getChild("JournalIssue").getChild("Volume");
        if (volumeElement != null) {
            return volumeElement.getText();
        }
        return null;
    }

    public int getStartPage() {
        return 0;
    }

    public int getEndPage() {
        return 0;
    }

    public String getPageCode() {
        return null;
    }

    /**
     * Returns an empty string when there is no Pagination element, but null when Pagination exists
     * without MedlinePgn.
     */
    public String getPagesString() {
        Element pagination = article.getChild("Pagination");
        if (pagination == null) {
            return "";
        }
        return pagination.getChildText("MedlinePgn");
    }

    /**
     * Returns -1 when no publication date can be built, which getYearString reads as an unknown
     * year.
     */
    public int getPublicationYear() {
        Date date = getPublicationDate();
        if(date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.YEAR);
        }
        return -1;
    }


    public String getAffiliation() {
        return article.getChildText("Affiliation");
    }

    public String getAbstract() {
        Element abstractElement = article.getChild("Abstract");
        if(abstractElement != null) {
            return abstractElement.getChildText("AbstractText");
        }
        return null;
    }

    public String getTitle() {
        return article.getChildText("ArticleTitle");
    }

    /**
     * Returns null when PubDate is missing or has no Year; a missing JournalIssue throws instead.
     */
    public Date getPublicationDate() {
        Element pubDate = journal.getChild("JournalIssue").getChild("PubDate");
        if(pubDate != null) {
            return createDate(pubDate);
        }
        return null;
    }

    /**
     * Builds a new Author list from AuthorList on each call, in document order, and returns an
     * empty list when there is no AuthorList.
     */
    public List<Author> getAuthors() {
        Element authorList = article.getChild("AuthorList");
        List<Element> authorElements;
        if(authorList == null) {
            authorElements = new ArrayList<Element>();
        }
        else {
            authorElements = authorList.getChildren("Author");
        }
        List<Author> result = new ArrayList<Author>();
        for (Element e : authorElements) {
            String forename = e.getChildText("ForeName");
            String initials = e.getChildText("Initials");
            String lastName = e.getChildText("LastName");
            Author author = new Author(forename, initials, lastName);
            result.add(author);
        }
        return result;
    }

    /**
     * The stored URL is shown as the URL field and turns the citation in toHTML into a link.
     */
    public void setURL(URL url) {
        setFieldValue(URL_FIELD, url);
    }

    /**
     *
     * @return the url of the location of the article if one was set, otherwise null
     */
    private URL getURL() {
        return (URL) getFieldValue(URL_FIELD);
    }

    public String getPMID() {
        return (String)getFieldValue(PMID_FIELD);
    }

    /**
     *  Uses the article title as the document name
     * @return the title of the article
     */
    public String getName() {
        return getTitle();
    }


    /**
     * The six base fields are always listed; Medline Date is added only when createFromBaseElement
     * stored a MedlineDate because no PubDate could be parsed.
     */
    public List<DocumentField> getDisplayableFields() {
        DocumentField[] fieldArray = new DocumentField[]{
                DocumentField.createStringField("PMID", "The PubMed ID of the article", PMID_FIELD),
                DocumentField.createURLField("URL", "A url link to the published article", URL_FIELD),
                DocumentField.createCustomField("First Author", "The article principal author", FIRST_AUTHOR, Author.class),
                DocumentField.createCustomField("Last Author", "The article last author", LAST_AUTHOR, Author.class),
                DocumentField.createStringField("Journal Title", "Where article was published", JOURNAL_TITLE_FIELD),
                DocumentField.createDateField("Publication Date", "The article publication date", PUB_DATE),
        };
        List<DocumentField> result = new ArrayList<DocumentField>(Arrays.asList(fieldArray));
        if(getFieldValue(MEDLINE_DATE) != null) {
            result.add(DocumentField.createStringField("Medline Date", "The article publication date", MEDLINE_DATE));
        }
        return result;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The filter returns USE_ALL for every element, so all text in the base XML is offered as
     * search content.
     */
    public AdditionalSearchContent.Result[] getSearchContent() {
        Result r = AdditionalSearchContent.Utilities.textFromElement(getBaseElement(), new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element element) {
                return AdditionalSearchContent.Utilities.Filter.USE_ALL;

            }
        });
        return new Result[]{r};
    }
}
