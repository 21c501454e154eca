/*
 * Downloads UniProt XML for a list of accessions from EBI dbfetch, in chunks of 50 shared among
 * three JdomDownloadHelper objects, and passes each uniprot/entry element to the callback as a
 * BMEMBLProteinDocument. The callback, aborted and progressOffset fields are shared by retrieve,
 * elementHandler and the anonymous Retriever. An ABORT answer from the callback, a warning, or a
 * progress update that returns ABORT sets aborted, which stops new chunks being assigned and makes
 * retrieve return ABORTED. retrieve holds the lock on this object, so one call runs at a time per
 * instance.
 */
package com.nordedex.plugins.embl;

import com.nordedex.geneious.plugins.JDomRetriever.JDomRetrieverSaxHandler.ElementHandler;
import com.nordedex.geneious.plugins.JDomRetriever.JDomURLRetriever;
import com.nordedex.geneious.plugins.JdomDownloadHelper;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback.Action;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class EMBLProteinDocumentRetriever extends EMBLDocumentRetriever {

    /**
     * Set only for the length of a retrieve call, and read by elementHandler to deliver documents.
     */
    private RetrieveCallback callback = null;

    private JDomURLRetriever urlRetriever;

    public EMBLProteinDocumentRetriever(String database, Query query) {
        super(database, query);

        urlRetriever = new JDomURLRetriever();

        urlRetriever.a(6);

        urlRetriever.b(4);
    }

    /**
     * Reset to false at the start of each retrieve, then set by any of the abort paths.
     */
    public boolean aborted = false;
    /**
     * Changed under the callback lock and added to the summed progress sent to setStatus.
     */
    public long progressOffset; // Total progress from finished chunks
    /**
     * Once aborted is set, later elements are ignored instead of being turned into documents.
     */
    private ElementHandler elementHandler = new ElementHandler() {
        public void a(Element element) {
            if (aborted) {
                return;
            }
            BMEMBLProteinDocument doc = new BMEMBLProteinDocument(element);
            if (callback.add(doc, null)==RetrieveCallback.Action.ABORT) {
                aborted = true;
            }
        }
    };

    /**
     * Accessions go out in chunks of 50 in order; for 120 accessions the chunks are 0–49, 50–99
     * and 100–119.
     */
    @Override
    public RetrieveStatus retrieve(List accessions, RetrieveCallback callback) throws DocumentRetrieverException {
        synchronized (this) {
            final int numAccessions = accessions.size();
            final int chunkSize = 50;
            final int numThreads = 3;

            final JdomDownloadHelper[] jdomHelpers = new JdomDownloadHelper[numThreads];

            // Set up data used by ElementHandler
            assert(this.callback == null);
            // Precondition: no other retrieve is using the callback field, which the end of this
            // method clears.
            this.callback = callback;
            aborted = false;

            JdomDownloadHelper.Retriever retriever = new JdomDownloadHelper.Retriever() {
                public void a(String[] idArray, RangeProgressListener rangeProgressListener) throws IOException, JDOMException {

                    String ids = JdomDownloadHelper.a(idArray);
                    String urlStr = "http://www.ebi.ac.uk/cgi-bin/dbfetch?db=uniprot&id=" + ids + "&format=uniprotxml&style=raw";

                    // Only elements at uniprot/entry are handed to elementHandler.
                    List pathSpec = new ArrayList(); pathSpec.add("uniprot/entry");
                    urlRetriever.a(
                            urlStr,
                            pathSpec,
                            elementHandler,
                            rangeProgressListener);

                       // Can throw Exceptions of several types
                }

                // A warning both reaches the user through the callback and aborts the whole
                // download.
                public void a(String title, String message) {
                    callback.issueWarning(title, message);
                    aborted = true;
                }

                public boolean a() { //was aborted
                    return aborted;
                }

                public void a_2() { // update progress
                    // Locking on the callback keeps this sum from interleaving with progressOffset
                    // updates below; numAccessions and the total go to setStatus, and an ABORT
                    // reply stops the download.
                    synchronized (callback) {
                        long total = 0;
                        for (JdomDownloadHelper jdomHelper : jdomHelpers) {
                            total += jdomHelper.a();
                        }
                        total += progressOffset;
                        Action action = callback.setStatus(null, numAccessions, false, -1, total, -1);
                        if (action == Action.ABORT) {
                            aborted =true;
                        }


                    }
                }

                public void a(long finishedProgress) { // increase progress offset
                    synchronized (callback) {
                        progressOffset += finishedProgress;
                    }
                }
            };

            
            for (int i=0; i<numThreads; ++i) {
                jdomHelpers[i] = new JdomDownloadHelper(retriever);
            }

            RetrieveStatus status = RetrieveStatus.SUCCESS;
            try {
                // Loop, assigning work to every idle thread until no more pages to process.
                for (int pos=0; pos < numAccessions; ) {
                    for (JdomDownloadHelper jdomHelper : jdomHelpers) {
                        if (aborted) {
                            // Setting pos to the end makes the outer loop stop after this pass as
                            // well as this inner loop.
                            pos = numAccessions;
                            break;
                        }
                        if (jdomHelper.a()) {
                            // Thread is idle: assign another page's worth of work if there is any left.
                            List chunk = accessions.subList(pos, Math.min(pos + chunkSize, numAccessions));

                            // convert ID List to array
                            jdomHelper.a((String[]) chunk.toArray(new String[0]));
                            // pos advances by the real chunk size, so the last, shorter chunk ends
                            // the loop exactly at numAccessions.
                            pos += chunk.size();
                        }
                    }
                    // Without this 100 ms pause the loop would spin on the helpers while all are
                    // busy.
                    Utils.sleep(100);   // Wait a bit between assigning work
                }
            } catch (IOException ex) {
                status = RetrieveStatus.FAILED;
            } catch (JDOMException ex) {
                status = RetrieveStatus.FAILED;
            }

            for (JdomDownloadHelper jdomHelper : jdomHelpers) {
                try {
                    // Exceptions here are discarded so every helper is still visited.
                    jdomHelper.a();
                } catch (Exception ex) {
                    // Ignore exceptions in workers
                }
            }


            // Clearing the field lets the next retrieve pass its assert.
            this.callback = null;

            // An abort takes priority over both SUCCESS and FAILED.
            if (aborted) {
                status = RetrieveStatus.ABORTED;
            }

            return status;
        }
    }
}
