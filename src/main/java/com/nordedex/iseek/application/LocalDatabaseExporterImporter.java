package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.LocalURN;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.io.XmlSerializationHelper;
import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.saxbuilder.FastSaxBuilder;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Messages;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.contrib.input.scanner.ElementListener;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LocalDatabaseExporterImporter {
    private static final String TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID = "originalDocumentRepositoryID";

    static
    long temporaryUniqueId = 0;
    private static final String KEY_SPECIAL_REPOSITORIES = "specialRepositories";
    private static final String KEY_OLD_ANNOTATIONS = "annotationDefinitions";
    private static String DOCUMENT_ELEMENT_PATTERN = Program.compactName() + "/*";
    private static final String ATTR_IS_REFERENCE_ONLY = "isReferenceOnly";
    private static final String ATTR_IS_FOLDER_VIEW = "isFolderView";
    private static final String SPECIAL_NAME = "specialRepositoryName";

    private static void exportDocument(DatabaseOutputter outputter, AnnotatedDocument doc, String pathPrefix, boolean notVisibleInbaseRepository, boolean isFolderDocument) throws IOException {
        Utils.assertIsNotDispatchThread();
        Element docsEl = doc.toXML();
        if(pathPrefix != null) {
            docsEl.setAttribute("collection", pathPrefix);
        }
        docsEl.setAttribute(ATTR_IS_REFERENCE_ONLY, Boolean.toString(notVisibleInbaseRepository));
        if(isFolderDocument) {
            docsEl.setAttribute(ATTR_IS_FOLDER_VIEW, Boolean.TRUE.toString());
            if(pathPrefix == null) {
                throw new IllegalArgumentException();
            }
        }
        docsEl.setName("fullDocument"); // just in case...
        outputter.output(docsEl);
    }

    /**
     * @return set of URNs referenced by the document
     */
    private static Set<URN> getReferencedDocumentUrns(AnnotatedPluginDocument doc) {
        assert doc != null;
        Set<URN> referenced = doc.getReferencedDocuments();
        if(!referenced.isEmpty()) {
            StringBuffer buf = new StringBuffer(doc.getURN().toString()).append(" references");
            for(URN referencedUrn : referenced) {
                buf.append(" ").append(referencedUrn);
            }
            Logs.info(buf.toString());
        }
        return referenced;
    }

    /**
     * Exports the given documents, writing every referenced document before the documents that reference it.
     *
     * @param urns - URNS that we need to export
     * @param notVisibleInbaseRepository - URNs of the documents visible in the exported folders; any other URN without a path prefix is exported as a reference only document
     * @return false if the user cancelled the export
     */
    private static boolean exportDocumentsByUrnRecursive(DatabaseOutputter outputter, Collection<URN> urns, Set<URN> notVisibleInbaseRepository,
            Map<URN, String> pathPrefixByUrn, AtomicInteger completeCounter, ProgressListener progressCallback) throws IOException, IllegalArgumentException {
        boolean result = true;
        Set<URN> exported = new HashSet<URN>();
        LinkedList<URN> urnStack = new LinkedList<URN>(urns);
        int count = urnStack.size();
        URN circularReferenceErrorUrn = null;
        while(!urnStack.isEmpty()) {
            URN urn = urnStack.removeFirst();
            if(exported.contains(urn)) {
                --count;
                circularReferenceErrorUrn = null;
                continue;
            }
            AnnotatedDocument doc = (AnnotatedDocument) DocumentUtilities.getDocumentByURN(urn);
            String pathPrefix = pathPrefixByUrn.get(urn);
            boolean notVisibleInbaseRepository1 = !notVisibleInbaseRepository.contains(urn) && pathPrefix == null;
            boolean isFolderDocument = !notVisibleInbaseRepository.contains(urn) && pathPrefix != null;
            if(doc == null) {
                exported.add(urn);
                --count;
                circularReferenceErrorUrn = null;
                Logs.warning("Document with urn " + urn + (notVisibleInbaseRepository1 ? (" (reference)") : ("(visible)")) + " not found");
                continue;
            }
            Set<URN> referenced = getReferencedDocumentUrns(doc);
            if(referenced.contains(urn)) {
                Logs.warning("Document references itself: " + urn);
                referenced.remove(urn);
            }
            boolean canExport = true;
            for(URN reference : referenced) {
                if (!exported.contains(reference)) {
                    urnStack.addFirst(reference);
                    ++count;
                    canExport = false;
                }
            }
            if (canExport) {
                exportDocument(outputter, doc, pathPrefix, notVisibleInbaseRepository1, isFolderDocument);
                completeCounter.incrementAndGet();
                exported.add(urn);
                circularReferenceErrorUrn = null;
                if(progressCallback.setProgress(completeCounter.get() / (double)count)) {
                    completeCounter.set(-1);
                    return false;
                }
            } else {
                urnStack.addLast(urn); // put item at end of stack again
                if(circularReferenceErrorUrn == null) {
                    circularReferenceErrorUrn = urn;
                } else if(circularReferenceErrorUrn.equals(urn)) {
                    throw new IllegalArgumentException("Circular document references detected");
                }
            }
        }
        return result;
    }

    private static void populateChildRepositoryListRecursively(WritableDatabaseService repository, String repositoryPath, Map<String, WritableDatabaseService> repositoriesByPath) throws DatabaseServiceException {
        String repositoryPathPrefix = repositoryPath.equals("") ? repositoryPath : repositoryPath + "/";
        repositoriesByPath.put(repositoryPath, repository);
        for(GeneiousService service : repository.getChildServices()) {
            if(service instanceof WritableDatabaseService) {
                WritableDatabaseService childService = (WritableDatabaseService)service;
                populateChildRepositoryListRecursively(childService, repositoryPathPrefix + childService.getFolderName(), repositoriesByPath);
            }
        }
    }

    /**
     * @return false if the export failed or was cancelled
     */
    public static boolean exportRepository(DatabaseOutputter outputter, String currentPath, WritableDatabaseService repositoryToExport, ProgressFrame progressFrame,
            AtomicInteger completeCounter) throws IOException, DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        Logs.fine( "exporting repository " + currentPath + " for ");
        CompositeProgressListener compositeProgressFrame = new CompositeProgressListener(progressFrame, 1.0, 3.0);

        // first build list of urns of all child databases
        Map<String, WritableDatabaseService> childServices = new HashMap<String, WritableDatabaseService>();
        try {
            populateChildRepositoryListRecursively(repositoryToExport, currentPath, childServices);
        } catch(DatabaseServiceException e) {
            return false;
        }

        progressFrame.setMessage("Generating list of documents to export");
        // now get document urns out of each Database and combine them into one list for exporting
        Map<URN, String> childFolderByUrn = new HashMap<URN, String>();
        Collection<URN> combinedDocuments = new Vector<URN>();
        Set<URN> referencedButNotVisibleDocuments = new HashSet<URN>();
        Set<URN> visibleDocuments = new HashSet<URN>();

        Set<URN> folderViewDocs = new HashSet<URN>();

        for(String folderPath : childServices.keySet()) {
            if(compositeProgressFrame.addProgress(1.0 / childServices.size())) {
                return false;
            }
            WritableDatabaseService service = childServices.get(folderPath);
            List<AnnotatedPluginDocument> documents = service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);

            for(AnnotatedPluginDocument doc : documents) {
                URN urn = doc.getURN();
                childFolderByUrn.put(urn, folderPath);
                Set<URN> referenced = getReferencedDocumentUrns(doc);
                referencedButNotVisibleDocuments.addAll(referenced);
                visibleDocuments.add(urn);
            }

            AnnotatedPluginDocument doc = service.getFolderViewDocument();
            if(doc != null) {
                childFolderByUrn.put(doc.getURN(), folderPath);
                folderViewDocs.add(doc.getURN());
            }

        }

        referencedButNotVisibleDocuments.removeAll(visibleDocuments);
        referencedButNotVisibleDocuments.removeAll(folderViewDocs);
        combinedDocuments.addAll(referencedButNotVisibleDocuments);
        combinedDocuments.addAll(visibleDocuments);
        combinedDocuments.addAll(folderViewDocs);

        compositeProgressFrame.beginNextSubtask("exporting documents");
        return exportDocumentsByUrnRecursive(outputter, combinedDocuments, visibleDocuments, childFolderByUrn, completeCounter, compositeProgressFrame);
    }

    private static void exportSpecialRepositories(DatabaseOutputter outputter) throws IOException {
        Utils.assertIsNotDispatchThread();
        WritableDatabaseService baseRepository = PrivateApiUtilities.getCurrentLocalDatabaseService();
        Element specialRepositories = new Element(KEY_SPECIAL_REPOSITORIES);
        try {
            for(String specialRep : baseRepository.getHiddenFolderNames()) {
                Element specialRepositoryElement = new Element(specialRep);
                specialRepositories.addContent(specialRepositoryElement);
                WritableDatabaseService specialRepositoryDb = baseRepository.getHiddenFolder(specialRep, false);
                for(String name : specialRepositoryDb.getHiddenElementNames()) {
                    Element element = specialRepositoryDb.getHiddenElement(name, ProgressListener.EMPTY);
                    Element clone = (Element)element.clone();
                    clone.setAttribute(SPECIAL_NAME, name);
                    specialRepositoryElement.addContent(clone);
                }
            }
            outputter.output(specialRepositories);
        }catch (DatabaseServiceException e) {
            Messages.showDelayedErrorMessage("Failed to save entire repository");
        }
    }

    private static void exportFolder(File file, WritableDatabaseService baseRepository) throws DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        boolean success = false;
        boolean zip = FileUtils.isCompressed(file);
        Logs.temp("export thread: " + (EventQueue.isDispatchThread() ? "swing" : "other"));
            boolean saveEverything = baseRepository == null;
            baseRepository = saveEverything ? PrivateApiUtilities.getCurrentLocalDatabaseService() : baseRepository;
            String message = saveEverything ? "Exporting all local documents" : "Exporting folder";
            ProgressFrame progressFrame = new ProgressFrame(message, message, 1000L, true);
            AtomicInteger completeCounter = new AtomicInteger(0);
            DatabaseOutputter outputter = null;
            String pathPrefix = saveEverything ? "" : baseRepository.getFolderName();
            try {
                outputter = new DatabaseOutputter(file, zip);
                outputter.start();
                success = exportRepository(outputter, pathPrefix, baseRepository, progressFrame, completeCounter);
                if(!success && completeCounter.get() >= 0) { // the counter is negative if the export was cancelled by the user
                    Messages.showDelayedErrorMessage("Failed to save " + (saveEverything ? "all local documents" : "folders"));
                }
                if(completeCounter.get() < 0) {
                    return;
                }
                if (saveEverything){
                    exportSpecialRepositories(outputter);
                } else {
                    exportNoteTypes(outputter, findUsedNoteTypes(baseRepository, pathPrefix));
                }
                outputter.end();
            } catch (IOException e) {
                Messages.showDelayedErrorMessage("Error writing to file: " + e.getMessage());
            }

        progressFrame.setComplete();
    }

    private static void exportNoteTypes(DatabaseOutputter outputter, Set<NoteType> noteTypesUsed) {
        if (noteTypesUsed.isEmpty()) {
            return;
        }
        Element specialRepositories = new Element(KEY_SPECIAL_REPOSITORIES);
        Element specialRepositoryElement = new Element(KEY_OLD_ANNOTATIONS);
        specialRepositories.addContent(specialRepositoryElement);
        for (NoteType fieldType : noteTypesUsed) {
            specialRepositoryElement.addContent((Element)fieldType.toXML().clone());
        }
        try {
            outputter.output(specialRepositories);
        } catch (IOException e) {
            Messages.showDelayedErrorMessage("Failed to export note types. " + e.getMessage());
        }
    }

    private static Set<NoteType> findUsedNoteTypes(AnnotatedPluginDocument document) {
        Set<NoteType> noteTypes = new HashSet<NoteType>();
        for (DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
            NoteType type = (NoteType) DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
            if (type != null) {
                noteTypes.add(type);
            }
        }
        return noteTypes;
    }

    private static Set<NoteType> findUsedNoteTypes(WritableDatabaseService baseRepository, String pathPrefix) {
        Set<NoteType> result = new HashSet<NoteType>();
        Map<String, WritableDatabaseService> repositoriesToExport = new HashMap<String, WritableDatabaseService>();
        try {
            populateChildRepositoryListRecursively(baseRepository, pathPrefix, repositoriesToExport);
        } catch (DatabaseServiceException e) {
            return result;
        }

        for (String path : repositoriesToExport.keySet()) {
            WritableDatabaseService repository = repositoriesToExport.get(path);
            List<AnnotatedPluginDocument> visibleDocuments = repository.retrieve("");
            for (AnnotatedPluginDocument document : visibleDocuments) {
                result.addAll(findUsedNoteTypes(document));
            }
        }

        return result;
    }

    public static void exportEntireDatabase(File file) throws DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        exportFolder(file, null);
    }

    public static void exportFolderDatabase(File file, WritableDatabaseService database) throws DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        exportFolder(file, database);
    }

    // does not write pcdata/cdata/ignorablewhitespace/entityref... but we don't have any of those anyway
    private static class DatabaseOutputter extends XMLOutputter {

        private OutputStream outputStream;
        private Writer writer;
        private Format format;
        private final File file;
        private boolean zip;

        public DatabaseOutputter(File file, boolean zip) {
            this.file = file;
            this.zip = zip;
        }

        public void start() throws IOException {
            // do low-level stream startup

            try {
                outputStream = new FileOutputStream(file);
                if(zip) {
                    String name = file.getName();
                    if(name.toLowerCase().endsWith(".gz")) {
                        // in gzip the single contained entry has no name
                        outputStream = new GZIPOutputStream(outputStream);
                    } else {
                        if(name.toLowerCase().endsWith(".zip")) {
                            name = name.substring(0, name.length()-".zip".length());
                        }
                        ZipOutputStream zout = new ZipOutputStream(outputStream);
                        zout.putNextEntry(new ZipEntry(name));
                        outputStream = zout;
                    }
                }

                format = Format.getPrettyFormat();
                String encoding = format.getEncoding();
                writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(outputStream), encoding));

                setFormat(format);

                printDeclaration(writer, null,  encoding);
                writer.write("<" + Program.compactName() + " version=\"" + Program.version() + "\">");
                writer.write(format.getLineSeparator());
            } catch (IOException e) {
                if(outputStream != null) {
                    outputStream.close();
                }
                throw e;
            }
        }

        public void output(Element rootElement) throws IOException {
            super.output(rootElement, writer);
        }

        public void end() throws IOException {
            // write the closing root tag
            writer.write(format.getLineSeparator());
            writer.write("</" + Program.compactName() + ">");
            writer.flush();
            outputStream.close();
        }

    }

    /**
     * Exports the documents (and the documents they reference) to a file in the native format,
     * compressed when the name ends in .zip or .gz. When importResult is given, the URN of each
     * document it imported is written back as the URN that document had in the imported file.
     */
    public static void exportDocumentsWithUrnMap(File file, List<AnnotatedPluginDocument> documents, ProgressListener progressListener,
                                                 LocalImportResult importResult) throws IOException {
        Utils.assertIsNotDispatchThread();
        final Map<URN, URN> originalUrns = importResult == null ? Collections.<URN, URN>emptyMap() : importResult.getUrnMap();
        Set<URN> urns = new LinkedHashSet<URN>();
        Set<NoteType> noteTypes = new HashSet<NoteType>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
            noteTypes.addAll(findUsedNoteTypes(document));
        }
        String name = file.getName().toLowerCase();
        DatabaseOutputter outputter = new DatabaseOutputter(file, name.endsWith(".zip") || name.endsWith(".gz")) {
            public void output(Element rootElement) throws IOException {
                XmlSerializationHelper.replaceUrns(rootElement, originalUrns);
                super.output(rootElement);
            }
        };
        outputter.start();
        exportDocumentsByUrnRecursive(outputter, urns, urns, new HashMap<URN, String>(), new AtomicInteger(0), progressListener);
        exportNoteTypes(outputter, noteTypes);
        outputter.end();
    }

    public static void exportDatabaseDocuments(File file, List<AnnotatedDocument> docsToExport, boolean isZip) {
        Utils.assertIsNotDispatchThread();
        ProgressFrame progressFrame = new ProgressFrame("Exporting documents", "Exporting documents", 1000L, true);
        AtomicInteger completeCounter = new AtomicInteger(0);
        Set<URN> urns = new LinkedHashSet<URN>();
        for (AnnotatedDocument document : docsToExport) {
            urns.add(document.getURN());
        }
        try {
            DatabaseOutputter outputter = new DatabaseOutputter(file, isZip);
            outputter.start();
            progressFrame.setMessage("Exporting documents");
            exportDocumentsByUrnRecursive(outputter, urns, urns, new HashMap<URN, String>(), completeCounter, progressFrame);
            Set<NoteType> notesToExport = new HashSet<NoteType>();
            for (AnnotatedDocument document : docsToExport) {                
                notesToExport.addAll(findUsedNoteTypes(document));                
            }
            exportNoteTypes(outputter, notesToExport);
            outputter.end();

        } catch (IOException e) {
            Messages.showDelayedErrorMessage("Error writing to file: " + e.getMessage());
        }

        progressFrame.setComplete();
    }

    public static boolean importEntireDatabase(File file, boolean ignoreDuplicates, boolean showProgress) {
        Utils.assertIsNotDispatchThread();
        WritableDatabaseService baseRepository = PrivateApiUtilities.getCurrentLocalDatabaseService();
        return importDocumentsFromFile(file, baseRepository, ignoreDuplicates, showProgress);
    }

    static class ImportAbortedException extends Exception {
    }

    private static void importSpecialRepository(Element specialRepositoryElem) throws DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        boolean success = false;
        WritableDatabaseService baseRepository = PrivateApiUtilities.getCurrentLocalDatabaseService();
        String specialName = specialRepositoryElem.getName();
        for(Object obj : specialRepositoryElem.getChildren()) {
            if(obj instanceof Element) {
                Element element = (Element)obj;
                // try and add
                if (specialName.equals(KEY_OLD_ANNOTATIONS)) {
                    NoteType fieldType = new NoteType();
                    try {
                        fieldType.fromXML(element);
                    } catch (XMLSerializationException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                        continue;
                    }
                    NoteTypeStorage.getNoteTypeStorage().setNoteType(fieldType); // replaces an existing definition unless that one is newer
                } else if (specialName.equals("documentsOnlyReferenced")) {
                    // throw away; no longer import them as they are automatically imported with the document that reference them
                } else {
                    WritableDatabaseService specialDatabase = baseRepository.getHiddenFolder(specialName, false);
                    String name = element.getAttributeValue(SPECIAL_NAME);
                    if(name != null) {
                        element.removeAttribute(SPECIAL_NAME);
                        specialDatabase.addHiddenElement(name, element, ProgressListener.EMPTY);
                    } else {
                        specialDatabase.addHiddenElement(element, ProgressListener.EMPTY);
                    }
                }
            }
        }
    }

    private static URN translateUrn(URN urn, Map<URN, URN> urnChanges) {
        if(urnChanges.containsKey(urn)) {
            return urnChanges.get(urn);
        }
        return urn;
    }

    private static boolean importDocumentFromElement(Element documentElement, WritableDatabaseService baseRepository,
            DocumentFileImporter.ImportCallback importCallback, boolean ignoreDuplicates, List<AnnotatedPluginDocument> importedDocuments, Map<String, Element> originalDocumentsByUrn, Map<URN, URN> urnChanges, List<AnnotatedPluginDocument> referencedDocumentsThatFailedToImport, WritableDatabaseService referencedImportFolder) throws DatabaseServiceException {
        boolean result = true;
        XmlSerializationHelper.replaceUrns(documentElement, urnChanges);
        if(documentElement.getName().equals("originalDocument")) {
            String id = documentElement.getAttributeValue("id");
            if(documentElement.getChildren().size() > 0) {
                Object contentObject = documentElement.getChildren().get(0);
                if(contentObject instanceof Element) {
                    originalDocumentsByUrn.put(id, (Element)contentObject);
                }
            }
        } else {
            String collectionPath = documentElement.getAttributeValue("collection");
            WritableDatabaseService targetDatabase = baseRepository;
            if(targetDatabase != null && collectionPath != null && collectionPath.length() > 0) {
                // create subdatabases as necessary
                String remainingPath = collectionPath;
                while(remainingPath.length() > 0) {
                    int firstSlash = remainingPath.indexOf('/');
                    String currentPathSplice = remainingPath;
                    String nextPath = "";
                    if(firstSlash > 0) {
                        nextPath = remainingPath.substring(firstSlash + 1);
                        currentPathSplice = remainingPath.substring(0, firstSlash);
                    }
                    String legalName = FileUtilities.getLegalFileName(currentPathSplice, "");
                    targetDatabase = targetDatabase.createChildFolder(legalName);
                    remainingPath = nextPath;
                }

            }

            Set<String> namesAlreadInserted = new HashSet<String>();
            if(ignoreDuplicates) {
                List<AnnotatedPluginDocument> alreadyInserted = targetDatabase.retrieve(Query.Factory.createBrowseQuery(),
                                                                                        ProgressListener.EMPTY);
                for(AnnotatedPluginDocument doc2 : alreadyInserted) {
                    namesAlreadInserted.add(doc2.getName());
                }
            }

            if(documentElement.getName().equals("document")) {
                String originalDocId = documentElement.getAttributeValue(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID);
                if(originalDocId != null) {
                    Element originalDocElem = new Element("originalElement");
                    originalDocElem.addContent((Element)originalDocumentsByUrn.get(originalDocId).clone());
                    documentElement.addContent(originalDocElem);
                }
                AnnotatedPluginDocument doc = null;
                try {
                    doc = new AnnotatedDocumentImplementation();
                    doc.fromXML(documentElement);
                } catch(XMLSerializationException e) {
                    result = false;
                    doc = null;
                }
                if(doc != null) {
                    URN urn = doc.getURN();
                    if(importCallback == null) {
                        if(ignoreDuplicates && targetDatabase.containsDocumentAnywhereWithinDatabase(urn)) {
                            Logs.temp("already have document " + urn + " , skipping it");
                            result = true;
                        } else {
                            doc = targetDatabase.addDocumentCopy(doc, ProgressListener.EMPTY);
                            if(importedDocuments != null) {
                                importedDocuments.add(doc);
                            }
                        }
                    } else {
                        importCallback.addDocument(doc);
                    }
                }
            } else if(documentElement.getName().equals("fullDocument")) {
                boolean notVisibleInbaseRepository = Boolean.valueOf(documentElement.getAttributeValue(ATTR_IS_REFERENCE_ONLY, Boolean.toString(false)));
                boolean isFolderDocument = Boolean.valueOf(documentElement.getAttributeValue(ATTR_IS_FOLDER_VIEW, Boolean.toString(false)));
                AnnotatedDocument doc = null;
                documentElement.removeAttribute(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID);
                doc = new AnnotatedDocumentImplementation();
                // give the document a new local URN; the original one is kept to translate references to it
                URN originalDocUrn = AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(documentElement, LocalURN.generateUniqueLocalURN());
                if(keepUrnsOnImport.get() && originalDocUrn != null) { // see importFileCore
                    AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(documentElement, originalDocUrn);
                }
                try {
                    doc.fromXML(documentElement);
                } catch(XMLSerializationException e) {
                    result = false;
                }
                if(result) {
                    // translate referenced URNs of documents whose URN was changed during this import
                    Set<URN> originalReferenced = doc.getReferencedDocuments();
                    Set<URN> translatedReferenced = new HashSet<URN>();
                    for(URN originalUrn2 : originalReferenced) {
                        translatedReferenced.add(translateUrn(originalUrn2, urnChanges));
                    }
                    doc.setReferencedDocuments(translatedReferenced);

                    if(ignoreDuplicates && namesAlreadInserted.contains(doc.getName())) {
                        notVisibleInbaseRepository = true;
                    }

                    if(notVisibleInbaseRepository) {
                        if(importCallback == null) {
                            doc = (AnnotatedDocument)referencedImportFolder.addDocumentCopy(doc, ProgressListener.EMPTY);
                        }
                        referencedDocumentsThatFailedToImport.add(doc);
                    } else {
                        if(importCallback == null) {
                            if(isFolderDocument) {
                                targetDatabase.setFolderViewDocument(doc, ProgressListener.EMPTY);
                            } else {
                                doc = (AnnotatedDocument)targetDatabase.addDocumentCopy(doc, ProgressListener.EMPTY);
                            }
                        } else {
                            List<AnnotatedPluginDocument> referencedDocs = new ArrayList<AnnotatedPluginDocument>();
                            for(URN urn : doc.getReferencedDocuments()) {
                                AnnotatedPluginDocument refDoc = DocumentUtilities.getDocumentByURN(urn);
                                if(refDoc != null) {
                                    referencedDocs.add(refDoc);
                                }
                            }
                            doc.keepDocumentsInMemory(referencedDocs);
                            importCallback.addDocument(doc);
                        }
                        if(importedDocuments != null) {
                            importedDocuments.add(doc);
                        }
                    }

                    URN newUrn = doc.getURN();
                    if(!newUrn.equals(originalDocUrn)) {
                        urnChanges.put(originalDocUrn, newUrn);
                    }
                }
            }
        }
        return result;
    }

    private static boolean isSpecialRepositoryElement(Element elem) {
        return elem.getName().equals(KEY_SPECIAL_REPOSITORIES) || elem.getName().equals(KEY_OLD_ANNOTATIONS);
    }

    private static class DocumentImportingListener implements ElementListener {

        int errorCount = 0;
        Exception firstError = null;

        final WritableDatabaseService baseRepository;
        final DocumentFileImporter.ImportCallback importCallback;
        final boolean ignoreDuplicates;
        final List<AnnotatedPluginDocument> results;
        final Map<String, Element> originalDocuments;
        final List<AnnotatedPluginDocument> referencedOnlyDocs = new ArrayList<AnnotatedPluginDocument>();
        final Map<URN, URN> urnChanges;
        private WritableDatabaseService referencedOnlyImportFolder;

        DocumentImportingListener(WritableDatabaseService baseRepository, DocumentFileImporter.ImportCallback importCallback,
                                  boolean ignoreDuplicates, List<AnnotatedPluginDocument> results,
                                  Map<String, Element> originalDocuments, Map<URN, URN> urnChanges) throws DatabaseServiceException {
            this.baseRepository = baseRepository;
            this.importCallback = importCallback;
            this.ignoreDuplicates = ignoreDuplicates;
            this.results = results;
            this.originalDocuments = originalDocuments;
            this.urnChanges = urnChanges;

            if (baseRepository != null) {
                referencedOnlyImportFolder = baseRepository.getHiddenFolder("referencedOnlyImportFolder", true);
            }
        }

        public void elementMatched(String path, Element element) throws JDOMException {
            detachElementFromParent(element);   // detatch the element from it's parent in an attempt to keep memory usage from growing every time.

            if(element.getName().equals("fullDocument")) {
                String version = element.getAttribute("version").getValue();
                if(VersionNumberUtilities.compare(version, AnnotatedDocumentImplementation.getVersionString()) > 0) {
                    Dialogs.showMessageDialog("You are importing a file from a newer version of Geneious.\n" +
                                              "Some features may not function correctly.\n\n" +
                                              "Geneious's document version: " + AnnotatedDocumentImplementation.getVersionString() + "\n" +
                                              "This document's document version: " + version);
                }
            }

            try {
                importDocumentFromElement(element, baseRepository, importCallback, ignoreDuplicates, results,
                        originalDocuments, urnChanges, referencedOnlyDocs, referencedOnlyImportFolder);
            } catch (DatabaseServiceException e) {
                if (baseRepository == null || !baseRepository.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                errorCount++;
                if (firstError == null) {
                    firstError = e;
                }
            }

        }

        public int getErrorCount() {
            return errorCount;
        }

        public Exception getFirstError() {
            return firstError;
        }

        public void removeReferencedOnlyDocs() throws DatabaseServiceException {
            if (importCallback == null) {
                for (AnnotatedPluginDocument doc : referencedOnlyDocs) {
                    referencedOnlyImportFolder.removeDocument(doc, ProgressListener.EMPTY);
                }
            }
        }
    }

    private static class RepositoryJDOMException extends JDOMException {
        DatabaseServiceException e;

        DatabaseServiceException getUnderlyingException() {
            return e;
        }

        RepositoryJDOMException(DatabaseServiceException e) {
            this.e = e;
        }
    }

    /**
     * Detatches the given element from it's parent to allow it to be GCed
     * @param element
     */
    private static void detachElementFromParent(Element element) {
        if (element.getParentElement() != null) {
            element.getParentElement().removeChild(element.getName(), element.getNamespace());
        }
    }

    private static boolean importNormalDocumentsFromFiles(List<File> files, WritableDatabaseService baseRepository,
                                                          DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> results, boolean ignoreDuplicates, ProgressListener progressListener,
                                                          Set<String> invalidFiles, boolean isCompressed, Map<URN, URN> urnChanges) {
        Map<String, Element> originalDocuments = new HashMap<String, Element>();
        // urnChanges maps intended URN to translated urn (of the last file imported)
        CompositeProgressListener completeProgress = CompositeProgressListener.forFiles(progressListener, files);

        String errorMessage = null;
        try {
            DocumentImportingListener listener = new DocumentImportingListener(baseRepository, callback, ignoreDuplicates, results, originalDocuments,
                    urnChanges);

            for (File file : files) {
                urnChanges.clear();
                try {
                    parseFile(file, listener, Collections.singletonList(DOCUMENT_ELEMENT_PATTERN), isCompressed, completeProgress);
                } catch (ImportAbortedException e) {
                    // user cancels
                    return false;
                } catch (JDOMException e) {
                    // not a geneious file?
                    if (baseRepository == null || !baseRepository.hasShutdownOrStartedShuttingDown()) {
                        e.printStackTrace();
                    }
                    invalidFiles.add(file.getName());
                } finally {
                    listener.removeReferencedOnlyDocs();
                }
            }

            int errorCount = listener.getErrorCount();
            Exception firstError = listener.getFirstError();

            if (errorCount > 0) {
                errorMessage =
                        "Failed to import " + errorCount + " document" + (errorCount == 1 ? "" : "s") + " to database.\n" +
                        "Reason: " + firstError.getMessage();
            }
        } catch (DatabaseServiceException e) {
            errorMessage = "Failed to import\nReason: " + e.getMessage();
        }

        if (errorMessage != null) {
            if(TestGeneious.isRunningTest()) {
                return false;
            }
            if(baseRepository == null || !baseRepository.hasShutdownOrStartedShuttingDown()) {
                Dialogs.showMessageDialog(errorMessage, "Import Failed", null, Dialogs.DialogIcon.ERROR);
            }
            return false;
        }

        return true;

    }

    static class SpecialRepositoryImportingListener implements ElementListener {

        public void elementMatched(String path, Element element) throws JDOMException {
            detachElementFromParent(element);   // detatch the element from it's parent in an attempt to keep memory usage from growing every time.

            if (isSpecialRepositoryElement(element)) {
                try {
                    if(element.getName().equals(KEY_OLD_ANNOTATIONS)) {
                        importSpecialRepository(element);
                    } else {
                        for(Object specialElement : element.getChildren())
                            importSpecialRepository((Element)specialElement);
                    }
                } catch (DatabaseServiceException e) {
                    throw new RepositoryJDOMException(new DatabaseServiceException( "failed to import database.\n" + e.getMessage(), false));
                }
            }
        }
    }

    /**
     * @return true on successful import
     */
    public static synchronized boolean importDocumentsFromFiles(List<File> files, WritableDatabaseService baseRepository,
                                                                DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> results,
                                                                boolean ignoreDuplicates, ProgressListener progressListener, boolean isCompressed) {
        return importDocumentsFromFiles(files, baseRepository, callback, results, ignoreDuplicates, progressListener, isCompressed, new HashMap<URN, URN>());
    }

    /**
     * As above; urnChanges receives, for the last file imported, the URN of each document in the
     * file whose imported copy got a different URN, mapped to that new URN.
     */
    private static synchronized boolean importDocumentsFromFiles(List<File> files, WritableDatabaseService baseRepository,
                                                                DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> results,
                                                                boolean ignoreDuplicates, ProgressListener progressListener, boolean isCompressed, Map<URN, URN> urnChanges) {
        Utils.assertIsNotDispatchThread();
        Set<String> invalidFiles = new HashSet<String>();
        if(callback != null && baseRepository != null) {
            // callback takes priority
            baseRepository = null;
        }
        if(callback != null && ignoreDuplicates) {
            throw new IllegalArgumentException("ignore duplicates not supported when importing to callback");
        }
        if (baseRepository == null && callback == null) {
            baseRepository = PrivateApiUtilities.getCurrentLocalDatabaseService();
        }
        CompositeProgressListener completeProgress = new CompositeProgressListener(progressListener, 0.2, 0.8);
        boolean gotError = false;

        if (files.size() >= 1 && files.get(0).getName().equals("sampleDocuments.XML")){
            completeProgress.setMessage("Importing Sample Documents");
        } else {
            completeProgress.setMessage("Importing special elements");
        }

        CompositeProgressListener specialRepositoriesProgress = CompositeProgressListener.forFiles(completeProgress, files);

        SpecialRepositoryImportingListener specialRepositoryElementsListener = new SpecialRepositoryImportingListener();

        for (File file : files) {
            try {
                parseFile(file, specialRepositoryElementsListener, Collections.singletonList(DOCUMENT_ELEMENT_PATTERN), isCompressed,
                        specialRepositoriesProgress);
                if (specialRepositoriesProgress.hasNextSubtask()) {
                    specialRepositoriesProgress.beginNextSubtask();
                }
            } catch (ImportAbortedException e) {
                // user cancels
                return false;
            } catch (JDOMException e) {
                // not a geneious file?
                // parse once to extract special repo stuff, first
                if(baseRepository == null || !baseRepository.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                if(e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    if (!TestGeneious.isRunningTest())
                        Dialogs.showMessageDialog(e.getMessage(), "Import Failed", null, Dialogs.DialogIcon.ERROR);
                    return false; // out of memory - just abort this whole shebang
                }
                invalidFiles.add(file.getName());
            } catch (DatabaseServiceException e) {
                gotError = true;
            }
        }
        specialRepositoriesProgress.setComplete();

        if(!invalidFiles.isEmpty()) {
            String invalidFilenames = new LinkedList<String>(invalidFiles).toString();
            if (!gotError) {
                Dialogs.showMessageDialog(invalidFilenames + (invalidFiles.size() > 1 ? " are not valid " + Program.name() + " files" : " is not a valid " + Program.name() + " file"), "Invalid File", null, Dialogs.DialogIcon.ERROR);
                return false;
            } else {
                String message = "Import encountered problems with some files (" + invalidFilenames + ").\n Do you wish to procced with importing documents from valid Geneious files?";
                int choice = JOptionPane.showConfirmDialog(null, message, "Procced with import", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                if(choice != JOptionPane.OK_OPTION) {
                    return false;
                }
            }
        }

        completeProgress.beginNextSubtask("Importing documents");
        boolean result = importNormalDocumentsFromFiles(files, baseRepository, callback, results, ignoreDuplicates, completeProgress, invalidFiles, isCompressed, urnChanges);

        // Load any agents that may have also been imported
        AgentStore.loadAgents();

        return !completeProgress.setComplete() && result;
    }

    /**
     * Imports one exported file into the database with the given options. The import runs on the
     * calling thread; when the options ask for progress, a progress frame with their title and
     * message is shown, at once unless asynchronous (then only after a short delay).
     *
     * @return true on successful import
     */
    public static boolean importFileWithProgressFrame(File file, WritableDatabaseService baseRepository, ImportOptions options, boolean asynchronous) {
        Utils.assertIsNotDispatchThread();
        ProgressFrame progressFrame = options.isShowProgress() ? new ProgressFrame(options.getTitle(), options.message, 1000L, !asynchronous) : null;
        ProgressListener progress = progressFrame != null ? progressFrame : ProgressListener.EMPTY;

        String name = file.getName().toLowerCase();
        boolean isCompressed = name.endsWith(".zip") || name.endsWith(".gz");

        boolean result = importDocumentsFromFiles(Collections.singletonList(file), baseRepository, null, null, options.ignoreDuplicates, progress, isCompressed);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        return result;
    }

    /**
     * Imports one exported file (compressed or not) and reports the outcome with the mapping from
     * the URNs in the file to the URNs of the imported copies.
     */
    public static LocalImportResult importFileSkippingDuplicates(File file, WritableDatabaseService baseRepository, DocumentFileImporter.ImportCallback callback,
                                                                 List<AnnotatedPluginDocument> results, boolean ignoreDuplicates, ProgressListener progressListener) {
        String name = file.getName().toLowerCase();
        boolean isCompressed = name.endsWith(".zip") || name.endsWith(".gz") || hasGzFileHeader(file);
        Map<URN, URN> urnChanges = new HashMap<URN, URN>();
        if (!importDocumentsFromFiles(Collections.singletonList(file), baseRepository, callback, results, ignoreDuplicates, progressListener, isCompressed, urnChanges)) {
            return new LocalImportResult(ImportResult.failure("Failed to import " + file.getName(), null));
        }
        ImportResult result = ImportResult.successFor(baseRepository);
        int index = 0;
        for (Map.Entry<URN, URN> change : urnChanges.entrySet()) {
            result.addEntry(change.getKey(), change.getValue(), index++);
        }
        return new LocalImportResult(result);
    }

    /** True while importFileCore imports for this thread with the documents keeping the URNs they have in the file. */
    private static final ThreadLocal<Boolean> keepUrnsOnImport = ThreadLocal.withInitial(() -> false);

    /**
     * Imports one exported file (compressed or not) as the options say, and reports the outcome with the mapping
     * from the URNs in the file to the URNs of the imported copies.
     *
     * @param keepUrns true to give the imported documents the URNs they have in the file instead of new ones
     */
    public static LocalImportResult importFileCore(File file, WritableDatabaseService baseRepository, DocumentFileImporter.ImportCallback callback,
                                                   List<AnnotatedPluginDocument> results, ImportOptions options, ProgressListener progressListener, boolean keepUrns) {
        keepUrnsOnImport.set(keepUrns);
        try {
            return importFileSkippingDuplicates(file, baseRepository, callback, results, options.ignoreDuplicates, progressListener);
        } finally {
            keepUrnsOnImport.remove();
        }
    }

    public static boolean importDocumentsFromFile(File file, WritableDatabaseService baseRepository, boolean ignoreDuplicates, boolean showProgress) {
        Utils.assertIsNotDispatchThread();
        ProgressFrame progressFrame = showProgress ? new ProgressFrame("Importing documents", "Importing documents", 1000L, true) : null;
        ProgressListener progress = progressFrame != null ? progressFrame : ProgressListener.EMPTY;

        String name = file.getName().toLowerCase();
        boolean isCompressed = name.endsWith(".zip") || name.endsWith(".gz");

        boolean result = importDocumentsFromFiles(Collections.singletonList(file), baseRepository, null, null, ignoreDuplicates, progress, isCompressed);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        return result;
    }

    private static boolean hasGzFileHeader(File file) {
        InputStream fin = null;
        try {
            fin = new FileInputStream(file);
            byte[] header = new byte[10];
            if(fin.read(header, 0, header.length) != header.length) { // not enough bytes for header
                return false;
            }
            // decode the header
            return header[0] == (byte)0x1f && (header[1] & 0xff) == 0x8b && header[2] == 8;
        } catch (IOException e) {
            return false;
        } finally {
            if(fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static DocumentFileImporter.AutoDetectStatus detectGeneiousSaveFile(File file, String textStart, boolean compressed) {
        if (compressed) {
            boolean zipHeaderAtStart = textStart.startsWith("PK\u0003\u0004");
            boolean gzipHeaderAtStart = hasGzFileHeader(file);
            boolean isZippedSaveFilePath = file.getPath().toLowerCase().endsWith(".geneious.zip");
            boolean isGzippedSaveFilePath = file.getPath().toLowerCase().endsWith(".geneious.gz");
            if (zipHeaderAtStart) {
                return isZippedSaveFilePath ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.MAYBE;
            } else if (gzipHeaderAtStart) {
                return isGzippedSaveFilePath ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.MAYBE;
            } else {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            }
        }
        // xml test
        else if(!textStart.trim().startsWith("<?xml ")) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } else {
            if(textStart.contains("<" + Program.compactName() + " version=")) {
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            } else {
                return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
            }
        }
    }

    public static File getGeneiousSaveFile(String baseFileName) {
        List<FileUtils.SaveFileNameFilter> filters = new ArrayList<FileUtils.SaveFileNameFilter>();
        filters.add(new FileUtils.SaveFileNameFilter() {

                public String getDefaultExtension() {
                    return ".geneious";
                }

                public String getDescription() {
                    return "Geneious (*.geneious)";
                }

                public boolean accept(File file, String s) {
                    return s.endsWith(".geneious");
                }
            });
        for(final String enabledCompression : FileUtils.geneiousSupportedCompressions)  {
            filters.add(new FileUtils.SaveFileNameFilter() {
                public String getDefaultExtension() {
                    return ".geneious" + enabledCompression;
                }

                public String getDescription() {
                return FileUtils.compressedDescription(enabledCompression);
                }

                public boolean accept(File file, String s) {
                    return s.endsWith(enabledCompression);
                }
            });
        }

        FileUtils.UserSelectedFiles files = FileUtils.promptForSaveFile(filters, true, FileUtils.defaultSaveExtension(),
                baseFileName, "Select Export Location", null);
        return files == null ? null : files.getFiles()[0];
    }

    private static void parseFile(File file, final ElementListener listener, List<String> patterns, boolean isCompressed, ProgressListener progressListener) throws JDOMException, ImportAbortedException, DatabaseServiceException {
        InputStream inputStream = null;
        BufferedReader reader = null;
        long totalBytes = -1;
        try {
            inputStream = ProgressInputStream.forBufferedFile(file,  new RangeProgressListener.ProgressListenerAdapter(progressListener));
            if(isCompressed) {
                String fileName = file.getName().toLowerCase();
                if(fileName.endsWith(".zip")) {
                    ZipFile zip = new ZipFile(file);
                    totalBytes = zip.entries().nextElement().getSize();
                    ZipInputStream zipin = new ZipInputStream(inputStream);
                    zipin.getNextEntry(); // advance to first entry (better only be one zip entry!)
                    reader = new BufferedReader(new InputStreamReader(zipin, "UTF-8"));
                } else if(fileName.endsWith(".gz")) {
                    GZIPInputStream gzipin = new GZIPInputStream(inputStream, 4096);
                    reader = new BufferedReader(new InputStreamReader(gzipin, "UTF-8"));
                } else {
                    assert(false) : "unknown uncompress class";
                }
            } else {
                totalBytes = file.length();
            }
            final AtomicReference<JDOMException> exception = new AtomicReference<JDOMException>();
            DefaultSaxHandler di = new DefaultSaxHandler(patterns, new DefaultSaxHandler.ElementHandler(){
                public void handleElement(Element element) {
                    try {
                        listener.elementMatched("", element);
                    } catch (JDOMException e) {
                        exception.set(e);
                    }
                }
            }, totalBytes);
            FastSaxBuilder saxBuilder = new FastSaxBuilder() {
                protected SAXHandler createContentHandler()
                {
                    return di;
                }
            };
            // this will be wrong a large percentage of the time..
            if(reader != null) {
                saxBuilder.build(reader, totalBytes);
            } else {
                saxBuilder.build(inputStream, totalBytes);
            }
            if(exception.get() != null) {
                throw exception.get();
            }
        } catch(IOException e) {
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new ImportAbortedException();
            }
            throw new JDOMException(e.getMessage(), e);
        } catch (JDOMException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException)e).getUnderlyingException();
            } else if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    /* ignore */
                }
            }
        }
    }
}
