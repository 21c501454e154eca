/*
 * Runs BLAST searches against local databases and turns their results into Geneious documents.
 * retrieveHits has a LocalBlastSession write the query FASTA file and start the search thread,
 * which writes into a pipe. A JDOM-based parser reads that pipe and feeds each hit to a retriever.
 * In load mode the query records are then collated into protein and nucleotide lists.
 * retrieveDocuments later rebuilds full sequences for stored hit documents, either by reading
 * serialized records at byte offsets in the database's annotation file or by scanning the database
 * FASTA file for matching headers. Both routes mark the hit region with a "BLAST Hit" annotation
 * and report the hit fields to the callback.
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
import com.nordedex.plugins.ncbi.SequenceRegion;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastAnnotationCopier;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastHitRetriever;
import com.nordedex.plugins.ncbi.blast.BlastOptionReader;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchEngine;
import com.nordedex.plugins.ncbi.blast.BlastSearchFactory;
import com.nordedex.plugins.ncbi.blast.BlastSearchProvider;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.LoadingHitRetriever;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseFiles;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFormatter;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomDocumentParser;
import com.google.common.collect.Multimap;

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

import org.jdom.JDOMException;

/**
 * BLAST engine backed by local database files. It reports itself as local-only and as supporting
 * both local search and sequence retrieval.
 */
public class LocalBlastRetriever extends BlastSearchEngine {

    /**
     * Created once per engine and returned by getHitDocumentFactory, so every caller shares this
     * single LocalBlastOptions instance.
     */
    private LocalBlastOptions hitDocumentFactory = new LocalBlastOptions();

    protected LocalBlastRetriever(GeneiousService service) {
        super(service);
    }

    protected LocalBlastRetriever() {
    }

    /**
     * Suffix that is stripped from database names before they are used.
     */
    public static final String DUPLICATE_NAME_SUFFIX_PATTERN = "_Geneious_says_duplicate_DBNAME_#[0123456789]";

    /**
     * Runs one search. It checks for cancellation and for annotation files, starts the session
     * thread writing into the pipe, and parses that pipe on the calling thread. A
     * DatabaseServiceException raised while parsing is rethrown only when the session itself
     * failed. Otherwise partial results are kept and finishRetrieval still runs.
     */
    @Override
    public void retrieveHits(SequenceSelectionWithDocuments selection, Multimap<String, String> options, BlastDatabase database, BlastProgram program, RetrieveCallback callback, int limit, int evalue, boolean annotate, boolean load, boolean removeTaxonomySymbols) throws DatabaseServiceException {
        if(callback.isCanceled()) {
            throw new DocumentRetrievalCanceledException();
        }
        // Annotation is only possible when the database has an annotation file. OK continues with
        // annotate switched off, and Cancel aborts the whole retrieval before any session is
        // started.
        if(annotate && !BlastDatabaseFiles.hasAnnotations(database.fileName, program.databaseSequenceType)){
            boolean cont = Dialogs.showOkCancelDialog("This database does not have annotations stored. Result hits will not be annotated.", "Database does not contain annotations", null, Dialogs.DialogIcon.INFORMATION);
            if(cont) {
                annotate = false;
            }
            else {
                throw new DocumentRetrievalCanceledException();
            }
        }

        //Remove the duplicate-name suffix from the database name
        String databaseName = stripDuplicateSuffix(database);

        // The session thread writes the search output into this stream while this thread reads it
        // through the parser. The outer finally closes it on success, failure or cancellation.
        PipedInputStream blastInputStream = new PipedInputStream();
        try {
            // The session must exist and be started before the parser reads, because everything
            // the parser consumes comes from that session's thread. Constructing the session also
            // writes the query file, so write errors surface here before any parsing.
            LocalBlastSession localBlastSession = createHitRetriever(options, program, callback, databaseName, blastInputStream, selection);
            BlastHitRetriever retriever = null;
            // Splits progress into two weighted subtasks: "Retrieving hits" gets 95% and
            // "Collating documents" gets the remaining 5%.
            CompositeProgressListener localBlastRetrieverProgress = new CompositeProgressListener(callback, 0.95, 0.05);
            localBlastRetrieverProgress.beginSubtask("Retrieving hits");
            try {
                // In load mode hits are only collected per query and turned into sequence lists
                // afterwards. Otherwise LocalBlastHitRetriever builds hit documents itself,
                // honouring limit and the possibly cleared annotate flag.
                if (load) {
                    retriever = new LoadingHitRetriever(callback,
                            selection.getSequences().size(), this, localBlastRetrieverProgress);
                }
                else {
                    retriever = new LocalBlastHitRetriever(callback, localBlastRetrieverProgress, limit, -1, "Load", selection, databaseName, program, this, annotate);
                }
                // The factory's runSearch reads the same pipe the session writes to, so search
                // below consumes the BLAST output as it is produced.
                BlastSearchFactory factory = createLoadStep(blastInputStream);

                factory.search(retriever, limit, null, callback);
                localBlastRetrieverProgress.beginSubtask("Collating documents");
                if(load) {
                    DefaultSequenceListDocument protein, nucleotide;
                    try {
                        // Both lists come from the same query records. The boolean chooses the
                        // kind of list, with true bound to the protein variable and false to the
                        // nucleotide one.
                        Set queryRecords = ((LoadingHitRetriever) retriever).getQueryResults();
                        protein = BlastOptionReader.createSequenceList(queryRecords, selection, true);
                        nucleotide = BlastOptionReader.createSequenceList(queryRecords, selection, false);
                    } catch (DocumentOperationException exception){
                        throw new DatabaseServiceException(exception, exception.getMessage(), false);
                    }
                    DefaultSequenceListDocument[] toAdds = new DefaultSequenceListDocument[]{protein, nucleotide};
                    for(DefaultSequenceListDocument toAdd : toAdds){
                        // A list is only added when it exists and holds at least one amino acid or
                        // nucleotide sequence, so a search with no results of one type adds
                        // nothing for that type.
                        if(toAdd != null && (toAdd.getAminoAcidSequences().size() + toAdd.getNucleotideSequences().size()) > 0) {
                            callback.add(toAdd, null);
                        }
                    }
                }
            }
            catch (DatabaseServiceException e) {
                // Parse errors are tolerated when the BLAST thread itself did not fail, for
                // example when the output ended early. Whatever hits were already delivered stay
                // with the callback.
                if (localBlastSession.hasFailed()) {
                    throw e;
                }
                // In this case we'll just use whatever results we got
            }
            // Waits for the BLAST thread even after a tolerated parse error. This call is skipped
            // only when an exception leaves the try above.
            finishRetrieval(callback, localBlastSession, retriever);
        } finally {
            GeneralUtilities.attemptClose(blastInputStream);
        }
    }

    /**
     * Constructing the session writes the query FASTA file and builds the options. start() then
     * launches the thread that writes into blastInputStream, so the pipe must be handed in before
     * the call.
     */
    private static LocalBlastSession createHitRetriever(Multimap<String, String> options,
            BlastProgram program, RetrieveCallback callback,
            String databaseName, PipedInputStream blastInputStream,
            SequenceSelectionWithDocuments selection)
            throws DatabaseServiceException {

        LocalBlastSession localBlast = new LocalBlastSession(options, databaseName, selection.getSequences(), program, callback, blastInputStream);
        localBlast.start();
        return localBlast;
    }

    /**
     * Builds a single-use factory whose runSearch parses the piped stream. The parser is bound to
     * the stream here, once, and each runSearch call passes the file path, parser options,
     * retriever and main callback through to it.
     */
    private static BlastSearchFactory createLoadStep(
            InputStream blastInputStream) {

        final JdomDocumentParser f_save = new JdomDocumentParser(blastInputStream);
        return new BlastSearchFactory(1, "load", false) {
            @Override
            public String getFailureMessage(String searchDescription) {
                return "Failed to read input";
            }

            @Override
            protected void runSearch(com.nordedex.geneious.plugins.a mainCallback, BlastHitRetriever retriever, String pathToInputFile, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException {
                try {
                    f_save.parse(pathToInputFile, retriever.getParserOptions(), retriever, mainCallback);
                } catch (JDOMException e) {
                    // Once the callback is canceled, parse errors are swallowed, so a cancellation
                    // that breaks the stream ends the search quietly instead of being reported as
                    // a failure.
                    if(!callback.isCanceled()){
                        throw e;
                    }
                } catch (DatabaseServiceException e) {
                    if(!callback.isCanceled()){
                        throw e;
                    }
                }
            }
        };
    }

    /**
     * Blocks until the BLAST thread has completed. It then issues the retriever's warning, if any,
     * under the title "Not All Hits Loaded".
     */
    private static void finishRetrieval(RetrieveCallback callback,
            LocalBlastSession localBlast, BlastHitRetriever retriever) throws DatabaseServiceException {
        localBlast.awaitCompletion();

        // retriever is null when a tolerated DatabaseServiceException was raised before a
        // retriever was assigned.
        if(retriever != null) {
            String message = retriever.getWarningMessage(false);
            if (message != null) {
                callback.issueWarning(message, "Not All Hits Loaded");
            }
        }
    }

    /**
     * Cuts the file name at the first occurrence of DUPLICATE_NAME_SUFFIX_PATTERN's exact text,
     * found with indexOf, and keeps what precedes it. For example, "nt" followed by that text and
     * anything else gives "nt", and names without it come back unchanged.
     */
    static String stripDuplicateSuffix(BlastDatabase database) {
        String databaseName = database.fileName;
        int suffixIndex = databaseName.indexOf(DUPLICATE_NAME_SUFFIX_PATTERN);
        if(suffixIndex != -1) {
            databaseName = databaseName.substring(0, suffixIndex);
        }
        return databaseName;
    }

    /**
     * We need to either fish out the sequences containing the hits from the database file,
     * or load their sequences from the FASTA database. All hits on a single retrieval
     * must be from the same database.
     */
    @Override
    public void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] hits, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // Column and progress properties are set before any document is added, including when hits
        // is empty.
        callback.setPropertyFields(getAdditionalResultsColumns(), getProgressProperties());

        // With no hits nothing is read. Otherwise every hit starts out unmatched, and the chosen
        // loader takes hits off the list as it resolves them.
        if (hits.length > 0) {
            List<AnnotatedPluginDocument> unmatchedHits = new ArrayList<AnnotatedPluginDocument>();
            unmatchedHits.addAll(Arrays.asList(hits));

            // Only the first hit's database field is read. Its base path then selects the
            // annotation or FASTA file used for every hit in the array.
            String databaseBasePath = (String) hits[0].getDocumentOrThrow(DatabaseServiceException.class).getFieldValue(AbstractBlastHitDocument.DATABASE_FIELD.getCode());
            // Only scanFastaForHits uses this directory, to locate the FASTA file.
            // loadHitSequences receives it but reads the annotation file instead.
            String pathToBlastDir = DatabaseContext.getInstance().getBlastDirectory();
            String databaseName = DatabaseFormatter.getDatabaseBasePath(databaseBasePath);
            // The annotation file's presence selects the route: a direct seek per hit when it
            // exists, or a full FASTA scan otherwise.
            if (BlastDatabaseFiles.hasAnnotations(databaseName, program.databaseSequenceType)) {
                loadHitSequences(program, callback, unmatchedHits, databaseName, pathToBlastDir);
            }
            else {
                scanFastaForHits(program, callback, unmatchedHits, databaseName, pathToBlastDir);
            }
        }
    }

    /**
     * Seeks to the hit's stored byte offset in the annotation file and reads one serialized
     * sequence. It copies that sequence's displayable fields, field values and description onto
     * the hit's modifiable sequence, then copies its annotations mapped through the hit region. IO
     * errors become a HitRetrievalException named after the hit.
     */
    void loadAnnotations(BlastProgram program, LocalBlastHitDocument badoc, String databaseName) throws HitRetrievalException {
        try {
            File indexFile = BlastDatabaseFiles.getAnnotationFile(databaseName, program.databaseSequenceType);
            RandomAccessFile raf = new RandomAccessFile(indexFile, "r");
            raf.seek(Long.valueOf(badoc.getByteAddress()));
            InputStream is = new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64);
            DataInputStream dis = new DataInputStream(is);
            SequenceDocument sequenceWithAnnotation;
            sequenceWithAnnotation = DataInputOutputUtilities.readSequence(dis);
            SequenceRegion reg = badoc.getHitRegion();
            DefaultSequenceDocument modifiableCopy = badoc.getModifiableSequence(1);

            // The database sequence may have no displayable fields, in which case only the
            // description and annotations are copied.
            if(sequenceWithAnnotation.getDisplayableFields() != null) {
                for(DocumentField documentField : sequenceWithAnnotation.getDisplayableFields()) {
                    modifiableCopy.addDisplayableField(documentField);
                    final Object value = sequenceWithAnnotation.getFieldValue(documentField.getCode());
                    modifiableCopy.setFieldValue(documentField.getCode(), value);
                }
            }

            modifiableCopy.setDescription(sequenceWithAnnotation.getDescription());
            //copy the annotations from the database sequence onto the hit
            BlastAnnotationCopier.copyAnnotations(sequenceWithAnnotation, modifiableCopy, reg);
        } catch (IOException e) {
            throw new HitRetrievalException(badoc.getName(), "Failed to load annotations from database: " + e.getMessage(), true, false);
        }
    }

    /**
     * If we have the annotations, we can load the sequence part of the hit document from the same file.
     */
    private void loadHitSequences(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> unmatchedHits, String databaseName, String pathToBlastDir) throws DatabaseServiceException {
        SequenceAnnotation annotation;

        try {
            // Each hit is resolved on its own, by a seek to its byte offset in the annotation
            // file. So the order of hits does not matter, and no scan of the database is needed.
            for (AnnotatedPluginDocument annotatedPluginDocument : unmatchedHits) {
                LocalBlastHitDocument badoc = (LocalBlastHitDocument) BlastAnnotationCopier.toHitDocument(annotatedPluginDocument.getDocumentOrThrow(DatabaseServiceException.class));

                File indexFile = BlastDatabaseFiles.getAnnotationFile(databaseName, program.databaseSequenceType);
                RandomAccessFile raf = new RandomAccessFile(indexFile, "r");
                raf.seek(Long.valueOf(badoc.getByteAddress()));
                InputStream is = new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64);
                DataInputStream dis = new DataInputStream(is);
                // An editable copy is made because a BLAST Hit annotation is added to the sequence
                // read from the file.
                DefaultSequenceDocument annotatedDocument = SequenceUtilities.createSequenceCopyEditable(DataInputOutputUtilities.readSequence(dis));
                SequenceRegion reg = badoc.getHitRegion();
                // When urnSuffix is not -1, the region is shifted left by trimStart, computed as
                // in scanFastaForHits. The sequence read here is not cut.
                if(badoc.urnSuffix() != -1){
                    int trimStart = Math.max(0, Math.min(reg.getFrom(), reg.getTo()) - 1 - badoc.urnSuffix());
                    reg = new SequenceRegion(reg.getFrom() - trimStart, reg.getTo() - trimStart);
                }
                annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(reg.getFrom(), reg.getTo());
                annotation.addInterval(interval);
        
                Map<String, Object> fields = new HashMap<String, Object>();
                // The reported start and end come from the unshifted hit region, so they keep the
                // database coordinates even when the annotation interval was shifted.
                fields.put(AbstractBlastHitDocument.HIT_PROPERTY.getCode(), badoc.getHitProperty());
                fields.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), badoc.getHitRegion().getFrom());
                fields.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), badoc.getHitRegion().getTo());

                annotatedDocument.addSequenceAnnotation(annotation);

                // A true return from add is treated as cancellation and stops the loop at once.
                boolean cancelled = callback.add(DocumentUtilities.createAnnotatedPluginDocument(annotatedDocument), fields);
                if(cancelled) {
                    throw new DocumentRetrievalCanceledException();
                }
            }
            // The list is only cleared after every hit has been added.
            unmatchedHits.clear();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: "+e.getMessage(), false);
        }
    }

    /**
     * If we don't have annotations in the index file, we will need to fish out the hit sequences from the original
     *  FASTA database file.
     */
    private void scanFastaForHits(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> unmatchedHits, String databaseName, String pathToBlastDir) throws DatabaseServiceException {
        SequenceAnnotation annotation;
        
        // Reads the database FASTA file once from top to bottom. For each header, hits whose
        // description matches are built from that entry's bases and then removed from
        // unmatchedHits, so later entries cannot match them again. Hits never matched are silently
        // left in the list.
        File databaseFastaFile = new File(pathToBlastDir+File.separator+BlastDatabaseFiles.getDatabaseFileName(databaseName, program.databaseSequenceType));
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(databaseFastaFile));
            String line = reader.readLine();
            while(line != null) {
                // Skips any lines before the first header, and returns to the next header after an
                // entry has been handled.
                while(line != null && !line.startsWith(">")) {
                    line = reader.readLine();
                }
                if(line == null) {
                    break;
                }
                else {//a new FASTA entry

                    // Cancellation is checked once per FASTA entry, before its header is matched.
                    if(callback.isCanceled()) {
                        throw new DocumentRetrievalCanceledException();
                    }

                    // The header text without ">" and surrounding whitespace is what
                    // matchDocuments compares against.
                    String databaseDescription = line.substring(1).trim();
                    //take out the matching hits
                    List<AnnotatedPluginDocument> matchedUnmatchedHits = matchDocuments(unmatchedHits, databaseDescription, false);
                    // With no matching hits, the entry's sequence lines are skipped. The continue
                    // resumes with line on the next header, or null at end of file.
                    if(matchedUnmatchedHits.size() == 0) {
                        do {
                            line = reader.readLine();
                        } while(line != null && !line.startsWith(">"));
                        continue;
                    }
                    //so we have some hits to match. Read the corresponding bases
                    StringBuilder bases = new StringBuilder();
                    // Sequence lines are joined without separators until the next header or the
                    // end of file. line is left on that header so the outer loop handles it
                    // without reading it again.
                    while(true) {
                        line = reader.readLine();
                        if(line == null || line.startsWith(">")) {
                            break;
                        }
                        else {
                            bases.append(line);
                        }
                    }
                    String samples = bases.toString();

                    //match the current document to the current bases and
                    //create the annotated sequences.
                    for(AnnotatedPluginDocument annotatedPluginDocument : matchedUnmatchedHits) {
                        AbstractBlastHitDocument badoc = BlastAnnotationCopier.toHitDocument(annotatedPluginDocument.getDocumentOrThrow(DatabaseServiceException.class));
                        SequenceRegion reg = badoc.getHitRegion();

                        String hitSamples = samples;
                        // For example, with 1000 bases, region 400..500 and urnSuffix 50:
                        // trimStart is max(0, 400-1-50) = 349. The substring covers indexes 349 to
                        // min(1000, 550), which is 201 bases, and the region becomes 51..151.
                        if(badoc.urnSuffix() != -1){
                            int trimStart = Math.max(0, Math.min(reg.getFrom(), reg.getTo()) - 1 - badoc.urnSuffix());
                            hitSamples = samples.substring(trimStart, Math.min(samples.length(), Math.max(reg.getFrom(), reg.getTo())+badoc.urnSuffix()));
                            reg = new SequenceRegion(reg.getFrom()-trimStart, reg.getTo()-trimStart);
                        }
                        annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(reg.getFrom(), reg.getTo());
                        annotation.addInterval(interval);

                        Map<String, Object> fields = new HashMap<String, Object>();
                        fields.put(AbstractBlastHitDocument.HIT_PROPERTY.getCode(), badoc.getHitProperty());
                        fields.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), badoc.getHitRegion().getFrom());
                        fields.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), badoc.getHitRegion().getTo());

                        DefaultSequenceDocument sequenceDocument;
                        // The new sequence keeps the stored hit's name, description and creation
                        // date. The program's database sequence type decides between an amino acid
                        // and a nucleotide sequence.
                        Date creationDate = annotatedPluginDocument.getCreationDate();
                        String databaseDescription2 = annotatedPluginDocument.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                        String annotatedDocumentName = annotatedPluginDocument.getName() ;
                        if (program.databaseSequenceType == SequenceType.AMINO_ACID) {
                            sequenceDocument = new DefaultAminoAcidSequence(annotatedDocumentName, databaseDescription2, hitSamples, creationDate);
                        }
                        else {
                            sequenceDocument = new DefaultNucleotideSequence(annotatedDocumentName, databaseDescription2, hitSamples, creationDate);
                        }
                        sequenceDocument.addSequenceAnnotation(annotation);
                        boolean cancelled = callback.add(sequenceDocument, fields);
                        if(cancelled) {
                            reader.close();
                            throw new DocumentRetrievalCanceledException();
                        }
                    }
                    // Removing the matched hits keeps a later entry with the same header from
                    // producing a second document for them.
                    unmatchedHits.removeAll(matchedUnmatchedHits);

                    //non-null line (>) would indicate a further FASTA entry to examine
                    if(line == null){
                        break;
                    }
                }
            }
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the general IOException so that the message
            // can name the missing file's absolute path.
            throw new DatabaseServiceException("Could not find the database file: \n"+databaseFastaFile.getAbsolutePath(), false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: "+e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     *
     * @param documents - unmatched documents that we are working through
     * @param des - the name or description that we are trying to match
     * @param byName - tells method how to match hits. If true, match by document name.
     * Otherwise, match by description or by name followed by description
     * @return list of matching documents
     * @throws DatabaseServiceException if a document can't be loaded
     */

    private List<AnnotatedPluginDocument> matchDocuments(List<AnnotatedPluginDocument> documents, String des, boolean byName) throws DatabaseServiceException{
        List<AnnotatedPluginDocument> matchedDocuments = new ArrayList<AnnotatedPluginDocument>();

        // When byName is true, only the exact document name counts. Otherwise either the exact
        // description matches, or the trimmed name plus a space plus the trimmed description. For
        // example, name "seq1" with description "protein X" matches the header "seq1 protein X".
        // scanFastaForHits, the only caller, passes false.
        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            String description = annotatedPluginDocument.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
            String alternativeDescription;
            if(byName){
                if(des.equals(annotatedPluginDocument.getName())){
                    matchedDocuments.add(annotatedPluginDocument);
                }
                continue;
            }
             else{// match either the description alone or the name followed by the description
                alternativeDescription = annotatedPluginDocument.getName().trim() + " " + description.trim();
            }
            if(des.equals(description) || des.equals(alternativeDescription)){
                matchedDocuments.add(annotatedPluginDocument);
            }
        }
        return matchedDocuments;
    }

    @Override
    protected int findMatchingIndex(AnnotatedPluginDocument loadedDocument,
            AnnotatedPluginDocument[] allHits) {
        // A document whose content cannot be obtained yet yields -1 immediately.
        SequenceDocument sequence = (SequenceDocument)loadedDocument.getDocumentOrNull();
        if(sequence == null) {
            return -1;
        }
        String searchedForName = loadedDocument.getName();
        
        // Returns the first index where either the name matches and
        // BlastAnnotationCopier.sequencesMatch holds, or, for a combined alignment-and-sequence
        // hit, either inner document's name matches. It returns -1 when nothing matches.
        for (int j = 0; j < allHits.length; j++) {
            if (allHits[j].getName().equals(searchedForName) && BlastAnnotationCopier.sequencesMatch(sequence, allHits[j])) {
                return j;
            }
            PluginDocument hit = allHits[j].getDocumentOrNull();
            if (hit instanceof CombinedAlignmentAndSequenceDocument) {
                CombinedAlignmentAndSequenceDocument alignedHit = (CombinedAlignmentAndSequenceDocument)hit;
                if (alignedHit.getAlignmentDocument().getName().equals(searchedForName) || alignedHit.getSequenceDocument().getName().equals(searchedForName)) {
                    return j;
                }
            }
        }
        return -1;
    }

    @Override
    public BlastSearchProvider getHitDocumentFactory() {
        return hitDocumentFactory;
    }

    @Override
    protected String getServiceIdSuffix() {
        return "";
    }

    @Override
    public String getServiceIdPrefix() {
        return "localblast_";
    }

    @Override
    public boolean supportsLocalSearch() {
        return true;
    }

    @Override
    public boolean supportsSequenceRetrieval() {
        return true;
    }

    /**
     * Builds HTML from the program name and description, then lists each database as a bold name
     * followed by its description under an "Available databases" heading. An empty list leaves
     * only that heading.
     */
    @Override
    public String describeService(BlastProgram program, List<BlastDatabase> databases) {
        String whatIsIt = "The <b>"+program.programName+"</b> service " + program.description + "<br><br>\n";
        whatIsIt += "Like all local blast services, " + program.programName + " allows you to submit a sequence to a local BLAST database.<br><br>\n";
        String whatDatabases = whatIsIt+"<h2>Available databases</h2>";
        for(final BlastDatabase database : databases) {
            whatDatabases += "<b>"+database.name+"</b>: "+database.description+"<br><br>\n";
        }
        return whatDatabases;
    }

    @Override
    public boolean isLocalOnly() {
        return true;
    }
}
