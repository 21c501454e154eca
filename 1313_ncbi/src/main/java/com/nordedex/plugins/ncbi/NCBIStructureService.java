/*
 * Searches the NCBI structure database for IDs that match a query and downloads each hit as a PDB
 * text document. An EsearchIdGatherer supplies the IDs, and an anonymous DocumentRetriever2 turns
 * each ID into a download URL and then into a PdbDocument. A RetrievalTask drives the two and
 * skips the excluded URNs. A download that does not finish with an END record is rejected as
 * truncated.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.results.BlastResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

class NCBIStructureService extends NCBIDatabaseService {
    /**
     * Serves as the database name for the ID search and as the suffix of the unique ID, so
     * getUniqueID yields "NCBI_structure".
     */
    private static String databaseName = "structure";

    public NCBIStructureService() {
        super(databaseName);
    }

    /**
     * Walks backwards from the last character, skipping whitespace, until three non-whitespace
     * characters are collected, then reverses them. For text ending in "END\n" it skips the
     * newline, collects D, N and E, and reverses them to "END", returning true. Text with fewer
     * than three non-whitespace characters yields a shorter string and so returns false.
     */
    private static boolean endsWithEndTag(CharSequence document) {
        int index = document.length() - 1;
        StringBuilder builder = new StringBuilder();
        while(index > 0 && builder.length() < 3) {
            char c = document.charAt(index--);
            if(!Character.isWhitespace(c)) {
                builder.append(c);
            }
        }
        return "END".equals(builder.reverse().toString());
    }

    public void retrieve(Query urlQuery, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        EsearchIdGatherer gatherer = new EsearchIdGatherer(urlQuery, databaseName);
        DocumentRetriever2 retriever = new DocumentRetriever2(callback) {
            @Override
            protected BlastResultHandler createFetchTask(IdBatch idBatch) {
                return null;
            }

            @Override
            protected void loadDocument(String id, URL documentUrl, OffsetProgress progressListener) throws DocumentImportException, IOException {
                CharSequence processed = DocumentFetcher.fetch(documentUrl, progressListener);
                // The check runs before parsing, so a partial download shows up as an import error
                // rather than as a truncated structure.
                if(!endsWithEndTag(processed)) {
                    throw new DocumentImportException("NCBI returned an invalid PDB document that doesn't have an END tag. " +
                            "NCBI is unreliable and sometimes returns only partial data. It might work if you try again later.");
                }
                try {
                    addDocument(new PdbDocument(id, new Date(), processed.toString(), new URN("structure", "ncbi", id)));
                } catch (IllegalArgumentException e) {
                    // Rethrows with the ID added to the message and the original exception kept as
                    // the cause, so the failing entry can be identified.
                    throw new IllegalArgumentException(e.getMessage()+": "+id, e);
                }
            }

            @Override
            protected String toUrlString(String id) {
                // The ID is joined as-is into the uid parameter of a fixed query string on the
                // configured base URL.
                return NCBIServices.getBaseUrl() + "/Structure/mmdb/mmdbsrv.cgi?cmdMmdb" +
                ".x=138&cmdMmdb.y=18&cmdMmdb=View3D&Complexity=3&dopt=r" +
                "&save=Save&uid=" + id + "&KinemageColor=Molecule+Number&KinemageRender=63" +
                "&cmdMmdb=View3D";
            }
        };

        RetrievalTask task = new RetrievalTask(gatherer, retriever, urnsToExclude);
        task.execute();
    }

    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_" + "structure" + ".png");
    }
}
