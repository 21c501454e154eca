/*
 * Runs BLAST searches against local databases and turns the results into documents. retrieveHits
 * starts a LocalBlastRunner that is given a piped stream, which the parser then reads. The parser
 * is either a CollatingHitParser or a LocalBlastHitParser; with collating, the matched query
 * sequences are added as forward and reverse lists. It then waits for the process and warns about
 * hits that failed to load. retrieveDocuments fetches full sequences for chosen hit documents,
 * either by seeking to each hit's byte address in the annotated database file or by scanning the
 * database's FASTA file for matching headers. loadAnnotations is called by LocalBlastHitParser to
 * copy stored fields, description and annotations onto a hit's sequence.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastResultDownloader;
import com.nordedex.plugins.ncbi.blast.BlastResultHandler;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.BlastUtils;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFiles;
import com.nordedex.plugins.ncbi.blast.BlastHitParser;
import com.nordedex.plugins.ncbi.HitInterval;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.InputStreamSource;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;

public class LocalBlastRetriever extends AbstractBlastService {

    protected LocalBlastRetriever(GeneiousService parent) {
        super(parent);
    }

    protected LocalBlastRetriever() {
        super();
    }

    @Override
    public void retrieveHits(SequenceSelectionWithDocuments sequences,
                             Map<String,String> options, BlastDatabase database, BlastProgram program,
                             RetrieveCallback callback,int pageSize, int skip, boolean fetchAnnotations, boolean collateDocuments, boolean includeFullHitSequence)
            throws DatabaseServiceException
    {
        // A cancelled retrieval stops before any query file or process is created.
        if(callback.isCanceled()) {
            throw new DocumentRetrievalCanceledException();
        }
        // Annotations come from a separate annotated database file. If that file is absent, the
        // user may cancel, which aborts the search, or accept, which carries on without
        // annotations.
        if(fetchAnnotations && !DatabaseFiles.databaseExists(database.name, program.databaseSequenceType)) {
            if(!Dialogs.showOkCancelDialog("This database does not have annotations stored. Result hits will not be annotated.", "Database does not contain annotations", null, Dialogs.DialogIcon.INFORMATION)) {
                throw new DocumentRetrievalCanceledException();
            }
            fetchAnnotations = false;            
        }

        // Strips any duplicate-name marker so the same name is used for the BLAST run and for
        // annotation lookups.
        String databaseName = getDatabaseName(database);

        // The runner receives this stream and is started before parsing, and the loader reads from
        // the same stream; the finally block closes it however retrieval ends.
        PipedInputStream pipedInputStream = new PipedInputStream();

        try {
            LocalBlastRunner runner = createRunner(options, program, callback, databaseName, pipedInputStream, sequences);

            // Hit retrieval gets 95% of the progress range and collating gets the remaining 5%.
            CompositeProgressListener combinedProgressListener = new CompositeProgressListener(callback, 0.95, 0.05);
            combinedProgressListener.beginSubtask("Retrieving hits");

            BlastHitParser parser;
            try {
                // The collating parser records which query sequences matched, while the other
                // parser creates one hit document per hit. Both receive pageSize as the result
                // total and -1 as the offset.
                if(collateDocuments) {
                    parser = new CollatingHitParser(callback, combinedProgressListener, pageSize, -1, "Load", sequences, this);
                }
                else {
                    parser = new LocalBlastHitParser(callback, combinedProgressListener, pageSize, -1, "Load", sequences, databaseName, program, this, fetchAnnotations);
                }

                BlastResultDownloader loader = createStreamLoader(pipedInputStream);
                loader.load(parser, pageSize, null, callback);

                combinedProgressListener.beginSubtask("Collating documents");
                if(collateDocuments) {
                    DefaultSequenceListDocument forward = null;
                    DefaultSequenceListDocument reverse = null;
                    try {
                        // Builds forward and reverse lists of only the matched queries; a list is
                        // added only when it holds at least one amino acid or nucleotide sequence.
                        Set<String> selectedSequences = ((CollatingHitParser)parser).getMatchedSequenceNames();
                        forward = BlastUtils.extractSequencesForBlast(selectedSequences, sequences, true);
                        reverse = BlastUtils.extractSequencesForBlast(selectedSequences, sequences, false);
                    } catch (DocumentOperationException e) {
                        throw new DatabaseServiceException(e, e.getMessage(), false);
                    }
                    for (DefaultSequenceListDocument document : new DefaultSequenceListDocument[]{forward, reverse}) {
                        if(document != null && (document.getAminoAcidSequences().size() + document.getNucleotideSequences().size()) > 0) {
                            callback.add(document, null);
                        }
                    }
                }
            }catch (DatabaseServiceException e) {
                // When the runner reports its failure as not recoverable, retrieval ends quietly
                // without the exception; otherwise the exception is passed on. In both cases
                // finishRetrieval is skipped.
                if(!runner.isRecoverable()) {
                    return;
                }
                throw e;
            }

            // Reached only after a successful parse: waits for the BLAST process and then warns
            // about any hits that could not be loaded.
            finishRetrieval(callback, runner, parser);
        }
        finally {
            GeneralUtilities.attemptClose(pipedInputStream);
        }
    }

    private static LocalBlastRunner createRunner(Map<String, String> options, BlastProgram program, RetrieveCallback callback, String databaseName, PipedInputStream pipedInputStream, SequenceSelectionWithDocuments sequences) throws DatabaseServiceException {
        LocalBlastRunner runner = new LocalBlastRunner(options, databaseName, sequences.getSequences(), program, callback, pipedInputStream);

        // Started here, inside createRunner, so the process is running before the caller begins
        // reading the pipe.
        runner.start();
        return runner;
    }

    private static BlastResultDownloader createStreamLoader(InputStream pipedInputStream) {
        // Single loader over the given stream that reports a fixed failure message, whatever the
        // partial parse message says.
        return new BlastResultDownloader(1, new InputStreamSource(pipedInputStream), "load", false) {
            @Override
            public String getFailureMessage(String partialParseMessage) {
                return "Failed to read input";
            }
        };
    }

    private static void finishRetrieval(RetrieveCallback callback, LocalBlastRunner runner, BlastResultHandler parser) throws DatabaseServiceException {
        // awaitCompletion may throw when the BLAST command fails, and in that case no failed-hit
        // warning is issued.
        runner.awaitCompletion();

        // A null message means no hit failed to load.
        String failedHitsMessage = parser.getFailedHitsMessage(false);
        if(failedHitsMessage != null) {
            callback.issueWarning(failedHitsMessage, "Not All Hits Loaded");
        }
    }

    void configureCallback(RetrieveCallback callback) {
        // Also called by LocalBlastHitParser on construction and again for each new iteration
        // after the first.
        callback.setPropertyFields(getSearchResultProperties(), getDefaultSortingField());
    }

    static String getDatabaseName(BlastDatabase database) {
        String databaseName = database.name;
        // indexOf searches for the marker text as written. When it is found, everything from it
        // onward is dropped, so "mydb" followed by the marker and any suffix yields "mydb"; names
        // without it pass through unchanged.
        int ampersandIndex = databaseName.indexOf("_Geneious_says_duplicate_DBNAME_#[0123456789]");
        if(ampersandIndex != -1) {
            databaseName = databaseName.substring(0, ampersandIndex);
        }
        return databaseName;
    }

    @Override
    public void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] existingDocumentURNS) throws DatabaseServiceException {
        // Property fields are set before any document is added below.
        callback.setPropertyFields(getSearchResultProperties(), getDefaultSortingField());

                // An empty selection adds nothing.
                if(annotatedDocuments.length > 0) {
                    List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
                    docs.addAll(Arrays.asList(annotatedDocuments));

                    // The database name is read from the first document only, so every document is
                    // looked up in that one database.
                    String b = (String) annotatedDocuments[0].getDocumentOrThrow(DatabaseServiceException.class).getFieldValue(AbstractBlastHitDocument.DATABASE_FIELD.getCode());
                    String databaseDirectory = LocalBlastSettings.getInstance().getDatabaseDirectory();
                    b = com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseNames.toDatabaseName(b);
                    // Prefers the annotated database file, read by byte address; otherwise the
                    // FASTA file is scanned header by header.
                    if(DatabaseFiles.databaseExists(b, program.databaseSequenceType)) {
                        retrieveSequencesFromDatabase(program, callback, docs, b, databaseDirectory);

                    }
                    else {
                        //fall back on FASTA files
                        retrieveSequencesFromFastaFile(program, callback, docs, b, databaseDirectory);
                    }
                }

    }

    void loadAnnotations(BlastProgram program, LocalBlastHitDocument doc, String databaseName) throws HitRetrievalException {
        try {
            // Reads one serialized sequence starting at the hit's byte address in the database
            // file.
            RandomAccessFile raf = new RandomAccessFile(DatabaseFiles.getDatabaseFilePath(databaseName, program.databaseSequenceType), "r");
            raf.seek(doc.getByteAddress());
            SequenceDocument document = DataInputOutputUtilities.readSequence(new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64)));

            HitInterval interval = doc.getHitInterval();
            // Stored data is copied onto the hit's existing sequence rather than onto a new
            // document; BlastHitUtils.extractHitInterval then receives both sequences and the hit
            // interval.
            DefaultSequenceDocument originalDocument = doc.getHitSequence(1);

            // A stored sequence with no displayable fields leaves the hit's fields unchanged, but
            // its description is still copied.
            if(document.getDisplayableFields() != null) {
                for (DocumentField displayableField : document.getDisplayableFields()) {
                    originalDocument.addDisplayableField(displayableField);
                    originalDocument.setFieldValue(displayableField.getCode(), document.getFieldValue(displayableField.getCode()));
                }
            }
            originalDocument.setDescription(document.getDescription());
            BlastHitUtils.extractHitInterval(document, originalDocument, interval);
        } catch (IOException e) {
            // The failure is reported against this hit's name rather than aborting as a database
            // error.
            throw new HitRetrievalException(doc.getName(), "Failed to load annotations from database: " + e.getMessage(), true, false);
        }
    }

    private void retrieveSequencesFromDatabase(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> docs, String databaseName, String databaseDirectory) throws DatabaseServiceException {
        try {
            for (AnnotatedPluginDocument doc : docs) {
                // The cast requires each document to hold a LocalBlastHitDocument, because the
                // byte address is read from it.
                LocalBlastHitDocument hit = (LocalBlastHitDocument) BlastHitUtils.asBlastHitDocument(doc.getDocumentOrThrow(DatabaseServiceException.class));
                RandomAccessFile raf = new RandomAccessFile(DatabaseFiles.getDatabaseFilePath(databaseName, program.databaseSequenceType), "r");
                raf.seek(hit.getByteAddress());
                SequenceDocument document = DataInputOutputUtilities.readSequence(new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64)));
                // An editable copy of the stored sequence is what receives the BLAST Hit
                // annotation and is added to the callback.
                DefaultSequenceDocument sequence = SequenceUtilities.createSequenceCopyEditable(document);
                HitInterval interval = hit.getHitInterval();

                //when the hit has padding, shift the hit interval by the start of the padded region
                if(hit.getHitPadding() != -1) {
                    // Start of the padded region as a zero-based offset, clamped at 0. For a hit
                    // from 100 to 150 with padding 20 it is 79, so the interval becomes 21 to 71.
                    // A reversed hit (150 to 100) uses its smaller end and shifts the same way.
                    int startOfSequence = Math.max(0, Math.min(interval.getStart(), interval.getEnd()) - 1 - hit.getHitPadding());
                    interval = new HitInterval(interval.getStart() - startOfSequence, interval.getEnd() - startOfSequence);
                }

                // The annotation uses the shifted interval, while the extended fields below keep
                // the hit's original start and end.
                SequenceAnnotation annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                annotation.addInterval(new SequenceAnnotationInterval(interval.getStart(), interval.getEnd()));
                Map<String, Object> extendedFields = new HashMap<String, Object>();
                extendedFields.put(AbstractBlastHitDocument.QUERY_FIELD.getCode(), hit.getQuery());
                extendedFields.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), hit.getHitInterval().getStart());
                extendedFields.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), hit.getHitInterval().getEnd());
                sequence.addSequenceAnnotation(annotation);
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                // A true result from add is treated as cancellation.
                if(callback.add(apd, extendedFields)) {
                    throw new DocumentRetrievalCanceledException();
                }
            }
            // Empties the caller's list once every document has been added.
            docs.clear();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
        }
    }

    private void retrieveSequencesFromFastaFile(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> matchingDocs, String databaseName, String databaseDirectory) throws DatabaseServiceException {
            // The FASTA file lies in the database directory under the path derived from the name
            // and sequence type.
            File databaseFile = new File(databaseDirectory + File.separator + DatabaseFiles.getDatabasePath(databaseName, program.databaseSequenceType));
            BufferedReader reader = null;
            try {
                //go through each sequence
                reader = new BufferedReader(new FileReader(databaseFile));
                // Lines before the first header are skipped by the inner loop.
                String line = reader.readLine();
                while (line != null) {
                    while(line != null && !line.startsWith(">")) {
                        line = reader.readLine();
                    }
                    if(line == null) {
                        return;
                    }
                    if(line.startsWith(">")) {
                        // Cancellation is checked once per header.
                        if(callback.isCanceled()) {
                            throw new DocumentRetrievalCanceledException();
                        }
                        //takes in an identifier, returns a matching sequence list
                        String id = line.substring(1).trim();
                        // The header text after '>' must equal a document's description, or its
                        // name and description joined by a space; one header can match several hit
                        // documents.
                        List<AnnotatedPluginDocument> matching = matchDocuments(matchingDocs, id, false);
                        if(matching.size() != 0) {
                            StringBuilder sequence = new StringBuilder();
                            // Reads sequence lines up to the next header or the end of file and
                            // joins them without separators, leaving line on that next header.
                            line = reader.readLine();
                            while(line != null && !line.startsWith(">")) {
                                sequence.append(line);
                                line = reader.readLine();
                            }
                            String unmodifiedSequence = sequence.toString();
                            for (AnnotatedPluginDocument doc : matching) {
                                // Each matching document starts from the full, untrimmed sequence.
                                sequence = new StringBuilder(unmodifiedSequence);
                                AbstractBlastHitDocument hit = BlastHitUtils.asBlastHitDocument(doc.getDocumentOrThrow(DatabaseServiceException.class));
                                //when the hit has padding, trim the sequence to the hit plus padding and shift the hit interval to match
                                HitInterval interval = hit.getHitInterval();
                                if(hit.getHitPadding() != -1) {
                                    // For a hit from 100 to 150 with padding 20 on a 1000-residue
                                    // sequence, characters 79 to 169 (zero-based, 91 in all) are
                                    // kept and the interval becomes 21 to 71. The end is capped at
                                    // the sequence length.
                                    int startOfSequence = Math.max(0, Math.min(interval.getStart(), interval.getEnd()) - 1 - hit.getHitPadding());
                                    sequence = new StringBuilder(sequence.substring(startOfSequence, Math.min(sequence.length(), Math.max(interval.getStart(), interval.getEnd()) + hit.getHitPadding())));
                                    interval = new HitInterval(interval.getStart() - startOfSequence, interval.getEnd() - startOfSequence);
                                }



                                SequenceAnnotation annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                                annotation.addInterval(new SequenceAnnotationInterval(interval.getStart(), interval.getEnd()));
                                Map<String, Object> extendedFields = new HashMap<String, Object>();
                                extendedFields.put(AbstractBlastHitDocument.QUERY_FIELD.getCode(), hit.getQuery());
                                extendedFields.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), hit.getHitInterval().getStart());
                                extendedFields.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), hit.getHitInterval().getEnd());
                                // The new sequence takes its name, description and creation date
                                // from the hit document rather than from the FASTA header.
                                Date originCollectionDate = doc.getCreationDate();
                                String seqDescription = doc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                                String seqName = doc.getName();
                                DefaultSequenceDocument sequenceDocument;
                                // The residue type follows the program's database sequence type;
                                // anything other than amino acid is built as nucleotide.
                                if(program.databaseSequenceType == SequenceType.AMINO_ACID) {
                                    sequenceDocument = new DefaultAminoAcidSequence(seqName, seqDescription, sequence.toString(), originCollectionDate);
                                }
                                else {
                                    sequenceDocument = new DefaultNucleotideSequence(seqName, seqDescription, sequence.toString(), originCollectionDate);
                                }
                                sequenceDocument.addSequenceAnnotation(annotation);
                                // A true result from add is treated as cancellation; the reader is
                                // closed before throwing and again by the finally block.
                                if(callback.add(sequenceDocument, extendedFields)) {
                                    reader.close();
                                    throw new DocumentRetrievalCanceledException();
                                }
                            }
                        }
                        else {
                            // No document matches this header, so its sequence lines are skipped
                            // up to the next header.
                            line = reader.readLine();
                            while(line != null && !line.startsWith(">")) {
                                line = reader.readLine();
                            }
                        }
                        // Matched documents are dropped so later headers cannot match them again;
                        // documents that never match simply produce nothing.
                        matchingDocs.removeAll(matching);
                        // Reaching the end of file after a record ends the scan.
                        if(line == null) {
                            return;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                throw new DatabaseServiceException("Could not find the database file: \n" + databaseFile.getAbsolutePath(), false);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
            } finally {
                GeneralUtilities.attemptClose(reader);
            }

    }

    /**
     * With matchById the document name must equal id exactly. Otherwise id must equal the
     * description, or the trimmed name and trimmed description joined by one space; name "seq1"
     * with description "abc" matches header id "seq1 abc". The FASTA scan calls it with matchById
     * false.
     */
    private List<AnnotatedPluginDocument> matchDocuments(List<AnnotatedPluginDocument> docs, String id, boolean matchById) throws DatabaseServiceException {

        List<AnnotatedPluginDocument> matched = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            String desc = doc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();

            if(matchById) {
                if(id.equals(doc.getName())) {
                    matched.add(doc);
                }
            }
            else {
                String name = doc.getName().trim() + " " + desc.trim();
                if(id.equals(desc) || id.equals(name)) {
                    matched.add(doc);
                }
            }
        }
        return matched;
    }

    @Override
    protected int findMatchingDocumentIndex(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] docs) {
        // A document whose content is not loaded cannot be compared, so -1 is returned.
        SequenceDocument seqDoc = (SequenceDocument) doc.getDocumentOrNull();
        if(seqDoc == null) {
            return -1;
        }
        String docName = doc.getName();
        for(int i=0; i < docs.length; i++){
            // A document matches on equal name plus the same hit interval, or it is a combined
            // document whose alignment or sequence part has that name; the first match wins.
            if(docs[i].getName().equals(docName) && BlastHitUtils.isSameHitInterval(seqDoc, docs[i])) {
                return i;
            }
            PluginDocument aDoc = docs[i].getDocumentOrNull();
            if(aDoc instanceof CombinedAlignmentAndSequenceDocument){
                CombinedAlignmentAndSequenceDocument combined = (CombinedAlignmentAndSequenceDocument) aDoc;
                if(combined.getAlignmentDocument().getName().equals(docName) || combined.getSequenceDocument().getName().equals(docName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * One options instance per retriever, returned on every call.
     */
    private LocalBlastSearchOptions options = new LocalBlastSearchOptions();
    @Override
    public BlastSearchOptions getHitOptions() {
        return options;
    }

    @Override
    protected String getQueryPrefix() {
        // Local searches add no query prefix.
        return "";
    }

    @Override
    public String getDocumentPrefix() {
        return "localblast_";
    }

    @Override
    public boolean usesLocalDatabase() {
        return true;
    }

    @Override
    public boolean isSequenceSearch() {
        return true;
    }

    @Override
    public String getDescription2(BlastProgram blastProgram, List<BlastDatabase> blastDatabases) {
        // Builds HTML from the program name and description, a general paragraph, then one
        // bold-named entry per database; an empty database list leaves just the heading.
        String description = "The <b>"+blastProgram.programName+"</b> service " +blastProgram.description+"<br><br>\n";
        description += "Like all local blast services, " +blastProgram.programName +" allows you to submit a sequence to a local BLAST database.<br><br>\n";
        description += "<h2>Available databases</h2>";
        for (BlastDatabase database : blastDatabases) {
            description += "<b>"+database.displayName+"</b>: " +database.description+"<br><br>\n";
        }
        return description;
    }

    @Override
    public boolean isLocalService() {
        return true;
    }
}
