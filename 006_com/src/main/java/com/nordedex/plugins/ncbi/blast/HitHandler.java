package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * ElementHandler for parsing Hit elements
 */
public abstract class HitHandler implements DefaultSaxHandler.ElementHandler {

    /**
     * Set once the callback is cancelled or asks to stop. After that, every later hit element is
     * ignored.
     */
    private boolean stopped = false;
    /**
     * Holds the accessions already added. Its size is the hit count, and hits with an accession
     * already seen are skipped.
     */
    final Set<String> seenAccessions = new HashSet<String>();
    protected final RetrieveCallback callback;
    protected final String queryName;
    private Map<BugAtNcbisEndException, List<String>> invalidHits = new HashMap<BugAtNcbisEndException, List<String>>();

    public HitHandler(RetrieveCallback callback, String queryName) throws DatabaseServiceException {
        this.callback = callback;
        this.queryName = queryName;
    }

    public abstract AbstractBlastHitDocument parseHitDocument(Element hitEl, int idGetterIndex, int hitLength) throws BugAtNcbisEndException;


    int getHitCount() {
        return seenAccessions.size();
    }

    /**
     * @return The XPaths of the hit elements to parse, in order
     */
    protected List<String> getHitXPaths() {
        return Collections.singletonList("BlastOutput/BlastOutput_iterations/Iteration/Iteration_hits/Hit");
    }

    public void handleElement(Element element) {
        if(callback.isCanceled()) {
            stopped = true;
        }

        // Hit_len is parsed before the stopped check, so a missing or non-numeric length throws
        // even after stopping.
        String accession = element.getChildText("Hit_accession");
        int hitLength = Integer.parseInt(element.getChildText("Hit_len"));

        if(stopped || seenAccessions.contains(accession)) {
            return;
        }
        processHits(element, accession, hitLength);
    }

    /**
     * Process a hit element, one document per hit it contains.
     *
     * @param hitEl The hit element (which is composed of hsps)
     * @param accession The accession of the hit (used to identify subsequent hits)
     * @param hitLength The length of the matched sequence
     */
    protected void processHits(Element hitEl, String accession, int hitLength) {
        for (int i = 0; i < AbstractBlastHitDocument.numberOfHits(hitEl); i++) {
            if(!processHit(hitEl, i, accession, hitLength)) {
                return;
            }
        }
    }

    /**
     * Process a single hit/frame/etc.
     *
     *
     * @param hitEl The hit element (which is composed of hsps)
     * @param i Index of the hit within the hit element
     * @param accession The accession of the hit (used to identify subsequent hits)
     * @param hitLength The length of the matched sequence
     * @return True if processing should continue, false if it should stop
     */
    protected boolean processHit(Element hitEl, int i, String accession, int hitLength) {
        AbstractBlastHitDocument document = parseHit(hitEl, i, hitLength);
        if (document != null) {
            addHit(accession, document);
        }
        return true;
    }

    protected void addHit(String accession, AbstractBlastHitDocument document) {
        Map<String,Object> searchResultProperties = new HashMap<String, Object>();
        searchResultProperties.put("evalue", document.getEValue());
        CombinedAlignmentAndSequenceDocument combinedDocument = BlastHitUtils.createSummaryDocument(document);
        // A true result from add means stop. The accession is recorded only when processing goes
        // on, so a hit that triggered a stop is not counted.
        if(callback.add(combinedDocument, searchResultProperties)) {
            stopped = true;
        }
        else {
            seenAccessions.add(accession);
        }
    }

    protected AbstractBlastHitDocument parseHit(Element hitEl, int i, int hitLength) {
        AbstractBlastHitDocument hsp = null;
        try {
            hsp = parseHitDocument(hitEl, i, hitLength);
        } catch (BugAtNcbisEndException e) {
            // group invalid hits by error, ignoring the document name
            BugAtNcbisEndException key = new BugAtNcbisEndException("", e.getMessage(), e.tryAgain);
            List<String> names = invalidHits.get(key);
            if(names == null) {
                names = new ArrayList<String>();
                invalidHits.put(key, names);
            }
            names.add(e.documentName);
        }
        return hsp;
    }

    public String getErrorSummary(boolean canCancel) {
        // Returns null when every hit parsed, and one line per distinct error otherwise.
        if(invalidHits.isEmpty()) {
            return null;
        }

        List<String> messages = new ArrayList<String>();

        for(Map.Entry<BugAtNcbisEndException, List<String>> error : invalidHits.entrySet()) {
            messages.add(describeInvalidHits(error, canCancel));
        }

        return StringUtilities.join("\n", messages);
    }

    private static String describeInvalidHits(Map.Entry<BugAtNcbisEndException, List<String>> error, boolean canCancel) {
        String message;
        List<String> documentNames = error.getValue();
        String conjugation = " could not be displayed because the the data returned by NCBI was invalid";
        if(documentNames.size() == 1) {
            message = "A hit in the document " + documentNames.get(0) + conjugation + ".";
        }
        else {
            message = "Hits in the following documents" + conjugation + ": " + StringUtilities.humanJoin(documentNames) + ".";
        }

        // The retry advice is added only if the search can be cancelled and the error is marked as
        // worth retrying.
        if(canCancel && error.getKey().tryAgain) {
            message += "\nTry running the search again. If this problem persists, please report this as a bug to bugreports@support.example.  In your report, include the sequence you were searching, and the blast program and database you were using.";
        }

        return message;
    }

    boolean isStopped() {
        return false;
    }

    public void onComplete() {

    }
}
