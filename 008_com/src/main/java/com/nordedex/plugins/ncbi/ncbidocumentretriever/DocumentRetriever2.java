/*
 * Drives a retrieval: an id source supplies batches, and a document source downloads each batch on
 * its worker tasks. A shared Monitor tracks cancellation, the expected total and the byte count.
 * The constructor splits each URN element into an id and an optional range and seeds the id source
 * with them. run loops until the id source returns an empty batch or the monitor is canceled. On
 * an IOException it tells the id source which documents were already added and runs again, giving
 * up after three attempts in a row that added nothing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.AbstractSaxRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.Cancelable;

import org.jdom.JDOMException;

public class DocumentRetriever2 {
	private final DocumentRetriever idSource;
	private final DocumentSource retriever;
	private final Monitor progress = new Monitor();

	public DocumentRetriever2(final DocumentRetriever idSource, final DocumentSource retriever, URN[] ids) {
		this.idSource = idSource;
        idSource.setProgress2(progress);
		List<String> urnStrings = new ArrayList<String>();
		List<IntRange> ranges = new ArrayList<IntRange>();
		for (URN id : ids) {
			String elementName = id.element;
			IntRange range;
			// An element such as "NC_1-100-250" becomes id "NC_1" with range 100 to 250. The text
			// between the first and second hyphen is the start, and everything after the second
			// hyphen is the end.
			if (elementName.contains("-")) {
				int pos1 = elementName.indexOf("-");
				int pos2 = elementName.indexOf("-", pos1 + 1);
				Integer start = Integer.parseInt(elementName.substring(pos1 + 1, pos2));
				Integer end = Integer.parseInt(elementName.substring(pos2 + 1));
				elementName = elementName.substring(0, pos1);
				range = new IntRange(start, end);
			} else {
				range = IntRange.EMPTY;
			}
			urnStrings.add(elementName);
			ranges.add(range);
		}
		idSource.addIds(urnStrings, ranges);
		this.retriever = retriever;
		retriever.setRetrievalProgress(progress);

	}

	/**
	 * Counts consecutive failed attempts across the recursive calls of run; it is reset once an
	 * attempt adds any document.
	 */
	int failureCount = 0;

	public void run() throws DatabaseServiceException {
		progress.reportStatus();
		final Object lock = new Object();
		// Filled from the fetch tasks under lock, because documents are added concurrently.
		final List<String> addedIds = new ArrayList<String>();
		final ArrayList<IntRange> addedRanges = new ArrayList<IntRange>();
		retriever.setDocumentAddedListener(new DocumentSource.DocumentAddedListener() {
			public void onDocumentAdded(String id, IntRange range) {
				synchronized (lock) {
					addedIds.add(id);
					addedRanges.add(range);
				}
			}
		});
		try {
			while (!progress.isCanceled()) {
				IdBatch subset = idSource.nextBatch();
				if (subset.size() == 0) {
					break;
				} else {
					// Blocks until one of the source's fetch tasks is free.
					retriever.createFetchThread(subset);
				}
			}
			// Runs only after all batches are handed out; it waits for every task so that their
			// errors surface here.
			retriever.waitOnFetchThreads();
		} catch (IOException e) {
			// The running tasks are allowed to finish before deciding whether to retry, so
			// addedIds is complete.
			retriever.waitOnThreadsIgnoreErrors();
			if (progress.isCanceled()) {
				throw new DocumentRetrievalCanceledException();
			}
			Throwable ultimateCause = ErrorUtilities.getUltimateCause(e);
			if (ultimateCause instanceof OutOfMemoryError) {
				throw new DatabaseServiceException(ultimateCause, ultimateCause.getMessage(), false);
            }
			// Three retries in a row that add no document throw on the third; any progress resets
			// the count to 0.
			if (addedIds.isEmpty()) {
				failureCount++;
				if (failureCount >= 3) {
					throw new DatabaseServiceException(e, "Failed to connect to NCBI server", true);
				}
			} else {
				failureCount = 0;
			}
			final ArrayList<String> ids;
			final ArrayList<IntRange> ranges;
			synchronized (lock) {
				ids = new ArrayList<String>(addedIds);
				ranges = new ArrayList<IntRange>(addedRanges);
			}
			// The id source then skips the ids already added, so the recursive run fetches only
			// what is left.
			idSource.addIds(ids, ranges);
			run();
		} catch (JDOMException e) {
			retriever.waitOnThreadsIgnoreErrors();
			// When the retrieval is canceled, the JDOM error is dropped and run returns normally.
			if (!progress.isCanceled()) {
				e.printStackTrace();
                if(e.getMessage().toLowerCase().contains("memory")) {
                    throw new DatabaseServiceException(AbstractSaxRetriever.downloadRetriever.getErrorMessage() + "  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION, false);
                } else {
                    throw new DatabaseServiceException(e, "The XML that NCBI sent us was not valid.  Sometimes this happens intermittently. " +
					"Try running the search again. If this problem persists, please report this as a bug to bug-reports@support.example.  " +
					"In your report, include the sequence you were searching, and the blast program and database you were using.", true);
                }

			}
		}
	}

	/**
	 * Shared by the id source and the document source. total is the expected document count and
	 * stays -1 until a search reports one.
	 */
	public class Monitor implements Cancelable {
		private boolean canceled = false;
		private long total = -1;

		public long totalBytes() {
			return idSource.bytesRead() + retriever.bytesDownloaded();
		}

		void reportStatus() {
			retriever.setStatus(totalBytes());
		}

		/**
		 * @param maxBytes the total number of documents, or -1 if unknown
		 */
		public void setTotal(long maxBytes) {
			this.total = maxBytes;
		}

		public long getTotal() {
			return total;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void cancel() {
			canceled = true;
		}
	}
}
