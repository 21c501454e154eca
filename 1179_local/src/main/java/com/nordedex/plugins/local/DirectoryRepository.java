/*
 * Keeps a Lucene full-text index of the repository's documents current in the background and
 * answers searches from it. Callers queue additions and removals into pendingEntries. A
 * low-priority indexer thread drains that queue only while the user and the repository have been
 * quiet for a few seconds and enough memory is free; it writes through a lazily opened IndexWriter
 * and commits by closing it. Searches, index writes and rebuilds share the object monitor, and
 * each closes whichever of writer, reader and searcher would conflict. The queue, the searchable
 * field definitions and two flag files are kept in storage so a paused indexer or a possibly stale
 * index is noticed after a restart.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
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
import com.nordedex.utilities.GuiUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.StatusIndicators;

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

import com.nordedex.plugins.local.Log;

/**
 * Maintains the Lucene search index of the local repository's documents.
 */
class DirectoryRepository {
    /**
     * Opened on demand by ensureIndexWriter and set back to null whenever it is closed; closing it
     * is what commits pending additions and deletions.
     */
    private IndexWriter indexWriter;
    /**
     * Created lazily by searchDocuments and closed before every index write, so each search after
     * a write reopens it and sees the committed state.
     */
    private IndexSearcher indexSearcher;
    private IndexReader indexReader;
    private RepositoryStorage storage;
    private Directory indexDirectory;
    private WeakReferenceList<SimpleListener> fieldListeners = new WeakReferenceList<SimpleListener>();
    static final String INDEX_FOLDER = "index";
    private volatile boolean shuttingDown = false;
    /**
     * True only while the indexer is between taking the head entry and re-queuing or dropping it;
     * guarded by the pendingEntries lock so prepareRebuild can wait for it to clear.
     */
    private boolean writing = false;
    private static final String SEARCHABLE_FIELDS_FILE = "searchableFields.XML";
    Thread indexerThread;
    /**
     * Once set, the indexer stops taking entries, searches return nothing and prompt for a
     * rebuild, and flushIndex skips persisting state; a successful rebuild clears it.
     */
    private AtomicBoolean indexCorrupt = new AtomicBoolean(false);
    private boolean threadStopped = false;
    /**
     * FIFO queue of work for the indexer. Its monitor also guards writing, pendingChanged,
     * possiblyWrongFlag and lastUpdateTime, so compound checks are done inside synchronized
     * (pendingEntries) even though the list itself is synchronized.
     */
    final List<IndexEntry> pendingEntries = Collections.synchronizedList(new LinkedList<IndexEntry>());
    /**
     * Set whenever the queue is modified so savePendingIndex rewrites pendingIndex.XML only when
     * its content could differ.
     */
    private boolean pendingChanged = false;
    /**
     * Time of the latest queueForIndexing or queueForRemoval call; the indexer holds off until
     * INDEX_DELAY_MS have passed since it, so a burst of changes is indexed after the burst ends.
     */
    private long lastUpdateTime = 0;
    private long lastUserActivity;
    private volatile boolean paused;
    private static final int INDEX_DELAY_MS = 3000;
    private static final int MAX_DELAY_MS = 5000;
    /**
     * Non-final so the threshold can be adjusted at run time; hasEnoughMemory requires this plus
     * extraMemoryMb on the quick check and this alone on the slower check.
     */
    static int minFreeMemoryMb = 300;
    static int extraMemoryMb = 50;
    private long lastGcCount = 0;
    private long gcRequestTime = 0;
    private DirectoryRepository2 repository;
    /**
     * Cached state of the POSSIBLY_WRONG_FLAG_FILE, so setPossiblyWrong touches storage only when
     * the value actually changes.
     */
    private boolean possiblyWrongFlag = false;
    private static String POSSIBLY_WRONG_FLAG_FILE = "index.possibly.wrong";
    private static String PAUSED_FLAG_FILE = "index.paused";
    /**
     * Field definitions seen while indexing, keyed by field code. Its monitor also guards
     * searchableFieldsChanged and fieldListeners; the map is saved to SEARCHABLE_FIELDS_FILE and
     * drives getQueryFields.
     */
    private final Map<String, DocumentField> searchableFields = new HashMap<String, DocumentField>();
    private boolean searchableFieldsChanged = false;
    /**
     * Hits whose stored ID ends with this are reported under the ID without it, so a document and
     * its summary produce a single result.
     */
    private static final String SUMMARY_SUFFIX = ".summary";

    public DirectoryRepository(DirectoryRepository2 repository, RepositoryStorage storage) throws IOException {
        // Lucene's clause limit is a static, process-wide setting; wildcard queries that expand
        // past 8192 terms throw TooManyClauses, which searchDocuments turns into a user message.
        BooleanQuery.setMaxClauseCount(8192);

        this.storage = storage;
        indexDirectory = storage.getDirectory(INDEX_FOLDER);
        this.repository = repository;
    }

    /**
     * Set up any required resources for the repository
     *
     * @param rebuildIfNecessary requests a rebuild if the index is corrupt/non-existant
     * @throws IOException
     */
    public void initialize(boolean rebuildIfNecessary) throws IOException {
        // Both lock files are checked before anything else so a lock left behind by a crashed
        // process is released before any writer is opened.
        Lock lock = indexDirectory.makeLock("write.lock");
        verifyLock(lock);

        Lock lock2 = indexDirectory.makeLock("commit.lock");
        verifyLock(lock2);

        // The flag file exists only while queued changes may not yet be reflected in the index or
        // the saved queue, so finding it at start-up means the previous run stopped mid-indexing.
        if (flagFileExists(POSSIBLY_WRONG_FLAG_FILE)) {
            Log.warning("search index may possibly be wrong. This should only happen if there was an unclean shutdown previously while document indexing was in progress.");
            indexCorrupt.set(true);
        }

        // When a rebuild is requested, the index is recreated empty regardless of the corrupt
        // flag, and a background rebuild is started only if there are documents to reindex.
        if (rebuildIfNecessary) {
            indexCorrupt.set(false);

            recreateIndex();
            
            if (repository.getDocumentCount(true) > 0) {
                Log.info("rebuilding search index on start-up...");
                startRebuildThread();
            }
        }
        // Loaded after any recreateIndex call, which deletes the searchable fields file; after a
        // requested rebuild, this therefore finds no saved fields.
        loadSearchableFields();
        loadPendingIndex();
    }

    /**
     * Obtains the lock to detect a stale one, then releases it, so afterwards the lock file is
     * free either way. If obtain fails with IOException it is rethrown with a clearer message,
     * with a dedicated message when the disk is full. Release is retried with short sleeps and a
     * garbage collection between attempts; failCount is tested before it is incremented, so the
     * twelfth consecutive failure is the one rethrown.
     */
    static void verifyLock(Lock lock) throws IOException {
        try {
            // A false result means another holder, normally a crashed earlier instance, left the
            // lock; the code still goes on to release it.
            if (!lock.obtain()) {//attempt to check if the lock is already taken
                Log.warning("Repository write lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
            }
        } catch (IOException e) {
            if (e.getMessage().toLowerCase().contains("no space left on device")) {
                throw new IOException("<b>You are out of disk space on startup</b>. Geneious can't successfully initialize when out of disk space: " + e.getMessage());
            }

            throw new IOException("Failed to lock " + lock.toString() + ": " + e.getMessage());
        }

        //if we get here, we have the lock. Need to release it again, retrying a few times if that fails.
        final int MAX_ATTEMPTS = 10;
        int failCount = 0;
        applyLock:
        {
            // The labelled block lets a successful release leave both the loop and the block in
            // one step.
            while (true) {
                try {
                    lock.release();
                    break applyLock;
                } catch (IOException e) {
                    if (failCount++ > MAX_ATTEMPTS) {
                        throw e;
                    }

                    Log.warning("Failed to release lock. Waiting and trying again " + e.getMessage());
                    ThreadUtilities.sleep(100);
                    Runtime.getRuntime().gc();
                    ThreadUtilities.sleep(100);
                }
            }
        }
    }

    /**
    * Starts a thread to asynchronously index the documents
    */
    void startIndexerThread() {
        // No thread is started when the system property is "true", when
        // LocalDatabasePlugin.enabled is set, or in a headless environment; the queue is then
        // never drained by this object.
        if (shouldSkipIndexing()) {
            return;
        }
        indexerThread = new Thread("DirectoryRepository: Document Indexer") {
            @Override
            public void run() {
                // Errors and runtime exceptions are logged with their stack trace and rethrown, so
                // a crash ends the indexer thread rather than leaving it looping on a broken
                // entry.
                try {
                    runIndexingLoop();
                } catch (Error e) {

                    Log.warning("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                } catch (RuntimeException e) {

                    Log.warning("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                }
            }
        };
        // Minimum priority keeps background indexing from competing with foreground work.
        indexerThread.setPriority(Thread.MIN_PRIORITY);
        indexerThread.start();
    }

    private boolean shouldSkipIndexing() {
        if ("true".equals(System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.DONT_START_INDEXING_THREAD"))
                || LocalDatabasePlugin.enabled
                || GuiUtilities.isHeadless()) {
            return true;
        }
        return false;
    }

    /** informs the background reindexer to quit, then wait for it to finish 
     */
    public void shutdown() {
        // A second call throws instead of joining again, so each instance is shut down once.
        if (shuttingDown) {
            throw new RuntimeException("cannot shutdown repository because it is already shutting down");
        }
        shuttingDown = true;
        if (indexerThread != null) {

            try {
                // The indexing loop polls shuttingDown between steps and in waitUnlessShutdown, so
                // the join returns once the current entry is finished and the final flush has run.
                indexerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();  // probably never happens 
            }
        }
    }

    /**
     * Setting the corrupt flag first makes the indexer stop taking new entries; the loop then
     * polls every 100 ms until the entry being written is finished, so the rebuild never closes
     * the writer under it.
     */
    private void prepareRebuild() {
        indexCorrupt.set(true);
        // wait until the indexer has finished writing its current entry
        while (true) {
            synchronized (pendingEntries) {
                if (!writing) {
                    break;
                }
            }
            ThreadUtilities.sleep(100);
        }
        rebuildIndexNow();
    }


    /**
     * rebuilds the index without waiting
     */
    private synchronized void rebuildIndexNow() {
        // Re-checked inside the monitor so concurrent rebuild requests run the rebuild once; the
        // second caller finds the flag already cleared.
        if (!indexCorrupt.get()) {
            return;
        }
        Log.info("Rebuilding Search index now");
        closeIndexReader();
        closeIndexSearcher();
        closeIndexWriter();
        recreateIndex();
        // Field definitions are reset with the index because they are rediscovered as documents
        // are reindexed.
        synchronized (searchableFields) {
            searchableFields.clear();
            saveSearchableFields();
        }

        // Queued entries are discarded because the full reindex below covers every document.
        pendingEntries.clear();

        synchronized (pendingEntries) {
            // Forcing the cached flag to true makes the following call see a change and delete the
            // flag file, whatever the cached value was.
            possiblyWrongFlag = true;
            setPossiblyWrong(false);
        }

        try {
            // The whole index is rebuilt by asking the "projects" child repository and its search
            // results repository to requeue or reindex their documents.
            DirectoryRepository2 projects = (DirectoryRepository2) ((LocalFolder)repository).getChild("projects");
            projects.updateIndex(false);
            projects.getSearchResultsRepository().updateIndex(false);

            closeIndexWriter();  // updateIndex may leave the writer open
            saveSearchableFields();
            // The corrupt flag is cleared only when both updates succeed; any failure leaves it
            // set, so searches keep prompting for another rebuild.
            indexCorrupt.set(false);
        } catch (IOException e) {
            ErrorReporter.report("failed to index documents", e);
            indexCorrupt.set(true);
        } catch (RepositoryException e) {
            ErrorReporter.report("failed to index documents", e);
            indexCorrupt.set(true);
        }
    }

    /**
     * Deletes the searchable fields file and the index folder, then creates an empty index by
     * opening a writer with create set to true and closing it immediately. On IOException the
     * index is marked corrupt and the error reported.
     */
    private synchronized void recreateIndex() {
        try {
            if (storage.fileExists(SEARCHABLE_FIELDS_FILE)) {
                storage.deleteFile(SEARCHABLE_FIELDS_FILE);
            }

            storage.deleteDirectory(INDEX_FOLDER);
            // The folder can survive deleteDirectory, for example when files in it are still held
            // open; the user is told and the code carries on.
            if (storage.getIfExists(INDEX_FOLDER) != null) {
                Dialogs.showMessageDialog("failed to remove local repository index");
            }
            indexDirectory = storage.getDirectory(INDEX_FOLDER);
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);


            indexWriter.close();
            indexWriter = null;
        } catch (IOException e) {
            indexCorrupt.set(true);
            ErrorReporter.report("failed to initialise local repository index", e);
        }

    }


    /**
     * Does nothing when background indexing is disabled. Otherwise the question is shown later on
     * the UI thread, and a yes answer starts a separate rebuild thread, so the caller never
     * blocks.
     */
    protected void promptRebuild(final String message) {
        if (shouldSkipIndexing()) {
            return;
        }
        GuiUtilities.runLater(new Runnable() {
            public void run() {
                if (Dialogs.showYesNoDialog(message, "", null, Dialogs.DialogIcon.INFORMATION)) {
                    startRebuildThread();
                }
            }
        });
    }

    private void startRebuildThread() {
        Thread rebuildThread = new Thread("DirectoryRepository: rebuild search index") {
            public void run() {
                prepareRebuild();
            }
        };
        rebuildThread.start();
    }


    /**
     * With includeRemoves true this is the full queue size; otherwise only additions are counted,
     * which is the number shown to the user.
     */
    public int getPendingCount(boolean includeRemoves) {
        int count = 0;
        synchronized (pendingEntries) {
            if (includeRemoves) {
                return pendingEntries.size();
            }
            for (IndexEntry indexEntry : pendingEntries) {
                if (!indexEntry.remove) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Builds an advisory message from three parts: an index state note (corrupt, or documents
     * still pending), a note on stop words found in the query, and a hint about partial words. For
     * example, with stop words "the" and "of" found, it adds: Your search terms included the very
     * common words "the" and "of". The search did not include these words. The order of the words
     * follows the set's iteration order.
     */
    public String getSearchWarning(Query query, boolean noResults) {
        StopWordFinder finderFinder = new StopWordFinder(query, StandardAnalyzer.STOP_WORDS);

        String result = "";
        if (indexCorrupt.get()) {
            result += "The search index is either non-existent or corrupted. Try again once it has been rebuilt.  ";
        }
        else {
            final int pendingCount = getPendingCount(false);
            if (pendingCount != 0) {
                result += pendingCount + " documents have not been indexed for searching yet, so may be missing from the results. " +
                        "Try again soon to include those results.  ";
            }
        }

        if (finderFinder != null) {
            Set<String> usedStopWords = finderFinder.getFoundStopWords();
            if (!usedStopWords.isEmpty()) {
                result += "Your search terms included the very common word";
                if (usedStopWords.size() > 1) {
                    result += "s";
                }
                result += " \"";
                Iterator<String> iterator = usedStopWords.iterator();
                result += iterator.next();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    result += (iterator.hasNext() ? "\", \"" : "\" and \"") + next;
                }
                result += "\". The search did not include ";

                result += (usedStopWords.size() > 1 ? "these words. " : "this word. ");
            }

        }

        if (!noResults) {
            result += "No results found. Consider using * to search for partial words. For example CO*I matches COI and COXI";
        }
        return result;
    }

    public void forceStopThread() {
        // try and kill it with fire!
        try {
            Log.warning("calling Thread.stop() now");
            //noinspection deprecation
            indexerThread.stop();
            Log.warning("Done calling Thread.stop()");
        } catch (Throwable throwable) {
            Log.warning("Thread.stop shouldn't throw anything, but it threw " + throwable.getMessage());
            throwable.printStackTrace();
            Log.warning("trying again...");
            //noinspection deprecation
            indexerThread.stop();
        }
        threadStopped = true;
    }

    public boolean isThreadStopped() {
        return threadStopped;
    }

    public void rebuildIfCorrupt() {
        if (!indexCorrupt.get()) {
            return;
        }
        prepareRebuild();
    }

    public boolean isIndexHealthy() {
        return !indexCorrupt.get();
    }

    /**
     * Restores the queue saved by savePendingIndex. An entry counts as a removal when it carries a
     * remove attribute at all; saved removals have no repository attribute, so their repository is
     * null. A missing or unreadable file leaves the queue as it was.
     */
    private void loadPendingIndex() {
        synchronized(pendingEntries) {
            pendingChanged = false;

            try {
                Element root = DirectoryRepository2.loadElementFromStorage(storage, "pendingIndex.XML", ProgressListener.EMPTY, Compression.NONE);
                // A null root means no saved queue file exists.
                if (root == null) return;
                //noinspection unchecked
                for (Object child : root.getChildren("entry")) {
                    if (child instanceof Element) {
                        Element element = (Element) child;
                        String id = element.getAttributeValue("id");
                        String repository = element.getAttributeValue("repository");
                        boolean remove = element.getAttributeValue("remove") != null;
                        IndexEntry indexEntry = new IndexEntry(repository, id, remove);
                        pendingEntries.add(indexEntry);
                    }
                }

            } catch (IOException e) {
                //ignore files not loading
            } catch (JDOMException e) {
                //ignore files not loading
            }
        }
    }

    /**
     * Writes the queue only when pendingChanged is set. Removals are saved with id and
     * remove="true", additions with id and repository, matching what loadPendingIndex reads back.
     */
    private void savePendingIndex() {
        synchronized(pendingEntries) {
            if (!pendingChanged) return;
            pendingChanged = false;
            Element root = new Element("indexQueue");
            for (IndexEntry indexEntry : pendingEntries) {
                Element element = new Element("entry");
                element.setAttribute("id", indexEntry.id);
                if(indexEntry.remove) {
                    element.setAttribute("remove","true");
                }
                else {
                    element.setAttribute("repository", indexEntry.repository);
                }
                root.addContent(element);
            }
            try {
                DirectoryRepository2.writeElement(root, storage, "pendingIndex.XML", null, Compression.NONE, ProgressListener.EMPTY);
                // Once the queue is on disk, queued work survives a crash and is not lost, so the
                // possibly-wrong flag file is removed.
                setPossiblyWrong(false);
            } catch (IOException e) {
                Log.warning("failed to save pending index list " + e.getMessage());
                e.printStackTrace();  // shouldn't ever happen
            }
        }
    }

    /**
     * Sleeps in slices of at most 100 ms, or a fifth of the total for short waits, so shutdown is
     * noticed quickly; for example 500 ms waits in 100 ms steps and 200 ms in 40 ms steps.
     */
    private void waitUnlessShutdown(int ms) {
        long endTime = System.currentTimeMillis() + ms;
        while (!shuttingDown && System.currentTimeMillis() < endTime) {
            ThreadUtilities.sleep(Math.min(100, ms / 5));
        }
    }

    public void markUserActivity() {
        lastUserActivity = System.currentTimeMillis();
    }

    /**
     * Reports no pending work while the index is corrupt, which lets the memory-wait loop exit
     * instead of waiting for a rebuild.
     */
    private boolean hasPendingWork() {
        synchronized (pendingEntries) {
            if (indexCorrupt.get()) {
                return false;
            }
            if (pendingEntries.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The paused state is mirrored in a flag file so a new indexer thread starts paused if the
     * user paused it before.
     */
    private void togglePaused() {
        paused = !paused;
        setFlag(PAUSED_FLAG_FILE, paused);
    }

    /**
     * Main indexer loop. After a 10 s start-up delay it repeatedly drains the queue in an inner
     * loop, commits at most every 10 s while writing, runs the repository's idle tasks when the
     * user has been inactive, and sleeps 500 ms between rounds. It finishes with a final flush and
     * closes the searcher.
     */
    private void runIndexingLoop() {
        try {
            paused = flagFileExists(PAUSED_FLAG_FILE);
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }

        boolean writeOccurred = false;

        long lastCommit = System.currentTimeMillis();

        final String idleText = "Indicates how many documents are remaining to be indexed for search purposes. " +
                "Click to pause indexing.";
        Log.debug("starting indexing thread");
        // Waits 10 s after start-up, unless shut down first, before doing any indexing work.
        waitUnlessShutdown(10000);

        final StatusIndicators.Indicator status = StatusIndicators.create(paused);
        status.setToolTip(idleText);
        // Clicking the status indicator toggles pausing; the new state takes effect the next time
        // the inner loop checks paused.
        status.addClickListener(new SimpleListener() {
            public void objectChanged() {
                togglePaused();
                status.setText(getStatusText(), 5000);
            }
        });


        long lastProgress = System.currentTimeMillis();
        boolean justCommitted = false;
        boolean errorOccured = false;
        while (!shuttingDown) {
            writeOccurred = false;

            // index queued entries until nothing can be indexed right now
            while (!shuttingDown) {
                // Before each entry, waits in 10 s steps while there is work, indexing is not
                // paused and memory is short. The queue is saved on each step so a long wait does
                // not leave it only in memory.
                boolean waitedForMemory = false;

                // ensure only started if enough free memory. otherwise wait until free memory.
                // this is to ensure we don't grow beyond and use too much system memory if lots of disk activity occurs

                while (!shuttingDown && !paused && hasPendingWork() && !hasEnoughMemory()) {

                    waitedForMemory = true;
                    Log.notice("Waiting for at least " + minFreeMemoryMb + "MB free memory to continue document indexing...");
                    status.setText("Indexing: Waiting for " + minFreeMemoryMb + " MB free memory", 5000);
                    waitUnlessShutdown(10000);
                    savePendingIndex();
                }
                if (waitedForMemory) {
                    status.setToolTip(idleText);
                }

                if (shuttingDown) break;

                IndexEntry selected;
                synchronized (pendingEntries) {
                    // A corrupt index stops the drain; rebuildIndexNow clears the queue and
                    // reindexes everything.
                    if (indexCorrupt.get()) break;

                    if (pendingEntries.isEmpty()) {
                        status.setText("", 5000);
                        if(justCommitted) {
                            Log.info("finished indexing documents");
                        }
                        justCommitted = false;
                        break;
                    }

                    // Progress is reported at most once a second, and logged only when not paused.
                    if (System.currentTimeMillis() - lastProgress > 1000) {
                        String progress = getStatusText();
                        status.setText(progress, 5000);
                        if(!paused) {
                            Log.info(progress);
                        }
                        lastProgress = System.currentTimeMillis();
                    }


                    // Pausing also persists the queue so it survives a restart while paused.
                    if(paused) {
                        savePendingIndex();
                        break;
                    }

                    // Indexing yields while the repository is busy, within INDEX_DELAY_MS of the
                    // last user activity, or within INDEX_DELAY_MS of the last queue change. For
                    // example, with the last change at t and the delay at 3000 ms, nothing is
                    // taken before t plus 3000.
                    if (repository.isBusy()) {
                        break;
                    }
                    if (System.currentTimeMillis() < lastUserActivity + INDEX_DELAY_MS) {
                        break;
                    }
                    if (System.currentTimeMillis() < lastUpdateTime + INDEX_DELAY_MS) {
                        break;
                    }

                    // Only the head is read here; it is removed after indexing, under the lock
                    // again, so a crash mid-write leaves it queued.
                    selected = pendingEntries.get(0);
                    writing = true;
                }

                boolean indexed;
                try {
                    try {
                        // The repository is marked busy while the entry is written and always
                        // cleared in the finally block.
                        repository.setBusy(true);
                    } catch (RepositoryException e) {
                        // indexing goes ahead even if the busy flag could not be set
                    }
                    // A null result means success. Any text is a failure description that is shown
                    // in the tooltip until a later entry succeeds, unless the index was marked
                    // corrupt meanwhile.
                    String exceptionStackTrace = indexEntry(selected, status);
                    indexed = exceptionStackTrace == null;

                    if(exceptionStackTrace != null  && !indexCorrupt.get()) {
                        status.setToolTip(idleText + "<br>" + exceptionStackTrace);
                        errorOccured = true;
                    }
                    if(indexed && errorOccured) {
                        status.setToolTip(idleText);
                        errorOccured = false;
                    }
                    if(indexed) {
                        justCommitted = true;
                    }

                }
                finally {
                    try {
                        repository.setBusy(false);
                    } catch (RepositoryException e) {
                        throw new RuntimeException("Should not happen when setting not busy");
                    }
                }

                synchronized (pendingEntries) {
                    // On success the head is dropped. On failure, every entry with the same id is
                    // moved to the queue's tail in order, and a removal discards entries for that
                    // id collected before it. For example, [A add, B add, A remove, A add] with A
                    // failing becomes [B add, A remove, A add].
                    if (indexed) {
                        writeOccurred = true;
                        pendingEntries.remove(0);
                        pendingChanged = true;
                    } else {
                        List<IndexEntry> retry = new ArrayList<IndexEntry>();
                        Iterator<IndexEntry> iter = pendingEntries.iterator();
                        while (iter.hasNext()) {
                            IndexEntry entry = iter.next();
                            if (entry.id.equals(selected.id)) {
                                if (entry.remove) {
                                    retry.clear();
                                }
                                retry.add(entry);
                                iter.remove();
                            }
                        }
                        pendingEntries.addAll(retry);
                    }
                    writing = false;
                }

                // While entries are being written, the index is committed at most once every 10 s;
                // the same value is reused as the back-off after a failure.
                long minTimeBetweenCommits = 10000;
                if (writeOccurred && System.currentTimeMillis() - lastCommit > minTimeBetweenCommits) {
                    flushIndex();
                    lastCommit = System.currentTimeMillis();
                    writeOccurred = false;
                }

                if(!indexed) {
                    // if it failed then wait a while before trying again
                    Log.notice("Indexing a document failed. Waiting 10 seconds and trying again...");
                    waitUnlessShutdown((int)minTimeBetweenCommits);
                    Log.notice("Finished waiting. Tyring to index again now");
                }
            }

            // Commits whatever the inner loop wrote since the last commit before the round's idle
            // work.
            if (writeOccurred) {
                flushIndex();
                lastCommit = System.currentTimeMillis();
            }

            if (shuttingDown) break;

            // Idle tasks run only after MAX_DELAY_MS without user activity and only between drain
            // rounds.
            if (System.currentTimeMillis() > lastUserActivity + MAX_DELAY_MS) {
                repository.performIdleTasks();
            }
            waitUnlessShutdown(500);
        }

        status.setText("", 5000);
        // The last flush persists the index, the field definitions and the queue before the thread
        // ends.
        flushIndex();


        closeIndexSearcher();

        Log.debug("finishing indexing thread");
    }


    /**
     * Sums collection counts over all collectors; a collector reporting -1, which the management
     * API uses for an undefined count, is skipped.
     */
    private static long getGcCount() {
        long result = 0;
        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = garbageCollectorMXBean.getCollectionCount();
            if (count >= 0) {
                result += count;
            }
        }
        return result;
    }

    /**
     * Two-stage check. The quick stage compares memory free after the latest GC with
     * (minFreeMemoryMb + extraMemoryMb) decimal megabytes, 350,000,000 bytes with the defaults. If
     * that falls short, a GC seen since the last call just refreshes the recorded count; otherwise
     * a forced GC is scheduled 60 s later. The slower stage runs only when the quick stage passes.
     */
    private boolean hasEnoughMemory() {
        final boolean log = false;

        long freeMemory = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();

        long threshold = (minFreeMemoryMb + extraMemoryMb) * 1000 * 1000;
        if (freeMemory < threshold) {
            if (log) {
                Log.info("There was only %,d bytes available after last gc. Now=%,d",
                        freeMemory, SystemUtilities.getAvailableMemory());
            }
            // maybe a GC just occurred so ration is low
            // check another GC has occurred, if there has then we can assume a recent GC
            // without some delay to allow the GC a second to run.

            final long newGcCount = getGcCount();
            // A change in GC count means fresh after-GC figures will arrive soon, so this round
            // fails and the pending forced-GC request is dropped. Since lastGcCount starts at 0,
            // the first call that finds memory short after any GC takes this branch.
            if (lastGcCount != newGcCount) {
                if (log) {
                    Log.info("gc count changed from %,d to %,d", lastGcCount, newGcCount);
                }
                this.gcRequestTime = 0;
                lastGcCount = newGcCount;
                return false;
            }

            // manually perform the GC once 60 seconds have passed without one.
            if (gcRequestTime != 0 && gcRequestTime <= System.currentTimeMillis()) {
                // Example: free stays below the threshold with no new GC. The first short call
                // sets gcRequestTime to now + 60000. The calls in the next minute fail. The first
                // call after that minute runs System.gc() and measures again.
                gcRequestTime = 0;
                if (log) {
                    Log.info("gc now");
                }
                System.gc();
                if (log) {
                    Log.info("gc now done");
                }
                freeMemory = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
            }

            if (freeMemory < threshold) {
                if (gcRequestTime == 0) {
                    gcRequestTime = System.currentTimeMillis() + 60000;
                }
                return false;
            }

        }
        if (log) {
            Log.info("Quick checks reveal enough probably free. Confirming it...");
        }

        // A pass clears any pending forced-GC request; the confirming check uses minFreeMemoryMb
        // alone, without the extra margin.
        gcRequestTime = 0;
        // quick checks pass, do more detailed and slower check
        if (SystemUtilities.isAvailableMemoryLessThan(minFreeMemoryMb)) {
            if (log) {
                Log.info("Not enough memory available now. Available was %,d", freeMemory);
            }
            return false;
        }
        if (log) {
            Log.info("enough %,d is available", freeMemory);
        }
        return true;
    }

    private String getStatusText() {
        return (paused ? "Paused" : "Updating") + " search index: " + getPendingCount(false) + " items";
    }


    /**
     * Removals always report success after deleting the ID's documents. For additions, a lookup
     * failure during shutdown returns a failure text so the entry stays queued; otherwise a
     * missing document returns null, which drops the entry.
     */
    private String indexEntry(IndexEntry indexEntry, StatusIndicators.Indicator status) {
        if(indexEntry.remove) {
            setPossiblyWrong(true);
            removeFromIndex(indexEntry.id);
            return null;
        }

        AnnotatedPluginDocument doc = null;
        try {
            doc = repository.getChild(indexEntry.id);
        } catch (RepositoryException e) {
            if (shuttingDown) {
                return "shutting down";
            }
            e.printStackTrace();
            Log.warning("trying to index document " + indexEntry.id + " but it no longer exists. Hopefully it's just been deleted.");
        }
        if (doc != null) {
            if (shuttingDown) {
                return "shutting down";
            }
            return indexDocument(indexEntry.repository, doc, indexEntry.id, status);
        }
        else {
            return null;
        }
    }

    /**
     * Closes the writer so pending changes are committed, and the reader, before searching. The
     * searcher is reused between searches until the next write. Hits are reduced to one result per
     * URN, with the summary suffix stripped. For example, hits for "x" and "x.summary" give one
     * result for "x", scored by whichever ranked first.
     */
    protected synchronized List<SearchResult> searchDocuments(LocalFolderNode localFolderNode, Query query) throws DatabaseServiceException {
        closeIndexWriter();
        closeIndexReader();

        // A corrupt index yields no results and asks the user, asynchronously, to rebuild.
        if(indexCorrupt.get()) {
            promptRebuild("Your search index is corrupt or missing. This may happen if Geneious quits unexpectedly.\n\n" +
                    " To be able to search, the index must be re-created. Would you like to do this now?");
            return new ArrayList<SearchResult>();
        }

        List<SearchResult> results = new ArrayList<SearchResult>();

        try {
            if (indexSearcher == null) {
                indexSearcher = new IndexSearcher(indexDirectory);
            }
            LuceneQueryBuilder.NegatableQuery negatableQuery = LuceneQueryBuilder.toLuceneQuery(query, LocalDatabaseService.getQueryOptions(query));

            // Negated top-level queries cannot be answered from the index alone, so they are
            // rejected with the builder's exception.
            if (negatableQuery.negated) {
                throw LuceneQueryBuilder.unsupportedNotContainsException();
            }

            org.apache.lucene.search.Query luceneQuery = negatableQuery.query;

            // The hint showing the equivalent query text is displayed at most once, because its
            // preference is turned off before it is shown.
            if(com.nordedex.geneious.common.privateapi.QueryHintPreferences.shouldShowQueryHint()) {
                com.nordedex.geneious.common.privateapi.QueryHintPreferences.setShowQueryHint(false);
                showQueryHint(luceneQuery);
            }


            Hits hits = indexSearcher.search(luceneQuery);
            int count = hits.length();
            Set<String> urnsAdded = new HashSet<String>();
            for (int counter = 0; counter < count; ++counter) {
                Document document = hits.doc(counter);
                String urn = document.get("ID");
                if(urn.endsWith(SUMMARY_SUFFIX)) {
                    urn = urn.substring(0, urn.length() - SUMMARY_SUFFIX.length());
                }
                if(!urnsAdded.contains(urn)) {
                    urnsAdded.add(urn);
                    SearchResult searchResult = new SearchResult(urn, document.get("location"), hits.score(counter));
                    results.add(searchResult);
                }
            }

            return results;
        } catch (IOException e) {
            // An I/O failure marks the index corrupt; the retry then takes the corrupt branch,
            // returning no results and prompting for a rebuild.
            indexCorrupt.set(true);
            e.printStackTrace();

            // try again, will recreate index
            return searchDocuments(localFolderNode, query);
        } catch (LuceneQueryBuilder.GeneiousParseException parseException) {
            throw new DatabaseServiceException(parseException, "Query build failed:\n" + parseException.getMessage(), false);
        } catch (ParseException e) {
            ParseException cause = e;
            String message = "Invalid search text";
            // Parser messages for a leading wildcard, or for an empty term, get a friendlier
            // explanation, and the cause is dropped so only that text is shown.
            if (cause.getMessage().contains("Encountered: \"*\" (42), after : \"\"") || cause.getMessage().contains("Encountered: <EOF> after : \"\"") ||
                    cause.getMessage().contains("not allowed as first character in WildcardQuery")) {
                message += ": Search terms cannot start with wild card (* or ?)";
                cause = null;
            }
            throw new DatabaseServiceException(cause, message, false);
        } catch (BooleanQuery.TooManyClauses tooManyClauses) {
            throw new DatabaseServiceException(tooManyClauses, "This search query matches too many different words. " +
                    "Try making it less general.", false);
        }
    }

    private void showQueryHint(final org.apache.lucene.search.Query query) {
        final String html = "<html>You could also perform this search by typing:<br><br>" +
                        "<b>" + query.toString() + "</b><br><br>" +
                        "into the search text field</html>";

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(html);
            }
        });
    }

    /**
     * Records the id for later indexing and stamps lastUpdateTime, which delays indexing until
     * changes stop for INDEX_DELAY_MS. The possibly-wrong flag file is set until the queue is next
     * saved.
     */
    protected void queueForIndexing(AnnotatedPluginDocument adoc, String repositoryName, String originalId) {
        IndexEntry indexEntry = new IndexEntry(repositoryName, originalId, false);
        synchronized (pendingEntries) {
            pendingEntries.add(indexEntry);
            pendingChanged = true;
            setPossiblyWrong(true);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Removals carry an empty repository name; only the id is used when they are applied.
     */
    protected void queueForRemoval(String urn) {
        IndexEntry indexEntry = new IndexEntry("", urn, true);
        synchronized (pendingEntries) {
            lastUpdateTime = System.currentTimeMillis();
            pendingEntries.add(indexEntry);
            pendingChanged = true;
            setPossiblyWrong(true);
        }
    }

    /**
     * Flag files carry meaning by existing; their content is a single byte that is never read.
     */
    private void writeFlagFile(String filename) throws IOException {
        // set in local repository
        OutputStream outputStream = storage.openOutputStream(filename);
        // do not write a valid xml file, because we may read this file before reading any others when opening the
        // repository.
        outputStream.write('x');
        outputStream.close();

    }

    private void deleteFlagFile(String filename) throws IOException {
        storage.deleteFile(filename);
    }
    private boolean flagFileExists(String filename) throws IOException {
        return storage.fileExists(filename);
    }


    /**
     * Does nothing when indexing is disabled. Otherwise it writes or deletes the flag file only
     * when the requested value differs from the cached one, under the queue lock so it orders with
     * queue changes.
     */
    private void setPossiblyWrong(boolean b) {
        if (shouldSkipIndexing()) {
            return;
        }
        synchronized (pendingEntries) {
            if (possiblyWrongFlag == b) {
                return;
            }
            possiblyWrongFlag = b;
            //set in local repository
            setFlag(POSSIBLY_WRONG_FLAG_FILE, b);
        }
    }


    /**
     * True creates the file and false deletes it if present; I/O failures are printed and
     * otherwise ignored, so a flag may be out of date.
     */
    private void setFlag(String filename, boolean b) {
        try {
            if (b) {
                writeFlagFile(filename);
            } else {
                if (flagFileExists(filename)) {
                    deleteFlagFile(filename);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();    
            //ignore
        }
    }


    // returns exception trace on errors, null on success
    private String indexDocument(String repositoryName, AnnotatedPluginDocument adoc, String originalId, final StatusIndicators.Indicator status) {
        // Field values are read up front, but the Lucene documents are built lazily, one per loop
        // iteration below.
        Iterable<Document> documents;
        try {
            documents = searchableDocuments(originalId, repositoryName, adoc);
        } catch (IOException e) {

            // An I/O failure counts as a retryable error only while the document is still in the
            // repository; if it has gone, the entry is treated as done.
            if (adoc.isInLocalRepository()) {

                Log.warning("failed to load internal document =" + adoc.getName() + ", urn =" + adoc.getURN() + " original ID =" + originalId + " message=" + e.getMessage());
                return "Failed to index document '" + adoc.getName() + "' in '" + repositoryName + "'. <br>Reason='" + e.getMessage() + "'";
            } else {

                Log.warning("document removed while indexing failed to load internal document =" + adoc.getName() + ", urn =" + adoc.getURN() + " original ID =");
                return null;

            }
        } catch (Exception e) {

            // Any other failure shows a tooltip and throws a RuntimeException whose message starts
            // with "tellUser:". It propagates out of the indexer thread and ends it, so the broken
            // document is not retried endlessly.
            final String message = "The document called \"" + adoc.getName() + "\" in folder \"" + adoc.getDatabase().getFullPath() + "\" is causing the search indexer to crash.";
            status.setToolTip(message +
                    "<br>Please export the document in Geneious format and send it to bugs@vendor.example and " +
                    "then delete the document if you want your search index to be functional");
            throw new RuntimeException("tellUser:" + message + " Please submit this error report. It would also be helpful if you could export the " +
                    "document in Geneious format and email it to support@vendor.example. You can prevent this bug from " +
                    "happening again by deleting the document and then selecting 'File->Erase All Deleted Items'.", e);
        }
        if (shuttingDown) {

                return "shutting down";

        }

        // Marked possibly wrong before writing, because a crash between here and the next queue
        // save would leave the index partially updated.
        setPossiblyWrong(true);

        for (Document document : documents) {
            // Each document is added under the object monitor, after closing the searcher and
            // reader. A rebuild or invalidation that set the corrupt flag meanwhile stops the rest
            // of the documents.
            synchronized (this) {
                closeIndexSearcher();
                closeIndexReader();

                if (indexCorrupt.get()) {
                    return "Failed earlier";
                }

                try {
                    ensureIndexWriter();
                    indexWriter.addDocument(document);
                } catch (IOException e) {

                    indexCorrupt.set(true);
                    ErrorReporter.report("failed to add entry to local repository index", e);

                    return "Failed to add to index: " + e.getMessage();
                }
            }
        }
        return null;
    }

    /**
     * Opens the existing index, with create set to false; recreateIndex is what creates an empty
     * one.
     */
    private void ensureIndexWriter() throws IOException {
        if (indexWriter == null) {
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), false, IndexWriter.MaxFieldLength.UNLIMITED);
        }
    }

    /**
     * Returns a single-pass Iterable: the field iterator is created once, so a second iterator
     * continues where the first stopped. Each Lucene document carries the stored ID and location,
     * and indexes each value twice, under its field code and under the ALL field. Every field met
     * is registered as searchable.
     */
    private Iterable<Document> searchableDocuments(final String originalId, final String repositoryName, AnnotatedPluginDocument adoc) throws IOException {
        Set<Map.Entry<DocumentField, List<Object>>> fieldValues = adoc.getSearchableFieldsAndValues().entrySet();
        final Iterator<Map.Entry<DocumentField, List<Object>>> toplevel = fieldValues.iterator();
        return new Iterable<Document>() {
            public Iterator<Document> iterator() {
                return new Iterator() {
                    boolean more = true;
                    DocumentField currentField = null;
                    Iterator<Object> currentValues = null;


                    public boolean hasNext() {
                        return more;
                    }

                    // builds the next Lucene document, splitting into several once the content gets too large
                    public Document nextDocument() {
                        // more stays false unless the size limit forces a split, so iteration ends
                        // once all fields are consumed.
                        more = false;
                        Document document = new Document();
                        document.add(new Field("ID", originalId, Field.Store.YES, Field.Index.UN_TOKENIZED));
                        document.add(new Field("location", repositoryName, Field.Store.YES, Field.Index.UN_TOKENIZED));


                        int totalLength = 0;
                        registerSearchableField(DocumentField.ALL);
                        while (true) {

                            if (currentField != null && currentValues.hasNext()) {
                                String fieldValue = LuceneQueryBuilder.valueToQueryString(currentValues.next(), currentField);
                                String lowerCased = fieldValue;
                                // lucene automatically lowercases all tokenized fields
                                document.add(new Field(currentField.getCode(), lowerCased, Field.Store.NO, Field.Index.TOKENIZED));
                                document.add(new Field(DocumentField.ALL.getCode(), lowerCased, Field.Store.NO, Field.Index.TOKENIZED));
                                // The size estimate is (length + 100) × 2 per value. Past 1e7, the
                                // document is returned and the next call continues from the same
                                // field. For example, values of 4,900 characters add 10,000 each,
                                // so the split happens after the 1,001st value.
                                totalLength += (lowerCased.length() + 100) * 2;
                                if (totalLength > 1e7) {
                                    more = true;
                                    return document;
                                }


                            } else {
                                if (!toplevel.hasNext()) {
                                    return document;
                                }
                                //noinspection unchecked
                                Map.Entry<DocumentField, List<Object>> pairs = toplevel.next();
                                // Moves to the next field only once the previous field's values
                                // are exhausted; that field's state carries over between calls to
                                // nextDocument.
                                currentField = pairs.getKey();

                                registerSearchableField(currentField);
                                currentValues = pairs.getValue().iterator();
                            }
                        }

                    }

                    public void remove() {
                        throw new UnsupportedOperationException();

                    }

                    public Object next() {
                        final Document accepted = nextDocument();
                        return accepted;
                    }
                };
            }
        };
    }

    /**
     * Commits by closing the writer. The field definitions and queue are saved only when the index
     * is still sound, so a corrupt state is not persisted alongside them. Flushes slower than 500
     * ms are logged.
     */
    private synchronized void flushIndex() {
        long time = System.currentTimeMillis();
        closeIndexReader();
        closeIndexWriter();
        if (!indexCorrupt.get()) {
            saveSearchableFields();
            savePendingIndex();
        }
        long dt = System.currentTimeMillis() - time;
        if(dt > 500) {
            Log.info("took "+dt+" milliseconds to flush repository index");
        }


    }

    /**
     * On a failed close the field is nulled before invalidateIndex, which calls this method again
     * and so finds nothing to close; the whole index is then deleted and marked corrupt.
     */
    private synchronized void closeIndexWriter() {
        if (indexWriter == null) return;

        try {
            indexWriter.close();
        } catch (IOException e) {

            // this  used to happen when a crash occurred
            Log.warning("ignoring failure to close index writer. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexWriter = null;
            invalidateIndex();
        }
        indexWriter = null;
    }

    /**
     * Same failure handling as closeIndexWriter: null the field first, then invalidate the index.
     */
    private synchronized void closeIndexSearcher() {
        if (indexSearcher == null) return;

        try {
            indexSearcher.close();
        } catch (IOException e) {

            // this happens when a crash occurred
            Log.warning("ignoring failure to close index searcher. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexSearcher = null;
            invalidateIndex();
        }
        indexSearcher = null;
    }

    /**
     * Same pattern as closeIndexWriter for the reader.
     */
    private synchronized void closeIndexReader() {
        if (indexReader == null) return;
        try {
            indexReader.close();
        } catch (IOException e) {

            // this happens when a crash occurred
            Log.warning("ignoring failure to close index reader. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexReader = null;
            invalidateIndex();
        }
        indexReader = null;
    }

    /**
     * Deletes every Lucene document whose stored ID equals the URN, which includes all the pieces
     * of a document split by size. The change is committed at the next flush.
     */
    private synchronized void removeFromIndex(String urn) {
            synchronized (this) {
                closeIndexSearcher();
                closeIndexReader();
                if (indexCorrupt.get()) {
                    return;
                }

                try {
                    ensureIndexWriter();
                    Term term = new Term("ID", urn);
                    indexWriter.deleteDocuments(term);
                } catch (IOException e) {

                    indexCorrupt.set(true);
                    ErrorReporter.report("failed to delete entry from local repository index", e);
                }
            }
    }

    protected synchronized boolean isBusy() {
        return false;
    }

    /**
     * Records a field definition by code. An equal definition is a no-op; a different one replaces
     * the stored one. Listeners are copied inside the lock and notified outside it, so callbacks
     * never run while searchableFields is held.
     */
    private void registerSearchableField(DocumentField field) {
        final String code = field.getCode();

        List<SimpleListener> localCopy = new ArrayList<SimpleListener>();
        synchronized (searchableFields) {
            DocumentField existing = searchableFields.get(code);
            if (existing != null) {
                if (existing.equals(field)) {
                    return;
                }
                Log.debug("New definition of field overides " + field + " replaces " + existing);
            }
            searchableFieldsChanged = true;
            searchableFields.put(code, field);
            localCopy.addAll(fieldListeners.toList());

        }
        for (SimpleListener listener : localCopy) {
            listener.objectChanged();
        }
    }

    /**
     * Writes each definition as a serialized "field" element, only when something changed since
     * the last save or load.
     */
    private void saveSearchableFields() {
        synchronized (searchableFields) {
            if (!searchableFieldsChanged) {
                return;
            }

            Log.debug("really save searchable fields");
            searchableFieldsChanged = false;
            Element root = new Element("searchableFields");
            for (DocumentField field : getSearchableFieldList()) {
                root.addContent(XMLSerializer.classToXML("field", field));
            }
            try {
                DirectoryRepository2.writeElement(root, storage, SEARCHABLE_FIELDS_FILE, null, Compression.NONE, ProgressListener.EMPTY);
            } catch (IOException e) {
                Log.warning("failed to save searchable fields " + e.getMessage());
                e.printStackTrace();    // shouldn't ever happen!
            }
        }
    }

    /**
     * Each loaded definition goes through registerSearchableField, so listeners fire and the
     * changed flag is set again for every field not already present.
     */
    private void loadSearchableFields() {
        synchronized (searchableFields) {
            searchableFieldsChanged = false;
            Element root;
            try {
                root = DirectoryRepository2.loadElementFromStorage(storage, SEARCHABLE_FIELDS_FILE, ProgressListener.EMPTY, Compression.NONE);
                if (root == null) return;
            } catch (IOException e) {
                return;
            } catch (JDOMException e) {
                return;
            }

            //noinspection unchecked
            for (Object f : root.getChildren()) {
                if (f instanceof Element) {
                    Element element = (Element) f;
                    try {
                        DocumentField field = XMLSerializer.classFromXML(element, DocumentField.class);
                        registerSearchableField(field);
                    } catch (XMLSerializationException e) {
                        e.printStackTrace();  // shouldn't happen
                    }
                }
            }
        }
    }

    /**
     * Adds a listener once, comparing by identity; null is ignored.
     */
    public void addFieldListener(SimpleListener listener) {
        boolean found = false;
        synchronized (searchableFields) {
            for (SimpleListener old : fieldListeners) {
                if (old == listener) {
                    found = true;
                }
            }
            if (!found && listener != null) {
                this.fieldListeners.add(listener);
            }
        }
    }

    private List<DocumentField> getSearchableFieldList() {
        ArrayList<DocumentField> result;
        synchronized (searchableFields) {
            result = new ArrayList<DocumentField>(searchableFields.values());
        }
        return result;
    }

    /**
     * Offers each known field with conditions chosen by value type. Strings and URLs get contains
     * conditions, or equality conditions for enumerated fields. Dates get equality, range and
     * before/after conditions. Whole numbers get comparisons and range. Doubles and percentages
     * also get approximate equality, seven conditions in all. Booleans get equality only, and any
     * other type gets contains.
     */
    public QueryField[] getQueryFields() {
        List<QueryField> result = new ArrayList<QueryField>();
        for (DocumentField field : getSearchableFieldList()) {
            Condition[] conditions;
            Class valueType = field.getValueType();
            // The document type field is swapped for the shared definition with friendly names;
            // valueType was read from the stored field beforehand.
            if (field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                field = DocumentType.DOCUMENT_TYPE_FIELD;  // get the proper version with friendly names
            }
            if (valueType == String.class || valueType == URL.class) {
                if (field.isEnumeratedField()) {
                    conditions = new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL};
                } else {
                    conditions = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            } else if (valueType == Date.class) {
                conditions = new Condition[]{Condition.EQUAL, Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
            } else if (valueType == Integer.class || valueType == LongDisplayedAsBytes.class || valueType == Long.class) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            } else if (valueType == Double.class || valueType == Percentage.class) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            } else if (valueType == Boolean.class) {
                conditions = new Condition[]{Condition.EQUAL};
            } else {
                conditions = new Condition[]{Condition.CONTAINS};
            }
            QueryField queryField = new QueryField(field, conditions);
            result.add(queryField);
        }
        return result.toArray(new QueryField[0]);
    }

    /**
     * Closes all index handles, deletes the index folder and marks the index corrupt. A failed
     * delete is ignored because the corrupt flag alone makes searches return nothing and stops
     * indexing until a rebuild.
     */
    public synchronized void invalidateIndex() {
        try {
            closeIndexReader();
            closeIndexSearcher();
            closeIndexWriter();
            storage.deleteDirectory(INDEX_FOLDER);
        } catch (IOException e) {

            // ignore
        } // force searches to fail immediately
        indexCorrupt.set(true);
    }

    /**
     * One queued unit of work: index the document with this id from this repository, or, when
     * remove is set, delete its index documents.
     */
    private static class IndexEntry {
        String repository;
        String id;
        boolean remove;

        public IndexEntry(String repository, String id, boolean remove) {
            this.remove = remove;
            this.repository = repository;
            this.id = id;
        }

        @Override
        public String toString() {
            return ""+repository+"/"+id+": remove ="+remove;            
        }
    }

    /**
     * A search hit: the document id, its location and the Lucene relevance score
     */
    public static class SearchResult {
        /**
         * The document URN, with any summary suffix already removed by searchDocuments.
         */
        String id;
        String location;
        private float score;

        public SearchResult(String sourceId, String location, float score) {
            this.id = sourceId;
            this.location = location;
            this.score = score;
        }

        public float getScore() {
            return score;
        }
    }

    static class StopWordFinder {
        private String[] stopWords;
        private Set<String> foundStopWords;

        public Set<String> getFoundStopWords() {
            return foundStopWords;
        }

        /**
         * Sorts the given array in place, because the lookups below use binary search.
         */
        public StopWordFinder(Query query, String[] stopWords) {
            this.stopWords = stopWords;
            Arrays.sort(this.stopWords);
            foundStopWords = findInQuery(query);
        }


        private Set<String> findInBasicQuery(BasicSearchQuery query) {
            Set<String> result = new HashSet<String>();
            String searchText = query.getSearchText();
            // Splits on spaces and double quotes, so quoted phrases are checked word by word;
            // matching is exact and case-sensitive.
            StringTokenizer stringTokenizer = new StringTokenizer(searchText, "\" ");
            while (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();
                if (Arrays.binarySearch(stopWords, token) >= 0) {
                    result.add(token);
                }
            }
            return result;
        }

        private Set<String> findInAdvancedTerm(AdvancedSearchQueryTerm query) {
            Object[] values = query.getValues();
            Set<String> result = new HashSet<String>();
            for (Object value : values) {
                if (value instanceof String) {
                    if (Arrays.binarySearch(stopWords, value) >= 0) {
                        result.add((String) value);
                    }

                }
            }
            return result;
        }

        private Set<String> findInCompoundQuery(CompoundSearchQuery query) {
            Set<String> result = new HashSet<String>();
            for (Query child : query.getChildren()) {
                result.addAll(findInQuery(child));
            }
            return result;
        }

        /**
         * Queries that are neither advanced terms nor basic queries are treated as compound and
         * searched recursively through their children.
         */
        private Set<String> findInQuery(Query query) {
            if (query instanceof AdvancedSearchQueryTerm) {
                return findInAdvancedTerm((AdvancedSearchQueryTerm) query);
            } else if (query instanceof BasicSearchQuery) {
                return findInBasicQuery((BasicSearchQuery) query);
            } else {
                return findInCompoundQuery((CompoundSearchQuery) query);
            }
        }

    }

    public static class DocumentTypeSearchField implements XMLSerializable  {
        /**
         * Serialising this type throws; deserialising accepts any element and reads nothing from
         * it.
         */
        public Element toXML() {
            throw new RuntimeException("should not happen");
        }

        public void fromXML(Element element) throws XMLSerializationException {
            //does nothing
        }
    }

}
