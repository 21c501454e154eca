/*
 * Reads an Endnote XML library and turns each record into a publication document for the host.
 * importDocuments takes the file's last-modified time as a fallback creation date and hands off to
 * importFile, which parses the XML with JDOM and walks the records in addDocuments. A record
 * becomes an Endnote8JournalArticle when its ref-type is named Journal Article, and a plain
 * Endnote8Publication otherwise. Records are passed to the callback in file order. Parse errors
 * and null lookups during the walk are reported as DocumentImportException.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class Endnote8Importer extends DocumentFileImporter {
    private void importFile(File file, Date creationDate, ImportCallback callback) throws IOException, DocumentImportException {
        SAXBuilder builder = new SAXBuilder();
        // Don't resolve external entities or load external DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        Element rootElement;
        try {
            Document document = builder.build(file);
            rootElement = document.getRootElement();
            // A missing records element or other absent node makes a JDOM lookup return null. The
            // resulting NullPointerException is caught below and rethrown as
            // DocumentImportException, the same way a parse error is.
            addDocuments(rootElement, creationDate, callback);
        } catch (JDOMException e) {

            throw new DocumentImportException(e.getMessage(), e);
        } catch (NullPointerException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private void addDocuments(Element rootElement, Date date, ImportCallback callback) throws IOException {
        // Only a root element named xml, in any letter case, is accepted. Any other root is
        // rejected with an IOException before any record is read.
        if (!rootElement.getName().equalsIgnoreCase("xml")) {
            throw new IOException("This file does not appear to be an Endnote XML file.");
        }
        Element recordsElement = rootElement.getChild("records");
        List<Element> records = recordsElement.getChildren("record");
        for (Element recordElement : records) {
            Endnote8Publication endnotePublication;
            if (isJournalArticle(recordElement)) {
                endnotePublication = new Endnote8JournalArticle(recordElement, date);
            } else {
                endnotePublication = new Endnote8Publication(recordElement, date);
            }
            callback.addDocument(endnotePublication);
        }
    }

    /**
     * Returns true only when a ref-type child exists and its name attribute is exactly "Journal
     * Article". A missing child or a missing attribute gives false.
     */
    public boolean isJournalArticle(Element recordElement) {
        Element refType = recordElement.getChild("ref-type");
        if (refType != null)
            return "Journal Article".equals(refType.getAttributeValue("name"));
        else
            return false;
    }


    @Override
    public String getFileTypeDescription() {
        return "Endnote 8.0 or 9.0";
    }

    @Override
    public String getUniqueId() {
        return "endnote";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".xml"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFile) {
        // Leading whitespace is trimmed, so a file that starts with blank lines still matches. Any
        // file with an XML declaration gets MAYBE, and the root-name check in addDocuments makes
        // the final decision.
        firstPartOfFile = firstPartOfFile.trim();

        boolean isEndnoteXml = firstPartOfFile.startsWith("<?xml ") || firstPartOfFile.startsWith("<xml>");

        return isEndnoteXml ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // This date is used as the creation date only for records without a parseable year;
        // otherwise baseInit replaces it.
        Date creationDate = new Date(file.lastModified());
        importFile(file, creationDate, callback);
    }
}
