/*
 * Streams a gzip-compressed Stockholm file record by record and hands each record's match for a
 * query to the retrieve callback. Subclasses choose the parser through createParser. retrieve
 * builds a fresh parser over the same reader for every record, so each parser reads one record
 * through readRecord and the next parser continues from where the reader stopped.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

abstract class PfamDatabase extends DatabaseServiceBase {
    PfamDatabase(String name, String filename) {
        super(name, filename, true);
    }

    protected abstract StockholmParser createParser(BufferedReader in) throws IOException;
    
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToUpdate) throws IOException, DatabaseServiceException {
        List<URN> urnList = Arrays.asList(urnsToUpdate);
        // Holds a timestamp that is handed to openStream; it is reset to the current time once the
        // decompressing reader has been built.
        AtomicReference<Long> bytesReadRef = new AtomicReference<Long>(System.currentTimeMillis());
        InputStream inputStream = openStream(callback, bytesReadRef);
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
        bytesReadRef.set(System.currentTimeMillis());

        try {
            while(true) {
                if(callback.isCanceled()) {
                    in.close();
                    throw new DocumentRetrievalCanceledException();
                }
                StockholmParser parser = createParser(in);
                // A false result means no record was read, which ends the retrieval normally.
                boolean success = parser.readRecord();
                if (!success) {
                    return;
                }

                // A null result, meaning this record produced no document for the query, is
                // skipped.
                PluginDocument documentToAdd = parser.search(query);

                if (documentToAdd != null) {
                    // Documents whose URN is among urnsToUpdate are skipped; a true return from
                    // add stops the scan early.
                    if (!urnList.contains(documentToAdd.getURN())) {
                        if (callback.add(documentToAdd, null)) {
                            break;
                        }
                    }
                }
            }
        }
        finally {
            in.close();
        }
    }

}
