/*
 * Extends the general Endnote publication with the journal title, volume, pages and author
 * address, read from the same record element, and renders them as an HTML citation header.
 * Construction stores the element, runs the shared parse plus these extra fields, then applies the
 * creation date. Each extra field stays null when its element is absent. Rendering then drops that
 * piece or substitutes placeholder text.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class Endnote8JournalArticle extends Endnote8Publication implements JournalArticleDocument {

	public String journalTitle = null;

	public String volume = null;

	public String pagesString = null;

	public String affiliation = null;

	public Endnote8JournalArticle(){}

	/**
	 * applyCreatedDate reads the parsed publication year, so it has to run after
	 * createFromBaseElement.
	 */
	public Endnote8JournalArticle(Element baseElement, Date created) {
		this.setBaseElement(baseElement);
		createFromBaseElement(baseElement);
		applyCreatedDate(created);
	}


	public void createFromBaseElement(Element baseElement) {
		// The superclass fills title, abstract, year, authors and database first. The lookups
		// below only add article fields, each taking the text of a style child.
		super.createFromBaseElement(baseElement);
		Element periodicalElement= baseElement.getChild("periodical");
		if(periodicalElement != null) {
			journalTitle = periodicalElement.getChild("full-title").getChildText("style");
		}
		Element volumeElement = baseElement.getChild("volume");
		if(volumeElement != null) {
			volume = volumeElement.getChildText("style");
		}
		Element pagesElement = baseElement.getChild("pages");
		if(pagesElement != null) {
			pagesString = pagesElement.getChildText("style");
		}
		Element addressElement = baseElement.getChild("auth-address");
		if(addressElement != null) {
			affiliation = addressElement.getChildText("style");   
		}
	}

	@Override
    public String getSummary() {
        return JournalArticleDocument.Utils.getSummary(this);
    }

	@Override
	public String toHTML() {
		StringBuilder html = new StringBuilder("");
		String pages = getPagesString();
		String volume = getVolume();
		// Builds the citation line. For journal Nature, year 2004, volume 12 and pages 3-9 it
		// gives "Nature. 2004. <b>12</b>:3-9.", and with neither volume nor pages it gives
		// "Nature. 2004. .".
		String temp = escapeHtml(getJournalTitle()) + ". " + getPublicationYear() + ". " +
				((volume != null) ? "<b>" + escapeHtml(getVolume()) + "</b>" : "");
		temp += ((pages != null) ? ":" + escapeHtml(getPagesString()) + "." : ".");

		html.append("<table width=\"100%\">");
		html.append("<tr>");
        html.append("<td>");
        html.append(temp);
        html.append("</td>");
        html.append("<td align=\"right\">");
        html.append(PublicationDocument.Utils.getGoogleScholarLinkHTML(getTitle(), "Google scholar"));
        html.append("</td>");
		html.append("</tr>");
		html.append("</table>");

		html.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");

		List authorList = getAuthors();

		// Authors are joined with commas and an ampersand before the last, so [A, B, C] becomes
		// "A, B & C". A single author is written alone, and an empty list writes nothing inside
		// the bold paragraph.
		if (authorList != null && authorList.size() != 0) {
			Object[] authorArray = authorList.toArray();

			html.append(escapeHtml(String.valueOf(authorArray[0])));

			for (int i = 1; i < authorArray.length - 1; i++) {
				html.append(", ").append(escapeHtml(String.valueOf(authorArray[i])));
			}
			if(authorArray.length > 1) {
				html.append(" & ").append(escapeHtml(String.valueOf(authorArray[authorArray.length - 1])));
			}
		}

		html.append("</b></p><p>");

		// escapeHtml passes null through unchanged, which is what lets the null check choose the
		// placeholder text.
		temp = escapeHtml(getAffiliation());
		if(temp == null) {
			temp = "<i>No affiliation information.</i>";
		}
		html.append(temp);
		html.append("</p><p>");

		temp = escapeHtml(getAbstract());
		if(temp == null) {
			temp = "<i>No abstract available.</i>";
		}
		html.append(temp);
		html.append("</p>");

		return html.toString();
	}

	public String getJournalTitle() {
		return  journalTitle;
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

	/**
	 * Replaces the five HTML-significant characters with entities, so "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;". Null comes back as null.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()) {
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
