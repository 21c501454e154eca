/*
 * Turns an Endnote XML export into publication documents for the host application. importDocuments
 * takes the file's last-modified time and passes it to parseFile, which builds a JDOM tree.
 * addRecords then walks each record under the root's records element and hands one document per
 * record to the import callback, using the journal-article type when isJournalArticle says so.
 * Parse errors and null dereferences from a malformed tree come back as DocumentImportException,
 * while a root not named xml comes back as IOException.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class Endnote8Importer extends DocumentFileImporter{

    private void parseFile(File file, Date lastModified, ImportCallback callback)throws IOException, DocumentImportException {
        SAXBuilder builder = new SAXBuilder();
        // Every external entity, such as a DTD named in a DOCTYPE, resolves to an empty stream, so
        // parsing never has to read that DTD file.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        try {
            Document xmlDoc = builder.build(file);
            Element rootElement = xmlDoc.getRootElement();
            addRecords(rootElement, lastModified, callback);
        } catch (JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (NullPointerException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    private void addRecords(Element rootElement, Date created, ImportCallback callback) throws IOException{
        // The match ignores case, so a root named XML passes as well as xml.
        if (!rootElement.getName().equalsIgnoreCase("xml")) {
            throw new IOException("This file does not appear to be an Endnote XML file.");
        }

        Element records = rootElement.getChild("records");
        List<Element> recordsList = records.getChildren("record");

        for(Element record : recordsList) {
            Endnote8Publication pub;
            // Journal articles get the subclass that also reads periodical, volume, pages and
            // author address.
            if(isJournalArticle(record)) {
                pub = new Endnote8JournalArticle(record, created);
            } else {
                pub = new Endnote8Publication(record, created);
            }
            
            callback.addDocument(pub);
        }
    }

    /**
     * The Endnote 8 XML output does not distinguish between different kinds of publications but Genious has specialised
     * PluginDocument classes for these. This method recognizes Journal Articles.
     *
     * @param record The XML representation of the publication
     * @return True if the passed XML represents a journal article
     */
    public boolean isJournalArticle(Element record) {
        Element refType = record.getChild("ref-type");
        if(refType != null) {
            // A missing name attribute gives null, which equals rejects, so the record falls back
            // to a plain publication.
            return "Journal Article".equals(refType.getAttributeValue("name"));
        }
        return false;
    }

    public String getFileTypeDescription() {
        return "Endnote 8.0/9.0";
    }

    public String getUniqueId() {
        return "endnote";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".xml"};
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String fileContentsStart) {
        String start = fileContentsStart.trim();
        // Trimming lets leading whitespace pass, but the records tag must appear within the
        // sampled start of the file, so a long header before it leads to rejection.
        boolean isXml = start.startsWith("<?xml ") || start.startsWith("<xml>");
        boolean containsRecordsSection = start.contains("<records>");

        if(isXml && containsRecordsSection) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File fileToImport, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // File.lastModified returns 0 for a file it can't read, which would make the epoch the
        // fallback date.
        Date time = new Date(fileToImport.lastModified());
        parseFile(fileToImport, time, callback);
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
