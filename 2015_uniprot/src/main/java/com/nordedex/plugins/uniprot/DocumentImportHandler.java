/*
 * Downloads a batch of UniProt entries by accession and feeds the response through a
 * RecordProcessor, while sharing one cancel flag and one progress total with the owning
 * UniProtRetriever. importDocuments builds a single OR query over the accessions and streams the
 * result. cancel and isCancelled act on the retriever's cancelled field, so a stop seen by any
 * worker halts the whole retrieval. reportProgress and addProgress lock the callback so the count
 * and the status shown stay consistent.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.fileimportexport.f;
import com.nordedex.geneious.common.f.b;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class DocumentImportHandler implements BatchWorker.DocumentSink {
    final RetrieveCallback callback;
    final BatchWorker[] workers;
    final UniProtRetriever retriever;

    DocumentImportHandler(UniProtRetriever uniProtRetriever, RetrieveCallback callback, BatchWorker[] batchWorkers) {
        retriever = uniProtRetriever;
        this.callback = callback;
        workers = batchWorkers;
    }

    @Override
    public void importDocuments(String[] accession, h importer) throws IOException {
        if (accession.length == 0){
            return;
        }

        // The query is built already URL-encoded: accessions A1 and B2 give
        // (accession%3A(A1+OR+B2)), where %3A is a colon and + a space.
        StringBuilder query = new StringBuilder();
        query.append("(accession%3A(");
        query.append(accession[0]);
        for (int i = 1; i < accession.length; i++) {
            query.append("+OR+").append(accession[i]);
        }
        query.append("))");

        String searchQuery = query.toString();

        // The page size goes into the size parameter, so a batch of up to 100 accessions from
        // retrieveAll fits in one response.
        String url = String.format(b.i().d("UNIPROT_QUERY_2024"), searchQuery + b.i().d("UNIPROT_QUERY_SUFFIX") + "&size=" + retriever.pageSize);
        Logs.info("Getting UniProt document from ID: " + url);

        assert !EventQueue.isDispatchThread();

        RecordProcessor recordProcessor = new RecordProcessor(this);

        InputStreamReader importReader = null;
        g importInputStream;
        URL u;

        try {
            u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            importInputStream = new g(importer, connection.getInputStream(), 0L);
            importReader = new InputStreamReader(importInputStream);
            p.a(true);
            // The cancel check is a lambda, so the retriever's flag is read afresh on each call
            // rather than copied once.
            f.a(importReader, recordProcessor, () -> retriever.cancelled);
        } catch (DocumentImportException e) {
            Logs.warning("Failed to import document from " + url + ": " + e.getMessage());
            throw new IOException(e.getMessage(), e);
        } finally {
            p.a(false);
            if (importReader != null) {
                importReader.close();
            }
        }
    }

    @Override
    public void cancel() {
        retriever.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return retriever.cancelled;
    }

    @Override
    public void reportProgress() {
        synchronized (callback) {
            // Progress is the finished count plus each worker's pending share: retrievedCount 200
            // with workers pending 30, 0 and 15 reports 245. A true return from setStatus means
            // the user cancelled, which is turned into the shared flag.
            long sum = 0;
            for (BatchWorker worker : workers) {
                sum += worker.getPendingProgress();
            }
            long progress = retriever.retrievedCount + sum;
            if (callback.setStatus(null, -1, true, -1, progress, -1)) {
                retriever.cancelled = true;
            }
        }
    }

    @Override
    public void addProgress(long m) {
        // Holds the same lock as reportProgress, because += on a long is not atomic and must not
        // interleave with a total being summed.
        synchronized (callback) {
            retriever.retrievedCount += m;
        }
    }
}
