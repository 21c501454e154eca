/*
 * Runs local BLAST searches and fetches full hit sequences for the BLAST plugin. search splits the
 * selected queries into chunks of at most 10000. For each chunk it starts a LocalBlastTask with a
 * fresh PipedInputStream, parses the XML from that same pipe through a BlastStreamTask, and
 * retries a chunk that fails. retrieveHitSequences takes one of two routes. When the database has
 * a sequence index, it reads binary records at stored file offsets. Otherwise it scans a FASTA
 * file, found in the data directory or made with blastdbcmd, and hands any unmatched hits to a
 * generic retriever. The static activeRetrievals counter is shared by every instance and tracks
 * searches that are still running.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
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
import com.nordedex.geneious.plugins.GeneiousPluginContext;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastOptionReader;
import com.nordedex.plugins.ncbi.blast.BlastSearchEngine;
import com.nordedex.plugins.ncbi.blast.BlastSearchParams;
import com.nordedex.plugins.ncbi.blast.BlastServiceOptions;
import com.nordedex.plugins.ncbi.blast.BlastStreamTask;
import com.nordedex.plugins.ncbi.blast.BlastSummaryReader;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ChunkedRetrieveCallback;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.HitRetriever;
import com.nordedex.plugins.ncbi.blast.IterationCountingHitRetriever;
import com.nordedex.plugins.ncbi.blast.QueryIndexHitRetriever;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseMissingException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseNameUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseFiles;
import com.nordedex.plugins.ncbi.HitRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.BlastXmlParser;
import com.nordedex.utilities.NumberUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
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

import unnamed.HitSequenceRetriever;
import unnamed.Logger;

/**
 * Local BLAST search engine that inherits the chunked search contract from BlastSearchEngine and
 * adds local file access for hit sequences.
 */
public class LocalBlastRetriever extends BlastSearchEngine {

    protected LocalBlastRetriever(GeneiousService geneiousService) {
        super(geneiousService);
    }

    public LocalBlastRetriever() {}

    /**
     * Number of queries sent to BLAST per chunk; search reads it once per call, so an override
     * changes chunking for subclasses without touching the loop.
     */
    protected int getChunkSize() {
        return MAX_SEQ_CHUNK;
    }

    /**
     * Count of search calls currently in progress across all instances; incremented on entry to
     * search and decremented in its outer finally block, so it drops back even when the search
     * throws.
     */
    public static final AtomicInteger activeRetrievals = new AtomicInteger(0);
    /**
     * Number of tries a single chunk gets before its last DatabaseServiceException is passed on to
     * the caller.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int MAX_SEQ_CHUNK = 10000;


    /**
     * Runs the local BLAST search in chunks of queries, retrying a failed chunk up to MAX_ATTEMPTS times.
     */
    @Override
    public void search(SequenceSelectionWithDocuments selection, BlastSearchParams bss, BlastDatabase database, BlastProgram program, RetrieveCallback callback, int maxHits, boolean override, boolean onlyBest, boolean expandNote) throws DatabaseServiceException {
        // Incremented before anything can throw, which pairs it with the unconditional decrement
        // in the finally block at the end of the method.
        activeRetrievals.incrementAndGet();
        // One entry per successfully parsed chunk holding how many BLAST iterations it produced;
        // only filled during vector screening and summed at the end to compare with the query
        // count.
        List<Integer> numLoadedTotal = new ArrayList<Integer>();

        // Holds the most recent non-null BLAST version reported by a task, kept only for the
        // vector-screening warning log.
        String blastVersion = null;
        try {
            if(callback.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            // The cast assumes callers pass local search parameters; any other BlastSearchParams
            // type fails here with a ClassCastException.
            LocalBlastSearchParams searchParams = (LocalBlastSearchParams)bss;
            String blastdb = searchParams.getBlastDbPath();
            // Absolute query indices (chunk start plus index within the chunk) of queries that had
            // hits, collected only in override mode.
            Set<Integer> showIndices = new HashSet<Integer>();
            List<AnnotatedPluginDocument> selectedDocuments = selection.getSequences();
            int size = selectedDocuments.size();
            int CHUNK_SIZE = getChunkSize();

            // One progress wrapper spans all chunks; each chunk sets its own start and fraction on
            // it so overall progress keeps rising across chunks.
            ChunkedRetrieveCallback progress = new ChunkedRetrieveCallback(override, callback);

            for (int startIndex = 0; startIndex < size; startIndex += CHUNK_SIZE) {

                // The last chunk is shorter: with 25000 queries and a chunk size of 10000, the
                // chunks have 10000, 10000 and 5000 entries.
                int[] indices = new int[Math.min(CHUNK_SIZE, size - startIndex)];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = startIndex + i;
                }
                SequenceSelectionWithDocuments chunk = selection.subSelection(indices);

                // Continuing that example, the chunks start at fractions 0.0, 0.4 and 0.8 of
                // overall progress and cover 0.4, 0.4 and 0.2 of it.
                double doneSoFar = (double) startIndex / size;
                progress.setChunkFraction((double) indices.length / size);
                progress.setChunkStart(doneSoFar);


                LocalBlastTask t = null;
                PipedInputStream in = null;
                try {
                    HitRetriever hitRetriever = null;
                    // The chunk's progress is split 95% for running BLAST and loading hits and 5%
                    // for collating documents.
                    CompositeProgressListener split = new CompositeProgressListener(progress, 0.95, 0.05);
                    split.beginSubtask("Retrieving hits");
                    try {
                        int localBlastMaxHits = bss.getMaxHitsToRequest();
                        // Each attempt builds a new hit retriever and a new pipe, so a failed
                        // attempt leaves no partly filled state behind for the next one.
                        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                            hitRetriever = createSearchTask(program, override, maxHits, blastdb, chunk, progress, split, localBlastMaxHits);

                            try {
                                in = new PipedInputStream();
                                // The task is started with the pipe, and parseThread below reads
                                // from that same pipe, so parsing runs while BLAST is still
                                // producing output.
                                t = startParsing(searchParams, searchParams.getOutputFile(), progress, in, chunk, hitRetriever);
                                BlastStreamTask parseThread = createStreamTask(in);
                                // Blocks until the XML stream has been parsed into hitRetriever; a
                                // failure here surfaces as the DatabaseServiceException handled
                                // below.
                                parseThread.execute(hitRetriever, localBlastMaxHits, null, progress);

                                // Iteration counts are only checked when the call stack shows the
                                // vector annotation generator. A mismatch against the chunk size
                                // is logged, not raised.
                                if (isVectorScreening() && hitRetriever instanceof IterationCountingHitRetriever) {
                                    int numLoadedThisIteration = ((IterationCountingHitRetriever) hitRetriever).getIterationCount();
                                    numLoadedTotal.add(numLoadedThisIteration);
                                    if(numLoadedThisIteration != indices.length || indices.length > CHUNK_SIZE) {
                                        Logger.warn("Blast number of query returns from chunk = " + numLoadedThisIteration + ", but query chunk size = " + indices.length
                                                + ", chunk start = " + startIndex + ", attempt = " + attempt);
                                    }
                                }
                                // Reading the version after parsing gives the task a chance to
                                // have seen it in the output; a null leaves any earlier version in
                                // place.
                                String versionString = t.getBlastVersion();
                                if (versionString != null) {
                                    blastVersion = versionString;
                                    Logger.info("Blast version was: " + blastVersion);
                                }

                            } catch (DatabaseServiceException e) {
                                // On the final attempt the exception escapes to the outer catch,
                                // which rethrows it only if the task is missing or has failed.
                                if (attempt == MAX_ATTEMPTS - 1) {
                                    throw e;
                                }
                                // The used pipe is closed and the progress wrapper is replaced
                                // with a retry version before the next attempt begins.
                                GeneralUtilities.attemptClose(in);
                                progress = progress.createRetry();
                                continue;
                            }
                            // If we get this far without throwing an exception, we're ok.
                            break;
                        }
                        // Switches the split listener to its 5% collating share.
                        split.beginSubtask("Collating documents");

                        // In override mode the retriever is always a QueryIndexHitRetriever (see
                        // createSearchTask), so the cast holds. Its chunk-relative indices are
                        // shifted by startIndex to index the whole selection.
                        if (override) {
                            for (Integer index : ((QueryIndexHitRetriever) hitRetriever).getQueryIndicesWithHits()) {
                                showIndices.add(index + startIndex);
                            }
                        }
                    } catch (DatabaseServiceException lce) {
                        // A DatabaseServiceException is swallowed only when a task exists and
                        // reports no failure. In that case the chunk carries on to finishRetrieval
                        // so its results and warnings are still used.
                        if (t == null || t.hasFailed()) {
                            throw lce;
                        }
                    }

                    // Waits for the BLAST task to end before moving to the next chunk, so only one
                    // task runs per search at a time.
                    finishRetrieval(progress, t, hitRetriever);

                } catch (DatabaseMissingException e) {
                    reportMissingDatabase(e); // note - method throws
                } finally {
                    // The pipe is closed on every path, including after reportMissingDatabase
                    // throws.
                    GeneralUtilities.attemptClose(in);
                }

            }

            // Tells the progress wrapper that all chunks are done; this runs only when no chunk
            // threw.
            progress.finishChunks();

            // In override mode the hits themselves are not returned; instead the queries with hits
            // are returned as sequence lists built from showIndices.
            if (override) {
                DefaultSequenceListDocument nucDoc;
                DefaultSequenceListDocument protDoc;
                try {
                    // The two lists differ only by the boolean flag passed to createSequenceList;
                    // a DocumentOperationException from either is rewrapped as a
                    // DatabaseServiceException.
                    nucDoc = BlastOptionReader.createSequenceList(showIndices, selection, true);
                    protDoc = BlastOptionReader.createSequenceList(showIndices, selection, false);
                } catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
                for (DefaultSequenceListDocument doc : new DefaultSequenceListDocument[]{nucDoc, protDoc}) {
                    // A list is added only when it exists and holds at least one amino acid or
                    // nucleotide sequence, so empty results add nothing to the callback.
                    if(doc != null && doc.getAminoAcidSequences().size() + doc.getNucleotideSequences().size() > 0) {
                        callback.add(doc, null);
                    }
                }
            }

            if (isVectorScreening()) {
                // In a full run each query should give one iteration, so the sum should equal
                // size; a difference is logged along with the per-chunk counts.
                int numImported = NumberUtilities.sum(numLoadedTotal);
                if(numImported != size){
                    Logger.warn("Vector Screening: total number of iteration elements was " + numImported
                            + " but num queries was " + size + ". Iteration elements by chunk were:");
                    int numChunks = numLoadedTotal.size();
                    // Per-chunk counts are logged 25 per line; for example, 60 chunks produce
                    // lines holding 25, 25 and 10 counts.
                    int chunksPerLine = 25;
                    for (int i = 0; i < numChunks; i += chunksPerLine) {
                        Logger.warn("   " + numLoadedTotal.subList(i, Math.min(i + chunksPerLine, numChunks)));
                    }

                    if(blastVersion != null) {
                        Logger.warn("And blast version was " + blastVersion);
                    }
                }
            }
        } finally {
            activeRetrievals.decrementAndGet();
        }
    }

    /**
     * Always ends by throwing. It clears and reloads the databases of the service registered as
     * "Custom BLAST" first, so the user can pick the database again right away.
     */
    private static void reportMissingDatabase(DatabaseMissingException e) throws DatabaseServiceException {
        // refresh local blast databases
        LocalBlastServices service = (LocalBlastServices) PluginUtilities.getGeneiousService("Custom BLAST");
        service.clearDatabases();
        service.loadDatabases();
        // report back to the user
        Logger.warn("BLAST database went missing: " + e.getMessage());
        throw new DatabaseServiceException(e, "<html><b>It looks like the database you attempted to BLAST has gone missing.</b><br/><br/>" +
                "An external process may have modified the databases inside the data directory of Local BLAST since the Local BLAST" +
                " service was initialized. Geneious will attempt to reload the databases.<br/><br/>" +
                "Please try re-selecting the database and searching again.</html>", false);
    }

    /**
     * Builds the hit retriever for one attempt. Override mode only records which query indices
     * have hits; otherwise a LocalHitRetriever receives the request limit, the caller's hit limit,
     * the chunk, the database path, the program and this engine.
     */
    private HitRetriever createSearchTask(BlastProgram program, boolean override, int maxHits, String blastdb, SequenceSelectionWithDocuments chunk, ChunkedRetrieveCallback progress, CompositeProgressListener split, int localBlastMaxHits) {
        HitRetriever hitRetriever;
        // Derives the BLAST-running progress from the split's current subtask, so each retriever
        // reports into the 95% share.
        ProgressListener runBlastProgress = progress.getSubtaskProgress(split);
        if(override) {
            hitRetriever = new QueryIndexHitRetriever(progress, runBlastProgress);
        } else {
            hitRetriever = new LocalHitRetriever(progress, runBlastProgress, localBlastMaxHits, maxHits, "Load", chunk, blastdb, program, this);
        }
        return hitRetriever;
    }

    /**
     * Creates and starts a new LocalBlastTask for one chunk and one attempt; the caller must later
     * call waitForCompletion on the returned task through finishRetrieval.
     */
    private static LocalBlastTask startParsing(LocalBlastSearchParams searchParams, File resultFile, RetrieveCallback callback, PipedInputStream in, SequenceSelectionWithDocuments chunk, HitRetriever hitRetriever) throws DatabaseServiceException {
        LocalBlastTask t = new LocalBlastTask(searchParams, resultFile, chunk.getSequences(), callback, in, hitRetriever);
        t.start();
        return t;
    }

    /**
     * Wraps an input stream of BLAST XML in a stream task whose processResults feeds the parsed
     * XML into the hit retriever given to execute.
     */
    public static BlastStreamTask createStreamTask(InputStream is) {
        final BlastXmlParser parser = new BlastXmlParser(is);
        return new BlastStreamTask(1, "Running BLAST Search", false){
            @Override
            public String getErrorMessage(String error) {
                return "Failed to read input";
            }

            @Override
            protected void processResults(GeneiousPluginContext context, HitRetriever hitRetriever, String path, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException {
                try {
                    // Parse errors after the callback is canceled are dropped, because stopping a
                    // search can end the stream in the middle of a document; without a cancel they
                    // are rethrown.
                    parser.parse(path, hitRetriever.getParseSettings(), hitRetriever, context);
                } catch (JDOMException e) {
                    if (!callback.isCanceled()) {
                        throw e;
                    }
                }
                catch(DatabaseServiceException e){
                    if(!callback.isCanceled()){
                        throw e;
                    }
                }
            }
        };
    }

    /**
     * Walks the current call stack and returns true when any frame's class name contains
     * VectorAnnotationGenerator. A new stack trace is captured on every call.
     */
    private static boolean isVectorScreening() {
        // Detects whether the caller is the vector annotation generator by inspecting the stack
        for (StackTraceElement e : new Exception().getStackTrace()) {
            if (e.getClassName().contains("VectorAnnotationGenerator")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks until the task ends, then passes on any warning from the retriever (with false as its
     * argument) under the title "Not All Hits Loaded". A null retriever skips the warning.
     */
    private static void finishRetrieval(RetrieveCallback callback, LocalBlastTask t, HitRetriever hitRetriever) throws DatabaseServiceException {
        t.waitForCompletion();
        if (hitRetriever != null) {
            String warning = hitRetriever.getWarning(false);
            if (warning != null) {
                callback.issueWarning(warning, "Not All Hits Loaded");
            }
        }
    }

    @Override
    public void retrieveHitSequences(BlastProgram program, AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] subset) throws DatabaseServiceException {
        // Field layout is set before any document is added, even when the documents array is
        // empty.
        callback.setPropertyFields(getFieldsToDisplay(), getDefaultSortField());
        if(documents.length > 0){
            List<AnnotatedPluginDocument> toRetrieve = new ArrayList<AnnotatedPluginDocument>();
            toRetrieve.addAll(Arrays.asList(documents));
            // The database name is read from the first document only, so every document in one
            // call is handled as coming from that same database.
            String databaseName = DatabaseNameUtilities.getDatabaseName((String)documents[0].getDocumentOrThrow(DatabaseServiceException.class).getFieldValue(AbstractBlastHitDocument.databaseField.getCode()));
            // A sequence index allows direct reads at stored file offsets; without one the slower
            // FASTA scan is used.
            if(LocalDatabaseFiles.hasSequenceIndex(databaseName, program.databaseSequenceType)) {
                retrieveFromIndexedDatabase(program, callback, toRetrieve, databaseName);
            }
            else {
                retrieveFromDatabaseFiles(program, callback, toRetrieve, databaseName);
            }
        }
    }

    /**
     * Reads the hit's database record at its stored offset and copies that record's displayable
     * fields, description and annotations into the hit's sequence document. The annotations are
     * placed relative to the hit frame.
     */
    void loadHitAnnotations(BlastProgram program, LocalBlastHitDocument hit, String databaseName) throws HitRetrievalException {
        try {
            SequenceDocument dbSeq = readSequenceAt(databaseName, hit.getDatabaseOffset(), program.databaseSequenceType);
            HitRange hitFrame = hit.getHitFrame();
            DefaultSequenceDocument hitSequence = hit.getSequenceDoc(1);
            if(dbSeq.getDisplayableFields() != null) {
                for(DocumentField field : dbSeq.getDisplayableFields()) {
                    hitSequence.addDisplayableField(field);
                    hitSequence.setFieldValue(field.getCode(), dbSeq.getFieldValue(field.getCode()));
                }
            }
            hitSequence.setDescription(dbSeq.getDescription());
            BlastSummaryReader.copyAnnotations(dbSeq, hitSequence, hitFrame);
        } catch (IOException e) {
            // An IOException becomes a HitRetrievalException naming the hit and the file offset
            // that failed to read.
            throw new HitRetrievalException(hit.getName(), "Failed to load annotations from database at position " + hit.getDatabaseOffset() + ": " + e.getMessage(), true, false);
        }
    }

    /**
     * The offset must point at the start of a record written in the form
     * DataInputOutputUtilities.readSequence expects; each call opens the index file, reads one
     * record and closes it again.
     */
    private SequenceDocument readSequenceAt(String databaseName, long filePointer, SequenceType sequenceType) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(LocalDatabaseFiles.getSequenceIndexFile(databaseName, sequenceType), "r");
        try{
            randomAccessFile.seek(filePointer);
            // A 64-byte buffer is enough because only one record is read from the current seek
            // position.
            DataInputStream dis = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(randomAccessFile), 64));
            try {
                return DataInputOutputUtilities.readSequence(dis);
            } finally {
                dis.close();
            }
        }finally{
            randomAccessFile.close();
        }
    }

    /**
     * Builds one editable sequence per hit from the indexed database, marks the hit range with a
     * BLAST Hit annotation, adds optional flanking, and passes the e-value and hit bounds as field
     * values.
     */
    private void retrieveFromIndexedDatabase(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> toRetrieve, String databaseName) throws DatabaseServiceException {
        try {
            for(AnnotatedPluginDocument document : toRetrieve) {
                // The cast expects the indexed route to return local hit documents, because they
                // carry the database offset used below.
                LocalBlastHitDocument blastHitDoc = (LocalBlastHitDocument) BlastSummaryReader.toHitDocument(document.getDocumentOrThrow(DatabaseServiceException.class));
                DefaultSequenceDocument dbSeq = SequenceUtilities.createSequenceCopyEditable(readSequenceAt(databaseName, blastHitDoc.getDatabaseOffset(), program.databaseSequenceType));
                HitRange hitFrame = blastHitDoc.getHitFrame();
                SequenceAnnotation hit = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                hit.addInterval(new SequenceAnnotationInterval(hitFrame.getStart(), hitFrame.getEnd()));
                dbSeq.addSequenceAnnotation(hit);
                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(extendWithFlank(dbSeq, blastHitDoc));
                Map<String, Object> fieldValues = new HashMap<String, Object>();
                fieldValues.put(AbstractBlastHitDocument.eValueField.getCode(), blastHitDoc.getEValue());
                fieldValues.put(AbstractBlastHitDocument.hitStartField.getCode(), blastHitDoc.getHitFrame().getStart());
                fieldValues.put(AbstractBlastHitDocument.hitEndField.getCode(), blastHitDoc.getHitFrame().getEnd());
                // A true return from callback.add is treated as a cancel and stops the loop with
                // DocumentRetrievalCanceledException.
                if(callback.add(doc, fieldValues)) {
                    throw new DocumentRetrievalCanceledException();
                }
            }
            // Clearing the list after all documents are added shows the caller that nothing is
            // left for a fallback route.
            toRetrieve.clear();
        }
        catch(IOException ex) {
            throw new DatabaseServiceException(ex, "Error reading database file: " + ex.getMessage(), false);
        }
    }

    /**
     * A range of -1 returns the sequence unchanged. Any other value cuts out the hit plus that
     * many residues on each side, held within the sequence bounds.
     */
    private DefaultSequenceDocument extendWithFlank(DefaultSequenceDocument dbSeq, AbstractBlastHitDocument hitDocument) {
        if(hitDocument.getRangeToExtend() != -1) {
            HitRange hitFrame = hitDocument.getHitFrame();
            // Converts the 1-based hit, which may run in reverse, to a 0-based start and an end.
            // For a hit from 120 to 80 the start is 79 and the end is 120.
            final int hitInterval = Math.min(hitFrame.getStart(), hitFrame.getEnd()) - 1;
            final int hitIntervalEndWithOffset = Math.max(hitFrame.getStart(), hitFrame.getEnd()) - 1 + 1;
            // With a range of 50, that hit gives an interval from 29 to 170, with 170 lowered to
            // the sequence length if the sequence is shorter. A start near 0 is clamped to 0.
            Interval i = new Interval(Math.max(0, hitInterval - hitDocument.getRangeToExtend()),
                    Math.min(dbSeq.getSequenceLength(), hitIntervalEndWithOffset + hitDocument.getRangeToExtend()));
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{i});
            options.setMustGenerateDefaultSequenceDocument(true);
            // The extracted document keeps the database sequence's name, and extraction must
            // produce a DefaultSequenceDocument so the cast back holds.
            options.setOverrideName(dbSeq.getName());
            dbSeq = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(dbSeq, options);
        }
        return dbSeq;
    }

    /**
     * Fallback route: each remaining hit is fetched on its own through HitSequenceRetriever with
     * an empty URN subset.
     */
    private void retrieveFromDocuments(RetrieveCallback callback, List<AnnotatedPluginDocument> toRetrieve) throws DatabaseServiceException {
        for(AnnotatedPluginDocument document : toRetrieve) {
            AbstractBlastHitDocument blastHitDoc = BlastSummaryReader.toHitDocument(document.getDocumentOrNull());
            HitSequenceRetriever.retrieve(new AbstractBlastHitDocument[] { blastHitDoc }, callback, new URN[0], false);
        }
    }

    /**
     * First tries the FASTA file in the data directory. If it is absent and a preformatted
     * database path exists, it extracts the needed entries with blastdbcmd. Hits not found in
     * either are passed to retrieveFromDocuments.
     */
    private void retrieveFromDatabaseFiles(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> toRetrieve, String dbName) throws DatabaseServiceException {
        final String internalDbName = LocalDatabaseFiles.getFastaPath(dbName, program.databaseSequenceType);
        File internalDb = new File(internalDbName);
        if(!internalDb.exists()) {
            final String filePath = LocalDatabaseFiles.getDatabasePath(dbName, program.databaseSequenceType);
            File userDbFile = null;
            if(filePath != null) {
                userDbFile = new File(filePath);
                internalDb = extractFastaWithBlastdbcmd(callback, userDbFile, toRetrieve);
            }
        }
        // internalDb can be null here when blastdbcmd extraction failed, and then the FASTA scan
        // is skipped.
        if(internalDb != null && internalDb.exists()) {
            retrieveFromFastaFile(program, callback, toRetrieve, internalDb);
        }
        // retrieveFromFastaFile removes each matched hit from toRetrieve, so only unmatched ones
        // reach the fallback.
        if(toRetrieve.size() > 0) {
            retrieveFromDocuments(callback, toRetrieve);
        }
    }

    /**
     * Scans the FASTA file once, from start to end. Each header is matched against the pending
     * hits, and each match yields a new sequence document with a BLAST Hit annotation and optional
     * flank.
     */
    private void retrieveFromFastaFile(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> toRetrieve, File dbFile) throws DatabaseServiceException {

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(dbFile));
            String line = reader.readLine();
            while(line != null) {
                // Skips any lines before the next header, including text at the top of the file.
                while((line != null && !line.startsWith(">"))) {
                    line = reader.readLine();
                }
                if(line == null) {
                    break;
                }
                // Cancellation is checked once per header, so a long file can be stopped between
                // records.
                if(line.startsWith(">")) {
                    if(callback.isCanceled()) {
                        throw new DocumentRetrievalCanceledException();
                    }
                    String description = line.substring(1).trim();
                    List<AnnotatedPluginDocument> associatedHits = findMatchingDocuments(toRetrieve, description, false);
                    // A record with no matching hit is skipped by reading up to the next header.
                    // Its sequence lines are never joined, which saves memory.
                    if(associatedHits.size() == 0) {
                        do {
                            line = reader.readLine();
                        }while((line != null && !line.startsWith(">")));
                        continue;
                    }
                    StringBuilder sequenceBuilder = new StringBuilder();
                    line = reader.readLine();
                    // Joins the record's sequence lines up to the next header or end of file,
                    // without line breaks.
                    while(line != null && !line.startsWith(">")) {
                        sequenceBuilder.append(line);
                        line = reader.readLine();
                    }
                    String sequence;
                    try {
                        sequence = sequenceBuilder.toString();
                        // A record with invalid residues for the program's database type stops the
                        // whole retrieval instead of being skipped.
                        if(SequenceUtilities.containsInvalidResidues(sequence,
                                program.databaseSequenceType, false, false) != null) {
                            throw new DatabaseServiceException("Blast database contains fasta file (" + dbFile +
                                    ") for sequence '" + description + "' has invalid residues: " +
                                    SequenceUtilities.containsInvalidResidues(sequence,
                                            program.databaseSequenceType, false, false), false);
                        }
                    } catch(OutOfMemoryError _e) {
                        throw new DatabaseServiceException(_e, _e.getMessage(), false);
                    }
                    // Several hits can match one record; each gets its own document, and the name,
                    // description and creation date come from the hit, not the FASTA header.
                    for(AnnotatedPluginDocument hit : associatedHits) {
                        AbstractBlastHitDocument blastHitDoc = BlastSummaryReader.toHitDocument(hit.getDocumentOrThrow(DatabaseServiceException.class));
                        HitRange hitFrame = blastHitDoc.getHitFrame();
                        SequenceAnnotation annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                        annotation.addInterval(new SequenceAnnotationInterval(hitFrame.getStart(), hitFrame.getEnd()));
                        Map<String, Object> fieldValues = new HashMap<String, Object>();
                        fieldValues.put(AbstractBlastHitDocument.eValueField.getCode(), blastHitDoc.getEValue());
                        fieldValues.put(AbstractBlastHitDocument.hitStartField.getCode(), blastHitDoc.getHitFrame().getStart());
                        fieldValues.put(AbstractBlastHitDocument.hitEndField.getCode(), blastHitDoc.getHitFrame().getEnd());
                        DefaultSequenceDocument seq;
                        Date creationDate = hit.getCreationDate();
                        String descriptionForSequence = hit.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                        String name = hit.getName();
                        // The document class is chosen by the program's database sequence type,
                        // not by the residues read.
                        if(program.databaseSequenceType == SequenceType.AMINO_ACID) {
                            seq = new DefaultAminoAcidSequence(name, descriptionForSequence, sequence, creationDate);
                        } else {
                            seq = new DefaultNucleotideSequence(name, descriptionForSequence, sequence, creationDate);
                        }
                        seq.addSequenceAnnotation(annotation);
                        // A true return from callback.add means cancel; the reader is closed
                        // before throwing, and the finally block closes it again.
                        if(callback.add(extendWithFlank(seq, blastHitDoc), fieldValues)) {
                            reader.close();
                            throw new DocumentRetrievalCanceledException();
                        }
                    }
                }
                // Removing matched documents means a later header cannot match them again, and
                // they are not fetched a second time by the fallback.
                toRetrieve.removeAll(associatedHits);
            }
        } catch(FileNotFoundException ex) {
            throw new DatabaseServiceException("Could not find the database file: \n" + dbFile.getAbsolutePath(), false);
        }  catch(IOException ex) {
            throw new DatabaseServiceException(ex, "Error reading database file: " + ex.getMessage(), false);
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Extracts the sequences named by the documents from a preformatted BLAST database into a temporary
     * fasta file using blastdbcmd.
     * @return the fasta file, or null if it could not be produced
     */
    private File extractFastaWithBlastdbcmd(RetrieveCallback callback, File dbFile, List<AnnotatedPluginDocument> toRetrieve) {
        File out;
        try {
            out = File.createTempFile("fastaFromDb_", "out");
        } catch (IOException e) {
            Logger.warn("Could not create temp file to store fasta sequences");
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : toRetrieve) {
            // Only the first space-separated token of each document name is used as the entry id;
            // for example, a name "seq1 alpha chain" requests entry "seq1".
            names.add(doc.getName().split(" ")[0]);
        }
        // The executable name gains ".exe" on Windows; a missing binary makes the whole extraction
        // return null, and the caller then falls back.
        File blastCommand = new File(LocalDatabaseFiles.getBinDirectory(), "blastdbcmd" + (SystemUtilities.isWindows() ? ".exe" : ""));
         if (!blastCommand.exists()) {
             return null;
         }
        // Every entry is requested in one run as a comma-separated list, so the number of
        // processes does not grow with the number of hits.
        String[] commandLine = new String[] {
                blastCommand.getPath(),
                "-db", dbFile.getPath(),
                "-out", out.getPath(),
                "-entry", StringUtilities.join(",", names)
        };
        AtomicInteger errorCount = new AtomicInteger(0);

        Execution execution = new Execution(commandLine, callback, new Execution.OutputListener() {
            public void stdoutWritten(String text) {
                Logger.debug(text);
            }

            public void stderrWritten(String text) {
                // blastdbcmd reports its errors on stderr
                Logger.debug(text);
                errorCount.incrementAndGet();
            }
        }, (String) null, false);

        // Under tests the process runs in a fixed working directory taken from the test database
        // path.
        if (TestGeneious.isRunningTest()) {
            execution.setWorkingDirectory(LocalDatabaseFiles.getDatabasePath("testWorkingDir", SequenceType.NUCLEOTIDE));
        }

        try {
            int ret = execution.execute();

            // A non-zero exit is always logged. Whether the file is still returned depends on
            // errorCount, which counts stderr writes.
            if(ret != 0) {
                Logger.warn("Error code "+ret+" ; Can't get sequence from preformatted DB: " + dbFile.getPath());
                if(errorCount.get() == 0) {
                    return null;
                }
            }
            return out;

        } catch(InterruptedException e) {
            Logger.warn(e.toString());
            return null;
        } catch(IOException e) {
            Logger.warn(e.toString());
        }

        return null;
    }

    /**
     * Returns every pending document whose description fits the FASTA header. With
     * exactMatchOnName false, the header must equal the description, the description without a
     * trailing dot, or the name followed by the description; otherwise it must contain both the
     * name and the trimmed description.
     */
    private List<AnnotatedPluginDocument> findMatchingDocuments(List<AnnotatedPluginDocument> toRetrieve, String description, boolean exactMatchOnName) throws DatabaseServiceException {

        List<AnnotatedPluginDocument> associatedHits = new ArrayList<AnnotatedPluginDocument>();

        for(AnnotatedPluginDocument document : toRetrieve) {
            String hitDescription = document.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
            if (exactMatchOnName) {
                if (description.equals(document.getName())) {
                    associatedHits.add(document);
                }
            } else {
                // For a document named "seq1" with description "alpha chain.", the header "seq1
                // alpha chain" does not equal any of the three forms. It still matches through the
                // last rule, because it contains both "seq1" and "alpha chain".
                String hitDescriptionTrimmed = StringUtils.removeEnd(hitDescription.trim(), ".");
                String hitFullDescription = document.getName().trim() + " " + hitDescription.trim();
                if (description.equals(hitDescription) || description.equals(hitDescriptionTrimmed) || description.equals(hitFullDescription) ||
                        (description.contains(document.getName().trim()) && description.contains(hitDescriptionTrimmed))) {
                    associatedHits.add(document);
                }
            }
        }
        return associatedHits;
    }

    @Override
    protected int findMatchingSummaryIndex(AnnotatedPluginDocument selectedDoc, AnnotatedPluginDocument[] summaries) {
        SequenceDocument seqInSelection = (SequenceDocument) selectedDoc.getDocumentOrNull();
        // A selection whose document cannot be loaded gets no match and no warning.
        if(seqInSelection == null) {
            return -1;
        }
        String selectionName = selectedDoc.getName();
        // All summary names are collected only for the warning logged when nothing matches.
        List<String> names = new ArrayList<String>();
        for(int i = 0; i < summaries.length; i++) {
            names.add(summaries[i].getName());
            // quick check of names and similarity
            if(summaries[i].getName().equals(selectionName) && BlastSummaryReader.isSameSequence(seqInSelection, summaries[i])) {
                return i;
            }
            PluginDocument doc = summaries[i].getDocumentOrNull();
            if(doc instanceof CombinedAlignmentAndSequenceDocument) {
                CombinedAlignmentAndSequenceDocument combinedDoc = (CombinedAlignmentAndSequenceDocument)doc;
                if(combinedDoc.getAlignmentDocument().getName().equals(selectionName) || combinedDoc.getSequenceDocument().getName().equals(selectionName)) {
                    return i;
                }
            }
        }
        Logger.warn("No matching summary found for " + selectionName + " in " + StringUtilities.join(", ", names));
        return -1;
    }

    /**
     * One options object per engine instance, returned as is by getOptions.
     */
    private LocalBlastOptions serviceOptions = new LocalBlastOptions();

    @Override
    public BlastServiceOptions getOptions() {
        return serviceOptions;
    }

    @Override
    protected String getDocumentPrefix() {
        return "";
    }

    @Override
    public String getIdPrefix() {
        // Prefix for ids of this engine's documents, separating them from other BLAST services.
        return "localblast_";
    }

    @Override
    public boolean isSequenceSearchable() {
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public boolean isLocalService() {
        return true;
    }

    @Override
    public String getServiceDescription(BlastProgram program, List<BlastDatabase> databases) {
        String desc = "The <b>" + program.programName + "</b> service " + program.description + "<br><br>\n" +
                "Like all local blast services, " + program.programName + " allows you to submit a sequence to a local BLAST database.<br><br>\n";

        desc += "<h2>Available databases</h2>";
        for (BlastDatabase database : databases) {
            desc += "<b>" + database.name + "</b>: " + database.description + "<br><br>\n";
        }
        return desc;
    }

    /**
     * @return true, the local blast service can be used offline.
     */
    @Override
    public boolean isAvailableOffline() {
        return true;
    }
}
