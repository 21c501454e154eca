/*
 * Keeps a tree of document folders on disk, one instance per directory, with the root instance
 * owning state that every folder shares: the ID and URN maps, the document cache, the event thread
 * and the search index. Each added document is split in two: its inner plugin document's XML is
 * stored once, reference-counted, in the originalDocuments folder, and its annotated part is
 * stored in the target folder with an attribute that points at that original. Each file name
 * encodes the repository ID, reference count, unread flag and compression. Each write goes through
 * .new and .old files, so readers and recoverFiles can repair an interrupted write. Changes lock
 * on the root, update files, index and counts in that order, and then queue listener events on the
 * event thread.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressOutputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.saxbuilder.FastSaxBuilder;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.InvokeLaterThread;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * One folder in a repository, represented as a directory on disk.
 */
class LocalRepositoryAccess extends RepositoryNode{
    private static final Logger LOG = Logger.getLogger(LocalRepositoryAccess.class.getName());
    /**
     * When true, readElementFile reads the whole file into a string before parsing, and it can
     * give up with null if readAborted is set meanwhile; otherwise the parser reads the stream
     * directly.
     */
    static boolean useStringReader = false;
    static boolean readAborted = false;

    // for the whole repository, shared by all folders
    Map<String, RepositoryEntry> entriesById = null;
    /**
     * One event thread is created by the root constructor, and init hands the same instance to
     * every child, so events from all folders are delivered in the order they were queued.
     */
    private InvokeLaterThread firingThread;
    /**
     * Loaded lazily by getFolderViewDocument; folderViewLoaded records that the lookup was already
     * tried, even if it found nothing, and clearEntries resets both fields so the next call reads
     * the file again.
     */
    private AnnotatedPluginDocument folderViewDocument = null;
    private boolean folderViewLoaded = false;

    /**
     * Keyed by the document URN string; many entries can carry the same URN, and loadEntries keeps
     * only the last one put.
     */
    Map<String, RepositoryEntry> entriesByUrn = null;   //shared by all folders
    /**
     * Per-folder map from repository ID to entry, sorted by ID. Unlike the shared maps, it also
     * holds special elements and the entries of unchecked folders such as originalDocuments.
     */
    Map<String, RepositoryEntry> contentEntries = Collections.synchronizedSortedMap(new TreeMap<String, RepositoryEntry>());
    private DirectoryRepository searchIndex;

    /**
     * The data/originalDocuments folder, which holds the plugin-document XML of every stored
     * document; init sets it on the root and copies the reference down to each child.
     */
    private LocalRepositoryAccess originalDocuments;
    public static DocumentField folderField = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");
    static int cacheSize = 1000;
    /**
     * Only the root's cache is used: cacheDocument and uncacheDocument always go through root, so
     * children leave their own copy unused.
     */
    private DocumentCache<AnnotatedPluginDocument> documentCache;

    /**
     * The order matters. The version check may delete a stale index, the data folder and its three
     * system subfolders must exist before children are looked up without creation, and searchIndex
     * must be set before init because init creates the originalDocuments child, which copies the
     * parent's searchIndex.
     */
    public LocalRepositoryAccess(RepositoryFolders folders) throws RepositoryException {
        documentCache = new DocumentCache<AnnotatedPluginDocument>(cacheSize);
        try {
            boolean freshIndex = false;
            firingThread = new InvokeLaterThread("Repository_Firing_Thread", 5);
            // A missing or unreadable version file reads as 0, so a repository without one also
            // loses any existing index and gets version 1 written.
            if (readVersion(folders) < 1) {
                if (folders.getFolder("index") != null) {
                    Logs.warning("database search index is for an old version - removing it and rebuilding it");
                    folders.deleteFolder("index");
                }
                writeVersion(folders, 1);
            }
            // The index counts as fresh when its folder is absent or holds no files; startUp
            // receives this flag after the folder tree has been loaded.
            RepositoryFolders indexFolder = folders.getFolder("index");
            if (indexFolder == null)
                freshIndex = true;
            else if (indexFolder.countFiles(null, null) == 0)
                freshIndex = true;

            RepositoryFolders dataFolder = folders.createFolder("data");
            dataFolder.createFolder("projects");
            dataFolder.createFolder("documentsOnlyReferenced");
            dataFolder.createFolder("searchResultsRoot");
            searchIndex = new DirectoryRepository(this, folders);
            init(null, dataFolder, "data");
            searchIndex.startUp(freshIndex);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
    /**
     * Any folder may call this; the document goes into the root's shared cache, and null is
     * ignored.
     */
    private void cacheDocument(AnnotatedPluginDocument doc){
        if(doc == null)
            return;
        ((LocalRepositoryAccess)root).documentCache.add(doc);
    }
    private void uncacheDocument(AnnotatedPluginDocument doc){
        if(doc == null)
            return;
        ((LocalRepositoryAccess)root).documentCache.remove(doc);
    }
    private boolean started = false;
    /**
     * May run only once per instance; a second call throws. The base class is marked first, and
     * then indexing starts.
     */
    @Override
    public void markDirty(){
        if(started){
            throw new RuntimeException("Already started");
        }
        started = true;
        super.markDirty();
        searchIndex.startIndexing();
    }
    /**
     * True for the projects and searchResultsRoot folders directly under the root and for any
     * folder below them. The root, and branches such as originalDocuments, give false. Example:
     * data/projects/a/b checks a, then projects, and returns true.
     */
    private boolean isInSystemFolder(){
        if(parent2 == null)
            return false;
        if(parent2 == root && folderName.equals("projects"))
            return true;
        if(parent2 == root && folderName.equals("searchResultsRoot"))
            return true;
        return parent2.isInSystemFolder();

    }
    /**
     * Only the documentsOnlyReferenced folder directly under the root; a folder with that name
     * deeper in the tree does not count.
     */
    public boolean isReferenceOnlyFolder(){
        return parent2 == root && folderName.equals("documentsOnlyReferenced");
    }
    private boolean isOriginalDocumentsFolder(){
        return parent2 == root && folderName.equals("originalDocuments");
    }
    
    public Object getRoot(){
        return root;
    }
    
    /**
     * Looks the folder up without creating it; the constructor creates it on disk, so it is found
     * once the root exists.
     */
    public SearchRequest getProjectsFolder() throws RepositoryException{
        return root.lookupChild("projects", false);
    }
    
    /**
     * Holds when the parent is the root, that is, when the parent has no parent itself.
     */
    public boolean isProjectsFolder(){
        return getParent() != null && getParent().getParent() == null && folderName.equals("projects");
    }

    public boolean isSearchResultsFolder(){
        return getParent() != null && getParent().getParent() == null && folderName.equals("searchResultsRoot");
    }

    private LocalRepositoryAccess getReferencedFolder() throws RepositoryException{
        return (LocalRepositoryAccess)root.lookupChild("documentsOnlyReferenced", false);
    }
    public LocalRepositoryAccess getSearchResultsRoot() throws RepositoryException{
        return (LocalRepositoryAccess)root.lookupChild("searchResultsRoot", false);
    }

    /**
     * Used only by loadChild, which must call init straight away, because every field that init
     * assigns is still null here.
     */
    private LocalRepositoryAccess(){

    }
    /**
     * For the root, the shared maps are created before getOrCreateChild builds originalDocuments,
     * because that child's own init copies and fills these maps. A child instead takes the shared
     * maps, event thread, index and originalDocuments reference from its parent. Each instance
     * then loads its own entries from disk before afterInit runs.
     */
    private void init(LocalRepositoryAccess parent, RepositoryFolders store, String name) throws RepositoryException {
        this.parent2 = parent;
        this.folderName = name;
        this.store = store;
        if(parent==null){  //is root
            root = this;
            entriesById = new HashMap<String, RepositoryEntry>();
            entriesByUrn = new HashMap<String, RepositoryEntry>();
            originalDocuments = (LocalRepositoryAccess)getOrCreateChild("originalDocuments");
        }else{
            firingThread  = parent.firingThread;
            entriesById = parent.entriesById;
            entriesByUrn = parent.entriesByUrn;
            root = parent.root;
            originalDocuments = parent.originalDocuments;
            searchIndex = parent.searchIndex;
        }

        loadEntries();
        afterInit();
    }
    /**
     * When false, a duplicate repository ID found while loading throws in tests and in runs not
     * started from a distribution; otherwise the duplicate is resolved by keeping the better file.
     */
    static boolean allowDuplicates = false;

    /**
     * Counts only regular documents loaded from disk, not special elements; loadOwnSize and
     * loadOwnCount report them as this folder's own totals.
     */
    private int documentCount;
    private int unreadCount;
    private String folderName;
    private RepositoryFolders store;
    /**
     * Null only for the root; isInSystemFolder, getPath and getAllListeners all stop their walk up
     * the tree at null.
     */
    LocalRepositoryAccess parent2;
    /**
     * Runs recoverFiles first, so interrupted writes are repaired before any names are parsed.
     * Each remaining file becomes a RepositoryEntry in contentEntries. In checked folders, regular
     * entries also go into the shared ID and URN maps, with duplicates resolved on the way.
     */
    private void loadEntries() throws RepositoryException{
        documentCount = 0;
        unreadCount = 0;
        int deleted = 0;
        try {
            // Only these three endings are loaded; leftover .new and .old files are handled inside
            // recoverFiles.
            String[] names = recoverFiles(new String[]{".xml", ".xml.zip", ".xml.gz"});
            boolean checked = isCheckedFolder();
            for (String name : names) {
                FileNameParseResult p = parseFileName(name);
                String id = p.repositoryId;
                boolean unread = p.unread;
                // Special elements are the named side records written by putElement, such as the
                // folder view link; they are not counted as documents.
                boolean special = id.startsWith("special_element_");
                if (isReferenceOnlyFolder() && special) { //files accidentally created by a bug in version 2.5.4
                    store.deleteFile(name);
                    deleted++;
                    continue;
                }
                if (!special) {
                    if (unread)
                        unreadCount++;
                    documentCount++;
                }

                // The URN is the repository ID minus its two trailing unique-ID parts. IDs that
                // have no such parts, like originals stored under an empty base, get an empty URN.
                String urn = getBaseName(id);
                if (urn == null) {
                    if (checked)
                        Logs.warning("null URN for repository entry =" + id + ", name =" + name);
                    urn = "";
                }
                RepositoryEntry entry = new RepositoryEntry(this, id, urn, unread, p.referenceCount, p.compression);
                // Unchecked folders, and special elements anywhere, stay out of the shared maps,
                // so they can never be found by URN or by a whole-repository ID lookup.
                if (checked && !special) {
                    RepositoryEntry old = entriesById.get(id);
                    if (old != null) {
                        Logs.warning("duplicate entry in repository for document =" + id);
                        if (!allowDuplicates) {
                            // This check sits inside the !allowDuplicates branch, so it throws
                            // only when duplicates are not allowed and the run is a test or not
                            // from a distribution; otherwise the code goes on to keep one of the
                            // two copies.
                            if (TestGeneious.isRunningTest() || !Program.isRunningFromADistribution()) {
                                throw new RuntimeException("duplicate entry in repository for document =" + id);
                            }
                        }
                        String oldFile = getEntryPath(old);
                        String newFile = getEntryPath(entry);
                        long oldModified = old.folder.store.lastModified(oldFile);
                        long newModified = store.lastModified(newFile);
                        // The newer modification time wins, and a tie is broken by the higher
                        // reference count. Example: both at 100 ms, old count 1 and new count 2,
                        // so the new file is kept and the old one deleted.
                        boolean newOneIsBetter = newModified > oldModified || (newModified == oldModified && entry.referenceCount > old.referenceCount);
                        Logs.temp("existingModified=" + oldModified + " newModified=" + newModified + " erc=" + old.referenceCount + "newRC=" + entry.referenceCount);
                        Logs.temp("existing=" + oldFile + " new=" + newFile + " newOneIsMoreRecent=" + newOneIsBetter);
                        if (!newOneIsBetter) { //we keep the old version and delete the newer version.
                            Logs.warning("Deleting older version " + newFile + " keeping newer version " + oldFile);
                            store.deleteFile(newFile);
                            //don't add the new version to the repository.
                            continue;
                        }
                        //we keep the newer version
                        Logs.warning("Deleting older version " + oldFile + " keeping newer version " + newFile);
                        // The old file may sit in another folder, so it is deleted through that
                        // folder's own store; the new entry then replaces it in both shared maps.
                        old.folder.store.deleteFile(oldFile);
                    }
                    entriesById.put(id, entry);
                    // A URN clash only logs a warning; the later entry overwrites the earlier one
                    // in the URN map.
                    if (entriesByUrn.get(urn) != null) {
                        Logs.warning("duplicate entry in repository for URN =" + urn);
                    }
                    entriesByUrn.put(urn, entry);
                }
                if (contentEntries.get(id) != null) {
                    Logs.warning("duplicate content in repository for document =" + id + " in repository =" + getPath());
                }
                contentEntries.put(id, entry);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        if(deleted > 0){
            Logs.warning("Deleted " + deleted +" files from "+store.getAbsolutePath("") + "  that were accidentally created due to bug in version 2.5.4 sample document importing.");
        }
    }
    /**
     * Strips the last two dot-separated parts, which storeElement appends as time and counter.
     * Example: "doc.123.4" gives "doc". It returns null when either dot sits at index 0 or 1, as
     * in ".123.4", and also for an ID without two dots.
     */
    private static String getBaseName(String id) {
        int endLast = id.lastIndexOf('.');
        if(endLast <= 1)
            return null;
        int beginLast = id.lastIndexOf('.', endLast-1);
        if(beginLast <= 1)
            return null;
        return id.substring(0,beginLast);
    }

    /**
     * Holds the root lock so that no read or write of the same file can run in between; the .old
     * and .new temporaries go first, then the main file.
     */
    private void deleteEntryFiles(String name, RepositoryEntry entry) throws IOException{
        synchronized(getRoot()){
            String s = getFilePath(name, entry);
            deleteIfExists(store, s+".old");
            deleteIfExists(store, s+".new");
            deleteIfExists(store, s);
        }
    }
    /**
     * Only the main file moves, to the destination's store under the same name; stray temporaries
     * are dropped rather than carried along.
     */
    private void moveEntryFiles(String name, LocalRepositoryAccess newFolder, RepositoryEntry entry) throws IOException{
        synchronized(getRoot()){
            String s = getFilePath(name, entry);
            deleteIfExists(store, s+".old");
            deleteIfExists(store, s+".new");
            if(store.exists(s)){
                store.moveFile(s, newFolder.store);
            }
        }
    }
    /**
     * Does nothing outside system folders. With removeOldReferences true, every ID under this
     * subtree is removed from the index; with false, each one is added again under this folder's
     * current path. Only plain .xml files are considered, the way annotated documents are always
     * written. A cancelled index stops the walk with an IOException.
     */
    void reindex(boolean removeOldReferences) throws IOException {
        if (!isIndexed()) {
            return;
        }
        synchronized(getRoot()){
            //reindex this folder
            String[] files = store.listFiles(null, null);
            for(String file : files){
                if(!file.endsWith(".xml")){
                    continue;
                }
                String id = getRepositoryId(file);
                String path = getPath();
                if(removeOldReferences){
                    searchIndex.removeFromIndex(id);
                }else{
                    // The document is passed as null, so the index has only the path and ID to go
                    // on here.
                    searchIndex.addToIndex(null, path, id);
                }
                if(searchIndex.isCancelled()){
                    throw new IOException("cancelled");
                }
            }
            //reindex children
            Iterator<RepositoryNode> it = getChildren().iterator();
            while(it.hasNext()){
                LocalRepositoryAccess child = (LocalRepositoryAccess)it.next();
                child.reindex(removeOldReferences);
            }
        }
    }
    public QueryField[] getSearchFields() {
        return searchIndex.getSearchFields();
    }
    public void addIndexListener(SimpleListener sl){
        searchIndex.addListener(sl);
    }
    /**
     * Returns true only when a file was there to delete.
     */
    private static boolean deleteIfExists(RepositoryFolders folder, String fileName) throws IOException{
        if(folder.exists(fileName)){
            folder.deleteFile(fileName);
            return true;
        }
        return false;
    }
    private static void renameFile(RepositoryFolders folders, String oldName, String newName) throws IOException{
        folders.renameFile(oldName, newName);
    }

    ///////////////// reading and writing the documents themselves //////////////////

    private Element readElement(String fileName, ProgressListener progress, Compression fileCompression) throws IOException, JDOMException {
        // Reads of files in the shared tree are serialized on the root, the same lock that writers
        // hold.
        synchronized(getRoot()){
            return readElementFile(store, fileName, progress, fileCompression);
        }
    }    
    /**
     * A single parser shared by all folders; every parse locks on it, so only one parse runs at a
     * time.
     */
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();
    /**
     * Before reading, this finishes the repair of a broken write: a .new file is always incomplete
     * and is removed, while a .old file means the write did not finish, so .old replaces the
     * current file. The progress stream counts raw file bytes, which for compressed files is the
     * compressed size.
     */
    static Element readElementFile(RepositoryFolders folder, String fileName, ProgressListener progress, Compression fileCompression) throws IOException, JDOMException {
        long time = System.currentTimeMillis();
        InputStream in = null;
        try{
             String newFile = fileName+".new";
             String oldFile = fileName+".old";
            deleteIfExists(folder, newFile);
            if(folder.exists(oldFile)){
                deleteIfExists(folder, fileName);
                renameFile(folder, oldFile, fileName);
            }
            long length = folder.length(fileName);
            in = folder.openInputStream(fileName);
            RangeProgressListener.ProgressListenerAdapter progressAdapter = new RangeProgressListener.ProgressListenerAdapter(progress);
            in = new ProgressInputStream(progressAdapter, in, length, true);
            if(fileCompression == Compression.GZIP){
                in = new GZIPInputStream(in);
                in = new BufferedInputStream(in);
                // The unpacked size of a GZIP stream is not known in advance, so -1 tells the
                // parser that no length is given.
                length = -1;
            }else if(fileCompression == Compression.ZIP){
                // ZipFile is opened only to read the first entry's unpacked size for the parser;
                // the data itself is read through ZipInputStream, positioned at that same first
                // entry.
                ZipFile zip = new ZipFile(folder.getAbsolutePath(fileName));
                length = zip.entries().nextElement().getSize();
                zip.close();
                ZipInputStream zin = new ZipInputStream(in);
                zin.getNextEntry();
                in = zin;
                in = new BufferedInputStream(in);
            }

            long readtime = System.currentTimeMillis();
            Document xml;
            synchronized(xmlBuilder){
                if(useStringReader){
                    String text = StringUtilities.getTextFromInputStream(in, false);
                    if(readAborted){
                        return null;
                    }
                    StringReader reader = new StringReader(text);
                    xml = xmlBuilder.build(reader);
                }else{
                    xml = xmlBuilder.build(in, length);
                }
            }
            readtime = System.currentTimeMillis() - readtime;
            if(readtime >= 0){
            }
            if(xml == null)
                return null;
            return xml.getRootElement();
        }finally{
            // Runs on every exit, including null results and exceptions, so the time and count
            // totals include failed reads too.
            totalReadTime += System.currentTimeMillis()-time;
            readCount++;
            if(in != null)
                in.close();
        }
    }
    private void writeElement(String fileName, Element xml, boolean unread, int referenceCount, Compression compression, boolean oldUnread, int oldReferenceCount, Compression oldCompression, ProgressListener p) throws IOException {
        synchronized(getRoot()){
            String name = buildFileName(fileName, unread, referenceCount, compression);
            String oldName = buildFileName(fileName, oldUnread, oldReferenceCount, oldCompression);
            writeElementFile(xml, store, name, oldName, compression, p);
        }
    }
    /**
     * Write protocol: a stale .old is removed, the XML is written to .new, the current file (or
     * the file under its previous name) is renamed to .old, .new is renamed into place, and .old
     * is deleted. If the process stops before .new is renamed, readers delete it and keep the old
     * content. If it stops while .old still exists, readers and recoverFiles restore .old.
     */
    static void writeElementFile(Element xml, RepositoryFolders folder, String fileName, String deleteOldName, Compression fileCompression, ProgressListener progress) throws IOException {
        String oldName = fileName+".old";
        String newName = fileName+".new";
        deleteIfExists(folder, oldName);
        OutputStream out = folder.openOutputStream(newName);
        // Pretty-printed output that keeps text content exactly as it is, so sequence text is not
        // re-wrapped or trimmed.
        XMLOutputter xmlout = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
        if(fileCompression == Compression.GZIP)
            out = new GZIPOutputStream(out);
        else if(fileCompression == Compression.ZIP){
            ZipOutputStream zout = new ZipOutputStream(out);
            // The name of the single entry does not matter, because readers always take the first
            // entry.
            zout.putNextEntry(new ZipEntry("a.xml"));
            out = zout;
        }

        // With a real listener, the first tenth of the progress goes to measuring the serialized
        // length and the other nine tenths to writing it, reported every 10000 bytes. The
        // buffering layer is added only on this path.
        if(progress!=null && progress != ProgressListener.EMPTY){
            CompositeProgressListener composite = new CompositeProgressListener(progress, 1, 9);
            long size = Utils.elementToStringLength(xml, xmlout, composite);
            composite.beginNextSubtask();
            out = new ProgressOutputStream(out, composite, size, 10000);
            out = new BufferedOutputStream(out);
        }
        xmlout.output(xml, out);
        out.close();
        // When the name has changed, for example when the unread flag was cleared so that
        // "x.U.xml" becomes "x.xml", no file exists under the new name, so the file under the
        // previous name becomes the .old and is deleted at the end.
        if(folder.exists(fileName)){
            renameFile(folder, fileName, oldName);
        }else if(deleteOldName!=null && folder.exists(deleteOldName)){
            renameFile(folder, deleteOldName, oldName);
        }
        renameFile(folder, newName, fileName);
        deleteIfExists(folder, oldName);
    }

    /**
     * Never reset while the program runs, so two IDs made in the same millisecond still differ,
     * for example "1000.7" and "1000.8".
     */
    private static long uniqueCounter = 0;
    private static final Object uniqueLock = new Object();
    private static String nextUniqueId(){
        synchronized(uniqueLock){
            String id = "" + System.currentTimeMillis()+"." + uniqueCounter;
            uniqueCounter++;
            return id;
        }
    }
    /**
     * The new ID is the given base plus "." plus a unique time and counter, so every call creates
     * a new file. The previous name handed to writeElement describes a read, unreferenced,
     * uncompressed file, which normally does not exist.
     */
    private String storeElement(Element xml, String repositoryID, boolean unread, int referenceCount, Compression fileCompression, ProgressListener progress) throws RepositoryException{
        String id;
        synchronized(getRoot()){
            try{
                id = repositoryID+"."+nextUniqueId();
                writeElement(id, xml, unread, referenceCount, fileCompression, false, 0, Compression.NONE, progress);
            }catch(IOException e){
                throw new RepositoryException(e);
            }
        }
        return id;
    }
    public void flush() throws RepositoryException{
        Logs.fine("flush");
    }
    @Override
    protected void finalize() throws Throwable{
        super.finalize();
        Logs.fine("finalize");
        flush();
    }
    /**
     * True only for a folder under projects or searchResultsRoot, other than projects itself,
     * whose database service no longer has a parent service. The reference-only folder never
     * counts as deleted.
     */
    private boolean isDeletedFolder(){
        if(isReferenceOnlyFolder())
            return false;
        if(!isInSystemFolder())
            return false;
        if(isProjectsFolder())
            return false;
        LocalDatabaseService service = getDatabaseService();
        if(service.getParentService() == null)
            return true;  // was deleted
        return false;
    }
    /**
     * The entry is found by URN in the shared map and moved by the folder that actually holds it,
     * which need not be this folder.
     */
    public void moveDocument(AnnotatedPluginDocument doc, SearchRequest newParent) throws RepositoryException {
        try{
            updateUsage(true);
            if(!(newParent instanceof LocalRepositoryAccess)){
                throw new RepositoryException("destination is not a DirectoryRepository");
            }
            synchronized(getRoot()){
                LocalRepositoryAccess to = (LocalRepositoryAccess)newParent;
                if(to.isDeletedFolder()){
                    throw new RepositoryException("Can't move documents to deleted folders");
                }
                RepositoryEntry entry = findEntryFor(doc);
                if(entry == null){
                    throw new RepositoryException("document "+doc.getURN()+" is not in the repository");
                }
                entry.folder.moveEntry(entry, doc, to);
            }
        }finally{
            updateUsage(false);
        }
    }
    /**
     * The file moves first. removeDocument with finallyDeleting false then drops the entry from
     * this folder's contents, counts and index while keeping the shared ID and URN maps. After the
     * folder is reassigned, addDocumentInternal in the destination adds the contents, counts and
     * index entry again under the existing IDs.
     */
    void moveEntry(RepositoryEntry entry, AnnotatedPluginDocument doc, LocalRepositoryAccess to) throws RepositoryException {
        try{
            synchronized(getRoot()){
                LOG.fine("move");
                updateUsage(true);
                prepareWrite();
                try {
                    moveEntryFiles(entry.repositoryId, to, entry);
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
                removeDocument(entry, doc, false);
                entry.folder = to; //reassign entry to new folder
                to.addDocumentInternal(doc, entry, null, ProgressListener.EMPTY);
            }
        }finally{
            searchIndex.finishUpdate();
            updateUsage(false);
        }
    }
    public boolean canMoveTo(SearchRequest newParent){
        try{
            checkCanMoveTo(newParent);
            return true;
        }catch(RepositoryException e){
            return false;
        }
    }
    /**
     * Every rule throws its own message: the target must be a folder of this kind under the same
     * root and must have no child of this name; the move must be to neither this folder nor its
     * current parent nor one of its descendants; this folder must have a parent and sit in a
     * system folder; and it must not be the search results folder.
     */
    private void checkCanMoveTo(SearchRequest newParent) throws RepositoryException{
        if(!(newParent instanceof LocalRepositoryAccess)){
            throw new RepositoryException("can't move repositories to a non DirectoryRepository");
        }
        LocalRepositoryAccess to = (LocalRepositoryAccess)newParent;
        if(newParent == this)
            throw new RepositoryException(" can't move repository to itself");
        if(to.getChild(getNodeName()) != null)
            throw new RepositoryException("a folder with this name already exists in the destination");
        if(to.root != root)
            throw new RepositoryException(" can only move repositories between repositories with the same root");
        if(parent2 == null)
            throw new RepositoryException(" can't move repositories without parents");
        if(newParent == parent2){
            throw new RepositoryException(" can't move repository to its parent");
        }
        if(!isInSystemFolder())
            throw new RepositoryException(" can't move hidden folders");
        if(isDescendant(to))
            throw new RepositoryException("can't move into a child of mine");
        if(isSearchResultsFolder())
            throw new RepositoryException("can't move the search results folder");
    }
    @Override
    public void doMove(SearchRequest newParent) throws RepositoryException{
        Logs.temp("Move: "+getPath()+" To:"+newParent.getPath());
        checkCanMoveTo(newParent);
        LocalRepositoryAccess to = (LocalRepositoryAccess)newParent;
        try {
            reindex(true);
            RepositoryFolders oldParent = parent2.store;
            oldParent.moveFolder(getNodeName(), to.store);
            clearEntries();
            parent2 = to;

            LocalRepositoryAccess newfolder = (LocalRepositoryAccess)to.getChild(getNodeName());
            newfolder.reindex(false);
        } catch (IOException e) {
            try{
                reindex(false);
            }catch(IOException e2){
                e2.printStackTrace();
            }
            throw new RepositoryException(e);
        }        
    }
    /**
     * Same as addDocumentWithProperties with no properties, so no folder view is touched.
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, ProgressListener progress) throws RepositoryException{
        return addDocumentWithProperties(doc, null, progress);
    }
    /**
     * The returned document is a new copy with a new URN, not the one passed in.
     */
    public AnnotatedPluginDocument addDocumentWithProperties(AnnotatedPluginDocument doc, Map<String, Object> properties, ProgressListener progress) throws RepositoryException {
        try{
            updateUsage(true);
            return addDocumentInternal(doc, null, properties, progress);
        }finally{
            updateUsage(false);
        }
    }

    /**
     * Two paths. With an entry, the document arrives from moveEntry, so its IDs are reused and
     * only counts change. Without one, the document is copied through the projects folder's
     * database service, its plugin XML is stored as a reference-counted original, and the
     * annotated XML is stored under the new URN. Both paths then index, record the entry, apply
     * folder view properties and queue the added event under the root lock; the folder change
     * fires after the lock is released.
     */
    private AnnotatedPluginDocument addDocumentInternal(AnnotatedPluginDocument doc, RepositoryEntry entry, Map<String, Object> properties, ProgressListener progress) throws RepositoryException {
        try{
            try{
                synchronized(getRoot()){
                    if(isDeletedFolder()){
                        throw new RepositoryException("Cannot add documents to deleted folders");
                    }
                    updateUsage(true);
                    prepareWrite();

                    FolderViewDocument folderView = null;
                    if (properties != null) {
                        folderView = getFolderView();
                    }
                    String originalDocumentRepositoryID;
                    String newRepositoryID;
                    if (entry != null) {
                        originalDocumentRepositoryID = entry.originalRepositoryId;
                        newRepositoryID = entry.repositoryId; //we already have an ID because this doc was moved here.
                        addSize(1);
                        if (doc.isUnread()) {
                            addCount(1);
                        }
                    } else {
                        //the document is split into its original plugin document, which is stored first,
                        //and the annotated part, which refers to the original by its repository ID.
                        final AtomicReference<String> annotatedRepositoryID = new AtomicReference<String>(null);
                        // The copy is given this provider to load its plugin XML on demand. The ID
                        // it needs is filled in only after storeOriginalDocument has run, hence
                        // the AtomicReference, so the provider must not be called before then.
                        ElementProvider page = new ElementProvider(){
                            public Element getElement(ProgressListener progress) throws IOException {
                                try{
									return getOriginalElement(annotatedRepositoryID.get(), progress);
								}catch(RepositoryException e){
									e.printStackTrace();
									throw new IOException(e.getMessage());
								}
							}
                        };
                        AtomicReference<Element> originalOut = new AtomicReference<Element>(null);
                        try{
                            doc = getProjectsFolder().getDatabaseService().createDocumentCopy(doc, page, originalOut);
                        } catch (DatabaseServiceException e) {
                            throw new RepositoryException(e);
                        }
                        Element original;
                        original = originalOut.get();
                        // The original is stored with an empty base name, so its ID is only the
                        // unique time and counter, and each document it references gains one
                        // reference.
                        originalDocumentRepositoryID = storeOriginalDocument(original, "", doc.getReferencedDocuments(), progress);
                        annotatedRepositoryID.set(originalDocumentRepositoryID);
                        
                        URN urn = doc.getURN();
                        if (getProjectsFolder().containsUrn(urn)) {
                            throw new RuntimeException("Should not happen since we specified to create a new URN above in createAnnotatedPluginDocument (URN=" + urn + ")");
                        }
                        newRepositoryID = doc.getURN().toString();
                        Element xml = doc.toXMLExcludingInternalPluginDocument();
                        // This attribute is the only link from the annotated file to its original;
                        // loadEntryDocument reads it back, and updateEntry writes it again on
                        // every save.
                        xml.setAttribute("originalDocumentRepositoryID", originalDocumentRepositoryID);
                        // Annotated parts always start with no references and no compression,
                        // which is why reindex can rely on the .xml ending.
                        newRepositoryID = storeElement(xml, newRepositoryID, doc.isUnread(), 0, Compression.NONE, ProgressListener.EMPTY);
                        addSize(1);
                        if (doc.isUnread()) {
                            addCount(1);
                        }
                    }
                    if(isIndexed()){
                        searchIndex.addToIndex(doc, getPath(), newRepositoryID);
                    }
                    addEntry(doc, entry != null, newRepositoryID, originalDocumentRepositoryID);
                    if (folderView != null) {
                        folderView.getFolderView().addDocumentProperties(doc.getURN(), properties);
                        getFolderViewDocument().saveDocument();
                    }
                    fireDocumentAdded(doc);
                }
                fireChange(this, NodeChangeListener.ChangeType.CONTENT_CHANGED);
            }finally{
                searchIndex.finishUpdate();
                updateUsage(false);
            }
            return doc;
        }catch(Throwable t){
            // Rethrows whatever was caught, checked or not, without wrapping, so a
            // RepositoryException reaches the caller unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies an outside document into the reference-only folder, which only other documents refer
     * to; any repository failure is reported as a DatabaseServiceException.
     */
    AnnotatedPluginDocument retrieveDocument(AnnotatedPluginDocument doc, ProgressListener progress) throws DatabaseServiceException {
        try{
            return getReferencedFolder().addDocument(doc, progress);
        }catch(RepositoryException e){
            throw new DatabaseServiceException(e, "", false);
        }
    }
    public boolean containsUrn(URN urn) throws RepositoryException{
        if(urn == null)
            return false;
        // The URN map covers the whole repository, so this is true when the URN is in any folder,
        // not just this one.
        return entriesByUrn.get(urn.toString()) != null;
    }
    
    ////////////////   children
    @Override
    public String[] loadChildNames() throws RepositoryException{
        // Each subdirectory of this folder's store is a child folder, including system ones such
        // as originalDocuments under the root.
        synchronized(getRoot()){
            return store.listFolders();
        }
    }
    @Override
    protected RepositoryNode loadChild(String name, boolean canCreate)throws RepositoryException{
        try{
            RepositoryFolders folder = canCreate ? store.createFolder(name) : store.getFolder(name);
            if(folder == null){
                if(!canCreate)
                    return null;
                else
                    throw new RepositoryException("failed to create "+name);
            }
            LocalRepositoryAccess child = new LocalRepositoryAccess();
            child.init(this, folder, name);
            return child;
        }catch(IOException e){
            throw new RepositoryException(e);
        }
    }
    @Override
    protected int loadOwnCount() throws RepositoryException{
        // This is the unread count found when the entries were loaded; later changes go through
        // addCount.
        return unreadCount;
    }
    @Override
    protected int loadOwnSize() throws RepositoryException{
        // This is the number of regular documents found when the entries were loaded; later
        // changes go through addSize.
        return documentCount;
    }
    /**
     * Joins folder names from the root down. Example: a subfolder "Genes" under projects gives
     * "data/projects/Genes". isCheckedFolder and the index both compare against this string.
     */
    public String getPath(){
        if(parent2==null)
            return folderName;
        return parent2.getPath() + '/' + folderName;
    }
    /**
     * The projects and search results folders show fixed labels; every other folder shows its
     * directory name.
     */
    public String getDisplayName(){
        if(isProjectsFolder())
            return "Local";
        if(isSearchResultsFolder())
            return "Searches";
        return folderName;
    }
    @Override
    protected String getNodeName(){
        return folderName;
    }
    public SearchRequest getParent(){
        return parent2;
    }
    /**
     * Looks in the shared ID map, so any folder can load a document stored in another folder; it
     * returns null for an unknown ID.
     */
    public AnnotatedPluginDocument getDocumentById(String id) throws RepositoryException {
        try{
            updateUsage(true);
            return loadDocument(entriesById, id);
        }finally{
            updateUsage(false);
        }
    }
    /**
     * Gets the document whose URN has the given string form.
     */
    public AnnotatedPluginDocument getDocumentByUrn(String urn) throws RepositoryException {
        // The lookup goes through the shared URN map and the load is done by the entry's own
        // folder; the result is null for an unknown URN or a file that failed to load.
        try{
            updateUsage(true);
            return loadDocument(entriesByUrn, urn);
        }finally{
            updateUsage(false);
        }
    }
    /**
     * A stored URN that does not parse is reported to the user and treated as absent.
     */
    public URN getUrn(String id){
        RepositoryEntry entry = entriesById.get(id);
        if(entry == null)
            return null;
        try {
            return new URN(entry.urn);
        } catch (MalformedURNException e) {
            ErrorUtilities.displayExceptionMessage("Malformed URN in repository", e);
            return null;
        }

    }
    /**
     * After a move, the shared maps still point to the entry from before the move, whose folder
     * was already reassigned, so only this folder's contents gain the new entry. The two temporary
     * fields record the absolute paths of the annotated file and of its original.
     */
    private void addEntry(AnnotatedPluginDocument doc, boolean fromMove, String newRepositoryID, String originalDocumentRepositoryID){
        cacheDocument(doc);
        RepositoryEntry entry = new RepositoryEntry(this, doc, newRepositoryID, originalDocumentRepositoryID);
        if(!fromMove){
            entriesById.put(entry.repositoryId, entry);
            entriesByUrn.put(doc.getURN().toString(), entry);
        }
         contentEntries.put(entry.repositoryId, entry);

        String location = getFilePath(entry.repositoryId, entry);
        doc.setTemporaryFieldValue("annotatedDocumentLocation", store.getAbsolutePath(location));
        doc.setTemporaryFieldValue("pluginDocumentLocation", getDocumentLocation(originalDocumentRepositoryID));
    }
    /**
     * During a move the shared ID and URN maps are kept, so the document stays findable while it
     * moves between folders.
     */
    private void removeEntry(RepositoryEntry entry, boolean isMove){
        uncacheDocument(entry.getDocument());
        if(!isMove){
            entriesById.remove(entry.repositoryId);
            entriesByUrn.remove(entry.urn);
        }
        contentEntries.remove(entry.repositoryId);
    }
    /**
     * Returns a readable "unknown id" text instead of null when the original is missing, because
     * the value only goes into a display field.
     */
    private String getDocumentLocation(String id) {
        RepositoryEntry entry = originalDocuments.findEntryById(id);
        if(entry == null)
            return "unknown id "+id;
        String location = originalDocuments.getFilePath(entry.repositoryId, entry);
        return originalDocuments.store.getAbsolutePath(location);
    }
    /**
     * A document is loaded once and kept on its entry. After a failed load, loadFailed makes later
     * calls return null without reading the file again. The read is done by the entry's own
     * folder, which owns the file.
     */
    private AnnotatedPluginDocument loadDocument(Map<String, RepositoryEntry> entries, String searchId) throws RepositoryException {
        synchronized(getRoot()){
            RepositoryEntry entry = entries.get(searchId);
            if(entry == null)
                return null;

            AnnotatedPluginDocument doc = entry.getDocument();
            if(!entry.loadFailed && doc == null){
                try{
                    doc = entry.folder.loadEntryDocument(entry);
                    if(doc == null)
                        entry.loadFailed = true;
                    else
                        entry.setDocument(doc);
                }catch(RepositoryException e){
                    entry.loadFailed = true;
                    throw e;
                }
            }
            cacheDocument(doc);
            return doc;
        }
    }
    public AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException {
        try{
            updateUsage(true);
            synchronized(getRoot()){
                return getDocumentByUrn(urn.toString());
            }
        }finally{
            updateUsage(false);
        }
    }
    /**
     * Returns the folder that holds the document anywhere in the repository, or null when the URN
     * is unknown.
     */
    public SearchRequest getFolderForUrn(URN urn) {
        synchronized(getRoot()){
            RepositoryEntry entry = entriesByUrn.get(urn.toString());
            if(entry == null)
                return null;
            return entry.folder;
        }
    }
/**
    Returns whether the subfolders should be included in the results of the query.
*/
    public static boolean includesSubfolders(Query query){
        // Browsing never includes subfolders. Otherwise the Boolean option "includeSubfolders"
        // decides, and subfolders are included when it is not set.
        if(query.isBrowse())
            return false;
        Object include = query.getExtendedOptionValue("includeSubfolders");
        if(include != null)
            return ((Boolean)include).booleanValue();
        return true;
    }
    
    /**
     * Removes this subtree's entries from the shared maps and the cache but leaves each folder's
     * own contents alone, because move and rename replace these instances with freshly loaded
     * ones.
     */
    private void clearEntries(){
        for(RepositoryEntry o : contentEntries.values()){
            RepositoryEntry entry = o;
            uncacheDocument(entry.getDocument());
            entriesByUrn.remove(entry.urn);
            entriesById.remove(entry.repositoryId);
        }
        Iterator<RepositoryNode> it = getChildren().iterator();
        while(it.hasNext()){
            LocalRepositoryAccess child = (LocalRepositoryAccess)it.next();
            child.clearEntries();
        }
        folderViewLoaded = false;
        folderViewDocument = null;
    }
    @Override
    protected void doRename(RepositoryNode node, String newName) throws RepositoryException {
        synchronized(getRoot()){
            LocalRepositoryAccess child = (LocalRepositoryAccess)node;
            try {
                child.reindex(true);
                child.clearEntries();
                String folderName = node.getDisplayName();
                store.renameFolder(folderName, newName);
                LocalRepositoryAccess newfolder = (LocalRepositoryAccess)getChild(newName);
                newfolder.reindex(false);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    // set while this folder is being deleted, so no change events are fired for its contents
    private boolean deleting = false;
    /**
     * Children are emptied first, then this folder's view link is removed and every document
     * deleted. The deleting flag keeps removeDocument and refreshDocuments from firing a content
     * change for each document.
     */
    private void deleteRecursively()throws RepositoryException {
        deleting = true;
        Iterator<RepositoryNode> it = getChildren().iterator();
        while(it.hasNext()){
            LocalRepositoryAccess child = (LocalRepositoryAccess)it.next();
            child.deleteRecursively();
        }
        removeFolderView();
        refreshDocuments();
        deleting = false;
    }
    @Override
    public void doDelete(String name) throws RepositoryException{
        try{
            updateUsage(true);
            LocalRepositoryAccess subfolder = (LocalRepositoryAccess)getChild(name);
            if(subfolder != null)
                subfolder.deleteRecursively();
            try{
                store.deleteFolder(name);
                fireChange(this, NodeChangeListener.ChangeType.CHILD_DELETED);
            }catch(IOException e){
                throw new RepositoryException(e);
            }
        }finally{
            updateUsage(false);
        }
    }

    /**
     * Fails if the document's URN is not in the repository. The write is done by the folder that
     * holds the entry, and the index update is finished even on failure.
     */
    void updateDocument(AnnotatedPluginDocument document, boolean updateYourOriginalDocument, ProgressListener progress) throws RepositoryException {
        synchronized(getRoot()){
            try{
                updateUsage(true);
                RepositoryEntry entry = findEntryFor(document);
                cacheDocument(document);
                entry.folder.updateEntry(entry, document, updateYourOriginalDocument, progress);
            }finally{
                searchIndex.finishUpdate();
                updateUsage(false);
            }
        }
    }

    /**
     * Every document that passes through here is also put in the cache; the lookup is by URN in
     * the shared map.
     */
    private RepositoryEntry findEntryFor(AnnotatedPluginDocument doc) throws RepositoryException{
        cacheDocument(doc);
        URN urn = doc.getURN();
        String id = urn.toString();
        RepositoryEntry entry = entriesByUrn.get(id);
        if(entry == null){
            throw new RepositoryException("Can't find document entry for "+doc.getName()+". The document has probably been deleted.");
        }
        return entry;
    }

    /**
     * Only folders under projects or search results are indexed; the originals, reference-only and
     * other hidden folders are not.
     */
    boolean isIndexed(){
        return isInSystemFolder();
    }

    
    /**
     * The message includes the full text of the failing file, or the reason it could not be read.
     */
    private String buildCorruptMessage(RepositoryEntry entry, String documentName) {
        String failedFile = store.getAbsolutePath(getEntryPath(entry));
        String contents;
        try {
            contents = FileUtilities.getTextFromFile(new File(failedFile));
        }catch(IOException e){
            e.printStackTrace();
            contents = "Could not read file "+ failedFile +" Reason:"+e.getMessage();
        }
        return "\n\nUnfortunately " + (documentName != null ? "the document called '" + documentName + "'" : "this document") + " has become corrupted and can no longer be viewed. " +
                "Please email this message to " + Program.errorEmail() + " so we can fix the problem.\n\n\n" +
                contents;
    }

    /**
     * When asked, the original plugin XML is replaced first. The annotated file is then written
     * again: its name changes only when the unread flag changes, and the counts follow the flag.
     * References are compared as sets: each one dropped loses a count and each one added gains
     * one. Example: old {A, B} and new {B, C} give A -1 and C +1.
     */
    private void updateEntry(RepositoryEntry entry, AnnotatedPluginDocument document, boolean updateYourOriginalDocument, ProgressListener progress) throws RepositoryException{
        synchronized(getRoot()){
            String entryId = entry.repositoryId;
            Logs.fine("update document("+entryId+"),"+document.isUnread());
            //we replace the data in the original document if requested
            if(updateYourOriginalDocument){
                String originalDoc = entry.originalRepositoryId;
                if(originalDoc == null){
                    throw new RepositoryException("document does not have an original repository ID");
                }
                PluginDocument embed = document.getDocumentOrNull();
                if(embed == null){
                    throw new RepositoryException("internal document is null when updating document");
                }
                Element newXml = embed.toXML();
                getOrCreateFolder("originalDocuments").replaceElement(originalDoc, newXml, progress);
            }

            //update the annotated document
            try {
                String path = getPath();
                if(isIndexed()){
                    // Removed from the index before writing and added back after, so the index
                    // reflects the new content; if the write throws, the document stays out of the
                    // index.
                    searchIndex.removeFromIndex(entryId);
                }
                Element xml = document.toXMLExcludingInternalPluginDocument();
                if(entry.originalRepositoryId == null){
                    String msg = buildCorruptMessage(entry, document.getName());
                    throw new RepositoryException(msg);                    
                }
                xml.setAttribute("originalDocumentRepositoryID", entry.originalRepositoryId);
                writeElement(entryId, xml, document.isUnread(), entry.referenceCount, entry.compression, entry.unread, entry.referenceCount, entry.compression, ProgressListener.EMPTY);
                if(isIndexed()){
                    searchIndex.addToIndex(document, path, entryId);
                }
                if(entry.unread && !document.isUnread()){
                       addCount(-1);
                   }
                if(!entry.unread && document.isUnread()){
                    addCount(1);
                }
                entry.unread = document.isUnread();
                Set<URN> oldReferences = entry.getReferencedDocuments();

                Set<URN> references = document.getReferencedDocuments();
                entry.setReferencedDocuments(references);
                Set<URN> dropped = new HashSet<URN>(oldReferences);
                dropped.removeAll(references);
                Set<URN> added = new LinkedHashSet<URN>(references);
                added.removeAll(oldReferences);

                for(URN urn : dropped){
                    adjustReferenceCount(urn.toString(), -1);
                }
                for(URN urn : added){
                    adjustReferenceCount(urn.toString(), +1);
                }

            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            fireDocumentChanged(document);
        }
    }
    public int getIndexedCount() {
    	// Passes on the search index's countUnindexed(true) result.
    	return getSearchIndex().countUnindexed(true);
    }
    private void prepareWrite(){
    }

    /**
     * The removal is done by the folder that holds the entry, with finallyDeleting true, so files
     * and originals are released.
     */
    public void deleteDocument(AnnotatedPluginDocument document) throws RepositoryException{
        try{
            updateUsage(true);
            synchronized(getRoot()){
                RepositoryEntry entry = findEntryFor(document);
                entry.folder.removeDocument(entry, document, true);

            }
        }finally{
            searchIndex.finishUpdate();
            updateUsage(false);
        }
    }

/**
    Adds the document to the folder of referenced documents and returns the added document.
*/
    private AnnotatedPluginDocument importDocument(AnnotatedPluginDocument doc, ProgressListener progress) throws RepositoryException {
        LocalRepositoryAccess referenceOnly = getReferencedFolder();
        return referenceOnly.addDocument(doc, progress);
    }
    
    /**
     * A document that other documents still refer to is not deleted but moved to the
     * reference-only folder. When finallyDeleting is false, as in a move, the files and the
     * original stay and only this folder's bookkeeping is removed.
     */
    private void removeDocument(RepositoryEntry entry, AnnotatedPluginDocument doc, boolean finallyDeleting) throws RepositoryException{
        synchronized(getRoot()){
            if(finallyDeleting && entry.referenceCount > 0 && entry.folder != getReferencedFolder()){
                moveEntry(entry, doc, getReferencedFolder());
                return;
             }
            Logs.fine("remove document");
            prepareWrite();
                try{
                if(finallyDeleting){
                    deleteEntryFiles(entry.repositoryId, entry);
                    // Releasing the original also drops one reference from each document this one
                    // refers to, and that may delete documents held only in the reference-only
                    // folder.
                    originalDocuments.removeOriginalDocument(entry.originalRepositoryId, doc.getReferencedDocuments());
                }
                removeEntry(entry, !finallyDeleting);
                if(entry.unread){
                    addCount(-1);
                }
                addSize(-1);
                if(isIndexed()){
                    searchIndex.removeFromIndex(entry.repositoryId);
                }
                // The folder view belongs to the entry's folder, which can differ from this
                // instance when removeDocument was called through another folder.
                FolderViewDocument folderView = entry.folder.getFolderView();
                if(folderView != null){
                    URN urn;
                    try {
                        urn = new URN(entry.urn);
                    } catch (MalformedURNException e) {
                        throw new RuntimeException(e);
                    }
                    folderView.getFolderView().removeDocumentProperties(urn);
                    entry.folder.getFolderViewDocument().saveDocument();
                }
            }catch(IOException e){
                throw new RepositoryException(e);
            }
            fireDocumentRemoved(doc);
        }
        if(!deleting){
            fireChange(this, NodeChangeListener.ChangeType.CONTENT_CHANGED);
        }
    }
    /**
     * Works on a copy because each deletion removes entries from contentEntries. Special elements
     * are only dropped from memory and their files stay; a document that fails to load gives null
     * and is skipped, so its entry stays.
     */
    public void refreshDocuments() throws RepositoryException{
        synchronized(getRoot()){
            prepareWrite();
            List<RepositoryEntry> entries = new ArrayList<RepositoryEntry>(contentEntries.values());
            for(RepositoryEntry entry : entries){
                if(entry.repositoryId.startsWith("special_element_")){
                    removeEntry(entry,true);
                }else{
                    AnnotatedPluginDocument document = getDocumentById(entry.repositoryId);
                    if(document != null){
                        deleteDocument(document);
                    }
                }
            }
            fireRefresh();
        }
        if(!deleting){
            fireChange(this, NodeChangeListener.ChangeType.CONTENT_CHANGED);
        }
    }


    /////////////// elements ///////////////////    
    /**
        @param id - the repository ID of the original document
        @return the XML data for the document with this ID
    */
    public Element getOriginalElement(String id, ProgressListener progress) throws RepositoryException{
        // Originals always live in the root's originalDocuments folder, whichever folder this is
        // called on.
        try{
            updateUsage(true);
            return getOrCreateFolder("originalDocuments").getElementWithProgress(id, progress);
        }finally{
            updateUsage(false);
        }
    }
    /**
     * With originalOnly set, a checked folder lists only its special elements, under their short
     * names, while unchecked folders list every ID.
     */
    public String[] listDocumentIds() throws RepositoryException{
        try{
            updateUsage(true);
            synchronized(getRoot()){
                return listIds(null, false, false, true);
            }
        }finally{
            updateUsage(false);
        }
    }
/**
    @return the element stored by the given id.
*/
    public Element getChildNode(String id) throws RepositoryException{
        // Throws rather than returning null when the ID is unknown.
        return getElementWithProgress(id, ProgressListener.EMPTY);
    }
    /**
     * Special elements are searched first, so a short name given to putElement finds its stored
     * entry. The missing-ID error for the originals folder names the data directory, as a hint
     * that its data was not copied.
     */
    public Element getElementWithProgress(String id, ProgressListener progress) throws RepositoryException{
        try{
            updateUsage(true);
            synchronized(getRoot()){
                RepositoryEntry entry = findEntryById(id);
                if(entry == null){
                    String err;
                    if(isOriginalDocumentsFolder()){
                        File dir = DataDirectory.getUserDataDirectory();
                        
                        String dirName = dir.getName();
                        String absoluteDirName;
                        try {
                            absoluteDirName = dir.getCanonicalPath();
                        } catch(IOException ex) {
                            absoluteDirName = DataDirectory.getUserDataDirectory().getAbsolutePath();
                        }
                        err = "Can't find document data (ID="+id+") in folder "+absoluteDirName+"/.localDatabase/"+
                                "data"+"/"+"originalDocuments"+". " +
                            "If you have copied your data from another location, make sure you copied the entire '"+dirName+"' folder";
                    }else{
                        err = "ID =" + id +" does not exist. It has probably been deleted.";
                    }
                    throw new RepositoryException(err);
                }
                String fileName = getEntryPath(entry);
                try {
                    return readElement(fileName, progress, entry.compression);
                } catch (IOException e) {
                    throw new RepositoryException(e);
                } catch (JDOMException e) {
                    throw new RepositoryException(e);
                }
            }
        }finally{
            updateUsage(false);
        }
    }
    /**
        @return a repository folder with this name.
        If there isn't one, this will silently succeed in creating one.
    */
    public SearchRequest getOrCreateFolder(String name) throws RepositoryException{
        // Looks only among the root's children, so a name always means a top-level folder, which
        // is created if missing.
        try{
            updateUsage(true);
            LocalRepositoryAccess child = (LocalRepositoryAccess)root.getChild(name);
            if(child != null)
                return child;
            return root.getOrCreateChild (name);
        }finally{
            updateUsage(false);
        }
    }
    /**
     * The file keeps its name, because the unread flag, count and compression passed as new and
     * old are the same.
     */
    public void replaceElement(String id, Element xml, ProgressListener progress) throws RepositoryException{
        try{
            updateUsage(true);
            synchronized(getRoot()){
                try{
                    RepositoryEntry entry = findEntryById(id);
                    if(entry == null)
                        throw new RepositoryException(id+" is not in the repository. Can't update it.");
                    writeElement(entry.repositoryId, xml, entry.unread, entry.referenceCount, entry.compression, entry.unread, entry.referenceCount, entry.compression, progress);
                }catch(IOException e){
                    throw new RepositoryException(e);
                }
            }
        }finally{
            updateUsage(false);
        }
    }
    /**
     * The entry goes only into this folder's contents, never into the shared maps, and its URN
     * field holds the base name. Originals and special elements are made this way.
     */
    private String createEntry(Element xml, String fileBaseName, boolean unread, int referenceCount, Compression fileCompression, ProgressListener progress) throws RepositoryException{
        String id = storeElement(xml, fileBaseName, unread, referenceCount, fileCompression, progress);
        RepositoryEntry entry = new RepositoryEntry(this, id, fileBaseName, unread, referenceCount, fileCompression);
        contentEntries.put(id, entry);
        return id;
    }
    /**
        stores an element in the repository with the given id, replacing the existing document if it exists.
    */
    public void putElement(String id, Element xml, ProgressListener progress) throws RepositoryException {
        // A new short ID is wrapped in markers, and storeElement then adds the unique suffix.
        // Example: "FolderViewDocument" is stored as
        // "special_element_FolderViewDocument_end_special" plus "." and the time and counter. An
        // ID that already exists is replaced in place.
        try{
            updateUsage(true);
            synchronized(getRoot()){
                if(isOriginalDocumentsFolder()){
                    throw new IllegalArgumentException("original documents are reference counted, can't use this function.");
                }
                RepositoryEntry entry = findEntryById(id);
                if(entry != null){
                    replaceElement(id, xml, progress);
                    return;
                }
                id = "special_element_"+id+"_end_special";
                createEntry(xml, id, false, 0, Compression.NONE, progress);
            }
        }finally{
            updateUsage(false);
        }
    }
    /**
        Adds an element with a newly generated unique ID and returns that ID.
    */
    public String addElement(Element xml, ProgressListener progress) throws RepositoryException{
        // The ID comes from nextUniqueId, so putElement normally creates a new special element.
        try{
            updateUsage(true);
            String id = nextUniqueId();
            putElement(id, xml, progress);
            return id;
        }finally{
            updateUsage(false);
        }
    }
    /**
     * Scans every key for the wrapped form before trying an exact match. The end marker stops a
     * prefix clash: "Foo" matches "special_element_Foo_end_special.1.0" but not
     * "special_element_FooBar_end_special.1.0".
     */
    private RepositoryEntry findEntryById(String id){
        String specialId = "special_element_"+id+"_end_special";
        for(String idi : contentEntries.keySet()){
            if(idi.startsWith(specialId)){
                return contentEntries.get(idi);
            }
        }
        return contentEntries.get(id);
    }
/**
    Removes the element for this given id, or throws a RepositoryException if no such element exists
    @param id the repository id
    @throws RepositoryException an error occured reading or writing from or to the underlying storage.
*/
    public void removeElement(String id) throws RepositoryException {
        // Only the files and this folder's contents are touched; the shared maps and counts are
        // left alone, which fits the special elements and originals that pass through here.
        try{
            updateUsage(true);
            synchronized(getRoot()){
                try{
                    RepositoryEntry entry = findEntryById(id);
                    if(entry == null)
                        throw new RepositoryException(id+" is not in the repository. Can't remove it.");
                    deleteEntryFiles(entry.repositoryId, entry);
                    contentEntries.remove(entry.repositoryId);
                }catch(IOException e){
                    throw new RepositoryException(e);
                }
            }
        }finally{
            updateUsage(false);
        }
    }

    //////////////// reference counting //////////////////
    private void adjustReferenceCount(String urn, int adjustment) throws RepositoryException {
        // Counts live in file names, so each change renames the file. Example: "x.ref2.xml"
        // becomes "x.ref3.xml" after +1. A URN not yet stored is first imported into the
        // reference-only folder when the count goes up. A count below zero is clamped to zero, and
        // a document in the reference-only folder whose count reaches zero is deleted.
        synchronized(getRoot()){
            RepositoryEntry entry = entriesByUrn.get(urn);
            if(entry == null && adjustment > 0){
                try {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(new URN(urn));
                    if(doc != null){
                        importDocument(doc, ProgressListener.EMPTY);
                        entry = entriesByUrn.get(urn);
                    }
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    Logs.warning("can't find document entry for "+urn+","+e.getMessage());
                    return;
                }
            }
            if(entry == null){
                if(!Program.isRunningFromADistribution()){
                    throw new IllegalStateException("Can't find urn "+urn+" with adjustment="+adjustment +
                            ". This should not happen on fresh databases. " +
                            "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                            "If you see this running on a recent database please log the crash. If you see this when running " +
                            "on an old database, just ignore this error. Sorry for bothering you.");
                }
                Logs.warning("can't find document entry for "+urn);
                return;
            }
            String oldFileName = getFilePath(entry.repositoryId, entry);
            int oldRefCount = entry.referenceCount;
            entry.referenceCount += adjustment;
            if(entry.referenceCount < 0){
                Logs.warning("reference count for "+urn+" below 0 = "+entry.referenceCount);
                if(!Program.isRunningFromADistribution()){
                    throw new IllegalStateException("referenceCount<0. with adjustment="+adjustment +
                            ". This should not happen on fresh databases. " +
                            "(Those created after 22/11/2007 or those created using 3.6 or later - after bug 4334 was fixed). " +
                            "If you see this running on a recent database please log the crash. If you see this when running " +
                            "on an old database, just ignore this error. Sorry for bothering you.");
                }
                entry.referenceCount = 0;
            }
            if(entry.referenceCount == 0 && entry.folder == getReferencedFolder()){
                //it's in the reference only folder
                entry.referenceCount = oldRefCount; //so it can be removed.
                AnnotatedPluginDocument doc = getDocumentById(entry.repositoryId);
                if(doc != null){
                    deleteDocument(doc);
                }
                return;
            }
            String newFileName = getFilePath(entry.repositoryId, entry);
                try {
                    if(entry.folder.store.exists(oldFileName)){
                        entry.folder.store.renameFile(oldFileName, newFileName);
                    }else{
                        Logs.warning("can't find "+oldFileName);
                    }
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
        }
    }
    /**
     * Originals are always stored read and with count 1, so the file name is rebuilt with those
     * values. Entries with count 0 are left in place and only logged.
     */
    private void removeOriginalDocument(String documentRepositoryID, Set<URN> referencedDocuments) throws RepositoryException {
        synchronized(getRoot()){
            try {
                RepositoryEntry entry = contentEntries.get(documentRepositoryID);
                if(entry == null){
                    Logs.warning("can't find original document entry ="+documentRepositoryID);
                    return;
                }
                if(entry.referenceCount == 0){
                    Logs.warning("not removing the original document ="+documentRepositoryID+" since it has reference count zero. Probably created using old version.");
                    return;
                }
                String name = buildFileName(documentRepositoryID, false, 1, entry.compression);
                store.deleteFile(name);
                contentEntries.remove(documentRepositoryID);
                for(URN urn : referencedDocuments){
                    adjustReferenceCount(urn.toString(), -1);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RepositoryException(e);
            }
        }
    }
    /**
     * The first tenth of the progress measures the XML length and the rest covers the write.
     * Originals over 10000 characters are zipped. Example: 25000 characters gives a ZIP file whose
     * name ends ".ref1.xml.zip". Each referenced document gains one reference.
     */
    private String storeOriginalDocument(Element xml, String documentRepositoryID, Set<URN> referencedDocuments, ProgressListener progress) throws RepositoryException{
        String id;
        synchronized(getRoot()){
            //scale for 0 -> 1 and 0 -> 9
            CompositeProgressListener composite = new CompositeProgressListener(progress, 1, 9);
            int length = (int)Utils.elementToStringLength(xml, composite);
            composite.beginNextSubtask();
            Compression fileCompression = length > 10 * 1000 ? Compression.ZIP : Compression.NONE;
            id = originalDocuments.createEntry(xml, documentRepositoryID, false, 1, fileCompression, composite);
            for(URN urn : referencedDocuments){
                adjustReferenceCount(urn.toString(), 1);
            }
        }
        return id;
    }
    /**
     * All top-level folders except originalDocuments and projects, so the reference-only and
     * search results folders are listed too.
     */
    public String[] listUserFolders() throws RepositoryException{
        try{
            updateUsage(true);
            List<String> folders = new ArrayList<String>();
            for(String folderName : root.getChildNames()){
                if(folderName.equals("originalDocuments"))
                    continue;
                if(folderName.equals("projects"))
                    continue;
                folders.add(folderName);
            }
            return folders.toArray(new String[0]);
        }finally{
            updateUsage(false);
        }
    }

/**
    Returns the repository ID encoded in the given file name.
*/    
    private String getRepositoryId(String fileName){
        // Drops the compression, .xml, .U and .refN parts and decodes what is left.
        return parseFileName(fileName).repositoryId;
    }
    public void createFolderView(AnnotatedPluginDocument folderData, ProgressListener progress) throws RepositoryException {
        // The view document is imported into the reference-only folder and given one reference,
        // which keeps it there. A special element in this folder then records its URN. Only one
        // view is allowed per folder.
        synchronized(getRoot()){
            if(getFolderViewDocument() != null){
                throw new RepositoryException("Folder already has a folder view document");
            }
            //now add it to the repository first
            folderViewDocument = importDocument(folderData, progress);
            folderViewDocument.setDatabase(getDatabaseService());
            String urn = folderViewDocument.getURN().toString();
            adjustReferenceCount(urn, 1);
            Element xml = new Element("folderDoc");
            xml.setAttribute("urn", urn);

            //now put that document entry xml reference in the folder
            putElement("FolderViewDocument", xml, ProgressListener.EMPTY);
            this.folderViewLoaded = true;
        }
    }
    public AnnotatedPluginDocument getFolderViewDocument(){
        // The lookup is tried only once per load, since the flag is set before reading. A folder
        // without the view element makes getChildNode throw, and that gives null.
        synchronized(getRoot()){
            if(folderViewLoaded)
                return folderViewDocument;
            folderViewLoaded = true;
            try{
                Element xml = getChildNode("FolderViewDocument");
                if(xml == null)
                    return folderViewDocument;
                String urnStr = xml.getAttributeValue("urn");
                if(urnStr!=null){
                    folderViewDocument = getDocumentByUrn(urnStr);
                    if(folderViewDocument != null){
                        folderViewDocument.setDatabase(getDatabaseService());
                    }
                }
            }catch(RepositoryException e){
                return null;
            }
            return folderViewDocument;
        }
    }
    /**
     * Each step's errors are printed and ignored, so a folder being deleted always ends up with no
     * view; dropping the reference can delete the view document from the reference-only folder.
     */
    private void removeFolderView(){
        synchronized(getRoot()){
            String urn = null;
            Element xml;
            try{
                xml = getChildNode("FolderViewDocument");
            }catch(RepositoryException e){
                return;
            }
            if(xml != null){
                urn = xml.getAttributeValue("urn");
                if(urn != null){
                    try {
                        adjustReferenceCount(urn, -1);
                    } catch (RepositoryException e) {
                        e.printStackTrace();
                        //continue
                    }
                }
            }
            try {
                removeElement("FolderViewDocument");
            } catch (RepositoryException e1) {
                e1.printStackTrace();
                //continue
            }
            folderViewDocument = null;
        }
    }

    /**
     * Null when there is no view document, when its class is not a FolderViewDocument, or when it
     * fails to load.
     */
    public FolderViewDocument getFolderView() {
        try {
            AnnotatedPluginDocument document = getFolderViewDocument();
            if (document == null || !FolderViewDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return null;
            }
            return (FolderViewDocument)document.getDocument();
        } catch (DocumentOperationException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Fields left unset by parseFileName keep their defaults: read, count 0 and no compression.
     */
    private static class FileNameParseResult{
        public String repositoryId;
        public boolean unread;
        public int referenceCount;
        public Compression compression = Compression.NONE;
        @Override
        public String toString(){
            return "FileNameParseResult(repositoryID=\""+repositoryId+"\", "+(unread ? "un" : "")+"read, "+referenceCount+" reference(s))";
        }
    }
    /**
     * Undoes buildFileName in reverse order: compression, .xml, .U, then a trailing .refN.
     * Example: "abc.ref3.U.xml.zip" gives ZIP, unread, count 3 and "abc". A name like "abc.17.0"
     * has trailing digits but no ".ref" before them, so it is kept whole. Names of four characters
     * or fewer are never checked for a count.
     */
    private FileNameParseResult parseFileName(String name){
        FileNameParseResult result = new FileNameParseResult();
        if(name.endsWith(".zip")){
            result.compression = Compression.ZIP;
            name = name.substring(0, name.length()-4);
        }else if(name.endsWith(".gz")){
            result.compression = Compression.GZIP;
            name = name.substring(0, name.length()-3);
        }
        if(name.endsWith(".xml")){
            name = name.substring(0, name.length()-4);
        }
        if(name.endsWith(".U")){
            name = name.substring(0, name.length()-2);
            result.unread = true;
        }
        int end=name.length()-1;
        while(end > 3 && Character.isDigit(name.charAt(end)))
            end--;
        if(end > 3){
          String body = name.substring(end-3, end+1);
          if(body.equals(".ref")){
            String suffix = name.substring(end+1);
            name = name.substring(0, end-3);
            try{
                result.referenceCount = Integer.parseInt(suffix);
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
          }
        }
        result.repositoryId = Utils.fileNameDecode(name);
        return result;
    }
    private String encodeFileName(String name){
        return Utils.fileNameEncode(name);
    }
    /**
     * The same ID can sit under different names over time, because the name depends on the entry's
     * current flags and count.
     */
    private String getFilePath(String repositoryID, RepositoryEntry entry){
        return buildFileName(repositoryID, entry.unread, entry.referenceCount, entry.compression);
    }
    private String getEntryPath(RepositoryEntry entry){
        return getFilePath(entry.repositoryId, entry);
    }
    /**
     * Order: encoded ID, ".refN" only when N is above 0, ".U" when unread, ".xml", then ".zip" or
     * ".gz". Example: unread, count 2 and GZIP give "<encoded id>.ref2.U.xml.gz".
     */
    private String buildFileName(String repositoryID, boolean unread, int referenceCount, Compression fileCompression){
        String id = encodeFileName(repositoryID);
        if(referenceCount > 0)
            id = id + ".ref" + referenceCount;
        if(unread)
            id = id+".U";
        id += ".xml";
        if(fileCompression == Compression.ZIP)
            id += ".zip";
        if(fileCompression == Compression.GZIP)
            id += ".gz";
        return id;
    }
/**
    Loads an annotated plugin document with the given repository ID.
    @return an AnnotatedPluginDocument with the given repository ID, or null if the document could not be loaded.
*/
    private AnnotatedPluginDocument loadEntryDocument(final RepositoryEntry entry) throws RepositoryException {
        // The original's ID is recorded on the entry once the file is read. The document gets a
        // provider that loads the plugin XML only when asked, and a missing attribute turns into a
        // corrupt-document error at that point. XML that cannot be turned into a document is
        // reported and gives null, which loadDocument marks as a failed load.
        String fileName = getFilePath(entry.repositoryId, entry);
        synchronized(getRoot()){
            try{
                Element xml = readElement(fileName, ProgressListener.EMPTY, entry.compression);

                if(xml == null)
                    return null;
                final String originalRepositoryID = xml.getAttributeValue("originalDocumentRepositoryID");
                entry.originalRepositoryId = originalRepositoryID; //reassign now we know

                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(xml, new ElementProvider(){
                    public Element getElement(ProgressListener progress) throws IOException {
                        if(originalRepositoryID == null){
                            String msg = buildCorruptMessage(entry, null);
                            throw new IOException(msg);
                        }
                        try{
                            return getOriginalElement(originalRepositoryID, progress);
                        }catch(RepositoryException e){
                            e.printStackTrace();
                            throw new IOException(e.getMessage());
                        }
                    }
                }, false);
                if(doc == null){
                    return null;
                }
                doc.setTemporaryFieldValue("annotatedDocumentLocation", store.getAbsolutePath(fileName));
                doc.setTemporaryFieldValue("pluginDocumentLocation", getDocumentLocation(originalRepositoryID));
                return doc;
            } catch (IOException e) {
                throw new RepositoryException(e);
            }catch (JDOMException e) {
                throw new RepositoryException(e);
            } catch (XMLSerializationException e) {
                reportLoadError("Failed to load file " + store.getAbsolutePath(fileName), e);
                return null;
            }
        }
    }
    /**
     * Set by the first load error, so only that one is shown in a dialog; later errors are only
     * logged.
     */
    private static AtomicBoolean errorShown = new AtomicBoolean(false);
    private static void reportLoadError(final String message, final Exception e){
        Logs.warning(message);
        e.printStackTrace();
        if(errorShown.getAndSet(true))
            return;
        // The dialog is shown on the Swing event thread, because loads run on other threads.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                ErrorUtilities.displayExceptionMessage(message, e);
            }
        });
    }
    /**
     * Definition, agent and original-document folders are not checked: their entries skip the
     * shared maps and the duplicate checks, and listIds treats them differently.
     */
    private boolean isCheckedFolder(){
        String path = getPath();
        return !(path.equals("data/annotationDefinitions") || path.equals("data/agents") || path.equals("data/originalDocuments"));
    }
    /**
     * In checked folders, originalOnly returns only special elements, stripped to their short
     * names, and otherwise only regular IDs. Unchecked folders return every ID, with special ones
     * stripped. The listener is registered under the same root lock as the listing, so a
     * concurrent add, which also takes that lock, is either listed already or reported to it. The
     * set removes duplicates across subfolders.
     */
    protected String[] listIds(RepositoryListener listener, boolean persist, boolean recursive, boolean originalOnly){
        boolean onCheckedFolder = isInSystemFolder();
        boolean checked = isCheckedFolder();
        Set<String> list = new HashSet<String>();
        synchronized(getRoot()){
            if(listener!=null)
                addListener(listener, persist);
            for(String id : contentEntries.keySet()){
                if(checked){
                    if(id.startsWith("special_element_")){
                        if(!originalOnly)
                            continue;
                        if(id.contains("_end_special")){
                            id = id.substring("special_element_".length(), id.indexOf("_end_special"));
                        }
                    }else if(originalOnly){
                        continue;
                    }
                }else{
                    if(id.startsWith("special_element_")){
                        if(id.contains("_end_special")){
                            id = id.substring("special_element_".length(), id.indexOf("_end_special"));
                        }
                    }
                }
                list.add(id);
            }
        }
        if(recursive){
            for(RepositoryNode o : getChildren()){
                LocalRepositoryAccess child = (LocalRepositoryAccess)o;
                String[] childIds = child.listIds(listener, persist, true, originalOnly);
                for(String id : childIds){
                    // Child IDs are filtered again only when this folder lies in a system folder;
                    // this applies to IDs that still carry the special prefix, such as ones
                    // without the end marker.
                    if(onCheckedFolder){
                        if(id.startsWith("special_element_")){
                            if(!originalOnly)
                                continue;
                        }else{
                            if(originalOnly)
                                continue;
                        }
                    }
                    list.add(id);
                }
            }
        }
        return list.toArray(new String[0]);
    }
/** 
    Repairs the files in the folder: leftover .new files are deleted, and each file with a .old file is restored
    from it, deleting any other files with the same repository ID.
    @param fileRoots the file name endings to recover
    @throws IOException if the files can't be read, deleted or renamed
    @return the names of the recovered files that should be loaded into the database
*/
    protected String[] recoverFiles(String[] fileRoots) throws IOException {
        // For each ending: every .new file is deleted, and files with the plain ending are
        // collected. Then each .old file wins over any collected file that starts with the same
        // encoded ID and is renamed back. Example: "abc.xml.new", "abc.xml" and "abc.U.xml.old"
        // leave only "abc.U.xml".
        synchronized(getRoot()){
            List<String> fileSet = new ArrayList<String>();
            String[] dirFileList = store.listFiles(null, null);
            for(String fileRoot : fileRoots){
                String oldFile = fileRoot+".old";
                String newFile = fileRoot+".new";
                for(String file : dirFileList){
                    if(file.endsWith(newFile)){
                        deleteIfExists(store, file);
                    }else if(!file.endsWith(oldFile) && file.endsWith(fileRoot)){
                        fileSet.add(file);
                    }
                }
    
                for(String file : dirFileList){
                    if(!file.endsWith(oldFile))
                        continue;
                    // Removes the four characters of ".old" to get back the name the file had
                    // before the write.
                    file = file.substring(0, file.length() - 4);
                    String base = encodeFileName(getRepositoryId(file));
                    List<String> foundFiles = new ArrayList<String>();
                    for (String aFileSet : fileSet) {
                        String re = aFileSet;
                        if (re.startsWith(base)) {
                            deleteIfExists(store, re);
                            foundFiles.add(re);
                        }
                    }
                    fileSet.removeAll(foundFiles);
                    renameFile(store, file+".old", file);
                    fileSet.add(file);            
                }
            }
            return fileSet.toArray(new String[0]);
        }
    }
    DirectoryRepository getSearchIndex(){
        return searchIndex;
    }
    /**
     * A second call throws. The index and event thread stop first. If the index has not stopped,
     * this waits in 100 ms steps until no operation marks the repository as in use.
     */
    public void shutdown(){
        if(isShutdown())
            throw new IllegalStateException("already shutting down");
        searchIndex.shutdown();
        setShutdown(true);
        firingThread.shutdown();
        if(searchIndex.isStopped())
            return;
        while(isInUse()){
            Logs.temp("database still busy - delaying shutdown");
            ThreadUtilities.sleep(100);
        }
    }
    public void pauseIndexing(){
        searchIndex.pause();
    }
    public boolean isIndexing(){
        return searchIndex.isIndexing();
    }
    @Override
    public String toString(){
        return getPath();
    }

//////////// listeners /////////////////
    private final WeakReferenceList<RepositoryListener> weakListeners = new WeakReferenceList<RepositoryListener>();
    private final List<RepositoryListener> listeners2 = new ArrayList<RepositoryListener>();
    /**
     * Local listeners also hear events from every descendant folder, because getAllListeners
     * collects them from each ancestor.
     */
    private final List<RepositoryListener> localListeners = new ArrayList<RepositoryListener>();
    /**
     * Counts listener calls queued on the event thread but not yet run.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger(0);
    private LocalDatabaseService databaseService;
	
    void addListener(RepositoryListener listener, boolean persist){
        synchronized(getRoot()){
            if(persist)
                weakListeners.add(listener);
            else
                listeners2.add(listener);
        }
    }
    
    void addLocalListener(RepositoryListener listener) {
        synchronized(getRoot()){
            localListeners.add(listener);
        }
    }    
    /**
     * Removes the listener from all three lists here and in every loaded descendant, whichever way
     * it was registered.
     */
    void removeListener(RepositoryListener listener){
        synchronized(getRoot()){
            listeners2.remove(listener);
            weakListeners.remove(listener);
            localListeners.remove(listener);
        }
        for(RepositoryNode o : getChildren()){
            LocalRepositoryAccess child = (LocalRepositoryAccess)o;
            child.removeListener(listener);
        }
    }
    /**
     * Example: a local listener on projects is included for an event in projects/a/b, while
     * ordinary listeners on projects are not.
     */
    private List<RepositoryListener> getAllListeners(){
        List<RepositoryListener> allListeners = weakListeners.toList();
        allListeners.addAll(listeners2);

        LocalRepositoryAccess ancestor = this;
        while(ancestor != null){
            allListeners.addAll(ancestor.localListeners);
            ancestor = ancestor.parent2;
        }
        return allListeners;
    }
    /**
     * The listener list is taken when the event is fired, so a listener added later does not get
     * this event; delivery runs on the shared event thread.
     */
    private void fireDocumentAdded(final AnnotatedPluginDocument document){
        final List<RepositoryListener> listeners = getAllListeners();
        pendingTasks.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for (RepositoryListener listener1 : listeners) {
                    listener1.documentAdded(document);
                }
                pendingTasks.addAndGet(-listeners.size());
            }
        });
    }
    /**
     * Same queueing as fireDocumentAdded: the listeners are collected now and called later on the
     * event thread.
     */
    private void fireDocumentChanged(final AnnotatedPluginDocument document){
        final List<RepositoryListener> listeners = getAllListeners();
        pendingTasks.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for (RepositoryListener listener1 : listeners) {
                    listener1.documentChanged(document);
                }
                pendingTasks.addAndGet(-listeners.size());
            }
        });
    }
    /**
     * Same queueing as fireDocumentAdded, used for final deletions and for the remove half of a
     * move.
     */
    private void fireDocumentRemoved(final AnnotatedPluginDocument document){
        final List<RepositoryListener> listeners = getAllListeners();
        pendingTasks.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for (RepositoryListener listener1 : listeners) {
                    listener1.documentRemoved(document);
                }
                pendingTasks.addAndGet(-listeners.size());
            }
        });
    }
    /**
     * Sent once after refreshDocuments has removed every entry, so listeners can reload the whole
     * folder.
     */
    private void fireRefresh(){
        final List<RepositoryListener> listeners = getAllListeners();
        pendingTasks.addAndGet(listeners.size());
        firingThread.invokeLater(new Runnable(){
            public void run(){
                for (RepositoryListener listener1 : listeners) {
                    listener1.documentsRefreshed();
                }
                pendingTasks.addAndGet(-listeners.size());
            }
        });
    }
//////////////////

    public boolean isDescendant(SearchRequest child){
        // Walks up from the given folder's parent, so a folder is not its own descendant.
        SearchRequest parent = child.getParent();
        while(parent != null){
            if(parent == this)
                return true;
            parent = parent.getParent();
        }
        return false;
    }
    public void search(Query query, RetrieveCallback callback, URN[] folderURNs, WritableDatabaseService.SearchResultPropertiesAdjuster resultsAdjuster) throws DatabaseServiceException {
        // New searches are refused once shutdown has begun.
        if(isShutdown())
            throw new DatabaseServiceException("shutting down", false);
        SearchTask task = new SearchTask(this, query, callback, folderURNs, resultsAdjuster);
        task.execute();
    }
    public boolean hasSubfolderResults(Query query) {
        // False for a folder without children or for a browse query; otherwise the query's
        // subfolder option decides.
        if (getChildren().size() == 0) {
            return false;
        }
        if (query.isBrowse()) {
            return false;
        }
        return includesSubfolders(query);
    }
    public LocalDatabaseService getDatabaseService() {
        return databaseService;
    }

    public void setDatabaseService(LocalDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * The file holds XML and is written and read uncompressed through the same .new/.old steps as
     * documents.
     */
    private static String versionFileName = "version.txt";
    /**
     * A missing file, unreadable XML, or a missing or non-numeric attribute all count as version
     * 0.
     */
    private static int readVersion(RepositoryFolders store){
        Element xml;
        try {
            xml = readElementFile(store, versionFileName, ProgressListener.EMPTY, Compression.NONE);
        } catch (IOException e) {
            return 0;
        } catch (JDOMException e) {
            return 0;
        }
        if(xml == null){
            return 0;
        }
        String versionStr = xml.getAttributeValue("version");
        try{
            return Integer.parseInt(versionStr);
        }catch(NumberFormatException e){
            return 0;
        }
    }
    /**
     * A failed write is only printed, so the constructor goes on, and the version is checked again
     * on the next start.
     */
    private static void writeVersion(RepositoryFolders store, int version){
        Element xml = new Element("database");
        xml.setAttribute("version", ""+version);
        try{
            writeElementFile(xml, store, versionFileName, null, Compression.NONE, ProgressListener.EMPTY);
        }catch(IOException e){
            e.printStackTrace();
        }
    }
////////////////

    // rethrows any exception unchanged, also checked ones that are not declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the compiler accepts the throw;
        // writing "throw sneakyThrow(t)" also tells it that the statement never completes.
        throw (T) thrown;
    }

    /**
     * Both totals grow on every readElementFile call, across all folders.
     */
    private static long totalReadTime;
    private static int readCount;

}
