/*
 * Keeps a Lucene full-text index of the local repository's documents in step with a queue of
 * pending additions and removals. Callers queue changes; a low-priority indexer thread takes them
 * one at a time after a quiet period and writes each into the index. The queue is saved to
 * pendingIndex.XML, and a flag file marks when queued changes may be missing from the index, so a
 * crash can be detected and repaired. Searches turn Lucene hits into one SearchResult per
 * document. Searchable field definitions, gathered while documents are indexed, are saved and
 * turned into query fields with operators. Call the constructor, then startUp, then
 * startIndexingThread, and call shutdown once at the end.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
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
 * Two monitors guard the shared state: this guards the Lucene handles and searchable fields, and
 * pendingEntries guards the queue and its flags. Every shown path that holds both takes this
 * first.
 */
class DirectoryRepository {

    /**
     * Lucene directory over the storage folder "index"; recreateIndex replaces it with a new one
     * after deleting the folder.
     */
    private Directory indexDirectory;

    /**
     * Set when the index is missing, is being rebuilt, or an I/O error hit it. While it is set,
     * adds and deletes are skipped, the indexer stops taking entries, and searches prompt for a
     * rebuild.
     */
    private AtomicBoolean indexCorrupt = new AtomicBoolean(false);

    /**
     * Opened lazily and guarded by this. Adding closes the reader and searcher, deleting closes
     * the searcher and writer, and searching closes the writer and reader, so at most one of the
     * three is open at a time.
     */
    private IndexWriter indexWriter;
    private IndexSearcher indexSearcher;
    private IndexReader indexReader;
    /**
     * Supplies documents to index and carries the busy flag that the indexer sets around each
     * entry.
     */
    private LocalRepositoryAccess repository;
    /**
     * Holds the index folder, searchableFields.XML, pendingIndex.XML and the possibly-wrong flag
     * file.
     */
    private RepositoryFolders storage;
    /**
     * Notified each time a new or changed searchable field is registered.
     */
    private List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    /**
     * Volatile because the indexer thread polls it without a lock.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Guarded by pendingEntries; rebuildIndex polls it so it never recreates the index while an
     * entry is being written.
     */
    private boolean indexingInProgress = false; // set to true by indexing thread while indexing

    /**
     * Only opens the index directory; lock cleanup and loading of saved state wait for startUp.
     */
    public DirectoryRepository(LocalRepositoryAccess repository, RepositoryFolders storage) throws IOException {
        this.storage = storage;
        indexDirectory = storage.getDirectory("index");
        this.repository = repository;
    }

    /**
     * Clears stale Lucene locks, decides whether the index can be trusted, and then reloads the
     * field registry and the pending queue from storage.
     */
    public void startUp(boolean fastLoad) throws IOException {

        // Obtaining and then releasing the lock removes a lock file left by a crashed run. The
        // release runs whether or not the obtain succeeded.
        Lock writeLock = indexDirectory.makeLock(IndexWriter.WRITE_LOCK_NAME);

        if (!writeLock.obtain()) {
            Logs.warning("Repository write lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
        }
        writeLock.release();

        // The commit lock is cleared the same way, so the first writer or reader opened later is
        // not blocked.
        Lock commitLock = indexDirectory.makeLock(IndexWriter.COMMIT_LOCK_NAME);
        if (!commitLock.obtain()) {
            Logs.warning("Repository commit lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
        }
        commitLock.release();


        // setPossiblyWrong(true) writes this file before the index is touched, so finding it means
        // the last run stopped with queued changes possibly missing from the index.
        if (flagFileExists(possiblyWrongFlagName)) {
            Logs.warning("search index may possibly be wrong. This should only happen if there was an unclean shutdown previously while document indexing was in progress.");
            indexCorrupt.set(true);
        }

        // fastLoad throws away the existing index and starts from an empty, valid one. If the
        // repository holds any documents, a background rebuild then sets the corrupt flag and
        // re-indexes them all.
        if (fastLoad) {
            indexCorrupt.set(false);
            recreateIndex();
            if (repository.countDocuments(true)>0) {
                Logs.temp("rebuilding search index on start-up...");
                rebuildIndexInBackground();
            }
        }
        // Runs after the index decision so the saved fields and queue are loaded on top of
        // whatever index is now in place.
        loadSearchableFields(true);
        loadPendingIndex();
    }

    /**
     * Stays null until startIndexingThread runs; shutdown joins it so the final flush completes
     * before shutdown returns.
     */
    Thread indexerThread;

    /**
     * Nothing happens when indexing is disabled. Errors and runtime exceptions are logged and
     * rethrown, which ends the thread, and nothing here starts it again.
     */
    void startIndexingThread() {
        if (indexingDisabled()) {
            return;
        }

        indexerThread= new Thread("DirectoryRepository: Document Indexer") {
            public void run() {
                try {
                    runIndexer();
                } catch (Error exception) {
                    Logs.warning("indexer crashed: " + StringUtilities.formatStackTrace(exception));
                    exception.printStackTrace();
                    throw exception;
                } catch (RuntimeException exception) {
                    Logs.warning("indexer crashed: " + StringUtilities.formatStackTrace(exception));
                    exception.printStackTrace();
                    throw exception;
                }
            }
        };
        indexerThread.setPriority(Thread.MIN_PRIORITY);
        indexerThread.start();
    }

    /**
     * True when the system property DONT_START_INDEXING_THREAD is "true", when
     * LocalDatabasePlugin.enabled is set, or during performance testing. The same check also stops
     * flag-file writes and rebuild prompts.
     */
    private boolean indexingDisabled() {
        if ("true".equals(System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.DONT_START_INDEXING_THREAD"))) {
            return true;
        }
        if (LocalDatabasePlugin.enabled) {
            return true;
        }
        if (Utils.isPerformanceTesting()) {
            return true;
        }
        return false;
    }

    /**
     * A second call throws. The interrupt cuts short any sleep, and runIndexer sees shuttingDown
     * and returns, so join waits for its final flush. Without a started indexer thread the method
     * only sets the flag.
     */
    public void shutdown() {
        if (shuttingDown) {
            throw new RuntimeException("cannot shutdown repository because it is already shutting down");
        }
        shuttingDown = true;
        if (indexerThread!=null) {
            indexerThread.interrupt();
            try {
                indexerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Setting the corrupt flag first makes the indexer stop taking new entries at its next locked
     * check. The loop then polls every 100 ms until indexingInProgress is false, so the index is
     * never recreated while an entry is being written.
     */
    private void rebuildIndex() {
        indexCorrupt.set(true);

        while(true) {
            synchronized(pendingEntries) {
                if (!indexingInProgress) {
                    break;
                }
            }
            ThreadUtilities.sleep(100);
        }

        rebuildIndexNow();
    }

    /**
     * Synchronized, so concurrent rebuilds run one after another. A later one finds the flag
     * already cleared by the first and returns at once.
     */
    private synchronized void rebuildIndexNow() {
        if (!indexCorrupt.get()) {
            return;
        }
        Logs.fine("rebuilding index");
        // All three handles are closed so nothing keeps files open in the directory that
        // recreateIndex deletes.
        closeIndexReader();
        closeIndexSearcher();
        closeIndexWriter();

        recreateIndex();

        // loadSearchableFields(false) returns at once, so the registry starts empty and is
        // refilled as documents are re-indexed.
        searchableFields.clear();
        loadSearchableFields(false);
        saveSearchableFields();

        // A full re-index covers every queued change, so the queue is dropped.
        pendingEntries.clear();


        synchronized (pendingEntries) {
            // setPossiblyWrong returns early when the value is unchanged, so forcing true first
            // makes the false call actually delete the flag file.
            possiblyWrong = true; // to ensure removal of index.possible.wrong flag upon success
            setPossiblyWrong(false);
        }


        // On success, closing the writer commits the rebuilt index, the new fields are saved, and
        // the corrupt flag is cleared. On failure the flag stays set, so searches keep offering
        // another rebuild.
        try {
            // index any folders
            LocalRepositoryAccess folders = (LocalRepositoryAccess) repository.getChildRepository("projects");
            folders.indexDocuments(false);

            // index root index
            folders.getRootRepository().indexDocuments(false);
            closeIndexWriter();
            saveSearchableFields();
            indexCorrupt.set(false);
        } catch (IOException e) {
            ErrorUtilities.displayExceptionMessage("failed to index documents", e);
            indexCorrupt.set(true);
        } catch (RepositoryException e) {
            ErrorUtilities.displayExceptionMessage("failed to index documents", e);
            indexCorrupt.set(true);
        }
    }

    /**
     * Deletes the field file and the index folder, then leaves an empty index behind. On an I/O
     * error the corrupt flag is set and the user is told.
     */
    private synchronized void recreateIndex() {

        try {
            if (storage.fileExists("searchableFields.XML")) {
                storage.deleteFile("searchableFields.XML");
            }
            storage.deleteDirectory("index");
            if (storage.findFile("index")!=null) {
                // looks like we were not able to delete the repository - so better advise user
                Dialogs.showMessageDialog("failed to remove local repository index");
            }
            indexDirectory = storage.getDirectory("index");
            // The true argument tells Lucene to create a new index, replacing any that remains.
            // Closing it at once commits the empty index and leaves no writer holding the write
            // lock.
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), true);
            indexWriter.close();
            indexWriter = null;
        }catch (IOException e) {
            indexCorrupt.set(true);
            ErrorUtilities.displayExceptionMessage("failed to initialise local repository index", e);
        }
    }

    /**
     * Checks a query for occurences of common words as per StandardAnalyzer's stop words
     */
    static class CommonWordMatcher {

        /**
         * Sorted in place by the constructor so binarySearch works; the array passed in is itself
         * reordered, not copied.
         */
        private String[] commonWords;
        private Set<String> matchedWords;

        public Set<String> getMatchedWords() {
            return matchedWords;
        }

        /**
         * Runs the whole match when the object is built; getMatchedWords only returns the stored
         * result.
         */
        public CommonWordMatcher(Query query, String[] words) {
            commonWords = words;
            Arrays.sort(commonWords);
            matchedWords = findMatches(query);
        }

        /**
         * Splits on double quotes and spaces and matches each token exactly, case included. For
         * the text "gene of interest", the tokens are gene, of and interest, and "of" is reported
         * if it is in the list.
         */
        private Set<String> findMatchesInText(BasicSearchQuery query) {
            Set<String> matches = new HashSet<String>();
            String text = query.getSearchText();

            StringTokenizer tok = new StringTokenizer(text, "\" ");
            while (tok.hasMoreTokens()) {
                String word = tok.nextToken();
                if (Arrays.binarySearch(commonWords, word)>=0) matches.add(word);
            }
            return matches;
        }

        /**
         * Only String values are checked; numbers, dates and other values are ignored.
         */
        private Set<String> findMatchesInTerm(AdvancedSearchQueryTerm query) {
            Object[] values = query.getValues();
            Set<String> matches = new HashSet<String>();
            for (Object value : values) {
                if (value instanceof String && Arrays.binarySearch(commonWords, value) >= 0) matches.add((String) value);
            }
            return matches;
        }

        /**
         * Collects matches from every child query, recursing through nested compounds.
         */
        private Set<String> findMatchesInCompound(CompoundSearchQuery query) {
            Set<String> matches = new HashSet<String>();
            for (Query child : query.getChildren()) {
                matches.addAll(findMatches(child));
            }
            return matches;
        }

        /**
         * Any query that is neither a term nor a basic query is cast to CompoundSearchQuery, so
         * another Query type would throw ClassCastException.
         */
        private Set<String> findMatches(Query query) {
            if (query instanceof AdvancedSearchQueryTerm) {
                return findMatchesInTerm((AdvancedSearchQueryTerm) query);
            }
            if (query instanceof BasicSearchQuery) {
                return findMatchesInText((BasicSearchQuery) query);
            }
            return findMatchesInCompound((CompoundSearchQuery) query);
        }
    }

    /**
     * The dialog is queued through Utils.invokeLaterReal, so the caller, such as a search, returns
     * without waiting for the answer. A yes starts a background rebuild.
     */
    protected void promptRebuildIndex(final String message) {
        if (indexingDisabled()) {
            return;
        }
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                if (Dialogs.showYesNoDialog(message, "", null, Dialogs.DialogIcon.INFORMATION)) {
                    rebuildIndexInBackground();
                }
            }
        });
    }

    /**
     * Starts a new thread on each call; rebuilds that overlap run one after another on
     * rebuildIndexNow's lock.
     */
    private void rebuildIndexInBackground() {
        new Thread("DirectoryRepository: rebuild search index" ) {
            public void run() {
                rebuildIndex();
            }
        }.start();
    }

    /**
     * With pending true every queued entry counts; with false, removals are left out. With three
     * additions and two removals queued, the counts are 5 and 3.
     */
    public int countUnindexed(boolean pending) {
        int count=0;
        synchronized (pendingEntries) {
            for (PendingEntry entry : pendingEntries) {
                if (pending || !entry.remove) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Builds a message for the user from index state and stop words in the query; an empty string
     * means nothing to report.
     */
    public String describeSearchIssues(Query query) {
        CommonWordMatcher matcher = new CommonWordMatcher(query, StandardAnalyzer.STOP_WORDS);

        String msg = "";
        // A corrupt index takes the place of the unindexed count, since the count means nothing
        // until a rebuild.
        if (indexCorrupt.get()) {
             msg+="The search index is either non-existent or corrupted. Try again once it has been rebuilt.  ";
        }
        else {
            int unindexed = countUnindexed(false);
            if (unindexed != 0) msg += unindexed+" documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.  ";
        }

        if (matcher!=null) {
            Set<String> matchedWords = matcher.getMatchedWords();
            if (!matchedWords.isEmpty()) {
                // Joins the words as in natural English. For x, y and z this gives words "x", "y"
                // and "z", and for x and y it gives words "x" and "y". The order follows HashSet
                // iteration.
                msg+="Your search terms included the very common word";
                if (matchedWords.size()>1) msg+="s";
                msg+=" \"";
                Iterator<String> it = matchedWords.iterator();
                msg+=it.next();
                while (it.hasNext()) {
                    String word = it.next();
                    msg+=it.hasNext()?"\", \"":"\" and \"";
                    msg += word;
                }
                msg += "\". The search did not include ";
                msg+=matchedWords.size()>1?"these words.":"this word.";
            }
        }

        return msg;
    }

    public boolean isInitialised() {
        return initialised;
    }

    private boolean initialised=false;

    /**
     * Rebuilds on the caller's thread, blocking until the rebuild finishes.
     */
    public void rebuildIfCorrupt() {
        if (!indexCorrupt.get()) return;
        rebuildIndex();
    }

    public boolean isIndexReady() {
        return !indexCorrupt.get();
    }

    /**
     * One queued change. Removals carry an empty repository, and after a reload from disk that
     * repository is null, because only additions save one.
     */
    private static class PendingEntry {
        String repository;
        String documentId;
        boolean remove;
        public PendingEntry(String repository, String documentId, boolean remove) {
            this.remove = remove;
            this.repository = repository;
            this.documentId = documentId;
        }


        public String toString() {
            return ""+repository+"/"+documentId+": remove ="+ remove;
        }
    }

    /**
     * Appends the saved queue to the in-memory one. An entry is a removal when it has a remove
     * attribute at all. A missing file, an I/O error or bad XML leaves the queue as it was.
     */
    private void loadPendingIndex() {
        synchronized (pendingEntries) {
            // The queue now matches the file, so no save is needed until the next change.
            pendingChanged = false;
            try {
                Element rep = LocalRepositoryAccess.loadXml(storage, "pendingIndex.XML", ProgressListener.EMPTY, Compression.NONE);
                if (rep == null) return;
                for (Object o : rep.getChildren("entry")) {
                    if (!(o instanceof Element)) continue;
                    Element childElement = (Element) o;
                    String id = childElement.getAttributeValue("id");
                    String repository = childElement.getAttributeValue("repository");
                    boolean remove = childElement.getAttributeValue("remove") != null;

                    PendingEntry pendingEntry = new PendingEntry(repository, id, remove);
                    pendingEntries.add(pendingEntry);
                }
            } catch (IOException ignored) {

            } catch (JDOMException ignored) {

            }
        }
    }

    /**
     * Writes nothing unless the queue changed. Once the queue is on disk, startUp can reload it
     * after a restart, so the possibly-wrong flag file is removed.
     */
    private void savePendingIndex() {
        synchronized(pendingEntries) {
            if (!pendingChanged) return;
            // Cleared before the write, so a failed save is not retried until the queue changes
            // again.
            pendingChanged = false;
            Element element = new Element("indexQueue");
            for (PendingEntry entry : pendingEntries) {
                Element entryElem = new Element("entry");
                entryElem.setAttribute("id", entry.documentId);
                if (entry.remove) {
                    entryElem.setAttribute("remove", "true");
                }
                else {
                    entryElem.setAttribute("repository", entry.repository);
                }
                element.addContent(entryElem);
            }
            try {
                LocalRepositoryAccess.saveXml(element, storage, "pendingIndex.XML", null, Compression.NONE, ProgressListener.EMPTY);
                setPossiblyWrong(false);
            } catch (IOException e) {
                Logs.warning("failed to save pending index list "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A FIFO queue. The head is indexed and removed only after it succeeds. The list also serves
     * as the lock for pendingChanged, lastChangeTime, indexingInProgress and possiblyWrong.
     */
    final List<PendingEntry> pendingEntries = Collections.synchronizedList(new LinkedList<PendingEntry>());
    private boolean pendingChanged = false;
    /**
     * Set on every queued change; the indexer waits until 3 seconds after it before taking the
     * next entry.
     */
    private long lastChangeTime = 0L;
    /**
     * Set by markActivity without a lock and read by the indexer for the same 3-second wait.
     */
    private long lastActivityTime;

    /**
     * Sleeps in slices of min(500, maxMs / 5) and checks shuttingDown between them. For 10000 ms
     * that is 500 ms slices, so shutdown is noticed within about half a second.
     */
    private void sleepUnlessShutdown(int maxMs) {
        long start = System.currentTimeMillis();
        while (!shuttingDown && (System.currentTimeMillis() < start + maxMs)) {
            ThreadUtilities.sleep(Math.min(500, maxMs / 5));
        }
    }


    /**
     * Each call pushes indexing back by at least 3 seconds.
     */
    public void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }


    /**
     * The outer loop sleeps 500 ms between batches. The inner loop takes entries one at a time
     * until the queue is empty, the index is corrupt, the repository is busy, the quiet period has
     * not passed, or shutdown starts.
     */
    private void runIndexer() {
        long lastFlushTime = System.currentTimeMillis();

        Logs.fine("starting indexing thread");
        // Indexing starts 10 seconds after the thread does, unless shutdown comes first.
        sleepUnlessShutdown(10000);
        while (!shuttingDown) {
            boolean flush = false;
            long lastProgressTime = System.currentTimeMillis();
            boolean reportedProgress = false;

            while (!shuttingDown) {
                // Pauses indexing while less than 200 MB of memory is free, checking again every
                // 10 seconds.
                int minMemoryMb = 200;
                while(!shuttingDown && SystemUtilities.isAvailableMemoryLessThan(minMemoryMb)) {
                    Logs.info("Waiting for at least "+(minMemoryMb)+"MB free memory to continue document indexing...");
                    sleepUnlessShutdown(10000);
                }
                if (shuttingDown) break;

                boolean success;
                PendingEntry entry;

                // Only the choice of entry is made under the lock; the slow indexing runs outside
                // it, so queueing is never blocked for that long.
                synchronized(pendingEntries) {
                    if (indexCorrupt.get()) break;
                    if (pendingEntries.isEmpty()) {

                        if (reportedProgress) {
                            Logs.temp("finished indexing documents");
                        }
                        break;
                    }
                    // Each break here leaves the batch, and the outer loop tries again after 500
                    // ms.
                    if (repository.isBusy()) break;

                    // wait 3 secs after last activity before indexing document
                    if(System.currentTimeMillis() < lastActivityTime +3000) break;
                    if(System.currentTimeMillis() < lastChangeTime + 3000) break;

                    // The head is read, not removed, so a crash mid-index leaves it queued.
                    entry = pendingEntries.get(0);

                    // Set under the same lock as the checks above, so once rebuildIndex has set
                    // the corrupt flag no new entry can start.
                    indexingInProgress = true;

                    if (System.currentTimeMillis() - lastProgressTime > 5000) {
                        Logs.temp("" + pendingEntries.size() + " entries remaining to be indexed");
                        reportedProgress = true;
                        lastProgressTime = System.currentTimeMillis();
                    }
                }
                try {
                    try {
                        // Tells the repository the indexer is working; if that fails, indexing
                        // goes on anyway.
                        repository.setBusy(true);
                    }
                    catch (RepositoryException ignored) {
                    // cant tell others that we are busy, but we will anyway.
                    }
                    // Written before the index is touched, so a crash during indexEntry leaves the
                    // flag file for startUp to find.
                    setPossiblyWrong(true);

                    success = indexEntry(entry);
                }
                finally {
                    try {
                        repository.setBusy(false);
                    } catch (RepositoryException e) {
                        // Clearing the busy flag is expected always to succeed, so a failure here
                        // is turned into a runtime exception.
                        throw new RuntimeException("Should not happen when setting not busy");
                    }
                }
                synchronized(pendingEntries) {
                    // On failure, every entry for the same document id moves to the tail in order,
                    // and a removal among them drops the ones collected before it. Queue [add A,
                    // add B, remove A, add A] becomes [add B, remove A, add A].
                    if (!success) {
                        List<PendingEntry> repushEntries = new ArrayList<PendingEntry>();
                        for (Iterator<PendingEntry> iterator = pendingEntries.iterator(); iterator.hasNext(); ) {
                            PendingEntry pendingEntry = iterator.next();
                            if (pendingEntry.documentId.equals(entry.documentId)) {
                                if (pendingEntry.remove) {
                                    repushEntries.clear();
                                }
                                repushEntries.add(pendingEntry);
                                iterator.remove();
                            }
                        }
                        pendingEntries.addAll(repushEntries);
                    }
                    else {
                        flush = true;
                        // Success removes the head, which is still the entry that was indexed, and
                        // marks the queue for saving.
                        pendingEntries.remove(0);
                        pendingChanged = true;
                    }
                    indexingInProgress = false;
                }
                int tenSecs = 10000;
                // While a batch runs, the index is flushed at most every 10 seconds, so a long
                // batch of entries commits in steps.
                if (flush && (System.currentTimeMillis() - lastFlushTime) > tenSecs) {
                    flushIndex();
                    lastFlushTime = System.currentTimeMillis();
                    flush = false;
                }
                // A failed entry has already gone to the tail; the 10-second wait keeps the thread
                // from looping on a fault that keeps happening.
                if (!success) {
                    Logs.info("Indexing a document failed. Waiting 10 seconds and trying again...");
                    sleepUnlessShutdown(tenSecs);
                    Logs.info("Finished waiting. Tyring to index again now");
                }
            }
            // Commits whatever the batch added or deleted before the thread sleeps.
            if (flush) {
                flushIndex();
                lastFlushTime = System.currentTimeMillis();
            }
            if (shuttingDown) {
                break;
            }
            ThreadUtilities.sleep(500);
        }
        // Final commit of the writer or reader, and save of the fields and queue, before the
        // thread ends.
        flushIndex();
        closeIndexSearcher();
        Logs.fine("finishing indexing thread");
    }

    /**
     * Returns whether the entry is done. A removal always counts as done. A document that can no
     * longer be loaded is also done, since there is nothing left to index.
     */
    private boolean indexEntry(PendingEntry entry) {
        if (entry.remove) {
            deleteFromIndex(entry.documentId);
            return true;
        }
        else {
            AnnotatedPluginDocument document = null;
            try {
                document = repository.getDocument(entry.documentId);
            } catch (RepositoryException e) {
                e.printStackTrace();
                Logs.warning("trying to index document "+entry.documentId+" but it no longer exists. Hopefully it's just been deleted.");
            }
            if (document==null) return true;
            return addToIndex(entry.repository, document, entry.documentId);
        }
    }


    /**
     * One hit per document; location is the repository URN stored in the index when the document
     * was added.
     */
    public static class SearchResult {

        String documentId;
        String location;
        private float score;

        public SearchResult(String documentId, String location, float score) {
            this.documentId = documentId;
            this.location = location;
            this.score = score;
        }

        public float getScore() {
            return score;
        }
    }

    /**
     * Closing the writer and reader first commits pending adds and deletes, so the search sees
     * them. Returns an empty list and prompts for a rebuild when the index is corrupt.
     */
    protected synchronized List<SearchResult> searchDocuments(SearchRequest request, Query query) throws DatabaseServiceException {
        closeIndexWriter();
        closeIndexReader();

        if (indexCorrupt.get()) {
            promptRebuildIndex(
                    "Your search index is corrupt or missing. This may happen if Geneious quits unexpectedly.\n\n" +
                    " To be able to search, the index must be re-created. Would you like to do this now?");
            return new ArrayList<SearchResult>();
        }

        List<SearchResult> results = new ArrayList<SearchResult>();
        try {
            // The searcher is kept open between searches until an add or delete closes it.
            if (indexSearcher == null) { // search doesn't currently have an open connection
                indexSearcher = new IndexSearcher(indexDirectory);
            }

            // build the Lucene search query
            QueryBuilder.ParsedQuery parsedQuery = QueryBuilder.parse(query);
            if (parsedQuery.failed) {
                throw QueryBuilder.failure();
            }

            org.apache.lucene.search.Query luceneQuery = parsedQuery.luceneQuery;
            Hits hits = indexSearcher.search(luceneQuery);
            int length = hits.length();
            // record the location of each search result
            Set<String> docIds = new HashSet<String>();

            for (int i=0; i<length; i++) {
                Document doc = hits.doc(i);
                String id = doc.get("ID");

                // Ids ending in ".summary" refer to the same document as the plain id. Hits come
                // in descending score order, so the first, best-scoring hit for each document is
                // the one kept.
                if (id.endsWith(".summary")) {
                    id = id.substring(0, id.length()-".summary".length());
                }
                if (!docIds.contains(id)) {
                    docIds.add(id);
                    results.add(new SearchResult(id, doc.get("location"), hits.score(i)));
                }
            }

            return results;
        } catch (IOException e) {
            indexCorrupt.set(true);
            e.printStackTrace();
            // The corrupt flag is set first, so this second call takes the corrupt branch and
            // returns an empty list rather than recursing again.
            return searchDocuments(request, query);
        } catch (QueryBuilder.GeneiousParseException e) {
            throw new DatabaseServiceException(e,"Query build failed:\n"+e.getMessage(), false);
        } catch (ParseException e) {
            String msg = "Invalid search text";
            // These two parser messages are taken to mean a leading wildcard. The cause is then
            // dropped so only the friendlier message reaches the user.
            if (e.getMessage().contains("Encountered: \"*\" (42), after : \"\"") ||
                    e.getMessage().contains("Encountered: <EOF> after : \"\"")) {
                msg += ": Search terms cannot start with wild card (*)";
                e = null;
            }

            throw new DatabaseServiceException(e, msg, false);
        } catch (BooleanQuery.TooManyClauses e) {
            throw new DatabaseServiceException(e, "This search query matches too many different words. Try making it less general",
                    false);
        }
    }

    /**
     * Appends an addition, marks the queue and flag file dirty, and restarts the indexer's
     * 3-second wait.
     */
    protected void queueDocument(AnnotatedPluginDocument document, String repositoryURN, String documentId) {
        PendingEntry entry = new PendingEntry(repositoryURN, documentId, false);
        synchronized(pendingEntries) {
            pendingEntries.add(entry);
            pendingChanged = true;
            setPossiblyWrong(true);

            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Queues a removal by id only; the same id may also have additions waiting, and they are
     * handled in queue order.
     */
    protected void queueRemoval(String documentId) {
        PendingEntry entry = new PendingEntry("", documentId, true);
        synchronized(pendingEntries) {
            lastChangeTime = System.currentTimeMillis();
            pendingEntries.add(entry);
            pendingChanged = true;
            setPossiblyWrong(true);
        }
    }

    /**
     * Only the existence of the file matters; the single byte it holds is never read.
     */
    private void writeFlagFile(String name) throws IOException {
        OutputStream os = storage.getOutputStream(name);
        os.write('x');
        os.close();
    }
    private void deleteFlagFile(String name) throws IOException {
        storage.deleteFile(name);
    }
    private boolean flagFileExists(String name) throws IOException {
        return storage.fileExists(name);
    }

    /**
     * Tracks whether the flag file has been written, so setPossiblyWrong touches storage only when
     * the state changes. Guarded by pendingEntries.
     */
    private boolean possiblyWrong=false;
    private static String possiblyWrongFlagName = "index.possibly.wrong";

    /**
     * Writes or deletes the flag file only on a change of state. An I/O error is printed, and the
     * in-memory value keeps the new state anyway.
     */
    private void setPossiblyWrong(boolean wrong) {
        if (indexingDisabled()) return;

        synchronized(pendingEntries) {

            if (possiblyWrong==wrong) {
                //no need to do anything
                return;
            }
            possiblyWrong = wrong;

            try {
                if (wrong) {
                    writeFlagFile(possiblyWrongFlagName);
                } else {
                    if (flagFileExists(possiblyWrongFlagName)) {
                        deleteFlagFile(possiblyWrongFlagName);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
         }

    }

    /**
     * Returns false when the entry should be retried later and true when it is done. The Lucene
     * document is built outside the lock because loading the field values may be slow.
     */
    private boolean addToIndex(String repositoryURN, AnnotatedPluginDocument document, String documentId) {
        Document doc;
        try {
            doc = buildLuceneDocument(documentId, repositoryURN, document);
        } catch(IOException e) {
            // A document still in the local repository counts as a failure and is retried; one no
            // longer there was removed meanwhile and is treated as done.
            if (document.isInLocalRepository()) {
                Logs.warning("failed to load internal document ="+document.getName()+", urn ="+document.getURN()
                        +" original ID ="
                );
                return false;
            } else {
                Logs.warning("document removed while indexing failed to load internal document ="+document.getName()+", urn ="+document.getURN()
                        +" original ID ="
                );
                return true;
            }
        }
        synchronized(this) {
            closeIndexSearcher(); // if we have one open (for some reason), we're going to need a new one
            closeIndexReader(); // if the DB is still open for any local editting in progress, close it

            if (indexCorrupt.get()) {
                // if the index is corrupt, we can't add to it
                return false;
            }

            try {
                // The false argument opens the existing index for appending. The writer stays open
                // for further adds until a flush, search, delete or rebuild closes it and commits.
                if (indexWriter == null) { // indexWriter doesn't exist, so it's not open
                    indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), false);
                }
                indexWriter.addDocument(doc);
            } catch (IOException e) {
                indexCorrupt.set(true);
                ErrorUtilities.displayExceptionMessage("failed to add entry to local repository index", e);
                return false;
            }
            return true;
        }
    }

    /**
     * ID and location are stored whole and untokenized, so deleteFromIndex can match an ID exactly
     * and search results can read both back. Field values are tokenized, not stored, and each
     * value gets its own field under the field code.
     */
    private Document buildLuceneDocument(String documentId, String repositoryURN, AnnotatedPluginDocument document) throws IOException {
        Document doc = new Document();

        // store the unique ID for this document
        doc.add(new Field("ID", documentId,
                        Field.Store.YES, Field.Index.UN_TOKENIZED));

        // store where the document is kept when we do a search
        doc.add(new Field("location", repositoryURN, Field.Store.YES, Field.Index.UN_TOKENIZED));

        Map<DocumentField, List<Object>> fieldValuesMap = document.getSearchableFieldsAndValues();
        for (Map.Entry<DocumentField, List<Object>> entry : fieldValuesMap.entrySet()) {
            DocumentField field = entry.getKey();
            // Registers each field as it is met, so the query field list grows as new kinds of
            // documents are indexed.
            registerSearchableField(field);
            List<Object> values = entry.getValue();
            for (Object value : values) {
                doc.add(new Field(field.getCode(), QueryBuilder.toIndexText(value, field),
                         Field.Store.NO, Field.Index.TOKENIZED));
            }
        }

        return doc;
    }

    /**
     * Closing the writer and reader commits their changes. The fields and queue are saved only if
     * the index is still sound. Flushes slower than 500 ms are logged.
     */
    private synchronized void flushIndex() {
        long start = System.currentTimeMillis();
        closeIndexReader();
        closeIndexWriter();
        if (!indexCorrupt.get()) {
            saveSearchableFields();
            savePendingIndex();
        }
        long end = System.currentTimeMillis();
        if (end - start > 500) {
            Logs.temp("took " + (end - start) + " milliseconds to flush repository index");
        }
    }

    private synchronized void closeIndexWriter() {
        if (indexWriter == null) {
            return;
        }
        try {
            indexWriter.close();
        } catch (IOException e) {
            Logs.warning("ignoring failure to close index writer. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            // Set to null before markIndexCorrupt, which calls this method again; that call then
            // returns at once rather than closing the same writer a second time.
            indexWriter = null;
            markIndexCorrupt();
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
            Logs.warning("ignoring failure to close index searcher. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            // Nulled first for the same reason as in closeIndexWriter: markIndexCorrupt closes the
            // searcher again.
            indexSearcher = null;
            markIndexCorrupt();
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
            Logs.warning("ignoring failure to close index reader. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            // Nulled first so the close from markIndexCorrupt returns at once.
            indexReader = null;
            markIndexCorrupt();
        }
        indexReader = null;
    }

    /**
     * Deletes through an IndexReader, which needs the writer closed first. The reader stays open
     * and its deletions are committed when a flush, search or add closes it.
     */
    private synchronized void deleteFromIndex(String documentId) {
        closeIndexSearcher(); // if we have one open (for some reason), we're going to need a new one
        closeIndexWriter(); // if the DB is still open for any local editting in progress, close it
        if (indexCorrupt.get()) {
            // if the index is corrupt, we can't delete from it
            return;
        }
        try {
            if (indexReader == null) { // indexReader doesn't exist, so it's not open
                indexReader = IndexReader.open(indexDirectory);
            }
            Term term = new Term("ID", documentId);
            int toDeleteCount= indexReader.deleteDocuments(term);
            // Any count other than 1 is logged but not treated as failure; 0 happens when the
            // document was never indexed.
            if (toDeleteCount!=1) {
                Logs.warning("Should have removed 1, but removed "+toDeleteCount+" documents matching "+documentId+". " +
                        "Either using old database (created prior to 16/2/06), or a document was deleted while waiting to be indexed. ");
            }
        } catch (IOException e) {
            indexCorrupt.set(true);
            ErrorUtilities.displayExceptionMessage("failed to delete entry from local repository index", e);
        }
    }


    protected synchronized boolean isBusy() {
        return false;
    }


    /**
     * Maps each field code to its latest definition. Its own monitor protects it, as well as this,
     * so getSearchableFieldList can read it from unsynchronized callers.
     */
    private final Map<String, DocumentField> searchableFields = new HashMap<String, DocumentField>();
    private boolean searchableFieldsChanged = false;

    /**
     * A code already registered with an equal definition changes nothing; a different definition
     * replaces it. Listeners are told only about new or replaced fields, and they are called
     * outside the map lock.
     */
    private synchronized void registerSearchableField(DocumentField field) {
        String code = field.getCode();
        synchronized (searchableFields) {
            DocumentField existing = searchableFields.get(code);
            if (existing != null) {
                if (existing.equals(field)) {
                    return;
                } else {
                    Logs.fine("New definition of field overides " + field + " replaces " + existing);
                }
            }
            searchableFieldsChanged = true;
            searchableFields.put(code, field);
        }

        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    /**
     * Writes nothing unless the registry changed. The flag is cleared before the write, so a
     * failed save waits for the next change.
     */
    private synchronized void saveSearchableFields() {
        if (!searchableFieldsChanged) return;
        Logs.fine("really save searchable fields");
        searchableFieldsChanged = false;
        Element xml = new Element("searchableFields");
        for (DocumentField field : getSearchableFieldList()) {
            xml.addContent(XMLSerializer.classToXML("field", field));
        }
        try {
            LocalRepositoryAccess.saveXml(xml, storage, "searchableFields.XML", null, Compression.NONE, ProgressListener.EMPTY);
        } catch (IOException e) {
            Logs.warning("failed to save searchable fields "+e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Serialising an instance throws, and reading one ignores the element it is given.
     */
    public static class DocumentTypeSearchField implements XMLSerializable {
        public Element toXML() {
            throw new RuntimeException("should not happen");
        }

        public void fromXML(Element elem) throws XMLSerializationException {
        }

    }

    /**
     * Does nothing unless fastLoad is true. Entries that fail to deserialise are skipped; a
     * missing file or unreadable XML leaves the registry as it was.
     */
    private synchronized void loadSearchableFields(boolean fastLoad) {
        if (!fastLoad) return;
        searchableFieldsChanged = false;
        try {

            Element rep = LocalRepositoryAccess.loadXml(storage, "searchableFields.XML", ProgressListener.EMPTY, Compression.NONE);
            if (rep == null) return;
            for (Object o : rep.getChildren()) {
                if (!(o instanceof Element)) continue;
                Element childElement = (Element) o;

                try {
                    DocumentField field = XMLSerializer.classFromXML(childElement, DocumentField.class);
                    registerSearchableField(field);
                } catch (XMLSerializationException e1) {
                    e1.printStackTrace();
                }

            }
        } catch (IOException ignored) {
        } catch (JDOMException ignored) {
        }

    }

    /**
     * Duplicates are found by identity, and null is ignored.
     */
    public synchronized void addListener(SimpleListener listener) {
        boolean alreadyThere = false;
        for (SimpleListener simpleListener : listeners) {
            if (simpleListener==listener) alreadyThere = true;
        }
        if (!alreadyThere && listener!=null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the map's lock.
     */
    private List<DocumentField> getSearchableFieldList() {
        List<DocumentField> fields;
        synchronized (searchableFields) {
            fields = new ArrayList<DocumentField>(searchableFields.values());

        }
        return fields;
    }

    /**
     * Chooses operators by value type. An Integer field gets six comparison operators, and a
     * String field gets equal and not-equal when enumerated, contains and not-contains otherwise.
     * Any other type gets contains only.
     */
    public QueryField[] getQueryFields() {
        List<QueryField> result = new ArrayList<QueryField>();
        for (DocumentField field : getSearchableFieldList()) {
            Class type = field.getValueType();
            // The stored field for the document-type code is replaced by the DocumentType
            // constant, but its operators still come from the stored field's value type, read just
            // above.
            if (field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                field = DocumentType.DOCUMENT_TYPE_FIELD;
            }

            Condition[] operators;
            if (type==String.class || type==URL.class) {
                if (field.isEnumeratedField()) {
                    operators = new Condition[]{Condition.EQUAL,  Condition.NOT_EQUAL};
                }
                else {
                    operators = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            }
            else if (type==Date.class) {
                operators = new Condition[]{Condition.EQUAL, Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
            }
            else if (type==Integer.class || type== IntegerDisplayedAsBytes.class) {
                operators = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }
            else if (type==Double.class || type==Percentage.class) {
                operators = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }
            else if (type==Boolean.class) {
                operators = new Condition[]{Condition.EQUAL};
            }
            else {
                operators = new Condition[]{Condition.CONTAINS};
            }
            result.add(new QueryField(field, operators));
        }
        return result.toArray(new QueryField[0]);
    }

    /**
     * Closes every handle, deletes the index folder and sets the flag, so the next search offers a
     * rebuild. A failed deletion is ignored, and the flag is set anyway.
     */
    public synchronized void markIndexCorrupt() {
        try {
            closeIndexReader();
            closeIndexSearcher();
            closeIndexWriter();
            storage.deleteDirectory("index");
        } catch (IOException e) {
        }
        indexCorrupt.set(true);
    }
}
