/*
 * Scores every sequence in a document list against one query sequence on a background thread. Each
 * document that gets a hit receives an e-value property. query stores the request in the next*
 * hand-off fields and starts a worker thread unless one is already waiting. run waits until any
 * earlier search has finished, takes the latest request and releases the lock for the slow work. A
 * newer query or cancelSearch makes getCancel true, which stops the running loops, and results are
 * written to the list only if the search ran to the end.
 */
package com.nordedex.core.documents;

import com.nordedex.blast.BlastDatabase;
import com.nordedex.blast.BlastQuery;
import com.nordedex.blast.CancelAction;
import com.nordedex.blast.WordMapper;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

/**
 * Runs BLASTs on a DocumentList
 */
public class DocumentListBlast implements Runnable, CancelAction {
    /**
     * Guards every field below; condition is signalled after each change so a worker waiting in
     * run can recheck searching.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * True from the moment query starts a worker until that worker takes the pending request, so
     * only one unstarted worker exists at a time; while true, getCancel also tells a running
     * search to stop.
     */
    private boolean waitingToStart = false;
    private boolean cancel = false;
    /**
     * True while a worker runs the search body; a later worker waits in run until it goes false.
     */
    private boolean searching = false;
    /**
     * Hand-off slots: query overwrites them, so a worker picks up only the most recent request and
     * earlier ones never taken are dropped.
     */
    private SearchQuery.SimilarityQuery nextQuery;
    private TaskListener nextTaskListener;
    private DocumentList nextList;
    private String nextEValuePropertyCode;

    /**
     * Runs blast on another thread.
     * @param query the query
     * @param documentList the set of documents to run blast on
     * @param eValuePropertyCode the property code to use as the key for setting the e-value
     * @param taskListener the listener for the task. Must not be null.
     */
    public void query(SearchQuery.SimilarityQuery query, DocumentList documentList, String eValuePropertyCode, TaskListener taskListener) {
        Logs.logFine("new query " + query.getValues()[0]);

        lock.lock();
        // Cancels whatever is pending or running first; the lock is reentrant, so this works while
        // query already holds it, and the previous listener is told taskCancelled before being
        // replaced.
        cancelSearch();
        this.nextList = documentList;
        this.nextEValuePropertyCode = eValuePropertyCode;
        this.nextTaskListener = taskListener;
        this.nextQuery = query;

        // If a worker is already waiting it will read the new next* values when it starts, so no
        // second thread is needed.
        if(!waitingToStart) {
            waitingToStart = true;
            Thread t = new Thread(this);
            // Runs below the normal thread priority of 5.
            t.setPriority(2);
            t.start();
            Logs.logFine("created a new thread");
        } else {
            Logs.logFine("there is already awaiting thread");
        }

        // Cleared after cancelSearch set it, so the new request itself is not cancelled; a running
        // search still stops, because waitingToStart is now true.
        cancel = false;

        condition.signalAll();
        lock.unlock();
    }

    public void cancelSearch() {
        Logs.logFine("Cancel search called");
        lock.lock();
        if(nextTaskListener != null) nextTaskListener.taskCancelled();
        nextTaskListener = null;
        cancel = true;
        condition.signalAll();
        lock.unlock();
    }

    public boolean getCancel() {
        lock.lock();
        // A pending newer query counts as a cancel, so the current search gives way to it.
        boolean b = cancel || waitingToStart;
        lock.unlock();
        if(b) Logs.logFine("getCancel = true");
        return b;
    }

    public void run() {
        Logs.logFine("DocumentListBlast.run");
        lock.lock();
        Logs.logFine("obtained run lock");
        // Searches run one at a time: this worker waits for the running one, which ends early
        // because waitingToStart makes its getCancel true.
        while(searching) {
            Logs.logFine("already searching, so waiting");
            try {
                condition.await();
            } catch (InterruptedException e) {
                // try again
            }
        }
        Logs.logFine("not currently searching");
        // From here getCancel reflects only an explicit cancel, since this worker has taken the
        // pending request.
        waitingToStart = false;
        if(getCancel()) { // if someone has pressed cancel before we get a chance to start
            condition.signalAll();
            lock.unlock();
            return;
        }
        searching = true;
        SearchQuery.FieldQuery query = nextQuery;
        TaskListener taskListener = nextTaskListener;
        DocumentList documentList = nextList;
        String eValuePropertyCode = nextEValuePropertyCode;

        condition.signalAll();
        // The lock is released before scoring so query and cancelSearch are not blocked during the
        // long work.
        lock.unlock();

        Logs.logFine("doing search work now");

        BlastDatabase blast = new BlastDatabase();

        String queryText = (String) query.getValues()[0];

        final float blastScan = 0.5F;

        boolean nucleotide = query.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;

        // Clamped to 1 so the word size below is never zero for an empty query.
        int queryLength = Math.max(queryText.length(), 1);

        Scores s;
        WordMapper mapper;
        float wordScoreThreshold;
        
        if(nucleotide) {
            // Word size is the query length capped at 11; for example, a query of 11 or more
            // letters gives a threshold of 5 * 10 + 4 = 54, and a 2-letter query gives 5 * 2 = 10.
            int wordSize = Math.min(queryLength, 11);
            mapper = WordMapper.forNucleotides(wordSize);
            s = new NucleotideScores(5, -4);
            if(wordSize < 3) {
                wordScoreThreshold = 5 * wordSize;
            } else {
                wordScoreThreshold = 5 * (wordSize - 1) + 4;
            }
        } else {
            // Protein word size is 1 to 3 because queryLength is at least 1, so one of the three
            // cases below always replaces the starting value: 1 gives 3, 2 gives 6, 3 gives 15.
            int wordSize = Math.min(queryLength, 3);
            mapper = WordMapper.forProtein(wordSize);
            s = ScoresFactory.generateScores("Blosum62");
            wordScoreThreshold = 5 * wordSize;
            if(wordSize == 1) {
                wordScoreThreshold = 3;
            }
            if(wordSize == 2) {
                wordScoreThreshold = 6;
            }
            if(wordSize == 3) {
                wordScoreThreshold = 15;
            }
        }

        BlastQuery bQuery = new BlastQuery(queryText, s, blastScan, wordScoreThreshold);
        blast.setMapper(mapper);

        int blastableDocuments = 0;

        long t1 = System.currentTimeMillis();

        Float maxScorePerResidue[] = new Float[documentList.size()];

        Float maxScore = null;

        int countResidues = 0;

        List<Best> best = new ArrayList<Best>();

        blast.setQuery(bQuery);

        int size = documentList.size();

        // This first pass only counts documents of the query's alphabet for the timing log and
        // stops early on cancel.
        for(int i=0; i<size && !getCancel(); i++) {
            AnnotatedDocument d = (AnnotatedDocument)documentList.get(i);
            Class c = d.getDocumentClass();
            if (nucleotide && NucleotideSequenceDocument.class.isAssignableFrom(c)
               || !nucleotide && AminoAcidSequenceDocument.class.isAssignableFrom(c))
            {
                blastableDocuments++;
            }
        }

        for(int i=0; i<size && !getCancel(); i++) {
            // Progress before document i; for example, i = 5 of 20 gives 25%.
            float pct=100.0f*i/ size;

            String percent = String.format("%1.0f",pct);

            taskListener.setMessage("Calculating similarity (" + percent +"% complete)");
            maxScorePerResidue[i] = null;
            AnnotatedDocument d = (AnnotatedDocument)documentList.get(i);
            String sequence = null;
            int originalSequenceLength = -1;
            Class c = d.getDocumentClass();
            if (nucleotide && NucleotideSequenceDocument.class.isAssignableFrom(c)
               || !nucleotide && AminoAcidSequenceDocument.class.isAssignableFrom(c))
            {
                maxScorePerResidue[i] = 0F;
                AnnotatedDocumentImplementation ad = (AnnotatedDocumentImplementation)d;

                // The stored residue field is used only when its length equals the stored
                // sequence_length; otherwise the full sequence is loaded from the internal
                // document.
                String seq = ad.getFullStringField("sequence_residues");
                Object realSequenceLength = d.getFieldValue("sequence_length");
                if(seq != null && realSequenceLength != null && ((Integer)realSequenceLength).intValue() == seq.length()) {
                    sequence = seq;
                    originalSequenceLength = sequence.length();
                } else {
                    SequenceDocument internalSequence = (SequenceDocument)d.getInternalDocument();
                    sequence = internalSequence.getSequenceString();
                    originalSequenceLength = sequence.length();
                }
                // The summed lengths of every sequence of the query's alphabet become the database
                // size in the e-value.
                countResidues += originalSequenceLength;
            }
            // Documents of the other alphabet have a null sequence and are skipped, as are empty
            // sequences.
            if(sequence != null && sequence.length() > 0) {
                Best result = blast.findBestMatch(sequence);
                if(result != null) {
                    best.add(result);
                    // The hit keeps its document's position so the e-value is written back to that
                    // document.
                    result.index = i;
                }
            }

        }


        Logs.logFine("took " + (System.currentTimeMillis() - t1) + " to score " + blastableDocuments + " sequences");

        Collections.sort(best);

        // A cancelled search writes nothing and leaves earlier properties in place.
        if(!getCancel()) {
            for(int i=0; i<maxScorePerResidue.length; i++) {
                // Every document's e-value is cleared first, so only documents hit in this search
                // show a value.
                documentList.setProperty((AnnotatedDocument)documentList.get(i), eValuePropertyCode, null);
            }

            float combinedMaxScore = 1;

            for(Best b : best) {
                combinedMaxScore = Math.max(combinedMaxScore, b.score);
            }

            for(Best b : best) {
                AnnotatedDocument d = (AnnotatedDocument)documentList.get(b.index);
                double e = calculateEValue(b.score, queryText.length(), countResidues);
                documentList.setProperty(d, eValuePropertyCode, new EValue(e, 2));

            }
            taskListener.taskFinished("");
        }

        Logs.logFine("finished searching");

        // Clearing searching and signalling lets a waiting worker start the next request.
        lock.lock();
        searching = false;
        condition.signalAll();        
        Logs.logFine("finally finished searching");
        lock.unlock();
    }

    /**
     * Query length times total residues times e to the minus score; for example, a query of 20,
     * 1000 residues and a score of 10 give 20 * 1000 * e^-10, about 0.91.
     */
    private double calculateEValue(double score, int queryLength, int totalSequenceLength) {
        return 1.0 * queryLength * totalSequenceLength * Math.exp(-1.0 * score);
    }
}
