/*
 * Represents one Endnote XML record as a publication document and keeps the JDOM record as its
 * base element. createFromBaseElement reads title, abstract, year, authors and source database
 * from the record's style-wrapped text. It also stores year and database as named field values,
 * which getDisplayableFields exposes. applyPublicationDate must run after parsing because it uses
 * the parsed year, and subclasses extend the parsing by overriding createFromBaseElement.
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

    // Field codes
    private static final String YEAR = "year";
    /**
     * These field codes link setFieldValue, getFieldValue and the displayable field definitions;
     * changing one breaks the lookup by the others.
     */
    private static final String DATABASE = "database";

    String title;
    String abstractText;
    /**
     * 0 means no year was parsed.
     */
    int publicationYear = 0;

    List<Author> authors;

    public Endnote8Publication() {
    }

    /**
     * The creation date becomes midnight on 1 January of the publication year, or the passed file
     * date when the year is 0. For year 1998, clear() zeroes every calendar field and set(1998, 0,
     * 1) then gives 1 January 1998, since month 0 is January.
     */
    protected void applyPublicationDate(Date lastModified) {
        int year = getPublicationYear();

        if (year != 0) {
            Calendar calendar = new GregorianCalendar();
            calendar.clear();
            calendar.set(year, 0, 1);
            lastModified = calendar.getTime();
        }

        setCreated(lastModified);
    }

    public Endnote8Publication(Element xml, Date lastModified) {
        setBaseElement(xml);
        createFromBaseElement(xml);
        applyPublicationDate(lastModified);
    }

    public void createFromBaseElement(Element baseElement) {
        Element titlesRecord = baseElement.getChild("titles");
        if (titlesRecord != null) {
            // When a titles element exists it must hold a title child; title stays null if titles
            // is absent.
            title = titlesRecord.getChild("title").getChildText("style");
        }

        Element abstractRecord = baseElement.getChild("abstract");
        if (abstractRecord != null) {
            abstractText = abstractRecord.getChildText("style");
        }

        Element datesRecord = baseElement.getChild("dates");
        if (datesRecord != null) {
            try {
                // Non-numeric or absent style text makes parseInt throw NumberFormatException,
                // which is swallowed, leaving the year 0 and the YEAR field unset.
                publicationYear = Integer.parseInt(datesRecord.getChild(YEAR).getChildText("style"));
                setFieldValue(YEAR, publicationYear);
            } catch (NumberFormatException e) {

            }
        }

        // createFromBaseElement always replaces the list, which is empty when there are no
        // contributors; each author's style text becomes the third constructor argument, and the
        // first two are left empty.
        authors = new LinkedList<Author>();
        Element contributorsElement = baseElement.getChild("contributors");
        if (contributorsElement != null) {
            Element authorsElement = contributorsElement.getChild("authors");
            if (authorsElement != null) {
                List<Element> peopleElements = authorsElement.getChildren("author");
                for (Element person : peopleElements) {
                    authors.add(new Author("", "", person.getChildText("style")));
                }
            }
        }

        Element db = baseElement.getChild(DATABASE);
        if(db != null) {
            // The database field holds the record's name attribute, or "-" when the record has no
            // database element.
            setFieldValue(DATABASE, db.getAttributeValue("name"));
        } else {
            setFieldValue(DATABASE, "-");
        }
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder("");
        html.append("<table width=\"100%\">");
        html.append("<tr>");
        html.append("<td align=\"right\">");
        html.append(Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");
        html.append("<h2>").append(getTitle()).append("</h2>").append("<p><b>");
        List<Author> authors = getAuthors();
        if (authors != null && authors.size() != 0) {
            Object[] authArr = authors.toArray();
            html.append(authArr[0]);
            // The first author stands alone, commas precede the middle ones, and an ampersand
            // precedes the last, so three authors give A, B & C.
            for (int i = 1; i < authArr.length - 1; i++) {
                html.append(", ").append(authArr[i]);
            }
            if (authArr.length > 1)
                html.append(" & ").append(authArr[authArr.length - 1]);
        }
        html.append(".</b></p><p>");
        html.append("</p>").append("<p>");
        if (getAbstract() != null) {
            html.append(getAbstract());
        } else {
            html.append("<i>No abstract available.</i>");
        }
        html.append("</p>");
        return html.toString();
    }

    public String getAbstract() {
        return abstractText;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return getTitle();
    }

    /**
     * Gives 1 January of the YEAR field's value; hour, minute and second keep the current time
     * because the calendar isn't cleared.
     */
    public Date getPublicationDate() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set((Integer)getFieldValue(YEAR), 0, 1);
        return calendar.getTime();
    }

    public List<Author> getAuthors() {
        return authors;
    }

    public int getPublicationYear() {
        return publicationYear;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(
                DocumentField.createIntegerField("Year", "The year of publication", YEAR),
                DocumentField.createStringField("File", "The endnoteImporter database", DATABASE)
        );
    }

}
