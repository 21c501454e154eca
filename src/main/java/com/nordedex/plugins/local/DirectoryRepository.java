/*
 * Keeps a local document database as a tree of folders on disk, one DirectoryRepository per
 * folder, where every folder shares the root's lock, URN map, pending-move map, serial executor,
 * search index and file index. Each visible document has an entry file holding its annotated XML,
 * whose originalDocumentRepositoryID attribute names a reference-counted entry in
 * originalDocuments that holds the plugin document XML, and attached data files are kept in a
 * hard-link file cache. An entry's file name carries its entry name, reference count, unread flag,
 * format and compression, so a folder rebuilds its records from a directory listing without
 * reading any XML. Every write goes to a ".new" file and swaps through a ".old" backup, and
 * listing and reading recover from whichever of those is left behind. Changes are queued to
 * listeners on the shared serial executor and run in submission order.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DebugCounters;
import com.nordedex.geneious.plugins.ProgressOutputStream;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnAccessor;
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
import com.nordedex.utilities.DataFolders;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.nordedex.utilities.RangeProgressListener;
import com.nordedex.utilities.SerialExecutor;
import com.nordedex.utilities.StrongReferenceCache;
import com.nordedex.utilities.XmlUtilities;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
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

/**
 * One folder of the tree. The root is built by the public constructor and has no parentFolder;
 * every subfolder is built by the private constructor plus initialize, which copies the root's
 * shared maps, executor and indexes into it.
 */
class DirectoryRepository extends FolderContainer {
    private static final Logger LOGGER = Logger.getLogger(DirectoryRepository.class.getName());
    /**
     * Size of a document above which its original is written zipped in addOriginalDocument, and
     * the byte threshold handed to ProgressOutputStream when writing.
     */
    private static final long LARGE_DOCUMENT_SIZE = 10000;
    /**
     * Id under which a folder stores its small pointer XML naming the folder view document's URN;
     * storeXml turns it into the entry name "s.FolderViewDocument".
     */
    static final String FOLDER_VIEW_KEY = "FolderViewDocument";


    /**
     * When true, every parse reads the whole file into a string before building it. In that path
     * skipEmptyXml makes any non-blank text return null without being parsed.
     */
    static boolean useXmlFallback = false;
    static boolean skipEmptyXml = false;

    /**
     * Attribute written into each annotated entry's XML that links it to its plugin document entry
     * in originalDocuments; loadDocumentFromEntry reads it back into the record's label.
     */
    private static final String ORIGINAL_REPOSITORY_ID_ATTRIBUTE = "originalDocumentRepositoryID";

    /**
     * Single serial thread shared by the whole tree; listener events and xml-changed notices run
     * on it in the order they were queued.
     */
    private SerialExecutor executor;

    private AnnotatedPluginDocument folderViewDocument = null;

    /**
     * folderViewLoaded says whether loadFolderViewDocument has already looked up this folder's
     * pointer; folderViewExists caches the answer given by hasFolderView.
     */
    private boolean folderViewLoaded = false;
    private boolean folderViewExists = false;
    /**
     * Map from URN string to record for every document in regular folders of the tree; the root
     * creates it and each subfolder holds the same map, so lookups by URN work from any folder.
     */
    private Map<String, LocalDocumentRecord> documentsById = null;

    /**
     * A loaded document whose folder was detached by a move or rename, parked so the same object
     * is reattached when the folder is seen again under its new path. entryName holds the record's
     * label, the originalDocuments id, not a file name.
     */
    private static class PendingMove {
        private PendingMove(AnnotatedPluginDocument document, String newId) {
            this.document = document;
            this.entryName = newId;
        }

        AnnotatedPluginDocument document ;
        String entryName;
    }

    /**
     * movedDocuments is keyed by entry name and shared by the whole tree. cacheEvictionPending is
     * set on the root when any folder's loadChildren returns false, and makes the constructor
     * invalidate the file index.
     */
    private Map<String, PendingMove> movedDocuments = null;
    private boolean cacheEvictionPending = false;

    /**
     * This folder's records keyed by entry name, including sample and special entries;
     * findEntryById falls back to it after documentsByFileId.
     */
    private Map<String, LocalDocumentRecord> loadedDocuments = new MemoryEfficientHashMap<String, LocalDocumentRecord>();

    /**
     * Special and sample entries, keyed by the id embedded in their entry name
     */
    private Map<String, LocalDocumentRecord> documentsByFileId = new MemoryEfficientHashMap<String, LocalDocumentRecord>();

    /**
     * Special entries are named "special_element_<id>_end_special"; getIdFromEntryName pulls the
     * id from between these two markers.
     */
    private static final String SPECIAL_ELEMENT_PREFIX = "special_element_";
    private static final String SPECIAL_ELEMENT_SUFFIX = "_end_special";
    private DirectoryRepositorySearchIndex searchIndex;

    /**
     * The folder holding the original plugin documents
     */
    private DirectoryRepository rootFolder;

    static final String PROJECTS_FOLDER = "projects";
    private static final String DOCUMENTS_ONLY_REFERENCED_FOLDER = "documentsOnlyReferenced";
    private static final String SEARCH_RESULTS_FOLDER = "searchResultsRoot";
    private static final String DATA_FOLDER = "data";

    private static final String LOCAL_NAME = "Local";
    private static final String ORIGINAL_DOCUMENTS_FOLDER = "originalDocuments";
    private static final String ADDITIONAL_XML_FOLDER = "additionalXml";
    private static final String ADDITIONAL_XML_PER_USER_FOLDER = "additionalXmlPerUser";
    private static final String FILE_DATA_FOLDER = "fileData";
    private static final String REBUILD_INDEX_FILE = "rebuild.index.txt";
    /**
     * Capacity of the strong reference cache; only the root's cache is ever filled, because
     * cacheDocument and uncacheDocument go through getRootRepository.
     */
    static int cacheSize = 1000;
    private StrongReferenceCache<AnnotatedPluginDocument> documentCache;
    /**
     * Only when this is true does initialize mark originalDocuments and
     * data/additionalXml/DocumentHistory as referenceCounted; otherwise every folder keeps its
     * files flat rather than in two-character subfolders.
     */
    private static boolean verboseIndexing = false;
    private boolean referenceCounted = false;
    private static String VERSION_FILE = "version.txt";

    /**
     * Totals summed in the finally block of parseXmlFile across all folders and reported by
     * logReadTime.
     */
    private static long xmlReadTimeMillis;
    private static int xmlReadCount;
    /**
     * Root-only store for attached data files; subfolders reach it through getFileDataStore.
     * fileIndex is shared with subfolders by initialize.
     */
    private HardLinkFileCache fileDataStore;
    private LocalFileIndex fileIndex;
    private static final boolean CHECK_FILE_INDEX = true;
    /**
     * True only outside release builds; it gates the file index verification at startup and at
     * shutdown.
     */
    private static final boolean USE_FILE_INDEX =  !BuildType.isRelease();

    /**
     * Builds the root and loads the whole tree. The order is: check write access, migrate the
     * version, decide whether the search index needs a rebuild, reset the file index cache if a
     * marker asks for it, create the fixed folders under data, load every folder, then start the
     * search index and drop file data that no loaded document owns. Any IOException becomes a
     * RepositoryException.
     */
    public DirectoryRepository(FileStore entryStore) throws RepositoryException {
        verifyWritable(entryStore);
        documentCache = new StrongReferenceCache<AnnotatedPluginDocument>(cacheSize);
        try {
            executor = new SerialExecutor("Repository_Firing_Thread", 5);
            boolean needRebuild = false;
            // A store with no readable version file reads as 0 here, so it too loses its index
            // folder; writing version 1 afterwards makes this happen only once.
            if (readVersion(entryStore) < 1) {
                FileStore dbSearchFolder = entryStore.getSubFolder("index");
                if (dbSearchFolder != null) {
                    Log.warning("database search index is for an old version - removing it and rebuilding it");
                    entryStore.deleteFolder("index");
                }
                writeVersion(entryStore, 1);
            }

            // A missing or empty index folder sets needRebuild, which is passed to
            // searchIndex.initialise only after the tree has loaded.
            FileStore dbSearchFolder = entryStore.getSubFolder("index");
            if (dbSearchFolder == null) {
                needRebuild = true;
            } else {
                if (dbSearchFolder.countFiles(null, null) == 0) {
                    needRebuild = true;
                }
            }

            File dataIndexFile = new File(entryStore.getPath("data.index"));
            File filesIndexFile = new File(entryStore.getPath("files.index"));
            File rebuildIndexFile = new File(entryStore.getPath(REBUILD_INDEX_FILE));
            File indexFile = new File(entryStore.getPath("index.txt"));
            // Any of the three marker files means index.txt cannot be trusted, so it is deleted
            // and LocalFileIndex starts empty. The markers are deleted every time so the reset
            // happens on one start only; requestIndexRebuild is what writes rebuild.index.txt.
            if (dataIndexFile.exists() || filesIndexFile.exists() || rebuildIndexFile.exists()) {
                Log.notice("Deleting and rebuilding file system index cache");
                indexFile.delete();
            }
            rebuildIndexFile.delete();
            dataIndexFile.delete();
            filesIndexFile.delete();

            File localFileIndexFile = indexFile;
            File localDataFolder  = new File(entryStore.getPath(DATA_FOLDER));
            fileIndex = new LocalFileIndex(localDataFolder, localFileIndexFile);
            // Verification runs only in non-release builds. Outside tests a failure prints the
            // reason and exits the process; in tests it is rethrown.
            if (USE_FILE_INDEX) {
                try {
                    fileIndex.verifyCache();
                } catch (RuntimeException ex) {
                    if (!TestGeneious.isRunningTest() && !BuildType.isRelease()) {
                        ex.printStackTrace();
                        Log.severe("Terminating now since local database failed to initialize: " + ex.getMessage());
                        System.exit(0);
                    }
                    throw ex;
                }
            }
            // All document folders live under data, whose store reports file changes to fileIndex.
            // The fixed top-level folders are created up front so later lookups without creation
            // find them.
            FileStore projectsFolder = ((LocalFileStore) entryStore).createSubFolderWithListener(DATA_FOLDER, fileIndex, fileIndex != null ? "" : null);
            projectsFolder.createSubFolder(PROJECTS_FOLDER);
            projectsFolder.createSubFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER);
            projectsFolder.createSubFolder(SEARCH_RESULTS_FOLDER);
            projectsFolder.createSubFolder(ADDITIONAL_XML_FOLDER);
            projectsFolder.createSubFolder(ADDITIONAL_XML_PER_USER_FOLDER);
            FileStore fileDataFolder  = entryStore.createSubFolder(FILE_DATA_FOLDER);
            // Attached files live in fileData beside data, not under it, and are managed by
            // HardLinkFileCache on the plain directory.
            fileDataStore = new HardLinkFileCache(((LocalFileStore) fileDataFolder).getBaseDirectory());
            searchIndex = new DirectoryRepositorySearchIndex(this, entryStore);
            try {
                // If loading the tree throws, the index file is deleted so the next start builds a
                // new one instead of reusing a cache that may not match the disk.
                initialize(null, projectsFolder, DATA_FOLDER);
            } catch (RuntimeException ex) {
                fileIndex.getIndexFile().delete();
                throw ex;
            }
            // Set during initialize when a folder's loadChildren returned false anywhere in the
            // tree.
            if (cacheEvictionPending) {
                fileIndex.invalidateIndex();
            }
            searchIndex.initialise(needRebuild);
            // Runs after every folder is loaded, so documentsById holds every URN that file data
            // may belong to.
            fileDataStore.deleteOrphanedFiles(documentsById);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Deletes any leftover test file and writes one byte to a new one; either failure raises a
     * RepositoryException whose message gives the folder and file existence as before/after pairs.
     * The test file is left in place.
     */
    private void verifyWritable(FileStore entryStore) throws RepositoryException {
        File test = new File(entryStore.getPath("testCanWrite.dat"));
        File parent = test.getParentFile();
        boolean testFileExists = test.exists();
        boolean parentFileExists = parent.exists();
        String errorMessage = "Geneious can't start because it doesn't seem to have permission to write to data folder " + entryStore.getPath("");
        if (!FileUtilities.deleteFileOrDirectory(test, true)) {
            throw new RepositoryException(errorMessage + ". Can't delete " + test.getPath() + " folder.exists=" + parentFileExists + "/" + parent.exists() + " file.exists=" + testFileExists + "/" + test.exists());
        }
        try {
            FileOutputStream out = FileUtilities.newFileOutputStreamWithRetry(test);
            out.write(1);
            out.close();
        } catch (IOException e) {
            throw new RepositoryException(errorMessage + ". Can't write to " + test.getPath() + " folder.exists=" + parentFileExists + "/" + parent.exists() + " file.exists=" + testFileExists + "/" + test.exists(), e);
        }
    }

    /**
     * Keeps recently used documents strongly referenced in the root's cache. Documents in a
     * top-level folder named temporaryDocumentStorage are left out, and a null document is
     * ignored.
     */
    private void cacheDocument(AnnotatedPluginDocument document, LocalDocumentRecord entry) {
        if (document != null) {
            if (entry.repository.parentFolder == getRootRepository()) {
                if (entry.repository.getFolderName().equals("temporaryDocumentStorage")) {
                    Log.debug("excluding " + document.getName() + " from strong reference cache urn=" + document.getURN());
                    return;
                }
            }
            getRootRepository().documentCache.add(document);
        }
    }

    private void uncacheDocument(AnnotatedPluginDocument document) {
        if (document != null) {
            getRootRepository().documentCache.remove(document);
        }
    }

    private boolean started = false;

    /**
     * May be called once; a second call throws. The indexing thread starts only after the
     * superclass has started.
     */
    @Override
    public void startRepository() {
        if (started) {
            throw new RuntimeException("Already started");
        }
        started = true;
        super.startRepository();
        searchIndex.startIndexingThread();
    }

    /**
     * True for the projects and searchResultsRoot top-level folders and everything below them,
     * found by climbing parents. The root and other top-level folders such as originalDocuments or
     * additionalXml give false; for example data/projects/A/B is true and data/additionalXml/X is
     * false.
     */
    private boolean isSystemFolder() {
        if (parentFolder == null) {
            //root folder
            return false;
        }
        if (parentFolder == getRootRepository() && folderName.equals(PROJECTS_FOLDER)) {
            return true;
        }
        if (parentFolder == getRootRepository() && folderName.equals(SEARCH_RESULTS_FOLDER)) {
            return true;
        }
        return parentFolder.isSystemFolder();
    }

    @Override
    public boolean isDocumentsOnlyReferencedFolder() {
        return parentFolder == getRootRepository() && folderName.equals(DOCUMENTS_ONLY_REFERENCED_FOLDER);
    }

    private boolean isOriginalDocumentsFolder() {
        return parentFolder == getRootRepository() && folderName.equals(ORIGINAL_DOCUMENTS_FOLDER);
    }

    /**
     * Every folder returns the root, so the whole tree shares one monitor; calls from one folder
     * into another under synchronized blocks re-enter the same lock.
     */
    @Override
    public Object getLockObject() {
        return getRootRepository();
    }

    /**
     * Looks the projects folder up without creating it and turns a RepositoryException into an
     * unchecked one.
     */
    @Override
    public Repository getProjectsFolder() {
        try {
            return getRootRepository().getSubfolder(PROJECTS_FOLDER, false, null);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A top-level folder is one whose parent is the root, the only folder with no parent.
     */
    @Override
    public boolean isProjectsFolder() {
        return getParentFolder() != null && getParentFolder().getParentFolder() == null && folderName.equals(PROJECTS_FOLDER);
    }

    public boolean isSearchResultsFolder() {
        return getParentFolder() != null && getParentFolder().getParentFolder() == null && folderName.equals(SEARCH_RESULTS_FOLDER);
    }

    /**
     * The repository behind the documentsOnlyReferenced database service. removeEntry parks
     * still-referenced documents here and adjustReferenceCount deletes them once their count
     * reaches zero.
     */
    private DirectoryRepository getHiddenRootFolder() throws RepositoryException {
        try {
            return getLocalDatabaseService().getRepository();
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Requires the projects folder to have had setLocalDatabase called, since the hidden service
     * is reached through its localDatabase.
     */
    public LocalDatabaseService getLocalDatabaseService() throws DatabaseServiceException {
        return (LocalDatabaseService) ((DirectoryRepository) getProjectsFolder()).localDatabase.getHiddenFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER, false);
    }

    public DirectoryRepository getSearchResultsRoot() throws RepositoryException {
        return (DirectoryRepository) getRootRepository().getSubfolder(SEARCH_RESULTS_FOLDER, false, null);
    }

    DirectoryRepository getRootRepository() {
        return (DirectoryRepository) root;
    }

    /**
     * Used only by getOrCreateSubfolder, which must follow it with initialize.
     */
    private DirectoryRepository() {
    }

    /**
     * Wires a folder into the tree, then reads its entries and children from disk. The root
     * creates the shared maps and the originalDocuments folder; a child copies every shared field
     * from its parent, so the parent must be fully set up first.
     */
    private void initialize(DirectoryRepository parent, FileStore entryStore, String name) throws RepositoryException {
        this.parentFolder = parent;
        this.folderName = name;
        this.entryStore = entryStore;
        if (parent == null) {
            root = this;
            documentsById = new MemoryEfficientHashMap<String, LocalDocumentRecord>();
            movedDocuments = new HashMap<String, PendingMove>();
            rootFolder = (DirectoryRepository) getSubfolder(ORIGINAL_DOCUMENTS_FOLDER, true, null);
        } else {
            executor = parent.executor;
            documentsById = parent.documentsById;
            movedDocuments = parent.movedDocuments;
            root = parent.root;
            rootFolder = parent.rootFolder;
            searchIndex = parent.searchIndex;
            fileIndex = parent.fileIndex;
        }
        assert movedDocuments != null;
        if (verboseIndexing) {
            // Decides whether this folder keeps its files in two-character subfolders;
            // buildFileName and listFilesMatching both read this flag.
            referenceCounted = isOriginalDocumentsFolder() || getPath().equals("data/additionalXml/DocumentHistory");
        }
        loadEntries();
        // A false result from loadChildren flags the root to invalidate the file index when the
        // constructor finishes.
        if (!loadChildren(referenceCounted)) {
            getRootRepository().cacheEvictionPending = true;
        }
        // Pre-creates the shard folders: "-c" for each encoding character c and "cc" for every
        // pair. With N characters that is N + N² folders, which buildFileName addresses by the
        // last two characters of an encoded entry name.
        if (referenceCounted) {
            char[] characters = UrnAccessor.getEncodingChars();
            for (char c : characters) {
                createEntry("-" + c);
                for (char cc : characters) {
                    createEntry("" + c + cc);
                }
            }
        }
    }

    private void createEntry(String subDirName) throws RepositoryException {
        try {
            entryStore.createSubFolder(subDirName);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /*
     * When set, duplicate entries are resolved by keeping the newer file instead of throwing.
     */
    static boolean duplicateEntryTolerated = false;

    /**
     * Counts cover only non-special entries; unreadCount is the unread part of documentCount.
     */
    private int documentCount;
    private int unreadCount;
    private String folderName;

    private FileStore entryStore;
    /**
     * Null only on the root.
     */
    DirectoryRepository parentFolder;

    /**
     * Rebuilds this folder's records from file names alone. Each name is parsed for entry name,
     * count, flags and compression; special entries found in documentsOnlyReferenced are deleted;
     * non-special entries in regular folders are registered by URN in the shared map, with
     * duplicates settled by keeping the newer file; every kept entry is added to loadedDocuments.
     */
    private void loadEntries() throws RepositoryException {
        documentCount = 0;
        unreadCount = 0;
        int deletedReferenceFileCount = 0;
        try {
            // collectFiles also settles any leftover ".new" and ".old" files before names are
            // returned.
            String[] docEntries = listFilesMatching(new String[]{".xml", ".xml.zip", ".xml.gz", ".g", ".g.zip", ".g.gz"});
            // Only regular folders feed documentsById, so original documents and the two listed
            // system folders are found by entry name instead of URN.
            boolean checkDuplicates = isRegularFolder();
            for (String fileName : docEntries) {
                FileNameParseResult parseResult = parseFileName(fileName);
                String name = parseResult.repositoryId;
                boolean isUnread = parseResult.unread;
                boolean isSpecial = name.startsWith(SPECIAL_ELEMENT_PREFIX) || name.startsWith(SAMPLE_PREFIX);

                // special entries don't belong in the documents only referenced folder
                if (isDocumentsOnlyReferencedFolder() && isSpecial) {
                    entryStore.deleteFile(fileName);
                    deletedReferenceFileCount++;
                    continue;
                }

                if (!isSpecial) {
                    if (isUnread) {
                        unreadCount++;
                    }
                    documentCount++;
                }

                // A null URN is stored under "" so the entry still gets a key; the warning is
                // given only when a regular, non-special entry has none.
                String id = urnFromEntryName(name);
                if (id == null) {
                    if (checkDuplicates && !isSpecial) {
                        Log.warning("null URN for repository entry =" + name + ", name =" + fileName + " in " + getPath());
                    }
                    id = "";
                }
                // position holds the reference count parsed from the name; flag32 records the
                // ".ref" count style and flag16 the ".xml" extension, so buildFileName can
                // reproduce the exact file name later.
                LocalDocumentRecord entry = new LocalDocumentRecord(this, name, isUnread, parseResult.referenceCount, parseResult.compression);
                if (parseResult.referenced) {
                    entry.setFlag32(true);
                }
                if (parseResult.xml) {
                    entry.setFlag16(true);
                }

                // Two files decoding to the same URN. Outside release builds and tests this throws
                // unless duplicateEntryTolerated is set; otherwise the file with the later
                // modification time wins, and on a tie the higher reference count wins. Example:
                // both modified at the same millisecond, existing count 1 and new count 2, so the
                // new one is kept and the old file deleted.
                if (checkDuplicates && !isSpecial) {
                    LocalDocumentRecord existingEntry = documentsById.get(id);
                    if (existingEntry != null) {
                        Log.warning("duplicate entry in repository for document =" + name);
                        if (!duplicateEntryTolerated && (TestGeneious.isRunningTest() || !BuildType.isRelease())) {
                            throw new RuntimeException("Tell AlexR: duplicate entry in repository for document =" + name + " in " + getPath());
                        }
                        // keep the newer of the two files

                        String oldFileName = getFileName(existingEntry);
                        String newFileName = getFileName(entry);
                        long oldLastModified = existingEntry.repository.entryStore.getLastModified(oldFileName);
                        long newLastModified = entryStore.getLastModified(newFileName);
                        boolean entryIsNewer = newLastModified > oldLastModified || newLastModified == oldLastModified && entry.position > existingEntry.position;
                        Log.info("existingModified=" + oldLastModified + " newModified=" + newLastModified + " erc=" + existingEntry.position + "newRC=" + entry.position);
                        Log.info("existing=" + oldFileName + " new=" + newFileName + " newOneIsMoreRecent=" + entryIsNewer);

                        // The file just found is the older one, so it is deleted and no record is
                        // registered for it.
                        if (!entryIsNewer) {
                            Log.warning("Deleting older version " + newFileName + " keeping newer version " + oldFileName);
                            entryStore.deleteFile(newFileName);
                            continue;
                        } else {
                            Log.warning("Deleting older version " + oldFileName + " keeping newer version " + newFileName);
                            existingEntry.repository.entryStore.deleteFile(oldFileName);
                        }
                    }
                    LocalDocumentRecord oldRecord = documentsById.put(id, entry);
                    if (oldRecord != null) {
                        Log.warning("duplicate entry in repository for URN =" + id);
                    }
                }
                // checkDups true logs when two files decode to the same entry name in this folder.
                registerEntry(entry, true);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        if (deletedReferenceFileCount > 0) {
            Log.warning("Deleted " + deletedReferenceFileCount + " files from " + entryStore.getPath("") + "  that were accidentally created due to bug in version 2.5.4 sample document importing.");
        }
    }

    /**
     * Turns an entry name into the URN key used by documentsById. "u.abc" gives "urn:local:.:abc";
     * any other name loses its last two dot-separated parts, so "urn:local:.:abc.p.q" gives
     * "urn:local:.:abc". Special and sample names, and names whose last two dots are not both
     * beyond index 1, give null.
     */
    static String urnFromEntryName(String name) {
        if (name.startsWith(SPECIAL_ELEMENT_PREFIX) || name.startsWith(SAMPLE_PREFIX)) {
            return null;
        } else if (name.startsWith(SHORT_URN_PREFIX)) {
            return "urn:local:.:" + name.substring(SHORT_URN_PREFIX.length());
        } else {
            int i = name.lastIndexOf('.');
            if (i <= 1) {
                return null;
            }
            int j = name.lastIndexOf('.', i - 1);
            if (j <= 1) {
                return null;
            }
            return name.substring(0, j);
        }
    }

    /**
     * Deletes the entry's file together with any ".old" backup or ".new" temp left beside it; the
     * record itself is not touched.
     */
    private void replaceEntryFile(String entryName, LocalDocumentRecord entry) throws IOException {
        synchronized (getLockObject()) {
            String fileName = getFileName(entryName, entry);
            deleteIfExists(entryStore, fileName + ".old");
            deleteIfExists(entryStore, fileName + ".new");
            deleteIfExists(entryStore, fileName);
        }
    }

    /**
     * Discards leftovers, then moves the entry file into the destination store under the same
     * name, so the record's flags and count still describe the moved file.
     */
    private void moveEntryFile(String entryName, DirectoryRepository newRepository, LocalDocumentRecord entry) throws IOException {
        synchronized (getLockObject()) {
            String fileName = getFileName(entryName, entry);
            deleteIfExists(entryStore, fileName + ".old");
            deleteIfExists(entryStore, fileName + ".new");

            if (entryStore.fileExists(fileName)) {
                entryStore.moveFile(fileName, newRepository.entryStore);
            }
        }
    }

    @Override
    public void notifyRescanSinceIOFailed() {
        // The wording depends on whether the rebuild is due to a new index version or to suspected
        // corruption.
        String message = "<html>" +
                "<b>Rebuilding the search index can take a long time.</b><br><br>" +
                (searchIndex.needsVersionRebuild() ?
                        "Rebuilding your Local Documents search index will allow you to search documents based on newly-introduced search fields. However, this process can take several minutes and you won't be able to search your database until it completes." :
                        "This option should only be used if you believe your search index has become corrupted, or if you have manually modified the contents of your Local Documents on disk.") +
                "<br><br>Are you sure you want to rebuild your search index?" +
                "</html>";
        searchIndex.offerRebuild(message);
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    /**
     * Queues this folder's entries and its whole subtree for removal from, or addition to, the
     * search index by entry name. Only system folders are indexed, so other folders return at
     * once; files ending in ".zip" or ".gz" are not matched here. Moves and renames call it with
     * true before changing the path and with false afterwards.
     */
    void refreshSearchIndex(boolean deleteFromIndex) throws IOException {
        if (!isProtectedFolder()) {
            return;
        }
        synchronized (getLockObject()) {
            for (String fileName : entryStore.listFiles()) {
                if (fileName.endsWith(".xml") || fileName.endsWith(".g")) {
                    String id = getIdFromFile(fileName);
                    String path = getPath();
                    if  (deleteFromIndex) {
                        searchIndex.enqueueRemoval(id);
                    } else {
                        searchIndex.enqueueDocument(null, path, id);
                    }
                }
            }
            for (FolderContainer child : listChildFolders()) {
                ((DirectoryRepository) child).refreshSearchIndex(deleteFromIndex);
            }
        }
    }


    @Override
    public QueryField[] getSearchFields() {
        return searchIndex.getQueryFields();
    }

    @Override
    public void addSearchListener(SimpleListener listener) {
        searchIndex.addListener(listener);
    }




    /**
     * @return true if and only if the file existed and was deleted
     * @throws IOException if an IO error occurs
     */
    private static boolean deleteIfExists(FileStore store, String path) throws IOException {
        if (store.fileExists(path)) {
            store.deleteFile(path);
            return true;
        }
        return false;
    }

    /**
     * Callers guard against a missing source with fileExists where a leftover may be absent.
     */
    private static void renameFile(FileStore store, String oldName, String newName) throws IOException {
        store.renameFile(oldName, newName);
    }

    /**
     * Serialises reads with every other operation on the tree.
     */
    private Element readXml(String name, ProgressListener progressListener, Compression compression) throws IOException, JDOMException {
        synchronized (getLockObject()) {
            return readXmlFile(entryStore, name, progressListener, compression);
        }
    }

    /**
     * One shared parser; every parse synchronises on it, so only one file is parsed at a time
     * across the process.
     */
    private static final FastSaxBuilder XML_BUILDER = new FastSaxBuilder();
    /**
     * Entry-name forms: a local URN is stored as "u." plus its tail, and "s." marks entries
     * created by storeXml. Example: storeXml("urn:local:.:x") asks for "s.urn:local:.:x", which
     * storeDocumentXml shortens to "s.u.x".
     */
    private static final String URN_LOCAL_PREFIX = "urn:local:.:";
    private static final String SHORT_URN_PREFIX = "u.";
    private static final String SAMPLE_PREFIX = "s.";
    private static final String SAMPLE_URN_PREFIX = "s.urn:local:.:";
    private static final String SAMPLE_SHORT_PREFIX = "s.u.";

    /**
     * Adds the full path to the message of any failure; a missing file stays a
     * FileNotFoundException so getElement2 can treat it as absent when not required.
     */
    static Element readXmlFile(FileStore entryStore, String name, ProgressListener progressListener, Compression compression) throws IOException, JDOMException {
        try {
            return parseXmlFile(entryStore, name, progressListener, compression, useXmlFallback);
        } catch (IOException e) {
            String fullPath = entryStore.getPath(name);
            IOException first = new IOException(e.getMessage() + " " + fullPath);
            if (e instanceof FileNotFoundException) {
                first = new FileNotFoundException(first.getMessage());
            }
            first.initCause(e);
            throw first;
        } catch (JDOMException e) {
            String fullPath = entryStore.getPath(name);
            JDOMException first = new JDOMException(e.getMessage() + " " + fullPath, e);
            throw first;
        }
    }

    /**
     * Before reading, a leftover ".new" is discarded and a leftover ".old" replaces the current
     * file, so whenever a backup survives, the previous version wins. Returns null when the file
     * is blank or skipped in the fallback path.
     */
    private static Element parseXmlFile(FileStore entryStore, String name, ProgressListener progressListener, Compression compression, boolean fallback) throws IOException, JDOMException {
        long startTime = System.currentTimeMillis();
        InputStream entryIn = null;
        ZipFile zipFile = null;
        try {
            String newFileName = name + ".new";
            String oldFileName = name + ".old";

            deleteIfExists(entryStore, newFileName);
            if (entryStore.fileExists(oldFileName)) {
                deleteIfExists(entryStore, name);

                // rename old so we use it
                renameFile(entryStore, oldFileName, name);

            }
            long size;
            // A ZIP entry file holds one archive entry, which is read whatever its name; its
            // uncompressed size from the archive metadata becomes the size hint.
            if (compression == Compression.ZIP) {
                zipFile = new ZipFile(entryStore.getPath(name));
                de.schlichtherle.util.zip.ZipEntry zipEntry = (ZipEntry) zipFile.entries().nextElement();
                size = zipEntry.getSize();
                entryIn = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            } else {
                size = entryStore.getFileLength(name);
                entryIn = entryStore.openInputStream(name);
            }
            // Progress is measured on the raw bytes read. For GZIP the decompressed length is
            // unknown, so -1 is passed as the size hint instead.
            entryIn = new ProgressInputStream(progressListener, entryIn, size).setSuppressFailureOnClose(true);
            if (compression == Compression.GZIP) {
                entryIn = new GZIPInputStream(entryIn);
                entryIn = new BufferedInputStream(entryIn);
                size = -1;
            }
            Document doc;
            long parseStart = System.currentTimeMillis();
            synchronized (XML_BUILDER) {
                // Fallback path: the whole text is read first. Text that is empty or all NUL
                // characters means the file holds nothing, so it is deleted and null returned.
                if (fallback) {
                    String text = StringUtilities.getTextFromInputStream(entryIn, false);
                    if (isBlank(text)) {
                        entryIn.close();
                        deleteIfExists(entryStore, name);
                        return null;
                    } else if (skipEmptyXml) {
                        return null;
                    }
                    StringReader reader = new StringReader(text);
                    doc = XML_BUILDER.build(reader, size);
                } else {
                    try {
                        doc = XML_BUILDER.build(entryIn, size);
                    } catch (JDOMParseException e) {
                        String message = e.getMessage();
                        if (message != null && (message.startsWith("Error on line 1: Illegal XML character: 0x0\n") || message.startsWith("Error on line 1: Unexpected end of file after null"))) {
                            entryIn.close();
                            return parseXmlFile(entryStore, name, progressListener, compression, true);
                        }
                        throw e;
                    }
                }
            }
            long parseEnd = System.currentTimeMillis();
            if (parseEnd - parseStart >= 0) {
            }
            // Callers treat null as a missing document.
            if (doc == null) return null;
            Element root = doc.getRootElement();
            return root;
        } finally {
            // Counters are updated and both the stream and the archive are closed even when
            // parsing failed; close errors are ignored.
            xmlReadTimeMillis += System.currentTimeMillis() - startTime;
            xmlReadCount++;
            if (entryIn != null) {
                try {
                    entryIn.close();
                } catch (IOException e) {
                    // ignore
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
     * True for an empty string or one made only of NUL characters; spaces count as content.
     */
    private static boolean isBlank(String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) != '\0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes an entry under the file name built from the new flags, moving aside the file built
     * from the old flags. Example: an entry "E.g" marked unread is written as "E.U.g" and the old
     * "E.g" becomes the backup. The caller must have marked the repository busy through
     * setInOperation, or this throws IllegalStateException.
     */
    private void writeEntryXml(String name, Element document,
                               boolean isUnread, int referenceCount, Compression compression, boolean oldUnread, int oldReferenceCount, Compression oldCompression,
                               ProgressListener progressListener, AnnotatedPluginDocument internalPluginDocument, LocalDocumentRecord entry) throws IOException {
        synchronized (getLockObject()) {
            if (!isBusy()) {
                throw new IllegalStateException();
            }
            boolean xml = entry != null && entry.isFlag16();
            boolean referenced = entry != null && entry.isFlag32();
            // The shard layout comes from the folder the record belongs to when a record is given,
            // otherwise from this folder.
            boolean referenceCounted = entry != null ? entry.repository.referenceCounted : this.referenceCounted;
            String fileName = buildFileName(name, isUnread, referenceCount, compression, xml, referenced, referenceCounted);
            String oldFileName = buildFileName(name, oldUnread, oldReferenceCount, oldCompression, xml, referenced, referenceCounted);
            HardLinkFileCache fileDataStore = null;
            String documentId = null;
            // Only when a plugin document is passed are its attached files copied into the file
            // data store under its sanitised URN.
            if (internalPluginDocument != null) {
                fileDataStore = getFileDataStore();
                documentId = getFileDataId(internalPluginDocument);
            }
            writeXmlWithFileData(document, entryStore, fileName, oldFileName, compression, progressListener, fileDataStore, documentId);
        }
    }

    static void writeXml(Element document, FileStore store, String fileName, String oldFileName, Compression compression, ProgressListener progressListener) throws IOException {
        writeXmlWithFileData(document, store, fileName, oldFileName, compression, progressListener, null, null);
    }


    /**
     * Writes XML by the temp-and-swap scheme: the bytes go to ".new", the current file moves to
     * ".old", ".new" is renamed into place and ".old" is deleted. Elements carrying an xmlFileData
     * path have that file imported into the hard-link store and the attribute rewritten to the
     * stored file's bare name; resolveFileReferences turns it back into a full path on reading.
     */
    static void writeXmlWithFileData(Element document, final FileStore store, String fileName, String oldFileName, Compression compression,
                                     final ProgressListener progressListener, final HardLinkFileCache hardLinkFileStore, final String documentId) throws IOException {
        // Snapshot of the files already stored for this document; files still referenced are taken
        // out of it while writing, and whatever is left is removed at the end. documentId is only
        // non-null together with hardLinkFileStore.
        final ArrayList<File> oldFiles = documentId != null ? new ArrayList<File>(hardLinkFileStore.getFilesForDocument(documentId)) : null;
        String backupFileName = fileName + ".old";
        String tempFileName = fileName + ".new";
        deleteIfExists(store, backupFileName);

        OutputStream out = store.openOutputStream(tempFileName);
        // State shared between the measuring pass and the writing pass of the outputter: measuring
        // selects the pass, totalSize sums attached file sizes and previous holds the bytes of
        // files already imported.
        final AtomicBoolean measuring = new AtomicBoolean(false);
        final AtomicLong totalSize = new AtomicLong(0);
        final AtomicReference<ProgressListener> progressListenerRef = new AtomicReference<ProgressListener>();
        final AtomicReference<Long> previous = new AtomicReference<Long>((long) 0);

        // copies attached data files into the file data store while writing, rewriting their paths
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)) {
            // Called once per element during both passes. In the measuring pass it only adds file
            // sizes; in the writing pass each file gets the progress range from
            // previousTotal/total to newTotal/total. Example: files of 30 and 70 bytes get 0 to
            // 0.3 and 0.3 to 1.0; a zero-length file gets ProgressListener.EMPTY.
            @Override
            protected void printAttributes(Writer out, List attributes, Element element, NamespaceStack namespaces) throws IOException {
                if (documentId != null && !attributes.isEmpty()) {
                    String oldPath = element.getAttributeValue("xmlFileData");
                    if (oldPath != null) {
                        File file = new File(oldPath);
                        long size = file.length();
                        if (measuring.get()) {
                            totalSize.set(totalSize.get() + size);
                        } else {
                            ProgressListener progressListener1 = progressListenerRef.get();
                            ProgressListener thisProgress;
                            if (size > 0) {
                                assert progressListener1 != null;
                                long previousTotal = previous.get();
                                Long newTotal = previousTotal + size;
                                previous.set(newTotal);
                                double p1 = previousTotal / ((double) totalSize.get());
                                double p2 = newTotal / ((double) totalSize.get());
                                thisProgress = new RangeProgressListener(p1, p2, progressListener1);
                            } else {
                                thisProgress = ProgressListener.EMPTY;
                            }
                            File newFile;
                            // A file already stored for this document is reused as it is and
                            // removed from the list of stale files; any other file is imported
                            // into the store.
                            if (hardLinkFileStore.containsFileForDocument(file, documentId)) {
                                newFile = file;
                                oldFiles.remove(newFile);
                            } else {
                                newFile = hardLinkFileStore.importFileForDocument(file, documentId, thisProgress);
                            }
                            // Cancelling during an import aborts with an IOException before any
                            // rename, so the existing entry file stays intact.
                            if (thisProgress.isCanceled()) {
                                throw new IOException("Cancelled");
                            }

                            // The attribute list is rebuilt in the same order with only
                            // xmlFileData replaced by the stored file's name.
                            List newAttributes = new ArrayList();
                            for (Object attribute1 : attributes) {
                                Attribute attribute = (Attribute) attribute1;
                                if (attribute.getName().equals("xmlFileData")) {
                                    attribute = new Attribute("xmlFileData", newFile.getName());
                                }
                                newAttributes.add(attribute);
                            }
                            attributes = newAttributes;
                        }
                    }
                }
                super.printAttributes(out, attributes, element, namespaces);
            }
        };

        // The ZIP archive holds a single entry named "a.xml"; parseXmlFile reads whichever entry
        // comes first.
        if (compression == Compression.GZIP) {
            out = new GZIPOutputStream(out);
        } else if (compression == Compression.ZIP) {
            ZipOutputStream zipStream = new ZipOutputStream(out);
            ZipEntry entry = new ZipEntry("a.xml");
            zipStream.putNextEntry(entry);
            out = zipStream;
        }
        // With a real listener, progress is split 1:9 between a measuring pass, which runs the
        // outputter once to find the XML size and sum attached file sizes, and the actual write.
        // When attached files exist, the write share is split into two listeners: one for the
        // stream and one for the imports.
        if (progressListener != null && progressListener != ProgressListener.EMPTY) {
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{1, 9});
            measuring.set(true);
            long size = XmlUtilities.getXmlStringSize(document, outputter, progress, false);
            long filesSize = totalSize.get();
            measuring.set(false);
            progress.beginNextSubtask();
            ProgressListener streamProgressListener = progress;
            if (filesSize > 0) {
                List<ProgressListener> progressList = com.nordedex.utilities.Utils.createSplitProgress(progress, 2);
                streamProgressListener = progressList.get(0);
                progressListenerRef.set(progressList.get(1));
            }
            ProgressOutputStream os = new ProgressOutputStream(out, streamProgressListener, size, LARGE_DOCUMENT_SIZE);
            out = new BufferedOutputStream(os);

        } else {
            progressListenerRef.set(ProgressListener.EMPTY);
        }
        outputter.output(document, out);
        // Closing finishes any ZIP or GZIP trailer before the file is renamed into place.
        out.close();
        // A file under the new name is backed up first; otherwise a file under the old name, whose
        // flags differed, is the one moved aside. A crash between these renames leaves ".old" or
        // ".new" for parseXmlFile and collectFiles to settle.
        if (store.fileExists(fileName)) {
            renameFile(store, fileName, backupFileName);
        } else if (oldFileName != null) {
            if (store.fileExists(oldFileName)) {
                renameFile(store, oldFileName, backupFileName);
            }
        }
        renameFile(store, tempFileName, fileName);
        deleteIfExists(store, backupFileName);

        // Stale attached files are removed only after the new XML is in place.
        if (oldFiles != null) {
            hardLinkFileStore.removeFilesForDocument(documentId, oldFiles);
        }

    }

    private static String generateDocumentId() {
        return URN.generateUniqueLocalURN().element;
    }

    /**
     * Picks a unique entry name and writes the XML under it as a new file with no old name. A
     * sample "s.urn:local:.:x" becomes "s.u.x" and other "s." names are kept; a local URN not yet
     * in documentsById becomes "u." plus its tail; anything else, including "" or an URN already
     * in use, gets "." and a fresh unique id appended. Example: "urn:local:.:k9" unused gives
     * "u.k9", which urnFromEntryName maps back to the same key.
     */
    private String storeDocumentXml(Element document, String entryName, boolean isUnread, int referenceCount, Compression compression, ProgressListener progressListener, AnnotatedPluginDocument internalPluginDocument) throws RepositoryException {
        synchronized (getLockObject()) {
            try {
                String newEntryName;
                if (entryName.startsWith(SAMPLE_PREFIX)) {
                    if (entryName.startsWith(SAMPLE_URN_PREFIX)) {
                        newEntryName = SAMPLE_SHORT_PREFIX + (entryName.substring(SAMPLE_URN_PREFIX.length()));
                    } else {
                        newEntryName = entryName;
                    }
                } else if (!entryName.startsWith(URN_LOCAL_PREFIX) || documentsById.containsKey(urnFromEntryName(entryName))) {
                    // always unique
                    newEntryName = entryName + "." + generateDocumentId();
                } else {
                    // a local URN not yet in use is stored in its short form
                    newEntryName = SHORT_URN_PREFIX + (entryName.substring(URN_LOCAL_PREFIX.length()));
                }
                writeEntryXml(newEntryName, document, isUnread, referenceCount, compression, false, 0, Compression.NONE, progressListener, internalPluginDocument, null);
                return newEntryName;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * False for documentsOnlyReferenced, for folders outside the projects and search results
     * trees, and for the projects folder itself. Any other system folder is deleted when its
     * database has no parent service; otherwise it takes the answer of its parent.
     */
    public boolean isDeletedFolder() {
        if (isDocumentsOnlyReferencedFolder()) {
            return false;
        }
        if (!isSystemFolder()) {
            return false;
        }
        if (isProjectsFolder()) {
            return false;
        }
        if (getDatabase().getParentService() == null) {
            return true;
        }
        DirectoryRepository repository = (DirectoryRepository) getParentFolder();
        return repository != null && repository.isDeletedFolder();
    }

    @Override
    public void moveDocument(AnnotatedPluginDocument document, Repository newRepository) throws RepositoryException {
        try {
            setInOperation(true);
            if (!(newRepository instanceof DirectoryRepository)) {
                throw new RepositoryException("destination is not a DirectoryRepository");
            }
            synchronized (getLockObject()) {
                if (((DirectoryRepository) newRepository).isDeletedFolder()) {
                    throw new RepositoryException("Can't move documents to deleted folders");
                }

                LocalDocumentRecord entry = findEntry(document);
                if (entry == null) {
                    throw new RepositoryException("document " + document.getURN() + " is not in the repository");
                }
                entry.repository.moveDocumentEntry(entry, document, (DirectoryRepository) newRepository);
            }
        } finally {
            setInOperation(false);
        }
    }

    /**
     * Moves the entry file first, then unregisters the record from its old folder while keeping
     * its URN mapping, registers the same entry name and label in the new folder without rewriting
     * XML, and finally drops the document's properties from the old folder's view.
     */
    void moveDocumentEntry(LocalDocumentRecord entry, AnnotatedPluginDocument document, DirectoryRepository newRepository) throws RepositoryException {
        try {
            synchronized (getLockObject()) {
                LOGGER.fine("move");
                setInOperation(true);
                beginChangeBatch();
                try {
                    moveEntryFile(entry.name, newRepository, entry);
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
                DirectoryRepository oldRepository = entry.repository;
                removeEntry(entry, document, newRepository);
                newRepository.addDocumentInternal(document, entry, null, ProgressListener.EMPTY, null);
                oldRepository.removeFolderViewProperties(entry.getDisplayName());
            }
        } finally {
            searchIndex.markActivity();
            setInOperation(false);
        }
    }

    @Override
    public boolean canMoveTo(Repository newRepository) {
        try {
            checkMoveTo(newRepository);
        } catch (RepositoryException e) {
            return false;
        }
        return true;
    }

    /**
     * Folder moves are allowed only within one tree, for folders under the projects or search
     * results trees other than searchResultsRoot itself, into a folder that is not this one, its
     * parent or one of its descendants, and that has no child of the same name.
     */
    private void checkMoveTo(Repository newRepository) throws RepositoryException {
        if (!(newRepository instanceof DirectoryRepository)) {
            throw new RepositoryException("can't move repositories to a non DirectoryRepository");
        }
        DirectoryRepository newDirectory = (DirectoryRepository) newRepository;
        if (newRepository == this) {
            throw new RepositoryException(" can't move repository to itself");
        }
        if (((FolderContainer) newDirectory).getChild(getFolderName()) != null) {
            throw new RepositoryException("a folder with this name already exists in the destination");
        }
        if (newDirectory.getRootRepository() != getRootRepository()) {
            throw new RepositoryException(" can only move repositories between repositories with the same root");
        }
        if (parentFolder == null) {
            throw new RepositoryException(" can't move repositories without parents");
        }
        if (newRepository == parentFolder) {
            throw new RepositoryException(" can't move repository to its parent");
        }
        if (!isSystemFolder()) {
            throw new RepositoryException(" can't move hidden folders");
        }
        if (isAncestorOf(newDirectory)) {
            throw new RepositoryException("can't move into a child of mine");
        }
        if (isSearchResultsFolder()) {
            throw new RepositoryException("can't move the search results folder");
        }

    }

    @Override
    public void moveToFolder(Repository newParent) throws RepositoryException {
        checkMoveTo(newParent);
        DirectoryRepository newDirectory = (DirectoryRepository) newParent;
        try {
            refreshSearchIndex(true);
            parentFolder.entryStore.moveFolder(getFolderName(), newDirectory.entryStore);
            detachFolder();
            parentFolder = newDirectory;
            ((DirectoryRepository) ((FolderContainer) newDirectory).getChild(getFolderName())).refreshSearchIndex(false);
        } catch (IOException e) {
            try {
                refreshSearchIndex(false);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            throw new RepositoryException(e);
        } finally {
            searchIndex.markActivity();
        }
    }


    /**
     * Counts records whose document is loaded, once before and once after
     * SystemUtilities.isAvailableMemoryLessThan, and logs both counts.
     */
    private void logDocumentReferenceCount() {
        synchronized (getLockObject()) {
            int documents = 0;
            for (LocalDocumentRecord entry : documentsById.values()) {
                if (entry.getDocument() != null) {
                    documents++;
                }
            }
            Log.info("logDocumentReferenceCount 1=" + documents + "/" + documentsById.size());
            SystemUtilities.isAvailableMemoryLessThan(500);
            documents = 0;
            for (LocalDocumentRecord entry : documentsById.values()) {
                if (entry.getDocument() != null) {
                    documents++;
                }
            }
            Log.info("logDocumentReferenceCount 2=" + documents + "/" + documentsById.size());
        }
    }


    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws RepositoryException {
        return addDocument(document, null, progressListener, null);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> hints, ProgressListener progressListener, URN documentUrn) throws RepositoryException {
        try {
            setInOperation(true);
            return addDocumentInternal(annotatedPluginDocument, null, hints, progressListener, documentUrn);
        } finally {
            setInOperation(false);
        }
    }

    /**
     * Adds a document to this folder in one of two ways. A record passed in means a move: its
     * label and entry name are reused and no XML is written. Otherwise the document is duplicated
     * under a new URN, its plugin XML becomes a new original entry with count 1, and its annotated
     * XML is written here pointing to that entry. Both paths then index, register, update the
     * folder view and queue an added event.
     */
    private AnnotatedPluginDocument addDocumentInternal(AnnotatedPluginDocument document, LocalDocumentRecord inE, Map<String, Object> hints, ProgressListener progressListener, URN urn) throws RepositoryException {
        try {
            synchronized (getLockObject()) {
                setInOperation(true);
                if (isDeletedFolder()) {
                    throw new AddingToDeletedFolderException("Cannot add documents to deleted folders");
                }
                beginChangeBatch();

                String id;
                String entryName;
                FolderViewDocument folderViewDocument = null;
                if (hints != null) {
                    folderViewDocument = getFolderView();
                }

                // the document is already stored (a move); just register it here
                if (inE != null) {
                    // A moved document keeps its existing files; only this folder's counts and the
                    // document's database change.
                    id = inE.label;
                    entryName = inE.name;
                    adjustDocumentCount(1);
                    if (document.isUnread()) addUnread(1);
                    document.setDatabase(getDatabaseOrCreate());

                } else {
                    // pi and pd are filled only after duplicateDocumentWithReferences returns, so
                    // the provider can load plugin XML only when called after that point.
                    final AtomicReference<String> pi = new AtomicReference<String>(null);
                    final AtomicReference<AnnotatedPluginDocument> pd = new AtomicReference<AnnotatedPluginDocument>(null);
                    ElementProvider provider = new ElementProvider() {
                        public Element getElement(ProgressListener progressListener) throws IOException {
                            try {
                                return DirectoryRepository.this.getDocumentXml(
                                        pi.get(), progressListener,
                                        pd.get());
                            } catch (RepositoryException e) {
                                e.printStackTrace();
                                throw new IOException(e.getMessage(), e);
                            }
                        }
                    };
                    AtomicReference<Element> xmlRef = new AtomicReference<Element>(null);
                    try {
                        // xmlRef receives the plugin document's XML, which is stored as the
                        // original entry below.
                        document = getProjectsFolder().getDatabase().duplicateDocumentWithReferences(document, provider, xmlRef, urn);
                        pd.set(document);
                        document.setDatabase(getDatabaseOrCreate());
                    } catch (DatabaseServiceException e) {
                        throw new RepositoryException(e);
                    }
                    // Stores the plugin XML and increments the count of every document it strongly
                    // references.
                    id = addOriginalDocument(xmlRef.get(), "", document.getStronglyReferencedDocuments(), progressListener, document);
                    if (id == null) {
                        throw new RuntimeException("addOriginalDocument should throw a RepositoryException instead of returning null");
                    }
                    pi.set(id);

                    URN newUrn = document.getURN();
                    // The duplicate was given a fresh URN, so finding it already in the tree means
                    // URN generation repeated a value.
                    if (getProjectsFolder().containsDocument(newUrn)) {
                        throw new RuntimeException("Should not happen since we specified to create a new URN above in createAnnotatedPluginDocument (URN=" + newUrn +
                                "). A possible cause of this is the time on this machine isn't going forward properly - likely if the URN(time) ends with lots of zeroes. Time is currently " +
                                SystemUtilities.currentTimeMillis() + "/" + System.currentTimeMillis() + "/" + System.nanoTime());
                    } else {
                        String innerID = document.getURN().toString();
                        Element xml = document.toXMLExcludingInternalPluginDocument();
                        boolean unread = document.isUnread();
                        xml.setAttribute(ORIGINAL_REPOSITORY_ID_ATTRIBUTE, id);
                        // A new annotated entry starts with count 0 and no compression; its
                        // attached files belong to the original entry, not to this one.
                        entryName = storeDocumentXml(xml, innerID, unread, 0, Compression.NONE, ProgressListener.EMPTY, null);
                        adjustDocumentCount(1);
                        if (unread) {
                            addUnread(1);
                        }

                    }

                }
                if (isProtectedFolder()) {
                    searchIndex.enqueueDocument(document, getPath(), entryName);
                }

                registerDocument(document, inE != null, entryName, id);
                // Folder view properties are recorded only when hints were given and the folder
                // has a view document.
                if (folderViewDocument != null) {
                    folderViewDocument.getFolderView().addDocumentProperties(document.getURN(), hints);
                    getFolderViewDocument().saveDocument();
                }

                fireDocumentAdded(document);
            }
            // Queued after the lock is released.
            notifyChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
        } finally {
            searchIndex.markActivity();
            setInOperation(false);
        }
        return document;
    }

    @Override
    public boolean containsDocument(URN urn) throws RepositoryException {
        if (urn == null) {
            return false;
        } else {
            return documentsById.get(urn.toString()) != null;
        }
    }

    /**
     * True only when the URN's record has its entry name registered in this folder's own
     * loadedDocuments.
     */
    public boolean isDocumentLoaded(URN urn) {
        if (urn == null) {
            return false;
        } else {
            LocalDocumentRecord entry = documentsById.get(urn.toString());
            return entry != null && loadedDocuments.containsKey(entry.name);
        }
    }

    @Override
    public List<String> listEntryNames() throws RepositoryException {
        synchronized (getLockObject()) {
            return entryStore.listFolders();
        }
    }

    @Override
    protected FolderContainer getOrCreateSubfolder(String folderName, boolean createIfNonExistent) throws RepositoryException {
        ensureOpen();
        try {
            FileStore newFileStore;
            if (createIfNonExistent) {
                newFileStore = entryStore.createSubFolder(folderName);
            } else {
                newFileStore = entryStore.getSubFolder(folderName);
            }
            if (newFileStore == null) {
                if (!createIfNonExistent) {
                    return null;
                }
                throw new RepositoryException("failed to create " + folderName);
            }
            DirectoryRepository repository = new DirectoryRepository();
            repository.initialize(this, newFileStore, folderName);
            return repository;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    protected int getUnreadCount() throws RepositoryException {
        return unreadCount;
    }

    @Override
    protected int getDocumentCount() throws RepositoryException {
        return documentCount;
    }

    @Override
    public String getPath() {
        if (parentFolder == null) {
            return folderName;
        } else {
            return parentFolder.getPath() + "/" + folderName;
        }
    }

    @Override
    public String getDisplayName() {
        if (isProjectsFolder()) {
            return LOCAL_NAME;
        }
        if (isSearchResultsFolder()) {
            return "Searches";
        }
        return folderName;
    }

    @Override
    protected String getFolderName() {
        return folderName;
    }

    @Override
    public Repository getParentFolder() {
        return parentFolder;
    }

    /**
     * Takes an entry name and maps it to its URN first; for example "u.abc" looks up
     * "urn:local:.:abc".
     */
    public AnnotatedPluginDocument getDocumentById(String id) throws RepositoryException {
        try {
            setInOperation(true);
            String urn = urnFromEntryName(id);
            return loadDocumentFromMap(documentsById, urn);
        } finally {
            setInOperation(false);
        }
    }

    public AnnotatedPluginDocument getDocumentByUrnString(String id) throws RepositoryException {
        try {
            setInOperation(true);
            return loadDocumentFromMap(documentsById, id);
        } finally {
            setInOperation(false);
        }
    }

    /**
     * The URN comes from the record's display name; a malformed one is reported and gives null.
     */
    public URN getUrnForId(String id) {
        String urn = urnFromEntryName(id);
        LocalDocumentRecord entry = documentsById.get(urn);
        if (entry == null) {
            return null;
        }

        try {
            return new URN(entry.getDisplayName());
        } catch (MalformedURNException e) {
            ErrorUtilities.handleError("Malformed URN in repository", e);
            return null;
        }
    }

    /**
     * A fresh record is built for each registration. A move keeps the record already mapped by URN
     * in documentsById, so only fresh adds replace the map entry. The temporary fields expose the
     * paths of the annotated and the plugin document files.
     */
    private void registerDocument(AnnotatedPluginDocument document, boolean moved, String entryName, String originalId) {
        LocalDocumentRecord entry = new LocalDocumentRecord(this, document, entryName, originalId);
        cacheDocument(document, entry);
        if (!moved) {
            documentsById.put(document.getURN().toString(), entry);
        }
        registerEntry(entry, false);

        String fileName = getFileName(entry.name, entry);
        document.setTemporaryFieldValue("annotatedDocumentLocation", entryStore.getPath(fileName));
        document.setTemporaryFieldValue("pluginDocumentLocation", getPluginDocumentLocation(originalId));
    }

    /**
     * Moves keep the URN mapping so the document stays findable from its new folder.
     */
    private void unregisterEntry(LocalDocumentRecord entry, boolean removingMovedDocument) {
        uncacheDocument(entry.getDocument());
        if (!removingMovedDocument) {
            documentsById.remove(entry.getDisplayName());
        }

        forgetDocument(entry.name);

    }

    /**
     * Full path of the plugin document file in originalDocuments, or the text "unknown id" plus
     * the id when no such entry exists.
     */
    private String getPluginDocumentLocation(String entryName) {
        LocalDocumentRecord entry = rootFolder.findEntryById(entryName);
        if (entry == null) {
            return "unknown id " + entryName;
        }
        String fileName = getFileName(entry.name, entry);
        return rootFolder.entryStore.getPath(fileName);
    }

    /**
     * Loads the document on first request. A pending move wins over reading the file, so a
     * document parked by detachFolder keeps its identity. flag4 marks a record whose load returned
     * nothing or threw, so later lookups return null without reading the file again.
     */
    private AnnotatedPluginDocument loadDocumentFromMap(Map<String, LocalDocumentRecord> documentsById, String id) throws RepositoryException {
        synchronized (getLockObject()) {
            LocalDocumentRecord entry = documentsById.get(id);
            if (entry == null) {
                return null;
            }
            AnnotatedPluginDocument document = entry.getDocument();
            if (!entry.isFlag4() && document == null) {
                try {
                    PendingMove pendingMove = movedDocuments.get(entry.name);
                    if (pendingMove != null) {
                        document = pendingMove.document;
                        entry.label = pendingMove.entryName;
                    }
                    if (document == null) {
                        document = entry.repository.loadDocumentFromEntry(entry);

                    }
                    if (document == null) {
                        entry.setFlag4(true);
                    } else {
                        entry.setDocument(document);
                        document.setDatabase(entry.repository.getDatabaseOrCreate());
                    }
                } catch (RepositoryException e) {
                    entry.setFlag4(true);
                    throw e;
                }
            }
            cacheDocument(document, entry);
            return document;
        }
    }

    @Override
    public AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                return getDocumentByUrnString(urn.toString());
            }
        } finally {
            setInOperation(false);
        }
    }

    @Override
    public Repository getFolderContaining(URN urn) {
        synchronized (getLockObject()) {
            LocalDocumentRecord entry = documentsById.get(urn.toString());
            if (entry == null) {
                return null;
            }
            return entry.repository;
        }
    }

    /**
     * A non-Boolean includeSubfolders value fails the cast with a ClassCastException.
     */
    public static boolean isIncludeSubfolders(Query query) {
        // browse queries never include subfolders; others do unless explicitly turned off
        if (!query.isBrowse()) {
            Object extendedOptionValue = query.getExtendedOptionValue("includeSubfolders");
            if (extendedOptionValue != null) {
                return (Boolean) extendedOptionValue;
            }
            return true;
        }
        return false;
    }


    /**
     * Reattaches parked documents to this folder's records that share their entry name, restores
     * each label and sets this folder's database on them. A parked document must have no database,
     * which detachFolder ensures. Moves for entries of other folders stay pending.
     */
    public void flushMovedDocuments() {
        synchronized (getLockObject()) {
            if (movedDocuments.isEmpty()) {
                return;
            }
            List<String> flushed = new ArrayList<String>();
            for (Map.Entry<String, LocalDocumentRecord> documentRecordEntry : loadedDocuments.entrySet()) {
                String entryName = documentRecordEntry.getKey();
                PendingMove pendingMove = movedDocuments.get(entryName);
                if (pendingMove != null) {
                    flushed.add(entryName);
                    final LocalDocumentRecord entry = documentRecordEntry.getValue();
                    if (entry.getDocument() == null) {
                        entry.setDocument(pendingMove.document);
                        DatabaseService oldDatabase = pendingMove.document.getDatabase();
                        if (oldDatabase != null) {
                            throw new IllegalStateException("Database should be null for " + entryName + " name=" + pendingMove.document.getName() + " location=" + oldDatabase.getUniqueID() + " newDatabase=" + getDatabase().getUniqueID());
                        }
                    }
                    entry.label = pendingMove.entryName;
                    pendingMove.document.setDatabase(getDatabase());
                }
            }
            for (String name : flushed) {
                movedDocuments.remove(name);
            }
        }
    }

    public void warnIfMovesPending() {
        if (!movedDocuments.isEmpty()) {
            Log.warning("Either lots of folders are simultaneously being moved (including moving to trash), or we have a bug");
        }
    }

    /**
     * Walks the subtree, parking each loaded document with a null database, uncaching it and
     * removing its URN mapping, and resets the folder view state so it is looked up again. Records
     * without a loaded document only lose their URN mapping.
     */
    private void detachFolder() {
        for (LocalDocumentRecord entry : loadedDocuments.values()) {
            AnnotatedPluginDocument document = entry.getDocument();
            if (document != null) {
                document.setDatabase(null);
                movedDocuments.put(entry.name, new PendingMove(document, entry.label));
            }
            uncacheDocument(entry.getDocument());
            documentsById.remove(entry.getDisplayName());
        }
        for (FolderContainer folderContainer : listChildFolders()) {
            ((DirectoryRepository) folderContainer).detachFolder();
        }
        folderViewDocument = null;
        folderViewLoaded = false;
        folderViewExists = false;
    }

    @Override
    protected void renameFolder(FolderContainer folderContainer, String newName) throws RepositoryException {

        Log.info("Rename folder " + folderContainer.getPath() + " to " + newName);
        synchronized (getLockObject()) {
            DirectoryRepository repository = (DirectoryRepository) folderContainer;
            try {
                repository.refreshSearchIndex(true);
                repository.detachFolder();
                entryStore.renameFolder(folderContainer.getDisplayName(), newName);
                ((DirectoryRepository) ((FolderContainer) this).getChild(newName)).refreshSearchIndex(false);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * While true, removeEntry and removeAllDocuments on this folder skip their per-document
     * CONTENT_CHANGED notices; removeAllDocumentsInFolder sets it on each folder it empties.
     */
    private boolean batchingChanges = false;

    /**
     * Empties the subtree depth first: each child, then this folder's view pointer, then its own
     * documents. Progress gives one share to each child and one to this folder; a cancel stops
     * further steps.
     */
    private void removeAllDocumentsInFolder(ProgressListener progressListener) throws RepositoryException {
        batchingChanges = true;
        Collection<FolderContainer> children = listChildFolders();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, children.size() + 1);
        for (FolderContainer folderContainer : children) {
            progress.beginSubtask();
            if (progressListener.isCanceled()) {
                break;
            }
            ((DirectoryRepository) folderContainer).removeAllDocumentsInFolder(progress);
        }
        if (!progressListener.isCanceled()) {
            removeFolderViewDocument();
            progress.beginSubtask();
            removeAllDocuments(progress);
        }
        batchingChanges = false;
    }

    @Override
    public boolean deleteFolder(String folderName, ProgressListener progressListener) throws RepositoryException {
        try {
            setInOperation(true);
            DirectoryRepository repository = (DirectoryRepository) ((FolderContainer) this).getChild(folderName);
            if (repository != null) {
                repository.removeAllDocumentsInFolder(progressListener);
            }

            if (progressListener.isCanceled()) {
                return false;
            }

            try {

                entryStore.deleteFolder(folderName);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }


            notifyChanged(this, RepositoryListener.ChangeType.CHILD_DELETED);
        } finally {
            searchIndex.markActivity();
            setInOperation(false);

        }
        return true;
    }

    /**
     * The record is found by URN anywhere in the tree and updated by the folder that holds it;
     * findEntry throws when the document is gone.
     */
    void updateDocumentEntry(AnnotatedPluginDocument document, boolean savePluginDocument, ProgressListener progressListener) throws RepositoryException {
        synchronized (getLockObject()) {
            try {
                this.setInOperation(true);
                LocalDocumentRecord entry = findEntry(document);
                entry.repository.updateEntry(entry, document, savePluginDocument, progressListener);
            } finally {
                searchIndex.markActivity();
                this.setInOperation(false);
            }
        }
    }

    /**
     * Also puts the document back in the strong reference cache.
     */
    private LocalDocumentRecord findEntry(AnnotatedPluginDocument document) throws RepositoryException {
        String id = document.getURN().toString();
        LocalDocumentRecord entry = documentsById.get(id);
        if (entry == null) {
            throw new RepositoryException("Can't find document entry for " + document.getName() + ". The document has probably been deleted.");
        }
        cacheDocument(document, entry);
        return entry;
    }

    boolean isProtectedFolder() {
        return isSystemFolder();
    }

    /**
     * The message includes the raw text of the entry file, or why it could not be read.
     */
    private String corruptionMessage(LocalDocumentRecord entry, String documentName) {
        String fullPath = entryStore.getPath(getFileName(entry));
        String contents;
        try {
            File in = new File(fullPath);
            contents = FileUtilities.getTextFromFile(in);
        } catch (IOException e) {
            e.printStackTrace();
            contents = "Could not read file " + fullPath + " Reason:" + e.getMessage();
        }
        String message = "\n\n"
                + ("Unfortunately " + ((documentName != null) ? ("the document called '" + documentName + "'") : "this document") + " has become corrupted and can no longer be viewed; ")
                + ("please use the Support button in the Geneious toolbar to contact us")
                + " with this message so we can fix the problem."
                + "\n\n\n"
                + contents;
        return message;
    }

    /**
     * Cancellation is checked before and after serialising, so a cancel during serialisation is
     * caught once it returns.
     */
    private static Element serializeDocument(PluginDocument pluginDocument, ProgressListener progressListener) throws RepositoryException {
        try {
            if (progressListener.isCanceled()) {
                throw new RepositoryException("Canceled");
            }
            Element xml = com.nordedex.core.io.IoHelper.documentToXML(pluginDocument, progressListener);
            if (progressListener.isCanceled()) {
                throw new RepositoryException("Canceled");
            }
            return xml;
        } catch (XMLSerializationException e) {
            throw new RepositoryException(e);
        }
    }


    /**
     * Optionally rewrites the plugin XML in the original entry named by the record's label, then
     * rewrites the annotated XML with the new unread flag, re-indexes it, fixes the unread count
     * and adjusts the reference counts of strongly referenced documents by the difference between
     * old and new sets.
     */
    private void updateEntry(LocalDocumentRecord entry, AnnotatedPluginDocument document, boolean savePluginDocument, ProgressListener progressListener) throws RepositoryException {
        synchronized (getLockObject()) {
            String entryName = entry.name;
            Log.debug("update document(" + entryName + ")," + document.isUnread());

            if (savePluginDocument) {
                String id = entry.label;
                if (id == null) {
                    throw new RuntimeException("document does not have an original repository ID for " + document.getName() + " in " + getPath());
                }
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if (pluginDocument == null) {
                    throw new RepositoryException("internal document is null when updating document");
                }
                // Two equal subtasks: serialising the plugin document, then writing it.
                CompositeProgressListener subtaskProgress = new CompositeProgressListener(progressListener, 2);
                Element xml = serializeDocument(pluginDocument, subtaskProgress);
                subtaskProgress.beginNextSubtask();
                try {
                    DirectoryRepository repository = this.getTopLevelFolder(ORIGINAL_DOCUMENTS_FOLDER);
                    repository.putDocumentXml(id, xml, subtaskProgress, document);
                } catch (RepositoryException e) {
                    throw new RepositoryException("Failed to save internal document for " + document.getName() + " of type " + document.getDocumentClass(), e);
                }

            }

            try {
                String path = getPath();
                if (isProtectedFolder()) {
                    searchIndex.enqueueRemoval(entryName);
                }
                Element xml = document.toXMLExcludingInternalPluginDocument();
                boolean unread = document.isUnread();
                // A record without a label has lost its link to the plugin document, so the update
                // fails with the corruption message.
                if (entry.label == null) {
                    String message = corruptionMessage(entry, document.getName());
                    throw new RepositoryException(message);
                } else {
                    xml.setAttribute(ORIGINAL_REPOSITORY_ID_ATTRIBUTE, entry.label);
                }
                // The count and compression stay the same while the unread flag may change, which
                // renames the file; for example "E.g" becomes "E.U.g".
                writeEntryXml(entryName, xml, unread, entry.position, entry.getCompression(),
                        entry.isUnread(), entry.position, entry.getCompression(),
                        ProgressListener.EMPTY, null, entry);
                if (isProtectedFolder()) {
                    searchIndex.enqueueDocument(document, path, entryName);
                }
                if (entry.isUnread() && !unread) {
                    addUnread(-1);
                }
                if (!entry.isUnread() && unread) {
                    addUnread(1);
                }
                entry.setUnread(unread);
                Set<URN> oldUrns = entry.getStronglyReferencedDocuments();
                Set<URN> newUrns = document.getStronglyReferencedDocuments();
                entry.setStronglyReferencedDocuments(newUrns);

                // Example: old references {A,B} and new {B,C} give A −1 and C +1, and B is
                // unchanged.
                Set<URN> removedUrns = new HashSet<URN>(oldUrns);
                removedUrns.removeAll(newUrns);
                Set<URN> addedUrns = new LinkedHashSet<URN>(newUrns);
                addedUrns.removeAll(oldUrns);
                for (URN urn : removedUrns) {
                    adjustReferenceCount(urn.toString(), -1);
                }
                for (URN urn : addedUrns) {
                    adjustReferenceCount(urn.toString(), 1);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentUpdated(document);
        }
    }


    @Override
    public int getIndexedCount() {
        return searchIndex.getPendingCount(true);
    }

    private void beginChangeBatch() {
    }

    @Override
    public void removeDocument(AnnotatedPluginDocument document) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                AnnotatedPluginDocument folderDocument = getFolderViewDocument();
                LocalDocumentRecord entry = findEntry(document);
                DirectoryRepository oldRepository = entry.repository;
                entry.repository.removeEntry(entry, document, null);
                if (document == folderDocument) {
                    folderViewDocument = null;
                    removeXmlById(FOLDER_VIEW_KEY);
                    folderViewLoaded = true;
                    folderViewExists = false;
                    if (localDatabase != null) {
                        localDatabase.clearFolderViewDocument();
                    }
                } else {
                    oldRepository.removeFolderViewProperties(entry.getDisplayName());
                }
            }
        } finally {
            searchIndex.markActivity();
            setInOperation(false);
        }
    }


    /**
     * The copy goes through the documentsOnlyReferenced database service.
     */
    AnnotatedPluginDocument copyDocumentToDatabase(AnnotatedPluginDocument document, ProgressListener progressListener) throws RepositoryException {
        try {
            return getLocalDatabaseService().addDocumentCopy(document, progressListener);
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);

        }
    }

    private LocalDatabaseService getDocumentDatabaseService() throws RepositoryException {
        return getProjectsFolder().getDatabase();
    }

    /**
     * A null newRepository means removal; otherwise the record is only unregistered here as part
     * of a move. A removed document that others still reference is moved into the hidden folder
     * instead of being deleted; otherwise its entry file, its original entry, its extra XML and
     * its file data are deleted. The document must be the record's loaded document.
     */
    private void removeEntry(LocalDocumentRecord entry, AnnotatedPluginDocument document, DirectoryRepository newRepository) throws RepositoryException {
        boolean isRemoval = newRepository == null;
        assert entry.getDocument() != null;
        assert entry.getDocument() == document;
        synchronized (getLockObject()) {
            // documents still referenced elsewhere are moved to the hidden folder instead of being deleted
            if (isRemoval && entry.position > 0 && entry.repository != getHiddenRootFolder()) {
                // Example: a document referenced by 2 others is deleted from a project folder and
                // lands in the hidden folder with count 2; when both references are dropped,
                // adjustReferenceCount deletes it from there.
                moveDocumentEntry(entry, document, getHiddenRootFolder());
                // A document that stays attached is pointed at the database service of the
                // projects folder.
                if (document.getDatabase() != null) {
                    document.setDatabase(getDocumentDatabaseService());
                }
                return;
            }

            Log.debug("remove document");
            beginChangeBatch();
            try {
                if (isRemoval) {
                    replaceEntryFile(entry.name, entry);
                    // Removing the original entry also decrements every document the plugin
                    // document strongly referenced.
                    rootFolder.removeOriginalDocument(entry.label, entry.getStronglyReferencedDocuments());
                    assert entry.getDocument() != null;
                    assert entry.getDocument() == document;
                    removeAdditionalXml(document);
                    removeFileData(document);
                }
                unregisterEntry(entry, !isRemoval);
                if (entry.isUnread()) {
                    addUnread(-1);
                }
                adjustDocumentCount(-1);
                if (isProtectedFolder()) {
                    searchIndex.enqueueRemoval(entry.name);
                }
                if (newRepository != null) {
                    // During a move the shared record now points at its new folder.
                    entry.repository = newRepository;
                }
                if (isRemoval) {
                    document.setDatabase(null);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentRemoved(document);
        }

        // Notified after the lock is released, and skipped while a whole folder is being emptied.
        if (!batchingChanges) {
            notifyChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
        }

    }

    private void removeFolderViewProperties(String name) {
        FolderViewDocument folderDoc = getFolderView();
        if (folderDoc != null) {
            URN urn;
            try {
                urn = new URN(name);
            } catch (MalformedURNException e1) {
                throw new RuntimeException(e1);
            }
            folderDoc.getFolderView().removeDocumentProperties(urn);
            getFolderViewDocument().saveDocument();
        }
    }


    @Override
    public void removeAllDocuments(ProgressListener progressListener) throws RepositoryException {
        synchronized (getLockObject()) {
            beginChangeBatch();
            Collection<LocalDocumentRecord> toRemove = new ArrayList(loadedDocuments.values());
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, (toRemove.size()));
            for (LocalDocumentRecord entry : toRemove) {
                if (progressListener.isCanceled()) {
                    break;
                }
                progress.beginSubtask();
                boolean isSample = entry.name.startsWith(SPECIAL_ELEMENT_PREFIX) || entry.name.startsWith(SAMPLE_PREFIX);

                if (isSample) {
                    unregisterEntry(entry, true);
                } else {
                    AnnotatedPluginDocument doc = getDocumentByUrnString(entry.getDisplayName());
                    if (doc != null) {
                        removeDocument(doc);
                    }
                }
            }
            if (progressListener.isCanceled()) {
                notifyChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
                return;
            } else {
                fireStructureChanged();
            }
        }
        if (!batchingChanges) {
            notifyChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
        }
    }

    /**
     * Long reads also stop once the repository starts shutting down.
     */
    private ProgressListener wrapCancellation(ProgressListener progressListener) {
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            public boolean isCanceled() {
                return super.isCanceled() || DirectoryRepository.this.isShuttingDown();
            }
        };
    }

    @Override
    public Element getDocumentXml(String id, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setInOperation(true);
            DirectoryRepository documents = getTopLevelFolder(ORIGINAL_DOCUMENTS_FOLDER);
            Element documentXml = documents.getElement2(id, wrapCancellation(progressListener), true, doc);
            try {
                resolveFileReferences(documentXml);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            return documentXml;
        } finally {
            setInOperation(false);
        }
    }

    /**
     * Walks every element, since attached file references may sit at any depth.
     */
    private void resolveFileReferences(Element rootElement) throws IOException {
        String filePath = rootElement.getAttributeValue("xmlFileData");
        if (filePath != null) {
            rootElement.setAttribute("xmlFileData", getFileDataStore().getFile(filePath).toString());
        }
        for (Element element : (List<Element>) rootElement.getChildren()) {
            resolveFileReferences(element);
        }
    }

    /**
     * Drops both lookups for the entry name: by entry name, and by sample or special id.
     */
    private void forgetDocument(String name) {
        loadedDocuments.remove(name);
        String sampleId = getIdFromEntryName(name);
        if (sampleId != null) {
            documentsByFileId.remove(sampleId);
        }
    }

    /**
     * Sample and special entries are also indexed by their id, so storeXml and getXml can find
     * them by the id they were stored under.
     */
    private void registerEntry(LocalDocumentRecord entry, boolean checkDups) {
        if (loadedDocuments.put(entry.name, entry) != null) {
            if (checkDups) {
                Log.warning("duplicate content in repository for document =" + entry.name + " in repository =" + getPath());
            }
        }
        String sampleId = getIdFromEntryName(entry.name);
        if (sampleId != null) {
            documentsByFileId.put(sampleId, entry);
        }

    }

    /**
     * "s.u.x" gives "urn:local:.:x", "s.FolderViewDocument" gives "FolderViewDocument", and
     * "special_element_abc_end_special" gives "abc". An empty special id, or a name without either
     * prefix, gives null.
     */
    private static String getIdFromEntryName(String entryName) {
        if (entryName.startsWith(SAMPLE_PREFIX)) {
            String s = entryName.substring(SAMPLE_PREFIX.length());
            if (s.startsWith(SHORT_URN_PREFIX)) {
                s = "urn:local:.:" + s.substring(SHORT_URN_PREFIX.length());
            }
            return s;
        }
        if (!entryName.startsWith(SPECIAL_ELEMENT_PREFIX)) {
            return null;
        }
        String rest = entryName.substring(SPECIAL_ELEMENT_PREFIX.length());
        int index = rest.indexOf(SPECIAL_ELEMENT_SUFFIX);
        if (index <= 0) {
            return null;
        }
        return rest.substring(0, index);
    }


    @Override
    public String[] listDocumentIds() throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                return listEntries(null, false, false, true);
            }
        } finally {
            setInOperation(false);
        }
    }

    private boolean hasDocument(String id) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                return findEntryById(id) != null;
            }
        } finally {
            setInOperation(false);
        }
    }

    @Override
    public Element getXml(String id) throws RepositoryException {
        return getElement2(id, ProgressListener.EMPTY, true, null);
    }

    /**
     * Writes the marker next to the index file; the constructor sees it on the next start and
     * discards index.txt. Nothing is written if the marker already exists.
     */
    private void requestIndexRebuild() {
        File docPath = fileIndex.getIndexFile().getParentFile();

        File rebuildIndexFile = new File(docPath, REBUILD_INDEX_FILE);
        if (!rebuildIndexFile.exists()) {
            Log.notice("Will rebuild file system index cache next time Geneious starts");
            try {
                FileUtilities.writeTextToFile(rebuildIndexFile, "doIt");
            } catch (IOException e) {
                Log.warning("Can't rebuild index: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the entry by id, first as a sample or special id, then as an entry name, and reads its
     * XML. A missing plugin document for a document in a database gets a detailed message and asks
     * for an index rebuild. required decides whether a missing entry or file throws or returns
     * null; other read or parse failures always throw.
     */
    public Element getElement2(String id, ProgressListener progressListener, boolean required, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                LocalDocumentRecord entry = findEntryById(id);
                if (entry == null) {
                    String message;
                    if (isOriginalDocumentsFolder() && doc != null && doc.getDatabase() != null) {
                        File localDocumentDataPathFolder = DataFolders.getDataFolder();
                        String dirName = localDocumentDataPathFolder.getName();
                        String dirPath;
                        try {
                            dirPath = localDocumentDataPathFolder.getCanonicalPath();
                        } catch (IOException e) {
                            dirPath = DataFolders.getDataFolder().getAbsolutePath();
                        }
                        requestIndexRebuild();
                        message = "Can't find document data (ID=" + id + ") in folder " + dirPath + "/" + ".localDatabase" +
                                "/" + DATA_FOLDER + "/" + ORIGINAL_DOCUMENTS_FOLDER + "." +
                                "\n\nIf you have copied your data from another location, make sure you copied the entire '" + dirName +
                                "' folder. Also make sure you do not use a synchronization service such as dropbox on your data folder as " +
                                "that can cause this error if it only partially synchronizes data.\n\nYou could try restarting Geneious which might help " +
                                "if something outside of Geneious has been modifying or transferring your Geneious data files.";
                    } else {
                        message = "ID =" + id + " does not exist. It has probably been deleted.";
                    }
                    if (doc != null) {
                        String name = "For document " + doc.getName();
                        DatabaseService database = doc.getDatabase();
                        String prefixedName;
                        if (database != null) {
                            prefixedName = name + " in " + database.getUniqueID();
                        } else {
                            prefixedName = name + " (not in database)";
                        }
                        message = prefixedName + ", " + message;
                    }
                    if (required) {
                        throw new RepositoryException(message);
                    } else {
                        return null;
                    }
                }


                String fileName = getFileName(entry);
                try {
                    Element documentXml = readXml(fileName, progressListener, entry.getCompression());
                    if (documentXml == null && required) {
                        throw new RepositoryException("Failed to load " + fileName + ". It no longer exists");
                    }
                    return documentXml;
                } catch (FileNotFoundException e) {
                    if (required) {
                        throw new RepositoryException(e);
                    } else {
                        return null;
                    }
                } catch (IOException e) {
                    throw new RepositoryException(e);
                } catch (JDOMException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setInOperation(false);
        }
    }


    /**
     * Returns the root's child of that name, creating it if absent.
     */
    public DirectoryRepository getTopLevelFolder(String folderName) throws RepositoryException {
        try {
            setInOperation(true);
            DirectoryRepository existingRepository = (DirectoryRepository) getRootRepository().getChild(folderName);
            if (existingRepository != null) {
                return existingRepository;
            }
            return (DirectoryRepository) getRootRepository().getSubfolder(folderName, true, null);
        } finally {
            setInOperation(false);
        }
    }

    @Override
    public void putDocumentXml(String id, Element element, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                try {
                    LocalDocumentRecord entry = findEntryById(id);
                    if (entry == null) {
                        throw new RepositoryException(id + " is not in the repository. Can't update it.");
                    }
                    writeEntryXml(entry.name, element, entry.isUnread(), entry.position, entry.getCompression(), entry.isUnread(), entry.position,
                            entry.getCompression(), progressListener, doc, entry);
                    scheduleIndexFlush();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setInOperation(false);
        }
    }

    /**
     * The stored name can differ from entryName, as chosen by storeDocumentXml, and the record is
     * registered under the stored name.
     */
    private String putDocumentEntry(Element xml, String entryName, boolean isUnread, int referenceCount, Compression compression, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException {
        String name = storeDocumentXml(xml, entryName, isUnread, referenceCount, compression, progressListener, doc);
        registerEntry(new LocalDocumentRecord(this, name, isUnread, referenceCount, compression), false);
        scheduleIndexFlush();

        return name;
    }

    /**
     * Queues fireXmlChanged behind any pending listener events; nothing is queued before a
     * database is attached.
     */
    private void scheduleIndexFlush() {
        if (localDatabase != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    DirectoryRepository.this.localDatabase.fireXmlChanged();
                }
            });
        }
    }

    @Override
    public void storeXml(String id, Element element, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                if (isOriginalDocumentsFolder()) {
                    throw new IllegalArgumentException("original documents are reference counted, can't use this function.");
                }
                if (findEntryById(id) != null) {
                    putDocumentXml(id, element, progressListener, doc);
                    return;
                }
                putDocumentEntry(element, SAMPLE_PREFIX + id, false, 0, Compression.NONE, progressListener, doc);
            }
        } finally {
            setInOperation(false);
        }
    }

    public String addXml(Element element, ProgressListener progressListener, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setInOperation(true);
            String id = generateDocumentId();
            storeXml(id, element, progressListener, doc);
            return id;
        } finally {
            setInOperation(false);
        }
    }

    /**
     * Sample and special ids are tried first, then entry names.
     */
    private LocalDocumentRecord findEntryById(String id) {
        LocalDocumentRecord entry = documentsByFileId.get(id);
        if (entry != null) {
            return entry;
        }
        return loadedDocuments.get(id);
    }

    /**
     * An unknown id is a no-op.
     */
    public void removeXmlById(String id) throws RepositoryException {
        try {
            setInOperation(true);
            synchronized (getLockObject()) {
                try {
                    LocalDocumentRecord entry = findEntryById(id);
                    if (entry == null) {
                        return;
                    }
                    replaceEntryFile(entry.name, entry);
                    forgetDocument(entry.name);
                    scheduleIndexFlush();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setInOperation(false);
        }
    }

    /**
     * Changes a document's count and renames its file to carry the new count. An increment for a
     * URN not in the tree first copies that document into the database. A missing record is
     * ignored for excluded-import URNs, logged in release builds and thrown otherwise. A count
     * below zero is clamped to 0, after throwing outside release builds.
     */
    private void adjustReferenceCount(String id, int delta) throws RepositoryException {
        synchronized (getLockObject()) {
            LocalDocumentRecord entry = documentsById.get(id);
            if (entry == null && delta > 0) {

                try {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(new URN(id));
                    // a referenced document from elsewhere is copied into the database first
                    if (doc != null) {
                        // The copy registers the document, so the lookup is repeated.
                        copyDocumentToDatabase(doc, ProgressListener.EMPTY);
                        entry = documentsById.get(id);
                    }
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    Log.warning("can't find document entry for " + id + "," + e.getMessage());
                    return;
                }
            }
            if (entry == null) {
                boolean isSample = false;
                try {
                    isSample = new URN(id).isExcludedDuringImportUrn();
                } catch (MalformedURNException e2) {
                    // not expected
                }
                if (isSample) {
                    // excluded documents are not tracked
                } else if (BuildType.isRelease()) {
                    Log.warning("can't find document entry for " + id);
                } else {
                    throw new IllegalStateException("Can't find urn " + id + " with adjustment=" + delta + ". This should not happen on fresh databases. (Those created after 15/2/2017 or those created using 10.1.1 or later - after GEN-27089 and GEN-28280 were fixed). If you see this running on a recent database please log the crash. If you see this when running on an old database, just ignore this error. Sorry for bothering you.");
                }
                return;
            }
            String oldFileName = getFileName(entry);
            int oldReferenceCount = entry.position;

            entry.position += delta;
            if (entry.position < 0) {
                Log.warning("reference count for " + id + " below 0 = " + entry.position);
                if (!BuildType.isRelease()) {
                    throw new IllegalStateException("referenceCount<0. with adjustment=" + delta + ". This should not happen on fresh databases. (Those created after 22/7/2016 or those created using 10.0 or later - after GEN-27089 was fixed). If you see this running on a recent database please log the crash. If you see this when running on an old database, just ignore this error. Sorry for bothering you.");
                }
                entry.position = 0;
            }
            // an unreferenced document in the hidden folder is removed completely
            if (entry.position == 0 && entry.repository == getHiddenRootFolder()) {
                // The old count is restored so the record still names the file on disk; removal
                // then deletes it, since the document is already in the hidden folder.
                entry.position = oldReferenceCount;
                AnnotatedPluginDocument d = getDocumentByUrnString(entry.getDisplayName());
                if (d != null) {
                    removeDocument(d);
                }
                return;
            }


            // Example: "E#1.g" with +1 becomes "E#2.g"; dropping to 0 removes the count suffix,
            // giving "E.g".
            String fileName = getFileName(entry);
            try {
                if (entry.repository.entryStore.fileExists(oldFileName)) {
                    entry.repository.entryStore.renameFile(oldFileName, fileName);
                } else {
                    Log.warning("can't find " + oldFileName);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }


    /**
     * Runs on originalDocuments and deletes an original entry, then decrements every document its
     * plugin document referenced. The file name is built with count 1, the count
     * addOriginalDocument gives every original entry; an entry with count 0 is left alone.
     */
    private void removeOriginalDocument(String id, Set<URN> referencedDocumentURNs) throws RepositoryException {
        synchronized (getLockObject()) {
            try {
                LocalDocumentRecord entry = loadedDocuments.get(id);
                if (entry == null) {
                    Log.warning("can't find original document entry =" + id);
                    return;
                }
                if (entry.position == 0) {
                    Log.warning("not removing the original document =" + id + " since it has reference count zero. Probably created using old version.");
                    return;
                }
                String fileName = buildFileName(id, false, 1, entry.getCompression(), entry.isFlag16(), entry.isFlag32(), entry.repository.referenceCounted);
                if (entryStore.fileExists(fileName)) {
                    entryStore.deleteFile(fileName);
                } else {
                    assert false : "When deleting a document, the plugin document file " + entryStore.getPath(fileName) + " should exist";
                }
                forgetDocument(id);
                for (URN referencedId : referencedDocumentURNs) {
                    adjustReferenceCount(referencedId.toString(), -1);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * Stores plugin XML as a new original entry with count 1, zipped when the document is larger
     * than LARGE_DOCUMENT_SIZE; for example a size of 20000 is zipped. An empty entryName yields
     * "." plus a fresh unique id. Every strongly referenced document then gets +1.
     */
    private String addOriginalDocument(Element xml, String entryName, Set<URN> refURNs, ProgressListener progressListener, AnnotatedPluginDocument document) throws RepositoryException {
        synchronized (getLockObject()) {
            Compression compression = document.getSize() > LARGE_DOCUMENT_SIZE ? Compression.ZIP : Compression.NONE;

            String id = rootFolder.putDocumentEntry(xml, entryName, false, 1, compression, progressListener, document);
            for (URN referencedId : refURNs) {
                adjustReferenceCount(referencedId.toString(), 1);
            }
            return id;
        }
    }


    @Override
    public String[] listChildFolderNames() throws RepositoryException {
        try {
            setInOperation(true);
            List<String> strings = new ArrayList<String>();
            for (String name : getRootRepository().listFolders()) {
                if (!name.equals(ORIGINAL_DOCUMENTS_FOLDER) && !name.equals(PROJECTS_FOLDER)) {
                    strings.add(name);
                }
            }
            return strings.toArray(new String[strings.size()]);
        } finally {
            setInOperation(false);
        }


    }

    private static String getIdFromFile(String fileName) {
        return parseFileName(fileName).repositoryId;
    }

    /**
     * A view document set before a database was attached; savePendingFolderDocument stores it
     * later.
     */
    private AnnotatedPluginDocument pendingFolderDocument = null;

    public void savePendingFolderDocument() throws RepositoryException {
        if (pendingFolderDocument != null) {
            if (getDatabase() == null) {
                throw new IllegalStateException();
            }
            setFolderViewDocument(pendingFolderDocument, ProgressListener.EMPTY);
            pendingFolderDocument = null;
        }
    }

    /**
     * Without a database the document is only held as pending. Setting the current document again
     * just saves it. A different current document is removed first; a null argument then stops
     * there. A new document is copied into the database, its count increased so it stays
     * referenced, and a pointer XML with its URN stored under FOLDER_VIEW_KEY.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws RepositoryException {
        synchronized (getLockObject()) {
            if (getDatabase() == null) {
                pendingFolderDocument = document;
                return;
            }

            if (getFolderViewDocument() == document && document != null) {
                document.saveDocument();
                fireFolderViewChanged(document);
                return;
            }
            if (getFolderViewDocument() != null) {
                removeDocument(getFolderViewDocument());
                if (document == null) {
                    fireFolderViewChanged(document);
                    return;
                }
            }
            if (document == null) {
                return;
            }
            folderViewDocument = copyDocumentToDatabase(document, progressListener);
            if (folderViewDocument != null) {
                folderViewDocument.setDatabase(getDatabase());
                assert folderViewDocument.getDatabase() != null;
            }
            String documentURN = folderViewDocument.getURN().toString();
            adjustReferenceCount(documentURN, 1);
            Element xml = new Element("folderDoc");
            xml.setAttribute("urn", documentURN);
            storeXml(FOLDER_VIEW_KEY, xml, ProgressListener.EMPTY, null);
            folderViewLoaded = true;
            folderViewExists = document != null;
            fireFolderViewChanged(document);
        }
    }

    public AnnotatedPluginDocument getFolderViewDocument() {
        // Null before a database is attached.
        if (localDatabase == null) {
            return null;
        }
        try {
            return localDatabase.getFolderViewDocument();
        } catch (DatabaseServiceException e) {
            throw new RuntimeException("The local database should never throw a DatabaseServiceException from its getFolderViewDocument implementation", e);
        }
    }

    public boolean hasFolderView() {
        // Cached answer; refreshFolderViewFlag recomputes it.
        return folderViewExists;
    }

    public boolean refreshFolderViewFlag() {
        folderViewExists = checkFolderViewExists();
        return folderViewExists;
    }

    /**
     * Uses the loaded document if the lookup already ran, otherwise only checks that the pointer
     * entry exists.
     */
    private boolean checkFolderViewExists() {
        synchronized (getLockObject()) {
            if (folderViewLoaded) {
                return folderViewDocument != null;
            } else {
                try {
                    return hasDocument(FOLDER_VIEW_KEY);
                } catch (RepositoryException e) {
                    return false;
                }
            }
        }
    }

    /**
     * Looks the document up once per folder, until detachFolder resets the flag. A failed lookup
     * still counts as loaded and returns null.
     */
    public AnnotatedPluginDocument loadFolderViewDocument() {
        synchronized (getLockObject()) {
            if (folderViewLoaded) {
                return folderViewDocument;
            }
            folderViewLoaded = true;
            try {
                Element xml = getXml(FOLDER_VIEW_KEY);
                if (xml != null) {
                    String urn = xml.getAttributeValue("urn");
                    if (urn != null) {
                        folderViewDocument = getDocumentByUrnString(urn);
                        if (folderViewDocument != null) {
                            folderViewDocument.setDatabase(getDatabase());
                            assert folderViewDocument.getDatabase() != null;
                        }
                    }
                }
            } catch (RepositoryException e) {
                return null;
            }
            return folderViewDocument;
        }
    }

    /**
     * Drops the pointed document's count, which deletes it from the hidden folder when it reaches
     * 0, and then removes the pointer; failures are only printed.
     */
    private void removeFolderViewDocument() {
        synchronized (getLockObject()) {
            Element xml;
            try {
                xml = getXml(FOLDER_VIEW_KEY);
            } catch (RepositoryException e) {
                return;
            }
            if (xml != null) {
                String documentURN = xml.getAttributeValue("urn");
                if (documentURN != null) {
                    try {
                        adjustReferenceCount(documentURN, -1);
                    } catch (RepositoryException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                removeXmlById(FOLDER_VIEW_KEY);
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
            folderViewDocument = null;
        }
    }

    /**
     * Null when there is no view document, it is not a FolderViewDocument, or it cannot be loaded.
     */
    public FolderViewDocument getFolderView() {
        try {
            AnnotatedPluginDocument doc = getFolderViewDocument();
            if (doc == null) {
                return null;
            }
            if (!FolderViewDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                return null;
            }
            return (FolderViewDocument) doc.getDocument();
        } catch (DocumentOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True for a top-level project folder named "Deleted Items" and every folder below it.
     */
    public boolean isDeletedItemsFolder() {
        if (getParentFolder() == null) {
            return false;
        }
        if (getParentFolder().isProjectsFolder() && getFolderName().equals("Deleted Items")) {
            return true;
        }
        return ((DirectoryRepository) getParentFolder()).isDeletedItemsFolder();
    }

    /**
     * Parts of an entry file name as read by parseFileName; referenced marks the ".ref" count
     * style and xml the ".xml" extension.
     */
    private static class FileNameParseResult {
        public String repositoryId;
        public boolean unread;
        public int referenceCount;
        boolean xml;
        boolean referenced;
        public Compression compression = Compression.NONE;

        @Override
        public String toString() {
            return "FileNameParseResult(repositoryID=\"" +
                    repositoryId + "\", " +
                    (unread ? "un" : "") + "read, " +
                    referenceCount + " reference(s))";
        }
    }

    /**
     * Strips suffixes in the reverse order of buildFileName: compression, format, unread, then
     * count. Example: "E#2.U.xml.zip" gives ZIP, xml, unread and count 2 with entry name decoded
     * from "E"; "E.ref3.g" gives count 3 in the ".ref" style.
     */
    private static FileNameParseResult parseFileName(String fileName) {
        FileNameParseResult result = new FileNameParseResult();
        if (fileName.endsWith(".zip")) {
            result.compression = Compression.ZIP;
            fileName = fileName.substring(0, fileName.length() - 4);
        } else if (fileName.endsWith(".gz")) {
            result.compression = Compression.GZIP;
            fileName = fileName.substring(0, fileName.length() - 3);
        }
        if (fileName.endsWith(".xml")) {
            fileName = fileName.substring(0, fileName.length() - 4);
            result.xml = true;
        }
        if (fileName.endsWith(".g")) {
            fileName = fileName.substring(0, fileName.length() - 2);
        }
        if (fileName.endsWith(".U")) {
            fileName = fileName.substring(0, fileName.length() - 2);
            result.unread = true;
        }
        // the reference count is the trailing number after ".ref" or "#"
        int pos;
        for (pos = fileName.length() - 1; pos > 3 && Character.isDigit(fileName.charAt(pos)); pos--) {

        }
        // A ".ref" count needs at least four characters before the digits and "#" at least two. An
        // empty or overflowing number only prints the error: the count stays 0 but the suffix is
        // still removed.
        if (pos > 3 && fileName.substring(pos - 3, pos + 1).equals(".ref")) {
            String reference = fileName.substring(pos + 1);
            fileName = fileName.substring(0, pos - 3);
            try {
                result.referenceCount = Integer.parseInt(reference);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            result.referenced = true;
        } else if (pos > 1 && fileName.substring(pos, pos + 1).equals("#")) {
            String reference = fileName.substring(pos + 1);
            fileName = fileName.substring(0, pos);
            try {
                result.referenceCount = Integer.parseInt(reference);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        result.repositoryId = PrivateApiUtilities.fileNameDecode(fileName);
        return result;
    }

    private static String encodeFileName(String fileName) {
        return PrivateApiUtilities.fileNameEncode(fileName);
    }

    private String getFileName(String name, LocalDocumentRecord entry) {
        return buildFileName(name, entry.isUnread(), entry.position, entry.getCompression(), entry.isFlag16(), entry.isFlag32(), entry.repository.referenceCounted);
    }

    private String getFileName(LocalDocumentRecord entry) {
        return getFileName(entry.name, entry);
    }

    /**
     * Builds a file name as encoded name, an optional "xy/" shard folder taken from its last two
     * characters, the count as ".refN" or "#N" when above 0, ".U" when unread, ".xml" or ".g",
     * then ".zip" or ".gz". Example with encoded name E, count 2, unread, ".g" and ZIP:
     * "E#2.U.g.zip". Sharding needs an encoded name of at least two characters.
     */
    private static String buildFileName(String entryName, boolean isUnread, int referenceCount, Compression compression, boolean xml, boolean referenced, boolean referenceCounted) {
        String fileName = PrivateApiUtilities.fileNameEncode(entryName);
        if (referenceCounted) {
            fileName = fileName.substring(fileName.length() - 2, fileName.length()) + "/" + fileName;
        }
        if (referenceCount > 0) {
            if (referenced) {
                fileName = fileName + ".ref" + referenceCount;
            } else {
                fileName = fileName + "#" + referenceCount;
            }
        }
        if (isUnread) {
            fileName = fileName + ".U";
        }
        if (xml) {
            fileName = fileName + ".xml";
        } else {
            fileName = fileName + ".g";
        }
        if (compression == Compression.ZIP) {
            fileName = fileName + ".zip";
        }
        if (compression == Compression.GZIP) {
            fileName = fileName + ".gz";
        }

        return fileName;
    }

    /**
     * Reads the annotated XML and builds a document whose plugin XML is loaded only when needed,
     * through getDocumentXml with the label taken from the file. A missing file gives null; a
     * serialisation failure is reported and gives null, which loadDocumentFromMap then marks as
     * failed.
     */
    private AnnotatedPluginDocument loadDocumentFromEntry(final LocalDocumentRecord entry) throws RepositoryException {
        final String fileName = getFileName(entry.name, entry);
        synchronized (getLockObject()) {
            try {
                Element element = readXml(fileName, ProgressListener.EMPTY, entry.getCompression());
                if (element == null) {
                    return null;
                }
                final String originalId = element.getAttributeValue(ORIGINAL_REPOSITORY_ID_ATTRIBUTE);
                entry.label = originalId;
                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(element, new ElementProvider() {
                    public Element getElement(ProgressListener progressListener) throws IOException {
                        if (originalId == null) {
                            String message = DirectoryRepository.this.corruptionMessage(entry, null);
                            throw new IOException(message);
                        } else {
                            try {
                                return DirectoryRepository.this.getDocumentXml(originalId, progressListener, entry.getDocument());
                            } catch (RepositoryException e) {
                                throw new IOException(e.getMessage(), e);
                            }
                        }
                    }
                }, (URN) null);
                if (annotatedPluginDocument == null) {
                    return null;
                }
                if (originalId == null) {
                    throw new RuntimeException("originalRepositoryID==null for " + annotatedPluginDocument.getName() + " in " + getPath());
                }
                annotatedPluginDocument.setTemporaryFieldValue("annotatedDocumentLocation", entryStore.getPath(fileName));
                annotatedPluginDocument.setTemporaryFieldValue("pluginDocumentLocation", getPluginDocumentLocation(originalId));
                return annotatedPluginDocument;
            } catch (IOException e) {
                throw new RepositoryException(e);
            } catch (JDOMException e) {
                throw new RepositoryException(e);
            } catch (XMLSerializationException e) {
                reportCorruption("Failed to load file " + entryStore.getPath(fileName), e);
                return null;
            }
        }
    }

    /**
     * Every corruption is logged, but only the first in the process is shown through the error
     * handler on the Swing thread.
     */
    private static AtomicBoolean corruptionReported = new AtomicBoolean(false);

    private static void reportCorruption(final String message, final Exception e) {
        Log.warning(message);
        e.printStackTrace();
        if (corruptionReported.getAndSet(true)) return;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ErrorUtilities.handleError(message, e);
            }
        });
    }

    /**
     * Every folder except annotationDefinitions, agents and originalDocuments under data.
     */
    private boolean isRegularFolder() {
        String path = getPath();
        return !path.equals("data/annotationDefinitions") &&
		        !path.equals("data/agents") &&
		        !path.equals("data/originalDocuments");
    }

    /**
     * Lists entry names, or ids for sample and special entries. In regular folders includeSamples
     * selects which kind is returned; other folders return both. The listener is registered on
     * every folder visited. Child results are added unless this is a system folder, where only
     * those of the chosen kind are kept.
     */
    protected String[] listEntries(RepositoryListener listener, boolean weak, boolean recursive, boolean includeSamples) {
        boolean isSystemFolder = isSystemFolder();
        boolean isRegularFolder = isRegularFolder();
        Set<String> ids;
        synchronized (getLockObject()) {
            if (listener != null) {
                addRepositoryListener(listener, weak);
            }
            ids = new HashSet<String>();
            for (String entryName : loadedDocuments.keySet()) {
                String id = getIdFromEntryName(entryName);
                if (isRegularFolder) {
                    if (id != null) {
                        if (includeSamples) {
                            entryName = id;
                        } else {
                            continue;
                        }
                    } else if (includeSamples) {
                        continue;
                    }
                } else {
                    if (id != null) {
                        entryName = id;
                    }
                }
                ids.add(entryName);
            }
        }

        if (recursive) {
            Collection<FolderContainer> children = listChildFolders();
            for (FolderContainer child : children) {
                DirectoryRepository repository = (DirectoryRepository) child;
                for (String el : repository.listEntries(listener, weak, true, includeSamples)) {
                    boolean isSpecial = el.startsWith(SPECIAL_ELEMENT_PREFIX) || el.startsWith(SAMPLE_PREFIX);
                    if (!isSystemFolder || (isSpecial ? includeSamples : !includeSamples)) {
                        ids.add(el);
                    }
                }
            }
        }


        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Sharded folders also list every subfolder one level down.
     */
    protected String[] listFilesMatching(String[] suffixes) throws IOException {
        synchronized (getLockObject()) {
            List<String> result = collectFiles(entryStore, suffixes);
            if (referenceCounted) {
                List<String> subDirs = entryStore.listFolders();
                for (String subDir : subDirs) {
                    FileStore subStore = entryStore.getSubFolder(subDir);
                    result.addAll(collectFiles(subStore, suffixes));
                }
            }
            return result.toArray(new String[result.size()]);
        }
    }

    /**
     * For each suffix, deletes ".new" temp files, collects names ending in the suffix but not in
     * ".old", and then restores backups: any collected file starting with the backup's encoded
     * entry name is deleted and the ".old" file renamed in its place. Example: "E#1.g.old" beside
     * "E#2.g" leaves only "E#1.g".
     */
    private static List<String> collectFiles(FileStore store, String[] suffixes) throws IOException {
        List<String> result = new ArrayList<String>();
        List<String> children = store.listFiles();
        for (String suffix : suffixes) {
            String backupSuffix = suffix + ".old";

            String tempSuffix = suffix + ".new";
            for (String fileName : children) {
                if (fileName.endsWith(tempSuffix)) {
                    // incomplete writes are discarded
                    deleteIfExists(store, fileName);
                } else if (!fileName.endsWith(backupSuffix) && fileName.endsWith(suffix)) {
                    result.add(fileName);
                }
            }

            for (String fileName : children) {
                if (fileName.endsWith(backupSuffix)) {
                    // a backup file replaces any current file for the same entry
                    String backupFileName = fileName.substring(0, fileName.length() - 4);
                    String unencodedPrefix = getIdFromFile(backupFileName);
                    String encodedPrefix = encodeFileName(unencodedPrefix);
                    List<String> toRemove = new ArrayList<String>();
                    for (String entryFileName : result) {
                        if (entryFileName.startsWith(encodedPrefix)) {
                            deleteIfExists(store, entryFileName);
                            toRemove.add(entryFileName);
                        }
                    }
                    result.removeAll(toRemove);
                    renameFile(store, fileName, backupFileName);
                    result.add(backupFileName);
                }
            }
        }
        return result;
    }

    DirectoryRepositorySearchIndex getSearchIndex() {
        return searchIndex;
    }

    @Override
    public void shutdown() {
        if (isShuttingDown()) {
            throw new IllegalStateException("already shutting down");
        }

        setShuttingDown(true);
        searchIndex.shutdown();
        executor.shutdown();

        if (searchIndex.isStopped()) {
            return;
        }
        while (isBusy()) {
            Log.info("database still busy - delaying shutdown");
            ThreadUtilities.sleep(100);
        }
        getFileDataStore().purgeDeletedFiles();
        synchronized (getLockObject()) {
            closeDatabase(false);
            if (USE_FILE_INDEX) {
                fileIndex.verifyCache();
            }
        }
    }


    void rebuildSearchIndex() {
        searchIndex.rebuildIndex();
    }

    FileStore getEntryStore() {
        return entryStore;
    }

    /**
     * Passes the tree lock to the index so it can save under it.
     */
    public void closeDatabase(boolean writeIndex) {
        fileIndex.trySaveIndex(getLockObject(), writeIndex);
    }

    @Override
    public void flushIndex() {
        searchIndex.flushIndex();
    }

    @Override
    public boolean isIndexing() {
        return searchIndex.isIndexValid();
    }

    @Override
    public void resumeIndexing() {
        searchIndex.resumeIndexing();
    }

    @Override
    public String toString() {
        return getPath();
    }

    // Repository listeners
    private final WeakReferenceList<RepositoryListener> listeners = new WeakReferenceList<RepositoryListener>();
    /**
     * strongListeners are held directly, while listeners holds weak references.
     */
    private final List<RepositoryListener> strongListeners = new ArrayList<RepositoryListener>();
    /**
     * Notified for events of this folder and of every folder below it, since collectListeners
     * climbs the parents.
     */
    private final List<RepositoryListener> childListeners = new ArrayList<RepositoryListener>();
    /**
     * Listener calls queued on the executor but not yet made.
     */
    private final AtomicInteger pendingEventCount = new AtomicInteger(0);


    void addRepositoryListener(RepositoryListener listener, boolean weak) {
        synchronized (getLockObject()) {
            if (weak) {
                listeners.add(listener);
            } else {
                strongListeners.add(listener);
            }
        }
    }

    void addChildListener(RepositoryListener listener) {
        synchronized (getLockObject()) {
            childListeners.add(listener);
        }
    }

    /**
     * Removes the listener from this folder and, outside the lock, from the whole subtree.
     */
    void removeListener(RepositoryListener l) {
        synchronized (getLockObject()) {
            strongListeners.remove(l);
            listeners.remove(l);
            childListeners.remove(l);
        }
        for (FolderContainer folderContainer : listChildFolders()) {
            ((DirectoryRepository) folderContainer).removeListener(l);
        }
    }

    public int getListenerCount() {
        return strongListeners.size() + listeners.toList().size();
    }

    /**
     * Collects this repository's listeners plus the child listeners of this repository and all of its parents
     *
     * @return list of listeners
     */
    private List<RepositoryListener> collectListeners() {
        List<RepositoryListener> result = listeners.toList();
        result.addAll(strongListeners);

        DirectoryRepository parent = this;
        while (parent != null) {
            result.addAll(parent.childListeners);
            parent = parent.parentFolder;
        }

        return result;
    }

    private static AtomicInteger documentAddedCount = DebugCounters.getCounter("fireDocumentAdded");
    private static AtomicInteger documentAddedCount2 = DebugCounters.getCounter("fireDocumentAdded2");
    /**
     * Set by setLocalDatabase and null before that; folder view and xml-changed code check it
     * first.
     */
    private LocalDatabaseService localDatabase;

    /**
     * The document must already have a database. Listeners are collected on the calling thread and
     * called in order on the executor; the pending count goes up by their number before queueing
     * and down after all have run.
     */
    private void fireDocumentAdded(final AnnotatedPluginDocument doc) {
        documentAddedCount.incrementAndGet();
        if (doc.getDatabase() == null) {
            throw new IllegalStateException("Document cannot have a null database. Document=" + doc.getName());
        }
        final List<RepositoryListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    DirectoryRepository.documentAddedCount2.incrementAndGet();
                    listener.documentAdded(doc, DirectoryRepository.this);
                }
                DirectoryRepository.this.pendingEventCount.addAndGet(-listeners.size());
            }
        }
        );
    }

    /**
     * Same queueing scheme as fireDocumentAdded, calling documentModified.
     */
    private void fireDocumentUpdated(final AnnotatedPluginDocument doc) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener l : listeners) {
                    l.documentModified(doc);
                }
                DirectoryRepository.this.pendingEventCount.addAndGet(-listeners.size());
            }
        }
        );
    }

    /**
     * Same queueing scheme, calling documentRemoved.
     */
    private void fireDocumentRemoved(final AnnotatedPluginDocument doc) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener l : listeners) {
                    l.documentRemoved(doc);
                }
                DirectoryRepository.this.pendingEventCount.addAndGet(-listeners.size());
            }
        }
        );
    }

    /**
     * Same queueing scheme, calling folderChanged.
     */
    private void fireStructureChanged() {
        final List<RepositoryListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    listener.folderChanged();
                }
                DirectoryRepository.this.pendingEventCount.addAndGet(-listeners.size());
            }
        }
        );
    }

    /**
     * Same queueing scheme; doc may be null when the view was removed.
     */
    private void fireFolderViewChanged(final AnnotatedPluginDocument doc) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener l : listeners) {
                    l.folderViewDocumentChanged(doc, DirectoryRepository.this);
                }
                DirectoryRepository.this.pendingEventCount.addAndGet(-listeners.size());
            }
        }
        );
    }

    @Override
    protected void notifyChanged(final FolderContainer folder, final RepositoryListener.ChangeType changeType) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener l : listeners) {
                    l.repositoryChanged(folder, changeType);
                }
                DirectoryRepository.this.pendingEventCount.addAndGet(-listeners.size());
            }
        }
        );
    }

    public int getPendingEventCount() {
        return pendingEventCount.get();
    }

    /**
     * Strict: a folder is not its own ancestor.
     */
    @Override
    public boolean isAncestorOf(Repository folderContainer) {
        //check whether this repository is among the parents of the given one
        Repository parent = folderContainer.getParentFolder();
        while (parent != null) {
            if (parent == this) {
                return true;
            }
            parent = parent.getParentFolder();
        }
        return false;
    }

    // Searching

    public void search(Query query, RetrieveCallback callback, URN[] rootUrnsToSearch, WritableDatabaseService.SearchResultPropertiesAdjuster adjuster, FolderViewDocument folderViewDocument) throws DatabaseServiceException {
        // Refuses searches during shutdown; otherwise the retrieval runs on the calling thread.
        if (isShuttingDown()) {
            throw new DatabaseServiceException("shutting down", false);
        }
        LocalSearchRetrieval retrieval = new LocalSearchRetrieval(this, query, callback, rootUrnsToSearch, adjuster, folderViewDocument);
        retrieval.retrieve();
    }

    @Override
    public boolean hasSearchResults(Query query) {
        if (listChildFolders().size() == 0) {
            return false;
        } else if (!query.isBrowse() && isIncludeSubfolders(query)) {
            return true;
        }
        return false;
    }

    @Override
    public LocalDatabaseService getDatabase() {
        return localDatabase;
    }

    /**
     * Falls back to the projects folder's service when this folder has none yet.
     */
    private LocalDatabaseService getDatabaseOrCreate() throws RepositoryException {
        LocalDatabaseService database = getDatabase();
        if (database == null) {
            database = getDocumentDatabaseService();
        }
        return database;
    }

    /**
     * Attaching a database also reattaches documents parked by a move.
     */
    public void setLocalDatabase(LocalDatabaseService localDatabase) {
        this.localDatabase = localDatabase;
        flushMovedDocuments();
    }



    /**
     * A missing or unreadable file, a missing attribute or non-numeric text all give 0, which the
     * constructor treats as an old store. Example: <database version="1"/> gives 1.
     */
    private static int readVersion(FileStore fileStore) {
        Element element;
        try {
            element = readXmlFile(fileStore, VERSION_FILE, ProgressListener.EMPTY, Compression.NONE);
        } catch (IOException e) {
            return 0;
        } catch (JDOMException e) {
            return 0;
        }
        if (element == null) {
            return 0;
        }
        String versionText = element.getAttributeValue("version");
        try {
            return Integer.parseInt(versionText);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A failed write is only printed, so the next start runs the migration again.
     */
    private static void writeVersion(FileStore fileStore, int version) {
        Element element = new Element("database");
        element.setAttribute("version", "" + version);
        try {
            writeXml(element, fileStore, VERSION_FILE, null, Compression.NONE, ProgressListener.EMPTY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logReadTime(String title) {
        Log.infoFormat(title + " XML read time=%,d millis count=%,d", new Object[]{Long.valueOf(xmlReadTimeMillis), Integer.valueOf(xmlReadCount)});
    }

    /**
     * Keeps extra XML per document in a named subfolder of additionalXml, or additionalXmlPerUser
     * when hidden, under the document's URN; a null xml removes it.
     */
    public void storeDocument(final AnnotatedPluginDocument document, String children, boolean hidden, Element xml, ProgressListener progressListener) throws RepositoryException {
        DirectoryRepository children2 = getChildFolder(children, hidden, true);
        if (xml != null) {
            children2.storeXml(document.getURN().toString(), xml, progressListener, null);
        } else {
            children2.removeXmlById(document.getURN().toString());
        }
    }

    /**
     * Null when the subfolder or the document's entry does not exist.
     */
    public Element loadDocumentXml(final AnnotatedPluginDocument document, final String localChildrenFolderNameCustomXml, final boolean hidden, ProgressListener progressListener) throws RepositoryException {
        DirectoryRepository eSource = getChildFolder(localChildrenFolderNameCustomXml, hidden, false);
        if (eSource == null) {
            return null;
        }
        return eSource.getElement2(document.getURN().toString(), progressListener, false/*do not require xml*/, document);
    }

    public List<String> listAdditionalXml(boolean hidden) throws RepositoryException {
        return ((FolderContainer) getAdditionalXmlRoot(hidden)).listFolders();
    }

    private DirectoryRepository getChildFolder(String localChildrenFolderNameCustomXml, boolean hidden, boolean createOnFail) throws RepositoryException {
        return (DirectoryRepository) getAdditionalXmlRoot(hidden).getSubfolder(localChildrenFolderNameCustomXml, createOnFail, null);
    }

    private DirectoryRepository getAdditionalXmlRoot(boolean hidden) throws RepositoryException {
        return (DirectoryRepository) getRootRepository().getSubfolder(hidden ? ADDITIONAL_XML_PER_USER_FOLDER : ADDITIONAL_XML_FOLDER, true, null);
    }

    /**
     * Scans every subfolder under both roots, creating the roots if absent.
     */
    private void removeAdditionalXml(AnnotatedPluginDocument doc) throws RepositoryException {
        removeAdditionalXmlFor(doc, true);
        removeAdditionalXmlFor(doc, false);
    }

    private void removeAdditionalXmlFor(AnnotatedPluginDocument doc, boolean hidden) throws RepositoryException {
        String id = doc.getURN().toString();
        for (FolderContainer folderContainer : getAdditionalXmlRoot(hidden).listChildFolders()) {
            ((DirectoryRepository) folderContainer).removeXmlById(id);
        }
    }

    /**
     * File data is keyed by the document's URN in the cache's sanitised form.
     */
    private static String getFileDataId(AnnotatedPluginDocument doc) {
        String id = doc.getURN().toString();
        return HardLinkFileCache.sanitizeDocumentId(id);
    }

    /**
     * Removes every file stored for the document.
     */
    private void removeFileData(AnnotatedPluginDocument document) throws RepositoryException, IOException {
        String id = getFileDataId(document);
        getFileDataStore().removeFilesForDocument(id, getFileDataStore().getFilesForDocument(id));
    }

    private HardLinkFileCache getFileDataStore() {
        return ((DirectoryRepository) getRootRepository()).fileDataStore;
    }


}
