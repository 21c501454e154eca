/*
 * Pages through the ids returned by an NCBI esearch query, one batch per call to nextBatch. Each
 * call asks for retmax=batchSize ids starting at retstart=offset, reads the Count and Id elements
 * as they stream in, and advances offset. Ids passed to addIds are remembered and filtered out of
 * later pages. addIds also resets offset to 0, so the search restarts from the first page. Bytes
 * received are tracked through rangeListener and reported to the shared progress monitor.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.NcbiDatabaseInfo;
import com.nordedex.plugins.ncbi.NcbiQueryBuilder;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.AbstractSaxRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DatabaseQuery extends DocumentRetriever {
	private final Query query;
	/**
	 * Ids already handed out or already retrieved; this list grows on each addIds call and is
	 * never cleared.
	 */
	private final List<String> seenIds = new ArrayList<String>();
	private final String database;

	public DatabaseQuery(Query query, String database) {
		this.query = query;
		this.database = database;
		offset = 0;
	}

	/**
	 * Index of the first id to return from the search.
	 */
	private int offset;
	/**
	 * Bytes from finished requests; currentBytes holds the request in progress and is set by
	 * rangeListener.
	 */
	private long completedBytes = 0;
	private long currentBytes;

	@Override
	long bytesRead() {
		return completedBytes + currentBytes;
	}

	@Override
	void addIds(List<String> ids, List<IntRange> ranges) {
		seenIds.addAll(ids);
		offset = 0;
	}

	@Override
	public IdBatch nextBatch() throws IOException, JDOMException, DatabaseServiceException {
		List<String> fetchedIds = new ArrayList<String>();
		// Pauses 2 seconds before every page after the first, unless batches hold a single id.
		if (offset > 0 && batchSize() > 1) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				// ignored
			}
		}
		String address = NcbiDatabaseInfo.getBaseUrl() + "entrez/eutils/esearch.fcgi" + NcbiDatabaseInfo.getToolParams() +
				"&db=" + database + "&retmode=xml&term=" + NcbiQueryBuilder.buildQueryString(query) + "&retstart=" + offset + "&retmax=" + batchSize();
		Logs.temp("Search: " + address);
		List<String> xPaths = new ArrayList<String>();
		xPaths.add("eSearchResult/Count");
		xPaths.add("eSearchResult/IdList/Id");
		NcbiFilteredSaxHandler handler = new NcbiFilteredSaxHandler(Arrays.asList("Count", "Id"), progress) {
			@Override
			public void handleChild(Element curElm) {
				String name = curElm.getName();
				if (name.equalsIgnoreCase("count")) {
					try {
						// The total is set only from a response that reports a Count while no
						// total is known yet, so in practice from the first response.
						if (DatabaseQuery.this.progress.getTotal() <= 0) {
							int count = Integer.parseInt(curElm.getTextTrim());
							setTotalCount(count);
						}
					} catch (NumberFormatException e) {
						assert false : e;
					}
				} else if (name.equalsIgnoreCase("Id")) {
					String id = curElm.getText();
					fetchedIds.add(id);
				}
			}
		};
		AbstractSaxRetriever.downloadRetriever.retrieve(address, rangeListener, handler);
		completedBytes += currentBytes;
		currentBytes = 0;
		// An empty page means the search is exhausted; offset is left unchanged.
		if (fetchedIds.isEmpty()) {
			return new IdBatch(fetchedIds);
		}
		// With the default batch size of 200, retstart goes 0, 200, 400 on successive calls.
		offset += batchSize();
		fetchedIds.removeAll(seenIds);
		if (fetchedIds.isEmpty()) {
			//all ids already seen, so recurse to the next batch of results
			return nextBatch();
		}
		return new IdBatch(fetchedIds);
	}

	protected void setTotalCount(int count) {
		progress.setTotal(count);
		progress.reportStatus();
	}

    /**
     * Receives byte counts for the current request. It passes the monitor's cancel state through
     * so a download can stop.
     */
    private RangeProgressListener rangeListener = new RangeProgressListener() {
        public void setProgress(long current, long total) {
            currentBytes = current;
            progress.reportStatus();
        }

        public boolean isCanceled() {
            return progress.isCanceled();
        }

        public void close() {
        }
    };
}
