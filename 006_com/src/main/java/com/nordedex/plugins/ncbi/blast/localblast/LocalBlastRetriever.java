/*
 * Runs BLAST against a local database and rebuilds hit sequences from that database's FASTA file.
 * retrieve2 runs LocalBlastRunner for one query and feeds the output through the retrieval loop. A
 * HitCollectingRetriever turns each hit into a LocalBlastHitDocument, and a warning appears if
 * some hits failed. retrieveDocuments makes one pass through the database file, matching each
 * header against the hit documents' descriptions. For each match it cuts out the hit region plus
 * any requested flank, annotates it and hands it to the callback. indexOfDocument finds a search
 * result among existing documents by name and hit range.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractRetrievalLoop;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRetriever;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.BlastUtilities;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.HitCollectingRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

import unnamed.BlastDatabaseUtilities;
import unnamed.BlastDatabases;

/**
 * Loads hit sequence from a local BLAST database
 */
public class LocalBlastRetriever extends BlastRetriever {

    @Override
    protected AbstractRetrievalLoop createResults(BlastProgram program, AnnotatedPluginDocument nucleotideSequence) throws DatabaseServiceException {
        return new LoadRequest(program, nucleotideSequence);
    }

    @Override
    public void retrieve2(List<AnnotatedPluginDocument> hits, Map<String, String> extraOptions, BlastDatabase blastDatabase, BlastProgram program,
                          RetrieveCallback cb, int totalHitsSought, int extendRange, boolean removeStopCodons) throws DatabaseServiceException {
        // Only the first hit is used as the query; the assertion is checked only when assertions
        // are enabled.
        assert hits.size() == 1;
        AnnotatedPluginDocument firstHit = hits.get(0);
        PluginDocument first = firstHit.getDocumentOrNull();
        if(!(first instanceof SequenceDocument)) {
            throw new DatabaseServiceException("Unable to load " + firstHit.getName(), false);
        }

        String sequenceString = BlastUtilities.getSequenceText(first);
        
        // Property fields are declared before any hit reaches the callback.
        cb.setPropertyFields(getHitFields(), getEvalueField());

        String dbPath = getDatabaseBaseName(blastDatabase);

        // runBlast returns the raw BLAST output text, which the retrieval loop then parses into
        // hits through the collector.
        String output = LocalBlastRunner.runBlast(extraOptions, dbPath, sequenceString, program, cb);
        // Passes -1 as the extension range, the same value retrieveDocuments treats as "no flank
        // to add".
        HitCollectingRetriever retriever = createHitCollector(cb, totalHitsSought, hits.get(0), dbPath, program, -1);
        getRetrievalLoop(program, hits.get(0)).processOutput(retriever, cb, totalHitsSought, output);
        String error = retriever.getErrorSummary(false);
        // A non-null summary means some hits failed; the loaded hits are kept and the user only
        // gets a warning dialog.
        if(error != null) {
            Dialogs.showMessageDialog(error, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * Cuts the name at the first occurrence of the duplicate marker, found by plain substring
     * search, so "nr" followed by that exact marker text becomes "nr"; names without it are
     * returned unchanged.
     */
    static String getDatabaseBaseName(BlastDatabase blastDatabase) {
        String dbPath = blastDatabase.databaseName;
        int position = dbPath.indexOf("_Geneious_says_duplicate_DBNAME_#[0123456789]");
        if(position != -1) {
            dbPath = dbPath.substring(0, position);
        }
        return dbPath;
    }

    private HitCollectingRetriever createHitCollector(RetrieveCallback cb, int totalHitsSought, final AnnotatedPluginDocument sequence, final String dbPath, final BlastProgram program, final int extendRange) throws DatabaseServiceException {
        return new HitCollectingRetriever(cb, totalHitsSought, extendRange, "Load", sequence) {
            @Override
            public AbstractBlastHitDocument parseHit(Element hsp, int hitIndex, int numericHitId) throws BugAtNcbisEndException {
                // Each parsed HSP becomes a LocalBlastHitDocument carrying the database path and
                // program, which later retrieval needs.
                return new LocalBlastHitDocument(hsp, sequence, document, dbPath, hitIndex, program, numericHitId);
            }
        };
    }

    /**
     * Retrieval loop returned by createResults; the constructor's cast fails at once if the query
     * does not hold a SequenceDocument.
     */
    private class LoadRequest extends AbstractRetrievalLoop {
        private final BlastProgram program;
        private final AnnotatedPluginDocument document;
        private final SequenceDocument sequenceDocument;

        LoadRequest(BlastProgram program, AnnotatedPluginDocument sequenceDoc) throws DatabaseServiceException {
            super(1, JdomRetriever.fileRetriever, "load");
            this.program = program;
            this.document = sequenceDoc;
            sequenceDocument = (SequenceDocument)sequenceDoc.getDocumentOrThrow(DatabaseServiceException.class);
        }

        @Override
        public String buildQuery(String startAt) {
            // Returns a failure message built from the start value rather than a query string.
            return "Failed to find file " + startAt;
        }
    }

    @Override
    public void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] pluginDocuments, RetrieveCallback rc, URN[] urns) throws DatabaseServiceException
    {
        rc.setPropertyFields(getHitFields(), getEvalueField());

        // With no documents the callback only receives the field definitions and the database file
        // is never opened.
        if(pluginDocuments.length > 0) {

            // A mutable copy is needed because documents matched to one FASTA entry are removed,
            // so each is emitted at most once.
            List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
            docs.addAll(Arrays.asList(pluginDocuments));

            // The database name comes from the first document only, so all documents are read from
            // that one database file.
            String dbName = (String)(pluginDocuments[0].getDocumentOrThrow(DatabaseServiceException.class).getFieldValue(AbstractBlastHitDocument.databaseField.getCode()));
            String basePath = (String)(LocalBlastDatabase.getInstance().getPath());
            String underscoredName = BlastDatabaseUtilities.toUnderscored(dbName);
            File databaseFile = new File(basePath + File.separator + BlastDatabases.getDatabasePath(underscoredName,program.databaseSequenceType));
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(databaseFile));
                String line = reader.readLine();
                while(line != null) {
                    // Skips any lines before the next FASTA header; reaching end of file ends the
                    // scan.
                    while(line != null && !line.startsWith(">")) {
                        line = reader.readLine();
                    }
                    if(line == null) {
                        break;
                    }

                    if (line.startsWith(">")) {
                        if(rc.isCanceled()) {
                            throw new DocumentRetrievalCanceledException();
                        }
                        // The header text after '>' is compared as a whole with each document's
                        // description.
                        String hitDescription = line.substring(1).trim();
                        List<AnnotatedPluginDocument> hitsMatchingDatabaseEntry = new ArrayList<AnnotatedPluginDocument>();
                        for (AnnotatedPluginDocument doc : docs) {
                            String nameWithoutComment = doc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                            String nameWithComment = doc.getName().trim() + " " + nameWithoutComment.trim();
                            // Matches either the bare description or "name description". For
                            // example, name "seq1" with description "heat shock protein" matches
                            // the header ">seq1 heat shock protein" or ">heat shock protein".
                            if(hitDescription.equals(nameWithoutComment) || hitDescription.equals(nameWithComment)) {
                                hitsMatchingDatabaseEntry.add(doc);
                            }
                        }
                        // With no match, the residue lines are skipped up to the next header so
                        // the outer loop restarts on it.
                        if(hitsMatchingDatabaseEntry.size() == 0) {
                            do {
                                line = reader.readLine();
                            } while(line != null && !line.startsWith(">"));
                            continue;
                        }

                        // Residue lines are joined without separators; afterwards line holds the
                        // next header or null.
                        StringBuilder text = new StringBuilder();
                        line = reader.readLine();
                        while(line != null && !line.startsWith(">")) {
                            text.append(line);
                            line = reader.readLine();
                        }
                        String allSequence = text.toString();

                        for (AnnotatedPluginDocument doc : hitsMatchingDatabaseEntry) {
                            String hitSequence = allSequence;
                            AbstractBlastHitDocument annotatedDoc = BlastHitUtils.asHitDocument(doc.getDocumentOrThrow(DatabaseServiceException.class));
                            SequenceRange range = annotatedDoc.getHitRange();
                            // Example: hit 100..200 with extension 50 gives minPos = 100-1-50 = 49
                            // and maxPos = 250, so substring(49,250) is taken and the range
                            // becomes 51..151. Position 51 of the cut is still original residue
                            // 100. Clamping keeps the cut inside the sequence, and min/max handles
                            // reversed ranges.
                            if(annotatedDoc.getRangeToExtend() != -1) {
                                int minPos = Math.max(0, Math.min(range.getStart(), range.getEnd()) - 1 - annotatedDoc.getRangeToExtend());
                                int maxPos = Math.max(range.getStart(), range.getEnd()) + annotatedDoc.getRangeToExtend();
                                hitSequence = hitSequence.substring(minPos, Math.min(hitSequence.length(), maxPos));
                                range = new SequenceRange(range.getStart() - minPos, range.getEnd() - minPos);
                            }
                            SequenceAnnotation annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                            annotation.getIntervals().add(new SequenceAnnotationInterval(range.getStart(), range.getEnd()));

                            Map<String, Object> dbFields = new HashMap<String, Object>();
                            // Hit start and end fields keep the original database coordinates, not
                            // the shifted range used for the annotation.
                            dbFields.put(AbstractBlastHitDocument.evalueField.getCode(), annotatedDoc.getEValue());
                            dbFields.put(AbstractBlastHitDocument.hitStartField.getCode(), annotatedDoc.getHitRange().getStart());
                            dbFields.put(AbstractBlastHitDocument.hitEndField.getCode(), annotatedDoc.getHitRange().getEnd());

                            DefaultSequenceDocument seq;
                            Date creationDate = doc.getCreationDate();
                            String description = doc.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                            String name = doc.getName();
                            // The program's database sequence type decides between an amino acid
                            // and a nucleotide document.
                            if (program.databaseSequenceType == SequenceType.AMINO_ACID) {
                                seq = new DefaultAminoAcidSequence(name, description, hitSequence, creationDate);
                            }
                            else {
                                seq = new DefaultNucleotideSequence(name, description, hitSequence, creationDate);
                            }
                            seq.addSequenceAnnotation(annotation);

                            // A true result from add stops retrieval; the reader is closed here
                            // and again attempted in finally.
                            if(rc.add(seq, dbFields)) {
                                reader.close();
                                throw new DocumentRetrievalCanceledException();
                            }
                        }
                        docs.removeAll(hitsMatchingDatabaseEntry);

                        // A null line means the entry just handled was the last one; otherwise
                        // line already holds the next header.
                        if(line == null) {
                            break;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing database file is reported with its full path.
                throw new DatabaseServiceException("Could not find the database file: \n" + databaseFile.getAbsolutePath(), false);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
            } finally {
                GeneralUtilities.attemptClose(reader);
            }
        }
    }

    /**
     * Returns the first index whose name matches and whose hit range matches the search document.
     * A combined alignment-and-sequence document matches on either inner name alone, without a
     * range check.
     */
    @Override
    protected int indexOfDocument(AnnotatedPluginDocument searchDocument, AnnotatedPluginDocument[] pluginDocuments) {
        SequenceDocument seq = (SequenceDocument)searchDocument.getDocumentOrNull();
        if(seq == null) {
            return -1;
        }

        String hitName = searchDocument.getName();
        for (int i = 0; i < pluginDocuments.length; i++) {
            if(pluginDocuments[i].getName().equals(hitName) && BlastHitUtils.hasMatchingHitRange(seq, pluginDocuments[i])) {
                return i;
            }
            PluginDocument pluginDocument = pluginDocuments[i].getDocumentOrNull();
            if(pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
                CombinedAlignmentAndSequenceDocument combo = (CombinedAlignmentAndSequenceDocument)pluginDocument;
                if(combo.getAlignmentDocument().getName().equals(hitName) ||
                   combo.getSequenceDocument().getName().equals(hitName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Each retriever holds its own search options instance.
     */
    private LocalBlastSearchOptions searchOptions = new LocalBlastSearchOptions();

    @Override
    public BlastSearchOptions getSearchOptions() {
        return searchOptions;
    }

    @Override
    protected String getSearchSuffix() {
        return "";
    }
}
