/*
 * Journal-article variant of Endnote8Publication that also keeps the journal title, volume, page
 * text and author address from an Endnote record. Its constructor runs the same three steps as the
 * parent. First it stores the element, then it reads it through the overriding
 * createFromBaseElement, which reads the shared fields via super first. Last it calls baseInit,
 * which needs the year already parsed. toHTML builds the detail view from the getters and escapes
 * record text with its own escapeHtml.
 */
package com.nordedex.plugins.endnoteImporter;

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

    /**
     * The no-argument form reads no element and leaves all four journal fields null.
     */
    public Endnote8JournalArticle() {
    }

    /**
     * The subclass field initializers have already run when this body starts, so the values
     * assigned by createFromBaseElement are not reset afterwards.
     */
    public Endnote8JournalArticle(Element element, Date creationDate) {
        setBaseElement(element);
        createFromBaseElement(element);
        baseInit(creationDate);
    }

    /**
     * @param element to import the JournalArticle data from
     */
    @Override
    public void createFromBaseElement(Element element) {
        super.createFromBaseElement(element);

        // Each block below reads the text of a style child. An absent element leaves its field
        // null.
        Element child = element.getChild("periodical");
        if (child != null) {
            Element fullTitle = child.getChild("full-title");
            journalTitle = fullTitle.getChildText("style");
        }

        child = element.getChild("volume");
        if (child != null) {
            volume = child.getChildText("style");
        }

        child = element.getChild("pages");
        if (child != null) {
            pagesString = child.getChildText("style");
        }

        child = element.getChild("auth-address");
        if (child != null) {
            affiliation = child.getChildText("style");
        }

    }

    public String getDescription() {
        return null;
    }    

    @Override
    public String toHTML() {
        StringBuilder info = new StringBuilder("");

        // Load details

        String pagesString = getPagesString();
        String volume = getVolume();


        // Assemble HTML

        String subtitle = escapeHtml(getJournalTitle()) + ". " + getPublicationYear() + ". " + (volume != null ? "<b>" + escapeHtml(getVolume()) + "</b>" : "") + (pagesString != null ? ":" + escapeHtml(getPagesString()) + "." : ".");

        info.append("<table width=\"100%\">");
        info.append("<tr>");
        info.append("<td>");
        info.append(subtitle);
        info.append("</td>");
        info.append("<td align=\"right\">");
        info.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        info.append("</td>");
        info.append("</tr>");
        info.append("</table>");

        info.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");

        // Authors are joined as "A, B & C". The first name is written, the loop appends the middle
        // names and stops one short of the end, and the last name follows an ampersand. A single
        // author prints alone, and two print as "A & B".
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
        info.append("</b></p><p>");

        String affiliation = getAffiliation();
        // A missing affiliation or abstract shows an italic placeholder instead of an empty
        // paragraph.
        if (affiliation == null) {
            info.append("<i>No affiliation information.</i>");
        } else {
            info.append(escapeHtml(affiliation));
        }

        info.append("</p><p>");

        String abs = getAbstract();
        if (abs == null) {
            info.append("<i>No abstract available.</i>");
        } else {
            info.append(escapeHtml(abs));
        }

        info.append("</p>");

        return info.toString();
    }

    public String getJournalTitle() {
        return journalTitle;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * Page numbers are not split out. Start and end stay 0 and the page code stays null, while the
     * raw range is available only from getPagesString.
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

    public String getPagesString() {
        return pagesString;
    }

    public String getAffiliation() {
        return affiliation;
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b & 'c'" becomes "a&lt;b
     * &amp; &#39;c&#39;". A null input comes back as null.
     */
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
}
