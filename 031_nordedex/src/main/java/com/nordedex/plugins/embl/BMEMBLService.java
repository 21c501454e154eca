/*
 * Represents one configured EMBL database by its name. Search fields and the sequence type are
 * looked up in BMEMBLConfig under that name. Retrieval is dispatched on the type, and only protein
 * databases are served, through EMBLProteinDocumentRetriever. Every instance reports the same
 * unique ID and a record count of zero whichever database it wraps.
 */
package com.nordedex.plugins.embl;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

/**
 * A single configured EMBL database
 */
public class BMEMBLService extends DatabaseService {
    final private String databaseName;

    public BMEMBLService(String name) {
        this.databaseName = name;
    }

    public String getName() {
        return databaseName;
    }

    public String getDescription() {
        return "EMBL " + getName() + " database";
    }

    public String getServiceTreeLabel(boolean isSelected, boolean isDragging) {
        return getName();
    }

    public String getHelp() {
        return " UniProt (Universal Protein Resource) is a central repository of protein sequence and function created by joining the information contained in Swiss-Prot, TrEMBL, and PIR.";
    }

    public Icons getIcons() {
        return GuiUtils.getIcons("database16_protein.png");
    }

    public String getUniqueID() {
        return "EMBL_UniProt";
    }

    public QueryField[] getSearchFields() {
        // Returns an empty array for a name the configuration did not load.
        return BMEMBLConfig.getSearchFields(databaseName);
    }

    public long getRecordCount() {
        return 0;
    }

    public DatabaseService.RetrieveStatus retrieve(Query query, RetrieveCallback callback, URN[] urns)
            throws DocumentRetrieverException {
    	// The stored type is unboxed directly, so the name must be one that BMEMBLConfig loaded;
    	// otherwise this throws NullPointerException. DNA (2) and other types fall to the default
    	// branch and return null.
    	switch (BMEMBLConfig.getSeqType(databaseName)) {
    		case 1: //protein
    			return new EMBLProteinDocumentRetriever(databaseName, query).retrieveNewDocuments(callback, urns);
            default:
                return null;
    	}
    }
}
