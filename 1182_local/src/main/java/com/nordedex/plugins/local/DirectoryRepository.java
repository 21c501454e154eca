/*
 * Keeps the local document database as files in a tree of directories, with one instance for each
 * folder. Every folder shares the root's maps, lock, search index, data store and event thread.
 * The root constructor probes for write permission, checks the version file and the index files,
 * then builds the data store, the attachment store and the search index before loading its own
 * files and the originalDocuments folder. Adding a document writes its plugin XML into
 * originalDocuments and its annotated XML into the target folder. Reference counts, the unread
 * flag and compression are encoded in each file name. Every write goes through a .new/.old rename
 * sequence that later reads and listings recover from.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.Environment;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.ProgressOutputStream;
import com.nordedex.geneious.common.privateapi.Counters;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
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
import com.nordedex.utilities.BoundedCache;
import com.nordedex.utilities.DataFolders;
import com.nordedex.utilities.EventThread;
import com.nordedex.utilities.MemoryEfficientHashMap;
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
import java.util.Collections;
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

import unnamed.Log;

/**
 * A DirectoryRepository stores its documents as files in some directory.
 * DocumentFolder instances contain sub repositories. Each sub repository
 * knows about its parent.
 */
class DirectoryRepository extends LocalRepository {

    private static final Logger LOG = Logger.getLogger(DirectoryRepository.class.getName());

    /**
     * Name under which each folder stores, as a named special entry, a small pointer element
     * holding the URN of its folder view document.
     */
    static final String FOLDER_VIEW_DOCUMENT_NAME = "FolderViewDocument";

    /**
     * When true, readElement always reads the whole file into a string before parsing. When false,
     * it does so only after a parse failure caused by null bytes.
     */
    static boolean parseFromString = false;

    /**
     * Only checked on the string-reading path, after the blank-file check, and makes the read
     * return null instead of parsing.
     */
    static boolean skipReads = false;

    /**
     * Attribute on every annotated-document XML file that holds the key of the matching
     * plugin-document entry in originalDocuments; loadDocument and saveDocumentChanges depend on
     * it being present.
     */
    private static final String ORIGINAL_DOCUMENT_ID_ATTRIBUTE = "originalDocumentRepositoryID";

    /**
     * Created only by the root constructor and copied into each child by init, so all listener
     * events of the tree are queued on one thread.
     */
    private EventThread firingThread;

    /**
     * Cached folder view document of this folder. It is only meaningful once folderViewLoaded is
     * true, and detachDocuments and removeDocument reset it.
     */
    private AnnotatedPluginDocument folderViewDocument = null;

    /**
     * folderViewLoaded records that loadFolderView has run, even if it failed, so the pointer is
     * never read twice. folderViewPresent is the cached answer returned by hasFolderView.
     */
    private boolean folderViewLoaded = false;
    private boolean folderViewPresent = false;

    /**
     * Keyed by URN string and created once in the root, then shared by reference with every
     * folder, so a lookup finds a document's entry whichever folder holds its file.
     */
    private Map<String, RepositoryEntry> documentsById = null;

    /*
     * when documents are moved to a different repository they become detached. Keep a list of
     * removed documents here till they can be overwritten with the moved document
     */
    private Map<String, MovedDocument> movedDocuments = null;

    /**
     * Set on the root by any folder whose index check fails during init; the root constructor then
     * asks the data store to rebuild its index once all folders are loaded.
     */
    private boolean indexStale = false;

    /**
     * Pairs a detached, already loaded document with the originalId of its entry, so a folder that
     * later lists the same file key can reattach the document instead of reading it again.
     */
    private static class MovedDocument {
        AnnotatedPluginDocument document;
        String folderId;

        private MovedDocument(AnnotatedPluginDocument document, String folderId) {
            this.document = document;
            this.folderId = folderId;
        }
    }


    /**
     * entries by repository entry key
     */
    private Map<String, RepositoryEntry> documentsByFileName = new MemoryEfficientHashMap();

    /*
     * maps the names of special elements to their repository entries
     */
    private Map<String, RepositoryEntry> documentsByUrn = new MemoryEfficientHashMap();


    /*
     * file names of special elements start with this prefix.
     */
    private static final String SPECIAL_ELEMENT_PREFIX = "special_element_";

    /**
     * Marks where the name ends in special-element keys; urnKeyFromFileKey takes the text between
     * the prefix and this suffix.
     */
    private static final String SPECIAL_ELEMENT_SUFFIX = "_end_special";

    /**
     * Created by the root constructor before the root's init runs, because each child folder
     * copies its parent's index reference during its own init.
     */
    private FieldSearchIndex searchIndex;

    /**
     * The folder holding the plugin-document files. Entries there carry reference counts in their
     * file names, and removeReferencedEntry deletes the file when the owning annotated document is
     * deleted.
     */
    private DirectoryRepository originalDocumentsFolder;

    static final String PROJECTS_FOLDER = "projects";

    private static final String DOCUMENTS_ONLY_REFERENCED_FOLDER = "documentsOnlyReferenced";
    private static final String SEARCH_RESULTS_FOLDER = "searchResultsRoot";

    private static final String DATA_FOLDER = "data";

    private static final String LOCAL_NAME = "Local";

    // used to store the original documents, with associated
    // reference files

    private static final String ORIGINAL_DOCUMENTS_FOLDER = "originalDocuments";

    // used to store miscellaneous information.

    private static final String ADDITIONAL_XML_FOLDER = "additionalXml";

    private static final String ADDITIONAL_XML_PER_USER_FOLDER = "additionalXmlPerUser";

    private static final String FILE_DATA_FOLDER = "fileData";


    /**
     * Marker file. If it exists when the root is constructed, the file-system index cache
     * index.txt is deleted so it will be rebuilt. The marker itself is always deleted.
     */
    private static final String REBUILD_INDEX_FILE_NAME = "rebuild.index.txt";


    public static DocumentField FOLDER_FIELD = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");

    /**
     * Read only when the root is constructed, so changing it later affects only repositories
     * created afterwards.
     */
    static int CACHE_SIZE = 1000;
    /**
     * Only the root's cache is used, because cacheDocument and uncacheDocument always go through
     * getRootDirectory. It keeps strong references to recently used documents.
     */
    private BoundedCache<AnnotatedPluginDocument> strongReferenceCache;

    /**
     * Static and false here, so inDocumentHistory stays false for every folder unless this flag is
     * set before the folders are created.
     */
    private static boolean documentHistoryEnabled = false;

    private boolean inDocumentHistory = false;

    private static String VERSION_FILE_NAME = "version.txt";


    /**
     * Builds the root folder. The write probe comes first so a read-only data folder fails fast.
     * Version and index housekeeping follow. The stores and the search index must exist before
     * init loads the root and its originalDocuments child, since children copy them.
     */
    public DirectoryRepository(StorageFolder r) throws RepositoryException {
        init(r);
        this.strongReferenceCache = new BoundedCache<AnnotatedPluginDocument>(CACHE_SIZE);

        try {
            boolean indexNeedsRebuilding = false;

            firingThread = new EventThread("Repository_Firing_Thread", 5);

            // readVersion returns 0 for a missing or unreadable version file, so a first start
            // also removes any leftover index folder and then records version 1.
            if (readVersion(r) < 1) {
                // the search index folder belongs to an older version. Remove it
                if (r.getChild("index") != null) {
                    Log.warning("database search index is for an old version - removing it and rebuilding it");
                    r.deleteChild("index");
                }
                writeVersion(r, 1);
            }

            // A missing or empty index folder makes the search index rebuild all entries when it
            // is initialized at the end of the constructor.
            StorageFolder indexFolder = r.getChild("index");
            if (indexFolder == null) {
                indexNeedsRebuilding = true;
            } else {
                if (indexFolder.count(null, null) == 0) {
                    indexNeedsRebuilding = true;
                }
            }

            // data.index, files.index and rebuild.index.txt are always deleted.
            // If any of them existed, the index cache is deleted too.

            File dataIndex = new File(r.getPath("data.index"));
            File filesIndex = new File(r.getPath("files.index"));
            File rebuild = new File(r.getPath(REBUILD_INDEX_FILE_NAME));
            File indexTxt = new File(r.getPath("index.txt"));
            // Any of the three marker files means the text index cache is discarded. All three
            // markers are then deleted, so the request applies to this start only.
            if (dataIndex.exists() || filesIndex.exists() || rebuild.exists()) {
                Log.info("Deleting and rebuilding file system index cache");
                //noinspection ResultOfMethodCallIgnored
                indexTxt.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            rebuild.delete();
            //noinspection ResultOfMethodCallIgnored
            dataIndex.delete();
            //noinspection ResultOfMethodCallIgnored
            filesIndex.delete();

            File index = indexTxt;

            // The data store keeps its data under the data folder and uses index.txt as its index
            // file, which may just have been deleted above.
            File tdbFolder = new File(r.getPath(DATA_FOLDER));
            dataStore = new DataStore(tdbFolder, index);
            // databaseEnabled is false in safe mode, so verification is skipped there.
            if (databaseEnabled) {
                try {
                    dataStore.verify();
                } catch (RuntimeException e) {
                    // Outside tests and safe mode the process exits here. In tests or safe mode
                    // the exception is rethrown to the caller instead.
                    if (!TestGeneious.isRunningTest() && !Environment.isSafeMode()) {
                        e.printStackTrace();
                        Log.error("Terminating now since local database failed to initialize: " + e.getMessage());
                        System.exit(0);
                    }
                    throw e;
                }
            }

            StorageFolder cr = ((LocalStorage) r).createFolder(DATA_FOLDER, dataStore, dataStore != null ? "" : null);
            // The projects, documentsOnlyReferenced, searchResultsRoot and both additional-XML
            // folders are created eagerly, so later getChild calls with createNew false find them.
            cr.createChild(PROJECTS_FOLDER);
            cr.createChild(DOCUMENTS_ONLY_REFERENCED_FOLDER);
            cr.createChild(SEARCH_RESULTS_FOLDER);
            cr.createChild(ADDITIONAL_XML_FOLDER);
            cr.createChild(ADDITIONAL_XML_PER_USER_FOLDER);

            // Attachments live in their own fileData folder beside the data folder, and only the
            // root holds the store; getAttachmentStore always returns the root's.
            StorageFolder fileDataFolder = r.createChild(FILE_DATA_FOLDER);
            attachmentStore = new AttachmentStore(((LocalStorage) fileDataFolder).getDirectory());

            searchIndex = new FieldSearchIndex(this, r);

            // init loads every document entry of the root and of originalDocuments. If it fails,
            // the data store's index file is removed before the exception propagates, so the next
            // construction does not reuse it.
            try {
                init(null, cr, DATA_FOLDER);
            } catch (RuntimeException e) {
                dataStore.getIndexFile().delete();
                throw e;
            }
            // indexStale can only have been set by init just above, through isIndexUpToDate in
            // this folder or in a child created during init.
            if (indexStale) {
                dataStore.rebuildIndex();
            }

            searchIndex.initialize(indexNeedsRebuilding);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    private AttachmentStore attachmentStore;
    private DataStore dataStore;

    /**
     * Write-permission probe. It removes any leftover testCanWrite.dat, then writes a single byte
     * to it. Failure of either step becomes a RepositoryException naming the file, and the probe
     * file is left in place afterwards.
     */
    private void init(StorageFolder r) throws RepositoryException {
        File testFile = new File(r.getPath("testCanWrite.dat"));
        String errorMessage = "Geneious can't start because it doesn't seem to have permission to write to data folder " + r.getPath("");
        if (!FileUtilities.deleteFileOrDirectory(testFile, true)) {
            throw new RepositoryException(errorMessage + ". Can't delete " + testFile.getPath());
        }
        try {
            FileOutputStream fileOut = new FileOutputStream(testFile);
            fileOut.write(1);
            fileOut.close();
        } catch (IOException ex) {
            throw new RepositoryException(errorMessage + ". Can't write to " + testFile.getPath(), ex);
        }
    }

    /**
     * Adds a loaded document to the root's bounded cache so it stays strongly reachable. Documents
     * whose database name contains temporaryDocumentStorage are skipped, and null is ignored.
     */
    private void cacheDocument(AnnotatedPluginDocument d) {
        if (d != null) {
            if (d.getDatabase() != null && d.getDatabase().getName().contains("temporaryDocumentStorage")) {
                Log.trace("excluding " + d.getName() + " from strong reference cache urn=" + d.getURN());
                return;
            }
            DirectoryRepository directoryRepository = getRootDirectory();
            directoryRepository.strongReferenceCache.add(d);
        }
    }

    private void uncacheDocument(AnnotatedPluginDocument d) {
        if (d != null) {
            getRootDirectory().strongReferenceCache.remove(d);
        }
    }

    private boolean started = false;

    /**
     * May run only once; a second call throws. The superclass starts first, then the shared search
     * index.
     */
    @Override
    public void start() {
        if (started) {
            throw new RuntimeException("Already started");
        }
        started = true;
        super.start();
        searchIndex.start();
    }

    /**
     * Walks up the parents until it reaches the projects or searchResultsRoot folder directly
     * under the root. For data/projects/A/B the walk goes B, A, projects and returns true. The
     * root and anything under other root children return false.
     */
    private boolean isInSearchTree() {
        if (parentFolder == null) {
            return false;
        }
        //noinspection ObjectEquality
        if (parentFolder == rootRepository && folderName.equals(PROJECTS_FOLDER)) {
            return true;
        }
        //noinspection ObjectEquality
        if (parentFolder == rootRepository && folderName.equals(SEARCH_RESULTS_FOLDER)) {
            return true;
        }
        return parentFolder.isInSearchTree();
    }

    @Override
    public boolean isDocumentsOnlyReferencedFolder() {
        //noinspection ObjectEquality
        return parentFolder == rootRepository && folderName.equals(DOCUMENTS_ONLY_REFERENCED_FOLDER);
    }

    /**
     * As above, true only for the originalDocuments folder directly under the root.
     */
    private boolean isOriginalDocumentsFolder() {
        //noinspection ObjectEquality
        return parentFolder == rootRepository && folderName.equals(ORIGINAL_DOCUMENTS_FOLDER);
    }

    /**
     * Every folder returns the same root object, so all synchronized blocks in the tree use one
     * monitor and operations on different folders cannot interleave.
     */
    @Override
    public Object getLock() {
        return rootRepository;
    }

    @Override
    public Folder getLocalFolder() {
        try {
            return rootRepository.getChild(PROJECTS_FOLDER, false, null);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isProjectsFolder() {
        return this.getParentFolder() != null && getParentFolder().getParentFolder() == null && folderName.equals(PROJECTS_FOLDER);
    }

    public boolean isSearchResultsFolder() {
        return this.getParentFolder() != null && getParentFolder().getParentFolder() == null && folderName.equals(SEARCH_RESULTS_FOLDER);
    }

    /**
     * Root of the hidden service that holds documents kept only because others reference them.
     * unregisterEntry and adjustReferenceCount compare entry folders against it.
     */
    private DirectoryRepository getHiddenDatabaseServiceRoot() throws RepositoryException {
        try {
            return getHiddenDatabaseService().getRootRepository();
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The hidden folder is obtained from the database service of the projects folder, whichever
     * folder this call is made on.
     */
    public LocalDatabaseService getHiddenDatabaseService() throws DatabaseServiceException {
        return (LocalDatabaseService) ((DirectoryRepository) getLocalFolder()).database.getHiddenFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER, false);
    }

    public DirectoryRepository getSearchResultsFolder() throws RepositoryException {
        return (DirectoryRepository) rootRepository.getChild(SEARCH_RESULTS_FOLDER, false, null);
    }

    DirectoryRepository getRootDirectory() {
        return (DirectoryRepository) rootRepository;
    }

    /**
     * Used only by getChild, which must call init with the parent before the instance is used.
     */
    private DirectoryRepository() {
    }

    /**
     * Binds this instance to a parent and a storage folder. The root creates the shared maps; a
     * child copies every shared reference from its parent. Then the folder's files are loaded,
     * which also registers their entries in the shared URN map.
     */
    private void init(DirectoryRepository parent, StorageFolder cr, String name) throws RepositoryException {
        this.parentFolder = parent;
        this.folderName = name;
        this.storageFolder = cr;
        // The shared maps are assigned before getChild opens originalDocuments, because that
        // child's init copies them from this root.
        if (parent == null) {
            this.rootRepository = this;
            documentsById = new MemoryEfficientHashMap();
            movedDocuments = new HashMap<String, MovedDocument>();
            originalDocumentsFolder = (DirectoryRepository) getChild(ORIGINAL_DOCUMENTS_FOLDER, (AnnotatedPluginDocument) null);
        } else {
            firingThread = parent.firingThread;
            documentsById = parent.documentsById;
            movedDocuments = parent.movedDocuments;
            rootRepository = parent.rootRepository;
            originalDocumentsFolder = parent.originalDocumentsFolder;
            searchIndex = parent.searchIndex;
            dataStore = parent.dataStore;
        }
        assert movedDocuments != null;

        // Document-history mode applies only to originalDocuments and the DocumentHistory folder
        // under additionalXml, and only while the static switch is on.
        if (documentHistoryEnabled) {
            this.inDocumentHistory = isOriginalDocumentsFolder() || getPath().equals("data/additionalXml/DocumentHistory");
        }

        loadDocuments();
        // A folder whose index is out of date marks the root, so the data store index is rebuilt
        // once after all folders have loaded.
        if (!isIndexUpToDate(inDocumentHistory)) {
            getRootDirectory().indexStale = true;
        }

        // Creates one subfolder for every pair of encoding characters, plus one starting with '-'
        // for each single character. buildFileName places each file in the subfolder named after
        // the last two characters of its encoded name.
        if (inDocumentHistory) {
            // document history files are spread over sub folders named after the last two characters
            char[] chars = UrnAccessor.getEncodingChars();
            for (char aChar : chars) {
                createFile("-" + aChar);
                for (char aChar1 : chars) {
                    createFile("" + aChar + aChar1);
                }
            }
        }
    }

    /**
     * Despite its name, this creates a child folder in storage; an IOException is wrapped as a
     * RepositoryException.
     */
    private void createFile(String name) throws RepositoryException {
        try {
            this.storageFolder.createChild(name);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * When false, a second file for the same URN throws during loading unless running in safe mode
     * outside tests.
     */
    static boolean duplicateEntryAllowed = false;

    /**
     * Both counts are reset and recomputed by loadDocuments. referencedDocumentCount is
     * incremented for each unread non-special file.
     */
    private int documentCount;
    private int referencedDocumentCount;
    private String folderName;
    private StorageFolder storageFolder;
    DirectoryRepository parentFolder;

    /**
     * Builds this folder's entries from its file names. Each file's name supplies the key, unread
     * flag, reference count, compression and format. Non-special files of writable folders are
     * also registered by URN in the shared map, which is where duplicates are found.
     */
    private void loadDocuments() throws RepositoryException {
        documentCount = 0;
        referencedDocumentCount = 0;
        int deleteCount = 0;
        try {
            // listNames has already deleted interrupted .new files and restored .old backups, so
            // every name here is a complete file.
            String[] names = listNames(
                    new String[]{".xml", ".xml.zip", ".xml.gz", ".g", ".g.zip", ".g.gz"});
            // Despite its name, this is true for every folder except annotationDefinitions, agents
            // and originalDocuments under data; only those folders register entries by URN.
            boolean isWritableCheck = isProjectsOrDataFolder();
            for (String name : names) {
                FileNameParseResult parseResult = parseFileName(name);
                String key = parseResult.key;
                boolean unread = parseResult.unread;
                boolean specialElement = key.startsWith(SPECIAL_ELEMENT_PREFIX) || key.startsWith(SPECIAL_PREFIX);
                // Special files are never kept in documentsOnlyReferenced: they are deleted from
                // disk and counted for the warning below.
                if (isDocumentsOnlyReferencedFolder() && specialElement) {
                    storageFolder.deleteFile(name);
                    deleteCount++;
                    continue;
                }

                if (!specialElement) {
                    if (unread) {
                        referencedDocumentCount += 1;
                    }
                    documentCount += 1;
                }

                // Converts the file key to a URN string. Keys with no URN form fall back to an
                // empty key and are warned about only in folders that register by URN.
                String urnString = keyFromFileName(key);
                if (urnString == null) {
                    if (isWritableCheck && !specialElement) {
                        Log.warning("null URN for repository entry =" + key + ", name =" + name + " in " + getPath());
                    }
                    urnString = "";
                }

                RepositoryEntry entry = new RepositoryEntry(this, key, unread, parseResult.referenceCount, parseResult.compression);

                if (parseResult.reference) {
                    entry.setReferenceFile(true);
                }
                if (parseResult.xml) {
                    entry.setXmlFormat(true);
                }

                if (isWritableCheck && !specialElement) {
                    RepositoryEntry existingEntry = documentsById.get(urnString);

                    // Resolves two files claiming the same URN. The newer modification time wins,
                    // and a tie goes to the larger reference count. With both modified at 1000 and
                    // counts 1 and 2, the count-2 file is kept and the other file is deleted.
                    if (existingEntry != null) {
                        // keep the more recently modified file (or the one with more references)
                        Log.warning("duplicate entry in repository for document =" + key);
                        if (!duplicateEntryAllowed && (TestGeneious.isRunningTest() || !Environment.isSafeMode())) {
                            throw new RuntimeException("Tell JaneQ: duplicate entry in repository for document =" + key + " in " + getPath());
                        }
                        String existingFileName = getFilePath(existingEntry);
                        String newFileName = getFilePath(entry);
                        long existingLastModified = existingEntry.folder.storageFolder.lastModified(existingFileName);
                        long newLastModified = storageFolder.lastModified(newFileName);
                        boolean newOneIsMoreRecent =
                                newLastModified > existingLastModified ||
                                        (newLastModified == existingLastModified && entry.referenceCount > existingEntry.referenceCount);
                        Log.debug("existingModified=" + existingLastModified +
                                " newModified=" + newLastModified +
                                " erc=" + existingEntry.referenceCount +
                                "newRC=" + entry.referenceCount);
                        Log.debug("existing=" + existingFileName + " new=" + newFileName + " newOneIsMoreRecent=" + newOneIsMoreRecent);
                        // If the existing file wins, the new file is deleted and its entry is not
                        // indexed in this folder.
                        if (!newOneIsMoreRecent) {
                            Log.warning("Deleting older version " + newFileName + " keeping newer version " + existingFileName);
                            storageFolder.deleteFile(newFileName);
                            continue;
                        }
                        Log.warning("Deleting older version " + existingFileName + " keeping newer version " + newFileName);
                        existingEntry.folder.storageFolder.deleteFile(existingFileName);
                    }

                    // documentsById is shared by all folders of the same root
                    RepositoryEntry duplicate = documentsById.put(urnString, entry);
                    if (duplicate != null) {
                        Log.warning("duplicate entry in repository for URN =" + urnString);
                    }
                }
                // Every surviving entry goes into this folder's file-key map, and special ones
                // also into the named-entry map. The true flag logs a warning when a file key
                // repeats.
                indexEntry(entry, true);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        if (deleteCount > 0) {
            Log.warning("Deleted " + deleteCount + " files from " + storageFolder.getPath("") + "  that were accidentally created due to bug in version 2.5.4 sample document importing.");
        }
    }

    /**
     * Maps a file key to the URN string it stands for. Special keys give null, and a short key
     * "u.abc" expands to the full local URN prefix plus abc. Any other key drops its last two
     * dot-separated parts: "abc.def.ghi" gives "abc". A key with fewer than two usable dots gives
     * null.
     */
    static String keyFromFileName(String key) {
        if (key.startsWith(SPECIAL_ELEMENT_PREFIX) || key.startsWith(SPECIAL_PREFIX)) {
            return null;
        }

        if (key.startsWith(SHORT_URN_PREFIX)) {
            return URN_PREFIX + key.substring(SHORT_URN_PREFIX.length());
        }
        int lastDot = key.lastIndexOf('.');
        if (lastDot <= 1) {
            return null;
        }

        int secondLastDot = key.lastIndexOf('.', lastDot - 1);
        if (secondLastDot <= 1) {
            return null;
        }
        return key.substring(0, secondLastDot);
    }

    /**
     * removes the entry's file together with its .old and .new files
     */
    private void removeEntryFiles(String key, RepositoryEntry entry) throws IOException {
        // Backups are removed before the main file so that no stray .old is left behind that a
        // later read or listing would restore.
        synchronized (getLock()) {
            String filePath = getFilePath(key, entry);
            deleteIfExists(storageFolder, filePath + ".old");
            deleteIfExists(storageFolder, filePath + ".new");
            deleteIfExists(storageFolder, filePath);
        }
    }

    /**
     * The backups are discarded and the main file is moved under its unchanged name, which keeps
     * its encoded flags, into the destination folder's storage. A missing main file is skipped
     * silently.
     */
    private void moveEntryFiles(String key, DirectoryRepository to, RepositoryEntry entry) throws IOException {
        synchronized (getLock()) {
            String filePath = getFilePath(key, entry);
            deleteIfExists(storageFolder, filePath + ".old");
            deleteIfExists(storageFolder, filePath + ".new");
            if (storageFolder.exists(filePath)) {
                storageFolder.moveTo(filePath, to.storageFolder);
            }
        }
    }

    @Override
    public void rebuildSearchIndex() {
        searchIndex.rebuild("<html>This option should only be used if you believe your search index has become corrupted,<br>" +
                "or if you have manually modified the contents of your Local Documents on disk.<br>" +
                "Are you sure you want to rebuild your search index?</html>");
    }

    @Override
    public boolean canRebuildSearchIndex() {
        return true;
    }

    /**
     * Adds or removes the search-index entries for every file in this folder and its subfolders.
     * Folders outside the search tree are skipped. Only uncompressed .xml and .g files match, and
     * entries are added with a null document, by path and key only.
     */
    void reindexFiles(boolean delete) throws IOException {
        if (!isSearchTreeQuery()) {
            return;
        }
        synchronized (getLock()) {
            for (String name : storageFolder.listFiles()) {
                if (!name.endsWith(".xml") && !name.endsWith(".g")) {
                    continue;
                }
                String key = fileNameToKey(name);
                String path = getPath();
                if (delete) {
                    searchIndex.removeEntry(key);
                } else {
                    searchIndex.addEntry(null, path, key);
                }
            }

            for (Folder child : getChildFolders()) {
                ((DirectoryRepository) child).reindexFiles(delete);
            }
        }
    }

    @Override
    public QueryField[] getQueryFields() {
        return searchIndex.getQueryFields();
    }

    @Override
    public void addListener(SimpleListener listener) {
        searchIndex.addListener(listener);
    }

    /**
     * Returns whether the file existed, so callers can tell a deletion from a no-op.
     */
    private static boolean deleteIfExists(StorageFolder cr, String name) throws IOException {
        if (cr.exists(name)) {
            cr.deleteFile(name);
            return true;
        } else {
            return false;
        }
    }

    private static void renameFile(StorageFolder cr, String a, String b) throws IOException {
        cr.rename(a, b);
    }

    /**
     * Serializes reads of this tree's files under the root lock.
     */
    private Element readElementWrapper(String fileName, ProgressListener progress, Compression compression) throws IOException, JDOMException {
        synchronized (getLock()) {
            return readElement(storageFolder, fileName, progress, compression);
        }
    }

    /**
     * A single parser shared by all repositories; readElement synchronizes on it around each
     * parse.
     */
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * Full local URN prefix and the short "u." form used in file names. The "s." prefix marks
     * named special entries, and its combinations let addElement rewrite "s.urn:local:.:X" as
     * "s.u.X".
     */
    private static final String URN_PREFIX = "urn:local:.:";
    private static final String SHORT_URN_PREFIX = "u.";
    private static final String SPECIAL_PREFIX = "s.";
    private static final String SPECIAL_URN_PREFIX = SPECIAL_PREFIX + URN_PREFIX;
    private static final String SPECIAL_SHORT_URN_PREFIX = SPECIAL_PREFIX + SHORT_URN_PREFIX;

    /**
     * Adds the full path to IOException and JDOMException messages. A FileNotFoundException is
     * rebuilt as the same type so that readDocumentXml can still treat a missing file separately.
     */
    static Element readElement(StorageFolder cr, String fileName, ProgressListener progress, Compression compression) throws IOException, JDOMException {
        try {
            return readElement(cr, fileName, progress, compression, parseFromString);
        } catch (IOException e) {
            String p = cr.getPath(fileName);
            IOException n = new IOException(e.getMessage() + " " + p);
            if (e instanceof FileNotFoundException) {
                n = new FileNotFoundException(n.getMessage());
            }
            n.initCause(e);
            throw n;
        } catch (JDOMException e) {
            String p = cr.getPath(fileName);
            throw new JDOMException(e.getMessage() + " " + p, e);
        }
    }

    /**
     * Parses one stored file into its root element, or returns null for a blank file. It first
     * recovers from an interrupted writeXml, then opens the file according to its compression,
     * with progress measured on the bytes read from disk.
     */
    private static Element readElement(StorageFolder cr, String fileName, ProgressListener progress, Compression compression, boolean fromString) throws IOException, JDOMException {
        long start = System.currentTimeMillis();
        InputStream in = null;
        ZipFile zf = null;
        try {

            // recover from an interrupted write: discard the .new file and restore the .old file
            String newName = fileName + ".new";
            String oldName = fileName + ".old";

            // A leftover .new file is an unfinished write and is discarded.
            deleteIfExists(cr, newName);

            // A .old file exists only when writeXml stopped between its renames, so the .old copy
            // replaces whatever main file is present, restoring the previous complete version.
            if (cr.exists(oldName)) {
                deleteIfExists(cr, fileName);
                renameFile(cr, oldName, fileName);
            }

            // read in the document's content
            long docSize;
            // A zip file is expected to hold a single entry, and only the first one is read; its
            // uncompressed size is reported to the progress stream.
            if (compression == Compression.ZIP) {
                zf = new ZipFile(cr.getPath(fileName));
                ZipEntry e = (ZipEntry) zf.entries().nextElement();

                docSize = e.getSize();
                in = new BufferedInputStream(zf.getInputStream(e));
            } else {
                docSize = cr.length(fileName);
                in = cr.openStream(fileName);
            }
            in = new ProgressInputStream(progress, in, docSize).setSuppressFailureOnClose(true);

            // Decompression sits on top of the progress stream, so progress still tracks
            // compressed bytes. The uncompressed size is unknown, so -1 is passed to the parser.
            if (compression == Compression.GZIP) {
                in = new GZIPInputStream(in);
                in = new BufferedInputStream(in);
                docSize = -1; // unknown Uncompressed size
            }

            long parseStart = System.currentTimeMillis();
            Document doc;
            // The shared parser is guarded here, so two repositories never parse at the same time.
            synchronized (xmlBuilder) {
                if (fromString) {
                    String s = StringUtilities.getTextFromInputStream(in, false);
                    // A file that is empty or contains only null characters is closed, deleted and
                    // reported as null, so the caller sees a missing document rather than a parse
                    // error.
                    if (isBlank(s)) {
                        // a file containing only null bytes is deleted
                        in.close();
                        //noinspection ResultOfMethodCallIgnored
                        deleteIfExists(cr, fileName);
                        return null;
                    }
                    if (skipReads) {
                        return null;
                    }
                    StringReader reader = new StringReader(s);
                    doc = xmlBuilder.build(reader);
                } else {
                    // A null-character error at the start of the file means the file may be blank
                    // or padded, so the file is read again through the string path with its blank
                    // check. Any other parse error propagates.
                    try {
                        doc = xmlBuilder.build(in, docSize);
                    } catch (JDOMParseException e) {
                        // files containing null bytes are read again as a string
                        String message = e.getMessage();
                        if (message != null) {
                            if (message.startsWith("Error on line 1: Illegal XML character: 0x0\n") ||
                                    message.startsWith("Error on line 1: Unexpected end of file after null")) {
                                in.close();
                                return readElement(cr, fileName, progress, compression, true);
                            }
                        }
                        throw e;
                    }
                }
            }
            long parseEnd = System.currentTimeMillis();
            long t = parseEnd - parseStart;
            if (t >= 0) {
            }

            if (doc == null) {
                return null;
            }

            Element root = doc.getRootElement();
            return root;
        } finally {
            // Read time and count accumulate in static fields for logReadTime, whether or not the
            // read succeeded.
            long end = System.currentTimeMillis();
            xmlReadTimeMillis += (end - start);
            xmlReadCount++;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true for the empty string or a string made only of '\0' characters.
     */
    private static boolean isBlank(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites one file of this folder. The name written uses the old* flags, and the name built
     * from the new* flags is passed as the previous file to replace. For example, a read document
     * stored as K#1.U.g is written to K#1.g, and the K#1.U.g file is turned into the backup and
     * then deleted.
     */
    private void writeDocumentEntry(String outputKey, Element element,
                                    boolean oldUnread, int oldReferenceCount, Compression oldCompression,
                                    boolean newUnread, int newReferenceCount, Compression newCompression, ProgressListener progress,
                                    AnnotatedPluginDocument document,
                                    RepositoryEntry rentry) throws IOException {
        synchronized (getLock()) {
            // The caller must already have set the busy flag, because shutdown waits on it;
            // without it the write is refused.
            if (!isBusy()) {
                throw new IllegalStateException();
            }
            // Format, reference style and history placement come from the existing entry. Without
            // one, the file gets the .g suffix, a '#' count and this folder's history mode.
            boolean specialDocument = rentry != null && rentry.isXmlFormat();
            boolean orentry = rentry != null && rentry.isReferenceFile();
            boolean originalInDocumentHistory = rentry != null ? rentry.folder.inDocumentHistory : inDocumentHistory;
            String oldFile = buildFileName(outputKey, oldUnread, oldReferenceCount, oldCompression, specialDocument, orentry, originalInDocumentHistory);
            String tempFile = buildFileName(outputKey, newUnread, newReferenceCount, newCompression, specialDocument, orentry, originalInDocumentHistory);

            AttachmentStore attachmentStore = null;
            String documentId = null;
            // Attachments are handled only when a document is given. It is identified by its URN
            // with colons replaced by dots.
            if (document != null) {
                attachmentStore = getAttachmentStore();
                documentId = getUrnFileKey(document);
            }

            writeXml(element, storageFolder, oldFile, tempFile, oldCompression, progress, attachmentStore, documentId);
        }
    }

    static void writeXml(Element element, StorageFolder cr, String fileName, String previousFileName, Compression compression, ProgressListener progress) throws IOException {
        writeXml(element, cr, fileName, previousFileName, compression, progress, null, null);
    }

    /**
     * Writes an element safely. It writes to name.new, renames the current main file or the
     * previous name to name.old, renames .new into place, then deletes .old. Attachment files
     * named by xmlFileData attributes are copied into the store. Attachments the document had
     * before but no longer references are deleted at the end.
     */
    static void writeXml(Element element, StorageFolder cr, String fileName, String previousFileName, Compression compression, ProgressListener progress, final AttachmentStore attachmentStore, final String documentId) throws IOException {
        final List<File> originalAttachments;
        // The document's current attachments are snapshotted; each one still referenced is removed
        // from this list during writing, and whatever remains is deleted after the rename.
        if (documentId != null) {
            originalAttachments = new ArrayList<File>(attachmentStore.getAttachments(documentId));
        } else {
            originalAttachments = null;
        }

        OutputStream out;
        String oldFileName = fileName + ".old";
        String newFileName = fileName + ".new";

        // A stale .old from an earlier interrupted write is removed first, so the rename below
        // cannot collide with it.
        deleteIfExists(cr, oldFileName);

        /*
         * write to the new file
         */
        out = cr.createOutputStream(newFileName);
        // The outputter runs twice. First a measuring pass sums attachment sizes into totalBytes,
        // then the writing pass copies attachments. bytesSoFar and boot carry progress state
        // between the attribute callbacks of the second pass.
        final AtomicBoolean measuring = new AtomicBoolean(false);
        final AtomicLong totalBytes = new AtomicLong(0);
        final AtomicReference<ProgressListener> boot = new AtomicReference<ProgressListener>();
        final AtomicReference<Long> bytesSoFar = new AtomicReference<Long>(0L);


        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)) {
            // For an element with an xmlFileData attribute, the measuring pass only adds the
            // file's length. The writing pass stores the file, unless the store already holds it
            // for this document, and then prints the stored file's name in place of the original
            // path.
            @Override
            protected void printAttributes(Writer out, List attributes, Element element, NamespaceStack namespaces) throws IOException {
                // attachments are only handled when a document id was given
                if (documentId != null && !attributes.isEmpty()) {
                    String file = element.getAttributeValue("xmlFileData");
                    if (file != null) {
                        File file1 = new File(file);
                        long fileLen = file1.length();
                        if (measuring.get()) {
                            totalBytes.set(totalBytes.get() + fileLen);
                        } else {
                            ProgressListener rawProgress = boot.get();
                            ProgressListener progress;
                            if (fileLen > 0) {
                                assert rawProgress != null;
                                long soFar = bytesSoFar.get();
                                long newSoFar = soFar + fileLen;
                                bytesSoFar.set(newSoFar);
                                // Each attachment gets the slice of progress matching its share of
                                // the total bytes. With attachments of 100 and 200 bytes, the
                                // first covers 0 to 0.33 and the second 0.33 to 1.0.
                                double startProgress = (double) soFar / totalBytes.get();
                                double endProgress = (double) newSoFar / totalBytes.get();
                                progress = new SubProgressListener(startProgress, endProgress, rawProgress);
                            } else {
                                progress = ProgressListener.EMPTY;
                            }

                            File newFile;
                            if (attachmentStore.contains(file1, documentId)) {
                                // file already exists - remove from list of original attachments
                                originalAttachments.remove(file1);
                                newFile = file1;
                            } else {
                                newFile = attachmentStore.add(file1, documentId, progress);
                            }

                            // Cancelling during an attachment copy aborts the write with an
                            // IOException. The partial .new file is left, and it is discarded by
                            // the next read or listing of this folder.
                            if (progress.isCanceled()) {
                                throw new IOException("Cancelled");
                            } else {
                                // replace attributes with new list which includes the new file
                                List<Attribute> newAttributes = new ArrayList<Attribute>();
                                for (Attribute attribute : (List<Attribute>) attributes) {
                                    if (attribute.getName().equals("xmlFileData")) {
                                        attribute = new Attribute("xmlFileData", newFile.getName());
                                    }
                                    newAttributes.add(attribute);
                                }
                                attributes = newAttributes;
                            }
                        }
                    }
                }
                super.printAttributes(out, attributes, element, namespaces);
            }
        };
        // A zip file gets a single entry named a.xml, which matches readElement reading only the
        // first entry.
        if (compression == Compression.GZIP) {
            out = new GZIPOutputStream(out);
        } else if (compression == Compression.ZIP) {
            out = new ZipOutputStream(out);
            ((ZipOutputStream) out).putNextEntry(new ZipEntry("a.xml"));
        }
        // With a real progress listener, measuring gets weight 1 and writing weight 9, so
        // measuring covers the first 10% and writing the remaining 90%.
        int fileWritingWeight = 9;


        if (progress != null && progress != ProgressListener.EMPTY) {
            CompositeProgressListener composite = new CompositeProgressListener(progress, new double[]{1, fileWritingWeight});
            measuring.set(true);
            // Running the outputter to measure the XML size also calls printAttributes with
            // measuring set, which is how totalBytes collects the attachment sizes.
            long bytes = XmlUtilities.getXmlStringSize(element, outputter, composite, false);
            long xmlSize = totalBytes.get();
            measuring.set(false);

            composite.beginNextSubtask();

            ProgressListener writingProgress = composite;
            // When attachments exist, the writing progress is split into two listeners: one
            // follows the XML bytes and the other is used for the attachment copies.
            if (xmlSize > 0) {
                List providers = ProgressListener.createSplitProgress(composite, 2);
                writingProgress = (ProgressListener) providers.get(0);
                boot.set((ProgressListener) providers.get(1));
            }
            out = new ProgressOutputStream(out, writingProgress, bytes, 10000);
            out = new BufferedOutputStream(out);
        } else {
            // Without a progress listener nothing is measured, and attachment copies report to the
            // empty listener.
            boot.set(ProgressListener.EMPTY);
        }
        outputter.output(element, out);
        // Closing finishes the gzip or zip trailer before the file is renamed into place.
        out.close();

        // The current main file, or else the file under the previous name when the flags changed,
        // becomes .old. Until .old is deleted, a crash leaves a backup that readElement and
        // filterNames restore.
        if (cr.exists(fileName)) {
            renameFile(cr, fileName, oldFileName);
        } else if (previousFileName != null && cr.exists(previousFileName)) {
            renameFile(cr, previousFileName, oldFileName);
        }
        renameFile(cr, newFileName, fileName);
        //noinspection ResultOfMethodCallIgnored
        deleteIfExists(cr, oldFileName);

        if (originalAttachments != null) {
            // delete the attachments that are no longer referenced
            attachmentStore.delete(documentId, originalAttachments);
        }
    }

    private static String newUniqueId() {
        String urn = URN.generateUniqueLocalURN().element;
        return urn;
    }

    /**
     * Chooses the file key for a new entry and writes it. A special reference with a full local
     * URN is shortened to "s.u.", and a local URN that passes the shared-map check becomes "u."
     * plus the rest. Any other reference gets "." and a fresh unique id appended. Returns the
     * chosen key.
     */
    private String addElement(Element element, String reference, boolean
            unread, int referenceCount, Compression compression, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {
        String newReference;
        String canonicalReference;
        synchronized (getLock()) {
            try {
                if (reference.startsWith(SPECIAL_PREFIX)) {
                    // a special element with a local URN uses the short form
                    if (reference.startsWith(SPECIAL_URN_PREFIX)) {
                        canonicalReference = SPECIAL_SHORT_URN_PREFIX + reference.substring(SPECIAL_URN_PREFIX.length());
                    } else {
                        canonicalReference = reference;
                    }
                } else if (reference.startsWith(URN_PREFIX) && !documentsById.containsKey(keyFromFileName(reference))) {
                    // a local URN that is not in use yet uses the short form
                    canonicalReference = SHORT_URN_PREFIX + reference.substring(URN_PREFIX.length());
                } else {
                    canonicalReference = reference + "." + newUniqueId();
                }
                // The new* flags (read, count 0, uncompressed) describe the previous file name. No
                // such file exists for a new key, so the rename step has nothing to move.
                writeDocumentEntry(canonicalReference, element, unread, referenceCount, compression,
                        false, 0, Compression.NONE, progress, document, null);
                newReference = canonicalReference;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
        return newReference;
    }


    /**
     * Returns false for documentsOnlyReferenced, for folders outside the search tree and for
     * projects. It returns true when this folder's database service has no parent service, and
     * otherwise defers to the parent folder.
     */
    private boolean isDeletedFolder() {
        if (isDocumentsOnlyReferencedFolder()) {
            return false;
        }
        if (!isInSearchTree()) {
            return false;
        }
        if (isProjectsFolder()) {
            return false;
        }
        if (getDatabaseService().getParentService() == null) {
            return true;
        }
        DirectoryRepository parent = (DirectoryRepository) getParentFolder();
        return parent != null && parent.isDeletedFolder();
    }

    /**
     * The entry may belong to another folder than this one, so the move is done by the folder that
     * owns the entry's file.
     */
    @Override
    public void move(AnnotatedPluginDocument doc, Folder folder) throws RepositoryException {
        try {
            setBusy(true);
            if (!(folder instanceof DirectoryRepository)) {
                throw new RepositoryException("destination is not a DirectoryRepository");
            }
            synchronized (getLock()) {
                if (((DirectoryRepository) folder).isDeletedFolder()) {
                    throw new RepositoryException("Can't move documents to deleted folders");
                }
                RepositoryEntry entry = getEntryForDocument(doc);
                if (entry == null) {
                    throw new RepositoryException("document " + doc.getURN() + " is not in the repository");
                }
                entry.folder.moveDocument(entry, doc, (DirectoryRepository) folder);
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Order matters. The file moves first, then the entry is unregistered with a destination so
     * nothing is deleted and its URN mapping is kept. Next the destination re-adds the document
     * reusing the entry, so no new original document is written. Last, the source's folder view
     * columns for the document are removed.
     */
    void moveDocument(RepositoryEntry entry, AnnotatedPluginDocument doc, DirectoryRepository to) throws RepositoryException {
        try {
            synchronized (getLock()) {
                LOG.fine("move");
                setBusy(true);
                clearPending();
                try {
                    moveEntryFiles(entry.key, to, entry);
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
                DirectoryRepository from = entry.folder;
                unregisterEntry(entry, doc, to);
                to.addDocument(doc, entry, null, ProgressListener.EMPTY, null);
                from.removeFolderViewProperties(entry.getUrnString());
            }
        } finally {
            searchIndex.commit();
            setBusy(false);
        }
    }

    /**
     * Only reports whether the move would be allowed; it does not move anything.
     */
    @Override
    public boolean moveFolder(Folder folder) {
        try {
            checkMoveAllowed(folder);
        } catch (RepositoryException e) {
            return false;
        }
        return true;
    }

    /**
     * Rejects non-directory destinations and moves onto itself or onto its current parent. Also
     * rejected are name clashes in the destination, different roots, the parentless root, hidden
     * folders, the search results folder, and destinations inside this folder's own subtree.
     */
    private void checkMoveAllowed(Folder folder) throws RepositoryException {
        if (!(folder instanceof DirectoryRepository)) {
            throw new RepositoryException("can't move repositories to a non DirectoryRepository");
        }
        DirectoryRepository to = (DirectoryRepository) folder;
        //noinspection ObjectEquality
        if (folder == this) {
            throw new RepositoryException(" can't move repository to itself");
        }
        Folder child = ((LocalRepository) to).getChild(this.getFolderName());
        if (child != null) {
            throw new RepositoryException("a folder with this name already exists in the destination");
        }
        //noinspection ObjectEquality
        if (to.rootRepository != rootRepository) {
            throw new RepositoryException(" can only move repositories between repositories with the same root");
        }
        //noinspection ObjectEquality
        if (parentFolder == null) {
            throw new RepositoryException(" can't move repositories without parents");
        }
        //noinspection ObjectEquality
        if (folder == parentFolder) {
            throw new RepositoryException(" can't move repository to its parent");
        }
        if (!isInSearchTree()) {
            throw new RepositoryException(" can't move hidden folders");
        }
        if (isDescendantOf(to)) {
            throw new RepositoryException("can't move into a child of mine");
        }
        if (isSearchResultsFolder()) {
            throw new RepositoryException("can't move the search results folder");
        }
    }

    /**
     * Removes this subtree's index entries, moves the directory on disk, then detaches every
     * loaded document into movedDocuments. The subtree is then re-read through a fresh child of
     * the destination and reindexed. On an IOException the original entries are indexed again
     * before rethrowing.
     */
    @Override
    public void moveRepository(Folder folder) throws RepositoryException {
        checkMoveAllowed(folder);

        DirectoryRepository to = (DirectoryRepository) folder;
        try {
            reindexFiles(true);

            parentFolder.storageFolder.moveFolderTo(getFolderName(), to.storageFolder);
            detachDocuments();
            parentFolder = to;
            ((DirectoryRepository) ((LocalRepository) to).getChild(this.getFolderName())).reindexFiles(false);
        } catch (IOException e) {
            try {
                reindexFiles(false);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new RepositoryException(e);
        } finally {
            searchIndex.commit();
        }
    }

    private void logReferenceCounts() {
        synchronized (getLock()) {
            int count1 = 0;
            for (RepositoryEntry repositoryEntry : documentsById.values()) {
                if (repositoryEntry.getDocument() != null) {
                    count1++;
                }
            }
            Log.debug("logDocumentReferenceCount 1=" + count1 + "/" + documentsById.size());


            SystemUtilities.isAvailableMemoryLessThan(500);
            int count2 = 0;
            for (RepositoryEntry repositoryEntry : documentsById.values()) {
                if (repositoryEntry.getDocument() != null) {
                    count2++;
                }
            }
            Log.debug("logDocumentReferenceCount 2=" + count2 + "/" + documentsById.size());
        }
    }


    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, ProgressListener progress) throws RepositoryException {
        return addDocument(doc, null, progress, null);
    }

    /**
     * Public entry point. It sets the busy flag around the work and always passes a null entry, so
     * the document is stored as a new one.
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, Map<String, Object> folderViewColumns, ProgressListener progress, URN forceUrn) throws RepositoryException {
        try {
            setBusy(true);
            return addDocument(doc, null, folderViewColumns, progress, forceUrn);
        } finally {
            setBusy(false);
        }
    }

    /**
     * Stores a document in this folder. With an existing entry, a move, it reuses that entry's
     * original id and file key. Otherwise it creates a new document object and writes its plugin
     * XML to originalDocuments and its annotated XML here. Both paths then index the document,
     * register it, record folder view columns and queue the added event.
     */
    private AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, RepositoryEntry rentry, Map<String, Object> folderViewColumns, ProgressListener progress, URN forceUrn) throws RepositoryException {
        try {
            synchronized (getLock()) {
                setBusy(true);

                if (isDeletedFolder()) {
                    throw new AddingToDeletedFolderException("Cannot add documents to deleted folders");
                }
                clearPending();
                FolderViewDocument folderViewDocument = null;
                // The folder view is looked up only when columns were supplied for it.
                if (folderViewColumns != null) {
                    folderViewDocument = getFolderViewFromDocument();
                }

                // the id of the original document and the repository file key
                String documentId;
                String fileKey;

                if (rentry != null) {
                    // this is a move operation which does not add to the
                    // original document store.
                    documentId = rentry.originalId;

                    fileKey = rentry.key;
                    incrementReferences(1);
                    if (doc.isUnread()) {
                        incrementUnread(1);
                    }

                    doc.setDatabase(getOrCreateDatabase());
                } else {
                    // The element provider is built before the original document's key exists, so
                    // it reads the key and the new document object through references filled in
                    // below.
                    final AtomicReference<String> docRef = new AtomicReference<String>(null);
                    final AtomicReference<AnnotatedPluginDocument> docRef2 = new AtomicReference<AnnotatedPluginDocument>(null);
                    ElementProvider ap = new ElementProvider() {
                        public Element getElement(ProgressListener progress) throws IOException {
                            try {
                                return DirectoryRepository.this.getElement(docRef.get(), progress, docRef2.get());

                            } catch (RepositoryException e) {
                                e.printStackTrace();
                                throw new IOException(e.getMessage(), e);
                            }
                        }
                    };

                    AnnotatedPluginDocument dataObject;
                    AtomicReference<Element> otherElement = new AtomicReference<Element>(null);
                    try {
                        // a new data object is created at this step.
                        dataObject = getLocalFolder().getDatabaseService().createDocument(doc, ap, otherElement, forceUrn);
                        docRef2.set(dataObject);
                        dataObject.setDatabase(getOrCreateDatabase());
                    } catch (DatabaseServiceException e) {
                        throw new RepositoryException(e);
                    }
                    // The plugin XML is stored with reference count 1, and each document it
                    // strongly references gains one reference, which may copy that document into
                    // the hidden database.
                    documentId = addOriginalDocument(otherElement.get(), "", dataObject.getStronglyReferencedDocuments(), progress, dataObject);
                    if (documentId == null) {
                        throw new RuntimeException("addOriginalDocument should throw a RepositoryException instead of returning null");
                    }

                    docRef.set(documentId);

                    URN urn = dataObject.getURN();
                    // The new URN must be unused anywhere in the tree, since the shared map would
                    // otherwise hold two entries for it.
                    if (getLocalFolder().containsUrn(urn)) {
                        throw new RuntimeException("Should not happen since we specified to create a new URN above in createAnnotatedPluginDocument " +
                                "(URN=" + urn + "). A possible cause of this is the time on this machine isn't going forward properly - likely if the URN(time) ends with lots of zeroes. " +
                                "Time is currently " + SystemUtilities.currentTimeMillis() + "/" + System.currentTimeMillis() + "/" + System.nanoTime());
                    }
                    String documentURNString = dataObject.getURN().toString();

                    Element xml = dataObject.toXMLExcludingInternalPluginDocument();
                    boolean unread = dataObject.isUnread();
                    xml.setAttribute(ORIGINAL_DOCUMENT_ID_ATTRIBUTE, documentId);
                    // The annotated XML carries the original document's key as an attribute and is
                    // written uncompressed with count 0.
                    fileKey = addElement(xml, documentURNString, unread, 0, Compression.NONE, ProgressListener.EMPTY, null);
                    incrementReferences(1);
                    if (unread) {
                        incrementUnread(1);
                    }
                    doc = dataObject;
                }


                if (isSearchTreeQuery()) {
                    searchIndex.addEntry(doc, getPath(), fileKey);
                }
                // On moves the shared URN mapping from before the move is kept, and only the
                // file-key maps get the new entry.
                updateEntryAfterAdd(doc, rentry != null, fileKey, documentId);
                if (folderViewDocument != null) {
                    // Add any columns that we were given for this document
                    folderViewDocument.getFolderView().addDocumentProperties(doc.getURN(), folderViewColumns);
                    getFolderViewDocument().saveDocument();
                }
                fireDocumentAdded(doc);
            }
            // The children-changed event is fired after the lock is released.
            fireChildrenChanged(this, FolderChangeEvent.ChangeType.CONTENT_CHANGED);

        } finally {
            searchIndex.commit();
            setBusy(false);
        }
        return doc;
    }

    @Override
    public boolean containsUrn(URN urn) throws RepositoryException {
        if (urn == null) {
            return false;
        }
        return documentsById.get(urn.toString()) != null;
    }

    @Override
    public List<String> listAdditionalXml() throws RepositoryException {
        synchronized (getLock()) {
            return storageFolder.listFolders();
        }
    }

    /**
     * Each call builds a new instance and runs init, which reads the child's files from disk and
     * registers them in the shared maps. Asking for a missing child returns null without
     * createNew, and throws with it if creation fails.
     */
    @Override
    protected LocalRepository getChild(String name, boolean createNew) throws RepositoryException {
        ensureOpen();
        try {
            StorageFolder c;
            if (createNew) {
                c = this.storageFolder.createChild(name);
            } else {
                c = this.storageFolder.getChild(name);
            }
            if (c == null) {
                if (createNew) {
                    throw new RepositoryException("failed to create " + name);
                } else {
                    return null;
                }
            }
            DirectoryRepository f = new DirectoryRepository();
            f.init(this, c, name);
            return f;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    protected int getReferencedDocumentCount() throws RepositoryException {
        return referencedDocumentCount;
    }

    @Override
    protected int getDocumentCount() throws RepositoryException {
        return documentCount;
    }

    /**
     * The root's name is data, so a folder under projects has a path such as data/projects/Foo.
     */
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
        } else if (isSearchResultsFolder()) {
            return "Searches";
        } else {
            return folderName;
        }
    }

    @Override
    protected String getFolderName() {
        return folderName;
    }

    @Override
    public Folder getParentFolder() {
        return parentFolder;
    }

    /**
     * Converts a file key to its URN form before looking it up; keys with no URN form find
     * nothing.
     */
    public AnnotatedPluginDocument getDocumentByFileKey(String key) throws RepositoryException {
        try {
            setBusy(true);
            return getDocumentFromMap(documentsById, keyFromFileName(key));
        } finally {
            setBusy(false);
        }
    }

    public AnnotatedPluginDocument getDocumentByIdentifier(String identifierOrUrn) throws RepositoryException {
        try {
            setBusy(true);
            return getDocumentFromMap(documentsById, identifierOrUrn);
        } finally {
            setBusy(false);
        }
    }

    /**
     * Returns null when the key is unknown or the stored URN string is malformed; a malformed
     * string is also reported.
     */
    public URN getUrnForId(String key) {
        String fileKey = keyFromFileName(key);
        RepositoryEntry repositoryEntry = documentsById.get(fileKey);
        if (repositoryEntry == null) {
            return null;
        }
        try {
            return new URN(repositoryEntry.getUrnString());
        } catch (MalformedURNException e) {
            ErrorReporter.report("Malformed URN in repository", e);
        }
        return null;
    }

    /**
     * Registers a freshly added document. The URN map is updated only for new documents, not
     * moves. The file-key maps always get the entry, and the document records where its annotated
     * and plugin files are stored.
     */
    private void updateEntryAfterAdd(AnnotatedPluginDocument doc, boolean retainOriginalUrn, String key, String originalId) {
        cacheDocument(doc);
        RepositoryEntry r = new RepositoryEntry(this, doc, key, originalId);
        if (!retainOriginalUrn) {
            documentsById.put(doc.getURN().toString(), r);
        }
        indexEntry(r, false);
        String filePath = getFilePath(r.key, r);
        doc.setTemporaryFieldValue("annotatedDocumentLocation", storageFolder.getPath(filePath));
        String location = getLocationFor(originalId);
        doc.setTemporaryFieldValue("pluginDocumentLocation", location);
    }

    /**
     * The reverse of updateEntryAfterAdd. Moves keep the URN mapping so the entry can follow the
     * document to its new folder.
     */
    private void removeEntryFromMaps(RepositoryEntry entry, boolean retainOriginalUrn) {
        uncacheDocument(entry.getDocument());
        if (!retainOriginalUrn) {
            documentsById.remove(entry.getUrnString());
        }
        removeFromCaches(entry.key);
    }

    /**
     * Resolves the plugin file path of an original document, or a text naming the unknown id when
     * originalDocuments has no such entry.
     */
    private String getLocationFor(String originalId) {
        RepositoryEntry repositoryEntry = originalDocumentsFolder.getEntry(originalId);
        if (repositoryEntry == null) {
            return "unknown id " + originalId;
        } else {
            String plugFileName = getFilePath(repositoryEntry.key, repositoryEntry);
            String name = originalDocumentsFolder.storageFolder.getPath(plugFileName);
            return name;
        }
    }

    /**
     * Returns the document for an entry, loading it on first use. A document held from a folder
     * move is reused before anything is read from disk. Loading happens under the lock so one
     * entry never yields two objects. An entry whose load failed or returned nothing is marked and
     * never retried, so later calls return null.
     */
    private AnnotatedPluginDocument getDocumentFromMap(Map<String, RepositoryEntry> map, String urnOrFilename) throws RepositoryException {

        synchronized (getLock())    // so we don't simultaneously create two documents for one entry.
        {
            RepositoryEntry entry = map.get(urnOrFilename);
            if (entry == null) {
                return null;
            }

            AnnotatedPluginDocument doc = entry.getDocument();
            // entries that failed to load are not loaded again
            if (!entry.isUnloaded() && doc == null) {
                try {
                    MovedDocument movedDocument = movedDocuments.get(entry.key);
                    if (movedDocument != null) {
                        doc = movedDocument.document;
                        entry.originalId = movedDocument.folderId;
                    }
                    if (doc == null) {
                        doc = entry.folder.loadDocument(entry);
                    }
                    if (doc == null) {
                        entry.setUnloaded(true);
                    } else {
                        entry.setDocument(doc);
                        doc.setDatabase(entry.folder.getOrCreateDatabase());
                    }
                } catch (RepositoryException e) {
                    //don't keep trying to reload corrupt documents
                    entry.setUnloaded(true);
                    throw e;
                }
            }
            cacheDocument(doc);
            return doc;
        }
    }

    @Override
    public AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException {
        try {
            setBusy(true);
            String key = urn.toString();
            synchronized (getLock()) {
                return getDocumentByIdentifier(key);
            }
        } finally {
            setBusy(false);
        }
    }

    @Override
    public Folder getFolderForUrn(URN urn) {
        synchronized (getLock()) {
            RepositoryEntry entry = documentsById.get(urn.toString());
            if (entry == null) {
                return null;
            } else {
                return entry.folder;
            }
        }
    }

    /**
     * Browse queries never include subfolders; other queries do unless the includeSubfolders
     * option is set to false.
     */
    public static boolean isIncludeSubfolders(Query query) {
        if (!query.isBrowse()) {
            Object includeSubfolders = query.getExtendedOptionValue("includeSubfolders");
            return includeSubfolders != null ? (Boolean) includeSubfolders : true;
        }
        return false;
    }

    /**
     * Called when a database service is attached. Each entry of this folder whose file key is held
     * in movedDocuments gets back the detached document and its originalId. The document is given
     * this folder's service, and the held pair is dropped.
     */
    public void setFolderViewDocumentsFromMoves() {
        synchronized (getLock()) {
            if (movedDocuments.isEmpty()) {
                return;
            }
            List<String> removeUs = new ArrayList<String>();
            for (Map.Entry<String, RepositoryEntry> entry : documentsByFileName.entrySet()) {
                String key = entry.getKey();
                MovedDocument docAndFolder = movedDocuments.get(key);
                if (docAndFolder != null) {
                    removeUs.add(key);
                    RepositoryEntry repositoryEntry = entry.getValue();
                    if (repositoryEntry.getDocument() == null) {
                        repositoryEntry.setDocument(docAndFolder.document);
                        DatabaseService database = docAndFolder.document.getDatabase();
                        if (database != null) {
                            // Detached documents always had their database cleared by
                            // detachDocuments, so a non-null one means the pair was reused.
                            throw new IllegalStateException("Database should be null for " + key + " name=" + docAndFolder.document.getName() + " location=" + database.getUniqueID() + " newDatabase=" + getDatabaseService().getUniqueID());
                        }
                    }
                    repositoryEntry.originalId = docAndFolder.folderId;
                    docAndFolder.document.setDatabase(getDatabaseService());
                }
            }
            for (String s : removeUs) {
                movedDocuments.remove(s);
            }
        }
    }

    public void warnPendingMoves() {
        if (!movedDocuments.isEmpty()) {
            Log.warning("Either lots of folders are simultaneously being moved (including moving to trash), or we have a bug");
        }

    }

    /**
     * Before a folder is moved or renamed, every loaded document in this subtree is detached. Its
     * database is cleared and it is held in movedDocuments by file key. All entries leave the
     * cache and the URN map, and the folder view state is reset so it is read again later.
     */
    private void detachDocuments() {
        for (RepositoryEntry entry : documentsByFileName.values()) {
            AnnotatedPluginDocument doc = entry.getDocument();
            if (doc != null) {
                doc.setDatabase(null);
                movedDocuments.put(entry.key, new MovedDocument(doc, entry.originalId));
            }
            uncacheDocument(entry.getDocument());
            documentsById.remove(entry.getUrnString());
        }

        for (Folder child : getChildFolders()) {
            ((DirectoryRepository) child).detachDocuments();
        }

        folderViewPresent = false;
        folderViewLoaded = false;
        folderViewDocument = null;
    }

    @Override
    protected void renameFolder(LocalRepository a, String name) throws RepositoryException {
        Log.debug("Rename folder " + a.getPath() + " to " + name);
        synchronized (getLock()) {
            DirectoryRepository dir = ((DirectoryRepository) a);
            try {
                dir.reindexFiles(true);
                dir.detachDocuments();
                storageFolder.renameFolder(a.getDisplayName(), name);
                DirectoryRepository child = (DirectoryRepository) ((LocalRepository) this).getChild(name);
                child.reindexFiles(false);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }


    /**
     * Set while this folder is being deleted, so removing each document does not fire a separate
     * children-changed event.
     */
    private boolean rebuilding = false;

    /**
     * Deletes depth-first. Each child folder gets one slice of progress and this folder's own
     * documents the last slice. Cancelling stops before the remaining children. The folder view
     * pointer is cleared, releasing its reference, before the documents are removed.
     */
    private void deleteFolder(ProgressListener progress) throws RepositoryException {
        this.rebuilding = true;
        Collection<? extends Folder> childFolders = this.getChildFolders();
        CompositeProgressListener composite = new CompositeProgressListener(progress, childFolders.size() + 1);
        for (Folder childFolder : childFolders) {
            composite.beginSubtask();
            if (progress.isCanceled()) {
                break;
            }
            ((DirectoryRepository) childFolder).deleteFolder(composite);
        }
        if (!progress.isCanceled()) {
            clearFolderViewDocument();
            composite.beginSubtask();
            removeAll(composite);
        }
        this.rebuilding = false;
    }

    /**
     * Empties the named child, then deletes its directory and fires a child-deleted event. If the
     * progress was cancelled the directory stays and false is returned.
     */
    @Override
    public boolean deleteFolder(String name, ProgressListener progressListener) throws RepositoryException {
        try {
            setBusy(true);
            DirectoryRepository folder = (DirectoryRepository) ((LocalRepository) this).getChild(name);
            if (folder != null) {
                folder.deleteFolder(progressListener);
            }
            if (progressListener.isCanceled()) {
                return false;
            }
            try {
                storageFolder.deleteChild(name);
                this.fireChildrenChanged(this, FolderChangeEvent.ChangeType.CHILD_DELETED);
                return true;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        } finally {
            searchIndex.commit();
            setBusy(false);
        }
    }

    /**
     * Despite its name, this saves the document's current state through the folder that owns its
     * entry, rewriting the plugin XML as well when documentChanged is true.
     */
    void removeDocument(AnnotatedPluginDocument
                                document, boolean documentChanged, ProgressListener progressListener) throws RepositoryException {
        synchronized (getLock()) {
            try {
                setBusy(true);
                RepositoryEntry entry = getEntryForDocument(document);
                this.cacheDocument(document);
                entry.folder.saveDocumentChanges(entry, document, documentChanged, progressListener);
            } finally {
                searchIndex.commit();
                setBusy(false);
            }
        }
    }

    /**
     * Caches the document, then finds its entry by URN in the shared map; a missing entry throws.
     */
    private RepositoryEntry getEntryForDocument(AnnotatedPluginDocument
                                                        document) throws RepositoryException {
        cacheDocument(document);
        String docId = document.getURN().toString();
        RepositoryEntry entry = documentsById.get(docId);
        if (entry == null) {
            throw new RepositoryException("Can't find document entry for " + document.getName() + ". The document has probably been deleted.");
        }
        return entry;
    }

    boolean isSearchTreeQuery() {
        return isInSearchTree();
    }

    /**
     * Builds the corruption message for the user and appends the raw text of the entry's file, or
     * the reason it could not be read.
     */
    private String describeIndexFailure(RepositoryEntry entry, String name) {
        String plugPath = storageFolder.getPath(getFilePath(entry));

        String contents;
        try {
            contents = FileUtilities.getTextFromFile(new File(plugPath));
        } catch (IOException e) {
            e.printStackTrace();
            contents = "Could not read file " + plugPath + " Reason:" + e.getMessage();
        }
        String description = "\n\n" +
                "Unfortunately " + (name != null ? "the document called '" + name + "'" : "this document") + " has become corrupted and can no longer be viewed; " +
                "please use the Support button in the Geneious toolbar to contact us" +
                " with this message so we can fix the problem.\n\n\n" +
                contents;
        return description;
    }

    /**
     * Cancellation is checked before and after serializing, so a cancelled save never writes
     * anything.
     */
    private static Element serializeDocument(PluginDocument doc, ProgressListener progress) throws RepositoryException {
        try {
            if (progress.isCanceled()) {
                throw new RepositoryException("Canceled");
            }
            Element xml = XMLSerializer.pluginDocumentToXml(doc, progress);
            if (progress.isCanceled()) {
                throw new RepositoryException("Canceled");
            }
            return xml;
        } catch (XMLSerializationException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Rewrites a document's files. The plugin XML goes to originalDocuments only when it changed,
     * using the first half of the progress. The annotated XML is always rewritten under its new
     * unread flag, and its search entry is removed before and re-added after the write. The unread
     * counter and the strong-reference counts are then adjusted.
     */
    private void saveDocumentChanges(RepositoryEntry entry, AnnotatedPluginDocument doc, boolean isChanged, ProgressListener progress) throws RepositoryException {
        synchronized (getLock()) {
            String key = entry.key;
            Log.trace("update document(" + key + ")," + doc.isUnread());
            if (isChanged) {
                String documentId = entry.originalId;
                if (documentId == null) {
                    throw new RuntimeException("document does not have an original repository ID for " + doc.getName() + " in " + getPath());
                }
                PluginDocument pluginDocument = doc.getDocumentOrNull();
                if (pluginDocument == null) {
                    throw new RepositoryException("internal document is null when updating document");
                }
                CompositeProgressListener composite = new CompositeProgressListener(progress, 2);

                Element xml = serializeDocument(pluginDocument, composite);
                composite.beginNextSubtask();

                try {
                    getDocumentsOnlyReferencedRepository(ORIGINAL_DOCUMENTS_FOLDER).writeDocument(documentId, xml, composite, doc);
                } catch (RepositoryException e) {
                    throw new RepositoryException("Failed to save internal document for " + doc.getName() + " of type " + doc.getDocumentClass(), e);
                }

            }


            try {
                String path = getPath();
                if (isSearchTreeQuery()) {
                    searchIndex.removeEntry(key);
                }
                Element xml = doc.toXMLExcludingInternalPluginDocument();
                boolean isUnread = doc.isUnread();
                if (entry.originalId == null) {
                    String description = describeIndexFailure(entry, doc.getName());
                    throw new RepositoryException(description);
                }
                xml.setAttribute(ORIGINAL_DOCUMENT_ID_ATTRIBUTE, entry.originalId);

                writeDocumentEntry(key, xml, isUnread, entry.referenceCount, entry.compression(),
                        entry.isUnread(), entry.referenceCount, entry.compression(), ProgressListener.EMPTY, null, entry);
                if (isSearchTreeQuery()) {
                    searchIndex.addEntry(doc, path, key);
                }

                // Only an actual change of the unread flag moves the counter, so saving twice with
                // the same flag changes nothing.
                if (entry.isUnread() && !isUnread) {
                    incrementUnread(-1);
                }

                if (!entry.isUnread() && isUnread) {
                    incrementUnread(1);
                }

                entry.setUnread(isUnread);

                // adjust the reference counts of the documents that are no longer or newly strongly referenced
                Set<URN> oldStrongReferences = entry.getStronglyReferenced();
                Set<URN> newStrongReferences = doc.getStronglyReferencedDocuments();
                entry.setStronglyReferenced(newStrongReferences);
                Set<URN> removed = new HashSet<URN>(oldStrongReferences);
                removed.removeAll(newStrongReferences);
                Set<URN> added = new LinkedHashSet<URN>(newStrongReferences);
                added.removeAll(oldStrongReferences);

                for (URN urn : removed) {
                    adjustReferenceCount(urn.toString(), -1);
                }
                for (URN urn : added) {
                    adjustReferenceCount(urn.toString(), 1);
                }

            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentChanged(doc);
        }
    }

    @Override
    public int getIndexedCount() {
        return getSearchIndex().getIndexedCount(true);
    }


    private void clearPending() {
    }

    @Override
    public void removeDocument(AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                AnnotatedPluginDocument oldFolderView = getFolderViewDocument();
                RepositoryEntry entry = getEntryForDocument(doc);
                DirectoryRepository folder = entry.folder;
                entry.folder.unregisterEntry(entry, doc, null);
                if (doc == oldFolderView) {
                    folderViewDocument = null;
                    removeDocumentNamed(FOLDER_VIEW_DOCUMENT_NAME);
                    folderViewLoaded = true;
                    folderViewPresent = false;
                    if (database != null) {
                        database.fireFolderViewRemoved();
                    }
                } else {
                    folder.removeFolderViewProperties(entry.getUrnString());
                }
            }
        } finally {
            searchIndex.commit();
            setBusy(false);
        }
    }


    /**
     * Adds a copy to the hidden database service reached through the projects folder.
     */
    AnnotatedPluginDocument copyDocumentToDatabase(AnnotatedPluginDocument doc, ProgressListener progress) throws RepositoryException {
        try {
            return getHiddenDatabaseService().addDocumentCopy(doc, progress);
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Returns the projects folder's database service.
     */
    private LocalDatabaseService getDatabaseOrThrow() throws RepositoryException {
        return getLocalFolder().getDatabaseService();
    }

    /**
     * A null destination means deleting. A document that others still reference is moved to the
     * hidden folder instead, unless it is already there. A real delete removes its files, releases
     * its original document, and drops its additional XML and attachments. Then the maps,
     * counters, index and entry folder are updated.
     */
    private void unregisterEntry(RepositoryEntry entry, AnnotatedPluginDocument doc, DirectoryRepository moveToDirectory) throws RepositoryException {
        boolean deleting = moveToDirectory == null;
        assert entry.getDocument() != null;
        assert entry.getDocument() == doc;
        synchronized (getLock()) {
            // documents still referenced by others are moved to the hidden folder instead of being deleted
            if (deleting && entry.referenceCount > 0 && entry.folder != getHiddenDatabaseServiceRoot()) {
                moveDocument(entry, doc, getHiddenDatabaseServiceRoot());
                if (doc.getDatabase() != null) {
                    doc.setDatabase(getDatabaseOrThrow());
                }
                return;
            }
            Log.trace("remove document");
            clearPending();
            try {
                if (deleting) {
                    removeEntryFiles(entry.key, entry);
                    // Deletes the plugin file in originalDocuments and releases each document it
                    // strongly referenced.
                    originalDocumentsFolder.removeReferencedEntry(entry.originalId, doc.getStronglyReferencedDocuments());

                    assert entry.getDocument() != null;
                    assert entry.getDocument() == doc;
                    removeFromAdditionalXml(doc);
                    writeAdditionalXml(doc);
                }

                removeEntryFromMaps(entry, !deleting);
                if (entry.isUnread()) {
                    incrementUnread(-1);
                }
                incrementReferences(-1);
                if (isSearchTreeQuery()) {
                    searchIndex.removeEntry(entry.key);
                }
                if (moveToDirectory != null) {
                    entry.folder = moveToDirectory;
                }

                if (deleting) {
                    doc.setDatabase(null);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentRemoved(doc);
        }
        if (!rebuilding) {
            this.fireChildrenChanged(this, FolderChangeEvent.ChangeType.CONTENT_CHANGED);
        }
    }

    /**
     * Removes one document's columns from this folder's folder view and saves it. The key must
     * parse as a URN, otherwise a RuntimeException is thrown.
     */
    private void removeFolderViewProperties(String key) {
        FolderViewDocument folderViewDocument = getFolderViewFromDocument();
        if (folderViewDocument != null) {
            URN urn;
            try {
                urn = new URN(key);
            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
            folderViewDocument.getFolderView().removeDocumentProperties(urn);
            getFolderViewDocument().saveDocument();
        }
    }

    @Override
    public void removeAll(ProgressListener progress) throws RepositoryException {
        synchronized (getLock()) {
            // use documentsByFileName since it only contains the entries of this folder
            clearPending();
            Collection<RepositoryEntry> values = new ArrayList<RepositoryEntry>(documentsByFileName.values());
            CompositeProgressListener composite = new CompositeProgressListener(progress, values.size());
            for (RepositoryEntry entry : values) {
                if (progress.isCanceled()) {
                    break;
                }
                composite.beginSubtask();
                boolean isSpecial = entry.key.startsWith(SPECIAL_ELEMENT_PREFIX) || entry.key.startsWith(SPECIAL_PREFIX);
                if (isSpecial) {
                    removeEntryFromMaps(entry, true);
                } else {
                    AnnotatedPluginDocument doc = getDocumentByIdentifier(entry.getUrnString());
                    if (doc != null) {
                        removeDocument(doc);
                    }
                }
            }
            if (progress.isCanceled()) {
                this.fireChildrenChanged(this, FolderChangeEvent.ChangeType.CONTENT_CHANGED);
                return;
            }

            fireAllChanged();
        }
        if (!rebuilding) {
            this.fireChildrenChanged(this, FolderChangeEvent.ChangeType.CONTENT_CHANGED);
        }
    }

    /**
     * Also reports cancellation once shutdown has begun, so long reads stop early.
     */
    private ProgressListener wrapCancellable(ProgressListener progress) {
        return new ProgressListener.Wrapper(progress) {
            @Override
            public boolean isCanceled() {
                return super.isCanceled() || isShuttingDown();
            }
        };
    }

    /**
     * Reads a plugin document's XML from originalDocuments by key, then turns every stored
     * attachment name in it into the full path of the attachment file.
     */
    @Override
    public Element getElement(String key, ProgressListener progress, AnnotatedPluginDocument pluginDocument) throws RepositoryException {
        try {
            setBusy(true);
            DirectoryRepository repository = getDocumentsOnlyReferencedRepository(ORIGINAL_DOCUMENTS_FOLDER);
            Element element = repository.readDocumentXml(key, wrapCancellable(progress), true, pluginDocument);
            try {
                resolveAttachments(element);
                return element;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Recurses through every descendant, undoing writeXml's replacement of attachment paths with
     * stored names.
     */
    private void resolveAttachments(Element element) throws IOException {
        String file = element.getAttributeValue("xmlFileData");
        if (file != null) {
            File attachmentFile = getAttachmentStore().resolve(file);
            element.setAttribute("xmlFileData", attachmentFile.toString());
        }

        for (Object o : element.getChildren()) {
            resolveAttachments((Element) o);
        }
    }

    private void removeFromCaches(String key) {
        documentsByFileName.remove(key);
        String urnKey = urnKeyFromFileKey(key);
        if (urnKey != null) {
            documentsByUrn.remove(urnKey);
        }
    }

    /**
     * Special entries are also reachable by their derived name, which is what getEntry checks
     * first.
     */
    private void indexEntry(RepositoryEntry entry, boolean forceWarning) {
        if (documentsByFileName.put(entry.key, entry) != null && forceWarning) {
            Log.warning("duplicate content in repository for document =" + entry.key + " in repository =" + getPath());
        }
        String urnKey = urnKeyFromFileKey(entry.key);
        if (urnKey != null) {
            documentsByUrn.put(urnKey, entry);
        }
    }

    /**
     * Derives the lookup name of a special entry. "s.u.abc" gives the full local URN plus abc, and
     * "s.Name" gives Name. "special_element_X_end_special" gives X. Ordinary keys, and
     * special-element keys whose suffix is missing or comes first, give null.
     */
    private static String urnKeyFromFileKey(String fileKey) {
        if (fileKey.startsWith(SPECIAL_PREFIX)) {
            String key = fileKey.substring(SPECIAL_PREFIX.length());
            if (key.startsWith(SHORT_URN_PREFIX)) {
                key = URN_PREFIX + key.substring(SHORT_URN_PREFIX.length());
            }
            return key;
        }
        if (!fileKey.startsWith(SPECIAL_ELEMENT_PREFIX)) return null;
        String key = fileKey.substring(SPECIAL_ELEMENT_PREFIX.length());
        int endIndex = key.indexOf(SPECIAL_ELEMENT_SUFFIX);
        if (endIndex <= 0) {
            return null;
        }
        key = key.substring(0, endIndex);
        return key;
    }

    @Override
    public String[] getEntryNames() throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                return this.getNames(null, false, false, true);
            }
        } finally {
            setBusy(false);
        }
    }

    private boolean isDocumentKnown(String urnString) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {

                return getEntry(urnString) != null;
            }
        } finally {
            setBusy(false);
        }
    }

    @Override
    public Element getXml(String key) throws RepositoryException {
        return readDocumentXml(key, ProgressListener.EMPTY, true, null);
    }

    /**
     * Despite its name, this writes the rebuild marker beside the data store's index file, if it
     * is not already there, so the root constructor discards the index cache at the next start.
     */
    private void clearFolderViewFiles() {
        // requests a rebuild of the file system index cache at the next start
        File oldIndex = new File(dataStore.getIndexFile().getParentFile(), REBUILD_INDEX_FILE_NAME);
        if (!oldIndex.exists()) {
            Log.info("Will rebuild file system index cache next time Geneious starts");
            try {
                FileUtilities.writeTextToFile(oldIndex, "doIt");
            } catch (IOException e) {
                Log.warning("Can't rebuild index: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks the key up by special name first and then by file key, and reads that file. A missing
     * entry or missing file, or a blank file, throws when showError is true and returns null
     * otherwise. Any other read or parse error always throws.
     */
    public Element readDocumentXml(String key, ProgressListener progress, boolean showError, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                RepositoryEntry entry = getEntry(key);
                if (entry == null) {
                    String message;
                    // A missing original document of a document that is in a database suggests
                    // damaged data files, so an index rebuild is requested for the next start and
                    // the message names the expected folder.
                    if (isOriginalDocumentsFolder() && doc != null && doc.getDatabase() != null) {
                        File userOriginalDocumentsFolder = DataFolders.getDataFolder();
                        String documentsFolderName = userOriginalDocumentsFolder.getName();
                        String contentPath;
                        try {
                            contentPath = userOriginalDocumentsFolder.getCanonicalPath();
                        } catch (IOException e) {
                            contentPath = DataFolders.getDataFolder().getAbsolutePath();
                        }
                        clearFolderViewFiles();
                        message = "Can't find document data (ID=" + key + ") in folder " + contentPath + "/.localDatabase/" + DATA_FOLDER + "/" + ORIGINAL_DOCUMENTS_FOLDER + ".\n\n" +
                                "If you have copied your data from another location, make sure you copied the entire '" + documentsFolderName + "' folder. " +
                                "Also make sure you do not use a synchronization service such as dropbox on your data folder as that can cause this error if it only partially synchronizes data.\n\n" +
                                "You could try restarting Geneious which might help if something outside of Geneious has been modifying or transferring your Geneious data files.";
                    } else {
                        message = "ID =" + key + " does not exist. It has probably been deleted.";
                    }

                    if (doc != null) {
                        String documentText = "For document " + doc.getName();
                        DatabaseService database = doc.getDatabase();
                        if (database != null) {
                            documentText += " in " + database.getUniqueID();
                        } else {
                            documentText += " (not in database)";
                        }
                        message = documentText + ", " + message;
                    }
                    if (showError) {
                        throw new RepositoryException(message);
                    } else {
                        return null;
                    }
                }

                Element rootXml;
                String fileName = getFilePath(entry);
                try {
                    rootXml = readElementWrapper(fileName, progress, entry.compression());

                    if (rootXml == null && showError) {
                        throw new RepositoryException("Failed to load " + fileName + ". It no longer exists");
                    }

                    return rootXml;


                } catch (FileNotFoundException e) {
                    if (showError) {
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
            setBusy(false);
        }
    }

    /**
     * Returns the named child of the root, creating it if it does not exist yet.
     */
    public DirectoryRepository getDocumentsOnlyReferencedRepository(String path) throws RepositoryException {
        try {
            setBusy(true);
            DirectoryRepository result = (DirectoryRepository) rootRepository.getChild(path);
            if (result != null) {
                return result;
            } else {
                return (DirectoryRepository) rootRepository.getChild(path, (AnnotatedPluginDocument) null);
            }
        } finally {
            setBusy(false);
        }
    }

    @Override
    public void writeDocument(String key, Element element, ProgressListener progress, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock())    // needed in case the document has been moved!
            {
                try {
                    RepositoryEntry entry = getEntry(key);
                    if (entry == null) {
                        throw new RepositoryException(key + " is not in the repository. Can't update it.");
                    }
                    writeDocumentEntry(entry.key, element, entry.isUnread(), entry.referenceCount, entry.compression(),
                            entry.isUnread(), entry.referenceCount, entry.compression(), progress, doc, entry);
                    scheduleIndexRebuild();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Writes a new file in this folder and indexes it here. It is used both for original documents
     * and for new named entries.
     */
    private String writeEntry(Element xml, String assignedReference, boolean unread, int referenceCount, Compression compression, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {
        String fileName = addElement(xml, assignedReference, unread, referenceCount, compression, progress, document);
        RepositoryEntry entry = new RepositoryEntry(this, fileName, unread, referenceCount, compression);
        indexEntry(entry, false);
        scheduleIndexRebuild();
        return fileName;
    }

    /**
     * Despite its name, this only queues a folder-changed event on the firing thread, and only
     * when a database service is attached.
     */
    private void scheduleIndexRebuild() {
        if (database != null) {
            firingThread.invokeLater(new Runnable() {
                @Override
                public void run() {
                    DirectoryRepository.this.database.fireFolderChanged();
                }
            });
        }
    }

    @Override
    public void writeDocumentNamed(String key, Element xml, ProgressListener progress, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            incrementBusy();
            synchronized (getLock()) {
                if (isOriginalDocumentsFolder()) {
                    throw new IllegalArgumentException("original documents are reference counted, can't use this function.");
                }

                RepositoryEntry entry = getEntry(key);
                if (entry != null) {
                    writeDocument(key, xml, progress, doc);
                    return;
                }
                String assignedRef = SPECIAL_PREFIX + key;
                writeEntry(xml, assignedRef, false, 0, Compression.NONE, progress, doc);
            }
        } finally {
            setBusy(false);
        }
    }

    private void incrementBusy() {
        setBusy(true);
    }

    /**
     * The name is a fresh unique id, which is returned so the caller can read the entry back.
     */
    public String writeNewDocument(Element xml, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {
        try {
            setBusy(true);
            String ref = newUniqueId();
            writeDocumentNamed(ref, xml, progress, document);
            return ref;
        } finally {
            setBusy(false);
        }
    }

    /**
     * Special names are checked before file keys.
     */
    private RepositoryEntry getEntry(String key) {
        RepositoryEntry entry = documentsByUrn.get(key);
        if (entry != null) {
            return entry;
        }
        return documentsByFileName.get(key);
    }

    /**
     * An unknown name is ignored. Only the file and this folder's maps change; the shared URN map
     * is untouched.
     */
    public void removeDocumentNamed(String name) throws RepositoryException {
        try {
            setBusy(true);
            synchronized (getLock()) {
                try {
                    RepositoryEntry entry = getEntry(name);
                    if (entry == null) {
                        return;
                    }
                    removeEntryFiles(entry.key, entry);
                    removeFromCaches(entry.key);
                    scheduleIndexRebuild();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            setBusy(false);
        }
    }

    /**
     * Adjusts the count stored in a document's file name. The URN map is shared, so the document
     * may be in any folder. If it is missing when a reference is added, it is first copied into
     * the hidden database. A count that becomes negative throws, or is reset to 0 in safe mode. A
     * hidden document left with no references is removed.
     */
    private void adjustReferenceCount(String urnString, int adjustment) throws RepositoryException {
        synchronized (getLock()) {
            RepositoryEntry entry = documentsById.get(urnString);
            if (entry == null) {
                if (adjustment > 0) {
                    // a referenced document that is not in this database is copied into the hidden database
                    URN urn;
                    try {
                        urn = new URN(urnString);
                        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                        if (document != null) {
                            copyDocumentToDatabase(document, ProgressListener.EMPTY);
                            entry = documentsById.get(urnString);
                        }
                    } catch (MalformedURNException e) {
                        e.printStackTrace();
                        Log.warning("can't find document entry for " + urnString + "," + e.getMessage());
                        return;
                    }
                }

                // Still missing after the copy attempt: this throws outside safe mode, while safe
                // mode only logs a warning and returns.
                if (entry == null) {
                    if (!Environment.isSafeMode()) {
                        throw new IllegalStateException("Can't find urn " + urnString + " with adjustment=" + adjustment + ". This should not happen on fresh databases. " +
                                "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                                "If you see this running on a recent database please log the crash. If you see this when running " +
                                "on an old database, just ignore this error. Sorry for bothering you.");
                    } else {
                        Log.warning("can't find document entry for " + urnString);
                        return;
                    }
                }
            }
            String oldFilePath = getFilePath(entry.key, entry);
            int oldCount = entry.referenceCount;
            entry.referenceCount += adjustment;

            if (entry.referenceCount < 0) {
                Log.warning("reference count for " + urnString + " below 0 = " + entry.referenceCount);
                if (!Environment.isSafeMode()) {
                    throw new IllegalStateException("referenceCount<0. with adjustment=" + adjustment + ". This should not happen on fresh databases. " +
                            "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                            "If you see this running on a recent database please log the crash. If you see this when running " +
                            "on an old database, just ignore this error. Sorry for bothering you.");
                } else {
                    entry.referenceCount = 0;
                }
            }

            // an unreferenced document in the hidden folder is removed
            if (entry.referenceCount == 0 && entry.folder == getHiddenDatabaseServiceRoot()) {
                entry.referenceCount = oldCount;
                AnnotatedPluginDocument doc = getDocumentByIdentifier(entry.getUrnString());
                if (doc != null) {
                    removeDocument(doc);
                }
                return;
            }

            // The count is part of the file name, so the file is renamed. K#2.g adjusted by -1
            // becomes K#1.g, and K#1.g becomes K.g, since a zero count adds no suffix.
            String newFilePath = getFilePath(entry.key, entry);
            try {
                if (entry.folder.storageFolder.exists(oldFilePath)) {
                    entry.folder.storageFolder.rename(oldFilePath, newFilePath);
                } else {
                    Log.warning("can't find " + oldFilePath);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * Called on originalDocuments when an annotated document is deleted. The plugin file is
     * expected under a name with count 1, and after deleting it each strongly referenced document
     * loses one reference. Entries with count 0 are left in place with a warning.
     */
    private void removeReferencedEntry(String originalKey, Set<URN> strongReferences) throws RepositoryException {
        synchronized (getLock()) {
            try {
                String fileKey = originalKey;
                RepositoryEntry entry = documentsByFileName.get(originalKey);
                if (entry == null) {
                    Log.warning("can't find original document entry =" + originalKey);
                    return;
                }

                if (entry.referenceCount == 0) {
                    Log.warning("not removing the original document =" + originalKey + " since it has reference count zero. Probably created using old version.");
                    return;
                }

                String pluginFile = buildFileName(originalKey, false, 1, entry.compression(), entry.isXmlFormat(), entry.isReferenceFile(), entry.folder.inDocumentHistory);
                if (storageFolder.exists(pluginFile)) {
                    storageFolder.deleteFile(pluginFile);
                } else {
                    assert false : "When deleting a document, the plugin document file " + storageFolder.getPath(pluginFile) + " should exist";
                }
                removeFromCaches(fileKey);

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
     * Documents larger than 10000 by getSize are stored zipped. The new entry starts with count 1,
     * and each strong reference gains one.
     */
    private String addOriginalDocument(Element xml, String assignedKey, Set<URN> strongRefs, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException {
        synchronized (getLock()) {
            final long minZipSize = 10000;
            Compression compression = document.getSize() > minZipSize ? Compression.ZIP : Compression.NONE;
            String addedKey = originalDocumentsFolder.writeEntry(xml, assignedKey, false, 1, compression, progress, document);
            for (URN urn : strongRefs) {
                adjustReferenceCount(urn.toString(), 1);
            }
            return addedKey;
        }
    }

    /**
     * Lists the root's children, not this folder's, leaving out originalDocuments and projects.
     */
    @Override
    public String[] getChildNames() throws RepositoryException {
        try {
            setBusy(true);
            List<String> names = new ArrayList<String>();
            for (String name : rootRepository.listChildNames()) {
                if (name.equals(ORIGINAL_DOCUMENTS_FOLDER)) {
                    continue;
                }
                if (name.equals(PROJECTS_FOLDER)) {
                    continue;
                }
                names.add(name);
            }
            return names.toArray(new String[names.size()]);
        } finally {
            setBusy(false);
        }
    }

    private static String fileNameToKey(String name) {
        return parseFileName(name).key;
    }

    /**
     * Held here when a folder view is set before a database service is attached;
     * flushPendingDocument applies it once one is attached.
     */
    private AnnotatedPluginDocument pendingDocument = null;

    public void flushPendingDocument() throws RepositoryException {
        if (pendingDocument != null) {
            if (getDatabaseService() == null) {
                throw new IllegalStateException();
            }
            setFolderViewDocument(pendingDocument, ProgressListener.EMPTY);
            pendingDocument = null;
        }
    }

    /**
     * Replaces this folder's folder view. It is kept pending without a database, and the same
     * document is only saved again. Otherwise the old one is removed, and a new one is copied into
     * the hidden database and given one reference. A pointer element with its URN is then written
     * under the folder view name, and listeners are told.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument pending, ProgressListener progress) throws RepositoryException {
        synchronized (getLock()) {
            if (getDatabaseService() == null) {
                // kept until a database is available
                pendingDocument = pending;
                return;
            }
            if (getFolderViewDocument() == pending && pending != null) {
                pending.saveDocument();
                fireDocumentMoved(pending);
                return;
            }

            // if there is an old folder view document, remove it.

            if (getFolderViewDocument() != null) {
                removeDocument(getFolderViewDocument());
                if (pending == null) {
                    fireDocumentMoved(pending);
                    return;
                }
            }
            if (pending == null) {
                return;
            }

            // the folder view document is copied into the hidden database

            this.folderViewDocument = copyDocumentToDatabase(pending, progress);
            if (this.folderViewDocument != null) {
                this.folderViewDocument.setDatabase(getDatabaseService());
                assert folderViewDocument.getDatabase() != null;
            }
            // save the document's URN so we can find it when we load this folder view

            String documentString = this.folderViewDocument.getURN().toString();
            adjustReferenceCount(documentString, 1);
            Element root = new Element("folderDoc");
            root.setAttribute("urn", documentString);
            writeDocumentNamed(FOLDER_VIEW_DOCUMENT_NAME, root, ProgressListener.EMPTY, null);
            folderViewLoaded = true;
            folderViewPresent = pending != null;
            fireDocumentMoved(pending);
        }
    }


    /**
     * Delegates to the database service and returns null while none is attached.
     */
    public AnnotatedPluginDocument getFolderViewDocument() {
        if (database == null) {
            return null;
        }

        try {
            return database.getFolderViewDocument();
        } catch (DatabaseServiceException e) {
            throw new RuntimeException("The local database should never throw a DatabaseServiceException from its getFolderViewDocument implementation", e);
        }
    }

    /**
     * @return true if this folder is known to have a folder view document
     */

    public boolean hasFolderView() {
        return folderViewPresent;
    }

    /**
     * Recomputes the cached flag from the loaded document, or from the presence of the pointer
     * entry if the folder view was never loaded.
     */
    public boolean refreshHasFolderView() {
        this.folderViewPresent = checkFolderViewPresent();
        return folderViewPresent;
    }

    private boolean checkFolderViewPresent() {
        //noinspection SynchronizeOnNonFinalField
        synchronized (getLock()) {
            if (folderViewLoaded) {
                return this.folderViewDocument != null;
            } else {
                try {
                    return isDocumentKnown(FOLDER_VIEW_DOCUMENT_NAME);
                } catch (RepositoryException e) {
                    return false;
                }
            }
        }
    }

    /**
     * Reads the pointer once and resolves its URN through the shared map. folderViewLoaded is set
     * before reading, so a failure is not retried and later calls return the cached result.
     */
    public AnnotatedPluginDocument loadFolderView() {
        //noinspection SynchronizeOnNonFinalField
        synchronized (getLock()) {
            if (folderViewLoaded) {
                return this.folderViewDocument;
            }
            folderViewLoaded = true;
            try {
                Element element = getXml(FOLDER_VIEW_DOCUMENT_NAME);
                if (element != null) {
                    String urn = element.getAttributeValue("urn");
                    if (urn != null) {
                        folderViewDocument = getDocumentByIdentifier(urn);
                        if (folderViewDocument != null) {
                            folderViewDocument.setDatabase(getDatabaseService());
                            assert folderViewDocument.getDatabase() != null;
                        }
                    }
                }
                return folderViewDocument;
            } catch (RepositoryException e) {
                return null;
            }
        }
    }

    /**
     * Releases the reference held by the pointer, which may remove the hidden copy, then deletes
     * the pointer itself. Failures are printed and not thrown.
     */
    private void clearFolderViewDocument() {
        //noinspection SynchronizeOnNonFinalField
        synchronized (getLock()) {
            Element element;
            try {
                element = getXml(FOLDER_VIEW_DOCUMENT_NAME);
            } catch (RepositoryException e) {
                return;
            }
            if (element != null) {
                String urn = element.getAttributeValue("urn");
                if (urn != null) {
                    try {
                        this.adjustReferenceCount(urn, -1);
                    } catch (RepositoryException e) {
                        e.printStackTrace();
                    }
                }

            }
            try {
                removeDocumentNamed(FOLDER_VIEW_DOCUMENT_NAME);
            } catch (RepositoryException e) {
                e.printStackTrace();
            }

            this.folderViewDocument = null;
        }

    }

    /**
     * Returns null when there is no folder view document, when it is of another document class, or
     * when its document cannot be obtained.
     */
    public FolderViewDocument getFolderViewFromDocument() {
        try {
            AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
            if (folderViewDocument == null) {
                return null;
            }
            if (!FolderViewDocument.class.isAssignableFrom(folderViewDocument.getDocumentClass())) {
                return null;
            }
            return (FolderViewDocument) folderViewDocument.getDocument();
        } catch (DocumentOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when any ancestor, or this folder, is the folder named Deleted Items directly under the
     * projects folder.
     */
    public boolean isInTrash() {
        if (getParentFolder() == null) {
            return false;
        }
        if (getParentFolder().isProjectsFolder() && getFolderName().equals("Deleted Items")) {
            return true;
        }
        return ((DirectoryRepository) getParentFolder()).isInTrash();
    }

    /**
     * Fields parsed from one stored file name; parseFileName fills them and buildFileName writes
     * them back.
     */
    private static class FileNameParseResult {
        /**
         * the repository file key
         */
        public String key;
        /**
         * whether we are flagged as unread
         */
        public boolean unread;

        /**
         * the reference count
         */
        public int referenceCount;

        /**
         * the type of compression if any.
         */
        public Compression compression = Compression.NONE;
        /**
         * whether we have xml instead of .g
         **/
        boolean xml;

        /**
         * whether the reference count was written with a .ref suffix
         **/
        boolean reference;

        @Override
        public String toString() {
            return "FileNameParseResult(repositoryID=" + "\"" + key + "\"" + ", " +
                    (unread ? "un" : "") + "read" + ", " + referenceCount + " reference(s))";
        }
    }

    /**
     * Strips suffixes in the reverse of buildFileName's order. "K#2.U.g.zip" gives zip
     * compression, unread and count 2 with key K, while "K.ref3.xml" gives xml format and count 3
     * in the .ref style. The digit scan stops at index 4, so very short names are never parsed for
     * a count. A count that does not parse is printed and left at 0, but its suffix is still
     * removed.
     */
    private static FileNameParseResult parseFileName(String name) {
        FileNameParseResult result = new FileNameParseResult();


        if (name.endsWith(".zip")) {
            result.compression = Compression.ZIP;
            name = name.substring(0, name.length() - 4);
        } else if (name.endsWith(".gz")) {
            result.compression = Compression.GZIP;
            name = name.substring(0, name.length() - 3);
        }

        if (name.endsWith(".xml")) {
            name = name.substring(0, name.length() - 4);
            result.xml = true;
        }

        if (name.endsWith(".g")) {
            name = name.substring(0, name.length() - 2);
        }

        // check for the unread suffix (and remove)
        if (name.endsWith(".U")) {
            name = name.substring(0, name.length() - 2);
            result.unread = true;
        }

        // is there a reference count suffix (and remove)
        int index = name.length() - 1;
        while (index > 3 && Character.isDigit(name.charAt(index))) {
            index--;
        }

        if (index > 3 && name.substring(index - 3, index + 1).equals(".ref")) {
            String number = name.substring(index + 1);
            name = name.substring(0, index - 3);
            try {
                result.referenceCount = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            result.reference = true;
        } else if (index > 1 && name.substring(index, index + 1).equals("#")) {
            String number = name.substring(index + 1);
            name = name.substring(0, index);
            try {
                result.referenceCount = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        result.key = PrivateApiUtilities.fileNameDecode(name);
        return result;
    }

    private static String encodeFileName(String key) {
        return PrivateApiUtilities.fileNameEncode(key);
    }

    /**
     * Builds the name from the entry's flags and folder mode but with the given key.
     */
    private String getFilePath(String key, RepositoryEntry entry) {
        return buildFileName(key, entry.isUnread(), entry.referenceCount, entry.compression(), entry.isXmlFormat(), entry.isReferenceFile(), entry.folder.inDocumentHistory);
    }

    private String getFilePath(RepositoryEntry entry) {
        return getFilePath(entry.key, entry);
    }

    /**
     * Builds a stored file name: the encoded key, then ".ref"+count or "#"+count when the count is
     * above 0, ".U" when unread, ".xml" or ".g", then ".zip" or ".gz". An unread gzip entry K with
     * count 2 becomes K#2.U.g.gz. In history mode the name is placed in the folder named after its
     * last two characters.
     */
    private static String buildFileName(String key, boolean isUnread, int referenceCount, Compression compression, boolean specialDocument, boolean strongly, boolean inDocumentHistory) {
        String name = PrivateApiUtilities.fileNameEncode(key);
        if (inDocumentHistory) {
            name = name.substring(name.length() - 2, name.length()) + "/" + name;
        }
        if (referenceCount > 0) {
            if (strongly) {
                name += ".ref" + referenceCount;
            } else {
                name += "#" + referenceCount;
            }
        }
        if (isUnread) {
            name += (".U");
        }
        String suffix;
        if (specialDocument) {
            suffix = ".xml";
        } else {
            suffix = ".g";
        }
        name += suffix;
        if (compression == Compression.ZIP) {
            name += ".zip";
        }
        if (compression == Compression.GZIP) {
            name += ".gz";
        }
        return name;
    }

    /**
     * Reads an annotated file and builds a document whose plugin XML is loaded later through
     * getElement using the stored original id. It returns null for blank files and for XML that
     * fails to deserialize. The latter is also reported to the user once.
     */
    private AnnotatedPluginDocument loadDocument(final RepositoryEntry entry) throws RepositoryException {
        Element rootXml;
        String plugPath = getFilePath(entry.key, entry);

        synchronized (getLock()) {
            try {
                rootXml = readElementWrapper(plugPath, ProgressListener.EMPTY, entry.compression());
                if (rootXml == null) {
                    return null;
                }

                final String originalId = rootXml.getAttributeValue(ORIGINAL_DOCUMENT_ID_ATTRIBUTE);
                entry.originalId = originalId;
                ElementProvider elementProvider = new ElementProvider() {
                    public Element getElement(ProgressListener progress) throws IOException {
                        if (originalId == null) {
                            String description = describeIndexFailure(entry, null);
                            throw new IOException(description);
                        }
                        try {
                            return DirectoryRepository.this.getElement(originalId, progress, entry.getDocument());
                        } catch (RepositoryException e) {
                            throw new IOException(e.getMessage(), e);
                        }
                    }
                };

                AnnotatedPluginDocument dataObject = DocumentUtilities.createAnnotatedPluginDocument(rootXml, elementProvider, (URN) null);
                if (dataObject == null) {
                    return null;
                }
                // The document is built before the missing id is detected, so the check throws
                // only after deserialization succeeded.
                if (originalId == null) {
                    throw new RuntimeException("originalRepositoryID==null for " + dataObject.getName() + " in " + getPath());
                }

                dataObject.setTemporaryFieldValue("annotatedDocumentLocation", storageFolder.getPath(plugPath));
                String location = getLocationFor(originalId);
                dataObject.setTemporaryFieldValue("pluginDocumentLocation", location);
                return dataObject;
            } catch (IOException e) {
                throw new RepositoryException(e);
            } catch (JDOMException e) {
                throw new RepositoryException(e);
            } catch (XMLSerializationException e) {
                describeCorruption("Failed to load file " + storageFolder.getPath(plugPath), e);
                return null;
            }
        }
    }

    /**
     * Shared by all repositories, so only the first corruption of the process is shown to the
     * user; later ones are only logged.
     */
    private static AtomicBoolean errorShown = new AtomicBoolean(false);

    private static void describeCorruption(final String message, final Exception e) {
        Log.warning(message);
        e.printStackTrace();
        // the error is only reported once
        if (errorShown.getAndSet(true)) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ErrorReporter.report(message, e);
            }
        });
    }


    private boolean isProjectsOrDataFolder() {
        final String path = this.getPath();
        return !path.equals("data/annotationDefinitions") &&
                !path.equals("data/agents") &&
                !path.equals("data/originalDocuments");
    }

    /**
     * Lists the entry names of this folder, and optionally its subfolders, as a set without
     * duplicates. In URN-registering folders, expandCohorts selects either only named special
     * entries, given as their names, or only ordinary file keys. Other folders return every entry,
     * with special ones translated. A listener is registered on the way if one is given.
     */
    protected String[] getNames(RepositoryListener listener, boolean includeEmbedded, boolean addRecursively, boolean expandCohorts) {
        final boolean inSearchTree = isInSearchTree();
        boolean isProjectsOrDataFolder = isProjectsOrDataFolder();
        Set<String> result;
        synchronized (getLock()) {
            if (listener != null) {
                addWeakListener(listener, includeEmbedded);
            }

            result = new HashSet<String>();
            for (String key : documentsByFileName.keySet()) {
                String documentUrn = urnKeyFromFileKey(key);
                if (isProjectsOrDataFolder) {
                    if (documentUrn != null) {
                        if (!expandCohorts) {
                            continue;
                        }
                        key = documentUrn;
                    } else if (expandCohorts) {
                        continue;
                    }
                } else {
                    if (documentUrn != null) {
                        key = documentUrn;
                    }
                }

                result.add(key);
            }
        }

        if (addRecursively) {
            for (Folder f : getChildFolders()) {
                for (String name : ((DirectoryRepository) f).getNames(listener, includeEmbedded, true, expandCohorts)) {
                    // Inside the search tree the same special or ordinary filter is applied to
                    // names from subfolders.
                    if (inSearchTree) {
                        if (name.startsWith(SPECIAL_ELEMENT_PREFIX) || name.startsWith(SPECIAL_PREFIX)) {
                            if (!expandCohorts) {
                                continue;
                            }
                        } else if (expandCohorts) {
                            continue;
                        }
                    }
                    result.add(name);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Collects matching file names from this folder and, in history mode, from each of its
     * subfolders, with interrupted writes already cleaned up.
     */
    protected String[] listNames(String[] suffixes) throws IOException {
        // the file names ending in any of the suffixes, including those in document history sub folders
        synchronized (getLock()) {
            List<String> names = filterNames(storageFolder, suffixes);
            if (inDocumentHistory) {
                List<String> folders = storageFolder.listFolders();
                for (String folder : folders) {
                    StorageFolder child = storageFolder.getChild(folder);
                    names.addAll(filterNames(child, suffixes));
                }
            }
            return names.toArray(new String[names.size()]);
        }
    }

    /**
     * For each suffix, files ending in suffix.new are deleted, suffix.old backups are skipped and
     * complete files are collected. Each backup is then restored: any collected file whose name
     * starts with the same encoded key, under other flags, is deleted, and the backup is renamed
     * to its real name by dropping the four-character ".old".
     */
    static private List<String> filterNames(StorageFolder cr, String[] suffixes) throws IOException {
        List<String> result = new ArrayList<String>();
        List<String> childNames = cr.listFiles();
        for (String suffix : suffixes) {
            String backupSuffix = suffix + ".old";
            String corruptSuffix = suffix + ".new";

            // delete unfinished files and collect the complete ones.
            for (String name : childNames) {
                if (name.endsWith(corruptSuffix)) {
                    deleteIfExists(cr, name);
                } else if (name.endsWith(backupSuffix)) {
                    /* do nothing */
                } else if (name.endsWith(suffix)) {
                    result.add(name);
                }
            }

            // restore backup files, replacing any file with the same key

            for (String name : childNames) {
                if (name.endsWith(backupSuffix)) {
                    String realName = name.substring(0, name.length() - 4);

                    String matchPrefix = encodeFileName(fileNameToKey(realName));
                    List<String> removeList = new ArrayList<String>();
                    for (String name2 : result) {
                        if (name2.startsWith(matchPrefix)) {
                            deleteIfExists(cr, name2);
                            removeList.add(name2);
                        }
                    }
                    result.removeAll(removeList);
                    renameFile(cr, name, realName);
                    result.add(realName);
                }
            }
        }

        return result;
    }

    FieldSearchIndex getSearchIndex() {
        return searchIndex;
    }

    /**
     * Runs only once. It stops indexing and the event thread, waits in 100 ms steps until no
     * operation holds the busy flag, then closes the attachment store, saves the data store under
     * the lock and verifies it.
     */
    @Override
    public void shutdown() {
        if (isShuttingDown()) {
            throw new IllegalStateException("already shutting down");
        }
        setShuttingDown(true);
        searchIndex.stop();
        firingThread.shutdown();
        if (searchIndex.isStopped()) {
            return;
        }
        while (isBusy()) {
            Log.debug("database still busy - delaying shutdown");
            ThreadUtilities.sleep(100);
        }

        getAttachmentStore().close();

        synchronized (getLock()) {
            this.closeStore(false);
            if (databaseEnabled) {
                dataStore.verify();
            }
        }
    }

    /**
     * Saves the data store while holding the root lock object.
     */
    public void closeStore(boolean normalClose) {
        dataStore.save(getLock(), normalClose);
    }

    @Override
    public void pauseIndexing() {
        searchIndex.pause();
    }

    @Override
    public boolean isIndexReady() {
        return searchIndex.isReady();
    }

    @Override
    public void resumeIndexing() {
        searchIndex.resume();
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * addWeakListener puts a listener here when includeChildren is true and into strongListeners
     * otherwise. addStrongListener uses pendingListeners, which collectListeners also takes from
     * every ancestor.
     */
    private final WeakReferenceList<RepositoryListener> weakListeners = new WeakReferenceList<RepositoryListener>();

    private final List<RepositoryListener> strongListeners = new ArrayList<RepositoryListener>();
    private final List<RepositoryListener> pendingListeners = new ArrayList<RepositoryListener>();


    /**
     * Raised by the number of listeners when an event is queued and lowered after delivery, so
     * getPendingEventCount reports deliveries still waiting.
     */
    private final AtomicInteger pendingTaskCount = new AtomicInteger(0);

    void addWeakListener(RepositoryListener listener, boolean includeChildren) {
        synchronized (getLock()) {
            if (includeChildren) {
                this.weakListeners.add(listener);
            } else {
                this.strongListeners.add(listener);
            }
        }
    }

    void addStrongListener(RepositoryListener listener) {
        synchronized (getLock()) {
            this.pendingListeners.add(listener);
        }
    }

    void removeListener(RepositoryListener listener) {
        synchronized (getLock()) {
            strongListeners.remove(listener);
            weakListeners.remove(listener);
            pendingListeners.remove(listener);
        }
        for (Folder child : getChildFolders()) {
            ((DirectoryRepository) child).removeListener(listener);
        }
    }

    public int getListenerCount() {
        return strongListeners.size() + weakListeners.toList().size();
    }

    /**
     * Snapshots the listeners at fire time. It takes this folder's weak and strong listeners plus
     * the pending listeners of this folder and of every ancestor up to the root.
     */
    private List<RepositoryListener> collectListeners() {
        List<RepositoryListener> result = weakListeners.toList();
        result.addAll(strongListeners);
        DirectoryRepository curr = this;
        while (curr != null) {
            result.addAll(curr.pendingListeners);
            curr = curr.parentFolder;
        }
        return result;
    }

    private static AtomicInteger addedEventCount = Counters.create("fireDocumentAdded");
    private static AtomicInteger addedEventCount2 = Counters.create("fireDocumentAdded2");

    /**
     * Refuses documents without a database, since listeners receive the document itself. Delivery
     * happens later on the firing thread.
     */
    private void fireDocumentAdded(final AnnotatedPluginDocument doc) {
        addedEventCount.incrementAndGet();
        if (doc.getDatabase() == null) {
            throw new IllegalStateException("Document cannot have a null database. Document=" + doc.getName());
        }
        final List<RepositoryListener> listeners = collectListeners();
        pendingTaskCount.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    addedEventCount2.incrementAndGet();
                    listener.documentAdded(doc, DirectoryRepository.this);
                }
                pendingTaskCount.addAndGet(-listeners.size());
            }
        });
    }

    private void fireDocumentChanged(final AnnotatedPluginDocument doc) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingTaskCount.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    listener.documentChanged(doc);
                }
                pendingTaskCount.addAndGet(-listeners.size());
            }
        });
    }

    private void fireDocumentRemoved(final AnnotatedPluginDocument doc) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingTaskCount.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    listener.documentRemoved(doc);
                }
                pendingTaskCount.addAndGet(-listeners.size());
            }
        });
    }

    private void fireAllChanged() {
        final List<RepositoryListener> listeners = collectListeners();
        pendingTaskCount.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    listener.allRemoved();
                }
                pendingTaskCount.addAndGet(-listeners.size());
            }
        });
    }

    private void fireDocumentMoved(final AnnotatedPluginDocument doc) {
        final List<RepositoryListener> listeners = collectListeners();
        pendingTaskCount.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (RepositoryListener listener : listeners) {
                    listener.folderViewChanged(doc, DirectoryRepository.this);
                }
                pendingTaskCount.addAndGet(-listeners.size());
            }
        });
    }


    public int getPendingEventCount() {
        return pendingTaskCount.get();
    }

    /**
     * note that isDescendantOf(this) is false
     *
     * @param folder the folder to check
     * @return true if this folder is an ancestor of the given folder.
     */

    @Override
    public boolean isDescendantOf(Folder folder) {
        // Starts at the given folder's parent, so for this folder A and a folder A/B/C the walk
        // visits B, then A, and returns true.
        Folder curr = folder.getParentFolder();
        while (curr != null) {
            if (curr == this) {
                return true;
            }
            curr = curr.getParentFolder();
        }
        return false;
    }

    public void search(Query query, RetrieveCallback callback, URN[] urnsToDownloadIfNotFound, WritableDatabaseService.SearchResultPropertiesAdjuster searchResultsListener, FolderViewDocument folderDoc) throws DatabaseServiceException {
        // Rejects searches once shutdown has begun; otherwise the query is handed to a new
        // FieldConstants object.
        if (isShuttingDown()) {
            throw new DatabaseServiceException("shutting down", false);
        }
        new FieldConstants(this, query, callback, urnsToDownloadIfNotFound, searchResultsListener, folderDoc).execute();
    }

    @Override
    public boolean hasMatchingChildren(Query query) {
        if (getChildFolders().size() == 0) {
            return false;
        } else if (!query.isBrowse() && isIncludeSubfolders(query)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public LocalDatabaseService getDatabaseService() {
        return database;
    }

    /**
     * Falls back to the projects folder's database service when this folder has none attached.
     */
    private LocalDatabaseService getOrCreateDatabase() throws RepositoryException {
        LocalDatabaseService result = getDatabaseService();
        if (result == null) {
            result = getDatabaseOrThrow();
        }
        return result;
    }

    /**
     * Attaching a service also reattaches documents detached by an earlier move or rename of this
     * folder.
     */
    public void setDatabaseService(LocalDatabaseService database) {
        this.database = database;
        this.setFolderViewDocumentsFromMoves();
    }

    private LocalDatabaseService database;

    /**
     * Any missing file, read failure, unparsable file or non-numeric attribute gives version 0.
     * Reading through readElement also applies the .new/.old recovery to the version file.
     */
    private static int readVersion(StorageFolder r) {
        Element element;
        try {
            element = readElement(r, VERSION_FILE_NAME, ProgressListener.EMPTY, Compression.NONE);
        } catch (IOException e) {
            return 0;
        } catch (JDOMException e) {
            return 0;
        }
        if (element == null) {
            return 0;
        }
        String e = element.getAttributeValue("version");
        try {
            return Integer.parseInt(e);
        } catch (NumberFormatException e1) {
            return 0;
        }
    }

    /**
     * Uses the same safe write sequence as documents; failures are printed and not thrown.
     */
    private static void writeVersion(StorageFolder r, int version) {
        Element root = new Element("database");
        root.setAttribute("version", "" + version);
        try {
            writeXml(root, r, VERSION_FILE_NAME, null, Compression.NONE, ProgressListener.EMPTY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static long xmlReadTimeMillis;
    private static int xmlReadCount;

    public static void logReadTime(String s) {
        Log.debug(s + " XML read time=%,d millis count=%,d", xmlReadTimeMillis, xmlReadCount);
    }

    //---
    // the following functions store additional xml for documents in the additionalXml folders

    private static final boolean ENABLED = true;
    /**
     * Fixed when the class is loaded, so switching safe mode later does not change whether the
     * data store is verified.
     */
    private static final boolean databaseEnabled = !Environment.isSafeMode();


    /**
     * Stores one document's extra XML in the subfolder named documentName of the shared or
     * per-user additional XML root, keyed by the document's URN; a null element removes it. The
     * subfolder is created when missing.
     */
    public void writeDocumentNamed(AnnotatedPluginDocument doc, String documentName, boolean perUser, Element xml, ProgressListener progress) throws RepositoryException {
        if (ENABLED) {
            DirectoryRepository cohort = getAdditionalXmlFolder(documentName, perUser, true);
            if (xml != null) {
                cohort.writeDocumentNamed(doc.getURN().toString(), xml, progress, null);
            } else {
                cohort.removeDocumentNamed(doc.getURN().toString());
            }
        }
    }

    /**
     * Returns null when the subfolder or the entry does not exist, since the read is done with
     * showError false.
     */
    public Element readAdditionalXml(AnnotatedPluginDocument doc, String documentName, boolean perUser, final ProgressListener progress) throws RepositoryException {
        if (ENABLED) {
            DirectoryRepository cohort = this.getAdditionalXmlFolder(documentName, perUser, false);
            if (cohort == null) {
                return null;
            }
            return cohort.readDocumentXml(doc.getURN().toString(), progress, false, doc);
        } else {
            return null;
        }
    }

    public List<String> listAdditionalXml(boolean perUser) throws RepositoryException {
        if (ENABLED) {
            return getAdditionalXmlRoot(perUser).listChildNames();
        } else {
            return Collections.emptyList();
        }
    }

    private DirectoryRepository getAdditionalXmlFolder(String folder, boolean perUser, boolean create) throws RepositoryException {
        final DirectoryRepository additionalXmlRoot = getAdditionalXmlRoot(perUser);
        return (DirectoryRepository) additionalXmlRoot.getChild(folder, create, null);
    }

    /**
     * The root is created on demand.
     */
    private DirectoryRepository getAdditionalXmlRoot(boolean perUser) throws RepositoryException {
        return (DirectoryRepository) rootRepository.getChild(perUser ? ADDITIONAL_XML_PER_USER_FOLDER : ADDITIONAL_XML_FOLDER, true, null);
    }

    private void removeFromAdditionalXml(AnnotatedPluginDocument doc) throws RepositoryException {
        if (ENABLED) {
            removeAdditionalXml(doc, true);
            removeAdditionalXml(doc, false);
        }
    }

    /**
     * Removes the document's entry from every subfolder of the chosen root; subfolders without the
     * entry are skipped.
     */
    private void removeAdditionalXml(AnnotatedPluginDocument doc, boolean perUser) throws RepositoryException {
        final String outputName = doc.getURN().toString();
        for (Folder folder : getAdditionalXmlRoot(perUser).getChildFolders()) {
            // delete the file from this folder if it is here
            ((DirectoryRepository) folder).removeDocumentNamed(outputName);
        }
    }

    /**
     * Replaces colons with dots, so urn:local:.:abc becomes urn.local...abc; writeXml uses the
     * same key for attachments.
     */
    private static String getUrnFileKey(AnnotatedPluginDocument doc) {
        return doc.getURN().toString().replace(':', '.');
    }

    /**
     * Despite its name, this deletes every attachment stored for the document.
     */
    private void writeAdditionalXml(AnnotatedPluginDocument doc) throws RepositoryException, IOException {
        String urnName = getUrnFileKey(doc);

        // deletes all attachments stored for this document
        getAttachmentStore().delete(urnName, getAttachmentStore().getAttachments(urnName));

    }

    private AttachmentStore getAttachmentStore() {
        return ((DirectoryRepository) rootRepository).attachmentStore;
    }

}
