/*
 * Reads and writes document archives: a zip whose first entry is a streamed XML file under one
 * root element, followed by entries fileData.0, fileData.1 and so on that hold the large data
 * files the XML points to. Export walks a folder tree or a document list and writes each document
 * after the strong references it depends on. It swaps data file paths for archive keys and, given
 * an import result, remaps URNs through that result. Import reads each file twice: an
 * ImportPlanner pass counts documents, creates folders, stores note types and hidden elements and
 * picks a new URN for each archived one. An ImportHandler pass then rebuilds the documents with
 * references remapped through that per-file map and deletes documents that were needed only as
 * references.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.NoteReference;
import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ExceptionLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.SettingsFlusher;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.contrib.input.scanner.ElementListener;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.Log;

/**
 * Every method is static; the nested ArchiveWriter, ImportPlanner and ImportHandler hold the state
 * of a single export or import run.
 */
public class DocumentArchive {

    /**
     * Element and attribute names of the archive format; export writes these names and import
     * switches on the same strings, so a name changed on one side is no longer recognised on the
     * other.
     */
    private static final String FULL_DOCUMENT_ELEMENT = "fullDocument";
    private static final String ADDITIONAL_XML_ELEMENT = "additionalXml";
    private static final String ORIGINAL_REPOSITORY_ID_ATTRIBUTE = "originalDocumentRepositoryID";
    private static final String SPECIAL_REPOSITORIES_ELEMENT = "specialRepositories";
    private static final String ANNOTATION_DEFINITIONS_ELEMENT = "annotationDefinitions";
    /**
     * Matches every direct child of the root element, so the SAX filter hands each top-level
     * archive entry to a listener as its own element.
     */
    private static String ELEMENT_PATH_FILTER = BuildInfo.getRootElementName() + "/*";
    /**
     * Set on an exported document that replaces one from an earlier import; it holds the revision
     * recorded at that import, and the importer overwrites the local document only if it is still
     * at that revision.
     */
    private static final String REPLACE_REVISION_NUMBER_ATTRIBUTE = "replaceRevisionNumber";
    /**
     * True for documents exported only because another document strongly references them; the
     * importer stores them in a hidden folder and deletes them once the file has been imported.
     */
    private static final String IS_REFERENCE_ONLY_ATTRIBUTE = "isReferenceOnly";
    private static final String IS_FOLDER_VIEW_ATTRIBUTE = "isFolderView";
    private static final String SPECIAL_REPOSITORY_NAME_ATTRIBUTE = "specialRepositoryName";
    private static final String PER_USER_ATTRIBUTE = "perUser";
    private static final String ADDITIONAL_XML_KEY_ATTRIBUTE = "additionalXmlKey";
    private static final String EXCLUDED_DOCUMENT_ELEMENT = "excludedDocument";
    /**
     * Marks an excluded document as an input that already exists locally, so the planner maps its
     * URN to itself instead of to a new URN.
     */
    public static final String IS_ORIGINAL_INPUT_DOCUMENT_ATTRIBUTE = "isOriginalInputDocument";

    /**
     * @param output the archive to write to
     * @param path the path label of the folder
     * @param folder the folder to write
     * @param listener listener to report progress and/or cancellation
     * @param exportedCount [output] used to return the number of exported documents, or -1 if cancelled
     * @param options options for export
     */
    public static boolean exportRepository(ArchiveWriter output, String path, final WritableDatabaseService folder,
                                            ProgressListener listener, final AtomicInteger exportedCount, ExportOptions options)
            throws IOException, DatabaseServiceException
    {
        SettingsFlusher.flush();

        Log.debug("exporting repository " + path + " for ");
        // The listing of folders gets one quarter of the progress and writing documents the other
        // three quarters (weights 1 and 3); the second share is entered at beginNextSubtask below.
        final CompositeProgressListener progress = new CompositeProgressListener(listener, 1.0, 3.0);

        // The linked map keeps the order collectRepositories visits folders: the given folder
        // first, then its descendants depth first, so a parent's folder element is written before
        // its children's.
        final Map<String, WritableDatabaseService> repositories = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            // Returning false here leaves exportedCount non-negative, which
            // exportToFileWithOptions treats as a failed save rather than a cancellation.
            collectRepositories(folder, path, repositories);
        } catch (DatabaseServiceException e) {
            // we were unable to open the folder
            return false;
        }
       listener.setMessage("Generating list of documents to " + options.actionName);
       // collectionByUrn gives each document its folder label; allImplicitUrns gathers strong
       // references, allDocumentUrns the visible documents and allHiddenUrns each folder's
       // folder-view document.
       Map<URN, String> collectionByUrn = new LinkedHashMap<URN, String>();
       Set<URN> allImplicitUrns = new LinkedHashSet<URN>();
       Set<URN> allDocumentUrns = new LinkedHashSet<URN>();
       Set<URN> allHiddenUrns = new LinkedHashSet<URN>();

        for(String labeledRepoPath: repositories.keySet()) {
            // Each folder adds an equal share of the listing subtask, e.g. 0.25 each with four
            // folders. A true result means the user cancelled, which is signalled to callers by
            // setting the count to -1.
            if(progress.addProgress(1.0/repositories.size())) {
                exportedCount.set(-1);
                return false;
            }
            WritableDatabaseService repository = repositories.get(labeledRepoPath);

            for (AnnotatedPluginDocument doc : repository.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                URN urn = doc.getURN();
                // A document found in two folders keeps the label of the folder visited last,
                // because put overwrites the earlier label.
                collectionByUrn.put(urn, labeledRepoPath);
                allImplicitUrns.addAll(doc.getStronglyReferencedDocuments());
                allDocumentUrns.add(urn);
            }
            AnnotatedPluginDocument folderViewDocument = repository.getFolderViewDocument();
            // The folder-view document is labelled with its folder but kept out of
            // allDocumentUrns, so writeDocuments marks it as a folder view rather than a visible
            // document.
            if (folderViewDocument != null) {
                collectionByUrn.put(folderViewDocument.getURN(), labeledRepoPath);
                allHiddenUrns.add(folderViewDocument.getURN());

            }

            // also write out the name of the folder in order to write empty folders
            Element folderElement = new Element("folder");
            folderElement.setAttribute("name", labeledRepoPath);
            for (String name : repository.getHiddenElementNames()) {
                // The hidden element is cloned because JDOM refuses to add content that already
                // has a parent.
                Element element = (Element)repository.getHiddenElement(name, ProgressListener.EMPTY).clone();
                Element hiddenElementContainingElement = new Element("hiddenElement");
                hiddenElementContainingElement.setAttribute("name", name);
                hiddenElementContainingElement.addContent(element);
                folderElement.addContent(hiddenElementContainingElement);
            }
            // A folder element is written for every folder, even one with no documents, so empty
            // folders are recreated on import.
            output.writeElement(folderElement);
        }

        // Strong references that are already exported as visible or folder-view documents leave
        // the implicit set; the rest are queued first, then visible documents, then folder views.
        // Only visible documents count as directly exported, so a leftover implicit reference,
        // which has no folder label, is written as reference only.
        allImplicitUrns.removeAll(allDocumentUrns);
        allImplicitUrns.removeAll(allHiddenUrns);
        Collection<URN> documentUrns = new Vector<URN>(allImplicitUrns);
        documentUrns.addAll(allDocumentUrns);
        documentUrns.addAll(allHiddenUrns);
        progress.beginNextSubtask(options.actionName + "ing documents");
        return writeDocuments(output, documentUrns, allDocumentUrns, collectionByUrn, exportedCount, progress, options);
    }

    /**
     * Adds folder under path, then recurses into each writable child, joining labels with '/';
     * other child services are skipped. An empty root path gives labels like "A" and "A/B" rather
     * than "/A"; a path "P" gives "P/A".
     */
    private static void collectRepositories(WritableDatabaseService folder, String path, Map<String, WritableDatabaseService> result) throws DatabaseServiceException {
        String childPrefix = path.equals("") ? path : path + "/";
        result.put(path, folder);
        for (GeneiousService service : folder.getChildServices()) {
             if(service instanceof WritableDatabaseService) {
                 WritableDatabaseService child = (WritableDatabaseService) service;
                 collectRepositories(child, childPrefix + child.getFolderName(), result);
             }
        }
    }

    /**
     * Writes only the URN, under the excludedDocument name, for a document the archive refers to
     * but does not contain; on import the planner records it among its excluded URNs.
     */
    private static void writeExcludedDocument(ArchiveWriter output, URN urn, boolean isOriginalInput) throws IOException {
        Element element = urn.toXML(EXCLUDED_DOCUMENT_ELEMENT);
        if (isOriginalInput) {
            element.setAttribute(IS_ORIGINAL_INPUT_DOCUMENT_ATTRIBUTE, "true");
        }
        output.writeElement(element);
    }

    /**
     * Serialises one document into a fullDocument element. With an import result, a document found
     * among its sources is checked first: an unchanged one becomes an excluded marker, a changed
     * one carries the revision to replace, and URNs and note references are rewritten through the
     * result's URN mapping.
     */
    private static void writeDocument(ArchiveWriter output, AnnotatedDocument document, String collectionName, boolean isReferenceOnly, boolean isFolderView, ExportOptions options)
            throws IOException
    {
        // findBySource looks the document up among the import result's entries; the entry's index
        // field holds the revision number recorded for it.
        ImportResult.ImportEntry importEntry = options.importResult != null ? options.importResult.findBySource(document.getURN()) : null;
        int revisionNumberBeforeImport = -1;
        if (importEntry != null) {
            int previousImportedRevision = importEntry.index;
            // The same revision means the document is unchanged since that import, so only its
            // source URN is written, flagged as an original input. E.g. recorded 3 and current 3
            // give a marker only; current 4 gives a full export with replaceRevisionNumber 3.
            if (previousImportedRevision == document.getRevisionNumber()) {
                writeExcludedDocument(output, importEntry.sourceUrn, true);
                return;
            } else {
                revisionNumberBeforeImport = previousImportedRevision;
            }
        }

        SettingsFlusher.flush();

        Element element;
        try {
            // The XML is built for the running major version, and a serialisation failure is
            // passed on as an IOException with its cause attached, matching this method's throws
            // clause.
            element = ((AnnotatedDocumentImplementation)document).buildXmlWithPlugin(com.nordedex.geneious.publicapi.plugin.Geneious.getMajorVersion(), ProgressListener.EMPTY, true);
        } catch (XMLSerializationException e) {
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }

        if (options.importResult != null) {
            Map<URN, URN> urnMap = options.importResult.getUrnMapping();

            //change all document references to point to the newly imported document
            com.nordedex.core.io.UrnRemapper.remapElement(element, urnMap);

            //change all note references to point to the newly imported document
            List<String> notesXml = new ArrayList<String>();
            // A note pointing at a mapped document is rebuilt against the mapped URN, while other
            // notes are kept unchanged, so the list keeps every note in its original order.
            for(NoteReference note : ((AnnotatedDocumentImplementation)document).getNoteReferences()) {
                URN importedUrn = urnMap.get(note.getDocumentUrn());
                if(importedUrn != null) {
                    notesXml.add(new NoteReference(importedUrn, note.getNoteId()).toString());
                }
                else {
                    notesXml.add(note.toString());
                }
            }
            // The rewritten list replaces the note references stored inside the element, because
            // the element was built before any remapping.
            AnnotatedDocumentImplementation.updateHiddenField(element, AnnotatedDocumentImplementation.NOTE_REFERENCES_KEY, notesXml);
        }

        if (collectionName != null) {
            // The collection attribute is the folder label; the importer splits it on '/' to
            // recreate nested folders under the target.
            element.setAttribute("collection", collectionName);
        }

        // resolve the file data references of the original element
        Element originalElement = element.getChild("originalElement");
        try {
            // Without keepFileDataReferences the writer swaps each xmlFileData path for a
            // fileData.N key and copies the file into the archive in finish; with it the path
            // stays as it is and is only recorded through the options.
            if (!options.keepFileDataReferences) {
                resolveFileData(originalElement, output);
            } else {
                resolveFileData(originalElement, new FileDataResolver() {
                    public String resolve(String fileDataKey) {
                        options.addFileDataReference(fileDataKey);
                        return fileDataKey;
                    }
                });
            }
        } catch (DatabaseServiceException e) {
            // resolveFileData throws only when a resolver returns null, which neither resolver
            // here does; the exception is rethrown unchecked because this method declares only
            // IOException.
            throw new RuntimeException(e);
        }

        if (revisionNumberBeforeImport >= 0) {
            element.setAttribute(REPLACE_REVISION_NUMBER_ATTRIBUTE, ""+revisionNumberBeforeImport); //overwrite this document
        }
        // isReferenceOnly is written as true or false every time, while isFolderView is written
        // only when true; the importer reads a missing one as false.
        element.setAttribute(IS_REFERENCE_ONLY_ATTRIBUTE, Boolean.toString(isReferenceOnly));
        if (isFolderView) {
           element.setAttribute(IS_FOLDER_VIEW_ATTRIBUTE, Boolean.TRUE.toString());
           // A folder view is tied to its folder through the label, so a folder view without a
           // label is rejected.
           if (collectionName == null) {
               throw new IllegalArgumentException();
           }
        }
        // Per-user XML is appended before global XML; the importer finds each wrapper by its
        // perUser attribute, not by its position.
        element.addContent(buildAdditionalXml(document, true, options.importResult));
        element.addContent(buildAdditionalXml(document, false, options.importResult));
        // fullDocument is the name both ImportPlanner and ImportHandler switch on.
        element.setName(FULL_DOCUMENT_ELEMENT);
        output.writeElement(element);
    }

    /**
     * Collects the document's additional XML for one scope into an additionalXml wrapper tagged
     * with perUser, each entry carrying its key so restoreAdditionalXml can rebuild the key map.
     * The wrapper is written even when it is empty, so an import finds at most one wrapper per
     * scope.
     */
    private static Element buildAdditionalXml(AnnotatedDocument document, boolean perUser, ImportResult importResult) throws IOException {
        List<String> keys = document.getPotentialAdditionalXmlKeys(perUser);
        Element additionalXmlWrapper = new Element(ADDITIONAL_XML_ELEMENT);
        additionalXmlWrapper.setAttribute(PER_USER_ATTRIBUTE, Boolean.toString(perUser));
        Map<String, ElementProvider> additionalXml = ((AnnotatedDocumentImplementation)document).getAdditionalXml(keys, perUser, ProgressListener.EMPTY);
        for (Map.Entry<String, ElementProvider> entry : additionalXml.entrySet()) {
            Element element = entry.getValue().getElement(ProgressListener.EMPTY);
            element.setAttribute(ADDITIONAL_XML_KEY_ATTRIBUTE, entry.getKey());
            Element clone = (Element)element.clone();
            if (importResult != null) {
                // URNs inside the clone are remapped with the same mapping as the main element, so
                // references in additional XML match it.
                com.nordedex.core.io.UrnRemapper.remapElement(clone, importResult.getUrnMapping());
            }
            additionalXmlWrapper.addContent(clone);
        }
        return additionalXmlWrapper;
    }

    /**
     * Maps an xmlFileData value to its replacement. Export maps file paths to archive keys and
     * import maps archive keys to unpacked temporary files; a null result makes resolveFileData
     * fail.
     */
    private interface FileDataResolver {
        String resolve(String fileDataKey);
    }

    /**
     * Walks the element and all its descendant elements depth first, rewriting every xmlFileData
     * attribute through the resolver. A null element, such as a document with no originalElement
     * child, is a no-op.
     */
    private static void resolveFileData(Element element, FileDataResolver archiveWriter) throws DatabaseServiceException {
        if(element == null) {
            return;
        }

        // replace the file data reference, if there is one
        String xmlFileData = element.getAttributeValue("xmlFileData");
        if(xmlFileData != null) {
            String resolved = archiveWriter.resolve(xmlFileData);
            if (resolved == null) {
                throw new DatabaseServiceException("Can't find file data for " + xmlFileData + ". Possibly the geneious file has already been decompressed and some of the data is not present.", false);
            }
            element.setAttribute("xmlFileData", resolved);
        }

        for(int i=0; i< element.getContent().size(); i++) {
            Object content = element.getContent().get(i);
            if(content instanceof Element) {
                Element child = (Element) content;
                resolveFileData(child, archiveWriter);
            }
        }
    }

    /**
     * Streams an archive in three steps. The constructor opens the zip and its first entry and
     * writes the XML declaration and the root start tag, and writeElement then prints one element
     * at a time with the inherited pretty-format output. resolve queues data files, and finish
     * closes the root and appends each queued file as its own entry. After finish the stream is
     * closed and the writer cannot be used.
     */
    private static class ArchiveWriter extends XMLOutputter implements FileDataResolver  {
        private ZipOutputStream zipStream;
        /**
         * These only decide whether setLevel is called: -1 leaves the zip stream's default level
         * and 0 sets level 0, no compression.
         */
        public static final int NO_COMPRESSION = 0;
        public static final int DEFAULT_COMPRESSION = -1;

        private static final String ROOT_ELEMENT_NAME = BuildInfo.getRootElementName();
        /**
         * Starts with a space so it can follow the tag name directly, giving the "<root version="
         * form that detectFileStatus looks for.
         */
        private static final String VERSION_ATTRIBUTE = " version=\"" + BuildInfo.getVersion() + "\"";

        private java.util.zip.ZipOutputStream plainZipStream;
        private Writer writer;
        private Format format;

        private final File file;
        private final OutputStream outputStream;
        private final String rootTag;
        private final String versionAttribute;
        /**
         * Files queued for the archive; a file's list index is the N in the fileData.N key handed
         * out for it and in the entry name finish writes it under.
         */
        private List<File> dataFiles = new ArrayList<File>();
        private int compressionLevel = DEFAULT_COMPRESSION;

        public ArchiveWriter(File file, boolean compress) throws IOException {
            this(compress, file, null);
        }

        /**
         * Only one target is used: a null outputStream means write to file. The header is written
         * at once, so a new writer already has an open zip entry.
         */
        private ArchiveWriter(boolean compress, File file, OutputStream outputStream) throws IOException {
            this.file = file;
            this.outputStream = outputStream;
            this.compressionLevel = compress ? DEFAULT_COMPRESSION : NO_COMPRESSION;
            this.rootTag = ROOT_ELEMENT_NAME;
            this.versionAttribute = VERSION_ATTRIBUTE;
            writeHeader();
        }

        private void writeHeader() throws IOException {
            try {
                OutputStream outputStream;
                String entryName;
                // The XML entry is named after the target file with a trailing .zip removed, e.g.
                // notes.zip gives notes; stream exports use a fixed name. The importer reads
                // whichever entry comes first, so this name is not used when reading.
                if(this.outputStream == null) {
                    outputStream = new FileOutputStream(file);
                    entryName = file.getName();
                    if(entryName.toLowerCase().endsWith(".zip")) {
                        entryName = entryName.substring(0, entryName.length() - ".zip".length());
                    }
                }
                else {
                    outputStream = this.outputStream;
                    entryName = "streamedfile";
                }
                zipStream = new de.schlichtherle.util.zip.ZipOutputStream(outputStream);
                if(compressionLevel > -1) {
                    zipStream.setLevel(compressionLevel);
                }

                zipStream.putNextEntry(new ZipEntry(entryName));
                format = Format.getPrettyFormat();
                String encoding = format.getEncoding();
                // The writer encodes with the format's encoding, the same one the XML declaration
                // names, and buffers on top of the zip stream, so nothing reaches the zip until it
                // is flushed.
                writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(zipStream), encoding));
                setFormat(format);
                printDeclaration(writer, null, encoding); //specify encoding text in XML header
                // The root tag is written by hand and left open so elements can be streamed after
                // it; finish writes the matching close tag.
                writer.write("<" + rootTag + versionAttribute +">");
                writer.write(format.getLineSeparator());
            } catch (IOException e) {
                // The half-opened zip stream is closed before rethrowing, because the caller never
                // gets a writer it could close.
                if(zipStream != null) {
                    zipStream.close();
                }
                throw e;
            }
        }

        /**
         * Prints one complete element followed by a line break; it must not be called after
         * finish, which closes the stream.
         */
        public void writeElement(Element element) throws IOException {
            super.output(element, writer);
            writer.write(format.getLineSeparator());
        }

        /**
         * The flush after the closing root tag must come before the first data entry is opened;
         * otherwise XML still held in the buffers would end up inside fileData.0 instead of the
         * XML entry.
         */
        private void finish(ProgressListener progress) throws IOException {
            try {
                // finish writing out the root element 
                writer.write("</" + rootTag + ">");
                writer.flush();

                // Each data file gets an equal share of the progress; the check before each file
                // turns a cancellation into an IOException that callers treat as cancelled.
                CompositeProgressListener mainProgress = new CompositeProgressListener(progress, dataFiles.size());
                // write out all of the data files
                for(int i=0; i < dataFiles.size(); i++) {
                    mainProgress.beginSubtask(String.format("Exporting data file %,d of %,d", i+1, dataFiles.size()));
                    if(mainProgress.isCanceled()) {
                        throw new IOException("Cancelled");
                    }

                    File fileDatum = dataFiles.get(i);
                    // The entry name repeats the key addDataFile handed out for the same index,
                    // and the importer uses it to find the unpacked file.
                    String key = "fileData." + i;
                    zipStream.putNextEntry(new ZipEntry(key));
                    FileInputStream in = null;
                    try {
                        in = FileUtilities.newFileInputStreamWithRetry(fileDatum);
                        copyWithProgress(in, zipStream, fileDatum.length(), mainProgress, "Zipped");
                    } finally {
                        if(in != null) {
                            in.close();
                        }
                    }
                }

                if(dataFiles.size() > 0) {
                    mainProgress.setMessage("Exporting");
                }
            } finally {
                zipStream.close();
            }
        }

        /**
         * Hands out the key for the next free index, e.g. the third queued file gets fileData.2;
         * the same path queued twice is stored twice under two keys.
         */
        public String addDataFile(String xmlFileData) {
            String key = "fileData." + dataFiles.size();
            dataFiles.add(new File(xmlFileData));
            return key;
        }

        public String resolve(String fileDataKey) {
            return addDataFile(fileDataKey);
        }

    }

    /**
     * Copies in 1024-byte chunks and reports the fraction read so far before each write. A
     * totalBytes of zero or less keeps the fraction at 0, and a cancel reported by setProgress
     * stops the copy with the IOException "Cancelled".
     */
    private static void copyWithProgress(InputStream in, OutputStream out, long totalBytes, ProgressListener progress, String progressMessagePrefix) throws IOException {
        byte buffer[] = new byte[1024];
        int read;
        long bytesRead = 0;
        long megaBytesReported = 0;

        while ((read = in.read(buffer)) != -1) {
            double percentComplete = 0;
            if (totalBytes > 0) {
                percentComplete = bytesRead / (double) totalBytes;
            }
            if (percentComplete > 1) {
                assert false;
                progress.setMessage("Error " + bytesRead + "/" + totalBytes);
            }
            if (percentComplete > 0.99999999999999) { // keep progress strictly below one
                percentComplete = 0.99999999999999;
            }
            if (progressMessagePrefix != null) {
                // Megabytes here are decimal, so 2,500,000 bytes count as 2 MB, and the message is
                // refreshed only when that whole number rises, not on every chunk.
                long megaBytesCompleted = bytesRead / 1000 / 1000;
                if(megaBytesCompleted > megaBytesReported) {
                    progress.setMessage(String.format("%s %,d MB of %,d MB", progressMessagePrefix, megaBytesReported, totalBytes / 1000 / 1000));
                    megaBytesReported = megaBytesCompleted;
                }
            }
            if(progress.setProgress(percentComplete)) {
                throw new IOException("Cancelled");
            }
            out.write(buffer, 0, read);
            bytesRead += read;
        }
    }


    /**
     * Exports a folder to file.  Convenience version of {@link #exportToFileWithOptions(java.io.File,
     * com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService, jebl.util.ProgressListener,
     * ExportOptions)} with defaulted options.
     *
     * @param file File to write to
     * @param folder Folder to export or <code>null</code> to export everything
     * @throws DatabaseServiceException
     */
    public static void exportToFile(File file, WritableDatabaseService folder) throws DatabaseServiceException {
        String message = folder == null ? "Exporting all local documents" : "Exporting folder";
        exportToFileWithOptions(file, folder, new ProgressFrame(message, message), new ExportOptions());
    }

    /**
     * Exports a folder to file with the given options. Blocks until the export is complete.
     *
     * @param file File to write to
     * @param folder Folder to export or <code>null</code> to export everything
     * @param progress {@link ProgressListener} to report progress and/or cancellation.
     * @param options Options for export
     * @throws DatabaseServiceException
     */
    public static void exportToFileWithOptions(File file, WritableDatabaseService folder, final ProgressListener progress, final ExportOptions options) throws DatabaseServiceException {
        SettingsFlusher.flush();

        Log.info("export thread: " + (EventQueue.isDispatchThread() ? "swing" : "other"));

        // A null folder means the whole local database, exported from its root under the empty
        // path, so top-level folder labels have no leading slash.
        final boolean wholeDatabase = folder == null;
        if(wholeDatabase) {
            folder = com.nordedex.geneious.common.privateapi.LocalDatabase.getRoot();
        }

        AtomicInteger exportedCount = new AtomicInteger(0);
        String folderPath = wholeDatabase ? "" : folder.getFolderName();

        try{
            // Two equal subtasks: writing the XML entry, then copying data files in finish.
            CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 2);
            mainProgress.beginSubtask();
            ArchiveWriter output = new ArchiveWriter(file, options.compress);
            // exportRepository returns false when cancelled, and the count is then -1, or when the
            // folder cannot be opened, and the count stays non-negative; only the second case
            // leads to the exception below.
            boolean cancelled = !exportRepository(output, folderPath, folder, mainProgress, exportedCount, options) && exportedCount.get() >= 0;
            if (exportedCount.get() < 0) {
                // Returning here still runs the finally block, which deletes the file when the
                // progress reports cancellation.
                return; //cancelled
            }
            if(cancelled) {
                throw new DatabaseServiceException("Failed to save " + (wholeDatabase ? "all local documents" : "folder"), false);
            }

            // Only a whole-database export carries the hidden special folders; a folder export
            // carries the note type definitions used by its documents instead, unless input
            // documents are excluded.
            if(wholeDatabase) {
                writeSpecialRepositories(output);
            }
            else {
                if (!options.excludeInputDocuments) {
                    writeNoteTypes(output, collectNoteTypes(folder, folderPath));
                }
            }
            mainProgress.beginSubtask();
            output.finish(mainProgress);
        } catch(IOException e) {
            // An IOException after cancellation, such as the "Cancelled" thrown while copying
            // data, is not reported as a failure.
            if(!progress.isCanceled()) {
                throw new DatabaseServiceException(e, "Failed to save " + (wholeDatabase ? "all local documents" : "folder") + ": " + e.getMessage(), false);
            }
        } finally {
            // Progress is completed on every path, and a cancelled export has its partly written
            // file deleted.
            progress.setProgress(1);
            if(progress.isCanceled()) {
                file.delete();
                assert !file.exists() : "Failed to delete half written file!";
            }
        }
    }

    /**
     * Writes one specialRepositories element holding a child per hidden folder of the local root,
     * named after that folder and holding clones of its hidden elements, each tagged with its
     * name. The importer uses the child's name to find the hidden folder again. A database failure
     * is reported and nothing is written, and the rest of the export goes on.
     */
    private static void writeSpecialRepositories(ArchiveWriter output) throws IOException {
        SettingsFlusher.flush();
        final WritableDatabaseService root = com.nordedex.geneious.common.privateapi.LocalDatabase.getRoot();

        // write out hidden folders
        Element specialRepositoriesElement = new Element(SPECIAL_REPOSITORIES_ELEMENT);
        try {
            for(String hiddenRepositoryName : root.getHiddenFolderNames()) {
                Element repositoryElement = new Element(hiddenRepositoryName);
                specialRepositoriesElement.addContent(repositoryElement);
                WritableDatabaseService subRepository = root.getHiddenFolder(hiddenRepositoryName, false);
                for (String name : subRepository.getHiddenElementNames()) {
                    Element element = (Element)subRepository.getHiddenElement(name, ProgressListener.EMPTY).clone();
                    element.setAttribute(SPECIAL_REPOSITORY_NAME_ATTRIBUTE, name);
                    repositoryElement.addContent(element);
                }
            }
            output.writeElement(specialRepositoriesElement);
        } catch(DatabaseServiceException e) {
            ErrorReporter.report("Failed to save entire repository");
        }
    }

    /**
     * Wraps the definitions as specialRepositories containing annotationDefinitions, the nesting
     * ImportPlanner unpacks; an empty set writes nothing. A write failure is reported rather than
     * thrown, so the export goes on without the note types.
     */
    private static void writeNoteTypes(ArchiveWriter output, Set<NoteType> noteTypes) {
        if(noteTypes.isEmpty()) {
            return;
        }
        Element specialRepositoriesElement = new Element(SPECIAL_REPOSITORIES_ELEMENT);

        Element noteTypesElement = new Element(ANNOTATION_DEFINITIONS_ELEMENT);
        specialRepositoriesElement.addContent(noteTypesElement);
        for (NoteType type : noteTypes) {
            noteTypesElement.addContent((Element)type.toXML().clone());
        }
        try {
            output.writeElement(specialRepositoriesElement);
        } catch (IOException e) {
            ErrorReporter.report("Failed to export note types. " + e.getMessage());
        }
    }

    /**
     * Looks up the type of each note on the document and skips codes with no registered type; the
     * linked set drops repeats and keeps the order in which types are first seen.
     */
    private static Set<NoteType> getNoteTypes(AnnotatedPluginDocument document) {
        Set<NoteType> noteTypesInDoc = new LinkedHashSet<NoteType>();
        List<DocumentNote> allNotes = document.getDocumentNotes(false).getAllNotes();
        for (DocumentNote note : allNotes) {

            NoteType type = (NoteType) DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
            if (type != null) {
                noteTypesInDoc.add(type);
            }
        }
        return noteTypesInDoc;
    }

    /**
     * Gathers note types from every document in folder and its writable subfolders; a database
     * error ends the scan early and returns what was gathered up to that point.
     */
    private static Set<NoteType> collectNoteTypes(final WritableDatabaseService folder, String folderPath) {
        Set<NoteType> allNoteTypes = new LinkedHashSet<NoteType>();
        final Map<String, WritableDatabaseService> repositories = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            collectRepositories(folder, folderPath, repositories);
            for (String path : repositories.keySet()) {
                for (AnnotatedPluginDocument document : repositories.get(path).retrieve("")) {
                    allNoteTypes.addAll(getNoteTypes(document));
                }
            }
        } catch (DatabaseServiceException e) {
            // ignore
        }
        return allNoteTypes;
    }

    /**
     * @return the latest version of the given kind among the documents with these URNs, i.e. the
     *         oldest version that suits all of them; documents that cannot be found are skipped, and
     *         the running version is returned when none is found
     */
    public static com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion getRequiredVersion(com.nordedex.geneious.publicapi.documents.XMLSerializable.VersionSupportType versionSupportType, Set<URN> urns) {
        List<com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion> versions = new ArrayList<com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion>();
        for (URN urn : urns) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document != null) {
                versions.add(versionSupportType.getVersionSupport(document));
            }
        }
        com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion required = com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion.max(versions.toArray(new com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion[0]));
        return required == null ? com.nordedex.geneious.publicapi.plugin.Geneious.getMajorVersion() : required;
    }

    /**
     * Exports the whole local database with default options.
     */
    public static void exportFile(File file) throws DatabaseServiceException {
        exportToFile(file, null);
    }

    public static void exportDocuments(File file, List<AnnotatedPluginDocument> documents, ProgressListener progress) {
        exportDocumentsCore(file, null, documents, progress, new ExportOptions());
    }

    public static void exportDocumentsToStream(OutputStream outputStream, List<AnnotatedPluginDocument> documents, ProgressListener progress) {
        exportDocumentsCore(null, outputStream, documents, progress, new ExportOptions());
    }

    /**
     * With an import result, documents are exported relative to that result and the archive is
     * written uncompressed.
     */
    public static void exportDocumentsWithResult(File file, List<AnnotatedPluginDocument> documents, ProgressListener progress, ImportResult importResult) {
        ExportOptions options = new ExportOptions();
        options.setImportResult(importResult);
        if (importResult != null) {
            options.setCompress(false);
        }
        exportDocumentsCore(file, null, documents, progress, options);
    }

    /**
     * Exports the given documents as one flat list: each of them counts as directly exported, so
     * only strong references outside the list become reference-only entries. It writes to file
     * when file is non-null and to outputStream otherwise, and it reports errors instead of
     * throwing them.
     */
    public static void exportDocumentsCore(File file, OutputStream outputStream, List<AnnotatedPluginDocument> documents, ProgressListener progress, ExportOptions options) {
        SettingsFlusher.flush();

        AtomicInteger exportedCount = new AtomicInteger(0);
        Set<URN> urns = new LinkedHashSet<URN>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
        }
        try{
            CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 2);
            mainProgress.beginSubtask();
            ImportResult importResult = options.importResult;
            ArchiveWriter output;
            if (file == null) {
                output = new ArchiveWriter(options.compress, null, outputStream);
            } else {
                output = new ArchiveWriter(file, options.compress);
            }
            Map<URN, String> collections = new LinkedHashMap<URN, String>();
            // With an import result tied to a folder, each document stored below that folder gets
            // its path relative to it as collection, so it is recreated in the same subfolder.
            // E.g. an import folder ID R and a document folder ID R/A/B give "/A/B", which becomes
            // A/B after the leading slash is removed.
            if (importResult != null && importResult.getService() != null) {
                WritableDatabaseService importFolder = importResult.getService();
                for (AnnotatedPluginDocument document : documents) {
                    DatabaseService database = document.getDatabase();
                    if (database instanceof WritableDatabaseService) {
                        WritableDatabaseService writableDatabase = (WritableDatabaseService)database;
                        if (writableDatabase.getUniqueID().startsWith(importFolder.getUniqueID())) {
                            String collectionName = writableDatabase.getUniqueID().substring(importFolder.getUniqueID().length());
                            if (collectionName.startsWith("/")) {
                                collectionName = collectionName.substring(1);
                            }
                            collections.put(document.getURN(), collectionName);
                        }
                    }
                }
            }
            writeDocuments(output, urns, urns, collections, exportedCount, mainProgress, options);
            Set<NoteType> noteTypes = new LinkedHashSet<NoteType>();
            for (AnnotatedPluginDocument document : documents) {
                noteTypes.addAll(getNoteTypes(document));
            }
            writeNoteTypes(output, noteTypes);
            
            mainProgress.beginSubtask();
            output.finish(mainProgress);
        } catch(IOException e) {
            if(!progress.isCanceled()) {
                ErrorReporter.report("Error writing to file: " + e.getMessage());
            }
        } finally {
            progress.setProgress(1);
            if(progress.isCanceled()) {
                // In stream mode there is no file to delete, so the stream is closed instead.
                if (file == null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        ErrorReporter.report("Error trying to close output stream: " + e.getMessage());
                    }
                } else {
                    file.delete();
                    assert !file.exists() : "Failed to delete half written file!";
                }
            }
        }
    }

    /**
     * Writes every queued URN, plus any strong references found on the way, so that each document
     * comes after the references getFilteredReferences returns for it. The URN at the front is
     * taken; if some of its references are unwritten they are pushed to the front and the URN
     * moves to the back, otherwise it is written. Afterwards excludedDocument markers are written
     * for referenced documents and import inputs that were not written. On cancellation it sets
     * the count to -1 and returns false.
     */
    private static boolean writeDocuments(final ArchiveWriter output, Collection<URN> unwrittenUrns, Set<URN> directlyImportedUrns,
                                          Map<URN, String> cols, AtomicInteger exportedCount, ProgressListener progress,
                                          ExportOptions options) throws IOException, IllegalArgumentException {
        Set<URN> writtenUrns = new LinkedHashSet<URN>();
        LinkedList<URN> unwritten = new LinkedList<URN>(unwrittenUrns);
        // unwrittenSet is the membership test getFilteredReferences uses for pending documents;
        // entries are only ever added, so it also holds URNs that have already been written.
        Set<URN> unwrittenSet = new HashSet<URN>(unwrittenUrns);
        int total = unwritten.size();
        // Holds the first URN deferred since anything was last written or skipped, and is used to
        // detect reference cycles.
        URN lastNotWritten = null;
        double lastPercentage = 0;
        Set<URN> writtenDocuments = new LinkedHashSet<URN>();
        Map<URN, Boolean> excludedDocuments = new LinkedHashMap<URN, Boolean>();
        Set<URN> excludedInputDocuments = new LinkedHashSet<URN>();
        // Every key of the import result's URN mapping starts as a candidate excluded input; keys
        // that get written are removed again at the write step.
        if (options.importResult != null) {
            excludedInputDocuments.addAll(options.importResult.getUrnMapping().keySet());
        }

        while(!unwritten.isEmpty()) {
            URN urn = unwritten.removeFirst();
            // A URN queued more than once, e.g. as a reference of two documents, is dropped after
            // its first write, and the progress total shrinks by one.
            if (writtenUrns.contains(urn)) {
                total--;
                lastNotWritten = null;
                continue;
            }
            AnnotatedDocument document = (AnnotatedDocument) DocumentUtilities.getDocumentByURN(urn);
            String collection = cols.get(urn);
            // A directly exported URN is visible; any other URN is a folder view if it has a
            // folder label and reference only if it has none.
            boolean isReferenceOnly = !directlyImportedUrns.contains(urn) && collection == null;
            boolean isFolderView = !directlyImportedUrns.contains(urn) && collection != null;
            // A URN with no local document is marked as written, so later references to it are not
            // retried, and the export goes on without it.
            if(document == null) {
                writtenUrns.add(urn);
                total--;
                Log.warning("Document with urn " + urn + (isReferenceOnly? " (reference)" : "(visible)") + " not found");
                lastNotWritten = null;
                continue;
            }

            // Referenced documents that are not descendant operation records become excluded
            // candidates flagged with excludeInputDocuments, overwriting any earlier flag;
            // descendant records become candidates flagged false only if not already present.
            List<URN> childRecords = new ArrayList<URN>(document.getReferencedDocuments());
            childRecords.removeAll(document.getDescendantOperationRecords());
            for (URN childRecordUrn : childRecords) {
                excludedDocuments.put(childRecordUrn, options.excludeInputDocuments);
            }
            for (URN descendantRecord : document.getDescendantOperationRecords()) {
                if (!excludedDocuments.containsKey(descendantRecord)) {
                    excludedDocuments.put(descendantRecord, false);
                }
            }
            // excludeInputDocuments decides how far the references that must come before this
            // document are narrowed; see getFilteredReferences.
            Set<URN> implicitReferencedDocuments = getFilteredReferences(document, options.excludeInputDocuments, unwrittenSet);

            if (implicitReferencedDocuments.contains(urn)) {
                Log.warning("Document references itself: " + urn);
                implicitReferencedDocuments.remove(urn);
            }

            // waitForRefs stays true only when every filtered reference has already been written,
            // and total grows by one for each reference queued.
            boolean waitForRefs = true;
            for(URN implicitRef : implicitReferencedDocuments) {
                if(!writtenUrns.contains(implicitRef)) {
                    // Pushing to the front makes the reference the next URN handled, so in a chain
                    // A to B to C the three are written C, B, A.
                    unwritten.addFirst(implicitRef);
                    unwrittenSet.add(implicitRef);
                    waitForRefs = false;
                    total++;
                }
            }

            // all references have been written, so this one can be written now
            if(waitForRefs) {
                writtenDocuments.add(document.getURN());
                writeDocument(output, document, collection, isReferenceOnly, isFolderView, options);
                excludedInputDocuments.remove(document.getURN());
                exportedCount.incrementAndGet();
                writtenUrns.add(urn);
                lastNotWritten = null;
                // The fraction is taken over the current total, which grows as references are
                // found, so it is reported only when it rises; e.g. after 5/10 = 0.5, a later 6/14
                // = 0.43 is not shown.
                double percentage = (double) exportedCount.get()/total;
                if(percentage > lastPercentage) {
                    progress.setProgress(percentage);
                    lastPercentage = percentage;
                }
                // Cancellation is checked only after a write, so a cancelled export stops right
                // after its last written element.
                if(progress.isCanceled()) {
                    exportedCount.set(-1);
                    return false;
                }
            }
            else {
                // A deferred URN goes to the back so the references queued in front of it are
                // handled first.
                unwritten.addLast(urn);
                unwrittenSet.add(urn);
                // make sure we don't go for ever
                if(lastNotWritten == null) {
                    lastNotWritten = urn;
                }
                else if(lastNotWritten.equals(urn)) {
                    // Reaching the same first-deferred URN again with nothing written in between
                    // means no progress is possible: for A and B referencing each other, A is
                    // deferred, then B, then A again, and this throws.
                    throw new IllegalArgumentException("Circular document references detected");
                }
            }
        }
        // Import-result inputs that were never written are recorded by their source URN as
        // original inputs, then counted as written so they are not written a second time as plain
        // excluded documents.
        for (URN documentURN : excludedInputDocuments) {
            URN sourceUrn = options.importResult.findBySource(documentURN).sourceUrn;
            writeExcludedDocument(output, sourceUrn, true);
            writtenDocuments.add(documentURN);
        }
        for (URN documentURN : writtenDocuments) {
            excludedDocuments.remove(documentURN);
        }
        // The remaining candidates are referenced but not in the archive; each flag tells the
        // importer whether to map the URN to itself.
        for (Map.Entry<URN, Boolean> entry : excludedDocuments.entrySet()) {
            writeExcludedDocument(output, entry.getKey(), entry.getValue());
        }
        return true;
    }

    /**
     * Returns the strong references that must be written before document. With
     * includeImmediateChildren false, with no references, or with a parent operation record and
     * exactly one reference, all strong references are returned. Otherwise only the parent record
     * and references already pending in the export are kept; e.g. references {P, X, Y} with parent
     * P and only X pending give {P, X}.
     */
    private static Set<URN> getFilteredReferences(AnnotatedPluginDocument document, boolean includeImmediateChildren, Set<URN> pendingDocs) {
        Set<URN> implicitRefs = document.getStronglyReferencedDocuments();
        if(!includeImmediateChildren || implicitRefs.isEmpty()) {
            return implicitRefs; //nothing more to do here.  return all the implicit references.
        }

        URN parentRecord = document.getParentOperationRecord();
        if (parentRecord != null && implicitRefs.size() == 1) {
            return implicitRefs;
        }

        Set<URN> filteredReferences = new HashSet<URN>();
        for (URN ref : document.getStronglyReferencedDocuments()) {
            if (ref.equals(parentRecord) || pendingDocs.contains(ref)) {
                filteredReferences.add(ref);
            }
        }
        return filteredReferences;
    }

    /**
     * Imports into the local root and shows a progress frame only when loadDocuments is true.
     */
    public static boolean importFile(File file, boolean ignoreDuplicates, boolean loadDocuments) {
        SettingsFlusher.flush();
        ImportOptions options = new ImportOptions().setIgnoreDuplicates(ignoreDuplicates);
        return importFileWithProgress(file, com.nordedex.geneious.common.privateapi.LocalDatabase.getRoot(), options, loadDocuments);
    }

    /**
     * Turns one top-level archive element into stored documents. An originalDocument is held by id
     * until a document element refers to it, while document and fullDocument elements are rebuilt
     * and stored in a folder under their collection path, in the hidden reference folder, or in
     * the callback. References in the element are first rewritten through urnMap, and each URN
     * change is recorded in urnMap and importResult so later elements point at the new documents.
     * Returns false when the document XML cannot be read.
     */
    private static boolean importElement(Element element, WritableDatabaseService folder, DocumentFileImporter.ImportCallback callback,
                                         List<AnnotatedPluginDocument> documents, Map<String, Element> elementsByOriginalId, BiMap<URN,
            URN> urnMap, ImportResult importResult, List<AnnotatedPluginDocument> importedDocuments,
                                         WritableDatabaseService referenceFolder, FileDataResolver fileDataResolver, ProgressListener progress, ImportPlanner importPlanner, ImportOptions options) throws DatabaseServiceException {
        
        boolean result = true;
        URN originalUrn = null;
        // The URN read here, before remapping, is the key the planner used; its mapped value is
        // used only for a callback import, which has no folder.
        if(element.getName().equals(FULL_DOCUMENT_ELEMENT)) {
            URN ogUrn = AnnotatedDocumentImplementation.updateUrnInXml(element, null);
            if(ogUrn != null) {
                originalUrn = urnMap.get(ogUrn);
            }
        }
        // changed any document references so that we are referencing the new documents and not the old ones
        com.nordedex.core.io.UrnRemapper.remapElement(element, urnMap);
        if(element.getName().equals("originalDocument")) {
            // save the original document in a map, it will be added when we next see the processed version
            String id = element.getAttributeValue("id");
            // Only the first child element is kept, under the id that document elements give in
            // their originalDocumentRepositoryID attribute.
            if(element.getChildren().size() > 0) {
                Object firstChild = element.getChildren().get(0);
                if(firstChild instanceof Element) {
                    elementsByOriginalId.put(id, (Element) firstChild);
                }
            }
        }
        else {
            // otherwise we are creating a document from this element
            String collectionName = element.getAttributeValue("collection");
            WritableDatabaseService destinationFolder = folder;
            // create a folder if necessary for document collections to go into
            if(destinationFolder != null && collectionName != null && collectionName.length() > 0) {
                // Each '/'-separated segment is passed to createChildFolder on the folder from the
                // previous segment, e.g. "A/B" goes to A and then to B inside A. Only a slash
                // after index 0 splits, so "/A" stays one segment.
                while(collectionName.length() > 0) {
                    // name goes up to first slash
                    String name = collectionName;
                    String next = "";
                    int firstIndex = collectionName.indexOf('/');
                    if(firstIndex > 0) {
                        next = collectionName.substring(firstIndex+1);
                        name = collectionName.substring(0, firstIndex);
                    }
                    destinationFolder = destinationFolder.createChildFolder(legalFileName(name));
                    collectionName = next;
                }
            }
            Set<String> duplicateCheckFolderNames = new LinkedHashSet<String>();
            // Names of documents already in the destination folder; a full document with one of
            // these names is later treated as reference only and so removed after the file.
            // destinationFolder is not null here, because importFilesCore rejects ignoreDuplicates
            // with a callback and otherwise supplies a folder.
            if (options.ignoreDuplicates) {
                List<AnnotatedPluginDocument> docsInFolder = destinationFolder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for (AnnotatedPluginDocument docInFolder : docsInFolder) {
                    duplicateCheckFolderNames.add(docInFolder.getName());
                }
            }

            if(element.getName().equals("document")) {
                // add the stored original element to the document
                String originalId = element.getAttributeValue(ORIGINAL_REPOSITORY_ID_ATTRIBUTE);
                // The stored element is cloned because it still sits inside its originalDocument
                // element and JDOM allows only one parent.
                if(originalId != null) {
                    Element originalKidding = new Element("originalElement");
                    originalKidding.addContent((Element) elementsByOriginalId.get(originalId).clone());
                    element.addContent(originalKidding);
                }
                AnnotatedDocument document;
                try {
                    document = new AnnotatedDocumentImplementation();
                    document.fromXML(element);
                } catch (XMLSerializationException e) {
                    result = false;
                    document = null;
                }
                if(document != null) {
                    URN documentURN = document.getURN();

                    // Without a callback the document is copied into the folder, unless duplicates
                    // are ignored and the database already holds its URN; with a callback it is
                    // handed over as read.
                    if(callback == null) {
                        if(!options.ignoreDuplicates || !destinationFolder.containsDocumentAnywhereWithinDatabase(documentURN)) {
                            AnnotatedPluginDocument addedDocument = destinationFolder.addDocumentCopy(document, ProgressListener.EMPTY);
                            if(documents != null) {
                                documents.add(addedDocument);
                            }
                        }
                        else {
                            Log.info("already have document " + documentURN + " , skipping it");
                        }
                    }
                    else {
                        // add it to the list in the callback
                        callback.addDocument(document);
                    }
                }
            }
            else if(element.getName().equals(FULL_DOCUMENT_ELEMENT)) {
                // A replace revision number means this document should overwrite a local document
                // if that one is still at the recorded revision.
                String revisionNumberAttribute = element.getAttributeValue(REPLACE_REVISION_NUMBER_ATTRIBUTE);
                int revisionNumber = -1;
                if (revisionNumberAttribute != null) {
                    revisionNumber = Integer.parseInt(revisionNumberAttribute);
                }
                // Missing attributes read as false, so an element without them is imported as a
                // visible document.
                boolean isReferenceOnly = Boolean.valueOf(element.getAttributeValue(IS_REFERENCE_ONLY_ATTRIBUTE, Boolean.toString(false)));
                boolean isFolderView = Boolean.valueOf(element.getAttributeValue(IS_FOLDER_VIEW_ATTRIBUTE, Boolean.toString(false)));

                // resolve the file data references of the original element
                 Element originalElement = element.getChild("originalElement");
                 // Archive keys are swapped for the paths of the unpacked temporary files, unless
                 // file data references are kept as they are.
                 if (!options.keepFileDataReferences) {
                     resolveFileData(originalElement, fileDataResolver);
                 }
                // remove the original ID as it isnt needed
                element.removeAttribute(ORIGINAL_REPOSITORY_ID_ATTRIBUTE);
                // The additional XML wrappers are pulled out before the element is read and
                // applied to the document only after it has been built.
                List<Element> perUserAdditionalXml = extractAdditionalXml(element, true);
                List<Element> globalAdditionalXml = extractAdditionalXml(element, false);
                AnnotatedDocument document = new AnnotatedDocumentImplementation();
                // URN to use when the element does not supply one
                URN defaultRepositoryID;
                // Only a callback import, which has no folder, falls back to the URN the planner
                // chose.
                if(folder == null && originalUrn != null) {
                    defaultRepositoryID = originalUrn;
                } else {
                    defaultRepositoryID = URN.generateUniqueLocalURN();
                }
                // originalDocumentUrn is the URN the element is read under; it is compared later
                // with the stored document's URN to record any change.
                URN originalDocumentUrn = AnnotatedDocumentImplementation.updateUrnInXml(element, defaultRepositoryID);
                try {
                    document.fromXML(element);
                } catch (XMLSerializationException e) {
                    // A read failure only clears result, so the later storing steps are skipped
                    // and the method returns false without throwing.
                    result = false;
                }

                // remove descendant operation records of excluded documents
                List<URN> descendantOperationRecords = document.getDescendantOperationRecords();
                // Descendant records that the archive excluded and that got no new URN are removed
                // from the document, because they are neither in the archive nor mapped to a local
                // document.
                for (URN descendantOperationRecord : descendantOperationRecords) {
                    if (importPlanner.pendingUrns.contains(descendantOperationRecord)) {
                        AnnotatedDocumentImplementation implDocument = (AnnotatedDocumentImplementation) document;
                        implDocument.removeDescendantOperationRecord(descendantOperationRecord);
                    }
                }

                if(result) {
                    restoreAdditionalXml(document, perUserAdditionalXml, true);
                    restoreAdditionalXml(document, globalAdditionalXml, false);

                    // change all the note references to point to the newly imported document
                    Set<NoteReference> fixedNotes = new LinkedHashSet<NoteReference>();
                    // The set keeps notes that map to the same target only once.
                    for(NoteReference note : ((AnnotatedDocumentImplementation)document).getNoteReferences()) {
                        fixedNotes.add(new NoteReference(com.nordedex.core.io.UrnRemapper.remapUrn(note.getDocumentUrn(), urnMap), note.getNoteId()));
                    }
                    ((AnnotatedDocumentImplementation)document).setNoteReferences(fixedNotes);


                    // A name clash with the destination folder turns the document into a
                    // reference-only import, so it is stored for the moment and removed after the
                    // file.
                    if (options.ignoreDuplicates && duplicateCheckFolderNames.contains(document.getName())) {
                        isReferenceOnly = true;
                    }

                    boolean isUpdatingExistingDocument = false;
                    if (revisionNumber >= 0) {
                        AnnotatedPluginDocument existingDocument = DocumentUtilities.getDocumentByURN(originalDocumentUrn);
                        if (existingDocument != null) {
                            // Overwriting happens only when the local document is still at the
                            // exported revision and is in the local repository; from then on the
                            // local document object replaces the parsed one in every later step.
                            if (existingDocument.getRevisionNumber() == revisionNumber && existingDocument.isInLocalRepository()) {
                                try {
                                    ((AnnotatedDocumentImplementation)existingDocument).copyFromNewerRevision(document);
                                } catch (DocumentOperationException e) {
                                    throw new DatabaseServiceException(e, e.getMessage(), false);
                                }
                                document = (AnnotatedDocument) existingDocument;
                                isUpdatingExistingDocument = true;
                            } else {
                                // the existing document changed in the meantime, so import a new copy
                                originalUrn = null;
                                Log.warning("input document '" + document.getName() + "' changed while operation was in progress. And the operation made changes to the input document at the same time. Since the conflict can't be resolved, branching new copy of document.");
                            }
                        }
                    }

                    // Operation records lose outputs that the archive excluded, and the document
                    // is renamed if its name is in options.existingNames.
                    removeExcludedOutputs(importPlanner, document);

                    renameIfDuplicate(options, document);

                    // Reference-only documents go to the hidden reference folder and are listed in
                    // importedDocuments for removal after the file; an overwritten local document
                    // is neither added again nor listed, unless a callback is used.
                    if(isReferenceOnly) {
                        if(callback == null && !isUpdatingExistingDocument) {
                            document = (AnnotatedDocument) referenceFolder.addDocumentCopyWithProperties(document, progress, null);
                        }
                        if(callback != null || !isUpdatingExistingDocument) {
                            importedDocuments.add(document);
                        }
                    }
                    else {
                        if(callback == null) {
                            if(!isUpdatingExistingDocument) {
                                // A folder view is set on the folder instead of being added as a
                                // document, so the document object is not replaced by a stored
                                // copy.
                                if (isFolderView) {
                                    destinationFolder.setFolderViewDocument(document, progress);
                                } else {
                                   document = (AnnotatedDocument) destinationFolder.addDocumentCopyWithProperties(document, progress, null);
                                }
                            }
                        }
                        else {
                            // add it to the list in the callback
                            List<AnnotatedPluginDocument> implicitDocuments = new ArrayList<AnnotatedPluginDocument>();
                            for(URN reference : document.getReferencedDocuments()) {
                                AnnotatedPluginDocument ref = DocumentUtilities.getDocumentByURN(reference);
                                if (ref != null) {
                                    implicitDocuments.add(ref);
                                }
                            }
                            document.keepDocumentsInMemory(implicitDocuments);
                            callback.addDocument((AnnotatedDocument) document);
                        }
                        if(documents != null) {
                            documents.add(document);
                        }
                    }

                    // Inputs that the archive excluded but that exist locally get this record
                    // added as a descendant and are saved.
                    addDescendantRecords(importPlanner, document);

                    // document may have been changed by either addDocument(...) or addDocumentCopy(...), so get the latest urn
                    URN newUrn = document.getURN();
                    // Storing a copy can give the document a new URN; the change goes into urnMap,
                    // so later elements and note references follow it, and into importResult with
                    // the stored revision. If the URN is unchanged but the planner mapped a
                    // different source to it, the pair is recorded through the inverse of urnMap,
                    // unless an entry for it already exists.
                    if (!newUrn.equals(originalDocumentUrn)) {
                        urnMap.put(originalDocumentUrn, newUrn);
                        importResult.addEntry(originalDocumentUrn, newUrn, document.getRevisionNumber());
                    } else if (importResult.findBySource(newUrn) == null && urnMap.containsValue(newUrn)) {
                        importResult.addEntry(urnMap.inverse().get(newUrn), newUrn, document.getRevisionNumber());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends " Copy", then " Copy 2", " Copy 3" and so on until the name is not in
     * options.existingNames; e.g. with {X, X Copy, X Copy 2} taken, X becomes "X Copy 3". A null
     * set leaves names unchanged.
     */
    private static void renameIfDuplicate(ImportOptions options, AnnotatedDocument document) {
        Set<String> duplicateCheckFolderNames = options.existingNames;
        if (duplicateCheckFolderNames != null && duplicateCheckFolderNames.contains(document.getName())) {
            String newName = null;
            if (duplicateCheckFolderNames.contains(document.getName())) {
                int count = 2;
                newName = document.getName() + " Copy";
                while (duplicateCheckFolderNames.contains(newName)) {
                    // From the second numbered attempt on, the previous number is cut off at the
                    // last space before the next one is appended.
                    if (count != 2) {
                        newName = newName.substring(0, newName.lastIndexOf(' '));
                    }
                    newName += " " + count;
                    count++;
                }
            }
            document.setName(newName);
        }
    }

    /**
     * For an operation record, drops the output documents that the archive excluded, so the record
     * does not list outputs that were left out.
     */
    private static void removeExcludedOutputs(ImportPlanner importPlanner, AnnotatedDocument document) {
        if (OperationRecordDocument.class.isAssignableFrom(document.getDocumentClass())) {
            OperationRecordDocument opDocument = (OperationRecordDocument) document.getDocumentOrCrash();
            for (URN outputUrn : opDocument.getOutputDocuments()) {
                if (importPlanner.excludedUrns.contains(outputUrn)) {
                    opDocument.removeOutputDocument(outputUrn);
                }
            }
        }
    }

    /**
     * For an operation record, adds it as a descendant record on each excluded input that exists
     * locally and saves that input, so the link persists; inputs that are in the archive are not
     * touched here.
     */
    private static void addDescendantRecords(ImportPlanner importPlanner, AnnotatedDocument document) {
        if (OperationRecordDocument.class.isAssignableFrom(document.getDocumentClass())) {
            OperationRecordDocument opDocument = (OperationRecordDocument) document.getDocumentOrCrash();
            for (URN inputUrn : opDocument.getInputDocuments()) {
                if (importPlanner.excludedUrns.contains(inputUrn)) {
                    AnnotatedPluginDocument inputDocument = DocumentUtilities.getDocumentByURN(inputUrn);
                    if (inputDocument != null) {
                        inputDocument.addDescendantOperationRecord(document.getURN());
                        inputDocument.save();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the key map from the extracted elements and removes the key attribute
     * buildAdditionalXml added, so stored elements do not carry it. A null list, when the archive
     * had no wrapper for this scope, stores nothing.
     */
    private static void restoreAdditionalXml(AnnotatedDocument resultDocument, List<Element> additionalXmlElements, boolean perUser) throws DatabaseServiceException
    {
        if (additionalXmlElements == null) {
            return;
        }
        Map<String, ElementProvider> xmlMap = new HashMap<String, ElementProvider>();
        for (Element additionalXmlElement : additionalXmlElements) {
            String key = additionalXmlElement.getAttributeValue(ADDITIONAL_XML_KEY_ATTRIBUTE);
            additionalXmlElement.removeAttribute(ADDITIONAL_XML_KEY_ATTRIBUTE);
            xmlMap.put(key, new InMemoryElementProvider(additionalXmlElement));
        }
        try {
            ((AnnotatedDocumentImplementation)resultDocument).setAdditionalXml(xmlMap, perUser, ProgressListener.EMPTY);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Couldn't save additional xml for document " + resultDocument.getName() + ", " + resultDocument.getURN(), false);
        }
    }

    /**
     * Finds the additionalXml wrapper whose perUser attribute matches, detaches it from the
     * document element and returns its children, or null when there is none. A missing perUser
     * attribute reads as false, so such a wrapper is taken as global.
     */
    private static List<Element> extractAdditionalXml(Element documentElement, boolean perUser) {
        List additionalXmlChildren = documentElement.getChildren(ADDITIONAL_XML_ELEMENT);
        assert additionalXmlChildren.size() <= 2;
        for (Object o : additionalXmlChildren) {
            Element additionalXmlElement = (Element)o;
            boolean isPerUser = Boolean.valueOf(additionalXmlElement.getAttributeValue(PER_USER_ATTRIBUTE)).booleanValue();
            if (isPerUser == perUser) {
                documentElement.removeContent(additionalXmlElement);
                return additionalXmlElement.getChildren();
            }
        }
        return null;
    }

    /**
     * annotationDefinitions counts on its own as well as inside specialRepositories, so both
     * nestings are accepted.
     */
    private static boolean isSpecialElement(Element element) {
        String name = element.getName();
        return name.equals(SPECIAL_REPOSITORIES_ELEMENT) || name.equals(ANNOTATION_DEFINITIONS_ELEMENT);
    }

    /**
     * Applies one special-repository element. Note type definitions are registered, skipping
     * entries that fail to parse and, when preservePerUserDefinitions is set, codes that are
     * already defined. documentsOnlyReferenced is ignored, and any other name is taken as a hidden
     * folder of the local root, where each child becomes a hidden element, stored under its name
     * if it has one.
     */
    private static void detachUnused(Element element, boolean preservePerUserDefinitions) throws DatabaseServiceException {
        SettingsFlusher.flush();

        WritableDatabaseService querySpecialsOn = com.nordedex.geneious.common.privateapi.LocalDatabase.getRoot();
        String folderName = element.getName();
        for(Object kid : element.getChildren()) {
            if(!(kid instanceof Element)) {
                continue;
            }
            Element child = (Element) kid;
            if(folderName.equals(ANNOTATION_DEFINITIONS_ELEMENT)) {
                NoteType noteType = new NoteType();
                try {
                    noteType.fromXML(child);
                } catch (XMLSerializationException e) {
                    ExceptionLogger.log("Failed to load note type", e);
                    continue;
                }
                if (preservePerUserDefinitions && NoteTypeStorage.getNoteTypeStorage().getNoteType(noteType.getCode()) != null) {
                    continue;
                }
                NoteTypeStorage.getNoteTypeStorage().setNoteType(noteType);
            }
            else if(folderName.equals("documentsOnlyReferenced")){
                // nothing to import for this folder
            }
            else {
                WritableDatabaseService folder = querySpecialsOn.getHiddenFolder(folderName, false);
                String name = child.getAttributeValue(SPECIAL_REPOSITORY_NAME_ATTRIBUTE);
                if(name != null) {
                    // The name attribute was added by writeSpecialRepositories and is removed
                    // before the element is stored.
                    child.removeAttribute(SPECIAL_REPOSITORY_NAME_ATTRIBUTE);
                    folder.addHiddenElement(name, child, ProgressListener.EMPTY);
                }
                else {
                    folder.addHiddenElement(child, ProgressListener.EMPTY);
                }
            }
        }
    }

    private static void detachElement(Element child) {
        assert child.getParentElement() == null;
        if(child.getParentElement() != null) {
            child.getParentElement().removeChild(child.getName(), child.getNamespace());
        }
    }

    /**
     * Second-pass listener: imports each top-level element of a file through importElement and
     * keeps state across all files. That state is the import result, the failure count with the
     * first error, the data-file map parseFile fills, and the reference-only documents to delete
     * after each file.
     */
    private static class ImportHandler implements ElementListener {
        /**
         * DatabaseServiceExceptions from importElement are counted here instead of stopping the
         * parse, so the remaining elements are still imported.
         */
        int failureCount = 0;
        DatabaseServiceException firstError = null;
        final WritableDatabaseService folder;
        private ImportPlanner importPlanner;
        final DocumentFileImporter.ImportCallback callback;
        final List<AnnotatedPluginDocument> documents;
        final Map<String, Element> elementsByOriginalId;
        final List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
        final BiMap<URN, URN> urnMap;
        private CompositeProgressListener progress;
        /**
         * Maps archive entry names to the paths of unpacked temporary files; parseFile fills it
         * before the XML entry is parsed, so keys resolve by the time documents arrive.
         */
        final Map<String, String> fileDataByKey = new LinkedHashMap<String, String>();
        final ImportResult importResult;
        private ImportOptions options;
        /**
         * A key that was not unpacked gives null, which makes resolveFileData fail with a
         * DatabaseServiceException.
         */
        private final FileDataResolver fileDataResolver = new FileDataResolver() {
            public String resolve(String fileDataKey) {
                if (options.keepFileDataReferences) {
                    return fileDataKey;
                }
                return fileDataByKey.get(fileDataKey);
            }
        };

        private WritableDatabaseService referenceFolder;

        ImportHandler(WritableDatabaseService folder, DocumentFileImporter.ImportCallback callback,
                      List<AnnotatedPluginDocument> documents, Map<String, Element> elementsByOriginalId, BiMap<URN, URN> urnMap, int progressSegments, ProgressListener progress, ImportPlanner importPlanner, ImportOptions options) throws DatabaseServiceException
        {
            this.options = options;
            this.folder = folder;
            this.importPlanner = importPlanner;
            importResult = ImportResult.successFor(folder);
            this.callback = callback;
            this.documents = documents;
            this.elementsByOriginalId = elementsByOriginalId;
            this.urnMap = urnMap;
            // One progress segment for each full document, using the count the planner found.
            this.progress = new CompositeProgressListener(progress, progressSegments);
            WritableDatabaseService getReferenceFolderFromDatabase = folder;
            // Reference-only documents go to a hidden folder of the target; a callback import has
            // no folder, so none is created.
            if (getReferenceFolderFromDatabase != null) {
                referenceFolder = getReferenceFolderFromDatabase.getHiddenFolder("referencedOnlyImportFolder", true);
            }
        }

        /**
         * Each full document starts the next progress segment and is imported with it; other
         * elements get an empty listener.
         */
        public void elementMatched(String path, Element element) throws JDOMException {
            // detach to save memory
            detachElement(element);

            ProgressListener progress = ProgressListener.EMPTY;
            if(element.getName().equals(FULL_DOCUMENT_ELEMENT)) {
                this.progress.beginSubtask();
                progress = this.progress;
                String documentVersion = element.getAttribute("version").getValue();
                // A document version newer than this build's shows a warning, once for each such
                // element.
                if(com.nordedex.utilities.VersionNumberUtilities.compare(documentVersion, AnnotatedDocumentImplementation.getVersionString()) > 0) {
                    Dialogs.showMessageDialog("You are importing a file from a newer version of Geneious.\n" +
                              "Some features may not function correctly.\n" +
                              "\nGeneious's document version: " + AnnotatedDocumentImplementation.getVersionString() +
                              "\nThis document's document version: " + documentVersion);
                }
            }

            try {
                importElement(element, folder, callback, documents, elementsByOriginalId, urnMap, importResult, importedDocuments, referenceFolder, fileDataResolver, progress, importPlanner, options);
            } catch(DatabaseServiceException e) {
                // While the folder is shutting down, errors are still counted but not printed.
                if(folder == null || !folder.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                failureCount++;
                if(firstError == null) {
                   firstError = e;
                }
            }
        }

        public int getFailureCount() {
            return failureCount;
        }

        public DatabaseServiceException getFirstError() {
            return firstError;
        }

        /**
         * Removes every reference-only document collected so far from the hidden folder; a
         * callback import stored none, so nothing is removed.
         */
        public void removeReferencedOnlyDocuments() throws DatabaseServiceException {
            if(callback == null) {
                // now delete the non visible reference only documents
                for(AnnotatedPluginDocument referenceOnlyDocument : importedDocuments) {
                    referenceFolder.removeDocument(referenceOnlyDocument, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Second pass over the files: runs ImportHandler over each file's XML with the URN map the
     * planner built for that file, reports the first error after all files, and returns the
     * collected import result. Progress is split in half between reading files and importing
     * documents.
     */
    private static ImportResult importPlanned(List<File> files, WritableDatabaseService folder, DocumentFileImporter.ImportCallback callback,
                                              List<AnnotatedPluginDocument> documents, ProgressListener progress, int totalDocuments,
                                              Map<File, Map<URN, URN>> urnMapsByFile, ImportPlanner importPlanner, ImportOptions options) {
        Map<String, Element> elementsByOriginalId = new LinkedHashMap<String, Element>();
        BiMap<URN, URN> urnMap = HashBiMap.create();
        List<ProgressListener> splitProgress = com.nordedex.utilities.Utils.createSplitProgress(progress, 2);
        CompositeProgressListener fileProgress = CompositeProgressListener.forFiles(splitProgress.get(0), files);
        ProgressListener documentProgress = splitProgress.get(1);
        String errorMessage = null;
        Exception error = null;
        ImportHandler importHandler = null;
        try {
            importHandler = new ImportHandler(folder, callback, documents, elementsByOriginalId, urnMap, totalDocuments, documentProgress, importPlanner, options);
            for (File file : files) {
                // urnMap is the map the handler shares, so it is refilled for each file rather
                // than replaced.
                urnMap.clear();
                urnMap.putAll(urnMapsByFile.get(file));
                try {
                    // With keepFileDataReferences no map is passed, so data entries are not
                    // unpacked.
                    parseFile(file, importHandler, Collections.singletonList(ELEMENT_PATH_FILTER), fileProgress, options.keepFileDataReferences ? null : importHandler.fileDataByKey);
                } catch(ImportAbortedException ex) {
                    return ImportResult.nothingImported();
                } catch(JDOMException ex) {
                    if(folder != null && folder.hasShutdownOrStartedShuttingDown()) {
                        continue;
                    }
                    ex.printStackTrace();
                    errorMessage = "Failed to import from " + file.getName();
                    error = ex;
                } finally {
                    // record the planned URN changes that no imported document recorded
                    for (Map.Entry<URN, URN> entry : urnMap.entrySet()) {
                        // These entries use revision 0 because no document was stored for them;
                        // identity mappings, such as original inputs, are not recorded.
                        if (importHandler.importResult.findBySource(entry.getKey()) == null && !entry.getKey().equals(entry.getValue())) {
                            importHandler.importResult.addEntry(entry.getKey(), entry.getValue(), 0);
                        }
                    }
                    // Runs after every file, including one that failed, so temporary reference
                    // documents do not stay in the hidden folder.
                    importHandler.removeReferencedOnlyDocuments();
                }
            }
            int failureCount = importHandler.getFailureCount();
            DatabaseServiceException firstError = importHandler.getFirstError();
            // E.g. 3 failures give "Failed to import 3 documents" followed by the first error's
            // message.
            if(failureCount > 0) {
                errorMessage = "Failed to import " + failureCount + " document" + (failureCount == 1 ? "" : "s") + " to database.\nReason: " + firstError.getMessage();
                error = firstError;
            }
        } catch(DatabaseServiceException ex) {
            errorMessage = "Failed to import\nReason: " + ex.getMessage();
            error = ex;
        }
        // Cancellation takes precedence over errors and returns an empty result.
        if(progress.isCanceled()) {
            return ImportResult.nothingImported();
        }
        if(errorMessage != null) {
            if(folder != null && folder.hasShutdownOrStartedShuttingDown()) {
                return ImportResult.nothingImported();
            }
            return ImportResult.failure(errorMessage, error);
        }
        return importHandler.importResult;
    }

    /**
     * Carries a DatabaseServiceException out of a listener, whose elementMatched may only throw
     * JDOMException.
     */
    private static class RepositoryJDOMException extends JDOMException {
        DatabaseServiceException cause;

        DatabaseServiceException getUnderlyingException() {
            return cause;
        }
        
        RepositoryJDOMException(DatabaseServiceException ex) {
            super(ex.getMessage(), ex);
            cause = ex;
        }
    }

    /**
     * Folder names read from the archive go through this in both passes before a folder is
     * created.
     */
    private static String legalFileName(String subFolder) {
        return FileUtilities.getLegalFileName(subFolder, "_");
    }


    /**
     * Signals that the user cancelled while a file was being unpacked or read; callers return an
     * empty result.
     */
    static class  ImportAbortedException extends Exception {
    }

    /**
     * Reads one archive file and hands each element matching elementPathSet to elementListener. A
     * zip is read from its first entry, and when fileDataByKey is given the other entries are
     * first unpacked into temporary files keyed by entry name. A gzip file is decompressed, and
     * anything else is read as plain XML. Cancellation ends in ImportAbortedException, and read
     * errors reach the caller as JDOMException.
     */
    private static void parseFile(File file, ElementListener elementListener, List<String> elementPathSet, ProgressListener progress, Map<String, String> fileDataByKey) throws JDOMException, ImportAbortedException, DatabaseServiceException {
        InputStream in = null;
        ZipFile zipFile = null;
        long length = -1;
        Reader fileReader = null;
        try {
            if(isZipFile(file)) {
                // get the first entry in the zip file, the remaining entries are data files
                zipFile = new ZipFile(file);
                Enumeration entries = zipFile.entries();
                // The XML is taken from the first entry, the order ArchiveWriter writes; e.g.
                // entries xml, fileData.0 and fileData.1 leave two data files.
                ZipEntry entry = (ZipEntry) entries.nextElement();
                length = entry.getSize();
                in = zipFile.getInputStream(entry);
                if(fileDataByKey != null) {
                    // size() - 1 is the number of data entries after the XML entry.
                    int number = zipFile.size() - 1;
                    if(number > 0) {
                        // When there are data files, unpacking takes the first half of the
                        // progress and parsing the second, which is why progress is replaced after
                        // the loop.
                        CompositeProgressListener zipProgress = new CompositeProgressListener(progress, 2);
                        zipProgress.beginSubtask();
                        CompositeProgressListener fileProgress = new CompositeProgressListener(zipProgress, number);
                        int index = 0;
                        while(entries.hasMoreElements()) {
                            if(fileProgress.isCanceled()) {
                                throw new ImportAbortedException();
                            }
                            ZipEntry fileData = (ZipEntry) entries.nextElement();
                            File createdFile = FileUtilities.createTempFile("importFileData", ".tmp", true);
                            InputStream fileIn = zipFile.getInputStream(fileData);
                            FileOutputStream fileOutputStream = new FileOutputStream(createdFile);
                            index++;
                            fileProgress.beginSubtask(String.format("data file %,d of %,d", index, number));
                            copyWithProgress(fileIn, fileOutputStream, fileData.getSize(), fileProgress, "Unzipped");
                            fileOutputStream.close();
                            fileIn.close();
                            // The entry name, e.g. fileData.0, maps to the temporary file path
                            // that resolveFileData later writes into the document XML.
                            fileDataByKey.put(fileData.getName(), createdFile.getPath());
                        }
                        fileProgress.setMessage("");
                        zipProgress.beginSubtask();
                        progress = zipProgress;
                    }
                }
                in = new BufferedInputStream(new ProgressInputStream(progress, in, length));
                // The XML entry is read through a progress stream measured against the entry's
                // size and decoded as UTF-8 text.
                fileReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            } else if(FileChooser.isGzipFile(file)) {
                in = new BufferedInputStream(new ProgressInputStream(progress, file));
                GZIPInputStream gzipInputStream = new GZIPInputStream(in, 4096);
                fileReader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
            } else {
                in = new BufferedInputStream(new ProgressInputStream(progress, file));
                // Only the plain-file path sets the length from the file; the gzip path leaves it
                // at -1.
                length = file.length();
            }
            // handleElement cannot throw checked exceptions, so a listener's JDOMException is
            // stored and rethrown after the parse, and a later one replaces an earlier one.
            final AtomicReference<JDOMException> exception = new AtomicReference<JDOMException>();
            final ElementListener finalElementListener = elementListener;
            FilteredSaxHandler handler = new FilteredSaxHandler(elementPathSet, new FilteredSaxHandler.ElementHandler() {
                @Override
                public void handleElement(Element element) {
                    try {
                        finalElementListener.elementMatched("", element);
                    } catch (JDOMException e) {
                        exception.set(e);
                    }
                }
            }, length);
            FastSaxBuilder builder = new FastSaxBuilder(){
                @Override
                protected SAXHandler createContentHandler() {
                    return handler;
                }
            };
            if(fileReader != null) {
                builder.build(fileReader, length);
            } else {
                builder.build(in, length);
            }
            if(exception.get() != null) {
                throw exception.get();
            }
        } catch(IOException ex) {
            // A progress interruption raised while reading means the user cancelled.
            if((Object) ex instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new ImportAbortedException();
            }
            throw new JDOMException(ex.getMessage(), ex);
        } catch(JDOMException ex) {
            throw ex;
        } catch(Exception ex) {
            if(ex instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException)ex).getUnderlyingException();
            }
            if(ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            }
            throw new RuntimeException(ex);
        } finally {
            if(zipFile != null) {
                try {
                    zipFile.close();
                } catch(IOException ignored) {}
            }
            if(fileReader != null) {
                try {
                    fileReader.close();
                } catch(IOException ignored) {}
            }
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ignored) {}
            }
        }
    }

    /**
     * First-pass listener: reads each top-level element without storing documents and prepares
     * what the second pass needs. That is a URN mapping in the current file's map for every full
     * and excluded document, the excluded and pending URN sets, and the document count for
     * progress. It creates archived folders with their hidden elements and applies special
     * elements such as note types during this pass. setUrnMap must be called before each file.
     */
    static class ImportPlanner implements ElementListener {
        private int documentCount = 0;
        private final WritableDatabaseService rootFolder;
        /**
         * Every URN the archive lists as excluded; pendingUrns is the subset left unmapped when
         * excluded documents are not remapped.
         */
        private Set<URN> excludedUrns = new LinkedHashSet<URN>();
        private Set<URN> pendingUrns = new LinkedHashSet<URN>();
        private Map<URN, URN> urnMap;
        ImportOptions options;

        public ImportPlanner(WritableDatabaseService folder, ImportOptions options) {
            this.rootFolder = folder;
            this.options = options;
        }

        @Override
        public void elementMatched(String elementPath, Element element) throws JDOMException {
            // detach to save memory
            detachElement(element);

            if(element.getName().equals(EXCLUDED_DOCUMENT_ELEMENT)) {
                try {
                    URN urn = URN.fromXML(element);
                    boolean isOriginalInputDocument = "true".equals(element.getAttributeValue(IS_ORIGINAL_INPUT_DOCUMENT_ATTRIBUTE));
                    excludedUrns.add(urn);
                    // An original input maps to itself and so points at the document already
                    // present locally; other excluded URNs get a fresh URN when remapping is on
                    // and otherwise stay pending.
                    if (isOriginalInputDocument) {
                        urnMap.put(urn, urn);
                    } else {
                        if (options.remapExcludedDocuments) {
                            urnMap.put(urn, rootFolder.createUrnForDocumentSoonToBeAdded());
                        } else {
                            pendingUrns.add(urn);
                        }
                    }
                } catch (MalformedURNException e) {
                    throw new RuntimeException(e);
                }
            }
            else if(isSpecialElement(element)) {
                try {
                    // A standalone annotationDefinitions element is applied directly; inside
                    // specialRepositories each child, named annotationDefinitions or after a
                    // hidden folder, is applied in turn.
                    if(element.getName().equals(ANNOTATION_DEFINITIONS_ELEMENT)) {
                        detachUnused(element, options.ignoreDuplicates);
                    }
                    else {
                        for(Object kid : element.getChildren()) {
                            detachUnused((Element) kid, options.ignoreDuplicates);
                        }
                    }
                } catch(DatabaseServiceException e) {
                    throw new RepositoryJDOMException(
                            new DatabaseServiceException(e, "failed to import database.\n" + e.getMessage(), false));
                }
            }
            else if(FULL_DOCUMENT_ELEMENT.equals(element.getName())) {
                documentCount++;
                // A document that replaces a local revision keeps its URN so it can find that
                // document; every other document is mapped to a new URN from the target folder, or
                // to a fresh local URN for a callback import.
                URN ogUrn = AnnotatedDocumentImplementation.updateUrnInXml(element, null);

                URN ifChangedUrn;
                if (element.getAttributeValue(REPLACE_REVISION_NUMBER_ATTRIBUTE) != null) {
                    ifChangedUrn = ogUrn;
                } else {
                    if(rootFolder == null) {
                        ifChangedUrn = URN.generateUniqueLocalURN();
                    }
                    else {
                        ifChangedUrn = rootFolder.createUrnForDocumentSoonToBeAdded();
                    }
                }
                urnMap.put(ogUrn, ifChangedUrn);
            }
            else if("folder".equals(element.getName())) {
                // The folder label is recreated segment by segment under the root, skipping
                // segments that come back empty; nothing is created for a callback import.
                String path = element.getAttributeValue("name");
                if(rootFolder != null) {
                    String[] names = path.split("/");
                    WritableDatabaseService folder = rootFolder;
                    try {
                        for (String subFolder : names) {
                             subFolder = legalFileName(subFolder);
                             if(subFolder.length() > 0) {
                                 folder = folder.createChildFolder(subFolder);
                             }
                        }
                        // The first child of each hiddenElement wrapper is stored under the
                        // wrapper's name attribute, the form exportRepository writes.
                        for(Element hiddenElement : ((List<Element>)element.getChildren("hiddenElement"))) {
                            folder.addHiddenElement(hiddenElement.getAttributeValue("name"), (Element)hiddenElement.getChildren().get(0), ProgressListener.EMPTY);
                        }

                        // touch the color method to make sure repositories have a color
                        folder.getColor(true);
                    } catch(DatabaseServiceException e) {
                        throw new RepositoryJDOMException(
                                new DatabaseServiceException(e, "failed to import database.\n" + e.getMessage(), false));
                    }
                }
            }
        }

        public void setUrnMap(Map<URN, URN> urnMap) {
            this.urnMap = urnMap;
        }
    }

    /**
     * Returns whether the import succeeded, showing the error unless the repository is shutting
     * down.
     */
    public static synchronized boolean importFiles(List<File> files, WritableDatabaseService repository, DocumentFileImporter.ImportCallback callback,
                                      List<AnnotatedPluginDocument> documents, ImportOptions options, ProgressListener progress) {
        ImportResult result = importFilesCore(files, repository, callback, documents, options, progress);
        if (!result.isSuccess()) {
            if(repository == null || !repository.hasShutdownOrStartedShuttingDown()) {//So that we don't spam the user while the application is closing
                result.showError();
            }
            return false;
        }
        return true;
    }

    /**
     * Unlike importFiles, excluded documents get new URNs and the result is returned to the caller
     * instead of being shown.
     */
    public static synchronized ImportResult importFilesWithResult(List<File> files, WritableDatabaseService repository, DocumentFileImporter.ImportCallback callback,
                                      List<AnnotatedPluginDocument> documents, boolean ignoreDuplicates, ProgressListener progress)
    {
        ImportOptions options = new ImportOptions();
        options.setIgnoreDuplicates(ignoreDuplicates);
        options.setRemapExcludedDocuments(true);
        return importFilesCore(files, repository, callback, documents, options, progress);

    }

    /**
     * Runs the planning pass over every file with one URN map per file, then importPlanned. A
     * callback replaces the folder, ignoreDuplicates with a callback is rejected, and with neither
     * a folder nor a callback the local root is used. Planning takes 20% of the progress and
     * importing 80%. Files that fail to parse are collected and reported together before the
     * import pass, except an out-of-memory message, which fails at once.
     */
    public static synchronized ImportResult importFilesCore(List<File> files, WritableDatabaseService folder, DocumentFileImporter.ImportCallback callback,
                                      List<AnnotatedPluginDocument> documents, ImportOptions options, ProgressListener progress)
    {
        SettingsFlusher.flush();

        Map<String, Exception> javascriptExceptions = new LinkedHashMap<String, Exception>();

        if(callback != null && folder != null) {
            folder = null; // we are using a callback, we do not import to the folder
        }
        if(callback != null && options.ignoreDuplicates) {
            throw new IllegalArgumentException("ignore duplicates not supported when importing to callback");
        }
        if(folder == null && callback == null) {
            folder = com.nordedex.geneious.common.privateapi.LocalDatabase.getRoot();
        }

        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 0.2, 0.8);
        mainProgress.setMessage(options.message);
        CompositeProgressListener progressListener = CompositeProgressListener.forFiles(mainProgress, files);

        int totalDocuments = 0;
        //we will try and parse the files even if some have failed so that we can give the user better feedback wrt those that succeeded
        ImportPlanner importPlanner = new ImportPlanner(folder, options);
        Map<File, Map<URN, URN>> urnMapsByFileUrl = new HashMap<File, Map<URN, URN>>();
        for (File file : files) {
            Map<URN,URN> urnMap = new HashMap<URN, URN>();
            importPlanner.setUrnMap(urnMap);
            urnMapsByFileUrl.put(file, urnMap);
            try {
                parseFile(file, importPlanner, Arrays.asList(ELEMENT_PATH_FILTER, "folder"), progressListener, null);
                // Moves to the next file's share of the progress while one remains.
                if(progressListener.hasNextSubtask()) {
                    progressListener.beginNextSubtask();
                }
            } catch(ImportAbortedException ex) {
                return ImportResult.nothingImported();
            } catch(JDOMException ex) {
                if(folder == null || !folder.hasShutdownOrStartedShuttingDown()) { //so that users aren't spammed or bogus errors thrown in the console
                    ex.printStackTrace();
                }
                if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("out of memory")) {
                    return ImportResult.failure(ex.getMessage(), null);
                }
                javascriptExceptions.put(file.getName(), ex);
            } catch(DatabaseServiceException ex) {
                return ImportResult.failure("Failed to import " + file.getName() + " due to a problem saving it in Geneious:", ex);
            }
        }

        progressListener.setComplete();

        totalDocuments = importPlanner.documentCount;


        // E.g. a single failing file a.zip gives a message naming it as not a valid file of this
        // product, plus the hint to unzip it; the first collected exception is attached.
        if(!javascriptExceptions.isEmpty()) {
            String baseMessage = StringUtilities.join(", ", javascriptExceptions.keySet());
            if(javascriptExceptions.size() > 1) {
                baseMessage += " are not valid " + BuildInfo.getProductName() + " files";
            }
            else {
                baseMessage += " is not a valid " + BuildInfo.getProductName() + " file";
            }
            boolean zipFileFound = false;
            for(String fileName : javascriptExceptions.keySet()) {
                if(fileName.endsWith(".zip")) {
                    zipFileFound = true;
                    break;
                }
            }
            if(zipFileFound) {
                baseMessage += "\n\nTry unzipping the file(s) before importing.";
            }
            return ImportResult.failure(baseMessage, javascriptExceptions.get(javascriptExceptions.keySet().iterator().next()));
        }

        mainProgress.beginNextSubtask(options.message);
        ImportResult result = importPlanned(files, folder, callback, documents, mainProgress, totalDocuments, urnMapsByFileUrl, importPlanner, options);
        AgentStore.loadAgents();
        // setComplete reports cancellation, and a cancelled run returns an empty result even if
        // documents were already stored.
        boolean cancelled = mainProgress.setComplete();
        return cancelled ? ImportResult.nothingImported() : result;
    }

    /**
     * Single-file import with an optional progress frame that is completed when the import ends.
     */
    public static boolean importFileWithProgress(File file, WritableDatabaseService repository, ImportOptions options, boolean loadRepository) {
        SettingsFlusher.flush();
        ProgressFrame progressFrame = loadRepository ? new ProgressFrame("Importing documents", options.message) : null;
        ProgressListener progress = progressFrame != null ? progressFrame : ProgressListener.EMPTY;
        boolean success = importFiles(Collections.singletonList(file), repository, null, null, options, progress);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        return success;
    }

    /**
     * True when the header starts with the four-byte local file header signature of the zip
     * format.
     */
    private static boolean isZipHeader(String fileHeader) {
        return fileHeader.startsWith("PK\003\004");
    }

    private static boolean isZipFile(File file) {
        boolean zipFile = false;
        String fileHeader = readFileHeader(file);
        zipFile = isZipHeader(fileHeader);
        return zipFile;
    }

    /**
     * Reads up to 512 characters with the platform default charset; an empty file or a read error
     * gives "", which isZipHeader rejects.
     */
    private static String readFileHeader(File file) {
        FileReader fileReader = null;
        try {
            // check out the file a bit...
            fileReader = new FileReader(file);
            char[] chars = new char[512];
            int read = fileReader.read(chars, 0, chars.length);

            if(read == -1) {
                return "";
            }
            return new String(chars, 0, read);
        } catch(IOException e) {
            e.printStackTrace();
            return "";
        } finally {
           GeneralUtilities.attemptClose(fileReader);
        }
    }

    /**
     * Classifies by content first and by name second. Zip or gzip content is accepted when the
     * path ends with one of the product's archive extensions and is only a maybe otherwise. Other
     * content must be XML whose header shows the root element followed by a version attribute, as
     * ArchiveWriter writes it, and everything else is rejected.
     */
    public static DocumentFileImporter.AutoDetectStatus detectFileStatus(File file, String fileHeader) {
        boolean geneious = file.getPath().toLowerCase().endsWith(".geneious");
        boolean zip = file.getPath().toLowerCase().endsWith(".geneious.zip");
        boolean zipgzip = file.getPath().toLowerCase().endsWith(".geneious.gz");
        boolean zipFile = isZipHeader(fileHeader);
        boolean gzipFile = FileChooser.isGzipFile(file);
        if(zipFile) {
            if(!zip && !geneious) {
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
            }
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        else if(gzipFile) {
            if(!zipgzip && !geneious) {
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
            }
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        else if(fileHeader.trim().startsWith("<?xml ")) {
            // ok we have XML yay!
            if(fileHeader.contains("<" + BuildInfo.getRootElementName() + " version=")) {
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            }
            else {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            }
        }
        else {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Shows a file chooser with a single filter on the event thread and waits for it; the filter
     * accepts names ending with extension, and the first chosen file is returned.
     */
    public static File showFileChooser(String description, String title, String prompt, final String extension, final String recommendedExtension) {
        List<FileChooser.ExtensionFilter> list = new ArrayList<FileChooser.ExtensionFilter>();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter() {
            public String getExtension() {
                return extension;
            }

            public String getRecommendedExtension() {
                return recommendedExtension;
            }

            public boolean accept(File file, String fileName) {
                return fileName.endsWith(extension);
            }
        };
        list.add(filter);
        final String directory = FileChooser.getDefaultDirectory();
        FileChooser.FileSelection fileSelection = (FileChooser.FileSelection)ThreadUtilities.invokeNowOrWait(new Callable() {
            public FileChooser.FileSelection call() throws Exception {
                return FileChooser.chooseFiles(list, true, directory, description, title, prompt);
            }
        });
        if (fileSelection == null) {
            return null; //user cancelled
        }
        return fileSelection.getFiles()[0];

    }
}
