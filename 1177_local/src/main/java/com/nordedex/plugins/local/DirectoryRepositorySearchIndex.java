/*
 * Keeps a Lucene full-text index for a directory-backed document repository. Callers queue
 * additions and removals, and a low-priority background thread drains that queue into an
 * IndexWriter once document activity has gone quiet and enough memory is free. Searches run under
 * the instance monitor and open an IndexSearcher over the same directory. The writer, reader and
 * searcher are shared fields that are opened lazily and closed before another of them is used. The
 * pending queue, the list of searchable fields and several flag files are saved in the primary
 * directory, so that a later start can detect an unclean shutdown and rebuild the index;
 * initialise loads this saved state, startIndexingThread starts draining the queue, and shutdown
 * waits for that loop to end.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.QueryHintPreferences;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.SearchIndexCorruptOrMissingException;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.StatusIndicators;
import com.nordedex.utilities.UsageStatistics;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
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
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.Lock;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

class DirectoryRepositorySearchIndex {

    /**
     * Lucene directory for the "index" subfolder of the primary directory; recreateIndex replaces
     * it after deleting and recreating the folder.
     */
    private Directory indexDirectory;
    /**
     * Set whenever the index cannot be trusted: a possibly-wrong flag file found at start-up, an
     * I/O failure while writing or searching, or resetIndex. While it is set, searches return
     * nothing and prompt a rebuild, and the indexing loop takes no entries. Only the rebuild in
     * initialise and a successful rebuildIndexNow clear it.
     */
    private AtomicBoolean indexCorrupt = new AtomicBoolean(false);
    /**
     * Lazily opened Lucene handles, null when closed. Each close method nulls its field, so the
     * next user reopens it.
     */
    private IndexWriter indexWriter;
    private IndexSearcher indexSearcher;
    private IndexReader indexReader;
    private DirectoryRepository repository;

    private ManagedDirectory primaryDirectory;
    /**
     * Held weakly and notified each time a new or changed searchable field is registered; add and
     * notify both synchronize on searchableFields.
     */
    private WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();
    static final String INDEX_FOLDER_NAME = "index";
    /**
     * Volatile so that the indexer thread, the cancel callback in createLuceneDocuments and the
     * search collector all see a shutdown without taking a lock.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Lowercase "-hostname." fragment that OneDrive puts into the names of conflict files, or null if the host name is unknown
     */
    private static String hostnameSuffix;

    static {
        // Windows and other systems expose the machine name through different environment
        // variables; an unset or empty value leaves the suffix null, which turns the hostname
        // check in identifySyncConflictSource off.
        String hostname = System.getenv(SystemUtilities.isWindows() ? "COMPUTERNAME" : "HOSTNAME");
        if (hostname != null && hostname.length() > 0) {
            // For example, a host named "LabPC" gives "-labpc.", which is compared against
            // lower-cased file names.
            hostnameSuffix = "-" + hostname.toLowerCase() + ".";
        }
        else {
            hostnameSuffix = null;
        }
    }

    /**
     * Only resolves the index directory; no locks are touched and nothing is loaded until
     * initialise. The clause limit is a static Lucene setting, so raising it to 8192 applies to
     * every BooleanQuery in the process, including wildcard expansions built during search.
     */
    public DirectoryRepositorySearchIndex(DirectoryRepository repository, ManagedDirectory primaryDirectory) throws IOException {
        BooleanQuery.setMaxClauseCount(8192);
        this.primaryDirectory = primaryDirectory;
        indexDirectory = primaryDirectory.getLuceneDirectory(INDEX_FOLDER_NAME);
        this.repository = repository;
    }
    
    /**
     * Start-up sequence: clear stale lock files, note a possibly-wrong flag left by an earlier
     * run, force a rebuild if synchronization tools have left conflict copies among the index
     * files, then load the saved field list and pending queue.
     */
    public void initialise(boolean rebuildIndex) throws IOException {

        // Obtaining and then releasing each lock deletes any lock file left behind by a process
        // that crashed, so the first IndexWriter opened later does not fail on a stale lock.
        obtainAndReleaseLock(indexDirectory.makeLock("write.lock"));
        obtainAndReleaseLock(indexDirectory.makeLock("commit.lock"));

        // The flag file is written while queued changes have not yet been saved. Finding it at
        // start-up means the last run ended before a flush, so the index may disagree with the
        // documents.
        if(indexFlagExists(POSSIBLY_WRONG_FLAG_FILE)) {
            Logs.warning("search index may possibly be wrong. This should only happen if there was an unclean shutdown previously while document indexing was in progress.");
            indexCorrupt.set(true);
        }

        // A conflict copy forces a rebuild even when the caller did not ask for one, because such
        // files can break Lucene when it opens the index.
        if (!rebuildIndex && wipeIndexOnConflictFiles()) {
            rebuildIndex = true;
        }

        if(rebuildIndex) {
            // The freshly created empty index is usable at once, so the flag is cleared here;
            // recreateIndex sets it again if creation fails.
            indexCorrupt.set(false);
            recreateIndex();

            // Only start the rebuild process if there's anything to index
            if (repository.countDocuments(true) > 0) {
                Logs.info("rebuilding search index on start-up...");
                rebuildIndexInBackground();
            }
        }

        // Loading happens after any recreateIndex call, and recreateIndex deletes the
        // searchable-fields file, so a rebuilt index starts with an empty field list and an empty
        // queue file.
        loadSearchableFields();
        loadPendingQueue();
    }

    /**
     * Returns a label for the synchronization tool that most likely produced this file name, or
     * null for a normal index file. The checks run in order and the first match wins. For example,
     * "_3 (2).cfs" matches the " (2)" test, while copies numbered 5 or higher are caught only by
     * later patterns or not at all.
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
        // Matches a name whose first dot is not at the start, that has a tilde after that dot, and
        // that ends in ".tmp". For example, in "_a.cfs~1.tmp" the dot is at 2 and the tilde at 6,
        // so it matches.
        if(name.indexOf('.')>0 && name.indexOf('~')>name.indexOf('.') && name.toLowerCase().endsWith(".tmp")) {
            return "Unknown";
        }
        if(name.contains(" (1)") || name.contains(" (2)") || name.contains(" (3)") || name.contains(" (4)")) {
            return "OneDrive";
        }

        if(hostnameSuffix != null && name.toLowerCase().contains(hostnameSuffix)) { //Requires hostnameSuffix to be lowercase
            return "OneDrive";
        }

        if(name.contains("-DESKTOP-") || name.toLowerCase().contains("conflict-") || name.toLowerCase().contains("conflict ")) {
            return "Unknown Synchronization Software";
        }

        // Lucene names its commit files "segments_N", with N in base 36, plus the fixed names
        // "segments" and "segments.gen". The substring skips "segments" and the separator
        // character; "segments_2a" parses and is kept, while "segments_2a copy" or "segmentsX"
        // fail to parse and are reported as conflicts.
        if (name.startsWith("segments") && !name.equals("segments") && !name.equals("segments.gen")) {
            boolean isNewFormat;
            try {
                // The parsed value is thrown away; only whether parsing succeeds matters.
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
     * Checks to see if there are any files in the Index directory that suggest Google Drive or another synchronization
     * software has attempted to "merge" two copies of an index file.
     * @return true if a conflict is found and the index wiped, otherwise false
     */
    private boolean wipeIndexOnConflictFiles() {
        // Only the top level of the index folder is scanned, and the scan stops at the first
        // conflict name. This method only reports and records the conflict; initialise then does
        // the actual wipe through recreateIndex.
        File indexFolder = new File(primaryDirectory.getPath(INDEX_FOLDER_NAME));
        if (FileUtilities.exists(indexFolder)) {
            // listFiles returns null if the path is not a directory or cannot be read, and in that
            // case the folder is treated as free of conflicts.
            File[] files = indexFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    String sourceOfConflict = identifySyncConflictSource(name);
                    if(sourceOfConflict != null) {
                        Logs.warning("Found " + sourceOfConflict +" conflict file which crashes Lucene. Will wipe index and rebuild: " + f);
                        // The usage event is keyed by the conflicting file name.
                        UsageStatistics.recordEvent("luceneIndex/" + f.getName());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A failed obtain means the lock file already exists; that is only logged, because the release
     * below removes the file either way. A release failure is retried, and the eleventh retry (the
     * twelfth failure overall) rethrows, after about 2.2 seconds of sleeping.
     */
    static void obtainAndReleaseLock(Lock lock) throws IOException {
        try {
            if (!lock.obtain()) {
                Logs.warning("Repository write lock file found on startup. Should only happen if previous instance crashed. Releasing lock");
            }
        }
        catch (IOException ex) {
            // Running out of disk space at start-up gets its own message; every other failure is
            // wrapped with the lock's name.
            if(ex.getMessage().toLowerCase().contains("no space left on device")) {
                throw new IOException("<b>You are out of disk space on startup</b>. Geneious can't successfully initialize when out of disk space: " + ex.getMessage());
            }
            throw new IOException("Failed to lock " + lock.toString() + ": " + ex.getMessage());
        }

        int attempts = 0;
        while (true) {
            try {
                lock.release();
                return;
            }
            catch (IOException ex) {
                // attempts is compared before it is incremented, so failures while it holds 0
                // through 10 are retried and the next failure throws.
                if(attempts++ > 10) {
                    throw ex;
                }
                Logs.warning("Failed to release lock. Waiting and trying again " + ex.getMessage());
                // Two 100 ms sleeps with a requested garbage collection between them come before
                // each retry.
                ThreadUtilities.sleep(100);
                Runtime.getRuntime().gc();
                ThreadUtilities.sleep(100);
            }
        }
    }

    /**
     * Null when the thread is disabled or has not been started; shutdown joins it when it is set.
     */
    Thread indexerThread;

    /**
     * Does nothing when indexing is disabled by system property or on a web server. Errors and
     * runtime exceptions are logged with their stack trace and then rethrown, so the thread dies
     * instead of continuing in an unknown state.
     */
    void startIndexingThread() {
        if(isIndexingThreadDisabled()) {
            return;
        }
        indexerThread = new Thread("DirectoryRepository: Document Indexer") {
            @Override
            public void run() {
                try {
                    runIndexingLoop();
                }
                catch (Error e) {
                    Logs.warning("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                }
                catch(RuntimeException e) {
                    Logs.warning("indexer crashed: " + StringUtilities.formatStackTrace(e));
                    e.printStackTrace();
                    throw e;
                }
            }
        };
        indexerThread.setPriority(Thread.MIN_PRIORITY);
        indexerThread.start();
    }

    private boolean isIndexingThreadDisabled() {
        // Only the exact text "true" disables the thread.
        boolean disableFromProperty = "true".equals(System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.DONT_START_INDEXING_THREAD"));
        if(disableFromProperty) {
            return true;
        }
        boolean isWebServer = Utils.isWebServer();
        return isWebServer;
    }

    /**
     * A second call throws. The loop polls the flag at least every 100 ms during its sleeps, then
     * does a final flush, and join waits for that; if the wait is interrupted, the exception is
     * printed and shutdown returns without waiting further.
     */
    public void shutdown() {
        if(shuttingDown) {
            throw new RuntimeException("cannot shutdown repository because it is already shutting down");
        }
        shuttingDown = true;
        if(indexerThread!=null) {
            try{
                indexerThread.join();
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting the corrupt flag first makes the indexing loop stop taking entries, because it
     * leaves its processing block whenever the flag is set. The method then polls every 100 ms
     * until any entry already in progress has finished, so the rebuild never deletes files under
     * an active write.
     */
    private void rebuildIndexWhenIdle() {
        indexCorrupt.set(true);
        // wait for any documents currently indexing to be done
        while (true) {
            synchronized (pendingQueue) {
                if (!indexingDocument) {
                    break;
                }
            }
            ThreadUtilities.sleep(100);
        }
        rebuildIndexNow();
    }

    /**
     * Runs under the same instance monitor as search and document writes. The early return covers
     * a second caller that arrives after another rebuild has already finished and cleared the
     * flag.
     */
    private synchronized void rebuildIndexNow() {
        if (!indexCorrupt.get()) {
            return;
        }
        Logs.info("Rebuilding Search index now");

        // Every open Lucene handle is closed before the index folder is deleted.
        closeIndexReader();
        closeIndexSearcher();
        closeIndexWriter();

        recreateIndex();
        // The field list is rebuilt from the documents as they are reindexed; recreateIndex has
        // already deleted the saved file.
        synchronized (searchableFields) {
            searchableFields.clear();
            saveSearchableFields();
        }
        // Queued entries are dropped because the refresh below re-reads the whole repository.
        pendingQueue.clear();
        synchronized (pendingQueue) {
            // The in-memory flag can already be false while a flag file from an earlier run still
            // exists. Setting it to true first gets setPossiblyWrongFlag(false) past its equality
            // check, so the file is really deleted.
            possiblyWrongFlagSet = true;
            setPossiblyWrongFlag(false);
        }

        try {
            // Asks the "projects" child repository and its search-results root to refresh their
            // indexes. The writer is then closed so that everything written is committed before
            // the field list is saved.
            final DirectoryRepository projects = (DirectoryRepository) repository.getChildRepository("projects");
            projects.refreshIndex(false);
            projects.getSearchResultsRoot().refreshIndex(false);
            closeIndexWriter();
            saveSearchableFields();

            //if we got this far the index is no longer corrupt
            indexCorrupt.set(false);

        }
        catch (IOException | RepositoryException e) {
            // A failure leaves the flag set, so the next search prompts for another rebuild.
            ErrorUtilities.reportError("failed to index documents", e);
            indexCorrupt.set(true);
        }
    }

    /**
     * Deletes the saved field list and the whole index folder, then creates an empty index with
     * create=true and closes that writer at once, so only a valid empty index remains on disk. If
     * the folder survives deletion, the user is told but the method carries on. Any I/O failure
     * marks the index corrupt.
     */
    private synchronized void recreateIndex() {
        try {
            if (primaryDirectory.fileExists(SEARCHABLE_FIELDS_FILE)) {
                primaryDirectory.deleteFile(SEARCHABLE_FIELDS_FILE);
            }
            primaryDirectory.deleteDirectory(INDEX_FOLDER_NAME);

            if (primaryDirectory.getExistingDirectory(INDEX_FOLDER_NAME) != null) {
                Dialogs.showMessageDialog("failed to remove local repository index");
            }

            indexDirectory = primaryDirectory.getLuceneDirectory(INDEX_FOLDER_NAME);
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
            indexWriter.close();
            indexWriter = null;
            // The version file written here is what readIndexVersion, needsRebuildForVersion and
            // getQueryFields later consult.
            recordIndexVersion(Geneious.getVersion());
        }
        catch (IOException e) {
            indexCorrupt.set(true);
            ErrorUtilities.reportError("failed to initialise local repository index", e);
        }
    }

    /**
     * Finds which words in a query appear in a stop-word list, so the search message can warn that
     * the analyzer leaves those words out of the query. The constructor does all the work;
     * getMatchedWords only returns the result.
     */
    static class StopWordMatcher {

        private String[] stopWords;
        private Set<String> matchedWords;

        public Set<String> getMatchedWords() {
            return matchedWords;
        }

        /**
         * The array is sorted in place, which is required by the binary searches below and changes
         * the order of the caller's array, here StandardAnalyzer.STOP_WORDS.
         */
        public StopWordMatcher(Query query, String[] stopWords) {
            this.stopWords = stopWords;
            Arrays.sort(stopWords);
            matchedWords = matchQuery(query);
        }

        private Set<String> matchBasicQuery(BasicSearchQuery query) {
            Set<String> matches = new HashSet<String>();
            String searchText = query.getSearchText();
            // Splits on double quotes and spaces, so the text "the gene" in quotes gives the
            // tokens the and gene. The comparison is exact, so it depends on case.
            StringTokenizer words = new StringTokenizer(searchText, "\" ");

            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                if (Arrays.binarySearch(stopWords, word) >= 0) {
                    matches.add(word);
                }
            }

            return matches;
        }

        private Set<String> matchTermValues(AdvancedSearchQueryTerm term) {
            Object[] values = term.getValues();
            Set<String> matches = new HashSet<String>();

            // Only String values can match; numbers, dates and other value types are skipped.
            for (Object value : values) {
                if (value instanceof String) {
                    if (Arrays.binarySearch(stopWords, value) >= 0) {
                        matches.add((String) value);
                    }
                }
            }

            return matches;
        }

        private Set<String> matchCompoundQuery(CompoundSearchQuery query) {
            Set<String> matches = new HashSet<String>();

            for (Query child : query.getChildren()) {
                matches.addAll(matchQuery(child));
            }

            return matches;
        }

        /**
         * Any query that is neither an advanced term nor a basic query is cast to a compound
         * query, so another Query subtype would throw ClassCastException. Compound queries are
         * walked recursively and their matches combined.
         */
        private Set<String> matchQuery(Query query) {
            if (query instanceof AdvancedSearchQueryTerm) {
                return matchTermValues(((AdvancedSearchQueryTerm) query));
            }
            else if (query instanceof BasicSearchQuery) {
                return matchBasicQuery((BasicSearchQuery) query);
            }
            else {
                return matchCompoundQuery((CompoundSearchQuery) query);
            }
        }

    }

    /**
     * Does nothing when indexing is disabled. The yes/no dialog is scheduled for later so that the
     * search thread is not blocked; answering yes starts a background rebuild.
     */
    protected void promptRebuild(final String message) {
        if(isIndexingThreadDisabled()) {
            return;
        }
        Utils.invokeLater(new Runnable() {
            public void run() {
                if (Dialogs.showYesNoDialog(message, "", null, Dialogs.DialogIcon.INFORMATION)) {
                    rebuildIndexInBackground();
                }
            }
        });
    }

    /**
     * Runs on its own thread, because rebuildIndexWhenIdle first waits for the indexer to go idle
     * and then reindexes the whole repository.
     */
    private void rebuildIndexInBackground() {
        new Thread("DirectoryRepository: rebuild search index") {
            @Override
            public void run() {
                rebuildIndexWhenIdle();
            }
        }.start();
    }

    /**
     *
     * @return the number of items that need to be indexed before the indexing queue becomes empty
     */
    public int countUnindexed(boolean includeRemovals, boolean includeFailed) {
        // With both flags true it just returns the queue size. For example, the queue [add A,
        // remove B, add C that failed once] gives 3 for (true, true), 2 for (false, true) and 1
        // for (false, false).
        int ret = 0;
        synchronized (pendingQueue) {
            if(includeRemovals && includeFailed) {
                return pendingQueue.size();
            }
            for (PendingIndexEntry entry : pendingQueue) {
                if(!includeRemovals && entry.remove) {
                    continue;
                }
                if(!includeFailed && entry.failedOnce) {
                    continue;
                }
                ret++;
            }
        }
        return ret;
    }

    /**
     * Build a default search failure message if search index is corrupt or contains unindexed items
     *
     * @param query the user query for getting at the search string
     * @param hasResults whether search returned results
     * @return search failure warning message, if applicable
     */
    public String buildSearchMessage(Query query, boolean hasResults) {
        // Builds up to three parts, in this order: index health or the count of items not yet
        // indexed, a stop-word warning, and a hint when nothing was found. The result is the empty
        // string when none of them applies.
        StopWordMatcher stopWordMatcher = new StopWordMatcher(query, StandardAnalyzer.STOP_WORDS);
        String message = "";
        if (indexCorrupt.get()) {
            message += "The search index is either non-existent or corrupted. Try again once it has been rebuilt.  ";
        }
        else {
            // Queued removals are not counted, but entries that have already failed are, because
            // those documents may still be missing from the results.
            int count = countUnindexed(false, true);
            if (count != 0) {
                message += count + " documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.  ";
            }
        }

        if (stopWordMatcher != null) {
            Set<String> words = stopWordMatcher.getMatchedWords();
            if (!words.isEmpty()) {
                message += "Your search terms included the very common word";
                if (words.size() > 1) {
                    message += "s";
                }
                message += " \"";
                // Words come in hash-set order. For three words x, y, z the text becomes "x", "y"
                // and "z": the first word follows the opening quote, later words get a comma
                // separator, and the last one gets "and".
                Iterator<String> iter = words.iterator();
                message += iter.next();
                while (iter.hasNext()) {
                    String word = iter.next();
                    message += (iter.hasNext() ? "\", \"" : "\" and \"");
                    message += word;
                }
                message += "\". The search did not include ";
                message += (words.size() > 1 ? "these words. " : "this word. ");
            }
        }

        if (!hasResults) {
            message += "No results found. Consider using * to search for partial words. For example CO*I matches COI and COXI";
        }

        return message;
    }

    /**
     * Assumes the indexing thread was started. The thread is stopped outright instead of asked to
     * finish, with one more try if the first stop throws, and is then reported as stopped through
     * isIndexerStopped.
     */
    public void forceStopIndexer() {
        try {
            Logs.warning("calling Thread.stop() now");
            indexerThread.stop();
            Logs.warning("Done calling Thread.stop()");
        }
        catch (Throwable e) {
            Logs.warning("Thread.stop shouldn't throw anything, but it threw " + e.getMessage());
            e.printStackTrace();
            Logs.warning("trying again...");
            indexerThread.stop();
        }
        indexerStopped = true;
    }

    private boolean indexerStopped = false;
    public boolean isIndexerStopped() {
        return indexerStopped;
    }

    /**
     * Rebuilds the search index if it is corrupt
     */
    public void rebuildIfCorrupt() {
        // Runs on the caller's thread, so this blocks until the indexer is idle and the whole
        // rebuild has finished.
        if (!indexCorrupt.get()) {
            return;
        }
        rebuildIndexWhenIdle();
    }

    /**
     * @return true if the search index is in a usable state.
     */
    public boolean isIndexHealthy() {
        return !indexCorrupt.get();
    }


    /**
     * One queued action for a document. Additions must carry a repository id, and removals may
     * carry none, which is how they are saved. failedOnce is set after a failed attempt; it is not
     * saved, so entries reloaded after a restart start fresh.
     */
    static class PendingIndexEntry {
        String repositoryId;
        String documentId;
        boolean remove;
        boolean failedOnce;

        public PendingIndexEntry(String repositoryId, String documentId, boolean remove) {
            super();
            this.remove = remove;
            this.repositoryId = repositoryId;
            this.documentId = documentId;
            if (repositoryId == null && !remove) {
                throw new NullPointerException("repository=null for" + documentId + " isRemove=" + remove);
            }
        }

        @Override
        public String toString() {
            return repositoryId + "/" + documentId + ": remove =" + remove;
        }
    }

    /**
     * Appends the saved entries to the queue. A missing file (null root) or a read or parse error
     * is silently ignored and leaves the queue as it was. Any "remove" attribute marks a removal,
     * whatever its value. queueChanged is reset because the queue now matches the file.
     */
    private void loadPendingQueue() {
        synchronized (pendingQueue) {
            queueChanged = false;
            try {
                Element root = DirectoryRepository.loadXml(primaryDirectory, PENDING_INDEX_FILE,
                        ProgressListener.EMPTY, Compression.NONE);
                if (root == null) {
                    return;
                }
                for (Object child : root.getChildren("entry")) {
                    if (child instanceof Element) {
                        Element entryElement = ((Element) child);
                        String id = entryElement.getAttributeValue("id");
                        String repository = entryElement.getAttributeValue("repository");
                        boolean remove = entryElement.getAttributeValue("remove") != null;
                        // An addition entry without a repository attribute makes this constructor
                        // throw NullPointerException, which is not caught here.
                        PendingIndexEntry indexEntry = new PendingIndexEntry(repository, id, remove);
                        pendingQueue.add(indexEntry);
                    }
                }
            }
            catch (IOException ignore) {
            }
            catch (JDOMException ignore) {
            }
        }
    }

    /**
     * Writes the queue only if it changed since the last save or load. Removal entries are written
     * without a repository attribute, which the constructor accepts on reload. A successful save
     * clears the possibly-wrong flag, because every unindexed change is now on disk and a restart
     * will pick the work up from the queue instead of rebuilding.
     */
    private void savePendingQueue() {
        synchronized (pendingQueue) {
            if(!queueChanged) {
                return;
            }

            queueChanged = false;

            Element root = new Element("indexQueue");

            for (PendingIndexEntry i : pendingQueue) {
                Element entryElement = new Element("entry");
                entryElement.setAttribute("id", i.documentId);
                if(i.remove) {
                    entryElement.setAttribute("remove", "true");
                }
                else {
                    entryElement.setAttribute("repository", i.repositoryId);
                }
                root.addContent(entryElement);
            }
            Logs.infoButNotToStandardOut("Saving indexing queue. Size=" + pendingQueue.size());
            try {
                DirectoryRepository.saveXml(root, primaryDirectory, PENDING_INDEX_FILE, null, Compression.NONE, ProgressListener.EMPTY);
                setPossiblyWrongFlag(false);
            }
            catch (IOException e) {
                Logs.warning("failed to save pending index list " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static final String PENDING_INDEX_FILE = "pendingIndex.XML";
    /**
     * FIFO of pending actions. Although the list is synchronized, every compound check-and-act
     * locks it explicitly, and its monitor also guards queueChanged, indexingDocument,
     * possiblyWrongFlagSet and the flag-file updates made under it.
     */
    private final List<PendingIndexEntry> pendingQueue = Collections.synchronizedList(new LinkedList<PendingIndexEntry>());
    private boolean queueChanged = false;
    /**
     * Together with lastActivityTime, this delays indexing until QUIET_PERIOD_MS have passed since
     * the most recent enqueue.
     */
    private long lastEnqueueTime = 0;
    /**
     * True while the loop handles one entry outside the queue lock; rebuildIndexWhenIdle waits for
     * it to go false before rebuilding.
     */
    private boolean indexingDocument = false;
    /**
     * Above this size getPendingEntries returns an empty list instead of copying the queue.
     */
    static final int MAX_PENDING_LIST_SIZE = 10000;
    private long lastActivityTime;
    /**
     * Toggled from the status indicator's click listener on another thread and read by the loop,
     * hence volatile.
     */
    private volatile boolean paused;
    private static final int QUIET_PERIOD_MS = 3000; // how long to wait after document activity before indexing.
    /**
     * Passed with each status update to the indicator.
     */
    private static final int STATUS_TIMEOUT_MS = 5000;

    /**
     * Return a list of the entries in the pending queue.
     *
     * @return An empty list if the queue is too long. This set is not fixed. If the entry list has been modified a new
     *         call to this method must be made.
     */
    public List<PendingIndexEntry> getPendingEntries() {
        // The caller gets a copy and can iterate it without holding the queue lock; the size check
        // and the copy are separate steps.
        if (pendingQueue.size() > MAX_PENDING_LIST_SIZE) {
            return Collections.emptyList();
        }
        return new ArrayList<PendingIndexEntry>(pendingQueue);
    }

    /**
     * Adds queued documents to the search results and drops queued removals, scanning the queue in
     * order so that a later addition cancels an earlier removal. For example, results [A, B] with
     * pending [remove B, add C, remove C] give [A]; pending [remove A, add A] keeps A and does not
     * add it twice. Added entries use the entry's repository as location and a score of 1.
     */
    public List<SearchResult> mergePendingResults(List<SearchResult> searchResults, List<PendingIndexEntry> pendingList) {
        if (pendingList.isEmpty()) {
            return searchResults;
        }
        List<SearchResult> ret = new ArrayList<SearchResult>(searchResults);
        Set<String> ids = new HashSet<String>();
        Set<String> rids = new HashSet<String>();
        for (SearchResult searchResult : ret) {
            ids.add(searchResult.documentId);
        }
        for (PendingIndexEntry entry : pendingList) {
            if (entry.remove) {
                rids.add(entry.documentId);
            }
            else {
                rids.remove(entry.documentId);
                if (!ids.contains(entry.documentId)) {
                    ids.add(entry.documentId);
                    ret.add(new SearchResult(entry.documentId, entry.repositoryId, 1f));
                }
            }
        }
        // Filtering runs after the scan, so a document is hidden only if its last queued action is
        // a removal.
        ret.removeIf((SearchResult searchResult) -> rids.contains(searchResult.documentId));
        return ret;
    }

    /**
     * If we are not shutting down, sleep until millis time in milliseconds has passed
     */
    private void sleepUnlessShuttingDown(int millis) {
        // Sleeps in slices of at most 100 ms, and millis/5 for short waits, so a shutdown ends the
        // wait early. For example, 500 ms is spent as five 100 ms slices.
        long sleepUntil = System.currentTimeMillis()+millis;
        while(shuttingDown==false && System.currentTimeMillis()<sleepUntil) {
            ThreadUtilities.sleep(Math.min(100, millis/5));
        }
    }

    /**
     * Sugar for !{@link #shuttingDown}
     */
    private boolean isRunning() {
        return !shuttingDown;
    }

    /**
     * Call if a document action has happened, deferring indexing a few seconds after the action
     */
    public void markActivity() {
        // Each call restarts the quiet period that the indexing loop waits out before taking the
        // next entry.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * A corrupt index counts as having no work, which also ends the loop's wait for free memory.
     */
    private boolean hasPendingWork() {
        synchronized (pendingQueue) {
            if(indexCorrupt.get()) {
                return false;
            }
            if(pendingQueue.isEmpty()) {
                return false;
            }

            return true;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The pause state is kept in a flag file, so runIndexingLoop restores it after a restart.
     */
    private void togglePaused() {
        paused = !paused;
        updateFlagFile(PAUSED_FLAG_FILE, paused);
    }

    /**
     * Runs on the indexer thread until shutdown. The outer loop holds an inner loop whose labelled
     * block indexes at most one entry and then continues; leaving the block with break means
     * nothing can be indexed right now, so pending writes are flushed, the repository may be
     * marked idle, and the thread sleeps 500 ms before checking again.
     */
    private void runIndexingLoop() {
        try {
            // If the flag file cannot be read, indexing starts unpaused.
            paused = indexFlagExists(PAUSED_FLAG_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // While the queue stays busy, the writer is flushed at most once every 10 seconds; when
        // the queue goes idle, pending writes are flushed at once.
        int CHECKPOINT_PERIOD = 10000;

        int STATUS_CHECK_PERIOD = 1000;

        long lastCheckPointTime = System.currentTimeMillis();

        Logs.fine("starting indexing thread");

        // Waits 10 seconds before any indexing, unless a shutdown arrives first.
        sleepUnlessShuttingDown(10000);
        // The status indicator is created on the UI thread, and this thread waits for it.
        final StatusIndicators.Indicator status = (StatusIndicators.Indicator)ThreadUtilities.invokeNowOrWait(() -> {
                return StatusIndicators.createIndexingIndicator(paused);
            });
        final String indexingMessage =  "Indicates how many documents are remaining to be indexed for search purposes. Click to pause indexing.";
        status.setToolTip(indexingMessage);
        status.addClickListener(new SimpleListener() {
            public void objectChanged() {
                DirectoryRepositorySearchIndex.this.togglePaused();
                status.setStatus(DirectoryRepositorySearchIndex.this.getStatusText(), STATUS_TIMEOUT_MS);
            }
        });
        long lastUpdateStatusTime = System.currentTimeMillis();
        boolean showingWarning = false;
        boolean indexedDocuments = false;
        indexingLoop:
        while (isRunning()) {
            // Set after each successful write and cleared by a checkpoint flush, so the idle path
            // knows whether an unflushed write remains.
            boolean needFlush = false;
            while (true) {
                // leaving this block means there is nothing to index right now
                processQueue:
                {
                    if(!isRunning()) {
                        break processQueue;
                    }

                    boolean showingOutOfMemoryMessage = false;

                    // Stalls while there is work but too little memory. The queue is saved on each
                    // 10-second round so that nothing is lost if the process ends during the
                    // stall.
                    while (isRunning() && !paused && hasPendingWork() && !hasEnoughMemory()) {
                        showingOutOfMemoryMessage = true;
                        Logs.info("Waiting for at least " + MIN_FREE_MEMORY_MB + "MB free memory to continue document indexing...");
                        status.setStatus("Indexing: Waiting for " + MIN_FREE_MEMORY_MB + " MB free memory", STATUS_TIMEOUT_MS);
                        sleepUnlessShuttingDown(10000);
                        savePendingQueue();
                    }
                    if(showingOutOfMemoryMessage) {
                        status.setToolTip(indexingMessage);
                    }

                    if(!isRunning()) {
                        break processQueue;
                    }

                    PendingIndexEntry entry;

                    // Every check that decides whether to take the head entry runs under the queue
                    // lock, in this order: corrupt index, empty queue, status refresh, pause,
                    // repository busy, quiet period.
                    synchronized (pendingQueue) {
                        if(indexCorrupt.get()) {
                            break processQueue;
                        }
                        boolean pendingQueueIsEmpty = pendingQueue.isEmpty();
                        if(pendingQueueIsEmpty) {
                            status.setStatus("", STATUS_TIMEOUT_MS);
                            if(indexedDocuments) {
                                Logs.fine("finished indexing documents");
                            }
                            indexedDocuments = false;
                            break processQueue;
                        }

                        // The status text is refreshed at most once per STATUS_CHECK_PERIOD, that
                        // is once a second.
                        if(System.currentTimeMillis() - lastUpdateStatusTime > STATUS_CHECK_PERIOD) {
                            String statusText = getStatusText();
                            status.setStatus(statusText, STATUS_TIMEOUT_MS);
                            if(!paused) {
                                Logs.fine(statusText);
                            }
                            lastUpdateStatusTime = System.currentTimeMillis();
                        }

                        // While paused, the queue is saved each time round and the loop idles; the
                        // status line still updates.
                        if(paused) {
                            savePendingQueue();
                            break processQueue;
                        }

                        if(repository.isBusy()) {
                            break processQueue;
                        }

                        // still allow if last enqueue was a long time ago
                        if(System.currentTimeMillis()<lastActivityTime+ QUIET_PERIOD_MS || System.currentTimeMillis()<lastEnqueueTime+QUIET_PERIOD_MS) {
                            // Indexing waits until QUIET_PERIOD_MS have passed since both the last
                            // markActivity and the last enqueue; for example, an enqueue at time t
                            // makes the head eligible only at t+3000 ms.
                            break processQueue;
                        }

                        // The head entry is only looked at, not removed, so it still counts as
                        // unindexed and is still saved until its write succeeds.
                        entry = pendingQueue.get(0);
                        // Set inside the same lock as the selection, so rebuildIndexWhenIdle
                        // cannot slip in between choosing the entry and marking it as in progress.
                        indexingDocument = true;
                    }
                    boolean writeSucceeded;
                    try {
                        try {
                            // Marks the repository busy for the length of this write; a failure to
                            // set it is ignored and indexing goes ahead.
                            repository.setBusy(true);
                        }
                        catch (RepositoryException ignore) {
                        }
                        // Null means success, or that there was nothing to do; any text is a
                        // reason to keep the entry and try again.
                        String reasonForFailure = indexPendingEntry(entry, status);
                        writeSucceeded = reasonForFailure==null;
                        // A failure reason goes into the tooltip only while the index is healthy;
                        // the tooltip is reset after the next success.
                        if(reasonForFailure!=null && indexCorrupt.get()==false) {
                            status.setToolTip(indexingMessage + "<br>" + reasonForFailure);
                            showingWarning = true;
                        }

                        if(writeSucceeded && showingWarning) {
                            status.setToolTip(indexingMessage);
                            showingWarning = false;
                        }
                        if(writeSucceeded) {
                            indexedDocuments = true;
                        }
                    }
                    finally {
                        try {
                            repository.setBusy(false);
                        }
                        catch (RepositoryException e) {
                            throw new RuntimeException("Should not happen when setting not busy");
                        }
                    }
                    synchronized (pendingQueue) {
                        if (writeSucceeded) {
                            needFlush = true;
                            // Index 0 is still the entry just handled: enqueues only append, and a
                            // rebuild cannot clear the queue until indexingDocument is false
                            // again.
                            pendingQueue.remove(0);
                            queueChanged = true;
                        }
                        else {
                            // Move every entry for this document to the end of the queue, dropping those before its last removal entry.
                            List<PendingIndexEntry> newEntries = new ArrayList<PendingIndexEntry>();
                            for (Iterator<PendingIndexEntry> iterator = pendingQueue.iterator(); iterator.hasNext(); ) {
                                PendingIndexEntry pendingIndexEntry = iterator.next();
                                if (pendingIndexEntry.documentId.equals(entry.documentId)) {
                                    pendingIndexEntry.failedOnce = true; // we'll keep it around, and try to index it again
                                    if (pendingIndexEntry.remove) {
                                        // Example: for document X with [add X, remove X, add X]
                                        // queued, the scan collects [remove X, add X], dropping
                                        // the earlier addition, marks them all as failed once, and
                                        // moves them to the end of the queue.
                                        newEntries.clear();
                                    }
                                    newEntries.add(pendingIndexEntry);
                                    iterator.remove();
                                }
                            }
                            pendingQueue.addAll(newEntries);
                        }
                        // Cleared only after the queue is settled, so a waiting rebuild sees a
                        // consistent queue.
                        indexingDocument = false;
                    }

                    if(needFlush) {
                        long timeSinceLastCheckpoint = System.currentTimeMillis() - lastCheckPointTime;
                        if(timeSinceLastCheckpoint > CHECKPOINT_PERIOD) {
                            flushIndex();
                            lastCheckPointTime = System.currentTimeMillis();
                            needFlush = false;
                        }
                    }

                    // After a failure, if every queued entry has already failed, the loop waits up
                    // to RETRY_DELAY_SECONDS and wakes early as soon as an entry that has not
                    // failed arrives. Otherwise it waits 10 seconds and moves on to the new head
                    // entry.
                    if(writeSucceeded==false) {
                        // check if all pending entries have failed at least once and if so, wait a while and try again
                        if(allPendingFailed()) {
                            Logs.info("All pending documents have failed at least once to be indexed. Waiting "+ RETRY_DELAY_SECONDS+" seconds before trying those documents again...");
                            status.setStatus(getStatusText(), STATUS_TIMEOUT_MS);
                            // For example, 300 seconds becomes a deadline 300,000 ms from now.
                            long sleepUntil = RETRY_DELAY_SECONDS * 1000 + System.currentTimeMillis();
                            while(isRunning() && System.currentTimeMillis()<sleepUntil && allPendingFailed()) {
                                sleepUnlessShuttingDown(500);
                            }
                        }
                        else {
                            Logs.info("Indexing a document failed. Waiting 10 seconds and trying again...");
                            sleepUnlessShuttingDown(10000);
                            Logs.info("Finished waiting. Tyring to index again now");
                        }
                    }
                    // Goes back for the next entry at once, without the 500 ms idle sleep.
                    continue;
                }

                // Reached only when the block was left with break: any write not yet checkpointed
                // is flushed before idling.
                if(needFlush) {
                    flushIndex();
                    lastCheckPointTime = System.currentTimeMillis();
                }

                if(isRunning()==false) {
                    break indexingLoop;
                }

                // The repository is marked idle only after 10 seconds without document activity.
                if(System.currentTimeMillis() > lastActivityTime + 10000) {
                    repository.setIdle(true);
                }

                sleepUnlessShuttingDown(500);
                continue indexingLoop;
            }
        }

        // After shutdown the status is cleared, and a final flush commits the writer and saves the
        // fields and queue before the searcher is closed.
        status.setStatus("", STATUS_TIMEOUT_MS);

        flushIndex();
        closeIndexSearcher();

        Logs.fine("finishing indexing thread");
    }

    /**
     * Also true for an empty queue, since there is no entry that has not failed.
     */
    private boolean allPendingFailed() {
        synchronized (pendingQueue) {
            for (PendingIndexEntry pendingIndexEntry : pendingQueue) {
                if(pendingIndexEntry.failedOnce == false) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * Adds up the collection counts of all collectors; a collector that reports -1 (count
     * undefined) is skipped.
     */
    private static long totalGcCount() {
        long count = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long garbServiceCount = gc.getCollectionCount();
            if (garbServiceCount >= 0) {
                count += garbServiceCount;
            }
        }
        return count;
    }
    /**
     * hasEnoughMemory uses these two fields to tell whether a collection has happened since its
     * last call; gcRetryTime 0 means no forced collection is scheduled.
     */
    private long lastGcCount = 0;
    private long gcRetryTime = 0;

    /**
     * Memory checks use decimal megabytes; the safety margin is added only to the quick check
     * against memory left after the last collection.
     */
    static int MIN_FREE_MEMORY_MB = 300;
    static int SAFETY_MARGIN_MB = 50;
    /**
     * 30 seconds under tests and 300 seconds otherwise, between retries of documents that have all
     * failed.
     */
    public static final int RETRY_DELAY_SECONDS = TestGeneious.isRunningTest() ? 30 : 300;

    /**
     * Checks memory cheaply first and forces a collection no more than once every 60 seconds. If
     * the quick check falls short and the collection count has changed, the count is recorded and
     * false returned; if it has not changed, a due forced collection runs and memory is measured
     * again, otherwise one is scheduled 60 seconds ahead. Called every 10 seconds while stalled,
     * this forces at most one collection per minute.
     */
    private boolean hasEnoughMemory() {
        boolean print = false;
        //Because system.gc is asynchronous this method performs a few steps to minimise use of that method
        long memAvailable = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
        // (300 + 50) * 1000 * 1000 = 350,000,000 bytes, which still fits in an int before being
        // widened to long.
        long memRequired = (MIN_FREE_MEMORY_MB + SAFETY_MARGIN_MB) * 1000 * 1000;
        if(memAvailable<memRequired) {
            if(print) {
                Logs.info("There was only %,d bytes available after last gc. Now=%,d", memAvailable, SystemUtilities.getAvailableMemory());
            }
            long gcCount = totalGcCount();
            if(lastGcCount!=gcCount) {
                if(print) {
                    Logs.info("gc count changed from %,d to %,d", lastGcCount, gcCount);
                }
                gcRetryTime = 0;
                lastGcCount = gcCount;
                return false;
            }

            if(gcRetryTime==0 || gcRetryTime>System.currentTimeMillis()) {
                // not time for gc yet
            }
            else {
                gcRetryTime = 0;
                if(print) {
                    Logs.info("gc now");
                }
                System.gc();
                if(print) {
                    Logs.info("gc now done");
                }
                memAvailable = SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection();
            }
            if(memAvailable<memRequired) {
                if(gcRetryTime==0) {
                    gcRetryTime = System.currentTimeMillis() + 60000; // Try garbage collecting after 60 seconds
                }
                return false;
            }

        }

        if(print) {
            Logs.info("Quick checks reveal enough probably free. Confirming it...");
        }
        // The quick check passed, so any scheduled collection is cancelled, and the stricter
        // current-memory test against 300 MB decides the result.
        gcRetryTime = 0; // don't need to gc

        // possibly enough. verify with more expensive test
        if(SystemUtilities.isAvailableMemoryLessThan(DirectoryRepositorySearchIndex.MIN_FREE_MEMORY_MB)) {
            if(print) {
                Logs.info("Not enough memory available now. Available was %,d", memAvailable);
            }
            return false;
        }
        else {
            if(print) {
                Logs.info("enough %,d is available", memAvailable);
            }
            return true;
        }
    }

    /**
     * For example, "Updating search index: 12 items"; queued removals are not counted.
     */
    private String getStatusText() {
        return (paused ? "Paused" : "Updating") + " search index: " + countUnindexed(false, true) + " items";
    }

    /**
     * A removal is applied directly and always reports success. A document that cannot be loaded
     * or no longer exists also reports success, so its entry is dropped. During shutdown a
     * non-null reason keeps the entry queued for the next run.
     */
    private String indexPendingEntry(final PendingIndexEntry entry, StatusIndicators.Indicator status) {
        if(entry.remove) {
            // The flag is raised before the index is touched, so a crash during the delete is
            // detected at the next start.
            setPossiblyWrongFlag(true);
            deleteDocumentFromIndex(entry.documentId);
            return null;
        }
        AnnotatedPluginDocument anno = null;
        try {
            anno = repository.getDocument(entry.documentId);
        }
        catch (RepositoryException e) {
            if(shuttingDown) {
                return "shutting down";
            }
            e.printStackTrace();
            Logs.warning("trying to index document " + entry.documentId + " but it no longer exists. Hopefully it's just been deleted.");
        }
        if(anno==null) {
            return null;
        }
        if(shuttingDown) {
            return "shutting down";
        }
        return indexDocument(entry.repositoryId, anno, entry.documentId, status);
    }


    /**
     * One hit: a document id, the repository it lives in as location, which must not be null, and
     * a score, either Lucene's or 1 for a document merged in from the queue.
     */
    public static class SearchResult {
        String documentId;
        String location;
        private float score;

        public SearchResult(String documentId, String location, float score) {
            this.documentId = documentId;
            this.location = location;
            this.score = score;
            if(location==null) {
                throw new NullPointerException("location=null for " + documentId + " score=" + score);
            }
        }

        public float getScore() {
            return score;
        }
    }

    /**
     * The writer is closed first so that its changes are committed and visible to the searcher,
     * and the method holds the same monitor as index writes. With a corrupt index it either
     * throws, when the query asks for that, or prompts a rebuild and returns an empty list.
     */
    protected synchronized List<SearchResult> search(RepositoryService databaseService, Query query) throws DatabaseServiceException {
        closeIndexWriter();
        closeIndexReader();

        if(indexCorrupt.get()) {
            // The extended option lets a caller get an exception instead of a dialog and an empty
            // result.
            Object obj = query.getExtendedOptionValue("searchIndexCorruptOrMissingFailWithException");
            boolean failWithException = false;
            if(obj instanceof Boolean) {
                failWithException = (Boolean)obj;
            }
            if(failWithException) {
                throw new SearchIndexCorruptOrMissingException("Search index is corrupt or missing");
            }
            String message = "Your search index is corrupt or missing. This may happen if Geneious quits unexpectedly.\n\n To be able to search, the index must be re-created. Would you like to do this now?";
            if(!com.nordedex.geneious.common.BuildInfo.isDistribution()) {
                message += "<br><br>Dev Note: This should very rarely happen in distributions as on startup in distributions we automatically start an index rebuild if the index is invalid. There should be a warning in stderr explaining this from LocalDatabaseService.waitForSearchIndexingToComplete()";
            }
            promptRebuild(message);
            return new ArrayList<SearchResult>();
        }

        try {
            // The searcher is reused across searches until the next write or flush closes it.
            if (indexSearcher == null) {
                indexSearcher = new IndexSearcher(indexDirectory);
            }

            LuceneQuery.LuceneQueryResult luceneQueryResult = LuceneQuery.build(query,
                    LocalDatabaseService.getSearchFields(query),
                    LocalDatabaseService.getSearchOptions(query));
            // A query that is too long is reported through the exception from LuceneQuery instead
            // of being run.
            if (luceneQueryResult.tooLong) {
                // Lucene query was too long - so won't be built
                throw LuceneQuery.createTooLongException();
            }
            final org.apache.lucene.search.Query queryObj = luceneQueryResult.query;

            // The preference is cleared before the hint is shown, so the hint appears for a single
            // search only.
            if (QueryHintPreferences.shouldShowQueryHint()) {
                QueryHintPreferences.setShowQueryHint(false);
                showQueryHint(queryObj);
            }

            long start = Logs.start();
            Logs.fine("LocalDatabase search: " + queryObj);

            // Collects every hit, with no top-N cut-off.
            AllSearchResultsCollector collector = new AllSearchResultsCollector();
            indexSearcher.search(queryObj, collector);

            Logs.fine("LocalDatabase search find hits: " + queryObj + " #hits=" + collector.hitCount);

            List<SearchResult> ret = collector.getResults();

            final String finishString = "LocalDatabase search complete: " + queryObj + " #hits=" + collector.hitCount + " #results=" + ret.size();
            Logs.duration(start, 100, finishString);
            Logs.fine(finishString);
            return ret;
        }
        catch (IOException e) {
            indexCorrupt.set(true);
            e.printStackTrace();
            // The corrupt flag is set now, so this second call takes the early branch: it prompts
            // or throws instead of searching again.
            return search(databaseService, query);
        }
        catch (LuceneQuery.GeneiousParseException ex) {
            throw new DatabaseServiceException(ex, "Query build failed:\n" + ex.getMessage(), false);
        }
        catch (ParseException e) {
            String msg = "Invalid search text";
            // These parser messages come from a search term that starts with a wildcard; for them
            // only the friendly message is reported, without the parser exception.
            if(e.getMessage().contains("Encountered: \"*\" (42), after : \"\"") ||
                e.getMessage().contains("Encountered: <EOF> after : \"\"") ||
                e.getMessage().contains("not allowed as first character in WildcardQuery")) {
                msg += ": Search terms cannot start with wild card (* or ?)";
                e = null; //only the error message is reported for these cases
            }
            throw new DatabaseServiceException(e, msg, false);
        }
        catch (BooleanQuery.TooManyClauses e) {
            throw new DatabaseServiceException(e, "This search query matches too many different words. Try making it less general.", false);
        }
    }

    /**
     * Gathers every matching Lucene document number and score in growable parallel arrays that
     * start at 5 and double each time they fill.
     */
    private class AllSearchResultsCollector extends HitCollector {
        private int hitCount;
        private int[] docIds = new int[5];
        private float[] scores = new float[5];

        @Override
        public void collect(int docId, float score) {
            if(docIds.length == hitCount) {
                // For example, the sixth hit finds hitCount 5 equal to the length 5, so both
                // arrays grow to 10.
                docIds = Arrays.copyOf(docIds, hitCount * 2);
                scores = Arrays.copyOf(scores, hitCount * 2);
            }
            docIds[hitCount] = docId;
            scores[hitCount] = score;
            hitCount++;
        }

        /**
         * Loads only the ID and location fields of each hit. Each field value is a separate Lucene
         * document, so one repository document can match several times; only its first hit in
         * collection order is kept, with that hit's score. IDs ending in ".summary" are folded
         * into their base ID.
         */
        public List<SearchResult> getResults() throws IOException, DatabaseServiceException {
            String fieldId = "ID";
            String fieldLocation = "location";

            // The intersection cast makes the lambda implement both FieldSelector and
            // Serializable.
            FieldSelector selector = (FieldSelector & Serializable) s -> {
                boolean load = fieldId.equals(s) || fieldLocation.equals(s);
                return load ? FieldSelectorResult.LOAD : FieldSelectorResult.NO_LOAD;
            };
            Set<String> ids = new HashSet<String>();
            List<SearchResult> ret = new ArrayList<SearchResult>();
            for (int i = 0; i < hitCount; i++) {
                // Checked on each hit, so reading a large result set stops soon after shutdown
                // begins.
                if(shuttingDown) {
                    throw new DatabaseServiceException("shutting down", false);
                }
                Document doc = indexSearcher.doc(docIds[i], selector);
                String id = doc.get(fieldId);
                if (id.endsWith(SUMMARY_SUFFIX)) {
                    id = id.substring(0, id.length() - SUMMARY_SUFFIX.length());
                }
                if (!ids.contains(id)) {
                    ids.add(id);
                    ret.add(new SearchResult(id, doc.get(fieldLocation), scores[i]));
                }
            }
            return ret;
        }
    }

    /**
     * Shows, on the event thread, the text form of the built Lucene query as a search the user
     * could type.
     */
    private void showQueryHint(final org.apache.lucene.search.Query queryObj) {
        final String message = "<html>You could also perform this search by typing:<br><br><b>" + queryObj.toString() + "</b><br><br>into the search text field</html>";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dialogs.showMessageDialog(message);
            }
        });
    }

    /**
     * A null repository makes the entry constructor throw before the queue is touched. The enqueue
     * time restarts the quiet period, and the possibly-wrong flag is raised until the queue is
     * saved.
     */
    protected void queueDocumentForIndexing(AnnotatedPluginDocument anno, String repository, String id) {
        PendingIndexEntry entry = new PendingIndexEntry(repository, id, false);
        synchronized (pendingQueue) {
            pendingQueue.add(entry);
            queueChanged = true;
            setPossiblyWrongFlag(true);
            lastEnqueueTime = System.currentTimeMillis();
        }
    }

    /**
     * Removals carry an empty repository and are saved without one.
     */
    protected void queueDocumentRemoval(String id) {
        PendingIndexEntry entry = new PendingIndexEntry("", id, true);
        synchronized (pendingQueue) {
            lastEnqueueTime = System.currentTimeMillis();
            pendingQueue.add(entry);
            queueChanged = true;
            setPossiblyWrongFlag(true);
        }
    }

    /**
     * The file holds a single byte; only whether it exists matters.
     */
    private void writeIndexFlag(String name) throws IOException {
        OutputStream flagWriter = primaryDirectory.openOutputStream(name);
        flagWriter.write('x');
        flagWriter.close();
    }

    private void deleteIndexFlag(String name) throws IOException {
        primaryDirectory.deleteFile(name);
    }
    private boolean indexFlagExists(String name) throws IOException {
        return primaryDirectory.fileExists(name);
    }
    /**
     * Mirrors the state of the possibly-wrong flag file to avoid needless writes. It starts false
     * even when the file survives from an earlier run, which is why rebuildIndexNow forces it to
     * true before clearing it.
     */
    private boolean possiblyWrongFlagSet = false;
    private static String POSSIBLY_WRONG_FLAG_FILE = "index.possibly.wrong";
    private static String PAUSED_FLAG_FILE = "index.paused";

    /**
     * A no-op when indexing is disabled, so no flag file is ever written in that mode. The queue
     * lock makes the check and the file update one step.
     */
    private void setPossiblyWrongFlag(boolean possiblyWrong) {
        if(isIndexingThreadDisabled()) {
            return;
        }
        synchronized (pendingQueue) {
            if(possiblyWrongFlagSet == possiblyWrong) {
                return;
            }
            possiblyWrongFlagSet = possiblyWrong;
            updateFlagFile(POSSIBLY_WRONG_FLAG_FILE, possiblyWrong);
        }
    }

    /**
     * Creates or deletes a flag file; an I/O failure is only printed, leaving the file as it was.
     */
    private void updateFlagFile(String flagFile, boolean enable) {
        try {
            if (enable) {
                writeIndexFlag(flagFile);
            }
            else if (indexFlagExists(flagFile)) {
                deleteIndexFlag(flagFile);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field values are read from the document when createLuceneDocuments is called, and the
     * Lucene documents are then built and added one per field as the iterator advances. Load
     * failures that can be recognised become a reason string, and any other throwable becomes a
     * crash exception that escapes and ends the indexer thread.
     */
    private String indexDocument(String repositoryId, final AnnotatedPluginDocument doc, String documentId, StatusIndicators.Indicator status) {
        // What we index is a lucene Document not a geneious document
        Iterator<Document> luceneDocs;
        try {
            luceneDocs = createLuceneDocuments(documentId, repositoryId, doc).iterator();
        } catch (IOException e) {
            if(shuttingDown) {
                return "shutting down";
            }
            return documentLoadFailure(repositoryId, doc, documentId, e.getMessage());
        }
        catch(Throwable t) {
            // Failures wrapped in an XML serialization error are unpacked: an "out of memory"
            // message becomes low-memory advice, and a nested IOException becomes an ordinary load
            // failure.
            Throwable cause = t.getCause();
            if(cause instanceof XMLSerializationException) {
                if ("out of memory".equalsIgnoreCase(cause.getMessage())) {
                    return documentLoadFailure(repositoryId, doc, documentId, "Not enough free memory. " + ErrorUtilities.LOW_MEMORY_ADVICE);
                }
                Throwable nested = cause.getCause();
                if(nested instanceof IOException) {
                    IOException ioe = (IOException)nested;
                    return documentLoadFailure(repositoryId, doc, documentId, t.getMessage());
                }
            }
            throw createCrashException(doc, status, t);
        }

        if(shuttingDown) {
            return "shutting down";
        }

        // Raised before the first write, so an interrupted write leaves the flag file behind for
        // the next start.
        setPossiblyWrongFlag(true);

        try {

            while (luceneDocs.hasNext()) {
                Document luceneDoc = luceneDocs.next();

                // Going to do some indexing.  We're synchronized so the indexSearcher (if it's open) won't get opened in another
                // thread (eg. by a search)
                synchronized (this) {
                    closeIndexSearcher();
                    closeIndexReader();

                    // Checked once per field, so a failure on an earlier field of this document
                    // stops the rest.
                    if(indexCorrupt.get()) {
                        return "Failed earlier";
                    }

                    try {
                        ensureIndexWriter();
                        indexWriter.addDocument(luceneDoc);
                    }
                    catch (IOException e) {
                        // A write failure marks the whole index corrupt; earlier fields of this
                        // document may already be in the writer.
                        indexCorrupt.set(true);
                        ErrorUtilities.reportError("failed to add entry to local repository index", e);
                        return "Failed to add to index: " + e.getMessage();
                    }
                }
            }
        }
        catch(Throwable t) {
            throw createCrashException(doc, status, t);
        }
        return null;
    }

    /**
     * Without a database the throwable is only wrapped. Otherwise the status tooltip names the
     * document and its folder, and the message starts with "tellUser:".
     */
    private static RuntimeException createCrashException(AnnotatedPluginDocument doc, StatusIndicators.Indicator status, Throwable t) {
        DatabaseService dd = doc.getDatabase();
        if(dd==null) {
            return new RuntimeException(t);
        }
        String message = "The document called \"" + doc.getName() + "\" in folder \"" + dd.getFullPath() + "\" is causing the search indexer to crash; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;
        status.setToolTip(message + ", attaching this document to the support request, and then delete the document if you want your search index to be functional");
        return new RuntimeException("tellUser:" + message + ". Please submit this error report also. You can prevent this bug from happening again by deleting the document and then selecting 'File->Erase All Deleted Items'.", t);
    }

    /**
     * A document still in the local repository gives a failure reason, so its entry is kept and
     * retried. Any other document is treated as removed while it was being indexed, and null drops
     * its entry.
     */
    private String documentLoadFailure(String repositoryId, AnnotatedPluginDocument doc, String documentId, String message) {
        if(doc.isInLocalRepository()) {
            Logs.warning("failed to load internal document =" + doc.getName() + ", urn =" + doc.getURN() + " original ID =" + documentId + " message=" + message + " in " + repositoryId);
            return "Failed to index document '" + doc.getName() + "' in '" + repositoryId + "'. <br>Reason='" + message + "'";
        }
        else {
            Logs.warning("document removed while indexing failed to load internal document =" + doc.getName() + ", urn =" + doc.getURN() + " original ID =");
            return null;
        }
    }

    /**
     * Opens with create=false, adding to the existing index; the writer stays open until a flush,
     * a search or a rebuild closes it.
     */
    private void ensureIndexWriter() throws IOException {
        if (indexWriter == null) {
            indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), false, IndexWriter.MaxFieldLength.UNLIMITED);
        }
    }

    /**
     * Reads the searchable fields now, with a progress listener that cancels on shutdown. Each
     * field becomes its own Lucene document: a stored, untokenized ID, a stored but unindexed
     * location, and the analyzed, unstored value under the field's code. Every iterator returned
     * wraps the same underlying entry iterator, so the documents can be walked only once.
     */
    private Iterable<Document> createLuceneDocuments(final String documentId, final String repositoryId, final AnnotatedPluginDocument doc) throws IOException {
        final Iterator<? extends Map.Entry<DocumentField, ?>> it = doc.getSearchableFieldsAndValues(ProgressListener.forCancelable(new Cancelable() {
            public boolean isCanceled() {
                return shuttingDown;
            }
        })).entrySet().iterator();
        return new Iterable<Document>() {
            public Iterator<Document> iterator() {
                return new Iterator<Document>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Document next() {
                        Map.Entry<DocumentField, ?> fieldAndValue = it.next();
                        DocumentField field = fieldAndValue.getKey();
                        Document luceneDoc = new Document();
                        // Not analyzed, so deleteDocumentFromIndex can match the exact ID term and
                        // remove all the per-field documents of one repository document at once.
                        luceneDoc.add(new Field("ID", documentId, Field.Store.YES, Field.Index.NOT_ANALYZED));
                        // Stored only so it can be read back as the search result's location; it
                        // cannot be searched.
                        luceneDoc.add(new Field("location", repositoryId, Field.Store.YES, Field.Index.NO));
                        luceneDoc.add(new Field(field.getCode(), String.valueOf(fieldAndValue.getValue()), Field.Store.NO, Field.Index.ANALYZED));
                        // Registering as each document is produced keeps the field list up to date
                        // with what has actually been handed to the writer.
                        registerSearchableField(field);
                        return luceneDoc;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Closing the writer commits its changes to disk. The field list and the queue are saved only
     * while the index is healthy, so a broken index is never recorded as up to date.
     */
    private synchronized void flushIndex() {
        long start = System.currentTimeMillis();
        closeIndexReader();
        //close the index writer so that it flushes all changes to disk
        closeIndexWriter();

        if(!indexCorrupt.get()) {
            saveSearchableFields();
            savePendingQueue();
        }
        long end = System.currentTimeMillis();
        long duration = end-start;
        if(duration > 1000 ) {
            Logs.info("took " + duration + " milliseconds to flush repository index");
        }
    }

    /**
     * If close fails, the field is nulled before resetIndex runs; resetIndex calls this method
     * again, and the null check makes that inner call return at once. The index folder is then
     * deleted and the index marked corrupt.
     */
    private synchronized void closeIndexWriter() {
        if (indexWriter == null) {
            return;
        }
        try {
            indexWriter.close();
        }
        catch (IOException e) {
            Logs.warning("ignoring failure to close index writer. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexWriter = null;
            resetIndex();
        }
        indexWriter = null;
    }

    /**
     * Same close pattern as closeIndexWriter, with the same guard against re-entry through
     * resetIndex.
     */
    private synchronized void closeIndexSearcher() {
        if (indexSearcher == null) {
            return;
        }
        try {
            indexSearcher.close();
        }
        catch (IOException e) {
            Logs.warning("ignoring failure to close index searcher. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexSearcher = null;
            resetIndex();
        }
        indexSearcher = null;
    }

    /**
     * Same close pattern as closeIndexWriter; the field is nulled before resetIndex so the nested
     * close call returns at once.
     */
    private synchronized void closeIndexReader() {
        if (indexReader == null) {
            return;
        }
        try {
            indexReader.close();
        }
        catch (IOException e) {
            Logs.warning("ignoring failure to close index reader. This is probably due to an unexpected termination of Geneious on a prior occasion.");
            e.printStackTrace();
            indexReader = null;
            resetIndex();
        }
        indexReader = null;
    }

    /**
     * Deletes every Lucene document whose ID term matches, that is, all the per-field entries of
     * one repository document. A failure marks the index corrupt, although indexPendingEntry still
     * reports the removal as done.
     */
    private synchronized void deleteDocumentFromIndex(String documentId) {
        // Going to do some indexing.  We're synchronized so the indexSearcher (if it's open) won't get opened in another
        // thread (eg. by a search)
        synchronized (this) {
            closeIndexSearcher();
            closeIndexReader();

            if(indexCorrupt.get()) {
                return;
            }

            try {
                ensureIndexWriter();
                Term term = new Term("ID", documentId);
                indexWriter.deleteDocuments(term);
            }
            catch (IOException e) {
                indexCorrupt.set(true);
                ErrorUtilities.reportError("failed to delete entry from local repository index", e);
            }
        }
    }

    /**
     * Read without the queue lock, so the value may already be out of date when the caller sees
     * it.
     */
    public boolean isIndexingDocument() {
        return indexingDocument;
    }

    protected synchronized boolean shouldDeferSearch() {
        return false;
    }

    /**
     * Reading from XML accepts any element and reads nothing; writing it to XML always throws.
     */
    public static class DocumentTypeSearchField implements XMLSerializable {
        public Element toXML() {
            throw new RuntimeException("should not happen");
        }

        public void fromXML(Element element) throws XMLSerializationException {
        }
    }


    /**
     * Keyed by field code. Its monitor also guards searchableFieldsDirty and the listener list.
     */
    private final Map<String, DocumentField> searchableFields = new HashMap<String, DocumentField>();

    /**
     * Set when a field is added or replaced; saveSearchableFields writes the file only while it is
     * set.
     */
    private boolean searchableFieldsDirty = false;

    /**
     * Lucene IDs carrying this suffix are mapped back to their base document ID when results are
     * collected.
     */
    private static final String SUMMARY_SUFFIX = ".summary";
    private static final String SEARCHABLE_FIELDS_FILE = "searchableFields.XML";
    private static final String VERSION_FILE = "geneiousVersionWhenIndexRebuilt.txt";

    /**
     * A field with the same code and an equal definition changes nothing. A new or different
     * definition replaces the old one, marks the list dirty and notifies the listeners. Listeners
     * are copied inside the lock and called after it is released.
     */
    private void registerSearchableField(DocumentField field) {
        String fieldCode = field.getCode();
        List<SimpleListener> callListeners = new ArrayList<SimpleListener>();
        synchronized (searchableFields) {
            // check if we already have the field
            DocumentField oldField  = searchableFields.get(fieldCode);
            if(oldField!=null) {
                if((oldField.equals(field))) {
                    return;
                }
                else {
                    Logs.fine("New definition of field overides " + field + " replaces " + oldField);
                }
            }
            
            // see if fields have changed, if so put in list of fields to save, mark dirty so we will for sure save the fields later on.
            searchableFieldsDirty = true;
            searchableFields.put(fieldCode, field);
            callListeners.addAll(listeners.toList());
        }
        for (SimpleListener listener : callListeners) {
            listener.objectChanged();
        }
    }

    /**
     * The dirty flag is cleared before the write, so a write that fails is not retried until
     * another field change marks the list dirty again.
     */
    private void saveSearchableFields() {
        synchronized (searchableFields) {
            if(searchableFieldsDirty == false) {
                return;
            }
            Logs.fine("really save searchable fields");
            searchableFieldsDirty = false;
            Element root = new Element("searchableFields");

            for (DocumentField info : getSearchableFields()) {
                root.addContent(XMLSerializer.classToXML("field", info));
            }
            try {
                DirectoryRepository.saveXml(root, primaryDirectory, SEARCHABLE_FIELDS_FILE, null, Compression.NONE, ProgressListener.EMPTY);
            }
            catch (IOException e) {
                Logs.warning("failed to save searchable fields " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing or unreadable file leaves the map as it is. Each stored field is registered again,
     * which marks the list dirty, so the next flush rewrites the file; elements that cannot be
     * deserialized are printed and skipped.
     */
    private void loadSearchableFields() {
        synchronized (searchableFields) {
            searchableFieldsDirty = false;
            Element root;
            try {
                root = DirectoryRepository.loadXml(primaryDirectory, SEARCHABLE_FIELDS_FILE,
                        ProgressListener.EMPTY, Compression.NONE);
                if (root == null) {
                    return;
                }

            }
            catch (JDOMException e) {
                return;
            }
            catch (IOException e) {
                return;
            }

            for (Object child : root.getChildren()) {
                if (child instanceof Element) {
                    Element columnElement = ((Element) child);
                    try {
                        DocumentField info = XMLSerializer.classFromXML(columnElement, DocumentField.class);
                        registerSearchableField(info);
                    }
                    catch (XMLSerializationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A null listener or one already present (compared by identity) is ignored; listeners are held
     * only weakly.
     */
    public void addListener(SimpleListener listener) {
        boolean containsListener = false;
        synchronized (searchableFields) {
            for (SimpleListener l : listeners) {
                if(l == listener) {
                    containsListener = true;
                }
            }
            if (!containsListener && listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    private List<DocumentField> getSearchableFields() {
        synchronized (searchableFields) {
            return new ArrayList<DocumentField>(searchableFields.values());
        }
    }

    /**
     * Writes the running version into the version file; a failure is only logged, and later reads
     * then fall back to the oldest version.
     */
    private void recordIndexVersion(String version) {
        try {
            FileUtilities.writeTextToFile(new File(primaryDirectory.getPath(VERSION_FILE)), Geneious.getVersion());
        }
        catch (IOException e) {
            Logs.info("Failed to record Geneious version after building index");
        }
    }

    /**
     * A missing, unreadable or empty-content file yields "11.0.5", which callers treat as an old
     * index.
     */
    private String readIndexVersion() {
        final String FIRST_BAD_UNVERSIONED_VERSION = "11.0.5";//Intended for every version <= 11.0.5
        if (primaryDirectory.fileExists(VERSION_FILE)) {
            try {
                String result = FileUtilities.getTextFromFile(new File(primaryDirectory.getPath(VERSION_FILE)));
                return result == null ? FIRST_BAD_UNVERSIONED_VERSION : result;
            }
            catch (IOException e) {
                return FIRST_BAD_UNVERSIONED_VERSION;
            }
        }
        return FIRST_BAD_UNVERSIONED_VERSION;
    }

    /**
     * By the usual comparator sign, true when the recorded version is older than 11.1.0. For
     * example, no version file gives "11.0.5", which compares lower, so a rebuild is needed; a
     * recorded "11.1.0" compares equal and gives false.
     */
    boolean needsRebuildForVersion() {
        final String BAD_VERSION_INCLUSIVE_MIN = "11.1.0";
        return (com.nordedex.utilities.VersionComparator.compare(BAD_VERSION_INCLUSIVE_MIN, readIndexVersion()) > 0);
    }

    /**
     * Builds the advanced-search field list from the registered fields. Outside tests, fields that
     * the recorded index version cannot search yet are left out. Each field's value type picks the
     * allowed conditions; for example, an Integer field gets the six comparison and range
     * conditions, and an unrecognised type gets CONTAINS only.
     */
    public QueryField[] getQueryFields() {
        List<QueryField> fields = new ArrayList<QueryField>();
        Condition[] conditions;
        String indexVersion = readIndexVersion();
        for (DocumentField info : getSearchableFields()) {
            if(!info.isSearchableYet(indexVersion) &&  !TestGeneious.isRunningTest()) {
                continue;
            }
            Class valueType = (Class)info.getValueType();
            // The value type is read before the swap; the document-type field is then replaced by
            // the shared DocumentType constant, so the returned field is that constant.
            if (info.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                info = DocumentType.DOCUMENT_TYPE_FIELD;
            }

            if (valueType == String.class || valueType==URL.class) {
                if (info.isEnumeratedField()) {
                    conditions = new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL};
                }
                else {
                    conditions = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            }
            else if (valueType == Date.class) {
                conditions = new Condition[]{Condition.EQUAL, Condition.IN_RANGE, Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
            }
            else if (valueType == Integer.class || valueType==LongDisplayedAsBytes.class || valueType == Long.class) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }
            else if (Double.class == valueType || Percentage.class == valueType) {
                conditions = new Condition[]{Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }
            else if (valueType == Boolean.class) {
                conditions = new Condition[] { Condition.EQUAL };
            }
            else {
                conditions = new Condition[] { Condition.CONTAINS };
            }
            fields.add(new QueryField(info, conditions));
        }
        return fields.toArray(new QueryField[0]);
    }

    /**
     * Closes every handle, deletes the index folder and marks the index corrupt, so the next
     * search prompts for a rebuild. An I/O error while deleting is ignored, and the corrupt flag
     * is set regardless.
     */
    public synchronized void resetIndex() {
        try {
            closeIndexReader();
            closeIndexSearcher();
            closeIndexWriter();
            primaryDirectory.deleteDirectory(INDEX_FOLDER_NAME);
        } catch (IOException e) {
        }
        indexCorrupt.set(true);
    }

}
