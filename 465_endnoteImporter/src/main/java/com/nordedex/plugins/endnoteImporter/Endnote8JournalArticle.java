/*
 * Builds a journal-article document from an Endnote XML record element and renders it as HTML.
 * Parsing reuses the general publication parsing and then adds the periodical title, volume, pages
 * and author address. The constructor must call setBaseElement, then createFromBaseElement, then
 * setDateFromYear, because the date step reads the year that parsing fills in. toHTML writes a
 * citation line, a Google Scholar link, the title, the author list, the affiliation and the
 * abstract. Text read from the record goes through a private escaping helper; the fixed
 * placeholder markup does not.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class Endnote8JournalArticle extends Endnote8Publication implements JournalArticleDocument {

    /**
     * Each field stays null when its child element is absent, and the getters and toHTML pass that
     * null through.
     */
    String journalTitle = null;
    String volume = null;
    String pagesString = null;
    String affiliation = null;

    public Endnote8JournalArticle() {
    }

    /**
     * The order matters: parsing sets publicationYear first, so setDateFromYear can use it;
     * defaultDate is used only when no year was parsed.
     */
    public Endnote8JournalArticle(Element baseElement, Date defaultDate) {
        setBaseElement(baseElement);
        createFromBaseElement(baseElement);
        setDateFromYear(defaultDate);
    }

    @Override
    public void createFromBaseElement(Element baseElement) {
        // The parent parse runs first and fills the title, abstract, year, authors and the
        // database field.
        super.createFromBaseElement(baseElement);
        Element e = baseElement.getChild("periodical");
        if(e != null){
            // Each value is the text of a nested "style" child, the same nesting the parent class
            // reads.
            journalTitle = e.getChild("full-title").getChildText("style");
        }
        e = baseElement.getChild("volume");
        if(e != null){
            volume = e.getChildText("style");
        }
        e = baseElement.getChild("pages");
        if(e != null){
            pagesString = e.getChildText("style");
        }
        e = baseElement.getChild("auth-address");
        if(e != null){
            affiliation = e.getChildText("style");
        }
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {

        StringBuilder sb = new StringBuilder("");

        String pageString = getPagesString();
        String volumeString = getVolume();
        // Example: journal "Nature", year 2001, volume "409" and pages "860-921" give "Nature.
        // 2001. <b>409</b>:860-921."; with no pages the line ends "<b>409</b>.", and a missing
        // year prints as 0.
        String britStatLine = escapeHtml(getJournalTitle())+". "+getPublicationYear()+". ";
        britStatLine += volumeString!=null ? "<b>"+escapeHtml(getVolume())+"</b>" : "";
        britStatLine += pageString!=null ? ":"+escapeHtml(getPagesString())+"." : ".";

        sb.append("<table width=\"100%\">");
        sb.append("<tr>");
        sb.append("<td>");
        sb.append(britStatLine);
        sb.append("</td>");
        sb.append("<td align=\"right\">");
        sb.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        sb.append("</td>");
        sb.append("</tr>");

        sb.append("</table>");

        sb.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");
        List<? extends Author> authors = getAuthors();
        if(authors != null && authors.size() != 0){
            Object[] a = authors.toArray();
            sb.append(escapeHtml(String.valueOf(a[0])));
            // The loop adds only the middle names, and the last one is joined with " & ". For
            // example, A, B and C give "A, B & C", two names give "A & B" and one name gives "A".
            for(int i = 1; i < a.length-1; i++){
                sb.append(", ").append(escapeHtml(String.valueOf(a[i])));
            }
            if(a.length > 1){
                sb.append(" & ").append(escapeHtml(String.valueOf(a[a.length-1])));
            }
        }
        sb.append("</b></p><p>");
        String af = getAffiliation();
        if(af == null){
            // The placeholder is left unescaped so its italics render, while real affiliation text
            // is escaped.
            af = "<i>No affiliation information.</i>";
        } else {
            af = escapeHtml(af);
        }
        sb.append(af);
        String abs = getAbstract();
        sb.append("</p><p>");
        if(abs == null){
            abs = "<i>No abstract available.</i>";
        } else {
            abs = escapeHtml(abs);
        }
        sb.append(abs);
        sb.append("</p>");
        return sb.toString();
    }

    /**
     * Replaces &, <, > and " with entities and copies every other character, apostrophes included,
     * unchanged; a null input gives null.
     */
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

    public String getJournalTitle() {
        return journalTitle;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * Start page, end page and page code are not parsed; the raw pages text is kept only in
     * pagesString.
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
}
