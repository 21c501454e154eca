/*
 * Receives BLAST XML elements from a filtering SAX parser and turns each Hit into a combined
 * alignment-and-sequence document handed to a RetrieveCallback. handleElement is the entry point.
 * For each Hit it skips stopped or already-seen accessions, then walks the hit's iterations and
 * asks the subclass's buildHitDocument for a document per iteration. Accepted hits record their
 * accession, which also drives getHitCount. Build failures are collected by reason and later
 * rendered by getFailureSummary. Once cancellation is seen or the callback's add returns true, the
 * stopped flag stays set and later hits are ignored.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class BlastXmlHandler implements FilteredSaxHandler.ElementHandler {
    /**
     * Set once and never cleared, so a handler instance serves a single parse.
     */
    private boolean stopped = false;
    /**
     * Holds accessions passed to the callback whose add returned false. It is used to drop
     * repeated hits and to count hits.
     */
    private final Set<String> seenAccessions = new HashSet<String>();

    protected static final String iterationPathPrefix = "BlastOutput/BlastOutput_iterations/Iteration/";
    protected final RetrieveCallback resultCallback;
    protected final ProgressListener progressListener;
    protected final String queryName;

    /**
     * Keys are copies of the caught exceptions with an empty document name; values are the
     * distinct document names that failed for that reason.
     */
    private Map<HitRetrievalException, List<String>> failedHits = new HashMap<HitRetrievalException, List<String>>();

    public BlastXmlHandler(RetrieveCallback resultCallback, ProgressListener progressListener, String queryName) {
        this.resultCallback = resultCallback;
        this.progressListener = progressListener;
        this.queryName = queryName;
    }

    public abstract AbstractBlastHitDocument buildHitDocument(Element element, int qOverlap, int iterationNum, int subjectLength) throws HitRetrievalException;

    int getHitCount() {
        return getSeenAccessions().size();
    }

    protected Set<String> getSeenAccessions() {
        return seenAccessions;
    }

    public List<String> getElementPaths() {
        // The first path is the Iteration element itself, made by dropping the prefix's trailing
        // slash; the second selects each Hit inside an iteration.
        return Arrays.asList(iterationPathPrefix.substring(0, iterationPathPrefix.length()-1), iterationPathPrefix+"Iteration_hits/Hit");
    }

    public void handleElement(Element node) {
        // Cancellation is checked on every element, before the Hit test, so even a non-Hit element
        // can stop processing.
        if(resultCallback.isCanceled()) {
            stopped = true;
        }
        if(node.getName().equals("Hit")) {
            handleHit(node);
        }
    }

    private void handleHit(Element node) {
        final String hitAccession = node.getChildText("Hit_accession");
        // Accession and length are read before the stop and duplicate checks.
        final int subjectLength = Integer.parseInt(node.getChildText("Hit_len"));
        if(stopped || getSeenAccessions().contains(hitAccession)) {
            return;
        }
        processHit(node, hitAccession, subjectLength);
    }

    protected void processHit(Element node, String hitAccession, int subjectLength) {
        int numberOfIterations = AbstractBlastHitDocument.countIterations(node);

        for(int iterationNum = 0; iterationNum < numberOfIterations; iterationNum++) {
            // Stops early only when an iteration returns false. The base implementation always
            // returns true, so every iteration is processed.
            if(!processHitIteration(node, iterationNum, hitAccession, subjectLength)) break;
        }
    }

    protected boolean processHitIteration(Element node, int iterationNum, String hitAccession, int subjectLength) {
        // This class always passes a query overlap of 0 to buildHitDocument.
        int qOverlap = 0;
        AbstractBlastHitDocument hitDocument = createHitDocument(node, qOverlap, iterationNum, subjectLength);

        if (hitDocument != null) {
            addHit(hitAccession, hitDocument);
        }

        return true;
    }

    protected void addHit(String hitAccession, AbstractBlastHitDocument hitDocument) {
        final Map<String, Object> fieldValues = new HashMap<String, Object>();
        fieldValues.put("evalue", hitDocument.getEvalue());
        CombinedAlignmentAndSequenceDocument alignedAndHit = BlastAnnotationCopier.createCombinedDocument(hitDocument);
        // A true result from add sets stopped. Only a false result records the accession, so the
        // hit that triggered stopping is not counted by getHitCount.
        if(resultCallback.add(alignedAndHit, fieldValues)) {
            stopped = true;
        } else {
            seenAccessions.add(hitAccession);
        }
    }


    protected AbstractBlastHitDocument createHitDocument(Element node, int qOverlap, int iterationNum, int subjectLength) {
        try {
            return buildHitDocument(node, qOverlap, iterationNum, subjectLength);
        } catch(HitRetrievalException e) {
            // failures are grouped by reason, independent of the document name
            HitRetrievalException failure = new HitRetrievalException("", e.getMessage(), e.tryAgain, e.ncbisFault);
            if(!failedHits.containsKey(failure)) {
                failedHits.put(failure, new ArrayList<String>());
            }
            List<String> documentNames = failedHits.get(failure);
            if(!documentNames.contains(e.documentName)) {
                documentNames.add(e.documentName);
            }

            // Null tells processHitIteration to skip this iteration without adding anything.
            return null;
        }   
    }


    public String getFailureSummary(boolean tryAgainAdvice) {
        // Null, not an empty string, means nothing failed.
        if(failedHits.isEmpty()) {
            return null;
        }

        List<String> messages = new ArrayList<String>();
        for(Map.Entry<HitRetrievalException, List<String>> errors : failedHits.entrySet()) {
            messages.add(describeFailure(errors, tryAgainAdvice));
        }
        return StringUtilities.join("\n\n", messages);
    }

    private static String describeFailure(Map.Entry<HitRetrievalException, List<String>> errors, boolean tryAgainAdvice) {
        HitRetrievalException e = errors.getKey();
        String invalid = " could not be loaded " + (e.ncbisFault ? "because the the data returned by NCBI was invalid" : "");
        String message;
        List<String> failingHits = errors.getValue();
        // One failing name gives a singular sentence, while several are joined with humanJoin into
        // a list sentence; the reason follows on its own line.
        if(failingHits.size() == 1) {
            message = "The hit " + failingHits.get(0) + invalid + ".";
        } else {
            message = "The following hits" + invalid + ": " + StringUtilities.humanJoin(failingHits) + ".";
        }
        message += "\nReason: " + e.getMessage();

        // Retry advice is added only when the caller asks for it and the failure was flagged as
        // worth retrying.
        if(tryAgainAdvice && e.tryAgain) {
            message += "\nTry running the search again. If this problem persists, please report this as a bug to bug-reports@support.example.  In your report, include the sequence you were searching, and the blast program and database you were using.";
        }
        return message;
    }

    boolean shouldStop() {
        // Returns false in this class, and finish below likewise does nothing here.
        return false;    
    }

    public void finish() {

    }
}
