/*
 * Runs a find-all over the current viewer's Findable on its own thread and appends one
 * ViewerResult per batch of matches to the owning ViewerSearch. It then marks that search done and
 * calls its listener on the event thread.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ViewerSearchThread extends Thread {
    final GlobalSearchManager2.ViewerSearch viewerSearch;
    final String query;
    final Findable findable;
    final long startTime;
    final SimpleListener listener;

    ViewerSearchThread(GlobalSearchManager2.ViewerSearch viewerSearch, String name, String query, Findable findable, long startTime, SimpleListener listener) {
        super(name);
        this.viewerSearch = viewerSearch;
        this.query = query;
        this.findable = findable;
        this.startTime = startTime;
        this.listener = listener;
    }

    @Override
    public void run() {
        Findable.FindOptions options = new Findable.FindOptions(query, false, true, true, findable.getAdditionalOptions(() -> query));
        options.setFindAll(true);
        findable.findAllResults(options,
                new FindableListener() {
                    @Override public void resultsAdded(List<FindableResult> results) {
                        if (results.size() > 0) {
                            // Each non-empty batch becomes one ViewerResult, scored against its
                            // first match's label and timed from the search start.
                            viewerSearch.viewerResults.add(new ViewerResult(MatchScore.compute(query, GlobalSearchManager2.splitWords(query), results.get(0).getMatchLabel()), results, SystemUtilities.milliTime() - startTime));
                        }
                    }
                }, viewerSearch.results.toProgressListener());
        // The done flag and the listener change only after findAllResults has returned.
        ThreadUtilities.invokeLater(() -> {
            viewerSearch.done = true;
            listener.objectChanged();
        });
    }
}
