/*
 * Runs BLAST searches against locally installed databases and turns their results back into
 * sequence documents. A search splits the query selection into chunks and, for each chunk, starts
 * an external BLAST run that writes XML into a pipe. A handler parses that XML while the run is
 * still writing, and failed runs are retried. Full hit sequences are read from the database's own
 * marker file at a stored byte offset when that file exists. Otherwise they come from a FASTA file
 * or a blastdbcmd extract, and whatever is still unmatched is fetched from NCBI. The static
 * counter of active searches is shared by every instance.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.plugins.ProgressIndicator;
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
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;
import com.nordedex.plugins.ncbi.blast.BlastDocumentLoader;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastHasHitsHandler;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.ChunkProgress;
import com.nordedex.plugins.ncbi.blast.DatabaseValidator;
import com.nordedex.plugins.ncbi.blast.DiskSortingBlastHitHandler;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseMissingException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseTypeResolver;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.BlastHitRetrieval;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.BlastXmlParser;
import com.nordedex.utilities.CollectionUtilities;
import com.nordedex.utilities.AdminProperties;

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

public class LocalBlastRetrievalService extends AbstractBlastService {
    /**
     * Passes the wrapping service up to the base class; the no-argument constructor below leaves
     * that to the base class default.
     */
    protected LocalBlastRetrievalService(GeneiousService service) {
        super(service);
    }

    public LocalBlastRetrievalService() {}

    /**
     * Returns the number of queries sent to one BLAST run; search reads it once per call, so a
     * subclass can override it to change the chunking.
     */
    protected int getChunkSize() {
        return CHUNK_SIZE;
    }

    /**
     * Number of searches currently in progress.
     */
    public static final AtomicInteger activeRetrievals = new AtomicInteger(0);

    /**
     * Each chunk gets up to this many BLAST runs; only the last failure is rethrown.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Query count per chunk. For example, 25000 queries give chunks of 10000, 10000 and 5000.
     */
    private static final int CHUNK_SIZE = 10000;

    /**
     * @param sequences       the selection of sequences to be BLASTed
     * @param searchOptions   the BLAST options to be used
     * @param blastDatabase   the BLAST database to search
     * @param retrieveCallback the RetrieveCallback object to which the results will be added
     * @param keepHits        whether to only record which queries had hits and add the queries split into
     *                        those with and without hits
     * @throws DatabaseServiceException if the BLAST search failed or the hits could not be processed for any other reason
     */
    @Override
    public void search(final SequenceSelectionWithDocuments sequences, final BlastSearchOptions searchOptions, BlastDatabase blastDatabase, BlastProgram blastProgram, RetrieveCallback retrieveCallback, int startHit, boolean resultOrder, boolean keepHits, final boolean includeAlignment) throws DatabaseServiceException {
        // Incremented before the try so the finally block always balances it, including on
        // cancellation or a thrown exception.
        activeRetrievals.incrementAndGet();
        // Collects one parsed iteration count per successful chunk during vector screening, for
        // the consistency check after all chunks finish.
        List<Integer> iterationCounts = new ArrayList<Integer>();
        // Holds the last non-null output text reported by a BLAST run so the final
        // vector-screening log can include it; a one-element array keeps the reference final.
        final String[] blastVersionText = new String[1];
        blastVersionText[0] = null;
        try {
            if (retrieveCallback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }

            // The options object must be a LocalBlastArguments; any other BlastSearchOptions fails
            // here with a ClassCastException.
            final LocalBlastArguments arguments = ((LocalBlastArguments) searchOptions);
            final String databaseName = arguments.getDatabaseName();
            // Iteration numbers across the whole selection whose queries produced hits, filled
            // only when keepHits is set.
            final Set<Integer> iterationsWithHits = new HashSet<Integer>();
            final int totalNumQueries = sequences.getSequences().size();
            final int chunkSize = getChunkSize();
            ChunkProgress progress = new ChunkProgress(keepHits, retrieveCallback);
            // With zero queries the loop never runs, and the method goes straight to
            // progress.finish and the keepHits split.
            for (int chunkStart = 0; chunkStart < totalNumQueries; chunkStart += chunkSize) {
                // The last chunk holds only the remaining queries. With 25000 queries and
                // chunkStart 20000, this is min(10000, 5000) = 5000.
                int[] querySelectionArray = new int[Math.min(chunkSize, totalNumQueries - chunkStart)];
                for (int i = 0; i < querySelectionArray.length; i++) {
                    querySelectionArray[i] = chunkStart + i;
                }
                SequenceSelectionWithDocuments querySelection = sequences.subSelection(querySelectionArray);
                // Fraction of the whole search that comes before this chunk. For 25000 queries the
                // offsets are 0, 0.4 and 0.8, and the advance amounts below are 0.4, 0.4 and 0.2.
                double startHitOfCurrentquery = (double) chunkStart/ totalNumQueries;

                progress.advance((double) querySelectionArray.length / totalNumQueries);
                progress.setOffset(startHitOfCurrentquery);

                LocalBlastRun process = null;
                PipedInputStream blastOutputStream = null;
                try {
                    AbstractBlastXmlHandler hitRetriever = null;
                    // Splits this chunk's progress into 95% for retrieving hits and 5% for
                    // collating documents; the two beginSubtask calls switch between them.
                    CompositeProgressListener progressListener = new CompositeProgressListener(progress, 0.95, 0.05);
                    progressListener.beginSubtask("Retrieving hits");
                    try {
                        int maximumHits = searchOptions.getMaxHits();
                        // Retry loop. A successful attempt breaks out, cancellation returns from
                        // search, and a DatabaseServiceException falls through to close the pipe
                        // and retry until the final attempt rethrows it.
                        for (int runNumber = 0; runNumber < MAX_ATTEMPTS; runNumber++) {
                            // A new handler is built for each attempt so that hits parsed by a
                            // failed run do not carry over into the retry.
                            hitRetriever = createHitRetriever(blastProgram, keepHits, startHit, databaseName, querySelection, progress, progressListener, maximumHits);
                            try {
                                // Each attempt needs a fresh pipe, because the previous one is
                                // closed after a failure.
                                blastOutputStream = new PipedInputStream();
                                // Starts the external BLAST run, which writes XML into the pipe,
                                // while the loader below consumes it on this thread. The chunk's
                                // progress object is passed as the run's callback.
                                process = runBlastChunk(arguments, arguments.getTempQueryFile(), progress, blastOutputStream, querySelection, hitRetriever);
                                BlastDocumentLoader loadTask = createSearchTask(blastOutputStream);
                                loadTask.load(hitRetriever, null, progress);
                                // Vector screening is detected from the call stack. Only a
                                // disk-sorting handler reports how many query iterations the XML
                                // held, which should equal the chunk size.
                                if (isVectorScreening() && hitRetriever instanceof DiskSortingBlastHitHandler) {
                                    DiskSortingBlastHitHandler vecTrimHitRetriever = (DiskSortingBlastHitHandler) hitRetriever;
                                    int iterationCount = vecTrimHitRetriever.getIterationCount();
                                    iterationCounts.add(iterationCount);
                                    if (iterationCount != querySelectionArray.length || querySelectionArray.length > chunkSize) {
                                        BlastLogger.logError("Blast number of query returns from chunk = " + iterationCount + ", but query chunk size = " + querySelectionArray.length + ", chunk start = " + chunkStart + ", attempt = " + runNumber);
                                    }
                                }
                                // Records the run's reported output, logged as its version text,
                                // so the end-of-search diagnostic can show it.
                                if (process.getOutputText() != null) {
                                    blastVersionText[0] = process.getOutputText();
                                    BlastLogger.logInfo("Blast version was: " + blastVersionText[0]);
                                }
                                break; // Break from retry loop to continue on to next chunk
                            } catch (DocumentRetrievalCanceledException e) {
                                // Cancellation ends the whole search quietly, leaving later chunks
                                // unrun and no keepHits split added; the outer finally still
                                // decrements the counter.
                                GeneralUtilities.attemptClose(blastOutputStream);
                                return;
                            } catch (DatabaseServiceException e) {
                                if (runNumber == MAX_ATTEMPTS - 1) throw e;
                            }
                            GeneralUtilities.attemptClose(blastOutputStream);
                            // The next attempt uses the progress object returned by retry instead
                            // of the one used by the failed attempt.
                            progress = progress.retry();
                        }
                        progressListener.beginSubtask("Collating documents");
                        if (keepHits) {
                            // When keepHits is true, createHitRetriever always built a
                            // BlastHasHitsHandler, so this cast holds. The numbers it returns are
                            // relative to the chunk.
                            for (Integer iterationNumber : ((BlastHasHitsHandler) hitRetriever).getIterationsWithHits()) {
                                // Add chunk start to get overall iteration number instead of one in this chunk
                                iterationsWithHits.add(chunkStart + iterationNumber);
                            }
                        }
                    } catch (DatabaseServiceException e) {
                        // After all retries fail, process refers to the last attempt's run. It is
                        // null only if no run was ever created.
                        if (process == null || process.noOutputWritten()) {
                            //if output was never written, then the search failed completely, so raise the error
                            //otherwise, it may be a problem with a single chunk, but other chunks may have successfully
                            // added their sequences to the database, so allow blast to continue
                            throw e;
                        }
                    }

                    // Reached only with a run that exists: a null process rethrows above and
                    // cancellation returns. It waits for the run to end, then surfaces any handler
                    // error as a warning.
                    finishChunk(progress, process, hitRetriever);
                } catch( DatabaseMissingException ex ) {
                    // Always ends the search with an exception, after asking the root service to
                    // reload its databases.
                    handleMissingDatabase(ex);
                } finally {
                    GeneralUtilities.attemptClose(blastOutputStream);
                }
            }
            progress.finish();
            if (keepHits) {
                //split the selected sequences into two -- one that had hits and one without
                DefaultSequenceListDocument hitDocuments;
                DefaultSequenceListDocument nonHits;

                try {
                    // Splits the original selection by iteration number into sequences with hits
                    // and sequences without hits, using the numbers collected across all chunks.
                    hitDocuments = DatabaseValidator.filterSelection(iterationsWithHits, sequences, true);
                    nonHits = DatabaseValidator.filterSelection(iterationsWithHits, sequences, false);
                } catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
                //add both non-empty sequence lists to the callback
                for (DefaultSequenceListDocument documents : new DefaultSequenceListDocument[]{hitDocuments, nonHits}) {
                    // Adds only lists that are non-null and hold at least one amino acid or
                    // nucleotide sequence, so a selection where every query hit yields one
                    // document.
                    if (documents != null && documents.getAminoAcidSequences().size() + documents.getNucleotideSequences().size() > 0) {
                        retrieveCallback.add(documents, null);
                    }
                }
            }

            int elementTotal;
            // The sum is computed only in vector screening, because the assignment sits after the
            // short-circuiting &&. The check compares the total parsed iterations across chunks
            // with the query count.
            if (isVectorScreening() && (elementTotal = CollectionUtilities.sum(iterationCounts)) != totalNumQueries) {
                BlastLogger.logError("Vector Screening: total number of iteration elements was " + elementTotal + " but num queries was "+ totalNumQueries +". Iteration elements by chunk were:");
                int numChunks = iterationCounts.size();
                // Logs the per-chunk counts 25 to a line. For example, 60 chunks produce lines for
                // chunks 0 to 24, 25 to 49 and 50 to 59.
                final int subChunkSize = 25;
                for (int subChunkStart = 0; subChunkStart < numChunks; subChunkStart += subChunkSize) {
                    BlastLogger.logError("   " + iterationCounts.subList(subChunkStart, Math.min(subChunkStart + subChunkSize, numChunks)));
                }
                if (blastVersionText[0] != null) {
                    BlastLogger.logError("And blast version was " + blastVersionText[0]);
                }
            }
        } finally {
            activeRetrievals.decrementAndGet();
        }
    }

    private static void handleMissingDatabase(DatabaseMissingException ex ) throws DatabaseServiceException {
        // Looks up the root local BLAST service by its registered name and refreshes its database
        // list and child services before reporting the missing database.
        LocalBlastServices blastRootService = (LocalBlastServices) PluginUtilities.getGeneiousService("Custom BLAST");
        blastRootService.reloadDatabases();
        blastRootService.refreshChildServices();
        BlastLogger.logError("BLAST database went missing: " + ex.getMessage());
        throw new DatabaseServiceException(ex,
                "<html><b>It looks like the database you attempted to BLAST has gone missing.</b><br/><br/>"
                        + "An external process may have modified the databases inside the data directory of Local BLAST "
                        + "since the Local BLAST service was initialized. "
                        + "Geneious will attempt to reload the databases.<br/><br/>Please try re-selecting the database and searching again.</html>",
                false);
    }

    private AbstractBlastXmlHandler createHitRetriever(BlastProgram blastProgram, boolean keepHits, int startHit, String database, SequenceSelectionWithDocuments querySelection, ChunkProgress progress, CompositeProgressListener progressListener, int maximumHits) {
        AbstractBlastXmlHandler hitRetriever;
        // Wraps the composite listener so the handler reports into the current "Retrieving hits"
        // subtask of this chunk.
        ProgressListener progressListener1 = progress.createListener(progressListener);
        if (keepHits) {
            // In keepHits mode the handler records only which iterations had hits. Otherwise a
            // LocalBlastHitRetriever builds hit documents, limited by maximumHits and starting at
            // startHit.
            hitRetriever = new BlastHasHitsHandler(progress, progressListener1);
        } else {
            hitRetriever = new LocalBlastHitRetriever(progress, progressListener1, maximumHits, startHit, "Load", querySelection, database, blastProgram, this);
        }
        return hitRetriever;
    }

    private static LocalBlastRun runBlastChunk(LocalBlastArguments arguments, File queryFile, RetrieveCallback retrieveCallback, PipedInputStream blastOutputStream, SequenceSelectionWithDocuments querySelection, final AbstractBlastXmlHandler hitRetriever) throws DatabaseServiceException {
        LocalBlastRun process;
        // The run receives the chunk's sequences, the output pipe and the handler. The run is
        // started before returning, so the caller must begin reading the pipe.
        process = new LocalBlastRun(arguments, queryFile, querySelection.getSequences(), retrieveCallback, blastOutputStream, hitRetriever);
        process.start();
        return process;
    }

    public static BlastDocumentLoader createSearchTask(InputStream xmlStream) {
        // The parser wraps the pipe directly; the loader built below parses a single entry from
        // it.
        final BlastXmlParser parser = new BlastXmlParser(xmlStream);
        return new BlastDocumentLoader(1, "Running BLAST Search", false) {
            @Override
            public String getFailureMessage(String identifier) {
                return "Failed to read input";
            }

            @Override
            protected void loadEntry(ProgressIndicator progressIndicator, AbstractBlastXmlHandler handler, String identifier, RetrieveCallback retrieveCallback) throws IOException, JDOMException, DatabaseServiceException {
                try {
                    parser.parse(identifier, handler.getElementPaths(), handler, progressIndicator);
                } catch (JDOMException e) {
                    // Parse failures are swallowed once the callback is canceled, because a
                    // canceled run can leave truncated XML in the pipe; otherwise they propagate.
                    if (!retrieveCallback.isCanceled())
                        throw e;
                } catch (DatabaseServiceException e) {
                    if (!retrieveCallback.isCanceled()) {
                        throw e;
                    }
                }
            }
        };
    }

    /**
     * Reports true when any frame on the current call stack belongs to a class whose name contains
     * "VectorAnnotationGenerator". A new Exception is created just to read the stack, so every
     * call walks the full stack.
     */
    private static boolean isVectorScreening() {
        Exception e = new Exception();
        for (StackTraceElement ste : e.getStackTrace()) {
            if (ste.getClassName().contains("VectorAnnotationGenerator")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must come after loading, because it blocks until the external run ends and only then reads
     * the handler's error message. The argument false is passed straight to getErrorMessage.
     */
    private static void finishChunk(RetrieveCallback retrieveCallback, LocalBlastRun process, AbstractBlastXmlHandler hitRetriever) throws DatabaseServiceException {
        process.awaitFinish();
        if (hitRetriever != null) {
            String message = hitRetriever.getErrorMessage(false);
            if (message != null) {
                retrieveCallback.issueWarning(message, "Not All Hits Loaded");
            }
        }
    }

    @Override
    public void searchDocuments(BlastProgram blastProgram, AnnotatedPluginDocument[] documents, RetrieveCallback retrieveCallback, final URN[] ranges) throws DatabaseServiceException {
        // Field definitions are set on the callback before the empty-input return, so even an
        // empty request configures the result columns.
        retrieveCallback.setPropertyFields(getPropertyFields(), getPrimaryField());
        if (documents.length <= 0) {
            return;
        }

        List<AnnotatedPluginDocument> documentsToRetrieve = new ArrayList<AnnotatedPluginDocument>();
        documentsToRetrieve.addAll(Arrays.asList(documents));

        PluginDocument firstDocument = documents[0].getDocumentOrThrow(DatabaseServiceException.class);
        // The database name comes only from the first document. It is taken from the database
        // field and converted to its internal name, but a blast hit document's own database value
        // overrides it.
        String rawDatabaseName = (String) firstDocument.getFieldValue(AbstractBlastHitDocument.databaseField.getCode());
        String databaseName = DatabaseTypeResolver.toInternalName(rawDatabaseName);
        AbstractBlastHitDocument blastHit = BlastHitUtils.asBlastHitDocument(firstDocument);
        if (blastHit != null) {
            databaseName = blastHit.getDatabase();
        }

        // Prefers the marker file, which supports reading a sequence at a stored offset; without
        // it, retrieval falls back to FASTA, then blastdbcmd, then NCBI.
        if (LocalDatabaseManager.hasDatabaseFile(databaseName, blastProgram.databaseSequenceType)) {
           // The database file still exists, we can use that
            retrieveFromDatabase(blastProgram, retrieveCallback, documentsToRetrieve, databaseName);
        } else {
            // The database file is missing, fall back to a fasta file or NCBI
            retrieveHits(blastProgram, retrieveCallback, documentsToRetrieve, databaseName);
        }
    }

    /**
     * Populates the hit document by retrieving the document from the blast database and transferring its fields,
     * description and the annotations in the hit range.
     *
     * @param blastProgram     The blast program so we can resolve the sequence type of the original query (and therefore
     *                         sequence and database)
     * @param queryHitDocument The hit document to be populated.
     * @param databaseName     The database name the query was run against
     * @throws HitRetrievalException if the document couldn't be retrieved.
     */
    void populateHitDocument(BlastProgram blastProgram, LocalBlastHitDocument queryHitDocument, String databaseName) throws HitRetrievalException {
        try {
            // The number returned by shouldWriteQuerySelection is used as the byte offset of the
            // database sequence inside the marker file.
            Long queryFileLocation = Long.valueOf(queryHitDocument.shouldWriteQuerySelection());

            SequenceDocument queryDocument = readSequenceAt(databaseName, queryFileLocation, blastProgram.databaseSequenceType);

            Interval2 hitRange = queryHitDocument.getHitRange();

            // Index 1 selects the hit side of the hit document, which receives the database
            // sequence's fields, description, database name and the annotations inside the hit
            // range.
            DefaultSequenceDocument hitDocument = queryHitDocument.getSequenceDocument(1);
            if(queryDocument.getDisplayableFields() != null) {
                for (DocumentField field: queryDocument.getDisplayableFields()) {
                    hitDocument.addDisplayableField(field);
                    hitDocument.setFieldValue(field.getCode(), queryDocument.getFieldValue(field.getCode()));
                }
            }
            hitDocument.setDescription(queryDocument.getDescription());
            hitDocument.setFieldValue(AbstractBlastHitDocument.databaseField, databaseName);
            BlastHitUtils.transferHitAnnotations(queryDocument, hitDocument, hitRange);
        } catch (IOException e1) {
            // Any read failure at that offset becomes a HitRetrievalException naming the hit and
            // the offset; the two booleans are passed through unchanged.
            throw new HitRetrievalException(queryHitDocument.getName(), "Failed to load annotations from database at position " + queryHitDocument.shouldWriteQuerySelection() + ": " + e1.getMessage(), true, false);
        }

    }

    /**
     * Opens the database marker file read-only, seeks to the given byte offset and decodes exactly
     * one sequence. Both streams are closed even when decoding fails.
     */
    private SequenceDocument readSequenceAt(String databaseName, Long fileLocation, SequenceType sequenceType) throws IOException {
        RandomAccessFile databaseFile = new RandomAccessFile(LocalDatabaseManager.getDatabaseMarkerPath(databaseName, sequenceType), "r");
        try {
            databaseFile.seek(fileLocation);
             // A 64-byte buffer keeps the read close to the single record being decoded.
             DataInputStream in = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(databaseFile), 64));
            try {
                return DataInputOutputUtilities.readSequence(in);
            } finally {
                in.close();
            }
        } finally {
           databaseFile.close();
        }
    }

    private void retrieveFromDatabase(BlastProgram blastProgram, RetrieveCallback retrieveCallback, List<AnnotatedPluginDocument> documentsToRetrieve, String databaseName) throws DatabaseServiceException {
        try {
            for(AnnotatedPluginDocument apd : documentsToRetrieve) {
                // Each document must be a LocalBlastHitDocument; the offset it carries locates its
                // sequence in the marker file.
                LocalBlastHitDocument hit = (LocalBlastHitDocument) BlastHitUtils.asBlastHitDocument(apd.getDocumentOrThrow(DatabaseServiceException.class));
                SequenceDocument document = readSequenceAt(databaseName, Long.valueOf(hit.shouldWriteQuerySelection()), blastProgram.databaseSequenceType);

                // The sequence is copied into an editable document so that the database field and
                // a "BLAST Hit" annotation over the hit range can be added to it.
                DefaultSequenceDocument queryDocument = SequenceUtilities.createSequenceCopyEditable(document);
                queryDocument.setFieldValue(AbstractBlastHitDocument.databaseField, databaseName);
                Interval2 hitRange = hit.getHitRange();
                SequenceAnnotation blastHitAnnotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                blastHitAnnotation.addInterval(new SequenceAnnotationInterval(hitRange.getStart(), hitRange.getEnd()));
                queryDocument.addSequenceAnnotation(blastHitAnnotation);

                // The annotated copy is trimmed to the hit region plus the hit's extension before
                // it is wrapped and added.
                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(extractHitRegion(queryDocument, hit));

                Map<String, Object> data = new HashMap<String, Object>();

                data.put(AbstractBlastHitDocument.evalueField.getCode(), hit.getEValue());
                data.put(AbstractBlastHitDocument.hitStartField.getCode(), hit.getHitRange().getStart());
                data.put(AbstractBlastHitDocument.hitEndField.getCode(), hit.getHitRange().getEnd());

                // A true result from add is treated as cancellation and stops retrieval with the
                // remaining hits unprocessed.
                if (retrieveCallback.add(annotatedPluginDocument, data)) {
                    throw new DocumentRetrievalCanceledException();
                }
            }
            // Empties the list only after every document was added, matching the convention that
            // the list ends up holding only documents still to be retrieved.
            documentsToRetrieve.clear();
        } catch (IOException e1) {
            throw new DatabaseServiceException(e1, "Error reading database file: " + e1.getMessage(), false);
        }
    }

    private DefaultSequenceDocument extractHitRegion(DefaultSequenceDocument document, AbstractBlastHitDocument hit) {
        // A range of -1 returns the whole document. Otherwise the region is cut from the 1-based
        // inclusive hit range, converted to a zero-based start and an end one past the last
        // residue, and widened on both sides.
        if(hit.getRangeToExtend() != -1) {
            Interval2 hitRange = hit.getHitRange();
            int start = Math.min(hitRange.getStart(), hitRange.getEnd()) - 1;
            int end = Math.max(hitRange.getStart(), hitRange.getEnd()) - 1 + 1;
            // Example: hit 150 to 100, extension 20, length 1000 gives start 99, end 150 and
            // interval 79 to 170. A hit starting at 10 clamps its start to 0, and the end never
            // passes the sequence length.
            Interval interval = new Interval(Math.max(0, start - hit.getRangeToExtend()), Math.min(document.getSequenceLength(), end + hit.getRangeToExtend()));
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(new Interval[] {interval});
            extractionOptions.setMustGenerateDefaultSequenceDocument(true);
            // The extracted document keeps the source name and is always a
            // DefaultSequenceDocument, so the cast below holds.
            extractionOptions.setOverrideName(document.getName());
            document = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(document, extractionOptions);
        }
        return document;
    }

    private void retrieveFromNcbi(RetrieveCallback retrieveCallback, List<AnnotatedPluginDocument> documentsToRetrieve) throws DatabaseServiceException {
        for(AnnotatedPluginDocument apd : documentsToRetrieve) {
            AbstractBlastHitDocument hit = BlastHitUtils.asBlastHitDocument(apd.getDocumentOrNull());
            // Each hit is sent to NCBI retrieval on its own, with an empty URN array and false
            // passed through.
            BlastHitRetrieval.retrieveAll(new AbstractBlastHitDocument[] {hit}, retrieveCallback, new URN[0], false);
        }
    }

    private void retrieveHits(BlastProgram blastProgram, RetrieveCallback retrieveCallback, List<AnnotatedPluginDocument> documentsToRetrieve, String databaseName) throws DatabaseServiceException {
        // Looks first for a FASTA file at the database base path. If none exists and an absolute
        // database path is known, blastdbcmd is asked to write the needed entries to a temporary
        // FASTA file.
        String basePath = LocalDatabaseManager.getDatabaseBasePath(databaseName, blastProgram.databaseSequenceType);
        File fastaFile = new File(basePath);
        if(!fastaFile.exists()) {
            String path = LocalDatabaseManager.getAbsoluteDatabasePath(databaseName, blastProgram.databaseSequenceType);
            if(path != null) {
                fastaFile = extractFastaWithBlastdbcmd(retrieveCallback, new File(path), documentsToRetrieve);
            }
        }
        if(fastaFile != null && fastaFile.exists()) {
            // We can use the fasta file for the database
            retrieveFromFasta(blastProgram, retrieveCallback, documentsToRetrieve, fastaFile);
        }

        String disableNcbiPropertyValue = AdminProperties.getProperty("enable-ncbi-webservices");
        // NCBI is disabled only when the admin property is exactly "false"; a missing property or
        // any other value leaves it enabled.
        boolean disableNcbi = disableNcbiPropertyValue != null && disableNcbiPropertyValue.equals("false");

        // Leftover documents with NCBI disabled end the retrieval with an exception; documents
        // already added from FASTA stay added.
        if(documentsToRetrieve.size() > 0 && disableNcbi) { // NCBI is disabled
            throw new DatabaseServiceException("<html><b>Unable to retrieve full document</b><br/>Tried to fetch document from NCBI but use of NCBI webservices was disabled.</html>", true);
        }

        if(documentsToRetrieve.size() > 0) {
            // We'll try and retrieve the rest from NCBI
            retrieveFromNcbi(retrieveCallback, documentsToRetrieve);
        }
    }

    /**
     * Reads the sequences matching the given documents from a fasta file, marks the hit range with an annotation and
     * adds them to the callback.
     *
     * @param blastProgram  The blast program that was run, including the sequence type it was run on.
     * @param retrieveCallback The callback to send progress and the retrieved sequence to.
     * @param annotatedPluginDocuments The list of documents to be retrieved. This will be populated with all documents that
     *                     could not be retrieved at the end of the operation.
     * @param fastaFile          The fasta file to read the sequences from
     * @throws DatabaseServiceException If <code>fastaFile</code> does not exist or cannot be read
     */
    private void retrieveFromFasta(BlastProgram blastProgram, RetrieveCallback retrieveCallback, List<AnnotatedPluginDocument> annotatedPluginDocuments, File fastaFile) throws DatabaseServiceException {

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(fastaFile));

            // The reader holds one line of look-ahead in nextLine, so after a sequence body is
            // consumed the next header is already loaded for the following pass.
            String nextLine = in.readLine();
            while (nextLine != null) {
                // Read up to the start of the sequence
                while(nextLine != null && !nextLine.startsWith(">")) {
                    nextLine = in.readLine();
                }
                if(nextLine == null) {
                    return; // We have reached the end of the file without finding a new sequence
                }

                if(nextLine.startsWith(">")) {
                    if(retrieveCallback.isCanceled()) {
                        throw new DocumentRetrievalCanceledException();
                    }
                    // The header without its '>' and surrounding spaces is matched against each
                    // document's name and description, not just an identifier.
                    String fastaHeader = nextLine.substring(1).trim();

                    List<AnnotatedPluginDocument> matches = matchDocuments(annotatedPluginDocuments, fastaHeader, false);

                    if(matches.size() != 0) {
                        // Read the sequence
                        StringBuilder sequenceData = new StringBuilder();

                        // Joins every line up to the next header or end of file into one sequence,
                        // so wrapped FASTA lines are concatenated.
                        while((nextLine = in.readLine()) != null && !nextLine.startsWith(">")){
                            sequenceData.append(nextLine);
                        }

                        String sequence;
                        try {
                            sequence = sequenceData.toString();
                            // The whole sequence is checked against the database's residue type,
                            // and one invalid residue fails the entire retrieval.
                            String invalidCharacter = SequenceUtilities.containsInvalidResidues(sequence, blastProgram.databaseSequenceType, false, false);
                            if(invalidCharacter != null) {
                                throw new DatabaseServiceException("Blast database contains fasta file (" + fastaFile + ") for sequence '" + fastaHeader + "' has invalid residues: " + invalidCharacter, false);
                            }
                        } catch(OutOfMemoryError e) {
                            throw new DatabaseServiceException(e, e.getMessage(), false);
                        }

                        // Several documents can match one header, and each gets its own copy of
                        // the database sequence with its own name, description, creation date and
                        // hit annotation.
                        for (AnnotatedPluginDocument original : matches) {
                            AbstractBlastHitDocument hit = BlastHitUtils.asBlastHitDocument(original.getDocumentOrThrow(DatabaseServiceException.class));
                            Interval2 hitRange = hit.getHitRange();
                            SequenceAnnotation blastHitAnnotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                            blastHitAnnotation.addInterval(new SequenceAnnotationInterval(hitRange.getStart(), hitRange.getEnd()));
                            Map<String, Object> data = new HashMap<String, Object>();

                            data.put(AbstractBlastHitDocument.evalueField.getCode(), hit.getEValue());
                            data.put(AbstractBlastHitDocument.hitStartField.getCode(), hit.getHitRange().getStart());
                            data.put(AbstractBlastHitDocument.hitEndField.getCode(), hit.getHitRange().getEnd());

                            Date dateCreated = original.getCreationDate();
                            String description = original.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                            String name = original.getName();
                            DefaultSequenceDocument queryDocument;
                            // Amino acid databases produce amino acid sequences; every other
                            // database type produces nucleotide sequences.
                            if(blastProgram.databaseSequenceType == SequenceType.AMINO_ACID) {
                                queryDocument = new DefaultAminoAcidSequence(name, description, sequence, dateCreated);
                            } else {
                                queryDocument = new DefaultNucleotideSequence(name, description, sequence, dateCreated);
                            }
                            queryDocument.addSequenceAnnotation(blastHitAnnotation);

                            // A true result from add means the user canceled. The reader is closed
                            // before throwing, and the finally block closes it again.
                            if(retrieveCallback.add(extractHitRegion(queryDocument, hit), data)) {
                                in.close();
                                throw new DocumentRetrievalCanceledException();
                            }
                        }
                   } else {
                        //ignore sequence
                        //move to next sequence
                        while((nextLine = in.readLine()) != null && !nextLine.startsWith(">")){}
                    }
                    // Removing matched documents keeps them from matching later headers and leaves
                    // only unretrieved documents for the caller.
                    annotatedPluginDocuments.removeAll(matches);
                    if(nextLine == null) {
                        return; // We've reached the end of the file
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new DatabaseServiceException("Could not find the database file: \n" + fastaFile.getAbsolutePath(), false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }

    /**
     * Returns null when the temp file, the blastdbcmd binary or the run itself fails. Otherwise it
     * returns the temporary output file for the caller to parse as FASTA.
     */
    private File extractFastaWithBlastdbcmd(RetrieveCallback retrieveCallback, File databasePath, List<AnnotatedPluginDocument> annotatedPluginDocuments){
        File outFile;
        try {
            outFile = File.createTempFile("fastaFromDb_", "out");
        } catch (IOException e) {
            BlastLogger.logError("Could not create temp file to store fasta sequences");
            return null;
        }
        List<String> accessions = new ArrayList<String>();
        for(AnnotatedPluginDocument document: annotatedPluginDocuments){
            // The first space-separated word of each document name is used as the entry
            // identifier. For example, "XM_1 Foo protein" gives "XM_1"; all identifiers are passed
            // as one comma-separated -entry value.
            accessions.add(document.getName().split(" ")[0]); // use the first word of the name as the entry id
        }

        // The executable is looked up in the local BLAST bin directory, with ".exe" appended on
        // Windows.
        File blastCmd = new File(LocalDatabaseManager.getBinDirectory(),"blastdbcmd" + (SystemUtilities.isWindows() ? ".exe" : ""));
        if(!blastCmd.exists()){return null;}
        final String[] commands = new String[]{
                blastCmd.getPath(),
                "-db", databasePath.getPath(),
                "-out", outFile.getPath(),
                "-entry", StringUtilities.join(",", accessions),
        };
        // Counts stderr writes from the process; the count decides below whether a failed exit
        // still returns the output file.
        final AtomicInteger actualErrCount = new AtomicInteger(0);
        Execution ex = new Execution(commands, retrieveCallback, new Execution.OutputListener() {
            @Override
            public void stdoutWritten(String output) {
                BlastLogger.logOutput(output);
            }

            @Override
            public void stderrWritten(String error) {
                BlastLogger.logOutput(error);
                actualErrCount.incrementAndGet();
            }
        }, (String) null,false);
        if(TestGeneious.isRunningTest()) {
            // Under tests the command runs from a fixed test working directory beneath the
            // nucleotide database path.
            ex.setWorkingDirectory(LocalDatabaseManager.getAbsoluteDatabasePath("testWorkingDir", SequenceType.NUCLEOTIDE));
        }
        int exitCode;
        try {
            exitCode = ex.execute();
        } catch (InterruptedException e) {
            BlastLogger.logError(e.toString());
            return null;
        } catch (IOException e) {
            BlastLogger.logError(e.toString());
            return null;
        }
        // A non-zero exit code is always logged. The file is still returned if stderr produced any
        // output, and the caller then reads whatever entries it holds.
        if (exitCode != 0) {
            BlastLogger.logError("Error code " + exitCode + " ; Can't get sequence from preformatted DB: " + databasePath.getPath());
            if (actualErrCount.get() == 0) {
                return null;
            }
        }
        return outFile;
    }

    /**
     * Collects every document that matches the header, not just the first. With nameOnly set, only
     * an exact name match counts.
     */
    private List<AnnotatedPluginDocument> matchDocuments(List<AnnotatedPluginDocument> documentsToRetrieve, String documentName, boolean nameOnly) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> matches = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documentsToRetrieve) {
            String description = document.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
            if(nameOnly) {
                if(documentName.equals(document.getName())) {
                    matches.add(document);
                }
                continue;
            }
            String trimmedDescription = StringUtils.removeEnd(description.trim(), ".");
            String namePlusDescription = document.getName().trim() + " " + description.trim();
            if (documentName.equals(description) || documentName.equals(trimmedDescription) || documentName.equals(namePlusDescription) ||
                    ((documentName.contains(document.getName().trim()) && documentName.contains(trimmedDescription))) ) {
                matches.add(document);
            }
        }
        return matches;
    }

    /**
     * Looks in the list of documents for a document that represents the given summaryDocument
     *
     * @param summaryDocument The hit returned by the Blast search
     * @param documents     The blast hit documents or sequence documents with annotations for the original query sequence.
     * @return the index of a document in <code>documents</code> that has the same name as
     *         <code>summaryDocument</code> and for which <code>BlastHitUtils.isSameHit(summaryDocument, documents[i])</code>
     *         returns <code>true</code>, or of a combined alignment and sequence document whose alignment or sequence
     *         has that name.  If there is no such document, returns <code>-1</code>.
     */
    @Override
    protected int compareDocuments(AnnotatedPluginDocument summaryDocument, AnnotatedPluginDocument[] documents) {
        // Without a loaded summary document nothing can be compared, so -1 is returned before any
        // names are collected or logged.
        SequenceDocument summary = (SequenceDocument) summaryDocument.getDocumentOrNull();
        if (summary == null){
            return -1;
        }
        String summaryName = summaryDocument.getName();
        List<String> documentNames = new ArrayList<String>();
        for (int i = 0; i < documents.length; i++) {
            documentNames.add(documents[i].getName());
            if (documents[i].getName().equals(summaryName) && BlastHitUtils.isSameHit(summary, documents[i])) {
                return i;
            }
            PluginDocument document = documents[i].getDocumentOrNull();
            // A combined alignment and sequence document matches by name alone when either its
            // alignment or its sequence has the summary's name, without the isSameHit check.
            if(document instanceof CombinedAlignmentAndSequenceDocument) {
                CombinedAlignmentAndSequenceDocument combinedDocument = (CombinedAlignmentAndSequenceDocument) document;
                if(combinedDocument.getAlignmentDocument().getName().equals(summaryName) || combinedDocument.getSequenceDocument().getName().equals(summaryName)) {
                    return i;
                }
            }

        }
        // Names are gathered only up to the first match, so this log lists every document name
        // only when nothing matched.
        BlastLogger.logError("No matching summary found for " + summaryName + " in " + StringUtilities.join(", ", documentNames));
        return -1;    }

    @Override
    public void retrieveSequence(String sequenceName, RetrieveCallback callback, SequenceType sequenceType) throws DatabaseServiceException {
        if(LocalDatabaseManager.hasDatabaseFile(sequenceName, sequenceType)) {
            try {
                // Reads every sequence in the marker file from the start and adds each one with an
                // empty field map. The loop ends only when readSequence hits end of file and
                // throws EOFException, which counts as success.
                try (RandomAccessFile databaseFile = new RandomAccessFile(LocalDatabaseManager.getDatabaseMarkerPath(sequenceName, sequenceType), "r")) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(databaseFile), 64))) {
                        while(true) {
                            callback.add(DataInputOutputUtilities.readSequence(in), Collections.<String, Object>emptyMap());
                        }
                    }
                }
            } catch (EOFException e) {
                //done
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Failed to read from geneious database file: " + LocalDatabaseManager.getDatabaseMarkerPath(sequenceName, sequenceType), false);
            }
        } else {
            // Without a marker file this method does not fall back to FASTA or NCBI; it rejects
            // the request.
            throw new IllegalStateException("This service does not support direct retrieval; use sequenceSearch");
        }
    }

    /**
     * Each service instance owns one options manager, and getExtendedOptions hands out that same
     * object on every call.
     */
    private LocalBlastOptionsManager optionsManager = new LocalBlastOptionsManager();
    @Override
    public BlastExtendedOptionsManager getExtendedOptions() {
        return optionsManager;
    }

    @Override
    protected String getBlastDescription() {
        return "";
    }

    @Override
    public String getUniqueId() {
        // Fixed identifier for this service; it does not depend on program or database.
        return "localblast_";
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean supportsBatchSearch(){
        // Returning false means search receives one query selection at a time and does its own
        // chunking.
        return false;
    }

    @Override
    public boolean isPrivateDatabase() {
        return true;
    }

    @Override
    public String describeSearch(BlastProgram blastProgram, List<BlastDatabase> databases) {
        // Builds HTML naming the program and its description, then lists each database's display
        // name and description under an "Available databases" heading; an empty list leaves only
        // the heading.
        StringBuilder builder = new StringBuilder();

        builder.append("The <b>");
        builder.append(blastProgram.programName);
        builder.append("</b> service ");
        builder.append(blastProgram.description);
        builder.append("<br><br>\n");

        builder.append("Like all local blast services, ");
        builder.append(blastProgram.programName);
        builder.append(" allows you to submit a sequence to a local BLAST database.<br><br>\n");

        builder.append("<h2>");
        builder.append("Available databases");
        builder.append("</h2>");
        for(BlastDatabase database : databases) {
            builder.append("<b>");
            builder.append(database.niceName);
            builder.append("</b>: ");
            builder.append(database.description);
            builder.append("<br><br>\n");
        }
        return builder.toString();
    }

    @Override
    public boolean supportsSequenceSearch() {
        return true;
    }
}
