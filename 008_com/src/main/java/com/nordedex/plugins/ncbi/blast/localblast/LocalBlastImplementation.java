/*
 * Runs a BLAST search with locally installed tools, turns the results into documents, and later
 * fetches the full sequences behind chosen hits from the local database file. A search resolves
 * the real database name and starts LocalBlast with the query sequences and a PipedInputStream. It
 * then parses the XML read from that pipe through a BlastSummaryDocumentLoader into a
 * LocalBlastElementHandler bound to the callback. After parsing, errors raised by the blast run
 * are rethrown and partial loading is reported as a warning. Full-document retrieval reads the
 * database as FASTA text, matches header lines to hit summaries by description, and cuts each hit,
 * plus any requested flanking region, out of the matching sequence.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSummaryDocumentLoader;
import com.nordedex.plugins.ncbi.blast.SearchResultDocumentUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManagerUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.StreamXmlRetriever;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * A database implementation that executes a blast search using locally installed blast tools.
 */
public class LocalBlastImplementation extends BlastImplementation {

    /**
     * Marker inside a database name; getRealDatabaseName drops it and everything after it. indexOf
     * matches it as literal text, so the bracketed part is not treated as a pattern.
     */
    public static final String DUPLICATE_SUFFIX = "_Geneious_says_duplicate_DBNAME_#[0123456789]";

    protected LocalBlastImplementation(GeneiousService service) {
        super(service);
    }

    protected LocalBlastImplementation() {
    }

    @Override
    public void performBlastSearch(List<AnnotatedPluginDocument> queries,
                                   Map<String, String> realOptions,
                                   BlastDatabase database, BlastProgram program,
                                   RetrieveCallback callback, int maxResults, int blastStringency, boolean autoDetectAlphabet) throws DatabaseServiceException {
        // Cancellation is checked before any blast run is started.
        if(callback.isCanceled()) {
            throw new DocumentRetrievalCanceledException();
        }
        String databaseName = getRealDatabaseName(database);

        // The pipe links the blast run, which receives it in initiateBlast, to the XML loader,
        // which reads from it in handleResults.
        PipedInputStream pipedInputStream = new PipedInputStream();
        try {
            LocalBlast localBlast = initiateBlast(realOptions, program, callback, databaseName, pipedInputStream, getSequences(queries, program));

            LocalBlastElementHandler handler;
            try {
                handler = handleResults(queries, program, callback, maxResults, databaseName, new BufferedInputStream(pipedInputStream));
            } catch (DatabaseServiceException e) {
                //a failure is only reported if blast produced some output
                if(localBlast.readSomething()) {
                    throw e;
                }else {
                    return;
                }
            }
            // Runs only after parsing has finished, so an exception stored by the blast run is
            // raised even when some results were already added.
            dealWithExceptionsAndWarnings(callback, localBlast, handler);

        }finally {
            // The pipe is closed on every path, including the early return and any thrown
            // exception.
            GeneralUtilities.attemptClose(pipedInputStream);
        }
    }

    /**
     * maxResults is passed both to the handler and to the loader. The handler is returned so its
     * failure summary can be read after loading.
     */
    private LocalBlastElementHandler handleResults(List<AnnotatedPluginDocument> queries, BlastProgram program, RetrieveCallback callback, int maxResults, String databaseName, InputStream input) throws DatabaseServiceException {
        LocalBlastElementHandler elementHandler = new LocalBlastElementHandler(callback, maxResults, -1, "Load", queries, databaseName, program, this);
        getLoader(input).load(elementHandler, callback, maxResults, null);
        return elementHandler;
    }

    private static LocalBlast initiateBlast(Map<String, String> realOptions, BlastProgram program, RetrieveCallback callback, String databaseName, PipedInputStream pipedInputStream, final List<SequenceDocument> sequences) throws DatabaseServiceException {
        LocalBlast localBlast = new LocalBlast(realOptions, databaseName, sequences, program, callback, pipedInputStream);
        localBlast.initiateBlast();
        return localBlast;
    }

    /**
     * The anonymous subclass replaces the loader's I/O error message with a fixed text, whatever
     * the specifics.
     */
    private static BlastSummaryDocumentLoader getLoader(InputStream input) {
        return new BlastSummaryDocumentLoader(1, new StreamXmlRetriever(input), "load") {
            @Override
            public String getIOExceptionMessage(String specifics) {
                return "Failed to read input";
            }
        };
    }

    /**
     * An exception from the blast run takes precedence. Only if none is thrown is a partial-load
     * message shown as a warning, and a null message produces no warning.
     */
    private static void dealWithExceptionsAndWarnings(RetrieveCallback callback, LocalBlast localBlast, LocalBlastElementHandler elementHandler) throws DatabaseServiceException {
        localBlast.throwAnyException();

        String failureMessage = elementHandler.getFailedResultsMessage(false);
        if(failureMessage != null) {
            callback.issueWarning(failureMessage, "Not All Hits Loaded");
        }
    }

    /**
     * Converts every query to a sequence in the alphabet of the program's query type; a conversion
     * failure is rethrown as DatabaseServiceException with the same message.
     */
    private static List<SequenceDocument> getSequences(List<AnnotatedPluginDocument> queries, BlastProgram program) throws DatabaseServiceException {
        try {
            return SequenceUtilities.getSequences(queries.toArray(new AnnotatedPluginDocument[queries.size()]), SequenceUtilities.getAlphabet(program.querySequenceType), ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    void setPropertyFields(RetrieveCallback callback) {
        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
    }

    /**
     * For a name made of "mydb", then DUPLICATE_SUFFIX, then "2", the result is "mydb"; names
     * without the marker are returned unchanged.
     */
    static String getRealDatabaseName(BlastDatabase database) {
        String databaseName = database.databaseName;
        int duplicateSuffix = databaseName.indexOf(DUPLICATE_SUFFIX);
        if(duplicateSuffix != -1) {
            databaseName = databaseName.substring(0, duplicateSuffix);
        }
        return databaseName;
    }

    /**
     * The database file is located from the first summary only, so every summary is expected to
     * come from the same database. The file is scanned once, and each header line beginning with
     * ">" is compared with the summaries still unanswered. An empty searchResults array only sets
     * the property fields and reads nothing.
     */
    @Override
    public void _getFullDocumentsForSummaries(BlastProgram program,
                                             AnnotatedPluginDocument[] searchResults,
                                             RetrieveCallback callback, URN[] ids) throws DatabaseServiceException {
        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());

        if (searchResults.length > 0) {
            List<AnnotatedPluginDocument> remainingHitSummaries = new ArrayList<AnnotatedPluginDocument>();
            remainingHitSummaries.addAll(Arrays.asList(searchResults));
            AnnotatedPluginDocument aSummary = searchResults[0];
            PluginDocument aFullResultDocument = aSummary.getDocumentOrThrow(DatabaseServiceException.class);
            // The hit's database field holds a display name, which is turned into a file name
            // below.
            Object searchDatabaseObj = aFullResultDocument.getFieldValue(AbstractBlastHitDocument.databaseField.getCode());
            LocalBlastDatabase localBlastFileDatabase = LocalBlastDatabase.getInstance();
            String blastDbPath = localBlastFileDatabase.getPath();
            String dbBlastPathWithType = DatabaseManagerUtilities.niceNameToFileName((String) searchDatabaseObj);
            File databaseFile = new File(blastDbPath + File.separator +
                    DatabaseManager.getPathRelativeToBlastDir(dbBlastPathWithType, program.databaseSequenceType));

            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(databaseFile));
                String currentSearchString = bufferedReader.readLine();
                // At the top of each pass, currentSearchString is null, a header, or a line before
                // the first header, which the inner loop skips.
                while (currentSearchString != null) {

                    while (currentSearchString != null && !currentSearchString.startsWith(">")) {
                        currentSearchString = bufferedReader.readLine();
                    }
                    if (currentSearchString == null) {
                        break;
                    }
                    if (currentSearchString.startsWith(">")) {
                        if(callback.isCanceled()) {
                            throw new DocumentRetrievalCanceledException();
                        }
                        // The header text, without ">" and surrounding spaces, must equal either
                        // the summary's description or its name, a space and its description. For
                        // example, ">seq1 my gene" matches a summary named "seq1" with description
                        // "my gene".
                        currentSearchString = currentSearchString.substring(1).trim();

                        List<AnnotatedPluginDocument> matchingDocs = new ArrayList<AnnotatedPluginDocument>();
                        for (AnnotatedPluginDocument doc : remainingHitSummaries) {
                            String desc1 = doc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                            String desc2 = doc.getName().trim() + " " + desc1.trim();
                            if (currentSearchString.equals(desc1) || currentSearchString.equals(desc2)) {
                                matchingDocs.add(doc);
                            }
                        }
                        // No summary matches, so the sequence lines are skipped and the next pass
                        // starts on the following header.
                        if (matchingDocs.size() == 0) {
                            currentSearchString = bufferedReader.readLine();
                            while (currentSearchString != null && !currentSearchString.startsWith(">")) {
                                currentSearchString = bufferedReader.readLine();
                            }
                            continue;
                        }

                        StringBuilder currentSequenceBuilder = new StringBuilder();
                        currentSearchString = bufferedReader.readLine();
                        // Sequence lines are joined with no separator up to the next header or the
                        // end of the file, and that header is kept for the next pass.
                        while (currentSearchString != null && !currentSearchString.startsWith(">")) {
                            currentSequenceBuilder.append(currentSearchString);
                            currentSearchString = bufferedReader.readLine();
                        }

                        String currentSequenceString = currentSequenceBuilder.toString();
                        for (AnnotatedPluginDocument aligmentDoc : matchingDocs) {
                            AbstractBlastHitDocument blastResult = SearchResultDocumentUtilities.getBlastAlignment(aligmentDoc.getDocumentOrThrow(DatabaseServiceException.class));
                            IntRange hitRange = blastResult.getHitRange();
                            //each hit is cut from the full database sequence
                            String hitSequenceString = currentSequenceString;
                            // A range to extend of -1 keeps the whole database sequence; otherwise
                            // a window around the hit is cut out, clamped to the sequence ends.
                            // With hit 100..200, an extension of 50 and a sequence 1000 long,
                            // extraStart is max(0, 100-1-50)=49 and extraEnd is min(1000,
                            // 200+50)=250. That keeps 201 residues and shifts the range to
                            // 51..151.
                            if (blastResult.getRangeToExtend() != -1) {
                                int extraStart = Math.max(0, Math.min(hitRange.getStart(), hitRange.getEnd()) - 1 - blastResult.getRangeToExtend());
                                int extraEnd = Math.min(hitSequenceString.length(), Math.max(hitRange.getStart(), hitRange.getEnd()) + blastResult.getRangeToExtend());

                                hitSequenceString = hitSequenceString.substring(extraStart, extraEnd);
                                hitRange = new IntRange(hitRange.getStart() - extraStart, hitRange.getEnd() - extraStart);
                            }

                            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                            sequenceAnnotation.addInterval(new SequenceAnnotationInterval(hitRange.getStart(), hitRange.getEnd()));

                            Map<String, Object> values = new HashMap<String, Object>();
                            values.put(AbstractBlastHitDocument.evalueField.getCode(), blastResult.getEValue());
                            // The stored hit start and end come from the original range, not from
                            // the shifted one used for the annotation.
                            values.put(AbstractBlastHitDocument.hitStartField.getCode(), blastResult.getHitRange().getStart());
                            values.put(AbstractBlastHitDocument.hitEndField.getCode(), blastResult.getHitRange().getEnd());

                            Date creationDate = aligmentDoc.getCreationDate();
                            String description = aligmentDoc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                            String name = aligmentDoc.getName();
                            // The database's sequence type, not the query's, decides whether an
                            // amino-acid or a nucleotide document is built.
                            final DefaultSequenceDocument sequenceDocument = program.databaseSequenceType == SequenceType.AMINO_ACID ?
                                    new DefaultAminoAcidSequence(name, description, hitSequenceString, creationDate) :
                                    new DefaultNucleotideSequence(name, description, hitSequenceString, creationDate);



                            sequenceDocument.addSequenceAnnotation(sequenceAnnotation);

                            // A true result from callback.add stops retrieval and reports
                            // cancellation; the reader is closed here and again in the finally
                            // block.
                            if (callback.add(sequenceDocument, values)) {
                                bufferedReader.close();
                                throw new DocumentRetrievalCanceledException();
                            }

                        }
                        // Matched summaries are removed, so a later header with the same text
                        // produces nothing more for them.
                        remainingHitSummaries.removeAll(matchingDocs);

                    }
                }
            } catch (FileNotFoundException e) {
                    throw new DatabaseServiceException(
                            "Could not find the database file: \n"+
                                    databaseFile.getAbsolutePath(), false);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
            } finally {
                GeneralUtilities.attemptClose(bufferedReader);
            }
        }
    }



    @Override
    protected int indexOfSummary(AnnotatedPluginDocument document, AnnotatedPluginDocument[] allSummaries) {
        SequenceDocument queryDocument = (SequenceDocument) document.getDocumentOrNull();
        if (queryDocument == null) {
            return -1;
        }

        String searchDocName = document.getName();
        for (int i = 0; i < allSummaries.length; i++) {
            //first attempt to find summaries that have the same name and position on the query document
            if (allSummaries[i].getName().equals(searchDocName) &&
                    SearchResultDocumentUtilities.haveSameHitRange(queryDocument, allSummaries[i])) {
                return i;
            }
            //otherwise accept a combined document whose alignment or sequence has the same name
            PluginDocument pluginDoc = allSummaries[i].getDocumentOrNull();
            if (pluginDoc instanceof CombinedAlignmentAndSequenceDocument) {
                CombinedAlignmentAndSequenceDocument alignDoc = (CombinedAlignmentAndSequenceDocument) pluginDoc;
                String alignmentName = alignDoc.getAlignmentDocument().getName();
                String sequenceName = alignDoc.getSequenceDocument().getName();
                if (alignmentName.equals(searchDocName) || sequenceName.equals(searchDocName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * One options manager per implementation instance, returned by every
     * getBlastExtendedOptionsManager call.
     */
    private LocalBlastExtendedOptionsManager blastExtendedOptionsManager = new LocalBlastExtendedOptionsManager();

    @Override
    public BlastExtendedOptionsManager getBlastExtendedOptionsManager() {
        return blastExtendedOptionsManager;
    }

    /**
     * Supplies no extra text for wrong-alphabet messages.
     */
    @Override
    protected String getAdditionalWrongAlphabetInformation() {
        return "";
    }
}
