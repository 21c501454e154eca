/*
 * Parses local BLAST XML output into hit documents, treating each iteration in the stream as one
 * query sequence of the selection, matched by index. Each Iteration_iter-num element advances the
 * current iteration, creates a hit-name set for it and for any skipped iterations, refreshes the
 * callback's property fields and reports progress; all other elements go to the superclass.
 * createHitDocument uses the current iteration to pick the query sequence. When annotation loading
 * is on, it also asks the retriever to read annotations from the database file. Parsing only
 * counts as complete once the last query's iteration has been reached.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.BlastHitParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

class LocalBlastHitParser extends BlastHitParser {
    private final SequenceSelectionWithDocuments sequenceSelection;
    private final String databaseName;
    private final BlastProgram program;
    private final LocalBlastRetriever retriever;
    /**
     * Zero-based index of the query being parsed; -1 until the first iteration number is read.
     */
    private int currentIteration = -1;
    /**
     * Indexed by iteration; startIterationsUpTo keeps its size at currentIteration + 1 so each
     * query has its own slot.
     */
    private List<Set<String>> iterationHitNames = new ArrayList<Set<String>>();
    private boolean loadAnnotations;

    protected LocalBlastHitParser(RetrieveCallback callback, ProgressListener progress, int totalResults,
                                  int offset, String actionName, SequenceSelectionWithDocuments sequenceSelection,
                                  String databaseName, BlastProgram program, LocalBlastRetriever retriever, boolean loadAnnotations) throws DatabaseServiceException {
        super(callback, progress, totalResults, offset, actionName);
        this.sequenceSelection = sequenceSelection;
        this.databaseName = databaseName;
        this.program = program;
        this.retriever = retriever;
        this.loadAnnotations = loadAnnotations;
        // Sets the callback's property fields before any hit arrives; startIterationsUpTo repeats
        // this for every later iteration.
        retriever.configureCallback(callback);
    }

    @Override
    public AbstractBlastHitDocument createHitDocument(Element hitElement, int hitIndex, int totalResultsForQuery) throws HitRetrievalException {

        LocalBlastHitDocument hit = LocalBlastHitDocument.fromHitElement(hitElement, sequenceSelection.subSelection(new int[] {currentIteration}), sequenceSelection.getSequences().get(currentIteration), databaseName, hitIndex, program, totalResultsForQuery);
        if(loadAnnotations) {
            // A byte address of -1 means the description carried none, so there is no offset to
            // seek to in the database file; the message quotes at most the first 30 characters of
            // the description.
            if(hit.getByteAddress() == -1){
                throw new IllegalStateException("Expected hit document's description to contain a byte address, but none found. Description begins: \"" + hit.getHitDescription().substring(0,  Math.min(30, hit.getHitDescription().length())) + "\"");
            }
            retriever.loadAnnotations(program, hit, databaseName);
            hit.markAnnotationsLoaded();
        }
        return hit;
    }

    @Override
    protected List<String> getIterationPaths(){
        // Prepends the iteration-number element path to the superclass's paths so that these
        // elements are included in parsing.
        return CollectionUtilities.combineLists("BlastOutput/BlastOutput_iterations/Iteration/Iteration_iter-num", super.getIterationPaths());
    }

    @Override
    public void handleElement(Element element) {
        if("Iteration_iter-num".equals(element.getName())) {
            // Iteration numbers are one-based in the output, so the text "3" becomes iteration 2;
            // a number not above the current one is ignored.
            int newIteration = Integer.parseInt(element.getText()) - 1;
            if(newIteration > currentIteration){
                startIterationsUpTo(newIteration);
                currentIteration = newIteration;
                progressListener.setProgress(currentIteration, sequenceSelection.getSequences().size());
                onNewIteration();
            }
        }
        else{
            super.handleElement(element);
        }
    }

    @Override
    public void finishParsing() {
        super.finishParsing();
        // Gives every remaining query, up to the last, a hit-name set even if the output had no
        // iteration for it.
        startIterationsUpTo(sequenceSelection.getSequences().size() - 1);
    }

    private void startIterationsUpTo(int newIteration) {
        // Adds one set per step from currentIteration up to newIteration - 1, so a jump from 0 to
        // 2 adds sets for iterations 1 and 2 and reconfigures the callback twice; the first step
        // from -1 adds the set for iteration 0 without reconfiguring, since the constructor
        // already did.
        for(int i = currentIteration; i < newIteration; i++){
            iterationHitNames.add(new HashSet<String>());
            if(i >= 0) {
                retriever.configureCallback(callback);
            }
        }
    }

    @Override
    protected boolean isParsingComplete() {
        return currentIteration == sequenceSelection.getSequences().size() - 1 && super.isParsingComplete();
    }

    @Override
    protected boolean handleSequenceElement(Element bioseqElem, int sequenceIndex, String seqName, int seqLen) {
        // Once the superclass regards parsing as done, the sequence is not passed on, and the
        // result also depends on whether the last query's iteration has been reached.
        if(super.isParsingComplete()) {
            return isParsingComplete();
        }
        return super.handleSequenceElement(bioseqElem, sequenceIndex, seqName, seqLen);
    }

    @Override
    protected Set<String> getCurrentHitNames() {
        // Before the first iteration an empty set is returned; afterwards each query has its own
        // set of names.
        return currentIteration == -1 ? Collections.<String>emptySet() : iterationHitNames.get(currentIteration);
    }
}
