/*
 * Base for fetchers that download NCBI Entrez records as XML and turn each record element into a
 * document. A fetch task builds an efetch or esummary URL for a batch of ids, streams the response
 * and hands every element named elementName under setName to processElement, which asks the
 * subclass for a document through parseDocument and adds it with the batch's range. Errors raised
 * inside the streaming handler are stored in fields and rethrown once the request returns; the
 * task likewise stores its errors and rethrows them from join.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.DatabaseRegistry;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class EntrezFetchRetriever extends DocumentFetcher {
    private final String returnType;
    private final String elementName;
    private final String setName;
    private final String database;

    /**
     * A maxLength above zero fixes every request to bases 1 through maxLength; the shorter
     * constructor passes -1 so each batch's own range applies. elementName and setName are
     * required because they form the path the response is filtered by.
     */
    protected EntrezFetchRetriever(RetrieveCallback callback, String database, boolean summary, String setName, String elementName, String returnType, long maxLength) {
        super(callback);
        sequenceLength = maxLength;
        this.returnType = returnType;
        this.elementName = elementName;
        this.setName = setName;
        this.database = database;
        this.useSummary = summary;
        if (elementName == null) {
            throw new IllegalArgumentException("elementName can not be null");
        }
        if (setName == null) {
            throw new IllegalArgumentException("setName can not be null");
        }
    }

    private final long sequenceLength;

    protected EntrezFetchRetriever(RetrieveCallback callback, String database, boolean summary, String setName, String elementName, String returnType) {
        this(callback, database, summary, setName, elementName, returnType, -1);
    }


    private final boolean useSummary;

    /**
     * Example: database "protein", ids ["A","B"], no rettype, first range 10 to 250 and no
     * maxLength give the efetch address plus the common parameters, then
     * "&db=protein&retmode=xml&id=A,B&seq_start=10&seq_stop=250".
     */
    protected String buildFetchUrl(IdBatch ids) {
        String namePart;
        if (useSummary) {
            namePart = "entrez/eutils/esummary.fcgi";
        } else {
            namePart = "entrez/eutils/efetch.fcgi";
        }

        String s = DatabaseRegistry.getBaseUrl();

        List<String> ids2 = ids.getIds();

        s =   s + namePart + DatabaseRegistry.getCommonParameters() + "&db="+database+"&retmode=xml" +
                "&id=" + joinIds(ids2) +
                (returnType == null ? "" : "&rettype=" + returnType);
        if(sequenceLength > 0) {
            s += "&seq_start=1&seq_stop=" + sequenceLength;
        } else {
            // Only the range of the first id in the batch is sent; a negative start or end adds no
            // bound on that side.
            if(ids.getRange(0).getStart() >= 0) {
                s += "&seq_start=" + ids.getRange(0).getStart();
            }
            if(ids.getRange(0).getEnd() >= 0) {
                s += "&seq_stop=" + ids.getRange(0).getEnd();
            }        
        }



        return s;
    }

    /**
     * Comma-separated in list order; an empty list gives an empty result.
     */
    private static String joinIds(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = ids.iterator();
        if(ids.size() > 0) {
            sb.append(iterator.next());
        }
        while(iterator.hasNext()) {
            sb.append(",");
            sb.append(iterator.next());
        }

        return sb.toString();
    }

    /**
     * Filled by the streaming handler, which cannot throw checked exceptions, and rethrown by
     * requestXml after the response has been read.
     */
    protected IOException ioError = null;

    protected DatabaseServiceException serviceError = null;

    protected Element requestXml(String address, List<String> pathTo, RangeProgressListener listener, final SequenceRange range)
            throws IOException, JDOMException, DatabaseServiceException {
        Logs.fine("request address =" + address);

        // Elements with other names under the requested path are ignored.
        DefaultSaxHandler.ElementHandler elementHandler = new DefaultSaxHandler.ElementHandler() {
            public void handleElement(Element ele) {
                String name = ele.getName();
                if (name.equals(elementName)) {
                    try {
                        processResponse(ele, range);
                    } catch (IOException e) {
                        ioError = e;
                    } catch (DatabaseServiceException e) {
                        serviceError = e;
                    }
                }
            }
        };

        // Handler calls happen while the response is being read, so documents are added before
        // this returns.
        Element rootElement = JdomRetriever.ncbiRetriever.retrieve(address, pathTo, elementHandler, listener);

        if(ioError != null) {
            throw ioError;
        }

        if(serviceError != null) {
            throw serviceError;
        }

        return rootElement;
    }


    private void processResponse(Element ele, SequenceRange range) throws IOException, DatabaseServiceException {

            // Once canceled, remaining elements of the response are skipped rather than parsed.
            if(progress.isCanceled()) {
                return;
                    }
        processElement(ele, range);
    }

    protected EntrezFetchTask createFetchTask2() {
        return new EntrezFetchTask(this);
    }
    // subclasses implement this to translate elements into documents
    protected abstract PluginDocument parseDocument(Element ele) throws IOException, DatabaseServiceException;

    /**
     * Receives the range, which by default is ignored; only parseDocument is called.
     */
    protected PluginDocument parseElement(Element ele, SequenceRange range) throws IOException, DatabaseServiceException {
        return parseDocument(ele);
    }

    /**
     * A null document from the subclass is dropped without error.
     */
    protected void processElement(Element ele, SequenceRange range) throws IOException, DatabaseServiceException {
        PluginDocument doc = parseElement(ele, range);
        if (doc != null) {
            addDocument(doc, range);
        }
    }

    @Override
    protected FetchTask createFetchTask() {
        return createFetchTask2();
    }

    protected static class EntrezFetchTask extends FetchTask {
        private IOException ioError;
        private JDOMException xmlError;
        private DatabaseServiceException serviceError;

        public EntrezFetchTask(EntrezFetchRetriever fetcher) {
            super(fetcher.progress, fetcher);
        }

        @Override
        public void join() throws IOException, JDOMException, DatabaseServiceException {
            // After the base join, the first stored error is rethrown in the order IO, XML,
            // service.
            super.join();
            if(ioError != null) {
                throw ioError;
            }
            if(xmlError != null) {
                throw xmlError;
            }
            if(serviceError != null) {
                throw serviceError;
            }
        }

        @Override
        protected void fetch(IdBatch nextFetchableBatch) {
            // Clears the stored XML and IO errors before this batch.
            xmlError = null;

            ioError = null;
            try {
                EntrezFetchRetriever fetcher = (EntrezFetchRetriever) this.fetcher;
                String address = fetcher.buildFetchUrl(nextFetchableBatch);
                Logs.temp(address);
                List<String> pathTo = new ArrayList<String>();
                // The path setName/elementName limits streaming to record elements directly under
                // the set element.
                pathTo.add(fetcher.setName + "/" + fetcher.elementName);
                SequenceRange range = nextFetchableBatch.getRange(0);
                fetcher.requestXml(address, pathTo, listener, range);
                // Reached only when requestXml returned without throwing.
                saveProgress();

            } catch (IOException e1) {
                ioError = e1;
            } catch (JDOMException e) {
                xmlError = e;
            } catch (DatabaseServiceException e) {
                serviceError = e;
            }
        }
    }
}
