/*
 * Extends the generic Endnote publication with the journal-specific values read from an Endnote
 * XML record: journal title, volume, page string and author address. Its createFromBaseElement
 * runs the parent's parsing first and then fills these four fields. toHTML lays them out as a
 * citation line above the inherited title, authors and abstract.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class Endnote8JournalArticle extends Endnote8Publication implements JournalArticleDocument {

    String journalTitle = null;
    String volume = null;
    String pagesString = null;
    String affiliation = null;

    public Endnote8JournalArticle() {
    }

    /**
     * Parsing is done here rather than through the parent's parsing constructor because field
     * initializers such as journalTitle = null run after the superclass constructor returns, and
     * would wipe values that an overridden createFromBaseElement had set during that call.
     * applyPublicationDate comes last because it reads the parsed year.
     */
    public Endnote8JournalArticle(Element xml, Date lastModified) {
        setBaseElement(xml);
        createFromBaseElement(xml);
        applyPublicationDate(lastModified);
    }

    @Override
    public void createFromBaseElement(Element baseElement) {
        super.createFromBaseElement(baseElement);
        Element periodicalRecord = baseElement.getChild("periodical");
        if(periodicalRecord != null) {
            // A periodical element must contain full-title; only the text of its style child is
            // kept, and a missing style child gives null.
            journalTitle = periodicalRecord.getChild("full-title").getChildText("style");
        }

        // Each of the remaining values is optional: when its element is absent, the field stays
        // null.
        Element volumeElement = baseElement.getChild("volume");
        if(volumeElement != null) {
            volume = volumeElement.getChildText("style");
        }
        
        Element pagesElement = baseElement.getChild("pages");
        if(pagesElement != null) {
            pagesString = pagesElement.getChildText("style");
        }

        Element affiliationElement = baseElement.getChild("auth-address");
        if(affiliationElement != null) {
            affiliation = affiliationElement.getChildText("style");
        }
    }

    public String getDescription() {
        return null;
    }

    @Override
    public String toHTML() {
        StringBuilder html = new StringBuilder("");
        String pages = getPagesString();
        String volume = getVolume();
        // Builds the citation line; for example, journal Nature, year 2003, volume 421 and pages
        // 10-15 give Nature. 2003. <b>421</b>:10-15. With neither volume nor pages, the line ends
        // in a lone period.
        String pubDetails = getJournalTitle() + ". " + getPublicationYear() + ". ";
         
        pubDetails += (volume != null ? "<b>"+getVolume()+"</b>" : "");
        pubDetails += (pages != null ? ":" + getPagesString()+"." : ".");
        html.append("<table width=\"100%\">");
        html.append("<tr>");
        html.append("<td>");
        html.append(pubDetails);
        html.append("</td>");
        html.append("<td align=\"right\">");
        html.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");
        html.append("<h2>").append(getTitle()).append("</h2>").append("<p><b>");
        List<Author> authors = getAuthors();
        if (authors != null && authors.size() != 0) {
            Object[] authArr = authors.toArray();
            html.append(authArr[0]);
            // Authors join as A, B & C: commas between all but the last two, an ampersand before
            // the last, and a single author stands alone.
            for (int i = 1; i < authArr.length - 1; i++) {
                html.append(", ").append(authArr[i]);
            }
            if (authArr.length > 1)
                html.append(" & ").append(authArr[authArr.length - 1]);
        }
        html.append("</b></p><p>");
        String aff = getAffiliation();
        // Placeholder text is shown when no auth-address was read.
        if(aff == null) {
            aff = "<i>No affiliation information.</i>";
        }
        html.append(aff);

        html.append("</p>").append("<p>");
        String abstr = getAbstract();

        if (abstr == null) {
            abstr = "<i>No abstract available.</i>";
        }

        html.append(abstr).append("</p>");
        return html.toString();
    }

    public String getJournalTitle() {
        return journalTitle;
    }

    public String getVolume() {
        return volume;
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

    public String getPagesString() {
        return pagesString;
    }

    public String getAffiliation() {
        return affiliation;
    }

}
