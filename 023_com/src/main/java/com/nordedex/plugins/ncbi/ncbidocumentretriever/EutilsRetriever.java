/*
 * Builds NCBI eUtils esummary or efetch URLs for batches of ids and runs them on worker threads.
 * buildUrl joins the batch ids with commas and adds the database, XML mode, an optional rettype
 * and a sequence range. fetchInto logs the request and streams it through the shared SAX parser
 * into the batch handler. Each FetchTask, made through createWorker, runs fetchBatch on its own
 * thread, stores any exception and rethrows it from awaitCompletion once the thread is joined.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.a;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxRetrieverBase;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;

import unnamed.DebugLog;
import unnamed.SaxElementHandler;

public abstract class EutilsRetriever extends RetrieverBase {
    private final String rettype;
    private final long maxSequenceLength;
    private final String database;
    private final boolean summaryMode;

    protected EutilsRetriever(RetrieveCallback callback, String database, boolean summaryMode, String rettype, long maxSequenceLength) {
        super(callback);
        this.maxSequenceLength = maxSequenceLength;
        this.rettype = rettype;
        this.database = database;
        this.summaryMode = summaryMode;
    }

    protected EutilsRetriever(RetrieveCallback callback, String database, boolean summaryMode, String rettype) {
        this(callback, database, summaryMode, rettype, -1L);
    }

    /**
     * Example: ids [123, 456] with summaryMode off and rettype "gb" give the base URL +
     * "entrez/eutils/efetch.fcgi" + common params +
     * "&db=<database>&retmode=xml&id=123,456&rettype=gb".
     */
    protected String buildUrl(FetchBatch batch) {
        // "esummary" and "efetch" are two different eUtils.  "esummary" gives a higher-level summary of the document
        // "efetch" gives the whole document.
        String requester = summaryMode ? "entrez/eutils/esummary.fcgi" : "entrez/eutils/efetch.fcgi";
        List<String> ids = batch.getIds();
        String address = NcbiUrls.baseUrl() + requester +
                         NcbiUrls.commonParams() + "&db=" + database + "&retmode=xml"
                         + "&id=" + joinIds(ids)
                         + (rettype == null ? "" : ("&rettype=" + rettype));
        // A positive maxSequenceLength overrides the batch range and always starts at position 1;
        // for example, 500 adds &seq_start=1&seq_stop=500. Otherwise each range bound is added
        // only when it is 0 or more.
        if(maxSequenceLength > 0) {
            address += "&seq_start=1&seq_stop="+maxSequenceLength;
        }
        else {
            if(batch.getRange().getStart() >= 0) {
                address += "&seq_start="+batch.getRange().getStart();
            }
            if(batch.getRange().getStop() >= 0) {
                address += "&seq_stop="+batch.getRange().getStop();
            }
        }
        return address;
    }

    /**
     * An empty list gives an empty string, and a single id gives just that id with no comma.
     */
    private static String joinIds(List<String> ids) {
        StringBuilder buf = new StringBuilder();
        Iterator<String> iter = ids.iterator();
        if (ids.size() > 0)
            buf.append(iter.next());
        while (iter.hasNext()) {
            buf.append(",");
            buf.append(iter.next());
        }
        return buf.toString();
    }

    protected void fetchInto(String request, a listener, SaxElementHandler handler) throws
            IOException, JDOMException, DatabaseServiceException {
        DebugLog.logRequest("request address =" + request);
        SaxRetrieverBase.defaultParser.fetchInto(request, listener, handler);
        // Errors stored in these fields are rethrown after the parse returns, an I/O error before
        // a service error.
        if (ioError != null) throw ioError;
        else if (serviceError != null) throw serviceError;
    }

    protected IOException ioError = null;
    protected DatabaseServiceException serviceError = null;

    protected FetchTask newTask() {
        return new FetchTask(this);
    }

    @Override
    protected FetchWorker createWorker() {
        return newTask();
    }

    protected static class FetchTask extends FetchWorker {
        private IOException ioError;
        private JDOMException xmlError;
        private DatabaseServiceException serviceError;

        public FetchTask(EutilsRetriever retriever) {
            super(retriever.progress, retriever);
        }

        @Override
        public void awaitCompletion() throws IOException, JDOMException, DatabaseServiceException {
            super.awaitCompletion();
            // Errors are raised only after the join, in the order I/O, XML, service, so only the
            // first kind present is thrown.
            if (ioError != null) throw ioError;
            if (xmlError != null) throw xmlError;
            if (serviceError != null) throw serviceError;
        }

        @Override
        protected void fetchBatch(FetchBatch batch, SaxElementHandler handler) {
            // Runs on the worker's own thread, where exceptions can't reach the caller, so they
            // are saved for awaitCompletion on the calling thread.
            xmlError = null;
            ioError = null;
            try {
                EutilsRetriever retriever = (EutilsRetriever)owner;
                String request = retriever.buildUrl(batch);
                DebugLog.log(request);
                retriever.fetchInto(request, listener, handler);
                // Bytes are committed only after a fetch completes without an exception.
                commitBytes();
            } catch (IOException e) {
                ioError = e;
            } catch (JDOMException e) {
                xmlError = e;
            } catch (DatabaseServiceException e) {
                serviceError = e;
            }
        }
    }
}
