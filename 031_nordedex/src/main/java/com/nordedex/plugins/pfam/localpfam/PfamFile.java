/*
 * Base type for every Pfam data file: it holds the file name, requires subclasses to implement
 * retrieve, and provides a probe and a progress-reporting stream. canRetrieve tests a file by
 * running a real retrieve with a throwaway query and callback and records any failure in the
 * static lastError. openProgressStream wraps the file in a stream that forwards throttled progress
 * to the caller's listener, and it adds a time estimate to the callback once the caller sets the
 * shared startTime.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.pfam.PfamPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Represents a Pfam file.  The retrieve methods will read {@link com.nordedex.plugins.pfam.localpfam.PfamFile#fileName}
 * from {@link com.nordedex.plugins.pfam.PfamPlugin#getPfamDirectory()}.
 *
 */
public abstract class PfamFile {

    /**
     * Relative to the Pfam directory; PfamAFile also checks its suffix to pick seed or full
     * documents.
     */
    public final String fileName;

    public PfamFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public abstract void retrieve(Query searchQuery, RetrieveCallback callback,
                                    URN[] alreadyDownloaded, ProgressListener progressListener) throws IOException, DocumentRetrieverException;

    /**
     * Static, so it is shared by every file and holds the stack trace of whichever canRetrieve
     * failed most recently; each call clears it first.
     */
    public static String lastError = "";
    /**
     * Success means retrieve threw nothing. Since the dummy callback stops the loop at the first
     * document added, the probe reads through the whole file unless an entry matches the fixed
     * search text.
     */
    public boolean canRetrieve(ProgressListener progressListener) {
        lastError = "";
        Query query = new BasicSearchQuery() {

            public String getSearchText() {
                return "rgergergregrygws";
            }

            public Object getExtendedOptionValue(String name) {
                return null;
            }

            public boolean isBrowse() {
                return false;
            }

            public Element toXML() {
                return null;
            }

            public void fromXML(Element element) throws XMLSerializationException {

            }
        };
        // Both add methods return null, which is not CONTINUE, so the retrieve loops stop at the
        // first document they add.
        RetrieveCallback callback = new RetrieveCallback() {
            public Action add(PluginDocument document, Map<String, Object> searchResultProperties) {
                return null;
            }

            public Action add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                return null;
            }

            public void setPropertyFields(List<DocumentField> fieldsForListView, DocumentField mainField) {

            }
        };
        try {
            retrieve(query, callback, new URN[0], progressListener);
            return true;
        }
        catch (Exception e) {
            // The full stack trace is kept as text so the failure can be shown later through
            // lastError.
            StringWriter sw= new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            lastError = sw.toString();
            return false;
        }

    }

   /**
    * Opens the file under the Pfam directory; a missing file surfaces as FileNotFoundException
    * before any parsing starts.
    */
   public InputStream openProgressStream(ProgressListener progressListener, final RetrieveCallback callback, final AtomicReference<Long> startTime) throws FileNotFoundException {
        final ProgressListener listener = progressListener;
        final RangeProgressListener progressListener1 = new RangeProgressListener() {
            // Remembers the last fraction sent, so updates can be throttled per listener instance.
            private double lastProgress = 0.0;

            public void setProgress(long currentValue, long maxValue) {
                double progress = (double)currentValue/(double)maxValue;
                // Forwards only when progress has grown by at least 0.001, which caps updates at
                // about a thousand per file.
                if(progress >= (lastProgress + 0.001)) {
                    listener.setProgress(progress);
                    if(startTime.get()!=null) {
                        // Remaining time is elapsed × (1 − p) / p: at p = 0.25 after 10,000 ms
                        // elapsed, the estimate is 30,000 ms.
                        long etaRemaining = (long)((1.0-progress)/progress * (System.currentTimeMillis() - startTime.get()));
                        callback.setStatus(null, -1, false, etaRemaining, -1, -1);
                    }
                    lastProgress = progress;
                }
            }

            public boolean isCanceled() {
                return listener.isCanceled();
            }

            public void finished() {

            }
        };
        return ProgressInputStream.open(new File(PfamPlugin.getPfamDirectory() + File.separator + fileName), progressListener1);
    }
}
