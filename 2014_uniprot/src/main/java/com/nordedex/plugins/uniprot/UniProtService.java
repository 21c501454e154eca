/*
 * Presents UniProt as a searchable database service in the host application. Name, description,
 * help and icons come from fixed values. The search fields and the sequence type are looked up in
 * UniProtConfig under the "UniProt" id. retrieve hands the query to a new UniProtDocumentRetriever
 * only when that type is 1.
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

public class UniProtService extends DatabaseService {

    /**
     * The same id is returned as the unique ID and used as the key for both UniProtConfig lookups,
     * so changing it affects all three.
     */
    private static final String SERVICE_ID = "UniProt";

    public String getName() {
        return "UniProt";
    }

    public String getDescription() {
        return "UniProt database";
    }

    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        // Both flags are ignored, so the label is "UniProt" in every state.
        return getName();
    }

    public String getHelp() {
        // Returned as HTML, with br breaks and one link, and shown as help text for the search
        // options.
        return " UniProt (Universal Protein Resource) is a central repository of protein sequence" +
                " and function created by joining the information contained in Swiss-Prot, TrEMBL, " +
                "and PIR.<br><br>The UniProt Search function within Geneious provides the query options " +
                "and sub-options available in the UniProt websites advanced search within a single list.<br><br>" +
                "Selecting an option that exists within a sub-menu on the UniProt website search will run the equivalent" +
                " search to selecting all items of this submenu on the UniProt website.<br><br>The <a href=\"http://" +
                "www.uniprot.org/help/advanced_search\">UniProtKB advanced search options</a> lists the different " +
                "options available and shows the relationship between search options and sub-options.<br><br>Within " +
                "Geneious queries using 'is' will search for the exact search text that you have entered, while queries" +
                " using 'contains' searches for search text + search text* connected with 'OR' (e.g. 'fish'  becomes" +
                " 'fish OR fish*'). Search options may be combined by adding additional lines to your search query using" +
                " the + button. Matching 'all' will link additional lines with AND, while matching 'any' will link " +
                "additional lines with OR.";
    }

    public Icons getIcons() {
        // Five icon files, from 16 to 64 pixels.
        return IconUtilities.getIcons(new String[]{"database16_protein.png", "database24_protein.png", "database32_protein.png", "database48_protein.png", "database64_protein.png"});
    }

    public String getUniqueID() {
        return SERVICE_ID;
    }

    public QueryField[] getSearchFields() {
        return UniProtConfig.getQueryFields(SERVICE_ID);
    }

    public long getResultLimit() {
        return 0;
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Only type 1 is handled; any other value returns without retrieving anything and without
        // calling the callback.
        switch(UniProtConfig.getSeqType(SERVICE_ID)) {
            case 1:
                // A new retriever is built for each query, and urnsToNotRetrieve is passed through
                // unchanged.
                new UniProtDocumentRetriever(query).retrieve(callback, urnsToNotRetrieve);
                break;
        }
    }
}
