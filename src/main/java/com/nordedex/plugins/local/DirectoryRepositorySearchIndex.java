/*
 * Maintains a Lucene full-text index of the repository's documents. Callers enqueue additions and
 * removals, a low-priority background thread drains that queue into an IndexWriter, and search()
 * closes the writer and queries through an IndexSearcher. The queue, the paused and possibly-wrong
 * flag files, the searchable-field table and the version that built the index are stored in the
 * repository's primary directory, so pending work and state survive a restart. The queue list's
 * monitor guards queue state and the possiblyWrong flag, the instance monitor guards the Lucene
 * writer, reader and searcher, and the searchableFields map guards field registration and
 * listeners. Once indexCorrupt is set, indexing and searching stop until a rebuild recreates the
 * index folder and reindexes it.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.StatusBar;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.Lock;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

/**
 *
 * the internals of the Lucene search index for DirectoryRepository.
 *
 */
class DirectoryRepositorySearchIndex {
    /**
     * Lucene directory over the "index" subfolder; recreateIndex replaces it after deleting and
     * recreating that folder.
     */
    private Directory directory;
    /**
     * Read by the indexer, rebuild and search threads. While it is true, the indexer takes no
     * entries, hasIndexableWork reports no work, flushIndex skips saving, and search offers a
     * rebuild and returns no hits. Any IOException from the Lucene objects sets it, and a
     * successful rebuildIndexNow clears it.
     */
    private AtomicBoolean indexCorrupt = new AtomicBoolean(false);
    /**
     * Opened lazily by openIndexWriter and null while closed; search and flushIndex close it,
     * which commits pending additions and deletions.
     */
    private IndexWriter indexWriter;
    /**
     * Opened lazily by search and reused until a write or flush closes it, so each search after
     * new writes sees a freshly opened index.
     */
    private IndexSearcher indexSearcher;
    private IndexReader indexReader;
    private DirectoryRepository repository;
    /**
     * Holds the index folder plus the pending-queue XML, the searchable-fields XML, the version
     * file and both flag files.
     */
    private FileStore primaryDirectory; 
    /**
     * Notified through registerSearchableField whenever a field is added or its definition
     * changes.
     */
    private WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    static final String INDEX_FOLDER = "index";
    /**
     * Set once by shutdown and polled by the indexer loops, by sleepUnlessShuttingDown and inside
     * the search hit loop so long operations end promptly.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Guarded by the queue monitor. True from the moment the indexer takes the head entry until it
     * has removed or requeued it; waitAndRebuildIndex waits for false so a rebuild never clears
     * the queue under an entry in progress.
     */
    private boolean removingEntry = false;
    private static final String SEARCHABLE_FIELDS_FILE = "searchableFields.XML";
    private static final String VERSION_FILE = "geneiousVersionWhenIndexRebuilt.txt";
    /**
     * Stays null when indexing is disabled, in which case shutdown has nothing to join.
     */
    Thread indexerThread;
    private boolean stopped = false; // set to true if thread.stop() is called.
    /**
     * FIFO of pending additions and removals, processed from the head. Each iteration over it
     * holds its monitor, as a synchronized list requires for iteration.
     */
    private final List<IndexQueueEntry> queue = Collections.synchronizedList(new LinkedList<IndexQueueEntry>());
    /**
     * Set whenever the queue changes and cleared on load or save; savePendingQueue writes only
     * while it is set.
     */
    private boolean queueDirty = false;
    /**
     * Time of the most recent enqueue; the indexer waits until QUIET_PERIOD_MILLIS have passed
     * since it before taking more work.
     */
    private long lastAddTime = 0;

    // making a copy of a very large queue is expensive. above this amount we don't show the user the list of what's in the queue.
    static final int MAX_LISTED_QUEUE = 10000;
    /**
     * used to determine if someone is actively using geneious and it's not a good time for this
     * thread to use the processor.
     */
    private long lastActivityTime;
    /**
     * Loaded from the paused flag file when the indexer starts and flipped from the status-bar
     * click listener, hence volatile.
     */
    private volatile boolean paused;
    /**
     * Three seconds of quiet are needed after both user activity and the last enqueue before
     * indexing continues.
     */
    private static final int QUIET_PERIOD_MILLIS = 3 * 1000;
    /**
     * Duration passed with every status-bar text update.
     */
    private static final int STATUS_UPDATE_MILLIS = 5000;

    /**
     * the minimum memory headroom we try to keep available.
     */
    static int minFreeMemoryMb = 300;

    /**
     * if we fall below minFreeMemoryMb + memoryMarginMb after the last gc, we wait (and eventually force a gc)
     * before continuing
     */
    static int memoryMarginMb = 50;

    /**
     * lastGcCount and gcDeadline hold hasEnoughFreeMemory's state between calls; a gcDeadline of 0
     * means no forced collection is scheduled.
     */
    private long lastGcCount = 0;
    private long gcDeadline = 0;

    /**
     * True while changes to the index are pending.
     * <p/>
     * if true, then the index is still usable (not corrupt).
     * <p/>
     * If true then if we quit unexepectedly it should be rebuilt on startup.
     */
    private boolean possiblyWrong = false;
    /**
     * This flag file exists on disk while possiblyWrong is true, so finding it in initialise means
     * the last run ended with unflushed index changes.
     */
    private static String POSSIBLY_WRONG_FLAG = "index.possibly.wrong";
    private static String PAUSED_FLAG = "index.paused";
    /**
     * Keyed by field code; a later registration with a different definition replaces the earlier
     * one.
     */
    private final Map<String, DocumentField> searchableFields = new HashMap<String, DocumentField>();
    private boolean searchableFieldsChanged = false;
    /**
     * Index documents whose ID ends with this suffix are reported by search under the ID without
     * it.
     */
    private static final String SUMMARY_SUFFIX = ".summary";

    /**
     * Only locates the index directory; lock clearing, flag checks and loading happen in
     * initialise. The clause limit is a static Lucene setting, so it applies to every BooleanQuery
     * in the JVM; 8192 lets wildcard and multi-term queries expand further before TooManyClauses
     * is thrown, which search turns into a user message.
     */
    public DirectoryRepositorySearchIndex(DirectoryRepository repository, FileStore primaryDirectory) throws IOException {
        // make sure our queries can be as complicated as we need
        BooleanQuery.setMaxClauseCount(8192);
        this.primaryDirectory = primaryDirectory;
        this.directory = primaryDirectory.getDirectory(INDEX_FOLDER);
        this.repository = repository;
    }

    /**
     * call this after constructing the repository.  Don't do it in the constructor. It's better to allow the repository
     * to be fully initialised before we go looking for documents.
     */
    public void initialise(boolean forceRebuild) throws IOException {
        // Obtaining and then releasing both Lucene lock names clears locks left by an instance
        // that crashed, before any writer opens.
        obtainAndReleaseLock(directory.makeLock("write.lock"));
        obtainAndReleaseLock(directory.makeLock("commit.lock"));

        // The flag means enqueued changes were not all flushed before the previous exit, so the
        // existing index is treated as corrupt.
        if (flagFileExists(POSSIBLY_WRONG_FLAG)) {
            Log.error("search index may possibly be wrong. This should only happen if there was an unclean shutdown previously while document indexing was in progress.");
            indexCorrupt.set(true);
        }

        // Conflict files in the index folder force a full rebuild even without an explicit
        // request.
        if (!forceRebuild && hasConflictFiles()) {
            forceRebuild = true;
        }

        // A forced rebuild first recreates an empty index synchronously, then reindexes on a
        // background thread only when the repository holds documents. recreateIndex also deletes
        // the searchable-fields file, so the load below has no saved fields to read.
        if (forceRebuild) {
            // assume the index is not corrupt when doing a full rebuild.
            indexCorrupt.set(false);
            recreateIndex();
            if (repository.getDocumentCount(true) > 0) {
                Log.info("rebuilding search index on start-up...");
                startRebuildThread();
            }
        }
        loadSearchableFields();
        // Entries queued before the last exit are appended to the queue so the indexer picks them
        // up.
        loadPendingQueue();
    }

    /**
     * Lowercase "-hostname." fragment that OneDrive puts into the names of conflict files, or null if the host name is unknown
     */
    private static String hostnameSuffix;

    static {
        // Windows reads COMPUTERNAME, other systems HOSTNAME. For example a host "Lab-PC" gives
        // "-lab-pc.", matched against lowercased file names; a missing or empty variable leaves
        // the suffix null and disables that check.
        String hostname = System.getenv(SystemUtilities.isWindows() ? "COMPUTERNAME" : "HOSTNAME");
        if (hostname != null && hostname.length() > 0) {
            hostnameSuffix = "-" + hostname.toLowerCase() + ".";
        }
        else {
            hostnameSuffix = null;
        }
    }

    /**
     * Returns a label for the tool that probably produced a stray file in the index folder, or
     * null for a normal index file. Checks run in order and the first match wins; the label only
     * feeds the log message in hasConflictFiles.
     */
    private static String identifySyncConflictSource(String name) {
        if (name.contains("conflicted copy") || //English
            name.contains("Copia en conflicto") || //Spanish
            name.contains("Copie en conflit") || //French
            name.contains("C\u00f3pia em conflito")) { //Portuguese
            return "DropBox";
        }
        if (name.endsWith(".bts")) {
            return "BitTorrent";
        }
        if (name.contains("Conflicted).")) {
            return "Jottacloud";
        }
        if (name.contains("[Conflict]")) {
            return "Google Drive";
        }
        if (name.contains(" (from")) {
            return "Unknown";
        }
        // Matches names with a tilde after the first dot and a ".tmp" ending, for example
        // "_3.cfs~1.tmp"; the dot must not be the first character.
        if(name.indexOf('.')>0 && name.indexOf('~')>name.indexOf('.') && name.toLowerCase().endsWith(".tmp")) {
            return "Unknown";
        }
        // Only the numbered copies " (1)" to " (4)" are recognised.
        if(name.contains(" (1)") || name.contains(" (2)") || name.contains(" (3)") || name.contains(" (4)")) {
            return "OneDrive";
        }

        // The name is lowercased before comparison, so "_0-LAB-PC.cfs" matches the suffix
        // "-lab-pc.".
        if(hostnameSuffix != null && name.toLowerCase().contains(hostnameSuffix)) { //Requires hostnameSuffix to be lowercase
            return "OneDrive";
        }

        // "-DESKTOP-" is matched case-sensitively, while "conflict-" and "conflict " are matched
        // in any case.
        if(name.contains("-DESKTOP-") || name.toLowerCase().contains("conflict-") || name.toLowerCase().contains("conflict ")) {
            return "Unknown Synchronization Software";
        }

        // "segments" and "segments.gen" are normal index files; any other segments name passes
        // only if everything after the one separator character parses as a base-36 long. For
        // example "segments_a" parses as 10 and passes, while "segments_x.bak" fails on the dot
        // and is reported as a conflict.
        if (name.startsWith("segments") && !name.equals("segments") && !name.equals("segments.gen")) {
            boolean isNewFormat;
            try {
                Long.parseLong(name.substring("segments".length() + 1), 36);
                isNewFormat = true;
            } catch (NumberFormatException e) {
                isNewFormat = false;
            }
            if (!isNewFormat) {
                //Conflict.
                return "Unknown Synchronization Software";
            }
        }
        return null;
    }

    /**
     * Scans only the top level of the index folder and stops at the first conflict file; a missing
     * folder or a null listing counts as no conflict.
     */
    private boolean hasConflictFiles() {
        File f = new File(primaryDirectory.getPath(INDEX_FOLDER));
        if(f.exists()) {
            File[] files = f.listFiles();
            if(files != null) {
                for(File file : files) {
                    String s = identifySyncConflictSource(file.getName());
                    if(s != null) {
                        Log.error("Found " + s + " conflict file which crashes Lucene. Will wipe index and rebuild: " + file);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * obtains and then releases the specified lock, clearing a lock left behind by a previous instance.
     * releasing is retried a few times, running the garbage collector in between.
     */
    static void obtainAndReleaseLock(Lock lock) throws IOException {

        try {
            boolean obtained = lock.obtain();

            if (!obtained) {
                Log.error("Repository write lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
            }
        } catch (IOException e) {
            // An out-of-disk-space failure is recognised by its message text and rethrown with a
            // clearer message; any other failure is rethrown naming the lock.
            if (e.getMessage().toLowerCase().contains("no space left on device")) {
                throw new IOException("<b>You are out of disk space on startup</b>." +
                        " Geneious can't successfully initialize when out of disk space: " + e.getMessage());
            }
            throw new IOException("Failed to lock " + lock.toString() + ": " + e.getMessage());
        }

        int count = 0;
        while (true) {
            try {
                lock.release();
                return;
            } catch (IOException e) {
                if (count++ > 10) {
                    throw e;
                }
                Log.error("Failed to release lock. Waiting and trying again " + e.getMessage());
                ThreadUtilities.sleep(100);
                Runtime.getRuntime().gc();
                ThreadUtilities.sleep(100);
            }
        }
    }

    /**
     * starts the document indexing thread. don't do before the repository is fully initalised.
     */
    void startIndexingThread() {
        // When indexing is disabled no thread is created and indexerThread stays null.
        if (isIndexingDisabled()) {
            return;
        }

        // Errors and runtime exceptions are logged with their stack trace and then rethrown, so
        // the indexer thread ends instead of continuing in an unknown state.
        indexerThread = new Thread("DirectoryRepository: Document Indexer") {
            @Override
            public void run() {
                try {
                    runIndexer();
                } catch (Error e) {
                    Log.error("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                } catch (RuntimeException e) {
                    Log.error("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                }
            }
        };
        // Minimum priority keeps indexing behind interactive work; runIndexer adds its own
        // back-off on user activity and low memory.
        indexerThread.setPriority(Thread.MIN_PRIORITY);
        indexerThread.start();
    }

    private boolean isIndexingDisabled() {
        // The system property takes precedence, then the plugin's enabled setting when it is set,
        // and only then a headless environment disables indexing.
        if("true".equals(System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.DONT_START_INDEXING_THREAD"))) {
            return true;
        }
        if (LocalDatabasePlugin.enabled != null) {
            return !LocalDatabasePlugin.enabled;
        }
        if(java.awt.GraphicsEnvironment.isHeadless()) {
            return true;
        }
        return false;
    }

    /**
     * A second call throws. The flag set here is polled by the indexer, and the join waits for its
     * final flush; if the join is interrupted the exception is only printed and shutdown returns
     * without waiting.
     */
    public void shutdown() {
        if (shuttingDown) {
            throw new RuntimeException("cannot shutdown repository because it is already shutting down");
        }
        shuttingDown = true;

        if (indexerThread != null) {
            try {
                indexerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marking the index corrupt first stops the indexer taking new entries, since its loop breaks
     * on that flag before setting removingEntry. Polling every 100 ms then waits for the entry in
     * progress to finish before the rebuild clears the queue and closes the writer.
     */
    private void waitAndRebuildIndex() {
        indexCorrupt.set(true);
        while (true) {
            synchronized (queue) {
                if (!removingEntry) {
                    break;
                }
            }
            ThreadUtilities.sleep(100);
        }
        rebuildIndexNow();
    }

    /**
     * Holds the instance monitor for the whole rebuild, so concurrent rebuild threads run one
     * after another, and later ones return early because the first cleared indexCorrupt.
     */
    private synchronized void rebuildIndexNow() {
        if (!indexCorrupt.get()) {
            return;
        }

        Log.info("Rebuilding Search index now");
        closeIndexReader();
        closeIndexSearcher();
        closeIndexWriter();
        recreateIndex();

        synchronized (searchableFields) {
            searchableFields.clear();
            saveSearchableFields();
        }

        // The queue is emptied because the refresh below reindexes the folders; documents enqueued
        // while it runs stay queued.
        queue.clear();

        // setPossiblyWrong only acts on a change, so setting the field to true first forces the
        // flag file to be deleted even when the in-memory value was already false.
        synchronized (queue) {
            //we might add some documents while this is going on
            possiblyWrong = true;
            setPossiblyWrong(false);
        }

        try {
            // Reindexing is driven from the "projects" subfolder and from the search-results root;
            // the writer is then closed to commit the result, and the index is marked valid only
            // if these steps throw nothing.
            DirectoryRepository projectsRepository = (DirectoryRepository) ((FolderContainer) repository).getSubfolder("projects");
            projectsRepository.refreshSearchIndex(false);
            projectsRepository.getSearchResultsRoot().refreshSearchIndex(false);
            closeIndexWriter();
            saveSearchableFields();
            indexCorrupt.set(false);
        } catch (IOException e) {
            ErrorUtilities.reportError("failed to index documents", e);
            indexCorrupt.set(true);
        } catch (RepositoryException e) {
            ErrorUtilities.reportError("failed to index documents", e);
            indexCorrupt.set(true);
        }
    }

    /**
     * Deletes the searchable-fields file and the index folder, shows a dialog if the folder
     * survived, then creates an empty index with create=true and closes it at once, so later
     * writers can open it with create=false. The running version is recorded afterwards; an
     * IOException marks the index corrupt instead.
     */
    private synchronized void recreateIndex() {
        try {
            // delete the old index
            if (primaryDirectory.fileExists(SEARCHABLE_FIELDS_FILE)) {
                primaryDirectory.deleteFile(SEARCHABLE_FIELDS_FILE);
            }
            primaryDirectory.deleteFolder(INDEX_FOLDER);

            // the folder should be gone now
            if (primaryDirectory.getSubFolder(INDEX_FOLDER) != null) {
                Dialogs.showMessageDialog("failed to remove local repository index");
            }

            directory = primaryDirectory.getDirectory(INDEX_FOLDER);
            indexWriter = new IndexWriter(directory, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
            indexWriter.close();
            indexWriter = null;
            recordIndexVersion(Geneious.getVersion());
        } catch (IOException e) {
            indexCorrupt.set(true);
            ErrorUtilities.reportError("failed to initialise local repository index", e);
        }
    }

    /**
     * The dialog runs through Utils.invokeLaterReal, and a rebuild thread starts only when the
     * user answers yes; with indexing disabled no dialog is shown.
     */
    protected void offerRebuild(final String message) {
        if (isIndexingDisabled()) {
            return;
        }

        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                if (Dialogs.showYesNoDialog(message, "", null, Dialogs.DialogIcon.INFORMATION)) {
                    startRebuildThread();
                }
            }
        });
    }

    /**
     * Rebuilds the whole index from the stored documents, in the background.
     */
    void rebuildIndex() {
        // Returns at once; the new thread waits for the entry in progress and then rebuilds.
        startRebuildThread();
    }

    /**
     * Continues indexing if the user paused it.
     */
    void resumeIndexing() {
        // Only calls togglePaused when paused, so this never pauses indexing; toggling also
        // deletes the paused flag file.
        if (paused) {
            togglePaused();
        }
    }

    /**
     * Each call starts a separate thread; overlapping rebuilds queue on rebuildIndexNow's monitor
     * and the later ones find nothing to do.
     */
    private void startRebuildThread() {
        new Thread("DirectoryRepository: rebuild search index") {
            public void run() {
                DirectoryRepositorySearchIndex.this.waitAndRebuildIndex();
            }
        }.start();
    }

    /**
     * With justQueue every entry counts, including removals and repeated IDs; otherwise only
     * additions count. For a queue of add A, remove B, add A the results are 3 and 2.
     */
    public int getPendingCount(boolean justQueue) {
        int ret = 0;
        synchronized (queue) {
            if (justQueue) {
                return queue.size();
            }
            for (IndexQueueEntry queueEntry : queue) {
                if (!queueEntry.remove) {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Assembles the explanation in order: the corrupt-index warning, which replaces the
     * pending-count note, then the common words, then the no-results hint.
     */
    public String describeSearchCaveats(Query parsedDoc, boolean hasHits) {
        // The stop-word array is passed straight to CommonWordFinder, which sorts it in place.
        CommonWordFinder cwf = new CommonWordFinder(parsedDoc, StandardAnalyzer.STOP_WORDS);

        String ret = "";
        if (indexCorrupt.get()) {
            ret += "The search index is either non-existent or corrupted. Try again once it has been rebuilt.  ";
        } else {
            int pending = getPendingCount(false);
            if (pending != 0) {
                ret += pending + " documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.  ";
            }
        }
        if (cwf != null) {
            Set<String> cws = cwf.getCommonWords();
            if (!cws.isEmpty()) {
                ret += "Your search terms included the very common word";
                if (cws.size() > 1) {
                    ret += "s";
                }
                ret += " \"";

                // For the words a, the and of this builds "a", "the" and "of", using comma
                // separators and "and" before the last word; order follows the HashSet's iteration
                // order.
                Iterator<String> i = cws.iterator();
                ret += i.next();
                while (i.hasNext()) {
                    String next = i.next();
                    ret += i.hasNext() ? "\", \"" : "\" and \"";
                    ret += next;
                }
                ret += "\". The search did not include ";
                ret += cws.size() > 1 ? "these words. " : "this word. ";
            }
        }
        if (!hasHits) {
            ret += "No results found. Consider using * to search for partial words. For example CO*I matches COI and COXI";
        }
        return ret;
    }

    public void stopIndexingThread() {
        try {

            // Forcibly ends the indexer with Thread.stop and retries once if the call throws.
            // Nothing is flushed or closed here, so only isStopped records what happened.
            Log.error("calling Thread.stop() now");
            indexerThread.stop();
            Log.error("Done calling Thread.stop()");

        } catch (Throwable e) {
            Log.error("Thread.stop shouldn't throw anything, but it threw " + e.getMessage());
            e.printStackTrace();
            Log.error("trying again...");

            indexerThread.stop();
        }
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void rebuildIfCorrupt() {
        if (!indexCorrupt.get()) {
            return;
        }

        // Runs the rebuild on the caller's thread and returns only when it is done, unlike
        // rebuildIndex.
        waitAndRebuildIndex();
    }

    public boolean isIndexValid() {
        return !indexCorrupt.get();   
    }

    /**
     * Appends to the current queue rather than replacing it. An entry counts as a removal when a
     * "remove" attribute is present, whatever its value, and removals saved without a repository
     * come back with a null repository. A missing, unreadable or malformed file leaves the queue
     * unchanged, and queueDirty stays false so the loaded entries are not rewritten until
     * something changes.
     */
    private void loadPendingQueue() {
        synchronized (queue) {
            queueDirty = false;

            try {
                Element element = DirectoryRepository.readXmlFile(primaryDirectory, "pendingIndex.XML", ProgressListener.EMPTY, Compression.NONE);
                if (element == null) {
                    return;
                }

                for (Object obEntry : element.getChildren("entry")) {
                    if (!(obEntry instanceof Element)) {
                        continue;
                    }
                    Element entry = (Element) obEntry;
                    String id = entry.getAttributeValue("id");
                    String repository = entry.getAttributeValue("repository");
                    boolean remove = entry.getAttributeValue("remove") != null;

                    IndexQueueEntry queueEntry = new IndexQueueEntry(repository, id, remove);
                    queue.add(queueEntry);
                }

            } catch (IOException e) {
            } catch (JDOMException e) {
            }
        }
    }

    /**
     * Writes the whole queue only when it changed since the last save or load; removals are
     * written without a repository. A successful write clears possiblyWrong, because the
     * outstanding work is then recorded on disk and can be redone after a crash.
     */
    private void savePendingQueue() {
        synchronized (queue) {
            if (!queueDirty) {
                return;
            }
            queueDirty = false;

            Element xmlElement = new Element("indexQueue");
            for (IndexQueueEntry entry : queue) {
                Element element = new Element("entry");
                element.setAttribute("id", entry.id);
                if (entry.remove) {
                    element.setAttribute("remove", "true");

                } else {
                    element.setAttribute("repository", entry.repository);
                }

                xmlElement.addContent(element);
            }
            Log.trace("Saving indexing queue. Size=" + queue.size());
            try {
                DirectoryRepository.writeXml(xmlElement, primaryDirectory, "pendingIndex.XML", null, Compression.NONE, ProgressListener.EMPTY);
                setPossiblyWrong(false);
            } catch (IOException e) {
                Log.error("failed to save pending index list " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Above MAX_LISTED_QUEUE the empty list means "not copied", not "nothing queued"; callers
     * cannot tell the two apart from the result alone.
     */
    public List<IndexQueueEntry> getQueueSnapshot() {
        if (queue.size() > MAX_LISTED_QUEUE) {
            return Collections.emptyList();   // didn't make copy
        } else {
            return new ArrayList<IndexQueueEntry>(queue);     // very expensive!!!!
        }
    }

    /**
     * Adds each queued document that is not already a hit, with score 1.0 and without testing it
     * against the query, so not-yet-indexed documents still appear. For hits [A] and queued
     * entries [B, A, B] the result is [A, B], with B taking the location of its first entry.
     */
    public List<SearchHit> mergeQueuedResults(List<SearchHit> hits, List<IndexQueueEntry> queueEntries) {
        if (queueEntries.isEmpty()) {
            return hits;
        }
        List<SearchHit> ret = new ArrayList<SearchHit>(hits);

        Set<String> matchingIds = new HashSet<String>();
        for (SearchHit searchHit : ret) {
            matchingIds.add(searchHit.id);
        }

        for (IndexQueueEntry queueEntry : queueEntries) {
            if (!matchingIds.contains(queueEntry.id)) {
                matchingIds.add(queueEntry.id);
                ret.add(new SearchHit(queueEntry.id, queueEntry.repository, 1.0f));
            }
        }
        return ret;
    }

    /**
     * Sleeps in steps of min(100, millis / 5) ms, so 500 gives 100 ms steps, and returns within
     * about one step of shutdown starting.
     */
    private void sleepUnlessShuttingDown(int millis) {
        long starTime = System.currentTimeMillis();
        while (true) {
            if (shuttingDown) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now >= starTime + millis) {
                return;
            }
            ThreadUtilities.sleep(Math.min(100, millis / 5));
        }
    }

     public void markActivity() {
        // The indexer holds off while this is less than QUIET_PERIOD_MILLIS old and closes the
        // database only after ten seconds without activity.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Lets the memory wait in runIndexer end as soon as there is nothing left it could index.
     */
    private boolean hasIndexableWork() {
        synchronized (queue) {
            if (indexCorrupt.get()) {
                return false;
            }
            if (queue.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Persists the new state to the paused flag file so a pause survives a restart.
     */
    private void togglePaused() {
        paused = !paused;
        writeOrDeleteFlag(PAUSED_FLAG, paused);
    }

    /**
     * The outer loop runs until shutdown; the inner loop takes one queue entry at a time for as
     * long as conditions allow, and each time it breaks any additions are committed, the database
     * may be closed, and the thread sleeps 500 ms before trying again. On exit it flushes the
     * index, saves the queue and closes the searcher.
     */
    private void runIndexer() {
        try {
            paused = flagFileExists(PAUSED_FLAG);
        } catch (IOException e) {
            e.printStackTrace();
        }

        long lastCommitTime = System.currentTimeMillis();


        Log.debug("starting indexing thread");
        // give other start-up work a chance to happen first
        sleepUnlessShuttingDown(10000);

        final StatusBar.Item pi = StatusBar.createItem(paused);
        final String s = "Indicates how many documents are remaining to be indexed for search purposes. Click to pause indexing.";
        pi.setToolTip(s);
        // A click toggles pausing and shows the new status straight away.
        pi.addClickListener(new SimpleListener() {
            public void objectChanged() {
                togglePaused();
                pi.setText(getStatusMessage(), STATUS_UPDATE_MILLIS);
            }
        });
        long lastStatusUpdateTime = System.currentTimeMillis();
        boolean indexedDocuments = false;
        boolean showingPause = false;

        while (!shuttingDown) {
            boolean commit = false;

            outer:
            while (!shuttingDown) {
                boolean showedWaitingForMemoryMessage = false;

                // wait until there is enough memory available
                while (!shuttingDown && !paused && hasIndexableWork() && !hasEnoughFreeMemory()) {
                    showedWaitingForMemoryMessage = true;
                    Log.warning("Waiting for at least " + minFreeMemoryMb + "MB free memory to continue document indexing...");
                    pi.setText("Indexing: Waiting for " + minFreeMemoryMb + " MB free memory", STATUS_UPDATE_MILLIS);
                    sleepUnlessShuttingDown(10000);
                    savePendingQueue();
                }

                if (showedWaitingForMemoryMessage) {
                    pi.setToolTip(s);
                }

                if (shuttingDown) {
                    break outer;
                }
                IndexQueueEntry entryToWriteTo;

                // Each break in this block leaves the inner loop, so the outer loop commits,
                // sleeps 500 ms and checks again. Paused, busy and quiet-period checks come after
                // the empty-queue check, so an empty queue always clears the status text first.
                synchronized (queue) {
                    if (indexCorrupt.get()) {
                        break;
                    }
                    if (queue.isEmpty()) {
                        pi.setText("", STATUS_UPDATE_MILLIS);
                        if (indexedDocuments) {
                            Log.debug("finished indexing documents");
                        }
                        indexedDocuments = false;
                        break;
                    }


                    // Status text and its debug log are refreshed at most once a second.
                    if (System.currentTimeMillis() - lastStatusUpdateTime > 1000) {
                        String status = getStatusMessage();
                        pi.setText(status, STATUS_UPDATE_MILLIS);
                        if (!paused) {
                            Log.debug(status);
                        }
                        lastStatusUpdateTime = System.currentTimeMillis();
                    }

                    if (paused) {
                        savePendingQueue();
                        break;
                    }

                    if (repository.isBusy()) {
                        break;
                    }
                    if (System.currentTimeMillis() < lastActivityTime + QUIET_PERIOD_MILLIS) {
                        // the user is active; wait until things are quiet
                        break;
                    }
                    if (System.currentTimeMillis() < lastAddTime + QUIET_PERIOD_MILLIS) {
                        // if we know documents have been changed recently we wait until things are quiet
                        break;
                    }

                    // The head entry is read but not removed, so it stays in the queue and in
                    // saved snapshots until it is indexed; removingEntry is set under the same
                    // monitor so a rebuild cannot slip in between.
                    entryToWriteTo = queue.get(0);

                    removingEntry = true;
                }


                // we mark the repository as busy while indexing an entry
                boolean success;
                try {
                    // The repository is flagged as in operation while one entry is indexed; a
                    // failure to set the flag is ignored.
                    try {
                        repository.setInOperation(true);
                    } catch (RepositoryException e) {
                    }

                    // A null message means success; a failure message goes into the tooltip unless
                    // the index has meanwhile been marked corrupt.
                    String errorMessage = indexQueueEntry(entryToWriteTo, pi);
                    success = errorMessage == null;

                    if (errorMessage != null && !indexCorrupt.get()) {
                        showingPause = true;
                        pi.setToolTip(s + "<br>" + errorMessage);

                    }
                    if (success && showingPause) {
                        showingPause = false;
                        pi.setToolTip(s);
                    }
                    if (success) {
                        indexedDocuments = true;
                    }
                } finally {
                    // Clears the in-operation flag even when indexing throws, for example when
                    // documentIndexingFailure ends the thread.
                    try {
                        repository.setInOperation(false);
                    } catch (RepositoryException e) {
                        throw new RuntimeException("Should not happen when setting not busy");
                    }
                }
                synchronized (queue) {
                    // The shown enqueue and load methods only append, and the rebuild waits for
                    // removingEntry, so index 0 is still the entry just handled.
                    if (success) {
                        commit = true;
                        queue.remove(0);
                        queueDirty = true;
                    } else {
                        // if indexing the entry fails, move all its queued entries to the end
                        // of the queue so we can have another go later.
                        List<IndexQueueEntry> restart = new ArrayList<IndexQueueEntry>();
                        Iterator<IndexQueueEntry> i = queue.iterator();
                        while (i.hasNext()) {
                            IndexQueueEntry entry = i.next();
                            if (entry.id.equals(entryToWriteTo.id)) {
                                if (entry.remove) {
                                    // a later removal makes the earlier entries for this document unnecessary
                                    restart.clear();
                                }
                                restart.add(entry);
                                i.remove();
                            }
                        }
                        queue.addAll(restart);
                    }
                    removingEntry = false;
                }

                // we commit to file every now and then.
                long commitIntervalMs = 10 * 1000;
                if (commit && System.currentTimeMillis() - lastCommitTime > commitIntervalMs) {
                    flushIndex();
                    lastCommitTime = System.currentTimeMillis();
                    commit = false;
                }

                // A failed entry pauses indexing for ten seconds before the next attempt.
                if (!success) {
                    Log.warning("Indexing a document failed. Waiting 10 seconds and trying again...");
                    sleepUnlessShuttingDown(10000);
                    Log.warning("Finished waiting. Tyring to index again now");
                }
            }

            if (commit) {
                flushIndex();
                lastCommitTime = System.currentTimeMillis();
            }

            if (shuttingDown) {
                break;
            }
            // Checked on every outer pass, roughly every 500 ms, so the database is closed once
            // ten seconds pass without user activity.
            if (System.currentTimeMillis() > lastActivityTime + 10 * 1000) {
                repository.closeDatabase(true);
            }
            sleepUnlessShuttingDown(500);
        }
        pi.setText("", STATUS_UPDATE_MILLIS);
        flushIndex();
        closeIndexSearcher();
        Log.debug("finishing indexing thread");
    }

    /**
     * Sums the collection counts of all collectors; a count of -1, which the management API
     * returns when a collector has none defined, is skipped.
     */
    private static long getGarbageCollectionCount() {
        long gcCount = 0;
        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long collectionCount = garbageCollectorMXBean.getCollectionCount();
            if (collectionCount >= 0)
                gcCount += collectionCount;

        }
        return gcCount;
    }

    /**
     * Thresholds are decimal megabytes: with the defaults, 350 * 1000 * 1000 = 350,000,000 bytes
     * must be free after the last collection. The sum is multiplied as an int, so minFreeMemoryMb
     * + memoryMarginMb must stay below about 2147. When memory is short and the collection count
     * has changed, the method backs off; when it has not changed, a deadline is set sixty seconds
     * ahead and a collection is forced once it passes. A final check against minFreeMemoryMb alone
     * must also pass before it returns true.
     */
    private boolean hasEnoughFreeMemory() {
        // Switches on the commented-out style of diagnostic logging below when set to true.
        boolean verbose = false;
        long after = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
        if (after < (minFreeMemoryMb + memoryMarginMb) * 1000 * 1000) {
            // not enough memory after the last gc.
            // if other threads have been garbage collecting, back off and let them work.
            if (verbose) Log.info("There was only %,d bytes available after last gc. Now=%,d", new Object[]{after, SystemUtilities.getAvailableMemory()});
            long gcCount = getGarbageCollectionCount();
            // Another thread collected since the last call, so the method clears any deadline and
            // waits rather than forcing a collection itself.
            if (lastGcCount != gcCount) {
                if (verbose) Log.info("gc count changed from %,d to %,d", new Object[]{lastGcCount, gcCount});
                gcDeadline = 0;
                lastGcCount = gcCount;
                return false;
            }

            // if 60 seconds have passed without any other gc, force one ourselves.
            if (gcDeadline != 0 && gcDeadline <= System.currentTimeMillis()) {
                gcDeadline = 0;
                if (verbose) Log.info("gc now");
                System.gc();
                if (verbose) Log.info("gc now done");

                after = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
            }
            if (after < (minFreeMemoryMb + memoryMarginMb) * 1000 * 1000) {
                if (gcDeadline == 0) {
                    gcDeadline = System.currentTimeMillis() + 60 * 1000;
                }
                return false;
            }
        }
        // we now think there's probably enough memory free. we'll double-check this before returning true.
        if (verbose) Log.info("Quick checks reveal enough probably free. Confirming it...");
        // A healthy reading cancels any scheduled forced collection.
        gcDeadline = 0;
        boolean isLess = SystemUtilities.isAvailableMemoryLessThan(minFreeMemoryMb);
        if (isLess) {
            if (verbose) Log.info("Not enough memory available now. Available was %,d", new Object[]{after});
            return false;
        }

        if (verbose) Log.info("enough %,d is available", new Object[]{after});
        return true;
    }

    private String getStatusMessage() {
        // For example "Updating search index: 12 items", where the count excludes removals.
        return (paused ? "Paused" : "Updating") + " search index: " + getPendingCount(false) + " items";
    }

    /**
     * Removals always report success after deleting the ID from the index. For additions the
     * document is reloaded by ID, so the latest stored version is indexed; a document that cannot
     * be found is logged and reported as success, which drops the entry. During shutdown a message
     * is returned, so the entry stays queued and is saved for the next run.
     */
    private String indexQueueEntry(IndexQueueEntry entry, StatusBar.Item pi) {
        if (entry.remove) {
            setPossiblyWrong(true);
            deleteDocumentEntry(entry.id);
            return null;
        }

        AnnotatedPluginDocument apd = null;
        try {
            apd = repository.getDocumentById(entry.id);
        } catch (RepositoryException e) {
            if (shuttingDown) {
                return "shutting down";
            }
            e.printStackTrace();
            Log.error("trying to index document " + entry.id + " but it no longer exists. Hopefully it's just been deleted.");
        }

        if (apd == null) {
            // nothing to index
            return null;

        } else {
            if (shuttingDown) {
                return "shutting down";
            }
            return indexDocumentContents(entry.repository, apd, entry.id, pi);
        }
    }

    /**
     * Closing the writer first commits pending additions so the searcher opened below sees them.
     * With a corrupt index the user is offered a rebuild and an empty list is returned.
     */
    protected synchronized List<SearchHit> search(DirectoryRepository thisRepository, Query query) throws DatabaseServiceException {
        // close the writer and reader before searching
        closeIndexWriter();
        closeIndexReader();

        if (indexCorrupt.get()) {
            String message = "Your search index is corrupt or missing. This may happen if Geneious quits unexpectedly.\n\n To be able to search, the index must be re-created. Would you like to do this now?";
            if (!BuildType.isDistribution()) {
                message += "<br><br>Dev Note: This should very rarely happen in distributions as on startup in distributions we" +
                        " automatically start an index rebuild if the index is invalid. There should be a warning in stderr " +
                        "explaining this from LocalDatabaseService.waitForSearchIndexingToComplete()";
            }
            offerRebuild(message);
            
            return new ArrayList<SearchHit>();
        }

        List<SearchHit> ret = new ArrayList<SearchHit>();

        try {

            if (indexSearcher == null) {
                indexSearcher = new IndexSearcher(directory);
            }

            LuceneQuery.Result tr = LuceneQuery.build(query, LocalDatabaseService.isWholeWordsSearch(query));

            // A query that can match nothing is reported by throwing LuceneQuery's empty-query
            // exception rather than returning no hits.
            if (tr.emptyResult) {
                throw LuceneQuery.emptyQueryException();
            }

            org.apache.lucene.search.Query q = tr.luceneQuery;

            // The equivalent query text is shown at most once, after which the setting is turned
            // off.
            if (PrivateApiUtilities.shouldShowSearchHint()) {
                PrivateApiUtilities.setShowSearchHint(false);
                showSearchHint(q);
            }

            Hits hits = indexSearcher.search(q);

            int l = hits.length();

            Set<String> ids = new HashSet<String>();
            for (int i = 0; i < l; i++) {
                if (shuttingDown) {
                    throw new DatabaseServiceException("shutting down", false);
                }

                Document doc = hits.doc(i);
                String id = doc.get("ID");
                // A summary document such as "doc42.summary" is reported as "doc42".
                if (id.endsWith(SUMMARY_SUFFIX)) {
                    id = id.substring(0, id.length() - SUMMARY_SUFFIX.length());
                }

                // Lucene returns hits in descending score order, so only the first, best-scoring
                // hit per ID is kept; split parts and summaries of one document collapse into one
                // hit.
                if (!ids.contains(id)) {
                    ids.add(id);

                    ret.add(new SearchHit(id, doc.get("location"), hits.score(i)));
                }
            }

        } catch (IOException e) {
            indexCorrupt.set(true);
            e.printStackTrace();
            return search(thisRepository, query);            
        } catch (LuceneQuery.GeneiousParseException e) {
            throw new DatabaseServiceException(e, "Query build failed:\n" + e.getMessage(), false);
        } catch (ParseException e) {
            String message = "Invalid search text";
            Throwable specificException = e;
            // These parser messages identify a search that starts with a wildcard; in that case
            // the user gets a specific message and the parser exception is not attached.
            if (e.getMessage().contains("Encountered: \"*\" (42), after : \"\"") || e.getMessage().contains("Encountered: <EOF> after : \"\"") || e.getMessage().contains("not allowed as first character in WildcardQuery")) {
                message += ": Search terms cannot start with wild card (* or ?)";
                specificException = null;
            }
            throw new DatabaseServiceException(specificException, message, false);
        } catch (BooleanQuery.TooManyClauses e) {
            throw new DatabaseServiceException(e, "This search query matches too many different words. Try making it less general.", false);
        }

        return ret;
    }

    /**
     * The Lucene query's string form is shown as the text the user could type; the dialog is
     * posted to the Swing event thread.
     */
    private void showSearchHint(org.apache.lucene.search.Query q) {
        final String message = "<html>You could also perform this search by typing:<br><br><b>" + q.toString() + "</b><br><br>into the search text field</html>";

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(message);
            }
        });
    }

    /**
     * Only the folder path and ID are queued; the document is reloaded at indexing time. Setting
     * possiblyWrong and lastAddTime under the queue monitor keeps them consistent with the queue
     * contents.
     */
    protected void enqueueDocument(AnnotatedPluginDocument doc, String folderPath, String docId) {
        IndexQueueEntry entry = new IndexQueueEntry(folderPath, docId, false);

        synchronized (queue) {
            queue.add(entry);
            queueDirty = true;
            setPossiblyWrong(true);
            lastAddTime = System.currentTimeMillis();
        }
    }

    protected void enqueueRemoval(String docId) {
        // Removals carry an empty repository; savePendingQueue writes them without one.
        IndexQueueEntry entry = new IndexQueueEntry("", docId, true);
        synchronized (queue) {
            lastAddTime = System.currentTimeMillis();
            queue.add(entry);
            queueDirty = true;
            setPossiblyWrong(true);
        }
    }

    /**
     * Only the file's existence matters; its single byte is never read here.
     */
    private void writeFlagFile(String name) throws IOException {
        OutputStream out = primaryDirectory.openOutputStream(name);
        out.write('x');
        out.close();
    }

    private void deleteFlagFile(String name) throws IOException {
        primaryDirectory.deleteFile(name);
    }

    private boolean flagFileExists(String name) throws IOException {
        return primaryDirectory.fileExists(name);
    }

    /**
     * Writes or deletes the flag file only on a change of value; with indexing disabled neither
     * the field nor the file changes.
     */
    private void setPossiblyWrong(boolean possiblyWrong) {
        if (isIndexingDisabled()) {
            return;
        }
        synchronized (queue) {
            if (this.possiblyWrong == possiblyWrong) {
                return;
            }
            this.possiblyWrong = possiblyWrong;
            writeOrDeleteFlag(POSSIBLY_WRONG_FLAG, possiblyWrong);
        }
    }

    /**
     * Failures are printed and otherwise ignored, so the in-memory flag can differ from the file
     * on disk.
     */
    private void writeOrDeleteFlag(String flagFile, boolean writeIfTrue) {
        try {
            if (writeIfTrue) {
                writeFlagFile(flagFile);
            } else {
                if (flagFileExists(flagFile)) {
                    deleteFlagFile(flagFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * adds the searchable contents of a document to the index.
     * failures reading the document are reported back as a message; other exceptions are rethrown
     * with advice for the user about which document is at fault.
     *
     * @return null on success, otherwise a description of the failure
     */
    private String indexDocumentContents(String folderPath, AnnotatedPluginDocument doc, String id, StatusBar.Item pi) {
        Iterable<Document> luceneDocuments;
        try {
            // The field map is read here, but the index documents are built lazily during the loop
            // below, so fields are registered as documents are built.
            luceneDocuments = toLuceneDocuments(id, folderPath, doc);
        } catch (IOException ex) {
            if (shuttingDown) {
                return "shutting down";
            }
            return describeDocumentFailure(folderPath, doc, id, ex.getMessage());
        } catch (Exception ex) {
            // An out-of-memory serialization failure is returned as an ordinary failure so the
            // entry is retried later. Any other exception, and a stack overflow, become a
            // RuntimeException that ends the indexer thread.
            if (ex.getCause() instanceof XMLSerializationException) {
                if ("out of memory".equalsIgnoreCase(ex.getCause().getMessage())) {
                    return describeDocumentFailure(folderPath, doc, id, "Not enough free memory. " + ErrorUtilities.OUT_OF_MEMORY_ADVICE);
                }
            }
            throw documentIndexingFailure(doc, pi, ex);
        } catch (StackOverflowError ex) {
            throw documentIndexingFailure(doc, pi, ex);
        }

        if (shuttingDown) {
            return "shutting down";
        }

        // Marked before the first write, so a crash between here and the next queue save leaves
        // the possibly-wrong flag on disk.
        setPossiblyWrong(true);
        for (Document luceneDocument : luceneDocuments) {
            // Each part is added under the instance monitor after closing the searcher and reader,
            // so no search runs against a half-written index.
            synchronized (this) {
                closeIndexSearcher();
                closeIndexReader();

                if (indexCorrupt.get()) {
                    // (other thread has recorded that the index is corrupt)
                    return "Failed earlier";
                }

                try {
                    openIndexWriter();

                    indexWriter.addDocument(luceneDocument);
                } catch (IOException e) {
                    indexCorrupt.set(true);
                    ErrorUtilities.reportError("failed to add entry to local repository index", e);
                    return "Failed to add to index: " + e.getMessage();
                }
            }
        }
        return null; // returns null for success
    }

    /**
     * Builds the exception that ends the indexer, naming the document and its folder and putting
     * advice in the tooltip; a document with no database gets a plain wrapper.
     */
    private static RuntimeException documentIndexingFailure(AnnotatedPluginDocument doc, StatusBar.Item pi, Throwable cause) {
        DatabaseService database = doc.getDatabase();
        if (database == null) {
            return new RuntimeException(cause);
        }
        String message = "The document called \"" + doc.getName() + "\" in folder \"" + database.getFullPath() + "\" is causing the search indexer to crash; please use the Support button in the Geneious toolbar to contact us";
        pi.setToolTip(message + ", attaching this document to the support request, and then delete the document if you want your search index to be functional");
        return new RuntimeException("tellUser:" + message + ". Please submit this error report also. You can prevent this bug from happening again by deleting the document and then selecting 'File->Erase All Deleted Items'.", cause);
    }

    /**
     * A document that is no longer in the local repository returns null, which counts as success
     * and drops the entry; otherwise a message is returned and the entry is retried later.
     */
    private String describeDocumentFailure(String folderPath, AnnotatedPluginDocument doc, String id, String message) {
        if (doc.isInLocalRepository()) {
            Log.error("failed to load internal document =" + doc.getName() + ", urn =" + doc.getURN() + " original ID =" + id + " message=" + message + " in " + folderPath);
            return "Failed to index document '" + doc.getName() + "' in '" + folderPath + "'. <br>Reason='" + message + "'";
        } else {
            Log.error("document removed while indexing failed to load internal document =" +
                    doc.getName() + ", urn =" + doc.getURN() + " original ID =");
            return null;
        }
    }

    /**
     * create=false opens the existing index for appending, which needs recreateIndex to have
     * created it.
     */
    private void openIndexWriter() throws IOException {
        if (indexWriter == null) {
            indexWriter = new IndexWriter(directory, new StandardAnalyzer(), false, IndexWriter.MaxFieldLength.UNLIMITED);
        }
    }

    /**
     * All parts share one field iterator, so the result can be walked only once. Each part stores
     * an untokenized ID and location, and every value is indexed tokenized twice, under its own
     * field code and under DocumentField.ALL for all-field searches.
     */
    private Iterable<Document> toLuceneDocuments(final String id, final String folderPath, AnnotatedPluginDocument doc) throws IOException {
        final Iterator fieldIterator =
                doc.getSearchableFieldsAndValues().entrySet().iterator();


        return new Iterable<Document>() {
            public Iterator<Document> iterator() {
                return new Iterator<Document>() {

                    boolean hasNextDocument = true;
                    DocumentField currentField = null;
                    Iterator<Object> currentValues = null;

                    public boolean hasNext() {
                        return hasNextDocument;
                    }

                    // The first call always produces a part. After that, hasNextDocument is true
                    // only when the previous part stopped at the size limit, and the next part
                    // continues from the same field and value.
                    public Document buildNextDocument() {
                        hasNextDocument = false;
                        Document indexDocument = new Document();
                        indexDocument.add(new Field("ID", id, Field.Store.YES, Field.Index.UN_TOKENIZED));
                        indexDocument.add(new Field("location", folderPath, Field.Store.YES, Field.Index.UN_TOKENIZED));

                        int size = 0;

                        // make sure DocumentField.ALL is registered so it will appear as a field users can search on.
                        registerSearchableField(DocumentField.ALL);

                        while (true) {
                            // Advances to the next field that still has values; fields with empty
                            // value lists are registered but add nothing.
                            while (currentField == null || !currentValues.hasNext()) {
                                if (!fieldIterator.hasNext()) {
                                    return indexDocument;
                                }
                                Map.Entry field = (Map.Entry) fieldIterator.next();
                                currentField = (DocumentField) field.getKey();
                                // we only want to search on registered fields.
                                registerSearchableField(currentField);
                                currentValues = ((List<Object>) field.getValue()).iterator();
                            }
                            String value = LuceneQuery.valueToString(currentValues.next(), currentField);
                            indexDocument.add(new Field(currentField.getCode(), value, Field.Store.NO, Field.Index.TOKENIZED));
                            indexDocument.add(new Field(DocumentField.ALL.getCode(), value, Field.Store.NO, Field.Index.TOKENIZED));

                            // large documents are split over several index documents
                            size += (value.length() + 100) * 2;
                            final int   LIMIT = 10000000;
                            if(size >  LIMIT) {
                                hasNextDocument = true;
                                return indexDocument;
                            }
                        }
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                    public Document next() {
                        return buildNextDocument();
                    }
                };
            }
        };
    }

    /**
     * Closing the writer commits pending changes. Field and queue files are saved only while the
     * index is valid, and a flush slower than one second is logged.
     */
    synchronized void flushIndex() {
        long startTime = System.currentTimeMillis();
        closeIndexReader();
        closeIndexWriter();
        if (!indexCorrupt.get()) {
            saveSearchableFields();
            savePendingQueue();
        }
        long t = System.currentTimeMillis() - startTime;
        if (t > 1000) {
            Log.warning("took " + t + " milliseconds to flush repository index");
        }
    }

    /**
     * A failed close deletes the index through resetIndex and marks it corrupt. The handle is
     * nulled first so resetIndex's own call to this method returns at once instead of recursing;
     * the two close methods below follow the same pattern.
     */
    private synchronized void closeIndexWriter() {
        if (indexWriter == null) {
            return;
        }
        try {
            indexWriter.close();
        } catch (IOException e) {
            Log.error("ignoring failure to close index writer. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexWriter = null;
            resetIndex();   // marks the index as corrupt
        }
        indexWriter = null;
    }

    private synchronized void closeIndexSearcher() {
        if (indexSearcher == null) {
            return;
        }
        try {
            indexSearcher.close();
        } catch (IOException e) {
            Log.error("ignoring failure to close index searcher. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexSearcher = null;
            resetIndex();   // marks the index as corrupt
        }
        indexSearcher = null;
    }

    private synchronized void closeIndexReader() {
        if (indexReader == null) {
            return;
        }
        try {
            indexReader.close();
        } catch (IOException e) {
            Log.error("ignoring failure to close index reader. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexReader = null;
            resetIndex();   // marks the index as corrupt
        }
        indexReader = null;
    }

    /**
     * Deletes every index document whose ID term equals the given ID exactly, so all parts of a
     * split document go together. Like additions, a deletion becomes visible only after the writer
     * is closed.
     */
    private synchronized void deleteDocumentEntry(String entryID) {
        synchronized (this) {

            closeIndexSearcher();
            closeIndexReader();

            if (indexCorrupt.get()) {
                // (other thread has recorded that the index is corrupt)
                return;
            }

            try {
                openIndexWriter();
                Term term = new Term("ID", entryID);
                indexWriter.deleteDocuments(term);
            } catch (IOException e2) {
                indexCorrupt.set(true);
                ErrorUtilities.reportError("failed to delete entry from local repository index", e2);
            }
        }
    }

    protected synchronized boolean isReadOnly() {
        return false;
    }

    /**
     * Returns early when an equal definition is already registered. Listeners are copied while the
     * lock is held but called after it is released, so a listener can call back into this class
     * without holding the map's lock.
     */
    private void registerSearchableField(DocumentField documentField) {
        String code = documentField.getCode();
        List<SimpleListener> copy = new ArrayList<SimpleListener>();
        synchronized (searchableFields) {
            DocumentField current = searchableFields.get(code);
            if (current != null) {
                if (current.equals(documentField)) {
                    return;
                }
                Log.debug("New definition of field overides " + documentField + " replaces " + current);
            }
            searchableFieldsChanged = true;
            searchableFields.put(code, documentField);
            copy.addAll(listeners.toList());
        }
        for (SimpleListener listener : copy) {
            listener.objectChanged();
        }
    }

    /**
     * The changed flag is cleared before writing, so a failed write is only logged.
     */
    private void saveSearchableFields() {
        synchronized (searchableFields) {
            if (!searchableFieldsChanged) {
                return;
            }

            Log.debug("really save searchable fields");
            searchableFieldsChanged = false;
            Element element = new Element("searchableFields");
            for (DocumentField field : copySearchableFields()) {
                element.addContent(XMLSerializer.classToXML("field", field));
            }

            try {
                DirectoryRepository.writeXml(element, primaryDirectory, SEARCHABLE_FIELDS_FILE, null, Compression.NONE, ProgressListener.EMPTY);
            } catch (IOException e) {
                Log.error("failed to save searchable fields " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Each loaded field goes through registerSearchableField, which sets searchableFieldsChanged
     * again and notifies listeners, so a non-empty load is rewritten at the next flush. Entries
     * that fail to deserialize are printed and skipped; a missing or unreadable file leaves the
     * map as it was.
     */
    private void loadSearchableFields() {
        synchronized (searchableFields) {
            searchableFieldsChanged = false;

            Element fieldsElement;
            try {
                fieldsElement = DirectoryRepository.readXmlFile(primaryDirectory, SEARCHABLE_FIELDS_FILE, ProgressListener.EMPTY, Compression.NONE);
                if (fieldsElement == null) {
                    return;
                }
            } catch (IOException e) {
                return;
            } catch (JDOMException e) {
                return;
            }

            for (Object obField : fieldsElement.getChildren()) {
                if (!(obField instanceof Element)) {
                    continue;
                }

                Element fieldElement = (Element) obField;
                try {
                    DocumentField field = (DocumentField) XMLSerializer.classFromXML(fieldElement, DocumentField.class);
                    registerSearchableField(field);

                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares by identity and ignores null; it locks the searchableFields map because
     * registerSearchableField copies the listener list under that lock.
     */
    public void addListener(SimpleListener simpleListener) {
        // don't add twice
        boolean alreadyThere = false;
        synchronized (searchableFields) {
            for (SimpleListener existingListener : listeners) {
                if (existingListener == simpleListener) {
                    alreadyThere = true;
                }
            }
            if (!alreadyThere && simpleListener != null) {
                listeners.add(simpleListener);
            }
        }
    }

    private List<DocumentField> copySearchableFields() {
        synchronized (searchableFields) {
            return new ArrayList<DocumentField>(searchableFields.values());
        }
    }

    private void recordIndexVersion(String version) {
        try {
            // Writes the running version as plain text beside the index; getIndexedVersion reads
            // it back.
            FileUtilities.writeTextToFile(new File(primaryDirectory.getPath(VERSION_FILE)), Geneious.getVersion());
        } catch (IOException e) {
            Log.warning("Failed to record Geneious version after building index");
        }
    }

    /**
     * Falls back to a fixed version string when the file is missing, unreadable or empty of
     * content.
     */
    private String getIndexedVersion() {
        String cannotFindIndexedVersion = "11.0.5";
        if(primaryDirectory.fileExists(VERSION_FILE)) {
            try {
                String geneiousVersionWhenIndexRebuilt = FileUtilities.getTextFromFile(new File(primaryDirectory.getPath(VERSION_FILE)));
                if(geneiousVersionWhenIndexRebuilt == null) {
                    return cannotFindIndexedVersion;
                }
                return geneiousVersionWhenIndexRebuilt;

            } catch (IOException e) {
                return cannotFindIndexedVersion;
            }
        } else {
            return cannotFindIndexedVersion;
        }
    }

    boolean needsVersionRebuild() {
        // Compares the fixed version with the trimmed recorded one; with the comparator's usual
        // sign convention, a positive result means the index was built by an earlier version and
        // needs rebuilding.
        return VersionNumberUtilities.compare("11.1.0", getIndexedVersion().trim()) > 0;
    }

    /**
     * provides the list of fields which may be searched on, with the conditions usable for each.
     */
    /**
     * @return true if an index built by the given version holds the field (fields that name no
     * version are always searchable; with no known index version only those are)
     */
    private static boolean isSearchableYet(DocumentField field, String indexVersion) {
        String versionWhenSearchable = field.getVersionWhenSearchable();
        if (versionWhenSearchable == null) {
            return true;
        }
        // Trimming removes trailing whitespace read from the version file. By the documented rule,
        // a field searchable from "11.2" is hidden for an index built by "11.1.0" and shown for
        // one built by "11.2.1".
        return indexVersion != null && VersionNumberUtilities.compare(indexVersion.trim(), versionWhenSearchable) >= 0;
    }

    /**
     * Offers every registered field the current index can hold, with conditions chosen by its
     * value type. Fields the index version lacks are hidden except in tests.
     */
    public QueryField[] getQueryFields() {
        List<QueryField> fields = new ArrayList<QueryField>();

        String versionWhenIndexRebuilt = getIndexedVersion();

        for (DocumentField documentField : copySearchableFields()) {
            if (!isSearchableYet(documentField, versionWhenIndexRebuilt)) {
                if (!TestGeneious.isRunningTest()) {
                    // the index was built by a version that didn't index this field yet
                    continue;
                }
            }
            Class<?> fieldType = documentField.getValueType();
            Condition[] conditions;
            // The canonical document-type field replaces the registered one, but conditions still
            // follow the type read from the registered field before the swap.
            if (documentField.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                documentField = DocumentType.DOCUMENT_TYPE_FIELD;
            }

            // Enumerated text fields get exact-match conditions, free text gets contains
            // conditions, and any unlisted type falls back to CONTAINS alone.
            if (fieldType == String.class || fieldType == URL.class) {
                if (documentField.isEnumeratedField()) {
                    conditions = new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL};
                } else {
                    conditions = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            } else if (fieldType == Date.class) {
                conditions = new Condition[]{Condition.EQUAL, Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
            } else if (fieldType == Integer.class || fieldType == LongDisplayedAsBytes.class || fieldType == Long.class ) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            } else if (fieldType == Double.class || fieldType == Percentage.class) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            } else if (fieldType == Boolean.class) {
                conditions = new Condition[]{Condition.EQUAL};
            } else {
                // fallback for other types
                conditions = new Condition[]{Condition.CONTAINS};
            }
            fields.add(new QueryField(documentField, conditions));
        }
        return fields.toArray(new QueryField[0]);
    }

    /**
     * Always ends with the index marked corrupt, even when closing or deleting throws, so a
     * rebuild is needed before indexing or searching resumes.
     */
    public synchronized void resetIndex() {
        try {
            closeIndexReader();
            closeIndexSearcher();
            closeIndexWriter();
            primaryDirectory.deleteFolder(INDEX_FOLDER);
        } catch (IOException e) {
        }
        indexCorrupt.set(true);
    }

    /**
     * Serialising this type throws and reading it ignores its content, so it cannot be written out
     * as XML.
     */
    public static class DocumentTypeSearchField implements XMLSerializable {
        public Element toXML() {
            throw new RuntimeException("should not happen");
        }

        public void fromXML(Element xml) throws XMLSerializationException {
        }
    }

    /**
     * A hit from search carries Lucene's score; one added by mergeQueuedResults carries 1.0.
     */
    public static class SearchHit {
        String id;
        String location;
        private float score;

        public SearchHit(String id, String location, float score) {
            this.id = id;
            this.location = location;
            this.score = score;
        }

        public float getScore() {
            return score;
        }
    }

    /**
     * repository holds the folder path for additions, an empty string for new removals, and null
     * for removals loaded from the saved queue.
     */
    static class IndexQueueEntry {
        String repository;
        String id;
        boolean remove;

        public IndexQueueEntry(String repository, String id, boolean remove) {
            this.remove = remove;
            this.repository = repository;
            this.id = id;
        }

        @Override
        public String toString() {
            return "" + repository + "/" + id + ": remove =" + remove;
        }
    }

    /**
     * Collects the stop words a query contains, to be named in the search caveats. The given array
     * is sorted in place so binarySearch can be used, and matching is exact and case-sensitive.
     */
    static class CommonWordFinder {
        private String[] stopWords;
        private Set<String> commonWords;

        public Set<String> getCommonWords() {
            return commonWords;
        }

        public CommonWordFinder(Query query, String[] searchStopWords) {
            stopWords = searchStopWords;
            Arrays.sort(stopWords);
            commonWords = findInQuery(query);
        }

        private Set<String> findInTextQuery(BasicSearchQuery query) {
            Set<String> ret = new HashSet<String>();
            String searchText = query.getSearchText();
            // Splits on quotes and spaces, so the search text "the cat" of yields the, cat and of.
            StringTokenizer tokenizer = new StringTokenizer(searchText, "\" ");
            while (tokenizer.hasMoreTokens()) {
                String word = tokenizer.nextToken();
                int n = Arrays.binarySearch(stopWords, word);
                if (n >= 0) {
                    ret.add(word);
                }
            }
            return ret;
        }

        private Set<String> findInTermQuery(AdvancedSearchQueryTerm queryTerm) {
            Object[] values = queryTerm.getValues();
            Set<String> ret = new HashSet<String>();
            for (Object value : values) {
                // Only string values can be stop words; other value types are skipped.
                if (!(value instanceof String)) {
                    continue;
                }
                String s = (String) value;
                int n = Arrays.binarySearch(stopWords, s);
                if (n >= 0) {
                    ret.add(s);
                }
            }
            return ret;
        }

        private Set<String> findInCompoundQuery(CompoundSearchQuery query) {
            Set<String> ret = new HashSet<String>();
            for (Query child : (List<Query>) (List) query.getChildren()) {
                Set<String> cs = findInQuery(child);
                ret.addAll(cs);
            }
            return ret;
        }

        /**
         * Term and basic queries are checked directly; any other query is treated as a compound
         * and its children are searched recursively.
         */
        private Set<String> findInQuery(Query query) {
            if (query instanceof AdvancedSearchQueryTerm) {
                return findInTermQuery((AdvancedSearchQueryTerm) query);
            } else if (query instanceof BasicSearchQuery) {
                return findInTextQuery((BasicSearchQuery) query);
            } else {
                return findInCompoundQuery((CompoundSearchQuery) query);
            }
        }
    }
}
