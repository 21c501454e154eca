/*
 * Holds one Endnote record as a publication document, with the title, abstract, year, authors and
 * source database read from a JDOM record element, plus HTML renderings for summary and full
 * display. createFromBaseElement does the parsing. It also stores the year and database as named
 * field values, which the summary, publication date and displayable columns read back.
 * applyCreatedDate then replaces the creation date with one derived from the year, when a year was
 * parsed. The journal article subclass builds on this same parse.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class Endnote8Publication extends AbstractPluginDocument implements PublicationDocument {
	/**
	 * Used both as the name of the record's child element and as the field key for its value.
	 */
	public final String databaseKey = "database";
	/**
	 * Field key under which the parsed year is stored, summarized and shown in the Year column.
	 */
	public final String yearKey = "year";
	
	public String title;
	public String abstractText;
	public List authors;
	/**
	 * Stays 0 when there is no dates element or its year text is not an integer. applyCreatedDate
	 * treats 0 as "no year".
	 */
	public int publicationYear = 0;


	public Endnote8Publication() {}

	/**
	 * A parsed year replaces the given date with midnight on January 1 of that year in the default
	 * time zone, e.g. 1999 gives 1999-01-01 00:00. clear() zeroes the time fields that set() does
	 * not touch. With year 0 the given date is kept.
	 */
	public void applyCreatedDate(Date created) {
		final int year = getPublicationYear();
		if(year != 0) {
			Calendar c = new GregorianCalendar();
			c.clear();
			c.set(year, Calendar.JANUARY, 1);
			created = c.getTime();
		}
		setCreated(created);
	}
	
	public Endnote8Publication(Element rootElement, Date created) {
		// The element is stored before parsing and the date applied after it, because
		// applyCreatedDate depends on the parsed year.
		this.setBaseElement(rootElement);
		fromXML(rootElement);
		applyCreatedDate(created);
	}

	public void createFromBaseElement(Element rootElement) {
		Element titlesElement = rootElement.getChild("titles");
		if(titlesElement != null) {
			title = titlesElement.getChild("title").getChildText("style");
		}
		Element abstractElement = rootElement.getChild("abstract");
		if(abstractElement != null) {
			abstractText = abstractElement.getChildText("style"); 
		}
		Element datesElement = rootElement.getChild("dates");
		if(datesElement != null) {
			// A non-numeric year throws before setFieldValue, so publicationYear stays 0 and the
			// year field is left unset.
			try {
				publicationYear = Integer.parseInt(datesElement.getChild("year").getChildText("style"));
				setFieldValue(yearKey, publicationYear);
			}
			catch(NumberFormatException e) {
			}
		}

		// AUTHORS
		authors = new LinkedList();
		Element authorsEle = rootElement.getChild("contributors");
		if(authorsEle != null) {
			Element contributorsEle = authorsEle.getChild("authors");
			if(contributorsEle != null) {
				List<Element> authorEleList = contributorsEle.getChildren("author");
				// Each author element becomes one Author built only from its style text. The list
				// is recreated on every parse, so parsing again replaces authors, and it stays
				// empty when contributors or authors is missing.
				for(Element authorEle : authorEleList) {
					authors.add(new Author("", "", authorEle.getChildText("style")));
				}
			}
		}

		Element dbElement = rootElement.getChild(databaseKey);
		if(dbElement != null) {
			setFieldValue(databaseKey, dbElement.getAttributeValue("name"));
		}
		else {
			// Records without a database element show "-" in the File column.
			setFieldValue(databaseKey, "-");
		}
	}

	@Override
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append(escapeHtml(getTitle()));
        summary.append("<br>");
		summary.append("<i>");
		// The author list is written in the list's own string form, e.g. "[A, B]", in italics,
		// followed by the stored year field value in parentheses.
		summary.append(escapeHtml(String.valueOf(getAuthors())));
		summary.append("</i>");
		summary.append("(");
        summary.append(getFieldValue(yearKey));
        summary.append(")&nbsp;");
        return summary.toString();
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

		html.append("<h2>").append(escapeHtml(getTitle())).append("</h2><p><b>");

		List<Author> authorList = getAuthors();

		// Joins authors as "A, B & C". One author is written alone, and with no authors the bold
		// paragraph holds just the period.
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

		html.append(".</b></p><p>");

		html.append("</p><p>");

		if(getAbstract() != null) {
			html.append(escapeHtml(getAbstract()));
		}
		else {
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

	public Date getPublicationDate() {
		Calendar cal = GregorianCalendar.getInstance();
		cal.set((Integer)getFieldValue(yearKey), 1, 1);
		return cal.getTime();
	}

	public List getAuthors() {
		return authors;
	}

	public int getPublicationYear() {
		return publicationYear;
	}

	/**
	 * Entity-escapes &, <, >, double quote and apostrophe. It returns null for null, so callers
	 * can still test for missing text.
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
	
    /**
     * Two string columns, bound by key to the year and database values that createFromBaseElement
     * stores.
     */
    public List getDisplayableFields() {
        return Arrays.asList(new DocumentField[] {
                DocumentField.createStringField("Year", "The year of publication", yearKey),
                DocumentField.createStringField("File", "The endnoteImporter database", databaseKey)
        });
    }
}
