/*
 * Wraps one PubMed article XML element as a plugin document. createFromBaseElement caches the
 * MedlineCitation's journal-info, Article and Journal elements, then copies the PMID, first and
 * last author, a date and the journal title into named fields. Most getters then read the cached
 * elements directly, while the PMID and link URL come back from the fields. Dates are built from
 * Year, Month and Day children by parseDate and parseMonth, which accept numeric months or month
 * names. The document renders itself as an HTML card, as BibTeX through an XSL stylesheet, and
 * offers all of its XML text for searching.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent.Result;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent.Utilities;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent.Utilities.Filter;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent.Utilities.FilterElement;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.utilities.GuiUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Element;

public class PubmedDocument extends AbstractPluginDocument implements PluginDocument, JournalArticleDocument,
        AdditionalSearchContent, BibtexDocument {
    /**
     * Cached children of the base element, together with journal below, filled by
     * createFromBaseElement; the no-argument constructor leaves them null, so the getters that
     * read them need that method to have run first.
     */
    private Element medlineJournalInfo;
    private Element article;

    public PubmedDocument() {
    }

    private Element journal;

    public PubmedDocument(Element xml) {
        createFromBaseElement(xml);
    }

    /**
     * Expects a PubmedArticle element; a missing MedlineCitation or Article child ends in a
     * NullPointerException. The element is stored as the base element, which toBibtex and
     * getSearchContent read back.
     */
    public void createFromBaseElement(Element xml) { // PubmedArticle Element
        Element medlineCitation = xml.getChild("MedlineCitation");
        medlineJournalInfo = medlineCitation.getChild("MedlineJournalInfo");

        this.article = medlineCitation.getChild("Article");
        journal = article.getChild("Journal");

        setBaseElement(xml);

        String pmid = medlineCitation.getChildText("PMID");
        // The URN and the pmid field both come from the same PMID text.
        setURN(new URN("article", "ncbi", pmid));

        // The created date is only set when a DateCreated element exists; otherwise it is left
        // untouched.
        Element dateCreated = medlineCitation.getChild("DateCreated");
        if (dateCreated != null) {
            setCreated(parseDate(dateCreated));
        }

        setFieldValue("pmid", pmid);

        List authors = getAuthors();

        // With authors A, B, C the fields get A and C; with only A, lastauthor is an empty Author
        // rather than A again, and with no authors both are empty.
        Author first;
        if (authors.size() > 0) first = (Author) authors.get(0);
        else first = new Author();

        Author last;
        if (authors.size() > 1) last = (Author) authors.get(authors.size() - 1);
        else last = new Author();

        setFieldValue("firstauthor", first);
        setFieldValue("lastauthor", last);
        // Exactly one date field is set: publicationdate when PubDate parses to a date, otherwise
        // medlinepublicationdate from the free-text MedlineDate, whose presence makes
        // getDisplayableFields add a Medline Date column.
        Date pubDate = getPublicationDate();
        if (pubDate != null) {
            setFieldValue("publicationdate", pubDate);
        } else {
            setFieldValue("medlinepublicationdate", getMedlineDate());
        }
        setFieldValue("journaltitle", getJournalTitle());
    }

    /**
     * Follows JournalIssue, PubDate, MedlineDate; JournalIssue and PubDate must exist, and null is
     * returned only when MedlineDate itself is absent.
     */
    private String getMedlineDate() {
        Element date = journal.getChild("JournalIssue").getChild("PubDate").getChild("MedlineDate");
        return date != null ? date.getText() : null;
    }

    /**
     * Builds a date in the default time zone from Year, Month, Day, Hour and Minutes children;
     * only Year is required, and null is returned without it. Missing parts default to January,
     * day 1, 00:00. Non-numeric Year, Day, Hour or Minutes text throws NumberFormatException to
     * the caller.
     */
    private Date parseDate(Element dateCreated) {

        String year = dateCreated.getChildText("Year");
        if (year == null) return null;
        int yearAsInt = parseNumber(year);
        // Years below 200 are treated as short years, so "99" becomes 1999.
        if (yearAsInt < 200) yearAsInt += 1900;
        int month = 0;
        // A month that parseMonth cannot read leaves January rather than failing the whole date.
        try {
            month = parseMonth(dateCreated.getChildText("Month"));
        } catch (ParseException e) {
            //ignore
        }
        int day = parseNumber(dateCreated.getChildText("Day"));
        int hour = parseNumber(dateCreated.getChildText("Hour"));
        // A missing Day parses as 0 and is moved to 1, so the date stays in the given month
        // instead of rolling back to the last day of the month before.
        if (day == 0) day++;
        int minute = parseNumber(dateCreated.getChildText("Minutes"));

        // The same XML therefore gives different instants on machines set to different time zones.
        Calendar calendar = new GregorianCalendar();
        calendar.set(yearAsInt, month, day, hour, minute, 0);

        return calendar.getTime();
    }

    /**
     * Null, meaning an absent child element, counts as 0; any other text must be a plain integer.
     */
    private static int parseNumber(String number) {
        if (number == null) return 0;

        return Integer.parseInt(number);
    }

    /**
     * Returns a 0-based Calendar month. Numeric text is shifted down by one ("3" gives 2);
     * otherwise the exact key is looked up ("Mar" gives 2), and failing that any key the text
     * starts with, ignoring case ("march" gives 2). Text matching none of these throws
     * ParseException.
     */
    private static int parseMonth(String number) throws ParseException {
        if (number == null) return 0;

        Integer month;
        try {
            // numeric months are 1-based, Calendar months are 0-based
            month = new Integer(Integer.parseInt(number) - 1);
        } catch (NumberFormatException e) {
            month = (Integer) monthNumbers.get(number);
        }
        if (month == null) {
            // The keys are distinct three-letter prefixes, so at most one can match and the
            // HashMap's iteration order does not change the result. The loop variable shadows the
            // static map, whose iterator was taken before it.
            Iterator iterator = monthNumbers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry monthNumbers = (Map.Entry) iterator.next();
                if (number.toLowerCase().startsWith(((String) monthNumbers.getKey()).toLowerCase()))
                {
                    Logs.c("using " + monthNumbers.getKey() + " for " + number);
                    return ((Integer) monthNumbers.getValue()).intValue();
                }
            }
            throw new ParseException("invalid month text=" + number, 0);
        } else return month.intValue();
    }

    /**
     * Builds a fixed-width two-row table: icon and title first, then authors, optional
     * affiliation, the citation with a Google Scholar link, optional abstract and the PMID.
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder("");
        String pages = getPagesString();
        String volume = getVolume();

        // For journal "J Mol Biol", year 2001, volume 12 and pages "34-56" the citation reads "J
        // Mol Biol. 2001. <b>12</b>:34-56."; without a volume the bold part is dropped, and null
        // pages end it with a plain period.
        String citation = escapeHtml(getJournalTitle()) + ". " + escapeHtml(getYearText()) + ". ";
        citation += volume != null ? ("<b>" + escapeHtml(getVolume()) + "</b>") : "";
        citation += pages != null ? (":" + escapeHtml(getPagesString()) + ".") : ".";

        URL url = getLinkUrl();
        // When setURL has stored a link, the whole citation becomes an anchor to it.
        if (url != null) citation = "<a href=\"" + escapeHtml(url.toString()) + "\">" + citation + "</a>";

        html.append("<div style=\"width: 500px;\">");
        html.append("<table style=\"text-align: left;\" cellpadding=\"0\" cellspacing=\"0\">");
        html.append(" <tbody>\n");
        html.append("  <tr>\n");
        html.append("   <td style=\"width: 35px; vertical-align: top;\">\n");
        html.append("    <img src=\"file:");
        html.append(GuiUtils.getImageFileLocation("publication32.png"));
        html.append("\">\n");
        html.append("   </td>\n");
        html.append("   <td style=\"vertical-align: top;\">\n");
        html.append("    <p class=\"articleTitle\">").append(escapeHtml(getTitle())).append("</p>\n");

        html.append("   </td>\n");
        html.append("  </tr>\n");
        html.append("  <tr>\n");
        html.append("   <td style=\"width: 35px; vertical-align: top;\"></td>\n");
        html.append("   <td style=\"vertical-align: top;\">\n");
        html.append("    <p>");
        html.append(JournalArticleDocument.Utils.getAuthorsString(getAuthors()));
        html.append("</p>\n");

        String affiliation = getAffiliation();
        if (affiliation != null) {
            html.append("    <p>");
            html.append(escapeHtml(affiliation));
            html.append("</p>\n");
        }

        html.append("    <p>");
        html.append(citation);
        html.append("&nbsp;&nbsp;|&nbsp;&nbsp;");
        html.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google Scholar"));
        html.append("</p>\n");

        String abs = getAbstract();
        if (abs != null) {
            html.append("    <p>");
            html.append(escapeHtml(abs));
            html.append("</p>\n");
        }
        html.append("    <p>PMID: ").append(escapeHtml(getPMID()));
        html.append("</p>\n");
        html.append("   </td>\n");
        html.append("  </tr>\n");
        html.append(" </tbody>\n");
        html.append("</table>\n");

        return html.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b & c" becomes "a&lt;b &amp;
     * c"; null passes through as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    /**
     * Runs the stored article XML through the classpath stylesheet /stylesheets/bibtex.xsl and
     * returns the transform's text output. A configuration, transform or read failure is printed
     * and gives an empty string, as does a null base element string.
     */
    public String toBibtex() {
        String xml = getBaseElementString();
        if (xml != null) {
            StringReader reader = new StringReader(xml);
            StreamSource source = new StreamSource(reader);
            URL stylesheet = PubmedDocument.class.getResource("/stylesheets/bibtex.xsl");
            try {
                StreamSource stylesheetSource = new StreamSource(stylesheet.openStream());
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory.newInstance().newTransformer(stylesheetSource).transform(source, result);
                return writer.toString();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
                return "";
            } catch (TransformerException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Prefers the year of the parsed publication date, falls back to the raw MedlineDate text, and
     * otherwise returns a fixed placeholder, so the citation in toHTML always has a year slot.
     */
    private String getYearText() {
        if (getPublicationYear() > 0) {
            return getPublicationYear() + "";
        } else {
            String medlineDate = getMedlineDate();
            if (medlineDate != null) return medlineDate;
        }
        return "publication year unknown";
    }

    /**
     * Reads MedlineTA from the MedlineJournalInfo element, not anything under Journal.
     */
    public String getJournalTitle() {
        return medlineJournalInfo.getChildText("MedlineTA");
    }

    public String getVolume() {
        Element volume = journal.getChild("JournalIssue").getChild("Volume");
        return volume != null ? volume.getText() : null;
    }

    /**
     * Numeric page bounds and the page code are not extracted; page information is available only
     * as text from getPagesString.
     */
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
     * Returns "" when the article has no Pagination element, and null when Pagination has no
     * MedlinePgn child.
     */
    public String getPagesString() {
        Element pagination = article.getChild("Pagination");
        if (pagination == null) return "";

        return pagination.getChildText("MedlinePgn");
    }

    /**
     * Returns -1 when there is no PubDate or it has no Year; getYearText relies on that
     * non-positive value to fall back.
     */
    public int getPublicationYear() {
        Date pubDate = getPublicationDate();
        if (pubDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(pubDate);
            return cal.get(Calendar.YEAR);
        } else {
            return -1;
        }
    }

    public String getAffiliation() {
        return article.getChildText("Affiliation");
    }

    public String getAbstract() {
        Element abs = article.getChild("Abstract");
        return (abs != null) ? abs.getChildText("AbstractText") : null;
    }

    public String getTitle() {
        return article.getChildText("ArticleTitle");
    }

    /**
     * Parses JournalIssue/PubDate with parseDate; JournalIssue must exist, and null comes back
     * when PubDate or its Year is missing.
     */
    public Date getPublicationDate() {
        Element pubDate = journal.getChild("JournalIssue").getChild("PubDate");
        if (pubDate != null)
            return parseDate(pubDate);
        else return null;
    }

    /**
     * Builds a new list on each call, in XML order, with one Author per Author element from its
     * ForeName, Initials and LastName text, any of which may be null. A missing AuthorList gives
     * an empty list.
     */
    public List getAuthors() {
        Element authorList = article.getChild("AuthorList");

        List children;
        if (authorList == null)
            children = new ArrayList();
        else children = authorList.getChildren("Author");
        List authors = new ArrayList();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            Element author = (Element) iterator.next();
            String forename = author.getChildText("ForeName");
            String initials = author.getChildText("Initials");
            String lastname = author.getChildText("LastName");
            authors.add(new Author(forename, initials, lastname));
        }
        return authors;
    }

    /**
     * The link is kept as the linkUrl field, which the URL column displays and toHTML turns into a
     * hyperlink.
     */
    public void setURL(URL url) {
        setFieldValue("linkUrl", url);
    }

    private URL getLinkUrl() {
        return (URL) getFieldValue("linkUrl");
    }

    /**
     * Read from the field set in createFromBaseElement rather than from the XML.
     */
    public String getPMID() {
        return (String) getFieldValue("pmid");
    }

    public String getName() {
        return getTitle();
    }

    /**
     * Six columns are always listed; Medline Date is added only when createFromBaseElement stored
     * a value for it, which it does only when no publication date was parsed.
     */
    public List getDisplayableFields() {
        DocumentField[] fields = new DocumentField[]
                {
                        DocumentField.createStringField("PMID", "The PubMed ID of the article", "pmid"),
                        DocumentField.createURLField("URL", "A url link to the published article", "linkUrl"),
                        DocumentField.createCustomField("First Author", "The article principal author", "firstauthor", Author.class),
                        DocumentField.createCustomField("Last Author", "The article last author", "lastauthor", Author.class),
                        DocumentField.createStringField("Journal Title", "Where article was published", "journaltitle"),
                        DocumentField.createDateField("Publication Date", "The article publication date", "publicationdate"),
        };
        List fieldList = new ArrayList(Arrays.asList(fields));
        if (getFieldValue("medlinepublicationdate") != null) {
            fieldList.add(DocumentField.createStringField("Medline Date", "The article publication date", "medlinepublicationdate"));
        }
        return fieldList;
    }

    public String getSummary() {
        return JournalArticleDocument.Utils.getSummary(this);
    }

    public Result[] getSearchContent() {
        // Every element's text is included, since the filter returns USE_ALL for each one.
        Result results = Utilities.textFromElement(getBaseElement(), new FilterElement() {
            public Filter exclude(Element element) {
                return Filter.USE_ALL;
            }
        });
        return new Result[]{results};
    }

    /**
     * Maps three-letter month names to 0-based Calendar month numbers for parseMonth; filled once
     * by the static block below.
     */
    private static Map monthNumbers = new HashMap();

    static {
        monthNumbers.put("Jan", 0);
        monthNumbers.put("Feb", 1);
        monthNumbers.put("Mar", 2);
        monthNumbers.put("Apr", 3);
        monthNumbers.put("May", 4);
        monthNumbers.put("Jun", 5);
        monthNumbers.put("Jul", 6);
        monthNumbers.put("Aug", 7);
        monthNumbers.put("Sep", 8);
        monthNumbers.put("Oct", 9);
        monthNumbers.put("Nov", 10);
        monthNumbers.put("Dec", 11);
    }
}
