/*
 * Writes a set of publication documents to one Endnote-style XML file: an xml root holding a
 * records element, with one record per exportable document. Documents that came from an Endnote
 * import are written back as their stored record element. Other journal articles get a record
 * built field by field, and anything else is left out. The tree is serialized as UTF-8 in JDOM's
 * compact format. Progress runs up to 80 percent while records are collected and reaches 100
 * percent once the file is written.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Endnote8Exporter {

	public static void export(File saveTo, PluginDocument[] documents, ProgressListener progressListener) throws IOException {

		Element xml = new Element("xml");
		Element recordsElement = new Element("records");
		xml.addContent(recordsElement);

		int i = 0;
		int count = documents.length;
		for(PluginDocument document : documents) {
			Content newElement = null;
			// Checked first because Endnote journal articles are also journal article documents,
			// and their stored element keeps elements such as ref-type that the rebuild does not
			// produce. detach() removes the element from its old parent, which JDOM requires
			// before it can be added under records.
			if(document instanceof Endnote8Publication) {
				// Endnote documents are written back from their original XML element
				newElement = ((Content) ((Endnote8Publication) document).getBaseElement()).detach();
			}
			else if(document instanceof JournalArticleDocument) {
				newElement = journalArticleElement((JournalArticleDocument) document);
			}
			if(newElement != null) {
				recordsElement.addContent(newElement);
			}
			i++;
			// Records take the first 80 percent of progress, e.g. the 5th of 10 documents reports
			// 0.4. With no documents the loop body never runs, so nothing is divided by zero.
			progressListener.setProgress(0.8 * i / count);
		}
		// Text is encoded as UTF-8. Closing the writer after output also flushes the buffered text
		// to the file.
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveTo), "UTF8"));
		XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
		outputter.output(xml, writer);
		writer.close();
		progressListener.setProgress(1.0);
	}

	/**
	 * Builds a record from the document's getters, wrapping every text value in a style child.
	 * This is the same shape the importer reads back. The database value and the source-app
	 * attributes are fixed.
	 */
	private static Element journalArticleElement(JournalArticleDocument doc) {
		Element record = new Element("record");
		Element database = new Element("database");
		database.addContent("A");
		record.addContent(database);
		Element sourceEle = new Element("source-app");
		String name = "Endnote";
		sourceEle.setAttribute("name", name);
		sourceEle.setAttribute("version", "8.0");
		sourceEle.addContent(name);
		record.addContent(sourceEle);
		Element contributorsEle = new Element("contributors");
		Element authorsEle = new Element("authors");
		contributorsEle.addContent(authorsEle);
		for(Author author : (List<Author>) doc.getAuthors()) {
			Element authorElement = new Element("author");
			StringBuffer authorName = new StringBuffer();
			String surname = author.getSurname();
			String firstName = author.getFirstName();
			String initials = author.getInitials();
			// Names are written surname first, then the given name, or the initials when there is
			// no given name, e.g. "Smith, Jane" or "Smith, J.". A null surname leaves only ",
			// Jane".
			if(surname != null) {
				authorName.append(surname);
			}
			if(firstName != null && !firstName.equals("")) {
				authorName.append(", ").append(firstName);
			}
			else if(initials != null && !initials.equals("")) {
				authorName.append(", ").append(initials);
			}
			authorElement.addContent(styleElement(authorName.toString()));
			authorsEle.addContent(authorElement);
		}
		record.addContent(contributorsEle);
		if(doc.getAffiliation() != null) {
			Element authAddressElement = new Element("auth-address");
			authAddressElement.addContent(styleElement(doc.getAffiliation()));
			record.addContent(authAddressElement);
		}
		Element titlesElement = new Element("titles");
		Element titleElement = new Element("title");
		// The journal title goes into both secondary-title and periodical/full-title, and the
		// importer reads it from the latter.
		Element secondaryTitle = new Element("secondary-title");
		titlesElement.addContent(titleElement);
		titlesElement.addContent(secondaryTitle);
		titleElement.addContent(styleElement(doc.getTitle()));
		secondaryTitle.addContent(styleElement(doc.getJournalTitle()));
		record.addContent(titlesElement);
		Element periodicalElement = new Element("periodical");
		Element fullTitle = new Element("full-title");
		periodicalElement.addContent(fullTitle);
		fullTitle.addContent(styleElement(doc.getJournalTitle()));
		record.addContent(periodicalElement);
		Element pagesElement = new Element("pages");
		pagesElement.addContent(styleElement(doc.getPagesString()));
		record.addContent(pagesElement);
		Element volumeElement = new Element("volume");
		volumeElement.addContent(styleElement(doc.getVolume()));
		record.addContent(volumeElement);
		Element datesElement = new Element("dates");
		Element yearElement = new Element("year");
		datesElement.addContent(yearElement);
		// Concatenation turns the int into text, so a document with year 0 is written as "0".
		yearElement.addContent(styleElement(doc.getPublicationYear() + ""));
		record.addContent(datesElement);
		// Like auth-address, the abstract element is added only when its text exists.
		if(doc.getAbstract() != null) {
			Element abstractEle = new Element("abstract");
			abstractEle.addContent(styleElement(doc.getAbstract()));
			record.addContent(abstractEle);
		}
		return record;
	}

	/**
	 * Wraps text in a style element with fixed face, font and size attributes. The importer's
	 * getChildText("style") reads values from this layer.
	 */
	private static Element styleElement(String text) {
		Element element = new Element("style");
		element.setAttribute("face", "normal");
		element.setAttribute("font", "default");
		element.setAttribute("size", "100%");
		element.addContent(text);
		return element;
	}
}
