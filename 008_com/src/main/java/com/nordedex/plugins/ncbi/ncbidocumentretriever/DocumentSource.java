/*
 * Runs document downloads on a small pool of retrieval tasks and reports their results to a
 * RetrieveCallback. createFetchThread hands each batch to the first idle task, creating the tasks
 * on first use. addDocument passes each parsed document to the callback, counts it, notifies an
 * optional listener and updates progress. The Monitor set through setRetrievalProgress must be in
 * place before the first batch. Cancellation comes from either side: the callback's cancel
 * listener, or a true result from callback.add or callback.setStatus, cancels the monitor.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public abstract class DocumentSource {
	interface DocumentAddedListener {
		void onDocumentAdded(String id, IntRange range);
	}

	/**
	 * @param listener notified whenever a document is added
	 */
	void setDocumentAddedListener(final DocumentAddedListener listener) {
		// The wrapper synchronizes on itself, so calls arriving from different fetch tasks reach
		// the listener one at a time.
		documentAddedListener = new DocumentAddedListener() {
			public void onDocumentAdded(String id, IntRange range) {
				synchronized (this) {
					listener.onDocumentAdded(id, range);
				}
			}
		};
	}

	public Cancelable getCancelable() {
		return callback;
	}

	void setRetrievalProgress(DocumentRetriever2.Monitor progress) {
		this.progress = progress;
	}

	protected final RetrieveCallback callback;

	protected DocumentSource(RetrieveCallback callback) {
		this.callback = callback;
		// A cancel from the callback cancels the monitor and every fetch task.
		callback.addSearchCancelledListener(new SimpleListener() {
			public void objectChanged() {
				DocumentSource.this.cancel();
			}
		});
	}

	/**
	 * Number of retrieval tasks, and so the most batches that can download at once.
	 */
	protected int numFetchThreads() {
		return 3;
	}

	protected DocumentRetriever2.Monitor progress;
	private List<RetrievalTask> fetches = new ArrayList<RetrievalTask>();
	private DocumentAddedListener documentAddedListener = null;

	protected abstract NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback, IdBatch batch);

	protected abstract RetrievalTask createFetch();

	protected void cancel() {
		if (progress != null) {
			progress.cancel();
		}
		for (RetrievalTask fetch : fetches) {
			fetch.cancel();
		}
	}

	/**
	 * Sum of each task's progress; Monitor.totalBytes adds this to the id source's bytes.
	 */
	long bytesDownloaded() {
		long sum = 0;
		for (RetrievalTask fetch : fetches) {
			sum += fetch.getProgress();
		}
		return sum;
	}

	protected void addDocument(PluginDocument doc) {
		addDocument(doc, IntRange.EMPTY);
	}

	private int documentCount = 0;
	private long bytesDownloaded = 0;

	protected void addDocument(PluginDocument doc, IntRange range) {
		incrementProgressDueToAddedDocument();
		// The callback returns true when it wants the retrieval to stop.
		boolean cancel = callback.add(doc, getProperties(doc, range));
		if (documentAddedListener != null) {
			// The listener receives the URN element, which DocumentRetriever2 passes back to the
			// id source on a retry.
			documentAddedListener.onDocumentAdded(doc.getURN().element, range);
		}

		if (cancel) {
			progress.cancel();
		}

		// Reporting after the add keeps the byte count in the status current.
		progress.reportStatus();
	}

	protected void incrementProgressDueToAddedDocument() {
		incrementDocumentCount();
		setProgress();
	}

	protected void incrementDocumentCount() {
		documentCount++;
	}

	protected void setProgress() {
		long total = progress.getTotal();
		// Nothing is shown until a total is known.
		if (total > 0) {
            double smooth = 2;
            // Smoothing by 2 keeps the value above zero at the start and no higher than 1. With a
            // total of 10, 0 documents gives 2/12 (about 0.17), 3 gives 5/12 and 10 gives 1.0.
            // Math.max keeps it at 1 if more documents arrive than expected.
            double progressValue = (documentCount + smooth) / (Math.max(total, documentCount) + smooth);
			callback.setProgress(progressValue);
			String plural = total > 1 ? "s" : "";
			String progressStr = "Retrieved " + (documentCount) + " of " + total + " document" + plural + " (" +
					StringUtilities.commaFormat(bytesDownloaded) + " bytes)";
			callback.setMessage(progressStr);
		}
	}

	protected Map<String, Object> getProperties(PluginDocument document, IntRange range) {
		// Returns no extra properties by default; subclasses can override this to attach
		// range-specific ones.
		return null;
	}

	protected void setStatus(long suffixNumber) {
		this.bytesDownloaded = suffixNumber;
		// Passes the byte count as the status suffix; a true result cancels the retrieval.
		boolean cancel = callback.setStatus(null, progress.getTotal(), false, -1, suffixNumber, -1);
		if (cancel) {
			progress.cancel();
		}
		setProgress();
	}

	void issueWarning(String header, String body) {
		callback.issueWarning(header, body);
	}

	/**
	 *
	 * @param batch batch of ids to download
	 * @throws IOException
	 * @throws JDOMException
	 * @throws DatabaseServiceException
	 */
	protected void createFetchThread(IdBatch batch) throws IOException, JDOMException, DatabaseServiceException {
		if (progress == null) {
			throw new IllegalStateException("progress object must be instantiated before first fetch");
		}
		// Tasks are created lazily on the first batch, numFetchThreads of them, which is 3 by
		// default.
		if (fetches.isEmpty()) {
			for (int i = 0; i < numFetchThreads(); i++) {
				fetches.add(createFetch());
			}
		}
		while (true) {
			//spin until one is ready
			for (RetrievalTask fetchThread : fetches) {
				if (fetchThread.isComplete()) {
					fetchThread.start(batch, createElementHandler(callback, batch));
					return;
				}
			}
			// Polls every 100 ms until a task reports that it is complete.
			ThreadUtilities.sleep(100);
		}
	}

	protected void waitOnFetchThreads() throws IOException, JDOMException, DatabaseServiceException {
		IOException ie = null;
		DatabaseServiceException dre = null;
		JDOMException je = null;
		// Every task is waited on even after a failure, and only the last error of each kind is
		// kept. An IO error is thrown before a JDOM error, which is thrown before a database
		// error.
		for (RetrievalTask fetchThread : fetches) {
			try {
				fetchThread.waitForCompletion();
			} catch (IOException e) {
				ie = e;
			} catch (JDOMException e) {
				je = e;
			} catch (DatabaseServiceException e) {
				dre = e;
			}
		}
		if (ie != null) {
			throw ie;
		} else if (je != null) {
			throw je;
		} else if (dre != null) {
			throw dre;
		}
	}

	protected void waitOnThreadsIgnoreErrors() {
		try {
			waitOnFetchThreads();
		} catch (IOException e) {
			//do nothing
		} catch (JDOMException e) {
			//do nothing
		} catch (DatabaseServiceException e) {
			//do nothing
		}
	}
}
