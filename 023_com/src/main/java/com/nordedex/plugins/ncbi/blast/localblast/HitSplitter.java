/*
 * Sorts the queries of a BLAST run into those that got at least one hit and those that got none,
 * without building any hit documents. handleElement receives only the iteration-number and Hit
 * elements named by getHitXPaths, and it records each query that has a hit in hitIndices as a
 * zero-based index. It relies on each iteration's number arriving before that iteration's Hit
 * elements, so that a hit is booked to the right query. Once parsing ends, getHitsDocument and
 * getNoHitsDocument split sequenceSelection by that set, and each calls toSequenceListDocument to
 * wrap its side as a named list.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A Blast XML Handler that generates two list of sequences, based on whether they were hits or not
 *
 */
public class HitSplitter extends AbstractBlastXmlHandler {
    /**
     * Query sequences in BLAST iteration order; position i in getSequences() is the query of
     * iteration i+1.
     */
    private SequenceSelectionWithDocuments sequenceSelection;
    /**
     * Zero-based index of the newest iteration seen; -1 until the first iteration number arrives.
     */
    private int lastIterationIndex = -1;
    /**
     * Indices of queries with at least one hit; the TreeSet drops repeats from queries with
     * several hits and iterates in ascending order, so the hits list keeps the selection's order.
     */
    private Set<Integer> hitIndices = new TreeSet<Integer>();

    protected HitSplitter(RetrieveCallback callback, ProgressListener progressListener, int searchSpaceLimit, int maxHits, String databaseName, SequenceSelectionWithDocuments sequenceSelection, DatabaseSearchBase blastQueryExtender) throws DatabaseServiceException {
        super(callback, progressListener, searchSpaceLimit, maxHits, databaseName);
        this.sequenceSelection = sequenceSelection;
        // The callback is also handed to the query extender, so it is shared by the extender and
        // this handler.
        blastQueryExtender.registerCallback(callback);
    }

    /**
     * Hits are consumed in handleElement and never turned into documents, so this per-hit factory
     * must not be reached.
     */
    @Override
    public AbstractBlastHitDocument createDocument(Element hit, int databaseRank, int hitNumber) throws HitRetrievalException{
        throw new UnsupportedOperationException("This class doesn't create any results documents");
    }

    @Override
    protected List<String> getHitXPaths() {
        // Hit elements give the hits, and Iteration_iter-num marks where each query's results
        // begin.
        return Arrays.asList("BlastOutput/BlastOutput_iterations/Iteration/Iteration_hits/Hit", "BlastOutput/BlastOutput_iterations/Iteration/Iteration_iter-num");
    }

    @Override
    public void handleElement(Element element) {
        // BLAST iteration numbers start at 1, so iteration 3 becomes index 2; only a larger number
        // than before starts a new iteration, and a repeated or smaller number is ignored.
        if("Iteration_iter-num".equals(element.getName())) {
            int newIndex = Integer.parseInt(element.getText()) - 1;
            if(newIndex > lastIterationIndex) {
                lastIterationIndex = newIndex;
                startNextIteration();
                updateProgress();
            }
        }
        // Books the hit to the current iteration; a Hit seen before any iteration number would be
        // stored under -1.
        if("Hit".equals(element.getName())) {
            hitIndices.add(lastIterationIndex);
            updateProgress();
        }
    }

    /**
     * Progress is the larger of the iteration index and the count of queries with hits, out of the
     * number of query sequences; with 10 queries at index 4 and 3 hit queries it reports 4 of 10.
     */
    protected void updateProgress() {
        progressListener.setProgress(Math.max(lastIterationIndex, hitIndices.size()), sequenceSelection.getSequences().size());
    }

    @Override
    protected boolean isFinished() {
        // Done only once the last query's iteration has begun and the base handler also reports
        // finished.
        return lastIterationIndex == sequenceSelection.getSequences().size() - 1 && super.isFinished();
    }

    @Override
    protected Set<String> getIgnoredElementNames() {
        // An empty set means no element name is excluded here.
        return Collections.emptySet();
    }

    public DefaultSequenceListDocument getHitsDocument() {
        List<SequenceDocument> resultsSequences = new LinkedList<SequenceDocument>();
        // Example: with three queries and hits only in iterations 1 and 3, hitIndices is {0, 2},
        // so this list gets queries 0 and 2 and the no-hits list gets query 1.
        for(int index : hitIndices) {
            resultsSequences.add(sequenceSelection.getSequences().get(index));
        }
        DefaultSequenceListDocument hitsListDocument = toSequenceListDocument(resultsSequences);
        hitsListDocument.setName("Hits");
        return hitsListDocument;
    }

    /**
     * Like createDocument, unused here because handleElement records hit membership itself.
     */
    @Override
    protected boolean processElement(Element hit, int hitNumber, String databaseRank, int queryIndex) {
        throw new UnsupportedOperationException("This handler does not create any documents.");
    }

    public DefaultSequenceListDocument getNoHitsDocument() {
        List<SequenceDocument> resultsSequences = new LinkedList<SequenceDocument>();

        // Every query index absent from hitIndices goes here, including queries whose iteration
        // number never arrived.
        for(int queryIndex=0; queryIndex < sequenceSelection.getSequences().size(); queryIndex++) {
            if(!hitIndices.contains(queryIndex)) {
                resultsSequences.add(sequenceSelection.getSequences().get(queryIndex));
            }
        }
        DefaultSequenceListDocument doc = toSequenceListDocument(resultsSequences);
        doc.setName("No Hits");
        return doc;
    }

    /**
     * Each sequence is added by kind: nucleotide sequences as such, and anything else is cast to
     * an amino acid sequence.
     */
    public DefaultSequenceListDocument toSequenceListDocument(List<SequenceDocument> sequences) {
        DefaultSequenceListDocument doc = new DefaultSequenceListDocument();
        for(SequenceDocument seq : sequences) {
            if(seq instanceof NucleotideSequenceDocument) {
                doc.addNucleotideSequence(((NucleotideSequenceDocument) seq));
            }
            else {
                doc.addAminoAcidSequence(((AminoAcidSequenceDocument) seq));
            }
        }
        return doc;
    }
}
