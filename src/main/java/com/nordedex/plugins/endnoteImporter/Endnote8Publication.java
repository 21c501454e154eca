/*
 * Holds one Endnote record as a host publication document: title, abstract, authors and year, plus
 * year and database entries in the document's field map for display. A record is loaded in three
 * steps: store the element with setBaseElement, read it in createFromBaseElement, then call
 * baseInit to set the creation date from the parsed year. The order matters because baseInit reads
 * the year. toHTML renders title, authors and abstract as an HTML fragment. getDisplayableFields
 * exposes the Year and File columns by the same keys that createFromBaseElement writes.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class Endnote8Publication extends AbstractPluginDocument implements PublicationDocument {

    /**
     * Keys into the field map. createFromBaseElement writes them, and getDisplayableFields and
     * getPublicationDate read them back.
     */
    private static final String KEY_DATABASE = "database";
    private static final String KEY_YEAR = "year";

    String titleText;
    String abstractText;
    List<Author> authors;
    /**
     * Stays 0 when the record has no dates element or its year text is not an integer; baseInit
     * treats 0 as no year.
     */
    int year = 0;


    public Endnote8Publication() {
    }

    protected void baseInit(Date creationDate) {
        // With a year Y, the creation date becomes midnight on January 1 of Y, because clear()
        // drops the current time. With year 0, the date passed in is kept, which on import is the
        // file's last-modified time.
        int pubYear = getPublicationYear();
        if (pubYear != 0) {
            Calendar cal = new GregorianCalendar();
            cal.clear();
            cal.set(pubYear, Calendar.JANUARY, 1);
            creationDate = cal.getTime();
        }
        setCreated(creationDate);
    }

    public Endnote8Publication(Element element, Date creationDate) {
        setBaseElement(element);
        createFromBaseElement(element);
        baseInit(creationDate);
    }

    /**
     * @param element to import the publication data from
     */
    public void createFromBaseElement(Element element) {
        Element child = element.getChild("titles");
        if (child != null) {
            // Only the style text of the first title child is kept.
            titleText = child.getChild("title").getChildText("style");
        }

        child = element.getChild("abstract");
        if (child != null) {
            abstractText = child.getChildText("style");
        }

        child = element.getChild("dates");
        if (child != null) {
            try {
                // A year element whose style text is missing or not an integer throws
                // NumberFormatException. That exception is swallowed, so year stays 0 and no Year
                // field is set.
                year = Integer.parseInt(child.getChild("year").getChildText("style"));
                setFieldValue(KEY_YEAR, year);
            } catch (NumberFormatException e) {
                //Do nothing - this was not an integer.
            }
        }

        // Always a fresh list, left empty when the record has no contributors or authors, so after
        // a successful load getAuthors does not return null.
        authors = new LinkedList<Author>();

        Element contributors = element.getChild("contributors");
        if (contributors != null) {
            Element authorsElement = contributors.getChild("authors");
            if (authorsElement != null) {
                List<Element> authorElements = authorsElement.getChildren("author");
                for (Element authorElement : authorElements) {
                    // The whole style text of each author goes into the third Author argument,
                    // with the first two left empty. Authors keep the order they have in the XML.
                    authors.add(new Author("", "", authorElement.getChildText("style")));
                }
            }
        }

        Element databaseElement = element.getChild("database");
        if (databaseElement != null) {
            // The File column shows the database element's name attribute, or "-" when the record
            // has no database element.
            setFieldValue(KEY_DATABASE, databaseElement.getAttributeValue("name"));
        } else {
            setFieldValue(KEY_DATABASE, "-");
        }
    }

    public String getDescription() {
        return null;
    }    

    public String toHTML() {
        StringBuilder info = new StringBuilder("");

        info.append("<table width=\"100%\">");
        info.append("<tr>");
        info.append("<td align=\"right\">");
        info.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        info.append("</td>");
        info.append("</tr>");
        info.append("</table>");

        info.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");

        // Same joining as in Endnote8JournalArticle: four authors A, B, C, D come out as "A, B, C
        // & D.", with a closing period added after the list.
        List authors = getAuthors();
        if (authors != null && authors.size() != 0) {
            Object[] authorArray = authors.toArray();

            info.append(escapeHtml(authorArray[0]));

            int i = 1;
            boolean keepGoing = true;
            while (keepGoing) {
                if (authorArray.length > i + 1) {
                    info.append(", ").append(escapeHtml(authorArray[i]));
                    keepGoing = true;
                } else {
                    keepGoing = false;
                }
                i++;
            }

            if (authorArray.length > 1) {
                info.append(" & ").append(escapeHtml(authorArray[authorArray.length - 1]));
            }
        }
        info.append(".</b></p><p>");

        info.append("</p><p>");

        if (getAbstract() != null) {
            info.append(escapeHtml(getAbstract()));
        } else {
            info.append("<i>No abstract available.</i>");
        }

        info.append("</p>");

        return info.toString();
    }


    public String getAbstract() {
        return abstractText;
    }

    public String getTitle() {
        return titleText;
    }

    public String getName() {
        return getTitle();
    }

    public Date getPublicationDate() {
        // getInstance starts from the current moment, and only year, month and day are overridden.
        // The result is February 1 of the stored year at the current time of day.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set((Integer) getFieldValue(KEY_YEAR), Calendar.FEBRUARY, 1);
        return cal.getTime();
    }

    public List<Author> getAuthors() {
        return authors;
    }

    public int getPublicationYear() {
       return this.year;
    }

    private static String escapeHtml(Object value) {
        if (value == null) return null;
        String text = value.toString();
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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

    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(
                DocumentField.createIntegerField("Year", "The year of publication", KEY_YEAR),
                DocumentField.createStringField("File", "The endnoteImporter database", KEY_DATABASE)
        );
    }
}
