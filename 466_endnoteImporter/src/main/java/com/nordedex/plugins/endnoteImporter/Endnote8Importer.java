/*
 * Reads an Endnote XML export and passes each record to the import callback as a document.
 * importDocuments takes the file's modification time as a fallback creation date. parseFile builds
 * a JDOM tree with external entity resolution turned off. parseRoot then walks records/record
 * under the root, making a journal article for records whose ref-type name is "Journal Article"
 * and a general publication otherwise. Parse, read and structure failures all end in the same
 * failure message instead of an exception.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Endnote8Importer extends DocumentFileImporter {
	private void parseFile(File file, Date created, ImportCallback addDocumentCallback) {
		//Standard DOM stuff.
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities from the imported file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		try {
			doc = builder.build(file);
			Element rootElement = doc.getRootElement();
			parseRoot(rootElement, created, addDocumentCallback);
		} catch (JDOMException e) {
			Dialogs.a(null, "File is not a valid Endnote file.", " Import failed", 0);
		} catch (IOException e) {
			Dialogs.a(null, "File is not a valid Endnote file.", " Import failed", 0);
		} catch(NullPointerException e) {
			Dialogs.a(null, "File is not a valid Endnote file.", " Import failed", 0);
		}
	}

	private void parseRoot(Element rootElement, Date created, ImportCallback addDocumentCallback) throws IOException {
		// The export wraps everything in an xml root. Any other root is rejected, and the
		// IOException lands in parseFile's handler.
		if(!rootElement.getName().equalsIgnoreCase("xml")) {
			throw new IOException("This file does not appear to be an Endnote XML file.");
		}

		List<Element> recordList = rootElement.getChild("records").getChildren("record");

		for (Element element : recordList) {
			Endnote8Publication endnoteDocument;
			if(isJournalArticle(element)) {
				endnoteDocument = new Endnote8JournalArticle(element, created);
			}
			else {
				endnoteDocument = new Endnote8Publication(element, created);
			}
			addDocumentCallback.addDocument(endnoteDocument);
		}
	}

	/**
	 * Only an exact, case-sensitive match on the ref-type name attribute counts. A record with no
	 * ref-type element is treated as a general publication.
	 */
	public boolean isJournalArticle(Element element) {
		Element typeEle = element.getChild("ref-type");
		if(typeEle != null) {
			String typeValue = typeEle.getAttributeValue("name");
			if("Journal Article".equals(typeValue)) {
				return true;
			}
		}
		return false;
	}

	public String getFileTypeDescription() {
		return "Endnote 8.0 or 9.0";
	}

	public String[] getPermissibleExtensions() {
		return new String[] {".xml"};
	}

	public AutoDetectStatus tentativeAutoDetect(File file, String firstLines) {
		// Leading whitespace is trimmed first. An XML declaration only earns MAYBE, since that
		// prefix does not set Endnote apart from other XML files.
		firstLines = firstLines.trim();
		boolean accept = firstLines.startsWith("<?xml ") || firstLines.startsWith("<xml>");

		return accept ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
	}

	public void importDocuments(File file, ImportCallback addDocumentCallback, ProgressListener progressListener) {
		// Kept as the document's creation date only when its record yields no publication year.
		Date created = new Date(file.lastModified());
		parseFile(file, created, addDocumentCallback);
	}

}
