/*
 * Stores the documents of a local database as XML files in a directory tree, with one instance of
 * this class per directory. The root instance owns the id and URN maps, the moved-document map,
 * the firing thread, the search indexer and the file index cache, and every child copies them in
 * initialize. Each visible document is two files: its annotated XML in the folder where it is
 * shown, and its internal plugin XML in the originalDocuments folder, linked by the
 * originalDocumentRepositoryID attribute; reference count, unread flag and compression are encoded
 * in each file name and read back by parseFileName. Writes go to a .new file and are swapped in
 * through a .old file, and readElement and cleanupTempFiles undo an interrupted swap. Mutating
 * methods lock on getKey(), which is the root, so work in different folders of one tree never
 * overlaps, and listener events are queued on the shared firing thread.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.plugins.ProgressOutputStream;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FileNameEncoder;
import com.nordedex.utilities.RangeProgressListener;
import com.nordedex.utilities.SerialExecutorThread;
import com.nordedex.utilities.XmlUtilities;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

import com.nordedex.plugins.local.Log;

/**
 * Physical structure: Entire repository is a directory
 * then below that the tree corresponds to the project/folder hierachy of the data
 * <p/>
 * A single file is used to store each document in the store.
 * The name of the file is the document ID plus an extension indicating the object
 * type.
 * The file contains an XML serialisation of it.
 * <p/>
 * XML files may be zipped or gzipped.
 */

class DirectoryRepository2 extends LocalFolder {
    private static final Logger logger = Logger.getLogger(DirectoryRepository2.class.getName());

    /**
     * Compared with AnnotatedPluginDocument.getSize() in addOriginalDocument: an internal document
     * of size 10001 is written zipped as a .xml.zip file, while one of exactly 10000 is written as
     * plain XML.
     */
    private static final long ZIP_SIZE_THRESHOLD = 10000;
    /**
     * Key under which each folder stores a small element holding the URN of its folder view
     * document; storeElement saves it as the shadow entry "s.FolderViewDocument", and findEntry
     * finds it again by the bare key through entriesByRepositoryId.
     */
    static final String FOLDER_VIEW_DOCUMENT_KEY = "FolderViewDocument";

    /**
     * When true, readElement reads every file into a string before parsing, which is the path that
     * detects and deletes files made only of null characters; when false that path is taken only
     * as a retry after a strict parse fails on a null character.
     */
    static boolean lenientXmlParsing = false;
    /**
     * Consulted only on the lenient read path, where it makes readElement return null after the
     * text is read, so no document is built from the file.
     */
    static boolean repositoryDisabled = false;
    // map from id to DocumentEntry, shared by all folders of the same root
    Map<String, DocumentEntry> documentEntriesById = null;
    /**
     * Attribute on each stored annotated document element naming the entry id of its internal
     * document in originalDocuments; loadDocumentEntry copies it into the entry label, and
     * updateDocument and removeEntry use that label to rewrite or delete the internal document.
     */
    private static final String ORIGINAL_REPOSITORY_ID_ATTRIBUTE = "originalDocumentRepositoryID";


    /**
     * Keeps a loaded document with its internal-document id while its folder is moved or renamed;
     * detachDocuments fills the shared map with these keyed by entry name, and flushMovedDocuments
     * or getDocument hand them to the entry the reloaded folder creates for the same file.
     */
    private static class MovedDocument {
        AnnotatedPluginDocument document;
        String originalRepositoryId;

        private MovedDocument(AnnotatedPluginDocument document, String originalRepositoryId) {
            this.document = document;
            this.originalRepositoryId = originalRepositoryId;
        }
    }

    // fires the document observer events
    private SerialExecutorThread firingThread;
    /**
     * Result of the last folder view lookup; meaningful only while folderViewLoaded is true, and
     * null then means the folder has no folder view document.
     */
    private AnnotatedPluginDocument folderViewDocumentCache = null;
    /**
     * Set by getFolderViewCached before it looks the view up, so a failed lookup is not retried;
     * cleared by detachDocuments so a moved folder looks it up again.
     */
    private boolean folderViewLoaded = false;
    /**
     * Value returned by isFolderViewSet; refreshed by updateFolderViewFlag, set by
     * setFolderViewDocument and cleared when the view document is removed or the folder is
     * detached.
     */
    private boolean folderViewHasDocument = false;

    /**
     * Shared by every folder of the tree like documentEntriesById and keyed by URN string;
     * loadDocuments fills it only from data folders and only for entries that are neither special
     * nor shadow elements.
     */
    private Map<String, DocumentEntry> documentEntriesByUrn = null;

    // documents detached from folders that were moved, keyed by entry name
    private Map<String, MovedDocument> movedDocuments = null;

    // set when a folder could not initialize itself from the index cache, so the cache must be rescanned
    private boolean dirty2 = false;


    /**
     * Builds the root folder and everything it shares, in this order: write check, database
     * version file, file index cache for the data directory, fixed subfolders, file data store and
     * search indexer. Only then does it load the root and originalDocuments entries.
     * searchIndex.initialize runs after every folder opened during initialize has loaded.
     */
    public DirectoryRepository2(RepositoryStorage storage)
            throws RepositoryException {
        // Runs first so a data folder that can't be written stops start-up with a message naming
        // the path, before any file is deleted or created.
        checkWritePermission(storage);
        // Only the root gets a cache; cacheDocument and uncacheDocument in every folder go through
        // the root, so one set of CACHE_SIZE documents serves the whole tree.
        documentCache = new LruSet<AnnotatedPluginDocument>(CACHE_SIZE);
        try {
            boolean searchIndexBroken = false;

            // Created once here and copied by each child in initialize, so every folder queues its
            // events on this one thread.
            firingThread = new SerialExecutorThread("Repository_Firing_Thread", 5);

            // A missing or unreadable version.txt gives 0, so such a store is treated as old: an
            // existing index folder is deleted and version 1 is written, and the next start skips
            // this block.
            int databaseVersion = getDatabaseVersion(storage);
            if (databaseVersion < 1) {
                // wipe out the search index of an old version if it's there
                RepositoryStorage indexDir = storage.getSubDirectory("index");
                if (indexDir != null) {
                    Log.warning("database search index is for an old version - removing it and rebuilding it");
                    storage.deleteFolder("index");
                }

                writeDatabaseVersion(storage, 1);
            }


            // if the index dir doesn't exist or is empty, we need to build it
            RepositoryStorage indexDir = storage.getSubDirectory("index");

            // A missing index folder, or one with no files, marks the search index as broken; the
            // flag is handed to searchIndex.initialize at the end of the constructor.
            if (indexDir == null) {
                searchIndexBroken = true;
            } else {
                if (indexDir.countFiles(null, null) == 0) {
                    searchIndexBroken = true;
                }
            }


            File dataIndexFile = new File(storage.getFilePath("data.index"));
            File filesIndexFile = new File(storage.getFilePath("files.index"));
            File indexTextFile = new File(storage.getFilePath("index.txt"));
            // If either old index file is present, index.txt is deleted too, so the file index
            // cache is created without it; the two old files are then deleted whether or not they
            // existed.
            if (dataIndexFile.exists() || filesIndexFile.exists()) {
                indexTextFile.delete();
            }

            // delete old index files
            dataIndexFile.delete();
            filesIndexFile.delete();
            File indexFile = indexTextFile;
            File dataDir = new File(storage.getFilePath(DATA_FOLDER));
            dataFileStore = new FileIndexCache(dataDir, indexFile);

            // runIntegrityCheck is true only outside release builds, so inside this block a failed
            // verify is rethrown only under tests and otherwise ends the process through
            // System.exit.
            if (runIntegrityCheck) {
                try {
                    dataFileStore.verify();

                } catch (RuntimeException e) {
                    if (TestGeneious.isRunningTest() || ProductInfo.isReleaseBuild()) {
                        throw e;
                    } else {
                        System.exit(0);
                    }

                }
            }
            // The data subfolder is created through the cache-backed directory type so the data
            // tree is tied to dataFileStore; dataFileStore was assigned just above, so the last
            // argument is always the empty string.
            RepositoryStorage rootRepositoryStorage = ((ExtendedFSDirectory) storage).createSubDirectoryWithCache(
                    DATA_FOLDER, dataFileStore, dataFileStore != null ? "" : null);

            // Created up front because getProjectsFolder and getSearchResultsRepository resolve
            // their folders below the root with creation turned off.
            rootRepositoryStorage.createSubDirectory(PROJECTS_FOLDER);
            rootRepositoryStorage.createSubDirectory(DOCUMENTS_ONLY_REFERENCED_FOLDER);
            rootRepositoryStorage.createSubDirectory(SEARCH_RESULTS_FOLDER);
            rootRepositoryStorage.createSubDirectory(ADDITIONAL_XML_FOLDER);
            rootRepositoryStorage.createSubDirectory(ADDITIONAL_XML_PER_USER_FOLDER);

            // The file data store sits beside data, not inside it, and holds the copies of files
            // named by xmlFileData attributes that writeElementWithFiles makes; every folder
            // reaches it through the root in getFileDataStore.
            RepositoryStorage fileDataFolder = storage.createSubDirectory(FILE_DATA_FOLDER);
            fileDataStore = new NumberedFileStore(((ExtendedFSDirectory) fileDataFolder).getDirectory());

            // Created before initialize because each child folder copies searchIndex from its
            // parent while it is opened.
            searchIndex = new SearchIndexer(this, storage);

            // Passing a null parent makes this the root, creates the shared maps and opens
            // originalDocuments; on a runtime failure the cache's index file is deleted before the
            // exception is rethrown.
            try {
                initialize(null, rootRepositoryStorage, DATA_FOLDER);
            } catch (RuntimeException e) {
                dataFileStore.getIndexFile().delete();
                throw e;
            }

            // Any folder whose own initialize() reported failure while loading set the root's
            // dirty2, so the cache is rescanned once here rather than once per folder.
            if (dirty2) {
                dataFileStore.invalidateAndRescan();
            }
            searchIndex.initialize(searchIndexBroken);

        } catch (IOException e) {
            throw new RepositoryException(e);
        }

    }

    /**
     * Deletes any file left by an earlier check, then writes one byte to testCanWrite.dat; either
     * failure ends start-up with a RepositoryException naming the file. The written file stays on
     * disk, and the first step of the next check deletes it.
     */
    private void checkWritePermission(RepositoryStorage storage) throws RepositoryException {
        File writeTest = new File(storage.getFilePath("testCanWrite.dat"));
        String baseMessage = "Geneious can't start because it doesn't seem to have permission to write to data folder " + storage.getFilePath("");
        if (!FileUtilities.deleteFileOrDirectory(writeTest,
                true)) {
            throw new RepositoryException(baseMessage + ". Can't delete " + writeTest.getPath());
        }

        try {
            FileOutputStream out = new FileOutputStream(writeTest);
            out.write(1);
            out.close();
        } catch (IOException e) {
            throw new RepositoryException(baseMessage + ". Can't write to " + writeTest.getPath(), e);
        }
    }

    /**
     * Adds the document to the root repository's document cache.
     *
     * @param document
     */
    private void cacheDocument(AnnotatedPluginDocument document) {
        if (document != null) {
            // Every folder adds to the root's cache, since only the root constructor creates
            // documentCache; a null document is ignored.
            DirectoryRepository2 root = ((DirectoryRepository2) this.root);
            root.documentCache.add(document);
        }
    }

    /**
     * Counterpart of cacheDocument, also working on the root's cache and ignoring null.
     */
    private void uncacheDocument(AnnotatedPluginDocument document) {
        if (document != null) {
            DirectoryRepository2 root = ((DirectoryRepository2) this.root);
            root.documentCache.remove(document);
        }
    }

    private boolean started = false;

    @Override
    public void start() {
        // Throws on a second call, so super.start and the indexer thread start run once per
        // instance.
        if (started) {
            throw new RuntimeException("Already started");
        }
        started = true;
        super.start();
        searchIndex.startIndexerThread();
    }

    /**
     * Returns true iff this folder is the projects folder, the search results folder, or a descendant of either.
     *
     * @return
     */
    private boolean isIndexableFolder() {
        // Walks up the parent chain: for data/projects/A/B it reaches projects, whose parent is
        // the root, and returns true; for data/originalDocuments it reaches the root, whose null
        // parent gives false.
        if (parentFolder == null) {
            return false;
        }
        if (parentFolder == root && folderName.equals(PROJECTS_FOLDER)) {
            return true;
        }
        if (parentFolder == root && folderName.equals(SEARCH_RESULTS_FOLDER)) {
            return true;
        }
        return parentFolder.isIndexableFolder();
    }

    /**
     * Returns true iff this is the documentsOnlyReferenced folder
     *
     * @return
     */
    @Override
    public boolean isDocumentsOnlyReferencedFolder() {
        return parentFolder == root && folderName.equals(DOCUMENTS_ONLY_REFERENCED_FOLDER);
    }

    /**
     * Returns true iff this is the originalDocuments folder
     *
     * @return
     */
    private boolean isOriginalDocumentsFolder() {
        return parentFolder == root && folderName.equals(ORIGINAL_DOCUMENTS_FOLDER);
    }


    /**
     * Returns the root, so every synchronized (getKey()) block in any folder of one tree locks the
     * same object; a locked method can therefore call locked methods of other folders of the tree
     * without a second lock.
     */
    @Override
    public Object getKey() {
        return root;
    }

    /**
     * Returns the projects folder of this repository
     *
     * @return
     */
    @Override
    public RepositoryFolder getProjectsFolder() {
        // Looks the folder up without creating it, relying on the constructor having created it on
        // disk; a RepositoryException becomes a RuntimeException so callers need not declare it.
        try {
            return root.resolveChild(PROJECTS_FOLDER, false, null);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True only for the projects folder itself, directly below the root, which getName shows as
     * Local.
     */
    @Override
    public boolean isLocalRoot() {
        return getParent() != null && getParent().getParent() == null && folderName.equals(PROJECTS_FOLDER);
    }

    public boolean isSearchResultsFolder() {
        return getParent() != null && getParent().getParent() == null && folderName.equals(SEARCH_RESULTS_FOLDER);
    }

    /**
     * The folder behind the hidden database service for documentsOnlyReferenced documents;
     * removeEntry parks a still-referenced document there instead of deleting it, and
     * adjustReferenceCount deletes documents there once nothing references them.
     */
    private DirectoryRepository2 getRootDatabaseRepository() throws RepositoryException {
        try {
            return getHiddenDatabaseService().getRepository();
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Reads databaseService from the projects folder, so it works from any folder once that
     * service is set, and asks it for the hidden documentsOnlyReferenced folder without creating
     * it.
     */
    public LocalDatabaseService getHiddenDatabaseService() throws DatabaseServiceException {
        return (LocalDatabaseService) ((DirectoryRepository2) getProjectsFolder()).databaseService.getHiddenFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER, false);
    }

    public DirectoryRepository2 getSearchResultsRepository() throws RepositoryException {
        return (DirectoryRepository2) root.resolveChild(SEARCH_RESULTS_FOLDER, false, null);

    }

    /**
     * Returns the root repository
     *
     * @return
     */
    DirectoryRepository2 getRootFolder() {
        return (DirectoryRepository2) root;
    }

    /**
     * Used only by openChild, which calls initialize right after to wire the new folder to its
     * parent.
     */
    private DirectoryRepository2() {
    }


    /**
     * Root and child setup differ. The root creates the shared maps and then opens
     * originalDocuments; this must come after the maps exist, because opening a child copies them
     * from its parent. A child copies every shared reference from its parent. Both then load
     * entries from the folder's files and call the no-argument initialize, and a false result from
     * it marks the root for a cache rescan.
     */
    private void initialize(DirectoryRepository2 parent, RepositoryStorage rootDir, String folderName)
            throws RepositoryException {
        this.parentFolder = parent;
        this.folderName = folderName;
        this.storage = rootDir;
        if (parent == null) {
            root = this;
            documentEntriesById = new HashMap<String, DocumentEntry>();
            documentEntriesByUrn = new HashMap<String, DocumentEntry>();
            movedDocuments = new HashMap<String, MovedDocument>();
            originalDocuments = (DirectoryRepository2) getOrCreateChild(ORIGINAL_DOCUMENTS_FOLDER, (AnnotatedPluginDocument) null);
        } else {
            // Copies the references, so every folder uses the same maps, firing thread, indexer
            // and file index cache objects as the root.
            this.firingThread = parent.firingThread;
            this.documentEntriesById = parent.documentEntriesById;
            this.documentEntriesByUrn = parent.documentEntriesByUrn;
            this.movedDocuments = parent.movedDocuments;
            this.root = parent.root;
            this.originalDocuments = parent.originalDocuments;
            searchIndex = parent.searchIndex;
            dataFileStore = parent.dataFileStore;
        }
        assert movedDocuments != null;
        loadDocuments();
        if (!initialize()) {
            getRootFolder().dirty2 = true;
        }

    }

    static final String PROJECTS_FOLDER = "projects";
    private static final String DOCUMENTS_ONLY_REFERENCED_FOLDER = "documentsOnlyReferenced";
    private static final String SEARCH_RESULTS_FOLDER = "searchResultsRoot";
    private static final String DATA_FOLDER = "data";
    /**
     * Display name that getName returns for the projects folder.
     */
    private static final String LOCAL_FOLDER_NAME = "Local";
    private static final String ORIGINAL_DOCUMENTS_FOLDER = "originalDocuments";
    private static final String ADDITIONAL_XML_FOLDER = "additionalXml";
    private static final String ADDITIONAL_XML_PER_USER_FOLDER = "additionalXmlPerUser";
    private static final String FILE_DATA_FOLDER = "fileData";


    /**
     * When false, a duplicate document id found while loading throws under tests and outside
     * release builds; in release builds, or when true, the older of the two files is deleted and
     * loading goes on.
     */
    static boolean allowDuplicateEntries = false;

    /**
     * Entries of this folder keyed by entry name, the decoded id from the file name; unlike the
     * shared maps it also holds special and shadow elements and the entries of non-data folders.
     */
    private Map<String, DocumentEntry> contentEntries = new HashMap<String, DocumentEntry>();

    /**
     * Second index of this folder's shadow and special entries, keyed by the id
     * getRepositoryIdFromName extracts, e.g. "FolderViewDocument" for the entry
     * "s.FolderViewDocument"; findEntry tries it before contentEntries.
     */
    private Map<String, DocumentEntry> entriesByRepositoryId = new HashMap<String, DocumentEntry>();

    /**
     * Load documents from the index
     *
     * @throws RepositoryException
     */
    private void loadDocuments() throws RepositoryException {
        // The counts are rebuilt from the file names on every load; special and shadow elements
        // are not counted.
        documentCount = 0;
        unreadCount = 0;
        int deletedCount = 0;

        try {
            // Temporary files are resolved first, so the list holds only real names: .new files
            // are gone and each .old file has replaced its real file.
            String[] documentXmlFiles = cleanupTempFiles(new String[] {".xml", ".xml.zip", ".xml.gz"});

            final boolean isDataFolder = isDataFolder();

            for (String fileName : documentXmlFiles) {

                // For example "abc.ref2.U.xml.zip" yields repository id "abc", unread true,
                // reference count 2 and ZIP compression.
                FileNameParseResult result = parseFileName(fileName);
                String repositoryId = result.repositoryId;
                boolean unread = result.unread;

                // Special elements start with "special_element_" and shadow elements, stored by
                // name through storeElement, start with "s."; neither is a document shown to the
                // user.
                boolean isSpecialElement = repositoryId.startsWith(SPECIAL_ELEMENT_PREFIX) ||
                        repositoryId.startsWith(SHADOW_PREFIX);


                // Such files are deleted from disk instead of loaded, and counted for the warning
                // logged after the loop.
                if (isDocumentsOnlyReferencedFolder() && isSpecialElement) {
                    // special elements don't belong in the documentsOnlyReferenced folder;
                    // they were created there by a bug in version 2.5.4
                    storage.deleteFile(fileName);
                    deletedCount++;
                    continue;
                }
                if (!isSpecialElement) {
                    if (unread) {
                        unreadCount++;
                    }
                    documentCount++;
                }
                // A null URN becomes an empty string so the entry always has one; only for a
                // normal entry in a data folder is a missing URN logged.
                String urn = urnFromFileName(repositoryId);
                DocumentEntry documentEntry = null;
                if (urn == null) {
                    if (isDataFolder && !isSpecialElement) {
                        Log.warning("null URN for repository entry =" + repositoryId + ", name =" + fileName);
                    }
                    urn = "";
                }

                documentEntry = new DocumentEntry(this, repositoryId, urn,
                        unread, result.referenceCount, result.compression);

                // Duplicate ids are resolved only among normal entries of data folders, the only
                // entries that go into the shared maps.
                if (isDataFolder && !isSpecialElement) {
                    DocumentEntry existingDocumentEntry = documentEntriesById.get(repositoryId);


                    if (existingDocumentEntry != null) {
                        Log.warning("duplicate entry in repository for document =" + repositoryId);
                        if (!allowDuplicateEntries &&
                                (TestGeneious.isRunningTest() || !ProductInfo.isReleaseBuild())) {
                            throw new RuntimeException("Tell AlexR: duplicate entry in repository for document =" + repositoryId
                                    + " in " + getPath());
                        }
                        String existingFileName = getFileName(existingDocumentEntry);
                        String newFileName = getFileName(documentEntry);
                        long existingModifiedTime = existingDocumentEntry.owner.storage.getLastModified(existingFileName);
                        long newModifiedTime = storage.getLastModified(newFileName);
                        // The newer file wins by last-modified time, and a tie goes to the higher
                        // reference count: an existing file at time 1000 with count 1 against a
                        // new one at 1000 with count 2 keeps the new one and deletes the existing
                        // file. If the existing one wins, the new file is deleted and skipped, so
                        // it never reaches the maps or contentEntries.
                        boolean newOneIsMoreRecent = newModifiedTime > existingModifiedTime
                                || (newModifiedTime == existingModifiedTime &&
                                documentEntry.version > existingDocumentEntry.version);
                        Log.info("existingModified=" + existingModifiedTime +
                                " newModified=" + newModifiedTime + " erc=" + existingDocumentEntry.version +
                                "newRC=" + documentEntry.version);


                        Log.info("existing=" + existingFileName + " new=" + newFileName + " newOneIsMoreRecent=" + newOneIsMoreRecent);
                        if (newOneIsMoreRecent) {
                            Log.warning("Deleting older version " + existingFileName + " keeping newer version " + newFileName);


                            existingDocumentEntry.owner.storage.deleteFile(existingFileName);
                        } else {
                            Log.warning("Deleting older version " + newFileName + " keeping newer version " + existingFileName);
                            storage.deleteFile(newFileName);
                            continue;
                        }


                    }

                    // The put replaces the existing entry when the new one won; a URN that is
                    // already mapped is only logged, and the last entry loaded for it stays in the
                    // map.
                    documentEntriesById.put(repositoryId, documentEntry);

                    existingDocumentEntry = documentEntriesByUrn.put(urn, documentEntry);

                    if (existingDocumentEntry != null) {
                        Log.warning("duplicate entry in repository for URN =" + urn);
                    }
                }
                // Every file that survives lands in this folder's own maps, including special
                // elements and the entries of non-data folders.
                addEntry(documentEntry, true);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        if (deletedCount > 0) {
            Log.warning("Deleted " + deletedCount + " files from " + storage.getFilePath("") +
                    "  that were accidentally created due to bug in version 2.5.4 sample document importing.");
        }

    }

    private static final String SPECIAL_ELEMENT_PREFIX = "special_element_";

    private static final String SPECIAL_ELEMENT_SUFFIX = "_end_special";


    /**
     * Rebuilds a URN from an id. Special and shadow ids have none, and "u.abc" becomes
     * "urn:local:.:abc". Otherwise the last two dot-separated parts are dropped, so
     * "urn:local:.:abc.1234.7" gives "urn:local:.:abc". Both dots must sit past index 1, so an
     * internal-document id such as ".1234.7" gives null.
     */
    private static String urnFromFileName(String fileName) {
        if (fileName.startsWith(SPECIAL_ELEMENT_PREFIX) || fileName.startsWith(SHADOW_PREFIX)) {
            return null;
        }
        if (fileName.startsWith(URN_SHORT_PREFIX)) {
            fileName = fileName.substring((URN_SHORT_PREFIX).length());
            return URN_PREFIX + fileName;
        }
        final int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex > 1) {
            final int urnEndIndex = fileName.lastIndexOf('.', extensionIndex - 1);
            if (urnEndIndex > 1) {
                return fileName.substring(0, urnEndIndex);
            }
        }
        return null;
    }

    /**
     * Removes any .old and .new leftovers together with the file, so a later read can't restore a
     * deleted document from a .old copy.
     */
    private void deleteEntryFiles(String repositoryId, DocumentEntry entry) throws IOException {
        synchronized (getKey()) {
            String fileName = getFileNameForEntry(repositoryId, entry);

            deleteIfExists(storage, fileName + ".old");
            deleteIfExists(storage, fileName + ".new");
            deleteIfExists(storage, fileName);
        }
    }

    /**
     * Leftover .old and .new files are deleted rather than moved. The file keeps its name in the
     * new folder, because the name carries only id, reference count, unread flag and compression.
     * A missing file is skipped without error.
     */
    private void moveEntryFiles(String repositoryId, DirectoryRepository2 newOwner,
                                DocumentEntry entry) throws IOException {
        synchronized (getKey()) {
            String fileName = getFileNameForEntry(repositoryId, entry);

            deleteIfExists(storage, fileName + ".old");
            deleteIfExists(storage, fileName + ".new");

            if (storage.fileExists(fileName)) {
                storage.moveFileTo(fileName, newOwner.storage);
            }

        }
    }

    @Override
    public void rebuildIndexNow() {
        searchIndex.promptRebuild("<html>This option should only be used if you believe your search index has become corrupted,<br>" +
                "or if you have manually modified the contents of your Local Documents on disk.<br>" +
                "Are you sure you want to rebuild your search index?</html>");
    }

    @Override
    public boolean isModified() {
        return true;
    }

    /**
     * Queues every plain .xml file of this folder and its subfolders for removal from, or addition
     * to, the search index, keyed by repository id and with the folder path. Names ending in
     * .xml.zip or .xml.gz are passed over, and a folder that isn't indexed returns before visiting
     * its children.
     */
    void updateIndex(boolean isRemove) throws IOException {
        if (!isIndexed()) {
            return;
        }
        synchronized (getKey()) {
            for (String fileName : storage.listDirectoryNames()) {
                if (!fileName.endsWith(".xml")) {
                    continue;
                }
                String repositoryId = getRepositoryId(fileName);
                String path = getPath();
                if (isRemove) {
                    searchIndex.queueForRemoval(repositoryId);
                } else {
                    searchIndex.queueForIndexing(null, path, repositoryId);
                }
            }
            for (LocalFolder child : getChildren()) {
                ((DirectoryRepository2) child).updateIndex(isRemove);
            }
        }
    }

    @Override
    public QueryField[] getSearchFields() {
        return searchIndex.getQueryFields();
    }

    @Override
    public void addChangeListener(final SimpleListener listener) {
        searchIndex.addFieldListener(listener);
    }


    /**
     * Returns whether a file was deleted; a missing file is not an error.
     */
    private static boolean deleteIfExists(RepositoryStorage storage, String fileName) throws IOException {
        if (storage.fileExists(fileName)) {
            storage.deleteFile(fileName);
            return true;
        } else {
            return false;
        }
    }

    private static void renameFile(RepositoryStorage storage, String fromName, String toName) throws IOException {
        storage.renameFile(fromName, toName);
    }


    /**
     * Holds the root lock while reading, so a save elsewhere in the tree can't rename the file
     * partway through the read.
     */
    private Element loadElement(String key, final ProgressListener progress,
                                Compression compression) throws IOException, JDOMException {
        synchronized (getKey()) {
            return loadElementFromStorage(storage, key, progress, compression);
        }
    }

    /**
     * One parser shared by all folders; readElement parses while holding a lock on it.
     */
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * Loading an element needs to handle the fact that when writing, the old file may
     * be moved to a new location to indicate a crash during a write.
     *
     * @param storage
     * @param fileName
     * @param progress
     * @param compression
     * @return
     * @throws IOException
     * @throws JDOMException
     */
    static Element loadElementFromStorage(RepositoryStorage storage, String fileName, final ProgressListener progress,
                                          Compression compression) throws IOException, JDOMException {
        // Both exception types are rethrown with the full file path appended to the message and
        // the original kept as the cause.
        try {
            return readElement(storage, fileName, progress, compression, lenientXmlParsing);
        } catch (IOException e) {
            String fileDescription = storage.getFilePath(fileName);
            IOException ex = new IOException(e.getMessage() + " " + fileDescription);
            ex.initCause(e);
            throw ex;
        } catch (JDOMException e) {
            String fileDescription = storage.getFilePath(fileName);
            throw new JDOMException(e.getMessage() + " " + fileDescription, e);
        }
    }


    private static Element readElement(RepositoryStorage storage, String fileName,
                                       final ProgressListener progress, Compression compression,
                                       boolean isLenient) throws IOException, JDOMException {
        long start = System.currentTimeMillis();
        InputStream inputStream = null;
        ZipFile zipFile = null;
        try {

            String fileNameNew = fileName + ".new";
            String fileNameOld = fileName + ".old";

            // clean up temporary files - a .old file replaces the real file
            deleteIfExists(storage, fileNameNew);
            // A .old file exists only between the first rename and the final delete in
            // writeElementWithFiles, so it is the copy that is kept.
            if (storage.fileExists(fileNameOld)) {
                deleteIfExists(storage, fileName);
                renameFile(storage, fileNameOld, fileName);
            }

            // open the real file
            long totalBytes;
            // Only the first entry of a zip file is read, matching the single "a.xml" entry
            // writeElementWithFiles creates; its uncompressed size becomes the expected length.
            if (compression == Compression.ZIP) {
                zipFile = new ZipFile(storage.getFilePath(fileName));
                // only the first entry of the zip file is read
                ZipEntry entry = (ZipEntry) zipFile.entries().nextElement();
                totalBytes = entry.getSize();
                inputStream = new BufferedInputStream(zipFile.getInputStream(entry));

            } else {

                totalBytes = storage.getFileLength(fileName);
                inputStream = storage.openInputStream(fileName);

            }

            // The progress stream counts bytes against totalBytes, and failures on close are
            // suppressed; for gzip files it sits below the decompressor, so it counts bytes read
            // from disk against the file length.
            inputStream = new ProgressInputStream(progress, inputStream, totalBytes).
                    setSuppressFailureOnClose(true);

            if (compression == Compression.GZIP) {
                inputStream = new GZIPInputStream(inputStream);
                inputStream = new BufferedInputStream(inputStream);
                // After gzip decoding the number of XML bytes is unknown, so -1 is passed to the
                // parser.
                totalBytes = -1;
            }

            long parseStart = System.currentTimeMillis();
            Document document;

            synchronized (xmlBuilder) {
                // Lenient mode reads everything into a string first, so a file of only null
                // characters can be found and deleted before the parser sees it.
                if (isLenient) {
                    String text = StringUtilities.getTextFromInputStream(inputStream, false);
                    if (isNullFilled(text)) {
                        // a file containing only null characters is deleted
                        inputStream.close();
                        deleteIfExists(storage, fileName);
                        return null;
                    } else if (repositoryDisabled) {
                        return null;
                    }

                    StringReader reader = new StringReader(text);
                    document = xmlBuilder.build(reader);
                } else {
                    try {
                        document = xmlBuilder.build(inputStream, totalBytes);
                    } catch (JDOMParseException e) {
                        String message = e.getMessage();
                        // Only these two parser messages, both about a null character at the start
                        // of the file, trigger the lenient retry; the stream is closed first
                        // because the retry opens the file again.
                        if (message != null && (message.startsWith("Error on line 1: Illegal XML character: 0x0\n") ||
                                message.startsWith("Error on line 1: Unexpected end of file after null"))) {
                            inputStream.close();
                            // retry with lenient parsing
                            return readElement(storage, fileName, progress, compression, true);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            long parseEnd = System.currentTimeMillis();
            if (parseEnd - parseStart >= 0L) {
            }
            if (document == null) {
                return null;
            }
            return document.getRootElement();
        } finally {
            // Time and count are added even when the read fails, and logXmlReadTime reports the
            // totals; the stream and zip file are closed here on every path, with close errors
            // ignored.
            xmlReadTimeMillis += System.currentTimeMillis() - start;
            xmlReadCount++;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns true only if every character is zero; an empty string also returns true, so an empty
     * file read leniently is deleted.
     */
    private static boolean isNullFilled(String text) {
        int l = text.length();
        for (int i = 0; i < l; i++) {
            if (text.charAt(i) != 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Saves an element to disk.
     * <p/>
     * If for some reason a crash occurs during the process, then the resulting file will still
     * contain all the info it contained before the save process started:
     * the new file is written to $id.new, the existing file is renamed to .old,
     * the new file is renamed to the real file name, and then the .old file is deleted.
     *
     * @param fileName
     * @param element
     * @param unread
     * @param compression
     * @throws IOException
     */
    private void saveElement(String fileName, Element element,
                             boolean unread, int referenceCount, Compression compression,
                             boolean oldUnread, int oldReferenceCount, Compression oldCompression,
                             final ProgressListener progress, AnnotatedPluginDocument document)
            throws IOException {
        // The current name is built from the new flags and the previous name from the old ones,
        // because a change of unread flag or reference count changes the file name: saving
        // "id.xml" as unread writes "id.U.xml" and retires "id.xml".
        synchronized (getKey()) {
            String realFileName = buildFileName(fileName, unread, referenceCount, compression);
            String oldFileName = buildFileName(fileName, oldUnread, oldReferenceCount, oldCompression);

            NumberedFileStore fileDataStore = null;
            String urn2 = null;
            // Only a save that passes a document copies referenced data files, under a store id
            // made from the document URN with colons replaced by dots.
            if(document != null) {
                fileDataStore = getFileDataStore();
                urn2 = getFileNameFromUrn(document);
            }

            writeElementWithFiles(element, storage, realFileName, oldFileName, compression, progress, fileDataStore, urn2);
        }
    }

    /**
     * Plain write without a file data store, used for version.txt.
     */
    static void writeElement(Element element, RepositoryStorage storage, String fileName, String oldFileName, Compression compression, final ProgressListener progress) throws IOException {
        writeElementWithFiles(element, storage, fileName, oldFileName, compression, progress, null, null);
    }

    /**
     * Writes the element to fileName through .new and .old, so a crash leaves either the old or
     * the new content. When dataId is given, each file named by an xmlFileData attribute is copied
     * into the file data store and the stored copy's name is written into the XML instead. With a
     * real progress listener, a sizing pass first serializes the element while only summing the
     * referenced file sizes, so the copy pass can give each file its share of progress. Stored
     * files of dataId that are not referenced this time are released at the end.
     */
    static void writeElementWithFiles(Element element, RepositoryStorage storage, String fileName, String oldFileName,
                                      Compression compression, final ProgressListener progress,
                                      final NumberedFileStore dataFileStore, final String dataId) throws IOException
    {
        // Snapshot of the files already stored for dataId; each one the new XML still uses is
        // taken off the list, and what remains is released after the write.
        List<File> oldDataFiles;
        if(dataId != null) {
            oldDataFiles = new ArrayList<File>(dataFileStore.listStored(dataId));
        }
        else {
            oldDataFiles = null;
        }
        String fileNameNew = fileName + ".new";
        String fileNameOld = fileName + ".old";

        // get rid of a leftover .old file if it exists
        deleteIfExists(storage, fileNameOld);

        // The new content always goes to the .new name first, so the real file is untouched until
        // the XML is fully written.
        OutputStream outputStream = storage.openOutputStream(fileNameNew);

        // State shared with the outputter subclass. sizing switches it between summing sizes and
        // copying files, and total holds the summed size. doneRef holds the bytes already given
        // progress ranges, and progressRef the listener those ranges are cut from.
        final AtomicBoolean sizing = new AtomicBoolean(false);
        final AtomicLong total = new AtomicLong(0);
        final AtomicReference<ProgressListener> progressRef = new AtomicReference<ProgressListener>();
        final AtomicReference<Long> doneRef = new AtomicReference<Long>(0L);


        // copies files referenced by xmlFileData attributes into the file data store while writing
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)) {
            @Override
            protected void printAttributes(Writer writer, List list, Element element, NamespaceStack stack) throws IOException {
                if(dataId != null && !list.isEmpty()) {
                    String pathString = element.getAttributeValue("xmlFileData");

                    if(pathString != null) {
                        File file = new File(pathString);
                        long fileSize = file.length();
                        // In the sizing pass files are only measured; nothing is copied and the
                        // attribute list is printed unchanged.
                        if(sizing.get()) {
                            total.set(total.get() + fileSize);
                        }
                        else {

                            ProgressListener pl = progressRef.get();

                            ProgressListener subProgress;
                            // Each file gets the slice of progress that matches its size: with
                            // files of 100 and 300 bytes, total is 400 and the ranges are 0 to
                            // 0.25 and 0.25 to 1.0. An empty file gets no range.
                            if(fileSize > 0) {
                                assert pl != null;
                                subProgress = new RangeProgressListener(
                                                (double)doneRef.get() / total.get(),
                                                (double)(doneRef.get() + fileSize) / total.get(), pl);

                                doneRef.set(doneRef.get() + fileSize);
                            }
                            else {
                                subProgress = ProgressListener.EMPTY;
                            }
                            File copy;
                            // A file that is already one of dataId's stored files is used as is
                            // and taken off the release list; any other file is copied into the
                            // store.
                            if(dataFileStore.isStored(file, dataId)) {
                                // already in the file store, so it is not released afterwards
                                oldDataFiles.remove(file);
                                copy = file;
                            }
                            else {
                                copy = dataFileStore.store(file, dataId, subProgress);
                            }

                            // A cancel during a copy aborts the write with an exception, leaving
                            // only the .new file, which the next read of this name deletes.
                            if(subProgress.isCanceled()) {
                                throw new IOException("Cancelled");
                            }

                            // The attribute list is copied with xmlFileData set to the stored
                            // file's name only, not its path; toXml turns the name back into a
                            // path through resolveFileDataAttributes.
                            List<Attribute> copyList = new ArrayList<Attribute>();
                            for (Object o : list) {
                                Attribute attribute = (Attribute)o;
                                if(attribute.getName().equals("xmlFileData")) {
                                    attribute = new Attribute("xmlFileData", copy.getName());
                                }
                                copyList.add(attribute);
                            }
                            list = copyList;
                        }

                    }
                }
                super.printAttributes(writer, list, element, stack);
            }
        };

        // Compression wraps the .new stream; zip output gets a single entry named "a.xml", which
        // is the entry readElement reads back.
        if (compression == Compression.GZIP) {
            outputStream = new GZIPOutputStream(outputStream);
        } else if (compression == Compression.ZIP) {
            ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
            zipOutputStream.putNextEntry(new ZipEntry("a.xml"));
            outputStream = zipOutputStream;
        }

        // Progress is tracked only for a real listener. The sizing pass measures the XML and the
        // referenced files, then the next subtask covers the write. That subtask is split between
        // XML bytes and file copies when the referenced files add up to more than zero bytes.
        if (progress != null && progress != ProgressListener.EMPTY) {
            CompositeProgressListener xmlProgress = new CompositeProgressListener(progress, 1, 9);
            long size;

            sizing.set(true);
            size = XmlUtilities.getXmlStringSize(element, xmlOutputter, xmlProgress, false);
            long xmlTotal = total.get();
            sizing.set(false);

            xmlProgress.beginNextSubtask();
            ProgressListener progressListener = xmlProgress;
            if(xmlTotal > 0) {
                List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(xmlProgress, 2);
                progressListener = progressListeners.get(0);
                progressRef.set(progressListeners.get(1));
            }

            outputStream = new ProgressOutputStream(outputStream, progressListener,
                    size, 10000);
            outputStream = new BufferedOutputStream(outputStream);
        }
        else {
            // Without progress tracking, no sizing pass runs and the copy pass uses the empty
            // listener.
            progressRef.set(ProgressListener.EMPTY);
        }


        xmlOutputter.output(element, outputStream);
        // Closing flushes and finishes the compression wrappers; only after this is the .new file
        // complete.
        outputStream.close();


        // $id.new is now complete.

        // rename the real file to .old
        if (storage.fileExists(fileName)) {
            // When flags changed, the real name doesn't exist yet, and the file under the old name
            // is the one retired to .old. A crash before the next rename leaves .old and .new, and
            // the next read restores the .old copy. A crash after it but before the delete leaves
            // both the real file and .old, and the next read again restores the .old copy.
            renameFile(storage, fileName, fileNameOld);
        }
        else if(oldFileName != null && storage.fileExists(oldFileName)) {
            renameFile(storage, oldFileName, fileNameOld);
        }

        // rename the .new file to the real name
        renameFile(storage, fileNameNew, fileName);

        // delete the .old file since it is no longer needed
        deleteIfExists(storage, fileNameOld);

        // Releases the stored files from the snapshot that no xmlFileData attribute referred to
        // this time.
        if(dataId != null) {
            dataFileStore.release(dataId, oldDataFiles);
        }
    }


    /**
     * Guards uniqueCounter so that ids handed out in the same millisecond still differ.
     */
    private static final Object uniqueLock = new Object();

    /**
     * Returns the current time in milliseconds, a dot and a counter that is never reset, e.g.
     * "1234.7" then "1234.8", so no two calls in one run give the same id.
     */
    private static String nextUniqueId() {
        synchronized (uniqueLock) {
            String documentId = System.currentTimeMillis() + "." + uniqueCounter;
            uniqueCounter++;
            return documentId;
        }
    }

    /**
     * Returns the document id of the new document created
     *
     * @param element
     * @param fileName
     * @param unread
     * @param referenceCount
     * @param compression
     * @return
     */
    private String storeElement(Element element, String fileName,
                                boolean unread, int referenceCount, Compression compression,
                                ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {
        // Picks the stored id from the requested name. "s.urn:local:.:abc" becomes "s.u.abc", and
        // other shadow names stay as given. A URN such as "urn:local:.:abc" becomes "u.abc" unless
        // that full string is already an id in documentEntriesById. Anything else, including an
        // empty name, gets a dot and a unique id appended. The save passes false, 0 and NONE as
        // old flags because no previous file exists.
        synchronized (getKey()) {
            try {

                String documentId;
                if (fileName.startsWith(SHADOW_PREFIX)) {
                    if (fileName.startsWith(SHADOW_URN_PREFIX)) {
                        fileName = fileName.substring(SHADOW_URN_PREFIX.length());
                        documentId = SHADOW_SHORT_PREFIX + fileName;
                    } else {
                        documentId = fileName;
                    }
                } else if (fileName.startsWith(URN_PREFIX) && !documentEntriesById.containsKey(fileName)) {
                    // The short form drops the fixed URN prefix; urnFromFileName and
                    // getRepositoryIdFromName put it back.
                    fileName = fileName.substring(URN_PREFIX.length());
                    documentId = URN_SHORT_PREFIX + fileName;
                } else {
                    // An empty name gives an id such as ".1234.7", and a URN already used as an id
                    // gives "urn:local:.:abc.1234.7", from which urnFromFileName still recovers
                    // the URN.
                    documentId = fileName + "." + nextUniqueId();
                }


                saveElement(documentId, element, unread, referenceCount, compression, false, 0,
                        Compression.NONE, progress, document);
                return documentId;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }


    /**
     * Totals for all XML reads in the process, reported by logXmlReadTime.
     */
    private static long xmlReadTimeMillis;
    private static int xmlReadCount;

    @Override
    public void clearCache() throws RepositoryException {
        Log.debug("flush");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.debug("finalize");
        clearCache();
    }

    /**
     * Prefix of local URNs, replaced by URN_SHORT_PREFIX in stored ids.
     */
    private static final String URN_PREFIX = "urn:local:.:";
    private static final String URN_SHORT_PREFIX = "u.";
    /**
     * Marks shadow elements, the entries storeElement creates for named elements such as the
     * folder view key and additional XML.
     */
    private static final String SHADOW_PREFIX = "s.";
    private static final String SHADOW_URN_PREFIX = SHADOW_PREFIX + URN_PREFIX;
    private static final String SHADOW_SHORT_PREFIX = SHADOW_PREFIX + URN_SHORT_PREFIX;


    private static long uniqueCounter = 0;


    /**
     * Returns true iff this is an indexable sub folder whose database service has no parent service
     *
     * @return
     */
    private boolean isDeletedFolder() {
        // A folder counts as deleted when it is indexable, is neither documentsOnlyReferenced nor
        // projects, and its database service has no parent service; addDocument refuses such
        // folders, and moveDocument refuses them as destinations.
        if (isDocumentsOnlyReferencedFolder()) {
            return false;
        }
        if (!isIndexableFolder()) {
            return false;
        }
        if (isLocalRoot()) {
            return false;
        }
        if (getDatabaseService().getParentService() == null) {
            return true;
        }
        return false;
    }

    /**
     * May be called on any folder: the entry is found through the shared URN map, and the folder
     * that owns it does the move under the root lock.
     */
    @Override
    public void moveDocument(AnnotatedPluginDocument document, RepositoryFolder destinationRepository)
            throws RepositoryException {
        try {
            markUserActivity(true);
            if (!(destinationRepository instanceof DirectoryRepository2)) {
                throw new RepositoryException("destination is not a DirectoryRepository");
            }
            synchronized (getKey()) {
                if (((DirectoryRepository2) destinationRepository).isDeletedFolder()) {
                    throw new RepositoryException("Can't move documents to deleted folders");
                }

                DocumentEntry entry = getEntry(document);
                if (entry == null) {
                    throw new RepositoryException("document " + document.getURN() + " is not in the repository");
                }

                entry.owner.moveEntry(entry, document, (DirectoryRepository2) destinationRepository);
            }
        } finally {
            markUserActivity(false);
        }


    }

    /**
     * Moves the file first, then removes the entry from the old owner, keeping the shared map
     * entries and setting entry.owner to newOwner. It then adds the document to newOwner reusing
     * the entry's id and internal-document id, so nothing new is written. Finally the document's
     * properties are dropped from the old folder's view. Counts follow: removeEntry decrements the
     * old folder and addDocument increments the new one.
     */
    void moveEntry(DocumentEntry entry, AnnotatedPluginDocument document,
                   DirectoryRepository2 newOwner) throws RepositoryException {

        try {
            synchronized (getKey()) {
                logger.fine("move");

                markUserActivity(true);

                beginTransaction();

                try {
                    moveEntryFiles(entry.name, newOwner, entry);
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }

                // Saved before removeEntry, which sets entry.owner to newOwner.
                DirectoryRepository2 oldOwner = entry.owner;
                removeEntry(entry, document, newOwner);
                newOwner.addDocument(document, entry, null, ProgressListener.EMPTY, null);
                oldOwner.removeFolderViewProperties(entry.urn);

            }
        } finally {
            searchIndex.markUserActivity();
            markUserActivity(false);
        }
    }


    @Override
    public boolean canMoveTo(RepositoryFolder other) {
        try {
            checkMoveTo(other);
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Throws a RepositoryException naming the first rule this folder move breaks; canMoveTo turns
     * that into a boolean, and moveTo calls it before changing anything.
     */
    private void checkMoveTo(RepositoryFolder destination) throws RepositoryException {

        if (!(destination instanceof DirectoryRepository2)) {
            throw new RepositoryException("can't move repositories to a non DirectoryRepository");
        }
        DirectoryRepository2 destinationDirectoryRepository = (DirectoryRepository2) destination;

        if (destination == this) {
            throw new RepositoryException(" can't move repository to itself");
        }

        // The clash check uses getName2 because the on-disk name, not the display name, is what
        // moves.
        if (((LocalFolder) destinationDirectoryRepository).getChild(getName2()) != null) {
            throw new RepositoryException("a folder with this name already exists in the destination");
        }
        if (destinationDirectoryRepository.root != root) {
            throw new RepositoryException(" can only move repositories between repositories with the same root");
        }
        if (parentFolder == null) {
            throw new RepositoryException(" can't move repositories without parents");
        }
        if (destination == parentFolder) {
            throw new RepositoryException(" can't move repository to its parent");
        }

        if (!isIndexableFolder()) {
            throw new RepositoryException(" can't move hidden folders");
        }

        // Moving a folder into its own subtree would make it its own ancestor.
        if (isAncestorOf(destinationDirectoryRepository)) {
            throw new RepositoryException("can't move into a child of mine");
        }

        if (isSearchResultsFolder()) {
            throw new RepositoryException("can't move the search results folder");
        }
    }


    /**
     * Removes the subtree's entries from the search index, moves the folder on disk, and drops the
     * in-memory entries while keeping loaded documents as moved documents. It then indexes the
     * folder the destination now returns by name. On an I/O failure the subtree is queued for
     * indexing again before the error is rethrown.
     */
    @Override
    public void moveTo(RepositoryFolder destination) throws RepositoryException {
        checkMoveTo(destination);
        DirectoryRepository2 newOwner = (DirectoryRepository2) destination;
        try {
            updateIndex(true);

            // only the on-disk files are moved - the in-memory entries are detached
            parentFolder.storage.moveFolder(getName2(), newOwner.storage);
            // The entries still point at the old location, so they leave the shared maps; the
            // loaded documents wait in movedDocuments until an entry with the same name claims
            // them.
            detachDocuments();
            parentFolder = newOwner;

            ((DirectoryRepository2) ((LocalFolder) newOwner).getChild(getName2())).updateIndex(false);

        } catch (IOException e) {
            try {
                updateIndex(false);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new RepositoryException(e);
        } finally {
            searchIndex.markUserActivity();
        }

    }

    /**
     * Logs how many document entries currently hold a loaded document, before and after a memory check.
     */
    private void logReferenceCounts() {
        // Counts entries holding a loaded document before and after
        // SystemUtilities.isAvailableMemoryLessThan, whose result is discarded, and logs both
        // counts under the root lock.
        synchronized (getKey()) {
            int c1 = 0;
            for (DocumentEntry entry : documentEntriesByUrn.values()) {
                if (entry.getDocument() != null) {
                    c1++;
                }
            }
            Log.info("logDocumentReferenceCount 1=" + c1 + "/" + documentEntriesByUrn.size());
            SystemUtilities.isAvailableMemoryLessThan(500);
            int c2 = 0;
            for (DocumentEntry entry : documentEntriesByUrn.values()) {
                if (entry.getDocument() != null) {
                    c2++;
                }
            }
            Log.info("logDocumentReferenceCount 2=" + c2 + "/" + documentEntriesByUrn.size());
        }
    }


    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws RepositoryException {
        return addDocument(document, null, progress, null);
    }

    /**
     * The public overloads mark user activity and always create a new entry; only the private
     * overload accepts an existing entry.
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, final Map<String, Object> properties,
                                       ProgressListener progress, URN requestedURN) throws RepositoryException {

        try {
            markUserActivity(true);
            return addDocument(document, null, properties, progress, requestedURN);

        } finally {
            markUserActivity(false);
        }
    }

    /**
     * Two paths under the root lock. A new document (originalEntry null) is registered with the
     * projects folder's database service, its internal XML is written to originalDocuments with
     * reference count 1, its annotated XML is written here with a link to it, and the counts are
     * updated. For a document being moved, the files are already in place, so only the counts and
     * the database are set. Both paths then queue indexing, create the entry, record folder view
     * properties and fire documentAdded.
     */
    private AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, DocumentEntry originalEntry, final Map<String, Object> properties,
    ProgressListener progress, URN requestedURN) throws RepositoryException {
        try {
            synchronized (getKey()) {
                if (isDeletedFolder()) {
                    throw new RepositoryException("Cannot add documents to deleted folders");
                }
                markUserActivity(true);
                beginTransaction();

                String originalDocumentId;
                String documentId;

                FolderViewDocument folderViewDocument = null;
                // The folder view contents are fetched only when properties are to be stored in
                // them.
                if (properties != null) {
                    folderViewDocument = getFolderViewDocumentContents();
                }

                if (originalEntry == null) {


                    final AtomicReference<String> originalDocumentIdWhenAdding = new AtomicReference<String>(null);
                    final AtomicReference<AnnotatedPluginDocument> documentWhenAdding = new AtomicReference<AnnotatedPluginDocument>(null);


                    // This provider is called when the database service adds the document
                    ElementProvider elementProvider = new ElementProvider() {
                        // Called by the database service when it needs the internal XML. It reads
                        // the id and document from the references below, which are filled only
                        // after addDocument returns and addOriginalDocument finishes, so an
                        // earlier call passes a null id.
                        public Element getElement(ProgressListener progress) throws IOException {
                            try {
                                return DirectoryRepository2.this.toXml(originalDocumentIdWhenAdding.get(), progress,
                                        documentWhenAdding.get());
                            } catch (RepositoryException e) {
                                e.printStackTrace();
                                throw new IOException(e.getMessage());
                            }
                        }
                    };

                    // Receives the internal plugin XML from the database service;
                    // addOriginalDocument writes it to originalDocuments.
                    final AtomicReference<Element> internalDocumentXml = new AtomicReference<Element>(null);

                    try {
                        document = getProjectsFolder().getDatabaseService().addDocument(document, elementProvider, internalDocumentXml,
                                requestedURN);
                        documentWhenAdding.set(document);
                        document.setDatabase(getOrCreateDatabase());

                    } catch (DatabaseServiceException e) {
                        throw new RepositoryException(e);
                    }


                    // write out the internal plugin document
                    originalDocumentId = addOriginalDocument(internalDocumentXml.get(),
                            "", document.getStronglyReferencedDocuments(),
                            progress, document);
                    // addOriginalDocument throws on failure, so a null id means it broke that
                    // rule.
                    if (originalDocumentId == null) {
                        throw new RuntimeException("addOriginalDocument should throw a RepositoryException instead of returning null");
                    }
                    originalDocumentIdWhenAdding.set(originalDocumentId);

                    URN documentURN = document.getURN();
                    // The database service was asked for a fresh URN, so finding it already in the
                    // tree means the new URN collides with an existing one.
                    if (getProjectsFolder().containsDocument(documentURN)) {
                        throw new RuntimeException("Should not happen since we specified to create a new URN above in " +
                                "createAnnotatedPluginDocument (URN=" + documentURN + "). " +
                                "A possible cause of this is the time on this machine isn't going forward properly - likely if " +
                                "the URN(time) ends with lots of zeroes. " +
                                "Time is currently " + SystemUtilities.currentTimeMillis() + "/" + System.currentTimeMillis() + "/" + System.nanoTime());
                    }

                    // The URN string goes to storeElement, which turns "urn:local:.:abc" into the
                    // id "u.abc" unless the full URN string is already in use as an id.
                    documentId = document.getURN().toString();

                    // The annotated XML excludes the internal document, which lives only in
                    // originalDocuments.
                    Element toElement = document.toXMLExcludingInternalPluginDocument();

                    boolean unread = document.isUnread();
                    toElement.setAttribute(ORIGINAL_REPOSITORY_ID_ATTRIBUTE, originalDocumentId);

                    // Starts with reference count 0 and no compression; adjustReferenceCount
                    // raises the count when another document strongly references this one.
                    documentId = storeElement(toElement, documentId, unread, 0, Compression.NONE, ProgressListener.EMPTY, null);
                    addDocumentCount(1);


                    if (unread) {
                        addUnreadCount(1);
                    }
                } else {
                    // For a moved document, the entry's label and name still name the files that
                    // now sit in this folder.
                    originalDocumentId = originalEntry.label;
                    documentId = originalEntry.name;
                    addDocumentCount(1);
                    if (document.isUnread()) {
                        addUnreadCount(1);
                    }
                    document.setDatabase(getOrCreateDatabase());
                }


                // Only folders under projects or search results are indexed.
                if (isIndexed()) {
                    searchIndex.queueForIndexing(document, getPath(), documentId);
                }


                // creates the document entry and adds it to the maps
                addDocumentEntry(document, (originalEntry != null), documentId, originalDocumentId);

                if (folderViewDocument != null) {
                    folderViewDocument.getFolderView().addDocumentProperties(document.getURN(), properties);
                    getFolderViewDocument().saveDocument();
                }

                // fireDocumentAdded throws if the document has no database, which both paths set
                // above.
                fireDocumentAdded(document);


            }
            // Listeners are notified after the root lock is released.
            notifyListeners(this, FolderListener.ChangeType.CONTENT_CHANGED);
        } finally {
            searchIndex.markUserActivity();
            markUserActivity(false);

        }

        return document;

    }

    /**
     * Uses the shared URN map, so it is true for a document anywhere in the tree, not only in this
     * folder.
     */
    @Override
    public boolean containsDocument(URN urn) throws RepositoryException {
        if (urn == null) {
            return false;
        }

        DocumentEntry entry = documentEntriesByUrn.get(urn.toString());
        return entry != null;
    }

    @Override
    public List<String> listFolderNames() throws RepositoryException {
        synchronized (getKey()) {
            return storage.listChildNames();
        }
    }

    /**
     * Returns a subfolder, creating it if requested; returns null if it doesn't exist and isn't created
     *
     * @param name
     * @return
     */
    @Override
    protected LocalFolder openChild(String name, boolean createAsNecessary) throws RepositoryException {
        // Builds a new instance on each call, and initialize loads its entries from the child
        // directory. With creation off, a missing directory gives null; with creation on, a failed
        // create throws.
        checkNotShutDown();
        try {
            RepositoryStorage childStorage;
            if (createAsNecessary) {
                childStorage = storage.createSubDirectory(name);
            } else {
                childStorage = storage.getSubDirectory(name);
            }

            if (childStorage == null) {
                if (createAsNecessary) {
                    throw new RepositoryException("failed to create " + name);
                } else {
                    return null;
                }
            }

            DirectoryRepository2 subDirectoryRepository = new DirectoryRepository2();
            subDirectoryRepository.initialize(this, childStorage, name);
            return subDirectoryRepository;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Kept up to date by loadDocuments and the add and remove paths, not recomputed here.
     */
    @Override
    protected int loadUnreadCount() throws RepositoryException {
        return unreadCount;
    }

    @Override
    protected int loadDocumentCount() throws RepositoryException {
        return documentCount;
    }

    /* File meta data */

    @Override
    public String getPath() {
        // Gives paths such as "data/projects/A"; the root's path is just its folder name, "data".
        if (parentFolder == null) {
            return folderName;
        } else {
            return parentFolder.getPath() + "/" + folderName;
        }
    }

    @Override
    public String getName() {
        if (isLocalRoot()) {
            return LOCAL_FOLDER_NAME;
        }
        if (isSearchResultsFolder()) {
            return "Searches";
        }
        return folderName;
    }

    // get name without renaming
    @Override
    protected String getName2() {
        return folderName;
    }

    @Override
    public RepositoryFolder getParent() {
        return parentFolder;
    }

    /* File operations */

    public AnnotatedPluginDocument getDocumentById(String id) throws RepositoryException {
        // Both lookups use the shared maps, so any folder can return a document stored in another
        // one, loaded on first access by its owner.
        try {
            markUserActivity(true);
            return getDocument(documentEntriesById, id);
        } finally {
            markUserActivity(false);
        }
    }

    public AnnotatedPluginDocument getDocumentByUrn(String urn) throws RepositoryException {
        try {
            markUserActivity(true);
            return getDocument(documentEntriesByUrn, urn);
        } finally {
            markUserActivity(false);
        }
    }


    /**
     * Null for an unknown id or for a stored URN that doesn't parse; a parse failure is also
     * reported.
     */
    public URN getUrn(String id) {
        DocumentEntry documentEntry = documentEntriesById.get(id);
        if (documentEntry == null) {
            return null;
        } else {
            try {
                return new URN(documentEntry.urn);
            } catch (MalformedURNException e) {
                ErrorReporter.report("Malformed URN in repository", e);
                return null;
            }
        }
    }

    /**
     * Creates the entry for a document and records the on-disk locations of the document files.
     */
    private void addDocumentEntry(AnnotatedPluginDocument document, boolean skipMapUpdate, String id, String originalDocumentId) {
        // Creates a fresh entry owning the document. On a move the shared maps still hold the
        // previous entry object, so skipMapUpdate leaves them alone. The two temporary fields
        // record the on-disk paths of the annotated file and of the internal document file.
        this.cacheDocument(document);
        DocumentEntry documentEntry = new DocumentEntry(this, document, id, originalDocumentId);

        if (!skipMapUpdate) {
            documentEntriesById.put(documentEntry.name, documentEntry);
            String urn = document.getURN().toString();

            documentEntriesByUrn.put(urn, documentEntry);
        }

        addEntry(documentEntry, false);

        String fileName = getFileNameForEntry(documentEntry.name, documentEntry);
        document.setTemporaryFieldValue("annotatedDocumentLocation", storage.getFilePath(fileName));

        document.setTemporaryFieldValue("pluginDocumentLocation", getPluginDocumentLocation(
                originalDocumentId));
    }

    /**
     * keepMapEntry true leaves the shared maps unchanged, which moves need; this folder's own maps
     * always lose the entry.
     */
    private void removeEntry(DocumentEntry entry, boolean keepMapEntry) {
        uncacheDocument(entry.getDocument());
        if (!keepMapEntry) {
            documentEntriesById.remove(entry.name);
            documentEntriesByUrn.remove(entry.urn);
        }

        removeDocumentEntry(entry.name);
    }

    /**
     * Always returns a string for display: an unknown id gives "unknown id" followed by the id.
     */
    private String getPluginDocumentLocation(String originalRepositoryId) {
        DocumentEntry entry = originalDocuments.findEntry(originalRepositoryId);
        if (entry == null) {
            return "unknown id " + originalRepositoryId;
        }
        String fileName = originalDocuments.getFileNameForEntry(entry.name, entry);
        return originalDocuments.storage.getFilePath(fileName);
    }

    /**
     * @param key
     * @return
     * @throws RepositoryException
     */
    private AnnotatedPluginDocument getDocument(Map<String, DocumentEntry> map,
                                                String key) throws RepositoryException {
        // Loads a document on first access: a document parked by a folder move is reused before
        // the file is read, and the owner, not this folder, reads the file. A load that returns
        // null or throws sets entry.loaded, so later calls return null without reading again while
        // the entry has no document.
        synchronized (getKey()) {

            DocumentEntry entry = map.get(key);
            if (entry == null) {
                return null;
            }

            AnnotatedPluginDocument document = entry.getDocument();

            // if not already loaded
            if (!entry.loaded && document == null) {
                try {
                    MovedDocument movedDocument = movedDocuments.get(entry.name);
                    if (movedDocument != null) {
                        document = movedDocument.document;
                        entry.label = movedDocument.originalRepositoryId;
                    }

                    if (document == null) {
                        document = entry.owner.loadDocumentEntry(entry);
                    }
                    if (document != null) {
                        entry.setDocument(document);
                        document.setDatabase(entry.owner.getOrCreateDatabase());
                    } else {
                        entry.loaded = true;
                    }
                } catch (RepositoryException e) {
                    entry.loaded = true;
                    throw e;
                }
            }
            // Every document returned, including one already loaded, is put in the root cache.
            cacheDocument(document);

            return document;
        }
    }

    @Override
    public AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {
                return getDocumentByUrn(urn.toString());
            }
        } finally {
            markUserActivity(false);
        }
    }

    /**
     * Returns the folder that owns the document, found through the shared URN map.
     */
    @Override
    public RepositoryFolder getNode(URN urn) {
        synchronized (getKey()) {
            DocumentEntry documentEntry = documentEntriesByUrn.get(urn.toString());
            if (documentEntry == null) {
                return null;
            }
            return documentEntry.owner;
        }
    }


    /**
     * Browsing never includes subfolders; a search includes them unless the "includeSubfolders"
     * option is present and false.
     */
    public static boolean includeSubfolders(Query query) {
        if (!query.isBrowse()) {
            Object includeSubfolders = query.getExtendedOptionValue("includeSubfolders");
            if (includeSubfolders != null) {
                return (Boolean) includeSubfolders;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reattaches documents that were detached when their folder was moved to the entries of this folder.
     */
    public void flushMovedDocuments() {
        // Works only on this folder's entries, under the root lock. An entry that already has a
        // document keeps it but still takes the moved label. Each claimed document is attached to
        // this folder's database service, and its key is removed from movedDocuments after the
        // loop.
        synchronized (getKey()) {
            if (movedDocuments.isEmpty()) {
                return;
            }
            List<String> keysToRemove = new ArrayList<String>();
            for (Map.Entry<String, DocumentEntry> mapEntry : contentEntries.entrySet()) {
                String key = mapEntry.getKey();
                MovedDocument movedDocument = movedDocuments.get(key);
                if (movedDocument != null) {
                    keysToRemove.add(key);

                    DocumentEntry documentEntry = mapEntry.getValue();
                    if (documentEntry.getDocument() == null) {
                        documentEntry.setDocument(movedDocument.document);
                        // detachDocuments cleared the database of every parked document, so one
                        // that has a database again makes this throw.
                        if (movedDocument.document.getDatabase() != null) {
                            throw new IllegalStateException("Database should be null for " + key);
                        }
                    }
                    documentEntry.label = movedDocument.originalRepositoryId;
                    movedDocument.document.setDatabase(getDatabaseService());

                }
            }
            for (String key : keysToRemove) {
                movedDocuments.remove(key);
            }
        }
    }

    public void warnIfMovePending() {
        if (!movedDocuments.isEmpty()) {
            Log.warning("Either lots of folders are simultaneously being moved (including moving to trash), or we have a bug");
        }
    }

    /**
     * Detaches the loaded documents of this folder and its subfolders from their database and removes their
     * entries from the maps, remembering the documents as moved documents.
     */
    private void detachDocuments() {
        // Recurses over the children so the whole subtree is detached; only documents already
        // loaded are parked, but every entry leaves the shared maps. The folder view state is
        // reset so it is looked up again.
        for (DocumentEntry entry : contentEntries.values()) {
            AnnotatedPluginDocument document = entry.getDocument();
            if (document != null) {
                document.setDatabase(null);
                movedDocuments.put(entry.name, new MovedDocument(document, entry.label));
            }

            uncacheDocument(entry.getDocument());
            documentEntriesByUrn.remove(entry.urn);
            documentEntriesById.remove(entry.name);
        }
        for (LocalFolder child : getChildren()) {
            ((DirectoryRepository2) child).detachDocuments();
        }

        folderViewHasDocument = false;
        folderViewLoaded = false;
        folderViewDocumentCache = null;
    }

    /**
     * Same sequence as moveTo within one parent: remove the child's subtree from the index, park
     * its documents, rename the directory, then index the folder now found under the new name.
     */
    @Override
    protected void renameChild(LocalFolder child, String name) throws RepositoryException {
        Log.info("Rename folder " + child.getPath() + " to " + name);
        synchronized (getKey()) {
            DirectoryRepository2 childDirectoryRepository = (DirectoryRepository2) child;


            try {
                childDirectoryRepository.updateIndex(true);
                childDirectoryRepository.detachDocuments();


                storage.renameFolder(child.getName(), name);
                DirectoryRepository2 newChild = (DirectoryRepository2) getChild(name);
                newChild.updateIndex(false);


            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * Set while flushAll runs, so per-document removals skip their CONTENT_CHANGED notifications.
     */
    private boolean suppressEvents = false;

    /**
     * Empties this folder and every subfolder, children first, with progress split into one share
     * per child plus one for this folder. A cancel stops before the next child and skips this
     * folder's own removal. The folder view reference is dropped before the documents are removed.
     */
    private void flushAll(ProgressListener progress) throws RepositoryException {
        suppressEvents = true;
        Collection<LocalFolder> children = getChildren();
        CompositeProgressListener progressTracker = new CompositeProgressListener(progress, children.size() + 1);
        for (LocalFolder child : children) {
            progressTracker.beginSubtask();
            if (progress.isCanceled()) {
                break;
            }
            ((DirectoryRepository2) child).flushAll(progressTracker);
        }

        if (!progress.isCanceled()) {
            clearFolderView();
            progressTracker.beginSubtask();
            removeAll(progressTracker);
        }
        suppressEvents = false;
    }


    /**
     * Removes every document through flushAll so reference counts, internal documents and file
     * data are released, then deletes the directory; a cancel returns false and leaves the folder
     * with whatever wasn't yet removed.
     */
    @Override
    public boolean deleteChildFolder(String key, ProgressListener progress) throws RepositoryException {
        try {
            markUserActivity(true);
            DirectoryRepository2 directoryRepository = (DirectoryRepository2) getChild(key);
            if (directoryRepository != null) {
                directoryRepository.flushAll(progress);
            }
            if (progress.isCanceled()) {
                return false;
            }
            try {
                storage.deleteFolder(key);
                notifyListeners(this, FolderListener.ChangeType.CHILD_DELETED);
                return true;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }

        } finally {
            searchIndex.markUserActivity();
            markUserActivity(false);
        }
    }

    /**
     * Saves the changes of a document in the repository.
     * If writeInnerDoc is true then the internal plugin document is written too.
     *
     * @param document
     * @throws RepositoryException
     */
    void updateDocument(AnnotatedPluginDocument document,
                        boolean writeInnerDoc, ProgressListener progress) throws RepositoryException {
        // Finds the entry by URN anywhere in the tree and lets its owner write the change under
        // the root lock.
        synchronized (getKey()) {
            try {
                markUserActivity(true);
                DocumentEntry documentEntry = getEntry(document);

                cacheDocument(document);
                documentEntry.owner.updateDocument(documentEntry, document, writeInnerDoc, progress);
            } finally {
                searchIndex.markUserActivity();
                markUserActivity(false);
            }
        }
    }

    /**
     * Puts the document in the cache before the lookup, then throws if no entry has its URN.
     */
    private DocumentEntry getEntry(AnnotatedPluginDocument document)
            throws RepositoryException {
        cacheDocument(document);
        String urn = document.getURN().toString();
        DocumentEntry entry = documentEntriesByUrn.get(urn);
        if (entry == null) {
            throw new RepositoryException("Can't find document entry for " + document.getName() +
                    ". The document has probably been deleted.");
        }
        return entry;
    }

    boolean isIndexed() {
        return isIndexableFolder();
    }

    /**
     * Builds a message telling the user that a document is corrupted, including the contents of its file.
     *
     * @param documentEntry
     */
    private String getCorruptionMessage(DocumentEntry documentEntry, String documentName) {
        // Reads the whole document file into the message so it can be sent along; if reading
        // fails, the reason takes its place.
        String filePath = storage.getFilePath(getFileName(documentEntry));
        String fileContents;
        try {
            fileContents = FileUtilities.getTextFromFile(new File(filePath));
        } catch (IOException e) {
            e.printStackTrace();
            fileContents = "Could not read file " + filePath + " Reason:" + e.getMessage();
        }
        return "\n\nUnfortunately " + (documentName != null ? "the document called '" + documentName + "'" : "this document") +
                " has become corrupted and can no longer be viewed. " +
                "Please email this message to " + ProductInfo.getSupportEmail() + " so we can fix the problem.\n\n\n" + fileContents;
    }

    /**
     * Checks for cancellation before and after serialization, turning a cancel into a
     * RepositoryException.
     */
    private static Element pluginDocumentToElement(PluginDocument pluginDocument, ProgressListener progress) throws RepositoryException {
        try {

            if (progress.isCanceled()) {
                throw new RepositoryException("Canceled");
            }

            Element element = XMLSerializer.pluginDocumentToXml(pluginDocument, progress);

            if (progress.isCanceled()) {
                throw new RepositoryException("Canceled");
            }

            return element;

        } catch (XMLSerializationException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Optionally rewrites the internal document in originalDocuments, then rewrites the annotated
     * XML here. It keeps the unread count and the reference counts of strongly referenced
     * documents in step, and fires documentChanged. The index entry is removed before the save and
     * queued again after it.
     */
    private void updateDocument(DocumentEntry entry, AnnotatedPluginDocument document, boolean writeInnerDoc,
                                ProgressListener progress) throws RepositoryException {
        synchronized (getKey()) {
            String id = entry.name;

            Log.debug("update document(" + id + ")," + document.isUnread());


            if (writeInnerDoc) {
                String originalDocumentRepositoryId = entry.label;


                if (originalDocumentRepositoryId == null) {
                    throw new RuntimeException("document does not have an original repository ID for " +
                            document.getName() + " in " + this.getPath());
                } else {

                    PluginDocument pluginDocument = document.getDocumentOrNull();
                    if (pluginDocument == null) {
                     throw new RepositoryException("internal document is null when updating document");
                    }


                    // Progress is split in two: serialization, then saving the element into
                    // originalDocuments under the entry's internal-document id.
                    CompositeProgressListener progress2 = new CompositeProgressListener(progress, 2);
                    Element actualElement = pluginDocumentToElement(pluginDocument, progress2);
                    progress2.beginNextSubtask();
                    try {
                        DirectoryRepository2 originalsFolder = getFolder(ORIGINAL_DOCUMENTS_FOLDER);
                        originalsFolder.addElement(originalDocumentRepositoryId, actualElement, progress2, document);
                    } catch (RepositoryException e) {
                        throw new RepositoryException("Failed to save internal document for " + document.getName()
                                + " of type " + document.getDocumentClass(), e);
                    }
                }


            }


            try {
                String path = getPath();
                if (isIndexed()) {
                    searchIndex.queueForRemoval(id);
                }

                Element element = document.toXMLExcludingInternalPluginDocument();
                boolean unread = document.isUnread();

                // An entry without an internal-document id can't be saved, so the user gets a
                // corruption message with the file contents.
                if (entry.label == null) {
                    String message = getCorruptionMessage(entry, document.getName());
                    throw new RepositoryException(message);
                }
                element.setAttribute(ORIGINAL_REPOSITORY_ID_ATTRIBUTE, entry.label);

                // The old flags are the entry's current ones, so a change of the unread flag
                // renames the file, e.g. from "u.abc.xml" to "u.abc.U.xml".
                saveElement(id, element, unread, entry.version, entry.compression,
                        entry.unread, entry.version, entry.compression, ProgressListener.EMPTY, null);

                if (isIndexed()) {
                    searchIndex.queueForIndexing(document, path, id);
                }


                // The unread count changes only when the flag flips.
                if (entry.unread && !unread) {
                    addUnreadCount(-1);
                }
                if (!entry.unread && unread) {
                    addUnreadCount(1);
                }
                entry.unread = unread;

                Set<URN> oldStrongReferenences = entry.getStrongReferences();

                Set<URN> newStrongReferences = document.getStronglyReferencedDocuments();
                entry.setStrongReferences(newStrongReferences);


                // Only URNs added or dropped change counts: old {A, B} and new {B, C} give A -1
                // and C +1, and B is unchanged.
                Set<URN> disappeared = new HashSet<URN>(oldStrongReferenences);
                disappeared.removeAll(newStrongReferences);


                Set<URN> appeared = new LinkedHashSet<URN>(newStrongReferences);
                appeared.removeAll(oldStrongReferenences);


                for (URN urn : disappeared) {
                    adjustReferenceCount(urn.toString(), -1);
                }

                for (URN urn : appeared) {
                    adjustReferenceCount(urn.toString(), 1);
                }

            } catch (IOException e) {
                throw new RepositoryException(e);
            }

            fireDocumentChanged(document);
        }

    }

    @Override
    public int getPendingIndexCount() {
        return getSearchIndex().getPendingCount(true);

    }

    private void beginTransaction() {
    }

    /**
     * Removes the document through its owning folder. If it is this folder's view document, the
     * stored view key is also removed and the view is marked as loaded with no document. Otherwise
     * the document's properties are dropped from its former folder's view.
     */
    @Override
    public void removeDocument(AnnotatedPluginDocument document) throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();

                DocumentEntry entry = getEntry(document);


                DirectoryRepository2 currentOwner = entry.owner;

                entry.owner.removeEntry(entry, document, null);


                if (document == folderViewDocument) {
                    // we have removed the folder view document
                    folderViewDocumentCache = null;
                    removeElement(FOLDER_VIEW_DOCUMENT_KEY);
                    folderViewLoaded = true;
                    folderViewHasDocument = false;
                    if (databaseService != null) {
                        databaseService.invalidateFolderView();
                    }


                } else {
                    currentOwner.removeFolderViewProperties(entry.urn);
                }
            }
        } finally {
            searchIndex.markUserActivity();
            markUserActivity(false);
        }

    }

    /**
     * Adds a copy to the hidden database and returns that copy, not the argument.
     */
    AnnotatedPluginDocument copyToDatabase(AnnotatedPluginDocument document, final ProgressListener progress) throws
            RepositoryException {
        try {
            LocalDatabaseService hiddenDatabase = getHiddenDatabaseService();
            document = hiddenDatabase.addDocumentCopy(document, progress);
            return document;
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Always the projects folder's service, whichever folder calls.
     */
    private LocalDatabaseService getOrCreateDatabaseService()
            throws RepositoryException {
        LocalDatabaseService databaseService = getProjectsFolder().getDatabaseService();
        return databaseService;
    }

    /*
    * This function removes the entry for a document, either deleting its files or moving it to moveToRepository
    * @param entry
    */
    private void removeEntry(DocumentEntry entry, AnnotatedPluginDocument document,
                             final DirectoryRepository2 moveToRepository) throws RepositoryException {

        // Without a destination the entry's files are deleted; with one, only in-memory state
        // changes, and the caller moves the files.
        boolean deleteFile = moveToRepository == null;
        assert entry.getDocument() != null;
        assert entry.getDocument() == document;

        synchronized (getKey()) {
            // A document with a positive reference count is still strongly referenced by others,
            // so it is moved into the hidden database folder instead of deleted;
            // adjustReferenceCount deletes it there once the count reaches zero.
            if (deleteFile && entry.version > 0 && entry.owner != getRootDatabaseRepository()) {
                // the document is still referenced, so move it to the root database repository instead of deleting it
                moveEntry(entry, document, getRootDatabaseRepository());
                if (document.getDatabase() != null) {
                    document.setDatabase(getOrCreateDatabaseService());
                }
                return;
            }
            Log.debug("remove document");

            beginTransaction();
            try {
                if (deleteFile) {
                    deleteEntryFiles(entry.name, entry);
                    // Deleting the internal document also decrements the counts of every document
                    // this one strongly referenced, which can in turn delete documents parked in
                    // the hidden folder.
                    originalDocuments.removeOriginalDocument(entry.label, document.getStronglyReferencedDocuments());
                    assert entry.getDocument() != null;
                    assert entry.getDocument() == document;
                    removeAdditionalXml(document);
                    removeFromDataFileStore(document);


                }
                // On a move the shared map entries stay, since the entry object lives on under the
                // new owner.
                removeEntry(entry, !deleteFile);

                if (entry.unread) {
                    addUnreadCount(-1);
                }
                addDocumentCount(-1);

                if (isIndexed()) {
                    searchIndex.queueForRemoval(entry.name);
                }

                if (moveToRepository != null) {
                    entry.owner = moveToRepository;
                }
                if (deleteFile) {
                    document.setDatabase(null);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentRemoved(document);


        }
        // Skipped during flushAll.
        if (!suppressEvents) {
            notifyListeners(this, FolderListener.ChangeType.CONTENT_CHANGED);
        }

    }

    /**
     * Does nothing when the folder has no folder view contents; otherwise removes the document's
     * stored properties and saves the view.
     */
    private void removeFolderViewProperties(String urn) {
        FolderViewDocument contents = getFolderViewDocumentContents();
        if (contents != null) {
            URN urn2;
            try {
                urn2 = new URN(urn);
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
            contents.getFolderView().removeDocumentProperties(urn2);
            AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
            folderViewDocument.saveDocument();
        }
    }

    /**
     * Iterates over a copy, because removeDocument changes contentEntries. Special and shadow
     * entries are dropped from memory only, and their files stay. A cancel stops the loop and
     * notifies without calling fireFolderChanged.
     */
    @Override
    public void removeAll(ProgressListener progress) throws RepositoryException {
        synchronized (getKey()) {
            beginTransaction();

            Collection<DocumentEntry> temp = new ArrayList<DocumentEntry>(
                    contentEntries.values());
            final CompositeProgressListener progressTracker = new CompositeProgressListener(progress, temp.size());

            for (DocumentEntry entry : temp) {
                if (progress.isCanceled()) {
                    break;
                }
                progressTracker.beginSubtask();
                boolean isSpecialElement = entry.name.startsWith(SPECIAL_ELEMENT_PREFIX) ||
                            entry.name.startsWith(SHADOW_PREFIX);
                if (isSpecialElement) {
                    removeEntry(entry, true);
                    continue;
                }


                // Loads the document if needed so it is removed with full bookkeeping; an entry
                // that fails to load is skipped.
                AnnotatedPluginDocument annotatedDocument = getDocumentById(entry.name);
                if (annotatedDocument != null) {
                    removeDocument(annotatedDocument);
                }
            }
            if (progress.isCanceled()) {
                notifyListeners(this, FolderListener.ChangeType.CONTENT_CHANGED);
                return;
            }

            fireFolderChanged();
        }

        if (!suppressEvents) {
            notifyListeners(this, FolderListener.ChangeType.CONTENT_CHANGED);
        }

    }

    /**
     * Treats shutdown as a cancel, so long reads stop when the repository closes.
     */
    private ProgressListener wrapCancelListener(final ProgressListener progress) {
        return new ProgressListener.Wrapper(progress) {
            @Override
            public boolean isCanceled() {
                return super.isCanceled() || isShutDown();
            }
        };
    }


    /**
     * Loads the internal document element from originalDocuments by its id and turns each
     * xmlFileData attribute back into a file path reserved in the file data store.
     */
    @Override
    public Element toXml(String id, final ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {

        try {

            markUserActivity(true);
            Element loadedElement = getFolder(ORIGINAL_DOCUMENTS_FOLDER).
                    getElementForId(id, wrapCancelListener(progress), true, document);
            try {
                resolveFileDataAttributes(loadedElement);
                return loadedElement;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        } finally {
            markUserActivity(false);
        }


    }

    /**
     * Recurses over every child element.
     */
    private void resolveFileDataAttributes(Element element) throws IOException {
        String pathString = element.getAttributeValue("xmlFileData");

        if(pathString != null) {
            element.setAttribute("xmlFileData", getFileDataStore().reserveFile(pathString).toString());
        }
        for (Object e : element.getChildren()) {
            resolveFileDataAttributes((Element)e);
        }
    }

    private void removeDocumentEntry(String id) {
        contentEntries.remove(id);
        String repositoryId = getRepositoryIdFromName(id);
        if (repositoryId != null) {
            entriesByRepositoryId.remove(repositoryId);
        }
    }

    /**
     * A duplicate name replaces the earlier entry; the warning is logged only while loading from
     * disk.
     */
    private void addEntry(DocumentEntry entry, boolean warnOnDuplicate) {
        DocumentEntry existingEntry;
        existingEntry = contentEntries.put(entry.name, entry);
        if (existingEntry != null && warnOnDuplicate) {
            Log.warning("duplicate content in repository for document =" + entry.name + " in repository =" + getPath());
        }

        String repositoryId = getRepositoryIdFromName(entry.name);
        if (repositoryId != null) {
            entriesByRepositoryId.put(repositoryId, entry);
        }
    }

    /**
     * Returns the repository id from a file name if the file name is a special
     * element or shadow element, otherwise null.
     *
     * @param vecFileName
     * @return
     */
    private static String getRepositoryIdFromName(String vecFileName) {
        // "s.u.abc" gives "urn:local:.:abc", "s.FolderViewDocument" gives "FolderViewDocument",
        // "special_element_x_end_special" gives "x", and any other name gives null.
        if (vecFileName.startsWith(SHADOW_PREFIX)) {

            String repositoryId = vecFileName.substring(SHADOW_PREFIX.length());


            if (repositoryId.startsWith(URN_SHORT_PREFIX)) {
                repositoryId = URN_PREFIX + repositoryId.substring(URN_SHORT_PREFIX.length());
            }

            return repositoryId;


        } else {


            if (!vecFileName.startsWith(SPECIAL_ELEMENT_PREFIX)) {
                return null;
            }

            vecFileName = vecFileName.substring(SPECIAL_ELEMENT_PREFIX.length());
            int separatorIndex = vecFileName.indexOf(SPECIAL_ELEMENT_SUFFIX);
            // An empty id, as in "special_element__end_special", or a missing suffix gives null.
            if (separatorIndex <= 0) {
                return null;
            }
            return vecFileName.substring(0, separatorIndex);
        }

    }

    /**
     * Returns the ids of the special elements in this folder
     *
     * @return
     */
    @Override
    public String[] listKeys() throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {
                // Passes no listener, no recursion and special elements only; in a data folder
                // this lists the shadow and special ids.
                return listDocumentIds(null, false, false, true);

            }
        } finally {
            markUserActivity(false);
        }
    }

    private boolean containsId(String id) throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {
                return findEntry(id) != null;
            }
        } finally {
            markUserActivity(false);
        }
    }

    @Override
    public Element getElement2(String id) throws RepositoryException {
        return getElementForId(id, ProgressListener.EMPTY, true, null);
    }

    /**
     * A missing id gives a message suited to the folder, naming the data directory for
     * originalDocuments, and either throws or returns null as requested. A file that reads as null
     * also gives null unless throwIfMissing is set.
     */
    public Element getElementForId(String id, final ProgressListener progress,
                                   boolean throwIfMissing,
                                   AnnotatedPluginDocument document) throws RepositoryException {
        try {

            markUserActivity(true);


            synchronized (getKey()) {
                DocumentEntry entry = findEntry(id);
                if (entry == null) {
                    String error;
                    if (isOriginalDocumentsFolder()) {
                        File dataDirectory = DataLocations.getDataDirectory();
                        String dataDirectoryName = dataDirectory.getName();
                        String dataDirectoryPath;
                        try {
                            dataDirectoryPath = dataDirectory.getCanonicalPath();
                        } catch (IOException e) {
                            dataDirectoryPath = DataLocations.getDataDirectory().getAbsolutePath();
                        }
                        error = "Can't find document data (ID=" + id + ") in folder " + dataDirectoryPath +
                                "/.localDatabase/" + DATA_FOLDER + "/" + ORIGINAL_DOCUMENTS_FOLDER +
                                ". If you have copied your data from another location, make sure you copied the " +
                                "entire '" + dataDirectoryName + "' folder. Also make sure you do not use a " +
                                "synchronization service such as dropbox on your data folder as that can cause this " +
                                "error if it only partially synchronizes data.";
                    } else {
                        error = "ID =" + id +
                                " does not exist. It has probably been deleted.";
                    }
                    if (document != null) {
                        String documentDescription = "For document " + document.getName();
                        DatabaseService database = document.getDatabase();
                        if (database != null) {
                            documentDescription += " in " + database.getUniqueID();
                        } else {
                            documentDescription += " (not in database)";
                        }
                        error = documentDescription + ", " + error;
                    }

                    if (throwIfMissing) {
                        throw new RepositoryException(error);
                    } else {
                        return null;
                    }
                }

                String fileName = getFileName(entry);
                try {
                    Element element = loadElement(fileName, progress, entry.compression);
                    if (element == null) {
                        if (throwIfMissing) {
                            throw new RepositoryException("Failed to load " + fileName + ". It no longer exists");
                        }
                    }
                    return element;
                } catch (IOException e) {
                    throw new RepositoryException(e);
                } catch (JDOMException e) {
                    throw new RepositoryException(e);
                }


            }
        } finally {
            markUserActivity(false);
        }
    }

    public DirectoryRepository2 getFolder(String name) throws RepositoryException {
        try {
            markUserActivity(true);
            // Folders are looked up directly below the root and created there if missing.
            DirectoryRepository2 folder = (DirectoryRepository2) root.getChild(name);
            if (folder != null) {
                return folder;
            } else {
                return (DirectoryRepository2) root.getOrCreateChild(name, (AnnotatedPluginDocument) null);
            }
        } finally {
            markUserActivity(false);
        }

    }

    /**
     * Overwrites an existing entry with the same flags, so the file name stays the same.
     */
    @Override
    public void addElement(String id, Element element, ProgressListener progress, AnnotatedPluginDocument document)
            throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {
                try {
                    DocumentEntry entry = findEntry(id);
                    if (entry == null) {
                        throw new RepositoryException(id + " is not in the repository. Can't update it.");
                    } else {
                        saveElement(entry.name, element, entry.unread, entry.version, entry.compression,
                                entry.unread, entry.version, entry.compression, progress, document);
                        scheduleFolderViewRefresh();
                    }

                } catch (IOException e) {
                    throw new RepositoryException(e);
                }


            }
        } finally {
            markUserActivity(false);
        }

    }

    /**
     * Stores a new element and adds an entry for it
     *
     * @param fileName
     * @param element
     * @return
     */
    private String addElementAndNotify(Element element, String fileName, boolean unread, int ref,
                                       Compression compression, ProgressListener progress, AnnotatedPluginDocument document)
            throws RepositoryException {

        // The entry's URN is the requested name, not the stored id: "" for internal documents and
        // "s.FolderViewDocument" for the folder view key. The entry goes only into this folder's
        // maps, not the shared ones.
        String documentId = storeElement(element, fileName, unread, ref, compression, progress, document);
        addEntry(new DocumentEntry(this, documentId, fileName, unread, ref, compression), false);

        scheduleFolderViewRefresh();
        return documentId;
    }

    /**
     * Queued on the firing thread behind any events already waiting; nothing happens before a
     * database service is set.
     */
    private void scheduleFolderViewRefresh() {
        if (databaseService != null) {
            firingThread.execute(new Runnable() {
                @Override
                public void run() {
                    DirectoryRepository2.this.databaseService.refreshFolderView();
                }
            });
        }
    }

    /**
     * Stores an element under the given name, replacing the existing element if there is one.
     *
     * @param name
     * @param e
     * @param progress
     */
    @Override
    public void storeElement(String name, Element e,
                             ProgressListener progress, AnnotatedPluginDocument document)
            throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {

                // Internal documents are reference counted through addOriginalDocument and
                // removeOriginalDocument, so this plain overwrite is refused for them.
                if (isOriginalDocumentsFolder()) {
                    throw new IllegalArgumentException("original documents are reference counted, can't use this function.");
                }


                // findEntry accepts the bare name, so a second store of "FolderViewDocument"
                // overwrites the "s.FolderViewDocument" entry the first one created.
                if (findEntry(name) != null) {
                    addElement(name, e, progress, document);
                } else {
                    addElementAndNotify(e, SHADOW_PREFIX + name, false, 0, Compression.NONE, progress, document);
                }
            }
        } finally {
            markUserActivity(false);
        }

    }

    /**
     * The generated id goes through storeElement, so the element is stored as a shadow entry "s."
     * plus that id.
     */
    public String addElementWithNewId(Element e,
                                      ProgressListener progress, AnnotatedPluginDocument document)
            throws RepositoryException {
        try {
            markUserActivity(true);
            String id = nextUniqueId();
            storeElement(id, e, progress, document);
            return id;
        } finally {
            markUserActivity(false);
        }
    }

    /**
     * Shadow and special entries are found by their extracted id first, then any entry by its full
     * name.
     */
    private DocumentEntry findEntry(String id) {
        DocumentEntry entry = entriesByRepositoryId.get(id);
        if (entry != null) {
            return entry;
        } else {
            return contentEntries.get(id);
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void removeElement(String id) throws RepositoryException {
        try {
            markUserActivity(true);
            synchronized (getKey()) {
                try {
                    DocumentEntry entry = findEntry(id);
                    if (entry == null) {
                        return;
                    }
                    deleteEntryFiles(entry.name, entry);
                    removeDocumentEntry(entry.name);
                    scheduleFolderViewRefresh();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            markUserActivity(false);
        }
    }

    /**
     * Changes a document's reference count and renames its file to match, since the count is part
     * of the name. A missing entry on an increment is created by copying the document into the
     * hidden database. A count that reaches zero in the hidden database folder deletes the
     * document. Missing entries and negative counts throw outside release builds; in release
     * builds they are logged, and a negative count is set to zero.
     */
    private void adjustReferenceCount(String urn, int adjustment) throws RepositoryException {
        synchronized (getKey()) {
            DocumentEntry entry = documentEntriesByUrn.get(urn);
            if (entry == null) {
                if (adjustment > 0) {
                    try {
                        AnnotatedPluginDocument document =
                                DocumentUtilities.getDocumentByURN(new URN(urn));
                        if (document != null) {
                            copyToDatabase(document, ProgressListener.EMPTY);
                            entry = documentEntriesByUrn.get(urn);
                        }
                    } catch (MalformedURNException e) {
                        e.printStackTrace();
                        Log.warning("can't find document entry for " + urn + "," + e.getMessage());
                        return;
                    }
                }

                if (entry == null) {
                    if (!ProductInfo.isReleaseBuild()) {
                        throw new IllegalStateException("Can't find urn " + urn + " with adjustment=" + adjustment + "." +
                                " This should not happen on fresh databases. " +
                                "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                                "If you see this running on a recent database please log the crash. If you " +
                                "see this when running " +
                                "on an old database, just ignore this error. Sorry for bothering you.");
                    } else {
                        Log.warning("can't find document entry for " + urn);
                        return;
                    }
                }
            }
            String fileName = getFileName(entry);
            int oldVersion = entry.version;
            entry.version += adjustment;

            if (entry.version < 0) {
                Log.warning("reference count for " + urn + " below 0 = " + entry.version);
                if (!ProductInfo.isReleaseBuild()) {
                    throw new IllegalStateException("referenceCount<0. with adjustment=" + adjustment + ". " +
                            "This should not happen on fresh databases. " +
                            "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                            "If you see this running on a recent database please log the crash. If you " +
                            "see this when running " +
                            "on an old database, just ignore this error. Sorry for bothering you.");
                } else {
                    entry.version = 0;
                }
            }
            // The count is restored first, because removeEntry uses it both to build the name of
            // the file it deletes and to decide whether to delete: with 1 restored, the
            // "….ref1.xml" file is found, and since the owner is the hidden folder it is deleted.
            if (entry.version == 0 && entry.owner == getRootDatabaseRepository()) {
                // no longer referenced - remove the document itself
                entry.version = oldVersion;
                AnnotatedPluginDocument annotatedDocument = getDocumentById(entry.name);
                if (annotatedDocument != null) {
                    removeDocument(annotatedDocument);
                }
            } else {

                // the reference count is part of the file name, so rename the file
                String newFileName = getFileNameForEntry(entry.name, entry);
                // For example, count 0 to 1 renames "u.abc.xml" to "u.abc.ref1.xml"; a file
                // already missing is only logged.
                try {
                    if (entry.owner.storage.fileExists(fileName)) {
                        entry.owner.storage.renameFile(fileName, newFileName);
                    } else {
                        Log.warning("can't find " + fileName);
                    }

                } catch (IOException e) {
                    throw new RepositoryException(e);
                }

            }


        }


    }

    /**
     * Deletes an internal document, then decrements the counts of the documents the outer document
     * strongly referenced. Entries with count 0 are left alone. The file name is built with count
     * 1, the count addOriginalDocument gives every internal document.
     */
    private void removeOriginalDocument(String originalDocumentId,
                                        Set<URN> strongReferences)
            throws RepositoryException {
        synchronized (getKey()) {
            try {
                DocumentEntry originalDocumentEntry = contentEntries.get(originalDocumentId);
                if (originalDocumentEntry == null) {
                    Log.warning("can't find original document entry =" + originalDocumentId);
                    return;
                } else if (originalDocumentEntry.version == 0) {
                    Log.warning("not removing the original document =" + originalDocumentId + " since it has reference count zero. Probably created using old version.");
                    return;
                }
                String realFileName = buildFileName(originalDocumentId, false, 1, originalDocumentEntry.compression);
                if (storage.fileExists(realFileName)) {
                    storage.deleteFile(realFileName);
                } else {
                    assert false : "When deleting a document, the plugin document file " + storage.getFilePath(realFileName) + " should exist";
                }
                removeDocumentEntry(originalDocumentId);
                for (URN urn : strongReferences) {
                    adjustReferenceCount(urn.toString(), -1);
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw new RepositoryException(e);
            }
        }

    }

    /**
     * Zips internal documents larger than ZIP_SIZE_THRESHOLD and stores the element in
     * originalDocuments with count 1, under an id made from the empty name such as ".1234.7". It
     * then raises the count of each strongly referenced document.
     */
    private String addOriginalDocument(Element element, String urn,
                                       Set<URN> strongReferences, ProgressListener progress, AnnotatedPluginDocument document)
            throws RepositoryException {
        synchronized (getKey()) {
            Compression compression = document.getSize() > ZIP_SIZE_THRESHOLD ? Compression.ZIP : Compression.NONE;
            String documentId = originalDocuments.addElementAndNotify(element, urn, false, 1,
                    compression, progress, document);


            for (URN strongReference : strongReferences) {
                adjustReferenceCount(strongReference.toString(), 1);

            }
            return documentId;
        }

    }


    /**
     * Returns the names of the root's child folders, excluding the original documents and projects folders
     *
     * @return
     */
    @Override
    public String[] listNames() throws RepositoryException {

        // Lists the names below the root, whichever folder it is called on.
        try {

            markUserActivity(true);
            List<String> idList = new ArrayList<String>();
            for (String id : root.getChildNames()) {
                if (!id.equals(ORIGINAL_DOCUMENTS_FOLDER) && !id.equals(PROJECTS_FOLDER)) {
                    idList.add(id);
                }
            }
            return(String[]) idList.toArray(new String[idList.size()]);
        } finally {
            markUserActivity(false);
        }
    }


    private String getRepositoryId(String fileName) {
        return parseFileName(fileName).repositoryId;
    }

    /**
     * A folder view set before the database service exists waits here until savePendingFolderView.
     */
    private AnnotatedPluginDocument pendingFolderViewDocument = null;

    /**
     * If a folder view document has been set but not saved to the database, then save it.
     * Call this once the database has been set.
     *
     * @throws RepositoryException
     */
    public void savePendingFolderView() throws RepositoryException {
        // Throws if the database service is still missing, since storing the view needs it.
        if (pendingFolderViewDocument != null) {
            if (getDatabaseService() == null) {
                throw new IllegalStateException();
            }
            setFolderViewDocument(pendingFolderViewDocument, ProgressListener.EMPTY);
            pendingFolderViewDocument = null;
        }
    }

    /**
     * With no database yet, the document is kept as pending. The same document again is just
     * resaved. Otherwise the old view document is removed, and a non-null new one is copied into
     * the hidden database, its reference count raised, and its URN stored under
     * FOLDER_VIEW_DOCUMENT_KEY.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progress) throws RepositoryException {
        synchronized (getKey()) {
            if (getDatabaseService() == null) {
                // saved later by savePendingFolderView
                pendingFolderViewDocument = document;
                return;
            }
            if (getFolderViewDocument() == document && document != null) {
                // the document has been changed - resave it
                document.saveDocument();
                fireDocumentUpdated(document);
                return;
            }
            if (getFolderViewDocument() != null) {
                removeDocument(getFolderViewDocument());
                if (document == null) {
                    fireDocumentUpdated(document);
                    return;
                }
            }
            if (document == null) {
                return;
            }
            // the document is copied to the hidden local database
            folderViewDocumentCache = copyToDatabase(document, progress);

            if (folderViewDocumentCache != null) {
                folderViewDocumentCache.setDatabase(getDatabaseService());
                assert folderViewDocumentCache.getDatabase() != null;
            }

            String urn = folderViewDocumentCache.getURN().toString();

            // The folder holds a reference on the copy, which clearFolderView gives back.
            adjustReferenceCount(urn, 1);


            Element element = new Element("folderDoc");
            element.setAttribute("urn", urn);
            storeElement(FOLDER_VIEW_DOCUMENT_KEY, element, ProgressListener.EMPTY, null);

            folderViewLoaded = true;
            folderViewHasDocument = document != null;
            fireDocumentUpdated(document);

        }
    }

    public AnnotatedPluginDocument getFolderViewDocument() {
        if (databaseService == null) {
            return null;
        }
        try {
            return databaseService.getFolderViewDocument();
        } catch (DatabaseServiceException e) {
            throw new RuntimeException("The local database should never throw a DatabaseServiceException from its getFolderViewDocument implementation", e);
        }
    }

    public boolean isFolderViewSet() {
        return folderViewHasDocument;
    }

    public boolean updateFolderViewFlag() {
        folderViewHasDocument = checkFolderViewExists();
        return folderViewHasDocument;
    }

    /**
     * Uses the cache once loaded; otherwise checks only whether the key entry exists, without
     * loading the document, and an error counts as no view.
     */
    private boolean checkFolderViewExists() {
        synchronized (getKey()) {
            if (folderViewLoaded) {
                return folderViewDocumentCache != null;
            } else {
                try {
                    return containsId(FOLDER_VIEW_DOCUMENT_KEY);
                } catch (RepositoryException e) {
                }
            }
            return false;
        }
    }

    /**
     * Loads the folder view once: the stored element's urn attribute names the document, which is
     * looked up anywhere in the tree and attached to this folder's database service. Errors give
     * null and are not retried, because folderViewLoaded is set first.
     */
    public AnnotatedPluginDocument getFolderViewCached() {
        synchronized (getKey()) {
            if (folderViewLoaded) {
                return folderViewDocumentCache;

            }
            folderViewLoaded = true;
            try {
                Element element = getElement2(FOLDER_VIEW_DOCUMENT_KEY);
                if (element != null) {
                    String urn = element.getAttributeValue("urn");

                    if (urn != null) {
                        folderViewDocumentCache = getDocumentByUrn(urn);
                        if (folderViewDocumentCache != null) {
                            folderViewDocumentCache.setDatabase(getDatabaseService());
                            assert folderViewDocumentCache.getDatabase() != null;
                        }
                    }
                }
                return folderViewDocumentCache;
            } catch (RepositoryException e) {
                return null;
            }
        }
    }

    /**
     * Gives back the folder's reference on its view document, which may delete it from the hidden
     * database, then removes the stored key; errors are printed and don't stop the clear.
     */
    private void clearFolderView() {
        synchronized (getKey()) {
            Element element;
            try {
                element = getElement2(FOLDER_VIEW_DOCUMENT_KEY);
            } catch (RepositoryException e) {
                return;
            }

            if (element != null) {
                String urn = element.getAttributeValue("urn");

                if (urn != null) {
                    try {
                        adjustReferenceCount(urn, -1);
                    } catch (RepositoryException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                removeElement(FOLDER_VIEW_DOCUMENT_KEY);
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
            folderViewDocumentCache = null;
        }

    }

    /**
     * Null when there is no view document, when it isn't a FolderViewDocument, or when loading it
     * fails.
     */
    public FolderViewDocument getFolderViewDocumentContents() {

        try {
            AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
            if (folderViewDocument != null && FolderViewDocument.class.isAssignableFrom(folderViewDocument.getDocumentClass())) {
                return (FolderViewDocument) folderViewDocument.getDocument();
            } else {
                return null;
            }
        } catch (DocumentOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true if this folder or one of its ancestors is the "Deleted Items" folder directly below the Local root.
     *
     * @return
     */
    public boolean isInTrash() {
        // Looks for an ancestor named "Deleted Items" directly below the projects folder.
        if (getParent() == null) {
            return false;
        }

        if (getParent().isLocalRoot() && getName2().equals("Deleted Items")) {
            return true;
        }

        return ((DirectoryRepository2) getParent()).isInTrash();
    }

    /**
     * Parts read from a file name; compression stays NONE and the reference count 0 when the name
     * has no such part.
     */
    private static class FileNameParseResult {
        public String repositoryId;
        public boolean unread;
        public int referenceCount;
        public Compression compression = Compression.NONE;

        @Override
        public String toString() {
            return "FileNameParseResult(repositoryID=" + "\"" + repositoryId + "\", " + (unread ? "un" : "") + "read, "
                    + referenceCount + " reference(s))";
        }
    }


    /**
     * Strips the parts buildFileName appends, in reverse order. For "u.abc.ref12.U.xml.gz", .gz
     * sets GZIP, .xml is removed and .U sets unread. The scan back over the digits "12" stops at
     * the f of ".ref", the count becomes 12, and "u.abc" is decoded as the id.
     */
    private FileNameParseResult parseFileName(String realFileName) {
        FileNameParseResult result = new FileNameParseResult();
        if (realFileName.endsWith(".zip")) {
            result.compression = Compression.ZIP;
            realFileName = realFileName.substring(0, realFileName.length() - 4);
        } else if (realFileName.endsWith(".gz")) {
            result.compression = Compression.GZIP;
            realFileName = realFileName.substring(0, realFileName.length() - 3);
        }
        if (realFileName.endsWith(".xml")) {
            realFileName = realFileName.substring(0, realFileName.length() - 4);
        }

        if (realFileName.endsWith(".U")) {
            realFileName = realFileName.substring(0, realFileName.length() - 2);
            result.unread = true;
        }

        // index > 3 needs at least one character before ".ref", so a name that is only ".ref5"
        // keeps its digits in the id.
        int index = realFileName.length() - 1;
        while (index > 3 && Character.isDigit(realFileName.charAt(index))) {
            index--;
        }
        if (index > 3 && realFileName.substring(index - 3, index + 1).equals(".ref")) {
            String referenceCountText = realFileName.substring(index + 1);
            realFileName = realFileName.substring(0, index - 3);
            // A count that doesn't parse, such as an empty or overflowing one, leaves 0, but the
            // ".ref" part is still removed.
            try {
                result.referenceCount = Integer.parseInt(referenceCountText);
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        result.repositoryId = FileNameEncoder.decode(realFileName);
        return result;
    }

    private String encodeFileName(String vecFileName) {
        return FileNameEncoder.encode(vecFileName);
    }

    private String getFileNameForEntry(String repositoryId, DocumentEntry entry) {
        return buildFileName(repositoryId, entry.unread, entry.version, entry.compression);
    }

    private String getFileName(DocumentEntry entry) {
        return getFileNameForEntry(entry.name, entry);
    }

    /**
     * Appends parts in a fixed order: "abc", unread, with count 2 and zip compression gives
     * "abc.ref2.U.xml.zip"; a count of 0 adds no ".ref" part.
     */
    private String buildFileName(String repositoryId, boolean unread, int referenceCount,
                                 Compression compression) {
        String realFileName = FileNameEncoder.encode(repositoryId);

        if (referenceCount > 0) {
            realFileName += ".ref" + referenceCount;
        }

        if (unread) {
            realFileName += ".U";
        }

        realFileName += ".xml";

        if (compression == Compression.ZIP) {
            realFileName += ".zip";
        }
        if (compression == Compression.GZIP) {
            realFileName += ".gz";
        }

        return realFileName;

    }

    /**
     * Reads the annotated XML and builds a document whose internal part is loaded later from
     * originalDocuments through toXml. XMLSerializationException failures are reported and give
     * null. A missing internal-document id throws after the document is built, and the provider
     * answers with a corruption message.
     */
    private AnnotatedPluginDocument loadDocumentEntry(final DocumentEntry entry)
            throws RepositoryException {
        final String realFileName = getFileNameForEntry(entry.name, entry);
        synchronized (getKey()) {
            try {
                Element element = loadElement(
                        realFileName,
                        ProgressListener.EMPTY, entry.compression);

                if (element == null) {
                    return null;
                }

                final String originalRepositoryId = element.getAttributeValue(ORIGINAL_REPOSITORY_ID_ATTRIBUTE);

                // Stored on the entry so updateDocument and removeEntry can find the internal
                // document.
                entry.label = originalRepositoryId;
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(element, new ElementProvider() {
                    public Element getElement(ProgressListener progress) throws IOException {

                        if (originalRepositoryId == null) {
                            String message = getCorruptionMessage(entry, null);
                            throw new IOException(message);
                        }
                        try {
                            return toXml(originalRepositoryId, progress, entry.getDocument());
                        } catch (RepositoryException e) {
                            e.printStackTrace();
                            throw new IOException(e.getMessage());
                        }
                    }
                }, (URN) null);
                if (document == null) {
                    return null;
                }
                if (originalRepositoryId == null) {
                    throw new RuntimeException("originalRepositoryID==null for " + document.getName() + " in " + this.getPath());
                }

                document.setTemporaryFieldValue("annotatedDocumentLocation",
                        storage.getFilePath(realFileName));
                document.setTemporaryFieldValue("pluginDocumentLocation", getPluginDocumentLocation(originalRepositoryId));

                return document;
            } catch (IOException e) {
                throw new RepositoryException(e);
            } catch (JDOMException e) {
                throw new RepositoryException(e);
            } catch (XMLSerializationException e) {
                reportLoadError("Failed to load file " + storage.getFilePath(realFileName), e);
                return null;
            }
        }
    }

    /**
     * Set by the first load error, so only that one opens a report; later ones are only logged.
     */
    private static AtomicBoolean errorReported = new AtomicBoolean(false);

    private static void reportLoadError(final String message, final Exception e) {
        Log.warning(message);
        e.printStackTrace();
        if (errorReported.getAndSet(true)) {
            // only report the first one
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ErrorReporter.report(message, e);

            }
        });
    }


    /**
     * Every folder except these three counts as a data folder, including the root "data" itself.
     */
    private boolean isDataFolder() {
        String path = getPath();
        return !path.equals("data/annotationDefinitions")
                && !path.equals("data/agents")
                && !path.equals("data/originalDocuments");
    }

    /**
     * Lists ids in this folder and, with recurse, in its subfolders, registering the observer on
     * each. In data folders, includeSpecialElements selects either only shadow and special ids,
     * given as extracted ids, or only the others. In other folders all entries are listed, shadow
     * and special ones by extracted id. Child results are filtered again by prefix only in an
     * indexable folder.
     */
    protected String[] listDocumentIds(DocumentObserver observer, boolean immediate, boolean recurse, boolean includeSpecialElements) {

        boolean isIndexed = isIndexableFolder();
        boolean isDataFolder = isDataFolder();

        Set<String> documentIdSet;

        synchronized (getKey()) {
            if (observer != null) {
                addListener(observer, immediate);
            }


            documentIdSet = new HashSet<String>();

            for (String fileName : contentEntries.keySet()) {
                String repositoryId = getRepositoryIdFromName(fileName);

                String idReturned = fileName;

                if (isDataFolder) {
                    if (repositoryId != null) {
                        if (includeSpecialElements) {
                            idReturned = repositoryId;
                        } else {
                            continue;
                        }
                    } else if (includeSpecialElements) {
                        continue;
                    }
                } else {
                    if (repositoryId != null) {
                        idReturned = repositoryId;
                    }
                }

                documentIdSet.add(idReturned);
            }
        }


        if (recurse) {
            for (LocalFolder child : getChildren()) {
                DirectoryRepository2 directoryRepository = (DirectoryRepository2) child;
                String[] names = directoryRepository.listDocumentIds(observer, immediate, true, includeSpecialElements);
                for (String name : names) {
                    if (!isIndexed || ((name.startsWith(SPECIAL_ELEMENT_PREFIX) || name.startsWith(SHADOW_PREFIX)) ? includeSpecialElements : !includeSpecialElements)) {
                        documentIdSet.add(name);
                    }

                }
            }
        }

        return documentIdSet.toArray(new String[documentIdSet.size()]);
    }

    /**
     * Deletes leftover .new files. A leftover .old file replaces the files of the same repository id
     * and is renamed to the real name.
     * Returns the names of the files ending with one of the given suffixes.
     */
    protected String[] cleanupTempFiles(String[] suffixes) throws IOException {
        // For each suffix, .new files are deleted and real files collected. Each .old file then
        // replaces every collected file whose name starts with its encoded id and is renamed to
        // the real name. For example "x.xml" and "x.xml.old" end as one "x.xml" holding the .old
        // content.
        synchronized (getKey()) {
            List<String> result = new ArrayList<String>();
            List<String> fileNames = storage.listDirectoryNames();
            for (String suffix : suffixes) {
                String oldSuffix = suffix + ".old";
                String newSuffix = suffix + ".new";
                for (String name : fileNames) {
                    if (name.endsWith(newSuffix)) {
                        deleteIfExists(storage, name);
                        continue;
                    }
                    if (name.endsWith(oldSuffix)) {
                        continue;
                    } else if (name.endsWith(suffix)) {

                        result.add(name);
                    }


                }
                for (String name : fileNames) {

                    if (name.endsWith(oldSuffix)) {
                        String realName = name.substring(0, name.length() - ".old".length());

                        String id = getRepositoryId(realName);


                        // Re-encoded so it compares with the encoded names on disk.
                        id = encodeFileName(id);
                        List<String> filesToBeRemoved = new ArrayList<String>();
                        for (String currentFileName : result) {
                            if (currentFileName.startsWith(id)) {
                                deleteIfExists(storage, currentFileName);
                                filesToBeRemoved.add(currentFileName);
                            }
                        }
                        result.removeAll(filesToBeRemoved);


                        renameFile(storage, name, realName);
                        result.add(realName);
                    }
                }

            }
            String[] realResult = ((String[]) result.toArray(new String[result.size()]));

            return realResult;
        }


    }

    SearchIndexer getSearchIndex() {
        return searchIndex;
    }

    /**
     * Shuts down in order: mark as shut down so wrapped listeners and search see it, stop the
     * indexer and firing thread, wait for active operations, delete unreferenced file data, write
     * the index. Throws if already shutting down, and returns right after stopping the threads if
     * the indexer thread has already stopped.
     */
    @Override
    public void close2() {
        if (isShutDown()) {
            throw new IllegalStateException("already shutting down");
        }
        setShutDown(true);

        searchIndex.shutdown();
        firingThread.shutdown();

        if (searchIndex.isThreadStopped()) {
            return;
        }

        while (hasActiveOperations()) {
            Log.info("database still busy - delaying shutdown");
            ThreadUtilities.sleep(100);
        }
        getFileDataStore().deleteUnreferenced();
        synchronized (getKey()) {

            closeDataStore();
            if (runIntegrityCheck) {
                dataFileStore.verify();
            }
        }
    }

    private static final boolean VERIFY_ON_START = true;

    /**
     * Integrity checks run only outside release builds.
     */
    private static final boolean runIntegrityCheck = !ProductInfo.isReleaseBuild();

    /**
     * Set only on the root; every folder reads it through getFileDataStore.
     */
    private NumberedFileStore fileDataStore;

    public void closeDataStore() {
        synchronized (getKey()) {
            dataFileStore.writeIndex();
        }
    }


    @Override
    public void invalidate() {

        searchIndex.rebuildIfCorrupt();
    }

    @Override
    public boolean isReadOnly() {
        return searchIndex.isIndexHealthy();
    }


    @Override
    public void flush() {
        searchIndex.forceStopThread();
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * Listeners live in three lists: weak and strong ones of this folder, and folder listeners
     * that also receive the events of every descendant, since collectListeners walks up the
     * parents.
     */
    private final WeakReferenceList<DocumentObserver> weakListeners = new WeakReferenceList<DocumentObserver>();
    private final List<DocumentObserver> listeners2 = new ArrayList<DocumentObserver>();
    private final List<DocumentObserver> folderListeners = new ArrayList<DocumentObserver>();

    /**
     * Listener calls queued but not yet made: raised before queueing and lowered after the whole
     * batch has run.
     */
    private final AtomicInteger pendingNotifications = new AtomicInteger(0);
    /**
     * Set through setDatabaseService and null until then, which puts off folder view storage and
     * refreshes.
     */
    private LocalDatabaseService databaseService;

    void addListener(DocumentObserver observer, boolean isWeak) {
        synchronized (getKey()) {
            if (isWeak) {
                weakListeners.add(observer);
            } else {
                listeners2.add(observer);
            }
        }
    }

    void addParentListener(DocumentObserver observer) {
        synchronized (getKey()) {
            folderListeners.add(observer);
        }
    }

    /**
     * Removes the observer from this folder and every subfolder.
     */
    void removeListener(DocumentObserver observer) {
        synchronized (getKey()) {
            listeners2.remove(observer);
            weakListeners.remove(observer);
            folderListeners.remove(observer);
        }
        for (LocalFolder child : getChildren()) {
            ((DirectoryRepository2) child).removeListener(observer);
        }
    }

    public int getListenerCount() {
        return listeners2.size() + weakListeners.toList().size();
    }

    /**
     * Snapshot taken when an event fires, so listeners added later don't receive it.
     */
    private List<DocumentObserver> collectListeners() {
        List<DocumentObserver> list = weakListeners.toList();
        list.addAll(listeners2);

        DirectoryRepository2 parent = this;
        while (parent != null) {
            list.addAll(parent.folderListeners);
            parent = parent.parentFolder;
        }
        return list;
    }

    /**
     * Each fire method snapshots the listeners and makes the calls on the shared firing thread,
     * not on the caller's thread that holds the root lock.
     */
    private void fireDocumentAdded(final AnnotatedPluginDocument document) {
        if (document.getDatabase() == null) {
            throw new IllegalStateException("Document cannot have a null database. Document=" + document.getName());
        }
        final List<DocumentObserver> listeners = collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (DocumentObserver listener : listeners) {
                    listener.onDocumentAttached(document, DirectoryRepository2.this);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }

    private void fireDocumentChanged(final AnnotatedPluginDocument document) {
        final List<DocumentObserver> listeners = collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (DocumentObserver listener : listeners) {
                    listener.onDocumentUpdated(document);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }

    private void fireDocumentRemoved(final AnnotatedPluginDocument document) {
        final List<DocumentObserver> listeners = collectListeners();
        pendingNotifications.addAndGet(listeners.size());

        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (DocumentObserver listener : listeners) {
                    listener.onDocumentRemoved(document);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }

    private void fireFolderChanged() {
        final List<DocumentObserver> listeners = collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (DocumentObserver listener : listeners) {
                    listener.clear();
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }


    /**
     * Delivered to listeners as onDocumentSelected.
     */
    private void fireDocumentUpdated(final AnnotatedPluginDocument document) {
        final List<DocumentObserver> listeners = collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (DocumentObserver listener : listeners) {
                    listener.onDocumentSelected(document);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }

        });
    }


    public int getPendingNotificationCount() {
        return pendingNotifications.get();
    }


    /**
     * Returns true iff this folder is an ancestor of destFolder
     *
     * @param destFolder
     * @return
     */
    @Override
    public boolean isAncestorOf(RepositoryFolder destFolder) {
        // Starts at the parent, so a folder is not its own ancestor.
        RepositoryFolder curFolder = destFolder.getParent();
        while (curFolder != null) {
            if (curFolder == this) {
                return true;
            }
            curFolder = curFolder.getParent();
        }

        return false;
    }

    /**
     * Searches the database for documents matching the query
     *
     * @param query
     * @param callback
     * @throws DatabaseServiceException
     */
    public void search(Query query, RetrieveCallback callback, URN[] preFetchUrns,
                       WritableDatabaseService.SearchResultPropertiesAdjuster adjuster, final FolderViewDocument doc) throws DatabaseServiceException {


        // Searching is refused once shutdown has begun; otherwise a retriever over this folder
        // runs the query.
        if (isShutDown()) {
            throw new DatabaseServiceException("shutting down", false);
        }
        new LocalDocumentRetriever(this, query, callback, preFetchUrns, adjuster, doc).
                retrieve();
    }


    /**
     * Returns true if this folder has subfolders and the query is a search that includes subfolders
     *
     * @return
     */
    @Override
    public boolean matches(Query query) {
        // Only folders with subfolders match, and only for searches that include subfolders.
        if (getChildren().size() == 0) {
            return false;
        }

        if (query.isBrowse() || !includeSubfolders(query)) {
            return false;
        }
        return true;
    }

    @Override
    public LocalDatabaseService getDatabaseService() {
        return databaseService;
    }

    /**
     * Falls back to the projects folder's service when this folder has none yet.
     */
    private LocalDatabaseService getOrCreateDatabase()
            throws RepositoryException {
        LocalDatabaseService databaseService = getDatabaseService();
        if (databaseService == null) {
            databaseService = getOrCreateDatabaseService();
        }
        return databaseService;
    }

    /**
     * Setting the service is when documents parked by a folder move become reachable again.
     */
    public void setDatabaseService(LocalDatabaseService databaseService) {
        this.databaseService = databaseService;
        flushMovedDocuments();
    }

    private static String VERSION_FILE_NAME = "version.txt";

    /**
     * Returns the version of the database format on disk, or 0 if it can't be read.
     *
     * @return
     */
    private static int getDatabaseVersion(RepositoryStorage rootDir) {
        Element root;
        try {
            // version.txt holds a "database" element with a "version" attribute; a missing file,
            // bad XML, missing attribute or non-number all give 0.
            root = loadElementFromStorage(rootDir, VERSION_FILE_NAME, ProgressListener.EMPTY, Compression.NONE);
        } catch (IOException e) {
            return 0;
        } catch (JDOMException e) {
            return 0;
        }
        if (root == null) {
            return 0;
        }
        String value = root.getAttributeValue("version");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A write failure is only printed, so the version check runs again on the next start.
     */
    private static void writeDatabaseVersion(RepositoryStorage rootDir, int version) {
        Element element = new Element("database");
        element.setAttribute("version", version + "");
        try {
            writeElement(element, rootDir, VERSION_FILE_NAME, null, Compression.NONE, ProgressListener.EMPTY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void logXmlReadTime(String message) {
        Log.infoFormat(message + " XML read time=%,d millis count=%,d", new Object[]{Long.valueOf(xmlReadTimeMillis), Integer.valueOf(xmlReadCount)});
    }

    /**
     * Each xmlId gets its own folder below additionalXml or additionalXmlPerUser, created on
     * demand. The element is stored as a shadow entry named by the document URN, and a null
     * element removes it.
     */
    public void setAdditionalXml(AnnotatedPluginDocument document, String xmlId, boolean perUser,
                                 Element element, ProgressListener progress) throws RepositoryException {
        DirectoryRepository2 folder = getAdditionalXmlFolder(xmlId, perUser, true);
        if (element != null) {
            folder.storeElement(document.getURN().toString(), element, progress, null);
        } else {
            folder.removeElement(document.getURN().toString());
        }
    }

    public Element getAdditionalXml(AnnotatedPluginDocument document, String xmlId, boolean perUser,
                                    ProgressListener progress) throws RepositoryException {
        // Not created for a read; a missing folder or element gives null.
        DirectoryRepository2 folder = getAdditionalXmlFolder(xmlId, perUser, false);
        return folder == null ? null : folder.getElementForId(document.getURN().toString(), progress, false, document);
    }

    public List<String> listAdditionalXmlIds(boolean perUser) throws RepositoryException {
        return getAdditionalXmlRoot(perUser).getChildNames();
    }

    private DirectoryRepository2 getAdditionalXmlFolder(String id, boolean perUser, boolean create) throws RepositoryException {
        return (DirectoryRepository2) getAdditionalXmlRoot(perUser).resolveChild(id, create, null);
    }

    private DirectoryRepository2 getAdditionalXmlRoot(boolean perUser) throws RepositoryException {
        return (DirectoryRepository2)root.resolveChild(perUser ? ADDITIONAL_XML_PER_USER_FOLDER : ADDITIONAL_XML_FOLDER, true, null);
    }

    /**
     * Clears the document's additional XML from every xmlId folder under both roots.
     */
    private void removeAdditionalXml(AnnotatedPluginDocument document) throws RepositoryException {
        removeAdditionalXmlFromFolder(document, true);
        removeAdditionalXmlFromFolder(document, false);
    }

    private void removeAdditionalXmlFromFolder(AnnotatedPluginDocument document, boolean perUser) throws RepositoryException {
        String name = document.getURN().toString();
        for(LocalFolder child : getAdditionalXmlRoot(perUser).getChildren()) {
            ((DirectoryRepository2)child).removeElement(name);
        }
    }



    /**
     * For example "urn:local:.:abc" becomes "urn.local...abc".
     */
    private static String getFileNameFromUrn(AnnotatedPluginDocument document) {
        return document.getURN().toString().replace(':','.'); // no colons in file names
    }

    /**
     * Releases every file stored under the document's id.
     */
    private void removeFromDataFileStore(AnnotatedPluginDocument document) throws RepositoryException, IOException {
        String urn = getFileNameFromUrn(document);
        getFileDataStore().release(urn, getFileDataStore().listStored(urn));
    }

    private NumberedFileStore getFileDataStore() {
        return ((DirectoryRepository2)root).fileDataStore;
    }

    private SearchIndexer searchIndex;
    /**
     * Folder of internal documents, set on the root in initialize and copied by children opened
     * later.
     */
    private DirectoryRepository2 originalDocuments;

    public static DocumentField FOLDER_FIELD = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");

    /**
     * Capacity of the root's document cache.
     */
    static int CACHE_SIZE = 1000;

    /**
     * Only the root's instance is created and used.
     */
    private LruSet<AnnotatedPluginDocument> documentCache;

    /**
     * Cache of the data directory's file index, created by the root and copied by every child.
     */
    private FileIndexCache dataFileStore;


    /**
     * Counts of non-special documents in this folder, and of those that are unread.
     */
    private int documentCount;
    private int unreadCount;


    private String folderName;


    private RepositoryStorage storage;

    /**
     * Null only for the root; moveTo reassigns it.
     */
    DirectoryRepository2 parentFolder;
}
