/*
 * Runs local BLAST searches and turns their hits into full sequence documents. runSearch splits
 * the query selection into chunks and launches one BLAST run per chunk, with up to five attempts
 * each. It reads each run's XML output through a pipe into a task that collects hits or, when only
 * screening, hit indices that later become hit-list documents. retrieveHits expands chosen hits in
 * a chain of sources: a binary sequence file read at stored byte offsets when one exists,
 * otherwise a FASTA file (or one extracted with blastdbcmd), and finally NCBI. The shared list of
 * remaining documents shrinks at each stage, so each later stage only sees hits the earlier ones
 * could not supply.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.FetchMode;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseStore;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastHitUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastTask;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.IterationCounting;
import com.nordedex.plugins.ncbi.blast.ScreeningTask;
import com.nordedex.plugins.ncbi.blast.SearchOptions;
import com.nordedex.plugins.ncbi.blast.SearchProgress;
import com.nordedex.plugins.ncbi.blast.SearchStep;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseMissingException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;
import com.nordedex.plugins.ncbi.blast.DatabaseNamer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.parsing.BlastInputReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;
import org.jdom.JDOMException;

/**
 * Local BLAST store; the static counter is shared by every instance, while each retriever has its
 * own options manager.
 */
public class LocalBlastRetriever extends BlastDatabaseStore {
    /**
     * Number of queries sent to BLAST in one run; subclasses may override it, which changes the
     * chunking, the progress fractions and the offsets added to screening hit indices.
     */
    protected int getChunkSize() {
        return defaultChunkSize;
    }

    /**
     * Incremented when runSearch starts and decremented in its finally block, so the count drops
     * back even after exceptions, cancellation or an early return.
     */
    public static final AtomicInteger activeRetrievals = new AtomicInteger(0);// number of searches currently in progress

    /**
     * Total BLAST attempts per chunk, not extra retries: the attempt where retries equals 4
     * rethrows its failure.
     */
    private final static int maxAttempts = 5;
    private static final int defaultChunkSize = 10000;

    /**
     * Returned by getExtendedOptionsManager; one instance per retriever.
     */
    private final LocalOptionsManager optionsManager = new LocalOptionsManager();

    /**
     * Helper method for creating local blast services.
     *
     * @param service The service to create the retriever for.
     */
    protected LocalBlastRetriever(GeneiousService service) {
        // Passes the service on to the store superclass.
        super(service);
    }

    public LocalBlastRetriever() {
    }

    @Override
    public void runSearch(SequenceSelectionWithDocuments selection, SearchOptions searchOptions, BlastDatabase database, BlastProgram program, RetrieveCallback callback, int databaseSequenceCount, final boolean plurality, boolean searchOnly, final boolean isFromSequenceErrorService) throws DatabaseServiceException {
        // The increment sits inside the try, so the matching decrement in finally runs exactly
        // once per call.
        try {
            activeRetrievals.incrementAndGet();
            // number of queries returned per chunk, used for logging when vector screening
            final List<Integer> iterationCountElements = new ArrayList<Integer>();
            String blastVersion = null;

            // A cancel before any work throws at once; the finally block still decrements the
            // counter.
            if (callback.isCanceled()) throw new DocumentRetrievalCanceledException();

            SearchProgress overallProgress;
            // The cast requires local options; any other SearchOptions type fails here with a
            // ClassCastException.
            LocalBlastOptions options = (LocalBlastOptions) searchOptions;
            String databaseName = options.getDatabaseName();
            final Set<Integer> blastHitPrivateInts = new HashSet<Integer>(); // used for searching only. Keeps track of the hit query indices.
            final List<SequenceDocument> originalSequenceDocuments = selection.getSequences();
            int totalQueries = originalSequenceDocuments.size();

            int chunkSize = getChunkSize();
            overallProgress = new SearchProgress(searchOnly, callback);
            // With 25000 queries and a chunk size of 10000, chunks start at 0, 10000 and 20000 and
            // hold 10000, 10000 and 5000 queries; the Math.min keeps the last chunk from running
            // past the end. With zero queries the loop body never runs.
            for (int queryChunkStart = 0; queryChunkStart < totalQueries; queryChunkStart += chunkSize) {
                int[] chunkOfOriginalSequenceIndices = new int[Math.min(chunkSize, totalQueries - queryChunkStart)];
                for (int indexIntoRange = 0; indexIntoRange < chunkOfOriginalSequenceIndices.length; indexIntoRange++) {
                    chunkOfOriginalSequenceIndices[indexIntoRange] = queryChunkStart + indexIntoRange;
                }
                // Chunk indices are absolute positions in the full selection, so the sub-selection
                // holds the queries from queryChunkStart onward.
                SequenceSelectionWithDocuments rangeSelection = selection.subSelection(chunkOfOriginalSequenceIndices);


                // Each chunk owns a slice of overall progress proportional to its query count; in
                // the example above the slices start at 0, 0.4 and 0.8 with widths 0.4, 0.4 and
                // 0.2.
                final double overallStartProgressForChunk = queryChunkStart / (double) totalQueries;
                overallProgress.setChunkFraction(chunkOfOriginalSequenceIndices.length / (double) totalQueries);
                overallProgress.setChunkStart(overallStartProgressForChunk);
                int retries = 0;

                // Declared outside the retry loop so the outer catch and reportUnloadedHits see
                // the last run and task, and the finally block closes whichever pipe is current.
                SearchRun searchRun = null;
                PipedInputStream in = null;
                BlastTask searchTask = null;

                try {
                    // 95% of the chunk's progress goes to retrieving hits and 5% to collating.
                    CompositeProgressListener compositeProgress = new CompositeProgressListener(overallProgress, new double[]{.95, .05});
                    compositeProgress.beginSubtask("Retrieving hits");

                    try {
                        int blastNumHitsForTask = searchOptions.getMaxHits();

                        // Each attempt builds a fresh task and pipe, so a failed attempt's task
                        // and pipe are never reused.
                        while (retries < maxAttempts) {
                            searchTask = createSearchTask(program, searchOnly, databaseSequenceCount, databaseName, rangeSelection, overallProgress, compositeProgress, blastNumHitsForTask);
                            try {
                                in = new PipedInputStream();// we write to this pipe from the reader, and have the inputStream read from the pipe in parallel
                                // The step created next reads the same pipe that the run was given
                                // and parses the BLAST output into the task.
                                searchRun = runBlastSearch(options, options.getExecutableLocation(), overallProgress, in, rangeSelection, searchTask);
                                SearchStep readAndProcessOutputStep = createBlastSearchTask(in);
                                readAndProcessOutputStep.execute(searchTask, null, overallProgress);
                                // For IterationCounting tasks during vector screening, the number
                                // of query results returned is recorded per chunk and checked
                                // against the chunk's query count.
                                if (isVectorScreening() && searchTask instanceof IterationCounting) {
                                    int numQueriesBackForChunk = ((IterationCounting) searchTask).getIterationCount();
                                    iterationCountElements.add(numQueriesBackForChunk); // used in logging
                                    // The warning is logged on each attempt whose returned count
                                    // differs from the chunk size, with the chunk start and
                                    // attempt number.
                                    if ((numQueriesBackForChunk != chunkOfOriginalSequenceIndices.length) || (chunkOfOriginalSequenceIndices.length > chunkSize)) {
                                        Logs.warning("Blast number of query returns from chunk = " + numQueriesBackForChunk + ", but query chunk size = " + chunkOfOriginalSequenceIndices.length + ", chunk start = " + queryChunkStart + ", attempt = " + retries);
                                    }

                                }
                                // Only a non-null version overwrites the earlier one, so the last
                                // chunk that reported a version wins.
                                if (searchRun.getBlastVersion() != null) {
                                    blastVersion = searchRun.getBlastVersion();
                                    Logs.info("Blast version was: " + blastVersion);
                                }
                                break; // break out of the retry loop we successfully ran with no exceptions
                            } catch (DocumentRetrievalCanceledException e) {
                                // Cancellation ends the whole search quietly: no hit-list
                                // documents are added and no screening log is written. The finally
                                // blocks still close the pipe and decrement the counter.
                                GeneralUtilities.attemptClose(in);
                                return;
                            } catch (DatabaseServiceException e) {
                                // Only the fifth attempt rethrows. Earlier failures close the pipe
                                // and try again with a progress object prepared for a retry; since
                                // overallProgress is reassigned, later chunks and finish use that
                                // retry version.
                                if (retries == maxAttempts - 1) {
                                    throw e;
                                }
                                retries++;
                                GeneralUtilities.attemptClose(in);

                                //Do something funky with the progress
                                overallProgress = overallProgress.forRetry();
                            }
                        }

                        // Reached only after a successful attempt, since the loop otherwise
                        // returns or throws.
                        compositeProgress.beginSubtask("Collating documents");

                        if (searchOnly) {
                            // The cast holds because createSearchTask returns a ScreeningTask
                            // whenever searchOnly is set. Hit indices are relative to the chunk,
                            // so they are shifted to absolute query positions: index 3 in the
                            // chunk starting at 10000 becomes 10003. The set drops duplicates.
                            ScreeningTask screeningTask = (ScreeningTask) searchTask;
                            for (Integer hitIndex : screeningTask.getHitIndices()) {
                                blastHitPrivateInts.add(hitIndex + queryChunkStart);
                            }
                        }
                    } catch (DatabaseServiceException e) {
                        // Only exit loop if searchRun is null (an error ocurred running BLAST) or we were canceled.
                        if (searchRun == null || searchRun.isCanceled()) throw e;
                    }

                    // When a DatabaseServiceException escapes the retry loop but a run exists and
                    // was not canceled, it is swallowed and the chunk still reports what was
                    // loaded. searchRun can't be null here, because a null run causes the rethrow
                    // above.
                    reportUnloadedHits(overallProgress, searchRun, searchTask);
                } catch (DatabaseMissingException e) {
                    // Handled per chunk: when the exception asks to delete files,
                    // handleMissingDatabase returns and the loop moves on to the next chunk;
                    // otherwise it throws and ends the search.
                    handleMissingDatabase(e);
                } finally {
                    // Closes the last attempt's pipe whether the chunk succeeded, failed or hit a
                    // missing database.
                    GeneralUtilities.attemptClose(in);
                }

            }
            // Progress is finished only after every chunk has run; a cancel returns before this
            // point.
            overallProgress.finish();

            if (searchOnly) {
                DefaultSequenceListDocument containedAndOverlapping;
                DefaultSequenceListDocument neighbouring;
                try {
                    // Both calls use the same absolute hit indices over the full selection; the
                    // boolean flag is the only difference between them.
                    containedAndOverlapping = DatabaseNamer.createHitListDocument(blastHitPrivateInts, selection, true);
                    neighbouring = DatabaseNamer.createHitListDocument(blastHitPrivateInts, selection, false);
                } catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }

                for (DefaultSequenceListDocument document : new DefaultSequenceListDocument[]{containedAndOverlapping, neighbouring}) {
                    // A list is skipped when it is null or holds no sequences of either type, so
                    // the callback only receives non-empty lists.
                    if (document == null || (document.getAminoAcidSequences().size() + document.getNucleotideSequences().size()) <= 0) continue;

                    callback.add(document, null);
                }

            }

            if (isVectorScreening()) { // log about the result for vector screening
                int totalQueriesReturnedFromBlastChunking = com.nordedex.utilities.i.a(iterationCountElements);
                // The value computed from the per-chunk counts is compared with the number of
                // queries. On a mismatch the per-chunk counts are logged 25 per line, so 60 chunks
                // give lines of 25, 25 and 10 counts.
                if (totalQueriesReturnedFromBlastChunking != totalQueries) {
                    Logs.warning("Vector Screening: total number of iteration elements was " + totalQueriesReturnedFromBlastChunking + " but num queries was " + totalQueries + ". Iteration elements by chunk were:");
                    for (int i = 0, size = iterationCountElements.size(); i < size; i += 25) {
                        Logs.warning("   " + iterationCountElements.subList(i, Math.min(i + 25, size)));
                    }
                    if (blastVersion != null) {
                        Logs.warning("And blast version was " + blastVersion);
                    }
                }
            }
        } finally {
            activeRetrievals.decrementAndGet();
        }

    }

    /**
     * Handle DatabaseMissingExceptions by reloading the local BLAST databases.
     *
     * @param e The exception
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          unless the exception asks to delete the database files
     */
    private static void handleMissingDatabase(DatabaseMissingException e) throws DatabaseServiceException {
        // Read first because it alone decides whether the exception becomes a user-facing error.
        boolean askToDeleteFiles = e.askToDeleteFiles();
        // The service is looked up by its registered name and cast. The refresh and the child
        // update run before the decision, so they happen in both outcomes.
        final LocalBlastServices blastService = (LocalBlastServices) PluginUtilities.getGeneiousService("Custom BLAST");

        blastService.refreshDatabases();
        blastService.updateChildServices();

        Logs.warning("BLAST database went missing: " + e.getMessage());
        // When files should be deleted the method returns normally and the caller continues;
        // otherwise the user gets an HTML message asking to reselect the database.
        if (!askToDeleteFiles) {
            throw new DatabaseServiceException(e, "<html><b>It looks like the database you attempted to BLAST has gone missing.</b><br/><br/>An external process may have modified the databases inside the data directory of Local BLAST since the Local BLAST service was initialized. Geneious will attempt to reload the databases.<br/><br/>Please try re-selecting the database and searching again.</html>", false);
        }
    }

    private BlastTask createSearchTask(BlastProgram program, boolean searchOnly, int databaseSequenceCount, String databaseName, SequenceSelectionWithDocuments rangeSelection, SearchProgress overallProgress, CompositeProgressListener compositeProgress, int blastNumHitsForTask) {
        ProgressListener progressListener = overallProgress.createTaskListener(compositeProgress);
        // In screening mode the task collects hit indices. Otherwise a BlastSearchTask loads hits
        // up to the configured maximum, given the database name, program and this retriever.
        if (searchOnly) {
            return new ScreeningTask(overallProgress, progressListener);
        }
        return new BlastSearchTask(overallProgress,
                progressListener, blastNumHitsForTask, databaseSequenceCount, "Load", rangeSelection, databaseName, program, this);
    }

    private static SearchRun runBlastSearch(LocalBlastOptions options, File executableLocation, RetrieveCallback callback, PipedInputStream in, final SequenceSelectionWithDocuments rangeSelection, BlastTask searchStep) throws DatabaseServiceException {
        // The overall progress object serves as the run's callback; launch starts the run, and the
        // caller reads its output from the same pipe.
        SearchRun searchRun = new SearchRun(options, executableLocation, rangeSelection.getSequences(), callback, in, searchStep);
        searchRun.launch();
        return searchRun;
    }

    /**
     * @param in The input stream containing output XML from a Blast Run
     * @return a SearchStep whose perform method will read the input stream and forward the hits into the callback
     */
    public static SearchStep createBlastSearchTask(final InputStream in) {
        // The reader is created once, when the step is built, and wraps the stream for a single
        // parse.
        final BlastInputReader inputReader = new BlastInputReader(in);
        return new SearchStep(1, "Running BLAST Search", false) {
            @Override
            public String getFailureMessage(String path) {
                return "Failed to read input";
            }

            @Override
            protected void perform(h helper, BlastTask task,
                                   String executionArguments, RetrieveCallback callback)
                    throws IOException, JDOMException, DatabaseServiceException {
                try {
                    // Parses with the task's hit limit, passing the task and helper along; when
                    // the callback wasn't canceled, both caught exception types propagate to the
                    // step's caller.
                    inputReader.parse(executionArguments, task.getHitLimit(), task, helper);
                } catch (JDOMException ex) {
                    // Close pipes to cause error, which we don't need because we canceled.  Ignore.
                    if (!callback.isCanceled()) throw ex;
                } catch (DatabaseServiceException ex) {
                    if (!callback.isCanceled()) throw ex;
                }
            }
        };
    }

    /**
     * If blast hits cannot be fully loaded into memory either due to size constraints or nasty fractured alignments, we
     * want to return the most useful feedback possible to the user
     *
     * @param callback
     * @param searchRun
     * @param searchTask
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     */
    private static void reportUnloadedHits(RetrieveCallback callback, SearchRun searchRun, BlastTask searchTask) throws DatabaseServiceException {
        // finish is called first and unconditionally, so searchRun must not be null. The warning
        // is issued only when the task returns a non-null incomplete-hit message.
        searchRun.finish();
        if (searchTask != null) {
            String incompleteHitMessage = searchTask.getIncompleteHitMessage(false);
            if (incompleteHitMessage != null) {
                callback.issueWarning(incompleteHitMessage, "Not All Hits Loaded");
            }
        }

    }

    /**
     * Retrieves the full sequences for the given hits, from the local database files or else from NCBI.
     *
     * @param program
     * @param hits
     * @param callback
     * @param terms
     * @throws DatabaseServiceException
     */
    @Override
    public void retrieveHits(BlastProgram program, AnnotatedPluginDocument[] hits, RetrieveCallback callback, URN[] terms) throws DatabaseServiceException {
        // Fields are set even when hits is empty; in that case nothing else happens.
        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        if (hits.length > 0) {
            List<AnnotatedPluginDocument> remainingDocuments = new ArrayList<AnnotatedPluginDocument>();
            remainingDocuments.addAll(Arrays.asList(hits));
            // Only the first hit decides the database for the whole batch. Its blast hit's
            // database name wins over the raw field value, which is kept when no blast hit is
            // found.
            PluginDocument firstHit = hits[0].getDocumentOrThrow(DatabaseServiceException.class);
            String databaseName = (String) firstHit.getFieldValue(AbstractBlastHitDocument.DATABASE_FIELD.getCode());
            AbstractBlastHitDocument blastDoc = BlastHitUtilities.getBlastHit(firstHit);
            if (blastDoc != null) {
                databaseName = blastDoc.getDatabaseName();
            }

            // If a binary sequence file exists for the database, every hit is read by byte offset;
            // otherwise the FASTA, blastdbcmd and NCBI chain is used.
            if (DatabaseManager.hasGeneiousDatabase(databaseName, program.databaseSequenceType)) {
                retrieveFromDatabase(program, callback, remainingDocuments, databaseName);
            } else {
                retrieveHitDocuments(program, callback, remainingDocuments, databaseName);
            }
        }
    }

    /**
     * Get a hit from local BLAST.
     *
     * @param hitDocument the local BLAST hit
     * @param databaseName the name of the local blast database to search
     */
    void loadHitFromDatabase(BlastProgram program, LocalBlastHitDocument hitDocument, String databaseName) throws HitRetrievalException {
        try {
            // The hit's stored database position is a byte offset into the binary sequence file.
            SequenceDocument hit = readSequenceFromDatabase(databaseName, hitDocument.getDatabasePosition(), program.databaseSequenceType);
            FetchMode fetchMode = hitDocument.getFetchMode();
            DefaultSequenceDocument mergedResult = hitDocument.createSequenceDocument(1);
            final List<? extends DocumentField> displayableFields = hit.getDisplayableFields();
            if (displayableFields != null) {
                List<DocumentField> fields = new ArrayList<DocumentField>();
                fields.addAll(displayableFields);
                // Blast-specific fields and the molecule type are dropped from the stored
                // sequence's field list, so only its other fields are copied onto the result with
                // the stored sequence's values.
                fields.removeAll(AbstractBlastHitDocument.getBlastFields());
                fields.remove(DocumentField.MOLECULE_TYPE_FIELD);
                for (DocumentField field : fields) {
                    mergedResult.addDisplayableField(field);
                    mergedResult.setFieldValue(field.getCode(), hit.getFieldValue(field.getCode()));
                }
            }
            mergedResult.setDescription(hit.getDescription());
            // The database field is set from the name passed in, not copied from the stored
            // sequence.
            mergedResult.setFieldValue(AbstractBlastHitDocument.DATABASE_FIELD, databaseName);

            BlastHitUtilities.copyHitAnnotations(hit, mergedResult, fetchMode, hitDocument);


        } catch (IOException e) {
            // I/O failures become a HitRetrievalException that names the hit and its byte
            // position.
            throw new HitRetrievalException(hitDocument.getName(), "Failed to load annotations from database at position " + hitDocument.getDatabasePosition() + ": " + e.getMessage(), true, false);
        }
    }


    private SequenceDocument readSequenceFromDatabase(String databaseName, Long hitIndex, SequenceType sequenceType) throws IOException {
        // Try-with-resources closes both the file and the stream even when readSequence throws;
        // the 64-byte buffer keeps each lookup to a small read after the seek.
        try (RandomAccessFile raf = new RandomAccessFile(DatabaseManager.getGeneiousDatabaseFile(databaseName, sequenceType), "r")) {
            raf.seek(hitIndex);

            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64))) {
                return DataInputOutputUtilities.readSequence(dis);// jump to the hit's position in the file and read out the sequence
            }
        }
    }

    private void retrieveFromDatabase(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> remainingDocuments, String databaseName) throws DatabaseServiceException {
        try {
            for (AnnotatedPluginDocument document : remainingDocuments) {
                // The cast assumes every hit in this branch is a LocalBlastHitDocument; any other
                // hit class fails with a ClassCastException.
                LocalBlastHitDocument hit = (LocalBlastHitDocument) BlastHitUtilities.getBlastHit(document.getDocumentOrThrow(DatabaseServiceException.class));
                Long hitIndex = hit.getDatabasePosition();
                // An editable copy is made because the database field and the hit annotation are
                // added to it.
                DefaultSequenceDocument sequenceCopyEditable = SequenceUtilities.createSequenceCopyEditable(readSequenceFromDatabase(databaseName, hitIndex, program.databaseSequenceType));
                sequenceCopyEditable.setFieldValue(AbstractBlastHitDocument.DATABASE_FIELD, databaseName); // Make sure the BLAST database field is set properly or we get in trouble.
                FetchMode fetchMode = hit.getFetchMode();
                SequenceAnnotation hitAnnotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                // The annotation uses the stored hit start and end and is added before
                // extractHitRegion trims the sequence.
                hitAnnotation.addInterval(new SequenceAnnotationInterval(fetchMode.getHitStart(), fetchMode.getHitEnd()));
                sequenceCopyEditable.addSequenceAnnotation(hitAnnotation);
                DefaultSequenceDocument outputDocument = extractHitRegion(sequenceCopyEditable, hit);
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(outputDocument);
                // Score, hit start and hit end are passed to the callback as search-result fields
                // alongside the document.
                Map<String, Object> searchResultFieldsToAdd = new HashMap<String, Object>();
                searchResultFieldsToAdd.put(AbstractBlastHitDocument.SCORE_FIELD.getCode(), hit.getScore());
                searchResultFieldsToAdd.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), hit.getFetchMode().getHitStart());
                searchResultFieldsToAdd.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), hit.getFetchMode().getHitEnd());
                // A true return from add is treated as a cancel request and ends retrieval by
                // exception.
                if (callback.add(apd, searchResultFieldsToAdd)) {
                    throw new DocumentRetrievalCanceledException();
                }
            }
            // The list is cleared only after every document was added, leaving nothing for other
            // sources.
            remainingDocuments.clear();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
        }
    }

    private DefaultSequenceDocument extractHitRegion(DefaultSequenceDocument document, AbstractBlastHitDocument hitDocument) {
        // A flanking length of -1 keeps the whole sequence; otherwise the hit is trimmed with the
        // flank on each side. A hit given as 120 to 100 with a flank of 50 on a 1000-long sequence
        // gives 0-based start 99 and exclusive end 120, so the interval is 49 to 170; a flank of
        // 200 clamps the start at 0.
        if (hitDocument.getFlankingLength() != -1) {
            FetchMode fetchMode = hitDocument.getFetchMode();
            int hitStart = Math.min(fetchMode.getHitStart(), fetchMode.getHitEnd()) - 1; // 1-based to 0-based
            int hitEnd = Math.max(fetchMode.getHitStart(), fetchMode.getHitEnd()) - 1 + 1; // inc to exclusive
            Interval trimmedHit = new Interval(
                    Math.max(0, hitStart - hitDocument.getFlankingLength()),
                    Math.min(document.getSequenceLength(), hitEnd + hitDocument.getFlankingLength())
            );
            // The extracted copy keeps the original name and is forced to be a
            // DefaultSequenceDocument, which the cast below relies on.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{
                    trimmedHit
            });
            extractionOptions.setMustGenerateDefaultSequenceDocument(true);
            extractionOptions.setOverrideName(document.getName());
            document = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(document, extractionOptions);
        }
        return document;
    }

    private void downloadFromNcbi(RetrieveCallback callback, List<AnnotatedPluginDocument> remainingDocuments) throws DatabaseServiceException {
        // Hits without an accession are collected instead of failing at once, so all the others
        // are still fetched before the error.
        List<AnnotatedPluginDocument> problemDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : remainingDocuments) {
            PluginDocument pluginDocument = document.getDocumentOrNull();
            AbstractBlastHitDocument hit = BlastHitUtilities.getBlastHit(pluginDocument);
            // A document with no blast hit can't be handled at all and stops the loop with an
            // IllegalStateException.
            if (hit == null) {
                String pdClassName = pluginDocument == null ? "null" : pluginDocument.getClass().getSimpleName();
                throw new IllegalStateException("Could not retrieve the full blast hit from NCBI for document " + document.getName() + ". APD was: " + document.getDocumentType() + ", PD was: " + pdClassName);
            }
            if (hit.getAccession().isEmpty()) {
                problemDocuments.add(document);
                continue;
            }
            // Each hit is fetched from NCBI in its own call, with an empty URN array.
            com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.HitDocumentRetriever.retrieve(new AbstractBlastHitDocument[]{hit}, callback, new URN[0], false);
        }

        if (!problemDocuments.isEmpty()) {
            // The message counts the failures: three problems read '3 documents', while one reads
            // 'The document'.
            boolean multipleDocuments = problemDocuments.size() > 1;
            Logs.warning("Tried to download " + problemDocuments.size() + " document" + (multipleDocuments ? "s" : "") + " which have no NCBI Accession");
            throw new DatabaseServiceException("<html><b>Unable to retrieve documents from NCBI</b><br/><br/>" +
                    (multipleDocuments ? problemDocuments.size() + " documents" : "The document") + " couldn't be downloaded from NCBI due to missing accession numbers.</html>", false);
        }
    }

    private void retrieveHitDocuments(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> remainingDocuments, String databaseName) throws DatabaseServiceException {
        // The FASTA file beside the database is tried first. When it doesn't exist, blastdbcmd
        // extracts the needed entries into a temp file; a null from that step leaves databaseFile
        // null, which the check below allows for.
        String path = DatabaseManager.getFastaFilePath(databaseName, program.databaseSequenceType);

        File databaseFile = new File(path);

        if (!FileUtilities.exists(databaseFile)) {
            String fileLocation = DatabaseManager.getBlastDatabasePath(databaseName, program.databaseSequenceType);
            if (fileLocation != null) {
                File fastaFile = new File(fileLocation);
                fastaFile = extractFastaWithBlastdbcmd(callback, fastaFile, remainingDocuments);
                databaseFile = fastaFile;
            }
        }

        if (databaseFile != null && FileUtilities.exists(databaseFile)) {
            // Matched documents are removed from remainingDocuments as they load, so only
            // unmatched ones reach the NCBI steps.
            retrieveFromFastaFile(program, callback, remainingDocuments, databaseFile);
        }

        String enableFetchFromNCBI = com.nordedex.utilities.c.a("enable-ncbi-webservices");

        // Only the exact string "false" blocks web fetches; a null or any other value allows them.
        boolean disabledWebServices = enableFetchFromNCBI != null && enableFetchFromNCBI.equals("false");

        // Documents still unmatched while web fetching is blocked end in an error instead of a
        // download.
        if(remainingDocuments.size() > 0 && disabledWebServices){
            throw new DatabaseServiceException("<html><b>Unable to retrieve full document</b><br/><br/>Tried to fetch document from NCBI but use of NCBI webservices was disabled.</html>", true);
        }

        if (remainingDocuments.size() > 0) {
            downloadFromNcbi(callback, remainingDocuments);
        }

    }

    private void retrieveFromFastaFile(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> remainingDocuments, File databaseFile) throws DatabaseServiceException {
        BufferedReader bufferedReader = null;
        try {
            // The FASTA is scanned once from top to bottom; between records, currentLine holds the
            // next unread header or null.
            bufferedReader = new BufferedReader(new FileReader(databaseFile));
            String currentLine = bufferedReader.readLine();
            // An empty file returns without reading anything; the finally block still closes the
            // reader.
            if (currentLine != null) {
                while (true) {

                    // Lines before the first header are skipped.
                    while (currentLine != null && !currentLine.startsWith(">")) {
                        currentLine = bufferedReader.readLine();
                    }
                    if (currentLine == null) {
                        return;
                    }
                    if (currentLine.startsWith(">")) {
                        // Cancellation is checked once per header.
                        if (callback.isCanceled()) {
                            throw new DocumentRetrievalCanceledException();
                        }

                        // The header text after '>' is trimmed and matched against the names and
                        // descriptions of the remaining documents.
                        String query = currentLine.substring(1).trim();

                        List<AnnotatedPluginDocument> hitDocuments = matchDocuments(remainingDocuments, query, false);
                        StringBuilder builder;
                        // Unmatched records are skipped line by line up to the next header.
                        if (hitDocuments.size() == 0) {
                            do {
                                currentLine = bufferedReader.readLine();
                            } while (currentLine != null && !currentLine.startsWith(">"));
                        } else {
                            builder = new StringBuilder();
                            // Sequence lines are joined without separators until the next header
                            // or end of file, leaving currentLine on that header.
                            while (true) {
                                currentLine = bufferedReader.readLine();

                                if (currentLine == null || currentLine.startsWith(">")) {
                                    break;
                                }
                                builder.append(currentLine);
                            }
                            String sequence;

                            try {
                                sequence = builder.toString();
                                // Residues are checked against the database's sequence type, and
                                // one bad record fails the whole retrieval. An out-of-memory error
                                // while building or checking a huge sequence becomes a service
                                // exception.
                                String charError = SequenceUtilities.containsInvalidResidues(sequence, program.databaseSequenceType, false, false);
                                if (charError != null) {
                                    String error = "Blast database contains fasta file (" + databaseFile + ") for sequence '" + query + "' has invalid residues: " + charError;
                                    throw new DatabaseServiceException(error, false);
                                }
                            } catch (OutOfMemoryError e) {
                                throw new DatabaseServiceException(e, e.getMessage(), false);
                            }

                            // Several documents can match one header; each gets its own document
                            // built from the same sequence text.
                            for (AnnotatedPluginDocument hit : hitDocuments) {
                                AbstractBlastHitDocument hitDocument = BlastHitUtilities.getBlastHit(hit.getDocumentOrThrow(DatabaseServiceException.class));

                                FetchMode fetchMode = hitDocument.getFetchMode();
                                SequenceAnnotation hitAnnotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                                hitAnnotation.addInterval(new SequenceAnnotationInterval(fetchMode.getHitStart(), fetchMode.getHitEnd()));

                                Map<String, Object> searchResultFieldsToAdd = new HashMap<String, Object>();
                                searchResultFieldsToAdd.put(AbstractBlastHitDocument.SCORE_FIELD.getCode(), hitDocument.getScore());
                                searchResultFieldsToAdd.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), hitDocument.getFetchMode().getHitStart());
                                searchResultFieldsToAdd.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), hitDocument.getFetchMode().getHitEnd());

                                // Name, creation date and description come from the hit document,
                                // and the sequence class follows the program's database type.
                                Date creationDate = hit.getCreationDate();
                                String downloadedFrom = hit.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                                String name = hit.getName();
                                DefaultSequenceDocument document;
                                if (program.databaseSequenceType == SequenceType.AMINO_ACID) {
                                    document = new DefaultAminoAcidSequence(name, downloadedFrom, sequence, creationDate);
                                } else {
                                    document = new DefaultNucleotideSequence(name, downloadedFrom, sequence, creationDate);
                                }
                                document.addSequenceAnnotation(hitAnnotation);
                                document = extractHitRegion(document, hitDocument);
                                // A true return from add is treated as a cancel; the reader is
                                // closed before throwing, and the finally block tries to close it
                                // again.
                                if (callback.add(document, searchResultFieldsToAdd)) {
                                    bufferedReader.close();
                                    throw new DocumentRetrievalCanceledException();
                                }

                            }

                        }

                        // Matched documents are dropped so a later record with the same header
                        // can't match them again; the first matching record in the file wins.
                        remainingDocuments.removeAll(hitDocuments);
                        // End of file after a record ends the scan; otherwise the loop continues
                        // with the header already in currentLine.
                        if (currentLine == null) {
                            return;
                        }

                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own message with the absolute path; other I/O errors are
            // wrapped with their message.
            throw new DatabaseServiceException("Could not find the database file: \n" + databaseFile.getAbsolutePath(), false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(bufferedReader);

        }

    }

    private File extractFastaWithBlastdbcmd(RetrieveCallback callback, File fastaFile, List<AnnotatedPluginDocument> remainingDocuments) {
        File tempOutputFile;
        try {
            // Every failure before or while running the command returns null, which the caller
            // treats as no FASTA file.
            tempOutputFile = File.createTempFile("fastaFromDb_", "out");
        } catch (IOException e) {
            Logs.warning("Could not create temp file to store fasta sequences");
            return null;
        }
        List<String> sequenceIDs = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : remainingDocuments) {
            // Entry IDs are the first space-separated word of each document name, so 'AB123 sample
            // sequence' gives 'AB123'; all IDs go into one comma-joined -entry argument.
            sequenceIDs.add(doc.getName().split(" ")[0]);
        }
        // The tool is looked for in the BLAST bin directory, with .exe added on Windows.
        File executable = new File(DatabaseManager.getBlastBinDirectory(), "blastdbcmd" + (SystemUtilities.isWindows() ? ".exe" : ""));
        if (!FileUtilities.exists(executable)) {
            return null;
        }
        String[] command = new String[]{
                executable.getPath(),
                "-db",
                fastaFile.getPath(),
                "-out",
                tempOutputFile.getPath(),
                "-entry",
                StringUtilities.join(",", sequenceIDs)

        };

        // Counts stderr lines; both streams are also written to the info log.
        final AtomicInteger errorCount = new AtomicInteger(0);

        Execution execution = new Execution(command, callback, new Execution.OutputListener() {
            @Override
            public void stdoutWritten(String line) {
                Logs.info(line);
            }

            @Override
            public void stderrWritten(String line) {
                Logs.info(line);
                errorCount.incrementAndGet();
            }
        }, (String) null, false);

        if (TestGeneious.isRunningTest()) { //if we are running tests, we need to get the db location fixed as the working directory
            execution.setWorkingDirectory(DatabaseManager.getBlastDatabasePath("testWorkingDir", SequenceType.NUCLEOTIDE));
        }

        int exitCode;
        try {
            exitCode = execution.execute();
        } catch (InterruptedException e) {
            Logs.warning(e.toString());
            return null;
        } catch (IOException e) {
            Logs.warning(e.toString());
            return null;
        }
        // A zero exit returns the temp file. A non-zero exit returns null only when nothing was
        // written to stderr; with stderr output the temp file is still returned, and the caller
        // uses it if it exists.
        if (exitCode != 0) {
            Logs.warning("Error code " + exitCode + " ; Can't get sequence from preformatted DB: " + fastaFile.getPath());
            if (errorCount.get() == 0) {
                return null;
            }
        }
        fastaFile = tempOutputFile;
        return fastaFile;
    }

    /**
     * This finds documents in a list whose name or descriptions match the input query.
     *
     * @param documents the documents to search
     * @param query     the fasta header to match
     * @param strict    if true, only an exact name match counts
     * @return the matching documents
     * @throws DatabaseServiceException
     */
    private List<AnnotatedPluginDocument> matchDocuments(List<AnnotatedPluginDocument> documents, String query, boolean strict) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> hitDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            String docDescription = doc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
            if(strict){
                if(query.equals(doc.getName())){
                    hitDocuments.add(doc);
                }
            }
            else {
                // Non-strict matching accepts the header when it equals the description, the
                // description minus one trailing period, or name plus space plus description, or
                // when it contains both the trimmed name and the period-stripped description. For
                // name 'seq1' and description 'Test sequence.', the headers 'Test sequence', 'seq1
                // Test sequence.' and 'seq1 Test sequence' all match.
                String adjustedDocDescription = StringUtils.removeEnd(docDescription.trim(), ".");
                String nameAndDescription = doc.getName().trim() + " " + docDescription.trim();
                if (query.equals(docDescription) || query.equals(adjustedDocDescription) || query.equals(nameAndDescription) || (query.contains(doc.getName().trim()) && query.contains(adjustedDocDescription))) {
                    hitDocuments.add(doc);
                }
            }
        }
        return hitDocuments;
    }


    /**
     * Finds the index of the hit that matches the given document.
     *
     * @param annotatedPluginDocument the document to look for
     * @param hits                    the hits to search
     * @return the index of the matching hit, or -1 if none matches
     */
    @Override
    protected int getHitIndex(AnnotatedPluginDocument annotatedPluginDocument, AnnotatedPluginDocument[] hits) {
        // A document that isn't loaded gives -1 right away; a loaded one that isn't a
        // SequenceDocument would fail the cast.
        SequenceDocument seq = (SequenceDocument) annotatedPluginDocument.getDocumentOrNull();
        if (seq == null) {
            return -1;
        }
        // The document's name is matched first against each hit's name plus a sequence check, then
        // against the alignment or sequence name inside a combined hit document; the first hit
        // that matches either way wins.
        String downloadedFrom = annotatedPluginDocument.getName();
        List<String> hitNames = new ArrayList<String>();
        for (int i = 0; i < hits.length; i++) {
            hitNames.add(hits[i].getName());
            if (hits[i].getName().equals(downloadedFrom) && BlastHitUtilities.matchesHit(seq, hits[i])) {
                return i;
            }
            if(hits[i].getDocumentOrNull() instanceof CombinedAlignmentAndSequenceDocument){
                CombinedAlignmentAndSequenceDocument combinedDoc = (CombinedAlignmentAndSequenceDocument) hits[i].getDocumentOrNull();
                if (combinedDoc.getAlignmentDocument().getName().equals(downloadedFrom) || combinedDoc.getSequenceDocument().getName().equals(downloadedFrom)) {
                    return i;
                }
            }
        }
        // When nothing matched, every hit name has been collected for the warning.
        Logs.warning("No matching summary found for " + downloadedFrom + " in " + StringUtilities.join(", ", hitNames));
        return -1;
    }

    /**
     * Sequence Search retrieval
     *
     * @param databaseName  the name of the hit database to retrieve
     * @param callback      the callback to add the query documents to
     * @param sequenceType the molecule type of the expected sequences.
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if fails for any reason
     */
    @Override
    public void retrieveDatabaseSequences(String databaseName, RetrieveCallback callback, SequenceType sequenceType) throws DatabaseServiceException {
        if (DatabaseManager.hasGeneiousDatabase(databaseName, sequenceType)) {
            try (RandomAccessFile raf = new RandomAccessFile(DatabaseManager.getGeneiousDatabaseFile(databaseName, sequenceType), "r");
                 DataInputStream dis = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64))) {
                // Records are read back to back from the start of the binary file. readSequence
                // throws EOFException at the end, which is the only normal way out of the loop;
                // each sequence is added with no extra fields, and the return of add is ignored.
                while (true) {
                    SequenceDocument sequence = DataInputOutputUtilities.readSequence(dis);
                    Map<String, Object> fieldValues = Collections.emptyMap();
                    callback.add(sequence, fieldValues);
                }
            } catch (EOFException e) {
                //That's ok, we've reached the end of the file
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Failed to read from geneious database file: " + DatabaseManager.getGeneiousDatabaseFile(databaseName, sequenceType), false);
            }
        } else {
            // Without a binary sequence file there is nothing to stream, so this call is refused
            // outright.
            throw new IllegalStateException("This service does not support direct retrieval; use sequenceSearch");
        }
    }


    @Override
    public BlastExtendedOptionsManager getExtendedOptionsManager() {
        return this.optionsManager;
    }

    @Override
    protected String getNameSuffix() {
        return "";
    }

    @Override
    public String getFilePrefix() {
        return "localblast_";
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getServiceHelp(BlastProgram program, List<BlastDatabase> dbs) {
        // The help text is HTML: an intro built from the program's name and description, then one
        // bold entry per database; an empty list leaves only the heading.
        String intro = "The <b>" + program.programName + "</b> service " + program.description + "<br><br>\n" +
                "Like all local blast services, " + program.programName + " allows you to submit a sequence to a local BLAST database.<br><br>\n";
        String dbsDescription = "<h2>Available databases</h2>";
        for (BlastDatabase db : dbs) {
            dbsDescription += "<b>" + db.niceName + "</b>: " + db.description + "<br><br>\n";
        }
        return intro + dbsDescription;
    }


    @Override
    public boolean supportsSequenceSearch() {
        return true;
    }


    private static boolean isVectorScreening() {
        // Builds a stack trace on each call and returns true when any calling class name contains
        // VectorAnnotationGenerator. It runs once per chunk and once after the chunk loop, so the
        // answer depends on who called runSearch.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        for (StackTraceElement stackTraceEntry : stackTrace) {
            if (stackTraceEntry.getClassName().contains("VectorAnnotationGenerator")) {
                return true;
            }
        }
        return false;
    }

}
