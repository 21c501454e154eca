/*
 * Keeps a Lucene full-text index of repository documents in step with additions and removals.
 * Callers queue entries in pendingQueue, which is saved as pendingIndex.XML. A low-priority
 * indexer thread takes the head entry only when the repository has been quiet and enough memory is
 * free, builds Lucene documents through SearchableDocuments and writes them with a lazily opened
 * IndexWriter. Writer, reader and searcher are closed before another is used, under the instance
 * lock. An I/O failure sets indexCorrupt, which halts searching and indexing until a rebuild
 * recreates the index folder and reindexes. Marker files carry the possibly-stale and paused
 * states across restarts.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.Distribution;
import com.nordedex.geneious.common.ErrorLog;
import com.nordedex.geneious.common.privateapi.LuceneSupport;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.Gui;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.ProgressIndicator;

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

import unnamed.Log;

/**
 * Maintains the Lucene search index of the local repository, indexing queued documents on a background thread.
 */
class LuceneIndexManager {

    /**
     * Lucene store for the index folder, taken from storage in the constructor and replaced by
     * recreateIndex after the folder has been deleted and created again.
     */
    private Directory indexDirectory;

    /**
     * Set when the search index is missing or corrupt. While set, the index is not used for searching or indexing.
     */
    private AtomicBoolean indexCorrupt = new AtomicBoolean(false);

    /**
     * Opened lazily by openIndexWriter and set back to null whenever it is closed, so null means
     * no writer is open; the close methods are synchronized on this instance and clear the field
     * even when closing fails.
     */
    private IndexWriter indexWriter;
    /**
     * Created by search and reused across searches until indexing, deletion or a rebuild closes
     * it, so the next search opens a searcher that sees the latest committed writes.
     */
    private IndexSearcher indexSearcher;
    private IndexReader indexReader;
    private DirectoryRepository repository;

    private RepositoryStorage repositoryStorage;

    /**
     * Notified by registerField, after its lock is released, whenever a field definition is added
     * or replaced; access is guarded by the searchableFields monitor.
     */
    private WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    static final String INDEX_FOLDER = "index";

    /**
     * Set once by shutdown; volatile because the indexer loop, waitQuietly and the cancel check in
     * buildDocuments poll it from other threads.
     */
    private volatile boolean shuttingDown = false;
    /**
     * True while the indexer thread is indexing the head entry outside the queue lock; guarded by
     * pendingQueue, and rebuildIndex polls it so a rebuild never starts in the middle of an entry.
     */
    private boolean processingEntry = false;

    private static final String SEARCHABLE_FIELDS_FILE = "searchableFields.XML";

    /**
     * Stays null when isIndexingDisabled stops startIndexerThread; shutdown joins it only when it
     * was started.
     */
    Thread indexerThread;
    private boolean indexerStopped = false;

    /**
     * Ordered work list: entries are appended at the tail and only the head is processed. Single
     * calls are atomic through the synchronized wrapper, but iteration and check-then-act
     * sequences lock the list itself, and that same monitor guards queueChanged, processingEntry
     * and rebuildFlagged.
     */
    final List<PendingEntry> pendingQueue = Collections.synchronizedList(new LinkedList());
    /**
     * Whether the list has changed since it was last written; savePendingQueue writes nothing
     * while this is false.
     */
    private boolean queueChanged = false;

    /**
     * Time we last said there was something to index. Used to tell if system is busy or not
     */
    private long lastAddTime = 0;
    /**
     * Set by markActivity; the indexer takes no entry until QUIET_PERIOD_MS after it, and closes
     * the repository store once it is more than 10 seconds old.
     */
    private long lastActivityTime;

    /**
     * Toggled by clicks on the progress indicator and saved as the index.paused marker; volatile
     * because the indexer loop reads it on its own thread.
     */
    private volatile boolean paused;

    /**
     * Delay after the latest add, remove or activity before indexing may resume; an add at t=0 ms
     * keeps the head entry waiting until t=3000 ms.
     */
    private static final int QUIET_PERIOD_MS = 3000;
    private static final int STATUS_UPDATE_MS = 5000;

    /**
     * Free memory (in MB) the indexer waits for before indexing a document.
     */
    static int minFreeMemoryMb = 300;

    /**
     * Extra memory (in MB) required by the quick check against the memory available after the last garbage collection.
     */
    static int extraFreeMemoryMb = 50;

    // to check if a call to gc did not result in a removal of memory
    private long lastGcCount = 0;
    /**
     * Time after which hasEnoughMemory may force a garbage collection; 0 means none is scheduled.
     */
    private long gcRetryTime = 0;
    /**
     * Last value written to the possibly-wrong marker, so setPossiblyWrong touches storage only
     * when the value changes; guarded by pendingQueue.
     */
    private boolean rebuildFlagged = false;

    private static String POSSIBLY_WRONG_FLAG = "index.possibly.wrong";
    private static String PAUSED_FLAG = "index.paused";
    /**
     * Field definitions seen while indexing, keyed by field code. Its monitor also guards
     * fieldsDirty and listeners; the map is saved to searchableFields.XML and drives
     * getQueryFields.
     */
    private final Map<String, DocumentField> searchableFields = new HashMap<String, DocumentField>();
    /**
     * Set by registerField when the map changes; saveSearchableFields writes only while it is
     * true.
     */
    private boolean fieldsDirty = false;
    /**
     * Stored IDs ending in this suffix are folded onto the ID without it when search collects
     * hits, so a document and its summary yield a single hit.
     */
    private static final String SUMMARY_SUFFIX = ".summary";

    /**
     * One search result: the file ID, the repository location stored with the indexed document,
     * and the Lucene score of its first matching hit.
     */
    public static class SearchHit {
        String id;
        String location;

        public SearchHit(String id, String location, float score) {
            this.id = id;
            this.location = location;
            this.score = score;
        }

        private float score;

        public float getScore() {
            return score;
        }
    }

    /**
     * A queued index change for one document file key. Removals are created with an empty
     * repository and saved without one, so after loadPendingQueue their repository is null; only
     * additions use the repository.
     */
    private static class PendingEntry {

        String repository;
        String id;
        boolean remove;

        public PendingEntry(String repository, String id, boolean remove) {
            this.remove = remove;
            this.repository = repository;
            this.id = id;
        }

        @Override
        public String toString() {
            return "" + repository + "/" + id + ": remove =" + remove;
        }
    }

    public LuceneIndexManager(DirectoryRepository repository, RepositoryStorage storage) throws IOException {

        // Raises the JVM-wide clause limit for every Lucene BooleanQuery, which also bounds how
        // many terms a wildcard may expand to; past 8192 Lucene throws TooManyClauses, which
        // search turns into a user message.
        BooleanQuery.setMaxClauseCount(8192);

        repositoryStorage = storage;
        indexDirectory = storage.getDirectory(INDEX_FOLDER);
        this.repository = repository;
    }


    // Some initialisation and recovery for things like bad index files
    public void initialize(boolean forceRebuild) throws IOException {
        // Clears lock files left by a crashed run before any writer is opened, since a stale
        // write.lock would stop a new IndexWriter from obtaining its lock.
        verifyLock(indexDirectory.makeLock("write.lock"));
        verifyLock(indexDirectory.makeLock("commit.lock"));

        // The marker is still present only when a run ended with queued changes not yet saved, so
        // the index is treated as corrupt until it is rebuilt.
        if(markerExists(POSSIBLY_WRONG_FLAG)) {
            Log.d("search index may possibly be wrong. This should only happen if there was an unclean shutdown previously while document indexing was in progress.");
            indexCorrupt.set(true);
        }

        // Lucene conflict files in the index folder force the same full rebuild as an explicit
        // request.
        if(!forceRebuild && hasConflictFiles()) {
            forceRebuild = true;
        }

        // The corrupt flag is cleared before recreateIndex because the new empty index is valid;
        // recreateIndex sets it again if creation fails. A background rebuild starts only when the
        // repository reports unindexed documents.
        if (forceRebuild) {
            indexCorrupt.set(false);
            recreateIndex();
            if (repository.countUnindexedDocuments(true) > 0) {
                Log.a("rebuilding search index on start-up...");
                startRebuildThread();
            }
        }
        // Runs after any recreateIndex, which deletes searchableFields.XML, so a forced rebuild
        // starts with no saved fields; the saved queue is still reloaded.
        loadSearchableFields();
        loadPendingQueue();
    }

    /**
     * Scans the index folder and returns true at the first file that LuceneSupport.conflictFor
     * names as a conflict; a missing or unlistable folder counts as no conflict.
     */
    private boolean hasConflictFiles() {
        final File indexDir = new File(repositoryStorage.getPath(INDEX_FOLDER));
        if(indexDir.exists()) {
            final File[] files = indexDir.listFiles();
            if(files != null) {
                for (File child : files) {
                    String conflictFile = LuceneSupport.conflictFor(child.getName());
                    if(conflictFile != null) {
                        Log.d("Found " + conflictFile + " conflict file which crashes Lucene. Will wipe index and rebuild: " + child);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Obtains and then releases the lock, so a lock file left behind is removed. A failed obtain
     * is only logged, while an IOException is rethrown with a clearer message, out-of-disk-space
     * getting its own wording. Release is retried with 100 ms sleeps and a gc in between: the
     * counter reaches 11 after eleven failures, so the twelfth failure rethrows.
     */
    static void verifyLock(Lock lock) throws IOException {
        final String logMessage = "Repository write lock file found on startup. Should only happen if previous instance crashed. Releasing lock";

        try {
            if(!lock.obtain()) {
                Log.d(logMessage);
            }
        } catch (IOException e) {
            if(e.getMessage().toLowerCase().contains("no space left on device")) {
                throw new IOException("<b>You are out of disk space on startup</b>. Geneious can't successfully initialize when out of disk space: " + e.getMessage());
            } else {
                throw new IOException("Failed to lock " + lock.toString() + ": " + e.getMessage());
            }
        }
        int retryCount = 0;
        while(true) {
            try {
                lock.release();
                break;
            } catch(IOException e) {
                if(retryCount++ > 10) {
                    throw e;
                }
                Log.d("Failed to release lock. Waiting and trying again " + e.getMessage());
                ThreadUtilities.sleep(100);
                Runtime.getRuntime().gc();
                ThreadUtilities.sleep(100);
            }
        }
    }

    /**
     * Does nothing when indexing is disabled, leaving indexerThread null; otherwise runs
     * runIndexer on a new minimum-priority thread.
     */
    void startIndexerThread() {
        if (isIndexingDisabled()) {
            return;
        }
        // Errors and runtime exceptions are logged with their stack trace and rethrown, which ends
        // the thread; the entries still queued stay in pendingQueue.
        indexerThread = new Thread("DirectoryRepository: Document Indexer") {
            @Override
            public void run() {
                try {
                    runIndexer();
                } catch (Error e) {
                    Log.d("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                } catch (RuntimeException e) {
                    Log.d("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                }
            }
        };
        indexerThread.setPriority(Thread.MIN_PRIORITY);
        indexerThread.start();

    }

    /**
     * The system property is checked first, then LocalDatabasePlugin.indexingEnabled when it is
     * set; only when that is null does a headless session disable indexing.
     */
    private boolean isIndexingDisabled() {
        if ("true".equals(System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.DONT_START_INDEXING_THREAD"))) {
            return true;
        }

        if (LocalDatabasePlugin.indexingEnabled != null) {
            return !LocalDatabasePlugin.indexingEnabled;
        } else {
            if (Gui.isHeadless()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag the indexer polls and waits for the thread to finish, which includes its final
     * flushIndex; a second call throws. An interrupted join is printed and ignored.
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
                //if it gets interrupted we aren't going to care. We are shutting down anyway.
                e.printStackTrace();
            }
        }

    }


    /**
     * Marks the index corrupt first, so the indexer takes no new entry and hasWorkToDo reports
     * nothing, then polls every 100 ms until the entry in progress has finished before rebuilding.
     */
    private void rebuildIndex() {
        indexCorrupt.set(true);
        while (true) {
            synchronized (pendingQueue) {
                if (!processingEntry) {
                    break;
                }
            }
            ThreadUtilities.sleep(100);
        }

        rebuildIndexNow();
    }

    /**
     * Synchronized on the instance, so concurrent rebuilds run one after another and a later
     * caller finds indexCorrupt already cleared and returns. The flag is cleared only after both
     * reindexFiles calls return and the writer is closed; an IOException or RepositoryException
     * leaves it set.
     */
    private synchronized void rebuildIndexNow() {
        if (!indexCorrupt.get()) {
            return;
        }
        Log.a("Rebuilding Search index now");

        // get rid of any index objects
        closeReader();
        closeSearcher();
        closeIndexWriter();

        recreateIndex();

        // The field map is emptied; saveSearchableFields writes only if the map was already dirty,
        // and recreateIndex has deleted the file in any case.
        synchronized(searchableFields) {
            searchableFields.clear();
            saveSearchableFields();
        }

        // Queued entries are dropped because the folders are reindexed below.
        pendingQueue.clear();

        // Forcing rebuildFlagged to true makes setPossiblyWrong(false) see a change and delete the
        // marker, even if the flag already read false.
        synchronized(pendingQueue) {
            rebuildFlagged = true;
            setPossiblyWrong(false);
        }

        try {
            // The casts require the repository to be a LocalRepository whose "projects"
            // sub-repository is a DirectoryRepository.
            DirectoryRepository folder = (DirectoryRepository) ((LocalRepository) repository).getSubRepository("projects");
            folder.reindexFiles(false);
            folder.getSearchResultsFolder().reindexFiles(false);
            // Closing the writer commits what the reindexing wrote before the index is declared
            // usable.
            closeIndexWriter();
            saveSearchableFields();
            indexCorrupt.set(false);
        } catch (IOException e) {
            ErrorLog.logError("failed to index documents", e);
            indexCorrupt.set(true);
        } catch(RepositoryException re) {
            ErrorLog.logError("failed to index documents", re);
            indexCorrupt.set(true);
        }

    }

    /**
     * Deletes the saved field list and the whole index folder, then creates an empty index with
     * create=true and closes it at once, so openIndexWriter, which opens with create=false, finds
     * an index. An IOException marks the index corrupt.
     */
    private synchronized void recreateIndex() {
        try {
            if (repositoryStorage.exists(SEARCHABLE_FIELDS_FILE)) {
                repositoryStorage.delete(SEARCHABLE_FIELDS_FILE);
            }
            repositoryStorage.deleteDirectory(INDEX_FOLDER);
            if (repositoryStorage.findEntry(INDEX_FOLDER) != null) {
                // A folder that survived deletion is only reported; creating the new index is
                // still attempted.
                Dialogs.showMessageDialog("failed to remove local repository index");
            }

            indexDirectory = repositoryStorage.getDirectory(INDEX_FOLDER);
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
            indexWriter.close();
            indexWriter = null;
        } catch (IOException e) {
            indexCorrupt.set(true);
            ErrorLog.logError("failed to initialise local repository index", e);
        }
    }

    /**
     * Asks on the event thread through Gui.invokeLater; a yes answer starts the rebuild on its own
     * thread, so the dialog never waits for reindexing. Nothing is shown when indexing is
     * disabled.
     */
    protected void showRebuildPrompt(final String message) {
        if (isIndexingDisabled()) {
            return;
        }

        Gui.invokeLater(new Runnable() {
            public void run() {
                if (Dialogs.showYesNoDialog(message, "", null, Dialogs.DialogIcon.INFORMATION)) {
                    startRebuildThread();
                }
            }
        });
    }


    /**
     * Runs rebuildIndex on a new thread, which waits for any entry in progress before rebuilding.
     */
    private void startRebuildThread() {
        new Thread("DirectoryRepository: rebuild search index") {
            public void run() {
                rebuildIndex();
            }
        }.start();
    }


    /**
     * With force every queued entry counts; otherwise removals are skipped. For [add a, remove b,
     * add c] this returns 3 and 2 respectively. The list is locked so iteration sees a consistent
     * queue.
     */
    public int countUnindexed(boolean force) {
        int count = 0;
        synchronized (pendingQueue) {
            if (force) {
                return pendingQueue.size();
            }
            for (PendingEntry entry : pendingQueue) {
                if (!entry.remove) {
                    count += 1;
                }
            }

        }
        return count;
    }

    /**
     * @param query
     * @param resultsFound whether any results were found
     * @return a message to the user explaining why their search query returned no results.
     */
    public String buildSearchMessage(Query query, boolean resultsFound) {

        // The finder sorts the stop-word array it is given in place before searching it.
        CommonWordFinder finder = new CommonWordFinder(query, StandardAnalyzer.STOP_WORDS);

        String message = "";
        // A corrupt index takes priority: the unindexed count is reported only when the index is
        // usable.
        if (indexCorrupt.get()) {
            message += "The search index is either non-existent or corrupted. Try again once it has been rebuilt.  ";
        } else {
            int unindexed = countUnindexed(false);
            if (unindexed != 0) {
                message += unindexed + " documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.  ";
            }
        }
        if (finder != null) {
            Set<String> words = finder.getCommonWords();
            if (!words.isEmpty()) {
                // Builds a quoted list; for the common words the, and, of in set iteration order
                // the text reads: words "the", "and" and "of". The search did not include these
                // words.
                message += "Your search terms included the very common word";
                if (words.size() > 1) {
                    message += "s";
                }
                message += " \"";
                Iterator<String> iter = words.iterator();
                message += iter.next();
                while(iter.hasNext()) {
                    String word = iter.next();
                    message += (iter.hasNext() ? "\", \"" : "\" and \"") + word;
                }
                message += "\". The search did not include ";

                message += (words.size() > 1) ? "these words. " : "this word. ";
            }
        }

        // The hint is appended after any earlier parts, so one message can explain both a stale
        // index and an empty result.
        if (!resultsFound) {
            message += "No results found. Consider using * to search for partial words. For example CO*I matches COI and COXI";
        }
        return message;

    }

    /**
     * Stops the indexer thread outright with Thread.stop, calling it a second time if the first
     * call throws, and records the stop for isStopped.
     */
    public void stopIndexerThread() {

        try {
            Log.d("calling Thread.stop() now");
            indexerThread.stop();
            Log.d("Done calling Thread.stop()");
        } catch (Throwable e) {
            Log.d("Thread.stop shouldn't throw anything, but it threw " + e.getMessage());
            e.printStackTrace();
            Log.d("trying again...");
            indexerThread.stop();
        }
        indexerStopped = true;
    }

    /**
     * @return true after {@link #stopIndexerThread()} has been called
     */
    public boolean isStopped(){
        return indexerStopped;
    }

    /**
     * Rebuilds on the calling thread, blocking it until the index has been recreated and
     * reindexed; returns at once when the index is usable.
     */
    public void rebuildIfNeeded() {
        if (!indexCorrupt.get()) {
            return;
        }
        rebuildIndex();
    }

    public boolean isIndexReady() {
        return !indexCorrupt.get();
    }

    /**
     * Appends entries read from pendingIndex.XML; an entry is a removal whenever its remove
     * attribute is present, whatever its value. A missing file leaves the queue unchanged, and
     * read or parse errors are ignored.
     */
    private void loadPendingQueue() {
        synchronized (pendingQueue) {
            queueChanged = false;
            try {
                final Element element = DirectoryRepository.readElement(repositoryStorage, "pendingIndex.XML",
                        ProgressListener.EMPTY, Compression.NONE);
                if (element == null) {
                    return;
                }
                List elements = element.getChildren("entry");
                for (Object o : elements) {
                    if (o instanceof Element) {
                        Element entryElement = (Element) o;
                        String id = entryElement.getAttributeValue("id");
                        String repository = entryElement.getAttributeValue("repository");

                        boolean remove = entryElement.getAttributeValue("remove") != null;

                        PendingEntry entry = new PendingEntry(repository, id, remove);
                        pendingQueue.add(entry);
                    }
                }
            } catch (IOException e) {

            } catch (JDOMException e) {
            }
        }

    }

    /**
     * Writes the queue only when it changed. Removals are saved with a remove attribute and no
     * repository, additions with their repository. A successful write clears the possibly-wrong
     * marker, since the outstanding work is now on disk and a restart reloads it; a failed write
     * is only logged.
     */
    private void savePendingQueue() {
        synchronized (pendingQueue) {
            if (!queueChanged) {
                return;
            }
            queueChanged = false;

			Element listElement = new Element("indexQueue");

			for (PendingEntry entry : pendingQueue) {
				Element entryElement = new Element("entry");
				entryElement.setAttribute("id", entry.id);
				if (entry.remove) {
					entryElement.setAttribute("remove", "true");
				} else {
					entryElement.setAttribute("repository", entry.repository);
				}
				listElement.addContent(entryElement);
			}

			try {
				DirectoryRepository.writeXml(listElement, repositoryStorage, "pendingIndex.XML", null, Compression.NONE, ProgressListener.EMPTY);
                setPossiblyWrong(false);
			} catch (IOException e) {
				Log.d("failed to save pending index list " + e.getMessage());
				e.printStackTrace();
			}
        }
    }

    /**
     * Sleeps in steps of at most 100 ms until the time has passed or shutdown starts; for 500 ms
     * the step is min(100, 100) = 100, for 250 ms it is 50.
     */
    private void waitQuietly(int milliseconds) {
        long time = System.currentTimeMillis();
        while (!shuttingDown && System.currentTimeMillis() < time + milliseconds) {
            ThreadUtilities.sleep(Math.min(100, milliseconds / 5));
        }
    }

    /**
     * Records the current time as the last activity, which holds the indexer back for
     * QUIET_PERIOD_MS and keeps the repository store open.
     */
    public void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Reads both conditions under the queue lock; a corrupt index reports no work, which ends the
     * memory wait in runIndexer.
     */
    private boolean hasWorkToDo() {
        synchronized (pendingQueue) {
            if (indexCorrupt.get()) {
                return false;
            }

            if (pendingQueue.isEmpty()) {
                return false;
            }
        }
        return true;

    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Flips the pause state and mirrors it in the index.paused marker so the next start restores
     * it.
     */
    private void togglePaused() {
        paused = !paused;
        setFlag(PAUSED_FLAG, paused);
    }

    /**
     * Runs until shutdown. Each outer pass drains pendingQueue one entry at a time, commits what
     * it wrote, closes the repository store after 10 seconds without activity, and sleeps 500 ms.
     * A pass ends early when the index is corrupt, the queue is empty, indexing is paused, the
     * repository has a pending document, or activity or an add happened within QUIET_PERIOD_MS. On
     * exit it clears the indicator, flushes and closes the searcher.
     */
    private void runIndexer() {

        try {
            // Restores the pause state saved by togglePaused; if the marker cannot be read,
            // indexing starts unpaused.
            paused = markerExists(LuceneIndexManager.PAUSED_FLAG);
        } catch (IOException e) {
            e.printStackTrace();
        }

        long lastFlushTime = System.currentTimeMillis();

        Log.b("starting indexing thread");

        // Waits 10 seconds before the first pass, ending early on shutdown.
        waitQuietly(10000);

        final ProgressIndicator.Handle indicator = ProgressIndicator.create(paused);

        final String idleMessage = "Indicates how many documents are remaining to be indexed for search purposes. Click to pause indexing.";

        indicator.setMessage(idleMessage);
        // Each click on the indicator toggles pausing and shows the new status.
        indicator.addListener(new SimpleListener() {
            public void objectChanged() {
                togglePaused();
                indicator.setMessage(getStatusText(), STATUS_UPDATE_MS);
            }
        });

        long lastStatusUpdate = System.currentTimeMillis();
        boolean haveAlreadyShownFailure = false;
        boolean haveIndexedAnything = false;

        while (true) {

            boolean haveIndexedSinceFlush = false;
            while (true) {

                if (shuttingDown) {
                    break;
                }

                boolean haveWaitedForMemory = false;
                // Waits in 10-second steps while there is work but too little memory, saving the
                // queue each time; pausing, shutdown, or an empty or corrupt queue ends the wait.
                while (!shuttingDown && !paused && hasWorkToDo() && !hasEnoughMemory()) {
                    haveWaitedForMemory = true; //don't set it false again until the first time we are say that the wait was finished

                    Log.c("Waiting for at least " + minFreeMemoryMb + "MB free memory to continue document indexing...");
                    indicator.setMessage("Indexing: Waiting for " + minFreeMemoryMb + " MB free memory", STATUS_UPDATE_MS);
                    waitQuietly(10000);

                    // keep saving the queue while we are waiting for memory
                    savePendingQueue();
                }

                if (haveWaitedForMemory) {
                    indicator.setMessage(idleMessage);
                }

                if (shuttingDown) {
                    break;
                }

                final PendingEntry entry;

                boolean indexingCompletedSuccessfullyOrNothingToDo;
                // Every check and the choice of entry happen under the queue lock, so adds,
                // removes and rebuilds cannot interleave with them.
                synchronized (pendingQueue) {
                    if (indexCorrupt.get()) {
                        break;
                    }
                    if (pendingQueue.isEmpty()) {
                        indicator.setMessage("", STATUS_UPDATE_MS);
                        if (haveIndexedAnything) {
                            Log.b("finished indexing documents");
                        }
                        haveIndexedAnything = false;
                        break;
                    }

                    // Status text is refreshed at most once a second and logged only while not
                    // paused.
                    if (System.currentTimeMillis() - lastStatusUpdate > 1000) {
                        final String statusText = getStatusText();
                        indicator.setMessage(statusText, STATUS_UPDATE_MS);
                        if (!paused) {
                            Log.b(statusText);
                        }
                        lastStatusUpdate = System.currentTimeMillis();
                    }

                    if (paused) {
                        savePendingQueue();
                        break;
                    }

                    // While the repository reports a pending document the pass ends and is retried
                    // after the 500 ms sleep.
                    if (repository.hasPendingDocument()) {
                        break;
                    }

                    // don't work if we are busy
                    if (System.currentTimeMillis() < lastActivityTime + QUIET_PERIOD_MS
                            || System.currentTimeMillis() < lastAddTime + QUIET_PERIOD_MS) {
                        break;
                    }

                    // The head is read but not removed, so if the process dies while indexing it
                    // the entry is still in the saved queue; processingEntry makes rebuildIndex
                    // wait.
                    entry = pendingQueue.get(0);
                    processingEntry = true;
                }

                try {
                    try {
                        // The repository is marked busy for the whole indexing call and cleared in
                        // finally, even when indexing throws.
                        repository.setBusy(true);
                    } catch(RepositoryException re) {
                        // should never happen
                    }

                    // A null result means done or nothing to do; any other string is shown in the
                    // indicator unless the failure also marked the index corrupt.
                    String failureMessage = indexPendingEntry(entry, indicator);
                    indexingCompletedSuccessfullyOrNothingToDo = (failureMessage == null);
                    if (failureMessage != null && !indexCorrupt.get()) {
                        indicator.setMessage(idleMessage + "<br>" + failureMessage);
                        haveAlreadyShownFailure = true;
                    }

                    // Once a later entry succeeds, the earlier failure text is replaced by the
                    // idle message.
                    if (indexingCompletedSuccessfullyOrNothingToDo && haveAlreadyShownFailure) {
                        indicator.setMessage(idleMessage);
                        haveAlreadyShownFailure = false;
                    }

                    if (indexingCompletedSuccessfullyOrNothingToDo) {
                        haveIndexedAnything = true;
                    }
                } finally {
                    try {
                        repository.setBusy(false);
                    }  catch(RepositoryException re) {
                        throw new RuntimeException("Should not happen when setting not busy");
                    }
                }

                synchronized (pendingQueue) {
                    // Success removes the head. Failure moves every entry with the same ID to the
                    // tail in order, discarding those before the last removal among them. For [add
                    // x, add y, remove x, add x] failing on x, the queue becomes [add y, remove x,
                    // add x], so one stuck document does not block the others.
                    if (indexingCompletedSuccessfullyOrNothingToDo) {
                        haveIndexedSinceFlush = true;
                        pendingQueue.remove(0);
                        queueChanged = true;
                    } else {
                        // put entry at end of queue for retry so we don't get stuck on this one
                        List<PendingEntry> remainingQueue = new ArrayList<PendingEntry>();
                        for (Iterator<PendingEntry> i = pendingQueue.iterator(); i.hasNext();) {
                            PendingEntry e = i.next();
                            if (e.id.equals(entry.id)) {
                                if (e.remove) {
                                    remainingQueue.clear();
                                }
                                remainingQueue.add(e);
                                i.remove();
                            }
                        }
                        pendingQueue.addAll(remainingQueue);
                    }
                    processingEntry = false;
                }
                long flushInterval = 10000;
                // Within a pass the index is committed at most every 10 seconds, and only if
                // something was indexed since the last commit.
                if (haveIndexedSinceFlush && System.currentTimeMillis() - lastFlushTime > flushInterval) {
                    flushIndex();
                    lastFlushTime = System.currentTimeMillis();
                    haveIndexedSinceFlush = false;
                }

                // After a failure the loop waits 10 seconds before taking the next head, which is
                // the failed entry again only if no other ID is queued.
                if (!indexingCompletedSuccessfullyOrNothingToDo) {
                	Log.c("Indexing a document failed. Waiting 10 seconds and trying again...");
                    waitQuietly(10000);
                	Log.c("Finished waiting. Tyring to index again now");
                }

            }

            // Whatever the pass indexed since the last flush is committed before the 500 ms sleep.
            if (haveIndexedSinceFlush) {
                flushIndex();
                lastFlushTime = System.currentTimeMillis();
            }

            if (shuttingDown) {
                break;
            }

            // The repository store is closed after more than 10 seconds without markActivity.
            if (System.currentTimeMillis() > lastActivityTime + 10000) {
                repository.closeStore(true);
            }
            waitQuietly(500);
        }

        indicator.setMessage("", STATUS_UPDATE_MS);

        flushIndex();
        closeSearcher();

        Log.b("finishing indexing thread");
    }

    /**
     * Sums collection counts across all collectors, skipping the -1 a collector reports when its
     * count is undefined.
     */
    private static long getGcCount() {
        long count = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            long cnt = b.getCollectionCount();
            if (cnt >= 0) {
                count += cnt;
            }
        }
        return count;
    }

    /**
     * Decides whether to index now, in two stages. The quick check compares memory available after
     * the latest collection with (minFreeMemoryMb + extraFreeMemoryMb) MB, by default (300 + 50) *
     * 1000 * 1000 = 350,000,000 bytes. Below that, a change in collection count since the previous
     * call only records the count and returns false. Otherwise a gc is forced once gcRetryTime has
     * passed, and if memory is still short a retry one minute later is scheduled. Passing the
     * quick check leads to a final check of current memory against minFreeMemoryMb.
     */
    private boolean hasEnoughMemory() {
        // Enables the detailed memory logging below when true.
        boolean veryVerboseMemoryDebugging = false;

        // a full gc is forced at most once a minute
        long bytesAfterGc = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
        long desiredBytes = (minFreeMemoryMb + extraFreeMemoryMb) * 1000 * 1000;
        if (bytesAfterGc < desiredBytes) {

            if (veryVerboseMemoryDebugging) {
                Log.a("There was only %,d bytes available after last gc. Now=%,d",
                        new Object[]{bytesAfterGc,
                        SystemUtilities.getAvailableMemory()});
            }

            long currentGcCount = getGcCount();
            if (lastGcCount != currentGcCount) {
                if (veryVerboseMemoryDebugging) {
                    Log.a("gc count changed from %,d to %,d", new Object[]{lastGcCount, currentGcCount});
                }

                // a gc has happened since the last check, so wait for the next check before forcing one
                gcRetryTime = 0;
                lastGcCount = currentGcCount;
                return false;
            }

            // force a gc only once the retry time has passed
            if (gcRetryTime != 0 && gcRetryTime <= System.currentTimeMillis()) {
                gcRetryTime = 0;
                if (veryVerboseMemoryDebugging) {
                    Log.a("gc now");
                }
                System.gc();
                if (veryVerboseMemoryDebugging) {
                    Log.a("gc now done");
                }

                bytesAfterGc = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
            }
            if (bytesAfterGc < desiredBytes) {
                // The retry time is set only when unset, so repeated failing checks keep the first
                // scheduled time instead of pushing it back.
                if (gcRetryTime == 0) {
                    //set a time in future when we may next force a gc
                    gcRetryTime = System.currentTimeMillis() + 1 * 60 * 1000;
                }
                return false;
            }
        }
        if (veryVerboseMemoryDebugging) {
            Log.a("Quick checks reveal enough probably free. Confirming it...");
        }
        // Passing the quick check cancels any scheduled forced collection.
        gcRetryTime = 0;

        if (SystemUtilities.isAvailableMemoryLessThan(minFreeMemoryMb)) {
            if (veryVerboseMemoryDebugging) {
                Log.a("Not enough memory available now. Available was %,d", new Object[]{bytesAfterGc});
            }
            return false;
        }
        if (veryVerboseMemoryDebugging) {
            Log.a("enough %,d is available", new Object[]{bytesAfterGc});
        }
        return true;
    }


    /**
     * For example "Paused search index: 12 items"; the count excludes queued removals.
     */
    private String getStatusText() {
        return (paused ? "Paused" : "Updating") + " search index: " + countUnindexed(false) + " items";
    }

    /**
     * @param indicator
     * @param entry
     * @return null if successful or something worth putting in the status bar if unsuccessful.
     */

    private String indexPendingEntry(PendingEntry entry, ProgressIndicator.Handle indicator) {

        // Removals set the possibly-wrong marker, delete the document's index entries and count as
        // done. For additions, a document that cannot be loaded or is null also counts as done, so
        // the entry is dropped; shutdown returns a message instead, keeping the entry queued for
        // the next start.
        if (entry.remove) {
            setPossiblyWrong(true);
            deleteEntry(entry.id);
            return null;
        } else {
            AnnotatedPluginDocument document = null;

            try {
                document = repository.getDocumentByFileKey(entry.id);
            } catch (RepositoryException e) {
                if (shuttingDown) {
                    return "shutting down";
                } else {
                    e.printStackTrace();
                    Log.d("trying to index document " + entry.id + " but it no longer exists. Hopefully it's just been deleted.");
                }
            }

            if (document == null) {
                return null;
            }

            if (shuttingDown) {
                return "shutting down";
            }

            return indexDocument(entry.repository, document, entry.id, indicator);
        }
    }


    /**
     * Synchronized with indexing; closing the writer first commits its writes so the search sees
     * them. A corrupt index prompts for a rebuild and returns no hits. An IOException marks the
     * index corrupt and calls search again, which then takes the corrupt branch. Hits are
     * deduplicated by file ID after removing SUMMARY_SUFFIX, keeping the first, and Lucene's Hits
     * orders them by descending score.
     */
    protected synchronized List<SearchHit> search(Folder folder, Query query)
            throws DatabaseServiceException {

        closeIndexWriter();
        closeReader();

        if (indexCorrupt.get()) {
            String message = "Your search index is corrupt or missing. This may happen if Geneious quits unexpectedly.\n\n" +
                    " To be able to search, the index must be re-created. Would you like to do this now?";

            if (!Distribution.isDistribution()) {
                message += "<br><br>Dev Note: This should very rarely happen in distributions as on startup in distributions we" +
                        " automatically start an index rebuild if the index is invalid. There should be a warning in stderr" +
                        " explaining this from LocalDatabaseService.waitForSearchIndexingToComplete()";
            }

            showRebuildPrompt(message);
            return new ArrayList<SearchHit>();
        }

        List<SearchHit> results = new ArrayList<SearchHit>();
        try {
            // The searcher is kept for later searches until indexing, deletion or a rebuild closes
            // it.
            if (indexSearcher == null) {
                indexSearcher = new IndexSearcher(indexDirectory);
            }

            QueryBuilder.Result result = QueryBuilder.build(query, LocalDatabaseService.isWholeWordsOnly(query));

            // A failed build is turned into the parse exception handled below.
            if (result.failed) {
                throw QueryBuilder.parseFailure();
            }

            org.apache.lucene.search.Query luceneQuery = result.luceneQuery;

            //flip the boolean
            if (LuceneSupport.isQueryDebugging()) {
                // Query debugging is one-shot: the flag is reset before the dialog shows the
                // Lucene form of this query.
                LuceneSupport.setQueryDebugging(false);
                showQueryDialog(luceneQuery);
            }

            final Hits hits = indexSearcher.search(luceneQuery);
            int count = hits.length();

            Set<String> found = new HashSet<String>();
            for (int i = 0; i < count; i++) {
                // Shutdown aborts a long hit loop with an exception instead of returning partial
                // results.
                if (shuttingDown) {
                    throw new DatabaseServiceException("shutting down", false);
                }
                Document document = hits.doc(i);

                String fileId = document.get("ID");
                if (fileId.endsWith(SUMMARY_SUFFIX)) {
                    fileId = fileId.substring(0, fileId.length() - SUMMARY_SUFFIX.length());
                }
                if (!found.contains(fileId)) {
                    found.add(fileId);
                    SearchHit searchHit = new SearchHit(fileId, document.get("location"), hits.score(i));
                    results.add(searchHit);
                }
            }

            return results;
        } catch (IOException e) {
            indexCorrupt.set(true);
            e.printStackTrace();
            // try again now that the index is marked as corrupt
            return search(folder, query);
        } catch (QueryBuilder.GeneiousParseException ex) {
            throw new DatabaseServiceException(ex,"Query build failed:\n" + ex.getMessage(), false);
        } catch (ParseException ex) {
            ParseException pe = ex;
            String message = "Invalid search text";
            // These Lucene messages indicate a leading * or ?; the message says so and the parse
            // exception is no longer passed on as the cause.
            if (pe.getMessage().contains("Encountered: \"*\" (42), after : \"\"") || pe.getMessage().contains("Encountered: <EOF> after : \"\"") || pe.getMessage().contains("not allowed as first character in WildcardQuery")) {
                message += ": Search terms cannot start with wild card (* or ?)";
                pe = null;
            }
            throw new DatabaseServiceException(pe, message, false);
        }
        catch (BooleanQuery.TooManyClauses e) {
            // Raised when a wildcard expands past the 8192-clause limit set in the constructor.
            throw new DatabaseServiceException(e, "This search query matches too many different words. Try making it less general.", false);
        }
    }

    /**
     * Shows the Lucene query text on the event thread so the user can type that form directly.
     */
    private void showQueryDialog(final org.apache.lucene.search.Query luceneQuery) {
        final String html = "<html>You could also perform this search by typing:<br><br><b>" + luceneQuery.toString() + "</b><br><br>into the search text field</html>";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(html);
            }
        });
    }

    /**
     * Queues an addition rather than indexing now; the document is loaded again by file key when
     * its entry is processed. Setting lastAddTime delays the indexer by QUIET_PERIOD_MS, and the
     * possibly-wrong marker stays set until the queue is saved.
     */
    protected void addDocument(final AnnotatedPluginDocument document, final String repositoryName,
                               final String id) {

        PendingEntry entry = new PendingEntry(repositoryName, id, false);

        synchronized (pendingQueue) {
            pendingQueue.add(entry);
            queueChanged = true;
            setPossiblyWrong(true);
            lastAddTime = System.currentTimeMillis();
        }
    }


    /**
     * Queues a removal with an empty repository; like addDocument it marks the queue changed, sets
     * the marker and restarts the quiet period.
     */
    protected void removeDocument(String id) {
        PendingEntry entry = new PendingEntry("", id, true);
        synchronized (pendingQueue) {
            lastAddTime = System.currentTimeMillis();
            pendingQueue.add(entry);
            queueChanged = true;
            setPossiblyWrong(true);
        }

    }

    /**
     * Only the file's presence matters; it holds a single byte.
     */
    private void writeMarkerFile(String name) throws IOException {
        OutputStream output = repositoryStorage.openOutput(name);
        output.write('x');
        output.close();
    }

    private void deleteMarkerFile(String name) throws IOException {
         repositoryStorage.delete(name);
    }

    private boolean markerExists(String name) throws IOException {
        return repositoryStorage.exists(name);
    }

    /**
     * Records in a marker file whether the search index is possibly out of date, so that after an unclean
     * shutdown the index is treated as corrupt on the next start.
     */
    private void setPossiblyWrong(boolean wrong) {
        // Skipped when indexing is disabled. Compares with rebuildFlagged under the queue lock, so
        // the marker file is written or deleted only when the value changes.
        if (isIndexingDisabled()) {
            return;
        }
        synchronized (pendingQueue) {
            if(rebuildFlagged == wrong) {
                return;
            }
            rebuildFlagged = wrong;
            setFlag(POSSIBLY_WRONG_FLAG, wrong);
        }
    }

    /**
     * Writes the marker when shouldFlag is true, otherwise deletes it if present; I/O errors are
     * only printed.
     */
    private void setFlag(String flagname, boolean shouldFlag) {
        try {
            if (shouldFlag) {
                writeMarkerFile(flagname);
            } else {
                if(markerExists(flagname)) {
                    deleteMarkerFile(flagname);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Lucene documents, then adds each under the instance lock after closing the
     * searcher and reader, so searches can run between chunks. Returns null on success or a status
     * message. An IOException while reading fields returns a message, keeping the entry for retry;
     * a serialization out-of-memory cause returns a memory hint; any other exception or a stack
     * overflow is thrown through wrapIndexerCrash and ends the indexer thread.
     */
    private String indexDocument(final String repositoryName, AnnotatedPluginDocument document, String id, ProgressIndicator.Handle indicator) {
        Iterable<Document> iterable;
        try {
            iterable = buildDocuments(id, repositoryName, document);
        } catch (IOException e) {
            if (shuttingDown) {
                return "shutting down";
            } else {
                return describeIndexFailure(repositoryName, document, id, e.getMessage());
            }
        } catch(Exception e) {
            if(e.getCause() instanceof XMLSerializationException && "out of memory".equalsIgnoreCase(e.getCause().getMessage())) {
                return describeIndexFailure(repositoryName, document, id, "Not enough free memory. " + ErrorLog.MEMORY_HINT);
            }
            throw wrapIndexerCrash(document, indicator, e);
        } catch(StackOverflowError e) {
            throw wrapIndexerCrash(document, indicator, e);
        }

        if (shuttingDown) {
            return "shutting down";
        }

        // The marker is set before anything is written, so a crash partway through leaves the
        // index flagged as possibly wrong.
        setPossiblyWrong(true);

        for (Document doc : iterable) {
            synchronized (this) {

                closeSearcher();
                closeReader();

                // Once any earlier write has marked the index corrupt, the remaining chunks are
                // not added.
                if (indexCorrupt.get()) {
                    return "Failed earlier";
                }

                try {
                    openIndexWriter();
                    indexWriter.addDocument(doc);
                } catch (IOException e) {
                    indexCorrupt.set(true);
                    ErrorLog.logError("failed to add entry to local repository index", e);
                    return "Failed to add to index: " + e.getMessage();
                }
            }

        }
        return null;
    }

    /**
     * Builds the exception that ends the indexer. When the document's database is known, the
     * indicator names the document and folder and the message starts with tellUser: ahead of the
     * text; otherwise the cause is simply wrapped.
     */
    private static RuntimeException wrapIndexerCrash(AnnotatedPluginDocument document, ProgressIndicator.Handle indicator, Throwable e) {
        DatabaseService database = document.getDatabase();
        if(database == null) {
            return new RuntimeException(e);
        }
        String errorMessage = "The document called \"" + document.getName() + "\" in folder \"" + database.getFullPath() + "\" is causing the search indexer to crash; " +
                "please use the Support button in the Geneious toolbar to contact us";
        indicator.setMessage(errorMessage + ", attaching this document to the support request, and then delete the document if you want your search index to be functional");
        return new RuntimeException("tellUser:" + errorMessage + ". Please submit this error report also. You can prevent this bug from happening again by deleting the document and then selecting 'File->Erase All Deleted Items'.", e);
    }

    /**
     * Local documents get a status message, which keeps the entry queued for retry; for any other
     * document null is returned, so the entry counts as done and is dropped.
     */
    private String describeIndexFailure(final String repositoryName, final AnnotatedPluginDocument document, String id, String message) {
        String indexerFailureMessage;
        if (document.isInLocalRepository()) {
            Log.d("failed to load internal document =" + document.getName() + ", urn =" + document.getURN()
                    + " original ID =" + id + " message=" + message);
            indexerFailureMessage = "Failed to index document '" + document.getName() + "' in '" + repositoryName + "'. <br>Reason='" + message + "'";
            return indexerFailureMessage;
        } else {
            Log.d("document removed while indexing failed to load internal document =" + document.getName() + ", urn =" + document.getURN()
                    + " original ID =");
            return null;
        }
    }

    /**
     * Opens with create=false, so the index must already exist, as recreateIndex ensures; an open
     * writer is reused.
     */
    private void openIndexWriter() throws IOException {
        if (indexWriter == null) {
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), false, IndexWriter.MaxFieldLength.UNLIMITED);
        }

    }

    /**
     * Field values are read with a progress listener that reports cancellation once shutdown
     * starts; the Lucene documents are produced lazily as indexDocument iterates.
     */
    private Iterable<Document> buildDocuments(final String id, final String repositoryName, AnnotatedPluginDocument doc) throws IOException {
        Map<DocumentField, java.util.List<Object>> fields = doc.getSearchableFieldsAndValues(ProgressListener.forCancelable(new Cancelable() {
            public boolean isCanceled() {
                return shuttingDown;
            }
        }));
        return new SearchableDocuments(this, id, repositoryName, fields.entrySet().iterator());
    }

    /**
     * Closing the reader and writer commits pending writes; the field list and queue are saved
     * only while the index is usable. Flushes taking longer than a second are logged.
     */
    private synchronized void flushIndex() {
        long time = System.currentTimeMillis();
        closeReader();
        closeIndexWriter();
        if (!indexCorrupt.get()) {
            saveSearchableFields();
            savePendingQueue();
        }
        long delta = System.currentTimeMillis() - time;
        if (delta > 1000) {
            Log.c("took " + delta + " milliseconds to flush repository index");
        }
    }


    /**
     * Closes the index writer. If closing fails, the index is reset and marked as corrupt.
     * The writer is set to null either way.
     */
    private synchronized void closeIndexWriter() {
        // A failed close resets the index; the field is nulled first, so the close call inside
        // resetIndex returns straight away.
        if(indexWriter == null) {
            return;
        }
        try {
            indexWriter.close();
        } catch(IOException e){
            Log.d("ignoring failure to close index writer. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexWriter = null;
            resetIndex();

        }
        indexWriter = null;
    }

    /**
     * Closes the index searcher. If closing fails, the index is reset and marked as corrupt.
     * The searcher is set to null either way.
     */
    private synchronized void closeSearcher() {
        // Same pattern as closeIndexWriter: on failure the field is nulled before resetIndex calls
        // back here.
        if(indexSearcher == null) {
            return;
        }
        try {
            indexSearcher.close();
        } catch(IOException e){
            Log.d("ignoring failure to close index searcher. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexSearcher = null;
            resetIndex();
        }
        indexSearcher = null;

    }

    /**
     * Closes the index reader. If closing fails, the index is reset and marked as corrupt.
     * The reader is set to null either way.
     */
    private synchronized void closeReader() {
        // Same pattern as closeIndexWriter: on failure the field is nulled before resetIndex calls
        // back here.
        if(indexReader == null) {
            return;
        }
        try {
            indexReader.close();
        } catch(IOException e){
            Log.d("ignoring failure to close index reader. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexReader = null;
            resetIndex();
        }
        indexReader = null;
    }

    /**
     * Deletes every indexed document whose ID term equals the key, which covers all chunks
     * SearchableDocuments built for it. Does nothing when the index is corrupt; an IOException
     * marks it corrupt.
     */
    private synchronized void deleteEntry(String id) {

        synchronized (this) {

            closeSearcher();
            closeReader();
            if (indexCorrupt.get()) {
                return;
            }
            try {
                openIndexWriter();
                Term term = new Term("ID", id);
                indexWriter.deleteDocuments(term);
            } catch (IOException e) {
                indexCorrupt.set(true);
                ErrorLog.logError("failed to delete entry from local repository index", e);
            }
        }
    }


    /**
     * Always reports that the index is not busy.
     */
    protected synchronized boolean isIndexBusy() {
        return false;
    }


    /**
     * Records a field definition by code. An equal definition is a no-op; a different one replaces
     * the old, marks the map dirty and notifies a copy of the listeners after the lock is
     * released, so listener code never runs while searchableFields is held.
     */
    void registerField(final DocumentField field) {
        final String id = field.getCode();
        List<SimpleListener> todo = new ArrayList<SimpleListener>();
        synchronized (searchableFields) {
            final DocumentField existing = searchableFields.get(id);
            if (existing != null) {
                if (existing.equals(field)) {
                    return;
                } else {
                    Log.b("New definition of field overides " + field + " replaces " + existing);
                }
            }
            fieldsDirty = true;
            searchableFields.put(id, field);
            todo.addAll(listeners.toList());
        }
        for (SimpleListener listener : todo) {
            listener.objectChanged();
        }
    }


    /**
     * Writes every field definition as XML when the map is dirty; the dirty flag is cleared before
     * writing, so a failed write is only logged.
     */
    private void saveSearchableFields() {
        synchronized(searchableFields) {
            if (!fieldsDirty) {
                return;
            }
            Log.b("really save searchable fields");
            fieldsDirty = false;


            Element listElement = new Element("searchableFields");
            for (DocumentField field : getFieldsSnapshot()) {
                listElement.addContent(XMLSerializer.classToXML("field", field));
            }

            try {
                DirectoryRepository.writeXml(listElement, repositoryStorage, SEARCHABLE_FIELDS_FILE, null,
                        Compression.NONE, ProgressListener.EMPTY);
            } catch (IOException e) {
                Log.d("failed to save searchable fields " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads searchableFields.XML through registerField, so listeners are notified and, if any
     * field loads, the map ends up dirty and the next flush rewrites the file. A field that fails
     * to deserialize is skipped; a missing file or read error leaves the map unchanged.
     */
    private void loadSearchableFields() {
        synchronized(searchableFields) {
            fieldsDirty = false;
            try {
                Element fieldsElement = DirectoryRepository.readElement(repositoryStorage, SEARCHABLE_FIELDS_FILE,
                        ProgressListener.EMPTY, Compression.NONE);
                if (fieldsElement == null) {
                    return;
                }

                for (Object e : fieldsElement.getChildren()) {
                    if (!(e instanceof Element)) {
                        continue;
                    }
                    Element fieldElement = (Element) e;
                    try {
                        DocumentField field = XMLSerializer.classFromXML(fieldElement, DocumentField.class);
                        registerField(field);
                    } catch (XMLSerializationException e1) {
                        e1.printStackTrace();
                    }
                }

                return;
            } catch (IOException e) {
            } catch (JDOMException e) {
            }
        }
    }

    /**
     * Adds a listener once, comparing by identity; null is ignored. Uses the searchableFields
     * lock, which registerField also holds when copying the list.
     */
    public void addListener(SimpleListener listener) {
        boolean alreadyThere = false;
        synchronized (searchableFields) {
            for (SimpleListener l : listeners) {
                if (l == listener) {
                    alreadyThere = true;
                }
            }
            if (!alreadyThere && listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Copies the values under the lock so callers can iterate without holding it.
     */
    private List<DocumentField> getFieldsSnapshot() {
        synchronized(searchableFields) {
            return new ArrayList<DocumentField>(searchableFields.values());
        }
    }


    /**
     * @return the searchable document fields.
     */
    public QueryField[] getQueryFields() {
        // Builds one QueryField per known field, choosing conditions by value type: enumerated
        // strings and URLs get equal and not equal, other strings contains and not contains, dates
        // equality and ranges, whole numbers and byte sizes comparisons and a range, decimals and
        // percentages the same plus approximately equal, booleans equality, and anything else
        // contains.
        List<QueryField> list = new ArrayList<QueryField>();

        for (DocumentField field : getFieldsSnapshot()) {


            Condition[] conditions;

            Class clazz = field.getValueType();
            DocumentField displayField = field;
            // The saved copy of the document-type field is swapped for the shared constant so
            // every query field uses that one instance.
            if (displayField.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                // this ensures a singleton document type of field.
                displayField = DocumentType.DOCUMENT_TYPE_FIELD;
            }


            if (clazz == String.class || clazz == URL.class)
            {
                if (displayField.isEnumeratedField()) {
                    conditions = new Condition[]{
                            Condition.EQUAL,
                            Condition.NOT_EQUAL
                    };
                } else {
                    conditions = new Condition[]{
                            Condition.CONTAINS,
                            Condition.NOT_CONTAINS
                    };
                }
            } else if (clazz == Date.class) {
                conditions = new Condition[]{
                        Condition.EQUAL,
                        Condition.IN_RANGE,
                        Condition.DATE_AFTER_OR_ON,
                        Condition.DATE_BEFORE_OR_ON
                };

            }
            else if (clazz == Integer.class || clazz == LongDisplayedAsBytes.class || clazz == Long.class) {
                conditions = new Condition[]{
                        Condition.LESS_THAN,
                        Condition.LESS_THAN_OR_EQUAL_TO,
                        Condition.EQUAL,
                        Condition.GREATER_THAN_OR_EQUAL_TO,
                        Condition.GREATER_THAN,
                        Condition.IN_RANGE

                };
            } else if (clazz == Double.class || clazz == Percentage.class) {
                conditions = new Condition[]{
                        Condition.LESS_THAN,
                        Condition.LESS_THAN_OR_EQUAL_TO,
                        Condition.EQUAL,
                        Condition.APPROXIMATELY_EQUAL,
                        Condition.GREATER_THAN_OR_EQUAL_TO,
                        Condition.GREATER_THAN,
                        Condition.IN_RANGE

                };
            } else if (clazz == Boolean.class) {
                conditions = new Condition[]{Condition.EQUAL};
            } else {
                conditions = new Condition[]{Condition.CONTAINS};
            }
            list.add(new QueryField(displayField, conditions));
        }
        return list.toArray(new QueryField[0]);
    }


    /**
     * Closes all index objects, deletes the index folder and marks the index as corrupt.
     */
    public synchronized void resetIndex() {

        // Closes each index object, deletes the folder and marks the index corrupt even when
        // deletion fails. The close methods call back here on failure, but only after nulling
        // their field.
        try {
            closeReader();
            closeSearcher();
            closeIndexWriter();
            repositoryStorage.deleteDirectory(INDEX_FOLDER);
        } catch (IOException e) {
        }
        indexCorrupt.set(true);
    }

    // dummy class so document types pattern match with a document field.
    public static class DocumentTypeSearchField implements XMLSerializable {
        /**
         * Never serialized: toXML throws and fromXML ignores its input.
         */
        public Element toXML() {
            throw new RuntimeException("should not happen");
        }

        public void fromXML(Element element) throws XMLSerializationException {
        }
    }

    /**
     * Collects the stop words that appear anywhere in a query by walking its tree. The constructor
     * sorts the given array in place so binarySearch can be used; matching is exact and
     * case-sensitive.
     */
    static class CommonWordFinder {

        private String[] stopWords;

        private Set<String> commonWords;

        public Set<String> getCommonWords() {
            return commonWords;
        }

        public CommonWordFinder(Query q, String[] stopWords) {
            this.stopWords = stopWords;
            Arrays.sort(stopWords); //this is so we can use binarySearch
            commonWords = findCommonWords(q);
        }

        private Set<String> findInBasicQuery(BasicSearchQuery searchQuery) {
            Set<String> result = new HashSet<String>();
            String searchText = searchQuery.getSearchText();
            // Splits on quotes and spaces, so the text "the cat" of gives the tokens the, cat and
            // of.
            for(StringTokenizer strtok = new StringTokenizer(searchText, "\" "); strtok.hasMoreTokens();) {
                String term = strtok.nextToken();
                if(Arrays.binarySearch(stopWords, term) >= 0) {
                    result.add(term);
                }
            }
            return result;
        }

        private Set<String> findInTerm(AdvancedSearchQueryTerm term) {
            Object values[] = term.getValues();
            Set<String> common = new HashSet<String>();
            for(Object value : values) {
                if(value instanceof String) {
                    // Only string values are checked; other value types are ignored.
                    if(Arrays.binarySearch(stopWords, value) >= 0) {
                        common.add((String)value);
                    }
                }
            }
            return common;
        }

        private Set<String> findInCompoundQuery(CompoundSearchQuery q) {
            Set<String> common = new HashSet<String>();
            for(Query child : q.getChildren()) {
                common.addAll(findCommonWords(child));
            }
            return common;
        }

        /**
         * Terms and basic queries are leaves; any other query is cast to CompoundSearchQuery and
         * its children are searched recursively, so any other query type fails the cast.
         */
        private Set<String> findCommonWords(Query q) {
            if(q instanceof AdvancedSearchQueryTerm) {
                return findInTerm((AdvancedSearchQueryTerm)q);
            }
            else if(q instanceof BasicSearchQuery) {
                return findInBasicQuery((BasicSearchQuery)q);
            }
            return findInCompoundQuery((CompoundSearchQuery)q);
        }
    }
}
