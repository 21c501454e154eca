/*
 * Retrieves NCBI structure records as PDB documents. An Entrez search for the query supplies the
 * IDs, and a DocumentBatchRetriever fetches each ID's text from the mmdbsrv.cgi URL. Text that
 * does not end with END is rejected, and the rest is wrapped in a PdbDocument that is added to the
 * callback.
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
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentBatchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.UrlDocumentRetriever;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

/**
 * For getting Structure records from NCBI
 *
 */
class NCBIStructureService extends NCBIDatabaseService {
    /**
     * Serves both as the Entrez database name for the search and as part of the unique ID,
     * "NCBI_structure".
     */
    private static String databaseType = "structure";

    public NCBIStructureService() {
        super(databaseType);
    }

    /*
    * Checks that the body ends with an END tag; NCBI sometimes returns
    * truncated PDB files without one.
    *
    */
    private static boolean hasEndTag(CharSequence body) {
        // Scans backwards, skips whitespace and keeps up to three other characters, then reverses
        // them. For example, a body ending in "END\n\n" gives "END" and returns true, while one
        // ending in "ENDMDL" gives "MDL" and returns false.
        final int length = body.length();
        int endStart = length - 1;
        StringBuilder endOfBody = new StringBuilder();
        // Make sure that we only consider the last 3 characters of the
        // body to avoid building up too much extra string data.
        while (endStart > 0 && endOfBody.length() < 3) {
            char ch = body.charAt(endStart--);
            if (!Character.isWhitespace(ch)) {
                endOfBody.append(ch);
            }
        }
        return "END".equals(endOfBody.reverse().toString());
    }


    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        EntrezSearchIdSource source = new EntrezSearchIdSource(query, databaseType);

        DocumentBatchRetriever imp = new DocumentBatchRetriever(source, new UrlDocumentRetriever(callback) {
            // Each record is fetched from /Structure/mmdb/mmdbsrv.cgi

            @Override
            protected ElementTextHandler createTask(FetchRequest request) {
                // No element handler is supplied; each record is fetched and parsed in the
                // retrieve override below.
                return null;
            }

            @Override
            protected void retrieve(String id, URL url, OffsetProgressMonitor progress) throws DocumentImportException, IOException {
                // Reads the whole response first, because the END check needs its final
                // characters.
                CharSequence s = NcbiTextFetcher.fetchText(url, progress);

                // A record that fails the check throws before anything is added to the callback.
                if (!hasEndTag(s)) {
                    throw new DocumentImportException("NCBI returned an invalid PDB document that doesn't have an END tag. " +
                                                      "NCBI is unreliable and sometimes returns only partial data. " +
                                                      "It might work if you try again later.");
                }
                try {
                    // An IllegalArgumentException from building the document is rethrown with the
                    // ID appended, so the failing record can be identified.
                    PdbDocument doc = new PdbDocument(id, new Date(),
                            s.toString(),
                            new URN("structure", "ncbi", id));
                    addDocument2(doc);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(e.getMessage() + ": " + id, e);
                }
            }

            @Override
            protected String buildUrl(String id) {
                // The ID is concatenated into the uid parameter without URL encoding; all other
                // parameters are fixed.
                return NCBIProperties.getNcbiLocation() +
                                "/Structure/mmdb/mmdbsrv.cgi?" +
                                "cmdMmdb.x=138&cmdMmdb.y=18&" +
                                "cmdMmdb=View3D&" +
                                "Complexity=3&" +
                                "dopt=r&" +
                                "save=Save&" +
                                "uid=" + id + "&" +
                                "KinemageColor=Molecule+Number&" +
                                "KinemageRender=63&" +
                                "cmdMmdb=View3D";
            }
        }, urnsToNotRetrieve);
        imp.download();
    }

    @Override
    public String getUniqueID() {
        // Must keep the "NCBI_" prefix, because NCBIServices strips it to get database names when
        // retrieving by URN.
        return "NCBI_" + databaseType;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons(new String[] {
                "database16_structure.png", "database24_structure.png",
                "database32_structure.png", "database48_structure.png",
                "database64_structure.png"});
    }
}
