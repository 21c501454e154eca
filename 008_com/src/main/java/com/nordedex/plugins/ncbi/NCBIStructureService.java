/*
 * Searches the NCBI structure database and turns each hit into a PdbDocument. retrieve hands a
 * DatabaseQuery and an anonymous DocumentSource to DocumentRetriever2, which drives the fetch. The
 * source creates the retrieval task, builds documents tagged with a "structure"/"ncbi" URN, and
 * links each ID to the NCBI 3D structure viewer. Any checked exception leaves through rethrow
 * without being declared.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DatabaseQuery;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

class NCBIStructureService extends NCBIDatabaseService {

    /**
     * One value sets the parent's database name, the query's database and the ID "NCBI_structure".
     */
    private static String databaseType = "structure";

    public NCBIStructureService() {
        super(databaseType);
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urn) throws DatabaseServiceException {
        try {
            DatabaseQuery sequenceQuery = new DatabaseQuery(query, databaseType);
            DocumentSource fetch = new DocumentSource(callback) {
                @Override
                protected NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback, IdBatch messageHandler) {
                    return null;
                }

                @Override
                protected RetrievalTask createFetch() {
                    try {
                        // Any failure while building the task is passed out unchanged through
                        // rethrow.
                        return new SequenceRetrievalTask(this, progress, this);
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                }

                @Override
                protected PluginDocument createDocument(String s, String s1) {
                    try {
                        // The ID s serves both as the document's first argument and as the URN
                        // element. A rejected argument is rethrown with the ID appended to its
                        // message, such as "bad name: 1ABC", and the original kept as the cause.
                        return new PdbDocument(s, new Date(), s1, new URN("structure", "ncbi", s));
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException(e.getMessage() + ": " + s, e);
                    }
                }

                // The ID is appended, unencoded, to a fixed query string under getLocation(); a
                // malformed base URL becomes a RuntimeException.
                public URL getViewUrl(String id) {
                    try {
                        return new URL(NCBIServices.getLocation() + "/Structure/mmdb/mmdbsrv.cgi?cmdMmdb.x=138&cmdMmdb.y=18&cmdMmdb=View3D&Complexity=3&dopt=r&save=Save&uid=" + id + "&KinemageColor=Molecule+Number&KinemageRender=63&cmdMmdb=View3D");
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            DocumentRetriever2 retriever = new DocumentRetriever2(sequenceQuery, fetch, urn);
            retriever.retrieveAll();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getUniqueID() {
        return "NCBI_" + databaseType;
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("database16_structure.png");

    }

    // Passes checked exceptions on unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so thrown leaves exactly as it is and the method never
        // returns; callers write throw rethrow(...) only so that the compiler sees the path end.
        throw (T) thrown;
    }

}
