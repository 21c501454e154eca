/*
 * Keeps a tree of folders on disk as a document repository. Each DirectoryRepository2 node wraps
 * one LocalStore directory. The root node, built by the public constructor, owns the maps from
 * repository ID and from URN to DocumentRecord, the pending-document map, the cache, the firing
 * thread and the search index. Child nodes created by loadChild receive those same objects by
 * reference through init. Each annotated document is an XML file whose name encodes its ID,
 * reference count, unread flag and compression, while its internal plugin document sits in the
 * originalDocuments folder and is reached lazily through an ElementProvider. Writes follow
 * writeXmlFiles's .new/.old rename sequence and reads go through loadXml, which settles those
 * leftovers; every mutation locks the root node (getContent) and queues listener callbacks on the
 * shared firing thread.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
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
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.InvokeLaterThread;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.XmlUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * Represents a local directory as a Repository.
 */
class DirectoryRepository2 extends DatabaseFolder {

    private static final Logger logger = Logger.getLogger(DirectoryRepository2.class.getName());

    /**
     * Static switch shared by every instance: when true, loadXml reads the whole stream into a
     * String before parsing instead of handing the stream and its size to the builder.
     */
    static boolean useStringParsing = false;
    /**
     * Checked only on the string-parsing path of loadXml, after the text has been read; when set,
     * that load returns null instead of a parsed element.
     */
    static boolean loadAborted = false;

    /**
     * Created only by the root in init and shared by reference with every child; keyed by the
     * decoded file-name stem. It receives non-special entries of data folders during loadEntries
     * and documents added through registerDocument.
     */
    Map<String,DocumentRecord> documentEntries=null; //repositoryId to document

    /**
     * Created by the root constructor and copied into each child by init, so scheduleNotify and
     * all fire* methods in the tree post their runnables to this single thread object.
     */
    private InvokeLaterThread firingThread;

    /**
     * folderViewLoaded means the FolderViewDocument element has already been looked up, so
     * folderViewDocument holds the answer. folderViewPresent is what loadFolderViewDocument checks
     * before doing any work; clearCache resets all three fields.
     */
    private AnnotatedPluginDocument folderViewDocument = null;
    private boolean folderViewLoaded = false, folderViewPresent = false;

    /**
     * Shared like documentEntries and keyed by the URN string; containsUrn, findEntry,
     * getFolderForUrn and adjustReference resolve documents through it.
     */
    private Map<String,DocumentRecord> urnEntries=null; // URN to document
    /**
     * Filled by clearCache when a folder is moved or renamed, with documents that were detached
     * from their database. It is drained by loadDocument and applyPendingDocuments once the folder
     * is reopened.
     */
    private Map<String,PendingDocument> pendingDocuments=null; //repositoryId to document that still need to be re-initialized

    /**
     * Holds a loaded document and its original-documents ID (the record label) from the moment
     * clearCache drops its record until the reopened folder picks it up again.
     */
    private static class PendingDocument {
        AnnotatedPluginDocument document;
        String originalRepositoryId;

        private PendingDocument(AnnotatedPluginDocument document, String originalRepositoryId) {
            this.document = document;
            this.originalRepositoryId = originalRepositoryId;
        }
    }

    /**
     * Per-folder maps. contentEntries holds every file of this folder by its repository ID,
     * special elements included. entriesByKey holds only entries for which keyFromId yields a key,
     * such as "s.FolderViewDocument" under "FolderViewDocument", so findEntryById can look
     * elements up by the caller's key.
     */
    private Map<String,DocumentRecord> contentEntries = new HashMap<String,DocumentRecord>();
    private Map<String,DocumentRecord> entriesByKey = new HashMap<String,DocumentRecord>();

    /**
     * A single index object created by the root constructor and copied into each child by init;
     * queueRemoval and addToIndexQueue calls from any folder go to it.
     */
    private DirectoryRepository searchIndex;
    /**
     * The root's "originalDocuments" child, which stores the internal plugin documents with
     * reference counts in their file names; init copies it into later children.
     */
    private DirectoryRepository2 originalDocumentsRepo;
    public static DocumentField folderField = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");
    /**
     * Capacity passed to the cache that only the root creates; cacheDocument and uncacheDocument
     * always go through rootNode, so children leave their own field unset.
     */
    static int cacheSize = 1000;
    private DocumentCache<AnnotatedPluginDocument> documentCache;


    /**
     * Name of the XML file at the root store holding a "database" element with a "version"
     * attribute, read by readVersion and written by writeVersion.
     */
    private static String versionFileName = "version.txt";
    /**
     * Static statistics that loadXml's finally block updates after every load, whether it
     * succeeds, returns null or throws.
     */
    private static long totalLoadTime = 0;
    private static int loadCount = 0;
    /**
     * Set only on the root; getXmlFileStore reads the root's value. It holds the files named by
     * xmlFileData attributes, grouped under the key from getXmlKey.
     */
    private NumberedFileStore fileDataStore;
    /**
     * Created by the constructor over the data directory and index.txt, shared with children in
     * init, and saved by closeDataStore.
     */
    private FileSystemCache localDataStore;
    /**
     * Computed once when the class loads; it enables the FileSystemCache consistency check at
     * start-up and at shutdown.
     */
    private static final boolean isDevelopmentBuild = !Program.isRunningFromADistribution();

    public DirectoryRepository2(LocalStore rootStore) throws RepositoryException {
        // Only this constructor creates a cache, which is why cacheDocument reaches it through
        // rootNode.
        documentCache = new DocumentCache<AnnotatedPluginDocument>(cacheSize);
        try{
            boolean firstTimeRepositoryCreation=false;

            firingThread = new InvokeLaterThread("Repository_Firing_Thread",5);

            // readVersion returns 0 when version.txt is missing or unreadable, so both a fresh
            // directory and an older layout reach this branch. Any existing "index" sub-store is
            // removed and version 1 is recorded, which makes the index store missing below and
            // sets firstTimeRepositoryCreation.
            int version = readVersion(rootStore);
            if(version<1){
                if(rootStore.openSubStore("index")!=null){
                    Logs.warning("database search index is for an old version - removing it and rebuilding it");
                    rootStore.delete("index");
                }
                writeVersion(rootStore, 1);
            }

            LocalStore indexStore=rootStore.openSubStore("index");
            if(indexStore==null){
                firstTimeRepositoryCreation=true;
            }
            else{
                // An index store whose compare(null, null) returns 0 is treated the same as a
                // missing one; the flag only reaches searchIndex.startUp.
                if(indexStore.compare(null,null)==0){
                    firstTimeRepositoryCreation=true;
                }
            }

            File dataIndexFile = new File(rootStore.resolvePath("data.index"));
            File filesIndexFile = new File(rootStore.resolvePath("files.index"));
            File indexTxtFile = new File(rootStore.resolvePath("index.txt"));

            // When either data.index or files.index is present, index.txt is removed as well, and
            // the two are then removed unconditionally. FileSystemCache therefore starts from an
            // existing index.txt only when neither of the other two files was there.
            if (dataIndexFile.exists() || filesIndexFile.exists()) {
                indexTxtFile.delete();
            }
            dataIndexFile.delete();
            filesIndexFile.delete();

            File indexFile = indexTxtFile;

            File dataDir = new File(rootStore.resolvePath("data"));
            localDataStore = new FileSystemCache(dataDir, indexFile);
            // A failed verify ends the process unless a test is running; under a test, or when the
            // exit condition does not hold, the exception propagates out of the constructor.
            if (isDevelopmentBuild) {
                //development builds check the data store index for consistency on start up
                try {
                    localDataStore.verify();
                } catch (RuntimeException e) {
                    if (!TestGeneious.isRunningTest() && !Program.isRunningFromADistribution()) {
                        System.exit(0);
                    }
                    throw e;
                }
            }
            // The casts here and below require the root store to be an ExtendedFSDirectory.
            // Because localDataStore was assigned just above, the last argument is the empty
            // string.
            LocalStore dataStore=((ExtendedFSDirectory)rootStore).createSubdirectoryWithListener("data", localDataStore, localDataStore != null ? "" : null);

            // These sub-stores are later resolved by name: projects by getProjectsFolder,
            // documentsOnlyReferenced by getDatabaseService2, searchResultsRoot by
            // getSearchResultsFolder, and the two additionalXml roots by getAdditionalXmlRoot.
            dataStore.createSubStore("projects");
            dataStore.createSubStore("documentsOnlyReferenced");
            dataStore.createSubStore("searchResultsRoot");
            dataStore.createSubStore("additionalXml");
            dataStore.createSubStore("additionalXmlPerUser");
            LocalStore fileDataRoot = rootStore.createSubStore("fileData");
            this.fileDataStore = new NumberedFileStore(((ExtendedFSDirectory)fileDataRoot).getDirectory());
            // The index must exist before init, because init creates the originalDocuments child
            // and that child's init copies parent.searchIndex.
            searchIndex=new DirectoryRepository(this, rootStore);

            try {
                // init(null, ...) makes this node the root and loads every entry under data. If it
                // throws a RuntimeException, the data store's index file is deleted so the next
                // start does not reuse it.
                init(null, dataStore, "data");
            } catch (RuntimeException e) {
                localDataStore.getIndexFile().delete();
                throw e;
            }
            // Started only after all entries are loaded, so that the index sees the full ID and
            // URN maps.
            searchIndex.startUp(firstTimeRepositoryCreation);
        }catch(IOException e){
            throw new RepositoryException(e);
        }
    }

    /**
     * Every folder funnels into the root's single cache; a null document is ignored.
     */
    private void cacheDocument(AnnotatedPluginDocument document) {
        if (document != null) {
            ((DirectoryRepository2)rootNode).documentCache.add(document);
        }
    }

    /**
     * The counterpart of cacheDocument, again on the root's cache and ignoring null.
     */
    private void uncacheDocument(AnnotatedPluginDocument document) {
        if (document != null) {
            ((DirectoryRepository2)rootNode).documentCache.remove(document);
        }
    }

    private boolean started = false;

    @Override
    public void shutDown() {

        // A second call throws. The first call runs the superclass shutDown and then starts the
        // search index's indexing thread.
        if (started) {
            throw new RuntimeException("Already started");
        }

        started = true;
        super.shutDown();
        searchIndex.startIndexingThread();
    }

    private boolean isInProjectsFolder(){
        // Walks up parent2. The result is true when this node or an ancestor is the root's
        // "projects" or "searchResultsRoot" child; the root itself gives false. isIndexed relies
        // on this, so only those two subtrees feed the search index.
        if(parent2==null) {
            return false;
        }
        if(parent2==rootNode && folderName.equals("projects")) {
            return true;
        }
        if(parent2==rootNode && folderName.equals("searchResultsRoot")) {
            return true;
        }
        return parent2.isInProjectsFolder();
    }

    public boolean isDocumentsOnlyReferenced() {
        // True only for the root's direct child "documentsOnlyReferenced", the hidden folder used
        // as the local root for copies that are only referenced.
        return parent2==rootNode && folderName.equals("documentsOnlyReferenced");
    }

    private boolean isOriginalDocumentsFolder() {
        return parent2==rootNode && folderName.equals("originalDocuments");
    }

    public Object getContent() {
        return rootNode;
    }

    public LocalNode getProjectsFolder() throws RepositoryException {
        return rootNode.resolveChild("projects", false, null);
    }

    public boolean isFolder() {
        // True only for the "projects" node itself: its parent must exist and must have no parent,
        // that is, it must be the root.
        return getParent() != null && getParent().getParent() == null && folderName.equals("projects");
    }

    public boolean isSearchResultsRoot() {
        return getParent() != null && getParent().getParent() == null && folderName.equals("searchResultsRoot");
    }

    private DirectoryRepository2 getLocalRoot() throws RepositoryException {
        // Goes through the documentsOnlyReferenced service and returns the folder behind it.
        // adjustReference and removeEntry compare record owners with this folder to decide when a
        // referenced copy may be removed.
        try {
            return getDatabaseService2().getContent();
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }
    }

    public LocalDatabaseService getDatabaseService2() throws DatabaseServiceException {
        // The projects node's localDatabaseService supplies the hidden documentsOnlyReferenced
        // service; a RepositoryException on the way is rethrown as a DatabaseServiceException.
        try {
            return (LocalDatabaseService)((DirectoryRepository2)getProjectsFolder()).localDatabaseService.getHiddenFolder("documentsOnlyReferenced", false);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }



    public DirectoryRepository2 getSearchResultsFolder() throws RepositoryException {
        return (DirectoryRepository2) rootNode.resolveChild("searchResultsRoot", false, null);
    }

    /**
     * Used only by loadChild, which must call init straight afterwards, since none of the fields
     * are set here.
     */
    private DirectoryRepository2() {
    }

    private void init(DirectoryRepository2 parent, LocalStore store, String folderName) throws RepositoryException {
        // For the root, the shared maps must exist before getOrCreateChild("originalDocuments")
        // runs, because that child's init copies them by reference. loadEntries and
        // initializeCounts run last, after the shared state is in place.
        this.parent2=parent;
        this.folderName = folderName;
        this.store = store;
        if(parent==null) {
            rootNode = this;
            documentEntries=new HashMap<String,DocumentRecord>();
            urnEntries = new HashMap<String, DocumentRecord>();
            pendingDocuments = new HashMap<String, PendingDocument>();
            originalDocumentsRepo = (DirectoryRepository2)getOrCreateChild("originalDocuments", (AnnotatedPluginDocument)null);

        }else{
            // Children share the root's maps, thread, index and data store, so a record registered
            // in any folder is visible from every node.
            firingThread=parent.firingThread;
            documentEntries=parent.documentEntries;
            urnEntries = parent.urnEntries;
            pendingDocuments = parent.pendingDocuments;
            rootNode = parent.rootNode;
            originalDocumentsRepo = parent.originalDocumentsRepo;
            searchIndex=parent.searchIndex;
            localDataStore=parent.localDataStore;
        }
        assert pendingDocuments != null;
        loadEntries();
        initializeCounts();
    }

    /**
     * Only consulted when a duplicate ID is found while loading under a test or outside a
     * distribution; when false, the duplicate aborts loading there.
     */
    static boolean allowDuplicates = false;
    /**
     * Both counters are reset and rebuilt only in loadEntries: itemCount counts non-special files
     * and unreadCount those among them carrying the unread marker.
     */
    private int itemCount;
    private int unreadCount;
    private String folderName;
    private LocalStore store;
    /**
     * Null only for the root; getName, isInProjectsFolder and collectListeners walk up through it.
     */
    DirectoryRepository2 parent2;

    private void loadEntries() throws RepositoryException {


        itemCount=0;
        unreadCount=0;
        int skipped = 0;
        try {
            //make sure no files missing.
            String[] names=recoverFiles(new String[] {".xml", ".xml.zip", ".xml.gz"});
            boolean dataFolder = isDataFolder();
            for(final String name:names){

                final FileNameParseResult parsed=parseFileName(name);
                String repositoryId=parsed.repositoryId;
                final boolean unread=parsed.unread;
                // Names starting "special_element_" or "s." are elements stored through putElement
                // rather than documents; they are not counted and never enter the global ID or URN
                // maps.
                final boolean special = repositoryId.startsWith("special_element_") || repositoryId.startsWith("s.");
                // In documentsOnlyReferenced, special files are passed to store.makeDirectories,
                // counted in skipped, and not registered at all.
                if(isDocumentsOnlyReferenced() && special) {
                    store.makeDirectories(name);
                    skipped++;
                }else{

                    if(!special){
                        if(unread) {
                            unreadCount++;
                        }
                        itemCount++;
                    }


                    String urnString = urnFromFileName(repositoryId);
                    // urnFromFileName yields null for special names and for names without the
                    // expected separators. The record then carries an empty URN, with a warning
                    // only for non-special entries of data folders.
                    if (urnString == null) {
                        if (dataFolder && !special) {
                            Logs.warning("null URN for repository entry =" + repositoryId + ", name =" + name);
                        }
                        urnString = "";
                    }

                    final DocumentRecord entry = new DocumentRecord(this,repositoryId, urnString,unread, parsed.referenceCount, parsed.compressionType);

                    // Only data folders (every folder except annotationDefinitions, agents and
                    // originalDocuments) register records in the shared ID and URN maps; every
                    // folder keeps its own records through addEntry below.
                    if (dataFolder && !special) {


                        // When two files share one ID, the file whose getSize value is larger
                        // wins, with ties going to the higher reference count. For example,
                        // existing size 500 with count 1 against new size 500 with count 2 keeps
                        // the new one, and the existing file is passed to makeDirectories. In the
                        // opposite case the new file is passed there and skipped by the continue,
                        // so it never reaches the maps.
                        DocumentRecord duplicate=documentEntries.get(repositoryId);
                        if(duplicate!=null){
                            Logs.warning("duplicate entry in repository for document ="+repositoryId);
                            if (!allowDuplicates && (TestGeneious.isRunningTest() || !Program.isRunningFromADistribution())) {
                                throw new RuntimeException("duplicate entry in repository for document ="+repositoryId+" in "+getName());
                            }
                            String dupFileName = getEntryFileName(duplicate);
                            String newFileName = getEntryFileName(entry);
                            long dupLastModified = duplicate.repository.store.getSize(dupFileName);
                            long newLastModified = store.getSize(newFileName);
                            boolean newOneIsMoreRecent = newLastModified > dupLastModified || (newLastModified == dupLastModified && entry.index > duplicate.index);

                            Logs.temp("existingModified=" + dupLastModified + " newModified=" + newLastModified + " erc=" + duplicate.index + "newRC=" + entry.index);

                            Logs.temp("existing=" + dupFileName + " new=" + newFileName + " newOneIsMoreRecent=" + newOneIsMoreRecent);
                            if(newOneIsMoreRecent){
                                Logs.warning("Deleting older version "+dupFileName+" keeping newer version "+newFileName);
                                duplicate.repository.store.makeDirectories(dupFileName);
                            }
                            else{
                                Logs.warning("Deleting older version "+newFileName+" keeping newer version "+dupFileName);
                                store.makeDirectories(newFileName);
                                continue;
                            }
                        }
                        documentEntries.put(repositoryId,entry);
                        // A repeated URN is only logged; the record loaded later replaces the
                        // earlier one in urnEntries.
                        DocumentRecord old = urnEntries.put(urnString,entry);
                        if(old!=null){
                            Logs.warning("duplicate entry in repository for URN ="+urnString);
                        }
                    }
                    // load=true makes addEntry warn when the folder already held a record under
                    // the same name.
                    addEntry(entry, true);
                }
            }
        }catch (IOException e) {
            throw new RepositoryException(e);
        }
        if(skipped>0){
            Logs.warning("Deleted "+skipped+" files from "+store.resolvePath("")+"  that were accidentally created due to bug in version 2.5.4 sample document importing.");
        }
    }

    private static String urnFromFileName(String fileName) {
        // Inverse of saveNewElement's naming: "u.abc" becomes "urn:local:.:abc", special names
        // give null, and other IDs are cut at the second-last occurrence of character code 46. The
        // result is null when either of the last two occurrences is missing or sits at index 0 or
        // 1.
        if(fileName.startsWith("special_element_") || fileName.startsWith("s.")) {
            return null;
        }
        if(fileName.startsWith("u.")) {
            return "urn:local:.:" + fileName.substring("u.".length());
        }

        int lastDot = fileName.lastIndexOf(46);
        if (lastDot <= 1) {
            return null;
        }

        int previousDot = fileName.lastIndexOf(46, lastDot-1);
        if (previousDot <= 1) {
            return null;
        }

        return fileName.substring(0, previousDot);
    }


    private void deleteDocumentFiles(String documentId, DocumentRecord entry) throws IOException {
        // The file name is built from the record's current unread flag, count and compression, so
        // this must run before those fields change. All three variants, including the .old and
        // .new leftovers of an interrupted write, go through deleteIfExists.
        synchronized(getContent()) {
            String fileName = getFileName(documentId, entry);
            deleteIfExists(store, fileName + ".old");
            deleteIfExists(store, fileName + ".new");
            deleteIfExists(store, fileName);
        }
    }

    private void moveDocumentFiles(String name, DirectoryRepository2 target, DocumentRecord entry) throws IOException {
        // Leftover .old and .new files are dropped first; then the current file, if present, is
        // copied into the target folder's store under the same encoded name, so the record keeps
        // matching its file there.
        synchronized(getContent()) {
            String fileName = getFileName(name, entry);
            deleteIfExists(store, fileName + ".old");
            deleteIfExists(store, fileName + ".new");
            if (store.exists2(fileName)) {
                store.copyTo(fileName, target.store);
            }
        }
    }





    /**
     * rebuild removes the documents of this folder and its children from the search index,
     * otherwise they are queued for indexing.
     */
    void refreshIndex(boolean rebuild)throws IOException{
        // Only subtrees under projects or searchResultsRoot are indexed. Files are matched on a
        // plain ".xml" ending, so ".xml.zip" and ".xml.gz" files are not queued here; each ID
        // comes from parseFileName through getFileId.
        if(!isIndexed()) {
            return;
        }

        synchronized(getContent()) {
            for(String s : store.listAll()) {
                if(!s.endsWith(".xml")){
                    continue;
                }
                String id=getFileId(s);
                String folder=getName();
                if(rebuild){
                    searchIndex.queueRemoval(id);
                }else{
                    searchIndex.addToIndexQueue(null,folder,id);
                }
            }
            // Recurses into every child while holding the root lock, so a whole subtree is queued
            // for removal or re-indexing in one pass.
            for(DatabaseFolder f : getChildren()) {
                ((DirectoryRepository2)f).refreshIndex(rebuild);
            }
        }
    }

    public QueryField[] getQueryFields() {
        return searchIndex.getQueryFields();
    }

    public void addListener(SimpleListener listener) {
        searchIndex.addListener(listener);
    }

    private static boolean deleteIfExists(LocalStore store, String name) throws IOException {
        // Reports whether exists2 found the name and, in that case, hands it to
        // store.makeDirectories; used for .old, .new and superseded files.
        if(store.exists2(name)){
            store.makeDirectories(name);
            return true;
        }
        return false;
    }

    private static void renameFile(LocalStore store, String name, String name2) throws IOException {
        store.rename(name, name2);
    }

    private Element loadElement(String name, ProgressListener listener, Compression compression) throws IOException, JDOMException {
        // Reads under the root lock so that loadXml's leftover handling cannot interleave with a
        // write in writeXmlFiles.
        synchronized(getContent()) {
            return loadXml(store, name, listener,compression);
        }
    }

    /**
     * One builder shared by every load in the process; loadXml guards each parse with
     * synchronized(xmlBuilder).
     */
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    static Element loadXml(LocalStore store,String name,ProgressListener listener, Compression compression) throws IOException, JDOMException {
        long startTime = System.currentTimeMillis();
        InputStream msg = null;
        try{
            // Recovery for writeXmlFiles: a .new file is passed to deleteIfExists, and an existing
            // .old file is renamed back over the name after the name is passed to deleteIfExists.
            // Whenever an .old file remains, the previous version is the one that gets read,
            // whether the write stopped before or after moving its .new file into place.
            String newFileName=name+".new";
            String oldFileName=name+".old";
            deleteIfExists(store, newFileName);
            if(store.exists2(oldFileName)){
                deleteIfExists(store, name);
                renameFile(store,oldFileName,name);
            }
            long size=store.getLastModified(name);
            msg = store.openInput(name);
            msg = new ProgressInputStream(listener,msg,size).setSuppressFailureOnClose(true);
            // For GZIP the uncompressed length is unknown, so the builder gets -1. For ZIP the
            // file is opened once as a ZipFile to read the size of its first entry, and the stream
            // is then positioned on that first entry; writeXmlFiles writes a single entry,
            // "a.xml".
            if(compression==Compression.GZIP){
                msg = new GZIPInputStream(msg);
                msg = new BufferedInputStream(msg);
                size=-1;
            }else if(compression==Compression.ZIP) {
                ZipFile tmpFile = new ZipFile(store.resolvePath(name));
                ZipEntry entry = (ZipEntry) tmpFile.entries().nextElement();
                size = entry.getSize();
                tmpFile.close();
                msg = new ZipInputStream(msg);
                ((ZipInputStream)msg).getNextEntry();
                msg = new BufferedInputStream(msg);
            }

            long start = System.currentTimeMillis();

            Document doc;

            // Either branch parses while holding the shared builder's monitor, so only one load
            // parses at a time across all repositories.
            synchronized(xmlBuilder){
                if(useStringParsing){
                    String text = StringUtilities.getTextFromInputStream(msg, false);
                    if(loadAborted){
                        return null;
                    }
                    StringReader sr = new StringReader(text);
                    doc = xmlBuilder.build(sr);
                }else {
                    doc = xmlBuilder.build(msg,size);
                }
            }

            long duration = System.currentTimeMillis() - start;
            if(duration>=0){
            }

            // A null document, for example from the aborted string path, yields null rather than
            // an exception.
            if(doc==null) {
                return null;
            }
            return doc.getRootElement();
        }finally{
            // Runs on success, null return and exception alike. Closing the outermost stream also
            // closes the store stream it wraps.
            totalLoadTime = totalLoadTime + (System.currentTimeMillis() - startTime);
            loadCount++;

            if(msg!=null) {
                msg.close();
            }
        }
    }


    private void saveElement(String name, Element element, boolean unreadNew, int referenceCountNew, Compression compressionNew,
                            boolean unreadOld, int referenceCountOld, Compression compressionOld, ProgressListener listener, AnnotatedPluginDocument document) throws IOException {

        synchronized(getContent()) {
            // Two file names are built: one from the new flags and one from the flags the file has
            // now, so a change of unread flag, reference count or compression renames the file
            // during the write. Example: unread true to false turns "x.U.xml" into "x.xml".
            String newName = buildFileName(name, unreadNew, referenceCountNew, compressionNew);
            String oldName = buildFileName(name, unreadOld, referenceCountOld, compressionOld);

            List<File> toRemove = null;
            NumberedFileStore xmlFileStore = null;
            String key = null;
            // With a document, the files already stored under its key are collected before
            // writing, because writeXmlFiles copies every referenced file in again. Only after the
            // write succeeds are the earlier ones removed; if writing throws, they stay.
            if (document != null) {
                xmlFileStore = getXmlFileStore();
                key = getXmlKey(document);
                toRemove = xmlFileStore.getFiles(key);
            }
            writeXmlFiles(element, this.store, newName, oldName, compressionNew, listener, xmlFileStore, key);
            if (toRemove != null) {
                xmlFileStore.removeFiles(key, toRemove);
            }
        }
    }

    static void writeXml(Element element, LocalStore store, String name, String oldName, Compression compression, ProgressListener listener) throws IOException {
        // Writes an element with no file store, so xmlFileData attributes are printed unchanged.
        writeXmlFiles(element,store,name,oldName,compression,listener, null, null);
    }

    static void writeXmlFiles(Element element, LocalStore store, String name, String oldName, Compression compression, ProgressListener listener, final NumberedFileStore fileStore, final String key) throws IOException {

        String oldFileName = name + ".old";
        String newFileName=name+".new";
        // Any earlier .old file is cleared so the rename further down can use that name, and the
        // content goes to .new while the current file stays intact.
        deleteIfExists(store, oldFileName);
        OutputStream stream = store.openOutput(newFileName);

        // The flag switches the outputter override between a sizing pass, which only sums the
        // lengths of files named in xmlFileData attributes, and the real pass, which copies each
        // file into the store and prints the stored file's name instead of the source path.
        final AtomicBoolean countingFileBytes = new AtomicBoolean(false);
        final AtomicLong fileBytesCount = new AtomicLong(0);
        final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)) {
            @Override
            protected void printAttributes(Writer out, List attributes, Element parentElement, XMLOutputter.NamespaceStack namespaces) throws IOException {


                // Without a key (no file store) or for elements without attributes, output is the
                // default, so xmlFileData values pass through unchanged.
                if (key == null || attributes.isEmpty()) {
                    super.printAttributes(out, attributes, parentElement, namespaces);
                    return;
                }
                String attributeValue = parentElement.getAttributeValue("xmlFileData");
                if (attributeValue != null) {
                    File f = new File(attributeValue);
                    if (countingFileBytes.get()) {
                        fileBytesCount.set(fileBytesCount.get() + f.length());
                    } else {
                        File addedFile = fileStore.addFile(new File(attributeValue), key, ProgressListener.EMPTY);
                        List<Attribute> newList = new ArrayList<Attribute>();
                        for (Object o : attributes) {
                            Attribute attribute = (Attribute) o;
                            if (attribute.getName().equals("xmlFileData")) {
                                attribute = new Attribute("xmlFileData", addedFile.getName());
                            }
                            newList.add(attribute);
                        }
                        attributes = newList;
                    }

                }
                super.printAttributes(out, attributes, parentElement, namespaces);
            }
        };

        if(compression==Compression.GZIP){
            stream = new GZIPOutputStream(stream);
        } else if(compression==Compression.ZIP) {
            ZipOutputStream zStream = new ZipOutputStream(stream);
            zStream.putNextEntry(new ZipEntry("a.xml"));
            stream = zStream;
        }


        // Progress is reported only for a real listener: a sizing pass takes the first tenth, and
        // the write the remaining nine tenths against the XML size plus the referenced file bytes.
        // Example: 40000 bytes of XML and 60000 bytes of files give a length of 100000. Without a
        // listener no sizing pass runs and the referenced files are copied only in the real pass.
        if(listener!=null && listener!=ProgressListener.EMPTY) {
            CompositeProgressListener subListener = new CompositeProgressListener(listener, new double[] {1D, 9D});
            countingFileBytes.set(true);
            long length = XmlUtilities.getXmlStringSize(element, outputter, subListener) + fileBytesCount.get();
            countingFileBytes.set(false);
            subListener.beginNextSubtask();
            stream = new ProgressOutputStream(stream,subListener,length,10000L);
            stream = new BufferedOutputStream(stream);
        }


        // Closing the outermost stream writes any GZIP or ZIP trailer, so the .new file is
        // complete before any rename.
        outputter.output(element, stream);
        stream.close();

        //keep the previous version as .old until the new file is in place
        if(store.exists2(name)){
            // Whichever of the current name or the previous flag-based name exists is moved to
            // .old. Then .new takes the current name and .old is cleared, so at every step one
            // complete version is on disk for loadXml or recoverFiles to restore.
            renameFile(store, name, oldFileName);
        }else if((oldName!=null && store.exists2(oldName))){
            renameFile(store, oldName, oldFileName);
        }
        renameFile(store, newFileName,name);
        deleteIfExists(store, oldFileName);
    }

    /**
     * Static, so suffixes stay distinct across all repositories for as long as the class is
     * loaded.
     */
    private static long uniqueCounter=0L;
    private static final Object uniqueLock=new Object();

    private static String uniqueSuffix(){
        // Milliseconds plus a counter that is never reset: two calls in the same millisecond T
        // give "T.7" and then "T.8", so IDs built from it do not collide.
        synchronized(uniqueLock){
            String s="" + System.currentTimeMillis() + "." + uniqueCounter;
            uniqueCounter++;
            return s;
        }
    }

    private String saveNewElement(Element element, String name, boolean unread, int referenceCount, Compression compressionType,
                                  ProgressListener listener, AnnotatedPluginDocument document) throws RepositoryException {

        synchronized(getContent()) {
            try{
                String repositoryId;
                // ID choice: "s.urn:local:.:X" becomes "s.u.X" and other "s." names are kept.
                // "urn:local:.:X" becomes "u.X" when that exact name is not already an ID, and
                // anything else gets "." plus a unique suffix. Example: "urn:local:.:abc" is
                // stored as "u.abc", which urnFromFileName maps back.
                if (name.startsWith("s.")) {
                    if (name.startsWith("s.urn:local:.:")) {
                        repositoryId = "s.u." + name.substring("s.urn:local:.:".length());
                    } else {
                        repositoryId = name;
                    }
                } else if (name.startsWith("urn:local:.:") && !documentEntries.containsKey(name)) {
                    repositoryId = "u." + name.substring("urn:local:.:".length());
                } else {
                    repositoryId = name + "." + uniqueSuffix();
                }
                // The old-name flags (read, count 0, NONE) match no earlier file of a fresh ID, so
                // writeXmlFiles has nothing to move aside.
                saveElement(repositoryId, element, unread, referenceCount, compressionType, false, 0, Compression.NONE, listener, document);
                return repositoryId;
            }catch(IOException e){
                throw new RepositoryException(e);
            }
        }
    }


    private String addElement(Element element, String name, boolean unread, int referenceCount, Compression compressionType,
                              ProgressListener listener, AnnotatedPluginDocument document) throws RepositoryException {
        // Registers the record only in this folder's contentEntries and entriesByKey, with the
        // passed name as its URN field, and not in the shared ID and URN maps; scheduleNotify then
        // tells the attached service asynchronously.
        String repositoryId=saveNewElement(element, name, unread, referenceCount, compressionType, listener, document);
        addEntry(new DocumentRecord(this,repositoryId, name,unread,referenceCount,compressionType),false);
        scheduleNotify();
        return repositoryId;
    }

    public void flush() throws RepositoryException {
        Logs.fine("flush");

    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logs.fine("finalize");
        // flush only logs, so finalization has no effect on stored data.
        flush();
    }

    private boolean isDeletedFolder() {
        // True for folders inside the projects or search-results subtrees, other than
        // documentsOnlyReferenced and the projects node itself, whose database service has no
        // parent service; adding or moving documents into such folders is refused.
        if (isDocumentsOnlyReferenced()) {
            return false;
        }
        if (!isInProjectsFolder()) {
            return false;
        }
        if (isFolder()) {
            return false;
        }

        DatabaseService databaseService = getDatabaseService();
        if (databaseService.getParentService() == null) {
            return true;
        }

        return false;
    }

    public void addDocument(AnnotatedPluginDocument document, LocalNode node) throws RepositoryException {
        try {
            // The document's record is found by URN in the shared map, and the folder that
            // currently owns it performs the move, which may differ from this folder.
            adjustOpenCount(true);
            if(!(node instanceof DirectoryRepository2 )) {
                throw new RepositoryException("destination is not a DirectoryRepository");
            }

            synchronized(getContent()) {
                if (((DirectoryRepository2) node).isDeletedFolder()) {
                    throw new RepositoryException("Can't move documents to deleted folders");
                }
                DocumentRecord document2 = findEntry(document);
                if (document2 == null) {
                    throw new RepositoryException("document " + document.getURN() + " is not in the repository");
                }
                document2.repository.moveEntry(document2, document, (DirectoryRepository2) node);
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    void moveEntry(DocumentRecord entry, AnnotatedPluginDocument document, DirectoryRepository2 repo2) throws RepositoryException {
        try {
            // Order matters: the file is copied to the target before any record changes.
            // removeEntry with a target keeps the shared maps and points the record at the target,
            // addDocumentInternal then re-registers it there under the same ID and label, and
            // finally the old folder's folder view drops the document's properties.
            synchronized(getContent()) {
                logger.fine("move");
                adjustOpenCount(true);

                touch();
                try {
                    moveDocumentFiles(entry.name, repo2, entry);
                }catch(IOException e) {
                    throw new RepositoryException(e);
                }
                DirectoryRepository2 oldRepo=entry.repository;
                removeEntry(entry, document, repo2);
                repo2.addDocumentInternal(document, entry, null, ProgressListener.EMPTY);
                oldRepo.removeDocumentProperties2(entry.urn);
            }
        } finally {
            searchIndex.markActivity();
            adjustOpenCount(false);
        }
    }

    public boolean canMoveTo(LocalNode node) {
        // Turns checkCanMove's exception into a boolean, so a caller can test a target without
        // triggering a move.
        try{
            checkCanMove(node);
            return true;
        }catch(RepositoryException e){
            return false;
        }
    }

    private void checkCanMove(LocalNode node) throws RepositoryException {
        // Checks run in this order, each throwing a RepositoryException with its reason.
        // isDescendantOf(repo) is true when repo lies somewhere below this folder, which prevents
        // moving a folder into its own subtree.
        if(!(node instanceof DirectoryRepository2 )) {
            throw new RepositoryException("can't move repositories to a non DirectoryRepository");
        }
        DirectoryRepository2 repo=(DirectoryRepository2)node;
        if(node==this) {
            throw new RepositoryException(" can't move repository to itself");
        }
        if(repo.openChild(getName2())!=null) {
            throw new RepositoryException("a folder with this name already exists in the destination");
        }
        if(repo.rootNode!=rootNode) {
            throw new RepositoryException(" can only move repositories between repositories with the same root");
        }
        if(parent2==null) {
            throw new RepositoryException(" can't move repositories without parents");
        }
        if(node==parent2) {
            throw new RepositoryException(" can't move repository to its parent");
        }
        if(!isInProjectsFolder()) {
            throw new RepositoryException(" can't move hidden folders");
        }
        if(isDescendantOf(repo)){
            throw new RepositoryException("can't move into a child of mine");
        }
        if(isSearchResultsRoot()){
            throw new RepositoryException("can't move the search results folder");
        }

    }

    @Override
    public void attachInternal(LocalNode node) throws RepositoryException {
        // A folder move. Its IDs are first queued for index removal, then its directory is moved,
        // and clearCache parks the loaded documents as pending and drops their records. The folder
        // is then reopened under the new parent, which reloads its files and queues them for
        // indexing again; an IOException re-queues them at the old location before rethrowing.
        checkCanMove(node);
        final DirectoryRepository2 repo=(DirectoryRepository2)node;
        try {

            refreshIndex(true);
            parent2.store.moveTo(getName2(), repo.store);
            clearCache();
            parent2=repo;
            ((DirectoryRepository2)repo.openChild(getName2())).refreshIndex(false);
        } catch (IOException e) {
            try {
                refreshIndex(false);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new RepositoryException(e);
        } finally {
            searchIndex.markActivity();
        }
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener listener) throws RepositoryException {
        return addDocumentWithProperties(document, null, listener);
    }



    public AnnotatedPluginDocument addDocumentWithProperties(AnnotatedPluginDocument document, Map<String, Object> folderProperties, ProgressListener listener) throws RepositoryException {
        try {
            adjustOpenCount(true);
            // The open count is held for the duration, and a null existing entry selects the
            // new-document path of addDocumentInternal.
            return addDocumentInternal(document, null, folderProperties, listener);
        } finally {
            adjustOpenCount(false);
        }
    }

    private AnnotatedPluginDocument addDocumentInternal(AnnotatedPluginDocument document, DocumentRecord existingEntry, Map<String, Object> folderProperties, ProgressListener listener) throws RepositoryException {
        try {
            synchronized(getContent()) {
                // Checked inside the root lock so that the folder's state cannot change between
                // the check and the write.
                if(isDeletedFolder()) throw new RepositoryException("Cannot add documents to deleted folders");
                adjustOpenCount(true);
                touch();
                String repositoryId;
                FolderViewDocument fvd = null;
                if(folderProperties != null) {
                    fvd = getFolderView();
                }
                final String originalRepositoryId;
                // Re-adding an existing record, as in a move, reuses its ID and original-document
                // label; only the counts and the database change, and no file is written here.
                if(existingEntry!=null){ //already in repository - adding again
                    originalRepositoryId = existingEntry.label;
                    repositoryId=existingEntry.name;
                    addSize(1);
                    if(document.isUnread()) {
                        addCount(1);
                    }
                    document.setDatabase(getDatabaseOrCreate());
                }else{
                    // The new document's ElementProvider reads its internal document through the
                    // two holders at call time. The holders are filled only after
                    // createAnnotatedPluginDocument and saveOriginal return, since the
                    // original-document ID does not exist until then.
                    final AtomicReference<String> id = new AtomicReference<String>(null);
                    final AtomicReference<AnnotatedPluginDocument> newDoc = new AtomicReference<AnnotatedPluginDocument>(null);
                    ElementProvider elementProvider = new ElementProvider() {
                        public Element getElement(ProgressListener listener) throws IOException {
                            try {
                                return DirectoryRepository2.this.getElement2(id.get(), listener, newDoc.get());
                            } catch (RepositoryException e) {
                                e.printStackTrace();
                                throw new IOException(e.getMessage());
                            }
                        }
                    };
                    AtomicReference<Element> elHolder = new AtomicReference<Element>(null);
                    try{
                        document = getProjectsFolder().getDatabaseService().createAnnotatedPluginDocument(document, elementProvider, elHolder);
                        newDoc.set(document);
                        document.setDatabase(getDatabaseOrCreate());
                    }catch (DatabaseServiceException e) {
                        throw new RepositoryException(e);
                    }

                    // The internal element that createAnnotatedPluginDocument left in elHolder is
                    // stored in originalDocuments with reference count 1, and every document it
                    // references gains one reference.
                    originalRepositoryId=saveOriginal(elHolder.get(), "", document.getReferencedDocuments(), listener, document);
                    if(originalRepositoryId==null) {
                        throw new RuntimeException("addOriginalDocument should throw a RepositoryException instead of returning null");
                    }
                    id.set(originalRepositoryId);
                    URN urn = document.getURN();
                    if(getProjectsFolder().containsUrn(urn)) {
                        throw new RuntimeException("Should not happen since we specified to create a new URN above in createAnnotatedPluginDocument (URN="+urn+")");
                    }
                    // The annotated part is saved without its internal document, pointing to the
                    // original through the originalDocumentRepositoryID attribute. A local URN
                    // "urn:local:.:X" becomes the ID "u.X".
                    repositoryId=document.getURN().toString();
                    Element docElement= document.toXMLExcludingInternalPluginDocument();
                    docElement.setAttribute("originalDocumentRepositoryID", originalRepositoryId);

                    repositoryId=saveNewElement(docElement, repositoryId,document.isUnread(),0,Compression.NONE, ProgressListener.EMPTY, null);
                    addSize(1);
                    if(document.isUnread()) {
                        addCount(1);
                    }
                }
                if(isIndexed()){
                    searchIndex.addToIndexQueue(document,getName(),repositoryId);
                }
                registerDocument(document, existingEntry!=null, repositoryId,originalRepositoryId);
                // Folder properties go into this folder's folder-view document, which is saved
                // straight away; fvd is only fetched when properties were given.
                if(fvd != null) {
                    fvd.getFolderView().addDocumentProperties(document.getURN(), folderProperties);
                    getFolderViewDocumentOrNull().saveDocument();
                }
                // Listeners are queued inside the lock, while the folder-level CONTENT_CHANGED
                // notification is sent after the lock is released.
                fireAdded(document);
            }
            notifyListeners(this, FolderChange.ChangeType.CONTENT_CHANGED);

        } finally {
            searchIndex.markActivity();
            adjustOpenCount(false);
        }
        return document;
    }


    public boolean containsUrn(URN urn) throws RepositoryException {
        // A null URN counts as absent; otherwise the shared URN map decides, whichever folder owns
        // the document.
        if(urn == null) {
            return false;
        }
        return urnEntries.get(urn.toString())!=null;
    }

    @Override
    public List<String> getChildNames() throws RepositoryException {
        synchronized(getContent()) {
            return store.listNames();
        }
    }

    @Override
    protected DatabaseFolder loadChild(String name, boolean create) throws RepositoryException {
        // With create the sub-store is created, otherwise only opened, and a missing folder then
        // gives null. The new node shares the root's state through init and loads its own files
        // immediately.
        checkNotShutDown();
        try{
            LocalStore nextStore;
            if(create) {
                nextStore=store.createSubStore(name);
            }
            else {
                nextStore = store.openSubStore(name);
            }
            if(nextStore==null){
                if(!create) {
                    return null;
                }
                throw new RepositoryException("failed to create "+name);
            }
            DirectoryRepository2 ret=new DirectoryRepository2();
            ret.init(this, nextStore,name);
            return ret;
        }catch(IOException e){
            throw new RepositoryException(e);
        }
    }

    @Override
    protected int countOwnItems() throws RepositoryException {
        return unreadCount;
    }
    @Override
    protected int countOwnBytes() throws RepositoryException {
        return itemCount;
    }

    public String getName() {
        // Path of folder names joined with "/" from the root, whose folder name is "data". The
        // original-documents folder is therefore "data/originalDocuments", the form isDataFolder
        // compares against.
        if(parent2==null) {
            return folderName;
        }
        return parent2.getName()+"/"+folderName;
    }

    public String getUrn() {
        // Display names for the two special nodes; every other folder shows its directory name.
        if (isFolder()) {
            return "Local";
        }
        if (isSearchResultsRoot()) {
            return "Searches";
        }
        return folderName;
    }

    @Override
    protected String getName2() {
        return folderName;
    }

    public LocalNode getParent() {
        return parent2;
    }

    public AnnotatedPluginDocument getDocumentById(String name) throws RepositoryException {
        try {
            adjustOpenCount(true);
            // Looks up the shared ID map, so any folder can return a document stored anywhere in
            // the tree.
            AnnotatedPluginDocument document = loadDocument(documentEntries, name);
            return document;
        } finally {
            adjustOpenCount(false);
        }
    }

    public AnnotatedPluginDocument getDocumentByUrn(String urn) throws RepositoryException {
        try {
            adjustOpenCount(true);
            return loadDocument(urnEntries, urn);
        } finally {
            adjustOpenCount(false);
        }
    }

    public URN getUrnForId(String documentId) {
        // Unknown IDs give null; a stored URN that cannot be parsed shows an error message and
        // also gives null.
        DocumentRecord entry = documentEntries.get(documentId);
        if (entry == null) {
            return null;
        }
        try {
            return new URN(entry.urn);
        } catch (MalformedURNException e) {
            ErrorUtilities.displayExceptionMessage("Malformed URN in repository", e);
            return null;
        }
    }

    private void registerDocument(AnnotatedPluginDocument document, boolean alreadyRegistered, String name, String originalRepositoryId) {

        // With alreadyRegistered, as in a move, the shared maps keep the record removeEntry
        // retargeted, and only this folder gains the new record. Both temporary fields are set to
        // resolved file paths.
        cacheDocument(document);
        DocumentRecord entry = new DocumentRecord(this,document, name,originalRepositoryId);
        if(!alreadyRegistered) {
            documentEntries.put(entry.name,entry);
            urnEntries.put(document.getURN().toString(), entry);
        }

        addEntry(entry, false);

        String fileName = getFileName(entry.name, entry);
        document.setTemporaryFieldValue("annotatedDocumentLocation",store.resolvePath(fileName));
        document.setTemporaryFieldValue("pluginDocumentLocation", getDocumentLocation(originalRepositoryId));
    }

    private void unregisterEntry(DocumentRecord entry, boolean renaming){
        // With renaming true the shared maps keep the record, so a move or rename does not lose
        // the document's ID or URN.
        uncacheDocument(entry.getDocument());
        if(!renaming){
            documentEntries.remove(entry.name);
            urnEntries.remove(entry.urn);
        }
        removeEntryById(entry.name);
    }

    private String getDocumentLocation(String originalRepositoryId) {
        // Resolves the original-document file through originalDocumentsRepo; an unknown ID yields
        // a descriptive text rather than a path.
        DocumentRecord entry = originalDocumentsRepo.findEntryById(originalRepositoryId);
        if(entry == null) {
            return "unknown id " + originalRepositoryId;
        }
        String fileName = getFileName(entry.name, entry);
        return originalDocumentsRepo.store.resolvePath(fileName);
    }



    private AnnotatedPluginDocument loadDocument(Map<String,DocumentRecord> container, String name) throws RepositoryException{
        // A record with a loaded document returns it directly. Otherwise a pending document from a
        // moved folder is taken first and only then the file is read. A null result or a
        // RepositoryException sets modified, so later lookups skip loading and return null.
        synchronized(getContent()) {
            DocumentRecord entry = container.get(name);
            if(entry == null) {
                return null;
            }

            AnnotatedPluginDocument document = entry.getDocument();

            if(!entry.modified && document == null) {
                try {
                    PendingDocument pending = pendingDocuments.get(entry.name);
                    if (pending != null) {
                        document = pending.document;
                        entry.label = pending.originalRepositoryId;
                    }
                    if(document == null) {
                        document = entry.repository.loadDocumentFromEntry(entry);
                    }
                    if(document==null) {
                        entry.modified = true;
                    } else {
                        entry.setDocument(document);
                        document.setDatabase(entry.repository.getDatabaseOrCreate());
                    }
                } catch(RepositoryException e) {
                    entry.modified = true;
                    throw e;
                }
            }
            cacheDocument(document);
            return document;
        }
    }

    public AnnotatedPluginDocument getDocumentForUrn(URN urn) throws RepositoryException {
        // Looks up through getDocumentByUrn while holding the root lock.
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                return getDocumentByUrn(urn.toString());
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    public LocalNode getFolderForUrn(URN urn) {
        // Returns the folder that owns the document with this URN, or null when the URN is
        // unknown.
        synchronized(getContent()) {
            DocumentRecord entry = urnEntries.get(urn.toString());
            if(entry == null) {
                return null;
            }

            return entry.repository;
        }
    }

    public static boolean isIncludeSubfolders(Query query) {
        // Browsing never includes subfolders; otherwise the query's includeSubfolders option
        // decides and defaults to true. A non-Boolean value there fails the cast.
        if (!query.isBrowse()) {
            Object value = query.getExtendedOptionValue("includeSubfolders");
            if (value != null) {
                return ((Boolean)value).booleanValue();
            }
            else {
                return true;
            }
        }
        return false;
    }

    public void applyPendingDocuments() {
        // Reattaches pending documents whose IDs belong to this folder's records, restoring their
        // labels and giving them this folder's service. A pending document must not still have a
        // database, since clearCache cleared it. Pending entries of other folders stay until those
        // folders get their service.
        synchronized(getContent()) {
            if (pendingDocuments.isEmpty()) {
                return;
            }
            List<String> toApply = new ArrayList<String>();
            for(Map.Entry<String, DocumentRecord> pair: contentEntries.entrySet()) {
                String name = pair.getKey();
                PendingDocument pending = pendingDocuments.get(name);
                if(pending != null) {
                    toApply.add(name);
                    DocumentRecord entry = pair.getValue();
                    if(entry.getDocument() == null) {
                        entry.setDocument(pending.document);
                        if (pending.document.getDatabase() != null) {
                            throw new IllegalStateException("Database should be null for " + name);
                        }
                    }
                    entry.label = pending.originalRepositoryId;
                    pending.document.setDatabase(getDatabaseService());
                }
            }
            for(String name : toApply) {
                pendingDocuments.remove(name);
            }
        }
    }

    public void checkNoPending() {
        // Checked only when assertions are enabled.
        assert pendingDocuments.isEmpty();
    }

    private void clearCache() {
        // Run before a folder's directory moves. Loaded documents are detached and parked by ID,
        // and the records leave the shared maps and the cache; the same happens recursively for
        // every child, and the folder-view state is reset to unloaded.
        for(DocumentRecord entry : contentEntries.values()) {
            AnnotatedPluginDocument document = entry.getDocument();
            if(document != null) {
                document.setDatabase(null);
                pendingDocuments.put(entry.name, new PendingDocument(document, entry.label));
            }
            uncacheDocument(entry.getDocument());
            urnEntries.remove(entry.urn);
            documentEntries.remove(entry.name);
        }
        for(DatabaseFolder child : getChildren()) {
            ((DirectoryRepository2)child).clearCache();
        }
        folderViewPresent=false;
        folderViewLoaded=false;
        folderViewDocument=null;
    }


    @Override
    protected void addChildInternal(DatabaseFolder f, String newName)throws RepositoryException{
        Logs.temp("Rename folder "+f.getName()+" to "+newName);
        // A rename runs the move sequence within one parent: index removal and cache clearing
        // first, then the directory rename from the folder's getUrn value, then re-queuing under
        // the reopened child.
        synchronized(getContent()) {
            DirectoryRepository2 child=(DirectoryRepository2)f;
            try {
                child.refreshIndex(true);
                child.clearCache();
                store.move(f.getUrn(), newName);
                ((DirectoryRepository2)openChild(newName)).refreshIndex(false);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }


    /**
     * Set while refreshAll empties a subtree, so removeEntry and removeAll skip their
     * CONTENT_CHANGED notifications during the batch.
     */
    private boolean batchUpdating=false;

    private void refreshAll(ProgressListener listener)throws RepositoryException{
        // Children are emptied depth-first before this folder's own folder view and documents,
        // each in an equal share of progress. Example: three children give four subtasks of a
        // quarter each; cancelling stops the walk and leaves this folder's documents in place.
        batchUpdating=true;
        Collection<DatabaseFolder> children=getChildren();
        CompositeProgressListener cpl=new CompositeProgressListener(listener,children.size()+1);
        for(DatabaseFolder f:children){
            cpl.beginSubtask();
            if(listener.isCanceled()) {
                break;
            }
            ((DirectoryRepository2)f).refreshAll(cpl);
        }
        if(!listener.isCanceled()) {
            removeFolderViewDocument();
            cpl.beginSubtask();
            removeAll(cpl);
        }
        batchUpdating=false;
    }

    @Override
    public boolean deleteFolder(String name, ProgressListener listener) throws RepositoryException{
        try {
            adjustOpenCount(true);
            // The folder's documents are removed first so their reference counts and index entries
            // are updated; if that is cancelled, the directory is kept and false is returned.
            DirectoryRepository2 repo=(DirectoryRepository2)openChild(name);
            if(repo!=null) {
                repo.refreshAll(listener);
            }
            if(listener.isCanceled()) {
                return false;
            }
            try {
                store.delete(name);
                notifyListeners(this, FolderChange.ChangeType.CHILD_DELETED);
                return true;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        } finally {
            searchIndex.markActivity();
            adjustOpenCount(false);
        }
    }

    public void updateDocument(AnnotatedPluginDocument document, boolean updateInternal, ProgressListener progress) throws RepositoryException{
        synchronized(getContent()){
            try {
                adjustOpenCount(true);
                // findEntry throws for an unknown URN; the folder owning the record does the
                // write.
                DocumentRecord entry = findEntry(document);
                cacheDocument(document);
                entry.repository.updateEntry(entry, document, updateInternal, progress);
            } finally {
                searchIndex.markActivity();
                adjustOpenCount(false);
            }
        }
    }

    private DocumentRecord findEntry(AnnotatedPluginDocument document) throws RepositoryException {
        // Resolves through the shared URN map. The document is cached even when no record exists,
        // and that case throws.
        cacheDocument(document);
        String urnName=document.getURN().toString();

        DocumentRecord entry = urnEntries.get(urnName);
        if(entry==null){
            throw new RepositoryException("Can\'t find document entry for " + document.getName() + ". " + "The document has probably been deleted.");
        }
        return entry;
    }

    boolean isIndexed() {
        return isInProjectsFolder();
    }

    private String describeCorruption(DocumentRecord entry, String documentName) {
        // Builds a user-facing message that ends with the full text of the record's file, or with
        // the read error if the file can't be read.
        String fn1=getEntryFileName(entry);
        String fileName=store.resolvePath(fn1);
        String fileText;
        try {
            fileText = FileUtilities.getTextFromFile(new File(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            fileText = "Could not read file "+fileName+" Reason:"+e.getMessage();
        }

        return "\n" +
                "\n" +
                "Unfortunately "+(documentName != null ? "the document called '" + documentName + "'" : "this document") +" has become corrupted and " +
                "can no longer be viewed. " +
                "Please email this message to "+ Program.errorEmail()+" so we can fix the problem." +
                "\n" +
                "\n" +
                "\n" +
                fileText;
    }

    private static Element toXmlSafe(PluginDocument internal) throws RepositoryException {
        // An XMLSerializationException wrapped in a RuntimeException surfaces as a
        // RepositoryException; other runtime exceptions pass through unchanged.
        try{
            return internal.toXML();
        }catch(RuntimeException e){
            Throwable cause = e.getCause();
            if(cause instanceof XMLSerializationException) {
                XMLSerializationException e2 = (XMLSerializationException)cause;
                throw new RepositoryException(e2);
            }
            throw e;
        }
    }

    private void updateEntry(DocumentRecord entry, AnnotatedPluginDocument document, boolean updateInternal, ProgressListener listener) throws RepositoryException{
        synchronized(getContent()) {
            String name=entry.name;
            Logs.fine("update document("+name+"),"+document.isUnread());
            // With updateInternal the internal document is rewritten in originalDocuments under
            // the record's label, so a record without a label cannot be updated.
            if(updateInternal) {
                String originalRepositoryId=entry.label;
                if(originalRepositoryId==null) {//possible corruption
                    throw new RuntimeException("document does not have an original repository ID for "+document.getName()+" in "+getName());
                }
                PluginDocument internal = document.getDocumentOrNull();
                if(internal == null) {
                    throw new RepositoryException("internal document is null when updating document");
                }
                Element internalElement = toXmlSafe(internal);
                try{
                    getOriginalDocuments("originalDocuments").updateElement(originalRepositoryId, internalElement, listener, document);
                }catch(RepositoryException e){
                    throw new RepositoryException("Failed to save internal document for "+document.getName()+" of type "+document.getDocumentClass(), e);
                }

            }
            try{

                String folder = getName();
                if(isIndexed()){
                    // The old index entry is queued for removal before the write, and the document
                    // is queued again afterwards.
                    searchIndex.queueRemoval(name);
                }

                //other fields change
                Element element = document.toXMLExcludingInternalPluginDocument();
                if(entry.label==null) {//possible corruption
                    String msg = describeCorruption(entry, document.getName());
                    throw new RepositoryException(msg);
                }

                element.setAttribute("originalDocumentRepositoryID", entry.label);
                // Count and compression are unchanged, but the old unread flag is passed as the
                // previous state, so a changed flag renames the file, for example from "x.U.xml"
                // to "x.xml".
                saveElement(name, element, document.isUnread(), entry.index, entry.compression, entry.unread, entry.index, entry.compression, ProgressListener.EMPTY, null);
                if(isIndexed()){
                    searchIndex.addToIndexQueue(document,folder,name);
                }

                if(entry.unread && !document.isUnread()) {
                    addCount(-1);
                }
                if(!entry.unread && document.isUnread()) {
                    addCount(1);
                }
                entry.unread=document.isUnread();
                // Only the difference of the reference sets is applied. Example: old {A, B} and
                // new {B, C} give A -1 and C +1, while B keeps its count.
                Set<URN> oldRefUrns = entry.getReferencedUrns();
                Set<URN> newRefUrns = document.getReferencedDocuments();
                entry.setReferencedUrns(newRefUrns);
                Set<URN> toRemove = new HashSet<URN>(oldRefUrns);
                toRemove.removeAll(newRefUrns);
                Set<URN> toAdd=new LinkedHashSet<URN>(newRefUrns);
                toAdd.removeAll(oldRefUrns);
                for(URN u:toRemove){
                    adjustReference(u.toString(),-1);
                }
                for(URN u:toAdd){
                    adjustReference(u.toString(),1);
                }
            }catch(IOException e){
                throw new RepositoryException(e);
            }
            fireUpdated(document);
        }
    }

    public int getIndexedCount(){
        return getSearchIndex().countUnindexed(true);
    }

    private void touch() {

    }

    public void removeDocument(AnnotatedPluginDocument document) throws RepositoryException{
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                // If the removed document is this folder's folder-view document, its
                // FolderViewDocument element is removed and the state is marked as loaded and
                // absent. Otherwise the owning folder's view drops the document's properties.
                AnnotatedPluginDocument fvdAnnotated = getFolderViewDocumentOrNull();

                DocumentRecord entry = findEntry(document);
                DirectoryRepository2 repo = entry.repository;
                entry.repository.removeEntry(entry, document, null);
                if(document == fvdAnnotated) {
                    folderViewDocument = null;
                    removeElement("FolderViewDocument");
                    folderViewLoaded=true;
                    folderViewPresent=false;

                    if(localDatabaseService != null) {
                        localDatabaseService.folderViewDocumentChanged();
                    }
                }
                else {
                    repo.removeDocumentProperties2(entry.urn);
                }

            }
        } finally {
            searchIndex.markActivity();
            adjustOpenCount(false);
        }
    }


    AnnotatedPluginDocument addDocumentCopy2(AnnotatedPluginDocument document, ProgressListener progress) throws RepositoryException {
        try {
            // Copies go through the documentsOnlyReferenced service, the same hidden folder that
            // getLocalRoot returns.
            return getDatabaseService2().addDocumentCopy(document, progress);
        } catch (DatabaseServiceException e) {
            throw new RepositoryException(e);
        }

    }

    private LocalDatabaseService getDatabase() throws RepositoryException {
        return getProjectsFolder().getDatabaseService();
    }


    private void removeEntry(DocumentRecord entry, AnnotatedPluginDocument document, DirectoryRepository2 newRepository) throws RepositoryException{
        // complete means deletion, while a non-null target means a move that keeps the files and
        // the shared maps.
        boolean complete=newRepository==null;
        assert(entry.getDocument()!=null);
        assert(entry.getDocument()==document);
        synchronized(getContent()) {

            // A document still referenced elsewhere (count above 0) is not deleted; instead it is
            // moved into the local root, the hidden documentsOnlyReferenced folder, so that
            // referencing documents can still resolve it.
            if (complete && entry.index>0 && entry.repository != getLocalRoot()){
                moveEntry(entry, document, getLocalRoot());
                document.setDatabase(getDatabase());
                return;
            }


            Logs.fine("remove document");
            touch();
            try{
                // Deletion runs in this order: the annotated file, the original document and its
                // outgoing references, any additional XML, and the files stored under xmlFileData.
                // These calls all use the record's current name and flags, so they precede
                // unregisterEntry.
                if(complete){
                    deleteDocumentFiles(entry.name, entry);
                    originalDocumentsRepo.removeOriginal(entry.label, document.getReferencedDocuments());
                    assert(entry.getDocument()!=null);
                    assert(entry.getDocument()==document);
                    removeFromAdditional(document);
                    removeXmlData(document);
                }
                // On a move the record keeps its shared map entries and only changes owner, so the
                // target can reuse it.
                unregisterEntry(entry, !complete);

                if(entry.unread) {
                    addCount(-1);
                }
                addSize(-1);
                if(isIndexed()) {
                    searchIndex.queueRemoval(entry.name);
                }
                if(newRepository!=null) {
                    entry.repository=newRepository;
                }
                if(complete) {
                    document.setDatabase(null);
                }
            }catch(IOException e){
                throw new RepositoryException(e);
            }
            fireChanged(document);
        }
        // The folder notification is sent outside the lock and skipped during a refreshAll batch.
        if(!batchUpdating){
            notifyListeners(this, FolderChange.ChangeType.CONTENT_CHANGED);
        }
    }


    private void removeDocumentProperties2(String urnString) {
        // Only folders with a folder-view document keep per-document properties. A URN string that
        // cannot be parsed becomes a RuntimeException.
        FolderViewDocument still_fvd_doc = getFolderView();
        if(still_fvd_doc != null) {
            URN urn;
            try {
                urn = new URN(urnString);

            } catch (MalformedURNException e) {
                throw new RuntimeException(e);
            }
            still_fvd_doc.getFolderView().removeDocumentProperties(urn);
            getFolderViewDocumentOrNull().saveDocument();
        }
    }



    public void removeAll(ProgressListener progress) throws RepositoryException{
        synchronized(getContent()) {
            touch();
            // A snapshot is iterated because every removal modifies contentEntries. Special
            // elements are only unregistered, with their files left alone, while documents go
            // through removeDocument, which updates their references.
            Collection<DocumentRecord> subset = new ArrayList<DocumentRecord>(contentEntries.values());
            CompositeProgressListener cpl=new CompositeProgressListener(progress, subset.size());
            for(DocumentRecord entry : subset) {
                if(progress.isCanceled()) {
                    break;
                }
                cpl.beginSubtask();
                boolean noIndexEntry = entry.name.startsWith("special_element_") || entry.name.startsWith("s.");
                if(noIndexEntry){
                    unregisterEntry(entry, true);
                }
                else{
                    AnnotatedPluginDocument document = getDocumentById(entry.name);
                    if(document!=null) {
                        removeDocument(document);
                    }
                }
            }
            // On cancel, listeners get CONTENT_CHANGED at once and fireRefresh is not sent.
            if(progress.isCanceled()) {
                notifyListeners(this, FolderChange.ChangeType.CONTENT_CHANGED);
                return;
            }
            fireRefresh();
        }
        if(!batchUpdating){
            notifyListeners(this, FolderChange.ChangeType.CONTENT_CHANGED);
        }
    }

    private ProgressListener wrapCancel(final ProgressListener progress){
        // Shutdown counts as cancellation, so long reads stop once shutDownRepository has begun.
        return new ProgressListener.Wrapper(progress) {
            @Override
            public boolean isCanceled() {
                return super.isCanceled() || isShutDown();
            }
        };
    }

    public Element getElement2(String repositoryID, ProgressListener progress, AnnotatedPluginDocument doc) throws RepositoryException {
        try {
            adjustOpenCount(true);
            // Internal documents always come from the root's originalDocuments folder, whichever
            // folder this is. resolveFileData then turns stored names back into paths, undoing the
            // renaming done by writeXmlFiles.
            Element ret = getOriginalDocuments("originalDocuments").readElement(repositoryID, wrapCancel(progress),true,doc);
            resolveFileData(ret);
            return ret;
        }finally{
            adjustOpenCount(false);
        }
    }

    private void resolveFileData(Element element) {
        // Every xmlFileData value in the tree is replaced by the path of its subdirectory in the
        // file store, so readers receive full paths instead of stored names.
        String attributeValue = element.getAttributeValue("xmlFileData");
        if (attributeValue != null) {
            File subdirectory = getXmlFileStore().getSubdirectory(attributeValue);
            element.setAttribute("xmlFileData", subdirectory.toString());
        }
        for (Element child : (List<Element>)element.getChildren()) {
            resolveFileData(child);
        }
    }

    private void removeEntryById(String id) {
        // Keeps entriesByKey in step with contentEntries; IDs without a key touch only
        // contentEntries.
        contentEntries.remove(id);
        String key=keyFromId(id);
        if(key!=null){
            entriesByKey.remove(key);
        }
    }
    private void addEntry(DocumentRecord entry, boolean load){
        // The two maps are updated together, and a replaced record is reported only when loading
        // from disk.
        if(contentEntries.put(entry.name, entry)!=null  && load) {
            Logs.warning("duplicate content in repository for document ="+entry.name +" in repository ="+getName());
        }
        String key=keyFromId(entry.name);
        if(key!=null){
            entriesByKey.put(key,entry);
        }
    }

    private static String keyFromId(String name) {
        // Examples: "s.FolderViewDocument" gives "FolderViewDocument" and "s.u.abc" gives
        // "urn:local:.:abc". "special_element_X_end_special" gives "X", while a missing
        // "_end_special" or one right after the prefix gives null, and any other ID gives null.
        String ret;
        if(name.startsWith("s.")){
            ret=name.substring("s.".length());
            if(ret.startsWith("u.")) {
                ret = "urn:local:.:"+ret.substring("u.".length());
            }
            return ret;
        }else if(name.startsWith("special_element_")){
            String ret1=name.substring("special_element_".length());
            int i=ret1.indexOf("_end_special");
            if(i<=0){
                return null;
            }
            ret=ret1.substring(0,i);
            return ret;
        }else{
            return null;
        }
    }

    public String[] getIds() throws RepositoryException{
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                // Non-recursive, without a listener, with special elements selected; see listIds
                // for how data folders filter them.
                return listIds(null, false, false, true);
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    private boolean hasDocument(String id) throws RepositoryException {
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                // Uses findEntryById, so either a key such as "FolderViewDocument" or a raw ID is
                // accepted.
                DocumentRecord entry = findEntryById(id);
                return entry != null;
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    public Element loadElementById(String id) throws RepositoryException{
        // Throws a RepositoryException when the ID is missing, since throwIfMissing is true.
        return readElement(id, ProgressListener.EMPTY, true, null);
    }



    public Element readElement(String id, ProgressListener progress, boolean throwIfMissing, AnnotatedPluginDocument pluginDocument) throws RepositoryException{
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                DocumentRecord entry = findEntryById(id);
                // A missing ID yields a message that depends on the folder. In originalDocuments
                // it names the expected directory under the user data directory; elsewhere it says
                // the ID may have been deleted, prefixed with the document and its database when a
                // document is given.
                if(entry==null){
                    String prefix="";
                    String postFix;
                    if(isOriginalDocumentsFolder()){
                        File dir = DataDirectory.getUserDataDirectory();
                        String name = dir.getName();
                        String path;
                        try {
                            path = dir.getCanonicalPath();
                        } catch (IOException e) {
                            path = DataDirectory.getUserDataDirectory().getAbsolutePath();
                        }
                        postFix = "Can't find document data (ID="+id+") in folder "+path+"/.localDatabase/"+"data"+"/"+"originalDocuments"+". "+"If you have copied your data from another location, make sure you copied the entire '"+name+"' folder";
                    }else{
                        postFix = "ID ="+id+" does not exist. "+"It has probably been deleted.";
                    }

                    if(pluginDocument != null) {
                        prefix = "For document " + pluginDocument.getName();
                        DatabaseService database = pluginDocument.getDatabase();
                        if(database != null) {
                            prefix += " in " + database.getUniqueID();
                        } else {
                            prefix += " (not in database)";
                        }
                        prefix += ", ";
                    }
                    String msg=prefix + postFix;
                    if(throwIfMissing) {
                        throw new RepositoryException(msg);
                    }
                    return null;
                }
                String fileName = getEntryFileName(entry);
                try {
                    // The file is read with the record's own compression, and I/O and parse errors
                    // are both rethrown as RepositoryException.
                    Element ret = loadElement(fileName,progress, entry.compression);
                    return ret;
                }catch(IOException e) {
                    throw new RepositoryException(e);
                } catch(JDOMException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            adjustOpenCount(false);
        }
    }


    public DirectoryRepository2 getOriginalDocuments(String name) throws RepositoryException{
        try {
            adjustOpenCount(true);
            // Always resolves from the root, creating the child when it does not exist yet.
            DirectoryRepository2 repo=(DirectoryRepository2)rootNode.openChild(name);
            if(repo!=null) {
                return repo;
            }
            return(DirectoryRepository2)rootNode.getOrCreateChild(name, (AnnotatedPluginDocument)null);
        } finally {
            adjustOpenCount(false);
        }
    }


    public void updateElement(String id, Element element, ProgressListener listener, AnnotatedPluginDocument document) throws RepositoryException {
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                try {
                    DocumentRecord entry = findEntryById(id);
                    if(entry==null) {
                        throw new RepositoryException("" + id +" is not in the repository. Can't update it.");
                    }
                    // The same flags are given as the new and the previous state, so the file
                    // keeps its name and only its content is replaced.
                    saveElement(entry.name,  element, entry.unread, entry.index, entry.compression, entry.unread, entry.index, entry.compression, listener, document);
                    scheduleNotify();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    private void scheduleNotify() {
        // Without an attached service nothing is queued; otherwise the service is told about
        // element changes on the firing thread.
        if(localDatabaseService != null) {
            firingThread.invokeLater(new Runnable() {
                public void run() {
                    localDatabaseService.elementsChanged();
                }
            });
        }
    }

    public void putElement(String id, Element element,  ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException{
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                // Original-document files carry reference counts in their names, managed only by
                // saveOriginal, removeOriginal and adjustReference, so plain element writes are
                // refused there.
                if(isOriginalDocumentsFolder()) {
                    throw new IllegalArgumentException("original documents are reference counted, can't use this function.");
                }
                DocumentRecord entry = findEntryById(id);
                if(entry!=null){
                    updateElement(id, element, progress, document);
                }
                else{
                    // New elements are stored as "s." plus the ID, so "FolderViewDocument" becomes
                    // "s.FolderViewDocument", which keyFromId maps back for findEntryById.
                    addElement(element, "s."+id, false, 0, Compression.NONE, progress, document);
                }
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    public String addNewElement(Element element, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException{
        try {
            adjustOpenCount(true);
            // The unique suffix doubles as the key, so elements added this way never collide
            // within a run.
            String key=uniqueSuffix();
            putElement(key, element, progress, document);
            return key;
        } finally {
            adjustOpenCount(false);
        }
    }

    private DocumentRecord findEntryById(String id) {
        // The key map is checked first so callers can pass a key without its "s." prefix; a raw
        // repository ID is the fallback.
        DocumentRecord entry = entriesByKey.get(id);
        if(entry!=null){
            return entry;

        }
        entry = contentEntries.get(id);
        return entry;
    }

    public void removeElement(String id) throws RepositoryException{
        try {
            adjustOpenCount(true);
            synchronized(getContent()) {
                try {
                    DocumentRecord entry = findEntryById(id);
                    // Removing an unknown ID does nothing and does not notify.
                    if(entry==null) {
                        return;
                    }
                    deleteDocumentFiles(entry.name, entry);
                    removeEntryById(entry.name);
                    scheduleNotify();
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        } finally {
            adjustOpenCount(false);
        }
    }

    private void adjustReference(String urn, int adjustment) throws RepositoryException{
        // A document's reference count is part of its file name, so an adjustment is saved by
        // renaming the file, for example from "X.ref2.xml" to "X.ref3.xml". On an increase with no
        // local record, the document is fetched by URN and copied into the local root first.
        synchronized(getContent()) {

            DocumentRecord entry;
            entry = urnEntries.get(urn);
            if(entry == null && adjustment > 0) {
                try {
                    AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(new URN(urn));
                    if(document != null) {
                        addDocumentCopy2(document, ProgressListener.EMPTY);
                        entry = urnEntries.get(urn);
                    }
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    Logs.warning("can't find document entry for " + urn+","+e.getMessage());
                    return;
                }
            }
            // Outside a distribution a missing record throws; in a distribution it is logged and
            // the adjustment is dropped.
            if(entry==null){
                if(!Program.isRunningFromADistribution()){
                    throw new IllegalStateException("Can't find urn "+urn+" with adjustment="+adjustment+". This should not happen on fresh databases. " +
                            "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                            "If you see this running on a recent database please log the crash. If you see this when running " +
                            "on an old database, just ignore this error. Sorry for bothering you.");
                }else{
                    Logs.warning("can't find document entry for "+urn);
                    return;
                }
            }
            String oldFileName = getFileName(entry.name, entry);

            int oldEC=entry.index;
            entry.index += adjustment;

            // A count below 0 throws outside a distribution; in a distribution it is clamped to 0.
            if (entry.index<0) {
                Logs.warning("reference count for " + urn + " below 0 = " + entry.index);

                if(!Program.isRunningFromADistribution()){
                    throw new IllegalStateException("referenceCount<0. with adjustment="+adjustment+". This should not happen on fresh databases. " +
                            "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                            "If you see this running on a recent database please log the crash. If you see this when running " +
                            "on an old database, just ignore this error. Sorry for bothering you.");
                }else{
                    entry.index = 0;
                }
            }

            // Reaching 0 in the local root removes the copy entirely. The count is restored first
            // so the file name still matches the file on disk, and removeEntry then deletes rather
            // than moves it. Example: count 1, adjustment -1, the count goes back to 1 and the
            // ".ref1" file is deleted.
            if(entry.index==0 && entry.repository ==getLocalRoot()) {

                entry.index=oldEC;
                AnnotatedPluginDocument doc=getDocumentById(entry.name);
                if(doc!=null){
                    removeDocument(doc);
                }
                return;
            }
            String newFileName=getFileName(entry.name, entry);
            try {
                // A missing file is only logged, while the in-memory count keeps the adjusted
                // value.
                if(entry.repository.store.exists2(oldFileName)){
                    entry.repository.store.rename(oldFileName, newFileName);
                }
                else{
                    Logs.warning("can't find "+oldFileName);
                }


            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }
    private void removeOriginal(String name, Set<URN> urnVector) throws RepositoryException{
        synchronized(getContent()) {
            try{
                // Original documents are stored read with count 1 by saveOriginal, so that name is
                // rebuilt here. A record with count 0 is left in place, as is an unknown name;
                // otherwise the file name is passed to makeDirectories, the record is dropped and
                // every referenced document loses one reference.
                DocumentRecord entry=contentEntries.get(name);
                if(entry==null){
                    Logs.warning("can't find original document entry ="+name);
                    return;
                }
                if(entry.index==0){
                    Logs.warning("not removing the original document ="+name+" since it has reference count zero. Probably created using old version.");
                    return;
                }
                String newFileName=buildFileName(name, false, 1, entry.compression);
                store.makeDirectories(newFileName);
                removeEntryById(name);
                for(URN u:urnVector){
                    adjustReference(u.toString(), -1);
                }
            }catch(IOException e){
                e.printStackTrace();
                throw new RepositoryException(e);
            }
        }
    }
    //Adds a document to the original document repository with ID=name
    private String saveOriginal(Element e, String name, Set<URN> referencedDocuments, ProgressListener progress,
                                AnnotatedPluginDocument document) throws RepositoryException{
        synchronized(getContent()) {
            // Originals whose size cast to int exceeds 10000 are written ZIP-compressed. They
            // start with reference count 1, and each referenced document gains one reference.
            Compression compression = (int)document.getSize()>10000 ? Compression.ZIP : Compression.NONE;
            String repositoryID = originalDocumentsRepo.addElement(e, name, false, 1, compression, progress, document);

            for(URN urn : referencedDocuments) {
                adjustReference(urn.toString(), 1);
            }
            return repositoryID;
        }
    }
    public String[] getChildNames2() throws RepositoryException{
        try{
            adjustOpenCount(true);
            List<String> ret=new ArrayList<String>();
            // Lists the root's children except originalDocuments and projects.
            for(String s : rootNode.listChildNames()){
                if(!s.equals("originalDocuments") && !s.equals("projects")) {
                    ret.add(s);
                }
            }
            return(String[])ret.toArray(new String[ret.size()]);
        } finally {
            adjustOpenCount(false);
        }
    }
    private String getFileId(String key){
        // Reduces a file name to its decoded repository ID, dropping count, unread and compression
        // markers.
        key = parseFileName(key).repositoryId;
        return key;
    }

    /**
     * Holds a folder-view document set before a database service was attached; flushPending
     * applies it later and requires a service by then.
     */
    private AnnotatedPluginDocument pendingFolderDocument=null;


    public void flushPending() throws RepositoryException {
        if(pendingFolderDocument != null) {
            if(getDatabaseService() == null) throw new IllegalStateException();
            setFolderViewDocument(pendingFolderDocument, ProgressListener.EMPTY);
            pendingFolderDocument=null;
        }
    }

    public void setFolderViewDocument(AnnotatedPluginDocument folderDocument, ProgressListener progress) throws RepositoryException {
        synchronized(getContent()) {
            // Without a service the document is parked in pendingFolderDocument. Setting the same
            // document again only saves it; otherwise any previous one is removed first, and null
            // stops there.
            if(getDatabaseService() == null) {
                pendingFolderDocument=folderDocument;
                return;
            }
            if(getFolderViewDocumentOrNull() == folderDocument && folderDocument != null) {
                folderDocument.saveDocument();
                return;
            }
            if(getFolderViewDocumentOrNull() != null) {
                removeDocument(getFolderViewDocumentOrNull());
            }
            if(folderDocument == null) {
                return;
            }

            // The folder-view document lives as a copy in the local root, and one reference keeps
            // that copy alive while this folder points to it. Its URN goes into the
            // FolderViewDocument element of this folder.
            folderViewDocument = addDocumentCopy2(folderDocument, progress);
            if(folderViewDocument!=null) {
                folderViewDocument.setDatabase(getDatabaseService());
                assert(folderViewDocument.getDatabase()!=null);
            }
            String urnString=folderViewDocument.getURN().toString();
            adjustReference(urnString, 1);
            Element fvdElement = new Element("folderDoc");
            fvdElement.setAttribute("urn", urnString);
            putElement("FolderViewDocument", fvdElement, ProgressListener.EMPTY, null);
            folderViewLoaded=true;
            folderViewPresent=folderDocument!=null;
        }
    }

    public AnnotatedPluginDocument getFolderViewDocumentOrNull() {
        // Comes from the attached service; with none attached the result is null.
        if(localDatabaseService == null) {
            return null;
        }
        try {
            return localDatabaseService.getFolderViewDocument();
        } catch (DatabaseServiceException e) {
            throw new RuntimeException("The local database should never throw a DatabaseServiceException from its getFolderViewDocument implementation", e);
        }
    }

    public boolean isFolderViewLoaded() {
        return folderViewPresent;
    }

    public boolean refreshFolderView() {
        // Recomputes the presence flag that loadFolderViewDocument checks.
        folderViewPresent = hasFolderViewDocument();
        return folderViewPresent;
    }


    private boolean hasFolderViewDocument() {

        synchronized(getContent()) {

            // Once loaded, the cached document decides; before that, presence of the
            // FolderViewDocument element decides, and lookup errors count as absent.
            if(folderViewLoaded)
                return folderViewDocument != null;

            try {
                return hasDocument("FolderViewDocument");
            } catch (RepositoryException e) {
                return false;
            }

        }
    }


    public AnnotatedPluginDocument loadFolderViewDocument() {
        // Does nothing unless refreshFolderView found a document. folderViewLoaded is set before
        // reading, so a failed read is not retried, and the method returns null.
        if(!folderViewPresent) {
            return null;
        }
        synchronized(getContent()){
            if(folderViewLoaded) {
                return folderViewDocument;
            }

            folderViewLoaded=true;
            try {
                Element fvdElement = loadElementById("FolderViewDocument");
                if(fvdElement != null) {
                    String urn = fvdElement.getAttributeValue("urn");
                    if(urn != null) {
                        folderViewDocument = getDocumentByUrn(urn);
                        if(folderViewDocument!=null) {
                            folderViewDocument.setDatabase(getDatabaseService());
                            assert(folderViewDocument.getDatabase()!=null);
                        }
                    }
                }
                return folderViewDocument;
            } catch (RepositoryException e) {
                return null;
            }

        }
    }

    private void removeFolderViewDocument(){

        synchronized(getContent()) {
            Element fvdElement;
            try{
                fvdElement = loadElementById("FolderViewDocument");
            }catch(RepositoryException e){
                return;
            }
            if(fvdElement != null) {
                String urn = fvdElement.getAttributeValue("urn");
                if(urn != null) {
                    try {
                        adjustReference(urn, -1);
                    } catch (RepositoryException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                removeElement("FolderViewDocument");
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
            folderViewDocument = null;
        }
    }

    public FolderViewDocument getFolderView() {
        // Returns the internal document only when the folder-view document's class is a
        // FolderViewDocument; otherwise, or when loading fails, the result is null.
        try{
            AnnotatedPluginDocument fView = getFolderViewDocumentOrNull();
            if(fView != null && FolderViewDocument.class.isAssignableFrom(fView.getDocumentClass())) {
                return (FolderViewDocument)fView.getDocument();
            } else {
                return null;
            }
        }catch(DocumentOperationException e){
            e.printStackTrace();
            return null;
        }
    }

    public boolean isDeletedItems() {
        // True when this folder or an ancestor is named "Deleted Items" and sits directly under
        // the projects node.
        if(getParent() == null) {
            return false;
        }
        if(getParent().isFolder() && getName2().equals("Deleted Items")) {
            return true;
        }
        return ((DirectoryRepository2)getParent()).isDeletedItems();
    }

    /**
     * Result of parseFileName; a count of 0 means no ".ref" part and NONE means neither a ".zip"
     * nor a ".gz" ending.
     */
    private static class FileNameParseResult {
        public String repositoryId;
        public boolean unread;
        public int referenceCount;
        public Compression compressionType = Compression.NONE;

        @Override
        public String toString() {
            return "FileNameParseResult(repositoryID=\"" + repositoryId + "\", " +
                    (unread ?
                        "un" :
                        "") +
                    "read, " + referenceCount + " reference(s))";
        }
    }

    private FileNameParseResult parseFileName(String fileName) {
        // Reverses buildFileName by stripping from the end. Example: "abc.ref3.U.xml.zip" gives
        // ZIP, then unread, then count 3, and the decoded ID of "abc". A ".ref" with no digits
        // makes parseInt fail; the error is printed, the count stays 0 and the suffix is still
        // cut.
        FileNameParseResult result = new FileNameParseResult();
        if(fileName.endsWith(".zip")) {
            result.compressionType = Compression.ZIP;
            fileName = fileName.substring(0, fileName.length()-4);
        }  else if(fileName.endsWith(".gz")) {
            result.compressionType = Compression.GZIP;
            fileName = fileName.substring(0, fileName.length()-3);
        }
        if(fileName.endsWith(".xml")) {
            fileName = fileName.substring(0, fileName.length()-4);
        }
        if(fileName.endsWith(".U")){ //unread marker
            fileName = fileName.substring(0, fileName.length()-2);
            result.unread = true;
        }
        int k = fileName.length()-1;
        while(k > 3 && Character.isDigit(fileName.charAt(k))) { //for reference counting
            k--;
        }
        if(k > 3 && fileName.substring(k-3, k+1).equals(".ref")) {
            String ecStr = fileName.substring(k+1);
            fileName = fileName.substring(0, k-3);
            try {
                result.referenceCount = Integer.parseInt(ecStr);
            } catch(NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        result.repositoryId = Utils.fileNameDecode(fileName);
        return result;
    }
    private String encodeName(String name) {
        return Utils.fileNameEncode(name);
    }
    private String getFileName(String name, DocumentRecord entry) {

        return buildFileName(name, entry.unread, entry.index, entry.compression);
    }
    private String getEntryFileName(DocumentRecord entry){
        return getFileName(entry.name,entry);
    }
    private String buildFileName(String repositoryId, boolean unread, int index, Compression compressionType) {

        String fileName = Utils.fileNameEncode(repositoryId);

        if(index>0) {
            fileName +=".ref"+index;
        }
        if(unread){ //unread marker
            fileName +=".U";
        }
        fileName +=".xml";
        if(compressionType==Compression.ZIP) {
            fileName +=".zip";
        }
        if(compressionType==Compression.GZIP) {
            fileName +=".gz";
        }
        return fileName;
    }

    private AnnotatedPluginDocument loadDocumentFromEntry(final DocumentRecord entry) throws RepositoryException {
        // The record's label comes from the file's originalDocumentRepositoryID attribute. The
        // returned document reads its internal part lazily through getElement2, and a missing
        // attribute fails only when that part is requested or, after creation, here.
        final String fileName = getFileName(entry.name, entry);
        synchronized(getContent()) {
            try {
                Element element = loadElement(fileName, ProgressListener.EMPTY, entry.compression);
                if(element == null) {
                    return null;
                }

                final String originalRepoId = element.getAttributeValue("originalDocumentRepositoryID");
                entry.label=originalRepoId;
                AnnotatedPluginDocument ret = DocumentUtilities.createAnnotatedPluginDocument(element, new ElementProvider() {
                    public Element getElement(ProgressListener progress) throws IOException {
                        if(originalRepoId == null)
                            throw new IOException(describeCorruption(entry, null));

                        try {
                            return getElement2(originalRepoId, progress, entry.getDocument());
                        } catch (RepositoryException e) {
                            e.printStackTrace();
                            throw new IOException(e.getMessage());
                        }
                    }
                }, false);

                if(ret == null) {
                    return null;
                }
                if(originalRepoId==null) {
                    throw new RuntimeException("originalRepositoryID==null for "+ret.getName()+" in "+getName());
                }

                ret.setTemporaryFieldValue("annotatedDocumentLocation",store.resolvePath(fileName));
                ret.setTemporaryFieldValue("pluginDocumentLocation", getDocumentLocation(originalRepoId));

                return ret;
            } catch(IOException e) {
                throw new RepositoryException(e);
            }
            catch(JDOMException e) {
                throw new RepositoryException(e);
            }
            catch (XMLSerializationException e) {
                showError("Failed to load file "+this.store.resolvePath(fileName), e);
                return null;
            }
        }
    }

    /**
     * Shared by the whole process: only the first error opens a dialog on the Swing thread, and
     * later errors are only logged and printed.
     */
    private static AtomicBoolean errorShown = new AtomicBoolean(false);



    private static void showError(final String error, final Exception ex){
        Logs.warning(error);
        ex.printStackTrace();
        if(errorShown.getAndSet(true)) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run(){
                ErrorUtilities.displayExceptionMessage(error, ex);
            }
        });
    }



    private boolean isDataFolder(){
        // Compares full paths from getName, so the root "data" and every folder except these three
        // count as data folders.
        String name=getName();
        if(name.equals("data/annotationDefinitions")) {
            return false;
        }
        if(name.equals("data/agents")) {
            return false;
        }
        if(name.equals("data/originalDocuments")) {
            return false;
        }
        return true;

    }

    protected String[] listIds(RepositoryListener listener, boolean weak, boolean recursive, boolean getSpecialElements) {
        // Data folders return either only special elements, by their keys, or only ordinary IDs,
        // depending on getSpecialElements. Other folders return every entry, with keys where
        // keyFromId gives one. A listener, if given, is registered on this folder first.
        boolean isProjects=isInProjectsFolder();
        boolean isData=isDataFolder();
        Set<String> ret;
        synchronized(getContent()){
            if(listener!=null) {
                addRepositoryListener(listener, weak);
            }
            ret=new HashSet<String>();
            for(String key:contentEntries.keySet()){

                String folderKey=keyFromId(key);
                if(isData){
                    if(folderKey!=null){
                        if(!getSpecialElements) {
                            continue;
                        }
                        else {
                            key=folderKey;
                        }
                    }else if(getSpecialElements) {
                        continue;
                    }
                }else if(folderKey!=null){
                    key=folderKey;
                }
                ret.add(key);

            }
        }
        // Child IDs are merged in; inside the projects subtree they are filtered once more by the
        // special prefixes, according to the same flag.
        if(recursive){
            for(DatabaseFolder child:getChildren()){
                for(String id:((DirectoryRepository2)child).listIds(listener, weak, true, getSpecialElements)){
                    if(isProjects){
                        if(id.startsWith("special_element_") || id.startsWith("s.")){
                            if(!getSpecialElements) {
                                continue;
                            }
                        }
                        else if(getSpecialElements) {
                            continue;
                        }
                    }
                    ret.add(id);
                }
            }
        }
        return(String[])ret.toArray(new String[ret.size()]);
    }

    protected String[] recoverFiles(String[] extensions) throws IOException {
        // Per extension, .new files go to deleteIfExists and current files are collected. Each
        // .old file then replaces the collected files that start with its encoded ID. Example:
        // "abc.ref1.xml.old" next to "abc.ref2.xml" sends the latter to deleteIfExists and renames
        // the former to "abc.ref1.xml".
        synchronized(getContent()) {

            List<String> ret = new ArrayList<String>();

            List<String> allFiles=store.listAll();

            for(String extension:extensions){
                String extOld=extension+".old";
                String extNew=extension+".new";
                for(String s:allFiles){
                    if(s.endsWith(extNew)) {
                        deleteIfExists(store, s);
                    }else if(s.endsWith(extOld)) {
                    }else if(s.endsWith(extension)) {
                        ret.add(s);
                    }

                }
                for(String s : allFiles) {
                    if(s.endsWith(extOld)){
                        String newName = s.substring(0,s.length() - 4);
                        String prefix = encodeName(getFileId(newName));
                        List<String> files = new ArrayList<String>();
                        for(String match : ret) {
                            if(match.startsWith(prefix)) {
                                deleteIfExists(store, match);
                                files.add(match);

                            }
                        }
                        ret.removeAll(files);
                        renameFile(store, s, newName);
                        ret.add(newName);
                    }
                }
            }
            String[] retStrings=(String[])ret.toArray(new String[ret.size()]);
            return retStrings;
        }
    }

    //for DirectoryRepository
    DirectoryRepository getSearchIndex(){
        // Exposes the shared index to the index class itself.
        return searchIndex;
    }

    /**
     * Stops indexing and event firing, waits until the repository is no longer busy and then saves the data store index.
     */
    public void shutDownRepository() {
        // The order matters: shutdown is marked first so wrapCancel and search stop new work, then
        // indexing and the firing thread stop. The method then polls every 100 ms while busy and
        // saves the data store under the root lock. With a disabled index it returns before
        // saving.
        if(isShutDown()) {
            throw new IllegalStateException("already shutting down");
        }
        setShuttingDown(true);
        searchIndex.shutDown();
        firingThread.shutdown();
        if(searchIndex.isDisabled()) {
            return;
        }
        while(isBusy()) {
            Logs.temp("database still busy - delaying shutdown");
            ThreadUtilities.sleep(100L);
        }
        synchronized(getContent()) {
            closeDataStore();
            if(isDevelopmentBuild) {
                localDataStore.verify();
            }
        }
    }

    public void closeDataStore(){
        // Saves the data store index under the root lock so that no write interleaves.
        synchronized(getContent()) {
            localDataStore.save();
        }
    }

    public void optimize(){
        searchIndex.rebuildIfCorrupt();
    }

    public boolean isIndexBusy() {
        return searchIndex.isSearchIndexOk();
    }

    @Override
    public String toString(){
        return getName();
    }






    /**
     * Weak and strong listeners hear only this folder, while folderListeners also hear every
     * descendant, because collectListeners walks up through parent2.
     */
    private final WeakReferenceList<RepositoryListener> weakListeners=new WeakReferenceList<RepositoryListener>();
    private final List<RepositoryListener> strongListeners=new ArrayList<RepositoryListener>();
    private final List<RepositoryListener> folderListeners=new ArrayList<RepositoryListener>();
    /**
     * Raised by the number of listeners when a firing task is queued and lowered after it runs, so
     * it counts callbacks not yet delivered.
     */
    private final AtomicInteger pendingNotifications = new AtomicInteger(0);
    private LocalDatabaseService localDatabaseService;

    void addRepositoryListener(RepositoryListener listener, boolean weak){
        synchronized(getContent()) {
            if(weak) {
                weakListeners.add(listener);
            } else {
                strongListeners.add(listener);
            }
        }
    }

    void addFolderListener(RepositoryListener listener){
        synchronized(getContent()) {
            folderListeners.add(listener);
        }
    }

    void removeListener(RepositoryListener listener) {
        // Removed from this folder and, recursively, from every child.
        synchronized(getContent()) {
            strongListeners.remove(listener);
            weakListeners.remove(listener);
            folderListeners.remove(listener);
        }
        for(DatabaseFolder child:getChildren()){
            ((DirectoryRepository2)child).removeListener(listener);
        }
    }


    private List<RepositoryListener> collectListeners() {
        // A new list each call, so listeners added after an event is queued do not receive it.
        List<RepositoryListener> listeners=weakListeners.toList();
        listeners.addAll(strongListeners);
        DirectoryRepository2 node=this;
        while(node!=null){
            listeners.addAll(node.folderListeners);
            node=node.parent2;
        }
        return listeners;
    }

    private void fireAdded(final AnnotatedPluginDocument document) {
        // Requires the document to have a database. Listener calls run later on the firing thread
        // with the list captured now.
        if(document.getDatabase() == null) {
            throw new IllegalStateException("Document cannot have a null database. Document=" + document.getName());
        }
        final List<RepositoryListener> listeners=collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for(RepositoryListener listener : listeners) {
                    listener.documentAddedTo(document, DirectoryRepository2.this);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }

    private void fireUpdated(final AnnotatedPluginDocument document) {
        final List<RepositoryListener> listeners=collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for(RepositoryListener listener : listeners) {
                    listener.documentRemoved(document);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }

    private void fireChanged(final AnnotatedPluginDocument document) {
        // Same queuing pattern as fireAdded, delivering documentChanged.
        final List<RepositoryListener> listeners = collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable() {
            public void run() {
                for (RepositoryListener listener : listeners) {
                    listener.documentChanged(document);
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }

    private void fireRefresh() {
        // Same queuing pattern, delivering refresh with no document.
        final List<RepositoryListener> listeners=collectListeners();
        pendingNotifications.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for(RepositoryListener listener : listeners) {
                    listener.refresh();
                }
                pendingNotifications.addAndGet(-listeners.size());
            }
        });
    }



    public boolean isDescendantOf(LocalNode node) {
        // Walks up from node's parent, so the result is true only when this folder is a strict
        // ancestor of node.
        LocalNode node2=node.getParent();
        while(node2!=null){
            if(node2==this) {
                return true;
            }
            node2=node2.getParent();
        }
        return false;
    }

    public void search(Query query, RetrieveCallback callback, URN[] recordsToPrioritise, WritableDatabaseService.SearchResultPropertiesAdjuster result) throws DatabaseServiceException {
        // Refused once shutdown has begun; otherwise a SearchTask runs over this folder.
        if(isShutDown()) {
            throw new DatabaseServiceException("shutting down", false);
        }
        new SearchTask(this, query, callback, recordsToPrioritise, result).execute();
    }



    public boolean hasSearchResults(Query query) {

        // False for folders with no children, for browse queries and when subfolders are excluded.
        if(getChildren().size()==0){
            return false;
        }
        if(query.isBrowse()||!isIncludeSubfolders(query)){
            return false;
        }

        return true;
    }

    public LocalDatabaseService getDatabaseService() {
        return localDatabaseService;
    }

    private LocalDatabaseService getDatabaseOrCreate() throws RepositoryException {
        // Falls back to the projects folder's service when this folder has none attached yet.
        LocalDatabaseService service = getDatabaseService();
        if(service == null) {
            service = getDatabase();
        }
        return service;
    }

    public void setDatabaseService(LocalDatabaseService localDatabaseService) {
        // Attaching a service also reattaches pending documents of this folder.
        this.localDatabaseService = localDatabaseService;
        applyPendingDocuments();
    }

    private static int readVersion(LocalStore rootStore) {
        // Any read, parse or number failure gives 0, including a missing attribute, since
        // parseInt(null) throws. Example: a database element with version="1" gives 1.
        Element element=null;
        try {
            element=loadXml(rootStore,versionFileName,ProgressListener.EMPTY,Compression.NONE);
        } catch (IOException e) {
            return 0;
        }catch(JDOMException e){
            return 0;
        }
        if(element==null) {
            return 0;
        }
        String v=element.getAttributeValue("version");
        int version=0;
        try {
            version = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
        return version;
    }

    private static void writeVersion(LocalStore rootStore, int version) {
        // Write failures are only printed; the next start then reads version 0 again.
        Element element=new Element("database");
        element.setAttribute("version",""+version);
        try {
            writeXml(element, rootStore, versionFileName, null, Compression.NONE, ProgressListener.EMPTY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void putDocumentElement(AnnotatedPluginDocument document, String xmlKey, boolean perUser, Element element,
                                   ProgressListener progress) throws RepositoryException {
        // Each xmlKey has its own folder under additionalXml or additionalXmlPerUser, holding one
        // element per document URN; a null element removes that document's element.
        DirectoryRepository2 innerRepo = getAdditionalRepo(xmlKey, perUser, true);
        if (element != null) {
            innerRepo.putElement(document.getURN().toString(), element, progress, null);
        } else {
            innerRepo.removeElement(document.getURN().toString());
        }
    }

    public Element getDocumentElement(AnnotatedPluginDocument document, String xmlKey, boolean perUser, ProgressListener progress) throws RepositoryException {
        // A missing key folder or a missing element gives null, since throwIfMissing is false.
        DirectoryRepository2 innerRepo = getAdditionalRepo(xmlKey, perUser, false);
        if (innerRepo == null) {
            return null;
        }
        return innerRepo.readElement(document.getURN().toString(), progress, false, document);
    }

    public List<String> listAdditionalXml(boolean perUser) throws RepositoryException {
        return getAdditionalXmlRoot(perUser).listChildNames();
    }

    private DirectoryRepository2 getAdditionalXmlRoot(boolean perUser) throws RepositoryException {
        return (DirectoryRepository2)rootNode.resolveChild(perUser ? "additionalXmlPerUser" : "additionalXml", true, null);
    }

    private DirectoryRepository2 getAdditionalRepo(String xmlKey, boolean perUser, boolean create) throws RepositoryException {
        return (DirectoryRepository2)getAdditionalXmlRoot(perUser).resolveChild(xmlKey, create, null);
    }

    private void removeFromAdditional(AnnotatedPluginDocument document) throws RepositoryException{
        // Clears the document's element from every key folder under both roots.
        removeAdditionalXml(document, true);
        removeAdditionalXml(document, false);
    }

    private void removeAdditionalXml(AnnotatedPluginDocument document, boolean perUser) throws RepositoryException {
        String urnString = document.getURN().toString();
         for(DatabaseFolder child : getAdditionalXmlRoot(perUser).getChildren()) {
             ((DirectoryRepository2)child).removeElement(urnString);
         }
     }

    private static String getXmlKey(AnnotatedPluginDocument document) {
        // Replaces colons with dots: "urn:local:.:abc" becomes "urn.local...abc".
        return document.getURN().toString().replace(':', '.');
    }

    private void removeXmlData(AnnotatedPluginDocument document) throws RepositoryException, IOException {
        // Removes every file stored under the document's key in the root's file store.
        String key = getXmlKey(document);
        getXmlFileStore().removeFiles(key, getXmlFileStore().getFiles(key));
    }



    private NumberedFileStore getXmlFileStore() {
        // Always the root's store, since only the root constructor sets fileDataStore.
        return ((DirectoryRepository2)rootNode).fileDataStore;
    }

}
