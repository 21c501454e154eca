/*
 * Base document for an Endnote XML record. It parses the title, abstract, year, authors and source
 * database name from a record element and renders an HTML summary. The year and the database name
 * are also stored as document fields, which getDisplayableFields shows as the "Year" and "File"
 * columns. Subclasses override createFromBaseElement and call the parent version first.
 * Constructors must parse before calling setDateFromYear so that the year is known.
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

public class Endnote8Publication extends AbstractPluginDocument implements PublicationDocument{

    String title;
    String abstractText;
    List<Author> authors;

    /**
     * A value of 0 means no year could be parsed, and setDateFromYear treats 0 as missing.
     */
    int publicationYear = 0;

    public Endnote8Publication() {}

    /**
     * When a year exists, the created date becomes 1 January of that year at midnight local time,
     * because clear() drops the current time and month 0 is January; for example, 1998 gives
     * 1998-01-01 00:00. Otherwise the given file date is kept.
     */
    protected void setDateFromYear(Date fileDate){
        int year = getPublicationYear();
        if(year != 0){
            Calendar cal = new GregorianCalendar();
            cal.clear();
            cal.set(year, 0, 1);
            fileDate = cal.getTime();
        }
        setCreated(fileDate);
    }

    public Endnote8Publication(Element baseElement, Date fileDate) {
        setBaseElement(baseElement);
        createFromBaseElement(baseElement);
        setDateFromYear(fileDate);
    }

    public void createFromBaseElement(Element baseElement) {     
        Element e = baseElement.getChild("titles");
        if(e != null){
            this.title = e.getChild("title").getChildText("style");
        }
        e = baseElement.getChild("abstract");
        if(e != null){
            abstractText = e.getChildText("style");
        }
        e = baseElement.getChild("dates");
        if(e != null) {
            // Year text that is not a number leaves publicationYear at 0 and sets no "year" field,
            // and the record still imports.
            try{
                int year = Integer.parseInt(e.getChild("year").getChildText("style"));
                this.publicationYear = year;
                // This field backs the "Year" column and is what getPublicationDate reads.
                setFieldValue("year", year);
            }
            catch(NumberFormatException ex){
            }
        }
        // The list is always created, possibly empty. Each author's text goes into the third
        // Author argument, with the first two left blank.
        authors = new LinkedList<Author>();
        e = baseElement.getChild("contributorsElement");
        if(e != null){
            e = e.getChild("authors");
            if(e != null){
                List authorElements = e.getChildren("author");
                for(Object author : authorElements){
                    authors.add(new Author("", "", ((Element)author).getChildText("style")));
                }
            }
        }

        e = baseElement.getChild("database");
        // The name attribute feeds the "File" column, and "-" marks records with no database
        // element.
        if(e != null) {
            setFieldValue("database", e.getAttributeValue("name"));
        } else {
            setFieldValue("database","-");
        }
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        StringBuilder sb = new StringBuilder("");
        sb.append("<table width=\"100%\">");
        sb.append("<tr>");
        sb.append("<td align=\"right\">");

        sb.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        sb.append("</td>");
        sb.append("</tr>");

        sb.append("</table>");

        sb.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");
        List<? extends Author> authors = getAuthors();
        if(authors!=null && authors.size()!=0){
            Object[] a = authors.toArray();
            sb.append(escapeHtml(String.valueOf(a[0])));
            for(int i = 1; i < a.length-1; i++){
                sb.append(", ").append(escapeHtml(String.valueOf(a[i])));
            }
            if(a.length>1){
                sb.append(" & ").append(escapeHtml(String.valueOf(a[a.length-1])));
            }
        }
        // The period is added even when there are no authors, which gives just ".".
        sb.append(".</b></p><p>");
        sb.append("</p><p>");
        if(getAbstract() != null){
            sb.append(escapeHtml(getAbstract()));
        }else{
            sb.append("<i>No abstract available.</i>");
        }
        sb.append("</p>");
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        if(s == null){
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for(char c : s.toCharArray()){
            switch(c){
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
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
     * Reads the stored "year" field rather than publicationYear. The calendar is not cleared, so
     * the time of day comes from the current clock.
     */
    public Date getPublicationDate() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set((Integer)getFieldValue("year"), 1, 1);
        return cal.getTime();
    }

    public List<Author> getAuthors() {
        return authors;
    }

    /**
     * get the publication year
     *
     * @return publication year
     */
    public int getPublicationYear() {
        return publicationYear;
    }

    /**
     * The keys "year" and "database" match the keys that createFromBaseElement writes with
     * setFieldValue.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(
                DocumentField.createIntegerField("Year", "The year of publication", "year"),
                DocumentField.createStringField("File", "The endnoteImporter database", "database")
        );
    }
}
