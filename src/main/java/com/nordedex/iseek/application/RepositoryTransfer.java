package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.LocalUrns;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.VersionedUrn;
import com.nordedex.core.io.IoHelper;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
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
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.VersionNumberUtilities;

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
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.contrib.input.scanner.ElementListener;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.DebugLog;

public class RepositoryTransfer {

    private static String rootElementPattern = ApplicationInfo.getRootElementName() + "/*";

    /**
     * Writes a full document or document reference to the repository export file
     */
    private static void writeDocument(ArchiveWriter archive, AnnotatedDocument doc, String collection, boolean onlyReference, boolean folderView, ImportResult importResult) throws IOException {
        ImportResult.ImportEntry importRecord = importResult != null ? importResult.findBySource(doc.getURN()) : null;
        int replaceRevisionNumber = -1;
        if (importRecord != null) {
            int localRevision = importRecord.index;
            if (localRevision == doc.getRevisionNumber()) {
                // We have the same document already
                // No need to reflect it in the export
                return;
            } else {
                // Export it anyway
                // The import of the export file will decide whether to replace the document
                replaceRevisionNumber = localRevision;
            }
        }
        EdtUtilities.assertNotOnEdt();
        Element element;
        try {
            element = ((AnnotatedDocumentImplementation)doc).buildXmlWithPlugin(com.nordedex.geneious.publicapi.plugin.Geneious.getMajorVersion(), ProgressListener.EMPTY, false);
        } catch (XMLSerializationException e) {
            throw new IOException(e.getMessage());
        }

        if (importResult != null) {
            Map<URN, URN> urnMapping = importResult.getUrnMapping();
            IoHelper.replaceUrns(element, urnMapping);

            List<String> referencedUrns = new ArrayList<String>();
            for (VersionedUrn ref : ((AnnotatedDocumentImplementation)doc).getReferencedUrnsWithRevision()) {
                URN urn = urnMapping.get(ref.getUrn());
                if (urn != null) {
                    referencedUrns.add(new VersionedUrn(urn, ref.getRevisionNumber()).toString());
                } else {
                    referencedUrns.add(ref.toString());
                }
            }
            AnnotatedDocumentImplementation.updateHiddenField(element, AnnotatedDocumentImplementation.REFERENCED_DOCUMENTS_KEY, referencedUrns);
        }

        if (collection != null) {
            element.setAttribute("collection", collection);
        }
        Element origElement = element.getChild("originalElement");
        //file data references are replaced by entries in the archive
        try {
            resolveFileDataReferences(origElement, archive);
        } catch (DatabaseServiceException e) {
            throw new RuntimeException(e);
        }

        if (replaceRevisionNumber >= 0) {
            element.setAttribute("replaceRevisionNumber", ""+replaceRevisionNumber);
        }
        element.setAttribute("isReferenceOnly", Boolean.toString(onlyReference));
        if(folderView) {
            element.setAttribute("isFolderView", Boolean.TRUE.toString());
            if(collection == null) {
                throw new IllegalArgumentException();
            }
        }

        // Add additional 'xml' to the export file via an additionalXml tag
        element.addContent(buildAdditionalXml(doc, true)); // Per user additionalXml
        element.addContent(buildAdditionalXml(doc, false));  // Shared additionalXml
        element.setName("fullDocument");
        archive.writeElement(element);
    }

    private static Element buildAdditionalXml(AnnotatedDocument doc, boolean perUser) throws IOException {
        List<String> keys = doc.getPotentialAdditionalXmlKeys(perUser);
        Element additionalXml = new Element("additionalXml");
        additionalXml.setAttribute("perUser", Boolean.toString(perUser));
        for (String key : keys) {
            Element xml = doc.getAdditionalXml(key, perUser);
            if (xml == null) {
                continue;
            }
            xml.setAttribute("additionalXmlKey", key);
            additionalXml.addContent((Element)xml.clone());
        }
        return additionalXml;
    }

    private static interface FileDataResolver {
        public String resolveFileData(String fileDataReference);
    }

    private static void resolveFileDataReferences(Element orig, FileDataResolver fileDataResolver) throws DatabaseServiceException {
        if(orig == null) {
            return;
        }
        //make sure file data references are replaced
        String attribute = orig.getAttributeValue("xmlFileData");
        if(attribute != null) {
            String absolute = fileDataResolver.resolveFileData(attribute);
            if(absolute == null) {
                //an xmlFileData attribute without its file data can't be imported
                throw new DatabaseServiceException("Can't find file data for " + attribute + ". Possibly the geneious file has already been decompressed and some of the data is not present.", false);
            }
            orig.setAttribute("xmlFileData", absolute);
        }
        List allChildren = orig.getContent();
        for(int i = 0; i < allChildren.size(); i++) {
            Object child = allChildren.get(i);
            if(child instanceof Element) {
                resolveFileDataReferences((Element)child, fileDataResolver);
            }
        }
    }

    /**
     * Get all the references to other documents of document.
     * @param document The document to analyze.
     * @return A set of all referenced documents.
     */
    private static Set<URN> getReferencedDocumentUrns(AnnotatedPluginDocument document) {
        assert document != null;
        Set<URN> referencedDocuments = document.getReferencedDocuments();
        if (!referencedDocuments.isEmpty()) {
            StringBuffer references = new StringBuffer(document.getURN().toString()).append(" references");
            for (URN urn : referencedDocuments) {
                references.append(" ").append(urn);
            }
        }
        return referencedDocuments;
    }

    private static boolean writeDocumentsInDependencyOrder(ArchiveWriter archive, Collection<URN> urns, Set<URN> notReferencedDocuments, Map<URN, String> collections, AtomicInteger documentsWrittenSoFar, ProgressListener progressListener, ImportResult importResult) throws IOException, IllegalArgumentException {
        Set<URN> writtenSoFar = new LinkedHashSet<URN>();
        LinkedList<URN> documentsToWrite = new LinkedList<URN>(urns);
        int totalDocsCount = documentsToWrite.size();
        URN urnThatCantBeWritten = null;
        double progress=0;
        while(!documentsToWrite.isEmpty()) {
            URN urn = documentsToWrite.removeFirst();
            if(writtenSoFar.contains(urn)) {
                totalDocsCount --;
                urnThatCantBeWritten = null;
                continue;
            }
            final AnnotatedDocument document = (AnnotatedDocument)DocumentUtilities.getDocumentByURN(urn);
            String collection = collections.get(urn);
            boolean onlyReference = !notReferencedDocuments.contains(urn) && collection == null;
            boolean folderView = !notReferencedDocuments.contains(urn) && collection != null;
            if(document == null) {
                //If we have a URN then there ought to be a document.  This really shouldn't happen.
                writtenSoFar.add(urn);
                totalDocsCount --;
                DebugLog.warn("Document with urn " + urn + (onlyReference ? " (reference)" : "(visible)") + " not found");
                urnThatCantBeWritten = null;
                continue;
            }
            Set<URN> referencedUrns = getReferencedDocumentUrns(document);
            if(referencedUrns.contains(urn)) {
                DebugLog.warn("Document references itself: " + urn);
                referencedUrns.remove(urn);
            }
            boolean allReferencedDocumentsInFile = true;
            for (URN referencedUrn : referencedUrns) {
                if(!writtenSoFar.contains(referencedUrn)) {
                    documentsToWrite.addFirst(referencedUrn);
                    totalDocsCount ++;
                    allReferencedDocumentsInFile = false;
                }
            }
            if(allReferencedDocumentsInFile) {
                writeDocument(archive, document, collection, onlyReference, folderView, importResult);
                documentsWrittenSoFar.incrementAndGet();
                writtenSoFar.add(urn);
                urnThatCantBeWritten = null;

                double newProgress = ((double) documentsWrittenSoFar.get())/totalDocsCount;
                if(newProgress > progress) {
                    progress = newProgress;
                    progressListener.setProgress(progress);
                }
                if(progressListener.isCanceled()) {
                    documentsWrittenSoFar.set(-1); //a negative count marks the export as cancelled
                    return false;
                }
            } else {
                //if we are looping through docs and haven't written any of them then this means that
                 //there are circular references
                documentsToWrite.addLast(urn);  //try again later
                if(urnThatCantBeWritten == null) {
                    urnThatCantBeWritten = urn;
                } else {
                    if(urnThatCantBeWritten.equals(urn)) {
                        throw new IllegalArgumentException("Circular document references detected");
                    }
                }
            }
        }
        return true;
    }

    private static void collectChildServices(WritableDatabaseService folder, String path, Map<String, WritableDatabaseService> folderToService) throws DatabaseServiceException {
        //path separator
        final String fs = path.equals("") ? path : path + "/";
        folderToService.put(path, folder);

        for (GeneiousService geneiousService : folder.getChildServices()) {
            if(geneiousService instanceof WritableDatabaseService) {
                WritableDatabaseService childService = (WritableDatabaseService)geneiousService;
                collectChildServices(childService, fs+childService.getFolderName(), folderToService);
            }
        }
    }

    public static boolean  exportRepository(final ArchiveWriter archive, String localFolderRoot, final WritableDatabaseService folder, final ProgressListener progressListener, final AtomicInteger fileDataFileCount) throws IOException, DatabaseServiceException{
        EdtUtilities.assertNotOnEdt();

        DebugLog.debug("exporting repository " + localFolderRoot + " for ");
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{1, 3});


        final Map<String, WritableDatabaseService> folderToService = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            collectChildServices(folder, localFolderRoot, folderToService);
        } catch (DatabaseServiceException e) {
            return false;
        }

        progressListener.setMessage("Generating list of documents to export");

        //this map exists so that the folder structure of the repository can easily be re-created
        //document -> folder path
        final Map<URN, String> collections = new LinkedHashMap<URN, String>();
        //documents referenced by the exported documents
        final Set<URN> urnsThatNeedToBeFullyExported = new LinkedHashSet<URN>();
        final Set<URN> notReferencedDocuments = new LinkedHashSet<URN>();    // The documents we will export.

        //1) collect a set of urns that need to be exported

        Set<URN> folderViewUrns = new LinkedHashSet<URN>();
        for (String client : folderToService.keySet()) {
            //keep track of progress
            if (compositeProgress.addProgress(1.0/folderToService.size())) {
                fileDataFileCount.set(-1); //a negative count marks the export as cancelled
                return false;
            }
            final WritableDatabaseService db = folderToService.get(client);
            for (AnnotatedPluginDocument document : db.retrieve(Query.Factory.createBrowseQuery(),ProgressListener.EMPTY)) {
                URN urn = document.getURN();
                //this will be used to associate the document with a client later on
                collections.put(urn, client);
                urnsThatNeedToBeFullyExported.addAll(getReferencedDocumentUrns(document));
                notReferencedDocuments.add(urn);
            }
            AnnotatedPluginDocument folderViewDoc = db.getFolderViewDocument();
            if(folderViewDoc != null) {
                //this will be used to associate the document with a client later on
                collections.put(folderViewDoc.getURN(), client);
                folderViewUrns.add(folderViewDoc.getURN());
            }
            //write the folder together with its hidden elements
            Element e = new Element("folder");
            e.setAttribute("name", client);
            List<String> allHiddenElementNames = Arrays.asList(db.getHiddenElementNames());
            for (String eleName : allHiddenElementNames) {
                Element content = (Element)db.getHiddenElement(eleName,ProgressListener.EMPTY).clone();
                Element hiddenEle = new Element("hiddenElement");
                hiddenEle.setAttribute("name", eleName);
                hiddenEle.addContent(content);
                e.addContent(hiddenEle);
            }
            archive.writeElement(e);
        }

        urnsThatNeedToBeFullyExported.removeAll(notReferencedDocuments);
        urnsThatNeedToBeFullyExported.removeAll(folderViewUrns);
        Collection<URN> allDocumentsThatNeedToBeExported = new Vector<URN>(urnsThatNeedToBeFullyExported);
        allDocumentsThatNeedToBeExported.addAll(notReferencedDocuments);
        allDocumentsThatNeedToBeExported.addAll(folderViewUrns);

        //2) write all documents in the correct order so that
        //dependencies of a given document are written before that document.
        //this ensures that any parsing of the xml can deal with dependencies in a single pass
        compositeProgress.beginNextSubtask("exporting documents");
        boolean success = writeDocumentsInDependencyOrder(archive, allDocumentsThatNeedToBeExported, notReferencedDocuments, collections, fileDataFileCount, compositeProgress, null);
        if(!success) {
            //cancelled
            return false;
        }
        return true;
    }

    private static void exportSpecialRepositories(ArchiveWriter archive) throws IOException{
        EdtUtilities.assertNotOnEdt();
        WritableDatabaseService local = PrivateServices.getLocalRepository();
        Element e = new Element("specialRepositories");
        try {
            List<String> hiddenFolderNames = Arrays.asList(local.getHiddenFolderNames());
            for (String hiddenFolderName : hiddenFolderNames) {
                Element element = new Element(hiddenFolderName);
                e.addContent(element);
                WritableDatabaseService db = local.getHiddenFolder(hiddenFolderName,false);
                List<String> hiddenElementNames = Arrays.asList(db.getHiddenElementNames());
                for (String hiddenElementName : hiddenElementNames) {
                    Element content = (Element)db.getHiddenElement(hiddenElementName,ProgressListener.EMPTY).clone();
                    content.setAttribute("specialRepositoryName", hiddenElementName);
                    element.addContent(content);
                }
            }
            archive.writeElement(e);
        } catch (DatabaseServiceException e1) {
            Dialogs.showMessageDialog("Failed to save entire repository");
        }
    }

    public static void exportToFile(final File file, WritableDatabaseService db) throws DatabaseServiceException{
        String message = (db == null) ? "Exporting all local documents" : "Exporting folder";
        ProgressFrame progressFrame = new ProgressFrame(message, message, 1000L, true);
        exportToFile(file, db, progressFrame);
    }

    public static void exportToFile(final File file, WritableDatabaseService db, ProgressListener progressListener) throws DatabaseServiceException {
        EdtUtilities.assertNotOnEdt();
        DebugLog.info("export thread: " + (EventQueue.isDispatchThread() ? "swing" : "other"));
        boolean doingEntireRepo = db == null;
        final WritableDatabaseService folder = doingEntireRepo ? PrivateServices.getLocalRepository() : db;
        AtomicInteger fileDataFileCount = new AtomicInteger(0);
        String path = doingEntireRepo ? "" : folder.getFolderName();
        try {
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
            compositeProgress.beginSubtask();
            ArchiveWriter archive = new ArchiveWriter(file);
            if (!exportRepository(archive, path, folder, compositeProgress, fileDataFileCount) && fileDataFileCount.get() >= 0)
                throw new DatabaseServiceException("Failed to save " + ((doingEntireRepo) ? "all local documents" : "folder"), false);
            if (fileDataFileCount.get() < 0)
                return;
            
            if (doingEntireRepo)
                exportSpecialRepositories(archive);
            else
                writeNoteTypes(archive, collectNoteTypes(folder, path));

            compositeProgress.beginSubtask();
            archive.finish(compositeProgress);
        } catch (IOException ex) {
            if (!progressListener.isCanceled()) {
                throw new DatabaseServiceException(ex, "Failed to save " + (doingEntireRepo ? "all local documents" : "folder") + ": " + ex.getMessage(), false);
            }
        } finally {
            progressListener.setProgress(1);
            if (progressListener.isCanceled()) {
                file.delete();
                assert !file.exists() : "Failed to delete half written file!";
            }
        }

    }

    private static void writeNoteTypes(ArchiveWriter archive, Set<NoteType> noteTypes) {
        if (noteTypes.isEmpty())
            return;

        Element specialRepositoriesElement = new Element("specialRepositories");

        Element annotationDefinitionsElement = new Element("annotationDefinitions");
        specialRepositoriesElement.addContent(annotationDefinitionsElement);
        for (NoteType noteType : noteTypes) {
            Element xml = (Element)noteType.toXML().clone();
            annotationDefinitionsElement.addContent(xml);
        }

        try {
            archive.writeElement(specialRepositoriesElement);
        } catch (IOException ex) {
            Dialogs.showMessageDialog("Failed to export note types. " + ex.getMessage());
        }
    }

    private static Set<NoteType> getNoteTypes(AnnotatedPluginDocument doc) {
        Set<NoteType> extraNotes = new LinkedHashSet<NoteType>();
        List<DocumentNote> notes = doc.getDocumentNotes(false).getAllNotes();

        for (DocumentNote note : notes) {
            NoteType noteType = (NoteType)DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
            if (noteType == null) {
                continue;
            }
            extraNotes.add(noteType);
        }
        return extraNotes;
    }

    private static Set<NoteType> collectNoteTypes(WritableDatabaseService folder, String path) {
        final Set<NoteType> extraNotes = new LinkedHashSet<NoteType>();
        final Map<String, WritableDatabaseService> folderToService = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            collectChildServices(folder, path, folderToService);
        } catch (DatabaseServiceException e) {
            return extraNotes;
        }
        for (String documentPath : folderToService.keySet()) {
            final WritableDatabaseService db = folderToService.get(documentPath);
            for (AnnotatedPluginDocument d : db.retrieve("")) {
                extraNotes.addAll(getNoteTypes(d));
            }
        }
        return extraNotes;
    }

    private static class ArchiveWriter extends XMLOutputter implements FileDataResolver{
        private ZipOutputStream zipOut;
        private Writer writer;
        private Format format;

        private final File archiveFile;
        private final String rootElementName;
        private final String versionString;

        public ArchiveWriter(File toExport) throws IOException {
            this(toExport, ApplicationInfo.getRootElementName(), " version=\"" + ApplicationInfo.getVersion() + "\"");
        }

        private List<File> fileDataFiles = new ArrayList<File>();

        public ArchiveWriter(File archive, String rootElementName, String versionString) throws IOException {
            this.archiveFile = archive;
            this.rootElementName = rootElementName;
            this.versionString = versionString;
            openArchive();
        }

        private void openArchive() throws IOException {
            try {
                FileOutputStream fileOut = new FileOutputStream(archiveFile);
                String fileName = archiveFile.getName();
                if (fileName.toLowerCase().endsWith(".zip"))
                    fileName = fileName.substring(0, fileName.length() - (".zip").length());
                zipOut = new ZipOutputStream(fileOut);
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOut.putNextEntry(zipEntry);

                format = Format.getPrettyFormat();
                String encoding = format.getEncoding();
                writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(zipOut), encoding));

                setFormat(format);
                printDeclaration(writer, null, encoding);
                writer.write("<"+rootElementName+versionString+">");
                writer.write(format.getLineSeparator());
            } catch (IOException e) {
                if(zipOut != null) {
                    zipOut.close();
                }
                throw e;
            }
        }

        public void writeElement(Element e) throws IOException {
            output(e, writer);
            writer.write(format.getLineSeparator());
        }

        public void finish(ProgressListener progressListener) throws IOException {
            try {
                writer.write("</"+rootElementName+">");
                writer.flush();

                CompositeProgressListener fileDataProgress = new CompositeProgressListener(progressListener, fileDataFiles.size());
                //output file data as a bunch of files in the zip archive
                for (int i = 0; i < fileDataFiles.size(); i++) {
                    fileDataProgress.beginSubtask();
                    if(fileDataProgress.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                    File f = fileDataFiles.get(i);
                    String name = "fileData." + i;
                    ZipEntry zipEntry = new ZipEntry(name);
                    zipOut.putNextEntry(zipEntry);
                    FileInputStream fileIn=null;
                    try {
                        fileIn = FileUtilities.newFileInputStreamWithRetry(f);
                        copyWithProgress(fileIn, zipOut, f.length(), fileDataProgress);
                    } finally {
                        if(fileIn != null) {
                            fileIn.close();
                        }
                    }

                }
            } finally {
                zipOut.close();
            }
        }

        public String addFileData(String fileDataFile) {
            String id = "fileData." + fileDataFiles.size();
            fileDataFiles.add(new File(fileDataFile));
            return id;
        }

        public String resolveFileData(String fileDataReference) {
            return addFileData(fileDataReference);
        }
    }

    private static void copyWithProgress(InputStream in, OutputStream out, long size, ProgressListener progressListener) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        long progress = 0;
        while ((len = in.read(buf)) != -1) {
            if(progressListener.setProgress(size > 0 ? ((double)progress)/size : 0)) {
                throw new IOException("Cancelled");
            }
            out.write(buf, 0, len);
            progress += len;
        }
    }

    public static void exportDocuments(File file, List<AnnotatedPluginDocument> documents, ProgressListener progressListener) {
        exportDocuments(file, documents, progressListener, null);
    }

    public static void exportDocuments(File file, List<AnnotatedPluginDocument> documents, ProgressListener progressListener, ImportResult previousImportResult) {
        EdtUtilities.assertNotOnEdt();
        AtomicInteger fileDataFileCount = new AtomicInteger(0);

        Set<URN> notReferencedDocuments = new LinkedHashSet<URN>();
        for (AnnotatedPluginDocument doc : documents) {
            notReferencedDocuments.add(doc.getURN());
        }

        try {
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
            compositeProgress.beginSubtask();
            ArchiveWriter archive = new ArchiveWriter(file);
            Map<URN, String> collections = new LinkedHashMap<URN, String>();
            if (previousImportResult != null && previousImportResult.getService() != null) {
                WritableDatabaseService previousFolder = previousImportResult.getService();
                for (AnnotatedPluginDocument doc : documents) {
                    DatabaseService database = doc.getDatabase();
                    if (!(database instanceof WritableDatabaseService))
                        continue;
                    WritableDatabaseService writable = (WritableDatabaseService)database;
                    if (writable.getUniqueID().startsWith(previousFolder.getUniqueID())) {
                        String relativeDatabaseId = writable.getUniqueID().substring(previousFolder.getUniqueID().length());
                        if (relativeDatabaseId.startsWith("/"))
                            relativeDatabaseId = relativeDatabaseId.substring(1);
                        collections.put(doc.getURN(), relativeDatabaseId);
                    }
                }
            }
            writeDocumentsInDependencyOrder(archive, notReferencedDocuments, notReferencedDocuments, collections, fileDataFileCount, compositeProgress, previousImportResult);

            Set<NoteType> noteTypes = new LinkedHashSet<NoteType>();
            for (AnnotatedPluginDocument doc : documents)
                noteTypes.addAll(getNoteTypes(doc));
            writeNoteTypes(archive, noteTypes);

            compositeProgress.beginSubtask();
            archive.finish(compositeProgress);
        } catch (IOException ex) {
            if (!progressListener.isCanceled())
                Dialogs.showMessageDialog("Error writing to file: " + ex.getMessage());
        } finally {
            progressListener.setProgress(1);
            if (progressListener.isCanceled()) {
                file.delete();
                assert !file.exists() : "Failed to delete half written file!";
            }
        }
    }

    public static boolean importToLocalRepository(File file, boolean onlyNew, boolean showProgress) {
        EdtUtilities.assertNotOnEdt();
        return importFile(file, PrivateServices.getLocalRepository(), onlyNew, showProgress);
    }

    /**
     * Repository definitions such as annotation definitions and optional 'repositories' such as Chimera databases
     * @throws DatabaseServiceException
     */
    private static void importRepositoryElement(Element hiddenFolder, boolean ignoreDuplicates) throws DatabaseServiceException {
        EdtUtilities.assertNotOnEdt();
        WritableDatabaseService local = PrivateServices.getLocalRepository();
        String hiddenFolderName = hiddenFolder.getName();
        for (Object child : hiddenFolder.getChildren()) {
            if(child instanceof Element) {
                Element childElement = (Element)child;
                if (hiddenFolderName.equals("annotationDefinitions")) {
                    NoteType nt = new NoteType();
                    try {
                        nt.fromXML(childElement);
                    } catch (XMLSerializationException ex) {
                        ErrorReporter.report("Failed to load note type", ex);
                        continue;
                    }
                    if (ignoreDuplicates) {
                        NoteType existingNoteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(nt.getCode());
                        if (existingNoteType != null) {
                            continue;
                        }
                    }
                    NoteTypeStorage.getNoteTypeStorage().setNoteType(nt);
                } else if (hiddenFolderName.equals("documentsOnlyReferenced")) {
                    // referenced only documents are imported as part of importElement
                } else {
                    // assume chimera database or other 'special repository'
                    WritableDatabaseService hiddenFolder1 = local.getHiddenFolder(hiddenFolderName, false);
                    String hiddenElementName = childElement.getAttributeValue("specialRepositoryName");
                    if(hiddenElementName != null) {
                        childElement.removeAttribute("specialRepositoryName");
                        hiddenFolder1.addHiddenElement(hiddenElementName, childElement,ProgressListener.EMPTY);
                    } else {
                        hiddenFolder1.addHiddenElement(childElement,ProgressListener.EMPTY);
                    }
                }
            }
        }
    }

    private static URN remapUrn(URN urn, Map<URN, URN> urnMapping) {
        if(urnMapping.containsKey(urn)) {
            return urnMapping.get(urn);
        }
        return urn;
    }

    
    private static boolean importElement(Element ele, WritableDatabaseService db, DocumentFileImporter.ImportCallback importCallback, boolean ignoreDuplicates, List<AnnotatedPluginDocument> allDocuments, Map<String, Element> origDocuments, Map<URN, URN> urnMapping, ImportResult importResult, List<AnnotatedPluginDocument> documentsWithOnlyReferences, WritableDatabaseService referencedOnlyFolder, FileDataResolver fileDataResolver, ProgressListener listener) throws DatabaseServiceException {
        boolean noException = true;
        IoHelper.replaceUrns(ele, urnMapping);
        if (ele.getName().equals("originalDocument")) {
            String origID = ele.getAttributeValue("id");
            if (ele.getChildren().size() > 0 && ele.getChildren().get(0) instanceof Element) {
                origDocuments.put(origID, (Element)ele.getChildren().get(0));
            }
        } else {
            String collection = ele.getAttributeValue("collection");
            WritableDatabaseService client = db;
            if(client != null && collection != null && collection.length() > 0) {
                String sub;
                String remaining;
                while(collection.length() > 0) {
                    int index = collection.indexOf('/');
                    sub = collection;
                    remaining = "";
                    if (index > 0) {
                        remaining = collection.substring(index + 1);
                        sub = collection.substring(0, index);
                    }
                    client = client.createChildFolder(FileUtilities.getLegalFileName(sub, ""));
                    collection = remaining;
                }
            }
            Set<String> allExistingFilenames = new LinkedHashSet<String>();
            if(ignoreDuplicates) {
                List<AnnotatedPluginDocument> docs = client.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for (AnnotatedPluginDocument doc : docs) {
                    allExistingFilenames.add(doc.getName());
                }
            }
            if (ele.getName().equals("document")) {
                String originalDocID = ele.getAttributeValue("originalDocumentRepositoryID");
                if (originalDocID != null) {
                    Element originalXML = new Element("originalElement");
                    originalXML.addContent((Element)origDocuments.get(originalDocID).clone());
                    ele.addContent(originalXML);
                }
                AnnotatedPluginDocument d;
                try {
                    d = new AnnotatedDocumentImplementation();
                    d.fromXML(ele);
                } catch (XMLSerializationException e) {
                    noException = false;
                    d = null;
                }
                if (d != null) {
                    URN oldURN = d.getURN();
                    if (importCallback == null) {
                        if(ignoreDuplicates && client.containsDocumentAnywhereWithinDatabase(oldURN)) {
                            // Do nothing
                            DebugLog.info("already have document "+oldURN+" , skipping it");
                            noException = true;
                        } else {
                            d = client.addDocumentCopy(d, ProgressListener.EMPTY);
                            if (allDocuments != null) {
                                allDocuments.add(d);
                            }
                        }
                    } else {
                        importCallback.addDocument(d);
                    }
                }
            } else if (ele.getName().equals("fullDocument")) {
                String replaceRevisionNumberString = ele.getAttributeValue("replaceRevisionNumber");
                int replaceRevisionNumber = replaceRevisionNumberString != null ? Integer.parseInt(replaceRevisionNumberString) : -1;
                boolean importAsReferenceOnly = Boolean.valueOf(ele.getAttributeValue("isReferenceOnly", Boolean.toString(false)));
                boolean importAsFolderView = Boolean.valueOf(ele.getAttributeValue("isFolderView", Boolean.toString(false)));

                resolveFileDataReferences(ele.getChild("originalElement"), fileDataResolver);

                ele.removeAttribute("originalDocumentRepositoryID");

                //these are extracted before the document xml is set
                List<Element> perUserXml = extractAdditionalXml(ele, true);
                List<Element> sharedXml = extractAdditionalXml(ele, false);

                AnnotatedDocument doc = new AnnotatedDocumentImplementation();
                URN oldURN = AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(ele, LocalUrns.createLocalUrn());
                try {
                    doc.fromXML(ele);
                } catch (XMLSerializationException e) {
                    noException = false;
                }
                if (noException) {
                    //rehydrate previously removed additionalXML
                    applyAdditionalXml(doc, perUserXml, true);
                    applyAdditionalXml(doc, sharedXml, false);

                    //re-map referenced documents to new document references with the correct URN
                    List<VersionedUrn> referencedDocumentRefs = new ArrayList<VersionedUrn>();
                    for(VersionedUrn referencedDoc : ((AnnotatedDocumentImplementation)doc).getReferencedUrnsWithRevision()) {
                        referencedDocumentRefs.add(new VersionedUrn(remapUrn(referencedDoc.getUrn(), urnMapping), referencedDoc.getRevisionNumber()));
                    }
                    ((AnnotatedDocumentImplementation)doc).setReferencedUrns(referencedDocumentRefs);
                    if(ignoreDuplicates && allExistingFilenames.contains(doc.getName())) {
                        // We already have a document with this name, so import it as reference only.
                        importAsReferenceOnly = true;
                    }
                    boolean alreadyExists = false;
                    if(replaceRevisionNumber >= 0) {
                        //check if we have the previous document, then we'll update it.   If not then add it
                        AnnotatedPluginDocument existingDoc = DocumentUtilities.getDocumentByURN(oldURN);
                        if(existingDoc != null && existingDoc.getRevisionNumber() == replaceRevisionNumber && existingDoc.isInLocalRepository()) {
                            try {
                                ((AnnotatedDocumentImplementation)existingDoc).copyFromNewerRevision(doc);
                            } catch (DocumentOperationException e) {
                                throw new DatabaseServiceException(e, e.getMessage(), false);
                            }
                            doc = (AnnotatedDocument)existingDoc;
                            alreadyExists = true;
                        }
                    }

                    if (importAsReferenceOnly) {
                        if(importCallback == null && !alreadyExists) {
                            doc = (AnnotatedDocument)referencedOnlyFolder.addDocumentCopy(doc, listener);
                        }
                        if(importCallback != null || !alreadyExists) {
                            documentsWithOnlyReferences.add(doc);
                        }
                    } else {
                        if(importCallback == null) {
                            if(!alreadyExists) {
                                if(importAsFolderView) {
                                    client.setFolderViewDocument(doc, listener);
                                } else {
                                    doc = (AnnotatedDocument)client.addDocumentCopy(doc, listener);
                                }
                            }
                        } else {
                            //replace the referenced documents with the real documents where they exist
                            List<AnnotatedPluginDocument> newReferences = new ArrayList<AnnotatedPluginDocument>();
                            for (URN ref : doc.getReferencedDocuments()) {
                                AnnotatedPluginDocument realDoc = DocumentUtilities.getDocumentByURN(ref);
                                if(realDoc != null) {
                                    newReferences.add(realDoc);
                                }
                            }
                            doc.keepDocumentsInMemory(newReferences);
                            importCallback.addDocument(doc);
                        }
                        if (allDocuments != null) {
                            allDocuments.add(doc);
                        }
                    }

                    URN newURN = doc.getURN();
                    if (!newURN.equals(oldURN)) {
                        // keep track in the urnMapping, for use with later docs in the archive.
                        urnMapping.put(oldURN, newURN);
                        importResult.addEntry(oldURN, newURN, doc.getRevisionNumber());
                    }
                }
            }

        }
        return noException;
    }

    private static void applyAdditionalXml(AnnotatedDocument doc, List<Element> xmls, boolean perUser) throws DatabaseServiceException {
        if (xmls == null) {
            return;
        }
        for (Element e : xmls) {
            String key = e.getAttributeValue("additionalXmlKey");
            e.removeAttribute("additionalXmlKey");
            try {
                doc.setAdditionalXml(key, perUser, e);
            } catch (IOException ex) {
                throw new DatabaseServiceException(ex, "Couldn't save additional xml for document " + doc.getName() + ", " + doc.getURN(), false);
            }
        }
    }

    /**
     * @param ele The element to remove the xml from
     * @param perUser Whether to get the ones with perUser="true" or perUser="false"
     * @return The removed additionalXml
     */
    private static List<Element> extractAdditionalXml(Element ele, boolean perUser) {
        List<Element> additionalXmls = ele.getChildren("additionalXml");
        assert additionalXmls.size() <= 2;
        for (Element additionalXml : additionalXmls) {
            boolean p = Boolean.valueOf(additionalXml.getAttributeValue("perUser"));
            if (p == perUser) {
                ele.removeContent(additionalXml);
                return additionalXml.getChildren();
            }
        }
        return null;
    }

    private static boolean isRepositoryElement(Element ele) {
        return ele.getName().equals("specialRepositories") || ele.getName().equals("annotationDefinitions");
    }

    static class ImportAbortedException extends Exception
    {
    }

    private static void parseFile(final File importFile, final ElementListener listener, List<String> matches, ProgressListener progressListener, Map<String, String> fileDataReference) throws JDOMException, ImportAbortedException,DatabaseServiceException {
        InputStream in = null;
        BufferedReader reader = null;
        long docSize = -1;
        try {
            boolean zipFile = isZipFile(importFile);
            if(zipFile) {
                ZipFile zip = null;
                try {
                    zip = new ZipFile(importFile);
                } catch (ZipException e) {
                    // opening as a ZipFile failed, so read the entries as a ZipInputStream instead
                    DebugLog.info("GEN-10859 probably encountered. Working around it:");
                    e.printStackTrace();
                    ZipInputStream zipInputStream1 = new ZipInputStream(new BufferedInputStream(new ProgressInputStream(ProgressListener.EMPTY, importFile)));
                    ZipEntry entry1 = zipInputStream1.getNextEntry();
                    docSize = entry1.getSize();
                    if(fileDataReference != null) {
                        //file data entries are copied into temporary files
                        entry1 = zipInputStream1.getNextEntry();
                        while(entry1 != null) {
                            File file = FileUtilities.createTempFile("importFileData", ".tmp", true);
                            FileOutputStream fileOut = new FileOutputStream(file);
                            copyWithProgress(zipInputStream1, fileOut, entry1.getSize(), ProgressListener.EMPTY);
                            fileOut.close();
                            fileDataReference.put(entry1.getName(), file.getPath());
                            entry1 = zipInputStream1.getNextEntry();
                        }
                    }
                    zipInputStream1.close();
                }
                if (zip != null) {
                    Enumeration<? extends ZipEntry> en = zip.entries();
                    ZipEntry entry = en.nextElement();
                    docSize = entry.getSize();

                    if(fileDataReference != null) {
                        //file data entries are copied into temporary files
                        int totalNumberOfFileData = zip.size()-1;
                        if(totalNumberOfFileData > 0) {
                            //get a new progress listener
                            CompositeProgressListener fileDataProgress = new CompositeProgressListener(progressListener, 2);
                            fileDataProgress.beginSubtask();

                            //the file data is read through a separate ZipInputStream, in the same order as the entries
                            BufferedInputStream bis = new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(importFile));
                            ZipInputStream zipInputStream = new ZipInputStream(bis);
                            zipInputStream.getNextEntry();// skip the document entry
                            CompositeProgressListener entryProgress = new CompositeProgressListener(fileDataProgress, totalNumberOfFileData);
                            while(en.hasMoreElements()) {
                                entryProgress.beginSubtask();
                                if(entryProgress.isCanceled()) {
                                    throw new ImportAbortedException();
                                }
                                ZipEntry entry1 = en.nextElement();
                                File file = FileUtilities.createTempFile("importFileData", ".tmp", true);
                                zipInputStream.getNextEntry();
                                FileOutputStream fileOut = new FileOutputStream(file);
                                copyWithProgress(zipInputStream, fileOut, entry1.getSize(), entryProgress);
                                fileOut.close();
                                fileDataReference.put(entry1.getName(), file.getPath());
                            }
                            //needed to advance the original progress listener
                            fileDataProgress.beginSubtask();
                            progressListener = fileDataProgress;
                        }
                    }
                    zip.close();
                }
            }

            in = new BufferedInputStream(new ProgressInputStream(progressListener, importFile));
            if(zipFile) {
                ZipInputStream zipIn1 = new ZipInputStream(in);
                // Skip to the document entry
                zipIn1.getNextEntry();
                //the document is read as UTF-8 text
                reader = new BufferedReader(new InputStreamReader(zipIn1, "UTF-8"));
            } else if(isGzipFile(importFile)) {
                GZIPInputStream zipIn = new GZIPInputStream(in, 4096);
                reader = new BufferedReader(new InputStreamReader(zipIn, "UTF-8"));
            } else {
                docSize = importFile.length();
            }

            final AtomicReference<JDOMException> ref = new AtomicReference<JDOMException>(null);
            InputStream finalIn = in;
            BufferedReader finalReader = reader;
            final FilteredSaxHandler handler = new FilteredSaxHandler(matches, new FilteredSaxHandler.ElementHandler() {
                public void handleElement(final Element ele) {
                    try {
                        listener.elementMatched("", ele);
                    } catch (JDOMException e) {
                        ref.set(e);
                    }
                }
            }, docSize);
            FastSaxBuilder builder = new FastSaxBuilder() {
                protected SAXHandler createContentHandler() {
                    return handler;
                }
            };
            if(finalReader != null) {
                builder.build(finalReader, docSize);
            } else {
                builder.build(finalIn, docSize);
            }
            if(ref.get() != null) {
                throw ref.get();
            }
        } catch (IOException e) {
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new ImportAbortedException();
            }
            throw new JDOMException(e.getMessage(), e);
        } catch (JDOMException e) {
            throw e;
        } catch (ImportAbortedException e) {
            throw e;
        } catch (Exception threadNesting) {
            if(threadNesting instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException)threadNesting).getUnderlyingException();
            }
            //rethrow un-checked exceptions
            if(threadNesting instanceof RuntimeException) {
                throw (RuntimeException)threadNesting;
            }
            throw new RuntimeException(threadNesting);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    private static class DocumentImportListener implements ElementListener {
        //How many elements could not be imported?
        int failureCount = 0;
        DatabaseServiceException firstError = null;
        final WritableDatabaseService service;
        final DocumentFileImporter.ImportCallback importCallback;
        final boolean skipDuplicates;
        final List<AnnotatedPluginDocument> documentList;
        final Map<String, Element> originalDocuments;
        final List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>();
        final Map<URN, URN> urnMapping;
        private CompositeProgressListener progressListener;
        final Map<String, String> fileDataReference = new LinkedHashMap<String, String>();
        final ImportResult importResult;
        private final FileDataResolver fileDataResolver = new FileDataResolver() {
            public String resolveFileData(String fileDataReference) {
                return DocumentImportListener.this.fileDataReference.get(fileDataReference);
            }
        };
        private WritableDatabaseService referencedOnlyFolder;

        DocumentImportListener(WritableDatabaseService service, DocumentFileImporter.ImportCallback importCallback, boolean skipDuplicates, List<AnnotatedPluginDocument> documentList, Map<String, Element> originalDocuments, Map<URN, URN> urnMapping, int totalDocuments, ProgressListener progressListener) throws DatabaseServiceException {
            this.service = service;
            this.importResult = ImportResult.successFor(service);
            this.importCallback = importCallback;
            this.skipDuplicates = skipDuplicates;
            this.documentList = documentList;
            this.originalDocuments = originalDocuments;
            this.urnMapping = urnMapping;

            this.progressListener = new CompositeProgressListener(progressListener, totalDocuments);

            WritableDatabaseService service1 = service;
            if (service1 != null) {
                referencedOnlyFolder = service1.getHiddenFolder("referencedOnlyImportFolder", true);
            }
        }

        public void elementMatched(String s, Element ele) throws JDOMException {
            detachFromParent(ele);
            ProgressListener progressListener1 = ProgressListener.EMPTY;
            if (ele.getName().equals("fullDocument")) {
                this.progressListener.beginSubtask();
                progressListener1 = this.progressListener;
                String geneiousXmlVersion = ele.getAttribute("version").getValue();
                if(VersionNumberUtilities.compare(geneiousXmlVersion, AnnotatedDocumentImplementation.getVersionString()) > 0) {
                    Dialogs.showMessageDialog("You are importing a file from a newer version of Geneious.\n" +
                        "Some features may not function correctly.\n\n" +
                        "Geneious's document version: " + AnnotatedDocumentImplementation.getVersionString() +
                        "\nThis document's document version: " + geneiousXmlVersion);
                }
            }
            try {
                RepositoryTransfer.importElement(ele, this.service, this.importCallback, this.skipDuplicates, this.documentList, this.originalDocuments, this.urnMapping, importResult, allDocuments, referencedOnlyFolder, fileDataResolver, progressListener1);
            } catch (DatabaseServiceException exp) {
                if (this.service == null || !this.service.hasShutdownOrStartedShuttingDown()) {
                    exp.printStackTrace();
                }
                failureCount++;
                if (firstError == null) {
                    firstError = exp;
                }
            }
        }

        public int getFailureCount() {
            return failureCount;
        }

        public DatabaseServiceException getFirstError() {
            return firstError;
        }

        public void removeReferencedOnlyDocuments() throws DatabaseServiceException {
            if (importCallback == null) {
                //remove all of our documents that were added to the referenced only folder
                for (AnnotatedPluginDocument annotatedPluginDocument : allDocuments) {
                    referencedOnlyFolder.removeDocument(annotatedPluginDocument, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Does the actual importing of several Geneious archives
     */
    private static ImportResult importFilesInternal(List<File> importFiles, WritableDatabaseService service, DocumentFileImporter.ImportCallback importCallback, List<AnnotatedPluginDocument> documentList, boolean skipDuplicates, ProgressListener progressListener, int totalDocuments) {

        final Map<String, Element> originalDocuments = new LinkedHashMap<String, Element>();
        final Map<URN, URN> urnMap = new LinkedHashMap<URN, URN>();
        List<ProgressListener> docAndFileProgressListeners = com.nordedex.utilities.Utils.createSplitProgress(progressListener, 2);

        CompositeProgressListener listener = CompositeProgressListener.forFiles(docAndFileProgressListeners.get(0), importFiles);

        Exception exception = null;
        String errorMessage = null;
        DocumentImportListener docListener = null;
        try {
            docListener = new DocumentImportListener(service, importCallback, skipDuplicates, documentList, originalDocuments, urnMap, totalDocuments, docAndFileProgressListeners.get(1));

            for (File importFile : importFiles) {
                urnMap.clear();
                try {
                    parseFile(importFile, docListener, Collections.singletonList(rootElementPattern), listener, docListener.fileDataReference);

                } catch (ImportAbortedException importCancelledException) {
                    return ImportResult.nothingImported();
                } catch (JDOMException e) {
                    if (service != null && service.hasShutdownOrStartedShuttingDown()) {
                        //no point telling the user that
                        continue;
                    }
                    e.printStackTrace();
                    errorMessage = "Failed to import from " + importFile.getName();
                    exception = e;
                } finally {
                    docListener.removeReferencedOnlyDocuments();
                }
            }
            int failureCount = docListener.getFailureCount();
            DatabaseServiceException firstError = docListener.getFirstError();
            if (failureCount > 0) {
                errorMessage = "Failed to import " + failureCount + " document" + (failureCount == 1 ? "" : "s")
                        + " to database.\nReason: " + firstError.getMessage();
                exception = firstError;
            }
        } catch (DatabaseServiceException de) {
            errorMessage = "Failed to import" + "\nReason: " + de.getMessage();
            exception = de;
        }
        if (progressListener.isCanceled()) {
            return ImportResult.nothingImported();
        }
        if (errorMessage != null) {
            if (service == null || !service.hasShutdownOrStartedShuttingDown()) {
                return ImportResult.failure(errorMessage, exception);
            } else {
                return ImportResult.nothingImported();
            }
        }
        return docListener.importResult;
    }

    private static class RepositoryJDOMException extends JDOMException {
        DatabaseServiceException underlyingException;
        
        DatabaseServiceException getUnderlyingException() {
            return this.underlyingException;
        }

        RepositoryJDOMException(DatabaseServiceException underlyingException) {
            super(underlyingException.getMessage(), underlyingException);
            this.underlyingException = underlyingException;
        }
    }

    private static void detachFromParent(Element ele) {
        assert(ele.getParentElement() == null);
        if(ele.getParentElement() != null) {
            ele.getParentElement().removeChild(ele.getName(), ele.getNamespace());
        }
    }

    static class RepositoryImportListener implements ElementListener {
        private int documentCount = 0;
        private final WritableDatabaseService service;
        private final boolean skipDuplicates;

        public RepositoryImportListener(WritableDatabaseService service, boolean skipDuplicateDocuments) {
            this.service = service;
            this.skipDuplicates = skipDuplicateDocuments;
        }

        public void elementMatched(String xpath, Element ele) throws JDOMException {
            detachFromParent(ele);
            if (isRepositoryElement(ele)) {
                try {
                    if (ele.getName().equals("annotationDefinitions")) {
                        importRepositoryElement(ele, skipDuplicates);
                    } else {
                        List list = ele.getChildren();
                        for (Object o1 : list) {
                            importRepositoryElement((Element)o1, skipDuplicates);
                        }
                    }
                } catch (DatabaseServiceException e) {
                    throw new RepositoryJDOMException(new DatabaseServiceException(e, "failed to import database.\n" + e.getMessage(), false));
                }
            } else if ("fullDocument".equals(ele.getName())) { // Geneious document
                documentCount++;
            } else if ("folder".equals(ele.getName())) { // folder info
                String name = ele.getAttributeValue("name");
                if (service != null) {
                    String[] split = name.split("/");
                    WritableDatabaseService db = service;
                    try {
                        for (String folderName : split) {
                            if (folderName.length() > 0) {
                                db = db.createChildFolder(folderName);
                            }
                        }
                        List hiddenElements = ele.getChildren("hiddenElement");
                        for (Object hiddenObject : hiddenElements) {
                            Element hiddenElement = (Element)hiddenObject;
                            db.addHiddenElement(hiddenElement.getAttributeValue("name"), (Element) hiddenElement.getChildren().get(0), ProgressListener.EMPTY);
                        }
                        db.getColor(true);
                    } catch (DatabaseServiceException de) {
                        throw new RepositoryJDOMException(new DatabaseServiceException(de, "failed to import database.\n" + de.getMessage(), false));
                    }
                }
            }
        }
    }


    /**
     * Import one or more files into a database (typically the local repository)
     * @param importFiles the files to be imported
     * @param service the database into which to import the files.  Can be null if the importCallback is not null
     * @param importCallback the callback to which documents will be sent if service is null (eg if auto-discovering document types), or null
     * @param documentList an empty arrays that will be populated with a list of all the AnnotatedPluginDocuments imported
     * @param skipDuplicates whether to skip any individual documents that match ones already in the database
     * @param progressListener a listener to notify of import progress
     * @return true if the import was successful
     */
    public static synchronized boolean importFiles(final List<File> importFiles, final WritableDatabaseService service, final DocumentFileImporter.ImportCallback importCallback, List<AnnotatedPluginDocument> documentList, boolean skipDuplicates, final ProgressListener progressListener) {
        ImportResult result = importFilesWithResult(importFiles, service, importCallback, documentList, skipDuplicates, progressListener);
        if(result.isSuccess()) {
            return true;
        } else {
            if(service == null || !service.hasShutdownOrStartedShuttingDown()) {
                result.showError();
            }
            return false;
        }
    }

    /**
     * Import one or more files into a database (typically the local repository)
     * @param importFiles the files to be imported
     * @param service the database into which to import the files.  Can be null if the importCallback is not null
     * @param importCallback the callback to which documents will be sent if service is null (eg if auto-discovering document types), or null
     * @param documentList an empty arrays that will be populated with a list of all the AnnotatedPluginDocuments imported
     * @param skipDuplicates whether to skip any individual documents that match ones already in the database
     * @param progressListener a listener to notify of import progress
     * @return the result of the import
     */
    public static synchronized ImportResult importFilesWithResult(final List<File> importFiles, final WritableDatabaseService service, final DocumentFileImporter.ImportCallback importCallback, List<AnnotatedPluginDocument> documentList, boolean skipDuplicates, final ProgressListener progressListener) {
        EdtUtilities.assertNotOnEdt();
        Map<String, Exception> failureDocumentNames = new LinkedHashMap<String, Exception>();
        WritableDatabaseService db = service;
        if(importCallback != null && db != null) {
            //import callback means that we're just reading them, not actually storing them
            db = null;
        }
        if(importCallback != null && skipDuplicates) {
            throw new IllegalArgumentException("ignore duplicates not supported when importing to callback");
        }
        if(db == null && importCallback == null) {
            db = PrivateServices.getLocalRepository();
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{0.2, 0.8});
        if (importFiles.size() >=1 && importFiles.get(0).getName().equals("sampleDocuments.XML")) {
            progress.setMessage("Importing Sample Documents");
        } else {
            progress.setMessage("Importing");
        }
        CompositeProgressListener listener = CompositeProgressListener.forFiles(progress, importFiles);
        RepositoryImportListener repositoryImportListener = new RepositoryImportListener(db, skipDuplicates);
        for (File importFile : importFiles) {
            try {
                parseFile(importFile, repositoryImportListener, Arrays.asList(rootElementPattern, "folder"), listener, null);
                if(listener.hasNextSubtask()) {
                    listener.beginNextSubtask();
                }
            } catch(ImportAbortedException canceled) {
                return ImportResult.nothingImported();
            } catch (JDOMException e) {
                if (db == null || !db.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                //some files may be big enough to run out of memory
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    return ImportResult.failure(e.getMessage(), null);
                } else {
                    failureDocumentNames.put(importFile.getName(), e);
                }
            } catch (DatabaseServiceException e) {
                return ImportResult.failure("Failed to import " + importFile.getName() + " due to a problem saving it in Geneious:", e);
            }
        }
        listener.setComplete();
        int totalDocuments = repositoryImportListener.documentCount;
        if (!failureDocumentNames.isEmpty()) {
            String message = StringUtilities.join(", ", failureDocumentNames.keySet());
            message += (failureDocumentNames.size() > 1 ? " are not valid " + ApplicationInfo.getFileTypeName() + " files" : " is not a valid " + ApplicationInfo.getFileTypeName() + " file");
            boolean zippedImported = false;
            for (String importedFiles : failureDocumentNames.keySet()) {
                if (importedFiles.endsWith(".zip")) {
                    zippedImported = true;
                    break;
                }
            }
            if (zippedImported) {
                message += "\n\nTry unzipping the file(s) before importing.";
            }
            return ImportResult.failure(message, failureDocumentNames.get(failureDocumentNames.keySet().iterator().next()));
        }
        progress.beginNextSubtask("Importing documents");
        ImportResult importResult = importFilesInternal(importFiles, db, importCallback, documentList, skipDuplicates, progress, totalDocuments);
        AgentManager.loadAgents();
        if(progress.setComplete()) {
            return ImportResult.nothingImported();
        } else {
            return importResult;
        }
    }

    /**
     * Convenience method for importing a single file
     * @param importFile the file to import
     * @param service the database to import into, or null to import into the local repository
     * @param skipDuplicates whether duplicates from the import should be skipped
     * @param showProgress whether to open a progress dialog to indicate import progress
     * @return true if there weren't any errors interfering with the import
     */
    public static boolean importFile(final File importFile, final WritableDatabaseService service, boolean skipDuplicates, boolean showProgress) {
        EdtUtilities.assertNotOnEdt();
        ProgressFrame progressFrame;
        progressFrame = showProgress ? new ProgressFrame("Importing documents", "Importing documents", 1000L, true) : null;
        ProgressListener listener = progressFrame != null ? progressFrame : ProgressListener.EMPTY;
        boolean imported = importFiles(Collections.singletonList(importFile), service, null, null, skipDuplicates, listener);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        return imported;
    }

    private static boolean hasZipHeader(final String header) {
        return header.startsWith("PK\u0003\u0004");
    }

    private static boolean isZipFile(final File file) {
        return hasZipHeader(readFileHeader(file));
    }

    private static String readFileHeader(final File file) {
        try {
            FileReader fileReader = new FileReader(file);
            char chararray[] = new char[512];
            int bytesRead = fileReader.read(chararray, 0, chararray.length);
            if (bytesRead == -1)
                return "";
            return new String(chararray, 0, bytesRead);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when the file starts with the gzip magic number (0x1f 0x8b); false when it cannot be read.
     */
    private static boolean isGzipFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 0x1f && in.read() == 0x8b;
        } catch (IOException e) {
            return false;
        }
    }

    public static DocumentFileImporter.AutoDetectStatus detectFileStatus(final File file, final String header) {
        boolean looksLikeGenesiousFile = file.getPath().toLowerCase().endsWith(".geneious");
        boolean looksLikeGenesiousZipFile = file.getPath().toLowerCase().endsWith(".geneious.zip");
        boolean looksLikeGenesiousGZipFile = file.getPath().toLowerCase().endsWith(".geneious.gz");
        boolean isZip = hasZipHeader(header);
        boolean isGZip = isGzipFile(file);
        if (isZip) {
            if (looksLikeGenesiousZipFile || looksLikeGenesiousFile)
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            else
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
        } else if (isGZip) {
            if (looksLikeGenesiousGZipFile || looksLikeGenesiousFile)
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            else
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
        } else {
            if (!header.trim().startsWith("<?xml "))
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            if (header.contains("<" + ApplicationInfo.getRootElementName() + " version="))
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            else
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;

        }
    }

    public static File chooseFile(String title, String defaultDirectory, String defaultFilename, final String ext, final String sqlQueryType) {
        final List<FileUtils.SaveFileNameFilter> queryFileTypes = new ArrayList<FileUtils.SaveFileNameFilter>();
        queryFileTypes.add(new FileUtils.SaveFileNameFilter() {
            public String getDefaultExtension() {
                return ext;
            }

            public String getDescription() {
                return sqlQueryType;
            }

            public boolean accept(File file, String filename) {
                return filename.endsWith(ext);
            }
        });
    
        // title is the button text and defaultDirectory the dialog title, as the callers pass them
        final FileUtils.UserSelectedFiles chosen = ThreadUtilities.invokeNowOrWait(new Callable<FileUtils.UserSelectedFiles>() {
            public FileUtils.UserSelectedFiles call() throws Exception {
                return FileUtils.promptForSaveFile(queryFileTypes, true, ext, title, defaultDirectory, defaultFilename);
            }
        });
        if(chosen == null) {
            return null;
        }
        return chosen.getFiles()[0];
    }
}
