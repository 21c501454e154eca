/*
 * Downloads batches of ids from NCBI's esummary or efetch service and feeds the XML to a per-batch
 * element handler. getAddress turns an IdBatch into a request URL, and retrieveElements performs
 * the download and rethrows any error recorded in the error fields. UrlFetch is the retrieval task
 * that does this for one batch at a time. Exceptions thrown inside a UrlFetch are held in its
 * fields and rethrown from waitForCompletion, so whoever waits on the task sees them.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.NcbiDatabaseInfo;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.AbstractSaxRetriever;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;

public abstract class DocumentFetcher extends DocumentSource {
    private final String returnType;
    private final String databaseName;
	/**
	 * Maximum sequence length to request; -1 or 0 means no limit, and the batch range is used
	 * instead.
	 */
	private final long truncateAt;
	private final boolean summary;
	/**
	 * Protected error slots that retrieveElements checks after each download; the IOException is
	 * thrown first when both are set.
	 */
	protected DatabaseServiceException documentRetrieverException = null;

	protected IOException ioException = null;

	protected DocumentFetcher(RetrieveCallback callback, String databaseName, boolean summary, String returnType, long truncateAt) {
		super(callback);
		this.truncateAt = truncateAt;
		this.returnType = returnType;
		this.databaseName = databaseName;
		this.summary = summary;
	}

	protected DocumentFetcher(RetrieveCallback callback, String databaseName, boolean summary, String returnType) {
		this(callback, databaseName, summary, returnType, -1);
	}

	protected String getAddress(IdBatch batch) {
        String urlPath = summary ? "entrez/eutils/esummary.fcgi" : "entrez/eutils/efetch.fcgi";
		List<String> ids = batch.getIds();
		String address = NcbiDatabaseInfo.getBaseUrl() + urlPath + NcbiDatabaseInfo.getToolParams() +
				"&db=" + databaseName + "&retmode=xml" + "&id=" + getIdListString(ids) +
				(returnType == null ? "" : "&rettype=" + returnType);
		// A positive truncateAt overrides any batch range: truncateAt 5000 adds
		// "&seq_start=1&seq_stop=5000". Otherwise each range bound is added only when it is
		// non-negative.
		if (truncateAt > 0) {
			address += "&seq_start=1&seq_stop=" + truncateAt;
		} else {
			if (batch.getRange().getStart() >= 0) {
				address += "&seq_start=" + batch.getRange().getStart();
			}
			if (batch.getRange().getEnd() >= 0) {
				address += "&seq_stop=" + batch.getRange().getEnd();
			}
		}
		return address;
	}

	/**
	 * Joins ids with commas and no spaces, so [A1, B2, C3] gives "A1,B2,C3"; an empty list gives
	 * an empty string.
	 */
	private static String getIdListString(List<String> ids) {
		StringBuilder idList = new StringBuilder();
		Iterator<String> iterator = ids.iterator();
		if (ids.size() > 0) {
			idList.append(iterator.next());
		}
		while (iterator.hasNext()) {
			idList.append(",").append(iterator.next());
		}
		return idList.toString();
	}

	protected void retrieveElements(String address, RangeProgressListener listener, NcbiFilteredSaxHandler handler) throws IOException, JDOMException, DatabaseServiceException {
		Logs.fine("request address =" + address);
		AbstractSaxRetriever.downloadRetriever.retrieve(address, listener, handler);
		if (ioException != null) {
			throw ioException;
		}
		if (documentRetrieverException != null) {
			throw documentRetrieverException;
		}
	}

	@Override
	protected RetrievalTask createFetch() {
		return new UrlFetch(this);
	}

	protected static class UrlFetch extends RetrievalTask {
		public UrlFetch(DocumentFetcher source) {
			super(source.progress, source);
		}

		/**
		 * Waits for the task, then rethrows a stored failure, checking IO, then JDOM, then
		 * database errors.
		 */
		@Override
		public void waitForCompletion() throws IOException, JDOMException, DatabaseServiceException {
			super.waitForCompletion();
			if (fetchIoException != null) {
				throw fetchIoException;
			}
			if (fetchJdomException != null) {
				throw fetchJdomException;
			}
			if (fetchDatabaseException != null) {
				throw fetchDatabaseException;
			}
		}

		private IOException fetchIoException;
		private JDOMException fetchJdomException;
		private DatabaseServiceException fetchDatabaseException;

		@Override
		protected void retrieve(IdBatch batch, NcbiFilteredSaxHandler elementHandler) {
			// The IO and JDOM slots are cleared before each batch, so a failure from an earlier
			// batch is not rethrown for this one.
			fetchJdomException = null;
			fetchIoException = null;

			try {
				DocumentFetcher docFetcher = (DocumentFetcher) source;
				String addrs = docFetcher.getAddress(batch);
				Logs.temp(addrs);
				docFetcher.retrieveElements(addrs, progressListener, elementHandler);
				// Progress is committed only when the batch finished without an exception.
				commitProgress();
			} catch (IOException e) {
				fetchIoException = e;
			} catch (JDOMException e) {
				fetchJdomException = e;
			} catch (DatabaseServiceException e) {
				fetchDatabaseException = e;
			}
		}
	}
}
