package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Holds what is needed to store one document: its URN, strongly referenced documents, both XML
 * forms, the unread flag, and the files its XML refers to, split into ones already stored and ones
 * to upload.
 */
public class PluginDocumentData {

    public final URN urn;
    public final Set<URN> stronglyReferencedDocuments;
    public final Element xmlExcludingInternal;
    public final Element xml;
    public final boolean unread;
    public final Map<String, TrackedInputStream> files;
    /** maps file names to their ids in the database */
    public final Map<String, Integer> fileIds;

    /**
     * Loads the plugin document. The database is used to look up files referenced in the document's xml.
     * @param document The plugin document to read from
     * @param database The database in which files referenced in the xml are looked up
     * @param skipXml Whether to skip the XML of the document. If true, some fields will not be populated
     * @throws DatabaseServiceException If the document or a referenced file cannot be loaded
     */
    public PluginDocumentData(AnnotatedPluginDocument document, ServerDatabaseApi database, boolean skipXml) throws DatabaseServiceException {
        // When skipXml is true the XML is null, so files and fileIds stay null and no referenced
        // files are looked up.
        this(document, skipXml ? null : documentToXml(document), database);
    }

    private static Element documentToXml(AnnotatedPluginDocument document) throws DatabaseServiceException {
        PluginDocument pluginDocument = document.getDocumentOrNull();
        // A null document is an error here rather than a silent skip, because storing it without
        // XML would lose its contents.
        if (pluginDocument == null) {
            throw new DatabaseServiceException("Could not load plugin document " + document.getName(), false);
        }
        return pluginDocument.toXML();
    }

    /**
     *
     * @param document The AnnotatedPluginDocument to populate data from
     * @param xml The result of calling toXML() on the document's contents, or null
     * @param database The database in which files referenced in the xml are looked up
     * @throws DatabaseServiceException If a referenced file cannot be found
     */
    public PluginDocumentData(AnnotatedPluginDocument document, Element xml, ServerDatabaseApi database) throws DatabaseServiceException {
        try {
            // An OutOfMemoryError from getURN is turned into a DatabaseServiceException so the
            // caller sees an ordinary failure for this document.
            urn = document.getURN();
        } catch (OutOfMemoryError e) {
            throw new DatabaseServiceException("out of memory", false);
        }
        stronglyReferencedDocuments = document.getStronglyReferencedDocuments();
        xmlExcludingInternal = document.toXMLExcludingInternalPluginDocument();
        unread = document.isUnread();
        this.xml = xml;

        if(xml != null) {
            List<String> filenames = FileDataStore2.getReferencedFileNames(this.xml);
            // Files the database already holds are not uploaded again; their ids are kept in
            // fileIds instead.
            this.fileIds = FileDataStore2.getExistingFileIds(filenames, database);
            // After this step filenames holds only the names with no database id, so each file
            // ends up in exactly one of fileIds or files.
            filenames.removeAll(this.fileIds.keySet());
            files = new HashMap<String, TrackedInputStream>();
            if(!filenames.isEmpty()) {
                for(String filename : filenames) {
                    File file;
                    try {
                        file = new File(filename);
                        // The length is taken before opening so the stream records its total size;
                        // for a missing file it reads as 0 and the open below then throws.
                        files.put(filename, new TrackedInputStream(file.length(), FileUtilities.newFileInputStreamWithRetry(file)));
                    } catch (FileNotFoundException e) {
                        // The message lists all the names still to upload, not just the one that
                        // failed.
                        throw new DatabaseServiceException("Could not find file (" + filenames +
                                ") referenced in plugin document xml for " + urn.toString(), false);
                    }
                }
            }
        }
        else {
            // Both maps are null together whenever there is no XML, so callers test one of them
            // for null, not emptiness.
            files = null;
            fileIds = null;
        }
    }

    /**
     * Takes every field as given, with no lookups and no checks.
     */
    public PluginDocumentData(URN urn, Set<URN> stronglyReferencedDocuments, Element xmlExcludingInternal,
                              Element xml, boolean unread, Map<String, TrackedInputStream> files, Map<String, Integer> fileIds) {
        this.urn = urn;
        this.stronglyReferencedDocuments = stronglyReferencedDocuments;
        this.xmlExcludingInternal = xmlExcludingInternal;
        this.xml = xml;
        this.unread = unread;
        this.files = files;
        this.fileIds = fileIds;
    }
}
