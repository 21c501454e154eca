/*
 * Exposes UniProt as a searchable database service. It supplies the name, help text, icons and a
 * fixed unique id, and takes its search fields from UniProtConfig's entry for the UniProt
 * database. Each search runs with a new EbiUniProtDocumentRetriever. The database's configured
 * sequence type decides whether anything is retrieved: only the protein type starts a download.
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
     * Name of the database element in the config whose fields and sequence type this service uses.
     */
    private static final String DATABASE_KEY = "UniProt";

	public UniProtService() {
	}

    @Override
    public String getName() {
        return "UniProt";
    }

    @Override
    public String getDescription() {
        return "UniProt database";
    }

    @Override
    public String getServiceTreeLabel(boolean state, boolean isGroup) {
        return getName();
    }

    /**
     * HTML help text; it describes the same is/contains rewriting that
     * UniProtQueryRetriever.buildTermQuery performs.
     */
    @Override
    public String getHelp() {
        return "" +
                " UniProt (Universal Protein Resource) is a central repository of protein sequence and function created by joining the information contained in Swiss-Prot, TrEMBL, and PIR." +
                "<br><br>" +
                "The UniProt Search function within Geneious provides the query options and sub-options available in the UniProt websites advanced search within a single list." +
                "<br><br>" +
                "Selecting an option that exists within a sub-menu on the UniProt website search will run the equivalent search to selecting all items of this submenu on the UniProt website." +
                "<br><br>" +
                "The <a href=\"http://www.uniprot.org/help/advanced_search\">UniProtKB advanced search options</a> lists the different options available and shows the relationship between search options and sub-options." +
                "<br><br>" +
                "Within Geneious queries using 'is' will search for the exact search text that you have entered, while queries using 'contains' searches for search text + search text* connected with 'OR' (e.g. 'fish'  becomes 'fish OR fish*')." +
                " Search options may be combined by adding additional lines to your search query using the + button." +
                " Matching 'all' will link additional lines with AND, while matching 'any' will link additional lines with OR." +
                "";
    }

    @Override
    public Icons getIcons() {
        // Icon files are looked up by name, one per size.
        return IconUtilities.getIcons("database16_protein.png", "database24_protein.png", "database32_protein.png", "database48_protein.png", "database64_protein.png");
    }

    @Override
    public String getUniqueID() {
        return "UniProt";
    }

    @Override
    public QueryField[] getSearchFields() {
        // Empty if the config loaded no UniProt entry.
        return UniProtConfig.getQueryFields(DATABASE_KEY);
    }

    public long getMaxResultCount() {
        return 0;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] resultsToIgnore) throws DatabaseServiceException {
        final int seqType = UniProtConfig.getSeqType(DATABASE_KEY);

        switch (seqType) {
            case UniProtConfig.SEQ_TYPE_PROTEIN:
                new EbiUniProtDocumentRetriever(DATABASE_KEY, query).retrieve(callback, resultsToIgnore);
                break;
            // DNA and unknown types reach this case, and the call returns without retrieving or
            // reporting anything.
            default:
                break;
        }
    }

}
