/*
 * Maintains a Lucene full-text index over the documents of a local repository and answers searches
 * against it. Changes are not indexed at once: callers queue additions and removals in
 * pendingEntries, and a low-priority thread started by startIndexingThread drains that queue
 * through a lazily opened IndexWriter, committing by closing it. Searches close the writer and
 * reader, open an IndexSearcher and collapse the hits to one per document ID. Files in the store
 * carry state across restarts: the pending queue, the known searchable fields, a paused flag and a
 * marker that the index may lag the documents, which startUp turns into indexCorrupt. While
 * indexCorrupt is set the indexer idles and searches offer a rebuild.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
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
import com.nordedex.utilities.GlobalStatusManager;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.OutputStream;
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

/**
 * handles a directory based repository for use in the local repository plug-in
 */

class DirectoryRepository {
    /**
     * Store directory holding the Lucene index; replaced whenever the index store is deleted and
     * recreated.
     */
    private Directory indexDirectory;

    /**
     * Set when the index cannot be trusted; while true the indexer does no work, searches return
     * nothing and offer a rebuild, and flushes skip saving the field and queue files. Atomic
     * because the indexer, rebuild and search threads all read and write it.
     */
    private AtomicBoolean indexCorrupt = new AtomicBoolean(false);
    private IndexWriter indexWriter; // null when not open
    private IndexSearcher indexSearcher; // null when not open
    private IndexReader indexReader;  // null when not open
    /**
     * Repository whose documents are indexed; used to load documents by URN, to check whether it
     * is busy and to hold it open while an entry is indexed.
     */
    private DirectoryRepository2 repository;
    /**
     * Store holding the index directory, the pendingIndex.XML and searchableFields.XML files and
     * the flag files.
     */
    private LocalStore storage;

    /**
     * Notified whenever the set of searchable fields changes; guarded by the
     * searchableFieldsByCode lock.
     */
    private List<SimpleListener> listeners = new ArrayList<SimpleListener>();
    /**
     * Set once by shutdown and polled by the indexer thread and sleepUnlessShutdown, hence
     * volatile.
     */
    private volatile boolean shuttingDown = false;
    /**
     * True while the indexer works on one queue entry; only read or written while holding the
     * pendingEntries lock, which lets rebuildIndex wait for that entry to finish.
     */
    private boolean indexingDocument = false;

    public DirectoryRepository(DirectoryRepository2 repository, LocalStore storage) throws IOException {
        // Raises Lucene's global limit on clauses per BooleanQuery, which applies to every query
        // in the JVM; wildcard and range searches expand into one clause per matching term, and
        // exceeding the limit surfaces in search as TooManyClauses.
        BooleanQuery.setMaxClauseCount(8192);

        this.storage = storage;
        indexDirectory = storage.getDirectory("index");
        this.repository = repository;
    }

    /**
     * Readies the index at start: clears stale Lucene locks, turns a leftover possibly-wrong flag
     * into a corrupt index, optionally recreates the index, then loads the saved field list and
     * queue.
     */
    public void startUp(boolean recreate) throws IOException {
        // check for un-cleared write and commit locks
        Lock lock = indexDirectory.makeLock("write.lock");
        // Obtaining and then releasing each lock unconditionally clears a lock left behind by a
        // crashed process; a failed obtain only adds a warning.
        if(!lock.obtain()) {
            Logs.warning("Repository write lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
        }
        lock.release();
        lock = indexDirectory.makeLock("commit.lock");
        if(!lock.obtain()) {
            Logs.warning("Repository commit lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
        }
        lock.release();

        // The flag file is created when a change is queued and deleted only once the queue is
        // saved, so its presence means the previous run stopped with the index out of step with
        // the documents.
        if(flagFileExists(possiblyWrongKey)) {
            Logs.warning("search index may possibly be wrong. This should only happen if there was an unclean shutdown previously while document indexing was in progress.");
            indexCorrupt.set(true);
        }

        // Recreating starts from an empty index; if the repository already holds documents a
        // rebuild thread is started. rebuildIndex sets indexCorrupt itself, so clearing the flag
        // here does not skip that rebuild.
        if(recreate) {
            indexCorrupt.set(false);

            recreateIndex();
            if(repository.getSize2(true) > 0) {
                // if index collection isn't empty but index is, we must recreate
                Logs.temp("rebuilding search index on start-up...");
                startRebuildThread();
            }
        }

        // Loads the saved fields and queue after any recreate; saved queue entries are appended to
        // pendingEntries.
        loadSearchableFields();
        loadPendingIndex();

    }

    /**
     * Starts the single indexer thread unless indexing is turned off, keeping the reference so
     * shutdown can join it. Errors and runtime exceptions are logged and rethrown, which ends the
     * thread and leaves the queue unprocessed.
     */
    void startIndexingThread() {

        if(isIndexingDisabled()) {
            return;
        }

        indexerThread = new Thread("DirectoryRepository: Document Indexer") {
            public void run() {
                try {
                    runIndexer();
                } catch (Error exception) {
                    Logs.warning("indexer crashed: " + StringUtilities.formatStackTrace(exception));
                    exception.printStackTrace();
                    throw exception;
                }
                catch (RuntimeException exception) {
                    Logs.warning("indexer crashed: " + StringUtilities.formatStackTrace(exception));
                    exception.printStackTrace();
                    throw exception;
                }
            }
        };
        // Lowest priority so indexing yields the CPU to foreground work.
        indexerThread.setPriority(Thread.MIN_PRIORITY);
        indexerThread.start();
    }


    /**
     * Consulted before starting the indexer, before prompting for a rebuild and before touching
     * the possibly-wrong flag.
     */
    private boolean isIndexingDisabled() {
        if("true".equals(System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.DONT_START_INDEXING_THREAD"))) {
            return true;
        }

        if(LocalDatabasePlugin.enabled) {
            return true;
        }

        if(Utils.isPerformanceTesting()) {
            return true;
        }

        return false;
    }

    /**
     * Signals the indexer to stop and blocks until it has finished. A second call throws; if the
     * indexer was never started the call returns at once.
     */
    public void shutdown() {
        if(shuttingDown) {
            throw new RuntimeException("cannot shutdown repository because it is already shutting down");
        }
        shuttingDown = true;
        if(indexerThread != null) {
            try {
                // join returns only after runIndexer's final flush, so the index, field list and
                // queue files are written before shutdown returns.
                indexerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Marks the index corrupt first so the indexer stops taking new entries, then waits for any
     * entry already in progress before rebuilding.
     */
    private void rebuildIndex() {

        indexCorrupt.set(true);

          while(true) {

            synchronized(pendingEntries) { // remain thread safe during separate check of indexDocument
                if(!indexingDocument) {
                    break;
                }
            }
            ThreadUtilities.sleep(100);  // an indexing thread is running, we need to wait or it will cause a lock problem
          }


        doRebuildIndex();

    }

    /**
     * Synchronized on this, the lock also held by search, flush and the close methods, so none of
     * them overlaps a rebuild. Returns at once if another rebuild already cleared the corrupt
     * flag.
     */
    private synchronized void doRebuildIndex() {
        if(!indexCorrupt.get()) {
            return;
        }
        Logs.temp("Rebuilding Search index now");

        // Every index handle must be closed before recreateIndex deletes and reopens the index
        // store.
        closeIndexReader();
        closeIndexSearcher();
        closeIndexWriter();

        recreateIndex();

        // Forgets every known searchable field; fields are registered again as documents are
        // indexed.
        synchronized(searchableFieldsByCode) {
            searchableFieldsByCode.clear();
            saveSearchableFields();
        }

        // Queued entries are dropped because the whole repository is being indexed afresh.
        pendingEntries.clear();
        synchronized(pendingEntries) {
            // Forcing the cached flag to true makes setPossiblyWrong(false) actually delete the
            // flag file even if the cache already said false.
            this.possiblyWrong = true;
            setPossiblyWrong(false);
        }

        try {
            // The projects child and its search results folder are asked to refresh their index;
            // closing the writer afterwards commits whatever was written, and only then is the
            // index marked sound.
            DirectoryRepository2 projects = (DirectoryRepository2) ((DatabaseFolder)repository).openChild("projects");
            projects.refreshIndex(false);
            projects.getSearchResultsFolder().refreshIndex(false);
            closeIndexWriter();
            saveSearchableFields();
            indexCorrupt.set(false);
        }
        catch (IOException e) {
            // Any failure leaves the index marked corrupt, so the next search prompts for a
            // rebuild again.
            ErrorUtilities.displayExceptionMessage("failed to index documents", e);
            indexCorrupt.set(true);
        }
        catch (RepositoryException e) {
            ErrorUtilities.displayExceptionMessage("failed to index documents", e);
            indexCorrupt.set(true);
        }
    }

    /**
     * Deletes the index store and creates an empty Lucene index in its place: opening the writer
     * with create set to true writes the empty index, and closing it at once leaves no writer
     * open.
     */
    private synchronized void recreateIndex() {
        try {
            if(storage.exists2("searchableFields.XML")) {
                storage.makeDirectories("searchableFields.XML");
            }

            // we need to delete the substore
            storage.delete("index");

            // A store that can still be opened after deletion means the old index survived; the
            // user is told and creation continues.
            if(storage.openSubStore("index") != null) {
                Dialogs.showMessageDialog("failed to remove local repository index");
            }
            indexDirectory = storage.getDirectory("index");

            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), true);
            indexWriter.close();
            indexWriter = null;
        } catch (IOException e) {
            // Failure leaves the index corrupt, so searches offer a rebuild and the indexer idles.
            indexCorrupt.set(true);
             ErrorUtilities.displayExceptionMessage("failed to initialise local repository index", e);
        }
    }


    /**
     * Collects the search words of a query that appear in a given stop-word list, so the user can
     * be told those words were ignored. The list is sorted in place because binary search requires
     * sorted input.
     */
    static class StopWordMatcher {

        private String[] stopWords;
        private Set<String> matches;

        public Set<String> getMatches() {
            return matches;
        }

        public StopWordMatcher(Query query, String[] stopWords) {
            this.stopWords = stopWords;
            Arrays.sort(this.stopWords);
            this.matches = matchQuery(query);
        }
        /**
         * Splits the free text on spaces and double quotes and keeps each token found in the list;
         * comparison is exact and case-sensitive. For example the text "x y" z yields tokens x, y
         * and z.
         */
        private Set<String> matchBasic(BasicSearchQuery query) {
            Set<String> matches = new HashSet<String>();
            String matchString = query.getSearchText();

            StringTokenizer tok = new StringTokenizer(matchString, "\" ");
          while(tok.hasMoreTokens()) {
            String term = tok.nextToken();
            if(Arrays.binarySearch(stopWords, term) >= 0) {
                matches.add(term);
            }

        }
            return matches;
        }

        /**
         * Only String values of an advanced term are checked; numbers, dates and other value types
         * never match.
         */
        private Set<String> matchTerm(AdvancedSearchQueryTerm term) {
            Object[] values = term.getValues();
            Set<String> newMatches = new HashSet<String>();
            for (Object value : values) {
                if (value instanceof String) {
                    if (Arrays.binarySearch(stopWords, value) >= 0) {
                        newMatches.add((String) value);
                    }
                }
            }
            return newMatches;
        }

        /**
         * Merges the matches of every child, recursing through nested compound queries.
         */
        private Set<String> matchCompound(CompoundSearchQuery query) {
            Set<String> newMatches = new HashSet<String>();
            List<? extends Query> children = query.getChildren();
            for (Query child : children) {
                newMatches.addAll(matchQuery(child));
            }
            return newMatches;
        }

        /**
         * Dispatches on query type; any query that is neither an advanced term nor basic text is
         * cast to CompoundSearchQuery, so other types throw ClassCastException.
         */
        private Set<String> matchQuery(Query query) {
            Set<String> newMatches;
            if (query instanceof AdvancedSearchQueryTerm) {
                AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
                newMatches = matchTerm(term);
            }
            else if (query instanceof BasicSearchQuery) {
                BasicSearchQuery term = (BasicSearchQuery) query;
                newMatches = matchBasic(term);
            }
            else {
                CompoundSearchQuery compoundQuery = (CompoundSearchQuery) query;
                newMatches = matchCompound(compoundQuery);
            }
            return newMatches;
        }
    }

    /**
     * Hands the yes/no question to Utils.invokeLaterReal; a yes starts the rebuild on its own
     * thread rather than on the thread showing the dialog. Does nothing when indexing is off.
     */
    protected void promptRebuild(final String message) {
        if(isIndexingDisabled()) {
            return;
        }

        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                if(Dialogs.showYesNoDialog(message, "", null, Dialogs.DialogIcon.INFORMATION)) {
                    DirectoryRepository.this.startRebuildThread();
                }
            }
        });

    }

    /**
     * Runs rebuildIndex on a new thread because it may wait for the indexer and then index the
     * whole repository.
     */
    private void startRebuildThread() {
        new Thread("DirectoryRepository: rebuild search index") {
            public void run() {
                rebuildIndex();
            }
        }.start();
    }

    /**
     * Counts queued entries under the queue lock. With includeRemovals every entry counts,
     * otherwise only additions: a queue of two additions and one removal gives 3 or 2.
     */
    public int countUnindexed(boolean includeRemovals) {
        int number = 0;
        synchronized(pendingEntries) {
            if(includeRemovals) {
                return pendingEntries.size();
            }
            for (PendingIndexEntry pendingEntry : pendingEntries) {
                if (!pendingEntry.remove) number++;
            }
        }
        return number;
    }

    /**
     * Builds the warning shown with search results from three parts: a corrupt index, documents
     * still queued (counted only when the index is sound), and stop words the analyzer drops.
     * Returns an empty string when none apply.
     */
    public String buildSearchWarning(Query query) {
        StopWordMatcher stopWordMatcher = new StopWordMatcher(query, StandardAnalyzer.STOP_WORDS);

        String searchWarning = "";

        if(indexCorrupt.get()) {
            searchWarning += "The search index is either non-existent or corrupted. Try again once it has been rebuilt.  ";
        }
        else {
            int unIndexed = countUnindexed(false);
            if(unIndexed != 0) {
                searchWarning += unIndexed + " documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.  ";
            }
        }

        if(stopWordMatcher != null) {
            Set<String> matches = stopWordMatcher.getMatches();

            if (!matches.isEmpty()) {
                searchWarning += "Your search terms included the very common word";
                if (matches.size() > 1) {
                    searchWarning += "s";
                }
                searchWarning += " \"";

                // Joins the words with commas and an "and" before the last: matches x, y and z in
                // iteration order read "x", "y" and "z". The order follows HashSet iteration, not
                // the query.
                Iterator<String> it = matches.iterator();
                searchWarning += it.next();
                while (it.hasNext()) {
                    String match = it.next();
                    searchWarning += it.hasNext() ? "\", \"" : "\" and \"";
                    searchWarning += match;
                }
                searchWarning += "\". The search did not include ";
                searchWarning += (matches.size() > 1) ? "these words." : "this word.";

            }
        }

        return searchWarning;
    }

    private boolean rebuildNeeded = false;

    public boolean isRebuildNeeded() {
        return rebuildNeeded;
    }

    /**
     * Rebuilds on the calling thread, after waiting for any in-progress entry, but only when the
     * index is marked corrupt.
     */
    public void rebuildIfCorrupt() {
         if(!indexCorrupt.get()) {
            return;
        }
        rebuildIndex();
    }

    public boolean isSearchIndexOk() {
        return !indexCorrupt.get();
    }

    /**
     * One queued index change: an addition of a document ID from a repository location, or a
     * removal of that ID. Removals carry an empty repository that is not saved, so a reloaded
     * removal has a null repository.
     */
    private static class PendingIndexEntry {
        String repository;
        String id;
        boolean remove;

        public PendingIndexEntry(String repository, String id, boolean remove) {
            this.remove = remove;
            this.repository = repository;
            this.id = id;
        }

        public String toString() {
            return "" + repository + "/" + id + ": remove =" + remove;
        }
    }

    /**
     * load list of pending items
     */
    private void loadPendingIndex() {

        // Appends the entries saved in pendingIndex.XML to the queue. A missing file, or a read or
        // parse failure, leaves the queue as it was. Clearing pendingChanged first means loading
        // alone never causes a rewrite.
        synchronized(pendingEntries) {
            pendingChanged = false;
            try {
                Element pending = DirectoryRepository2.loadXml(storage, "pendingIndex.XML", ProgressListener.EMPTY, Compression.NONE);
                if(pending == null) {
                    return;
                }
                for(Object object : pending.getChildren("entry")) {
                    if(object instanceof Element) {
                        Element entry = (Element) object;
                        String id = entry.getAttributeValue("id");
                        String repository = entry.getAttributeValue("repository" );
                        // Only the presence of the remove attribute is tested; any value marks a
                        // removal.
                        boolean remove = entry.getAttributeValue("remove") != null;
                        PendingIndexEntry entry1 = new PendingIndexEntry(repository, id, remove);
                        pendingEntries.add(entry1);
                    }
                }
            } catch (IOException e) {

            } catch (JDOMException e) {
            }
        }

    }

    /**
     * Writes the whole queue to pendingIndex.XML when it changed since the last save; once
     * written, the saved queue matches memory and the possibly-wrong flag is cleared.
     */
    private void savePendingIndex() {
        synchronized(pendingEntries) {
            if(!pendingChanged) {
                return;
            }
            // Cleared before writing, so a failed write is not retried until the queue changes
            // again.
            pendingChanged = false;
            Element e = new Element("indexQueue");
            for (PendingIndexEntry pendingEntry : pendingEntries) {
                Element entry = new Element("entry");
                entry.setAttribute("id", pendingEntry.id);
                if (pendingEntry.remove) {
                    entry.setAttribute("remove", "true");
                } else {
                    entry.setAttribute("repository", pendingEntry.repository);
                }
                e.addContent(entry);
            }
            try {
                DirectoryRepository2.writeXml(e, this.storage, "pendingIndex.XML", null, Compression.NONE, ProgressListener.EMPTY);
                setPossiblyWrong(false);
            } catch (IOException e1) {
                Logs.warning("failed to save pending index list " + e1.getMessage());
                e1.printStackTrace();
            }
        }
    }

    /**
     * FIFO queue of index changes shared by callers and the indexer thread. Its monitor also
     * guards indexingDocument, possiblyWrong, pendingChanged and lastChangeTime, and compound
     * check-then-act steps must hold it even though the list itself is synchronized.
     */
    final List<PendingIndexEntry> pendingEntries = Collections.synchronizedList(new LinkedList<PendingIndexEntry>());
    private boolean pendingChanged = false;
    /**
     * When an entry was last queued; the indexer waits until 3 seconds have passed since then.
     */
    private long lastChangeTime = 0;
    private long lastActivityTime; //the time the user was last seen 'doing something'
    /**
     * The indexer thread, or null if indexing never started; joined by shutdown.
     */
    Thread indexerThread;
    /**
     * The user's pause choice, read by the indexer loop and persisted through the paused flag
     * file.
     */
    private volatile boolean paused;

    /**
     * Sleeps for duration milliseconds in short slices so shutdown is noticed quickly: a 10000 ms
     * wait sleeps 100 ms at a time and returns within about one slice of shuttingDown being set.
     */
    private void sleepUnlessShutdown(int duration) {
        long startTime = System.currentTimeMillis();
        while(!shuttingDown && System.currentTimeMillis() < (startTime + duration)) {
            // we sleep shorter durations to maintain good responsiveness

            ThreadUtilities.sleep(Math.min(100, duration / 5));
        }
    }

    /**
     * Called on user activity; the indexer holds off for 3 seconds after it and closes the data
     * store only after 5 seconds without it.
     */
    public void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Tells the memory wait loop whether anything is worth waiting for; a corrupt index counts as
     * no work, so the loop exits and the indexer stops.
     */
    private boolean hasPendingWork() {
        synchronized(pendingEntries) {
            if(indexCorrupt.get()) {
                return false;
            }
            if(pendingEntries.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Flips the pause state and stores it as a flag file, which runIndexer reads when it starts,
     * so a pause survives a restart.
     */
    private void togglePaused() {
        paused = !paused;
        updateFlag(pausedKey, paused);
    }


    /**
     * Free memory in megabytes that must be available before each entry is indexed; static and
     * non-final, so it applies to every instance.
     */
    static int minFreeMemoryMb = 300;
    /**
     * Body of the indexer thread. Each pass of the outer loop drains the queue one entry at a time
     * until it must stop for a corrupt index, an empty queue, a pause, a busy repository or recent
     * activity, then commits if anything changed, closes the idle data store and sleeps half a
     * second. Failed entries are requeued behind the others and retried after a 10 second wait.
     */
    private void runIndexer() {
        try {
            paused = flagFileExists(pausedKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
        long lastCommitTime = System.currentTimeMillis();
        Logs.fine("starting indexing thread");
        sleepUnlessShutdown(10000); // lets the app start cleanly before doing a flush
        // The status item starts in the saved pause state; clicking it toggles the pause and shows
        // the new status message.
        final GlobalStatusManager.Status status = GlobalStatusManager.addTask(paused);
        final String tooltip = "Indicates how many documents are remaining to be indexed for search purposes. Click to pause indexing.";
        status.setToolTipText(tooltip);
        status.addPausedChangeListener(new SimpleListener() {
                 public void objectChanged() {
                     togglePaused();
                     status.setMessage(getIndexingStatus(), 5000);
                 }
             });

        // messageTime limits status updates to about one per second; throttled records that an
        // error is showing in the tooltip; needCommit records that something was indexed since the
        // queue was last empty.
        long messageTime = System.currentTimeMillis();
        boolean throttled = false;
        boolean needCommit = false;
        while(!shuttingDown) {
            boolean changed = false;
            // keep indexing queued entries until there is nothing more that can be done right now
            while(!shuttingDown) {
                // Waits in 10 second steps while there is queued work and fewer than minMemory
                // megabytes are free, showing the reason in the tooltip and restoring it
                // afterwards.
                int minMemory = minFreeMemoryMb;
                boolean memoryPause = false;
                // wait for sufficient free memory before doing anything


                //before we start doing things to the repository, we should make sure it isn't busy
                //if it's not in use, we should open it. We should close it only after some time of inactivity

                while(!shuttingDown && hasPendingWork() && SystemUtilities.isAvailableMemoryLessThan(minMemory)) {
                    memoryPause = true;
                    status.setToolTipText(tooltip + "<br>Indexing paused while waiting for enough free memory");
                    Logs.info("Waiting for at least " + minMemory + "MB free memory to continue document indexing...");
                    sleepUnlessShutdown(10000);
                }
                if(memoryPause) {
                    status.setToolTipText(tooltip);
                }

                // either shutting down or theres no pending work or there is enough free memory
                if(!shuttingDown) {
                    PendingIndexEntry toIndex;
                    // The stop conditions and the pick of the head entry are checked under the
                    // queue lock, and indexingDocument is set in the same block, so rebuildIndex
                    // cannot start between the checks and the indexing.
                    synchronized(pendingEntries) {
                        if(indexCorrupt.get()) {
                            break;
                        }
                        if(pendingEntries.isEmpty()) {
                            status.setMessage("", 5000);
                            if(needCommit) {
                                Logs.temp("finished indexing documents");
                            }
                            needCommit = false;
                            break;
                        }

                        if(System.currentTimeMillis() - messageTime > 1000) {
                            String message = getIndexingStatus();
                            status.setMessage(message, 5000);
                            if(!paused) {
                                Logs.temp(message);
                            }
                            messageTime = System.currentTimeMillis();
                        }

                        if(paused) {
                            break;
                        }
                        if(repository.isInUse()) {
                            // we cant start a commit because the user is actively deleting/adding/moving stuff
                            break;
                        }

                        // we like to sort of quiesce for a 3 seconds or so after doing something that changed the index
                        // for any reason (activity or change) or our last change
                        if(System.currentTimeMillis() < (lastActivityTime + 3000)) {
                            break;
                        }
                        if(System.currentTimeMillis() < (lastChangeTime + 3000)) {
                            break;
                        }

                        // so we actually have to index a thing. All locks are open, we are not shutting down
                        // and we have free memory and have been asleep for a bit.
                        // try and index file. {repository, file}
                        toIndex = pendingEntries.get(0);
                        indexingDocument = true;
                    }

                    // The head entry stays in the queue while it is indexed and is removed only
                    // after success, so a failure or crash keeps it queued.
                    boolean success = false;
                    try {
                        try {
                            // Raising the open count keeps the repository open while this entry is
                            // indexed; the finally block always lowers it again.
                            repository.adjustOpenCount(true); //make sure the repository will stay open for the duration of this change
                        } catch (RepositoryException e) {
                            // we shouldnt get here, as we will not start indexing until the repository is not busy
                        }
                        String error = indexPendingEntry(toIndex);
                        success = error == null;
                        // An error while the index is corrupt is the knock-on result of an earlier
                        // failure and is not shown; any other error stays in the tooltip until the
                        // next success clears it.
                        if(error != null && !indexCorrupt.get()) {
                            // its an error but its not the 'failed because something else failed' error
                            status.setToolTipText(tooltip + "<br>" + error);
                            throttled = true;
                        }
                        if(success && throttled) {
                            status.setToolTipText(tooltip);
                            throttled = false;
                        }
                        if(success) {
                            needCommit = true;
                        }
                    }
                    finally {
                        try {
                            repository.adjustOpenCount(false);
                        } catch (RepositoryException e) {
                            throw new RuntimeException("Should not happen when setting not busy");
                        }
                    }
                    // On success the head is dropped and the queue marked for saving. On failure
                    // every entry with the same ID moves to the back, and a removal among them
                    // discards the additions queued before it: [A add, B, A remove, A add] with A
                    // failing becomes [B, A remove, A add].
                    synchronized(pendingEntries) {
                        if(success) {
                            changed = true;
                            pendingEntries.remove(0);
                            this.pendingChanged = true;
                        }
                        else {
                            // we'll move any failed entries with the same ID to the back
                            List<PendingIndexEntry> toMove = new ArrayList<PendingIndexEntry>();

                            for (Iterator<PendingIndexEntry> it = pendingEntries.iterator(); it.hasNext();) {
                                PendingIndexEntry pendingIndexEntry = it.next();
                                if(pendingIndexEntry.id.equals(toIndex.id)) {
                                    if(pendingIndexEntry.remove) {
                                        toMove.clear();
                                    }
                                    toMove.add(pendingIndexEntry);
                                    it.remove();
                                }
                            }
                             pendingEntries.addAll(toMove);
                        }
                        indexingDocument = false;
                    }
                    // Commits at most once every 10 seconds while work continues; the rest is
                    // committed when the queue stops draining.
                    long commitInterval = 10000;
                    if(changed && (System.currentTimeMillis() - lastCommitTime > commitInterval)) {
                        flushIndex(); // commit to disk after a change
                        lastCommitTime = System.currentTimeMillis();
                        changed = false;
                    }
                    if(!success) {
                        Logs.info("Indexing a document failed. Waiting 10 seconds and trying again...");
                        sleepUnlessShutdown(10000);
                        Logs.info("Finished waiting. Tyring to index again now");
                    }


                }
            }

            // Commits whatever this pass indexed since the last periodic commit.
            if(changed) {
                flushIndex();
                lastCommitTime = System.currentTimeMillis();
            }
            if(shuttingDown) {
                break;
            }
            // After 5 seconds without user activity the repository's data store is closed.
            if(System.currentTimeMillis() > (lastActivityTime + 5000)) {
                repository.closeDataStore();
            }

            sleepUnlessShutdown(500);
        }
        // The final flush commits indexed entries and saves the field list and queue; shutdown's
        // join waits for this.
        status.setMessage("", 5000);

        flushIndex();
        closeIndexSearcher();

        Logs.fine("finishing indexing thread");
    }

    /**
     * Status text such as "Updating search index: 12 items", counting queued additions only.
     */
    private String getIndexingStatus() {
        return (paused ? "Paused" : "Updating") + " search index: " + countUnindexed(false) + " items";
    }

    /**
     * Carries out one queue entry and returns null for success or an error message. A removal
     * always reports success, with any failure inside deleteFromIndex marking the index corrupt
     * instead. A document that can no longer be loaded also counts as success, so its entry is
     * dropped.
     */
    private String indexPendingEntry(PendingIndexEntry toIndex) {
        if(toIndex.remove) {
            setPossiblyWrong(true);
            deleteFromIndex(toIndex.id);
            return null;
        }

        AnnotatedPluginDocument document = null;
        try {
            document = repository.getDocumentByUrn(toIndex.id);
        } catch (RepositoryException e) {
             e.printStackTrace();
            Logs.warning("trying to index document " + toIndex.id + " but it no longer exists. Hopefully it's just been deleted.");
        }
        if(document == null) {
            return null;
        }
        // Shutting down returns an error so the entry stays queued for the next run.
        if(shuttingDown) {
            return "shutting down";
        }
        return indexDocument(toIndex.repository, document, toIndex.id);

    }


    /**
     * One search result: the document ID, the repository location stored with it and its Lucene
     * score.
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
     * Runs a query and returns one hit per document, best score first. Closing the writer as well
     * as the reader makes the searcher see committed changes; the searcher opens lazily and stays
     * open until an index change or rebuild closes it. A corrupt index prompts a rebuild and
     * yields an empty list.
     */
    protected synchronized List<SearchHit> search(LocalNode node, Query query) throws DatabaseServiceException {
        closeIndexWriter();
        closeIndexReader(); // make sure we pick up changed data..
        if(indexCorrupt.get()) {
            promptRebuild("Your search index is corrupt or missing. This may happen if Geneious quits unexpectedly.\n\n To be able to search, the index must be re-created. Would you like to do this now?");
            return new ArrayList<SearchHit>();
        }
        List<SearchHit> result = new ArrayList<SearchHit>();
        try {
            if(indexSearcher == null) {
                indexSearcher = new IndexSearcher(indexDirectory);
            }

            LuceneQueryBuilder.ParsedQuery parsed = LuceneQueryBuilder.parseQuery(query);
            // A query whose first term is negated cannot be expressed here and is rejected.
            if(parsed.negated) {
                throw LuceneQueryBuilder.unsupportedFirstTermError();
            }
            org.apache.lucene.search.Query apacheQuery = parsed.luceneQuery;
            if(CommonUtilities.isDisplayDataAboutNextSearch()) {
                CommonUtilities.setDisplayDataAboutNextSearch(false);
                showQueryHint(apacheQuery);
            }

            Hits hits = indexSearcher.search(apacheQuery);

            int length = hits.length();
            Set<String> seenDocument = new HashSet<String>();


            // Hits arrive ranked by score, so when a document and its .summary entry both match
            // only the higher-scoring one is kept: IDs abc and abc.summary both reduce to abc and
            // give a single hit.
            for(int i = 0; i < length; i++) {
                Document luceneDocument = hits.doc(i);
                String id = luceneDocument.get("ID");
                if (id.endsWith(".summary")) {
                    id = id.substring(0, id.length() - ".summary".length());
                }
                if(!seenDocument.contains(id)) {
                    seenDocument.add(id);
                    result.add(new SearchHit(id, luceneDocument.get("location"), hits.score(i)));
                }
            }

        }
        catch (java.io.IOException e) {
            // An I/O failure marks the index corrupt and retries once; the retry sees the flag,
            // prompts for a rebuild and returns an empty list.
            indexCorrupt.set(true);
            e.printStackTrace();
            return search(node, query);
        }
        catch (LuceneQueryBuilder.GeneiousParseException e) {
            throw new DatabaseServiceException(e, "Query build failed:\n" + e.getMessage(), false);
        }
        catch(ParseException e) {
            // Parser messages caused by a leading * or ? get a clearer explanation, and the parser
            // exception is then not passed as the cause.
            String message = "Invalid search text";
            if(e.getMessage().contains("Encountered: \"*\" (42), after : \"\"")
                    || e.getMessage().contains("Encountered: <EOF> after : \"\"")
                    || e.getMessage().contains("not allowed as first character in WildcardQuery")) {
                message += ": Search terms cannot start with wild card (* or ?)";
                e = null;
            }
            throw new DatabaseServiceException(e, message, false);
        }
        catch(BooleanQuery.TooManyClauses e) {
            throw new DatabaseServiceException(e, "This search query matches too many different words. Try making it less general.", false);
        }

        return result;
    }

    /**
     * Shows, on the Swing event thread, the Lucene form of the query that the user could type
     * directly.
     */
    private void showQueryHint(org.apache.lucene.search.Query apacheQuery) {
        final String hint = "<html>You could also perform this search by typing:<br><br><b>" + apacheQuery.toString() + "</b><br><br>into the search text field</html>";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(hint);
            }
        });
    }

    /**
     * Queues an addition and sets the possibly-wrong flag before any index write happens, so an
     * unclean exit before the queue is saved is detected at the next start.
     */
    protected void addToIndexQueue(AnnotatedPluginDocument annotatedDocument, String untranslatedRepository, String id) {
        PendingIndexEntry entry = new PendingIndexEntry(untranslatedRepository, id, false);
        synchronized(pendingEntries) {
            pendingEntries.add(entry);
            this.pendingChanged = true;
            setPossiblyWrong(true);
            lastChangeTime = System.currentTimeMillis();  //we want to delay indexing when we're busy doing things
        }
    }


    /**
     * Queues a removal with an empty repository; its order relative to additions for the same ID
     * is set by queue position.
     */
    protected void queueRemoval(String id) {
        PendingIndexEntry entry = new PendingIndexEntry("", id, true);
        synchronized(pendingEntries) {
            lastChangeTime = System.currentTimeMillis();  //we want to delay indexing when we're busy doing things
            pendingEntries.add(entry);
            this.pendingChanged = true;
            setPossiblyWrong(true);
        }
    }


    /**
     * Flag files mark state by existence alone; only their presence is ever checked.
     */
    private void createFlagFile(String name) throws IOException {
        OutputStream out = storage.openOutput(name);
        out.write('x');
        out.close();
    }

    private void deleteFlagFile(String name) throws IOException {
        storage.makeDirectories(name);
    }

    private boolean flagFileExists(String name) throws IOException {
        return storage.exists2(name);
    }

    private boolean possiblyWrong = false; //in memory cache of flag.. only changed in syncronized blocks of pendingEntries

    /**
     * Name of the flag file that exists while the index may not reflect every queued change.
     */
    private static String possiblyWrongKey = "index.possibly.wrong";
    /**
     * Name of the flag file that exists while indexing is paused.
     */
    private static String pausedKey = "index.paused";

    /**
     * Touches the flag file only when the value changes, using the cached possiblyWrong to skip
     * file checks on repeated calls. Takes the queue lock, so it waits while another thread holds
     * it.
     */
    private void setPossiblyWrong(boolean b) {
        if(isIndexingDisabled()) {
            return;
        }
        synchronized(pendingEntries) {

            if(possiblyWrong == b) {
                return;
            }
            possiblyWrong = b;
            updateFlag(possiblyWrongKey, b);
        }
    }

    /**
     * Creates the flag file for true and removes an existing one for false; I/O failures are only
     * printed, leaving the file as it was.
     */
    private void updateFlag(String key, boolean value) {
               try {
                   if(value) {
                        createFlagFile(key);
                   }
                   else {
                       if(flagFileExists(key)) {
                           deleteFlagFile(key);
                       }
                   }
               } catch (IOException e1) {
                    e1.printStackTrace();
               }
    }

    /**
     * Adds one document to the index, returning null on success or an error message. The Lucene
     * document is built before taking the index lock. If loading fails for a document still in the
     * local repository an error is returned and the entry retried; otherwise the document was
     * removed meanwhile and null drops the entry.
     */
    private String indexDocument(String untranslatedRepository, AnnotatedPluginDocument annotatedDocument, String id) {
        Document document;
        try {
            document = createLuceneDocument(id, untranslatedRepository, annotatedDocument);
        } catch (IOException e) {
            if(annotatedDocument.isInLocalRepository()) {
                Logs.warning("failed to load internal document =" + annotatedDocument.getName() + ", urn =" + annotatedDocument.getURN() +  " original ID =" + id + " message=" + e.getMessage());
                return "Failed to index document '" + annotatedDocument.getName() + "' in '" + untranslatedRepository + "'. <br>Reason='" + e.getMessage() + "'";
            }
            else {
                Logs.warning("document removed while indexing failed to load internal document =" + annotatedDocument.getName() + ", urn =" + annotatedDocument.getURN() +  " original ID =");
                // probably just a document thats been added then deleted without waiting for indexing
                return null;
            }
        }
        if(shuttingDown) {
            return "shutting down";
        }
        setPossiblyWrong(true); // will gain the lock anyway so this will block if not complete

        synchronized(this) {
            // Searcher and reader are closed before the writer opens, so the writer is the only
            // open handle while documents are added.
            closeIndexSearcher();
            closeIndexReader();
            if(indexCorrupt.get()) {
                return "Failed earlier";
            }
            try {
                openIndexWriter();
                // The document is only buffered in the writer; it is committed when a flush,
                // search or rebuild closes the writer.
                indexWriter.addDocument(document);
                // doesnt really matter if we dont commit just yet
                return null;
            }
            catch (java.io.IOException e) {
                indexCorrupt.set(true);
                ErrorUtilities.displayExceptionMessage("failed to add entry to local repository index", e);
                return "Failed to add to index: " + e.getMessage();
            }
        }

    }

    /**
     * Opens a writer on the existing index if none is open; create is false so existing entries
     * are kept.
     */
    private void openIndexWriter() throws IOException {
        if(indexWriter == null) {
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), false);
        }
    }


    /**
     * Stores ID and location untokenized so they come back with hits and ID can be matched exactly
     * by deleteFromIndex. Each searchable value is converted by LuceneQueryBuilder.valueToString
     * and indexed tokenized but unstored under the field's code, and each field seen is registered
     * so it can be offered in queries.
     */
    private Document createLuceneDocument(String id, String untranslatedRepository, AnnotatedPluginDocument annotatedDocument) throws IOException {
        Document document = new Document();
        document.add(new Field("ID", id, Field.Store.YES, Field.Index.UN_TOKENIZED));
        document.add(new Field("location", untranslatedRepository, Field.Store.YES, Field.Index.UN_TOKENIZED));
        for (Map.Entry<DocumentField, List<Object>> entry: annotatedDocument.getSearchableFieldsAndValues().entrySet()) {
            DocumentField field = entry.getKey();
            registerSearchableField(field);
            for(Object value : entry.getValue()) {
                String valueString = LuceneQueryBuilder.valueToString(value, field);
                document.add(new Field(field.getCode(), valueString, Field.Store.NO, Field.Index.TOKENIZED));
            }
        }
        return document;
    }


    /**
     * Commits pending index writes by closing reader and writer, then saves the field list and
     * queue, skipping both while the index is corrupt. Closing first means the saved queue never
     * omits entries whose index writes are still uncommitted.
     */
    private synchronized void flushIndex() {
        long start = System.currentTimeMillis();

        // closing the writer and reader should flush all changes, I think.
        closeIndexReader();
        closeIndexWriter();

        if(!indexCorrupt.get()) {
            saveSearchableFields();
            savePendingIndex();
        }

        long duration = System.currentTimeMillis() - start;
        // Only flushes slower than half a second are logged.
        if(duration > 500) {
            Logs.temp("took " + duration + " milliseconds to flush repository index");
        }

    }

    /**
     * Closes and commits the writer if open. On failure the field is nulled before resetIndex
     * runs, so resetIndex's own call to this method returns at once instead of recursing; the
     * index is then deleted and marked corrupt.
     */
    private synchronized void closeIndexWriter() {
        if(indexWriter == null) return;
        try {
            indexWriter.close();
        } catch (IOException e) {
            // we ignore this and reset the index
            Logs.warning("ignoring failure to close index writer. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexWriter = null;
            resetIndex();
        }
        indexWriter = null;
    }

    /**
     * Same pattern as closeIndexWriter: a failed close deletes the index and marks it corrupt.
     */
    private synchronized void closeIndexSearcher() {
        if(indexSearcher == null) return;
        try {
            indexSearcher.close();
        } catch (IOException e) {
            // we ignore this and reset the index
            Logs.warning("ignoring failure to close index searcher. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexSearcher = null;
            resetIndex();
        }
        indexSearcher = null;
    }

    /**
     * Same pattern again for the reader; nulling the field first keeps resetIndex's nested call
     * from recursing.
     */
    private synchronized void closeIndexReader() {
        if(indexReader == null) return;
        try {
            indexReader.close();
        } catch (IOException e) {
            // we ignore this and reset the index
            Logs.warning("ignoring failure to close index reader. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexReader = null;
            resetIndex();
        }
        indexReader = null;
    }


    /**
     * Removes every index entry whose untokenized ID equals id, after closing searcher and reader;
     * the deletion is buffered in the writer until the next commit. Does nothing if the index is
     * corrupt, and an I/O failure marks it corrupt.
     */
    private synchronized void deleteFromIndex(String id) {
        synchronized(this) {
            closeIndexSearcher();
            closeIndexReader();
            if(indexCorrupt.get()) {
                return;
            }

            try {
                openIndexWriter();
                Term term = new Term("ID", id);

                indexWriter.deleteDocuments(term);
            }
            catch (java.io.IOException e) {
                indexCorrupt.set(true);
                ErrorUtilities.displayExceptionMessage("failed to delete entry from local repository index", e);
            }
        }

    }


    /**
     * Every field code seen in indexed documents, mapped to its latest definition; its monitor
     * also guards listeners and searchableFieldsDirty.
     */
    private final Map<String, DocumentField> searchableFieldsByCode = new HashMap<String, DocumentField>();
    /**
     * True when the map differs from what searchableFields.XML last received.
     */
    private boolean searchableFieldsDirty = false;

    /**
     * Records a field definition by code. An equal definition is a no-op; a new or different one
     * replaces the entry, marks the map dirty and notifies listeners. Listeners run on a copy
     * after the lock is released, so a callback into this class cannot hold up other field
     * updates.
     */
    private void registerSearchableField(DocumentField passedFieldUnsanitised) {
        String code = passedFieldUnsanitised.getCode();
        List<SimpleListener> listenerCopy = new ArrayList<SimpleListener>();
        synchronized(searchableFieldsByCode) {
            DocumentField existing = searchableFieldsByCode.get(code);
            if(existing != null) {
                if(existing.equals(passedFieldUnsanitised)) {
                    return;
                }
                Logs.fine("New definition of field overides " + passedFieldUnsanitised + " replaces " + existing);
            }
            searchableFieldsDirty = true;
            searchableFieldsByCode.put(code, passedFieldUnsanitised);
            listenerCopy.addAll(listeners);
        }
        for (SimpleListener listener : listenerCopy) {
            listener.objectChanged();
        }
    }


    /**
     * Writes all known fields to searchableFields.XML if anything changed. The dirty flag is
     * cleared before writing, so a failed write is retried only after another field change.
     */
    private void saveSearchableFields() {
        synchronized(searchableFieldsByCode) {
            if(!searchableFieldsDirty) {
                return;
            }
            Logs.fine("really save searchable fields");
            searchableFieldsDirty = false;
            Element element = new Element("searchableFields");

            for (DocumentField documentField : getSearchableFields()) {
                element.addContent(XMLSerializer.classToXML("field", documentField));
            }

            try {
                DirectoryRepository2.writeXml(element, this.storage, "searchableFields.XML", null, Compression.NONE, ProgressListener.EMPTY);
            } catch (IOException e1) {
                Logs.warning("failed to save searchable fields " + e1.getMessage());
                e1.printStackTrace();
                // this error isnt fatal - it'll just mean that some types wont be searchable until reloaded
            }
        }
    }

    public static class DocumentTypeSearchField implements XMLSerializable {

        public Element toXML() {
            throw new RuntimeException("should not happen");
        }

        public void fromXML(Element element) throws XMLSerializationException {
        }
    }


    /**
     * Resets the dirty flag and loads the saved field list; a missing or unreadable file leaves
     * the map as it is. Each loaded field goes through registerSearchableField, which marks the
     * map dirty whenever it adds a field not already present, so the file is rewritten at the next
     * flush.
     */
    private void loadSearchableFields() {
         synchronized(searchableFieldsByCode) {
             searchableFieldsDirty = false;
             Element fieldsElement;
             try {
                 fieldsElement = DirectoryRepository2.loadXml(storage, "searchableFields.XML", ProgressListener.EMPTY, Compression.NONE);
                 if(fieldsElement == null) {
                    return;
                 }
             }
             catch(IOException e) {
                return;
             }
             catch(JDOMException e) {
                 return;
             }

             for (Object object : fieldsElement.getChildren()) {
                if (object instanceof Element) {
                    Element element = (Element) object;
                    try {
                        registerSearchableField(XMLSerializer.classFromXML(element, DocumentField.class));
                    } catch (XMLSerializationException e) {
                         e.printStackTrace();
                        // we should simply drop it then - it'll get picked up through indexing
                    }
                }
            }

         }
    }

    /**
     * Adds a listener at most once, comparing by identity; null is ignored.
     */
    public void addListener(SimpleListener listener) {
        boolean found = false;
        synchronized(searchableFieldsByCode) {
            for (SimpleListener simpleListener : listeners) {
                if (simpleListener == listener) {
                    found = true;
                }
            }
            if (!found && listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Copy taken under the lock, so callers can iterate without holding it.
     */
    private List<DocumentField> getSearchableFields() {

        List<DocumentField> fields;
        synchronized(searchableFieldsByCode) {
            fields = new ArrayList<DocumentField>(searchableFieldsByCode.values());
        }
        return fields;

    }

    /**
     * Builds the query choices for every known field, picking conditions by value type: text and
     * URLs allow contains, or equals for enumerated fields; Integer and byte counts get
     * comparisons and ranges, with approximately equal added for Double and Percentage; Boolean
     * allows only equal; any other type only contains.
     */
    public QueryField[] getQueryFields() {
        List<QueryField> result = new ArrayList<QueryField>();
        for (DocumentField documentField : getSearchableFields()) {
            Class valueType = documentField.getValueType();
            DocumentField field = documentField;
            Condition[] conditions;
            // A field with the document type code is swapped for the DocumentType constant, so the
            // offered field is that shared definition rather than the one loaded from the saved
            // list.
            if(field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                field = DocumentType.DOCUMENT_TYPE_FIELD;
            }

            if(valueType == String.class || valueType == URL.class) {
                if(field.isEnumeratedField()) {
                    conditions = new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL};
                }
                else {
                    conditions = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            }
            else if (valueType == Date.class) {
                conditions = new Condition[]{Condition.EQUAL, Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
            }
            else if (valueType == Integer.class || valueType == IntegerDisplayedAsBytes.class) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }
            else if (valueType == Double.class || valueType == Percentage.class) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }
            else if (valueType == Boolean.class) {
                conditions = new Condition[]{Condition.EQUAL};
            }
            else {
                conditions = new Condition[]{Condition.CONTAINS};
            }
            result.add(new QueryField(field, conditions));
        }
        return result.toArray(new QueryField[0]);
    }


    /**
     * Closes every handle, deletes the index store and marks the index corrupt, so the indexer
     * stops and the next search offers a rebuild. A deletion failure is ignored; the corrupt flag
     * is set either way.
     */
    public synchronized void resetIndex() {
        try {
            // close all possible indexes
            closeIndexReader();
            closeIndexSearcher();
            closeIndexWriter();
            storage.delete("index");
        } catch (IOException e) {
            // we could ignore this i suppose, its's likely to fail at this point anyway.
        }
        indexCorrupt.set(true);
    }
}
