/*
 * Hands out a fixed list of ids in batches without network access, which is why bytesRead is 0.
 * With 450 ids and batches of 200, nextBatch returns 200, 200, 50 and then an empty batch. addIds
 * removes the given ids and restarts from the beginning, so a retry returns only ids not yet
 * added; ranges are ignored.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.IntRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies batches from a fixed list of ids
 */
public class SingleIdCollection extends DocumentRetriever {
	private int position = 0;
	private final List<String> ids = new ArrayList<String>();

	public SingleIdCollection(List<String> ids) {
		this.ids.addAll(ids);
	}

	@Override
	long bytesRead() {
		return 0;
	}

	@Override
	void addIds(List<String> ids, List<IntRange> ranges) {
		this.ids.removeAll(ids);
		position = 0;
	}

	@Override
	IdBatch nextBatch() {
		if (position >= ids.size()) {
			return new IdBatch(new ArrayList<String>());
		} else {
			ArrayList<String> l = new ArrayList<String>(ids.subList(position, position + Math.min(batchSize(), ids.size() - position)));
			position += batchSize();
			return new IdBatch(l);
		}
	}
}
