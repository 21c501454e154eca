/*
 * Receives elements from a filtering SAX parser over BLAST XML output in three layouts (legacy
 * BlastOutput, BlastOutput2 and BlastXML2) and turns the HSPs of each Hit element into summary
 * documents handed to the callback. handleElement passes Hit elements to processHit, which reads
 * the accession and length. addHits then walks the HSPs, dropping the first hitsToSkip, and addHit
 * and addDocument build each document and deliver it. Failures to build a document are grouped by
 * message and flags, together with the names involved, so getErrorMessage can report them at the
 * end. Subclasses supply createDocument and may override addHits, addHit, isComplete and finish.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.geneious.common.logging.BlastLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class AbstractBlastXmlHandler implements FilteredSaxHandler.ElementHandler {

    /**
     * Latched: set once the callback reports cancellation or once callback.add returns true, and
     * never cleared; after that, processHit adds nothing.
     */
    private boolean cancelled = false;
    /**
     * Counts documents for which callback.add returned false.
     */
    private int skippedCount = 0;
    /**
     * In the base addHits this counts single HSPs to drop, across Hit elements, before any are
     * added.
     */
    protected int hitsToSkip = 0;
    protected final RetrieveCallback callback;
    protected final ProgressListener progressListener;
    protected final String searchType;
    /**
     * Maps each failure, stored as a copy with its document name cleared, to the distinct names of
     * the documents that failed with it.
     */
    private Map<HitRetrievalException, List<String>> hitErrors = new HashMap<HitRetrievalException, List<String>>();

    public AbstractBlastXmlHandler(RetrieveCallback callback, ProgressListener progressListener, String searchType) {
        this.callback =callback;
        this.progressListener = progressListener;
        this.searchType = searchType;
    }

    public abstract AbstractBlastHitDocument createDocument(Element hitElement, int iterationIndex, int hitIndex, int queryLength) throws HitRetrievalException;

    int getSkippedCount() {
        return skippedCount;
    }

    protected static final String LEGACY_ITERATION_PATH = "BlastOutput/BlastOutput_iterations/Iteration/";

    protected static final String SEARCH_PATH_V2 = "BlastOutput2/report/Report/results/Results/search/Search/";

    protected static final String ITERATIONS_PATH_V2 = "BlastOutput2/report/Report/results/Results/iterations/Iteration/";

    protected static final String SEARCH_PATH_XML2 = "BlastXML2/" + SEARCH_PATH_V2;

    protected static final String ITERATIONS_PATH_XML2 = "BlastXML2/" + ITERATIONS_PATH_V2;

    /**
     * For each layout, lists the iteration or search element itself (its path with the trailing
     * slash cut off) and its Hit children.
     */
    public List<String> getElementPaths() {
        return Arrays.asList(LEGACY_ITERATION_PATH.substring(0, LEGACY_ITERATION_PATH.length() - 1),
                LEGACY_ITERATION_PATH + "Iteration_hits/Hit",
                SEARCH_PATH_V2.substring(0, SEARCH_PATH_V2.length() - 1),
                SEARCH_PATH_V2 + "hits/Hit",
                SEARCH_PATH_XML2.substring(0, SEARCH_PATH_XML2.length() - 1),
                SEARCH_PATH_XML2 + "hits/Hit");
    }

    @Override
    public void handleElement(Element rootElement) {
        // Checked on every element, not only on hits, so cancellation is noticed as early as
        // possible.
        if(callback.isCanceled()) {
            cancelled = true;
        }
        if(rootElement.getName().equals("Hit")) {
            processHit(rootElement);
        }
    }

    private void processHit(Element rootElement) {
        // Legacy output has Hit_accession; otherwise the accession is read from
        // description/HitDescr/accession in the newer layouts.
        String hitId = rootElement.getChildText("Hit_accession");
        if(hitId == null) {
            hitId = rootElement.getChild("description", null).getChild("HitDescr", null).getChildText("accession", null);
        }

        int queryLength;
        // Newer layouts use "len" and legacy output uses "Hit_len"; a non-numeric value throws
        // NumberFormatException.
        if (rootElement.getChildText("len", null) != null)
            queryLength = Integer.parseInt(rootElement.getChildText("len", null));
        else
            queryLength = Integer.parseInt(rootElement.getChildText("Hit_len"));

        // The accession and length are still parsed for a cancelled run; only the adding is
        // skipped.
        if(cancelled) {
            return;
        }

        addHits(rootElement, hitId, queryLength);
    }

    protected void addHits(Element hitElement, String hitId, int queryLength) {
        // Example: with hitsToSkip 2 and a Hit holding 3 HSPs, indexes 0 and 1 are dropped and
        // only index 2 is added, leaving hitsToSkip at 0.
        for (int hitIndex = 0; hitIndex < AbstractBlastHitDocument.countHsps(hitElement); hitIndex++) {
            if(hitsToSkip > 0) {
                hitsToSkip--;
                continue;
            }
            if (!addHit(hitElement, hitIndex, hitId, queryLength)) {
                return;
            }
        }
    }

    /**
     * Adds a hit to the callback
     *
     * @param hitElement     the hit element
     * @param hitIndex       the index of the hit (this is different than the iteration index)
     * @param hitSequenceID  the id for the sequence
     * @param queryLength    the length of the query
     * @return false to stop processing further hits of this element, true otherwise
     */
    protected boolean addHit(Element hitElement, int hitIndex, String hitSequenceID, int queryLength) {
        // The base always uses iteration index 0 and always returns true, so every HSP of the
        // element is tried; a failed build is logged and skipped.
        AbstractBlastHitDocument doc = createDocumentOrNull(hitElement, 0, hitIndex, queryLength);
        if(doc != null) {
            addDocument(hitSequenceID, doc);
        }
        return true;
    }

    protected void addDocument(String hitSequenceID, AbstractBlastHitDocument doc) {
        // The e-value goes alongside the document as the "evalue" property.
        Map<Object, Object> properties = new HashMap<Object, Object>();
        properties.put("evalue", doc.getEValue());

        CombinedAlignmentAndSequenceDocument summaryDocument = BlastHitUtils.createSummaryDocument(doc);

        // Copies the subject sequence's (index 1) displayable field values into the summary's
        // sequence, but only where the summary has no value yet, so its own values win.
        DefaultSequenceDocument subjectDocument = doc.getSequenceDocument(1);
        for (DocumentField field : subjectDocument.getDisplayableFields()) {
            Object value = subjectDocument.getFieldValue(field.getCode());
            if (value != null && summaryDocument.getSequenceDocument().getFieldValue(field.getCode()) == null) {
                ((DefaultSequenceDocument) summaryDocument.getSequenceDocument()).setFieldValue(field, value);
            }
        }

        // A true result latches cancelled; a false result counts as skipped.
        if (callback.add(summaryDocument, properties)) {
            cancelled = true;
        }
        else {
            skippedCount++;
        }
    }

    protected AbstractBlastHitDocument createDocumentOrNull(Element hitElement, int iterationIndex, int hitIndex, int queryLength) {
        try {
            return createDocument(hitElement, iterationIndex, hitIndex, queryLength);
        } catch (HitRetrievalException e) {
            // Blanking the document name lets failures with the same message and flags share one
            // entry when HitRetrievalException equality is based on those fields.
            HitRetrievalException key = new HitRetrievalException("", e.getMessage(), e.tryAgain, e.ncbisFault);
            if(!hitErrors.containsKey(key)) {
                hitErrors.put(key, new ArrayList<String>());
            }
            List<String> values = hitErrors.get(key);
            String documentName = e.documentName;
            if(!values.contains(documentName)) {
                values.add(documentName);
            }
            BlastLogger.error("Failed to retrieve " + documentName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no hit failed; otherwise returns one paragraph per grouped failure,
     * separated by blank lines.
     */
    public String getErrorMessage(boolean showCallNCBIAdvice) {
        if(hitErrors.isEmpty()) {
            return null;
        }
        List<String> errorDescriptions = new ArrayList<String>();
        for (Map.Entry<HitRetrievalException, List<String>> entry : hitErrors.entrySet()) {
            errorDescriptions.add(describeError(entry, showCallNCBIAdvice));
        }
        return StringUtilities.join("\n\n", errorDescriptions);
    }

    private static String describeError(Map.Entry<HitRetrievalException, List<String>> entry, boolean showCallNCBIAdvice) {
        HitRetrievalException exception = entry.getKey();

        // Example: a failure with ncbisFault set and names A and B reads "The following hits could
        // not be loaded because the data returned by NCBI was invalid: " followed by the joined
        // names, then a Reason line.
        String errorDescription =
                " could not be loaded " + (exception.ncbisFault ? "because the data returned by NCBI was invalid" : "") ;
        List<String> values = entry.getValue();
        if (values.size() == 1) {
            errorDescription = "The hit " + values.get(0) + errorDescription + ".";
        } else {
            errorDescription = "The following hits" + errorDescription + ": " + StringUtilities.humanJoin(values) + ".";
        }
        errorDescription += "\nReason: " + exception.getMessage();

        // Retry advice is given only when the caller asks for it and the exception marks the
        // failure as worth retrying.
        if(showCallNCBIAdvice && exception.tryAgain) {
            errorDescription += "\nTry running the search again. If this problem persists, "
                    + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".  In your report, include the sequence you were searching, and the blast program and database you were using.";
        }
        return errorDescription;
    }

    /**
     * The base never reports itself complete; DiskSortingBlastHitHandler overrides this.
     */
    public boolean isComplete() {
        return false;
    }

    /**
     * No-op hook for subclasses that flush pending hits at the end.
     */
    public void finish() {
        // Do nothing
    }

    /**
     * Replaces any remaining count; how a skip is counted depends on the addHits in use.
     */
    public void setHitsToSkip(int hitsToSkip) {
        this.hitsToSkip = hitsToSkip;
    }
}
