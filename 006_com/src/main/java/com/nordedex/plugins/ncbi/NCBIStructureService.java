/*
 * Searches NCBI's structure database and downloads each hit as a PdbDocument. retrieve first finds
 * matching IDs with SearchIdRetriever; an anonymous DocumentFetcher then builds each record's
 * download URL from the configured NCBI location and turns the returned text into a document.
 * DocumentRetriever drives the two steps in that order.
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
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchTask;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchIdRetriever;
import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

class NCBIStructureService extends NCBIDatabaseService
{
    /**
     * Used as the Entrez database name, as the first URN component and inside the unique ID.
     */
    private static String databaseName = "structure";
    public NCBIStructureService() {
        super(databaseName);
    }

    /**
     * SneakyThrows lets checked exceptions from the retrieval pass out undeclared.
     */
    @SneakyThrows
    @Override
    public void retrieve(Query q, RetrieveCallback callback,
                         URN[] existingDocumentUrns) throws DatabaseServiceException {
        SearchIdRetriever idRetriever = new SearchIdRetriever(q, databaseName);
        DocumentFetcher<String> fetcher = new DocumentFetcher<String>(callback) {
            // SneakyThrows lets a checked exception from building the task escape this override.
            @SneakyThrows
            @Override
            protected FetchTask createFetchTask() {
                return new DocumentFetchTask(this, this.progress, this);
            }

            @Override
            protected PluginDocument createDocument(String id, String document) {
                // The record text is stored as received, with the current time as its date; the
                // URN is built from "structure", "ncbi" and the ID.
                return new PdbDocument(id, new Date(), document, new URN(NCBIStructureService.databaseName, "ncbi", id));
            }

            @Override
            public URL buildUrl(String id) {
                try {
                    // Only the uid parameter varies, so each ID yields one request. A malformed
                    // URL is rethrown unchecked because buildUrl declares no checked exception.
                    return new URL(NCBIServices.getNcbiLocation() + "/Structure/mmdb/mmdbsrv.cgi?cmdMmdb.x=138&cmdMmdb.y=18&cmdMmdb=View3D&Complexity=3&dopt=r&save=Save&uid="+id+"&KinemageColor=Molecule+Number&KinemageRender=63&cmdMmdb=View3D");
                } catch(MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        new DocumentRetriever(idRetriever, fetcher, existingDocumentUrns).retrieve();
	}

    @Override
    public String getUniqueID() {
		// Gives "NCBI_structure"; NCBIServices.retrieve(URN[], ...) strips the "NCBI_" prefix to
		// get the Entrez name "structure".
		return "NCBI_"+ databaseName;
	}

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_structure.png");
    }
}
