package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to filter out hits whose summary ID matches the ID of
 * one of the previously added documents.
 */
class BlastHitFilter extends RetrieveCallback {
	/** The callback we wrap */
	private final RetrieveCallback delegate;

	/** The summary IDs of all the added documents */
	private final List<String> summaryIds = new ArrayList<String>();

	/**
	 * Constructor for the filter.
	 *
	 * @param delegate The callback we wrap.
	 */
	BlastHitFilter(RetrieveCallback delegate) {
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
		// Every document passed through is recorded so later hits with the same summary ID can be
		// dropped.
		summaryIds.add((String)document.getFieldValue("SummaryId"));
		delegate.add(document, searchResultProperties);
	}

	/** {@inheritDoc} */
	@Override
	protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
		// Only GenBank-backed documents are recorded and forwarded; one not yet loaded is silently
		// dropped, and another document class throws ClassCastException.
		GenBankSequenceDocument genbankDoc = (GenBankSequenceDocument)document.getDocumentOrNull();
		if(genbankDoc != null) {
			summaryIds.add((String)genbankDoc.getFieldValue("SummaryId"));
			delegate.add(document, searchResultProperties);
		}
	}

	/**
	 * Retains only the hits whose summary ID is not equal to one of the previously
	 * added documents.
	 *
	 * @param hits The hits to filter.
	 * @return The hits which are not equal to the previously added documents
	 * (when both are converted to summary IDs).
	 */
	List<AbstractBlastHitDocument> excludeKnownHits(final AbstractBlastHitDocument[] hits) {
		List<AbstractBlastHitDocument> result = new ArrayList<AbstractBlastHitDocument>();
		for(AbstractBlastHitDocument hit : hits) {
			// Hits are compared in the same summary-ID form that BlastHitRetriever stores under
			// "SummaryId", so the two must stay in sync.
			String summary = AbstractBlastHitDocument.a(hit.b_3());
			// A linear list lookup makes filtering cost hits times recorded documents.
			if(!summaryIds.contains(summary)) {
				result.add(hit);
			}
		}
		return result;
	}
}
