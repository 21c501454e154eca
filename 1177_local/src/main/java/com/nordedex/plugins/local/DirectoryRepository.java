/*
 * Stores the documents of a local database as XML files in a tree of folders on disk, with one
 * DirectoryRepository per folder. All folders share the root's lock, URN map, search index,
 * file-system index and originalDocuments folder. A user-visible document is two files: a small
 * annotated-document file in its folder, and a reference-counted plugin-document file in
 * originalDocuments that the first file names by attribute. File names carry the reference count,
 * unread flag and compression, so state changes rename files, and writes go through .new and .old
 * files that later reads and loads repair. Listener events run on a shared firing executor rather
 * than on the caller's thread.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.BuildInfo;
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
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.DataFolderLocator;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.nordedex.utilities.RecentDocumentCache;
import com.nordedex.utilities.SerialExecutor;
import com.nordedex.utilities.SubProgressListener;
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
 * Only the root is built by the public constructor. Every other folder comes from loadChild, which
 * uses the private constructor and then attach, and attach copies the root's shared state.
 */
class DirectoryRepository extends AbstractRepository {

    private static final Logger logger = Logger.getLogger(DirectoryRepository.class.getName());

    /**
     * Compared with annotatedDocument.getSize() in saveOriginalDocument: a size of 25000 is stored
     * as ZIP, and a size of 10000 or less is stored uncompressed. The value is also passed to
     * ProgressOutputStream when progress is shown.
     */
    private static final long sizeThreshold = 10000;     // files larger than this are compressed

    /**
     * Key of the element in each folder that records the folder view, as a "folderDoc" element
     * with a urn attribute. putElement stores it as "s.FolderViewDocument", and findEntryById
     * finds it again through its alternate ID.
     */
    static final String folderViewDocumentKey = "FolderViewDocument";

    /**
     * Passed to readElement as its last flag. When true, every file is first read into a string,
     * files holding only NUL characters are deleted and read as null, and only then is the text
     * parsed.
     */
    static boolean strictParsing = false;

    // set to true as a debugging tool to skip parsing the files that are read as text
    static boolean skipParsing = false;

    /**
     * Attribute on a document's XML that holds the ID of its plugin document in the original documents folder
     */
    private static final String ORIGINAL_DOCUMENT_REPOSITORY_ID_KEY = "originalDocumentRepositoryID";

    /**
     * Created by the root and given to every child by attach. All listener events and
     * elementsChanged notifications are queued here instead of running under the tree lock.
     */
    private SerialExecutor firingThread;

    /**
     * Once folderViewChecked is true, loadFolderView and hasFolderViewDocument answer from
     * cachedFolderView without reading disk. folderViewLoaded is what isFolderViewLoaded reports.
     * clearMoveState resets all three.
     */
    private AnnotatedPluginDocument cachedFolderView = null;
    private boolean folderViewChecked = false;
    private boolean folderViewLoaded = false;

    /**
     * Shared by the whole tree: the root creates it in attach and children copy the reference, so
     * a URN string finds its entry wherever the document lives. Entries in system folders and
     * special "s." or "special_element_" entries are not added.
     */
    private Map<String, RepositoryEntry> documentsByUrn = null;

    /**
     * Keyed by entry ID and shared by the tree. clearMoveState fills it when a folder is moved or
     * renamed, and loadDocument and applyPendingMoves drain it, so loaded document objects are
     * reused at the new location.
     */
    private Map<String, CachedDocument> movedDocuments = null;

    /**
     * Set on the root when attach finds a folder for which shouldIndex(inDocumentHistory) is
     * false. The constructor then invalidates the file-system index once the tree is attached.
     */
    private boolean needsIndexRebuild = false;

    /**
     * Pairs a loaded document with the key of its plugin-document file in originalDocuments, so
     * the link survives a folder move without reading the annotated file again.
     */
    private static class CachedDocument {
        AnnotatedPluginDocument document;
        String documentKey;

        private CachedDocument(AnnotatedPluginDocument document, String documentKey) {
            this.document = document;
            this.documentKey = documentKey;
        }
    }

    /**
     * Per-folder map from entry ID (the decoded file key) to entry, covering both documents and
     * special elements. documentsByAlternateId gives a second way in for special ones, so
     * "s.FolderViewDocument" is also found as "FolderViewDocument".
     */
    private Map<String, RepositoryEntry> documentsById = new MemoryEfficientHashMap();
    // entries whose ID starts with "s." or "special_element_" are also stored under their ID without that part
    private Map<String, RepositoryEntry> documentsByAlternateId = new MemoryEfficientHashMap();

    /**
     * alternateIdFor strips these two strings, so "special_element_abc_end_special" becomes "abc".
     */
    private static final String SPECIAL_ELEMENT_PREFIX = "special_element_";
    private static final String SPECIAL_ELEMENT_SUFFIX = "_end_special";

    /**
     * Built by the root constructor and copied by attach, so every folder indexes into the same
     * search index. Callers commit its changes in their finally blocks.
     */
    private DirectoryRepositorySearchIndex searchIndex;

    /**
     * The root creates this folder in attach and children copy the reference. Plugin-document
     * files of every folder live here, keyed by the value of each annotated file's
     * originalDocumentRepositoryID attribute.
     */
    private DirectoryRepository originalDocumentsRepository;


    /**
     * Root child whose subtree holds the user's folders. isProjectsRoot, isUserVisibleFolder and
     * getRootFolderNames compare against this name.
     */
    static final String projectsFolderName = "projects";

    /**
     * Holds documents removed from view that other documents still strongly reference, and also
     * copies added with no destination. loadEntries deletes special-element files found here.
     */
    private static final String documentsOnlyReferencedFolderName = "documentsOnlyReferenced";
    private static final String searchResultsFolderName = "searchResultsRoot";

    private static final String dataFolderName = "data";
    private static final String localName = "Local";

    private static final String originalDocumentsFolderName = "originalDocuments";

    private static final String additionalXmlFolderName = "additionalXml";

    private static final String additionalXmlPerUserFolderName = "additionalXmlPerUser";
    private static final String fileDataFolderName = "fileData";

    /**
     * Written by requestIndexRebuild. When the constructor finds it at startup, it deletes the
     * cached index.txt and then the marker.
     */
    private static final String rebuildIndexFileName = "rebuild.index.txt";


    /**
     * Passed to the root's RecentDocumentCache when it is built, so changing it only affects
     * repositories created afterwards.
     */
    static int cacheSize = 1000;    // make this number bigger to keep more AnnotatedPluginDocument's in memory

    // keeps recently used documents strongly referenced
    private RecentDocumentCache<AnnotatedPluginDocument> strongReferenceCache;

    // if true, the original documents and document history folders spread their files over subfolders
    private static boolean checkSpecialDocuments = false;


    /**
     * True only when checkSpecialDocuments is set and this folder is originalDocuments or
     * data/additionalXml/DocumentHistory. buildEntryPath then puts each file in a subfolder named
     * after the last two characters of its encoded name, and listFilesIn scans those subfolders.
     */
    private boolean inDocumentHistory = false;

    private static String versionFileName = "version.txt";

    /**
     * Totals across all repositories. readElement's finally block updates them and logXmlReadTime
     * prints them.
     */
    private static long xmlReadTimeMillis = 0;
    private static int xmlReadCount = 0;

    private FileDataStore fileDataStore;
    private FileSystemIndex fileSystemIndex;
    private static final boolean enabledFlag = true;
    /**
     * True in non-distribution builds while a test is running. It turns on FileSystemIndex.verify
     * at startup and at shutdown.
     */
    private static final boolean isTestRun = !BuildInfo.isDistribution() && TestGeneious.isRunningTest();

    /**
     * Startup order matters. The version check may drop an old search index before indexMissing is
     * computed, and stale index markers are handled before FileSystemIndex reads its file. attach
     * loads the whole tree before the search index and file data store are initialized, because
     * fileDataStore.initialize needs the documentsByUrn map that attach fills.
     */
    public DirectoryRepository(FileStore fileStore, Boolean multiThread) throws RepositoryException {
        try {
            verifyWritable(fileStore);
            strongReferenceCache = new RecentDocumentCache<>(cacheSize);
            boolean indexMissing = false;
            firingThread = new SerialExecutor("Repository_Firing_Thread", 5);


            int version = readVersion(fileStore);
            // A missing or unreadable version file reads as 0, so a store without version.txt has
            // its index folder deleted and version 1 written.
            if (version < 1) {
                if (fileStore.getFolder("index") != null) {
                    Logs.warning("database search index is for an old version - removing it and rebuilding it");
                    fileStore.deleteFolder("index");
                }
                writeVersion(fileStore, 1);
            }

            FileStore indexDirectory = fileStore.getFolder("index");
            // searchIndex.initialize gets true when the index folder is missing or holds no files,
            // so it can build the index from scratch.
            if (indexDirectory == null) {
                indexMissing = true;
            } else {
                if (indexDirectory.countFiles(null, null) == 0) {
                    indexMissing = true;
                }
            }

            File dataFile = new File(fileStore.getFullPath("data.index"));
            File filesFile = new File(fileStore.getFullPath("files.index"));
            File rebuildIndex = new File(fileStore.getFullPath(rebuildIndexFileName));
            File fileDataFile = new File(fileStore.getFullPath("index.txt"));
            // Any old index file or the rebuild marker means the cached file-system index is not
            // reused, so index.txt is deleted before FileSystemIndex reads it.
            if (FileUtilities.exists(dataFile) || FileUtilities.exists(filesFile) || FileUtilities.exists(rebuildIndex)) {
                Logs.info("Deleting and rebuilding file system index cache");
                fileDataFile.delete();
            }

            // Deleted on every start, so a marker triggers only one rebuild.
            rebuildIndex.delete();
            dataFile.delete();
            filesFile.delete();

            fileSystemIndex = new FileSystemIndex(new File(fileStore.getFullPath(dataFolderName)), fileDataFile);

            if (isTestRun) {
                try {
                    fileSystemIndex.verify();
                } catch (RuntimeException e) {
                    if (!TestGeneious.isRunningTest() && !BuildInfo.isDistribution()) {
                        e.printStackTrace();
                        Logs.severe("Terminating now since local database failed to initialize: " + e.getMessage());
                        System.exit(0);
                    }
                    throw e;
                }
            }

            // The data folder is backed by fileSystemIndex. Its five fixed children are created up
            // front so that later getOrCreateChild calls find them.
            FileStore dataFolder = ((SmartFileStore)fileStore).createIndexedFolder(dataFolderName, fileSystemIndex, fileSystemIndex != null ? "" : null);
            dataFolder.createFolder(projectsFolderName);
            dataFolder.createFolder(documentsOnlyReferencedFolderName);
            dataFolder.createFolder(searchResultsFolderName);
            dataFolder.createFolder(additionalXmlFolderName);
            dataFolder.createFolder(additionalXmlPerUserFolderName);

            FileStore fileDataFolder = fileStore.createFolder(fileDataFolderName);
            fileDataStore = new FileDataStore(((SmartFileStore)fileDataFolder).getDirectory(), multiThread);

            searchIndex = new DirectoryRepositorySearchIndex(this, fileStore);

            try {
                // If loading the tree fails, the index file is deleted, so the next start rebuilds
                // it rather than reusing one that may not match the disk.
                attach(null, dataFolder, dataFolderName);
            } catch (RuntimeException e) {
                fileSystemIndex.getIndexFile().delete();
                throw e;
            }
            if (this.needsIndexRebuild) {
                fileSystemIndex.invalidate();
            }

            searchIndex.initialize(indexMissing);
            fileDataStore.initialize(documentsByUrn);

        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Checks that the data folder is writable by deleting any leftover test file and then writing
     * one byte to a new one. Each failure message records whether the folder and the file existed
     * before and after the attempt.
     */
    private void verifyWritable(FileStore fileStore) throws RepositoryException {
        File testFile = new File(fileStore.getFullPath("testCanWrite.dat"));
        File folder = testFile.getParentFile();
        boolean oldFileExists = FileUtilities.exists(testFile);
        boolean oldFolderExists = FileUtilities.exists(folder);
        String error = Geneious.getName() + " can't start because it doesn't seem to have permission to write to data folder " + fileStore.getFullPath("");
        if (!FileUtilities.deleteFileOrDirectory(testFile, true)) {
            throw new RepositoryException(error + ". Can't delete " + testFile.getPath() + " folder.exists=" + oldFolderExists + "/" + FileUtilities.exists(folder) + " file.exists=" + oldFileExists + "/" + FileUtilities.exists(testFile));
        }
        try {
            FileOutputStream fileOutputStream = FileUtilities.newFileOutputStreamWithRetry(testFile);
            fileOutputStream.write(1);
            fileOutputStream.close();
        } catch (IOException e) {
            throw new RepositoryException(error + ". Can't write to " + testFile.getPath() + " folder.exists=" + oldFolderExists + "/" + FileUtilities.exists(folder) + " file.exists=" + oldFileExists + "/" + FileUtilities.exists(testFile),  e);
        }
    }

    /**
     * Only the root's cache is used, so the documents of all folders compete for the same
     * cacheSize slots. Documents in the root-level temporaryDocumentStorage folder are logged and
     * left out, and a null document is ignored.
     */
    private void addToStrongCache(AnnotatedPluginDocument doc, RepositoryEntry entry) {
        if (doc != null) {
            if (entry.repository.parent == rootRepository && entry.repository.getName().equals("temporaryDocumentStorage")) {
                Logs.fine("excluding " + doc.getName() + " from strong reference cache urn=" + doc.getURN());
            } else {
                ((DirectoryRepository)rootRepository).strongReferenceCache.add(doc);
            }
        }
    }

    private void removeFromStrongCache(AnnotatedPluginDocument annotatedDocument) {
        if ( annotatedDocument != null ) {
            ((DirectoryRepository)rootRepository).strongReferenceCache.remove(annotatedDocument);
        }
    }

    private boolean started = false;
    @Override
    public void start() {
        // start may run only once per repository; a second call throws.
        if (started) throw new RuntimeException("Already started");
        started = true;
        super.start();
        searchIndex.start();
    }

    /**
     * True when this folder is, or lies below, the projects or searchResultsRoot child of the
     * root. The root and other hidden folders give false. The result drives isIndexed, isDeleted,
     * checkCanMove and listKeys.
     */
    private boolean isUserVisibleFolder() {
        if (parent == null) return false;
        if ( parent == rootRepository && folderName.equals(projectsFolderName)) return true;
        if ( parent == rootRepository && folderName.equals(searchResultsFolderName)) return true;
        return parent.isUserVisibleFolder();
    }

    @Override
    public boolean isDocumentsOnlyReferencedFolder() {
        return parent == rootRepository && folderName.equals(documentsOnlyReferencedFolderName);
    }

    private boolean isOriginalDocumentsFolder() {
        return parent == rootRepository && folderName.equals(originalDocumentsFolderName);
    }

    /**
     * Every folder returns the root, so all synchronized blocks across the tree share one monitor.
     * Operations that span folders, such as moves and reference-count changes, therefore cannot
     * interleave.
     */
    @Override
    public Object getLock() {
        return rootRepository;
    }

    /**
     * Looks up the projects folder under the root without creating it, and rethrows a
     * RepositoryException unchecked.
     */
    @Override
    public Repository getProjectsRoot() {
        try {
            return rootRepository.getOrCreateChild(projectsFolderName, false, null);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isProjectsRoot() {
        // True only for a child named "projects" directly under the root; a deeper folder with
        // that name gives false.
        return getParent()!=null && getParent().getParent() == null && folderName.equals(projectsFolderName);
    }

    public boolean isSearchResultsRoot() {
        return getParent()!=null && getParent().getParent() == null && folderName.equals(searchResultsFolderName);
    }


    private DirectoryRepository getDocumentsOnlyReferenced() throws RepositoryException {
        try {
            return getDocumentsOnlyReferencedDatabase().getRepository();
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Resolved through the projects root's database service, which owns the hidden
     * documentsOnlyReferenced folder; the folder is not created here.
     */
    public LocalDatabaseService getDocumentsOnlyReferencedDatabase() throws DatabaseServiceException {
        return (LocalDatabaseService) ((DirectoryRepository) getProjectsRoot()).localDatabase.getHiddenFolder(documentsOnlyReferencedFolderName, false);
    }

    public DirectoryRepository getSearchResultsRoot() throws RepositoryException {
        return (DirectoryRepository)rootRepository.getOrCreateChild(searchResultsFolderName, false, null);
    }

    DirectoryRepository getRootRepository() {
        return (DirectoryRepository)rootRepository;
    }

    private DirectoryRepository() {
    }

    /**
     * Binds a repository to its folder and parent, then loads its entries. The root creates the
     * shared maps and the originalDocuments folder. A child instead copies every shared reference
     * from its parent before loadEntries runs, because loadEntries writes into documentsByUrn.
     */
    private void attach(DirectoryRepository p, FileStore fileStore, String name) throws RepositoryException {
        parent = p;
        folderName = name;
        this.fileStore = fileStore;
        if (p == null) {
            rootRepository = this;
            documentsByUrn = new MemoryEfficientHashMap();
            movedDocuments = new HashMap<>();
            // Creating originalDocuments runs attach again for that child, which needs
            // documentsByUrn and movedDocuments to be set already.
            originalDocumentsRepository = (DirectoryRepository)createFolder(originalDocumentsFolderName, (AnnotatedPluginDocument)null);
        } else {
            firingThread = p.firingThread;
            documentsByUrn = p.documentsByUrn;
            movedDocuments = p.movedDocuments;
            rootRepository = p.rootRepository;
            originalDocumentsRepository = p.originalDocumentsRepository;
            searchIndex = p.searchIndex;
            fileSystemIndex = p.fileSystemIndex;
        }
        assert movedDocuments != null;
        if ( checkSpecialDocuments ) {
            inDocumentHistory = isOriginalDocumentsFolder() || getPath().equals("data/additionalXml/DocumentHistory");
        }
        loadEntries();
        if (!shouldIndex(inDocumentHistory)) {
            getRootRepository().needsIndexRebuild = true;
        }
        // Pre-creates every subfolder name this layout uses: one "-" folder per encoding character
        // and one folder for each pair of encoding characters.
        if ( inDocumentHistory ) {
            char[] encodingChars = UrnAccessor.getEncodingChars();
            for(char c : encodingChars) {
                ensureFolder("-"+c);
                for(char cc : encodingChars) {
                    ensureFolder(""+c+cc);
                }
            }
        }
    }

    private void ensureFolder(String name) throws RepositoryException {
        try {
            fileStore.createFolder(name);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    static boolean ignoreDuplicateUrns = false;   // when false, duplicate URNs found while loading crash test and development builds


    // maintained by loadEntries()
    private int visibleEntryCount;
    private int visibleUnreadCount;

    private String folderName;      // the name of this repository (folder) - the last portion of the pathname

    private FileStore fileStore;     // the store for this repository

    DirectoryRepository parent;        // the parent repository of this repository (folder), null for the root


    // read file names in the current file store and build up all entry information

    private void loadEntries() throws RepositoryException {
        // Rebuilds this folder's entries from the file names alone, without reading file contents.
        // Each name is parsed into ID, unread flag, reference count, compression and suffix style.
        // The entry is counted if it is not special, registered by URN when this is not a system
        // folder, and added to the ID indexes.
        visibleEntryCount = 0;
        visibleUnreadCount = 0;

        int tempCount = 0;
        try {
            // listFilesIn first repairs interrupted writes: .new files are deleted and .old files
            // restored, so the names returned are the current versions.
            String fileSuffixes2[] = listFilesIn(new String[]{".xml", ".xml.zip", ".xml.gz", ".g", ".g.zip", ".g.gz"});
            boolean checkUrnIsUnique = isNotSystemFolder();
            for (String fileName: fileSuffixes2) {
                FileNameParseResult pr = parseFileName(fileName);
                String key = pr.repositoryId;
                boolean isUnread = pr.unread;
                boolean isSpecialElement = key.startsWith(SPECIAL_ELEMENT_PREFIX) || key.startsWith(STRONG_PREFIX);
                // Special-element files found in documentsOnlyReferenced are deleted instead of
                // loaded, and tempCount counts them for the warning after the loop.
                if ( isDocumentsOnlyReferencedFolder() && isSpecialElement ) {
                    fileStore.deleteFile(fileName);
                    tempCount++;
                    continue;
                }
                if (!isSpecialElement) {
                    if (isUnread) ++visibleUnreadCount;
                    ++visibleEntryCount;
                }
                // Special keys give null here and are never registered by URN.
                String urnStr = urnFromFileName(key);
                if (urnStr == null) {
                    if ( checkUrnIsUnique && !isSpecialElement ) Logs.warning("null URN for repository entry ="+ key+", name ="+ fileName+" in "+getPath());
                    urnStr = "";
                }
                RepositoryEntry entry = new RepositoryEntry(this, key, isUnread, pr.referenceCount, pr.compression);
                if ( pr.hasRefSuffix ) entry.setHasRefSuffix(true);
                if ( pr.hasXmlSuffix ) entry.setHasXmlSuffix(true);
                if ( checkUrnIsUnique && !isSpecialElement ) {
                    {
                        RepositoryEntry existingEntry = documentsByUrn.get(urnStr);
                        // Two files claim the same URN. Test and development builds throw unless
                        // ignoreDuplicateUrns is set. Otherwise the file modified later is kept, a
                        // tie goes to the higher reference count, and the other file is deleted;
                        // equal times with counts 1 and 3 keep the count-3 file.
                        if ( existingEntry != null ) {
                            Logs.warning("duplicate entry in repository for document ="+ key);
                            if ( !ignoreDuplicateUrns && (TestGeneious.isRunningTest() || !BuildInfo.isDistribution())) {
                                throw new RuntimeException("Tell JohnD: duplicate entry in repository for document ="+ key+" in "+getPath());
                            }
                            String existingFileName = entryPath(existingEntry);
                            String newFileName = entryPath(entry);

                            long existingModified = existingEntry.repository.fileStore.lastModified(existingFileName);
                            long newModified = fileStore.lastModified(newFileName);
                            boolean choseNew = newModified > existingModified || (newModified == existingModified && entry.referenceCount > existingEntry.referenceCount);
                            Logs.info("existingModified="+existingModified+" newModified="+newModified+" erc="+existingEntry.referenceCount+"newRC="+entry.referenceCount);
                            Logs.info("existing="+existingFileName+" new="+newFileName+" newOneIsMoreRecent="+choseNew);
                            if ( !choseNew ) {
                                Logs.warning("Deleting older version "+newFileName+" keeping newer version "+existingFileName);
                                fileStore.deleteFile(newFileName);
                                continue;
                            } else {
                                Logs.warning("Deleting older version "+existingFileName+" keeping newer version "+newFileName);
                                existingEntry.repository.fileStore.deleteFile(existingFileName);
                            }
                        }
                        RepositoryEntry existingEntry2 = documentsByUrn.put(urnStr, entry);
                        if (existingEntry2 != null) {
                            Logs.warning("duplicate entry in repository for URN =" + urnStr);
                        }
                    }
                }
                addToIndexes(entry, true);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        if ( tempCount > 0 ) {
            Logs.warning("Deleted "+tempCount+" files from "+fileStore.getFullPath("")+"  that were accidentally created due to bug in version 2.5.4 sample document importing.");
        }
    }

    /**
     * Maps a file key back to a URN string. Special keys give null, and "u.x" gives
     * "urn:local:.:x". Otherwise the text before the second-to-last dot is returned: "abc.d.e"
     * gives "abc", while "a.b.c" gives null because that dot sits at index 1.
     */
    static String urnFromFileName(String key) {
        if ( key.startsWith(SPECIAL_ELEMENT_PREFIX) || key.startsWith(STRONG_PREFIX) ) return null;
        if ( key.startsWith(LOCAL_KEY_PREFIX) ) return LOCAL_URN_PREFIX+key.substring(LOCAL_KEY_PREFIX.length());
        final int dot = key.lastIndexOf('.');
        if ( dot <= 1 ) return null;
        final int dot2 = key.lastIndexOf('.',dot-1);
        if ( dot2 <= 1 ) return null;
        return key.substring(0, dot2);
    }

    /**
     * Deletes the entry's current file and any .new or .old leftovers, building the name from the
     * entry's flags and count. Runs under the tree lock.
     */
    private void removeEntryFiles(String id, RepositoryEntry entry) throws IOException {
        synchronized(getLock()) {
            String name = entryPathFor(id, entry);
            deleteFileIfExists(fileStore, name+".old");
            deleteFileIfExists(fileStore, name+".new");
            deleteFileIfExists(fileStore, name);
        }
    }

    /**
     * Leftover .new and .old files are deleted rather than moved, and a missing current file is
     * skipped without error.
     */
    private void moveEntryFiles(String id, DirectoryRepository newRepositoryToMoveTo, RepositoryEntry entry) throws IOException {
        synchronized(getLock()) {
            String name = entryPathFor(id, entry);
            deleteFileIfExists(fileStore, name+".old");
            deleteFileIfExists(fileStore, name+".new");
            if ( fileStore.exists(name) ) {
                fileStore.moveFile(name, newRepositoryToMoveTo.fileStore);
            }
        }
    }

    /**
     * Asks the search index to rebuild, passing a confirmation message whose middle text depends
     * on whether new search fields exist.
     */
    @Override
    public void rebuildSearchIndex() {
        String rebuildIndexMessage = "<html><b>Rebuilding the search index can take a long time.</b><br><br>" +
        (searchIndex.hasNewSearchFields() ? "Rebuilding your Local Documents search index will allow you to search documents based on newly-introduced search fields. " +
                "However, this process can take several minutes and you won't be able to search your database until it completes."
                :
                "This option should only be used if you believe your search index has become corrupted, or if you have " +
                "manually modified the contents of your Local Documents on disk.") +
                "<br><br>Are you sure you want to rebuild your search index?</html>";
        searchIndex.rebuild(rebuildIndexMessage);
    }

    @Override
    public boolean canRebuildSearchIndex() {
        return true;
    }

    /**
     * With delete true, removes every document file of this folder and of its subfolders from the
     * search index; with false, it re-adds them under their current path. Moves and renames call
     * it before and after, so index entries follow the new path. Only names ending in .xml or .g
     * match, so .zip and .gz files are skipped. A folder that is not indexed returns at once, and
     * its subtree is skipped with it.
     */
    void refreshIndex(boolean delete) throws IOException {
        if (!isIndexed()) return;
        synchronized(getLock()) {
            List<String> list = fileStore.listFiles();
            for (String subName : list) {
                if ( subName.endsWith(".xml") || subName.endsWith(".g")) {
                    String key = documentKeyFromFileName(subName);
                    String path2 = getPath();
                    if ( delete ) {
                        this.searchIndex.removeDocument(key);
                    } else {
                        this.searchIndex.indexDocument(null, path2, key);
                    }
                }
            }
            for(Repository child : getChildren()) {
                ((DirectoryRepository)child).refreshIndex(delete);
            }
        }
    }

    @Override
    public QueryField[] getSearchFields() {
        return searchIndex.getSearchFields();
    }

    @Override
    public void addSearchIndexListener(SimpleListener l) {
        searchIndex.addListener(l);
    }

    /**
     * Returns true only when a file existed and was deleted.
     */
    private static boolean deleteFileIfExists(FileStore fs, String name) throws IOException {
        if (fs.exists(name)) {
            fs.deleteFile(name);
            return true;
        }
        return false;
    }

    private static void renameFile(FileStore fs, String oldFile, String newFile) throws IOException {
        fs.renameFile(oldFile, newFile);
    }

    /**
     * Reads under the tree lock so that no write in this tree can rename the same files mid-read.
     */
    private Element readElement(String name, ProgressListener progress, Compression compression) throws IOException, JDOMException {
        synchronized(getLock()) {
            return readElement(fileStore, name, progress, compression);
        }
    }

    /**
     * One builder serves all repositories, so readElement synchronizes on it around each parse.
     */
    final private static FastSaxBuilder xmlBuilder = new FastSaxBuilder();
    /**
     * A local URN "urn:local:.:x" is stored as key "u.x". "s." marks strongly stored special
     * elements, and "s.urn:local:.:x" becomes "s.u.x" (see saveNewEntry and alternateIdFor).
     */
    private static final String LOCAL_URN_PREFIX = "urn:local:.:";
    private static final String LOCAL_KEY_PREFIX = "u.";
    private static final String STRONG_PREFIX = "s.";
    private static final String STRONG_LOCAL_URN_PREFIX = "s.urn:local:.:";
    private static final String STRONG_LOCAL_KEY_PREFIX = "s.u.";

    /**
     * Adds the file's full path to the message of any error. A FileNotFoundException keeps its own
     * type, so loadElementForDocument can still treat a missing file as absent when it is not
     * required.
     */
    static Element readElement(FileStore fileStore, String name, ProgressListener progress, Compression parseXml) throws IOException, JDOMException {
        try {
            return readElement(fileStore, name, progress, parseXml, strictParsing);
        } catch (IOException e) {
            String className = fileStore.getFullPath(name);
            IOException e2 = new IOException(e.getMessage()+" "+className);
            if ( e instanceof FileNotFoundException ) {
                e2 = new FileNotFoundException(e2.getMessage());
            }
            e2.initCause(e);
            throw e2;
        } catch (JDOMException e) {
            String className = fileStore.getFullPath(name);
            throw new JDOMException(e.getMessage()+" "+className, e);
        }
    }

    /**
     * Reads one entry file into a JDOM element, first finishing any interrupted write. A leftover
     * .new is an unfinished write and is deleted. A leftover .old means a write stopped before its
     * final delete, so the .old copy is put back as the current file. Input is then opened as ZIP,
     * GZIP or plain, with progress measured on the stored length. It is parsed from the stream, or
     * from text when the last flag is set.
     */
    private static Element readElement(FileStore fileStore, String key, ProgressListener progress, Compression originalCompression, boolean unzip) throws IOException, JDOMException {
        long timeStart = System.currentTimeMillis();
        InputStream stream = null;
        ZipFile zipFile = null;
        try {
            // completes previous incomplete transactions
            String newName = key+".new";
            String oldName = key+".old";
            deleteFileIfExists(fileStore, newName);
            if (fileStore.exists(oldName)) {
                deleteFileIfExists(fileStore, key);
                renameFile(fileStore, oldName, key);
            }

            long unCompressedLength = -1;
            long compressedLength = -1;

            // A ZIP file holds one entry, which writeElement names a.xml. Only the first entry is
            // read, and its size is used as the length hint for the parser.
            if (originalCompression == Compression.ZIP) {
                zipFile = new ZipFile(fileStore.getFullPath(key));
                ZipEntry entry = (ZipEntry)zipFile.entries().nextElement();
                unCompressedLength = entry.getSize();
                compressedLength = unCompressedLength;
                stream = new BufferedInputStream(zipFile.getInputStream(entry));
            } else {
                compressedLength = fileStore.length(key);
                unCompressedLength = compressedLength;      // we need this field to read when there is no compression
                stream = fileStore.openInputStream(key);
            }

            ProgressInputStream input = new ProgressInputStream(progress, stream, compressedLength);
            input.setSuppressFailureOnClose(true);
            stream = input;

            // The GZIP size is unknown before reading, so the length hint is reset to -1.
            if (originalCompression == Compression.GZIP) {
                stream = new GZIPInputStream(stream);
                stream = new BufferedInputStream(stream);
                unCompressedLength = -1;
            }


            final long st2 = System.currentTimeMillis();
            Document doc;
            synchronized(xmlBuilder) {
                // Empty text or text made only of NUL characters marks a broken file, which is
                // deleted while null is returned.
                if ( unzip ) {
                    String string = StringUtilities.getTextFromInputStream(stream, false);
                    boolean empty = isAllNulChars(string);
                    if ( empty) {
                        stream.close();
                        // delete the broken file
                        deleteFileIfExists(fileStore, key);
                        return null;
                    }
                    if ( skipParsing ) return null;
                    StringReader reader = new StringReader(string);
                    doc = xmlBuilder.build(reader, unCompressedLength);
                } else {
                    try {
                        doc = xmlBuilder.build(stream, unCompressedLength);
                    } catch (JDOMParseException e) {
                        String msg = e.getMessage();
                        // A line-1 parse error about a NUL character triggers a re-read through
                        // the text path, which deletes a file made only of NULs and returns null.
                        // Any other parse error propagates.
                        if (msg != null && (msg.startsWith("Error on line 1: Illegal XML character: 0x0\n") || msg.startsWith("Error on line 1: Unexpected end of file after null"))) {
                            stream.close();
                            return readElement(fileStore, key, progress, originalCompression, true);
                        }
                        throw e;
                    }
                }
            }
            final long st3 = System.currentTimeMillis();
            if(st3-st2 >= 0) {
            }

            if (doc != null) {
                return doc.getRootElement();
            }
            return null;
        } finally {
            // Timing and counts are recorded even when reading fails. Close errors are ignored so
            // they cannot hide the exception being thrown.
            xmlReadTimeMillis += System.currentTimeMillis() - timeStart;
            xmlReadCount++;
            if (stream != null) {
                try {
                    stream.close();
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
     * Returns true for an empty string too, because the loop then finds no character to reject.
     */
    private static boolean isAllNulChars(String string) {
        int len = string.length();
        for(int i=0; i<len;i++) {
            if ( string.charAt(i) != 0 ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Writes an entry under the name built from its new flags (name1) and passes the name from its
     * old flags (name2), so writeElement can move the previous file aside even when the unread
     * state or count changed its name. For an encoded key E, marking a read document unread writes
     * "E.U.g" while "E.g" becomes the backup. Callers must have set the busy flag, or
     * IllegalStateException is thrown. File data is handled only when an annotated document is
     * given, keyed by its URN.
     */
    private void writeEntry(String newID, Element element, boolean unread, int referenceCount, Compression compression,
                            boolean oldUnread, int oldReferenceCount, Compression oldCompression, ProgressListener progress, AnnotatedPluginDocument annotatedPluginDocument, RepositoryEntry entry2) throws IOException {
        synchronized(getLock()) {
            if ( !isBusy() ) throw new IllegalStateException();
            boolean hasXmlSuffix = entry2 != null && entry2.hasXmlSuffix();
            boolean hasRefSuffix = entry2 != null && entry2.hasRefSuffix();
            // For an existing entry, the history layout is taken from the folder that owns the
            // entry.
            boolean forHistory = entry2 != null ? entry2.repository.inDocumentHistory : inDocumentHistory;
            String name1 = buildEntryPath(newID, unread, referenceCount, compression, hasXmlSuffix, hasRefSuffix, forHistory);
            String name2 = buildEntryPath(newID, oldUnread, oldReferenceCount, oldCompression, hasXmlSuffix, hasRefSuffix, forHistory);
            FileDataStore fileDataStorePrivate = null;
            String annotatedPluginDocumentKey = null;
            if ( annotatedPluginDocument != null ) {
                fileDataStorePrivate = getFileDataStore();
                annotatedPluginDocumentKey = additionalXmlKeyFor(annotatedPluginDocument);
            }
            writeElement(element, fileStore, name1, name2, compression, progress, fileDataStorePrivate, annotatedPluginDocumentKey);
        }
    }

    /**
     * Writes without file-data handling; used for files such as version.txt.
     */
    static void writeElement(Element element, FileStore fileStore, String name1, String name2, Compression compression, ProgressListener progress) throws IOException {
        writeElement(element, fileStore, name1, name2, compression, progress, null, null);
    }

    /**
     * Writes the element to name1+".new", renames the current file (name1, or name2 when only the
     * old name exists) to name1+".old", renames .new to name1, then deletes .old. If this is
     * interrupted, the files left are resolved by readElement and collectEntryFiles. With a
     * file-data key, each element's xmlFileData path is copied into the file data store and
     * replaced by the stored file's name. Files of the key that are no longer referenced are
     * removed at the end.
     */
    static void writeElement(Element element, FileStore fileStore, String name1, String name2, Compression compression, ProgressListener progress, final FileDataStore fileDataStore,
                             final String annotatedPluginDocumentKey) throws IOException {
        // Starts as every file stored for this key. Each file still referenced during output is
        // taken off the list, and what remains is removed after the write.
        final List<File> fileDataToRemove;
        if(annotatedPluginDocumentKey == null) {
            fileDataToRemove = null;
        }
        else {
            fileDataToRemove = new ArrayList<>(fileDataStore.getFiles(annotatedPluginDocumentKey));
        }

        String oldName = name1+".old";
        String newName = name1+".new";

        // A stale .old from an earlier write is removed first, so the current file can be renamed
        // to that name below.
        deleteFileIfExists(fileStore, oldName);

        OutputStream stream = fileStore.openOutputStream(newName);

        final AtomicBoolean skipProgress = new AtomicBoolean(false);
        final AtomicLong totalFileLength = new AtomicLong(0);
        final AtomicReference<ProgressListener> currentFileDataProgress = new AtomicReference<>();
        final AtomicReference<Long> currentFileDataLength = new AtomicReference<>(0L);
        // The attribute hook runs twice per write when progress is shown. In the measuring pass,
        // with skipProgress true, it only adds file lengths to totalFileLength. In the real pass
        // it stores or reuses each referenced file and gives the copy a share of progress by size:
        // files of 30 and 70 bytes get 0 to 0.3 and 0.3 to 1.0.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)) {
            @Override
            protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces) throws IOException {
                Attribute fileDataAttribute;
                if(annotatedPluginDocumentKey != null && !attributes.isEmpty() && (fileDataAttribute = parent.getAttribute("xmlFileData")) != null) {
                    List<Attribute> modifiedAttributes = new ArrayList<Attribute>();
                    String fileDataPath = fileDataAttribute.getValue();
                    File oldFile = new File(fileDataPath);
                    long fileLength = oldFile.length();

                    if(skipProgress.get()) {
                        totalFileLength.set(totalFileLength.get() + fileLength);
                    }
                    else {
                        ProgressListener priorListener = currentFileDataProgress.get();

                        ProgressListener subTask;
                        if(fileLength > 0) {

                            assert priorListener != null;

                            long priorLength = currentFileDataLength.get();
                            double previousEnd = (priorLength)/(double)totalFileLength.get();
                            double end = (priorLength + fileLength)/(double)totalFileLength.get();
                            currentFileDataLength.set(priorLength + fileLength);
                            subTask = new SubProgressListener(previousEnd, end, priorListener);
                        }
                        else {
                            subTask = ProgressListener.EMPTY;
                        }

                        File file;
                        // A file already held for this key is kept as it is and taken off the
                        // removal list; any other file is copied into the store.
                        if(fileDataStore.contains(oldFile, annotatedPluginDocumentKey)) {
                            fileDataToRemove.remove(oldFile);
                            file = oldFile;
                        }
                        else {
                            file = fileDataStore.store(oldFile, annotatedPluginDocumentKey, subTask);
                        }

                        // Cancelling during a copy aborts before any rename, so the current file
                        // stays in place. The partial .new file is deleted by the next read or
                        // load.
                        if(subTask.isCanceled()) {
                            throw new IOException("Cancelled");
                        }

                        // The written attribute holds only the stored file's name. getElementById
                        // turns it back into a full path through resolveXmlFileDataPaths.
                        for(Object attr : attributes) {
                            Attribute attribute = (Attribute) attr;
                            if(attribute.getName().equals("xmlFileData")) {
                                attribute = new Attribute("xmlFileData", file.getName());
                            }
                            modifiedAttributes.add(attribute);
                        }
                        attributes = modifiedAttributes;
                    }
                }
                super.printAttributes(out, attributes, parent, namespaces);
            }
        };

        // ZIP output holds one entry named a.xml, which readElement reads back as the first entry.
        if ( compression == Compression.GZIP ) {
            stream = new GZIPOutputStream(stream);
        } else if ( compression == Compression.ZIP ) {
            ZipOutputStream zipOutputStream = new ZipOutputStream(stream);
            zipOutputStream.putNextEntry(new ZipEntry("a.xml"));
            stream = zipOutputStream;
        }

        // With a real listener, a tenth of the progress goes to measuring the XML size (weights 1
        // and 9) and the rest to writing. If the measuring pass found file data, the rest is split
        // in two: one part for the XML stream and one for the file copies. Without a listener,
        // file copies use an empty listener.
        if(progress != null && progress != ProgressListener.EMPTY) {

            CompositeProgressListener subProgress = new CompositeProgressListener(progress, new double[] {1.0, 9.0});

            skipProgress.set(true);
            long baseLength = XmlUtilities.getXmlStringSize(element, outputter, subProgress, false);
            skipProgress.set(false);

            subProgress.beginNextSubtask();

            ProgressListener fileDataProgress = subProgress;
            if(totalFileLength.get() > 0) {
                List<ProgressListener> fileDataProgresses = ProgressListener.createSplitProgress(subProgress, 2);
                fileDataProgress = fileDataProgresses.get(0);
                currentFileDataProgress.set(fileDataProgresses.get(1));
            }
            ProgressOutputStream pis = new ProgressOutputStream(stream, fileDataProgress, baseLength, sizeThreshold);
            stream = new BufferedOutputStream(pis);
        }
        else {
            currentFileDataProgress.set(ProgressListener.EMPTY);
        }

        outputter.output(element, stream);
        stream.close();

        // The previous version is kept as .old until the new one is in place. name2 covers a
        // previous file whose name differed because its flags changed.
        if (fileStore.exists(name1)) {
            renameFile(fileStore, name1, oldName);
        } else if (name2 != null && fileStore.exists(name2)) {
            renameFile(fileStore, name2, oldName);
        }

        renameFile(fileStore, newName, name1);
        deleteFileIfExists(fileStore, oldName);

        // Unreferenced file data is removed only after the rename, so a failed write keeps the
        // files that the current version still points to.
        if(fileDataToRemove != null) {
            fileDataStore.removeFiles(annotatedPluginDocumentKey, fileDataToRemove);
        }
    }

    /**
     * Returns the element part of a fresh unique local URN, which is used as a new key.
     */
    private static String newLocalUrn() {
        URN urn = URN.generateUniqueLocalURN();
        return urn.element;
    }

    /**
     * Chooses the key for a new entry and writes it with no previous name. "s.urn:local:.:x"
     * becomes "s.u.x", and other "s." prefixes stay as given. "urn:local:.:x" becomes "u.x" when
     * that URN is not yet registered. Any other prefix gets "." and a fresh local URN element
     * appended, so "p" becomes "p." followed by that element. The chosen key is returned.
     */
    private String saveNewEntry(Element e, String prefix, boolean unread, int referenceCount, Compression compression, ProgressListener progress, AnnotatedPluginDocument annotatedPluginDocument ) throws RepositoryException {
        synchronized(getLock()) {
            try {
                String id;
                if ( prefix.startsWith(STRONG_PREFIX)) {
                    if ( prefix.startsWith(STRONG_LOCAL_URN_PREFIX)) {
                        id = STRONG_LOCAL_KEY_PREFIX+prefix.substring(STRONG_LOCAL_URN_PREFIX.length());
                    } else {
                        id = prefix;
                    }
                } else if ( prefix.startsWith(LOCAL_URN_PREFIX) && !documentsByUrn.containsKey(urnFromFileName(prefix)) ) {
                    id = LOCAL_KEY_PREFIX+prefix.substring(LOCAL_URN_PREFIX.length());
                } else {
                    id = prefix+"."+newLocalUrn();
                }

                writeEntry(id, e, unread, referenceCount, compression, false, 0, Compression.NONE, progress, annotatedPluginDocument, null);
                return id;
            } catch (IOException e1) {
                throw new RepositoryException(e1);
            }
        }
    }


    /**
     * A visible folder counts as deleted when its database has no parent service, or when an
     * ancestor up to the projects root counts as deleted. The documents-only-referenced folder,
     * hidden folders and the projects root never count.
     */
    public boolean isDeleted() {
        if ( isDocumentsOnlyReferencedFolder() ) return false;
        if ( !isUserVisibleFolder() ) return false;
        if ( isProjectsRoot() ) return false;
        if ( getDatabase().getParentService() == null ) return true;
        DirectoryRepository r2 = (DirectoryRepository)getParent();
        return r2 != null && r2.isDeleted();
    }

    /**
     * Looks up the entry by URN across the whole tree and lets the entry's owning folder do the
     * move, since the files and counts belong to that folder rather than to this one.
     */
    @Override
    public void moveDocument(AnnotatedPluginDocument document, Repository newRepository) throws RepositoryException {
        try {
            setBusy(true);
            if (!(newRepository instanceof DirectoryRepository)) {
                throw new RepositoryException("destination is not a DirectoryRepository");
            }
            synchronized (getLock()) {
                if ( ((DirectoryRepository)newRepository).isDeleted() ) throw new RepositoryException("Can't move documents to deleted folders");
                RepositoryEntry entry = findEntry(document);
                if ( entry == null ) {
                    throw new RepositoryException("document "+document.getURN()+" is not in the repository");
                }
                entry.repository.moveEntry(entry, document, (DirectoryRepository) newRepository);
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Moves the entry's file on disk, then releases it from this folder without deleting anything,
     * which drops counts and search-index entries here. The same document object is then re-added
     * to the destination with the existing entry, so counts and index are updated there. Finally
     * the folder view properties in the old folder are dropped. documentsByUrn keeps the original
     * entry object, whose repository field releaseEntry has pointed at the destination.
     */
    void moveEntry(RepositoryEntry entry, AnnotatedPluginDocument document, DirectoryRepository newRepositoryToMoveTo) throws RepositoryException {
        DirectoryRepository originalRepository = null;
        try {
            synchronized(getLock()) {
                logger.fine("move");
                setBusy(true);
                ensureOpen();

                try {
                    moveEntryFiles(entry.id, newRepositoryToMoveTo, entry);
                } catch (IOException e1) {
                    throw new RepositoryException(e1);
                }
                originalRepository = entry.repository;
                releaseEntry(entry, document, newRepositoryToMoveTo, true);
                newRepositoryToMoveTo.addDocumentInternal(document, entry, null, ProgressListener.EMPTY, null);
                originalRepository.removeFolderViewProperties(entry.getUrnString());
            }
        } finally {
            // Search-index changes are committed even if the move fails part way.
            searchIndex.commitChanges();
            setBusy(false);
        }
    }

    @Override
    public boolean canMoveTo(Repository newRepositoryToMoveTo) {
        try {
            checkCanMove(newRepositoryToMoveTo);
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Rules for moving a whole folder. The destination must be another DirectoryRepository under
     * the same root, must not be this folder, its parent or a descendant, and must not already
     * hold a folder of this name. This folder must have a parent, be user-visible and not be the
     * search results root.
     */
    private void checkCanMove(Repository a2) throws RepositoryException {
        if (!(a2 instanceof DirectoryRepository)) {
            throw new RepositoryException("can't move repositories to a non DirectoryRepository");
        }
        final DirectoryRepository newRepositoryToMoveTo = (DirectoryRepository)a2;

        if (a2 == this) {
            throw new RepositoryException(" can't move repository to itself");
        }

        if (newRepositoryToMoveTo.getChild(getName()) != null) {
            throw new RepositoryException("a folder with this name already exists in the destination");
        }

        if (newRepositoryToMoveTo.rootRepository != rootRepository) {
            throw new RepositoryException(" can only move repositories between repositories with the same root");
        }

        if (parent == null) {
            throw new RepositoryException(" can't move repositories without parents");
        }

        if (a2 == parent) {
            throw new RepositoryException(" can't move repository to its parent");
        }
        if (!isUserVisibleFolder()) {
            throw new RepositoryException(" can't move hidden folders");
        }

        if ( isAncestorOf(newRepositoryToMoveTo) ) {
            throw new RepositoryException("can't move into a child of mine");
        }
        if ( isSearchResultsRoot() ) throw new RepositoryException("can't move the search results folder");
    }

    /**
     * Order matters. Index entries are removed under the old path, the folder moves on disk, and
     * loaded documents are stashed by clearMoveState. A fresh repository for the moved folder,
     * obtained from the new parent's getChild, then re-indexes under the new path. If the disk
     * move fails, the old index entries are restored before the error is rethrown.
     */
    @Override
    public void moveTo(Repository a2) throws RepositoryException {
        checkCanMove(a2);
        final DirectoryRepository newRepositoryToMoveTo = (DirectoryRepository)a2;
        try {
            refreshIndex(true);
            parent.fileStore.moveFolder(getName(), newRepositoryToMoveTo.fileStore);
            clearMoveState();
            parent = newRepositoryToMoveTo;
            DirectoryRepository result = (DirectoryRepository)newRepositoryToMoveTo.getChild(getName());
            result.refreshIndex(false);
        } catch (IOException e) {
            try {
                // ROLLBACK
                refreshIndex(false);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new RepositoryException(e);
        } finally {
            searchIndex.commitChanges();
        }
    }

    private void logReferenceCounts() {
        synchronized(getLock()) {
            {
                int documentCount = 0;
                for(RepositoryEntry r : documentsByUrn.values()) {
                    AnnotatedPluginDocument doc = r.getDocument();
                    if (doc != null) ++documentCount;
                }
                Logs.info("logDocumentReferenceCount 1="+ documentCount+"/"+documentsByUrn.size());
            }

            SystemUtilities.isAvailableMemoryLessThan(500);
            {
                int documentCount = 0;
                for(RepositoryEntry r : documentsByUrn.values()) {
                    AnnotatedPluginDocument doc = r.getDocument();
                    if (doc != null) ++documentCount;
                }
                Logs.info("logDocumentReferenceCount 2="+ documentCount+"/"+documentsByUrn.size());
            }
        }
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws RepositoryException {
        return addDocumentWithProperties(document, null, progress, null);
    }

    /**
     * Holds the busy flag for the whole add. urnToUse, when given, goes to
     * createAnnotatedPluginDocument. folderViewProperties are stored in this folder's folder view,
     * if it has one.
     */
    public AnnotatedPluginDocument addDocumentWithProperties(AnnotatedPluginDocument document, Map<String, Object> folderViewProperties, ProgressListener progress, final URN urnToUse) throws RepositoryException {
        try {
            setBusy(true);
            return addDocumentInternal(document, null, folderViewProperties, progress, urnToUse);
        } finally {
            setBusy(false);
        }
    }

    /**
     * Moves to the next progress slice, then stops the batch with a "Canceled"
     * DatabaseServiceException if the listener was cancelled.
     */
    private void advanceProgress(final CompositeProgressListener progress) throws DatabaseServiceException {
        progress.beginSubtask();
        throwIfCancelled(progress);
    }


    private void throwIfCancelled(ProgressListener progress) throws DatabaseServiceException {
        if ( progress.isCanceled() ) {
            throw new DatabaseServiceException("Canceled", false);
        }
    }

    /**
     * Adds a batch under one lock, each document to its own destination folder, or to
     * documents-only-referenced when no destination is given. For each document it serializes the
     * plugin document, stores it in originalDocuments, and points the document at that copy
     * through a lazy element provider. It then writes the annotated XML into the destination with
     * an attribute naming the original key, updates counts and the search index, registers the
     * entry, saves both kinds of additional XML and notifies listeners.
     */
    public void addDocuments(List<WritableDatabaseService.DocumentToAdd> toAdd, ProgressListener progress) throws DatabaseServiceException, RepositoryException {
        try {
            synchronized(getLock()) {
                setBusy(true);
                ensureOpen();
                final CompositeProgressListener baseProgress = new CompositeProgressListener(progress, toAdd.size());
                for (final WritableDatabaseService.DocumentToAdd documentToAdd : toAdd) {
                    // advance to the next progress amount
                    advanceProgress(baseProgress);
                    // Each document's share has three steps: serializing, saving the original, and
                    // everything after.
                    final CompositeProgressListener singleDocumentProgress = new CompositeProgressListener(baseProgress, 3);
                    LocalDatabaseService databaseService = (LocalDatabaseService) documentToAdd.getDestination();
                    if ( databaseService == null ) databaseService = getDocumentsOnlyReferencedDatabase();
                    DirectoryRepository toUse = databaseService.getRepository();
                    if (toUse.isDeleted()) {
                        throw new AddingToDeletedFolderException("Documents can not be added into deleted or moved folders.");
                    }
                    final AnnotatedPluginDocument annotatedDocument = documentToAdd.getDocument();

                    advanceProgress(singleDocumentProgress);
                    Element element = annotatedDocument.getPluginDocumentXml(singleDocumentProgress);


                    advanceProgress(singleDocumentProgress);

                    // Saving the original also adds one reference to each document this one
                    // strongly references.
                    final String originalSavedKey = saveOriginalDocument(element, "", annotatedDocument.getStronglyReferencedDocuments(), singleDocumentProgress, annotatedDocument);
                    advanceProgress(singleDocumentProgress);
                    // Once the cache is cleared, the plugin document is read on demand from the
                    // saved original through the provider below.
                    annotatedDocument.clearInternalDocumentCache();
                    final ElementProvider elementProvider = new ElementProvider() {
                        @Override
                        public Element getElement(ProgressListener progressListener) throws IOException {
                            try {
                                return getElementById(originalSavedKey, progressListener, annotatedDocument);
                            } catch (RepositoryException e) {
                                throw new IOException(e.getMessage(), e);
                            }
                        }
                    };
                    annotatedDocument.setPluginDocumentElementProvider(elementProvider, true);


                    // Entries are keyed by URN, so a URN already present anywhere in the tree
                    // stops the add with an unchecked exception.
                    if ( getProjectsRoot().containsDocument(annotatedDocument.getURN()) ) {
                        throw new RuntimeException("Should not happen since we specified to create a new URN above in createAnnotatedPluginDocument (URN="+annotatedDocument.getURN()+"). A possible cause of this is the time on this machine isn't going forward properly - likely if the URN(time) ends with lots of zeroes. Time is currently "+SystemUtilities.currentTimeMillis()+"/"+System.currentTimeMillis()+"/"+System.nanoTime());
                    }

                    String newKey = annotatedDocument.getURN().toString();

                    Element newElement = annotatedDocument.toXMLExcludingInternalPluginDocument();
                    boolean isUnread = annotatedDocument.isUnread();
                    newElement.setAttribute(ORIGINAL_DOCUMENT_REPOSITORY_ID_KEY, originalSavedKey);
                    String actualKeyUsed = toUse.saveNewEntry(newElement, newKey, isUnread, 0, Compression.NONE, singleDocumentProgress, null);
                    throwIfCancelled(singleDocumentProgress);

                    toUse.adjustDocumentCount(1);
                    if (isUnread) {
                        toUse.adjustUnreadCount(1);
                    }
                    if (toUse.isIndexed()) {
                        searchIndex.indexDocument(annotatedDocument, toUse.getPath(), actualKeyUsed);
                    }

                    RepositoryEntry entry = toUse.createEntry(annotatedDocument, false, actualKeyUsed, originalSavedKey);
                    try {
                        saveAdditionalXml(annotatedDocument, false);
                        saveAdditionalXml(annotatedDocument, true);
                    } catch (IOException | DatabaseServiceException e) {
                        // If additional XML cannot be saved, the entry is released with no
                        // destination, which removes its files, original and counts, and no
                        // removal event is fired before the error is rethrown.
                        toUse.releaseEntry(entry, annotatedDocument, null, false);
                        throw e;
                    }
                    // Documents added with no destination are attached to the projects root's
                    // database.
                    annotatedDocument.setDatabase(documentToAdd.getDestination() == null ? getDefaultDatabase() : documentToAdd.getDestination());
                    toUse.fireDocumentAdded(annotatedDocument);
                    toUse.fireRepositoryChanged(toUse, RepositoryListener.ChangeType.CONTENT_CHANGED);
                }
            }
        } catch (IOException e) {
            throw new RepositoryException(e.getMessage(), e);
        } finally {
            searchIndex.commitChanges();
            setBusy(false);
        }
    }

    /**
     * Saves the document's in-memory additional XML, shared or per user, through this folder's
     * database or the default one.
     */
    private void saveAdditionalXml(AnnotatedPluginDocument document, boolean perUser) throws IOException, DatabaseServiceException {
        Map<String, Element> additionalXmlStuff = document.getAdditionalXml(perUser, ProgressListener.EMPTY);
        getDatabaseOrDefault().saveAdditionalPerDocumentXml(document, perUser, additionalXmlStuff, ProgressListener.EMPTY);
    }

    /**
     * Two paths. With existingEntry, a move, the document already has files in this folder, so
     * only counts, database, index and entry are updated. Without one, a new annotated document is
     * created (using urnToUse if given); its plugin XML is saved as an original and its annotated
     * XML is saved here. Both paths then index, register, record folder view properties and fire
     * documentAdded. The repository-changed event fires after the lock is released.
     */
    private AnnotatedPluginDocument addDocumentInternal(AnnotatedPluginDocument document, RepositoryEntry existingEntry, Map<String, Object> folderViewProperties, ProgressListener progress, final URN urnToUse) throws RepositoryException {
        try {
            synchronized(getLock()) {
                setBusy(true);
                if(isDeleted()) {
                    throw new AddingToDeletedFolderException("Documents can not be added into deleted or moved folders.");
                }
                ensureOpen();

                FolderViewDocument fvDoc = null;
                if (folderViewProperties != null) {
                    fvDoc = getFolderViewDocumentObject();
                }

                String originalKey;
                String actualKey;
                boolean adding = existingEntry == null;
                if (!adding) {
                    originalKey = existingEntry.originalDocumentId;
                    actualKey = existingEntry.id;
                    adjustDocumentCount(1);
                    if (document.isUnread()) {
                        adjustUnreadCount(1);
                    }
                    document.setDatabase(getDatabaseOrDefault());
                } else {


                    // The provider exists before the document and its saved key do, so both reach
                    // it through references that are filled below. It reads them only when the
                    // plugin document is actually requested.
                    final AtomicReference<String> originalSavedKey = new AtomicReference<String>(null);
                    final AtomicReference<AnnotatedPluginDocument> newAnnotatedDocument = new AtomicReference<AnnotatedPluginDocument>(null);
                    final ElementProvider elementProvider = new ElementProvider() {
                        @Override
                        public Element getElement(ProgressListener progressListener) throws IOException {
                            try {
                                return getElementById(originalSavedKey.get(), progressListener, newAnnotatedDocument.get());
                            } catch (RepositoryException e) {
                                e.printStackTrace();
                                throw new IOException(e.getMessage(), e);
                            }
                        }
                    };


                    // Receives the plugin-document XML produced while the annotated document is
                    // created; it is saved as the original below.
                    final AtomicReference<Element> pdElementEx = new AtomicReference<Element>(null);
                    try {
                        document = getProjectsRoot().getDatabase().createAnnotatedPluginDocument(document, elementProvider, pdElementEx, urnToUse);
                        newAnnotatedDocument.set(document);
                        document.setDatabase(getDatabaseOrDefault());
                    } catch (DatabaseServiceException e) {
                        throw new RepositoryException(e);
                    }

                    Element pluginDocumentElement = pdElementEx.get();

                    originalKey = saveOriginalDocument(pluginDocumentElement, "", document.getStronglyReferencedDocuments(), progress, document);
                    if(originalKey == null) {
                        throw new RuntimeException("addOriginalDocument should throw a RepositoryException instead of returning null");
                    }
                    originalSavedKey.set(originalKey);

                    if ( getProjectsRoot().containsDocument(document.getURN()) ) {
                        throw new RuntimeException("Should not happen since we specified to create a new URN above in createAnnotatedPluginDocument (URN="+document.getURN()+"). A possible cause of this is the time on this machine isn't going forward properly - likely if the URN(time) ends with lots of zeroes. Time is currently "+SystemUtilities.currentTimeMillis()+"/"+System.currentTimeMillis()+"/"+System.nanoTime());
                    }

                    String newKey = document.getURN().toString();

                    // The annotated file stores everything except the plugin document, plus the
                    // attribute naming the original's key. It starts with reference count 0 and no
                    // compression.
                    Element newElement = document.toXMLExcludingInternalPluginDocument();
                    boolean isUnread = document.isUnread();
                    newElement.setAttribute(ORIGINAL_DOCUMENT_REPOSITORY_ID_KEY, originalKey);
                    String actualKeyUsed = saveNewEntry(newElement, newKey, isUnread, 0, Compression.NONE, ProgressListener.EMPTY, null);
                    adjustDocumentCount(1);
                    if (isUnread) {
                        adjustUnreadCount(1);
                    }
                    actualKey = actualKeyUsed;
                }
                if (isIndexed()) {
                    searchIndex.indexDocument(document, getPath(), actualKey);
                }
                createEntry(document, !adding, actualKey, originalKey);
                if (fvDoc != null) {
                    fvDoc.getFolderView().addDocumentProperties(document.getURN(), folderViewProperties);
                    getFolderViewDocument().saveDocument();
                    Logs.fine("After saving folderView: "+fvDoc.getName());
                }
                fireDocumentAdded(document);
            }
            fireRepositoryChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
        } finally {
            searchIndex.commitChanges();
            setBusy(false);
        }
        return document;
    }

    @Override
    public boolean containsDocument(URN key) throws RepositoryException {
        // A null URN is never contained. documentsByUrn is shared, so this answers for the whole
        // tree, not just this folder.
        if (key==null) return false;
        return documentsByUrn.get(key.toString()) != null;
    }




    /**
     * Returns whether the document with this URN is stored in this folder.
     * @param urn the URN to check
     * @return whether its entry belongs to this folder
     */
    public boolean isRegisteredDocument(URN urn) {
        if(urn == null) {
            return false;
        }
        // The URN map is shared by the tree, so the entry's ID must also be in this folder's own
        // map for the document to count as stored here.
        RepositoryEntry entry = documentsByUrn.get(urn.toString());
        return entry != null && documentsById.containsKey(entry.id);
    }

    @Override
    public List<String> listChildFolderNames() throws RepositoryException {
        synchronized(getLock()) {
            return fileStore.listFolders();
        }
    }

    /**
     * Opens or creates the subfolder on disk and attaches a new repository, which loads its
     * entries at once. A missing folder gives null when not creating; a folder that cannot be
     * created throws.
     */
    @Override
    protected AbstractRepository loadChild(String s, boolean create) throws RepositoryException {
        checkOpen();
        try {
            FileStore child;
            if (create) {
                child = fileStore.createFolder(s);
            } else {
                child = fileStore.getFolder(s);
            }
            if (child == null) {
                if (!create) return null;
                throw new RepositoryException("failed to create "+s);
            }
            DirectoryRepository newR = new DirectoryRepository();
            newR.attach(this, child, s);
            return newR;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Counts come from loadEntries and the adjust calls, without scanning the disk.
     */
    @Override
    protected int countUnreadDocuments() throws RepositoryException {
        return visibleUnreadCount;
    }

    @Override
    protected int countDocuments() throws RepositoryException {
        return visibleEntryCount;
    }

    /**
     * Built from folder names up to the root, for example "data/projects/A". It is used as the
     * search-index path and in the system-folder checks.
     */
    @Override
    public String getPath() {
        if ( parent == null ) return folderName;
        return parent.getPath()+"/"+folderName;
    }



    /**
     * The projects root is named from the database's root unique ID. "LocalDocuments2" to
     * "LocalDocuments4" give "Local 2" to "Local 4", plus notes about deleted-items handling and
     * batch efficiency. Any other ID gives plain "Local" with no notes. The search results root
     * shows as "Searches".
     */
    @Override
    public String getDisplayName() {
        if(isProjectsRoot()) {
            String name;
            if(localDatabase.getRootUniqueId().equals("LocalDocuments2")) {
                name = localName + " 2";
            }
            else if (localDatabase.getRootUniqueId().equals("LocalDocuments3")) {
                name = localName + " 3";
            }
            else if (localDatabase.getRootUniqueId().equals("LocalDocuments4")) {
                name = localName + " 4";
            }
            else {
                return localName;
            }
            if(getDatabase().getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.None) {
                name = name + " (no deleted items)";
            }
            if(getDatabase().getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.CustomHandling) {
                name = name + " (custom deleted items)";
            }
            if(!getDatabase().implementsEfficientBatchMethods()) {
                name = name + " (not batch efficient)";
            }
            return name;
        }
        else {
            return isSearchResultsRoot() ? "Searches" : folderName;
        }
    }

    @Override
    protected String getName() {
        return folderName;
    }

    @Override
    public Repository getParent() {
        return parent;
    }

    /**
     * Takes a file key and turns it into a URN with urnFromFileName; getDocumentById below takes
     * the URN string directly.
     */
    public AnnotatedPluginDocument getDocumentByKey(String key) throws RepositoryException {
        try {
            setBusy(true);
            return loadDocument(documentsByUrn, urnFromFileName(key));
        } finally {
            setBusy(false);
        }
    }

    public AnnotatedPluginDocument getDocumentById(String key) throws RepositoryException {
        try {
            setBusy(true);
            return loadDocument(documentsByUrn, key);
        } finally {
            setBusy(false);
        }
    }

    /**
     * Returns null when the key has no registered entry, or when the stored URN string cannot be
     * parsed, which is also reported.
     */
    public URN getUrn(String key) {
        String id = urnFromFileName(key);
        RepositoryEntry entry = documentsByUrn.get(id);
        if ( entry == null ) {
            return null;
        }
        try {
            return new URN(entry.getUrnString());
        } catch (MalformedURNException e) {
            ErrorUtilities.reportError("Malformed URN in repository", e);
            return null;
        }
    }
    /**
     * Registers an entry for a loaded document. It caches the document and maps its URN, except
     * with addReferenceOnly (a move), where the URN already maps to the moved entry. It then adds
     * the entry to the ID indexes and records the annotated and plugin file paths as temporary
     * fields on the document.
     */
    private RepositoryEntry createEntry(AnnotatedPluginDocument annotatedDocument, boolean addReferenceOnly, String key, String originalKey) {
        RepositoryEntry entry = new RepositoryEntry(this, annotatedDocument, key, originalKey);
        addToStrongCache(annotatedDocument, entry);
        if (!addReferenceOnly) {
            documentsByUrn.put(annotatedDocument.getURN().toString(), entry);
        }
        addToIndexes(entry, false);
        String path = entryPathFor(entry.id, entry);
        annotatedDocument.setTemporaryFieldValue("annotatedDocumentLocation", fileStore.getFullPath(path));
        annotatedDocument.setTemporaryFieldValue("pluginDocumentLocation", describeEntryLocation(originalKey));
        return entry;

    }

    // remove from the indexes, don't update reference count, don't remove any files
    private void removeEntry(RepositoryEntry entry, boolean addReferenceOnly) {
        AnnotatedPluginDocument document = entry.getDocument();
        removeFromStrongCache(document);
        if (!addReferenceOnly) {
            documentsByUrn.remove(entry.getUrnString());
        }
        removeFromIndexes(entry.id);
    }

    /**
     * Falls back to a text naming the unknown key when originalDocuments has no such entry.
     */
    private String describeEntryLocation(String originalKey) {
        RepositoryEntry entry2 = originalDocumentsRepository.findEntryById(originalKey);
        if ( entry2 == null ) {
            return "unknown id "+originalKey;
        }
        String path = entryPathFor(entry2.id, entry2);
        return originalDocumentsRepository.fileStore.getFullPath(path);
    }

    /**
     * Returns the entry's cached document, or loads it once. A document stashed by clearMoveState
     * is reused with its original key; otherwise the owning folder reads the file. A null result
     * or a RepositoryException marks the entry as failed, so later calls return null without
     * reading again. Returns null when the URN has no entry.
     */
    private AnnotatedPluginDocument loadDocument(Map<String, RepositoryEntry> docsByUrn, String urnStr) throws RepositoryException {
        synchronized(getLock()) {
            RepositoryEntry entry = docsByUrn.get(urnStr);
            if (entry == null) {
                return null;
            }
            AnnotatedPluginDocument result = entry.getDocument();
            if ( !entry.isLoadFailed() && result == null) {
                try {
                    CachedDocument movedDocument = movedDocuments.get(entry.id);
                    if (movedDocument != null) {
                        result = movedDocument.document;
                        entry.originalDocumentId = movedDocument.documentKey;
                    }
                    if (result == null) {
                        result = entry.repository.loadEntryDocument(entry);
                    }
                    if (result == null) {
                        entry.setLoadFailed(true);
                    } else {
                        entry.setDocument(result);
                        result.setDatabase(entry.repository.getDatabaseOrDefault());
                    }
                } catch (RepositoryException e) {
                    entry.setLoadFailed(true);
                    throw e;
                }
            }
            addToStrongCache(result, entry);
            return result;
        }
    }

    @Override
    public AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException {
        try {
            setBusy(true);
            synchronized(getLock()) {
                return getDocumentById(urn.toString());
            }
        } finally {
            setBusy(false);
        }
    }

    @Override
    public Repository getRepositoryContaining(URN urn) {
        synchronized(getLock()) {
            RepositoryEntry entry = documentsByUrn.get(urn.toString());
            if (entry == null) {
                return null;
            }
            return entry.repository;
        }
    }
    /**
     * Browse queries never include subfolders. Other queries include them unless the
     * "includeSubfolders" extended option is false.
     */
    public static boolean includesSubfolders(Query query) {
        if ( query.isBrowse() ) {
            return false;
        }
        Object includeSubfolders = query.getExtendedOptionValue("includeSubfolders");
        return includeSubfolders != null ? (Boolean)includeSubfolders : true;
    }
    /**
     * Reattaches documents that clearMoveState stashed when this folder was moved or renamed. For
     * each of this folder's entries with a stashed document, the object is used if the entry has
     * none, the original key is restored, and the document is attached to this folder's database.
     * Handled IDs are removed after the loop, not while iterating. A stashed document that still
     * has a database is an illegal state.
     */
    public void applyPendingMoves() {
        synchronized(getLock()) {
            if (movedDocuments.isEmpty()) {
                return;
            }
            List<String> handledDocuments = new ArrayList<String>();
            for(Map.Entry<String, RepositoryEntry> entry : documentsById.entrySet()) {
                String id = entry.getKey();
                CachedDocument cached = movedDocuments.get(id);
                if(cached == null) {
                    continue;
                }
                handledDocuments.add(id);

                RepositoryEntry entry2 = entry.getValue();
                if (entry2.getDocument() == null) {
                    entry2.setDocument(cached.document);
                    DatabaseService previousDatabase = cached.document.getDatabase();
                    if ( previousDatabase != null ) {
                        throw new IllegalStateException("Database should be null for "+id+" name="+cached.document.getName()+" location="+previousDatabase.getUniqueID()+" newDatabase="+getDatabase().getUniqueID());
                    }
                }
                entry2.originalDocumentId = cached.documentKey;
                cached.document.setDatabase(getDatabase());
            }
            for (String id : handledDocuments) {
                movedDocuments.remove(id);
            }
        }
    }

    /**
     * Stashed documents are normally drained by setDatabase, so a non-empty map here is logged.
     */
    public void warnIfMovesPending() {
        if(!movedDocuments.isEmpty()) {
            Logs.warning("Either lots of folders are simultaneously being moved (including moving to trash), or we have a bug");
        }
    }

    /**
     * Prepares a folder tree for a move or rename. Each loaded document is detached from its
     * database and stashed with its original key under its entry ID; its URN mapping and cache
     * slot are dropped, and the folder view cache is reset. Children are handled recursively.
     * Documents not yet loaded only lose their URN mapping and are read again later.
     */
    private void clearMoveState() {
        for(RepositoryEntry entry : documentsById.values()) {
            AnnotatedPluginDocument annotatedPluginDocument = entry.getDocument();
            if (annotatedPluginDocument != null) {
                annotatedPluginDocument.setDatabase(null);
                movedDocuments.put(entry.id, new CachedDocument(annotatedPluginDocument, entry.originalDocumentId));
            }
            removeFromStrongCache(entry.getDocument());
            documentsByUrn.remove(entry.getUrnString());
        }
        for(AbstractRepository child : getChildren()) {
            ((DirectoryRepository)child).clearMoveState();
        }
        folderViewLoaded = false;
        folderViewChecked = false;
        cachedFolderView = null;
    }

    /**
     * Same sequence as moveTo: unindex under the old path, stash loaded documents, rename on disk,
     * then let the repository for the new name re-index.
     */
    @Override
    protected void renameChild(AbstractRepository child, final String newName) throws RepositoryException {
        Logs.info("Rename folder "+child.getPath()+" to "+newName);
        synchronized(getLock()) {
            DirectoryRepository child2 = (DirectoryRepository)child;
            try {
                child2.refreshIndex(true);
                child2.clearMoveState();
                fileStore.renameFolder(child.getDisplayName(), newName);
                DirectoryRepository child3 = (DirectoryRepository)getChild(newName);
                child3.refreshIndex(false);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * While true, releaseEntry and removeAllDocuments skip their repository-changed events.
     */
    private boolean deletingTree = false;
    /**
     * Empties a folder tree depth first, children before the folder itself. Each folder drops its
     * folder view reference before its documents are removed. Progress gets one slice per child
     * plus one for this folder. Cancelling stops the walk and can leave parts of the tree
     * undeleted.
     */
    private void removeChildren(ProgressListener progress) throws RepositoryException {
        deletingTree = true;
        Collection<AbstractRepository> children = getChildren();
        CompositeProgressListener progress3= new CompositeProgressListener(progress, children.size()+1);
        for(AbstractRepository folder : children) {
            progress3.beginSubtask();
            if ( progress.isCanceled() ) break;
            DirectoryRepository child = (DirectoryRepository)folder;
            // first the children
            child.removeChildren(progress3);
        }
        // then us
        if ( !progress.isCanceled() ) {
            removeFolderView();
            progress3.beginSubtask();
            removeAllDocuments(progress3);
        }
        deletingTree = false;
    }

    /**
     * Empties the child's tree first, then deletes the folder on disk unless the listener was
     * cancelled, in which case it returns false. A name with no loaded child is still passed to
     * deleteFolder.
     */
    @Override
    public boolean removeFolder(String name,ProgressListener progressListener) throws RepositoryException {
        try{
        setBusy(true);
        DirectoryRepository child = (DirectoryRepository)getChild(name);
        if (child!=null){
            child.removeChildren(progressListener);
        }
        if ( progressListener.isCanceled() ) {
            return false;
        }
            try {
                fileStore.deleteFolder(name);
                fireRepositoryChanged(this, RepositoryListener.ChangeType.CHILD_DELETED);
                return true;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }finally{
            searchIndex.commitChanges();
            setBusy(false);
        }
    }

    /**
     * Finds the entry by URN anywhere in the tree and lets its owning folder rewrite it. A
     * document not in the tree makes findEntry throw. The search-index commit runs even on
     * failure.
     */
    void saveDocument(AnnotatedPluginDocument annotatedDocument, boolean updateInternal, ProgressListener progressListener) throws RepositoryException {
        synchronized(getLock()) {
            try {
                setBusy(true);
                RepositoryEntry entry = findEntry(annotatedDocument);
                entry.repository.updateDocument(entry, annotatedDocument, updateInternal, progressListener);
            } finally {
                this.searchIndex.commitChanges();
                setBusy(false);
            }
        }
    }

    /**
     * Also refreshes the document's place in the strong-reference cache.
     */
    private RepositoryEntry findEntry(AnnotatedPluginDocument annotatedDocument) throws RepositoryException {
        String documentID = annotatedDocument.getURN().toString();
        RepositoryEntry entry = documentsByUrn.get(documentID);
        if ( entry == null ) {
            throw new RepositoryException("Can't find document entry for "+annotatedDocument.getName()+". The document has probably been deleted.");
        }
        addToStrongCache(annotatedDocument, entry);
        return entry;
    }

    /**
     * Only user-visible folders are indexed, and none while the database has indexing disabled.
     */
    boolean isIndexed() {
        return isUserVisibleFolder() && !isIndexingDisabled();
    }

    private boolean isIndexingDisabled() {
        return localDatabase!=null && localDatabase.isIndexingDisabled();
    }

    /**
     * Builds a user message that includes the raw contents of the entry's file, or the read error
     * if the file cannot be read.
     */
    private String describeCorruption(RepositoryEntry entry, String objectName) {
        String path = entryPath(entry);
        String fileName = fileStore.getFullPath(path);
        String currentContents;
        try {
            currentContents = FileUtilities.getTextFromFile(new File(fileName));
        } catch (IOException e) {       //if an exception happens while trying to give this error message!!
            e.printStackTrace();
            currentContents = "Could not read file "+fileName+" Reason:" + e.getMessage();
        }
        return "\n\nUnfortunately "+(objectName != null ? "the document called '"+objectName+"'" : "this document")+" has become corrupted and can no longer be viewed; "+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+" with this message so we can fix the problem.\n\n\n"+currentContents;
    }

    /**
     * Cancellation is checked before and after serializing, so a cancelled save writes nothing.
     */
    private static Element pluginDocumentToElement(PluginDocument internalDocument, ProgressListener progress) throws RepositoryException {
        try {
            if ( progress.isCanceled() ) throw new RepositoryException("Canceled");
            Element element = XMLSerializer.pluginDocumentToXml(internalDocument, progress);
            if ( progress.isCanceled() ) throw new RepositoryException("Canceled");
            return element;
        } catch (XMLSerializationException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Optionally rewrites the plugin document in originalDocuments. It then rewrites the annotated
     * file with the new unread flag, keeping count and compression, re-indexes it, and fixes the
     * unread count. Finally it diffs the strongly referenced URNs: with old {A, B} and new {B, C},
     * A loses one reference and C gains one.
     */
    private void updateDocument(RepositoryEntry entry, AnnotatedPluginDocument annotatedDocument, boolean updateInternal, ProgressListener progress) throws RepositoryException {
        synchronized(getLock()) {
            final String documentID = entry.id;
            Logs.fine("update document("+documentID+"),"+annotatedDocument.isUnread());
            if (updateInternal) {
                String internalDocumentKey = entry.originalDocumentId;
                // An entry with no original key cannot have its plugin document saved, so this
                // throws unchecked.
                if ( internalDocumentKey == null ) {
                    throw new RuntimeException("document does not have an original repository ID for "+annotatedDocument.getName()+" in "+getPath());
                }
                PluginDocument internalDocument = annotatedDocument.getDocumentOrNull();
                if ( internalDocument == null ) throw new RepositoryException("internal document is null when updating document");
                CompositeProgressListener subTask2 = new CompositeProgressListener(progress, 2);

                Element pluginDocXML = pluginDocumentToElement(internalDocument, subTask2);
                subTask2.beginNextSubtask();

                try {
                    DirectoryRepository originalDocuments = getOrCreateFolder(originalDocumentsFolderName);
                    originalDocuments.updateElement(internalDocumentKey, pluginDocXML, subTask2, annotatedDocument);
                } catch (RepositoryException e) {
                    throw new RepositoryException("Failed to save internal document for "+annotatedDocument.getName()+" of type "+annotatedDocument.getDocumentClass(),e);
                }


            }
            try {
                String basePath = getPath();
                if (isIndexed()) {
                    searchIndex.removeDocument(documentID);
                }

                Element element = annotatedDocument.toXMLExcludingInternalPluginDocument();
                boolean isUnread = annotatedDocument.isUnread();
                // Without the original key the annotated file could not link to its plugin
                // document, so the save is refused with a corruption report.
                if ( entry.originalDocumentId == null ) {
                    String corruptionMesage = describeCorruption(entry, annotatedDocument.getName());
                    throw new RepositoryException(corruptionMesage);
                }
                element.setAttribute(ORIGINAL_DOCUMENT_REPOSITORY_ID_KEY, entry.originalDocumentId);

                writeEntry(documentID, element, isUnread, entry.referenceCount, entry.getCompression(), entry.isUnread(), entry.referenceCount, entry.getCompression(), ProgressListener.EMPTY, null,entry);

                if (isIndexed()) {
                    searchIndex.indexDocument(annotatedDocument, basePath, documentID);
                }
                // The unread count changes only on a transition: unread to read subtracts one, and
                // read to unread adds one.
                if ( entry.isUnread() && !isUnread ) adjustUnreadCount(-1);
                if ( !entry.isUnread() && isUnread) adjustUnreadCount(1);
                entry.setUnread(isUnread);
                Set<URN> oldURNs = entry.getStronglyReferencedDocuments();
                Set<URN> newURNs = annotatedDocument.getStronglyReferencedDocuments();
                entry.setStronglyReferencedDocuments(newURNs);
                Set<URN> removedURNs = new HashSet<URN>(oldURNs);
                removedURNs.removeAll(newURNs);
                Set<URN> addedURNS = new LinkedHashSet<URN>(newURNs);
                addedURNS.removeAll(oldURNs);
                for (URN u : removedURNs) {
                    adjustReferenceCount(u.toString(), -1);
                }
                for (URN u : addedURNS) {
                    adjustReferenceCount(u.toString(), 1);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentChanged(annotatedDocument);
        }
    }

    @Override
    public int getSearchIndexDocumentCount() {
        return getSearchIndex().getDocumentCount(true, true);
    }

    private void ensureOpen() {
    }

    /**
     * Releases the entry in the folder that owns it. Removing this folder's folder view document
     * also deletes the stored folder view element, marks the view as checked and absent, and tells
     * the database. Any other document only loses its folder view properties in its old folder.
     */
    @Override
    public void removeDocument(AnnotatedPluginDocument document) throws RepositoryException {
        try{
            setBusy(true);
            synchronized(getLock()) {
                AnnotatedPluginDocument folderViewDoc = getFolderViewDocument();
                RepositoryEntry entry = findEntry(document);
                DirectoryRepository originalRepository = entry.repository;
                entry.repository.releaseEntry(entry, document, null, true);
                if (document == folderViewDoc) {
                    cachedFolderView = null;
                    removeDocumentById(folderViewDocumentKey);
                    folderViewChecked = true;
                    folderViewLoaded = false;
                    if(localDatabase != null) {
                        localDatabase.folderViewDocumentRemoved();
                    }
                } else {
                    originalRepository.removeFolderViewProperties(entry.getUrnString());
                }
            }
        }finally {
            searchIndex.commitChanges();
            setBusy(false);
        }
    }

    /**
     * Adds a copy to the documents-only-referenced database and returns that copy.
     */
    AnnotatedPluginDocument copyToDatabase(AnnotatedPluginDocument annotatedDocument, ProgressListener progress) throws RepositoryException {
        try {
            LocalDatabaseService localDatabaseService = getDocumentsOnlyReferencedDatabase();
            return localDatabaseService.addDocumentCopy(annotatedDocument, progress);
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }

    }

    private LocalDatabaseService getDefaultDatabase() {
        return getProjectsRoot().getDatabase();
    }
    /**
     * Detaches an entry from this folder. On a removal (no destination), a document still strongly
     * referenced (count above 0) is moved to documents-only-referenced instead of deleted.
     * Otherwise its files, original, additional XML and file data are deleted. In every case that
     * does not return early, the entry leaves the ID indexes, counts and search index; a
     * destination becomes the entry's new owner, and removed documents lose their database.
     */
    private void releaseEntry(RepositoryEntry entry, AnnotatedPluginDocument annotatedDocument, DirectoryRepository newRepositoryToMoveTo, boolean fireChange) throws RepositoryException {
        boolean removing = newRepositoryToMoveTo == null;
        assert entry.getDocument() != null;
        assert entry.getDocument() == annotatedDocument;
        synchronized(getLock()) {
            // a removed document that is still strongly referenced is moved to the documents-only-referenced folder instead
            if (removing) {
                if ( entry.referenceCount > 0 ) {
                    if ( entry.repository != getDocumentsOnlyReferenced() ) {
                        moveEntry(entry, annotatedDocument, getDocumentsOnlyReferenced());
                        if(annotatedDocument.getDatabase() != null) {
                            annotatedDocument.setDatabase(getDefaultDatabase());
                        }
                        return;
                    }
                }
            }
            Logs.fine("remove document");
            ensureOpen();
            try {
                if (removing) {
                    removeEntryFiles(entry.id, entry);

                    // Deleting the original also lowers the reference counts of the documents it
                    // strongly referenced.
                    originalDocumentsRepository.deleteOriginalDocument(entry.originalDocumentId, entry.getStronglyReferencedDocuments());   //after removing file
                    assert entry.getDocument() != null;
                    assert entry.getDocument() == annotatedDocument;

                    removeAdditionalXml(annotatedDocument);
                    replaceFileData(annotatedDocument);
                }
                // On a move the URN mapping is kept, because the same entry object now belongs to
                // the destination.
                removeEntry(entry, !removing);

                if ( entry.isUnread() ) adjustUnreadCount(-1);
                adjustDocumentCount( -1);

                if (isIndexed()) {
                    searchIndex.removeDocument(entry.id);
                }
                if ( newRepositoryToMoveTo != null ) {
                    entry.repository = newRepositoryToMoveTo;
                }
                if ( removing ) {
                    annotatedDocument.setDatabase(null);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            if ( fireChange ) {
                fireDocumentRemoved(annotatedDocument);
            }
        }
        if ( !deletingTree && fireChange) {
            // while a folder tree is being removed, no change is fired for each folder here
            fireRepositoryChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
        }
    }

    /**
     * Drops the document's properties from this folder's folder view and saves it. A URN string
     * that cannot be parsed is rethrown unchecked.
     */
    private void removeFolderViewProperties(String docKey) {
        FolderViewDocument folderViewDocObject = getFolderViewDocumentObject();
        if(folderViewDocObject != null) {
            URN urnForDoc;
            try {
                urnForDoc = new URN(docKey);
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
            folderViewDocObject.getFolderView().removeDocumentProperties(urnForDoc);
            getFolderViewDocument().saveDocument();
        }
    }
    /**
     * Works on a copy of the entries because removing documents changes documentsById. Special
     * elements only leave the indexes, and their files stay on disk. Documents are loaded and
     * removed one at a time, which moves strongly referenced ones to documents-only-referenced.
     * Cancelling stops the loop and fires a content change.
     */
    @Override
    public void removeAllDocuments(ProgressListener progress) throws RepositoryException {
        synchronized(getLock()) {

            ensureOpen();


            // create a copy to prevent concurrent modification
            Collection<RepositoryEntry> list = new ArrayList<RepositoryEntry>(documentsById.values());
            final CompositeProgressListener baseProgress = new CompositeProgressListener(progress, list.size());
            for (RepositoryEntry entry : list) {
                if ( progress.isCanceled() ) {
                    break;
                }
                baseProgress.beginSubtask();

                if ( entry.id.startsWith(SPECIAL_ELEMENT_PREFIX) || entry.id.startsWith(STRONG_PREFIX)) {
                    removeEntry(entry, true);
                } else {
                    AnnotatedPluginDocument annotatedDocument = getDocumentById(entry.getUrnString());
                    if ( annotatedDocument != null )  {
                        removeDocument(annotatedDocument);
                    }
                }
            }
            if ( progress.isCanceled() ) {
                fireRepositoryChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
                return;
            }
            fireContentsChanged();
        }
        if ( !deletingTree) {
            fireRepositoryChanged(this, RepositoryListener.ChangeType.CONTENT_CHANGED);
        }
    }

    /**
     * Shutdown counts as cancellation, so long reads stop once the repository is shutting down.
     */
    private ProgressListener wrapListener(ProgressListener progress) {
        return new ProgressListener.Wrapper(progress) {
                    @Override
                    public boolean isCanceled() {
                        return super.isCanceled() || DirectoryRepository.this.isShuttingDown();
                    }
                };
    }

    /**
     * Loads a plugin document from originalDocuments by key, always as required, and turns each
     * stored xmlFileData file name back into a full path.
     */
    @Override
    public Element getElementById(String documentID, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {
        try {
            setBusy(true);
            DirectoryRepository rep = getOrCreateFolder(originalDocumentsFolderName);
            Element element = rep.loadElementForDocument(documentID, wrapListener(progress), true, document);
            try {
                resolveXmlFileDataPaths(element);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            return element;
        } finally {
            setBusy(false);
        }
    }

    /**
     * Walks the whole element tree, since file-data attributes can sit on any descendant.
     */
    private void resolveXmlFileDataPaths(Element element) throws IOException {
        Attribute xmlFileData = element.getAttribute("xmlFileData");
        if (xmlFileData != null) {
            FileDataStore repository = getFileDataStore();
            element.setAttribute("xmlFileData", repository.resolve(xmlFileData.getValue()).toString());
        }
        for (Element child : (List<Element>)element.getChildren()) {
            resolveXmlFileDataPaths(child);
        }
    }

    private void removeFromIndexes(String documentID) {
        documentsById.remove(documentID);
        String alternateID = alternateIdFor(documentID);
        if (alternateID != null) {
            documentsByAlternateId.remove(alternateID);
        }
    }

    /**
     * logDuplicates is true only while loading from disk; later re-registrations overwrite without
     * warning.
     */
    private void addToIndexes(RepositoryEntry entry, boolean logDuplicates) {
        RepositoryEntry previous = documentsById.put(entry.id, entry);
        if ( previous != null && logDuplicates) {
            Logs.warning("duplicate content in repository for document ="+ entry.id+" in repository ="+getPath());
        }
        String alternateID = alternateIdFor(entry.id);
        if (alternateID != null) {
            documentsByAlternateId.put(alternateID, entry);
        }
    }

    /**
     * Alternate IDs: "s.u.x" gives "urn:local:.:x", "s.abc" gives "abc", and
     * "special_element_abc_end_special" gives "abc". A special-element ID without the suffix after
     * at least one character gives null, as does any ordinary ID.
     */
    private static String alternateIdFor(String id) {
        if (id.startsWith(STRONG_PREFIX)) {
            String result = id.substring(STRONG_PREFIX.length());
            if (result.startsWith(LOCAL_KEY_PREFIX)) {
                result = LOCAL_URN_PREFIX+result.substring(LOCAL_KEY_PREFIX.length());
            }
            return result;
        }
        if ( !id.startsWith(SPECIAL_ELEMENT_PREFIX) ) return null;

        String suffix = id.substring(SPECIAL_ELEMENT_PREFIX.length());
        int pos = suffix.indexOf(SPECIAL_ELEMENT_SUFFIX);
        if ( pos <= 0 ) return null;
        return suffix.substring(0, pos);
    }

    /**
     * In non-system folders this lists only special elements, under their alternate IDs. In system
     * folders it lists every entry, special ones by alternate ID.
     */
    @Override
    public String[] getElementKeys() throws RepositoryException {
        try {
            setBusy(true);
            synchronized(getLock()) {
                return listKeys(null, false, false, true);
            }
        } finally {
            setBusy(false);
        }
    }

    private boolean documentExists(String key) throws RepositoryException {
        try {
            setBusy(true);
            synchronized(getLock()) {
                RepositoryEntry entry = findEntryById(key);
                return entry != null;
            }
        } finally {
            setBusy(false);
        }
    }

    @Override
    public Element loadElement(String id) throws RepositoryException {
        return loadElementForDocument(id, ProgressListener.EMPTY, true, null);
    }

    /**
     * Writes the marker beside the file-system index file, and only if it is not there yet. The
     * constructor deletes the cached index when it sees the marker on the next start.
     */
    private void requestIndexRebuild() {
        File indexTextFile = fileSystemIndex.getIndexFile();
        File rebuildIndex = new File(indexTextFile.getParentFile(), rebuildIndexFileName);
        if (!FileUtilities.exists(rebuildIndex)) {
            Logs.info("Will rebuild file system index cache next time Geneious starts");
            try {
                FileUtilities.writeTextToFile(rebuildIndex, "doIt");
            } catch (IOException e) {
                Logs.warning("Can't rebuild index: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads an entry's element by ID or alternate ID. A missing entry throws when required and
     * gives null otherwise. A miss in originalDocuments for a document that has a database also
     * requests an index rebuild and explains likely causes. A missing file, or a file that reads
     * as null such as a deleted all-NUL file, follows the same required rule.
     */
    public Element loadElementForDocument(String documentID, ProgressListener progress, boolean required, AnnotatedPluginDocument annotatedDocument) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                RepositoryEntry entry = findEntryById(documentID);
                if (entry == null) {
                    String message;
                    if ( isOriginalDocumentsFolder() && annotatedDocument != null && annotatedDocument.getDatabase() != null ) {
                        File dataDirectory = DataFolderLocator.getDataFolder();
                        String dataDirectoryName = dataDirectory.getName();
                        String dataDirectoryPath;
                        try {
                            dataDirectoryPath = dataDirectory.getCanonicalPath();
                        } catch (IOException e) {
                            dataDirectoryPath = DataFolderLocator.getDataFolder().getAbsolutePath();
                        }
                        requestIndexRebuild();
                        message = "Can't find document data (ID=" + documentID + ") in folder " + dataDirectoryPath + "/.localDatabase/data/originalDocuments.\n\n" +
                        "If you have copied your data from another location, make sure you copied the entire '" + dataDirectoryName + "' folder. " +
                        "Also make sure you do not use a synchronization service such as dropbox on your data folder as that can cause this error if it only partially synchronizes data.\n\n" +
                        "You could try restarting " + Geneious.getName() + " which might help if something outside of Geneious has been modifying " +
                        "or transferring your Geneious data files.";
                    }
                    else {
                        message = "ID =" + documentID + " does not exist. It has probably been deleted.";
                    }
                    if ( annotatedDocument != null ) {
                        String message2 = "For document "+annotatedDocument.getName();
                        DatabaseService database = annotatedDocument.getDatabase();
                        if ( database != null ) {
                            message2 += " in "+database.getUniqueID();
                        } else {
                            message2 +=" (not in database)";
                        }

                        message = message2+", "+message;
                    }

                    if (required) {
                        throw new RepositoryException(message);
                    }
                    return null;
                }
                String path = entryPath(entry);
                try {
                    Element result = readElement(path, progress, entry.getCompression());
                    if (result == null && required) {
                        throw new RepositoryException("Failed to load " + path + ". It no longer exists");
                    }
                    return result;
                } catch (FileNotFoundException e) {
                    if (required) {
                        throw new RepositoryException(e);
                    }
                    return null;
                } catch (IOException e) {
                    throw new RepositoryException(e);
                } catch (JDOMException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Looks the folder up among the root's children, whichever folder this is called on.
     */
    public DirectoryRepository getOrCreateFolder(String name) throws RepositoryException {
        try {
            setBusy(true);
            DirectoryRepository result = (DirectoryRepository)rootRepository.getChild(name);
            if(result != null) {
                return result;
            }
            return (DirectoryRepository)rootRepository.createFolder(name, (AnnotatedPluginDocument)null);
        }
        finally {
            setBusy(false);
        }
    }

    /**
     * Rewrites an existing entry's element under its current name with its flags unchanged,
     * passing the document so file data can be stored. A missing key throws.
     */
    @Override
    public void updateElement(String key, Element element, ProgressListener progress, AnnotatedPluginDocument pluginDocument) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                try {
                    RepositoryEntry entry = findEntryById(key);
                    if (entry == null) {
                        throw new RepositoryException(key + " is not in the repository. Can't update it.");
                    }
                    writeEntry(entry.id, element, entry.isUnread(), entry.referenceCount, entry.getCompression(), entry.isUnread(), entry.referenceCount, entry.getCompression(), progress, pluginDocument, entry);
                    refreshDatabase();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * After saving, registers the new key in this folder's ID indexes; entries created this way
     * are not mapped by URN. The database is then notified asynchronously.
     */
    private String createElementEntry(Element element, String prefix, boolean unread, int referenceCount, Compression compression, ProgressListener progress, AnnotatedPluginDocument annotatedPluginDocument) throws RepositoryException {
        String key = saveNewEntry(element, prefix, unread, referenceCount, compression, progress, annotatedPluginDocument);
        addToIndexes(new RepositoryEntry(this, key, unread, referenceCount, compression), false);
        refreshDatabase();
        return key;
    }

    /**
     * elementsChanged runs on the firing executor, not under the tree lock.
     */
    private void refreshDatabase() {
        if(localDatabase != null) {
            firingThread.execute(new Runnable() {
                @Override
                public void run() {
                    localDatabase.elementsChanged();
                }
            });
        }
    }

    /**
     * Updates an existing element in place, or stores a new one under "s."+key so it is later
     * found by key through its alternate ID. Key "FolderViewDocument" is stored as
     * "s.FolderViewDocument". Not allowed in originalDocuments, whose entries must be reference
     * counted.
     */
    @Override
    public void putElement(String key, Element element, ProgressListener progress, AnnotatedPluginDocument pluginDocument) throws RepositoryException {
        try {
            setBusy(true);
            synchronized(getLock()) {
                if ( isOriginalDocumentsFolder() ) {
                    throw new IllegalArgumentException("original documents are reference counted, can't use this function.");
                }
                RepositoryEntry existingEntry = findEntryById(key);
                if ( existingEntry != null ) {
                    updateElement(key, element, progress, pluginDocument);
                    return;
                }
                String prefix = STRONG_PREFIX+key;
                createElementEntry(element, prefix, false, 0, Compression.NONE, progress, pluginDocument);
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Uses a fresh local URN element as the key and returns it.
     */
    public String addElement(Element element, ProgressListener progress, AnnotatedPluginDocument pluginDocument) throws RepositoryException {
        try {
            setBusy(true);
            String key = newLocalUrn();
            putElement(key, element, progress, pluginDocument);
            return key;
        } finally {
            setBusy(false);
        }
    }

    /**
     * Alternate IDs are checked first, so a plain key finds its "s." or special_element_ entry.
     */
    private RepositoryEntry findEntryById(String key) {
        RepositoryEntry entry = documentsByAlternateId.get(key);
        if(entry != null) {
            return entry;
        }
        return documentsById.get(key);
    }

    /**
     * An unknown key is ignored. Otherwise the entry's files and index entries are removed and the
     * database is notified.
     */
    public void removeDocumentById(String key) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                try {
                    RepositoryEntry entry = findEntryById(key);
                    if (entry == null) {
                        return;
                    }
                    removeEntryFiles(entry.id, entry);
                    removeFromIndexes(entry.id);
                    refreshDatabase();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Changes the reference count held in the target document's file name: +1 renames "E#1.g" to
     * "E#2.g", and reaching 0 renames "E#1.g" to "E.g", since count 0 adds no suffix. A URN
     * unknown on +1 is first copied in from wherever DocumentUtilities finds it. If it is still
     * unknown, nothing changes; development builds throw unless the URN is excluded during import.
     * A count below 0 is clamped to 0 after a warning, and development builds throw.
     */
    private void adjustReferenceCount(String urnString, int delta) throws RepositoryException {
        synchronized (getLock()) {
            RepositoryEntry entry = documentsByUrn.get(urnString);
            if ( entry == null && delta > 0 ) {
                // if it's not on disk, try to copy the document into this database
                try {
                    AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(new URN(urnString));
                    if ( document != null ) {
                        copyToDatabase(document, ProgressListener.EMPTY);
                        entry = documentsByUrn.get(urnString);
                    }
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    Logs.warning("can't find document entry for "+urnString+","+e.getMessage());
                    return;
                }
            }
            if (entry == null) {
                boolean ignore = false;
                try {
                    ignore = new URN(urnString).isExcludedDuringImportUrn();
                } catch (MalformedURNException e) {
                    //ignore
                }
                if (!ignore) {
                    if ( !BuildInfo.isDistribution() ) {
                        throw new IllegalStateException("Can't find urn "+urnString+" with adjustment="+delta+". This should not happen on fresh databases. " +
                                "(Those created after 15/2/2017 or those created using 10.1.1 or later - after GEN-27089 and GEN-28280 were fixed). " +
                                "If you see this running on a recent database please log the crash. " +
                                "If you see this when running on an old database, just ignore this error. Sorry for bothering you.");
                    }

                    Logs.warning("can't find document entry for "+urnString);
                }
                return;
            }
            String oldName = entryPath(entry);
            int oldReferenceCount = entry.referenceCount;
            entry.referenceCount += delta;
            if ( entry.referenceCount < 0 ) {
                Logs.warning("reference count for "+urnString+" below 0 = "+entry.referenceCount);
                if ( !BuildInfo.isDistribution() ) throw new IllegalStateException("referenceCount<0. with adjustment="+delta+". This should not happen on fresh databases. " +
                        "(Those created after 22/7/2016 or those created using 10.0 or later - after GEN-27089 was fixed). " +
                        "If you see this running on a recent database please log the crash. If you see this when running on an old database, just ignore this error." +
                        " This won't crash in dist builds, instead the missing reference will be handled gracefully handled. One possible cause of this problem is" +
                        " the file being imported was exported using a version of Geneious prior to 2020.0.0 and that during export a strongly referenced document couldn't be loaded.");
                entry.referenceCount = 0;
            }
            // A document in documents-only-referenced that loses its last reference is removed
            // instead. The old count is restored first so its file name still matches the file on
            // disk when releaseEntry deletes it.
            if ( entry.referenceCount == 0 && entry.repository == getDocumentsOnlyReferenced() ) {
                entry.referenceCount = oldReferenceCount;
                AnnotatedPluginDocument doc = getDocumentById(entry.getUrnString());
                if ( doc != null ) {
                    removeDocument(doc);
                }
                return;
            }
            String newName = entryPath(entry);
            try {
                if ( entry.repository.fileStore.exists(oldName) ) {
                    entry.repository.fileStore.renameFile(oldName, newName);
                } else {
                    Logs.warning("can't find "+oldName);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

	/**
	 * Deletes a plugin-document file, then lowers the reference counts of the documents it
	 * referenced. The name is built with count 1 because originals are saved with count 1. An
	 * entry with count 0 is left in place with a warning.
	 */
	private void deleteOriginalDocument(String urnString, Set<URN> refs) throws RepositoryException {
        synchronized (getLock()) {
            try {
                RepositoryEntry entry = documentsById.get(urnString);
                if (entry == null) {
                    Logs.warning("can't find original document entry ="+ urnString);
                    return;
                }
                if ( entry.referenceCount == 0 ) {
                    Logs.warning("not removing the original document ="+ urnString+" since it has reference count zero. Probably created using old version.");
                    return;
                }

                String path = buildEntryPath(urnString, false, 1, entry.getCompression(), entry.hasXmlSuffix(), entry.hasRefSuffix(), entry.repository.inDocumentHistory);
                if ( fileStore.exists(path) ) {
                    fileStore.deleteFile(path);
                } else {
                    assert false : "When deleting a document, the plugin document file "+fileStore.getFullPath(path)+" should exist";
                }

                removeFromIndexes(urnString);

                for (URN u : refs) {
                    adjustReferenceCount(u.toString(), -1);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RepositoryException(e);
            }
        }
    }

    // handle parts of a single AnnotatedDocument
    private String saveOriginalDocument(Element element, String prefix, Set<URN> refs, ProgressListener progress, AnnotatedPluginDocument annotatedDocument) throws RepositoryException {
        // Stores the plugin-document XML in originalDocuments with reference count 1, zipped when
        // the document's size exceeds sizeThreshold. It then adds one reference to each strongly
        // referenced document and returns the new key, which callers write into the annotated
        // file's attribute.
        synchronized(getLock()) {

            long size = annotatedDocument.getSize();

            Compression type = size > sizeThreshold ? Compression.ZIP : Compression.NONE;
            String key = originalDocumentsRepository.createElementEntry(element, prefix, false, 1, type, progress, annotatedDocument);
            for (URN url : refs) {
                adjustReferenceCount(url.toString(), 1);
            }
            return key;
        }
    }



    /**
     * Lists the root's children except originalDocuments and projects.
     */
    @Override
    public String[] getRootFolderNames() throws RepositoryException {
        try {
            setBusy(true);
            List<String> s = new ArrayList<String>();
            for (String child : rootRepository.getChildNames()) {
                if ( !child.equals(originalDocumentsFolderName) && !child.equals(projectsFolderName) ) {
                    s.add(child);
                }
            }
            return s.toArray(new String[s.size()]);
        } finally {
            setBusy(false);
        }
    }

    private static String documentKeyFromFileName(String key) {
        return parseFileName(key).repositoryId;
    }

    private AnnotatedPluginDocument pendingFolderDocument = null;
    /**
     * Applies a folder view that setFolderView deferred because no database was attached; a
     * database is required by now.
     */
    public void applyPendingFolderView() throws RepositoryException {
        if ( pendingFolderDocument != null ) {
            if ( getDatabase() == null ) throw new IllegalStateException();
            setFolderView(pendingFolderDocument, ProgressListener.EMPTY);
            pendingFolderDocument = null;
        }
    }
    /**
     * Replaces this folder's folder view document. Without a database the request is deferred.
     * Passing the current document again just saves and announces it. A different current view is
     * removed first, and null stops there. A new document is copied into documents-only-referenced
     * and given an extra reference so it stays there, then recorded in a "folderDoc" element under
     * folderViewDocumentKey.
     */
    public void setFolderView(AnnotatedPluginDocument annotatedDocument, ProgressListener progress) throws RepositoryException {
        synchronized(getLock()) {
            if ( getDatabase() == null ) {
                pendingFolderDocument = annotatedDocument;
                return;
            }
            if ( getFolderViewDocument() == annotatedDocument && annotatedDocument != null ) {
                annotatedDocument.saveDocument();
                fireFolderViewChanged(annotatedDocument);
                return;
            }
            if ( getFolderViewDocument() != null ) {
                removeDocument(getFolderViewDocument());
                if ( annotatedDocument == null ) {
                    fireFolderViewChanged(annotatedDocument);
                    return;
                }
            }
            if ( annotatedDocument == null ) {
                return ;
            }
            cachedFolderView = copyToDatabase(annotatedDocument, progress);
            if (cachedFolderView != null) {
                cachedFolderView.setDatabase(getDatabase());
                assert cachedFolderView.getDatabase() != null;
            }
            String urnString = cachedFolderView.getURN().toString();
            adjustReferenceCount(urnString, 1);
            Element element = new Element("folderDoc");
            element.setAttribute("urn", urnString);

            putElement(folderViewDocumentKey, element, ProgressListener.EMPTY, null);
            folderViewChecked = true;
            folderViewLoaded = annotatedDocument != null;
            fireFolderViewChanged(annotatedDocument);
        }
    }


    public AnnotatedPluginDocument getFolderViewDocument() {
        if(localDatabase == null) {
            return null;
        }
        try {
            return localDatabase.getFolderViewDocument();
        } catch (DatabaseServiceException e) {
            throw new RuntimeException("The local database should never throw a DatabaseServiceException from its getFolderViewDocument implementation", e);
        }
    }

    public boolean isFolderViewLoaded() {
        return folderViewLoaded;
    }
    /**
     * Re-reads whether a folder view exists: from cachedFolderView once folderViewChecked is set,
     * otherwise from the stored element.
     */
    public boolean reloadFolderViewFlag() {
        folderViewLoaded = hasFolderViewDocument();
        return folderViewLoaded;
    }

    private boolean hasFolderViewDocument() {
        synchronized(getLock()) {
            if (folderViewChecked) {
                return cachedFolderView!=null;
            }
            try {
                return documentExists(folderViewDocumentKey);
            } catch (RepositoryException e) {
                return false;
            }
        }
    }

    /**
     * The first call reads the folderDoc element and the document it names. Later calls return the
     * cached result until clearMoveState or removeDocument resets folderViewChecked. A read
     * failure leaves the view checked and gives null.
     */
    public AnnotatedPluginDocument loadFolderView() {
        synchronized(getLock()) {
            if ( folderViewChecked ) {
                return cachedFolderView;
            }

            folderViewChecked = true;
            Element folderDoc;
            try {
                folderDoc = loadElement(folderViewDocumentKey);
                if (folderDoc != null) {
                    String urn = folderDoc.getAttributeValue("urn");
                    if (urn != null) {
                        cachedFolderView = getDocumentById(urn);
                        if(cachedFolderView != null) {
                            cachedFolderView.setDatabase(getDatabase());
                            assert cachedFolderView.getDatabase() != null;
                        }
                    }
                }
                return cachedFolderView;
            } catch (RepositoryException e) {
                return null;
            }
        }
    }

    /**
     * Drops the reference held on the folder view document and removes the stored element. Errors
     * are printed and do not stop the remaining steps.
     */
    private void removeFolderView() {
        synchronized(getLock()) {
            Element folderDoc;
            try {
                folderDoc = loadElement(folderViewDocumentKey);
            } catch (RepositoryException e) {
                return;
            }
            if (folderDoc != null) {
                String urn = folderDoc.getAttributeValue("urn");
                if (urn != null) {
                    try {
                        adjustReferenceCount(urn, -1);
                    } catch (RepositoryException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                removeDocumentById(folderViewDocumentKey);
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
            cachedFolderView = null;
        }
    }


    /**
     * Returns the folder view as a FolderViewDocument only when its document class is one; a load
     * failure gives null.
     */
    public FolderViewDocument getFolderViewDocumentObject() {
        try {
            AnnotatedPluginDocument folderViewAnnotatedPluginDocument = getFolderViewDocument();
            if (folderViewAnnotatedPluginDocument != null && FolderViewDocument.class.isAssignableFrom(folderViewAnnotatedPluginDocument.getDocumentClass())) {
                return (FolderViewDocument) folderViewAnnotatedPluginDocument.getDocument();
            }
        } catch (DocumentOperationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when this folder or an ancestor has a database that reports being the deleted-items
     * root or one of its folders. The root gives false.
     */
    public boolean isInDeletedItems() {
        if ( getParent() == null ) return false;
        if (getDatabase() != null && getDatabase().isDeletedItemsRootOrChildFolder()) return true;
        return ((DirectoryRepository)getParent()).isInDeletedItems();
    }


    /**
     * Fields decoded from a file name by parseFileName; buildEntryPath writes the same fields
     * back.
     */
    private static class FileNameParseResult {
        public String repositoryId;
        public boolean unread;
        public int referenceCount;
        boolean hasXmlSuffix;
        boolean hasRefSuffix;
        public Compression compression = Compression.NONE;


        @Override
        public String toString() {
            return "FileNameParseResult(repositoryID=\""+ repositoryId +"\", "+(unread ?"un" :"")+"read, "+referenceCount+" reference(s))";
        }
    }

    /**
     * Strips suffixes from the end in the reverse of buildEntryPath's order: compression, then
     * ".xml" or ".g", then ".U", then a count written as ".refN" or "#N". The remaining text is
     * decoded into the repository ID. "name#3.U.g.zip" gives "name", ZIP, unread and count 3.
     * "key.ref2.xml" gives "key", count 2 and both suffix flags.
     */
    private static FileNameParseResult parseFileName(String entryName) {
        FileNameParseResult result = new FileNameParseResult();
        if (entryName.endsWith(".zip")) {
            result.compression = Compression.ZIP;
            entryName = entryName.substring(0, entryName.length()-4);
        } else if (entryName.endsWith(".gz")) {
            result.compression = Compression.GZIP;
            entryName = entryName.substring(0, entryName.length()-3);
        }
        if ( entryName.endsWith(".xml")) {
            entryName = entryName.substring(0, entryName.length()-4);
            result.hasXmlSuffix = true;
        }
        if ( entryName.endsWith(".g")) {
            entryName = entryName.substring(0, entryName.length()-2);
        }
        if ( entryName.endsWith(".U") ) {
            entryName = entryName.substring(0, entryName.length()-2);
            result.unread = true;
        }
        int pos;
        // The digit scan stops at index 4, so in a short name such as "ab#3" the count is not
        // recognized and stays part of the key.
        for (pos = entryName.length()-1; pos > 3; pos--) {
            if (!Character.isDigit(entryName.charAt(pos))) {
                break;
            }
        }
        if (pos > 3 && entryName.substring(pos-3, pos+1).equals(".ref")) {
            String rc = entryName.substring(pos+1);
            entryName = entryName.substring(0, pos-3);
            try {
                result.referenceCount = Integer.parseInt(rc);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            result.hasRefSuffix = true;
        } else if ( pos > 1 && entryName.substring(pos, pos+1).equals("#") ) {
            String rc = entryName.substring(pos+1);
            entryName = entryName.substring(0, pos);
            try {
                result.referenceCount = Integer.parseInt(rc);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        result.repositoryId = PrivateApiUtilities.fileNameDecode(entryName);
        return result;
    }


    static private String encodeFileName(String name) {
         return PrivateApiUtilities.fileNameEncode(name);
    }

    /**
     * Names the file for an ID from the entry's current flags, count and suffix style.
     */
    private String entryPathFor(String newID, RepositoryEntry entry) {
        return buildEntryPath(newID, entry.isUnread(), entry.referenceCount, entry.getCompression(), entry.hasXmlSuffix(), entry.hasRefSuffix(), entry.repository.inDocumentHistory);
    }
    private String entryPath(RepositoryEntry entry) {
        return entryPathFor(entry.id, entry);
    }

    /**
     * For a key encoded as E with count 2, unread, ".g" style and ZIP, this gives "E#2.U.g.zip";
     * with hasRefSuffix it gives "E.ref2.U.g.zip". Count 0 adds nothing, so every count change
     * renames the file. In the history layout, the last two characters of E become a subfolder.
     */
    private static String buildEntryPath(String key, boolean unread, int referenceCount, Compression compression, boolean hasXmlSuffix, boolean hasRefSuffix, boolean inDocumentHistory) {
        String path = encodeFileName(key);
        if (inDocumentHistory) {
            path = path.substring(path.length()-2, path.length())+"/"+path;
        }
        if (referenceCount > 0) {
            if(hasRefSuffix) {
                path += ".ref"+referenceCount;
            }
            else {
                path += "#"+referenceCount;
            }
        }
        if (unread) {
            path += ".U";
        }
        if (hasXmlSuffix) {
            path += ".xml";
        } else {
            path += ".g";
        }
        if (compression == Compression.ZIP) {
            path += ".zip";
        }
        if (compression == Compression.GZIP) {
            path += ".gz";
        }
        return path;
    }

    // load the document of an entry from this folder
    private AnnotatedPluginDocument loadEntryDocument(final RepositoryEntry entry) throws RepositoryException {
        // Reads the annotated file and builds the document with a lazy provider that fetches the
        // plugin document from originalDocuments by the key in the file's attribute. A missing key
        // makes this method throw after the document is built, and makes the provider report
        // corruption if it is ever called. Both file paths are recorded on the document.
        // Serialization errors are reported and give null, which loadDocument records as a failed
        // load.
        String path = entryPathFor(entry.id, entry);
        synchronized(getLock()) {
            try {
                Element element = readElement(path, ProgressListener.EMPTY, entry.getCompression());
                if ( element == null ) {
                    return null;
                }
                final String originalRepositoryID = element.getAttributeValue(ORIGINAL_DOCUMENT_REPOSITORY_ID_KEY);
                entry.originalDocumentId = originalRepositoryID;

                AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(element, new ElementProvider() {
                    @Override
                    public Element getElement(ProgressListener progress) throws IOException {
                        if ( originalRepositoryID == null ) {
                            final String corruptionMesage = describeCorruption(entry, null);
                            throw new IOException(corruptionMesage);
                        }
                        try {
                            return getElementById(originalRepositoryID, progress, entry.getDocument());
                        } catch (RepositoryException e) {
                            throw new IOException(e.getMessage(), e);
                        }
                    }
                }, (URN)null);
                if ( result == null ) {
                    return null;
                }
                if ( originalRepositoryID == null ) {
                    throw new RuntimeException("originalRepositoryID==null for "+result.getName()+" in "+getPath());
                }
                result.setTemporaryFieldValue("annotatedDocumentLocation", fileStore.getFullPath(path));
                result.setTemporaryFieldValue("pluginDocumentLocation", describeEntryLocation(originalRepositoryID));
                return result;
            } catch (IOException e) {
                throw new RepositoryException(e);
            } catch (JDOMException e) {
                throw new RepositoryException(e);
            } catch (XMLSerializationException e) {
                reportLoadError("Failed to load file "+fileStore.getFullPath(path), e);
                return null;
            }
        }
    }

    private static AtomicBoolean errorReported = new AtomicBoolean(false);
    /**
     * Every error is logged, but only the first one is shown to the user, on the Swing event
     * thread.
     */
    private static void reportLoadError(final String message, final Exception e) {
        Logs.warning(message);
        e.printStackTrace();
        if (errorReported.getAndSet(true)) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ErrorUtilities.reportError(message, e);
            }
        });
    }

    /**
     * These folders are exempt from URN uniqueness: their entries are not mapped by URN, and
     * loadEntries does not warn about their missing URNs.
     */
    private boolean isNotSystemFolder() {
        String x = getPath();
        return !x.equals("data/annotationDefinitions") && !x.equals("data/agents") && !x.equals("data/originalDocuments");
    }

    /**
     * In non-system folders, includeSpecial selects either only special elements, listed under
     * their alternate IDs, or only documents. System folders list every entry, special ones by
     * alternate ID. A given listener is registered first. With recurse, child keys are merged in,
     * and in visible folders they are filtered again by prefix.
     */
    protected String[] listKeys(ContentListener listener, boolean weak, boolean recurse, boolean includeSpecial) {
        boolean rootEtc = isUserVisibleFolder();
        boolean checkUrnIsUnique = isNotSystemFolder();
        Set<String> result;
        synchronized(getLock()) {

            if (listener != null) {
                addContentListener(listener, weak);
            }
            result = new HashSet<String>();
            for(String key : documentsById.keySet()) {
                String alternateId = alternateIdFor(key);
                if ( checkUrnIsUnique ) {
                    if (alternateId != null) {
                        if ( !includeSpecial ) {
                            continue;
                        }
                        key = alternateId;
                    } else {
                        if ( includeSpecial ) {
                            continue;
                        }
                    }
                }
                else if (alternateId != null) {
                    key = alternateId;
                }
                result.add(key);
            }
        }
        if (recurse) {
            for (AbstractRepository child : getChildren()) {
                for(String key : ((DirectoryRepository)child).listKeys(listener, weak, true, includeSpecial)) {
                    boolean isSpecial = key.startsWith(SPECIAL_ELEMENT_PREFIX) || key.startsWith(STRONG_PREFIX);
                    if ( !rootEtc || (isSpecial ? includeSpecial : !includeSpecial) ) {
                        result.add(key);
                    }
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * In the history layout, files in every subfolder are collected too.
     */
    protected String[] listFilesIn(String[] expectedSuffixes) throws IOException {
        synchronized(getLock()) {
            List<String> result = collectEntryFiles(fileStore, expectedSuffixes);
            if ( inDocumentHistory ) {
                for(String child : fileStore.listFolders()) {
                    result.addAll(collectEntryFiles(fileStore.getFolder(child), expectedSuffixes));
                }
            }
            return result.toArray(new String[result.size()]);
        }
    }

    /**
     * Lists files ending in each suffix while repairing interrupted writes. .new files are
     * deleted. For each .old file, every collected file whose name starts with the same encoded
     * key is deleted and the .old is renamed back, so the previous version is the one kept.
     */
    private static List<String> collectEntryFiles(FileStore fileStore, String[] expectedSuffixes) throws IOException {
        List<String> result = new ArrayList<String>();

        List<String> subNames = fileStore.listFiles();

        for (String expectedSuffix : expectedSuffixes) {

            String oldExpectedSuffix = expectedSuffix+".old";
            String newExpectedSuffix = expectedSuffix+".new";

            for (String subName2 : subNames) {
                if (subName2.endsWith(newExpectedSuffix)) {   // discard any .new files
                    deleteFileIfExists(fileStore, subName2);
                } else if (subName2.endsWith(oldExpectedSuffix)) {    // .old files are handled below

                } else if (subName2.endsWith(expectedSuffix)) {
                    result.add(subName2);
                }
            }
            for( String subName: subNames) {
                if (subName.endsWith(oldExpectedSuffix)) { //    <key>.xml.old
                    String newName = subName.substring(0, subName.length()-".old".length());
                    String prefix = documentKeyFromFileName(newName);
                    prefix = encodeFileName(prefix);
                    List<String> nameToRemove = new ArrayList<String>();
                    for (String s : result) {
                        if (s.startsWith(prefix)) {
                            deleteFileIfExists(fileStore, s);
                            nameToRemove.add(s);
                        }
                    }
                    result.removeAll(nameToRemove);
                    renameFile(fileStore, subName, newName);
                    result.add(newName);
                }
            }
        }
        return result;
    }

    DirectoryRepositorySearchIndex getSearchIndex() {
        return this.searchIndex;
    }

    /**
     * Marks the repository as shutting down so searches and long reads stop, starts search-index
     * shutdown and stops the firing executor. Unless the search index defers shutdown, it then
     * polls every 100 ms until the repository is no longer busy, closes the file data store and
     * saves the file-system index under the lock. A second call throws.
     */
    @Override
    public void shutdown() {
        if(isShuttingDown()) {
            throw new IllegalStateException("already shutting down");
        }
        setShuttingDown(true);
        searchIndex.beginShutdown();
        this.firingThread.shutdown();
        if(searchIndex.isShutdownDeferred()) {
            return;
        }
        // wait for the queue of background operations to complete
        while(isBusy()) {
            Logs.info("database still busy - delaying shutdown");
            ThreadUtilities.sleep(100);
        }
        getFileDataStore().shutdown();
        synchronized(getLock()) {
            saveFileIndex(false);
            if(isTestRun) {
                fileSystemIndex.verify();
            }
        }
    }

    /**
     * compact is passed to FileSystemIndex.save along with the tree lock.
     */
    public void saveFileIndex(boolean compact) {
        fileSystemIndex.save(getLock(), compact);
    }

    @Override
    public void pauseSearchIndexing() {
        searchIndex.pause();
    }
    @Override
    public boolean isSearchIndexingPaused() {
        return searchIndex.isPaused();
    }

    @Override
    public void resumeSearchIndexing() {
        searchIndex.resume();
    }

    @Override
    public String toString() {
        return getPath();
    }
    /**
     * Weak listeners sit in a WeakReferenceList. pendingListeners are subtree listeners that also
     * hear every descendant's events. pendingEventCount counts deliveries queued but not yet made.
     */
    private final WeakReferenceList<ContentListener> weakListeners = new WeakReferenceList<ContentListener>();
    private final List<ContentListener> listeners = new ArrayList<ContentListener>();
    private final List<ContentListener> pendingListeners = new ArrayList<ContentListener>();
    private final AtomicInteger pendingEventCount = new AtomicInteger(0);

    void addContentListener(ContentListener listener, boolean weak) {
        synchronized(getLock()) {
            if (weak) {
                weakListeners.add(listener);
            } else {
                listeners.add(listener);
            }
        }
    }
    void addSubtreeContentListener(final ContentListener listener) {
        synchronized(getLock()) {
            pendingListeners.add(listener);
        }
    }

    /**
     * Removes the listener from this folder and, recursively, from every loaded subfolder.
     */
    void removeContentListener(ContentListener listener) {
        synchronized(getLock()) {
            listeners.remove(listener);
            weakListeners.remove(listener);
            pendingListeners.remove(listener);
        }
        for( AbstractRepository child : getChildren()) {
            ((DirectoryRepository)child).removeContentListener(listener);
        }
    }

    public int getListenerCount() {
        return listeners.size()+weakListeners.toList().size();
    }
    /**
     * Snapshot of who hears an event here: this folder's weak and strong listeners plus the
     * subtree listeners of this folder and every ancestor. It is taken when the event fires, so
     * later registrations do not receive it.
     */
    private List<ContentListener> collectListeners() {
        List<ContentListener> result = weakListeners.toList();
        result.addAll(listeners);
        for (DirectoryRepository r = this; r != null; r = r.parent) {
            result.addAll(r.pendingListeners);
        }
        return result;
    }
    private static AtomicInteger documentAddedCount = DebugCounters.getCounter("fireDocumentAdded");
    private static AtomicInteger documentAddedCount2 = DebugCounters.getCounter("fireDocumentAdded2");
    private LocalDatabaseService localDatabase;

    /**
     * Refuses documents without a database. The listener count is added to pendingEventCount
     * before queuing and subtracted after delivery, so with 3 listeners the count stays 3 higher
     * until the task has run.
     */
    private void fireDocumentAdded(final AnnotatedPluginDocument document) {
        documentAddedCount.incrementAndGet();
        if ( document.getDatabase() == null ) {
            throw new IllegalStateException("Document cannot have a null database. Document="+document.getName());
        }
        final List<ContentListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ContentListener l : listeners) {
                    documentAddedCount2.incrementAndGet();
                    l.documentAdded(document, DirectoryRepository.this);
                }
                pendingEventCount.addAndGet(-listeners.size());
            }
        });
    }
    private void fireDocumentChanged(final AnnotatedPluginDocument document) {
        final List<ContentListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ContentListener l : listeners) {
                    l.documentChanged(document);
                }
                pendingEventCount.addAndGet(-listeners.size());
            }
        });
    }
    private void fireDocumentRemoved(final AnnotatedPluginDocument document) {
        final List<ContentListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ContentListener l : listeners) {
                    l.documentRemoved(document);
                }
                pendingEventCount.addAndGet(-listeners.size());
            }
        });
    }
    private void fireContentsChanged() {
        final List<ContentListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for (ContentListener l : listeners) {
                    l.contentsChanged();
                }
                pendingEventCount.addAndGet(-listeners.size());
            }
        });
    }
    /**
     * The document is null when the folder view was cleared.
     */
    private void fireFolderViewChanged(final AnnotatedPluginDocument document) {
        final List<ContentListener> listeners = collectListeners();
        pendingEventCount.addAndGet(listeners.size());
        firingThread.execute(new Runnable() {
            @Override
            public void run() {
                for ( ContentListener listener : listeners) {
                    listener.folderViewChanged(document, DirectoryRepository.this);
                }
                pendingEventCount.addAndGet(-listeners.size());
            }
        });
    }

    public int getPendingEventCount() {
        return pendingEventCount.get();
    }

    /**
     * Starts from the candidate's parent, so a folder is not its own ancestor, and walks up to the
     * root.
     */
    @Override
    public boolean isAncestorOf(Repository newParent) {
        Repository r2 = newParent.getParent();
        while (r2!=null) {
            if (r2 == this) return true;
            r2 = r2.getParent();
        }
        return false;
    }

    /**
     * Searches are refused once shutdown has begun; otherwise a DirectorySearch runs the query.
     */
    public void search(Query query, RetrieveCallback callback, URN[] searchIn, WritableDatabaseService.SearchResultPropertiesAdjuster adjuster, FolderViewDocument folderViewDocument) throws DatabaseServiceException {
        if(isShuttingDown()) {
            throw new DatabaseServiceException("shutting down", false);
        }
        new DirectorySearch(this, query, callback, searchIn, adjuster, folderViewDocument).execute();
    }

    /**
     * Children are searched only when they exist, and only for non-browse queries that include
     * subfolders.
     */
    @Override
    public boolean shouldSearchChildren(Query query) {
        if (getChildren().size() == 0) {
            return false;
        }
        if (!query.isBrowse() && includesSubfolders(query)) {
            return true;
        }
        return false;
    }

    @Override
    public LocalDatabaseService getDatabase() {
        return localDatabase;
    }

    private LocalDatabaseService getDatabaseOrDefault() {
        LocalDatabaseService result = getDatabase();
        if ( result == null ) {
            result = getDefaultDatabase();
        }
        return result;
    }

    /**
     * Attaching a database also reattaches documents stashed by a move or rename of this folder.
     */
    public void setDatabase(LocalDatabaseService localDatabase) {
        this.localDatabase = localDatabase;
        applyPendingMoves();
    }

    /**
     * A read or parse failure, a missing attribute or a non-numeric value all give version 0.
     */
    private static int readVersion(FileStore fileStore) {
        Element element;
        try {
            element = readElement(fileStore, versionFileName, ProgressListener.EMPTY, Compression.NONE);
        } catch (IOException e) {
            return 0;
        } catch (JDOMException e) {
            return 0;
        }
        if ( element == null ) return 0;
        String versionString = element.getAttributeValue("version");
        try {
            return Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Write failures are printed and ignored, so the next start sees version 0 and checks again.
     */
    private static void writeVersion(FileStore fileStore, int version) {
        Element element = new Element("database");
        element.setAttribute("version", ""+version);
        try {
            writeElement(element, fileStore, versionFileName, null, Compression.NONE, ProgressListener.EMPTY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // logs the total time spent reading XML files and how many files were read
    public static void logXmlReadTime(String msg) {
        Logs.info(msg+" XML read time=%,d millis count=%,d", xmlReadTimeMillis, xmlReadCount);
    }
    /**
     * Stores additional XML in a folder named by key under the shared or per-user root, as an
     * element keyed by the document's URN string, which putElement stores with the "s." prefix. A
     * null element removes it instead.
     */
    public void updateAdditionalXml(AnnotatedPluginDocument doc, String key, boolean perUser, Element xml, ProgressListener progress) throws RepositoryException {
        DirectoryRepository folder = getAdditionalXmlFolder(key, perUser, true);
        if(xml != null) {
            folder.putElement(doc.getURN().toString(), xml, progress, null);
        }
        else {
            folder.removeDocumentById(doc.getURN().toString());
        }
    }

    /**
     * Returns null when the key's folder does not exist or holds nothing for the document; the
     * folder is not created.
     */
    public Element getAdditionalXml(AnnotatedPluginDocument doc, String key, boolean perUser, ProgressListener progress) throws RepositoryException {
        DirectoryRepository folder = getAdditionalXmlFolder(key, perUser, false);
        if(folder == null) {
            return null;
        }
        return folder.loadElementForDocument(doc.getURN().toString(), progress, false, doc);
    }

    public List<String> listAdditionalXmlNames(boolean perUser) throws RepositoryException {
        return getAdditionalXmlRoot(perUser).getChildNames();
    }
    private DirectoryRepository getAdditionalXmlFolder(String key, boolean perUser, boolean create) throws RepositoryException {
        return (DirectoryRepository)getAdditionalXmlRoot(perUser).getOrCreateChild(key, create, null);
    }
    private DirectoryRepository getAdditionalXmlRoot(boolean perUser) throws RepositoryException {
        return (DirectoryRepository)rootRepository.getOrCreateChild(perUser ? additionalXmlPerUserFolderName : additionalXmlFolderName, true, null);
    }
    private void removeAdditionalXml(AnnotatedPluginDocument document) throws RepositoryException {
        removeAdditionalXmlIn(document, true);
        removeAdditionalXmlIn(document, false);
    }

    /**
     * Removes the document's element from every key folder under the chosen root.
     */
    private void removeAdditionalXmlIn(AnnotatedPluginDocument doc, boolean perUser) throws RepositoryException {
        String key = doc.getURN().toString();
        for(AbstractRepository child : getAdditionalXmlRoot(perUser).getChildren()) {
            DirectoryRepository folder = (DirectoryRepository)child;
            folder.removeDocumentById(key);
        }
    }
    private static String additionalXmlKeyFor(AnnotatedPluginDocument doc) {
        return FileDataStore.keyForUrn(doc.getURN().toString());
    }
    /**
     * Removes every file stored for the document in the file data store.
     */
    private void replaceFileData(AnnotatedPluginDocument document) throws RepositoryException, IOException {
        String key = additionalXmlKeyFor(document);
        FileDataStore store = getFileDataStore();
        Collection<File> storedFiles = store.getFiles(key);
        store.removeFiles(key, storedFiles);
    }


    /**
     * Only the root holds the store; children reach it through rootRepository.
     */
    private FileDataStore getFileDataStore() {
        return ((DirectoryRepository)rootRepository).fileDataStore;
    }
}
