package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.IOException;

import org.jdom.Element;

/**
 * Fetches NCBI records by id and makes a document of each record element ({setElement}/{recordElement}) with
 * {@link #createDocument(Element)}.
 */
public abstract class e extends IdListRetriever {

    /**
     * @param returnType the E-utilities rettype, or null for the default
     */
    public e(RetrieveCallback callback, String database, boolean summaryMode, String setElement, String recordElement, String returnType) {
        super(callback, database, summaryMode, returnType, setElement + "/" + recordElement);
    }

    /** @return the document made from a record, or null to skip it */
    public abstract PluginDocument createDocument(Element record) throws IOException, DatabaseServiceException;

    @Override
    public PluginDocument parseDocument(Element record) throws DatabaseServiceException, IOException {
        return createDocument(record);
    }
}
