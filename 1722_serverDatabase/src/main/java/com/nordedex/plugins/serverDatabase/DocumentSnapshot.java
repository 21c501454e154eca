/*
 * Captures an annotated document's state for saving to a server: its URN, strongly referenced
 * URNs, document XML without the internal plugin document, unread flag, and optionally the plugin
 * document XML converted to a target major version. When plugin XML is present, the file paths it
 * refers to are checked against the server location. Paths that already have ids are kept in
 * fileIds, and the rest are opened as streams in fileContents. Without plugin XML, pluginXml,
 * fileContents and fileIds all stay null.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class DocumentSnapshot {
    public final URN documentUrn;
    public final Set<URN> stronglyReferencedUrns;
    public final Element documentXml;
    public final Element pluginXml;
    public final boolean unread;
    /**
     * Keyed by file path, this holds an open stream for each referenced file that had no existing
     * id; it is null when there is no plugin XML.
     */
    public final Map<String, ProgressiveInputStream> fileContents;
    /**
     * Keyed by file path, this holds the ids already known at the server location; it is null when
     * there is no plugin XML.
     */
    public final Map<String, Integer> fileIds;

    /**
     * When noPluginXml is true, serializeDocument is never called, so the plugin document is not
     * loaded at all.
     */
    public DocumentSnapshot(AnnotatedPluginDocument document, ServerLocation location, boolean noPluginXml, Geneious.MajorVersion version) throws DatabaseServiceException {
        this(document, noPluginXml ? null : serializeDocument(document, version), location, version);
    }

    private static Element serializeDocument(AnnotatedPluginDocument apd, Geneious.MajorVersion version) throws DatabaseServiceException {
        final PluginDocument pd = apd.getDocumentOrNull();
        // A null plugin document is reported as a failure rather than saved without content.
        if (pd == null) {
            throw new DatabaseServiceException("Could not load plugin document " + apd.getName(), false);
        }
        try {
            return XMLSerializer.pluginDocumentToXml(version, pd, ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, "Failed to save document: " + e.getMessage(), false);
        }
    }

    public DocumentSnapshot(AnnotatedPluginDocument document, Element pluginXml, ServerLocation location, Geneious.MajorVersion version) throws DatabaseServiceException {
        try {
            documentUrn = document.getURN();
        } catch (OutOfMemoryError oome) {
            throw new DatabaseServiceException("out of memory", false);
        }
        stronglyReferencedUrns = document.getStronglyReferencedDocuments();

        documentXml = document.toXMLExcludingInternalPluginDocument(version);
        unread = document.isUnread();
        if (pluginXml != null) {
            pluginXml = convertToVersion(pluginXml, version, document.getDocumentClass());
            List<String> filesSet = FileDataManager.getFileDataKeys(pluginXml);
            fileIds = FileDataManager.mapFileDataIds(filesSet, location);
            // files that already have an id are not read again
            filesSet.removeAll(fileIds.keySet());

            fileContents = new HashMap<String, ProgressiveInputStream>();
            if (!filesSet.isEmpty()) {
                try {
                    for (String file : filesSet) {
                        File f = new File(file);
                        // The file length is passed alongside the opened stream, so a 2048-byte
                        // file gives a stream sized 2048.
                        fileContents.put(file, new ProgressiveInputStream(f.length(), FileUtilities.newFileInputStreamWithRetry(f)));
                    }
                } catch (FileNotFoundException e) {
                    // The message lists every path that still needed reading, not just the one
                    // that could not be found.
                    throw new DatabaseServiceException("Could not find file (" + filesSet + ") referenced in plugin document xml for " + documentUrn.toString(), false);
                }

            }
        } else {
            fileContents = null;
            fileIds = null;
        }
        this.pluginXml = pluginXml;
    }

    /**
     * Returns the XML unchanged when the target is the running version. Otherwise it rebuilds the
     * document from the XML in a new instance of documentClass, which needs an accessible
     * no-argument constructor, and serializes it again for the target version.
     */
    private Element convertToVersion(Element documentXml, Geneious.MajorVersion version, Class<? extends PluginDocument> documentClass) throws DatabaseServiceException {
        if (Geneious.getMajorVersion().equals(version)) {
            return documentXml;
        }

        try {
            final PluginDocument pluginDocument = documentClass.newInstance();
            pluginDocument.fromXML(documentXml);
            return XMLSerializer.pluginDocumentToXml(version, pluginDocument, ProgressListener.EMPTY);
        } catch (InstantiationException e) {
            throw new DatabaseServiceException(e, "Unable to create copy of document: " + e.getMessage(), false);
        } catch (IllegalAccessException e) {
            throw new DatabaseServiceException(e, "Unable to create copy of document: " + e.getMessage(), false);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, "Unable to create copy of document: " + e.getMessage(), false);
         }
    }

    /**
     * Stores every value as given, with no version conversion, file lookup or null checks.
     */
    public DocumentSnapshot(URN documentUrn, Set<URN> stronglyReferencedUrns, Element documentXml, Element pluginXml, boolean unread, Map<String, ProgressiveInputStream> fileContents, Map<String, Integer> fileIds) {
        this.documentUrn = documentUrn;
        this.stronglyReferencedUrns = stronglyReferencedUrns;
        this.documentXml = documentXml;
        this.pluginXml = pluginXml;
        this.unread = unread;
        this.fileContents = fileContents;
        this.fileIds = fileIds;
    }
}
