/*
 * Exposes the UniProt database as a searchable service: it supplies its names, help text, icon and
 * search fields, and on retrieve hands the query and callback to an EbiUniProtDocumentRetriever.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/** 
 * Service for accessing EBI UniProt Database.
 */
public class UniProtService extends DatabaseService {

    public String getName() {
        return "UniProt";
    }
    public String getDescription() {
        return "UniProt database";
    }
    public String getServiceTreeLabel(boolean isTopLevel, boolean useHtml) {
        return getName();
    }
    public String getHelp() {
        return " UniProt (Universal Protein Resource) is a central repository of protein sequence and function created by joining the information contained in Swiss-Prot, TrEMBL, and PIR.";
	}

    public Icons getIcons() {
        return IconUtilities.getIcons("database16_protein.png");
    }

    public String getUniqueID() {
        // The same text as getName serves as the service's identifier.
        return "UniProt";
    }

    public QueryField[] getSearchFields() {
        // Search fields come from UniProtConfig for the "UniProt" database.
        return UniProtConfig.getQueryFields("UniProt");
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] alreadyDownloaded) throws DatabaseServiceException {
        // Only sequence type 1 triggers a retrieval; any other value returns without adding
        // documents or reporting an error.
        switch (UniProtConfig.getSeqType("UniProt")) {
            case 1:
                EbiUniProtDocumentRetriever uniProtDocumentRetriever = new EbiUniProtDocumentRetriever("UniProt", query);
                // alreadyDownloaded is passed on unchanged, together with the caller's callback.
                uniProtDocumentRetriever.retrieve(callback, alreadyDownloaded);
                break;
            default:
                break;
        }
    }
}
